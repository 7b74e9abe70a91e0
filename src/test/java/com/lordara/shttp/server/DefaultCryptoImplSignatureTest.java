package com.lordara.shttp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;

import org.junit.Test;

/** DefaultCryptoImpl signatures with the server key EnvSetup loads, for the SignatureAlg and SignatureHashAlg codes. */
public class DefaultCryptoImplSignatureTest {

    @Test
    public void signAndVerifyForEachConfiguredScheme() throws Exception {
        // SignatureAlg 01 = RSA15, 02 = PSS; SignatureHashAlg 01..08 without 05 (HAS160, not available)
        String[] hashes = {"01", "02", "03", "04", "06", "07", "08"};
        byte[] msg = "transfer=1000&to=12-34".getBytes("UTF-8");
        byte[] changed = "transfer=9000&to=12-34".getBytes("UTF-8");
        for (String alg : new String[] {"01", "02"}) {
            for (String hash : hashes) {
                if (alg.equals("02") && hash.equals("06")) continue; // BouncyCastle has no PSS with RIPEMD160
                // Each pair reloads the full server settings, since rsaSign(msg) and rsaVerify
                // take the scheme from EnvSetup.
                BehindLicence.load(ShttpJetty.properties("sign", "SignatureAlg=" + alg, "SignatureHashAlg=" + hash));
                DefaultCryptoImpl ci = new DefaultCryptoImpl();
                // Key and certificate are taken from EnvSetup after each load because the load
                // replaces them.
                ci.setRsaPrivateKey((RSAPrivateKey) EnvSetup.privateKey);
                ci.setCertificate(EnvSetup.X509ServerCert);
                String what = EnvSetup.getSignatureAlg() + "/" + EnvSetup.getSignatureHashAlg();

                byte[] sig = ci.rsaSign(msg);
                assertTrue(what, ci.rsaVerify(sig, msg));
                // The changed message differs only in the amount, so a signature that did not
                // cover the content would pass here and fail the test.
                assertFalse(what, ci.rsaVerify(sig, changed));

                // doSign/doVerify through rsaSign(msg, alg) and rsaVerify(sig, msg, alg)
                String doAlg = "RSA/" + (alg.equals("02") ? "PSS" : "15") + "/" + EnvSetup.getSignatureHashAlg();
                byte[] sig2 = ci.rsaSign(msg, doAlg);
                assertTrue(doAlg, ci.rsaVerify(sig2, msg, doAlg));
                assertFalse(doAlg, ci.rsaVerify(sig2, changed, doAlg));
            }
        }
        // an RSA15/SHA256 signature is a plain PKCS#1 v1.5 signature
        BehindLicence.load(ShttpJetty.properties("sign", "SignatureAlg=01", "SignatureHashAlg=03"));
        DefaultCryptoImpl ci = new DefaultCryptoImpl();
        ci.setRsaPrivateKey((RSAPrivateKey) EnvSetup.privateKey);
        Signature jdk = Signature.getInstance("SHA256withRSA");
        jdk.initVerify(EnvSetup.X509ServerCert.getPublicKey());
        jdk.update(msg);
        assertTrue(jdk.verify(ci.rsaSign(msg)));
        // Code 01 is reported under the name RSA15.
        assertEquals("RSA15", EnvSetup.getSignatureAlg());
    }
}
