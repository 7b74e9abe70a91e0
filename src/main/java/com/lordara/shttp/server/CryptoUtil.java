/*
 * Wraps a crypto provider, created by reflection from a configured class, to give a server
 * symmetric encryption and decryption, hashing and RSA private-key decryption. Two provider
 * instances are kept: one derives and holds the session key that the encrypt and decrypt methods
 * use, the other takes a key and IV passed in by the caller. When the provider manages symmetric
 * keys itself, each cipher call picks one of two calling styles from a substring of the provider's
 * product name. Text results travel as Base64 and binary ones as raw bytes. Most failures are
 * logged and returned as null, but padding failures on decrypt become a BlockDecryptException
 * carrying diagnostic details.
 */
package com.lordara.shttp.server;

import com.lordara.core.crypto.INIMessageDigest;
import com.lordara.core.util.Base64Util;
import com.lordara.core.wrapper.util.Hex;
import com.lordara.shttp.server.exception.BlockDecryptException;
import com.lordara.shttp.thirdparty.SHTTPCryptoInterface;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;
import java.sql.Timestamp;

public class CryptoUtil implements Serializable
{
	/**
	 * Provider holding the derived session key. The makeSessionKey overloads set it, and encrypt,
	 * encryptBinary and every decrypt overload read it.
	 */
	private SHTTPCryptoInterface sessionCI = null;
	/**
	 * Separate provider for encryptWithPassword and decryptWithPassword, so a caller-supplied key
	 * never replaces the session key in sessionCI.
	 */
	private SHTTPCryptoInterface staticCI = null;
	private MessageDigest md = null;
	public String serverName = null;
	public int serverPort = 0;
	public String currentDir = null;
	protected byte[] bmt_sessionKey = null;
	protected byte[] bmt_sessionIV = null;
	/**
	 * Copied from configuration once in the constructor. When true, every makeSessionKey overload
	 * installs the fixed key and IV instead of deriving one.
	 */
	protected boolean bmtMode = false;
	/**
	 * Digest algorithm name passed to md5Hash. Despite that method's name, the algorithm is
	 * whatever this field holds.
	 */
	public String hashAlg = null;
	/**
	 * Toggled by setIntegrityEnablc. When true, encrypt and encryptBinary prefix the plaintext
	 * with its digest.
	 */
	protected boolean integrityEnable = false;

	public CryptoUtil()
	{
		// fixed benchmark-mode key and IV (placeholder values)
		byte[] ks = new byte[16];
		bmt_sessionKey = ks;

		byte[] ivs = new byte[16];
		bmt_sessionIV = ivs;

		try {

			this.hashAlg = EnvSetup.getHashAlgorimCode();
			// A missing or empty configured value falls back to MD5. If the lookup itself throws,
			// the field stays null and the error is only logged.
			if( this.hashAlg == null || this.hashAlg.equals("") ) this.hashAlg = "MD5";

		} catch( Exception e ) {

			Logger.error("", "", "crypto", this.hashAlg+" 해쉬 알고리즘 인스턴스를 생성하는 도중 오류가 발생했습니다. 상세 오류 :"+Util.getTraceString(e));
		}

		this.bmtMode = EnvSetup.BMTMode;
		try {
			// Both providers come from the same configured class. A failure here leaves them null,
			// so later calls that use them will throw.
			sessionCI = (SHTTPCryptoInterface) EnvSetup.cryptoPPClass.newInstance( );
			staticCI = (SHTTPCryptoInterface) EnvSetup.cryptoPPClass.newInstance( );
		} catch( Exception e ) {
			Logger.error("", "", "crypto", "Crypto 인스턴스를 생성하던 도중 오류가 발생했습니다. 상세 오류 : "+Util.getTraceString(e));
		}
	}

	public byte[] md5Hash(byte[] msg)
	{

		// A null message is returned as null rather than hashed.
		if( msg == null ) return msg;

		byte[] result = null;
		try {

			// A digest failure is logged and null is returned, so callers must allow for a null
			// hash.
			result = (new INIMessageDigest()).doDigest(msg, this.hashAlg);

		} catch( Exception e ) {

			Logger.error("", "", "crypto", this.hashAlg+" 해쉬 알고리즘 인스턴스를 생성하는 도중 오류가 발생했습니다. 상세 오류 :"+Util.getTraceString(e));
		}

		return result;
	}

	public boolean openSession(String initParam)
	{
		return sessionCI.openSession( initParam );
	}

