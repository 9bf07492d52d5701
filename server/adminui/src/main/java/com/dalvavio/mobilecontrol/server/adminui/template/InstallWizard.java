package com.dalvavio.mobilecontrol.server.adminui.template;

import com.dalvavio.mobilecontrol.server.adminui.converters.OperatingSystemNameShortener;
import com.dalvavio.mobilecontrol.server.adminui.settings.FilterSettingsBean;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.device.ComplianceViolationSeverity;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceOwner;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.device.EASState;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.device.NACState;
import com.dalvavio.mobilecontrol.server.device.SMEState;
import com.dalvavio.mobilecontrol.server.device.SSPState;
import com.dalvavio.mobilecontrol.server.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroupService;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.os.OsService;
import com.dalvavio.mobilecontrol.server.commons.device.ManagementType;
import com.dalvavio.mobilecontrol.server.tools.filter.DeviceFilterSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.TimeZone;

import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;
import javax.inject.Inject;

import org.jboss.logging.Logger;
import org.primefaces.event.FlowEvent;

/**
 * Base bean for the install / uninstall wizards of applications and profiles. This handles the individual steps of the
 * wizard and the extended device filter used for selecting the target devices.
 * <p/>
 * In particular, the steps are:
 * <ul>
 * <li>device or device group selection: The user selects the target devices or device groups.</li>
 * <li>element to uninstall: Only for uninstall wizards, the application or profile that is to be removed is
 * selected.</li>
 * <li>last selection: The time when the action is carried out is picked.</li>
 * </ul>
 */
public abstract class InstallWizard implements ExtendedDeviceFilterInterface {

  /**
   * Logger.
   */
  @Inject
  protected Logger logger;

  /**
   * Supplies the customer id for init and the user name used in log messages.
   */
  @Inject
  protected SessionInformation sessionInformation;

  /**
   * Receives whether the device filter is active and the settings in use, so other views can apply
   * the same filter.
   */
  @Inject
  protected FilterSettingsBean filterSettingsBean;

  /**
   * The service for communicating with device data.
   */
  @Inject
  protected DeviceService deviceService;

  /**
   * The newer device service, which knows the devices' management types.
   */
  @Inject
  private com.dalvavio.mobilecontrol.server.session.service.device.DeviceService managementTypeDeviceService;

  @Inject
  protected OsService osService;

  /**
   * The management types the device list is restricted to, if any.
   */
  protected List<ManagementType> supportedManagementTypes;

  /**
   * The service for communicating with device group data.
   */
  @Inject
  protected DeviceGroupService deviceGroupService;

  /**
   * The service for communicating with customer data.
   */
  @Inject
  protected CustomerService customerService;

  /**
   * Used only by init to decide EAS proxy and NAC availability.
   */
  @Inject
  private MdmSystemConfiguration mdmSystemConfig;

  /**
   * The constant identifying the first step of the wizard - the selection of the target device(s) or device group(s).
   */
  protected static final
  String INSTALL_WIZARD_TAB_DEVICE_OR_GROUP_SELECTION = "deviceOrGroupSelection";

  /**
   * The constant identifying a page that is only relevant for uninstall wizards (not install or deploy): The selection
   * of the application or profile that is to be removed. This step is between device or device group selection and
   * scheduling the start time of the action.
   */
  protected static final
  String UNINSTALL_WIZARD_TAB_ELEMENT_TO_UNINSTALL = "elementToUninstall";

  /**
   * The constant identifying the last selection step of the wizard.
   */
  protected static final String INSTALL_WIZARD_TAB_LAST = "lastSelection";

  /**
   * constants for possible complianceState values
   */
  public static final String COMPLIANCE_STATE_NOT_COMPLIANT_HIGH = "COMPLIANT_STATE_DTO_HIGH";
  /**
   * These are the values filterComplianceState can take. onFilterDevices maps TRUE and FALSE to
   * the compliant flag and LOW, MEDIUM and HIGH to a violation severity.
   */
  public static final String COMPLIANCE_STATE_NOT_COMPLIANT_MEDIUM = "COMPLIANT_STATE_DTO_MEDIUM";
  public static final String COMPLIANCE_STATE_NOT_COMPLIANT_LOW = "COMPLIANT_STATE_DTO_LOW";
  public static final String COMPLIANCE_STATE_NOT_COMPLIANT = "COMPLIANT_STATE_DTO_FALSE";
  public static final String COMPLIANCE_STATE_COMPLIANT = "COMPLIANT_STATE_DTO_TRUE";

  /**
   * The list of all devices which have a connection to the selected application / profile.
   */
  protected List<Device> devices;

  /**
   * The list of all filtered devices which have a connection to the selected application / profile.
   */
  protected List<Device> filteredDevices;

  /**
   * List of all selected devices which have a connection to the selected application / profile.
   */
  protected List<Device> selectedDevices = new ArrayList<>();

  /**
   * The list of all device groups which have a connection to the selected application / profile.
   */
  protected List<DeviceGroup> deviceGroups;

  /**
   * The list of all filtered device gruops which have a connection to the selected application / profile.
   */
  protected List<DeviceGroup> filteredGroups;

  /**
   * List of all selected device groups which have a connection to the selected application / profile.
   */
  protected List<DeviceGroup> selectedDeviceGroups = new ArrayList<>();

  /**
   * List of all installed apps
   */
  protected List<InstalledApp> installedApps;

  /**
   * List of all filtered installed apps
   */
  protected List<InstalledApp> filteredInstalledApps;

  /**
   * The single package, selected for uninstallation!
   */
  protected InstalledApp selectedInstalledApp;

  /**
   * List of all installed profiles
   */
  protected List<InstalledProfile> installedProfiles;

  /**
   * List of all filtered installed profiles
   */
  protected List<InstalledProfile> filteredInstalledProfiles;

  /**
   * Selected profile for uninstalltion
   */
  protected InstalledProfile selectedInstalledProfile;

  /**
   * The platform of the current wizard.
   */
  protected OsPlatform platform;

  /**
   * flag showing, if the device selection is shown instead of the device group selection
   */
  private boolean showDeviceSelection;

  /**
   * Flag indicating if the wizard next button is to be shown.
   */
  protected boolean showWizardNext = true;

  /**
   * Flag indicating if the wizard back button is to be shown.
   */
  protected boolean showWizardBack = false;

  /**
   * flag showing, if the wizard finish button should be displayed in the wizard
   */
  protected boolean showWizardFinish = false;

  /**
   * flag showing, if an application is to be uninstalled by this wizard
   */
  protected boolean uninstallAppWizard = false;

  /**
   * flag showing, if a profile is to be uninstalled by this wizard
   */
  protected boolean uninstallProfileWizard = false;


  /**
   * flag showing, if managed settings are available
   */
  protected boolean managedSettingsAvailable = false;

  /**
   * flag showing, if the currently logged in customer has NAC available
   */
  protected boolean nacAvailable;

  /**
   * flag showing, if the currently logged in customer has EAS available (EASproxy)
   */
  protected boolean easAvailable;

  /**
   * flag showing, if the currently logged in customer has self service wizard available
   */
  protected boolean sswAvailable;

  /**
   * initial set of filter settings used for resetting the filter
   */
  protected DeviceFilterSettings initialFilterSettings;

  /**
   * filter by OS
   */
  protected List<Long> filterSelectedOsIdsAndroid;
  /**
   * Items offered for the platform OS filter. Their values are Long OS IDs, which the selected
   * list holds, and their labels are shortened names.
   */
  protected List<SelectItem> filterSelectableOssAndroid;

