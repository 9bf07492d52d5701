package com.dalvavio.mobilecontrol.server.clientapi.backend.iosmdm;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dalvavio.mobilecontrol.server.clientapi.backend.applemdm.AppleDepEnrollmentTaskbundleTools;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCheckerBean;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceDAO;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.commons.events.CentralEvent;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.commons.events.OnPremEvent;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationNoRollbackException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionDAO;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.commons.transition.taskbundle.TaskBundleTransition;

import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.enterprise.inject.Default;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.StringUtils;
import org.jboss.logging.Logger;

/**
 * Handles requests from the iOS Mobile Device Management from the mds.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
@LocalBean
public class IOSMDMBean extends AbstractIOSMDMBean {

    private static final Logger LOGGER = Logger.getLogger(IOSMDMBean.class);

    @PersistenceContext
    private EntityManager em;

    @Inject
    private IOSMDMPreProcessorBean preProcessorBean;

    @Inject
    private IOSMDMPostProcessorBean postProcessorBean;

    @Inject
    @Default
    private IOSMDMCommandResultHandler commandResultHandler;

    @Inject
    private ComplianceCheckerBean complianceCheckerBean;

    @Inject
    private javax.enterprise.event.Event<ErrorEvent> errorEvent;

    @Inject
    @OnPremEvent
    @CentralEvent
    protected Event<EventData> eventDataEvents;

    @Inject
    protected AppleDepEnrollmentTaskbundleTools depEnrollmentTaskbundleTools;

    @Inject
    private TransitionStateHandler transitionStateHandler;

    @Inject
    private DeviceDAO deviceDAO;

    @Inject
    private TransitionDAO transitionDAO;

    /**
     * handles the iOS mdm request.
     *
     * @param deviceId  the device id
     * @param signature the certificate signature sent of the mds
     * @param data      the data sent by the mds including the mdm command
     * @return the response xml sent back to the mds
     * @throws ClientApiOperationException           when an error occurs while processing
     * @throws ClientApiOperationNoRollbackException in case a error occurred which should not result in rollback
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handleMdmRequest(Long deviceId, String signature, byte[] data)
            throws ClientApiOperationException, ClientApiOperationNoRollbackException {
        Device device = loadDeviceAndVerifyRequestData(deviceId, signature, data);
        Response response = null;
        getLogger().debug("process ios mdm request for " + device);

        String dataString = StringUtils.newStringUtf8(data);
        /*
         * To handle escape characters correctly just save the correct
         * characters. Remove all non printable "Cc" characters and all
         * characters outside the basic multilingual plane.
         */
        String cleandataString = dataString.replaceAll("(\\p{Cc})|[^\\u0000-\\uFFFF]", "");

        final NSDictionary dict = parseRequestData(StringUtils.getBytesUtf8(cleandataString));
        final NSObject status = dict.get("Status");
        if (status == null) {
            throw new ClientApiOperationException("could not find status in ios mdm request from " + device,
                    Response.status(Response.Status.BAD_REQUEST).build());
        }
        else if ("Idle".equals(status.toString())) {
            response = preProcessorBean.handleIdleState(device);
        } else {
            getLogger().debug("handling command result for " + device);
            response = handleCommandResult(device, status.toString(), dict);
        }

        if (response == null) {
            getLogger().debug("no more ios mdm commands for " + device);
            response = Response.ok().build();
        }
        return response;
    }

    Response handleCommandResult(Device device, String status, NSDictionary dict)
            throws ClientApiOperationException, ClientApiOperationNoRollbackException {

        getLogger().debug("handleCommandResult()");
        final NSObject commandUUIDObject = dict.get("CommandUUID");
        if (commandUUIDObject == null) {
            throw new ClientApiOperationException("could not find command uuid in ios mdm request",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }

        final UUID commandUuid = java.util.UUID.fromString(commandUUIDObject.toString());
        final Long commandId = commandUuid.getLeastSignificantBits();
        final Transition transition = loadTransitionFromCommandUuid(commandUuid, device.getDeviceId());

        final CommandResultResponse commandResponse = commandResultHandler
                .handleCommandResult(device, status, dict, transition, commandId);

        device.setLastSeenDate(new Date());

            /*
             * even when the status is error sent by an device and the resulthandler
             * returns an errormessage, the native sync is ongoing, so lastNativeSyncDate
             * should be updated.
             */
        device.setLastNativeSyncDate(new Date());
        final Response response;

        if (commandResponse.getHasMoreCommands()) {
            response = Response.ok(commandResponse.getNextCommand(), "application/xml").build();
        } else if (commandResponse.getSkipCalculateTransitionResult()) {
            response = buildNoMoreCommandsResponse();
        } else if (transition != null) {
            response = handleNoMoreCommandsForTransition(device, transition);
        } else if (BooleanParser.isValueTrue(device.getPropertyValue("iOS auto enrolled device"))) {
            response = handleIosAutoEnrolledDevice(device);
        } else {
            this.complianceCheckerBean.checkDeviceCompliance(device);
            response = buildNoMoreCommandsResponse();
        }
        DeviceUtils.refreshManagementType(device);
        return response;
    }

    protected Response handleNoMoreCommandsForTransition(Device device, Transition transition)
            throws ClientApiOperationNoRollbackException {
        getLogger().trace("handleNoMoreCommandsForTransition");
        // no more commands for the transition, then post processing
        try {
            this.postProcessorBean.postProcessTransition(transition, device);
        } catch (ClientApiOperationNoRollbackException e) {
            String errid = UUID.randomUUID().toString();
            String msg = "could not post process " + transition + " for " + device;
            getLogger().error("[id=" + errid + "] " + msg, e);
            errorEvent.fire(new ErrorEvent(e, new Date(),
                    null, null, device, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.OTHER, errid));
            throw e;
        }

        transitionStateHandler.handleTransitionState(transition);

        Response response;

        final Optional<Transition> optionalNextTransition = findNextIosMdmTransition(transition);
        if (optionalNextTransition.isPresent()) {
            getLogger().debug("device has more active iOS mdm transitions, send next command in response");
            response = preProcessorBean.createResponseFromTransition(optionalNextTransition.get(), device);
        } else {
            getLogger().debug("device has no more active iOS mdm transitions, end sync session");
            response = buildNoMoreCommandsResponse();
        }
        return response;
    }

    protected Optional<Transition> findNextIosMdmTransition(Transition transition) {
        Transition nextTransition = null;
        if (transition.getAssociatedTaskBundleTask() != null) {
            final TaskBundleTransition taskBundleTransition =
                    transition.getAssociatedTaskBundleTask().getTaskBundleTransition();
            if (taskBundleTransition.getCurrentTask() != null && preProcessorBean
                    .isValidIosMdmTransition(taskBundleTransition.getCurrentTask().getAssociatedTransition())) {
                nextTransition = taskBundleTransition.getCurrentTask().getAssociatedTransition();
            }
        }
        return Optional.ofNullable(nextTransition);
    }

    protected Response buildNoMoreCommandsResponse() {
        return Response.ok("", "application/xml").build();
    }

    protected Response handleIosAutoEnrolledDevice(Device device) throws ClientApiOperationNoRollbackException {
        getLogger().debug("all iOS MDM information for auto enrolled iOS device requested");
        final Response response;

        if (checkAutoEnrollmentNeedsSmcAppInstallation(device)) {
            getLogger().debug("auto enrolled iOS device needs SMC app installation");
            device.setProperty("iOS auto enrolled device needs smc app",
                    BooleanParser.parseStringNumber(true), DevicePropertyType.server);
            final Transition installSmcClientTransition = preProcessorBean.generateInstallSmcAppTransition(device);
            device.removeProperty("AppleDepEnrollmentInstallSmcClient");
            response = preProcessorBean.createResponseFromTransition(installSmcClientTransition, device);
        } else {
            getLogger().info("auto enrolled " + device + " is now managed");

            deviceDAO.unmanageDevicesWithSameSerial(device, "system");
            device.setManagedState(ManagedState.managed);
            eventDataEvents.fire(
                    EventGenerator.generateEnrollmentEventData(device, "mdm_agent", true));
            response = buildNoMoreCommandsResponse();

            depEnrollmentTaskbundleTools.checkAndCreateDepEnrollmentTaskbundleTransition(device);
        }

        device.removeProperty("iOS auto enrolled device");
        complianceCheckerBean.checkDeviceCompliance(device);

        return response;
    }

    protected boolean checkAutoEnrollmentNeedsSmcAppInstallation(Device device) {
        final boolean needsSmcClient;
        if (BooleanParser.isValueTrue(device.getPropertyValue("AppleDepEnrollment"))) {
            needsSmcClient =
                    BooleanParser.isValueTrue(device.getPropertyValue("AppleDepEnrollmentInstallSmcClient"));
        } else {
            needsSmcClient = device.getDeviceGroup().getInstallClientAfterAutoEnrollment();
        }

        return needsSmcClient;
    }

    protected Transition loadTransitionFromCommandUuid(UUID commandUuid, Long deviceId) {
        final Long transitionId = commandUuid.getMostSignificantBits();
        final Transition transition;
        if (transitionId >= 0L) {
            final Optional<Transition> transitionResult =
                    transitionDAO.getByTransitionIdDeviceIdAndStates(
                            transitionId, deviceId, TransitionState.STATES_INPROGRESS);
            transition = transitionResult.isPresent() ? transitionResult.get(): null;
        } else {
            transition = null;
        }

        return transition;
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    protected EntityManager getEntityManager() {
        return this.em;
    }
}
