package com.lordara.shttp.server;

import com.lordara.core.crypto.INICipher;
import com.lordara.core.crypto.INIMessageDigest;
import com.lordara.core.crypto.INISignature;
import com.lordara.shttp.thirdparty.SHTTPCryptoInterface;
import com.lordara.shttp.thirdparty.exception.DelegateDefaultFunction;
import com.lordara.shttp.thirdparty.exception.UnsupportedException;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.sql.Timestamp;

import javax.crypto.BadPaddingException;

/**<p>
 *    HTTP Over 128bit Block Cipher Cryptography Interface Implemented Acting SHTTP Module<br>
 *    Class Name : DefaultCryptoImpl<br>
 *    Message Types : Packet<br>
 *    Log header : [crypto]<br>
 * </p>
 */
public class DefaultCryptoImpl implements SHTTPCryptoInterface
{
	protected boolean sessionOpen = false;
	protected PrivateKey privateKey = null;
	protected PublicKey publicKey = null;
	protected X509Certificate cert = null;
	protected String symmAlgInfo = "SEED/CBC/PKCS5Padding";
	protected String symmAlgName = "SEED";
	protected String symmAlgMode = "CBC";
	protected String symmAlgPadding = "PKCS5Padding";
	/**
	 * Master secret, at least 16 bytes when used by makeOTP(String).
	 */
	protected byte[] ms = null;
	protected byte[] sessionKey = null;
	protected byte[] sessionIV = null;
	/**
	 * Time string last used for OTP derivation.
	 */
	protected String sessionTime = null;
	/**
	 * Last parity passed to makeOTP(int), or -1 when none was requested.
	 */
	protected int currentParity = 0;
	public String hashAlg = null;

	protected String msCipherAlg;
	protected String signatureAlg;
	protected String signatureHashAlg;
/** 
<p>
	: 특정한 인증서, 키 관리 및 암호화/복호화 모듈 구현이 없을 때
	생성되게 되는 디폴트 모듈입니다.<br> 이 모듈의 사용시 아래와 같은 제한 사항을 갖게 됩니다.<br>
	- RSA 인증서, 키를 디스크로부터 읽어서 메모리로 로딩하는 기능을 지원하지 않습니다. 따라서, 
	모듈 자체에서 스토리지로부터 인증서, 키 로드, 저장, 삭제 등의 기능을 제공하지 않습니다.<br>
	- 단, 프로그래밍 시에 RSA 인증서, 개인키, 공용키를 setting 하는 메소드를 지원합니다.<br>
</p><p>
	- 해쉬, 블록 암호, 비대칭 암호 및 서명 알고리즘 정보는 EnvSetup 의 설정값으로 초기화됩니다.<br>
	  해쉬 알고리즘이 설정되지 않았으면 MD5 를 사용합니다.<br>
</p>
*/
	public DefaultCryptoImpl() {
		try {
			// Only the hash lookup is guarded. A failure here is logged and hashAlg stays null,
			// and an empty or null code falls back to MD5.
			hashAlg = EnvSetup.getHashAlgorimCode();
			if(hashAlg==null || hashAlg.equals("")) hashAlg = "MD5";
		} catch(Exception e) {
			Logger.error("","","crypto",hashAlg+" 해쉬 알고리즘 인스턴스를 생성하는 도중 오류가 발생했습니다. 상세 오류 :"+Util.getTraceString(e));
		}

		symmAlgName = EnvSetup.getCryptoAlgorithmName();
		symmAlgMode = EnvSetup.getCipherModeCode();
		symmAlgPadding = EnvSetup.getPaddingModeCode();

		// The default "SEED/CBC/PKCS5Padding" field values are always overwritten from EnvSetup
		// here.
		symmAlgInfo = symmAlgName + "/" + symmAlgMode + "/" + symmAlgPadding;

		msCipherAlg = EnvSetup.getMSCipherAlg();
		signatureAlg = EnvSetup.getSignatureAlg();
		signatureHashAlg = EnvSetup.getSignatureHashAlg();

	}

	/**
	<p><b>Api No.</b> 1. <b>Api Name</b> getProductName</p>
<pre> 
API:		public String getProductName()
Input:		none
Output:		String 로서 최대 32 바이트<br>
사용자 관점에서 이 모듈이 HTTP 통신암호를 사용하는 용도로<br>
사용된다면, 제품의 이름을 리턴하면됩니다.<br>
만약 다른 용도로 사용된다면, 용도에 맞는 이름을 리턴하면 됩니다.<br>
</pre>*/
	public String getProductName()
	{
		return("Default SHTTP Crypto Implements.");
	}



	/**
	<p><b>Api No.</b> 2. <b>Api Name</b> getProductVersion</p>
<pre> 
API:		public String getProductVersion()
Input:		none
Output:		String 로서 최대 32 바이트<br>
이 모듈에서 지원하는 버전문자열을 리턴합니다.<br>
</pre>*/
	public String getProductVersion()
	{
		return("1.0");
	}

