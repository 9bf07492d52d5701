/*
 * Generic data access contract for profile entities of one ManagedObject subtype: reading a
 * profile through a customer's assignment, deleting, checking uniqueness, saving, duplicating and
 * listing. AndroidIotPolicyDAO implements it through AbstractProfileDAO.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject;

import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectHasAssignedObjectsException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectPartOfTaskBundleException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public interface ProfileDAO<ProfileType extends ManagedObject> {

	/**
	 * Looks up a profile by id, limited to profiles assigned to the given customer. The trailing
	 * joins take metamodel attributes to load eagerly; duplicate passes
	 * ManagedObject_.managedObjectProperties with readonly and fetchProperties both false.
	 */
	ProfileType getByManagedObjectIdAndCustomerIdInAssignedCustomers(Long managedObjectId, Long customerId, boolean readonly, boolean fetchProperties, Object ... joins);

	void delete(Long managedObjectId, String modifier) throws ManagedObjectPartOfTaskBundleException, ManagedObjectHasAssignedObjectsException, ConcurrentModificationException, ObjectNotFoundException;

	void validateUniqueness(ProfileType managedObject);

	ProfileType save(ProfileType profile, String modifier);

	/**
	 * The AndroidIotPolicy implementation narrows this clause, leaving out IOException.
	 */
	ProfileType duplicate(Long managedObjectId, Long customerId, String modifier) throws NoSuchAlgorithmException, IOException, EncryptionException;

	List<ProfileType> listByCustomerId(Long customerId) throws PersistenceOperationException;

	/**
	 * Returns plain ManagedObject rather than ProfileType, so results may be of any managed object
	 * subtype.
	 */
	List<ManagedObject> listByProperty(Long customerId, String propertyName, String propertyValue) throws PersistenceOperationException;

}
