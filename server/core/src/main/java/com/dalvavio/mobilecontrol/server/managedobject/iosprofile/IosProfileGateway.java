/*
 * Stores, looks up and copies iOS profiles for customers through JPA named queries, as a stateful
 * bean whose extended persistence context keeps loaded entities across calls until destroy clears
 * it. Methods run without a transaction except save and duplicate, which each start a new one.
 * Both of those first run the uniqueness checks, then either persist the profile with revision 0
 * or raise its revision, and hand the result to the managed-object handler to record a revision.
 * duplicate also decrypts the stored profile file with the source customer's key, rewrites its
 * identifiers and re-encrypts it for the target customer.
 */
package com.dalvavio.mobilecontrol.server.managedobject.iosprofile;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.AbstractManagedObjectGateway;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectHandlerBean;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectProperty;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.managedobject.ProfileGatewayInterface;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Payload;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ejb.LocalBean;
import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.TypedQuery;

import org.apache.poi.util.IOUtils;
import org.jboss.logging.Logger;

/**
 * Gateway implementation for managed object
 *
 */
@Stateful
@LocalBean
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class})
public class IosProfileGateway extends AbstractManagedObjectGateway<IosProfile> implements ProfileGatewayInterface<IosProfile>, Serializable {

    private static final long serialVersionUID = -4428131440918895791L;

    @Inject
    private Logger logger;

    // Source of the per-customer AES keys and the shared init vector that duplicate uses to read
    // and rewrite the profile file.
    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    // The extended context keeps entities managed between calls of this stateful bean; the update
    // branch of save calls neither persist nor merge, so it changes the entity in place.
    @PersistenceContext(type = PersistenceContextType.EXTENDED)
    public void setEm(EntityManager em) {
        this.em = em;
    }

    @Inject
    public void setManagedObjectHandlerBean(ManagedObjectHandlerBean managedObjectHandlerBean) {
        this.managedObjectHandlerBean = managedObjectHandlerBean;
    }

    @Override
    public void validateUniqueness(IosProfile managedObject) {
        // Checks uniqueness by name and version through the base class, plus the identifier check
        // below for profiles not yet persisted.
        validateUniqueness(em, managedObject, IosProfile.class, "IosProfile.get_by_name_version");
    }

