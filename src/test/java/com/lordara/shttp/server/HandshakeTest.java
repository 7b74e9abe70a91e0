package com.lordara.shttp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start behind the licence: configuration load and the handshake, through the filter in Jetty. */
public class HandshakeTest {

    static ShttpJetty jetty;

    @BeforeClass
    public static void start() throws Exception {
        File props = ShttpJetty.properties("handshake");
        BehindLicence.load(props);
        jetty = ShttpJetty.start("web.xml", props);
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
    }

    @Test
    public void configurationLoadReadsCertificateKeyAndCodes() throws Exception {
        byte[] der = Files.readAllBytes(new File(ShttpJetty.EXAMPLE, "cert/server.der").toPath());
        assertEquals(Base64.getEncoder().encodeToString(der), EnvSetup.ServerCert);
        assertNotNull(EnvSetup.privateKey);
        assertEquals("SEED/CBC/PKCS5Padding", EnvSetup.getCryptoAlgorithmName() + "/" + EnvSetup.getCipherModeCode() + "/" + EnvSetup.getPaddingModeCode());
        assertTrue(EnvSetup.ServerCipherSpec.indexOf("&CryptoAlgorithmCode=01&CipherModeCode=20&PaddingModeCode=02&HashAlgorithm=01&") > 0);
    }

    @Test
    public void reqEnvAnswersThePlainCipherSpec() throws Exception {
        HttpURLConnection c = jetty.open("/shttp/handshake/req_env");
        assertEquals(200, c.getResponseCode());
        assertEquals("1", c.getHeaderField("S-HTTP-Version"));
        assertTrue(c.getHeaderField("Server-Time").matches("\\d{16}"));
        Map<String, String> spec = ShttpClient.parse(ShttpJetty.body(c));
        assertEquals(EnvSetup.ServerCert, spec.get("ServerCert"));
        assertEquals("01", spec.get("CryptoAlgorithmCode"));
        assertEquals("20", spec.get("CipherModeCode"));
        assertEquals("01", spec.get("MSCipherAlg"));
    }
}
