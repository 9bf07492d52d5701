/*
 * Backs the Android IoT device page for the lifetime of one view.
 * initializePlatformSpecificDeviceInformation loads localized policy-state labels first, then
 * builds the list of assigned Android IoT policies (each with a state and error text) and loads
 * the device's user apps and system apps. Assigning a policy takes two requests.
 * onAssignAndroidIotPolicy fills the shared select-dialog fields, and
 * onAssignAndroidIotPolicyConfirmed reads the chosen id back, assigns it through the newer device
 * service and redirects to the policies tab. The active tab index is left null and is worked out
 * from the tab calculator the first time it is read.
 */
package com.dalvavio.mobilecontrol.server.adminui.devices;

import com.dalvavio.mobilecontrol.server.adminui.comparators.SelectItemComparator;
import com.dalvavio.mobilecontrol.server.adminui.converters.ActiveAssignedObjectErrorToString;
import com.dalvavio.mobilecontrol.server.adminui.devices.tab.AndroidIotDeviceTab;
import com.dalvavio.mobilecontrol.server.adminui.util.RequestUrlBuilder;
import com.dalvavio.mobilecontrol.server.adminui.util.TabCalculator;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.ActiveAssignedObject;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.ActiveAssignedObjectError;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.Device_;
import com.dalvavio.mobilecontrol.server.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidiotpolicy.AndroidIotPolicy;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.androidiotpolicy.AndroidIotPolicyService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.faces.application.FacesMessage;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

@Named
@ViewScoped
public class AndroidIotDeviceModelManager extends AbstractDeviceModelManager {

	private static final long serialVersionUID = -5745529408942969082L;

	private static final Logger LOGGER_SUB = Logger.getLogger(AndroidIotDeviceModelManager.class);

	/**
	 * Shared by all instances; it is only ever called with a null context and component, so only
	 * the error value drives its output.
	 */
	private static final ActiveAssignedObjectErrorToString activeAssignedObjectErrorToStringConverter
		= new ActiveAssignedObjectErrorToString();

	@Inject
	protected AndroidIotPolicyService androidIotPolicyService;

	/**
	 * The newer device service: its devices know Android IoT policies, and it assigns them.
	 */
	@Inject
	protected com.dalvavio.mobilecontrol.server.session.service.device.DeviceService androidIotDeviceService;

	@Inject
	protected SystemProperties systemProperties;
	
	/**
	 * Stays null until refreshAssignedAndroidIotProfiles finds a device with assigned objects.
	 */
	protected List<AssignedProfileContainer> assignedAndroidIotPolicies;

	protected List<InstalledApp> installedAppsByUser;

	/**
	 * Only stored and handed back through its getter and setter; nothing in this class reads it.
	 */
	protected List<InstalledApp> filteredInstalledAppsByUser;

	protected List<InstalledApp> installedSystemApps;

	protected List<InstalledApp> filteredInstalledSystemApps;

	/**
	 * These state labels are copied into each policy container, so they must be filled before the
	 * policy list is built.
	 */
	protected String androidProfileStateApplied;

	protected String androidProfileStateApplying;

	protected String androidProfileStateUpdate;

	protected String androidProfileStateRemove;
	protected String androidProfileStateNotManaged;

	@Override
	protected void initializePlatformSpecificDeviceInformation() {
		LOGGER_SUB.debug("initializePlatformSpecificDeviceInformation()");
		
		// The labels are loaded ahead of the three refresh calls because
		// refreshAssignedAndroidIotProfiles copies them into its containers, which would otherwise
		// get a null state.
		androidProfileStateNotManaged	 	= facesContextService.getLocalizedMessage("config_android_iot_policy_state_nopolicyreceived");
		androidProfileStateApplied			= facesContextService.getLocalizedMessage("config_android_iot_policy_state_applied");
		androidProfileStateApplying			= facesContextService.getLocalizedMessage("config_android_iot_policy_state_applying");
		androidProfileStateUpdate			= facesContextService.getLocalizedMessage("config_android_iot_policy_state_update");
		androidProfileStateRemove			= facesContextService.getLocalizedMessage("config_android_iot_policy_state_remove");

		refreshAssignedAndroidIotProfiles();
		refreshInstalledAndroidIotApps();
		refreshInstalledAndroidIotSystemApps();
	}

