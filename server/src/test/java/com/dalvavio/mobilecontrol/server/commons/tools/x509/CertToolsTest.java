/*
 * Checks CertTools on the Windows enrollment path. It creates a CA keystore, builds a device CSR
 * with a fresh RSA key, and has the CA sign it under a different subject. The result is parsed
 * back and checked for subject, public key, signature, issuer and authority key identifier.
 */
package com.dalvavio.mobilecontrol.server.commons.tools.x509;

import static org.junit.Assert.assertEquals;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.Test;

/**
 * The Windows enrolment's Service.svc signs the device's CSR with the customer CA under a subject of its own; the
 * certificate chains to that CA.
 */
public class CertToolsTest {

    @Test
    public void csrIsSignedByTheCustomerCaWithTheGivenSubject() throws Exception {
        // Registers the Bouncy Castle provider that the CSR and certificate classes rely on.
        Security.addProvider(new BouncyCastleProvider());
        char[] pwd = "pwd".toCharArray();
        String caName = "O=Dalvavio Ltd.,OU=Dalvavio Ltd. CA,CN=127.0.0.1";
        KeyStore ca = CertTools.createCertificationAuthority(caName, caName, 30, pwd);
        // The CA certificate is read from the keystore under the alias smc_ca.
        X509Certificate caCert = (X509Certificate) ca.getCertificate("smc_ca");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair device = generator.generateKeyPair();
        // The CSR carries its own subject, CN=device, and is signed with the device's private key.
        PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=device"), device.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(device.getPrivate()));

        byte[] signed = CertTools.signCSRWithOtherSubject(csr, new X500Name("CN=winphone-mdm-1-2-3"), 7, ca, pwd);

        X509Certificate cert = (X509Certificate) CertTools.getCertFromByteArray(signed);
        assertEquals("CN=winphone-mdm-1-2-3", cert.getSubjectX500Principal().getName());
        // The subject is replaced, but the certificate keeps the CSR's public key.
        assertEquals(device.getPublic(), cert.getPublicKey());
        // Throws unless the certificate's signature checks out against the CA's public key.
        cert.verify(caCert.getPublicKey());
        // the issuer and the authority key identifier name the CA's subject in its own order
        assertEquals(caCert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        // getExtensionValue returns the extension wrapped in an OCTET STRING; parseExtensionValue
        // unwraps it before it is read as an authority key identifier.
        AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.getInstance(
            JcaX509ExtensionUtils.parseExtensionValue(cert.getExtensionValue(Extension.authorityKeyIdentifier.getId())));
        // The first issuer name in the identifier is re-encoded into an X500Principal. Principal
        // equality keeps the order of name components, so a name written in reversed order would
        // not match.
        assertEquals(caCert.getSubjectX500Principal(),
            new X500Principal(aki.getAuthorityCertIssuer().getNames()[0].getName().toASN1Primitive().getEncoded()));
    }
}
