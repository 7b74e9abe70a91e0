package com.lordara.shttp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
import org.junit.After;
import org.junit.Test;

/** Issue 6 through the real filter: ping/echo, monitor, install reply, error pages, plain pass-through. */
public class ServicePagesTest {

    ShttpJetty jetty;

    ShttpClient start(String name, String... props) throws Exception {
        jetty = ShttpJetty.startBehindLicence(name, props);
        return new ShttpClient(jetty);
    }

    @After
    public void stop() throws Exception {
        if (jetty != null) jetty.stop();
        jetty = null;
        EnvSetup.InstallStatusCode = 900; // readDefaultInfo sets it only when the key is present
    }

    /** The body of an encrypted reply, read in the given charset. */
    static String decrypt(ShttpClient client, HttpURLConnection c, String charset) throws Exception {
        return new String(client.decryptResponseBytes(c, ShttpJetty.body(c).trim()), charset);
    }

    /** A plain reply body read in the given charset (the SFilter status pages are euc-kr). */
    static String body(HttpURLConnection c, String charset) throws Exception {
        // HttpURLConnection throws from getInputStream for status 400 and above, so the body is
        // read from the error stream.
        return new String(ShttpJetty.readAll(c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream()), charset);
    }

    @Test
    public void pingPongEchoAnswerGetDataEncrypted() throws Exception {
        ShttpClient client = start("svc-ping").handshake();
        for (String p : new String[] {"/shttp/ping", "/shttp/pong", "/shttp/echo"}) {
            // substring(7) drops "/shttp/", so the bodies are "hello-ping", "hello-pong" and
            // "hello-echo".
            HttpURLConnection c = client.request(p, "hello-" + p.substring(7), null);
            assertEquals(200, c.getResponseCode());
            assertEquals("securemsg", c.getHeaderField("Content-Encoding"));
            assertEquals("hello-" + p.substring(7), client.decryptResponse(c));
        }
        // A handshake marker is not echoed: the reply is a refresh page to about:blank.
        HttpURLConnection c = client.request("/shttp/ping", "_mHandshake_", null);
        assertEquals("<meta http-equiv='Refresh' content='0; URL=about:blank'></meta>", client.decryptResponse(c));
        // over 15 bytes, or <script>: the 900 page alone, the echo does not follow
        for (String bad : new String[] {"0123456789abcdef", "<SCRIPT>"}) {
            // "0123456789abcdef" is 16 bytes, one over the limit.
            c = client.request("/shttp/echo", bad, null);
            assertEquals(900, c.getResponseCode());
            assertEquals("900", c.getHeaderField("S-HTTP-Status"));
            assertEquals(StatusDictionary.messages[0], body(c, "EUC-KR"));
        }
    }

    @Test
    public void monitorAnswersEachCommandEncrypted() throws Exception {
        ShttpClient client = start("svc-monitor").handshake();
        String[][] cmds = {{"client", "S-HTTP Secure Session List"}, {"socket", "S-HTTP Socket Pool List"},
                {"thread", "S-HTTP Safe Thread List"}, {"cert", "S-HTTP Cert Policy List"},
                {"plugin", "S-HTTP Pluggable Products List"}, {"properties", "S-HTTP Shared Properties List"},
                {"developer", "Made by Seon Jong. Kim."}};
        for (String[] cmd : cmds) {
            // refresh and list are sent with every command and do not change the page title.
            HttpURLConnection c = client.request("/shttp/monitor", "pwd=monpw&cmd=" + cmd[0] + "&refresh=3&list=1", null);
            assertEquals(cmd[0], 200, c.getResponseCode());
            String page = decrypt(client, c, "EUC-KR");
            assertTrue(cmd[0] + ": " + page, page.contains(cmd[1]));
        }
        HttpURLConnection c = client.request("/shttp/monitor", "pwd=wrong&cmd=client", null);
        assertEquals("비밀번호가 틀렸습니다.", new String(client.decryptResponseBytes(c, ShttpJetty.body(c).trim())));

        // Restarts with MonitorErrorProcess=1, where a wrong password gets a 404 instead of the
        // encrypted message.
        stop();
        client = start("svc-monitor1", "MonitorErrorProcess=1").handshake();
        c = client.request("/shttp/monitor", "pwd=wrong&cmd=client", null);
        assertEquals(404, c.getResponseCode());
        assertTrue(ShttpJetty.body(c).indexOf("404") >= 0);
    }

