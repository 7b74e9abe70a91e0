package com.lordara.shttp.server;

import com.lordara.shttp.server.exception.CertPolicyException;
import com.lordara.shttp.server.util.INIProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * 공개키 인증 정책과 관련된 정보를 보관유지한다.
 * 
 **/
public class CertPolicy implements Serializable {

	public static final int CERT_SUBMIT = 0;
	public static final int CERT_ISSUE = 1;
	public static final int CERT_UPDATE = 2;
	public static final int CERT_DELETE = 3;
	public static final int CERT_INIT = 4;
	public static final int CERT_REISSUE = 5;

	// 정책 이름

	private String name = null;

	// 정책 등록 일시

	private Timestamp date = null;

	// 인증 모드
	/**
	 * 
	 * 0. 인증서 제출 1. 인증서 발급 2. 인증서 갱신 3. 인증서 폐기 4. 초기화 5. 인증서 재발급
	 **/

	private int mode = CERT_SUBMIT;

	// 정책 속성들

	private HashMap attributes = new HashMap();

	// 현재 모드의 허용 속성목록

	private HashMap currentAllowAttributes = null;

	// 인증서 제출 모드 허용 속성 목록

	public static HashMap submitAllowAttributes = new HashMap();

	// 인증서 발급 모드 허용 속성 목록

	public static HashMap issueAllowAttributes = new HashMap();

	// 인증서 갱신 모드 허용 속성 목록

	public static HashMap updateAllowAttributes = new HashMap();

	// 인증서 폐기 모드 허용 속성 목록

	public static HashMap deleteAllowAttributes = new HashMap();

	// 인증서 재발급 모드 허용 속성 목록

	public static HashMap reissueAllowAttributes = new HashMap();

	// 정책들의 목록

	public static HashMap list = new HashMap();

	// 인증 정책을 로드하는 한 Property 파일의 이름

	private static String loadFileName = null;

	// 인증 정책을 로드하는 한 Property 파일의 최종 변경 시간

	private static long lastModifiedInfo = 0l;

	// 자원반환

	public static void clear() {
		submitAllowAttributes.clear();
		issueAllowAttributes.clear();
		updateAllowAttributes.clear();
		deleteAllowAttributes.clear();
		reissueAllowAttributes.clear();

		String names[] = (String[]) list.keySet().toArray(new String[0]);
		for (int i = 0; i < names.length; i++) {
			CertPolicy certPolicy = (CertPolicy) list.get(names[i]);
			certPolicy.clearAttributes();
		}
		list.clear();
		loadFileName = null;
		lastModifiedInfo = 0l;

	}

	/**
	 * 새로운 정책을 생성한다. 이때 자동으로 등록 일시가 기록된다. 등록된 속성들은 현재 모드에서 허용된 속성들에 한하여
	 * 출력/처리된다.
	 * 
	 * 
	 * @param name
	 *            정책 이름
	 * @param mode
	 *            인증 모드
	 **/

	public CertPolicy(String name, int mode) throws CertPolicyException {

		this.name = name;
		this.date = new Timestamp(System.currentTimeMillis());

		this.mode = mode;

		// CERT_INIT uses the submit list here for output filtering. getAttribute has no CERT_INIT
		// branch, so an INIT policy returns null there for every name.
		switch (mode) {
		case CERT_SUBMIT:
			currentAllowAttributes = submitAllowAttributes;
			break;
		case CERT_ISSUE:
			currentAllowAttributes = issueAllowAttributes;
			break;
		case CERT_UPDATE:
			currentAllowAttributes = updateAllowAttributes;
			break;
		case CERT_DELETE:
			currentAllowAttributes = deleteAllowAttributes;
			break;
		case CERT_INIT:
			currentAllowAttributes = submitAllowAttributes;
			break;
		case CERT_REISSUE:
			currentAllowAttributes = reissueAllowAttributes;
			break;
		default:
			throw new CertPolicyException(mode + " 은(는) 지원하지 않는 mode 값 입니다.");

		}
		// This runs after the switch, so an invalid mode throws before any attribute is set.
		// Properties copied later may replace CertSessionGroupID.
		applyGrobalCertSessionGroupID();
	}