	/**
	 * Builds a container for each Android IoT policy assignment on the device, including
	 * assignments that were removed but are still active on the device.
	 */
	protected void refreshAssignedAndroidIotProfiles() {
		// The assignments are read from the newer device entity, which knows Android IoT policies;
		// a device not saved yet has none.
		com.dalvavio.mobilecontrol.server.commons.device.Device androidIotDevice = device.getDeviceId() == null ? null
			: androidIotDeviceService.get(device.getDeviceId(), false, false, false, Device_.assignedObjects);

		// With no device or no assigned objects, the method returns without touching the list, so
		// it keeps its earlier value (null on first load).
		if (androidIotDevice == null || androidIotDevice.getAssignedObjects() == null) {
			return;
		}
		
		// A new list is built on each call, so refreshing again replaces the entries instead of
		// adding duplicates.
		assignedAndroidIotPolicies = new ArrayList<>();

		for (AssignedObject assignedObject : androidIotDevice.getAssignedObjects()) {
			
			// Assignments of other managed-object types share the same collection and are skipped.
			if (!ManagedObjectType.androidIotPolicy.equals(assignedObject.getManagedObjectType())) {
				continue;
			}

			// A null assigned object means the assignment was removed; every active entry keyed
			// "android iot policy" that still has an active object becomes a container in the
			// remove state, carrying that entry's error.
			if (assignedObject.getAssigned() == null) {

				// The active policy assignment is already deleted. So we have to create a container
				// from the active assigned object.

				List<AssignedProfileContainer> tmpPolicies = assignedObject.getActiveAssignedObjects().entrySet().stream()
					.filter(entry -> "android iot policy".equals(entry.getKey())
						&& entry.getValue() != null && entry.getValue().getActive() != null)
					.map(entry -> generateAssignedProfileContainer(
						entry.getValue().getActive().getName(),
						entry.getValue().getActive().getDescription(),
						entry.getValue().getActive().getVersion(),
						androidProfileStateRemove,
						entry.getValue().getError()
					))
					.collect(Collectors.toList());

				assignedAndroidIotPolicies.addAll(tmpPolicies);

				continue;
			}

			AndroidIotPolicy androidIotPolicy = (AndroidIotPolicy) assignedObject.getAssigned();

			ActiveAssignedObject activeAssignedObject = assignedObject.getActiveAssignedObjects()
				.get("android iot policy");

			// If no active entry exists, the policy has not reached the device yet, and this
			// counts as no error.
			ActiveAssignedObjectError error = activeAssignedObject != null
				? activeAssignedObject.getError()
				: ActiveAssignedObjectError.NO_ERROR;

			String state = androidProfileStateApplied;

			// The state is chosen in this order. A device that is not SMC-enrolled is "not
			// managed" whatever its active entry says. Otherwise, if an active object exists, the
			// checksums are compared: for example, assigned "a" against active "b" gives "update",
			// and equal checksums give "applied". With no active object the state is "applying".
			if(!DeviceUtils.isSmcEnrolledSomehow(androidIotDevice)) {
				state = androidProfileStateNotManaged;
			} else if (activeAssignedObject != null && activeAssignedObject.getActive() != null) {
				// The assigned policy's checksum is dereferenced here, so it must not be null.
				if (!androidIotPolicy.getChecksum().equals(activeAssignedObject.getActive().getChecksum())) {
					state = androidProfileStateUpdate;
				} else {
					state = androidProfileStateApplied;
				}
			} else {
				state = androidProfileStateApplying;
			}
			AssignedProfileContainer container = generateAssignedProfileContainer(
				assignedObject.getAssigned().getName(),
				assignedObject.getAssigned().getDescription(),
				assignedObject.getAssigned().getVersion(),
				state,
				error
			);
			assignedAndroidIotPolicies.add(container);
		}
	}

