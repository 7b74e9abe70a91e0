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

/**
 * 사용하려는 공인인증서에 지정된 인증정책 OID 가 등록된 OID 목록에 포함되어 있다면
 * 접근을 허용하는 기능을 구현하는 클래스입니다.
 */

public class CertOIDStore extends INIProperties implements Serializable {

	/**
	 * Loaded stores are shared by all callers and cached by file path. reset() empties this cache.
	 */
	private static HashMap storeMap = new HashMap();

	/** CertOID 설정 파일이 변경된 시간을 정의 */
	public long lastModifiedInfo=0;

	private x509CertificateInfo x509cert = new x509CertificateInfo();

	public CertOIDStore() {
	}

	public CertOIDStore(Properties pro) {
		super(pro);
	}

	/** 
	 * 로딩된 정책 CertOIDStore 들을 모두 삭제하는 함수입니다. 
	 */
	public static void reset() {
		storeMap.clear();
	}

	/**
	 * CertOID 설정 파일을 메모리로 로딩하는 함수입니다.
	 * 파일이 변경되지 않았다면 이전에 로딩한 인스턴스를 그대로 리턴합니다.
	 * @param fileName CertOID 설정 파일의 풀경로
	 * @return CertOID 설정 정보를 담은 CertOIDStore 인스턴스, 실패시 null
	 */
	public static CertOIDStore loadCertOIDs(String fileName){
		try {
			CertOIDStore oid = (CertOIDStore)storeMap.get(fileName);
			File f = new File(fileName);
			// A missing file returns null, even when an older copy is still cached.
			if(!f.exists() || !f.isFile()) {
				Logger.error("","","certoids","CertOID 파일이 존재하지 않습니다. ("+fileName+")");
				return null;
			}

			// The file is reloaded when nothing is cached or its modification time has changed.
			// Otherwise the same cached instance is returned.
			if(oid == null || oid.lastModifiedInfo != f.lastModified()) {
				FileInputStream  fi = new FileInputStream(f);
				oid = new CertOIDStore();
				oid.load(fi);
				fi.close();
				// This is set only after a successful load. If loading throws, the previous cache
				// entry stays in place.
				oid.lastModifiedInfo = f.lastModified();
				storeMap.put(fileName,oid);
			}
				
			return oid;

		} catch(Exception ex) {
			Logger.error("","","certoids","CertOIDStore 를 로드하는 도중 오류가 발생했습니다."
					+ " 상세정보 : "+Util.getTraceString(ex));
			return null;
		}
	}

	public String toString() {
		try {
			String[] names = (String[])keySet().toArray(new String[0]);
			// With no OIDs loaded, this returns null rather than an empty string.
			if(names!=null && names.length > 0) {
				StringBuffer buf = new StringBuffer();
				for(int i=0; i < names.length; i++) {
					buf.append(names[i]);
					if(i<(names.length - 1)) {
						buf.append('\n');
					}
				}
				return buf.toString();
			} else
				return null;
		} catch(Exception e) {
			return null;
		}
	}

	public boolean checkOID(X509Certificate cert) throws INICoreException,Exception 
	{
		return checkOID("","",cert);
	}

	public boolean checkOID(String clientInfo,String req_URI,X509Certificate cert)
		throws INICoreException,Exception 
	{
		String useroid = x509CertificateInfo.getCertOID(cert);
		Logger.debug(clientInfo,req_URI,"certoids",">>>> OID : "+useroid);
		// Each key of the loaded settings is an allowed OID. The values are not checked.
		if(this.containsKey(useroid)) return true;
		return false;
	}

	public static String getCertOID(X509Certificate cert) {
		return x509CertificateInfo.getCertOID(cert);
	}

	public static String[] getCertOIDs(X509Certificate cert) {
		return x509CertificateInfo.getCertOIDs(cert);
	}
}
