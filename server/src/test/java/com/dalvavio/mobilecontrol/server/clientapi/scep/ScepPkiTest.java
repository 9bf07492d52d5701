/*
 * Checks that the private ScepPki.signCSR names the CA certificate's subject as the issuer of the
 * certificate it signs. The test makes a self-signed RSA CA certificate valid from now for
 * 86400000 ms, one day, and puts it with its private key into an empty PKCS12 key store. It mocks
 * a request with subject CN=device and a fresh RSA public key.
 */
package com.dalvavio.mobilecontrol.server.clientapi.scep;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

public class ScepPkiTest {

    @Test
    public void issuedCertificateNamesTheCaSubjectAsIssuer() throws Exception {
        // Security.addProvider leaves an already installed provider in place and returns -1, so
        // repeated runs do not stack providers.
        Security.addProvider(new BouncyCastleProvider());
        KeyPair caKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Principal caName = new X500Principal("CN=Test CA, O=Example, C=DE");
        X509Certificate caCert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(caName,
                BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), caName, caKeys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
        char[] pwd = "pwd".toCharArray();
        KeyStore caKeyStore = KeyStore.getInstance("PKCS12");
        // load(null, null) initializes an empty key store; setKeyEntry on an unloaded store throws
        // KeyStoreException.
        caKeyStore.load(null, null);
        caKeyStore.setKeyEntry("smc_ca", caKeys.getPrivate(), pwd, new Certificate[] { caCert });
        ScepRequestMessage request = mock(ScepRequestMessage.class);
        when(request.getSubjectDn()).thenReturn(new X500Name("CN=device"));
        when(request.getSubjectPublicKeyInfo()).thenReturn(SubjectPublicKeyInfo.getInstance(
                KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded()));

        Method signCSR = ScepPki.class.getDeclaredMethod("signCSR", ScepRequestMessage.class, int.class, KeyStore.class,
                char[].class);
        signCSR.setAccessible(true);
        // 30 goes to the int parameter, and the password matches the one the key entry was stored
        // with.
        X509Certificate issued = (X509Certificate) signCSR.invoke(new ScepPki(), request, 30, caKeyStore, pwd);

        assertEquals(caCert.getSubjectX500Principal(), issued.getIssuerX500Principal());
    }
}
