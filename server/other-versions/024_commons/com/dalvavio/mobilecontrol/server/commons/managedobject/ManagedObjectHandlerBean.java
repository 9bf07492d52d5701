/*
 * Writes an audit revision row for a managed object whenever it is created, updated or deleted.
 * Each of the three public methods tests the object against ten subtypes in a fixed order, builds
 * the matching revision class from it, stamps the revision's author and the current time through a
 * private helper, and hands it to the entity manager. The class-level MANDATORY transaction
 * attribute means a caller must already be inside a container transaction, so each revision
 * commits or rolls back together with the change it records. An object of any type not listed in a
 * chain gets no revision and raises no error.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject;

import com.dalvavio.mobilecontrol.server.commons.afw.ApprovedAfwApp;
import com.dalvavio.mobilecontrol.server.commons.afw.ApprovedAfwAppRevision;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidiotpolicy.AndroidIotPolicy;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidiotpolicy.AndroidIotPolicyRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfileRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.manageddocument.ManagedDocument;
import com.dalvavio.mobilecontrol.server.commons.managedobject.manageddocument.ManagedDocumentRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundleRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windesktopprofile.WindowsDesktopProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windesktopprofile.WindowsDesktopProfileRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windowsiotpolicy.WindowsIotPolicy;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windowsiotpolicy.WindowsIotPolicyRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.winphoneprofile.WindowsPhoneProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.winphoneprofile.WindowsPhoneProfileRevision;

import java.util.Date;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/**
 * Creates and persists revisions of managed objects on persist, update and delete.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.MANDATORY)
@Interceptors(DebugMethodCallInterceptor.class)
public class ManagedObjectHandlerBean
{
    /**
     * Container-injected persistence context tied to the caller's transaction; persisted revisions
     * are written to the database only when that transaction flushes or commits.
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * For updates the author comes from the object's updatedBy field, not from a caller argument,
     * so updatedBy must already hold the editing user before createUpdateRevision is called. The
     * insert date is the server clock at the moment of the call, not any timestamp stored on the
     * object.
     */
    private void setUpdateRevisionData(ManagedObjectRevision revision, final ManagedObject managedObject)
    {
        revision.setInsertedBy(managedObject.getUpdatedBy());
        revision.setInsertDate(new Date());
    }

    /**
     * Branches are tried top to bottom and the first matching instanceof wins, so if one listed
     * type extended another listed earlier, it would get the earlier branch's revision class. A
     * null argument fails every instanceof test and the method returns without persisting
     * anything.
     */
    public void createUpdateRevision(final ManagedObject managedObject)
    {
        if (managedObject instanceof AndroidProfile)
        {
            final AndroidProfile profile = (AndroidProfile) managedObject;
            // The revision is built from the live profile at call time, so it records whatever
            // state the profile holds when this method runs.
            final AndroidProfileRevision revision = new AndroidProfileRevision(profile);
            setUpdateRevisionData(revision, managedObject);
            // persist only registers the new revision with the current transaction; a later
            // constraint failure at flush rolls back the caller's whole unit of work, not just
            // this revision.
            em.persist(revision);
        }
        else if (managedObject instanceof IosProfile)
        {
            final IosProfile profile = (IosProfile) managedObject;
            final IosProfileRevision revision = new IosProfileRevision(profile);
            setUpdateRevisionData(revision, managedObject);
            em.persist(revision);
        }
        else if (managedObject instanceof App)
        {
            final App app = (App) managedObject;
            final AppRevision revision = new AppRevision(app);
            setUpdateRevisionData(revision, managedObject);
            em.persist(revision);
        }
        else if (managedObject instanceof WindowsPhoneProfile)
        {
            final WindowsPhoneProfile profile = (WindowsPhoneProfile) managedObject;
            final WindowsPhoneProfileRevision revision = new WindowsPhoneProfileRevision(profile);
            setUpdateRevisionData(revision, managedObject);
            em.persist(revision);
        }
        else if (managedObject instanceof WindowsDesktopProfile)
        {
            final WindowsDesktopProfile profile = (WindowsDesktopProfile) managedObject;
            final WindowsDesktopProfileRevision revision = new WindowsDesktopProfileRevision(profile);
            setUpdateRevisionData(revision, managedObject);
            em.persist(revision);
        }
        else if (managedObject instanceof TaskBundle)
        {
            final TaskBundle taskBundle = (TaskBundle) managedObject;
            // The task bundle revision is the only constructor here that also receives a user
            // name; it gets updatedBy, the same value the helper then writes into insertedBy.
            final TaskBundleRevision revision = new TaskBundleRevision(taskBundle, managedObject.getUpdatedBy());
            setUpdateRevisionData(revision, managedObject);
            em.persist(revision);
        }
        else if (managedObject instanceof ManagedDocument)
        {
            final ManagedDocument document = (ManagedDocument) managedObject;
            final ManagedDocumentRevision revision = new ManagedDocumentRevision(document);
            setUpdateRevisionData(revision, managedObject);
            em.persist(revision);
        }
        else if (managedObject instanceof ApprovedAfwApp)
        {
            final ApprovedAfwApp afwApp = (ApprovedAfwApp) managedObject;
            final ApprovedAfwAppRevision revision = new ApprovedAfwAppRevision(afwApp);
            setUpdateRevisionData(revision, managedObject);
            em.persist(revision);
        }
        else if (managedObject instanceof WindowsIotPolicy)
        {
            final WindowsIotPolicy wip = (WindowsIotPolicy) managedObject;
            final WindowsIotPolicyRevision revision = new WindowsIotPolicyRevision(wip);
            setUpdateRevisionData(revision, managedObject);
            em.persist(revision);
        }
        else if (managedObject instanceof AndroidIotPolicy)
        {
            final AndroidIotPolicy aip = (AndroidIotPolicy) managedObject;
            final AndroidIotPolicyRevision revision = new AndroidIotPolicyRevision(aip);
            setUpdateRevisionData(revision, managedObject);
            // There is no final else, so types outside these ten, or a null argument, fall through
            // silently with no revision created.
            em.persist(revision);
        }
    }

    /**
     * Unlike the update and delete helpers, this one takes the author explicitly, so the persist
     * path can record a user other than the one stored on the object.
     */
    private void setPersistRevisionData(ManagedObjectRevision revision, String userName)
    {
        revision.setInsertedBy(userName);
        revision.setInsertDate(new Date());
    }

    /**
     * Defaults the author to the object's own insertedBy. For example, an App whose insertedBy is
     * "admin" yields an AppRevision with insertedBy "admin" and insertDate set to now. Because
     * getInsertedBy is called before any type test, a null argument throws NullPointerException
     * here, unlike the update and delete methods.
     */
    public void createPersistRevision(final ManagedObject managedObject)
    {
        createPersistRevision(managedObject, managedObject.getInsertedBy());
    }

    /**
     * Same ten-way dispatch as createUpdateRevision, but every revision is attributed to the
     * supplied userName instead of a field read from the object. A null userName is passed through
     * unchanged into the revision.
     */
    public void createPersistRevision(final ManagedObject managedObject, final String userName)
    {
        if (managedObject instanceof AndroidProfile)
        {
            final AndroidProfile profile = (AndroidProfile) managedObject;
            final AndroidProfileRevision revision = new AndroidProfileRevision(profile);
            setPersistRevisionData(revision, userName);
            em.persist(revision);
        }
        else if (managedObject instanceof IosProfile)
        {
            final IosProfile profile = (IosProfile) managedObject;
            final IosProfileRevision revision = new IosProfileRevision(profile);
            setPersistRevisionData(revision, userName);
            em.persist(revision);
        }
        else if (managedObject instanceof App)
        {
            final App app = (App) managedObject;
            final AppRevision revision = new AppRevision(app);
            setPersistRevisionData(revision, userName);
            em.persist(revision);
        }
        else if (managedObject instanceof WindowsPhoneProfile)
        {
            final WindowsPhoneProfile profile = (WindowsPhoneProfile) managedObject;
            final WindowsPhoneProfileRevision revision = new WindowsPhoneProfileRevision(profile);
            setPersistRevisionData(revision, userName);
            em.persist(revision);
        }
        else if (managedObject instanceof WindowsDesktopProfile)
        {
            final WindowsDesktopProfile profile = (WindowsDesktopProfile) managedObject;
            final WindowsDesktopProfileRevision revision = new WindowsDesktopProfileRevision(profile);
            setPersistRevisionData(revision, userName);
            em.persist(revision);
        }
        else if (managedObject instanceof TaskBundle)
        {
            final TaskBundle taskBundle = (TaskBundle) managedObject;
            // userName reaches the task bundle revision twice: once through its constructor and
            // again as insertedBy through setPersistRevisionData.
            final TaskBundleRevision revision = new TaskBundleRevision(taskBundle, userName);
            setPersistRevisionData(revision, userName);
            em.persist(revision);
        }
        else if (managedObject instanceof ManagedDocument)
        {
            final ManagedDocument document = (ManagedDocument) managedObject;
            final ManagedDocumentRevision revision = new ManagedDocumentRevision(document);
            setPersistRevisionData(revision, userName);
            em.persist(revision);
        }
        else if (managedObject instanceof ApprovedAfwApp)
        {
            final ApprovedAfwApp afwApp = (ApprovedAfwApp) managedObject;
            final ApprovedAfwAppRevision revision = new ApprovedAfwAppRevision(afwApp);
            setPersistRevisionData(revision, userName);
            em.persist(revision);
        }
        else if (managedObject instanceof WindowsIotPolicy)
        {
            final WindowsIotPolicy wip = (WindowsIotPolicy) managedObject;
            final WindowsIotPolicyRevision revision = new WindowsIotPolicyRevision(wip);
            setPersistRevisionData(revision, userName);
            em.persist(revision);
        }
        else if (managedObject instanceof AndroidIotPolicy)
        {
            final AndroidIotPolicy aip = (AndroidIotPolicy) managedObject;
            final AndroidIotPolicyRevision revision = new AndroidIotPolicyRevision(aip);
            setPersistRevisionData(revision, userName);
            em.persist(revision);
        }
    }

    /**
     * Delete revisions take their author from updatedBy just like updates, so the revision records
     * whoever is in that field at call time; if the deleting user was not stored there first, the
     * previous editor is recorded instead.
     */
    private void setDeleteRevisionData(ManagedObjectRevision revision, final ManagedObject managedObject)
    {
        revision.setInsertedBy(managedObject.getUpdatedBy());
        revision.setInsertDate(new Date());
    }

    /**
     * Covers the same types as the other two methods.
     */
    public void createDeleteRevision(final ManagedObject managedObject)
    {
        // Called with the object still in hand so a last revision of its state can be stored; the
        // branch order and the silent fall-through for unlisted types match the other two methods.
        if (managedObject instanceof AndroidProfile)
        {
            final AndroidProfile profile = (AndroidProfile) managedObject;
            final AndroidProfileRevision revision = new AndroidProfileRevision(profile);
            setDeleteRevisionData(revision, managedObject);
            em.persist(revision);
        }
        else if (managedObject instanceof IosProfile)
        {
            final IosProfile profile = (IosProfile) managedObject;
            final IosProfileRevision revision = new IosProfileRevision(profile);
            setDeleteRevisionData(revision, managedObject);
            em.persist(revision);
        }
        else if (managedObject instanceof App)
        {
            final App app = (App) managedObject;
            final AppRevision revision = new AppRevision(app);
            setDeleteRevisionData(revision, managedObject);
            em.persist(revision);
        }
        else if (managedObject instanceof WindowsPhoneProfile)
        {
            final WindowsPhoneProfile profile = (WindowsPhoneProfile) managedObject;
            final WindowsPhoneProfileRevision revision = new WindowsPhoneProfileRevision(profile);
            setDeleteRevisionData(revision, managedObject);
            em.persist(revision);
        }
        else if (managedObject instanceof WindowsDesktopProfile)
        {
            final WindowsDesktopProfile profile = (WindowsDesktopProfile) managedObject;
            final WindowsDesktopProfileRevision revision = new WindowsDesktopProfileRevision(profile);
            setDeleteRevisionData(revision, managedObject);
            em.persist(revision);
        }
        else if (managedObject instanceof TaskBundle)
        {
            final TaskBundle taskBundle = (TaskBundle) managedObject;
            // As on the update path, the task bundle revision receives updatedBy both through its
            // constructor and as insertedBy via setDeleteRevisionData.
            final TaskBundleRevision revision = new TaskBundleRevision(taskBundle, managedObject.getUpdatedBy());
            setDeleteRevisionData(revision, managedObject);
            em.persist(revision);
        }
        else if (managedObject instanceof ManagedDocument)
        {
            final ManagedDocument document = (ManagedDocument) managedObject;
            final ManagedDocumentRevision revision = new ManagedDocumentRevision(document);
            setDeleteRevisionData(revision, managedObject);
            em.persist(revision);
        }
        else if (managedObject instanceof ApprovedAfwApp)
        {
            final ApprovedAfwApp afwApp = (ApprovedAfwApp) managedObject;
            final ApprovedAfwAppRevision revision = new ApprovedAfwAppRevision(afwApp);
            setDeleteRevisionData(revision, managedObject);
            em.persist(revision);
        }
        else if (managedObject instanceof WindowsIotPolicy)
        {
            final WindowsIotPolicy wip = (WindowsIotPolicy) managedObject;
            final WindowsIotPolicyRevision revision = new WindowsIotPolicyRevision(wip);
            setDeleteRevisionData(revision, managedObject);
            em.persist(revision);
        }
        else if (managedObject instanceof AndroidIotPolicy)
        {
            final AndroidIotPolicy aip = (AndroidIotPolicy) managedObject;
            final AndroidIotPolicyRevision revision = new AndroidIotPolicyRevision(aip);
            setDeleteRevisionData(revision, managedObject);
            // The revision is persisted into the caller's transaction; the deletion of the managed
            // object itself is left to the caller.
            em.persist(revision);
        }
    }
}
