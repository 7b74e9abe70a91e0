/*
 * Stand-in for the maker's com.lordara.core.crypto.INIMessageDigest. The maker's library is not
 * available and was never fetched or decompiled. Hands on to JCA MessageDigest with the BouncyCastle
 * provider. Hash names are accepted in the spellings the callers use ("SHA-256", "SHA256", "SHA" =
 * SHA-1, "RIPEMD160", ...). HAS160, "" and anything unknown give NoSuchAlgorithmException.
 */
package com.lordara.core.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.lordara.core.INISAFECore;

public class INIMessageDigest {

    public INIMessageDigest() {
    }

    public byte[] doDigest(byte[] data, String algorithm) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(jcaHashName(algorithm), INISAFECore.getLordaraProvider()).digest(data);
    }

    /** The string is digested as its UTF-8 bytes. */
    public byte[] doDigest(String data, String algorithm) throws NoSuchAlgorithmException {
        return doDigest(data.getBytes(StandardCharsets.UTF_8), algorithm);
    }

    /** Maps the callers' hash spellings to the JCA standard name; shared with INICipher and INISignature. */
    static String jcaHashName(String name) throws NoSuchAlgorithmException {
        String n = (name == null) ? "" : name.trim().toUpperCase().replace("-", "").replace("_", "");
        if (n.equals("MD5")) return "MD5";
        if (n.equals("SHA") || n.equals("SHA1")) return "SHA-1";
        if (n.equals("SHA224")) return "SHA-224";
        if (n.equals("SHA256")) return "SHA-256";
        if (n.equals("SHA384")) return "SHA-384";
        if (n.equals("SHA512")) return "SHA-512";
        if (n.equals("RIPEMD160")) return "RIPEMD160";
        throw new NoSuchAlgorithmException("hash algorithm not supported: \"" + name + "\"");
    }
}
