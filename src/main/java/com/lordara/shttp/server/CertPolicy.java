/*
 * Keeps named certificate policies, each with a mode, a creation time and an attribute map, and
 * turns them into client-facing query strings and an HTML status page. loadPolicy reads an INI
 * file and resolves values, canonicalizing path-like ones. It then builds one policy per numbered
 * CertPolicy.N section into the static list, keyed by name. Each mode is bound to one of the
 * static allow maps, CERT_INIT sharing the submit map. The allow maps decide which stored
 * attributes getAttribute returns and which getClientPolicyString sends. clear empties the allow
 * maps, the attributes and the list, and forces the next load to reread the file.
 */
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
import javax.servlet.http.HttpServletResponse;

public class CertPolicy implements Serializable
{
    /**
     * These values are what a policy's Mode entry must parse to, and getClientPolicyString sends
     * the same number as CertPolicyMode.
     */
    public static final int CERT_SUBMIT = 0;       // 세션 제출 정책
    public static final int CERT_ISSUE  = 1;       // 인증서 발급 정책
    public static final int CERT_UPDATE = 2;       // 인증서 갱신 정책
    public static final int CERT_DELETE = 3;       // 인증서 폐기 정책
    public static final int CERT_INIT   = 4;       // 공동 인증 필드 초기화시
    public static final int CERT_REISSUE = 5;      //재발급 

    // 정책 명
    private String name = null;

    // 정책 만든 날
    private Timestamp date = null;

    // 정책 모드값
    private int mode = CERT_SUBMIT;

    // 정책 속성
    private HashMap attributes = new HashMap();

    // 현재 허용된 정책 모드 별 attribute 목록
    private HashMap currentAllowAttributes = null;

    // 세션 요청시 사용되는 모드별 속성 목록 조사값
    public static HashMap submitAllowAttributes = new HashMap(); // 세션 제출 정책

    // 인증서 발급시 사용되는 모드별 속성 목록 조사값
    public static HashMap issueAllowAttributes = new HashMap();

    // 인증서 갱신시 사용되는 모드별 속성 목록 조사값
    public static HashMap updateAllowAttributes = new HashMap();

    // 인증서 폐기시 사용되는 모드별 속성 목록 조사값
    public static HashMap deleteAllowAttributes = new HashMap();

    // 인증서 재발급 속성 조사
    public static HashMap reissueAllowAttributes = new HashMap();

    // S-HTTP 가 유지하고 있는 공통 인증 정책 목록
    public static HashMap list = new HashMap();

    //----------------------------------------------------------------//
    // 로드 시 사용하는 변수들
    // - 파일 경로/이름
    private static String loadFileName = null;

    // - 마지막 설정파일 로드한 시간
    private static long lastModifiedInfo = 0;
    //----------------------------------------------------------------//

    public static void clear()
    {
        // The maps are emptied in place, and each policy's currentAllowAttributes points at one of
        // these same objects, so every existing policy loses its allow list at once.
        submitAllowAttributes.clear();
        issueAllowAttributes.clear();
        updateAllowAttributes.clear();
        deleteAllowAttributes.clear();
        reissueAllowAttributes.clear();
        
        // Each policy's attributes are emptied before the list is dropped, so a CertPolicy still
        // held elsewhere, such as in EnvSetup.CertReqURLMap, is left with no attributes.
        String[] keys = (String[])list.keySet().toArray(new String[0]);
        for (int i=0; i < keys.length; i++) {
            CertPolicy policy = (CertPolicy)list.get(keys[i]);
            policy.clearAttributes();
        }
        
        list.clear();
        
        // Resetting the load info makes the next loadPolicy reread the file even when its
        // modification time has not changed.
        loadFileName = null;
        lastModifiedInfo = 0;
    }
    
    //----------------------------------------------------------------//
    // 생성자 { --------------------------------------------------------//
    //----------------------------------------------------------------//
    public CertPolicy(String name,int mode)
    throws CertPolicyException
    {
        // This constructor is the one loadPolicy uses; it only binds the mode, and the caller adds
        // attributes afterwards.
        this.name = name;
        this.date = new Timestamp(System.currentTimeMillis());
        this.mode = mode;

        // currentAllowAttributes is bound to the shared static map for the mode, not a copy; any
        // value outside 0 to 5, for example 6, throws CertPolicyException.
        switch (mode) {
            case CERT_SUBMIT :
                currentAllowAttributes = submitAllowAttributes;
                break;
            case CERT_ISSUE :
                currentAllowAttributes = issueAllowAttributes;
                break;
            case CERT_UPDATE :
                currentAllowAttributes = updateAllowAttributes;
                break;
            case CERT_DELETE :
                currentAllowAttributes = deleteAllowAttributes;
                break;
            case CERT_INIT :
                currentAllowAttributes = submitAllowAttributes;
                break;
            case CERT_REISSUE :
                currentAllowAttributes = reissueAllowAttributes;
                break;
            default :
                throw new CertPolicyException(mode+" 은(는) 지원하지 않는 mode 값 입니다.");
        }

        // The global group ID is stored before any attribute is added, so a CertSessionGroupID
        // entry set later by the caller replaces it.
        applyGrobalCertSessionGroupID();
    }

