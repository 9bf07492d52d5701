/*
 * Stateless EJB that gives the generic profile DAO the entity class, query names and managed
 * object type for Android profiles, and adds copying and type-filtered listing. Calls run without
 * a transaction by default. duplicate opens its own new transaction, so the copy, its stored file
 * and its first revision commit or roll back together, whatever the caller's transaction state.
 * duplicate loads the original through the customer's assignments, builds a copy with a fresh UUID
 * identifier, re-encrypts the content under the target customer's key, stores it, then persists
 * the profile and records a revision. Both interceptors wrap every business method.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile;

import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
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
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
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
import javax.persistence.TypedQuery;

import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Stateless
@LocalBean
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class})
public class AndroidProfileDAO extends AbstractProfileDAO<AndroidProfile> {

    private static final Logger LOGGER_SUB = Logger.getLogger(AndroidProfileDAO.class);

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    @Inject
    private SystemProperties systemProperties;


    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public AndroidProfile duplicate(Long id, Long customerId, String modifier) throws NoSuchAlgorithmException, EncryptionException {

        //Load profile
        AndroidProfile orgProfile = getByManagedObjectIdAndCustomerIdInAssignedCustomers(id, customerId, false, false, ManagedObject_.managedObjectProperties);

        // New profile (copy of original)
        Customer customer = em.getReference(Customer.class, customerId);
        AndroidProfile newProfile = new AndroidProfile();
        newProfile.setName("Copy of " + orgProfile.getName());

        //the copy gets a new identifier
        String newIdentifier = UUID.randomUUID().toString();
        // A new random UUID, so the copy never shares its identifier with the original; the same
        // value is also written into SMC-parsed content below.
        newProfile.setAndroidProfileIdentifier(newIdentifier);

        // The copy belongs to the calling customer, who may differ from the original's owner when
        // the original is only assigned to that customer.
        newProfile.setCustomer(customer);
        newProfile.setAndroidProfileType(orgProfile.getAndroidProfileType());
        newProfile.setDescription(orgProfile.getDescription());
        newProfile.setManagedObjectType(orgProfile.getManagedObjectType());
        newProfile.setVersion(orgProfile.getVersion());
        newProfile.setInsertedBy(modifier);
        validateUniqueness(newProfile, AndroidProfile.NQ_SELECT_PROFILES_BY_NAME_VERSION);
        // The copy is assigned only to its owning customer, whatever the original's assignments
        // were.
        Set<Customer> custSet = new HashSet<>();
        custSet.add(customer);
        newProfile.setAssignedCustomers(custSet);
        // copy properties
        if ((orgProfile.getManagedObjectProperties() != null)) {
            for (Map.Entry<String, ManagedObjectProperty> entry : orgProfile.getManagedObjectProperties().entrySet()) {
                // Only each property's value is passed on, so the copy gets its own property
                // entries keyed as in the original.
                newProfile.setProperty(entry.getKey(), entry.getValue().getValue());
            }
        }

        //copy content

        MdmFileInputStream inputStream = null;
        ByteArrayOutputStream os = null;
        ByteArrayInputStream bis = null;
        // The original content is read with its owner's key and the copy is written with the
        // calling customer's key. Both keys are zeroed in the finally block on success and on
        // failure.
        byte[] orgEncryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(orgProfile.getCustomer().getCustomerId());
        byte[] newEncryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(customerId);
        try {
            AndroidProfileType type = orgProfile.getAndroidProfileType();
            inputStream = new MdmFileInputStream(orgProfile.getCustomer(), orgProfile.getMdmFile(), orgEncryptionKey);
            byte[] fileData = org.apache.commons.io.IOUtils.toByteArray(inputStream);
            Serializer serializer = new Persister();
            MdmFile mdmFile = null;
            SMCProfile profile = null;
            // For example "Copy of VPN" with version "1.0" gives "Copy of VPN (1.0)"; this name
            // goes only inside the SMC content.
            String newName = newProfile.getName() + " (" + newProfile.getVersion() + ")";
            // Only these three types are parsed as SMCProfile XML and rewritten. Every other type,
            // including UNKNOWN, is copied byte for byte and stored as a .json file, so its
            // content keeps the original's identifiers.
            if (AndroidProfileType.DEVICE_CONFIGURATION.equals(type)
                    || AndroidProfileType.CONTAINER_CONFIGURATION.equals(type)
                    || AndroidProfileType.ANDROID_FOR_WORK_CONFIGURATION.equals(type)) {
                profile = serializer.read(SMCProfile.class, new ByteArrayInputStream(fileData));
                profile.setName(newName);
                profile.setIdentifier(newIdentifier);
                profile.setUuid(newIdentifier);

                // Each section gets a fresh UUID, so no section in the copy shares a UUID with the
                // original.
                for (ProfileSection p : profile.getProfileSections()) {
                    p.setUuid(UUID.randomUUID().toString());
                }
                os = new ByteArrayOutputStream();
                serializer.write(profile, os);
                bis = new ByteArrayInputStream(os.toByteArray());
                // The file is named after the profile, e.g. "Copy of VPN.smcprofile", and is
                // encrypted with the new customer's key.
                mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, newProfile.getName() + ".smcprofile", "application/xml", newEncryptionKey, systemProperties.isCentralBackend());
            } else {
                bis = new ByteArrayInputStream(fileData);
                mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, newProfile.getName() + ".json", "application/json", newEncryptionKey, systemProperties.isCentralBackend());
            }
            mdmFile.setInsertedBy(modifier);
            newProfile.setMdmFile(mdmFile);
            // The content is stored before the profile is persisted; if storing throws, the catch
            // below aborts the copy.
            s3ObjectDAO.saveS3ObjectFromManagedObject(newProfile);
        } catch (Exception ex) {
            LOGGER_SUB.error("could not duplicate profile", ex);
            throw new IllegalStateException("could not duplicate profile", ex);
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(bis);
            Arrays.fill(orgEncryptionKey, 0, orgEncryptionKey.length, (byte) 0);
            Arrays.fill(newEncryptionKey, 0, newEncryptionKey.length, (byte) 0);
        }

        // The revision starts at 0, and the checksum is computed only after every field and the
        // file are set, so it covers the finished copy.
        newProfile.setRevision(0L);
        newProfile.setChecksum(ManagedObjectUtils.calculateObjectChecksum(newProfile));
        em.persist(newProfile);
        // The revision is created after persist, so it refers to the already-managed copy.
        managedObjectHandlerBean.createPersistRevision(newProfile, modifier);

        return newProfile;
    }

    // Returns the customer's assigned profiles whose type is one of types, sorted by name. param2
    // is bound as a collection for the IN clause, and the file is not fetched with the profiles.
    public List<AndroidProfile> listByType(Long customerId, List<AndroidProfileType> types) throws PersistenceOperationException {
        TypedQuery<AndroidProfile> tq = em.createNamedQuery(AndroidProfile.NQ_SELECT_ALL_FOR_CUSTOMER_BY_TYPE, AndroidProfile.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", types);
        return tq.getResultList();
    }

    // These overrides supply the entity class, query names and type that the generic base DAO uses
    // for its lookups, listing and uniqueness checks.
    @Override
    protected Class<AndroidProfile> getType() {
        return AndroidProfile.class;
    }

    @Override
    protected String getSingleObjectQuery() {
        return AndroidProfile.NQ_GET;
    }

    @Override
    protected String getListQuery() {
        return AndroidProfile.NQ_SELECT_ALL_FOR_CUSTOMER;
    }

    @Override
    protected ManagedObjectType getManagedObjectType() {
        return ManagedObjectType.androidProfile;
    }

    @Override
    protected String getSingleOwnedObjectQuery() {
        return AndroidProfile.NQ_GET_OWNED;
    }

    @Override
    protected String getQueryForUniquenessValidation() {
        return AndroidProfile.NQ_SELECT_PROFILES_BY_NAME_VERSION;
    }
}
