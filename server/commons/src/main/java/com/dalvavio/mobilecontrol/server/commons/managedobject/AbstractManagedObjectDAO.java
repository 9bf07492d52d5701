package com.dalvavio.mobilecontrol.server.commons.managedobject;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.EventHistoryDAO;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectHasAssignedObjectsException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectPartOfTaskBundleException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;
import com.dalvavio.mobilecontrol.server.commons.jpa.ProvidesUniquenessCheck;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.commons.managedobject.manageddocument.ManagedDocument;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.FileSegment;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.s3.S3ObjectDAO;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.NonUniqueResultException;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

/**
 * DAO for all ManagedObjects which provides some standard functions.
 */
public abstract class AbstractManagedObjectDAO<T extends ManagedObject> extends AbstractDAO<T> implements
		ProvidesUniquenessCheck<T> {

	private static final Logger LOGGER = Logger.getLogger(AbstractManagedObjectDAO.class);

	@Inject
	protected ManagedObjectHandlerBean managedObjectHandlerBean;

	@Inject
	protected S3ObjectDAO s3ObjectDAO;

	@Inject
	protected EventHistoryDAO eventHistoryDAO;

	/**
	 * Does the query for getting an single object (getById).
	 * 
	 * @return
	 */
	protected abstract String getSingleObjectQuery();

	/**
	 * Does the query for getting uniqueness.
	 * 
	 * @return
	 */
	protected abstract String getQueryForUniquenessValidation();

	/**
	 * @param id
	 * @param customerId
	 * @param modifier
	 * @return the new duplicated object.
	 * @throws NoSuchAlgorithmException
	 * @throws NonUniqueException
	 * @throws PersistenceOperationException
	 * @throws ConcurrentModificationException
	 * @throws IOException
	 * @throws EncryptionException
	 */
	public abstract T duplicate(final Long id, final Long customerId, final String modifier)
			throws NoSuchAlgorithmException, NonUniqueException, PersistenceOperationException,
			ConcurrentModificationException, IOException, EncryptionException;

	protected abstract String getListQuery();

	/**
	 * Get the {@link ManagedObjectType} from the DAO/class
	 * 
	 * @return
	 */
	protected abstract ManagedObjectType getManagedObjectType();

	/**
	 * Checks uniqueness of the managedObject
	 * 
	 * @param managedObject
	 * @throws PersistenceOperationException
	 */
	@Override
	@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
	public void validateUniqueness(final T managedObject) throws PersistenceOperationException {
		// Uses the subclass query that matches name, version and customer.
		validateUniqueness(managedObject, getQueryForUniquenessValidation());
	}

	/**
	 * List all managed objects by CustomerId...
	 * 
	 * @param customerId
	 * @return
	 * @throws PersistenceOperationException
	 */
	public List<T> listByCustomerId(final Long customerId) throws PersistenceOperationException {
		// param1 is the customer id; the query comes from the subclass.
		TypedQuery<T> tq = em.createNamedQuery(getListQuery(), getType());
		tq.setParameter("param1", customerId);
		return tq.getResultList();
	}

	/**
	 * Get the managed Object by Id and customerId which has the customer in
	 * assigned customers.
	 * 
	 * @param managedObjectId
	 * @param customerId
	 * @param withTaskBundlesRefAssignedCustomers
	 * @return
	 */
	@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
	public T getByManagedObjectIdAndCustomerIdInAssignedCustomers(final Long managedObjectId, final Long customerId,
			final boolean withTaskBundlesRefAssignedCustomers, final boolean withMdmFileRefFileSegments,
			final Object... collectionsToFetch)
					throws PersistenceOperationException, ObjectNotFoundException, NonUniqueException {

		TypedQuery<T> tq = em.createNamedQuery(getSingleObjectQuery(), getType());
		tq.setParameter("param1", managedObjectId);
		tq.setParameter("param2", customerId);

		T managedObject = getByTypedQuery(tq, collectionsToFetch);

		if (withTaskBundlesRefAssignedCustomers) {
			fetchTaskBundlesAssignedCustomers(managedObject);
		}

		// Only one branch runs, tested in this order, so a type that is both a profile and an App
		// or ManagedDocument only gets its profile file loaded.
		if (withMdmFileRefFileSegments && (managedObject instanceof IsProfile)) {
			fetchMdmFileFileSegments((IsProfile) managedObject);
		} else if (withMdmFileRefFileSegments && (managedObject instanceof App)) {
			fetchMdmFileSegments((App) managedObject);
		} else if (withMdmFileRefFileSegments && (managedObject instanceof ManagedDocument)) {
			fetchMdmFileSegments((ManagedDocument) managedObject);
		}

		return managedObject;
	}

	/**
	 * Validates the uniqueness of a managed object
	 * 
	 * @param managedObject
	 * @param namedQuery
	 *            - the query which finds objects with the same name, version
	 *            and customer
	 * @throws PersistenceOperationException
	 */
	@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
	protected void validateUniqueness(final T managedObject, final String namedQuery)
			throws PersistenceOperationException, NonUniqueException {
		List<T> checkResult = loadEqualityList(em, managedObject, getType(), namedQuery);
		// A null id marks an object not yet stored, so any row with the same name, version and
		// customer is a conflict.
		if (managedObject.getManagedObjectId() == null) {
			// new object: any existing match is a conflict
			if (checkResult != null && !checkResult.isEmpty()) {
				// This is the unchecked JPA NonUniqueResultException, not the declared
				// NonUniqueException, and it propagates out of save().
				throw new NonUniqueResultException("an managedObject with combination of name \""
						+ managedObject.getName() + "\" and version \"" + managedObject.getVersion()
						+ "\" already exists for this customer");
			}
		} else {
			// For a stored object, its own row in the result is ignored, so re-saving it unchanged
			// passes; any row with a different id throws.
			if (!checkResult.isEmpty()) {
				for (T tmp : checkResult) {
					if (!tmp.getManagedObjectId().equals(managedObject.getManagedObjectId())) {
						throw new NonUniqueResultException("a managedObject with combination of name \""
								+ managedObject.getName() + "\" and version \"" + managedObject.getVersion()
								+ "\" already exists for this customer");
					}
				}
			}

		}
	}

	/**
	 * Validates, if the given managed object can be updated. This is not the
	 * case, if the owner is an MTA customer and a task bundle using this
	 * managed object belongs to a customer which is not among the assigned
	 * customers
	 * 
	 * @param managedObject
	 *            - the managed object which has to be updated
	 * @throws PersistenceOperationException
	 *             - if an error occurs or at least one customer use this object
	 *             in taskbundle
	 */
	protected void validateUpdateManagedObject(final T managedObject) throws PersistenceOperationException {
		// Only objects owned by an MTA customer are checked: every task bundle using the object
		// must belong to one of its assigned customers. An object with no task bundles always
		// passes.
		if (managedObject.getCustomer().isMtaCustomer()) {
			List<Long> assignedCustomerIds = new ArrayList<Long>();
			for (Customer cust : managedObject.getAssignedCustomers()) {
				assignedCustomerIds.add(cust.getCustomerId());
			}
			for (TaskBundle tb : managedObject.getTaskBundles()) {
				if (!assignedCustomerIds.contains(tb.getCustomer().getCustomerId())) {
					throw new PersistenceOperationException("could not update " + managedObject
							+ ", because at least one customer use this object in task bundle");
				}
			}
		}
	}

	/**
	 * REQUIRES_NEW runs the delete in its own transaction, so it commits or rolls back apart from
	 * the caller's.
	 */
	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public void delete(final Long id, final String modifier) throws PersistenceOperationException,
			ManagedObjectPartOfTaskBundleException, ManagedObjectHasAssignedObjectsException,
			ConcurrentModificationException, ObjectNotFoundException {
		T objectToBeDeleted = getById(id);
		// Merging with update info first raises the revision and sets the modifier, so the delete
		// revision records who deleted it.
		objectToBeDeleted = setUpdateInfoAndMerge(objectToBeDeleted, modifier);
		// Validation runs before the revision, history deletion and removal, so a rejected delete
		// reaches none of those steps.
		validateDeleteManagedObject(objectToBeDeleted);
		managedObjectHandlerBean.createDeleteRevision(objectToBeDeleted);
		// Event history is removed in the same transaction as the object, so both go or neither
		// does.
		eventHistoryDAO.deleteAllByManagedObjectId(id);
		em.remove(objectToBeDeleted);
	}

	/**
	 * Validates if the given managed object can be deleted
	 * 
	 * @param managedObject
	 *            - the object which has to be checked
	 * @throws ManagedObjectPartOfTaskBundleException
	 * @throws ManagedObjectHasAssignedObjectsException
	 */
	@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
	public void validateDeleteManagedObject(final T managedObject)
			throws ManagedObjectPartOfTaskBundleException, ManagedObjectHasAssignedObjectsException {
		// Assigned objects are checked before task bundles, so only the first blocking reason is
		// reported; a null collection counts as empty.
		if (managedObject.getAssignedObjects() != null && !managedObject.getAssignedObjects().isEmpty()) {
			throw new ManagedObjectHasAssignedObjectsException(managedObject.getClass().getSimpleName()
					+ " could not be deleted, it still has " + managedObject.getAssignedObjects().size()
					+ " assigned objects");
		} else if (managedObject.getTaskBundles() != null && !managedObject.getTaskBundles().isEmpty()) {
			throw new ManagedObjectPartOfTaskBundleException(managedObject.getClass().getSimpleName()
					+ " could not be deleted, it is part of " + managedObject.getTaskBundles().size() + " taskbundles");
		}
	}

	/**
	 * Returns a list of managed objects which are equal to the given one by the
	 * criteria name and version and customerId
	 * 
	 * @param em
	 *            - the EntityManager (because this could be in different
	 *            scopes)
	 * @param managedObject
	 *            - the given managed object
	 * @param clazz
	 *            - the entity class
	 * @param namedQuery
	 *            - the query which should called
	 * @return a list of found objects
	 * @throws PersistenceOperationException
	 */
	@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
	protected List<T> loadEqualityList(final EntityManager em, final T managedObject, final Class<T> clazz,
			final String namedQuery) throws PersistenceOperationException {
		// Parameters are bound in the order name, version, customer id; the object must have a
		// customer or getCustomer() fails here.
		TypedQuery<T> checkQuery = em.createNamedQuery(namedQuery, clazz);
		checkQuery.setParameter("param1", managedObject.getName());
		checkQuery.setParameter("param2", managedObject.getVersion());
		checkQuery.setParameter("param3", managedObject.getCustomer().getCustomerId());
		return checkQuery.getResultList();
	}

	/**
	 * Get a list of the ids of all devices with an installed profile by
	 * profileIdentifier and customer id
	 * 
	 * @param profileIdentifier
	 *            - property to get all related profile
	 * @param customerId
	 *            - the customer id where the list should be filter
	 * @return the list of device ids
	 * @throws PersistenceOperationException
	 */
	@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
	public List<Long> listDeviceIdsByIdentifierAndCustomerId(final String profileIdentifier, final Long customerId)
			throws PersistenceOperationException {
		TypedQuery<Long> tq = em.createNamedQuery("InstalledProfile.select_all_devices_by_identifier", Long.class);
		tq.setParameter("param1", profileIdentifier);
		tq.setParameter("param2", customerId);
		return tq.getResultList();
	}

	/**
	 * Get a the first installed profile by profileIdentifier.
	 * 
	 * @param profileIdentifier
	 * @param customerId
	 * @return InstalledProfile, or null if none was found
	 * @throws PersistenceOperationException
	 */
	@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
	public InstalledProfile getInstalledProfileByIdentifier(final String profileIdentifier, final Long customerId)
			throws PersistenceOperationException {
		List<InstalledProfile> installedProfiles = getInstalledProfilesByIdentifier(profileIdentifier, customerId);
		if (installedProfiles != null && !installedProfiles.isEmpty()) {
			// Which profile comes first depends only on the order the named query returns.
			return installedProfiles.get(0);
		}
		return null;
	}

	/**
	 * Get a list of installed profile by profileIdentifier and customer id.
	 * 
	 * @param profileIdentifier
	 *            property to get all related profile
	 * @param customerId
	 *            Id of Customer
	 * @return the list of installed profiles
	 * @throws PersistenceOperationException
	 */
	@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
	public List<InstalledProfile> getInstalledProfilesByIdentifier(final String profileIdentifier,
			final Long customerId) throws PersistenceOperationException {
		TypedQuery<InstalledProfile> tq = em.createNamedQuery("InstalledProfile.select_all_by_identifier",
				InstalledProfile.class);
		tq.setParameter("param1", profileIdentifier);
		tq.setParameter("param2", customerId);
		return tq.getResultList();
	}

	private void fetchMdmFileFileSegments(final IsProfile profile) {

		if (profile.getMdmFile() != null) {
			// Calling size() forces the lazy segment collection to load while the entity is still
			// managed, so callers can read the segments after the transaction ends.
			profile.getMdmFile().getFileSegments().size();
		}
	}

	private void fetchMdmFileSegments(final App app) {

		Set<MdmFile> mdmFiles = app.getMdmFiles();
		if (mdmFiles != null) {
			for (MdmFile mdmFile : mdmFiles) {
				// Touching size() loads each file's segments now; a null file set is skipped.
				mdmFile.getFileSegments().size();
			}
		}
	}

	private void fetchMdmFileSegments(final ManagedDocument managedDocument) {

		MdmFile mdmFile = managedDocument.getMdmFile();

		// Loads the document's segments now, as with the profile and app variants.
		mdmFile.getFileSegments().size();

	}

	private void fetchTaskBundlesAssignedCustomers(final T managedObject) {
		for (TaskBundle taskBundle : managedObject.getTaskBundles()) {
			// Loads each task bundle's assigned customers so they can be read after the
			// persistence context closes.
			taskBundle.getAssignedCustomers().size();
		}
	}

	/**
	 * Sets the audit data on insert.
	 * <p>
	 * Revision is set to 0
	 * <p>
	 * 
	 * @param entity
	 * @param modifier
	 *            ID of the user who triggers the operation
	 */
	@Override
	protected void setInsertInfo(final T entity, final String modifier) {

		// A new object starts at revision 0; each update adds one.
		entity.setRevision(0L);

		super.setInsertInfo(entity, modifier);
	}

	/**
	 * Sets the audit data on update, including the increase of the revision
	 * 
	 * @param entity
	 * @param modifier
	 *            ID of the user who triggers the operation which should be set
	 *            as modifier
	 */
	@Override
	@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
	protected void setUpdateInfo(final T entity, final String modifier) {

		// Example: an object saved and then updated twice goes from revision 0 to 2.
		entity.setRevision(entity.getRevision() + 1L);

		super.setUpdateInfo(entity, modifier);
	}

	/**
	 * Save or Update the ManagedObject.
	 * 
	 * @param managedObject
	 * @param modifier
	 * @return the persisted or merged managed object
	 * @throws PersistenceOperationException
	 * @throws NonUniqueException
	 * @throws ConcurrentModificationException
	 * @throws ObjectNotFoundException
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public T save(final T managedObject, final String modifier) throws PersistenceOperationException,
			NonUniqueException, ConcurrentModificationException, ObjectNotFoundException {

		// store file separately in S3 before storing the profile
		FileSegment fileSegment = ManagedObjectUtils.removeFileSegments(managedObject);
		// The file segment is detached from the object and stored in S3 first, so the entity is
		// persisted without the segment content.
		s3ObjectDAO.saveS3ObjectFromManagedObject(managedObject, fileSegment);

		// The call goes through this, not the EJB proxy, so its NOT_SUPPORTED attribute is not
		// applied and the check runs inside save's transaction.
		validateUniqueness(managedObject);

		if (managedObject.getManagedObjectId() == null) {
			LOGGER.info("save new " + managedObject);

			setInsertInfo(managedObject, modifier);
			em.persist(managedObject);
			// The persist revision is created after persist, once the entity is managed.
			managedObjectHandlerBean.createPersistRevision(managedObject);

		} else {
			LOGGER.info("update " + managedObject);
			// merge returns a managed copy and leaves the argument detached; the later checks,
			// audit data and the revision all apply to the copy, so callers must use the returned
			// object.
			T mergedManagedObject = em.merge(managedObject);
			// Runs on the merged state, so task bundles and assigned customers are checked as they
			// will be stored.
			validateUpdateManagedObject(mergedManagedObject);
			setUpdateInfo(mergedManagedObject, modifier);
			managedObjectHandlerBean.createUpdateRevision(mergedManagedObject);
			return mergedManagedObject;
		}
		// On insert the argument itself became managed through persist and is returned as is.
		return managedObject;
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public List<Long> getCustomerIdsWithReferencedManagedObjects(final Long managedObjectId) {

		List<Long> customerIds = new ArrayList<>();

		// get all customerIds which have devices with installed profile of
		// the
		// given managedObject
		TypedQuery<Long> tqCustomerWithProfilesAssignedToDevices = em
				.createNamedQuery("AssignedObject.select_all_customers_with_assigned_profiles_in_devices", Long.class);
		tqCustomerWithProfilesAssignedToDevices.setParameter("param1", managedObjectId);
		List<Long> customerIdsListWithAssignedProfiles = tqCustomerWithProfilesAssignedToDevices.getResultList();

		// get all customerIds which have taskbundles with
		// installProfileTasks with
		// the given managedObject
		TypedQuery<Long> tqCustomerWithAssignedTaskBundleTasks = em
				.createNamedQuery("AssignedObject.select_all_customers_with_assigned_taskbundles", Long.class);
		tqCustomerWithAssignedTaskBundleTasks.setParameter("param1", managedObjectId);
		List<Long> customerIdsListWithAssignedTaskBundles = tqCustomerWithAssignedTaskBundleTasks.getResultList();

		// The two lists are concatenated without removing duplicates, so a customer matched by
		// both queries appears twice.
		customerIds.addAll(customerIdsListWithAssignedProfiles);
		customerIds.addAll(customerIdsListWithAssignedTaskBundles);

		return customerIds;
	}

	/**
	 * Get a list of managed object entities by properties with a prefix.
	 * 
	 * @param customerId
	 *            - the customer
	 * @param prefix
	 *            - the property key prefix, for example "aafPolicy".
	 * @return the Managed Objects which has this property (Profile, App ...)
	 */
	public List<ManagedObject> listByManagedObjectPropertyKeyPrefix(final Long customerId, final String prefix) {

		// param1 is the customer id and param2 the key prefix; any matching type of ManagedObject
		// is returned, not just T.
		TypedQuery<ManagedObject> tq = em.createNamedQuery("ManagedObject.select_managed_objects_by_propertykey_prefix_exist",
				ManagedObject.class);

		tq.setParameter("param1", customerId);
		tq.setParameter("param2", prefix);

		return tq.getResultList();

	}

	/**
	 * Get a list of ManagedObjectProperty by key of a managedobject which is
	 * assigned to a customer
	 * 
	 * @param customerId
	 * @param propertyKey
	 * @return
	 */
	public List<ManagedObjectProperty> listByCustomerIdAndManagedObjectPropertyKey(final Long customerId,
			final String propertyKey) {

		// param1 is the customer id and param2 the exact property key.
		TypedQuery<ManagedObjectProperty> tq = em.createNamedQuery("ManagedObjectProperty.select_by_assignedcustomers_and_property_key",
				ManagedObjectProperty.class);
		tq.setParameter("param1", customerId);
		tq.setParameter("param2", propertyKey);

		return tq.getResultList();

	}

	/**
	 * Removes a single property, looked up by its id, so a property of a detached object can be passed. A property
	 * that is already gone is skipped.
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public void deleteManagedObjectProperty(final ManagedObjectProperty property) {
		ManagedObjectProperty managedProperty = em.find(ManagedObjectProperty.class, property.getId());
		if (managedProperty != null) {
			em.remove(managedProperty);
		}
	}

}
