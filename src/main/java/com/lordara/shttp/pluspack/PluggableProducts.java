/*
 * Default plug-in that leaves everything unchanged. init and execute always return true, both body
 * hooks return the given bytes as they are, and getClientProperties returns null.
 */
package com.lordara.shttp.pluspack;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PluggableProducts
{
	public String getProductName() {
		return "S-HTTP Pluggable Products Server Module";
	}
	
	public String getProductVersion() {
		return "1.0";
	}

	public boolean init(String serviceName) {
		return true;
	}

	public Map getClientProperties() {
		return null;
	}
	
	public byte[] requestBodyDecode( HttpServletRequest req, 
			HttpServletResponse res, byte[] body, String contentType) throws Exception {
		return body;
	}

	public boolean execute( HttpServletRequest req, 
			HttpServletResponse res) throws Exception {
		return true;
	}
		
	public byte[] responseBodyEncode( HttpServletRequest req, 
			HttpServletResponse res, byte[] body) throws Exception {
		return body;
	}
}
