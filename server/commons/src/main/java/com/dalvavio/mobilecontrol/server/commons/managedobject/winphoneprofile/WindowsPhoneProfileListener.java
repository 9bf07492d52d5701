/*
 * Copies the profile's inserting and updating user onto its MdmFile in JPA pre-persist and
 * pre-update callbacks. The file row then records the same modifier as the Windows Phone profile
 * each time that profile is saved.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.winphoneprofile;

import com.dalvavio.mobilecontrol.server.commons.managedobject.AbstractManagedObjectListener;

import java.io.Serializable;

import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

/**
 * Entity listener of {@link WindowsPhoneProfile}: its file is written with the modifier of the WindowsPhoneProfile.
 */
public class WindowsPhoneProfileListener extends AbstractManagedObjectListener<WindowsPhoneProfile> implements Serializable {

    private static final long serialVersionUID = 1L;

    @PreUpdate
    public void preUpdateEntity(WindowsPhoneProfile entity) {
        // The profile must carry an MdmFile here, since a null file throws before the update is
        // written.
        entity.getMdmFile().setUpdatedBy(entity.getUpdatedBy());
    }

    @PrePersist
    public void prePersistEntity(WindowsPhoneProfile entity) {
        entity.getMdmFile().setInsertedBy(entity.getInsertedBy());
    }
}
