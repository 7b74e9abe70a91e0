/*
 * Stand-in for the maker's com.lordara.core.crypto.INISignature. The maker's library is not
 * available and was never fetched or decompiled. Hands on to JCA Signature with the BouncyCastle
 * provider:
 * - RSA PKCS#1 v1.5: "<H>withRSA";
 * - RSA PSS: "RSASSA-PSS" with PSSParameterSpec(H, "MGF1", MGF1ParameterSpec(H), hash length, 1).
 * Hash names as the callers spell them: "SHA1", "SHA256", "SHA-256", "SHA" (= SHA-1), "MD5",
 * "RIPEMD160", ... HAS160 has no implementation here, and neither has KCDSA: both give
 * NoSuchAlgorithmException. BouncyCastle refuses PSS with RIPEMD160 (InvalidAlgorithmParameterException).
 * doSign/doVerify take "scheme/padding/hash": "RSA/15/SHA", "RSA/PSS/SHA256". "RSA/OAEP/..." names an
 * encryption padding, not a signature scheme, so it is refused; "KCDSA/..." is refused.
 */
package com.lordara.core.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import com.lordara.core.INISAFECore;

public class INISignature {

    public INISignature() {
    }

    public byte[] RSAPKCS1v15Sign(PrivateKey key, String hashAlg, byte[] msg) throws GeneralSecurityException {
        Signature s = pkcs1(hashAlg);
        s.initSign(key);
        s.update(msg);
        return s.sign();
    }

    public byte[] RSAPSSSign(PrivateKey key, String hashAlg, byte[] msg) throws GeneralSecurityException {
        Signature s = pss(hashAlg);
        s.initSign(key);
        s.update(msg);
        return s.sign();
    }

    public byte[] KCDSASign(PrivateKey key, byte[] msg) throws GeneralSecurityException {
        throw new NoSuchAlgorithmException("KCDSA is not available");
    }

    public byte[] doSign(PrivateKey key, byte[] msg, String alg) throws GeneralSecurityException {
        String[] a = parse(alg);
        return a[1].equals("PSS") ? RSAPSSSign(key, a[2], msg) : RSAPKCS1v15Sign(key, a[2], msg);
    }

    public boolean RSAPKCS1v15SignVerify(PublicKey key, byte[] msg, String hashAlg, byte[] sig)
            throws GeneralSecurityException {
        Signature s = pkcs1(hashAlg);
        s.initVerify(key);
        s.update(msg);
        return s.verify(sig);
    }

    public boolean RSAPSSSignVerify(PublicKey key, byte[] msg, String hashAlg, byte[] sig)
            throws GeneralSecurityException {
        Signature s = pss(hashAlg);
        s.initVerify(key);
        s.update(msg);
        return s.verify(sig);
    }

    public boolean KCDSASignVerify(PublicKey key, byte[] msg, byte[] sig) throws GeneralSecurityException {
        throw new NoSuchAlgorithmException("KCDSA is not available");
    }

    public boolean doVerify(PublicKey key, byte[] msg, String alg, byte[] sig) throws GeneralSecurityException {
        String[] a = parse(alg);
        return a[1].equals("PSS") ? RSAPSSSignVerify(key, msg, a[2], sig) : RSAPKCS1v15SignVerify(key, msg, a[2], sig);
    }

    private static Signature pkcs1(String hashAlg) throws GeneralSecurityException {
        String h = INIMessageDigest.jcaHashName(hashAlg).replace("-", "");
        return Signature.getInstance(h + "withRSA", INISAFECore.getLordaraProvider());
    }

    private static Signature pss(String hashAlg) throws GeneralSecurityException {
        String h = INIMessageDigest.jcaHashName(hashAlg);
        int hLen = MessageDigest.getInstance(h, INISAFECore.getLordaraProvider()).getDigestLength();
        Signature s = Signature.getInstance("RSASSA-PSS", INISAFECore.getLordaraProvider());
        s.setParameter(new PSSParameterSpec(h, "MGF1", new MGF1ParameterSpec(h), hLen, 1));
        return s;
    }

    /** "RSA/15/SHA" or "RSA/PSS/SHA256" -> {"RSA", "15"|"PSS", hash}; anything else is refused. */
    private static String[] parse(String alg) throws NoSuchAlgorithmException {
        String[] a = (alg == null) ? new String[0] : alg.trim().toUpperCase().split("/");
        if (a.length == 3 && a[0].equals("RSA") && (a[1].equals("15") || a[1].equals("PSS"))) {
            return a;
        }
        throw new NoSuchAlgorithmException("signature algorithm not supported: \"" + alg + "\"");
    }
}
