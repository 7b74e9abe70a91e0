package com.lordara.shttp.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Test;

/** Secure session rules of issue 5 through the real filter: sequence, expiry, clustering, hijacking, integrity, BMT. */
public class SessionRulesTest {

    ShttpJetty jetty;

    ShttpClient start(String name, String... props) throws Exception {
        // Stopping first lets one test restart under new settings.
        stop();
        jetty = ShttpJetty.startBehindLicence("rules-" + name, props);
        return new ShttpClient(jetty);
    }

    @After
    public void stop() throws Exception {
        if (jetty != null) jetty.stop();
        jetty = null;
    }

    /** The S-HTTP-Status header of a reply, or its HTTP status when it has none. */
    static String status(HttpURLConnection c) throws Exception {
        String s = c.getHeaderField("S-HTTP-Status");
        return s != null ? s : String.valueOf(c.getResponseCode());
    }

    static String cookie(HttpURLConnection c) {
        String s = c.getHeaderField("Set-Cookie");
        // Keeps only name=value and drops the cookie attributes.
        return s == null ? null : s.substring(0, s.indexOf(';'));
    }

    String withSequence(ShttpClient client, long seq) throws Exception {
        return status(client.secureSequence(seq).request("/page", "a=1", null));
    }

    /** Secure session lost or expired: the pool's cleaner thread has taken it out. */
    static void awaitCleared(String sessionId) throws Exception {
        // Waits up to 150 × 100 ms = 15 s for the cleaner thread.
        for (int i = 0; i < 150 && SecureSessionPool.valuePool.containsKey(sessionId); i++) Thread.sleep(100);
        assertFalse(SecureSessionPool.valuePool.containsKey(sessionId));
    }

    @Test
    public void secureSequence() throws Exception {
        ShttpClient client = start("seq", "CheckSecureSequence=1", "SecureSequenceBufferSize=2");
        client.handshake();
        long s = client.sequence;
        // No Secure-Sequence header while the check is on gives 903.
        assertEquals("903", status(client.request("/page", "a=1", null)));
        assertEquals("200", withSequence(client, s + 1));
        // Skipping from s+1 to s+5 leaves s+2 to s+4 open, so s+3 is accepted once below.
        assertEquals("200", withSequence(client, s + 5));
        assertEquals("200", withSequence(client, s + 3));
        // A number already used, or one below the last accepted, gives 904.
        assertEquals("904", withSequence(client, s + 3));
        assertEquals("904", withSequence(client, s + 1));
        assertEquals("904", withSequence(client, s - 100));
        // A header that is no sequence number also gives 904.
        client.extraHeaders.put("Secure-Sequence", ShttpClient.enc(Base64.getEncoder().encodeToString(new byte[16])));
        assertEquals("904", status(client.request("/page", "a=1", null)));
        // more gaps than the buffer holds: the oldest gap is forgotten, the newest is still usable
        assertEquals("200", withSequence(client, s + 7));
        assertEquals("200", withSequence(client, s + 9));
        assertEquals("200", withSequence(client, s + 11));
        // s+2 has been pushed out of the buffer of 2 by the newer gaps.
        assertEquals("904", withSequence(client, s + 2));
        assertEquals("200", withSequence(client, s + 10));
    }

    @Test
    public void settingWithSpacesAroundEquals() throws Exception {
        // The check is on despite the spaces around "=", so a request without a sequence gets 903.
        ShttpClient client = start("seq-spaces", "CheckSecureSequence = 1").handshake();
        assertEquals("903", status(client.request("/page", "a=1", null)));
    }

