/*
 * Backs the admin page that shows, creates and edits one device, and turns user actions on that
 * device into saves or queued device tasks. The @PostConstruct init reads the request parameters
 * new, id, edit and tab. It loads the customer, then the device, then the edit-mode data, and
 * redirects to the device list as soon as any step fails. Most actions take two requests: an onX
 * method fills the shared dialog fields and raises a flag, and the matching onXConfirmed method
 * checks a right through DeviceSecurityContext, calls DeviceService, clears the dialog through
 * onCloseDialog and returns a redirect URL. Subclasses supply the platform parts: the new Device,
 * platform display data, the phone number, the URL builder used for every redirect, and the active
 * tab. All state sits in instance fields shared between requests, so init must have loaded a
 * device before any action runs.
 */
package com.dalvavio.mobilecontrol.server.adminui.devices;

import com.dalvavio.mobilecontrol.server.adminui.comparators.SelectItemComparator;
import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;
import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.adminui.util.RequestUrlBuilder;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserService;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceOwner;
import com.dalvavio.mobilecontrol.server.device.DeviceProperty;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.device.EASState;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.device.NACState;
import com.dalvavio.mobilecontrol.server.device.SMEState;
import com.dalvavio.mobilecontrol.server.device.SSPState;
import com.dalvavio.mobilecontrol.server.device.complianceviolation.ComplianceViolation;
import com.dalvavio.mobilecontrol.server.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.device.installedcertificate.InstalledCertificate;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroupService;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NoMoreDevicesAllowedException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppService;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleService;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.DeviceLocationTools;
import com.dalvavio.mobilecontrol.server.transition.TransitionList;
import com.dalvavio.mobilecontrol.server.transition.TransitionUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.annotation.PostConstruct;
import javax.enterprise.event.Event;
import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;
import javax.inject.Inject;

import org.jboss.logging.Logger;

/**
 * Base class for the centralized data storage for device model manager.
 *
 */
public abstract class AbstractDeviceModelManager implements Serializable {
	private static final long serialVersionUID = -5250064728123928375L;

	/**
	 * Message key whose localized text replaces the value of every property listed in
	 * devicePropertiesShowStatusOnly; getDevicePropertyValueToShow applies it.
	 */
	static private final String DEVICE_PROPERTY_STATUS_ONLY_MSG_KEY = "inv_devices_deviceProperty_showStatusOnly";

	/**
	 * Method name stored in dialogCloseMethod by the confirm and select dialogs opened here; it
	 * names onCloseDialog.
	 */
	public static final String DIALOG_DEFAULT_CLOSE_METHOD = "onCloseDialog";

	protected static final String COLON_WHITESPACE = ": ";

	@Inject
	protected Logger logger;

	@Inject
	protected Event<ErrorEvent> errorEvents;

	@Inject
	protected SessionInformation sessionInfo;

	@Inject
	protected DeviceService deviceService;

	@Inject
	protected DeviceGroupService deviceGroupService;

	@Inject
	protected CustomerService customerService;

	@Inject
	protected MdmSystemConfiguration mdmSystemConfig;

	@Inject
	protected InternalUserService internalUserService;

	/**
	 * Read only through refreshDeviceInformation, to count open tasks for the device.
	 */
	@Inject
	private TransitionList transitionList;

	@Inject
	protected FacesContextService facesContextService;

	/**
	 * Source of the per-action right checks; whenever a guard fails, the request goes to
	 * rejectRequest on this object.
	 */
	@Inject
	protected DeviceSecurityContext deviceSecurityContext;

	@Inject
	protected TaskBundleService taskBundleService;

	@Inject
	protected AppService appService;

	/**
	 * Initialized in init with the customer and the loaded device, after both are set, and
	 * released in destroy.
	 */
	@Inject
	protected LdapUserAssignment ldapUserAssignment;

	@Inject
	protected UserBean userBean;

	/**
	 * Localized text for the config_profile_state_appNotManaged key, loaded once in init.
	 */
	protected String profileStateAppNotManaged;

	/*
	 * The device to work with / edit.
	 */
	protected Device device;

	/*
	 * cache of original device data to reset necessary device data
	 */
	protected Device deviceOriginal;

	/*
	 * The name of the device model, like "iPad 4".
	 */
	protected String deviceModelName;

	/**
	 * Taken from the edit request parameter, forced to true for a new device and set by
	 * onEditDevice. It decides whether getActiveComplianceSetName reads the form selection or the
	 * stored group, and it gates checkDeviceNameEditable.
	 */
	protected boolean editMode;

	/**
	 * Derived from the sse_app.enrolled property in initializeDeviceInformation. The check methods
	 * read that property again instead of using this field.
	 */
	protected boolean sseEnrolled;

	/**
	 * Parsed from sse_app.last_sync as epoch milliseconds; null when the property is missing or
	 * not made only of digits.
	 */
	protected Date lastSseSyncDate;

	protected boolean sswEnrolled;

	protected Date lastSswSyncDate;

	/**
	 * Built only in initializeEditMode, so it stays null in view mode.
	 */
	protected List<SelectItem> selectableDeviceOwnerItems;

	/**
	 * Group options in the order listDeviceGroups returns them; for a new device the first entry
	 * becomes the default selection.
	 */
	protected List<SelectItem> selectableDeviceGroupItems;

	/**
	 * Group id chosen in the form. The device's own group is replaced only in onSaveDevice, by
	 * loading this id, so changing the selection alone does not change the device.
	 */
	protected Long tmpSelectedDeviceGroupId;

	/*
	 * Index ot the active device nav_tab
	 */
	protected Integer activeDeviceTabIndex;

	/*
	 * Cache of compliance rule names.
	 */
	protected Map<Long, String> corporateComplianceRules;
	/**
	 * Both maps key a device group id to the name of that group's compliance criteria set, one map
	 * for corporate and one for employee devices. They are built in initializeEditMode, so the
	 * displayed name can follow the group picked in the form before it is saved.
	 */
	protected Map<Long, String> employeeComplianceRules;

	/*
	 * device properties reported by the device
	 */
	protected Map<String, String> clientDeviceProperties;

	/*
	 * device properties set by server, like enrolled app status etc.
	 */
	protected Map<String, String> serverDeviceProperties;

	/**
	 * Editable copy of the device's custom properties with their raw values, kept sorted. Edits
	 * land here and reach the device only in onSaveDevice.
	 */
	protected List<CustomDeviceProperty> customDeviceProperties;

	/**
	 * Filtered subset set from outside through its setter; refreshDeviceProperties resets it to
	 * null whenever the lists are rebuilt.
	 */
	protected List<CustomDeviceProperty> filteredCustomDeviceProperties;

	/**
	 * Filtered views of the server and client entries, set through setters and reset to null by
	 * refreshDeviceProperties, because they hold entries of the maps that method replaces.
	 */
	protected List<Map.Entry<String, String>> filteredServerDevicePropertyEntries;

	protected List<Map.Entry<String, String>> filteredClientDevicePropertyEntries;

	protected List<ComplianceViolation> filteredComplianceViolations;

	protected List<InstalledCertificate> filteredInstalledCertificates;

	// state of "add new custon property" dialog
	protected String tmpDevicePropertyKey;
	protected String tmpDevicePropertyValue;

	/**
	 * True when the property dialog adds a new key and false when it edits an existing one.
	 * onApplyCustomProperty uses it both to choose between add and update and to run the
	 * custom-key duplicate check only when adding.
	 */
	protected boolean addNewDeviceProperty;

	protected boolean showEditPropertyDialog;

	/**
	 * Keys whose values are masked on display; filled by initDevicePropertiesShowStatusOnly in
	 * init before any property list is built. The lookup is case sensitive, unlike the
	 * case-insensitive maps built from the same keys.
	 */
	protected Set<String> devicePropertiesShowStatusOnly;

	protected String serialNumber;

	/**
	 * Set through the subclass hook refreshPhoneNumberToShow or through its setter.
	 */
	protected String phoneNumberToShow;

	/**
	 * Starts at 0 and stays 0 for a new device, because refreshDeviceInformation runs only once
	 * the device has an id.
	 */
	protected Integer countOfOpenTasks = 0;

	/**
	 * Shared by every confirm and select dialog. Each opener overwrites these fields, so opening a
	 * second dialog replaces the settings of the first. dialogConfirmMethod and dialogCloseMethod
	 * hold method names as strings, so renaming an onXConfirmed method also means changing the
	 * string that names it. onCloseDialog resets them all except dialogNote and
	 * dialogMessageParameter.
	 */
	protected boolean showConfirmDialog;
	protected boolean showSelectObjectDialog;
	protected String dialogMessage;
	protected String dialogNote;
	protected String dialogMessageParameter;
	protected String dialogConfirmMethod;
	protected String dialogCloseMethod;
	protected List<SelectItem> dialogSelectableItems;
	/**
	 * The chosen option as a string. Confirm handlers parse it with Long.valueOf or an enum
	 * valueOf, so it must hold a managed object id or an exact enum constant name.
	 */
	protected String dialogSelectedItem;

	/**
	 * Loaded in initializeView from the session's customer id; the customer-wide flags below are
	 * derived from it once per view.
	 */
	protected Customer customer;

	/**
	 * Computed once in initializeView; checkModifyEasState requires it.
	 */
	protected boolean easAvailable;

	/**
	 * Computed once in initializeView; checkModifyNacState requires it.
	 */
	protected boolean nacAvailable;

	// state of "text message " dialog
	protected boolean showTextMessageDialog;
	protected String textMessage;

	/**
	 * From the customer property general.allowAdminLocate. Every locate action requires it in
	 * addition to the user's locate right.
	 */
	protected boolean locateForAdminAllowed;
	protected String deviceLocation;
	/**
	 * From the device property locateAllowed.
	 */
	protected boolean requestDeviceLocationAvailable;
	/**
	 * True only when the device has both a stored location and a location date.
	 */
	protected boolean deviceLocationAvailable;
	protected boolean showLocateDeviceDialog;
	protected Date locationDate;
	protected String locationLocationAccuracy;

	/**
	 * App chosen in onUninstallApp and kept for onUninstallAppConfirmed, which runs in a later
	 * request.
	 */
	protected InstalledApp tmpApp;

	/**
	 * True only for a saved device whose self-provisioning state is set and not yet finished;
	 * cleared after a successful finish.
	 */
	protected boolean sspToFinishedAvailable;

	/**
	 * Profile chosen in onDeleteInstalledProfile and kept for the confirm request.
	 */
	protected InstalledProfile tmpInstalledProfileToDelete;

	/**
	 * Runs once after injection. The order matters: the status-only keys must be known before
	 * properties are split, the customer must load before the device, and ldapUserAssignment and
	 * serialNumber need the loaded device. Each failure navigates to the device list and returns
	 * early, so the later fields stay unset.
	 */
	@PostConstruct
	public void init() {
		logger.debug("init()");

		profileStateAppNotManaged = facesContextService.getLocalizedMessage("config_profile_state_appNotManaged");
		// Must come before the device is loaded, because refreshDeviceProperties, reached through
		// loadDevice or createNewDevice, masks values using this set.
		initDevicePropertiesShowStatusOnly();

		// The customer loads first; its flags feed the check methods, and ldapUserAssignment.init
		// needs it.
		if (!initializeView()) {
			facesContextService.displayErrorOccuredMessage();
			facesContextService.navigateToPage("/content/devices/listDevices.xhtml");
			return;
		}

		// decide if we are in edit or show device mode
		if (facesContextService.getRequestParameterAsBoolean("new")) {
			// For example, a request with new=true on a page whose subclass refuses the platform
			// goes back to the list before any device is created.
			if (!isUserAllowedToCreatePlatform()) {
				logger.warn("user may not create a device of this page's platform");
				facesContextService.navigateToPage("/content/devices/listDevices.xhtml");
				return;
			}
			// A new device always starts in edit mode, whatever the edit parameter says.
			createNewDevice();
			editMode = true;
		} else {
			// When id is missing this can be null; loadDevice then passes it on to
			// deviceService.get, and any exception there shows a message and returns false.
			Long requestDeviceId = facesContextService.getRequestParameterAsLong("id");
			editMode = facesContextService.getRequestParameterAsBoolean("edit");
			// Short-circuit evaluation runs checkViewOsMatch only after a successful load, so an
			// override can read device.
			if (!loadDevice(requestDeviceId) || !checkViewOsMatch()) {
				facesContextService.navigateToPage("/content/devices/listDevices.xhtml");
				return;
			}
		}

		// Needs both the customer and the device, hence its place after both loads.
		ldapUserAssignment.init(customer, device);

		serialNumber = DeviceUtils.getSerialNumber(device);

		// Short-circuit evaluation skips initializeEditMode in view mode, so the owner and group
		// options and the snapshot exist only in edit mode.
		if (editMode && !initializeEditMode()) {
			facesContextService.displayErrorOccuredMessage();
			facesContextService.navigateToPage("/content/devices/listDevices.xhtml");
			return;
		}

		// select the tab given by the request parameter
		calculateActiveTabIndex(facesContextService.getRequestParameter("tab"));
	}

