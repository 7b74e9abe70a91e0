package com.lordara.shttp.server;

import java.io.Serializable;

public class StatusDictionary implements Serializable {

	/**
	 * Matched to messages and logs by index, so all three arrays must keep the same order and
	 * length; a new code needs an entry in each.
	 */
	public static int[] codes = {
		900, 901, 902, 903, 904, 905, 910, 999
	};
	
	/**
	 * The 900 text carries markup that, when rendered as HTML, reloads the page at the current
	 * address prefixed with 's-'.
	 */
	public static String[] messages = {
		// SFilter Notice : 900 (0x0384)
		"SFilter Notice(900) : 보안 세션이 초기화(또는 만료)되어 Master Secret 을 찾을 수 없습니다. Full 보안 핸드쉐이킹을 다시 시도하십시오." +
		"<br><script language='javascript'>location.href='s-'+location.href;</script>"

		// SFilter Error : 901 (0x0385)
		,"SFilter Error(901) : Master Secret 이 도착하지 않았습니다."

		// SFilter Error : 902 (0x0386)
		,"SFilter Error(902) : Master Secret 복호화에 실패했습니다. 서버의 인증서와 개인키가 서로 쌍인지 관리자에게 문의 바랍니다."

		// SFilter Error : 903 (0x0387)
		,"SFilter Error(903) : 보안 시퀀스가 존재하지 않아 페이지를 표시할 수 없습니다. 네트워크에서 Secure-Sequence Header 를 필터링 했는지 확인하십시오."

		// SFilter Error : 904 (0x0388)
		,"SFilter Error(904) : 보안 시퀀스가 일치하지 않아 페이지를 표시할 수 없습니다. Half 보안 핸드쉐이킹을 통해 복구하십시오."

		// SFilter Error : 905 (0x0389)
		,"SFilter Error(905) : 서버에서 메시지 복호화 도중 오류가 발생했습니다.  Half 보안 핸드쉐이킹을 통해 복구하십시오."

		// SFilter Error : 910 (0x038e)
		,"SFilter Error(910) : 보안 세션과 WAS 세션의 동기화 확인에 실패했습니다. 안전한 정보 보호를 위해 세션을 모두 초기화 합니다."

		// SFilter Error : 999 (0x03e7)
		,"SFilter Error(999) : 보안 처리 도중 오류가 발생했습니다. 관리자에게 문의 하십시오."

	};
		/**
		 * Same texts as messages, markup included, with a single space after the period in 905.
		 */
		public static String[] logs = {
		// SFilter Notice : 900 (0x0384)
		"SFilter Notice(900) : 보안 세션이 초기화(또는 만료)되어 Master Secret 을 찾을 수 없습니다. Full 보안 핸드쉐이킹을 다시 시도하십시오." +
		"<br><script language='javascript'>location.href='s-'+location.href;</script>"
		// SFilter Error : 901 (0x0385)
		,"SFilter Error(901) : Master Secret 이 도착하지 않았습니다."
		// SFilter Error : 902 (0x0386)
		,"SFilter Error(902) : Master Secret 복호화에 실패했습니다. 서버의 인증서와 개인키가 서로 쌍인지 관리자에게 문의 바랍니다."
		// SFilter Error : 903 (0x0387)
		,"SFilter Error(903) : 보안 시퀀스가 존재하지 않아 페이지를 표시할 수 없습니다. 네트워크에서 Secure-Sequence Header 를 필터링 했는지 확인하십시오."
		// SFilter Error : 904 (0x0388)
		,"SFilter Error(904) : 보안 시퀀스가 일치하지 않아 페이지를 표시할 수 없습니다. Half 보안 핸드쉐이킹을 통해 복구하십시오."
		// SFilter Error : 905 (0x0389)
		,"SFilter Error(905) : 서버에서 메시지 복호화 도중 오류가 발생했습니다. Half 보안 핸드쉐이킹을 통해 복구하십시오."
		// SFilter Error : 910 (0x038e)
		,"SFilter Error(910) : 보안 세션과 WAS 세션의 동기화 확인에 실패했습니다. 안전한 정보 보호를 위해 세션을 모두 초기화 합니다."
		// SFilter Error : 999 (0x03e7)
		,"SFilter Error(999) : 보안 처리 도중 오류가 발생했습니다. 관리자에게 문의 하십시오."
		};
}
