/*
 * Runs read-only named queries on managed documents scoped to one customer and returns their
 * result lists. Each method builds a typed query from a ManagedDocument constant, binds the
 * customer id, plus the document name for name lookups, and returns getResultList, which is empty
 * rather than null when nothing matches. The bean is stateless and NOT_SUPPORTED, so these reads
 * run outside any transaction.
 */
package com.dalvavio.mobilecontrol.server.managedobject.manageddocument;

import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;

import java.io.Serializable;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

/**
 * Stateless gateway for search operations on managed documents.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class})
public class ManagedDocumentList implements Serializable {

    private static final long serialVersionUID = 6219534907718023377L;

    @PersistenceContext
    private EntityManager em;

    public List<ManagedDocument> list(final Long customerId) {
        final TypedQuery<ManagedDocument> tq = em.createNamedQuery(ManagedDocument.NQ_SELECT_ALL_FOR_CUSTOMER, ManagedDocument.class);
        // A null customer id is bound as is and passed on to the query.
        tq.setParameter("param1", customerId);
        return tq.getResultList();
    }

    public List<String> listCategoriesByCustomer(final Long customerId) {
        // Typed as String because the query selects only the category values, not whole documents.
        final TypedQuery<String> tq = em.createNamedQuery(ManagedDocument.NQ_SELECT_ALL_CATEGORY_FOR_CUSTOMER, String.class);
        tq.setParameter("param1", customerId);
        return tq.getResultList();
    }

    // The documents assigned to the given document's customer with its name.
    public List<ManagedDocument> loadManagedDocumentsByName(final ManagedDocument document) {
        final TypedQuery<ManagedDocument> tq = em.createNamedQuery(ManagedDocument.NQ_GET_BY_NAME, ManagedDocument.class);
        tq.setParameter("param1", document.getName());
        // Reads the customer through the document, so a document without a customer fails here
        // with a NullPointerException before any query runs.
        tq.setParameter("param2", document.getCustomer().getCustomerId());
        return tq.getResultList();
    }
}