	public boolean closeSession()
	{
		return sessionCI.closeSession( );
	}

	public boolean isHSM()
	{
		return sessionCI.isPrivateKeyManagement( );
	}

	public boolean isSymHSM()
	{
		return sessionCI.isSymmetricKeyManagement( );
	}

	public void setRsaPrivateKey(RSAPrivateKey privKey)
	{
		try {
			sessionCI.setRsaPrivateKey( privKey );
		} catch( Exception e ) {
			Logger.error("", "", "crypto", "setRsaPrivateKey 메소드를 수행하던 도중  오류가 발생했습니다. 상세 오류 : "+Util.getTraceString(e));
		}
	}

	public java.security.PrivateKey getRsaPrivateKey( ) {

		java.security.PrivateKey privKey = null;
		try {

			privKey = sessionCI.getRsaPrivateKey( );

		} catch( Exception e ) {
			Logger.error("", "", "crypto", "setRsaPrivateKey 메소드를 수행하던 도중  오류가 발생했습니다. 상세 오류 : "+Util.getTraceString(e));
		}

		return privKey;
	}

	public void setMasterSecret(byte[] ms)
	{
		try {
			sessionCI.setMasterSecret( ms );
		} catch( Exception e ) {
			Logger.error("", "", "crypto", "setMasterSecret 메소드를 수행하던 도중  오류가 발생했습니다. 상세 오류 : "+Util.getTraceString(e));
		}
	}

	/**
	 * Builds a 16-digit stamp of the form yyyyMMddHHmmss followed by two fractional digits, from
	 * the clock minus EnvSetup.ServerTimeRevision milliseconds.
	 */
	public static String getServerTime( ) {

		// Timestamp.toString drops trailing fractional zeros, down to a single ".0". Appending
		// "000" keeps the string long enough for substring(20, 22); for example, a fraction ".5"
		// becomes ".5000", which yields "50".
		String currentTime = new Timestamp( System.currentTimeMillis( ) - EnvSetup.ServerTimeRevision ).toString( )+"000";
		StringBuffer buf = new StringBuffer( );
		buf.append(currentTime.substring(0, 4));
		buf.append(currentTime.substring(5, 7));
		buf.append(currentTime.substring(8, 10));
		buf.append(currentTime.substring(11, 13));
		buf.append(currentTime.substring(14, 16));
		buf.append(currentTime.substring(17, 19));
		buf.append(currentTime.substring(20, 22));

		currentTime = buf.toString( );

		return currentTime;
	}

	/**
	 * Derives the session key for outgoing data. It passes -1 to makeOTP rather than a caller's
	 * parity value.
	 */
	public void makeSessionKey( )
	{
		try {

			if( bmtMode ) {
				sessionCI.setKey( bmt_sessionKey );
				sessionCI.setIV( bmt_sessionIV );
			} else {
				sessionCI.makeOTP( -1 );
			}

		} catch( Exception e ) {

			Logger.error("", "", "crypto", "makeSessionKey 메소드를 수행하던 도중  오류가 발생했습니다. 상세 오류 : "+Util.getTraceString(e));
		}
	}

	/**
	 * Derives the session key for a parity value received with ciphertext, so decrypt(byte[], int)
	 * rebuilds the key the sender used.
	 */
	public void makeSessionKey( int parity )
	{
		try {

			if( bmtMode ) {
				sessionCI.setKey( bmt_sessionKey );
				sessionCI.setIV( bmt_sessionIV );
			} else {
				sessionCI.makeOTP( parity );
			}

		} catch( Exception e ) {

			Logger.error("", "", "crypto", "makeSessionKey 메소드를 수행하던 도중  오류가 발생했습니다. 상세 오류 : "+Util.getTraceString(e));
		}
	}

	/**
	 * Derives the session key from a time string, used by decrypt(byte[], String).
	 */
	public void makeSessionKey( String time )
	{
		try {

			if( bmtMode ) {
				sessionCI.setKey( bmt_sessionKey );
				sessionCI.setIV( bmt_sessionIV );
			} else {
				sessionCI.makeOTP( time );
			}

		} catch( Exception e ) {

			Logger.error("", "", "crypto", "makeSessionKey 메소드를 수행하던 도중  오류가 발생했습니다. 상세 오류 : "+Util.getTraceString(e));
		}
	}

