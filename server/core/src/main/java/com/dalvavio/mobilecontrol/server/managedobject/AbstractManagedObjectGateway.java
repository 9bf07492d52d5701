package com.dalvavio.mobilecontrol.server.managedobject;

import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectHasAssignedObjectsException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectPartOfTaskBundleException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.NonUniqueResultException;
import javax.persistence.TypedQuery;

/**
 * Base for the per-type gateways. Subclasses set em and managedObjectHandlerBean and name the
 * query used for uniqueness checks.
 */
public abstract class AbstractManagedObjectGateway<T extends ManagedObject> {

	protected EntityManager em;
	protected ManagedObjectHandlerBean managedObjectHandlerBean;

	/**
	 * Create a identical copy of the given server managedObject.
	 * 
	 * @param original server managedObject that has to be coped.
	 * @param customerId customer id which need to be added to new object.
	 * @param userName user performing the copy
	 * @return the copy
	 * @throws Exception 
	 */
	public abstract T duplicate(T original, Long customerId, String userName) throws Exception;

	/**
	 * Persists or updates the given {@link ManagedObject}
	 * 
	 * @param managedObject
	 * @param modifyingUser 
	 */
	public abstract void save(T managedObject, String modifyingUser);
	
	/**
	 * Finds a managedObject for given id.
	 * 
	 * @param managedObjectId
	 *            the managedObject id
	 * 
	 * @return the managedObject with given id
	 */
	public abstract T find(Long managedObjectId, Long customerId);	
	
	
	public abstract void destroy();
	
	
	/**
	 * Validates if one object with combination of name, version and customerId contains multiple times in DB.
	 * 
	 * @param entityManager
	 * @param managedObject
	 * @param clazz
	 * @param NamedQueryName
	 */
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	protected void validateUniqueness(EntityManager entityManager, T managedObject, Class<T> clazz,
			String NamedQueryName) {
		
		List<T> checkResult = loadEqualityList(entityManager, managedObject, clazz, NamedQueryName);
		// A null id means the object is not stored yet, so any row with the same name, version and
		// customer is a clash. A stored object's own row is also returned, so for it only rows
		// with a different id count.
		if (managedObject.getManagedObjectId() == null) {
			if (checkResult != null && !checkResult.isEmpty()) {
				/*NEW and equal found*/
				throw new NonUniqueResultException("an managedObject with combination of name \""	+ managedObject.getName() + "\""
						+ " and version \"" + managedObject.getVersion() + "\" already exists for this customer");
			}
		} else {
			if (!checkResult.isEmpty()) {
				/*OLD and equal found*/
				for (T tmp : checkResult) {
					// Example: saving object 7 passes when the query returns [7], but throws when
					// it returns [7, 9], because 9 already has that name and version.
					if (!tmp.getManagedObjectId().equals(managedObject.getManagedObjectId())) {
						throw new NonUniqueResultException("a managedObject with combination of name \""
								+ managedObject.getName() + "\"" + " and version \"" + managedObject.getVersion()
								+ "\" already exists for this customer");
					}
				}
			}
		}
		/* ok no equal found*/
	}

