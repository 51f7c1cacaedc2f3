/*
 * Tracing hooks that do nothing: every method is empty, and getTraceId always returns -1.
 */
package pool;

public abstract class Trace {
	public static int getTraceId(String name) {
		return -1;
	}

	public static void logThree(String name, Object a, Object b, Object c) {
	}

	public static void logTwo(String name, Object a, Object b) {
	}

	public static void setCounter(String name, int value) {
	}

	public static void beginSection(String name) {
	}

	public static void endSection() {
	}
}