	public int getCurrentParity( )
	{
		try {

			return sessionCI.getCurrentParity( );

		} catch( Exception e ) {

			Logger.error("", "", "crypto", "getCurrentParity 메소드를 수행하던 도중  오류가 발생했습니다. 상세 오류 : "+Util.getTraceString(e));
		}

		// Reached only when the provider throws; 0 is then returned as if it were a real parity.
		return 0;
	}

	public void setIntegrityEnablc(boolean flag)
	{
		this.integrityEnable = flag;
	}

	// 무결성 검증 사용 시 평문 앞에 해쉬값을 붙인다.
	private byte[] integrityMessage(byte[] msg)
	{
		// Returns the message unchanged when integrity is off or the message is null.
		if( !integrityEnable || msg == null ) return msg;
		byte[] hash = md5Hash(msg);
		byte[] result = new byte[hash.length + msg.length];
		System.arraycopy(hash, 0, result, 0, hash.length);
		System.arraycopy(msg, 0, result, hash.length, msg.length);
		return result;
	}

	/**
	 * Generates a new session key, optionally prefixes the digest, encrypts and returns Base64
	 * text. It is synchronized so that generating the key and using it happen together on the
	 * shared sessionCI.
	 */
	public synchronized String encrypt(byte[] msg)
	{
		makeSessionKey();
		msg = integrityMessage(msg);

		byte[] enc = null;
		try {
			if( sessionCI.isSymmetricKeyManagement( ) ) {

				// For this product, the key is first pushed into the provider through
				// setSymmetricKey, and only the IV is passed to the cipher call.
				if( sessionCI.getProductName( ).indexOf( "nForce" ) > -1 ) {

					this.setSymmetricKey( sessionCI.getKey( ) );
					byte[] iv = sessionCI.getIV( );
					enc = sessionCI.symmEncrypt( msg, iv );

				} else if( sessionCI.getProductName( ).indexOf( "Paccel" ) > -1 ) {

					// For this product, both the key and the IV are passed to the cipher call
					// directly.
					byte[] sk = sessionCI.getKey( );
					byte[] iv = sessionCI.getIV( );
					enc = sessionCI.symmEncrypt( msg, sk, iv );

				} else {

					Logger.error("", "", "crypto", "plugin에 설치되어 있는 HSM 모듈은 "+sessionCI.getProductName( )+"입니다.");
					Logger.error("", "", "crypto", "설치되어 있는 모듈과 HSM 설정파일 확인이 필요합니다.");
					// An unrecognised product name yields null, after the installed name has been
					// logged.
					return null;
				}

			} else {

				// A provider that doesn't manage keys encrypts with the key it already holds from
				// makeSessionKey.
				enc = sessionCI.symmEncrypt(msg);
			}
			byte[] output = Base64Util.encode(enc);
			return new String(output);
		} catch( Exception e ) {
			Logger.error("", "", "crypto", "텍스트 암호화 수행 도중 오류가 발생했습니다. 상세 오류 : "+Util.getTraceString(e));
		}
		return null;
	}

	/**
	 * Same key derivation and product branching as encrypt, but returns the raw cipher bytes
	 * without Base64.
	 */
	public synchronized byte[] encryptBinary( byte[] msg )
	{
		makeSessionKey( );
		msg = integrityMessage(msg);

		byte[] enc = null;
		try {

			if( !sessionCI.isSymmetricKeyManagement( ) ) {

				enc = sessionCI.symmEncrypt( msg );

			} else {

				if( sessionCI.getProductName( ).indexOf( "nForce" ) > -1 ) {

					this.setSymmetricKey( sessionCI.getKey( ) );
					byte[] iv = sessionCI.getIV( );
					enc = sessionCI.symmEncrypt( msg, iv );

				} else if( sessionCI.getProductName( ).indexOf( "Paccel" ) > -1 ) {

					byte[] sk = sessionCI.getKey( );
					byte[] iv = sessionCI.getIV( );
					enc = sessionCI.symmEncrypt( msg, sk, iv );

				} else {

					Logger.error("", "", "crypto", "plugin에 설치되어 있는 HSM 모듈은 "+sessionCI.getProductName( )+"입니다.");
					Logger.error("", "", "crypto", "설치되어 있는 모듈과 HSM 설정파일 확인이 필요합니다.");
					return null;
				}
			}

			return enc;

		} catch( Exception e ) {

			Logger.error("", "", "crypto", "바이너리 암호화 수행 도중 오류가 발생했습니다. 상세 오류 : "+Util.getTraceString(e));
		}

		return null;
	}

