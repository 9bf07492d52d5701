/*
 * Refuses the Chrome extension's status and server information requests after the usual checks.
 * Both public handlers delegate to one private method that validates, loads the device, verifies
 * the signature and then throws method-not-acceptable. The other overrides return fixed values
 * that opt the extension out of every StatusBean hook.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.chromeextension.status;

import com.dalvavio.mobilecontrol.server.clientapi.CascadedNotRollbackedException;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.ClientApiError;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.status.StatusBean;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

import java.util.Collections;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Stand-in for the Chrome extension's status backend, which this server does not hold: a request is checked like
 * every app request (input, device, the extension's signature) and then answered "method not acceptable". The
 * extension gets no tasks, features or payloads.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class ChromeExtensionBean extends StatusBean {

    private static final Logger LOGGER = Logger.getLogger(ChromeExtensionBean.class);

    /**
     * Each public handler takes REQUIRES_NEW over the class default NOT_SUPPORTED, so refuse runs
     * in a new transaction of its own.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handlePostStatusRequest(Long deviceId, String signature, byte[] data)
            throws ClientApiOperationException {
        return refuse(deviceId, signature, data);
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handlePostServerInformationRequest(Long deviceId, String signature, byte[] data)
            throws ClientApiOperationException {
        return refuse(deviceId, signature, data);
    }

    /**
     * Never returns normally; the Response return type only lets the handlers write return
     * refuse(...). The checks run in order because the signature is verified against the loaded
     * device.
     */
    private Response refuse(Long deviceId, String signature, byte[] data) throws ClientApiOperationException {
        validateInput(deviceId, signature, data);
        Device device = loadDevice(deviceId);
        signatureService.validateChromeExtensionSignature(device, data, signature);
        LOGGER.info("no Chrome extension backend on this server, refusing the request of " + device);
        throw new ClientApiOperationException("no Chrome extension backend on this server",
                Response.ok(ClientApiError.buildMethodNotAcceptable(), MediaType.APPLICATION_JSON).build());
    }

    /**
     * Immutable and empty, so adding to it throws UnsupportedOperationException.
     */
    @Override
    public List<String> createFeatureList(Device device) {
        return Collections.emptyList();
    }

    /**
     * Null whatever the platform, so the extension has no assigned object key.
     */
    @Override
    public String getAssignedObjectKey(OsPlatform platform) {
        return null;
    }

    /**
     * Fixed false, so no assignment is reported for removal, whatever object is passed.
     */
    @Override
    public boolean checkIfAssignmentShouldBeRemoved(AssignedObject assignedObject) {
        return false;
    }

    /**
     * Fixed false, so no managed object counts as relevant for the extension.
     */
    @Override
    public boolean checkIfManagedObjectIsRelevantForApp(ManagedObject managedObject) {
        return false;
    }

    /**
     * Returns null instead of a payload and never throws the declared exception.
     */
    @Override
    public byte[] customizePayloadForApp(ManagedObjectRevision toApply) throws CascadedNotRollbackedException {
        return null;
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }
}
