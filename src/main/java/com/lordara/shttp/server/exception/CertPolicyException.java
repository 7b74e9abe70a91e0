package com.lordara.shttp.server.exception;

/**
 * 인증서 정책 검증 오류시 발생합니다.
 */
public class CertPolicyException extends Exception {
    /**
     * The message is passed through unchanged and may be null.
     */
    public CertPolicyException(String msg){
        super(msg);
    }
}
