package com.dalvavio.mobilecontrol.server.clientapi.iosmdm;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationNoRollbackException;
import com.dalvavio.mobilecontrol.server.cluster.ClusterNodeController;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCheckerBean;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.transition.Transition;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.StringUtils;
import org.jboss.logging.Logger;

/**
 * The class default is NOT_SUPPORTED. Only handleMdmRequest opens its own transaction.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class IOSMDMBean extends AbstractIOSMDMBean implements Serializable {

    /**
     * Generated serial version uid
     */
    private static final long serialVersionUID = 3590652402675480325L;

    @Inject
    private Logger      logger;

    @PersistenceContext
    private EntityManager em;

    @Inject
    private IOSMDMPreProcessorBean preProcessorBean;

    @Inject
    private IOSMDMPostProcessorBean postProcessorBean;

    @Inject
    private IOSMDMCommandResultHandler commandResultHandler;

    @Inject
    private ComplianceCheckerBean complianceCheckerBean;

    @Inject
    ClusterNodeController clusterController;

    @Inject
    private Event<ErrorEvent> errorEvent;

    /**
     * Handles the received ios mdm request
     * <p/>
     * 
     * <pre>
     * Threading:
     *  - creates new transaction
     * </pre>
     * 
     * @param deviceId
     * @param signature
     * @param data
     * @return http response for the ios mdm client
     * @throws ClientApiOperationException
     * @throws ClientApiOperationNoRollbackException
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handleMdmRequest(Long deviceId, String signature, byte[] data) throws ClientApiOperationException, ClientApiOperationNoRollbackException {
        Response response = null;

        // validate data and load device
        Device device = loadDeviceAndVerifyRequestData(deviceId, signature, data);

        // The signature was verified over the raw bytes. Control characters are stripped only
        // after that, on a UTF-8 round trip. Note that \p{Cc} also removes tab, CR and LF.
        logger.debug("process ios mdm request for " + device);

        // strip control characters before parsing
        String dataString = StringUtils.newStringUtf8(data).replaceAll("\\p{Cc}", "");

        // parse request data
        NSDictionary dict = parseRequestData(StringUtils.getBytesUtf8(dataString));

        // validate the required entries in the data plist
        NSObject status = dict.get("Status");
        // Without Status the request cannot be routed.
        if (status == null) {
            logger.error("could not find status in ios mdm request from " + device);
            throw new ClientApiOperationException("could not find status in ios mdm request from " + device, Response.status(Response.Status.BAD_REQUEST)
                    .build());
        }
        // "Idle" means the device is asking for work. Any other status is the result of an earlier
        // command.
        if ("Idle".equals(status.toString())) {
            // Idle state
            response = preProcessorBean.handleIdleState(device);
        } else {
            // MobileConfig/DeviceConfig/InstallProfile/... state
            // -> result of an command
            logger.debug("handling command result for " + device);
            response = handleCommandResult(device, status.toString(), dict);
        }

        // When there is no command to send, an empty 200 ends the device's session.
        if (response == null) {
            logger.debug("no more ios mdm commands for " + device);
            response = Response.ok().build();
        }

        return response;
    }

    /**
     * Handles the command result for direct inlined commands and transitions
     * 
     * @param device
     * @param status
     * @param dict
     * @return the next mdm command to execute
     * @throws ClientApiOperationException
     * @throws ClientApiOperationNoRollbackException
     */
    Response handleCommandResult(Device device, String status, NSDictionary dict) throws ClientApiOperationException, ClientApiOperationNoRollbackException {
        // This method is called directly from handleMdmRequest, so it runs inside that method's
        // transaction.
        logger.debug("handleCommandResult()");

        // load uuid of ios mdm command from dict
        // and split into all parts
        Long commandId = null;
        Long transitionId = null;

        NSObject commandUUIDObject = dict.get("CommandUUID");
        if (commandUUIDObject == null) {
            logger.error("could not find command uuid in ios mdm request");
            throw new ClientApiOperationException("could not find command uuid in ios mdm request", Response.status(Response.Status.BAD_REQUEST).build());
        }

        // The high 64 bits hold the transition id and the low 64 bits hold the command id. For
        // example, 00000000-0000-0007-0000-00000000002a gives transition 7 and command 42.
        UUID commandUUID = UUID.fromString(commandUUIDObject.toString());
        commandId = commandUUID.getLeastSignificantBits();
        transitionId = commandUUID.getMostSignificantBits();

        Transition transition = null;
        // A negative high half marks a direct command with no transition.
        if (transitionId >= 0) {
            // this is an transition, load transition by another relation
            transition = loadTransition(transitionId);
        }

        // pass message flow to command result handler
        CommandResultResponse commandResponse = commandResultHandler.handleCommandResult(device, status, dict, transition, commandId);

        // handle auto enroll
        if (commandResponse.getHasMoreCommands()) {
            // While the handler has more commands, the next one is sent immediately and none of
            // the bookkeeping below runs.
            return Response.ok(commandResponse.getNextCommand(), MediaType.APPLICATION_XML).build();
        } else if (transition == null && BooleanParser.isValueTrue(device.getPropertyValue("iOS auto enrolled device"))) {

            // Auto-enrolled device with no active transition. A DEP enrollment uses its own
            // install-client flag; any other enrollment uses the device group's setting.
            Response returner = null;
            String responseCmd = "";
            // there is no active transition for this device and it was
            // auto-enrolled ->
            if ((BooleanParser.isValueTrue(device.getPropertyValue("AppleDepEnrollment")) && BooleanParser.isValueTrue(device
                    .getPropertyValue("AppleDepEnrollmentInstallSmcClient")))
                    || (!BooleanParser.isValueTrue(device.getPropertyValue("AppleDepEnrollment")) && device.getDeviceGroup()
                            .getInstallClientAfterAutoEnrollment())) {
                // the device was enrolled by DEP and the client option "install
                // client" is set
                // or the device was not enrolled by DEP, but the client option
                // "install client" is set
                device.setProperty("iOS auto enrolled device needs smc app", BooleanParser.parseStringNumber(true),
                        DevicePropertyType.server);

                // generate transition
                transition = preProcessorBean.generateInstallSmcAppTransition(device);
                // The new install transition is turned directly into this response.
                returner = preProcessorBean.createResponseFromTransition(transition, device);
            } else {
                // Without the client install, the device becomes managed and receives an empty
                // body.
                logger.info("auto enrolled " + device + " is now managed");

                device.setManagedState(ManagedState.managed);
                returner = Response.ok(responseCmd, MediaType.APPLICATION_XML).build();
            }

            device.setLastSeenDate(new Date());
            device.setLastNativeSyncDate(new Date());
            // Removing the flag makes this branch run only once per auto-enrollment.
            device.removeProperty("iOS auto enrolled device");
            // update device compliance
            complianceCheckerBean.checkDeviceCompliance(device);
            return returner;
        } else if (transition == null) {

            // there is no active transition
            // -> return an empty response to end the mdm request from the ios
            // mdm client
            device.setLastSeenDate(new Date());
            device.setLastNativeSyncDate(new Date());
            // update device compliance after the direct command was executed on the device
            complianceCheckerBean.checkDeviceCompliance(device);

            // The handler's status is passed on. Only OK gets an empty XML body.
            if (commandResponse.getStatus() == Response.Status.OK) {
                return Response.ok("", MediaType.APPLICATION_XML).build();
            } else {
                return Response.status(commandResponse.getStatus()).build();
            }
        }

        // A skip returns before post-processing, and also before the last-seen and sync dates are
        // updated.
        if (commandResponse.getSkipCalculateTransitionResult()) {
            if (commandResponse.getStatus() == Response.Status.OK) {
                return Response.ok("", MediaType.APPLICATION_XML).build();
            } else {
                return Response.status(commandResponse.getStatus()).build();
            }
        }

        try {
            device.setLastSeenDate(new Date());
            device.setLastNativeSyncDate(new Date());
            // post process the result of the transition
            postProcessorBean.postProcessTransition(transition, device);
        } catch (ClientApiOperationNoRollbackException e) {
            // The random id appears in both the log entry and the error event, so the two can be
            // matched. The request carries on after the error.
            String errid = UUID.randomUUID().toString();
            String msg = "could not post process " + transition + " for " + device;
            logger.error("[id=" + errid + "] " + msg, e);

            // fire error
            errorEvent.fire(new ErrorEvent(e, new Date(), null, null, device, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.OTHER, errid));
        }

        // A failed command is still post-processed before its status is returned.
        if (commandResponse.getStatus() != Response.Status.OK) {
            return Response.status(commandResponse.getStatus()).build();
        }

        // find new transition for the ios mdm request
        Transition nextTransition = preProcessorBean.findActiveTransition(device);
        // Only iOS MDM transitions are turned into a response here. Non-iOS-MDM ones just end the
        // request with an empty body.
        if (nextTransition == null || !preProcessorBean.isIOSMDMTransition(nextTransition)) {
            // there is no transition or the transition is not an ios mdm
            // transition
            // -> return an empty response to end the mdm client request
            return Response.ok("", MediaType.APPLICATION_XML).build();
        } else {
            // there is an ios mdm transition -> process transition
            return preProcessorBean.createResponseFromTransition(nextTransition, device);
        }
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
