/*
 * Encrypts and decrypts with AES in ECB mode with no cipher padding, using the key held in the
 * class constant. The string methods turn UTF-8 text into Base64 ciphertext and back by way of
 * aesEncryptBytes or aesDecryptBytes, which both go through cipherOperation. Before encrypting,
 * cipherOperation zero-fills the plaintext up to a whole block. genKEY and genIV_STRING build
 * their 16-character results in one shared static StringBuilder, so each clears it first.
 */
package com.altavo.ssra1_us.aes;

import android.util.Base64;

import com.altavo.ssra1_us.utils.MyLog;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AESCipher {
    static final String TAG = "ThirdApActivity";
    private static final String charset = "UTF-8";
    private static final String KEY = "YOUR_AES_KEY_16B";
    private static final String IV_STRING = "ping";
    /**
     * Shared by genIV_STRING and genKEY, and each call overwrites whatever the other left in it.
     */
    private static StringBuilder sb = new StringBuilder();

    /**
     * 加密字符串
     */
    public static String aesEncryptString(String data)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException,
            UnsupportedEncodingException {
        // Base64.DEFAULT wraps long output into lines and ends it with a newline, so the returned
        // string can contain line breaks.
        return Base64.encodeToString(
                aesEncryptBytes(data.getBytes(charset), KEY.getBytes(charset)),
                Base64.DEFAULT);
    }

    /**
     * A plaintext that itself ended in U+0000 characters loses them too, because the regex cannot
     * tell padding from text.
     */
    public static String aesDecryptString(String data)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException,
            UnsupportedEncodingException {
        // Encryption pads with zero bytes; they are not part of the text.
        return new String(aesDecryptBytes(Base64.decode(data, Base64.DEFAULT),
                KEY.getBytes(charset)), charset).replaceAll("\0+$", "");
    }

    public static byte[] aesEncryptBytes(byte[] content, byte[] keyBytes)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException,
            UnsupportedEncodingException {
        return cipherOperation(content, keyBytes, Cipher.ENCRYPT_MODE);
    }

    public static byte[] aesDecryptBytes(byte[] content, byte[] keyBytes)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException,
            UnsupportedEncodingException {
        return cipherOperation(content, keyBytes, Cipher.DECRYPT_MODE);
    }

    private static byte[] cipherOperation(byte[] content, byte[] keyBytes,
                                          int mode) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        // keyBytes must be 16, 24 or 32 bytes long, or init throws InvalidKeyException.
        cipher.init(mode, key);
        // 1 is the value of Cipher.ENCRYPT_MODE, so this branch encrypts, and any other mode goes
        // straight to doFinal.
        if (mode == 1) {
            int blockSize = cipher.getBlockSize();
            MyLog.e(TAG, "cipherOperation blockSize = " + blockSize);
            int length = content.length;
            MyLog.e(TAG, "cipherOperation length = " + length);
            int plaintextLength = length;
            // Rounds up to the next whole block: with a 16-byte block, 20 gives 20 % 16 = 4 and 20
            // + 12 = 32, while 32 stays 32 and 0 stays 0.
            if (plaintextLength % blockSize != 0) {
                plaintextLength += blockSize - plaintextLength % blockSize;
            }

            // A new array starts all zero, so the bytes after the copied content are the zero
            // padding that aesDecryptString strips.
            byte[] plaintext = new byte[plaintextLength];
            System.arraycopy(content, 0, plaintext, 0, content.length);
            return cipher.doFinal(plaintext);
        } else {
            // Without padding, ciphertext whose length is not a multiple of the block size makes
            // doFinal throw IllegalBlockSizeException, and decrypted output keeps its zero fill.
            return cipher.doFinal(content);
        }
    }

    /**
     * After delete the builder is empty, so the loop appends exactly 16 '0' characters.
     */
    public static String genIV_STRING() {
        sb.delete(0, sb.length());
        while (sb.length() < 16) {
            sb.append("0");
        }
        return sb.toString();
    }

    /**
     * Pads KEY with spaces to at least 16 characters, and a longer KEY is returned whole, not cut.
     */
    public static String genKEY() {
        sb.delete(0, sb.length());
        sb.append(KEY);
        while (sb.length() < 16) {
            sb.append(" ");
        }
        return sb.toString();
    }
}
