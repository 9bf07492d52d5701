/*
 * Base class for iOS MDM request handlers; subclasses supply the logger and entity manager that
 * every step here uses. A handler first calls loadDeviceAndVerifyRequestData, which checks the
 * inputs, loads the device and verifies the signature in that order, and then calls
 * parseRequestData to read the plist body. Each failure becomes a ClientApiOperationException
 * carrying an HTTP response. Missing input or an unparsable body gives 400, a persistence error
 * gives 500, and an unknown device or one that is neither managed nor enrolling gives 401.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.iosmdm;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.Device_;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.iosmdm.IOSMDMTools;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityGraph;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

public abstract class AbstractIOSMDMBean {

    /**
     * Abstract method to get the logger from the sub class
     *
     * @return the logger which should be used for debug messages of this class
     */
    protected abstract Logger getLogger();

    /**
     * Abstract method to get the entity manager from the sub class
     *
     * @return the entity manager which should be used for database operations
     */
    protected abstract EntityManager getEntityManager();

    protected Device loadDeviceAndVerifyRequestData(Long deviceId, String signature, byte[] data)
            throws ClientApiOperationException {
        getLogger().debug("loadDeviceAndVerifyRequestData()");
        // Input checks come first so a null id never reaches the entity manager lookup.
        validateInput(deviceId, signature, data);
        final Device device = loadDevice(deviceId);
        // Verification needs the loaded device, so it can only run after loadDevice succeeds; any
        // exception it throws propagates unchanged.
        verifyCertificateFingerprint(device, data, signature);

        return device;
    }

    protected void validateInput(Long deviceId, String signature, byte[] data) throws ClientApiOperationException {
        getLogger().debug("validateInput()");
        if (deviceId == null) {
            throw new ClientApiOperationException("device id is missing",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }

        // ArrayUtils.isEmpty treats a null array and a zero-length array alike, so both give 400.
        if (ArrayUtils.isEmpty(data)) {
            throw new ClientApiOperationException("data is missing",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }

        // StringUtils.isEmpty rejects both null and "", but a whitespace-only signature passes
        // this check.
        if (StringUtils.isEmpty(signature)) {
            throw new ClientApiOperationException("mdm signature is missing",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }
    }

    protected Device loadDevice(Long deviceId) throws ClientApiOperationException {
        getLogger().debug("loadDevice()");
        Device device = null;
        try {
            Map<String, Object> hints = new HashMap<>(1);
            // The entity graph is passed as a load graph so deviceProperties is fetched together
            // with the device.
            EntityGraph<Device> eg = getEntityManager().createEntityGraph(Device.class);
            Device_.deviceProperties.getName();
            eg.addAttributeNodes(Device_.deviceProperties.getName());
            hints.put("javax.persistence.loadgraph", eg);
            // find returns null when no row has this id; that case is handled below as 401 rather
            // than 500.
            device = getEntityManager().find(Device.class, deviceId, hints);
        } catch (PersistenceException e) {
            throw new ClientApiOperationException("could not find device with given id",
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR).build());
        }

        if (device == null) {
            throw new ClientApiOperationException("could not find device with given id",
                    Response.status(Response.Status.UNAUTHORIZED).build());
        }

        // Only managed and enrolling devices may talk to the MDM endpoint; every other state is
        // refused with 401.
        if (device.getManagedState() != ManagedState.managed && device.getManagedState() != ManagedState.enrolling) {
            throw new ClientApiOperationException(
                    "canceling ios mdm request, because " + device + " is not in managed or enrolling state",
                    Response.status(Response.Status.UNAUTHORIZED).build());
        }
        return device;
    }

    protected void verifyCertificateFingerprint(Device device, byte[] data, String signature)
            throws ClientApiOperationException {
        getLogger().debug("verifyCertificateFingerprint()");
        IOSMDMTools.verifyCertificateFingerprint(device, data, signature);
        getLogger().debug("received signature is correct");
    }

    protected NSDictionary parseRequestData(byte[] data) throws ClientApiOperationException {
        getLogger().debug("parseRequestData()");
        final NSObject content;
        try {
            // Any parse error, and a ClassCastException when the plist root is not a dictionary,
            // is caught below and reported as 400.
            content = PropertyListParser.parse(data);
            return (NSDictionary)content;
        }
        catch (Exception e) {
            getLogger().error("could not parse received data to plist", e);
            throw new ClientApiOperationException("could not parse received data to plist",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }
    }
}
