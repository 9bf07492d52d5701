/*
 * Fills placeholders in profile text, held in a StringBuilder, with values for one device, and
 * reads stored profile files decrypted with a customer-specific key. The Transition overload
 * resolves a managed object revision only when a user certificate placeholder is present, then
 * delegates to the revision overload. That overload checks each placeholder kind in a fixed order
 * and replaces it in place through ProfilePersonalizer. Values come from entities loaded through
 * the EntityManager, from an LDAP lookup, from the CA server via ScepCaChallengeTools and from
 * device properties that it may create on first use. Every method needs a caller-supplied
 * transaction.
 */
package com.dalvavio.mobilecontrol.server.clientapi;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.core.user.external.ExternalUser;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupException;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupResult;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupService;
import com.dalvavio.mobilecontrol.server.ldap.LdapServerConfig;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileRevision;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileRevision;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.usercertificate.UserCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.jboss.logging.Logger;

/**
 * Because of MANDATORY, each business method must be called inside an already running container
 * transaction; otherwise the container rejects the call instead of starting a new transaction.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.MANDATORY)
@Interceptors(DebugMethodCallInterceptor.class)
public class ProfileTools implements Serializable {

	private static final long serialVersionUID = 4886073139522185994L;

	@Inject
	private Logger logger;

	@Inject private Event<ErrorEvent> errorEvents;

	@PersistenceContext
	private EntityManager em;

	@Inject
	private MdmSystemConfiguration config;

	@Inject
	private ScepCaChallengeTools scepCaChallengeTools;


	/**
	 * Mutates data in place and returns nothing. It throws MissingPlaceholderException when a
	 * placeholder's source value is unavailable, and FillPlaceholdersException on decryption,
	 * encoding or CA challenge failures. managedObjectRevision may be null unless the data
	 * contains a user certificate placeholder.
	 */
	public void personalizeData(StringBuilder data, Device device, ManagedObjectRevision managedObjectRevision) throws FillPlaceholdersException, MissingPlaceholderException, LdapLookupException {
		Customer customer = device.getDeviceGroup().getCustomer();
		String userManagementMode = CustomerUtils.getUserManagementMode(customer);

		// The key is generated once per call and shared by the LDAP config, certificate and SME
		// password steps; the outer finally zeroes it whatever path the method takes.
		byte[] decryptionKey = config.generateCustomerSpecificKey(customer.getCustomerId());
		try {

			// user properties
			if (ProfilePersonalizer.containsUserPropsPlaceholder(data)) {
				logger.debug("given data contains user placeholder");

				if (device.getUser() == null) {
					throw new MissingPlaceholderException("data contains user placeholder, but "+device+" is not linked to an user");
				}

				// The customer's user management mode decides where user name and email come from.
				// Any value other than "external" or "internal", including null, ends in the
				// exception below.
				if ("external".equals(userManagementMode)) {
					logger.debug("customer has external user management configured");

	                ExternalUser externalUser = em.find(ExternalUser.class, device.getUser().getUserId());

	                LdapServerConfig ldapConfig = CustomerUtils.getLdapServerConfig(customer, decryptionKey, config.getAesInitVector());
	                LdapLookupResult ldapResult = null;

	                // Connect and lookup run over the core SSL key and trust stores. Any exception
	                // in this block fires a HIGH-severity LDAP ErrorEvent and is rethrown with a
	                // random id, so the log message and the event can be matched.
	                String sslKeyStorePwd = config.getCoreSSLKeyStorePassword();
	                LdapLookupService ldapLookup = null;
	                try {
	                	KeyStore sslKeyStore   = config.getCoreSSLKeyStoreKeyStore();
	                	KeyStore sslTrustStore = config.getCoreSSLTrustStoreKeyStore();
	                    ldapLookup = new LdapLookupService();

	                    ldapLookup.connect(ldapConfig, sslKeyStore, sslKeyStorePwd, sslTrustStore);
	                    ldapResult = ldapLookup.getDetailedByGuid(externalUser.getGuid(), ldapConfig.getAlternativeGUID());

	                } catch (Exception e) {
	            		String errid = UUID.randomUUID().toString();
	            		String msg = "could not look up ldap user with guid \""+externalUser.getGuid()+"\"";
	                   	errorEvents.fire(new ErrorEvent(e, new Date(), customer.getName(), null, null, ErrorEvent.Severity.HIGH, msg,  ErrorEvent.ErrorCategory.LDAP, errid));
	            		throw new LdapLookupException("[id="+errid+"] "+msg, e);
	                } finally {
	                	// Close errors are only logged, so they cannot replace the lookup result
	                	// or the exception already being thrown.
	                	if (ldapLookup != null) {
	                		try {
	                			ldapLookup.close();
	                		}
	                		catch(LdapLookupException e) {
	                			logger.error("could not close ldap connection", e);
	                		}
	                	}
	                }

	                // A null result means the GUID was not found in the directory, as opposed to
	                // the connection failures handled above.
	                if (ldapResult == null) {
	                	throw new MissingPlaceholderException("could not find an user with guid "+externalUser.getGuid());
	                }

					ProfilePersonalizer.replaceUserPropsPlaceholder(data, ldapResult.getUsername(), ldapResult.getEmail());
				} else if ("internal".equals(userManagementMode)) {
					logger.debug("customer has internal user management configured");

					InternalUser internalUser = em.find(InternalUser.class, device.getUser().getUserId());
					ProfilePersonalizer.replaceUserPropsPlaceholder(data, internalUser.getLoginName(), internalUser.getEmail());
				}
				else {
					throw new MissingPlaceholderException("data contains user placeholder, but "+customer+" does no user management configured");
				}
			}



			// device properties
			if (ProfilePersonalizer.containsDevicePropsPlaceholder(data)) {
				logger.debug("given data contains device properties placeholder");
				ProfilePersonalizer.replaceDevicePropsPlaceholder(data, device, true);
			}


			// customer properties
			if (ProfilePersonalizer.containsCustomerPropsPlaceholder(data)) {
				logger.debug("given data contains device properties placeholder");
				ProfilePersonalizer.replaceCustomerPropsPlaceholder(data, customer, true);
			}



			// user certificate
			if (ProfilePersonalizer.containsUserCertificatePlaceholder(data)) {
				logger.debug("given data contains user certififcate placeholder");

				// The certificate is looked up by the external user's name, so this placeholder
				// needs external user management even when the user placeholder is absent.
				if (!"external".equals(userManagementMode)){
					throw new MissingPlaceholderException("could not replace user certificate placeholder, because "+customer+" has no external user management configured");
				}

				if (managedObjectRevision == null) {
					throw new MissingPlaceholderException("could not replace user certificate placeholder, because transiton is not linked to a managed object");
				}

				// The revision's SystemId property ties the certificate to one managed system; a
				// null or empty value cannot select one.
				String systemId = managedObjectRevision.getPropertyValue("SystemId");
				if (systemId == null || systemId.isEmpty()) {
					throw new MissingPlaceholderException("could not replace user certificate placeholder, because "+managedObjectRevision+" has no system id");
				}

				if (device.getUser() == null) {
					throw new MissingPlaceholderException("data contains user certificate placeholder, but "+device+" is not linked to an user");
				}

				ExternalUser externalUser = em.find(ExternalUser.class, device.getUser().getUserId());

				try {
					TypedQuery<UserCertificate> tq = em.createNamedQuery("UserCertificate.selectByUserNameAndSystemId", UserCertificate.class);
					// The stored user name is in normalized form, so the query parameter goes
					// through getEncodedUserName, together with the system id and the customer id.
					tq.setParameter("param1", getEncodedUserName(externalUser.getUserName()));
					tq.setParameter("param2", systemId);
					tq.setParameter("param3", customer.getCustomerId());

					UserCertificate userCertificate = null;
					// Multiple results and every other lookup failure, including no result, are
					// only logged. Both leave userCertificate null, and the check below reports
					// them as a missing placeholder.
					try {
						userCertificate = tq.getSingleResult();
					} catch (NonUniqueResultException e) {
						logger.debug("usercertificate selection finished with multiple results");
					}
					catch (Exception e) {
						logger.debug("usercertificate could not be found");
					}

					if (userCertificate == null) {
						throw new MissingPlaceholderException("could not find user certificate for "+externalUser+" and system id "+systemId);
					}

					String pwd = null;
					// The certificate password is optional; a null password is passed unchanged to
					// the replacement.
					if (userCertificate.getPassword() != null) {
						pwd = new String(AES.decodeAndDecrypt(userCertificate.getPassword(), decryptionKey, config.getAesInitVector()), "UTF-8");
					}

					byte[] certificateData = AES.decrypt(userCertificate.getCertificateData(), decryptionKey, config.getAesInitVector());

					ProfilePersonalizer.replaceUserCertificatePlaceholder(data, certificateData, pwd);
				} catch (DecryptionException e) {
					throw new FillPlaceholdersException("could not decrypt user certificate password", e);
				} catch (UnsupportedEncodingException e) {
					throw new FillPlaceholdersException("could not create utf-8 string", e);
				}
			}

			// The legacy challenge pattern is rejected with an error instead of being left
			// unreplaced in the output.
			if (ProfilePersonalizer.containsLegacyCaChallengePlaceholder(data)) {
				throw new FillPlaceholdersException("profile contains the now unsupported legacy SCEP CA challenge placeholder pattern \"%_CACHALLENGE(*)_%\"");
			}

			if (ProfilePersonalizer.containsCaChallengePlaceholder(data)) {
				logger.debug("given data contains CA challenge placeholder");
				try {
					// The challenge is fetched live from the CA for each personalization, so every
					// generated profile gets its own value.
					String challenge = scepCaChallengeTools.retrieveCaChallenge(device.getDeviceGroup().getCustomer());
					logger.info("retrieved SCEP challenge from CA server");
					ProfilePersonalizer.replaceCaChallengePlaceholder(data, challenge);
				} catch (ScepChallengeNotFoundException e) {
					throw new FillPlaceholdersException("could not replace SCEP challenge placeholder", e);
				}
			}

			if (ProfilePersonalizer.containsScepProxyUrlPlaceholder(data)) {
				logger.debug("given data contains SCEP proxy URL placeholder");

				// Device id becomes the high 64 bits and the insert time in whole seconds the low
				// 64 bits. Example: device id 42 with insert date 1000500 ms gives new UUID(42,
				// 1000), printed as 00000000-0000-002a-0000-0000000003e8.
				UUID uuid = new UUID(device.getDeviceId(), device.getInsertDate().getTime() / 1000);

				StringBuilder sb = new StringBuilder();
				sb.append("https://");
				sb.append(config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn")));
				sb.append("/scep/");
				sb.append(uuid);
				sb.append("/");

				ProfilePersonalizer.replaceScepProxyUrlPlaceholder(data, sb.toString());
			}

			if (ProfilePersonalizer.containsSMEManagedDocPlaceholders(data)) {
				logger.debug("given data contains SME managed documents placeholder");

				try {
					// The WebDAV credentials live as device properties: they are created the first
					// time they are needed and reused afterwards.
					String smeManagedDocUsername = device.getPropertyValue("SME MCM user name");
					String smeManagedDocPassword = device.getPropertyValue("SME MCM password");

					if (smeManagedDocUsername == null || smeManagedDocUsername.isEmpty()) {
						// A missing or empty user name is replaced by 16 random alphanumeric
						// characters and stored as a server-side property.
						smeManagedDocUsername = RandomStringUtils.randomAlphanumeric(16);
						device.setProperty("SME MCM user name", smeManagedDocUsername, DevicePropertyType.server);
					}

					// The stored password is kept encrypted and encoded with the customer key; the
					// profile gets the decrypted plain text.
					if (smeManagedDocPassword != null && !smeManagedDocPassword.isEmpty()) {
						smeManagedDocPassword = new String(AES.decodeAndDecrypt(smeManagedDocPassword, decryptionKey, config.getAesInitVector()), "UTF-8");
					}
					else {
						// alphanumeric password from a cryptographically strong source
						smeManagedDocPassword = RandomStringUtils.random(32, 0, 0, true, true, null, new SecureRandom());
						// Only the encrypted, encoded form is stored on the device, while the
						// plain value generated above goes into the profile.
						device.setProperty("SME MCM password", AES.encryptAndEncode(smeManagedDocPassword.getBytes("UTF-8"), decryptionKey, config.getAesInitVector()), DevicePropertyType.server);
					}

					String customerFqdn = customer.getPropertyValue("core.ServerFqdn");
					// The WebDAV path is keyed by device id, so each device gets its own document
					// location under the customer's server URL.
					String serverUrl = "https://" + config.getCustomerizedServerUrl(customerFqdn) + "/client-api/webdav/" + device.getDeviceId() + "/";

					ProfilePersonalizer.replaceSMEManagedDocPlaceholders(data, serverUrl, smeManagedDocUsername, smeManagedDocPassword);
				} catch (DecryptionException e) {
					throw new FillPlaceholdersException("could not decrypt SME managed documents device properties", e);
				} catch (EncryptionException e) {
					throw new FillPlaceholdersException("could not create SME managed documents device properties", e);
				} catch (UnsupportedEncodingException e) {
					throw new FillPlaceholdersException("could not create utf-8 string", e);
				}
			}

			if (ProfilePersonalizer.containsSSEActiveSyncIdPlaceholder(data)) {
				logger.debug("given data contains SSE ActiveSync ID placeholder");
				// The device property value is passed as is, including null when the property is
				// not set.
				ProfilePersonalizer.replaceSSEActiveSyncIdPlaceholder(data, device.getPropertyValue("ActiveSync ID SSE"));
			}
		} finally {
			// Zeroing the key bytes keeps the derived customer key from staying in memory after
			// personalization.
			if (decryptionKey != null) {
				Arrays.fill(decryptionKey, (byte)0);
			}
		}
	}

	/**
	 * transition may be null as long as the data has no user certificate placeholder; only that
	 * placeholder needs the managed object revision.
	 */
	public void personalizeData(StringBuilder data, Device device, Transition transition) throws FillPlaceholdersException, MissingPlaceholderException, LdapLookupException {
		ManagedObjectRevision managedObjectRevision = null;

		// user certificate
		if (ProfilePersonalizer.containsUserCertificatePlaceholder(data)) {

			if (transition == null) {
				String msg = "could not replace user certificate placeholder because transition is null";
				logger.error(msg);

				throw new MissingPlaceholderException(msg);
			}

			if (transition.getManagedObjectRevision() == null) {
				throw new MissingPlaceholderException("could not replace user certificate placeholder, because transiton is not linked to a managed object");
			}

			managedObjectRevision = transition.getManagedObjectRevision();
		}


		personalizeData(data, device, managedObjectRevision);
	}


	/**
	 * Normalizes a user name to the form used for certificate lookup: URL-decode, lower-case, then
	 * Base64 of the UTF-8 bytes. Example: "John%2ESmith" becomes "John.Smith", then "john.smith",
	 * then "am9obi5zbWl0aA==".
	 */
	private String getEncodedUserName(String userName) throws UnsupportedEncodingException {
		String encodedUserName = userName;

		encodedUserName = URLDecoder.decode(encodedUserName, "UTF-8");
		encodedUserName = encodedUserName.toLowerCase();
		encodedUserName = Base64.encodeBase64String(encodedUserName.getBytes("UTF-8"));

		return encodedUserName;
	}

	/**
	 * Reads the whole MdmFile into memory through MdmFileInputStream, which decrypts with the
	 * customer key. The finally block zeroes the key and closes the stream quietly, also when
	 * reading fails.
	 */
	private byte[] getProfileData(Customer customer, MdmFile mdmFile) throws IOException {
		byte[] data = null;
		InputStream in = null;
		byte[] decryptionKey = null;
		try {
			decryptionKey = config.generateCustomerSpecificKey(customer.getCustomerId());
			in = new MdmFileInputStream(mdmFile, decryptionKey, config.getAesInitVector());
			data = IOUtils.toByteArray(in);
		} finally {
			if (decryptionKey != null) {
				Arrays.fill(decryptionKey, (byte)0);
			}
			IOUtils.closeQuietly(in);
		}

		return data;
	}

	/**
	 * The iOS and Android overloads differ only in the revision type and both pass that revision's
	 * customer and file.
	 */
	public byte[] getProfileData(IosProfileRevision revision) throws IOException {
		return getProfileData(revision.getCustomer(), revision.getMdmFile());
	}

	public byte[] getProfileData(AndroidProfileRevision revision) throws IOException {
		return getProfileData(revision.getCustomer(), revision.getMdmFile());
	}
}
