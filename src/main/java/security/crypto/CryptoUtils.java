/*
 * Seals strings with AES in CBC mode and opens them again. encrypt puts a fresh random IV in front
 * of the padded cipher text, and decrypt splits that same layout apart. Both use one fixed 16-byte
 * key, which makes it AES-128.
 */
package security.crypto;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES/CBC with a random IV written before the cipher text. */
public class CryptoUtils {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final byte[] KEY = "ads.jsbridge.key".getBytes(StandardCharsets.UTF_8);
    private static final int IV_LENGTH = 16;

    public static byte[] encrypt(String text) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV on each call, so the same text gives different bytes each time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Layout: 16 IV bytes, then the body; a 5-byte text pads to one 16-byte block, giving
            // 32 bytes in all.
            byte[] out = new byte[IV_LENGTH + body.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text, or null when the data is not something encrypt made. */
    public static String decrypt(byte[] data) {
        // Data no longer than the IV holds no cipher block to decrypt.
        if (data == null || data.length <= IV_LENGTH) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(data, 0, IV_LENGTH));
            byte[] body = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(body, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Bad padding or a wrong layout come back as null rather than as an exception.
            return null;
        }
    }
}
