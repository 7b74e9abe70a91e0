package com.lordara.shttp.server;

import static org.junit.Assert.assertTrue;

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
}
