/*
 * Holds the server's whole configuration in static fields, read from an INI-style properties file
 * and re-read whenever the file's modification time changes. loadServerProperties does a cheap
 * time check and then calls startLoadServerProperties. That method stops the socket pool and
 * thread manager, copies the file into the shared property set and rewrites its values, and then
 * reads, in order, the log settings, the license, general settings, the crypto plug-in, the
 * certificate and key, and the error pages. After that it builds the handshake cipher spec, loads
 * cookie and numbered plug-ins, builds the client property string, clears secure sessions and
 * restarts the pools. The order matters: the crypto class must be chosen before it is
 * instantiated, and the client string reads plug-in state set just before it. Request-time helpers
 * such as isEncryptPage, isCertPage and the code-to-name getters then read the parsed fields.
 */
package com.lordara.shttp.server;

import com.lordara.core.INISAFECore;
import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.util.Base64Util;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.shttp.pluspack.PluggableProducts;
import com.lordara.shttp.server.resource.SafeThreadManager;
import com.lordara.shttp.server.resource.SocketManager;
import com.lordara.shttp.server.util.INIProperties;
import com.lordara.shttp.thirdparty.SHTTPCryptoInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * All state is static, so there is one configuration per class loader. The empty constructor and
 * Serializable carry none of it, because Java never serializes static fields.
 */
public class EnvSetup implements Serializable {

	/**
	 * Shown only by the two HTML status pages, which print an unknown marker when this is null or
	 * empty. Nothing in this class assigns it.
	 */
	public static String LibFilePath = null;
	public static Timestamp LibFileDate = null;
	/**
	 * Holds the trimmed path given to loadServerProperties. It is also injected into the loaded
	 * properties under the key PropertiesFilePath.
	 */
	public static String PropertiesFilePath = null;
	/**
	 * Modification time of the last file that loaded all the way through. Zero means nothing has
	 * loaded yet. It is set only near the end of a successful load, so after a failed load the
	 * next call tries again.
	 */
	public static long lastModifiedInfo = 0;
	/**
	 * Wall-clock time at which the settings finished reading. It is shown on the HTML status
	 * pages.
	 */
	public static long loadPropertiesTime = 0;

	/**
	 * Raw file contents plus the two injected path keys. The expanded copy that the read methods
	 * actually use is sharedProperties.
	 */
	public static Properties properties = null;
	public static boolean AutoApply = true;

	public static boolean CryptoChangeMode = false;

	public static String LordaraSHTTPRootPath = null;
	/**
	 * True only when ExceptedURLFilterInfo is exactly "*". parseURLFilterInfo sets it on every
	 * load.
	 */
	public static boolean allHTTPMode = false;
	public static boolean ServletRequestWrapperUse = false;
	public static boolean ServletResponseWrapperUse = false;
	/**
	 * Replaced on each load from ParametersRebuildLevel, which defaults to "1". A non-numeric
	 * value throws and aborts the load.
	 */
	public static int ParametersRebuildLevel = 1;
	public static String ClientInstallAndLoadingURL = null;

	/**
	 * Overwritten only when InstallStatusCode is present in the file, so a reload without the key
	 * keeps the previous value.
	 */
	public static int InstallStatusCode = 900;

	/**
	 * The next three are read by readDefaultCryptoInfo. The password field keeps the raw
	 * configured text, which may be Base64 ciphertext when ServerPrivateKeyPasswordEnc is "1".
	 */
	public static String ServerCertificatePath = null;
	public static String ServerPrivateKeyPath = null;
	public static String ServerPrivateKeyPassword = null;

//## ServerPrivateKeyPassword 암호화 여부
	public static String ServerPrivateKeyPasswordEnc = null;
	/**
	 * Two-digit codes taken from the file as they stand. getCryptoAlgorithmName, getCipherModeCode
	 * and getPaddingModeCode turn them into names, and makePrepareInfo sends the raw codes in
	 * ServerCipherSpec.
	 */
	public static String CryptoAlgorithmCode = null;
	public static String CipherModeCode = null;
	public static String PaddingModeCode = null;
	/**
	 * After parseURLFilterInfo this holds the valid filters, lowercased and joined by newlines. It
	 * becomes "*" when nothing was configured, which isEncryptPage treats as encrypt everything.
	 */
	public static String URLFilterInfo = null;
	public static String ExceptedURLFilterInfo = null;
	public static String CharacterEncoding = null;
	public static String CharacterEncodingTo = null;
	/**
	 * These string flags hold "0"/"1" style values from the file, trimmed. RequestLimitSize is
	 * logged as megabytes and defaults to "5".
	 */
	public static String CheckMsgIntegrity = "0";
	public static String ExceptedErrorPageForward = "0";
	public static String SSLUse = "1";
	public static String SiteName = "";
	public static String CheckSecureSequence = null;
	public static String CheckWASSessionHijacking = null;
	public static String RequestLimitSize = null;

	/**
	 * 0 selects DefaultLogger and any other number selects SMLogger when startLoadServerProperties
	 * sets up logging.
	 */
	public static int LogProvider = 0;
	public static String LogPath = null;
	public static String LogLevel = null;
	public static String ExceptionThrowMode = null;

//## 비 암호화 컨텐츠 요청 주소 정보
	public static String NotEncryptedContentHost = null;
	/**
	 * Both are copied into ClientProperties. ClientTrayIcon is appended only when non-null, and it
	 * always is after a load.
	 */
	public static String RequestEncryptMode = "0";
	public static String ClientTrayIcon = "1";
//## 클라이언트 주소 표시 헤더
	public static String ClientAddrHeader = null;

//## 보안 시퀀스 버퍼 크기
	public static int SecureSequenceBufferSize = 50;

//## 암호화 컨텐츠 캐쉬 방지
	public static boolean EncryptedContentNoCache = false;

//## S-HTTP error 설명 append 기능
	public static boolean SHTTPErrorDescription = true;

	/**
	 * Null when the key is missing, blank or "0". Otherwise it is appended to ServerCipherSpec as
	 * HandshakeCookie.
	 */
	public static String HandshakeCookie = null;

// Client MAC 정보 전송 기능 설정
	public static String ClientMACTrans = null;

//## Revised Time
	public static int ServerTimeRevision = 0;

//## Servlet 응답 출력제어
	public static int ServletResponseMode = 0;

// Client 최대 연결 수 설정
	public static int MaxClientConnection = 2;

//## Handshake URL 비교 모드 0:same, 1:포함조회
	public static int HandshakeURLCompareMode = 0;

	/**
	 * True unless ObjectGarbageCollector is set to something other than "1".
	 */
	public static boolean ObjectGCFlag = true;

	/**
	 * The file default for ContentHeaderHandler is "1", but an unparsable value falls back to 0.
	 * ContentLengthMode falls back to 1 and ResponseBufferSize to -1.
	 */
	public static int ContentHeaderHandler = 0;
	public static int ContentLengthMode = 1;
	public static int ResponseBufferSize = -1;

	public static boolean AutoContentDisposition = false;
	public static String HashAlgorithm = null;

	/**
	 * ServerCert is the Base64 text of the certificate's DER encoding, built from X509ServerCert.
	 * privateKey stays null when no key path or password is set, or when loading fails without HSM
	 * key management.
	 */
	public static String ServerCert = null;
	public static X509Certificate X509ServerCert = null;
	public static PrivateKey privateKey = null;

	/**
	 * FullURLFilters match whole URIs exactly and PartURLFilters match substrings; both are
	 * lowercase. ExceptedURLFilters are prefixes checked before either, and they are null when
	 * there are none or in all-HTTP mode.
	 */
	public static String[] FullURLFilters = null;
	public static String[] PartURLFilters = null;
	public static String[] ExceptedURLFilters = null;

//## 보안세션 유지 시간
	public static int SecureSessionAliveTime = 10;

//## Servlet Session 사용모드
	public static String ServletSessionMode = null;

//## 모니터링
	public static String MonitorPassword = null;
	public static int MonitorErrorProcess = 0;

//## BMT 모드
	public static boolean BMTMode = false;

//## SHTTP Status Code 래핑 여부
	public static boolean SHTTPStatusCodeWrapping = false;

//## 일반 HTTP 모드 대상 클라이언트 정보
	public static String ExceptedSHTTPClientAddrs = null;
	/**
	 * The ExceptedSHTTPClientAddrs value split on '|'. It is null when that setting is missing or
	 * blank.
	 */
	public static String[] ExceptedSHTTPClientAddrList = null;

//## 응답 Commit 조회 플래그 모드
	public static String IsCommittedFlagMode = null;

// 보안세션 클러스트링 모드
	public static int SecureSessionClusterMode = 0;

	public static String SecureSessionClusterParam = null;

	/**
	 * Default header names, logged one per line at load. A ClientInfoHeaders setting replaces the
	 * whole array, but a later file without the key keeps the last array rather than these
	 * defaults.
	 */
	public static String[] ClientInfoHeaders = {
		"encrypted-referer", "encrypted-client-mac-address-info", "encrypted-client-ip-address-info", "encrypted-client-proxy-address-info", "encrypted-client-logical-hdd-serial-info", "encrypted-browser-info", "encrypted-client-nic-info"
	};

	/**
	 * Keys are URLs; readDefaultInfo empties it on every load. When it has entries,
	 * makeClientProperties copies the keys into CertReqURLList, which isCertPage uses for prefix
	 * matching.
	 */
	public static HashMap CertReqURLMap = new HashMap();
	public static String[] CertReqURLList = null;
	public static String CertReqURLCompareMode = "0";
	/**
	 * Seconds. It is reset on each load to SecureSessionAliveTime times 60, so the default 10
	 * minutes gives 600.
	 */
	public static int CertCacheTime = 600;
	public static String CertPolicyCacheMode = "0";
	public static String CertSessionGroupID = null;

	/**
	 * Maps the text after "ErrorCode." in a property name to that property's value, for example
	 * "404" to a page path. It is rebuilt on every load.
	 */
	public static HashMap errorPageUrl = new HashMap();

	public static byte[] BMT_MS = new byte[16];

	/**
	 * Query-style string built by makePrepareInfo with the certificate and algorithm settings. It
	 * ends in a trailing '&'.
	 */
	public static String ServerCipherSpec = null;
	/**
	 * Query-style string built by makeClientProperties from the filters, the client flags and the
	 * plug-in properties.
	 */
	public static String ClientProperties = null;

	/**
	 * The crypto plug-in state. cryptoPPClass is never left null: the static block and the
	 * fallback in readThridPartyCryptoInfo set it to DefaultCryptoImpl whenever no plug-in loads.
	 */
	public static boolean cryptoPPLoadFlag = false;
	public static String cryptoPPName = null;
	public static String cryptoPPVersion = null;
	public static String cryptoPPLibPath = null;
	public static boolean cryptoPPClassOverload = false;
	public static ThirdPartyClassLoader cryptoPP = null;
	public static Class cryptoPPClass = null;
	public static String cryptoPPMainClass = null;
	public static String cryptoPPInitParam = null;

	/**
	 * The cookie plug-in state, filled by readThridPartyPluginInfo. notEncryptedCookies comes from
	 * a '|'-separated setting read in readPlusPack.
	 */
	public static boolean cookiePPLoadFlag = false;
	public static String cookiePPLibPath = null;
	public static boolean cookiePPClassOverload = false;
	public static ThirdPartyClassLoader cookiePP = null;
	public static Class cookiePPClass = null;
	public static String cookiePPMainClass = null;
	public static String cookiePPInitParam = null;
	private static String notEncryptedCookiesStr = null;
	public static String[] notEncryptedCookies = null;

	/**
	 * Parallel arrays for numbered plug-ins. Element i describes slot i+1 in the
	 * PluggableProducts.N keys. Every loop in this class is bounded by etcPPLoadFlag.length, which
	 * is the only array reset when no slots exist.
	 */
	public static boolean isExistSecurePlugin = false;
	public static boolean isExistGeneralPlugin = false;
	public static boolean[] etcPPLoadFlag = new boolean[0];
	public static boolean[] etcPPSecureMode = new boolean[0];
	public static boolean[] etcPPGeneralMode = new boolean[0];
	public static String[] etcPPName = new String[0];
	public static String[] etcPPVersion = new String[0];
	public static String[] etcPPLibPath = new String[0];
	public static boolean[] etcPPClassOverload = new boolean[0];
	public static ThirdPartyClassLoader[] etcPP = new ThirdPartyClassLoader[0];
	public static Class[] etcPPClass	= new Class[0];
	public static PluggableProducts[] etcPPStaticObject = new PluggableProducts[0];
	public static String[] etcPPMainClass = new String[0];
	public static String[] etcPPInitParam = new String[0];

	/**
	 * sharedAttribute is a free-form map cleared on every load. sharedProperties is the expanded
	 * copy of the file that every read method is given.
	 */
	private static HashMap sharedAttribute = new HashMap();
	private static Properties sharedProperties = new INIProperties();

	/**
	 * The password actually handed to the key loader: either the configured text or its decrypted
	 * form.
	 */
	static String useServerPrivateKeyPassword = null;
	private static String MSCipherAlg = null;
	private static String signatureAlg = null;
	private static String signatureHashAlg = null;
	private static String CertAdvanceEnable = "0";
	public static String signaureHSMuse = "0";
	private static Properties hsmPro = null;
	public static String[] hsm_ServerAddr = null;
	public static String isCoreLog = null;
	public static String PCInfoUse = null;
	public static String PCInfoServerAddr = null;
	public static String PCInfoServerPort = null;
	public static String PCInfoResearchCnt = null;
	public static String PCInfoReplace = null;
	public static String PCInfoRetryPolicy = "0";
	public static String PCInfoRetryCnt = "3";
	public static String IsDisPCInfoMsg = "0";
	public static String PCInfoFailMsg = "";
	public static String PCInfoFailMsgEng = "";
	public static String PCInfoMsgEncoding = null;
	public static String PCInfoWithFDS = "0";

