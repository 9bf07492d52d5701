/*
 * Checks CertImporter.addCert against a mocked system configuration. A freshly generated
 * self-signed certificate is added under an alias to an empty in-memory JKS truststore. The
 * importer must then write the store back through setConfiguration under the truststore key, in
 * the name of the logged-in user. The stored value is Base64-decoded and loaded as a JKS store
 * with the configured password, which proves the certificate can be read back by its alias.
 */
package com.dalvavio.mobilecontrol.server.session.service.x509;

import static org.junit.Assert.assertNotNull;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

/** Trusting a server's certificate for the system: it is stored in the system's SSL truststore setting. */
public class CertImporterTest {

    @Test
    public void anAddedCertificateIsStoredInTheSystemTruststoreAndReadsBack() throws Exception {
        X509Certificate certificate = certificate();
        MdmSystemConfiguration config = mock(MdmSystemConfiguration.class);
        // The importer takes the store password from the configuration, and the reload below must
        // use the same one, or the JKS integrity check rejects the data.
        when(config.getCoreSSLTrustStorePassword()).thenReturn("changeit".toCharArray());
        SessionInformation sessionInformation = mock(SessionInformation.class);
        when(sessionInformation.getLoggedInUserName()).thenReturn("admin");
        CertImporter importer = new CertImporter();
        set(importer, "mdmSystemConfiguration", config);
        set(importer, "sessionInformation", sessionInformation);
        KeyStore truststore = KeyStore.getInstance("JKS");
        // load(null, null) initialises an empty keystore; an uninitialised KeyStore cannot take
        // entries.
        truststore.load(null, null);

        importer.addCert(certificate, "ldap-1", truststore);

        ArgumentCaptor<String> stored = ArgumentCaptor.forClass(String.class);
        // The value must go under the truststore key, and the third argument must be the logged-in
        // user name supplied by the session mock.
        verify(config).setConfiguration(eq("config.core.SSLTrustStore"), stored.capture(), eq("admin"));
        KeyStore reread = KeyStore.getInstance("JKS");
        // The captured string is Base64 of the serialized keystore, so it is decoded before JKS
        // can load it.
        reread.load(new ByteArrayInputStream(Base64.getDecoder().decode(stored.getValue())), "changeit".toCharArray());
        assertNotNull(reread.getCertificate("ldap-1"));
    }

    /**
     * Builds a self-signed certificate: issuer and subject are both CN=test, the serial number is
     * 1, it is valid from now for 86400000 ms (24 hours), and it is signed with SHA256withRSA by
     * the generated private key.
     */
    private static X509Certificate certificate() throws Exception {
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        java.security.KeyPair pair = generator.generateKeyPair();
        org.bouncycastle.asn1.x500.X500Name name = new org.bouncycastle.asn1.x500.X500Name("CN=test");
        java.util.Date now = new java.util.Date();
        org.bouncycastle.cert.X509v3CertificateBuilder builder = new org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder(name,
                java.math.BigInteger.ONE, now, new java.util.Date(now.getTime() + 86400000L), name, pair.getPublic());
        org.bouncycastle.operator.ContentSigner signer = new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA256withRSA")
                .build(pair.getPrivate());
        return new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter().getCertificate(builder.build(signer));
    }

    /**
     * Looks up the field only on the object's own runtime class, so fields inherited from a
     * superclass cannot be reached through it.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
