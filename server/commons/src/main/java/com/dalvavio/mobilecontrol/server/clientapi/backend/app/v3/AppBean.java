package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.status.StatusCommandPreProcessor;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.results.ResultHandlerMethod;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.status.TransitionPreProcessMethod;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.AppDataJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.PushInformationJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.StatusRequestJson;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceEvent;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.Device_;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.commons.events.CentralEvent;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.events.OnPremEvent;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.CertTools;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;

import java.lang.reflect.Method;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.crypto.Cipher;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.persistence.EntityGraph;
import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Base class for beans handling data pushed by SMC App devices
 */
public abstract class AppBean {

	@PersistenceContext
	protected EntityManager em;

	@Inject
	protected Event<ErrorEvent> errorEvent;

	@Inject
	@OnPremEvent
	@CentralEvent
	protected Event<EventData> eventDataEvents;

	@Inject
	protected SystemProperties systemProperties;

	@Inject
	protected SignatureService signatureService;
	
	@Inject
	protected Event<ComplianceEvent> complianceCheckEvent;
	
	/**
	 * Filled once in init(). Maps each TransitionType to the StatusCommandPreProcessor method
	 * annotated for it.
	 */
	protected Map<TransitionType, Method> transitonsPreProcessors;

	protected abstract Logger getLogger();

	@PostConstruct
	private void init() {
		getLogger().debug ("init()");
		
		// prepare transition preprocessors cache
		transitonsPreProcessors = new EnumMap<TransitionType, Method>(TransitionType.class);

		// cache transition pre processor methods
		for (Method method : StatusCommandPreProcessor.class.getMethods()) {
			// getMethods() returns only public methods, inherited ones included. Methods without
			// the annotation are skipped.
			TransitionPreProcessMethod preProcess = method.getAnnotation(TransitionPreProcessMethod.class);
			if (preProcess != null) {
				// If two methods carry the same type, the one getMethods() returns last wins. The
				// order of getMethods() is unspecified.
				transitonsPreProcessors.put(preProcess.type(), method);
			}
		}
	}
	
	/**
	 * sets the device app version
	 * @param device to set the app info
	 * @param statusReqJson containing app data
	 * @param parameterKeyPrefix prefix of the property key
	 */
	public void setAppVersion(Device device, StatusRequestJson<? extends AppDataJson<? extends PushInformationJson>> statusReqJson, String parameterKeyPrefix){
		// The key is the prefix plus "version"; for example, prefix "smc." gives "smc.version". A
		// null prefix makes this constructor throw a NullPointerException.
		StringBuilder key = new StringBuilder(parameterKeyPrefix);
		key.append("version");
		
		device.setProperty(key.toString(),statusReqJson.getAppData().getVersion(), DevicePropertyType.device);
	}

	/**
	 * Finds a transition command by its id
	 * @param transitionId the id to find the transition command for
	 * @return returns <code>null</code> if no transition command with the given id is available, otherwise the transition
	 */
	@TransactionAttribute(TransactionAttributeType.MANDATORY)
	public Transition loadTransition(Long transitionId) {
		getLogger().debug ("loadTransition()");
		
		try {
			// em.find returns null for an unknown id, so callers get null whether the row is
			// missing or the exception is caught.
			return em.find(Transition.class, transitionId);
		} catch (EntityNotFoundException e) {
			getLogger().warn("could not find transition with id " + transitionId);
			return null;
		}
	}
	
	/**
	 * Finds an active transition command for the corresponding device 
	 * @param device the device to find the transition command for
	 * @param transitionType the type of the transition command
	 * @return returns <code>null</code> if no transition command for the given device is available
	 * or no active transition command for the given device available, otherwise the transition
	 */
	@TransactionAttribute(TransactionAttributeType.MANDATORY)
	public Transition findActiveTransition(Device device, TransitionType transitionType) {
		getLogger().debug ("findActiveTransition(Device,TransitionType)");
		
		TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectByDeviceAndTypeAndStatus", Transition.class);
		tq.setParameter("param1", device.getDeviceId());
		tq.setParameter("param2", transitionType);
		tq.setParameter("param3", TransitionUtils.ACTIVE_TRANSITION_STATES);
		List<Transition> result = tq.getResultList();
		
		// Only exactly one match is returned. Zero matches, or more than one, both give null.
		if(null != result && result.size() == 1) {
			return result.get(0);
		}
		
		return null;
	}
	
