package com.lordara.shttp.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/** Test helper: the example web app, with its web.xml and the real filter, in an embedded Jetty on 127.0.0.1. */
public final class ShttpJetty {

    public static final File EXAMPLE = new File("example").getAbsoluteFile();
    public static final File TMP = new File(System.getProperty("shttp.tmp", "target/test-shttp")).getAbsoluteFile();

    private final Server server;
    public final WebAppContext context;
    public final int port;

    private ShttpJetty(Server server, WebAppContext context, int port) {
        this.server = server;
        this.context = context;
        this.port = port;
    }

    /** A copy of example/shttp.properties with the given "Key=value" lines put in place. */
    public static File properties(String name, String... overrides) throws Exception {
        TMP.mkdirs();
        List<String> lines = new ArrayList<String>();
        for (String line : read(new File(EXAMPLE, "shttp.properties")).split("\n")) {
            lines.add(line.startsWith("LogPath=") ? "LogPath=" + TMP.getPath()
                    : line.replace("{$PropertiesPath}", EXAMPLE.getPath()));
        }
        for (String o : overrides) {
            String key = o.substring(0, o.indexOf('=') + 1);
            boolean found = false;
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).startsWith(key)) {
                    lines.set(i, o);
                    found = true;
                }
            }
            if (!found) lines.add(o);
        }
        StringBuilder buf = new StringBuilder();
        for (String l : lines) buf.append(l).append('\n');
        return write(new File(TMP, name + ".properties"), buf.toString());
    }

    /** Starts the example web app with the given web.xml, its filter reading the given properties file. */
    public static ShttpJetty start(String webXml, File props) throws Exception {
        String filter = webXml.startsWith("crossweb") ? "INISAFECrossWebFilter" : "SHTTPServer";
        File override = write(new File(TMP, "override-" + filter + ".xml"),
                "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\"><filter><filter-name>" + filter
                + "</filter-name><init-param><param-name>propertiesPath</param-name><param-value>" + props.getPath()
                + "</param-value></init-param></filter></web-app>");
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        server.addConnector(connector);
        WebAppContext context = new WebAppContext();
        context.setContextPath("/");
        context.setResourceBase(new File(EXAMPLE, "webapp").getPath());
        context.setDescriptor(new File(EXAMPLE, "webapp/WEB-INF/" + webXml).getPath());
        context.setOverrideDescriptor(override.getPath());
        context.setParentLoaderPriority(true);
        context.addServlet(EchoServlet.class, "/*");
        server.setHandler(context);
        server.start();
        return new ShttpJetty(server, context, connector.getLocalPort());
    }

    /** Loads a copy of the example properties behind the licence, then starts the example web app on it. */
    public static ShttpJetty startBehindLicence(String name, String... overrides) throws Exception {
        File props = properties(name, overrides);
        BehindLicence.load(props);
        return start("web.xml", props);
    }

    public HttpURLConnection open(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setInstanceFollowRedirects(false);
        return c;
    }

    public void stop() throws Exception {
        server.stop();
    }

    public static String body(HttpURLConnection c) throws Exception {
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        if (in == null) return "";
        return new String(readAll(in), "UTF-8");
    }

    public static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    static String read(File f) throws Exception {
        return new String(readAll(new FileInputStream(f)), "UTF-8");
    }

    static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }
}