	/**
	 * 새로운 정책을 생성한다. 이때 자동으로 등록 일시가 기록된다. 등록된 속성들은 현재 모드에서 허용된 속성들에 한하여
	 * 출력/처리된다.
	 * 
	 * @param pro
	 *            속성
	 * 
	 **/

	public CertPolicy(Properties pro) throws CertPolicyException {
		this.name = pro.getProperty("URL", "");
		this.date = new Timestamp(System.currentTimeMillis());

		// A missing or empty Mode keeps the current value: CERT_SUBMIT here, or the base policy's
		// mode in the copying constructor. A non-numeric Mode throws.
		String m_mode = pro.getProperty("Mode", "");
		if (!m_mode.equals("")) {
			try {
				this.mode = Integer.parseInt(m_mode);
			} catch (Exception ex) {
				throw new CertPolicyException(mode + " 은(는 ) 잘못된 mode 값 입니다. 상세 정보 : "
						+ ex.toString());
			}
		}

		switch (mode) {
		case CERT_SUBMIT:
			currentAllowAttributes = submitAllowAttributes;
			break;
		case CERT_ISSUE:
			currentAllowAttributes = issueAllowAttributes;
			break;
		case CERT_UPDATE:
			currentAllowAttributes = updateAllowAttributes;
			break;
		case CERT_DELETE:
			currentAllowAttributes = deleteAllowAttributes;
			break;
		case CERT_INIT:
			currentAllowAttributes = submitAllowAttributes;
			break;
		case CERT_REISSUE:
			currentAllowAttributes = reissueAllowAttributes;
			break;
		default:
			throw new CertPolicyException(mode + " 은(는) 지원하지 않는 mode 값 입니다.");

		}

		applyGrobalCertSessionGroupID();

		String names[] = (String[]) pro.keySet().toArray(new String[0]);

		for (int i = 0; i < pro.size(); i++) {
			// "URL", "CertPolicyName" and "Enabeld" are skipped. "Mode" is not skipped, so it is
			// also stored as an attribute.
			if (names[i].equals("URL")||names[i].equals("CertPolicyName")||names[i].equals("Enabeld"))
				continue;

			String aname = names[i];
			Object value = pro.getProperty(aname);

			if (aname.equals("CACerts") && value != null
					&& !value.equals("")) {

				// CACerts holds '|'-separated paths and is replaced by the loaded store, which may
				// be null. CertOIDs is replaced by the CertOIDStore result.
				String path[] = Util.split((String) value, '|');
				value = CACertStore.loadCACerts(path);
			} else if (aname.equals("CertOIDs") && value != null
					&& !value.equals("")) {

				String path = (String) value;
				value = CertOIDStore.loadCertOIDs(path);
			}
			setAttribute(aname, value);
		}
	}

	/**
	 * 새로운 정책을 생성한다. 이때 자동으로 등록 일시가 기록된다. 등록된 속성들은 현재 모드에서 허용된 속성들에 한하여
	 * 출력/처리된다.
	 * 
	 * @param policy
	 *            베이스 인증정책
	 * @param pro
	 *            속성
	 * 
	 **/

