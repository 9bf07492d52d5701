/*
 * Shared base for client API beans that handle signed JSON requests from devices. A request
 * normally goes through validateInput, then loadDevice, then validateSignature, and then
 * parseData. Failures are raised as ClientApiOperationException carrying a JSON error body in an
 * HTTP 200 response. The signature check decrypts the Base64 signature with the public key in the
 * device's stored client certificate and compares it with the SHA-256 of the body. Transition
 * lookups run named queries over sets of transition states and need the caller's transaction
 * (MANDATORY). At construction a map from transition type to pre-processor method is built by
 * reading annotations.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.status.StatusCommandPreProcessor;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.results.ResultHandlerMethod;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.TransitionPreProcessMethod;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.AppDataJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.PushInformationJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.StatusRequestJson;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.tools.x509.CertTools;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.transition.TransitionUtils;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

/**
 * Subclasses supply getLogger(); init() calls it during PostConstruct, after injection, so the
 * logger must be injected by then.
 */
public abstract class AppBean {

    @PersistenceContext
    protected EntityManager em;
    @Inject
    protected Event<ErrorEvent> errorEvent;

    protected abstract Logger getLogger();

    /**
     * Filled once in init(): each TransitionType maps to the public StatusCommandPreProcessor
     * method annotated with that type.
     */
    protected Map<TransitionType, Method> transitonsPreProcessors;

    @PostConstruct
    private void init() {
        getLogger().debug("init()");
        transitonsPreProcessors = new HashMap<>();
        // getMethods() includes inherited public methods and returns them in no fixed order, so if
        // two methods declare the same type, which one ends up in the map is not defined.
        for (Method m : StatusCommandPreProcessor.class.getMethods()) {
            TransitionPreProcessMethod preProcess = m.getAnnotation(TransitionPreProcessMethod.class);
            if (preProcess != null) {
                transitonsPreProcessors.put(preProcess.type(), m);
            }
        }
    }

    /**
     * stores the app version sent by the client as device property
     *
     * @param device
     * @param statusReqJson
     * @param parameterKeyPrefix
     */
    public void setAppVersion(Device device, StatusRequestJson<? extends AppDataJson<? extends PushInformationJson>> statusReqJson, String parameterKeyPrefix) {
        // The key is the prefix followed by "version", so prefix "app_" gives "app_version"; a
        // null prefix would throw a NullPointerException here.
        String key = parameterKeyPrefix;
        key = key.concat("version");
        device.setProperty(key, statusReqJson.getAppData().getVersion(), DevicePropertyType.device);
    }