	/**
	<p><b>Api No.</b> 3. <b>Api Name</b> openSession</p>
<pre> 
API:		public boolean openSession(String initParam)
Input:		initParam	: 인증서와 개인키를 스토리지에서 읽어서 메모리 로딩하기 위한
			정보값. 이 값은 DB나 디스크 파일에서 가져오도록 환경설정값으로 구현
Output:		
<b>boolean</b>		: bool true 		= 성공<br>
		  bool false	= 실패<b>{openSession 에 실패했을 경우}</b><br>
</pre><p>
	- 이 메소드는 대기 상태의 쓰레드 인스턴스를 만드는 초기에 호출됩니다.<br>
	- 이곳에서 필요한 설정작업을 수행하면 됩니다.<br>
	- 이 모듈에서는 세션이 열린 상태로 표시하는 것 외에 특별한 동작이 필요하지 않습니다.<br>
</p>
	*/
	public boolean openSession(String initParam)
	{
		// Only marks the session open. initParam is not used, and this always succeeds.
		sessionOpen = true;
		return(true);
	}

	/**
	<p><b>Api No.</b> 5. <b>Api Name</b> isPrivateKeyManagement</p>
<pre> 
API:		public boolean isPrivateKeyManagement()
Input:		none
Output:		<b>boolean</b>		: bool true     =   RSAKeyFileManager 모듈에서 직접 개인키를<br>
						    관리하는 경우(로딩/저장/백업)<br>
		  bool false    =   CryptoInterface 모듈에서 개인키를 직접 관리하는<b>{boolean 값}</b><br>
				<br>
				지원되는 않는 기능일 경우는 UnsupportException 으로 에러를<br>
				발생시키고, RSAKeyFileManager가 생성되지 않도록 하십시오.<br>
				<br>
				<br>
				true가 리턴될 경우<br>
				------------------<br>
				RSAKeyFileManager에 의해 개인키 파일의 로딩, 저장, 백업을 처리하게<br>
				됩니다. 만약, 클라이언트로 부터 새로운 인증서를 받았을 경우, 이 모듈에서<br>
				이 인증서를 처리하는 루틴에서 개인키의 백업을 수행하도록 합니다.<br>
				<br>
				false가 리턴될 경우<br>
				------------------<br>
				개인키와 인증서의 영구저장 관리(로딩/저장/백업)를 각각 CryptoInterface에서<br>
				직접 구현해 주어야 합니다.<br>
</pre>*/
	public boolean isPrivateKeyManagement() {
		// false means this module, not a key file manager, owns private key and certificate
		// storage. The store and remove methods here all throw UnsupportedException.
		return(false);
	}

	public boolean isSymmetricKeyManagement() {
		return(false);
	}

	/**
	<p><b>Api No.</b> 6. <b>Api Name</b> setRsaPrivateKey</p>
<pre> 
API:            public void setRsaPrivateKey(RSAPrivateKey privateKey)
		        throws UnsupportedException,
			   DelegateDefaultFunction,
			   Exception
Input:		privateKey 	: RSA개인키 인스턴스
Output: 	none
</pre><p>
	- 이 메소드는 암호모듈 서비스를 사용하고자 하는 모듈내에서 호출되는 메소드입니다.<br>
	- 발급받은 인증서 중에서 이 모듈에서 사용하고자 하는 키페어에 해당하는 개인키로<br>
	  부터 생성된 RSAPrivateKey 객체의 인스턴스를 이 메소드를 통해 등록하면 됩니다.
</p>
	*/
	public void setRsaPrivateKey(RSAPrivateKey privateKey) throws UnsupportedException,
		DelegateDefaultFunction,
		Exception
	{
		this.privateKey = privateKey;
	}


	/**
	<p><b>Api No.</b> 7. <b>Api Name</b> getRsaPrivateKey</p>
<pre> 
API:		public RSAPrivateKey getRsaPrivateKey()
		throws UnsupportedException,
			DelegateDefaultFunction,
			Exception
Input:		none
Output:		현재 갖고있는 RSA 개인키 리턴
			null일 경우 -> 등록된 개인키가 없다는 뜻임
</pre><p>
	- 이 모듈에서 등록된 개인키를 리턴하도록 구현하면 됩니다.<br>
	- 필요시 SHTTP 모듈 등에서 이 메소드를 호출합니다. 
</p>	
	*/
	public RSAPrivateKey getRsaPrivateKey()
		throws UnsupportedException,
			DelegateDefaultFunction,
			Exception
	{
		// privateKey is only assigned from an RSAPrivateKey here, so the cast holds while that
		// stays true.
		return( (RSAPrivateKey)privateKey );
	}

