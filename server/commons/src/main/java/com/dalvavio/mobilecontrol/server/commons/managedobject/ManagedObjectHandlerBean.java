/*
 * Writes audit revision rows for managed objects: after an object is created or updated, or before
 * it is deleted, a caller passes it to one of the public create*Revision methods. Each method
 * tests the object against the supported subtypes in a fixed order and builds the matching
 * revision type from it. A private helper then stamps the revision with the acting user, the
 * current time and a created, updated or deleted action, and the injected EntityManager persists
 * it. The revision joins the caller's transaction, which must already be open, and an object of no
 * listed subtype produces neither a revision nor an error.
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
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.RevisionAction;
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
 * Stateless session bean whose business methods all require a caller transaction: with MANDATORY
 * the container rejects a call made outside one, so a revision is committed or rolled back
 * together with the change to the managed object itself. Each call also passes through
 * DebugMethodCallInterceptor.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.MANDATORY)
@Interceptors({DebugMethodCallInterceptor.class})
public class ManagedObjectHandlerBean {
    /**
     * Persistence Context to be used for access of the database.
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * Set the needed Properties for an Update
     *
     * @param managedObjectRevision to be updated
     * @param managedObject to get the data from
     */
    private void setUpdateRevisionData(ManagedObjectRevision managedObjectRevision, ManagedObject managedObject) {
        // The acting user for an update is read from the object's updatedBy, so the caller has to
        // set that field before calling; a null updatedBy is passed on unchanged.
        managedObjectRevision.setInsertedBy(managedObject.getUpdatedBy());
        // The revision time is the server clock at the moment of the call, not a date read from
        // the object.
        managedObjectRevision.setInsertDate(new Date());
        // Marks the row as an update, which is what sets it apart from the created and deleted
        // rows written for the same object.
        managedObjectRevision.setRevisionAction(RevisionAction.updated);
    }

    /**
     * Create an Update revision based on a {@link ManagedObject}. Use this method right after a managed object got
     * updated. The method will construct a fitting revision for the given object, fill properties like the updating
     * user and persist it.
     *
     * @param managedObject a managed object
     */
    public void createUpdateRevision(ManagedObject managedObject) {
        // Branches are tried top to bottom and only the first matching instanceof writes a
        // revision, so at most one revision is persisted per call. A null argument matches no
        // branch and the method returns without doing anything, and so does any subtype missing
        // from this chain.
        if (managedObject instanceof AndroidProfile) {
            AndroidProfile pa = (AndroidProfile) managedObject;
            // The revision is built from the state the object holds at call time, which is why
            // this method has to run after the update has been applied to the object.
            AndroidProfileRevision revision = new AndroidProfileRevision(pa);

            // The common fields are stamped after construction, so whatever the constructor puts
            // into insertedBy, insertDate or the action is replaced here.
            setUpdateRevisionData(revision, managedObject);

            // persist only schedules the insert; the row is written when the caller's transaction
            // flushes or commits, so a database failure for it surfaces there rather than at this
            // line.
            em.persist(revision);

        } else if (managedObject instanceof IosProfile) {
            IosProfile pa = (IosProfile) managedObject;
            IosProfileRevision revision = new IosProfileRevision(pa);

            setUpdateRevisionData(revision, managedObject);

            em.persist(revision);

        } else if (managedObject instanceof App) {
            App pa = (App) managedObject;
            AppRevision revision = new AppRevision(pa);

            setUpdateRevisionData(revision, managedObject);

            em.persist(revision);

        } else if (managedObject instanceof WindowsPhoneProfile) {
            WindowsPhoneProfile pa = (WindowsPhoneProfile) managedObject;
            WindowsPhoneProfileRevision revision = new WindowsPhoneProfileRevision(pa);

            setUpdateRevisionData(revision, managedObject);

            em.persist(revision);

        } else if (managedObject instanceof WindowsDesktopProfile) {
            WindowsDesktopProfile pa = (WindowsDesktopProfile) managedObject;
            WindowsDesktopProfileRevision revision = new WindowsDesktopProfileRevision(pa);

            setUpdateRevisionData(revision, managedObject);

            em.persist(revision);

        } else if (managedObject instanceof TaskBundle) {
            TaskBundle pa = (TaskBundle) managedObject;
            // TaskBundleRevision is the only revision type here whose constructor takes a user;
            // the updating user is passed to it and is then also written to insertedBy by the
            // helper below.
            TaskBundleRevision revision = new TaskBundleRevision(pa, managedObject.getUpdatedBy());

            setUpdateRevisionData(revision, managedObject);

            em.persist(revision);
        } else if (managedObject instanceof ManagedDocument) {
            ManagedDocument pa = (ManagedDocument) managedObject;
            ManagedDocumentRevision revision = new ManagedDocumentRevision(pa);

            setUpdateRevisionData(revision, managedObject);

            em.persist(revision);
        } else if (managedObject instanceof ApprovedAfwApp) {
            ApprovedAfwApp app = (ApprovedAfwApp) managedObject;
            ApprovedAfwAppRevision revision = new ApprovedAfwAppRevision(app);

            setUpdateRevisionData(revision, managedObject);

            em.persist(revision);
        } else if (managedObject instanceof WindowsIotPolicy) {
            WindowsIotPolicy iotPolicy = (WindowsIotPolicy) managedObject;
            WindowsIotPolicyRevision revision = new WindowsIotPolicyRevision(iotPolicy);

            setUpdateRevisionData(revision, managedObject);

            em.persist(revision);
        }
        else if (managedObject instanceof AndroidIotPolicy) {
            AndroidIotPolicy iotPolicy = (AndroidIotPolicy) managedObject;
            AndroidIotPolicyRevision revision = new AndroidIotPolicyRevision(iotPolicy);

            setUpdateRevisionData(revision, managedObject);

            em.persist(revision);
        }
    }

    /**
     * Set the needed Properties for a Persist
     *
     * @param managedObjectRevision to be updated
     * @param insertedBy user persisting
     */
    private void setPersistRevisionData(ManagedObjectRevision managedObjectRevision, String insertedBy) {
        // For a create the user comes from the caller rather than from the object, which lets the
        // two-argument overload record someone other than the object's insertedBy.
        managedObjectRevision.setInsertedBy(insertedBy);
        managedObjectRevision.setInsertDate(new Date());
        // Marks the row as the record of the object's creation.
        managedObjectRevision.setRevisionAction(RevisionAction.created);
    }

    /**
     * Create a persist revision based on a {@link ManagedObject}. Use this method right after a managed object got
     * persisted. The method will construct a fitting revision for the given object, fill properties like the persisting
     * user and persist it.
     *
     * @param managedObject a managed object
     */
    public void createPersistRevision(ManagedObject managedObject) {
        // The object's own insertedBy becomes the revision's user. Unlike the other entry points
        // this dereferences the argument before any instanceof test, so a null object throws
        // NullPointerException here. Example: an App inserted by "admin" yields an AppRevision
        // with insertedBy "admin" and action created.
        createPersistRevision(managedObject, managedObject.getInsertedBy());
    }

    /**
     * Create a persist revision based on a {@link ManagedObject}. Use this method right after a managed object got
     * persisted. The method will construct a fitting revision for the given object and username, fill properties like
     * the persisting user and persist it.
     *
     * @param managedObject a managed object
     */    public void createPersistRevision(ManagedObject managedObject, String insertingUser) {

        // Same subtype order as createUpdateRevision; the differences are the helper that is
        // called and that the user is the insertingUser argument, which may be null.
        if (managedObject instanceof AndroidProfile) {
            AndroidProfile pa = (AndroidProfile) managedObject;
            AndroidProfileRevision revision = new AndroidProfileRevision(pa);
            
            // The helper receives the user directly instead of the object, so the object's
            // updatedBy has no effect on a create revision.
            setPersistRevisionData(revision, insertingUser);

            em.persist(revision);

        } else if (managedObject instanceof IosProfile) {
            IosProfile pa = (IosProfile) managedObject;
            IosProfileRevision revision = new IosProfileRevision(pa);

            setPersistRevisionData(revision, insertingUser);

            em.persist(revision);

        } else if (managedObject instanceof App) {
            App pa = (App) managedObject;
            AppRevision revision = new AppRevision(pa);

            setPersistRevisionData(revision, insertingUser);

            em.persist(revision);

        } else if (managedObject instanceof WindowsPhoneProfile) {
            WindowsPhoneProfile pa = (WindowsPhoneProfile) managedObject;
            WindowsPhoneProfileRevision revision = new WindowsPhoneProfileRevision(pa);

            setPersistRevisionData(revision, insertingUser);

            em.persist(revision);

        } else if (managedObject instanceof WindowsDesktopProfile) {
            WindowsDesktopProfile pa = (WindowsDesktopProfile) managedObject;
            WindowsDesktopProfileRevision revision = new WindowsDesktopProfileRevision(pa);

            setPersistRevisionData(revision, insertingUser);

            em.persist(revision);

        } else if (managedObject instanceof TaskBundle) {
            TaskBundle pa = (TaskBundle) managedObject;
            // The inserting user goes to the TaskBundleRevision constructor as well as to the
            // helper, mirroring how the update and delete paths pass updatedBy twice.
            TaskBundleRevision revision = new TaskBundleRevision(pa, insertingUser);

            setPersistRevisionData(revision, insertingUser);

            em.persist(revision);
        } else if (managedObject instanceof ManagedDocument) {
            ManagedDocument pa = (ManagedDocument) managedObject;
            ManagedDocumentRevision revision = new ManagedDocumentRevision(pa);
            setPersistRevisionData(revision, insertingUser);

            em.persist(revision);
        } else if (managedObject instanceof ApprovedAfwApp) {
            ApprovedAfwApp app = (ApprovedAfwApp) managedObject;
            ApprovedAfwAppRevision revision = new ApprovedAfwAppRevision(app);
            setPersistRevisionData(revision, insertingUser);

            em.persist(revision);
        } else if (managedObject instanceof WindowsIotPolicy) {
            WindowsIotPolicy iotPolicy = (WindowsIotPolicy) managedObject;
            WindowsIotPolicyRevision revision = new WindowsIotPolicyRevision(iotPolicy);

            setPersistRevisionData(revision, insertingUser);

            em.persist(revision);
        }
        else if (managedObject instanceof AndroidIotPolicy) {
            AndroidIotPolicy iotPolicy = (AndroidIotPolicy) managedObject;
            AndroidIotPolicyRevision revision = new AndroidIotPolicyRevision(iotPolicy);

            setPersistRevisionData(revision, insertingUser);

            em.persist(revision);
        }
    }

    /**
     * Set the needed Properties for a Delete
     *
     * @param managedObjectRevision to be updated
     * @param managedObject to get the data from
     */
    private void setDeleteRevisionData(ManagedObjectRevision managedObjectRevision, ManagedObject managedObject) {
        // A delete is attributed to the object's updatedBy, the same field an update uses, so the
        // caller sets updatedBy to the deleting user before calling.
        managedObjectRevision.setInsertedBy(managedObject.getUpdatedBy());
        managedObjectRevision.setInsertDate(new Date());
        // Marks the row as a deletion record, built from the object's state just before it is
        // removed.
        managedObjectRevision.setRevisionAction(RevisionAction.deleted);
    }

    /**
     * Create a delete revision based on a {@link ManagedObject}. Use this method right before a managed object gets
     * deleted. The method will construct a fitting revision for the given object, fill properties like the deleting
     * user and persist it. As the object has not been deleted by the time this method executes delete the passed
     * managed object.
     *
     * @param managedObject a managed object
     */
    public void createDeleteRevision(ManagedObject managedObject) {
        // This method only records the revision and does not remove the object; the caller deletes
        // it afterwards in the same transaction. Building the revision first lets it capture the
        // object's last state while it still exists.
        if (managedObject instanceof AndroidProfile) {
            AndroidProfile pa = (AndroidProfile) managedObject;
            AndroidProfileRevision revision = new AndroidProfileRevision(pa);
            
            setDeleteRevisionData(revision, managedObject);

            em.persist(revision);

        } else if (managedObject instanceof IosProfile) {
            IosProfile pa = (IosProfile) managedObject;
            IosProfileRevision revision = new IosProfileRevision(pa);

            setDeleteRevisionData(revision, managedObject);

            em.persist(revision);

        } else if (managedObject instanceof App) {
            App pa = (App) managedObject;
            AppRevision revision = new AppRevision(pa);
            
            setDeleteRevisionData(revision, managedObject);

            em.persist(revision);

        } else if (managedObject instanceof WindowsPhoneProfile) {
            WindowsPhoneProfile pa = (WindowsPhoneProfile) managedObject;
            WindowsPhoneProfileRevision revision = new WindowsPhoneProfileRevision(pa);

            setDeleteRevisionData(revision, managedObject);

            em.persist(revision);

        } else if (managedObject instanceof WindowsDesktopProfile) {
            WindowsDesktopProfile pa = (WindowsDesktopProfile) managedObject;
            WindowsDesktopProfileRevision revision = new WindowsDesktopProfileRevision(pa);

            setDeleteRevisionData(revision, managedObject);

            em.persist(revision);

        } else if (managedObject instanceof TaskBundle) {
            TaskBundle pa = (TaskBundle) managedObject;
            // As on the update path, the TaskBundleRevision constructor receives updatedBy, which
            // here stands for the deleting user.
            TaskBundleRevision revision = new TaskBundleRevision(pa, managedObject.getUpdatedBy());

            setDeleteRevisionData(revision, managedObject);

            em.persist(revision);
        } else if(managedObject instanceof ManagedDocument) {
            ManagedDocument pa = (ManagedDocument) managedObject;
            ManagedDocumentRevision revision = new ManagedDocumentRevision(pa);
            setDeleteRevisionData(revision, managedObject);

            em.persist(revision);

        } else if (managedObject instanceof ApprovedAfwApp) {
            ApprovedAfwApp app = (ApprovedAfwApp) managedObject;
            ApprovedAfwAppRevision revision = new ApprovedAfwAppRevision(app);

            setDeleteRevisionData(revision, managedObject);

            em.persist(revision);
        } else if (managedObject instanceof WindowsIotPolicy) {
                WindowsIotPolicy iotPolicy = (WindowsIotPolicy) managedObject;
                WindowsIotPolicyRevision revision = new WindowsIotPolicyRevision(iotPolicy);

                setDeleteRevisionData(revision, managedObject);

                em.persist(revision);
        } else if (managedObject instanceof AndroidIotPolicy) {
            // Last branch of the chain; an object that is none of the listed subtypes falls
            // through it and no deletion revision is written.
            AndroidIotPolicy iotPolicy = (AndroidIotPolicy) managedObject;
            AndroidIotPolicyRevision revision = new AndroidIotPolicyRevision(iotPolicy);

            setDeleteRevisionData(revision, managedObject);

            em.persist(revision);
        }
    }

}
