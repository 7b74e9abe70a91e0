package com.lordara.shttp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.Test;

/** Job 4: the crypto plug-in from a jar replaces DefaultCryptoImpl; its DelegateDefaultFunction answer leaves the default at work. */
public class PluginCryptoTest extends PluginSupport {

    @Test
    public void cryptoPluginFromJarServesTheExchange() throws Exception {
        ShttpClient client = start(ShttpJetty.properties("plugin-crypto",
                "PluggableProducts.Crypto.Enabled=1",
                "PluggableProducts.Crypto.LibraryPath=" + jar().getPath(),
                "PluggableProducts.Crypto.MainClass=com.lordara.shttp.testplugin.PluginCrypto",
                "PluggableProducts.Crypto.ProductName=Test Crypto",
                "PluggableProducts.Crypto.ProductVersion=1.0", "PluggableProducts.Crypto.ClassOverLoad=1"));
        Class c = EnvSetup.cryptoPPClass;
        assertEquals("com.lordara.shttp.testplugin.PluginCrypto", c.getName());
        assertTrue(c.getClassLoader() instanceof ThirdPartyClassLoader);
        assertTrue(EnvSetup.cryptoPPLoadFlag);
        assertEquals("Test Crypto", EnvSetup.cryptoPPName);

        client.handshake();
        HttpURLConnection conn = client.request("/page", "a=1", "b=2");
        assertEquals(200, conn.getResponseCode());
        String page = client.decryptResponse(conn);
        assertTrue(page, page.contains("param a=1\n") && page.contains("param b=2\n"));
        assertTrue(c.getField("delegated").getInt(null) > 0);
        assertTrue(c.getField("decrypted").getInt(null) > 0);
    }

    @Test
    public void classAlreadyOnTheServerIsNotLoadedAgainWithoutOverload() throws Exception {
        BehindLicence.load(ShttpJetty.properties("plugin-crypto-no-overload",
                "PluggableProducts.Crypto.Enabled=1", "PluggableProducts.Crypto.LibraryPath=" + jar().getPath(),
                "PluggableProducts.Crypto.MainClass=com.lordara.shttp.testplugin.PluginCrypto",
                "PluggableProducts.Crypto.ProductName=Test Crypto", "PluggableProducts.Crypto.ProductVersion=1.0"));
        assertTrue(EnvSetup.cryptoPPLoadFlag);
        assertEquals(com.lordara.shttp.testplugin.PluginCrypto.class, EnvSetup.cryptoPPClass);
    }

    /** A crypto module that keeps the server certificate (the example's) inside itself, as an HSM does. */
    public static class HsmCrypto extends DefaultCryptoImpl {
        public boolean isPrivateKeyManagement() {
            return true;
        }

        public X509Certificate getCertificate() throws Exception {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new FileInputStream(new File(ShttpJetty.EXAMPLE, "cert/server.der")));
        }
    }

    @Test
    public void certificateInsideTheCryptoModuleGoesIntoTheCipherSpec() throws Exception {
        EnvSetup.X509ServerCert = null; // a first start, with no certificate file
        EnvSetup.ServerCert = null;
        start(ShttpJetty.properties("plugin-hsm", "ServerCertificatePath=" + new File(ShttpJetty.TMP, "none.der"),
                "PluggableProducts.Crypto.Enabled=1", "PluggableProducts.Crypto.LibraryPath=" + jar().getPath(),
                "PluggableProducts.Crypto.MainClass=" + HsmCrypto.class.getName(),
                "PluggableProducts.Crypto.ProductName=Default SHTTP Crypto Implements.", "PluggableProducts.Crypto.ProductVersion=1.0"));
        byte[] der = Files.readAllBytes(new File(ShttpJetty.EXAMPLE, "cert/server.der").toPath());
        assertEquals(Base64.getEncoder().encodeToString(der),
                ShttpClient.parse(ShttpJetty.body(jetty.open("/shttp/handshake/req_env"))).get("ServerCert"));
    }
}
