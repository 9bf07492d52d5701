/*
 * Before each insert or update of an IosProfile, copies the profile's audit user onto its linked
 * MdmFile, so both rows record the same user.
 */
package com.dalvavio.mobilecontrol.server.managedobject.iosprofile;

import com.dalvavio.mobilecontrol.server.managedobject.AbstractManagedObjectListener;

import java.io.Serializable;

import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import org.jboss.logging.Logger;

public class IosProfileListener extends AbstractManagedObjectListener<IosProfile, IosProfileRevision> implements Serializable{
    
    private static final long serialVersionUID = 1548182495265036529L;

    public IosProfileListener() {
        logger = Logger.getLogger(this.getClass());
    }
    
    @PreUpdate
    public void preUpdateEntity(IosProfile entity) {
        // Throws if the profile has no MdmFile, so one must be set before any save.
        entity.getMdmFile().setUpdatedBy(entity.getUpdatedBy());
    }

    @PrePersist
    public void prePersitEntity(IosProfile entity) {
        entity.getMdmFile().setInsertedBy(entity.getInsertedBy());
    }
}
