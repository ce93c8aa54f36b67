/*
 * Decrypts hex-encoded AES-CBC ciphertext with a key derived from a text secret, using two static
 * helpers: md5Hex turns the secret into a 32-character lowercase hex digest, and hexToBytes turns
 * hex text into raw bytes. decryptAes runs the IV and the ciphertext through hexToBytes and the
 * secret through md5Hex, then decodes the plaintext as ASCII. Every failure it catches is only
 * logged through LogManager, and the method then returns null.
 */
package com.ba.mobile.android.primo.util2;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.ba.mobile.android.primo.account.LogManager;

public class CryptoUtils {

    private static final String logTag = "d";

    public static String md5Hex(String message) {
        String result = null;
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e) {
            System.out.println("Exception while encrypting to md5");
            LogManager.getInstance().logWithError(3, logTag, "getMD5EncryptedString", e);
        }
        // getBytes uses the platform default charset, so the digest of a non-ASCII secret depends
        // on that charset.
        byte[] messageBytes = message.getBytes();
        md.update(messageBytes, 0, messageBytes.length);
        // Signum 1 makes BigInteger treat the 16 digest bytes as a positive number, and
        // toString(16) drops leading zero digits. The loop below pads the result back to 32
        // characters, so a digest that starts with byte 0x0a comes out as 31 characters starting
        // "a" and is padded to "0a...".
        result = new BigInteger(1, md.digest()).toString(16);
        while (result.length() < 32) {
            result = "0" + result;
        }
        return result;
    }

    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.length() == 0) {
            return new byte[0];
        }
        // Each pair of characters becomes one byte, so "0AFF" yields the two bytes 0x0A and 0xFF;
        // the input is expected to have an even length.
        byte[] raw = new byte[hex.length() / 2];
        int j = 0;
        char[] c = hex.toUpperCase().toCharArray();
        for (int i = 0; i < c.length; i += 2) {
            StringBuffer hexNumberBuff = new StringBuffer("");
            hexNumberBuff.append(String.valueOf(c[i])).append(String.valueOf(c[i+1]));
            try {
                // parseInt gives a value from 0 to 255, and the cast keeps the low 8 bits, so "FF"
                // is stored as -1. A non-hex pair is reported as IllegalArgumentException, which
                // decryptAes catches and logs.
                raw[j++] = (byte)Integer.parseInt(hexNumberBuff.toString(), 16);
            }
            catch (NumberFormatException e) {
                throw new IllegalArgumentException("encoded string contains invalid hex digits.");
            }
        }
        return raw;
    }

    public String decryptAes(String encrypted, String secret, String iv) {
        String result = null;
        try {
            byte[] ivBytes;
            ivBytes = hexToBytes(iv);
            byte[] decrypted = null;
            byte[] encryptedBytes = hexToBytes(encrypted);
            String hashedKeyString = md5Hex(secret);
            // The key is made from the ASCII characters of the 32-character hex digest, not from
            // the 16 raw digest bytes, so the cipher receives a 32-byte key.
            byte[] keyBytes = hashedKeyString.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(ivBytes));
            decrypted = cipher.doFinal(encryptedBytes);

            // The decrypted bytes are read as US-ASCII, so the plaintext is expected to be ASCII
            // text.
            String debug = new String(decrypted, "US-ASCII");
            result = debug;

        }
        catch (NoSuchPaddingException e) {
            LogManager.getInstance().logWithError(3, logTag, e.getMessage(), e);
        }
        catch (IllegalBlockSizeException e) {
            LogManager.getInstance().logWithError(3, logTag, e.getMessage(), e);
        }
        catch (BadPaddingException e) {
            LogManager.getInstance().logWithError(3, logTag, e.getMessage(), e);
        }
        catch (InvalidKeyException e) {
            LogManager.getInstance().logWithError(3, logTag, e.getMessage(), e);
        }
        catch (IllegalArgumentException e) {
            LogManager.getInstance().logWithError(3, logTag, e.getMessage(), e);
        }
        catch (UnsupportedEncodingException e) {
            LogManager.getInstance().logWithError(3, logTag, e.getMessage(), e);
        }
        catch (NoSuchAlgorithmException e) {
            LogManager.getInstance().logWithError(3, logTag, e.getMessage(), e);
        }
        catch (InvalidAlgorithmParameterException e) {
            LogManager.getInstance().logWithError(3, logTag, e.getMessage(), e);
        }

        // The result stays null whenever any of the caught exceptions occurred before it was
        // assigned.
        return result;
    }
}