    /**
     * load transition by its id
     *
     * @param transitionId
     * @return the transition or null if it cannot be found
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public Transition loadTransition(Long transitionId) {
        getLogger().debug("loadTransition()");
        try {
            // em.find returns null when no row exists; the catch covers EntityNotFoundException,
            // and in both cases the method returns null.
            return em.find(Transition.class, transitionId);
        } catch (EntityNotFoundException e) {
            getLogger().warn("could not find transition with id " + transitionId);
        }
        return null;
    }

    /**
     * find the single active transition of the given type for a device
     *
     * @param device
     * @param transitionType
     * @return the transition or null if there is not exactly one
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public Transition findActiveTransition(Device device, TransitionType transitionType) {
        getLogger().debug("findActiveTransition(Device,TransitionType)");
        TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectByDeviceAndTypeAndStatus", Transition.class);
        // param1 is the device id, param2 the transition type and param3 the set of states that
        // count as active.
        tq.setParameter("param1", device.getDeviceId());
        tq.setParameter("param2", transitionType);
        tq.setParameter("param3", TransitionUtils.ACTIVE_TRANSITION_STATES);
        List<Transition> result = tq.getResultList();
        // Zero matches and more than one match both give null, so two active transitions of the
        // same type are treated like none.
        if (result != null && result.size() == 1) {
            return result.get(0);
        }
        return null;
    }

    /**
     * only search for not sent to the device transitions
     *
     * @param device
     * @param transitionType
     * @return
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public Transition findActiveCommandNotSentToTheDeviceTransition(Device device, TransitionType transitionType) {
        getLogger().debug("findActiveCommandNotSentToTheDeviceTransition(Device,TransitionType)");
        TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectByDeviceAndTypeAndStatus", Transition.class);
        tq.setParameter("param1", device.getDeviceId());
        tq.setParameter("param2", transitionType);
        // Same query as findActiveTransition, but restricted to the active states in which the
        // command has not yet been sent to the device.
        tq.setParameter("param3", TransitionUtils.ACTIVE_COMMAND_NOT_SENT_TO_DEVICE_TRANSITION_STATES);
        List<Transition> result = tq.getResultList();
        if (result != null && result.size() == 1) {
            return result.get(0);
        }
        return null;
    }

    /**
     * load all active transitions of a device
     *
     * @param device
     * @return all active transitions
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public List<Transition> findActiveTransitions(Device device) {
        getLogger().debug("findActiveTransitions(Device)");
        TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectByDeviceAndStatus", Transition.class);
        tq.setParameter("param1", device.getDeviceId());
        tq.setParameter("param2", TransitionUtils.ACTIVE_TRANSITION_STATES);
        // The query result is returned unchanged and may be empty; callers such as the unenroll
        // handler also guard against null.
        return tq.getResultList();
    }

    /**
     * checks that signature and data have been sent
     *
     * @param deviceId
     * @param signature
     * @param data
     * @throws ClientApiOperationException
     */
    public void validateInput(Long deviceId, String signature, byte[] data) throws ClientApiOperationException {
        getLogger().debug("validateInput()");
        // The signature is checked first, so a request missing both the signature and the data
        // reports a bad authentication parameter. Data must then have at least one byte, or a bad
        // body parameter error is raised.
        if (signature != null && !signature.isEmpty()) {
            if (data != null && data.length >= 1) {
                return;
            } else {
                getLogger().warn("device with id " + deviceId + " has not sent its status data");
                Response response = Response.ok(ClientApiError.buildBadBodyParameter(), MediaType.APPLICATION_JSON).build();
                throw new ClientApiOperationException("device with id " + deviceId + " has not sent its status data", response);
            }
        } else {
            getLogger().warn("device with id " + deviceId + " has not sent its signature");
            Response response = Response.ok(ClientApiError.buildBadAuthenticationParameter(), MediaType.APPLICATION_JSON).build();
            throw new ClientApiOperationException("device with id " + deviceId + " has not sent its signature", response);
        }
    }

    /**
     * load device object from database
     *
     * @param deviceId
     * @return corresponding device in case of success
     * @throws ClientApiOperationException in case the device cannot be loaded
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public Device loadDevice(Long deviceId) throws ClientApiOperationException {
        getLogger().debug("loadDevice()");
        Device device = null;
        try {
            // A thrown EntityNotFoundException and a plain null result both lead to a
            // device-not-found error. The first is logged at info and the second at error.
            device = em.find(Device.class, deviceId);
        } catch (EntityNotFoundException e) {
            getLogger().info("could not find device with id " + deviceId, e);
            Response response = Response.ok(ClientApiError.buildDeviceNotFound(), MediaType.APPLICATION_JSON_TYPE).build();
            throw new ClientApiOperationException("could not find device with id " + deviceId, response);
        }
        if (device == null) {
            getLogger().error("could not find device with id " + deviceId);
            Response response = Response.ok(ClientApiError.buildDeviceNotFound(), MediaType.APPLICATION_JSON_TYPE).build();
            throw new ClientApiOperationException("could not find device with id " + deviceId, response);
        }
        return device;
    }

    /**
     * parse data
     *
     * @param data
     * @param device only used for logging
     * @return
     */
    @SuppressWarnings("unchecked")
    public <T> T parseData(byte[] data, Device device, Class<T> t) throws ClientApiOperationException {
        getLogger().debug("parseData() for type " + t.getSimpleName());
        T ret;
        try {
            // create a generic object mapper, the result of readValue is cast to the requested type
            ObjectMapper om = new ObjectMapper();
            // Jackson binds the bytes directly to type t; any read or mapping failure is reported
            // as a bad body parameter, and the cause is logged but not attached to the exception.
            ret = om.readValue(data, t);
        } catch (Exception e) {
            getLogger().error("could not parse received JSON from " + device, e);
            Response response = Response.ok(ClientApiError.buildBadBodyParameter(), MediaType.APPLICATION_JSON).build();
            throw new ClientApiOperationException("could not parse received JSON from " + device, response);
        }
        return ret;
    }