    @Test
    public void clientNotInstalledGetsInstallReply() throws Exception {
        start("svc-install");
        // Snapshot of the call count; the 900 reply must not reach the application.
        int calls = EchoServlet.calls;
        String meta = "<meta http-equiv='Refresh' content='1; URL=/install/index.html'>";
        // A plain request with no handshake, as from a client without the module.
        HttpURLConnection c = jetty.open("/page?a=1");
        assertEquals(900, c.getResponseCode());
        assertEquals("900", c.getHeaderField("S-HTTP-Status"));
        String body = body(c, "EUC-KR");
        assertTrue(body, body.startsWith(meta) && body.contains("SFilter Notice(900)"));
        assertEquals(calls, EchoServlet.calls);

        stop();
        // SHTTPErrorDescription=0 drops the notice text; SHTTPStatusCodeWrapping=1 sends HTTP 500
        // but keeps 900 in S-HTTP-Status.
        start("svc-install-plain", "SHTTPErrorDescription=0", "SHTTPStatusCodeWrapping=1");
        c = jetty.open("/page");
        assertEquals(500, c.getResponseCode());
        assertEquals("900", c.getHeaderField("S-HTTP-Status"));
        body = body(c, "EUC-KR");
        assertTrue(body, body.startsWith(meta) && !body.contains("SFilter Notice"));

        for (String code : new String[] {"302", "201"}) {
            stop();
            // InstallStatusCode turns the reply into a redirect with that HTTP status.
            start("svc-install-" + code, "InstallStatusCode=" + code);
            c = jetty.open("/dir/page");
            assertEquals(Integer.parseInt(code), c.getResponseCode());
            // The requested path goes URL-encoded into url=: "/dir/page" becomes "%2Fdir%2Fpage".
            assertEquals("/install/index.html?url=%2Fdir%2Fpage", c.getHeaderField("Location"));
            // A redirect carries no S-HTTP-Status header.
            assertNull(c.getHeaderField("S-HTTP-Status"));
        }
    }