	public CertPolicy(CertPolicy policy, Properties pro)
			throws CertPolicyException {
		// For example, base "P1" and URL "/pay" give the name "P1!+!/pay".
		this.name = policy.getName() + "!+!" + pro.getProperty("URL", "");
		this.date = new Timestamp(System.currentTimeMillis());

		this.mode = policy.mode;

		String m_mode = pro.getProperty("Mode", "");
		if (!m_mode.equals("")) {
			try {
				this.mode = Integer.parseInt(m_mode);
			} catch (Exception ex) {
				throw new CertPolicyException(mode + " 은(는 ) 잘못된 않는 mode 값 입니다. 상세 정보 : "
						+ ex.toString());
			}
		}

		switch (mode) {
		case CERT_SUBMIT:
			currentAllowAttributes = submitAllowAttributes;
			break;
		case CERT_ISSUE:
			currentAllowAttributes = issueAllowAttributes;
			break;
		case CERT_UPDATE:
			currentAllowAttributes = updateAllowAttributes;
			break;
		case CERT_DELETE:
			currentAllowAttributes = deleteAllowAttributes;
			break;
		case CERT_INIT:
			currentAllowAttributes = submitAllowAttributes;
			break;
		case CERT_REISSUE:
			currentAllowAttributes = reissueAllowAttributes;
			break;
		default:
			throw new CertPolicyException(mode + " 은(는) 지원하지 않는 mode 값 입니다.");

		}

		applyGrobalCertSessionGroupID();

		// Base attributes are copied first, so properties with the same name override them. Values
		// are shared references, so both policies hold the same CACertStore object.
		String names[] = (String[]) policy.attributes.keySet()
				.toArray(new String[0]);

		for (int i = 0; i < names.length; i++) {

			setAttribute(names[i], policy.attributes.get(names[i]));
		}

		names = (String[]) pro.keySet().toArray(new String[0]);

		for (int i = 0; i < pro.size(); i++) {
			if (names[i].equals("URL")||names[i].equals("CertPolicyName")||names[i].equals("Enabeld"))
				continue;

			String aname = names[i];
			Object value = pro.getProperty(aname);

			if (aname.equals("CACerts") && value != null) {

				String path[] = Util.split((String) value, '|');
				value = CACertStore.loadCACerts(path);
			}
			setAttribute(aname, value);
		}
	}

	/**
	 * 인증 정책 이름을 반환한다.
	 * 
	 * @return (String) 정책 이름
	 **/

	public String getName() {
		return name;
	}

	/**
	 * 인증 정책 등록 일시를 반환한다.
	 * 
	 * @return (Timestamp) 등록 일시
	 **/

	public Timestamp getDate() {
		return date;
	}

	/**
	 * 인증 정책 모드를 반환한다.
	 * 
	 * @return (int) 인증 정책 모드
	 **/

	public int getMode() {
		return mode;
	}

	/**
	 * 내부 속성들을 초기화 한다.
	 **/

	public void clearAttributes() {
		attributes.clear();
	}

	/**
	 * 내부 속성의 값을 설정 또는 추가한다. 복합속성(즉 하나의 속성이름에 여러값)을 사용하려면 String[] 을 이용해야 한다.
	 * 
	 * 
	 * @param name
	 *            속성 이름
	 * @param value
	 *            속성 값
	 **/

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	/**
	 * 속성 이름에 해당하는 값을 반환한다. 복수개의 값을 갖는 속성은 String[] 을 이용하여 반환한다.
	 * 
	 * 
	 * @param name
	 *            속성 이름.
	 * @return 속성의 값(속성이 없을경우 null 반환).
	 * 
	 **/
	public Object getAttribute(String name) {

		// 현재 모드에서 허용되는 속성만 반환하게 한다.

		if (mode == CERT_SUBMIT && submitAllowAttributes.get(name) != null)
			return attributes.get(name);
		else if (mode == CERT_ISSUE && issueAllowAttributes.get(name) != null)
			return attributes.get(name);
		else if (mode == CERT_UPDATE && updateAllowAttributes.get(name) != null)
			return attributes.get(name);
		else if (mode == CERT_DELETE && deleteAllowAttributes.get(name) != null)
			return attributes.get(name);
		else if (mode == CERT_REISSUE
				&& reissueAllowAttributes.get(name) != null)
			return attributes.get(name);
		else
			return null;
	}

	/**
	 * 인증 정책 속성을 삭제한다.
	 * 
	 * @param name
	 *            속성 이름
	 * 
	 **/

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	/**
	 * 속성이 몇개 등록되어 있는지 알려준다.
	 * 
	 * @return 속성의 개수
	 **/

	public int getAttributeCount() {
		return attributes.size();
	}

	/**
	 * URL Encoding 된 문자열의 형태로 정책의 내용을 문자열 버퍼에 출력한다. 이 때 이름, 모드, 속성 순으로 출력한다.
	 * 
	 * 
	 * @return 정책이 담겨 있는 문자열 버퍼
	 **/

