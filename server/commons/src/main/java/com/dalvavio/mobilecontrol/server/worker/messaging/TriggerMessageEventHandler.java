/*
 * Receives trigger messages as CDI events, loads the target device with its properties, and hands
 * each message to exactly one push channel chosen by its trigger type. The channels are APNS for
 * iOS MDM, iOS apps and macOS daemon or agent, the Android notification service, WNS for Windows
 * MDM, and the Windows app notification service. Each consume method turns the channel's result
 * into a success or error log line. For selected failures, such as a failed connection, it then
 * throws MessageRedeliveryException, while other failures are only logged. Messages without a
 * device id are dropped, and an unknown trigger type raises UnsupportedMessageException.
 */
package com.dalvavio.mobilecontrol.server.worker.messaging;

import com.dalvavio.mobilecontrol.server.commons.apns.APNSConnectionManagerForApp;
import com.dalvavio.mobilecontrol.server.commons.apns.AppApnsResult;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceDAO;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.Device_;
import com.dalvavio.mobilecontrol.server.commons.exception.MessageRedeliveryException;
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
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.event.Observes;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Handler for trigger messages. The message handlers are classified by {@link TriggerMessage#getTriggerType()}.
 */
@ApplicationScoped
@Interceptors(DebugMethodCallInterceptor.class)
public class TriggerMessageEventHandler implements Serializable {

    private static final long serialVersionUID = -330797463490156895L;
    private static final Logger LOGGER = Logger.getLogger(TriggerMessageEventHandler.class);

    @Inject
    private DeviceDAO deviceDAO;
    /**
     * Used only for iosapp triggers; MDM and macOS pushes go through apnsConnectionManager below,
     * so the two APNS managers are not interchangeable.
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
     * Handle a trigger message with the right method.
     *
     * @param triggerMessage The message describing what push notification to send to which device.
     */
    public void handleTriggerMessage(@Observes TriggerMessage triggerMessage) throws UnsupportedMessageException {
        LOGGER.debug("Handling " + triggerMessage);

        // Returning normally consumes the message with no lookup and no exception, so a message
        // lacking a device id is neither sent nor retried.
        if(triggerMessage.getDeviceId() == null) {
            // just consume and ignore this message
            LOGGER.info("DeviceId is missing, consuming message without making changes");
            return;
        }

        // Properties are fetched with the device because the macOS daemon path reads push token
        // and magic values from them. The lookup happens before the trigger type is checked, so
        // even unknown types cost one DAO call.
        Device device = deviceDAO.getById(triggerMessage.getDeviceId(), Device_.deviceProperties);

        // Literal-first equals means a null trigger type matches no branch and ends in the
        // UnsupportedMessageException below.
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
        } else if("macosmdmdaemon".equals(triggerMessage.getTriggerType())) {
            consumeMacOsMdmDaemonTrigger(triggerMessage, device);
        } else if("macosmdmagent".equals(triggerMessage.getTriggerType())) {
            consumeMacOsMdmAgentTrigger(triggerMessage, device);
        } else {
            LOGGER.error("Unknown trigger type rejecting " + triggerMessage);
            throw new UnsupportedMessageException("Unknown trigger type for " + triggerMessage);
        }
    }

    void consumeIosMdmTrigger(TriggerMessage triggerMessage, Device device) {
        // Only the exact type "iosmdm.enforce" sets the flag; any other type, including null,
        // sends a non-enforced trigger.
        final boolean enforceTrigger = "iosmdm.enforce".equals(triggerMessage.getMessageType());

        APNSConnectionManager.TriggerResult triggerResult;

        // A null or empty message selects the default MDM push. Otherwise the message is
        // Base64-decoded into the raw bytes of a predefined payload.
        if(StringUtils.isEmpty(triggerMessage.getMessage())) {
            triggerResult = apnsConnectionManager.sendIosMDMPushNotification(device, enforceTrigger);
        } else {
            triggerResult = apnsConnectionManager.sendIosMDMPushNotificationWithPredefinedMessage(
                    Base64.decodeBase64(triggerMessage.getMessage()),
                    device, enforceTrigger);
        }

        // A null result fails this test and is logged as an error just like any other
        // non-successful result.
        if(triggerResult != null && triggerResult == APNSConnectionManager.TriggerResult.successful)
            logSuccess(triggerMessage, device);
        else
            LOGGER.error("could not send ios mdm apns trigger for " + device + ", " + triggerResult + ", " + triggerMessage);

        // Logging happens first, so every failure is logged. Only connectionFailed escapes as an
        // exception; all other failures leave the message consumed.
        if(APNSConnectionManager.TriggerResult.connectionFailed == triggerResult)
            throw new MessageRedeliveryException("Connection to APNS failed");
    }

    void consumeMacOsMdmDaemonTrigger(TriggerMessage triggerMessage, Device device) {

        // Either value is passed on unchanged even if the device lacks that property.
        String token = device.getPropertyValue("Apple push server token");
        String magicValue = device.getPropertyValue("macOS MDM Daemon Magic Value");

        APNSConnectionManager.TriggerResult triggerResult = apnsConnectionManager.sendMacOsMDMPushNotification(
                device, magicValue, token);

        // Calling equals on the constant keeps a null result out of this branch; it then falls to
        // the plain error log without throwing.
        if(APNSConnectionManager.TriggerResult.successful.equals(triggerResult)) {
            logSuccess(triggerMessage, device);
        } else {
            if (APNSConnectionManager.TriggerResult.connectionFailed.equals(triggerResult)) {
                LOGGER.error("could not send mac os mdm daemon apns trigger for " + device + ", " + triggerResult + ", " + triggerMessage);
                throw new MessageRedeliveryException("Connection to APNS failed");
            } else {
                LOGGER.error("could not send mac os mdm daemon apns trigger for " + device + ", " + triggerResult + ", " + triggerMessage);
            }
        }
    }

    void consumeMacOsMdmAgentTrigger(TriggerMessage triggerMessage, Device device) {

        String token = null;
        String magicValue = null;
        // The user id from the message selects one entry in the per-user agent data, so several
        // users on one device each have their own token and magic.
        String userId = triggerMessage.getMacOsMdmAgentUserId();

        // Keyed by user id; each value map is read for its "Push token" and "Push magic" entries.
        Map<String, Map> userAgentData = DeviceUtils.loadMacOsMdmAgentApnsData(device);

        Map<String, String> userSpecificAgentData = userAgentData.get(userId);

        // When the user has no entry, token and magic stay null and the push is still attempted
        // with those nulls, leaving the outcome to the APNS manager's result.
        if(userSpecificAgentData != null) {
            token = userSpecificAgentData.get("Push token");
            magicValue = userSpecificAgentData.get("Push magic");
        }

        APNSConnectionManager.TriggerResult triggerResult = apnsConnectionManager.sendMacOsMDMPushNotification(
                device, magicValue, token);

        if(APNSConnectionManager.TriggerResult.successful.equals(triggerResult)) {
            logSuccess(triggerMessage, device);
        }
        else {
            if (APNSConnectionManager.TriggerResult.connectionFailed.equals(triggerResult)) {
                LOGGER.error("could not send mac os mdm agent apns trigger for " + device + ", " + triggerResult + ", " + triggerMessage);
                throw new MessageRedeliveryException("Connection to APNS failed");
            } else {
                LOGGER.error("could not send mac os mdm agent apns trigger for " + device + ", " + triggerResult + ", " + triggerMessage);
            }
        }
    }

    void consumeIosAppTrigger(TriggerMessage triggerMessage, Device device) {
        AppApnsResult appApnsResult = null;

        // Five message types are mapped. Any other type leaves appApnsResult null, which is logged
        // as an error and consumed without redelivery.
        if("iosapp.certhash".equals(triggerMessage.getMessageType())) {
            appApnsResult = apnsConnectionmanagerForApp.sendCertificateHashNotification(device);
        } else if("iosapp.compliant".equals(triggerMessage.getMessageType())) {
            appApnsResult = apnsConnectionmanagerForApp.sendNowCompliantPushNotification(device);
        } else if("iosapp.noncompliant".equals(triggerMessage.getMessageType())) {
            appApnsResult = apnsConnectionmanagerForApp.sendNowNonCompliantPushNotification(device);
        } else if("iosapp.message".equals(triggerMessage.getMessageType())) {
            appApnsResult = apnsConnectionmanagerForApp.sendMessageNotification(device);
        } else if("iosapp.silent".equals(triggerMessage.getMessageType())) {
            // The silent push carries the message id; the last two arguments are passed as null.
            appApnsResult = apnsConnectionmanagerForApp.sendSilentCommandPushNotification(device, triggerMessage.getMessageId(), null, null);
        }

        if(appApnsResult != null && appApnsResult == AppApnsResult.successful)
            logSuccess(triggerMessage, device);
        else
            LOGGER.error("could not send ios app apns trigger for " + device + ", " + appApnsResult + ", " + triggerMessage);

        if(AppApnsResult.connectionFailed == appApnsResult)
            throw new MessageRedeliveryException("Connection to APNS for app failed"); // causes redelivery
    }

    /**
     * Shared by every consume method, so all successful sends produce the same info line.
     */
    void logSuccess(TriggerMessage triggerMessage, Device device) {
        LOGGER.info("successfully send " + triggerMessage + "for " + device);
    }

    void consumeWindowsMdmTrigger(TriggerMessage triggerMessage, Device device) {

        // Windows MDM has no message-type variants; every winmdm message triggers the same WNS
        // push.
        WNSTriggerResult triggerResult = wnsConnectionManager.triggerDevice(device);

        // Not-registered is logged only at info level, yet the check at the end still throws for
        // it. For example, FAILURE_DEVICE_NOT_REGISTERED gives an info log followed by
        // MessageRedeliveryException.
        if(triggerResult == WNSTriggerResult.FAILURE_DEVICE_NOT_REGISTERED) {
            LOGGER.info("skip SMC wns trigger for " + device + ". It is not yet registered");
        } else if(triggerResult != WNSTriggerResult.SUCCESS_NOTIFICATION_RECEIVED) {
            LOGGER.error("could not send SMC wns trigger for " + device + ". Trigger result is " + triggerResult);
        } else {
            logSuccess(triggerMessage, device);
        }

        // Exactly two outcomes throw: not-registered and FAILURE_UNKNOWN. Any other non-success
        // result is logged above and then consumed.
        if(triggerResult == WNSTriggerResult.FAILURE_DEVICE_NOT_REGISTERED || triggerResult == WNSTriggerResult.FAILURE_UNKNOWN)
            throw new MessageRedeliveryException("Connection to WNS failed");
    }

    void consumeAndroidAppTrigger(TriggerMessage triggerMessage, Device device) {
        // The app identifier and message id come straight from the message, so the service sends
        // the sync command to that app on the device.
        AndroidNotificationResult result = androidNotificationService.sendSyncCommand(
                device,
                triggerMessage.getAppIdentifier(),
                triggerMessage.getMessageId());

        // A null result also counts as failure here, because equals is called on the constant.
        if(!AndroidNotificationResult.SUCCESSFUL.equals(result))
            LOGGER.error("could not send android sync command for " + device + ", " + result);
        else
            logSuccess(triggerMessage, device);

        // Only CONNECTION_FAILED throws; every other failed result is logged and consumed.
        if(result == AndroidNotificationResult.CONNECTION_FAILED)
            throw new MessageRedeliveryException("Connection to GCM/Baidu failed");
    }

    void consumeWindowsAppTrigger(TriggerMessage triggerMessage, Device device) {

        WindowsAppNotificationResult result = null;
        // Only "wns.sync" and "wns.compliance" are mapped. Any other type leaves result null,
        // which is logged as an error without redelivery.
        if("wns.sync".equals(triggerMessage.getMessageType())) {
            result = windowsAppNotificationService.sendNotificationSyncTrigger(device);
        } else if("wns.compliance".equals(triggerMessage.getMessageType())) {
            result = windowsAppNotificationService.sendToastNotificationCompliance(device);
        }

        if(!WindowsAppNotificationResult.SUCCESSFUL.equals(result))
            LOGGER.error("could not send mpns trigger command for " + device + ", " + result + ", " + triggerMessage);
        else
            logSuccess(triggerMessage, device);

        // As with the other channels, the exception follows the log line, so a connection failure
        // is logged before it is thrown.
        if(result == WindowsAppNotificationResult.CONNECTION_FAILED)
            throw new MessageRedeliveryException("Connection to MPNS failed");
    }
}
