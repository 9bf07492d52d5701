/*
 * Gives an Android device that has a user the Google authentication token for its EMM managed
 * account. The request method validates input, loads the device, checks its signature and rejects
 * devices that are not Android or have no user. It then asks the injected AFW connection manager
 * for the token and wraps it in JSON. Failures leave as ClientApiOperationException carrying a
 * prebuilt 200 JSON error response.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.afw;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.AppBean;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.ClientApiError;
import com.dalvavio.mobilecontrol.server.commons.afw.AndroidForWorkConnectionManager;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;

import java.io.IOException;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.json.Json;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Hands an Android device the Google authentication token of its EMM managed AFW user, with which
 * the device adds the managed Google account.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class AfwBean extends AppBean {

    private static final Logger LOGGER = Logger.getLogger(AfwBean.class);

    @Inject
    private AndroidForWorkConnectionManager afwConnectionManager;

    /**
     * @return 200 with {"token": ...}; a device that is no Android device or has no user, or whose user or
     *         customer is not set up for EMM managed AFW accounts gets method-not-acceptable
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Response generateAfwAuthenticationToken(Long deviceId, String signature, byte[] data) throws ClientApiOperationException {
        // The order matters: the signature is checked against the loaded device, and the device is
        // loaded only after the raw input has been validated.
        validateInput(deviceId, signature, data);
        Device device = loadDevice(deviceId);
        validateSignature(device, data, signature);

        // Runs only after the signature check, so an unsigned request learns nothing about the
        // device. It also keeps a null user from reaching getUserId below.
        if (!device.getOs().isAndroidPlatform() || device.getUser() == null) {
            throw new ClientApiOperationException("could not generate afw authentication token for " + device
                    + " because it is no android device or has no user",
                    Response.ok(ClientApiError.buildMethodNotAcceptable(), MediaType.APPLICATION_JSON).build());
        }
        String token;
        try {
            token = afwConnectionManager.generateEmmManagedUserAccountAuthenticationToken(device.getUser().getUserId(),
                    device.getDeviceGroup().getCustomer().getCustomerId());
        } catch (IllegalArgumentException e) {
            throw new ClientApiOperationException("could not generate afw authentication token for " + device + ": " + e.getMessage(),
                    Response.ok(ClientApiError.buildMethodNotAcceptable(), MediaType.APPLICATION_JSON).build());
        } catch (IOException e) {
            // I/O failures are logged here with their cause, and the error response is built from
            // this fixed message only, not from the cause's text.
            String msg = "could not generate afw authentication token for " + device;
            LOGGER.error(msg, e);
            throw new ClientApiOperationException(msg, e,
                    Response.ok(ClientApiError.buildInternalServerError(msg), MediaType.APPLICATION_JSON).build());
        }
        LOGGER.info("generated afw authentication token for " + device);
        // The JSON builder escapes the token as a string value, so a token abc yields
        // {"token":"abc"} with status 200.
        return Response.ok(Json.createObjectBuilder().add("token", token).build().toString(), MediaType.APPLICATION_JSON).build();
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }
}