	/**
	 * if ManagedObject should be updated, we have to care about customer referenced in taskBundles.
	 * @param managedObject
	 * @throws PersistenceOperationException 
	 */
	protected void validateUpdateManagedObject( T managedObject) throws PersistenceOperationException {
		
		// Only MTA customers are checked. For any other customer the update passes unchecked.
		if(managedObject.getCustomer().isMtaCustomer()){
			List<Long> assignedCustomerIds = new ArrayList<Long>();
			for(Customer cust : managedObject.getAssignedCustomers() ){
				assignedCustomerIds.add(cust.getCustomerId());
			}
		
			/* make sure every task bundle using this object belongs to one of the assigned customers.*/
			for( TaskBundle tb : managedObject.getTaskBundles() ){
				// Each task bundle's customer must be one of the assigned customers. With no
				// assigned customers, any task bundle makes the update throw.
				if(!assignedCustomerIds.contains(tb.getCustomer().getCustomerId()) ){
					throw new PersistenceOperationException("could not update " + managedObject+ ", because at least one customer use this object in task bundle");
				}
			}
		}
	}
	
	
	/**
	 * Delete given managed object from database.
	 * 
	 * @param object managed object to delete
	 * @param modifier 
	 * @throws ManagedObjectHasAssignedObjectsException 
	 * @throws ManagedObjectPartOfTaskBundleException 
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void delete(T object, String modifier) throws ManagedObjectPartOfTaskBundleException, ManagedObjectHasAssignedObjectsException {
		// Reloads state from the database so the checks below see current assignments and task
		// bundles. The object must be managed by em.
		em.refresh(object);
		validateDeleteManagedObject(object);
		// Set before the delete revision is created, so the revision records who deleted the
		// object.
		object.setUpdatedBy(modifier);
		managedObjectHandlerBean.createDeleteRevision(object);
		em.remove(object);
	}

	/**
	 * if ManagedObject still has assigned objects or is part of task bundles we could not delete it. 
	 * @param managedObject
	 * @throws PersistenceOperationException
	 * @throws ManagedObjectPartOfTaskBundleException
	 * @throws ManagedObjectHasAssignedObjectsException 
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public void validateDeleteManagedObject( T managedObject)
			throws PersistenceOperationException,ManagedObjectPartOfTaskBundleException, ManagedObjectHasAssignedObjectsException {
		// Null and empty both count as nothing assigned. Assigned objects are checked first, so an
		// object with both assigned objects and task bundles raises
		// ManagedObjectHasAssignedObjectsException.
		if (managedObject.getAssignedObjects() != null && !managedObject.getAssignedObjects().isEmpty()) {
			throw new ManagedObjectHasAssignedObjectsException(managedObject.getClass().getSimpleName()
					+ " could not be deleted, it still has " + managedObject.getAssignedObjects().size()
					+ " assigned objects");
		}

		if (managedObject.getTaskBundles() != null && !managedObject.getTaskBundles().isEmpty()) {
			throw new ManagedObjectPartOfTaskBundleException(managedObject.getClass().getSimpleName()
					+ " could not be deleted, it is part of " + managedObject.getTaskBundles().size()
					+ " taskbundles");
		}		
	}

	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	protected List<T> loadEqualityList(EntityManager entityManager, T managedObject, Class<T> clazz, String NamedQueryName) {
		// The named query must bind param1 to name, param2 to version and param3 to customer id.
		TypedQuery<T> checkQuery = entityManager.createNamedQuery(NamedQueryName, clazz);
		checkQuery.setParameter("param1", managedObject.getName());
		checkQuery.setParameter("param2", managedObject.getVersion());
		checkQuery.setParameter("param3", managedObject.getCustomer().getCustomerId());
		return checkQuery.getResultList();
	}

	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public List<Long> getListOfIDevicesForManagedObject( String profileIdentifier, Long customerId) {

		// Returns ids, not entities, for profiles installed under this identifier for the
		// customer.
		TypedQuery<Long> tq = em.createNamedQuery("InstaledProfile.select_all_devices_by_identifier", Long.class);
		tq.setParameter("param1", profileIdentifier);
		tq.setParameter("param2", customerId);
		return tq.getResultList();
	}

	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public InstalledProfile getInstalledProfileByIdentifier(String identifier, Long customerId) {
		TypedQuery<InstalledProfile> tq = em.createNamedQuery("InstaledProfile.select_all_by_identifier", InstalledProfile.class);
		tq.setParameter("param1", identifier);
		tq.setParameter("param2", customerId);
		List<InstalledProfile> installedProfiles = tq.getResultList();		
		// Only the first match is returned. Returns null when nothing is installed under the
		// identifier.
		if(installedProfiles != null && !installedProfiles.isEmpty()){
			return installedProfiles.get(0);
		}
		return null;
	}

	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public InstalledProfile getInstalledProfileById(Long installedProfileId) {
		return em.find(InstalledProfile.class, installedProfileId);
	}
	
}