  /**
   * filter by OS
   */
  protected List<Long> filterSelectedOsIdsWp8;
  protected List<SelectItem> filterSelectableOssWp8;

  /**
   * filter by OS
   */
  protected List<Long> filterSelectedOsIdsWd;
  protected List<SelectItem> filterSelectableOssWd;

  /**
   * filter by OS
   */
  protected List<Long> filterSelectedOsIdsIos;
  protected List<SelectItem> filterSelectableOssIos;

  /**
   * filter items for selection of device groups
   */
  protected List<SelectItem> filterSelectableDeviceGroupIds;

  /**
   * the currently selected device group IDs
   */
  protected List<Long> filterSelectedDeviceGoupIds;

  /**
   * filter by managed state
   */
  protected ManagedState filterManagedState;

  /**
   * filter by compliance state
   */
  protected String filterComplianceState;

  /**
   * filter by device owner
   */
  protected DeviceOwner filterDeviceOwner;

  /**
   * filter by EAS state
   */
  protected EASState filterEasState;

  /**
   * filter by NAC state
   */
  protected NACState filterNacState;

  /**
   * filter by SME state
   */
  protected SMEState filterSmeState;

  /**
   * filter by SSP state
   */
  protected SSPState filterSspState;

  /**
   * filter by last contact / last status timestamp
   */
  protected String filterLastSeenState;

  /**
   * package search criteria for advanced device filtering
   */
  protected String filterPackageName;
  /**
   * Empty strings mean the criterion is not applied. A null version is also treated as not
   * applied.
   */
  protected String filterPackageIdentifier;
  protected String filterPackageVersion;
  /**
   * Declared as Boolean but unboxed in onFilterDevices, so it must not be null there.
   */
  protected Boolean filterPackageInstalled;

  /**
   * profile search criteria for advanced device filtering
   */
  protected String filterProfileName;
  protected String filterProfileVersion;
  protected Boolean filterProfileInstalled;

  /**
   * device property search criteria for advanced device filtering
   */
  protected String filterDevPropKey;
  /**
   * Key and value are sent independently. Either one may be empty.
   */
  protected String filterDevPropValue;

  /**
   * flag indicating if only managed devices are to be listed by the device filter
   */
  protected boolean managedDevicesOnly;

  /**
   * Set by a subclass that loads the device list itself once it has narrowed the initial filter.
   */
  protected boolean skipLoading;

  /**
   * labels and values for the status selection list
   */
  protected SelectItem[] statusOptionsLastSeen = { new SelectItem("", Utilities.getLocalizedMessage(
      "timestamp_last_seen_caption")), new SelectItem(Utilities
      .getLocalizedMessage("timestamp_gap_few_minutes")),
      new SelectItem(Utilities.getLocalizedMessage("timestamp_gap_1_hour")),
      new SelectItem(Utilities.getLocalizedMessage("timestamp_gap_12_hours")),
      new SelectItem(Utilities.getLocalizedMessage("timestamp_gap_1_day")),
      new SelectItem(Utilities.getLocalizedMessage("timestamp_gap_3_days")),
      new SelectItem(Utilities.getLocalizedMessage("timestamp_gap_1_week")),
      new SelectItem(Utilities.getLocalizedMessage("timestamp_gap_1_month")),
      new SelectItem(Utilities.getLocalizedMessage("timestamp_gap_never")) };

  /**
   * supporting fields & selectables for last seen filter
   */
  protected SelectItem[] filterLastSeenSelectables = { new SelectItem("", ""),
      new SelectItem("timestamp_gap_few_minutes", Utilities.getLocalizedMessage("timestamp_gap_few_minutes")),
      new SelectItem("timestamp_gap_1_hour", Utilities.getLocalizedMessage("timestamp_gap_1_hour")),
      new SelectItem("timestamp_gap_12_hours", Utilities.getLocalizedMessage("timestamp_gap_12_hours")),
      new SelectItem("timestamp_gap_1_day", Utilities.getLocalizedMessage("timestamp_gap_1_day")),
      new SelectItem("timestamp_gap_3_days", Utilities.getLocalizedMessage("timestamp_gap_3_days")),
      new SelectItem("timestamp_gap_1_week", Utilities.getLocalizedMessage("timestamp_gap_1_week")),
      new SelectItem("timestamp_gap_1_month", Utilities.getLocalizedMessage("timestamp_gap_1_month")),
      new SelectItem("timestamp_gap_never", Utilities.getLocalizedMessage("timestamp_gap_never")) };
  
  /**
   * supporting fields & selectables for managed filter
   */
  protected SelectItem[] filterManagedSelectables = { new SelectItem("", ""),
      new SelectItem(ManagedState.managed, Utilities.getLocalizedMessage("general_managed")),
      new SelectItem(ManagedState.notManaged, Utilities.getLocalizedMessage("general_not_managed")),
      new SelectItem(ManagedState.decommissioned, Utilities.getLocalizedMessage("general_decommissioned")),
      new SelectItem(ManagedState.checkedOut, Utilities.getLocalizedMessage("general_checked_out")),
      new SelectItem(ManagedState.wiped, Utilities.getLocalizedMessage("general_wiped")),
      new SelectItem(ManagedState.enrolling, Utilities.getLocalizedMessage("general_enrolling")) };

  /**
   * supporting fields & selectables for compliance filter
   */
  protected SelectItem[] filterCompliantSelectables = { new SelectItem("", ""),
      new SelectItem(COMPLIANCE_STATE_COMPLIANT, Utilities
          .getLocalizedMessage("general_compliant")),
      new SelectItem(COMPLIANCE_STATE_NOT_COMPLIANT, Utilities
          .getLocalizedMessage("general_not_compliant")),
      new SelectItem(COMPLIANCE_STATE_NOT_COMPLIANT_LOW, Utilities
          .getLocalizedMessage("inv_devices_complianceViolationSeverityNotCompliantLow")),
      new SelectItem(COMPLIANCE_STATE_NOT_COMPLIANT_MEDIUM, Utilities
          .getLocalizedMessage("inv_devices_complianceViolationSeverityNotCompliantMedium")),
      new SelectItem(COMPLIANCE_STATE_NOT_COMPLIANT_HIGH, Utilities
          .getLocalizedMessage("inv_devices_complianceViolationSeverityNotCompliantHigh")) };

  /**
   * supporting fields & selectables for device owner filter
   */
  protected SelectItem[] filterOwnerSelectables = { new SelectItem("", ""),
      new SelectItem(DeviceOwner.corporate, Utilities.getLocalizedMessage("inv_devices_deviceOwner_corporate")),
      new SelectItem(DeviceOwner.employee, Utilities.getLocalizedMessage("inv_devices_deviceOwner_employee")) };

  /**
   * supporting fields & selectables for EAS filter
   */
  protected SelectItem[] filterEasSelectables = { new SelectItem("", ""),
      new SelectItem(EASState.ALLOWED_BY_ADMIN, Utilities.getLocalizedMessage("general_allowed")),
      new SelectItem(EASState.DENIED_BY_ADMIN, Utilities.getLocalizedMessage("general_denied")) };

  /**
   * supporting fields & selectables for NAC filter
   */
  protected SelectItem[] filterNacSelectables = { new SelectItem("", ""),
      new SelectItem(NACState.ALLOWED_BY_ADMIN, Utilities.getLocalizedMessage("general_allowed")),
      new SelectItem(NACState.DENIED_BY_ADMIN, Utilities.getLocalizedMessage("general_denied")) };

