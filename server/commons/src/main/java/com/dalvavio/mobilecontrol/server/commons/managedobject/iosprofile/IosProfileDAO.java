/*
 * Stores, lists, checks and copies iOS profiles, building on AbstractProfileDAO, whose generic
 * lookups use the named queries that the protected getters return. Calls run without a transaction
 * unless a method asks for a new one, as duplicate and the PerAppVpnInfo listing do. duplicate
 * builds a copy with a fresh identifier and checks its uniqueness. It then decrypts the original's
 * file with a key derived for the owning customer, rewrites the payload identifiers for plist
 * types, and encrypts the result with the target customer's key. Finally it stores the file
 * content on S3, persists the copy and records its first revision.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile;

import com.dalvavio.mobilecontrol.server.commons.centralexport.ObjectIdNameDTO;
import java.util.Collections;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.AbstractProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectProperty;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject_;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Payload;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.NonUniqueResultException;
import javax.persistence.TypedQuery;

import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;

/**
 * The Class IosProfileDAO.
 */
@Stateless
@LocalBean
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class})
public class IosProfileDAO extends AbstractProfileDAO<IosProfile> {

    /**
     * Logger for class IosProfileDAO.
     */
    private static final Logger LOGGER_SUB = Logger.getLogger(IosProfileDAO.class);

    // Derives the per-customer byte keys used to decrypt stored profile files and to encrypt new
    // ones.
    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    /**
     * Reference for the properties.
     */
    @Inject
    private SystemProperties systemProperties;

    // Runs the inherited name/version check first, then checks the profile identifier within the
    // customer. A hit throws JPA's unchecked NonUniqueResultException rather than the declared
    // NonUniqueException.
    @Override
    public void validateUniqueness(final IosProfile managedObject, final String nqName) throws PersistenceOperationException, NonUniqueException {
        super.validateUniqueness(managedObject, nqName);
        // Only new objects, with no id yet, get the identifier check, so saving an existing
        // profile never matches itself.
        if (managedObject.getManagedObjectId() == null) {
            final TypedQuery<IosProfile> checkQuery = em.createNamedQuery(IosProfile.NQ_GET_BY_PROFILE_ID, IosProfile.class);
            checkQuery.setParameter("param1", managedObject.getIosProfileIdentifier());
            // The customer must already be set, because its id scopes the lookup to objects
            // related to that customer.
            checkQuery.setParameter("param2", managedObject.getCustomer().getCustomerId());
            final List<IosProfile> checkResult = checkQuery.getResultList();
            if (checkResult != null && !checkResult.isEmpty()) {
                throw new NonUniqueResultException("an managedObject with this identifier \""
                        + managedObject.getIosProfileIdentifier() + "\" already exists for this customer");
            }
        }
    }

    // Runs in its own new transaction, so the copy and its revision commit apart from any caller
    // transaction.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public IosProfile duplicate(final Long managedObjectId, final Long customerId, final String username) throws NoSuchAlgorithmException, IOException, EncryptionException {

        // find the original profile
        IosProfile original = getByManagedObjectIdAndCustomerIdInAssignedCustomers(managedObjectId, customerId, false, false, ManagedObject_.managedObjectProperties);

        // create new instance
        Customer customer = em.getReference(Customer.class, customerId);
        IosProfile duplicate = new IosProfile();
        // The name gets a prefix and the version is kept, so a second copy of the same profile,
        // both named "Copy of X", fails the name/version check.
        duplicate.setName("Copy of " + original.getName());

        // The same UUID becomes the top-level PayloadUUID and the tail of the identifier, e.g.
        // "com.dalvavio.mobilecontrol." followed by that UUID.
        String randomUUID = UUID.randomUUID().toString();
        String identifier = "com.dalvavio.mobilecontrol." + randomUUID;
        duplicate.setIosProfileIdentifier(identifier);

        // Set before validateUniqueness, which reads the customer id.
        duplicate.setCustomer(customer);
        duplicate.setDescription(original.getDescription());
        duplicate.setManagedObjectType(original.getManagedObjectType());
        duplicate.setVersion(original.getVersion());
        duplicate.setIosProfileType(original.getIosProfileType());
        duplicate.setInsertedBy(username);

        // validate name/version and identifier uniqueness
        validateUniqueness(duplicate, IosProfile.NQ_GET_BY_NAME_VERSION);

        // set profile assigned customers
        Set<Customer> customers = new HashSet<>();
        // The copy is assigned only to the requesting customer, whatever the original was assigned
        // to.
        customers.add(customer);
        duplicate.setAssignedCustomers(customers);

        // Copy profile properties
        if (original.getManagedObjectProperties() != null) {
            for (Map.Entry<String, ManagedObjectProperty> prop: original.getManagedObjectProperties().entrySet()) {
                // Only each property's value is carried over; setProperty builds the copy's own
                // property entries.
                duplicate.setProperty(prop.getKey(), prop.getValue().getValue());
            }
        }

