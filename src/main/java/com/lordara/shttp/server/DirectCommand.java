/*
 * Exits the process with status -1 once a console line reads quit, in any letter case.
 */
package com.lordara.shttp.server;

import com.lordara.shttp.server.resource.SafeThread;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;

/**
 * 서버 커맨드를 직접 키입력하기 위한 쓰레드 클래스
 */
public class DirectCommand extends SafeThread implements Serializable {
	public void run() {
		BufferedReader bi = new BufferedReader(new InputStreamReader(System.in));
		try {
			while(true) {
				String msg = bi.readLine();
				// Null means standard input closed; the thread then ends without exiting.
				if(msg==null)
					return;
				if(msg.toLowerCase().equals("quit"))
					System.exit(-1);
			}
		} catch(Exception e) {
		}
	}
}
