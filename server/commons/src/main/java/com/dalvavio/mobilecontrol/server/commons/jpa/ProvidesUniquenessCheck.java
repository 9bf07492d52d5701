package com.dalvavio.mobilecontrol.server.commons.jpa;

import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;

/**
 * A DAO that can check, before persisting, that an entity does not collide with an existing one.
 *
 * @param <T> the entity type
 */
public interface ProvidesUniquenessCheck<T> {

    /**
     * @param entity the entity to be persisted
     * @throws NonUniqueException if an entity with the same unique attributes already exists
     */
    void validateUniqueness(T entity) throws NonUniqueException;
}
