/*
 * Stand-in for the maker's com.lordara.core.exception.INICoreException. The maker's library is not
 * available and was never fetched or decompiled; this is a plain checked exception, used by the
 * other stand-ins to report their own failures.
 */
package com.lordara.core.exception;

public class INICoreException extends Exception {
    private static final long serialVersionUID = 1L;

    public INICoreException(String msg) {
        super(msg);
    }

    public INICoreException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
