package com.lordara.shttp.mos;

import java.util.HashMap;

import javax.servlet.ServletRequest;

/**
 * <p>제목 : CrossWeb 서블릿 요청(request) 클래스</p>
 * <p>내용 : ServletRequestWrapper=0 일 때 사용되며, CrossWebRequestWrapper 와 같이 동작한다.</p>
 */
public class CrossWebRequest extends CrossWebRequestWrapper {

    /**
     * Adds nothing to CrossWebRequestWrapper; the request passed in must be an HttpServletRequest,
     * since the superclass constructor casts it.
     */
    public CrossWebRequest(ServletRequest sr, HashMap etcHeader) {
        super(sr, etcHeader);
    }
}
