package com.dalvavio.mobilecontrol.server.onpremimpl.endpoints;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.endpoints.BasicEndpointService;
import com.dalvavio.mobilecontrol.server.commons.endpoints.EndpointService;

import java.io.Serializable;

import javax.enterprise.context.ApplicationScoped;

/**
 * On premises there are no cloud endpoints of devices (see MessagingImpl.sendUpdateEndpointMessage), so creating,
 * updating and deleting one does nothing.
 */
@ApplicationScoped
@BasicEndpointService
public class EndpointServiceOnPremDummyImpl implements EndpointService, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public void createEndpoint(Device device) {
        // NOP
    }

    @Override
    public void updateEndpoint(Device device) {
        // NOP
    }

    @Override
    public void deleteEndpoint(Device device) {
        // NOP
    }

}
