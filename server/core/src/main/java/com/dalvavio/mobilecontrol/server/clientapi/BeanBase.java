/*
 * Shared base for client API beans that turns a raw device request into checked, parsed data and
 * looks up the device's transitions. The helpers line up as the steps of handling a request: check
 * that signature and body are present, load the Device, verify the body's signature against the
 * certificate stored on that device, then parse the JSON body into one of the v2 data types. Each
 * failure becomes a ClientApiOperationException carrying a finished JSON Response with a
 * ClientApiError body, which the caller can return as the reply. The transition finders run named
 * JPA queries through the injected EntityManager, and the platform check reads annotations on
 * handler methods.
 */
package com.dalvavio.mobilecontrol.server.clientapi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.results.ResultData;
import com.dalvavio.mobilecontrol.server.clientapi.results.ResultHandlerMethod;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.status.ServerInformationData;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.status.StatusData;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.status.TransitionPreProcessMethod;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.unenroll.UnenrollData;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.tools.x509.CertTools;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.transition.TransitionUtils;

import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.List;
import java.util.UUID;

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

public abstract class BeanBase {
    /**
     * Container-injected persistence context that every lookup and query below goes through.
     */
    @PersistenceContext
    protected EntityManager em;

    /**
     * CDI event that publishes high-severity ErrorEvents to any observers; it is fired only where
     * a failure is internal rather than a client mistake.
     */
    @Inject
    protected Event<ErrorEvent> errorEvent;

    /**
     * Each subclass supplies its own logger, so messages from these shared helpers appear under
     * the concrete bean's category.
     */
    protected abstract Logger getLogger();

    /**
     * Decides whether a handler method may run for a device's platform. A
     * TransitionPreProcessMethod annotation takes precedence over ResultHandlerMethod, and only
     * one of them is consulted. With no annotation, or an empty supportedOsPlatforms array, the
     * method is open to every platform. For example, if the list holds only platform A and the
     * device reports B, the result is false.
     */
    protected boolean isMethodAccessibleForOsPlatform(Method method, OsPlatform osPlatform) {
        getLogger().debug("findActiveTransition()");
        boolean isAccessible = true;
        OsPlatform[] osPlatforms = null;
        TransitionPreProcessMethod transistionPreProcessAnnotation = method
                .getAnnotation(TransitionPreProcessMethod.class);
        ResultHandlerMethod resultHandlerAnnotation = method.getAnnotation(ResultHandlerMethod.class);

        if (transistionPreProcessAnnotation != null) {
            osPlatforms = transistionPreProcessAnnotation.supportedOsPlatforms();
        } else {
            if (resultHandlerAnnotation != null) {
                osPlatforms = resultHandlerAnnotation.supportedOsPlatforms();
            }
        }

        if (osPlatforms != null && osPlatforms.length > 0) {
            // From here the method is allowed only if the given platform appears in the list; a
            // null osPlatform never matches, so it is refused.
            isAccessible = false; // by default this method should not be accessible for any OS platform
            for (OsPlatform osPlatformLoop : osPlatforms) {
                if (osPlatformLoop.equals(osPlatform)) {
                    isAccessible = true;
                    break;
                }
            }
        }
        return isAccessible;
    }

    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected Transition loadTransition(Long transitionId) {
        getLogger().debug("loadTransition()");
        try {
            return em.find(Transition.class, transitionId);
        } catch (EntityNotFoundException e) {
            getLogger().warn("could not find transition with id " + transitionId);
            return null;
        }
    }

    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected Transition findActiveTransition(Device device, TransitionType transitionType) {
        getLogger().debug("findActiveTransition(Device,TransitionType)");
        TypedQuery<Transition> tq = this.em.createNamedQuery("Transition.selectByDeviceAndTypeAndStatus",
                Transition.class);
        tq.setParameter("param1", device.getDeviceId());
        tq.setParameter("param2", transitionType);
        tq.setParameter("param3", TransitionUtils.ACTIVE_TRANSITION_STATES);

        List<Transition> result = tq.getResultList();

        if (result != null && result.size() == 1) {
            return result.get(0);
        } else {
            return null;
        }
    }

    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected Transition findActiveCommandNotSentToTheDeviceTransition(Device device,
            TransitionType transitionType) {
        getLogger().debug("findActiveCommandNotSentToTheDeviceTransition(Device,TransitionType)");
        TypedQuery<Transition> tq = this.em.createNamedQuery("Transition.selectByDeviceAndTypeAndStatus",
                Transition.class);
        tq.setParameter("param1", device.getDeviceId());
        tq.setParameter("param2", transitionType);
        tq.setParameter("param3", TransitionUtils.ACTIVE_COMMAND_NOT_SENT_TO_DEVICE_TRANSITION_STATES);

        List<Transition> result = tq.getResultList();

        if (result != null && result.size() == 1) {
            return result.get(0);
        } else {
            return null;
        }
    }

    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected List<Transition> findActiveTransitions(Device device) {
        getLogger().debug("findActiveTransitions(Device)");
        TypedQuery<Transition> tq = this.em.createNamedQuery("Transition.selectByDeviceAndStatus",
                Transition.class);
        tq.setParameter("param1", device.getDeviceId());
        tq.setParameter("param2", TransitionUtils.ACTIVE_TRANSITION_STATES);

        return tq.getResultList();
    }

