package com.lordara.shttp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Test;

/** The S-HTTP exchange through the real filter: master secret, encrypted request, encrypted response. */
public class ExchangeTest {

    ShttpJetty jetty;

    ShttpClient start(String name, String... props) throws Exception {
        jetty = ShttpJetty.startBehindLicence(name, props);
        return new ShttpClient(jetty);
    }

    @After
    public void stop() throws Exception {
        if (jetty != null) jetty.stop();
    }

    String exchange(ShttpClient client) throws Exception {
        client.handshake();
        String time = ShttpClient.now();
        // The value is encrypted with the request time; the servlet sees it decrypted as header
        // client-mac-address-info.
        client.extraHeaders.put("encrypted-client-mac-address-info", client.encrypt(time, "00-11-22".getBytes("UTF-8")));
        // Query a=1&b=%EA%B0%80 plus body c=3; b decodes as UTF-8 to U+AC00.
        HttpURLConnection c = client.request("/page", "a=1&b=%EA%B0%80", "c=3");
        assertEquals(200, c.getResponseCode());
        assertEquals("securemsg", c.getHeaderField("Content-Encoding"));
        String page = client.decryptResponse(c);
        // Source-Content-Size is the plain page's UTF-8 byte length, not the encrypted body's.
        assertEquals(String.valueOf(page.getBytes("UTF-8").length), c.getHeaderField("Source-Content-Size"));
        return page;
    }

    @Test
    public void encryptedExchangeWithWrappers() throws Exception {
        String page = exchange(start("exchange-wrap"));
        // The query string stays encoded while the parameters are decoded.
        assertTrue(page, page.startsWith("uri=/page\nquery=a=1&b=%EA%B0%80\n"));
        assertTrue(page, page.contains("param a=1\n") && page.contains("param b=\uAC00\n") && page.contains("param c=3\n"));
        assertTrue(page, page.contains("header client-mac-address-info=00-11-22\n"));
    }

    @Test
    public void encryptedExchangeWithoutWrappers() throws Exception {
        // With both wrappers off, the parameters must still arrive decrypted.
        String page = exchange(start("exchange-nowrap", "ServletRequestWrapper=0", "ServletResponseWrapper=0"));
        assertTrue(page, page.contains("param a=1\n") && page.contains("param c=3\n"));
    }

    @Test
    public void dynamicRequestChecksAndReaderOfGet() throws Exception {
        ShttpClient client = start("exchange-dynamic");
        client.handshake();
        // count=1 because only a=1 remains after the four refused calls; reader=null because a GET
        // carries no body.
        assertEquals("errors=InvalidTypeException InvalidNameException InvalidTypeException InvalidNameException count=1 reader=null",
                client.decryptResponse(client.request("/dynamic", "a=1", null)));
    }

    @Test
    public void parityRequestUsesCorrectedServerTime() throws Exception {
        // ServerTimeRevision=120000 ms: the client dates its data two minutes before now, and the
        // server must still accept it.
        ShttpClient client = start("exchange-revision", "ServerTimeRevision=120000").handshake();
        // Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f"; the first 16 characters keep the time
        // to the minute.
        String time = new java.sql.Timestamp(System.currentTimeMillis() - 120000).toString().substring(0, 16);
        HttpURLConnection c = jetty.open("/page?GetData=" + ShttpClient.enc(client.encrypt(time, "a=1".getBytes("UTF-8"))));
        client.headers(c, time);
        assertEquals(200, c.getResponseCode());
        assertTrue(client.decryptResponse(c).contains("param a=1\n"));
    }

