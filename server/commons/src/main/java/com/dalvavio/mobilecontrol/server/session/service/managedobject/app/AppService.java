/*
 * Serves app management for the customer stored in the session. Listing, loading, creating,
 * saving, deleting and group assignment of apps are each forwarded to the app DAO, with the
 * session's customer id or logged-in user name added. One method also gathers per-app VPN entries
 * from the customer's iOS profiles through a second DAO. It reads them both from stored mobile
 * configurations and from JSON held in profile properties, then merges and sorts them. Apps
 * returned by create exist only in memory until they are passed to save. The referenced-customer
 * lookup reuses the base class helper with the app DAO.
 */
package com.dalvavio.mobilecontrol.server.session.service.managedobject.app;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectHasAssignedObjectsException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectPartOfTaskBundleException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ChecksumCalculatorInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectProperty;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppContainer;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.PerAppVpnJson;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.PerAppVpn;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.AbstractManagedObjectService;

import java.io.IOException;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * Dependent scope gives each injection point its own instance, and every business method call is
 * wrapped by the two listed interceptors.
 */
@Dependent
@Interceptors({
        DebugMethodCallInterceptor.class,
        ServiceExceptionInterceptor.class
})
public class AppService extends AbstractManagedObjectService<App> implements Serializable {

    private static final long serialVersionUID = -7735596623986433330L;
    private static final Logger LOGGER = Logger.getLogger(AppService.class);

    @Inject
    private SessionInformation sessionInformation;
    @Inject
    private AppDAO appDAO;
    @Inject
    private IosProfileDAO iosProfileDAO;

    // #########################################
    // ###  list and search
    // #########################################

    public List<App> list() throws PersistenceOperationException {
        return this.appDAO.listByCustomerId(this.sessionInformation.getCurrentCustomerId());
    }

    public List<App> listByType(AppType appType) throws PersistenceOperationException {
        return this.appDAO.listByType(this.sessionInformation.getCurrentCustomerId(), appType);
    }

    public List<App> listByPlatform(OsPlatform osPlatform) throws PersistenceOperationException {
        return this.appDAO.listByPlatform(this.sessionInformation.getCurrentCustomerId(), osPlatform);
    }

    // #########################################
    // ###  create and get
    // #########################################

    public App get(Long appId) throws ObjectNotFoundException, PersistenceOperationException,
            NonUniqueException {
        // The short form passes false for both fetch flags and no collections to fetch, so only
        // what the DAO loads by default comes back.
        return this.appDAO.getByManagedObjectIdAndCustomerIdInAssignedCustomers(appId,
                this.sessionInformation.getCurrentCustomerId(), false, false);
    }

    public App get(Long appId, boolean fetchTaskBundleRefAssignedCustomers,
                   boolean fetchMdmFileRefFileSegment,
                   Object... collectionsToFetch) throws ObjectNotFoundException,
            PersistenceOperationException, NonUniqueException {

        // The session's customer id is always supplied here, so callers cannot choose another
        // customer; collectionsToFetch is passed through as given.
        return this.appDAO.getByManagedObjectIdAndCustomerIdInAssignedCustomers(appId,
                this.sessionInformation.getCurrentCustomerId(),
                fetchTaskBundleRefAssignedCustomers, fetchMdmFileRefFileSegment, collectionsToFetch);
    }

    // #########################################
    // ###  update and delete
    // #########################################

    public void delete(App app) throws ConcurrentModificationException,
            PersistenceOperationException, ManagedObjectHasAssignedObjectsException,
            ManagedObjectPartOfTaskBundleException {

        // Only the id reaches the DAO, together with the session user name, so unsaved edits on
        // the passed object play no part in the delete.
        this.appDAO.delete(app.getManagedObjectId(), this.sessionInformation.getLoggedInUserName());
    }

    // The checksum interceptor runs on this method in addition to the class-level interceptors.
    @Interceptors(ChecksumCalculatorInterceptor.class)
    public void save(App app, String intendedUserName) throws ConcurrentModificationException,
            PersistenceOperationException, NoSuchAlgorithmException, NonUniqueException {
        // Uniqueness is checked before saving, so a NonUniqueException ends the call before save
        // runs.
        this.appDAO.validateUniqueness(app);
        // Unlike delete and group assignment, the user name comes from the caller, not the
        // session.
        this.appDAO.save(app, intendedUserName);
    }

    public void saveGroupAssigment(App app, List<Long> assignedDeviceGroupIds)
            throws ConcurrentModificationException, PersistenceOperationException, NonUniqueException {
        // The customer id and user name both come from the session, and the group id list is
        // handed over unchanged.
        this.appDAO.saveGroupAssigment(app, this.sessionInformation.getCurrentCustomerId(),
                assignedDeviceGroupIds, this.sessionInformation.getLoggedInUserName());
    }