	/**
	 * Finds an active transition command for the corresponding device that has not been sent to the device yet
	 * @param device the device to find the transition command for
	 * @param transitionType the type of the transition command
	 * @return returns <code>null</code> if no such transition command for the given device is available, otherwise the transition
	 */
	@TransactionAttribute(TransactionAttributeType.MANDATORY)
	public Transition findActiveCommandNotSentToTheDeviceTransition(Device device, TransitionType transitionType) {
		getLogger().debug ("findActiveCommandNotSentToTheDeviceTransition(Device,TransitionType)");
		
		TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectByDeviceAndTypeAndStatus", Transition.class);
		tq.setParameter("param1", device.getDeviceId());
		tq.setParameter("param2", transitionType);
		tq.setParameter("param3", TransitionUtils.ACTIVE_COMMAND_NOT_SENT_TO_DEVICE_TRANSITION_STATES);
		List<Transition> result = tq.getResultList();
		
		// Same rule: only a single match is returned, otherwise null.
		if(null != result && result.size() == 1) {
			return result.get(0);
		}
		
		return null;
	}
	
	/**
	 * Retrieves all active transitions of a {@link Device}
	 * @param device 		{@link Device}
	 * @return the active transitions of the device
	 */
	@TransactionAttribute(TransactionAttributeType.MANDATORY)
	public List<Transition> findActiveTransitions(Device device) {
    	getLogger().debug ("findActiveTransitions(Device)");
		
		TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectByDeviceAndStatus", Transition.class);
		tq.setParameter("param1", device.getDeviceId());
		tq.setParameter("param2", TransitionUtils.ACTIVE_TRANSITION_STATES);

		// JPA returns an empty list, not null, when the device has no active transitions.
		return tq.getResultList();
	}

	/**
	 * Validates that a base64 signature has been sent
	 * @param deviceId to use for error messages
	 * @param signature signature to validate
	 * @throws ClientApiOperationException
	 */
	public void validateInput(Long deviceId, String signature) throws ClientApiOperationException {

		getLogger().debug ("validateInput()");

		// Checked before the body, so a request missing both is reported as a bad authentication
		// parameter. isBase64 only checks the characters used, not that the string decodes to a
		// usable signature.
		if (StringUtils.isEmpty(signature) || !Base64.isBase64(signature)) {
			getLogger().warn("device with id " + deviceId + " has not sent a valid signature");
			Response response = Response.ok(ClientApiError.buildBadAuthenticationParameter(),
					"application/json").build();
			throw new ClientApiOperationException("device with id " + deviceId + " has not sent its signature", response);
		}
	}

	/**
	 * Validates that a base64 signature and non-empty data have been sent
	 * @param deviceId to use for error messages
	 * @param signature signature to validate
	 * @param data data to validate
	 * @throws ClientApiOperationException
	 */
	public void validateInput(Long deviceId, String signature, byte[] data) throws ClientApiOperationException {
		
		validateInput(deviceId, signature);

		// check if status data has been sent
		if (data == null || data.length < 1) {
			getLogger().warn("device with id " + deviceId + " has not sent its status data");
			Response response = Response.ok(ClientApiError.buildBadBodyParameter(),
					"application/json").build();
			throw new ClientApiOperationException("device with id " + deviceId + " has not sent its status data", response);
		}
	}

	/**
	 * Loads the device for the given device id and returns it. If no device could be found
	 * for the given id a ClientApiOperationException containing a prepared response is thrown.
	 * @param deviceId to load the device from the database
	 * @throws ClientApiOperationException 
	 */
	@TransactionAttribute(TransactionAttributeType.MANDATORY)
	public Device loadDevice(Long deviceId) throws ClientApiOperationException {
		
		getLogger().debug ("loadDevice()");
		
		Device device = null;

		// load the device properties together with the device via an entity graph
		try {
			// The load graph fetches deviceProperties together with the device. Later
			// getPropertyValue calls, such as certificate lookup, then work on data that is
			// already loaded.
			Map<String, Object> hints = new HashMap<>(1);
			EntityGraph<Device> eg = em.createEntityGraph(Device.class);
			eg.addAttributeNodes(Device_.deviceProperties.getName());
			hints.put("javax.persistence.loadgraph", eg);

			device = em.find(Device.class, deviceId, hints);
		} catch (EntityNotFoundException e) { // device not found
			getLogger().info("could not find device with id " + deviceId);
			Response response = Response.ok(ClientApiError.buildDeviceNotFound(), MediaType.APPLICATION_JSON_TYPE).build();
			throw new ClientApiOperationException("could not find device with id " + deviceId, response);
		}

		// em.find returns null for an unknown id. Both not-found paths send the same
		// device-not-found response.
		if (device == null) {
			getLogger().error("could not find device with id " + deviceId);
			Response response = Response.ok(ClientApiError.buildDeviceNotFound(), MediaType.APPLICATION_JSON_TYPE).build();
			throw new ClientApiOperationException("could not find device with id " + deviceId, response);
		} 
		
		return device;
	}

