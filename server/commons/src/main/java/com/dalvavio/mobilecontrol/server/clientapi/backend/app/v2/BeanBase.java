/*
 * Shared steps for the v2 client API handlers that serve a device's requests. validateInput checks
 * that a signature and a body were sent, loadDevice fetches the device, validateSignature proves
 * the body was signed with the device's stored certificate, and the parse methods map the JSON
 * body to its data class. Each step fails by throwing ClientApiOperationException, which carries a
 * ready JSON error response. The transition lookups require a running transaction, and
 * isMethodAccessibleForOsPlatform filters annotated handler methods by platform; subclasses supply
 * only the logger.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.ClientApiError;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.results.ResultData;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.results.ResultHandlerMethod;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.status.ServerInformationData;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.status.StatusData;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.status.TransitionPreProcessMethod;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.unenroll.UnenrollData;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.commons.events.CentralEvent;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.events.OnPremEvent;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.CertTools;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;

import java.io.Serializable;
import java.lang.reflect.Method;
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

public abstract class BeanBase implements Serializable {

	private static final long serialVersionUID = 7439582292426045493L;

	@PersistenceContext
	protected EntityManager em;

	@Inject
	protected Event<ErrorEvent> errorEvent;

	/**
	 * Events sent through this field carry both the on-premises and the central qualifier.
	 */
	@Inject
	@OnPremEvent
	@CentralEvent
	protected Event<EventData> eventDataEvents;

	protected abstract Logger getLogger();

	/**
	 * Reads the supported platforms from the TransitionPreProcessMethod annotation, or from
	 * ResultHandlerMethod when the first is absent. A method with neither annotation, or with an
	 * empty list, is open to every platform; otherwise the given platform must be listed. For
	 * example, a list that names only one platform rejects a call for any other.
	 */
	protected boolean isMethodAccessibleForOsPlatform(final Method method, final OsPlatform osPlatform) {
		getLogger().debug("findActiveTransition()");

		boolean isAccessible = true;

		final TransitionPreProcessMethod transistionPreProcessAnnotation = method
				.getAnnotation(TransitionPreProcessMethod.class);
		final ResultHandlerMethod resultHandlerAnnotation = method.getAnnotation(ResultHandlerMethod.class);

		OsPlatform[] osPlatforms = null;
		if (transistionPreProcessAnnotation != null) {
			osPlatforms = transistionPreProcessAnnotation.supportedOsPlatforms();
		} else if (resultHandlerAnnotation != null) {
			osPlatforms = resultHandlerAnnotation.supportedOsPlatforms();
		}

		if (osPlatforms != null && osPlatforms.length > 0) {
			isAccessible = false;
			for (final OsPlatform osPlatformLoop : osPlatforms) {
				if (osPlatformLoop.equals(osPlatform)) {
					isAccessible = true;
					break;
				}
			}
		}

		return isAccessible;
	}

	/**
	 * Returns the device's transition of this type only when exactly one is in an active state. No
	 * match and several matches, say two active ones, both give null, so callers cannot tell these
	 * cases apart. MANDATORY makes a call without a running transaction fail instead of starting
	 * one.
	 */
	@SuppressWarnings("unchecked")
	@TransactionAttribute(TransactionAttributeType.MANDATORY)
	protected Transition findActiveTransition(final Device device, final TransitionType transitionType) {
		getLogger().debug("findActiveTransition(Device,TransitionType)");

		final TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectByDeviceAndTypeAndStatus",
				Transition.class);
		tq.setParameter("param1", device.getDeviceId());
		tq.setParameter("param2", transitionType);
		tq.setParameter("param3", TransitionUtils.ACTIVE_TRANSITION_STATES);

		final List<Transition> result = tq.getResultList();
		if (result != null && result.size() == 1) {
			return result.get(0);
		}

		return null;
	}

	/**
	 * Same lookup as findActiveTransition, but limited to the states in which the command has not
	 * yet been sent to the device; again only a single match is returned.
	 */
	@SuppressWarnings("unchecked")
	@TransactionAttribute(TransactionAttributeType.MANDATORY)
	protected Transition findActiveCommandNotSentToTheDeviceTransition(final Device device,
			final TransitionType transitionType) {
		getLogger().debug("findActiveCommandNotSentToTheDeviceTransition(Device,TransitionType)");

		final TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectByDeviceAndTypeAndStatus",
				Transition.class);
		tq.setParameter("param1", device.getDeviceId());
		tq.setParameter("param2", transitionType);
		tq.setParameter("param3", TransitionUtils.ACTIVE_COMMAND_NOT_SENT_TO_DEVICE_TRANSITION_STATES);

		final List<Transition> result = tq.getResultList();
		if (result != null && result.size() == 1) {
			return result.get(0);
		}

		return null;
	}

	/**
	 * Unlike the single lookups, this returns every active transition of the device, whatever its
	 * type.
	 */
	@SuppressWarnings("unchecked")
	@TransactionAttribute(TransactionAttributeType.MANDATORY)
	protected List<Transition> findActiveTransitions(final Device device) {
		getLogger().debug("findActiveTransitions(Device)");

		final TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectByDeviceAndStatus", Transition.class);
		tq.setParameter("param1", device.getDeviceId());
		tq.setParameter("param2", TransitionUtils.ACTIVE_TRANSITION_STATES);

		return tq.getResultList();
	}

	/**
	 * Checks only that values are present, and the signature first: a request missing both is
	 * answered as a bad authentication parameter. An empty signature string or a zero-length body
	 * counts as missing.
	 */
	protected void validateInput(final Long deviceId, final String signature, final byte[] data)
			throws ClientApiOperationException {
		getLogger().debug("validateInput()");

		if (signature == null || signature.isEmpty()) {
			getLogger().warn("device with id " + deviceId + " has not sent its signature");
			final Response response = Response.ok(ClientApiError.buildBadAuthenticationParameter(), "application/json")
					.build();
			throw new ClientApiOperationException("device with id " + deviceId + " has not sent its signature", response);
		}

		if (data == null || data.length < 1) {
			getLogger().warn("device with id " + deviceId + " has not sent its status data");
			final Response response = Response.ok(ClientApiError.buildBadBodyParameter(), "application/json").build();
			throw new ClientApiOperationException("device with id " + deviceId + " has not sent its status data", response);
		}
	}

	/**
	 * A null result from find and an EntityNotFoundException both end in the same device-not-found
	 * response; only their log levels differ.
	 */
	@TransactionAttribute(TransactionAttributeType.MANDATORY)
	protected Device loadDevice(final Long deviceId) throws ClientApiOperationException {
		getLogger().debug("loadDevice()");

		Device device = null;
		try {
			device = em.find(Device.class, deviceId);
		} catch (final EntityNotFoundException e) {
			getLogger().info("could not find device with id " + deviceId, e);
			final Response response = Response.ok(ClientApiError.buildDeviceNotFound(), MediaType.APPLICATION_JSON_TYPE)
					.build();
			throw new ClientApiOperationException("could not find device with id " + deviceId, response);
		}
		if (device == null) {
			getLogger().error("could not find device with id " + deviceId);
			final Response response = Response.ok(ClientApiError.buildDeviceNotFound(), MediaType.APPLICATION_JSON_TYPE)
					.build();
			throw new ClientApiOperationException("could not find device with id " + deviceId, response);
		}
		return device;
	}

	/**
	 * These wrappers each fix the target class for parseData, so the same error handling applies
	 * to every request body.
	 */
	protected StatusData parseStatusData(byte[] data, final Device device) throws ClientApiOperationException {
		getLogger().debug("parseStatusData()");
		return parseData(data, device, StatusData.class);
	}

	protected ResultData parseResultData(byte[] data, final Device device) throws ClientApiOperationException {
		getLogger().debug("parseResultData()");
		return parseData(data, device, ResultData.class);
	}

	protected UnenrollData parseUnenrollData(byte[] data, final Device device) throws ClientApiOperationException {
		getLogger().debug("parseResultData()");
		return parseData(data, device, UnenrollData.class);
	}

	protected ServerInformationData parseServerInformationData(final byte[] data, final Device device)
			throws ClientApiOperationException {
		getLogger().debug("parseServerInformationData()");
		return parseData(data, device, ServerInformationData.class);
	}

	/**
	 * Creates a new ObjectMapper on each call. Any failure of readValue, such as malformed JSON or
	 * a type mismatch, becomes a bad body response.
	 */
	protected <T> T parseData(final byte[] data, final Device device, final Class<T> t)
			throws ClientApiOperationException {
		getLogger().debug("parseData() for type " + t);

		try {
			final ObjectMapper om = new ObjectMapper();

			return om.readValue(data, t);
		} catch (final Exception e) {
			getLogger().error("could not parse received result data from " + device, e);
			final Response response = Response.ok(ClientApiError.buildBadBodyParameter(), "application/json").build();
			throw new ClientApiOperationException("could not parse received result data from " + device, response);
		}
	}

	/**
	 * Authenticates the body. The certificate stored for the device supplies the public key, which
	 * decrypts the Base64 signature back to a digest, and that digest in hex must equal the hex
	 * SHA-256 of the exact bytes received. A missing certificate, a signature that will not
	 * decrypt or any mismatch yields an unauthorized response; only missing algorithms yield an
	 * internal server error.
	 */
	@TransactionAttribute(TransactionAttributeType.MANDATORY)
	protected void validateSignature(final Device device, final byte[] data, final String signature)
			throws ClientApiOperationException {
		getLogger().debug("validateSignature()");

		if (data == null) {
			final String error = "given data is null, signature cannot be validated";
			getLogger().error(error);
			final Response response = Response.ok(ClientApiError.buildUnauthorized(), "application/json").build();
			throw new ClientApiOperationException(error, response);
		}

		final Certificate clientCert = loadClientCertificate(device);

		if (clientCert == null) {
			final String error = "could not load client certificate of " + device;
			getLogger().warn(error);
			final Response response = Response.ok(ClientApiError.buildUnauthorized(), "application/json").build();
			throw new ClientApiOperationException(error, response);
		}

		// the signature is the SHA-256 hash of the data, encrypted with the client's private key
		String expectedHash = null;
		String receivedHash = null;

		try {
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(data);
			// Both hashes are rendered by the same byteToHexStr, so the string comparison below
			// sees the same format on both sides.
			expectedHash = StringUtils.byteToHexStr(digest.digest());
		} catch (final NoSuchAlgorithmException e) {
			// The random id appears in both the log line and the fired ErrorEvent, so the two can
			// be matched.
			final String errid = UUID.randomUUID().toString();
			final String error = "could not create sha256 over received status data content";
			getLogger().error("[id=" + errid + "] " + error, e);
			errorEvent
					.fire(new ErrorEvent(e, new Date(), device.getDeviceGroup().getCustomer().getName(), null, device,
							ErrorEvent.Severity.HIGH, error, ErrorEvent.ErrorCategory.OTHER, errid));

			final Response response = Response.ok(ClientApiError.buildInternalServerError(), "application/json").build();
			throw new ClientApiOperationException(error, response);
		}

		try {
			// The cipher is taken from the provider registered as BC. If that provider is not
			// installed, getInstance throws NoSuchProviderException and the request ends as an
			// internal error. Decrypt mode with a certificate uses its public key.
			final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
			cipher.init(Cipher.DECRYPT_MODE, clientCert);

			// A wrong key, bad padding or a signature of the wrong length surfaces from doFinal
			// and falls to the general catch below as unauthorized.
			final byte[] decrypted = cipher.doFinal(Base64.decodeBase64(signature));

			receivedHash = StringUtils.byteToHexStr(decrypted);
		} catch (NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException e) {
			final String error = "could not create \"RSA/ECB/PKCS1Padding\" cipher";
			getLogger().error(error, e);
			final Response response = Response.ok(ClientApiError.buildInternalServerError(), "application/json").build();
			throw new ClientApiOperationException(error, response);
		} catch (final Exception e) {
			final String error = "could not decrypt received mdm signature from " + device;
			getLogger().warn(error, e);
			final Response response = Response.ok(ClientApiError.buildUnauthorized(), "application/json").build();
			throw new ClientApiOperationException(error, response);
		}

		getLogger().debug("expected hash is \"" + expectedHash + "\", received hash is \"" + receivedHash + "\"");

		// The decrypted digest must match exactly: a signature made over different bytes, even one
		// changed byte, gives a different SHA-256 and fails here.
		if (receivedHash == null || receivedHash.isEmpty() || !receivedHash.equals(expectedHash)) {
			getLogger().warn("could not authenticate " + device + ", expected hash is \"" + expectedHash
					+ "\", received hash is \"" + receivedHash);
			final Response response = Response.ok(ClientApiError.buildUnauthorized(), "application/json").build();
			throw new ClientApiOperationException("signature is wrong", response);
		}
	}

	/**
	 * Decodes the certificate from a device property that holds it as Base64. Having no such
	 * property and failing to parse it both give an unauthorized response, but only a parse
	 * failure counts as a server problem and fires an ErrorEvent.
	 */
	public Certificate loadClientCertificate(final Device device) throws ClientApiOperationException {

		Certificate clientCert = null;

		final String certB64 = device.getPropertyValue("Client SMC App certificate");

		if (certB64 == null || certB64.isEmpty()) {
			getLogger().warn("could not authenticate " + device + ", because device has no client certificate");
			final Response response = Response.ok(ClientApiError.buildUnauthorized(), "application/json").build();
			throw new ClientApiOperationException("device has no client certificate", response);
		}

		try {

			clientCert = CertTools.getCertFromByteArray(Base64.decodeBase64(certB64));

		} catch (final Exception e) {
			final String errid = UUID.randomUUID().toString();
			final String error = "could not load client certificate for " + device;
			getLogger().error("[id=" + errid + "] " + error, e);
			errorEvent
					.fire(new ErrorEvent(e, new Date(), device.getDeviceGroup().getCustomer().getName(), null, device,
							ErrorEvent.Severity.HIGH, error, ErrorEvent.ErrorCategory.OTHER, errid));

			final Response response = Response.ok(ClientApiError.buildUnauthorized(), "application/json").build();
			throw new ClientApiOperationException(error, response);
		}

		return clientCert;
	}

}
