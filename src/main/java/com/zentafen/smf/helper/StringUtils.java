/*
 * Static helpers for blank checks and for converting between strings, bytes and uppercase hex.
 */
package com.zentafen.smf.helper;

public class StringUtils {

    /**
     * Treats a string of only whitespace, such as "  ", as empty, not just null or length zero.
     */
    public static boolean isEmpty(CharSequence cs) {
        if (cs == null || cs.length() == 0)
            return true;
        int len = cs.length();
        for (int i = 0; i < len; ++i) {
            if (!Character.isWhitespace(cs.charAt(i)))
                return false;
        }
        return true;
    }

    public static byte[] stringToBytes(String value) {
        if (isEmpty(value))
            return null;
        // Encodes with the platform default charset, so the bytes can differ between machines;
        // blank input gives null, not an empty array.
        return value.getBytes();
    }

    public static String byteArr2HexStr(byte[] bytes) {
        int length = bytes.length;
        StringBuffer sb = new StringBuffer(length*2);

        for (int i = 0; i < length; i++) {
            //必须将当前byte转为无符号整型
            int v = bytes[i];
            // Adds 256 to a negative byte, so -1 becomes 255 and prints "FF", while 10 prints "0A"
            // after the zero pad.
            while (v < 0)
                v += 0x100;
            if (v < 16)
                sb.append("0");
            sb.append(Integer.toString(v, 16).toUpperCase());
        }
        return sb.toString();
    }

    public static byte[] hexStr2ByteArr(String strIn) {
        byte[] arrIn = strIn.getBytes();
        int arrInLen = arrIn.length;
        byte[] arrOut = new byte[arrInLen/2];

        // Reads two characters per output byte, so "0AFF" gives {10, -1}. With an odd length the
        // last two-character read runs past the end and throws, and a non-hex pair throws
        // NumberFormatException.
        for (int i = 0; i < arrInLen; i += 2) {
            String strTmp = new String(arrIn, i, 2);
            arrOut[i/2] = (byte) Integer.parseInt(strTmp, 16);
        }
        return arrOut;
    }
}
