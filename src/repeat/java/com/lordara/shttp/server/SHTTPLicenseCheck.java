package com.lordara.shttp.server;

import com.lordara.license.LicenseException;
import com.lordara.license.LicenseManager;

import java.util.Properties;

/**
 * <b>INISAFE Web</b> 라이센스 체크 클래스
 *
 */
class SHTTPLicenseCheck {

	/**
	 * SHTTP 메인 프로그램 제품명 (INISAFE Web)
	 */
	final static String MAIN_PROGRAM_NAME = "INISAFEWeb_v7(J)";
	/**
	 * SHTTP 플러그인 제품의 제품명에 붙는 접두사 (INISAFE Web)
	 */
	final static String PREFIX_PLUGINPRODUCT_NAME = MAIN_PROGRAM_NAME+"_Plugin_";
	/**
	 * nFORCE Crypto를 사용하는 Pluggable Product 제품명 (INISAFE Web nForce)
	 */
	final static String NCIPHER_PLUGINPRODUCT_NAME = PREFIX_PLUGINPRODUCT_NAME + "nForce";
	/**
	 * Paccel을 사용하는 Pluggable Product 제품명 (INISAFE Web Paccel)
	 */
	final static String PACCEL_PLUGINPRODUCT_NAME = PREFIX_PLUGINPRODUCT_NAME + "Paccel";
	/**
	 * SecureCookie를 사용하는 Pluggable Product 제품명 (INISAFE Web SecureCookie)
	 */
	final static String SCOOKIE_PLUGINPRODUCT_NAME = PREFIX_PLUGINPRODUCT_NAME + "SecureCookie";
	/**
	 * 2048비트 암호화를 Enable 시키는 라이센스의 제품명
	 */
	static final String ENHANCED_PRODUCT_NAME = "OK2048";
	
	/**
	 * 2048비트 라이센스 체크 여부 (true여야만 2048비트가 설정됨)
	 */
	public static boolean check_2048 = true;

	/**
	 * PluggableProduct로 지원하는 Product들의 제품명.
	 * 단, Crypto와 Cookie의 제품명은 별도로 구분
	 */
	final static String[] PLUGIN_PRODUCT_NAMES = {
		"SFilter Plugin E2E",
		"SFilter Plugin PublicPKI",
		"SFilter Plugin Sign",
		"SFilter Plugin SpeedWeb",
		"SFilter Plugin WebContent",
		"SFilter Plugin XSafe"
	};

	/**
	 * Holds the caller's own Properties object, so plugin checks that set Enabled to "0" change
	 * the caller's settings.
	 */
	private static Properties SHTTP_PROPERTIES = null;
	private static String LICENSE_KEY_PATH = null;

	private static void setHandleProperties(Properties properties) {
		SHTTP_PROPERTIES = properties;
	}

	/**
	 * 라이센스를 체크한다
	 * @throws LicenseException
	 */
	public static void checkLicense(Properties properties) throws com.lordara.license.LicenseException {
		// properties must not be null; every check below reads from it.
		setHandleProperties(properties);
		LICENSE_KEY_PATH = SHTTP_PROPERTIES.getProperty("LicenseKeyPath");

		// 2048비트 지원여부 확인. 2048 라이센스가 없다면 엔진에 설정 check_2048 변수에 false가 설정됨.
		// check_2048 변수 값에 따라서 엔진에서 최대 암호화 비트 설정 함
		try {
			// Runs before the core check, so check_2048 is set even when the core license then
			// fails.
			com.lordara.license.LicenseManager.getVerifier(LICENSE_KEY_PATH, ENHANCED_PRODUCT_NAME).doVerify();
			check_2048 = true;
		} catch(LicenseException e) {
			// Missing the 2048 license never stops startup. Only the flag is lowered, and it stays
			// true until this line runs.
			check_2048 = false;
		}
		Logger.info("", "", "license", ENHANCED_PRODUCT_NAME + " : " + check_2048);

		// The core check throws and stops all later plugin checks. The plugin checks only catch
		// their own failures.
		checkSHTTPCoreLicense();
		checkNCipherLicense();
		checkPaccelLicense();
		checkSecureCookieLicense();
		checkPluggableProductsLicense();
	}

