/*
 * Reads and updates App entities one customer at a time through the named queries declared on App.
 * It is a stateless bean whose methods run without a transaction unless annotated otherwise,
 * wrapped by debug and exception interceptors. Several methods map a platform to a pair of app
 * types and pass the pair to an IN query: file and link for Android, iOS and Windows Phone, and
 * Win32 and store link for Windows desktop. The overridden hooks give the generic base DAO the
 * entity class, the query names for a single item, a list and the uniqueness check, and the
 * managed object type.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.app;

import com.dalvavio.mobilecontrol.server.commons.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.AbstractManagedObjectDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Datenbankzugriffe auf {@link App}.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class})
public class AppDAO extends AbstractManagedObjectDAO<App> {

    private static final Logger LOGGER_SUB = Logger.getLogger(AppDAO.class);

    // Duplicate check for the base DAO that treats the file and link variants of one platform as
    // the same app, so an Android file app "Mail" version "2" clashes with an Android link app of
    // the same name and version for that customer. Requires a non-null app type; for unknown the
    // type list stays empty.
    @Override
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    protected List<App> loadEqualityList(EntityManager em, App managedObject, Class<App> clazz,
                                         String namedQuery) throws PersistenceOperationException {
        // generic DB check query type only compares name and version
        List<AppType> types = new ArrayList<>(2);

        AppType appType = managedObject.getAppType();

        if (appType.equals(AppType.androidFile) || appType.equals(AppType.androidLink)) {
            types.add(AppType.androidFile);
            types.add(AppType.androidLink);
        } else {
            if (appType.equals(AppType.iosFile) || appType.equals(AppType.iosLink)) {
                types.add(AppType.iosFile);
                types.add(AppType.iosLink);
            } else {
                if (appType.equals(AppType.winphoneFile) || appType.equals(AppType.winphoneLink)) {
                    types.add(AppType.winphoneFile);
                    types.add(AppType.winphoneLink);
                } else {
                    if (appType.equals(AppType.windesktopWin32Link) ||
                            appType.equals(AppType.windesktopAppStoreLink)) {
                        types.add(AppType.windesktopWin32Link);
                        types.add(AppType.windesktopAppStoreLink);
                    }
                }
            }
        }

        // Parameters follow the uniqueness query: name, version, owning customer id and the type
        // list built above.
        TypedQuery<App> checkQuery = em.createNamedQuery(
                App.NQ_SELECT_APPS_BY_NAME_VERSION_TYPES,
                App.class);
        checkQuery.setParameter("param1", managedObject.getName());
        checkQuery.setParameter("param2", managedObject.getVersion());
        checkQuery.setParameter("param3", managedObject.getCustomer().getCustomerId());
        checkQuery.setParameter("param4", types);

        return checkQuery.getResultList();
    }

    // Runs in its own new transaction and syncs the recommended groups of one customer to the
    // given ids; changes to the merged, managed entity are written when that transaction commits.
    // Example: ids [1, 2] with current groups 2 and 3 of this customer keeps 2, removes 3 and adds
    // 1.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void saveGroupAssigment(App app, Long customerId,
                                   List<Long> assignedDeviceGroupIds,
                                   String modifier) {
        // Add missing objects
        App merged = em.merge(app);
        // A copy, so dropping ids that are already assigned leaves the caller's list intact; that
        // list is still read below to decide removals.
        List<Long> idsToAdd = new ArrayList<>(assignedDeviceGroupIds);
        Set<DeviceGroup> groups = merged.getAssignedRecommendedDeviceGroups();
        // Removals are collected first and applied after the loop, because removing from the set
        // while iterating it would throw ConcurrentModificationException.
        List<DeviceGroup> groupsToRemove = new ArrayList<>();

        for (DeviceGroup group : groups) {
            // ignore other customer
            if (!group.getCustomer().getCustomerId().equals(customerId)) {
                continue;
            }
            if (idsToAdd.contains(group.getDeviceGroupId())) {
                idsToAdd.remove(group.getDeviceGroupId());
            }
            if (!assignedDeviceGroupIds.contains(group.getDeviceGroupId())) {
                groupsToRemove.add(group);
            }
        }
        merged.getAssignedRecommendedDeviceGroups().removeAll(groupsToRemove);
        for (Long id : idsToAdd) {
            // getReference adds the group without loading it; if the id has no row, the error
            // shows up only on flush or first access.
            merged.getAssignedRecommendedDeviceGroups().add(em.getReference(DeviceGroup.class, id));
        }
        // Records who changed the assignment and when, on the same managed entity.
        merged.setUpdatedBy(modifier);
        merged.setUpdateDate(new Date());
    }

    @Override
    public App duplicate(Long originalProfileId, Long customerId, String modifier) {
        // duplication not supported for App
        return null;
    }

    // Runs in a transaction, unlike the class default.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public List<App> listByType(Long customerId, AppType type) throws PersistenceOperationException {
        TypedQuery<App> tq = em.createNamedQuery(App.NQ_SELECT_ALL_FOR_CUSTOMER_BY_TYPE, App.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", type);
        return tq.getResultList();
    }

    /**
     * Liste der Apps des Customers auf einer Plattform.
     */
    public List<App> listByPlatform(Long customerId, OsPlatform platform)
            throws PersistenceOperationException {
        // Only Android, iOS, Windows Phone and Windows desktop map to a type pair; any other
        // platform leaves the list empty.
        List<AppType> types = new ArrayList<>(2);
        if (platform.equals(OsPlatform.android)) {
            types.add(AppType.androidFile);
            types.add(AppType.androidLink);
        } else if (platform.equals(OsPlatform.ios)) {
            types.add(AppType.iosFile);
            types.add(AppType.iosLink);
        } else if (platform.equals(OsPlatform.windowsphone)) {
            types.add(AppType.winphoneFile);
            types.add(AppType.winphoneLink);
        } else if (platform.equals(OsPlatform.windowsdesktop)) {
            types.add(AppType.windesktopWin32Link);
            types.add(AppType.windesktopAppStoreLink);
        }

        TypedQuery<App> tq = em.createNamedQuery(App.NQ_SELECT_ALL_FOR_CUSTOMER_BY_TYPES, App.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", types);
        return tq.getResultList();
    }

    /**
     * Suggestions for the app category suggestion field.
     */
    public List<String> listAppCategorySuggestions(String query, Long cutomerId)
            throws PersistenceOperationException {
        TypedQuery<String> tq = em.createNamedQuery(App.NQ_SELECT_APP_CATEGROY_SUGGESTION, String.class);
        // The percent sign makes it a prefix match; LIKE wildcards typed by the user stay active.
        String queryWithPercent = query + "%";
        tq.setParameter("query", queryWithPercent);
        tq.setParameter("customerId", cutomerId);
        return tq.getResultList();
    }


    /**
     * Liste der einmalig im MDM vorhandenen Apps und der installierten Apps einer Plattform.
     *
     * @return List<AppContainer>
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public List<AppContainer> listAllUniqueApps(Long customerId,
                                          OsPlatform platform,
                                          List<InstalledApp> tmpInstalledApp)
            throws PersistenceOperationException {
        LOGGER_SUB.debug("getListOfUniqueApps()");

        // Merges managed apps and installed apps into one list with one entry per identifier;
        // managed apps take precedence.
        List<AppContainer> selectItems = new ArrayList<>();
        Map<String, AppContainer> tmpMap = new HashMap<>();

        // Only Android, iOS and Windows desktop set a type pair in this method.
        AppType tmpType1 = null;
        AppType tmpType2 = null;
        if (OsPlatform.android.equals(platform)) {
            tmpType1 = AppType.androidFile;
            tmpType2 = AppType.androidLink;
        } else if (OsPlatform.ios.equals(platform)) {
            tmpType1 = AppType.iosFile;
            tmpType2 = AppType.iosLink;
        } else if (OsPlatform.windowsdesktop.equals(platform)) {
            tmpType1 = AppType.windesktopWin32Link;
            tmpType2 = AppType.windesktopAppStoreLink;
        }

        List<App> tmpApps;
        // A failed first query is logged and replaced by an empty list so the second query can
        // still add its apps; a failed second query loses only its own part.
        try {
            tmpApps = this.listByType(customerId, tmpType1);
        } catch (PersistenceOperationException e) {
            LOGGER_SUB.error("database error while loading appList", e);
            tmpApps = new ArrayList<>();
        }
        try {
            tmpApps.addAll(this.listByType(customerId, tmpType2));
        } catch (PersistenceOperationException e) {
            LOGGER_SUB.error("database error while loading appList", e);
        }
        for (App appLink : tmpApps) {
            if (StringUtils.isNotEmpty(appLink.getIdentifier())) {
                // The type label is "store" or "win32" for Windows desktop links and null for
                // every other type.
                String appType;
                if (AppType.windesktopAppStoreLink.equals(appLink.getAppType())) {
                    appType = "store";
                } else if (AppType.windesktopWin32Link.equals(appLink.getAppType())) {
                    appType = "win32";
                } else {
                    appType = null;
                }

                AppContainer appContainer;
                // Store links use the WindowsFamilyName property as their identifier instead of
                // the identifier field, though the non-empty check above looks at the identifier
                // field.
                if (AppType.windesktopAppStoreLink.equals(appLink.getAppType())) {
                    appContainer = new AppContainer(appLink.getName(),
                            appLink.getPropertyValue("WindowsFamilyName"),
                            appType,
                            BooleanParser.isValueTrue(appLink.getPropertyValue("AndroidAppContainerOnlyInstall")));
                } else {
                    appContainer = new AppContainer(appLink.getName(),
                            appLink.getIdentifier(),
                            appType,
                            BooleanParser.isValueTrue(appLink.getPropertyValue("AndroidAppContainerOnlyInstall")));
                }

                // A later entry with the same key replaces the earlier one. Installed apps are
                // added afterwards, only for identifiers no managed app has.
                tmpMap.put(appContainer.getIdentifier(), appContainer);
            }
        }

        for (InstalledApp installedApp : tmpInstalledApp) {
            if (StringUtils.isNotEmpty(installedApp.getIdentifier())) {
                // Installed apps pass their status as the type label, and count as container-only
                // when the status is "container" or "containerNonRemovable".
                tmpMap.putIfAbsent(installedApp.getIdentifier(),
                        new AppContainer(installedApp.getName(), installedApp.getIdentifier(),
                                installedApp.getStatus(),
                                "container".equals(installedApp.getStatus()) ||
                                        "containerNonRemovable".equals(installedApp.getStatus())));
            }
        }

        // The order follows HashMap iteration, so callers get no defined order.
        for (Map.Entry<String, AppContainer> entry : tmpMap.entrySet()) {
            selectItems.add(entry.getValue());
        }

        return selectItems;
    }

    @Override
    protected Class<App> getType() {
        return App.class;
    }

    @Override
    protected String getSingleObjectQuery() {
        return App.NQ_GET;
    }

    @Override
    protected String getListQuery() {
        return App.NQ_SELECT_ALL_FOR_CUSTOMER;
    }

    @Override
    protected ManagedObjectType getManagedObjectType() {
        return ManagedObjectType.app;
    }

    // Picks the container-only or not-container-only query; apps whose property value is anything
    // other than true, 1, false or 0 are returned by neither.
    public List<ManagedObject> listByOsIdAndContainerInstallOnlyProperty(Long customerId,
                                                                         OsPlatform osPlatform,
                                                                         boolean isContainerOnly)
            throws PersistenceOperationException {
        String query;
        if (isContainerOnly) {
            query = App.NQ_SELECT_BY_PLATFORM_AND_CONTAINERONLY;
        } else {
            query = App.NQ_SELECT_BY_PLATFORM_AND_NOT_CONTAINERONLY;
        }

        // Typed as ManagedObject, though the query selects App instances.
        TypedQuery<ManagedObject> tq = em.createNamedQuery(query, ManagedObject.class);
        tq.setParameter("param1", customerId);
        if (OsPlatform.android.equals(osPlatform)) {
            tq.setParameter("param2", Arrays.asList(AppType.androidFile, AppType.androidLink));
        } else if (OsPlatform.ios.equals(osPlatform)) {
            tq.setParameter("param2", Arrays.asList(AppType.iosFile, AppType.iosLink));
        } else if (OsPlatform.windowsphone.equals(osPlatform)) {
            tq.setParameter("param2", Arrays.asList(AppType.winphoneFile, AppType.winphoneLink));
        } else if (OsPlatform.windowsdesktop.equals(osPlatform)) {
            tq.setParameter("param2", Arrays.asList(AppType.windesktopWin32Link, AppType.windesktopAppStoreLink));
        }
        return tq.getResultList();
    }

    // The same query that loadEqualityList fills, with four parameters.
    @Override
    protected String getQueryForUniquenessValidation() {
        return App.NQ_SELECT_APPS_BY_NAME_VERSION_TYPES;
    }

    // Has no transaction attribute, so the class default NOT_SUPPORTED applies; several apps may
    // share one identifier.
    public List<App> listByCustomerAndIdentifier(Long customerId, String appIdentifier) {
        TypedQuery<App> appTq = em.createNamedQuery(App.NQ_SELECT_ALL_FOR_CUSTOMER_BY_IDENTIFIER, App.class);
        appTq.setParameter("param1", customerId);
        appTq.setParameter("param2", appIdentifier);
        return appTq.getResultList();
    }
}
