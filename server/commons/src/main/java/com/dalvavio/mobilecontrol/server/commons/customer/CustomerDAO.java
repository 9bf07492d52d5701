/*
 * Reads, saves, clones and deletes customers and their key/value properties through JPA named and
 * inline queries, passing arguments under the shared param1, param2 and customerId names. A new
 * customer can be built from the MTA customer: most of its properties are copied, and its
 * compliance criteria sets and device groups are duplicated. The new customer is also added to the
 * MTA customer's managed objects and app reputations, and the APNS keystore password is
 * re-encrypted with the new customer's AES key. Deletion hands one table group at a time to
 * CustomerDeletionService and removes the customer row last. Methods without their own transaction
 * attribute take NOT_SUPPORTED from the class, and methods called on this skip the container, so
 * the callee's own attribute is not applied.
 */
package com.dalvavio.mobilecontrol.server.commons.customer;

import com.dalvavio.mobilecontrol.server.customer.CustomerPropertyType;
import com.dalvavio.mobilecontrol.server.customer.CustomerPropertyPK;
import com.dalvavio.mobilecontrol.server.commons.applevpp.exception.AppleVPPRuntimeException;
import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteria;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSetTools;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceViolationAction;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceDAO;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.events.EventType;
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
import com.dalvavio.mobilecontrol.server.commons.tools.x509.CertInfo;
import com.dalvavio.mobilecontrol.server.commons.user.User;
import com.dalvavio.mobilecontrol.server.commons.user.external.ExternalUser;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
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
 * Stateless EJB whose calls pass through the debug and DAO exception interceptors; the class-level
 * NOT_SUPPORTED attribute makes every method without its own annotation run outside a transaction.
 */
