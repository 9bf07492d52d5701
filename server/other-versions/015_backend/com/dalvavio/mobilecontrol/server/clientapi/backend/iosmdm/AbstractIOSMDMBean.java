/*
 * Gives iOS MDM beans shared request checks and lookups, with subclasses supplying the logger and
 * EntityManager. Requests pass through input validation, then device loading, then the signature
 * check against the device. Each failure becomes a ClientApiOperationException carrying an HTTP
 * response: 400 for bad input or unparsable data, 401 for an unknown or unmanaged device, and 500
 * for a persistence error. Separate helpers load a transition by id and parse request bytes into a
 * property-list dictionary.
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
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityGraph;
import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.PersistenceException;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

public abstract class AbstractIOSMDMBean {

    protected abstract Logger getLogger();

    protected abstract EntityManager getEntityManager();

    /**
     * The order matters: validation runs first so a null id never reaches EntityManager.find, and
     * the signature check needs the device that was loaded.
     */
    protected Device loadDeviceAndVerifyRequestData(final Long deviceId, final String signature, final byte data[])
            throws ClientApiOperationException {
        getLogger().debug("loadDeviceAndVerifyRequestData()");
        validateInput(deviceId, signature, data);
        final Device device = loadDevice(deviceId);
        verifyCertificateFingerprint(device, data, signature);
        return device;
    }

    protected void validateInput(final Long deviceId, final String signature, final byte data[])
            throws ClientApiOperationException {
        getLogger().debug("validateInput()");
        if (deviceId == null) {
            throw new ClientApiOperationException("device id is missing",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }
        // An empty array counts as missing, just as an empty signature string does.
        if ((data == null) || (data.length == 0)) {
            throw new ClientApiOperationException("data is missing",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }

        if ((signature == null) || signature.isEmpty()) {
            throw new ClientApiOperationException("mdm signature is missing",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }
    }

    protected Device loadDevice(final Long deviceId) throws ClientApiOperationException {
        getLogger().debug("loadDevice()");
        Device device = null;
        try {
            // A load-graph hint asks the provider to fetch deviceProperties together with the
            // device.
            final Map<String, Object> hints = new HashMap<>(1);
            final EntityGraph<Device> eg = getEntityManager().createEntityGraph(Device.class);
            Device_.deviceProperties.getName();
            eg.addAttributeNodes(Device_.deviceProperties.getName());
            hints.put("javax.persistence.loadgraph", eg);
            device = getEntityManager().find(Device.class, deviceId, hints);
        } catch (final PersistenceException e) {
            throw new ClientApiOperationException("could not find device with given id",
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR).build());
        }

        if (device == null) {
            throw new ClientApiOperationException("could not find device with given id",
                    Response.status(Response.Status.UNAUTHORIZED).build());
        }

        // Only the managed and enrolling states pass; every other state is rejected with 401.
        if ((device.getManagedState() != ManagedState.managed) && (device.getManagedState() != ManagedState.enrolling)) {
            throw new ClientApiOperationException("canceling ios mdm request, because " + device
                    + " is not in managed or enrolling state",
                    Response.status(Response.Status.UNAUTHORIZED).build());
        }
        return device;
    }

    protected void verifyCertificateFingerprint(final Device device, final byte data[], final String signature)
            throws ClientApiOperationException {
        getLogger().debug("verifyCertificateFingerprint()");
        // A failed check throws out of this call, so the next debug line is logged only after a
        // successful check.
        IOSMDMTools.verifyCertificateFingerprint(device, data, signature);
        getLogger().debug("received signature is correct");
    }

    protected Transition loadTransition(final Long transitionId) {
        getLogger().debug("loadTransition()");
        try {
            // Returns null both when find finds no row and when EntityNotFoundException is caught.
            // Other exceptions propagate, including the IllegalArgumentException that find throws
            // for a null id.
            return getEntityManager().find(Transition.class, transitionId);
        } catch (final EntityNotFoundException e) {
            getLogger().warn("could not find transition with id " + transitionId);
        }
        return null;
    }

    protected NSDictionary parseRequestData(final byte[] data) throws ClientApiOperationException {
        getLogger().debug("parseRequestData()");
        try {
            final NSObject content = PropertyListParser.parse(data);
            // The cast is inside the try, so a plist whose root is not a dictionary throws
            // ClassCastException and is reported as 400, like unparsable bytes.
            return (NSDictionary) content;
        } catch (final Exception e) {
            getLogger().error("could not parse received data to plist", e);
            throw new ClientApiOperationException("could not parse received data to plist",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }
    }

}
