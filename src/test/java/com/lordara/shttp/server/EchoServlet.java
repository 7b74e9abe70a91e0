package com.lordara.shttp.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Test stand-in for example/webapp/index.jsp: prints what the application receives. */
public class EchoServlet extends HttpServlet {

    /**
     * volatile only makes the latest count visible to the test thread.
     */
    public static volatile int calls = 0;

    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
        calls++;
        String path = req.getRequestURI();
        if (path.equals("/redirect")) {
            res.sendRedirect("/target?x=1");
            return;
        } else if (path.startsWith("/error/")) {
            // substring(7) drops "/error/", so /error/403 sends 403; a non-number throws
            // NumberFormatException.
            res.sendError(Integer.parseInt(path.substring(7)));
            return;
        } else if (path.equals("/throw")) {
            throw new ServletException("application failure");
        } else if (path.startsWith("/forward/")) {
            // "/forward" is 8 characters, so the slash is kept: "/forward/page" forwards to
            // "/page".
            req.getRequestDispatcher(path.substring(8)).forward(req, res);
            return;
        } else if (path.startsWith("/include/")) {
            req.getRequestDispatcher(path.substring(8)).include(req, res);
            return;
        } else if (path.endsWith("/dynamic")) {
            DynamicRequest d = (DynamicRequest) req;
            String errors = "";
            // Each call is meant to be refused, and the exception class names are printed in call
            // order; PUT is not a parameter type and null names are rejected.
            try { d.addParameter("PUT", "x", "1"); } catch (Exception e) { errors += e.getClass().getSimpleName() + " "; }
            try { d.addParameter("GET", null, "1"); } catch (Exception e) { errors += e.getClass().getSimpleName() + " "; }
            try { d.setParameterType(0, null); } catch (Exception e) { errors += e.getClass().getSimpleName() + " "; }
            try { d.setParameterName(0, null); } catch (Exception e) { errors += e.getClass().getSimpleName() + " "; }
            res.getWriter().print("errors=" + errors + "count=" + d.getParameterCount() + " reader=" + req.getReader().readLine());
            return;
        } else if (path.endsWith("/reset") || path.endsWith("/resetbuffer")) {
            // Text is written before reset or resetBuffer so a test can see whether the buffered
            // part is discarded and only "kept" remains.
            res.getOutputStream().print("dropped ");
            if (path.endsWith("/reset")) res.reset(); else res.resetBuffer();
            res.getOutputStream().print("kept");
            return;
        }
        String ctype = req.getContentType();
        String body = "";
        // Form bodies are left unread so the container can still parse them into parameters;
        // reading the stream first would leave them empty.
        if (ctype != null && !ctype.startsWith("application/x-www-form-urlencoded")) {
            InputStream in = req.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream; "> 0" also stops on a zero-length read.
            for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
            body = new String(out.toByteArray(), "UTF-8");
        }
        res.setContentType("text/plain; charset=UTF-8");
        PrintWriter w = res.getWriter();
        w.println("uri=" + path);
        w.println("query=" + req.getQueryString());
        for (Enumeration e = req.getParameterNames(); e.hasMoreElements();) {
            String n = (String) e.nextElement();
            w.println("param " + n + "=" + req.getParameter(n));
        }
        for (Enumeration e = req.getHeaderNames(); e.hasMoreElements();) {
            String n = (String) e.nextElement();
            // Only client-* headers are echoed, lower-cased, so the output does not depend on the
            // container's header case.
            if (n.toLowerCase().startsWith("client-")) w.println("header " + n.toLowerCase() + "=" + req.getHeader(n));
        }
        w.println("body=" + body);
    }
}
