/*
 * Uses JPA lifecycle callbacks on AndroidProfile so that the linked MdmFile gets the same
 * inserted-by and updated-by user as the profile just before the profile is written.
 */
package com.dalvavio.mobilecontrol.server.managedobject.androidprofile;

import com.dalvavio.mobilecontrol.server.managedobject.AbstractManagedObjectListener;

import java.io.Serializable;

import javax.persistence.PreUpdate;
import javax.persistence.PrePersist;

import org.jboss.logging.Logger;

public class AndroidProfileListener extends AbstractManagedObjectListener<AndroidProfile, AndroidProfileRevision>
                                                                                                 implements Serializable {

    private static final long serialVersionUID = 6047301681853774816L;

    /**
     * Sets the inherited logger, named after the concrete listener class.
     */
    public AndroidProfileListener() {
        this.logger = Logger.getLogger(getClass());
    }

    /**
     * Copies the profile's updatedBy onto its file before the update. Throws NullPointerException
     * if the profile has no MdmFile.
     */
    @PreUpdate
    public void preUpdateEntity(AndroidProfile androidProfile) {
        androidProfile.getMdmFile().setUpdatedBy(androidProfile.getUpdatedBy());
    }

    /**
     * Runs before insert and, like the update hook, requires the profile to have an MdmFile, or a
     * NullPointerException is thrown.
     */
    @PrePersist
    public void prePersitEntity(AndroidProfile androidProfile) {
        androidProfile.getMdmFile().setInsertedBy(androidProfile.getInsertedBy());
    }
}