    /**
     * Checks presence only, not authenticity. The signature is tested first, so a request missing
     * both signature and body reports the signature error. An empty string or an empty byte array
     * counts as missing.
     */
    protected void validateInput(Long deviceId, String signature, byte[] data) throws ClientApiOperationException {
        getLogger().debug("validateInput()");
        if (signature == null || signature.isEmpty()) {
            getLogger().warn("device with id " + deviceId + " has not sent its signature");
            Response response = Response.ok(ClientApiError.buildBadAuthenticationParameter(), "application/json")
                    .build();
            throw new ClientApiOperationException(
                    "device with id " + deviceId + " has not sent its signature",
                    response);
        }
        if (data == null || data.length < 1) {
            getLogger().warn("device with id " + deviceId + " has not sent its status data");
            Response response = Response.ok(ClientApiError.buildBadBodyParameter(), "application/json").build();
            throw new ClientApiOperationException(
                    "device with id " + deviceId + " has not sent its status data",
                    response);
        }
    }

    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected Device loadDevice(Long deviceId) throws ClientApiOperationException {
        getLogger().debug("loadDevice()");
        Device device = null;
        try {
            device = em.find(Device.class, deviceId);
        } catch (EntityNotFoundException e) {
            getLogger().info("could not find device with id " + deviceId, e);
            Response response = Response.ok(ClientApiError.buildDeviceNotFound(),
                    MediaType.APPLICATION_JSON_TYPE)
                    .build();
            throw new ClientApiOperationException("could not find device with id " + deviceId, response);
        }
        if (device == null) {
            getLogger().error("could not find device with id " + deviceId);
            Response response = Response.ok(ClientApiError.buildDeviceNotFound(),
                    MediaType.APPLICATION_JSON_TYPE)
                    .build();
            throw new ClientApiOperationException("could not find device with id " + deviceId, response);
        }
        return device;
    }

    protected StatusData parseStatusData(byte[] requestData, Device device)
            throws ClientApiOperationException {
        getLogger().debug("parseStatusData()");
        return parseData(requestData, device, StatusData.class);
    }

    protected ResultData parseResultData(byte[] requestData, Device device)
            throws ClientApiOperationException {
        getLogger().debug("parseResultData()");
        return parseData(requestData, device, ResultData.class);
    }

    protected UnenrollData parseUnenrollData(byte[] requestData, Device device)
            throws ClientApiOperationException {
        // The log text reads parseResultData although this parses unenroll data.
        getLogger().debug("parseResultData()");
        return parseData(requestData, device, UnenrollData.class);
    }

    protected ServerInformationData parseServerInformationData(byte[] requestData, Device device)
            throws ClientApiOperationException {
        getLogger().debug("parseServerInformationData()");
        return parseData(requestData, device, ServerInformationData.class);
    }