	/**
	 * Wraps one row for the policies table. The error text is set only for errors other than
	 * NO_ERROR; any other value, null included, goes through the converter.
	 */
	protected AssignedProfileContainer generateAssignedProfileContainer(String name, String description, String version, String state, ActiveAssignedObjectError error) {

		AssignedProfileContainer container = new AssignedProfileContainer();

		container.setName(name);
		container.setDescription(description);
		container.setVersion(version);
		container.setState(state);

		if (!ActiveAssignedObjectError.NO_ERROR.equals(error)) {
			container.setError(activeAssignedObjectErrorToStringConverter.getAsString(null, null, error));
		} else {
			container.setError(null);
		}
		return container;
	}

	/**
	 * Left empty, so this platform shows no phone number.
	 */
	@Override
	protected void refreshPhoneNumberToShow() {
	}

	@Override
	protected RequestUrlBuilder getPlatformSpecificUrlBuilder() {
		// The same base URL serves as the redirect target after a policy is assigned.
		return new RequestUrlBuilder("/content/devices/showDevice/androidIotDevice.xhtml");
	}

	public boolean checkAndroidIotPoliciesTab() {
		// The tab needs both the user's right to see policies and SMC being available for the
		// customer; either one false hides it.
		boolean assignedObjectTabAvailable = deviceSecurityContext.hasShowAndroidIotPoliciesRight();
		assignedObjectTabAvailable &= CustomerUtils.isSmcAvailable(customer, systemProperties.isCentralUI());

		return assignedObjectTabAvailable;
	}

	public boolean checkAssignAndroidIotPolicy() {
		// Assigning is also refused while the device is in edit mode. The confirm step checks this
		// again.
		return deviceSecurityContext.hasAssignAndroidIotPoliciesRight() && userBean.isSmcAvailable() && !editMode;
	}

	protected void refreshInstalledAndroidIotApps() {
		LOGGER_SUB.debug("refreshInstalledAndroidIotApps()");
		try {
			// On failure the list keeps its previous value and a generic error message is shown.
			// Apps are selected by the status string "installed".
			installedAppsByUser = deviceService.listInstalledAppsByDeviceAndStatus(device.getDeviceId(),
					"installed");
		} catch (Exception ofe) {
			LOGGER_SUB.error("could not get list of installed apps for device " + device, ofe);
			facesContextService.displayErrorOccuredMessage();
		}
	}

	protected void refreshInstalledAndroidIotSystemApps() {
		LOGGER_SUB.debug("refreshInstalledAndroidIotSystemApps()");
		try {
			// Same as the user-app load, but uses the status "system"; a failure leaves
			// installedSystemApps unchanged.
			installedSystemApps = deviceService.listInstalledAppsByDeviceAndStatus(device.getDeviceId(),
					"system");
		} catch (Exception e) {
			LOGGER_SUB.error("could not get list of system apps for device " + device, e);
			facesContextService.displayErrorOccuredMessage();
		}
	}

	@Override
	protected Device createNewDevicePlatformSpecific() {
		LOGGER_SUB.debug("create new android iot device");
		// New devices created from this page are always tied to the Android IoT platform.
		return deviceService.create(OsPlatform.androidiot);
	}

	/**
	 * Show the select dialog for assigning an Android IoT policy.
	 */
	public void onAssignAndroidIotPolicy() {
		LOGGER_SUB.debug("onAssignAndroidIotPolicy()");
		try {
			List<AndroidIotPolicy> tmpProfiles = androidIotPolicyService.list();

			// Every policy in the list becomes one select item; if there are none, a warning is
			// shown and the dialog stays closed.
			dialogSelectableItems = tmpProfiles.stream().map(policy -> createSelectItemFromManagedObject(policy)).collect(Collectors.toList());

			if(dialogSelectableItems.isEmpty()) {
				facesContextService.addGlobalMessageToContext("general_no_policy_to_assign", FacesMessage.SEVERITY_WARN);
				return;
			}

			// Sorting comes before preselection, so the first item in sorted order is the default
			// choice.
			Collections.sort(dialogSelectableItems, new SelectItemComparator());
			dialogMessage = facesContextService.getLocalizedMessage("inv_devices_install_policy_confirm");
			// The confirm and close handlers are stored as method names, for the dialog to call
			// back by name.
			dialogConfirmMethod = "onAssignAndroidIotPolicyConfirmed";
			dialogCloseMethod = "onCloseDialog";
			// The value is kept as a string; the confirm step turns it back into a policy id with
			// Long.valueOf.
			dialogSelectedItem = dialogSelectableItems.get(0).getValue().toString();
			showSelectObjectDialog = true;
		} catch (Exception e) {
			facesContextService.displayErrorOccuredMessage();
			LOGGER_SUB.error("could not load android iot policies", e);
		}
	}

