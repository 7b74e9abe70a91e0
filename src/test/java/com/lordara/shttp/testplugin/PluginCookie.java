package com.lordara.shttp.testplugin;

import com.lordara.shttp.pluspack.SecureCookieInterface;
import com.lordara.shttp.server.CryptoUtil;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Test cookie plug-in (jarred at test time): a value is stored as "enc-" + the value reversed; named cookies are left alone. */
public class PluginCookie implements SecureCookieInterface {

    HttpServletRequest req;
    HttpServletResponse res;
    String[] plainNames;

    public void init(HttpServletRequest request, HttpServletResponse response, CryptoUtil crypt,
            String encoding, String[] notEncryptedNames, String initParam) {
        req = request;
        res = response;
        plainNames = notEncryptedNames == null ? new String[0] : notEncryptedNames;
    }

    public Cookie[] getCookies() {
        Cookie[] in = req.getCookies();
        if (in == null) return null;
        Cookie[] out = new Cookie[in.length];
        for (int i = 0; i < in.length; i++) {
            String v = in[i].getValue();
            if (!plain(in[i].getName()) && v.startsWith("enc-")) v = reverse(v.substring(4));
            out[i] = new Cookie(in[i].getName(), v);
        }
        return out;
    }

    public void addCookie(Cookie cookie) {
        if (!plain(cookie.getName())) cookie.setValue("enc-" + reverse(cookie.getValue()));
        res.addCookie(cookie);
    }

    boolean plain(String name) {
        for (int i = 0; i < plainNames.length; i++) if (plainNames[i].equals(name)) return true;
        return false;
    }

    static String reverse(String s) {
        return new StringBuffer(s).reverse().toString();
    }
}
