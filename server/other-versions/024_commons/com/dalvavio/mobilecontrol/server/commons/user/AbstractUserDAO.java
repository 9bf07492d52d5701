/*
 * Base data access object for User and its subtypes; each subclass supplies the concrete entity
 * class through getType. Delete runs in a transaction of its own, wrapped by
 * AppleVppUserDeleteInterceptor. It merges the entity with modifier information, removes it, and
 * then runs a bulk update on event history rows that refer to the user. getUserProperty reads a
 * single property value through a named query.
 */
package com.dalvavio.mobilecontrol.server.commons.user;

import com.dalvavio.mobilecontrol.server.commons.applevpp.AppleVppUserDeleteInterceptor;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ModifierParamater;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;

import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.TypedQuery;

public abstract class AbstractUserDAO<T extends User> extends AbstractDAO<T> {

    @Override
    abstract protected Class<T> getType();

    @Interceptors({AppleVppUserDeleteInterceptor.class})
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void delete(T entity, @ModifierParamater final String modifiedByUserName) throws PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException {
        // The merged instance is removed because em.remove needs a managed entity, and the passed
        // one may be detached.
        em.remove(setUpdateInfoAndMerge(entity, modifiedByUserName));

        // detach the removed user from its event history entries
        em.createNamedQuery("EventHistory.update_set_user_null_by_user_id").setParameter("param1", entity.getId()).executeUpdate();
    }


    public String getUserProperty(Long userId, Long customerId, String propertyKey) throws PersistenceOperationException, ObjectNotFoundException, NonUniqueException {
        // The customer id is bound as well as the user id, so the value is found only when the
        // user belongs to that customer.
        TypedQuery<String> query = em.createNamedQuery("UserProperty.selectValueByUserAndKey", String.class);
        query.setParameter("customerId", customerId);
        query.setParameter("userId", userId);
        query.setParameter("propertyKey", propertyKey);
        // JPA getSingleResult throws rather than returning null when no row or more than one row
        // matches.
        return query.getSingleResult();
    }

}
