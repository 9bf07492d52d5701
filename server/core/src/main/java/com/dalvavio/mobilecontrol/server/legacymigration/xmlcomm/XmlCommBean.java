/*
 * Handles one legacy XmlComm request, accepting only an authentication element at protocol level
 * 4, so that an old client can be moved to the current enrollment flow. The body is read with
 * Simple XML, the device is loaded by the numeric id in the auth element, and Sha256Authenticator
 * checks the sent credential hash against the device's stored username, password and nonce. On
 * success the device's SMC app certificate is dropped, a new nonce is stored and an enrollment URL
 * is returned in a header. On failure a new nonce is stored and returned in an XML challenge for
 * the client to hash with.
 */
package com.dalvavio.mobilecontrol.server.legacymigration.xmlcomm;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.enrollment.EnrollmentUtils;
import com.dalvavio.mobilecontrol.server.enrollment.EnrollmentWizard;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.legacymigration.xmlcomm.protocol.elements.request.AuthenticationRequestElement;
import com.dalvavio.mobilecontrol.server.legacymigration.xmlcomm.protocol.elements.request.RequestRoot;
import com.dalvavio.mobilecontrol.server.legacymigration.xmlcomm.protocol.elements.request.XmlCommElementRequest;
import com.dalvavio.mobilecontrol.server.legacymigration.xmlcomm.protocol.elements.response.AuthenticationResponseElement;
import com.dalvavio.mobilecontrol.server.legacymigration.xmlcomm.protocol.elements.response.ResponseRoot;
import com.dalvavio.mobilecontrol.server.legacymigration.xmlcomm.protocol.elements.response.XMLCommElementResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Stateless
@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(value = { DebugMethodCallInterceptor.class })
public class XmlCommBean implements Serializable {

	private static final long serialVersionUID = -151226455571021195L;

	// The only protocol level served; XmlCommMigration advertises the same value in its protolevel
	// answer.
	private static final Integer PROTOLEVEL_MIGRATION = 4;

	// Response header that carries the Base64 URL-safe enrollment URL on successful login.
	private static final String APP_CONFIG_HEADER = "X-App-Configuration";

	@Inject
	private Logger logger;

	@EJB
	private MdmSystemConfiguration config;

	@PersistenceContext
	private EntityManager em;

