/*
 * Stateless data access for approved store apps, scoped by customer id. The class-level default is
 * NOT_SUPPORTED, so plain reads run outside a transaction, while save, deleteAllForCustomer,
 * listByCustomerWithProperties and setUpdateInfo declare REQUIRED. save tells insert from update
 * by a null managed object id and records a matching revision through ManagedObjectHandlerBean.
 * The revision counter starts at 0 and rises by one per update.
 */
package com.dalvavio.mobilecontrol.server.commons.afw;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectHandlerBean;

import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.TypedQuery;

@Stateless
@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class})
public class ApprovedAfwAppDAO extends AbstractDAO<ApprovedAfwApp> {

    @Inject
    protected ManagedObjectHandlerBean managedObjectHandlerBean;

    // getSingleResult throws when no app matches the id within that customer, so an id belonging
    // to another customer does not return the app.
    public ApprovedAfwApp getByIdAndCustomerId(final Long approvedAppId, final Long customerId) {
        final TypedQuery<ApprovedAfwApp> tq
                = em.createNamedQuery(ApprovedAfwApp.NQ_GET_BY_ID, ApprovedAfwApp.class);
        tq.setParameter("param1", approvedAppId);
        tq.setParameter("customerId", customerId);
        return tq.getSingleResult();
    }

    /**
     * Gets all imported apps for a customer.
     *
     * @param customerId the customer
     * @return the list of apps if any.
     */
    public List<ApprovedAfwApp> listByCustomer(final Long customerId) {
        final TypedQuery<ApprovedAfwApp> tq
                = em.createNamedQuery(ApprovedAfwApp.NQ_SELECT_ALL_BY_CUSTOMER, ApprovedAfwApp.class);
        tq.setParameter("customerId", customerId);
        return tq.getResultList();
    }

    /**
     * Deletes all approved apps for a customer, which are not used by a {@link TaskBundle}.
     *
     * @param customerId the customer
     * @param modifier the modifier of the deletion
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAllForCustomer(final Long customerId, final String modifier) {
        // Apps still referenced by task bundles are kept; the rest are deleted one by one through
        // delete with the given modifier.
        final List<ApprovedAfwApp> apps = listByCustomer(customerId);
        for (final ApprovedAfwApp app : apps) {
            if (app.getTaskBundles().isEmpty()) {
                delete(app, modifier);
            }
        }

    }

    /**
     * Gets all imported apps for a customer and fill properties.
     *
     * @param customerId the customer
     * @return the list of apps if any.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public List<ApprovedAfwApp> listByCustomerWithProperties(final Long customerId) {
        final TypedQuery<ApprovedAfwApp> tq
                = em.createNamedQuery(ApprovedAfwApp.NQ_SELECT_ALL_BY_CUSTOMER, ApprovedAfwApp.class);
        tq.setParameter("customerId", customerId);
        final List<ApprovedAfwApp> resultList = tq.getResultList();
        // Calling size() forces each app's property collection to load inside the REQUIRED
        // transaction, so callers can read the properties after the method returns.
        resultList.stream().forEach((app) -> {
            app.getManagedObjectProperties().size();
        });
        return resultList;

    }

    /**
     * Lists the distinct pages of the customer's apps starting with the given prefix.
     */
    public List<String> listApprovedAfwAppPagesSuggestions(final Long customerId,
            final String query) {
        final TypedQuery<String> tq = em.createNamedQuery(ApprovedAfwApp.NQ_SELECT_APP_PAGE_SUGGESTION, String.class);
        tq.setParameter("customerId", customerId);
        // The caller's text becomes a prefix pattern: "ab" becomes "ab%", and any % or _ inside it
        // still acts as a wildcard. A null query becomes "null%".
        tq.setParameter("query", query + "%");
        return tq.getResultList();
    }

    /**
     * Lists the distinct categories of the customer's apps starting with the given prefix.
     */
    public List<String> listApprovedAfwAppCategorySuggestions(final Long customerId,
            final String query) {
        final TypedQuery<String> tq = em.createNamedQuery(ApprovedAfwApp.NQ_SELECT_APP_CATEGROY_SUGGESTION, String.class);
        tq.setParameter("customerId", customerId);
        // Uses the same prefix pattern as the page suggestions, matched against distinct,
        // non-empty categories only.
        tq.setParameter("query", query + "%");
        return tq.getResultList();
    }

    @Override
    protected Class<ApprovedAfwApp> getType() {
        return ApprovedAfwApp.class;
    }

    @Override
    protected void setInsertInfo(final ApprovedAfwApp entity, final String modifier) {
        // New apps start at revision 0 before the shared insert bookkeeping runs.
        entity.setRevision(0L);
        super.setInsertInfo(entity, modifier);
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    protected void setUpdateInfo(final ApprovedAfwApp entity, final String modifier) {
        // Each update raises the revision by one, so revision 3 becomes 4.
        entity.setRevision(entity.getRevision() + 1L);
        super.setUpdateInfo(entity, modifier);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public ApprovedAfwApp save(final ApprovedAfwApp app, final String modifier) {
        // A null id marks a new entity. setInsertInfo runs before persist, so revision 0 is part
        // of the insert, and then a persist revision is recorded. Otherwise the instance is
        // merged, and the managed copy, not the argument, gets the update info and a revision and
        // is returned.
        if (app.getManagedObjectId() == null) {
            setInsertInfo(app, modifier);
            em.persist(app);
            managedObjectHandlerBean.createPersistRevision(app);
            return app;
        } else {
            final ApprovedAfwApp mergedApp = em.merge(app);
            setUpdateInfo(mergedApp, modifier);
            managedObjectHandlerBean.createUpdateRevision(mergedApp);
            return mergedApp;
        }
    }
}
