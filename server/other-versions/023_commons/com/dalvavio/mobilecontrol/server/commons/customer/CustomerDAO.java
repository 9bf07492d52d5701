/*
 * Reads, creates, clones and deletes Customer entities and their properties through JPA named
 * queries on the inherited entity manager em. save persists a customer after a name check.
 * saveAndCloneMtaSettings instead builds one from the Customer.MTA_CUSTOMER_ID customer: it copies
 * that customer's properties, compliance criteria sets and device groups, shares its managed
 * objects and app reputations, then re-encrypts the copied APNS keystore password under the new
 * customer's key. Deletion runs the other way: devices through DeviceDAO, users through UserDAO,
 * then a fixed series of customer-scoped bulk deletes and finally the customer row. Under the
 * class-level NOT_SUPPORTED attribute, methods without their own attribute run outside a container
 * transaction, while REQUIRES_NEW methods commit independently of their caller.
 */
package com.dalvavio.mobilecontrol.server.commons.customer;

import com.dalvavio.mobilecontrol.server.customer.CustomerPropertyType;
import com.dalvavio.mobilecontrol.server.customer.CustomerPropertyPK;
import com.dalvavio.mobilecontrol.server.commons.afw.AFWOperationFailedException;
import com.dalvavio.mobilecontrol.server.commons.afw.customerenrollment.AndroidForWorkEnrollmentService;
import com.dalvavio.mobilecontrol.server.commons.applevpp.exception.AppleVPPRuntimeException;
import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteria;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSetTools;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceViolationAction;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceDAO;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServiceIOException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServicePreconditionException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;
import com.dalvavio.mobilecontrol.server.commons.ldap.LdapLookupResult;
import com.dalvavio.mobilecontrol.server.commons.ldap.LdapLookupService;
import com.dalvavio.mobilecontrol.server.commons.ldap.LdapServerConfig;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectHandlerBean;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windesktopprofile.WindowsDesktopProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.winphoneprofile.WindowsPhoneProfile;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.commons.user.User;
import com.dalvavio.mobilecontrol.server.commons.user.UserDAO;
import com.dalvavio.mobilecontrol.server.commons.user.external.ExternalUser;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.ejb.AccessTimeout;
import javax.ejb.Asynchronous;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

/**
 * Data Access Object class responsible for customer specific stuff like customer properties.
 * 
 *
 */