    /**
     * The policy name comes from the URL entry and is the empty string when URL is absent.
     */
    public CertPolicy(Properties pro)
    throws CertPolicyException
    {
        // URL 이 policy name 임
        this.name = pro.getProperty("URL","");

        this.date = new Timestamp(System.currentTimeMillis());
        
        // An absent or empty Mode keeps the field's initial CERT_SUBMIT; a non-numeric value such
        // as "x" throws CertPolicyException.
        String m_mode = pro.getProperty("Mode","");
        if (!m_mode.equals("")) {
            try {
                mode = Integer.parseInt(m_mode);
            }
            catch(Exception ex) {
                throw new CertPolicyException(mode+" 은(는 ) 잘못된 mode 값 입니다. 상세 정보 : "+ex.toString());
            }
        }

        switch (mode) {
            case CERT_SUBMIT :
                currentAllowAttributes = submitAllowAttributes;
                break;
            case CERT_ISSUE :
                currentAllowAttributes = issueAllowAttributes;
                break;
            case CERT_UPDATE :
                currentAllowAttributes = updateAllowAttributes;
                break;
            case CERT_DELETE :
                currentAllowAttributes = deleteAllowAttributes;
                break;
            case CERT_INIT :
                currentAllowAttributes = submitAllowAttributes;
                break;
            case CERT_REISSUE :
                currentAllowAttributes = reissueAllowAttributes;
                break;
            default :
                throw new CertPolicyException(mode+" 은(는) 지원하지 않는 mode 값 입니다.");
        }

        applyGrobalCertSessionGroupID();

        // Every other key becomes an attribute, including Mode itself, since only URL,
        // CertPolicyName and Enabeld are skipped.
        String[] names = pro.keySet().toArray(new String[0]);
        
        for (int i=0; i < pro.size(); i++) {
            // "URL", "CertPolicyName", "Enabeld" 제외
            if (names[i].equals("URL") || names[i].equals("CertPolicyName") || names[i].equals("Enabeld")) continue;

            String aname = names[i];
            Object value = pro.getProperty(aname);
            
            // A non-empty CACerts string is split on '|', so "a.pem|b.pem" yields two paths, and
            // is replaced by the loaded CACertStore; CertOIDs is likewise replaced by what
            // CertOIDStore.loadCertOIDs returns.
            if (aname.equals("CACerts") && value != null && !value.equals("")) {
                String[] path = Util.split((String)value,'|');
                value = CACertStore.loadCACerts(path);
            }
            else if (aname.equals("CertOIDs") && value != null && !value.equals("")) {
                String path = (String)value;
                value = CertOIDStore.loadCertOIDs(path);
            }
            
            // setAttribute stores any name regardless of the mode's allow map; filtering happens
            // only when values are read or sent.
            setAttribute(aname,value);
        }
    }

