/*
 * Contract for a cookie handler. It is first initialised with the request, response, CryptoUtil,
 * client info, names of cookies to protect and request URI, and then reads and adds cookies.
 */
package com.lordara.shttp.pluspack;

import com.lordara.shttp.server.CryptoUtil;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface SecureCookieInterface {
	public void init(HttpServletRequest request,
			HttpServletResponse response, CryptoUtil crypt,
			String clientInfo, String[] secureCookieNames, String requestURI) throws Exception;
	
	public Cookie[] getCookies();
	public void addCookie(Cookie cookie);
	
}
