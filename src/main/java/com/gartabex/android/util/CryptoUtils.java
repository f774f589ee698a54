package com.gartabex.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of message media with the per-message cipher key (Util.getCipherKey). The
 * encrypted form is a random 16-byte IV followed by AES/CBC/PKCS5 cipher text.
 */
public final class CryptoUtils {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private CryptoUtils() {
    }

    public static String sha1Hash(final String text) {
        return com.gartabex.util.CryptoUtils.sha1Hash(text);
    }

    /** A 128-bit AES key from the text key: the first 16 bytes of its SHA-256. */
    private static SecretKeySpec keySpec(final String key) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(Charset.forName("UTF-8")));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    /** Writes {@code in} encrypted with {@code key} to {@code out}; an empty key copies it as is. */
    public static void encryptFile(final File in, final File out, final String key)
            throws IOException, GeneralSecurityException {
        if (key == null || key.length() == 0) {
            FileUtils.copy(in, out);
            return;
        }
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec(key), new IvParameterSpec(iv));
        InputStream input = new FileInputStream(in);
        try {
            OutputStream fileOut = new FileOutputStream(out);
            try {
                fileOut.write(iv);
            } catch (IOException e) {
                try {
                    fileOut.close();
                } catch (IOException ignored) {
                    // keep the write failure
                }
                throw e;
            }
            OutputStream output = new CipherOutputStream(fileOut, cipher);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            } finally {
                output.close();
            }
        } finally {
            input.close();
        }
    }

    /** Decrypts data made by {@link #encryptFile} with the same key. */
    public static byte[] decrypt(final String key, final byte[] data) throws GeneralSecurityException {
        if (data == null || data.length < IV_LENGTH) {
            throw new GeneralSecurityException("Encrypted data too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, keySpec(key), new IvParameterSpec(data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
