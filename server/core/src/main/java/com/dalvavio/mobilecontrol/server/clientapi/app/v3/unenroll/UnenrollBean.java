package com.dalvavio.mobilecontrol.server.clientapi.app.v3.unenroll;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.AppBean;
import com.dalvavio.mobilecontrol.server.device.Device;

import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Subclasses supply the unenroll handling and the logger; the shared request checks live in
 * loadDeviceAndValidateData.
 */
public abstract class UnenrollBean extends AppBean {

    /**
     * Handles full unenroll request for a device.
     *
     * @param deviceId  - deviceId from the device which should be removed
     * @param signature - signature which should be validated
     * @param data      - the delivered data as raw bytes
     * @return the response for the unenroll request
     * @throws ClientApiOperationException on errors
     */
    public abstract Response handleUnenroll(Long deviceId, String signature, byte[] data) throws ClientApiOperationException;

    @Override
    protected abstract Logger getLogger();

    /**
     * Order matters: the signature check needs the loaded device. The parse result is discarded,
     * so the call only makes unparseable data fail before the device is returned.
     */
    public Device loadDeviceAndValidateData(Long deviceId, String signature, byte[] data) throws ClientApiOperationException {
        // check basic input
        validateInput(deviceId, signature, data);

        // load the device
        Device device = loadDevice(deviceId);

        // check the delivered signature
        validateSignature(device, data, signature);

        // make sure the delivered data can be parsed
        parseData(data, device, UnenrollDataJson.class);

        return device;

    }


}
