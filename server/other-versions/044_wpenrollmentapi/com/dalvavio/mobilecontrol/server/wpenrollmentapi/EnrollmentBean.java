/*
 * Builds the replies to Windows Phone enrollment requests. Discovery returns policy and token
 * service URLs derived from the configured enrollment URL. The policy and token services
 * authenticate by looking up enrollment transitions whose e-mail or user name and password match
 * the request. The token service then checks the device OS, loads the customer's RA and CA key
 * stores with a customer-specific password, and signs the device CSR. It stores the client
 * certificate and fresh OMA-DM credentials on the device and wraps the result in a security token.
 * createPkiIfNecessary repeats the same lookup and ensures the customer PKI exists;
 * EnrollmentInterface calls it before handleService so the key stores are present.
 */
package com.dalvavio.mobilecontrol.server.wpenrollmentapi;

import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.NonceGenerator;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.tools.x509.CertTools;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionList;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.protocol.DiscoveryRequest;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.protocol.DiscoveryResponse;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.protocol.EnrollmentProtocolUtils;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.protocol.GetPoliciesRequest;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.protocol.GetPoliciesResponse;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.protocol.SecurityTokenRequest;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.protocol.SecurityTokenResponse;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.protocol.WinPhoneSecurityTokenFactory;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.x500.X500Name;
import org.jboss.logging.Logger;

