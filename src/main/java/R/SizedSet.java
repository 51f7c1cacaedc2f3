/*
 * Set base whose final size delegates to the abstract elementCount, with Kotlin's
 * mutable-collection marker.
 */
package R;

import java.util.AbstractSet;
import java.util.Set;

public abstract class SizedSet extends AbstractSet implements Set, kotlin.jvm.internal.markers.KMutableCollection
{
	protected SizedSet()
	{
	}
	
	@Override
	public final int size()
	{
		return elementCount();
	}
	
	public abstract int elementCount();
}
