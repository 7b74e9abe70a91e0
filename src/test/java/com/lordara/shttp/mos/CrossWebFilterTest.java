package com.lordara.shttp.mos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lordara.shttp.server.BehindLicence;
import com.lordara.shttp.server.EchoServlet;
import com.lordara.shttp.server.ShttpClient;
import com.lordara.shttp.server.ShttpJetty;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The CrossWeb filter (mos.INISAFECrossWebFilter, notes/protocol.md §2.10, jobs 24-26) through Jetty, behind the licence. */
public class CrossWebFilterTest {

    static ShttpJetty jetty;
    /**
     * ACCEPT_ALL, installed as the default handler, lets HttpURLConnection send the session cookie
     * from req_nonce on later requests. stop restores the previous handler so other tests are
     * unaffected.
     */
    static CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    static CookieHandler savedCookieHandler;

    /** Rewrites the one properties file the filter reads and loads it behind the licence. */
    static File load(String... props) throws Exception {
        // Every test reloads this one shared file, so no test depends on settings that another
        // test left behind.
        File f = ShttpJetty.properties("crossweb", props);
        BehindLicence.load(f);
        return f;
    }

    @BeforeClass
    public static void start() throws Exception {
        savedCookieHandler = CookieHandler.getDefault();
        CookieHandler.setDefault(cookies);
        jetty = ShttpJetty.start("crossweb-web.xml", load("SSLUse=0"));
        jetty.context.addServlet(new ServletHolder(new HttpServlet() {
            protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
                // Echoes the first body line, both decrypted parameters and the MAC header. This
                // shows the wrapper exposes all of them to the application.
                res.getWriter().print("body=" + req.getReader().readLine() + "\nvid=" + req.getParameter("_shttp_client_vid_random_")
                        + "\nuicc=" + req.getParameter("_shttp_usim_uicc_info_") + "\nmac=" + req.getHeader("client-mac-address-info") + "\n");
            }
        }), "/reader");
        jetty.context.addServlet(new ServletHolder(new HttpServlet() {
            protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
                // Two marked sections, one with ExcludeScript, check that each block is rewritten
                // and the text between stays plain.
                res.getWriter().print("head\n<!--START ENCRYPT-->\nsecret1\n<!--END ENCRYPT-->\nmiddle\n"
                        + "<!--START ENCRYPT:ExcludeScript-->\nsecret2\n<!--END ENCRYPT-->\ntail\n");
            }
        }), "/sections");
        jetty.context.addServlet(new ServletHolder(new HttpServlet() {
            protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
                // An EUC-KR page makes the filter encode the block in that charset and recompute
                // Content-Length.
                res.setContentType("text/plain; charset=EUC-KR");
                res.getWriter().print("한글\n<!--START ENCRYPT-->\n한글\n<!--END ENCRYPT-->\n");
            }
        }), "/euckr");
        jetty.context.addServlet(new ServletHolder(new HttpServlet() {
            protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
                com.lordara.shttp.server.DynamicRequest d = (com.lordara.shttp.server.DynamicRequest) req;
                // setQueryString and setPostString replace what getQueryString and the input
                // stream report. The test posts "a=0" and expects "stream=b=2".
                d.setQueryString("c=3");
                d.setPostString("b=2");
                String errors = "";
                // This call must succeed, so its exception goes to errors in full. last is then
                // the index of the parameter it added. The next four calls each throw: PUT type,
                // null name, null type, null name.
                try { d.addParameter("GET", "a", "1"); } catch (Exception e) { errors += e + " "; }
                int last = d.getParameterCount() - 1;
                try { d.addParameter("PUT", "x", "1"); } catch (Exception e) { errors += e.getClass().getSimpleName() + " "; }
                try { d.addParameter("GET", null, "1"); } catch (Exception e) { errors += e.getClass().getSimpleName() + " "; }
                try { d.setParameterType(last, null); } catch (Exception e) { errors += e.getClass().getSimpleName() + " "; }
                try { d.setParameterName(last, null); } catch (Exception e) { errors += e.getClass().getSimpleName() + " "; }
                res.setContentType("text/plain");
                // count=1 means the failing calls added nothing after last, and a=1 comes from the
                // added GET parameter.
                res.getWriter().print("query=" + req.getQueryString() + "\nstream=" + new BufferedReader(new InputStreamReader(req.getInputStream())).readLine()
                        + "\nerrors=" + errors + "\ncount=" + (d.getParameterCount() - last) + " a=" + req.getParameter("a") + "\ntype=" + res.getContentType() + "\n");
            }
        }), "/dynamic");
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
        CookieHandler.setDefault(savedCookieHandler);
    }

    static String get(String path) throws Exception {
        HttpURLConnection c = jetty.open(path);
        assertEquals(200, c.getResponseCode());
        return ShttpJetty.body(c);
    }

    static String post(String path, String contentType, String body) throws Exception {
        HttpURLConnection c = jetty.open(path);
        ShttpClient.post(c, contentType, body.getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
        return ShttpJetty.body(c);
    }

    static String nonce(String path) throws Exception {
        String body = get(path);
        // Server-Time must be exactly 16 digits.
        assertTrue(body, body.matches("&SecureNonce=\\d+&Server-Time=\\d{16}"));
        return ShttpClient.parse(body).get("SecureNonce");
    }

    /** The client's side of §2.10: SEED/CBC/PKCS5 with K||IV = SHA256(SHA256(SHA256(nonce))), URL-encoded Base64. */
    static String encrypt(String nonce, byte[] plain) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // K is the first 16 bytes of the triple hash and IV the next 16, matching SEED's 16-byte
        // key and block. The Base64 is URL-encoded so that query decoding does not alter '+', '/'
        // or '='.
        byte[] kv = sha.digest(sha.digest(sha.digest(nonce.getBytes("UTF-8"))));
        Cipher c = Cipher.getInstance("SEED/CBC/PKCS5Padding", new BouncyCastleProvider());
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kv, 0, 16, "SEED"), new IvParameterSpec(kv, 16, 16));
        return enc(Base64.getEncoder().encodeToString(c.doFinal(plain)));
    }

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    static String b64(String s) throws Exception {
        return Base64.getEncoder().encodeToString(s.getBytes("UTF-8"));
    }

    @Test
    public void reqNonceAndReqPolicy() throws Exception {
        load("SSLUse=0");
        // Clearing cookies starts a new session, so the first req_nonce must set exactly one
        // cookie. A second call in that session returns the same nonce.
        cookies.getCookieStore().removeAll();
        HttpURLConnection c = jetty.open("/shttp/handshake/req_nonce");
        assertTrue(c.getContentType().startsWith("text/plain"));
        String first = ShttpJetty.body(c);
        assertTrue(first, first.matches("&SecureNonce=\\d+&Server-Time=\\d{16}"));
        assertEquals(1, cookies.getCookieStore().getCookies().size());
        String nonce = ShttpClient.parse(first).get("SecureNonce");
        assertEquals(nonce, nonce("/shttp/handshake/req_nonce"));
        int calls = EchoServlet.calls;
        String policy = get("/shttp/handshake/cert/req_policy");
        assertTrue(policy, policy.startsWith("&SecureNonce=" + nonce + "&Server-Time="));
        assertTrue(policy, policy.contains("uri=/shttp/handshake/cert/req_policy\n"));
        // req_policy reaches the application exactly once. req_nicinfo, in contrast, leaves
        // EchoServlet.calls unchanged.
        assertEquals(calls + 1, EchoServlet.calls);
    }

    @Test
    public void reqNicInfo() throws Exception {
        load("SSLUse=0", "SiteName=MySite");
        int calls = EchoServlet.calls;
        assertEquals("&SiteName=MySite&PCInfoUse=0", get("/shttp/handshake/req_nicinfo"));
        load("SSLUse=0", "SiteName=MySite", "PCInfoUse=1", "PCInfoServerAddr=10.0.0.1", "PCInfoServerPort=8090",
                "PCInfoRetryCnt=5", "IsDisPCInfoMsg=1", "PCInfoWithFDS=1", "PCInfoFailMsg=fail", "PCInfoFailMsgEng=failed");
        // PCInfoResearchCnt=3, PCInfoReplace=0 and PCInfoRetryPolicy=0 are not configured, so they
        // come from the filter. With PCInfoUse=0 only SiteName and PCInfoUse are sent.
        assertEquals("&SiteName=MySite&PCInfoUse=1&PCInfoServerAddr=10.0.0.1&PCInfoServerPort=8090&PCInfoResearchCnt=3"
                + "&PCInfoReplace=0&PCInfoRetryPolicy=0&PCInfoRetryCnt=5&IsDisPCInfoMsg=1&PCInfoWithFDS=1"
                + "&PCInfoFailMsg=fail&PCInfoFailMsgEng=failed", get("/shttp/handshake/req_nicinfo"));
        assertEquals(calls, EchoServlet.calls);
    }

    @Test
    public void nonceDecryptionReachesTheApplication() throws Exception {
        load("SSLUse=0");
        cookies.getCookieStore().removeAll();
        String nonce = nonce("/shttp/handshake/req_nonce");
        // Decrypted parameters are expected as Base64 of the plaintext. The MAC header comes back
        // as plain text.
        String vid = b64("vid-random-16byt"), uicc = b64("uicc");
        String query = "_shttp_client_vid_random_=" + encrypt(nonce, "vid-random-16byt".getBytes("UTF-8"))
                + "&_shttp_usim_uicc_info_=" + encrypt(nonce, "uicc".getBytes("UTF-8"))
                + "&encrypted_client_mac_address_info=" + encrypt(nonce, "00-11-22".getBytes("UTF-8"));
        // CrossWebRequestWrapper: parameters, client-* header, and the body through getReader()
        assertEquals("body=plain body\nvid=" + vid + "\nuicc=" + uicc + "\nmac=00-11-22\n",
                post("/reader?" + query, "text/plain", "plain body"));
        // SecureHttpServletRequestWrapper (INIpluginData): the decrypted value replaces the encrypted one
        String page = post("/page", "application/x-www-form-urlencoded", "INIpluginData=" + enc(b64("a=1&" + query)));
        assertTrue(page, page.contains("param a=1\n") && page.contains("param _shttp_client_vid_random_=" + vid + "\n"));
        assertTrue(page, page.contains("param _shttp_usim_uicc_info_=" + uicc + "\n"));
        assertTrue(page, page.contains("header client-mac-address-info=00-11-22\n"));
    }

    /** SecureSessionClusterMode=3: the session class named in SecureSessionClusterParam; here one shared store. */
    public static class ClusterSession implements HttpSession {
        /**
         * STORE is static, so every instance shares one map. The test reads the nonce from it
         * directly, and invalidate clears it for all instances.
         */
        static final Map<String, Object> STORE = new HashMap<String, Object>();
        public ClusterSession(HttpServletRequest req, HttpServletResponse res) { }
        public long getCreationTime() { return 0; }
        public String getId() { return "cluster"; }
        public long getLastAccessedTime() { return 0; }
        public ServletContext getServletContext() { return null; }
        public void setMaxInactiveInterval(int interval) { }
        public int getMaxInactiveInterval() { return 0; }
        @SuppressWarnings("deprecation")
        public javax.servlet.http.HttpSessionContext getSessionContext() { return null; }
        public Object getAttribute(String name) { return STORE.get(name); }
        public Object getValue(String name) { return STORE.get(name); }
        public Enumeration<String> getAttributeNames() { return Collections.enumeration(STORE.keySet()); }
        public String[] getValueNames() { return STORE.keySet().toArray(new String[0]); }
        public void setAttribute(String name, Object value) { STORE.put(name, value); }
        public void putValue(String name, Object value) { STORE.put(name, value); }
        public void removeAttribute(String name) { STORE.remove(name); }
        public void removeValue(String name) { STORE.remove(name); }
        public void invalidate() { STORE.clear(); }
        public boolean isNew() { return false; }
    }

    @Test
    public void moaRequestsUseTheClusterSession() throws Exception {
        String vid = b64("moa-vid");
        for (String mode : new String[] {"1", "2", "3"}) {
            load("SSLUse=0", "SecureSessionClusterMode=" + mode, "SecureSessionClusterParam=" + ClusterSession.class.getName());
            cookies.getCookieStore().removeAll();
            // Cleared for each mode because the static store would otherwise carry values from the
            // previous pass.
            ClusterSession.STORE.clear();
            String nonce = nonce("/shttp/handshake/req_nonce?moa_securedata=x");
            // Only mode 3 keeps the nonce in ClusterSession and sets no cookie. Modes 1 and 2
            // leave the store empty and set one cookie.
            assertEquals(mode.equals("3") ? nonce : null, ClusterSession.STORE.get("_shttp_secure_nonce_"));
            assertEquals(mode.equals("3") ? 0 : 1, cookies.getCookieStore().getCookies().size());
            String page = get("/page?moa_securedata=x&_shttp_client_vid_random_=" + encrypt(nonce, "moa-vid".getBytes("UTF-8")));
            assertTrue(mode + ": " + page, page.contains("param _shttp_client_vid_random_=" + vid + "\n"));
        }
    }

    @Test
    public void plainRequestFallsBackToShttpWithSslUse() throws Exception {
        load("SSLUse=1");
        String spec = get("/shttp/handshake/req_env");
        // With SSLUse=1, req_env advertises these codes. The ShttpClient handshake then applies,
        // and the reply carries Content-Encoding securemsg.
        assertTrue(spec, spec.contains("&CryptoAlgorithmCode=01&CipherModeCode=20&PaddingModeCode=02&"));
        ShttpClient client = new ShttpClient(jetty).handshake();
        HttpURLConnection c = client.request("/page", "a=1", null);
        assertEquals("securemsg", c.getHeaderField("Content-Encoding"));
        assertTrue(client.decryptResponse(c).contains("param a=1\n"));
    }

    @Test
    public void iniPluginDataAndEncryptedSections() throws Exception {
        load("SSLUse=0");
        cookies.getCookieStore().removeAll();
        String nonce = nonce("/shttp/handshake/req_nonce");
        String cert = b64("client certificate?>"), sign = b64("client signature");
        String page = post("/page", "application/x-www-form-urlencoded", "INIpluginData=" + enc(b64("a=1&b=x+y"))
                + "&INIpluginCert=" + enc(cert) + "&INIpluginSign=" + enc(sign) + "&INIpluginVID=" + encrypt(nonce, "vid".getBytes("UTF-8")));
        // "b=x+y" inside INIpluginData is form-decoded, so b becomes "x y". Cert and sign pass
        // through unchanged as _shttp_client_certificate_ and _shttp_client_auth_info_.
        assertTrue(page, page.contains("param a=1\n") && page.contains("param b=x y\n"));
        assertTrue(page, page.contains("param _shttp_client_certificate_=" + cert + "\n"));
        assertTrue(page, page.contains("param _shttp_client_auth_info_=" + sign + "\n"));
        assertTrue(page, page.contains("param _shttp_client_vid_random_=" + b64("vid") + "\n"));
        String nl = System.getProperty("line.separator");
        // The markers are dropped, and each block becomes Base64 of its text including its line
        // end. The rewritten page uses the platform separator, so the expected text is built from
        // line.separator rather than "\n". ExcludeScript gives the same output here.
        assertEquals("head" + nl + b64("secret1" + nl) + nl + "middle" + nl + b64("secret2" + nl) + nl + "tail" + nl,
                get("/sections?INIpluginData=" + enc(b64("x=1"))));
    }

    @Test
    public void iniPluginRedirectFailureAndPageCharset() throws Exception {
        load("SSLUse=0");
        String data = "?INIpluginData=" + enc(b64("x=1"));
        HttpURLConnection c = jetty.open("/redirect" + data);
        assertEquals(302, c.getResponseCode());
        // The decoded INIpluginData query is carried over into the redirect target.
        assertTrue(String.valueOf(c.getHeaderField("Location")).endsWith("/target?x=1"));
        // An exception in the application comes back as 500.
        assertEquals(500, jetty.open("/throw" + data).getResponseCode());
        c = jetty.open("/euckr" + data);
        String nl = System.getProperty("line.separator");
        byte[] page = ShttpJetty.readAll(c.getInputStream());
        assertEquals("한글" + nl + Base64.getEncoder().encodeToString(("한글" + nl).getBytes("EUC-KR")) + nl, new String(page, "EUC-KR"));
        // After the rewrite, Content-Length must equal the bytes actually sent.
        assertEquals(page.length, c.getContentLength());
    }

    @Test
    public void dynamicRequestAndContentType() throws Exception {
        load("SSLUse=0");
        assertEquals("query=c=3\nstream=b=2\nerrors=InvalidTypeException InvalidNameException InvalidTypeException InvalidNameException \n"
                + "count=1 a=1\ntype=text/plain\n", post("/dynamic", "text/plain", "a=0"));
    }
}
