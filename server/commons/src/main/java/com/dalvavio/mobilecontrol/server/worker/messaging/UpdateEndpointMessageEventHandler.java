/*
 * Reacts to UpdateEndpointMessage CDI events by having the injected basic EndpointService update
 * the endpoint of the device named in the message. The handler loads the device through DeviceDAO,
 * passing the deviceProperties metamodel attribute along with the ID, and then walks from the
 * device to its group and customer. A message with no device ID, or one whose customer is
 * disabled, returns without calling the endpoint service. Checked exceptions declared by the
 * handler pass straight back to whoever fired the event.
 */
package com.dalvavio.mobilecontrol.server.worker.messaging;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceDAO;
import com.dalvavio.mobilecontrol.server.commons.device.Device_;
import com.dalvavio.mobilecontrol.server.commons.endpoints.BasicEndpointService;
import com.dalvavio.mobilecontrol.server.commons.endpoints.EndpointService;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServiceIOException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServicePreconditionException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.messaging.UpdateEndpointMessage;

import java.io.Serializable;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.event.Observes;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

@ApplicationScoped
@Interceptors(DebugMethodCallInterceptor.class)
public class UpdateEndpointMessageEventHandler implements Serializable{

    private static final long serialVersionUID = -6828853301427319925L;

    private static final Logger LOGGER = Logger.getLogger(UpdateEndpointMessageEventHandler.class);

    @Inject
    private DeviceDAO deviceDAO;

    @Inject
    @BasicEndpointService
    private EndpointService endpointService;

    /**
     * Handles UpdateEndpointMessages as CDI Observer. Loads the {@code Device} object from the DeviceID
     * specified in the message and finally performs the endpoint update atom, unless the customer is disabled.
     *
     * @param updateEndpointMessage the received {@link UpdateEndpointMessage}
     * @throws ExternalServiceIOException
     * @throws PersistenceOperationException
     * @throws ObjectNotFoundException
     * @throws ExternalServicePreconditionException
     */
    public void handleUpdateEndpointMessageEvent(@Observes UpdateEndpointMessage updateEndpointMessage)
            throws ExternalServiceIOException, PersistenceOperationException,
            ObjectNotFoundException, ExternalServicePreconditionException {
        LOGGER.debug("Handling " + updateEndpointMessage);

        // A null device ID returns at once, before any lookup; the log line calls this consuming
        // the message.
        if(updateEndpointMessage.getDeviceId() == null) {
            LOGGER.info("DeviceId is missing, consuming message without making changes");
            return;
        }

        // Device_.deviceProperties is the JPA metamodel attribute handed to the DAO with the ID;
        // the device group and customer are read from the result just below.
        Device device = deviceDAO.getById(updateEndpointMessage.getDeviceId(), Device_.deviceProperties);

        // The disabled check runs before any external call, so a disabled customer never reaches
        // updateEndpoint.
        if(device.getDeviceGroup().getCustomer().getDisabled()) {
            LOGGER.info("Customer is disabled, consuming message without making changes");
            return;
        }

        // Any exception thrown by the endpoint update is not caught here and leaves the observer
        // method.
        endpointService.updateEndpoint(device);
    }
}
