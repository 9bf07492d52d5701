/*
 * Supplies the Windows IoT policy class, query names and managed-object type to
 * AbstractProfileDAO, and implements duplicate. Duplicating loads a policy visible to the target
 * customer, copies its metadata and properties under a new name, decrypts the stored XML payload,
 * gives the config and each nested Payload a fresh UUID, and re-encrypts the result into a new
 * MdmFile handed to s3ObjectDAO. Only then are revision and checksum set, the entity persisted and
 * its first revision created, all inside one new transaction. Calls pass through the debug and DAO
 * exception interceptors.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.windowsiotpolicy;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.AbstractProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectProperty;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject_;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Payload;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.windows.windowsiot.WindowsIotConfig;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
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

import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;

/**
 * <P>DAO class for Windows IoT policies.
 */
@Stateless
@LocalBean
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class})
public class WindowsIotPolicyDAO extends AbstractProfileDAO<WindowsIotPolicy> implements ProfileDAO<WindowsIotPolicy> {

    private static final Logger LOGGER_SUB = Logger.getLogger(WindowsIotPolicyDAO.class);

    // Source of the per-customer keys used to decrypt the source payload and encrypt the copy.
    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    // Only its isCentralBackend flag is used, passed on when the new MdmFile is built.
    @Inject
    private SystemProperties systemProperties;

    // The class default runs outside transactions; this method gets its own, so the copy and its
    // first revision commit together regardless of the caller's transaction.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @Override
    public WindowsIotPolicy duplicate(Long originalWindowsIotPolicyId, Long customerId, String modifier) throws NoSuchAlgorithmException, IOException, EncryptionException {

        // The source only has to be assigned to customerId, not owned by it; the copy is owned by
        // customerId.
        WindowsIotPolicy original = this.getByManagedObjectIdAndCustomerIdInAssignedCustomers(originalWindowsIotPolicyId, customerId, false, false, ManagedObject_.managedObjectProperties);
        // A reference is enough to set owner and assignment, so the customer row is not loaded
        // here.
        Customer customer = em.getReference(Customer.class, customerId);
        WindowsIotPolicy duplicate = new WindowsIotPolicy();

        // For example "Office" becomes "Copy of Office". The version is kept, so
        // validateUniqueness checks the new name with the old version before any file work.
        duplicate.setName("Copy of " + original.getName());
        duplicate.setCustomer(customer);
        duplicate.setDescription(original.getDescription());
        duplicate.setManagedObjectType(original.getManagedObjectType());
        duplicate.setVersion(original.getVersion());
        duplicate.setInsertedBy(modifier);
        duplicate.setInsertDate(new Date());
        duplicate.setInsertedBy(modifier);

        super.validateUniqueness(duplicate, WindowsIotPolicy.NQ_GET_BY_NAME_VERSION);

        // add assigned customers
        Set<Customer> customers = new HashSet<>();
        // The copy is assigned to its owner alone, even when the source is shared with further
        // customers.
        customers.add(customer);
        duplicate.setAssignedCustomers(customers);

        // Create new Properties
        if (original.getManagedObjectProperties() != null) {
            // The properties are available because the load above fetched
            // ManagedObject_.managedObjectProperties; only each key and its value string are
            // passed on through setProperty.
            for (Map.Entry<String, ManagedObjectProperty> prop : original.getManagedObjectProperties().entrySet()) {
                duplicate.setProperty(prop.getKey(), prop.getValue().getValue());
            }
        }

        // Declared outside the try so the finally block can close them; closeQuietly accepts null
        // when a step failed before a stream was opened.
        MdmFileInputStream in = null;
        ByteArrayInputStream bis = null;

        // The payload is decrypted with the source owner's key and re-encrypted with the target
        // customer's, since the two may differ. Both buffers are overwritten in the finally block.
        byte[] decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(original.getCustomer().getCustomerId());
        byte[] encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(customerId);

        try {
            //Read Payload, XML with Profile settings
            in = new MdmFileInputStream(original.getCustomer(), original.getMdmFile(), decryptionKey);
            // The whole decrypted payload is read into memory and parsed as UTF-8 XML on the next
            // line.
            byte[] data = IOUtils.toByteArray(in);
            WindowsIotConfig config = WindowsIotConfig.fromXml(new String(data, StandardCharsets.UTF_8));
            // The top-level config gets its own UUID; the reflection loop below covers the
            // payloads it holds.
            config.setPayloadUUID(UUID.randomUUID().toString());

            // Update UUIDs
            Method[] methods = WindowsIotConfig.class.getMethods();
            // getMethods returns all public methods, inherited ones too; getters such as getClass
            // match neither branch below and are passed over.
            for (Method method : methods) {
                if (method.getName().startsWith("get")) {
                    try {
                        Object returnType = method.getReturnType();
                        // Only a declared return type of exactly List matches; list elements that
                        // are not Payload are skipped, so they keep whatever ids they had.
                        if (List.class.equals(returnType)) {
                            Object object = method.invoke(config);
                            List<Object> payloads = (List<Object>) object;
                            if (payloads != null) {
                                for (Object payload : payloads) {
                                    if (payload instanceof Payload) {
                                        setNewPayloadUUID((Payload) payload);
                                    }
                                }
                            }
                        } else if (Payload.class.isAssignableFrom((Class<?>) returnType)) {
                            Object object = method.invoke(config);
                            if (object != null) {
                                setNewPayloadUUID((Payload) object);
                            }
                        }
                    } catch (Exception e) {
                        LOGGER_SUB.error("could not update UUID for:" + method, e);
                    }
                }
            }

            // save duplicate profile payload
            byte[] profileData = WindowsIotConfig.toXml(config).getBytes(StandardCharsets.UTF_8);
            bis = new ByteArrayInputStream(profileData);

            // The file is named after the copy, e.g. "Copy of Office.windowsiotconfig", and
            // encrypted with the target customer's key.
            MdmFile mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, duplicate.getName()
                    + ".windowsiotconfig", "application/xml",
                    encryptionKey, systemProperties.isCentralBackend());
            mdmFile.setInsertedBy(modifier);
            duplicate.setMdmFile(mdmFile);

            // Any failure in reading, parsing or storing lands in the catch below before the
            // duplicate has been persisted.
            s3ObjectDAO.saveS3ObjectFromManagedObject(duplicate);
        } catch (Exception e) {
            LOGGER_SUB.error("could not duplicate profile: ", e);
            // Every other exception type, runtime ones and EncryptionException included, is
            // wrapped in an IOException, so callers see IOException for any failure in this block.
            throw e instanceof IOException ? (IOException) e : new IOException("could not duplicate profile", e);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(bis);
            Arrays.fill(decryptionKey, (byte) 0);
            Arrays.fill(encryptionKey, (byte) 0);
        }

