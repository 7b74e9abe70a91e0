package com.lordara.shttp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

/** Job 28: CertPolicy.loadPolicy with CACertStore and CertOIDStore, the client policy text and the monitor's cert list. */
public class CertPolicyTest {

    /**
     * OID_OK is listed in the CertOIDs file and OID_OTHER is not, so a CA carrying only OID_OTHER
     * fails checkOID.
     */
    private static final String OID_OK = "1.2.410.200004.5.2.1.2";
    private static final String OID_OTHER = "1.2.410.200004.5.2.1.1";

    @Test
    public void policyFileLoadsCaCertsAndOidsAndBuildsClientPolicy() throws Exception {
        // Saved so the finally block can put the JCA provider list back after the loaded settings
        // have run.
        Provider[] providers = Security.getProviders();
        try {
            BehindLicence.load(ShttpJetty.properties("certpolicy"));
            // nanoTime keeps each run's files apart inside the shared TMP directory.
            File dir = new File(ShttpJetty.TMP, "certpolicy-" + System.nanoTime());
            File caDir = new File(dir, "ca");
            caDir.mkdirs();
            X509Certificate ca1 = caCert("CN=CA One", OID_OK);
            X509Certificate ca2 = caCert("CN=CA Two", OID_OTHER);
            Files.write(new File(caDir, "ca1.der").toPath(), ca1.getEncoded());
            Files.write(new File(caDir, "ca2.der").toPath(), ca2.getEncoded());
            File oids = ShttpJetty.write(new File(dir, "oids.properties"), OID_OK + "=usage\n");
            // ExtensionPolicyField lists, split by '|', which CertPolicy.1.* keys are read as
            // attributes; CACerts names a directory and CertOIDs a file.
            File policyFile = ShttpJetty.write(new File(dir, "policy.properties"),
                    "ExtensionPolicyField=CACerts|CertOIDs|Title|KeyUsage\n"
                    + "CertPolicy.1.Name=login\nCertPolicy.1.Enabled=1\nCertPolicy.1.Mode=0\n"
                    + "CertPolicy.1.CACerts=" + caDir.getPath() + "\n"
                    + "CertPolicy.1.CertOIDs=" + oids.getPath() + "\n"
                    + "CertPolicy.1.Title=Hello {$request.parameters.user}\n"
                    + "CertPolicy.1.KeyUsage=digitalSignature,nonRepudiation\n");

            assertTrue(CertPolicy.loadPolicy(policyFile.getPath(), true));
            CertPolicy policy = CertPolicy.getPolicy("login");
            assertNotNull(policy);
            // Mode=0 in the file is read as CERT_SUBMIT.
            assertEquals(CertPolicy.CERT_SUBMIT, policy.getMode());

            // CA certificates found by their hash ID (HashAlgorithm=01: MD5 of the DER, upper-case hex)
            CACertStore ca = (CACertStore) policy.getAttribute("CACerts");
            String id1 = hashId(ca1), id2 = hashId(ca2);
            assertEquals(ca1, ca.getX509Cert(id1));
            assertEquals(ca2, ca.getX509Cert(id2));
            assertTrue(ca.getCertPath(id1).endsWith("/ca1.der"));

            // CertOIDStore: registered policy OID accepted, another refused
            CertOIDStore oidStore = (CertOIDStore) policy.getAttribute("CertOIDs");
            assertTrue(oidStore.checkOID(ca1));
            assertFalse(oidStore.checkOID(ca2));

            // client policy text: a CA the client has (by ID) is sent as ID, the other in full; {$request...} rebuilt
            HttpServletRequest req = request("user", "홍길동");
            // The client reports id1 in lower case, so the ID match ignores case; ca2 is not
            // reported and must be sent in full.
            String form = policy.getClientPolicyString(req, null, new String[] {id1.toLowerCase()});
            // Checked on the raw text because the comma has to arrive percent-encoded as %2C,
            // which parse() would hide.
            assertTrue(form, form.contains("&KeyUsage=digitalSignature%2CnonRepudiation"));
            Map<String, String> text = parse(form);
            assertEquals("login", text.get("CertPolicyName"));
            assertEquals("0", text.get("CertPolicyMode"));
            assertEquals("Hello 홍길동", text.get("Title"));
            // a parameter value that itself reads like {$...} is put in as it is, not rebuilt again
            assertEquals("Hello {$a.b.c}", parse(policy.getClientPolicyString(request("user", "{$a.b.c}"), null, new String[0])).get("Title"));
            assertEquals(OID_OK, text.get("CertOIDs"));
            // CACerts entries are joined by '|'; only their count and membership are checked, not
            // their order.
            List<String> caPart = Arrays.asList(text.get("CACerts").split("\\|"));
            assertEquals(2, caPart.size());
            assertTrue(caPart.contains(id1));
            assertTrue(caPart.contains(Base64.getEncoder().encodeToString(ca2.getEncoded())));

            // the monitor's cmd=cert page (needs a URL that a plug-in mapped to the policy)
            EnvSetup.CertReqURLMap.put("/login.jsp", policy);
            EnvSetup.CertReqURLList = new String[] {"/login.jsp"};
            String html = CertPolicy.getCertPolicyListHMTL();
            // The page's own label for the number of shared policies, matched exactly; one URL is
            // mapped to one policy, so the count is 1.
            assertTrue(html, html.contains("공통 인증 정책 개수 : 1"));
            assertTrue(html, html.contains("/login.jsp"));
            assertTrue(html, html.contains(">login<"));
            assertTrue(html, html.contains("CertOIDs : " + OID_OK));
        } finally {
            // Both the map and the list are reset, so later tests see no URL mapped to a policy.
            EnvSetup.CertReqURLMap.clear();
            EnvSetup.CertReqURLList = null;
            AutoProviderTest.restoreProviders(providers);
        }
    }

