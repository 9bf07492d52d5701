package com.dalvavio.mobilecontrol.server.managedobject;

import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;

import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import org.jboss.logging.Logger;

/**
 * This class is a helper for listeners on managed objects which copies the
 * modifier of the managed object onto its properties.
 * 
 * This represent a mechanisms to set this in one place.
 */
public abstract class AbstractManagedObjectListener<T extends ManagedObject, R extends ManagedObjectRevision> {


	protected Logger logger = Logger.getLogger(this.getClass());

	protected static final String STANDARD_BEAN_MANAGER_NOT_FOUND_MESSAGE = "BEAN MANAGER could not be found in ejb/cdi container, could not get entity manager.";

	/**
	 * Copies the managed object's updatedBy onto each of its properties before an update, so their
	 * audit column matches. A null property map is skipped.
	 */
	@PreUpdate
	public void preUpdateEntitySuperClass(T managedObject) {
		if (managedObject.getManagedObjectProperties() != null)
			for (final ManagedObjectProperty prop : managedObject
					.getManagedObjectProperties().values()) {
				prop.setUpdatedBy(managedObject.getUpdatedBy());
			}
	}

	/**
	 * Copies the managed object's insertedBy onto each of its properties; a null property map is
	 * skipped.
	 */
	@PrePersist
	public void prePersitEntitySuperClass(T managedObject) {
		if (managedObject.getManagedObjectProperties() != null)
			for (final ManagedObjectProperty prop : managedObject
					.getManagedObjectProperties().values()) {
				prop.setInsertedBy(managedObject.getInsertedBy());
			}
	}

}