    /** Prints what request.getSession() gives the application. */
    public static class SessionServlet extends HttpServlet {
        protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
            // secure=true shows getSession() gives the application the SecureSession under
            // ServletSessionMode=1.
            res.getWriter().print("session=" + req.getSession().getId() + " secure=" + (req.getSession() instanceof SecureSession));
        }
    }

    @Test
    public void sessionStoreExpiryAndCluster() throws Exception {
        // SecureSessionAliveTime is in minutes, so this session lives 1 minute.
        ShttpClient client = start("store", "SecureSessionAliveTime=1", "ServletSessionMode=1");
        jetty.context.addServlet(SessionServlet.class, "/session");
        client.handshake();
        assertEquals("session=" + client.sessionId + " secure=true", client.decryptResponse(client.request("/session", null, null)));
        // Handshaken before the expiry, so it has to outlive the cleaner pass.
        ShttpClient other = new ShttpClient(jetty).handshake();
        SecureSession ss = (SecureSession) SecureSessionPool.valuePool.get(client.sessionId);
        // 61 s back is past the 1-minute lifetime, so the next cleaner pass takes it out.
        ss.lastAccessedTime = System.currentTimeMillis() - 61 * 1000;
        awaitCleared(client.sessionId);
        assertEquals("900", status(client.request("/page", "a=1", null)));
        assertEquals("200", status(other.request("/page", "a=1", null)));

        client = start("cluster", "SecureSessionClusterMode=2").handshake();
        HttpURLConnection c = client.request("/page", "a=1", null);
        assertEquals(200, c.getResponseCode());
        String was = cookie(c);
        assertNotNull(was);
        // Removing it from both pools leaves the server with no record of the secure session.
        SecureSessionPool.namePool.remove(client.sessionId);
        SecureSessionPool.valuePool.remove(client.sessionId);
        assertEquals("900", status(client.request("/page", "a=1", null)));
        // Under cluster mode 2, the WAS session cookie alone brings the secure session back.
        client.extraHeaders.put("Cookie", was);
        assertTrue(client.decryptResponse(client.request("/page", "a=2", null)).contains("param a=2\n"));
    }

    /** A request sent from another loopback address, as HttpURLConnection cannot choose its own. */
    static String requestFrom(String from, ShttpClient client, String path) throws Exception {
        String time = ShttpClient.now();
        // Cipher-Parity is the char code at index 15 of the time mod 2; for a digit that matches
        // the digit's own parity, as '0' is 48.
        StringBuilder req = new StringBuilder("GET " + path + "?GetData=" + ShttpClient.enc(client.encrypt(time, "a=1".getBytes("UTF-8")))
                + " HTTP/1.0\r\nHost: 127.0.0.1\r\nSecure-SessionID: " + client.sessionId + "\r\nCipher-Parity: " + time.charAt(15) % 2 + "\r\n");
        for (Map.Entry<String, String> h : client.extraHeaders.entrySet()) req.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        // Binds the local side to the given loopback address, so the server sees a different
        // client address.
        Socket s = new Socket(InetAddress.getByName("127.0.0.1"), client.jetty.port, InetAddress.getByName(from), 0);
        try {
            OutputStream out = s.getOutputStream();
            out.write(req.append("\r\n").toString().getBytes("UTF-8"));
            out.flush();
            // HTTP/1.0 without keep-alive makes the server close the connection after the reply,
            // which ends readAll.
            return new String(ShttpJetty.readAll(s.getInputStream()), "UTF-8");
        } finally {
            s.close();
        }
    }

    @Test
    public void wasSessionHijacking() throws Exception {
        ShttpClient a = start("hijack-strong", "CheckWASSessionHijacking=1").handshake();
        HttpURLConnection c = a.request("/page", "a=1", null);
        assertEquals(200, c.getResponseCode());
        // The WAS session cookie is kept for the other clients below.
        a.extraHeaders.put("Cookie", cookie(c));
        assertEquals("200", status(a.request("/page", "a=1", null)));
        ShttpClient b = new ShttpClient(jetty).handshake();
        b.extraHeaders.put("Cookie", a.extraHeaders.get("Cookie"));
        // A second secure session presenting a's cookie gets 910, and that secure session is
        // cleared, hence 900 next.
        assertEquals("910", status(b.request("/page", "a=1", null)));
        assertEquals("900", status(b.request("/page", "a=1", null)));
        ShttpClient next = new ShttpClient(jetty).handshake();
        next.extraHeaders.put("Cookie", a.extraHeaders.get("Cookie"));
        // A later secure session with the same cookie is served normally.
        assertEquals("200", status(next.request("/page", "a=1", null)));
        // a half handshake of another secure session in that WAS session: 910, and its secure session is cleared
        ShttpClient d = new ShttpClient(jetty).handshake();
        c = jetty.open("/shttp/handshake/ms_share");
        c.setRequestProperty("Secure-SessionID", d.sessionId);
        c.setRequestProperty("Cookie", a.extraHeaders.get("Cookie"));
        // The iv is the 16-byte MD5 of the master secret.
        byte[] iv = MessageDigest.getInstance("MD5").digest(d.ms);
        ShttpClient.post(c, "application/x-www-form-urlencoded",
                ("ms=" + ShttpClient.enc(Base64.getEncoder().encodeToString(d.cipher(Cipher.ENCRYPT_MODE, d.ms, iv, new byte[16])))).getBytes("UTF-8"));
        assertEquals("910", status(c));
        assertEquals("900", status(d.request("/page", "a=1", null)));

        a = start("hijack-light", "CheckWASSessionHijacking=2").handshake();
        a.extraHeaders.put("encrypted-client-mac-address-info", a.encrypt(ShttpClient.now(), "AA-AA".getBytes("UTF-8")));
        c = a.request("/page", "a=1", null);
        assertEquals(200, c.getResponseCode());
        a.extraHeaders.put("Cookie", cookie(c));
        assertTrue(requestFrom("127.0.0.2", a, "/page").matches("(?s)HTTP/1\\.\\d 200 .*"));
        b = new ShttpClient(jetty).handshake();
        b.extraHeaders.put("encrypted-client-mac-address-info", b.encrypt(ShttpClient.now(), "BB-BB".getBytes("UTF-8")));
        b.extraHeaders.put("Cookie", a.extraHeaders.get("Cookie"));
        // A different MAC with the same cookie gives 910, after which the secure session is gone
        // and the next request gets 900.
        assertTrue(requestFrom("127.0.0.2", b, "/page").contains("\r\nS-HTTP-Status: 910\r\n"));
        assertTrue(requestFrom("127.0.0.2", b, "/page").contains("\r\nS-HTTP-Status: 900\r\n"));
    }

    static byte[] hashed(byte[] data) throws Exception {
        byte[] h = MessageDigest.getInstance("MD5").digest(data);
        // 16-byte MD5 first, then the data: "a=1" becomes 19 bytes.
        byte[] out = Arrays.copyOf(h, h.length + data.length);
        System.arraycopy(data, 0, out, h.length, data.length);
        return out;
    }

    /** The page after the hash the response carries before it. */
    static String checkedPage(ShttpClient client, HttpURLConnection c) throws Exception {
        byte[] dec = client.decryptResponseBytes(c, ShttpJetty.body(c).trim());
        // The first 16 bytes are the MD5 of the rest.
        byte[] page = Arrays.copyOfRange(dec, 16, dec.length);
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(page), Arrays.copyOf(dec, 16));
        return new String(page, "UTF-8");
    }

    @Test
    public void messageIntegrity() throws Exception {
        ShttpClient client = start("integrity", "CheckMsgIntegrity=1").handshake("IntegrityEnable=1");
        String time = ShttpClient.now();
        HttpURLConnection c = jetty.open("/page?GetData=" + ShttpClient.enc(client.encrypt(time, hashed("a=1".getBytes("UTF-8")))));
        client.headers(c, time);
        ShttpClient.post(c, "application/x-www-form-urlencoded",
                ("PostData=" + ShttpClient.enc(client.encrypt(time, hashed("c=3".getBytes("UTF-8"))))).getBytes("UTF-8"));
        String page = checkedPage(client, c);
        assertTrue(page, page.contains("query=a=1\n") && page.contains("param a=1\n") && page.contains("param c=3\n"));

        byte[] wrong = hashed("a=1".getBytes("UTF-8"));
        // One flipped bit in the hash must be caught before the application is called.
        wrong[0] ^= 1;
        int calls = EchoServlet.calls;
        c = jetty.open("/page?GetData=" + ShttpClient.enc(client.encrypt(time, wrong)));
        client.headers(c, time);
        assertEquals("912", status(c));

        String part = "--XyZ\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\nfile text\r\n--XyZ--\r\n";
        // Content-Length below counts the decoded ciphertext bytes, not the Base64 text.
        byte[] enc = Base64.getDecoder().decode(client.encrypt(time, hashed(part.getBytes("UTF-8"))));
        ByteArrayOutputStream multipart = new ByteArrayOutputStream();
        multipart.write(("S-HTTP multipart\r\nServer-Time: " + time + "\r\nContent-Length: " + enc.length + "\r\n-\r\n-\r\n").getBytes("UTF-8"));
        multipart.write(enc);
        c = jetty.open("/page");
        client.headers(c, time);
        ShttpClient.post(c, "multipart/form-data; boundary=XyZ", multipart.toByteArray());
        assertTrue(checkedPage(client, c).contains("body=" + part));
        assertEquals(calls + 1, EchoServlet.calls); // the 912 request did not go on to the application
    }

    @Test
    public void bmtMode() throws Exception {
        ShttpClient client = start("bmt", "BMTMode=1");
        byte[] zero = new byte[16];
        // In BMT mode there is no handshake: the fixed session ID with this key and iv stands in
        // for one.
        String get = Base64.getEncoder().encodeToString(client.cipher(Cipher.ENCRYPT_MODE, zero, zero, "a=1".getBytes("UTF-8")));
        HttpURLConnection c = jetty.open("/page?GetData=" + ShttpClient.enc(get));
        c.setRequestProperty("Secure-SessionID", "SHTTP_BMT_SESSIONID");
        c.setRequestProperty("Cipher-Parity", "0");
        assertEquals(200, c.getResponseCode());
        // The MIME decoder tolerates line breaks in the Base64 body.
        String page = new String(client.cipher(Cipher.DECRYPT_MODE, zero, zero, Base64.getMimeDecoder().decode(ShttpJetty.body(c).trim())), "UTF-8");
        assertTrue(page, page.contains("param a=1\n"));
        // the fixed session lives SecureSessionAliveTime=60000 minutes: a cleaner pass leaves it in the pool
        SecureSession bmt = (SecureSession) SecureSessionPool.valuePool.get("SHTTP_BMT_SESSIONID");
        SecureSession old = new SecureSession("old", "127.0.0.1");
        // Accessed at time 0, so the first cleaner pass takes it out; its removal proves a pass
        // has run.
        old.lastAccessedTime = 0;
        SecureSessionPool.namePool.add("old");
        SecureSessionPool.putSecureSession("old", old);
        awaitCleared("old");
        // The same object afterwards shows the cleaner did not take out or replace the BMT
        // session.
        assertTrue(SecureSessionPool.valuePool.get("SHTTP_BMT_SESSIONID") == bmt);
    }
}
