/*
 * Processes a signed results request from a device in a transaction of its own. It validates the
 * input, loads the device, checks the signature and parses the body, then loads the device's
 * active transitions once and dispatches each reported command result. The command id is taken
 * from the low 64 bits of the command UUID and looked up in resultHandlers. A handler that has no
 * annotation, or whose annotation marks it as not transition-based, is invoked reflectively on
 * commandResultHandler with the device and the result; every other result goes through
 * handleTransitionBasedCommandResult, which matches its reference id against the active
 * transitions. If no result was usable, the request ends with a ClientApiOperationException
 * carrying an ok response.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.results;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.AppBean;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.ClientApiError;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.results.json.CommandResultJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.results.json.ResultsRequestJson;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.TransitionStateHandler;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.ws.rs.core.Response;

/**
 * This class basically provides the handle of ResultsRequest.
 */
public abstract class ResultsBean extends AppBean {

    /**
     * Serves both as the log message and as the exception message when no result in a request was
     * usable.
     */
    public static final String NO_VALID_COMMAND_FOUND = "neither found any active transition for transition ids in received result nor found any applied config, result request is ignored";

    @Inject
    protected MdmSystemConfiguration config;

    /**
     * Invoked after each matched transition-based result, whether its handler succeeded or not.
     */
    @Inject
    protected TransitionStateHandler transitionStateHandler;

    /**
     * Maps a command id, the low 64 bits of a command UUID, to its handler container; a missing
     * key sends the result down the transition-based path with the generic handler.
     */
    protected Map<Long, ResultsHandlerMethodContainer> resultHandlers;

    /**
     * Target of every reflective invoke and of the generic handleResultTransition call.
     */
    protected CommandResultHandler commandResultHandler;