	/**
	<p><b>Api No.</b> 8. <b>Api Name</b> setRsaPublicKey</p>
<pre> 
API:		public void setRsaPublicKey(RSAPublicKey publicKey)
		throws UnsupportedException,
			DelegateDefaultFunction,
			Exception
Input:		publicKey	: RSA 공식키 인스턴스
Output: 	none
</pre><p>
	- 이 메소드는 암호모듈 서비스를 사용하고자 하는 모듈내에서 호출되는 메소드입니다.<br>
	- 발급받은 인증서 중에서 이 모듈에서 사용하고자 하는 인증서에 해당하는 공개키로<br>
	  부터 생성된 RSAPublicKey 객체의 인스턴스를 이 메소드를 통해 등록하면 됩니다.
</p>		
	*/
	public void setRsaPublicKey(RSAPublicKey publicKey) throws UnsupportedException,
		DelegateDefaultFunction,
		Exception
	{
		this.publicKey = publicKey;
	}


	/**
	<p><b>Api No.</b> 9. <b>Api Name</b> getRsaPublicKey</p>
<pre> 
API:            public RSAPublicKey getRsaPublicKey()
                throws UnsupportedException,
	           DelegateDefaultFunction,
	           Exception
Input:		none
Output:		현재 갖고있는 RSA 공개키 리턴
	   	null일 경우 -> 등록된 공개키가 없다는 뜻임
</pre><p>
	- 등록된 RSA 인증서 중에서 이 모듈에서 사용하고자 하는 인증서에 해당하는 RSA
	  공개키를 저장하고 있는 RSAPublicKey 객체를 리턴하면 됩니다.<br>
	- 이 모듈은 이 리턴값을 <b>SHTTP에 의해 클라이언트에 전송되어야</b> 합니다.
</p>		
	*/
	public RSAPublicKey getRsaPublicKey()
		throws UnsupportedException,
			DelegateDefaultFunction,
			Exception
	{
		// publicKey can come from a certificate. A non-RSA certificate key makes this cast throw
		// ClassCastException.
		return( (RSAPublicKey)publicKey );
	}

	/**
	<p><b>Api No.</b> 10. <b>Api Name</b> setCertificate</p>
<pre> 
API:		public void setCertificate(X509Certificate cert)
		throws UnsupportException
		       DelegateDefaultFunction
		       Exception;
Input:		cert : 등록할 인증서
Output:		none
</pre><p>
	- 클라이언트에게서 받은 인증서를 등록하기 위해 쓰여지는 메소드입니다.<br>
	- 필요한 경우(인증서에서 공개키를 얻는 등), 적절한 동작을 하도록 구현해야 합니다.
</p>
	*/

	public void setCertificate(X509Certificate cert) throws UnsupportedException,
		DelegateDefaultFunction,
		Exception
	{
		this.cert = cert;
		// A null certificate clears cert but keeps the previous publicKey.
		if(cert!=null) 
			this.publicKey = cert.getPublicKey();
	}

	/**
	<p><b>Api No.</b> 11. <b>Api Name</b> getCertificate</p>
<pre> 
API:            public X509Certificate getCertificate()
                throws UnsupportedException,
		       DelegateDefaultFunction,
		       Exception;
Input:		none
OutPut:		메모리로 로딩되어있는 X509Certificate 인증서 인스턴스 리턴
</pre><p>
	- 개인키에 대응되는 공개키를 포함하고 있는 인증서를 리턴하면 됩니다.
</p>
	*/

	public X509Certificate getCertificate() throws UnsupportedException,
		DelegateDefaultFunction,
		Exception
	{
		return( this.cert );
	}


	/**
	<p><b>Api No.</b> 12. <b>Api Name</b> storeCertificate</p>
<pre> 
API:		public boolean storeCertificate()
		throws UnsupportException,
		       DelegateDefaultFunction,
		       Exception;
Input:		none
Output:		none
</pre><p>
	- 인증서의 영구저장(스토리지) 관리가 필요한 경우, 쓰여지는 메소드입니다.
</p>
	*/
	public boolean storeCertificate() throws UnsupportedException,
		DelegateDefaultFunction,
		Exception
	{
		// Certificates are held only in memory here.
		throw new UnsupportedException("storeCertificate 를 지원하지 않습니다.");
	}

	/**
	<p><b>Api No.</b> 13. <b>Api Name</b> storeRsaPrivateKey</p>
<pre> 
API:		public boolean storeRsaPrivateKey()
		throws UnsupportException,
		       DelegateDefaultFunction,
		       Exception;
Input:		none
Output:		none
</pre><p>
	- 개인키의 영구저장(스토리지) 관리가 필요한 경우, 쓰여지는 메소드입니다.
</p>
	*/
	public boolean storeRsaPrivateKey() throws UnsupportedException,
		DelegateDefaultFunction,
		Exception
	{
		throw new UnsupportedException("storeRsaPrivateKey 를 지원하지 않습니다.");
	}