    // Builds an app owned by the current customer and assigned only to that customer; unlike the
    // Android profile create, it sets no identifier.
    public App create(AppType appType) {
        Customer customer = this.sessionInformation.getCurrentCustomer();
        App app = new App();
        app.setCustomer(customer);

        Set<Customer> assignedCustomers = new HashSet<Customer>();
        assignedCustomers.add(customer);
        app.setAssignedCustomers(assignedCustomers);

        app.setAppType(appType);

        return app;
    }

    public List<ManagedObject> listByPlatformAndContainerInstallOnlyProperty(OsPlatform osPlatform,
                                                                             boolean getContainerInstallOnly)
            throws PersistenceOperationException {

        return this.appDAO.listByOsIdAndContainerInstallOnlyProperty(
                this.sessionInformation.getCurrentCustomerId(), osPlatform, getContainerInstallOnly);
    }

    // The customer id comes from the caller here, not from the session as in the other queries.
    public List<String> listSuggestionAppCategories(String attributValuePrefix, Long customerId) {
        return this.appDAO.listAppCategorySuggestions(attributValuePrefix, customerId);
    }

    public List<AppContainer> getListOfAllUniqueApps(OsPlatform osPlatform,
                                                     List<InstalledApp> tmpInstalledApps)
            throws PersistenceOperationException {
        // The installed-app list is passed through unchanged for the DAO to use together with the
        // session customer and platform.
        return this.appDAO.listAllUniqueApps(this.sessionInformation.getCurrentCustomerId(),
                osPlatform, tmpInstalledApps);
    }

    // Entries from both sources are appended to one list without removing duplicates, so the same
    // VPN can appear more than once.
    public List<PerAppVpnJson> findAllPerAppVpnInAllIosProfiles() {
        Long customerId = this.sessionInformation.getCurrentCustomerId();

        List<PerAppVpnJson> result = new LinkedList<>();

        // Collect the per-app VPNs of MobileConfigs without a PerAppVpnInfo property
        List<MobileConfig> customMobileConfigs = this.iosProfileDAO.findAllMobileConfigsByCustomerIdAndPerAppVpnPropertyNotExist(customerId);
        for (MobileConfig customMobileConfig : customMobileConfigs) {
            // A null entry is logged and skipped so that the remaining configurations are still
            // read.
            if (customMobileConfig == null) {
                LOGGER.error("could not load MobileConifg - unknown key");
                continue;
            }

            List<PerAppVpn> tmpVpns = customMobileConfig.getPerAppVpns();
            if (!tmpVpns.isEmpty()) {
                tmpVpns.forEach(perAppVpn -> {
                    // Each per-app VPN is reduced to its UUID and user-defined name.
                    result.add(new PerAppVpnJson(perAppVpn.getVpnUUID(), perAppVpn.getUserDefinedName()));
                });
            }
        }

        // Collect the per-app VPNs stored in PerAppVpnInfo properties
        List<ManagedObjectProperty> managedObjectProperties = this.iosProfileDAO.listByCustomerIdAndManagedObjectPropertyKey(customerId, "PerAppVpnInfo");
        for (ManagedObjectProperty managedProfileObjectProperty : managedObjectProperties) {
            // A new mapper is created for every property.
            ObjectMapper mapper = new ObjectMapper();

            try {
                // Each property value is read as a JSON array of PerAppVpnJson objects; the
                // anonymous TypeReference keeps the element type for Jackson.
                List<PerAppVpnJson> perAppVpnJsonList = mapper.readerFor(new TypeReference<List<PerAppVpnJson>>() {
                }).readValue(managedProfileObjectProperty.getValue());

                result.addAll(perAppVpnJsonList);
            } catch (IOException e) {
                // A value that cannot be parsed drops only that property's entries, and the other
                // properties and the config-based entries are still returned.
                LOGGER.debug("Couldn't read PerAppVpnJson from ManagedObjectProperty", e);
            }
        }

        // Sort according userDefinedName
        result.sort((v1, v2) -> v1.getUserDefinedName().compareTo(v2.getUserDefinedName()));

        // The order comes from String.compareTo, which is case-sensitive, so the names b, A and a
        // come back as A, a, b.
        return result;
    }

    public List<Long> getCustomerIdsWithReferencedApps(Long appId) {
        // Hands the app DAO to the base helper, which returns that DAO's customer ids for this app
        // id.
        return super.getCustomerIdsWithReferencedManagedObjects(this.appDAO, appId);
    }

}
