package com.lordara.shttp.server;

import com.lordara.license.LicenseException;
import com.lordara.license.LicenseManager;

import java.util.Properties;

/**
 * SHTTP 라이센스 관련하여 체크하는 클래스.
 */
/* PP 형식
 * PP구현시, 반드시 string 명칭 변경되지 않도록 할 것!
 */
class SHTTPLicenseCheck {

    // 라이센스 메인 프로그램명
    static final String MAIN_PROGRAM_NAME = "INISAFEWeb_v7(J)";

    // 라이센스 플러그인프로그램명 접두어
    static final String PREFIX_PLUGINPRODUCT_NAME = "INISAFEWeb_v7(J)_Plugin_";

    // Ncipher 라이센스 프로그램명
    static final String NCIPHER_PLUGINPRODUCT_NAME = PREFIX_PLUGINPRODUCT_NAME + "nForce";

    // Paccel 라이센스 프로그램명
    static final String PACCEL_PLUGINPRODUCT_NAME = PREFIX_PLUGINPRODUCT_NAME + "Paccel";

    // SecureCookie 라이센스 프로그램명
    static final String SCOOKIE_PLUGINPRODUCT_NAME = PREFIX_PLUGINPRODUCT_NAME + "SecureCookie";

    // 2048 라이센스 프로그램명
    static final String ENHANCED_PRODUCT_NAME = "OK2048";
    /**
     * Reset on every checkLicense call. It is true only when verification of ENHANCED_PRODUCT_NAME
     * succeeds, and a failure here never stops startup.
     */
    public static boolean check_2048 = true;

    // Plugin Products의 프로그램명(라이센스 플러그인프로그램명에 앞부분을 뺀 것) 목록
    // Plugin을 개발하는 경우, 반드시 아래의 string도 추가 해줘야 함.
    static final String[] PLUGIN_PRODUCT_NAMES = { "SFilter Plugin E2E", "SFilter Plugin PublicPKI",
            "SFilter Plugin Sign", "SFilter Plugin SpeedWeb", "SFilter Plugin WebContent", "SFilter Plugin XSafe" };

    /**
     * Holds the caller's Properties object itself, so when a plugin check disables a product by
     * writing "0", the change lands in the configuration the caller keeps using.
     */
    private static Properties SHTTP_PROPERTIES = null;

    private static String LICENSE_KEY_PATH = null;

    private static void setHandleProperties(Properties p) {
        SHTTP_PROPERTIES = p;
    }

    /**
     * Both static fields must be set before any check runs. Only the core check can throw. Each
     * plugin check turns a failed verification into a disabled flag instead. Null properties end
     * in a NullPointerException.
     */
    public static void checkLicense(Properties SHTTP_PROPERTIES) throws LicenseException {
        setHandleProperties(SHTTP_PROPERTIES);
        LICENSE_KEY_PATH = SHTTP_PROPERTIES.getProperty("LicenseKeyPath");

        try {
            LicenseManager.getVerifier(LICENSE_KEY_PATH, ENHANCED_PRODUCT_NAME).doVerify();
            check_2048 = true;
        } catch (LicenseException le) {
            check_2048 = false;
        }
        Logger.info("", "", "license", ENHANCED_PRODUCT_NAME + " : " + check_2048);

        // Runs after the enhanced check, so check_2048 is already updated and logged when a core
        // failure propagates. The plugin checks below are skipped in that case.
        checkSHTTPCoreLicense();
        checkNCipherLicense();
        checkPaccelLicense();
        checkSecureCookieLicense();
        checkPluggableProductsLicense();
    }

    /**
     * SHTTP의 main program 라이센스 체크.
     * <p>
     * SHTTP가 정상적으로 실행되기 위한 기본 체크는 무조건 수행된다.
     * 
     * @exception LicenseException
     *                라이센스 예외
     */
    private static void checkSHTTPCoreLicense() throws LicenseException {
        LicenseManager.getVerifier(LICENSE_KEY_PATH, MAIN_PROGRAM_NAME).doVerify();
    }

