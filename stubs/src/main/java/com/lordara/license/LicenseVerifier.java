/*
 * Stand-in for the verifier that the maker's com.lordara.license.LicenseManager.getVerifier returns
 * (callers never name its type). The maker's library is not available and was never fetched or
 * decompiled. Hands on to nothing.
 *
 * THIS STAND-IN ALWAYS REFUSES: doVerify() throws LicenseException naming the product and the
 * licence key path (null-safe). It reads no file; there is no key, setting or bypass.
 */
package com.lordara.license;

public final class LicenseVerifier {

    private final String licenseKeyPath;
    private final String productName;

    LicenseVerifier(String licenseKeyPath, String productName) {
        this.licenseKeyPath = licenseKeyPath;
        this.productName = productName;
    }

    public void doVerify() throws LicenseException {
        throw new LicenseException("No licence for product [" + productName + "] (LicenseKeyPath ["
                + (licenseKeyPath == null ? "not set" : licenseKeyPath)
                + "]): the licence library is a stand-in that always refuses.");
    }
}
