package com.dalvavio.mobilecontrol.server.worker.objectprocessor;

import com.dalvavio.mobilecontrol.server.commons.applevpp.OndemandLicenseAssigner;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.ManagementType;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * Transition handler for the device decommission transition
 */

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(value = {DebugMethodCallInterceptor.class})
public class DeviceDecommisonObjectProcessor extends AbstractObjectProcessor {

    @Inject
    private OndemandLicenseAssigner licenseAssigner;
    
    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(Transition transition) {
        final Device device = transition.getDevice();

        if (device.getOs().isIosPlatform()) {
            // VPP device licenses are released on the server before any trigger is sent, whatever
            // the trigger's outcome.
            licenseAssigner.unassignAllAppleVppDeviceLicenses(device, transition);

            decommissionDalvavioContainer(device);

            // Trigger via the app APNS token instead of the MDM APNS token
            // if type is DalvavioContainerOnly.
            if (ManagementType.DALVAVIO_CONTAINER_ONLY.equals(device.getManagementType())) {
                triggerDeviceViaAppAPNS(transition, device);
            } else {
                // all iOS triggers go via APNS
                triggerDeviceViaAPNS(transition, device);
            }
        }

        // This chain is separate from the iOS block above. Platforms that match no branch get no
        // trigger and no state change.
        if (device.getOs().isMacOsPlatform()) {
            // all MacOs triggers go via APNS
            triggerDeviceViaAPNS(transition, device);
        } else if (device.getOs().isAndroidPlatform() || device.getOs().isAndroidIotPlatform()) {
            decommissionDalvavioContainer(device);
            triggerDeviceViaGCM(transition, device);
        } else if (device.getOs().isWinPhonePlatform() || device.getOs().isWinIotPlatform() || device.getOs()
                .isWinDesktopPlatform()) {
            triggerDeviceViaWNS(transition, device);
        }
    }

    /**
     * Marks the decommission of the DalvavioContainer as triggered on the device.
     *
     * @param device Decommissioned device to remove the DalvavioContainer from
     */
    private void decommissionDalvavioContainer(Device device) {
        device.setProperty("sse_app.dalvavioContainer_decommissionTriggered", "1",
                DevicePropertyType.server);
        device.setProperty("ssw_app.dalvavioContainer_decommissionTriggered", "1",
                DevicePropertyType.server);
    }
}
