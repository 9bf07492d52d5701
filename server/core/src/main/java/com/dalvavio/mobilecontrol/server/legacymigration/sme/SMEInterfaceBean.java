/*
 * Answers a device's request for pending commands. handleRequest validates the auth, did and prof
 * parameters and loads the device by its numeric id. It then requires auth to match the device's
 * stored UUID property and builds an SMECommand from two device properties and the container
 * state, returned as JSON. Each failure is thrown as ClientApiOperationException carrying a
 * prepared 400 or 404 response. A reset flag of 1 is written back as 0 on the device inside the
 * request's own transaction.
 */
package com.dalvavio.mobilecontrol.server.legacymigration.sme;

import com.dalvavio.mobilecontrol.server.commons.device.ContainerState;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.PersistenceContext;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Class-level NOT_SUPPORTED runs methods without a transaction unless a method declares otherwise,
 * as handleRequest does.
 */
@Stateless(name = "LegacySMEInterfaceBean")
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class SMEInterfaceBean {
    private static final Logger LOGGER = Logger.getLogger(SMEInterfaceBean.class);
    
    /**
     * Flag values are kept as strings because device properties are strings; they are turned into
     * ints only when the reply is built.
     */
    private static final String PROPERTY_VALUE_TRUE = "1";
    private static final String PROPERTY_VALUE_FALSE = "0";

    @PersistenceContext
    private EntityManager em;
    
    /**
     * REQUIRES_NEW gives the lookup and the reset write-back their own transaction, which ends
     * when this method returns.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handleRequest(String auth, String did, String profileName) throws ClientApiOperationException {       
        // Validation runs first, so a malformed request fails with 400 before the database is
        // touched.
        Long deviceId = validateInput(auth, did, profileName);
        
        Device device = loadDevice(deviceId);
        
        // A missing UUID property makes equals return false, so the device is treated as not found
        // and answered with 404, the same status as an unknown id.
        if (!auth.equals(device.getPropertyValue("Internal Device UUID"))) {
            LOGGER.error("could not find device with auth " + auth);
            Response response = Response.status(Response.Status.NOT_FOUND).build();
            throw new ClientApiOperationException("could not find device with auth " + auth, response);
        }
        
        // All four flags default to "0" when the device has no property or no denied state.
        String lockCmd = PROPERTY_VALUE_FALSE;
        String lockReason = PROPERTY_VALUE_FALSE;
        String resetCmd = PROPERTY_VALUE_FALSE;
        String unmanageCmd = PROPERTY_VALUE_FALSE;
        
        // Property values are copied as they stand and must parse as integers, or Integer.valueOf
        // below throws NumberFormatException.
        if (null != device.getPropertyValue("SME reset")) {
            resetCmd = device.getPropertyValue("SME reset");
        }
        
        if (null != device.getPropertyValue("SME unmanage")) {
            unmanageCmd = device.getPropertyValue("SME unmanage");
        }
        
        // Admin denial sets lock 1 with reason 1; compliance denial below sets lock 1 with reason
        // 2; any other state leaves both at 0.
        if (ContainerState.DENIED_BY_ADMIN.equals(device.getContainerState())) {
            lockReason = PROPERTY_VALUE_TRUE;
            lockCmd = PROPERTY_VALUE_TRUE;
        }
        
        if (ContainerState.DENIED_BY_COMPLIANCE.equals(device.getContainerState())) {
            lockReason = "2";
            lockCmd = PROPERTY_VALUE_TRUE;
        }
        
        // resetCmd was read before this write, so the reply still carries reset 1 while the stored
        // value becomes 0.
        if (PROPERTY_VALUE_TRUE.equals(resetCmd)) {
            device.setProperty("SME reset", PROPERTY_VALUE_FALSE, DevicePropertyType.server);
        }
        
        // Example: an admin-denied device with "SME reset" = "1" and no unmanage property yields
        // lock 1, reset 1, unmanage 0, reason 1.
        SMECommand smeCmd = new SMECommand(Integer.valueOf(lockCmd), Integer.valueOf(resetCmd), Integer.valueOf(unmanageCmd),
                                           Integer.valueOf(lockReason));        
        
        return Response.ok(smeCmd, MediaType.APPLICATION_JSON).build();
    }

    /**
     * Checks auth, then did, then that did parses, then prof, and the first failure decides the
     * message; profileName is checked for presence only and not returned.
     */
    private Long validateInput(String auth, String did, String profileName) throws ClientApiOperationException {
        if (null == auth || auth.length() == 0) {
            LOGGER.warn("request is missing parameter \"auth\"");
            Response response = Response.status(Response.Status.BAD_REQUEST).build();
            throw new ClientApiOperationException("request is missing parameter \"auth\"", response);
        }
        
        if (null == did || did.length() == 0) {
            LOGGER.warn("request is missing parameter \"did\"");
            Response response = Response.status(Response.Status.BAD_REQUEST).build();
            throw new ClientApiOperationException("request is missing parameter \"did\"", response);
        }

        Long deviceId;
        
        try {
            // Text such as "12a", or a number beyond the long range, throws and becomes a 400
            // response.
            deviceId = Long.parseLong(did);
        } catch (Exception e) {
            LOGGER.warn("request contains deviceId \"" + did + "\" which cannot be parsed");
            Response response = Response.status(Response.Status.BAD_REQUEST).build();
            throw new ClientApiOperationException("request contains deviceId \"" + did + "\" which cannot be parsed", response);
        }
        
        if (null == profileName || profileName.length() == 0) {
            LOGGER.warn("request is missing parameter \"prof\"");
            Response response = Response.status(Response.Status.BAD_REQUEST).build();
            throw new ClientApiOperationException("request is missing parameter \"prof\"", response);
        }
        
        return deviceId;
    }
    
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    private Device loadDevice(Long deviceId) throws ClientApiOperationException {
        LOGGER.debug("loadDevice()");
        Device device = null;
        
        try {
            // find returns null for an unknown id, which the check below handles; the catch covers
            // the exception path. Both cases produce a 404 response.
            device = em.find(Device.class, deviceId);
        } catch (EntityNotFoundException e) {
            LOGGER.info(String.format("%s: %s", "could not find device with id " + deviceId, e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
            Response response = Response.status(Response.Status.NOT_FOUND).build();
            throw new ClientApiOperationException("could not find device with id " + deviceId, response);
        }        
        
        if (null == device) {
            LOGGER.error("could not find device with id " + deviceId);
            Response response = Response.status(Response.Status.NOT_FOUND).build();
            throw new ClientApiOperationException("could not find device with id " + deviceId, response);
        } else {
            return device;
        }
    }
}
