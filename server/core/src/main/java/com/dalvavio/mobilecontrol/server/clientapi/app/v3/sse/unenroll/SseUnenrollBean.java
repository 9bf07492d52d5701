/*
 * Stateless bean that completes an unenroll request for the sse container: it validates the signed
 * payload into a device, clears that device's container data and answers HTTP 200. The class
 * default suspends caller transactions, while handleUnenroll opens its own.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.sse.unenroll;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.unenroll.UnenrollBean;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.transition.Transition;

import java.io.Serializable;
import java.util.List;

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
public class SseUnenrollBean extends UnenrollBean implements Serializable {
    private static final long serialVersionUID = -3930561834658152759L;

    @Inject
    private Logger logger;

    /**
     * REQUIRES_NEW runs this in a fresh transaction that commits or rolls back apart from any
     * caller's, so the device changes below stand or fall together.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handleUnenroll(final Long deviceId, final String signature, final byte[] data) throws ClientApiOperationException {
        final Device device = loadDeviceAndValidateData(deviceId, signature, data);

        logger.info("validated and parsed post unenroll request of " + device);

        // Active transitions are looked up first because the reset needs them as input.
        final List<Transition> activeTransitions = findActiveTransitions(device);
        DeviceUtils.resetDalvavioContainerDeviceData(device,
            activeTransitions,
            "sse_app.",
            "sse",
            "sse config profile");
        // Removed after the reset, together with the other container data.
        device.removeProperty("dalvavioContainer_decommissionTriggered");

        logger.info(device + " - SSE successfully decommissioned");
        return Response.ok().build();
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }
}
