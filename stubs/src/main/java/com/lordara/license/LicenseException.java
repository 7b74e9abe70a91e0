/*
 * Stand-in for the maker's com.lordara.license.LicenseException. The maker's library is not
 * available and was never fetched or decompiled. Hands on to nothing: a plain checked exception,
 * thrown by LicenseVerifier.doVerify(), which in this stand-in always refuses.
 */
package com.lordara.license;

public class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicenseException(String msg) {
        super(msg);
    }
}