	/**
	 * Calls destroy on each injected service and on ldapUserAssignment in turn. The method carries
	 * no lifecycle annotation here, so it runs only when something calls it.
	 */
	protected void destroy() {
		deviceService.destroy();
		deviceGroupService.destroy();
		customerService.destroy();
		internalUserService.destroy();
		taskBundleService.destroy();
		appService.destroy();
		ldapUserAssignment.destroy();
	}

	/**
	 * Guards every render. A first request, not a postback, with neither id nor new=true has
	 * nothing to show and is sent to the list. Both checks run independently, because the method
	 * does not return after the first navigation.
	 */
	public void preRenderView() {
		// if not a postback make sure an id or new request parameter exists,
		// otherwise we don't know what to display.
		if (!facesContextService.getFacesContext().isPostback()
				&& facesContextService.getRequestParameterAsLong("id") == null
				&& !facesContextService.getRequestParameterAsBoolean("new")) {
			logger.warn("could not find device id or request new parameter in request parameters.");
			facesContextService.navigateToPage("/content/devices/listDevices.xhtml");
		}

		// An MTA user working inside the MTA account is always sent to the index page with an
		// error.
		if (sessionInfo.isMtaWorkingInMtaAccount()) {
			logger.error("only non mta accounts can have access to device model manager. Rejecting access.");
			facesContextService.displayErrorOccuredMessage();
			facesContextService.navigateToPage("/content/index.xhtml");
		}
	}

	/*
	 * Prepares the view. Returns false if the customer could not be loaded,
	 * otherwise true.
	 */
	protected boolean initializeView() {
		logger.debug("initializeView()");

		// Any exception while loading the customer, not only not-found, makes the view fail; init
		// then shows an error and redirects.
		try {
			customer = customerService.get(sessionInfo.getCustomerId());
		} catch (Exception e) {
			logger.error("could load customer with id " + sessionInfo.getCustomerId(), e);
			return false;
		}

		// Customer-level switches computed once per view; the check methods reuse these fields
		// instead of reading the customer again.
		locateForAdminAllowed = BooleanParser.isValueTrue(customer.getPropertyValue("general.allowAdminLocate"));
		// EAS availability depends on a property read from the MTA customer as well as on the
		// current customer and the system configuration.
		easAvailable = CustomerUtils.isEasProxy(customer,
				customerService.getCustomerPropertyValue(Customer.MTA_CUSTOMER_ID, "reap.cert.fingerprint.0"),
				mdmSystemConfig);
		nacAvailable = CustomerUtils.isNac(customer, mdmSystemConfig);
		return true;
	}

	/*
	 * This action prepared the view to work in edit mode. If all preparations
	 * succeeded true is returned otherwise false will be returned.
	 */
	protected boolean initializeEditMode() {
		logger.debug("prepareEditMode()");

		// The snapshot is taken before any form input is applied, so onSaveDevice can restore the
		// fields the user has no right to change.
		cacheOriginalDeviceData();

		// create the device owner combobox items
		selectableDeviceOwnerItems = new ArrayList<>(2);
		// Two fixed owner choices whose values are the DeviceOwner constants themselves.
		selectableDeviceOwnerItems.add(
				new SelectItem(DeviceOwner.corporate, facesContextService.getLocalizedMessage("inv_devices_deviceOwner_corporate")));
		selectableDeviceOwnerItems.add(
				new SelectItem(DeviceOwner.employee, facesContextService.getLocalizedMessage("inv_devices_deviceOwner_employee")));

		// create the device groups combobox items
		try {
			// All three collections are filled from the same group list in one pass. If listing
			// the groups or reading any group's criteria sets throws, the whole edit mode is
			// refused.
			List<DeviceGroup> deviceGroups = deviceGroupService.listDeviceGroups();
			selectableDeviceGroupItems = new ArrayList<>(deviceGroups.size());
			corporateComplianceRules = new HashMap<>(deviceGroups.size());
			employeeComplianceRules = new HashMap<>(deviceGroups.size());

			for (DeviceGroup dg : deviceGroups) {
				selectableDeviceGroupItems.add(new SelectItem(dg.getDeviceGroupId(), dg.getName()));
				// Each group needs both criteria sets; a missing one makes getName fail, which the
				// catch below turns into a false result.
				corporateComplianceRules.put(dg.getDeviceGroupId(), dg.getCorporateComplianceCriteriaSet().getName());
				employeeComplianceRules.put(dg.getDeviceGroupId(), dg.getEmployeeComplianceCriteriaSet().getName());
			}
		} catch (Exception e) {
			logger.error("could not initialize selectable device groups items", e);
			return false;
		}

		// if it is a new device, set some defaults
		if (device.getDeviceId() == null) {
			// New devices default to corporate ownership.
			device.setDeviceOwner(DeviceOwner.corporate);
			// Takes the first listed group. With an empty group list, get(0) throws
			// IndexOutOfBoundsException out of this method, because this line is outside the try.
			tmpSelectedDeviceGroupId = (Long) selectableDeviceGroupItems.get(0).getValue();
		} else {
			// An existing device starts with its current group selected.
			tmpSelectedDeviceGroupId = device.getDeviceGroup().getDeviceGroupId();
		}

		return true;
	}

	/*
	 * Initializes the device information, that should be shown.
	 */
	protected void initializeDeviceInformation() {
		// Called from both loadDevice and createNewDevice. It recomputes every derived display
		// field from the current device, so a reload replaces them all.
		logger.debug("initializeDeviceInformation()");

		refreshPhoneNumberToShow();
		refreshDeviceProperties();

		this.deviceModelName = Utilities.getDeviceModelNameWithUnresolvedModel(device);
		this.requestDeviceLocationAvailable = BooleanParser.isValueTrue(device.getPropertyValue("locateAllowed"));
		this.deviceLocationAvailable = DeviceLocationTools.getLocation(device) != null
				&& DeviceLocationTools.getLocationDate(device) != null;

		// The subclass hook runs after the model name and location flags are set, so it can read
		// them.
		initializePlatformSpecificDeviceInformation();

		// The enrollment flags and sync dates come from server properties under the fixed prefixes
		// sse_app. and ssw_app.
		this.sseEnrolled = BooleanParser.isValueTrue(device.getPropertyValue("sse_app.enrolled"));
		this.lastSseSyncDate = parseDateOutOfPropertyValue("sse_app.last_sync");
		this.sswEnrolled = BooleanParser.isValueTrue(device.getPropertyValue("ssw_app.enrolled"));
		this.lastSswSyncDate = parseDateOutOfPropertyValue("ssw_app.last_sync");

		this.sspToFinishedAvailable = false;
		// Offered only for a saved device whose self-provisioning state exists and is not
		// finished; for example, a new unsaved device never gets the option.
		if (device.getSspState() != null && !SSPState.SELFPROVISIONING_FINISHED.equals(device.getSspState())
				&& device.getDeviceId() != null) {
			this.sspToFinishedAvailable = true;
		}

		if (device.getDeviceId() != null) {
			// if device is already persisted in the database, query device
			// informations such as installed apps, open tasks and so on
			refreshDeviceInformation();
		}
	}

	/**
	 * Initializes the set of device property keys that should only show the status but not the value.
	 */
	protected void initDevicePropertiesShowStatusOnly() {

		this.devicePropertiesShowStatusOnly = new HashSet<>();

		// The configured value is a semicolon-separated list. 'a;b;;c' yields {a, b, c}, because
		// StringTokenizer skips empty tokens. Tokens are not trimmed, so ' b' stays distinct from
		// 'b'.
		StringTokenizer stringTokenizer = new StringTokenizer(this.mdmSystemConfig.getGuiDevicePropertyKeysShowStatusOnly(), ";");
		while (stringTokenizer.hasMoreTokens()) {
			devicePropertiesShowStatusOnly.add(stringTokenizer.nextToken());
		}
	}

	/**
	 * changes to the device which are only allowed by global security settings will be reset to reloaded
	 * device.
	 */
	protected void cacheOriginalDeviceData() {
		logger.debug("prepareOriginalDevice()");

		// Copies into a fresh Device exactly the six fields that onSaveDevice can restore: name,
		// description, phone number, email, group and owner.
		this.deviceOriginal = new Device();

		deviceOriginal.setName(device.getName());
		deviceOriginal.setDescription(device.getDescription());
		deviceOriginal.setPhonenumber(device.getPhonenumber());
		deviceOriginal.setEmail(device.getEmail());
		deviceOriginal.setDeviceGroup(device.getDeviceGroup());
		deviceOriginal.setDeviceOwner(device.getDeviceOwner());

	}

	/**
	 * Method to get a device property value to show to the user on GUI.<br><br>
	 *
	 * For property keys specified via {@link #initDevicePropertiesShowStatusOnly()} only a status text
	 * is shown instead of the value.
	 *
	 * @param propertyKey   is the key of the device property.
	 * @param propertyValue is the device property value.
	 * @return The localized status text or the raw property value.
	 */
	public String getDevicePropertyValueToShow(String propertyKey, String propertyValue) {

		// Example: if the configuration lists imei, a property imei=123 shows the localized status
		// text instead of 123. The match is exact and case sensitive.
		if (devicePropertiesShowStatusOnly.contains(propertyKey)) {
			return facesContextService.getLocalizedMessage(DEVICE_PROPERTY_STATUS_ONLY_MSG_KEY);
		} else {
			return propertyValue;
		}
	}

	/*
	 * separate method to activate the refresh of the device properties pull
	 * down. needed for example if a new device property is set.
	 */
	protected void refreshDeviceProperties() {
		logger.debug("refreshDeviceProperties()");

		// New collections are built on every call, so references the page held to the old ones
		// stop reflecting the device.
		customDeviceProperties = new ArrayList<>();
		// Both maps order keys without regard to case, so 'Model' and 'model' share one slot and
		// the entry processed last wins.
		serverDeviceProperties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		clientDeviceProperties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		if (!device.getDeviceProperties().isEmpty()) {
			for (DeviceProperty devProp : device.getDeviceProperties().values()) {
				// Properties split by type: device-reported ones go to the client map, custom ones
				// to the editable list, and every other type to the server map. Only client and
				// server values pass through masking; custom values keep their raw value so they
				// can be edited.
				if (DevicePropertyType.device.equals(devProp.getType())) {
					clientDeviceProperties.put(devProp.getPropertyKey(),
							getDevicePropertyValueToShow(devProp.getPropertyKey(), devProp.getValue()));
				} else if (DevicePropertyType.custom.equals(devProp.getType())) {
					customDeviceProperties.add(new CustomDeviceProperty(devProp.getPropertyKey(), devProp.getValue()));
				} else {
					serverDeviceProperties.put(devProp.getPropertyKey(),
							getDevicePropertyValueToShow(devProp.getPropertyKey(), devProp.getValue()));
				}
			}
		}

		// The filters are cleared because they refer to entries of the collections just replaced.
		filteredCustomDeviceProperties = null;
		filteredServerDevicePropertyEntries = null;
		filteredClientDevicePropertyEntries = null;

		// Sorted by the natural order of CustomDeviceProperty, the same order
		// onApplyCustomProperty restores after adding.
		Collections.sort(customDeviceProperties);
	}

	protected void createNewDevice() {
		logger.debug("createNewDevice()");

		// device must be assigned before initializeDeviceInformation, which reads it throughout.
		device = createNewDevicePlatformSpecific();
		initializeDeviceInformation();
	}

	public String onEditDevice() {
		// Reloads from the database first, so any unsaved change in the current view is dropped
		// before edit mode starts.
		if (!loadDevice(device.getDeviceId())) {
			return "/content/devices/listDevices.xhtml";
		}

		if (!initializeEditMode()) {
			facesContextService.displayErrorOccuredMessage();
			return "/content/devices/listDevices.xhtml";
		}

		editMode = true;
		// An empty outcome keeps the user on the current page.
		return "";
	}

	/*
	 * loads a devices with the given id and sets it. shows a message and
	 * returns false if something went wrong.
	 */
	protected boolean loadDevice(Long deviceId) {
		logger.debug("loadDevice()");

		try {
			// If get throws, device keeps its previous value. If initializeDeviceInformation
			// throws instead, the new device stays assigned while only part of its display fields
			// have been refreshed.
			device = deviceService.get(deviceId);
			initializeDeviceInformation();
			return true;
		} catch (ObjectNotFoundException onf) {
			logger.warn("could not find device with id " + deviceId, onf);
			facesContextService.displayCouldNotFindMessage();
		} catch (Exception e) {
			logger.error("could not find device with id " + deviceId + " - database error", e);
			facesContextService.displayErrorOccuredMessage();
		}
		return false;
	}

