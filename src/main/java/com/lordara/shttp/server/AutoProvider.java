/*
 * Finds a working position in the JCA provider list for the vendor crypto provider. autoSearch
 * walks the index order in pi, which a system property can override. For each index that
 * setProviderIndex accepts, it checks the core library versions and then starts an AutoProvider
 * thread whose run writes the shared static success flag. The first success stops the search and
 * records providerIndex and providerName; if every index fails, the provider is removed and
 * diagnostics are printed. In both cases the installed provider list is printed at the end.
 */
package com.lordara.shttp.server;

import com.lordara.core.INISAFECore;

import java.security.Provider;
import java.security.Security;

/**
 * <code>AutoProvider</code>
 * Lordara Provider가 정상적으로 로드되는 지 체크 한 후, 
 * 정상적으로 로드되는 Provider를 조사하기 위해 사용된다.
 * 
 */
public class AutoProvider extends Thread {
	/**
	 * A value of -1 means use an already-registered provider; other values are positions for
	 * Security.insertProviderAt. setProviderIndex may overwrite pi[0].
	 */
	private static int pi[] = {-1, 3, 4, 5, 2, 1, 0};	// Provider 검색 순서
	/**
	 * Written by run on the worker thread and read by autoSearch once that thread is no longer
	 * alive.
	 */
	public static boolean success = false;	// 암호화
	public static int providerIndex = -1;
	public static String providerName = "Lordara";
	
	private static Provider provider = null;
	
	public static void main(String arg[]) {
		autoSearch();
	}
	
	/**
	 * Provider를 자동 검색하는 메소드
	 *
	 */	
	public static void autoSearch() {
		int i = 0;
		success = false;
		
		// Parsed one character per array slot: '-' gives -1 and a digit gives its value. For
		// example, "-21" sets pi to start {-1, 2, 1} and leaves the remaining slots as they were.
		// A bad character or a position past the array end is dropped by the empty catch.
		String itmp = System.getProperty("com.lordara.providerIndex", "");
		if(itmp != null && !itmp.equals("")) {
			System.out.println("사용자에 의한 Provider 등록 순서 변경(com.lordara.providerIndex) : " + itmp);

			for(i=0; i<itmp.length(); i++) {
				try {
					if(itmp.substring(i,i+1).equals("-")) {
						pi[i] = -1;
					} else {
						pi[i] = Integer.parseInt(itmp.substring(i,i+1));
					}
				} catch(Exception e) {}
			}
		}

		for(i=0; i<pi.length; i++) {
			if(setProviderIndex(pi[i])) {

				try {
					// Dots are stripped so that a version like 4.0.4 becomes 404 and is compared
					// as an integer. Any version below its threshold prints the requirements and
					// exits the JVM, while a parse failure only prints a hint and the search
					// continues.
					String cryptoV = INISAFECore.getCryptoVersion().replaceAll("\\.", "");
					String pkiV = INISAFECore.getPKIVersion().replaceAll("\\.", "");
					String coreV = INISAFECore.getVersion().replaceAll("\\.", "");
					int cryptoVersion = 0;
					int pkiVersion = 0;
					int coreVersion = 0;
					cryptoVersion = Integer.parseInt(cryptoV);
					pkiVersion = Integer.parseInt(pkiV);
					coreVersion = Integer.parseInt(coreV);
					
					if (cryptoVersion < 404 || pkiVersion < 114 || coreVersion < 213) {
						System.out.println("");
						System.out.println("[확인 사항]");
						System.out.println("INISAFE Crypto v4.0.4이상을 적용하셔야 합니다.");
						System.out.println("INISAFE PKI v1.1.4 이상을 적용하셔야 합니다.");
						System.out.println("INISAFE Core v2.1.3 이상을 적용하셔야 합니다.");
						System.out.println("JDK/JRE버전은 1.4이상을 사용하셔야 합니다.");
						System.out.println("현재 INISAFE Crypto 버전: " + cryptoVersion);
						System.out.println("현재 INISAFE PKI 버전: " + pkiVersion);
						System.out.println("현재 INISAFE Core 버전: " + coreVersion);
						System.out.println("");
						
						System.exit(0);
					}
				} catch (Exception e) {
					System.out.println("[확인 사항]");
					System.out.println("INISAFE Crypto, INISAFE PKI, INISAFE Core 모듈이 설치되었는지 확인하십시오.");
				}
				
				INISAFECore.setChangeMode(true);

				
				
				
				// The check runs on a separate thread, but this loop polls isAlive every 10 ms, so
				// indexes are still tried one at a time.
				AutoProvider enc = new AutoProvider();
				if(pi[i] < 0) {
					System.out.print("기존 슬롯 테스트 .... ");
				} else {
					System.out.print("Slot " +pi[i] + " 테스트 .... ");
				}
				enc.start();
				while(enc.isAlive()) {
					try {
						Thread.sleep(10);
					} catch(Exception e) {}
				}
			}
			// Breaking here leaves i on the winning entry, which is why pi[i] below gives the
			// chosen index.
			if(success) {
				break;
			}
		}
		
		if(success) {
			providerIndex = pi[i];
			
			// provider is assigned only in the insert branch of setProviderIndex. When it is null,
			// providerName keeps its initial value.
			if(provider != null)
				providerName = provider.getName();			
			
		} else {
			System.out.println("");System.out.println("");
			System.out.println("본 JDK/JCE 는 Lordara Provider 를 로드할 수 없는 제품입니다.");
			System.out.println("INICryptox 기반에서 작동하는 IniPlugin 을 사용하시거나,");
			System.out.println("이니텍에서 제공하는 JCE(javax.crypto) 를 사용하시기 바랍니다.");
			System.out.println("");
			// Reads the first three characters of java.version; for example, "1.8.0" gives 1.8,
			// which passes the check.
			if(Float.parseFloat(System.getProperty("java.version").substring(0,3)) >= 1.4F) {
				System.out.println("JDK/JRE 버전이 1.4 이상인 경우 미국 수출 통상법에 의한 Block Size 를 제한을");
				System.out.println("Patch 하셔야 합니다. (local_policy.jar, US_export_policy.jar)");
			}
			System.out.println("본 JDK/JRE Vendor : " + System.getProperty("java.vendor"));
			System.out.println("본 JDK/JRE Version : " + System.getProperty("java.version"));
			System.out.println("");
			// Removing the provider after all attempts fail keeps the last inserted copy from
			// staying registered.
			Security.removeProvider("Lordara");
		}
		
		Provider[] ps = Security.getProviders();
		System.out.println("Crypto Provider List.");
		System.out.println("==================================================");
		for(i=0; i<ps.length; i++) {
			System.out.println(i+1 + " : " +ps[i].toString());
		}
		System.out.println("==================================================");
		
		if(success) {
			System.out.println("Load Provider Name : " + providerName);
		}
		
	}
		
