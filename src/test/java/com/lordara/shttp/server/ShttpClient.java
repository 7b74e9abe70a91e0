package com.lordara.shttp.server;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.spec.MGF1ParameterSpec;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Test helper playing the browser client's part of S-HTTP with its own code (notes/protocol.md §2):
 * the session key "OTP" from the time string and the master secret, RSA for the master secret.
 */
public class ShttpClient {

    static final BouncyCastleProvider BC = new BouncyCastleProvider();

    final ShttpJetty jetty;
    String transformation = "SEED/CBC/PKCS5Padding";
    String hash = "MD5";
    String msCipher = "RSA/ECB/PKCS1Padding";
    byte[] ms;
    String sessionId;
    long sequence;
    String policy;
    public Map<String, String> extraHeaders = new HashMap<String, String>();

    public ShttpClient(ShttpJetty jetty) {
        this.jetty = jetty;
    }

    /** Handshake I and II: the cipher spec, then a new master secret under the server's RSA key. */
    public ShttpClient handshake(String... extraParams) throws Exception {
        HttpURLConnection c = jetty.open("/shttp/handshake/req_env");
        Map<String, String> spec = parse(ShttpJetty.body(c));
        byte[] der = Base64.getDecoder().decode(spec.get("ServerCert"));
        PublicKey pub = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)).getPublicKey();
        ms = new byte[16];
        new SecureRandom().nextBytes(ms);
        Cipher rsa;
        if (msCipher.indexOf("OAEP") >= 0) {
            rsa = Cipher.getInstance("RSA/ECB/OAEPPadding", BC);
            rsa.init(Cipher.ENCRYPT_MODE, pub, new OAEPParameterSpec(hash, "MGF1", new MGF1ParameterSpec(hash), PSource.PSpecified.DEFAULT));
        } else {
            rsa = Cipher.getInstance(msCipher, BC);
            rsa.init(Cipher.ENCRYPT_MODE, pub);
        }
        StringBuilder form = new StringBuilder("ms=" + enc(Base64.getEncoder().encodeToString(rsa.doFinal(ms))));
        for (String p : extraParams) form.append('&').append(p);
        return shareMs(form.toString());
    }

    /** Half handshake: a new master secret under the old one. */
    public ShttpClient halfHandshake(byte[] newMs) throws Exception {
        byte[] iv = MessageDigest.getInstance(hash, BC).digest(ms);
        byte[] c = cipher(Cipher.ENCRYPT_MODE, ms, iv, newMs);
        ms = newMs;
        return shareMs("ms=" + enc(Base64.getEncoder().encodeToString(c)));
    }

    private ShttpClient shareMs(String form) throws Exception {
        HttpURLConnection c = jetty.open("/shttp/handshake/ms_share");
        if (sessionId != null) c.setRequestProperty("Secure-SessionID", sessionId);
        post(c, "application/x-www-form-urlencoded", form.getBytes("UTF-8"));
        if (c.getResponseCode() != 200) throw new IllegalStateException("ms_share status " + c.getResponseCode() + " " + c.getHeaderField("S-HTTP-Status"));
        policy = decryptResponse(c);
        Map<String, String> p = parse(policy);
        sessionId = p.get("SecureSessionID");
        sequence = Long.parseLong(p.get("SecureSequence"));
        return this;
    }

    /** A request on the decrypt path: GetData, PostData, the S-HTTP headers. */
    public HttpURLConnection request(String path, String getPlain, String postPlain) throws Exception {
        String time = now();
        String url = path;
        if (getPlain != null) url += (path.indexOf('?') < 0 ? "?" : "&") + "GetData=" + enc(encrypt(time, getPlain.getBytes("UTF-8")));
        HttpURLConnection c = jetty.open(url);
        headers(c, time);
        if (postPlain != null) {
            post(c, "application/x-www-form-urlencoded", ("PostData=" + enc(encrypt(time, postPlain.getBytes("UTF-8")))).getBytes("UTF-8"));
        }
        return c;
    }

    /** Sets Secure-SessionID, Cipher-Parity and the extra headers on a connection. */
    public void headers(HttpURLConnection c, String time) {
        if (sessionId != null) c.setRequestProperty("Secure-SessionID", sessionId);
        c.setRequestProperty("Cipher-Parity", String.valueOf(time.charAt(15) % 2));
        for (Map.Entry<String, String> h : extraHeaders.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
    }

    /** Puts the Secure-Sequence header, URLenc(B64(E_T(seq))), among the extra headers for the next requests. */
    public ShttpClient secureSequence(long seq) throws Exception {
        extraHeaders.put("Secure-Sequence", enc(encrypt(now(), String.valueOf(seq).getBytes("UTF-8"))));
        return this;
    }

    public static void post(HttpURLConnection c, String contentType, byte[] body) throws Exception {
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        OutputStream out = c.getOutputStream();
        out.write(body);
        out.close();
    }

    /** The response body, Base64 of the cipher text under the key of the Server-Time minute. */
    public String decryptResponse(HttpURLConnection c) throws Exception {
        return new String(decryptResponseBytes(c, ShttpJetty.body(c).trim()), "UTF-8");
    }

    public byte[] decryptResponseBytes(HttpURLConnection c, String b64) throws Exception {
        String st = c.getHeaderField("Server-Time");
        String time = st.substring(0, 4) + "-" + st.substring(4, 6) + "-" + st.substring(6, 8) + " " + st.substring(8, 10) + ":" + st.substring(10, 12);
        return decrypt(time, b64);
    }

    public static String now() {
        return new Timestamp(System.currentTimeMillis()).toString().substring(0, 16);
    }

    public String encrypt(String time, byte[] plain) throws Exception {
        byte[][] kv = otp(time);
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, kv[0], kv[1], plain));
    }

    public byte[] decrypt(String time, String b64) throws Exception {
        byte[][] kv = otp(time);
        return cipher(Cipher.DECRYPT_MODE, kv[0], kv[1], Base64.getMimeDecoder().decode(b64));
    }

    /** notes/protocol.md §2.2: K = Hash(T||MS) ^ MS, IV = Hash(K) ^ T. */
    byte[][] otp(String time) throws Exception {
        byte[] t = time.getBytes("US-ASCII");
        MessageDigest md = MessageDigest.getInstance(hash, BC);
        md.update(t, 0, 16);
        md.update(ms, 0, 16);
        byte[] h1 = md.digest();
        byte[] k = new byte[16];
        for (int i = 0; i < 16; i++) k[i] = (byte) (h1[i] ^ ms[i]);
        byte[] h2 = MessageDigest.getInstance(hash, BC).digest(k);
        byte[] iv = new byte[16];
        for (int i = 0; i < 16; i++) iv[i] = (byte) (h2[i] ^ t[i]);
        return new byte[][] {k, iv};
    }

    byte[] cipher(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        String alg = transformation.split("/")[0];
        int keyLen = alg.equals("DES") ? 8 : 16;
        int block = alg.equals("DES") || alg.equals("DESede") || alg.equals("Blowfish") || alg.equals("RC2") ? 8 : 16;
        byte[] k = new byte[keyLen];
        System.arraycopy(key, 0, k, 0, keyLen);
        Cipher cipher = Cipher.getInstance(alg.equals("RC4") ? "RC4" : transformation, BC);
        if (alg.equals("RC4") || transformation.indexOf("/ECB/") > 0) {
            cipher.init(mode, new SecretKeySpec(k, alg));
        } else {
            byte[] v = new byte[block];
            System.arraycopy(iv, 0, v, 0, block);
            cipher.init(mode, new SecretKeySpec(k, alg), new IvParameterSpec(v));
        }
        return cipher.doFinal(data);
    }

    public static Map<String, String> parse(String form) throws Exception {
        Map<String, String> m = new HashMap<String, String>();
        for (String kv : form.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    public static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }
}