    /**
     * 로드하려는 라이브러리의 Main Class가 NCipher용이면서 사용하도록 설정되어 있는지 확인하고, <br>
     * Enable인 경우 NCipher(Crypto PP) 라이센스 체크.
     * <p>
     * 라이센스가 존재하지 않는 경우는 해당 라이브러리를 비활성화한다.
     */
    private static void checkNCipherLicense() {
        // Only "1" counts as enabled, with surrounding spaces allowed. A missing key or any other
        // value skips verification.
        String isEnable = SHTTP_PROPERTIES.getProperty("PluggableProducts.Crypto.Enabled");
        String cPPMainClass = SHTTP_PROPERTIES.getProperty("PluggableProducts.Crypto.MainClass");

        /*
         * 아래의 케이스일 때는 NCipher 라이센스를 수행하지 않는다. 1) nCipher용으로 설정한 라이브러리를 Disable 시킨 경우
         * 2) 로드하려는 라이브러리가 nCipher에 대한 것이 아닌 경우
         */
        if (isEnable != null && isEnable.trim().equals("1")
                && ("com.lordara.hsm.nforce.NForceCryptoImpl".equals(cPPMainClass)
                || "com.lordara.hsm.nforce.jce.JNForceCryptoImpl".equals(cPPMainClass))) {

            try {
                // On failure only the Enabled flag is rewritten. MainClass stays as configured.
                LicenseManager.getVerifier(LICENSE_KEY_PATH, NCIPHER_PLUGINPRODUCT_NAME).doVerify();
            } catch (LicenseException le) {
                // 설정에서 해당 PP 비활성화
                SHTTP_PROPERTIES.setProperty("PluggableProducts.Crypto.Enabled", "0");

                Logger.error("", "", "license", "Crypto Pluggable Products" +
                        "[" + NCIPHER_PLUGINPRODUCT_NAME + "] 의 라이센스가 허용되지 않아 " +
                        "이 플러그인은 비활성화됩니다.");
            }
        }
    }

    /**
     * 로드하려는 라이브러리의 Main Class가 Paccel용이면서 사용하도록 설정되어 있는지 확인하고, <br>
     * Enable인 경우 Paccel 라이센스 체크.
     * <p>
     * 라이센스가 존재하지 않는 경우는 해당 라이브러리를 비활성화한다.
     */
    private static void checkPaccelLicense() {

        // Reads the same Crypto keys as the nCipher check. The main class can match only one of
        // the two, so at most one of these verifications runs.
        String isEnable = SHTTP_PROPERTIES.getProperty("PluggableProducts.Crypto.Enabled");
        String cPPMainClass = SHTTP_PROPERTIES.getProperty("PluggableProducts.Crypto.MainClass");

        /*
         * 아래의 케이스일 때는 Paccel 라이센스를 수행하지 않는다. 1) Paccel용으로 설정한 라이브러리를 Disable 시킨 경우
         * 2) 로드하려는 라이브러리가 Paccel에 대한 것이 아닌 경우
         */
        if (isEnable != null && isEnable.trim().equals("1")
                && "com.lordara.hsm.paccel.PaccelCryptoImpl".equals(cPPMainClass)) {

            try {
                LicenseManager.getVerifier(LICENSE_KEY_PATH, PACCEL_PLUGINPRODUCT_NAME).
                        doVerify();
            } catch (LicenseException le) {
                // 설정에서 해당 PP 비활성화
                SHTTP_PROPERTIES.setProperty("PluggableProducts.Crypto.Enabled", "0");

                Logger.error("", "", "license", "Crypto Pluggable Products" +
                        "[" + PACCEL_PLUGINPRODUCT_NAME + "] 의 라이센스가 허용되지 않아 " +
                        "이 플러그인은 비활성화됩니다.");
            }
        }
    }

