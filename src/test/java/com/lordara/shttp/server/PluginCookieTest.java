package com.lordara.shttp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.util.List;

import org.junit.Test;

/** Job 20: response cookies are encoded and request cookies decoded by the cookie plug-in, except NotEncryptedCookie. */
public class PluginCookieTest extends PluginSupport {

    @Test
    public void cookiesGoThroughThePluginExceptNotEncrypted() throws Exception {
        ShttpClient client = start(ShttpJetty.properties("plugin-cookie",
                "PluggableProducts.Cookie.Enabled=1",
                "PluggableProducts.Cookie.LibraryPath=" + jar().getPath(),
                "PluggableProducts.Cookie.MainClass=com.lordara.shttp.testplugin.PluginCookie",
                "PluggableProducts.Cookie.InitParam=1",
                "PluggableProducts.Cookie.NotEncryptedCookie=plain|other"));
        assertTrue(EnvSetup.cookiePPLoadFlag);
        client.handshake();
        assertTrue(client.policy, client.policy.contains("&CookieEncryptMode=1&NotEncryptedCookies=plain%0Aother&"));
        client.extraHeaders.put("Cookie", "secret=enc-terces; plain=enc-nialp");
        HttpURLConnection c = client.request("/plugin/cookie", null, null);
        assertEquals(200, c.getResponseCode());
        String page = client.decryptResponse(c);
        assertTrue(page, page.contains("cookie secret=secret\n"));
        assertTrue(page, page.contains("cookie plain=enc-nialp\n"));
        List<String> set = c.getHeaderFields().get("Set-Cookie");
        assertTrue(String.valueOf(set), set.contains("secret=enc-1s") && set.contains("plain=p1"));
    }
}
