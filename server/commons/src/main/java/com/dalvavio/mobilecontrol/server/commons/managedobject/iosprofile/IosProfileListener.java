package com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile;

import com.dalvavio.mobilecontrol.server.commons.managedobject.AbstractManagedObjectListener;

import java.io.Serializable;

import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

/**
 * Entity listener of {@link IosProfile}: its file is written with the modifier of the IosProfile.
 */
public class IosProfileListener extends AbstractManagedObjectListener<IosProfile> implements Serializable {

    private static final long serialVersionUID = 1L;

    @PreUpdate
    public void preUpdateEntity(IosProfile entity) {
        entity.getMdmFile().setUpdatedBy(entity.getUpdatedBy());
    }

    @PrePersist
    public void prePersistEntity(IosProfile entity) {
        entity.getMdmFile().setInsertedBy(entity.getInsertedBy());
    }
}
