package com.lordara.shttp.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;

import com.lordara.shttp.testplugin.PluginProduct;

/** Shared by the Plugin*Test classes: the test plug-in jar, the example app with a /plugin/* servlet, the client. */
public abstract class PluginSupport {

    /**
     * Prefix of every jar entry, so the classes keep their package path inside the jar.
     */
    static final String PKG = "com/lordara/shttp/testplugin/";

    ShttpJetty jetty;

    /** The compiled classes of com.lordara.shttp.testplugin, put into a jar in the scratch folder. */
    static synchronized File jar() throws Exception {
        // Works only while the test classes load from a folder: new File(URI) accepts file: URIs
        // alone.
        File dir = new File(PluginProduct.class.getResource("PluginProduct.class").toURI()).getParentFile();
        File jar = new File(ShttpJetty.TMP, "testplugin.jar");
        ShttpJetty.TMP.mkdirs();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        try {
            // Only the folder's direct entries are taken, all put under PKG.
            for (File f : dir.listFiles()) {
                out.putNextEntry(new JarEntry(PKG + f.getName()));
                out.write(ShttpJetty.readAll(new FileInputStream(f)));
                out.closeEntry();
            }
        } finally {
            out.close();
        }
        return jar;
    }

    /** Loads the properties behind the licence, starts the app and adds the /plugin/* servlet. */
    ShttpClient start(File props) throws Exception {
        // The properties are loaded before the server starts, so the filter sees them from its
        // first request.
        BehindLicence.load(props);
        jetty = ShttpJetty.start("web.xml", props);
        // Added after start, in the context the filter already wraps.
        jetty.context.addServlet(AppServlet.class, "/plugin/*");
        return new ShttpClient(jetty);
    }

    @After
    public void stop() throws Exception {
        // jetty stays null when start was never reached or failed.
        if (jetty != null) jetty.stop();
    }

    /** Test servlet: cookies both ways, and forward/include to the parameter "to" through "wraps" extra request wrappers. */
    public static class AppServlet extends HttpServlet {
        protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
            String path = req.getRequestURI();
            if (path.equals("/plugin/cookie")) {
                res.addCookie(new Cookie("secret", "s1"));
                res.addCookie(new Cookie("plain", "p1"));
                res.setContentType("text/plain; charset=UTF-8");
                PrintWriter w = res.getWriter();
                Cookie[] cs = req.getCookies();
                // getCookies gives null when the request carries no cookie.
                for (int i = 0; cs != null && i < cs.length; i++) w.println("cookie " + cs[i].getName() + "=" + cs[i].getValue());
                return;
            }
            HttpServletRequest r = req;
            // Every path other than /plugin/cookie needs the "wraps" parameter; parseInt throws on
            // a missing one.
            for (int i = Integer.parseInt(req.getParameter("wraps")); i > 0; i--) r = new HttpServletRequestWrapper(r);
            if (path.equals("/plugin/forward")) {
                // The dispatcher is taken from the outermost wrapper and given the wrapped
                // request.
                r.getRequestDispatcher(req.getParameter("to")).forward(r, res);
            } else {
                res.setContentType("text/plain; charset=UTF-8");
                res.getWriter().println("before include");
                r.getRequestDispatcher(req.getParameter("to")).include(r, res);
                // Read from the unwrapped request after the include has returned.
                res.getWriter().println("after include query=" + req.getQueryString());
            }
        }
    }
}
