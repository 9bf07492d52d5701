/*
 * Finds UserProperty rows by fields of their composite id, using the criteria builder and entity
 * manager inherited from GenericDAO; one query matches a property key across users, the other pins
 * a single user's key.
 */
package com.dalvavio.mobilecontrol.migrator.dao.smc5;

import com.dalvavio.mobilecontrol.migrator.dao.DBConfig;
import com.dalvavio.mobilecontrol.server.core.user.UserProperty;
import com.dalvavio.mobilecontrol.server.core.user.UserPropertyPK_;
import com.dalvavio.mobilecontrol.server.core.user.UserProperty_;

import java.util.List;

import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.log4j.Logger;

public class UserPropertyDAO extends GenericDAO<UserProperty> {

    public UserPropertyDAO(DBConfig dbConfig) throws Exception {
        super(dbConfig);
        logger = Logger.getLogger(UserPropertyDAO.class);
    }

    /**
     * Returns the list of UserProperty with the given key
     * @param propertyKey
     * @return the matching properties
     */
    public List<UserProperty> getPropertiesByKey(String propertyKey) {
        CriteriaQuery<UserProperty> criteria = builder.createQuery(UserProperty.class);
        Root<UserProperty> root = criteria.from(UserProperty.class);
        criteria.select(root);
        Predicate predicate = builder.conjunction();
        // Starts from an always-true conjunction and ANDs one equality on the id's propertyKey, so
        // a key no user has yields an empty list.
        predicate = builder.and(predicate, builder.equal(root.get(UserProperty_.id).get(UserPropertyPK_.propertyKey), propertyKey));
        criteria.where(predicate);
        return  em.createQuery(criteria).getResultList();
    }

    /**
     * Returns the UserProperty with the given user ID and key
     * @param userId
     * @param propertyKey
     * @return the matching property
     */
    public UserProperty getPropertyByUserKey(Long userId, String propertyKey) {
        CriteriaQuery<UserProperty> criteria = builder.createQuery(UserProperty.class);
        Root<UserProperty> root = criteria.from(UserProperty.class);
        criteria.select(root);
        Predicate predicate = builder.conjunction();
        // Both conditions reach into the embedded id, so userId and propertyKey are compared as
        // parts of it.
        predicate = builder.and(predicate, builder.equal(root.get(UserProperty_.id).get(UserPropertyPK_.userId), userId));
        predicate = builder.and(predicate, builder.equal(root.get(UserProperty_.id).get(UserPropertyPK_.propertyKey), propertyKey));
        criteria.where(predicate);
        // getSingleResult throws NoResultException if the user lacks the key and
        // NonUniqueResultException if several rows match, rather than returning null.
        return  em.createQuery(criteria).getSingleResult();
    }

}
