package com.lordara.shttp.server;

import com.lordara.shttp.pluspack.SecureCookieInterface;

import java.util.HashMap;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;

/**
 * <p>제목 : SHTTP 서블릿 요청(request) 클래스</p>
 * <p>내용 : ServletRequestWrapper=0 일 때 사용되며, SecureHttpServletRequestWrapper 와 같이 동작한다.</p>
 */
public class SecureHttpServletRequest extends SecureHttpServletRequestWrapper {

    public SecureHttpServletRequest(ServletRequest sr, ServletInputStream mi, byte[] getData,
            byte[] postData, String encode, HashMap etcHeader, SecureCookieInterface secureCookie) {
        super(sr, mi, getData, postData, encode, etcHeader, secureCookie);
    }
}
