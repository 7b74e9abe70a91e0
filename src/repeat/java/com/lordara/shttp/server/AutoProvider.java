/*
 * Manages the JCA provider named "Lordara". setProviderIndex either finds its current position or
 * reinstalls it at a given position. run stores in the static success flag whether INISAFECore
 * reports the crypto status "READY".
 */
package com.lordara.shttp.server;

import com.lordara.core.INISAFECore;

import java.security.Provider;
import java.security.Security;

public class AutoProvider extends Thread {
	
	// pi[0] holds the 1-based position of an already installed Lordara provider
	private static int[] pi = {-1, 3, 4, 5, 2, 1, 0};
    public static boolean success = false;
	public static int providerIndex = -1;
	public static String providerName = "Lordara";
	private static Provider provider = null;
	
	public static void main(String [] args){
		autoSearch();
	}

	public static void autoSearch(){	
	}
	
	/**
	 * A negative index only looks for an installed provider under either spelling and returns
	 * false if none is found. Otherwise "Lordara" is removed first and then inserted at index,
	 * since insertProviderAt does not move a provider that is already installed.
	 */
	public static boolean setProviderIndex(int index){
		try{
			if(index < 0) {
				Provider ip = Security.getProvider("Lordara");
				if (ip == null) {
					ip = Security.getProvider("LORDARA");
				}
				if (ip != null) {
					Provider[] ps = Security.getProviders();
					for (int i=0;i<ps.length;i++) {
						if (ps[i].getName().equals("Lordara") || ps[i].getName().equals("LORDARA")) {
							// i+1 because Security positions are 1-based while the array is
							// 0-based.
							pi[0] = i+1;
							return true;
						}
					}
				}
				return false;
			}
            Security.removeProvider("Lordara");
            provider = com.lordara.core.INISAFECore.getLordaraProvider();
            if(provider == null){
                System.out.println("Lordara Provider를 제공하는 Class를 찾을 수 없습니다. INICrypto_v4.x.x.jar 를 설치하십시오.");
                return false;
            }
            Security.insertProviderAt(provider, index);
            return true;
		}catch(Exception e){
			System.out.println(e);
			return false;
		}
	}
	
	public void run(){
		
		if(checkCryptoStatus())
			success = true;
		else
			success = false;
	}
	
	public boolean checkCryptoStatus(){
		System.out.println(com.lordara.core.INISAFECore.getCryptoStatus());
		if(com.lordara.core.INISAFECore.getCryptoStatus().equals("READY")){
			return true;
		}else{
			return false;
		}
	}
}
