/*
 * Processes a batch of command results reported by a client device. The request is validated, the
 * device loaded, the signature checked and the body parsed into individual results. Each result is
 * routed by the command id taken from its UUID. It goes either to a reflective handler that needs
 * no transition, or to the transition path, which finds the device's active transition, runs a
 * specific or general handler and then passes the transition to the TransitionStateHandler.
 * Subclasses must fill resultHandlers and commandResultHandler before requests arrive. After
 * routing, a compliance check runs and its result is published as an event.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.results;

import com.dalvavio.mobilecontrol.server.clientapi.app.v3.results.ResultsHandlerMethodContainer;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.AppBean;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.ClientApiError;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.results.json.CommandResultJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.results.json.ResultsRequestJson;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceChecker;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCheckerResult;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceEvent;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.exception.ComplianceCheckException;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * client api bean which handles reported command results from client
 */
public abstract class ResultsBean extends AppBean
{
    /**
     * Used both as the log text and as the exception message when a request yields no counted
     * result.
     */
    public static final String NO_VALID_COMMAND_FOUND= "neither found any active transition for transition ids in received result nor found any applied config, result request is ignored";

    @Inject
    protected MdmSystemConfiguration config;

    /**
     * Receives every transition matched in handleTransitionBasedCommandResult, whether its handler
     * succeeded or failed.
     */
    @Inject
    protected TransitionStateHandler transitionStateHandler;

    /*methods annotated with @see {@link ResultHandlerMethod}*/
    protected Map<Long, ResultsHandlerMethodContainer> resultHandlers;

