package util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts text with AES under a key derived from the given text, so the same key and text always
 * give the same result. Written from its caller, access-code algorithm "A" (BaseActivity.encodeCodeA), in
 * place of a cipher that is not here: codes made with that one do not match.
 */
public class StringCipher {
    private final SecretKeySpec keySpec;

    public StringCipher(String key) {
        try {
            // The SHA-256 digest is 32 bytes.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            // Only its first 16 bytes are kept, so the key is AES-128.
            keySpec = new SecretKeySpec(digest, 0, 16, "AES");
        } catch (GeneralSecurityException e) {
            throw new AssertionError("SHA-256 not available", e);
        }
    }

    public String encrypt(String text) {
        try {
            // ECB takes no IV, so the output depends only on the key and the text.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the Base64 on one line with no trailing newline.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new AssertionError("AES not available", e);
        }
    }
}
