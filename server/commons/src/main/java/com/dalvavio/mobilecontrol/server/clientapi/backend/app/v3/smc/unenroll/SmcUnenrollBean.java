/*
 * Ties the inherited unenroll flow to the SMC app. handleUnenroll first has the parent load the
 * device and check the signature and data, then hands that device to the parent's complete-device
 * unenroll under the app name "smc". The parent logs through getLogger, which returns the injected
 * logger.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.unenroll;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.unenroll.UnenrollBean;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;

import java.io.Serializable;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Unenroll request of the SMC app: the whole device is decommissioned. By default the class runs
 * without a transaction; only handleUnenroll opens one.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class SmcUnenrollBean extends UnenrollBean implements Serializable {

    private static final long serialVersionUID = 1L;

    @Inject
    private Logger logger;

    /**
     * REQUIRES_NEW suspends any caller transaction, so this unenroll commits or rolls back on its
     * own.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handleUnenroll(Long deviceId, String signature, byte[] data) throws ClientApiOperationException {
        Device device = loadDeviceAndValidateData(deviceId, signature, data);
        return handleUnenrollCompleteDevice(device, "smc");
    }

    /**
     * Gives the parent class the injected logger.
     */
    @Override
    protected Logger getLogger() {
        return logger;
    }
}
