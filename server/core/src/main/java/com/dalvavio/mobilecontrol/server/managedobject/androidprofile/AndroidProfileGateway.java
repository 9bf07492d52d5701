/*
 * Stores and looks up Android profiles for customers through a container-managed extended
 * persistence context that lives as long as this stateful bean, and copies whole profiles
 * including their stored file. save inserts or updates a profile and then records a revision
 * through the handler bean. duplicate builds a new profile for a target customer and rewrites or
 * copies the original's file under that customer's key. It then persists the copy and records its
 * first revision. save and duplicate each start a new transaction, while the other methods run
 * without one, and destroy clears the persistence context when the bean is removed.
 */
package com.dalvavio.mobilecontrol.server.managedobject.androidprofile;

import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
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
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.TypedQuery;

import org.apache.poi.util.IOUtils;
import org.jboss.logging.Logger;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Gateway Bean for the 'android' profile domain object
 */
@Stateful
@LocalBean
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class,
        GatewayExceptionInterceptor.class})
public class AndroidProfileGateway
        extends AbstractManagedObjectGateway<AndroidProfile>
        implements ProfileGatewayInterface<AndroidProfile>, Serializable {
    private static final long serialVersionUID = 6960452939183852969L;

    // Standard injected instance fields ------------------------------------------------------------------------------
    @Inject
    private Logger logger;

    // Supplies the customer-specific keys and the AES init vector that duplicate uses to decrypt
    // and re-encrypt profile files.
    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    // Constructor:
    public AndroidProfileGateway() {
        super();
    }

    // Setter injection for injected instances ------------------------------------------------------------------------
    @PersistenceContext(type = PersistenceContextType.EXTENDED)
    public void setEm(EntityManager em) {
        // The context is extended, so entities loaded here stay managed across calls to this
        // stateful bean until destroy clears it.
        this.em = em;
    }

    @Inject
    public void setManagedObjectHandlerBean(ManagedObjectHandlerBean managedObjectHandlerBean) {
        this.managedObjectHandlerBean = managedObjectHandlerBean;
    }

    // Profile specific methods ---------------------------------------------------------------------------------------
    // -> none <-

    // Standard methods -----------------------------------------------------------------------------------------------
    @Override
    public void validateUniqueness(AndroidProfile androidProfile) {
        // Checks the profile through the named query that selects profiles by name and version;
        // save and duplicate run the same check themselves.
        this.validateUniqueness(this.em, androidProfile, AndroidProfile.class,
                "AndroidProfile.select_profiles_by_name_version");
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @Override
    public void save(AndroidProfile androidProfile, String modifier) {
        this.validateUniqueness(this.em, androidProfile, AndroidProfile.class,
                "AndroidProfile.select_profiles_by_name_version");

        // A null id means the profile was never persisted, so it is inserted; any other profile is
        // treated as an existing row and updated.
        if (androidProfile.getManagedObjectId() == null) {
            // Insert new profile
            this.logger.info("save new " + androidProfile);

            // set revision to 0 because we create a revision entry via createPersistRevision after
            // the persist to ensure that each profile object has a revision entry representing
            // it's current state
            androidProfile.setRevision(0L);

            // save object
            androidProfile.setInsertedBy(modifier);
            // Persist must come before createPersistRevision so that the revision entry is made
            // for a profile already handed to the persistence context.
            this.em.persist(androidProfile);

            // create revision
            this.managedObjectHandlerBean.createPersistRevision(androidProfile);

        } else {
            // Update existing profile
            this.logger.info("update " + androidProfile);

            // Validate member constraint
            this.validateUpdateManagedObject(androidProfile);

            // update profile
            androidProfile.setUpdatedBy(modifier);
            // Modifier and date are set before the revision is raised, so createUpdateRevision
            // sees them along with the new number.
            androidProfile.setUpdateDate(new Date());

            // increment revision and create revision entry
            androidProfile.setRevision(androidProfile.getRevision() + 1);
            // Example: a profile at revision 4 goes to revision 5, and createUpdateRevision is
            // called with 5 already set.
            this.managedObjectHandlerBean.createUpdateRevision(androidProfile);
        }
    }

    @Override
    public AndroidProfile find(Long androidProfileId, Long customerId) {
        // param1 is the profile id and param2 the customer id; getSingleResult throws when no row
        // or more than one row matches, so a missing profile surfaces as an exception, not null.
        TypedQuery<AndroidProfile> tq = this.em.createNamedQuery("AndroidProfile.get", AndroidProfile.class);
        tq.setParameter("param1", androidProfileId);
        tq.setParameter("param2", customerId);
        return tq.getSingleResult();
    }

    /**
     * Returns an owned androidProfile (not assigned)
     *
     * @param managedObjectId id of the profile
     * @param customerId      id of the owner (customer)
     * @return AndroidProfile
     */
    public AndroidProfile findOwnedProfile(Long managedObjectId, Long customerId) {
        // Same lookup pattern as find but through the owned-profile query; it likewise throws when
        // no single row matches.
        TypedQuery<AndroidProfile> tq = this.em.createNamedQuery("AndroidProfile.get_owned", AndroidProfile.class);
        tq.setParameter("param1", managedObjectId);
        tq.setParameter("param2", customerId);
        return tq.getSingleResult();
    }

    @Remove
    @Override
    public void destroy() {
        // Detaches every entity held by the extended context before the container removes the
        // bean.
        this.em.clear();
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public AndroidProfile duplicate(AndroidProfile original, Long customerId, String modifier)
            throws NoSuchAlgorithmException, EncryptionException {
        // getReference hands back the customer without necessarily loading it; it becomes both the
        // owner and the only assigned customer of the copy.
        Customer customer = this.em.getReference(Customer.class, customerId);

        AndroidProfile duplicate = new AndroidProfile();
        // Example: an original named "Wifi" at version 3 gives a copy named "Copy of Wifi", and
        // the name written inside its SMC file becomes "Copy of Wifi (3)".
        duplicate.setName("Copy of " + original.getName());

        // A fresh identifier keeps the copy apart from the original; the same value is written
        // into the SMC file below so record and file agree.
        String identifier = UUID.randomUUID().toString();
        duplicate.setAndroidProfileIdentifier(identifier);
        duplicate.setCustomer(customer);
        duplicate.setAndroidProfileType(original.getAndroidProfileType());
        duplicate.setDescription(original.getDescription());
        duplicate.setManagedObjectType(original.getManagedObjectType());
        duplicate.setVersion(original.getVersion());
        duplicate.setInsertedBy(modifier);
        // The check runs once the copy's name and version are set, and before any file is
        // decrypted or written.
        this.validateUniqueness(this.em, duplicate, AndroidProfile.class,
                "AndroidProfile.select_profiles_by_name_version");

        List<Customer> customers = new ArrayList<>();
        customers.add(customer);
        duplicate.setAssignedCustomers(customers);

        // The copy is linked to the same Os objects as the original; no OS entries are cloned.
        for (Os os : original.getOss()) {
            duplicate.addOs(os);
        }

        if (original.getManagedObjectProperties() != null) {
            for (Map.Entry<String, ManagedObjectProperty> prop : original.getManagedObjectProperties().entrySet()) {
                // Each property value is passed to setProperty under its key, rather than reusing
                // the original's property objects.
                duplicate.setProperty(prop.getKey(), prop.getValue().getValue());
            }
        }

        // set mdm file
        MdmFileInputStream in = null;
        ByteArrayOutputStream out = null;
        ByteArrayInputStream bis = null;
        // The original file is decrypted with its owner's key and the copy is encrypted with the
        // target customer's key, so a copy made for another customer is readable under that
        // customer's key.
        byte[] decryptionKey = this.mdmSystemConfiguration.generateCustomerSpecificKey(original.getCustomer().getCustomerId());
        byte[] encryptionKey = this.mdmSystemConfiguration.generateCustomerSpecificKey(customerId);
        try {
            AndroidProfileType androidProfileType = original.getAndroidProfileType();
            // The same init vector is used for both reading and writing.
            byte[] initvector = mdmSystemConfiguration.getAesInitVector();

            // read original mdm file
            in = new MdmFileInputStream(original.getMdmFile(), decryptionKey, initvector);
            // The whole decrypted file is read into memory before it is parsed or copied.
            byte[] data = IOUtils.toByteArray(in);

            Serializer serializer = new Persister();

            MdmFile mdmFile = null;
            SMCProfile loadedProfile = null;

            // name
            String newProfileName = duplicate.getName() + " (" + duplicate.getVersion() + ")";

            // Device and container configurations hold SMC profile XML, which is parsed so its
            // name, identifier and UUIDs can be replaced; every other type is copied byte for byte
            // as JSON.
            if (AndroidProfileType.DEVICE_CONFIGURATION.equals(androidProfileType)
                    || AndroidProfileType.CONTAINER_CONFIGURATION.equals(androidProfileType)) {
                // profile is SMC profile
                loadedProfile = serializer.read(SMCProfile.class, new ByteArrayInputStream(data));

                // set new name
                loadedProfile.setName(newProfileName);

                // set new Identifier
                loadedProfile.setIdentifier(identifier);

                // set new UUIDs
                loadedProfile.setUuid(UUID.randomUUID().toString());
                for (ProfileSection ps : loadedProfile.getProfileSections()) {
                    // Each section also gets a new UUID, so no UUID from the original file is
                    // carried into the copy.
                    ps.setUuid(UUID.randomUUID().toString());
                }

                // write output
                out = new ByteArrayOutputStream();
                serializer.write(loadedProfile, out);
                // The rewritten XML is stored under the copy's name with a .smcprofile extension
                // and an XML content type.
                bis = new ByteArrayInputStream(out.toByteArray());

                // create new mdm file
                mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, duplicate.getName() + ".smcprofile",
                        "application/xml", encryptionKey, initvector);
            } else {
                // profile is act. not an smc profile => just copy it
                bis = new ByteArrayInputStream(data);
                // The bytes stay unchanged and are only re-encrypted with the target customer's
                // key, under a .json name.
                mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, duplicate.getName() + ".json",
                        "application/json", encryptionKey, initvector);
            }

            mdmFile.setInsertedBy(modifier);
            // Both branches assign mdmFile, so it is non-null here; a failure in either branch
            // skips straight to the catch.
            duplicate.setMdmFile(mdmFile);

        } catch (Exception e) {
            // Any failure while copying the file is logged and rethrown, so no duplicate is
            // persisted without its file.
            this.logger.error("could not duplicate profile", e);
            // Exceptions from inside the block reach the caller as IllegalStateException with the
            // cause attached.
            throw new IllegalStateException("could not duplicate profile", e);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(bis);

            // Both key arrays are overwritten with zeros on every path, success or failure, so
            // their contents cannot be used after this block.
            Arrays.fill(decryptionKey, (byte) 0);
            Arrays.fill(encryptionKey, (byte) 0);
        }

        // save duplicate to get an id and a revision
        duplicate.setRevision(0L);
        // The checksum is computed once every field and the file are set, so it covers the copy's
        // final state; revision 0 matches a fresh insert as in save.
        duplicate.setChecksum(ManagedObjectUtils.calculateObjectChecksum(duplicate));
        this.em.persist(duplicate);

        // save persist revision to ensure that each profile object has a revision entry
        // representing it's current state
        this.managedObjectHandlerBean.createPersistRevision(duplicate, modifier);
        // The returned copy is the instance just handed to persist, with its first revision
        // recorded.
        return duplicate;
    }
}