	private static void checkSHTTPCoreLicense() throws com.lordara.license.LicenseException {
		// 반드시 성공해야 한다. 성공하지 못하면 예외가 발생하므로 그대로 던진다.
		com.lordara.license.LicenseManager.getVerifier(LICENSE_KEY_PATH, MAIN_PROGRAM_NAME).doVerify();
	}

	/**
	 * nForce and Paccel share PluggableProducts.Crypto.Enabled. Only the exact MainClass decides
	 * which license is verified.
	 */
	private static void checkNCipherLicense() {
		String enabled = SHTTP_PROPERTIES.getProperty("PluggableProducts.Crypto.Enabled");
		String cryptoPPMainClass = SHTTP_PROPERTIES.getProperty("PluggableProducts.Crypto.MainClass");

		// nFORCE를 사용하지 않는다면 확인할 필요도 없다.
		if ((enabled != null) && enabled.trim().equals("1") && "com.lordara.hsm.nforce.NForceCryptoImpl".equals(cryptoPPMainClass)) {
			// 사용하는 경우라면...
			try {
				com.lordara.license.LicenseManager.getVerifier(LICENSE_KEY_PATH, NCIPHER_PLUGINPRODUCT_NAME).doVerify();
			} catch(LicenseException e) {
				// 라이센스 검증에 실패한 경우. 로그를 기록한다.
				// 아래의 설정값에 의해 nForce Crypto는 enabled가 "0"인 상태가 되어,
				// 아래의 설정을 바꾸어서 나중에 엔진에서도 이용하지 않도록 한다.
				SHTTP_PROPERTIES.setProperty("PluggableProducts.Crypto.Enabled", "0");
				Logger.error("", "", "license", "Crypto Pluggable Products[" + NCIPHER_PLUGINPRODUCT_NAME + "] 의 라이센스가 허용되지 않아 이 플러그인은 비활성화됩니다.");
			}
		}
	}

	private static void checkPaccelLicense() {
		String enabled = SHTTP_PROPERTIES.getProperty("PluggableProducts.Crypto.Enabled");
		String cryptoPPMainClass = SHTTP_PROPERTIES.getProperty("PluggableProducts.Crypto.MainClass");

		// Paccel을 사용하지 않는다면 확인할 필요도 없다.
		if ((enabled != null) && enabled.trim().equals("1") && "com.lordara.hsm.paccel.PaccelCryptoImpl".equals(cryptoPPMainClass)) {
			// 사용하는 경우라면...
			try {
				com.lordara.license.LicenseManager.getVerifier(LICENSE_KEY_PATH, PACCEL_PLUGINPRODUCT_NAME).doVerify();
			} catch(com.lordara.license.LicenseException e) {
				// 라이센스 검증에 실패한 경우. 로그를 기록한다.
				// 아래의 설정값에 의해 Paccel Crypto는 enabled가 "0"인 상태가 되어,
				// 아래의 설정을 바꾸어서 나중에 엔진에서도 이용하지 않도록 한다.
				SHTTP_PROPERTIES.setProperty("PluggableProducts.Crypto.Enabled", "0");
				Logger.error("", "", "license", "Crypto Pluggable Products[" + PACCEL_PLUGINPRODUCT_NAME + "] 의 라이센스가 허용되지 않아 이 플러그인은 비활성화됩니다.");
			}
		}
	}

