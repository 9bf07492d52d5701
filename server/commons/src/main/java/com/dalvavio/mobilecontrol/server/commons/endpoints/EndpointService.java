package com.dalvavio.mobilecontrol.server.commons.endpoints;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServiceIOException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServicePreconditionException;

/**
 * Keeps the endpoint record of a device in step with the device: created when the device is added,
 * updated on change, deleted with it.
 */
public interface EndpointService {

    void createEndpoint(Device device) throws ExternalServiceIOException, ExternalServicePreconditionException;

    void updateEndpoint(Device device) throws ExternalServiceIOException, ExternalServicePreconditionException;

    void deleteEndpoint(Device device) throws ExternalServiceIOException, ExternalServicePreconditionException;
}
