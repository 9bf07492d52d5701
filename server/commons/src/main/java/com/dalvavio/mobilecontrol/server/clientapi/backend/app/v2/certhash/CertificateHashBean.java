/*
 * Validates a signed certificate-hash request from a device and answers it by sending a push
 * trigger to the requesting app, not by returning data. The steps run in a fixed order: input
 * check, device load and signature check from BeanBase, then a trigger chosen from the device
 * platform and the requesting app, then the send. Every failure leaves as a
 * ClientApiOperationException that already holds the response to return, and success is a bare
 * 200.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.certhash;

import com.dalvavio.mobilecontrol.server.clientapi.app.v2.ClientApiError;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.BeanBase;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.exception.MessagingException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.messaging.Messaging;
import com.dalvavio.mobilecontrol.server.commons.messaging.TriggerMessage;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Handles a device's request for the server certificate hashes: after the request is validated the
 * requesting app is triggered (GCM for Android, app APNS for the iOS SMC), and fetches the hashes on
 * that channel.
 */
@Stateless(name = "BackendV2CertificateHashBean")
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class })
public class CertificateHashBean extends BeanBase {

    private static final long serialVersionUID = 965700377516484181L;

    private static final Logger LOGGER = Logger.getLogger(CertificateHashBean.class);

    /** The app that asks for the certificate hashes, and so is the one to trigger. */
    public enum RequestingApp {
        SMC,
        SMSEC
    }

    @Inject
    private Messaging messagingService;

    // Runs in its own new transaction, while the class default is NOT_SUPPORTED, so the device
    // lookup in loadDevice happens inside a transaction.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handleRequestCertificateHash(Long deviceId, String signature, byte[] postData, RequestingApp requestingApp)
            throws ClientApiOperationException {
        // validateInput comes first so an empty signature or body is refused before any database
        // access, and loadDevice must come before validateSignature because the client certificate
        // is read from the loaded device.
        validateInput(deviceId, signature, postData);
        Device device = loadDevice(deviceId);
        validateSignature(device, postData, signature);
        LOGGER.info("handle certificate hash request of " + requestingApp + " for " + device);

        final TriggerMessage triggerMessage;
        // On Android only SMSEC gets its own trigger, and any other value, including SMC or a null
        // requestingApp, gets the SMC trigger.
        if (device.getOs().isAndroidPlatform()) {
            triggerMessage = RequestingApp.SMSEC == requestingApp ? TriggerMessage.buildAndroidSmSecTriggerMessage(deviceId)
                    : TriggerMessage.buildAndroidSmcTriggerMessage(deviceId);
        } else if (device.getOs().isIosPlatform() && RequestingApp.SMC == requestingApp) {
            // On iOS only the SMC app is triggered, and the message type marks it as a
            // certificate-hash request.
            triggerMessage = TriggerMessage.buildIosAppTriggerMessage(deviceId, TriggerMessage.MESSAGE_TYPE_IOS_APP_CERT_HASH);
        } else {
            // Reached for iOS with SMSEC and for any platform that is neither Android nor iOS, and
            // the client sees an unauthorized error.
            Response response = Response.ok(ClientApiError.buildUnauthorized(), MediaType.APPLICATION_JSON).build();
            throw new ClientApiOperationException("could not handle certificate hash request of " + requestingApp + " for " + device
                    + ", reason: unsupported os", response);
        }
        try {
            // A failed send becomes an internal server error for the client, and the
            // MessagingException is kept as the cause.
            messagingService.sendTriggerMessage(triggerMessage);
        } catch (MessagingException e) {
            Response response = Response.ok(ClientApiError.buildInternalServerError(), MediaType.APPLICATION_JSON).build();
            throw new ClientApiOperationException("could not send certificate hash trigger for " + device, e, response);
        }
        // The success response has no body.
        return Response.ok().build();
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }
}
