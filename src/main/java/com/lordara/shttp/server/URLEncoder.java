package com.lordara.shttp.server;

import java.io.UnsupportedEncodingException;

/**
 * <p>제목 : URL 인코딩 클래스</p>
 * <p>내용 : java.net.URLEncoder 에 작업을 넘긴다.</p>
 */
public final class URLEncoder {

    /**
     * Uses the platform default charset; the overload taking enc avoids depending on it.
     */
    public static String encode(String s) {
        return java.net.URLEncoder.encode(s);
    }

    public static String encode(String s, String enc) throws UnsupportedEncodingException {
        return java.net.URLEncoder.encode(s, enc);
    }
}
