/*
 * Wraps Arrays.asList, returning a fixed-size list backed by the given array.
 */
package R;

import java.util.Arrays;
import java.util.List;

 abstract class ArrayUtil
{
	static List asList( Object[] array )
	{
		return Arrays.asList( array );
	}
}