	public String onSaveDevice() {
		logger.debug("onSaveDevice()");

		// Validation runs before the right checks; invalid input adds component errors and keeps
		// the user on the page.
		if (!validateInput()) {
			return "";
		}

		// Create and update need different rights, chosen by whether the device has an id yet.
		if (isNewDevice() && !deviceSecurityContext.hasCreateRight()) {
			logger.warn("reject create new device request because user does not have permission to create a new device");
			deviceSecurityContext.rejectRequest();
			return "";
		}

		if (!isNewDevice() && !deviceSecurityContext.hasUpdateRight()) {
			logger.warn("reject update device request because user does not have permission to update a device");
			deviceSecurityContext.rejectRequest();
			return "";
		}
		
		// For an existing device, each field the user may not change is restored from the snapshot
		// taken in initializeEditMode, so a value submitted for it is discarded.
		if (!isNewDevice()) {
			//secure values which could not be changed by global security policy
			if (!checkDeviceNameEditable()) {
				// Name editability also needs editMode, through checkDeviceNameEditable.
				device.setName(deviceOriginal.getName());
			}
			if (!deviceSecurityContext.hasUpdateDescriptionRight()) {
				device.setDescription(deviceOriginal.getDescription());
			}
			if (!deviceSecurityContext.hasUpdatePhoneNumberRight()) {
				device.setPhonenumber(deviceOriginal.getPhonenumber());
			}
			if (!deviceSecurityContext.hasUpdateEmailAddressRight()) {
				device.setEmail(deviceOriginal.getEmail());
			}
			if (!deviceSecurityContext.hasUpdateDeviceGroupRight()) {
				device.setDeviceGroup(deviceOriginal.getDeviceGroup());
				// The selection is reset as well, because the group actually saved is loaded
				// further down from tmpSelectedDeviceGroupId.
				tmpSelectedDeviceGroupId = deviceOriginal.getDeviceGroup().getDeviceGroupId();
			}
			if (!deviceSecurityContext.hasUpdateDeviceOwnerRight()) {
				device.setDeviceOwner(deviceOriginal.getDeviceOwner());
			}
		}

		/*
		 * copy one by one to preserve the server and device property keys
		 */
		for (Map.Entry<String, DeviceProperty> propertyEntry : new ArrayList<>(device.getDeviceProperties().entrySet())) {
			// The loop walks a copy of the entry set because removeProperty changes the map. A
			// custom property is removed when no entry of customDeviceProperties is equal to one
			// built from its stored key and value, using CustomDeviceProperty's own equality.
			if (DevicePropertyType.custom.equals(propertyEntry.getValue().getType())
					&& !customDeviceProperties.contains(
							new CustomDeviceProperty(propertyEntry.getKey(), propertyEntry.getValue().getValue()))) {
				device.removeProperty(propertyEntry.getKey());
			}
		}

		// Every custom property still in the list is then written back with type custom, which
		// adds new keys and updates changed values.
		for (CustomDeviceProperty property : customDeviceProperties) {
			device.setProperty(property.getKey(), property.getValue(), DevicePropertyType.custom);
		}

		try {
			// The group is loaded fresh by id. A failure aborts before saving, with the property
			// changes already applied to the in-memory device.
			DeviceGroup selectedDeviceGroup = deviceGroupService.get(tmpSelectedDeviceGroupId);
			device.setDeviceGroup(selectedDeviceGroup);
		} catch (Exception e) {
			logger.error("could not load device group with id " + tmpSelectedDeviceGroupId, e);
			facesContextService.displayErrorOccuredMessage();
			return "";
		}

		try {
			deviceService.save(device);
			facesContextService.addGlobalMessageToContext("general_modifications_saved", FacesMessage.SEVERITY_INFO);
		} catch (ObjectNotFoundException e) {
			logger.warn("could not save device with id " + device.getDeviceId(), e);
			facesContextService.displayCouldNotFindMessage();
			return "/content/devices/listDevices.xhtml";
		} catch (NoMoreDevicesAllowedException e) {
			logger.warn("could not save " + device + ", no more devices allowed");
			facesContextService.addGlobalMessageToContext("errordescr_server_license_maximum_reached",
					FacesMessage.SEVERITY_WARN);
			return "";
		} catch (Exception e) {
			logger.error("could not save " + device, e);
			facesContextService.displayErrorOccuredMessage();
			return "";
		}

		// On success it redirects to the device's platform page with its id; no edit parameter is
		// added, so the page opens in view mode.
		final RequestUrlBuilder rub = getPlatformSpecificUrlBuilder();
		rub.addParameter("id", String.valueOf(device.getDeviceId()));
		rub.addParameter("faces-redirect", "true");

		return rub.buildUrl();
	}

	public String onCancel() {
		logger.debug("onCancel()");
		// Drops the device and redirects to the list, discarding any unsaved change.
		this.device = null;
		return "/content/devices/listDevices.xhtml?faces-redirect=true";
	}

	public String onSwitchToEditMode() {
		logger.debug("onSwitchToEditMode()");

		// Redirects with edit=true instead of setting editMode directly, so the page is opened
		// again with the edit parameter that init reads.
		final RequestUrlBuilder rub = getPlatformSpecificUrlBuilder();
		rub.addParameter("id", String.valueOf(device.getDeviceId()));
		rub.addParameter("edit", "true");
		rub.addParameter("faces-redirect", "true");

		return rub.buildUrl();
	}

	/**
	 * URL of the device page opened on the task tab, returned after each action that creates a
	 * task.
	 */
	protected String requestTasksUrl() {
		final RequestUrlBuilder rub = getPlatformSpecificUrlBuilder();
		rub.addParameter("tab", "task");
		rub.addParameter("id", String.valueOf(device.getDeviceId()));
		rub.addParameter("faces-redirect", "true");

		return rub.buildUrl();
	}

	/**
	 * Each checkX method pairs a user right with a condition on the device. Several confirm
	 * handlers call them again as their guard, so changing a check changes both the offer and the
	 * action.
	 */
	public boolean checkSyncDeviceNow() {
		return deviceSecurityContext.hasSyncRight()
				&& DeviceUtils.isSyncAvailable(device);
	}

	/**
	 * Allowed when there is either a stored location to show or the device permits a location
	 * request.
	 */
	public boolean checkLocateDevice() {
		return deviceSecurityContext.hasLocateRight()
				&& locateForAdminAllowed
				&& (this.deviceLocationAvailable || this.requestDeviceLocationAvailable);
	}

	public boolean checkSendTextMessageToDevice() {
		return deviceSecurityContext.hasTextSmsCreateRight()
				&& DeviceUtils.isSendMessageAvailable(device);
	}

	/**
	 * The dalvavio container feature is always disabled here.
	 */
	public boolean hasSswFeature(){
		return false;
	}

	/**
	 * True when either container app, ssw or sse, reports enrolled.
	 */
	public boolean checkResetSswPassword() {
		return deviceSecurityContext.hasResetSswPasswordRight()
				&& ( BooleanParser.isValueTrue(device.getPropertyValue("ssw_app.enrolled")) ||  BooleanParser.isValueTrue(device.getPropertyValue("sse_app.enrolled")) );
	}

	public boolean checkDecommissionDalvavioContainer(){
		if (!deviceSecurityContext.hasUserSufficientRights("DEVICE_DECOMMISSION_DALVAVIO_CONTAINER")) {
			return false;
		}
		// Enrollment of either app is enough.
		if(DeviceUtils.isSseAppEnrolled(device) || DeviceUtils.isSswAppEnrolled(device)){
			return true;
		}

		// Otherwise looks for a container configuration among the assigned objects. An entry with
		// nothing assigned counts when its active entries include 'sse config profile' or 'ssw
		// config profile'. An assigned object counts when ManagedObjectUtils reports an sse or ssw
		// container config in it.
		for (AssignedObject assignedObject : device.getAssignedObjects()) {
			if(assignedObject.getAssigned()==null && assignedObject.getActiveAssignedObjects()!=null && (assignedObject.getActiveAssignedObjects().get("sse config profile") != null || assignedObject.getActiveAssignedObjects().get("ssw config profile") != null)){
				return true;
			}
			// Entries with nothing assigned are skipped before the ManagedObjectUtils checks,
			// which receive the assigned object.
			if (assignedObject.getAssigned() == null) {
				continue;
			}
			if (ManagedObjectUtils.containsDalvavioContainerSseConfig(assignedObject.getAssigned())) {
				return true;
			} else if (ManagedObjectUtils.containsDalvavioContainerSswConfig(assignedObject.getAssigned())) {
				return true;
			}
		}

		return false;
	}

	public boolean checkModifyEasState() {
		return deviceSecurityContext.hasModifyEasPermissionRight()
				&& easAvailable;
	}

	public boolean checkModifyNacState() {
		return deviceSecurityContext.hasUpdateNacStateRight() && nacAvailable;
	}

	public boolean checkModifyDalvavioContainerAccessState(){
		return deviceSecurityContext.hasModifySmeAutoLockRight()
				&& ( BooleanParser.isValueTrue(device.getPropertyValue("ssw_app.enrolled")) ||  BooleanParser.isValueTrue(device.getPropertyValue("sse_app.enrolled")) );
	}

	/**
	 * Needs a saved device that is not already unmanaged.
	 */
	public boolean checkSetDeviceToUnmanaged() {
		return deviceSecurityContext.hasResetLoginDataRight() && device.getDeviceId()!=null &&
				device.getManagedState()!= ManagedState.notManaged;
	}

	/**
	 * Uses the flag computed at load time rather than reading the device state again.
	 */
	public boolean checkSspStateToFinish(){
		return deviceSecurityContext.hasUpdateRight() && this.sspToFinishedAvailable;
	}

	public boolean checkLockDevice() {
		return deviceSecurityContext.hasLockRight()
				&& DeviceUtils.isLockDeviceWithCurrentCodeAvailable(device);
	}

	public boolean checkRemoveLockCode() {
		return deviceSecurityContext.hasLockRight()
				&& DeviceUtils.isRemoveLockCodeAvailabale(device);
	}

	/**
	 * Always false in this class, so onDeleteInstalledProfileConfirmed rejects every request
	 * unless a subclass overrides it.
	 */
	public boolean checkDeleteInstalledProfile(final InstalledProfile installedProfile){
		return false;
	}

	/**
	 * Used both for display and by onSaveDevice, where false restores the original name.
	 */
	public boolean checkDeviceNameEditable(){
		return editMode
				&& deviceSecurityContext.hasUpdateNameRight();
	}

	/**
	 * Only managed iOS and Windows Phone devices qualify.
	 */
	public boolean checkReconfigureSmcApp(){
		return deviceSecurityContext.hasReconfigureSmcAppRight() &&
				isDeviceManaged()
				&& (OsPlatform.ios.equals(device.getOs().getPlatform()) || OsPlatform.windowsphone.equals(device.getOs().getPlatform()));
	}

	/*
	 * A device must have a name and an email address. A hint is added to the
	 * context, if input is not valid.
	 */
	protected boolean validateInput() {
		// Checks both fields before returning, so both errors can show at once.
		boolean result = true;
		if (device.getName() == null || device.getName().isEmpty()) {
			facesContextService.addErrorToComponent("showDeviceForm:deviceName", "javax.faces.component.UIInput.REQUIRED");
			result = false;
		}
		if (device.getEmail() == null || device.getEmail().isEmpty()) {
			facesContextService.addErrorToComponent("showDeviceForm:deviceEmailAddress", "javax.faces.component.UIInput.REQUIRED");
			result = false;
		}

		return result;
	}

	/**
	 * Refreshes information about the current active device being worked on.
	 */
	public void refreshDeviceInformation() {
		// refresh the number of open tasks
		this.countOfOpenTasks = transitionList.countTransitionsByDeviceAndStatusWhichAreNotPartOfATaskbundle(
				device,
				TransitionUtils.OPEN_TRANSITION_STATES);
	}

	public String onLocateDeviceConfirmed() {
		logger.debug("onLocateDeviceConfirmed()");

		// Same guard as checkLocateDevice but without the availability condition.
		if (!deviceSecurityContext.hasLocateRight() || !locateForAdminAllowed) {
			logger.warn("user does not have permission to locate a device");
			deviceSecurityContext.rejectRequest();
			return "";
		}

		// The dialog is closed before the request, so it is closed even if creating the task
		// fails.
		onCloseLocateDeviceDialog();

		try {
			deviceService.locateDeviceNow(device.getDeviceId());
			facesContextService.displayGeneralTaskCreatedMessage();
		} catch (PersistenceOperationException e) {
			facesContextService.displayErrorOccuredMessage();
			logger.error("could not create locate transisition for " + device, e);
			return "";
		}

		return requestTasksUrl();
	}

	public void onLocateDevice() {
		logger.debug("onLocateDevice()");

		if (!deviceSecurityContext.hasLocateRight() || !locateForAdminAllowed) {
			logger.warn("user does not have permission to show device location.");
			deviceSecurityContext.rejectRequest();
			return;
		}

		// Copies the stored date and accuracy into fields for the locate dialog, which opens
		// without any server request.
		locationDate = DeviceLocationTools.getLocationDate(device);
		locationLocationAccuracy = DeviceLocationTools.getLocationAccuracy(device);
		showLocateDeviceDialog = true;
	}

