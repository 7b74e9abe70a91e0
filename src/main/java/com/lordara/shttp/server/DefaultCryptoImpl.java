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
import java.util.Random;

import javax.crypto.BadPaddingException;

/**
 * SHTTP 내부적으로 사용하는 암호화/복호화 기본 구현 클래스입니다.
 *
 * @see com.lordara.shttp.thirdparty.SHTTPCryptoInterface
 */
public class DefaultCryptoImpl implements SHTTPCryptoInterface {

    protected boolean sessionOpen = false;
    protected PrivateKey privateKey = null;
    protected PublicKey publicKey = null;
    protected X509Certificate cert = null;
    protected String symmAlgInfo = "SEED/CBC/PKCS5Padding";
    protected String symmAlgName = "SEED";
    protected String symmAlgMode = "CBC";
    protected String symmAlgPadding = "PKCS5Padding";
    protected byte[] ms = null;
    protected byte[] sessionKey = null;
    protected byte[] sessionIV = null;
    protected String sessionTime = null;
    protected int currentParity = 0;
    public String hashAlg = null;

	// RSA 암복호화용 Cipher 알고리즘
	protected String msCipherAlg;
	/* 서명 알고리즘과 서명용 해쉬 알고리즘 */
	protected String signatureAlg;
	protected String signatureHashAlg;
	
    /**
     * DefaultCryptoImpl 생성자 입니다.
     */
    public DefaultCryptoImpl() {
        try {
            // If this call throws, hashAlg stays null and only a log entry is written; an empty or
            // null value falls back to MD5.
            hashAlg = EnvSetup.getHashAlgorimCode();
            if (hashAlg == null || hashAlg.equals("")) hashAlg = "MD5";
        } catch (Exception e) {
            Logger.error("", "", "crypto", hashAlg + " 해쉬 알고리즘 인스턴스를 생성하는 도중 오류가 발생했습니다. 상세 오류 :" + Util.getTraceString(e));
        }

        // These settings are read outside the try, so a failure here propagates from the
        // constructor. The field defaults are always overwritten.
        symmAlgName = EnvSetup.getCryptoAlgorithmName();
        symmAlgMode = EnvSetup.getCipherModeCode();
        symmAlgPadding = EnvSetup.getPaddingModeCode();
        symmAlgInfo = symmAlgName + "/" + symmAlgMode + "/" + symmAlgPadding;
        
		msCipherAlg = EnvSetup.getMSCipherAlg();
		
		signatureAlg = EnvSetup.getSignatureAlg();
		signatureHashAlg = EnvSetup.getSignatureHashAlg();		
    }

    /**
     * SHTTP 에서 사용하는 암호화/복호화 절차를 담당하고 있는 모듈의 제품명을 반환합니다.<br>
     * 기본 구현 모듈의 이름을 반환합니다.
     *
     * @return java.lang.String
     */
    public String getProductName() {
        return "Default SHTTP Crypto Implements.";
    }

    /**
     * SHTTP 에서 사용하는 암호화/복호화 절차를 담당하고 있는 모듈의 제품버전을 반환합니다.<br>
     * 기본 구현 모듈의 버전을 반환합니다.
     *
     * @return java.lang.String
     */
    public String getProductVersion() {
        return "1.0";
    }

    /**
     * SHTTP 에서 사용되는 암호화/복호화를 사용하기 위하여 세션을 오픈합니다.
     *
     * @param sessionInfo 세션 생성 정보를 문자열로 표현합니다. 기본 구현체에서는 사용되지 않습니다.
     * @return java.lang.Boolean
     */
    public boolean openSession(String sessionInfo) {
        // sessionInfo is ignored, and the call always succeeds.
        sessionOpen = true;
        return true;
    }

    /**
     * 암호화/복호화 절차에서 사용되는 RSA 비밀키에 대해 저장,삭제를 모듈 자체에서 저장 관리하는지 여부를 반환합니다.
     * 이곳에서는 사용하지 않습니다.
     *
     * @return java.lang.Boolean
     */
    public boolean isPrivateKeyManagement() {
        return false;
    }

    /**
     * 암호화/복호화 절차에서 사용되는 대칭키에 대해 저장,삭제를 모듈 자체에서 저장 관리하는지 여부를 반환합니다.
     * 이곳에서는 사용하지 않습니다.
     *
     * @return java.lang.Boolean
     */
    public boolean isSymmetricKeyManagement() {
        return false;
    }


