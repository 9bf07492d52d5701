/*
 * Persists and queries App entities for one client conversation, using a stateful bean whose
 * extended persistence context keeps loaded apps managed between calls. Reads run without a
 * transaction, while save and saveGroupAssigment each start a new one, so changes to managed apps
 * are written when those methods return. The uniqueness lookup sends the app's name, version,
 * customer and both app types of its platform to a named query. Every method of one instance
 * shares that context, and destroy clears it, after which the container removes the bean.
 */
package com.dalvavio.mobilecontrol.server.managedobject.app;

import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.AbstractManagedObjectGateway;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectHandlerBean;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

@Stateful
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class })
public class AppGateway extends AbstractManagedObjectGateway<App> implements Serializable {

    private static final long serialVersionUID = 8408318772364379617L;
    
    @Inject
    private Logger logger;
    
    // Injects the extended persistence context into the inherited em field, so entities loaded by
    // this stateful bean stay managed across calls until destroy clears them.
    @PersistenceContext(type = PersistenceContextType.EXTENDED)
    public void setEm(EntityManager em) {
        this.em = em;
    }
    
    // Sets the inherited handler that save uses to record a revision after each insert or update.
    @Inject
    public void setManagedObjectHandlerBean(ManagedObjectHandlerBean managedObjectHandlerBean) {
        this.managedObjectHandlerBean = managedObjectHandlerBean;
    }
    
    @Override
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    protected List<App> loadEqualityList(EntityManager em, App managedObject, Class<App> clazz, String namedQuery) {
        List<AppType> types = new ArrayList<>(2);
        AppType appType = managedObject.getAppType();
        if(appType.equals(AppType.androidFile)
                || appType.equals(AppType.androidLink)){
            types.add(AppType.androidFile);
            types.add(AppType.androidLink);
        }else if(appType.equals(AppType.iosFile)
                || appType.equals(AppType.iosLink)){
            types.add(AppType.iosFile);
            types.add(AppType.iosLink);
        }else if(appType.equals(AppType.winphoneFile)
                || appType.equals(AppType.winphoneLink)){
            types.add(AppType.winphoneFile);
            types.add(AppType.winphoneLink);
        }
        
        TypedQuery<App> checkQuery = em.createNamedQuery("App.select_profiles_by_name_version_types", App.class);
        checkQuery.setParameter("param1", managedObject.getName());
        checkQuery.setParameter("param2", managedObject.getVersion());
        checkQuery.setParameter("param3", managedObject.getCustomer().getCustomerId());
        checkQuery.setParameter("param4", types);
        return checkQuery.getResultList();
    }
    
    // Public entry to the inherited check with this class's query, so callers can validate before
    // saving; save runs the same check again inside its own transaction.
    public void validateUniqueness(App app) {
        
        validateUniqueness(em, app, App.class, "App.select_profiles_by_name_version_types");
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void save(App app, String modifier) {
        validateUniqueness(em, app, App.class, "App.select_profiles_by_name_version_types");
        // A null id marks a new app: it gets its inserting user and revision 0, and it is
        // persisted before its first revision is recorded.
        if (app.getManagedObjectId() == null) {
            logger.info("save new " + app);

            app.setInsertedBy(modifier);
            app.setRevision(0L);
            em.persist(app);
            managedObjectHandlerBean.createPersistRevision(app);
        } else {
            logger.info("update " + app);
            validateUpdateManagedObject(app);

            // No merge is called, so these changes reach the database only if app is managed by
            // this bean's extended context, which the new transaction flushes on commit. The
            // counter rises by one per update, e.g. revision 3 becomes 4.
            app.setUpdateDate(new Date());
            app.setUpdatedBy(modifier);
            app.setRevision(app.getRevision() + 1);
            managedObjectHandlerBean.createUpdateRevision(app);
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void saveGroupAssigment( App app, Long customerId, List<Long> assignedDeviceGroupIds, String modifier) {
        // Reloads app from the database and discards its unsaved changes; JPA requires app to be
        // managed by this context here.
        em.refresh(app);
        List<Long> idsToAdd = new ArrayList<Long>(assignedDeviceGroupIds);
        List<DeviceGroup> groups = app.getAssignedRecommendedDeviceGroups();
        List<DeviceGroup> groupsToRemove = new ArrayList<DeviceGroup>();
        // Only groups owned by customerId are considered, so assignments of other customers stay.
        // Example: assigned {1, 2, and 9 of another customer}, requested [2, 3] leaves idsToAdd as
        // [3] and removes group 1, giving {2, 9, 3}.
        for( DeviceGroup group : groups ) {
            if( !group.getCustomer().getCustomerId().equals(customerId) ) {
                continue;
            }
            // Removing by Long value drops a single occurrence, so an id listed twice in
            // assignedDeviceGroupIds is still added at least once more.
            if( idsToAdd.contains(group.getDeviceGroupId()) ) {
                idsToAdd.remove(group.getDeviceGroupId());
            }
            if( !assignedDeviceGroupIds.contains(group.getDeviceGroupId()) ) {
                groupsToRemove.add(group);
            }
        }
        app.getAssignedRecommendedDeviceGroups().removeAll(groupsToRemove);
        for( Long id : idsToAdd ) {
            // getReference reads no row here, so an id with no matching group is not detected at
            // this point.
            app.getAssignedRecommendedDeviceGroups().add(em.getReference(DeviceGroup.class, id));            
        }
    }

    @Override
    public App find(Long managedObjectId, Long customerId) {
        // Scoped to the customer; getSingleResult throws NoResultException when no app matches and
        // NonUniqueResultException when more than one does.
        TypedQuery<App> tq = em.createNamedQuery("App.get", App.class);
        tq.setParameter("param1", managedObjectId);
        tq.setParameter("param2", customerId);
        return tq.getSingleResult();
    }

    @Override
    @Remove
    public void destroy() {
        em.clear();
    }

    @Override
    public App duplicate(App objcect, Long customerId, String modifier) {
        // We don't support app duplication
        return null;
    }

    public List<ManagedObject> listByOsId(Long customerId, Long osId) {
        // Filters managed objects by customer, by the app object type and by osId.
        TypedQuery<ManagedObject> tq = em.createNamedQuery("ManagedObject.listByTypeAndOs", ManagedObject.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", ManagedObjectType.app);
        tq.setParameter("param3", osId);
        return tq.getResultList();
    }
}