	/**
	<p><b>Api No.</b> 14. <b>Api Name</b> removeCertificate</p>
<pre> 
API:		public boolean removeCertificate()
		throws UnsupportedException,
		       DelegateDefaultFunction,
		       Exception;
Input:		none
Output:		none
</pre><p>
	- 인증서의 영구저장(스토리지) 관리가 필요한 경우, 쓰여지는 메소드입니다.
</p>
	*/
	public boolean removeCertificate() throws UnsupportedException,
		DelegateDefaultFunction,
		Exception
	{
		throw new UnsupportedException("removeCertificate 를 지원하지 않습니다.");
	}

	/**
	<p><b>Api No.</b> 15. <b>Api Name</b> removeRsaPrivateKey</p>
<pre> 
API:		public boolean removeRsaPrivateKey()
		throws UnsupportedException,
		       DelegateDefaultFunction,
		       Exception;
Input:		none
Output:		none
</pre><p>
	- 개인키의 영구저장(스토리지) 관리가 필요한 경우, 쓰여지는 메소드입니다.<br>
</p>
	*/
	public boolean removeRsaPrivateKey() throws UnsupportedException,
		DelegateDefaultFunction,
		Exception
	{
		throw new UnsupportedException("removeRsaPrivateKey 를 지원하지 않습니다.");
	}


	/**
	<p><b>Api No.</b> 16. <b>Api Name</b> rsaPublicEncrypt</p>
<pre> 
API:            public byte[] rsaPublicEncrypt(byte[] msg)
                throws UnsupportedException, DelegateDefaultFunction, Exception;
Input:          msg : 상대편이 사용하는 공개키로 암호화하고자 하는 메세지
Output:         RSA 암호화된 메세지 리턴<br>
		null일 경우 -> 실패
</pre><p>
	- SHTTP에서 부가적으로 사용하는 메소드입니다.<br>
	- 암호화하고자 하는 입력 메세지를 주어진 공개키로 암호화한 후 그 암호화 결과를 리턴합니다.
</p>
	*/
	public byte[] rsaPublicEncrypt(byte[] msg) throws UnsupportedException,
		DelegateDefaultFunction,
		Exception
	{
		// OAEP is detected by substring. Only OAEP receives the hash algorithm, and other modes
		// get null.
		if(msCipherAlg.indexOf("OAEP") >= 0)
			return (new INICipher()).Asymmetric_encrypt(publicKey,msCipherAlg,this.hashAlg,msg);
		else
			return (new INICipher()).Asymmetric_encrypt(publicKey,msCipherAlg,null,msg);

	}


	/**
	<p><b>Api No.</b> 17. <b>Api Name</b> rsaPrivateDecrypt</p>
<pre> 
API:		public byte[] rsaPrivateDecrypt(byte[] enc)
		    throws UnsupportedException, DelegateDefaultFunction, Exception<br>
Input:		enc 	: 개인키로 복호화하고자 하는 암호화된 메세지입니다.
Output:		입력 data를 자신의 RSA 개인키로 RSA복호화한 결과 리턴
</pre>
	*/
	public byte[] rsaPrivateDecrypt(byte[] enc)
		throws UnsupportedException, DelegateDefaultFunction, Exception
	{
		// Must pick the same branch as rsaPublicEncrypt for the same msCipherAlg, or decryption
		// will not match.
		if(msCipherAlg.indexOf("OAEP") >= 0)
			return (new INICipher()).Asymmetric_decrypt(privateKey,msCipherAlg,this.hashAlg,enc);
		else
			return (new INICipher()).Asymmetric_decrypt(privateKey,msCipherAlg,null,enc);
	}


	/**
	<p><b>Api No.</b> 18. <b>Api Name</b> rsaSign</p>
<pre> 
API:		public byte[] rsaSign(byte[] msg)
		    throws UnsupportedException, DelegateDefaultFunction, Exception;
Input:		msg : 전자서명하고자 하는 메세지
Output:		서명값<br>
		null일 경우 -> 서명실패
</pre><p>
	- 클라이언트에게 성공메세지를 전송할때, 전자서명값을 붙여서 전송하기 위해서입니다.
</p>
	*/
	public byte[] rsaSign(byte[] msg) throws UnsupportedException,
		DelegateDefaultFunction,
		Exception
	{
		// Scheme is chosen by signatureAlg, ignoring case. KCDSA uses no signatureHashAlg, and any
		// other value throws UnsupportedException.
		if(signatureAlg.equalsIgnoreCase("RSA15")) {
			return (new INISignature()).RSAPKCS1v15Sign(privateKey,signatureHashAlg,msg);
		} else if(signatureAlg.equalsIgnoreCase("PSS")) {
			return (new INISignature()).RSAPSSSign(privateKey,signatureHashAlg,msg);
		} else if(signatureAlg.equalsIgnoreCase("KCDSA")) {
			return (new INISignature()).KCDSASign(privateKey,msg);
		} else {
			throw new UnsupportedException("Unsupported Algorithm: "+signatureAlg);
		}
	}

