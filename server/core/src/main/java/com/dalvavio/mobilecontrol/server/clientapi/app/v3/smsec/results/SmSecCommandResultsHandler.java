/*
 * Processes the results a device reports for SMSec commands, inside the caller's transaction.
 * MANDATORY means a transaction must already be running. SmSecResultsBean finds the methods tagged
 * with ResultHandlerMethod and selects one by command id. The decommission handler either resets
 * the SMSec data and marks the transition successful, or hands the status to the inherited error
 * handling. The app identifier and assigned object key identify SMSec to the shared base class.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.smsec.results;

import com.dalvavio.mobilecontrol.server.clientapi.app.v3.CommandConstants;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.results.CommandResultHandler;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.results.ResultHandlerMethod;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.results.json.CommandResultJson;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;

import java.io.Serializable;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.MANDATORY)
@Interceptors(DebugMethodCallInterceptor.class)
public class SmSecCommandResultsHandler extends CommandResultHandler implements Serializable {

    private static final long serialVersionUID = 4223912574415190179L;

    @Inject
    private Logger logger;

    @Override
    public Logger getLogger() {
        return logger;
    }

    @ResultHandlerMethod(commandId = CommandConstants.COMMAND_DECOMMISSION, commandName = "Decommission")
    public Response handleResultDecommissionTransition(Transition transition, Device device, CommandResultJson command) throws Exception {

        Long resultStatus = getResultStatus(command);
        // Only the no-error code counts as success; every other status goes to handleErrorResults.
        // In both cases the client gets an empty 200 response.
        if (resultStatus.longValue() == CommandConstants.COMMAND_RESULT_CODE_NO_ERROR) {

            // Resets the SMSec data before the transition is marked successful, so both changes
            // land in the caller's transaction.
            DeviceUtils.resetSMSecDeviceData(device, null);

            transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
            logger.info(device + " - SMSec successfully decommissioned");
        } else {
            handleErrorResults(transition, device, resultStatus);
        }

        return Response.ok().build();
    }

    @Override
    public String getAppIdentifier() {
        // Identifies this app to the inherited result handling.
        return "smsec";
    }

    @Override
    public String getAssignedObjectKey() {
        // The same key that SmSecBean returns, so both beans refer to the same entry for the SMSec
        // configuration profile.
        return "smsec config profile";
    }
}
