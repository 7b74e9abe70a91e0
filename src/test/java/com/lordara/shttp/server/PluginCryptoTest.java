package com.lordara.shttp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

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
                "PluggableProducts.Crypto.ProductVersion=1.0"));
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
}
