/*
 * Stand-in for the maker's com.lordara.core.crypto.INICipher. The maker's library is not available
 * and was never fetched or decompiled. Hands on to JCA Cipher with the BouncyCastle provider.
 * Symmetric ("name/mode/padding"; SEED, ARIA, AES, DES, DESede, Blowfish, RC2, RC4):
 * - the key is cut to the algorithm's key size (SEED 16; AES/ARIA the largest of 32/24/16 that fits;
 *   DES 8; DESede 24 or 16; Blowfish at most 56; RC2 at most 128; RC4 at most 256 bytes);
 * - the IV is cut to the block size (16, or 8 for DES/DESede/Blowfish/RC2) and ignored for ECB;
 * - RC4 is a stream cipher: mode and padding are ignored;
 * - an empty or unknown name, mode or padding gives NoSuchAlgorithmException;
 * - a wrong key or bad padding surfaces as the provider's javax.crypto.BadPaddingException, unwrapped.
 * Asymmetric: RSA/ECB/PKCS1Padding; "OAEP20Padding" and "OAEPPadding" both become RSA/ECB/OAEPPadding
 * with OAEPParameterSpec(hash, "MGF1", MGF1ParameterSpec(hash), PSpecified.DEFAULT), where hash is the
 * given OAEP hash (SHA-1 if null).
 */
package com.lordara.core.crypto;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import com.lordara.core.INISAFECore;

public class INICipher {

    public INICipher() {
    }

    public byte[] Symmetric_encrypt(byte[] key, byte[] iv, String transformation, String keyAlgorithm, byte[] plain)
            throws GeneralSecurityException {
        return symmetric(Cipher.ENCRYPT_MODE, key, iv, transformation, keyAlgorithm, plain);
    }

    public byte[] Symmetric_decrypt(byte[] key, byte[] iv, String transformation, String keyAlgorithm, byte[] cipher)
            throws GeneralSecurityException {
        return symmetric(Cipher.DECRYPT_MODE, key, iv, transformation, keyAlgorithm, cipher);
    }

    /** The key algorithm is the first token of the transformation. */
    public byte[] Symmetric_decrypt(byte[] key, byte[] iv, String transformation, byte[] cipher)
            throws GeneralSecurityException {
        return symmetric(Cipher.DECRYPT_MODE, key, iv, transformation, null, cipher);
    }

    public byte[] Asymmetric_encrypt(PublicKey key, String transformation, String oaepHash, byte[] plain)
            throws GeneralSecurityException {
        return rsa(Cipher.ENCRYPT_MODE, key, transformation, oaepHash, plain);
    }

    public byte[] Asymmetric_decrypt(PrivateKey key, String transformation, String oaepHash, byte[] cipher)
            throws GeneralSecurityException {
        return rsa(Cipher.DECRYPT_MODE, key, transformation, oaepHash, cipher);
    }

    private static byte[] symmetric(int opmode, byte[] key, byte[] iv, String transformation, String keyAlgorithm,
                                    byte[] data) throws GeneralSecurityException {
        String[] t = (transformation == null) ? new String[0] : transformation.split("/", -1);
        if (t.length != 3 || t[0].trim().isEmpty() || t[1].trim().isEmpty() || t[2].trim().isEmpty()) {
            throw new NoSuchAlgorithmException("invalid transformation: \"" + transformation + "\"");
        }
        String name = canonicalName(t[0].trim());
        String mode = t[1].trim().toUpperCase();
        String padding = t[2].trim();
        if (keyAlgorithm != null && !keyAlgorithm.trim().isEmpty()
                && !canonicalName(keyAlgorithm.trim()).equals(name)) {
            throw new NoSuchAlgorithmException("key algorithm \"" + keyAlgorithm + "\" does not match \"" + transformation + "\"");
        }
        if (key == null) {
            throw new java.security.InvalidKeyException("null key");
        }
        SecretKeySpec keySpec = new SecretKeySpec(cutKey(name, key), name);

        Cipher c;
        if (name.equals("RC4")) {
            c = Cipher.getInstance("RC4", INISAFECore.getLordaraProvider());
            c.init(opmode, keySpec);
        } else {
            c = Cipher.getInstance(name + "/" + mode + "/" + padding, INISAFECore.getLordaraProvider());
            if (mode.equals("ECB")) {
                c.init(opmode, keySpec);
            } else {
                if (iv == null) {
                    throw new java.security.InvalidAlgorithmParameterException("IV required for " + mode);
                }
                int block = c.getBlockSize();
                c.init(opmode, keySpec, new IvParameterSpec(iv.length > block ? Arrays.copyOf(iv, block) : iv));
            }
        }
        return c.doFinal(data);
    }

    private static String canonicalName(String n) throws NoSuchAlgorithmException {
        String[] known = {"SEED", "ARIA", "AES", "DES", "DESede", "Blowfish", "RC2", "RC4"};
        for (String k : known) {
            if (k.equalsIgnoreCase(n)) {
                return k;
            }
        }
        throw new NoSuchAlgorithmException("symmetric algorithm not supported: \"" + n + "\"");
    }

    private static byte[] cutKey(String name, byte[] key) {
        int len = key.length;
        int size;
        if (name.equals("SEED")) {
            size = 16;
        } else if (name.equals("AES") || name.equals("ARIA")) {
            size = len >= 32 ? 32 : len >= 24 ? 24 : 16;
        } else if (name.equals("DES")) {
            size = 8;
        } else if (name.equals("DESede")) {
            size = len >= 24 ? 24 : 16;
        } else if (name.equals("Blowfish")) {
            size = 56;
        } else if (name.equals("RC2")) {
            size = 128;
        } else {
            size = 256;   // RC4
        }
        return len > size ? Arrays.copyOf(key, size) : key;
    }

    private static byte[] rsa(int opmode, Key key, String transformation, String oaepHash, byte[] data)
            throws GeneralSecurityException {
        String t = (transformation == null) ? "" : transformation.trim();
        Cipher c;
        if (t.equalsIgnoreCase("RSA/ECB/PKCS1Padding")) {
            c = Cipher.getInstance("RSA/ECB/PKCS1Padding", INISAFECore.getLordaraProvider());
            c.init(opmode, key);
        } else if (t.equalsIgnoreCase("RSA/ECB/OAEPPadding") || t.equalsIgnoreCase("RSA/ECB/OAEP20Padding")) {
            String hash = INIMessageDigest.jcaHashName(oaepHash == null ? "SHA-1" : oaepHash);
            c = Cipher.getInstance("RSA/ECB/OAEPPadding", INISAFECore.getLordaraProvider());
            c.init(opmode, key, new OAEPParameterSpec(hash, "MGF1", new MGF1ParameterSpec(hash), PSource.PSpecified.DEFAULT));
        } else {
            throw new NoSuchAlgorithmException("asymmetric transformation not supported: \"" + transformation + "\"");
        }
        return c.doFinal(data);
    }
}
