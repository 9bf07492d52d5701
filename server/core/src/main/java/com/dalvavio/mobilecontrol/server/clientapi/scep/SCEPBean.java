package com.dalvavio.mobilecontrol.server.clientapi.scep;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.PersistenceContext;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.util.Store;
import org.jboss.logging.Logger;

/**
 * The simple cert enrolment bean handles all SCEP related operations.
 *
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class SCEPBean implements Serializable {

	private static final long serialVersionUID = -6616158850615362376L;
	/**
	 * Content-type header value for a single CA certificate.
	 */
	public static final String CONTENT_TYPE_X509_CA_CERT = "application/x-x509-ca-cert";
	/**
	 * Content-type header value returned on GetCACert (CA and RA certificates).
	 */
	public static final String CONTENT_TYPE_X509_CA_RA_CERT = "application/x-x509-ca-ra-cert";
	/**
	 * Content-type header value returned on pki operation result.
	 */
	public static final String CONTENT_TYPE_XPKI_MESSAGE = "application/x-pki-message";
	public static final String SCEP_OPERATION_GETCACERT = "GetCACert";
	public static final String SCEP_OPERATION_PKIOPERATION = "PKIOperation";
	public static final String SCEP_OPERATION_GETCACAPS = "GetCACaps";
	@Inject
	private Logger logger;

	@PersistenceContext
	private EntityManager em;

	@EJB
	private MdmSystemConfiguration config;

	/**
	 * Returns the capabilities of the scep server.
	 *
	 * @return
	 */
	public Response handleGetCACapsOperation() {
		/*
		 * POSTPKIOperation -> Supports the POST method for the PKIOperation function.
		 * SHA-512 -> supported digest algorithm.
		 */
		return Response.ok("POSTPKIOperation\n" + "SHA-512\n", "text/plain").build();
	}

	/**
	 * Handle the GetCaCert SCEP operation.
	 *
	 * @param deviceId
	 *            the device-id of the enrolling device.
	 * @return
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public Response handleGetCaCert(Long deviceId) {
		// get device object...
		Device device = em.find(Device.class, deviceId);

		if (device == null) {
			logger.warn("could not find device with id " + deviceId);
			return Response.status(Response.Status.NOT_FOUND).build();
		}

		logger.info("handling get ca cert request of " + device);
		Customer customer = device.getDeviceGroup().getCustomer();

		// The key is derived per customer. Its Base64 form is the password for both the CA and the
		// RA PKCS#12 stores.
		byte[] key = config.generateCustomerSpecificKey(customer.getCustomerId());

		// The password is kept as a char[] so the finally block can wipe it.
		char[] keyStorePwd = Base64.encodeBase64String(key).toCharArray();

		try {
			// A missing or undecodable keystore property fails inside this try and is answered
			// with 500.
			String customerCaKeyStoreB64 = customer.getPropertyValue("X509_CA_PKCS12");
			KeyStore caKeyStore = KeyStore.getInstance("PKCS12");
			caKeyStore.load(new ByteArrayInputStream(Base64.decodeBase64(customerCaKeyStoreB64)), keyStorePwd);

			String customerRaKeyStoreB64 = customer.getPropertyValue("X509_RA_PKCS12");
			KeyStore raKeyStore = KeyStore.getInstance("PKCS12");
			raKeyStore.load(new ByteArrayInputStream(Base64.decodeBase64(customerRaKeyStoreB64)), keyStorePwd);

			// These aliases must match the ones ScepPki reads when signing and building responses.
			X509Certificate caCert = (X509Certificate) caKeyStore.getCertificate("smc_ca");
			X509Certificate raCert = (X509Certificate) raKeyStore.getCertificate("smc_ra");

			logger.info("successfully builded ca cert response for " + device);
			// The CA certificate goes first, then the RA certificate, in a PKCS#7 with no signers.
			return Response.ok(createPKCS7(new Certificate[] { caCert, raCert }), CONTENT_TYPE_X509_CA_RA_CERT).build();
		} catch (Exception e) {
			logger.error("could not create chain for GetCACert SCEP operation", e);
			return Response.serverError().build();
		} finally {
			// The derived key and password are wiped on every exit path, including errors.
			Arrays.fill(key, (byte) 0);
			Arrays.fill(keyStorePwd, (char) 0);
		}
	}

	/**
	 * Check if a PKI exists for the specified device. If not a new one will be created (new transaction).
	 *
	 * @param deviceId
	 *            the device-id of the enrolling device.
	 * @throws CertificateException
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void createPkiIfNecessary(Long deviceId) throws CertificateException {
		// get device object...
		Device device = em.find(Device.class, deviceId);

		// An unknown device returns quietly here, without throwing.
		if (device == null) {
			logger.warn("could not find device with id " + deviceId);
			return;
		}

		Customer customer = device.getDeviceGroup().getCustomer();

		try {
			// Any failure is rethrown as CertificateException, so callers handle a single checked
			// type.
			CustomerUtils.createPkiIfNecessary(customer, config);
		} catch (Exception e) {
			logger.error("could not create PKI for " + customer, e);
			throw new CertificateException("could not create PKI for " + customer, e);
		}
	}

	/**
	 * Creates a degenerated PKCS#7 message from a given certificate chain. Does not contain a CRL.
	 *
	 * @param chain
	 *            the certificate chain that shall be included in the PKCS#7 message.
	 * @return byte[] array encoded for upload/download
	 * @throws Exception
	 */
	private byte[] createPKCS7(Certificate[] chain) throws Exception {
		logger.debug("createPKCS7()");
		// No signer is added, so the output is a degenerate SignedData that only carries
		// certificates.
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();

		JcaCertStore store = new JcaCertStore(Arrays.asList(chain));
		generator.addCertificates((Store) store);

		CMSSignedData degenerateSd = generator.generate(new CMSAbsentContent());

		return degenerateSd.getEncoded();
	}

	/**
	 * Handle the PKI operation SCEP service.
	 *
	 * @param deviceId
	 *            the device-id of the enrolling device.
	 * @param scepmsg
	 *            PKCS#7 message including CSR, etc...
	 * @return
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public Response handlePKIOperation(Long deviceId, byte[] scepmsg) {
		Device device = null;
		// em.find normally returns null for an unknown id. Either outcome is answered with 404.
		try {
			// get device object...
			device = em.find(Device.class, deviceId);
		} catch (EntityNotFoundException e) {
			logger.warn("could not find device with id " + deviceId);
			return Response.status(Response.Status.NOT_FOUND).build();
		}

		if (device == null) {
			logger.warn("could not find device with id " + deviceId);
			return Response.status(Response.Status.NOT_FOUND).build();
		}

		logger.info("handling PKI operation for " + device);

		Customer customer = device.getDeviceGroup().getCustomer();

		// derive a key based on the customer id
		byte[] key = config.generateCustomerSpecificKey(customer.getCustomerId());

		char[] keyStorePwd = Base64.encodeBase64String(key).toCharArray();

		KeyStore raKeyStore = null;
		KeyStore caKeyStore = null;

		try {
			String customerRaKeyStoreB64 = customer.getPropertyValue("X509_RA_PKCS12");
			String customerCaKeyStoreB64 = customer.getPropertyValue("X509_CA_PKCS12");

			// If a keystore fails to load, the method returns 500 before any challenge is checked,
			// so device properties stay unchanged.
			try {
				raKeyStore = KeyStore.getInstance("PKCS12");
				raKeyStore.load(new ByteArrayInputStream(Base64.decodeBase64(customerRaKeyStoreB64)), keyStorePwd);

				caKeyStore = KeyStore.getInstance("PKCS12");
				caKeyStore.load(new ByteArrayInputStream(Base64.decodeBase64(customerCaKeyStoreB64)), keyStorePwd);
			} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
				logger.error("could not load RA/CA keystores for customer \"" + customer + "\"", e);
				return Response.serverError().build();
			}

			ScepPki scepPki = new ScepPki();

			try {
				// The RA keystore and password are needed here to open the request envelope.
				ScepRequestMessage scepRequestMessage = scepPki.createScepRequest(raKeyStore, keyStorePwd, scepmsg);

				String receivedChallenge = scepRequestMessage.getChallenge();
				String tmpPropKeyToSet = null;

				// A missing or empty challenge is answered with 400 before it is compared against
				// the device properties.
				if (receivedChallenge == null || receivedChallenge.isEmpty()) {
					logger.error("could not get challenge from request from " + device);
					return Response.status(Response.Status.BAD_REQUEST).build();
				}
				// verify whether the challenge is for the SMC app or for our core
				else if (receivedChallenge.equals(device.getPropertyValue("SCEP SMC App challenge"))) {
					tmpPropKeyToSet = "Client SMC App certificate";
					// Removing the matched challenge makes it single-use. The removal persists
					// with this transaction even when a later step fails and its exception is
					// caught below.
					device.removeProperty("SCEP SMC App challenge");
				} else if (receivedChallenge.equals(device.getPropertyValue("SCEP iOS MDM challenge"))) {
					tmpPropKeyToSet = "Client iOS MDM certificate";
					device.removeProperty("SCEP iOS MDM challenge");
				} else {
					// A challenge that matches neither property is answered with 401.
					logger.info("received challenge does not match any of the challenges of device \"" + device + "\"");
					return Response.status(Response.Status.UNAUTHORIZED).build();
				}

				logger.debug("using " + tmpPropKeyToSet + " as client-certificate identifier for device property list");

				// Both keystores are opened with the same derived password. Certificate validity
				// comes from the configuration, in days.
				ScepResponseMessage scepResponseMessage = scepPki.createScepResponse(scepRequestMessage, raKeyStore, keyStorePwd, caKeyStore, keyStorePwd,
						config.getCoreScepClientCertValidityDays());

				// add property containing the base64 encoded DER representation .
				device.setProperty(tmpPropKeyToSet, Base64.encodeBase64String(scepResponseMessage.getIssuedCertificate().getEncoded()), DevicePropertyType.device);

				byte[] response = scepResponseMessage.getResponseMessage();

				logger.info("successfully created scep response message");

				return Response.ok(response, CONTENT_TYPE_XPKI_MESSAGE).build();
			} catch (Exception e) {
				logger.error("could not handle PKI operation request", e);
				return Response.serverError().build();
			}
		} finally {
			// The derived key and password are wiped whatever the outcome.
			Arrays.fill(key, (byte) 0);
			Arrays.fill(keyStorePwd, (char) 0);
			raKeyStore = null;
		}
	}
}
