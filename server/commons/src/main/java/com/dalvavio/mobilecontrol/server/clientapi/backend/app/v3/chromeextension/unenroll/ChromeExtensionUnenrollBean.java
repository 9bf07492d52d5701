/*
 * Refuses Chrome extension unenrolment after the usual request checks. handleUnenroll validates
 * the input, loads the device and verifies the extension's signature, in that order. It then
 * throws ClientApiOperationException with a 200 JSON method-not-acceptable body, so it never
 * returns normally.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.chromeextension.unenroll;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.ClientApiError;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.unenroll.UnenrollBean;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Stand-in for the Chrome extension's unenrolment backend, which this server does not hold: a request is checked
 * like every app request and then answered "method not acceptable".
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class ChromeExtensionUnenrollBean extends UnenrollBean {

    private static final Logger LOGGER = Logger.getLogger(ChromeExtensionUnenrollBean.class);

    /**
     * REQUIRES_NEW overrides the class default NOT_SUPPORTED, so the checks run in a fresh
     * container transaction and any caller transaction is suspended.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handleUnenroll(Long deviceId, String signature, byte[] data) throws ClientApiOperationException {
        validateInput(deviceId, signature, data);
        Device device = loadDevice(deviceId);
        // The signature is verified against the loaded device, so loading must come first. Only
        // requests past this check reach the refusal below.
        signatureService.validateChromeExtensionSignature(device, data, signature);
        LOGGER.info("no Chrome extension backend on this server, refusing the unenrolment of " + device);
        throw new ClientApiOperationException("no Chrome extension backend on this server",
                Response.ok(ClientApiError.buildMethodNotAcceptable(), MediaType.APPLICATION_JSON).build());
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }
}
