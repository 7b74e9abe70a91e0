/*
 * Loads CA certificates from files or directories and keeps them in memory, keyed by the uppercase
 * hex digest of each DER encoding. loadCACerts caches one store per distinct path list in a static
 * map, so repeated calls with the same paths return the same instance until clear empties the
 * cache. Each store keeps three maps under the same keys: Base64 text, parsed X509Certificate and
 * file path. put fills these maps, and the getters and string forms read them.
 */
package com.lordara.shttp.server;

import com.lordara.core.crypto.INIMessageDigest;
import com.lordara.core.util.Base64Util;
import com.lordara.core.wrapper.util.Hex;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.shttp.server.util.FileSelect;

import java.io.File;
import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.HashMap;

/**
 * <code>CACertStore</code>
 * CA 인증서를 보관하기 위해 생성된 클래스이다.
 * Client 의 인증서 과정 중 Client 인증서를 검증할 때 Client 인증서 발급
 * 기관 인증서를 제공하기 위해 생성 관리된다.
 * 
 */
public class CACertStore implements Serializable {
	/**
	 * The three maps share keys, but certX509s can lack a key whose certificate failed to parse in
	 * put.
	 */
	private HashMap certPEMs  = new HashMap();
	private HashMap certX509s = new HashMap();
	private HashMap certPaths = new HashMap();
	
	private static HashMap storeMap = new HashMap();
	private static CryptoUtil crypto = new CryptoUtil();
	
	/**
	 * CA 인증서 저장 
	 *
	 * @param key
	 * @param certPath
	 * @param cert
	 */
	public void put(String key, String certPath, String cert) {
		// The Base64 text and the path are stored even when parsing fails, because the exception
		// skips only the certX509s entry.
		certPEMs.put(key,  cert);
		try{
			certX509s.put(key, x509CertificateInfo.loadCertificate(
					Base64Util.decode(cert.getBytes())));
		} catch(Exception ex) {}

		certPaths.put(key, certPath);
	}

	/**
	 * 
	 * CA 인증서 리턴 
	 *
	 * @param key
	 * @return
	 */
	public String getCert(String key) {
		return (String)certPEMs.get(key);
	}
	
	/**
	 * CA 인증서 리턴 
	 * 
	 * @param key
	 * @return
	 */
	public X509Certificate getX509Cert(String key) {
		return (X509Certificate)certX509s.get(key);
	}
	
	/**
	 * CA 인증서 경로 리턴 
	 *
	 * @param key
	 * @return
	 */
	public String getCertPath(String key) {
		return (String)certPaths.get(key);
	}
	
	/**
	 * CA 인증서 경로 목록 리턴 ('|' 구분)
	 *
	 * @return
	 */
	public String getCertPathList() {
		// Joins the paths with '|', so two entries give "a|b". The order follows HashMap
		// iteration.
		String[] keys = (String[])certPaths.keySet().toArray(new String[0]);
		StringBuffer buf = new StringBuffer();
		String certPath;
		
		for(int i=0; i<keys.length; i++) {
			certPath = (String)certPaths.get(keys[i]);
			
			buf.append(certPath);	
			if(i<keys.length-1)
				buf.append("|");
		}
		return buf.toString();
	}
	
	/**
	 * CACertStore 클래스 String 표현
	 *
	 * @return
	 */
	public String toString() {
		return toString(null);
	}
	
	/**
	 * CACertStore 클래스 String 표현
	 *
	 * @param caIDs
	 * @return
	 */
	public String toString(String caIDs[]) {
		// Writes each stored key's Base64 text, or the key itself when it equals an uppercased
		// caIDs entry. The array is cloned because matched entries are blanked so they match only
		// once. For example, stored keys K1 and K2 with caIDs {"k1"} give K1 and K2's Base64 text
		// joined by '|', in map order.
		if(caIDs == null) {
			caIDs = new String[0];
			caIDs = new String[0];
		} else caIDs = (String[])caIDs.clone();
		
		StringBuffer buf = new StringBuffer();
		String[] ids = (String[])certPEMs.keySet().toArray(new String[0]);
		
		for(int i=0; i<ids.length; i++) {
			int mode = 0;
			
			for(int j=0; j<caIDs.length; j++) {
				if(ids[i].equals(caIDs[j].toUpperCase())) {
					mode = 1; caIDs[j] = ""; break;
				}
			}
			
			if(mode == 0) {
				buf.append((String)certPEMs.get(ids[i]));
			} else {
				buf.append(ids[i]);
			}
			if(i<ids.length-1)buf.append('|');
		}
		
		return buf.toString();
	}
	
	/**
	 * CA 인증서를 X509 배열 형태로 리턴 
	 *
	 * @return
	 */
	public X509Certificate[] toX509Array() {
		return (X509Certificate[])certX509s.values()
				.toArray(new X509Certificate[0]);
	}
	
	
	/**
	 * CA 인증서 저장소 reset 
	 */
	public static void clear () {
		storeMap.clear();		
	}
	