	/**
	<p><b>Api No.</b> 19. <b>Api Name</b> rsaSign</p>
<pre> 
API:		public byte[] rsaSign(byte[] m, String alg)
		    throws UnsupportedException, DelegateDefaultFunction, Exception;
</pre><p>
	- alg 에 지정된 알고리즘으로 개인키를 이용하여 전자서명한 값을 리턴한다.
	- alg = RSA/15/SHA
			RSA/OAEP/MD5
			RSA/PSS/SHA256
			KCDSA/SHA
</p>
	*/
	public byte[] rsaSign(byte[] msg, String alg) throws UnsupportedException,
		DelegateDefaultFunction,
		Exception
	{
		// alg is passed through per call and ignores the configured signatureAlg.
		return (new INISignature()).doSign(privateKey,msg,alg);
	}


	/**
	<p><b>Api No.</b> 20. <b>Api Name</b> rsaVerify</p>
<pre> 
API:		public boolean rsaVerify(byte[] signature, byte[] msg)
		    throws UnsupportedException, DelegateDefaultFunction, Exception;
Input:		signature 	: 상대편이 보낸 전자서명한 값
		msg		: 원본 메세지
Output:		bool true	= signature가 msg의 전자서명값이 맞다.
		bool false	= signature가 msg의 전자서명값이 아니다.
</pre>
	*/
	public boolean rsaVerify(byte[] signature, byte[] msg) throws UnsupportedException,
		DelegateDefaultFunction,
		Exception
	{
		// Same dispatch as rsaSign. The verifier must use the same signatureAlg and
		// signatureHashAlg as the signer.
		if(signatureAlg.equalsIgnoreCase("RSA15")) {
			return (new INISignature()).RSAPKCS1v15SignVerify(publicKey,msg,this.signatureHashAlg,
				signature);
		} else if(signatureAlg.equalsIgnoreCase("PSS")) {
			return (new INISignature()).RSAPSSSignVerify(publicKey,msg,this.signatureHashAlg,
				signature);
		} else if(signatureAlg.equalsIgnoreCase("KCDSA")) {
			return (new INISignature()).KCDSASignVerify(publicKey,msg,
				signature);
		} else {
			throw new UnsupportedException("Unsupport Algorithm: "+signatureAlg);
		}
	}

	/**
	<p><b>Api No.</b> 21. <b>Api Name</b> rsaVerify</p>
<pre> 
API:		public boolean rsaVerify(byte[] s, byte[] m, String alg)
		    throws UnsupportedException, DelegateDefaultFunction, Exception;
</pre><p>
	- alg 에 지정된 알고리즘으로 전자서명의 유효성을 확인한다.
	- alg = RSA/15/SHA
			RSA/OAEP/MD5
			RSA/PSS/SHA256
			KCDSA/SHA
</p>
	*/
	public boolean rsaVerify(byte[] signature, byte[] msg, String alg) throws UnsupportedException,
		DelegateDefaultFunction,
		Exception
	{
		return (new INISignature()).doVerify(publicKey,msg,alg,signature);
	}

	/**
	<p><b>Api No.</b> 22. <b>Api Name</b> setSymmAlgInfo</p>
<pre> 
API:		public void setSymmAlgInfo(String info)
		    throws UnsupportedException, DelegateDefaultFunction, Exception;
Input:		info		: 블록 암호 알고리즘 정보
Output:		none
</pre><p>
	- 이 모듈에서 사용할 암호화 알고리즘의 정보를 지정할때 사용합니다.<br>
	- 여러 알고리즘을 사용할 경우에는 선택한 알고리즘에 대한 정보를 저장하고 있어야 합니다.<br>
	- 알고리즘을 패딩정보를 차례대로 삽입하십시오. ex) "SEED/CBC/PKCS5Padding"
</p>
	*/
	public void setSymmAlgInfo(String info)
		throws UnsupportedException, DelegateDefaultFunction, Exception
	{
		// Info must split into exactly three '/' parts (name, mode, padding). Anything else throws
		// and leaves the current settings unchanged.
		String[] args = Util.split(info,'/');
		if(args.length==3) {
			this.symmAlgName = args[0];
			this.symmAlgMode = args[1];
			this.symmAlgPadding = args[2];

			// Rebuilt from the parts, so symmAlgInfo always matches the three separate fields.
			this.symmAlgInfo = symmAlgName + "/" +
					symmAlgMode + "/" + symmAlgPadding;
		} else {
			throw new IllegalArgumentException("'"+info+"' 은(는) 올바르지 않는 알고리즘 정보 입니다."
				+" 알고리즘 정보는 'AlgName/Mode/Padding' 형태여야 합니다.");
		}
	}

	public String getSymmAlgInfo()
		throws UnsupportedException, DelegateDefaultFunction, Exception
	{
		return(this.symmAlgInfo);
	}

