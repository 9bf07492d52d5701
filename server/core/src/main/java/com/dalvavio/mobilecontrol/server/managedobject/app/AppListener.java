/*
 * Copies the app's auditing user onto each of its MdmFiles just before the app is inserted or
 * updated. Both hooks skip a null file list, and an empty list leaves nothing to stamp.
 */
package com.dalvavio.mobilecontrol.server.managedobject.app;

import com.dalvavio.mobilecontrol.server.managedobject.AbstractManagedObjectListener;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;

import java.io.Serializable;

import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import org.jboss.logging.Logger;

public class AppListener extends AbstractManagedObjectListener<App, AppRevision>
                                                                                 implements Serializable {

    private static final long serialVersionUID = 6511701543901640684L;

    /**
     * Sets the inherited logger, named after this listener class.
     */
    public AppListener() {
        this.logger = Logger.getLogger(getClass());
    }

    @PreUpdate
    public void preUpdateEntity(App app) {
        if (app.getMdmFiles() != null) {
            for (MdmFile mdmFile : app.getMdmFiles()) {
                mdmFile.setUpdatedBy(app.getUpdatedBy());
            }
        }
    }

    @PrePersist
    public void prePersitEntity(App app) {
        if (app.getMdmFiles() != null) {
            for (MdmFile mdmFile : app.getMdmFiles()) {
                mdmFile.setInsertedBy(app.getInsertedBy());
            }
        }
    }
}
