package com.lordara.shttp.server;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;

import org.junit.Test;

/** The licence job: the stand-in refuses, so the filter answers nothing and the chain is not called. */
public class LicenceTest {

    @Test
    public void refusedLicenceLeavesRequestUnanswered() throws Exception {
        EnvSetup.lastModifiedInfo = 0;
        EnvSetup.loadPropertiesTime = 0;
        ShttpJetty jetty = ShttpJetty.start("web.xml", ShttpJetty.properties("licence"));
        try {
            int before = EchoServlet.calls;
            HttpURLConnection c = jetty.open("/index.jsp?a=1");
            assertEquals(200, c.getResponseCode());
            assertEquals("", ShttpJetty.body(c));
            assertEquals(before, EchoServlet.calls);
            assertEquals(0, EnvSetup.lastModifiedInfo);
        } finally {
            jetty.stop();
        }
    }
}
