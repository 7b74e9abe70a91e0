/*
 * Holds a set of certificate OIDs read from a properties-style file and caches each loaded set by
 * file name. The cached set is reused until the file's modification time changes. checkOID pulls a
 * certificate's OID and reports whether it appears as a key in the loaded set.
 */
package com.lordara.shttp.server;

import com.lordara.core.exception.INICoreException;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.shttp.server.util.INIProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Properties;

public class CertOIDStore extends INIProperties implements Serializable {
	private static HashMap storeMap = new HashMap();
	/**
	 * The file's modification time at load; a cached store is reused only while this matches.
	 */
	public long lastModifiedInfo = 0;
	private x509CertificateInfo x509cert = new x509CertificateInfo();

	public CertOIDStore() {
		super();
	}

	public CertOIDStore(Properties pro) {
		super(pro);
	}

	public static void reset() {
		storeMap.clear();
	}

	/**
	 * Returns null when the file is missing or loading fails; any failure is logged, not thrown.
	 */
	public static CertOIDStore loadCertOIDs(String fileName) {
		try {
			CertOIDStore oid = (CertOIDStore) storeMap.get(fileName);
			File f = new File(fileName);
			// The existence check comes before the cache lookup, so a deleted file yields null
			// even while a cached store remains.
			if (!f.exists() || !f.isFile()) {
				Logger.error("","","certoids","CertOID 파일이 존재하지 않습니다. ("+fileName+")");
				return null;
			}
			// 설정파일에 변화가 없으면 캐시된 객체를 반환
			if(oid != null && oid.lastModifiedInfo==f.lastModified()){
				return oid;
			}
			
			FileInputStream fi = new FileInputStream(f);
			oid = new CertOIDStore();
			oid.load(fi);
			fi.close();
			oid.lastModifiedInfo = f.lastModified();
			storeMap.put(fileName, oid);
			return oid;
		} catch (Exception ex) {
			Logger.error("","","certoids","CertOIDStore 를 로드하는 도중 오류가 발생했습니다. 상세정보 : " + Util.getTraceString(ex));
		}
		return null;
	}

	/**
	 * Joins the key names with '\n' and returns null when there are none or listing fails.
	 */
	public String toString() {
		try {
			String[] names = (String[]) this.keySet().toArray(new String[0]);
			if (names!=null && names.length>0) {
				StringBuffer buf = new StringBuffer();
				for (int i=0; i<names.length; i++) {
					buf.append(names[i]);
					if (i<names.length-1) buf.append('\n');
				}
				return buf.toString();
			}
		} catch (Exception e) {
		}
		return null;
	}

	public boolean checkOID(X509Certificate cert) throws INICoreException, Exception{
		return checkOID("","",cert);
	}
	/**
	 * Only key presence counts; the values in the file are ignored.
	 */
	public boolean checkOID(String clientInfo,String req_URI,X509Certificate cert) throws INICoreException, Exception{

		String useroid = x509CertificateInfo.getCertOID(cert);

		Logger.debug(clientInfo,req_URI,"certoids",">>>> OID : " + useroid);
		
		if(this.containsKey(useroid)){
			return true;
		}else{
			return false;
		}
			
	}
	public static String getCertOID(X509Certificate cert) {
		return x509CertificateInfo.getCertOID(cert);
	}

	public static String[] getCertOIDs(X509Certificate cert) {
		return x509CertificateInfo.getCertOIDs(cert);
	}

	
}