	public String onAssignAndroidIotPolicyConfirmed() {
		// The permission is checked again here, since the confirm request can arrive even when the
		// assign action is not offered.
		if (!checkAssignAndroidIotPolicy()) {
			logger.warn("user does not have permission to assign an android iot policy");
			deviceSecurityContext.rejectRequest();
			return "";
		}

		try {
			// Only this one device is sent. Its managed flag is passed along so the service can
			// treat managed and unmanaged devices differently.
			androidIotDeviceService.assignAndroidIotPolicyForDevices(Arrays.asList(device.getDeviceId()), Long.valueOf(dialogSelectedItem), isDeviceManaged());
		} catch (PersistenceOperationException e) {
			LOGGER_SUB.error("could not assign policy with id" + dialogSelectedItem + " for " + device, e);
			facesContextService.displayErrorOccuredMessage();
			return "";
		} finally {
			// The dialog is closed whether the assignment succeeds or fails.
			onCloseDialog();
		}

		// The result is the device page with tab=androidIotPolicies, the device id and
		// faces-redirect=true, so JSF redirects instead of forwarding.
		RequestUrlBuilder rub = getPlatformSpecificUrlBuilder();
		rub.addParameter("tab", "androidIotPolicies");
		rub.addParameter("id", String.valueOf(device.getDeviceId()));
		rub.addParameter("faces-redirect", "true");
		return rub.buildUrl();
	}

	@Override
	protected boolean checkViewOsMatch() {
		// The page rejects devices whose OS is not the Android IoT platform.
		return device.getOs().isAndroidIotPlatform();
	}

	@Override
	protected boolean isUserAllowedToCreatePlatform() {
		// Creating a device needs the Android IoT platform to be active for the user and the
		// create right.
		return userBean.isPlatformAndroidIotActive() && deviceSecurityContext.hasCreateRight();
	}

	public List<InstalledApp> getFilteredInstalledAppsByUser() {
		return filteredInstalledAppsByUser;
	}

	public void setFilteredInstalledAppsByUser(List<InstalledApp> filteredInstalledAppsByUser) {
		this.filteredInstalledAppsByUser = filteredInstalledAppsByUser;
	}

	public List<InstalledApp> getFilteredInstalledSystemApps() {
		return filteredInstalledSystemApps;
	}

	public void setFilteredInstalledSystemApps(List<InstalledApp> filteredInstalledSystemApps) {
		this.filteredInstalledSystemApps = filteredInstalledSystemApps;
	}

	public List<AssignedProfileContainer> getAssignedAndroidIotPolicies() {
		return assignedAndroidIotPolicies;
	}

	public List<InstalledApp> getInstalledAppsByUser() {
		return installedAppsByUser;
	}

	public List<InstalledApp> getInstalledSystemApps() {
		return installedSystemApps;
	}

	/**
	 * The tab calculator reads the tab parameter itself once the page's tab view is built, so the
	 * index is left open here and worked out on its first read.
	 */
	@Override
	protected void calculateActiveTabIndex(String tab) {
		activeDeviceTabIndex = null;
	}

	@Override
	public Integer getActiveDeviceTabIndex() {
		// The calculator is asked only while the index is null, so the result is cached for the
		// rest of the view.
		if (activeDeviceTabIndex == null) {
			activeDeviceTabIndex = getTabCalcutator().getActiveTabIndex();
		}
		return activeDeviceTabIndex;
	}

	protected TabCalculator<?> getTabCalcutator() {
		// A new calculator is built on each call. It is bound to the tab view's client id and to
		// the AndroidIotDeviceTab enum, which lists the tabs.
		return new TabCalculator<>("showDeviceForm:deviceModelTabView", AndroidIotDeviceTab.class);
	}
}
