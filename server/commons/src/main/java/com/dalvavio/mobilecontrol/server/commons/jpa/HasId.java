package com.dalvavio.mobilecontrol.server.commons.jpa;

/**
 * An entity that exposes its primary key.
 *
 * @param <T> type of the primary key
 */
public interface HasId<T> {

    /**
     * @return the primary key, null before the entity is inserted
     */
    T getId();
}
