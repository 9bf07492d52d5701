/*
 * Answers a device's polling request with a JSON command that tells it whether to lock, reset or
 * leave management, and why it is locked. handleRequest first calls validateInput, which checks
 * the parameters and turns did into a numeric id. loadDevice then fetches the Device, and its
 * stored UUID must equal auth. The command comes from the device's "SME reset" and "SME unmanage"
 * properties and its SME state. A pending reset is cleared and the profile name is written back to
 * the device in the same transaction.
 */
package com.dalvavio.mobilecontrol.server.sme;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.legacymigration.sme.SMECommand;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.SMEState;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.io.Serializable;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.PersistenceContext;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * The class-level NOT_SUPPORTED default is overridden on handleRequest by REQUIRES_NEW, so the
 * property writes there run in a new transaction of their own.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class SMEInterfaceBean implements Serializable {
    private static final long serialVersionUID = -1978617899374890735L;

    /**
     * These flag strings are stored in device properties and parsed with Integer.valueOf for the
     * command, so "1" becomes 1 and "0" becomes 0.
     */
    private static final String PROPERTY_VALUE_TRUE = "1";
    private static final String PROPERTY_VALUE_FALSE = "0";

    @Inject
    private Logger logger;

    @PersistenceContext
    private EntityManager em;

    /**
     * Verarbeitung des Requests.
     *
     * @return die Antwort an das Gerät als {@link Response}
     * @throws ClientApiOperationException
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handleRequest(String auth, String did, String profileName) throws ClientApiOperationException {
        // Parameter prüfen
        Long deviceId=validateInput(auth, did, profileName);

        // Gerät laden und mit auth abgleichen
        Device device=loadDevice(deviceId);
        // When the "Internal Device UUID" property is missing it yields null, and
        // auth.equals(null) is false. Such a device is answered with the same 404 as a wrong auth
        // or an unknown id.
        if (!auth.equals(device.getPropertyValue("Internal Device UUID"))) {
            logger.error("could not find device with auth " + auth);
            Response response = Response.status(HttpServletResponse.SC_NOT_FOUND).build();
            throw new ClientApiOperationException("could not find device with auth " + auth, response);
        }

        // Logik zum zurückschicken der Kommandos an das Gerät
        String lockCmd= PROPERTY_VALUE_FALSE;
        String lockReason=PROPERTY_VALUE_FALSE; // 0: no reason specified, 1: denied by admin, 2: not compliant
        String resetCmd= PROPERTY_VALUE_FALSE;
        String unmanageCmd= PROPERTY_VALUE_FALSE;

        // Fall 1: Reset-Kommando aus den Geräteeigenschaften übernehmen
        if (device.getPropertyValue("SME reset")!=null) {
            // The stored string is used unchanged, so it must hold a decimal integer for the
            // Integer.valueOf calls when the SMECommand is built.
            resetCmd=device.getPropertyValue("SME reset");
        }

        // Fall 2: Unmanage-Kommando aus den Geräteeigenschaften übernehmen
        if (device.getPropertyValue("SME unmanage")!=null) {
            unmanageCmd=device.getPropertyValue("SME unmanage");
        }

        // Fall3: Das Gerät darf in Dalvavio Mobile Control keinen Zugriff erhalten
        if (SMEState.DENIED_BY_ADMIN.equals(device.getSmeState())) {
            // Both state checks read one getSmeState value, so at most one of them applies: admin
            // denial gives lock 1 with reason 1, compliance denial lock 1 with reason 2.
            lockReason=PROPERTY_VALUE_TRUE;
            lockCmd=PROPERTY_VALUE_TRUE;
        }

        // Fall4: Compliance Denied
        if (SMEState.DENIED_BY_COMPLIANCE.equals(device.getSmeState())) {
            lockReason="2";
            lockCmd=PROPERTY_VALUE_TRUE;
        }

        // Reset und Unmanaged kommt ans Gerät raus, reset wird gleich wieder resettet
        if (PROPERTY_VALUE_TRUE.equals(resetCmd)) {
            // Only the stored property is cleared while resetCmd keeps "1". The device gets the
            // reset in this response, and the next request sends 0.
            device.setProperty("SME reset", PROPERTY_VALUE_FALSE, DevicePropertyType.server);
        }

        // profileName nur speichern wenn nicht unmanaged
        if (PROPERTY_VALUE_FALSE.equals(unmanageCmd)) {
            // The name is stored only when the unmanage value is exactly "0". Any other value,
            // such as "1", keeps the previously saved profile name.
            device.setProperty("SME profileName", profileName, DevicePropertyType.server);
        }

        // The arguments go in the order lock, reset, unmanage, reason. For example, a
        // compliance-denied device with a pending reset yields (1, 1, 0, 2).
        SMECommand smeCmd=new SMECommand(Integer.valueOf(lockCmd), Integer.valueOf(resetCmd),
                Integer.valueOf(unmanageCmd), Integer.valueOf(lockReason));
        return Response.ok(smeCmd, MediaType.APPLICATION_JSON).build();
    }

    /*
      * Methode prüft die Parameter und liefert bei Erfolg die Geräte-ID zurück.
      */
    private Long validateInput(String auth, String did, String profileName) throws ClientApiOperationException {
        // The checks run in a fixed order and each failure carries a ready 400 response, so a
        // request with a bad did and a missing prof reports only the did problem.
        if (auth == null || auth.length() == 0) {
            logger.warn("request is missing parameter \"auth\"");
            Response response = Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
            throw new ClientApiOperationException("request is missing parameter \"auth\"", response);
        }
        if (did == null || did.length() == 0) {
            logger.warn("request is missing parameter \"did\"");
            Response response = Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
            throw new ClientApiOperationException("request is missing parameter \"did\"", response);
        }

        Long deviceId=null;
        try {
            // "42" gives 42, while "abc", "4.2", " 42" or a value beyond the long range throws and
            // ends in 400.
            deviceId=Long.parseLong(did);
        } catch (Exception e) {
            logger.warn("request contains deviceId \"" + did + "\" which cannot be parsed");
            Response response = Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
            throw new ClientApiOperationException("request contains deviceId \"" + did + "\" which cannot be parsed", response);
        }
        if (profileName == null || profileName.length() == 0) {
            logger.warn("request is missing parameter \"prof\"");
            Response response = Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
            throw new ClientApiOperationException("request is missing parameter \"prof\"", response);
        }
        return deviceId;
    }

   /*
     * Gerät über den geliefertern Parameter laden
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    private Device loadDevice(Long deviceId) throws ClientApiOperationException {
        logger.debug("loadDevice()");
        Device device=null;
        try {
            // em.find returns null for an unknown id, and the null check below turns that into
            // 404. An EntityNotFoundException is mapped to the same 404.
            device = em.find(Device.class, deviceId);
        } catch (EntityNotFoundException enfe) {
            logger.info("could not find device with id " + deviceId, enfe);
            Response response = Response.status(HttpServletResponse.SC_NOT_FOUND).build();
            throw new ClientApiOperationException("could not find device with id " + deviceId, response);
        }
        if (device == null) {
            logger.error("could not find device with id " + deviceId);
            Response response = Response.status(HttpServletResponse.SC_NOT_FOUND).build();
            throw new ClientApiOperationException("could not find device with id " + deviceId, response);
        }
        return device;
    }
}