    /**
     * 클라이언트와의 안전한 통신 채널에 사용되는 서버 RSA 비밀키를 설정합니다.
     *
     * @param key java.security.interfaces.RSAPrivateKey Crypto 모듈이 동작하는데 필요한 RSA 비밀키 정보입니다.
     * @throws UnsupportedException         해당 API를 지원하지 않는 Crypto 모듈의 경우 발생합니다.
					DelegateDefaultFunction  해당 API를 처리하지 않고, Crypto 모듈에서 디폴트 수행하는 경우 발생합니다.
     * @see java.security.interfaces.RSAPrivateKey
     */
    public void setRsaPrivateKey(RSAPrivateKey key) throws UnsupportedException, DelegateDefaultFunction, Exception {
        privateKey = key;
    }

    /**
     * 설정된 서버 RSA 비밀키를 반환합니다.
     *
     * @return java.security.interfaces.RSAPrivateKey  Crypto 모듈이 동작하는데 필요한 RSA 비밀키 정보입니다.
     * @throws UnsupportedException         해당 API를 지원하지 않는 Crypto 모듈의 경우 발생합니다.
					DelegateDefaultFunction  해당 API를 처리하지 않고, Crypto 모듈에서 디폴트 수행하는 경우 발생합니다.
     * @see java.security.interfaces.RSAPrivateKey
     */
    public RSAPrivateKey getRsaPrivateKey() throws UnsupportedException, DelegateDefaultFunction, Exception {
        return (RSAPrivateKey) privateKey;
    }

    /**
     * RSA 공개키를 설정합니다.
     *
     * @param key java.security.interfaces.RSAPublicKey
     * @see java.security.interfaces.RSAPublicKey
     */
    public void setRsaPublicKey(RSAPublicKey key) throws UnsupportedException, DelegateDefaultFunction, Exception {
        publicKey = key;
    }

    /**
     * 설정된 RSA 공개키를 반환합니다.
     *
     * @return java.security.interfaces.RSAPublicKey
     */
    public RSAPublicKey getRsaPublicKey() throws UnsupportedException, DelegateDefaultFunction, Exception {
        // publicKey may come from a certificate, so this cast holds only when that certificate
        // carries an RSA key.
        return (RSAPublicKey) publicKey;
    }

	/**
	 * 인증서를 지정합니다. 인증서가 null 이 아니면 인증서의 공개키를 공개키로 설정합니다.
	 *
	 * @param cert java.security.cert.X509Certificate
	 * @throws UnsupportedException         해당 API를 지원하지 않는 Crypto 모듈의 경우 발생합니다.
	 DelegateDefaultFunction  해당 API를 처리하지 않고, Crypto 모듈에서 디폴트 수행하는 경우 발생합니다.
	 * @see java.security.cert.X509Certificate
	 */
	public void setCertificate(X509Certificate cert)
		throws UnsupportedException, DelegateDefaultFunction, Exception {
			// A null certificate clears cert but keeps the previous public key. A non-null
			// certificate replaces any key given to setRsaPublicKey, so whichever call comes last
			// decides the key.
			this.cert = cert;
			if(cert != null) {
				publicKey = cert.getPublicKey();
			}	
		}

    /**
     * 지정된 인증서를 반환합니다.
     *
     * @return java.security.cert.X509Certificate
     * @throws UnsupportedException         해당 API를 지원하지 않는 Crypto 모듈의 경우 발생합니다.
					DelegateDefaultFunction  해당 API를 처리하지 않고, Crypto 모듈에서 디폴트 수행하는 경우 발생합니다.
     * @see java.security.cert.X509Certificate
     */
    public X509Certificate getCertificate() throws UnsupportedException, DelegateDefaultFunction, Exception {
        return cert;
    }

    /**
     * 클라이언트 프로세스 인증서를 Crypto 모듈에서 기억하는 기작이 있을 경우 정보를 저장합니다.
     * 기본 구현에서는 지원하지 않습니다.
     *
     * @return java.lang.Boolean
     * @throws UnsupportedException         해당 API를 지원하지 않는 Crypto 모듈의 경우 발생합니다.
					DelegateDefaultFunction  해당 API를 처리하지 않고, Crypto 모듈에서 디폴트 수행하는 경우 발생합니다.
     */
    public boolean storeCertificate() throws UnsupportedException, DelegateDefaultFunction, Exception {
        throw new UnsupportedException("storeCertificate 를 지원하지 않습니다.");
    }

