/*
 * Keeps the audit users on a Windows desktop profile's MdmFile in line with the profile.
 * insertedBy is copied when the profile is first persisted, and updatedBy is copied before each
 * update.
 */
package com.dalvavio.mobilecontrol.server.managedobject.windesktopprofile;

import com.dalvavio.mobilecontrol.server.managedobject.AbstractManagedObjectListener;

import java.io.Serializable;

import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import org.jboss.logging.Logger;

public class WindowsDesktopProfileListener
        extends AbstractManagedObjectListener<WindowsDesktopProfile, WindowsDesktopProfileRevision>
        implements Serializable {

    private static final long serialVersionUID = -1561946880424350797L;

    public WindowsDesktopProfileListener() {
        // Sets the inherited logger for each listener instance, using the concrete class.
        logger = Logger.getLogger(getClass());
    }

    /**
     * Copies the profile's updatedBy onto its MdmFile before each update. This assumes every
     * updated profile has an MdmFile.
     */
    @PreUpdate
    public void preUpdateEntity(WindowsDesktopProfile wpProfile) {
        wpProfile.getMdmFile().setUpdatedBy(wpProfile.getUpdatedBy());
    }

    @PrePersist
    public void prePersitEntity(WindowsDesktopProfile wpProfile) {
        // A profile persisted without a file is accepted, and nothing is copied.
        if (wpProfile.getMdmFile() != null) {
            wpProfile.getMdmFile().setInsertedBy(wpProfile.getInsertedBy());
        }
    }

}
