/*
 * Sends a push trigger to one device for each TriggerMessage CDI event, picking the push channel
 * from the message's trigger type string. The observer loads the device once, then hands it with
 * the message to one of five private consume methods: iOS MDM and iOS app through two separate
 * APNs managers, Android app, Windows MDM through WNS, and Windows app notifications. Each consume
 * method compares the service's result with that service's success constant, then logs either
 * success through logSuccess or an error. A failed send is only logged; the sole exception thrown
 * is for an unknown trigger type.
 */
package com.dalvavio.mobilecontrol.server.worker.messaging;

import com.dalvavio.mobilecontrol.server.commons.apns.APNSConnectionManagerForApp;
import com.dalvavio.mobilecontrol.server.commons.apns.AppApnsResult;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceDAO;
import com.dalvavio.mobilecontrol.server.commons.device.Device_;
import com.dalvavio.mobilecontrol.server.commons.exception.UnsupportedMessageException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.messaging.TriggerMessage;
import com.dalvavio.mobilecontrol.server.androidnotify.AndroidNotificationResult;
import com.dalvavio.mobilecontrol.server.worker.androidnotify.AndroidNotificationService;
import com.dalvavio.mobilecontrol.server.worker.apns.APNSConnectionManager;
import com.dalvavio.mobilecontrol.server.worker.windowsappnotify.WindowsAppNotificationResult;
import com.dalvavio.mobilecontrol.server.worker.windowsappnotify.WindowsAppNotificationService;
import com.dalvavio.mobilecontrol.server.worker.wns.WNSConnectionManager;
import com.dalvavio.mobilecontrol.server.wns.WNSTriggerResult;

import java.io.Serializable;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.event.Observes;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

@ApplicationScoped
@Interceptors(DebugMethodCallInterceptor.class)
public class TriggerMessageEventHandler implements Serializable{

    private static final long serialVersionUID = -330797463490156895L;

    private static final Logger LOGGER = Logger.getLogger(TriggerMessageEventHandler.class);

    @Inject
    private DeviceDAO deviceDAO;

    /**
     * The app-level APNs manager, used only by consumeIosAppTrigger; MDM pushes go through the
     * separate apnsConnectionManager field below.
     */
    @Inject
    private APNSConnectionManagerForApp apnsConnectionmanagerForApp;

    @Inject
    private AndroidNotificationService androidNotificationService;

    @Inject
    private WNSConnectionManager wnsConnectionManager;

    @Inject
    private WindowsAppNotificationService windowsAppNotificationService;

    @Inject
    private APNSConnectionManager apnsConnectionManager;

    /**
     * Handles TriggerMessages as CDI Observer. Loads the {@code Device} object from the DeviceID
     * specified in the message and finally performs the right Trigger atom that is specified in
     * the triggerType property of the {@code TriggerMessage}. A message with an unknown trigger
     * type is rejected by throwing an exception. Otherwise a clean return of the method consumes
     * the message (also when the DeviceID is missing or the trigger could not be sent).
     *
     * @param triggerMessage the received {@link TriggerMessage}
     * @throws UnsupportedMessageException if the trigger type is unknown
     */
    public void handleTriggerMessage(@Observes TriggerMessage triggerMessage) {
        LOGGER.debug("Handling " + triggerMessage);

        // A null device ID returns before the device lookup and before the trigger type is
        // examined.
        if(triggerMessage.getDeviceId() == null) {
            LOGGER.info("DeviceId is missing, consuming message without making changes");
            return;
        }

        // The device is loaded once with the deviceProperties attribute and shared by whichever
        // branch runs.
        Device device = deviceDAO.getById(triggerMessage.getDeviceId(), Device_.deviceProperties);
        // Each comparison is exact and case sensitive with the literal first, so a null or
        // differently cased type such as "IOSMDM" reaches the final else and throws.
        if("iosmdm".equals(triggerMessage.getTriggerType())) {
            consumeIosMdmTrigger(triggerMessage, device);
        } else if("androidapp".equals(triggerMessage.getTriggerType())) {
            consumeAndroidAppTrigger(triggerMessage, device);
        } else if("winmdm".equals(triggerMessage.getTriggerType())) {
            consumeWindowsMdmTrigger(triggerMessage, device);
        } else if("winapp".equals(triggerMessage.getTriggerType())) {
            consumeWindowsAppTrigger(triggerMessage, device);
        } else if("iosapp".equals(triggerMessage.getTriggerType())) {
            consumeIosAppTrigger(triggerMessage, device);
        } else {
            LOGGER.error("Unknown trigger type rejecting " + triggerMessage);
            // This is the only path that throws; the send failures below return normally after
            // logging.
            throw new UnsupportedMessageException("Unknown trigger type for " + triggerMessage);
        }
    }

