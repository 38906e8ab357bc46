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


            File encryptfile = new File(in);
            File decryptfile = new File(out);
            if (!encryptfile.exists() || !encryptfile.isFile())
                return false;
            if (!decryptfile.getParentFile().exists()) {
                decryptfile.getParentFile().mkdirs();
            }

            decryptfile.createNewFile();
            try (InputStream is = new FileInputStream(encryptfile);
                 OutputStream out1 = new FileOutputStream(decryptfile)) {

            SecretKeySpec key1 = new SecretKeySpec(deriveKey(
                    "1234567890123456"), "AES");
            Cipher cipher1 = Cipher.getInstance("AES");
            cipher1.init(cipher1.ENCRYPT_MODE, key1);
            CipherInputStream cis = new CipherInputStream(is, cipher1);
            byte[] buffer = new byte[1024];
            int r;
            while ((r = cis.read(buffer)) != -1) {

                out1.write(buffer, 0, r);
                out1.flush();
            }

            out1.close();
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
            ByteArrayOutputStream out1 = new ByteArrayOutputStream();
            SecretKeySpec key1 = new SecretKeySpec(deriveKey("1234567890123456"), "AES");
            Cipher cipher1 = Cipher.getInstance("AES");
            cipher1.init(cipher1.DECRYPT_MODE, key1);
            CipherOutputStream cis = new CipherOutputStream(out1, cipher1);
            byte[] buffer = new byte[1024];
            int r;
            while ((r = is.read(buffer)) != -1) {

                cis.write(buffer, 0, r);
                cis.flush();
            }

            cis.close();
            out1.close();
            is.close();


            return out1.toByteArray();
            }
        } catch (Exception e) {
        }
        return null;
    }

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
