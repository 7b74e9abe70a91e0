package com.lordara.shttp.server.exception;

/**
 * S-HTTP 관련해서 발생하는 예외 클래스입니다.
 */
public class SHTTPException extends Exception {
    private int code;
    public SHTTPException(int code){
        // No message is set, so getMessage() returns null and the code is the only detail.
        super();
        this.code = code;
    }
    /**
     * S-HTTP 오류 코드를 요구한다.
     */
    public int getCode() {
        return code;
    }
}
