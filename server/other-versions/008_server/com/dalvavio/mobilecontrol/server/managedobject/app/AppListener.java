/*
 * Entity listener for App that, just before an app is inserted or updated, copies the app's
 * inserting or updating user onto each of its files and skips a null file list. The constructor
 * sets the inherited logger for this class.
 */
package com.dalvavio.mobilecontrol.server.managedobject.app;

import com.dalvavio.mobilecontrol.server.managedobject.AbstractManagedObjectListener;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;

import java.io.Serializable;

import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import org.jboss.logging.Logger;

public class AppListener extends AbstractManagedObjectListener<App, AppRevision> implements Serializable {

    private static final long serialVersionUID = 6511701543901640684L;

    public AppListener() {
        logger = Logger.getLogger(getClass());
    }

    @PreUpdate
    public void preUpdateEntity(App app) {
        if (app.getMdmFiles() != null) {
            for (MdmFile file : app.getMdmFiles()) {
                file.setUpdatedBy(app.getUpdatedBy());
            }
        }
    }

    @PrePersist
    public void prePersitEntity(App app) {
        if (app.getMdmFiles() != null) {
            for (MdmFile file : app.getMdmFiles()) {
                file.setInsertedBy(app.getInsertedBy());
            }
        }
    }
}
