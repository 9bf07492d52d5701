/*
 * Handles command results reported by the SSE app. Its one result handler is for Decommission
 * (command id 1004), which it forwards to the shared container decommission handling. It also
 * supplies the app identifier and the config-profile key that the base class uses. SseResultsBean
 * builds its id-to-method map from this class's annotations, and every method here needs an
 * already active transaction.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.sse.results;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.results.CommandResultHandler;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.results.ResultHandlerMethod;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.results.json.CommandResultJson;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

import java.io.Serializable;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * MANDATORY means the container rejects any call through the bean interface made without an active
 * transaction.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.MANDATORY)
@Interceptors(DebugMethodCallInterceptor.class)
public class SseCommandResultsHandler extends CommandResultHandler implements Serializable {

    private static final long serialVersionUID = 3328820908892005352L;

    @Inject
    private Logger logger;

    @Override
    public Logger getLogger() {
        return logger;
    }

    /**
     * Found by reflection in SseResultsBean.init, so it must stay public. commandId 1004 must
     * match the Decommission command created in SseBean.createCommandList.
     */
    @ResultHandlerMethod(commandId = 1004L, commandName = "Decommission", isTransitionBasedCommand = false,
            supportedOsPlatforms = { OsPlatform.android, OsPlatform.ios, OsPlatform.windowsphone })
    public Response handleResultDecommissionCommand(Device device, CommandResultJson command) throws Exception {
        // isTransitionBasedCommand is false because SseBean creates this command from a device
        // property flag, using the device id rather than a transition id.
        return handleDecommissionDalvavioContainer(device, command);
    }

    @Override
    public String getAppIdentifier() {
        // Matches the app name SseBean passes when it fires the enrollment event.
        return "sse";
    }

    /**
     * Same key as SseBean.getAssignedObjectKey; change both together.
     */
    @Override
    public String getAssignedObjectKey(OsPlatform platform) {
        // The platform argument is ignored, so every platform shares this one key.
        return "sse config profile";
    }
}
