package com.lordara.shttp.server.exception;

/**
 * 종류가 잘못되었을 경우 발생합니다.
 */
public class InvalidTypeException extends Exception {
    /**
     * The message is passed through unchanged and may be null.
     */
    public InvalidTypeException(String msg){
        super(msg);
    }
}
