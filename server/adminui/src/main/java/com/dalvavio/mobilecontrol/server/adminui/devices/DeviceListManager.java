/*
 * Drives the device list page and its bulk-action dialogs. init loads the filter choices, the
 * per-platform OS lists, the device groups and the device list, then derives per-customer feature
 * flags, a per-device map of finished self-provisioning, and Apple DEP availability. Most bulk
 * actions take two requests: an on... method checks the right and sets a show flag that opens a
 * dialog, and the matching onConfirm... method turns selectedDevices into an ID list, calls
 * DeviceService, then reloads devices or redirects. Filter fields are mapped to a
 * DeviceFilterSettings kept in FilterSettingsBean, which init reads back through initDeviceFilter
 * when the filter is marked active. Action methods return "" to stay on the page, or a
 * faces-redirect outcome.
 */
package com.dalvavio.mobilecontrol.server.adminui.devices;

import com.dalvavio.mobilecontrol.server.adminui.converters.DeviceModelNameShortener;
import com.dalvavio.mobilecontrol.server.adminui.converters.OperatingSystemNameShortener;
import com.dalvavio.mobilecontrol.server.adminui.converters.TimestampToStringConverter;
import com.dalvavio.mobilecontrol.server.adminui.enrollmentwizard.EnrollmentWizardManager;
import com.dalvavio.mobilecontrol.server.adminui.settings.FilterSettingsBean;
import com.dalvavio.mobilecontrol.server.adminui.template.ExtendedDeviceFilterInterface;
import com.dalvavio.mobilecontrol.server.adminui.util.RequestUrlBuilder;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.ServerToken;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.device.ComplianceViolationSeverity;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceOwner;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.device.EASState;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.device.NACState;
import com.dalvavio.mobilecontrol.server.device.SMEState;
import com.dalvavio.mobilecontrol.server.device.SSPState;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroupService;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.os.OsService;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.filter.DeviceFilterSettings;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.event.AjaxBehaviorEvent;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

/**
 * Exposed to pages under the EL name deviceListManager and kept for the life of one view, so
 * dialog flags, the selection and tmpDevice carry from an opening request to its confirming
 * request. JSF view-scoped beans must be Serializable, which is why the class implements it.
 */
@Named("deviceListManager")
@ViewScoped
public class DeviceListManager implements ExtendedDeviceFilterInterface, Serializable {

    /**
     * Fixed version id for Java serialization of this view-scoped bean, so a serialized copy can
     * be read back as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1873459608166024046L;

    /**
     * Request parameter name for a new device's platform; pages reach it through
     * getParamDevicePlatform.
     */
    public final static String PARAM_DEVICE_PLATFORM = "smc_param_newDevicePlatform";

    /**
     * The five string keys below are the select values of filterCompliantSelectables.
     * onFilterDevices maps COMPLIANT and NOT_COMPLIANT to the settings' compliant flag and the
     * three severity keys to a ComplianceViolationSeverity; initDeviceFilter maps them back the
     * other way.
     */
    final static String COMPLIANCE_STATE_NOT_COMPLIANT_HIGH = "COMPLIANT_STATE_DTO_HIGH";
    final static String COMPLIANCE_STATE_NOT_COMPLIANT_MEDIUM = "COMPLIANT_STATE_DTO_MEDIUM";
    final static String COMPLIANCE_STATE_NOT_COMPLIANT_LOW = "COMPLIANT_STATE_DTO_LOW";
    final static String COMPLIANCE_STATE_NOT_COMPLIANT = "COMPLIANT_STATE_DTO_FALSE";
    final static String COMPLIANCE_STATE_COMPLIANT = "COMPLIANT_STATE_DTO_TRUE";

    /**
     * Injected logger; setLogger lets a caller replace it outside injection.
     */
    @Inject
    private Logger logger;

    /**
     * Source of every device read and bulk operation in this bean; destroy() calls its destroy()
     * when the view ends.
     */
    @Inject
    private DeviceService deviceService;

    /**
     * Supplies device groups both for the filter in init and for the group-change dialog.
     */
    @Inject
    private DeviceGroupService deviceGroupService;

    /**
     * Supplies the per-platform OS lists that init turns into filter choices.
     */
    @Inject
    private OsService osService;

    /**
     * Action methods put smc_param_objectId here just before they return the task-view redirect.
     */
    @Inject
    private SessionParams params;

    /**
     * Provides the customer id, the user name used in log lines and the MTA check used by init and
     * checkPrepareImportDevices.
     */
    @Inject
    private SessionInformation sessionInformation;

    /**
     * Holds the filter-active flag and the stored DeviceFilterSettings, which init, the delete
     * confirmations, onFilterDevices and onResetFilter all read or write.
     */
    @Inject
    private FilterSettingsBean filterSettingsBean;

    /**
     * Used for the NAC and EAS availability checks and for deriving the customer key and AES init
     * vector in refreshAppleDep.
     */
    @Inject
    private MdmSystemConfiguration mdmSystemConfig;

    @Inject
    private CustomerService customerService;

    /**
     * Rights and visibility of the enrollment wizard are delegated to this manager.
     */
    @Inject
    private EnrollmentWizardManager enrollmentWizardManager;

    /**
     * Rows shown in the device table. Every reload replaces the whole list, a failed load leaves
     * an empty list with an error message, and destroy() sets it to null.
     */
    private List<Device> devices;

    /**
     * Rows ticked in the table. The onConfirm... methods build their ID lists from it and clear it
     * after a successful call; the two data-table filter handlers set it to null.
     */
    private List<Device> selectedDevices = new ArrayList<>();

    /**
     * Built fresh by onChangeMultipleDeviceGroup from the current groups, each item holding a
     * group id and name.
     */
    private List<SelectItem> selectableDeviceGroups;

    private List<Device> filteredDevices;

    /**
     * The single device picked by onDeleteDevice and deleted by onConfirmDeleteDevice; set back to
     * null after a successful delete.
     */
    private Device tmpDevice;

    /**
     * Target group id for the group-change dialog, preset to the first listed group and then set
     * from the page.
     */
    private Long tmpDeviceGroup;

    /**
     * Loaded in init; refreshAppleDep reads its properties, so it must be called after init has
     * set this field.
     */
    private Customer customer;

    /**
     * One delete dialog serves both single and multiple delete; multipleDelete tells the page
     * which confirmation to use.
     */
    private boolean showMultipleDeleteDialog = false;

    private boolean showMultipleGroupChangeDialog = false;

    private boolean showMultipleLockDialog = false;

    private List<SelectItem> selectableNacModes;

    private NACState selectedNacMode;

    private boolean showMultipleNacStateDialog = false;

    private List<SelectItem> selectableEasModes;

    private EASState selectedEasMode;

    private boolean showMultipleEasStateDialog = false;

    private List<SelectItem> selectableSmeModes;

    private SMEState selectedSmeMode;

    private boolean showMultipleSmeStateDialog = false;

    /**
     * True only while the delete dialog was opened by onDeleteSelectedDevices; onDeleteDevice and
     * both the confirm and cancel methods set it back to false.
     */
    private boolean multipleDelete = false;

    /**
     * Set together with showMultipleWipeDialog and cleared together with it on confirm or cancel.
     */
    private boolean multipleWipe = false;

    private boolean showMultipleEnrollDialog = false;

    private boolean showMultipleTextMessageDialog = false;

    private boolean showMultipleDecommissionDialog = false;

    private boolean showMultipleWipeDialog = false;

    private boolean showMultipleReconfigureSmcAppDialog = false;

    /**
     * Reset to "" each time the text dialog opens; onConfirmSendTextMessageToDevices refuses to
     * send when it is null or empty.
     */
    private String textMessage;

    /**
     * Passed with lockScreenMessage to lockDevicesNow; onCancelMultipleLockDialog resets both to
     * "".
     */
    private String lockScreenPhonenumber;

    private String lockScreenMessage;

    /* device list filter */
    private List<Long> filterSelectedOsIdsAndroid;

    /**
     * OS choices per platform, each item holding a Long OS id. The matching filterSelectedOsIds...
     * list starts with every id, and onFilterDevices treats equal sizes of the selected and
     * selectable lists as no OS restriction for that platform.
     */
    private List<SelectItem> filterSelectableOssAndroid;

    private List<Long> filterSelectedOsIdsWp8;

    private List<Long> filterSelectedOsIdsWd;

    private List<SelectItem> filterSelectableOssWp8;

    private List<SelectItem> filterSelectableOssWd;

    private List<Long> filterSelectedOsIdsIos;

    private List<SelectItem> filterSelectableOssIos;

    /**
     * Group choices, each item holding a Long group id and the group name; init also puts every id
     * into filterSelectedDeviceGoupIds.
     */
    private List<SelectItem> filterSelectableDeviceGroupIds;

    private List<Long> filterSelectedDeviceGoupIds;

    private ManagedState filterManagedState;

    private SelectItem[] filterManagedSelectables;

    /**
     * Holds one of the five COMPLIANCE_STATE_ keys, null, or the empty value of the first select
     * item; only the five keys set a criterion.
     */
    private String filterComplianceState;

    private SelectItem[] filterCompliantSelectables;

    private DeviceOwner filterDeviceOwner;

    private SelectItem[] filterOwnerSelectables;

    private SelectItem[] filterEasSelectables;

    private EASState filterEasState;

    private SelectItem[] filterNacSelectables;

    private NACState filterNacState;

    private SelectItem[] filterSmeSelectables;

    private SMEState filterSmeState;

    private SelectItem[] filterSspSelectables;

    private SSPState filterSspState;

    private SelectItem[] filterLastSeenSelectables;

    /**
     * Holds one of the timestamp_gap_ keys or ""; a non-empty value is passed unchanged to
     * DeviceFilterSettings.setLastSeen.
     */
    private String filterLastSeenState;

    private String filterPackageName;

    private String filterPackageIdentifier;

    private String filterPackageVersion;

    /**
     * Copied into the settings on every filter run whether or not a package name is set;
     * onResetFilter puts it back to true.
     */
    private Boolean filterPackageInstalled;

    private String filterProfileName;

    private String filterProfileVersion;

    private Boolean filterProfileInstalled;

    private String filterDevPropKey;

    private String filterDevPropValue;

    /**
     * Feature flags computed once in init from the customer and system configuration and read by
     * the page and by checkChangeMultipleEasState.
     */
    private boolean nacAvailable;

    boolean easAvailable;

    private boolean sswAvailable;

    /**
     * Set only by refreshAppleDep; gates checkListAppleDepDevices.
     */
    boolean appleDepAvailable;

    /**
     * Value of the customer's general.usermanagement.mode property; when it equals "external" the
     * return-to-user redirects go to the external user page.
     */
    String ldapMode;

    /**
     * Device id to SSP result: true for a finished self-provisioning, false for any other SSP
     * state, null for no SSP state. Built in init from the device list loaded there.
     */
    private Map<Long, Boolean> sspOkStates;

    /**
     * Set when a dialog is opened and read again on confirm, so the confirmation redirects back to
     * the user detail page instead of the device list.
     */
    boolean fromUser;

    /**
     * True in init when the global device-list filter string is non-empty, then set by the two
     * data-table filter handlers.
     */
    private boolean currentlyFiltering;

    public void onTest() {

    }