	/**
	 * Copied from the license check on each load. It gates whether CertAdvanceEnable is read and
	 * logged.
	 */
	public static boolean check_2048 = false;

//## core_dump
	public static boolean coreDump = false;

	static Class defaultCryptoClass = com.lordara.shttp.server.DefaultCryptoImpl.class;

	public EnvSetup () {
	}

	/**
	 * Points cryptoPPClass at the default crypto implementation when the class is loaded. This
	 * lets readDefaultCryptoInfo and makePrepareInfo instantiate it even if no plug-in is ever
	 * configured.
	 */
	static
	{
		Class defaultClass = defaultCryptoClass;
		if(defaultClass == null)
			try
			{
				defaultClass = defaultCryptoClass = Class.forName("com.lordara.shttp.server.DefaultCryptoImpl");
			}
			catch(ClassNotFoundException e)
			{
				throw new NoClassDefFoundError(e.getMessage());
			}
		cryptoPPClass = defaultClass;
	}

	/**
	 * Returns false with a console message for a null or empty path or a missing file. Otherwise
	 * it returns true without work when the file's modification time equals the last loaded one,
	 * and leaves real loading to the synchronized method.
	 */
	public static boolean loadServerProperties(String FilePath) {
		if ((FilePath == null) || (FilePath.equals(""))) {
			System.out.println("Error : 환경 설정 파일이 지정되지 않았습니다.");
			return false;
		}

		PropertiesFilePath = FilePath.trim();

		File f = new File(FilePath);

		if (!f.exists()) {
			System.out.println(new StringBuffer("Error : 환경 설정 파일이 존재하지 않습니다.(").append(FilePath).append(")").toString());
			return false;
		}

		// This unsynchronized check keeps frequent polling cheap. The same test is repeated under
		// the lock below.
		if (f.lastModified() == lastModifiedInfo) return true;

		return startLoadServerProperties(f);
	}

	/**
	 * Synchronized and rechecks the time, so of two threads that see a change, only the first
	 * reloads. Any exception is logged and yields false; lastModifiedInfo is then left alone, so a
	 * later call retries.
	 */
	public static synchronized boolean startLoadServerProperties(File f) {
		try {
			if (f.lastModified() == lastModifiedInfo) return true;

			System.out.println(new StringBuffer(">> SHTTP 환경설정 파일을 로드합니다. 경로 : ").append(f.getAbsolutePath()).toString());

			if (lastModifiedInfo > 0L) {
				System.out.println(new StringBuffer(">> 로드 된 SHTTP 환경설정 파일 날짜 : ").append(new Timestamp(lastModifiedInfo)).toString());
				System.out.println(new StringBuffer(">> 변경된 SHTTP 환경설정 파일 날짜  : ").append(new Timestamp(f.lastModified())).toString());
			} else {
				System.out.println(new StringBuffer(">> 최초로 적용하는 SHTTP 환경설정 파일 날짜  : ").append(new Timestamp(f.lastModified())).toString());
			}

			FileInputStream fi = new FileInputStream(f);

			// A fresh object on every load means keys deleted from the file do not survive from
			// the previous load.
			properties = new INIProperties();
			properties.load(fi);

			// The pools are stopped before readDefaultInfo rewrites SocketManager.socketAliveTime
			// and socketPoolSize. They are started again only at the end of a successful load.
			SocketManager.stopPool();
			SafeThreadManager.allStop();
			SafeThreadManager.stopManager();

			// Cleared so that keys from the previous file disappear before the new ones are copied
			// in.
			sharedProperties.clear();

			PropertiesManager.clear();
			// The file path and its canonical parent directory are added before
			// applySharedProperties. Its rewriting pass sees the whole shared set, so other values
			// can draw on these two keys.
			properties.setProperty("PropertiesFilePath", PropertiesFilePath);
			File ff = new File(PropertiesFilePath);
			properties.setProperty("PropertiesPath", ff.getParentFile().getCanonicalPath());
			applySharedProperties(properties);

			// Log settings are read first so the logger exists before the later read methods log.
			readLogInfo(sharedProperties);

			if (LogProvider == 0)
				Logger.logger = new DefaultLogger();
			else
				Logger.logger = new SMLogger();
			Logger.init();

			// The license check must run before readDefaultCryptoInfo, because check_2048 decides
			// whether CertAdvanceEnable is read there.
			SHTTPLicenseCheck.checkLicense(sharedProperties);
			check_2048 = SHTTPLicenseCheck.check_2048;
			readDefaultInfo(sharedProperties);
			// readThridPartyCryptoInfo must choose cryptoPPClass before readDefaultCryptoInfo
			// instantiates it to ask about HSM key management.
			readThridPartyCryptoInfo(sharedProperties);
			readDefaultCryptoInfo(sharedProperties);
			readErrorPageInfo(sharedProperties);

			loadPropertiesTime = System.currentTimeMillis();

			Logger.boot("", "", "Initialize", "환경설정읽기에 성공했습니다.");
			Logger.boot("", "", "property", "[기본 정보 로딩 결과]");
			Logger.boot("", "", "property", new StringBuffer("환경 설정 파일 경로  : ").append(PropertiesFilePath).toString());
			Logger.boot("", "", "property", new StringBuffer("이니텍 SHTTP 홈 디렉토리 : ").append(LordaraSHTTPRootPath).toString());
			Logger.boot("", "", "property", new StringBuffer("ServletRequestWrapper 사용 여부 : ").append(ServletRequestWrapperUse).toString());
			Logger.boot("", "", "property", new StringBuffer("ServletResponseWrapper 사용 여부 : ").append(ServletResponseWrapperUse).toString());
			Logger.boot("", "", "property", new StringBuffer("파라메터 재 조립 수준 : ").append(ParametersRebuildLevel).toString());
			Logger.boot("", "", "property", new StringBuffer("SHTTP 프로토콜  URL 비교 모드 : ").append(HandshakeURLCompareMode).toString());
			Logger.boot("", "", "property", new StringBuffer("클라이언트 모듈 설치 및 로딩 페이지 : ").append(ClientInstallAndLoadingURL).toString());
			Logger.boot("", "", "property", new StringBuffer("서버인증서 경로 : ").append(ServerCertificatePath).toString());
			Logger.boot("", "", "property", new StringBuffer("서버 개인키 경로 : ").append(ServerPrivateKeyPath).toString());
			Logger.boot("", "", "property", new StringBuffer("서버 개인키 비밀번호 암호화 옵션 : ").append(ServerPrivateKeyPasswordEnc).toString());
			// Only the password length is logged, as asterisks. For example, an 8-character
			// password appears as eight stars.
			Logger.boot("", "", "property", new StringBuffer("서버 개인키 비밀번호 : ").append(ServerPrivateKeyPassword == null ? null : makeStar(ServerPrivateKeyPassword.length())).toString());
			Logger.boot("", "", "property", new StringBuffer("암호 알고리즘 코드 : ").append(CryptoAlgorithmCode).toString());
			Logger.boot("", "", "property", new StringBuffer("암호화 모드 코드 : ").append(CipherModeCode).toString());
			Logger.boot("", "", "property", new StringBuffer("패딩 모드 코드 : ").append(PaddingModeCode).toString());
			Logger.boot("", "", "property", new StringBuffer("비대칭키 암호화 알고리즘 : ").append(MSCipherAlg).toString());
			Logger.boot("", "", "property", new StringBuffer("전자서명 알고리즘 : ").append(signatureAlg).toString());
			Logger.boot("", "", "property", new StringBuffer("전자서명 해쉬 알고리즘 : ").append(signatureHashAlg).toString());

			// The stored filters are newline-joined, so newlines are turned back into '|' for a
			// one-line log entry.
			Logger.boot("", "", "property", new StringBuffer("암호화 대상 URL 필터 : ").append(Util.replace(URLFilterInfo, '\n', '|')).toString());
			Logger.boot("", "", "property", new StringBuffer("암호화에서 제외할 URL 필터 : ").append(Util.replace(ExceptedURLFilterInfo, '\n', '|')).toString());
			Logger.boot("", "", "property", new StringBuffer("문자 셋 : ").append(CharacterEncoding).toString());
			Logger.boot("", "", "property", new StringBuffer("별도의 클라이언트 주소 표시 헤더 : ").append(ClientAddrHeader).toString());
			Logger.boot("", "", "property", new StringBuffer("보안 시퀀스 사용 : ").append(CheckSecureSequence).toString());
			Logger.boot("", "", "property", new StringBuffer("WAS Session Hijacking 체크 기능 사용 : ").append(CheckWASSessionHijacking).toString());
			Logger.boot("", "", "property", new StringBuffer("로그 프로바이더 : ").append(LogProvider).toString());
			Logger.boot("", "", "property", new StringBuffer("로그 경로 : ").append(LogPath).toString());
			Logger.boot("", "", "property", new StringBuffer("로그 레벨 : ").append(LogLevel).toString());
			Logger.boot("", "", "property", new StringBuffer("HTTP Request(첨부파일) 용량 제한 : ").append(RequestLimitSize).append(" mb").toString());

			Logger.boot("", "", "property", new StringBuffer("보안세션 유지 시간 : ").append(SecureSessionAliveTime).append(" 분").toString());
			Logger.boot("", "", "property", new StringBuffer("서버 시간 보정 허용 값 : ").append(ServerTimeRevision).append(" ms").toString());
			Logger.boot("", "", "property", new StringBuffer("비 암호화 컨텐츠 요청 주소 정보 : ").append(NotEncryptedContentHost).toString());
			Logger.boot("", "", "property", new StringBuffer("암호화 요청 모드 : ").append(RequestEncryptMode).toString());
			Logger.boot("", "", "property", new StringBuffer("클라이언트 트레이 보여주기 여부 : ").append(ClientTrayIcon).toString());

			Logger.boot("", "", "property", new StringBuffer("클라이언트 최대 연결 수 : ").append(MaxClientConnection).toString());
			Logger.boot("", "", "property", new StringBuffer("보안세션 유지 시간 : ").append(SecureSessionAliveTime).append(" 분").toString());
			Logger.boot("", "", "property", new StringBuffer("서블릿에서 사용할 세션모드 : ").append(ServletSessionMode).toString());
			Logger.boot("", "", "property", new StringBuffer("서블릿에서 사용할 출력모드 : ").append(ServletResponseMode).toString());
			Logger.boot("", "", "property", new StringBuffer("시큐어 시퀀스 버퍼 크기 : ").append(SecureSequenceBufferSize).append(" 개").toString());
			Logger.boot("", "", "property", new StringBuffer("암호화 컨텐츠 캐쉬 안함 헤더 추가 여부 : ").append(EncryptedContentNoCache).toString());
			Logger.boot("", "", "property", new StringBuffer("클라이언트 MAC 정보 전송 여부 : ").append(ClientMACTrans).toString());
			Logger.boot("", "", "property", new StringBuffer("SHTTP 오류 설명 출력 여부 : ").append(SHTTPErrorDescription).toString());
			// Numbers the headers from 1 in the log while indexing the array from 0.
			for (int i = 1; i <= ClientInfoHeaders.length; i++) {
				Logger.boot("", "", "property", new StringBuffer("클라이언트에서 전송하는 헤더 정보[").append(i).append("] : ").append(ClientInfoHeaders[(i - 1)]).toString());
			}
			Logger.boot("", "", "property", new StringBuffer("Exception Throw 모드 : ").append(ExceptionThrowMode).toString());
			Logger.boot("", "", "property", new StringBuffer("모니터링 비밀번호 : ").append(MonitorPassword == null ? null : makeStar(MonitorPassword.length())).toString());
			Logger.boot("", "", "property", new StringBuffer("모니터링 오류시 처리 모드  : ").append(MonitorErrorProcess).toString());
			Logger.boot("", "", "property", new StringBuffer("BMT 모드 : ").append(BMTMode).toString());
			Logger.boot("", "", "property", new StringBuffer("SHTTP Status Code 래핑 여부 : ").append(SHTTPStatusCodeWrapping).toString());
			Logger.boot("", "", "property", new StringBuffer("일반 HTTP 모드 대상 클라이언트 주소 정보 : ").append(ExceptedSHTTPClientAddrs).toString());
			Logger.boot("", "", "property", new StringBuffer("Response Commit 여부 동작 모드 : ").append(IsCommittedFlagMode).toString());
			Logger.boot("", "", "property", new StringBuffer("객체 가비지 컬렉터 사용 : ").append(ObjectGCFlag).toString());
			Logger.boot("", "", "property", new StringBuffer("오류 페이지 정의 개수 : ").append(errorPageUrl.size()).toString());
			Logger.boot("", "", "property", new StringBuffer("보안 세션 클러스트링 모드  : ").append(SecureSessionClusterMode).toString());
			Logger.boot("", "", "property", new StringBuffer("보안 세션 클러스트링 파라메터  : ").append(SecureSessionClusterParam).toString());
			Logger.boot("", "", "property", new StringBuffer("Response Content Header 제어 주체 : ").append(ContentHeaderHandler).toString());
			Logger.boot("", "", "property", new StringBuffer("Response Content Length 모드 : ").append(ContentLengthMode).toString());
			Logger.boot("", "", "property", new StringBuffer("Response Buffer 크기 : ").append(ResponseBufferSize).toString());
			Logger.boot("", "", "property", new StringBuffer("첨부파일 관련 자동 Content-Type 설정 : ").append(AutoContentDisposition).toString());
			Logger.boot("", "", "property", new StringBuffer("Hash 알고리즘 설정 : ").append(HashAlgorithm).toString());
			Logger.boot("", "", "property", new StringBuffer("Plugin 소켓 유효 시간 : ").append(SocketManager.socketAliveTime).toString());
			Logger.boot("", "", "property", new StringBuffer("Plugin 소켓 풀 개수 : ").append(SocketManager.socketPoolSize).toString());

			Logger.boot("", "", "property", new StringBuffer("check_2048 : ").append(check_2048).toString());
			if (check_2048) {
				Logger.boot("", "", "property", new StringBuffer("인증서 매체 관련 처리 (CertAdvanceEnable) : ").append(CertAdvanceEnable).toString());
			}
			Logger.boot("", "", "property", new StringBuffer("NIC 사용 옵션 : ").append(PCInfoUse).toString());
			// PCInfoUse is never null here, since readDefaultInfo reads it with the default "0".
			if (PCInfoUse.equals("1")) {
				Logger.boot("", "", "property", new StringBuffer("NIC Server IP : ").append(PCInfoServerAddr).toString());
				Logger.boot("", "", "property", new StringBuffer("NIC Server Port : ").append(PCInfoServerPort).toString());
				Logger.boot("", "", "property", new StringBuffer("PC조회하는 재시도 횟수 : ").append(PCInfoResearchCnt).toString());
				Logger.boot("", "", "property", new StringBuffer("조회된 정보를 기존 Header정보에 교체하여 전송 여부 : ").append(PCInfoReplace).toString());
			}

			Logger.boot("", "", "property", "[PlusPack 정보 로딩 결과]");

			fi.close();

			// makePrepareInfo needs the certificate and algorithm fields just read. readPlusPack
			// loads the cookie and numbered plug-ins, and makeClientProperties must come last
			// because it reads cookiePPLoadFlag, notEncryptedCookies and the loaded plug-in
			// objects.
			makePrepareInfo();
			readPlusPack(sharedProperties);
			makeClientProperties();

			// Recorded only after the settings and plug-ins have loaded, so an earlier exception
			// leaves the old time and forces a retry.
			lastModifiedInfo = f.lastModified();

			// Existing secure sessions are dropped because the certificate, key or algorithms may
			// have changed.
			SecureSessionPool.allSessionClear();

			// In BMT mode a session for the loopback address is created right away.
			if (BMTMode) {
				SecureSessionPool.generateSession("127.0.0.1");
			}

			Logger.boot("", "", "property", new StringBuffer("확장 암호 모듈 로딩 : ").append(cryptoPPLoadFlag).toString());
			// The details block is logged only when a crypto library path is still set. After a
			// failed load the fallback nulls it, so only the flag line appears.
			if ((cryptoPPLibPath == null) || (cryptoPPLibPath.equals(""))) {
			} else {
				Logger.boot("", "", "property", new StringBuffer("확장 암호 Pluggable Products 이름 : ").append(cryptoPPName).toString());
				Logger.boot("", "", "property", new StringBuffer("확장 암호 Pluggable Products 버전 : ").append(cryptoPPVersion).toString());
				Logger.boot("", "", "property", new StringBuffer("확장 암호 Pluggable Products Library 경로 : ").append(cryptoPPLibPath).toString());
				Logger.boot("", "", "property", new StringBuffer("확장 암호 Pluggable Products Main Class : ").append(cryptoPPMainClass).toString());
				Logger.boot("", "", "property", new StringBuffer("확장 암호 Pluggable Products Init Param : ").append(cryptoPPInitParam).toString());
				Logger.boot("", "", "property", new StringBuffer("확장 암호 Pluggable Products 로딩 결과  : ").append(cryptoPPLoadFlag).toString());
			}
			Logger.boot("", "", "property", new StringBuffer("쿠키 암호화 모듈 로딩 : ").append(cookiePPLoadFlag).toString());
			if ((cookiePPLibPath == null) || (cookiePPLibPath.equals(""))) {
			} else {
				Logger.boot("", "", "property", new StringBuffer("쿠키 Pluggable Products Library 경로 : ").append(cookiePPLibPath).toString());
				Logger.boot("", "", "property", new StringBuffer("쿠키 Pluggable Products Main Class : ").append(cookiePPMainClass).toString());
				Logger.boot("", "", "property", new StringBuffer("쿠키 Pluggable Products Init Param : ").append(cookiePPInitParam).toString());
				Logger.boot("", "", "property", new StringBuffer("쿠키 Pluggable Products NotEncryptedCookies : ").append(notEncryptedCookiesStr).toString());
				Logger.boot("", "", "property", new StringBuffer("쿠키 Pluggable Products 로딩 결과  : ").append(cookiePPLoadFlag).toString());
			}
			// Pools stopped at the start of the load are restarted only on this success path.
			SocketManager.startPool();
			SafeThreadManager.startManager();
			return true;
		} catch (CertificateException e) {
			if (Logger.isFatal()) {
				Logger.fatal("", "", "Initialize", new StringBuffer("Error : 서버 인증서를 읽는 도중 오류가 발생했습니다.(").append(f.getName()).append("), 상세 오류 : ").append(Util.getTraceString(e)).toString());
			} else {
				Logger.boot("", "", "Initialize", new StringBuffer("Error : 서버 인증서를 읽는 도중 오류가 발생했습니다.(").append(f.getName()).append("), 상세 오류 : ").append(Util.getTraceString(e)).toString());
			}
			System.err.println(Util.getTraceString(e));
		}
		catch (Exception e) {
			if (Logger.isFatal()) {
				Logger.fatal("", "", "Initialize", new StringBuffer("Error : 환경설정 파일을 읽는 도중 오류가 발생했습니다.(").append(f.getName()).append("), 상세오류 : ").append(Util.getTraceString(e)).toString());
			} else {
				Logger.boot("", "", "Initialize", new StringBuffer("Error : 환경설정 파일을 읽는 도중 오류가 발생했습니다.(").append(f.getName()).append("), 상세오류 : ").append(Util.getTraceString(e)).toString());
			}
			System.err.println(Util.getTraceString(e));
		}
		return false;
	}

