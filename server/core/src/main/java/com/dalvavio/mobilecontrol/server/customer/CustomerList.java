/*
 * Read-only lookups over customers, their device counts and upload sizes, plus one asynchronous
 * job that refreshes a customer's external users from LDAP. Every lookup runs a named JPA query
 * whose parameters are bound by position-style names ("param1", "param2") or "customerId", and
 * returns the raw result list or single result. The class-level NOT_SUPPORTED attribute makes
 * calls run without a transaction unless a method overrides it. The LDAP job opens its own
 * transaction so the user changes it makes are written on commit.
 */
package com.dalvavio.mobilecontrol.server.customer;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.core.user.User;
import com.dalvavio.mobilecontrol.server.core.user.external.ExternalUser;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupResult;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupService;
import com.dalvavio.mobilecontrol.server.ldap.LdapServerConfig;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.ejb.AccessTimeout;
import javax.ejb.Asynchronous;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.commons.lang.StringUtils;
import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class })
public class CustomerList {

	@PersistenceContext
	private EntityManager em;

	@Inject
	private Logger logger;

	@Inject
	private Event<ErrorEvent> errorEvents;

	@Inject
	private MdmSystemConfiguration mdmSystemConfiguration;

	public List<Customer> list() {
		TypedQuery<Customer> tq = em.createNamedQuery("Customer.selectAllCustomers", Customer.class);
		return tq.getResultList();
	}

	public List<Customer> listAllNonMta() throws PersistenceOperationException, ConcurrentModificationException {
		TypedQuery<Customer> tq = em.createNamedQuery("Customer.selectAllNonMta", Customer.class);
		return tq.getResultList();
	}
	
	public List<Customer> listCustomerByCustomerProperty(String customerPropertyKey, String customerPropertyValue) {
		TypedQuery<Customer> tq = em.createNamedQuery("Customer.selectAllByProperty", Customer.class);
		tq.setParameter("param1", customerPropertyKey);
		tq.setParameter("param2", customerPropertyValue);
		return tq.getResultList();
	}

	// Runs in a fresh transaction even when the rest of the class runs without one.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public List<ExtendedCustomer> listExtendendCustomer() {
		List<ExtendedCustomer> extended = new ArrayList<ExtendedCustomer>();
		// Each row is an untyped array whose positions are read below: 0 to 5 fill the Customer, 6
		// to 8 and 10 to 11 are counts, and 9 is the user management mode.
		TypedQuery<Object[]> tq = em.createNamedQuery("Customer.selectAllNonMtaExtended", Object[].class);
		List<Object[]> result = tq.getResultList();

		for (Object[] values : result) {
			Customer customer = new Customer();
			customer.setCustomerId((Long) values[0]);
			customer.setName((String) values[1]);
			customer.setDisabled((Boolean) values[2]);
			customer.setValidUntil((Date) values[3]);
			customer.setSmcLicenses((Long) values[4]);
			customer.setAdvancedLicense((Boolean) values[5]);

			// A missing count becomes 0, so a row with values[6] == null yields androidCount 0
			// rather than a NullPointerException on unboxing.
			long androidCount = values[6] != null ? (Long) values[6] : 0;
			long iosCount = values[7] != null ? (Long) values[7] : 0;
			long winPhoneCount = values[8] != null ? (Long) values[8] : 0;
			long totaldevices = values[10] != null ? (Long) values[10] : 0;
			long winDesktopCount = values[11] != null ? (Long) values[11] : 0;

			// Position 9 sits between the platform counts and the total, so the array indices are
			// not in field order.
			String userManagementMode = (String) values[9];

			// A null or whitespace-only mode such as "" or "  " is replaced by "none".
			if (StringUtils.isBlank(userManagementMode)) {
				userManagementMode = "none";
			}

			ExtendedCustomer extendedCustomer = new ExtendedCustomer(customer, totaldevices, androidCount, iosCount, winPhoneCount,
					winDesktopCount, userManagementMode);

			extended.add(extendedCustomer);
		}

