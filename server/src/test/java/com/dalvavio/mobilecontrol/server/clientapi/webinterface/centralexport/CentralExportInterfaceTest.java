/*
 * Verifies that two import-preview requests sharing one signed bearer token reach the backend as
 * separate sessions, with the first session keeping the first request's unique flag. Mockito
 * injects a mocked backend bean and a mocked system configuration into CentralExportInterface. The
 * configuration serves a freshly built key store, its password and the server host name. The token
 * is signed with that key store's private key. init() runs only after these stubs are in place and
 * before any request.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.centralexport;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.dalvavio.mobilecontrol.server.clientapi.backend.centralexport.CentralExportInterfaceBeanV1;
import com.dalvavio.mobilecontrol.server.clientapi.backend.centralexport.CentralExportSession;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.CertTools;

import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

/** Requests with the same export token each reach the backend with their own unique flag. */
@RunWith(MockitoJUnitRunner.class)
public class CentralExportInterfaceTest {

    /**
     * Used both as the token's centralCustomerId claim and as each request's customer argument, so
     * the two agree.
     */
    private static final String CUSTOMER = "0a1b2c3d-0000-4000-8000-00000000000a";

    @Mock
    private CentralExportInterfaceBeanV1 interfaceBeanV1;
    @Mock
    private MdmSystemConfiguration config;
    @InjectMocks
    private CentralExportInterface api;

    @Test
    public void aLaterRequestWithTheSameTokenKeepsTheEarlierRequestsFlag() throws Exception {
        // Bouncy Castle is registered as a JCA provider ahead of the CertTools call that builds
        // the certification authority key store.
        Security.addProvider(new BouncyCastleProvider());
        char[] pwd = "pwd".toCharArray();
        KeyStore keyStore = CertTools.createCertificationAuthority("CN=migration", "CN=migration", 30, pwd);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, pwd);
        // The configuration hands out the stored key store bytes as Base64 text, locked with the
        // same password used to store them.
        when(config.getCoreMigrationKeyStore()).thenReturn(Base64.getEncoder().encodeToString(out.toByteArray()));
        when(config.getCoreMigrationKeyStorePassword()).thenReturn("pwd".toCharArray());
        when(config.getCoreServerFqdn()).thenReturn("smc.example.com");
        // Issuer and audience are built from the same host name the configuration returns. The
        // token is signed RS256 with the private key under the key store's first alias. Only the
        // private key is given to the algorithm, as signing needs no public key.
        String token = JWT.create().withIssuer("smc.example.com").withAudience("https://smc.example.com/client-api/centralexport/")
                .withClaim("centralCustomerId", CUSTOMER).withClaim("migrationId", "m1").withIssuedAt(new Date())
                .sign(Algorithm.RSA256(null, (RSAPrivateKey) keyStore.getKey(keyStore.aliases().nextElement(), pwd)));
        // init() must follow the configuration stubs, since they are the values it reads.
        api.init();

        // Both calls carry the same token and an empty body but different unique-flag arguments,
        // 111… and then 222….
        api.getImportPreviewV1("Bearer " + token, "11111111-1111-4111-8111-111111111111", CUSTOMER, new byte[0]);
        api.getImportPreviewV1("Bearer " + token, "22222222-2222-4222-8222-222222222222", CUSTOMER, new byte[0]);

        ArgumentCaptor<CentralExportSession> sessions = ArgumentCaptor.forClass(CentralExportSession.class);
        // The backend must be reached once per request. The captor keeps the two sessions in call
        // order.
        verify(interfaceBeanV1, times(2)).getImportPreview(sessions.capture(), any());
        // After the second request, the first session must still hold the first flag, so a later
        // request with the same token cannot change an earlier session.
        assertEquals("11111111-1111-4111-8111-111111111111", sessions.getAllValues().get(0).getUniqueFlag());
    }
}