	public boolean generateKey() throws UnsupportedException,
		DelegateDefaultFunction,
		Exception
	{
		// Fresh 16-byte key and IV. Any symmetric algorithm chosen must accept a 16-byte key and
		// IV.
		SecureRandom rnd = new SecureRandom();
		sessionKey =new byte[16];
		sessionIV =new byte[16];
		for(int i=0;i < sessionKey.length;i++) {
			sessionKey[i] = (byte)rnd.nextInt(255);
			sessionIV[i] = (byte)rnd.nextInt(255);
		}
		return true;
	}
	/**
	<p><b>Api No.</b> 23. <b>Api Name</b> setKey</p>
<pre> 
API:		public void setKey(byte[] key)
	    throws UnsupportedException, DelegateDefaultFunction, Exception;
Input:      key : 설정할 블록 암호 관련 슈드-랜던값
Output:		none
</pre><p>
	- SHTTP 에서 해당 슈드-랜덤값을 메모리로 읽어들일 때 사용됩니다.
</p>
	*/
   	public void setKey(byte[] key) throws UnsupportedException, DelegateDefaultFunction, Exception
	{
		// Null or empty keys are rejected. The array is copied so later caller changes do not
		// alter the session key.
		if(key!=null && key.length > 0) {
			this.sessionKey = (byte[])key.clone();
		} else {
			throw new InvalidKeyException("키가 올바르지 않습니다.");
		}
	}

	public byte[] getKey() throws UnsupportedException, DelegateDefaultFunction, Exception
	{
		// Returns a copy so callers cannot change the stored key.
		if(sessionKey==null) return null;
		else return (byte[])sessionKey.clone();
	}

	public void setIV(byte[] iv) throws UnsupportedException, DelegateDefaultFunction, Exception
	{
		// Same rule as setKey: null or empty is rejected, and the IV is copied.
		if(iv!=null && iv.length > 0) {
			this.sessionIV = (byte[])iv.clone();
		} else {
			throw new InvalidKeyException("IV가 올바르지 않습니다.");
		}
	}
	public byte[] getIV() throws UnsupportedException, DelegateDefaultFunction, Exception
	{
		if(sessionIV==null) return null;
		else return (byte[])sessionIV.clone();
	}

	/**
	<p><b>Api No.</b> 26. <b>Api Name</b> symmEncrypt</p>
<pre> 
API:		public byte[] symmEncrypt(byte[] msg)
	throws UnsupportedException, DelegateDefaultFunction, Exception;
</pre><pre> 
API:		public byte[] symmEncrypt(byte[] msg, byte[] iv)
	throws UnsupportedException, DelegateDefaultFunction, Exception;
</pre><pre> 
API:		public byte[] symmEncrypt(byte[] msg, byte[] skey, byte[] iv)
	throws UnsupportedException, DelegateDefaultFunction, Exception;
Input:		msg : 원본 메세지
Output:		msg 를 Session Key 값으로 블록 암호화한 결과값이 리턴된다.
			null일 경우 -> 암호화에 실패함
</pre>
	*/
	public byte[] symmEncrypt(byte[] msg)
		throws UnsupportedException, DelegateDefaultFunction, Exception
	{
		// Uses the stored sessionKey and sessionIV, which generateKey, setKey/setIV or makeOTP
		// must have set.
		return (new INICipher()).Symmetric_encrypt(sessionKey,sessionIV,this.symmAlgInfo,symmAlgName,msg);
	}


	public byte[] symmEncrypt(byte[] msg, byte[] iv)
		throws UnsupportedException, DelegateDefaultFunction, Exception
	{
		// Session key with a caller-supplied IV.
		return (new INICipher()).Symmetric_encrypt(sessionKey,iv,this.symmAlgInfo,symmAlgName,msg);
	}

	public byte[] symmEncrypt(byte[] msg, byte[] skey, byte[] iv)
		throws UnsupportedException, DelegateDefaultFunction, Exception
	{
		// Both key and IV come from the caller. Only the algorithm settings are taken from this
		// object.
		return (new INICipher()).Symmetric_encrypt(skey,iv,this.symmAlgInfo,symmAlgName,msg);
	}

	/**
	<p><b>Api No.</b> 27. <b>Api Name</b> symmDecrypt</p>
<pre> 
API:		public byte[] symmDecrypt(byte[] enc)
	throws UnsupportedException, BadPaddingException, DelegateDefaultFunction, Exception;
</pre><pre> 
API:		public byte[] symmDecrypt(byte[] enc, byte[] iv)
	throws UnsupportedException, BadPaddingException, DelegateDefaultFunction, Exception;
</pre><pre> 
API:		public byte[] symmDecrypt(byte[] enc, byte[] skey, byte[] iv)
	throws UnsupportedException, BadPaddingException, DelegateDefaultFunction, Exception;
Input:		enc : 블록 암호화된 데이터
Output:		입력 값을  Session Key 값으로 복호화한 결과값이 리턴된다.
			null일 경우 -> 복호화에 실패함
</pre>
	*/
	public byte[] symmDecrypt(byte[] enc)
		throws UnsupportedException, BadPaddingException, DelegateDefaultFunction, Exception
	{
		// Key and IV must be the ones used to encrypt. A mismatch surfaces as BadPaddingException
		// or wrong plaintext.
		return (new INICipher()).Symmetric_decrypt(sessionKey,sessionIV,this.symmAlgInfo,symmAlgName,enc);
	}
	public byte[] symmDecrypt(byte[] enc, byte[] iv)
		throws UnsupportedException, BadPaddingException, DelegateDefaultFunction, Exception
	{
		return (new INICipher()).Symmetric_decrypt(sessionKey,iv,this.symmAlgInfo,symmAlgName,enc);
	}
	public byte[] symmDecrypt(byte[] enc, byte[] skey, byte[] iv)
		throws UnsupportedException, BadPaddingException, DelegateDefaultFunction, Exception
	{
		return (new INICipher()).Symmetric_decrypt(skey,iv,this.symmAlgInfo,symmAlgName,enc);
	}

