/*
 * Before an AndroidIotPolicy is first saved or updated, copies its insertedBy or updatedBy onto
 * its MDM file, so both records name the same user. A null getMdmFile() makes either hook throw
 * NullPointerException.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.androidiotpolicy;

import com.dalvavio.mobilecontrol.server.commons.managedobject.AbstractManagedObjectListener;

import java.io.Serializable;

import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

/**
 * Entity listener of {@link AndroidIotPolicy}: its file is written with the modifier of the AndroidIotPolicy.
 */
public class AndroidIotPolicyListener extends AbstractManagedObjectListener<AndroidIotPolicy> implements Serializable {

    private static final long serialVersionUID = 1L;

    @PreUpdate
    public void preUpdateEntity(AndroidIotPolicy entity) {
        entity.getMdmFile().setUpdatedBy(entity.getUpdatedBy());
    }

    /**
     * On insert only insertedBy is copied; the file's updatedBy is left unchanged.
     */
    @PrePersist
    public void prePersistEntity(AndroidIotPolicy entity) {
        entity.getMdmFile().setInsertedBy(entity.getInsertedBy());
    }
}
