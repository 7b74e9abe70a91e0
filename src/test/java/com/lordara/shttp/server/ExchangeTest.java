package com.lordara.shttp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;

import org.junit.After;
import org.junit.Test;

/** The S-HTTP exchange through the real filter: master secret, encrypted request, encrypted response. */
public class ExchangeTest {

    ShttpJetty jetty;

    ShttpClient start(String name, String... props) throws Exception {
        File f = ShttpJetty.properties(name, props);
        BehindLicence.load(f);
        jetty = ShttpJetty.start("web.xml", f);
        return new ShttpClient(jetty);
    }

    @After
    public void stop() throws Exception {
        if (jetty != null) jetty.stop();
    }

    String exchange(ShttpClient client) throws Exception {
        client.handshake();
        String time = ShttpClient.now();
        client.extraHeaders.put("encrypted-client-mac-address-info", client.encrypt(time, "00-11-22".getBytes("UTF-8")));
        HttpURLConnection c = client.request("/page", "a=1&b=%EA%B0%80", "c=3");
        assertEquals(200, c.getResponseCode());
        assertEquals("securemsg", c.getHeaderField("Content-Encoding"));
        String page = client.decryptResponse(c);
        assertEquals(String.valueOf(page.getBytes("UTF-8").length), c.getHeaderField("Source-Content-Size"));
        return page;
    }

    @Test
    public void encryptedExchangeWithWrappers() throws Exception {
        String page = exchange(start("exchange-wrap"));
        assertTrue(page, page.startsWith("uri=/page\nquery=a=1&b=%EA%B0%80\n"));
        assertTrue(page, page.contains("param a=1\n") && page.contains("param b=\uAC00\n") && page.contains("param c=3\n"));
        assertTrue(page, page.contains("header client-mac-address-info=00-11-22\n"));
    }

    @Test
    public void encryptedExchangeWithoutWrappers() throws Exception {
        String page = exchange(start("exchange-nowrap", "ServletRequestWrapper=0", "ServletResponseWrapper=0"));
        assertTrue(page, page.contains("param a=1\n") && page.contains("param c=3\n"));
    }
}
