package com.lordara.shttp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.Properties;

import org.junit.Test;

/**
 * Jobs 19, 20 and the licence for products: numbered plug-ins in secure mode and, with GeneralMode=1, on plain
 * requests through doDynamicHTTP; a licence refusal disables only the products it names.
 */
public class PluginProductTest extends PluginSupport {

    @Test
    public void pluginHooksWithWrappers() throws Exception {
        check("plugin-pp-wrap", "1");
    }

    @Test
    public void pluginHooksWithoutWrappers() throws Exception {
        check("plugin-pp-nowrap", "0");
    }

    void check(String name, String wrapperUse) throws Exception {
        String jar = jar().getPath();
        String[] props = licensed(
                "ServletRequestWrapper=" + wrapperUse, "ServletResponseWrapper=" + wrapperUse,
                "PluggableProducts.Crypto.Enabled=1", "PluggableProducts.Crypto.MainClass=com.lordara.hsm.nforce.NForceCryptoImpl",
                "PluggableProducts.Cookie.Enabled=1", "PluggableProducts.Cookie.MainClass=com.lordara.shttp.pluspack.LordaraSecureCookie",
                "PluggableProducts.1.Enabled=1", "PluggableProducts.1.ProductName=SFilter Plugin Sign",
                "PluggableProducts.1.ProductVersion=1.0", "PluggableProducts.1.LibraryPath=" + jar,
                "PluggableProducts.1.MainClass=com.lordara.shttp.testplugin.PluginProduct",
                "PluggableProducts.2.Enabled=1", "PluggableProducts.2.ProductName=Test Plugin",
                "PluggableProducts.2.ProductVersion=1.0", "PluggableProducts.2.LibraryPath=" + jar,
                "PluggableProducts.2.MainClass=com.lordara.shttp.testplugin.PluginProduct",
                "PluggableProducts.2.GeneralMode=1");
        assertEquals("PluggableProducts.Crypto.Enabled=0", props[2]);
        assertEquals("PluggableProducts.Cookie.Enabled=0", props[4]);
        assertEquals("PluggableProducts.1.Enabled=0", props[6]);
        assertEquals("PluggableProducts.2.Enabled=1", props[11]);
        ShttpClient client = start(ShttpJetty.properties(name, props));
        assertFalse(EnvSetup.etcPPLoadFlag[0]);
        assertTrue(EnvSetup.etcPPLoadFlag[1]);
        assertTrue(EnvSetup.isExistSecurePlugin && EnvSetup.isExistGeneralPlugin);

        // secure mode: requestBodyDecode, execute, responseBodyEncode
        client.handshake();
        HttpURLConnection c = client.request("/page", "a=1", "b=2");
        String page = client.decryptResponse(c);
        assertTrue(page, page.contains("query=a=1\n") && page.contains("param a=1\n") && page.contains("param b=2\n"));
        assertTrue(page, page.contains("param pp=decoded\n") && page.endsWith("[encoded by plugin]"));
        int calls = EchoServlet.calls;
        assertEquals("stopped by plugin[encoded by plugin]", client.decryptResponse(client.request("/stop", "a=1", null)));
        assertEquals(calls, EchoServlet.calls);
        // an application/shttp body: the plug-in is given its Source-Content-Type
        String time = ShttpClient.now();
        c = jetty.open("/page");
        client.headers(c, time);
        c.setRequestProperty("Source-Content-Type", "application/x-www-form-urlencoded");
        ShttpClient.post(c, "application/shttp", java.util.Base64.getDecoder().decode(client.encrypt(time, "b=2".getBytes("UTF-8"))));
        page = client.decryptResponse(c);
        assertTrue(page, page.contains("param b=2\n") && page.contains("param ct=application/x-www-form-urlencoded\n"));

        // GeneralMode=1: a plain request (ExceptedURLFilterInfo=/install/) goes through doDynamicHTTP
        c = jetty.open("/install/x?a=1&b=%EA%B0%80");
        page = ShttpJetty.body(c);
        assertTrue(page, page.contains("query=a=1&b=%EA%B0%80\n") && page.contains("param a=1\n") && page.contains("param b=\uAC00\n"));
        assertTrue(page, page.endsWith("[encoded by plugin]"));
        c = jetty.open("/install/x?a=1");
        ShttpClient.post(c, "application/x-www-form-urlencoded", "c=3".getBytes("UTF-8"));
        page = ShttpJetty.body(c);
        assertTrue(page, page.contains("param a=1\n") && page.contains("param c=3\n") && page.contains("param pp=decoded\n"));
        calls = EchoServlet.calls;
        assertEquals("stopped by plugin[encoded by plugin]", ShttpJetty.body(jetty.open("/install/stop")));
        assertEquals(calls, EchoServlet.calls);
        assertEquals("errors=InvalidTypeException InvalidNameException InvalidTypeException InvalidNameException count=1 reader=null"
                + "[encoded by plugin]", ShttpJetty.body(jetty.open("/install/dynamic?a=1")));
        assertEquals("kept[encoded by plugin]", ShttpJetty.body(jetty.open("/install/reset")));
        assertEquals("kept[encoded by plugin]", ShttpJetty.body(jetty.open("/install/resetbuffer")));
    }

    @Test
    public void reloadWithoutNumberedPluginsDropsThem() throws Exception {
        BehindLicence.load(ShttpJetty.properties("plugin-pp-before", licensed("PluggableProducts.1.Enabled=1",
                "PluggableProducts.1.ProductName=Test Plugin", "PluggableProducts.1.ProductVersion=1.0",
                "PluggableProducts.1.LibraryPath=" + jar().getPath(), "PluggableProducts.1.MainClass=com.lordara.shttp.testplugin.PluginProduct")));
        assertTrue(EnvSetup.getPluginListHTML().contains("Test Plugin"));
        BehindLicence.load(ShttpJetty.properties("plugin-pp-after"));
        assertFalse(EnvSetup.getPluginListHTML().contains("Test Plugin"));
    }

    /** The product part of SHTTPLicenseCheck (which the refused core licence never reaches) on these lines. */
    static String[] licensed(String... lines) throws Exception {
        Properties p = new Properties();
        for (String l : lines) p.setProperty(l.substring(0, l.indexOf('=')), l.substring(l.indexOf('=') + 1));
        call("setHandleProperties", p);
        for (String m : new String[] {"checkNCipherLicense", "checkPaccelLicense", "checkSecureCookieLicense", "checkPluggableProductsLicense"}) call(m);
        String[] out = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            String key = lines[i].substring(0, lines[i].indexOf('='));
            out[i] = key + "=" + p.getProperty(key);
        }
        return out;
    }

    static void call(String name, Object... args) throws Exception {
        Method m = SHTTPLicenseCheck.class.getDeclaredMethod(name, args.length == 0 ? new Class[0] : new Class[] {Properties.class});
        m.setAccessible(true);
        m.invoke(null, args);
    }
}