	/**
	 * Tries to parse the given byte data into a POJO of type T using the Jackson ObjectMapper.
	 * If it fails a ClientApiOperationException will be thrown which contains a prepared
	 * response that can be returned in the responding REST endpoint methods.
	 * @param data bytes to parse into type T
	 * @param device that sent the given bytes
	 * @param type the class to parse the data into
	 * @throws ClientApiOperationException
	 */
	public <T> T parseData(byte[] data, Device device, Class<T> type) throws ClientApiOperationException {
		getLogger().debug ("parseData() for type "+type.getSimpleName());
		
		try {
			ObjectMapper om = new ObjectMapper();
			// Jackson fails on unknown JSON fields by default, so any extra field also ends as a
			// bad body parameter. The cause is only logged, not passed into the exception.
			return om.readValue(data, type);
		} catch (Exception e) {
			getLogger().error("could not parse received JSON from " + device, e);
			Response response = Response.ok(ClientApiError.buildBadBodyParameter(), "application/json").build();
			throw new ClientApiOperationException("could not parse received JSON from " + device, response);
		}
	}

	/**
	 * Checks if the given signature is valid, if the signature is valid it does nothing at all. If the signature is
	 * no valid a ClientApiOperationException is thrown which contains
	 * a reference to a prepared rest response.
	 *
	 * @param device to validate the signature for
	 * @param data to validate if the signature is for
	 * @param signature to validate
	 *
	 * @throws ClientApiOperationException
	 */
	@TransactionAttribute(TransactionAttributeType.MANDATORY)
	public void validateSignature(Device device, byte[] data, String signature) throws ClientApiOperationException {
		
		getLogger().debug ("validateSignature()");
		
		// Null data is rejected here as unauthorized, whereas validateInput rejects the same input
		// as a bad body. Which error the client sees depends on which check runs first.
		if (data == null) {
			String error = "given data is null, signature cannot be validated";
			getLogger().error(error);
			Response response = Response.ok(ClientApiError.buildUnauthorized(), "application/json").build();
			throw new ClientApiOperationException(error, response);
		}

		// try to load the client certificate for the given device
		// if we could not find the client certificate we cannot authorize
		// the request
		Certificate clientCert = loadClientCertificate(device);
		// loadClientCertificate throws when the property is empty or unparsable, so this branch
		// only catches a null result from the parser.
		if (clientCert == null) {
			String error = "could not load client certificate of " + device;
			getLogger().warn(error);
			Response response = Response.ok(ClientApiError.buildUnauthorized(), "application/json").build();
			throw new ClientApiOperationException(error, response);
		}

		// create cipher in RSA/ECB/PKCS1Padding mode
		Cipher cipher = null;

		// fail early if the certificate carries no public key
		if (clientCert.getPublicKey() == null) {
			getLogger().error("public key is null for " + clientCert + " of " + device);
			Response response = Response.ok(ClientApiError.buildInternalServerError(), "application/json").build();
			throw new ClientApiOperationException("public key is null for " + clientCert + " of " + device, response);
		}

		// calculate hash that we expect as decrypted signature
		String expectedHash = DigestUtils.sha256Hex(data);
		String receivedHash = null;

		// create cipher for decryption with the client certificate
		try {
			// Requires the Bouncy Castle provider registered under "BC". Without it, getInstance
			// fails and the client gets an internal server error.
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
			// Decrypting with the certificate's public key recovers the digest the device
			// encrypted with its private key.
			cipher.init(Cipher.DECRYPT_MODE, clientCert);
		} catch (Exception e) {
			String error = "could not create \"RSA/ECB/PKCS1Padding\" cipher";
			getLogger().error (error, e);
			Response response = Response.ok(ClientApiError.buildInternalServerError(), "application/json").build();
			throw new ClientApiOperationException(error, response);
		}

		// decrypt the received signature
		try {
			byte[] decrypted = cipher.doFinal(Base64.decodeBase64(signature));
			// The recovered bytes are hex-encoded so they can be compared with expectedHash. The
			// comparison below is exact and case-sensitive, so this hex form must match
			// sha256Hex's lowercase output.
			receivedHash = com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.byteToHexStr(decrypted);
		} catch (Exception e) {
			String error = "could not decrypt received mdm signature from " + device;
			getLogger().warn(error, e);
			Response response = Response.ok(ClientApiError.buildBadAuthenticationParameter(), "application/json").build();
			throw new ClientApiOperationException(error, response);
		}

		// check the received with the expected hash
		getLogger().debug("expected hash is \"" + expectedHash + "\", received hash is \"" + receivedHash + "\"");
		// An empty recovered hash never counts as a match, even before it is compared.
		if (StringUtils.isEmpty(receivedHash) || !receivedHash.equals(expectedHash)) {
			getLogger().warn("could not authenticate " + device + ", "
					+ "expected hash is \"" + expectedHash + "\", received hash is \"" + receivedHash);
			Response response = Response.ok(ClientApiError.buildUnauthorized(), "application/json").build();
			throw new ClientApiOperationException("signature is wrong", response);
		}

		// at this point the request has been proved to be sent by the device
	}
	
