package app.concurrent;

/**
 * A namespace class for helpers around {@link FailureProvider}.
 */
public abstract class FailureHelper {
  /**
   * Returns the failure, if any, of a {@link FailureProvider}.
   */
  public static Throwable getFailure(FailureProvider provider) {
    // This works because FailureHelper shares this package, which gives it access to the protected
    // method.
    return provider.tryInternalFastPathGetFailure();
  }
}