	public void onShowDeviceLocation() {
		logger.debug("onShowDeviceLocation()");

		if (!deviceSecurityContext.hasLocateRight() || !locateForAdminAllowed) {
			logger.warn("user does not have permission to show device location.");
			deviceSecurityContext.rejectRequest();
			return;
		}

		onCloseLocateDeviceDialog();

		// Redirects the browser to a map URL built from the stored location. A null URL means none
		// could be built and shows the general error; the method returns nothing in either case.
		String locationUrlToGMaps = DeviceLocationTools.getUrlForLocation(device);
		if (locationUrlToGMaps != null) {
			try {
				facesContextService.getFacesContext().getExternalContext().redirect(locationUrlToGMaps);
			} catch (IOException e) {
				facesContextService.displayErrorOccuredMessage();
				logger.error("redirect to google-maps failed for " + device + " with URL " + locationUrlToGMaps, e);
			}
		} else {
			facesContextService.displayErrorOccuredMessage();
			logger.error("redirect to google-maps failed for " + device + ", because URL could not be generated");
		}
	}

	/*
	 * Redirects the user to device group container page.
	 */
	public String onShowDeviceGroup() {
		logger.debug("onShowDeviceGroup()");

		if (!deviceSecurityContext.hasShowDeviceGroupRight()) {
			logger.warn("user does not have permission to show device group.");
			deviceSecurityContext.rejectRequest();
			return "";
		}

		return "/content/devicegroups/showDeviceGroup.xhtml?faces-redirect=true";
	}

	public String onShowComplianceCriteriaSet() {
		logger.debug("onShowComplianceCriteriaSet()");

		if (!deviceSecurityContext.hasComplianceCriteriaShowRight()) {
			logger.warn("user does not have permission to show compliance criteria set.");
			deviceSecurityContext.rejectRequest();
			return "";
		}

		// Passes the criteria set id through the session, not the URL. It always uses the group's
		// corporate set, whatever the device owner.
		sessionInfo.setComplianceCriteriaSetId(device.getDeviceGroup().getCorporateComplianceCriteriaSet().getComplianceCriteriaSetId());

		return "/content/compliance/showComplianceCriteriaSetContainer.xhtml?faces-redirect=true";
	}

	public void onCloseLocateDeviceDialog() {
		logger.debug("onCloseLocateDeviceDialog");
		showLocateDeviceDialog = false;
	}

	public String onTransferTaskBundleConfirmed() {
		logger.debug("onTransferTaskBundleConfirmed()");

		if (!deviceSecurityContext.hasTransferTaskBundleRight()) {
			logger.warn("user does not have permission to transfer a task bundle");
			deviceSecurityContext.rejectRequest();
			return "";
		}

		try {
			// dialogSelectedItem holds the id string set by createSelectItemFromManagedObject. A
			// non-numeric or null value makes Long.valueOf throw, and the catch below reports it.
			Long selectedId = Long.valueOf(dialogSelectedItem);
			deviceService.transferTaskBundleForSingleDevice(device.getDeviceId(), selectedId);
			facesContextService.displayGeneralTaskCreatedMessage();
		} catch (Exception e) {
			logger.error("could not transfer taskbundle with id " + dialogSelectedItem + " for " + device, e);
			facesContextService.displayErrorOccuredMessage();
			return "";
		} finally {
			// The finally block closes the dialog on success and on failure alike.
			onCloseDialog();
		}

		return requestTasksUrl();
	}

	public void onTransferTaskBundle() {
		logger.debug("onTransferTaskBundle()");

		try {
			// Only bundles of the device's platform are offered.
			List<TaskBundle> tmpBundles = taskBundleService.list(device.getOs().getPlatform());
			dialogSelectableItems = new ArrayList<>(tmpBundles.size());

			for (ManagedObject mo : tmpBundles) {
				dialogSelectableItems.add(createSelectItemFromManagedObject(mo));
			}

			if (dialogSelectableItems.isEmpty()) {
				// no task bundles found, don't display a dialog, but a hint
				facesContextService.addGlobalMessageToContext("general_no_taskbundle_found", FacesMessage.SEVERITY_WARN);
				return;
			}

			// Preselects the first bundle, so the confirm request has a value even if the user
			// picks nothing.
			dialogSelectedItem = String.valueOf(dialogSelectableItems.get(0).getValue());
			showSelectObjectDialog = true;
			dialogCloseMethod = DIALOG_DEFAULT_CLOSE_METHOD;
			dialogMessage = facesContextService.getLocalizedMessage("inv_devices_transferTaskbundle_confirm");
			dialogConfirmMethod = "onTransferTaskBundleConfirmed";
		} catch (Exception e) {
			facesContextService.displayErrorOccuredMessage();
			logger.error("could not load task bundles", e);
		}
	}

	/*
	 * open the send text message dialog
	 */
	public void onSendTextMessageToDevice() {
		logger.debug("onSendTextMessageToDevice()");

		showTextMessageDialog = true;
		textMessage = "";
	}

	public void onTextMessageDialogCanceled() {
		logger.debug("onTextMessageDialogCanceled()");
		showTextMessageDialog = false;
		textMessage = "";
	}

	/*
	 * The user confirmed the send text message dialog, by clicking on send
	 * button. Closes the dialog and redirects to device tasks page
	 */
	public String onTextMessageDialogConfirmed() {
		logger.debug("onTextMessageDialogConfirmed()");

		// Repeats the check that decides whether the action is offered, so the same rule holds
		// when the request arrives.
		if (!checkSendTextMessageToDevice()) {
			deviceSecurityContext.rejectRequest();
			return "";
		}

		// Empty or null text keeps the dialog open and puts a minimum-length error on the
		// textarea.
		if (textMessage == null || textMessage.isEmpty()) {
			facesContextService.addErrorToComponent("showDeviceForm:textMessageTextarea", "javax.faces.validator.LengthValidator.MINIMUM");
			return "";
		}

		// The dialog closes before sending; on failure it stays closed and only the error shows.
		showTextMessageDialog = false;
		try {
			deviceService.sendTextMessageToDevice(device.getDeviceId(), textMessage);
			facesContextService.displayGeneralTaskCreatedMessage();
		} catch (Exception e) {
			facesContextService.displayErrorOccuredMessage();
			logger.error("could not sync device with id: " + device.getDeviceId(), e);
			return "";
		}

		return requestTasksUrl();
	}

	/**
	 * Trigger sync for the device.
	 */
	public String onSyncDeviceNow() {
		logger.debug("onSyncDeviceNow()");

		// Reuses checkSyncDeviceNow as the guard, so both the right and the device's sync
		// availability must hold.
		if (!checkSyncDeviceNow()) {
			deviceSecurityContext.rejectRequest();
			return "";
		}

		// create sync transition for it
		try {
			deviceService.syncDeviceNow(device.getDeviceId());

			facesContextService.displayGeneralTaskCreatedMessage();
		} catch (PersistenceOperationException e) {
			facesContextService.displayErrorOccuredMessage();
			logger.error("could not sync device with id: " + device.getDeviceId(), e);
			return "";
		}

		return requestTasksUrl();
	}

	public void onEnrollDeviceNow() {
		logger.debug("onEnrollDeviceNow()");

		// Opening the dialog needs no right; the right is checked when the confirm request
		// arrives.
		showConfirmDialog = true;
		dialogMessage = facesContextService.getLocalizedMessage("inv_devices_enroll_confirm");
		dialogCloseMethod = DIALOG_DEFAULT_CLOSE_METHOD;
		dialogConfirmMethod = "onEnrollDeviceNowConfirmed";
	}

	public String onEnrollDeviceNowConfirmed() {
		logger.debug("onEnrollDeviceNowConfirmed()");

		// Refused for a device that is already managed, as well as for a user without the right.
		if (!deviceSecurityContext.hasEnrollRight() || isDeviceManaged()) {
			logger.warn("user does not have permission to enroll device");
			deviceSecurityContext.rejectRequest();
			return "";
		}

		// The builder is created before the try, so both outcomes redirect to the device page;
		// only success adds tab=task.
		final RequestUrlBuilder rub = getPlatformSpecificUrlBuilder();
		try {
			// The server property is set and saved before enrollment starts, so enrollDeviceNow
			// runs on a stored device that already has it.
			device.setProperty("RCS_MCC", "EMAIL_HREF", DevicePropertyType.server);
			deviceService.save(device);
			deviceService.enrollDeviceNow(device.getDeviceId());
			facesContextService.displayGeneralTaskCreatedMessage();
			rub.addParameter("tab", "task");
		} catch (PersistenceOperationException | OperationFailedException | NoMoreDevicesAllowedException e) {
			facesContextService.displayErrorOccuredMessage();
			logger.error("could not enroll " + device, e);
		} finally {
			onCloseDialog();
		}

		rub.addParameter("id", String.valueOf(device.getDeviceId()));
		rub.addParameter("faces-redirect", "true");

		return rub.buildUrl();
	}

	/*
	 * resets the new custom property data and gets rid of the edit custom
	 * property dialog
	 */
	public void onCancelEditCustomProperty() {
		logger.debug("onCancelEditCustomProperty()");

		showEditPropertyDialog = false;
		tmpDevicePropertyKey = null;
		tmpDevicePropertyValue = null;
	}

	/*
	 * shows the edit dialog for a new custom property
	 */
	public void onNewCustomProperty() {
		logger.debug("onNewCustomProperty()");
		showEditPropertyDialog = true;
		addNewDeviceProperty = true;
		tmpDevicePropertyKey = "";
		tmpDevicePropertyValue = "";
	}

	/**
	 * Show device property value editor dialog for editable custom device properties.
	 *
	 * @param propertyKey the custom device property key.
	 */
	public void onEditCustomProperty(final String propertyKey) {
		logger.debug("onEditCustomProperty()");
		showEditPropertyDialog = true;
		addNewDeviceProperty = false;

		// Looks up the key without regard to case. If none matches, the dialog fields keep
		// whatever values they held before.
		for (CustomDeviceProperty prop : customDeviceProperties) {
			if (propertyKey.equalsIgnoreCase(prop.getKey())) {
				tmpDevicePropertyKey = prop.getKey();
				tmpDevicePropertyValue = prop.getValue();
				break;
			}
		}
	}

	/**
	 * Show confirmation dialog to delete custom device property.
	 *
	 * @param propertyKey the custom device property key.
	 */
	public void onDeleteCustomProperty(final String propertyKey) {
		logger.debug("onDeleteCustomProperty()");
		// The key is kept in a field because the confirm request does not carry it.
		tmpDevicePropertyKey = propertyKey;

		showConfirmDialog = true;
		dialogConfirmMethod = "onDeleteCustomPropertyConfirmed";
		dialogCloseMethod = DIALOG_DEFAULT_CLOSE_METHOD;
		dialogMessage = facesContextService.getLocalizedMessage("inv_devices_deleteProperty");
		dialogMessageParameter = tmpDevicePropertyKey;
	}

	/**
	 * Delete a custom device property.
	 */
	public void onDeleteCustomPropertyConfirmed() {
		if (!deviceSecurityContext.hasUpdateCustomPropertiesRight()) {
			deviceSecurityContext.rejectRequest();
			return;
		}

		// Removes by equality with a probe whose value is empty, so the entry removed is whichever
		// CustomDeviceProperty.equals considers equal. Only the in-memory list changes; the device
		// loses the property when onSaveDevice drops custom entries missing from the list.
		customDeviceProperties.remove(new CustomDeviceProperty(tmpDevicePropertyKey, ""));
		tmpDevicePropertyKey = null;
		facesContextService.addGlobalMessageToContext("new_value_set_please_save", FacesMessage.SEVERITY_INFO);
		//close confirm dialog
		onCloseDialog();
	}

