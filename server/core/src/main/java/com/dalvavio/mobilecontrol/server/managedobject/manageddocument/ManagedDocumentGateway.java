/*
 * Persists and looks up managed documents through an extended persistence context, with container
 * transactions switched off for every method except save. save first asks ManagedDocumentList for
 * documents with the same name and rejects a clash. It then either persists a new document at
 * revision 0 or bumps the revision of an existing one, and in both cases hands the object to
 * ManagedObjectHandlerBean to record a revision. find reads one document by id and customer id,
 * and destroy clears the context and ends the stateful bean.
 */
package com.dalvavio.mobilecontrol.server.managedobject.manageddocument;

import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.AbstractManagedObjectGateway;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectHandlerBean;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

@Stateful
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class })
public class ManagedDocumentGateway extends AbstractManagedObjectGateway<ManagedDocument> implements Serializable {

    private static final long serialVersionUID = -3412164333639086573L;

    @Inject
    private Logger logger;

    @Inject
    private ManagedDocumentList managedDocumentList;

    // Setter injection fills the em field inherited from the base gateway; the EXTENDED type keeps
    // loaded entities managed across calls for the life of this stateful bean.
    @PersistenceContext(type = PersistenceContextType.EXTENDED)
    public void setEm(final EntityManager em) {
        this.em = em;
    }

    @Inject
    public void setManagedObjectHandlerBean(final ManagedObjectHandlerBean managedObjectHandlerBean) {
        this.managedObjectHandlerBean = managedObjectHandlerBean;

    }

    // Every call fails with IllegalAccessError, which is an Error rather than an Exception and so
    // passes catch blocks that catch only Exception.
    @Override
    public ManagedDocument duplicate(final ManagedDocument object, final Long customerId, final String modifier)
            throws Exception {
        throw new IllegalAccessError("duplicate is not implemented for managed documents");
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void save(final ManagedDocument object, final String modifier) {
        // One name lookup serves both branches: for a new object any match is a clash, and for an
        // existing object only a match with a different id is.
        final List<ManagedDocument> checkResult = managedDocumentList.loadManagedDocumentsByName(object);
        if (object.getManagedObjectId() == null) {
            if (checkResult != null && !checkResult.isEmpty()) {
                throw new NonUniqueResultException("a document with name \"" + object.getName()
                        + "\" already exists for this customer");
            }

            logger.info("save new " + object);
            object.setInsertedBy(modifier);
            object.setRevision(0L);
            em.persist(object);
            // The revision snapshot is taken after persist, so the document already has its
            // generated id when it is copied.
            managedObjectHandlerBean.createPersistRevision(object);
        } else {
            for (ManagedDocument documentToCompare : checkResult) {
                // Example: saving document 7 named "A" passes if the lookup returns only document
                // 7, but throws if it also returns document 9.
                if (!documentToCompare.getManagedObjectId().equals(object.getManagedObjectId())) {
                    throw new NonUniqueResultException("a document with name \"" + object.getName() + "\" already exists");
                }
            }
            logger.info("update " + object);
            object.setUpdateDate(new Date());
            object.setUpdatedBy(modifier);
            // Example: revision 3 becomes 4 before the update revision is recorded; this branch
            // calls neither persist nor merge.
            object.setRevision(object.getRevision() + 1);
            managedObjectHandlerBean.createUpdateRevision(object);
        }

    }

    @Override
    public ManagedDocument find(final Long managedObjectId, final Long customerId) {
        final TypedQuery<ManagedDocument> tq = em.createNamedQuery("ManagedDocument.get", ManagedDocument.class);
        tq.setParameter("param1", managedObjectId);
        tq.setParameter("param2", customerId);

        // JPA getSingleResult throws NoResultException when nothing matches and
        // NonUniqueResultException when more than one row matches.
        return tq.getSingleResult();
    }

    @Remove
    @Override
    public void destroy() {
        // clear detaches every entity held by the extended context; because of @Remove the
        // container discards this bean once the method returns.
        em.clear();
    }
}
