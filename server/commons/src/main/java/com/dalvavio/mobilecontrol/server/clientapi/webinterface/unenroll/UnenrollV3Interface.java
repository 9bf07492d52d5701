package com.dalvavio.mobilecontrol.server.clientapi.webinterface.unenroll;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.unenroll.UnenrollBean;
import com.dalvavio.mobilecontrol.server.commons.exception.SynchronousRetryHandler;

import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Interface for handling unenroll requests of devices that were sent to the Device Managing Server.
 */
public abstract class UnenrollV3Interface {
    /**
     * Contains the method of unenroll for each management type
     *
     * @param deviceId  Device id
     * @param signature Signature for validation
     * @param data      Data to verify
     * @return the response of the handled unenroll request
     */
    public Response postUnenroll(Long deviceId, String signature, byte[] data) {
        // getUnenrollBean() sits inside the supplier, so the subclass is asked for its bean on
        // each retry attempt. This method has no routing annotations, and subclasses bind it by
        // overriding it.
        return SynchronousRetryHandler.processAndRetryInterfaceCall(
                () -> getUnenrollBean().handleUnenroll(deviceId, signature, data),
                getLogger(),
                true,
                "could not handle post unenroll request for device with id " + deviceId);
    }


    /**
     * Supplies the logger for the retry handler's messages about postUnenroll.
     */
    protected abstract Logger getLogger();


    protected abstract UnenrollBean getUnenrollBean();
}
