/*
 * Stand-in for the maker's com.lordara.core.wrapper.util.Hex. The maker's library is not available
 * and was never fetched or decompiled. Hand-written upper-case hex (Java 8 has no HexFormat).
 * A null array gives "".
 */
package com.lordara.core.wrapper.util;

public class Hex {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /** Contiguous hex, no separators (CACertStore uses it as a CA ID). */
    public static String dumpHex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
        }
        return sb.toString();
    }

    /** Hex with the separator between bytes (log dumps). */
    public static String dumpHex(byte[] data, char separator) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(DIGITS[(data[i] >> 4) & 0x0f]).append(DIGITS[data[i] & 0x0f]);
        }
        return sb.toString();
    }
}
