package com.dalvavio.mobilecontrol.server.commons.cache;

/**
 * Gives access to the named caches of the server.
 */
public interface CacheContainer {

    /**
     * @param cacheName one of {@link CacheNames}
     * @param clazz the value type of the cache
     * @return the cache
     * @throws com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException if there is no cache of that name
     */
    <K, V> Cache<K, V> getCache(String cacheName, Class<?> clazz);
}
