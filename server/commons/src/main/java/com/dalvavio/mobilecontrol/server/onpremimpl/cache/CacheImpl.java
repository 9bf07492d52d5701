/*
 * Adapts an Infinispan cache to the server's Cache interface by handing each get, put, timed put
 * and remove to the wrapped cache and returning its result.
 */
package com.dalvavio.mobilecontrol.server.onpremimpl.cache;

import com.dalvavio.mobilecontrol.server.commons.cache.Cache;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * A named cache of the server backed by the Infinispan cache of the same name.
 */
public class CacheImpl<K, V> implements Cache<K, V>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Being transient, the wrapped cache is left out when this object is serialized.
     */
    private final transient org.infinispan.Cache<K, V> cache;

    public CacheImpl(org.infinispan.Cache<K, V> cache) {
        this.cache = cache;
    }

    @Override
    public V get(K key) {
        return cache.get(key);
    }

    @Override
    public V put(K key, V value) {
        return cache.put(key, value);
    }

    @Override
    public V put(K key, V value, long lifespan, TimeUnit unit) {
        // The entry expires after lifespan in the given unit, for example 30 with
        // TimeUnit.SECONDS.
        return cache.put(key, value, lifespan, unit);
    }

    @Override
    public V remove(K key) {
        return cache.remove(key);
    }
}