    /**
     * 서버 프로세스 비밀키를 Crypto 모듈에서 기억하는 기작이 있을 경우 정보를 저장합니다.
     * 기본 구현에서는 지원하지 않습니다.
     *
     * @return java.lang.Boolean
     * @throws UnsupportedException         해당 API를 지원하지 않는 Crypto 모듈의 경우 발생합니다.
					DelegateDefaultFunction  해당 API를 처리하지 않고, Crypto 모듈에서 디폴트 수행하는 경우 발생합니다.
     */
    public boolean storeRsaPrivateKey() throws UnsupportedException, DelegateDefaultFunction, Exception {
        throw new UnsupportedException("storeRsaPrivateKey 를 지원하지 않습니다.");
    }

    /**
     * 클라이언트 프로세스 인증서를 Crypto 모듈에서 기억하는 기작이 있을 경우 정보를 삭제합니다.
     * 기본 구현에서는 지원하지 않습니다.
     *
     * @return java.lang.Boolean
     * @throws UnsupportedException         해당 API를 지원하지 않는 Crypto 모듈의 경우 발생합니다.
					DelegateDefaultFunction  해당 API를 처리하지 않고, Crypto 모듈에서 디폴트 수행하는 경우 발생합니다.
     */
    public boolean removeCertificate() throws UnsupportedException, DelegateDefaultFunction, Exception {
        throw new UnsupportedException("removeCertificate 를 지원하지 않습니다.");
    }

    /**
     * 서버 프로세스 비밀키를 Crypto 모듈에서 기억하는 기작이 있을 경우 정보를 삭제합니다.
     * 기본 구현에서는 지원하지 않습니다.
     *
     * @return java.lang.Boolean
     * @throws UnsupportedException         해당 API를 지원하지 않는 Crypto 모듈의 경우 발생합니다.
					DelegateDefaultFunction  해당 API를 처리하지 않고, Crypto 모듈에서 디폴트 수행하는 경우 발생합니다.
     */
    public boolean removeRsaPrivateKey() throws UnsupportedException, DelegateDefaultFunction, Exception {
        throw new UnsupportedException("removeRsaPrivateKey 를 지원하지 않습니다.");
    }

    /**
     * RSA 공개키를 사용하여 데이터를 암호화합니다.
     *
     * @param msg 공개키로 암호화할 데이터입니다.
     * @return byte[] 암호화된 데이터를 반환합니다.
     * @throws UnsupportedException         해당 API를 지원하지 않는 Crypto 모듈의 경우 발생합니다.
					DelegateDefaultFunction  해당 API를 처리하지 않고, Crypto 모듈에서 디폴트 수행하는 경우 발생합니다.
     */
    public byte[] rsaPublicEncrypt(byte[] msg) throws UnsupportedException, DelegateDefaultFunction, Exception {
		// The cipher name is matched by substring, and in that case hashAlg also serves as the
		// OAEP hash. Encryption and decryption must use the same msCipherAlg and hashAlg on both
		// sides.
		if(msCipherAlg.indexOf("OAEP") >= 0){
			// OAEP 방식은 OAEP에서 사용되는 해쉬알고리즘을 함께 넣어줘야 한다.
			return new INICipher().Asymmetric_encrypt(publicKey, msCipherAlg, hashAlg, msg);
		}
		else{
			return new INICipher().Asymmetric_encrypt(publicKey, msCipherAlg, null, msg);
		}
    }

    /**
     * RSA 비밀키를 사용하여 데이터를 복호화합니다.
     *
     * @param enc 암호화되어 있는 데이터
     * @return byte[] 복호화된 데이터를 반환합니다.
     * @throws UnsupportedException         해당 API를 지원하지 않는 Crypto 모듈의 경우 발생합니다.
					DelegateDefaultFunction  해당 API를 처리하지 않고, Crypto 모듈에서 디폴트 수행하는 경우 발생합니다.
     */
    public byte[] rsaPrivateDecrypt(byte[] enc) throws UnsupportedException, DelegateDefaultFunction, Exception {
        
		if(msCipherAlg.indexOf("OAEP") >= 0){
			// OAEP 방식은 OAEP에서 사용되는 해쉬알고리즘을 함께 넣어줘야 한다.
			return new INICipher().Asymmetric_decrypt(privateKey, msCipherAlg, hashAlg, enc);
		}
		else {
			return new INICipher().Asymmetric_decrypt(privateKey, msCipherAlg, null, enc);
		}
    }