    /* bean which handles @see {@link ResultHandlerMethod} methods*/
    protected CommandResultHandler commandResultHandler;
    /**
     * Handle result of transitions and signal the result to the
     * {@link TransitionStateHandler}
     * 
     * @param deviceId
     * @param signature
     * @param data
     * @return see {@link Response}
     * @throws ClientApiOperationException
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handleResults(Long deviceId, String signature, byte[] data) throws ClientApiOperationException {
        validateInput(deviceId, signature, data);

        Device device = loadDevice(deviceId);

        // The signature is checked on the raw bytes before parsing, so the body is only
        // interpreted once it is verified.
        validateSignature(device, data, signature);

        ResultsRequestJson resultData = parseData(data, device, ResultsRequestJson.class);
        getLogger().info("validated and parsed results of " + device);
        boolean oneValidResultFound = false;
        // Loaded once and reused for every result in the loop below rather than queried per
        // result.
        List<Transition> activeTransitions = findActiveTransitions(device);

        // 2. handle the reported results
        for (CommandResultJson command : resultData.getResults()) {
            UUID commandUUID = UUID.fromString(command.getCommandUuid());
            // The handler key is the low 64 bits of the command UUID; e.g.
            // 00000000-0000-0000-0000-0000000003ed gives 0x3ed = 1005, the HardReset id. A
            // malformed UUID makes UUID.fromString throw IllegalArgumentException, which is not
            // caught here.
            Long commandId = commandUUID.getLeastSignificantBits();
            ResultsHandlerMethodContainer resultMethodContainer = resultHandlers.get(commandId);
            // Takes the non-transition path only when a handler method exists and its
            // ResultHandlerMethod annotation is absent or has isTransitionBasedCommand false;
            // every other case, including no registered handler, goes to the transition path.
            if (resultMethodContainer != null && resultMethodContainer.getMethod() != null &&
                (resultMethodContainer.getMethod().getAnnotation(ResultHandlerMethod.class) == null
                   || resultMethodContainer.getMethod().getAnnotation(ResultHandlerMethod.class).isTransitionBasedCommand()==false)) {
                getLogger().debug("using specific method without transition for command " + commandId);
                // Counted as valid before the call, so a handler that throws still keeps the
                // request from being rejected.
                oneValidResultFound = true;
                Method methodFromContainer = resultMethodContainer.getMethod();
                try {
                    // Non-transition handlers are invoked with two arguments (device, command);
                    // any exception, including one thrown by the handler itself, is only logged.
                    methodFromContainer.invoke(commandResultHandler, device, command);
                } catch (Exception e) {
                    getLogger().error("could not invoke handle method for " + device + " with command " + command, e);
                    // TODO: do we want to throw an exception for the complete
                    // result?
                }
                continue;
            }
            // Only results whose reference id matched an active transition are counted here.
            if ( handleTransitionBasedCommandResult(device, command, resultMethodContainer, activeTransitions)) {
                oneValidResultFound = true;
            }
        }
        if ( !oneValidResultFound) {
            getLogger().info(NO_VALID_COMMAND_FOUND);
            Response response = Response.ok().build();
            // The exception carries a 200 OK response rather than an error body.
            throw new ClientApiOperationException(NO_VALID_COMMAND_FOUND, response);
        }

        // 3. persist results, send events and initiate compliance check
        ComplianceChecker checker = new ComplianceChecker(systemProperties.isCentralBackend());
        try {
            ComplianceCheckerResult complianceResult = checker.checkDevice(device);
            // Writes pending changes made by the result handlers and the check to the database
            // before observers of the compliance event run.
            em.flush();
            complianceCheckEvent.fire(new ComplianceEvent(complianceResult, device));
        } catch (ComplianceCheckException e) {
            // A random id ties the log line to the ErrorEvent; the failure is reported but the
            // request still ends with 200 OK.
            String errid = UUID.randomUUID().toString();
            String msg = "could not check compliance for ";
            getLogger().error("[id=" + errid + "] " + msg + device);
            errorEvent.fire(new ErrorEvent(e, new Date(), device.getCustomer().getName(), null, device, ErrorEvent.Severity.HIGH,
                "could not check compliance for " + device, ErrorEvent.ErrorCategory.COMPLIANCE_CHECK, errid));
        }
        getLogger().info("successfully handled and processed results of " + device);

        return Response.ok().build();
    }

    /**
     * 
     * check for successfully delivered transition ids.
     * handle the delivered command results for successfully delivered and
     * performed transitions
     * 
     * @param device
     * @param command
     * @param resultMethodContainer
     * @param activeTransitions
     * @throws ClientApiOperationException
     * @return true if device has delivered a transition based command result
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    boolean handleTransitionBasedCommandResult(Device device, CommandResultJson command,
                                               ResultsHandlerMethodContainer resultMethodContainer, List<Transition> activeTransitions)
        throws ClientApiOperationException {
        // Returns false for ignored or unmatched results and true once an active transition
        // matches, whatever the handler's outcome.
        boolean oneValidResultFound=false;
        String transitionIdStr = command.getReferenceId();

        // Results carrying the ignore marker are logged and not counted.
        if (CommandResultJson.REFERENCE_ID_IGNORE_RESULTS.equals(transitionIdStr)) {
            getLogger().info("ignoring result \"" + command.getResult() + "\" for command type \"" + command.getCommand() + "\"");
            return oneValidResultFound;
        }
        Long transitionId = null;
        try {
            // A non-numeric reference id throws out of the whole request, so results later in the
            // batch are not processed.
            transitionId = Long.parseLong(transitionIdStr);
        } catch (NumberFormatException e) {
            String error = "delivered transitionID (from request as reference_id) is not valid: " + transitionIdStr;
            getLogger().error(error + ": " + e.getMessage());
            Response response = Response.ok(ClientApiError.buildBadBodyParameter(), MediaType.APPLICATION_JSON).build();
            throw new ClientApiOperationException(error, response);
        }

        // look up the reported transition among the active transitions of the device
        Transition transition = null;
        // Linear search by id; the first matching transition is used.
        for (Transition activeTransition : activeTransitions) {
            if (activeTransition.getTransitionId().equals(transitionId)) {
                transition = activeTransition;
                break;
            }
        }
        if (transition == null) {
            // no valid transition could be found -> transition id not(anymore)
            // known by system, maybe there was already another report with same
            // transition id and an error occured, which moves the transition
            // into the final error state -> ignore transition
            getLogger().info("no active transition could be found with delivered transition id (embedded in resultData): " + transitionId);
            return oneValidResultFound;
        }
        oneValidResultFound=true;
        UUID commandUUID = UUID.fromString(command.getCommandUuid());
        Long commandId = commandUUID.getLeastSignificantBits();
        try {
            // A registered method is invoked whether or not its annotation marks it transition
            // based, with arguments (transition, device, command).
            if (resultMethodContainer != null && resultMethodContainer.getMethod() != null) {
                getLogger().debug("using specific method for command " + commandId);
                Method methodFromContainer = resultMethodContainer.getMethod();
                try {
                    methodFromContainer.invoke(commandResultHandler, transition, device, command);
                } catch (Exception e) {
                    getLogger().error("could not invoke handle method for " + device + " with " + transition, e);
                    // Any handler failure, including exceptions the handler throws, moves the
                    // transition to completely failed with code -27 set by system.
                    transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
                }
            } else {
                try {
                    // if there has not been annotated any method to process the
                    // results general method is used
                    getLogger().debug("using general method for command " + commandId);
                    commandResultHandler.handleResultTransition(transition, device, command);
                } catch (Exception e) {
                    getLogger().error("could not invoke general handle method for " + device + " with " + transition, e);
                    transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
                }
            }
        } finally {
            // Runs in finally so the state handler sees the transition even if a state update
            // above throws.
            transitionStateHandler.handleTransitionState(transition);
        }
        return oneValidResultFound;
    }

    /**
     * Returns the map held by this bean, not a copy.
     */
    public Map<Long, ResultsHandlerMethodContainer> getResultHandlers() {
        return resultHandlers;
    }
}
