package com.lordara.shttp.server;

import java.io.UnsupportedEncodingException;

/**
 * <p>제목 : URL 디코딩 클래스</p>
 * <p>내용 : java.net.URLDecoder 에 작업을 넘긴다.</p>
 */
public final class URLDecoder {

    /**
     * Uses the platform default charset; the overload taking enc avoids depending on it.
     */
    public static String decode(String s) {
        return java.net.URLDecoder.decode(s);
    }

    public static String decode(String s, String enc) throws UnsupportedEncodingException {
        return java.net.URLDecoder.decode(s, enc);
    }
}
