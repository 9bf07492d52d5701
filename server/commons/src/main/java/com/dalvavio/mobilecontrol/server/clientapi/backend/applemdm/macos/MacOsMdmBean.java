/*
 * Receives macOS MDM check-in requests and routes each one after it is verified. It loads the
 * device and checks the request signature, parses the plist body and requires a Status. The
 * request then goes to the daemon handler when no UserID is present, or to the agent handler
 * otherwise. The handler's response object supplies the HTTP response.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.applemdm.macos;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dalvavio.mobilecontrol.server.clientapi.backend.applemdm.AbstractAppleMdmBean;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationNoRollbackException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
@LocalBean
public class MacOsMdmBean extends AbstractAppleMdmBean {

    private static final Logger LOGGER = Logger.getLogger(MacOsMdmBean.class);

    @Inject
    protected MacOsMdmDaemonSyncHandler mdmDaemonSyncHandler;

    @Inject
    protected MacOsMdmAgentSyncHandler mdmAgentSyncHandler;

    /**
     * entry point for sync resource, verifies request data validity and the signature, parses the request data,
     * tries to find out if the request comes from the system (mdm daemon) or the user (mdm agent) and response
     * accordingly
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handleMdmRequest(Long deviceId, String signature, byte[] data) throws ClientApiOperationException, ClientApiOperationNoRollbackException {
        // Verification runs before parsing, so unsigned or mismatching data is rejected before its
        // content is read.
        Device device = loadDeviceAndVerifyRequestData(deviceId, signature, data);
        getLogger().debug("process macOS mdm request for " + device);
        final NSDictionary dict = parseRequestData(data);

        NSString status = getElementFromNsDict(dict, "Status", NSString.class);
        // A request without Status cannot be classified, so it is answered with HTTP 400.
        if (status == null) {
            throw new ClientApiOperationException("could not find status in macOS mdm request from " + device,
                    Response.status(Response.Status.BAD_REQUEST).build());
        }
        MacOsMdmResponse response;
        NSString userId = getElementFromNsDict(dict, "UserID", NSString.class);
        // A missing UserID marks a device-level daemon request. When present, its string value
        // keys the per-user agent data and names the tracking component in the agent handler.
        if (userId == null) {
            response = mdmDaemonSyncHandler.handleMdmDaemonRequest(device, dict, status);
        } else {
            response = mdmAgentSyncHandler.handleMdmAgentRequest(device, dict, status, userId.toString());
        }
        // Both handlers run inside the REQUIRES_NEW transaction started for this call, which the
        // agent handler's MANDATORY attribute depends on.
        return response.getResponse();
    }

    @Override
    public Logger getLogger() {
        return LOGGER;
    }
}
