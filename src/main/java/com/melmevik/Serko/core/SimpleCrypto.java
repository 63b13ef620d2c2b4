/*
 * Encrypts and decrypts strings with AES/CBC/PKCS5Padding, carrying ciphertext as uppercase hex.
 * The public encrypt turns UTF-8 text into cipher bytes and then into hex through toHex. The
 * public decrypt reverses this through toByte, so a round trip needs the same 16-byte key on both
 * sides. The remaining helpers convert between text, bytes and hex, or build AES keys.
 */
package com.melmevik.Serko.core;

import android.annotation.SuppressLint;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SimpleCrypto {
    private final static String HEX = "0123456789ABCDEF";
    private static final int JELLY_BEAN_4_2 = 17;

    // Encrypts with a 16-byte key and a zero IV, returning the result as hex.
    public static String encrypt(String key, String cleartext) throws Exception {
        byte[] keyAsBytes = key.getBytes(Charset.forName("UTF-8"));
        // The length is checked in UTF-8 bytes, not characters. Sixteen ASCII characters pass,
        // while sixteen characters that include an accented letter encode to more bytes and are
        // rejected.
        if (keyAsBytes.length != 16) {
            throw new IllegalArgumentException("Invalid key size.");
        }
        SecretKeySpec skeySpec = new SecretKeySpec(keyAsBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] iv = new byte[cipher.getBlockSize()];
        IvParameterSpec ivParams = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParams);

        // PKCS5 padding always adds 1 to 16 bytes. So 5 bytes of text become 16 bytes of
        // ciphertext (32 hex characters), and exactly 16 bytes of text become 32.
        byte[] encrypted = cipher.doFinal(cleartext.getBytes(Charset.forName("UTF-8")));

        return new String(toHex(encrypted));
    }

    // Decrypts hex input using the first 16 characters of the key and a zero IV.
    public static String decrypt(String key, String encrypted) throws Exception {
        // Unlike encrypt, this cuts a longer key to its first 16 characters. A key shorter than 16
        // characters throws StringIndexOutOfBoundsException before the size check is reached.
        byte[] keyAsBytes = key.substring(0, 16).getBytes(Charset.forName("UTF-8"));
        if (keyAsBytes.length != 16) {
            throw new IllegalArgumentException("Invalid key size.");
        }
        SecretKeySpec skey = new SecretKeySpec(keyAsBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] iv = new byte[cipher.getBlockSize()];
        IvParameterSpec ivParams = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, skey, ivParams);

        byte[] enc = toByte(encrypted);
        // doFinal throws if the padding check fails, as it can with a different key or altered
        // input.
        byte[] result = cipher.doFinal(enc);

        return new String(result, Charset.forName("UTF-8"));
    }


    @SuppressLint("TrulyRandom")
    private static SecretKey generateKey(byte[] seed) throws Exception {
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.setSeed(seed);
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128, secureRandom);
        return generator.generateKey();
    }

    @SuppressLint("TrulyRandom")
    private static byte[] getRawKey(byte[] seed) throws Exception {
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.setSeed(seed);
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128, secureRandom);
        SecretKey key = generator.generateKey();
        return key.getEncoded();
    }

    private static byte[] encrypt(byte[] raw, byte[] cleartext) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(cleartext);
        return encrypted;
    }

    private static byte[] decrypt(byte[] raw, byte[] encrypted)
            throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }

    /**
     * getBytes() here and new String(bytes) in fromHex use the platform default charset, unlike
     * the UTF-8 that encrypt and decrypt use.
     */
    public static String toHex(String txt) {
        return toHex(txt.getBytes());
    }

    public static String fromHex(String hex) {
        return new String(toByte(hex));
    }

    /**
     * Parses each pair of characters as a base-16 number and keeps its low eight bits. "7F" gives
     * 127, and "FF" gives 255, stored as -1. An odd trailing character is ignored, and a non-hex
     * pair throws NumberFormatException.
     */
    public static byte[] toByte(String hexString) {
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2),
                    16).byteValue();
        return result;
    }

    public static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        // The mask after the shift strips sign extension. For b = -1 (0xFF), b >> 4 is -1, and &
        // 0x0f turns it into 15, so the byte prints as "FF".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

}
