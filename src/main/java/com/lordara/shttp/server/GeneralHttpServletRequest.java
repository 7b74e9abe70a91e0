package com.lordara.shttp.server;

import javax.servlet.ServletRequest;

/**
 * <p>제목 : 일반 HTTP 서블릿 요청(request) 클래스</p>
 * <p>내용 : ServletRequestWrapper=0 일 때 사용되며, GeneralHttpServletRequestWrapper 와 같이 동작한다.</p>
 */
public class GeneralHttpServletRequest extends GeneralHttpServletRequestWrapper {

    /**
     * Adds no behaviour of its own; all parsing happens in the wrapper's four-argument constructor
     * with the same arguments.
     */
    public GeneralHttpServletRequest(ServletRequest sr, byte[] getData, byte[] postData, String encode) {
        super(sr, getData, postData, encode);
    }
}
