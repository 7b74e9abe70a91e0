/*
 * A response type that adds encrypted buffer flushing, with or without an explicit flag, to
 * DynamicResponse.
 */
package com.lordara.shttp.server;

import java.io.IOException;

public interface SecureResponse extends DynamicResponse {

  public void encryptedFlushBuffer(boolean encFlag) throws IOException;
  public void encryptedFlushBuffer() throws IOException;
  
}