    @Test
    public void masterSecretShareRules() throws Exception {
        ShttpClient client = start("exchange-ms", "MSCipherAlg=03");
        // Has to match MSCipherAlg=03 so the server can decrypt the master secret.
        client.msCipher = "RSA/ECB/OAEPPadding";
        client.handshake();
        String first = client.sessionId;
        // A renewed 16-byte master secret sent by halfHandshake keeps the same session ID, and
        // requests still decrypt with it.
        byte[] renewed = new byte[16];
        renewed[0] = 7;
        client.halfHandshake(renewed);
        assertEquals(first, client.sessionId);
        HttpURLConnection c = client.request("/page", "a=1", null);
        assertTrue(client.decryptResponse(c).contains("param a=1\n"));

        c = jetty.open("/shttp/handshake/ms_share");
        // A request with no ms field gets 901; an ms that does not decrypt gets 902.
        ShttpClient.post(c, "application/x-www-form-urlencoded", "x=1".getBytes("UTF-8"));
        assertEquals("901", c.getHeaderField("S-HTTP-Status"));
        c = jetty.open("/shttp/handshake/ms_share");
        ShttpClient.post(c, "application/x-www-form-urlencoded", "ms=AAAA".getBytes("UTF-8"));
        assertEquals("902", c.getHeaderField("S-HTTP-Status"));
    }

    @Test
    public void encryptedBodiesAndWrongKey() throws Exception {
        ShttpClient client = start("exchange-body");
        client.handshake();
        String time = ShttpClient.now();
        HttpURLConnection c = jetty.open("/page");
        client.headers(c, time);
        c.setRequestProperty("Source-Content-Type", "text/plain");
        // The body goes as raw cipher bytes, so the Base64 text returned by encrypt is decoded
        // first.
        byte[] body = java.util.Base64.getDecoder().decode(client.encrypt(time, "raw body".getBytes("UTF-8")));
        ShttpClient.post(c, "application/shttp", body);
        assertTrue(client.decryptResponse(c).contains("body=raw body"));

        String part = "--XyZ\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\nfile text\r\n--XyZ--\r\n";
        byte[] enc = java.util.Base64.getDecoder().decode(client.encrypt(time, part.getBytes("UTF-8")));
        java.io.ByteArrayOutputStream multipart = new java.io.ByteArrayOutputStream();
        // The envelope is a header block with Server-Time and the cipher byte count as
        // Content-Length, two "-" lines, then the cipher bytes.
        multipart.write(("S-HTTP multipart\r\nServer-Time: " + time + "\r\nContent-Length: " + enc.length + "\r\n-\r\n-\r\n").getBytes("UTF-8"));
        multipart.write(enc);
        c = jetty.open("/page");
        client.headers(c, time);
        ShttpClient.post(c, "multipart/form-data; boundary=XyZ", multipart.toByteArray());
        assertTrue(client.decryptResponse(c).contains("name=\"f\"\r\n\r\nfile text\r\n--XyZ--"));

        java.io.File log = new java.io.File(ShttpJetty.TMP, "SHTTPService.log");
        // Log size before the bad request, so only lines written after it are checked.
        int logged = (int) log.length();
        // Data stamped with an old time gets 905.
        c = jetty.open("/page?GetData=" + ShttpClient.enc(client.encrypt("1999-01-01 00:00", "a=1".getBytes("UTF-8"))));
        client.headers(c, time);
        assertEquals("905", c.getHeaderField("S-HTTP-Status"));
        byte[] lines = ShttpJetty.readAll(new java.io.FileInputStream(log));
        assertFalse(new String(lines, logged, lines.length - logged, "ISO-8859-1").contains(">> MS : ")); // no key material in the log
        // The same data sent without the S-HTTP headers gets 900.
        c = jetty.open("/page?GetData=" + ShttpClient.enc(client.encrypt(time, "a=1".getBytes("UTF-8"))));
        assertEquals("900", c.getHeaderField("S-HTTP-Status"));
    }

