package im.xinda.youdu.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import im.xinda.youdu.lib.codec.HexCodec;

/**
 * The password digests sent when the user changes the password: the plain MD5 of the password,
 * and the MD5 of the password padded with zero bytes to a whole number of 16-byte blocks (the
 * form older servers keep). Both as lowercase hex, over the UTF-8 bytes.
 */
public class PasswordHash {
    public static String md5Hex(String password) {
        return HexCodec.toHex(md5(password.getBytes(StandardCharsets.UTF_8)));
    }

    public static String hashPadded(String password) {
        byte[] bytes = password.getBytes(StandardCharsets.UTF_8);
        int length = Math.max(16, (bytes.length + 15) / 16 * 16);
        return HexCodec.toHex(md5(Arrays.copyOf(bytes, length)));
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
