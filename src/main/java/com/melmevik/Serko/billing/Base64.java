package com.melmevik.Serko.billing;

/**
 * Standard Base64 (RFC 4648 alphabet, padded, no line breaks).
 */
public class Base64 {

    private Base64() {
    }

    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    /**
     * Throws IllegalArgumentException when the input is not valid Base64.
     */
    public static byte[] decode(byte[] source) {
        return java.util.Base64.getDecoder().decode(source);
    }
}
