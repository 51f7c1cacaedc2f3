/*
 * Flags whether a pooled object has been returned, so that assertNotReleased throws
 * IllegalStateException on use after release.
 */
package pool;

public abstract class ReleaseTracker {

	/**
	 * Only nested classes can extend this, so create is the only way to get an instance.
	 */
	private ReleaseTracker() {
	}

	public static ReleaseTracker create() {
		return new DefaultTracker();
	}

	abstract void setReleased(boolean isReleased);

	public abstract void assertNotReleased();

	private static class DefaultTracker extends ReleaseTracker {
		/**
		 * Declared volatile so a release on one thread is seen by assertNotReleased on another.
		 */
		private volatile boolean isReleased;

		public void setReleased(boolean isReleased) {
			this.isReleased = isReleased;
		}

		public void assertNotReleased() {
			if (isReleased) {
				throw new IllegalStateException("Already released");
			}
		}
	}
}
