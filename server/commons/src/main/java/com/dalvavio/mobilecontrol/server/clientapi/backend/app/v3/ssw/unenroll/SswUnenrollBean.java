/*
 * Handles an ssw app unenroll request for one device. It validates the signed request data and
 * loads the device, then finds the device's active transitions and resets the device's ssw app
 * container data with them. Finally it clears the decommission flag and answers 200. The class
 * runs without a transaction, and only handleUnenroll opens one of its own.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.ssw.unenroll;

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
 * Implementation and entrypoint for the removal of a given
 * devices Ssw app.
 * 
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class })
public class SswUnenrollBean extends UnenrollBean implements Serializable {

    private static final long serialVersionUID = 3275164559047585991L;

    @Inject
    private Logger logger;

    // With REQUIRES_NEW, each unenroll gets its own transaction, which commits when this method
    // returns; any caller transaction stays suspended.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @Override
    public Response handleUnenroll(Long deviceId, String signature, byte[] data) throws ClientApiOperationException {
        // If validation fails and an exception is thrown, none of the steps below run and the
        // device is left unchanged.
        Device device = loadDeviceAndValidateData(deviceId, signature, data);
        logger.info("validated and parsed post unenroll request of " + device);

        List<Transition> activeTransitions = findActiveTransitions(device);

        DeviceUtils.resetDalvavioContainerDeviceData(device, activeTransitions, "ssw_app.",
                "ssw", "ssw config profile");

        // Reset the decommission flag
        device.removeProperty("dalvavioContainer_decommissionTriggered");
        logger.info(device + " - SSW successfully decommissioned");

        return Response.ok().build();
    }

    @Override
    protected Logger getLogger() {
        return this.logger;
    }
}