    /**
     * Builds a child policy named parent name, "!+!" and the URL, so parent "common" with URL
     * "/pay.do" becomes "common!+!/pay.do".
     */
    public CertPolicy(CertPolicy policy,Properties pro)
    throws CertPolicyException
    {
        // 부모의 Policy 명과 URL 을 구분자 (!+!) 로 연결해서 새로운 정책 명을 만든다.
        String newPolicyName = policy.getName()+"!+!"+pro.getProperty("URL","");
        this.name = newPolicyName;

        this.date = new Timestamp(System.currentTimeMillis());

        // 모드값은 부모의 모드값을 가져다 쓴다.
        this.mode = policy.mode;

        // 하지만 데이터 상에 모드값이 다시 있으면 모드값을 다시 설정한다.
        String m_mode = pro.getProperty("Mode","");
        // A Mode entry overrides the mode inherited from the parent; a non-numeric value throws
        // CertPolicyException.
        if (!m_mode.equals("")) {
            try {
                mode = Integer.parseInt(m_mode);
            }
            catch(Exception ex) {
                throw new CertPolicyException(mode+" 은(는 ) 잘못된 않는 mode 값 입니다. 상세 정보 : "+ex.toString());
            }
        }

        switch (mode) {
            case CERT_SUBMIT :
                currentAllowAttributes = submitAllowAttributes;
                break;
            case CERT_ISSUE :
                currentAllowAttributes = issueAllowAttributes;
                break;
            case CERT_UPDATE :
                currentAllowAttributes = updateAllowAttributes;
                break;
            case CERT_DELETE :
                currentAllowAttributes = deleteAllowAttributes;
                break;
            case CERT_INIT :
                currentAllowAttributes = submitAllowAttributes;
                break;
            case CERT_REISSUE :
                currentAllowAttributes = reissueAllowAttributes;
                break;
            default :
                throw new CertPolicyException(mode+" 은(는) 지원하지 않는 mode 값 입니다.");
        }

        applyGrobalCertSessionGroupID();

        // Parent attributes are copied first, including the parent's CertSessionGroupID. The value
        // objects, such as a CACertStore, are shared with the parent rather than duplicated.
        String[] names = (String[])policy.attributes.keySet().toArray(new String[0]);
        for (int i=0; i < names.length; i++) {
            setAttribute(names[i],policy.attributes.get(names[i]));
        }

        // "URL", "CertPolicyName", "Enabeld" 제외
        names = (String[])pro.keySet().toArray(new String[0]);
        // Entries from pro then override inherited ones. Here CACerts is converted even when
        // empty, while CertOIDs stays the raw string, unlike in the Properties-only constructor.
        for (int i=0; i < pro.size(); i++) {
            if (names[i].equals("URL") || names[i].equals("CertPolicyName") 
                || names[i].equals("Enabeld")) continue;

            String aname = names[i];
            Object value = pro.getProperty(aname);
            if (aname.equals("CACerts") && value != null) {
                String[] path = Util.split((String)value,'|');
                value = CACertStore.loadCACerts(path);
            }
            setAttribute(aname,value);
        }
    }
    //----------------------------------------------------------------//
    // 생성자 } --------------------------------------------------------//
    //----------------------------------------------------------------//


    //----------------------------------------------------------------//
    // get/set { -------------------------------------------------------//
    //----------------------------------------------------------------//
    public String getName()
    {
        return this.name;
    }

    public Timestamp getDate()
    {
        return this.date;
    }

    public int getMode()
    {
        return this.mode;
    }

    public void clearAttributes()
    {
        // clear() calls this on every listed policy before dropping the list.
        this.attributes.clear();
    }
    
    public void setAttribute(String name,Object value)
    {
        // A null value is stored too, since HashMap accepts null values.
        this.attributes.put(name,value);
    }

    /**
     * A stored attribute whose name is missing from the mode's allow map reads as null. Any
     * non-null flag is enough here, whereas getClientPolicyString sends only flag "0": an
     * attribute flagged "1" is returned here but never sent to the client.
     */
    public Object getAttribute(String name)
    {
        // 현재 모드에서 허용된 속성만 반환함
        if (this.mode == CERT_SUBMIT && this.submitAllowAttributes.get(name) != null
         || this.mode == CERT_ISSUE  && this.issueAllowAttributes.get(name) != null
         || this.mode == CERT_UPDATE && this.updateAllowAttributes.get(name) != null
         || this.mode == CERT_DELETE && this.deleteAllowAttributes.get(name) != null
         || this.mode == CERT_INIT && this.submitAllowAttributes.get(name) != null
         || this.mode == CERT_REISSUE && this.reissueAllowAttributes.get(name) != null) {
            return this.attributes.get(name);
        }
        else return null;
    }

    public void removeAttribute(String name)
    {
        this.attributes.remove(name);
    }

    public int getAttributeCount()
    {
        // The count includes every stored attribute, even those the mode's allow map hides, plus
        // any CertSessionGroupID added from the global setting.
        return this.attributes.size();
    }

    /**
     * With no request the creation date is not refreshed, and with no caIDs a CACerts value is
     * sent through its plain toString().
     */
    public String getClientPolicyString()
    {
        return getClientPolicyString(null,null);
    }

    public String getClientPolicyString(String[] caIDs)
    {
        return getClientPolicyString(null,caIDs);
    }