    @Test
    public void encryptedRedirectAndErrors() throws Exception {
        ShttpClient client = start("exchange-response", "ErrorCode.404=/errorpage");
        client.handshake();
        HttpURLConnection c = client.request("/redirect", "a=1", null);
        assertEquals(302, c.getResponseCode());
        // The plain Location is removed; the target comes only in Encrypted-Location, URL-encoded.
        assertEquals(null, c.getHeaderField("Location"));
        String location = new String(client.decryptResponseBytes(c, java.net.URLDecoder.decode(c.getHeaderField("Encrypted-Location"), "UTF-8")), "UTF-8");
        assertTrue(location, location.endsWith("/target?x=1"));

        c = client.request("/error/403", "a=1", null);
        assertEquals(403, c.getResponseCode());
        assertTrue(client.decryptResponse(c).contains("403"));
        c = client.request("/error/404", "a=1", null);
        assertEquals(404, c.getResponseCode());
        // ErrorCode.404 maps to /errorpage, which EchoServlet serves, so the body shows that URI.
        assertTrue(client.decryptResponse(c).contains("uri=/errorpage"));
    }

    /** Opens the output stream, then sends 404 (/stream/error) or sets the page's length and prints it. */
    public static class OutputStreamServlet extends HttpServlet {
        protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
            ServletOutputStream out = res.getOutputStream();
            if (req.getRequestURI().endsWith("/error")) {
                res.sendError(404);
            } else {
                // 11 is the byte length of "stream page".
                res.setContentLength(11);
                out.print("stream page");
            }
        }
    }

    @Test
    public void outputStreamPageErrorAndLength() throws Exception {
        // a page left out of URLFilterInfo answers in plain, through the container's own output stream
        ShttpClient client = start("exchange-stream-plain", "URLFilterInfo={/secure}");
        jetty.context.addServlet(OutputStreamServlet.class, "/stream/*");
        HttpURLConnection c = client.handshake().request("/stream/error", "a=1", null);
        assertEquals(404, c.getResponseCode());
        assertTrue(client.decryptResponse(c).contains("404"));
        // The first server is shut down before a second one starts with other settings.
        stop();
        // ContentLengthMode=0: the page's own length is not given to the longer encrypted body
        client = start("exchange-stream-length", "ContentLengthMode=0");
        jetty.context.addServlet(OutputStreamServlet.class, "/stream/*");
        c = client.handshake().request("/stream/length", "a=1", null);
        String body = ShttpJetty.body(c);
        assertEquals("stream page", new String(client.decryptResponseBytes(c, body), "UTF-8"));
        String length = c.getHeaderField("Content-Length");
        // Content-Length is either absent or the encrypted body's own length, never the page's 11.
        assertTrue(length, length == null || length.equals(String.valueOf(body.length())));
    }

    @Test
    public void cipherChoicesOfDefaultCryptoImpl() throws Exception {
        String[][] choices = {
            {"01", "10", "SEED/ECB/PKCS5Padding"}, {"02", "20", "AES/CBC/PKCS5Padding"}, {"08", "30", "ARIA/CFB/PKCS5Padding"},
            {"03", "40", "DES/OFB/PKCS5Padding"}, {"04", "20", "DESede/CBC/PKCS5Padding"}, {"05", "20", "Blowfish/CBC/PKCS5Padding"},
            {"06", "20", "RC2/CBC/PKCS5Padding"}, {"07", "20", "RC4"}};
        for (int i = 0; i < choices.length; i++) {
            ShttpClient client = start("exchange-cipher" + i, "CryptoAlgorithmCode=" + choices[i][0], "CipherModeCode=" + choices[i][1],
                    "HashAlgorithm=0" + (i % 4 + 1));
            client.transformation = choices[i][2];
            client.hash = new String[] {"MD5", "SHA-1", "SHA-256", "SHA-512"}[i % 4];
            client.handshake();
            HttpURLConnection c = client.request("/page", "n=" + i, null);
            assertTrue(choices[i][2], client.decryptResponse(c).contains("param n=" + i + "\n"));
            stop();
            // Cleared after stop so the @After method does not stop the same server twice.
            jetty = null;
        }
    }
}
