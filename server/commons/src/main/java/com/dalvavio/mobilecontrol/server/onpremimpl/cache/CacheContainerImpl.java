/*
 * Wraps every cache named in CacheNames, taken from the Infinispan container at the JNDI name, in
 * a CacheImpl when the bean starts, and hands the wrappers out by name. init fills a concurrent
 * map once after injection, and getCache only reads it, so the wrappers are built once and shared
 * by all callers.
 */
package com.dalvavio.mobilecontrol.server.onpremimpl.cache;

import com.dalvavio.mobilecontrol.server.commons.cache.Cache;
import com.dalvavio.mobilecontrol.server.commons.cache.CacheContainer;
import com.dalvavio.mobilecontrol.server.commons.cache.CacheNames;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.ApplicationScoped;
import javax.interceptor.Interceptors;

//@formatter:off
@ApplicationScoped
@Interceptors(DebugMethodCallInterceptor.class)
public class CacheContainerImpl implements CacheContainer, Serializable {

    private static final long serialVersionUID = 2673960213755722328L;
    private static final String CACHE_CONTAINER_URI = "java:jboss/infinispan/container/mdmSystem";
    
    /**
     * Injected before the PostConstruct callback runs, so init can already ask it for caches.
     */
    @Resource(lookup = CACHE_CONTAINER_URI)
    private org.infinispan.manager.CacheContainer mdmSystemCacheContainer;
    
    private Map<String, Cache> caches;
    

    @PostConstruct
    void init() {
        caches = new ConcurrentHashMap<>();
        // A name listed twice would be wrapped twice, and the later wrapper replaces the earlier
        // one in the map.
        CacheNames.getAllCacheNames().forEach(cacheName -> {
            Cache putIfAbsent = caches.put(cacheName, new CacheImpl<>(mdmSystemCacheContainer.getCache(cacheName)));
        });
    }
    
    @Override
    public <K, V> Cache<K, V> getCache(String cacheName, Class<?> clazz) {
        // The name is checked against CacheNames, not against the map, and the clazz argument
        // plays no part in the lookup.
        if(CacheNames.isValid(cacheName)) {
            return caches.get(cacheName);
        } else {
            // An unknown name fails loudly instead of returning null.
            throw new ObjectNotFoundException("Cache resource not found: " + cacheName);
        }
    }

}
