package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smsec.results;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.results.CommandResultHandler;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.results.ResultHandlerMethod;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.results.json.CommandResultJson;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.clientapi.CascadedNotRollbackedException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Runs only inside a caller's transaction (MANDATORY); the container rejects calls made without
 * one.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.MANDATORY)
@Interceptors(DebugMethodCallInterceptor.class)
public class SmSecCommandResultsHandler extends CommandResultHandler {

    private static final Logger LOGGER = Logger.getLogger(SmSecCommandResultsHandler.class);

    @Override
    public Logger getLogger() {
        return LOGGER;
    }

    /**
     * Registered under command ID 1004 by the annotation scan in SmSecResultsBean; the ID must not
     * collide with another handler method.
     */
    @ResultHandlerMethod(commandId = 1004L, commandName = "Decommission")
    public Response handleResultDecommissionTransition(Transition transition, Device device, CommandResultJson command)
            throws CascadedNotRollbackedException {

        Long resultStatus = getResultStatus(command);

        // Status 0 is success; any other value, negative ones included, goes to
        // handleErrorResults.
        if (resultStatus == 0) {

            // check if the smsec managed the whole device and should be deleted as well
            if (DeviceUtils.isSmSecPrimaryApp(device)) {
                DeviceUtils.resetAllDeviceData(device, ManagedState.decommissioned);
                transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
                eventDataEvents.fire(EventGenerator.generateUnenrollEventData(device, "smsec"));
                LOGGER.info("" + device + " successfully decommissioned");

            } else {
                // Only the SMSec part of the device data is reset here; both branches then update
                // the transition the same way and fire the same smsec unenroll event.
                DeviceUtils.resetSMSecDeviceData(device, null);
                transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
                eventDataEvents.fire(EventGenerator.generateUnenrollEventData(device, "smsec"));
                LOGGER.info("" + device + " - SMSec successfully decommissioned");
            }

            // if there are error results
        } else {
            handleErrorResults(transition, device, resultStatus);
        }

        // Returns 200 OK for both success and error statuses.
        return Response.ok().build();
    }

    /**
     * Returns a short string that identifies the app handled by this class.
     *
     * @return The app identifier defined by the class
     */
    @Override
    public String getAppIdentifier() {
        // Same literal as the app name passed to generateUnenrollEventData above.
        return "smsec";
    }

    /**
     * Returns the key of the object assigned to the device of the given platform.
     *
     * @param platform The platform to look up the object
     * @return The object key of the currently assigned object for the given platform and app
     */

    @Override
    public String getAssignedObjectKey(OsPlatform platform) {
        // The platform argument is ignored; every platform maps to the same key.
        return "smsec config profile";
    }

}
