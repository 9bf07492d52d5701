/*
 * JPA entity listener for App: before an app is updated or first persisted, it copies the app's
 * updatedBy or insertedBy onto each of its MdmFile objects, so the files carry the same modifier
 * as the app. An app with a null file list is passed over.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.app;

import com.dalvavio.mobilecontrol.server.commons.managedobject.AbstractManagedObjectListener;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;

import java.io.Serializable;

import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

/**
 * Entity listener of {@link App}: its files are written with the modifier of the app.
 */
public class AppListener extends AbstractManagedObjectListener<App> implements Serializable {

    private static final long serialVersionUID = 1L;

    @PreUpdate
    public void preUpdateEntity(App app) {
        if (app.getMdmFiles() != null) {
            for (MdmFile mdmFile : app.getMdmFiles()) {
                mdmFile.setUpdatedBy(app.getUpdatedBy());
            }
        }
    }

    @PrePersist
    public void prePersistEntity(App app) {
        // On first persist the files get the app's insertedBy; their updatedBy is left as it is.
        if (app.getMdmFiles() != null) {
            for (MdmFile mdmFile : app.getMdmFiles()) {
                mdmFile.setInsertedBy(app.getInsertedBy());
            }
        }
    }
}
