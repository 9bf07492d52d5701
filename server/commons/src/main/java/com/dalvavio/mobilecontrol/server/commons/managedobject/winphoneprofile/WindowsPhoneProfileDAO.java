/*
 * Stateless data-access bean for Windows Phone profiles; it supplies the entity type,
 * managed-object type and WindowsPhoneProfile named-query names that AbstractProfileDAO works
 * with. Its own logic is duplicate, which copies a profile for a customer. It copies the name,
 * metadata and property values, then decrypts the original's stored configuration with the
 * original owner's key. Every payload found gets a fresh UUID, the configuration is re-encrypted
 * under the target customer's key, and the copy is persisted with a first revision record.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.winphoneprofile;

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
import com.dalvavio.mobilecontrol.server.commons.platformconfig.windows.winphone.WindowsPhoneConfig;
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
 * NOT_SUPPORTED at class level makes methods run outside a transaction unless they declare
 * otherwise, and both interceptors wrap every business method call.
 */
@Stateless
@LocalBean
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class,
        DaoExceptionInterceptor.class })
public class WindowsPhoneProfileDAO extends AbstractProfileDAO<WindowsPhoneProfile>
        implements ProfileDAO<WindowsPhoneProfile> {

    private final static Logger LOGGER_SUB = Logger.getLogger(WindowsPhoneProfileDAO.class);

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;
    @Inject
    private SystemProperties systemProperties;

    @Override
    protected Class<WindowsPhoneProfile> getType() {
        return WindowsPhoneProfile.class;
    }

    // REQUIRES_NEW gives the copy its own transaction, separate from any transaction of the
    // caller, covering the persist and the revision record.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public WindowsPhoneProfile duplicate(Long originalWinPhoneProfileId, Long customerId, String modifier)
            throws NoSuchAlgorithmException, IOException, EncryptionException{
        WindowsPhoneProfile original =
                getByManagedObjectIdAndCustomerIdInAssignedCustomers(originalWinPhoneProfileId,
                                                                               customerId, false, false,
                                                                               ManagedObject_.managedObjectProperties);
        // getReference gives a customer reference without reading the row; this customer becomes
        // both owner and only assigned customer of the copy.
        Customer customer = em.getReference(Customer.class, customerId);
        WindowsPhoneProfile duplicate = new WindowsPhoneProfile();
        // A profile named "Office" becomes "Copy of Office" with the same version, which is the
        // pair the uniqueness check below tests.
        duplicate.setName("Copy of " + original.getName());
        duplicate.setCustomer(customer);
        duplicate.setDescription(original.getDescription());
        duplicate.setManagedObjectType(original.getManagedObjectType());
        duplicate.setVersion(original.getVersion());
        duplicate.setInsertedBy(modifier);
        duplicate.setInsertDate(new Date());
        duplicate.setInsertedBy(modifier);

        // Checked before any file is read, so a name and version clash is found before decryption
        // work starts.
        validateUniqueness(duplicate, WindowsPhoneProfile.NQ_GET_BY_NAME_VERSION);

        Set<Customer> customers = new HashSet<>();
        customers.add(customer);
        duplicate.setAssignedCustomers(customers);

        // duplicate properties
        if (original.getManagedObjectProperties() != null) {
            for (Map.Entry<String, ManagedObjectProperty> prop : original
                    .getManagedObjectProperties().entrySet()) {
                // Only each property's value is passed on, not the original's
                // ManagedObjectProperty object.
                duplicate.setProperty(prop.getKey(), prop.getValue().getValue());
            }
        }

        // copy mdmfile
        MdmFileInputStream in = null;
        ByteArrayInputStream bis = null;
        // The file is read with the original owner's key and written with the target customer's
        // key: a profile owned by customer 5 copied for customer 7 is decrypted with key 5 and
        // re-encrypted with key 7.
        byte[] decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(original.getCustomer()
                                                                                          .getCustomerId());
        byte[] encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(customerId);
        try {
            in = new MdmFileInputStream(original.getCustomer(), original.getMdmFile(), decryptionKey);
            byte[] data = IOUtils.toByteArray(in);
            // The stored bytes are read as UTF-8 XML and parsed, so the UUIDs can be replaced
            // before the configuration is written back.
            WindowsPhoneConfig config = WindowsPhoneConfig.fromXml(new String(data, StandardCharsets.UTF_8));
            config.setPayloadUUID(UUID.randomUUID().toString());

            // getMethods lists all public getters, inherited ones included; List-returning getters
            // have each Payload element renewed, Payload-typed getters have the returned object
            // renewed, and others such as getClass match neither branch.
            Method[] methods = WindowsPhoneConfig.class.getMethods();
            for (Method method : methods) {
                if (method.getName().startsWith("get")) {
                    try {
                        Object returnType = method.getReturnType();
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
                        }
                        else if (Payload.class.isAssignableFrom((Class) returnType)) {
                            Object object = method.invoke(config);
                            if(object != null){
                                setNewPayloadUUID((Payload) object);
                            }
                        }
                    }
                    catch (Exception e) {
                        // A failing getter is logged and skipped, so the remaining payloads still
                        // get new UUIDs.
                        LOGGER_SUB.error("could not update UUID for:" + method, e);
                    }
                }
            }

            byte[] profileData = WindowsPhoneConfig.toXml(config).getBytes(StandardCharsets.UTF_8);
            bis = new ByteArrayInputStream(profileData);

            // The new file is named after the copy, for example "Copy of
            // Office.windowsphoneconfig", and stored encrypted with the target customer's key.
            MdmFile mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, duplicate.getName()
                            + ".windowsphoneconfig", "application/xml", encryptionKey, systemProperties.isCentralBackend());
            mdmFile.setInsertedBy(modifier);
            duplicate.setMdmFile(mdmFile);
            s3ObjectDAO.saveS3ObjectFromManagedObject(duplicate);
        }
        catch (Exception e) {
            // Any failure while copying the file, parse errors included, is rethrown as
            // IOException before the copy is persisted.
            LOGGER_SUB.error("could not duplicate profile: ", e);
            throw new IOException("could not duplicate profile", e);
        }
        finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(bis);
            // Key bytes are overwritten with zeros whether or not the copy succeeded, so they do
            // not stay in the arrays after use.
            Arrays.fill(decryptionKey, (byte)0);
            Arrays.fill(encryptionKey, (byte)0);
        }

        // The checksum is computed only after the file and properties are set, so it covers the
        // complete copy.
        duplicate.setRevision(0L);
        duplicate.setChecksum(ManagedObjectUtils.calculateObjectChecksum(duplicate));

        em.persist(duplicate);
        // The first revision is created from the copy only after it is persisted.
        managedObjectHandlerBean.createPersistRevision(duplicate, modifier);
        return duplicate;
    }

    // A new random UUID on each call gives every payload an id that differs from the original's.
    private void setNewPayloadUUID(Payload payload) {
        payload.setPayloadUUID(UUID.randomUUID().toString());
    }

    // This and the following overrides supply the named-query names and type that the inherited
    // lookups and uniqueness check run with.
    @Override
    protected String getSingleObjectQuery() {
        return WindowsPhoneProfile.NQ_GET;
    }

    @Override
    protected String getListQuery() {
        return WindowsPhoneProfile.NQ_SELECT_ALL_FOR_CUSTOMER;
    }

    @Override
    protected ManagedObjectType getManagedObjectType() {
        return ManagedObjectType.winphoneProfile;
    }

    @Override
    protected String getSingleOwnedObjectQuery() {
        return WindowsPhoneProfile.NQ_GET_OWNED;
    }

    @Override
    protected String getQueryForUniquenessValidation() {
        return WindowsPhoneProfile.NQ_GET_BY_NAME_VERSION;
    }
}
