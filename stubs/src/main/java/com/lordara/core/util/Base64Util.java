/*
 * Stand-in for the maker's com.lordara.core.util.Base64Util. The maker's library is not available
 * and was never fetched or decompiled. Hands on to java.util.Base64.
 * - encode: basic encoder, one line, no wrapping.
 * - decode: CR, LF and tabs are dropped; a space is read as '+' (a '+' that went through form
 *   decoding unescaped); malformed input gives IOException.
 * - reset: the encoder keeps no state, so there is nothing to reset.
 */
package com.lordara.core.util;

import java.io.IOException;
import java.util.Base64;

public class Base64Util {

    public static byte[] encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    /** lineBreak=true gives MIME lines (76 characters, CRLF); callers only pass false. */
    public static byte[] encode(byte[] data, boolean lineBreak) {
        return lineBreak ? Base64.getMimeEncoder().encode(data) : Base64.getEncoder().encode(data);
    }

    public static byte[] decode(byte[] data) throws IOException {
        if (data == null) {
            throw new IOException("Base64 decode: null input");
        }
        byte[] clean = new byte[data.length];
        int n = 0;
        for (byte b : data) {
            if (b == '\r' || b == '\n' || b == '\t') {
                continue;
            }
            clean[n++] = (b == ' ') ? (byte) '+' : b;
        }
        try {
            return Base64.getDecoder().decode(java.util.Arrays.copyOf(clean, n));
        } catch (IllegalArgumentException e) {
            throw new IOException("Base64 decode failed: " + e.getMessage(), e);
        }
    }

    public static void reset() {
        // stateless: nothing to reset
    }
}
