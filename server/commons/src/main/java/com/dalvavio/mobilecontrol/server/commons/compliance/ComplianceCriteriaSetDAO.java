/*
 * Stateless EJB data access for compliance criteria sets, their criteria and the violation actions
 * attached to each criterion, always scoped by customer. Reads run outside a transaction unless a
 * method opts in; save and the bulk delete join or start one. A new set is persisted top-down in
 * explicit steps (customer if needed, the set, each criterion, then its actions), while an
 * existing set is merged. Every save first runs the per-customer name uniqueness check, and
 * saveAndGetId adds a flush so the generated id can be read back. Task-bundle lookups find sets
 * through transfer_taskbundle actions whose value holds the bundle id as text.
 */
package com.dalvavio.mobilecontrol.server.commons.compliance;

import com.dalvavio.mobilecontrol.server.commons.centralexport.ObjectIdNameDTO;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaAction;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;
import com.dalvavio.mobilecontrol.server.commons.jpa.ProvidesUniquenessCheck;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundle;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.NonUniqueResultException;
import javax.persistence.TypedQuery;

/**
 * Class-level NOT_SUPPORTED is the default for any method without its own attribute; the two
 * interceptors wrap every business call on this bean.
 */
@Stateless
@LocalBean
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class })
public class ComplianceCriteriaSetDAO extends AbstractDAO<ComplianceCriteriaSet> implements
        ProvidesUniquenessCheck<ComplianceCriteriaSet> {

    // Message prefix that ends in an opening quote; each use appends the name and the closing
    // quote.
    static final String A_COMPLIANCE_CRITERIA_SET_WITH_NAME = "a compliance criteria set with name \"";

    // REQUIRES_NEW gives this read its own transaction, so lazy collections can still be loaded
    // before the method returns.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public ComplianceCriteriaSet getByCriteriaSetIdAndCustomerId(Long criteriaSetId, Long customerId,
            boolean withActions, Object ... collectionsToFetch) throws ObjectNotFoundException {

        // The customer id is passed on to the base class's owner-checked lookup, which declares
        // ObjectNotFoundException.
        ComplianceCriteriaSet result = getByIdWithOwnerCheck(criteriaSetId, customerId, collectionsToFetch);

        // accessing the ComplianceViolationActions here loads them while the
        // transaction is still open
        if (withActions) {
            // With withActions=true and a set of 3 criteria, this runs 3 size() calls, one to
            // initialize each criterion's action collection.
            for (ComplianceCriteria complianceCriteria : result.getComplianceCriterias()) {
                complianceCriteria.getComplianceViolationActions().size();
            }
        }
        return result;
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public void validateUniqueness(ComplianceCriteriaSet css) throws NonUniqueException {
        Customer customer = css.getCustomer();
        List<ComplianceCriteriaSet> checkResult = getByCriteriaSetNameAndCustomerId(css.getName(),
                customer.getCustomerId());
        // For a new set any hit at all is a clash; for a stored set a hit is only a clash when it
        // carries a different id, so saving a set under its own unchanged name passes.
        if (css.getComplianceCriteriaSetId() == null) {
            // new instance, so any result triggers an exception
            if (checkResult != null && !checkResult.isEmpty()) {
                // The thrown type is the JPA runtime NonUniqueResultException, built with the
                // prefix constant and the set's name.
                throw new NonUniqueResultException(
                        A_COMPLIANCE_CRITERIA_SET_WITH_NAME + css.getName() + "\" already exists for this customer");
            }
        }
        // this is an existing Entity, we can only stand non-unique results when
        // the existing one has the same id as the new one
        else {
            for (ComplianceCriteriaSet tmp : checkResult) {
                if (!tmp.getComplianceCriteriaSetId().equals(css.getComplianceCriteriaSetId())) {
                    throw new NonUniqueResultException(
                            A_COMPLIANCE_CRITERIA_SET_WITH_NAME + css.getName() + "\" already exists");
                }
            }
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public ComplianceCriteriaSet save(ComplianceCriteriaSet css, String modifier) throws PersistenceOperationException,
            NonUniqueException, ConcurrentModificationException, ObjectNotFoundException {
        Customer customer = css.getCustomer();

        // Runs before anything is persisted or merged, so a name clash leaves the persistence
        // context untouched.
        validateUniqueness(css);

        if (css.getComplianceCriteriaSetId() == null) {
            // persist whole object tree recursively
            css.setInsertedBy(modifier);
            // A customer without an id is persisted first, so the set has a persistent owner when
            // it is persisted.
            if (customer.getCustomerId() == null) {
                em.persist(customer);
            }
            Set<ComplianceCriteria> criterias = css.getComplianceCriterias();
            // The criteria collection is detached while the set is persisted on its own, then
            // restored, so the loop below persists each criterion explicitly after its parent.
            css.setComplianceCriterias(null);
            em.persist(css);
            css.setComplianceCriterias(criterias);
            
            for (ComplianceCriteria complianceCriteria : css.getComplianceCriterias()) {
                Set<ComplianceViolationAction> actions = complianceCriteria.getComplianceViolationActions();

                // save criteria without the violation actions and reconfigure
                // afterwards
                complianceCriteria.setComplianceViolationActions(null);
                em.persist(complianceCriteria);
                complianceCriteria.setComplianceViolationActions(actions);

                // A criterion may have no actions at all; a null set is skipped rather than
                // iterated.
                if (complianceCriteria.getComplianceViolationActions() != null) {
                    for (ComplianceViolationAction action : complianceCriteria.getComplianceViolationActions()) {
                        em.persist(action);
                    }
                }
            }
            // The same instance is returned, now managed; the merge branch instead returns
            // whatever the base class's merge returns.
            return css;
        } else {
            // just merge
            return mergeWithUpdateInfoAndExceptionHandling(css, modifier);
        }
    }

    @Override
    protected Class<ComplianceCriteriaSet> getType() {
        return ComplianceCriteriaSet.class;
    }

    // Binds the customer id as param1 of the named query and returns all its rows.
    public List<ComplianceCriteriaSet> list(Long customerId) throws PersistenceOperationException {

        TypedQuery<ComplianceCriteriaSet> tq = em.createNamedQuery("ComplianceCriteriaSet.selectAll",
                ComplianceCriteriaSet.class);
        tq.setParameter("param1", customerId);

        return tq.getResultList();
    }

    // Returns a list rather than a single row, so validateUniqueness can inspect every match.
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public List<ComplianceCriteriaSet> getByCriteriaSetNameAndCustomerId(String criteriaSetName, Long customerId)
            throws PersistenceOperationException {

        TypedQuery<ComplianceCriteriaSet> tq = em.createNamedQuery("ComplianceCriteriaSet.getByName",
                ComplianceCriteriaSet.class);
        tq.setParameter("param1", criteriaSetName);
        tq.setParameter("param2", customerId);

        return tq.getResultList();
    }

    // A bundle without an id cannot be referenced by any stored action value, so no query is run.
    public List<ComplianceCriteriaSet> listByReferencedTaskBundle(TaskBundle taskBundle)
            throws PersistenceOperationException {
        if (taskBundle.getManagedObjectId() == null) {
            return Collections.emptyList();
        }
        
        // get all complianceCriteriaSets with a transfer_taskbundle action referring to this task bundle
        TypedQuery<ComplianceCriteriaSet> tqCompliance = em.createNamedQuery(
                "ComplianceCriteriaSet.selectAllUsingByActionAndValue", ComplianceCriteriaSet.class);
        tqCompliance.setParameter("param1", ComplianceCriteriaAction.transfer_taskbundle);
        // The value column is text, so the id is bound as a string; bundle id 42 is matched as
        // "42".
        tqCompliance.setParameter("param2", String.valueOf(taskBundle.getManagedObjectId()));

        return tqCompliance.getResultList();
    }
    
    // Counterpart of listByReferencedTaskBundle that returns only the number of matching sets; an
    // unsaved bundle gives 0.
    public Long countByReferencedTaskBundle(TaskBundle taskBundle) throws PersistenceOperationException {
        if (taskBundle.getManagedObjectId() == null) {
            return 0L;
        }

        // count all complianceCriteriaSets with a transfer_taskbundle action referring to this task bundle
        TypedQuery<Long> tqCompliance = em.createNamedQuery("ComplianceCriteriaSet.countAllUsingByActionAndValue",
                Long.class);
        tqCompliance.setParameter("param1", ComplianceCriteriaAction.transfer_taskbundle);
        tqCompliance.setParameter("param2", String.valueOf(taskBundle.getManagedObjectId()));

        return tqCompliance.getSingleResult();
    }    
    
    // Joins the caller's transaction so the flush happens within it.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Long saveAndGetId(ComplianceCriteriaSet css, String modifier) {
        save(css, modifier);
        // Flushing pushes the pending inserts or merge to the database now, so a generated id is
        // available to read and database errors are raised inside this call.
        em.flush();
        return css.getComplianceCriteriaSetId();
    }

    // Bulk deletes of the customer's criteria sets, their criteria and violation actions, children
    // first. Device groups referencing the sets must be gone before.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteByCustomerId(Long customerId) {
        // Subquery selecting the customer's set ids; the first two statements reuse it to reach
        // the criteria and actions.
        final String setIds = "(SELECT ccs.complianceCriteriaSetId FROM ComplianceCriteriaSet ccs WHERE ccs.customer.customerId=:customerId)";
        for (String jpql : Arrays.asList(
                "DELETE FROM ComplianceViolationAction cva WHERE cva.complianceViolationActionPK.complianceCriteriaId IN "
                        + "(SELECT cc.complianceCriteriaId FROM ComplianceCriteria cc WHERE cc.complianceCriteriaSet.complianceCriteriaSetId IN " + setIds + ")",
                "DELETE FROM ComplianceCriteria c WHERE c.complianceCriteriaSet.complianceCriteriaSetId IN " + setIds,
                "DELETE FROM ComplianceCriteriaSet ccs WHERE ccs.customer.customerId=:customerId")) {
            // Each statement is a JPQL bulk delete, which works on the database directly, bypasses
            // the persistence context and does not run entity callbacks such as @PreRemove.
            em.createQuery(jpql).setParameter("customerId", customerId).executeUpdate();
        }
    }

    /**
     * Id and name of the compliance policies of the customer.
     */
    public List<ObjectIdNameDTO> listIdNameByCustomerId(Long customerId) {
        // Constructor expression that builds one DTO per set from its id and name, sorted by name.
        TypedQuery<ObjectIdNameDTO> tq = em.createQuery("select new com.dalvavio.mobilecontrol.server.commons.centralexport.ObjectIdNameDTO(c.complianceCriteriaSetId, c.name)"
                + " from ComplianceCriteriaSet c where c.customer.customerId=:param1 order by c.name", ObjectIdNameDTO.class);
        tq.setParameter("param1", customerId);
        return tq.getResultList();
    }

    /**
     * Names of the customer's compliance policies that are among the given names.
     */
    public List<String> listNameByCustomerAndComplianceCriteriaNames(Long customerId, List<String> names) {
        // Null or empty names return at once, which also avoids binding an empty collection to the
        // IN parameter.
        if (names == null || names.isEmpty()) {
            return Collections.emptyList();
        }
        TypedQuery<String> tq = em.createQuery("select c.name from ComplianceCriteriaSet c"
                + " where c.customer.customerId=:param1 and c.name in :param2", String.class);
        tq.setParameter("param1", customerId);
        // Only names that match exactly and belong to this customer are returned, so a caller can
        // tell which of its names are already taken.
        tq.setParameter("param2", names);
        return tq.getResultList();
    }
}
