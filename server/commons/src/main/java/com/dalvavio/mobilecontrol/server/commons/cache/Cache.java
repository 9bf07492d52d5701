package com.dalvavio.mobilecontrol.server.commons.cache;

import java.util.concurrent.TimeUnit;

/**
 * A named cache of the server (see {@link CacheNames}); the running server backs it with the clustered cache
 * container.
 *
 * @param <K> key type
 * @param <V> value type
 */
public interface Cache<K, V> {

    /**
     * @return the cached value, or null if there is none
     */
    V get(K key);

    /**
     * @return the value the key had before, or null
     */
    V put(K key, V value);

    /**
     * Puts an entry that expires after the given lifespan.
     *
     * @return the value the key had before, or null
     */
    V put(K key, V value, long lifespan, TimeUnit unit);

    /**
     * @return the value the key had, or null
     */
    V remove(K key);
}