    /**
     * Builds "CertPolicyName=...&CertPolicyDate=...&CertPolicyMode=n" followed by "&name=value"
     * for each sendable attribute. A request refreshes the policy date first.
     */
    public String getClientPolicyString(HttpServletRequest request,HttpServletResponse response,String[] caIDs)
    {
        // 매 요청시마다 시간 설정
        if (request != null)
          this.date = new Timestamp(System.currentTimeMillis());

        // For example, name "/login.do" in mode 0 with KeyUsage {"a","b"} flagged "0" gives
        // "CertPolicyName=%2Flogin.do&CertPolicyDate=<14 digits>&CertPolicyMode=0&KeyUsage=a%2Cb".
        StringBuffer buf = new StringBuffer();

        buf.append("CertPolicyName=");
        // The single-argument URLEncoder.encode uses the platform default charset, not
        // EnvSetup.CharacterEncoding.
        buf.append(URLEncoder.encode(this.name));
        buf.append("&CertPolicyDate=");
        buf.append(dateToStr(this.date));
        buf.append("&CertPolicyMode=");
        buf.append(this.mode);

        // Attributes come out in HashMap key order, so their order in the string is not fixed.
        if (attributes.size() > 0) {
            String[] names = (String[])attributes.keySet().toArray(new String[0]);
            for (int i=0; i < names.length; i++) {
                // Only a flag of exactly "0" in the mode's allow map sends the attribute; a
                // missing flag or any other value drops it.
                String flag = (String)currentAllowAttributes.get(names[i]);
                if (flag != null && flag.equals("0")) {
                    Object value = attributes.get(names[i]);

                    // "CACerts" 는 별도 처리함
                    if (names[i].equals("CACerts") && caIDs != null) {
                        // With caIDs given, the store is rendered for just those IDs; without them
                        // the value falls through to its own toString() below.
                        CACertStore ca = (CACertStore)value;

                        if (ca != null) {
                            value = ca.toString(caIDs);
                        }
                    }

                    // "KeyUsage" 처럼 배열로 저장된 값은 읽어 들인 형태(',' 구분)로 내보냄
                    if (value instanceof String[]) value = String.join(",", (String[])value);

                    // value 가 null 일 경우 클라이언트 정책으로 내보내지 않음
                    if (value == null || value.toString().equals("")) continue;

                    // The separator is appended only after the empty-value check, so skipped
                    // attributes leave no stray '&'.
                    buf.append('&');

                    // When a character encoding is configured, it is used, and an encoding failure
                    // falls back to the default-charset form.
                    if(EnvSetup.CharacterEncoding != null && !EnvSetup.CharacterEncoding.equals("")) {
                        try {
                            buf.append(URLEncoder.encode(names[i],EnvSetup.CharacterEncoding));
                        }
                        catch(Exception ue) {
                            buf.append(URLEncoder.encode(names[i]));
                        }
                    }
                    else
                        buf.append(URLEncoder.encode(names[i]));

                    buf.append('=');

                    if(EnvSetup.CharacterEncoding != null && !EnvSetup.CharacterEncoding.equals("")) {
                       try {
                            // Only the value, not the name, is passed through Util.rebuildProperty
                            // with the request and response before being encoded.
                            buf.append(URLEncoder.encode(Util.rebuildProperty(request, response, value.toString()),EnvSetup.CharacterEncoding));
                        }
                        catch(Exception ue) {
                            buf.append(URLEncoder.encode(Util.rebuildProperty(request, response, value.toString())));
                        }
                    }
                    else
                        buf.append(URLEncoder.encode(Util.rebuildProperty(request, response, value.toString())));
                }
            }
        }

        return buf.toString();
    }

    
    public String getClientPolicyString(HttpServletRequest request,String[] caIDs)
    {
        // Delegates with no response object.
        return getClientPolicyString(request,null,caIDs);
    }
    
    /**
     * Timestamp.toString() has the form "yyyy-mm-dd hh:mm:ss.f...". The substrings take digits at
     * 0-4, 5-7, 8-10, 11-13, 14-16 and 17-19, giving the 14-digit yyyymmddhhmmss and dropping
     * fractional seconds.
     */
    private static String dateToStr(Timestamp date)
    {
        String time = date.toString();

        StringBuffer buf = new StringBuffer();
        buf.append(time.substring(0,4));  // 년
        buf.append(time.substring(5,7));  // 월
        buf.append(time.substring(8,10)); // 일

        buf.append(time.substring(11,13));// 시
        buf.append(time.substring(14,16));// 분
        buf.append(time.substring(17,19));// 초

        return buf.toString();
    }
    //----------------------------------------------------------------//
    // get/set }
    //----------------------------------------------------------------//


