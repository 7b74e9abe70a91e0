package com.lordara.shttp.thirdparty;

import com.lordara.shttp.thirdparty.exception.DelegateDefaultFunction;
import com.lordara.shttp.thirdparty.exception.UnsupportedException;

import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;

/**
 * Every method with a throws clause can end in three ways besides a normal return.
 * UnsupportedException means the delegate lacks the feature. DelegateDefaultFunction means the job
 * was done with the default Java implementation. Any other Exception is a real failure. Catch
 * DelegateDefaultFunction apart from errors. The symmDecrypt overloads also declare
 * BadPaddingException, so a padding check failure can be told apart from other failures.
 */
public interface SHTTPCryptoInterface {

  public abstract String getProductName();

  public abstract String getProductVersion();

  /**
   * Declares no checked exceptions, so the boolean result is the only way to report failure.
   */
  public abstract boolean openSession(String lang);

  public abstract boolean isPrivateKeyManagement();

  /**
   * delegate object 가 symmetric key 를 관리하는 경우에는 true, 그렇지 않은 경우에는 false 를 반환한다.
   * delegate object 가 symmetric key 를 관리한다는 의미는 key 에 대한 정보가 외부로 새어나가지 않도록 보장한다는 것을 의미한다. 
   * 즉, Java 값으로서 수출이 되지 않고, 내부적으로 또는 별도의 security manager 에 의해 키 정보가 보호되는 경우를 의미한다.
   */
  public abstract boolean isSymmetricKeyManagement();
  
  //===========================================
  // Asymmetric Cipher Algorithm
  //===========================================
  /**
   * delegated object 에 private key 를 저장한다.
   * 
   */
  public void setRsaPrivateKey(RSAPrivateKey privateKey)
  throws UnsupportedException, DelegateDefaultFunction, Exception ;

  public RSAPrivateKey getRsaPrivateKey()
  throws UnsupportedException, DelegateDefaultFunction, Exception ;

  public void setRsaPublicKey(RSAPublicKey publicKey)
  throws UnsupportedException, DelegateDefaultFunction, Exception ;

  public RSAPublicKey getRsaPublicKey()
  throws UnsupportedException, DelegateDefaultFunction, Exception ;

  public void setCertificate(X509Certificate certificate)
  throws UnsupportedException, DelegateDefaultFunction, Exception ;

  public X509Certificate getCertificate()
  throws UnsupportedException, DelegateDefaultFunction, Exception ;

  /**
   * delegated object 에게 인증서 를 지속적인 store 에 저장한다.
   * 예외적인 경우를 제외하고는 리턴값은 true 를 반환해야 한다.
   * 
   */
  public boolean storeCertificate()
  throws UnsupportedException, DelegateDefaultFunction, Exception ;

  /**
   * Counterpart of storeCertificate for the private key, reporting through the same boolean
   * result.
   */
  public boolean storeRsaPrivateKey()
  throws UnsupportedException, DelegateDefaultFunction, Exception ;

  public boolean removeCertificate()
  throws UnsupportedException, DelegateDefaultFunction, Exception ;

  public boolean removeRsaPrivateKey()
  throws UnsupportedException, DelegateDefaultFunction, Exception ;

  public abstract byte[] rsaPublicEncrypt(byte[] in)
  throws UnsupportedException, DelegateDefaultFunction, Exception ;

  public abstract byte[] rsaPrivateDecrypt(byte[] r_decrcyp)
  throws UnsupportedException, DelegateDefaultFunction, Exception ;

  public abstract byte[] rsaSign(byte[] in)
  throws UnsupportedException, DelegateDefaultFunction, Exception ;

  /**
   * The boolean result reports whether the signature matches; a thrown exception means no verdict
   * was reached.
   */
  public abstract boolean rsaVerify(byte[] in, byte[] signature)
  throws UnsupportedException, DelegateDefaultFunction, Exception ;

  //===========================================
  // Symmetric Cipher Algorithm
  //===========================================

  /**
   * symmetric cipher algorithm 와 관련된 정보를 저장한다.  
   */
  public void setSymmAlgInfo(String algStr)
  throws UnsupportedException, DelegateDefaultFunction, Exception ;

  
  /**
   * 현재 설정되어 사용중인 symmetric cipher algorithm 와 관련된 정보를 조회한다.  
   */
  public String getSymmAlgInfo()
  throws UnsupportedException, DelegateDefaultFunction, Exception ;

  /**
   * delegate object 가 symmetric key 를 관리하는 경우에 실제로 key generation 을 수행하도록 한다
   * 즉, 그렇지 않은 경우에는 아무임무도 수행하지 않으면 된다, 예외로 보아야 함.
   * 
   */
  public abstract boolean generateKey()
    throws UnsupportedException, DelegateDefaultFunction, Exception ;

