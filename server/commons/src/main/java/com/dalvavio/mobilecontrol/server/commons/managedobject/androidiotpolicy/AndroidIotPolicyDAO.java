/*
 * Stateless EJB data access object for AndroidIotPolicy. The generic operations live in
 * AbstractProfileDAO, which this class configures through the hooks at the end: the entity class,
 * managed object type and named query names. Every call passes through two interceptors. The only
 * logic of its own is duplicate. It loads the original, builds a copy assigned to the requesting
 * customer, decrypts the policy XML with the original owner's key, gives it fresh identifiers, and
 * re-encrypts it with the target customer's key. It then stores the result along with an S3 object
 * and a first revision.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.androidiotpolicy;

import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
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
import java.util.Iterator;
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
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * The class-level NOT_SUPPORTED setting runs methods outside a transaction unless a method
 * overrides it, as duplicate does.
 */
@Stateless
@LocalBean
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors ( { DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class })
public class AndroidIotPolicyDAO extends AbstractProfileDAO<AndroidIotPolicy> {

	private static final Logger LOGGER_SUB = Logger.getLogger(AndroidIotPolicyDAO.class);

	@Inject
	private MdmSystemConfiguration mdmSystemConfiguration;

	@Inject
	private SystemProperties systemProperties;

	// REQUIRES_NEW runs the persist and the revision creation in their own transaction, apart from
	// any transaction the caller holds.
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public AndroidIotPolicy duplicate(Long managedObjectId, Long customerId, String modifier) throws NoSuchAlgorithmException, EncryptionException {

		// Fails to find policies not assigned to customerId. The join loads the properties map so
		// the copy loop below can read it.
		AndroidIotPolicy original = getByManagedObjectIdAndCustomerIdInAssignedCustomers(managedObjectId, customerId, false, false, ManagedObject_.managedObjectProperties);
		// getReference returns a proxy without loading the customer row, which is enough for
		// setting relations.
		Customer customer = em.getReference(Customer.class, customerId);

		// ASSEMBLE COPY

		AndroidIotPolicy copy = new AndroidIotPolicy();
		// For example, "Sensors" becomes "Copy of Sensors".
		copy.setName("Copy of " + original.getName());
		// One UUID serves as both the entity identifier and the XML profile's identifier and uuid,
		// so the two stay in step.
		String identifier = UUID.randomUUID().toString();
		copy.setAndroidIotPolicyIdentifier(identifier);
		copy.setCustomer(customer);
		copy.setDescription(original.getDescription());
		copy.setManagedObjectType(original.getManagedObjectType());
		copy.setVersion(original.getVersion());
		copy.setInsertedBy(modifier);
		// Runs only after name and version are set, because the uniqueness query matches on both
		// within the customer's assigned policies.
		validateUniqueness(copy, AndroidIotPolicy.NQ_SELECT_POLICIES_BY_NAME_VERSION);

		// The copy is assigned only to the requesting customer, not to the original's assignment
		// set.
		Set<Customer> assignedCustomers = new HashSet<>();
		assignedCustomers.add(customer);
		copy.setAssignedCustomers(assignedCustomers);

		// Copy Properties from orginal
		if (original.getManagedObjectProperties() != null) {
			// Copies each value by key through setProperty instead of reusing the original's
			// ManagedObjectProperty objects.
			Iterator<Map.Entry<String, ManagedObjectProperty>> iterator = original.getManagedObjectProperties().entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, ManagedObjectProperty> prop = iterator.next();
				copy.setProperty(prop.getKey(), prop.getValue().getValue());
			}
		}

		MdmFileInputStream mdmFileIn = null;
		ByteArrayOutputStream out = null;
		ByteArrayInputStream bis = null;
		// Two keys are needed: the original's owning customer's key to decrypt, and the target
		// customer's key to encrypt. They differ when the original belongs to another customer and
		// reached this one by assignment.
		byte[] keyBytes = mdmSystemConfiguration.generateCustomerSpecificKey(original.getCustomer().getCustomerId());
		byte[] keyBytesNew = mdmSystemConfiguration.generateCustomerSpecificKey(customerId);

