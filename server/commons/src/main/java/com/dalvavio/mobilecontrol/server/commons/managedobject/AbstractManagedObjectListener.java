package com.dalvavio.mobilecontrol.server.commons.managedobject;

import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

/**
 * Base of the entity listeners of the managed objects: the properties of a managed object are written with the
 * modifier of the managed object.
 */
public abstract class AbstractManagedObjectListener<T extends ManagedObject> {

    @PreUpdate
    public void preUpdateEntitySuperClass(T managedObject) {
        if (managedObject.getManagedObjectProperties() != null) {
            for (final ManagedObjectProperty prop : managedObject.getManagedObjectProperties().values()) {
                prop.setUpdatedBy(managedObject.getUpdatedBy());
            }
        }
    }

    @PrePersist
    public void prePersistEntitySuperClass(T managedObject) {
        if (managedObject.getManagedObjectProperties() != null) {
            for (final ManagedObjectProperty prop : managedObject.getManagedObjectProperties().values()) {
                prop.setInsertedBy(managedObject.getInsertedBy());
            }
        }
    }
}