    @Test
    public void initModePolicyGivesItsAttributes() throws Exception {
        BehindLicence.load(ShttpJetty.properties("certpolicy"));
        // Mode=4 with only a Title and no CA or OID files; the Title must still be loaded as an
        // attribute.
        File policyFile = ShttpJetty.write(new File(ShttpJetty.TMP, "certpolicy-init-" + System.nanoTime() + ".properties"),
                "ExtensionPolicyField=Title\nCertPolicy.1.Name=init\nCertPolicy.1.Enabled=1\nCertPolicy.1.Mode=4\nCertPolicy.1.Title=Hello\n");
        assertTrue(CertPolicy.loadPolicy(policyFile.getPath(), true));
        assertEquals("Hello", CertPolicy.getPolicy("init").getAttribute("Title"));
    }

    private static X509Certificate caCert(String dn, String policyOid) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        KeyPair kp = kpg.generateKeyPair();
        X500Name name = new X500Name(dn);
        long now = System.currentTimeMillis();
        // Valid from one day before now to 365 days after, so a small clock difference cannot make
        // it not yet valid; the serial is the current millisecond.
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + 86400000L * 365), name, kp.getPublic());
        // basicConstraints marks it as a CA; certificatePolicies carries the single OID that
        // CertOIDStore checks.
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        b.addExtension(Extension.certificatePolicies, false,
                new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(policyOid))));
        return new JcaX509CertificateConverter()
                .getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
    }

    private static String hashId(X509Certificate c) throws Exception {
        StringBuilder s = new StringBuilder();
        // %02X gives two upper-case hex digits per byte, 32 characters for an MD5 digest; byte
        // 0x0a becomes "0A".
        for (byte x : MessageDigest.getInstance("MD5").digest(c.getEncoded())) s.append(String.format("%02X", x));
        return s.toString();
    }

    /**
     * Splits each pair at its first '=' only, so values may hold '='; every pair is expected to
     * contain one.
     */
    private static Map<String, String> parse(String form) throws Exception {
        Map<String, String> m = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    /**
     * Answers only getParameter for the one given name; every other method returns null, and one
     * with a primitive return type would throw NullPointerException on unboxing.
     */
    private static HttpServletRequest request(final String name, final String value) {
        return (HttpServletRequest) Proxy.newProxyInstance(CertPolicyTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        return m.getName().equals("getParameter") && name.equals(args[0]) ? value : null;
                    }
                });
    }
}