    //----------------------------------------------------------------//
    // static 메서드 정의 { --------------------------------------------//
    //----------------------------------------------------------------//
    public static String getLoadFileName()
    {
        // This is set at the start of every loadPolicy call, even one that later fails.
        return loadFileName;
    }

    public static Timestamp getLoadFileDate()
    {
        // Returns the epoch time when nothing has loaded yet or after clear().
        return new Timestamp(lastModifiedInfo);
    }

    /**
     * Returns true when the file loaded or is unchanged since the last load, and false when it is
     * missing or any step throws.
     */
    public static boolean loadPolicy(String filePath,boolean clear)
    {
        try {
            // 로드 정책 파일 정보 저장
            loadFileName = filePath;

            // 정책 설정 파일 존재 여부 조사
            File file = new File(filePath);
            // A missing file returns false without touching the current list.
            if (!file.exists()) {
                Logger.fatal("", "","certpolicy",
                     "Error : 정책 설정 파일이 존재하지 않습니다."
                                   + "(" + filePath + ")");

                // 정책 설정 파일이 존재하지 않을 경우 클리어도 하지 않음
                return false;
            }

            // 파일에 아무런 변경 사항이 없을 경우 다시 로드하지 않음(시간 절감)
            if (file.lastModified() == lastModifiedInfo) return true;

            // clear 가 true 인 경우에는 일단 정책 파일을 초기화 함
            if (clear) list.clear();

            // clear=true empties only the policy list; allow-map entries from earlier loads stay.
            Logger.info("", "","certpolicy",
                         "인증 정책 파일을 로드합니다. 파일 명 : " + filePath);

            FileInputStream fi = new FileInputStream(file);
            Properties pro = new INIProperties();
            pro.load(fi);

            // ExtensionPolicyField=Static Field Name1|Static Field Name2|...
            String extensionPolicyField = pro.getProperty("ExtensionPolicyField", null);

            // The "[|]" pattern splits on a literal '|', so "A|B" marks A and B as "0" in all five
            // allow maps. Those attributes are then sent for every mode. The key is removed so it
            // is not resolved as a path below.
            if(extensionPolicyField != null) {
                String[] extensionField = extensionPolicyField.split("[|]");
                pro.remove("ExtensionPolicyField");

                for(int i = 0; i < extensionField.length; i++) {
                    submitAllowAttributes.put(extensionField[i], "0");
                    issueAllowAttributes.put(extensionField[i], "0");
                    updateAllowAttributes.put(extensionField[i], "0");
                    deleteAllowAttributes.put(extensionField[i], "0");
                    reissueAllowAttributes.put(extensionField[i], "0");
                }
            }

            // - 경로 재설정 (EnvSetup.getSharedProperties() 의 properties 값을 참조하는 정책값이 있는 경우에 대한 처리)
            String[] pNames = (String[])pro.keySet().toArray(new String[0]);
            // Each value is resolved against the shared properties. Names containing Path, CACerts
            // or CertOIDs become absolute forward-slash paths. For example, "CertPolicy.1.CACerts"
            // qualifies, while "CertPolicy.1.TitleLogoPath" contains "Path" but is excluded.
            for (int i=0; i < pNames.length; i++) {
                String name = pNames[i];
                String value = Util.rebuildProperty(EnvSetup.getSharedProperties(),pro.getProperty(name),10);

                if ((name.indexOf("Path") >= 0 || name.indexOf("CACerts") >= 0 || name.indexOf("CertOIDs") >= 0) && name.indexOf("TitleLogoPath") < 0) {
                    try {
                        // getCanonicalPath can throw IOException, in which case the absolute path
                        // is used unresolved.
                        value = new File(value).getCanonicalPath();
                    }
                    catch(IOException ie) {
                        value = new File(value).getAbsolutePath();
                    }
                    value = Util.replace(value,'\\','/');
                }

                pro.setProperty(name,value);
            }

            // Policies are numbered from 1, so "CertPolicy.1.Name" is the first one read.
            for (int i=1; i < 10000; i++) {
                String header = "CertPolicy."+i+".";

                String name = pro.getProperty(header+"Name","");

                // 정책 이름이 없거나 Enabled 가 1이 아닐 경우 읽어 들이지 않는다.
                if (name.equals("") || !pro.getProperty(header+"Enabled","0").equals("1")) {
                    // The first index with no Name, or with Enabled other than "1", ends the scan.
                    // If 1 and 2 are enabled, 3 is disabled and 4 is enabled, only 1 and 2 load.
                    Logger.info("", "","certpolicy",i+" 번째 CertPolicy 로드 끝");
                    break;
                }

                String modeStr = pro.getProperty(header+"Mode",null);

                // A missing Mode skips only this index, unlike a missing Name, which ends the
                // scan.
                if (modeStr == null) {
                    Logger.error("", "","certpolicy",i+"번째 CertPolicy 에 Mode 값이 없습니다.");
                    continue;
                }

                // A non-numeric Mode leaves -1, so it is logged and this index is skipped.
                int mode = -1;
                try {
                    mode = Integer.parseInt(modeStr);
                }
                catch(Exception ex) {}

                if (mode == -1) {
                    Logger.error("", "","certpolicy",
                     i+"번째 CertPolicy 의 Mode 값이 잘못 되었습니다.(Mode 허용 값 0 ~ 3)");
                    continue;
                }

                // A mode outside 0 to 5 makes the constructor throw. The outer catch then returns
                // false and leaves lastModifiedInfo unchanged, so the next call retries; policies
                // already put into the list stay.
                CertPolicy policy = new CertPolicy(name, mode);

                // load policy property
                for (int j=0; j < pNames.length; j++) {
                    // The trailing dot in the header keeps "CertPolicy.1." from matching keys of
                    // "CertPolicy.10.".
                    if (pNames[j].indexOf(header) == 0 && 
                        !pNames[j].equals(header+"Name") &&
                        !pNames[j].equals(header+"Mode") &&
                        !pNames[j].equals(header+"Enabled")) {

                        // The attribute name is the key after the header, so
                        // "CertPolicy.2.KeyUsage" becomes "KeyUsage".
                        String aname = pNames[j].substring(header.length());
                        Object value = pro.getProperty(pNames[j],null);

                        if (aname.equals("CACerts") && value != null && !value.equals("")) {
                            String[] path = Util.split((String)value,'|');
                            value = CACertStore.loadCACerts(path);
                        }
                        else if (aname.equals("CertOIDs") && value != null && !value.equals("")) {
                            String path = (String)value;
                            value = CertOIDStore.loadCertOIDs(path);
                        }
                        else if (aname.equals("KeyUsage") && value != null && !value.equals("")) {
                            // KeyUsage is stored as a String[], which getClientPolicyString joins
                            // back with ','.
                            value = Util.split((String)value,',');
                        }

                        // Empty strings are still stored here, but getClientPolicyString does not
                        // send them.
                        if (value != null)
                            policy.setAttribute(aname,value);
                    }
                }
                
                // Policies are keyed by Name, so a later index with the same name replaces an
                // earlier one.
                list.put(name,policy);
                
                Logger.info("", "","certpolicy",
                           i+"번째 CertPolicy("+name+") 로드 성공!! 내부 속성 개수 : "+policy.getAttributeCount());
            }

            // The modification time is recorded only after every section is read, so a failed load
            // is retried on the next call.
            lastModifiedInfo = file.lastModified();
        }
        catch (Exception e) {
            // Any exception, including a bad mode or an unreadable file, makes the load return
            // false.
            e.printStackTrace();
            Logger.error("", "","certpolicy",
               "인증 정책 정보를 로드하는 도중 오류가 발생했습니다. 상세 정보 : "
                + Util.getTraceString(e));

            return false;
        }
        return true;
    }
    