@Stateless
@Interceptors({DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class})
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class CustomerDAO extends AbstractDAO<Customer> {
	private static final Logger LOGGER = Logger.getLogger(CustomerDAO.class);

	// Named-parameter names shared by the queries in this class. Their meaning depends on the
	// query: PARAM1 is a customer id in some queries and a property key or customer name in
	// others.
	private static final String PARAM1 = "param1";

	private static final String PARAM2 = "param2";

	// Parameter name for the customer id in the bulk delete queries, the upload-size queries and
	// deleteAllManagedObjectPropeties.
	private static final String PARAM_CUSTOMER_ID = "customerId";
	
	// Supplies the customer-specific AES keys and the core SSL keystore, and holds the ssp default
	// and preselected customer settings that delete blanks out.
	@Inject	private MdmSystemConfiguration mdmSystemConfiguration;
	// Receives an ErrorEvent when updateExternalUserForCustomer fails inside its try block.
	@Inject private Event<ErrorEvent> errorEvents; 
	// Writes a new revision for each managed object that saveAndCloneMtaSettings shares with the
	// new customer.
	@Inject private ManagedObjectHandlerBean managedObjectHandlerBean;
	
	// Deletes each device in deleteWithDevices; setDeviceDAO can replace it.
	@Inject	private DeviceDAO deviceDAO;
	// Deletes each user on the non-forced customer deletion path.
	@Inject private UserDAO userDAO;
	// One connection is opened on this service per updateExternalUserForCustomer call and reused
	// for every user lookup in that call.
	@Inject private LdapLookupService lookupService;
	// Unbinds Android for Work during non-forced deletion, but only when CustomerUtils reports it
	// as configured.
	@Inject private AndroidForWorkEnrollmentService afwEnrollmentService;

	
	// Returns a JPA reference by id without loading the row. Per JPA, a missing customer may raise
	// EntityNotFoundException either here or when the reference is first used.
	public Customer getReference(Long id) {
		return em.getReference(Customer.class, id);
	}
	
	// Thrown by save and saveAndCloneMtaSettings when the name is already taken. It extends the
	// JPA NonUniqueResultException, and its message quotes the clashing name.
	private static class CustomerNonUniqueResultException extends NonUniqueResultException{
		
		private static final long serialVersionUID = -830299957594981477L;

		public CustomerNonUniqueResultException(Customer customer) {
			super("a customer with name \"" + customer.getName() + "\" already exists");
		}
	}
	

	// Binds the cloud id as PARAM1 and hands the query and the collections to fetch to
	// getByTypedQuery. No NoResultException is caught here, so a missing customer surfaces as
	// whatever getByTypedQuery throws.
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public Customer getByCloudId(String cloudId, Object... collectionsToFetch)
			throws PersistenceOperationException, ObjectNotFoundException {
		TypedQuery<Customer> tq = em.createNamedQuery("Customer.findByCloudId",
				Customer.class);
		tq.setParameter(PARAM1, cloudId);

		return getByTypedQuery(tq, collectionsToFetch);
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public Customer getByName(String customerName, Object... collectionsTofetch)
			throws PersistenceOperationException, ObjectNotFoundException {
		TypedQuery<Customer> tq = em.createNamedQuery(
				"Customer.selectCustomerByNameEquals", Customer.class);
		tq.setParameter(PARAM1, customerName);

		// A NoResultException from the lookup is logged at debug level and becomes a null return.
		// Callers such as getUserManagementModeByCustomerName therefore test for null rather than
		// catch.
		try {
			return getByTypedQuery(tq, collectionsTofetch);
		} catch(NoResultException e) {
			LOGGER.debug("Stacktrace of caught error", e);
			return null;
		}
	}
	
	// Name uniqueness is checked against the database before either branch runs, because the same
	// name query serves both insert and update.
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public Customer save(Customer customer, String modifier)
			throws PersistenceOperationException,
			CustomerNonUniqueResultException, ConcurrentModificationException, ObjectNotFoundException {
		TypedQuery<Customer> tq = em.createNamedQuery(
				"Customer.selectCustomerByNameEquals", Customer.class);
		tq.setParameter(PARAM1, customer.getName());

		List<Customer> checkResult = tq.getResultList();
		// A null id means insert, and any customer already holding the name rejects it. Example:
		// saving a new "Acme" while an "Acme" row exists throws CustomerNonUniqueResultException,
		// and nothing is persisted.
		if (customer.getCustomerId() == null) {
			if (!(checkResult == null || checkResult.isEmpty())) {
				throw new CustomerNonUniqueResultException(customer);
			}

			// Insert info and the NAC usernames are set before em.persist, so they are part of the
			// inserted entity.
			setInsertInfo(customer, modifier);
			setInitialNacSettings(customer);
			em.persist(customer);
			
			// Runs only on the insert path, after persist. It passes the customer's current
			// config.SSLTrustStorePassword property value to CustomerUtils.
			CustomerUtils.setSslTruststorePassword(customer, customer.getPropertyValue("config.SSLTrustStorePassword"), mdmSystemConfiguration);
			return customer;
		} else {
			// On update, a match is a clash only when it has a different id, so a customer may
			// keep its own name. Example: customer 5 renamed to "Acme" while customer 9 is "Acme"
			// throws; customer 5 saved again as "Acme" passes.
			for (Customer custo : checkResult) {
				if (!custo.getCustomerId().equals(customer.getCustomerId()))
					throw new CustomerNonUniqueResultException(customer);
			}
			// Existing customers go through the base class's merge helper with modifier as the
			// updater, and its return value is passed straight back.
			return mergeWithUpdateInfoAndExceptionHandling(customer, modifier);
		}
	}
	
	// Fills nac.ciscoise.username and nac.checkpoint.username only when blank and keeps existing
	// values. One UUID is drawn per call, so if both are blank they receive the same random
	// string.
	private void setInitialNacSettings(Customer customer) {
		String uuid = UUID.randomUUID().toString();
		if (StringUtils.isBlank(customer.getPropertyValue("nac.ciscoise.username"))) {
			customer.setProperty("nac.ciscoise.username", uuid);
		}
		if (StringUtils.isBlank(customer.getPropertyValue("nac.checkpoint.username"))) {
			customer.setProperty("nac.checkpoint.username", uuid);
		}
	}

	// REQUIRES_NEW gives the clone its own transaction, so it commits or rolls back separately
	// from the caller's work.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void saveAndCloneMtaSettings(Customer customer, String modifier)
            throws PersistenceOperationException,
            CustomerNonUniqueResultException, ConcurrentModificationException {
	    // Maps each source device group id to its clone. It is filled in the device-group step and
	    // read at the end to rewrite the ssp device group id properties.
	    Map<Long,DeviceGroup> deviceGroupLink = new HashMap<>();
	    
	    TypedQuery<Customer> tq = em.createNamedQuery(
	        "Customer.selectCustomerByNameEquals", Customer.class);
	    tq.setParameter(PARAM1, customer.getName());

	    List<Customer> checkResult = tq.getResultList();
	    // Unlike save, any existing customer with this name aborts the call, whatever id the
	    // incoming customer has.
	    if (!(checkResult == null || checkResult.isEmpty())) {
	        throw new CustomerNonUniqueResultException(customer);
	    }
    		// The cloning runs only for a customer without an id.
    		// reEncryptMtaCustomerPropertiesForNewCustomer still runs afterwards in both cases.
    		if (customer.getCustomerId() == null) {
    
    			customer.setInsertedBy(modifier);
    
    			// copy properties
    			Customer mtaCustomer = em.find(Customer.class, Customer.MTA_CUSTOMER_ID);
    
    			// The source customer is loaded with em.find by Customer.MTA_CUSTOMER_ID. Its
    			// property values are copied under the same keys onto the new customer, except for
    			// the excluded keys and prefixes below.
    			LOGGER.info("cloning customer properties for customer \"" + customer
                    + "\" from mta customer");
    			Map<String, CustomerProperty> mtaProperties = mtaCustomer
                    .getCustomerProperties();
    			for (Map.Entry<String, CustomerProperty> entry : mtaProperties
                    .entrySet()) {
    			    // Single keys are matched with equals and key families with startsWith.
    			    // Example: ldap.server.host and reap.cert.b64data.1 are skipped, while a key
    			    // such as general.locateExtra is still copied.
    			    String key = entry.getKey();
    				// do not copy the permission for admin lookup or the admin lookup itself
    				// do not copy the platform settings
				    // do not copy the core.ServerFqdn as it will differ for each cloud instance
				    // do not copy the number of licences and the default enabled status 
    				if(!key.equals("general.allowAdminLocate")
    						&& !key.equals("general.locate")
    						&& !key.equals("PLATFORM_ANDROID_ENABLED")
    						&& !key.equals("PLATFORM_IOS_ENABLED")
    						&& !key.equals("PLATFORM_WINDOWSPHONE_ENABLED")
    						&& !key.equals("PLATFORM_WINDOWSDESKTOP_ENABLED")
    						&& !key.equals("PLATFORM_ANDROIDIOT_ENABLED")
                            && !key.equals("PLATFORM_WINDOWSIOT_ENABLED")
    						&& !key.equals("core.ServerFqdn")
    						&& !key.equals("serverLicense.advanced.numberOfLicenses")
    						&& !key.equals("serverLicense.advanced.licenseValidUntil")
    						&& !key.equals("serverLicense.advanced.licenseActiveKey")
    						&& !key.startsWith("reap.cert.b64data.")
    						&& !key.startsWith("reap.cert.fingerprint.")
    						&& !key.startsWith("nac.cert.b64data.")
    						&& !key.startsWith("nac.cert.fingerprint.")
    						&& !key.startsWith("nac.ciscoise.password")
                            && !key.startsWith("nac.ciscoise.redirectUrl")
                            && !key.startsWith("nac.ciscoise.username")
                            && !key.startsWith("nac.checkpoint.username")
                            && !key.startsWith("nac.checkpoint.password")
                            && !key.startsWith("nac.type")
    						// do not copy APNS keystore password as it is encrypted
    						// with a customer-specific key
    						&& !key.equals("APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD")
    						// do not copy user management mode
    						&& !key.equals("general.usermanagement.mode")
    						// do not copy LDAP server config
    						&& !key.startsWith("ldap.")
    						// do not copy MDM system-dependent CA keys
    						&& !key.equals("X509_CA_PKCS12")
    						&& !key.equals("X509_RA_PKCS12")
    						// .. and corresponding trust store
    						&& !key.equals("config.SSLTrustStore")
    						&& !key.equals("config.SSLTrustStorePassword")
    						)
    					customer.setProperty(key, entry.getValue().getValue());
    			}
    			// Fresh empty sets replace whatever the incoming object held, so only the clones
    			// made below end up in these collections.
    			customer.setComplianceCriteriaSets(new HashSet<ComplianceCriteriaSet>());
    			customer.setDeviceGroups(new HashSet<DeviceGroup>());
    			// The nac username keys are excluded from the copy. The new customer therefore
    			// keeps its own values or gets a fresh UUID, never the source customer's values.
    			setInitialNacSettings(customer);
    			// Persisted before the sets, groups and relations below, all of which point at
    			// this customer.
    			em.persist(customer);
    
    			// As in save, this is applied after persist with the customer's own
    			// SSLTrustStorePassword value; the property copy above never supplies that value.
    			CustomerUtils.setSslTruststorePassword(customer, customer.getPropertyValue("config.SSLTrustStorePassword"), mdmSystemConfiguration);
    			
    			// copy compliance criteria sets & criterias incl. sub objects
    			LOGGER
    			.info("cloning compliance criteria sets for customer \""
                        + customer + "\" from mta customer");
    
                    Set<ComplianceCriteriaSet> mtaComplianceCriteriaSets = mtaCustomer
    			        .getComplianceCriteriaSets();
    			
    			// A missing or empty source set only logs, and the rest of the clone still runs.
    			if (mtaComplianceCriteriaSets == null || mtaComplianceCriteriaSets.isEmpty() ) {
                        LOGGER.info("could not clone mta compliance set, because it is not configured");
                    }
    			// Maps each source criteria set id to its persisted clone, so the device-group
    			// step can link to the clones instead of the source sets.
    			Map<Long, ComplianceCriteriaSet> mtaIdToCreatedSet = new HashMap<>();
    
    			if (mtaComplianceCriteriaSets != null) {
    
                        for (ComplianceCriteriaSet critSet : mtaComplianceCriteriaSets) {
                            // duplicate copies the set under its original name for the new
                            // customer. The links to source device groups are then cleared,
                            // because the group step sets them from the group side.
                            ComplianceCriteriaSet complianceCriteriaSetclone = ComplianceCriteriaSetTools
                                .duplicate(customer, critSet, critSet.getName());         
                            // Do not set criteria sets which could have assigned to device groups
                            complianceCriteriaSetclone
                                .setEmployeeDeviceGroups(new HashSet<DeviceGroup>());
                            complianceCriteriaSetclone
                                .setCorporateDeviceGroups(new HashSet<DeviceGroup>());
    
                            // The cloned criteria are kept aside while the set is persisted with
                            // an empty collection. Each criterion is then persisted on its own and
                            // added back, and the same is done one level down for the violation
                            // actions.
                            Set<ComplianceCriteria> clonedComplianceCriterias = new HashSet<>(complianceCriteriaSetclone
                                .getComplianceCriterias());
                            complianceCriteriaSetclone
                                .setComplianceCriterias(new HashSet<ComplianceCriteria>());
    
                            complianceCriteriaSetclone.setCustomer(customer);
                            complianceCriteriaSetclone.setInsertedBy(modifier);	                    
                            em.persist(complianceCriteriaSetclone);	                    
    
                            for (ComplianceCriteria complianceCriteriaClone : clonedComplianceCriterias) {
                                Set<ComplianceViolationAction> clonedComplianceViolationActions = new HashSet<>(complianceCriteriaClone
                                    .getComplianceViolationActions());
                                complianceCriteriaClone
                                    .setComplianceViolationActions(new HashSet<ComplianceViolationAction>());
                                // A criterion is persisted first; only then are its actions
                                // persisted and attached to it.
                                em.persist(complianceCriteriaClone);
                                complianceCriteriaSetclone.getComplianceCriterias().add(
                                        complianceCriteriaClone);
    
                                for (ComplianceViolationAction action : clonedComplianceViolationActions) {
                                    em.persist(action);
                                    complianceCriteriaClone
                                        .getComplianceViolationActions()
                                        .add(action);
                                }
                            }
                            // The set is registered on the customer and in the id map only after
                            // it and all its children are persisted.
                            customer.getComplianceCriteriaSets().add(complianceCriteriaSetclone);
                            mtaIdToCreatedSet.put(critSet.getComplianceCriteriaSetId(), complianceCriteriaSetclone);
                        }
    			}
    
    			
    			// copy device groups incl. corp/empl compl-crit-sets
    			// complianceCriteriaSet ids need to be adjusted according to the
    			// prior copied complianceCriteriaSets
    
    			LOGGER.info("cloning device groups for customer \""
                    + customer + "\" from mta customer");
    			// Device groups are built anew rather than duplicated. Only the name, the
    			// description and the two criteria-set links carry over, and the links point to
    			// clones.
    			Set<DeviceGroup> mtaDeviceGroups = mtaCustomer.getDeviceGroups();
    			for (DeviceGroup deviceGroup : mtaDeviceGroups) {
    				DeviceGroup groupClone = new DeviceGroup();
    				groupClone.setInsertedBy(modifier);
    				groupClone.setCustomer(customer);
    				groupClone.setName(deviceGroup.getName());
    
    				groupClone.setDescription(deviceGroup.getDescription());
    
    				// Both source set ids are read first. Example: a source group that points at
    				// set 7 (corporate) and set 8 (employee) gets the clones stored under 7 and 8
    				// in mtaIdToCreatedSet.
    				Long critSetIdCorp = deviceGroup
    						.getCorporateComplianceCriteriaSet()
    						.getComplianceCriteriaSetId();
    				Long critSetIdEmpl = deviceGroup
    						.getEmployeeComplianceCriteriaSet()
    						.getComplianceCriteriaSetId();
	
    				// A link is set only when the id belongs to one of the source customer's own
    				// sets; otherwise that link stays unset on the clone.
    				for (ComplianceCriteriaSet critSet : mtaCustomer
    						.getComplianceCriteriaSets()) {
    					if (critSet.getComplianceCriteriaSetId().equals(critSetIdCorp))
    						groupClone.setCorporateComplianceCriteriaSet(
    								mtaIdToCreatedSet.get(critSetIdCorp));
    
    					if (critSet.getComplianceCriteriaSetId().equals(critSetIdEmpl))
    						groupClone.setEmployeeComplianceCriteriaSet(
    								mtaIdToCreatedSet.get(critSetIdEmpl));
    				}
	
    				// merge returns the managed copy. That copy goes into the customer's set and
    				// into deviceGroupLink, which gives access to its new id.
    				groupClone = em.merge(groupClone);
    				customer.getDeviceGroups().add(groupClone);
    				deviceGroupLink.put(deviceGroup.getDeviceGroupId(), groupClone);
    			}
    
    
    			// assign all managed objects of the MTA customer to the new customer
    			LOGGER.info("assigning all managed objects for "+customer+" from mta customer");
    			
    			// Managed objects are not copied. Each source object is shared by adding the new
    			// customer to its assigned customers.
    			customer.setManagedObjects(new HashSet<ManagedObject>());
    			Set<ManagedObject> managedObjects = mtaCustomer.getManagedObjects();
    			for (ManagedObject managedObject : managedObjects) {
    				managedObject.getAssignedCustomers().add(customer);
			    managedObject.setUpdatedBy(modifier);
			    try {
				    // The assignment changes the object, so its checksum is recomputed and its
				    // revision raised by one (for example 4 to 5). Only then is
				    // createUpdateRevision called, so the new revision carries the new checksum
				    // and number.
				    String checksum = ManagedObjectUtils.calculateObjectChecksum(managedObject);
				    managedObject.setChecksum(checksum);
				    managedObject.setRevision(managedObject.getRevision() + 1);
				    managedObjectHandlerBean.createUpdateRevision(managedObject);
			    } catch (NoSuchAlgorithmException e) {
				    // A missing digest algorithm is rethrown as PersistenceOperationException,
				    // which ends the clone at this point.
				    throw new PersistenceOperationException("Could not generate checksum, algorithm unknown.", e);
			    }
    			}
    			
    			LOGGER.info("assigning all app reputations for "+customer+" from mta customer");
    			// App reputations are shared the same way, with the new customer added and
    			// updatedBy set, but with no checksum or revision change.
    			customer.setAppReputations(new HashSet<AppReputation>());
    			Set<AppReputation> appReputations = mtaCustomer.getAppReputations();
    			for (AppReputation appReputation : appReputations) {
    				appReputation.getAssignedCustomers().add(customer);
    				appReputation.setUpdatedBy(modifier);
    			}
    
    			// Copied ssp properties whose keys hold an android, ios, winphone or windesktop
    			// devicegroupid still contain source group ids, and this loop rewrites them.
    			Map<String, CustomerProperty> props = customer.getCustomerProperties();
    			for (Map.Entry<String, CustomerProperty> entry : props.entrySet()) {
    				String key = entry.getKey();
    				String value = entry.getValue().getValue();
    				if ((key.startsWith("ssp.")
    						&& key.contains(".android.devicegroupid"))
    						|| (key.startsWith("ssp.") && key.contains(".ios.devicegroupid"))
    						|| (key.startsWith("ssp.") && key.contains(".winphone.devicegroupid"))
                        || (key.startsWith("ssp.") && key.contains(".windesktop.devicegroupid"))) {
    
    					// Example: a value "17" whose source group 17 was cloned as group 42
    					// becomes "42"; a value that names no cloned group becomes "-1". A
    					// non-numeric value makes Long.parseLong throw NumberFormatException.
    					Long deviceGroupId = (long) -1;
    					if (deviceGroupLink.get(Long.parseLong(value)) != null) {
    						deviceGroupId = deviceGroupLink.get(Long.parseLong(value)).getDeviceGroupId();	
    					}
                        customer.setProperty(key, String.valueOf(deviceGroupId));
    				}
    			}
    		}
		// Runs for every call that passes the name check, after the cloning block.
		reEncryptMtaCustomerPropertiesForNewCustomer(customer);
	}

	// Package-private, so a call from inside this bean runs in the caller's transaction and gets
	// no container attribute of its own. Decrypts the source customer's APNS keystore password
	// with the key derived from that customer's id, then re-encrypts it with the key derived from
	// customer.getCustomerId().
	void reEncryptMtaCustomerPropertiesForNewCustomer(Customer customer) {
		Customer mtaCustomer = em.find(Customer.class, Customer.MTA_CUSTOMER_ID);

		// copy the APNS keystore password from the MTA customer, but re-encrypt
		// using the current customer's key

		LOGGER.info("cloning APNS keystore password for customer \"" + customer
				+ "\" from mta customer");
		String mtaApnsPassword = mtaCustomer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD");
		// A null or empty source value leaves the property untouched on the new customer.
		if (mtaApnsPassword != null && mtaApnsPassword.length() > 0) {
			byte[] mtaAesKey = mdmSystemConfiguration.generateCustomerSpecificKey(mtaCustomer.getCustomerId());
			String mtaApnsPasswordPlain = "";

			// A decryption failure logs and returns, so the new customer gets no APNS password. In
			// both outcomes the finally block zero-fills the derived key.
			try {
				mtaApnsPasswordPlain = new String(AES.decodeAndDecrypt(
						mtaApnsPassword, mtaAesKey), StandardCharsets.UTF_8);
			} catch (DecryptionException e) {
				LOGGER.error("could not decode mta APNS keystore password: ", e);
				return;
			} finally {
				// clean up
				Arrays.fill(mtaAesKey, (byte) 0);
				mtaAesKey = null;
			}

			byte[] clonedAesKey = mdmSystemConfiguration
					.generateCustomerSpecificKey(customer.getCustomerId());

			// An encryption failure is only logged. The property stays unset, the method returns
			// normally, and the clone still commits.
			try {
				customer.setProperty("APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD",
						AES.encryptAndEncode(
								StringUtils.getBytesUtf8(mtaApnsPasswordPlain),
								clonedAesKey));
			} catch (EncryptionException e) {
				LOGGER.error("could not re-encode mta APNS keystore password for customer \"" + customer + "\": ", e);
			} finally {
				// clean up
				Arrays.fill(clonedAesKey, (byte) 0);
				clonedAesKey = null;
			}
		}
	}

	// Deletes every device of the customer through DeviceDAO, passing deleteCloudEndpoints
	// through, and then deletes the customer with the given forced flag.
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public void deleteWithDevices(Long customerId, String modifier, boolean deleteCloudEndpoints, boolean forced)
			throws ConcurrentModificationException, ObjectNotFoundException,
			ExternalServiceIOException, PersistenceOperationException, ExternalServicePreconditionException {
		TypedQuery<Device> tqDevices = em.createNamedQuery("Device.selectAll",
				Device.class);
		tqDevices.setParameter(PARAM1, customerId);

		List<Device> devicesOfCustomer =  tqDevices.getResultList();
		for (Device device : devicesOfCustomer) {
			deviceDAO.delete(device.getDeviceId(), modifier, deleteCloudEndpoints);
		}
		// flush writes the pending device deletions to the database before the bulk statements of
		// the customer deletion run.
		em.flush();
		
		delete(customerId, modifier, forced);
	}

	// Public entry point that always takes the non-forced path: users are deleted through UserDAO,
	// and AFW is unenrolled when configured.
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public void delete(Long customerId, String modifier)
			throws ConcurrentModificationException, ObjectNotFoundException {
		delete(customerId, modifier, false);
	}

	
	// Loads the customer with its properties and users fetched, removes the dependent data step by
	// step and finally the customer itself. A failure in any bulk statement propagates and stops
	// the remaining steps.
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	void delete(final Long customerId, String modifier, boolean forced) {
		Customer customer = getById(customerId, Customer_.customerProperties,
				Customer_.users);
		// Forced deletion skips both external steps and simply removes each user entity with
		// em.remove.
		if (!forced) {
            try {
                // An AppleVPPRuntimeException is caught first so it gets its own message. Any
                // other RuntimeException is wrapped as well, so the first user that fails stops
                // the whole delete.
                customer.getUsers().stream().forEach(user -> userDAO.delete(user, modifier));
            } catch (AppleVPPRuntimeException e) {
				throw new PersistenceOperationException(
                    "could not successfully retire users on Apple VPP service for customer " + customer, e);
			} catch (RuntimeException e) {
                throw new PersistenceOperationException("could not successfully delete users for customer " + customer,
                    e);
			}
			// An AFW unbind failure is rethrown as PersistenceOperationException before any of the
			// bulk deletes below run.
			if(CustomerUtils.isAfwConfigured(customer)) {
				LOGGER.info("unbind afw account for "+customer+" neccessary, because of customer deletion");
				try {
					afwEnrollmentService.unenrollCustomer(customer);
				} catch (AFWOperationFailedException e) {
					throw new PersistenceOperationException(
							"could not unbind afw account of "+customer, e);
				}
			}
		} else {
            customer.getUsers().stream().forEach(user -> em.remove(user));
		}

		// Apple DEP devices and profiles are the first bulk deletes, done through the public
		// helper in this bean.
		deleteAppleDepEntitiesForCustomer(customer, modifier);
		
		// delete device groups
		Query dgQuery = em.createNamedQuery("DeviceGroup.deleteByCustomerId");
		dgQuery.setParameter(PARAM_CUSTOMER_ID, customer.getCustomerId());
		dgQuery.executeUpdate();
		
		// delete managed objects
		deleteManagedObjectsForCustomer(customer, modifier);
		
		// delete app reputations
		Query appRepQuery = em
				.createNamedQuery("AppReputation.deleteByCustomerId");
		appRepQuery.setParameter(PARAM_CUSTOMER_ID, customer.getCustomerId());
		appRepQuery.executeUpdate();

		// delete external user properties
        Query mdmUserPropertyQuery = em.createNamedQuery("MdmUserProperty.deleteByCustomerId");
		mdmUserPropertyQuery.setParameter(PARAM_CUSTOMER_ID, customer.getCustomerId());
		mdmUserPropertyQuery.executeUpdate();

		// delete external users
		Query mdmUserQuery = em.createNamedQuery("MdmUser.deleteByCustomerId");
		mdmUserQuery.setParameter(PARAM_CUSTOMER_ID, customer.getCustomerId());
		mdmUserQuery.executeUpdate();

		// delete internal user groups
		Query intUserGrpQuery = em
				.createNamedQuery("InternalUserGroup.deleteByCustomerId");
		intUserGrpQuery.setParameter(PARAM_CUSTOMER_ID, customer.getCustomerId());
		intUserGrpQuery.executeUpdate();

		// The bulk statements change the database but not the collections already loaded on this
		// entity. Each loaded collection is therefore emptied before the entity is merged and
		// removed.
		if (customer.getCustomerProperties() != null) {
			customer.getCustomerProperties().clear();
		}

		if (customer.getAppReputations() != null) {
			customer.getAppReputations().clear();
		}

		if (customer.getComplianceCriteriaSets() != null) {
			customer.getComplianceCriteriaSets().clear();
		}

		if (customer.getInternalUserGroups() != null) {
			customer.getInternalUserGroups().clear();
		}

		if (customer.getMdmUsers() != null) {
			customer.getMdmUsers().clear();
		}

		if (customer.getUserCertificates() != null) {
			customer.getUserCertificates().clear();
		}

		if (customer.getUsers() != null) {
			customer.getUsers().clear();
		}

		// the current customer should not be assigned anymore to an application
		TypedQuery<AppReputation> tqAppReputation = em.createNamedQuery(
				"AppReputation.listByAssignedCustomer", AppReputation.class);
		// App reputations shared with this customer still list it among their assigned customers.
		// They are found by query, and the customer is removed from each one's set.
		tqAppReputation.setParameter(PARAM1, customer.getCustomerId());
		List<AppReputation> appReputationsWithCurrentCustomerAssigned = tqAppReputation
				.getResultList();
		for (AppReputation appReputation : appReputationsWithCurrentCustomerAssigned) {
			appReputation.getAssignedCustomers().remove(customer);
		}

		// reset preselected customer, if necessary
		if (customer.getName().equals(
				mdmSystemConfiguration.getSspPreselectedCustomer())) {
			// Matched by exact name equality. Writing an empty string stops the system
			// configuration from naming a deleted customer, and the default customer below is
			// handled the same way.
			mdmSystemConfiguration.setConfiguration(
					"config.ssp.preselectedCustomer", "",
					modifier);
		}

		// reset default customer, if necessary
		if (customer.getName().equals(
				mdmSystemConfiguration.getSspDefaultCustomer())) {
			mdmSystemConfiguration.setConfiguration(
					"config.ssp.defaultCustomer", "", modifier);
		}
		
		// Update info is applied and merged first, and the instance returned by that helper is the
		// one passed to em.remove.
		em.remove(setUpdateInfoAndMerge(customer, modifier));
	}
	
	// Deletes devices before profiles, each with one bulk statement keyed on the customer id. With
	// REQUIRED it joins a caller's transaction or starts its own.
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public void deleteAppleDepEntitiesForCustomer(Customer customer, String modifier) {
		// delete Apple DEP registered devices
		Query appleDepDevicesQuery = em
				.createNamedQuery("AppleDepDevice.deleteByCustomerId");
		appleDepDevicesQuery.setParameter(PARAM_CUSTOMER_ID, customer.getCustomerId());
		appleDepDevicesQuery.executeUpdate();

		// delete Apple DEP profiles
		Query appleDepProfilesQuery = em
				.createNamedQuery("AppleDepProfile.deleteByCustomerId");
		appleDepProfilesQuery.setParameter(PARAM_CUSTOMER_ID, customer.getCustomerId());
		appleDepProfilesQuery.executeUpdate();	
	}

	/**
	 * Deletes the managed objects of the provided customer together with all
	 * related and dependent objects.
	 * 
	 * @param customer
	 * @param modifier
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public void deleteManagedObjectsForCustomer(Customer customer,
			String modifier) throws ConcurrentModificationException, ObjectNotFoundException {
	
		// delete assignments of device groups for managed objects
		TypedQuery<DeviceGroup> deviceGroupsQuery = em.createNamedQuery("DeviceGroup.selectAll", DeviceGroup.class);
		deviceGroupsQuery.setParameter(PARAM1, customer.getCustomerId());
		List<DeviceGroup> groupList = deviceGroupsQuery.getResultList();
		// The device-group relation rows of documents and apps are deleted only when the customer
		// has groups, so these statements never receive an empty id list. The id list is built
		// once for each statement.
		if (!groupList.isEmpty()) {
			Query managedDocumentDeviceGroupRelQuery = em.createNamedQuery("ManagedDocumentDeviceGroupRel.deleteDeviceGroupRelByDeviceGroupIds");
			managedDocumentDeviceGroupRelQuery.setParameter(PARAM1, groupList.stream().map(d -> d.getDeviceGroupId())
					.collect(Collectors.toList()));
			managedDocumentDeviceGroupRelQuery.executeUpdate();
				
			Query appDeviceGroupRelQuery = em.createNamedQuery("AppDeviceGroupRel.deleteDeviceGroupRelByDeviceGroupIds");
			appDeviceGroupRelQuery.setParameter(PARAM1, groupList.stream().map(d -> d.getDeviceGroupId())
					.collect(Collectors.toList()));
			appDeviceGroupRelQuery.executeUpdate();
		}

		// delete relations between uploaded apps and objects
		Query appFilesRelObjectsQuery = em.createNamedQuery("AppFileRel.deleteByCustomerId");
		// From here on, each dependent kind is removed by its own customer-scoped statement.
		// Properties and task-bundle children go before the managed objects, and revision
		// properties go before revisions.
		appFilesRelObjectsQuery.setParameter(PARAM_CUSTOMER_ID, customer.getCustomerId());
		appFilesRelObjectsQuery.executeUpdate();
		
		// delete managed object properties
		Query managedObjectPropertiesQuery = em.createNamedQuery("ManagedObjectProperty.DeleteByCustomerId");
		managedObjectPropertiesQuery.setParameter(PARAM_CUSTOMER_ID, customer.getCustomerId());
		managedObjectPropertiesQuery.executeUpdate();
		
		// delete task bundle task property revisions
		Query tbtprQuery = em.createNamedQuery("TaskBundleTaskPropertyRevision.DeleteByCustomerId");
		tbtprQuery.setParameter(PARAM_CUSTOMER_ID, customer.getCustomerId());
		tbtprQuery.executeUpdate();
		
		// delete task bundle task revisions
		Query tbtrQuery = em.createNamedQuery("TaskBundleTaskRevision.DeleteByCustomerId");
		tbtrQuery.setParameter(PARAM_CUSTOMER_ID, customer.getCustomerId());
		tbtrQuery.executeUpdate();
		
		// delete task bundle task properties
		Query tbtpQuery = em.createNamedQuery("TaskBundleTaskProperty.DeleteByCustomerId");
		tbtpQuery.setParameter(PARAM_CUSTOMER_ID, customer.getCustomerId());
		tbtpQuery.executeUpdate();
		
		// delete task bundle tasks
		Query tbtQuery = em.createNamedQuery("TaskBundleTask.DeleteByCustomerId");
		tbtQuery.setParameter(PARAM_CUSTOMER_ID, customer.getCustomerId());
		tbtQuery.executeUpdate();
		

		// delete managed objects
		Query managedObjectsQuery = em.createNamedQuery("ManagedObject.deleteByCustomerId");
		// Managed objects are deleted before their customer relation rows and their revision data,
		// in exactly the order written here.
		managedObjectsQuery.setParameter(PARAM_CUSTOMER_ID, customer.getCustomerId());
		managedObjectsQuery.executeUpdate();
		
		// delete relations between managed objects
		Query managedObjectsRelQuery = em.createNamedQuery("ManagedObjectCustomerRel.deleteByCustomerId");
		managedObjectsRelQuery.setParameter(PARAM_CUSTOMER_ID, customer.getCustomerId());
		managedObjectsRelQuery.executeUpdate();
		
		// delete relations between managed apps and files
		Query apprevisionFilesRelObjectsQuery = em.createNamedQuery("AppRevisionMdmFileRel.deleteByCustomerId");
		apprevisionFilesRelObjectsQuery.setParameter(PARAM_CUSTOMER_ID, customer.getCustomerId());
		apprevisionFilesRelObjectsQuery.executeUpdate();
		
		// delete managed object revision properties
		Query morpQuery = em.createNamedQuery("ManagedObjectRevisionProperty.DeleteByCustomerId");
		morpQuery.setParameter(PARAM_CUSTOMER_ID, customer.getCustomerId());
		morpQuery.executeUpdate();
		
		// delete managed object revisions
		Query managedObjectRevisionQuery = em.createNamedQuery("ManagedObjectRevision.deleteByCustomerId");
		managedObjectRevisionQuery.setParameter(PARAM_CUSTOMER_ID, customer.getCustomerId());
		managedObjectRevisionQuery.executeUpdate();
	}
	
	// Loads the customer with its properties in a new transaction. Returns null for an unknown
	// name; otherwise returns the value of general.usermanagement.mode.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public String getUserManagementModeByCustomerName(String customerName)
			throws NonUniqueException {
		Customer tempCustomer = getByName(customerName,
				Customer_.customerProperties);
		if (tempCustomer != null) {
			return tempCustomer
					.getPropertyValue("general.usermanagement.mode");
		} else
			return null;
	}

	// Has no attribute of its own, so it inherits NOT_SUPPORTED and runs outside a transaction.
	// Only properties of type CustomerPropertyType.custom are returned.
	public List<CustomerProperty> listCustomPropertiesByCustomerId(
			Long customerId) throws NonUniqueException {
		TypedQuery<CustomerProperty> tq = em.createNamedQuery(
				"CustomerProperty.selectAllByType",
				CustomerProperty.class);
		tq.setParameter(PARAM1, customerId);
		tq.setParameter(PARAM2, CustomerPropertyType.custom);

		try {
			return tq.getResultList();
		} catch (NoResultException e) {
			LOGGER.info("could not find a custom customer properties for customer id "
					+ customerId);
			return null;
		}
	}

	// getSingleResult gives the stored value, and no match becomes null. More than one match
	// raises the JPA NonUniqueResultException to the caller.
	public String getCustomerPropertyValueByCustomerIdAndPropKey(
			Long customerId, String propertyKey)
			throws PersistenceOperationException, NonUniqueException {
		String result = null;
		TypedQuery<String> tq = em.createNamedQuery(
				"CustomerProperty.selectValueByCustomerAndKey",
				String.class);
		tq.setParameter(PARAM1, customerId);
		tq.setParameter(PARAM2, propertyKey);

		try {
			result = tq.getSingleResult();
		} catch (NoResultException e) {
			LOGGER.debug("could not find a value for customer property with key "
					+ propertyKey + " for customer " + customerId);
			result = null;
		}
		return result;
	}
	
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void deleteAllPropertiesLike(Long customerId, String propertyKey) {
		Query deleteQuery = em.createNamedQuery("CustomerProperty.deleteByCustomerAndPropertyKeyLike");
		deleteQuery.setParameter(PARAM1, customerId);
		deleteQuery.setParameter(PARAM2, propertyKey);
		deleteQuery.executeUpdate();
	}
	
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void deleteAllManagedObjectPropeties(Long customerId, String propertyKey) {
		Query deleteQuery = em.createNamedQuery("ManagedObjectProperty.DeleteByCustomerAndPropertyKey");
		deleteQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
		deleteQuery.setParameter(PARAM1, propertyKey);
		deleteQuery.executeUpdate();	
	}
	
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void deleteAllAsignedObjects(Long customerId) {
		TypedQuery<Number> tq = em.createNamedQuery("AssignedObject.NQ_SELECT_ALL_IDS_BY_CUSTOMERID", Number.class);
		tq.setParameter(PARAM1, customerId);
		List<Number> ids = tq.getResultList();
	
		// The ids are collected first. Active assignments are deleted before the assignments
		// themselves, and nothing runs when the customer has no ids.
		if (!ids.isEmpty()) {
			Query q1 = em.createNamedQuery("ActiveAssignedObject.NQ_DELETE_ALL_BY_ASSIGNEDOBJECTID");
			q1.setParameter(PARAM1, ids);
			q1.executeUpdate();
	
			
			Query q2 = em.createNamedQuery("AssignedObject.NQ_DELETE_ALL_BY_ASSIGNEDOBJECTID");
			q2.setParameter(PARAM1, ids);
			q2.executeUpdate();
		}
	}

	/**
	 * Get a list of all existing customers.
	 * 
	 * @return a list of customers.
	 * @throws PersistenceOperationException
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public List<Customer> list() throws PersistenceOperationException {
		TypedQuery<Customer> tq = em.createNamedQuery("Customer.selectAllCustomers", Customer.class);

		return tq.getResultList();
	}
	
	/**
	 * Get a list of all existing customers except the MTA customer.
	 * 
	 * @return a list of customers.
	 * @throws PersistenceOperationException
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public List<Customer> listAllNonMta() throws PersistenceOperationException {
		TypedQuery<Customer> tq = em.createNamedQuery
				("Customer.selectAllNonMta", Customer.class);
		
		return tq.getResultList();
	}
	
	/**
	 * Get a list of the ids of all non-MTA customers with valid APNS settings.
	 * 
	 * @return a list of customer ids.
	 * @throws PersistenceOperationException
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public List<Long> listAllNonMtaIdsWithValidApnsSettings() throws PersistenceOperationException {
		
		TypedQuery<Long> tq = em.createNamedQuery("Customer.selectAllNonMtaWithValidApnsSettings",
		        Long.class);
		// The current epoch time in milliseconds is bound as PARAM1, so the query's validity check
		// is evaluated against the moment of the call.
		tq.setParameter(PARAM1, System.currentTimeMillis());
		return tq.getResultList();
	}
	
	// Has no attribute of its own, so it runs outside a transaction. The key and value become
	// PARAM1 and PARAM2, and the single match goes through getByTypedQuery with the collections to
	// fetch.
	public Customer getByCustomerProperty(String customerPropertyKey,
			String customerPropertyValue, Object... collectionsToFetch)
					throws ObjectNotFoundException {
		TypedQuery<Customer> tq = em.createNamedQuery("Customer.selectAllByProperty", Customer.class);

		tq.setParameter(PARAM1, customerPropertyKey);
		tq.setParameter(PARAM2, customerPropertyValue);
		return getByTypedQuery(tq, collectionsToFetch);
	}
	
	// Same query as getByCustomerProperty, but every match is returned, as a list.
	public List<Customer> listByCustomerPropertyValue(
			String customerPropertyKey, String customerPropertyValue)
			throws PersistenceOperationException {
		TypedQuery<Customer> tq = em.createNamedQuery(
				"Customer.selectAllByProperty", Customer.class);

		tq.setParameter(PARAM1, customerPropertyKey);
		tq.setParameter(PARAM2, customerPropertyValue);

		return tq.getResultList();
	}
	
	// Returns the count from the named count query for the same key/value pair.
	public Long countByCustomerPropertyValue(String customerPropertyKey, String customerPropertyValue)
	        throws PersistenceOperationException {
	    TypedQuery<Long> tq = em.createNamedQuery("Customer.countAllByProperty", Long.class);
	    tq.setParameter(PARAM1, customerPropertyKey);
	    tq.setParameter(PARAM2, customerPropertyValue);

	    return tq.getSingleResult();
	}
	
	// Builds Customer objects from row arrays instead of loading entities; the customers made here
	// are not persisted.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public List<ExtendedCustomer> listExtendendCustomer() throws PersistenceOperationException {
		List<ExtendedCustomer> extended = new ArrayList<ExtendedCustomer>();
		
		
		TypedQuery<Object[]> tq = em.createNamedQuery("Customer.selectAllNonMtaExtended",
				Object[].class);
		List<Object[]> result = tq.getResultList();
		// customer_id name disabled valid_until number_of_licenses advanced_license count_android count_ios count_winphone user_management_mode, total
		for (Object[] values : result) {
			// Indices 0 to 5 fill the Customer. Indices 6, 7, 8, 10, 11, 12 and 13 are device
			// counts where null becomes 0, and 9 is the mode. Example: values[7] null and
			// values[10] = 12 give iosCount 0 and totaldevices 12.
			Customer customer = new Customer();
			customer.setCustomerId((Long) values[0]);
			customer.setName((String) values[1]);
			customer.setDisabled((Boolean) values[2]);
			customer.setValidUntil((Date)values[3]);
			customer.setSmcLicenses((Long) values[4]);
			customer.setAdvancedLicense((Boolean)values[5]);
			
			long androidCount = 0L;
			if ((Long) values[6] != null)
				androidCount = (long) values[6];
			
			long iosCount = 0L;
			if ((Long) values[7] != null)
				iosCount = (long) values[7];
			
			long winPhoneCount = 0L;
			if ((Long) values[8] != null)
				winPhoneCount = (long) values[8];

			long totaldevices = 0L;
			if (values[10] != null)
				totaldevices = (long) values[10];

			long winDesktopCount = 0L;
			if (values[11] != null)
				winDesktopCount = (long) values[11];

			long androidIotCount = 0L;
			if (values[12] != null)
				androidIotCount = (long) values[12];

            long windowsIotCount = 0L;
            if (values[13] != null)
                windowsIotCount = (long) values[13];

			String userManagementMode = (String) values[9];
			// A blank mode is reported as "none".
			if(StringUtils.isBlank(userManagementMode))
				userManagementMode = "none";
			
			ExtendedCustomer extendedCustomer = new ExtendedCustomer(customer,
					totaldevices,
					androidCount,
					iosCount,
					winPhoneCount,
					winDesktopCount,
					androidIotCount,
                    windowsIotCount,
					userManagementMode);
			
			extended.add(extendedCustomer);
		}

		return extended;
	}


	// Runs asynchronously in a new transaction. The caller gets control back at once and sees
	// neither the outcome nor any exception; failures inside the try block are reported through
	// errorEvents and the log.
	@Asynchronous
	@AccessTimeout(value = 5, unit = TimeUnit.MINUTES)
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void updateExternalUserForCustomer(Long customerId) {
		Customer customer = em.find(Customer.class, customerId);
		// This line is outside the try block. A null from em.find therefore throws
		// NullPointerException here instead of firing an ErrorEvent.
		Set<User> users = customer.getUsers();
		LOGGER.info("updating external users for " + customer);
		byte[] aesKey = null;
		try {
			KeyStore sslTrustStore = CustomerUtils.getSSLTrustStoreKeyStore(customer, mdmSystemConfiguration);
	        KeyStore sslKeyStore = mdmSystemConfiguration.getCoreSSLKeyStoreKeyStore();        
        
	        String sslKeyStorePwd = mdmSystemConfiguration.getCoreSSLKeyStorePassword();
			
			// The customer-specific AES key is needed to read the LDAP server configuration. The
			// finally block zero-fills it whatever the outcome.
			aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());
			
			LdapServerConfig ldapServerConfig = CustomerUtils.getLdapServerConfig(customer, aesKey);
			
			// One connection, built from the core SSL keystore and the customer's trust store,
			// serves every lookup in the loop.
			lookupService.connect(ldapServerConfig, sslKeyStore, sslKeyStorePwd, sslTrustStore);
			
			ExternalUser externalUser;
			for (User user : users) {
				// Each user is cast to ExternalUser. A user of another type throws
				// ClassCastException, which reaches the catch below and stops the remaining
				// updates.
				externalUser = (ExternalUser)user;

					LdapLookupResult result = lookupService.getDetailedByGuid(externalUser.getGuid(),
							ldapServerConfig.getAlternativeGUID());

					// A user whose GUID is not found is left unchanged.
					if (result != null) {
						updateExternalUserFromLdap(externalUser, result);
					}	
			}


		LOGGER.info("update external users for " + customer + " successful");
	} catch (Exception e) {

			// A random id ties the fired ErrorEvent to the matching log line.
			String errid = UUID.randomUUID().toString();
			String msg = "could not update external users";
		
		errorEvents.fire(new ErrorEvent(e, new Date(),
                customer.getName(), null, null,
                ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.LDAP, errid));
		LOGGER.error("[id=" + errid + "] " + msg, e);
	} finally {
			// The lookup service is closed on every path, including when connect failed, and an
			// error on close is only logged.
			if(lookupService != null){
				try {
					lookupService.close();
				} catch (Exception e) {
					LOGGER.error("could not close ldap lookup service", e);
				}
			}
			
			if(aesKey != null){
				Arrays.fill(aesKey, (byte) 0);
			    aesKey = null;
			}
			
		}
	}


	// Returns only the ids, possibly several, of the customers matching the fingerprint.
	public List<Long> listCustomerIdsByFingerprint(String fingerprint) throws PersistenceOperationException {
		TypedQuery<Long> tq = em.createNamedQuery("Customer.selectByFingerprint", Long.class);
		tq.setParameter(PARAM1, fingerprint);
		return tq.getResultList();
	}
	
    // No result yields the initial 0, other failures are thrown. The iOS and document variants
    // below behave the same way.
    public Long getAppUploadFileSizeAndroidByCustomerId(Long customerId) {
        Long result = 0L;

        try {
            TypedQuery<Long> tq = em.createNamedQuery("Customer.selectAppUploadFileSizeAndroid",
                Long.class);
            tq.setParameter(PARAM_CUSTOMER_ID, customerId);
            result = tq.getSingleResult();
        } catch (NoResultException e) {
            // trap
        } catch (Exception e) {
            throw new PersistenceOperationException("could not read android app upload size for customer " + customerId, e);
        }

        return result;
    }
	
    public Long getAppUploadFileSizeIosByCustomerId(Long customerId) {
        Long result = 0L;

        try {
            TypedQuery<Long> tq = em.createNamedQuery("Customer.selectAppUploadFileSizeIos",
                Long.class);
            tq.setParameter(PARAM_CUSTOMER_ID, customerId);
            result = tq.getSingleResult();
        } catch (NoResultException e) {
            // trap
        } catch (Exception e) {
            throw new PersistenceOperationException("could not read ios app upload size for customer " + customerId, e);
        }

		return result;
	}
	
	public Long getDocUploadFileSizeByCustomerId(Long customerId) throws PersistenceOperationException {
		Long result = 0L;

		try {
			TypedQuery<Long> tq = em.createNamedQuery("Customer.selectDocUploadFileSize", Long.class);
			tq.setParameter(PARAM_CUSTOMER_ID, customerId);
			result = tq.getSingleResult();
		} catch (NoResultException e) {
			// trap
		} catch (Exception e) {
			throw new PersistenceOperationException("could not read document upload size for customer " + customerId, e);
		}
		
		return result;
	}
	
	// Returns the customers whose property under propKey is not empty, as the named query defines
	// it.
	public List<Customer> listAllNotEmptyPropertiesByPropKey(String propKey) throws PersistenceOperationException{
		TypedQuery<Customer> tq = em.createNamedQuery("Customer.selectAllByPropertyNotEmpty", Customer.class);
		tq.setParameter(PARAM1, propKey);
		return tq.getResultList();

	}
	
	public long countTotalCustomers() throws PersistenceOperationException {
		TypedQuery<Number> tq = em.createNamedQuery("Customer.countAllCustomers", Number.class);
		// The count is read as a Number and converted with longValue, so any numeric type the
		// query returns works.
		return tq.getSingleResult().longValue();
	}
	
	// Copies the LDAP fields onto the user and turns each null into an empty string; displayName
	// is taken from the username. Example: username "jdoe" with no email gives email "" and both
	// userName and displayName "jdoe".
	private void updateExternalUserFromLdap(final ExternalUser externalUser, final LdapLookupResult result) {
		externalUser.setEmail(result.getEmail() == null ? "" : result.getEmail());
		externalUser.setDistinguishedName(result.getDistinguishedName() == null ? "" : result.getDistinguishedName());
		externalUser.setFirstName(result.getFirstname() == null ? "" : result.getFirstname());
		externalUser.setLastName(result.getLastName() == null ? "" : result.getLastName());
		externalUser.setUserName(result.getUsername() == null ? "" : result.getUsername());
		externalUser.setDisplayName(result.getUsername() == null ? "" : result.getUsername());
	}

	public List<Customer> listBySspReferencedTaskBundle(TaskBundle taskBundle) throws PersistenceOperationException {
		// A bundle without an id returns an empty list without any query. Otherwise, customers
		// match on keys like ssp.%.taskbundleid.% (with % as the SQL wildcard) whose value is the
		// bundle id as text, for example "31".
		if(taskBundle.getManagedObjectId() == null)
			return Collections.emptyList();
		
		TypedQuery<Customer> tqCustomer = em.createNamedQuery(
				"TaskBundle.selectAllCustomersUsingPropKeyLike", Customer.class);
		tqCustomer.setParameter(PARAM1, "ssp.%.taskbundleid.%");
		tqCustomer.setParameter(PARAM2, String.valueOf(taskBundle.getManagedObjectId()));
		return tqCustomer.getResultList();
	}
	
	public Long countBySspReferencedTaskBundle(TaskBundle taskBundle) throws PersistenceOperationException {
		// Count form of listBySspReferencedTaskBundle; a bundle without an id gives 0.
		if(taskBundle.getManagedObjectId() == null)
			return 0L;
		
		TypedQuery<Long> tqCustomer = em.createNamedQuery(
				"TaskBundle.countAllCustomersUsingPropKeyLike", Long.class);
		tqCustomer.setParameter(PARAM1, "ssp.%.taskbundleid.%");
		tqCustomer.setParameter(PARAM2, String.valueOf(taskBundle.getManagedObjectId()));
		return tqCustomer.getSingleResult();
	}
	
	public List<Customer> listBySspAfwCustomerReferences(TaskBundle taskBundle) throws PersistenceOperationException {
		// Apart from the null-id check, the bundle is not used. Customers match on keys like
		// ssp.%.taskbundleid.afw.enforcement.% whose value is optional or required.
		if(taskBundle.getManagedObjectId() == null)
			return Collections.emptyList();
		
		TypedQuery<Customer> tqCustomer = em.createNamedQuery(
				"TaskBundle.selectAllCustomersUsingPropKeyLikeAndValueIn", Customer.class);
		tqCustomer.setParameter(PARAM1, "ssp.%.taskbundleid.afw.enforcement.%");
		tqCustomer.setParameter(PARAM2, Arrays.asList("optional","required"));
		return tqCustomer.getResultList();
	}
	
	public Long countBySspAfwCustomerReferences(TaskBundle taskBundle) throws PersistenceOperationException {
		// Count form of listBySspAfwCustomerReferences, giving 0 for a bundle without an id.
		if(taskBundle.getManagedObjectId() == null)
			return 0L;
		
		TypedQuery<Long> tqCustomer = em.createNamedQuery(
				"TaskBundle.countAllCustomersUsingPropKeyLikeAndValueIn", Long.class);
		tqCustomer.setParameter(PARAM1, "ssp.%.taskbundleid.afw.enforcement.%");
		tqCustomer.setParameter(PARAM2, Arrays.asList("optional","required"));
		return tqCustomer.getSingleResult();
	}

	public List<Customer> listByReferencedWindowsDesktopProfile(WindowsDesktopProfile profile) throws PersistenceOperationException {
		// Works like the task bundle lookup: keys like ssp.%.windesktop.profileid.% whose value is
		// the profile id as text. A profile without an id gives an empty list.
		if(profile.getManagedObjectId() == null)
			return Collections.emptyList();
		
		TypedQuery<Customer> tqCustomer = em.createNamedQuery("WindowsDesktopProfile.select_all_customers_using_propkey_like", Customer.class);
		tqCustomer.setParameter(PARAM1, "ssp.%.windesktop.profileid.%");
		tqCustomer.setParameter(PARAM2,String.valueOf(profile.getManagedObjectId()));
		return tqCustomer.getResultList();
	}
	
	public List<Customer> listByReferencedWindowsPhoneProfile(WindowsPhoneProfile profile) throws PersistenceOperationException {
		// Windows phone variant of the lookup above, matching keys like
		// ssp.%.winphone.profileid.%.
		if(profile.getManagedObjectId() == null)
			return Collections.emptyList();
		
		TypedQuery<Customer> tqCustomer = em.createNamedQuery("WindowsPhoneProfile.select_all_customers_using_propkey_like", Customer.class);
		tqCustomer.setParameter(PARAM1, "ssp.%.winphone.profileid.%");
		tqCustomer.setParameter(PARAM2,String.valueOf(profile.getManagedObjectId()));
		return tqCustomer.getResultList();
	}

	
	@Override
	protected Class<Customer> getType() {
		return Customer.class;
	}
	
	// Replaces the injected DeviceDAO that deleteWithDevices uses for each device.
	public void setDeviceDAO(DeviceDAO deviceDAO){
		this.deviceDAO=deviceDAO;
	}
	
	/**
	 * Fetch a customer property from db.<p> This method is under
	 * {@link TransactionAttributeType#SUPPORTS}.
	 * 
	 * @param customerId
	 * @param customerPropertyKey
	 * @return value of requested customer property or null if no property
	 *         exists with provided key for given customer id
	 * @throws PersistenceOperationException
	 * @throws ObjectNotFoundException 
	 */
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public String getCustomerPropertyValue(Long customerId,
			String customerPropertyKey) throws PersistenceOperationException, ObjectNotFoundException {
		String result = null;

		// Looks up the row directly by its composite key of customer id and property key. A null
		// id or null key returns null without touching the database, and so does a missing row.
		if (customerId != null && customerPropertyKey != null) {
			CustomerPropertyPK cpPk = new CustomerPropertyPK();
			cpPk.setCustomerId(customerId);
			cpPk.setPropertyKey(customerPropertyKey);
			CustomerProperty customerProperty = em.find(CustomerProperty.class, cpPk);

			result = customerProperty != null ? customerProperty.getValue() : null;
		}

		return result;
	}

	// Runs in its own transaction, so the value is committed even if the caller's transaction
	// later rolls back. A null id or null key returns null and writes nothing.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public CustomerProperty insertOrUpdateCustomerProperty(Long customerId,
			String customerPropertyKey, String value, String modifier) {

		CustomerProperty customerProperty = null;

		if (customerId != null && customerPropertyKey != null) {
			CustomerPropertyPK customerPropertyPK = new CustomerPropertyPK();
			customerPropertyPK.setCustomerId(customerId);
			customerPropertyPK.setPropertyKey(customerPropertyKey);
			customerProperty = em.find(CustomerProperty.class, customerPropertyPK);

			// A new row is typed CustomerPropertyType.internal and linked through em.getReference,
			// so the customer is not loaded. An existing row keeps its type; only its value and
			// updatedBy change.
			if (customerProperty == null) {
				// insert
				customerProperty = new CustomerProperty();
				customerProperty.setValue(value);
				customerProperty.setPropertyKey(customerPropertyKey);
				customerProperty.setInsertedBy(modifier);

				// customer reference
				customerProperty.setCustomer(em.getReference(Customer.class,
						customerId));
				customerProperty.setType(CustomerPropertyType.internal);

				em.persist(customerProperty);
			} else {
				// update
				customerProperty.setValue(value);
				customerProperty.setUpdatedBy(modifier);
			}
		}
		return customerProperty;
	}

}
