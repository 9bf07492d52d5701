/*
 * Exercises RemoteEasProxyBean.handleRemoteEasproxyRequest with a freshly generated certificate
 * and key, a detached CMS signature over the payload, and mocked JPA queries chosen by the bean's
 * query-string constants. The signer's SHA-256 fingerprint goes into the V2 customer query, while
 * the legacy V1 query returns nothing. The allowed and denied queries each return one ActiveSync
 * ID, and both IDs must appear in the response text.
 */
package com.dalvavio.mobilecontrol.server.legacymigration.reap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.tools.x509.CertTools;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import javax.ws.rs.core.Response;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.Before;
import org.junit.Test;

/**
 * The REAP list the EAS proxy asks for: a request signed by the certificate a customer holds gets that customer's
 * allowed and denied ActiveSync IDs; a signer no customer holds gets 403.
 */
public class RemoteEasProxyBeanTest {

    /**
     * The payload that is signed and then sent next to its signature.
     */
    private static final byte[] LIST = "list".getBytes(StandardCharsets.UTF_8);

    private RemoteEasProxyBean bean;
    private X509Certificate cert;
    private PrivateKey key;
    private TypedQuery<Long> customers;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // Makes the BouncyCastle provider available to the certificate creation and the CMS
        // builders. On later setUp runs addProvider finds it already installed and adds nothing.
        Security.addProvider(new BouncyCastleProvider());
        char[] pwd = "pwd".toCharArray();
        // The certificate and private key are read back from the generated keystore under the
        // alias smc_ca with the same password.
        KeyStore keyStore = CertTools.createCertificationAuthority("CN=easproxy", "CN=easproxy", 30, pwd);
        cert = (X509Certificate) keyStore.getCertificate("smc_ca");
        key = (PrivateKey) keyStore.getKey("smc_ca", pwd);

        bean = new RemoteEasProxyBean();
        // The bean's fields are package-visible, so the mocks are assigned directly without
        // reflection.
        bean.config = mock(MdmSystemConfiguration.class);
        bean.customerDao = mock(CustomerDAO.class);
        bean.em = mock(EntityManager.class);
        customers = mock(TypedQuery.class);
        // The legacy lookup always comes back empty, so only the V2 fingerprint query can identify
        // a customer.
        TypedQuery<Long> legacy = mock(TypedQuery.class);
        when(legacy.getResultList()).thenReturn(Collections.emptyList());
        when(bean.em.createQuery(RemoteEasProxyBean.SELECT_CUSTOMERIDS_WITH_EASCERT_FINGERPRINT_V2, Long.class)).thenReturn(customers);
        when(bean.em.createQuery(RemoteEasProxyBean.SELECT_CUSTOMERIDS_WITH_EASCERT_LEGACY_FINGERPRINT_V1, Long.class)).thenReturn(legacy);
        // Each list query returns one ID, which makes the two sections of the response easy to
        // check.
        TypedQuery<String> allowed = ids("ABC123");
        TypedQuery<String> denied = ids("XYZ789");
        when(bean.em.createQuery(RemoteEasProxyBean.SELECT_ALL_ACTIVE_SYNC_PROPERTIES_FOR_CUSTOMER_ALLOWED, String.class)).thenReturn(allowed);
        when(bean.em.createQuery(RemoteEasProxyBean.SELECT_ALL_ACTIVE_SYNC_PROPERTIES_FOR_CUSTOMER_DENIED, String.class)).thenReturn(denied);
    }

    @Test
    public void customerSignerGetsItsLists() throws Exception {
        // Lowercase hex of SHA-256 over the DER-encoded certificate, two digits per byte, giving
        // 64 characters. The verify below requires the bean to bind exactly this string as param1.
        StringBuilder fingerprint = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())) {
            fingerprint.append(String.format("%02x", b));
        }
        // Customer 1 is the one holding the signing certificate.
        when(customers.getResultList()).thenReturn(Collections.singletonList(1L));

        Response response = bean.handleRemoteEasproxyRequest("1", sign(LIST), LIST);

        verify(customers).setParameter("param1", fingerprint.toString());

        assertEquals(200, response.getStatus());
        // CRLF line breaks are turned into LF, so the expected block (the Allow header, the
        // allowed ID, the Deny header, the denied ID, one per line) matches whatever line ending
        // the bean writes.
        String lists = ((String) response.getEntity()).replace("\r\n", "\n");
        assertTrue(lists, lists.contains("---Allow---\nABC123\n---Deny---\nXYZ789\n"));
    }

    @Test
    public void unknownSignerOrWrongVersionIsRefused() throws Exception {
        // No customer matches the fingerprint, which gives 403. A version argument of "3" gives
        // 400 even with a valid signature.
        when(customers.getResultList()).thenReturn(Collections.emptyList());
        assertEquals(403, bean.handleRemoteEasproxyRequest("1", sign(LIST), LIST).getStatus());
        assertEquals(400, bean.handleRemoteEasproxyRequest("3", sign(LIST), LIST).getStatus());
    }

    @SuppressWarnings("unchecked")
    private static TypedQuery<String> ids(String id) {
        TypedQuery<String> query = mock(TypedQuery.class);
        when(query.getResultList()).thenReturn(Collections.singletonList(id));
        return query;
    }

    /**
     * Signs with SHA256withRSA and includes the certificate. generate(..., false) produces a
     * detached signature, so the payload itself is not inside the CMS structure and has to be
     * passed separately as the third argument. The result is returned as Base64 of the encoded
     * bytes.
     */
    private String sign(byte[] data) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(key), cert));
        generator.addCertificate(new JcaX509CertificateHolder(cert));
        return Base64.getEncoder().encodeToString(generator.generate(new CMSProcessableByteArray(data), false).getEncoded());
    }
}
