package com.lordara.shttp.testplugin;

import com.lordara.shttp.pluspack.PluggableProducts;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Test numbered plug-in (jarred at test time): marks the request body and the response body, stops the chain for /stop. */
public class PluginProduct extends PluggableProducts {

    public String getProductName() {
        return "Test Plugin";
    }

    public String getProductVersion() {
        return "1.0";
    }

    public byte[] requestBodyDecode(HttpServletRequest req, HttpServletResponse res, byte[] body, String contentType) throws Exception {
        return (new String(body, "UTF-8") + "&pp=decoded&ct=" + contentType).getBytes("UTF-8");
    }

    public boolean execute(HttpServletRequest req, HttpServletResponse res) throws Exception {
        if (!req.getRequestURI().endsWith("/stop")) return true;
        res.getWriter().print("stopped by plugin");
        return false;
    }

    public byte[] responseBodyEncode(HttpServletRequest req, HttpServletResponse res, byte[] body) throws Exception {
        return (new String(body, "UTF-8") + "[encoded by plugin]").getBytes("UTF-8");
    }
}
