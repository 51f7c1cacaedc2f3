/*
 * List base that routes size to elementCount and remove(int) to removeAt, both final. Subclasses
 * implement only those abstract methods, and the class carries Kotlin's mutable-list marker.
 */
package R;

import java.util.AbstractList;
import java.util.List;

public abstract class SizedList extends AbstractList implements List, kotlin.jvm.internal.markers.KMutableList
{
	protected SizedList()
	{
	}
	
	@Override
	public final Object remove( int index )
	{
		return removeAt( index );
	}
	
	@Override
	public final int size()
	{
		return elementCount();
	}
	
	public abstract int elementCount();
	
	public abstract Object removeAt( int index );
}