	/*
	 * puts the custom property that was set on the dialog to the list of
	 * customDeviceProperties
	 */
	public void onApplyCustomProperty() {
		logger.debug("onApplyCustomProperty()");

		if (!deviceSecurityContext.hasUpdateCustomPropertiesRight()) {
			deviceSecurityContext.rejectRequest();
			return;
		}

		// validate input, that the key of a new device property does not exist
		boolean duplicate = clientDeviceProperties.containsKey(tmpDevicePropertyKey);
		// A key already used by a client or server property is a duplicate, and those maps ignore
		// case. Against custom properties the check applies only when adding, so saving an
		// existing key in edit mode is not flagged.
		duplicate |= serverDeviceProperties.containsKey(tmpDevicePropertyKey);
		duplicate |= customDeviceProperties.contains(new CustomDeviceProperty(tmpDevicePropertyKey, tmpDevicePropertyValue))
				&& addNewDeviceProperty;

		if (duplicate) {
			facesContextService.addErrorToComponent("showDeviceForm:deviceModelTabView:customPropertyName", "propertykey_duplicate");
		} else {
			// Adding appends and sorts again; editing sets the value of the first entry whose key
			// matches without regard to case.
			if (addNewDeviceProperty) {
				customDeviceProperties.add(new CustomDeviceProperty(tmpDevicePropertyKey, tmpDevicePropertyValue));
				Collections.sort(customDeviceProperties);
			} else {
				for (CustomDeviceProperty prop : customDeviceProperties) {
					if (tmpDevicePropertyKey.equalsIgnoreCase(prop.getKey())) {
						prop.setValue(tmpDevicePropertyValue);
						break;
					}
				}
			}

			// The change stays in memory until the device is saved, which the info message asks
			// for.
			facesContextService.addGlobalMessageToContext("new_value_set_please_save", FacesMessage.SEVERITY_INFO);
			showEditPropertyDialog = false;
			tmpDevicePropertyKey = null;
			tmpDevicePropertyValue = null;
		}
	}

	public void onDeleteDevice() {
		logger.debug("onDeleteDevice()");
		dialogMessage = facesContextService.getLocalizedMessage("inv_devices_deleteDevice");
		dialogConfirmMethod = "onDeleteDeviceConfirmed";
		dialogCloseMethod = DIALOG_DEFAULT_CLOSE_METHOD;
		showConfirmDialog = true;
	}

	public String onDeleteDeviceConfirmed() {
		logger.debug("onDeleteDeviceConfirmed()");

		if (!deviceSecurityContext.hasDeleteRight()) {
			logger.warn("current user does not have permission to delete a device");
			deviceSecurityContext.rejectRequest();
			return "";
		}

		// The dialog is closed before deleting, whatever the outcome.
		onCloseDialog();
		try {
			deviceService.delete(device);
			facesContextService.addGlobalMessageToContext("general_object_deleted", FacesMessage.SEVERITY_INFO);
		} catch (ObjectNotFoundException onf) {
			logger.warn("Object could not be deleted. Most likely it has been modified or deleted in the meantime.", onf);
			facesContextService.addGlobalMessageToContext("could_not_delete", FacesMessage.SEVERITY_WARN);
		} catch (Exception e) {
			facesContextService.displayErrorOccuredMessage();
			logger.error("could not delete " + device, e);
			return "";
		}

		return "/content/devices/listDevices.xhtml?faces-redirect=true";
	}

	/**
	 * Method to get the severity message string for the given compliance violation.
	 *
	 * @param complianceViolation is the compliance violation instance.
	 * @return The severity message string.
	 */
	public String getSeverityMessage(final ComplianceViolation complianceViolation) {

		// default is low
		String returner = facesContextService.getLocalizedMessage("inv_devices_complianceViolationSeverityLow");

		// check for high severity
		if (DeviceUtils.HIGH_SEVERITY_COMPLIANCE_VIOLATIONS.contains(complianceViolation.getType())) {
			// High is checked before medium, so a type in both sets counts as high; a type in
			// neither set stays low.
			returner = facesContextService.getLocalizedMessage("inv_devices_complianceViolationSeverityHigh");
		}
		// check for medium severity
		else if (DeviceUtils.MEDIUM_SEVERITY_COMPLIANCE_VIOLATIONS.contains(complianceViolation.getType())) {
			returner = facesContextService.getLocalizedMessage("inv_devices_complianceViolationSeverityMedium");
		}

		return returner;
	}

	public String onInstallAppConfirmed() {
		logger.debug("onInstallAppConfirmed()");

		if (!deviceSecurityContext.hasAppsInstallRight()) {
			logger.warn("user does not have permission to install an ios app");
			deviceSecurityContext.rejectRequest();
			return "";
		}

		// Only PersistenceOperationException is caught here. A NumberFormatException from a bad
		// selection propagates after the finally block has closed the dialog.
		try {
			Long selectedId = Long.valueOf(this.dialogSelectedItem);
			deviceService.installAppForSingleDevice(device.getDeviceId(), selectedId);
			facesContextService.displayGeneralTaskCreatedMessage();
		} catch (PersistenceOperationException e) {
			logger.error("could not start install app with " + dialogSelectedItem + " for " + device, e);
			facesContextService.displayErrorOccuredMessage();
			return "";
		} finally {
			onCloseDialog();
		}

		return requestTasksUrl();
	}

	public void onUninstallApp(final InstalledApp app) {
		logger.debug("onUninstallApp()");

		tmpApp = app;

		showConfirmDialog = true;
		dialogConfirmMethod = "onUninstallAppConfirmed";
		dialogCloseMethod = DIALOG_DEFAULT_CLOSE_METHOD;
		dialogMessage = facesContextService.getLocalizedMessage("inv_devices_deinstallApp_confirm");
		dialogMessageParameter = tmpApp.getName();
	}

	public String onUninstallAppConfirmed() {
		if (!deviceSecurityContext.hasAppsUninstallRight()) {
			logger.warn("user does not have permission to uninstall an ios app");
			deviceSecurityContext.rejectRequest();
			return "";
		}

		// On failure the error shows, but the method still returns the task tab URL.
		try {
			deviceService.uninstallAppForSingleDevice(device.getDeviceId(), tmpApp);
			facesContextService.displayGeneralTaskCreatedMessage();
		} catch (PersistenceOperationException e) {
			logger.error("could not start uninstall app with id " + tmpApp.getInstalledAppId() + " for " + device, e);
			facesContextService.displayErrorOccuredMessage();
		} finally {
			onCloseDialog();
		}

		return requestTasksUrl();
	}

	public void onRemoveLdapLink(){
		logger.debug("onRemoveLdapLink()");

		// The right is checked before the dialog opens and again on confirm.
		if(!ldapUserAssignment.checkRemoveLdapLink()){
			logger.error("user does not have permission to remove user ldap link");
			deviceSecurityContext.rejectRequest();
			return;
		}

		showConfirmDialog = true;
		dialogConfirmMethod = "onRemoveLdapLinkConfirmed";
		dialogCloseMethod = DIALOG_DEFAULT_CLOSE_METHOD;
		dialogMessage = facesContextService.getLocalizedMessage("inv_devices_removeLdapLink_confirm");
	}

	public void onRemoveLdapLinkConfirmed() {
		logger.debug("onRemoveLdapLinkConfirmed()");

		if (!ldapUserAssignment.checkRemoveLdapLink()) {
			logger.error("user does not have permission to apply ldap user to device");
			deviceSecurityContext.rejectRequest();
			return;
		}
		
		// The message that follows asks the user to save afterwards.
		ldapUserAssignment.removeLdapLink();
		onCloseDialog();
		facesContextService.addGlobalMessageToContext("new_value_set_please_save", FacesMessage.SEVERITY_INFO);

	}

	public void onRemoveLockCode(){
		logger.debug("onRemoveLockCode()");

		showConfirmDialog = true;
		dialogConfirmMethod = "onRemoveLockCodeConfirmed";
		dialogCloseMethod = DIALOG_DEFAULT_CLOSE_METHOD;
		dialogMessage = facesContextService.getLocalizedMessage("inv_devices_removeLockCode_confirm");
	}

	public String onRemoveLockCodeConfirmed() {
		logger.debug("onRemoveLockCodeConfirmed()");

		if (!checkRemoveLockCode()) {
			logger.warn("user does not have permission to remove lock code from device");
			deviceSecurityContext.rejectRequest();
			return "";
		}

		try {
			deviceService.removeLockCodeNow(device.getDeviceId(), null);
			facesContextService.displayGeneralTaskCreatedMessage();
		} catch (PersistenceOperationException e) {
			logger.error("could not create remove lock code transition for " + device, e);
			facesContextService.displayErrorOccuredMessage();
			return "";
		} finally {
			onCloseDialog();
		}

		return requestTasksUrl();
	}

	public void onResetSswPassword(){
		logger.debug("onResetSswPassword()");

		showConfirmDialog = true;
		dialogConfirmMethod = "onResetSswPasswordConfirmed";
		dialogCloseMethod = DIALOG_DEFAULT_CLOSE_METHOD;
		dialogMessage = facesContextService.getLocalizedMessage("inv_devices_resetSMEPasswordConfirm");
	}

	public String onResetSswPasswordConfirmed() {
		logger.debug("onResetSswPasswordConfirmed()");

		if (!checkResetSswPassword()) {
			logger.warn("user does not have permission to reset ssw app password");
			deviceSecurityContext.rejectRequest();
			return "";
		}

		// Reloads the device first so the flag is set on stored data; this also drops any unsaved
		// form edit.
		if(!loadDevice(device.getDeviceId())){
			logger.warn("could not save device \"" + device + "\"");
			facesContextService.addGlobalMessageToContext("could_not_save", FacesMessage.SEVERITY_WARN);
			return "";
		}

		// The reset request is recorded as a server property on the device and saved below.
		device.setProperty("SME reset", "1", DevicePropertyType.server);

		try {
			deviceService.save(device);
			facesContextService.addGlobalMessageToContext("general_modifications_saved", FacesMessage.SEVERITY_INFO);
		} catch (ConcurrentModificationException cme) {
			logger.warn("could not save device \"" + device + "\"", cme);
			facesContextService.addGlobalMessageToContext("could_not_save", FacesMessage.SEVERITY_WARN);
			loadDevice(device.getDeviceId());
			return "";
		} catch (NoMoreDevicesAllowedException e) {
			logger.error("could not save " + device, e);
			facesContextService.addGlobalMessageToContext("errordescr_server_license_maximum_reached", FacesMessage.SEVERITY_ERROR);
			return "";
		} catch (Exception ex) {
			logger.error("could not save " + device, ex);
			facesContextService.displayErrorOccuredMessage();
			return "";
		} finally {
			onCloseDialog();
		}

		final RequestUrlBuilder rub = getPlatformSpecificUrlBuilder();
		rub.addParameter("id", String.valueOf(device.getDeviceId()));
		rub.addParameter("faces-redirect", "true");

		return rub.buildUrl();
	}

	public void onReconfigureSmcApp(){
		logger.debug("onReconfigureSmcApp()");

		showConfirmDialog = true;
		dialogConfirmMethod = "onReconfigureSmcAppConfirmed";
		dialogCloseMethod = DIALOG_DEFAULT_CLOSE_METHOD;
		dialogMessage = facesContextService.getLocalizedMessage("inv_devices_reconfigureSmcApp_confirm");
	}

	public String onReconfigureSmcAppConfirmed() {
		logger.debug("onReconfigureSmcAppConfirmed()");

		// The guard checks the right and the managed state but not the platform condition of
		// checkReconfigureSmcApp.
		if (!deviceSecurityContext.hasReconfigureSmcAppRight() || !isDeviceManaged()){
			logger.warn("user does not have permission to reconfigure smc app");
			deviceSecurityContext.rejectRequest();
			return "";
		}

		try {
			deviceService.reconfigureSmcAppForDeviceNow(device.getDeviceId());
			facesContextService.displayGeneralTaskCreatedMessage();
		} catch (PersistenceOperationException e) {
			logger.error("could not reconfigure smc app for device with id: " + device.getDeviceId(), e);
			facesContextService.displayErrorOccuredMessage();
			return "";
		} finally {
			onCloseDialog();
		}

		return requestTasksUrl();
	}

	public void onDecommissionDevice(){
		logger.debug("onDecommissionDevice()");

		showConfirmDialog = true;
		dialogConfirmMethod = "onDecommissionDeviceConfirmed";
		dialogCloseMethod = DIALOG_DEFAULT_CLOSE_METHOD;
		dialogMessage = facesContextService.getLocalizedMessage("inv_devices_decommissionDevice_confirm");
	}

	public String onDecommissionDeviceConfirmed() {
		logger.debug("onDecommissionDeviceConfirmed()");

		if (!deviceSecurityContext.hasDecommissionRight() || !isDeviceManaged()){
			logger.warn("user does not have permission to decommission device");
			deviceSecurityContext.rejectRequest();
			return "";
		}

		try {
			deviceService.decommissionDeviceNow(device.getDeviceId());
			facesContextService.displayGeneralTaskCreatedMessage();
		} catch (PersistenceOperationException e) {
			logger.error("could not create decomission transisition for " + device, e);
			facesContextService.displayErrorOccuredMessage();
			return "";
		} finally {
			onCloseDialog();
		}

		return requestTasksUrl();
	}

	public void onDecommissionDalvavioContainer(){
		logger.debug("onDecommissionDalvavioContainer()");

		showConfirmDialog = true;
		dialogConfirmMethod = "onDecommissionDalvavioContainerConfirmed";
		dialogCloseMethod = DIALOG_DEFAULT_CLOSE_METHOD;
		dialogMessage = facesContextService.getLocalizedMessage("inv_devices_decommissionDeviceDalvavioContainer_confirm");
	}

