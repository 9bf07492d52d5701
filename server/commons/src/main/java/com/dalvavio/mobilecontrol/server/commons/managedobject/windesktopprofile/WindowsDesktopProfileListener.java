/*
 * Copies the audit user of a WindowsDesktopProfile onto its attached MdmFile just before the
 * profile is inserted or updated, so the file records the same inserter or modifier as the
 * profile. Everything else is inherited from AbstractManagedObjectListener.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.windesktopprofile;

import com.dalvavio.mobilecontrol.server.commons.managedobject.AbstractManagedObjectListener;

import java.io.Serializable;

import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

/**
 * Entity listener of {@link WindowsDesktopProfile}: its file is written with the modifier of the WindowsDesktopProfile.
 */
public class WindowsDesktopProfileListener extends AbstractManagedObjectListener<WindowsDesktopProfile> implements Serializable {

    private static final long serialVersionUID = 1L;

    @PreUpdate
    public void preUpdateEntity(WindowsDesktopProfile entity) {
        // Requires an attached MdmFile; a null from getMdmFile would throw here and stop the
        // update.
        entity.getMdmFile().setUpdatedBy(entity.getUpdatedBy());
    }

    @PrePersist
    public void prePersistEntity(WindowsDesktopProfile entity) {
        entity.getMdmFile().setInsertedBy(entity.getInsertedBy());
    }
}