	public String getClientPolicyString() {
		return getClientPolicyString(null, null);
	}

	/**
	 * URL Encoding 된 문자열의 형태로 정책의 내용을 문자열 버퍼에 출력한다. 이 때 이름, 모드, 속성 순으로 출력한다.
	 * 
	 * @param caIDs
	 *            신뢰 하는 CA 의 ID 들
	 * @return 정책이 담겨 있는 문자열 버퍼
	 **/

	public String getClientPolicyString(String[] caIDs) {
		return getClientPolicyString(null, caIDs);
	}

	/**
	 * URL Encoding 된 문자열의 형태로 정책의 내용을 문자열 버퍼에 출력한다. 이 때 이름, 모드, 속성 순으로 출력한다.
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @param caIDs
	 *            신뢰하는 CA의 ID 들
	 * @return 정책이 담겨 있는 문자열 버퍼
	 **/

	public String getClientPolicyString(HttpServletRequest request,
			String[] caIDs) {
		// 접속 시간을 현재 시간으로 갱신한다.

		if (request != null)
			this.date = new Timestamp(System.currentTimeMillis());

		StringBuffer buf = new StringBuffer();

		buf.append("CertPolicyName=");
		buf.append(URLEncoder.encode(name));
		buf.append("&CertPolicyDate=");
		// date was refreshed above only when a request was passed. Without one, it stays the
		// creation or last-served time.
		buf.append(dateToStr(date));
		buf.append("&CertPolicyMode=");
		buf.append(mode);

		if (attributes.size() > 0) {
			String names[] = (String[]) attributes.keySet().toArray(
					new String[0]);

			for (int i = 0; i < names.length; i++) {
				// An attribute is written only when its flag in the current mode's list is exactly
				// "0". getAttribute needs only a non-null flag, so an attribute with another flag
				// is readable but not sent.
				String flag = (String) currentAllowAttributes.get(names[i]);

				// 현재 모드의 허용 플래그가 "0" 인 속성만 출력한다.

				if (flag != null && flag.equals("0")) {

					Object value = attributes.get(names[i]);

					// With CA IDs, the store is sent as IDs for matched CAs and Base64 for the
					// rest. Without IDs, value.toString() calls toString(null), which sends every
					// certificate in full.
					if (names[i].equals("CACerts") && caIDs != null) {

						CACertStore ca = (CACertStore) value;
						if (ca != null)
							value = ca.toString(caIDs);
					}

					// Null and empty values are dropped, so no key is sent with an empty value.
					if (value != null && !value.toString().equals("")) {
						buf.append('&');

						if (EnvSetup.CharacterEncoding != null
								&& !EnvSetup.CharacterEncoding.equals("")) {
							// An unsupported configured encoding falls back to the single-argument
							// encode, which uses the platform default encoding.
							try {
								buf.append(URLEncoder.encode(names[i],
										EnvSetup.CharacterEncoding));
							} catch (Exception ue) {
								buf.append(URLEncoder.encode(names[i]));
							}
						} else
							buf.append(URLEncoder.encode(names[i]));

						buf.append('=');

						if (EnvSetup.CharacterEncoding != null
								&& !EnvSetup.CharacterEncoding.equals("")) {
							try {
								buf
										.append(URLEncoder
												.encode(Util
														.rebuildProperty(
																request, value
																		.toString()),
														EnvSetup.CharacterEncoding));
							} catch (Exception ue) {
								buf.append(URLEncoder.encode(Util
										.rebuildProperty(request, value
												.toString())));
							}
						} else
							buf.append(URLEncoder.encode(Util.rebuildProperty(
									request, value.toString())));
					}
				}
			}
		}
		return buf.toString();
	}