    /**
     * 로드하려는 라이브러리의 Main Class가 SecureCookie용이면서 사용하도록 설정되어 있는지 확인하고, <br>
     * Enable인 경우 SecureCookie 라이센스 체크.
     * <p>
     * 라이센스가 존재하지 않는 경우는 해당 라이브러리를 비활성화한다.
     */
    private static void checkSecureCookieLicense() {

        String isEnable = SHTTP_PROPERTIES.getProperty("PluggableProducts.Cookie.Enabled");
        String cPPMainClass = SHTTP_PROPERTIES.getProperty("PluggableProducts.Cookie.MainClass");

        /*
         * 아래의 케이스일 때는 SecureCookie 라이센스를 수행하지 않는다. 1) SecureCookie용으로 설정한
         * 라이브러리를 Disable 시킨 경우 2) 로드하려는 라이브러리가 SecureCookie에 대한 것이 아닌 경우
         */
        if (isEnable != null && isEnable.trim().equals("1")
                && "com.lordara.shttp.pluspack.LordaraSecureCookie".equals(cPPMainClass)) {

            try {
                // Catches any Exception, not only LicenseException, so any failure from the
                // verifier disables the cookie plugin.
                LicenseManager.getVerifier(LICENSE_KEY_PATH, SCOOKIE_PLUGINPRODUCT_NAME).
                        doVerify();
            } catch (Exception le) {
                // 설정에서 해당 PP 비활성화
                SHTTP_PROPERTIES.setProperty("PluggableProducts.Cookie.Enabled", "0");

                Logger.error("", "", "license", "SecureCookie Pluggable Products" +
                        "[" + SCOOKIE_PLUGINPRODUCT_NAME + "] 의 라이센스가 허용되지 않아 " +
                        "이 플러그인은 비활성화됩니다.");
            }
        }
    }

    /**
     * Plugin Products의 라이센스 체크 수행.
     */
    private static void checkPluggableProductsLicense() {

        // Indices start at 1 and must be contiguous. Scanning stops at the first i with no Enabled
        // key, so with entries 1, 2 and 4, entry 4 is never checked. A plugin whose Enabled value
        // is already "0" is still verified.
        int i = 0;
        while (true) {
            i++;
            // plugin이 enable인지 체크
            String isEnable = SHTTP_PROPERTIES.getProperty("PluggableProducts." + i + ".Enabled");

            if (isEnable == null) {
                // loop 종료
                i--;
                break;
            }

            // plugin 명이 무엇인지 체크
            String pluginName = SHTTP_PROPERTIES.getProperty("PluggableProducts." + i +
                    ".ProductName");

            // Plugin명이 실제 구현된 프로그램이었을 경우에만 체크
            if (isPPImpledProduct(pluginName)) {

                // For example, "SFilter Plugin Sign" is verified as PREFIX_PLUGINPRODUCT_NAME
                // followed by "SFilter Plugin Sign".
                String licensedPPName = PREFIX_PLUGINPRODUCT_NAME + pluginName;
                try {
                    LicenseManager.getVerifier(LICENSE_KEY_PATH, licensedPPName).doVerify();
                } catch (Exception le) {
                    // 설정에서 해당 PP 비활성화
                    SHTTP_PROPERTIES.setProperty("PluggableProducts." + i + ".Enabled", "0");

                    Logger.error("", "", "license", "[" + licensedPPName + "]" +
                            " 의 라이센스가 허용되지 않아 " + "이 플러그인은 비활성화됩니다.");
                }
            }
        }
    }

    /**
     * 입력된 pluginName이 실제 구현된 Pluggable Product인지 판단.
     * <p>
     * 
     * @param pluginName
     *            plugin 명
     * @return 플러그인제품 구현되었으면 true, 아니면 false
     * @see #PLUGIN_PRODUCT_NAMES
     */
    private static boolean isPPImpledProduct(String pluginName) {

        // Exact, case-sensitive match. A null name gives false because equals(null) is false.
        boolean isImpled = false;

        for (int i = 0; i < PLUGIN_PRODUCT_NAMES.length; i++) {
            if (PLUGIN_PRODUCT_NAMES[i].equals(pluginName)) {
                isImpled = true;
                break;
            }
        }
        return isImpled;
    }
}
