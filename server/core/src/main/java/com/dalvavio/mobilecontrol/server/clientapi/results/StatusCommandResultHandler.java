/*
 * Turns the numeric result status a device reports for a command into transition state changes,
 * inside the caller's transaction. Each handler parses the status with getResultStatus. On the
 * no-error code it does its command-specific work and marks the transition successful; otherwise
 * handleErrorResults maps the status to a failure or waiting state. ResultsBean selects the three
 * annotated handlers by their commandId, and handleResultTransition serves every other command.
 * Exceptions propagate to ResultsBean, which then marks the transition failed.
 */
package com.dalvavio.mobilecontrol.server.clientapi.results;

import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.clientapi.CascadedNotRollbackedException;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.Command;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.status.StatusCommandConstants;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;

import java.io.ByteArrayInputStream;
import java.io.Serializable;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * MANDATORY makes every call fail unless the caller already runs in a transaction;
 * ResultsBean.handleResults supplies one through REQUIRES_NEW.
 */
@Stateless
@LocalBean
@TransactionAttribute(TransactionAttributeType.MANDATORY)
@Interceptors({ DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class })
public class StatusCommandResultHandler implements Serializable {
    private static final long serialVersionUID = 3329604331638972130L;

    @Inject
    private Logger logger;

    @ResultHandlerMethod(commandId = 1005, commandName = "HardReset")
    public Response handleResultWipeTransition(Transition transition, Device device, Command command) throws Exception {
        // A non-numeric status throws here, before any device data is touched, so nothing is
        // reset.
        Long resultStatus = getResultStatus(command);

        if (resultStatus == StatusCommandConstants.COMMAND_RESULT_CODE_NO_ERROR) {
            // Wipe and decommission do the same reset and differ only in the managed state
            // recorded for the device.
            DeviceUtils.resetAllDeviceData(device, ManagedState.wiped);

            // The transition is marked successful only after the reset; if the reset throws, the
            // state is left unchanged here and ResultsBean marks the transition failed.
            transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
            logger.info(device + " successfully wiped");
        } else {
            handleErrorResults(transition, device, resultStatus);
        }
        return Response.ok().build();
    }

    @ResultHandlerMethod(commandId = 1004, commandName = "Decommission")
    public Response handleResultDecommissionTransition(Transition transition, Device device, Command command)
            throws Exception {
        Long resultStatus = getResultStatus(command);

        if (resultStatus == StatusCommandConstants.COMMAND_RESULT_CODE_NO_ERROR) {
            // Same flow as the wipe handler, recording the decommissioned state instead.
            DeviceUtils.resetAllDeviceData(device, ManagedState.decommissioned);

            transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
            logger.info(device + " successfully decommissioned");
        } else {
            handleErrorResults(transition, device, resultStatus);
        }
        return Response.ok().build();
    }

    @ResultHandlerMethod(commandId = 1006, commandName = "applyConfigProfile")
    public Response handleResultInstallProfileTransition(Transition transition, Device device, Command command)
            throws Exception {
        Long resultStatus = getResultStatus(command);

        if (resultStatus == StatusCommandConstants.COMMAND_RESULT_CODE_NO_ERROR) {
            // Profile processing runs before the success update, so a payload that cannot be
            // parsed leaves the transition unmarked here, and it ends up failed through
            // ResultsBean.
            handleInstalledProfile(device, command, transition);

            transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
        } else {
            handleErrorResults(transition, device, resultStatus);
        }
        return Response.ok().build();
    }

    // Fallback for commands without an annotated handler: it records only success or an error
    // state and changes nothing on the device.
    public Response handleResultTransition(Transition transition, Device device, Command command) throws Exception {
        Long resultStatus = getResultStatus(command);

        if (resultStatus == StatusCommandConstants.COMMAND_RESULT_CODE_NO_ERROR) {
            transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
        } else {
            handleErrorResults(transition, device, resultStatus);
        }
        return Response.ok().build();
    }