	/**
	 * Provider index 설정하는 메소드
	 *
	 * @param index
	 * @return boolean
	 */
	public static boolean setProviderIndex(int index) {
		// For a negative index, finds a provider already registered under either spelling and
		// records its position. For any other index, replaces the registered provider with the one
		// from INISAFECore at that position. Returns false if nothing is found or any exception
		// occurs.
		Provider ip = null;
		try {
			if(index < 0) {
				ip = Security.getProvider("Lordara");
				if(ip == null) {
					ip = Security.getProvider("LORDARA");
				}
				if(ip != null) {
					Provider[] ps = Security.getProviders();
					for(int i=0; i<ps.length; i++) {
						if(ps[i].getName().equals("Lordara") || ps[i].getName().equals("LORDARA")) {
							// Adds 1 because getProviders is 0-based while provider positions are
							// 1-based; for example, the third entry is stored as 3.
							pi[0] = i+1;
							return true;
						}
					}
					return false;
				} else {
					return false;
				}
			} else {
				// Removal comes first because insertProviderAt does not add a provider whose name
				// is already installed.
				Security.removeProvider("Lordara");
				
				provider = INISAFECore.getLordaraProvider();
				
				if(provider == null) {
					System.out.println("Lordara Provider를 제공하는 Class를 찾을 수 없습니다. INICrypto_v4.x.x.jar 를 설치하십시오.");
					return false;
				}
				Security.insertProviderAt(provider, index);
				return true;
			}
		} catch(Exception e) {
			System.out.println(e);
			return false;
		}
	}

	/**
	 * AutoProvider RUN
	 */
	public void run() {
		// The result goes into the static flag because autoSearch cannot read a return value from
		// the thread.
		if(checkCryptoStatus()) {
			success = true;
		} else {
			success = false;
		}
	}

	/**
	 * 암호모듈의 초기화 상태 체크하는 메소드
	 *
	 * @return boolean
	 */
	public boolean checkCryptoStatus() {
		// The status is fetched twice: once to print it, then again to compare it against "READY".
		System.out.println(INISAFECore.getCryptoStatus());
		if(INISAFECore.getCryptoStatus().equals("READY")) {
			return true;
		} else {
			return false;
		}
	}
}