    /** Application paths for the error cases: a missing file, a socket failure text, and the error page. */
    public static class FailServlet extends HttpServlet {
        protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
            String p = req.getRequestURI();
            if (p.equals("/fail/file")) throw new FileNotFoundException("/fail/file");
            // An IOException whose message only names a SocketException.
            if (p.equals("/fail/socket")) throw new IOException("java.net.SocketException: Connection reset");
            // Set only on an error dispatch; null when the servlet is called directly.
            Throwable t = (Throwable) req.getAttribute("javax.servlet.error.exception");
            res.setContentType("text/plain; charset=UTF-8");
            res.getWriter().print("error page " + p + " status=" + req.getAttribute("javax.servlet.error.status_code")
                    + " exception=" + (t == null ? null : t.getMessage()));
        }
    }

    ShttpClient startWithErrorPages(String name, String... props) throws Exception {
        ShttpClient client = start(name, props);
        jetty.context.addServlet(FailServlet.class, "/fail/*");
        jetty.context.addServlet(FailServlet.class, "/errors/*");
        ((ErrorPageErrorHandler) jetty.context.getErrorHandler()).addErrorPage(500, "/errors/500");
        return client.handshake();
    }

    @Test
    public void errorsComeBackEncrypted() throws Exception {
        // ExceptionThrowMode=1 (default): the container's error dispatch comes back through the filter encrypted
        ShttpClient client = startWithErrorPages("svc-error1", "ErrorCode.404=/errors/404");
        HttpURLConnection c = client.request("/throw", "a=1", null);
        assertEquals(500, c.getResponseCode());
        String page = client.decryptResponse(c);
        assertTrue(page, page.startsWith("error page /errors/500 status=500 exception=WAS 내부에서 알수 없는 오류"));
        // a socket failure named only in the text is taken for a communication error
        c = client.request("/fail/socket", "a=1", null);
        page = client.decryptResponse(c);
        assertTrue(page, page.contains("exception=HTTP 통신 오류가 발생했습니다."));
        // the application's sendError(404) is forwarded to ErrorCode.404
        c = client.request("/error/404", "a=1", null);
        assertEquals(404, c.getResponseCode());
        assertTrue(client.decryptResponse(c).startsWith("error page /errors/404"));
        // ExceptedErrorPageForward=0: a missing file is an error like any other
        c = client.request("/fail/file", "a=1", null);
        assertEquals(500, c.getResponseCode());
        assertTrue(client.decryptResponse(c).contains("exception=WAS 내부에서 알수 없는 오류"));

        // ExceptedErrorPageForward=1: a missing file goes to the ErrorCode.404 page
        stop();
        client = startWithErrorPages("svc-error-fnf", "ErrorCode.404=/errors/404", "ExceptedErrorPageForward=1");
        c = client.request("/fail/file", "a=1", null);
        assertEquals(404, c.getResponseCode());
        assertTrue(client.decryptResponse(c).startsWith("error page /errors/404"));

        // ExceptionThrowMode=0: the filter answers with the encrypted HttpStatusHandler page
        stop();
        client = startWithErrorPages("svc-error0", "ExceptionThrowMode=0");
        c = client.request("/throw", "a=1", null);
        assertEquals(500, c.getResponseCode());
        page = client.decryptResponse(c);
        assertTrue(page, page.startsWith("<html>\r\n<body>\r\n<h2>HTTP Status 500</h2>") && page.contains("application failure"));
        // and ExceptedErrorPageForward=1: a missing file gets the ErrorCode.404 page alone
        stop();
        client = startWithErrorPages("svc-error0-fnf", "ExceptionThrowMode=0", "ExceptedErrorPageForward=1", "ErrorCode.404=/errors/404", "ContentLengthMode=2");
        c = client.request("/fail/file", "a=1", null);
        assertEquals(404, c.getResponseCode());
        assertTrue(client.decryptResponse(c).startsWith("error page /errors/404"));
    }

    /**
     * The monitor's properties page must not show passwords in clear.
     */
    @Test
    public void propertiesPageMasksPasswords() throws Exception {
        ShttpClient client = start("svc-props").handshake();
        String page = decrypt(client, client.request("/shttp/monitor", "pwd=monpw&cmd=properties", null), "EUC-KR");
        // The masks are as long as the values: five stars for "monpw", six for "secret".
        assertTrue(page, page.contains(">*****<") && page.contains(">******<"));
        assertTrue(page, !page.contains(">monpw<") && !page.contains(">secret<"));
    }

    @Test
    public void emptiedExceptedUrlFilterEncryptsAgain() throws Exception {
        // Starts once with everything excepted, so the next start shows an emptied setting does
        // not keep the old "*".
        start("svc-excepted-all", "ExceptedURLFilterInfo=*");
        stop();
        start("svc-excepted-none", "ExceptedURLFilterInfo=");
        // 900 shows plain requests are answered as non-module clients again.
        assertEquals(900, jetty.open("/page?a=1").getResponseCode());
    }

    @Test
    public void protocolUrlCompareModeOneWithoutUrlFilter() throws Exception {
        ShttpClient client = start("svc-compare1", "HandshakeURLCompareMode=1").handshake();
        // With compare mode 1, the ping path under another prefix (/app/shttp/ping) is still
        // answered.
        assertEquals("hello", client.decryptResponse(client.request("/app/shttp/ping", "hello", null)));
        assertEquals(900, jetty.open("/page?a=1").getResponseCode());
    }

    @Test
    public void plainPassThrough() throws Exception {
        String[][] cases = {{"ExceptedSHTTPClientAddrs=127.0.0.1", "/page"}, {"ExceptedURLFilterInfo=/plain/", "/plain/page"},
                {"ExceptedURLFilterInfo=*", "/page"}, {"URLFilterInfo={/secure}", "/page", "RequestEncryptMode=1"}};
        for (String[] k : cases) {
            // k[0] is the setting, k[1] the path and k[2] an optional second setting, so props is
            // one shorter than k.
            String[] props = new String[k.length - 1];
            props[0] = k[0];
            if (k.length > 2) props[1] = k[2];
            // The same name in every round; the stop at the end of the loop frees it for the next
            // round.
            start("svc-plain", props);
            HttpURLConnection c = jetty.open(k[1] + "?a=1&b=2");
            assertEquals(k[0], 200, c.getResponseCode());
            assertNull(c.getHeaderField("Content-Encoding"));
            // The exact body shows the query and parameters reached the application unchanged and
            // unencrypted.
            assertEquals(k[0], "uri=" + k[1] + "\nquery=a=1&b=2\nparam a=1\nparam b=2\nbody=\n", ShttpJetty.body(c));
            stop();
        }
    }
}
