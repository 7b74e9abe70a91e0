/*
 * Declares queries for attachment, flush flag and status, plus a flush that can throw IOException.
 */
package com.lordara.shttp.server;

import java.io.IOException;

public interface DynamicResponse {
	public boolean hasAttachmentFile();
	public boolean isFlushBuffer();
	public int getCurrentStatus();
	public void responseFlush() throws IOException;
}
