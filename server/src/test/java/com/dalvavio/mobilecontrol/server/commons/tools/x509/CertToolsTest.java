package com.dalvavio.mobilecontrol.server.commons.tools.x509;

import static org.junit.Assert.assertEquals;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.Test;

/**
 * The Windows enrolment's Service.svc signs the device's CSR with the customer CA under a subject of its own.
 */
public class CertToolsTest {

    @Test
    public void csrIsSignedByTheCustomerCaWithTheGivenSubject() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        char[] pwd = "pwd".toCharArray();
        KeyStore ca = CertTools.createCertificationAuthority("CN=ca", "CN=ca", 30, pwd);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair device = generator.generateKeyPair();
        PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=device"), device.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(device.getPrivate()));

        byte[] signed = CertTools.signCSRWithOtherSubject(csr, new X500Name("CN=winphone-mdm-1-2-3"), 7, ca, pwd);

        X509Certificate cert = (X509Certificate) CertTools.getCertFromByteArray(signed);
        assertEquals("CN=winphone-mdm-1-2-3", cert.getSubjectX500Principal().getName());
        assertEquals(device.getPublic(), cert.getPublicKey());
        cert.verify(ca.getCertificate("smc_ca").getPublicKey());
    }
}