	public String onDecommissionDalvavioContainerConfirmed() {
		logger.debug("onDecommissionDalvavioContainerConfirmed()");

		// Reloads so the guard and the assignment scan see stored data. The result is ignored, so
		// after a failed load both run on the device already held.
		loadDevice(device.getDeviceId());

		if(!checkDecommissionDalvavioContainer()){
			logger.warn("user does not have permission for dalvavio container decommission");
			deviceSecurityContext.rejectRequest();
			return "";
		}

		// remove the dalvavio container configuration assignments
		boolean immediatelyDecommissioned = false;
		// Unassigns every Android or iOS profile of the container configuration type; all other
		// assignments stay untouched.
		for (AssignedObject assignedObject : device.getAssignedObjects()) {

			if (ManagedObjectType.androidProfile.equals(assignedObject.getManagedObjectType()) &&
					assignedObject.getAssigned()!=null &&
					assignedObject.getAssigned() instanceof AndroidProfile ) {
				final AndroidProfile profile = (AndroidProfile) assignedObject.getAssigned();
				if (AndroidProfileType.DALVAVIO_CONTAINER_CONFIGURATION.equals(profile.getAndroidProfileType())) {
					assignedObject.setAssigned(null);
				}
			} else if (ManagedObjectType.iosProfile.equals(assignedObject.getManagedObjectType())
					&& assignedObject.getAssigned()!=null
					&& assignedObject.getAssigned() instanceof IosProfile) {
				final IosProfile profile = (IosProfile) assignedObject.getAssigned();
				if (IosProfileType.dalvavioContainerConfiguration.equals(profile.getIosProfileType())) {
					assignedObject.setAssigned(null);
				}
			}
		}

		boolean syncOfSmcNeeded = false;
		// Each enrolled app gets a decommission flag, plus a trigger flag and an immediate SMC
		// contact on Android. With neither app enrolled, all container data under both prefixes is
		// reset at once and the user sees the immediate-decommission message.
		if(DeviceUtils.isSseAppEnrolled(device) || DeviceUtils.isSswAppEnrolled(device)){
			if(DeviceUtils.isSseAppEnrolled(device)){
				device.setProperty("sse_app.dalvavioContainer_decommissionTriggered", "1", DevicePropertyType.server);
				//trigger sync right away to contact smc app on android platform
				if(device.getOs().isAndroidPlatform()){
					device.setProperty("sse_app.triggerNeeded", "true", DevicePropertyType.server);
					syncOfSmcNeeded = true;
				}
			}
			if(DeviceUtils.isSswAppEnrolled(device)){
				device.setProperty("ssw_app.dalvavioContainer_decommissionTriggered", "1", DevicePropertyType.server);
				//trigger sync right away to contact smc app on android platform
				if(device.getOs().isAndroidPlatform()){
					device.setProperty("ssw_app.triggerNeeded", "true", DevicePropertyType.server);
					syncOfSmcNeeded = true;
				}
			}
			// Clears any pending activation attempt for both apps.
			device.removeProperty("sse_app.lastActivationAttempt");
			device.removeProperty("ssw_app.lastActivationAttempt");
		} else{
			//full reset of all dalvavio container properties
			DeviceUtils.resetDalvavioContainerDeviceData(device,null,"ssw_app.","ssw","ssw config profile");
			DeviceUtils.resetDalvavioContainerDeviceData(device,null,"sse_app.","sse","sse config profile");
			immediatelyDecommissioned = true;
		}

		try {
			deviceService.save(device);
			// The SMC trigger is sent only after a successful save, so it never acts on unsaved
			// flags.
			if(syncOfSmcNeeded){
				deviceService.triggerSmcNowSilently(device);
			}
			if(immediatelyDecommissioned){
				facesContextService.addGlobalMessageToContext("inv_devices_dalvavioContainer_decommissionedImmediately", FacesMessage.SEVERITY_INFO);
			} else{
				facesContextService.addGlobalMessageToContext("general_modifications_saved", FacesMessage.SEVERITY_INFO);
			}
		} catch (ConcurrentModificationException cme) {
			logger.warn("could not save device \"" + device + "\"", cme);
			facesContextService.addGlobalMessageToContext("could_not_save", FacesMessage.SEVERITY_WARN);
			loadDevice(device.getDeviceId());
			return "";
		} catch (NoMoreDevicesAllowedException e) {
			logger.error("could not save device \"" + device + "\"", e);
			facesContextService.addGlobalMessageToContext("errordescr_server_license_maximum_reached", FacesMessage.SEVERITY_ERROR);
			return "";
		} catch (Exception ex) {
			logger.info("could not save device", ex);
			facesContextService.displayErrorOccuredMessage();
			return "";
		} finally {
			onCloseDialog();
		}

		final RequestUrlBuilder rub = getPlatformSpecificUrlBuilder();
		rub.addParameter("id", String.valueOf(device.getDeviceId()));
		rub.addParameter("faces-redirect", "true");

		return rub.buildUrl();
	}

	public void onWipeDevice(){
		logger.debug("onWipeDevice()");

		showConfirmDialog = true;
		dialogConfirmMethod = "onWipeDeviceConfirmed";
		dialogCloseMethod = DIALOG_DEFAULT_CLOSE_METHOD;
		dialogMessage = facesContextService.getLocalizedMessage("inv_devices_wipeDevice_confirm");
	}

	public String onWipeDeviceConfirmed() {
		logger.debug("onWipeDeviceConfirmed()");

		if (!deviceSecurityContext.hasWipeRight() || !isDeviceManaged()){
			logger.warn("user does not have permission to wipe device");
			deviceSecurityContext.rejectRequest();
			return "";
		}

		try {
			deviceService.wipeDeviceNow(device.getDeviceId());
			facesContextService.displayGeneralTaskCreatedMessage();
		} catch (PersistenceOperationException e) {
			logger.error("could not create wipe transisition for " + device, e);
			facesContextService.displayErrorOccuredMessage();
			return "";
		} finally {
			onCloseDialog();
		}

		return requestTasksUrl();
	}

	/*
	 * show the dialog to chose a new 'AllowedByCompliance' status
	 */
	public void onModifyEasState() {
		logger.debug("onModifyEasState()");

		// Three choices, sorted by SelectItemComparator, so their order follows that comparator
		// rather than the order of insertion.
		dialogSelectableItems = new ArrayList<>(3);
		dialogSelectableItems.add(
				new SelectItem(EASState.ALLOWED_BY_COMPLIANCE, facesContextService.getLocalizedMessage("inv_devices_nacModeAuto")));
		dialogSelectableItems.add(
				new SelectItem(EASState.ALLOWED_BY_ADMIN, facesContextService.getLocalizedMessage("inv_devices_nacModeAllowed")));
		dialogSelectableItems.add(
				new SelectItem(EASState.DENIED_BY_ADMIN, facesContextService.getLocalizedMessage("inv_devices_nacModeDenied")));
		Collections.sort(dialogSelectableItems, new SelectItemComparator());

		dialogMessage = facesContextService.getLocalizedMessage("inv_devices_eas_mode_change_confirm");
		dialogConfirmMethod = "onModifyEasStateConfirmed";
		dialogCloseMethod = DIALOG_DEFAULT_CLOSE_METHOD;
		// The default is the first sorted item, and a known current state overrides it. Both
		// compliance states map to the single auto choice, ALLOWED_BY_ADMIN maps to itself, and
		// every other state maps to denied. For example, DENIED_BY_COMPLIANCE preselects
		// ALLOWED_BY_COMPLIANCE.
		dialogSelectedItem = dialogSelectableItems.get(0).getValue().toString();
		if(device.getEasState()!=null) {

			if(EASState.ALLOWED_BY_COMPLIANCE.equals(device.getEasState()) || EASState.DENIED_BY_COMPLIANCE.equals(device.getEasState())){
				dialogSelectedItem = EASState.ALLOWED_BY_COMPLIANCE.toString();
			} else if(EASState.ALLOWED_BY_ADMIN.equals(device.getEasState())){
				dialogSelectedItem = EASState.ALLOWED_BY_ADMIN.toString();
			} else{
				dialogSelectedItem = EASState.DENIED_BY_ADMIN.toString();
			}
		}
		showSelectObjectDialog = true;
	}

	/**
	 * EAS state can be set if the user has right and global flag for GUI server options 'EAS' has been set
	 */
	public String onModifyEasStateConfirmed() {
		logger.debug("onModifyNacStateConfirmed()");

		if (!checkModifyEasState()) {
			logger.warn("user does not have permission to modify eas state");
			deviceSecurityContext.rejectRequest();
			return "";
		}

		// The selection must be an exact constant name, or valueOf throws
		// IllegalArgumentException.
		EASState selectedState = EASState.valueOf(this.dialogSelectedItem);

		// Nothing is saved when the state is unchanged. In that case onCloseDialog, which runs
		// only in the finally block of the save, is not called.
		if (!device.getEasState().equals(selectedState)) {
			if(EASState.ALLOWED_BY_ADMIN.equals(selectedState)){
				logger.info("changing active sync mode for device \""+device+"\" to allowed");
			} else if(EASState.DENIED_BY_ADMIN.equals(selectedState)){
				logger.info("changing active sync control mode for device \""+device+"\" to denied");
			}else if(EASState.ALLOWED_BY_COMPLIANCE.equals(selectedState)){
				logger.info("changing active sync mode for device \""+device+"\" to auto mode");
			}
			device.setEasState(selectedState);

			try {
				deviceService.save(device);
				facesContextService.addGlobalMessageToContext("general_modifications_saved", FacesMessage.SEVERITY_INFO);
			} catch (NoMoreDevicesAllowedException e) {
				logger.error("could not save " + device, e);
				facesContextService.addGlobalMessageToContext("errordescr_server_license_maximum_reached", FacesMessage.SEVERITY_ERROR);
				return "";
			} catch (ConcurrentModificationException cme) {
				logger.warn("could not save device \"" + device + "\"", cme);
				facesContextService.addGlobalMessageToContext("could_not_save", FacesMessage.SEVERITY_WARN);
				loadDevice(device.getDeviceId());
				return "";
			} catch (Exception ex) {
				logger.info("could not save device", ex);
				facesContextService.displayErrorOccuredMessage();
				return "";
			} finally{
				onCloseDialog();
			}
		}

		final RequestUrlBuilder rub = getPlatformSpecificUrlBuilder();
		rub.addParameter("id", String.valueOf(device.getDeviceId()));
		rub.addParameter("faces-redirect", "true");

		return rub.buildUrl();
	}

	/*
	 * show the dialog to chose a new 'AllowedByCompliance' status
	 */
	public void onModifyNacState() {
		logger.debug("onModifyNacState()");

		// Same flow as the EAS dialog, applied to the NAC state and checked on confirm by
		// checkModifyNacState.
		dialogSelectableItems = new ArrayList<>(3);
		dialogSelectableItems.add(
				new SelectItem(NACState.ALLOWED_BY_COMPLIANCE, facesContextService.getLocalizedMessage("inv_devices_nacModeAuto")));
		dialogSelectableItems.add(
				new SelectItem(NACState.ALLOWED_BY_ADMIN, facesContextService.getLocalizedMessage("inv_devices_nacModeAllowed")));
		dialogSelectableItems.add(
				new SelectItem(NACState.DENIED_BY_ADMIN, facesContextService.getLocalizedMessage("inv_devices_nacModeDenied")));
		Collections.sort(dialogSelectableItems, new SelectItemComparator());

		dialogMessage = facesContextService.getLocalizedMessage("inv_devices_nac_mode_change_confirm");
		dialogConfirmMethod = "onModifyNacStateConfirmed";
		dialogCloseMethod = DIALOG_DEFAULT_CLOSE_METHOD;
		dialogSelectedItem = dialogSelectableItems.get(0).getValue().toString();
		if(device.getNacState()!=null) {

			if(device.getNacState().equals(NACState.ALLOWED_BY_COMPLIANCE) || device.getNacState().equals(NACState.DENIED_BY_COMPLIANCE)){
				dialogSelectedItem = NACState.ALLOWED_BY_COMPLIANCE.toString();
			} else if(device.getNacState().equals(NACState.ALLOWED_BY_ADMIN)){
				dialogSelectedItem = NACState.ALLOWED_BY_ADMIN.toString();
			} else{
				dialogSelectedItem = NACState.DENIED_BY_ADMIN.toString();
			}
		}
		showSelectObjectDialog = true;
	}