	/**
	 * yyyyMMddHHmmss 형태의 시간 문자열로 변환한다.
	 * 
	 * @param date
	 *            변환할 날자 정보
	 * @return 날자 문자열
	 */
	private static String dateToStr(Timestamp date) {
		// This relies on Timestamp.toString's fixed "yyyy-mm-dd hh:mm:ss.f" layout, which becomes
		// "yyyymmddhhmmss". Fractions are dropped.
		String time = date.toString();
		StringBuffer buf = new StringBuffer();

		buf.append(time.substring(0, 4));
		buf.append(time.substring(5, 7));
		buf.append(time.substring(8, 10));
		buf.append(time.substring(11, 13));
		buf.append(time.substring(14, 16));
		buf.append(time.substring(17, 19));

		return buf.toString();
	}

	/**
	 * 인증 정책이 있는 Property 파일의 이름을 반환한다.
	 * 
	 * @return 인증정책 Property 파일의 이름
	 */

	public static String getLoadFileName() {
		return loadFileName;
	}

	/**
	 * 인증 정책이 있는 Property 파일의 최종 변경 날자 및 시간을 반환한다.
	 * 
	 * @return 인증정책 Property 파일의 최종 변경 날자
	 */

	public static Timestamp getLoadFileDate() {
		return new Timestamp(lastModifiedInfo);
	}

	/**
	 * 파일로부터 인증 정책들을 로드한다.
	 * 
	 * 
	 * @param filePath
	 *            로드할 파일 경로(property file)
	 * @param clear
	 *            기존의 정책을 삭제한 후 로드할 것인지에 대한 플래그(false - 기존 정책 삭제 안함, true - 기존 정책 삭제
	 *            후 로드)
	 * @return 정상적으로 로드되었는지에 대한 플래그
	 **/

