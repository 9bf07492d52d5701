/*
 * Handles the shared front half of iOS MDM requests: input checks, loading the device, signature
 * verification and plist parsing. loadDeviceAndVerifyRequestData runs the first three in a fixed
 * order, and subclasses call parseRequestData afterwards on the same bytes. Every failure is
 * raised as a ClientApiOperationException carrying the HTTP response to return. The class holds no
 * state of its own; subclasses supply the logger and EntityManager through two abstract hooks.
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

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

public abstract class AbstractIOSMDMBean {


    /**
     * Every helper below logs and queries only through these two hooks, so a subclass must return
     * a working logger and a live persistence context.
     */
    protected abstract Logger getLogger();
    protected abstract EntityManager getEntityManager();

    /**
     * Input is validated before the database lookup, so a request with no id never reaches the
     * database. The signature check needs the loaded device, so it must come last. The first step
     * that throws ends the chain.
     */
    protected Device loadDeviceAndVerifyRequestData(Long deviceId, String signature, byte[] data) throws ClientApiOperationException {
        getLogger().debug("loadDeviceAndVerifyRequestData()");
        validateInput(deviceId, signature, data);
        Device device = loadDevice(deviceId);
        verifyCertificateFingerprint(device, data, signature);
        return device;
    }

    /**
     * Checks run in the order id, data, signature, and only the first missing one is reported,
     * always as 400. A null or zero-length data array and a null or empty signature all count as
     * missing.
     */
    protected void validateInput(Long deviceId, String signature, byte[] data) throws ClientApiOperationException {
        getLogger().debug("validateInput()");
        if (deviceId == null) {
            throw new ClientApiOperationException("device id is missing",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }
        if (ArrayUtils.isEmpty(data)) {
            throw new ClientApiOperationException("data is missing",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }
        if (StringUtils.isEmpty(signature)) {
            throw new ClientApiOperationException("mdm signature is missing",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }
    }

    protected Device loadDevice(Long deviceId) throws ClientApiOperationException {
        getLogger().debug("loadDevice()");
        Device device = null;
        try {
            // Sized for its single entry, the load-graph hint.
            Map<String, Object> hints = new HashMap<>(1);
            // load the device together with its properties via an entity graph
            EntityGraph<Device> eg = getEntityManager().createEntityGraph(Device.class);
            Device_.deviceProperties.getName();
            eg.addAttributeNodes(com.dalvavio.mobilecontrol.server.commons.device.Device_.deviceProperties.getName());
            // Under the standard JPA load-graph hint, the attributes named in the graph are
            // fetched eagerly and the rest follow their own mapping, so the device's properties
            // arrive with the device.
            hints.put("javax.persistence.loadgraph", eg);
            device = getEntityManager().find(Device.class, deviceId, hints);
        } catch (PersistenceException e) {
            throw new ClientApiOperationException("could not find device with given id",
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR).build());
        }
        // An unknown id answers 401 rather than 404. A device that exists but is in any state
        // other than managed or enrolling (for example decommissioned or checkedOut) is also
        // refused with 401.
        if (device == null) {
            throw new ClientApiOperationException("could not find device with given id",
                    Response.status(Response.Status.UNAUTHORIZED).build());
        } else if (device.getManagedState() != ManagedState.managed && device.getManagedState() != ManagedState.enrolling) {
            throw new ClientApiOperationException("canceling ios mdm request, because " + device + " is not in managed or enrolling state",
                    Response.status(Response.Status.UNAUTHORIZED).build());
        }
        return device;
    }

    protected void verifyCertificateFingerprint(Device device, byte[] data, String signature) throws ClientApiOperationException {
        getLogger().debug("verifyCertificateFingerprint()");
        IOSMDMTools.verifyCertificateFingerprint(device, data, signature);
        // Reached only when the tools call returns without throwing.
        getLogger().debug("received signature is correct");
    }

    /**
     * Callers get null for an unknown id rather than an exception, so they must check the result.
     */
    protected Transition loadTransition(Long transitionId) {
        getLogger().debug("loadTransition()");
        try {
            return getEntityManager().find(Transition.class, transitionId);
        } catch (EntityNotFoundException e) {
            getLogger().warn("could not find transition with id " + transitionId);
            return null;
        }
    }

    protected NSDictionary parseRequestData(byte[] data) throws ClientApiOperationException {
        getLogger().debug("parseRequestData()");
        try {
            NSObject content = PropertyListParser.parse(data);
            // A body that parses but whose root is not a dictionary fails this cast. The catch-all
            // below turns that, like any parse error, into a 400.
            return (NSDictionary) content;
        } catch (Exception e) {
            getLogger().error("could not parse received data to plist", e);
            throw new ClientApiOperationException("could not parse received data to plist",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }
    }

}
