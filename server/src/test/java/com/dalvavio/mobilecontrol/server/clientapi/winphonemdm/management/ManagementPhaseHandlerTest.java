/*
 * Exercises ManagementPhaseHandler twice. Handling a phase message in the device-action state must
 * mark the response body final. Building certificate policy commands must return null when the
 * only configured root certificate is already installed on the device. Both tests build the
 * handler with new and fill private collaborators through the reflective set helper.
 * Package-visible fields such as state, cmdIdGen, commandMap and windowsConfigToApply are assigned
 * directly.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.IdGenerator;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.SyncBody;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.SyncHdr;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.SyncML;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCheckerBean;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.installedcertificate.InstalledCertificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.windesktopconfig.WindowsDesktopConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.RootCertificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.WindowsConfig;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.jboss.logging.Logger;
import org.junit.Test;

public class ManagementPhaseHandlerTest {

    @Test
    public void responseEndsTheSessionWhenTheDeviceActionFinishes() throws Exception {
        ManagementPhaseHandler handler = new ManagementPhaseHandler();
        set(handler, "logger", Logger.getLogger(ManagementPhaseHandlerTest.class));
        set(handler, "complianceCheckerBean", mock(ComplianceCheckerBean.class));
        // Starting in STATE_DEVICE_ACTION with an empty request body, the handler is at the step
        // named in the test.
        handler.state = ManagementPhaseState.STATE_DEVICE_ACTION;
        // Request and response have mocked headers and empty bodies. Only the response body is
        // inspected afterwards.
        SyncML request = new SyncML(mock(SyncHdr.class), new SyncBody());
        SyncML response = new SyncML(mock(SyncHdr.class), new SyncBody());

        handler.handlePhaseMessage(request, response, mock(Device.class), "10.0");

        // In SyncML, a final body tells the device the server has nothing more to send in this
        // package.
        assertTrue(response.getSyncBody().isFinal());
    }

    @Test
    public void rootCertificateAlreadyOnTheDeviceIsNotAddedAgain() throws Exception {
        // The same bytes feed both the installed certificate and the configured root certificate,
        // so the two describe one certificate.
        byte[] encoded = "root certificate".getBytes(StandardCharsets.US_ASCII);
        InstalledCertificate installed = new InstalledCertificate();
        // The installed copy is identified by a SHA-256 hex fingerprint, while the configured root
        // below carries a SHA-1 hex hash. The handler must still recognise them as the same
        // certificate.
        installed.setFingerprint(DigestUtils.sha256Hex(encoded));
        installed.setX509Data(Base64.encodeBase64String(encoded));
        Device device = mock(Device.class);
        // The device's installed certificates are a mutable list holding just this one entry.
        when(device.getInstalledCertificates()).thenReturn(new ArrayList<>(Collections.singletonList(installed)));
        RootCertificate root = new RootCertificate();
        root.setCertificateHash(DigestUtils.sha1Hex(encoded));
        root.setEncodedCertificate(Base64.encodeBase64String(encoded));
        // A WindowsDesktopConfig serves as the WindowsConfig to apply, holding the single root
        // certificate.
        WindowsConfig config = new WindowsDesktopConfig();
        config.setRootCertificates(Collections.singletonList(root));
        ManagementPhaseHandler handler = new ManagementPhaseHandler();
        set(handler, "logger", Logger.getLogger(ManagementPhaseHandlerTest.class));
        // The fields this method works with are set directly: a fresh IdGenerator and an empty
        // command map.
        handler.cmdIdGen = new IdGenerator();
        handler.commandMap = new HashMap<>();
        handler.windowsConfigToApply = config;

        // A null result means no certificate command was built, because the root is already
        // present.
        assertNull(handler.createCertificatePolicyCommands(device));
    }

    /**
     * Writes a private field declared on ManagementPhaseHandler itself. getDeclaredField does not
     * look into superclasses.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = ManagementPhaseHandler.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
