/*
 * Processes iOS MDM check-in messages. Requests pass the base-class validation and device load,
 * then the plist's MessageType string selects a branch: Authenticate only answers OK, TokenUpdate
 * copies push and unlock data onto the device and schedules a push, and CheckOut resets the
 * device. Any other or missing type gives 400. The public entry point starts a new transaction, so
 * device changes made by the branches commit together.
 */
package com.dalvavio.mobilecontrol.server.clientapi.iosmdm;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dalvavio.mobilecontrol.server.apns.APNSConnectionManager;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCheckerBean;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.transition.TransitionUtils;

import java.io.Serializable;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * The class default is NOT_SUPPORTED. Because the handle methods are called directly on this, not
 * through the container, they run inside processCheckIn's REQUIRES_NEW transaction.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class IOSMDMCheckInBean extends AbstractIOSMDMBean implements Serializable {

    /**
     * Generated serial version uid
     */
    private static final long serialVersionUID = 7944519976441631234L;

    /**
     * Delay before triggering the next ios mdm check in
     */
    protected static final long APNS_TRIGGER_DELAY = 15000; // 15 secs

    @Inject
    private Logger              logger;

    @PersistenceContext
    private EntityManager       em;

    @Inject
    private APNSConnectionManager apnsConnectionManager;

    @Inject
    private ComplianceCheckerBean complianceCheckerBean;

    @Inject
    private TransitionStateHandler transitionStateHandler;

    /**
     * Processes check in requests from the ios device/
     * 
     * <pre>
     * Threading:
     *  - creates new transaction
     * </pre>
     * 
     * @param deviceId
     * @param data
     * @param signature
     * @return http status
     * @throws ClientApiOperationException
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response processCheckIn(Long deviceId, byte[] data, String signature) throws ClientApiOperationException {
        Response returnValue = null;

        // validate data and load device
        Device device = loadDeviceAndVerifyRequestData(deviceId, signature, data);

        logger.debug("process ios mdm check in for " + device);

        // parse request data
        NSDictionary dict = parseRequestData(data);

        // validate the required entries in the data plist
        NSString messageType = (NSString) dict.get("MessageType");
        // A plist without MessageType is rejected with 400 before any device data is touched.
        if (messageType == null) {
            logger.error("client not find message type in check in request");
            throw new ClientApiOperationException("client not find message type in check in request", Response.status(Response.Status.BAD_REQUEST).build());
        }

        // Authenticate changes no device state and only acknowledges the message.
        if ("Authenticate".equals(messageType.toString())) {
            logger.debug("received check in authenticate for " + device);

            // this is a normal check-in from the ios mdm client
            returnValue = Response.ok().build();
        } else if ("TokenUpdate".equals(messageType.toString())) {
            // this is a token update
            // we have to update the device information on the server side

            return handleTokenUpdate(device, dict);
        } else if ("CheckOut".equals(messageType.toString())) {
            // this is a checkout from device
            // the mdm profile is manually removed

            returnValue = handleCheckOut(device);
        } else {
            // unkown check in message type
            logger.debug("received unkown check in message type " + messageType.toString() + " from " + device);
            // Unknown types are logged at debug level only, but the request still fails with 400.
            throw new ClientApiOperationException("received unkown check in message type " + messageType.toString() + " from " + device, Response.status(
                    Response.Status.BAD_REQUEST).build());
        }

        return returnValue;
    }

    /**
     * UnlockToken is optional, but UDID, PushMagic, Topic and Token are dereferenced without null
     * checks, so those four keys must be present.
     */
    protected Response handleTokenUpdate(Device device, NSDictionary dict) {
        logger.debug("handleTokenUpdate()");

        logger.info("received check in token update for " + device);

        NSData unlockToken = (NSData) dict.get("UnlockToken"); // NSData
        if (unlockToken != null) {
            // The unlock token is stored as base64 text, while the push token below is stored as
            // hex.
            device.setProperty("iOS MDM unlock token", unlockToken.getBase64EncodedData(), DevicePropertyType.device);
        }

        NSString udid = (NSString) dict.get("UDID"); // NSString
        device.setProperty("UDID", udid.toString(), DevicePropertyType.device);

        NSString pushMagic = (NSString) dict.get("PushMagic"); // NSString
        device.setProperty("iOS MDM Magic Value", pushMagic.toString(), DevicePropertyType.device);

        NSString topic = (NSString) dict.get("Topic"); // NSString
        device.setProperty("iOS MDM profile identifier", topic.toString(), DevicePropertyType.device);

        NSData token = (NSData) dict.get("Token"); // NSData
        // The raw token bytes go through byteToHexStr, so the property holds a hex string, not the
        // bytes.
        device.setProperty("Apple push server token", StringUtils.byteToHexStr(token.bytes()), DevicePropertyType.device);

        // Schedules a push for this device after APNS_TRIGGER_DELAY, 15000 ms.
        apnsConnectionManager.scheduleMDMPushNotification(device.getDeviceId(), true, APNS_TRIGGER_DELAY);

        return Response.ok().build();
    }

    /**
     * An active decommission transition decides the outcome. If any exist, each is marked
     * successful and handed to the state handler, and the device is reset to decommissioned.
     * Otherwise the device is reset to checkedOut. Compliance is rechecked in both cases.
     */
    protected Response handleCheckOut(Device device) {

        logger.debug("handleCheckOut()");
        logger.info("received check out for " + device);

        TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectByDeviceAndTypeAndStatus", Transition.class);
        tq.setParameter("param1", device.getDeviceId());
        tq.setParameter("param2", TransitionType.decommission);
        // Only transitions in the active states count, so a finished decommission does not turn a
        // manual profile removal into a decommission.
        tq.setParameter("param3", TransitionUtils.ACTIVE_TRANSITION_STATES);
        List<Transition> result = tq.getResultList();
        if (!result.isEmpty()) {
            // device has an active decommission transition
            // this means, the device is to be decommissioned
            for (Transition transition : result) {
                // The state is set before the handler runs, so the handler sees the successful
                // result.
                transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
                transitionStateHandler.handleTransitionState(transition);
            }

            // The reset comes after every transition is handled, so the handlers still see the
            // device data as it was before.
            DeviceUtils.resetAllDeviceData(device, ManagedState.decommissioned);
            logger.info("device " + device + " has been decommissioned and device data has been reset");

        } else {
            // device has no active decommission transition
            // this means, the device is to be checked out
            DeviceUtils.resetAllDeviceData(device, ManagedState.checkedOut);
            logger.info("device " + device + " has been checked out and device data has been reset");
        }
        // Runs after the reset, so compliance is evaluated on the reset data and new managed
        // state.
        complianceCheckerBean.checkDeviceCompliance(device);

        return Response.ok().build();
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }
}