    /**
     * verifies the signature: decrypting it with the client certificate must yield the sha256 hash of the data
     *
     * @param device
     * @param data
     * @param signature
     * @throws com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void validateSignature(Device device, byte[] data, String signature) throws ClientApiOperationException {
        getLogger().debug("validateSignature()");
        // check received data
        if (data == null) {
            String error = "given data is null, signature cannot be validated";
            getLogger().error(error);
            Response response = Response.ok(ClientApiError.buildUnauthorized(), MediaType.APPLICATION_JSON).build();
            throw new ClientApiOperationException(error, response);
        }
        // now get device certificate to decrypt the received signature
        Certificate clientCert = loadClientCertificate(device);
        if (clientCert == null) {

            String error = "could not load client certificate of " + device;
            getLogger().warn(error);
            Response response = Response.ok(ClientApiError.buildUnauthorized(), MediaType.APPLICATION_JSON).build();
            throw new ClientApiOperationException(error, response);
        }
        // A certificate without a public key counts as a server-side fault and gives a 500 error,
        // not unauthorized.
        if (clientCert.getPublicKey() == null) {
            getLogger().error("public key is null for " + clientCert + " of " + device);
            Response response = Response.ok(ClientApiError.buildInternalServerError(), MediaType.APPLICATION_JSON).build();
            throw new ClientApiOperationException("public key is null for " + clientCert + " of " + device, response);
        }
        // create sha256 over received message content (payload)
        String expectedHash = null;
        String receivedHash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(data);
            byte[] receivedDataHash = digest.digest();
            // Both hashes are hex-encoded by the same StringUtils.byteToHexStr, so they can be
            // compared as strings below.
            expectedHash = StringUtils.byteToHexStr(receivedDataHash);
        } catch (NoSuchAlgorithmException e) {
            String errid = UUID.randomUUID().toString();
            String error = "could not create sha256 over received status data content";
            getLogger().error("[id=" + errid + "] " + error, e);
            // The random id appears both in the log line and in the fired ErrorEvent so the two
            // can be matched. Building the event reads the customer name through the device group,
            // so both must be set.
            errorEvent.fire(new ErrorEvent(e, new Date(), device.getDeviceGroup().getCustomer().getName(), null, device, ErrorEvent.Severity.HIGH, error,
                    ErrorEvent.ErrorCategory.OTHER, errid));
            Response response = Response.ok(ClientApiError.buildInternalServerError(), MediaType.APPLICATION_JSON).build();
            throw new ClientApiOperationException(error, response);
        }
        // now try to decrypt received mdm signature
        try {
            // Cipher.init with a Certificate uses the certificate's public key. The result matches
            // only if the decrypted PKCS#1 block holds exactly the raw 32 digest bytes, with no
            // DigestInfo wrapper.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC"); //"BC" = Standardprovider von Bouncy Castle
            cipher.init(Cipher.DECRYPT_MODE, clientCert);
            byte[] decrypted = cipher.doFinal(Base64.decodeBase64(signature));
            receivedHash = StringUtils.byteToHexStr(decrypted);
        } catch (NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException | IllegalArgumentException e) {
            String error = "could not create \"RSA/ECB/PKCS1Padding\" cipher";
            getLogger().error(error, e);
            Response response = Response.ok(ClientApiError.buildInternalServerError(), MediaType.APPLICATION_JSON).build();
            throw new ClientApiOperationException(error, response);
        } catch (Exception e) {
            String error = "could not decrypt received mdm signature from " + device;
            getLogger().warn(error, e);
            Response response = Response.ok(ClientApiError.buildUnauthorized(), MediaType.APPLICATION_JSON).build();
            throw new ClientApiOperationException(error, response);
        }
        // the received data is valid if the received hash matches the expected hash
        getLogger().debug("expected hash is \"" + expectedHash + "\", received hash is \"" + receivedHash + "\"");
        // Plain case-sensitive string equality; an empty decryption result is rejected even before
        // the comparison.
        if (receivedHash == null || receivedHash.isEmpty() || !receivedHash.equals(expectedHash)) {

            getLogger().warn(
                    "could not authenticate " + device + ", expected hash is \"" + expectedHash + "\", received hash is \"" + receivedHash);
            Response response = Response.ok(ClientApiError.buildUnauthorized(), MediaType.APPLICATION_JSON).build();
            throw new ClientApiOperationException("signature is wrong", response);
        }
    }

    /**
     * return certificate of device
     *
     * @param device
     * @return
     */
    public Certificate loadClientCertificate(Device device) throws ClientApiOperationException {
        Certificate clientCert = null;
        // The property holds the certificate bytes encoded as Base64.
        String certB64 = device.getPropertyValue("Client SMC App certificate");
        // A missing certificate is a plain unauthorized error with no ErrorEvent. A certificate
        // that exists but cannot be decoded below also fires a HIGH severity event.
        if (certB64 == null || certB64.isEmpty()) {
            getLogger().warn("could not authenticate " + device + ", because device has no client certificate");
            Response response = Response.ok(ClientApiError.buildUnauthorized(), MediaType.APPLICATION_JSON).build();
            throw new ClientApiOperationException("device has no client certificate", response);
        }
        try {
            clientCert = CertTools.getCertFromByteArray(Base64.decodeBase64(certB64));
        } catch (Exception e) {
            String errid = UUID.randomUUID().toString();
            String error = "could not load client certificate for " + device;
            getLogger().error("[id=" + errid + "] " + error, e);
            errorEvent.fire(new ErrorEvent(e, new Date(), device.getDeviceGroup().getCustomer().getName(), null, device, ErrorEvent.Severity.HIGH, error,
                    ErrorEvent.ErrorCategory.OTHER, errid));
            Response response = Response.ok(ClientApiError.buildUnauthorized(), MediaType.APPLICATION_JSON).build();
            throw new ClientApiOperationException(error, response);
        }
        return clientCert;
    }

