/*
 * Loads X.509 CA certificates from directories or directory/pattern paths and keeps each loaded
 * set in a static cache, keyed by a digest of the path list. Each certificate sits in three
 * parallel maps under one key, the uppercase hex digest of its DER bytes: Base64 text, parsed
 * certificate, and source path. loadCACerts is the entry point that fills a store through put.
 * clear empties the cache, so the next load reads from disk again. The string outputs join entries
 * with '|' in HashMap iteration order.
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

public class CACertStore implements Serializable {

	/**
	 * The three maps share keys, but certX509s can lack a key that the other two hold (see put).
	 */
	private HashMap certPEMs = new HashMap();
	private HashMap certX509s = new HashMap();
	private HashMap certPaths = new HashMap();

	private static HashMap storeMap = new HashMap();
	private static CryptoUtil crypto = new CryptoUtil();

	public void put(String key, String certPath, String cert){
		certPEMs.put(key, cert);
		try {
			// Decodes the Base64 text back to DER and parses it; on failure nothing is stored
			// here, so getX509Cert returns null for that key while getCert and getCertPath still
			// answer.
			certX509s.put(key, x509CertificateInfo.loadCertificate(Base64Util.decode(cert.getBytes())));
		} catch (Exception e) {
		}
		certPaths.put(key, certPath);
	}

	public String getCert(String key){
		return (String) certPEMs.get(key);
	}
	
	public X509Certificate getX509Cert(String key) {
		return (X509Certificate)certX509s.get(key);
	}

	public String getCertPath(String key){
		return (String) certPaths.get(key);
	}

	public String getCertPathList() {
		String[] keys = (String[])certPaths.keySet().toArray(new String[0]);
		StringBuffer buf = new StringBuffer();
		// The order follows the key set's iteration, not load order, and no '|' follows the last
		// path.
		for (int i=0; i<keys.length; i++) {
			buf.append((String)certPaths.get(keys[i]));
			if (i<keys.length-1) buf.append("|");
		}
		return buf.toString();
	}
	
	public String toString(){
		return toString(null);
	}

	/**
	 * For each stored key, appends the key itself when some caIDs entry matches it after
	 * uppercasing, otherwise the Base64 certificate. For example, keys A1 and B2 with caIDs {"a1"}
	 * give "A1|<Base64 of B2>" in some order.
	 */
	public String toString(String[] caIDs) {
		String[] keys = null;
		if (caIDs==null) {
			caIDs = new String[0];
			keys = new String[0];
		} else {
			// The clone lets matched entries be blanked below without changing the caller's array.
			keys = (String[]) caIDs.clone();
		}
		StringBuffer buf = new StringBuffer();
		String[] ids = (String[]) certPEMs.keySet().toArray(new String[0]);
		for (int i=0; i<ids.length; i++) {
			int mode = 0;	// 0:cert, 1:id
			for (int j=0; j<keys.length; j++) {
				if (ids[i].equals(keys[j].toUpperCase())) {
					mode=1;
					// Blanking the entry stops it from matching any later key.
					keys[j] = "";
					break;
				}
			}
			switch(mode){
				case 1:	buf.append(ids[i]);
						break;
				default:
						buf.append((String) certPEMs.get(ids[i]));
						break;
			}
			if (i<ids.length-1) buf.append('|');
		}
		return buf.toString();
	}

	public X509Certificate[] toX509Array() {
		return (X509Certificate[])certX509s.values().toArray(new X509Certificate[0]);
	}

	public static void clear() {
		storeMap.clear();
	}
	
	/**
	 * Returns null for null or empty input, or when the store name cannot be computed; an empty
	 * store is still cached and returned.
	 */
	public static CACertStore loadCACerts(String[] path) {
		if (path==null || path.length==0) return null;

		// create store name
		String storeName = makeStoreName(path);
		if (storeName==null) return null;

		// already contains CA store
		CACertStore ca = (CACertStore) storeMap.get(storeName);
		if (ca!=null) {
			return ca;
		}

		// create CACertStore
		ca = new CACertStore();

		// Load CA Certificates
		Logger.info("","","cacerts","CA 인증서를 로드 합니다.");
		int cnt = 0;
		for (int i=0; i<path.length; i++) {
			File f = new File(path[i]);
			String rootDir = null, fileNames = null;
			Logger.info("","","cacerts","CA 인증서 경로 : " + path[i]);
			if (f.isDirectory() && f.exists()) {
				rootDir = path[i];
				fileNames = "*.*";
			} else {
				int pos = path[i].lastIndexOf('/');
				if (pos<0) {
					Logger.error("","","cacerts",path[i]+" 은(는) 잘못된 CA 인증서 경로 입니다.");
					continue;
				}
				rootDir =  path[i].substring(0, pos);
				fileNames = path[i].substring(pos+1);
			}
			// find ca certs
			Logger.debug("","","cacerts","> 경로 : " + rootDir + ", 검색조건 : " + fileNames);
			String[] files = FileSelect.dir(rootDir, fileNames, false);
			if (files!=null) {
				for (int j=0; j<files.length; j++) {
					String certPath = new File(rootDir, files[j]).getAbsolutePath();
					certPath = Util.replace(certPath, '\\', '/');
					Logger.debug("","","cacerts",">> CA 인증서 경로 : " + certPath);
					// get der bytes
					byte[] der = null;
					X509Certificate x509 = null;
					try {
						x509 = x509CertificateInfo.loadCertificateFromFile(certPath);
						// der stays null when the file cannot be parsed, so the file is skipped
						// below.
						der = x509.getEncoded();
					} catch (Exception e) {
						Logger.error("","","cacerts",certPath+" 파일은 올바른 X.509 인증서 형식이 아닙니다.");
						e.printStackTrace();
					}
					if (der!=null) {
						try {
							// The key depends only on the DER bytes, so the same certificate in
							// two files keeps one entry with the later path, while cnt counts
							// both.
							String cert = new String(Base64Util.encode(der));
							String key = certDigest(der);
							ca.put(key, certPath, cert);

							cnt++;
						} catch (Exception ex) {
						}
					}
				}
			}

		}
		Logger.info("","","cacerts","로드된 CA 인증서를 메모리 저장소에 보관합니다. 로드된 CA 인증서 개수 : " + cnt);

		storeMap.put(storeName, ca);
		return ca;
	}

	/**
	 * Joins each path with a trailing newline, then takes the Base64 of its MD5 digest. Order
	 * matters: {"a","b"} and {"b","a"} give different names and separate cache entries.
	 */
	private static String makeStoreName(String[] path) {
		if (path==null || path.length==0) return null;

		StringBuffer buf = new StringBuffer();
		for (int i=0; i<path.length; i++) {
			buf.append(path[i]);
			buf.append('\n');
		}
		try {
			return new String(Base64Util.encode(new INIMessageDigest().doDigest(buf.toString().getBytes(), "MD5")));
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Hashes the DER with the algorithm code from EnvSetup and returns the digest as uppercase
	 * hex.
	 */
	private static String certDigest(byte[] der) {
		if (der == null) return null;
		byte[] hash = null;
		try {
			hash = (new INIMessageDigest()).doDigest(der, EnvSetup.getHashAlgorimCode());
		} catch (Exception e) {
			Logger.error("","","certDigest", e.toString());
		}
		return Hex.dumpHex(hash).toUpperCase();
	}
	
	//For GC
	protected void finalize(){
		
		// Clearing runs only when EnvSetup.ObjectGCFlag is set; each map has its own try, so a
		// failure on one does not stop the others.
		if(!EnvSetup.ObjectGCFlag)
			return;
		
		Logger.temp("","","gc","@@@@ CACertStore.class 가비지 컬렉터 수행 @@@@");
		
		try{
			if(certPEMs!=null){
				certPEMs.clear();
				certPEMs = null;
			}
		}catch(Exception e){}
		
		try{
			if(certX509s!=null){
				certX509s.clear();
				certX509s = null;
			}
		}catch(Exception e){}
		
		try{
			if(certPaths!=null){
				certPaths.clear();
				certPaths = null;
			} 
		}catch(Exception e){}
		
	}
	
}
