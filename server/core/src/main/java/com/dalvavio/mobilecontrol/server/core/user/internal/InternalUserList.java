/*
 * Read-only queries on internal users: all users of a customer, a filtered search built with the
 * Criteria API, and the login-name lookup that InternalUserGateway.save uses for its uniqueness
 * check. The bean is stateless with a transaction-scoped persistence context, and all its methods
 * run without a transaction.
 */
package com.dalvavio.mobilecontrol.server.core.user.internal;

import com.dalvavio.mobilecontrol.server.core.user.User_;
import com.dalvavio.mobilecontrol.server.customer.Customer_;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

/**
 * Stateless gateway for search operations on Internal Users
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class,
        GatewayExceptionInterceptor.class})
public class InternalUserList implements Serializable {

    private static final long serialVersionUID = -6384899966450791504L;

    @PersistenceContext
    private EntityManager em;
    // Wrapped around each filter value so it matches anywhere in the field. For example, "ann"
    // becomes "%ann%" and matches "joanna".
    private static final String WILDCARD = "%";

    public InternalUserList() {
        // empty
    }

    // Named query with the customer id bound to param1; the result is an empty list when the
    // customer has no users.
    public List<InternalUser> list(final Long customerId) {
        final TypedQuery<InternalUser> tq = em.createNamedQuery("InternalUser.selectAll", InternalUser.class);
        tq.setParameter("param1", customerId);
        return tq.getResultList();
    }


    // The customer predicate is always present. Each filter that is neither null nor empty adds a
    // LIKE, and where() joins all of them with AND. Example: loginName null, firstName "an", the
    // rest empty gives customerId = id AND firstName LIKE '%an%'. Filter values are not escaped,
    // so a % or _ inside them acts as a wildcard.
    public List<InternalUser> list(final Long customerId, final String loginName, final String firstName,
                                   final String lastName, final String email) {
        final CriteriaBuilder cBuilder = em.getCriteriaBuilder();
        final CriteriaQuery<InternalUser> cQuery = cBuilder.createQuery(InternalUser.class);
        final Root<InternalUser> internalUser = cQuery.from(InternalUser.class);

        List<Predicate> predicates = new ArrayList<>();
        predicates.add(cBuilder.equal(
                (Expression) internalUser.get(InternalUser_.customer).get(Customer_.customerId), customerId));
        // apply received filters
        if (loginName != null && !loginName.isEmpty()) {
            predicates.add(cBuilder.like((Expression) internalUser.get(InternalUser_.loginName),
                    WILDCARD + loginName + WILDCARD));
        }
        if (firstName != null && !firstName.isEmpty()) {
            predicates.add(cBuilder.like((Expression) internalUser.get(User_.firstName),
                    WILDCARD + firstName + WILDCARD));
        }
        if (lastName != null && !lastName.isEmpty()) {
            predicates.add(cBuilder.like((Expression) internalUser.get(User_.lastName),
                    WILDCARD + lastName + WILDCARD));
        }
        if (email != null && !email.isEmpty()) {
            predicates.add(cBuilder.like((Expression) internalUser.get(User_.email),
                    WILDCARD + email + WILDCARD));
        }
        // With no filters set, this leaves only the customer condition, so every user of the
        // customer is returned.
        cQuery.where(predicates.toArray(new Predicate[]{}));

        final TypedQuery<InternalUser> query = em.createQuery(cQuery);
        return query.getResultList();
    }


    /**
     * Loads the internal users with the same login name for the customer of the given user
     *
     * @param internalUser InternalUser
     * @return List containing the matching users
     */
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public List<InternalUser> loadInternalUserByLoginNameAndCustomer(final InternalUser internalUser) {
        // Matches on the customer's name, not its id, so the user must already have a customer
        // set.
        final TypedQuery<InternalUser> tq = em.createNamedQuery("InternalUser.getByLoginAndCustomer", InternalUser.class);
        tq.setParameter("param1", internalUser.getLoginName());
        tq.setParameter("param2", internalUser.getCustomer().getName());
        return tq.getResultList();
    }

}
