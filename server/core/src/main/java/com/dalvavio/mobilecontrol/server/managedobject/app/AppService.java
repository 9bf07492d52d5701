/*
 * Scopes each app operation to the customer and user of the current session, sending list queries
 * to the list bean and lookups, writes and group assignments to the gateway. The gateway is a
 * stateful bean held for the life of this dependent bean, so apps fetched through get stay managed
 * in its extended context and can later be saved or refreshed by the same gateway. Destroying this
 * bean ends that gateway.
 */
package com.dalvavio.mobilecontrol.server.managedobject.app;

import javax.enterprise.inject.Default;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectHasAssignedObjectsException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectPartOfTaskBundleException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.ChecksumCalculatorInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * Service to handle application objects.
 *
 */
@Dependent
@Default
@AppQualifier
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class AppService implements Serializable {

    private static final long serialVersionUID = -7735596623986433330L;
    @Inject
    private SessionInformation sessionInformation;
    // Stateful gateway bound to this service instance; its extended persistence context keeps apps
    // managed between get and save.
    @EJB
    private AppGateway appGateway;
    @Inject
    private AppList appList;

    public List<App> list() throws PersistenceOperationException, ConcurrentModificationException {
        return appList.list(sessionInformation.getCustomerId());
    }
    
    public List<App> listByType(AppType type) throws PersistenceOperationException, ConcurrentModificationException {
        return appList.listByType(sessionInformation.getCustomerId(), type);        
    }

    public List<App> listByPlatform( OsPlatform platform ) throws PersistenceOperationException, ConcurrentModificationException {
        return appList.listByPlatform(sessionInformation.getCustomerId(), platform);
    }
    
    // Finds only apps owned by the session's customer.
    public App get(Long id) throws ObjectNotFoundException, PersistenceOperationException, ConcurrentModificationException, NonUniqueException {
        return appGateway.find(id, sessionInformation.getCustomerId());
    }

    public void delete(App app) throws ConcurrentModificationException, PersistenceOperationException, NonUniqueException, ManagedObjectHasAssignedObjectsException, 
            ManagedObjectPartOfTaskBundleException {
        appGateway.delete(app, sessionInformation.getUserName());
    }
    
    // The checksum interceptor wraps this call on top of the class interceptors. Uniqueness is
    // checked here without a transaction and again inside gateway.save.
    @Interceptors(ChecksumCalculatorInterceptor.class)
    public void save(App app, String modifier) throws ConcurrentModificationException, 
    PersistenceOperationException, NoSuchAlgorithmException, NonUniqueException {
        appGateway.validateUniqueness(app);
        appGateway.save(app, modifier);
    }
    
    public void saveGroupAssigment(App app, List<Long> assignedDeviceGroupIds) throws ConcurrentModificationException, PersistenceOperationException, NonUniqueException {
        // The session customer limits which existing group assignments can be removed; assignments
        // of other customers stay.
        appGateway.saveGroupAssigment(app, sessionInformation.getCustomerId(), assignedDeviceGroupIds, sessionInformation.getUserName());
    }

    // Builds an unsaved app owned by the session customer, with that customer as its only assigned
    // customer and an empty OS list; nothing is persisted until save.
    public App create(AppType appType) {
        App app = new App();
        app.setCustomer(sessionInformation.getCurrentCustomer());
        List<Customer> assignedCustomers = new ArrayList<Customer>();
        assignedCustomers.add(sessionInformation.getCurrentCustomer());
        app.setAssignedCustomers(assignedCustomers);
        app.setAppType(appType);
        app.setOss(new ArrayList<>());
        return app;
    }
    
    @PreDestroy
    public void destroy(){
        appGateway.destroy();
    }

    public List<ManagedObject> listByOsId(Long osId) throws PersistenceOperationException, ConcurrentModificationException {
        return appGateway.listByOsId(sessionInformation.getCustomerId(), osId);
    }

    // Uses the customerId argument, not the session customer.
    public List<String> listSuggestionAppCategories( String query, Long customerId ) {
        return appList.listAppCategorySuggestions(query, customerId);
    }
}