	// REQUIRES_NEW overrides the class-level NOT_SUPPORTED, so each call runs in its own
	// transaction.
	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public Response handleXmlCommRequest(byte[] data) throws ClientApiOperationException {

		XmlCommElementRequest requestElement = null;
		InputStream in = null;
		try {
			in = new ByteArrayInputStream(data);
			Serializer serializer = new Persister();
			requestElement = serializer.read(RequestRoot.class, in).getXmlCommElement();
		} catch (Exception e) {
			// A body that does not parse as RequestRoot is thrown with a ready 400 response, which
			// the caller returns unchanged.
			throw new ClientApiOperationException("could not parse XmlComm request", e, Response.status(HttpServletResponse.SC_BAD_REQUEST).build());
		} finally {
			IOUtils.closeQuietly(in);
		}

		// continue if protoLevel is supported for migration
		if (!PROTOLEVEL_MIGRATION.equals(requestElement.getProtolevel())) {
			// Also reached when the protolevel is missing, because equals is called on the
			// constant.
			logger.info("received XmlComm request with unsupported protoLevel \"" + requestElement.getProtolevel() + "\"");
			return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
		}

		// continue it it is an authentication request
		AuthenticationRequestElement authReq = requestElement.getAuthRequestElement();

		Long deviceId = null;
		try {
			// A null id also fails here, since Long.parseLong(null) throws NumberFormatException,
			// giving 400.
			deviceId = Long.parseLong(authReq.getDeviceId());
		} catch (NumberFormatException e) {
			logger.error("could not parse device id from auth request", e);
			return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
		}

		Device device = em.find(Device.class, deviceId);
		if (device == null) {
			logger.info("could not find device with id " + deviceId);
			// Unknown device ids get 403, not 400, because the request itself was well formed.
			return Response.status(HttpServletResponse.SC_FORBIDDEN).build();
		}

		// check if XmlComm migration information has already been transmitted
		String appDownloadSecurityToken = device.getPropertyValue("appDownloadSecurtiyToken");
		// A non-empty download token under this property key marks the device as already migrated,
		// so it is refused with 403.
		if (appDownloadSecurityToken != null && (!appDownloadSecurityToken.isEmpty())) {
			logger.info(device + " is already migrated to new protocol");
			return Response.status(HttpServletResponse.SC_FORBIDDEN).build();
		}
		
		
		// check of hashed credentials are valid
		Sha256Authenticator authenticator = new Sha256Authenticator();
		boolean loginSuccessful = false;
		try {
			// Any exception from the authenticator gives a 500 and no challenge, so the stored
			// nonce is left unchanged.
			loginSuccessful = authenticator.login(authReq.getCredentials(), device);
		} catch (Exception e) {
			logger.error("could not login " + device, e);
			return Response.serverError().build();
		}

		// if credentials are ok, send migration configuration in http header
		if (loginSuccessful) {
			//if new app token is not available, app can only be already installed and with copied smcAppConfig
			//so remove cert to force application into xmlcomm mode
			logger.info(device + " does not have download app security token, remove smc app certificate and start app migration");
			device.removeProperty("Client SMC App certificate");
			// a fresh nonce keeps the credential hash just accepted from logging in again
			device.setProperty(Sha256Authenticator.PROPERTY_XMLCOMM_CLIENT_NONCE, new NonceGenerator().nextAsBase64(), DevicePropertyType.server);
			try {
				String email = device.getEmail();
				if (email == null || email.isEmpty()) {
					email = "empty@empty.com";
				}

				String enrollmentToken = EnrollmentWizard.generateEnrollmentToken();

				Customer customer = device.getDeviceGroup().getCustomer();

				String customerFqdn = config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));

				String configUrl = null;
				// Only iOS devices get the core server SSL certificate hashes in the URL; every
				// other OS passes null.
				if (device.getOs().isIosPlatform()) {
					configUrl = EnrollmentUtils.generateEnrollmentUrl(customerFqdn, enrollmentToken, email, config.getCoreServerSSLCertificateHashes());
				} else {
					configUrl = EnrollmentUtils.generateEnrollmentUrl(customerFqdn, enrollmentToken, email, null);
				}

				// Appends the numeric device id, e.g. device 42 adds "&migrateDevice=42", so
				// enrollment can tie the new client to this device.
				configUrl = configUrl + "&migrateDevice=" + device.getDeviceId();

				// URL-safe Base64 without padding keeps the URL header-friendly; for example a
				// 10-byte URL becomes 14 characters.
				configUrl = Base64.encodeBase64URLSafeString(configUrl.getBytes("UTF-8"));

				// Success is a 204 with no body; the client reads the URL only from the header.
				return Response.noContent().header(APP_CONFIG_HEADER, configUrl).build();
			} catch (Exception e) {
				logger.error("could not create migration check in url", e);
				// Thrown with a 500 response so the caller can return it as is.
				throw new ClientApiOperationException("could not create migration check in url", e, Response.serverError().build());
			}
		}

		// if credentials are not ok, run through challenge response
		logger.info("could not login " + device + ", credentials are wrong, sending challenge response");

		// NonceGenerator yields 16 alphanumeric bytes, so the Base64 value is 24 characters long.
		String nextNonce = new NonceGenerator().nextAsBase64();
		// Stored before the reply is sent, so the client's next hash is checked against exactly
		// this nonce.
		device.setProperty(Sha256Authenticator.PROPERTY_XMLCOMM_CLIENT_NONCE, nextNonce, DevicePropertyType.server);

		XMLCommElementResponse xmlCommElement = new XMLCommElementResponse();
		AuthenticationResponseElement xmlAuthResponse = new AuthenticationResponseElement();
		xmlAuthResponse.setNextNonce(nextNonce);

		xmlCommElement.setNextNonce(xmlAuthResponse);
		ResponseRoot responseRoot = new ResponseRoot();
		responseRoot.setXmlCommElement(xmlCommElement);

		StringWriter sw = new StringWriter();
		try {
			Serializer serializer = new Persister();
			serializer.write(responseRoot, sw);
			// The challenge goes back as a 200 with the serialized XML in the body.
			return Response.status(HttpServletResponse.SC_OK).entity(sw.toString()).build();
		} catch (Exception e) {
			logger.error("could not write xml authentication response", e);
			return Response.serverError().build();
		} finally {
			IOUtils.closeQuietly(sw);
		}
	}
}