    /**
     * Besitzt eine App die Eigenschaft "container only" ?
     *
     * @param app
     * @return
     */
    public boolean isContainerOnlyApp(App app) {
        // Decided only by how BooleanParser reads the app's "AndroidAppContainerOnlyInstall"
        // property value.
        return BooleanParser.isValueTrue(app.getPropertyValue("AndroidAppContainerOnlyInstall"));
    }

    /**
     * check if a method is accessable by a os-platform
     * if there is no transistion-preprocess AND no result-handler annotation, then the method is accessible for all!
     *
     * @param method
     * @param osPlatform
     * @return
     */
    public boolean isMethodAccessibleForOsPlatform(Method method, OsPlatform osPlatform) {
        getLogger().debug("findActiveTransition()");
        boolean isAccessible = true;
        TransitionPreProcessMethod transistionPreProcessAnnotation = method.getAnnotation(TransitionPreProcessMethod.class);
        ResultHandlerMethod resultHandlerAnnotation = method.getAnnotation(ResultHandlerMethod.class);
        OsPlatform[] osPlatforms = null;
        // When a method has both annotations, only the transition pre-process platforms are used
        // and the result handler's list is ignored.
        if (transistionPreProcessAnnotation != null) {
            osPlatforms = transistionPreProcessAnnotation.supportedOsPlatforms();
        } else if (resultHandlerAnnotation != null) {
            osPlatforms = resultHandlerAnnotation.supportedOsPlatforms();
        }
        // A null or empty platform list means no restriction. Example: supported platforms {A, B}
        // with osPlatform B gives true; with osPlatform C the loop finds no match and false is
        // returned.
        if (osPlatforms != null && osPlatforms.length > 0) {
            // by default we say false, since there is a restriction regarding the supported platforms
            isAccessible = false;
            for (OsPlatform osPlatformLoop : osPlatforms) {
                if (osPlatformLoop.equals(osPlatform)) {
                    isAccessible = true;
                    break;
                }
            }
        }
        return isAccessible;
    }
}