	public boolean generateMasterSecret() throws UnsupportedException, DelegateDefaultFunction, Exception{

		SecureRandom rnd = new SecureRandom();
		ms =new byte[16];
		// 16 bytes, the same length makeOTP(String) reads from ms.
		for(int i=0;i < ms.length;i++) ms[i] = (byte)rnd.nextInt(256);

		return true;
	}

	/**
	<p><b>Api No.</b> 28. <b>Api Name</b> setMasterSecret</p>
<pre> 
API:		public void setMasterSecret(byte[] ms)
	    throws UnsupportedException, DelegateDefaultFunction, Exception;
Input:		ms				: 설정할 Master Secret
Output:		none
</pre><p>
	- SHTTP 에서 Master Secret 값을 메모리로 읽어들일 때 사용됩니다.
</p>
	*/
	public void setMasterSecret(byte[] ms)
		throws UnsupportedException, DelegateDefaultFunction, Exception
	{
		// Null or empty is rejected, and the array is copied.
		if(ms!=null && ms.length > 0) {
			this.ms = (byte[])ms.clone();
		} else {
			throw new InvalidKeyException("MasterSecret이 올바르지 않습니다.");
		}
	}


	/**
	<p><b>Api No.</b> 29. <b>Api Name</b> getMasterSecret</p>
<pre> 
API:		public byte[] getMasterSecret()
		    throws UnsupportedException, DelegateDefaultFunction, Exception;
Input:		none
Output:		현재 가지고있는 Master Secret 값이 리턴된다.
			null일 경우 -> 설정된 Master Secret가 없다는 뜻임
</pre>
	*/
	public byte[] getMasterSecret()
		throws UnsupportedException, DelegateDefaultFunction, Exception
	{
		// Returns a copy, or null before any master secret is set or generated.
		if(ms==null) return null;
		else return (byte[])ms.clone();
	}

	/**
	<p><b>Api No.</b> 30. <b>Api Name</b> makeOTP</p>
<pre> 
API:		public void makeOTP()
		throws UnsupportedException, DelegateDefaultFunction, Exception;
Input:		none
Output:		none
</pre><pre> 
API:		public void makeOTP(int parity)
		throws UnsupportedException, DelegateDefaultFunction, Exception;
Input:		parity	: 생성하고자하는 OTP의 Parity(0 또는 1. Even / Odd)
			음수이면 보정된 서버시간을 그대로 사용
Output:		none
</pre><pre> 
API:		public void makeOTP(String time)
		throws UnsupportedException, DelegateDefaultFunction, Exception;
Input:		time	: OTP 생성시 이용하고자 하는 시간값(서버시간). 
			"yyyy-mm-dd hh:mi" 포맷의 16 바이트 String 값.
Output:		none
</pre><p>
	- 이 메소드는 계산된 OTP 키값(Session Key, IV)을 메모리로 로딩시에 사용됩니다.<br>
	- Master Secret 이 설정되지 않았으면 makeOTP(int) 는 아무 동작도 하지 않습니다.<br>
	- OTP 생성 방법<br>
<pre>
	timeStamp = {서버시간(yyyy-mm-dd hh:mi)}
	OTPValue = (H(timeStamp||ms) ^ ms) || (H((H(timeStamp||ms) ^ ms)) ^ timeStamp)
		(H(x)는 HASH 알고리즘 정보에 의해 정의되는 해쉬 함수 입니다.)
		(^ 은 block 단위의 xor operation 을 의미합니다.)
		(|| 는 Concatenation을 의미합니다.)
</pre>
</p>
	*/
	public void makeOTP()
		throws UnsupportedException, DelegateDefaultFunction, Exception
	{
		// -1 skips the parity adjustment and uses the corrected server minute as is.
		makeOTP(-1);
	}

