/*
 * Shared v3 status logic for subclasses that supply their own logger and StatusBean through two
 * abstract hooks. This class carries no JAX-RS annotations. On a non-central backend, postStatus
 * first looks up the device's central export mapping and answers "device migrated" instead of
 * processing when the device has been exported. Otherwise, and always for getServerInformation,
 * the request goes to the bean through SynchronousRetryHandler.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.status;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.ClientApiError;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.status.StatusBean;
import com.dalvavio.mobilecontrol.server.commons.centralexport.devicemapping.CentralExportDeviceMapping;
import com.dalvavio.mobilecontrol.server.commons.centralexport.devicemapping.CentralExportDeviceMappingDAO;
import com.dalvavio.mobilecontrol.server.commons.centralexport.devicemapping.CentralExportDeviceState;
import com.dalvavio.mobilecontrol.server.commons.exception.SynchronousRetryHandler;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;

import java.util.Optional;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

public abstract class StatusV3Interface {

    @Inject
    private CentralExportDeviceMappingDAO deviceMappingDAO;

    @Inject
    private SystemProperties systemProperties;

    /**
     * Called on each request, so failures are logged under the concrete subclass.
     */
    protected abstract Logger getLogger();

    protected abstract StatusBean getStatusBean();

    /**
     * Handles a status post request of a device.
     *
     * @param deviceId  the device id
     * @param signature the signature header
     * @param data      the signed json document
     * @return a response
     */
    public Response postStatus(Long deviceId,
                               String signature,
                               byte[] data) {

        // On the central backend the mapping is never consulted, so every status post is
        // processed.
        if (!systemProperties.isCentralBackend()) {
            Optional<CentralExportDeviceMapping> deviceMapping;

            // An empty result means the device was never exported, and its post is processed
            // normally.
            deviceMapping = deviceMappingDAO.getByDeviceIdOpt(deviceId);

            // devices already exported to central get a "device migrated" answer instead of being processed
            if (deviceMapping.isPresent() && !CentralExportDeviceState.WAITING_FOR_CENTRAL_SYNC.equals(deviceMapping.get().getDeviceState())) {
                // Answered as 200 OK with a JSON error body, not an error status. A device whose
                // mapping is still WAITING_FOR_CENTRAL_SYNC skips this and is processed locally.
                return Response.ok(ClientApiError.buildDeviceMigrated(), "application/json").build();
            }
        }

        return SynchronousRetryHandler.processAndRetryInterfaceCall(
                () -> getStatusBean().handlePostStatusRequest(deviceId, signature, data),
                getLogger(),
                true,
                "could not handle post status for device with id " + deviceId);
    }

    /**
     * Has no migration check, so a migrated device still receives server information.
     */
    public Response getServerInformation(Long deviceId,
                                         String signature,
                                         byte[] data) {

        return SynchronousRetryHandler.processAndRetryInterfaceCall(
                () -> getStatusBean().handlePostServerInformationRequest(deviceId, signature, data),
                getLogger(),
                true, "could not handle post request on serverinformation resource for device with id "
                        + deviceId);
    }
}
