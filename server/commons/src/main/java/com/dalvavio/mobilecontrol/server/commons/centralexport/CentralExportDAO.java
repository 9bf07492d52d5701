/*
 * Data access for CentralExport rows on top of AbstractDAO, which supplies em, getById,
 * persistOrMerge, delete and PARAM_1. The class default NOT_SUPPORTED would run an unannotated
 * method outside any transaction, but each public method here overrides it. REQUIRED joins or
 * starts a transaction, while REQUIRES_NEW suspends the caller's transaction so the work commits
 * on its own. Calls made through this inside a method bypass the container and run in that
 * method's transaction.
 */
package com.dalvavio.mobilecontrol.server.commons.centralexport;

import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ModifierParamater;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;

import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class })
public class CentralExportDAO extends AbstractDAO<CentralExport> {

    // Returns an empty list when the customer has no export rows.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public List<CentralExport> listByCustomerId(Long customerId) {
        TypedQuery<CentralExport> tq = em.createNamedQuery(CentralExport.NQ_SELECT_BY_CUSTOMER_ID, CentralExport.class);
        tq.setParameter("param1", customerId);
        return tq.getResultList();
    }

    // Wraps getById in a new transaction so the read does not depend on any transaction the caller
    // holds; the other OwnTx methods follow the same pattern.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public CentralExport getByIdOwnTx(Object entityId) {
        return this.getById(entityId);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteOwnTx(HasId entityWithId, @ModifierParamater String modifier) {
        this.delete(entityWithId, modifier);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public CentralExport persistOrMergeOwnTx(CentralExport entity, String modifier) throws PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException {
		return this.persistOrMerge(entity, modifier);
	}

    // Reloads the row by id instead of merging the caller's instance, so only the progress state,
    // finish time and export data from this call are written, under the modifier "system". The new
    // transaction commits them even if the caller's transaction later rolls back.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void saveFinal(CentralExport entity, String exportData) throws PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException {
        CentralExport reloaded = this.getById(entity.getId());
        reloaded.setProgressState(CentralExportProgressState.FINISHED);
        reloaded.setFinishedAt(new Date());
        reloaded.setExportData(exportData);
        this.persistOrMerge(reloaded, "system");
    }

    // Bulk-deletes every row of the customer inside the caller's transaction; the affected-row
    // count is discarded.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAllByCustomerId(Long customerId) {
        Query q = em.createNamedQuery(CentralExport.NQ_DELETE_BY_CUSTOMER_ID);
        q.setParameter("param1", customerId);
        q.executeUpdate();
    }

    // Tells AbstractDAO which entity class its generic operations work on.
    @Override
    protected Class<CentralExport> getType() {
        return CentralExport.class;
    }
    

    /**
     * Deletes the central exports of a customer with one bulk delete.
     *
     * @param customerId the customer id
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteByCustomerId(final Long customerId) {
        // Runs the same named delete as deleteAllByCustomerId, binding the value through the
        // inherited PARAM_1 name rather than a literal.
        em.createNamedQuery(CentralExport.NQ_DELETE_BY_CUSTOMER_ID).setParameter(PARAM_1, customerId).executeUpdate();
    }
}