        MdmFileInputStream in = null;
        ByteArrayInputStream bis = null;
        // The original is decrypted with its owner's key, which can differ from customerId when
        // the profile is only assigned to that customer; the copy is encrypted with the requesting
        // customer's key.
        byte[] decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(original.getCustomer().getCustomerId());
        byte[] encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(customerId);
        try {
            IosProfileType iosProfileType = original.getIosProfileType();
            in = new MdmFileInputStream(original.getCustomer(), original.getMdmFile(), decryptionKey);
            final byte[] data = IOUtils.toByteArray(in);
            MdmFile mdmFile = null;
            MobileConfig mobileConfig = null;
            // These three types hold a plist that is parsed and rewritten; every other type is
            // copied byte for byte as a JSON file.
            if (IosProfileType.configuration.equals(iosProfileType) || IosProfileType.importedConfiguration.equals(iosProfileType) ||
                    IosProfileType.provisioning.equals(iosProfileType)) {
                mobileConfig = MobileConfig.fromPlist(data);
                mobileConfig.setPayloadUUID(randomUUID);
                mobileConfig.setPayloadIdentifier(identifier);

                // Calls each public no-argument getter whose name starts with "get". Each result
                // that is a single Payload gets a new random UUID, used as both its identifier and
                // its UUID. Payloads held in collections are not Payload instances and stay
                // unchanged.
                Method[] methods = MobileConfig.class.getMethods();
                for (Method m : methods) {
                    if (m.getName().startsWith("get")) {
                        try {
                            Object object = m.invoke(mobileConfig, (Object[]) null);
                            if (object instanceof Payload) {
                                String uuid = UUID.randomUUID().toString();
                                // getMethod throws NoSuchMethodException instead of returning
                                // null; that exception, like any other here, is logged below and
                                // the loop goes on to the next getter.
                                Method methodToInvoke = object.getClass().getMethod("setPayloadIdentifier", String.class);
                                if (methodToInvoke != null) {
                                    methodToInvoke.invoke(object, uuid);
                                }
                                methodToInvoke = object.getClass().getMethod("setPayloadUUID", String.class);
                                if (methodToInvoke != null) {
                                    methodToInvoke.invoke(object, uuid);
                                }
                            }
                        } catch (Exception ex) {
                            LOGGER_SUB.error("could not update UUID for:" + m, ex);
                        }
                    }
                }
                // Serialized back to text and encoded as UTF-8 before it is stored as a
                // .mobileconfig file named after the copy.
                final byte[] profileData = mobileConfig.toPlist().getBytes(StandardCharsets.UTF_8);
                bis = new ByteArrayInputStream(profileData);
                mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, duplicate.getName() + ".mobileconfig", "application/x-apple-aspen-config",
                        encryptionKey, systemProperties.isCentralBackend());
            } else {
                bis = new ByteArrayInputStream(data);
                // The file name follows the copy's name, so the stored file matches the new name.
                mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, duplicate.getName() + ".json", "application/json", encryptionKey, systemProperties.isCentralBackend());
            }
            mdmFile.setInsertedBy(username);
            // The copy must hold its file before the S3 save below, which reads it from the
            // managed object.
            duplicate.setMdmFile(mdmFile);

            // save filecontent on S3 storage
            s3ObjectDAO.saveS3ObjectFromManagedObject(duplicate);
        } catch (Exception ex) {
            // Failures in this block are logged and rethrown, so no copy is persisted without its
            // mdmFile.
            LOGGER_SUB.error("could not duplicate profile: ", ex);
            // Any failure, including runtime exceptions from S3 or reflection, becomes an
            // IOException before em.persist is reached.
            throw new IOException("could not duplicate profile", ex);
        } finally {
            // closeQuietly accepts null, so this also works when a stream was never opened.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(bis);
            // Both keys are zeroed on success and on failure, so no key bytes outlive this call.
            Arrays.fill(decryptionKey, (byte) 0);
            Arrays.fill(encryptionKey, (byte) 0);
        }

        // save mo and create revision
        duplicate.setRevision(0L);
        // The checksum is taken after the file, properties and revision 0 are set, so it reflects
        // the state being persisted.
        duplicate.setChecksum(ManagedObjectUtils.calculateObjectChecksum(duplicate));
        em.persist(duplicate);
        // The revision is created only after persist, so it refers to the saved copy.
        managedObjectHandlerBean.createPersistRevision(duplicate, username);
        return duplicate;
    }

    /**
     * List {@link IosProfile}s available to a customer by {@link IosProfileType}
     *
     * @param customerId            customer ID
     * @param profileTypesToRequest List of {@link IosProfileType}
     * @return List of {@link IosProfile}s
     * @throws PersistenceOperationException
     */
    public List<IosProfile> listByType(final Long customerId, final List<IosProfileType> profileTypesToRequest) throws PersistenceOperationException {
        // Unlike the default list query, this one does not fetch-join mdmFile.
        TypedQuery<IosProfile> tq = em.createNamedQuery(IosProfile.NQ_SELECT_ALL_FOR_CUSTOMER_BY_TYPE, IosProfile.class);
        tq.setParameter("param1", customerId);
        // The list binds to the IN clause, so only profiles of the given types are returned.
        tq.setParameter("param2", profileTypesToRequest);

        return tq.getResultList();
    }

    /**
     * List Ios Profile mobile configurations for customer,
     * which do not have a Property Key 'PerAppVpnInfo'
     *
     * @param customerId customer id
     * @return list of matching mobile configurations
     * @throws PersistenceOperationException if error occured
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public List<MobileConfig> findAllMobileConfigsByCustomerIdAndPerAppVpnPropertyNotExist(final Long customerId) throws PersistenceOperationException {
        // get the IosProfiles
        TypedQuery<IosProfile> tq = em.createNamedQuery(IosProfile.NQ_SELECT_BY_ASSIGNEDCUSTOMERS_AND_PROPERTY_NOT_EXISTS, IosProfile.class);

        tq.setParameter("param1", customerId);
        // Profiles that already carry a property with this key are excluded by the named query's
        // NOT EXISTS clause.
        tq.setParameter("param2", "PerAppVpnInfo");

        List<IosProfile> profiles;
        try {
            profiles = tq.getResultList();
        } catch (PersistenceOperationException e) {
            // The message is logged at error and the stack trace only at debug, and then the
            // exception is rethrown unchanged.
            LOGGER_SUB.error(String.format("%s: %s", "could not load profile list - database error", e.getMessage()));
            LOGGER_SUB.debug("Stacktrace of caught error", e);
            throw e;
        }

        // read the configuration from the IosProfiles
        List<MobileConfig> result = new LinkedList<>();
        // Provisioning profiles are skipped here, though duplicate parses them as plists too.
        for (IosProfile profile : profiles) {
            // only mobile configurations are relevant
            if (!IosProfileType.configuration.equals(profile.getIosProfileType()) && !IosProfileType.importedConfiguration
                    .equals(profile.getIosProfileType())) {
                continue;
            }

            // load configuration
            byte[] decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(profile.getCustomer().getCustomerId());
            // The key comes from each profile's owning customer, which can differ from customerId
            // since the query matches assigned customers.
            try (MdmFileInputStream in = new MdmFileInputStream(profile.getCustomer(), profile.getMdmFile(), decryptionKey)) {
                byte[] data = IOUtils.toByteArray(in);
                result.add(MobileConfig.fromPlist(data));
            } catch (Exception ex) {
                // A profile whose file cannot be read or parsed is logged and left out, so the
                // result can hold fewer entries than there are matching profiles.
                LOGGER_SUB.error("could not load profile from file \"" + profile.getMdmFile().getFileName() + "\"", ex);
            } finally {
                // Each per-profile key is zeroed whether or not loading succeeded.
                Arrays.fill(decryptionKey, (byte) 0);
            }
        }
        // The named query has no ORDER BY, so the order follows whatever the database returns.
        return result;
    }

    /**
     * gets the managed object class
     *
     * @return the managed object class
     */
    @Override
    protected Class<IosProfile> getType() {
        // Tells the generic base class which entity it loads and persists.
        return IosProfile.class;
    }

    /**
     * gets the NQ name for getting a Single Object
     *
     * @return the query
     */
    @Override
    protected String getSingleObjectQuery() {
        // Lookup by id, limited to objects related to the customer through
        // ManagedObjectCustomerRel.
        return IosProfile.NQ_GET;
    }

    /**
     * gets the NQ name for listing objects
     *
     * @return the query
     */
    @Override
    protected String getListQuery() {
        // This query fetch-joins mdmFile and orders by name.
        return IosProfile.NQ_SELECT_ALL_FOR_CUSTOMER;
    }

    /**
     * get managed object type as constant value
     *
     * @return the managed object type
     */
    @Override
    protected ManagedObjectType getManagedObjectType() {
        // Must match the type that the IosProfile constructor sets.
        return ManagedObjectType.iosProfile;
    }

    /**
     * gets the NQ name for getting a Single Owned Object
     *
     * @return the query
     */
    @Override
    protected String getSingleOwnedObjectQuery() {
        // Unlike NQ_GET, this matches only profiles whose owning customer is the given one, not
        // ones merely related to it.
        return IosProfile.NQ_GET_OWNED;
    }

    /**
     * gets the NQ name for the duplicate profile uniqueness validation
     *
     * @return the query
     */
    @Override
    protected String getQueryForUniquenessValidation() {
        // The same name/version query that duplicate passes to validateUniqueness explicitly.
        return IosProfile.NQ_GET_BY_NAME_VERSION;
    }

    /**
     * Id and profile identifier of the objects of this type assigned to the customer.
     */
    public List<ObjectIdNameDTO> listIdProfileIdentifierByAssignedCustomer(Long customerId) {
        // Builds ObjectIdNameDTOs directly in JPQL, with the profile identifier placed in the name
        // slot. The inner join on assignedCustomers drops profiles with no assignment to this
        // customer.
        TypedQuery<ObjectIdNameDTO> tq = em.createQuery("select new com.dalvavio.mobilecontrol.server.commons.centralexport.ObjectIdNameDTO(p.managedObjectId, p.iosProfileIdentifier)"
                + " from IosProfile p join p.assignedCustomers ac where ac.customerId=:param1", ObjectIdNameDTO.class);
        tq.setParameter("param1", customerId);
        return tq.getResultList();
    }
}
