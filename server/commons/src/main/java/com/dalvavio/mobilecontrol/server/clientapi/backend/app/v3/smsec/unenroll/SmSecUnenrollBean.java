/*
 * Handles an SMSec unenroll request in a transaction of its own. The device is loaded and the
 * signed payload validated before anything is changed. Its active transitions are then looked up
 * and handed, together with the device, to the shared SMSec reset. The method answers with an
 * empty success response, and the logger it uses is also exposed to the base class.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smsec.unenroll;

import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.unenroll.UnenrollBean;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;

import java.io.Serializable;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * By default the class runs without a transaction; only handleUnenroll opens one.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class SmSecUnenrollBean extends UnenrollBean implements Serializable {

    private static final long serialVersionUID = -7959857312554656244L;

    @Inject
    private Logger logger;

    /**
     * REQUIRES_NEW suspends any caller transaction, so the reset commits or rolls back on its own,
     * independent of the caller.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handleUnenroll(Long deviceId, String signature, byte[] data) throws ClientApiOperationException {

        // Validation comes before any lookup or reset, so a request rejected here has changed
        // nothing.
        Device device = loadDeviceAndValidateData(deviceId, signature, data);

        logger.info("validated and parsed post unenroll request of " + device);

        // Active transitions are looked up first because the reset takes them as input.
        List<Transition> activeTransitions = findActiveTransitions(device);

        // The reset runs inside this method's new transaction, so a runtime failure here rolls
        // back every change made during the request.
        DeviceUtils.resetSMSecDeviceData(device, activeTransitions);

        // Success returns 200 with an empty body.
        return Response.ok().build();
    }

    /**
     * Supplies the injected logger to logging done in the base class.
     */
    @Override
    protected Logger getLogger() {
        return logger;
    }

}