	/**
	 * encMsg must be non-null. Only a Base64 decode failure is caught here, since the byte
	 * overload handles its own cipher errors.
	 */
	public synchronized byte[] decrypt(String encMsg, int parity) throws BlockDecryptException
	{
		try {
			byte[] enc = Base64Util.decode(encMsg.getBytes());
			return this.decrypt(enc, parity);
		} catch( IOException e ) {
			Logger.error("", "", "crypto", "텍스트 복호화 수행 도중 오류가 발생했습니다. 상세 오류 : "+Util.getTraceString(e));
		}
		return null;
	}

	public synchronized byte[] decrypt(String encMsg) throws BlockDecryptException
	{
		try {
			byte[] enc = Base64Util.decode(encMsg.getBytes());
			return this.decrypt(enc);
		} catch( IOException e ) {
			Logger.error("", "", "crypto", "텍스트 복호화 수행 도중 오류가 발생했습니다. 상세 오류 : "+Util.getTraceString(e));
		}
		return null;
	}

	public synchronized byte[] decrypt(byte[] enc, int parity) throws BlockDecryptException
	{
		// Rebuilds the sender's key from parity before decrypting. A mismatched parity usually
		// surfaces as the BadPaddingException handled below.
		makeSessionKey( parity );

		byte[] msg = null;
		try {

			if( !sessionCI.isSymmetricKeyManagement( ) ) {

				msg = sessionCI.symmDecrypt( enc );

			} else {

				if( sessionCI.getProductName( ).indexOf( "nForce" ) > -1 ) {

					this.setSymmetricKey( sessionCI.getKey( ) );
					byte[] iv = sessionCI.getIV( );
					msg = sessionCI.symmDecrypt( enc, iv );

				} else if( sessionCI.getProductName( ).indexOf( "Paccel" ) > -1 ) {

					byte[] sk = sessionCI.getKey( );
					byte[] iv = sessionCI.getIV( );
					msg = sessionCI.symmDecrypt( enc, sk, iv );

				} else {

					Logger.error("", "", "crypto", "plugin에 설치되어 있는 HSM 모듈은 "+sessionCI.getProductName( )+"입니다.");
					Logger.error("", "", "crypto", "설치되어 있는 모듈과 HSM 설정파일 확인이 필요합니다.");
					return null;
				}
			}
			return msg;

		} catch( javax.crypto.BadPaddingException be ) {
			
			BlockDecryptException bd = new BlockDecryptException();
			java.io.StringWriter sw = new java.io.StringWriter();
			PrintWriter pw = new PrintWriter( sw );
			pw.println( "[복호화 상세 정보]" );
			pw.println( ">> OTP 생성시 사용된 서버 시간 : "+getServerTime( ) );
			pw.println( ">> Cipher-Parity : " + parity );

			try {

				// Guarded separately so that a null or failing getter costs only these lines, not
				// the whole report.
				pw.println( ">> MS 길이 : " + sessionCI.getMasterSecret().length );
				pw.println( ">> KEY 길이 : " + sessionCI.getKey().length );
				pw.println( ">> IV 길이 : " + sessionCI.getIV().length );

			}catch ( Exception e ) {

				Logger.error("", "", "crypto", "decrypt 메소드를 수행하던 도중  오류가 발생했습니다. 상세 오류 : "+Util.getTraceString(e));
			}

			try {

				// The ciphertext is written as Base64, with a hex dump as fallback if encoding
				// throws.
				pw.println( ">> CipherText : " +  new String( Base64Util.encode( enc , false ) ));

			}catch ( Exception ie ) {

				pw.println( ">> CipherText : " +  Hex.dumpHex( enc , ' ' ));
			}

			bd.setInfo( sw.toString() );
			
			throw bd;

		} catch( Exception e ) {

			Logger.error("", "", "crypto", "텍스트 복호화 수행 도중 오류가 발생했습니다. 상세 오류 : "+Util.getTraceString(e));
		}

		return null;
	}

