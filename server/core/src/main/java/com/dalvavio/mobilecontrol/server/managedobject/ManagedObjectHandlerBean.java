/*
 * Each public method picks the author and the action, then passes them to persistRevision.
 * persistRevision chooses the revision class from the object's runtime type, stamps the author,
 * the time and the action, and then persists the revision. The revision is written through the
 * container's persistence context, which is shared with the caller's transaction.
 */
package com.dalvavio.mobilecontrol.server.managedobject;

import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileRevision;
import com.dalvavio.mobilecontrol.server.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppRevision;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileRevision;
import com.dalvavio.mobilecontrol.server.managedobject.manageddocument.ManagedDocument;
import com.dalvavio.mobilecontrol.server.managedobject.manageddocument.ManagedDocumentRevision;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.managedobject.revision.RevisionAction;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleRevision;
import com.dalvavio.mobilecontrol.server.managedobject.windesktopprofile.WindowsDesktopProfile;
import com.dalvavio.mobilecontrol.server.managedobject.windesktopprofile.WindowsDesktopProfileRevision;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WindowsPhoneProfile;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WindowsPhoneProfileRevision;

import java.util.Date;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/**
 * Writes the revision of a managed object that records its creation, change or deletion. Every
 * method needs the caller's transaction (MANDATORY), so the revision commits or rolls back together
 * with the change it records. Objects of other types get no revision.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.MANDATORY)
@Interceptors({DebugMethodCallInterceptor.class})
public class ManagedObjectHandlerBean {

    // Transaction-scoped persistence context, so under MANDATORY it is the same one the caller
    // used to change the object.
    @PersistenceContext
    private EntityManager em;

    /**
     * Call right after the object was updated; the author is its updatedBy.
     */
    public void createUpdateRevision(ManagedObject managedObject) {
        // With a null object the author is null, and persistRevision then writes nothing, because
        // null matches no instanceof check.
        persistRevision(managedObject, managedObject == null ? null : managedObject.getUpdatedBy(), RevisionAction.updated);
    }

    /**
     * Call right after the object was persisted; the author is its insertedBy.
     */
    public void createPersistRevision(ManagedObject managedObject) {
        // Has no null guard, unlike the update and delete variants: a null object throws
        // NullPointerException here, before any revision is built.
        createPersistRevision(managedObject, managedObject.getInsertedBy());
    }

    // The author comes from the argument instead of the object; a null author is stored as is.
    public void createPersistRevision(ManagedObject managedObject, String insertingUser) {
        persistRevision(managedObject, insertingUser, RevisionAction.created);
    }

    /**
     * Call right before the object is removed, since the revision copies its current state; the
     * author is its updatedBy.
     */
    public void createDeleteRevision(ManagedObject managedObject) {
        persistRevision(managedObject, managedObject == null ? null : managedObject.getUpdatedBy(), RevisionAction.deleted);
    }

    private void persistRevision(ManagedObject managedObject, String author, RevisionAction action) {
        ManagedObjectRevision revision;
        // The first matching branch wins; any type not listed reaches the final else and returns
        // without persisting.
        if (managedObject instanceof AndroidProfile) {
            revision = new AndroidProfileRevision((AndroidProfile) managedObject);
        } else if (managedObject instanceof IosProfile) {
            revision = new IosProfileRevision((IosProfile) managedObject);
        } else if (managedObject instanceof App) {
            revision = new AppRevision((App) managedObject);
        } else if (managedObject instanceof WindowsPhoneProfile) {
            revision = new WindowsPhoneProfileRevision((WindowsPhoneProfile) managedObject);
        } else if (managedObject instanceof WindowsDesktopProfile) {
            revision = new WindowsDesktopProfileRevision((WindowsDesktopProfile) managedObject);
        } else if (managedObject instanceof TaskBundle) {
            // Only this revision type also receives the author in its constructor; setInsertedBy
            // below still sets it to the same value.
            revision = new TaskBundleRevision((TaskBundle) managedObject, author);
        } else if (managedObject instanceof ManagedDocument) {
            revision = new ManagedDocumentRevision((ManagedDocument) managedObject);
        } else {
            return;
        }
        revision.setInsertedBy(author);
        // Stamped with the current time when this method runs.
        revision.setInsertDate(new Date());
        revision.setRevisionAction(action);
        // Queued in the caller's transaction; the row is written at flush or commit and is
        // discarded if that transaction rolls back.
        em.persist(revision);
    }
}