/*
 * This Bean receives Enrollment Requests from Windows Phone devices,
 * creates the necessary XML and passes it back to the Interface layer
 * to be sent to the device.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class EnrollmentBean implements Serializable {

	private static final long serialVersionUID = 647262484916827006L;

	@Inject
	private Logger logger;
	@Inject
	private MdmSystemConfiguration config;
	/**
	 * Source of the enrollment transitions used to authenticate requests; a matched transition
	 * links to the device being enrolled.
	 */
	@Inject
	private TransitionList transitionList;
	
	/**
	 * Device type value that marks a phone request; in the OS check, any other value counts as
	 * non-phone.
	 */
	private static final String DEVICE_TYPE_WINDOWS_PHONE = "WindowsPhone";
	
    /*
     * Answers a discovery request with the URLs of the policy and enrollment services
     */
	public Response handleDiscoveryRequest(DiscoveryRequest req) {
        // The config getter is called with null. A trailing slash is added when missing, so a base
        // ending in .../enroll yields .../enroll/PolicyService.svc and .../enroll/Service.svc.
        String enrollmentUrl = this.config.getCoreWinPhoneEnrollmentUrl(null);
        if (!enrollmentUrl.endsWith("/")) {
            enrollmentUrl += "/";
        }
        String policyServiceUrl = enrollmentUrl + "PolicyService.svc";
        String serviceUrl = enrollmentUrl + "Service.svc";   
        String resp = DiscoveryResponse.createDiscoverResponse(req.getMessageId(), policyServiceUrl, serviceUrl);
        return Response
        		.ok(resp)
        		.cacheControl(CacheControl.valueOf("private"))
        		.header("Content-Length", resp.length())
        		.build();
	}
	
	/**
	 * Runs in its own transaction, overriding the class-level NOT_SUPPORTED default.
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW) 
	public Response handlePolicyService(GetPoliciesRequest req) {
		
		/* verify the event type */
		if(!req.getAction().endsWith("/IPolicy/GetPolicies")) {
			// Any action not ending in /IPolicy/GetPolicies gets a bare 400 rather than a SOAP
			// fault.
			logger.error("encountered unsupported action \"" + req.getAction() + "\" for Windows Phone enrollment request of type PolicyService");
			return Response
					.status(Response.Status.BAD_REQUEST)
					.build();
		}
		
		/*
		 * verify the user and password
		 */
		List<Transition> transitions = null;
		try {
			// Without a customer name, the request user is first matched as enrollment e-mail and,
			// if nothing matches, as enrollment user name, each time together with the password.
			// With a customer name, only the user name is tried, within that customer.
			if (req.getCustomerName() == null) {
				transitions = this.transitionList.listByTwoProperties("enrollmentEmail", req.getUser(), "enrollmentPassword", req.getPassword());

				if (transitions == null || transitions.isEmpty()) {
					transitions = this.transitionList.listByTwoProperties("enrollmentUser", req.getUser(), "enrollmentPassword", req.getPassword());
				}
			} else {
				transitions = this.transitionList.listByTwoPropertiesAndCustomerName(req.getCustomerName(), "enrollmentUser", req.getUser(), "enrollmentPassword", req.getPassword());
			}
		} catch (PersistenceOperationException e) {
			// Lookup errors are not reported separately: the null list falls through to the
			// authentication fault below.
			this.logger.error("database error while retrieving transition list", e);
			transitions = null;
		} catch (ConcurrentModificationException e) {
			this.logger.error("concurrency issue while retrieving transition list", e);
			transitions = null;
		}

		// Any non-empty match list authenticates here, even several matches, whereas handleService
		// requires exactly one.
		if (transitions == null || transitions.isEmpty()) {
			this.logger.error("could not authenticate user for action \"" + req.getAction() + "\" during Windows Phone enrollment request of type PolicyService");
			return Response
					.ok(EnrollmentProtocolUtils.createFaultResponse(EnrollmentProtocolUtils.SOAP_FAULT_AUTHENTICATION, "could not authenticate user"))
					.build();
		} else {
			String resp = GetPoliciesResponse.createGetPoliciesResponse(req.getMessageId());
	        return Response
	        		.ok(resp)
	        		.cacheControl(CacheControl.valueOf("private"))
	        		.header("Content-Length", resp.length())
	        		.build();	
		}
	}
	
	/**
	 * Runs in a new transaction. The request must carry an action ending in wstep and an
	 * activation token and password that match exactly one transition. Its device type must also
	 * agree with the OS of that transition's device.
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW) 
	public Response handleService(SecurityTokenRequest req) {
		
		/* verify the event type */
		if(!req.getAction().endsWith("wstep")) {
			logger.error("encountered unsupported action \"" + req.getAction() + "\" for Windows Phone enrollment request of type Service");
			return Response
					.status(Response.Status.BAD_REQUEST)
					.build();
		}
		
		/*
		 * verify the token and password
		 */
		List<Transition> transitions = null;
		try {
			if (req.getCustomerName() == null) {
				// Same two-step lookup as the policy service, but matched on the activation token
				// instead of the user name.
				transitions = this.transitionList.listByTwoProperties("enrollmentEmail", req.getActivationToken(), "enrollmentPassword", req.getPassword());

				if (transitions == null || transitions.isEmpty()) {
					transitions = this.transitionList.listByTwoProperties("enrollmentUser", req.getActivationToken(), "enrollmentPassword", req.getPassword());
				}
			} else {
				transitions = this.transitionList.listByTwoPropertiesAndCustomerName(req.getCustomerName(), "enrollmentUser", req.getActivationToken(), "enrollmentPassword", req.getPassword());
			}
		} catch (PersistenceOperationException | ConcurrentModificationException e) {
			// A lookup error here answers 500 rather than an authentication fault.
			this.logger.error("could not list transitions for windows phone enrollment", e);
			return Response.serverError().build();
		}

		/* if no single transition was found, the user credentials could not be authenticated */
		if (transitions == null || transitions.size() != 1) {
			// Zero matches and several matches both fail, so an ambiguous token never selects a
			// device.
			this.logger.error("could not authenticate user for action \"" + req.getAction() + "\" during Windows Phone enrollment request of type PolicyService");
			return Response
					.ok(EnrollmentProtocolUtils.createFaultResponse(EnrollmentProtocolUtils.SOAP_FAULT_AUTHENTICATION, "could not authenticate user"))
					.build();	
		} else {
			/* 
			 * Get the device associated with this request 
			 */
			Device device = transitions.get(0).getDevice();
			// Rejects a phone-platform device whose request type is not WindowsPhone, and a
			// desktop-platform device whose request type is WindowsPhone. A device on neither
			// platform passes both tests.
			if ((device.getOs().isWinPhonePlatform() && !DEVICE_TYPE_WINDOWS_PHONE.equals(req.getDeviceType())) ||
					(device.getOs().isWinDesktopPlatform() && DEVICE_TYPE_WINDOWS_PHONE.equals(req.getDeviceType()))) {
				this.logger.error("could not enroll device, the os does not match with the enrollment transition");
				// Records a failure state on the matched transition before answering with the
				// authentication fault.
				transitions.get(0).updateTransitionState(-3, -105, "system");
				return Response
						.ok(EnrollmentProtocolUtils.createFaultResponse(EnrollmentProtocolUtils.SOAP_FAULT_AUTHENTICATION, "could not authenticate device os"))
						.build();	
			}
			// The customer is reached through the device's group; its id and key stores drive the
			// PKI steps below.
			Customer customer = device.getDeviceGroup().getCustomer();
			
			/* 
			 * generate the customer specific keystore password for retrieving the certificates 
			 */
			byte[] key = null;
			char[] keyStorePwd = null;
			Certificate raCert = null;
			Certificate caCert = null;
			Certificate clientCert = null;			
			try {
				// The customer-specific key, Base64-encoded into a char array, is the password for
				// both PKCS12 stores and for CSR signing; the finally block zeroes both arrays.
				key = this.config.generateCustomerSpecificKey(customer.getCustomerId());
				keyStorePwd = Base64.encodeBase64String(key).toCharArray();

				/* 
				 * load the RA key store, used for signing the client certificate
				 */
				KeyStore raKeyStore = null;
				// The RA store itself is kept, because it is passed to CSR signing along with the
				// same password; its certificate goes into the token.
				String customerRaKeyStoreB64 = customer.getPropertyValue("X509_RA_PKCS12");
				try {
					raKeyStore = KeyStore.getInstance("PKCS12");
					raKeyStore.load(new ByteArrayInputStream(Base64.decodeBase64(customerRaKeyStoreB64)), keyStorePwd);
					raCert = raKeyStore.getCertificate("smc_ra");
				} catch(Exception e) {
					// Any exception while decoding, loading or reading the store ends the request
					// with a generic PKI-unavailable fault, and the details go only to the log.
					this.logger.error("could not load RA key store for " + customer);
					/* do not reveal details, just report the pki as unavailable */
					return Response
							.ok(EnrollmentProtocolUtils.createFaultResponse(EnrollmentProtocolUtils.SOAP_FAULT_INTERNAL, "PKI unavailable"))
							.build();	
				}

				/* 
				 * get the CA certificate from its key store, needed later for the security token
				 */
				KeyStore caKeyStore = null;
				String customerCaKeyStoreB64 = customer.getPropertyValue("X509_CA_PKCS12");
				try {
					caKeyStore = KeyStore.getInstance("PKCS12");
					caKeyStore.load(new ByteArrayInputStream(Base64.decodeBase64(customerCaKeyStoreB64)), keyStorePwd);
					// Only the CA certificate is needed from this store, for the security token.
					caCert = caKeyStore.getCertificate("smc_ca");
				} catch(Exception e) {
					this.logger.error("could not load CA key store for " + customer);
					/* do not reveal details, just report the pki as unavailable */
					return Response
							.ok(EnrollmentProtocolUtils.createFaultResponse(EnrollmentProtocolUtils.SOAP_FAULT_INTERNAL, "PKI unavailable"))
							.build();	
				}
				
				/* 
				 * sign the csr and create the client certificate
				 */
				try {
					// This subject replaces the CSR's own subject. It combines customer id, device
					// id and the current time, so customer 7 and device 42 give
					// CN=winphone-mdm-7-42-<millis>, and repeat enrollments get distinct subjects.
					X500Name subject = new X500Name("CN=winphone-mdm-" + device.getDeviceGroup().getCustomer().getCustomerId() + "-" + device.getDeviceId() + "-" + System.currentTimeMillis());
					// Validity comes from configuration; signing uses the RA store opened above
					// with the same password.
					byte[] clientCertBytes = CertTools.signCSRWithOtherSubject(req.getCsr(), subject, config.getCoreWinPhoneCertValidity(), raKeyStore, keyStorePwd);
					clientCert = CertTools.getCertFromByteArray(clientCertBytes);
					// The issued certificate is stored Base64-encoded as a device-type property.
					device.setProperty("Client WP MDM certificate", Base64.encodeBase64String(clientCert.getEncoded()), DevicePropertyType.device);
					
					// Five random values become the client user name, password and nonce and the
					// server password and nonce. The server id is the fixed string SMC, and all
					// six are stored as server-type device properties.
					NonceGenerator nonceGen = new NonceGenerator();
					String clientUserName = nonceGen.nextAsBase64();
					String clientPassword = nonceGen.nextAsBase64();
					String clientNonce = nonceGen.nextAsBase64();
					
					String serverPassword = nonceGen.nextAsBase64();
					String serverNonce = nonceGen.nextAsBase64();
					String serverUserName = "SMC";
					
					device.setProperty("OmaDmClientUsername", clientUserName, DevicePropertyType.server);
					device.setProperty("OmaDmClientPassword", clientPassword, DevicePropertyType.server);
					device.setProperty("OmaDmClientNonce", clientNonce, DevicePropertyType.server);
					device.setProperty("OmaDmServerId", serverUserName, DevicePropertyType.server);
					device.setProperty("OmaDmServerPassword", serverPassword, DevicePropertyType.server);
					device.setProperty("OmaDmServerNonce", serverNonce, DevicePropertyType.server);
					
				} catch(Exception e) {
					// Any failure in signing, parsing the certificate or storing properties maps
					// to the certificate-request fault.
					this.logger.error("could not sign csr for client certificate for device \"" + device + "\"", e);
					return Response
							.ok(EnrollmentProtocolUtils.createFaultResponse(EnrollmentProtocolUtils.SOAP_FAULT_CERTIFICATE_REQUEST, "Could not sign CSR"))
							.build();	
				}
				
				
			} finally {
				// Runs on every exit from the try, including the fault returns, overwriting the
				// key bytes and password characters with zeros.
				if (key != null) {
					Arrays.fill(key, (byte)0);
				}
				if (keyStorePwd != null) {
					Arrays.fill(keyStorePwd, (char)0);
				}
			}
					
			/*
			 * create the service response
			 */
			try {
				// Runs after the password is wiped; it uses only the device, the three
				// certificates, the configuration and the client's application version.
				WinPhoneSecurityTokenFactory tokenFactory = new WinPhoneSecurityTokenFactory(device, clientCert, raCert, caCert, this.config, req.getApplicationVersion());
				String securityToken = tokenFactory.createSecurityToken();
				// The token string is encoded as UTF-8 bytes before being placed in the response.
				String resp = SecurityTokenResponse.createRequestSecurityTokenResponse(req.getMessageId(), securityToken.getBytes("UTF-8"));
		        return Response
		        		.ok(resp)
		        		.cacheControl(CacheControl.valueOf("private"))
		        		.header("Content-Length", resp.length())
		        		.build();	
			} catch(Exception e) {
				// Any failure while building the token or the response gives a bare 500.
				logger.error("could not create response to Windows Phone enrollment request of type PolicyService for device \"" + device + "\"", e);
				return Response
						.status(Response.Status.INTERNAL_SERVER_ERROR)
						.build();
			}
		}
	}
	
	/**
	 * Repeats handleService's lookup in its own transaction and ensures the matched customer has a
	 * PKI. Lookup errors and failed authentication only log and return normally, leaving the
	 * rejection to handleService. Only a failure to create the PKI is thrown, and
	 * EnrollmentInterface answers it with 500 and no retry.
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void createPkiIfNecessary(SecurityTokenRequest req) throws CertificateException {
		this.logger.debug("createPkiIfNecessary()");
		
		/*
		 * verify the token and password
		 */
		List<Transition> transitions = null;
		try {
			if (req.getCustomerName() == null) {
				transitions = this.transitionList.listByTwoProperties("enrollmentEmail", req.getActivationToken(), "enrollmentPassword", req.getPassword());

				if (transitions == null || transitions.isEmpty()) {
					transitions = this.transitionList.listByTwoProperties("enrollmentUser", req.getActivationToken(), "enrollmentPassword", req.getPassword());
				}
			} else {
				transitions = this.transitionList.listByTwoPropertiesAndCustomerName(req.getCustomerName(), "enrollmentUser", req.getActivationToken(), "enrollmentPassword", req.getPassword());
			}
			
		} catch (PersistenceOperationException | ConcurrentModificationException e) {
			logger.error("could not list transitions for windows phone enrollment", e);
			return;
		}

		/* if no single transition was found, the user credentials could not be authenticated */
		if (transitions == null || transitions.size() != 1) {
			this.logger.error("could not authenticate user for action \"" + req.getAction() + "\" during Windows Phone enrollment request of type PolicyService");
		} else {
			/* 
			 * Get the device associated with this request 
			 */
			Device device = transitions.get(0).getDevice();
			Customer customer = device.getDeviceGroup().getCustomer();
			/*
			 * create the customer pki if it doesn't exist
			 */
			try {
				CustomerUtils.createPkiIfNecessary(customer, this.config);
			} catch (Exception e) {
				logger.error("could not create PKI for " + customer, e);
				// Every failure here, runtime ones included, becomes a CertificateException, which
				// makes the caller's loop stop instead of retrying.
				throw new CertificateException("could not create PKI for " + customer, e);
			}
		}
	}
}
