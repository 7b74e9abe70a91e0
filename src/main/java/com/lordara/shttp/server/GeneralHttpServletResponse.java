package com.lordara.shttp.server;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * <p>제목 : 일반 HTTP 서블릿 응답(response) 클래스</p>
 * <p>내용 : ServletResponseWrapper=0 일 때 사용되며, GeneralHttpServletResponseWrapper 와 같이 동작한다.</p>
 */
public class GeneralHttpServletResponse extends GeneralHttpServletResponseWrapper {

    /**
     * Passes every argument to the wrapper unchanged and adds no behaviour of its own.
     */
    public GeneralHttpServletResponse(ServletRequest req, ServletResponse res, String encode, String clientInfo, String req_URI) {
        super(req, res, encode, clientInfo, req_URI);
    }
}