		try {
			// GET BYTE ARRAY FROM MDMFILEINUPTSTREAM
			mdmFileIn = new MdmFileInputStream(original.getCustomer(), original.getMdmFile(), keyBytes);
			// Reads the whole decrypted file into memory before parsing.
			byte[] content = IOUtils.toByteArray(mdmFileIn);
			
			// CREATE NEW MDMFILE FROM ORGINAL CONTENT
			Serializer serializer = new Persister();
			MdmFile mdmFileNew = null;

			SMCProfile profile = null;
			// For example, name "Copy of Sensors" with version "2" gives "Copy of Sensors (2)".
			String copyXmlProfileName = copy.getName() + " (" + copy.getVersion() + ")";
		
			profile = serializer.read(SMCProfile.class, new ByteArrayInputStream(content));
			profile.setName(copyXmlProfileName);
			profile.setIdentifier(identifier);
			profile.setUuid(identifier);
			// Gives each section a new UUID so none is shared with the original profile.
			for (ProfileSection ps : profile.getProfileSections()) {
				ps.setUuid(UUID.randomUUID().toString());
			}
			
			out = new ByteArrayOutputStream();
			serializer.write(profile, out);
			bis = new ByteArrayInputStream(out.toByteArray());
			// Re-encrypts the rewritten XML with the target customer's key. The file name is the
			// copy's name plus ".androidiotpolicy".
			mdmFileNew = MdmFileUtilities.getMdmFileFromInputStream(bis, copy.getName() + ".androidiotpolicy", "application/xml", keyBytesNew, systemProperties.isCentralBackend());
			
			mdmFileNew.setInsertedBy(modifier);
			copy.setMdmFile(mdmFileNew);
			
			//Copy S3 Object
			s3ObjectDAO.saveS3ObjectFromManagedObject(copy);

		}
		catch (Exception e) {
			// Any failure here, whether in parsing, stream reading, encryption or the S3 save, is
			// logged and rethrown as an unchecked IllegalStateException with the cause attached.
			LOGGER_SUB.error("could not duplicate profile", e);
			throw new IllegalStateException("could not duplicate profile", e);
		}
		finally {
			// Runs on success and on failure. It closes the streams and zeroes both key arrays so
			// the key bytes do not stay in memory.
			IOUtils.closeQuietly(mdmFileIn);
			IOUtils.closeQuietly(bis);
			Arrays.fill(keyBytes, (byte) 0);
			Arrays.fill(keyBytesNew, (byte) 0);
		}

		// The checksum is computed last, after every field including the new file is set, so it
		// reflects the stored state. Persisting cascades to the new MdmFile, and the revision is
		// created only once the copy is persisted.
		copy.setRevision(0l);
		copy.setChecksum(ManagedObjectUtils.calculateObjectChecksum(copy));
		em.persist(copy);
		managedObjectHandlerBean.createPersistRevision(copy, modifier);
		return copy;
	}

	// These hooks tell AbstractProfileDAO which entity class, named queries and managed object
	// type to use.
	@Override
	protected Class<AndroidIotPolicy> getType() {
		return AndroidIotPolicy.class;
	}

	@Override
	protected String getSingleObjectQuery() {
		return AndroidIotPolicy.NQ_GET;
	}

	@Override
	protected String getListQuery() {
		return AndroidIotPolicy.NQ_SELECT_ALL_FOR_CUSTOMER;
	}

	@Override
	protected ManagedObjectType getManagedObjectType() {
		return ManagedObjectType.androidIotPolicy;
	}

	@Override
	protected String getSingleOwnedObjectQuery() {
		return AndroidIotPolicy.NQ_GET_OWNED;
	}

	@Override
	protected String getQueryForUniquenessValidation() {
		// The same query that duplicate passes explicitly to validateUniqueness.
		return AndroidIotPolicy.NQ_SELECT_POLICIES_BY_NAME_VERSION;
	}
}