	/**
	 * 
	 * CA 인증서를 로드하여 저장소로 리턴 
	 *
	 * @param path
	 * @return
	 */
	public static CACertStore loadCACerts(String[] path) {
		// Returns null for a null or empty path list, and also when no store name can be made.
		if(path == null || path.length == 0) return null;
		
		String storeName = makeStoreName(path);
		if(storeName == null) return null;
		
		// A cache hit returns the same shared store without rescanning the files.
		CACertStore ca = (CACertStore)storeMap.get(storeName);
		if(ca != null) return ca;
		
		ca = new CACertStore();
		Logger.info("", "", "cacerts", "CA 인증서를 로드 합니다.");
		X509Certificate x509 = null;
		byte []der = null;
		String rootDir, fileNames, certPath;
		
		String cert, key;
		int pos, cnt = 0;
		for(int i=0; i<path.length; i++) {
			File f = new File(path[i]);
			Logger.info("", "", "cacerts", "CA 인증서 경로 : " + path[i]);
			// A directory is searched with "*.*". Otherwise the path is split at its last '/', so
			// "/certs/ca*.der" gives the directory "/certs" and the pattern "ca*.der". A path
			// without '/' is logged and skipped.
			if(f.isDirectory() && f.exists()) {
				rootDir = path[i];
				fileNames = "*.*";
			} else {
				if((pos = path[i].lastIndexOf('/')) < 0) {
					Logger.error("", "", "cacerts", path[i] + " 은(는) 잘못된 CA 인증서 경로 입니다.");
					continue;
				} else {
					rootDir   = path[i].substring(0, pos);
					fileNames = path[i].substring(pos+1);
				}
			}
			Logger.debug("", "", "cacerts", "> 경로 : " + rootDir 
					+ ", 검색조건 : " + fileNames);
			
			String[] files = FileSelect
					.dir(rootDir, fileNames, false);
			if(files != null) {
				for(int j=0; j<files.length; j++) {
					certPath = (new File(rootDir, files[j])).getAbsolutePath();
					// Backslashes become '/' so the stored paths use one separator.
					certPath = Util.replace(certPath, '\\', '/');
					
					Logger.debug("", "", "cacerts", ">> CA 인증서 경로 : " + certPath);
					
					// Reset on each file so that a failed load cannot reuse the previous file's
					// encoding.
					der  = null; x509 = null;
					try {
						x509 = x509CertificateInfo
								.loadCertificateFromFile(certPath);
						der = x509.getEncoded();
					} catch(Exception ex) { 
						Logger.error("", "", "cacerts"
								, certPath + " 파일은 올바른 X.509 인증서 형식이 아닙니다.");
						ex.printStackTrace();
					}
					// A duplicate certificate gets the same key and overwrites the earlier path,
					// yet cnt counts both files.
					if(der != null) {
						try {
							cert = new String(Base64Util.encode(der));
							key  = certDigest(der);
							ca.put(key, certPath, cert);
							cnt++;
						} catch(Exception ex) {}
					}
				}
			}
		}
		
		Logger.info("", "", "cacerts", "로드된 CA 인증서를 메모리 저장소에 보관합니다. 로드된 CA 인증서 개수 : " + cnt);		
		// The store is cached even when no certificates loaded, so later calls with the same paths
		// do not rescan.
		storeMap.put(storeName, ca);
		
		return ca;
	}
	
	/**
	 * 경로 이름생성 
	 *
	 * @param path
	 * @return
	 */
	private static String makeStoreName(String[] path) {
		// Joins the paths with a newline after each one so that {"ab","c"} and {"a","bc"} give
		// different names. The joined text is then digested with MD5 and Base64-encoded, and null
		// is returned if the digest fails.
		if(path == null || path.length == 0) return null; 
		StringBuffer buf = new StringBuffer();
		
		for(int i=0; i<path.length; i++) {
			buf.append(path[i]);
			buf.append('\n');
		}
		
		try {
			return new String(Base64Util.encode(new INIMessageDigest().doDigest(
					buf.toString().getBytes(), "MD5")));
		} catch(Exception ex) {}
		return null;
	}
	
	/**
	 * 인증서 다이제스트 생성 (저장소 키)
	 *
	 * @param der
	 * @return
	 */
	private static String certDigest(byte[] der) {
		// The hash algorithm comes from EnvSetup, and the result is uppercased hex, which is why
		// toString uppercases the caller's IDs.
		if(der == null)return null;
		byte[] hash = null;
		try{ 
			INIMessageDigest digest = new INIMessageDigest();
			hash = digest.doDigest(der, EnvSetup.getHashAlgorimCode());
		} catch(Exception e) {
			Logger.error("", "", "certDigest", e.toString());
		}
		return Hex.dumpHex(hash).toUpperCase();
	}
	
	/**
	 * CA 인증서 저장소의 Garbage Collection
	 */
	protected void finalize() {
		// The maps are cleared only when EnvSetup.ObjectGCFlag is set. Each map is cleared in its
		// own try, so a failure on one does not skip the others.
		if(!EnvSetup.ObjectGCFlag)
			return;		

		Logger.temp("", "", "gc", "@@@@ CACertStore.class 가비지 컬렉터 수행 @@@@");
		
		try{
			if(certPEMs != null) {
				certPEMs.clear();
				certPEMs = null;				
			}
		} catch(Exception e) {
		
		} finally {}	

		try{
			if(certX509s != null) {
				certX509s.clear();
				certX509s = null;				
			}
		} catch(Exception e) {
		
		} finally {}	
	
		try{
			if(certPaths != null) {
				certPaths.clear();
				certPaths = null;				
			}
		} catch(Exception e) {
		
		} finally {}	
	
	}
}
