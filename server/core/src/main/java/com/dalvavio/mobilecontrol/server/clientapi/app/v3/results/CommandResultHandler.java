/*
 * Turns command results reported by a device into server-side state changes. Each handler reads
 * the result status through getResultStatus, and the config handlers also read a reference id,
 * both through parseNumber. The handlers then update a device's assigned objects, its server
 * properties or a transition's state. Subclasses supply the logger, an app identifier and the
 * assigned-object key. That key also prefixes a second map entry, key plus " - currently
 * applying", which holds a revision sent but not yet confirmed: an apply result promotes it, and a
 * removal result clears it and may drop the assigned object from the device. Transition results
 * map client codes to transition states through handleErrorResults, and findActiveTransitions
 * queries transitions through the injected EntityManager.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.results;

import com.dalvavio.mobilecontrol.server.assignedobject.ActiveAssignedObject;
import com.dalvavio.mobilecontrol.server.assignedobject.ActiveAssignedObjectError;
import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.clientapi.CascadedNotRollbackedException;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.CommandConstants;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.results.json.CommandResultJson;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.TransitionUtils;

import java.util.List;

import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

public abstract class CommandResultHandler {

    /**
     * Container-injected persistence context; only findActiveTransitions uses it, to run its named
     * query.
     */
    @PersistenceContext
    protected EntityManager em;

    /**
     * Receives every message written by the handlers below, including the parse failures logged in
     * parseNumber.
     */
    public abstract Logger getLogger();

    /**
     * Used only inside log messages of the config handlers.
     */
    public abstract String getAppIdentifier();

    /**
     * Key of the confirmed entry in an assigned object's active map; the pending entry uses the
     * same key with " - currently applying" appended, so for a key K the handlers look up "K -
     * currently applying".
     */
    public abstract String getAssignedObjectKey();

    /**
     * The reference id of this result is a managed object revision id, matched against pending
     * revisions only; because isTransitionBasedCommand is false, ResultsBean invokes it with just
     * the device and the result.
     */
    @ResultHandlerMethod(commandId = CommandConstants.COMMAND_APPLY_APP_CONFIG, commandName = "applyAppConfig", isTransitionBasedCommand = false,
            supportedOsPlatforms = { OsPlatform.android, OsPlatform.ios, OsPlatform.windowsphone })
    public Response handleResultApplyConfigProfile(Device device, CommandResultJson command) throws Exception {

        // Both parses throw CascadedNotRollbackedException on a non-numeric value, so none of the
        // state changes below happen for a malformed result.
        Long resultStatus = getResultStatus(command);
        Long revisionId = getReferenceId(command);

        // Null when no assigned object of the device has a pending revision with this id, for
        // example after a repeated result whose pending entry was already removed.
        AssignedObject assignedObject = findAssignedObjectByRevisionId(device, revisionId);

        // new revision active
        if (resultStatus == CommandConstants.COMMAND_RESULT_CODE_NO_ERROR && assignedObject != null) {

            // Reached only when the client reported success and a pending revision matched the
            // reference id.
            getLogger().info(device + ": " + getAppIdentifier() + " successfully applied for " + assignedObject);

            // active revision is now the applying object
            String keyForApplyingObject = getAssignedObjectKey() + " - currently applying";
            // The pending entry cannot be null here, because findAssignedObjectByRevisionId only
            // returns objects whose pending entry holds a revision; reading it before the removal
            // below keeps the revision that gets promoted.
            ManagedObjectRevision active = assignedObject.getActiveAssignedObjects()
                    .get(keyForApplyingObject).getActive();
            // Moves the confirmed revision to the main key and resets any earlier error recorded
            // there to NO_ERROR.
            assignedObject.setActiveRevision(getAssignedObjectKey(), active, ActiveAssignedObjectError.NO_ERROR);
            // With the pending entry gone, a repeated result for the same revision id finds no
            // assigned object and only logs a warning.
            assignedObject.getActiveAssignedObjects()
                    .remove(keyForApplyingObject);
        }
        // no more assigned object for revision id
        else if (assignedObject == null) {

            // Every result status takes this branch when no assigned object matched, error codes
            // included, and nothing is changed.
            getLogger().warn(device + ": successfully applied app config policy, but there is no more assigned object for revision id "
                    + revisionId + ", result code delivered by client was \"" + resultStatus + "\"");
        }
        // error
        else {

            getLogger().info(device + ": could not apply config policy, error code delivered by client was \"" + resultStatus + "\"");

            // On a client error the pending entry stays in place and only the entry under the main
            // key is flagged; the revision active before stays active.
            ActiveAssignedObject activeAssignedObject = assignedObject.getActiveAssignedObjects()
                    .get(getAssignedObjectKey());

            // There is no entry under the main key when nothing was active before, and then the
            // failure is only logged.
            if (activeAssignedObject != null) { // just to be safe
                activeAssignedObject.setError(ActiveAssignedObjectError.CLIENT_COULD_NOT_APPLY);
            }
        }

        // The response is ok for every branch once the status and reference id were parsed.
        return Response.ok()
                .build();
    }

    /**
     * Here the reference id is the assigned object id rather than a revision id, so the lookup
     * goes through findAssignedObject.
     */
    @ResultHandlerMethod(commandId = CommandConstants.COMMAND_REMOVE_APP_CONFIG, commandName = "applyAppConfig", isTransitionBasedCommand = false,
            supportedOsPlatforms = { OsPlatform.android, OsPlatform.ios, OsPlatform.windowsphone })
    public Response handleResultRemoveConfigProfile(Device device, CommandResultJson command) throws Exception {

        Long resultStatus = getResultStatus(command);
        Long assignedObjectId = getReferenceId(command);

        // Null when the device no longer holds an assigned object with this id.
        AssignedObject assignedObject = findAssignedObject(device, assignedObjectId);
        String keyForApplyingObject = getAssignedObjectKey() + " - currently applying";

        // success
        if (resultStatus == CommandConstants.COMMAND_RESULT_CODE_NO_ERROR && assignedObject != null) {

            getLogger().info(device + ": " + getAppIdentifier() + " successfully applied empty policy for " + assignedObject);

            // active revision is now null
            assignedObject.setActiveRevision(getAssignedObjectKey(), null);
            // The empty policy replaces whatever revision was pending, so the pending entry is
            // dropped together with the active one.
            assignedObject.getActiveAssignedObjects()
                    .remove(keyForApplyingObject);

            // Only an object with no current assignment can be removed; one that is still assigned
            // stays even when nothing is active.
            if (assignedObject.getAssigned() == null) {

                // remove assigned object if nothing is active anymore
                boolean remove = true;
                // Scans the entries of every key, not just this handler's; a single entry holding
                // a non-null active revision keeps the object on the device.
                for (ActiveAssignedObject active : assignedObject.getActiveAssignedObjects()
                        .values()) {

                    // Null entries and entries whose active revision is null do not block removal.
                    if (active != null && active.getActive() != null) {
                        remove = false;
                        break;
                    }
                }

                if (remove) {
                    getLogger().info(device + ": remove " + assignedObject + ", because nothing is active anymore");
                    // Once removed, findAssignedObject no longer finds it, so a repeated result
                    // for the same id only logs a warning.
                    device.getAssignedObjects()
                            .remove(assignedObject);
                }
            }
        }
        // no more assigned object with the delivered id
        else if (assignedObject == null) {

            getLogger().warn(device + ": successfully applied empty config policy, but there is no more assigned object with id " + assignedObjectId
                    + ", result code delivered by client was \"" + resultStatus + "\"");
        }
        // error
        else {

            getLogger().info(device + ": could not apply empty config policy for " + getAppIdentifier() + ", error code delivered by client was \"" + resultStatus + "\"");

            ActiveAssignedObject activeAssignedObject = assignedObject.getActiveAssignedObjects()
                    .get(getAssignedObjectKey());

            if (activeAssignedObject != null) { // just to be safe
                activeAssignedObject.setError(ActiveAssignedObjectError.CLIENT_COULD_NOT_APPLY);
            }
        }

        return Response.ok()
                .build();
    }

    /**
     * Linear scan returning the first assigned object whose id equals the argument, or null;
     * equals is called on each stored id, so each assigned object of the device needs a non-null
     * id.
     */
    protected AssignedObject findAssignedObject(Device device, Long assignedObjectId) {
        for (AssignedObject obj : device.getAssignedObjects()) {
            if (obj.getAssignedObjectId()
                    .equals(assignedObjectId)) {
                return obj;
            }
        }

        return null;
    }

    /**
     * Checks only the pending entry of each assigned object, so a revision already active under
     * the main key is not found; with pending revision 12, an argument of 12 returns that object
     * and 13 returns null.
     */
    protected AssignedObject findAssignedObjectByRevisionId(Device device, Long managedObjectRevisionId) {
        for (AssignedObject assignedObject : device.getAssignedObjects()) {
            ActiveAssignedObject active = assignedObject.getActiveAssignedObjects()
                    .get(getAssignedObjectKey() + " - currently applying");
            ManagedObjectRevision revision = active != null ? active.getActive() : null;

            if (revision != null && managedObjectRevisionId.equals(revision.getManagedObjectRevisionId())) {
                return assignedObject;
            }
        }

        return null;
    }

    /**
     * No reference id is parsed for the container commands; only the status decides the outcome.
     */
    @ResultHandlerMethod(commandId = CommandConstants.COMMAND_DALVAVIO_CONTAINER_LOCK, commandName = "containerLock", isTransitionBasedCommand = false,
            supportedOsPlatforms = { OsPlatform.android, OsPlatform.ios, OsPlatform.windowsphone })
    public Response handleResultDalvavioContainerLock(Device device, CommandResultJson command) throws Exception {

        Long resultStatus = getResultStatus(command);

        if (resultStatus == CommandConstants.COMMAND_RESULT_CODE_NO_ERROR) {

            // Stored as a server-side device property; a failed lock leaves the property
            // unchanged.
            device.setProperty("dalvavioContainer_lockState", "dalvavioContainer_lockState_LOCKED", DevicePropertyType.server);

            getLogger().info(device + " - Dalvavio container successfully locked");
        } else {

            getLogger().info(device + ": could not lock Dalvavio container, error code delivered by client was \"" + resultStatus + "\"");
        }

        return Response.ok()
                .build();
    }

    @ResultHandlerMethod(commandId = CommandConstants.COMMAND_DALVAVIO_CONTAINER_UNLOCK, commandName = "containerUnlock", isTransitionBasedCommand = false,
            supportedOsPlatforms = { OsPlatform.android, OsPlatform.ios, OsPlatform.windowsphone })
    public Response handleResultDalvavioContainerUnlock(Device device, CommandResultJson command) throws Exception {

        Long resultStatus = getResultStatus(command);

        if (resultStatus == CommandConstants.COMMAND_RESULT_CODE_NO_ERROR) {

            // Overwrites the same property the lock handler sets, so the last successful lock or
            // unlock result decides its value.
            device.setProperty("dalvavioContainer_lockState", "dalvavioContainer_lockState_UNLOCKED", DevicePropertyType.server);

            getLogger().info(device + " - Dalvavio container successfully unlocked");
        } else {

            getLogger().info(device + ": could not unlock Dalvavio container, error code delivered by client was \"" + resultStatus + "\"");
        }

        return Response.ok()
                .build();
    }

    @ResultHandlerMethod(commandId = CommandConstants.COMMAND_DALVAVIO_CONTAINER_RESET_PASSWORD, commandName = "containerResetPassword", isTransitionBasedCommand = false,
            supportedOsPlatforms = { OsPlatform.android, OsPlatform.ios, OsPlatform.windowsphone })
    public Response handleResultDalvavioContainerResetPassword(Device device, CommandResultJson command) throws Exception {

        Long resultStatus = getResultStatus(command);

        if (resultStatus == CommandConstants.COMMAND_RESULT_CODE_NO_ERROR) {

            // Only a successful result writes "0" to this server property; after a failure it
            // keeps its current value.
            device.setProperty("SME reset", "0", DevicePropertyType.server);

            getLogger().info(device + " - Dalvavio container password successfully reset");
        } else {

            getLogger().info(device + ": could not reset password for Dalvavio container, error code delivered by client was \"" + resultStatus + "\"");
        }

        return Response.ok()
                .build();
    }

    /**
     * Handle commands without transition-id as reference id.
     */
    public Response handleDecommissionDalvavioContainer(Device device, CommandResultJson command)
            throws CascadedNotRollbackedException {

        // No ResultHandlerMethod annotation is on this handler; like the container handlers, it
        // reads only the status.
        Long resultStatus = getResultStatus(command);

        if (resultStatus == CommandConstants.COMMAND_RESULT_CODE_NO_ERROR) {

            // The active transitions are loaded once and the same list is passed to both reset
            // calls.
            List<Transition> activeTransitions = findActiveTransitions(device);
            // Two reset calls run in turn, differing only in their three string arguments.
            DeviceUtils.resetDalvavioContainerDeviceData(device, activeTransitions, "ssw_app.", "ssw",
                    "ssw config profile");

            DeviceUtils.resetDalvavioContainerDeviceData(device, activeTransitions, "sse_app.", "sse",
                    "sse config profile");

            // Removed only on success, so after a failed decommission the triggered flag stays
            // set.
            device.removeProperty("dalvavioContainer_decommissionTriggered");

            getLogger().info(device + " - Dalvavio Container successfully decommissioned");
        } else {

            getLogger().info(device + ": could not decommission Dalvavio Container, error code delivered by client was \"" + resultStatus + "\"");
        }

        return Response.ok()
                .build();
    }

    /**
     * Handle all results of transitions that have no specific handler method,
     * by updating the transition state.
     *
     * @throws Exception
     *             if action failed
     */
    public Response handleResultTransition(Transition transition, Device device, CommandResultJson command)
            throws Exception {

        Long resultStatus = getResultStatus(command);

        if (resultStatus == CommandConstants.COMMAND_RESULT_CODE_NO_ERROR) { // finished successfully

            // Success is recorded with code 0; ResultsBean then passes the transition to its state
            // handler.
            transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");

        } else { // failed

            // Every status other than NO_ERROR is mapped here, so this method never returns
            // without a state update.
            handleErrorResults(transition, device, resultStatus);
        }

        return Response.ok()
                .build();
    }

    /**
     * Handle all error results given back by the client.
     *
     * @param transition
     *            the transition that has failed
     * @param device
     *            the transition's device
     * @param resultStatus
     *            error code delivered by client
     */
    public void handleErrorResults(Transition transition, Device device, Long resultStatus) {

        // The first matching branch wins; each client code becomes STATE_COMPLETELY_FAILED with
        // its own negative code, for example COMMAND_RESULT_CODE_ERROR_CANCEL gives -83.
        if (resultStatus == CommandConstants.COMMAND_RESULT_CODE_NOT_FOUND) {

            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -81, "system");
        } else if (resultStatus == CommandConstants.COMMAND_RESULT_CODE_ERROR_GENERAL) {

            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -82, "system");
        } else if (resultStatus == CommandConstants.COMMAND_RESULT_CODE_ERROR_CANCEL) {

            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -83, "system");
        } else if (resultStatus == CommandConstants.COMMAND_RESULT_CODE_ERROR_OUT_OF_MEMORY) {

            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -68, "system");
        } else if (resultStatus == CommandConstants.COMMAND_RESULT_CODE_ERROR_NOT_SUPPORTED) {

            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -84, "system");
        } else if (resultStatus == CommandConstants.COMMAND_RESULT_CODE_ERROR_WRONG_ARGUMENT) {

            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -85, "system");
        } else if (resultStatus == CommandConstants.COMMAND_RESULT_CODE_ERROR_ALREADY_EXIST) {

            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -86, "system");
        } else if (resultStatus == CommandConstants.COMMAND_RESULT_CODE_ERROR_IN_USE) {

            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -87, "system");
        } else if (resultStatus == CommandConstants.COMMAND_RESULT_CODE_ERROR_COMPLETION) {

            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -88, "system");
        } else if (resultStatus == CommandConstants.COMMAND_RESULT_CODE_ERROR_NOT_READY) {

            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -89, "system");
        } else if (resultStatus == CommandConstants.COMMAND_RESULT_CODE_ERROR_UNKNOWN) {

            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -90, "system");
        } else if (resultStatus == CommandConstants.COMMAND_RESULT_CODE_ERROR_CORRUPT) {

            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -91, "system");
        } else if (resultStatus == CommandConstants.COMMAND_RESULT_CODE_ERROR_ACCESS_DENIED) {

            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -92, "system");
        } else if (resultStatus == CommandConstants.COMMAND_RESULT_CODE_ERROR_LOCKED) {

            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -93, "system");
        } else if (resultStatus == CommandConstants.COMMAND_RESULT_CODE_ERROR_WRITE) {

            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -94, "system");
        } else if (resultStatus == CommandConstants.COMMAND_RESULT_CODE_ERROR_UNKNOWN_COMMAND) {

            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -28, "system");
        } else if (resultStatus == CommandConstants.COMMAND_RESULT_CODE_ERROR_TIMED_OUT) {

            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -73, "system");
        } else if (resultStatus == CommandConstants.COMMAND_RESULT_CODE_ERROR_COMMAND_FAILED_MULTIPLE_TIMES) {

            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -95, "system");
        } else if (resultStatus == CommandConstants.COMMAND_RESULT_CODE_ERROR_PERMISSION_DENIED) {

            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -69, "system");
        } else if (resultStatus == CommandConstants.COMMAND_RESULT_CODE_ERROR_CONTAINER_COULD_NOT_BE_FOUND_OR_CREATED) {

            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -80, "system");
        } else if (resultStatus == CommandConstants.COMMAND_RESULT_CODE_ERROR_PENDING) {

            // The only non-failure mapping: a pending result moves the transition to
            // STATE_WAITS_FOR_USER_INTERACTION with code 0.
            transition.updateTransitionState(TransitionState.STATE_WAITS_FOR_USER_INTERACTION, 0, "system");
        } else if (resultStatus == CommandConstants.COMMAND_RESULT_CODE_ERROR_INTERNAL) {

            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
        } else if (resultStatus == CommandConstants.COMMAND_RESULT_CODE_ERROR_CANCELLED_BY_USER) {

            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -70, "system");
        } else { // unknown error

            // An unrecognised status is logged as an error and then recorded exactly like
            // COMMAND_RESULT_CODE_ERROR_INTERNAL, with -27.
            getLogger()
                    .error("delivered result status \"" + resultStatus + "\" is currently unknown and therefore marked as internal error, for " + transition);
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
        }
    }

    public Long getResultStatus(CommandResultJson command) throws CascadedNotRollbackedException {
        return parseNumber(command.getResult(), "resultStatus");
    }

    /**
     * Depending on the handler, the parsed value is a revision id, an assigned object id or is not
     * used at all.
     */
    public Long getReferenceId(CommandResultJson command) throws CascadedNotRollbackedException {
        return parseNumber(command.getReferenceId(), "referenceId");
    }

    public Long parseNumber(String numberStr, String fieldName) throws CascadedNotRollbackedException {

        Long numberParsed = null;

        try {
            // Long.parseLong throws NumberFormatException for null, blanks, decimals and values
            // outside the long range, so a returned value is never null; "42" gives 42, while
            // "4.2" throws.
            numberParsed = Long.parseLong(numberStr);
        } catch (NumberFormatException e) {
            String error = "delivered " + fieldName + " is not valid: " + numberStr;

            getLogger().error(error, e);
            // With fieldName "resultStatus" and input "x", the message is "delivered resultStatus
            // is not valid: x"; the original exception is kept as the cause.
            throw new CascadedNotRollbackedException(error, e);
        }

        return numberParsed;
    }

    /**
     * Find active transitions for given device.
     *
     * @param device
     *            the transitions' device
     * @return list of active transitions
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public List<Transition> findActiveTransitions(Device device) {

        // MANDATORY makes a call through the container fail when no transaction is running,
        // instead of starting a new one.
        getLogger().debug("findActiveTransitions(Device)");

        TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectByDeviceAndStatus", Transition.class);
        // param1 takes the device id and param2 the collection
        // TransitionUtils.ACTIVE_TRANSITION_STATES, so the query returns only transitions in an
        // active state.
        tq.setParameter("param1", device.getDeviceId());
        tq.setParameter("param2", TransitionUtils.ACTIVE_TRANSITION_STATES);

        return tq.getResultList();
    }

}
