/*
 * Shared request handling for iOS MDM endpoints, with the logger and entity manager supplied by
 * subclasses. loadDeviceAndVerifyRequestData runs input checks, the device lookup with its
 * managed-state check, and signature verification in that order. A failure at any step throws
 * ClientApiOperationException carrying the HTTP response to return. Helpers also load a transition
 * by id and parse the request body into a plist dictionary.
 */
package com.dalvavio.mobilecontrol.server.clientapi.iosmdm;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.transition.Transition;

import java.io.Serializable;

import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.PersistenceException;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

public abstract class AbstractIOSMDMBean implements Serializable {

    /**
     * Generated serial version uid
     */
    private static final long serialVersionUID = -7157240902497930983L;

    /**
     * Every helper logs through this, so implementations must return a usable logger before any
     * helper is called.
     */
    protected abstract Logger getLogger();

    /**
     * Used for all entity lookups in loadDevice and loadTransition.
     */
    protected abstract EntityManager getEntityManager();

    /**
     * Validation runs first so a null id never reaches EntityManager.find, and the signature check
     * comes last because it needs the loaded device.
     */
    protected Device loadDeviceAndVerifyRequestData(Long deviceId, String signature, byte[] data) throws ClientApiOperationException {
        getLogger().debug("loadDeviceAndVerifyRequestData()");
        validateInput(deviceId, signature, data);
        // load device
        Device device = loadDevice(deviceId);
        // verify request signature
        verifyCertificateFingerprint(device, data, signature);
        return device;
    }

    /**
     * Checks run in the order device id, data, signature, and the first missing one decides the
     * message. Each one maps to 400 Bad Request, and an empty array or empty string counts as
     * missing.
     */
    protected void validateInput(Long deviceId, String signature, byte[] data) throws ClientApiOperationException {
        getLogger().debug("validateInput()");
        if (deviceId == null) {
            // skip request, no deviceId
            getLogger().warn("received mdm request does not contains a device id");
            throw new ClientApiOperationException("device id is missing", Response.status(Response.Status.BAD_REQUEST).build());
        }
        if (data == null || data.length == 0) {
            // skip request, no data
            getLogger().warn("received mdm request does not contains request data, device id is " + deviceId);
            throw new ClientApiOperationException("data is missing", Response.status(Response.Status.BAD_REQUEST).build());
        }
        if (signature == null || signature.isEmpty()) {
            // skip request, no signature
            getLogger().warn("received mdm request does not contains mdm signature, device id is " + deviceId);
            throw new ClientApiOperationException("mdm signature is missing", Response.status(Response.Status.BAD_REQUEST).build());
        }
    }

    /**
     * Status codes differ by cause: a persistence failure gives 500, an unknown id gives 401, and
     * a device in any state other than managed or enrolling gives 401. For example, a checkedOut
     * device is refused.
     */
    protected Device loadDevice(Long deviceId) throws ClientApiOperationException {
        getLogger().debug("loadDevice()");
        Device device = null;
        try {
            device = getEntityManager().find(Device.class, deviceId);
        } catch (PersistenceException e) {
            getLogger().error("could not find device with id " + deviceId, e);
            throw new ClientApiOperationException("could not find device with id " + deviceId, Response.status(Response.Status.INTERNAL_SERVER_ERROR).build());
        }

        if (device == null) {
            getLogger().error("could not find device with id " + deviceId);
            throw new ClientApiOperationException("could not find device with id " + deviceId, Response.status(Response.Status.UNAUTHORIZED).build());
        }

        if (device.getManagedState() != ManagedState.managed
                && device.getManagedState() != ManagedState.enrolling) {
            // skip request, device is not in correct state
            getLogger().info("canceling ios mdm request, because " + device + " is not in managed or enrolling state");
            throw new ClientApiOperationException("canceling ios mdm request, because " + device
                    + " is not in managed or enrolling state", Response.status(Response.Status.UNAUTHORIZED).build());
        }

        return device;
    }

    protected void verifyCertificateFingerprint(Device device, byte[] data, String signature) throws ClientApiOperationException {
        getLogger().debug("verifyCertificateFingerprint()");

        // Any ClientApiOperationException from IOSMDMTools passes to the caller unchanged, so the
        // debug line below is logged only when no exception was thrown.
        IOSMDMTools.verifyCertificateFingerprint(device, data, signature);

        getLogger().debug("received signature is correct");
    }

    /**
     * Returns null instead of throwing when the transition is absent, since find returns null for
     * a missing row. Callers must handle null.
     */
    protected Transition loadTransition(Long transitionId) {
        getLogger().debug("loadTransition()");

        // load transition
        Transition transition = null;
        try {
            transition = getEntityManager().find(Transition.class, transitionId);
        } catch (EntityNotFoundException e) {
            // skip request, transition does not exists
            getLogger().warn("could not find transition with id " + transitionId);
            transition = null;
        }
        return transition;
    }

    protected NSDictionary parseRequestData(byte[] data) throws ClientApiOperationException {
        getLogger().debug("parseRequestData()");
        NSObject content;
        try {
            content = PropertyListParser.parse(data);
            // The cast sits inside the try, so a plist whose root is not a dictionary also ends in
            // 400 through the catch.
            return (NSDictionary) content;
        } catch (Exception e) {
            getLogger().error("could not parse received data to plist", e);
            throw new ClientApiOperationException("could not parse received data to plist", Response.status(Response.Status.BAD_REQUEST).build());
        }
    }
}
