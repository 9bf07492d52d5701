/*
 * Persists and queries ManagedDocument entities on top of AbstractManagedObjectDAO, supplying the
 * entity class, query names and object type that the base class asks for. A save first stores the
 * file content through s3ObjectDAO. It then checks that the name is unique within the customer
 * before it persists or merges the document and records a revision. Methods run without a
 * transaction by default, save opens a new one, and the join-table cleanup joins or starts one.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.manageddocument;

import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.AbstractManagedObjectDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.FileSegment;

import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class})
public class ManagedDocumentDAO extends AbstractManagedObjectDAO<ManagedDocument> {

    private final static Logger LOGGER_SUB = Logger.getLogger(ManagedDocumentDAO.class);

    @Override
    protected Class<ManagedDocument> getType() {
        return ManagedDocument.class;
    }

    @Override
    protected String getListQuery() {
        return ManagedDocument.NQ_SELECT_ALL_FOR_CUSTOMER;
    }

    @Override
    protected String getSingleObjectQuery() {
        return ManagedDocument.NQ_GET;
    }

    // Name uniqueness is checked inside save through NQ_GET_BY_NAME, so this base-class hook only
    // throws.
    @Override
    protected String getQueryForUniquenessValidation() {
        throw new UnsupportedOperationException("ManagedDocumentDAO has its own save method.");
    }

    @Override
    protected ManagedObjectType getManagedObjectType() {
        return ManagedObjectType.managedDocument;
    }

    @Override
    public void validateUniqueness(ManagedDocument profile) {

    }

    // Always throws IllegalAccessError, which is an Error, so handlers that catch only Exception
    // do not see it.
    @Override
    public ManagedDocument duplicate(final Long objectId, final Long customerId, final String modifier) {
        throw new IllegalAccessError("duplicate is not implemented for managed documents");
    }

    // REQUIRES_NEW suspends any caller transaction, so this save commits or rolls back on its own.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public ManagedDocument save(final ManagedDocument object, final String modifier) throws PersistenceOperationException, NonUniqueException, ConcurrentModificationException, ObjectNotFoundException {
        // store the file content as S3 object before persisting the document
        FileSegment fileSegment = ManagedObjectUtils.removeFileSegments(object);
        // The segments are taken off the document and stored before any name check or persist
        // runs.
        s3ObjectDAO.saveS3ObjectFromManagedObject(object, fileSegment);

        //some preparation
        List<ManagedDocument> checkResult = listByName(object);

        // A null id marks a new document, so any same-named document of the customer is a clash: a
        // second "Policy" for customer 7 throws.
        if (object.getManagedObjectId() == null) {
            //check uniqueness
            if (checkResult != null && checkResult.isEmpty() == false) {
                throw new NonUniqueResultException("a document with name \"" + object.getName() + "\" already exists for this customer");
            }
            //new object -> persist
            LOGGER_SUB.info("save new " + object);
            setInsertInfo(object, modifier);
            em.persist(object);
            managedObjectHandlerBean.createPersistRevision(object);
            return object;
        } else {
            // On update the list may contain this document under its own id, and only a hit with a
            // different id counts as a clash, so keeping the same name passes.
            for (ManagedDocument documentToCompare : checkResult) {
                if (!documentToCompare.getManagedObjectId().equals(object.getManagedObjectId())) { //throw a NonUniqueResultException only if checkResult contains another object (not the object to update)
                    throw (new NonUniqueResultException("a document with name \"" + object.getName() + "\" already exists"));
                }
            }
            //existing object -> update
            LOGGER_SUB.info("update " + object);
            // Merge returns a managed copy, and the later steps and the return value use that copy
            // rather than the passed object.
            ManagedDocument mergedManagedObject = em.merge(object);

            validateUpdateManagedObject(mergedManagedObject);

            setUpdateInfo(mergedManagedObject, modifier);
            managedObjectHandlerBean.createUpdateRevision(mergedManagedObject);
            return mergedManagedObject;
        }
    }

    // Finds the customer's documents that carry a property with the given key and value.
    public List<ManagedObject> listByProperty(final Long customerId, final String propKey, final String propValue) throws PersistenceOperationException {

        final TypedQuery<ManagedObject> tq = em.createNamedQuery("ManagedObjectProperty.GetManagedObjectByNameAndValue", ManagedObject.class);

        tq.setParameter("param1", propKey);
        tq.setParameter("param2", propValue);
        tq.setParameter("param3", ManagedObjectType.managedDocument);
        tq.setParameter("param4", customerId);

        return tq.getResultList();
    }

    public List<String> listCategoriesByCustomer(Long customerId) throws PersistenceOperationException {
        final TypedQuery<String> tq;
        tq = em.createNamedQuery(ManagedDocument.NQ_SELECT_ALL_CATEGORY_FOR_CUSTOMER, String.class);
        tq.setParameter("param1", customerId);

        return tq.getResultList();

    }

    // The object must have a customer, because getCustomer() is dereferenced and null throws
    // NullPointerException.
    public List<ManagedDocument> listByName(ManagedDocument object) throws PersistenceOperationException {
        final TypedQuery<ManagedDocument> tq;

        tq = em.createNamedQuery(ManagedDocument.NQ_GET_BY_NAME, ManagedDocument.class);
        tq.setParameter("param1", object.getName());
        tq.setParameter("param2", object.getCustomer().getCustomerId());

        return tq.getResultList();

    }

    // manageddocdevicegrouprel is a join table without an entity of its own, so the bulk delete is
    // native SQL. It drops the links of the customers' documents and of their device groups.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteDeviceGroupRelByCustomerIds(List<Long> customerIds) {
        // A link is removed when either its document or its device group belongs to one of the
        // customers, and the same list fills both IN clauses.
        final Query q = em.createNativeQuery("DELETE FROM manageddocdevicegrouprel"
                + " WHERE managedobjectid IN (SELECT mo.managedobjectid FROM managedobject mo WHERE mo.customerid IN (:customerIds))"
                + " OR devicegroupid IN (SELECT dg.devicegroupid FROM devicegroup dg WHERE dg.customerid IN (:customerIds))");
        q.setParameter("customerIds", customerIds);
        q.executeUpdate();
    }
}
