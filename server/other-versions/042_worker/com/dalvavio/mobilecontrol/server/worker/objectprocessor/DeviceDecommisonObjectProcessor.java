/*
 * Sends decommission commands to a device according to its platform. iOS, Android and Android IoT
 * devices first get two server-side properties that flag the container for decommission, then an
 * APNS or GCM push. Windows phone, IoT and desktop devices get only a WNS push. Devices on any
 * other platform are left untouched, with no state update.
 */
package com.dalvavio.mobilecontrol.server.worker.objectprocessor;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.worker.scheduler.ObjectProcessor;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * sends decommission commands to a device
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class DeviceDecommisonObjectProcessor extends ObjectProcessor {

    @SuppressWarnings("unused")
    private static final Logger LOGGER = Logger.getLogger(DeviceDecommisonObjectProcessor.class);

    /**
     * MANDATORY means the caller must already hold an active transaction, or the container rejects
     * the call.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(Transition transition) {
        Device device = transition.getDevice();

        if (device.getOs().isIosPlatform()) {
            // The flags are set before the push, so they are already on the device record when the
            // trigger goes out.
            decommissionDalvavioContainer(device);
            triggerDeviceViaAPNS(transition, device);
        } else if (device.getOs().isAndroidPlatform() || device.getOs().isAndroidIotPlatform()) {
            decommissionDalvavioContainer(device);
            triggerDeviceViaGCM(transition, device);
        } else if (device.getOs().isWinPhonePlatform() || device.getOs().isWinIotPlatform() || device.getOs().isWinDesktopPlatform()) {
            triggerDeviceViaWNS(transition, device);
        }
    }

    /**
     * Writes the same flag, value "1" with the server property type, under both the sse_app and
     * ssw_app prefixes; Windows devices never reach this.
     */
    private void decommissionDalvavioContainer(Device device) {
        //tell the dalvavio appcontainer to decommission itself
        device.setProperty("sse_app.dalvavioContainer_decommissionTriggered", "1", DevicePropertyType.server);
        device.setProperty("ssw_app.dalvavioContainer_decommissionTriggered", "1", DevicePropertyType.server);
    }
}
