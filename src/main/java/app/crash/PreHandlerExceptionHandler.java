/*
 * Forwards exceptions that reach this coroutine exception handler to the platform's
 * uncaught-exception pre-handler, only on Android API levels 26 and 27; on other levels
 * handleException does nothing. The pre-handler getter is found on Thread by reflection once,
 * cached, and invoked statically, and a result that is not an UncaughtExceptionHandler is ignored.
 */
package app.crash;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

public final class PreHandlerExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {

	/**
	 * Holds this as a not-looked-up-yet marker; after the first lookup it holds the public static
	 * Method or null, so a failed lookup is not retried.
	 */
	private volatile Object _preHandler = this;

	public PreHandlerExceptionHandler() {
		super(CoroutineExceptionHandler.Key);
	}

	@Override
	public void handleException(CoroutineContext context, Throwable exception) {
		int sdk = Build.VERSION.SDK_INT;
		if (26 <= sdk && sdk < 28) {
			Method method = findPreHandler();
			Object handler;
			try {
				handler = method != null ? method.invoke(null) : null;
			} catch (IllegalAccessException | InvocationTargetException e) {
				// The interface declares no checked exceptions, so a failed call is rethrown unchecked.
				throw new IllegalStateException(e);
			}
			Thread.UncaughtExceptionHandler preHandler =
				handler instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) handler : null;
			if (preHandler != null) {
				preHandler.uncaughtException(Thread.currentThread(), exception);
			}
		}
	}

	private Method findPreHandler() {
		Object cache = _preHandler; // volatile read
		if (cache != this) return (Method) cache;
		Method preHandler = null;
		try {
			Method declaredMethod = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
			if (Modifier.isPublic(declaredMethod.getModifiers()) && Modifier.isStatic(declaredMethod.getModifiers())) {
				preHandler = declaredMethod;
			}
		} catch (Throwable e) {
		}
		_preHandler = preHandler; // volatile write
		return preHandler;
	}
}
