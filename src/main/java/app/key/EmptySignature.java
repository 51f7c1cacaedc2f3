/*
 * Singleton Glide Key with a fixed toString that writes nothing into disk cache digests.
 */
package app.key;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

public final class EmptySignature implements Key {
  private static final EmptySignature EMPTY_KEY = new EmptySignature();

  private EmptySignature() {
    // Private constructor.
  }

  public static EmptySignature getInstance() {
    return EMPTY_KEY;
  }

  /**
   * Leaving the digest untouched means this key adds no bytes to any combined cache key.
   */
  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
    // Do nothing.
  }

  @Override
  public String toString() {
    return "EmptySignature";
  }
}
