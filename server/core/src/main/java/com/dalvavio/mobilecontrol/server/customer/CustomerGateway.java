/*
 * Manages customer records through an extended persistence context held by a stateful bean:
 * lookup, create or rename with a unique-name check, creation by cloning the MTA customer's
 * settings, and deletion that clears dependent rows first. Methods without their own attribute run
 * outside any transaction (the class default is NOT_SUPPORTED), while each writing method opens a
 * new transaction, so its changes commit when it returns. Creating a customer from the MTA
 * template takes two calls in order: saveAndCloneMtaSettings copies properties, compliance sets
 * and device groups and links shared managed objects and app reputations, then
 * reEncryptMtaCustomerPropertiesForNewCustomer re-encrypts the APNS keystore password under the
 * new customer's key. find clears the context before each read, so entities handed out earlier
 * become detached.
 */
package com.dalvavio.mobilecontrol.server.customer;

import com.dalvavio.mobilecontrol.server.appledep.entity.AppleDepDevice;
import com.dalvavio.mobilecontrol.server.appledep.entity.AppleDepProfile;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSetService;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfigurationService;
import com.dalvavio.mobilecontrol.server.core.user.User;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserGroup;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectHandlerBean;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

/**
 * This stateful session bean acts as gateway to customer entities. It handles customer entities and their dependencies.
 */
@Stateful
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class})
public class CustomerGateway implements Serializable {

    // Containers may passivate stateful beans, which serializes them; this id keeps the serialized
    // form stable across builds of the class.
    private static final long serialVersionUID = -6431914421700685322L;

    @Inject
    private Logger logger;

    // EXTENDED keeps loaded entities managed across calls for the life of this bean, so an entity
    // returned by one call can be changed and then written by a later REQUIRES_NEW call that joins
    // the context to its transaction.
    @PersistenceContext(type = PersistenceContextType.EXTENDED)
    private EntityManager em;

    @Inject
    private ManagedObjectHandlerBean managedObjectHandlerBean;

    // Supplies the per-customer AES keys and the AES init vector used for re-encryption, and the
    // SSP default and preselected customer names checked during delete.
    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    // Writes the SSP default and preselected customer settings; delete uses it to blank them when
    // they name the removed customer.
    @Inject
    private MdmSystemConfigurationService mdmSystemConfigurationService;

    // Copies a compliance criteria set under a given name for a given customer; used when cloning
    // the MTA customer's sets.
    @Inject
    private ComplianceCriteriaSetService complianceCriteriaSetService;

    /**
     * @param id
     * @return the customer with the given id
     */
    public Customer find(Long id) {
        // Detaching everything first makes em.find go to the database rather than return a cached
        // instance, but any customer or other entity this bean returned earlier is no longer
        // managed, and unsaved changes on it are not tracked.
        em.clear();
        Customer customer = em.find(Customer.class, id);
        if (customer == null) {
            logger.error("could not find customer with id " + id);
            // em.find yields null for an unknown id; it is turned into NoResultException so
            // callers never receive null from find.
            throw new NoResultException("could not find customer with id " + id);
        }
        return customer;
    }

    // Runs in its own transaction, so the persist or merge below is written when this method
    // returns.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void save(final Customer customer, String modifier) {

        // The name lookup runs before branching because both the create and rename paths check for
        // collisions against it.
        TypedQuery<Customer> tq = em.createNamedQuery("Customer.selectCustomerByNameEquals", Customer.class);
        tq.setParameter("param1", customer.getName());
        List<Customer> checkResult = tq.getResultList();

