/*
 * Shared base for transition processors. handleTransition reloads a transition in its own
 * transaction and delays it while other active transitions exist for the same device and customer.
 * Otherwise it marks the transition started and hands it to the subclass's
 * handleTransitionSpecific, and in both cases it then passes the transition to the state handler.
 * handleTransitionTimeout maps the status a timed-out transition is stuck in to a retry or a
 * failure code. The trigger helpers send a wake-up through APNS, app APNS, GCM, MPNS or WNS and
 * turn each service result into notified, retry or completely failed via
 * retryTransitionOrCompletelyFailed, which counts earlier retries in the transition history.
 */
package com.dalvavio.mobilecontrol.server.worker.objectprocessor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.commons.apns.APNSConnectionManagerForApp;
import com.dalvavio.mobilecontrol.server.commons.apns.AppApnsResult;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionDAO;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionHistory;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;
import com.dalvavio.mobilecontrol.server.androidnotify.AndroidNotificationResult;
import com.dalvavio.mobilecontrol.server.worker.androidnotify.AndroidNotificationService;
import com.dalvavio.mobilecontrol.server.worker.apns.APNSConnectionManager;
import com.dalvavio.mobilecontrol.server.worker.windowsappnotify.WindowsAppNotificationResult;
import com.dalvavio.mobilecontrol.server.worker.windowsappnotify.WindowsAppNotificationService;
import com.dalvavio.mobilecontrol.server.worker.windowsappnotify.wns.AppWNSConnectionManager;
import com.dalvavio.mobilecontrol.server.worker.wns.WNSConnectionManager;
import com.dalvavio.mobilecontrol.server.wns.WNSTriggerResult;

import java.util.Date;
import java.util.List;

import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.jboss.logging.Logger;

/**
 * Base class for individual object processors. Object processors apply their
 * individual logic to the processed transitions.
 */
public abstract class AbstractObjectProcessor {

    private static final Logger LOGGER = Logger.getLogger(AbstractObjectProcessor.class);

    /**
     * Used to load transitions by id so that state changes are made on an instance managed in the
     * current transaction.
     */
    @PersistenceContext
    protected EntityManager em;

    @Inject
    protected TransitionDAO transitionDAO;

    /**
     * Supplies the retry counts, retry delays and delay interval used by every retry and delay
     * path below.
     */
    @Inject
    protected MdmSystemConfiguration config;

    @Inject
    protected APNSConnectionManager apnsConnectionManager;

    @Inject
    protected APNSConnectionManagerForApp apnsConnectionManagerForApp;

    @Inject
    protected AndroidNotificationService androidNotificationService;

    @Inject
    protected WindowsAppNotificationService windowsAppNotificationService;

    @Inject
    protected WNSConnectionManager wnsConnectionManager;

    /**
     * Receives each transition after handleTransition or handleTransitionTimeout has set its
     * state.
     */
    @Inject
    protected TransitionStateHandler transitionStateHandler;

    @Inject
    protected AppWNSConnectionManager appWNSConnectionManager;

    /**
     * Runs in a fresh transaction, independent of the caller's. Only the id of the passed
     * transition is used; the entity is found again so its updates belong to this transaction.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void handleTransition(Transition transition) {
        Transition currentTransition = em.find(Transition.class, transition.getTransitionId());
        LOGGER.debug("handleTransition()");
        if (checkDelayTransition(currentTransition)) {
            // The configured interval is in minutes: with an interval of 5 the transition is
            // scheduled 5 * 60000 = 300000 ms from now.
            Date delayDate = new Date(System.currentTimeMillis() + 60000L * config.getCoreRetryDelayedInterval());
            LOGGER.debug("delay " + currentTransition + " to new date " + delayDate);
            delayTransition(currentTransition, delayDate);
        } else {
            LOGGER.debug("no delay necessary for " + currentTransition);
            // Set before the subclass runs, so whatever state the subclass sets replaces it.
            currentTransition.updateTransitionState(TransitionState.STATE_STARTED, 0, "system");
            handleTransitionSpecific(currentTransition);
        }
        // Reached on both branches, so the state handler sees delayed transitions as well as the
        // outcome the subclass set.
        transitionStateHandler.handleTransitionState(currentTransition);
    }

    /**
     * Implemented per transition kind and called inside handleTransition's transaction after the
     * state is set to started; the state it leaves is what the state handler then receives.
     */
    protected abstract void handleTransitionSpecific(Transition currentTransition);

