package com.dalvavio.mobilecontrol.server.rs.login;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.infinispan.Cache;
import org.infinispan.manager.CacheContainer;
import org.jboss.logging.Logger;

/**
 * This singleton holds a cache for login data.
 * The possible concurrency is maximal which can be injected via the ConcurrencyManagement attributes. 
 * Otherwise the funtion of the cache is managed by the Infinispan framework.
 * Additionally a location where we can add additional logic to the login data cache as needed.
 *
 */
@Singleton(name="LoginDataCache")
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class LoginDataCache implements Serializable {
    private static final long serialVersionUID = -8431438164130399182L;


    private static final String RS_WS_LOGIN_CACHE_NAME ="RsWsLoginCache";
    
    @Inject
    private Logger logger;
    
    @Resource(lookup="java:jboss/infinispan/container/mdmSystem")
    private CacheContainer mdmSystemCacheContainer;

    private Cache<String, String> loginCache;

    @PostConstruct
    public void init() {
        logger.info("init()");

        loginCache = mdmSystemCacheContainer.<String,String>getCache(RS_WS_LOGIN_CACHE_NAME);
    }
    
    @PreDestroy
    public void destroy() {
        loginCache.clear();
    }

    public Cache<String, String> getLoginCache() {
        return loginCache;
    }
}