  /**
   * supporting fields & selectables for SME filter
   */
  protected SelectItem[] filterSmeSelectables = { new SelectItem("", ""),
      new SelectItem(SMEState.ALLOWED_BY_ADMIN, Utilities.getLocalizedMessage("general_allowed")),
      new SelectItem(SMEState.DENIED_BY_ADMIN, Utilities.getLocalizedMessage("general_denied")) };

  /**
   * supporting fields & selectables for SSP filter
   */
  protected SelectItem[] filterSspSelectables = { new SelectItem("", ""),
      new SelectItem(SSPState.SELFPROVISIONING_FINISHED,
          Utilities.getLocalizedMessage("ssp_registration_finished")),
      new SelectItem(SSPState.SELFPROVISIONING_INPROGRESS,
          Utilities.getLocalizedMessage("ssp_status_in_progress")),
      new SelectItem(SSPState.SELFPROVISIONING_FAILED,
          Utilities.getLocalizedMessage("ssp_status_failed")),
      new SelectItem(SSPState.SELFPROVISIONING_DECOMMISSIONED,
          Utilities.getLocalizedMessage("general_decommissioned")) };

  /**
   * the date of the scheduled install / uninstall action
   */
  protected Date executionDate;
  
  /**
   * the hour of the scheduled install / uninstall action
   */
  protected String execHour;
  
  /**
   * The minute of the scheduled install / uninstall action
   */
  protected String execMinute;
  
  /**
   * flag showing, if the actions have to execute asap or should be scheduled
   */
  protected String executionMode;

  /**
   * flag showing, if a profile is to be installed containing managed settings only
   */
  protected String sendManagedSettingsOnly;

  /**
   * message key used when the customer could not be loaded
   */
  private static final String COULD_NOT_FIND = "could_not_find";

  public void init() {
    logger.debug("init()");
    Customer customer = null;
    try {
      customer = customerService.get(sessionInformation.getCustomerId());
      // EAS proxy availability reads the property from the customer Customer.MTA_CUSTOMER_ID, not
      // from the session customer.
      easAvailable = CustomerUtils.isEasProxy(customer, customerService.getCustomerPropertyValue
          (Customer.MTA_CUSTOMER_ID, "reap.cert.fingerprint.0"), mdmSystemConfig);
      nacAvailable = CustomerUtils.isNac(customer, mdmSystemConfig);
      sswAvailable = CustomerUtils.isSsw(customer);
    } catch (ObjectNotFoundException e) {
      logger.error("could not find customer with id " + sessionInformation.getCustomerId(), e);
      Utilities.addGlobalMessageToContext(COULD_NOT_FIND, COULD_NOT_FIND, FacesMessage.SEVERITY_ERROR);
      Utilities.navigateToPage("/content/index.xhtml");
    } catch (PersistenceOperationException e) {
      logger.error("could not load customer with id " + sessionInformation.getCustomerId(), e);
      Utilities.addGlobalMessageToContext(COULD_NOT_FIND, COULD_NOT_FIND, FacesMessage.SEVERITY_ERROR);
      Utilities.navigateToPage("/content/index.xhtml");
    }
  }

  /**
   * Switch the first step to device group selection.
   */
  public abstract void onGoToGroupsSelection();

  /**
   * Switch the first step to single device selection.
   */
  public abstract void onGoToDeviceSelection();

  /**
   * Carries out the install or uninstall when the wizard finishes and returns the navigation
   * outcome.
   */
  public abstract String onFinishElementToInstallWizard();

  /**
   * Filter callback for the last-seen column. It returns true if the row value matches the filter.
   */
  public abstract boolean onFilterByLastSeen(Object value, Object filter, Locale locale);

  /**
   * Platform this wizard operates on. It also drives which OS lists the filter uses.
   */
  public abstract OsPlatform getPlatform();

  /**
   * Flow listener of the wizard. Please note that the wizzard is also used for profiles. This simply handles the steps
   * in the wizzard.
   *
   * @param event the data given from the GUI framework in which step one of the install wizzard currently is.
   * @return The navigation case to which the installation wizzard should navigate. The old step is returned if the
   * current location is not to be changed.
   */
  public String onFlowProcess(FlowEvent event) {
    String oldStep = event.getOldStep();
    String newStep = event.getNewStep();

    /*
     * Uninstall wizards have an additional step (UNINSTALL_WIZARD_TAB_ELEMENT_TO_UNINSTALL) between the device or
     * device group selection and the last step, in which the application or profile to be removed is selected.
     */
    if (uninstallAppWizard || uninstallProfileWizard) {
      // The element-to-uninstall list is only loaded when moving forward out of device or group
      // selection. Going back and forward again reloads it.
      if (oldStep.equals(INSTALL_WIZARD_TAB_DEVICE_OR_GROUP_SELECTION) &&
          newStep.equals(UNINSTALL_WIZARD_TAB_ELEMENT_TO_UNINSTALL)) {
        // Returning oldStep keeps the wizard on the current tab. Selection is only validated on
        // forward moves, never when going back.
        if (!checkSelectionValid()) {
          return oldStep;
        }
        showWizardBack = true;
        showWizardNext = true;
        showWizardFinish = false;
        if (uninstallAppWizard) {
          initInstalledApps();
        } else if (uninstallProfileWizard) {
          initInstalledProfiles();
        }
      } else if (oldStep.equals(UNINSTALL_WIZARD_TAB_ELEMENT_TO_UNINSTALL) && newStep.equals
          (INSTALL_WIZARD_TAB_LAST)) {
        // The app check takes precedence when both uninstall flags are set. The step can only be
        // left forward once the matching element has been picked.
        if (uninstallAppWizard && selectedInstalledApp == null) {
          Utilities.addGlobalMessageToContext("general_select_app", "general_select_app",
              FacesMessage.SEVERITY_ERROR);
          return oldStep;
        } else if (uninstallProfileWizard && selectedInstalledProfile == null) {
          Utilities.addGlobalMessageToContext("profile_not_given", "profile_not_given",
              FacesMessage.SEVERITY_ERROR);
          return oldStep;
        }
        showWizardBack = true;
        showWizardNext = false;
        showWizardFinish = true;
      } else if (oldStep.equals(INSTALL_WIZARD_TAB_LAST) && newStep.equals(UNINSTALL_WIZARD_TAB_ELEMENT_TO_UNINSTALL)) {
        showWizardBack = true;
        showWizardNext = true;
        showWizardFinish = false;
      } else if (oldStep.equals(UNINSTALL_WIZARD_TAB_ELEMENT_TO_UNINSTALL) && newStep.equals
          (INSTALL_WIZARD_TAB_DEVICE_OR_GROUP_SELECTION)) {
        showWizardBack = false;
        showWizardNext = true;
        showWizardFinish = false;
      }
    } else {
      // Install and deploy wizards have only two steps, so Finish is shown as soon as a valid
      // device or group selection is made.
      if (oldStep.equals(INSTALL_WIZARD_TAB_DEVICE_OR_GROUP_SELECTION) && newStep.equals(INSTALL_WIZARD_TAB_LAST)) {
        if (!checkSelectionValid()) {
          return oldStep;
        }
        showWizardBack = true;
        showWizardNext = false;
        showWizardFinish = true;
      } else if (oldStep.equals(INSTALL_WIZARD_TAB_LAST) && newStep.equals(INSTALL_WIZARD_TAB_DEVICE_OR_GROUP_SELECTION)) {
        showWizardBack = false;
        showWizardNext = true;
        showWizardFinish = false;
      }
    }

    return newStep;
  }

  /**
   * Free the resources from the install wizard tab, as for example large lists of devices etc.
   */
  public void destroy() {
    logger.debug("destroy()");
    // The device list is dropped and the injected services are released. The wizard must be
    // initialised again before it is reused.
    devices = null;
    deviceService.destroy();
    deviceGroupService.destroy();
    customerService.destroy();
  }