	public void makeOTP(int parity)
		throws UnsupportedException, DelegateDefaultFunction, Exception
	{
		// master secret 이 설정되지 않았으면 종료
		if(this.ms==null)
			return;
	
		long ctime = System.currentTimeMillis();
		String currentTimeStamp;

		if(parity>=0) {
			// 분의 마지막 자리 홀짝이 parity 와 다르면 1분 전 시간을 사용
			currentTimeStamp = new Timestamp(ctime-EnvSetup.ServerTimeRevision).toString().substring(0,16);
			// The 16-character stamp ends in the last minute digit. Digit char codes ('0' = 48)
			// have the same parity as the digits, so '7' (55) counts as odd.
			int r = currentTimeStamp.charAt(15);
			// Going back one minute always flips that digit's parity (7 -> 6, 0 -> 9). A parity of
			// 0 or 1 therefore always ends on a matching minute.
			if(r%2 != parity)
				currentTimeStamp = new Timestamp(ctime-EnvSetup.ServerTimeRevision-60*1000).toString().substring(0,16);
		} else {
			currentTimeStamp = new Timestamp(ctime-EnvSetup.ServerTimeRevision).toString().substring(0,16);
		}	

		// This is stored even when negative, so getCurrentParity can return -1 after makeOTP().
		this.currentParity = parity;
		makeOTP(currentTimeStamp);
	}

	public void makeOTP(String time)
		throws UnsupportedException, DelegateDefaultFunction, Exception
	{
		sessionTime = time;
		byte[] input = new byte[32];
		byte[] left_input  = time.getBytes();
		byte[] right_input = ms;
		System.arraycopy(left_input,0,input,0,16);
		System.arraycopy(right_input,0,input,16,16);

		// Hash input is 32 bytes: the 16 bytes of "yyyy-mm-dd hh:mi" followed by the first 16
		// bytes of ms. A shorter time string or an ms under 16 bytes makes the copies above throw.
		byte[] out = new INIMessageDigest().doDigest(input,hashAlg);
		byte[] key = new byte[16];
		// The byte cast keeps only the low 8 bits, so each key byte is out[i] XOR ms[i]. The hash
		// must give at least 16 bytes; MD5 gives exactly 16.
		for(int i=0;i<16;i++) key[i] = (byte)(out[i] ^ ms[i] & 0xFF);
		this.sessionKey = key;

		// The IV is derived from the new key, so sessionKey must be set before this step.
		out = new INIMessageDigest().doDigest(key,hashAlg);

		byte[] iv = new byte[16];
		for(int i=0;i<16;i++) {
			// IV byte i is H(key)[i] XOR the i-th byte of the time string, giving the right half
			// of the OTP formula above.
			iv[i] = (byte)(out[i] ^ left_input[i] & 0xFF);
		}

		this.sessionIV = iv;
	}

	public int getCurrentParity()
		throws UnsupportedException, DelegateDefaultFunction, Exception
	{
		return(this.currentParity);
	}

	public String getServerTime() {
	
		// Timestamp.toString drops trailing zeros of the fraction, leaving as little as ".0". The
		// appended "000" ensures two fraction digits exist for substring(20,22).
		String time = (new Timestamp(System.currentTimeMillis() -
				EnvSetup.ServerTimeRevision)).toString()+"000";
		StringBuffer buf = new StringBuffer();
		buf.append(time.substring(0,4));
		buf.append(time.substring(5,7));
		buf.append(time.substring(8,10));
		buf.append(time.substring(11,13));
		buf.append(time.substring(14,16));
		buf.append(time.substring(17,19));
		buf.append(time.substring(20,22));
		// Result is 16 digits, yyyyMMddHHmmss plus hundredths. For example "yyyy-mm-dd 12:34:56.5"
		// + "000" ends in "123456" then "50".
		return(buf.toString());
	}

	public boolean closeSession() {
		// Buffers are freed only after openSession. The fields keep their references either way.
		if(this.sessionOpen) {
			Util.freeBytes(this.ms);
			Util.freeBytes(this.sessionKey);
			Util.freeBytes(this.sessionIV);
		}
		sessionOpen = false;
		return true;
	}

	protected void finalize() {
		// Cleanup runs only when EnvSetup.ObjectGCFlag is set.
		if(!EnvSetup.ObjectGCFlag) return;
		Logger.temp("","","gc","@@@@ DefaultCryptoImpl.class 가비지 컬렉터 수행 @@@@");
		privateKey = null;
		publicKey = null;
		cert = null;
		symmAlgInfo = null;
		symmAlgName = null;
		symmAlgMode = null;
		symmAlgPadding = null;
		// Same rule as closeSession: buffers are freed only while the session is marked open, then
		// all references are dropped.
		if(this.sessionOpen) {
			Util.freeBytes(this.ms);
			Util.freeBytes(this.sessionKey);
			Util.freeBytes(this.sessionIV);
		}
		ms = null;
		sessionKey = null;
		sessionIV = null;
		sessionTime = null;
		currentParity = 0;
	}

	public void setSymmetricKey(byte[] Symkey) {
		// Stores the caller's array itself with no copy and no null or length check, unlike
		// setKey.
		this.sessionKey = Symkey;
	}
}
