/*
 * Turns the results the SMC app reports for its commands into changes on the device and on the
 * command's transition. Each public method carries a ResultHandlerMethod annotation with a command
 * id and name, and SmcResultsBean collects them by reflection into a map keyed by that id. A
 * result status of zero counts as success, and any other value goes to the inherited
 * handleErrorResults. Transition-based handlers receive the transition, while triggerDalvavioApp
 * is flagged as not transition-based and receives only the device and result. Because the
 * transaction attribute is MANDATORY, every call must already run inside a transaction.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.smc.results;

import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.clientapi.CascadedNotRollbackedException;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.ClientApiError;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.CommandConstants;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.results.CommandResultHandler;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.results.ResultHandlerMethod;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.results.json.CommandResultJson;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;

import java.io.ByteArrayInputStream;
import java.io.Serializable;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Handles the command results the SMC client reports with the v3 api.
 */
@Stateless(name = "AppV3SmcCommandResultsHandler")
@TransactionAttribute(TransactionAttributeType.MANDATORY)
@Interceptors(DebugMethodCallInterceptor.class)
public class SmcCommandResultsHandler extends CommandResultHandler implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Logger.getLogger(SmcCommandResultsHandler.class);

    @ResultHandlerMethod(commandId = 1005L, commandName = "HardReset")
    public Response handleResultWipeTransition(Transition transition, Device device, CommandResultJson command) throws CascadedNotRollbackedException {
        // The status is read through the inherited getResultStatus. Zero selects the success path,
        // and every other value is passed on unchanged to handleErrorResults.
        Long resultStatus = getResultStatus(command);
        if (resultStatus == 0) {
            // The device data is reset before the transition is marked successful with progress 0
            // by "system". The reset comes first, so an exception from it leaves the transition
            // unchanged.
            DeviceUtils.resetAllDeviceData(device, ManagedState.wiped);
            transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
            LOGGER.info(device + " successfully wiped");
        } else {
            handleErrorResults(transition, device, resultStatus);
        }
        return Response.ok().build();
    }

    @ResultHandlerMethod(commandId = 1004L, commandName = "Decommission")
    public Response handleResultDecommissionTransition(Transition transition, Device device, CommandResultJson command) throws CascadedNotRollbackedException {
        Long resultStatus = getResultStatus(command);
        if (resultStatus == 0) {
            // This follows the same flow as the wipe handler. Only the managed state given to
            // resetAllDeviceData differs: decommissioned here, wiped there.
            DeviceUtils.resetAllDeviceData(device, ManagedState.decommissioned);
            transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
            LOGGER.info(device + " successfully decommissioned");
        } else {
            handleErrorResults(transition, device, resultStatus);
        }
        return Response.ok().build();
    }

    // A successful result must carry a parseable SMC profile payload.
    @ResultHandlerMethod(commandId = 1006L, commandName = "applyConfigProfile")
    public Response handleResultInstallProfileTransition(Transition transition, Device device, CommandResultJson command) throws CascadedNotRollbackedException {
        Long resultStatus = getResultStatus(command);
        if (resultStatus == 0) {
            // The payload is parsed only to prove that it is a valid SMCProfile. The parsed object
            // is discarded, and nothing from it is stored on the device.
            Serializer serializer = new Persister();
            try {
                // A null payload also ends up in the catch below, because the ByteArrayInputStream
                // constructor throws while still inside the try.
                serializer.read(SMCProfile.class, new ByteArrayInputStream(command.getCommandPayLoad()));
            } catch (Exception e) {
                // The exception leaves the method before the transition is updated, so an
                // unparseable payload never marks the transition successful.
                throw new CascadedNotRollbackedException("delivered command payload could not be parsed", e);
            }
            transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
        } else {
            handleErrorResults(transition, device, resultStatus);
        }
        return Response.ok().build();
    }

    // The reference id names the container app (SSW or SSE) the SMC was asked to trigger; a success
    // clears that app's trigger flag on the device.
    @ResultHandlerMethod(commandId = 1026L, commandName = "triggerDalvavioApp", isTransitionBasedCommand = false)
    public Response handleResultTriggerDalvavioAppCommand(Device device, CommandResultJson command)
            throws CascadedNotRollbackedException, ClientApiOperationException {
        Long resultStatus = getResultStatus(command);
        Long appConstant;
        try {
            // The reference id is parsed before the status is looked at, so even a failed result
            // needs a numeric id. For example, "ignore-results" fails to parse and gets a bad-body
            // error. That error is built with Response.ok, so the app receives HTTP 200 with the
            // error JSON as the body.
            appConstant = Long.parseLong(command.getReferenceId());
        } catch (Exception e) {
            final String message = "client side delivered wrong type of reference id, expected Long, received: \"" + command.getReferenceId() + "\"";
            LOGGER.error(message);
            throw new ClientApiOperationException(message, Response.ok(ClientApiError.buildBadBodyParameter(), MediaType.APPLICATION_JSON).build());
        }
        final String appIdentifier;
        // Only the two known constants map to an app identifier. Any other number is answered with
        // a reference-not-found error before the device is touched.
        if (CommandConstants.COMMAND_REFERENCE_ID_SSW.equals(appConstant)) {
            appIdentifier = "ssw";
        } else if (CommandConstants.COMMAND_REFERENCE_ID_SSE.equals(appConstant)) {
            appIdentifier = "sse";
        } else {
            final String message = "client side delivered unknown reference id \"" + command.getReferenceId() + "\"";
            LOGGER.error(message);
            throw new ClientApiOperationException(message, Response.ok(ClientApiError.buildReferenceNotFound(), MediaType.APPLICATION_JSON).build());
        }
        if (resultStatus == 0) {
            // The key takes the form "ssw_app.triggerNeeded" or "sse_app.triggerNeeded" and is
            // stored as a server property with the value "false".
            device.setProperty(appIdentifier + "_app.triggerNeeded", Boolean.FALSE.toString(), DevicePropertyType.server);
            LOGGER.info(device + " - " + appIdentifier + " successfully triggered");
        } else {
            // A non-zero status is only logged. The trigger flag stays as it was, and no
            // transition is involved.
            LOGGER.info(device + ": could not trigger " + appIdentifier + ", error code delivered by client was \"" + resultStatus + "\"");
        }
        return Response.ok().build();
    }

    @Override
    public Logger getLogger() {
        return LOGGER;
    }

    @Override
    public String getAppIdentifier() {
        return "smc";
    }

    // SMC profiles are applied by transitions, not tracked as assigned objects.
    @Override
    public String getAssignedObjectKey() {
        return null;
    }
}