    /**
     * Handle results delivered by a device.
     *
     * @param deviceId
     *            device id given in device object in request header
     * @param signature
     *            a signature of the message body
     * @param data
     *            the request body bytes
     * @return an ok response
     * @throws ClientApiOperationException
     *             if something went wrong, see response entity for error code
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handleResults(Long deviceId, String signature, byte[] data)
            throws ClientApiOperationException {

        this.validateInput(deviceId, signature, data);
        Device device = this.loadDevice(deviceId);
        // The signature check needs the loaded device, and the body is parsed only after the check
        // has returned.
        this.validateSignature(device, data, signature);
        ResultsRequestJson resultData = this.parseData(data, device, ResultsRequestJson.class);

        getLogger().info("validated and parsed results of " + device);

        boolean oneValidResultFound = false;

        // Loaded once and shared by every result in the request.
        List<Transition> activeTransitions = findActiveTransitions(device);

        for (CommandResultJson command : resultData.getResults()) {

            // UUID.fromString throws IllegalArgumentException on a malformed value, which is not
            // caught here; a UUID whose last two groups are 0000 and 00000000002a yields command
            // id 42.
            UUID commandUUID = UUID.fromString(command.getCommandUuid());
            Long commandId = commandUUID.getLeastSignificantBits();

            ResultsHandlerMethodContainer resultMethodContainer = this.resultHandlers.get(commandId);

            // result is not transition-based, device and command uuid is used
            // instead
            // -> call CommandResultHandler
            if (resultMethodContainer != null && resultMethodContainer.getMethod() != null
                    && (resultMethodContainer.getMethod()
                            .getAnnotation(ResultHandlerMethod.class) == null
                            || !resultMethodContainer.getMethod()
                                    .getAnnotation(ResultHandlerMethod.class)
                                    .isTransitionBasedCommand())) {

                getLogger().debug("using specific method without transition for command " + commandId);

                // Counts as valid before the call, so a handler that throws still makes the
                // request succeed.
                oneValidResultFound = true;

                Method methodFromContainer = resultMethodContainer.getMethod();

                try {

                    // Exceptions from the call are logged, and the loop moves on to the next
                    // result.
                    methodFromContainer.invoke(commandResultHandler, device, command);

                } catch (Exception e) {

                    getLogger().error("could not invoke handle method for " + device
                            + " with command " + command, e);
                }
            }
            // result is transition-based, device and transition id is used
            // instead to determine the specific handler
            // -> call this
            else {

                // Also reached when no container is registered for the id, or when the container
                // holds no method.
                if (handleTransitionBasedCommandResult(device, command, resultMethodContainer, activeTransitions)) {
                    oneValidResultFound = true;
                }
            }
        }

        if (!oneValidResultFound) {

            getLogger().info(NO_VALID_COMMAND_FOUND);
            Response response = Response.ok()
                    .build();
            // The caller receives this ok response through the exception rather than through a
            // normal return.
            throw new ClientApiOperationException(NO_VALID_COMMAND_FOUND, response);
        } else {

            getLogger().info("successfully handled and processed results of " + device);
            return Response.ok()
                    .build();
        }
    }

    /**
     * Returns true only when the reference id matched an active transition, even if its handler
     * then failed; "ignore-results" and unknown ids yield false.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    boolean handleTransitionBasedCommandResult(Device device, CommandResultJson command,
            ResultsHandlerMethodContainer resultMethodContainer, List<Transition> activeTransitions) throws ClientApiOperationException {

        boolean oneValidResultFound = false;

        String transitionIdStr = command.getReferenceId();

        if (!"ignore-results".equals(transitionIdStr)) {

            Long transitionId = null;

            try {

                // A non-numeric id throws out of handleResults with a bad body parameter error, so
                // results after it in the same request are not processed.
                transitionId = Long.parseLong(transitionIdStr);

            } catch (NumberFormatException e) {

                String error = "delivered transitionID (from request as reference_id) is not valid: "
                        + transitionIdStr;

                getLogger().error(error, e);
                Response response = Response.ok(ClientApiError.buildBadBodyParameter(), "application/json")
                        .build();
                throw new ClientApiOperationException(error, response);
            }

            Transition transition = null;

            // Linear scan; the first transition with an equal id is used.
            for (Transition activeTransition : activeTransitions) {

                if (activeTransition.getTransitionId()
                        .equals(transitionId)) {
                    transition = activeTransition;
                    break;
                }
            }

            if (transition == null) {

                getLogger().info("no active transition could be found with delivered transition id (embedded in resultData): " + transitionId);
            } else {

                oneValidResultFound = true;

                UUID commandUUID = UUID.fromString(command.getCommandUuid());
                Long commandId = commandUUID.getLeastSignificantBits();
                try {

                    if (resultMethodContainer != null && resultMethodContainer.getMethod() != null) {

                        getLogger().debug("using specific method for command " + commandId);

                        Method methodFromContainer = resultMethodContainer.getMethod();

                        try {

                            // Transition-based handlers take the transition as their first
                            // argument, followed by the device and the result.
                            methodFromContainer.invoke(commandResultHandler, transition, device,
                                    command);

                        } catch (Exception e) {

                            getLogger().error("could not invoke handle method for " + device
                                    + " with " + transition, e);

                            // A failing specific handler is recorded as a complete failure with
                            // -27, the same code used for internal errors.
                            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
                        }
                    } else {

                        try {
                            getLogger().debug("using general method for command " + commandId);
                            this.commandResultHandler.handleResultTransition(transition, device, command);

                        } catch (Exception e) {

                            getLogger().error("could not invoke general handle method for " + device
                                    + " with " + transition, e);

                            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
                        }
                    }
                } finally {

                    // Runs after either handler path, and also when the failure update in a catch
                    // block throws.
                    this.transitionStateHandler.handleTransitionState(transition);
                }
            }
        } else {
            getLogger().info("ignoring result \"" + command.getResult() + "\" for command type \"" + command.getCommand() + "\"");
        }

        return oneValidResultFound;
    }

    /**
     * Returns the map itself, not a copy.
     */
    public Map<Long, ResultsHandlerMethodContainer> getResultHandlers() {
        return resultHandlers;
    }

}
