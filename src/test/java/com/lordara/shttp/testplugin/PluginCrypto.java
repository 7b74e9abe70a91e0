package com.lordara.shttp.testplugin;

import com.lordara.shttp.server.DefaultCryptoImpl;
import com.lordara.shttp.thirdparty.exception.DelegateDefaultFunction;

/** Test crypto plug-in (jarred at test time): the default cipher, but makeOTP(int) answers DelegateDefaultFunction. */
public class PluginCrypto extends DefaultCryptoImpl {

    public static int delegated = 0;
    public static int decrypted = 0;

    public String getProductName() {
        return "Test Crypto";
    }

    public String getProductVersion() {
        return "1.0";
    }

    /** Done with the default implementation, then said so, as DelegateDefaultFunction's comment asks. */
    public void makeOTP(int parity) throws Exception {
        super.makeOTP(parity);
        delegated++;
        throw new DelegateDefaultFunction();
    }

    public byte[] symmDecrypt(byte[] enc) throws Exception {
        decrypted++;
        return super.symmDecrypt(enc);
    }
}
