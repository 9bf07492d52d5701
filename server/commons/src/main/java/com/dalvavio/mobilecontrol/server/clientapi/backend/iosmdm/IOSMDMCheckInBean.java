/*
 * Serves iOS MDM check-in requests. processCheckIn verifies the device and signature through the
 * base class, parses the plist body and dispatches on its MessageType. Authenticate only answers
 * 200. TokenUpdate stores the device's push credentials as device properties and queues a trigger
 * message. CheckOut completes any active decommission transitions, fires an unenroll event, resets
 * the device data and re-runs the compliance check. The class is NOT_SUPPORTED by default, so the
 * work is transactional only through processCheckIn's own REQUIRES_NEW transaction.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.iosmdm;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCheckerBean;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.events.CentralEvent;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.commons.events.OnPremEvent;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.exception.MessagingException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.messaging.Messaging;
import com.dalvavio.mobilecontrol.server.commons.messaging.TriggerMessage;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;

import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class IOSMDMCheckInBean extends AbstractIOSMDMBean {

    private static final Logger LOGGER = Logger.getLogger(IOSMDMCheckInBean.class);

    // This is the delay handed to the trigger message that is built after a token update.
    protected static final int APNS_TRIGGER_DELAY = 15;

    @Inject
    private Messaging messagingService;

    @PersistenceContext
    private EntityManager em;

    @Inject
    private ComplianceCheckerBean complianceCheckerBean;

    @Inject
    private TransitionStateHandler transitionStateHandler;

    // Events fired here carry both qualifiers, so under CDI's rules observers declared with either
    // qualifier, or both, receive them.
    @Inject
    @OnPremEvent
    @CentralEvent
    protected Event<EventData> eventDataEvents;

    // Starts its own transaction despite the class-level NOT_SUPPORTED. The device found inside it
    // stays managed while the handlers change it.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response processCheckIn(Long deviceId, byte[] data, String signature) throws ClientApiOperationException {
        Device device = loadDeviceAndVerifyRequestData(deviceId, signature, data);
        LOGGER.debug("process ios mdm check in for " + device);
        // Parsing happens only after the signature over the raw bytes has been verified.
        NSDictionary dict = parseRequestData(data);
        NSString messageType = (NSString) dict.get("MessageType");
        // A body without a MessageType key is rejected with 400 before any dispatch.
        if (messageType == null) {
            LOGGER.error("client not find message type in check in request");
            throw new ClientApiOperationException("client not find message type in check in request",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }
        Response returnValue;
        // For example, a MessageType of "Authenticate" yields a plain 200, and nothing is stored
        // or sent.
        if ("Authenticate".equals(messageType.toString())) {
            LOGGER.debug("received check in authenticate for " + device);
            returnValue = Response.ok().build();
        } else if ("TokenUpdate".equals(messageType.toString())) {
            return handleTokenUpdate(device, dict);
        } else if ("CheckOut".equals(messageType.toString())) {
            returnValue = handleCheckOut(device);
        } else {
            // Any other MessageType value gets a 400 whose message names the value and the device.
            throw new ClientApiOperationException("received unkown check in message type " + messageType.toString() + " from " + device,
                    Response.status(Response.Status.BAD_REQUEST).build());
        }
        return returnValue;
    }

    protected Response handleTokenUpdate(Device device, NSDictionary dict) {
        LOGGER.debug("handleTokenUpdate()");
        LOGGER.info("received check in token update for " + device);
        // UnlockToken is optional and is stored Base64-encoded. The keys that follow are read
        // unconditionally.
        NSData unlockToken = (NSData) dict.get("UnlockToken");
        if (unlockToken != null) {
            device.setProperty("iOS MDM unlock token", unlockToken.getBase64EncodedData(), DevicePropertyType.device);
        }
        NSString udid = (NSString) dict.get("UDID");
        device.setProperty("UDID", udid.toString(), DevicePropertyType.device);
        NSString pushMagic = (NSString) dict.get("PushMagic");
        device.setProperty("iOS MDM Magic Value", pushMagic.toString(), DevicePropertyType.device);
        NSString topic = (NSString) dict.get("Topic");
        device.setProperty("iOS MDM profile identifier", topic.toString(), DevicePropertyType.device);
        NSData token = (NSData) dict.get("Token");
        // The push token's raw bytes are stored as a hex string.
        device.setProperty("Apple push server token", StringUtils.byteToHexStr(token.bytes()), DevicePropertyType.device);
        // A failed send is only logged, so the caller still gets 200.
        sendTriggerMessage(TriggerMessage.buildIosMdmTriggerMessage(device.getDeviceId(), APNS_TRIGGER_DELAY, true), device);
        return Response.ok().build();
    }

    // Messaging failures are swallowed. The error log carries only the exception message, and the
    // stack trace goes out at debug level.
    private void sendTriggerMessage(TriggerMessage triggerMessage, Device device) {
        try {
            messagingService.sendTriggerMessage(triggerMessage);
        } catch (MessagingException e) {
            LOGGER.error(String.format("%s: %s", "could not send trigger message to worker for "
                    + device, e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
        }
    }

    protected Response handleCheckOut(Device device) {
        LOGGER.debug("handleCheckOut()");
        LOGGER.info("received check out for " + device);
        // Selects this device's decommission transitions whose status is one of the active
        // transition states.
        TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectByDeviceAndTypeAndStatus", Transition.class);
        tq.setParameter("param1", device.getDeviceId());
        tq.setParameter("param2", TransitionType.decommission);
        tq.setParameter("param3", TransitionUtils.ACTIVE_TRANSITION_STATES);
        List<Transition> result = tq.getResultList();
        // When a decommission is pending, each matching transition is marked successful by
        // "system" and handed to the state handler, and the device becomes decommissioned. With
        // none pending, the device becomes checkedOut. For example, a device with one active
        // decommission transition ends with that transition successful and the state
        // decommissioned.
        if (!result.isEmpty()) {
            for (Transition transition : result) {
                transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
                transitionStateHandler.handleTransitionState(transition);
            }
            // The unenroll event is generated before the reset, so it is built from the device
            // data as it was before the reset.
            eventDataEvents.fire(EventGenerator.generateUnenrollEventData(device, "mdm_agent"));
            DeviceUtils.resetAllDeviceData(device, ManagedState.decommissioned);
            LOGGER.info("device " + device + " has been decommissioned and device data has been reset");
        } else {
            eventDataEvents.fire(EventGenerator.generateUnenrollEventData(device, "mdm_agent"));
            DeviceUtils.resetAllDeviceData(device, ManagedState.checkedOut);
            LOGGER.info("device " + device + " has been checked out and device data has been reset");
        }
        // Compliance is evaluated on the state left after the reset.
        complianceCheckerBean.checkDeviceCompliance(device);
        return Response.ok().build();
    }

    // These overrides feed the base-class helpers with this bean's logger and persistence context.
    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

}