    /**
     * RSA 비밀키를 사용하여 데이터에 서명합니다.
     *
     * @param msg 서명 대상 메시지
     * @return byte[] 서명된 메시지
     * @throws UnsupportedException         해당 API를 지원하지 않는 Crypto 모듈의 경우 발생합니다.
					DelegateDefaultFunction  해당 API를 처리하지 않고, Crypto 모듈에서 디폴트 수행하는 경우 발생합니다.
     */
    public byte[] rsaSign(byte[] msg) throws UnsupportedException, DelegateDefaultFunction, Exception {
		// signatureAlg is matched ignoring case, and rsaVerify must see the same value. KCDSA
		// ignores signatureHashAlg, and any other name throws UnsupportedException.
		if(signatureAlg.equalsIgnoreCase("RSA15"))
		{
	        return new INISignature().RSAPKCS1v15Sign(privateKey, signatureHashAlg, msg);
		}
		else if(signatureAlg.equalsIgnoreCase("PSS"))
		{
	        return new INISignature().RSAPSSSign(privateKey, signatureHashAlg, msg);
		}
		else if(signatureAlg.equalsIgnoreCase("KCDSA"))
		{
			return new INISignature().KCDSASign(privateKey, msg);
		}
		else
		{
			throw new UnsupportedException("Unsupported Algorithm: " + signatureAlg);
		}
    }


    /**
     * RSA 비밀키를 사용하여 데이터에 서명합니다.
     *
     * @param msg 서명 대상 메시지
     * @return byte[] 서명된 메시지
     * @throws UnsupportedException  해당 API를 지원하지 않는 Crypto 모듈의 경우 발생합니다.
                DelegateDefaultFunction  해당 API를 처리하지 않고, Crypto 모듈에서 디폴트 수행하는 경우 발생합니다.
     */
    public byte[] rsaSign(byte[] msg, String alg) throws UnsupportedException, DelegateDefaultFunction, Exception {
        return new INISignature().doSign(privateKey, msg, alg);
    }

    /**
     * RSA 서명을 확인합니다.
     *
     * @param signature 서명된 메시지
     * @param msg 원본 메시지
     * @return java.lang.Boolean
     * @throws UnsupportedException         해당 API를 지원하지 않는 Crypto 모듈의 경우 발생합니다.
					DelegateDefaultFunction  해당 API를 처리하지 않고, Crypto 모듈에서 디폴트 수행하는 경우 발생합니다.
     */
    public boolean rsaVerify(byte[] signature, byte[] msg) throws UnsupportedException, DelegateDefaultFunction, Exception {
		if(signatureAlg.equalsIgnoreCase("RSA15"))
		{
	        return new INISignature().RSAPKCS1v15SignVerify(publicKey, msg, signatureHashAlg, signature);
		}
		else if(signatureAlg.equalsIgnoreCase("PSS"))
		{
	        return new INISignature().RSAPSSSignVerify(publicKey, msg, signatureHashAlg, signature);
		}
		else if(signatureAlg.equalsIgnoreCase("KCDSA"))
		{
			return new INISignature().KCDSASignVerify(publicKey, msg, signature);
		}
		else
		{
			throw new UnsupportedException("Unsupport Algorithm: " + signatureAlg);
		}
    }

    /**
     *  RSA 서명을 확인합니다.
     *
     * @param sig 서명된 메시지
     * @param msg 원본 메시지
     * @return java.lang.Boolean
     * @throws UnsupportedException   해당 API를 지원하지 않는 Crypto 모듈의 경우 발생합니다.
                DelegateDefaultFunction  해당 API를 처리하지 않고, Crypto 모듈에서 디폴트 수행하는 경우 발생합니다.
     */
    public boolean rsaVerify(byte[] sig, byte[] msg, String alg) throws UnsupportedException, DelegateDefaultFunction, Exception {
        return new INISignature().doVerify(publicKey, msg, alg, sig);
    }

    /**
     * 대칭키를 사용할 알고리즘과 패딩정책, 모드 정보를 완성된 문자열로 지정합니다. 예)"TEA/ECB/PKCS5Padding"
     *
     * @param info java.lang.String 대칭키 암복호화로 사용할 알고리즘과 패딩/모드 정보를 지정합니다.
     * @throws UnsupportedException         해당 API를 지원하지 않는 Crypto 모듈의 경우 발생합니다.
					DelegateDefaultFunction  해당 API를 처리하지 않고, Crypto 모듈에서 디폴트 수행하는 경우 발생합니다.
     */
    public void setSymmAlgInfo(String info) throws UnsupportedException, DelegateDefaultFunction, Exception {
        String[] args = Util.split(info, '/');
        // Anything other than exactly three parts is rejected, and the current algorithm settings
        // are left unchanged.
        if (args.length == 3) {
            symmAlgName = args[0];
            symmAlgMode = args[1];
            symmAlgPadding = args[2];
            // The info string is rebuilt from its parts, so it always has the form
            // Name/Mode/Padding.
            symmAlgInfo = symmAlgName + "/" + symmAlgMode + "/" + symmAlgPadding;
        } else {
            throw new IllegalArgumentException("'" + info + "' 은(는) 올바르지 않는 알고리즘 정보 입니다. 알고리즘 정보는 'AlgName/Mode/Padding' 형태여야 합니다.");
        }
    }

