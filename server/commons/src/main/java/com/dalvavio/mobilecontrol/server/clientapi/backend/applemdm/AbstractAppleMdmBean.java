package com.dalvavio.mobilecontrol.server.clientapi.backend.applemdm;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.iosmdm.IOSMDMTools;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Common base of the Apple MDM beans: loading and verifying the signed device request, parsing
 * the plist and null safe access to plist elements.
 */
public abstract class AbstractAppleMdmBean {

    @PersistenceContext
    protected EntityManager em;

    public abstract Logger getLogger();

    /**
     * Validates the input, loads the managed or enrolling device and verifies that data is signed
     * with the device's MDM client certificate.
     */
    protected Device loadDeviceAndVerifyRequestData(Long deviceId, String signature, byte[] data) throws ClientApiOperationException {
        if (deviceId == null || data == null || data.length == 0 || signature == null || signature.isEmpty()) {
            throw new ClientApiOperationException("device id, data or mdm signature is missing", Response.status(Response.Status.BAD_REQUEST).build());
        }
        Device device;
        try {
            device = em.find(Device.class, deviceId);
        } catch (PersistenceException e) {
            throw new ClientApiOperationException("could not find device with given id", Response.status(Response.Status.INTERNAL_SERVER_ERROR).build());
        }
        if (device == null) {
            throw new ClientApiOperationException("could not find device with given id", Response.status(Response.Status.UNAUTHORIZED).build());
        }
        if (device.getManagedState() != ManagedState.managed && device.getManagedState() != ManagedState.enrolling) {
            throw new ClientApiOperationException("canceling apple mdm request, because " + device + " is not in managed or enrolling state",
                    Response.status(Response.Status.UNAUTHORIZED).build());
        }
        IOSMDMTools.verifyCertificateFingerprint(device, data, signature);
        return device;
    }

    /** The request plist as dictionary; anything unparseable ends with 400. */
    protected NSDictionary parseRequestData(byte[] data) throws ClientApiOperationException {
        try {
            return (NSDictionary) PropertyListParser.parse(data);
        } catch (Exception e) {
            getLogger().error("could not parse received data to plist", e);
            throw new ClientApiOperationException("could not parse received data to plist", Response.status(Response.Status.BAD_REQUEST).build());
        }
    }

    protected Response buildResponseOkMediaTypeApplicationXml(String plist) {
        return Response.ok(plist, MediaType.APPLICATION_XML).build();
    }

    /** The element under key if dict is not null and the element has the given type, else null. */
    protected <T extends NSObject> T getElementFromNsDict(NSDictionary dict, String key, Class<T> type) {
        return dict == null ? null : safeNsObjectCast(dict.get(key), type);
    }

    /** obj cast to type, or null if obj is null or of another type. */
    protected <T extends NSObject> T safeNsObjectCast(NSObject obj, Class<T> type) {
        return type.isInstance(obj) ? type.cast(obj) : null;
    }

    protected NSObject[] getNullSafeNsObjectArray(NSArray array) {
        return array == null ? new NSObject[0] : array.getArray();
    }

    protected String getStringValueFromNsString(NSString value, String defaultValue) {
        return value == null ? defaultValue : value.getContent();
    }

    protected boolean getBooleanValueFromNsNumber(NSNumber value, boolean defaultValue) {
        return value == null ? defaultValue : value.boolValue();
    }

    protected boolean nsStringEquals(NSString value, String expected) {
        return value != null && value.getContent().equals(expected);
    }
}