    // maps the result status reported by the device to a transition error state
    private void handleErrorResults(Transition transition, Device device, Long resultStatus) {
        // Each known error status sets STATE_COMPLETELY_FAILED with its own fixed code. The codes
        // are not unique across the program: the internal-error status shares -27 with an
        // unrecognised status and with invocation failures in ResultsBean.
        if (resultStatus == StatusCommandConstants.COMMAND_RESULT_CODE_NOT_FOUND) {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -81, "system");
        } else if (resultStatus == StatusCommandConstants.COMMAND_RESULT_CODE_ERROR_GENERAL) {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -82, "system");
        } else if (resultStatus == StatusCommandConstants.COMMAND_RESULT_CODE_ERROR_CANCEL) {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -83, "system");
        } else if (resultStatus == StatusCommandConstants.COMMAND_RESULT_CODE_ERROR_OUT_OF_MEMORY) {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -68, "system");
        } else if (resultStatus == StatusCommandConstants.COMMAND_RESULT_CODE_ERROR_NOT_SUPPORTED) {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -84, "system");
        } else if (resultStatus == StatusCommandConstants.COMMAND_RESULT_CODE_ERROR_WRONG_ARGUMENT) {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -85, "system");
        } else if (resultStatus == StatusCommandConstants.COMMAND_RESULT_CODE_ERROR_ALREADY_EXIST) {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -86, "system");
        } else if (resultStatus == StatusCommandConstants.COMMAND_RESULT_CODE_ERROR_IN_USE) {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -87, "system");
        } else if (resultStatus == StatusCommandConstants.COMMAND_RESULT_CODE_ERROR_COMPLETION) {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -88, "system");
        } else if (resultStatus == StatusCommandConstants.COMMAND_RESULT_CODE_ERROR_NOT_READY) {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -89, "system");
        } else if (resultStatus == StatusCommandConstants.COMMAND_RESULT_CODE_ERROR_UNKNOWN) {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -90, "system");
        } else if (resultStatus == StatusCommandConstants.COMMAND_RESULT_CODE_ERROR_CORRUPT) {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -91, "system");
        } else if (resultStatus == StatusCommandConstants.COMMAND_RESULT_CODE_ERROR_ACCESS_DENIED) {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -92, "system");
        } else if (resultStatus == StatusCommandConstants.COMMAND_RESULT_CODE_ERROR_LOCKED) {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -93, "system");
        } else if (resultStatus == StatusCommandConstants.COMMAND_RESULT_CODE_ERROR_WRITE) {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -94, "system");
        } else if (resultStatus == StatusCommandConstants.COMMAND_RESULT_CODE_ERROR_UNKNOWN_COMMAND) {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -28, "system");
        } else if (resultStatus == StatusCommandConstants.COMMAND_RESULT_CODE_ERROR_TIMED_OUT) {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -73, "system");
        } else if (resultStatus == StatusCommandConstants.COMMAND_RESULT_CODE_ERROR_COMMAND_FAILED_MULTIPLE_TIMES) {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -95, "system");
        } else if (resultStatus == StatusCommandConstants.COMMAND_RESULT_CODE_ERROR_PERMISSION_DENIED) {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -69, "system");
        } else if (resultStatus == StatusCommandConstants.COMMAND_RESULT_CODE_ERROR_CONTAINER_COULD_NOT_BE_FOUND_OR_CREATED) {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -80, "system");
        } else if (resultStatus == StatusCommandConstants.COMMAND_RESULT_CODE_ERROR_PENDING) {
            // Pending is the one status that does not fail the transition: it moves to waiting for
            // user interaction with code 0.
            transition.updateTransitionState(TransitionState.STATE_WAITS_FOR_USER_INTERACTION, 0, "system");
        } else if (resultStatus == StatusCommandConstants.COMMAND_RESULT_CODE_ERROR_INTERNAL) {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
        } else if (resultStatus == StatusCommandConstants.COMMAND_RESULT_CODE_ERROR_CANCELLED_BY_USER) {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -70, "system");
        } else {
            // A status matching none of the constants is logged and then treated exactly like the
            // internal-error status, failing with -27.
            logger.error("delivered result status \"" + resultStatus + "\" is currently unknown and therefore marked as internal error, for " + transition);
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
        }
    }

    private Long getResultStatus(Command command) throws CascadedNotRollbackedException {
        String resultStatusStr = command.getResult();
        Long resultStatus = null;

        try {
            // Long.parseLong rejects null, non-digit and out-of-range strings with
            // NumberFormatException; for example, "42" gives 42 while "4x" fails.
            resultStatus = Long.parseLong(resultStatusStr);
        } catch (NumberFormatException e) {
            String error = "delivered resultStatus is not valid: " + resultStatusStr;
            logger.error(error, e);
            // The parse failure is rethrown instead of being mapped to a status, so the calling
            // handler stops and ResultsBean marks the transition failed with -27.
            throw new CascadedNotRollbackedException(error, e);
        }
        return resultStatus;
    }

    private void handleInstalledProfile(Device device, Command command, Transition transition)
            throws CascadedNotRollbackedException {
        // Simple XML binds the raw payload bytes to SMCProfile; any failure, including a null
        // payload reaching the stream constructor, ends in the exception below.
        Serializer serializer = new Persister();
        SMCProfile smcProfile;

        try {
            smcProfile = serializer.read(SMCProfile.class, new ByteArrayInputStream(command.getCommandPayLoad()));
        } catch (Exception e) {
            String error = "delivered command payload could not be parsed";
            logger.error(error, e);
            throw new CascadedNotRollbackedException(error, e);
        }

        // The SME section is inspected only when the transition carries this property with a value
        // BooleanParser accepts as true; otherwise a successfully parsed profile changes nothing.
        boolean containsSMESettings = BooleanParser.isValueTrue(transition
                .getPropertyValue("profileContainsSMESettings"));

        if (containsSMESettings) {
            ProfileSection smencSection = null;

            // The first section of type smencPolicy is used, and later sections of the same type
            // are ignored.
            for (ProfileSection section : smcProfile.getProfileSections()) {
                if (section.getType().equals("smencPolicy")) {
                    smencSection = section;
                    break;
                }
            }

            // Each link of the result chain is null-checked, so a missing section, result or code
            // leaves the device untouched; only a code of exactly 0 sets the property.
            if (smencSection != null && smencSection.getResult() != null && smencSection.getResult().getCode() != null
                    && 0 == smencSection.getResult().getCode().intValue()) {
                // Stored as a server-type device property; any other result code leaves an earlier
                // value of this property as it was.
                device.setProperty("SME unmanage", "0", DevicePropertyType.server);
            }
        }
    }
}