    /**
     * 대칭키 암복호화에 사용할 알고리즘 정보('AlgName/Mode/Padding')를 반환합니다.
     *
     * @return java.lang.String  알고리즘 정보 문자열을 반환합니다.
     * @throws UnsupportedException         해당 API를 지원하지 않는 Crypto 모듈의 경우 발생합니다.
					DelegateDefaultFunction  해당 API를 처리하지 않고, Crypto 모듈에서 디폴트 수행하는 경우 발생합니다.
     */
    public String getSymmAlgInfo() throws UnsupportedException, DelegateDefaultFunction, Exception {
        return symmAlgInfo;
    }

    /**
     * 세션 대칭키와 IV를 생성합니다. 이 메소드가 실행후 getKey 메소드를 수행하면 대칭키를 얻을수 있습니다.
     *
     * @return java.lang.Boolean
     * @throws UnsupportedException         해당 API를 지원하지 않는 Crypto 모듈의 경우 발생합니다.
					DelegateDefaultFunction  해당 API를 처리하지 않고, Crypto 모듈에서 디폴트 수행하는 경우 발생합니다.
     */
    public boolean generateKey() throws UnsupportedException, DelegateDefaultFunction, Exception {
        // This replaces both arrays with new 16-byte ones; any key or IV set earlier is dropped.
        Random rnd = new SecureRandom();
        sessionKey = new byte[16];
        sessionIV = new byte[16];
        for (int i = 0; i < sessionKey.length; i++) {
            sessionKey[i] = (byte) (rnd.nextInt(255));
            sessionIV[i] = (byte) (rnd.nextInt(255));
        }
        return true;
    }

    /**
     * 세션키를 설정합니다.
     *
     * @param key java.lang.byte[] 세션키
     * @throws UnsupportedException         해당 API를 지원하지 않는 Crypto 모듈의 경우 발생합니다.
					DelegateDefaultFunction  해당 API를 처리하지 않고, Crypto 모듈에서 디폴트 수행하는 경우 발생합니다.
     */
    public void setKey(byte[] key) throws UnsupportedException, DelegateDefaultFunction, Exception {
        // Null or empty input is rejected with InvalidKeyException. The array is copied, so later
        // changes by the caller do not alter the session key.
        if (key == null || key.length <= 0) throw new InvalidKeyException("키가 올바르지 않습니다.");
        sessionKey = (byte[]) key.clone();
    }

    /**
     * 사용자가 사용할 세션키를 반환합니다.
     *
     * @return byte[]
     * @throws UnsupportedException         해당 API를 지원하지 않는 Crypto 모듈의 경우 발생합니다.
					DelegateDefaultFunction  해당 API를 처리하지 않고, Crypto 모듈에서 디폴트 수행하는 경우 발생합니다.
     */
    public byte[] getKey() throws UnsupportedException, DelegateDefaultFunction, Exception {
        if (sessionKey == null) return null;
        // The caller receives a copy, so changing it leaves the session key intact; null means no
        // key has been generated, set or derived.
        return (byte[]) sessionKey.clone();
    }

    /**
     * 세션 IV를 설정합니다.
     *
     * @param iv java.lang.byte[] 세션 IV
     * @throws UnsupportedException         해당 API를 지원하지 않는 Crypto 모듈의 경우 발생합니다.
					DelegateDefaultFunction  해당 API를 처리하지 않고, Crypto 모듈에서 디폴트 수행하는 경우 발생합니다.
     */
    public void setIV(byte[] iv) throws UnsupportedException, DelegateDefaultFunction, Exception {
        // This follows the same rule as setKey: it rejects null or empty input and keeps a private
        // copy.
        if (iv == null || iv.length <= 0) throw new InvalidKeyException("IV가 올바르지 않습니다.");
        sessionIV = (byte[]) iv.clone();
    }

