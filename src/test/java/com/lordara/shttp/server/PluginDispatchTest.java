package com.lordara.shttp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.junit.Test;

/** Job 22: forward and include of a secure request through SecureRequestDispacher, the dispatch query merged in front. */
public class PluginDispatchTest extends PluginSupport {

    @Test
    public void forwardAndIncludeMergeTheQueryThroughWrappers() throws Exception {
        ShttpClient client = start(ShttpJetty.properties("plugin-dispatch", "ParametersRebuildLevel=3"));
        client.handshake();
        String q = "to=" + ShttpClient.enc("/page?x=1") + "&wraps=2";
        String page = client.decryptResponse(client.request("/plugin/forward", q, null));
        assertTrue(page, page.startsWith("uri=/page\nquery=x=1&" + q + "\n"));
        assertTrue(page, page.contains("param x=1\n") && page.contains("param wraps=2\n"));

        q = "to=" + ShttpClient.enc("/page?y=2") + "&wraps=2";
        page = client.decryptResponse(client.request("/plugin/include", q, null));
        assertTrue(page, page.startsWith("before include\nuri=/plugin/include\nquery=y=2&" + q + "\n"));
        assertTrue(page, page.contains("param y=2\n") && page.endsWith("after include query=" + q + "\n"));
    }

    @Test
    public void forwardAndIncludeWithTheContainersRequestOrResponse() throws Exception {
        ShttpClient client = start(ShttpJetty.properties("plugin-dispatch-raw", "ParametersRebuildLevel=3", "ServletResponseMode=0"));
        jetty.context.addServlet(RawServlet.class, "/raw/*");
        jetty.context.addServlet(StreamServlet.class, "/stream");
        client.handshake();
        String q = "to=" + ShttpClient.enc("/page?x=1") + "&rawreq=1";
        String page = client.decryptResponse(client.request("/raw/forward", q, null));
        assertTrue(page, page.startsWith("uri=/page\n"));
        page = client.decryptResponse(client.request("/raw/include", q, null));
        assertTrue(page, page.startsWith("before uri=/raw/include\n"));

        q = "to=" + ShttpClient.enc("/stream?x=1") + "&rawres=1";
        page = ShttpJetty.body(client.request("/raw/forward", q, null));
        assertTrue(page, page.startsWith("streamed x=1"));
        for (int i = 0; i < 50 && RawServlet.after == null; i++) Thread.sleep(100); // the forward closed the response before the servlet returned
        assertEquals("after query=" + q, RawServlet.after);
        page = ShttpJetty.body(client.request("/raw/include", q, null));
        assertTrue(page, page.startsWith("before streamed x=1"));
        assertEquals("after query=" + q, RawServlet.after);
    }

    /** Forward or include "to" with the container's own request (rawreq) or response (rawres), taken from under the filter's. */
    public static class RawServlet extends HttpServlet {
        static volatile String after;

        protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
            after = null;
            HttpServletRequest r = req.getParameter("rawreq") == null ? req : new HttpServletRequestWrapper((HttpServletRequest) ((HttpServletRequestWrapper) req).getRequest());
            ServletResponse s = req.getParameter("rawres") == null ? res : ((HttpServletResponseWrapper) res).getResponse();
            if (req.getRequestURI().endsWith("/forward")) {
                req.getRequestDispatcher(req.getParameter("to")).forward(r, s);
            } else {
                s.getOutputStream().print("before ");
                req.getRequestDispatcher(req.getParameter("to")).include(r, s);
            }
            after = "after query=" + req.getQueryString();
        }
    }

    public static class StreamServlet extends HttpServlet {
        protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
            res.getOutputStream().print("streamed x=" + req.getParameter("x"));
        }
    }
}
