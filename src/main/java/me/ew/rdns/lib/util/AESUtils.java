package me.ew.rdns.lib.util;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static me.ew.rdns.lib.Constants.TAG;

/**
 * AES/CBC/PKCS5Padding，密文为base64文本
 */
public class AESUtils {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * Returns null instead of throwing on any failure. The output is a single base64 line with no
     * wrapping.
     */
    public static String encryptToBase64(String plain, byte[] key, byte[] iv) {
        try {
            byte[] crypt = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(crypt, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "aes encrypt error", e);
        }
        return null;
    }

    /**
     * Returns null on bad base64, a wrong key or IV, or broken padding, so callers must check for
     * null.
     */
    public static String decryptToString(String base64, byte[] key, byte[] iv) {
        try {
            byte[] plain = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(base64, Base64.DEFAULT));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "aes decrypt error", e);
        }
        return null;
    }

    /**
     * A fresh Cipher is made per call because Cipher holds state between calls. The key must be
     * 16, 24 or 32 bytes and the IV 16, or init throws.
     */
    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
