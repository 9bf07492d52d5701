/*
 * Just before JPA inserts or updates a macOS policy, this listener copies the policy's insertedBy
 * or updatedBy onto its attached MdmFile, so the file's audit fields follow the policy's.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy;

import com.dalvavio.mobilecontrol.server.commons.managedobject.AbstractManagedObjectListener;

import java.io.Serializable;

import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

/**
 * Entity listener of {@link MacOsPolicy}: its file is written with the modifier of the MacOsPolicy.
 */
public class MacOsPolicyListener extends AbstractManagedObjectListener<MacOsPolicy> implements Serializable {

    private static final long serialVersionUID = 1L;

    @PreUpdate
    public void preUpdateEntity(MacOsPolicy entity) {
        // A policy may be saved without a file. In that case nothing is copied, instead of a
        // NullPointerException being thrown.
        if (entity.getMdmFile() != null) {
            entity.getMdmFile().setUpdatedBy(entity.getUpdatedBy());
        }
    }

    @PrePersist
    public void prePersistEntity(MacOsPolicy entity) {
        if (entity.getMdmFile() != null) {
            entity.getMdmFile().setInsertedBy(entity.getInsertedBy());
        }
    }
}