    /**
     * 사용자가 사용할 세션 IV를 반환합니다.
     *
     * @return byte[]
     * @throws UnsupportedException         해당 API를 지원하지 않는 Crypto 모듈의 경우 발생합니다.
					DelegateDefaultFunction  해당 API를 처리하지 않고, Crypto 모듈에서 디폴트 수행하는 경우 발생합니다.
     */
    public byte[] getIV() throws UnsupportedException, DelegateDefaultFunction, Exception {
        if (sessionIV == null) return null;
        return (byte[]) sessionIV.clone();
    }

    /**
     * 대칭키를 사용하여 데이터를 암호화합니다.
     *
     * @param msg 암호화할 데이터
     * @return byte[]
     * @throws UnsupportedException         해당 API를 지원하지 않는 Crypto 모듈의 경우 발생합니다.
     * DelegateDefaultFunction  해당 API를 처리하지 않고, Crypto 모듈에서 디폴트 수행하는 경우 발생합니다.
     */
    public byte[] symmEncrypt(byte[] msg) throws UnsupportedException, DelegateDefaultFunction, Exception {
        return new INICipher().Symmetric_encrypt(sessionKey, sessionIV, symmAlgInfo, symmAlgName, msg);
    }

    public byte[] symmEncrypt(byte[] msg, byte[] iv) throws UnsupportedException, DelegateDefaultFunction, Exception {
        // The given IV is used for this call only; sessionIV is neither read nor changed.
        return new INICipher().Symmetric_encrypt(sessionKey, iv, symmAlgInfo, symmAlgName, msg);
    }

    public byte[] symmEncrypt(byte[] msg, byte[] skey, byte[] iv) throws UnsupportedException, DelegateDefaultFunction, Exception {
        return new INICipher().Symmetric_encrypt(skey, iv, symmAlgInfo, symmAlgName, msg);
    }

    /**
     * 대칭키를 사용하여 데이터를 복호화합니다.
     *
     * @param enc 암호화된 데이터
     * @return byte[]
     * @throws UnsupportedException         해당 API를 지원하지 않는 Crypto 모듈의 경우 발생합니다.
                DelegateDefaultFunction   해당 API를 처리하지 않고, Crypto 모듈에서 디폴트 수행하는 경우 발생합니다
                BadPaddingException       패딩 정보가 올바르지 않은 경우 발생합니다.
     */
    public byte[] symmDecrypt(byte[] enc) throws UnsupportedException, DelegateDefaultFunction, BadPaddingException, Exception {
        return new INICipher().Symmetric_decrypt(sessionKey, sessionIV, symmAlgInfo, symmAlgName, enc);
    }

    public byte[] symmDecrypt(byte[] enc, byte[] iv) throws UnsupportedException, DelegateDefaultFunction, BadPaddingException, Exception {
        // The IV must be the one used for encryption, and symmAlgInfo must match the encrypting
        // side.
        return new INICipher().Symmetric_decrypt(sessionKey, iv, symmAlgInfo, symmAlgName, enc);
    }

    public byte[] symmDecrypt(byte[] enc, byte[] skey, byte[] iv) throws UnsupportedException, DelegateDefaultFunction, BadPaddingException, Exception {
        return new INICipher().Symmetric_decrypt(skey, iv, symmAlgInfo, symmAlgName, enc);
    }

    /**
     * 슬라이딩 암호화의 마스터시크릿(16bytes)을 생성합니다.
     *
     * @return java.lang.Boolean
     * @throws UnsupportedException  해당 API를 지원하지 않는 Crypto 모듈의 경우 발생합니다.
                DelegateDefaultFunction  해당 API를 처리하지 않고, Crypto 모듈에서 디폴트 수행하는 경우 발생합니다.
     */
    public boolean generateMasterSecret() throws UnsupportedException, DelegateDefaultFunction, Exception {
        Random rnd = new SecureRandom();
        ms = new byte[16];
        for (int i = 0; i < ms.length; i++) {
            // nextInt(256) covers every byte value; the cast maps 128..255 to negative bytes.
            ms[i] = (byte) rnd.nextInt(256);
        }
        return true;
    }

    /**
     * 슬라이딩 암호화에 사용할 마스터시크릿을 설정합니다.
     *
     * @throws UnsupportedException          해당 API를 지원하지 않는 Crypto 모듈의 경우 발생합니다.
                DelegateDefaultFunction   해당 API를 처리하지 않고, Crypto 모듈에서 디폴트 수행하는 경우 발생합니다.
     */
    public void setMasterSecret(byte[] ms) throws UnsupportedException, DelegateDefaultFunction, Exception {
        // Any non-empty length is accepted here, but makeOTP reads 16 bytes from the secret, so a
        // shorter one makes it throw.
        if (ms == null || ms.length <= 0) throw new InvalidKeyException("MasterSecret이 올바르지 않습니다.");
        this.ms = (byte[]) ms.clone();
    }

