package com.dalvavio.mobilecontrol.server.session.service.managedobject.app;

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
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppContainer;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.PerAppVpn;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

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

@Dependent
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class AppService implements Serializable {
    private static final long serialVersionUID = -7735596623986433330L;
	private static final Logger LOGGER = Logger.getLogger(AppService.class);

    @Inject
    private SessionInformation sessionInformation;
    @Inject
    private AppDAO appDAO;
	@Inject
	private IosProfileDAO iosProfileDAO;

    /**
     * Gets all Apps for the current customer from the database
     *
     * @return list of Apps
     * @throws com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException
     */
    public List<App> list() throws PersistenceOperationException {
        return appDAO.listByCustomerId(sessionInformation.getCurrentCustomerId());
    }
    public List<App> listByType(AppType type) throws PersistenceOperationException {
    	return appDAO.listByType(sessionInformation.getCurrentCustomerId(), type);
    }

    public List<App> listByPlatform(OsPlatform osPlatform) throws PersistenceOperationException {

    	return appDAO.listByPlatform(sessionInformation.getCurrentCustomerId(), osPlatform);
    }

    /**
     * Gets a App by id for the current customer.
     *
     * @param id ID of the requested App
     * @return App object
     */
    public App get(Long id) throws ObjectNotFoundException, PersistenceOperationException, NonUniqueException {
        // Both fetch flags are false and no extra collections are requested. Use the overload
        // below when related objects are needed.
        return appDAO.getByManagedObjectIdAndCustomerIdInAssignedCustomers(id,
                sessionInformation.getCurrentCustomerId(), false, false);
    }

    /**
     * Gets a App by id for the current customer.
     *
     * @param id ID of the requested App
     * @param withTaskBundlesRefAssignedCustomers Specifies whether assigned customers of referenced TaskBundles should be fetched
     * @param withMdmFileRefFileSegments Specifies whether files of referenced MdmFiles should be fetched
     * @param collectionsToFetch Name of all relevant collections references by Files, MdmFiles or TaskBunldes (or their assigned customers or fileSegments)
     * @return App object
     */
    public App get(Long id, boolean withTaskBundlesRefAssignedCustomers, boolean withMdmFileRefFileSegments, Object ...collectionsToFetch) throws ObjectNotFoundException, PersistenceOperationException, NonUniqueException {
        return appDAO.getByManagedObjectIdAndCustomerIdInAssignedCustomers(id,
                sessionInformation.getCurrentCustomerId(), withTaskBundlesRefAssignedCustomers, withMdmFileRefFileSegments, collectionsToFetch);
    }

    public void delete(App app) throws ConcurrentModificationException,
            PersistenceOperationException,
            ManagedObjectHasAssignedObjectsException, ManagedObjectPartOfTaskBundleException {
        appDAO.delete(app.getManagedObjectId(), sessionInformation.getLoggedInUserName());
    }

    // As with the profile services, the checksum interceptor runs only on calls that go through
    // the container proxy.
    @Interceptors(ChecksumCalculatorInterceptor.class)
    public void save(App app, String modifier)
            throws ConcurrentModificationException,
            PersistenceOperationException, NoSuchAlgorithmException,
            NonUniqueException {
        // Validation precedes save, so a duplicate is rejected before anything is written by this
        // method.
        appDAO.validateUniqueness(app);
        appDAO.save(app, modifier);
    }

    public void saveGroupAssigment(App app, List<Long> assignedGroups) throws ConcurrentModificationException,
            PersistenceOperationException, NonUniqueException{
        // The customer and user are taken from the session. The assignedGroups list is passed to
        // the DAO as given.
        appDAO.saveGroupAssigment(app, sessionInformation.getCurrentCustomerId(), assignedGroups, sessionInformation.getLoggedInUserName());
    }

    /**
     * Creates a new instance of an App for the current customer
     *
     * @return new App instance
     */
    public App create(AppType appType){
        // The app is owned by the current customer and assigned only to that customer. It is not
        // persisted until save is called.
        final Customer currentCustomer = sessionInformation.getCurrentCustomer();
        final App app = new App();
        app.setCustomer(currentCustomer);
        final Set<Customer> assignedCustomers = new HashSet<>();
        assignedCustomers.add(currentCustomer);
        app.setAssignedCustomers(assignedCustomers);
        app.setAppType(appType);
        return app;
    }

    /**
     * Get all ManagedObject for current customer and for the osPlatform and appProperty.
     *
     *
     * @param osPlatform Requested OsPlatform property.
     * @param isOnlyContainerInstall Requested App property.
     * @return List of ManagedObject matching the request parameters.
     * @throws PersistenceOperationException
     */
	public List<ManagedObject> listByPlatformAndContainerInstallOnlyProperty(OsPlatform osPlatform, boolean isOnlyContainerInstall) throws PersistenceOperationException {
		return appDAO.listByOsIdAndContainerInstallOnlyProperty(sessionInformation.getCurrentCustomerId(), osPlatform, isOnlyContainerInstall);
	}

	/**
	 * Returns a list of categories for the given query.
	 *
	 * @param displayFilter the search string
	 * @param customerId current customerId
	 * @return the list of categories
	 */
	public List<String> listSuggestionAppCategories(String displayFilter, Long customerId) {
		// Unlike the other methods, this one takes the customer id from the caller rather than the
		// session, so the caller must pass the intended customer.
		return appDAO.listAppCategorySuggestions(displayFilter, customerId);
	}

	/**
	 * Get a list of all unique apps.
	 *
	 * @param platform the selected platfom.
	 * @return the list of all unique apps.
	 */
	public List<AppContainer> getListOfAllUniqueApps(OsPlatform platform, List<InstalledApp> tmpInstalledApp) throws PersistenceOperationException {
		return appDAO.listAllUniqueApps(sessionInformation.getCurrentCustomerId(), platform, tmpInstalledApp);
	}

	// Gathers the per-app VPN entries of every iOS mobile config of the current customer into one
	// list, in config order. Returns an empty list when there are none.
	public List<PerAppVpn> findAllPerAppVpnInAllIosProfiles() {
		final List<PerAppVpn> result = new LinkedList<>();
		final List<MobileConfig> mobileConfigs = iosProfileDAO.findAllMobileConfigsByCustomerId(sessionInformation.getCurrentCustomerId());
		for (MobileConfig mobileConfig: mobileConfigs) {
			// A null entry is logged and skipped, so one unreadable config does not fail the whole
			// listing.
			if (mobileConfig == null) {
				LOGGER.error("coult not load MobileConifg - unknown key");
				continue;
			}
			final List<PerAppVpn> tmpVpns = mobileConfig.getPerAppVpns();
			// The list is dereferenced without a null check, so getPerAppVpns must return a
			// non-null list. An empty one simply adds nothing.
			if (tmpVpns.isEmpty()) {
				continue;
			}
			// Entries are appended as they are. The same VPN appearing in two configs shows up
			// twice.
			for (PerAppVpn vpn: tmpVpns) {
				result.add(vpn);
			}
		}
		return result;
	}
}
