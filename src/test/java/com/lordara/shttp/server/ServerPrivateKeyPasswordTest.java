package com.lordara.shttp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.junit.Test;

import com.lordara.core.util.Base64Util;

/** ServerPrivateKeyPasswordEnc=1: EnvSetup decrypts the password (17-byte zero key/iv, 20 bytes stripped) and loads the key. */
public class ServerPrivateKeyPasswordTest {

    @Test
    public void encryptedPasswordIsDecryptedAndKeyLoaded() throws Exception {
        BehindLicence.load(ShttpJetty.properties("keypw-plain"));
        BehindLicence.load(ShttpJetty.properties("keypw-enc", "ServerPrivateKeyPasswordEnc=1",
                "ServerPrivateKeyPassword=" + encrypt("wrong")));
        // A wrong password is still decrypted and kept, but then no private key loads.
        assertEquals("wrong", EnvSetup.useServerPrivateKeyPassword);
        // A wrong password leaves the key null.
        assertNull(EnvSetup.privateKey);

        BehindLicence.load(ShttpJetty.properties("keypw-enc", "ServerPrivateKeyPasswordEnc=1",
                "ServerPrivateKeyPassword=" + encrypt("secret")));
        assertEquals("secret", EnvSetup.useServerPrivateKeyPassword);
        assertNotNull(EnvSetup.privateKey);
        // Equal moduli show the loaded private key pairs with the server certificate.
        assertEquals(((RSAPublicKey) EnvSetup.X509ServerCert.getPublicKey()).getModulus(),
                ((RSAPrivateKey) EnvSetup.privateKey).getModulus());
    }

    /** The encrypted form as EnvSetup reads it: Base64 of the password cipher over 20 leading bytes + password. */
    private static String encrypt(String password) throws Exception {
        byte[] pw = password.getBytes("US-ASCII");
        byte[] plain = new byte[20 + pw.length];
        // Filler of any value: EnvSetup drops the first 20 bytes, so only the password bytes
        // count.
        for (int i = 0; i < 20; i++) plain[i] = (byte) (i * 7 + 1);
        System.arraycopy(pw, 0, plain, 20, pw.length);
        // One array serves as both key and iv, 17 bytes long as EnvSetup reads it.
        byte[] zero = new byte[17];
        return new String(Base64Util.encode(new CryptoUtil().encryptWithPassword(zero, zero, plain)));
    }
}