		return extended;
	}

	public Number countDevices(Long customerId) {
		TypedQuery<Number> tq = em.createNamedQuery("Device.count", Number.class);
		tq.setParameter("param1", customerId);
		return tq.getSingleResult();
	}
	
	public Number countDevicesByPlatform(Long customerId, OsPlatform platform) {
		TypedQuery<Number> tq = em.createNamedQuery("Device.countByPlatform", Number.class);
		tq.setParameter("param1", customerId);
		tq.setParameter("param2", platform);
		return tq.getSingleResult();
	}
	
	public Number countCustomersWithPropertyValue(String propKey, String propValue) {
		TypedQuery<Number> tq = em.createNamedQuery("Customer.countAllByPropertyValue", Number.class);
		tq.setParameter("param1", propKey);
		tq.setParameter("param2", propValue);
		return tq.getSingleResult();
	}
	
	// Runs on a container thread and returns at once; the new transaction means changes to managed
	// users are written when this method completes.
	@AccessTimeout(value = 5l, unit = TimeUnit.MINUTES)
	@Asynchronous
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void updateExternalUserForCustomer(Long customerId) {

		Customer customer = em.find(Customer.class, customerId);

		// Users are read from the managed customer, so setters applied to them later are tracked
		// by the persistence context.
		List<User> users = customer.getUsers();

		logger.info("updating external users for " + customer);

		LdapLookupService lookupService = null;

		byte[] aesKey = null;
		try {
			lookupService = new LdapLookupService();
			KeyStore sslTrustStore = mdmSystemConfiguration.getCoreSSLTrustStoreKeyStore();
			KeyStore sslKeyStore = mdmSystemConfiguration.getCoreSSLKeyStoreKeyStore();
			String sslKeyStorePwd = mdmSystemConfiguration.getCoreSSLKeyStorePassword();

			// The customer-specific key decrypts the LDAP settings; it is held in a byte array so
			// it can be zeroed in the finally block.
			aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());
			LdapServerConfig ldapServerConfig = CustomerUtils.getLdapServerConfig(customer, aesKey, mdmSystemConfiguration.getAesInitVector());

			lookupService.connect(ldapServerConfig, sslKeyStore, sslKeyStorePwd, sslTrustStore);

			// Each user is cast to ExternalUser and looked up by its GUID, using the alternative
			// GUID attribute from the server config.
			for (User user : users) {
				ExternalUser externalUser = (ExternalUser) user;

				LdapLookupResult result = lookupService.getDetailedByGuid(externalUser.getGuid(),
						ldapServerConfig.getAlternativeGUID());

				// A user with no LDAP match is left unchanged.
				if (result != null) {
					updateExternalUserFromLdap(externalUser, result);
				}
			}
			logger.info("update external users for " + customer + " successful");

		} catch (final Exception e) {
			String errid = UUID.randomUUID().toString();
			String msg = "could not update external users";
			errorEvents.fire(new ErrorEvent(e, new Date(), customer.getName(), null, null, ErrorEvent.Severity.HIGH, msg,
					ErrorEvent.ErrorCategory.LDAP, errid));
			logger.error("[id=" + errid + "] " + msg, e);
		} finally {
			// Closing happens even after a failed connect; a close error is only logged so it
			// cannot hide the original outcome.
			if (lookupService != null) {
				try {
					lookupService.close();
				} catch (Exception e) {
					logger.error("could not close ldap lookup service", e);
				}
			}

			if (aesKey != null) {
				// Overwrites the key bytes so the decrypted key does not stay in memory after the
				// job.
				Arrays.fill(aesKey, (byte) 0);
				aesKey = null;
			}
		}

	}

	@PreDestroy
	public void destroy() {
		em.clear();
	}

	// Returns customer ids, not entities; an unknown fingerprint gives an empty list.
	public List<Long> findCustomerByFingerprint(String fingerprint) {
		TypedQuery<Long> tq = em.createNamedQuery("Customer.selectByFingerprint", Long.class);
		tq.setParameter("param1", fingerprint);
		return tq.getResultList();
	}

	public Long getAppUploadFileSizeAndroid(Long customerId) {
		// The 0 default is replaced by the query result; on any failure, including no result, a
		// PersistenceOperationException carrying the customer id is thrown instead.
		Long result = 0l;

		try {
			TypedQuery<Long> tq = em.createNamedQuery("Customer.selectAppUploadFileSizeAndroid", Long.class);
			tq.setParameter("customerId", customerId);
			result = tq.getSingleResult();
		} catch (Exception e) {
			throw new PersistenceOperationException("could not read android app upload size for customer " + customerId, e);
		}

		return result;
	}

	// Same pattern as the Android variant, using the iOS size query.
	public Long getAppUploadFileSizeIos(Long customerId) {
		Long result = 0l;

		try {
			TypedQuery<Long> tq = em.createNamedQuery("Customer.selectAppUploadFileSizeIos", Long.class);
			tq.setParameter("customerId", customerId);
			result = tq.getSingleResult();
		} catch (Exception e) {
			throw new PersistenceOperationException("could not read ios app upload size for customer " + customerId, e);
		}

		return result;
	}

	// Same pattern as the app size lookups, using the document size query.
	public Long getDocUploadFileSize(Long customerId) {
		Long result = 0l;

		try {
			TypedQuery<Long> tq = em.createNamedQuery("Customer.selectDocUploadFileSize", Long.class);
			tq.setParameter("customerId", customerId);
			result = tq.getSingleResult();
		} catch (Exception e) {
			throw new PersistenceOperationException("could not read document upload size for customer " + customerId, e);
		}

		return result;
	}

	public List<Customer> listWherePropertyNotEmpty(String propKey) {
		TypedQuery<Customer> tq = em.createNamedQuery("Customer.selectAllByPropertyNotEmpty", Customer.class);
		tq.setParameter("param1", propKey);
		return tq.getResultList();
	}
	
	public long countTotalCustomers() {
		TypedQuery<Number> tq = em.createNamedQuery("Customer.countAllCustomers", Number.class);
		// The query result is taken as a Number and narrowed to a primitive long.
		return tq.getSingleResult().longValue();
	}
	
	// Every LDAP attribute that is null is stored as an empty string, so the user fields are never
	// set to null here.
	private void updateExternalUserFromLdap(ExternalUser externalUser, LdapLookupResult result) {
		externalUser.setEmail(result.getEmail() == null ? "" : result.getEmail());
		externalUser.setDistinguishedName(result.getDistinguishedName() == null ? "" : result.getDistinguishedName());
		externalUser.setFirstName(result.getFirstname() == null ? "" : result.getFirstname());
		externalUser.setLastName(result.getLastName() == null ? "" : result.getLastName());
		externalUser.setUserName(result.getUsername() == null ? "" : result.getUsername());
		// The display name is filled from the LDAP username, the same value as the user name.
		externalUser.setDisplayName(result.getUsername() == null ? "" : result.getUsername());
	}
}
