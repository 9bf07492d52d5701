/*
 * Checks that BasicAuthenticator.checkCredentials accepts a Basic authorization header whose
 * password itself holds a colon. The device's stored password is kept in encrypted, encoded form.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webdav.authenticator;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

public class BasicAuthenticatorTest {

    /**
     * The same KEY and IV encrypt the stored password and are passed to checkCredentials.
     * Decryption there therefore yields pass:word again.
     */
    private static final byte[] KEY = new byte[32];
    private static final byte[] IV = new byte[16];

    @Test
    public void aStoredPasswordWithAColonIsAccepted() throws Exception {
        Device device = mock(Device.class);
        when(device.getPropertyValue("SME MCM user name")).thenReturn("bob");
        when(device.getPropertyValue("SME MCM password"))
                .thenReturn(AES.encryptAndEncode("pass:word".getBytes(StandardCharsets.UTF_8), KEY, IV));
        // Decoded, the header reads bob:pass:word. For it to match, only the first colon may split
        // user from password, leaving pass:word.
        String authorization = "Basic " + Base64.encodeBase64String("bob:pass:word".getBytes(StandardCharsets.UTF_8));

        // no ClientApiOperationException: the credentials match
        BasicAuthenticator.checkCredentials(device, authorization, KEY, IV);
    }
}
