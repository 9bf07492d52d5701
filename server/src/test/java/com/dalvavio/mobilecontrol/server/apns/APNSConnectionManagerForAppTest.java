/*
 * Calls the four private payload builders of APNSConnectionManagerForApp by reflection and
 * requires each returned frame to hold parseable JSON after its header. The manager is built with
 * new, so its config and logger fields are set by reflection before any builder runs. The config's
 * certificate hashes are stubbed to a fixed string.
 */
package com.dalvavio.mobilecontrol.server.apns;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.jboss.logging.Logger;
import org.junit.Test;

public class APNSConnectionManagerForAppTest {

    @Test
    public void thePushPayloadsAreJson() throws Exception {
        APNSConnectionManagerForApp manager = new APNSConnectionManagerForApp();
        MdmSystemConfiguration config = mock(MdmSystemConfiguration.class);
        when(config.getCoreServerSSLCertificateHashes()).thenReturn("ab12");
        set(manager, "config", config);
        set(manager, "logger", Logger.getLogger(APNSConnectionManagerForApp.class));

        for (String name : new String[] {"createAppPushNotificationNowCompliantMessage",
                "createAppPushNotificationNowNonCompliantMessage", "createAppPushMessageCertificate"}) {
            Method create = APNSConnectionManagerForApp.class.getDeclaredMethod(name, String.class);
            create.setAccessible(true);
            payload((byte[]) create.invoke(manager, "00ff"));
        }
        Method silent = APNSConnectionManagerForApp.class.getDeclaredMethod(
                "createAppPushNotificationSilentCommandMessage", String.class, String.class, Long.class, Long.class);
        silent.setAccessible(true);
        payload((byte[]) silent.invoke(manager, "00ff", "sync", 1L, 2L));
    }

    /** the frame: command, token length, the two token bytes, payload length, then the JSON */
    private static void payload(byte[] frame) throws Exception {
        // With the token "00ff" giving two bytes, the header is 1 command byte, 2 token length
        // bytes, 2 token bytes and 2 payload length bytes, so the JSON starts at offset 7.
        // readTree throws on malformed text, which fails the test.
        new ObjectMapper().readTree(Arrays.copyOfRange(frame, 7, frame.length));
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
