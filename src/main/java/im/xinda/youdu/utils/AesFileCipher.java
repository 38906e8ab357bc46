/*
 * Encrypts a file into another file and decrypts an encrypted file into memory, both with
 * javax.crypto's default "AES" transformation and a key built by deriveKey. encryptFile pulls the
 * source through a CipherInputStream and writes the ciphertext to the target. decryptFile pushes
 * the file's bytes through a CipherOutputStream into a byte array. Any exception is reported only
 * as a failure value, false or null. Both methods take their key bytes from the static cachedKey
 * that deriveKey fills.
 */
package im.xinda.youdu.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

public class AesFileCipher {


    public static boolean encryptFile(String in,
                                      String out) {
        try {


            File sourceFile = new File(in);
            File targetFile = new File(out);
            if (!sourceFile.exists() || !sourceFile.isFile())
                return false;
            // If out has no parent directory, getParentFile returns null, and the resulting
            // exception ends the method with false.
            if (!targetFile.getParentFile().exists()) {
                targetFile.getParentFile().mkdirs();
            }

            targetFile.createNewFile();
            try (InputStream is = new FileInputStream(sourceFile);
                 OutputStream output = new FileOutputStream(targetFile)) {

            SecretKeySpec key = new SecretKeySpec(deriveKey(
                    "1234567890123456"), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(cipher.ENCRYPT_MODE, key);
            CipherInputStream cis = new CipherInputStream(is, cipher);
            byte[] buffer = new byte[1024];
            int r;
            // The cipher encrypts as the stream is read, and the last padded block arrives only
            // when the source runs out.
            while ((r = cis.read(buffer)) != -1) {

                output.write(buffer, 0, r);
                output.flush();
            }

            output.close();
            cis.close();
            is.close();
            return true;
            }
        } catch (Exception e) {


            return false;
        }
    }

    private static byte[] cachedKey;

    public static byte[] decryptFile(String in) {

        try {

            File encryptfile = new File(in);
            try (InputStream is = new FileInputStream(encryptfile)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            SecretKeySpec key = new SecretKeySpec(deriveKey("1234567890123456"), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(cipher.DECRYPT_MODE, key);
            CipherOutputStream cis = new CipherOutputStream(output, cipher);
            byte[] buffer = new byte[1024];
            int r;
            while ((r = is.read(buffer)) != -1) {

                cis.write(buffer, 0, r);
                cis.flush();
            }

            // Closing cis runs the cipher's final step, which writes the last decrypted block into
            // output, so the close must come before toByteArray.
            cis.close();
            output.close();
            is.close();


            return output.toByteArray();
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * The first call stores passwd's bytes in cachedKey; every later call returns those same bytes
     * and does not read its argument.
     */
    public static byte[] deriveKey(String passwd) {
        if (cachedKey == null) {
            try {
                cachedKey = passwd.getBytes();
            } catch (Exception e) {

            }
        }
        return cachedKey;
    }
}