    /**
     * 슬라이딩 암호화에 사용되는 마스터시크릿을 반환합니다.
     *
     * @return byte[]
     * @throws UnsupportedException         해당 API를 지원하지 않는 Crypto 모듈의 경우 발생합니다.
                DelegateDefaultFunction  해당 API를 처리하지 않고, Crypto 모듈에서 디폴트 수행하는 경우 발생합니다.
     */
    public byte[] getMasterSecret() throws UnsupportedException, DelegateDefaultFunction, Exception {
        if (ms == null) return null;
        return (byte[]) ms.clone();
    }

    /**
     * 서버 시각 보정값을 적용한 현재 시각과 마스터시크릿으로 세션키와 IV를 생성합니다.
     *
     * @throws UnsupportedException         해당 API를 지원하지 않는 Crypto 모듈의 경우 발생합니다.
                                                DelegateDefaultFunction  해당 API를 처리하지 않고, Crypto 모듈에서 디폴트 수행하는 경우 발생합니다.
     */
    public void makeOTP() throws UnsupportedException, DelegateDefaultFunction, Exception {
        // A negative parity skips the minute adjustment and uses the corrected current minute.
        makeOTP(-1);
    }

    /**
     * 분 단위 시각과 마스터시크릿으로 세션키와 IV를 생성합니다.
     * 서버 시각 보정값을 적용한 현재 시각의 분 끝자리가 parity 와 맞지 않으면 1분 전 시각을 사용하고,
     * parity 가 음수이면 서버 시각 보정값을 적용한 현재 시각을 사용합니다.
     *
     * @param parity 짝수(0) 홀수(1) 두가지 타입이 있습니다.
     * @throws UnsupportedException         해당 API를 지원하지 않는 Crypto 모듈의 경우 발생합니다.
                DelegateDefaultFunction  해당 API를 처리하지 않고, Crypto 모듈에서 디폴트 수행하는 경우 발생합니다.
     */
    public void makeOTP(int parity) throws UnsupportedException, DelegateDefaultFunction, Exception {
        // Without a master secret nothing is derived, and the session key, IV and currentParity
        // keep their previous values.
        if (ms == null) return;
        long ctime = System.currentTimeMillis();
        String time = null;
        if (parity >= 0) {
            // Timestamp.toString begins "yyyy-mm-dd hh:mm", so the first 16 characters fix the
            // time to the minute and the 16th character is the last minute digit. Its char code
            // has the same parity as the digit because '0' is 48; a minute ending in '7' gives 55,
            // which matches parity 1.
            time = new java.sql.Timestamp(ctime - EnvSetup.ServerTimeRevision).toString().substring(0, 16);
            int r = time.charAt(15);
            // On a mismatch, stepping back 60000 ms always lands on a minute of the other parity.
            // The chosen minute therefore always matches the requested parity, so both peers
            // derive the same key even if their clocks differ by up to a minute. For parity 0 at a
            // minute ending in '7', the minute ending in '6' is used.
            if ((r % 2) != parity) {
                time = new java.sql.Timestamp(ctime - EnvSetup.ServerTimeRevision - 60000).toString().substring(0, 16);
            }
        } else {
            time = new java.sql.Timestamp(ctime - EnvSetup.ServerTimeRevision).toString().substring(0, 16);
        }
        // This is stored even when negative, so after makeOTP() getCurrentParity returns -1.
        currentParity = parity;
        makeOTP(time);
    }

