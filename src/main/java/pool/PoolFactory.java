/*
 * Wraps androidx synchronized pools so that acquire never returns null: when the pool is empty, a
 * Creator makes a new object. On release, a Resetter clears the object before it goes back into
 * the pool. For objects implementing Poolable, the ReleaseTracker flag is cleared on acquire and
 * set on release. createPool resets nothing, createListPool empties lists, and createDefault is a
 * list pool that holds up to 20.
 */
package pool;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

public abstract class PoolFactory {
	private static final Resetter noOpResetter =
		new Resetter() {
			@Override
			public void reset(Object object) {
			}
		};

	public interface Poolable {
		ReleaseTracker getTracker();
	}

	public interface Creator {
		Object create();
	}

	public interface Resetter {
		void reset(Object object);
	}

	public static Pools.Pool createPool(int maxPoolSize, Creator creator) {
		Pools.Pool pool = new Pools.SynchronizedPool(maxPoolSize);
		return withCreator(pool, creator);
	}

	private static Pools.Pool withCreator(Pools.Pool pool, Creator creator) {
		Resetter noOp = getNoOpResetter();
		return newPool(pool, creator, noOp);
	}

	private static Resetter getNoOpResetter() {
		return noOpResetter;
	}

	private static Pools.Pool newPool(Pools.Pool pool, Creator creator, Resetter resetter) {
		return new ResettingPool(pool, creator, resetter);
	}

	public static Pools.Pool createDefault() {
		return createListPool(20);
	}

	public static Pools.Pool createListPool(int maxSize) {
		Pools.Pool pool = new Pools.SynchronizedPool(maxSize);

		Creator creator =
			new Creator() {
				public List create() {
					return new ArrayList();
				}
			};

		Resetter resetter =
			new Resetter() {
				public void reset(Object list) {
					clear((List) list);
				}

				public void clear(List list) {
					list.clear();
				}
			};
		return newPool(pool, creator, resetter);
	}

	private static final class ResettingPool implements Pools.Pool {
		private final Creator creator;
		private final Resetter resetter;
		private final Pools.Pool delegate;

		ResettingPool(
			Pools.Pool delegate,
			Creator creator,
			Resetter resetter) {
			this.delegate = delegate;
			this.creator = creator;
			this.resetter = resetter;
		}

		public Object acquire() {
			Object result = delegate.acquire();
			if (result == null) {
				result = creator.create();
				// 2 is Log.VERBOSE, so the creation message only appears when verbose logging is
				// enabled for the "FactoryPools" tag.
				if (Log.isLoggable("FactoryPools", 2)) {
					Log.v("FactoryPools", "Created new " + result.getClass());
				}
			}
			if (result instanceof Poolable) {
				((Poolable) result).getTracker().setReleased(false);
			}
			return result;
		}

		public boolean release(Object instance) {
			if (instance instanceof Poolable) {
				((Poolable) instance).getTracker().setReleased(true);
			}
			// The reset runs before the hand-back, so a pooled list is already empty when it is
			// next acquired. When the pool is full, delegate.release returns false and the object
			// is dropped, but it has still been marked released and reset. Releasing an object
			// that is already in the pool makes the androidx pool throw.
			resetter.reset(instance);
			return delegate.release(instance);
		}
	}
}