        // Revision and checksum are set only after the file is attached. The object is persisted
        // before its first revision is created.
        duplicate.setRevision(0L);
        // The checksum sees the final name, properties, file and revision 0, so a field changed
        // after this line would leave it stale.
        duplicate.setChecksum(ManagedObjectUtils.calculateObjectChecksum(duplicate));

        this.em.persist(duplicate);

        this.managedObjectHandlerBean.createPersistRevision(duplicate, modifier);

        return duplicate;
    }

    // Each call draws a new random UUID, so payloads in the copy carry ids of their own instead of
    // the source's.
    private void setNewPayloadUUID(Payload payload) {
        payload.setPayloadUUID(UUID.randomUUID().toString());
    }

    // These hooks let AbstractProfileDAO run its generic load, list and validation logic for this
    // entity type.
    @Override
    protected Class<WindowsIotPolicy> getType() {
        return WindowsIotPolicy.class;
    }

    @Override
    protected String getSingleObjectQuery() {
        return WindowsIotPolicy.NQ_GET;
    }

    @Override
    protected String getListQuery() {
        return WindowsIotPolicy.NQ_SELECT_ALL_FOR_CUSTOMER;
    }

    @Override
    protected ManagedObjectType getManagedObjectType() {
        return ManagedObjectType.windowsIotPolicy;
    }

    @Override
    protected String getSingleOwnedObjectQuery() {
        return WindowsIotPolicy.NQ_GET_OWNED;
    }

    // The same query duplicate passes to validateUniqueness explicitly, so both paths check name
    // and version alike.
    @Override
    protected String getQueryForUniquenessValidation() {
        return WindowsIotPolicy.NQ_GET_BY_NAME_VERSION;
    }
}
