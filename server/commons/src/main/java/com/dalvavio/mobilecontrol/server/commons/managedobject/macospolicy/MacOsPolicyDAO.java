/*
 * Data access for MacOsPolicy: AbstractProfileDAO does the generic work and takes its entity
 * class, type and named queries from the hooks overridden here. This class adds duplication of a
 * policy into a customer and a listing of ids with policy identifiers. Methods run outside a
 * transaction by default, but duplicate starts its own, so its persist and the revision record are
 * committed together regardless of the caller. Both interceptors wrap every business method.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy;

import com.dalvavio.mobilecontrol.server.commons.centralexport.ObjectIdNameDTO;
import javax.persistence.TypedQuery;
import java.util.Collections;
import java.util.List;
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
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;

/**
 * <P>DAO class for macOS policies.
 */
@Stateless
@LocalBean
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class})
public class MacOsPolicyDAO extends AbstractProfileDAO<MacOsPolicy> implements ProfileDAO<MacOsPolicy> {

    private static final Logger LOGGER_SUB = Logger.getLogger(MacOsPolicyDAO.class);

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    @Inject
    private SystemProperties systemProperties;

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @Override
    public MacOsPolicy duplicate(Long originalMacOsPolicyId, Long customerId, String modifier) throws NoSuchAlgorithmException, IOException, EncryptionException {

        // The original is looked up among the policies assigned to customerId, with its properties
        // fetched, so the caller's customer can be an assignee rather than the owner.
        MacOsPolicy original = this.getByManagedObjectIdAndCustomerIdInAssignedCustomers(originalMacOsPolicyId, customerId, false, false, ManagedObject_.managedObjectProperties);
        // getReference yields a proxy for the customer without loading its row.
        Customer customer = em.getReference(Customer.class, customerId);
        MacOsPolicy duplicate = new MacOsPolicy();

        // For example, "Office" becomes "Copy of Office", which the uniqueness check below then
        // tests.
        duplicate.setName("Copy of " + original.getName());
        duplicate.setCustomer(customer);
        duplicate.setDescription(original.getDescription());
        duplicate.setManagedObjectType(original.getManagedObjectType());
        duplicate.setVersion(original.getVersion());
        duplicate.setInsertedBy(modifier);
        duplicate.setInsertDate(new Date());
        duplicate.setInsertedBy(modifier);

        // Tests the copy's name and version against the target customer's policies before any
        // payload work starts.
        super.validateUniqueness(duplicate, MacOsPolicy.NQ_GET_BY_NAME_VERSION);

        // add assigned customers
        Set<Customer> customers = new HashSet<>();
        // The copy is assigned only to the target customer, not to any other customer the original
        // was assigned to.
        customers.add(customer);
        duplicate.setAssignedCustomers(customers);

        // Create new Properties
        if (original.getManagedObjectProperties() != null) {
            for (Map.Entry<String, ManagedObjectProperty> prop : original.getManagedObjectProperties().entrySet()) {
                // Only each property's value is carried over, under the same key.
                duplicate.setProperty(prop.getKey(), prop.getValue().getValue());
            }
        }

        MdmFileInputStream in = null;
        ByteArrayInputStream bis = null;

        // The payload is read with the owner's key and written with the target's key; for example,
        // copying a policy owned by customer 5 into customer 7 decrypts with the key of 5 and
        // encrypts with the key of 7.
        byte[] decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(original.getCustomer().getCustomerId());
        byte[] encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(customerId);

        try {
            // The payload is copied as it is; only the key it is encrypted with changes.
            in = new MdmFileInputStream(original.getCustomer(), original.getMdmFile(), decryptionKey);
            byte[] data = IOUtils.toByteArray(in);
            duplicate.setMacOsPolicyIdentifier(original.getMacOsPolicyIdentifier());
            duplicate.setMacOsPolicyType(original.getMacOsPolicyType());

            // save duplicate profile payload
            bis = new ByteArrayInputStream(data);

            // The file is named after the copy, e.g. "Copy of Office.mobileconfig", and
            // encrypted with the target customer's key.
            MdmFile mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, duplicate.getName()
                    + ".mobileconfig", "application/x-apple-aspen-config",
                    encryptionKey, systemProperties.isCentralBackend());
            mdmFile.setInsertedBy(modifier);
            duplicate.setMdmFile(mdmFile);

            // Stores the new file through s3ObjectDAO before the policy is persisted.
            s3ObjectDAO.saveS3ObjectFromManagedObject(duplicate);
        } catch (Exception e) {
            // Any failure while reading, re-encrypting or storing is logged and rethrown as
            // IOException, so the policy is never persisted without a payload.
            LOGGER_SUB.error("could not duplicate profile: ", e);
            throw new IOException("could not duplicate profile", e);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(bis);
            // The key bytes are overwritten with zeros whether or not the copy succeeded, so these
            // arrays keep no key after the call.
            Arrays.fill(decryptionKey, (byte) 0);
            Arrays.fill(encryptionKey, (byte) 0);
        }

        // The copy starts at revision 0; the checksum is computed only after name, properties and
        // file are set.
        duplicate.setRevision(0L);
        duplicate.setChecksum(ManagedObjectUtils.calculateObjectChecksum(duplicate));

        this.em.persist(duplicate);

        // Records the first revision of the copy in the same new transaction as the persist.
        this.managedObjectHandlerBean.createPersistRevision(duplicate, modifier);

        return duplicate;
    }

    @Override
    protected Class<MacOsPolicy> getType() {
        return MacOsPolicy.class;
    }

    @Override
    protected String getSingleObjectQuery() {
        return MacOsPolicy.NQ_GET;
    }

    @Override
    protected String getListQuery() {
        return MacOsPolicy.NQ_SELECT_ALL_FOR_CUSTOMER;
    }

    @Override
    protected ManagedObjectType getManagedObjectType() {
        return ManagedObjectType.macosPolicy;
    }

    @Override
    protected String getSingleOwnedObjectQuery() {
        return MacOsPolicy.NQ_GET_OWNED;
    }

    @Override
    protected String getQueryForUniquenessValidation() {
        return MacOsPolicy.NQ_GET_BY_NAME_VERSION;
    }

    /**
     * Id and profile identifier of the objects of this type assigned to the customer.
     */
    public List<ObjectIdNameDTO> listIdProfileIdentifierByAssignedCustomer(Long customerId) {
        // Constructor expression: the DTO's name slot receives the policy identifier, not the
        // policy name; the join over assignedCustomers keeps only policies assigned to customerId.
        TypedQuery<ObjectIdNameDTO> tq = em.createQuery("select new com.dalvavio.mobilecontrol.server.commons.centralexport.ObjectIdNameDTO(p.managedObjectId, p.macOsPolicyIdentifier)"
                + " from MacOsPolicy p join p.assignedCustomers ac where ac.customerId=:param1", ObjectIdNameDTO.class);
        tq.setParameter("param1", customerId);
        return tq.getResultList();
    }
}