  /**
   * delegate object 가 symmetric key 를 관리하는 경우에 실제로 input 으로 key 를 받아 key generation 을 수행할 수 있도록 한다.
   * 키정보가 실제로 크기가 맞지 않는 경우에 trunkate 하거나, hash 값을 key 로 사용하는 유도 key derivation 알고리즘을 사용한다.
   * 즉, key 객체 역할을 key 인자로 수행토록 할수 있다.
   */
  public abstract void setKey(byte[] key)
    throws UnsupportedException, DelegateDefaultFunction, Exception ;

  
  /**
   * When isSymmetricKeyManagement is true the key must not leave the delegate as a Java value, so
   * this call may end in UnsupportedException instead.
   */
  public byte[] getKey()
    throws UnsupportedException, DelegateDefaultFunction, Exception ;

  /**
   * The three-argument symmEncrypt and symmDecrypt take an IV directly as ivParam.
   */
  public abstract void setIV(byte[] iv)
    throws UnsupportedException, DelegateDefaultFunction, Exception ;
  
  public abstract byte[] getIV()
    throws UnsupportedException, DelegateDefaultFunction, Exception ;
  
  /**
   * delegate object 가 symmetric key 를 관리하는 경우에 실제로 stored symmtric key 를 사용하여 암호화를 수행하도록 한다
   * 그렇지 않은 경우에는 key setting by setKey() or generateKey() 과정을 필요함.
   * 
   */
  public abstract byte[] symmEncrypt(byte[] in)
    throws UnsupportedException, DelegateDefaultFunction, Exception ;
  
  /**
   * delegate object 가 symmetric key 를 관리하는 경우에 실제로 stored symmtric key 를 사용하여 복호화를 수행하도록 한다
   * 그렇지 않은 경우에는 key setting by setKey() or generateKey() 과정을 필요함.
   * 
   */
  public abstract byte[] symmDecrypt(byte[] in)
    throws UnsupportedException, DelegateDefaultFunction, BadPaddingException, Exception;

  /**
   * delegate object 의 stored symmtric key 를 사용하지 않고 key 를 인자로 받아 암호화를 수행하도록 한다
   * 
   */
  public byte[] symmEncrypt(byte[] in, byte[] keyParam)
    throws UnsupportedException, DelegateDefaultFunction, Exception ;
  
  /**
   * delegate object 의 stored symmtric key 를 사용하지 않고 key 를 인자로 받아 복호화를 수행하도록 한다
   * 
   */
  public byte[] symmDecrypt(byte[] in, byte[] keyParam)
  throws UnsupportedException, DelegateDefaultFunction, BadPaddingException, Exception;

  /**
   * delegate object 의 stored symmtric key 를 사용하지 않고 key 를 인자로 받아 암호화를 수행하도록 한다
   * 
   */
  public byte[] symmEncrypt(byte[] in, byte[] keyParam, byte[] ivParam)
    throws UnsupportedException, DelegateDefaultFunction, Exception ;
  
  /**
   * delegate object 의 stored symmtric key 를 사용하지 않고 key 를 인자로 받아 복호화를 수행하도록 한다
   * 
   */
  public byte[] symmDecrypt(byte[] in, byte[] keyParam, byte[] ivParam)
  throws UnsupportedException, DelegateDefaultFunction, BadPaddingException, Exception;
  
  //===========================================
  // OTP
  //===========================================

  /**
   *  delegate object 가 authentication mechanism 을 수행하는 경우에 master secret 을 생성하도록 한다.
   * 그렇지 않은 경우에는 master secret 을 다른 방식으로 설정해야 한다. 예외로봐야 한다.
   * 
   */
  public boolean generateMasterSecret()
    throws UnsupportedException, DelegateDefaultFunction, Exception ;
  
  /**
   * delegate object 에 master secret 값을 설정한다.
   */
  public void setMasterSecret(byte[] masterSecret)
    throws UnsupportedException, DelegateDefaultFunction, Exception ;
  
  /**
   * delegate object 에 저장되어 있는 master secret 값을 얻는다.
   */
  public byte[] getMasterSecret()
    throws UnsupportedException, DelegateDefaultFunction, Exception ;
 
  /**
   * OTP 값을 만들도록 하는 함수
   * 
   */
  public void makeOTP()
    throws UnsupportedException, DelegateDefaultFunction, Exception ;

  /**
   * OTP 값을 만들도록 하는 함수
   */
  public void makeOTP(int digits)
  throws UnsupportedException, DelegateDefaultFunction, Exception ;

  /**
   * OTP 값을 만들도록 하는 함수
   */
  public void makeOTP(String digits)
  throws UnsupportedException, DelegateDefaultFunction, Exception ;
  /**
   * OTP 를 생성할 때 사용된 seq. numbers 를 얻는 함수
   * 
   */
  public int getCurrentParity()
    throws UnsupportedException, DelegateDefaultFunction, Exception ;

  
  /**
   * Like openSession, this declares no checked exceptions; failure shows only in the boolean
   * result.
   */
  public boolean closeSession();

  public void setSymmetricKey(byte[] symmetricKey)
  throws UnsupportedException, DelegateDefaultFunction, Exception;  


}