	public String onModifyNacStateConfirmed() {
		logger.debug("onModifyEasStateConfirmed()");

		if (!checkModifyNacState()) {
			logger.warn("user does not have permission to modify nac state");
			deviceSecurityContext.rejectRequest();
			return "";
		}

		// The same parsing and unchanged-state rules apply as for the EAS state.
		NACState selectedState = NACState.valueOf(this.dialogSelectedItem);

		if (!device.getNacState().equals(selectedState)) {
			if(NACState.ALLOWED_BY_ADMIN.equals(selectedState)){
				logger.info("changing nac mode for device \""+device+"\" to allowed");
			} else if(NACState.DENIED_BY_ADMIN.equals(selectedState)){
				logger.info("changing nac mode for device \""+device+"\" to denied");
			}else if(NACState.ALLOWED_BY_COMPLIANCE.equals(selectedState)){
				logger.info("changing nac mode for device \""+device+"\" to auto mode");
			}
			device.setNacState(selectedState);

			try {
				deviceService.save(device);
				facesContextService.addGlobalMessageToContext("general_modifications_saved", FacesMessage.SEVERITY_INFO);
			} catch (NoMoreDevicesAllowedException e) {
				logger.error("could not save " + device, e);
				facesContextService.addGlobalMessageToContext("errordescr_server_license_maximum_reached", FacesMessage.SEVERITY_ERROR);
				return "";
			} catch (ConcurrentModificationException cme) {
				logger.warn("could not save device \"" + device + "\"", cme);
				facesContextService.addGlobalMessageToContext("could_not_save", FacesMessage.SEVERITY_WARN);
				loadDevice(device.getDeviceId());
				return "";
			} catch (Exception ex) {
				logger.info("could not save device", ex);
				facesContextService.displayErrorOccuredMessage();
				return "";
			} finally{
				onCloseDialog();
			}
		}

		final RequestUrlBuilder rub = getPlatformSpecificUrlBuilder();
		rub.addParameter("id", String.valueOf(device.getDeviceId()));
		rub.addParameter("faces-redirect", "true");

		return rub.buildUrl();
	}

	public void onModifyDalvavioContainerAccessState(){
		logger.debug("onModifyDalvavioContainerAccessState()");

		// Same flow as the EAS dialog, applied to the container access state.
		dialogSelectableItems = new ArrayList<>(3);
		dialogSelectableItems.add(
				new SelectItem(SMEState.ALLOWED_BY_COMPLIANCE, facesContextService.getLocalizedMessage("inv_devices_nacModeAuto")));
		dialogSelectableItems.add(
				new SelectItem(SMEState.ALLOWED_BY_ADMIN, facesContextService.getLocalizedMessage("inv_devices_nacModeAllowed")));
		dialogSelectableItems.add(
				new SelectItem(SMEState.DENIED_BY_ADMIN, facesContextService.getLocalizedMessage("inv_devices_nacModeDenied")));
		Collections.sort(dialogSelectableItems, new SelectItemComparator());

		dialogMessage = facesContextService.getLocalizedMessage("inv_devices_sme_lockMode_change_confirm");
		dialogConfirmMethod = "onModifyDalvavioContainerAccessStateConfirmed";
		dialogCloseMethod = DIALOG_DEFAULT_CLOSE_METHOD;
		dialogSelectedItem = dialogSelectableItems.get(0).getValue().toString();

		if(device.getSmeState()!=null) {
			if(device.getSmeState().equals(SMEState.ALLOWED_BY_COMPLIANCE) || device.getSmeState().equals(SMEState.DENIED_BY_COMPLIANCE)){
				dialogSelectedItem = SMEState.ALLOWED_BY_COMPLIANCE.toString();
			} else if(device.getSmeState().equals(SMEState.ALLOWED_BY_ADMIN)){
				dialogSelectedItem = SMEState.ALLOWED_BY_ADMIN.toString();
			} else{
				dialogSelectedItem = SMEState.DENIED_BY_ADMIN.toString();
			}
		}

		showSelectObjectDialog = true;
	}

	public String onModifyDalvavioContainerAccessStateConfirmed() {
		logger.debug("onModifyDalvavioContainerAccessStateConfirmed()");

		if (!checkModifyDalvavioContainerAccessState()) {
			logger.warn("user does not have permission to modify dalvavio container access state");
			deviceSecurityContext.rejectRequest();
			return "";
		}

		// The same parsing and unchanged-state rules apply as for the EAS state.
		SMEState selectedState = SMEState.valueOf(this.dialogSelectedItem);

		if (!device.getSmeState().equals(selectedState)) {
			if(SMEState.ALLOWED_BY_ADMIN.equals(selectedState)){
				logger.info("changing sme mode for device \""+device+"\" to allowed");
			} else if(SMEState.DENIED_BY_ADMIN.equals(selectedState)){
				logger.info("changing sme mode for device \""+device+"\" to denied");
			}else if(SMEState.ALLOWED_BY_COMPLIANCE.equals(selectedState)){
				logger.info("changing sme mode for device \""+device+"\" to auto mode");
			}
			device.setSmeState(selectedState);

			try {
				deviceService.save(device);
				facesContextService.addGlobalMessageToContext("general_modifications_saved", FacesMessage.SEVERITY_INFO);
			} catch (NoMoreDevicesAllowedException e) {
				logger.error("could not save " + device, e);
				facesContextService.addGlobalMessageToContext("errordescr_server_license_maximum_reached", FacesMessage.SEVERITY_ERROR);
				return "";
			} catch (ConcurrentModificationException cme) {
				logger.warn("could not save device \"" + device + "\"", cme);
				facesContextService.addGlobalMessageToContext("could_not_save", FacesMessage.SEVERITY_WARN);
				loadDevice(device.getDeviceId());
				return "";
			} catch (Exception ex) {
				logger.info("could not save device", ex);
				facesContextService.displayErrorOccuredMessage();
				return "";
			} finally{
				onCloseDialog();
			}
		}

		final RequestUrlBuilder rub = getPlatformSpecificUrlBuilder();
		rub.addParameter("id", String.valueOf(device.getDeviceId()));
		rub.addParameter("faces-redirect", "true");

		return rub.buildUrl();
	}

	public void onSspStateToFinish(){
		logger.debug("onSspStateToFinish()");

		showConfirmDialog = true;
		dialogConfirmMethod = "onSspStateToFinishConfirmed";
		dialogCloseMethod = DIALOG_DEFAULT_CLOSE_METHOD;
		dialogMessage = facesContextService.getLocalizedMessage("inv_devices_setSspFinished_confirm");
	}

	public String onSspStateToFinishConfirmed() {
		logger.debug("onSspStateToFinishConfirmed()");

		if(!checkSspStateToFinish()){
			logger.warn("user does not have permission to set ssp state to finish");
			deviceSecurityContext.rejectRequest();
			return "";
		}

		// The state is set before saving. If the save fails, the in-memory device keeps the
		// finished state while sspToFinishedAvailable stays true.
		device.setSspState(SSPState.SELFPROVISIONING_FINISHED);

		try {
			deviceService.save(device);
			// The flag is cleared only after a successful save, which withdraws the action.
			this.sspToFinishedAvailable=false;
			facesContextService.addGlobalMessageToContext("general_modifications_saved", FacesMessage.SEVERITY_INFO);
		} catch (NoMoreDevicesAllowedException e) {
			logger.error("could not save " + device, e);
			facesContextService.addGlobalMessageToContext("errordescr_server_license_maximum_reached", FacesMessage.SEVERITY_ERROR);
			return "";
		} catch (OperationFailedException e) {
			logger.error(e);
			facesContextService.displayErrorOccuredMessage();
			return "";
		} finally {
			onCloseDialog();
		}

		final RequestUrlBuilder rub = getPlatformSpecificUrlBuilder();
		rub.addParameter("id", String.valueOf(device.getDeviceId()));
		rub.addParameter("faces-redirect", "true");

		return rub.buildUrl();
	}

	public void onSetDeviceToUnmanaged(){
		logger.debug("onSetDeviceToUnmanaged()");

		showConfirmDialog = true;
		dialogConfirmMethod = "onSetDeviceToUnmanagedConfirmed";
		dialogCloseMethod = DIALOG_DEFAULT_CLOSE_METHOD;
		dialogMessage = facesContextService.getLocalizedMessage("inv_devices_setDeviceToUnmanaged_confirm");
	}

	public String onSetDeviceToUnmanagedConfirmed() {
		logger.debug("onSetDeviceToUnmanagedConfirmed()");

		if(!checkSetDeviceToUnmanaged()){
			logger.warn("user does not have permission to set device to unmanaged");
			deviceSecurityContext.rejectRequest();
			return "";
		}

		// Resets the device data in memory first. Every save failure still falls through to the
		// redirect below, which opens the page again for the same id.
		DeviceUtils.resetAllDeviceData(device, ManagedState.notManaged);

		try {
			deviceService.save(device);
			facesContextService.addGlobalMessageToContext("general_modifications_saved", FacesMessage.SEVERITY_INFO);
		} catch (NoMoreDevicesAllowedException e) {
			logger.error("could not save " + device, e);
			facesContextService.addGlobalMessageToContext("errordescr_server_license_maximum_reached", FacesMessage.SEVERITY_ERROR);
		} catch (ConcurrentModificationException cme) {
			logger.warn("could not save device \"" + device + "\"", cme);
			facesContextService.addGlobalMessageToContext("could_not_save", FacesMessage.SEVERITY_ERROR);
		} catch (Exception ex) {
			logger.error("could not save " + device, ex);
			facesContextService.displayErrorOccuredMessage();
		} finally{
			onCloseDialog();
		}

		final RequestUrlBuilder rub = getPlatformSpecificUrlBuilder();
		rub.addParameter("id", String.valueOf(device.getDeviceId()));
		rub.addParameter("faces-redirect", "true");

		return rub.buildUrl();
	}

	public String onDuplicateDevice() {
		logger.debug("onDuplicateDevice()");

		if (!deviceSecurityContext.hasDuplicateRight()) {
			logger.warn("user does not have permission to duplicate device");
			deviceSecurityContext.rejectRequest();
			return "";
		}

		try {
			// The page stays on the original device; only the message names the copy. The redirect
			// follows on success and on every failure.
			Device copied = deviceService.duplicate(device);
			facesContextService.addGlobalMessageToContext("device_duplicated", new String[]{copied.getName()}, FacesMessage.SEVERITY_INFO);
		} catch (NonUniqueException nue) {
			logger.info("could not save device", nue);
			facesContextService.displayErrorOccuredMessage();
		} catch (NoMoreDevicesAllowedException e) {
			logger.error("could not save " + device, e);
			facesContextService.addGlobalMessageToContext("errordescr_server_license_maximum_reached", FacesMessage.SEVERITY_ERROR);
		} catch (Exception e) {
			logger.error("could not save device",e);
			facesContextService.displayErrorOccuredMessage();
		} finally {
			this.onCloseDialog();
		}

		final RequestUrlBuilder rub = getPlatformSpecificUrlBuilder();
		rub.addParameter("id", String.valueOf(device.getDeviceId()));
		rub.addParameter("faces-redirect", "true");

		return rub.buildUrl();
	}

	public void onLockDevice() {
		logger.debug("onLockDevice()");

		showConfirmDialog = true;
		dialogConfirmMethod = "onLockDeviceConfirmed";
		dialogCloseMethod = DIALOG_DEFAULT_CLOSE_METHOD;
		dialogMessage = facesContextService.getLocalizedMessage("inv_devices_lockDevice");
	}

	public String onLockDeviceConfirmed() {
		logger.debug("onLockDeviceConfirmed()");

		if(!checkLockDevice()){
			logger.warn("user does not have permission to lock device");
			deviceSecurityContext.rejectRequest();
			return "";
		}

		try {
			deviceService.lockDeviceNow(device.getDeviceId(), "", "");
			facesContextService.displayGeneralTaskCreatedMessage();
		} catch (PersistenceOperationException e) {
			logger.error("could not create lock transition for " + device, e);
			facesContextService.displayErrorOccuredMessage();
			return "";
		} finally {
			onCloseDialog();
		}

		return requestTasksUrl();
	}

	public void onDeleteInstalledProfile(final InstalledProfile installedProfile){
		logger.debug("onDeleteIosInstalledMdmProfile()");

		tmpInstalledProfileToDelete = installedProfile;

		showConfirmDialog = true;
		dialogConfirmMethod = "onDeleteInstalledProfileConfirmed";
		dialogCloseMethod = DIALOG_DEFAULT_CLOSE_METHOD;
		dialogMessage = facesContextService.getLocalizedMessage("inv_devices_deinstallProfile_confirm");
		dialogMessageParameter = tmpInstalledProfileToDelete.getName();
	}

	public String onDeleteInstalledProfileConfirmed() {
		logger.debug("onDeleteInstalledProfileConfirmed()");

		// With the base checkDeleteInstalledProfile this always rejects; an override decides.
		if(!checkDeleteInstalledProfile(tmpInstalledProfileToDelete)){
			logger.warn("user does not have permission delete installed profile");
			deviceSecurityContext.rejectRequest();
			return "";
		}

		try {
			deviceService.uninstallProfileForSingleDevice(device.getDeviceId(), tmpInstalledProfileToDelete);
			facesContextService.displayGeneralTaskCreatedMessage();
		} catch (PersistenceOperationException e) {
			logger.error("could not start uninstall profile with id " + tmpInstalledProfileToDelete.getInstalledProfileId() + " for " + device, e);
			facesContextService.displayErrorOccuredMessage();
		} finally {
			onCloseDialog();
		}

		return requestTasksUrl();
	}

