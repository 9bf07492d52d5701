package com.dalvavio.mobilecontrol.server.core.decommission;

import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.scheduler.ObjectProcessor;
import com.dalvavio.mobilecontrol.server.transition.Transition;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;

/**
 * <b>DeviceDecommisonObjectProcessor</b> is the object processor for the device decommission wizard
 * <p/>
 * <p>This object processor manages the actual process when a specific process will start.</p>
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class DeviceDecommisonObjectProcessor extends ObjectProcessor {

    private static final long serialVersionUID = 7122340401767270893L;

    // MANDATORY: callers must already hold a transaction, or the container refuses the call.
    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(Transition transition) {
        Device device = transition.getDevice();

        // iOS and Android get the container flags and then a push. Windows Phone and Windows
        // Desktop are only pushed via WNS and get no container flags. Any other platform is left
        // untouched.
        if (device.getOs().isIosPlatform()) {

            // mark the dalvavio container on this device for decommissioning
            this.decommissionDalvavioContainer(device);

            // trigger this device via APNS
            this.triggerDeviceViaAPNS(transition, device);
        } else if (device.getOs().isAndroidPlatform()) {
            // mark the dalvavio container on this device for decommissioning
            this.decommissionDalvavioContainer(device);

            // handle trigger this device via GCM for this device
            this.triggerDeviceViaGCM(transition, device);
        } else if (device.getOs().isWinPhonePlatform()) {
            // Windows Phone: handle trigger this device via WNS for this device
            this.triggerDeviceViaWNS(transition, device);
        }
        else if (device.getOs().isWinDesktopPlatform())
        {
            // Windows Desktop: handle trigger this device via WNS for this device
            this.triggerDeviceViaWNS(transition, device);
        }
    }

    /**
     * Marks the Dalvavio container apps on the device as decommission triggered
     *
     * @param device the device whose container apps are decommissioned
     */
    private void decommissionDalvavioContainer(Device device) {
        // Two separate server-side properties are set to "1", one per prefix. Both are always
        // written together.
        device.setProperty("sse_app.dalvavioContainer_decommissionTriggered", "1", DevicePropertyType.server);
        device.setProperty("ssw_app.dalvavioContainer_decommissionTriggered", "1", DevicePropertyType.server);
    }
}
