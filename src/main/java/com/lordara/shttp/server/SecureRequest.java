/*
 * A request type that exposes the ordinary HTTP session alongside a separate SecureSession, on top
 * of DynamicRequest.
 */
package com.lordara.shttp.server;

import javax.servlet.http.HttpSession;

public interface SecureRequest extends DynamicRequest {

  public HttpSession getGeneralSession();
  
  public HttpSession getGeneralSession(boolean create);
  
  public SecureSession getSecureSession();
  
}