    public static CertPolicy getPolicy(String name) 
    {
        // Returns null when no policy has that name.
        return (CertPolicy)list.get(name);
    }
    
    public static void setPolicy(CertPolicy policy)
    {
        // A policy with the same name is replaced.
        list.put(policy.getName(),policy);
    }

    public static void removePolicy(String name)
    {
        list.remove(name);
    }

    public static void removePolicy(CertPolicy policy)
    {
        list.remove(policy.getName());
    }

    /**
     * Builds a status page from the server info, the URL-to-policy table and the common policy
     * table; any exception yields a page holding the stack trace.
     */
    public static String getCertPolicyListHMTL()
    {
        int tcnt = 0;
        
        try {
            StringBuffer strOut = new StringBuffer();
            
            strOut.append("<html>\r\n");
            strOut.append("<head><title>S-HTTP Cert Policy List</title><meta http-equiv=\"content-type\" content=\"text/html; charset=euc-kr\"></head>\r\n");
            strOut.append("<body style='font-family:돋움;'>\r\n");
            strOut.append("SHTTP Server Version : "+SHTTPServer.getVersion()+"<br>\r\n");
            try {
                // If the local host lookup fails, the IP line is simply omitted.
                strOut.append("서버 IP 주소 : "+InetAddress.getLocalHost().getHostAddress().toString()+"<br>\r\n");
            }
            catch (Exception ex) {}
            strOut.append("JVM Version : "+SHTTPServer.JVMVersionInfo+"<br>\r\n");
            strOut.append("Java WAS 정보 : "+SHTTPServer.JavaWASInfo+"<br>\r\n");
            strOut.append("Servlet Version : "+SHTTPServer.ServletVersionInfo+"<br>\r\n");
            strOut.append("인증서 캐쉬 시간 : "+EnvSetup.CertCacheTime+"<br>\r\n");

            if (EnvSetup.CertSessionGroupID != null && !EnvSetup.CertSessionGroupID.equals(""))
                strOut.append("인증 세션 그룹 ID : "+EnvSetup.CertSessionGroupID+"<br>");

            strOut.append("인증 정책 캐쉬 모드 : "+EnvSetup.CertPolicyCacheMode+"<br>");

            strOut.append("인증 처리 대상 URL 개수  : "+EnvSetup.CertReqURLMap.size()+"<br>\r\n");
            strOut.append("공통 인증 정책 개수 : "+list.size()+"<br><br>\r\n");

            // Both tables are built inside this check, so the common policy table appears only
            // when the URL map is not empty.
            if (EnvSetup.CertReqURLList != null && EnvSetup.CertReqURLMap.size() > 0) {
                strOut.append("1. 인증 처리 대상 URL 목록<br>\r\n");

                strOut.append("<table border=1 cellpadding=0 cellspacing=1 style='border-collapse:collapse;font-size:9pt'>\r\n");
                strOut.append("<tr height=25 bgcolor='#eeeeee'>\r\n");
                strOut.append("\t<th width=80 align=center>No</th>\r\n");
                strOut.append("\t<th width=200 align=center>URL</th>\r\n");
                strOut.append("\t<th width=140 align=center>Policy Name</th>\r\n");
                strOut.append(" <th width=650 align=center>Policy Info</th>\r\n");
                strOut.append("</tr>\r\n");
                
                // Each URL from CertReqURLList is looked up in the map while holding the map's
                // lock.
                synchronized (EnvSetup.CertReqURLMap) {
                    for (int i=0; i < EnvSetup.CertReqURLList.length; i++) {
                        CertPolicy policy = (CertPolicy)EnvSetup.CertReqURLMap.get(EnvSetup.CertReqURLList[i]);
                        // Called without a request, so building the page does not refresh policy
                        // dates; strings over 100 characters are cut and end with "...".
                        String policyStr = policy.getClientPolicyString();
                        
                        if (policyStr.length() > 100)
                          policyStr = policyStr.substring(0,100)+"...";
                        
                        strOut.append("<tr height=25>\r\n");
                        strOut.append("\t<td width=80 align=center>"+(i+1)+"</td>\r\n");
                        strOut.append("\t<td width=200 align=center style='color:blue'>"+EnvSetup.CertReqURLList[i]+"</td>\r\n");
                        strOut.append("\t<td width=140 align=center>"+policy.getName()+"</td>\r\n");
                        strOut.append("\t<td width=650 align=center style='font-size:8pt;'>"+policyStr+"</td>\r\n");
                        strOut.append("</tr>\r\n");
                    }
                }
                
                strOut.append("</table>\r\n<br><br>");

                strOut.append("2. 공통 인증 정책  목록<br>\r\n");

                strOut.append("<table border=1 cellpadding=0 cellspacing=1 style='border-collapse:collapse;font-size:9pt'>\r\n");
                strOut.append("<tr height=25 bgcolor='#eeeeee'>\r\n");
                strOut.append("\t<th width=80 align=center>No</th>\r\n");
                strOut.append("\t<th width=140 align=center>Policy Name<br>(Make date)</th>\r\n");
                strOut.append("\t<th width=80 align=center>Mode</th>\r\n");
                strOut.append(" <th width=800 align=center>Attributes</th>\r\n");
                strOut.append("</tr>\r\n");
                
                // Keys are copied to an array under the list's lock before each policy is read.
                synchronized (list) {
                    String[] pnames = (String[])list.keySet().toArray(new String[0]);
                    for (int i=0; i < pnames.length; i++) {
                        CertPolicy policy = (CertPolicy)list.get(pnames[i]);
                        
                        String policyStr = policy.getClientPolicyString();
                        if (policyStr.length() > 100)
                          policyStr = policyStr.substring(0,100)+"...";
                        
                        String mode = null;
                        
                        // A mode without one of these labels shows "(모름)".
                        if (policy.mode == CertPolicy.CERT_SUBMIT)
                          mode = "제출";
                        else if (policy.mode == CertPolicy.CERT_ISSUE)
                          mode = "발급";
                        else if (policy.mode == CertPolicy.CERT_UPDATE)
                          mode = "갱신";
                        else if (policy.mode == CertPolicy.CERT_DELETE)
                          mode = "폐기";
                        else if (policy.mode == CertPolicy.CERT_INIT)
                          mode = "초기화";
                        else if (policy.mode == CertPolicy.CERT_REISSUE)
                          mode = "재발급";
                        else
                          mode = "(모름)";
                        
                        strOut.append("<tr height=25>\r\n");
                        strOut.append("\t<td width=80 align=center>"+(i+1)+"</td>\r\n");
                        // The date shown is the creation time, or the last time
                        // getClientPolicyString ran with a request.
                        strOut.append("\t<td width=140 align=center style='color:blue'>"+policy.getName()+"<br><font color=red>("+policy.getDate()+")</font></td>\r\n");
                        strOut.append("\t<td width=80 align=center>"+mode+"</td>\r\n");
                        
                        strOut.append("\t<td width=800 align=left style='font-size:8pt;'>\r\n");
                        
                        // All stored names are listed, but values go through getAttribute, so
                        // attributes the mode's allow map hides show "(null)".
                        String[] attnames = (String[])policy.attributes.keySet().toArray(new String[0]);
                        
                        for (int j=0; j < attnames.length; j++) {
                          // "Enabled" 값은 정책 리스트 유저 인터페이스로 보여주지 않도록 함
                          if(attnames[j].equals("Enabled")) continue;

                          strOut.append("-. "+attnames[j]+" : ");
                          
                          Object value = policy.getAttribute(attnames[j]);
                          
                          if (value != null) {

                            // Array values are joined with ',' and then cut to 100 characters like
                            // plain values.
                            if (value instanceof String[]) {
                              String[] values = (String[])value;

                              String val = "";
                              for (int k=0; k < values.length; k++) {
                                val += values[k];
                                if (k < values.length-1)
                                  val += ",";
                              }
                            
                              if (val.length() > 100)
                                val = val.substring(0,100)+"...";
                              
                              strOut.append(val+"\r\n<br>");
                            }
                            else {
                              String val = value.toString();
                              if (val.length() > 100)
                                val = val.substring(0,100)+"...";
                            
                                strOut.append(val+"\r\n<br>");
                            }
                          }
                          else  {
                              strOut.append("(null)\r\n<br>");
                          }
                          
                        }
                        
                        strOut.append(" </td>\r\n");
                        
                        strOut.append("</tr>\r\n");
                    }
                }
                
                strOut.append("</table>\r\n");
            }
            
            strOut.append("</body>\r\n</html>");
            return strOut.toString();
        }
        catch (Exception ex) {
            return "<html><body>"+Util.getTraceString(ex)+"</body></html>";
        }
    }
    //----------------------------------------------------------------//
    // static 메서드 정의 }  -------------------------------------------//
    //----------------------------------------------------------------//
    
    protected void applyGrobalCertSessionGroupID() 
    {
        // 전역 인증 세션 그룹 ID 가 존재하는 경우 속성을 격용함.
        if (EnvSetup.CertSessionGroupID != null && !EnvSetup.CertSessionGroupID.equals("")) {
            // Called by every constructor before attributes are added, and only when the global
            // group ID is non-empty.
            this.setAttribute("CertSessionGroupID",EnvSetup.CertSessionGroupID);
        }
    }    
    
    //----------------------------------------------------------------//
    // 소멸자 { -----------------------------------------------------//
    //----------------------------------------------------------------//
    protected void finalize()
    {
        // The cleanup runs only when EnvSetup.ObjectGCFlag is set.
        if (!EnvSetup.ObjectGCFlag) return;

        Logger.temp("", "","gc","@@@@ CertPolicy.class 가비지 컬렉터 수행 @@@@");

        this.name          = null;
        this.date          = null;

        try {
            if (this.attributes != null) {
                this.attributes.clear();
                this.attributes = null;
            }
        }
        catch (Exception e) {}
    }
    //----------------------------------------------------------------//
    // 소멸자 } -----------------------------------------------------//
    //----------------------------------------------------------------//

}