    /**
     * 주어진 시각 문자열(앞 16바이트)과 마스터시크릿으로 세션키와 IV를 생성합니다.
     *
     * @param time 서버 측 문자열 시간값
     * @throws UnsupportedException         해당 API를 지원하지 않는 Crypto 모듈의 경우 발생합니다.
                DelegateDefaultFunction  해당 API를 처리하지 않고, Crypto 모듈에서 디폴트 수행하는 경우 발생합니다.
     */
    public void makeOTP(String time) throws UnsupportedException, DelegateDefaultFunction, Exception {
        sessionTime = time;
        // The digest input is the first 16 bytes of the time string followed by the first 16 bytes
        // of the master secret. Both must be at least 16 bytes long, or arraycopy throws
        // IndexOutOfBoundsException.
        byte[] input = new byte[32];
        byte[] left_input = time.getBytes();
        byte[] right_input = ms;
        System.arraycopy(left_input, 0, input, 0, 16);
        System.arraycopy(right_input, 0, input, 16, 16);

        byte[] out = new INIMessageDigest().doDigest(input, hashAlg);
        byte[] key = new byte[16];
        int i;

        // The key is the first 16 digest bytes XORed with the master secret, so the digest must be
        // at least 16 bytes long (MD5 is exactly 16). The same time string and master secret
        // always yield the same key.
        for (i = 0; i < 16; i++) key[i] = (byte) ((out[i] ^ ms[i]) & 0xff);
        sessionKey = key;
        out = new INIMessageDigest().doDigest(key, hashAlg);
        byte iv[] = new byte[16];
        // The IV is the hash of the new key XORed with the time bytes, so it depends on both
        // inputs through the key.
        for (i = 0; i < 16; i++) iv[i] = (byte) ((out[i] ^ left_input[i]) & 0xff);
        sessionIV = iv;
    }

    /**
     * 짝홀수 세션을 체크한 결과를 반환합니다.
     *
     * @throws UnsupportedException         해당 API를 지원하지 않는 Crypto 모듈의 경우 발생합니다.
                DelegateDefaultFunction  해당 API를 처리하지 않고, Crypto 모듈에서 디폴트 수행하는 경우 발생합니다.
     * @return java.lang.Integer
     */
    public int getCurrentParity() throws UnsupportedException, DelegateDefaultFunction, Exception {
        return currentParity;
    }

    /**
     * 서버 시각 보정값을 적용한 현재 시각을 '년월일시분초' 와 소수점 아래 두자리의 숫자 문자열로 변환한다.
     *
     * @return java.lang.String 서버 시간값을 문자열로 반환합니다.
     */
    public String getServerTime() {
        // Timestamp.toString drops trailing zeros of the fraction, for example ".5" or ".0".
        // Appending "000" guarantees two fraction digits: ".5" becomes ".5000", which yields "50".
        // The result is 16 digits: year, month, day, hour, minute, second and two fraction digits.
        String time = new java.sql.Timestamp(System.currentTimeMillis() - EnvSetup.ServerTimeRevision).toString() + "000";
        StringBuffer buf = new StringBuffer();
        buf.append(time.substring(0, 4));
        buf.append(time.substring(5, 7));
        buf.append(time.substring(8, 10));
        buf.append(time.substring(11, 13));
        buf.append(time.substring(14, 16));
        buf.append(time.substring(17, 19));
        buf.append(time.substring(20, 22));
        return buf.toString();
    }

    /**
     * 세션을 닫습니다. 세션이 열려 있었으면 마스터시크릿, 세션키, IV 를 해제합니다.
     *
     * @return java.lang.Boolean
     */
    public boolean closeSession() {
        // Arrays are freed only when the session was opened with openSession, so a second close
        // does nothing. The fields still refer to the same arrays afterwards.
        if (sessionOpen == true) {
            Util.freeBytes(ms);
            Util.freeBytes(sessionKey);
            Util.freeBytes(sessionIV);
        }
        sessionOpen = false;
        return true;
    }

    /**
     * GC 에 의해서 객체가 소멸될때 호출됩니다.
     * 보안상 이곳에서 객체의 내용을 무의미한 데이터로 변경해야 합니다.
     */
    protected void finalize() {
        // When ObjectGCFlag is false, nothing is cleared and every field keeps its value.
        if (EnvSetup.ObjectGCFlag == false) {
            return;
        }
        Logger.temp("", "", "gc", "@@@@ DefaultCryptoImpl.class 가비지 컬렉터 수행 @@@@");
        privateKey = null;
        publicKey = null;
        cert = null;
        symmAlgInfo = null;
        symmAlgName = null;
        symmAlgMode = null;
        symmAlgPadding = null;
        if (sessionOpen == true) {
            Util.freeBytes(ms);
            Util.freeBytes(sessionKey);
            Util.freeBytes(sessionIV);
        }
        ms = null;
        sessionKey = null;
        sessionIV = null;
        sessionTime = null;
        currentParity = 0;
    }

    /**
     * 사용할 대칭키를 설정
     *
     * @param Symkey 대칭키 정보
     */
    public void setSymmetricKey(byte[] Symkey) {
        // Unlike setKey, this keeps the caller's array itself, with no copy and no null check, so
        // later changes to that array change the key.
        this.sessionKey = Symkey;
    }
}
