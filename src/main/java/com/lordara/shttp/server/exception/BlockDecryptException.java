package com.lordara.shttp.server.exception;

/**
 * 대칭키 복호시 오류가 발생하였을 시 발생합니다.
 */
public class BlockDecryptException extends java.lang.Exception {
    /**
     * Optional extra detail for the handler; stays null until setInfo is called.
     */
    private String info = null;
    /**
     * 예외 생성자.
     */
    public BlockDecryptException(){
        // The message is fixed; any case-specific detail goes in info instead.
        super("대칭키 복호화 실패");
    }
    public String getInfo() {
        return info;
    }
    public void setInfo(String info) {
        this.info = info;
    }
}