	private static void checkSecureCookieLicense() {
		String enabled = SHTTP_PROPERTIES.getProperty("PluggableProducts.Cookie.Enabled");
		String cookiePPMainClass = SHTTP_PROPERTIES.getProperty("PluggableProducts.Cookie.MainClass");

		// SecureCookie를 사용하지 않는다면 확인할 필요도 없다.
		if ((enabled != null) && enabled.trim().equals("1") && "com.lordara.shttp.pluspack.LordaraSecureCookie".equals(cookiePPMainClass)) {
			// 사용하는 경우라면...
			try {
				// Catches every Exception, not only LicenseException, so any failure disables the
				// cookie plugin.
				com.lordara.license.LicenseManager.getVerifier(LICENSE_KEY_PATH, SCOOKIE_PLUGINPRODUCT_NAME).doVerify();
			} catch(Exception e) {
				// 라이센스 검증에 실패한 경우. 로그를 기록한다.
				// 아래의 설정값에 의해 Secure Cookie는 enabled가 "0"인 상태가 되어,
				// 아래의 설정을 바꾸어서 나중에 엔진에서도 이용하지 않도록 한다.
				SHTTP_PROPERTIES.setProperty("PluggableProducts.Cookie.Enabled", "0");
				Logger.error("", "", "license", "SecureCookie Pluggable Products[" + SCOOKIE_PLUGINPRODUCT_NAME + "] 의 라이센스가 허용되지 않아 이 플러그인은 비활성화됩니다.");
			}
		}
	}
	/**
	 * Scans PluggableProducts.1, .2 and so on. The scan stops at the first index without an
	 * Enabled key, so entries after a gap are never checked.
	 */
	private static void checkPluggableProductsLicense() {
		// PluggableProducts.i.Enabled 설정이 있는 제품들을 차례로 찾는다.
		String enabled;
		String productName;

		for(int i=1; true; i++) {
			enabled = SHTTP_PROPERTIES.getProperty("PluggableProducts." + i + ".Enabled");

			if(enabled == null) {
				// PluggableProducts.*.Enabled 중에는 번호가 순차적으로 증가한다는 점을 이용하여,
				// 더이상 시도해볼 필요가 없을 때 i-1을 해놓고 루프를 빠져나간다.
				//
				// 즉, PluggableProducts.i.Enabled 에서 i값이 계속 증가하는데, 중간에 값이 하나도 없는 인덱스는 나올 수 없다는 점을 이용한다.
				i--;
				break;
			}

			productName = SHTTP_PROPERTIES.getProperty("PluggableProducts." + i + ".ProductName");

			// Entries are verified whenever an Enabled key exists, even if its value is "0". A
			// missing ProductName never matches.
			if(isPPImpledProduct(productName)) {
				// For example, "SFilter Plugin Sign" is verified as
				// "INISAFEWeb_v7(J)_Plugin_SFilter Plugin Sign".
				String licensedPPName = PREFIX_PLUGINPRODUCT_NAME + productName;

				try {
					com.lordara.license.LicenseManager.getVerifier(LICENSE_KEY_PATH, licensedPPName).doVerify();
				} catch(Exception e) {
					// 라이센스 검증에 실패한 경우. 로그를 기록한다.
					// 아래의 설정값에 의해 해당 플러그인은 enabled가 "0"인 상태가 되어,
					// 아래의 설정을 바꾸어서 나중에 엔진에서도 이용하지 않도록 한다.
					SHTTP_PROPERTIES.setProperty("PluggableProducts." + i + ".Enabled", "0");
					Logger.error("", "", "license", "[" + licensedPPName + "] 의 라이센스가 허용되지 않아 이 플러그인은 비활성화됩니다.");
				}
			}
		}
	}

	/**
	 * Exact, case-sensitive match against PLUGIN_PRODUCT_NAMES. The crypto and cookie products are
	 * not in this list.
	 */
	private static boolean isPPImpledProduct(String pluginName) {
		int tlen = PLUGIN_PRODUCT_NAMES.length;

		for(int i=0; i<tlen; ++i) {
			if(PLUGIN_PRODUCT_NAMES[i].equals(pluginName)) {
				return true;
			}
		}
		return false;
	}
}
