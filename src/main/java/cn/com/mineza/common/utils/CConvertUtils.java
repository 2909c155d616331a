/*
 * Parses hex text into bytes, two characters per byte.
 */
package cn.com.mineza.common.utils;

/**
 * Conversions between hex text and bytes.
 */
public final class CConvertUtils {

    private CConvertUtils() {
    }

    /**
     * Turns hex text, upper- or lower-case, two digits a byte, into those bytes.
     */
    public static byte[] hexString2Bytes(String hex) {
        // The halving truncates, so an odd trailing digit is dropped: "ABC" yields one byte, 0xAB.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // parseInt gives 0 to 255 and the cast wraps it, so "ff" becomes -1; non-hex
            // characters throw NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