	public synchronized byte[] decrypt(byte[] enc, String time) throws BlockDecryptException
	{
		// The key is derived from the given time string. The same string is echoed in the
		// diagnostics instead of getServerTime.
		makeSessionKey( time );

		byte[] msg = null;
		try {

			if( !sessionCI.isSymmetricKeyManagement( ) ) {

				msg = sessionCI.symmDecrypt( enc );

			} else {

				if( sessionCI.getProductName( ).indexOf( "nForce" ) > -1 ) {

					this.setSymmetricKey( sessionCI.getKey( ) );
					byte[] iv = sessionCI.getIV( );
					msg = sessionCI.symmDecrypt( enc, iv );

				} else if( sessionCI.getProductName( ).indexOf( "Paccel" ) > -1 ) {

					byte[] sk = sessionCI.getKey( );
					byte[] iv = sessionCI.getIV( );
					msg = sessionCI.symmDecrypt( enc, sk, iv );

				} else {

					Logger.error("", "", "crypto", "plugin에 설치되어 있는 HSM 모듈은 "+sessionCI.getProductName( )+"입니다.");
					Logger.error("", "", "crypto", "설치되어 있는 모듈과 HSM 설정파일 확인이 필요합니다.");
					return null;
				}
			}
			return msg;
		} catch( javax.crypto.BadPaddingException be ) {
						
			BlockDecryptException bd = new BlockDecryptException();
			java.io.StringWriter sw = new java.io.StringWriter();
			PrintWriter pw = new PrintWriter( sw );
			pw.println( "[복호화 상세 정보]" );
			pw.println( ">> OTP 생성시 사용된 서버 시간 : "+ time );

			try {
				pw.println( ">> MS 길이 : " + sessionCI.getMasterSecret().length );
				pw.println( ">> KEY 길이 : " + sessionCI.getKey().length );
				pw.println( ">> IV 길이 : " + sessionCI.getIV().length );
			}catch ( Exception e ) {

				Logger.error("", "", "crypto", "decrypt 메소드를 수행하던 도중  오류가 발생했습니다. 상세 오류 : "+Util.getTraceString(e));
			}

			try {
				pw.println( ">> CipherText : " +  new String( Base64Util.encode( enc , false ) ));
			}catch ( Exception ie ) {
				pw.println( ">> CipherText : " +  Hex.dumpHex( enc , ' ' ));
			}
			
			bd.setInfo( sw.toString() );
			
			throw bd;

		} catch( Exception e ) {

			Logger.error("", "", "crypto", "텍스트 복호화 수행 도중 오류가 발생했습니다. 상세 오류 : "+Util.getTraceString(e));
		}

		return null;
	}

	/**
	 * Derives no key. It decrypts with whatever key sessionCI currently holds, so a makeSessionKey
	 * call must come first.
	 */
	public synchronized byte[] decrypt(byte[] enc) throws BlockDecryptException
	{
		try {
			byte[] msg = null;
			if( !sessionCI.isSymmetricKeyManagement( ) ) {

				msg = sessionCI.symmDecrypt( enc );

			} else {

				if( sessionCI.getProductName( ).indexOf( "nForce" ) > -1 ) {

					this.setSymmetricKey( sessionCI.getKey( ) );
					byte[] iv = sessionCI.getIV( );
					msg = sessionCI.symmDecrypt( enc, iv );

				} else if( sessionCI.getProductName( ).indexOf( "Paccel" ) > -1 ) {

					byte[] sk = sessionCI.getKey( );
					byte[] iv = sessionCI.getIV( );
					msg = sessionCI.symmDecrypt( enc, sk, iv );

				} else {

					Logger.error("", "", "crypto", "plugin에 설치되어 있는 HSM 모듈은 "+sessionCI.getProductName( )+"입니다.");
					Logger.error("", "", "crypto", "설치되어 있는 모듈과 HSM 설정파일 확인이 필요합니다.");
					return null;
				}
			}
			return msg;
		} catch( javax.crypto.BadPaddingException be ) {
						
			BlockDecryptException bd = new BlockDecryptException();
			java.io.StringWriter sw = new java.io.StringWriter();
			PrintWriter pw = new PrintWriter( sw );
			pw.println( "[복호화 상세 정보]" );
			// This time is read at report time, not the time when the key in use was derived.
			pw.println( ">> OTP 생성시 사용된 서버 시간 : "+ getServerTime( ) );

			try {
				pw.println( ">> MS 길이 : " + sessionCI.getMasterSecret().length );
				pw.println( ">> KEY 길이 : " + sessionCI.getKey().length );
				pw.println( ">> IV 길이 : " + sessionCI.getIV().length );
			}catch ( Exception e ) {

				Logger.error("", "", "crypto", "decrypt 메소드를 수행하던 도중  오류가 발생했습니다. 상세 오류 : "+Util.getTraceString(e));
			}

			try {
				pw.println( ">> CipherText : " +  new String( Base64Util.encode( enc , false ) ));
			}catch ( Exception ie ) {
				pw.println( ">> CipherText : " +  Hex.dumpHex( enc , ' ' ));
			}
			
			bd.setInfo( sw.toString() );
			
			throw bd;

		} catch( Exception e ) {

			Logger.error("", "", "crypto", "텍스트 복호화 수행 도중 오류가 발생했습니다. 상세 오류 : "+Util.getTraceString(e));
		}

		return null;
	}

