/*
 * Static helpers shared across the server: quote-aware string splitting, character replacement,
 * picking one indexed group out of a Properties table, turning stack traces into text, expanding
 * {$...} placeholders from a Properties table or from a servlet request and its sessions, decoding
 * bytes with a charset fallback, a fixed-width current timestamp, and zero-filling byte arrays.
 * Calls share no state apart from the public random generator and a read-only zero buffer. The
 * request-based expansion uses the char split to break a placeholder into scope, kind and name,
 * and propertiesFiltering logs failures through getTraceString.
 */
package com.lordara.shttp.server;

import com.lordara.shttp.server.util.INIProperties;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class Util {
    /**
     * 안전한 시간 지연을 위한 함수
     * @param interval  지연 시간
     */
    public static void threadSleep(int interval)
    {
        // Any exception, including an interruption, is ignored, so a woken thread just returns
        // early.
        try { Thread.sleep(interval);
        } catch (Exception ex) {}
    }
    /**
     * One generator, seeded from the clock when the class loads, is shared by every caller.
     */
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Splits on the separator except inside double quotes, and drops the quote characters. Returns
     * null for null or empty input, keeps empty fields between adjacent separators, and adds an
     * empty last field when the source ends with the separator, so "a,,b," gives a, "", b, "".
     */
    public static String[] split(String source, char s)
    {
        Vector v = new Vector();
        int cnt = 0;
        String tmp;
        int last = 0;
        boolean quotationOpen = false;
        boolean quotationClose = false;
        if(source==null || source.equals("")) return null;
        char [] cArray = source.toCharArray();
        for(int i=0; i<cArray.length; i++){
            cnt++;
            if(cArray[i]=='\"')
            {
                if(!quotationOpen){
                    // An opening quote moves the field start past itself and is not counted. The
                    // closing quote cuts the field at once, so "\"x,y\"" yields the single field
                    // x,y.
                    last++;
                    cnt--;
                    quotationOpen = true;
                    quotationClose = false;
                }
                else{
                    quotationOpen = false;
                    quotationClose = true;
                }
            }
            if((cArray[i]==s && !quotationOpen) || quotationClose){
                // cnt includes the separator that ends the field, hence the length cnt-1.
                tmp = new String(cArray, last, cnt-1);
                v.addElement(tmp);
                cnt = 0;
                last = i+1;
                quotationClose = false;
            }
        }
        if(last<cArray.length)
            v.addElement(source.substring(last));
        if(source.charAt(source.length()-1)==s) v.addElement("");
        return (String [])v.toArray(new String[0]);
    }

    /**
     * The same quote-aware split with a multi-character separator; a null or empty separator
     * returns the whole source as one element.
     */
    public static String[] split(String source, String s){
        Vector v = new Vector();
        int j=0;
        int cnt;
        int last=0;
        boolean quotationOpen = false;
        boolean quotationClose = false;
        if(source==null || source.equals("")) return null;
        if(s==null || s.equals("")) return new String[]{source};
        char [] cArray = source.toCharArray();
        char [] sArray = s.toCharArray();
        // cnt starts at the separator length minus one, so cnt-sArray.length is the field length
        // at a match: in "a::b" split on "::", the match at i=1 has cnt 3 and gives the field a.
        cnt=sArray.length-1;
        for(int i=0; i<cArray.length; i++)
        {
            cnt++;
            if(cArray[i]=='\"')
            {
                if(!quotationOpen){
                    last++;
                    cnt--;
                    quotationOpen = true;
                    quotationClose = false;
                }
                else{
                    quotationOpen = false;
                    quotationClose = true;
                }
            }
            for(j=0; j<sArray.length; j++) if(i+j<cArray.length && sArray[j]!=cArray[i+j]) break;
            if((j==sArray.length && !quotationOpen) || quotationClose){
                String tmp = new String(cArray, last, cnt-sArray.length);
                v.addElement(tmp);
                cnt=0;
                // The next field starts after the whole separator; the loop still steps over its
                // remaining characters, which cnt absorbs.
                last=i+sArray.length;
                quotationClose = false;
            }
        }
        if(last<cArray.length)
            v.addElement(source.substring(last));
        if(source.lastIndexOf(s)==source.length()-s.length()) v.addElement("");
        return (String [])v.toArray(new String[0]);
    }
    /**
     * src must not be null; the characters are replaced in a copy.
     */
    public static String replace(String src, char oldChar, char newChar) {
        char [] s = src.toCharArray();
        for(int i=0; i<s.length; i++) if(s[i]==oldChar) s[i] = newChar;
        return new String(s);
    }
    /**
     * Properties 내의 특정(<code>header</code>) 프로퍼티들만 필터링한다.
     * keyIndex 로 인덱싱된 값을 가지고 있어도 되도록 지원한다.
     * <li>예)
     * <li>property.0.name=예시값
     * <li>property.0.value=123
     * <li>property.1.name=예시값
     * <li>property.1.value=456
     * <li>property.2.name=다른예시값
     * <li>property.3.value=3456
     * @param parent    필터링 할 대상 프로퍼티
     * @param header    필터링 할 프로퍼티 헤더
     * @param keyIndex  필터링 할 인덱스
     * @return      header 에 의해 필터링 된 프로퍼티를 리턴한다.
     */
    public static Properties propertiesFiltering(Properties parent, String header, int keyIndex)
    {
        if(parent==null) return null;
        Properties result = new INIProperties();
        String search;
        try {
            // A key that is not a String makes this array copy fail, and the catch then logs and
            // returns null.
            String [] names = (String [])parent.keySet().toArray(new String[0]);
            // The prefix is header, a dot, the index and a dot: with "property" and 0,
            // property.0.name is kept as name and property.1.* is ignored.
            search = new StringBuffer().append(header).append(".").append(keyIndex).append(".").toString();
            for(int i=0; i<names.length; i++)
                if(names[i].indexOf(search)==0)
                    result.setProperty(names[i].substring(search.length()), parent.getProperty(names[i]));
            // An empty result comes back as null, as do a null parent and a failure.
            return result.size()>0 ? result : null;
        }catch(Exception ex){
            Logger.error("", "", "util", Util.getTraceString(ex));
            return null;
        }
    }

    /**
     * 예외 트레이스를 문자열로 만들어 리턴한다.
     * @param e 예외
     */
    public static String getTraceString(Exception e)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);

        // For a ServletException, the root cause is appended after a marker line when there is
        // one.
        if (e instanceof javax.servlet.ServletException)
        {
            Throwable t = ((ServletException) e).getRootCause();
            if (t != null) {
                pw.println();
                pw.println("by cause in servlet");
                t.printStackTrace(pw);
            }
        }
        return sw.toString();
    }

    /**
     * 예외 트레이스를 문자열로 만들어 리턴한다.
     * @param e 예외
     */
    public static String getTraceString(Throwable e){
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
    /**
     * Runs up to repeatCnt passes and stops early once no {$ remains; value must not be null. With
     * a={$b} and b=x, "{$a}" becomes "{$b}" after one pass and "x" after two.
     */
    public static String rebuildProperty(Properties pro, String value, int repeatCnt)
    {
        int i;
        for(i=0; i<repeatCnt; i++)
        {
            if(value.indexOf("{$")<0) break;
            value = rebuildProperty(pro, value);
        }
        return value;
    }
    /**
     * One pass that replaces {$name} with its property. A missing or empty property leaves the
     * placeholder in place. A null or empty table, or a null or empty value, returns value
     * unchanged.
     */
    public static String rebuildProperty(Properties pro, String value)
    {
        boolean next = false;
        int spos = 0;
        int epos = 0;
        int pre_spos = 0;
        int pre_epos = 0;
        String sname = null;
        String svalue = null;
        int start = 0;
        if(pro==null || pro.size()==0 || value==null || value.equals("")) return value;
        do
        {
            pre_spos = spos;
            pre_epos = epos;
            spos = value.indexOf("{$", start);
            epos = value.indexOf("}", start);
            // An unreplaced placeholder is found again at the same positions, so start moves past
            // its brace. For "{$x}" with x unset, the second round sees 0 and 3 again, start
            // becomes 4, and the next search ends the loop.
            if(spos==pre_spos && epos==pre_epos){
                start=epos+1;
                continue;
            }
            // Only a {$ that comes before the next closing brace counts as a placeholder;
            // otherwise the pass ends.
            if( spos>=0 && (spos<epos) )
            {
                sname = value.substring(spos+2, epos);
                svalue = pro.getProperty(sname, null);
                if(svalue==null || svalue.equals("")){
                }else{
                    value = value.substring(0,  spos) + svalue + value.substring(epos+1);
                }
                next = true;
            }
            else next = false;
        }while(next);
        return value;
    }
    /**
     * The response is unused; this only forwards to the request form.
     */
    public static String rebuildProperty(HttpServletRequest request, HttpServletResponse response, String value)
    {
        return rebuildProperty(request, value);
    }
    /**
     * Expands {$scope.kind.name} from the request or its sessions. Scope and kind match
     * case-insensitively, the name does not, and a placeholder that resolves to nothing is
     * removed.
     */
    public static String rebuildProperty(HttpServletRequest request, String value)
    {
        boolean next = false;
        int spos = 0;
        int epos = 0;
        int pre_spos = 0;
        int pre_epos = 0;
        String sname = null;
        String svalue = null;
        int start = 0;
        String [] strArr;
        if(request==null || value==null || value.equals("")) return value;
        do
        {
            pre_spos = spos;
            pre_epos = epos;
            spos = value.indexOf("{$", start);
            epos = value.indexOf("}", start);
            if(spos==pre_spos && epos==pre_epos){
                start=epos+1;
                continue;
            }
            if( spos>=0 && (spos<epos) )
            {
                next = true;
                sname = value.substring(spos+2, epos);

                strArr = Util.split(sname, '.');
                // With fewer than three parts the text is unchanged, and the same-position check
                // skips past it.
                if(strArr.length<3) continue;
                // Extra parts are joined back into the name, so {$request.parameters.user.id}
                // reads the parameter user.id.
                if(strArr.length>3){
                    for(int i=3; i<strArr.length; i++)
                        strArr[2] = new StringBuffer().append(strArr[2]).append(".").append(strArr[i]).toString();
                }
                strArr[0] = strArr[0].toLowerCase();
                strArr[1] = strArr[1].toLowerCase();

                svalue = null;
                if(strArr[0].equals("request")){
                    if(strArr[1].equals("parameters") ) svalue = request.getParameter(strArr[2]);
                    else if(strArr[1].equals("attributes") ) {
                        Object obj = request.getAttribute(strArr[2]);
                        if(obj!=null) svalue = obj.toString();
                        else svalue = null;
                    }
                    else if(strArr[1].equals("headers") ) svalue = request.getHeader(strArr[2]);
                }
                else if(strArr[0].equals("session")){
                    HttpSession session = null;
                    // session.http uses the general session and creates one if none exists, so
                    // expansion can start a session. session.shttp only reads the secure session
                    // of a SecureRequest.
                    if(strArr[1].equals("http")){
                        try{
                            if(request instanceof com.lordara.shttp.server.SecureRequest)
                                session = ((com.lordara.shttp.server.SecureRequest)request).getGeneralSession(true);
                            else session = request.getSession(true);
                        }catch (Exception ex) {session = null;}
                    }else if(strArr[1].equals("shttp")){
                        try{
                            if(request instanceof com.lordara.shttp.server.SecureRequest)
                                session = ((com.lordara.shttp.server.SecureRequest)request).getSecureSession();
                            else session = null;
                        }catch (Exception ex) {session = null;}
                    }
                    if(session!=null){
                        Object obj = session.getAttribute(strArr[2]);
                        if(obj!=null) svalue = obj.toString();
                        else svalue = null;
                    }
                }
                // An unknown scope or kind, a missing value and a session failure all become an
                // empty string.
                if(svalue==null || svalue.equals("")) svalue = "";
                value = value.substring(0, spos) + svalue + value.substring(epos+1);
                // Moving start past the inserted value keeps request-supplied text from being
                // expanded again.
                start = spos + svalue.length();
            }
            else next = false;
        }while(next);
        return value;
    }

    /**
     * 바이트 배열을 지정한 문자열 인코딩 방식으로 만든다.
     * @param msg       변환할 바이트 배열
     * @param encode    로컬 문자열 인코딩
     */
    public static String encodeStr(byte[] msg, String encode)
    {
        // A null array gives null. A null, empty or unsupported encoding falls back to the
        // platform default.
        if(msg==null) return null;
        try{
            if(encode==null || encode.equals("")) return new String(msg);
            else return new String(msg, encode);
        }catch(Exception e){
            return new String(msg);
        }
    }

    /**
     * 현재 시간으로 Timestamp 값을 구한다.
     */
    public static String getCurrentTimestamp()
    {
        // Timestamp drops trailing fraction zeros, so 12:00:00.5 prints as .5. Padding restores
        // three digits: .500, and a whole second's .0 becomes .000.
        String time = new java.sql.Timestamp(System.currentTimeMillis()).toString();
        if(time.length()==23) return time;
        else if(time.length()==22) return new StringBuffer().append(time).append("0").toString();
        return new StringBuffer().append(time).append("00").toString();
    }


    /*
     * 바이트 배열을 지울 때 복사해 넣는 0 버퍼.
     */
    private static byte [] zeroBytes = new byte[1024];

    /**
     * 바이트 배열을 0으로 채워 보안 삭제한다.
     * @param data  삭제할 바이트 배열
     */
    public static void freeBytes(byte [] data)
    {
        try{
            if(data==null) return;
            if(data.length>zeroBytes.length)
            {
                // Large arrays are cleared in chunks: 2500 bytes take copies of 1024, 1024 and the
                // last 452.
                for(int i=0; i<data.length; i+=zeroBytes.length)
                {
                    int gap = data.length-i;
                    if(gap>zeroBytes.length)
                        System.arraycopy(zeroBytes, 0, data, i, zeroBytes.length);
                    else
                        System.arraycopy(zeroBytes, 0, data, i, gap);
                }
            }
            else
            {
                System.arraycopy(zeroBytes, 0, data, 0, data.length);
            }
        }catch(Exception e){}
    }
}
