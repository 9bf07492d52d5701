/*
 * Answers the check-in messages of the macOS MDM client. processCheckIn verifies the signed
 * request, parses the plist, then dispatches on MessageType and on whether a UserID is present.
 * Authenticate is only acknowledged. TokenUpdate stores push data on the device or in the per-user
 * agent data property, then queues a trigger message. CheckOut removes one user's agent data or
 * resets the whole device. The bean runs without a transaction by default; the handlers are plain
 * internal calls, so they run inside the new transaction processCheckIn opens.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.applemdm.macos;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.exception.MessagingException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.messaging.Messaging;
import com.dalvavio.mobilecontrol.server.commons.messaging.TriggerMessage;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;

import java.util.List;
import java.util.Map;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.TypedQuery;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Handles the check-in messages of the macOS MDM client. A message with a UserID comes from the mdm
 * agent of that user (user channel), one without from the mdm daemon (device channel).
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class MacOsMdmCheckInBean extends AbstractMacOsMdmBean {

    // Returned by getLogger, so parse errors logged in the base class also go to this class's
    // logger.
    private static final Logger LOGGER = Logger.getLogger(MacOsMdmCheckInBean.class);

    // Delay passed to both the daemon and the agent trigger messages.
    protected static final int APNS_TRIGGER_DELAY = 15;

    // Device property holding a JSON map from agent user id to that user's push data; it is always
    // rewritten as a whole.
    private static final String AGENT_DATA_PROPERTY = "MDM agent user data";

    @Inject
    private Messaging messagingService;

    // Each check in gets its own transaction, independent of any caller's, and the handler changes
    // to the device are part of it.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response processCheckIn(Long deviceId, byte[] data, String signature) throws ClientApiOperationException {
        // Verification comes before parsing. Missing input gives 400, an unknown device gives 401,
        // and a device that is neither managed nor enrolling gives 401.
        Device device = loadDeviceAndVerifyRequestData(deviceId, signature, data);
        NSDictionary dict = parseRequestData(data);
        // A MessageType that is missing or not a string comes back null and ends with 400 below.
        NSString messageType = getElementFromNsDict(dict, "MessageType", NSString.class);
        // A UserID that is missing or not a string comes back null, so the message is handled on
        // the device channel.
        NSString userId = getElementFromNsDict(dict, "UserID", NSString.class);
        if (messageType == null) {
            throw new ClientApiOperationException("no message type in macOS check in request of " + device,
                    Response.status(Response.Status.BAD_REQUEST).build());
        }
        LOGGER.debug("process macOS mdm check in " + messageType + (userId == null ? "" : " of user " + userId) + " for " + device);
        if ("Authenticate".equals(messageType.getContent())) {
            return Response.ok().build();
        } else if ("TokenUpdate".equals(messageType.getContent())) {
            // For example, TokenUpdate with UserID "501" updates only that user's agent entry,
            // while TokenUpdate without a UserID updates the device properties.
            return userId == null ? handleDeviceTokenUpdate(device, dict) : handleUserTokenUpdate(device, dict, userId.getContent());
        } else if ("CheckOut".equals(messageType.getContent())) {
            return userId == null ? handleCheckOut(device) : handleUserCheckOut(device, userId.getContent());
        }
        // Any MessageType other than the three handled above is rejected with 400.
        throw new ClientApiOperationException("received unknown check in message type " + messageType + " from " + device,
                Response.status(Response.Status.BAD_REQUEST).build());
    }

    // Push data of the mdm daemon, stored under the same properties as for iOS devices.
    protected Response handleDeviceTokenUpdate(Device device, NSDictionary dict) {
        LOGGER.info("received check in token update for " + device);
        // The unlock token is stored only when sent, so a token update without one keeps the
        // previous value.
        NSData unlockToken = getElementFromNsDict(dict, "UnlockToken", NSData.class);
        if (unlockToken != null) {
            device.setProperty("iOS MDM unlock token", unlockToken.getBase64EncodedData(), DevicePropertyType.device);
        }
        // UDID, push magic and topic are overwritten on every token update, with an empty string
        // when the key is missing.
        device.setProperty("UDID", getStringValueFromNsString(getElementFromNsDict(dict, "UDID", NSString.class), ""), DevicePropertyType.device);
        device.setProperty("iOS MDM Magic Value", getStringValueFromNsString(getElementFromNsDict(dict, "PushMagic", NSString.class), ""), DevicePropertyType.device);
        device.setProperty("iOS MDM profile identifier", getStringValueFromNsString(getElementFromNsDict(dict, "Topic", NSString.class), ""), DevicePropertyType.device);
        // The push token is stored as a hex string; when it is absent the old token remains.
        NSData token = getElementFromNsDict(dict, "Token", NSData.class);
        if (token != null) {
            device.setProperty("Apple push server token", StringUtils.byteToHexStr(token.bytes()), DevicePropertyType.device);
        }
        // Sent only after the push data is set on the device.
        sendTriggerMessage(TriggerMessage.buildMacOsMdmDaemonTriggerMessage(device.getDeviceId(), APNS_TRIGGER_DELAY), device);
        return Response.ok().build();
    }

    // Push data of a user's mdm agent, kept per user in the agent user data the agent trigger reads.
    protected Response handleUserTokenUpdate(Device device, NSDictionary dict, String userId) {
        LOGGER.info("received check in token update of user " + userId + " for " + device);
        Map<String, Map> agentData = DeviceUtils.loadMacOsMdmAgentApnsData(device);
        // This is either the user's existing entry or a new empty map.
        Map<String, String> userData = retrieveUserSpecificMdmAgentData(userId, agentData);
        NSData token = getElementFromNsDict(dict, "Token", NSData.class);
        // Only values present in the request overwrite the entry; anything else already stored for
        // the user is kept.
        if (token != null) {
            userData.put("Push token", StringUtils.byteToHexStr(token.bytes()));
        }
        NSString pushMagic = getElementFromNsDict(dict, "PushMagic", NSString.class);
        if (pushMagic != null) {
            userData.put("Push magic", pushMagic.getContent());
        }
        updateMdmAgentUserName(userData, dict);
        // The entry must be put back because retrieveUserSpecificMdmAgentData may have returned a
        // new map that agentData does not yet hold.
        agentData.put(userId, userData);
        device.setProperty(AGENT_DATA_PROPERTY, JSONTools.toJsonString(agentData), DevicePropertyType.device);
        sendTriggerMessage(TriggerMessage.buildMacOsMdmAgentTriggerMessage(device.getDeviceId(), userId, APNS_TRIGGER_DELAY), device);
        return Response.ok().build();
    }

    protected Response handleUserCheckOut(Device device, String userId) {
        LOGGER.info("received check out of user " + userId + " for " + device);
        Map<String, Map> agentData = DeviceUtils.loadMacOsMdmAgentApnsData(device);
        // Removing an unknown user changes nothing, but the property is still rewritten.
        agentData.remove(userId);
        device.setProperty(AGENT_DATA_PROPERTY, JSONTools.toJsonString(agentData), DevicePropertyType.device);
        return Response.ok().build();
    }

    // As for iOS: a check out during an active decommission completes it, otherwise the device is
    // checked out; either way the device data is reset and its compliance checked again.
    protected Response handleCheckOut(Device device) {
        LOGGER.info("received check out for " + device);
        // Finds the device's decommission transitions that are still in an active state.
        TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectByDeviceAndTypeAndStatus", Transition.class);
        tq.setParameter("param1", device.getDeviceId());
        tq.setParameter("param2", TransitionType.decommission);
        tq.setParameter("param3", TransitionUtils.ACTIVE_TRANSITION_STATES);
        List<Transition> result = tq.getResultList();
        for (Transition transition : result) {
            // Each one is completed as successful with code 0 and passed to the state handler.
            transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
            transitionStateHandler.handleTransitionState(transition);
        }
        // The unenroll event is fired whether or not a decommission was active.
        eventDataEvents.fire(EventGenerator.generateUnenrollEventData(device, "mdm_agent"));
        // For example, with no active decommission the device ends checkedOut; with one or more,
        // it ends decommissioned.
        DeviceUtils.resetAllDeviceData(device, result.isEmpty() ? ManagedState.checkedOut : ManagedState.decommissioned);
        // The compliance check runs on the already reset device.
        complianceCheckerBean.checkDeviceCompliance(device);
        return Response.ok().build();
    }

    // A messaging failure is only logged, so the check in is still answered OK.
    private void sendTriggerMessage(TriggerMessage triggerMessage, Device device) {
        try {
            messagingService.sendTriggerMessage(triggerMessage);
        } catch (MessagingException e) {
            // Only the message is logged as an error; the stack trace goes to debug.
            LOGGER.error("could not send trigger message to worker for " + device + ": " + e.getMessage());
            LOGGER.debug("Stacktrace of caught error", e);
        }
    }

    @Override
    public Logger getLogger() {
        return LOGGER;
    }
}