  /**
   * Initialize the device filter
   */
  public void initDeviceFilter(List<Os> oss, boolean managedOnly) {
    managedDevicesOnly = managedOnly;
    List<Long> osIds = new ArrayList<>();
    for (Os os : oss) {
      osIds.add(os.getOsId());
    }

    filterSelectedOsIdsWp8 = new ArrayList<>();
    filterSelectedOsIdsWd = new ArrayList<>();
    filterSelectedOsIdsAndroid = new ArrayList<>();
    filterSelectedOsIdsIos = new ArrayList<>();

    final OperatingSystemNameShortener osns = new OperatingSystemNameShortener();
    initialFilterSettings = new DeviceFilterSettings();
    // The Windows branches do not apply managedOnly and do not touch filterSettingsBean. Only the
    // android and ios path restricts to managed devices and marks the bean filter active.
    if (OsPlatform.windowsphone.equals(platform)) {
      initialFilterSettings.setOssWp8(osIds);
      filterSelectableOssAndroid = Collections.emptyList();
      filterSelectableOssIos = Collections.emptyList();

      // Every offered OS starts out selected, so the initial selection means "all". Labels are
      // shortened through the converter, which is called without a faces context or component.
      filterSelectableOssWp8 = Utilities.generateOsSelectItems(oss);
      for (SelectItem si : filterSelectableOssWp8) {
        si.setLabel(osns.getAsString(null, null, si.getLabel()));
        filterSelectedOsIdsWp8.add((Long) si.getValue());
      }
    } else if (OsPlatform.windowsdesktop.equals(platform)) {
      initialFilterSettings.setOssWinDesk(osIds);
      filterSelectableOssAndroid = Collections.emptyList();
      filterSelectableOssIos = Collections.emptyList();
      filterSelectableOssWp8 = Collections.emptyList();

      filterSelectableOssWd = Utilities.generateOsSelectItems(oss);
      for (SelectItem si : filterSelectableOssWd) {
        si.setLabel(osns.getAsString(null, null, si.getLabel()));
        filterSelectedOsIdsWd.add((Long) si.getValue());
      }
    } else {
      // The managed restriction goes into both the initial settings and the visible filter field,
      // so the UI shows the state that the initial device list was loaded with.
      if (managedDevicesOnly) {
        initialFilterSettings.setManagedState(ManagedState.managed);
        filterManagedState = ManagedState.managed;
      }
      // The bean keeps a reference to initialFilterSettings, so the OS IDs set below are still
      // seen through it.
      filterSettingsBean.setDeviceFilterActive(true);
      filterSettingsBean.setDeviceFilterSettings(initialFilterSettings);

      if (OsPlatform.android.equals(platform)) {
        initialFilterSettings.setOssAndroid(osIds);
        filterSelectableOssAndroid = Utilities.generateOsSelectItems(oss);
        filterSelectableOssIos = Collections.emptyList();
        filterSelectableOssWp8 = Collections.emptyList();

        for (SelectItem si : filterSelectableOssAndroid) {
          si.setLabel(osns.getAsString(null, null, si.getLabel()));
          filterSelectedOsIdsAndroid.add((Long) si.getValue());
        }
      } else {
        initialFilterSettings.setOssIos(osIds);
        filterSelectableOssAndroid = Collections.emptyList();
        filterSelectableOssIos = Utilities.generateOsSelectItems(oss);
        filterSelectableOssWp8 = Collections.emptyList();

        for (SelectItem si : filterSelectableOssIos) {
          si.setLabel(osns.getAsString(null, null, si.getLabel()));
          filterSelectedOsIdsIos.add((Long) si.getValue());
        }
      }
    }

    List<DeviceGroup> devGroups;

    try {
      devGroups = deviceGroupService.listDeviceGroups();
    } catch (PersistenceOperationException e) {
      Utilities.addGlobalMessageToContext("devicegroup_could_not_load_list", "devicegroup_could_not_load_list",
          FacesMessage.SEVERITY_ERROR);
      logger.error("could not load device groups - database error", e);
      // If the groups cannot be loaded, the method returns before the group selectors are rebuilt
      // and before any devices are loaded.
      return;
    } catch (ConcurrentModificationException e) {
      Utilities.addGlobalMessageToContext("devicegroup_could_not_load_list", "devicegroup_could_not_load_list",
          FacesMessage.SEVERITY_ERROR);
      logger.error("could not load device groups - concurrency error", e);
      return;
    }

    // Every device group starts out selected, matching the "no group restriction" meaning used by
    // onFilterDevices.
    filterSelectableDeviceGroupIds = new ArrayList<>(devGroups.size());
    filterSelectedDeviceGoupIds = new ArrayList<>();

    for (DeviceGroup devGrp : devGroups) {
      filterSelectableDeviceGroupIds.add(new SelectItem(devGrp.getDeviceGroupId(), devGrp.getName()));
      filterSelectedDeviceGoupIds.add(devGrp.getDeviceGroupId());
    }

    if (skipLoading) {
      return;
    }
    try {
      // The first device list is loaded with initialFilterSettings, so it reflects the platform OS
      // IDs and, on android and ios, the managed-only restriction.
      devices = deviceService.listFilteredDevices(initialFilterSettings);
    } catch (PersistenceOperationException e1) {
      logger.error("could not load deviceList for " + sessionInformation.getUserName() + " - database error", e1);
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage
          .SEVERITY_ERROR);
      devices = new ArrayList<>();
    } catch (ConcurrentModificationException e1) {
      logger.error("could not load deviceList for " + sessionInformation.getUserName() + " - concurrency issue", e1);
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage
          .SEVERITY_ERROR);
      devices = new ArrayList<>();
    }
  }

  /**
   * Initialize the device filter for the platform's managed devices of one management type (e.g. profile-owned
   * Android for Work devices). The older device entity lacks the type, so the device list keeps the devices that
   * the newer device service lists with it.
   */
  public void initDeviceFilter(OsPlatform platform, ManagementType type) {
    supportedManagementTypes = Collections.singletonList(type);
    initDeviceFilter(osService.list(platform), true);
    keepManagementType();
  }

  protected void keepManagementType() {
    if (supportedManagementTypes == null || devices == null) {
      return;
    }
    com.dalvavio.mobilecontrol.server.commons.tools.filter.DeviceFilterSettings dfs =
        new com.dalvavio.mobilecontrol.server.commons.tools.filter.DeviceFilterSettings();
    dfs.setOsPlatform(com.dalvavio.mobilecontrol.server.commons.os.OsPlatform.valueOf(platform.name()));
    dfs.setManagementTypes(supportedManagementTypes);
    Set<Long> ids = managementTypeDeviceService.listFilteredDevices(dfs).stream()
        .map(com.dalvavio.mobilecontrol.server.commons.device.Device::getDeviceId).collect(Collectors.toSet());
    devices.removeIf(device -> !ids.contains(device.getDeviceId()));
  }

  /**
   * Check if the filled data in the columns is sufficiently filled
   *
   * @return true, if check passed
   */
  protected boolean checkSelectionValid() {
    // Which list must be non-empty depends on showDeviceSelection. A null list is treated the same
    // as an empty one.
    if (isShowDeviceSelection() && (selectedDevices == null || selectedDevices.isEmpty())) {
      Utilities.addGlobalMessageToContext("device_not_given", "device_not_given",
          FacesMessage.SEVERITY_ERROR);
      return false;
    }

    if (!isShowDeviceSelection() && (selectedDeviceGroups == null || selectedDeviceGroups.isEmpty())) {
      Utilities.addGlobalMessageToContext("devicegroup_not_given", "devicegroup_not_given",
          FacesMessage.SEVERITY_ERROR);
      return false;
    }
    return true;
  }

  /*
   * Extended device filter implementation
   */
  @Override
  public void onFilterDevices() {
    logger.debug("onFilterDevices()");
    boolean extendedFilterActive = false;

    DeviceFilterSettings dfs = new DeviceFilterSettings();

    if (OsPlatform.android.equals(platform)) {
      // If every offered OS is selected, the OS choice adds no restriction and does not by itself
      // make the filter active. An empty selection, or one larger than the offered list, also
      // leaves the filter inactive, and the offered IDs are added back to the selection. For
      // example, with 3 offered and 0 selected, all 3 IDs are added.
      if (filterSelectedOsIdsAndroid.size() == filterSelectableOssAndroid.size()) {
        //all is selected, remove filter
        extendedFilterActive = false;
      } else if (filterSelectedOsIdsAndroid.isEmpty() || filterSelectedOsIdsAndroid.size() > filterSelectableOssAndroid
          .size()) {
        for (SelectItem os : filterSelectableOssAndroid) {
          filterSelectedOsIdsAndroid.add((Long) os.getValue());
        }
        extendedFilterActive = false;
      } else {
        extendedFilterActive = true;
      }
      // Only the current platform's OS ID list goes to the server. The other two platform lists
      // are sent empty.
      dfs.setOssIos(Collections.<Long>emptyList());
      dfs.setOssWp8(Collections.<Long>emptyList());
      dfs.setOssAndroid(filterSelectedOsIdsAndroid);
    } else if (OsPlatform.ios.equals(platform)) {
      if (filterSelectedOsIdsIos.size() == filterSelectableOssIos.size()) {
        //all is selected, remove filter
        extendedFilterActive = false;
      } else if (filterSelectedOsIdsIos.isEmpty() ||
          filterSelectedOsIdsIos.size() > filterSelectableOssIos.size()) {
        for (SelectItem os : filterSelectableOssIos) {
          filterSelectedOsIdsIos.add((Long) os.getValue());
        }
        extendedFilterActive = false;
      } else {
        extendedFilterActive = true;
      }
      dfs.setOssIos(filterSelectedOsIdsIos);
      dfs.setOssWp8(Collections.<Long>emptyList());
      dfs.setOssAndroid(Collections.<Long>emptyList());
    } else {
      if (filterSelectedOsIdsWp8.size() == filterSelectableOssWp8.size()) {
        //all is selected, remove filter
        extendedFilterActive = false;
      } else if (filterSelectedOsIdsWp8.isEmpty() || filterSelectedOsIdsWp8.size() > filterSelectableOssWp8.size()) {
        for (SelectItem os : filterSelectableOssWp8) {
          filterSelectedOsIdsWp8.add((Long) os.getValue());
        }
        extendedFilterActive = false;
      } else {
        extendedFilterActive = true;
      }
      dfs.setOssIos(Collections.<Long>emptyList());
      dfs.setOssWp8(filterSelectedOsIdsWp8);
      dfs.setOssAndroid(Collections.<Long>emptyList());
    }

    // Prepare the settings for the device filter server call
    if (!filterSelectedDeviceGoupIds.isEmpty()) {
      dfs.setDeviceGroups(filterSelectedDeviceGoupIds);
      if (filterSelectedDeviceGoupIds.size() < filterSelectableDeviceGroupIds.size()) {
        extendedFilterActive = true;
      }
    } else { //if nothing is selcted, do not filter at all
      for (SelectItem devGrp : filterSelectableDeviceGroupIds) {
        filterSelectedDeviceGoupIds.add((Long) devGrp.getValue());
      }
    }

    if (filterManagedState != null) {
      dfs.setManagedState(filterManagedState);
      extendedFilterActive = true;
    }

    // Each compliance constant maps to either the compliant flag or a violation severity, never
    // both. An unknown string sets neither and does not activate the filter.
    if (filterComplianceState != null) {
      dfs.setCompliant(null);
      dfs.setComplianceViolationSeverity(null);
      if (COMPLIANCE_STATE_COMPLIANT.equals(filterComplianceState)) {
        dfs.setCompliant(true);
      } else if (COMPLIANCE_STATE_NOT_COMPLIANT.equals(filterComplianceState)) {
        dfs.setCompliant(false);
      } else if (COMPLIANCE_STATE_NOT_COMPLIANT_LOW.equals(filterComplianceState)) {
        dfs.setComplianceViolationSeverity(ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_LOW);
      } else if (COMPLIANCE_STATE_NOT_COMPLIANT_MEDIUM.equals(filterComplianceState)) {
        dfs.setComplianceViolationSeverity(ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_MEDIUM);
      } else if (COMPLIANCE_STATE_NOT_COMPLIANT_HIGH.equals(filterComplianceState)) {
        dfs.setComplianceViolationSeverity(ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_HIGH);
      }

      if (dfs.getCompliant() != null || dfs.getComplianceViolationSeverity() != null) {
        extendedFilterActive = true;
      }
    }

    if (filterDeviceOwner != null) {
      dfs.setDeviceOwner(filterDeviceOwner);
      extendedFilterActive = true;
    }

    // filterPackageName, filterPackageIdentifier, filterProfileName, filterDevPropKey,
    // filterDevPropValue and filterLastSeenState must be non-null here, because isEmpty is called
    // on them directly. onResetFilter sets them all to "". An empty string means that criterion is
    // not applied.
    if (!filterPackageName.isEmpty()) {
      //pack the package name into the filter settings
      dfs.setInstalledAppName(filterPackageName);
      extendedFilterActive = true;
    }

    if (filterEasState != null) {
      dfs.setEasState(filterEasState);
      extendedFilterActive = true;
    }

    if (filterNacState != null) {
      dfs.setNacState(filterNacState);
      extendedFilterActive = true;
    }

    if (filterSmeState != null) {
      dfs.setSmeState(filterSmeState);
      extendedFilterActive = true;
    }

    if (filterSspState != null) {
      dfs.setSspState(filterSspState);
      extendedFilterActive = true;
    }

    if (!filterPackageIdentifier.isEmpty()) {
      //pack the package identifier into the filter settings
      dfs.setInstalledAppIdentifier(filterPackageIdentifier);
      extendedFilterActive = true;
    }

    if (filterPackageVersion != null && !filterPackageVersion.isEmpty()) {
      //pack the package version into the filter settings
      dfs.setInstalledAppVersion(filterPackageVersion);
      extendedFilterActive = true;
    }

    // access package installed option in any case, since it is "true" by default
    dfs.setAppInstalled(filterPackageInstalled);
    // filterPackageInstalled is unboxed here, so it must be non-null. onResetFilter sets it to
    // true, and with that default every call of this method counts the extended filter as active
    // and loads devices through listFilteredDevices.
    if (filterPackageInstalled) {
      extendedFilterActive = true;
    }

    if (!filterProfileName.isEmpty()) {
      //pack the profile name into the filter settings
      dfs.setInstalledProfileName(filterProfileName);
      extendedFilterActive = true;
    }

    if (filterProfileVersion != null && !filterProfileVersion.isEmpty()) {
      //pack the profile version into the filter settings
      dfs.setInstalledProfileVersion(filterProfileVersion);
      extendedFilterActive = true;
    }

    // access profile installed option in any case, since it is "true" by default
    dfs.setProfileInstalled(filterProfileInstalled);
    // filterProfileInstalled is unboxed in the same way and must be non-null. Its reset value of
    // true likewise marks the filter active.
    if (filterProfileInstalled) {
      extendedFilterActive = true;
    }

    if (!filterDevPropKey.isEmpty()) {
      //pack the device property key into the filter settings
      dfs.setDevicePropertyKey(filterDevPropKey);
      extendedFilterActive = true;
    }

    if (!filterDevPropValue.isEmpty()) {
      //pack the device property value into the filter settings
      dfs.setDevicePropertyValue(filterDevPropValue);
      extendedFilterActive = true;
    }

    if (!filterLastSeenState.isEmpty()) {
      //pack the last seen time into the filter settings
      dfs.setLastSeen(filterLastSeenState);
      extendedFilterActive = true;
    }

    // When no criterion restricts the list, the whole device list is loaded and the stored filter
    // settings are cleared to null. Otherwise the filter settings just built are stored.
    filterSettingsBean.setDeviceFilterActive(extendedFilterActive);

    if (extendedFilterActive) {
      try {
        devices = deviceService.listFilteredDevices(dfs);
      } catch (PersistenceOperationException e) {
        logger.error("could not load device list for " + sessionInformation.getUserName() + " - database error");
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage
            .SEVERITY_ERROR);
        // On a load failure the device list becomes empty rather than null, so the table still
        // renders.
        devices = new ArrayList<>();
      } catch (ConcurrentModificationException e) {
        logger.error("could not load device list for " + sessionInformation.getUserName() + " - concurrency issue");
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage
            .SEVERITY_ERROR);
        devices = new ArrayList<>();
      }
      // The settings are stored even when loading failed, so the filter bean reflects what the
      // user asked for while the table shows an empty list.
      filterSettingsBean.setDeviceFilterSettings(dfs);
    } else {
      try {
        devices = deviceService.list();
      } catch (PersistenceOperationException e) {
        logger.error("could not load device list for " + sessionInformation.getUserName() + " - database error");
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage
            .SEVERITY_ERROR);
        devices = new ArrayList<>();
      } catch (ConcurrentModificationException e) {
        logger.error("could not load device list for " + sessionInformation.getUserName() + " - concurrency issue");
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage
            .SEVERITY_ERROR);
        devices = new ArrayList<>();
      }
      filterSettingsBean.setDeviceFilterSettings(null);
    }
    keepManagementType();
  }

  @Override
  public void onResetFilter() {
    logger.debug("onResetFilter()");
    // initial work
    if (managedDevicesOnly) {
      filterSettingsBean.setDeviceFilterActive(true);
      filterManagedState = initialFilterSettings.getManagedState();
    } else {
      filterSettingsBean.setDeviceFilterActive(false);
      filterManagedState = null;
    }

    // common fields
    filterComplianceState = null;
    filterDeviceOwner = null;
    filterEasState = null;
    filterNacState = null;
    filterSmeState = null;
    filterSspState = null;
    
    // Filter for packages
    filterPackageName = "";
    filterPackageIdentifier = "";
    filterPackageVersion = "";
    filterPackageInstalled = true;
    
    // Filter for profiles
    filterProfileName = "";
    filterProfileVersion = "";
    filterProfileInstalled = true;
    
    // Filter for custom device properties
    filterDevPropKey = "";
    filterDevPropValue = "";
    filterLastSeenState = "";

    // re-select the lists that would be selected by default / initially
    filterSelectedOsIdsAndroid = new ArrayList<>();
    for (SelectItem os : filterSelectableOssAndroid) {
      filterSelectedOsIdsAndroid.add((Long) os.getValue());
    }
    filterSelectedOsIdsWp8 = new ArrayList<>();
    for (SelectItem os : filterSelectableOssWp8) {
      filterSelectedOsIdsWp8.add((Long) os.getValue());
    }
    filterSelectedOsIdsIos = new ArrayList<>();
    for (SelectItem os : filterSelectableOssIos) {
      filterSelectedOsIdsIos.add((Long) os.getValue());
    }
    if (filterSelectableOssWd != null) {
      filterSelectedOsIdsWd = new ArrayList<>();
      for (SelectItem os : filterSelectableOssWd) {
        filterSelectedOsIdsWd.add((Long) os.getValue());
      }
    }
    filterSelectedDeviceGoupIds = new ArrayList<>();
    for (SelectItem devGrp : filterSelectableDeviceGroupIds) {
      filterSelectedDeviceGoupIds.add((Long) devGrp.getValue());
    }

    try {
      // The reset reloads devices from initialFilterSettings, not from the last filter built by
      // onFilterDevices.
      devices = deviceService.listFilteredDevices(initialFilterSettings);
    } catch (PersistenceOperationException e) {
      logger.error("could not load device list for " + sessionInformation.getUserName() + " - database error");
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage
          .SEVERITY_ERROR);
      devices = new ArrayList<>();
    } catch (ConcurrentModificationException e) {
      logger.error("could not load device list for " + sessionInformation.getUserName() + " - concurrency issue");
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage
          .SEVERITY_ERROR);
      devices = new ArrayList<>();
    }
    keepManagementType();
  }

  /**
   * Load the list of all installed applications, by platform. This is only used for uninstall. The actual uninstall
   * wizard implements this method since the loading of apps is platform-specific.
   */
  protected void initInstalledApps() {
  }
  
  /**
   * Load the list of all installed profiles, by platform. This is only used for uninstall. The actual uninstall wizard
   * implements this method since the loading of profiles is platform-specific.
   */
  protected void initInstalledProfiles() {
  }

  /**
   * Get the final date (with time) received by the GUI.
   *
   * @return The date object representing the date and time of the execution value, useful for the deployment service.
   */
  protected Date getExecDate(String timeZone) {
    // Only an execution mode of exactly "1" schedules the action; any other value, including null,
    // means the action runs now and the returned date is the current time.
    if ("1".equals(executionMode)) {
      //There is a plan for to be executed, so transform the given parameters into a date instance
      Calendar cal = Calendar.getInstance();
      // The hour and minute are read in the given time zone, so "14:30" under "UTC" and under
      // "America/New_York" are different instants. TimeZone.getTimeZone falls back to GMT for an
      // id it does not recognise.
      cal.setTimeZone(TimeZone.getTimeZone(timeZone));
      cal.setTime(executionDate);
      // In scheduled mode, execHour and execMinute must be decimal strings, because
      // Integer.parseInt throws NumberFormatException on null or non-numeric input. For example,
      // an executionDate on some day with "14" and "30" yields 14:30:00 on that day.
      cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(execHour));
      cal.set(Calendar.MINUTE, Integer.parseInt(execMinute));
      cal.set(Calendar.SECOND, 0);
      return cal.getTime();
    } else {
      //this is an "execute immediately" action
      return new Date();
    }
  }

  /**
   * Decides whether the first step validates selectedDevices or selectedDeviceGroups.
   */
  public boolean isShowDeviceSelection() {
    return showDeviceSelection;
  }

  public boolean isShowWizardNext() {
    return showWizardNext;
  }

  public boolean isShowWizardBack() {
    return showWizardBack;
  }

  public void setShowWizardBack(boolean showWizardBack) {
    this.showWizardBack = showWizardBack;
  }

  public List<DeviceGroup> getDeviceGroups() {
    return deviceGroups;
  }

  public List<Device> getDevices() {
    return devices;
  }

  public List<Device> getFilteredDevices() {
    return filteredDevices;
  }

  public SelectItem[] getStatusOptionsLastSeen() {
    return statusOptionsLastSeen;
  }

  public List<DeviceGroup> getFilteredDeviceGroups() {
    return filteredGroups;
  }

  public void setFilteredDeviceGroups(List<DeviceGroup> deviceGroups) {
    this.filteredGroups = deviceGroups;
  }

  public void setFilteredDevices(List<Device> devices) {
    this.filteredDevices = devices;
  }

  public List<Device> getSelectedDevices() {
    return selectedDevices;
  }

  public void setSelectedDevices(List<Device> selectedDevices) {
    this.selectedDevices = selectedDevices;
  }

  public List<DeviceGroup> getSelectedDeviceGroups() {
    return selectedDeviceGroups;
  }

  public void setSelectedDeviceGroups(List<DeviceGroup> selectedDeviceGroups) {
    this.selectedDeviceGroups = selectedDeviceGroups;
  }

  public boolean isShowWizardFinish() {
    return showWizardFinish;
  }

  public void setExecutionMode(String executionMode) {
    this.executionMode = executionMode;
  }

  public String getExecutionMode() {
    return this.executionMode;
  }

  public void setExecutionDate(Date executionDate) {
    this.executionDate = executionDate;
  }

  public Date getExecutionDate() {
    return this.executionDate;
  }

  public void setExecHour(String execHour) {
    this.execHour = execHour;
  }

  public String getExecHour() {
    return this.execHour;
  }

  public void setExecMinute(String execMinute) {
    this.execMinute = execMinute;
  }

  public String getExecMinute() {
    return this.execMinute;
  }

  public boolean isUninstallAppWizard() {
    return uninstallAppWizard;
  }

  public void setUninstallAppWizard(boolean uninstallAppWizard) {
    this.uninstallAppWizard = uninstallAppWizard;
  }

  public List<InstalledApp> getInstalledApps() {
    return installedApps;
  }

  public void setInstalledApps(List<InstalledApp> installedApps) {
    this.installedApps = installedApps;
  }

  public List<InstalledApp> getFilteredInstalledApps() {
    return filteredInstalledApps;
  }

  public void setFilteredInstalledApps(List<InstalledApp> filteredInstalledApps) {
    this.filteredInstalledApps = filteredInstalledApps;
  }

  public InstalledApp getSelectedInstalledApp() {
    return selectedInstalledApp;
  }

  public void setSelectedInstalledApp(InstalledApp selectedInstalledApp) {
    this.selectedInstalledApp = selectedInstalledApp;
  }

  public InstalledProfile getSelectedInstalledProfile() {
    return selectedInstalledProfile;
  }

  public void setSelectedInstalledProfile(InstalledProfile selectedInstalledProfile) {
    this.selectedInstalledProfile = selectedInstalledProfile;
  }

  public List<InstalledProfile> getInstalledProfiles() {
    return installedProfiles;
  }

  public void setInstalledProfiles(List<InstalledProfile> installedProfiles) {
    this.installedProfiles = installedProfiles;
  }

  public List<InstalledProfile> getFilteredInstalledProfiles() {
    return filteredInstalledProfiles;
  }

  public void setFilteredInstalledProfiles(List<InstalledProfile> filteredInstalledProfiles) {
    this.filteredInstalledProfiles = filteredInstalledProfiles;
  }

  public boolean isUninstallProfileWizard() {
    return uninstallProfileWizard;
  }

  public void setUninstallProfileWizard(boolean uninstallProfileWizard) {
    this.uninstallProfileWizard = uninstallProfileWizard;
  }

  public String getSendManagedSettingsOnly() {
    return sendManagedSettingsOnly;
  }

  public void setSendManagedSettingsOnly(String sendManagedSettingsOnly) {
    this.sendManagedSettingsOnly = sendManagedSettingsOnly;
  }

  public boolean isManagedSettingsAvailable() {
    return managedSettingsAvailable;
  }

  public void setManagedSettingsAvailable(boolean managedSettingsAvailable) {
    this.managedSettingsAvailable = managedSettingsAvailable;
  }

  public ManagedState getFilterManagedState() {
    return filterManagedState;
  }

  public void setFilterManagedState(ManagedState filterManagedState) {
    this.filterManagedState = filterManagedState;
  }

  public String getFilterComplianceState() {
    return filterComplianceState;
  }

  public void setFilterComplianceState(String filterComplianceState) {
    this.filterComplianceState = filterComplianceState;
  }

  public DeviceOwner getFilterDeviceOwner() {
    return filterDeviceOwner;
  }

  public void setFilterDeviceOwner(DeviceOwner filterDeviceOwner) {
    this.filterDeviceOwner = filterDeviceOwner;
  }

  public EASState getFilterEasState() {
    return filterEasState;
  }

  public void setFilterEasState(EASState filterEasState) {
    this.filterEasState = filterEasState;
  }

  public NACState getFilterNacState() {
    return filterNacState;
  }

  public void setFilterNacState(NACState filterNacState) {
    this.filterNacState = filterNacState;
  }

  public SMEState getFilterSmeState() {
    return filterSmeState;
  }

  public void setFilterSmeState(SMEState filterSmeState) {
    this.filterSmeState = filterSmeState;
  }

  public SSPState getFilterSspState() {
    return filterSspState;
  }

  public void setFilterSspState(SSPState filterSspState) {
    this.filterSspState = filterSspState;
  }

  public List<Long> getFilterSelectedDeviceGoupIds() {
    return filterSelectedDeviceGoupIds;
  }

  public void setFilterSelectedDeviceGoupIds(List<Long> filterSelectedDeviceGoupIds) {
    this.filterSelectedDeviceGoupIds = filterSelectedDeviceGoupIds;
  }

  public String getFilterLastSeenState() {
    return filterLastSeenState;
  }

  public void setFilterLastSeenState(String filterLastSeenState) {
    this.filterLastSeenState = filterLastSeenState;
  }

  public SelectItem[] getFilterLastSeenSelectables() {
    return filterLastSeenSelectables;
  }

  public void setFilterLastSeenSelectables(
      SelectItem[] filterLastSeenSelectables) {
    this.filterLastSeenSelectables = filterLastSeenSelectables;
  }

  public List<Long> getFilterSelectedOsIdsAndroid() {
    return filterSelectedOsIdsAndroid;
  }

  public void setFilterSelectedOsIdsAndroid(
      List<Long> filterSelectedOsIdsAndroid) {
    this.filterSelectedOsIdsAndroid = filterSelectedOsIdsAndroid;
  }

  public List<SelectItem> getFilterSelectableOssAndroid() {
    return filterSelectableOssAndroid;
  }

  public void setFilterSelectableOssAndroid(
      List<SelectItem> filterSelectableOssAndroid) {
    this.filterSelectableOssAndroid = filterSelectableOssAndroid;
  }

  public List<Long> getFilterSelectedOsIdsIos() {
    return filterSelectedOsIdsIos;
  }

  public void setFilterSelectedOsIdsIos(List<Long> filterSelectedOsIdsIos) {
    this.filterSelectedOsIdsIos = filterSelectedOsIdsIos;
  }

  public List<SelectItem> getFilterSelectableOssIos() {
    return filterSelectableOssIos;
  }

  public void setFilterSelectableOssIos(List<SelectItem> filterSelectableOssIos) {
    this.filterSelectableOssIos = filterSelectableOssIos;
  }

  public List<Long> getFilterSelectedOsIdsWp8() {
    return filterSelectedOsIdsWp8;
  }

  public void setFilterSelectedOsIdsWp8(List<Long> filterSelectedOsIdsWp8) {
    this.filterSelectedOsIdsWp8 = filterSelectedOsIdsWp8;
  }

  public List<SelectItem> getFilterSelectableOssWp8() {
    return filterSelectableOssWp8;
  }

  public void setFilterSelectableOssWp8(List<SelectItem> filterSelectableOssWp8) {
    this.filterSelectableOssWp8 = filterSelectableOssWp8;
  }

  public Boolean getFilterPackageInstalled() {
    return filterPackageInstalled;
  }

  public void setFilterPackageInstalled(Boolean filterPackageInstalled) {
    this.filterPackageInstalled = filterPackageInstalled;
  }

  public String getFilterPackageName() {
    return filterPackageName;
  }

  public void setFilterPackageName(String filterPackageName) {
    this.filterPackageName = filterPackageName;
  }

  public String getFilterPackageIdentifier() {
    return filterPackageIdentifier;
  }

  public void setFilterPackageIdentifier(String filterPackageIdentifier) {
    this.filterPackageIdentifier = filterPackageIdentifier;
  }

  public String getFilterPackageVersion() {
    return filterPackageVersion;
  }

  public void setFilterPackageVersion(String filterPackageVersion) {
    this.filterPackageVersion = filterPackageVersion;
  }

  public Boolean getFilterProfileInstalled() {
    return filterProfileInstalled;
  }

  public void setFilterProfileInstalled(Boolean filterProfileInstalled) {
    this.filterProfileInstalled = filterProfileInstalled;
  }

  public String getFilterProfileName() {
    return filterProfileName;
  }

  public void setFilterProfileName(String filterProfileName) {
    this.filterProfileName = filterProfileName;
  }

  public String getFilterProfileVersion() {
    return filterProfileVersion;
  }

  public void setFilterProfileVersion(String filterProfileVersion) {
    this.filterProfileVersion = filterProfileVersion;
  }

  public String getFilterDevPropKey() {
    return filterDevPropKey;
  }

  public void setFilterDevPropKey(String filterDevPropKey) {
    this.filterDevPropKey = filterDevPropKey;
  }

  public String getFilterDevPropValue() {
    return filterDevPropValue;
  }

  public void setFilterDevPropValue(String filterDevPropValue) {
    this.filterDevPropValue = filterDevPropValue;
  }

  public SelectItem[] getFilterManagedSelectables() {
    return filterManagedSelectables;
  }

  public void setFilterManagedSelectables(SelectItem[] filterManagedSelectables) {
    this.filterManagedSelectables = filterManagedSelectables;
  }

  public SelectItem[] getFilterCompliantSelectables() {
    return filterCompliantSelectables;
  }

  public void setFilterCompliantSelectables(
      SelectItem[] filterCompliantSelectables) {
    this.filterCompliantSelectables = filterCompliantSelectables;
  }

  public SelectItem[] getFilterOwnerSelectables() {
    return filterOwnerSelectables;
  }

  public void setFilterOwnerSelectables(SelectItem[] filterOwnerSelectables) {
    this.filterOwnerSelectables = filterOwnerSelectables;
  }

  public SelectItem[] getFilterEasSelectables() {
    return filterEasSelectables;
  }

  public void setFilterEasSelectables(SelectItem[] filterEasSelectables) {
    this.filterEasSelectables = filterEasSelectables;
  }

  public SelectItem[] getFilterNacSelectables() {
    return filterNacSelectables;
  }

  public void setFilterNacSelectables(SelectItem[] filterNacSelectables) {
    this.filterNacSelectables = filterNacSelectables;
  }

  public SelectItem[] getFilterSmeSelectables() {
    return filterSmeSelectables;
  }

  public void setFilterSmeSelectables(SelectItem[] filterSmeSelectables) {
    this.filterSmeSelectables = filterSmeSelectables;
  }

  public SelectItem[] getFilterSspSelectables() {
    return filterSspSelectables;
  }

  public void setFilterSspSelectables(SelectItem[] filterSspSelectables) {
    this.filterSspSelectables = filterSspSelectables;
  }

  public List<SelectItem> getFilterSelectableDeviceGroupIds() {
    return filterSelectableDeviceGroupIds;
  }

  public void setFilterSelectableDeviceGroupIds(
      List<SelectItem> filterSelectableDeviceGroupIds) {
    this.filterSelectableDeviceGroupIds = filterSelectableDeviceGroupIds;
  }

  /**
   * The availability flags are primitives and are boxed here, so these getters never return null.
   */
  public Boolean getEasAvailable() {
    return easAvailable;
  }

  public Boolean getNacAvailable() {
    return nacAvailable;
  }

  public Boolean getSswAvailable() {
    return sswAvailable;
  }

  public String getSelectionLabelDependingOnCurrentSelection( 
      List<Long> selectedIds, List<SelectItem> selectableItems) {
    String message = Utilities.getLocalizedMessage("general_selection_none_selected");
    // Equal sizes count as "all selected", including 0 selected of 0 offered. Otherwise, any
    // non-empty selection reads "some", and a null or empty one reads "none". For example, 2 of 5
    // gives "some".
    if (((selectedIds != null) && (selectableItems != null)) && (selectedIds.size() == selectableItems.size())) {
      message = Utilities.getLocalizedMessage("general_selection_all_selected");
    } else {
      if ((selectedIds != null) && (selectedIds.size() > 0)) {
        message = Utilities.getLocalizedMessage("general_selection_some_selected");
      }
    }
    return message;
  }

  /**
   * What is the current selection? In the backend, the referring IDs are stored in lists but for the sake of the user
   * something simpler is computed.
   */
  public String getDeviceGroupSelectionLabel() {
    return getSelectionLabelDependingOnCurrentSelection(filterSelectedDeviceGoupIds, filterSelectableDeviceGroupIds);
  }

  public String getAndroidSelectionLabel() {
    return getSelectionLabelDependingOnCurrentSelection(filterSelectedOsIdsAndroid, filterSelectableOssAndroid);
  }

  public String getIosSelectionLabel() {
    return getSelectionLabelDependingOnCurrentSelection(filterSelectedOsIdsIos, filterSelectableOssIos);
  }

  public String getWp8SelectionLabel() {
    return getSelectionLabelDependingOnCurrentSelection(filterSelectedOsIdsWp8, filterSelectableOssWp8);
  }

  /**
   * Windows desktop OS lists are not counted. For example, an android wizard has an empty iOS list
   * and an empty Wp8 list, so the result is 1.
   */
  public int getOsColumnCount() {
    int returner = 0;
    if (filterSelectableOssAndroid != null && !filterSelectableOssAndroid.isEmpty()) {
      returner++;
    }
    if (filterSelectableOssIos != null && !filterSelectableOssIos.isEmpty()) {
      returner++;
    }
    if (filterSelectableOssWp8 != null && !filterSelectableOssWp8.isEmpty()) {
      returner++;
    }
    return returner;
  }

  public List<SelectItem> getFilterSelectableOssWd() {
    return filterSelectableOssWd;
  }

  public void setFilterSelectableOssWd(List<SelectItem> filterSelectableOssWd) {
    this.filterSelectableOssWd = filterSelectableOssWd;
  }

  public String getWdSelectionLabel() {
    return getSelectionLabelDependingOnCurrentSelection(filterSelectedOsIdsWd, filterSelectableOssWd);
  }

  public List<Long> getFilterSelectedOsIdsWd() {
    return filterSelectedOsIdsWd;
  }

  public void setFilterSelectedOsIdsWd(List<Long> filterSelectedOsIdsWd) {
    this.filterSelectedOsIdsWd = filterSelectedOsIdsWd;
  }

  public void setShowDeviceSelection(boolean showDeviceSelection) {
    this.showDeviceSelection = showDeviceSelection;
  }

}