    /**
     * Shared JSON decoding for the typed wrappers above. A new Jackson ObjectMapper with default
     * settings is built per call, so a body with properties unknown to the target class fails, as
     * does malformed JSON or null input. Every such failure maps to a bad-body response; the
     * device argument only feeds the messages.
     */
    protected <T> T parseData(byte[] requestData, Device device, Class<T> t)
            throws ClientApiOperationException {
        getLogger().debug("parseData() for type " + t);

        try {
            ObjectMapper om = new ObjectMapper();
            return om.readValue(requestData, t);
        } catch (Exception e) {
            getLogger().error("could not parse received result data from " + device, e);
            Response response = Response.ok(ClientApiError.buildBadBodyParameter(), "application/json")
                    .build();
            throw new ClientApiOperationException("could not parse received result data from " + device, response);
        }
    }

    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected void validateSignature(Device device, byte[] requestData, String signatureBase64)
            throws ClientApiOperationException {
        getLogger().debug("validateSignature()");

        if (requestData == null) {
            String error = "given data is null, signature cannot be validated";
            getLogger().error(error);
            Response response = Response.ok(ClientApiError.buildUnauthorized(), "application/json").build();
            throw new ClientApiOperationException(error, response);
        }

        Certificate clientCert = loadClientCertificate(device);

        String expectedHash = null;
        String receivedHash = null;

        // calculate sha 256 over request data
        try {
            // Setup problems here and at the cipher are reported as internal server errors, while
            // a signature that cannot be decrypted or does not match is reported as unauthorized.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(requestData);
            expectedHash = StringUtils.byteToHexStr(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            String errid = UUID.randomUUID().toString();
            String error = "could not create sha256 over received status data content";
            getLogger().error("[id=" + errid + "] " + error, e);
            // Reading the customer name walks device group and customer, so these must be set for
            // the event to be built.
            errorEvent.fire(new ErrorEvent(e,
                    new Date(), device.getDeviceGroup().getCustomer().getName(), null, device,
                    ErrorEvent.Severity.HIGH, error, ErrorEvent.ErrorCategory.OTHER, errid));
            // return response
            Response response = Response.ok(ClientApiError.buildInternalServerError(), "application/json")
                    .build();
            throw new ClientApiOperationException(error, response);
        }

        // decrypt received hash with cert
        try {
            // Uses the BC provider by name, so that provider must be registered in the JVM for the
            // cipher to be created.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
            cipher.init(Cipher.DECRYPT_MODE, clientCert);
            byte[] decrypted = cipher.doFinal(Base64.decodeBase64(signatureBase64));
            receivedHash = StringUtils.byteToHexStr(decrypted);
        } catch (java.security.NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException
                | InvalidKeyException e1) {
            String error = "could not create \"RSA/ECB/PKCS1Padding\" cipher";
            getLogger().error(error, e1);
            Response response = Response.ok(ClientApiError.buildInternalServerError(), "application/json")
                    .build();
            throw new ClientApiOperationException(error, response);
        } catch (Exception e2) {
            String error = "could not decrypt received mdm signature from " + device;
            getLogger().warn(error, e2);
            Response response = Response.ok(ClientApiError.buildUnauthorized(), "application/json").build();
            throw new ClientApiOperationException(error, response);
        }

        getLogger().debug("expected hash is \"" + expectedHash + "\", received hash is \"" + receivedHash + "\"");

        // compare hashes
        if (receivedHash == null || receivedHash.isEmpty() || !receivedHash.equals(expectedHash)) {
            getLogger().warn("could not authenticate " + device + ", expected hash is \"" + expectedHash
                    + "\", received hash is \"" + receivedHash);
            Response response = Response.ok(ClientApiError.buildUnauthorized(), "application/json").build();
            throw new ClientApiOperationException("signature is wrong", response);
        }
    }

    /**
     * Reads the Base64 certificate stored as a device property and decodes it. An absent or empty
     * property is answered as unauthorized without an error event; a value that cannot be decoded
     * or parsed fires an error event as well.
     */
    public Certificate loadClientCertificate(Device device) throws ClientApiOperationException {
        // get client certificate
        Certificate clientCert = null;
        String certB64 = device.getPropertyValue("Client SMC App certificate");
        if (certB64 != null && !certB64.isEmpty()) {
            try {
                byte[] certByteArray = Base64.decodeBase64(certB64);
                clientCert = CertTools.getCertFromByteArray(certByteArray);
            } catch (Exception e) {
                // The random id is written both to the log line and to the ErrorEvent, so the two
                // records of the same failure can be matched.
                String errid = UUID.randomUUID().toString();
                String error = "could not load client certificate for " + device;
                getLogger().error("[id=" + errid + "] " + error, e);
                errorEvent.fire(new ErrorEvent(e, new Date(),
                        device.getDeviceGroup().getCustomer().getName(), null, device,
                        ErrorEvent.Severity.HIGH, error, ErrorEvent.ErrorCategory.OTHER, errid));
                Response response = Response.ok(ClientApiError.buildUnauthorized(), "application/json")
                        .build();
                throw new ClientApiOperationException(error, response);
            }
        } else {
            getLogger().warn(
                    "could not authenticate " + device + ", because device has no client certificate");
            Response response = Response.ok(ClientApiError.buildUnauthorized(), "application/json").build();
            throw new ClientApiOperationException("device has no client certificate", response);
        }
        return clientCert;
    }

}
