/*
 * Encrypts and decrypts strings or byte arrays with AES under a text key, carrying the ciphertext
 * as Base64, and hashes concatenated strings into raw, Base64 or hex output. Each encrypt overload
 * pairs with the decrypt overload of the same input type, because decrypt undoes the Base64 step
 * before running the cipher. All methods are static and build a fresh Cipher or MessageDigest on
 * every call.
 */
package com.selsaren.oneshotpadlib.crypto;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class MEncDec {
    private static final String ALGORITHM_AES = "AES";
    private static final String TRANSFORMATION_AES = "AES";

    /**
     * MD5 해시
     */
    public static final String ALGORITHM_MD5 = "MD5";
    /**
     * SHA-1 해시
     */
    public static final String ALGORITHM_SHA1 = "SHA1";
    /**
     * SHA-256 해시
     */
    public static final String ALGORITHM_SHA256 = "SHA256";

    /**
     * Returns null for null or empty data without touching the key. The key's bytes, in the
     * platform default charset, must be 16, 24 or 32 long (a 16-character ASCII key gives
     * AES-128); other lengths make init throw. The text is UTF-8 encoded before encryption.
     */
    public static String encData(String data, String keys) throws Exception {
        String rtnEnc = null;
        if (data != null && data.length() > 0) {
            SecretKey key = new SecretKeySpec(keys.getBytes(), ALGORITHM_AES);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION_AES);
            cipher.init(Cipher.ENCRYPT_MODE, key, new SecureRandom());
            byte[] encData = cipher.doFinal(data.getBytes("utf-8"));
            rtnEnc = Base64.encode(encData);
        }
        return rtnEnc;
    }

    /**
     * Expects Base64 text made by encData(String, String) under the same key, and decodes the
     * plaintext as UTF-8.
     */
    public static String decData(String encData, String keys) throws Exception {
        String rtnDec = null;
        if (encData != null && encData.length() > 0) {
            SecretKey key = new SecretKeySpec(keys.getBytes(), ALGORITHM_AES);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION_AES);
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] deBase64Data = Base64.decode(encData);
            byte[] deData = cipher.doFinal(deBase64Data);
            rtnDec = new String(deData, "utf-8");
        }
        return rtnDec;
    }

    public static byte[] encData(byte[] data, String keys) throws Exception {
        byte[] rtnEnc = null;
        if (data != null && data.length > 0) {
            SecretKey key = new SecretKeySpec(keys.getBytes(), ALGORITHM_AES);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION_AES);
            cipher.init(Cipher.ENCRYPT_MODE, key, new SecureRandom());
            byte[] encData = cipher.doFinal(data);
            // The Base64 text is returned as bytes, so decData(byte[], String) must be given these
            // bytes, not raw ciphertext.
            rtnEnc = Base64.encode(encData).getBytes();
        }
        return rtnEnc;
    }

    public static byte[] decData(byte[] encData, String keys) throws Exception {
        byte[] rtnDec = null;
        if (encData != null && encData.length > 0) {
            SecretKey key = new SecretKeySpec(keys.getBytes(), ALGORITHM_AES);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION_AES);
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] deBase64Data = Base64.decode(encData);
            rtnDec = cipher.doFinal(deBase64Data);
        }
        return rtnDec;
    }

    /**
     * srcData must be non-null. The digest length follows the algorithm: for example, 16 bytes for
     * MD5 and 32 for SHA-256.
     */
    public static byte[] makeHash(String algorithm, byte[] srcData)
            throws Exception {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        md.update(srcData, 0, srcData.length);

        return md.digest();
    }

    /**
     * Arguments are joined with no separator, so ("ab","c") and ("a","bc") give the same hash, and
     * no arguments hashes an empty string.
     */
    public static String makeHashToStr(String algorithm, String... args)
            throws Exception {
        String tmp = "";
        for (int i = 0; i < args.length; i++) {
            tmp += args[i];
        }
        byte[] rtn = makeHash(algorithm, tmp.getBytes());

        return Base64.encode(rtn);
    }

    public static byte[] makeHashToByte(String algorithm, String... args)
            throws Exception {
        String tmp = "";
        for (int i = 0; i < args.length; i++) {
            tmp += args[i];
        }
        return makeHash(algorithm, tmp.getBytes());
    }

    public static String makeHashToHexByteStr(String algorithm, String... args)
            throws Exception {
        String tmp = "";
        for (int i = 0; i < args.length; i++) {
            tmp += args[i];
        }
        byte[] hashData = makeHash(algorithm, tmp.getBytes());

        StringBuilder sb = new StringBuilder();
        for (byte b : hashData) {
            // Masking with 0xff maps a negative byte into 0-255, and %02x pads it to two digits:
            // -1 becomes "ff" and 5 becomes "05". The text is therefore twice the digest length.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