    @Override
    protected void validateUniqueness(EntityManager em, IosProfile managedObject, Class<IosProfile> clazz, String namedQuery) {
        super.validateUniqueness(em, managedObject, clazz, namedQuery);

        // Only profiles without an id are checked for identifier clashes, so updating a stored
        // profile never runs this query.
        if (managedObject.getManagedObjectId() == null) {
            TypedQuery<IosProfile> checkQuery = em.createNamedQuery("IosProfile.get_by_profileId", IosProfile.class);
            checkQuery.setParameter("param1", managedObject.getIosProfileIdentifier());
            checkQuery.setParameter("param2", managedObject.getCustomer().getCustomerId());

            List<IosProfile> checkResult = checkQuery.getResultList();

            // Any match with the same identifier under the same customer rejects the profile; the
            // same identifier under another customer passes.
            if (checkResult != null && !checkResult.isEmpty()) {
                throw new NonUniqueResultException("an managedObject with this identifier \""
                        + managedObject.getIosProfileIdentifier() + "\" already exists for this customer");
            }
        }
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void save(IosProfile iosProfile, String modifier) {
        // Runs before either branch, so a clash aborts the save before anything is persisted or
        // any revision is recorded.
        validateUniqueness(em, iosProfile, IosProfile.class, "IosProfile.get_by_name_version");

        if (iosProfile.getManagedObjectId() == null) {
            // new managedObject
            logger.info("save new " + iosProfile);
            // A new profile starts at revision 0; each later save through the update branch adds
            // one, e.g. 0, then 1 after the first update.
            iosProfile.setRevision(0L);
            iosProfile.setInsertedBy(modifier);
            em.persist(iosProfile);
            managedObjectHandlerBean.createPersistRevision(iosProfile);
        } else {
            // update managedObject
            logger.info("update " + iosProfile);
            // Checked before the update date, modifier and revision are changed, so a rejected
            // update leaves those fields as they were.
            validateUpdateManagedObject(iosProfile);
            iosProfile.setUpdateDate(new Date());
            iosProfile.setUpdatedBy(modifier);
            iosProfile.setRevision(iosProfile.getRevision() + 1L);
            // Records the revision after the counter was raised, so the recorded entry sees the
            // new number.
            managedObjectHandlerBean.createUpdateRevision(iosProfile);
        }
    }

    @Override
    public IosProfile find(Long managedObjectId, Long customerId) {
        // getSingleResult throws NoResultException when no profile matches the id and customer,
        // rather than returning null.
        TypedQuery<IosProfile> tq = em.createNamedQuery("IosProfile.get", IosProfile.class);
        tq.setParameter("param1", managedObjectId);
        tq.setParameter("param2", customerId);

        return tq.getSingleResult();
    }

    public IosProfile findOwnedProfile(Long managedObjectId, Long customerId) {
        // Same lookup as find but through the owned-profile query, with the same exception when
        // nothing matches.
        TypedQuery<IosProfile> tq = em.createNamedQuery("IosProfile.get_owned", IosProfile.class);
        tq.setParameter("param1", managedObjectId);
        tq.setParameter("param2", customerId);

        return tq.getSingleResult();
    }

    @Override
    @Remove
    public void destroy() {
        // As the @Remove method it ends the stateful bean; clearing first detaches every entity
        // the extended context still holds.
        em.clear();
    }

    // Copies a profile into the given customer with a new identifier. The file is decrypted with
    // the original customer's key and re-encrypted with the target customer's key, using one
    // shared init vector. Any failure while copying the file is logged and rethrown, and the
    // duplicate is then not persisted.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public IosProfile duplicate(IosProfile original, Long customerId, String modifier) throws NoSuchAlgorithmException, IOException, EncryptionException {
        // getReference gives a reference without needing the customer's fields; it is only used to
        // link the duplicate and its assigned customers.
        Customer customer = em.getReference(Customer.class, customerId);

        IosProfile duplicate = new IosProfile();
        duplicate.setName("Copy of " + original.getName());
        // The same UUID ends the new identifier and, for plist types, becomes the top-level
        // PayloadUUID below, e.g. UUID u gives identifier "com.dalvavio.mobilecontrol.u" and
        // PayloadUUID u.
        String randomUUID = UUID.randomUUID().toString();
        String identifier = "com.dalvavio.mobilecontrol." + randomUUID;
        duplicate.setIosProfileIdentifier(identifier);
        duplicate.setCustomer(customer);
        duplicate.setDescription(original.getDescription());
        duplicate.setManagedObjectType(original.getManagedObjectType());
        duplicate.setVersion(original.getVersion());
        duplicate.setIosProfileType(original.getIosProfileType());
        duplicate.setInsertedBy(modifier);

        // Runs before the file is copied; since the duplicate has no id, the identifier check also
        // applies, with the new random identifier.
        validateUniqueness(em, duplicate, IosProfile.class, "IosProfile.get_by_name_version");

        // set assigned customer
        List<Customer> customers = new ArrayList<>();
        // The target customer is the only assigned customer; assignments of the original are not
        // carried over.
        customers.add(customer);
        duplicate.setAssignedCustomers(customers);

        // set os
        for (Os os : original.getOss()) {
            // The original's Os objects themselves are added, so both profiles refer to the same
            // Os entities.
            duplicate.addOs(os);
        }

        // duplicate propertySet
        if (original.getManagedObjectProperties() != null) {
            for (Map.Entry<String, ManagedObjectProperty> prop : original.getManagedObjectProperties().entrySet()) {
                // Passes only each property's name and value, not the original's property objects.
                duplicate.setProperty(prop.getKey(), prop.getValue().getValue());
            }
        }

        // set mdm file
        MdmFileInputStream in = null;
        ByteArrayInputStream bis = null;
        // Both keys are derived per customer, so copying within one customer yields equal keys;
        // both arrays are zeroed in the finally block whatever the outcome.
        byte[] decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(original.getCustomer().getCustomerId());
        byte[] encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(customerId);
        try {
            IosProfileType iosProfileType = original.getIosProfileType();

            // One init vector serves both decrypting the original file and encrypting the new one.
            byte[] initVector = mdmSystemConfiguration.getAesInitVector();
            in = new MdmFileInputStream(original.getMdmFile(), decryptionKey, initVector);
            // Reads the whole decrypted file into memory; the plist or JSON is rebuilt from these
            // bytes.
            byte[] data = IOUtils.toByteArray(in);
            MdmFile mdmFile = null;

            MobileConfig mobileConfig = null;
            // These three types hold a plist mobileconfig whose identifiers must be rewritten; any
            // other type is copied byte for byte as JSON.
            if (IosProfileType.configuration.equals(iosProfileType) || IosProfileType.importedConfiguration.equals(iosProfileType) || IosProfileType.provisioning.equals(iosProfileType)) {
                mobileConfig = MobileConfig.fromPlist(data);
                mobileConfig.setPayloadUUID(randomUUID);
                mobileConfig.setPayloadIdentifier(identifier);

                // Finds payloads by reflection: each public getter of MobileConfig whose result is
                // itself a Payload gets a fresh UUID as both its identifier and its UUID, while
                // getters returning anything else, such as getClass, are skipped.
                Method[] methods = MobileConfig.class.getMethods();
                for (Method method : methods) {
                    if (!method.getName().startsWith("get")) {
                        continue;
                    }
                    // A failure for one getter, such as one that needs arguments, is logged and
                    // the loop moves on, so the file is still written with the other payloads
                    // rewritten.
                    try {
                        Object object = method.invoke(mobileConfig, (Object[]) null);
                        if (!(object instanceof Payload)) {
                            continue;
                        }
                        // Drawn anew for each payload, separate from the top-level UUID set above.
                        String uuid = UUID.randomUUID().toString();

                        Method methodToInvoke = object.getClass().getMethod("setPayloadIdentifier", String.class);
                        if (methodToInvoke != null) {
                            methodToInvoke.invoke(object, uuid);
                        }

                        methodToInvoke = object.getClass().getMethod("setPayloadUUID", String.class);
                        if (methodToInvoke != null) {
                            methodToInvoke.invoke(object, uuid);
                        }
                    } catch (Exception e) {
                        logger.error("could not update UUID for:" + method, e);
                    }
                }

                // The rewritten plist is encoded as UTF-8 and stored as name plus ".mobileconfig",
                // e.g. "Copy of Wifi.mobileconfig" for an original named "Wifi".
                byte[] profileData = mobileConfig.toPlist().getBytes("UTF-8");
                bis = new ByteArrayInputStream(profileData);

                mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, duplicate.getName() + ".mobileconfig", "application/x-apple-aspen-config", encryptionKey,
                        initVector);

            } else {
                // create JSON of profile
                bis = new ByteArrayInputStream(data);
                // data is already decrypted, so it is only re-encrypted with the target key,
                // without parsing.
                mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, duplicate.getName() + ".json", "application/json", encryptionKey, initVector);
            }
            mdmFile.setInsertedBy(modifier);
            duplicate.setMdmFile(mdmFile);
        } catch (Exception e) {
            logger.error("could not duplicate profile: ", e);
            // The declared checked exceptions and runtime exceptions are rethrown unchanged; any
            // other checked exception is wrapped in an IOException, and in every case the
            // duplicate is left unpersisted.
            if (e instanceof NoSuchAlgorithmException) {
                throw (NoSuchAlgorithmException) e;
            }
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            if (e instanceof EncryptionException) {
                throw (EncryptionException) e;
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new IOException("could not duplicate profile", e);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(bis);
            // Zeroing runs on success and failure alike, after both streams are closed.
            Arrays.fill(decryptionKey, (byte) 0);
            Arrays.fill(encryptionKey, (byte) 0);
        }
        duplicate.setRevision(0L);
        // Computed once every field and the file are set, just before the duplicate is persisted.
        duplicate.setChecksum(ManagedObjectUtils.calculateObjectChecksum(duplicate));

        em.persist(duplicate);
        // Unlike save, this passes the modifier along to the revision record.
        managedObjectHandlerBean.createPersistRevision(duplicate, modifier);

        return duplicate;
    }

    /**
     * Returns all iOS profiles of a customer that have one of the given types.
     *
     * @param customerId
     * @param types
     * @return
     * @throws PersistenceOperationException
     */
    public List<IosProfile> listByType(Long customerId, List<IosProfileType> types)
            throws PersistenceOperationException, ConcurrentModificationException {
        // Binds the whole types list to one parameter; the result holds the customer's profiles of
        // any listed type.
        TypedQuery<IosProfile> tq = em.createNamedQuery("IosProfile.select_all_for_customer_by_type", IosProfile.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", types);

        return tq.getResultList();
    }

}
