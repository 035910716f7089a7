package au.net.jalrimex.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a value (the user name sent to analytics) so that it is not sent in clear.
 */
public class Crypto {

    private static final byte[] KEY = "jalrimex-meter-k".getBytes();

    /**
     * Encrypts the text with AES under the app's key.
     *
     * @param plain the text to encrypt
     * @return the cipher text, Base64 encoded on one line
     * @throws Exception when the cipher is not available
     */
    public String encrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
