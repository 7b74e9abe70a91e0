/*
 * Stand-in for the maker's com.lordara.license.LicenseManager. The maker's library is not available
 * and was never fetched or decompiled. Hands on to nothing.
 *
 * THIS STAND-IN ALWAYS REFUSES. The verifier it returns throws LicenseException from every
 * doVerify(), naming the product and the licence key path. There is no key format, no setting,
 * no system property and no class that makes it pass: the maker's licence check stays in force.
 */
package com.lordara.license;

public final class LicenseManager {

    private LicenseManager() {
    }

    public static LicenseVerifier getVerifier(String licenseKeyPath, String productName) {
        return new LicenseVerifier(licenseKeyPath, productName);
    }
}