	public static boolean loadPolicy(String filePath, boolean clear) {
		try {
			// This is recorded before the existence check, so it names the last requested file
			// even when loading fails.
			loadFileName = filePath;

			File file = new File(filePath);
			if (!file.exists()) {
				Logger.fatal("", "", "certpolicy",
						"Error : 정책 설정 파일이 존재하지 않습니다.(" + filePath + ")");
				return false;
			}

			// 기존의 파일에서 읽은 값과 일치 할 경우 새로 읽지 않고 현재의 값을 적용한다.

			if (file.lastModified() == lastModifiedInfo)
				return true;

			// An unchanged modification time returned true above without rereading, even with
			// clear set. lastModifiedInfo is written only after a full pass, so a failed load is
			// retried on the next call. With clear false, existing policies stay and any with the
			// same name are replaced.
			if (clear)
				list.clear();

			Logger.info("", "", "certpolicy", "인증 정책 파일을 로드합니다. 파일 명 : "
					+ filePath);

			FileInputStream fi = new FileInputStream(file);

			Properties pro = new INIProperties();
			try {
				pro.load(fi);
			} finally {
				fi.close();
			}

			String[] pNames = (String[]) pro.keySet().toArray(new String[0]);

			for (int i = 0; i < pNames.length; i++) {
				String name = pNames[i];
				// Each value is rebuilt against the shared properties first, so the path checks
				// below see the expanded text.
				String value = Util.rebuildProperty(EnvSetup
						.getSharedProperties(), pro.getProperty(name), 10);

				// Names containing Path, CACerts or CertOIDs are made canonical, or absolute if
				// that fails, with '/' separators. TitleLogoPath is left as written.
				if ((name.indexOf("Path") >= 0 || name.indexOf("CACerts") >= 0 || name
						.indexOf("CertOIDs") >= 0)
						&& name.indexOf("TitleLogoPath") < 0) {

					try {
						value = new File(value).getCanonicalPath();
					} catch (IOException ie) {
						value = new File(value).getAbsolutePath();
					}

					value = Util.replace(value, '\\', '/');
				}
				pro.setProperty(name, value);

			}

			// Policies are numbered CertPolicy.1 to CertPolicy.1000, and gaps are allowed. Only an
			// index with a non-empty Name and Enabled exactly "1" is built. For example,
			// CertPolicy.3.Name, CertPolicy.3.Mode and CertPolicy.3.CACerts together form one
			// policy.
			for (int i = 1; i <= 1000; i++) {
				String header = "CertPolicy." + i + ".";
				String name = pro.getProperty(header + "Name", "");

				if( name.equals("") || !pro.getProperty(header + "Enabled","0").equals("1") )continue;

				String modeStr = pro.getProperty(header + "Mode", null);

				if (modeStr == null) {
					Logger.error("", "", "certpolicy", i + "번째 CertPolicy 에 Mode 값이 없습니다.");
				} else {
					// -1 marks a Mode that would not parse. A number outside 0..5 still reaches
					// the constructor, and its CertPolicyException reaches the outer catch. That
					// ends the whole load with false, skips any later policies and leaves
					// lastModifiedInfo unchanged.
					int mode = -1;

					try {
						mode = Integer.parseInt(modeStr);
					} catch (Exception ex) {
					}

					if (mode != -1) {
						CertPolicy policy = new CertPolicy(name, mode);

						for (int j = 0; j < pNames.length; j++) {
							// indexOf(header) == 0 is a prefix test. The trailing '.' in the
							// header keeps "CertPolicy.1." from matching "CertPolicy.10.".
							if (pNames[j].indexOf(header) == 0
									&& !pNames[j].equals(header + "Name")
									&& !pNames[j].equals(header + "Mode") 
									&& !pNames[j].equals(header+"Enabled")) {

								String aname = pNames[j].substring(header
										.length());
								Object value = pro.getProperty(pNames[j], null);

								if (aname.equals("CACerts") && value != null
										&& !value.equals("")) {

									String path[] = Util.split((String) value,
											'|');
									value = CACertStore.loadCACerts(path);
								} else if (aname.equals("CertOIDs")
										&& value != null && !value.equals("")) {

									String path = (String) value;
									value = CertOIDStore.loadCertOIDs(path);
								} else if (aname.equals("KeyUsage")
										&& value != null && !value.equals("")) {
									// KeyUsage becomes a String[] split on ','. A null value, such
									// as a CACerts load that returned null, is not set at all.
									value = Util.split((String) value, ',');
								}

								if (value != null)
									policy.setAttribute(aname, value);
							}
						}

						// If the same Name appears at two indexes, the higher index replaces the
						// lower.
						list.put(name, policy);
						Logger.info("", "", "certpolicy", i
								+ "번째 CertPolicy(" + name + ")" + " 로드 성공!! "
								+ "내부 속성 개수 : " + policy.getAttributeCount());
					} else {
						Logger.error("", "", "certpolicy", i
								+ "번째 CertPolicy 의 Mode 값이 잘못 되었습니다."
								+ "(Mode 허용 값 0 ~ 3)");
					}
				}
			}

			lastModifiedInfo = file.lastModified();
			return true;
		} catch (Exception e) {
			Logger
					.error("", "", "certpolicy",
							"인증 정책 정보를 로드하는 도중 오류가 발생했습니다. 상세 정보 : "
									+ Util.getTraceString(e));
			return false;
		}
	}

	/**
	 * 정책들의 목록에서 주어진 이름의 정책을 반환한다.
	 * 
	 * 
	 * @param name
	 *            정책이름
	 * @return 정책의 정보
	 **/

	public static CertPolicy getPolicy(String name) {

		return (CertPolicy) list.get(name);
	}

	/**
	 * 새로운 정책을 정책 목록에 등록한다.
	 * 
	 * @param policy
	 *            정책
	 **/

	public static void setPolicy(CertPolicy policy) {

		list.put(policy.getName(), policy);
	}

	/**
	 * 정책들의 목록에서 주어진 이름의 정책을 삭제한다.
	 * 
	 * 
	 * @param name
	 *            정책이름
	 **/

	public static void removePolicy(String name) {

		list.remove(name);
	}

	/**
	 * 정책들의 목록에서 주어진 이름의 정책을 삭제한다.
	 * 
	 * 
	 * @param policy
	 *            정책
	 **/

	public static void removePolicy(CertPolicy policy) {

		list.remove(policy.getName());
	}

	/**
	 * HTML 형식으로 인증 정책 목록 속성들을 반환한다.
	 * 
	 * @return 인증 정책 정보
	 */

