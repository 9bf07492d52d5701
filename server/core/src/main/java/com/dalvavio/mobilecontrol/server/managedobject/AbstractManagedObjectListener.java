package com.dalvavio.mobilecontrol.server.managedobject;

import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;

import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import org.jboss.logging.Logger;

/**
 * abstract listener class for entities which handles revisions.
 * 
 * @param <T>
 *         generic placeholder for the {@link ManagedObject} <br>
 * @param <R>
 *         generic placeholder for the {@link ManagedObjectRevision}<br>
 * 
 */
public abstract class AbstractManagedObjectListener<T extends ManagedObject, R extends ManagedObjectRevision> {

	protected Logger logger;

	protected static final String STANDARD_BEAN_MANAGER_NOT_FOUND_MESSAGE = "BEAN MANAGER could not be found in ejb/cdi container, could not get entity manager.";

	/**
	 * initializes the logger
	 */
	public AbstractManagedObjectListener() {
		// getClass() gives the concrete subclass, so log lines carry its name, not this abstract
		// one.
		logger = Logger.getLogger(getClass());
	}

	/**
	 * Before an update, every property takes the object's updatedBy, so properties record the same
	 * modifier as their owner.
	 */
	@PreUpdate
	public void preUpdateEntitySuperClass(T managedObject) {
		if (managedObject.getManagedObjectProperties() != null) {
			for (ManagedObjectProperty prop : managedObject.getManagedObjectProperties().values()) {
				prop.setUpdatedBy(managedObject.getUpdatedBy());
			}
		}
	}

	@PrePersist
	public void prePersitEntitySuperClass(T managedObject) {
		if (managedObject.getManagedObjectProperties() != null) {
			for (ManagedObjectProperty prop : managedObject.getManagedObjectProperties().values()) {
				prop.setInsertedBy(managedObject.getInsertedBy());
			}
		}
	}

}
