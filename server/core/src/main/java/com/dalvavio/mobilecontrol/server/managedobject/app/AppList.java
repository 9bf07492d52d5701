/*
 * Runs read-only queries for a customer's apps in a stateless bean without a transaction, so each
 * call uses a fresh persistence context and returns detached entities. Each method binds the
 * customer id and any filter into a named query and returns the result list as is.
 */
package com.dalvavio.mobilecontrol.server.managedobject.app;

import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class })
public class AppList implements Serializable {
    private static final long serialVersionUID = 7301859696839398347L;
    @PersistenceContext
    private EntityManager em;

    public List<App> list(Long customerId) throws PersistenceOperationException,
            ConcurrentModificationException {
        TypedQuery<App> tq = em.createNamedQuery("App.select_all_for_customer", App.class);
        tq.setParameter("param1", customerId);
        return tq.getResultList();
    }
    
    // Filters by one exact type, whereas listByPlatform covers both variants of a platform.
    public List<App> listByType(Long customerId, AppType type) 
            throws PersistenceOperationException, ConcurrentModificationException {
        TypedQuery<App> tq = em.createNamedQuery("App.select_all_for_customer_by_type", App.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", type);
        return tq.getResultList();
    }

    public List<App> listByPlatform(Long customerId, OsPlatform platform) throws PersistenceOperationException, ConcurrentModificationException {
        // Any other platform passes an empty type list, and a null platform throws
        // NullPointerException.
        List<AppType> types = new ArrayList<>(2);
        // Each known platform maps to its file and link types, e.g. ios gives [iosFile, iosLink].
        if(platform.equals(OsPlatform.android)){
            types.add(AppType.androidFile);
            types.add(AppType.androidLink);
        }else if(platform.equals(OsPlatform.ios)){
            types.add(AppType.iosFile);
            types.add(AppType.iosLink);
        }else if(platform.equals(OsPlatform.windowsphone)){
            types.add(AppType.winphoneFile);
            types.add(AppType.winphoneLink);
        }
        TypedQuery<App> tq = em.createNamedQuery("App.select_all_for_customer_by_types", App.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", types);
        return tq.getResultList();
    }

    // The customer id comes from the caller here, not from any session.
    public List<String> listAppCategorySuggestions( String query, Long cutomerId ) {
        TypedQuery<String> tq = em.createNamedQuery("App.select_app_category_suggestion", String.class);
        // Appending % turns the input into a prefix pattern, e.g. "Bus" becomes "Bus%"; a null
        // query becomes the text "null%" through string concatenation.
        query += "%";
        tq.setParameter( "query", query );
        tq.setParameter( "customerId", cutomerId );
        return tq.getResultList();
    }
}
