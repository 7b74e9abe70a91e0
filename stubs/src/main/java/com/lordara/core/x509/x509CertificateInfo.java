/*
 * Stand-in for the maker's com.lordara.core.x509.x509CertificateInfo. The maker's library is not
 * available and was never fetched or decompiled. Hands on to the JDK CertificateFactory("X.509")
 * (DER or PEM) and to BouncyCastle's CertificatePolicies for the certificate-policy OIDs
 * (extension 2.5.29.32); getCertOID(s) return null when that extension is absent or unreadable.
 */
package com.lordara.core.x509;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.PolicyInformation;

public class x509CertificateInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public x509CertificateInfo() {
    }

    public static X509Certificate loadCertificate(byte[] der) throws CertificateException {
        if (der == null) {
            throw new CertificateException("null certificate data");
        }
        return loadCertificate(new ByteArrayInputStream(der));
    }

    /** Reads one certificate; the stream is left open for the caller. */
    public static X509Certificate loadCertificate(InputStream in) throws CertificateException {
        if (in == null) {
            throw new CertificateException("null certificate stream");
        }
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }

    public static X509Certificate loadCertificateFromFile(String path) throws CertificateException, IOException {
        InputStream in = new FileInputStream(path);
        try {
            return loadCertificate(in);
        } finally {
            in.close();
        }
    }

    public static String getCertOID(X509Certificate cert) {
        String[] oids = getCertOIDs(cert);
        return (oids == null || oids.length == 0) ? null : oids[0];
    }

    public static String[] getCertOIDs(X509Certificate cert) {
        byte[] ext = (cert == null) ? null : cert.getExtensionValue("2.5.29.32");
        if (ext == null) {
            return null;
        }
        try {
            byte[] inner = ASN1OctetString.getInstance(ext).getOctets();
            PolicyInformation[] info = CertificatePolicies.getInstance(ASN1Primitive.fromByteArray(inner)).getPolicyInformation();
            String[] oids = new String[info.length];
            for (int i = 0; i < info.length; i++) {
                oids[i] = info[i].getPolicyIdentifier().getId();
            }
            return oids;
        } catch (Exception e) {
            return null;
        }
    }
}