    private void consumeIosMdmTrigger(TriggerMessage triggerMessage, Device device) {

        // Enforce is true only for the exact type "iosmdm.enforce"; any other type, including
        // null, sends a normal MDM push.
        boolean isEnforce = "iosmdm.enforce".equals(triggerMessage.getMessageType());
        APNSConnectionManager.TriggerResult result;
        // A null or empty message lets the manager build the notification; otherwise the message
        // text is Base64-decoded and sent as a predefined payload.
        if(StringUtils.isEmpty(triggerMessage.getMessage())) {
            result = apnsConnectionManager.sendIosMDMPushNotification(device, isEnforce);
        } else {
            byte[] deliveredMessage = Base64.decodeBase64(triggerMessage.getMessage());
            result = apnsConnectionManager.sendIosMDMPushNotificationWithPredefinedMessage(deliveredMessage, device, isEnforce);
        }

        // A null result falls into the error branch along with every other non-successful value.
        if(result != null && APNSConnectionManager.TriggerResult.successful == result) {
            logSuccess(triggerMessage, device);
        } else {
            LOGGER.error("could not send ios mdm apns trigger for " + device + ", " + result + ", " + triggerMessage);
        }
    }

    private void consumeIosAppTrigger(TriggerMessage triggerMessage, Device device) {
        AppApnsResult result = null;
        // The message type selects one of five app notifications; an unmatched or null type leaves
        // result null, which is logged as an error rather than thrown.
        if("iosapp.certhash".equals(triggerMessage.getMessageType())) {
            result = apnsConnectionmanagerForApp.sendCertificateHashNotification(device);
        } else if("iosapp.compliant".equals(triggerMessage.getMessageType())) {
            result = apnsConnectionmanagerForApp.sendNowCompliantPushNotification(device);
        } else if("iosapp.noncompliant".equals(triggerMessage.getMessageType())) {
            result = apnsConnectionmanagerForApp.sendNowNonCompliantPushNotification(device);
        } else if("iosapp.message".equals(triggerMessage.getMessageType())) {
            result = apnsConnectionmanagerForApp.sendMessageNotification(device);
        } else if("iosapp.silent".equals(triggerMessage.getMessageType())) {
            // The silent push is the only app notification that carries the message ID; its last
            // two arguments are passed as null.
            result = apnsConnectionmanagerForApp.sendSilentCommandPushNotification(device, triggerMessage.getMessageId(), null, null);
        }

        if(result != null && AppApnsResult.successful == result) {
            logSuccess(triggerMessage, device);
        } else {
            LOGGER.error("could not send ios app apns trigger for " + device + ", " + result + ", " + triggerMessage);
        }

    }

    private void logSuccess(TriggerMessage triggerMessage, Device device) {
        LOGGER.info("successfully send " + triggerMessage + "for " + device);
    }

    private void consumeWindowsMdmTrigger(TriggerMessage triggerMessage, Device device) {
        WNSTriggerResult result = wnsConnectionManager.triggerDevice(device);
        // An unregistered device is logged at info level and skipped; any other result except
        // SUCCESS_NOTIFICATION_RECEIVED, including null, is logged as an error.
        if(WNSTriggerResult.FAILURE_DEVICE_NOT_REGISTERED == result) {
            //NOT registered devices are not part of a error case, it should be skipped
            LOGGER.info("skip SMC wns trigger for " + device + ". It is not yet registered");
        } else if(WNSTriggerResult.SUCCESS_NOTIFICATION_RECEIVED != result) {
            LOGGER.error("could not send SMC wns trigger for " + device + ". Trigger result is " + result);
        } else {
            logSuccess(triggerMessage, device);


        }
    }

    private void consumeAndroidAppTrigger(TriggerMessage triggerMessage, Device device) {
        // The app identifier and message ID are taken from the message and passed to the sync
        // command.
        AndroidNotificationResult result = androidNotificationService.sendSyncCommand(device, triggerMessage.getAppIdentifier(), triggerMessage.getMessageId());
        // Calling equals on the SUCCESSFUL constant makes a null result count as a failure without
        // a null check.
        if (!AndroidNotificationResult.SUCCESSFUL.equals(result)) {
            LOGGER.error("could not send android sync command for " + device + ", " + result);
        } else {
            logSuccess(triggerMessage, device);
        }
    }

    private void consumeWindowsAppTrigger(TriggerMessage triggerMessage, Device device) {
        WindowsAppNotificationResult result = null;
        // Only "wns.sync" and "wns.compliance" are mapped; for any other type result stays null
        // and the check below logs an error.
        if("wns.sync".equals(triggerMessage.getMessageType())) {
            result = windowsAppNotificationService.sendNotificationSyncTrigger(device);
        } else if("wns.compliance".equals(triggerMessage.getMessageType())) {
            result = windowsAppNotificationService.sendToastNotificationCompliance(device);
        }

        if (!WindowsAppNotificationResult.SUCCESSFUL.equals(result)) {
            LOGGER.error("could not send mpns trigger command for " + device + ", " + result + ", " + triggerMessage);
        } else {
            logSuccess(triggerMessage, device);
        }
    }
}
