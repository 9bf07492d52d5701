/*
 * Stateful EJB that reads, inserts, updates and deletes ComplianceCriteriaSet entities through an
 * extended persistence context, so entities loaded by one call stay managed across later calls
 * until destroy clears them. Methods run without a transaction by default; save and delete each
 * open a new transaction of their own. save checks the sets returned by ComplianceCriteriaSetList
 * for a clash before writing, and for a new set it persists the customer, the set, its criteria
 * and their violation actions in that parent-first order. destroy ends the bean and detaches
 * everything it held.
 */
package com.dalvavio.mobilecontrol.server.compliance;

import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;

import java.io.Serializable;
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

@Stateful
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class })
public class ComplianceCriteriaSetGateway implements Serializable {

    private static final long serialVersionUID = -5015712974203611092L;

    // Shared prefix for the clash messages in save; both messages append the set name and a
    // closing quote.
    static final String A_COMPLIANCE_CRITERIA_SET_WITH_NAME = "a compliance criteria set with name \"";

    @Inject
    private ComplianceCriteriaSetList complianceCriteriaSetList;

    // Extended context: managed entities survive between method calls of this stateful instance,
    // which delete's refresh depends on.
    @PersistenceContext(type = PersistenceContextType.EXTENDED)
    private EntityManager em;

    /**
     * Find a ComplianceCriteriaSet by id and customer.
     * 
     * @param id
     *            The ComplianceCriteriaSetId.
     * @param customerId
     *            The customerId.
     * @return The ComplianceCriteriaSet.
     */
    public ComplianceCriteriaSet find(Long id, Long customerId) {
        // getSingleResult throws NoResultException when nothing matches and
        // NonUniqueResultException when several rows match, so callers never receive null.
        TypedQuery<ComplianceCriteriaSet> tq = em.createNamedQuery("ComplianceCriteriaSet.get", ComplianceCriteriaSet.class);
        tq.setParameter("param1", id);
        tq.setParameter("param2", customerId);
        return tq.getSingleResult();
    }

    /**
     * Saves a ComplianceCriteriaSet.
     * 
     * @param css
     *            The ComplianceCriteriaSet.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void save(ComplianceCriteriaSet css, String modifier) {
        // Candidate sets that conflict with css; for an insert any entry is a clash, for an update
        // only entries with a different id are.
        List<ComplianceCriteriaSet> checkResult = complianceCriteriaSetList.loadComplianceCriteriaSetsByCustomer(css);

        // A null id selects the insert branch; any id selects the update branch.
        if (css.getComplianceCriteriaSetId() == null) {
            if (checkResult != null && !checkResult.isEmpty()) {
                throw new NonUniqueResultException(A_COMPLIANCE_CRITERIA_SET_WITH_NAME + css.getName() + "\" already exists for this customer");
            }

            css.setInsertedBy(modifier);
            Customer customer = css.getCustomer();
            // A customer without an id has never been stored, so it is persisted first for the set
            // to refer to it.
            if (customer != null && customer.getCustomerId() == null) {
                em.persist(customer);
            }
            List<ComplianceCriteria> criterias = css.getComplianceCriterias();
            // The criteria list is set to null while the set is persisted and then restored, so
            // the criteria are persisted only by the loop below, after their parent.
            css.setComplianceCriterias(null);
            em.persist(css);
            css.setComplianceCriterias(criterias);

            for (ComplianceCriteria complianceCriteria : css.getComplianceCriterias()) {
                List<ComplianceViolationAction> actions = complianceCriteria.getComplianceViolationActions();
                // Same pattern one level down: the criteria row is persisted without its actions,
                // then each action is persisted after it.
                complianceCriteria.setComplianceViolationActions(null);
                em.persist(complianceCriteria);
                complianceCriteria.setComplianceViolationActions(actions);

                if (complianceCriteria.getComplianceViolationActions() != null) {
                    for (ComplianceViolationAction action : complianceCriteria.getComplianceViolationActions()) {
                        em.persist(action);
                    }
                }
            }

        } else {
            // Sets may already be loaded with the selected name
            for (ComplianceCriteriaSet tmp : checkResult) {
                // So check all found sets, compare the objectIds
                if (!tmp.getComplianceCriteriaSetId().equals(css.getComplianceCriteriaSetId())) {
                    // throw exception on same name with different objectID
                    throw new NonUniqueResultException(A_COMPLIANCE_CRITERIA_SET_WITH_NAME + css.getName() + "\" already exists");
                }
            }

            // checkResult doesn't contain any forbidden id
            css.setUpdatedBy(modifier);
        }
    }

    /**
     * Deletes a ComplianceCriteriaSet.
     * 
     * @param css
     *            The ComplianceCriteriaSet.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void delete(ComplianceCriteriaSet css, String modifier) {
        // refresh reloads the entity from the database, discarding unsaved changes; JPA requires
        // it to be managed by this context, otherwise it throws IllegalArgumentException.
        em.refresh(css);

        css.setUpdatedBy(modifier);
        em.remove(css);
    }

    @Remove
    public void destroy() {
        // Detaches every entity held by the extended context before the container removes this
        // stateful instance.
        em.clear();
    }

}
