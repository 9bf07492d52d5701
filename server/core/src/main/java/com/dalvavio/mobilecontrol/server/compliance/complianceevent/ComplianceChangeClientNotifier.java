/*
 * observes CDI compliance events and, when the checker result reports a changed compliance status
 * for a managed device, sends a push over the device's platform channel. Android devices get a
 * sync command from the Android notification service, but only if the transition list finds no
 * active transitions with a task bundle for that device and customer. iOS devices get a compliant
 * or non-compliant APNS push, and Windows Phone devices get an MPNS toast that carries the
 * compliant flag. A failed send is logged as an error and is neither retried nor thrown. Devices
 * on any other platform get no notification.
 */
package com.dalvavio.mobilecontrol.server.compliance.complianceevent;

import com.dalvavio.mobilecontrol.server.androidnotify.AndroidNotificationResult;
import com.dalvavio.mobilecontrol.server.androidnotify.AndroidNotificationService;
import com.dalvavio.mobilecontrol.server.apns.APNSConnectionManagerForApp;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCheckerResult;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.mpns.MPNSConnectionManager;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionList;
import com.dalvavio.mobilecontrol.server.transition.TransitionUtils;

import java.util.List;

import javax.ejb.EJB;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.event.Observes;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * notifies client, if the device compliance status changes on server side
 * <p>
 * on Android triggers a sync by sending a push notification, unless the device has active transitions.
 */
@ApplicationScoped
@Interceptors(DebugMethodCallInterceptor.class)
public class ComplianceChangeClientNotifier implements ComplianceEventHandler {

    private static final long serialVersionUID = 8942461280293965539L;

    @Inject
    private Logger logger;

    @Inject
    private AndroidNotificationService androidNotificationService;

    @Inject
    private APNSConnectionManagerForApp apnsConnectionManagerForApp;

    @EJB
    private MPNSConnectionManager mpnsConnectionManager;

    @EJB
    private TransitionList transitionList;

    @Override
    public void handleComplianceChangeEvent(@Observes ComplianceEvent event) {

        ComplianceCheckerResult result = event.getResult();

        // when the status did not change, handling returns here, so a repeated check with the same
        // outcome pushes nothing to the device.
        if (!result.isComplianceStatusChanged()) {
            return;
        }

        Device device = event.getDevice();

        // any state other than managed ends handling with an info log before a platform branch is
        // tried.
        if (device.getManagedState() != ManagedState.managed) {
            logger.info("could not notify \"" + device + "\" for changed compliance because it is not managed");
            return;
        }

        if (device.getOs().isAndroidPlatform()) {

            // the customer id is read through the device group, so an Android device must have a
            // device group with a customer set for this lookup to work.
            List<Transition> activeTransitions = transitionList.list(device.getDeviceId(), device.getDeviceGroup().getCustomer().getCustomerId(), TransitionUtils.ACTIVE_TRANSITION_STATES_WITH_TASKBUNDLE);

            // one matching transition is enough to skip the push, and the skip is only logged at
            // info level.
            if (!activeTransitions.isEmpty()) {
                logger.info("do not notify " + device + " for changed compliance, because it has active transitions");
                return;
            }

            AndroidNotificationResult triggerResult;

            // only SUCCESSFUL counts as success; any other result is logged as an error, and the
            // method still returns normally.
            triggerResult = androidNotificationService.sendSyncCommand(device, "", "system");

            if (triggerResult != AndroidNotificationResult.SUCCESSFUL) {
                logger.error("could not send compliance change trigger for " + device + ". android trigger result is " + triggerResult);
            }

        } else if (device.getOs().isIosPlatform()) {

            APNSConnectionManagerForApp.AppApnsResult triggerResult = null;

            // the push type follows the compliant flag as it stands when the event arrives, so a
            // device that has just become non-compliant gets the non-compliant push.
            if (device.getCompliant()) {
                triggerResult = apnsConnectionManagerForApp.sendNowCompliantPushNotification(device);
            } else {
                triggerResult = apnsConnectionManagerForApp.sendNowNonCompliantPushNotification(device);
            }

            if (triggerResult != APNSConnectionManagerForApp.AppApnsResult.successful) {
                logger.error("could not send compliance change trigger for " + device + ". APNS result is " + triggerResult);
            }

        } else if (device.getOs().isWinPhonePlatform()) {

            MPNSConnectionManager.AppMpnsResult triggerResult = null;

            // MPNS uses a single call for both directions and passes the compliant flag through
            // unchanged.
            triggerResult = mpnsConnectionManager.sendMPNSToastNotificationCompliance(device, device.getCompliant());

            if (triggerResult != MPNSConnectionManager.AppMpnsResult.successful) {
                logger.error("could not send compliance change trigger for " + device + ". MPNS result is " + triggerResult);
            }
        }
    }
}
