/*
 * Hashes a string's bytes with SHA-1, using the given charset or UTF-8 by default, and returns the
 * 20-byte digest as 40 lowercase hex characters via HexCodec.
 */
package im.xinda.youdu.lib.codec;

import im.xinda.youdu.lib.log.LogUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Utils {

    public static String sha1Hex(String data, String charset) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] bytes = data.getBytes(charset);
            md.update(bytes, 0, bytes.length);
            return HexCodec.toHex(md.digest());
        } catch (UnsupportedEncodingException e) {
            LogUtils.error(e);
        } catch (NoSuchAlgorithmException e) {
            LogUtils.error(e);
        }
        // An unknown charset or a missing SHA-1 provider is logged and yields null instead of an
        // exception.
        return null;
    }

    public static String sha1Hex(String data) {
        return sha1Hex(data, "UTF-8");
    }
}
