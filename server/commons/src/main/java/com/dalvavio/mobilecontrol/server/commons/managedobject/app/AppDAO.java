/*
 * Data access for App entities, a stateless EJB on top of AbstractManagedObjectDAO. The class
 * default is NOT_SUPPORTED, so only methods marked REQUIRED, REQUIRES_NEW or SUPPORTS change how
 * they take part in a transaction, and every call passes through the two listed interceptors. Most
 * methods bind a customer id and a list of AppType values to a named JPA query. That list is
 * usually the two-type pair of one platform, each platform having one file type and one link type.
 * Other methods sync an app's device-group links, merge catalog apps with device inventory into
 * AppContainer entries, or bulk-delete everything a customer owns.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.app;

import com.dalvavio.mobilecontrol.server.commons.centralexport.NameCheckDTO;
import com.dalvavio.mobilecontrol.server.commons.centralexport.ObjectIdNameCustomerIdDTO;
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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class})
public class AppDAO extends AbstractManagedObjectDAO<App> {

  // Logger used by listAllUniqueApps, kept apart from any logger the base class may declare.
  private static final Logger LOGGER_SUB;

  static {
    LOGGER_SUB = Logger.getLogger(AppDAO.class);
  }

  // Uniqueness check: it loads the customer's apps with the same name and version whose type is in
  // the same platform pair. An androidLink app "Mail" 2.0 therefore collides with an existing
  // androidFile "Mail" 2.0, but not with an iosFile one.
  @Override
  @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
  protected List<App> loadEqualityList(EntityManager em, App managedObject,
                                       Class<App> clazz, String namedQuery)
      throws PersistenceOperationException {

    final List<AppType> types = new ArrayList<>(2);
    final AppType appType = managedObject.getAppType();

    // Both variants of the app's platform are added, so a file app and a link app of one platform
    // count as duplicates. The pairs are the same ones getAppTypesByPlatform returns.
    if (appType.equals(AppType.androidFile) || appType.equals(AppType.androidLink)) {
      types.add(AppType.androidFile);
      types.add(AppType.androidLink);
    } else if (appType.equals(AppType.iosFile) || appType.equals(AppType.iosLink)) {
      types.add(AppType.iosFile);
      types.add(AppType.iosLink);
    } else if (appType.equals(AppType.macosLink) || appType.equals(AppType.macosPkgFile)) {
      types.add(AppType.macosLink);
      types.add(AppType.macosPkgFile);
    } else if (appType.equals(AppType.winphoneFile) || appType.equals(AppType.winphoneLink)) {
      types.add(AppType.winphoneFile);
      types.add(AppType.winphoneLink);
    } else if (appType.equals(AppType.windesktopWin32Link) || appType.equals(AppType.windesktopAppStoreLink)) {
      types.add(AppType.windesktopWin32Link);
      types.add(AppType.windesktopAppStoreLink);
    }

    // The query name is the same one getQueryForUniquenessValidation returns.
    TypedQuery<App> checkQuery = em.createNamedQuery("App.select_apps_by_name_version_types", App.class);
    checkQuery.setParameter("param1", managedObject.getName());
    checkQuery.setParameter("param2", managedObject.getVersion());
    checkQuery.setParameter("param3", managedObject.getCustomer().getCustomerId());
    checkQuery.setParameter("param4", types);

    return checkQuery.getResultList();
  }

  // Runs in its own transaction, committed when this method returns, whatever the caller's
  // transaction does. It replaces the app's recommended groups of one customer with
  // assignedDeviceGroupIds and leaves groups of other customers alone. Example: current groups {1,
  // 2} of the customer plus 9 of another customer, with [2, 3] requested. 2 is kept, 1 is removed,
  // 9 is skipped, 3 is added, giving {2, 9, 3}.
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void saveGroupAssigment(App app, Long customerId, List<Long> assignedDeviceGroupIds, String modifier) {

    // merge returns the managed copy, and only changes made to that copy are written at commit.
    // The parameter is reassigned so all later steps use it.
    app = em.merge(app);
    // A copy, because ids are removed from it while the caller's list is still needed unchanged
    // for the removal test below.
    List<Long> idsToAdd = new ArrayList<>(assignedDeviceGroupIds);
    Set<DeviceGroup> groups = app.getAssignedRecommendedDeviceGroups();
    List<DeviceGroup> groupsToRemove = new ArrayList<>();

    for (DeviceGroup group : groups) {

      // only consider group selection for specified customer

      if (!group.getCustomer().getCustomerId().equals(customerId)) {
        continue;
      }

      if (idsToAdd.contains(group.getDeviceGroupId())) {

        // group is already assigned and is not to be removed
        idsToAdd.remove(group.getDeviceGroupId());
      }

      if (!assignedDeviceGroupIds.contains(group.getDeviceGroupId())) {

        // group was previously assigned but it is not to be assigned anymore
        groupsToRemove.add(group);
      }
    }

    // Removals are gathered first and applied after the loop, so the collection is not changed
    // while it is being iterated.
    app.getAssignedRecommendedDeviceGroups().removeAll(groupsToRemove);

    // add remaining group ids to app group assignments
    for (Long id : idsToAdd) {
      // getReference gives a reference by id without loading the group, so only the link row is
      // written.
      app.getAssignedRecommendedDeviceGroups().add(em.getReference(DeviceGroup.class, id));
    }
    // Audit fields are set on the managed copy and are flushed with the group changes.
    app.setUpdatedBy(modifier);
    app.setUpdateDate(new Date());
  }

  @Override
  public App duplicate(Long originalProfileId, Long customerId, String modifier) {
    return null;
  }

  /**
   * list all Apps of a given type for a given customer
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public List<App> listByType(Long customerId, AppType type) throws PersistenceOperationException {

    // Binds a single type, not a list; listAllUniqueApps calls this once per type of a platform
    // pair.
    TypedQuery<App> tq = em.createNamedQuery("App.select_all_for_customer_by_type", App.class);
    tq.setParameter("param1", customerId);
    tq.setParameter("param2", type);

    return tq.getResultList();
  }

  /**
   * list all Apps matching at least one of the given types for a given customer
   */
  @TransactionAttribute(TransactionAttributeType.SUPPORTS)
  public List<App> listByTypes(Long customerId, List<AppType> types) throws PersistenceOperationException {

    // An empty or null types list returns at once, so the query never runs with an empty IN
    // parameter.
    if (CollectionUtils.isEmpty(types)) {
      return Collections.emptyList();
    }

    TypedQuery<App> tq = em.createNamedQuery("App.select_all_for_customer_by_types", App.class);
    tq.setParameter("param1", customerId);
    tq.setParameter("param2", types);

    return tq.getResultList();
  }

  public List<App> listByPlatform(Long customerId, OsPlatform platform) throws PersistenceOperationException {

    // Maps the platform to its file/link pair and then runs the same query as listByTypes.
    List<AppType> types = getAppTypesByPlatform(platform);

    TypedQuery<App> tq = em.createNamedQuery("App.select_all_for_customer_by_types", App.class);
    tq.setParameter("param1", customerId);
    tq.setParameter("param2", types);

    return tq.getResultList();
  }

  // Any unmatched platform gives an empty list. A null platform throws at the first equals
  // call.
  List<AppType> getAppTypesByPlatform(OsPlatform platform) {
    List<AppType> types = new ArrayList<>(2);
    if (platform.equals(OsPlatform.android)) {
      types.add(AppType.androidFile);
      types.add(AppType.androidLink);
    } else if (platform.equals(OsPlatform.ios)) {
      types.add(AppType.iosFile);
      types.add(AppType.iosLink);
    } else if (platform.equals(OsPlatform.macos)) {
      types.add(AppType.macosLink);
      types.add(AppType.macosPkgFile);
    } else if (platform.equals(OsPlatform.windowsphone)) {
      types.add(AppType.winphoneFile);
      types.add(AppType.winphoneLink);
    } else if (platform.equals(OsPlatform.windowsdesktop)) {
      types.add(AppType.windesktopWin32Link);
      types.add(AppType.windesktopAppStoreLink);
    }
    return types;
  }

  public List<String> listAppCategorySuggestions(String query, Long cutomerId) throws PersistenceOperationException {
    TypedQuery<String> tq = em.createNamedQuery("App.select_app_category_suggestion", String.class);
    // The text is used as a prefix: "Mai" is bound as "Mai%".
    String queryWithPercent = query + "%";
    tq.setParameter("query", queryWithPercent);
    tq.setParameter("customerId", cutomerId);
    return tq.getResultList();
  }

  // Returns one entry per app identifier for a platform. Catalog apps come first, and each one is
  // built with a platform state and a container-only flag. Installed apps reported by devices then
  // fill in only identifiers the catalog lacks. Example: catalog "com.x" and installed "com.x" and
  // "com.y" give two entries, "com.x" from the catalog and "com.y" from the inventory.
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public List<com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppContainer> listAllUniqueApps(Long customerId, OsPlatform platform,
                                                                                                       List<com.dalvavio.mobilecontrol.server.commons.device.installedapp.InstalledApp> tmpInstalledApp) throws PersistenceOperationException {

    LOGGER_SUB.debug("getListOfUniqueApps()");

    // select all available apps that can be restricted to container
    List<com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppContainer> selectItems = new ArrayList<>();
    com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppContainer tmpAppContainer;
    App tmpApp;
    Map<String, com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppContainer> tmpMap = new HashMap<>();

    // The pair is held as two single values because listByType takes one type at a time.
    AppType tmpType1 = null;
    AppType tmpType2 = null;
    if (OsPlatform.android.equals(platform)) {
      tmpType1 = AppType.androidFile;
      tmpType2 = AppType.androidLink;
    } else if (OsPlatform.ios.equals(platform)) {
      tmpType1 = AppType.iosFile;
      tmpType2 = AppType.iosLink;
    } else if (OsPlatform.macos.equals(platform)) {
      tmpType1 = AppType.macosLink;
      tmpType2 = AppType.macosPkgFile;
    } else if (OsPlatform.windowsdesktop.equals(platform)) {
      tmpType1 = AppType.windesktopWin32Link;
      tmpType2 = AppType.windesktopAppStoreLink;
    }

    List<App> tmpApps;

    // Each load fails on its own. If the first fails, the list starts empty and the second load is
    // still tried; if the second fails, the first results are kept.
    try {
      tmpApps = listByType(customerId, tmpType1);
    } catch (PersistenceOperationException e) {
      LOGGER_SUB.error("database error while loading appList", e);
      // A fresh mutable list, so the addAll below has something to add into.
      tmpApps = new ArrayList<>();
    }
    try {
      tmpApps.addAll(listByType(customerId, tmpType2));
    } catch (PersistenceOperationException e) {
      LOGGER_SUB.error("database error while loading appList", e);
    }

    for (Iterator<App> iterator = tmpApps.iterator(); iterator.hasNext(); ) {

      tmpApp = iterator.next();

      // Apps without an identifier are left out, since entries are keyed by identifier.
      if (StringUtils.isNotEmpty(tmpApp.getIdentifier())) {

        final String platformState;

        // platformState fills the same AppContainer slot that inventory entries fill with the
        // device's install status. It is "store" or "win32" for the two Windows desktop types and
        // null for all others.
        if (AppType.windesktopAppStoreLink.equals(tmpApp.getAppType())) {
          platformState = "store";
        } else if (AppType.windesktopWin32Link.equals(tmpApp.getAppType())) {
          platformState = "win32";
        } else {
          platformState = null;
        }

        if (AppType.windesktopAppStoreLink.equals(tmpApp.getAppType())) {
          // store apps are identified by the windows family name
          tmpAppContainer = new AppContainer(
              tmpApp.getName(),
              tmpApp.getPropertyValue("WindowsFamilyName"),
              platformState,
              BooleanParser.isValueTrue(tmpApp.getPropertyValue("AndroidAppContainerOnlyInstall")));
        } else {
          // For all types except store links, the app identifier is used as is. The container-only
          // flag is always read from the "AndroidAppContainerOnlyInstall" property, whatever the
          // platform.
          tmpAppContainer = new AppContainer(
              tmpApp.getName(),
              tmpApp.getIdentifier(),
              platformState,
              BooleanParser.isValueTrue(tmpApp.getPropertyValue("AndroidAppContainerOnlyInstall")));
        }


        // put overwrites, so among catalog apps with the same key the last one loaded wins, and
        // the second type's apps are loaded after the first.
        tmpMap.put(tmpAppContainer.getIdentifier(), tmpAppContainer);
      }
    }

    // add missing apps discovered over client inventory updates

    for (InstalledApp installedApp : tmpInstalledApp) {
      if (StringUtils.isNotEmpty(installedApp.getIdentifier())) {
        // putIfAbsent keeps catalog entries ahead of inventory ones. For inventory, the status is
        // passed through, and the flag is true only for the statuses "container" and
        // "containerNonRemovable".
        tmpMap.putIfAbsent(installedApp.getIdentifier(), new com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppContainer(installedApp.getName(), installedApp.getIdentifier(), installedApp.getStatus(), "container".equals(installedApp.getStatus()) || "containerNonRemovable".equals(installedApp.getStatus())));
      }
    }

    // The order follows HashMap iteration, so the result is neither sorted nor stable between
    // calls.
    for (Entry<String, com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppContainer> entry : tmpMap.entrySet()) {
      selectItems.add(entry.getValue());
    }
    return selectItems;
  }

  // The overrides below give the base class the entity class, the named query names and the
  // managed-object type it works with.
  @Override
  protected Class<App> getType() {
    return App.class;
  }

  @Override
  protected String getSingleObjectQuery() {
    return "App.get";
  }

  @Override
  protected String getListQuery() {
    return "App.select_all_for_customer";
  }

  @Override
  protected ManagedObjectType getManagedObjectType() {
    return ManagedObjectType.app;
  }

  // Picks one of two named queries by the container-only flag, then binds the platform's file/link
  // pair as param2, the same pairs getAppTypesByPlatform builds. Rows are typed as ManagedObject.
  public List<ManagedObject> listByOsIdAndContainerInstallOnlyProperty(Long customerId, OsPlatform osPlatform, boolean isContainerOnly) throws PersistenceOperationException {
    TypedQuery<ManagedObject> tq;

    String query;
    if (isContainerOnly) {
      query = "App.select_by_platform_and_containeronly";
    } else {
      query = "App.select_by_os_id_and_not_containeronly";
    }
    tq = em.createNamedQuery(query, ManagedObject.class);

    tq.setParameter("param1", customerId);
    if (OsPlatform.android.equals(osPlatform)) {
      tq.setParameter("param2", Arrays.asList(AppType.androidFile, AppType.androidLink));
    } else if (OsPlatform.ios.equals(osPlatform)) {
      tq.setParameter("param2", Arrays.asList(AppType.iosFile, AppType.iosLink));
    } else if (OsPlatform.macos.equals(osPlatform)) {
      tq.setParameter("param2", Arrays.asList(AppType.macosLink, AppType.macosPkgFile));
    } else if (OsPlatform.windowsphone.equals(osPlatform)) {
      tq.setParameter("param2", Arrays.asList(AppType.winphoneFile, AppType.winphoneLink));
    } else if (OsPlatform.windowsdesktop.equals(osPlatform)) {
      tq.setParameter("param2", Arrays.asList(AppType.windesktopWin32Link, AppType.windesktopAppStoreLink));
    }

    return tq.getResultList();

  }

  // The same query loadEqualityList runs, so both name the same uniqueness rule.
  @Override
  protected String getQueryForUniquenessValidation() {
    return "App.select_apps_by_name_version_types";
  }

  public List<App> listByCustomerAndIdentifier(Long customerId, String appIdentifier) {
    TypedQuery<App> appTq = em.createNamedQuery("App.select_all_for_customer_by_identifier", App.class);
    appTq.setParameter("param1", customerId);
    appTq.setParameter("param2", appIdentifier);
    return appTq.getResultList();
  }

  public List<ObjectIdNameCustomerIdDTO> listIdNameCustomerIdByAssignedCustomerAndAppTypes(Long customerId, List<AppType> appTypes) {
    TypedQuery<ObjectIdNameCustomerIdDTO> tq = em.createNamedQuery("App.select_id_name_customerid_by_customerid_and_apptypes", ObjectIdNameCustomerIdDTO.class);
    tq.setParameter("param1", customerId);
    tq.setParameter("param2", appTypes);
    return tq.getResultList();
  }

  public List<NameCheckDTO> listNameCustomerIdByAppNamesAndAppTypes(Long customerId, List<String> appNames, List<AppType> appTypes) {
    // A null or empty list of names or types returns an empty list without running the query.
    if (CollectionUtils.isEmpty(appNames) || CollectionUtils.isEmpty(appTypes)) {
      return Collections.emptyList();
    }
    TypedQuery<NameCheckDTO> tq = em.createNamedQuery("App.select_name_customerid_by_assignedcustomers_and_appnames_and_apptypes", NameCheckDTO.class);
    tq.setParameter("param1", customerId);
    tq.setParameter("param2", appNames);
    tq.setParameter("param3", appTypes);
    return tq.getResultList();
  }

  // getSingleResult throws NoResultException when no app matches and NonUniqueResultException when
  // more than one does.
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public App getByCustomerIdAndNameAndAppType(Long customerId, String name, AppType appType) {
    TypedQuery<App> tq = em.createNamedQuery("App.select_by_assignedcustomers_and_appname_and_apptype", App.class);
    tq.setParameter("param1", customerId);
    tq.setParameter("param2", name);
    tq.setParameter("param3", appType);
    App result = tq.getSingleResult();

    // initialize lazy collections while the transaction is open
    result.getMdmFiles().size();
    // Each size() call forces a lazy collection to load, so the returned app can be read after the
    // transaction ends.
    result.getAssignedRecommendedDeviceGroups().size();
    result.getManagedObjectProperties().size();

    return result;
  }

  public boolean existsAnyAppWithPropertyKey(Long customerId, String propertyKey) {
    TypedQuery<Long> tq = em.createNamedQuery("App.count_by_customerid_in_assigned_customers_and_property_key", Long.class);
    tq.setParameter("param1", customerId);
    tq.setParameter("param2", propertyKey);
    final Long numberOfAppsWithPropertyKey = tq.getSingleResult();
    // True as soon as the count is one or more.
    return numberOfAppsWithPropertyKey > 0;
  }

  // Each row pairs an app of the platform's types with the value of its "ImportedAppFileFlag"
  // property. The row layout is set by the named query.
  public List<Object[]> listAppAndImportFlagByPlatform(Long customerId, OsPlatform platform) {
    List<AppType> types = getAppTypesByPlatform(platform);
    TypedQuery<Object[]> tq = em.createNamedQuery("App.select_app_and_imported_flag_by_customer_id_and_type", Object[].class);
    tq.setParameter("param1", customerId);
    tq.setParameter("param2", types);
    tq.setParameter("param3", "ImportedAppFileFlag");
    return tq.getResultList();
  }

  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public void deleteDeviceGroupRelByCustomerIds(List<Long> customerIds) {
    // appdevicegrouprel is a join table without an entity (no named query can address it), so the
    // bulk delete is native SQL: the links of the customers' apps and of their device groups.
    Query q = em.createNativeQuery("DELETE FROM appdevicegrouprel"
        + " WHERE managedobjectid IN (SELECT mo.managedobjectid FROM managedobject mo WHERE mo.customerid IN (:param1))"
        + " OR devicegroupid IN (SELECT dg.devicegroupid FROM devicegroup dg WHERE dg.customerid IN (:param1))");
    // The one list binds both IN clauses, because both subqueries use :param1.
    q.setParameter("param1", customerIds);
    q.executeUpdate();
  }

  // The delete methods below each join the caller's transaction or start one, and each runs a
  // single bulk statement for one customer.
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public void deleteAppFileRelByCustomerId(Long customerId) {
    Query appFilesRelObjectsQuery = em.createNamedQuery("AppFileRel.deleteByCustomerId");
    appFilesRelObjectsQuery.setParameter("customerId", customerId);
    appFilesRelObjectsQuery.executeUpdate();
  }

  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public void deleteAppRevisionMdmFileRelationsByCustomerId(Long customerId) {
    Query apprevisionFilesRelObjectsQuery = em.createNamedQuery("AppRevisionMdmFileRel.deleteByCustomerId");
    apprevisionFilesRelObjectsQuery.setParameter("customerId", customerId);
    apprevisionFilesRelObjectsQuery.executeUpdate();
  }

  // The parameter is a primitive long, so a caller passing a null Long fails with a
  // NullPointerException when it is unboxed, before any query runs.
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public void deleteManagedObjectPropertiesByCustomerId(long customerId) {
    executeDeleteByCustomerId("ManagedObjectProperty.DeleteByCustomerId", customerId);
  }

  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public void deleteManagedObjectCustomerRelationsByCustomerId(long customerId) {
    executeDeleteByCustomerId("ManagedObjectCustomerRel.deleteByCustomerId", customerId);
  }

  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public void deleteManagedObjectsByCustomerId(long customerId) {
    executeDeleteByCustomerId("ManagedObject.deleteByCustomerId", customerId);
  }

  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public void deleteManagedObjectRevisionPropertiesByCustomerId(long customerId) {
    executeDeleteByCustomerId("ManagedObjectRevisionProperty.DeleteByCustomerId", customerId);
  }

  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public void deleteManagedObjectRevisionsByCustomerId(long customerId) {
    executeDeleteByCustomerId("ManagedObjectRevision.deleteByCustomerId", customerId);
  }

  // Runs a named bulk delete whose only parameter is "customerId".
  private void executeDeleteByCustomerId(String namedQuery, long customerId) {
    Query q = em.createNamedQuery(namedQuery);
    q.setParameter("customerId", customerId);
    q.executeUpdate();
  }
}
