package com.lordara.shttp.server.exception;

/**
 * 이름이 잘못되었을 경우 발생합니다.
 */
public class InvalidNameException extends Exception {
    /**
     * The message is passed through unchanged and may be null.
     */
    public InvalidNameException(String msg){
        super(msg);
    }
}