    /**
     * Called for a transition that stayed too long in a waiting state; runs in its own transaction
     * and picks an error code by the status of the stored transition.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void handleTransitionTimeout(Long transitionId) {
        int errorCode;
        int state = TransitionState.STATE_COMPLETELY_FAILED;
        LOGGER.debug("handleTransitionTimeout()");

        Transition currentTransition = em.find(Transition.class, transitionId);

        switch (currentTransition.getStatus()) {
            case TransitionState.STATE_NOTIFIED:
                // Case the transition was triggered but the device did not
                // return in time
                errorCode = -4;
                // Only this case can retry, with its own retry count and a delay in seconds from
                // the config; every other status fails at once.
                retryTransitionOrCompletelyFailed(currentTransition, errorCode, config.getCoreMaxWaitForExportedRetries(),
                        config.getCoreWaitForExportedRetryDelay());
                break;
            case TransitionState.STATE_EXPORTED:
                currentTransition.updateTransitionState(state, -5, "system");
                break;
            case TransitionState.STATE_RESULT_RECEIVED:
                currentTransition.updateTransitionState(state, -79, "system");
                break;
            case TransitionState.STATE_WAITS_FOR_USER_INTERACTION:
                currentTransition.updateTransitionState(state, -66, "system");
                break;
            case TransitionState.STATE_WAITS_FOR_EXECUTION:
                currentTransition.updateTransitionState(state, -119, "system");
                break;
            // Any status not listed here is failed with the generic code -27 after logging.
            default:
                LOGGER.error("could not map error code for status " + currentTransition.getStatus() + " in timeout");
                currentTransition.updateTransitionState(state, -27, "system");
        }
        transitionStateHandler.handleTransitionState(currentTransition);
    }

    /**
     * Delays whenever this transition's device and customer have any transition in an active
     * state, task-bundle states included. The one exception is exactly one such transition that is
     * the task-bundle transition this one belongs to; with two or more active transitions the
     * delay stands even if one is that parent.
     */
    protected boolean checkDelayTransition(final Transition transition) {
        LOGGER.debug("checkDelayTransition()");
        boolean delayTransition = false;
        Long deviceId = transition.getDevice().getDeviceId();
        Long customerId = transition.getCustomer().getCustomerId();
        List<Transition> pendingTrans = transitionDAO.list(deviceId, customerId,
                TransitionUtils.ACTIVE_TRANSITION_STATES_WITH_TASKBUNDLE);
        delayTransition = !pendingTrans.isEmpty();
        // if currently one active transition is the part of the task bundle
        // transition
        // then this is our active transition --> do not delay
        if (pendingTrans.size() == 1 && transition.getAssociatedTaskBundleTask() != null) {
            Long taskBundleTransitionId = transition.getAssociatedTaskBundleTask().getTaskBundleTransition()
                    .getTransitionId();
            if (taskBundleTransitionId.equals(pendingTrans.get(0).getTransitionId())) {
                delayTransition = false;
            }
        }
        return delayTransition;
    }

    protected void delayTransition(final Transition transition, final Date date) {
        // The scheduled date is set before moving to the delayed state and marks when the
        // transition is due again.
        transition.setScheduledDate(date);
        transition.setUpdatedBy("system");
        transition.updateTransitionState(TransitionState.STATE_DELAYED, 0, "system");
    }

