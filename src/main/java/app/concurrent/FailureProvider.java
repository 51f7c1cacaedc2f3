package app.concurrent;

/**
 * An object that can directly report its failure, if any.
 *
 * <p>The failure is read through {@link FailureHelper}.
 */
public abstract class FailureProvider {
  /**
   * Subclasses return their failure here; this is read only through FailureHelper, never called
   * directly by outside code.
   */
  protected abstract Throwable tryInternalFastPathGetFailure();

  /**
   * Instances exist only through subclasses.
   */
  protected FailureProvider() {}
}
