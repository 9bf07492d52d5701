/*
 * A JPA entity listener that copies the audit user from a WindowsPhoneProfile onto its MdmFile
 * before an insert or update, so the file records who changed it.
 */
package com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile;

import com.dalvavio.mobilecontrol.server.managedobject.AbstractManagedObjectListener;

import java.io.Serializable;

import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import org.jboss.logging.Logger;

public class WindowsPhoneProfileListener
        extends AbstractManagedObjectListener<WindowsPhoneProfile, WindowsPhoneProfileRevision>
        implements Serializable {

    private static final long serialVersionUID = 615727360087353608L;

    public WindowsPhoneProfileListener() {
        // The logger field comes from the generic base class and is bound here to this concrete
        // class.
        logger = Logger.getLogger(getClass());
    }

    @PreUpdate
    public void preUpdateEntity(WindowsPhoneProfile wpProfile) {
        // On each profile update, the file's updatedBy is overwritten with the profile's, even
        // when only profile fields changed.
        wpProfile.getMdmFile().setUpdatedBy(wpProfile.getUpdatedBy());
    }

    @PrePersist
    public void prePersitEntity(WindowsPhoneProfile wpProfile) {
        // A file is optional at insert time. Without one, nothing is stamped.
        if (wpProfile.getMdmFile() != null) {
            wpProfile.getMdmFile().setInsertedBy(wpProfile.getInsertedBy());
        }
    }

}
