/*
 * Generic JPA data access base for managed objects. Subclasses name the named queries for single
 * lookup, listing and uniqueness checks, and this class binds their parameters and runs them on
 * the inherited entity manager. save is the write path: it detaches file segments and hands them
 * to the S3 object store, checks that name and version are unique per customer, then persists with
 * revision 0 or merges with an incremented revision. It records a revision through the handler
 * bean in both cases. Deletion is refused while assigned objects or task bundles remain. Lookups
 * can optionally load collections while the persistence context is open.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectHasAssignedObjectsException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectPartOfTaskBundleException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;
import com.dalvavio.mobilecontrol.server.commons.jpa.ProvidesUniquenessCheck;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.commons.managedobject.manageddocument.ManagedDocument;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.FileSegment;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.s3.S3ObjectDAO;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.NonUniqueResultException;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

public abstract class AbstractManagedObjectDAO<T extends ManagedObject> extends AbstractDAO<T> implements ProvidesUniquenessCheck<T> {

    private static final Logger LOGGER = Logger.getLogger(AbstractManagedObjectDAO.class);

    @Inject
    protected ManagedObjectHandlerBean managedObjectHandlerBean;

    @Inject
    protected S3ObjectDAO s3ObjectDAO;

    /**
     * Named query that takes the managed object id as param1 and the customer id as param2.
     */
    protected abstract String getSingleObjectQuery();

    /**
     * Named query whose param1 to param3 are name, version and customer id, in that order, as
     * loadEqualityList binds them.
     */
    protected abstract String getQueryForUniquenessValidation();

    public abstract T duplicate(Long managedObjectId, Long customerId, String newObjectName)
            throws NoSuchAlgorithmException, NonUniqueException, PersistenceOperationException, ConcurrentModificationException, IOException, EncryptionException;

    /**
     * Named query that takes the customer id as param1.
     */
    protected abstract String getListQuery();

    @SuppressWarnings("UnusedDeclaration")
    protected abstract ManagedObjectType getManagedObjectType();

    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    @Override
    public void validateUniqueness(T managedObject) throws PersistenceOperationException {
        // Delegates to the two-argument check using the subclass's uniqueness query.
        validateUniqueness(managedObject, getQueryForUniquenessValidation());
    }

    @SuppressWarnings("JpaQlInspection")
    public List<T> listByCustomerId(Long customerId) throws PersistenceOperationException {
        TypedQuery<T> tq;

        tq = em.createNamedQuery(getListQuery(), getType());
        tq.setParameter("param1", customerId);

        return tq.getResultList();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @SuppressWarnings("JpaQlInspection")
    public T getByManagedObjectIdAndCustomerIdInAssignedCustomers(Long managedObjectId, Long customerId, boolean withTaskBundlesRefAssignedCustomers, boolean withMdmFileRefFileSegments, Object... collectionsToFetch)
            throws PersistenceOperationException, ObjectNotFoundException, NonUniqueException {

        TypedQuery<T> tq;

        tq = em.createNamedQuery(getSingleObjectQuery(), getType());
        tq.setParameter("param1", managedObjectId);
        tq.setParameter("param2", customerId);

        // getByTypedQuery comes from the parent class; collectionsToFetch is passed on unchanged.
        T managedObject = getByTypedQuery(tq, collectionsToFetch);

        // Calling size() on the collections inside this REQUIRED transaction loads them, so
        // callers can read them afterwards.
        if (withTaskBundlesRefAssignedCustomers) {
            fetchTaskBundlesAssignedCustomers(managedObject);
        }

        // At most one branch runs. The checks are ordered, so an object that is both an IsProfile
        // and an App is handled as a profile.
        if (withMdmFileRefFileSegments && managedObject instanceof IsProfile) {
            fetchMdmFileFileSegments((IsProfile) managedObject);
        }
        else if (withMdmFileRefFileSegments && managedObject instanceof App) {
            fetchMdmFileSegments((App) managedObject);
        }
        else if (withMdmFileRefFileSegments && managedObject instanceof ManagedDocument) {
            fetchMdmFileSegments((ManagedDocument) managedObject);
        }

        return managedObject;
    }

    @SuppressWarnings("JpaQlInspection")
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    protected void validateUniqueness(T managedObject, String namedQuery) throws PersistenceOperationException, NonUniqueException {
        // Rows sharing name, version and customer id with the given object.
        List<T> checkResult = loadEqualityList(em, managedObject, getType(), namedQuery);
        // An object without an id has not been stored yet, so any match at all is a clash.
        if (managedObject.getManagedObjectId() == null) {
            if (checkResult != null && !checkResult.isEmpty()) {
                throw new NonUniqueResultException("an managedObject with combination of name \"" + managedObject.getName() + "\" and version \"" + managedObject.getVersion() + "\" already exists for this customer");
            }
        } else {
            // A stored object may match itself, so only a match with another id is a clash. For
            // example, updating object 5 whose only match is 5 passes, while a match with id 8
            // throws.
            if (!checkResult.isEmpty()) {
                for (T tmp : checkResult) {
                    if (!tmp.getManagedObjectId().equals(managedObject.getManagedObjectId())) {
                        throw new NonUniqueResultException("a managedObject with combination of name \"" + managedObject.getName() + "\" and version \"" + managedObject.getVersion() + "\" already exists for this customer");
                    }
                }
            }
        }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    protected void validateUpdateManagedObject(T managedObject) throws PersistenceOperationException {
        // Applies only to objects owned by the MTA customer. Each task bundle using the object
        // must belong to a customer the object is assigned to, otherwise the update is refused.
        if (managedObject.getCustomer().isMtaCustomer()) {
            List<Long> assignedCustomerIds = new ArrayList<>();
            for (Customer cust: managedObject.getAssignedCustomers()) {
                assignedCustomerIds.add(cust.getCustomerId());
            }
            // now, validate all task bundles of the managed object
            for (TaskBundle tb : managedObject.getTaskBundles()) {
                if (!assignedCustomerIds.contains(tb.getCustomer().getCustomerId())) {
                    throw new PersistenceOperationException("could not update " + managedObject + ", because at least one customer use this object in task bundle");
                }
            }
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void delete(Long id, String modifier) throws PersistenceOperationException, ManagedObjectPartOfTaskBundleException,
            ManagedObjectHasAssignedObjectsException, ConcurrentModificationException, ObjectNotFoundException {
        // getById comes from the parent class. Update info is stamped and merged before
        // validation, so the revision and removal below work on the returned instance.
        T objectToBeDeleted = getById(id);
        objectToBeDeleted = setUpdateInfoAndMerge(objectToBeDeleted, modifier);
        validateDeleteManagedObject(objectToBeDeleted);
        // The delete revision is recorded before the entity is removed, while the object is still
        // available.
        managedObjectHandlerBean.createDeleteRevision(objectToBeDeleted);
        em.remove(objectToBeDeleted);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @SuppressWarnings("UnusedDeclaration")
    public void validateDeleteManagedObject(T managedObject) throws ManagedObjectPartOfTaskBundleException, ManagedObjectHasAssignedObjectsException {
        // Null and empty collections both pass; any assigned object or task bundle blocks
        // deletion, with the count in the message.
        if (managedObject.getAssignedObjects() != null && !managedObject.getAssignedObjects().isEmpty()) {
            throw new ManagedObjectHasAssignedObjectsException(managedObject.getClass().getSimpleName() + " could not be deleted, it still has " + managedObject.getAssignedObjects().size() + " assigned objects");
        }
        if (managedObject.getTaskBundles() != null && !managedObject.getTaskBundles().isEmpty()) {
            throw new ManagedObjectPartOfTaskBundleException(managedObject.getClass().getSimpleName() + " could not be deleted, it is part of " + managedObject.getTaskBundles().size() + " taskbundles");
        }
    }

    /**
     * Check, if an object with the same name, version and customer exists.
     *
     * @throws PersistenceOperationException if an error occurs while loading
     */
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    protected List<T> loadEqualityList(EntityManager em, T managedObject, Class<T> clazz, String namedQuery)
            throws PersistenceOperationException {
        // The parameter order must match the named query given by getQueryForUniquenessValidation.
        TypedQuery<T> checkQuery = em.createNamedQuery(namedQuery, clazz);
        checkQuery.setParameter("param1", managedObject.getName());
        checkQuery.setParameter("param2", managedObject.getVersion());
        checkQuery.setParameter("param3", managedObject.getCustomer().getCustomerId());
        return checkQuery.getResultList();
    }

    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public List<Long> listDeviceIdsByIdentifierAndCustomerId(String profileIdentifier, Long customerId) throws PersistenceOperationException {
        TypedQuery<Long> tq = em.createNamedQuery("InstalledProfile.select_all_devices_by_identifier", Long.class);
        tq.setParameter("param1", profileIdentifier);
        tq.setParameter("param2", customerId);
        return tq.getResultList();
    }

    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public InstalledProfile getInstalledProfileByIdentifier(String profileIdentifier, Long customerId) throws PersistenceOperationException {
        // Returns the first row in the order the named query yields, or null when nothing matches.
        List<InstalledProfile> installedProfiles = getInstalledProfilesByIdentifier(profileIdentifier, customerId);
        if (installedProfiles != null && !installedProfiles.isEmpty()) {
            return installedProfiles.get(0);
        }
        return null;
    }

    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public List<InstalledProfile> getInstalledProfilesByIdentifier(String profileIdentifier, Long customerId) throws PersistenceOperationException {
        TypedQuery<InstalledProfile> tq = em.createNamedQuery("InstalledProfile.select_all_by_identifier", InstalledProfile.class);
        tq.setParameter("param1", profileIdentifier);
        tq.setParameter("param2", customerId);
        return tq.getResultList();
    }

    /**
     * This method will be called, when some ManagedObject will be selected by the method
     * {@link #getByManagedObjectIdAndCustomerIdInAssignedCustomers(Long, Long, boolean, boolean, Object...)}
     * @param profile a {@link IsProfile} object
     */
    @SuppressWarnings("UnusedDeclaration")
    private void fetchMdmFileFileSegments(IsProfile profile) {
        if (profile.getMdmFile() != null) {
            // A profile without a file is skipped; otherwise size() loads its segments.
            profile.getMdmFile().getFileSegments().size();
        }
    }

    /**
     * This method will be called, when some ManagedObject will be selected by the method
     * {@link #getByManagedObjectIdAndCustomerIdInAssignedCustomers(Long, Long, boolean, boolean, Object...)}
     * @param app the app whose file segments are loaded
     */
    @SuppressWarnings("UnusedDeclaration")
    private void fetchMdmFileSegments(App app) {
        // A null set is skipped; otherwise each file's segments are loaded in turn.
        Set<MdmFile> mdmFiles = app.getMdmFiles();
        if (mdmFiles != null) {
            for (MdmFile mdmFile : mdmFiles) {
                mdmFile.getFileSegments().size();
            }
        }
    }

    /**
     * This method will be called, when some ManagedObject will be selected by the method
     * {@link #getByManagedObjectIdAndCustomerIdInAssignedCustomers(Long, Long, boolean, boolean, Object...)}
     * @param managedDocument the document whose file segments are loaded
     */
    @SuppressWarnings("UnusedDeclaration")
    private void fetchMdmFileSegments(ManagedDocument managedDocument) {
        MdmFile mdmFile = managedDocument.getMdmFile();
        mdmFile.getFileSegments().size();
    }

    /**
     * This method will be called, when some ManagedObject will be selected by the method
     * {@link #getByManagedObjectIdAndCustomerIdInAssignedCustomers(Long, Long, boolean, boolean, Object...)}
     * @param managedObject the managed object whose task bundles are loaded
     */
    @SuppressWarnings("UnusedDeclaration")
    private void fetchTaskBundlesAssignedCustomers(T managedObject) {
        // Loads the assigned customers of each task bundle the object belongs to.
        for (TaskBundle taskBundle : managedObject.getTaskBundles()) {
            taskBundle.getAssignedCustomers().size();
        }
    }

    @Override
    protected void setInsertInfo(T entity, String modifier) {
        // New objects start at revision 0 and setUpdateInfo adds 1 per update, so revision 3 means
        // three updates since insert.
        entity.setRevision(0L);
        super.setInsertInfo(entity, modifier);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @Override
    protected void setUpdateInfo(T entity, String modifier) {
        entity.setRevision(entity.getRevision() + 1L);
        super.setUpdateInfo(entity, modifier);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public T save(T managedObject, String modifier) throws PersistenceOperationException, NonUniqueException, ConcurrentModificationException, ObjectNotFoundException {
        // extract the FileSegments from the managed object before creating/merging
        FileSegment fileSegment = ManagedObjectUtils.removeFileSegments(managedObject);

        // store S3 Object ...
        s3ObjectDAO.saveS3ObjectFromManagedObject(managedObject, fileSegment);

        // Runs before any persist or merge, so a duplicate name and version never reaches the
        // entity manager.
        validateUniqueness(managedObject);

        // A null id selects insert; any id selects update through merge.
        if (managedObject.getManagedObjectId() == null) {
            LOGGER.info("save new " + managedObject);
            setInsertInfo(managedObject, modifier);
            em.persist(managedObject);
            // The persist revision is recorded after em.persist, so the object is already managed.
            managedObjectHandlerBean.createPersistRevision(managedObject);

            return managedObject;
        } else {
            LOGGER.info("update " + managedObject);
            // merge returns a managed copy. Validation, update info and the revision all use that
            // copy, which is also what is returned.
            T mergedManagedObject = em.merge(managedObject);
            validateUpdateManagedObject(mergedManagedObject);
            setUpdateInfo(mergedManagedObject, modifier);
            managedObjectHandlerBean.createUpdateRevision(mergedManagedObject);

            return mergedManagedObject;
        }
    }

}
