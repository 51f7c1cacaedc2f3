/*
 * Collection base whose final size comes from the abstract elementCount. It carries Kotlin's
 * mutable-collection marker.
 */
package R;

import java.util.AbstractCollection;
import java.util.Collection;

public abstract class SizedCollection extends AbstractCollection implements Collection, kotlin.jvm.internal.markers.KMutableCollection
{
	protected SizedCollection()
	{
	}
	
	@Override
	public final int size()
	{
		return elementCount();
	}
	
	public abstract int elementCount();
}
