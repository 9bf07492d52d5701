/*
 * Copies the policy's inserting and updating user onto its MdmFile in JPA pre-persist and
 * pre-update callbacks. The file row then records the same modifier as the Windows IoT policy
 * whenever the policy is saved.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.windowsiotpolicy;

import com.dalvavio.mobilecontrol.server.commons.managedobject.AbstractManagedObjectListener;

import java.io.Serializable;

import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

/**
 * Entity listener of {@link WindowsIotPolicy}: its file is written with the modifier of the WindowsIotPolicy.
 */
public class WindowsIotPolicyListener extends AbstractManagedObjectListener<WindowsIotPolicy> implements Serializable {

    private static final long serialVersionUID = 1L;

    @PreUpdate
    public void preUpdateEntity(WindowsIotPolicy entity) {
        // The policy must carry an MdmFile here, since a null file throws before the update is
        // written.
        entity.getMdmFile().setUpdatedBy(entity.getUpdatedBy());
    }

    @PrePersist
    public void prePersistEntity(WindowsIotPolicy entity) {
        entity.getMdmFile().setInsertedBy(entity.getInsertedBy());
    }
}
