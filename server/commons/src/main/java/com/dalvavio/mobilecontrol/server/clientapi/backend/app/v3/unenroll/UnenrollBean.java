/*
 * Handles a device's own request to leave management for the v3 client API. Concrete subclasses
 * implement handleUnenroll and supply the logger, while the shared code here checks the request
 * and decommissions the device. loadDeviceAndValidateData validates the raw input, loads the
 * device by id, checks the signature against that device and test-parses the payload, returning
 * the device for handleUnenrollCompleteDevice. That method runs per-platform unenroll steps inside
 * one transaction, then marks the device's active transitions as completely failed and reruns the
 * compliance check. A failure in the platform steps ends with a ClientApiOperationException, while
 * a failed compliance check is only logged and reported.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.unenroll;

import com.dalvavio.mobilecontrol.server.clientapi.app.v3.unenroll.UnenrollDataJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.AppBean;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.ClientApiError;
import com.dalvavio.mobilecontrol.server.commons.apns.APNSTools;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceChecker;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCheckerResult;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceEvent;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.exception.ComplianceCheckException;
import com.dalvavio.mobilecontrol.server.commons.messaging.Messaging;
import com.dalvavio.mobilecontrol.server.commons.messaging.TriggerMessage;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

public abstract class UnenrollBean extends AppBean {

    /**
     * Delay handed to buildIosMdmTriggerMessage for the push that wakes an iOS device on unenroll.
     */
    protected static final int APNS_TRIGGER_DELAY = 15;

    @Inject
    protected Messaging messagingService;

    public abstract Response handleUnenroll(Long deviceId, String signature, byte[] data) throws ClientApiOperationException;

    /**
     * REQUIRED joins the caller's transaction or starts one, so the state change, data reset,
     * transition updates and compliance flush all happen within a single transaction.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Response handleUnenrollCompleteDevice(Device device, String appIdentifier) throws ClientApiOperationException {
        getLogger().info("validated and parsed post unenroll request of " + device);

        try {
            // An iOS device goes through this branch for the push and again through the platform
            // check further down, which fires the unenroll event and resets its data; Windows
            // Phone gets neither of those later steps.
            if (device.getOs().isIosPlatform()) {
                String token = device.getPropertyValue("Apple push server token");
                // Each missing value is logged on its own; if either is missing the push is
                // skipped, but the unenroll still continues.
                if (StringUtils.isEmpty(token)) {
                    getLogger().info(
                            "cannot send ios mdm apns message for user-unenroll because \"" + device + "\" has no apns token");
                }
                String magicValue = device.getPropertyValue("iOS MDM Magic Value");
                if (StringUtils.isEmpty(magicValue)) {
                    getLogger().info(
                            "cannot send ios mdm apns message for user-unenroll because \"" + device + "\" has no magic value");
                }
                if (!StringUtils.isEmpty(token) && !StringUtils.isEmpty(magicValue)) {
                    final TriggerMessage triggerMessage = TriggerMessage.buildIosMdmTriggerMessage(device.getDeviceId(),
                            APNS_TRIGGER_DELAY,
                            true);
                    // The push payload is built from the token and magic value, Base64-encoded and
                    // stored as the message text; it is only sent once a message has actually been
                    // set.
                    triggerMessage.setMessage(Base64.encodeBase64String(APNSTools.createMDMPushNotificationMessage(token,
                            magicValue,
                            getLogger())));
                    if (triggerMessage.getMessage() != null) {
                        messagingService.sendTriggerMessage(triggerMessage);
                    }
                }
            } else if (device.getOs().isWinPhonePlatform()) {
                // fire decommission event for WP only
                eventDataEvents.fire(EventGenerator.generateUnenrollEventData(device, appIdentifier));

                // for WP devices set state to decommissioned;
                // deactivation will happen asynchronous.
                device.setManagedState(ManagedState.decommissioned);
                messagingService.sendTriggerMessage(TriggerMessage.buildWindowsMdmTriggerMessage(device.getDeviceId()));
            }

            // Covers Android, iOS and Android IoT; a platform that matches neither this check nor
            // Windows Phone gets no device change here but still has its transitions aborted and
            // compliance rechecked below.
            if (device.getOs().isAndroidPlatform() || device.getOs().isIosPlatform() || device.getOs().isAndroidIotPlatform()) {
                eventDataEvents.fire(EventGenerator.generateUnenrollEventData(device, appIdentifier));
                DeviceUtils.resetAllDeviceData(device, ManagedState.decommissioned);
            }

        } catch (Exception e) {
            String error = "could not decommission " + appIdentifier + " (triggered by client side) " + device;
            getLogger().error(error , e);
            // The client response has HTTP status 200 with an internal-server-error body from
            // ClientApiError, and it travels inside the thrown exception instead of being
            // returned.
            final Response response = Response.ok(ClientApiError.buildInternalServerError(), "application/json").build();
            throw new ClientApiOperationException(error, e, response);
        }

        getLogger().info(device + " successfully decommissioned " + appIdentifier + " by trigger from client side");

        // abort all transitions still active for this device
        List<Transition> activeTransitions = findActiveTransitions(device);
        if (CollectionUtils.isNotEmpty(activeTransitions)) {
            for (Transition transition : activeTransitions) {
                // Each active transition moves to STATE_COMPLETELY_FAILED with the values -55 and
                // "system"; a null or empty list skips the loop.
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -55, "system");
            }
        }

        // The checker is told whether this server runs as the central backend, as read from
        // systemProperties.
        ComplianceChecker checker = new ComplianceChecker(systemProperties.isCentralBackend());
        try {
            ComplianceCheckerResult complianceResult = checker.checkDevice(device);
            // Writes pending entity changes, including the decommissioned state and transition
            // updates, to the database before observers of the compliance event run.
            em.flush();
            complianceCheckEvent.fire(new ComplianceEvent(complianceResult, device));
        } catch (ComplianceCheckException e) {
            // The random id ties the log line to the fired ErrorEvent; the exception is not
            // rethrown, so the client still receives 200.
            String errid = UUID.randomUUID().toString();
            String msg = "could not check compliance for ";
            getLogger().error("[id=" + errid + "] " + msg + device);
            errorEvent.fire(new ErrorEvent(e, new Date(), device.getCustomer().getName(), null, device,
                    ErrorEvent.Severity.HIGH, "could not check compliance for " + device,
                    ErrorEvent.ErrorCategory.COMPLIANCE_CHECK, errid));
        }

        return Response.ok().build();
    }

    @Override
    protected abstract Logger getLogger();

    /**
     * Loads the device by passed device id, validates the signature of the
     * passed data and parses the data.
     *
     * @param deviceId
     * @param signature
     * @param data
     * @return The device
     * @throws ClientApiOperationException
     */
    public Device loadDeviceAndValidateData(Long deviceId, String signature, byte[] data) throws ClientApiOperationException {
        // Input is checked before any lookup, and the device must be loaded first because the
        // signature is checked against that device.
        validateInput(deviceId, signature, data);
        Device device = loadDevice(deviceId);

        validateSignature(device, data, signature);

        // just for validation here, not for marshal usage of the data object
        parseData(data, device, UnenrollDataJson.class);

        return device;
    }
}
