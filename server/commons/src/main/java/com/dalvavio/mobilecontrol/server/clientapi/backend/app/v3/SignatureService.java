package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * Checks the signature a device's app sends with a request: the app bean's check (the SHA-256 hash of the data,
 * encrypted with the key of the certificate the app was enrolled with), for the callers that are no app bean.
 */
@Stateless
@Interceptors(DebugMethodCallInterceptor.class)
public class SignatureService extends AppBean {

    private static final Logger LOGGER = Logger.getLogger(SignatureService.class);

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void validateSignature(Device device, byte[] data, String signature) throws ClientApiOperationException {
        super.validateSignature(device, data, signature);
    }

    /**
     * The Chrome extension signs like the apps, with the certificate it was enrolled with.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void validateChromeExtensionSignature(Device device, byte[] data, String signature)
            throws ClientApiOperationException {
        super.validateSignature(device, data, signature);
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }
}
