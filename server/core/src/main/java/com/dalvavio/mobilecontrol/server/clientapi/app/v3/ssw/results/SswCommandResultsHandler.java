/*
 * Result handler for the ssw app. It supplies the app identifier and assigned-object key that the
 * inherited logic asks for, and it exposes one annotated handler that SswResultsBean discovers by
 * reflection. MANDATORY requires callers to already hold a transaction.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.ssw.results;

import com.dalvavio.mobilecontrol.server.clientapi.app.v3.CommandConstants;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.results.CommandResultHandler;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.results.ResultHandlerMethod;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.results.json.CommandResultJson;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.io.Serializable;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * results handler
 *
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.MANDATORY)
@Interceptors(DebugMethodCallInterceptor.class)
public class SswCommandResultsHandler extends CommandResultHandler implements Serializable {
    private static final long serialVersionUID = -5797119693172481000L;
    @Inject
    private Logger logger;

    @Override
    public Logger getLogger() {
        return logger;
    }

    /**
     * Registered under COMMAND_DECOMMISSION for Android, iOS and Windows Phone, and not tied to a
     * transition. The work is delegated entirely to the inherited
     * handleDecommissionDalvavioContainer, and any exception propagates.
     */
    @ResultHandlerMethod(commandId = CommandConstants.COMMAND_DECOMMISSION,
        commandName = "Decommission",
        isTransitionBasedCommand = false,
        supportedOsPlatforms = {OsPlatform.android, OsPlatform.ios, OsPlatform.windowsphone})
    public Response handleResultDecommissionCommand(final Device device, final CommandResultJson command) throws Exception {
        return handleDecommissionDalvavioContainer(device, command);
    }

    /**
     * Returns the constant app identifier the base class asks for.
     */
    @Override
    public String getAppIdentifier() {
        return "ssw";
    }

    /**
     * Returns the constant key of the assigned object for this app.
     */
    @Override
    public String getAssignedObjectKey() {
        return "ssw config profile";
    }
}
