/*
 * Stand-in for the maker's com.lordara.core.crypto.INIHandlerKeyPair. The maker's library is not
 * available and was never fetched or decompiled. Hands on to BouncyCastle bcpkix: loads a
 * password-encrypted private key file, either PKCS#8 EncryptedPrivateKeyInfo (PEM "ENCRYPTED PRIVATE
 * KEY" or DER) or an OpenSSL encrypted PEM "RSA PRIVATE KEY", and returns it as an RSAPrivateKey.
 * Unencrypted keys, non-RSA keys and encryption schemes BouncyCastle lacks (such as the Korean
 * NPKI SEED password-based encryption) are refused with an exception.
 */
package com.lordara.core.crypto;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.interfaces.RSAPrivateKey;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

import com.lordara.core.INISAFECore;
import com.lordara.core.exception.INICoreException;

public class INIHandlerKeyPair {

    public static PrivateKey loadPrivateKey(String path, String password) throws Exception {
        if (path == null || password == null) {
            throw new INICoreException("private key path and password are required");
        }
        byte[] file = Files.readAllBytes(Paths.get(path));
        Provider bc = INISAFECore.getLordaraProvider();
        char[] pw = password.toCharArray();

        PrivateKeyInfo info;
        if (new String(file, StandardCharsets.US_ASCII).contains("-----BEGIN")) {
            Object o;
            PEMParser pem = new PEMParser(new InputStreamReader(new ByteArrayInputStream(file), StandardCharsets.US_ASCII));
            try {
                o = pem.readObject();
            } finally {
                pem.close();
            }
            if (o instanceof PKCS8EncryptedPrivateKeyInfo) {
                info = decrypt((PKCS8EncryptedPrivateKeyInfo) o, pw, bc);
            } else if (o instanceof PEMEncryptedKeyPair) {
                info = ((PEMEncryptedKeyPair) o)
                        .decryptKeyPair(new JcePEMDecryptorProviderBuilder().setProvider(bc).build(pw))
                        .getPrivateKeyInfo();
            } else {
                throw new INICoreException("not an encrypted private key: " + path);
            }
        } else {
            info = decrypt(new PKCS8EncryptedPrivateKeyInfo(file), pw, bc);
        }

        PrivateKey key = new JcaPEMKeyConverter().setProvider(bc).getPrivateKey(info);
        if (!(key instanceof RSAPrivateKey)) {
            throw new INICoreException("not an RSA private key: " + path);
        }
        return key;
    }

    private static PrivateKeyInfo decrypt(PKCS8EncryptedPrivateKeyInfo enc, char[] pw, Provider bc) throws Exception {
        return enc.decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(bc).build(pw));
    }
}