@Stateless
@Interceptors({DebugMethodCallInterceptor.class,DaoExceptionInterceptor.class})
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class CustomerDAO extends AbstractDAO<Customer> {
    private static final Logger LOGGER = Logger.getLogger(CustomerDAO.class);

    // Bind names used by the named queries below; the queries must declare parameters with exactly
    // these names.
    private static final String PARAM1 = "param1";
    private static final String PARAM2 = "param2";
    private static final String PARAM_CUSTOMER_ID = "customerId";

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    @Inject
    private Event<ErrorEvent> errorEvents;

    @Inject
    private ManagedObjectHandlerBean managedObjectHandlerBean;

    @Inject
    private LdapLookupService lookupService;

    @Inject
    private DeviceDAO deviceDAO;

    @Inject
    private CustomerDeletionService customerDeletionService;

    // Thrown by both save paths when the customer's name is already taken, with the clashing name
    // quoted in the message.
    private static class CustomerNonUniqueResultException extends NonUniqueResultException {
        private static final long serialVersionUID = -830299957594981477L;

        public CustomerNonUniqueResultException(Customer customer) {
            super("a customer with name \"" + customer.getName() + "\" already exists");
        }

    }

    // Returns a lazy JPA proxy without loading the row; a missing id only surfaces as
    // EntityNotFoundException when a field is first accessed.
    public Customer getReference(Long customerId) {
        return em.getReference(Customer.class, customerId);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Customer getByCloudId(String cloudId, Object ... collectionsToFetch) throws PersistenceOperationException, ObjectNotFoundException {
        TypedQuery<Customer> tq = em.createNamedQuery("Customer.findByCloudId", Customer.class);
        tq.setParameter(PARAM1, cloudId);
        return getByTypedQuery(tq, collectionsToFetch);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Customer getByName(String customerName, Object ... collectionsToFetch) throws PersistenceOperationException, ObjectNotFoundException {
        TypedQuery<Customer> tq = em.createNamedQuery("Customer.selectCustomerByNameEquals", Customer.class);
        tq.setParameter(PARAM1, customerName);
        try {
            return getByTypedQuery(tq, collectionsToFetch);
        } catch (NoResultException e) {
            LOGGER.debug("Stacktrace of caught error", e);
            return null;
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Customer save(Customer customer, String modifier) throws PersistenceOperationException, CustomerNonUniqueResultException, ConcurrentModificationException, ObjectNotFoundException {
        TypedQuery<Customer> tq = em.createNamedQuery("Customer.selectCustomerByNameEquals", Customer.class);
        tq.setParameter(PARAM1, customer.getName());
        List<Customer> checkResult = tq.getResultList();
        if (customer.getCustomerId() == null) {
            if (checkResult != null && checkResult.size() > 0)
                throw new CustomerNonUniqueResultException(customer);

            // For a new customer, insert info and default NAC usernames are set before persist so
            // they are stored with the first insert.
            setInsertInfo(customer, modifier);
            setInitialNacSettings(customer);
            em.persist(customer);
            // The SSL truststore password is read from the customer's own properties and passed
            // with the system configuration to CustomerUtils after persist.
            CustomerUtils.setSslTruststorePassword(customer, customer.getPropertyValue("config.SSLTrustStorePassword"),
                    this.mdmSystemConfiguration);
            return customer;
        }

        for (Customer custo : checkResult) {
            if (!custo.getCustomerId().equals(customer.getCustomerId())) {
                throw new CustomerNonUniqueResultException(customer);
            }
        }
        // Existing customers go through the shared merge helper, which sets update info and maps
        // persistence failures.
        return mergeWithUpdateInfoAndExceptionHandling(customer, modifier);
    }


    // Fills only blank NAC usernames and keeps values already set; both names get the same random
    // UUID when both are blank.
    private void setInitialNacSettings(Customer customer) {
        String uuid = UUID.randomUUID().toString();
        if (StringUtils.isBlank(customer.getPropertyValue("nac.ciscoise.username"))) {
            customer.setProperty("nac.ciscoise.username", uuid);
        }
        if (StringUtils.isBlank(customer.getPropertyValue("nac.checkpoint.username"))) {
            customer.setProperty("nac.checkpoint.username", uuid);
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void saveAndCloneMtaSettings(Customer customer, String modifier) throws PersistenceOperationException, CustomerNonUniqueResultException, ConcurrentModificationException {
        // Maps each MTA device group id to the clone made for the new customer; the SSP property
        // rewrite at the end reads it.
        Map<Long, DeviceGroup> deviceGroupLink = new HashMap<>();
        TypedQuery<Customer> tq = em.createNamedQuery("Customer.selectCustomerByNameEquals", Customer.class);
        tq.setParameter(PARAM1, customer.getName());
        List<Customer> checkResult = tq.getResultList();
        if (checkResult != null && checkResult.size() > 0)
            throw new CustomerNonUniqueResultException(customer);

        if (customer.getCustomerId() == null) {
            customer.setInsertedBy(modifier);
            // Loaded with em.find each time rather than cached, so the copy reflects the MTA
            // customer's current committed state.
            Customer mtaCustomer = em.find(Customer.class, Customer.MTA_CUSTOMER_ID);


            LOGGER.info("cloning customer properties for customer \""
                    + customer
                    + "\" from mta customer");

            Map<String, CustomerProperty> mtaProperties = mtaCustomer.getCustomerProperties();
            for (Map.Entry<String, CustomerProperty> entry : mtaProperties.entrySet()) {
                String key = entry.getKey();

                // Skipped keys are platform switches, licence data, server FQDN, REAP and NAC
                // certificates, NAC credentials, LDAP settings, CA and RA keystores and the SSL
                // truststore. The new customer keeps its own values for these or gets them later,
                // as with the NAC usernames and APNS password below.
                if (key.equals("general.allowAdminLocate") ||
                        key.equals("general.locate") ||
                        key.equals("PLATFORM_ANDROID_ENABLED") ||
                        key.equals("PLATFORM_IOS_ENABLED") ||
                        key.equals("PLATFORM_WINDOWSPHONE_ENABLED") ||
                        key.equals("PLATFORM_WINDOWSDESKTOP_ENABLED") ||
                        key.equals("PLATFORM_ANDROIDIOT_ENABLED") ||
                        key.equals("PLATFORM_WINDOWSIOT_ENABLED") ||
                        key.equals("core.ServerFqdn") ||
                        key.equals("serverLicense.advanced.numberOfLicenses") ||
                        key.equals("serverLicense.advanced.licenseValidUntil") ||
                        key.equals("serverLicense.advanced.licenseActiveKey") ||
                        key.startsWith("reap.cert.b64data.") ||
                        key.startsWith("reap.cert.fingerprint.") ||
                        key.startsWith("reap.cert.v2.fingerprint.") ||
                        key.startsWith("nac.cert.b64data.") ||
                        key.startsWith("nac.cert.fingerprint.") ||
                        key.startsWith("nac.cert.v2.fingerprint.") ||
                        key.startsWith("nac.ciscoise.password") ||
                        key.startsWith("nac.ciscoise.redirectUrl") ||
                        key.startsWith("nac.ciscoise.username") ||
                        key.startsWith("nac.checkpoint.username") ||
                        key.startsWith("nac.checkpoint.password") ||
                        key.startsWith("nac.type") ||
                        key.equals("APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD") ||
                        key.equals("general.usermanagement.mode") ||
                        key.startsWith("ldap.") ||
                        key.equals("X509_CA_PKCS12") ||
                        key.equals("X509_RA_PKCS12") ||
                        key.equals("config.SSLTrustStore") ||
                        key.equals("config.SSLTrustStorePassword")) {
                    continue;
                }

                // Only the value string is copied, so setProperty creates the customer's own
                // property rows rather than sharing the MTA entities.
                customer.setProperty(key, entry.getValue().getValue());
            }

            // Start with empty collections so the loops below add only clones, not references to
            // MTA objects.
            customer.setComplianceCriteriaSets(new HashSet<ComplianceCriteriaSet>());
            customer.setDeviceGroups(new HashSet<DeviceGroup>());

            setInitialNacSettings(customer);

            // Persisted before the criteria sets and groups are cloned, because those clones are
            // linked to this customer.
            em.persist(customer);

            CustomerUtils.setSslTruststorePassword(customer, customer.getPropertyValue("config.SSLTrustStorePassword"),
                    this.mdmSystemConfiguration);

            LOGGER.info("cloning compliance criteria sets for customer \""
                    + customer
                    + "\" from mta customer");
            Set<ComplianceCriteriaSet> mtaComplianceCriteriaSets = mtaCustomer.getComplianceCriteriaSets();

            // Missing MTA sets are only logged; the null check below then skips set cloning and
            // device groups get no set from the map.
            if (mtaComplianceCriteriaSets == null || mtaComplianceCriteriaSets.isEmpty()) {
                LOGGER.info("could not clone mta compliance set, because it is not configured");
            }

            Map<Long, ComplianceCriteriaSet> mtaIdToCreatedSet = new HashMap<>();
            if (mtaComplianceCriteriaSets != null) {
                for (ComplianceCriteriaSet critSet : mtaComplianceCriteriaSets) {
                    // The duplicate's group links are emptied, since MTA device groups must not
                    // point at the new customer's sets.
                    ComplianceCriteriaSet complianceCriteriaSetclone = ComplianceCriteriaSetTools.duplicate(customer, critSet, critSet.getName());
                    complianceCriteriaSetclone.setEmployeeDeviceGroups(new HashSet<DeviceGroup>());
                    complianceCriteriaSetclone.setCorporateDeviceGroups(new HashSet<DeviceGroup>());

                    // The cloned criteria are copied out and the set's collection is emptied so
                    // the set can be persisted first. Each criterion, and then each of its
                    // violation actions, is then persisted and added back one by one.
                    Set<ComplianceCriteria> clonedComplianceCriterias = new HashSet<>(complianceCriteriaSetclone.getComplianceCriterias());
                    complianceCriteriaSetclone.setComplianceCriterias(new HashSet<ComplianceCriteria>());
                    complianceCriteriaSetclone.setCustomer(customer);
                    complianceCriteriaSetclone.setInsertedBy(modifier);
                    em.persist(complianceCriteriaSetclone);

                    for (ComplianceCriteria complianceCriteriaClone : clonedComplianceCriterias) {
                        Set<ComplianceViolationAction> clonedComplianceViolationActions = new HashSet<>(complianceCriteriaClone.getComplianceViolationActions());

                        complianceCriteriaClone.setComplianceViolationActions(new HashSet<ComplianceViolationAction>());
                        em.persist(complianceCriteriaClone);

                        complianceCriteriaSetclone.getComplianceCriterias().add(complianceCriteriaClone);
                        for (ComplianceViolationAction action : clonedComplianceViolationActions) {
                            em.persist(action);
                            complianceCriteriaClone.getComplianceViolationActions().add(action);
                        }
                    }

                    customer.getComplianceCriteriaSets().add(complianceCriteriaSetclone);
                    // The key is the MTA set id, so a device group clone can later find the set
                    // cloned from the same MTA set.
                    mtaIdToCreatedSet.put(critSet.getComplianceCriteriaSetId(), complianceCriteriaSetclone);
                }
            }
            LOGGER.info("cloning device groups for customer \""
                    + customer
                    + "\" from mta customer");

            Set<DeviceGroup> mtaDeviceGroups = mtaCustomer.getDeviceGroups();
            for (DeviceGroup deviceGroup : mtaDeviceGroups) {
                DeviceGroup groupClone = new DeviceGroup();
                groupClone.setInsertedBy(modifier);
                groupClone.setCustomer(customer);
                groupClone.setName(deviceGroup.getName());
                groupClone.setDescription(deviceGroup.getDescription());
                // Both the corporate and employee sets of every MTA group are read here, so each
                // MTA device group is expected to have both set.
                Long critSetIdCorp = deviceGroup.getCorporateComplianceCriteriaSet().getComplianceCriteriaSetId();
                Long critSetIdEmpl = deviceGroup.getEmployeeComplianceCriteriaSet().getComplianceCriteriaSetId();

                // Links each clone to the set cloned from the matching MTA set. For example, an
                // MTA group whose corporate set has id 7 gets the clone stored under key 7 in
                // mtaIdToCreatedSet.
                for (ComplianceCriteriaSet critSet : mtaCustomer.getComplianceCriteriaSets()) {
                    if (critSet.getComplianceCriteriaSetId().equals(critSetIdCorp)) {
                        groupClone.setCorporateComplianceCriteriaSet(mtaIdToCreatedSet.get(critSetIdCorp));
                    }
                    if (critSet.getComplianceCriteriaSetId().equals(critSetIdEmpl)) {
                        groupClone.setEmployeeComplianceCriteriaSet(mtaIdToCreatedSet.get(critSetIdEmpl));
                    }
                }
                // merge returns the managed copy, which is the instance kept in the customer's
                // groups and in deviceGroupLink.
                groupClone = em.merge(groupClone);

                customer.getDeviceGroups().add(groupClone);
                deviceGroupLink.put(deviceGroup.getDeviceGroupId(), groupClone);
            }

            LOGGER.info("assigning all managed objects for " + customer + " from mta customer");
            customer.setManagedObjects(new HashSet<ManagedObject>());
            Set<ManagedObject> managedObjects = mtaCustomer.getManagedObjects();
            // MTA managed objects are shared, not copied: each one gains the new customer as an
            // assignee. Its checksum is recomputed, its revision goes up by one and a revision
            // entry is written through ManagedObjectHandlerBean.
            for (ManagedObject managedObject : managedObjects) {
                managedObject.getAssignedCustomers().add(customer);
                managedObject.setUpdatedBy(modifier);

                try {
                    String checksum = ManagedObjectUtils.calculateObjectChecksum(managedObject);
                    managedObject.setChecksum(checksum);
                    managedObject.setRevision(managedObject.getRevision() + 1);
                    managedObjectHandlerBean.createUpdateRevision(managedObject);
                } catch (NoSuchAlgorithmException e) {
                    // A missing checksum algorithm stops the whole clone with a
                    // PersistenceOperationException.
                    throw new PersistenceOperationException("Could not generate checksum, algorithm unknown.", e);
                }
            }


            LOGGER.info("assigning all app reputations for " + customer + " from mta customer");
            customer.setAppReputations(new HashSet<AppReputation>());
            Set<AppReputation> appReputations = mtaCustomer.getAppReputations();
            // App reputations are shared in the same way, by adding the customer as an assignee
            // without any revision handling.
            for (AppReputation appReputation : appReputations) {
                appReputation.getAssignedCustomers().add(customer);
                appReputation.setUpdatedBy(modifier);
            }

            // replace the MTA device group ids in the SSP properties with the cloned ones for the given customer
            Map<String, CustomerProperty> props = customer.getCustomerProperties();
            for (Map.Entry<String, CustomerProperty> entry : props.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue().getValue();

                // Matches SSP keys for all four platforms whose value is a device group id copied
                // verbatim from the MTA customer.
                if ((key.startsWith("ssp.") && key.contains(".android.devicegroupid")) ||
                        (key.startsWith("ssp.") && key.contains(".ios.devicegroupid")) ||
                        (key.startsWith("ssp.") && key.contains(".winphone.devicegroupid")) ||
                        (key.startsWith("ssp.") && key.contains(".windesktop.devicegroupid"))) {

                    // An id with no clone becomes -1. For example, the value "12" becomes the id
                    // of the clone of MTA group 12 if that group was cloned, and "-1" otherwise.
                    // Long.parseLong throws NumberFormatException if the stored value is not a
                    // number.
                    Long deviceGroupId = -1L;
                    if (deviceGroupLink.get(Long.parseLong(value)) != null)
                        deviceGroupId = deviceGroupLink.get(Long.parseLong(value)).getDeviceGroupId();

                    customer.setProperty(key, String.valueOf(deviceGroupId));
                }
            }
        }
        // Called on both paths, so an existing customer that passes the name check also gets its
        // APNS password replaced.
        this.reEncryptMtaCustomerPropertiesForNewCustomer(customer);
    }

    // Copies the MTA customer's APNS keystore password to the given customer: it decrypts the
    // value with the MTA customer's key and re-encrypts it with a key derived from the target
    // customer's id, so that id must already be set. Nothing is changed when the MTA value is null
    // or empty.
    void reEncryptMtaCustomerPropertiesForNewCustomer(Customer customer) {
        Customer mtaCustomer = em.find(Customer.class, Customer.MTA_CUSTOMER_ID);

        LOGGER.info("cloning APNS keystore password for customer \""
                + customer
                + "\" from mta customer");

        // get the password for the APNS keystore from the MTA customer settings
        String mtaApnsPassword = mtaCustomer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD");
        if (mtaApnsPassword != null && mtaApnsPassword.length() > 0) {

            // get the MTA customer's AES key
            byte[] mtaAesKey = this.mdmSystemConfiguration.generateCustomerSpecificKey(mtaCustomer.getCustomerId());
            // When decryption fails, the error is logged and the new customer's password is left as it is.
            String mtaApnsPasswordPlain = "";
            try {
                // decode and decrypt the base64 encoded encrypted APNS keystore password. The result is the clear text plain password of the MTA customer
                mtaApnsPasswordPlain = new String(AES.decodeAndDecrypt(mtaApnsPassword, mtaAesKey), StandardCharsets.UTF_8);
            } catch (DecryptionException e) {
                LOGGER.error("could not decode mta APNS keystore password: ", e);
                // Returning from inside the try still runs the finally block, so the MTA key is
                // zeroed on this path too.
                return;
            } finally {
                // Key arrays are zeroed as soon as they have been used so the raw key does not
                // stay in memory.
                Arrays.fill(mtaAesKey, (byte) 0);
                mtaAesKey = null;
            }

            // get the AES key for the newly created customer
            byte[] clonedAesKey = this.mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());
            try {
                // encrypt the plain text password for the APNS keystore with the AES key of the new customer, encode it as base64 and store it as customer property
                customer.setProperty("APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD", AES.encryptAndEncode(StringUtils.getBytesUtf8(mtaApnsPasswordPlain), clonedAesKey));
            } catch (EncryptionException e) {
                // If encryption fails, the error is only logged and the customer keeps its
                // previous password value.
                LOGGER.error("could not re-encode mta APNS keystore password for customer \"" + customer + "\": ", e);
            } finally {
                Arrays.fill(clonedAesKey, (byte) 0);
                clonedAesKey = null;
            }
        }
    }

    /**
     * Deletes the devices of a customer and then the customer itself.
     *
     * @param customerId
     * @param modifier
     * @param deleteCloudEndpoints
     * @throws ConcurrentModificationException
     * @throws ObjectNotFoundException
     * @throws ExternalServiceIOException
     * @throws PersistenceOperationException
     * @throws ExternalServicePreconditionException
     */
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public void deleteWithDevices(Long customerId, String modifier, boolean deleteCloudEndpoints, boolean forced, boolean deleteMassData)
            throws ConcurrentModificationException, ObjectNotFoundException, ExternalServiceIOException, PersistenceOperationException, ExternalServicePreconditionException {

        // Devices are removed before the customer because the customer delete below expects them
        // gone; SUPPORTS lets both steps join a caller's transaction if there is one.
        customerDeletionService.deleteDevices(customerId, modifier, deleteCloudEndpoints);
        delete(customerId, modifier, forced, deleteMassData);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void delete(Long customerId, String modifier) throws ConcurrentModificationException, ObjectNotFoundException {
        // Called on this, so the overload runs in this method's REQUIRED transaction and its own
        // SUPPORTS attribute is not applied; it is not forced and it deletes mass data.
        delete(customerId, modifier, false, true);
    }

    /**
     * deletes a customer
     *
     * @param customerId
     * @param modifier
     * @throws ConcurrentModificationException
     * @throws ObjectNotFoundException
     */
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public void delete(Long customerId, String modifier, boolean forced, boolean deleteMassData) throws ConcurrentModificationException, ObjectNotFoundException {
        // Loads properties and users up front so the user loop and the name checks below work on
        // this loaded entity.
        Customer customer = customerDeletionService.getById(customerId, Customer_.customerProperties, Customer_.users);

        // Normal deletion removes each user through the precondition checks and unbinds the
        // Android for Work account; forced deletion skips the checks and bulk-deletes event
        // histories, Apple VPP users and users.
        if (!forced) {
            try {
                // forEach stops at the first failing user; that error is wrapped with a message
                // for Apple VPP failures or a generic one for other runtime failures.
                customer.getUsers().stream().forEach(user -> customerDeletionService.deleteUserWithPreconditions(user, modifier));
            } catch (AppleVPPRuntimeException e) {
                throw new PersistenceOperationException("could not successfully retire users on Apple VPP service for customer " + customer, e);
            } catch (RuntimeException e) {
                throw new PersistenceOperationException("could not successfully delete users for customer " + customer, e);
            }

            customerDeletionService.unbindCustomerAfwAccount(customerId);
        } else {
            customerDeletionService.deleteAllEventHistories(customerId);

            customerDeletionService.deleteAppleVppUserForced(customerId);

            customerDeletionService.deleteUserForced(customerId);
        }

        // With deleteMassData the customer's Apple DEP entities and managed objects are removed;
        // without it only the device group relations are cut so the groups below can be deleted.
        if (deleteMassData) {
            deleteAppleDepEntitiesForCustomer(customer, modifier);
            deleteManagedObjectsForCustomer(customer, modifier);
        } else {
            customerDeletionService.deleteDeviceGroupRelations(customerId);
        }

        // Child rows are deleted and link tables cleared in this fixed order before the customer
        // row. Moving a step after deleteCustomer would leave rows that still point at the
        // customer.
        customerDeletionService.deleteDeviceGroups(customerId);

        customerDeletionService.updateAppGroupRelations(customerId);

        customerDeletionService.deleteAppGroups(customerId);

        customerDeletionService.deleteMdmUserProperties(customerId);

        customerDeletionService.deleteMdmUsers(customerId);

        customerDeletionService.deleteInternalUserGroups(customerId);

        customerDeletionService.clearCustomerProperties(customerId);

        customerDeletionService.clearAppGroups(customerId);

        customerDeletionService.clearComplianceCriteriaSets(customerId);

        customerDeletionService.clearInternalUserGroups(customerId);

        customerDeletionService.clearMdmUsers(customerId);

        customerDeletionService.clearUserCertificates(customerId);

        customerDeletionService.clearUsers(customerId);

        customerDeletionService.removeCustomerFromAssignedAppGroups(customerId);

        // SSP system settings naming this customer are reset to empty strings so they do not point
        // at a customer that no longer exists.
        if (customer.getName().equals(mdmSystemConfiguration.getSspPreselectedCustomer())) {
            // the deleted customer was the preselected customer in SSP
            mdmSystemConfiguration.setConfiguration("config.ssp.preselectedCustomer", "", modifier);
        }
        if (customer.getName().equals(mdmSystemConfiguration.getSspDefaultCustomer())) {
            // the deleted customer was the default customer in SSP
            mdmSystemConfiguration.setConfiguration("config.ssp.defaultCustomer", "", modifier);
        }

        // Event histories are deleted again here, after the steps above, on both the normal and
        // the forced path.
        customerDeletionService.deleteAllEventHistories(customerId);

        // after all db objects are deleted remove the customer
        customerDeletionService.deleteCustomer(customerId);
    }

    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public void deleteAppleDepEntitiesForCustomer(Customer customer, String modifier) {
        customerDeletionService.deleteAppleDepEntitiesForCustomer(customer, modifier);
    }

    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public void deleteManagedObjectsForCustomer(Customer customer, String modifier) throws ConcurrentModificationException, ObjectNotFoundException {
        customerDeletionService.deleteDeviceGroupRelations(customer.getCustomerId());

        customerDeletionService.deleteAppFiles(customer.getCustomerId());

        customerDeletionService.deleteManagedObjectProperties(customer.getCustomerId());

        customerDeletionService.deleteTaskBundleTaskPropertyRevisions(customer.getCustomerId());

        customerDeletionService.deleteTaskBundleTaskRevisions(customer.getCustomerId());

        customerDeletionService.deleteTaskBundleTaskProperties(customer.getCustomerId());

        customerDeletionService.deleteTaskBundleTasks(customer.getCustomerId());

        customerDeletionService.deleteManagedObjects(customer.getCustomerId());

        customerDeletionService.deleteManagedObjectCustomerRelations(customer.getCustomerId());

        customerDeletionService.deleteAppRevisionMdmFileRelations(customer.getCustomerId());

        customerDeletionService.deleteManagedObjectRevisionProperties(customer.getCustomerId());

        customerDeletionService.deleteManagedObjectRevisions(customer.getCustomerId());
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public String getUserManagementModeByCustomerName(String customerName) throws NonUniqueException {
        String result = null;
        Customer tempCustomer = getByName(customerName, Customer_.customerProperties);
        if (tempCustomer != null) {
            result = tempCustomer.getPropertyValue("general.usermanagement.mode");
        }
        return result;
    }

    /**
     * Lists all custom properties of a given customer
     *
     * @param customerId customer id
     * @return list with all custom properties
     * @throws NonUniqueException when data is not unique
     */
    public List<CustomerProperty> listCustomPropertiesByCustomerId(Long customerId) throws NonUniqueException {
        List<CustomerProperty> result = null;
        TypedQuery<CustomerProperty> tq;
        tq = em.createNamedQuery("CustomerProperty.selectAllByType", CustomerProperty.class);
        tq.setParameter(PARAM1, customerId);
        tq.setParameter(PARAM2, CustomerPropertyType.custom);
        try {
            result = tq.getResultList();
        } catch (NoResultException e) {
            LOGGER.info("could not find a custom customer properties for customer id " + customerId);
            LOGGER.debug(e);
        }
        return result;
    }

    /**
     * gets value for customer property based on customer id and property key
     *
     * @param customerId      customer id
     * @param propertyKey customer property key
     * @return the property value
     * @throws PersistenceOperationException
     * @throws NonUniqueException            if data is not unique
     */
    public String getCustomerPropertyValueByCustomerIdAndPropKey(Long customerId, String propertyKey) throws PersistenceOperationException, NonUniqueException {
        String result = null;
        TypedQuery<String> tq = em.createNamedQuery("CustomerProperty.selectValueByCustomerAndKey", String.class);
        tq.setParameter(PARAM1, customerId);
        tq.setParameter(PARAM2, propertyKey);
        try {
            result = tq.getSingleResult();
        } catch (NoResultException e) {
            LOGGER.debug("could not find a value for customer property with key " + propertyKey + " for customer " + customerId);
            LOGGER.debug(e);
        }
        return result;
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAllPropertiesLike(Long customerId, String propertyKey) {
        Query deleteQuery = em.createNamedQuery("CustomerProperty.deleteByCustomerAndPropertyKeyLike");
        deleteQuery.setParameter(PARAM1, customerId);
        deleteQuery.setParameter(PARAM2, propertyKey);
        deleteQuery.executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deletePropertiesByCustomerId(Long customerId) {
        // Removes every property of the customer in a single bulk statement, with the same
        // persistence context effect as above.
        Query deleteQuery = em.createQuery("delete from CustomerProperty this where this.id.customerId=:customerId");
        deleteQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        deleteQuery.executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAllManagedObjectProperties(Long customerId, String propertyKey) {
        Query deleteQuery = em.createNamedQuery("ManagedObjectProperty.DeleteByCustomerAndPropertyKey");
        deleteQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        deleteQuery.setParameter(PARAM1, propertyKey);
        deleteQuery.executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void disable(Long customerId) {
        Query updateQuery = em.createNamedQuery("Customer.updateSetDisabled");
        updateQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        updateQuery.executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteAllAsignedObjects(Long customerId) {
        TypedQuery<Number> tq = em.createNamedQuery("AssignedObject.NQ_SELECT_ALL_IDS_BY_CUSTOMERID", Number.class);
        tq.setParameter(PARAM1, customerId);
        List<Number> ids = tq.getResultList();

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
     * lists all customers
     *
     * @return a list of all stored customers
     * @throws PersistenceOperationException
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public List<Customer> list() throws PersistenceOperationException {
        TypedQuery<Customer> tq = em.createNamedQuery("Customer.selectAllCustomers", Customer.class);
        return tq.getResultList();
    }

    /**
     * lists all non mta customers
     *
     * @return a list of all stored non mta customers
     * @throws PersistenceOperationException
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public List<Customer> listAllNonMta() throws PersistenceOperationException {
        TypedQuery<Customer> tq = em.createNamedQuery("Customer.selectAllNonMta", Customer.class);
        return tq.getResultList();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public List<Long> listAllNonMtaIdsWithValidApnsSettings() throws PersistenceOperationException {
        // The current time in milliseconds is bound as param1 so the query can compare it with the
        // stored APNS settings.
        TypedQuery<Long> tq = em.createNamedQuery("Customer.selectAllNonMtaWithValidApnsSettings", Long.class);
        tq.setParameter(PARAM1, System.currentTimeMillis());
        return tq.getResultList();
    }

    /**
     * Retrieves a list of the customer ids where the provided property key does NOT exist
     *
     * @param propertyKey The property key
     * @param limit       limit application of query
     * @return The list of the customer ids
     */
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<Long> listCustomerIdsWherePropertyKeyDoesNotExist(String propertyKey, int limit) {
        TypedQuery<Long> tq = em.createNamedQuery("Customer.selectAllCustomerIdsWherePropertyKeyNotExists", Long.class);
        tq.setParameter(PARAM1, propertyKey);
        // setMaxResults caps the ids returned, so callers can work through customers in batches of
        // limit.
        return tq.setMaxResults(limit).getResultList();
    }

    /**
     * Retrieves a list of the ids of the non-MTA customers that have the provided property key
     *
     * @param propertyKey The property key
     * @param limit       limit application of query
     * @return The list of the customer ids
     */
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<Long> listCustomerIdsWherePropertyKeyExists(String propertyKey, int limit) {
        // customerId > 0 restricts the result to customers with a positive id, and the correlated
        // EXISTS subquery matches the exact key.
        TypedQuery<Long> tq = em.createQuery("SELECT c.customerId FROM Customer c WHERE c.customerId > 0 AND EXISTS "
                + "(SELECT p.id.customerId FROM CustomerProperty p WHERE p.id.customerId=c.customerId AND p.id.propertyKey=:param1)", Long.class);
        tq.setParameter(PARAM1, propertyKey);
        return tq.setMaxResults(limit).getResultList();
    }

    /**
     * Counts the non-MTA customers that have the provided property key
     */
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public long countCustomerIdsWherePropertyKeyExists(String propertyKey) {
        // Shares one query with the NOT EXISTS variant below, differing only in the operator text.
        return countCustomerIdsByPropertyKey(propertyKey, "EXISTS");
    }

    /**
     * Counts the non-MTA customers that do NOT have the provided property key
     */
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public long countCustomerIdsWherePropertyKeyNotExists(String propertyKey) {
        return countCustomerIdsByPropertyKey(propertyKey, "NOT EXISTS");
    }

    // existsOperator is "EXISTS" or "NOT EXISTS", never user input.
    private long countCustomerIdsByPropertyKey(String propertyKey, String existsOperator) {
        // The operator is concatenated into the JPQL while the key is bound as a parameter; the
        // count covers only customer ids greater than zero.
        TypedQuery<Long> tq = em.createQuery("SELECT COUNT(c.customerId) FROM Customer c WHERE c.customerId > 0 AND " + existsOperator
                + " (SELECT p.id.customerId FROM CustomerProperty p WHERE p.id.customerId=c.customerId AND p.id.propertyKey=:param1)", Long.class);
        tq.setParameter(PARAM1, propertyKey);
        return tq.getSingleResult();
    }

    /**
     * Retrieves the first customer where the provided property key does NOT exist
     *
     * @param propertyKey The property key
     * @return The customer, or null if there is none
     */
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public Customer getFirstCustomerWherePropertyKeyDoesNotExist(String propertyKey) {
        TypedQuery<Customer> tq = em.createNamedQuery("Customer.selectAllWherePropertyKeyNotExists", Customer.class);
        tq.setParameter(PARAM1, propertyKey);
        // Limits the query to one row and returns null instead of throwing when nothing matches.
        List<Customer> result = tq.setMaxResults(1).getResultList();
        return !result.isEmpty() ? result.get(0) : null;
    }

    /**
     * Retrieves the customer where the provided property key / value pair exists.
     *
     * @param customerPropertyKey   The customer property key to search for.
     * @param customerPropertyValue The customer property value to search for.
     * @param collectionsToFetch    Collections to be fetched.
     * @return The customer
     * @throws ObjectNotFoundException If no customer was found
     */
    public Customer getByCustomerProperty(String customerPropertyKey, String customerPropertyValue, Object... collectionsToFetch) throws ObjectNotFoundException {
        // Same named query as listByCustomerProperty, but resolved to a single customer with
        // optional collection fetching through AbstractDAO.
        TypedQuery<Customer> tq = em.createNamedQuery("Customer.selectAllByProperty", Customer.class);
        tq.setParameter(PARAM1, customerPropertyKey);
        tq.setParameter(PARAM2, customerPropertyValue);
        return super.getByTypedQuery(tq, collectionsToFetch);
    }

    /**
     * Retrieves a list of all customers where the provided property key / value pair exists.
     *
     * @param customerPropertyKey   The customer property key to search for.
     * @param customerPropertyValue The customer property value to search for.
     * @return The List of customers
     * @throws PersistenceOperationException If a persistence exception occurs.
     */
    public List<Customer> listByCustomerProperty(String customerPropertyKey, String customerPropertyValue) throws PersistenceOperationException {
        // Returns every match; an empty list means no customer has this key/value pair.
        TypedQuery<Customer> tq = em.createNamedQuery("Customer.selectAllByProperty", Customer.class);
        tq.setParameter(PARAM1, customerPropertyKey);
        tq.setParameter(PARAM2, customerPropertyValue);
        return tq.getResultList();
    }

    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<Customer> listByCustomerPropertyValue(String customerPropertyValue) throws PersistenceOperationException {
        // Matches the value under any property key.
        TypedQuery<Customer> tq = em.createNamedQuery("Customer.selectAllByPropertyValue", Customer.class);
        tq.setParameter(PARAM1, customerPropertyValue);
        return tq.getResultList();
    }

    public Long countByCustomerPropertyValue(String customerPropertyKey, String customerPropertyValue) throws PersistenceOperationException {
        // getSingleResult on a count query always yields exactly one row, possibly 0.
        TypedQuery<Long> tq = em.createNamedQuery("Customer.countAllByProperty", Long.class);
        tq.setParameter(PARAM1, customerPropertyKey);
        tq.setParameter(PARAM2, customerPropertyValue);
        return tq.getSingleResult();
    }

    /**
     * lists all non mta customers with number of device information for mtadm
     * device count is splitted by platform
     *
     * @return a list of all stored non mta customers
     * @throws PersistenceOperationException
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public List<ExtendedCustomer> listExtendendCustomer() throws PersistenceOperationException {
        List<ExtendedCustomer> extended = new ArrayList<>();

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

            // A null count, for example for a customer with no devices of that platform, becomes
            // 0.
            long androidCount = values[6] != null ? (Long) values[6] : 0;
            long iosCount = values[7] != null ? (Long) values[7] : 0;
            long winPhoneCount = values[8] != null ? (Long) values[8] : 0;
            long totaldevices = values[10] != null ? (Long) values[10] : 0;
            long winDesktopCount = values[11] != null ? (Long) values[11] : 0;
            long androidIotCount = values[12] != null ? (Long) values[12] : 0;
            long windowsIotCount = values[13] != null ? (Long) values[13] : 0;

            String userManagementMode = (String) values[9];
            // A blank or missing mode is reported as "none".
            if (StringUtils.isBlank(userManagementMode)) {
                userManagementMode = "none";
            }

            ExtendedCustomer extendedCustomer = new ExtendedCustomer(
                    customer, totaldevices, androidCount, iosCount, winPhoneCount, winDesktopCount, androidIotCount, windowsIotCount, userManagementMode);

            extended.add(extendedCustomer);
        }
        return extended;
    }

    @AccessTimeout(value = 5, unit = TimeUnit.MINUTES)
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void updateExternalUserForCustomer(Long customerId) {
        Customer customer = em.find(Customer.class, customerId);
        Set<User> users = customer.getUsers();

        LOGGER.info("updating external users for " + customer);

        byte[] aesKey = null;
        try {
            // The truststore, the core SSL keystore and its password, and the customer's AES key
            // are all needed by CustomerUtils and the LDAP connect call below.
            KeyStore sslTrustStore = CustomerUtils.getSSLTrustStoreKeyStore(customer, mdmSystemConfiguration);
            KeyStore sslKeyStore = mdmSystemConfiguration.getCoreSSLKeyStoreKeyStore();
            String sslKeyStorePwd = mdmSystemConfiguration.getCoreSSLKeyStorePassword();
            aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());

            LdapServerConfig ldapServerConfig = CustomerUtils.getLdapServerConfig(customer, aesKey);
            lookupService.connect(ldapServerConfig, sslKeyStore, sslKeyStorePwd, sslTrustStore);

            for (User user : users) {
                // Every user is cast to ExternalUser; a user of another type throws
                // ClassCastException, which the catch block below reports.
                ExternalUser externalUser = (ExternalUser) user;

                LdapLookupResult result = lookupService.getDetailedByGuid(externalUser.getGuid(), ldapServerConfig.getAlternativeGUID());
                // Users not found in LDAP are left unchanged.
                if (result != null) {
                    updateExternalUserFromLdap(externalUser, result);
                }
            }
            LOGGER.info("update external users for " + customer + " successful");
        } catch (Exception e) {
            String errid = UUID.randomUUID().toString();
            String msg = "could not update external users";
            this.errorEvents.fire(new ErrorEvent(e, new Date(), customer.getName(), null, null, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.LDAP, errid));
            LOGGER.error("[id=" + errid + "] " + msg, e);
        } finally {
            // The LDAP connection is always closed and the key zeroed, whether the update
            // succeeded or failed.
            if (lookupService != null) {
                try {
                    lookupService.close();
                } catch (Exception e) {
                    LOGGER.error("could not close ldap lookup service", e);
                }
            }

            if (aesKey != null) {
                Arrays.fill(aesKey, (byte) 0);
                aesKey = null;
            }
        }
    }

    /**
     * finds a customer by the fingerprint of the first nac certificate (old)
     *
     * @param fingerprint the nac certificate fingerprint
     * @return a list of customer ID
     * @throws PersistenceOperationException
     */
    public List<Long> listCustomerIdsByLegacyNACFingerprintV1(String fingerprint) throws PersistenceOperationException {
        // Looks up customers by the first-version NAC fingerprint, bound as param1.
        TypedQuery<Long> tq;
        tq = em.createNamedQuery("Customer.selectByFingerprint", Long.class);
        tq.setParameter(PARAM1, fingerprint);
        return tq.getResultList();
    }

    /**
     * finds customers by the version 2 fingerprint of the nac certificate
     *
     * @param fingerprint the version 2 nac certificate fingerprint
     * @return a list of customer ID
     */
    public List<Long> listCustomerIdsByNACFingerprintV2(String fingerprint) {
        TypedQuery<Long> tq;
        // Same lookup for the version 2 fingerprints written by fingerprintPropertyMigrationToV2.
        tq = em.createNamedQuery("Customer.selectByNacFingerprintV2", Long.class);
        tq.setParameter(PARAM1, fingerprint);
        return tq.getResultList();
    }

    /**
     * Returns the overall file size in byte of all uploaded Android files by customer id
     *
     * @param customerId the customer id
     * @return the file size as long
     */
    public Long getAppUploadFileSizeAndroidByCustomerId(Long customerId) {
        // A missing row yields 0, other failures are thrown. A null SUM result is returned as null.
        Long result = 0L;
        try {
            TypedQuery<Long> tq;
            tq = em.createNamedQuery("Customer.selectAppUploadFileSizeAndroid", Long.class);
            tq.setParameter("customerId", customerId);
            result = tq.getSingleResult();
        } catch (NoResultException e) {
            LOGGER.debug(e);
        } catch (Exception e) {
            throw new PersistenceOperationException("could not read android app upload size for customer " + customerId, e);
        }
        return result;
    }

    /**
     * Returns the overall file size in byte of all uploaded iOS Apps files by customer id
     *
     * @param customerId the customer id
     * @return the file size as long
     */
    public Long getAppUploadFileSizeIosByCustomerId(Long customerId) {
        // Same result handling as the Android variant: no row gives 0, other failures become a
        // PersistenceOperationException.
        Long result = 0L;
        try {
            TypedQuery<Long> tq;
            tq = em.createNamedQuery("Customer.selectAppUploadFileSizeIos", Long.class);
            tq.setParameter("customerId", customerId);
            result = tq.getSingleResult();
        } catch (NoResultException e) {
            LOGGER.debug(e);
        } catch (Exception e) {
            throw new PersistenceOperationException("could not read ios app upload size for customer " + customerId, e);
        }
        return result;
    }

    /**
     * Returns the overall file size in byte of all uploaded file revisions by customer id
     *
     * @param customerId the customer id
     * @return the file size as long
     */
    public Long getDocUploadFileSizeByCustomerId(Long customerId) throws PersistenceOperationException {
        // Same pattern for document revisions: no row gives 0 and other failures are wrapped.
        Long result = 0L;
        try {
            TypedQuery<Long> tq;
            tq = em.createNamedQuery("Customer.selectDocUploadFileSize", Long.class);
            tq.setParameter("customerId", customerId);
            result = tq.getSingleResult();
        } catch (NoResultException e) {
            LOGGER.debug(e);
        } catch (Exception e) {
            throw new PersistenceOperationException("could not read document upload size for customer " + customerId, e);
        }
        return result;
    }


    /**
     * Returns a list of Customers where the property value is NOT empty using the property key
     *
     * @param propKey the customer property key
     * @return list of customers
     * @throws PersistenceOperationException
     */
    public List<Customer> listAllNotEmptyPropertiesByPropKey(String propKey) throws PersistenceOperationException {
        TypedQuery<Customer> tq;
        tq = em.createNamedQuery("Customer.selectAllByPropertyNotEmpty", Customer.class);
        // Binds the key using the literal "param1", the same name as PARAM1.
        tq.setParameter("param1", propKey);
        return tq.getResultList();
    }

    public long countTotalCustomers() throws PersistenceOperationException {
        TypedQuery<Number> tq;
        tq = em.createNamedQuery("Customer.countAllCustomers", Number.class);

        // Reads the count as a Number and calls longValue, so any numeric type the provider
        // returns works.
        return tq.getSingleResult().longValue();
    }

    // Null LDAP fields are stored as empty strings; the display name is taken from the username,
    // not from a separate LDAP field.
    private void updateExternalUserFromLdap(ExternalUser externalUser, LdapLookupResult result) {
        externalUser.setEmail(result.getEmail() == null ? "" : result.getEmail());
        externalUser.setDistinguishedName(result.getDistinguishedName() == null ? "" : result.getDistinguishedName());
        externalUser.setFirstName(result.getFirstname() == null ? "" : result.getFirstname());
        externalUser.setLastName(result.getLastName() == null ? "" : result.getLastName());
        externalUser.setUserName(result.getUsername() == null ? "" : result.getUsername());
        externalUser.setDisplayName(result.getUsername() == null ? "" : result.getUsername());
    }

    public List<Customer> listBySspReferencedTaskBundle(TaskBundle taskBundle) throws PersistenceOperationException {
        // without a managed object id no customer property can reference the task bundle
        if (taskBundle.getManagedObjectId() == null) {
            return Collections.emptyList();
        }

        TypedQuery<Customer> tqCustomer;
        tqCustomer = em.createNamedQuery("TaskBundle.selectAllCustomersUsingPropKeyLike", Customer.class);
        // The LIKE pattern matches SSP keys with taskbundleid after any segment, and the value
        // must equal the bundle's managed object id as a decimal string.
        tqCustomer.setParameter(PARAM1, "ssp.%.taskbundleid.%");
        tqCustomer.setParameter(PARAM2, String.valueOf(taskBundle.getManagedObjectId()));

        return tqCustomer.getResultList();
    }

    public Long countBySspReferencedTaskBundle(TaskBundle taskBundle) throws PersistenceOperationException {
        // without a managed object id no customer property can reference the task bundle
        if (taskBundle.getManagedObjectId() == null) {
            return 0L;
        }

        TypedQuery<Long> tqCustomer;
        // Counting version of the query above with the same pattern and value binding.
        tqCustomer = em.createNamedQuery("TaskBundle.countAllCustomersUsingPropKeyLike", Long.class);
        tqCustomer.setParameter(PARAM1, "ssp.%.taskbundleid.%");
        tqCustomer.setParameter(PARAM2, String.valueOf(taskBundle.getManagedObjectId()));

        return tqCustomer.getSingleResult();
    }

    public List<Customer> listByReferencedWindowsDesktopProfile(WindowsDesktopProfile profile)
            throws PersistenceOperationException {
        // without a managed object id no customer property can reference the profile
        if (profile.getManagedObjectId() == null) {
            return Collections.emptyList();
        }

        TypedQuery<Customer> tqCustomer;
        tqCustomer = em.createNamedQuery("WindowsDesktopProfile.select_all_customers_using_propkey_like", Customer.class);
        // Same approach for Windows Desktop profiles, matching keys with windesktop.profileid.
        tqCustomer.setParameter(PARAM1, "ssp.%.windesktop.profileid.%");
        tqCustomer.setParameter(PARAM2, String.valueOf(profile.getManagedObjectId()));

        return tqCustomer.getResultList();
    }

    public List<Customer> listByReferencedWindowsPhoneProfile(WindowsPhoneProfile profile)
            throws PersistenceOperationException {
        // without a managed object id no customer property can reference the profile
        if (profile.getManagedObjectId() == null) {
            return Collections.emptyList();
        }

        TypedQuery<Customer> tqCustomer;
        tqCustomer = em.createNamedQuery("WindowsPhoneProfile.select_all_customers_using_propkey_like", Customer.class);
        // Same approach for Windows Phone profiles, matching keys with winphone.profileid.
        tqCustomer.setParameter(PARAM1, "ssp.%.winphone.profileid.%");
        tqCustomer.setParameter(PARAM2, String.valueOf(profile.getManagedObjectId()));

        return tqCustomer.getResultList();
    }

    @Override
    protected Class<Customer> getType() {
        return Customer.class;
    }


    public void setDeviceDAO(DeviceDAO deviceDAO) {
        this.deviceDAO = deviceDAO;
    }

    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public String getCustomerPropertyValue(Long customerId,
                                           String customerPropertyKey) throws PersistenceOperationException, ObjectNotFoundException {
        // A null id or key returns null without a database call.
        if (customerId == null || customerPropertyKey == null)
            return null;

        CustomerPropertyPK cpPk = new CustomerPropertyPK();
        cpPk.setCustomerId(customerId);
        cpPk.setPropertyKey(customerPropertyKey);
        // Looks the row up directly by its composite key of customer id and property key, so no
        // query is needed.
        CustomerProperty customerProperty = em.find(CustomerProperty.class, cpPk);
        return customerProperty != null ? customerProperty.getValue() : null;
    }

    /**
     * inserts or updates property entries.
     *
     * @param customerId    customer id
     * @param customerPropertyKey key of the property
     * @param value           value of the property
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public CustomerProperty insertOrUpdateCustomerProperty(Long customerId,
                                                           String customerPropertyKey, String value, String modifier) {
        if (customerId == null || customerPropertyKey == null)
            return null;

        CustomerPropertyPK cpPk = new CustomerPropertyPK();
        cpPk.setCustomerId(customerId);
        cpPk.setPropertyKey(customerPropertyKey);
        CustomerProperty customerProperty = em.find(CustomerProperty.class, cpPk);
        if (customerProperty == null) {
            customerProperty = new CustomerProperty();
            customerProperty.setValue(value);
            customerProperty.setPropertyKey(customerPropertyKey); // set key, indirectly also id, but required for persistence
            customerProperty.setInsertedBy(modifier);
            // getReference links the customer by id without loading it; a missing customer only
            // shows when the insert is flushed.
            customerProperty.setCustomer(em.getReference(Customer.class, customerId));
            customerProperty.setType(CustomerPropertyType.internal);
            em.persist(customerProperty);
        } else {
            customerProperty.setValue(value);
            customerProperty.setUpdatedBy(modifier);
        }
        return customerProperty;
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void updateAfterPostEventData(Long customerId,
                                         List<EventData> eventDataList) {
        boolean apnsExpiredEventSuccessfullyFired = eventDataList
                .stream()
                .anyMatch(
                        event -> EventType.CUSTOMER_APNS_EXPIRED.equals(event
                                .getType()));
        boolean noApnsEventSuccessfullyFired = eventDataList.stream()
                .anyMatch(
                        event -> EventType.CUSTOMER_NO_APNS_CERTIFICATE
                                .equals(event.getType()));
        boolean apnsRevokedEventSuccessfullyFired = eventDataList.stream()
                .anyMatch(
                        event -> EventType.CUSTOMER_APNS_REVOKED.equals(event
                                .getType()));

        if (apnsExpiredEventSuccessfullyFired) {
            insertOrUpdateCustomerProperty(customerId,
                    "event.lock.customerApnsExpired", "1", "system");
        }
        if (noApnsEventSuccessfullyFired) {
            insertOrUpdateCustomerProperty(customerId,
                    "event.lock.noCustomerApns", "1", "system");
        }
        if (apnsRevokedEventSuccessfullyFired) {
            insertOrUpdateCustomerProperty(customerId,
                    "event.lock.customerApnsRevoked", "1", "system");
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void migrateNACFingerprintToV2(List<Long> customerIds)
            throws CertificateException {
        fingerprintPropertyMigrationToV2(customerIds, "nac.cert.b64data.", "nac.cert.v2.fingerprint.");
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void migrateREAPFingerprintToV2(List<Long> customerIds)
            throws CertificateException {
        fingerprintPropertyMigrationToV2(customerIds, "reap.cert.b64data.", "reap.cert.v2.fingerprint.");
    }

    // Throws IllegalArgumentException for a null or empty id list. Otherwise, for each customer it
    // reads every property whose key starts with certKey and stores the certificate's fingerprint
    // under the matching fingerprintKey.
    void fingerprintPropertyMigrationToV2(List<Long> customerIds, String certKey, String fingerprintKey)
            throws CertificateException {
        if (customerIds == null || customerIds.isEmpty())
            throw new IllegalArgumentException(
                    "Customer ids should not be null/empty");

        for (Long customerId : customerIds) {
            TypedQuery<CustomerProperty> tq = em
                    .createNamedQuery(
                            "CustomerProperty.selectByCustomerAndPropertyKeyLike",
                            CustomerProperty.class);
            tq.setParameter(PARAM1, customerId);
            tq.setParameter(PARAM2, certKey + "%");
            for (CustomerProperty prop : tq.getResultList()) {
                CertInfo info = CertInfo.readCertificate(prop.getValue());

                // replaceAll treats certKey as a regular expression, in which each dot matches any
                // character. For these prefixes it still turns nac.cert.b64data.3 into
                // nac.cert.v2.fingerprint.3.
                insertOrUpdateCustomerProperty(customerId,
                        prop.getPropertyKey().replaceAll(certKey, fingerprintKey),
                        info.getFingerprint(), "system");
            }
        }
    }


    public void setCustomerDeletionService(CustomerDeletionService customerDeletionService) {
        this.customerDeletionService = customerDeletionService;
    }

    // Detaches every entity in the persistence context; changes not yet flushed are discarded.
    public void clearEm() {
        em.clear();
    }

    public DeviceDAO getDeviceDAO() {
        return deviceDAO;
    }
}