	/**
	 * Loads the client certificate for the given device and returns it
	 * @param device to load the certificate for
	 * @return the loaded certificate
	 * @throws ClientApiOperationException 
	 */
	public Certificate loadClientCertificate(Device device) throws ClientApiOperationException {

		// get device props for the client app certificate
		String certB64 = device.getPropertyValue("Client SMC App certificate");

		// if device has no certificate, we cannot authorize the request
		if (StringUtils.isEmpty(certB64)) {
			getLogger().warn("could not authenticate " + device + ", because device has no client certificate");
			Response response = Response.ok(ClientApiError.buildClientCertificateNotFound(), "application/json").build();
			throw new ClientApiOperationException("device has no client certificate", response);
		}

		// try to parse cert bytes into a certificate
		try {
			// The certificate is stored base64-encoded in the device property. The decoded bytes
			// go to the parser.
			return CertTools.getCertFromByteArray(Base64.decodeBase64(certB64));
		} catch (Exception e) {
			// The random id appears both in the log line and in the ErrorEvent, so the two can be
			// matched up.
			String errid = UUID.randomUUID().toString();
			String error = "could not load client certificate for " + device;
			getLogger().error ("[id=" + errid + "] " + error, e);

			errorEvent.fire(new ErrorEvent(
					e,
					new Date(),
					device.getDeviceGroup().getCustomer().getName(),
					null,
					device,
					ErrorEvent.Severity.HIGH,
					error,
					ErrorEvent.ErrorCategory.OTHER,
					errid));

			Response response = Response.ok(ClientApiError.buildInternalServerError(), "application/json").build();
			throw new ClientApiOperationException(error, response);
		}
	}
	
	/**
	 * Returns {@code true} if the given {@link App} is container-only install, {@code false} otherwise
	 * @param app
	 * @return {@code true} if the given {@link App} is container-only install, {@code false} otherwise
	 */
	public boolean isContainerOnlyApp(App app) {
		return BooleanParser.isValueTrue(app.getPropertyValue("AndroidAppContainerOnlyInstall"));
	}
	
	/**
	 * Returns {@code true} if the given preprocessor method can be called for the
	 * given {@link OsPlatform}, {@code false} otherwise
	 * @param method
	 * @param osPlatform
	 * @return {@code true} if the given preprocessor method can be called for the
	 * given {@link OsPlatform}, {@code false} otherwise
	 */
	public boolean isMethodAccessibleForOsPlatform(Method method, OsPlatform osPlatform) {
		getLogger().debug ("findActiveTransition()");
		
		// Defaults to accessible. A method with no annotation, or with an empty platform list, may
		// run on every platform.
		boolean isAccessible = true;
		TransitionPreProcessMethod transistionPreProcessAnnotation = method.getAnnotation(TransitionPreProcessMethod.class);
		ResultHandlerMethod resultHandlerAnnotation = method.getAnnotation(ResultHandlerMethod.class);
		
		// assuming not preprocess transition method comes with a result handler
		OsPlatform[] osPlatforms = null;
		// If a method carries both annotations, the preprocessor's platform list is used and the
		// result-handler list is ignored.
		if (transistionPreProcessAnnotation != null) {
			osPlatforms = transistionPreProcessAnnotation.supportedOsPlatforms();
		} else if (resultHandlerAnnotation != null){
			osPlatforms =  resultHandlerAnnotation.supportedOsPlatforms();
		}
		
		if (osPlatforms != null && osPlatforms.length > 0) {
			isAccessible = false;
			for (OsPlatform osPlatformLoop : osPlatforms) {
				if(osPlatformLoop.equals(osPlatform)) {
					isAccessible = true;
					break;
				}
			}
		}
		
		return isAccessible;
	}
	
	/**
	 * Sets the event
	 * @param complianceCheckEvent
	 */
	public void setComplianceCheckEvent(Event<ComplianceEvent> complianceCheckEvent) {
		this.complianceCheckEvent = complianceCheckEvent;
	}
	
	/**
	 * Sets the system properties
	 *
	 * @param systemProperties
	 */
	public void setSystemProperties(SystemProperties systemProperties) {
		this.systemProperties = systemProperties;
	}

}