	/**
	 * Encrypts with a caller-supplied key and IV on staticCI. The product check is still read from
	 * sessionCI.
	 */
	public synchronized byte[] encryptWithPassword(byte[] key, byte[] iv, byte[] msg)
	{
		try {

			byte[] enc = null;
			staticCI.setKey( key );
			staticCI.setIV( iv );

			if( sessionCI.isSymmetricKeyManagement( ) ) {

				if( sessionCI.getProductName( ).indexOf( "nForce" ) > -1 ) {

					// For this product, the key is pushed through setSymmetricKey into sessionCI,
					// not staticCI.
					this.setSymmetricKey( key );
					enc = staticCI.symmEncrypt( msg, iv );

				} else if( sessionCI.getProductName( ).indexOf( "Paccel" ) > -1 ) {

					// With key management on and neither product name matching, enc stays null and
					// null is returned without logging.
					enc = staticCI.symmEncrypt( msg, key, iv );
				}

			} else {

				enc = staticCI.symmEncrypt( msg );
			}

			return enc;

		} catch( Exception e ) {

			Logger.error("", "", "crypto", "바이너리 암호화 수행 도중 오류가 발생했습니다. 상세 오류 : "+Util.getTraceString(e));
		}
		return null;
	}

	/**
	 * The inverse of encryptWithPassword, with the same branching. An unmatched product name
	 * returns null unlogged.
	 */
	public synchronized byte[] decryptWithPassword(byte[] key, byte[] iv, byte[] enc)
	{
		try {
			staticCI.setKey( key );
			staticCI.setIV( iv );

			byte[] msg = null;

			if( sessionCI.isSymmetricKeyManagement( ) ) {

				if( sessionCI.getProductName( ).indexOf( "nForce" ) > -1 ) {

					this.setSymmetricKey( key );
					msg = staticCI.symmDecrypt( enc, iv );

				} else if( sessionCI.getProductName( ).indexOf( "Paccel" ) > -1 ) {

					msg = staticCI.symmDecrypt( enc, key, iv );
				}

			} else {

				msg = staticCI.symmDecrypt( enc );
			}

			return msg;

		} catch( Exception e ) {

			Logger.error("", "", "crypto", "바이너리 복호화 수행 도중 오류가 발생했습니다. 상세 오류 : "+Util.getTraceString(e));
		}
		return null;
	}

	/**
	 * Base64-decodes the text and RSA-decrypts it with the private key held by sessionCI. Any
	 * failure, including a null encMsg, is logged and returned as null.
	 */
	public synchronized byte[] privateKeyDecrypt(String encMsg)
	{
		try {
			byte[] enc = Base64Util.decode(encMsg.getBytes());
			return sessionCI.rsaPrivateDecrypt(enc);
		} catch( Exception e ) {
			Logger.error("", "", "crypto", "RSA 개인키 복호화 수행 도중 오류가 발생했습니다. 상세 오류 : "+Util.getTraceString(e));
		}
		return null;
	}

	/**
	 * Sets the key on sessionCI only. The password methods also call this, so it can change the
	 * key the session provider holds.
	 */
	public void setSymmetricKey( byte[] key ) {

		try {
			this.sessionCI.setSymmetricKey( key );
		} catch( Exception e ) {
			Logger.error("", "", "crypto", "대칭키 암호화를 위한 세션키를 설정하는 중에 오류가 발생했습니다. 상세 오류 :"+Util.getTraceString(e));
			e.printStackTrace( );
		}
	}

	protected void finalize() {

		// Clears fields only when the configured GC flag is on. Otherwise the method returns at
		// once.
		if( EnvSetup.ObjectGCFlag == false ) return;

		Logger.temp("", "", "gc", "@@@@ CryptoUtil.class 가비지 컬렉터 수행 @@@@");

		md = null;
		serverName = null;
		currentDir = null;
		return;
	}
}