    /**
     * Runs once per view after injection. The order matters: the OS and group choices must exist
     * before the all-selected lists are built and before initDeviceFilter, which refills empty
     * stored lists from them, and customer must be loaded before refreshAppleDep. A return at the
     * MTA check, on the two task-view pages or on a device-group load failure leaves every field
     * assigned after that point unset.
     */
    @SuppressWarnings("deprecation")
    @PostConstruct
    public void init() {
        logger.debug("init()");
        // Null-safe test: a null or empty global device-list filter leaves currentlyFiltering
        // false.
        currentlyFiltering = filterSettingsBean.getGlobalFilterSettings().getGlobalFilterDeviceList() != null &&
                !filterSettingsBean.getGlobalFilterSettings().getGlobalFilterDeviceList().isEmpty();
        // Resets the session's current device id to null each time a view using this bean is
        // created.
        sessionInformation.setDeviceId(null);

        // An MTA user working in the MTA account gets an error message and is sent to the index
        // page before anything is loaded.
        if (sessionInformation.isMtaWorkingInMtaAccount()) {
            logger.error("user has insufficient rights. rejecting access.");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/index.xhtml");
            return;
        }

        // On the task-view and archive pages the bean stops here, so none of the filter choices or
        // device data are loaded there.
        String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
        if (("/content/taskview/taskview.xhtml".equals(viewId)) || ("/content/taskview/showArchive.xhtml".equals(viewId))) {
            return;
        }

        // Every selectable array starts with an item whose value and label are "", which stands
        // for no filter on that column; the other values are message keys also used as the label
        // keys.
        filterLastSeenSelectables = new SelectItem[]{new SelectItem("", ""),
                new SelectItem("timestamp_gap_few_minutes", Utilities.getLocalizedMessage("timestamp_gap_few_minutes")),
                new SelectItem("timestamp_gap_1_hour", Utilities.getLocalizedMessage("timestamp_gap_1_hour")),
                new SelectItem("timestamp_gap_12_hours", Utilities.getLocalizedMessage("timestamp_gap_12_hours")),
                new SelectItem("timestamp_gap_1_day", Utilities.getLocalizedMessage("timestamp_gap_1_day")),
                new SelectItem("timestamp_gap_3_days", Utilities.getLocalizedMessage("timestamp_gap_3_days")),
                new SelectItem("timestamp_gap_1_week", Utilities.getLocalizedMessage("timestamp_gap_1_week")),
                new SelectItem("timestamp_gap_1_month", Utilities.getLocalizedMessage("timestamp_gap_1_month")),
                new SelectItem("timestamp_gap_never", Utilities.getLocalizedMessage("timestamp_gap_never"))};

        // Values are ManagedState constants, so the selected value can be stored directly in
        // filterManagedState.
        filterManagedSelectables = new SelectItem[]{new SelectItem("", ""),
                new SelectItem(ManagedState.managed, Utilities.getLocalizedMessage("general_managed")),
                new SelectItem(ManagedState.notManaged, Utilities.getLocalizedMessage("general_not_managed")),
                new SelectItem(ManagedState.decommissioned, Utilities.getLocalizedMessage("general_decommissioned")),
                new SelectItem(ManagedState.checkedOut, Utilities.getLocalizedMessage("general_checked_out")),
                new SelectItem(ManagedState.wiped, Utilities.getLocalizedMessage("general_wiped")),
                new SelectItem(ManagedState.enrolling, Utilities.getLocalizedMessage("general_enrolling"))};

        // Values are the COMPLIANCE_STATE_ keys declared above, not enum constants, because one
        // select mixes the compliant flag with the violation severities.
        filterCompliantSelectables = new SelectItem[]{new SelectItem("", ""),
                new SelectItem(COMPLIANCE_STATE_COMPLIANT, Utilities.getLocalizedMessage("general_compliant")),
                new SelectItem(COMPLIANCE_STATE_NOT_COMPLIANT, Utilities.getLocalizedMessage("general_not_compliant")),
                new SelectItem(COMPLIANCE_STATE_NOT_COMPLIANT_LOW, Utilities.getLocalizedMessage("inv_devices_complianceViolationSeverityNotCompliantLow")),
                new SelectItem(COMPLIANCE_STATE_NOT_COMPLIANT_MEDIUM, Utilities.getLocalizedMessage("inv_devices_complianceViolationSeverityNotCompliantMedium")),
                new SelectItem(COMPLIANCE_STATE_NOT_COMPLIANT_HIGH, Utilities.getLocalizedMessage("inv_devices_complianceViolationSeverityNotCompliantHigh"))
        };

        // Owner, EAS, NAC and SME choices offer only the two admin-set values besides the empty
        // entry.
        filterOwnerSelectables = new SelectItem[]{new SelectItem("", ""),
                new SelectItem(DeviceOwner.corporate, Utilities.getLocalizedMessage("inv_devices_deviceOwner_corporate")),
                new SelectItem(DeviceOwner.employee, Utilities.getLocalizedMessage("inv_devices_deviceOwner_employee"))};

        filterEasSelectables = new SelectItem[]{new SelectItem("", ""),
                new SelectItem(EASState.ALLOWED_BY_ADMIN, Utilities.getLocalizedMessage("general_allowed")),
                new SelectItem(EASState.DENIED_BY_ADMIN, Utilities.getLocalizedMessage("general_denied"))};

        filterNacSelectables = new SelectItem[]{new SelectItem("", ""),
                new SelectItem(NACState.ALLOWED_BY_ADMIN, Utilities.getLocalizedMessage("general_allowed")),
                new SelectItem(NACState.DENIED_BY_ADMIN, Utilities.getLocalizedMessage("general_denied"))};

        filterSmeSelectables = new SelectItem[]{new SelectItem("", ""),
                new SelectItem(SMEState.ALLOWED_BY_ADMIN, Utilities.getLocalizedMessage("general_allowed")),
                new SelectItem(SMEState.DENIED_BY_ADMIN, Utilities.getLocalizedMessage("general_denied"))};

        // SSP choices cover finished, in progress, failed and decommissioned; the decommissioned
        // entry reuses the general label.
        filterSspSelectables = new SelectItem[]{new SelectItem("", ""),
                new SelectItem(SSPState.SELFPROVISIONING_FINISHED, Utilities.getLocalizedMessage("ssp_registration_finished")),
                new SelectItem(SSPState.SELFPROVISIONING_INPROGRESS, Utilities.getLocalizedMessage("ssp_status_in_progress")),
                new SelectItem(SSPState.SELFPROVISIONING_FAILED, Utilities.getLocalizedMessage("ssp_status_failed")),
                new SelectItem(SSPState.SELFPROVISIONING_DECOMMISSIONED, Utilities.getLocalizedMessage("general_decommissioned"))
        };

        // Each platform's OS list is loaded in its own try, so a failure on one platform shows an
        // error and leaves an empty list for that platform only. An empty list also lowers
        // getOsColumnCount.
        try {
            filterSelectableOssAndroid = Utilities.generateOsSelectItems(osService.list(OsPlatform.android));
        } catch (PersistenceOperationException e1) {
            logger.error("could not load android os list for " + sessionInformation.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            filterSelectableOssAndroid = new ArrayList<>();
        } catch (ConcurrentModificationException e1) {
            logger.error("could not load android os list for " + sessionInformation.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            filterSelectableOssAndroid = new ArrayList<>();
        }
        try {
            filterSelectableOssWp8 = Utilities.generateOsSelectItems(osService.list(OsPlatform.windowsphone));
        } catch (PersistenceOperationException e1) {
            logger.error("could not load windowsphone os list for " + sessionInformation.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            filterSelectableOssWp8 = new ArrayList<>();
        } catch (ConcurrentModificationException e1) {
            logger.error("could not load windowsphone os list for " + sessionInformation.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            filterSelectableOssWp8 = new ArrayList<>();
        }
        try {
            filterSelectableOssWd = Utilities.generateOsSelectItems(osService.list(OsPlatform.windowsdesktop));
        } catch (PersistenceOperationException e1) {
            logger.error("could not load windowsdesktop os list for " + sessionInformation.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            filterSelectableOssWd = new ArrayList<>();
        } catch (ConcurrentModificationException e1) {
            logger.error("could not load windowsphone os list for " + sessionInformation.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            filterSelectableOssWd = new ArrayList<>();
        }
        try {
            filterSelectableOssIos = Utilities.generateOsSelectItems(osService.list(OsPlatform.ios));
        } catch (PersistenceOperationException e1) {
            logger.error("could not load ios os list for " + sessionInformation.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            filterSelectableOssIos = new ArrayList<>();
        } catch (ConcurrentModificationException e1) {
            logger.error("could not load ios os list for " + sessionInformation.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            filterSelectableOssIos = new ArrayList<>();
        }
        // Shorten Names of all OS selectables
        OperatingSystemNameShortener osns = new OperatingSystemNameShortener();
        // The shortener is called with null context and component and only rewrites each label;
        // the Long values used for filtering stay unchanged.
        for (SelectItem si : filterSelectableOssAndroid) {
            si.setLabel(osns.getAsString(null, null, si.getLabel()));
        }
        for (SelectItem si : filterSelectableOssIos) {
            si.setLabel(osns.getAsString(null, null, si.getLabel()));
        }
        for (SelectItem si : filterSelectableOssWp8) {
            si.setLabel(osns.getAsString(null, null, si.getLabel()));
        }
        for (SelectItem si : filterSelectableOssWd) {
            si.setLabel(osns.getAsString(null, null, si.getLabel()));
        }

        // A failure here ends init, so devices, customer, the SSP map and the Apple DEP flag are
        // not loaded for this view.
        List<DeviceGroup> devGroups;
        try {
            devGroups = deviceGroupService.listDeviceGroups();
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("devicegroup_could_not_load_list", "devicegroup_could_not_load_list", FacesMessage.SEVERITY_ERROR);
            logger.error("could not load device groups - database error", e);
            return;
        } catch (ConcurrentModificationException e) {
            Utilities.addGlobalMessageToContext("devicegroup_could_not_load_list", "devicegroup_could_not_load_list", FacesMessage.SEVERITY_ERROR);
            logger.error("could not load device groups - concurrency error", e);
            return;
        }

        // Every group goes into both lists, so by default all groups count as selected and
        // onFilterDevices sees no group restriction.
        filterSelectableDeviceGroupIds = new ArrayList<>(devGroups.size());
        filterSelectedDeviceGoupIds = new ArrayList<>();
        for (DeviceGroup devGrp : devGroups) {
            filterSelectableDeviceGroupIds.add(new SelectItem(devGrp.getDeviceGroupId(), devGrp.getName()));
            filterSelectedDeviceGoupIds.add(devGrp.getDeviceGroupId());
        }
        // Same all-selected default for the four OS platforms; the cast to Long relies on the OS
        // select items carrying Long values.
        filterSelectedOsIdsAndroid = new ArrayList<>();
        for (SelectItem os : filterSelectableOssAndroid) {
            filterSelectedOsIdsAndroid.add((Long) os.getValue());
        }
        filterSelectedOsIdsWp8 = new ArrayList<>();
        for (SelectItem os : filterSelectableOssWp8) {
            filterSelectedOsIdsWp8.add((Long) os.getValue());
        }
        filterSelectedOsIdsWd = new ArrayList<>();
        for (SelectItem os : filterSelectableOssWd) {
            filterSelectedOsIdsWd.add((Long) os.getValue());
        }
        filterSelectedOsIdsIos = new ArrayList<>();
        for (SelectItem os : filterSelectableOssIos) {
            filterSelectedOsIdsIos.add((Long) os.getValue());
        }
        // With a stored active filter, initDeviceFilter replaces the all-selected lists and filter
        // fields with the stored values before the filtered device list is loaded from the same
        // settings.
        if (filterSettingsBean.getDeviceFilterActive()) {
            initDeviceFilter();
            try {
                devices = deviceService.listFilteredDevices(filterSettingsBean.getDeviceFilterSettings());
            } catch (PersistenceOperationException e) {
                logger.error("could not load device list for " + sessionInformation.getUserName() + " - database error");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                devices = new ArrayList<>();
            } catch (ConcurrentModificationException e) {
                logger.error("could not load device list for " + sessionInformation.getUserName() + " - concurrency issue");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                devices = new ArrayList<>();
            }

        } else {
            try {
                devices = deviceService.list();
            } catch (PersistenceOperationException e) {
                logger.error("could not load device list for " + sessionInformation.getUserName() + " - database error");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                devices = new ArrayList<>();
            } catch (ConcurrentModificationException e) {
                logger.error("could not load device list for " + sessionInformation.getUserName() + " - concurrency issue");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                devices = new ArrayList<>();
            }
        }

        // Customer of the current session; both the feature flags below and refreshAppleDep read
        // it.
        customer = customerService.get(sessionInformation.getCustomerId());

        nacAvailable = CustomerUtils.isNac(customer, mdmSystemConfig);
        // EAS availability depends on the customer plus a property read from the MTA customer, not
        // from the current customer.
        easAvailable = CustomerUtils.isEasProxy(customer, customerService.getCustomerPropertyValue(
                Customer.MTA_CUSTOMER_ID, "reap.cert.fingerprint.0"), mdmSystemConfig);
        sswAvailable = CustomerUtils.isSsw(customer);

        // Read once here; all return-to-user redirects compare it against "external".
        ldapMode = customer.getPropertyValue("general.usermanagement.mode");

        // Example: device 7 with SELFPROVISIONING_FINISHED maps to true, device 8 with
        // SELFPROVISIONING_INPROGRESS to false, device 9 without SSP state to null. Only init and
        // setSspOkStates assign this map; reloads in the action methods leave it as built here.
        sspOkStates = new HashMap<>();
        for (Device tempDevice : this.devices) {
            // pre-fill the map that is looked up by getSspOkState
            if (tempDevice.getSspState() != null) {
                if (SSPState.SELFPROVISIONING_FINISHED.equals(tempDevice.getSspState())) {
                    sspOkStates.put(tempDevice.getDeviceId(), true);
                } else {
                    sspOkStates.put(tempDevice.getDeviceId(), false);
                }
            } else {
                sspOkStates.put(tempDevice.getDeviceId(), null);
            }
        }

        // Called last because it needs customer, which is set a few lines above.
        refreshAppleDep();

    }

    /**
     * Runs when the view ends: drops the device list and calls destroy() on the device,
     * device-group and customer services.
     */
    @PreDestroy
    public void destroy() {
        logger.debug("destroy()");
        devices = null;
        deviceService.destroy();
        deviceGroupService.destroy();
        customerService.destroy();
    }

    /**
     * Decides whether Apple DEP device listing is offered. The encrypted server token property
     * (default null) is decrypted with a key derived from the customer id and the configured AES
     * init vector, then parsed as JSON into a ServerToken; appleDepAvailable becomes true only
     * when parsing gives a non-null token. Any exception on the way logs, shows a generic error
     * and leaves the flag false.
     */
    public void refreshAppleDep() {
        logger.debug("refreshAppleDep()");
        String serverTokenEnc = CustomerUtils.getPropertyValueOrDefault(customer, "apple.dep.serverToken", null);
        ServerToken appleDepServerToken = null;
        // Reset first so a token that has been removed or no longer decrypts clears an earlier
        // true result.
        appleDepAvailable = false;
        if (serverTokenEnc != null) {
            // Starts as an empty array so the finally block has something to fill when key
            // generation itself throws.
            byte[] customerKey = new byte[0];
            try {
                customerKey = mdmSystemConfig.generateCustomerSpecificKey(sessionInformation.getCustomerId());
                byte[] serverTokenDec = AES.decodeAndDecrypt(serverTokenEnc, customerKey, mdmSystemConfig.getAesInitVector());
                appleDepServerToken = JSONTools.fromJson(serverTokenDec, ServerToken.class);
                if (appleDepServerToken != null) {
                    appleDepAvailable = true;
                }
            } catch (Exception e) {
                logger.error("could not read out server token for apple dep", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            } finally {
                // The parsed token is only used to set the flag, so the reference is dropped.
                appleDepServerToken = null;
                if (customerKey != null) {
                    // Overwrites the derived key bytes with zeros so the key does not stay in
                    // memory after this call.
                    Arrays.fill(customerKey, (byte) 0);
                    customerKey = null;
                }
            }

        }
    }

    /**
     * Pages call the check methods with true to decide what to show; the action methods call them
     * with false. The flag is passed on unchanged; the custom checks further down show the
     * pattern, calling rejectRequest only when the flag is false.
     */
    public boolean checkShowDevice(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("DEVICE_SHOW", methodCallByUi);
    }

    public boolean checkEditDevice(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("DEVICE_UPDATE", methodCallByUi);
    }

    /**
     * Builds the redirect to the platform-specific detail page. Any platform other than
     * windowsphone, windowsdesktop, ios or androidiot uses the Android page. Viewing needs DEVICE_SHOW.
     * Editing needs DEVICE_UPDATE and adds edit=true. The device is loaded before either right is
     * checked. On refusal the method returns "", the outcome this class uses everywhere to stay on
     * the current page.
     */
    public String onShowDevice(Long deviceId, Boolean edit, String tab) throws IOException {
        logger.debug("onShowDevice()");
        // Lookup failures are not caught here and propagate to the caller, unlike in
        // onDeleteDevice, which turns the same failures into page messages.
        Device selectedDevice = deviceService.get(deviceId);
        OsPlatform osPlatform = selectedDevice.getOs().getPlatform();
        RequestUrlBuilder rub = null;
        if (OsPlatform.windowsphone.equals(osPlatform)) {
            rub = new RequestUrlBuilder("/content/devices/showDevice/windowsMobileDevice.xhtml");
        } else if (OsPlatform.windowsdesktop.equals(osPlatform)) {
            rub = new RequestUrlBuilder("/content/devices/showDevice/windowsDesktopDevice.xhtml");
        } else if (OsPlatform.ios.equals(osPlatform)) {
            rub = new RequestUrlBuilder("/content/devices/showDevice/iosDevice.xhtml");
        } else if (OsPlatform.androidiot.equals(osPlatform)) {
            rub = new RequestUrlBuilder("/content/devices/showDevice/androidIotDevice.xhtml");
        } else {
            // any other OS: show the Android page
            rub = new RequestUrlBuilder("/content/devices/showDevice/androidDevice.xhtml");
        }

        if ((edit != null) && (edit == true)) {
            if (!checkEditDevice(false)) {
                return "";
            }
            rub.addParameter("edit", "true");
        } else {
            if (!checkShowDevice(false)) {
                return "";
            }
        }
        // Example: device 42 on iOS, edit true, tab "apps" gives iosDevice.xhtml with edit=true,
        // tab=apps, id=42 and faces-redirect=true, in the form RequestUrlBuilder produces.
        if ((tab != null) && !tab.isEmpty()) {
            rub.addParameter("tab", tab);
        }
        rub.addParameter("id", String.valueOf(deviceId));
        rub.addParameter("faces-redirect", "true");
        return rub.buildUrl();
    }

    public boolean checkDeleteDevice(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("DEVICE_DELETE", methodCallByUi);
    }

    /**
     * Opens the shared delete dialog for one device. After the right and a null id are checked,
     * the device is loaded into tmpDevice, and each lookup failure gives its own message and
     * leaves the dialog closed. The page flag is stored in fromUser for the confirm step.
     */
    public String onDeleteDevice(Long id, boolean isUserDetailPage) {
        logger.debug("onDeleteDevice()");

        if (!checkDeleteDevice(false)) {
            return "";
        }

        if (id == null) {
            return "";
        }
        this.fromUser = isUserDetailPage;

        try {
            tmpDevice = deviceService.get(id);
        } catch (ObjectNotFoundException e) {
            logger.error("could not find device with id " + id, e);
            Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (PersistenceOperationException | NonUniqueException e) {
            logger.error("could not find device with id " + id + " - database error", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (ConcurrentModificationException e) {
            logger.error("could not find device with id " + id + " - concurrency issue", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        }
        showMultipleDeleteDialog = true;
        // Single mode, so the page binds the confirm button to onConfirmDeleteDevice rather than
        // the multiple delete.
        multipleDelete = false;
        return "";
    }

    public boolean checkChangeMultipleDeviceGroup(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("DEVICE_UPDATE_DEVICEGROUP", methodCallByUi);
    }

    /**
     * Prepares the group-change dialog: loads all groups into selectableDeviceGroups and
     * preselects the first so the dialog opens with a value. A load failure shows a message and
     * leaves the dialog closed.
     */
    public String onChangeMultipleDeviceGroup(boolean isUserDetailsPage) {
        logger.debug("onChangeMultipleDeviceGroup()");

        if (!checkChangeMultipleDeviceGroup(false)) {
            return "";
        }
        this.fromUser = isUserDetailsPage;
        List<DeviceGroup> tmpDeviceGroups;
        try {
            tmpDeviceGroups = deviceGroupService.listDeviceGroups();
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("devicegroup_could_not_load_list", "devicegroup_could_not_load_list", FacesMessage.SEVERITY_ERROR);
            logger.error("database error", e);
            return "";
        } catch (ConcurrentModificationException e) {
            Utilities.addGlobalMessageToContext("devicegroup_could_not_load_list", "devicegroup_could_not_load_list", FacesMessage.SEVERITY_ERROR);
            logger.error("concurrency error", e);
            return "";
        }

        selectableDeviceGroups = new ArrayList<>();
        for (DeviceGroup deviceGroup : tmpDeviceGroups) {
            selectableDeviceGroups.add(new SelectItem(deviceGroup.getDeviceGroupId(), deviceGroup.getName()));
        }
        tmpDeviceGroup = (Long) selectableDeviceGroups.get(0).getValue();
        showMultipleGroupChangeDialog = true;
        return "";
    }

    /**
     * Moves every selected device to tmpDeviceGroup in one service call. The dialog flag is
     * cleared before the call, so it also stays closed when the call fails. Afterwards the
     * unfiltered list is reloaded, a saved message is queued and the redirect goes back to the
     * user page or the device list.
     */
    public String onConfirmChangeMultipleDeviceGroup() {
        logger.debug("onConfirmChangeMultipleDeviceGroup()");
        if (!checkChangeMultipleDeviceGroup(false)) {
            return "";
        }
        List<Long> ids = new ArrayList<>();
        for (Device device : selectedDevices) {
            ids.add(device.getDeviceId());
        }
        showMultipleGroupChangeDialog = false;
        try {
            deviceService.changeDeviceGroupForDevices(ids, tmpDeviceGroup);
        } catch (ObjectNotFoundException e) {
            logger.error("could not change multiple device groups", e);
            Utilities.addGlobalMessageToContext("action_not_executed", "action_not_executed", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (OperationFailedException ofe) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not check compliance", ofe);
            return "";
        }

        try {
            devices = deviceService.list();
        } catch (PersistenceOperationException e) {
            logger.error("could not load device list for " + sessionInformation.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            devices = new ArrayList<>();
        } catch (ConcurrentModificationException e) {
            logger.error("could not load device list for " + sessionInformation.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            devices = new ArrayList<>();
        }
        Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", FacesMessage.SEVERITY_INFO);
        // fromUser picks the user detail page, and ldapMode picks the external or internal variant
        // of it.
        if (this.fromUser) {
            if ("external".equals(this.ldapMode)) {
                return "/content/externalusers/showExternalUser.xhtml?faces-redirect=true";
            } else {
                return "/content/internalusers/showInternalUser.xhtml?faces-redirect=true";
            }
        } else {
            return "/content/devices/listDevices.xhtml?faces-redirect=true";
        }
    }

    /**
     * Deletes tmpDevice. The dialog flag is cleared before the rights check, so the dialog closes
     * even when the request is refused. Each failure type gives a message and returns "", keeping
     * tmpDevice; on success tmpDevice is cleared, the list is reloaded with the stored filter when
     * it is active, and the redirect follows fromUser and ldapMode.
     */
    public String onConfirmDeleteDevice() {
        logger.debug("onConfirmDeleteDevice()");

        showMultipleDeleteDialog = false;

        if (!checkDeleteDevice(false)) {
            return "";
        }

        try {
            deviceService.delete(tmpDevice);
        } catch (ConcurrentModificationException cme) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("the device is already deleted by another transaction", cme);
            return "";
        } catch (PersistenceOperationException poe) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("database error", poe);
            return "";
        } catch (OperationFailedException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error(e);
            return "";
        } catch (ObjectNotFoundException e) {
            Utilities.addGlobalMessageToContext("could_not_delete", "could_not_delete", FacesMessage.SEVERITY_ERROR);
            logger.error("Object could not be deleted. Most likely it has been modified or deleted in the meantime.", e);
            return "";
        }
        tmpDevice = null;
        // Unlike the other bulk confirmations, the reload here follows the stored filter settings
        // when the filter is active.
        try {
            if (filterSettingsBean.getDeviceFilterActive()) {
                devices = deviceService.listFilteredDevices(filterSettingsBean.getDeviceFilterSettings());
            } else {
                devices = deviceService.list();
            }
        } catch (PersistenceOperationException e) {
            logger.error("could not load device list for " + sessionInformation.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            devices = new ArrayList<>();
        } catch (ConcurrentModificationException e) {
            logger.error("could not load device list for " + sessionInformation.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            devices = new ArrayList<>();
        }
        Utilities.addGlobalMessageToContext("general_object_deleted", "general_object_deleted", FacesMessage.SEVERITY_INFO);
        if (this.fromUser) {
            if ("external".equals(this.ldapMode)) {
                return "/content/externalusers/showExternalUser.xhtml?faces-redirect=true";
            } else {
                return "/content/internalusers/showInternalUser.xhtml?faces-redirect=true";
            }
        } else {
            return "/content/devices/listDevices.xhtml?faces-redirect=true";
        }
    }

    public boolean checkDeleteSelectedDevices(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("DEVICE_DELETE", methodCallByUi);
    }

    /**
     * Opens the delete dialog in multiple mode; nothing happens when no row is selected. The
     * device list is reloaded unfiltered while the dialog opens.
     */
    public String onDeleteSelectedDevices(boolean isUserDetailPage) {
        logger.debug("onDeleteDevices()");

        if (!checkDeleteSelectedDevices(false)) {
            return "";
        }

        if (selectedDevices.isEmpty()) {
            return "";
        }
        showMultipleDeleteDialog = true;
        multipleDelete = true;
        this.fromUser = isUserDetailPage;
        try {
            devices = deviceService.list();
        } catch (PersistenceOperationException e) {
            logger.error("could not load device list for " + sessionInformation.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            devices = new ArrayList<>();
        } catch (ConcurrentModificationException e) {
            logger.error("could not load device list for " + sessionInformation.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            devices = new ArrayList<>();
        }
        return "";
    }

    /**
     * Deletes all selected devices in one call. Both dialog flags are cleared before the rights
     * check. On success the list is reloaded following the active filter, the selection and
     * tmpDevice are cleared and the redirect follows fromUser; no success message is queued here.
     */
    public String onConfirmDeleteSelectedDevices() {
        logger.debug("onConfirmDeleteSelectedDevices()");

        showMultipleDeleteDialog = false;
        multipleDelete = false;
        if (!checkDeleteSelectedDevices(false)) {
            return "";
        }
        List<Long> ids = new ArrayList<>();
        for (Device device : selectedDevices) {
            ids.add(device.getDeviceId());
        }
        try {
            deviceService.deleteDevices(ids);
        } catch (ConcurrentModificationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("the device is already deleted by another transaction", e);
            return "";
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("database error", e);
            return "";
        }

        try {
            if (filterSettingsBean.getDeviceFilterActive()) {
                devices = deviceService.listFilteredDevices(filterSettingsBean.getDeviceFilterSettings());
            } else {
                devices = deviceService.list();
            }
        } catch (PersistenceOperationException e) {
            logger.error("could not load device list for " + sessionInformation.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            devices = new ArrayList<>();
        } catch (ConcurrentModificationException e) {
            logger.error("could not load device list for " + sessionInformation.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            devices = new ArrayList<>();
        }
        selectedDevices.clear();
        tmpDevice = null;
        if (this.fromUser) {
            if ("external".equals(this.ldapMode)) {
                return "/content/externalusers/showExternalUser.xhtml?faces-redirect=true";
            } else {
                return "/content/internalusers/showInternalUser.xhtml?faces-redirect=true";
            }
        } else {
            return "/content/devices/listDevices.xhtml?faces-redirect=true";
        }
    }

    public boolean checkWipeMultipleDevices(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("DEVICE_WIPE", methodCallByUi);
    }

    /**
     * Wipes all selected devices. The dialog flags are cleared after the ID list is built; a
     * persistence failure shows an error and keeps the selection. On success the list is reloaded
     * unfiltered, the selection is cleared and the user is sent to the task view.
     */
    public String onConfirmWipeMultipleDevices() {
        logger.debug("onConfirmWipeMultipleDevices()");

        if (!checkWipeMultipleDevices(false)) {
            return "";
        }
        List<Long> ids = new ArrayList<>();
        for (Device device : selectedDevices) {
            ids.add(device.getDeviceId());
        }
        showMultipleWipeDialog = false;
        multipleWipe = false;
        try {
            deviceService.wipeDevices(ids);
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("database error", e);
            return "";
        }
        try {
            devices = deviceService.list();
        } catch (PersistenceOperationException e) {
            logger.error("could not load device list for " + sessionInformation.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            devices = new ArrayList<>();
        } catch (ConcurrentModificationException e) {
            logger.error("could not load device list for " + sessionInformation.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            devices = new ArrayList<>();
        }
        selectedDevices.clear();
        tmpDevice = null;
        // The object id goes into SessionParams rather than into the outcome URL; the same pair is
        // set by every action that redirects to the task view.
        params.addRequestParameter("smc_param_objectId", "1");
        return "/content/taskview/taskview.xhtml?faces-redirect=true";
    }

    public boolean checkEnrollDevicesNow(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("DEVICE_ENROLL", methodCallByUi);
    }

    /**
     * Opens the enroll dialog only when the right holds and at least one device is selected.
     */
    public String onEnrollDevicesNow() {
        logger.debug("onEnrollDevicesNow()");
        if (!checkEnrollDevicesNow(false)) {
            return "";
        }
        if (selectedDevices.isEmpty()) {
            return "";
        }
        showMultipleEnrollDialog = true;
        return "";
    }

    public boolean checkStartEnrollmentWizard(boolean methodCallByUi) {
        return enrollmentWizardManager.checkStartEnrollmentWizard(methodCallByUi);
    }

    /**
     * Rights come from the wizard manager; the wizard is shown by setting its flag there, not by
     * navigation.
     */
    public String onStartEnrollmentWizard() {
        logger.debug("onStartEnrollmentWizard()");
        if (!checkStartEnrollmentWizard(false)) {
            return "";
        }
        enrollmentWizardManager.setShowDeviceEnrollmentWizard(true);
        return "";
    }

    /**
     * Each selected device is reloaded, given the RCS_MCC property with value EMAIL_HREF of type
     * server, and saved before its id is added. A device whose load or save throws is logged and
     * skipped, so enrollment starts only for the rest. Example: three selected, the second save
     * fails, so ids holds the first and third; enrollDevicesNow is called even if ids ends up
     * empty.
     */
    public String onConfirmEnrollDevicesNow() {
        logger.debug("onConfirmEnrollDevicesNow()");
        if (!checkEnrollDevicesNow(false)) {
            return "";
        }
        List<Long> ids = new ArrayList<>();
        Device tmp;
        for (Device device : selectedDevices) {
            try {
                tmp = deviceService.get(device.getDeviceId());
                tmp.setProperty("RCS_MCC", "EMAIL_HREF", DevicePropertyType.server);
                deviceService.save(tmp);
                ids.add(device.getDeviceId());
            } catch (Exception e) {
                logger.error("could not save selected " + device + ". Enrollment will not be started in it", e);
            }
        }
        showMultipleEnrollDialog = false;
        deviceService.enrollDevicesNow(ids);
        selectedDevices.clear();
        params.addRequestParameter("smc_param_objectId", "1");
        return "/content/taskview/taskview.xhtml?faces-redirect=true";
    }

    public boolean checkReconfigureSmcAppForDevicesNow(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("DEVICE_RECONFIGURE_SMC_APP", methodCallByUi);
    }

    /**
     * Opens the reconfigure dialog only when the right holds and the selection is not empty.
     */
    public String onReconfigureSmcAppForDevicesNow() {
        logger.debug("onReconfigureSmcAppForDevicesNow()");
        if (!checkReconfigureSmcAppForDevicesNow(false)) {
            return "";
        }
        if (selectedDevices.isEmpty()) {
            return "";
        }
        showMultipleReconfigureSmcAppDialog = true;
        return "";
    }

    /**
     * Starts reconfiguration for all selected devices without a catch block, clears the selection
     * and redirects to the task view.
     */
    public String onConfirmReconfigureSmcAppForDevicesNow() {
        logger.debug("onConfirmReconfigureSmcAppForDevicesNow()");
        if (!checkReconfigureSmcAppForDevicesNow(false)) {
            return "";
        }
        List<Long> ids = new ArrayList<>();
        for (Device device : selectedDevices) {
            ids.add(device.getDeviceId());
        }
        showMultipleReconfigureSmcAppDialog = false;
        deviceService.reconfigureSmcAppForDevicesNow(ids);
        selectedDevices.clear();
        params.addRequestParameter("smc_param_objectId", "1");
        return "/content/taskview/taskview.xhtml?faces-redirect=true";
    }

    public boolean checkLockDevicesNow(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("DEVICE_LOCK", methodCallByUi);
    }

    /**
     * Opens the lock dialog only with the right and a non-empty selection; the lock message and
     * phone number keep whatever they held before.
     */
    public String onLockDevicesNow() {
        logger.debug("onLockDevicesNow()");
        if (!checkLockDevicesNow(false)) {
            return "";
        }
        if (selectedDevices.isEmpty()) {
            return "";
        }
        showMultipleLockDialog = true;
        return "";
    }

    /**
     * Locks all selected devices with the current lock message and phone number. A persistence
     * failure closes the dialog, shows an error and keeps the selection; success clears it and
     * redirects to the task view.
     */
    public String onConfirmLockDevicesNow() {
        logger.debug("onConfirmLockDevicesNow()");

        if (!checkLockDevicesNow(false)) {
            return "";
        }
        List<Long> ids = new ArrayList<>();
        for (Device device : selectedDevices) {
            ids.add(device.getDeviceId());
        }
        showMultipleLockDialog = false;
        try {
            deviceService.lockDevicesNow(ids, lockScreenMessage, lockScreenPhonenumber);
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not lock multiple devices", e);
            return "";
        }
        selectedDevices.clear();
        params.addRequestParameter("smc_param_objectId", "1");
        return "/content/taskview/taskview.xhtml?faces-redirect=true";
    }

    public boolean checkSendTextMessageToDevices(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("TEXTSMS_CREATE", methodCallByUi);
    }

    /**
     * Opens the text dialog with an empty message, only when the right holds and devices are
     * selected.
     */
    public String onSendTextMessageToDevices() {
        logger.debug("onSendTextMessageToDevices()");
        if (!checkSendTextMessageToDevices(false)) {
            return "";
        }
        if (selectedDevices.isEmpty()) {
            return "";
        }
        textMessage = "";
        showMultipleTextMessageDialog = true;
        return "";
    }

    /**
     * Sends textMessage to all selected devices when it is non-empty. An empty or null message
     * attaches a minimum-length error with argument 1 to the textarea component and returns ""
     * with the dialog flag still true, so the dialog stays open for correction.
     */
    public String onConfirmSendTextMessageToDevices() {
        logger.debug("onConfirmSendTextMessageToDevices()");

        if (!checkSendTextMessageToDevices(false)) {
            return "";
        }
        if ((textMessage != null) && !textMessage.isEmpty()) {
            List<Long> ids = new ArrayList<>();
            for (Device device : selectedDevices) {
                ids.add(device.getDeviceId());
            }
            showMultipleTextMessageDialog = false;
            deviceService.sendTextMessageToDevices(ids, textMessage);
            selectedDevices.clear();
            params.addRequestParameter("smc_param_objectId", "1");

            return "/content/taskview/taskview.xhtml?faces-redirect=true";
        } else {
            Utilities.addErrorToComponent("listDevicesForm:textMessageTextarea", "javax.faces.validator.LengthValidator.MINIMUM", "javax.faces.validator.LengthValidator.MINIMUM", new String[]{"1"}, FacesMessage.SEVERITY_ERROR);
            return "";
        }
    }

    public boolean checkSyncDevicesNow(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("DEVICE_SYNC", methodCallByUi);
    }

    /**
     * No dialog: synchronisation starts at once for the current selection, which is then cleared
     * before the redirect to the task view.
     */
    public String onSyncDevicesNow() {
        logger.debug("onSyncDevicesNow()");

        if (!checkSyncDevicesNow(false)) {
            return "";
        }
        List<Long> ids = new ArrayList<>();
        for (Device device : selectedDevices) {
            ids.add(device.getDeviceId());
        }
        deviceService.syncDevicesNow(ids);
        selectedDevices.clear();
        params.addRequestParameter("smc_param_objectId", "1");
        return "/content/taskview/taskview.xhtml?faces-redirect=true";
    }

    public boolean checkCreateNewDevice(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("DEVICE_CREATE", methodCallByUi);
    }

    /**
     * Builds the redirect to an empty detail page for a new device. os is matched
     * case-insensitively against the platform names and also passed on unchanged as the os
     * parameter; new=true tells the page to create instead of load. There is no androidiot branch
     * here, so that platform also falls to the Android page.
     */
    public String onCreateNewDevice(String os) {
        logger.debug("onCreateNewDevice()");

        if (!checkCreateNewDevice(false)) {
            return "";
        }
        RequestUrlBuilder rub = null;
        if (OsPlatform.windowsphone.toString().equalsIgnoreCase(os)) {
            rub = new RequestUrlBuilder("/content/devices/showDevice/windowsMobileDevice.xhtml");
        } else if (OsPlatform.windowsdesktop.toString().equalsIgnoreCase(os)) {
            rub = new RequestUrlBuilder("/content/devices/showDevice/windowsDesktopDevice.xhtml");
        } else if (OsPlatform.ios.toString().equalsIgnoreCase(os)) {
            rub = new RequestUrlBuilder("/content/devices/showDevice/iosDevice.xhtml");
        } else {
            // any other OS: show the Android page
            rub = new RequestUrlBuilder("/content/devices/showDevice/androidDevice.xhtml");
        }
        rub.addParameter("new", "true");
        rub.addParameter("os", os);
        rub.addParameter("faces-redirect", "true");
        return rub.buildUrl();
    }

    public boolean checkChangeMultipleNacState(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("DEVICE_UPDATE_NAC_STATE", methodCallByUi);
    }

    /**
     * Prepares the NAC dialog with three modes in a fixed order and preselects the first,
     * ALLOWED_BY_COMPLIANCE. The EAS and SME variants below build the same three choices and reuse
     * the same nacMode labels.
     */
    public String onChangeMultipleNacState(boolean isUserDetailsPage) {
        logger.debug("onChangeMultipleNacState()");

        if (!checkChangeMultipleNacState(false)) {
            return "";
        }
        this.fromUser = isUserDetailsPage;
        selectableNacModes = new ArrayList<>(3);
        selectableNacModes.add(new SelectItem(NACState.ALLOWED_BY_COMPLIANCE, Utilities.getLocalizedMessage("inv_devices_nacModeAuto")));
        selectableNacModes.add(new SelectItem(NACState.ALLOWED_BY_ADMIN, Utilities.getLocalizedMessage("inv_devices_nacModeAllowed")));
        selectableNacModes.add(new SelectItem(NACState.DENIED_BY_ADMIN, Utilities.getLocalizedMessage("inv_devices_nacModeDenied")));
        selectedNacMode = (NACState) selectableNacModes.get(0).getValue();
        showMultipleNacStateDialog = true;
        return "";
    }

    /**
     * Applies selectedNacMode to all selected devices, clears the dialog flag before the call,
     * reloads the unfiltered list and redirects following fromUser and ldapMode.
     */
    public String onConfirmChangeMultipleNacState() {
        logger.debug("onConfirmChangeMultipleNacState()");
        if (!checkChangeMultipleNacState(false)) {
            return "";
        }
        List<Long> ids = new ArrayList<>();
        for (Device device : selectedDevices) {
            ids.add(device.getDeviceId());
        }
        showMultipleNacStateDialog = false;
        try {
            deviceService.changeNacStateForDevices(ids, selectedNacMode);
        } catch (ObjectNotFoundException e) {
            logger.error("could not modify network access control permissions", e);
            Utilities.addGlobalMessageToContext("action_not_executed", "action_not_executed", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (OperationFailedException ofe) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not check compliance", ofe);
            return "";
        }
        try {
            devices = deviceService.list();
        } catch (PersistenceOperationException e) {
            logger.error("could not load device list for " + sessionInformation.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            devices = new ArrayList<>();
        } catch (ConcurrentModificationException e) {
            logger.error("could not load device list for " + sessionInformation.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            devices = new ArrayList<>();
        }
        Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", FacesMessage.SEVERITY_INFO);
        if (this.fromUser) {
            if ("external".equals(this.ldapMode)) {
                return "/content/externalusers/showExternalUser.xhtml?faces-redirect=true";
            } else {
                return "/content/internalusers/showInternalUser.xhtml?faces-redirect=true";
            }
        } else {
            return "/content/devices/listDevices.xhtml?faces-redirect=true";
        }
    }

    /**
     * Needs both the MODIFY_EAS_PERMISSION right and EAS availability from init. The one-argument
     * right check is used, and rejectRequest is called only for action calls (flag false), so a
     * page asking with true just gets false.
     */
    public boolean checkChangeMultipleEasState(boolean methodCallByUi) {
        boolean status = (SecurityUtilities.hasUserSufficientRights("MODIFY_EAS_PERMISSION") && easAvailable);
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    /**
     * Same flow as onChangeMultipleNacState, storing the preselected mode in selectedEasMode.
     */
    public String onChangeMultipleEasState(boolean isUserDetailsPage) {
        logger.debug("onChangeMultipleEasState()");
        if (!checkChangeMultipleEasState(false)) {
            return "";
        }
        this.fromUser = isUserDetailsPage;
        selectableEasModes = new ArrayList<>(3);
        selectableEasModes.add(new SelectItem(EASState.ALLOWED_BY_COMPLIANCE, Utilities.getLocalizedMessage("inv_devices_nacModeAuto")));
        selectableEasModes.add(new SelectItem(EASState.ALLOWED_BY_ADMIN, Utilities.getLocalizedMessage("inv_devices_nacModeAllowed")));
        selectableEasModes.add(new SelectItem(EASState.DENIED_BY_ADMIN, Utilities.getLocalizedMessage("inv_devices_nacModeDenied")));
        selectedEasMode = (EASState) selectableEasModes.get(0).getValue();
        showMultipleEasStateDialog = true;
        return "";
    }

    /**
     * Same flow as the NAC confirmation, calling changeEasStateForDevices with selectedEasMode.
     */
    public String onConfirmChangeMultipleEasState() {
        logger.debug("onConfirmChangeMultipleEasState()");
        if (!checkChangeMultipleEasState(false)) {
            return "";
        }
        List<Long> ids = new ArrayList<>();
        for (Device device : selectedDevices) {
            ids.add(device.getDeviceId());
        }
        showMultipleEasStateDialog = false;
        try {
            deviceService.changeEasStateForDevices(ids, selectedEasMode);
        } catch (ObjectNotFoundException e) {
            logger.error("could not modify activesync permissions", e);
            Utilities.addGlobalMessageToContext("action_not_executed", "action_not_executed", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (OperationFailedException ofe) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not check compliance", ofe);
            return "";
        }
        try {
            devices = deviceService.list();
        } catch (PersistenceOperationException e) {
            logger.error("could not load device list for " + sessionInformation.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            devices = new ArrayList<>();
        } catch (ConcurrentModificationException e) {
            logger.error("could not load device list for " + sessionInformation.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            devices = new ArrayList<>();
        }
        Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", FacesMessage.SEVERITY_INFO);
        if (this.fromUser) {
            if ("external".equals(this.ldapMode)) {
                return "/content/externalusers/showExternalUser.xhtml?faces-redirect=true";
            } else {
                return "/content/internalusers/showInternalUser.xhtml?faces-redirect=true";
            }
        } else {
            return "/content/devices/listDevices.xhtml?faces-redirect=true";
        }
    }

    /**
     * Needs the DEVICE_MODIFY_SME_AUTO_LOCK right and the advanced license of the session's
     * current customer; action calls that fail are rejected as in the EAS check.
     */
    public boolean checkChangeMultipleSmeState(boolean methodCallByUi) {
        boolean status = (SecurityUtilities.hasUserSufficientRights("DEVICE_MODIFY_SME_AUTO_LOCK") &&
                sessionInformation.getCurrentCustomer().getAdvancedLicense());
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    /**
     * Same flow as onChangeMultipleNacState, storing the preselected mode in selectedSmeMode.
     */
    public String onChangeMultipleSmeState(boolean isUserDetailsPage) {
        logger.debug("onChangeMultipleSmeState()");
        if (!checkChangeMultipleSmeState(false)) {
            return "";
        }
        this.fromUser = isUserDetailsPage;
        selectableSmeModes = new ArrayList<>(3);
        selectableSmeModes.add(new SelectItem(SMEState.ALLOWED_BY_COMPLIANCE, Utilities.getLocalizedMessage("inv_devices_nacModeAuto")));
        selectableSmeModes.add(new SelectItem(SMEState.ALLOWED_BY_ADMIN, Utilities.getLocalizedMessage("inv_devices_nacModeAllowed")));
        selectableSmeModes.add(new SelectItem(SMEState.DENIED_BY_ADMIN, Utilities.getLocalizedMessage("inv_devices_nacModeDenied")));
        selectedSmeMode = (SMEState) selectableSmeModes.get(0).getValue();
        showMultipleSmeStateDialog = true;
        return "";
    }

    /**
     * Same flow as the NAC confirmation, calling changeSmeStateForDevices with selectedSmeMode.
     */
    public String onConfirmChangeMultipleSmeState() {
        logger.debug("onConfirmChangeMultipleSmeState()");
        if (!checkChangeMultipleSmeState(false)) {
            return "";
        }
        List<Long> ids = new ArrayList<>();
        for (Device device : selectedDevices) {
            ids.add(device.getDeviceId());
        }
        showMultipleSmeStateDialog = false;
        try {
            deviceService.changeSmeStateForDevices(ids, selectedSmeMode);
        } catch (ObjectNotFoundException e) {
            logger.error("could not modify document access control permissions", e);
            Utilities.addGlobalMessageToContext("action_not_executed", "action_not_executed", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (OperationFailedException ofe) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not check compliance", ofe);
            return "";
        }
        try {
            devices = deviceService.list();
        } catch (PersistenceOperationException e) {
            logger.error("could not load device list for " + sessionInformation.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            devices = new ArrayList<>();
        } catch (ConcurrentModificationException e) {
            logger.error("could not load device list for " + sessionInformation.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            devices = new ArrayList<>();
        }
        Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", FacesMessage.SEVERITY_INFO);
        if (this.fromUser) {
            if ("external".equals(this.ldapMode)) {
                return "/content/externalusers/showExternalUser.xhtml?faces-redirect=true";
            } else {
                return "/content/internalusers/showInternalUser.xhtml?faces-redirect=true";
            }
        } else {
            return "/content/devices/listDevices.xhtml?faces-redirect=true";
        }
    }

    public boolean checkDecommissionMultipleDevices(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("DEVICE_DECOMMISSION", methodCallByUi);
    }

    /**
     * Only checks the right and opens the decommission dialog; the device IDs are read on confirm.
     */
    public String onDecommissionMultipleDevices() {
        logger.debug("onDecommissionMultipleDevices()");
        if (!checkDecommissionMultipleDevices(false)) {
            return "";
        }
        showMultipleDecommissionDialog = true;
        return "";
    }

    /**
     * Opens the wipe dialog in multiple mode; onConfirmWipeMultipleDevices or
     * onCancelMultipleWipeDialog closes it again.
     */
    public String onWipeMultipleDevices() {
        logger.debug("onWipeMultipleDevices()");
        if (!checkWipeMultipleDevices(false)) {
            return "";
        }
        showMultipleWipeDialog = true;
        multipleWipe = true;
        return "";
    }

    public String onCancelMultipleWipeDialog() {
        logger.debug("onCancelMultipleWipeDialog()");
        showMultipleWipeDialog = false;
        multipleWipe = false;
        return "";
    }

    public String onCancelMultipleDecommissionDialog() {
        logger.debug("onCancelMultipleDecommissionDialog()");
        showMultipleDecommissionDialog = false;
        return "";
    }

    /**
     * Decommissions all selected devices. A persistence failure closes the dialog, shows an error
     * and keeps the selection; success clears it and redirects to the task view.
     */
    public String onConfirmDecomissionMultipleDevices() {
        logger.debug("onDecommissionMultipleDevices()");

        if (!checkDecommissionMultipleDevices(false)) {
            return "";
        }
        List<Long> ids = new ArrayList<>();
        for (Device device : selectedDevices) {
            ids.add(device.getDeviceId());
        }
        showMultipleDecommissionDialog = false;
        try {
            deviceService.decommissionDevicesNow(ids);
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not decommission multiple devices", e);
            return "";
        }
        selectedDevices.clear();
        params.addRequestParameter("smc_param_objectId", "1");
        return "/content/taskview/taskview.xhtml?faces-redirect=true";
    }

    /**
     * Returns false for an MTA user working in the MTA account even when the DEVICE_IMPORT right
     * holds; the right check itself receives the caller's flag.
     */
    public boolean checkPrepareImportDevices(boolean methodCallByUi) {
        if (!SecurityUtilities.hasUserSufficientRights("DEVICE_IMPORT", methodCallByUi) ||
                sessionInformation.isMtaWorkingInMtaAccount()) {
            return false;
        }
        return true;
    }

    public String onPrepareImportDevices() {
        logger.debug("onPrepareImportDevices()");
        if (!checkPrepareImportDevices(false)) {
            return "";
        }
        return "/content/devices/importDevices.xhtml?faces-redirect=true";
    }

    /**
     * Copies the stored DeviceFilterSettings into the filter fields. The severity takes precedence
     * over the compliant flag, and when the settings hold neither, filterComplianceState keeps its
     * current value. The OS and group fields are assigned the settings' own list objects, so the
     * refills below and later edits by the page change those lists too.
     */
    void initDeviceFilter() {
        logger.debug("initDeviceFilter()");

        DeviceFilterSettings dfs = filterSettingsBean.getDeviceFilterSettings();
        filterManagedState = dfs.getManagedState();
        if (dfs.getComplianceViolationSeverity() != null && ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_LOW
                .equals(dfs.getComplianceViolationSeverity())) {
            filterComplianceState = COMPLIANCE_STATE_NOT_COMPLIANT_LOW;
        } else if (dfs.getComplianceViolationSeverity() != null && ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_MEDIUM
                .equals(dfs.getComplianceViolationSeverity())) {
            filterComplianceState = COMPLIANCE_STATE_NOT_COMPLIANT_MEDIUM;
        } else if (dfs.getComplianceViolationSeverity() != null && ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_HIGH
                .equals(dfs.getComplianceViolationSeverity())) {
            filterComplianceState = COMPLIANCE_STATE_NOT_COMPLIANT_HIGH;
        } else if (dfs.getCompliant() != null && dfs.getCompliant() == false) {
            filterComplianceState = COMPLIANCE_STATE_NOT_COMPLIANT;
        } else if (dfs.getCompliant() != null && dfs.getCompliant() == true) {
            filterComplianceState = COMPLIANCE_STATE_COMPLIANT;
        }
        filterDeviceOwner = dfs.getDeviceOwner();
        filterEasState = dfs.getEasState();
        filterNacState = dfs.getNacState();
        filterSmeState = dfs.getSmeState();
        filterSspState = dfs.getSspState();
        filterPackageName = dfs.getInstalledAppName();
        filterPackageIdentifier = dfs.getInstalledAppIdentifier();
        filterPackageVersion = dfs.getInstalledAppVersion();
        filterPackageInstalled = dfs.isAppInstalled();
        filterProfileName = dfs.getInstalledProfileName();
        filterProfileVersion = dfs.getInstalledProfileVersion();
        filterProfileInstalled = dfs.isProfileInstalled();
        filterDevPropKey = dfs.getDevicePropertyKey();
        filterDevPropValue = dfs.getDevicePropertyValue();

        filterSelectedOsIdsAndroid = dfs.getOssAndroid();
        filterSelectedOsIdsWp8 = dfs.getOssWp8();
        filterSelectedOsIdsWd = dfs.getOssWinDesk();
        filterSelectedOsIdsIos = dfs.getOssIos();

        filterSelectedDeviceGoupIds = dfs.getDeviceGroups();

        // Only when all four platforms are empty are they refilled with every selectable id; a
        // single empty platform next to a non-empty one stays empty. Example: Android [3] and the
        // rest empty keeps that narrowing.
        if (filterSelectedOsIdsAndroid.isEmpty() && filterSelectedOsIdsWp8.isEmpty()
                && filterSelectedOsIdsWd.isEmpty() && filterSelectedOsIdsIos.isEmpty()) {
            for (SelectItem os : filterSelectableOssAndroid) {
                filterSelectedOsIdsAndroid.add((Long) os.getValue());
            }
            for (SelectItem os : filterSelectableOssWp8) {
                filterSelectedOsIdsWp8.add((Long) os.getValue());
            }
            for (SelectItem os : filterSelectableOssWd) {
                filterSelectedOsIdsWd.add((Long) os.getValue());
            }
            for (SelectItem os : filterSelectableOssIos) {
                filterSelectedOsIdsIos.add((Long) os.getValue());
            }
        }
        // An empty stored group list is read as all groups and refilled with every selectable id.
        if (filterSelectedDeviceGoupIds.isEmpty()) {
            for (SelectItem devGrp : filterSelectableDeviceGroupIds) {
                filterSelectedDeviceGoupIds.add((Long) devGrp.getValue());
            }
        }

    }

    /**
     * Puts every filter field back to its no-filter value, marks the stored filter inactive, drops
     * the stored settings and reloads the full list. Text fields are set to "" rather than null
     * because onFilterDevices calls isEmpty on them, and both installed flags go back to true. The
     * selected lists are cleared and refilled in place, so the same list objects keep being used
     * by the page.
     */
    @Override
    public void onResetFilter() {
        logger.debug("onResetFilter()");

        filterManagedState = null;
        filterComplianceState = null;
        filterDeviceOwner = null;
        filterEasState = null;
        filterNacState = null;
        filterSmeState = null;
        filterSspState = null;
        filterPackageName = "";
        filterPackageIdentifier = "";
        filterPackageVersion = "";
        filterPackageInstalled = true;
        filterProfileName = "";
        filterProfileVersion = "";
        filterProfileInstalled = true;
        filterDevPropKey = "";
        filterDevPropValue = "";
        filterSelectedOsIdsAndroid.clear();
        for (SelectItem os : filterSelectableOssAndroid) {
            filterSelectedOsIdsAndroid.add((Long) os.getValue());
        }
        filterSelectedOsIdsWp8.clear();
        for (SelectItem os : filterSelectableOssWp8) {
            filterSelectedOsIdsWp8.add((Long) os.getValue());
        }
        filterSelectedOsIdsWd.clear();
        for (SelectItem os : filterSelectableOssWd) {
            filterSelectedOsIdsWd.add((Long) os.getValue());
        }
        filterSelectedOsIdsIos.clear();
        for (SelectItem os : filterSelectableOssIos) {
            filterSelectedOsIdsIos.add((Long) os.getValue());
        }
        filterSelectedDeviceGoupIds.clear();
        for (SelectItem devGrp : filterSelectableDeviceGroupIds) {
            filterSelectedDeviceGoupIds.add((Long) devGrp.getValue());
        }
        filterSettingsBean.setDeviceFilterActive(false);
        filterSettingsBean.setDeviceFilterSettings(null);
        try {
            devices = deviceService.list();
        } catch (PersistenceOperationException e) {
            logger.error("could not load device list for " + sessionInformation.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            devices = new ArrayList<>();
        } catch (ConcurrentModificationException e) {
            logger.error("could not load device list for " + sessionInformation.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            devices = new ArrayList<>();
        }
    }

    /**
     * Builds a new DeviceFilterSettings from the filter fields and sets extendedFilterActive
     * whenever a field narrows the result. Only then is listFilteredDevices used; otherwise the
     * full list is loaded and the stored settings are set back to null.
     */
    @Override
    public void onFilterDevices() {
        logger.debug("onFilterDevices()");

        boolean extendedFilterActive = false;
        /* filter settings object */
        DeviceFilterSettings dfs = new DeviceFilterSettings();
        /* check for changed selected OS IDs */
        if ((filterSelectedOsIdsAndroid.size() != filterSelectableOssAndroid.size())
                || (filterSelectedOsIdsWp8.size() != filterSelectableOssWp8.size())
                || (filterSelectedOsIdsWd.size() != filterSelectableOssWd.size())
                || (filterSelectedOsIdsIos.size() != filterSelectableOssIos.size())) {
            // Example: Android has 5 choices and 2 are selected, so the sizes differ and all four
            // platform lists are passed on. The size comparison treats a list with duplicate ids
            // of the same length as unchanged.
            dfs.setOssAndroid(filterSelectedOsIdsAndroid);
            dfs.setOssWp8(filterSelectedOsIdsWp8);
            dfs.setOssWinDesk(filterSelectedOsIdsWd);
            dfs.setOssIos(filterSelectedOsIdsIos);
            // All four platforms emptied counts as no OS restriction: the settings receive every
            // selectable id instead, and extendedFilterActive is not raised by the OS lists.
            if (filterSelectedOsIdsAndroid.isEmpty() && filterSelectedOsIdsWp8.isEmpty()
                    && filterSelectedOsIdsWd.isEmpty() && filterSelectedOsIdsIos.isEmpty()) {
                dfs.setOssAndroid(filterSelectableOssAndroid.stream().mapToLong(i -> (Long) i.getValue()).boxed().collect(Collectors.toList()));
                dfs.setOssWp8(filterSelectableOssWp8.stream().mapToLong(i -> (Long) i.getValue()).boxed().collect(Collectors.toList()));
                dfs.setOssWinDesk(filterSelectableOssWd.stream().mapToLong(i -> (Long) i.getValue()).boxed().collect(Collectors.toList()));
                dfs.setOssIos(filterSelectableOssIos.stream().mapToLong(i -> (Long) i.getValue()).boxed().collect(Collectors.toList()));
            } else {
                extendedFilterActive = true;
            }
        }
        /* check for changed selected device group IDs */
        if (!filterSelectedDeviceGoupIds.isEmpty()) {
            // Fewer selected than selectable groups narrows the filter; selecting all passes the
            // list but does not raise the flag.
            dfs.setDeviceGroups(filterSelectedDeviceGoupIds);
            if (filterSelectedDeviceGoupIds.size() < filterSelectableDeviceGroupIds.size()) {
                extendedFilterActive = true;
            }
        } else {
            // No group selected is treated as all groups: the selection is refilled for the page,
            // and the settings get no group list on this run.
            for (SelectItem devGrp : filterSelectableDeviceGroupIds) {
                filterSelectedDeviceGoupIds.add((Long) devGrp.getValue());
            }

        }
        if (filterManagedState != null) {
            dfs.setManagedState(filterManagedState);
            extendedFilterActive = true;
        }
        if (filterComplianceState != null) {
            // Both compliance fields are reset first so that only the criterion matching the
            // chosen key is set. The empty select value matches no key, so it sets neither field
            // and does not raise the flag.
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
        if (!filterPackageName.isEmpty()) {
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
        if(filterSspState!= null){
            dfs.setSspState(filterSspState);
            extendedFilterActive = true;
        }
        if (!filterPackageIdentifier.isEmpty()) {
            dfs.setInstalledAppIdentifier(filterPackageIdentifier);
            extendedFilterActive = true;
        }
        if ((filterPackageVersion != null) && (!filterPackageVersion.isEmpty())) {
            dfs.setInstalledAppVersion(filterPackageVersion);
            extendedFilterActive = true;
        }
        // The installed flags are copied on every run and never raise extendedFilterActive on
        // their own; they only take effect together with a name, identifier or version criterion.
        dfs.setAppInstalled(filterPackageInstalled);
        if (!filterProfileName.isEmpty()) {
            dfs.setInstalledProfileName(filterProfileName);
            extendedFilterActive = true;
        }
        if ((filterProfileVersion != null) && (!filterProfileVersion.isEmpty())) {
            dfs.setInstalledProfileVersion(filterProfileVersion);
            extendedFilterActive = true;
        }
        dfs.setProfileInstalled(filterProfileInstalled);
        if (!filterDevPropKey.isEmpty()) {
            dfs.setDevicePropertyKey(filterDevPropKey);
            extendedFilterActive = true;
        }
        if (!filterDevPropValue.isEmpty()) {
            dfs.setDevicePropertyValue(filterDevPropValue);
            extendedFilterActive = true;
        }
        // A chosen last-seen key is passed unchanged; matching it to a time span is left to the
        // filter settings and the device service.
        if (!filterLastSeenState.isEmpty()) {
            dfs.setLastSeen(filterLastSeenState);
            extendedFilterActive = true;
        }
        // The settings are stored even when nothing narrows the result; the else branch below then
        // sets them back to null.
        filterSettingsBean.setDeviceFilterActive(extendedFilterActive);
        filterSettingsBean.setDeviceFilterSettings(dfs);
        if (extendedFilterActive) {
            try {
                devices = deviceService.listFilteredDevices(dfs);
            } catch (PersistenceOperationException e) {
                logger.error("could not load device list for " + sessionInformation.getUserName() + " - database error");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                devices = new ArrayList<>();
            } catch (ConcurrentModificationException e) {
                logger.error("could not load device list for " + sessionInformation.getUserName() + " - concurrency issue");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                devices = new ArrayList<>();
            }
        } else {
            try {
                devices = deviceService.list();
            } catch (PersistenceOperationException e) {
                logger.error("could not load device list for " + sessionInformation.getUserName() + " - database error");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                devices = new ArrayList<>();
            } catch (ConcurrentModificationException e) {
                logger.error("could not load device list for " + sessionInformation.getUserName() + " - concurrency issue");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                devices = new ArrayList<>();
            }
            filterSettingsBean.setDeviceFilterSettings(null);
        }

    }

    /**
     * Both data-table filter handlers drop the current selection; this one marks the list as not
     * filtering.
     */
    public void onDataTableFilter(AjaxBehaviorEvent event) {
        selectedDevices = null;
        currentlyFiltering = false;
    }

    /**
     * Same as onDataTableFilter but marks the list as filtering.
     */
    public void onHandleDataTableFilter() {
        selectedDevices = null;
        currentlyFiltering = true;
    }

    /**
     * The managed-state checks compare enum constants with ==, which is exact for enums and gives
     * false for a null state.
     */
    public boolean checkDeviceManaged(Device device) {
        return device.getManagedState() == ManagedState.managed;
    }

    public boolean checkDeviceCheckedOut(Device device) {
        return device.getManagedState() == ManagedState.checkedOut;
    }

    public boolean checkDeviceEnrolling(Device device) {
        return device.getManagedState() == ManagedState.enrolling;
    }
    public boolean checkDeviceDecommissioned(Device device) {
        return device.getManagedState() == ManagedState.decommissioned;
    }

    public boolean checkDeviceWiped(Device device) {
        return device.getManagedState() == ManagedState.wiped;
    }

    /**
     * Returns the device's compliant flag unboxed.
     */
    public boolean checkDeviceCompliant(Device device) {
        return device.getCompliant();
    }

    /**
     * ALLOWED_BY_ADMIN and ALLOWED_BY_COMPLIANCE both count as allowed; every other EAS state, and
     * null, counts as not allowed. The NAC and SME checks follow the same rule.
     */
    public boolean checkDeviceEas(Device device) {
        return (device.getEasState() == EASState.ALLOWED_BY_ADMIN) || (device.getEasState() == EASState.ALLOWED_BY_COMPLIANCE);
    }

    public boolean checkDeviceNac(Device device) {
        return (device.getNacState() == NACState.ALLOWED_BY_ADMIN) || (device.getNacState() == NACState.ALLOWED_BY_COMPLIANCE);
    }

    public boolean checkDeviceSme(Device device) {
        return (device.getSmeState() == SMEState.ALLOWED_BY_ADMIN) || (device.getSmeState() == SMEState.ALLOWED_BY_COMPLIANCE);
    }

    /**
     * Needs both the browse right and a readable Apple DEP server token, as decided by
     * refreshAppleDep.
     */
    public boolean checkListAppleDepDevices(boolean methodCallByUi) {
        return (SecurityUtilities.hasUserSufficientRights("APPLE_DEP_DEVICE_BROWSE", methodCallByUi) && appleDepAvailable);
    }

    /**
     * Checks the right and availability, then returns a redirect to the Apple DEP device list.
     */
    public String onListAppleDepDevices() {
        logger.debug("onListAppleDepDevices()");
        if (!checkListAppleDepDevices(false)) {
            return "";
        }
        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/listAppleDepDevices.xhtml");
        rub.addParameter("faces-redirect", "true");
        return rub.buildUrl();
    }

    /**
     * Sort callback for the managed-state column. Both values are turned into strings and looked
     * up by enum name, so they must be ManagedState names. Equal states give 0; managed always
     * sorts before notManaged; any other pair follows the enum's declaration order. Example:
     * (notManaged, managed) gives 1, so managed comes first.
     */
    @SuppressWarnings("deprecation")
    public int onSortByManagedState(Object val1, Object val2) {
        ManagedState state1 = ManagedState.valueOf(String.valueOf(val1));
        ManagedState state2 = ManagedState.valueOf(String.valueOf(val2));
        if (state1.ordinal() == state2.ordinal()) {
            return 0;
        }
        if (ManagedState.notManaged.equals(state1) && ManagedState.managed.equals(state2)) {
            return 1;
        }
        if (ManagedState.managed.equals(state1) && ManagedState.notManaged.equals(state2)) {
            return -1;
        }
        if (state1.ordinal() < state2.ordinal()) {
            return -1;
        }
        return 1;
    }

    /**
     * Sort callback for the EAS column: ALLOWED_BY_COMPLIANCE sorts before DENIED_BY_ADMIN
     * whatever their declaration order; every other pair follows enum order. The NAC and SME
     * callbacks below use the same rule.
     */
    @SuppressWarnings("deprecation")
    public int onSortByEASState(Object val1, Object val2) {
        EASState state1 = EASState.valueOf(String.valueOf(val1));
        EASState state2 = EASState.valueOf(String.valueOf(val2));
        if (state1.ordinal() == state2.ordinal()) {
            return 0;
        }
        if (EASState.DENIED_BY_ADMIN.equals(state1) && EASState.ALLOWED_BY_COMPLIANCE.equals(state2)) {
            return 1;
        }
        if (EASState.ALLOWED_BY_COMPLIANCE.equals(state1) && EASState.DENIED_BY_ADMIN.equals(state2)) {
            return -1;
        }
        if (state1.ordinal() < state2.ordinal()) {
            return -1;
        }
        return 1;
    }

    /**
     * Same ordering rule as onSortByEASState, applied to NACState names.
     */
    @SuppressWarnings("deprecation")
    public int onSortByNACState(Object val1, Object val2) {
        NACState state1 = NACState.valueOf(String.valueOf(val1));
        NACState state2 = NACState.valueOf(String.valueOf(val2));
        if (state1.ordinal() == state2.ordinal()) {
            return 0;
        }
        if (NACState.DENIED_BY_ADMIN.equals(state1) && NACState.ALLOWED_BY_COMPLIANCE.equals(state2)) {
            return 1;
        }
        if (NACState.ALLOWED_BY_COMPLIANCE.equals(state1) && NACState.DENIED_BY_ADMIN.equals(state2)) {
            return -1;
        }
        if (state1.ordinal() < state2.ordinal()) {
            return -1;
        }
        return 1;
    }

    /**
     * Same ordering rule as onSortByEASState, applied to SMEState names.
     */
    @SuppressWarnings("deprecation")
    public int onSortBySMEState(Object val1, Object val2) {
        SMEState state1 = SMEState.valueOf(String.valueOf(val1));
        SMEState state2 = SMEState.valueOf(String.valueOf(val2));
        if (state1.ordinal() == state2.ordinal()) {
            return 0;
        }
        if (SMEState.DENIED_BY_ADMIN.equals(state1) && SMEState.ALLOWED_BY_COMPLIANCE.equals(state2)) {
            return 1;
        }
        if (SMEState.ALLOWED_BY_COMPLIANCE.equals(state1) && SMEState.DENIED_BY_ADMIN.equals(state2)) {
            return -1;
        }
        if (state1.ordinal() < state2.ordinal()) {
            return -1;
        }
        return 1;
    }

    /**
     * Localized text of the device's managed state, used to match the table's column filter; a
     * state without its own case gives "".
     */
    public String managedStateFilter(Device device){
        ManagedState state = device.getManagedState();
        switch(state){
            case checkedOut:
                return Utilities.getLocalizedMessage("general_checked_out");
            case decommissioned:
                return Utilities.getLocalizedMessage("general_decommissioned");
            case enrolling:
                return Utilities.getLocalizedMessage("general_enrolling");
            case managed:
                return Utilities.getLocalizedMessage("general_managed");
            case notManaged:
                return Utilities.getLocalizedMessage("general_not_managed");
            case wiped:
                return Utilities.getLocalizedMessage("general_wiped");
            default:
                return "";
        }
    }

    /**
     * A compliant device gets the compliant label directly; otherwise the label comes from the
     * violation severity, where a COMPLIANT severity also gives the compliant label and any other
     * value gives "".
     */
    public String complianceStateFilter(Device device){
        if(checkDeviceCompliant(device)){
            return Utilities.getLocalizedMessage("general_compliant");
        }
        else{
            ComplianceViolationSeverity state = device.getComplianceViolationSeverity();
            switch(state){
                case COMPLIANT:
                    return Utilities.getLocalizedMessage("general_compliant");
                case NOT_COMPLIANT_SEVERITY_LOW:
                    return Utilities.getLocalizedMessage("inv_devices_complianceViolationSeverityNotCompliantLow");
                case NOT_COMPLIANT_SEVERITY_MEDIUM:
                    return Utilities.getLocalizedMessage("inv_devices_complianceViolationSeverityNotCompliantMedium");
                case NOT_COMPLIANT_SEVERITY_HIGH:
                    return Utilities.getLocalizedMessage("inv_devices_complianceViolationSeverityNotCompliantHigh");
                default:
                    return "";
            }
        }
    }

    /**
     * Two-valued text for the NAC column: allowed when checkDeviceNac holds, denied for every
     * other state.
     */
    public String nacStateFilter(Device device){
        if(checkDeviceNac(device)){
            return Utilities.getLocalizedMessage("general_allowed");
        }
        else{
            return Utilities.getLocalizedMessage("general_denied");
        }
    }

    /**
     * Two-valued text for the EAS column, decided by checkDeviceEas.
     */
    public String easStateFilter(Device device){
        if(checkDeviceEas(device)){
            return Utilities.getLocalizedMessage("general_allowed");
        }
        else{
            return Utilities.getLocalizedMessage("general_denied");
        }
    }

    /**
     * Two-valued text for the SSW column, decided by checkDeviceSme.
     */
    public String sswStateFilter(Device device){
        if(checkDeviceSme(device)){
            return Utilities.getLocalizedMessage("general_allowed");
        }
        else{
            return Utilities.getLocalizedMessage("general_denied");
        }
    }

    /**
     * Text from the map built in init: true gives the finished label, false the not-finished
     * label, and both a null entry and a missing device id give "".
     */
    public String sspStateFilter(Long deviceId) {
        Boolean result = getSspOkState(deviceId);
        if (result != null) {
            if (result) {
                return Utilities.getLocalizedMessage("ssp_registration_finished");
            } else {
                return Utilities.getLocalizedMessage("ssp_registration_not_finished");
            }
        } else {
            return "";
        }
    }

    /**
     * Shortens the model name from Utilities.getDeviceModelName with a new converter per call,
     * called with null context and component.
     */
    public String modelFilter(Device device){
        DeviceModelNameShortener converter = new DeviceModelNameShortener();
        return converter.getAsString(null, null, getDeviceModelName(device));
    }

    /**
     * Formats the last-seen timestamp with a new converter per call, passing null context and
     * component.
     */
    public String lastSeenStateFilter(Date lastSeenDate){
        TimestampToStringConverter converter = new TimestampToStringConverter();
        return converter.getAsString(null, null, lastSeenDate);

    }

    /**
     * Any owner other than corporate, including null, gets the employee label.
     */
    public String ownerFilter(DeviceOwner owner){
        if(DeviceOwner.corporate.equals(owner)){
            return Utilities.getLocalizedMessage("inv_devices_deviceOwner_corporate");
        }

        return Utilities.getLocalizedMessage("inv_devices_deviceOwner_employee");
    }

    /**
     * Column filter callback for last seen; the value, filter text and locale are passed to
     * Utilities unchanged.
     */
    public boolean onFilterByLastSeen(Object value, Object filter, Locale locale){
        logger.debug("onFilterByLastSeen()");
        return Utilities.onFilterDeviceByLastSeen(value, filter, locale);
    }

    /**
     * The cancel handlers only close their dialog and keep the selection, so the same devices can
     * be used again.
     */
    public void onCancelMultipleEnrollDialog() {
        showMultipleEnrollDialog = false;
    }

    public void onCancelMultipleReconfigureSmcAppDialog() {
        showMultipleReconfigureSmcAppDialog = false;
    }

    /**
     * Besides closing the dialog, clears both lock texts so the next lock starts empty.
     */
    public void onCancelMultipleLockDialog() {
        lockScreenMessage = "";
        lockScreenPhonenumber = "";
        showMultipleLockDialog = false;
    }

    /**
     * Closes the shared delete dialog and leaves single mode as the default; tmpDevice keeps its
     * value.
     */
    public void onCancelMultipleDeviceDeleteDialog() {
        showMultipleDeleteDialog = false;
        multipleDelete = false;
    }

    public void onCancelMultipleChangeGroupDialog() {
        showMultipleGroupChangeDialog = false;
    }

    public void onCancelMultipleChangeNacStateDialog() {
        showMultipleNacStateDialog = false;
    }

    public void onCancelMultipleChangeEasStateDialog() {
        showMultipleEasStateDialog = false;
    }

    public void onCancelMultipleChangeSmeStateDialog() {
        showMultipleSmeStateDialog = false;
    }

    public void onCancelMultipleTextMessageDialog() {
        showMultipleTextMessageDialog = false;
    }

    public Device getTmpDevice() {
        return tmpDevice;
    }

    public void setTmpDevice(Device tmpDevice) {
        this.tmpDevice = tmpDevice;
    }

    public boolean isShowMultipleDeleteDialog() {
        return showMultipleDeleteDialog;
    }

    /**
     * Returns the same flag as isShowMultipleGroupChangeDialog; pages may use either name.
     */
    public boolean isShowMultipleChangeGroupDialog() {
        return showMultipleGroupChangeDialog;
    }

    public void setShowMultipleDeleteDialog(boolean showMultipleDeleteDialog) {
        this.showMultipleDeleteDialog = showMultipleDeleteDialog;
    }

    public boolean isShowMultipleLockDialog() {
        return showMultipleLockDialog;
    }

    public void setShowMultipleLockDialog(boolean showMultipleLockDialog) {
        this.showMultipleLockDialog = showMultipleLockDialog;
    }

    /**
     * Returns the live list, so callers that change it change the bean's selection.
     */
    public List<Device> getSelectedDevices() {
        return selectedDevices;
    }

    public void setSelectedDevices(List<Device> selectedDevices) {
        this.selectedDevices = selectedDevices;
    }

    public boolean isMultipleDelete() {
        return multipleDelete;
    }

    public void setMultipleDelete(boolean multipleDelete) {
        this.multipleDelete = multipleDelete;
    }

    /**
     * Gives pages access to the platform parameter name.
     */
    public String getParamDevicePlatform() {
        return PARAM_DEVICE_PLATFORM;
    }

    public boolean isShowMultipleEnrollDialog() {
        return showMultipleEnrollDialog;
    }

    public void setShowMultipleEnrollDialog(boolean showMultipleEnrollDialog) {
        this.showMultipleEnrollDialog = showMultipleEnrollDialog;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    public boolean isShowMultipleGroupChangeDialog() {
        return showMultipleGroupChangeDialog;
    }

    public List<SelectItem> getSelectableDeviceGroups() {
        return selectableDeviceGroups;
    }

    public Long getTmpDeviceGroup() {
        return tmpDeviceGroup;
    }

    public boolean isShowMultipleNacStateDialog() {
        return showMultipleNacStateDialog;
    }

    public boolean isShowMultipleEasStateDialog() {
        return showMultipleEasStateDialog;
    }

    public boolean isShowMultipleSmeStateDialog() {
        return showMultipleSmeStateDialog;
    }

    public List<SelectItem> getSelectableNacModes() {
        return selectableNacModes;
    }

    public NACState getSelectedNacMode() {
        return selectedNacMode;
    }

    public List<SelectItem> getSelectableEasModes() {
        return selectableEasModes;
    }

    public EASState getSelectedEasMode() {
        return selectedEasMode;
    }

    public List<SelectItem> getSelectableSmeModes() {
        return selectableSmeModes;
    }

    public SMEState getSelectedSmeMode() {
        return selectedSmeMode;
    }

    public void setSelectedSmeMode(SMEState selectedSmeMode) {
        this.selectedSmeMode = selectedSmeMode;
    }

    public boolean isShowMultipleTextMessageDialog() {
        return showMultipleTextMessageDialog;
    }

    public String getTextMessage() {
        return textMessage;
    }

    public void setTextMessage(String textMessage) {
        this.textMessage = textMessage;
    }

    public String getLockScreenPhonenumber() {
        return lockScreenPhonenumber;
    }

    public void setLockScreenPhonenumber(String lockScreenPhonenumber) {
        this.lockScreenPhonenumber = lockScreenPhonenumber;
    }

    public String getLockScreenMessage() {
        return lockScreenMessage;
    }

    public void setLockScreenMessage(String lockScreenMessage) {
        this.lockScreenMessage = lockScreenMessage;
    }

    @Override
    public SelectItem[] getFilterManagedSelectables() {
        return filterManagedSelectables;
    }

    @Override
    public void setFilterManagedSelectables(SelectItem[] filterManagedSelectables) {
        this.filterManagedSelectables = filterManagedSelectables;
    }

    @Override
    public SelectItem[] getFilterOwnerSelectables() {
        return filterOwnerSelectables;
    }

    @Override
    public void setFilterOwnerSelectables(SelectItem[] filterOwnerSelectables) {
        this.filterOwnerSelectables = filterOwnerSelectables;
    }

    @Override
    public ManagedState getFilterManagedState() {
        return filterManagedState;
    }

    @Override
    public void setFilterManagedState(ManagedState filterManagedState) {
        this.filterManagedState = filterManagedState;
    }

    @Override
    public DeviceOwner getFilterDeviceOwner() {
        return filterDeviceOwner;
    }

    @Override
    public void setFilterDeviceOwner(DeviceOwner filterDeviceOwner) {
        this.filterDeviceOwner = filterDeviceOwner;
    }

    @Override
    public String getFilterPackageName() {
        return filterPackageName;
    }

    @Override
    public void setFilterPackageName(String filterPackageName) {
        this.filterPackageName = filterPackageName;
    }

    @Override
    public String getFilterPackageIdentifier() {
        return filterPackageIdentifier;
    }

    @Override
    public void setFilterPackageIdentifier(String filterPackageIdentifier) {
        this.filterPackageIdentifier = filterPackageIdentifier;
    }

    @Override
    public String getFilterPackageVersion() {
        return filterPackageVersion;
    }

    @Override
    public void setFilterPackageVersion(String filterPackageVersion) {
        this.filterPackageVersion = filterPackageVersion;
    }

    @Override
    public String getFilterProfileName() {
        return filterProfileName;
    }

    @Override
    public void setFilterProfileName(String filterProfileName) {
        this.filterProfileName = filterProfileName;
    }

    @Override
    public String getFilterProfileVersion() {
        return filterProfileVersion;
    }

    @Override
    public void setFilterProfileVersion(String filterProfileVersion) {
        this.filterProfileVersion = filterProfileVersion;
    }

    @Override
    public String getFilterDevPropValue() {
        return filterDevPropValue;
    }

    @Override
    public void setFilterDevPropValue(String filterDevPropValue) {
        this.filterDevPropValue = filterDevPropValue;
    }

    @Override
    public String getFilterDevPropKey() {
        return filterDevPropKey;
    }

    @Override
    public void setFilterDevPropKey(String filterDevPropKey) {
        this.filterDevPropKey = filterDevPropKey;
    }

    @Override
    public Boolean getFilterPackageInstalled() {
        return filterPackageInstalled;
    }

    @Override
    public void setFilterPackageInstalled(Boolean filterPackageInstalled) {
        this.filterPackageInstalled = filterPackageInstalled;
    }

    @Override
    public Boolean getFilterProfileInstalled() {
        return filterProfileInstalled;
    }

    @Override
    public void setFilterProfileInstalled(Boolean filterProfileInstalled) {
        this.filterProfileInstalled = filterProfileInstalled;
    }

    @Override
    public String getFilterComplianceState() {
        return filterComplianceState;
    }

    @Override
    public void setFilterComplianceState(String filterComplianceState) {
        this.filterComplianceState = filterComplianceState;
    }

    @Override
    public SelectItem[] getFilterCompliantSelectables() {
        return filterCompliantSelectables;
    }

    @Override
    public void setFilterCompliantSelectables(SelectItem[] filterCompliantSelectables) {
        this.filterCompliantSelectables = filterCompliantSelectables;
    }

    @Override
    public List<Long> getFilterSelectedOsIdsAndroid() {
        return filterSelectedOsIdsAndroid;
    }

    @Override
    public void setFilterSelectedOsIdsAndroid(List<Long> filterSelectedOsIdsAndroid) {
        this.filterSelectedOsIdsAndroid = filterSelectedOsIdsAndroid;
    }

    @Override
    public List<SelectItem> getFilterSelectableOssAndroid() {
        return filterSelectableOssAndroid;
    }

    @Override
    public void setFilterSelectableOssAndroid(List<SelectItem> filterSelectableOssAndroid) {
        this.filterSelectableOssAndroid = filterSelectableOssAndroid;
    }

    @Override
    public List<Long> getFilterSelectedOsIdsWp8() {
        return filterSelectedOsIdsWp8;
    }

    @Override
    public List<Long> getFilterSelectedOsIdsWd(){
        return filterSelectedOsIdsWd;
    }

    @Override
    public void setFilterSelectedOsIdsWp8(List<Long> filterSelectedOsIdsWp8) {
        this.filterSelectedOsIdsWp8 = filterSelectedOsIdsWp8;
    }

    @Override
    public void setFilterSelectedOsIdsWd(List<Long> filterSelectedOsIdsWd){
        this.filterSelectedOsIdsWd = filterSelectedOsIdsWd;
    }

    @Override
    public List<SelectItem> getFilterSelectableOssWp8() {
        return filterSelectableOssWp8;
    }

    @Override
    public List<SelectItem> getFilterSelectableOssWd() {
        return filterSelectableOssWd;
    }

    @Override
    public void setFilterSelectableOssWp8(List<SelectItem> filterSelectableOssWp8) {
        this.filterSelectableOssWp8 = filterSelectableOssWp8;
    }

    @Override
    public void setFilterSelectableOssWd(List<SelectItem> filterSelectableOssWd){
        this.filterSelectableOssWd = filterSelectableOssWd;
    }

    @Override
    public List<Long> getFilterSelectedOsIdsIos() {
        return filterSelectedOsIdsIos;
    }

    @Override
    public void setFilterSelectedOsIdsIos(List<Long> filterSelectedOsIdsIos) {
        this.filterSelectedOsIdsIos = filterSelectedOsIdsIos;
    }

    @Override
    public List<SelectItem> getFilterSelectableOssIos() {
        return filterSelectableOssIos;
    }

    @Override
    public void setFilterSelectableOssIos(List<SelectItem> filterSelectableOssIos) {
        this.filterSelectableOssIos = filterSelectableOssIos;
    }

    @Override
    public SelectItem[] getFilterEasSelectables() {
        return filterEasSelectables;
    }

    @Override
    public void setFilterEasSelectables(SelectItem[] filterEasSelectables) {
        this.filterEasSelectables = filterEasSelectables;
    }

    @Override
    public EASState getFilterEasState() {
        return filterEasState;
    }

    @Override
    public void setFilterEasState(EASState filterEasState) {
        this.filterEasState = filterEasState;
    }

    @Override
    public SelectItem[] getFilterNacSelectables() {
        return filterNacSelectables;
    }

    @Override
    public void setFilterNacSelectables(SelectItem[] filterNacSelectables) {
        this.filterNacSelectables = filterNacSelectables;
    }

    @Override
    public NACState getFilterNacState() {
        return filterNacState;
    }

    @Override
    public void setFilterNacState(NACState filterNacState) {
        this.filterNacState = filterNacState;
    }

    @Override
    public SelectItem[] getFilterSmeSelectables() {
        return filterSmeSelectables;
    }

    @Override
    public void setFilterSmeSelectables(SelectItem[] filterSmeSelectables) {
        this.filterSmeSelectables = filterSmeSelectables;
    }

    @Override
    public SMEState getFilterSmeState() {
        return filterSmeState;
    }

    @Override
    public void setFilterSmeState(SMEState filterSmeState) {
        this.filterSmeState = filterSmeState;
    }

    @Override
    public List<Long> getFilterSelectedDeviceGoupIds() {
        return filterSelectedDeviceGoupIds;
    }

    @Override
    public void setFilterSelectedDeviceGoupIds(List<Long> filterSelectedDeviceGoupIds) {
        this.filterSelectedDeviceGoupIds = filterSelectedDeviceGoupIds;
    }

    @Override
    public List<SelectItem> getFilterSelectableDeviceGroupIds() {
        return filterSelectableDeviceGroupIds;
    }

    @Override
    public void setFilterSelectableDeviceGroupIds(List<SelectItem> filterSelectableDeviceGroupIds) {
        this.filterSelectableDeviceGroupIds = filterSelectableDeviceGroupIds;
    }

    public boolean isShowMultipleDecommissionDialog() {
        return showMultipleDecommissionDialog;
    }

    public void setShowMultipleDecommissionDialog(boolean showMultipleDecommissionDialog) {
        this.showMultipleDecommissionDialog = showMultipleDecommissionDialog;
    }

    public boolean isMultipleWipe() {
        return multipleWipe;
    }

    public void setMultipleWipe(boolean multipleWipe) {
        this.multipleWipe = multipleWipe;
    }

    public boolean isShowMultipleWipeDialog() {
        return showMultipleWipeDialog;
    }

    public void setShowMultipleWipeDialog(boolean showMultipleWipeDialog) {
        this.showMultipleWipeDialog = showMultipleWipeDialog;
    }

    public boolean isNacAvailable() {
        return nacAvailable;
    }

    public void setNacAvailable(boolean nacAvailable) {
        this.nacAvailable = nacAvailable;
    }

    /**
     * A null result means either that the device was not in the list loaded by init or that it has
     * no SSP state; Map.get does not distinguish the two.
     */
    public Boolean getSspOkState(Long deviceId){
        return sspOkStates.get(deviceId);
    }

    @Override
    public SelectItem[] getFilterSspSelectables() {
        return filterSspSelectables;
    }

    @Override
    public void setFilterSspSelectables(SelectItem[] filterSspSelectables) {
        this.filterSspSelectables = filterSspSelectables;
    }

    @Override
    public SSPState getFilterSspState() {
        return filterSspState;
    }

    @Override
    public void setFilterSspState(SSPState filterSspState) {
        this.filterSspState = filterSspState;
    }

    /**
     * These setters replace injected collaborators, so the bean can be wired by hand outside
     * injection.
     */
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setDeviceService(DeviceService deviceService) {
        this.deviceService = deviceService;
    }

    public void setDeviceGroupService(DeviceGroupService deviceGroupService) {
        this.deviceGroupService = deviceGroupService;
    }

    public void setOsService(OsService osService) {
        this.osService = osService;
    }

    public void setMdmSystemConfig(MdmSystemConfiguration mdmSystemConfig) {
        this.mdmSystemConfig = mdmSystemConfig;
    }

    public void setCustomerService(CustomerService customerService) {
        this.customerService = customerService;
    }

    public void setParams(SessionParams params) {
        this.params = params;
    }

    public void setTmpDeviceGroup(Long tmpDeviceGroup) {
        this.tmpDeviceGroup = tmpDeviceGroup;
    }

    public void setSelectedNacMode(NACState selectedNacMode) {
        this.selectedNacMode = selectedNacMode;
    }

    public void setSelectedEasMode(EASState selectedEasMode) {
        this.selectedEasMode = selectedEasMode;
    }

    /**
     * Replaces the map built in init; getSspOkState and sspStateFilter read whatever map is set
     * here.
     */
    public void setSspOkStates(Map<Long, Boolean> sspOkStates) {
        this.sspOkStates = sspOkStates;
    }

    @Override
    public SelectItem[] getFilterLastSeenSelectables() {
        return filterLastSeenSelectables;
    }

    @Override
    public void setFilterLastSeenSelectables(SelectItem[] filterLastSeenSelectables) {
        this.filterLastSeenSelectables = filterLastSeenSelectables;
    }

    @Override
    public String getFilterLastSeenState() {
        return filterLastSeenState;
    }

    @Override
    public void setFilterLastSeenState(String filterLastSeenState) {
        this.filterLastSeenState = filterLastSeenState;
    }

    public boolean isShowMultipleReconfigureSmcAppDialog() {
        return showMultipleReconfigureSmcAppDialog;
    }

    public boolean isCurrentlyFiltering() {
        return currentlyFiltering;
    }

    public void setCurrentlyFiltering(boolean currentlyFiltering) {
        this.currentlyFiltering = currentlyFiltering;
    }

    public List<Device> getFilteredDevices() {
        return filteredDevices;
    }

    public void setFilteredDevices(List<Device> filteredDevices) {
        this.filteredDevices = filteredDevices;
    }

    /**
     * The three availability getters box the primitive flags computed in init.
     */
    @Override
    public Boolean getEasAvailable() {
        return easAvailable;
    }

    @Override
    public Boolean getNacAvailable(){
        return nacAvailable;
    }

    @Override
    public Boolean getSswAvailable(){
        return sswAvailable;
    }

    /**
     * Chooses a summary label by counting ids only. Example: 3 of 3 groups selected gives the
     * all-selected label, 2 of 3 gives some-selected, 0 or a null selection gives none-selected.
     * Equal sizes win before the emptiness test, so a platform with no choices and no selection
     * reads as all selected.
     */
    public String getSelectionLabelDependingOnCurrentSelection(List<Long> selectedIds, List<SelectItem> selectableItems) {
        String message = Utilities.getLocalizedMessage("general_selection_none_selected");
        if (selectedIds != null && selectableItems != null && selectedIds.size() == selectableItems.size()) {
            message = Utilities.getLocalizedMessage("general_selection_all_selected");
        } else if (selectedIds != null && selectedIds.size() > 0) {
            message = Utilities.getLocalizedMessage("general_selection_some_selected");
        }
        return message;
    }

    /**
     * The group and OS label getters pass the matching selected and selectable lists to the method
     * above.
     */
    @Override
    public String getDeviceGroupSelectionLabel() {
        return getSelectionLabelDependingOnCurrentSelection(filterSelectedDeviceGoupIds, filterSelectableDeviceGroupIds);
    }

    @Override
    public String getAndroidSelectionLabel() {
        return getSelectionLabelDependingOnCurrentSelection(filterSelectedOsIdsAndroid, filterSelectableOssAndroid);
    }

    @Override
    public String getIosSelectionLabel() {
        return getSelectionLabelDependingOnCurrentSelection(filterSelectedOsIdsIos, filterSelectableOssIos);
    }

    @Override
    public String getWp8SelectionLabel(){
        return getSelectionLabelDependingOnCurrentSelection(filterSelectedOsIdsWp8, filterSelectableOssWp8);
    }

    @Override
    public String getWdSelectionLabel(){
        return getSelectionLabelDependingOnCurrentSelection(filterSelectedOsIdsWd, filterSelectableOssWd);
    }

    /**
     * Falls back to "---" when the device, its user or the user's display name is null.
     */
    public String getUserDisplayName(Device device){
        return device != null && device.getUser() != null && device.getUser().getDisplayName() != null ? device.getUser().getDisplayName() : "---";
    }

    /**
     * Calling equals on the constant keeps the three severity checks null-safe; a null severity
     * gives false.
     */
    public Boolean checkDeviceNotCompliantLow(Device device){
        return ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_LOW.equals(device.getComplianceViolationSeverity());
    }

    public Boolean checkDeviceNotCompliantMedium(Device device){
        return ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_MEDIUM.equals(device.getComplianceViolationSeverity());
    }

    public Boolean checkDeviceNotCompliantHigh(Device device){
        return ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_HIGH.equals(device.getComplianceViolationSeverity());
    }

    /**
     * Delegates to Utilities; modelFilter shortens this result for the table filter.
     */
    public String getDeviceModelName(Device device){
        return Utilities.getDeviceModelName(device);
    }

    /**
     * Counts the platforms whose OS choices are loaded and non-empty. Example: Android and iOS
     * have versions, Windows Phone and Windows desktop lists are empty, so 2.
     */
    @Override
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
        if (filterSelectableOssWd != null && !filterSelectableOssWd.isEmpty()) {
            returner++;
        }

        return returner;
    }

    /**
     * Delegates the version label of an OS to Utilities.
     */
    public String getOsVersionLabel(Os os){
        return Utilities.getOsVersionLabel(os);
    }
}
