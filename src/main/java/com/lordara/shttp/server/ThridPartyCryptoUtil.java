package com.lordara.shttp.server;

import com.lordara.shttp.thirdparty.SHTTPCryptoInterface;

import java.io.Serializable;

/**
 * 제3사 암호 모듈 사용을 위한 CryptoUtil 클래스 정의
 *
 * @see com.lordara.shttp.server.CryptoUtil
 * @see com.lordara.shttp.thirdparty.SHTTPCryptoInterface
 */
public class ThridPartyCryptoUtil extends CryptoUtil implements Serializable {

	/**
	 * Serialized along with this object, so the implementation must itself be Serializable.
	 */
	public SHTTPCryptoInterface tCrypto;

	/**
	 * 생성자
	 *
	 * @param tCrypto SHTTPCryptoInterface 를 구현한 객체
	 * @see com.lordara.shttp.thirdparty.SHTTPCryptoInterface
	 */
	public ThridPartyCryptoUtil(SHTTPCryptoInterface tCrypto) {
		// Stored as given; null is accepted.
		this.tCrypto	= tCrypto;
	}

}
