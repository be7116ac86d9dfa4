/*
 * Thin wrappers over java.util.Base64's basic encoder and decoder; decode throws
 * IllegalArgumentException on characters outside the alphabet or bad padding.
 */
package com.selsaren.oneshotpadlib.crypto;

/**
 * Standard alphabet, padded, without line breaks.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String data) {
        return java.util.Base64.getDecoder().decode(data);
    }

    public static byte[] decode(byte[] data) {
        return java.util.Base64.getDecoder().decode(data);
    }
}
