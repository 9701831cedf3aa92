package com.pelnomex.messagingapp.utils;

import android.util.Log;

import com.pelnomex.messagingapp.app.PelnomexApp;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps offline files encrypted at rest and decrypts them back for viewing. AES/CBC with a random
 * IV written ahead of the cipher text; the key is derived from the app's package name, so the files
 * only open in this app. The listener is called before the method returns, on the caller's thread.
 * A failed run deletes its partial output.
 */
public class EncryptionUtils {

    private static final String TAG = "EncryptionUtils";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_SALT = "/offline-content/v1";
    private static final int IV_LENGTH = 16;

    public interface EncryptDecrypCompletedListener {
        void onEncryptCompleted(boolean isSuccess, String inputFilePath, String outputFilePath);

        void onDecryptCompleted(boolean isSuccess, String inputFilePath, String outputFilePath);
    }

    public static void enCrypt(String inputFilePath, String outputFilePath, EncryptDecrypCompletedListener listener) {
        boolean isSuccess;
        try {
            isSuccess = crypt(Cipher.ENCRYPT_MODE, new FileInputStream(inputFilePath), outputFilePath);
        } catch (IOException e) {
            Log.e(TAG, "enCrypt: " + inputFilePath, e);
            isSuccess = false;
        }
        listener.onEncryptCompleted(isSuccess, inputFilePath, outputFilePath);
    }

    /**
     * The stream has no path, so the listener gets null as the input path.
     */
    public static void enCrypt(InputStream inputStream, String outputFilePath, EncryptDecrypCompletedListener listener) {
        listener.onEncryptCompleted(crypt(Cipher.ENCRYPT_MODE, inputStream, outputFilePath), null, outputFilePath);
    }

    public static void deCrypt(String inputFilePath, String outputFilePath, EncryptDecrypCompletedListener listener) {
        boolean isSuccess;
        try {
            isSuccess = crypt(Cipher.DECRYPT_MODE, new FileInputStream(inputFilePath), outputFilePath);
        } catch (IOException e) {
            Log.e(TAG, "deCrypt: " + inputFilePath, e);
            isSuccess = false;
        }
        listener.onDecryptCompleted(isSuccess, inputFilePath, outputFilePath);
    }

    /**
     * Streams the input through the cipher into the output file and closes both.
     */
    private static boolean crypt(int mode, InputStream in, String outputFilePath) {
        OutputStream out = null;
        try {
            byte[] iv = new byte[IV_LENGTH];
            if (mode == Cipher.ENCRYPT_MODE) {
                new SecureRandom().nextBytes(iv);
            } else {
                new DataInputStream(in).readFully(iv);
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, secretKey(), new IvParameterSpec(iv));

            out = new FileOutputStream(outputFilePath);
            if (mode == Cipher.ENCRYPT_MODE) {
                out.write(iv);
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                byte[] chunk = cipher.update(buffer, 0, read);
                if (chunk != null)
                    out.write(chunk);
            }
            out.write(cipher.doFinal());
            return true;
        } catch (IOException | GeneralSecurityException e) {
            Log.e(TAG, "crypt: " + outputFilePath, e);
            closeQuietly(out);
            out = null;
            new File(outputFilePath).delete();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static SecretKeySpec secretKey() throws GeneralSecurityException, IOException {
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest((PelnomexApp.getInstance().getPackageName() + KEY_SALT).getBytes("UTF-8"));
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
