/*
 * Converts between byte arrays and hexadecimal strings: output uses two lowercase digits per byte,
 * and input accepts two digits of either case per byte.
 */
package im.xinda.youdu.lib.codec;

public class HexCodec {

    public static String toHex(byte[] data) {
        StringBuffer hexString = new StringBuffer();
        for (byte aData : data) {// 逐字节变为16进制字符
            // Masking to 0..255 removes sign extension, so byte -1 becomes 255 and prints as "ff".
            // Values under 16 get a leading zero, so 10 prints as "0a".
            int intVal = aData & 0xFF;
            if (intVal < 0x10)// 小于两位的在前面补零
                hexString.append("0");
            hexString.append(Integer.toHexString(intVal));
        }
        return hexString.toString();
    }

    private static int hexDigit(char c, int index) throws Exception {
        int d = Character.digit(c, 16);// 转成16进制

        if (d == -1) {
            throw new Exception("Illegal hexadecimal character " + c + " at index " + index);
        }

        return d;
    }

    public static byte[] fromHex(String hexChars) throws Exception {
        char[] data = hexChars.toCharArray();
        int len = data.length;
        if ((len & 0x01) != 0) {
            throw new Exception("Odd number of characters.");
        }
        byte[] out = new byte[len >> 1];
        // two characters form the hex value.
        for (int i = 0, j = 0; j < len; ++j) {
            int f = hexDigit(data[j], j) << 4;// 转成16进制
            // The pre-increment moves j to the low digit, and the loop's ++j then moves to the
            // next pair; for example, "1f" gives 1<<4 | 15 = 31.
            f = f | hexDigit(data[++j], j); // Get next digit. Or it with
            // first digit
            out[i] = (byte) (f & 0xFF);
            ++i;
        }
        return out;
    }
}