    /**
     * Retry the given transition with the given delay if no retries are left
     * completely fail it with the given error code.
     */
    protected void retryTransitionOrCompletelyFailed(Transition transition, int errorCode, int maxRetries,
                                                     long retryDelay) {
        // Retries are counted from the history: each entry with the retry status adds one.
        List<TransitionHistory> transitionHistory = transition.getTransitionHistories();
        int currentRetries = 0;
        for (TransitionHistory history : transitionHistory) {
            if (history.getStatus().equals(TransitionState.STATE_RETRY)) {
                currentRetries++;
            }
        }
        // Example: with maxRetries 3 and three retry entries the transition fails completely; with
        // two it is retried once more. A maxRetries of 0 or below fails on the first call.
        if (currentRetries >= maxRetries) {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, errorCode, "system");
        } else {
            transition.updateTransitionState(TransitionState.STATE_RETRY, errorCode, "system");
            // retryDelay is in seconds: a delay of 30 schedules the retry 30 * 1000 = 30000 ms
            // from now.
            transition.setScheduledDate(new Date((System.currentTimeMillis() + retryDelay * 1000)));
        }
    }

    /**
     * Triggers the given device via APNS. The correct notification (iOS/MacOS)
     * is chosen automatically
     */
    protected void triggerDeviceViaAPNS(Transition transition, Device device) {
        // iOS and macOS use different senders, and macOS also needs two device properties read by
        // name. Any other OS throws before the state is touched, so the caller gets the exception.
        APNSConnectionManager.TriggerResult result;
        if (device.getOs().isIosPlatform()) {
            result = apnsConnectionManager.sendIosMDMPushNotification(device, true);
        } else if (device.getOs().isMacOsPlatform()) {
            result = apnsConnectionManager.sendMacOsMDMPushNotification(device,
                    device.getPropertyValue("macOS MDM Daemon Magic Value"),
                    device.getPropertyValue("Apple push server token"));
        } else {
            throw new IllegalArgumentException(device + "Device has wrong Os");
        }

        // Each failure result retries under the shared notify limit and delay with its own error
        // code; only success moves the transition to notified.
        switch (result) {
            case successful:
                transition.updateTransitionState(TransitionState.STATE_NOTIFIED, 0, "system");
                break;
            case noApnsDeviceData:
                retryTransitionOrCompletelyFailed(transition, -43,
                        config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
                break;
            case noApnsCert:
                retryTransitionOrCompletelyFailed(transition, -56,
                        config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
                break;
            case apnsCertExpired:
                retryTransitionOrCompletelyFailed(transition, -57,
                        config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
                break;
            case apnsCertRevoked:
                retryTransitionOrCompletelyFailed(transition, -58,
                        config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
                break;
            case connectionFailed:
                retryTransitionOrCompletelyFailed(transition, -59,
                        config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
                break;
            default:
                LOGGER.error("TriggerResult \"" + result.name()
                        + "\" not handled, transition state unknown. This is an internal error.");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
        }
    }

    /**
     * Triggers the given device via APNS (Delivery for Apple apps).
     */
    protected void triggerDeviceViaAppAPNS(Transition transition, Device device) {

        // Sends a silent push asking the app to synchronize; the last two arguments are passed as
        // null.
        AppApnsResult result = apnsConnectionManagerForApp.sendSilentCommandPushNotification(device, "Synchronize", null, null);
        switch (result) {
            case successful:
                transition.updateTransitionState(TransitionState.STATE_NOTIFIED, 0, "system");
                break;
            // A missing token, UDID or app APNS data fails at once without retry; of the listed
            // failures only a failed connection is retried.
            case noDeviceAppApnsToken:
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -60, "system");
                break;
            case noDeviceUdid:
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -61, "system");
                break;
            case noAppApnsData:
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -62, "system");
                break;
            case connectionFailed:
                retryTransitionOrCompletelyFailed(transition, -63,
                        config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
                break;
            // Unlike the other trigger helpers, this default case logs nothing before failing with
            // -27.
            default:
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
        }
    }

    /**
     * Triggers the given device via GCM for the android app with the given prefix
     */
    protected void triggerDeviceViaGCM(Transition transition, Device device, String androidApp) {

        // The transition id is sent as a string with the sync command, and androidApp selects the
        // target app; the two-argument overload passes an empty string.
        AndroidNotificationResult gcmTriggerResult = androidNotificationService.sendSyncCommand(
                device, androidApp, String.valueOf(transition.getTransitionId()));

        switch (gcmTriggerResult) {
            case SUCCESSFUL:
                transition.updateTransitionState(TransitionState.STATE_NOTIFIED, 0, "system");
                break;
            case NO_SERVICE_DATA:
                retryTransitionOrCompletelyFailed(transition, -51,
                        config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
                break;
            // Internal error and notification failure share code -50, and connection and service
            // errors below share -65.
            case INTERNAL_ERROR:
                retryTransitionOrCompletelyFailed(transition, -50,
                        config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
                break;
            case NOTIFICATION_FAILED:
                retryTransitionOrCompletelyFailed(transition, -50,
                        config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
                break;
            case CONNECTION_FAILED:
                retryTransitionOrCompletelyFailed(transition, -65,
                        config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
                break;
            case SERVICE_ERROR:
                retryTransitionOrCompletelyFailed(transition, -65,
                        config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
                break;
            default:
                LOGGER.error("GCMTriggerResult \"" + gcmTriggerResult.name()
                        + "\" not handled, transition state unknown. This is an internal error.");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
        }
    }

    /**
     * Triggers the given device via GCM without an app prefix
     */
    protected void triggerDeviceViaGCM(Transition transition, Device device) {
        // Delegates with an empty app prefix.
        triggerDeviceViaGCM(transition, device, "");
    }

    /**
     * Triggers the given device via MPNS for the standard windows phone app
     */
    protected void triggerDeviceViaAppMPNS(Transition transition, Device device) {
        WindowsAppNotificationResult appMpnsTriggerResult = windowsAppNotificationService
                .sendNotificationSyncTrigger(device);

        switch (appMpnsTriggerResult) {
            case SUCCESSFUL:
                transition.updateTransitionState(TransitionState.STATE_NOTIFIED, 0, "system");
                break;
            case NO_CONNECTION_DATA:
                retryTransitionOrCompletelyFailed(transition, -72,
                        config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
                break;
            case CONNECTION_FAILED:
                retryTransitionOrCompletelyFailed(transition, -53,
                        config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
                break;
            // An internal error here is retried with the generic code -27, whereas an unmapped
            // result fails at once with the same code.
            case INTERNAL_ERROR:
                retryTransitionOrCompletelyFailed(transition, -27,
                        config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
                break;
            default:
                LOGGER.error("AppMpnsResult \"" + appMpnsTriggerResult.name()
                        + "\" not handled, transition state unknown. This is an internal error.");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
        }
    }

    /**
     * Triggers the given device via WNS for the standard windows app
     * <p>
     * If the transitionType equals sync a raw sync notification is
     * additionally sent to the app.
     */
    protected void triggerDeviceViaWNS(Transition transition, Device device) {

        // Only this trigger's result decides the transition state; the raw sync notification sent
        // afterwards does not change it.
        final WNSTriggerResult wnsTriggerResult = wnsConnectionManager.triggerDevice(device);

        switch (wnsTriggerResult) {
            case SUCCESS_NOTIFICATION_RECEIVED:
                transition.updateTransitionState(TransitionState.STATE_NOTIFIED, 0, "system");
                break;
            case FAILURE_INVALID_CREDENTIALS:
                retryTransitionOrCompletelyFailed(transition, -75,
                        config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
                break;
            case FAILURE_NOTIFICATION_CHANNELTHROTTLED:
                retryTransitionOrCompletelyFailed(transition,
                        -76,
                        config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
                break;
            case FAILURE_NOTIFICATION_DROPPED:
                retryTransitionOrCompletelyFailed(transition,
                        -77, config.getCoreMaxNotifyRetries(),
                        config.getCoreNotifyRetryDelay());
                break;
            case FAILURE_DEVICE_NOT_REGISTERED:
                retryTransitionOrCompletelyFailed(transition,
                        -78, config.getCoreMaxNotifyRetries(),
                        config.getCoreNotifyRetryDelay());
                break;
            case FAILURE_UNKNOWN:
                retryTransitionOrCompletelyFailed(transition,
                        -74, config.getCoreMaxNotifyRetries(),
                        config.getCoreNotifyRetryDelay());
                break;
            default:
                LOGGER.error("WNSTriggerResult \"" + wnsTriggerResult.name()
                        + "\" not handled, transition state unknown. This is an internal error.");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
        }

        // Checked after the state is set and whatever the trigger returned, so a sync transition
        // gets the raw notification even when the trigger failed.
        if (TransitionType.sync.equals(transition.getTransitionType())) {
            LOGGER.debug("Sending raw notification for device sync. deviceId: " + device.getDeviceId());
            appWNSConnectionManager.sendWnsRawNotificationSyncTrigger(device);
        }
    }

    /**
     * Parses the JSON part of an error message and maps its code field: 403 gives -109, 500 gives
     * -110, and 404 gives -108 or -107 when the first error's location is installId or deviceId.
     * Every other case gives -82.
     */
    protected int getAfwUnInstallError(String errorMessage) {

        final int defaultErrorCode = -82;

        String message = "";

        try {
            // Everything from the first '{' to the end is parsed. With no '{', indexOf returns -1
            // and substring throws; a null message or a missing code field also throws, and the
            // catch returns -82.
            message = errorMessage.substring(errorMessage.indexOf("{"), errorMessage.length());
            ObjectMapper mapper = new ObjectMapper();
            JsonNode rootNode = mapper.readTree(message);
            JsonNode nodeErrors = rootNode.get("errors");
            int code = rootNode.get("code").asInt();
            if (403 == code) {
                return -109;
            } else if (404 == code) {
                // Example: a message ending in {"code":404,"errors":[{"location":"installId"}]}
                // returns -108. A 404 without an errors array, or with an empty one, throws here
                // and ends in the catch.
                String location = nodeErrors.get(0).get("location").textValue();
                if ("installId".equals(location)) {
                    return -108;
                } else if ("deviceId".equals(location)) {
                    return -107;
                } else {
                    return defaultErrorCode;
                }
            } else if (500 == code) {
                return -110;
            } else {
                return defaultErrorCode;
            }
        } catch (Exception ex) {
            LOGGER.error("could not get afw error message: " + ex.getMessage());
            LOGGER.debug(ex);
            return defaultErrorCode;
        }
    }
}