	/**
	 * Resets the shared confirm and select dialog state. dialogNote and dialogMessageParameter
	 * keep their values.
	 */
	public void onCloseDialog() {
		logger.debug("onCloseDialog()");
		showConfirmDialog = false;
		showSelectObjectDialog = false;
		dialogMessage = null;
		dialogConfirmMethod = null;
		dialogCloseMethod = null;
		dialogSelectableItems = null;
		dialogSelectedItem = null;
	}

	public Date parseDateOutOfPropertyValue(String propertyKey) {
		String propVal = device.getPropertyValue(propertyKey);

		// Only all-digit values are read, as epoch milliseconds: '1500' becomes the instant 1500
		// ms after the epoch, while '', '-5' or '12:00' give null. A digit string too long for a
		// long makes parseLong throw NumberFormatException.
		return propVal != null && propVal.matches("\\d+") ? new Date(Long.parseLong(propVal)) : null;
	}

	/**
	 * Creates a select item from the given {@link ManagedObject}. If the object has a version, it is added
	 * in round brackets to the name.
	 *
	 * @param managedObject for which the select item should be created.
	 * @return the created select item.
	 */
	public SelectItem createSelectItemFromManagedObject(ManagedObject managedObject) {
		// The value is the id as a string, so it can go straight into dialogSelectedItem. For the
		// label, name 'Bundle' with version '2' becomes 'Bundle (2)', and a null or empty version
		// leaves just 'Bundle'.
		StringBuilder sb = new StringBuilder();
		sb.append(managedObject.getName());
		if (managedObject.getVersion() != null && !managedObject.getVersion().isEmpty()) {
			sb.append(" (" + managedObject.getVersion() + ")");
		}

		return new SelectItem(String.valueOf(managedObject.getManagedObjectId()), sb.toString());
	}

	/**
	 * The same for a managed object of the newer entities, such as an Android IoT policy.
	 */
	public SelectItem createSelectItemFromManagedObject(com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject managedObject) {
		// Same labelling for the other ManagedObject type.
		StringBuilder sb = new StringBuilder();
		sb.append(managedObject.getName());
		if (managedObject.getVersion() != null && !managedObject.getVersion().isEmpty()) {
			sb.append(" (" + managedObject.getVersion() + ")");
		}

		return new SelectItem(String.valueOf(managedObject.getManagedObjectId()), sb.toString());
	}

	/**
	 * Whether the loaded device belongs on this page; a page of one platform checks the device's
	 * platform.
	 */
	protected boolean checkViewOsMatch() {
		return true;
	}

	/**
	 * Whether the user may create a new device on this page; a page of one platform checks that its
	 * platform is active.
	 */
	protected boolean isUserAllowedToCreatePlatform() {
		return true;
	}

	/**
	 * The result must have a null id, because isNewDevice and the default branch of
	 * initializeEditMode treat a null id as a new device.
	 */
	protected abstract Device createNewDevicePlatformSpecific();

	/**
	 * Called from initializeDeviceInformation after the common fields are set, for new and loaded
	 * devices alike.
	 */
	protected abstract void initializePlatformSpecificDeviceInformation();

	/**
	 * Called first in initializeDeviceInformation, before the property lists are rebuilt.
	 */
	protected abstract void refreshPhoneNumberToShow();

	/**
	 * Called once per redirect; id, edit, tab and faces-redirect parameters are added to the
	 * builder it returns.
	 */
	protected abstract RequestUrlBuilder getPlatformSpecificUrlBuilder();

	/**
	 * Called last in init with the raw tab request parameter, after all the data is loaded.
	 */
	protected abstract void calculateActiveTabIndex(String tab);

	// Getters and setters for properties and fields.

	public String getActiveComplianceSetName() {
		// In edit mode the name follows the group chosen in the form, through the maps from
		// initializeEditMode; in view mode it comes from the device's stored group. For example,
		// an employee device in edit mode with group 7 selected shows
		// employeeComplianceRules.get(7). A null owner falls into the corporate branch.
		if (DeviceOwner.employee.equals(device.getDeviceOwner())) {
			// return employee compliance rule
			if (editMode) {
				return employeeComplianceRules.get(tmpSelectedDeviceGroupId);
			} else {
				return device.getDeviceGroup().getEmployeeComplianceCriteriaSet().getName();
			}
		} else {
			// return corporate compliance rule
			if (editMode) {
				return corporateComplianceRules.get(tmpSelectedDeviceGroupId);
			} else {
				return device.getDeviceGroup().getCorporateComplianceCriteriaSet().getName();
			}
		}
	}

	public Long getTmpSelectedDeviceGroupId() {
		return tmpSelectedDeviceGroupId;
	}

	public void setTmpSelectedDeviceGroupId(Long tmpSelectedDeviceGroupId) {
		this.tmpSelectedDeviceGroupId = tmpSelectedDeviceGroupId;
	}

	/**
	 * Builds a new list on every call, in the map's case-insensitive key order.
	 */
	public List<Map.Entry<String, String>> getServerDevicePropertyEntries() {
		return new ArrayList<>(serverDeviceProperties.entrySet());
	}

	public List<Map.Entry<String, String>> getClientDevicePropertyEntries() {
		return new ArrayList<>(clientDeviceProperties.entrySet());
	}

	public List<Map.Entry<String, String>> getFilteredServerDevicePropertyEntries() {
		return filteredServerDevicePropertyEntries;
	}

	public List<Map.Entry<String, String>> getFilteredClientDevicePropertyEntries() {
		return filteredClientDevicePropertyEntries;
	}

	public void setFilteredServerDevicePropertyEntries(List<Map.Entry<String, String>> filteredServerDevicePropertyEntries) {
		this.filteredServerDevicePropertyEntries = filteredServerDevicePropertyEntries;
	}

	public void setFilteredClientDevicePropertyEntries(List<Map.Entry<String, String>> filteredClientDevicePropertyEntries) {
		this.filteredClientDevicePropertyEntries = filteredClientDevicePropertyEntries;
	}

	public boolean isShowConfirmDialog() {
		return showConfirmDialog;
	}

	public void setShowConfirmDialog(boolean showConfirmDialog) {
		this.showConfirmDialog = showConfirmDialog;
	}

	public boolean isShowSelectObjectDialog() {
		return showSelectObjectDialog;
	}

	public void setShowSelectObjectDialog(boolean showSelectObjectDialog) {
		this.showSelectObjectDialog = showSelectObjectDialog;
	}

	public String getDialogMessage() {
		return dialogMessage;
	}

	public void setDialogMessage(String dialogMessage) {
		this.dialogMessage = dialogMessage;
	}

	public String getDialogConfirmMethod() {
		return dialogConfirmMethod;
	}

	public void setDialogConfirmMethod(String dialogConfirmMethod) {
		this.dialogConfirmMethod = dialogConfirmMethod;
	}

	public String getDialogCloseMethod() {
		return dialogCloseMethod;
	}

	public void setDialogCloseMethod(String dialogCloseMethod) {
		this.dialogCloseMethod = dialogCloseMethod;
	}

	public List<SelectItem> getDialogSelectableItems() {
		return dialogSelectableItems;
	}

	public void setDialogSelectableItems(List<SelectItem> dialogSelectableItems) {
		this.dialogSelectableItems = dialogSelectableItems;
	}

	public String getDialogSelectedItem() {
		return dialogSelectedItem;
	}

	public void setDialogSelectedItem(String dialogSelectedItem) {
		this.dialogSelectedItem = dialogSelectedItem;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	public String getDeviceModelName() {
		return deviceModelName;
	}

	public void setDeviceModelName(String deviceModelName) {
		this.deviceModelName = deviceModelName;
	}

	public boolean isEasAvailable() {
		return easAvailable;
	}

	public boolean isNacAvailable() {
		return nacAvailable;
	}

	public Integer getCountOfOpenTasks() {
		return countOfOpenTasks;
	}

	public List<SelectItem> getSelectableDeviceOwnerItems() {
		return selectableDeviceOwnerItems;
	}

	public List<SelectItem> getSelectableDeviceGroupItems() {
		return selectableDeviceGroupItems;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * A null id means the device has never been saved.
	 */
	public boolean isNewDevice() {
		return device.getDeviceId() == null;
	}

	public String getPhoneNumberToShow() {
		return phoneNumberToShow;
	}

	public void setPhoneNumberToShow(String phoneNumberToShow) {
		this.phoneNumberToShow = phoneNumberToShow;
	}

	/**
	 * Only the managed state counts; notManaged and every other state give false.
	 */
	public boolean isDeviceManaged() {
		return ManagedState.managed.equals(device.getManagedState());
	}

	public Integer getActiveDeviceTabIndex() {
		return activeDeviceTabIndex;
	}

	public void setActiveDeviceTabIndex(Integer activeDeviceTabIndex) {
		this.activeDeviceTabIndex = activeDeviceTabIndex;
	}

	public String getTmpDevicePropertyKey() {
		return tmpDevicePropertyKey;
	}

	public void setTmpDevicePropertyKey(String tmpDevicePropertyKey) {
		this.tmpDevicePropertyKey = tmpDevicePropertyKey;
	}

	public String getTmpDevicePropertyValue() {
		return tmpDevicePropertyValue;
	}

	public void setTmpDevicePropertyValue(String tmpDevicePropertyValue) {
		this.tmpDevicePropertyValue = tmpDevicePropertyValue;
	}

	public boolean isAddNewDeviceProperty() {
		return addNewDeviceProperty;
	}

	public boolean isShowEditPropertyDialog() {
		return showEditPropertyDialog;
	}

	public String getDialogMessageParameter() {
		return dialogMessageParameter;
	}

	public boolean isShowTextMessageDialog() {
		return showTextMessageDialog;
	}

	public String getTextMessage() {
		return textMessage;
	}

	public void setTextMessage(String textMessage) {
		this.textMessage = textMessage;
	}

	public List<CustomDeviceProperty> getCustomDeviceProperties() {
		return customDeviceProperties;
	}

	public void setCustomDeviceProperties(List<CustomDeviceProperty> customDeviceProperties) {
		this.customDeviceProperties = customDeviceProperties;
	}

	public List<CustomDeviceProperty> getFilteredCustomDeviceProperties() {
		return filteredCustomDeviceProperties;
	}

	public void setFilteredCustomDeviceProperties(List<CustomDeviceProperty> filteredCustomDeviceProperties) {
		this.filteredCustomDeviceProperties = filteredCustomDeviceProperties;
	}

	public boolean isShowLocateDeviceDialog() {
		return showLocateDeviceDialog;
	}

	public Date getLocationDate() {
		// Returns a copy, so a caller cannot change the stored date.
		return locationDate != null ? (Date) locationDate.clone() : null;
	}

	public String getLocationLocationAccuracy() {
		return locationLocationAccuracy;
	}

	public boolean isRequestDeviceLocationAvailable() {
		return requestDeviceLocationAvailable;
	}

	public boolean isDeviceLocationAvailable() {
		return deviceLocationAvailable;
	}

	public boolean isSseEnrolled() {
		return sseEnrolled;
	}

	public void setSseEnrolled(boolean sseEnrolled) {
		this.sseEnrolled = sseEnrolled;
	}

	public boolean isSswEnrolled() {
		return sswEnrolled;
	}

	public void setSswEnrolled(boolean sswEnrolled) {
		this.sswEnrolled = sswEnrolled;
	}

	public UserBean getUserBean(){
		return userBean;
	}

	public List<ComplianceViolation> getFilteredComplianceViolations() {
		return filteredComplianceViolations;
	}

	public void setFilteredComplianceViolations(List<ComplianceViolation> filteredComplianceViolations) {
		this.filteredComplianceViolations = filteredComplianceViolations;
	}

	public List<InstalledCertificate> getFilteredInstalledCertificates() {
		return filteredInstalledCertificates;
	}

	public void setFilteredInstalledCertificates(List<InstalledCertificate> filteredInstalledCertificates) {
		this.filteredInstalledCertificates = filteredInstalledCertificates;
	}

	public LdapUserAssignment getLdapUserAssignment() {
		return ldapUserAssignment;
	}

	public void setLdapUserAssignment(LdapUserAssignment ldapUserAssignment) {
		this.ldapUserAssignment = ldapUserAssignment;
	}

	public Date getLastSseSyncDate() {
		return lastSseSyncDate;
	}

	public void setLastSseSyncDate(Date lastSseSyncDate) {
		this.lastSseSyncDate = lastSseSyncDate;
	}

	public Date getLastSswSyncDate() {
		return lastSswSyncDate;
	}

	public void setLastSswSyncDate(Date lastSswSyncDate) {
		this.lastSswSyncDate = lastSswSyncDate;
	}

	public String getDialogNote() {
		return dialogNote;
	}

	public void setDialogNote(String dialogNote) {
		this.dialogNote = dialogNote;
	}
}
