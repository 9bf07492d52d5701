/*
 * Triggers a synchronization by pushing to a managed device over the channel its platform and
 * enrollment call for. Any state other than ManagedState.managed fails the transition with -55
 * before dispatch. iOS uses the app APNS trigger for DALVAVIO_CONTAINER_ONLY management and device
 * APNS otherwise. Android and Android IoT use plain GCM when SMC or container-only enrolled, or
 * GCM with "smsec_app." when SMSec enrolled. The three Windows platforms use WNS and macOS uses
 * APNS. A device matching no branch, such as Android with none of those enrollments, gets no state
 * change here.
 */
package com.dalvavio.mobilecontrol.server.worker.objectprocessor;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.device.ManagementType;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class })
public class SynchronizationObjectProcessor extends AbstractObjectProcessor {

    private static final Logger LOGGER = Logger.getLogger(SynchronizationObjectProcessor.class);

    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(Transition transition) {

        Device device = transition.getDevice();

        // only send synchronization to device if it is managed
        if (device.getManagedState() != ManagedState.managed) {
            LOGGER.info("cancel device synchronization because " + device + " is not managed");
            transition
                    .updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                                           -55,
                                           "system");
            // The return keeps dispatch from running after the -55 failure is written.
            return;
        }

        if (device.getOs().isIosPlatform()) {
            // With equals called on the constant, a null management type takes the device APNS
            // branch instead of throwing.
            if (ManagementType.DALVAVIO_CONTAINER_ONLY.equals(device.getManagementType())) {
                // trigger app
                triggerDeviceViaAppAPNS(transition, device);
            } else {
                // trigger ios device via apns
                triggerDeviceViaAPNS(transition, device);
            }

        } else if ((device.getOs().isAndroidPlatform() || device.getOs().isAndroidIotPlatform())
                && (DeviceUtils.isSmcEnrolledSomehow(device)
                || DeviceUtils.isDalvavioContainerOnlyEnrolled(device))) {

            // trigger via core-app
            triggerDeviceViaGCM(transition, device);

        } else if ((device.getOs().isAndroidPlatform() || device.getOs().isAndroidIotPlatform())
                && DeviceUtils.isSmSecAppEnrolled(device)) {

            // trigger via smsec-app
            triggerDeviceViaGCM(transition, device, "smsec_app.");

        } else if (device.getOs().isWinPhonePlatform()) {
            // Windows Phone, desktop and IoT all use the same WNS trigger.
            triggerDeviceViaWNS(transition, device);

        } else if (device.getOs().isWinDesktopPlatform()) {
            triggerDeviceViaWNS(transition, device);

        } else if (device.getOs().isWinIotPlatform()) {
            triggerDeviceViaWNS(transition, device);

        } else if (device.getOs().isMacOsPlatform()) {
            // macOS devices are woken through the same device APNS trigger as iOS devices that are
            // not container-only.
            triggerDeviceViaAPNS(transition, device);
        }

    }

}
