package com.dalvavio.mobilecontrol.server.nacauthorization;

import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.infinispan.Cache;
import org.infinispan.manager.CacheContainer;
import org.jboss.logging.Logger;

/**
 * Cache holding all users who requested a confirmation URL. Entries older than 5 minutes
 * are removed when they are looked up.
 */
@Startup
@Singleton(name="NacAuthorizationCache")
@Interceptors({DebugMethodCallInterceptor.class})
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class NacAuthorizationCache implements Serializable {

    /**
     * generated serial version UID
     */
    private static final long serialVersionUID = -3787493974766078209L;

    @Inject
    private Logger logger;
    
    /**
     * 5 minutes
     */
    private static final int MAX_AGE = 60*5*1000;
    
    /**
     * name of cache
     */
    private static final String NAC_AUTHORIZATION_VALUE_CACHE_NAME = "nacAuthorizationCache";
    
    @Resource(lookup = "java:jboss/infinispan/container/mdmSystem")
    private CacheContainer nacAuthorizationCacheContainer;

    /**
     * cache
     */
    private Cache<String, CustomerWithTimestamp> nacAuthorizationCache;
    
    /**
     * Looks up the cache from the container.
     */
    @PostConstruct
    private void init() {
        logger.info("--- initialize NAC authorization cache ---");
        // The cache is obtained once at startup and shared by every method. Bean-managed
        // concurrency means the container puts no lock around these calls.
        nacAuthorizationCache = nacAuthorizationCacheContainer.getCache(NAC_AUTHORIZATION_VALUE_CACHE_NAME);
    }
    
    /**
     * Add a new user to the cache.
     * 
     * @param userId
     * @param customer
     */
    public void addNewUser (String userId, Customer customer) {
        // A new entry replaces any existing entry for the same user and restarts its five-minute
        // window.
        nacAuthorizationCache.put(userId, new CustomerWithTimestamp(customer, System.currentTimeMillis()));
    }
    
    /**
     * Remove a user from the cache. 
     * @param userId
     */
    public void removeUser (String userId){
        nacAuthorizationCache.remove(userId);
    }
    
    /**
     * Returns the customer belonging to the given userID. If the entry is older than
     * MAX_AGE, it is removed from the cache and null is returned. If no user with this
     * userID is in the cache, null is returned.
     * 
     * @param userId
     * @return customer or null
     */
    public Customer getCustomer (String userId) {        
        // Expiry happens only here, so an entry that is never read again stays in the cache.
        CustomerWithTimestamp entry = nacAuthorizationCache.get(userId);
        if (entry != null) {
            long now = System.currentTimeMillis();
            long timeStamp = entry.getTimestamp();
            
            //check how long request was in cache
            if (now - timeStamp > MAX_AGE) {
                // MAX_AGE is 300000 ms, so an entry exactly 300000 ms old is still valid and one
                // 300001 ms old is removed.
                logger.debug("releasing user \"" + userId + "\"");                
                
                //no valid request within timeframe
                nacAuthorizationCache.remove(userId);               
                return null;
            } else {
                return entry.getCustomer();
            }
        }        
        return null;
    }

}