	/**
	 * Builds a string of len asterisks, used to mask secrets in logs and HTML. Zero gives an empty
	 * string.
	 */
	private static String makeStar(int len) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < len; i++) {
			result.append('*');
		}
		return result.toString();
	}

	/**
	 * A non-numeric LogProvider throws and aborts the load. LogPath falls back to the JVM temp
	 * directory, or "." if that is unset.
	 */
	private static void readLogInfo(Properties pro) throws Exception {
		String m_LogProvider = pro.getProperty("LogProvider", "0");
		LogProvider = Integer.parseInt(m_LogProvider);

		LogPath = pro.getProperty("LogPath", System.getProperty("java.io.tmpdir", ".")).trim();

		LogLevel = pro.getProperty("LogLevel", "0");
	}

	/**
	 * Reads the general settings into the static fields, validates some of them, sets the redirect
	 * status message and resets the certificate state, then parses the URL filters. Integer
	 * settings without a try block throw on bad input and abort the whole load.
	 */
	private static void readDefaultInfo(Properties pro) throws Exception {

//# signatureHSMuse
		signaureHSMuse = pro.getProperty("signatureHSMuse", "0");

		// Only "true" or "false" in any case is accepted, and missing means true. Any other value
		// throws and aborts the load.
		String isChangeMode = pro.getProperty("CryptoChangeMode", "true");
		if (isChangeMode.equalsIgnoreCase("true")) {
			INISAFECore.setChangeMode(true);
		} else if (isChangeMode.equalsIgnoreCase("false")) {
			INISAFECore.setChangeMode(false);
		} else {
			throw new IllegalArgumentException("CryptoChangeMode의 설정 값은 true/false를 사용하세요");
		}

		LordaraSHTTPRootPath = pro.getProperty("LordaraSHTTPRootPath", "");

		if (pro.getProperty("ServletRequestWrapper", "0").equals("1")) {
			ServletRequestWrapperUse = true;
		} else {
			ServletRequestWrapperUse = false;
		}

		if (pro.getProperty("ServletResponseWrapper", "0").equals("1")) {
			ServletResponseWrapperUse = true;
		} else {
			ServletResponseWrapperUse = false;
		}

		// An unparsable number here throws, unlike ContentHeaderHandler and the others further
		// down, which fall back to a default.
		String m_ParametersRebuildLevel = pro.getProperty("ParametersRebuildLevel", "1").trim();
		ParametersRebuildLevel = Integer.parseInt(m_ParametersRebuildLevel);

		String m_HandshakeURLCompareMode = pro.getProperty("HandshakeURLCompareMode", "0").trim();
		HandshakeURLCompareMode = Integer.parseInt(m_HandshakeURLCompareMode);

		ClientInstallAndLoadingURL = pro.getProperty("ClientInstallAndLoadingURL", "");
		String m_InstallStatusCode = pro.getProperty("InstallStatusCode");

		if (m_InstallStatusCode != null) {
			m_InstallStatusCode = m_InstallStatusCode.trim();
			InstallStatusCode = Integer.parseInt(m_InstallStatusCode);
		}

		URLFilterInfo = pro.getProperty("URLFilterInfo", "").trim();

		// In contains-compare mode the protocol endpoints are appended as partial filters. For
		// example, "</app/>" becomes
		// "</app/>|</shttp/ping>|</shttp/echo>|</shttp/pong>|</shttp/monitor>". An empty filter is
		// left empty, so it still becomes "*".
		if ((HandshakeURLCompareMode == 1) && (URLFilterInfo.length() > 0)) {
			if (URLFilterInfo.charAt(URLFilterInfo.length() - 1) != '|') {
				URLFilterInfo = new StringBuffer(String.valueOf(URLFilterInfo)).append("|").toString();
			}

			URLFilterInfo = new StringBuffer(String.valueOf(URLFilterInfo)).append("</shttp/ping>|</shttp/echo>|</shttp/pong>|</shttp/monitor>").toString();
		}

		ExceptedURLFilterInfo = pro.getProperty("ExceptedURLFilterInfo", "").trim();
		CharacterEncoding = pro.getProperty("CharacterEncoding", null);
		CharacterEncodingTo = pro.getProperty("CharacterEncodingTo", "").trim();
		// A blank value is stored as null so later code can test for null alone.
		if (CharacterEncodingTo.length() == 0) CharacterEncodingTo = null;
		CheckSecureSequence = pro.getProperty("CheckSecureSequence", "0").trim();
		CheckMsgIntegrity = pro.getProperty("CheckMsgIntegrity", "0").trim();
		ExceptedErrorPageForward = pro.getProperty("ExceptedErrorPageForward", "0").trim();
		SSLUse = pro.getProperty("SSLUse", "1").trim();
		SiteName = pro.getProperty("SiteName", "");
		CheckWASSessionHijacking = pro.getProperty("CheckWASSessionHijacking", "0").trim();
		RequestLimitSize = pro.getProperty("RequestLimitSize", "5").trim();
		ExceptionThrowMode = pro.getProperty("ExceptionThrowMode", "1").trim();
		MonitorPassword = pro.getProperty("MonitorPassword", null);
		String m_MonitorErrorProcess = pro.getProperty("MonitorErrorProcess", "0").trim();
		MonitorErrorProcess = Integer.parseInt(m_MonitorErrorProcess);

		String m_SecureSessionAliveTime = pro.getProperty("SecureSessionAliveTime", "10").trim();
		SecureSessionAliveTime = Integer.parseInt(m_SecureSessionAliveTime);

		ServletSessionMode = pro.getProperty("ServletSessionMode", "0").trim();

		// Session mode "1" forces the WAS hijacking check off. Any other value is normalized to
		// "0".
		if (ServletSessionMode.equals("1")) {
			CheckWASSessionHijacking = "0";
		} else {
			ServletSessionMode = "0";
		}

		// Only an exact "0", untrimmed, gives mode 0; anything else, including " 0", gives 1.
		String m_ServletResponseMode = pro.getProperty("ServletResponseMode", "1");
		if (m_ServletResponseMode.equals("0")) {
			ServletResponseMode = 0;
		} else {
			ServletResponseMode = 1;
		}

		String m_ServerTimeRevision = pro.getProperty("ServerTimeRevision", "0").trim();
		ServerTimeRevision = Integer.parseInt(m_ServerTimeRevision);

		String m_EncryptedContentNoCache = pro.getProperty("EncryptedContentNoCache", "0").trim();
		if (m_EncryptedContentNoCache.equals("1"))
			EncryptedContentNoCache = true;
		else {
			EncryptedContentNoCache = false;
		}

		HandshakeCookie = pro.getProperty("HandshakeCookie", null);

		if (HandshakeCookie != null) {
			HandshakeCookie = HandshakeCookie.trim();
			if ((HandshakeCookie.equals("0")) || (HandshakeCookie.equals(""))) {
				HandshakeCookie = null;
			}
		}

//# Client MAC 정보 전송 기능 설정
		ClientMACTrans = pro.getProperty("ClientMACTrans", null);

		// Normalized to null for a missing, blank or "0" value, and to "1" for anything else. For
		// example, "yes" becomes "1".
		if (ClientMACTrans != null) {
			ClientMACTrans = ClientMACTrans.trim();
			if ((ClientMACTrans.equals("0")) || (ClientMACTrans.equals(""))) {
				ClientMACTrans = null;
			} else
				ClientMACTrans = "1";
		}

		String m_SHTTPErrorDescription = pro.getProperty("SHTTPErrorDescription", "1").trim();
		if (m_SHTTPErrorDescription.equals("1"))
			SHTTPErrorDescription = true;
		else {
			SHTTPErrorDescription = false;
		}

		// The status message at index 0 refreshes to ClientInstallAndLoadingURL after one second
		// and redirects with the current location as the url parameter. The description flag adds
		// notice text. It depends on ClientInstallAndLoadingURL having been read above.
		if (SHTTPErrorDescription) {
			StatusDictionary.messages[0] = new StringBuffer("<meta http-equiv='Refresh' content='1; URL=").append(ClientInstallAndLoadingURL).append("'><script language='javascript'>location.href='").append(ClientInstallAndLoadingURL).append("?url='+escape(location.href);</script>")
				.append("SFilter Notice(900) : 세션이 초기화 되어 Master Secret 을 찾을 수 없습니다. 보안 헨드쉐이킹을 다시 시도하십시오.<br>").toString();
		}
		else {
			StatusDictionary.messages[0] = new StringBuffer("<meta http-equiv='Refresh' content='1; URL=").append(ClientInstallAndLoadingURL).append("'><script language='javascript'>location.href='").append(ClientInstallAndLoadingURL).append("?url='+escape(location.href);</script>").toString();
		}

		String m_SecureSequenceBufferSize = pro.getProperty("SecureSequenceBufferSize", "50").trim();
		SecureSequenceBufferSize = Integer.parseInt(m_SecureSequenceBufferSize);

		// BMT mode comes after those settings were read so that it overrides them. It turns the
		// sequence check off and sets the session alive time to 60000, which later makes
		// CertCacheTime 3600000.
		String bmtMode = pro.getProperty("BMTMode", "0").trim();
		if (bmtMode.equals("1")) {
			BMTMode = true;
			CheckSecureSequence = "0";
			SecureSessionAliveTime = 60000;
		} else {
			BMTMode = false;
		}

		String m_SHTTPStatusCodeWrapping = pro.getProperty("SHTTPStatusCodeWrapping", "0").trim();
		if (m_SHTTPStatusCodeWrapping.equals("1"))
			SHTTPStatusCodeWrapping = true;
		else {
			SHTTPStatusCodeWrapping = false;
		}

		ExceptedSHTTPClientAddrs = pro.getProperty("ExceptedSHTTPClientAddrs", null);
		// A blank value is treated as missing, so the list is either null or the '|'-split parts.
		if ((ExceptedSHTTPClientAddrs != null) && (ExceptedSHTTPClientAddrs.trim().equals(""))) {
			ExceptedSHTTPClientAddrs = null;
		}

		if (ExceptedSHTTPClientAddrs != null)
			ExceptedSHTTPClientAddrList = Util.split(ExceptedSHTTPClientAddrs, '|');
		else {
			ExceptedSHTTPClientAddrList = null;
		}

		IsCommittedFlagMode = pro.getProperty("IsCommittedFlagMode", "0");
		NotEncryptedContentHost = pro.getProperty("NotEncryptedContentHost", null);
		RequestEncryptMode = pro.getProperty("RequestEncryptMode", "0").trim();
		ClientTrayIcon = pro.getProperty("ClientTrayIcon", "1").trim();

		// Parse failures fall back to 0 here, not to the file default "1".
		String m_ContentHeaderHandler = pro.getProperty("ContentHeaderHandler", "1").trim();
		try {
			ContentHeaderHandler = Integer.parseInt(m_ContentHeaderHandler);
		} catch (Exception e) {
			ContentHeaderHandler = 0;
		}

		String m_ContentLengthMode = pro.getProperty("ContentLengthMode", "1").trim();
		try {
			ContentLengthMode = Integer.parseInt(m_ContentLengthMode);
		} catch (Exception e) {
			ContentLengthMode = 1;
		}

		String m_ResponseBufferSize = pro.getProperty("ResponseBufferSize", "-1").trim();
		try {
			ResponseBufferSize = Integer.parseInt(m_ResponseBufferSize);
		} catch (Exception e) {
			ResponseBufferSize = -1;
		}

		String m_AutoContentDisposition = pro.getProperty("AutoContentDisposition", "0").trim();
		if (m_AutoContentDisposition.equals("1"))
			AutoContentDisposition = true;
		else {
			AutoContentDisposition = false;
		}

		String m_MaxClientConnection = pro.getProperty("MaxClientConnection", "2").trim();
		try {
			MaxClientConnection = Integer.parseInt(m_MaxClientConnection);
		} catch (Exception e) {
			MaxClientConnection = 2;
		}

		String m_ObjectGarbageCollector = pro.getProperty("ObjectGarbageCollector", "1").trim();
		if (m_ObjectGarbageCollector.equals("1"))
			ObjectGCFlag = true;
		else {
			ObjectGCFlag = false;
		}

		// A non-numeric cluster mode throws and aborts the load.
		String m_SecureSessionClusterMode = pro.getProperty("SecureSessionClusterMode", "0").trim();
		SecureSessionClusterMode = Integer.parseInt(m_SecureSessionClusterMode);
		SecureSessionClusterParam = pro.getProperty("SecureSessionClusterParam", "").trim();

		ClientAddrHeader = pro.getProperty("ClientAddrHeader", null);

		// These static fields are written while the socket pool is stopped, and the restart at the
		// end of the load uses them.
		String m_socketAliveTime = pro.getProperty("SocketManager.SocketAliveTime", "20").trim();
		SocketManager.socketAliveTime = Integer.parseInt(m_socketAliveTime);

		String m_socketPoolSize = pro.getProperty("SocketManager.SocketPoolSize", "5").trim();
		SocketManager.socketPoolSize = Integer.parseInt(m_socketPoolSize);

		// When the key is missing the array is left as it is.
		String ClientInfoHeaders_tmp = pro.getProperty("ClientInfoHeaders", null);

		if (ClientInfoHeaders_tmp != null) {
			ClientInfoHeaders = Util.split(ClientInfoHeaders_tmp, '|');
		}

//# PCInfo start
		PCInfoUse = pro.getProperty("PCInfoUse", "0");
		PCInfoServerAddr = pro.getProperty("PCInfoServerAddr", null);
		PCInfoServerPort = pro.getProperty("PCInfoServerPort", "80");
		PCInfoResearchCnt = pro.getProperty("PCInfoResearchCnt", "3");
		PCInfoReplace = pro.getProperty("PCInfoReplace", "0");
		PCInfoRetryPolicy = pro.getProperty("PCInfoRetryPolicy", "0");
		PCInfoRetryCnt = pro.getProperty("PCInfoRetryCnt", "3");
		IsDisPCInfoMsg = pro.getProperty("IsDisPCInfoMsg", "0");
		PCInfoFailMsg = pro.getProperty("PCInfoFailMsg", "");
		PCInfoFailMsgEng = pro.getProperty("PCInfoFailMsgEng", "");
		PCInfoMsgEncoding = pro.getProperty("PCInfoMsgEncoding", null);
		PCInfoWithFDS = pro.getProperty("PCInfoWithFDS", "0");
//# PCInfo end

		CertReqURLMap.clear();
		CertReqURLList = null;
		CertReqURLCompareMode = "0";
		CertCacheTime = (SecureSessionAliveTime * 60);
		CertPolicyCacheMode = "0";
		CertSessionGroupID = null;
		CertPolicy.clear();
		CACertStore.clear();
		CertOIDStore.reset();
		sharedAttribute.clear();

		// Run last so the filter text, including any protocol entries appended above, is final.
		parseURLFilterInfo();
	}

	/**
	 * Instantiates the current crypto class to learn whether it manages keys itself, then loads
	 * the server certificate and private key, and reads the algorithm settings. If instantiation
	 * fails it returns at once, and every field set here keeps its previous value.
	 */
	private static void readDefaultCryptoInfo(Properties pro) throws Exception {

		SHTTPCryptoInterface ci = null;
		CryptoUtil cu = new CryptoUtil();

		// 개인키 비밀번호 복호화용 IV (placeholder)
		byte[] iv = new byte[17];

		// 개인키 비밀번호 복호화용 키 (placeholder)
		byte[] sk = new byte[17];

		// The two byte arrays declared above are passed to decryptWithPassword as key and IV when
		// the configured password is marked encrypted.
		try {
			ci = (SHTTPCryptoInterface) cryptoPPClass.newInstance();
		} catch (Exception e) {
			System.err.println(new StringBuffer("암호화 객체 인스턴스를 생성하는 도중 오류가 발생했습니다. Class : ").append(cryptoPPClass.getName()).toString());
			e.printStackTrace();
			return;
		}

		// When the crypto module manages the private key, failures loading the certificate or key
		// files are logged as warnings instead of failing.
		boolean hsmFlag = ci.isPrivateKeyManagement();
		try {
			ServerCertificatePath = pro.getProperty("ServerCertificatePath", "").trim();
			File f = new File(ServerCertificatePath);

//# 인증서 파일이 있거나 HSM 미사용 시 파일에서 인증서 로드
			if ((f.exists()) || (!hsmFlag)) {
				X509ServerCert = x509CertificateInfo.loadCertificate(new FileInputStream(ServerCertificatePath));
				// ServerCert is derived from the certificate's DER bytes encoded in Base64.
				ServerCert = new String(Base64Util.encode(X509ServerCert.getEncoded()));
			}
		} catch (Exception e) {
			if (!hsmFlag) {
				System.err.println(new StringBuffer("[ERROR] 서버 인증서 파일(").append(ServerCertificatePath).append(") 로드에 실패했습니다.").toString());
				System.err.println(new StringBuffer("[ERROR] 상세 내용 : ").append(Util.getTraceString(e)).toString());
				throw e;
			}
			System.out.println(new StringBuffer("[WARN] HSM 내부에서 인증서를 관리하고 있으므로, 서버 인증서 파일(").append(ServerCertificatePath).append(") 로드 과정에서 생긴 오류는 무시합니다.").toString());
			System.out.println(new StringBuffer("[WARN] 상세 내용 : ").append(Util.getTraceString(e)).toString());
		}
		try {
			ServerPrivateKeyPath = pro.getProperty("ServerPrivateKeyPath", "").trim();
			ServerPrivateKeyPassword = pro.getProperty("ServerPrivateKeyPassword", "").trim();
			ServerPrivateKeyPasswordEnc = pro.getProperty("ServerPrivateKeyPasswordEnc", "0").trim();

			// The configured text is Base64-decoded and decrypted. The first 20 bytes of the
			// result are dropped and the rest is the password; for example, a 28-byte result gives
			// an 8-byte password.
			if (ServerPrivateKeyPasswordEnc.equals("1")) {
				Logger.debug("", "", "", "암호화된 서버 개인키 비밀번호 복호화 수행.");
				byte[] dec = cu.decryptWithPassword(sk, iv, Base64Util.decode(ServerPrivateKeyPassword.getBytes()));
				if (dec == null) {
					Logger.error("", "", "", new StringBuffer("암호화된 서버 개인키 비밀번호 복호화 실패. ServerPrivateKeyPasswordEnc : ").append(ServerPrivateKeyPasswordEnc).append(", ServerPrivateKeyPassword : ").append(makeStar(ServerPrivateKeyPassword.length())).toString());
					privateKey = null;
					// Returning here, or at the key-load error below, also skips the algorithm
					// settings after this block, so they keep their previous values.
					return;
				}

				// A decrypted result shorter than 20 bytes makes this array size negative. The
				// exception reaches the catch that ignores errors, and the key is left as it was.
				byte[] decpassword = new byte[dec.length - 20];
				System.arraycopy(dec, 20, decpassword, 0, dec.length - 20);
				useServerPrivateKeyPassword = new String(decpassword);
			} else {
				useServerPrivateKeyPassword = ServerPrivateKeyPassword;
			}

			// An empty path or empty password sets the key to null without trying to load a file.
			if ((ServerPrivateKeyPath.equals("")) || (useServerPrivateKeyPassword.equals(""))) {
				privateKey = null;
			} else
			{
				try {
					privateKey = INIHandlerKeyPair.loadPrivateKey(ServerPrivateKeyPath, useServerPrivateKeyPassword);
				} catch (Exception kpe) {
					if (!hsmFlag) {
						Logger.error("", "", "", new StringBuffer("[ERROR] 개인키 파일(").append(ServerPrivateKeyPath).append(")을 로드하는 도중 오류가 발생했습니다. 개인키 파일을 확인하십시오.").toString());
						Logger.error("", "", "", new StringBuffer("[ERROR] 상세 내용 : ").append(Util.getTraceString(kpe)).toString());
						privateKey = null;
						return;
					}
					Logger.warn("", "", "", new StringBuffer("[WARN] HSM 내부에서 개인키를 관리하고 있으므로, 개인키 파일(").append(ServerPrivateKeyPath).append(") 로드 과정에서 생긴 오류는 무시합니다.").toString());
					Logger.warn("", "", "", new StringBuffer("[WARN] 상세 내용 : ").append(Util.getTraceString(kpe)).toString());
				}
			}
		}
		catch (Exception e) {
//# 오류 무시
		}
		CryptoAlgorithmCode = pro.getProperty("CryptoAlgorithmCode", null);
		CipherModeCode = pro.getProperty("CipherModeCode", null);
		PaddingModeCode = pro.getProperty("PaddingModeCode", null);

		// The default "01" maps to MD5 in getHashAlgorimCode.
		HashAlgorithm = pro.getProperty("HashAlgorithm", "01").trim();

		// These defaults are full names, not codes. The getters below return them through their
		// last return: for example "RSA15" matches neither "01" nor "02" and still gives "RSA15".
		MSCipherAlg = pro.getProperty("MSCipherAlg", "RSA/ECB/PKCS1Padding").trim();
		signatureAlg = pro.getProperty("SignatureAlg", "RSA15").trim();
		signatureHashAlg = pro.getProperty("SignatureHashAlg", "SHA1").trim();
//# CERT ADVANCE START
		if (check_2048) {
			CertAdvanceEnable = pro.getProperty("CertAdvanceEnable", "0").trim();
		}
//# CERT ADVANCE END
	}

	/**
	 * Turns URLFilterInfo into exact filters written {x} and partial filters written <x>, and sets
	 * the excluded-URL list. For example "{/a.jsp}|</b/>|x" gives full ["/a.jsp"], partial ["/b/"]
	 * and URLFilterInfo "{/a.jsp}\n</b/>", with "x" warned about. If every entry is invalid,
	 * URLFilterInfo becomes "" rather than "*", so isEncryptPage then matches only protocol URLs.
	 */
	public static void parseURLFilterInfo() {
		String stmp;
		if ((URLFilterInfo == null) || (URLFilterInfo.equals("")))
		{
			// An empty filter means encrypt every page, because isEncryptPage returns true for
			// "*".
			URLFilterInfo = "*";
			FullURLFilters = new String[0];
			PartURLFilters = new String[0];
		}
		else {
			// '|' and newline are both accepted as separators, and everything is lowercased so
			// that matching the lowercased URI is case-insensitive.
			URLFilterInfo = Util.replace(URLFilterInfo, '|', '\n').toLowerCase();

			String[] URLFilters = Util.split(URLFilterInfo, '\n');

			Vector f_arr = new Vector();
			Vector p_arr = new Vector();
			URLFilterInfo = "";
			for (int i = 0; i < URLFilters.length; i++) {
				// Three characters is the shortest valid entry, one character inside brackets such
				// as "<a>".
				if (URLFilters[i].length() < 3)
					Logger.warn("", "", "property", new StringBuffer("올바르지 않은 암호화 대상 URL Filter 정보 : ").append(URLFilters[i]).toString());
				else if ((URLFilters[i].charAt(0) == '<') && (URLFilters[i].charAt(URLFilters[i].length() - 1) == '>')) {
					stmp = URLFilters[i].substring(1, URLFilters[i].length() - 1);
					p_arr.addElement(stmp);
					URLFilterInfo = new StringBuffer(String.valueOf(URLFilterInfo)).append("<").append(stmp).append(">\n").toString();
				} else if ((URLFilters[i].charAt(0) == '{') && (URLFilters[i].charAt(URLFilters[i].length() - 1) == '}')) {
					stmp = URLFilters[i].substring(1, URLFilters[i].length() - 1);
					f_arr.addElement(stmp);
					URLFilterInfo = new StringBuffer(String.valueOf(URLFilterInfo)).append("{").append(stmp).append("}\n").toString();
				} else {
					Logger.warn("", "", "property", new StringBuffer("올바르지 않은 암호화 대상 URL Filter 정보 : ").append(URLFilters[i]).toString());
				}
			}

			// A trailing newline is present exactly when at least one valid entry was appended.
			if ((URLFilterInfo.length() == 0) || (URLFilterInfo.charAt(URLFilterInfo.length() - 1) != '\n')) {
				FullURLFilters = new String[0];
				PartURLFilters = new String[0];
			} else {
				URLFilterInfo = URLFilterInfo.substring(0, URLFilterInfo.length() - 1);

				if (f_arr.size() > 0) {
					FullURLFilters = new String[f_arr.size()];
					for (int i = 0; i < f_arr.size(); i++) {
						FullURLFilters[i] = ((String) f_arr.elementAt(i));
					}

				}
				else {
					FullURLFilters = new String[0];
				}

				if (p_arr.size() > 0) {
					PartURLFilters = new String[p_arr.size()];
					for (int i = 0; i < p_arr.size(); i++) {
						PartURLFilters[i] = ((String) p_arr.elementAt(i));
					}

				}
				else {
					PartURLFilters = new String[0];
				}

			}

		}

		// "*" switches to all-HTTP mode with no exclusion list. Other entries are split on '|'
		// without lowercasing; isEncryptPage lowercases each one when it compares.
		if ((ExceptedURLFilterInfo != null) && (ExceptedURLFilterInfo.equals("*"))) {
			allHTTPMode = true;
			ExceptedURLFilters = null;
		}
		else if ((ExceptedURLFilterInfo != null) && (!ExceptedURLFilterInfo.equals(""))) {
			allHTTPMode = false;
			ExceptedURLFilters = Util.split(ExceptedURLFilterInfo, '|');
		}
		else {
			allHTTPMode = false;
			ExceptedURLFilters = null;
		}
	}

	/**
	 * Reads every property whose name starts with "ErrorCode." into errorPageUrl, keyed by the
	 * rest of the name. For example ErrorCode.404=/err.jsp maps "404" to "/err.jsp". The map is
	 * cleared first so removed codes disappear.
	 */
	private static void readErrorPageInfo(Properties pro) throws Exception {
		errorPageUrl.clear();

		Enumeration names = pro.propertyNames();
		if (names != null) {
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				if ((name == null) || (name.indexOf("ErrorCode.") != 0)) continue;
				String code = name.substring("ErrorCode.".length());
				String url = pro.getProperty(name);

				errorPageUrl.put(code, url);
			}
		}
	}

	/**
	 * Builds ServerCipherSpec as name=value pairs: the URL-encoded certificate, then the crypto,
	 * mode, padding and hash codes, then an optional handshake cookie, CertAdvanceEnable and the
	 * three asymmetric settings, with a trailing '&'. If the crypto class cannot be instantiated,
	 * or no certificate is available at all, it returns early and the previous spec stays.
	 */
	public static void makePrepareInfo()
	{
		SHTTPCryptoInterface ci = null;
		try {
			ci = (SHTTPCryptoInterface) cryptoPPClass.newInstance();
		} catch (Exception e) {
			Logger.error("", "", "", new StringBuffer("암호화 객체 인스턴스를 생성하는 도중 오류가 발생했습니다. Class : ").append(cryptoPPClass.getName()).toString());
			e.printStackTrace();
			return;
		}

		boolean hsmFlag = ci.isPrivateKeyManagement();

		hsmFlag = true;

		StringBuffer buf = new StringBuffer();
		buf.append("ServerCert=");
		if (hsmFlag)
		{
			// With a session open, a certificate held by the module replaces the file certificate;
			// a null result keeps the file one. Any exception in this block is swallowed, which
			// can leave "ServerCert=" with no value.
			if (ci.openSession(cryptoPPInitParam)) {
				try {
					X509Certificate hsmCert = ci.getCertificate();
					if (hsmCert != null) X509ServerCert = hsmCert;
					Logger.boot("", "", "crypto", "HSM 내부에서 관리하는 서버 인증서를 사용합니다.");
					ServerCert = new String(Base64Util.encode(X509ServerCert.getEncoded()));
					buf.append(URLEncoder.encode(ServerCert));

					// When the module's product name contains a particular marker, the init-param
					// file is read as properties. Its HSMServerAddress is split on commas, and a
					// missing value gives a single local default entry.
					if (ci.getProductName().indexOf("Paccel") > -1) {
						hsmPro = new INIProperties();
						FileInputStream hsmf = new FileInputStream(new File(cryptoPPInitParam));
						hsmPro.load(hsmf);
						String tmp = hsmPro.getProperty("HSMServerAddress");
						if ((tmp == null) || (tmp.equals(""))) {
							hsm_ServerAddr = new String[1];
							hsm_ServerAddr[0] = "127.0.0.1:5000";
						}
						else {
							hsm_ServerAddr = tmp.split(",");
						}

						for (int i = 0; i < hsm_ServerAddr.length; i++)
							Logger.boot("", "", "property", new StringBuffer("HSMServerAddress[").append(i).append("] : ").append(hsm_ServerAddr[i]).toString());
					}
				}
				catch (Exception e) {
				}
				// The session is closed whether or not the block above threw, since the catch
				// swallows errors.
				ci.closeSession();
			} else {
				Logger.boot("", "", "crypto", "보안 핸드쉐이킹을 위한 정책 정보 생성 중 Crypto 모듈과의 세션 연결에 실패했습니다.");
				// If no session can be opened, the certificate loaded from file is used. Without
				// one the spec cannot be built.
				if (ServerCert == null) {
					Logger.fatal("", "", "crypto", "파일로 존재하는 인증서도 설정된 것이 없으므로 보안 서비스를 정상적으로 진행 할 수 없습니다.");
					return;
				}
				Logger.boot("", "", "crypto", "파일로 존재하는 서버 인증서를 사용합니다.");
				buf.append(URLEncoder.encode(ServerCert));
			}
		} else {
			Logger.boot("", "", "crypto", "파일로 존재하는 서버 인증서를 사용합니다.");
			buf.append(URLEncoder.encode(ServerCert));
		}
		buf.append("&");

		buf.append("CryptoAlgorithmCode=");
		buf.append(CryptoAlgorithmCode);
		buf.append("&");
		buf.append("CipherModeCode=");
		buf.append(CipherModeCode);
		buf.append("&");
		buf.append("PaddingModeCode=");
		buf.append(PaddingModeCode);
		buf.append("&");
		buf.append("HashAlgorithm=");
		buf.append(HashAlgorithm);

		// The handshake cookie pair is added only when a cookie is configured; the '&' before
		// CertAdvanceEnable is added either way.
		if ((HandshakeCookie != null) && (!HandshakeCookie.equals(""))) {
			buf.append("&HandshakeCookie=");
			buf.append(HandshakeCookie);
		}
		buf.append("&");
		buf.append("CertAdvanceEnable=");
		buf.append(CertAdvanceEnable);
		buf.append("&");
		buf.append("MSCipherAlg=");
		buf.append(MSCipherAlg);
		buf.append("&");
		buf.append("SignatureAlg=");
		buf.append(signatureAlg);
		buf.append("&");
		buf.append("SignatureHashAlg=");
		buf.append(signatureHashAlg);
		buf.append("&");
		ServerCipherSpec = buf.toString();
	}

	/**
	 * Builds ClientProperties with '&'-joined pairs. The filters are sent as newline-separated,
	 * URL-encoded text, and optional parts are included only when set: tray icon, BMT, MAC,
	 * encoding, cookie plug-in, certificate request URLs, plug-in properties and PC info.
	 */
	public static void makeClientProperties() {
		// URLFilterInfo is already newline-joined after parsing, so this replace changes it only
		// if parsing was skipped. The excluded filter text still uses '|'.
		String urlFilter = Util.replace(URLFilterInfo, '|', '\n');
		String exUrlFilter = Util.replace(ExceptedURLFilterInfo, '|', '\n');
		StringBuffer buf = new StringBuffer();

		buf.append("URLFilterInfo=");
		buf.append(URLEncoder.encode(urlFilter));
		buf.append("&ExceptedURLFilterInfo=");
		buf.append(URLEncoder.encode(exUrlFilter));
		buf.append("&RequestLimitSize=");
		buf.append(RequestLimitSize);

		if ((NotEncryptedContentHost != null) && (!NotEncryptedContentHost.equals(""))) {
			buf.append("&NotEncryptedContentHost=");
			buf.append(URLEncoder.encode(NotEncryptedContentHost));
		}

		buf.append("&RequestEncryptMode=");
		buf.append(RequestEncryptMode);

		if (ClientTrayIcon != null) {
			buf.append("&ClientTrayIcon=");
			buf.append(ClientTrayIcon);
		}

		if (BMTMode) buf.append("&BMTMode=1");

		if (ClientMACTrans != null) {
			buf.append("&ClientMACTrans=");
			buf.append(ClientMACTrans);
		}

		buf.append("&SecureSessionAliveTime=");
		buf.append(SecureSessionAliveTime);
		if (CharacterEncoding != null) {
			buf.append("&CharacterEncoding=");
			buf.append(CharacterEncoding);
		}

		// Cookie plug-in data is sent only when it loaded. Each excluded cookie name is
		// URL-encoded, and joined with "%0A", an encoded newline.
		if (cookiePPLoadFlag) {
			buf.append("&CookieEncryptMode=");
			buf.append(cookiePPInitParam);
			buf.append("&NotEncryptedCookies=");

			if (notEncryptedCookies != null) {
				for (int i = 0; i < notEncryptedCookies.length; i++) {
					// With a CharacterEncoding set, names are encoded in it. An unsupported name
					// makes the encoder throw, and the one-argument encode, which uses the
					// platform default, is used instead.
					if (CharacterEncoding == null)
						buf.append(URLEncoder.encode(notEncryptedCookies[i]));
					else {
						try {
							buf.append(URLEncoder.encode(notEncryptedCookies[i], CharacterEncoding));
						} catch (Exception ex) {
							buf.append(URLEncoder.encode(notEncryptedCookies[i]));
						}
					}
					if (i < notEncryptedCookies.length - 1)
						buf.append("%0A");
				}
			}
		}

		if (CertReqURLMap.size() > 0) {
			// CertReqURLList is built here, so isCertPage's prefix mode sees the current URLs only
			// after this method has run.
			CertReqURLList = ((String[]) CertReqURLMap.keySet().toArray(new String[0]));

			buf.append("&CertReqURLList=");
			for (int i = 0; i < CertReqURLList.length; i++) {
				buf.append(URLEncoder.encode(CertReqURLList[i]));
				if (i < CertReqURLList.length - 1)
					buf.append("%0A");
			}
			if (CertReqURLCompareMode == null)
				CertReqURLCompareMode = "0";
			if (CertPolicyCacheMode == null) {
				CertPolicyCacheMode = "0";
			}
			buf.append("&CertReqURLCompareMode=");
			buf.append(URLEncoder.encode(CertReqURLCompareMode));
			buf.append("&CertCacheTime=");
			buf.append(CertCacheTime);

			buf.append("&CertPolicyCacheMode=");
			buf.append(CertPolicyCacheMode);
			if ((CertSessionGroupID != null) && (!CertSessionGroupID.equals(""))) {
				buf.append("&CertSessionGroupID=");
				buf.append(URLEncoder.encode(CertSessionGroupID));
			}
		}

		// Each loaded numbered plug-in can add its own pairs. A null map is skipped, and a null
		// value still adds the name followed by "=".
		for (int i = 0; i < etcPPLoadFlag.length; i++) {
			if (etcPPLoadFlag[i]) {
				Map nvSet = etcPPStaticObject[i].getClientProperties();

				if (nvSet == null) continue;
				Object[] names = nvSet.keySet().toArray();
				if (names == null) continue;
				for (int j = 0; j < names.length; j++) {
					Object value = nvSet.get(names[j]);

					buf.append("&");
					buf.append(URLEncoder.encode(names[j].toString()));
					buf.append("=");
					if (value != null) {
						buf.append(URLEncoder.encode(value.toString()));
					}
				}
			}
		}

//# PCInfo start
		buf.append("&PCInfoUse=");
		buf.append(PCInfoUse);
		if (PCInfoUse.equals("1")) {
			buf.append("&PCInfoServerAddr=");
			buf.append(PCInfoServerAddr);
			buf.append("&PCInfoServerPort=");
			buf.append(PCInfoServerPort);
			buf.append("&PCInfoResearchCnt=");
			buf.append(PCInfoResearchCnt);
			buf.append("&PCInfoReplace=");
			buf.append(PCInfoReplace);
		}

		// Stored, and logged in full at boot level.
		ClientProperties = buf.toString();

		Logger.boot("", "", "property", new StringBuffer("클라이언트 환경 설정 : ").append(ClientProperties).toString());
	}

	/**
	 * Reads the PluggableProducts.Crypto keys. A plug-in stays active only if it is enabled with
	 * "1", its library loads, and both its configured ProductName and ProductVersion are non-empty
	 * and equal to what the class reports. Otherwise every crypto plug-in field is reset to
	 * DefaultCryptoImpl, so cryptoPPClass is never null afterwards.
	 */
	private static void readThridPartyCryptoInfo(Properties pro) throws Exception {
		cryptoPPLibPath = pro.getProperty("PluggableProducts.Crypto.LibraryPath");

		if (pro.getProperty("PluggableProducts.Crypto.ClassOverLoad", "0").equals("1"))
			cryptoPPClassOverload = true;
		else {
			cryptoPPClassOverload = false;
		}

		cryptoPPMainClass = pro.getProperty("PluggableProducts.Crypto.MainClass");
		cryptoPPInitParam = pro.getProperty("PluggableProducts.Crypto.InitParam");

		try
		{
			// An init param containing '/' or '\' that names an existing file is replaced by its
			// canonical path. Errors leave the raw value.
			if ((cryptoPPInitParam != null) && (cryptoPPInitParam.length() > 0) && ((cryptoPPInitParam.indexOf('/') >= 0) || (cryptoPPInitParam.indexOf('\\') >= 0)))
			{
				File ftmp = new File(cryptoPPInitParam);
				if (ftmp.exists())
					cryptoPPInitParam = ftmp.getCanonicalPath();
			}
		}
		catch (Exception e)
		{
		}

		String enabled = pro.getProperty("PluggableProducts.Crypto.Enabled");
		// Reset before each attempt so a plug-in loaded last time does not stay flagged when it is
		// now disabled.
		cryptoPPLoadFlag = false;
		if ((enabled != null) && (enabled.trim().equals("1")))
		{
			cryptoPP = new ThirdPartyClassLoader(cryptoPPLibPath, cryptoPPClassOverload);

			cryptoPPLoadFlag = cryptoPP.load();
			Logger.debug("", "", "", new StringBuffer("cryptoPPLoadFlag :: ").append(cryptoPPLoadFlag).toString());
			if (cryptoPPLoadFlag) {
				cryptoPPClass = cryptoPP.loadClass(cryptoPPMainClass);
			}

			if (cryptoPPClass != null) {
				String pname = pro.getProperty("PluggableProducts.Crypto.ProductName");
				String pversion = pro.getProperty("PluggableProducts.Crypto.ProductVersion");

				if ((pname == null) || (pname.equals(""))) {
					Logger.error("", "", "property", "Crypto Pluggable Products 에 ProductName 속성이 설정되지 않아 모듈을 로딩하지 않습니다.");
					cryptoPPLoadFlag = false;
				}
				if ((pversion == null) || (pversion.equals(""))) {
					Logger.error("", "", "property", "Crypto Pluggable Products 에 ProductVersion 속성이 설정되지 않아 모듈을 로딩하지 않습니다.");
					cryptoPPLoadFlag = false;
				}

				try {
					// The class is instantiated to read its real name and version. If that throws,
					// both become empty, which fails the comparison with any configured value
					// below.
					SHTTPCryptoInterface ci = (SHTTPCryptoInterface) cryptoPPClass.newInstance();
					cryptoPPName = ci.getProductName();
					cryptoPPVersion = ci.getProductVersion();
				} catch (Exception e) {
					cryptoPPName = "";
					cryptoPPVersion = "";
				}

				// Null settings were already flagged above and are not compared here.
				if ((pname != null) && !pname.equals(cryptoPPName)) {
					Logger.error("", "", "property", new StringBuffer("Crypto Pluggable Products 에 ProductName 속성이 실제 라이브러리에 설정된 이름과 달라 모듈을 로딩하지 않습니다.(Library Name : ").append(cryptoPPName).append(", 사용자 설정 : ").append(pname).append(")").toString());

					cryptoPPLoadFlag = false;
				}
				if ((pversion != null) && !pversion.equals(cryptoPPVersion)) {
					Logger.error("", "", "property", new StringBuffer("Crypto Pluggable Products 에 ProductVersion 속성이 실제 라이브러리에 설정된 버전과 달라 모듈을 로딩하지 않습니다.(Library Version : ").append(cryptoPPVersion).append(", 사용자 설정 : ").append(pversion).append(")").toString());

					cryptoPPLoadFlag = false;
				}
			}

		}

		// The fallback clears the plug-in path, main class, init param and loader, and takes the
		// name and version from the default implementation.
		if (!cryptoPPLoadFlag) {
			cryptoPPLibPath = null;
			cryptoPPMainClass = null;
			cryptoPPInitParam = null;
			cryptoPP = null;
			DefaultCryptoImpl dci = new DefaultCryptoImpl();
			cryptoPPName = dci.getProductName();
			cryptoPPVersion = dci.getProductVersion();

			Class defaultClass = defaultCryptoClass;

			if(defaultClass == null)
				try
				{
					defaultClass = defaultCryptoClass = Class.forName("com.lordara.shttp.server.DefaultCryptoImpl");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			cryptoPPClass = defaultClass;

			cryptoPPLoadFlag = false;
		}
	}

	/**
	 * Loads the cookie plug-in and then the numbered plug-ins PluggableProducts.1, .2 and so on.
	 * Each slot needs a name and version, and, when enabled, a library path and main class. A
	 * slot's flag is true only if it loads, its reported name and version match, and its init call
	 * returns true.
	 */
	private static void readThridPartyPluginInfo(Properties pro) throws Exception {
		cookiePPLibPath = pro.getProperty("PluggableProducts.Cookie.LibraryPath");

		if (pro.getProperty("PluggableProducts.Cookie.ClassOverLoad", "0").equals("1"))
			cookiePPClassOverload = true;
		else {
			cookiePPClassOverload = false;
		}

		cookiePPMainClass = pro.getProperty("PluggableProducts.Cookie.MainClass");
		cookiePPInitParam = pro.getProperty("PluggableProducts.Cookie.InitParam");

		try {
			if ((cookiePPInitParam != null) && (cookiePPInitParam.length() > 0) && ((cookiePPInitParam.indexOf('/') >= 0) || (cookiePPInitParam.indexOf('\\') >= 0))) {
				File ftmp = new File(cookiePPInitParam);
				if (ftmp.exists()) {
					cookiePPInitParam = ftmp.getCanonicalPath();
				}
			}
		}
		catch (Exception e)
		{
		}

		String enabled = pro.getProperty("PluggableProducts.Cookie.Enabled");

		// Loading runs only when the value is exactly "1" after trimming; any other value clears
		// the loader, class and flag.
		if ((enabled != null) && (enabled.trim().equals("1")))
		{
			cookiePP = new ThirdPartyClassLoader(cookiePPLibPath, cookiePPClassOverload);

			cookiePPLoadFlag = cookiePP.load();
			if (cookiePPLoadFlag)
				cookiePPClass = cookiePP.loadClass(cookiePPMainClass);
		}
		else
		{
			cookiePP = null;
			cookiePPClass = null;
			cookiePPLoadFlag = false;
		}

		int index = 0;
		String value;
		// Counts consecutive slots from 1 by probing each Enabled key until one is missing. For
		// example, slots 1, 2 and 4 stop the probe at 3, giving a count of 2, and slot 4 is
		// ignored.
		do {
			value = pro.getProperty(new StringBuffer("PluggableProducts.").append(++index).append(".Enabled").toString());
		}
		while (value != null);

		index--;

		isExistSecurePlugin = false;
		isExistGeneralPlugin = false;
		// With no slots, only the flag array is emptied. Every reader here loops over
		// etcPPLoadFlag.length, so the other arrays are never read.
		if (index <= 0) {
			etcPPLoadFlag = new boolean[0];
			return;
		}

		etcPPLoadFlag = new boolean[index];
		etcPPSecureMode = new boolean[index];
		etcPPGeneralMode = new boolean[index];
		etcPPName = new String[index];
		etcPPVersion = new String[index];
		etcPPLibPath = new String[index];
		etcPPClassOverload = new boolean[index];
		etcPP = new ThirdPartyClassLoader[index];
		etcPPClass = new Class[index];
		etcPPStaticObject = new PluggableProducts[index];
		etcPPMainClass = new String[index];
		etcPPInitParam = new String[index];

		for (int i = 1; i <= index; i++) {
			String pname = pro.getProperty(new StringBuffer("PluggableProducts.").append(i).append(".ProductName").toString());
			String pversion = pro.getProperty(new StringBuffer("PluggableProducts.").append(i).append(".ProductVersion").toString());
			// A missing name is reported before a missing version. Either one leaves the slot
			// unloaded without reading its other keys.
			if ((pname == null) || (pname.equals(""))) {
				Logger.error("", "", "property", new StringBuffer(String.valueOf(i)).append(" 번째 Pluggable Products 에 ProductName 속성이 설정되지 않아 모듈을 로딩하지 않습니다.").toString());
				etcPPLoadFlag[(i - 1)] = false;
			} else if ((pversion == null) || (pversion.equals(""))) {
				Logger.error("", "", "property", new StringBuffer(String.valueOf(i)).append(" 번째 Pluggable Products 에 ProductVersion 속성이 설정되지 않아 모듈을 로딩하지 않습니다.").toString());

				etcPPLoadFlag[(i - 1)] = false;
			} else {
				etcPPLibPath[(i - 1)] = pro.getProperty(new StringBuffer("PluggableProducts.").append(i).append(".LibraryPath").toString());

				if (pro.getProperty(new StringBuffer("PluggableProducts.").append(i).append(".ClassOverload").toString(), "0").equals("1"))
					etcPPClassOverload[(i - 1)] = true;
				else {
					etcPPClassOverload[(i - 1)] = false;
				}

				etcPPMainClass[(i - 1)] = pro.getProperty(new StringBuffer("PluggableProducts.").append(i).append(".MainClass").toString());
				etcPPInitParam[(i - 1)] = pro.getProperty(new StringBuffer("PluggableProducts.").append(i).append(".InitParam").toString());

				try {
					if ((etcPPInitParam[(i - 1)] != null) && (etcPPInitParam[(i - 1)].length() > 0) && ((etcPPInitParam[(i - 1)].indexOf('/') >= 0) || (etcPPInitParam[(i - 1)].indexOf('\\') >= 0))) {
						File ftmp = new File(etcPPInitParam[(i - 1)]);
						if (ftmp.exists()) {
							etcPPInitParam[(i - 1)] = ftmp.getCanonicalPath();
						}
					}
				}
				catch (Exception e) {
				}
				enabled = pro.getProperty(new StringBuffer("PluggableProducts.").append(i).append(".Enabled").toString());
				if ((enabled != null) && (enabled.trim().equals("1"))) {
					// Secure mode defaults to on and general mode to off. The global isExist flags
					// are set here even if loading this slot fails later.
					String secureMode = pro.getProperty(new StringBuffer("PluggableProducts.").append(i).append(".SecureMode").toString(), "1");
					if (secureMode.equals("1")) {
						etcPPSecureMode[(i - 1)] = true;
						isExistSecurePlugin = true;
					} else {
						etcPPSecureMode[(i - 1)] = false;
					}
					String generalMode = pro.getProperty(new StringBuffer("PluggableProducts.").append(i).append(".GeneralMode").toString(), "0");
					if (generalMode.equals("1")) {
						etcPPGeneralMode[(i - 1)] = true;
						isExistGeneralPlugin = true;
					} else {
						etcPPGeneralMode[(i - 1)] = false;
					}
					// A slot with no library path or main class is marked unloaded without a log
					// entry.
					if ((etcPPLibPath[(i - 1)] == null) || (etcPPMainClass[(i - 1)] == null))
						etcPPLoadFlag[(i - 1)] = false;
					else {
						etcPP[(i - 1)] = new ThirdPartyClassLoader(etcPPLibPath[(i - 1)], etcPPClassOverload[(i - 1)]);
						etcPPLoadFlag[(i - 1)] = etcPP[(i - 1)].load();

						if (etcPPLoadFlag[(i - 1)]) {
							etcPPClass[(i - 1)] = etcPP[(i - 1)].loadClass(etcPPMainClass[(i - 1)]);
							// If instantiation or the cast fails, the exception leaves this method
							// and aborts the whole configuration load.
							etcPPStaticObject[(i - 1)] = ((PluggableProducts) etcPPClass[(i - 1)].newInstance());

							etcPPName[(i - 1)] = etcPPStaticObject[(i - 1)].getProductName();
							etcPPVersion[(i - 1)] = etcPPStaticObject[(i - 1)].getProductVersion();

							if (!pname.equals(etcPPName[(i - 1)])) {
								Logger.error("", "", "property", new StringBuffer(String.valueOf(i)).append(" 번째 Pluggable Products 에 ProductName 속성이 실제 라이브러리에 설정된 이름과 달라 모듈을 로딩하지 않습니다.(Library Name : ").append(etcPPName[(i - 1)]).append(", 사용자 설정 : ").append(pname).append(")").toString());

								etcPPLoadFlag[(i - 1)] = false;
							} else if (!pversion.equals(etcPPVersion[(i - 1)])) {
								Logger.error("", "", "property", new StringBuffer(String.valueOf(i)).append(" 번째 Pluggable Products 에 ProductVersion 속성이 실제 라이브러리에 설정된 버전과 달라 모듈을 로딩하지 않습니다.(Library Version : ").append(etcPPVersion[(i - 1)]).append(", 사용자 설정 : ").append(pversion).append(")").toString());

								etcPPLoadFlag[(i - 1)] = false;
							} else {
								// The init call's result becomes the slot's load flag, with the
								// stored init param passed in.
								etcPPLoadFlag[(i - 1)] = etcPPStaticObject[(i - 1)].init(etcPPInitParam[(i - 1)]);
								if (etcPPLoadFlag[(i - 1)])
									Logger.boot("", "", "property", new StringBuffer(String.valueOf(i)).append(" 번째 Pluggable Products 로딩 및 초기화에 성공했습니다.").toString());
								else {
									Logger.error("", "", "property", new StringBuffer(String.valueOf(i)).append(" 번째 Pluggable Products 초기화를 실패했습니다.").toString());
								}
							}
						}
						else {
							Logger.error("", "", "property", new StringBuffer(String.valueOf(i)).append(" 번째 Pluggable Products 로딩에 실패했습니다.").toString());
						}
					}
				}
				else etcPPLoadFlag[(i - 1)] = false;
			}
		}
	}

	/**
	 * The excluded-cookie list is replaced only when its key is present, so a file without it
	 * keeps the previous list. The plug-ins are then loaded.
	 */
	private static void readPlusPack(Properties pro) throws Exception
	{
		notEncryptedCookiesStr = pro.getProperty("PluggableProducts.Cookie.NotEncryptedCookie", null);
		if (notEncryptedCookiesStr != null) {
			notEncryptedCookies = Util.split(notEncryptedCookiesStr, '|');
		}

		readThridPartyPluginInfo(pro);
	}

	/**
	 * Reads the whole file into an array sized by available(). It logs and returns null on any
	 * error.
	 */
	private static byte[] fileRead(String filePath)
	{
		try
		{
			FileInputStream fi = new FileInputStream(filePath);
			byte[] buf = new byte[fi.available()];

			fi.read(buf);
			fi.close();

			return buf;
		} catch (Exception e) {
			Logger.error("", "", "", new StringBuffer("Error : 파일을 읽는 도중 오류가 발생했습니다.(").append(filePath).append(")").toString());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Maps the two-digit code to a cipher name, for example "02" to "AES". Null gives "SEED" and
	 * an unknown code gives an empty string.
	 */
	public static String getCryptoAlgorithmName()
	{
		if (CryptoAlgorithmCode == null) return "SEED";

		if (CryptoAlgorithmCode.equals("01")) return "SEED";
		if (CryptoAlgorithmCode.equals("02")) return "AES";
		if (CryptoAlgorithmCode.equals("03")) return "DES";
		if (CryptoAlgorithmCode.equals("04")) return "DESede";
		if (CryptoAlgorithmCode.equals("05")) return "Blowfish";
		if (CryptoAlgorithmCode.equals("06")) return "RC2";
		if (CryptoAlgorithmCode.equals("07")) return "RC4";
		if (CryptoAlgorithmCode.equals("08")) return "ARIA";

		return "";
	}

	/**
	 * Null gives "CBC", and an unknown code gives an empty string, as in the other code lookups.
	 */
	public static String getCipherModeCode() {
		if (CipherModeCode == null) return "CBC";

		if (CipherModeCode.equals("10")) return "ECB";
		if (CipherModeCode.equals("20")) return "CBC";
		if (CipherModeCode.equals("30")) return "CFB";
		if (CipherModeCode.equals("40")) return "OFB";

		return "";
	}

	public static String getPaddingModeCode() {
		if (PaddingModeCode == null) return "PKCS5Padding";

		if (PaddingModeCode.equals("01")) return "NoPadding";
		if (PaddingModeCode.equals("02")) return "PKCS5Padding";

		return "";
	}

	/**
	 * The default setting "01" gives "MD5", and so does null.
	 */
	public static String getHashAlgorimCode() {
		if (HashAlgorithm == null) return "MD5";

		if (HashAlgorithm.equals("01")) return "MD5";
		if (HashAlgorithm.equals("02")) return "SHA-1";
		if (HashAlgorithm.equals("03")) return "SHA-256";
		if (HashAlgorithm.equals("04")) return "SHA-512";
		if (HashAlgorithm.equals("05")) return "HAS160";
		if (HashAlgorithm.equals("06")) return "RIPEMD160";

		return "";
	}

	/**
	 * Unlike the lookups above, a null, empty or unknown value gives the default transformation.
	 * This is why the field default, a full name rather than a code, still resolves.
	 */
	public static String getMSCipherAlg()
	{
		if ((MSCipherAlg == null) || (MSCipherAlg.equals("")))
			return "RSA/ECB/PKCS1Padding";
		if (MSCipherAlg.equals("01")) return "RSA/ECB/PKCS1Padding";
		if (MSCipherAlg.equals("02")) return "RSA/ECB/OAEP20Padding";
		if (MSCipherAlg.equals("03")) return "RSA/ECB/OAEPPadding";
		return "RSA/ECB/PKCS1Padding";
	}
	/**
	 * Null, empty or unknown values give "RSA15".
	 */
	public static String getSignatureAlg() {
		if ((signatureAlg == null) || (signatureAlg.equals("")))
			return "RSA15";
		if (signatureAlg.equals("01")) return "RSA15";
		if (signatureAlg.equals("02")) return "PSS";
		return "RSA15";
	}
	/**
	 * Codes "01" to "08" map to digest names. Anything else, including the field default "SHA1",
	 * gives "SHA1".
	 */
	public static String getSignatureHashAlg() {
		if ((signatureHashAlg == null) || (signatureHashAlg.equals("")))
			return "SHA1";
		if (signatureHashAlg.equals("01")) return "MD5";
		if (signatureHashAlg.equals("02")) return "SHA1";
		if (signatureHashAlg.equals("03")) return "SHA256";
		if (signatureHashAlg.equals("04")) return "SHA512";
		if (signatureHashAlg.equals("05")) return "HAS160";
		if (signatureHashAlg.equals("06")) return "RIPEMD160";
		if (signatureHashAlg.equals("07")) return "SHA224";
		if (signatureHashAlg.equals("08")) return "SHA384";

		return "SHA1";
	}

	/**
	 * Decides from the lowercased URI whether a page is encrypted. An excluded prefix wins first,
	 * then "*", then exact full filters, then partial substrings, then the four protocol URLs. For
	 * example, with exclusion "/pub" the URI "/PUB/a.jsp" is not encrypted, and with partial "/b/"
	 * the URI "/x/b/c" is. A null URI throws.
	 */
	public static boolean isEncryptPage(String uri)
	{
		uri = uri.toLowerCase();

		if (ExceptedURLFilters != null) {
			for (int i = 0; i < ExceptedURLFilters.length; i++)
			{

				// The exclusion is a prefix test: a match only at index 0 returns false.
				if (uri.indexOf(ExceptedURLFilters[i].toLowerCase()) != 0)
					continue;
				return false;
			}
		}

		if (URLFilterInfo.equals("*")) return true;

		for (int i = 0; i < FullURLFilters.length; i++) {
			if (uri.equals(FullURLFilters[i]))
				return true;
		}
		for (int i = 0; i < PartURLFilters.length; i++) {
			if (uri.indexOf(PartURLFilters[i]) >= 0)
				return true;
		}
		// The protocol endpoints are checked last, so they stay encrypted even when no filter
		// names them, unless an exclusion prefix matched.
		if (isProtocolURL("/shttp/ping", uri)) return true;
		if (isProtocolURL("/shttp/pong", uri)) return true;
		if (isProtocolURL("/shttp/echo", uri)) return true;
		if (isProtocolURL("/shttp/monitor", uri)) return true;
		return false;
	}

// 인증서 요청 대상 URL 여부
	public static boolean isCertPage(String uri) {
		// No configured certificate URLs means false. Mode "0" does an exact, case-sensitive map
		// lookup; any other mode tests the URI against each CertReqURLList entry as a prefix, a
		// list that makeClientProperties fills.
		if (CertReqURLMap.size() == 0) return false;

		if (CertReqURLCompareMode == null) CertReqURLCompareMode = "0";
		if (CertReqURLCompareMode.equals("0")) {
			if (CertReqURLMap.get(uri) != null)
				return true;
		}
		else {
			for (int i = 0; i < CertReqURLList.length; i++) {
				if (uri.indexOf(CertReqURLList[i]) == 0)
					return true;
			}
		}
		return false;
	}

	/**
	 * Mode 0 requires the URL to equal the format and mode 1 only to contain it. For example, in
	 * mode 1 "/ctx/shttp/ping.jsp" matches "/shttp/ping". Any other mode gives false.
	 */
	public static boolean isProtocolURL(String format, String url)
	{
		if ((HandshakeURLCompareMode == 0) && (url.equals(format)))
			return true;
		if ((HandshakeURLCompareMode == 1) && (url.indexOf(format) >= 0)) {
			return true;
		}
		return false;
	}

	/**
	 * These four helpers work on the shared attribute map, which readDefaultInfo clears on every
	 * configuration load.
	 */
	public static void clearSharedAttribute()
	{
		sharedAttribute.clear();
	}

	public static void setSharedAttribute(Object name, Object value)
	{
		sharedAttribute.put(name, value);
	}

	public static Object getSharedAttribute(Object name) {
		return sharedAttribute.get(name);
	}

	public static void removeSharedAttribute(Object name) {
		sharedAttribute.remove(name);
	}

	/**
	 * Returns the live shared property object, so changes made by callers affect what the read
	 * methods see.
	 */
	public static Properties getSharedProperties()
	{
		return sharedProperties;
	}

	public static void clearSharedProperty() {
		sharedProperties.clear();
	}

	public static void setSharedProperty(String name, String value) {
		sharedProperties.setProperty(name, value);
	}

	public static String getSharedProperty(String name, String defaultValue) {
		return sharedProperties.getProperty(name, defaultValue);
	}

	public static void removeSharedProperty(String name) {
		sharedProperties.remove(name);
	}

	/**
	 * Copies every key of pro into the shared set, then runs the rewriting pass five times. A
	 * value computed from another key therefore sees that key's result from an earlier pass. The
	 * count is fixed and does not stop early when nothing changes.
	 */
	public static void applySharedProperties(Properties pro) {
		if (pro == null) return;

		String[] names = (String[]) pro.keySet().toArray(new String[0]);

		for (int i = 0; i < names.length; i++) {
			sharedProperties.setProperty(names[i], pro.getProperty(names[i], null));
		}

		for (int i = 0; i < 5; i++)
			arrangeSharedProperties();
	}

	public static void arrangeSharedProperties()
	{
		// Takes a snapshot of the keys so the set can be updated inside the loop.
		String[] names = (String[]) sharedProperties.keySet().toArray(new String[0]);

		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			String value = Util.rebuildProperty(sharedProperties, sharedProperties.getProperty(name));

			// Values whose key contains "Path", except TitleLogoPath, are canonicalized when
			// absolute: they start with '/' or look like "C:/" or "C:\". The length check keeps
			// charAt(2) in range. Backslashes then become '/'; on Windows, "C:\a\..\b" becomes
			// "C:/b".
			if ((name.indexOf("Path") >= 0) && (value.length() > 2) && (name.indexOf("TitleLogoPath") < 0) && ((value.charAt(0) == '/') || ((value.charAt(1) == ':') && ((value.charAt(2) == '/') || (value.charAt(2) == '\\')))))
			{
				try {
					value = new File(value).getCanonicalPath();
				} catch (IOException ie) {
					ie.printStackTrace();
					// If canonicalization fails, the absolute path is used instead.
					value = new File(value).getAbsolutePath();
				}
				value = Util.replace(value, '\\', '/');
			}
			sharedProperties.setProperty(name, value);
		}
	}

	/**
	 * Renders an HTML page with version and install information, a count of loaded plug-ins, and
	 * one table row per loaded plug-in. Any exception yields a page that refreshes after 5
	 * seconds.
	 */
	public static String getPluginListHTML() {
		try {
			StringBuffer strOut = new StringBuffer();
			strOut.append("<html>\r\n");
			strOut.append("<head><title>S-HTTP Pluggable Products List</title><meta http-equiv=\"content-type\" content=\"text/html; charset=euc-kr\"></head>\r\n");
			strOut.append("<body style='font-family:돋움;'>\r\n");
			strOut.append(new StringBuffer("SHTTP Server Version : ").append(SHTTPServer.getVersion()).append("<br>\r\n").toString());
			try {
				strOut.append(new StringBuffer("서버 IP 주소 : ").append(InetAddress.getLocalHost().getHostAddress().toString()).append("<br>\r\n").toString());
			}
			catch (Exception e) {
			}
			// The count includes the cookie plug-in and the loaded numbered slots; the crypto
			// plug-in is not counted here.
			int cnt = 0;
			if (cookiePPLoadFlag) cnt++;
			for (int i = 0; i < etcPPLoadFlag.length; i++) {
				if (etcPPLoadFlag[i]) cnt++;
			}
			strOut.append(new StringBuffer("JVM Version : ").append(SHTTPServer.JVMVersionInfo).append("<br>\r\n").toString());
			strOut.append(new StringBuffer("Java WAS 정보 : ").append(SHTTPServer.JavaWASInfo).append("<br>\r\n").toString());
			strOut.append(new StringBuffer("Servlet Version : ").append(SHTTPServer.ServletVersionInfo).append("<br>\r\n").toString());
			if ((LibFilePath == null) || (LibFilePath.equals(""))) {
				strOut.append("SHTTPServer.jar 모듈 경로 : (알 수 없음.)<br>");
				strOut.append("SHTTPServer.jar 설치 날짜 : (알 수 없음.)<br>");
			} else {
				strOut.append(new StringBuffer("SHTTPServer.jar 모듈 경로 : ").append(LibFilePath).append("<br>").toString());
				strOut.append(new StringBuffer("SHTTPServer.jar 설치 날짜 : ").append(LibFileDate).append("<br>").toString());
			}
			strOut.append(new StringBuffer("환경설정 동적 로드 여부 : ").append(AutoApply).append("<br>\r\n").toString());
			strOut.append(new StringBuffer("로드된 플러그인 제품  개수 : ").append(cnt).append("<br>\r\n").toString());
			strOut.append(new StringBuffer("로드된 시간 : ").append(new Timestamp(loadPropertiesTime).toString()).append("<br>\r\n").toString());
			strOut.append(new StringBuffer("현재 시간 : ").append(new Timestamp(System.currentTimeMillis())).append("<br>\r\n<br>\r\n").toString());

			strOut.append("<table border=1 cellpadding=0 cellspacing=1 style='border-collapse:collapse;font-size:9pt'>");
			strOut.append("<tr height=25 bgcolor='#eeeeee'>\r\n");
			strOut.append("\t<th width=40 align=center>No</th>\r\n");
			strOut.append("\t<th width=40 align=center>Slot</th>\r\n");
			strOut.append("\t<th width=160 align=center>Product Name</th>\r\n");
			strOut.append("\t<th width=70 align=center>Version</th>\r\n");
			strOut.append(" <th width=360 align=center>Library Path</th>\r\n");
			strOut.append(" <th width=50 align=center>Class<br>Overload</th>\r\n");
			strOut.append(" <th width=50 align=center>Secure</th>\r\n");
			strOut.append(" <th width=50 align=center>General</th>\r\n");
			strOut.append(" <th width=360 align=center>InitParam</th>\r\n");
			strOut.append("</tr>\r\n");
			int index = 1;
			if (cryptoPPLoadFlag) {
				strOut.append("<tr height=25>\r\n");
				strOut.append("\t<td width=40 align=center>1</td>\r\n");
				strOut.append("\t<td width=40 align=center>S1</td>\r\n");
				strOut.append(new StringBuffer("\t<td width=160 align=center style='color:blue'>").append(cryptoPPName).append("</td>\r\n").toString());
				strOut.append(new StringBuffer("\t<td width=70 align=center style='color:red'>").append(cryptoPPVersion).append("</td>\r\n").toString());
				strOut.append(new StringBuffer(" <td width=360 align=left style='font-size:8pt;'>&nbsp;").append(cryptoPPLibPath).append("</td>\r\n").toString());
				strOut.append(new StringBuffer(" <td width=50 align=center>").append(cryptoPPClassOverload).append("</td>\r\n").toString());
				strOut.append(" <td width=50 align=center>true</td>\r\n");
				strOut.append(" <td width=50 align=center>false</td>\r\n");
				strOut.append(new StringBuffer(" <td width=360 align=left style='font-size:8pt'>&nbsp;").append(cryptoPPInitParam).append("</td>\r\n").toString());
				strOut.append("</tr>\r\n");
				index++;
			}
			if (cookiePPLoadFlag) {
				strOut.append("<tr height=25>\r\n");
				strOut.append("\t<td width=40 align=center>1</td>\r\n");
				strOut.append("\t<td width=40 align=center>S2</td>\r\n");
				strOut.append("\t<td width=160 align=center style='color:blue'>INISAFE Cookie</td>\r\n");
				strOut.append("\t<td width=70 align=center style='color:red'>2.0</td>\r\n");
				strOut.append(new StringBuffer(" <td width=360 align=left style='font-size:8pt;'>&nbsp;").append(cookiePPLibPath).append("</td>\r\n").toString());
				strOut.append(new StringBuffer(" <td width=50 align=center>").append(cookiePPClassOverload).append("</td>\r\n").toString());
				strOut.append(" <td width=50 align=center>true</td>\r\n");
				strOut.append(" <td width=50 align=center>false</td>\r\n");
				strOut.append(new StringBuffer(" <td width=360 align=left style='font-size:8pt'>&nbsp;").append(cookiePPInitParam).append("</td>\r\n").toString());
				strOut.append("</tr>\r\n");
				index++;
			}
			// The No column uses the running index, while Slot shows R plus the configured slot
			// number.
			for (int i = 0; i < etcPPLoadFlag.length; i++) {
				if (etcPPLoadFlag[i]) {
					strOut.append("<tr height=25>\r\n");
					strOut.append(new StringBuffer("\t<td width=40 align=center>").append(index).append("</td>\r\n").toString());
					strOut.append(new StringBuffer("\t<td width=40 align=center>R").append(i + 1).append("</td>\r\n").toString());
					strOut.append(new StringBuffer("\t<td width=160 align=center style='color:blue'>").append(etcPPName[i]).append("</td>\r\n").toString());
					strOut.append(new StringBuffer("\t<td width=70 align=center style='color:red'>").append(etcPPVersion[i]).append("</td>\r\n").toString());
					strOut.append(new StringBuffer(" <td width=360 align=left style='font-size:8pt'>&nbsp;").append(etcPPLibPath[i]).append("</td>\r\n").toString());
					strOut.append(new StringBuffer(" <td width=50 align=center>").append(etcPPClassOverload[i]).append("</td>\r\n").toString());
					strOut.append(new StringBuffer(" <td width=50 align=center>").append(etcPPSecureMode[i]).append("</td>\r\n").toString());
					strOut.append(new StringBuffer(" <td width=50 align=center>").append(etcPPGeneralMode[i]).append("</td>\r\n").toString());
					strOut.append(new StringBuffer(" <td width=360 align=left style='font-size:8pt'>&nbsp;").append(etcPPInitParam[i]).append("</td>\r\n").toString());
					strOut.append("</tr>\r\n");
					index++;
				}
			}
			strOut.append("</table>\r\n</body>\r\n</html>");
			return strOut.toString();
		} catch (Exception ex) {
		}
		return "<meta http-equiv=Refresh content=5>";
	}

	/**
	 * Lists every shared property in an HTML table, masking ServerPrivateKeyPassword and
	 * MonitorPassword as asterisks of the same length. If either of those keys has a null value,
	 * the length call throws and the refresh page is returned.
	 */
	public static String getShaerdPropertiesHTML() {
		try {
			StringBuffer strOut = new StringBuffer();
			strOut.append("<html>\r\n");
			strOut.append("<head><title>S-HTTP Shared Properties List</title><meta http-equiv=\"content-type\" content=\"text/html; charset=euc-kr\"></head>\r\n");
			strOut.append("<body style='font-family:돋움;'>\r\n");
			strOut.append(new StringBuffer("SHTTP Server Version : ").append(SHTTPServer.getVersion()).append("<br>\r\n").toString());
			try {
				strOut.append(new StringBuffer("서버 IP 주소 : ").append(InetAddress.getLocalHost().getHostAddress().toString()).append("<br>\r\n").toString());
			}
			catch (Exception e) {
			}
			strOut.append(new StringBuffer("JVM Version : ").append(SHTTPServer.JVMVersionInfo).append("<br>\r\n").toString());
			strOut.append(new StringBuffer("Java WAS 정보 : ").append(SHTTPServer.JavaWASInfo).append("<br>\r\n").toString());
			strOut.append(new StringBuffer("Servlet Version : ").append(SHTTPServer.ServletVersionInfo).append("<br>\r\n").toString());
			if ((LibFilePath == null) || (LibFilePath.equals(""))) {
				strOut.append("SHTTPServer.jar 모듈 경로 : (알 수 없음.)<br>");
				strOut.append("SHTTPServer.jar 설치 날짜 : (알 수 없음.)<br>");
			} else {
				strOut.append(new StringBuffer("SHTTPServer.jar 모듈 경로 : ").append(LibFilePath).append("<br>").toString());
				strOut.append(new StringBuffer("SHTTPServer.jar 설치 날짜 : ").append(LibFileDate).append("<br>").toString());
			}
			strOut.append(new StringBuffer("환경설정 동적 로드 여부 : ").append(AutoApply).append("<br>\r\n").toString());
			strOut.append(new StringBuffer("로드된 시간 : ").append(new Timestamp(loadPropertiesTime).toString()).append("<br>\r\n").toString());
			strOut.append(new StringBuffer("현재 시간 : ").append(new Timestamp(System.currentTimeMillis())).append("<br>\r\n<br>\r\n").toString());

			strOut.append("<table border=1 cellpadding=0 cellspacing=1 style='border-collapse:collapse;font-size:9pt'>");
			strOut.append("<tr height=25 bgcolor='#eeeeee'>\r\n");
			strOut.append("\t<th width=40 align=center>No.</th>\r\n");
			strOut.append("\t<th width=270 align=center>Key</th>\r\n");
			strOut.append("\t<th width=500 align=center>Value</th>\r\n");
			strOut.append("</tr>\r\n");

			String[] keySet = (String[]) sharedProperties.keySet().toArray(new String[0]);

			int index = 1;
			for (int i = 0; i < keySet.length; i++) {
				strOut.append("<tr height=25 style='font-size:8pt'>\r\n");
				strOut.append(new StringBuffer("\t<td width=40 align=center>").append(index).append("</td>\r\n").toString());
				strOut.append(new StringBuffer("\t<td width=270 align=left>").append(keySet[i]).append("</td>\r\n").toString());
				strOut.append(new StringBuffer("\t<td width=500 align=left>").append(keySet[i].equals("ServerPrivateKeyPassword") || keySet[i].equals("MonitorPassword") ? makeStar(sharedProperties.getProperty(keySet[i]).length()) : sharedProperties.getProperty(keySet[i], "(null)")).append("</td>\r\n").toString());
				strOut.append("</tr>\r\n");
				index++;
			}

			strOut.append("</table>\r\n</body>\r\n</html>");
			return strOut.toString();
		} catch (Exception ex) {
		}
		return "<meta http-equiv=Refresh content=5>";
	}

	/**
	 * When coreDump is on, appends one line to shttp_coredump.log under LogPath, opening and
	 * closing the file each call. It is synchronized so concurrent writers append whole lines, and
	 * errors are only printed.
	 */
	public static synchronized void coreDebug(String msg) {
		if (!coreDump)
			return;
		try
		{
			File f = new File(LogPath, "shttp_coredump.log");
			PrintWriter fw = new PrintWriter(new FileWriter(f.getAbsolutePath(), true));

			fw.println(msg);
			fw.flush();
			fw.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