        // A null id marks a customer that has not been stored yet; any non-null id is treated as
        // an update.
        if (customer.getCustomerId() == null) {
            // this is a new Customer, so the name needs to be unique
            if (checkResult != null && !checkResult.isEmpty()) {
                throw new NonUniqueResultException("a customer with name \"" + customer.getName()
                        + "\" already exists");
            }            
            customer.setInsertedBy(modifier);
            // persist makes the passed object itself managed; its id is set by the provider during
            // persist or at the flush when the transaction commits.
            em.persist(customer);
        } else {
            // this is a change to an existing customer name,
            // which is only allowed if there are no name collisions with other "existing" customers
            for (Customer custo : checkResult) {
                // Matches on the customer's own id are allowed, so saving unchanged names works.
                // Example: customer 7 renamed to "Acme"; query returns [7] passes, [7, 9] throws.
                if (!custo.getCustomerId().equals(customer.getCustomerId())) {
                    throw new NonUniqueResultException("a customer with name \"" + customer.getName()
                            + "\" already exists");
                }
            }
            customer.setUpdatedBy(modifier);
            // merge copies the passed object's state onto the managed instance; a detached
            // argument stays detached.
            em.merge(customer);
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void saveAndCloneMtaSettings(final Customer customer, String modifier) {

        // Maps each MTA device group id to its clone, so the ssp.*devicegroupid properties copied
        // from the MTA customer can be pointed at this customer's groups at the end.
        Map<Long, DeviceGroup> deviceGroupLink = new HashMap<Long, DeviceGroup>();

        TypedQuery<Customer> tq = em.createNamedQuery("Customer.selectCustomerByNameEquals", Customer.class);
        tq.setParameter("param1", customer.getName());
        List<Customer> checkResult = tq.getResultList();

        // Unlike save, any existing customer with this name is rejected, including one with the
        // same id; cloning below only runs when the id is null.
        if (checkResult != null && !checkResult.isEmpty()) {
            // the name needs to be unique
            throw new NonUniqueResultException("a customer with name \"" + customer.getName()
                    + "\" already exists");
        }

        if (customer.getCustomerId() == null) {

            // The MTA customer is read with em.find and must exist, since its properties, sets,
            // groups, managed objects and app reputations are all dereferenced without null
            // checks.
            customer.setInsertedBy(modifier); 

            // clone mta customer properties
            Customer mtaCustomer = em.find(Customer.class, Customer.MTA_CUSTOMER_ID);
            logger.info("cloning customer properties for customer \"" + customer + "\" from mta customer");
            Map<String, CustomerProperty> mtaProperties = mtaCustomer.getCustomerProperties();
            for (Map.Entry<String, CustomerProperty> entry : mtaProperties.entrySet()) {
                String key = entry.getKey();

                // properties that are system specific or encrypted with the mta customer key are not copied
                if (!key.equals("general.allowAdminLocate")
                        && !key.equals("general.locate")
                        && !key.equals("PLATFORM_ANDROID_ENABLED")
                        && !key.equals("PLATFORM_IOS_ENABLED")
                        && !key.equals("PLATFORM_WINDOWSPHONE_ENABLED")
                        && !key.equals("PLATFORM_WINDOWSDESKTOP_ENABLED")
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
                        && !key.equals("APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD")
                        && !key.equals("general.usermanagement.mode") && !key.startsWith("ldap.")
                        && !key.equals("X509_CA_PKCS12")
                        && !key.equals("X509_RA_PKCS12")) {
                    // Values are copied as raw stored strings. Keys listed with equals are skipped
                    // only on exact match, those with startsWith skip a whole family; for example
                    // "ldap.server.url" is skipped, while a key such as "general.locateX" would
                    // still be copied.
                    customer.setProperty(key, entry.getValue().getValue());
                }
            }

            // clone mta customer compliance sets
            logger.info("cloning compliance criteria sets for customer \"" + customer + "\" from mta customer");
            // The caller's list is replaced, so after this method the customer holds only copies
            // of the MTA sets.
            customer.setComplianceCriteriaSets(new ArrayList<ComplianceCriteriaSet>());
            List<ComplianceCriteriaSet> mtaComplianceCriteriaSets = mtaCustomer.getComplianceCriteriaSets();
            if (mtaComplianceCriteriaSets == null || mtaComplianceCriteriaSets.isEmpty()) {
                // Only logged; cloning continues, and device groups then find no matching set and
                // keep their compliance sets unset.
                logger.info("could not clone mta compliance set, because it is not configured");
            }
            // Maps MTA set id to its duplicate, so each cloned device group points at this
            // customer's copy instead of the MTA customer's set.
            Map<Long, ComplianceCriteriaSet> mtaIdToCreatedSet = new HashMap<Long, ComplianceCriteriaSet>();
            customer.setDeviceGroups(new ArrayList<DeviceGroup>());
            if (mtaComplianceCriteriaSets != null) {
                for (ComplianceCriteriaSet critSet : mtaComplianceCriteriaSets) {
                    // The duplicate keeps the MTA set's name and is created for the new customer
                    // by the compliance service.
                    ComplianceCriteriaSet complianceCriteriaSetclone = complianceCriteriaSetService.duplicate(critSet, critSet.getName(), customer, modifier);
                    customer.getComplianceCriteriaSets().add(complianceCriteriaSetclone);
                    mtaIdToCreatedSet.put(critSet.getComplianceCriteriaSetId(), complianceCriteriaSetclone);
                }
            }
            // clone mta customer device groups
            logger.info("cloning device groups for customer \"" + customer + "\" from mta customer");
            List<DeviceGroup> mtaDeviceGroups = mtaCustomer.getDeviceGroups();
            for (DeviceGroup deviceGroup : mtaDeviceGroups) {
                DeviceGroup groupClone = new DeviceGroup();
                groupClone.setInsertedBy(modifier);
                groupClone.setCustomer(customer);
                groupClone.setName(deviceGroup.getName());
                groupClone.setDescription(deviceGroup.getDescription());

                // Every MTA device group is expected to have both a corporate and an employee
                // compliance set here, since both are dereferenced directly.
                Long critSetIdCorp = deviceGroup.getCorporateComplianceCriteriaSet()
                        .getComplianceCriteriaSetId();
                Long critSetIdEmpl = deviceGroup.getEmployeeComplianceCriteriaSet()
                        .getComplianceCriteriaSetId();

                // A clone's set is assigned only when the MTA group's set id belongs to the MTA
                // customer's own sets. Example: MTA group uses corporate set 4 and employee set 6;
                // if both are in the MTA list, the clone gets the copies of 4 and 6, otherwise the
                // missing one stays unset.
                for (ComplianceCriteriaSet critSet : mtaCustomer.getComplianceCriteriaSets()) {
                    if (critSet.getComplianceCriteriaSetId().equals(critSetIdCorp)) {
                        groupClone.setCorporateComplianceCriteriaSet(mtaIdToCreatedSet.get(critSetIdCorp));
                    }

                    if (critSet.getComplianceCriteriaSetId().equals(critSetIdEmpl)) {
                        groupClone.setEmployeeComplianceCriteriaSet(mtaIdToCreatedSet.get(critSetIdEmpl));
                    }

                }

                customer.getDeviceGroups().add(groupClone);
                // Keyed by the MTA group's id, with the clone as value; the clone's own id is read
                // from it after the customer has been persisted.
                deviceGroupLink.put(deviceGroup.getDeviceGroupId(), groupClone);
            }

            // The customer is persisted after its properties, sets and groups are attached and
            // before the MTA managed objects and app reputations are linked to it.
            em.persist(customer);

            // clone mta customer managed objects
            logger.info("assigning all managed objects for " + customer + " from mta customer");
            // Managed objects are not copied: each MTA object gets the new customer added to its
            // assigned customers and is shared between both.
            customer.setManagedObjects(new ArrayList<ManagedObject>());
            List<ManagedObject> managedObjects = mtaCustomer.getManagedObjects();
            for (ManagedObject managedObject : managedObjects) {
                managedObject.getAssignedCustomers().add(customer);
                managedObject.setUpdatedBy(modifier);

                try {
                    // increase revision
                    String checksum = ManagedObjectUtils.calculateObjectChecksum(managedObject);
                    managedObject.setChecksum(checksum);
                    managedObject.setRevision(managedObject.getRevision() + 1L);
                    // store revision                
                    managedObjectHandlerBean.createUpdateRevision(managedObject);
                } catch (NoSuchAlgorithmException e) {
                    throw new PersistenceOperationException(
                            "Could not generate checksum, algorithm unknown.", e);
                }
            }

            // clone mta customer app reputations
            logger.info("assigning all app reputations for " + customer + " from mta customer");
            // App reputations are shared the same way as managed objects, with no checksum or
            // revision step.
            customer.setAppReputations(new ArrayList<AppReputation>());
            List<AppReputation> appReputations = mtaCustomer.getAppReputations();
            for (AppReputation appReputation : appReputations) {
                appReputation.getAssignedCustomers().add(customer);
                appReputation.setUpdatedBy(modifier);
            }

            // Final pass over the copied properties: the ssp.* device group ids still name MTA
            // groups and are rewritten to the matching clone ids.
            Map<String, CustomerProperty> props = customer.getCustomerProperties();
            for (Map.Entry<String, CustomerProperty> entry : props.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue().getValue();

                // repair properties with referenced device groups.
                if ((key.startsWith("ssp.") && key.contains(".android.devicegroupid"))
                        || (key.startsWith("ssp.") && key.contains(".ios.devicegroupid"))
                        || (key.startsWith("ssp.") && key.contains(".winphone.devicegroupid"))
                        || (key.startsWith("ssp.") && key.contains(".windesktop.devicegroupid"))) {

                    // -1 is written when the referenced id is not one of the MTA customer's
                    // groups. Example: value "12" with MTA group 12 cloned becomes the clone's id;
                    // value "99" with no MTA group 99 becomes "-1".
                    Long deviceGroupId = -1L;

                    // Long.parseLong throws NumberFormatException for a value that is not a
                    // number, which ends the call with that exception.
                    if (deviceGroupLink.get(Long.parseLong(value)) != null) {
                        deviceGroupId = deviceGroupLink.get(Long.parseLong(value)).getDeviceGroupId();
                    }

                    // Rewrites the entry in place for matching keys; other keys keep their copied
                    // values.
                    customer.setProperty(key, String.valueOf(deviceGroupId));
                }
            }

        }
    }

    // Meant to follow saveAndCloneMtaSettings, which skips the APNS keystore password key; the
    // customer must already be stored and managed here, since refresh and the customer-specific
    // key both need it.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void reEncryptMtaCustomerPropertiesForNewCustomer(Customer customer) {
        Customer mtaCustomer = em.find(Customer.class, Customer.MTA_CUSTOMER_ID);
        em.refresh(customer); // now with persisted new customer

        // ******************************************************
        // APNS keystore password has to be decrypted with mta customer
        // and encrypted with new customer
        // ******************************************************
        logger.info("cloning APNS keystore password for customer \"" + customer + "\" from mta customer");
        String mtaApnsPassword = mtaCustomer
                .getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD");
        // With no MTA password, nothing is set and the new customer keeps no value for this key.
        if (mtaApnsPassword != null && mtaApnsPassword.length() > 0) {
            // try to decrypt mta customer value and encrypt again with new customer
            byte[] mtaAesKey = mdmSystemConfiguration.generateCustomerSpecificKey(mtaCustomer.getCustomerId());
            // initialize password
            String mtaApnsPasswordPlain = "";
            try {
                // Decryption uses a key derived from the MTA customer id plus the system-wide init
                // vector; the result is read as UTF-8.
                mtaApnsPasswordPlain = new String(AES.decodeAndDecrypt(mtaApnsPassword, mtaAesKey,
                        mdmSystemConfiguration.getAesInitVector()), "UTF-8");
            } catch (UnsupportedEncodingException | DecryptionException e) {
                logger.error("could not decode mta APNS keystore password: ", e);
                // On failure the method returns without writing anything, leaving the new customer
                // without the APNS keystore password.
                return;
            } finally {
                // Runs on success and on failure, zeroing the derived key bytes once the plaintext
                // has been obtained or the attempt has failed.
                Arrays.fill(mtaAesKey, (byte) 0);
                mtaAesKey = null;
            }

            // The same plaintext is encrypted under a key derived from the new customer's id, so
            // each customer's stored value needs its own key to decrypt.
            byte[] clonedAesKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());
            try {
                customer.setProperty("APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD",
                        AES.encryptAndEncode(StringUtils.getBytesUtf8(mtaApnsPasswordPlain), clonedAesKey,
                                mdmSystemConfiguration.getAesInitVector()));
            } catch (EncryptionException e) {
                // An encryption failure is only logged; the property stays unset and the call
                // returns normally.
                logger.error("could not re-encode mta APNS keystore password for customer \"" + customer + "\": ",
                        e);
            } finally {
                // The new customer's derived key is zeroed whether or not encryption succeeded.
                Arrays.fill(clonedAesKey, (byte) 0);
                clonedAesKey = null;
            }
        }
    }

    
    public void update(Customer customer) {
        // Despite its name this writes nothing: refresh overwrites the entity's state with the
        // database row, discarding local changes, and requires the entity to be managed in this
        // context.
        em.refresh(customer);
    }

    // All removals below run in one new transaction and are written when it commits; the order
    // clears rows and links that depend on the customer before the customer itself is removed.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void delete(Customer customer, String modifier) {
        // Reloads the customer so the collections walked below, such as device groups and users,
        // match the database.
        em.refresh(customer);
        // first remove dependent entities

        // remove all apple DEP devices of this customer
        TypedQuery<AppleDepDevice> tqAppleDepDevices = em.createNamedQuery(
                "AppleDepDevice.selectAllByCustomerId", AppleDepDevice.class);

        tqAppleDepDevices.setParameter("param1", customer.getCustomerId());

        List<AppleDepDevice> appleDepDevicesOfCustomer = tqAppleDepDevices.getResultList();
        for (AppleDepDevice appleDepDevice : appleDepDevicesOfCustomer) {
            appleDepDevice.setUpdatedBy(modifier);
            em.remove(appleDepDevice);
        }

        // remove all apple DEP Profiles of this customer
        TypedQuery<AppleDepProfile> tqAppleDepProfiles = em.createNamedQuery(
                "AppleDepProfile.selectAllByCustomer", AppleDepProfile.class);

        tqAppleDepProfiles.setParameter("customerId", customer.getCustomerId());

        List<AppleDepProfile> appleDepProfilesOfCustomer = tqAppleDepProfiles.getResultList();
        for (AppleDepProfile appleDepProfile : appleDepProfilesOfCustomer) {
            appleDepProfile.setUpdatedBy(modifier);
            em.remove(appleDepProfile);
        }

        // remove all task bundles of this customer
        TypedQuery<TaskBundle> tqTaskbundle = em.createNamedQuery("TaskBundle.select_all_for_customer",
                TaskBundle.class);
        tqTaskbundle.setParameter("param1", customer.getCustomerId());
        List<TaskBundle> taskBundles = tqTaskbundle.getResultList();
        for (TaskBundle taskBundle : taskBundles) {
            // Bundles returned by the query are also checked against this customer's id, so only
            // bundles that belong to it are removed.
            if (taskBundle.getCustomer().getCustomerId().equals(customer.getCustomerId())) {
                taskBundle.setUpdatedBy(modifier);
                em.remove(taskBundle);
            }
        }

        // remove this customer from the assigned customer collection of all profiles
        TypedQuery<ManagedObject> tqManagedObject = em.createNamedQuery(
                "ManagedObject.listByAssignedCustomer", ManagedObject.class);
        tqManagedObject.setParameter("param1", customer.getCustomerId());
        List<ManagedObject> managedObjectsWithCurrentCustomerAssigned = tqManagedObject.getResultList();
        // Managed objects are shared across customers, so they are not deleted; only this customer
        // is taken out of their assigned customers.
        for (ManagedObject managedObject : managedObjectsWithCurrentCustomerAssigned) {
            managedObject.setUpdatedBy(modifier);
            managedObject.getAssignedCustomers().remove(customer);
        }

        // remove the managed object revisions of this customer
        TypedQuery<ManagedObjectRevision> tqManagedObjectRevision = em.createNamedQuery(
                "ManagedObjectRevision.NQ_LIST_BY_CUSTOMER", ManagedObjectRevision.class);
        tqManagedObjectRevision.setParameter("param1", customer.getCustomerId());
        List<ManagedObjectRevision> managedObjectRevisionsWithCurrentCustomerAssigned = tqManagedObjectRevision
                .getResultList();
        // Revisions that belong to this customer are deleted outright, while revisions of other
        // customers that merely list it are unlinked in the next loop.
        for (ManagedObjectRevision managedObjectRevision : managedObjectRevisionsWithCurrentCustomerAssigned) {
            managedObjectRevision.setUpdatedBy(modifier);
            em.remove(managedObjectRevision);
        }

        // remove this customer from the assigned customer collection of all managed objects revisions
        tqManagedObjectRevision = em.createNamedQuery(
                "ManagedObjectRevision.NQ_LIST_BY_ASSIGNED_CUSTOMER", ManagedObjectRevision.class);
        tqManagedObjectRevision.setParameter("param1", customer.getCustomerId());
        managedObjectRevisionsWithCurrentCustomerAssigned = tqManagedObjectRevision.getResultList();
        for (ManagedObjectRevision managedObjectRevision : managedObjectRevisionsWithCurrentCustomerAssigned) {
            managedObjectRevision.setUpdatedBy(modifier);
            managedObjectRevision.getAssignedCustomers().remove(customer);
        }

        // remove this customer from the assigned customer collection of all app reputations
        TypedQuery<AppReputation> tqAppReputation = em.createNamedQuery(
                "AppReputation.listByAssignedCustomer", AppReputation.class);
        tqAppReputation.setParameter("param1", customer.getCustomerId());
        List<AppReputation> appReputationsWithCurrentCustomerAssigned = tqAppReputation.getResultList();
        for (AppReputation appReputation : appReputationsWithCurrentCustomerAssigned) {
            appReputation.setUpdatedBy(modifier);
            appReputation.getAssignedCustomers().remove(customer);
        }

        // remove all device groups of this customer
        for (DeviceGroup deviceGroup : customer.getDeviceGroups()) {
            // Device groups belong to this customer alone and are removed together with it.
            deviceGroup.setUpdatedBy(modifier);
            em.remove(deviceGroup);
        }
        // out of the customer's list too: its cascade (PERSIST) would make the removed groups managed again at the flush
        customer.getDeviceGroups().clear();

        // reset mdm system config default and preselected customer, if neccessary
        if (customer.getName().equals(mdmSystemConfiguration.getSspPreselectedCustomer())) {
            // Names are compared, not ids; a matching default or preselected customer setting is
            // blanked to an empty string so it no longer names the removed customer.
            mdmSystemConfigurationService.setSspPreselectedCustomer("");
        }

        if (customer.getName().equals(mdmSystemConfiguration.getSspDefaultCustomer())) {
            mdmSystemConfigurationService.setSspDefaultCustomer("");
        }

        // set the modifier on all compliance sets of this customer
        for (ComplianceCriteriaSet compSet : customer.getComplianceCriteriaSets()) {
            // Compliance sets, users and user groups only get the modifier stamped here; no
            // em.remove is issued for them in this method.
            compSet.setUpdatedBy(modifier);
        }

        // set the modifier on all internal users of this customer
        for (MdmUser mdmUser : customer.getMdmUsers()) {
            mdmUser.setUpdatedBy(modifier);
        }

        // set the modifier on all external users of this customer
        for (User user : customer.getUsers()) {
            user.setUpdatedBy(modifier);
        }

        // set the modifier on all internal user groups of this customer
        for (InternalUserGroup interUsrGrp : customer.getInternalUserGroups()) {
            interUsrGrp.setUpdatedBy(modifier);
        }

        customer.setUpdatedBy(modifier);
        // Removed last, after every dependent row and association above has been handled in the
        // same transaction.
        em.remove(customer);

    }

    // Returns the customer's "general.usermanagement.mode" property, or null when no customer has
    // that name; more than one match makes getSingleResult throw NonUniqueResultException, which
    // is not caught.
    public String userManagementModeOfCustomerName(String customername) {
        TypedQuery<Customer> tq = em.createNamedQuery("Customer.selectCustomerByNameEquals", Customer.class);
        tq.setParameter("param1", customername);

        try {
            Customer tempCustomer = tq.getSingleResult();
            return tempCustomer.getPropertyValue("general.usermanagement.mode");
        } catch (NoResultException e) {
            logger.info("could not find a customer with name " + customername);
        }

        return null;
    }

    /**
     * @return a list of customer properties with type = custom for the given customer id
     */
    public List<CustomerProperty> listCustomProperties(Long id) {
        // Selects the customer's properties whose type is custom; param1 is the customer id.
        TypedQuery<CustomerProperty> tq = em.createNamedQuery("CustomerProperty.selectAllByType",
                CustomerProperty.class);
        tq.setParameter("param1", id);
        tq.setParameter("param2", CustomerPropertyType.custom);

        try {
            // getResultList returns an empty list, not null, when the customer has no custom
            // properties.
            return tq.getResultList();
        } catch (NoResultException e) {
            logger.info("could not find a custom customer properties for customer id " + id);
        }
        return null;
    }

    // @Remove ends this stateful bean once the call returns; clearing first detaches all entities
    // it still holds.
    @Remove
    public void destroy() {
        // clears the persistence context
        em.clear();
    }

    /**
     * @return the value of the customer property for the given customerId and propertyKey. In case the propertyKey was
     *         not found or was not stored for the specified customer, null is returned
     */
    public String getCustomerPropertyValue(Long customerId, String propertyKey) {
        String result = null;
        // Reads only the value column, so no CustomerProperty entity is loaded into the extended
        // context.
        TypedQuery<String> tq = em.createNamedQuery("CustomerProperty.selectValueByCustomerAndKey", String.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", propertyKey);

        try {
            // A missing property gives null; several rows for the same customer and key make
            // getSingleResult throw NonUniqueResultException, which propagates.
            result = tq.getSingleResult();
            return result;
        } catch (NoResultException e) {
            logger.debug("could not find a value for customer property with key " + propertyKey + " for customer "
                    + customerId);
        }
        return null;
    }

    // executeUpdate needs an active transaction, which REQUIRES_NEW supplies.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteAllExpiryDateCustomerProperties() {
        Query deleteQuery = em
                .createNamedQuery("Customer.deleteAllExpiryDateProperties");
        // The bulk delete goes straight to the database; customers already loaded in the extended
        // context keep the deleted properties in memory until they are refreshed or the context is
        // cleared, as find does.
        deleteQuery.executeUpdate();
    }
}
