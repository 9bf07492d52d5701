package com.dalvavio.mobilecontrol.server.clientapi.backend.iosmdm;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCheckerBean;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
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
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.TaskBundleWizard;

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
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.StringUtils;
import org.jboss.logging.Logger;

/**
 * @see IOSMDMCommandResultHandler
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class IOSMDMBean extends AbstractIOSMDMBean {

    private static final Logger LOGGER = Logger.getLogger(IOSMDMBean.class);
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
    private Event<ErrorEvent> errorEvent;

    @Inject
    @OnPremEvent
    @CentralEvent
    protected Event<EventData> eventDataEvents;

    @Inject
    protected TaskBundleWizard taskBundleWizard;

    @Inject
    private TransitionStateHandler transitionStateHandler;

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handleMdmRequest(final Long deviceId, final String signature, final byte[] data)
            throws ClientApiOperationException, ClientApiOperationNoRollbackException {
        final Device device = loadDeviceAndVerifyRequestData(deviceId, signature, data);
        LOGGER.debug("process ios mdm request for " + device);
        final String dataString =
                StringUtils.newStringUtf8(data).replaceAll("(\\p{Cc})|[^\\u0000-\\uFFFF]", "");
        final NSDictionary dict =
                parseRequestData(StringUtils.getBytesUtf8(dataString));
        final NSObject status = dict.get("Status");
        if (status == null) {
            throw new ClientApiOperationException("could not find status in ios mdm request from " + device,
                    Response.status(Response.Status.BAD_REQUEST).build());
        }
        Response response = null;
        if ("Idle".equals(status.toString())) {
            response = preProcessorBean.handleIdleState(device);
        } else {
            LOGGER.debug("handling command result for " + device);
            response = handleCommandResult(device, status.toString(), dict);
        }

        if (response == null) {
            LOGGER.debug("no more ios mdm commands for " + device);
            response = Response.ok().build();
        }
        return response;
    }

    Response handleCommandResult(final Device device, final String status, final NSDictionary dict)
            throws ClientApiOperationException, ClientApiOperationNoRollbackException {
        LOGGER.debug("handleCommandResult()");
        final NSObject commandUUIDObject = dict.get("CommandUUID");
        if (commandUUIDObject == null) {
            throw new ClientApiOperationException("could not find command uuid in ios mdm request",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }

        final UUID commandUUID = UUID.fromString(commandUUIDObject.toString());
        final Long commandId = commandUUID.getLeastSignificantBits();
        final Long transitionId = commandUUID.getMostSignificantBits();

        Transition transition = null;

        if (transitionId >= 0) {
            transition = loadTransition(transitionId);
        }

        try {
            final CommandResultResponse commandResponse =
                    commandResultHandler.handleCommandResult(device, status, dict, transition, commandId);

            if (commandResponse.getHasMoreCommands()) {
                return Response.ok(commandResponse.getNextCommand(), "application/xml").build();
            }

            if (transition == null
                    && BooleanParser.isValueTrue(device.getPropertyValue("iOS auto enrolled device"))) {
                Response returner = null;
                String responseCmd = "";

                if (BooleanParser
                        .isValueTrue(device.getPropertyValue(
                                "AppleDepEnrollment"))
                        && BooleanParser
                                .isValueTrue(device.getPropertyValue(
                                "AppleDepEnrollmentInstallSmcClient"))
                        || (!BooleanParser
                                .isValueTrue(device.getPropertyValue(
                                "AppleDepEnrollment"))
                                && device.getDeviceGroup().getInstallClientAfterAutoEnrollment())) {
                    device.setProperty("iOS auto enrolled device needs smc app",
                            BooleanParser.parseStringNumber(true),
                            DevicePropertyType.server);

                    //LOOKUP SMC APP, CREATE TRANSITION AND RETURN INSTALL COMMAND
                    transition = preProcessorBean.generateInstallSmcAppTransition(device);
                    device.removeProperty("AppleDepEnrollmentInstallSmcClient");
                    returner = preProcessorBean.createResponseFromTransition(transition, device);
                } else {
                    LOGGER.info("auto enrolled " + device + " is now managed");
                    device.setManagedState(ManagedState.managed);
                    eventDataEvents
                            .fire(EventGenerator.generateEnrollmentEventData(device, "mdm_agent",
                                    true));

                    if (BooleanParser
                            .isValueTrue(device.getPropertyValue("AppleDepEnrollment"))
                            && device.getPropertyValue("AppleDepEnrollmentInstallTaskBundleId")
                            != null) {
                        try {
                            final Long taskbundleId = Long.valueOf(
                                    device.getPropertyValue("AppleDepEnrollmentInstallTaskBundleId"));
                            taskBundleWizard.createTaskBundleTransitionForDevice(device.getDeviceId(),
                                    taskbundleId, new Date(), device.getDeviceGroup().getCustomer().getCustomerId(),
                                    "System", TransitionCreator.system);
                        } catch (final Exception e) {
                            LOGGER.error("could not create task bundle with id " +
                                    device.getPropertyValue("AppleDepEnrollmentInstallTaskBundleId")
                                    + " for dep device " + device, e);
                        } finally {
                            device.removeProperty("AppleDepEnrollmentInstallTaskBundleId");
                        }
                    }

                    returner = Response.ok(responseCmd, "application/xml").build();
                }

                device.setLastSeenDate(new Date());
                device.setLastNativeSyncDate(new Date());
                device.removeProperty("iOS auto enrolled device");
                complianceCheckerBean.checkDeviceCompliance(device);
                return returner;
            }

            if (transition == null) {
                device.setLastSeenDate(new Date());
                device.setLastNativeSyncDate(new Date());
                complianceCheckerBean.checkDeviceCompliance(device);

                if (commandResponse.getStatus() == Response.Status.OK) {
                    return Response.ok("", "application/xml").build();
                } else {
                    return Response.status(commandResponse.getStatus()).build();
                }
            }

            if (commandResponse.getSkipCalculateTransitionResult()) {
                if (commandResponse.getStatus() == Response.Status.OK) {
                    return Response.ok("", "application/xml").build();
                } else {
                    return Response.status(commandResponse.getStatus()).build();
                }

            }

            try {
                device.setLastSeenDate(new Date());
                device.setLastNativeSyncDate(new Date());
                postProcessorBean.postProcessTransition(transition, device);
            } catch (final ClientApiOperationNoRollbackException e) {
                final String errid = UUID.randomUUID().toString();
                final String msg = "could not post process " + transition + " for " + device;
                LOGGER.error("[id=" + errid + "] " + msg, e);
                errorEvent.fire(new ErrorEvent(e, new Date(), null, null,
                        device, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.OTHER, errid));

            }

            if (commandResponse.getStatus() != Response.Status.OK) {
                return Response.status(commandResponse.getStatus()).build();
            } else {
                final Transition nextTransition = preProcessorBean.findActiveTransition(device);
                if ((nextTransition != null) && preProcessorBean.isIOSMDMTransition(nextTransition)) {
                    return preProcessorBean.createResponseFromTransition(nextTransition, device);
                }
                return Response.ok("", "application/xml").build();
            }

        } finally {
            DeviceUtils.refreshManagementType(device);
            if (transition != null) {
                transitionStateHandler.handleTransitionState(transition);
            }
        }
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

}