	public static String getCertPolicyListHMTL() {
		int tcnt = 0;

		try {
			StringBuffer strOut = new StringBuffer();

			strOut.append("<html>\r\n");
			strOut
					.append("<head><title>S-HTTP Cert Policy List</title><meta http-equiv=\"content-type\" content=\"text/html; charset=euc-kr\"></head>\r\n");
			strOut.append("<body style='font-family:돋움;'>\r\n");
			strOut.append("SHTTP Server Version : "
					+ SHTTPServer.getVersion() + "<br>\r\n");

			try {
				strOut.append("서버 IP 주소 : "
						+ InetAddress.getLocalHost().getHostAddress()
								.toString() + "<br>\r\n");
			} catch (Exception ex) {
			}

			strOut.append("JVM Version : " + SHTTPServer.JVMVersionInfo
					+ "<br>\r\n");
			strOut.append("Java WAS 정보 : " + SHTTPServer.JavaWASInfo
					+ "<br>\r\n");
			strOut.append("Servlet Version : " + SHTTPServer.ServletVersionInfo
					+ "<br>\r\n");
			strOut.append("인증서 캐쉬 시간 : " + EnvSetup.CertCacheTime
					+ "<br>\r\n");
			if (EnvSetup.CertSessionGroupID != null
					&& !EnvSetup.CertSessionGroupID.equals("")) {
				strOut.append("인증 세션 그룹 ID : " + EnvSetup.CertSessionGroupID
						+ "<br>");
			}

			strOut.append("인증 정책 캐쉬 모드 : " + EnvSetup.CertPolicyCacheMode + "<br>");

			strOut.append("인증 처리 대상 URL 개수  : " + EnvSetup.CertReqURLMap.size()
					+ "<br>\r\n");
			strOut.append("공통 인증 정책 개수 : " + list.size() + "<br><br>\r\n");

			if (EnvSetup.CertReqURLList != null
					&& EnvSetup.CertReqURLMap.size() > 0) {

				strOut.append("1. 인증 처리 대상 URL 목록<br>\r\n");
				strOut
						.append("<table border=1 cellpadding=0 cellspacing=1 style='border-collapse:collapse;font-size:9pt'>\r\n");
				strOut.append("<tr height=25 bgcolor='#eeeeee'>\r\n");
				strOut.append("\t<th width=80 align=center>No</th>\r\n");
				strOut.append("\t<th width=200 align=center>URL</th>\r\n");
				strOut.append("\t<th width=140 align=center>Policy Name</th>\r\n");
				strOut
						.append(" <th width=650 align=center>Policy Info</th>\r\n");
				strOut.append("</tr>\r\n");

				// A listed URL with no policy makes getClientPolicyString throw. The outer catch
				// then returns the stack trace page.
				synchronized (EnvSetup.CertReqURLMap) {

					for (int i = 0; i < EnvSetup.CertReqURLList.length; i++) {

						CertPolicy policy = (CertPolicy) EnvSetup.CertReqURLMap
								.get(EnvSetup.CertReqURLList[i]);
						String policyStr = policy.getClientPolicyString();
						if (policyStr.length() > 100)
							policyStr = policyStr.substring(0, 100) + "...";

						strOut.append("<tr height=25>\r\n");
						strOut.append("\t<td width=80 align=center>" + (i + 1)
								+ "</td>\r\n");
						strOut.append("\t<td width=200 align=center style='color:blue'>"
								+ EnvSetup.CertReqURLList[i] + "</td>\r\n");
						strOut.append("\t<td width=140 align=center>"
								+ policy.getName() + "</td>\r\n");
						strOut
								.append("\t<td width=650 align=center style='font-size:8pt;'>"
										+ policyStr + "</td>\r\n");
						strOut.append("</tr>\r\n");
					}

				}

				strOut.append("</table>\r\n<br><br>");

				strOut.append("2. 공통 인증 정책  목록<br>\r\n");

				strOut
						.append("<table border=1 cellpadding=0 cellspacing=1 style='border-collapse:collapse;font-size:9pt'>\r\n");
				strOut.append("<tr height=25 bgcolor='#eeeeee'>\r\n");
				strOut.append("\t<th width=80 align=center>No</th>\r\n");
				strOut
						.append("\t<th width=140 align=center>Policy Name<br>(Make date)</th>\r\n");
				strOut.append("\t<th width=80 align=center>Mode</th>\r\n");
				strOut
						.append(" <th width=800 align=center>Attributes</th>\r\n");
				strOut.append("</tr>\r\n");

				synchronized (list) {

					String pnames[] = (String[]) list.keySet().toArray(
							new String[0]);

					for (int i = 0; i < pnames.length; i++) {

						CertPolicy policy = (CertPolicy) list.get(pnames[i]);
						String policyStr = policy.getClientPolicyString();
						if (policyStr.length() > 100)
							policyStr = policyStr.substring(0, 100) + "...";

						String mode = null;

						if (policy.mode == CERT_SUBMIT)
							mode = "제출";
						else if (policy.mode == CERT_ISSUE)
							mode = "발급";
						else if (policy.mode == CERT_UPDATE)
							mode = "갱신";
						else if (policy.mode == CERT_DELETE)
							mode = "폐기";
						else if (policy.mode == CERT_INIT)
							mode = "초기화";
						else if (policy.mode == CERT_REISSUE)
							mode = "재발급";
						else
							mode = "(모름)";

						strOut.append("<tr height=25>\r\n");
						strOut.append("\t<td width=80 align=center>" + (i + 1)
								+ "</td>\r\n");
						strOut
								.append("\t<td width=140 align=center style='color:blue'>"
										+ policy.getName()
										+ "<br><font color=red>("
										+ policy.getDate() + ")</font></td>\r\n");
						strOut.append("\t<td width=80 align=center>" + mode
								+ "</td>\r\n");

						strOut
								.append("\t<td width=800 align=left style='font-size:8pt;'>\r\n");

						String attnames[] = (String[]) policy.attributes
								.keySet().toArray(new String[0]);
						for (int j = 0; j < attnames.length; j++) {
							if( attnames[j].equals("Enabled"))continue;
							strOut.append("-. " + attnames[j] + " : ");

							// This goes through getAttribute, so any attribute not allowed in the
							// policy's mode shows as (null).
							Object value = policy.getAttribute(attnames[j]);

							if (value != null) {

								if (value instanceof String[]) {
									String values[] = (String[]) value;
									String val = "";

									for (int k = 0; k < values.length; k++) {
										val += values[k];
										if (k < values.length - 1)
											val += ",";
									}

									if (val.length() > 100)
										val = val.substring(0, 100) + "...";

									strOut.append(val + "\r\n<br>");
								} else {
									String val = value.toString();

									if (val.length() > 100)
										val = val.substring(0, 100) + "...";

									strOut.append(val + "\r\n<br>");
								}
							} else
								strOut.append("(null)\r\n<br>");
						}
						strOut.append(" </td>\r\n");
						strOut.append("</tr>\r\n");
					}
				}
				strOut.append("</table>\r\n");
			}

			strOut.append("</body>\r\n</html>");

			return strOut.toString();
		} catch (Exception ex) {
			return "<html><body>" + Util.getTraceString(ex) + "</body></html>";
		}

	}

	/**
	 * 전역 인증 세션 그룹 ID 를 적용한다.
	 */

	protected void applyGrobalCertSessionGroupID() {
		// Only a non-empty global ID is applied. It is a normal attribute, so a later setAttribute
		// with the same name replaces it.
		if (EnvSetup.CertSessionGroupID != null
				&& !EnvSetup.CertSessionGroupID.equals(""))
			setAttribute("CertSessionGroupID", EnvSetup.CertSessionGroupID);

	}

	protected void finalize() {
		// 객체 자원 회수 플래그 설정에 따라 자원 모니터링을 위한 객체 가비지 콜렉터 추적 정보를 기록한다.
		if (!EnvSetup.ObjectGCFlag)
			return;

		Logger.temp("", "", "gc", "@@@@ CertPolicy.class 가비지 컬렉터 수행 @@@@");

		name = null;
		date = null;

		try {
			if (attributes != null) {
				attributes.clear();
				attributes = null;
			}
		} catch (Exception ex) {
		}

	}

}
