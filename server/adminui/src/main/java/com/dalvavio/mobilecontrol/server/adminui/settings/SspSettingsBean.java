/*
 * Backs the SSP settings page of the admin UI. It loads the current session's customer, turns the
 * customer's string properties into form fields and select lists, and writes edited values back as
 * properties before saving the customer through CustomerService. Three areas share that one
 * customer object: the general action switches and device limit, the agreement and post-install
 * texts (edited in a dialog copy and applied before saving), and an ordered list of provisioning
 * configs that is added to, edited, deleted and renumbered in memory. The save, reorder, add,
 * delete and dialog-opening actions first check the UPDATE_SSP_SETTINGS right, and customer
 * properties reach storage only through saveCustomer. For an MTA working in the MTA account it
 * also manages the system-wide default or preselected customer, and it can resolve a directory
 * group name to a full DN by searching the customer's LDAP server.
 */
package com.dalvavio.mobilecontrol.server.adminui.settings;

import static javax.faces.application.FacesMessage.SEVERITY_ERROR;
import static javax.faces.application.FacesMessage.SEVERITY_INFO;

import com.dalvavio.mobilecontrol.server.adminui.comparators.CustomerComparator;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfigurationService;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserGroup;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserGroupService;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.customer.sspconfig.SSPProvisioningConfig;
import com.dalvavio.mobilecontrol.server.customer.sspconfig.SspPreselectedOwnership;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent.ErrorCategory;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent.Severity;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupException;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupService;
import com.dalvavio.mobilecontrol.server.ldap.LdapServerConfig;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleService;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleTask;
import com.dalvavio.mobilecontrol.server.managedobject.windesktopprofile.WindowsDesktopProfile;
import com.dalvavio.mobilecontrol.server.managedobject.windesktopprofile.WindowsDesktopProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WinPhoneProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WindowsPhoneProfile;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;

import java.io.Serializable;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.enterprise.event.Event;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.jboss.logging.Logger;

/**
 * Registered under the EL name sspSettingsBean and kept for the life of one JSF view. Lists, maps
 * and temporary edit copies therefore survive the AJAX requests of one page, and are rebuilt by
 * init when a new view is created. It implements Serializable because view-scoped beans must be
 * passivation-capable, so every non-transient field it holds has to be serializable as well.
 */
@Named(value = "sspSettingsBean")
@ViewScoped
public class SspSettingsBean implements Serializable {

    /**
     * serial version uid
     */
    private static final long serialVersionUID = -4781427835939020499L;

    @Inject
    private Logger logger;

    @Inject
    private SessionInformation sessionInformation;

    /**
     * Fired with an ErrorEvent whenever reading the provisioning configs back from the customer
     * throws ParseException. Each event carries a random UUID that is also written into the
     * matching log line, so an event and its log entry can be paired.
     */
    @Inject
    private Event<ErrorEvent> errorEvents;

    @Inject
    private CustomerService customerService;

    /**
     * Only used to write the system-wide SSP default and preselected customer names in
     * onSaveConfiguration; reading those names back goes through mdmSystemConfiguration in
     * refreshCustomerListForPreselection.
     */
    @Inject
    private MdmSystemConfigurationService configService;

    @Inject
    private TaskBundleService taskBundleService;

    @Inject
    private InternalUserGroupService internalUserGroupService;

    @Inject
    private WinPhoneProfileService winphoneProfileService;

    @Inject
    private WindowsDesktopProfileService windesktopProfileService;

    /**
     * Source of several system-wide values: the password-reset-on-login-page flag, the default and
     * preselected customer names, the per-customer key and init vector used to decode the LDAP
     * config, the SSL key stores for the LDAP connection, and whether some settings are MTA-only.
     */
    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    /**
     * Upper bound on the agreement and post-install texts, counted with String.length, so in
     * UTF-16 code units. validateLength accepts a text of exactly 30000 units and rejects one of
     * 30001; the value is also passed as the message argument of the length error.
     */
    private static final Integer MAX_SSP_TEXT_LENGTH = Integer.valueOf(30000);

    /**
     * Copied from the customer in init. onAddNewSspProvisioningConfig reads them to decide, per
     * platform, whether the dialog's values are kept or replaced by -1 ids, an empty group name
     * and a disabled flag; the page reads them through the getters.
     */
    private boolean isPlatformAndroidActive;
    private boolean isPlatformIosActive;
    private boolean isPlatformWindowsPhoneActive;
    private boolean isPlatformWindowsDesktopActive;

    // None --> the ssp form is empty
    // Pre selected --> you pre select a default customer, which could be edited or not.
    private static final String SSP_CUSTOMER_FIELD_MODE_NONE = "none";
    private static final String SSP_CUSTOMER_FIELD_MODE_PRESELECTED = "preSelected";

    /**
     * True when the customer's general.locate property parses as true, and forced to true for an
     * MTA working in the MTA account; recomputed by each refreshConfiguration call.
     */
    private boolean locateAvailable;
    private List<SelectItem> sspMaxAllowedDevicesItems;
    /**
     * Numeric string that must match one value of sspMaxAllowedDevicesItems: "0", "1" to "5", or
     * Integer.MAX_VALUE as text for unlimited. It is written unchanged into ssp.maxalloweddevices,
     * so the stored property is that same string.
     */
    private String sspMaxAllowedDevies;
    private List<SelectItem> sspDeviceOwnerPreselectItems;
    /**
     * Holds the toString form of an SspPreselectedOwnership constant; the select items use the
     * same toString values, so the stored choice matches one option when the page renders.
     */
    private String sspDeviceOwnerPreselect;
    private boolean sspSyncDevice;
    private boolean sspLockDevice;
    private boolean sspUnLockDevice;
    private boolean sspWipeDevice;
    private boolean sspLocateDevice;
    private boolean sspReconfigureDevice;
    private boolean sspShowViolations;
    private boolean sspDeleteDevice;
    private boolean sspDecommissionDevice;
    private boolean sspResetAppProtectionPwd;
    private boolean sspResetSMEPwd;
    private boolean sspReconfigureSmcApp;
    /**
     * Either SSP_CUSTOMER_FIELD_MODE_NONE or SSP_CUSTOMER_FIELD_MODE_PRESELECTED. Together with
     * sspCustomerFieldEditable and sspSelectedCustomer it encodes the two system values that
     * onSaveConfiguration writes; only filled for an MTA working in the MTA account.
     */
    private String sspSelectedCustomerFieldMode;
    private List<SelectItem> sspSelectableCustomers;
    private String sspSelectedCustomer;
    private boolean sspCustomerFieldEditable;
    /**
     * Comes from mdmSystemConfiguration, not from a customer property, so saving it changes the
     * setting for the whole system rather than for the loaded customer.
     */
    private boolean sspPasswordResetOnLoginPage;

    /**
     * Last applied agreement text; the editor dialog works on tmpSspAgreementText and only
     * onApplyAgreementText copies it back here. It reaches the customer property only through
     * onSaveAgreement.
     */
    private String sspAgreementText;

    /**
     * Last applied post-install text; the same apply-then-save flow as the agreement text, through
     * tmpSspPostInstallMessage and onSavePostInstallText.
     */
    private String sspPostInstallMessage;

    /**
     * Working list of provisioning configs. The index passed by the page's delete, edit and
     * reorder actions is a position in this list as last rendered; the reorder actions replace the
     * list with a fresh read from the customer after sorting, so positions are only valid for the
     * list the page was built from.
     */
    private List<SSPProvisioningConfig> sspProvisioningConfigs;
    private String tmpSspGroupName;
    private String tmpSspDirectoryGroup;
    private boolean tmpActiveAndroid;
    private boolean tmpActiveIOS;
    private boolean tmpActiveWindowsPhone;
    private boolean tmpActiveWindowsDesktop;

    /**
     * Controls whether the add/edit dialog for a provisioning config is shown; set by
     * onShowEditSspProvisioningConfig and cleared by onAddNewSspProvisioningConfig or
     * onCloseSspProvisioningConfig.
     */
    private boolean showSspProvisioningConfig = false;

    /**
     * One entry per customer device group, value the Long id and label the name. Its first entry
     * becomes the default device group of every platform in a new config.
     */
    private List<SelectItem> selectableSspProvisioningDeviceGroups;

    /**
     * Corporate and personal lists hold the same entries but are separate list objects, each
     * starting with a -1 option that means no task bundle selected.
     */
    private List<SelectItem> selectableAndroidSspTaskBunldeCorporate;
    private List<SelectItem> selectableAndroidSspTaskBunldePersonal;
    private List<SelectItem> selectableIosSspTaskBunldeCorporate;
    private List<SelectItem> selectableIosSspTaskBunldePersonal;
    private List<SelectItem> selectableWindowsPhoneSspProfilesCorporate;
    private List<SelectItem> selectableWindowsPhoneSspProfilesPersonal;
    private List<SelectItem> selectableWindowsDesktopSspProfilesCorporate;
    private List<SelectItem> selectableWindowsDesktopSspProfilesPersonal;

    /**
     * Target of an add or edit. For a new config it is a fresh instance that gets appended; when
     * editing it is the list element itself, so the values copied into it change the entry already
     * held in sspProvisioningConfigs.
     */
    private SSPProvisioningConfig tmpSspProvisioningConfig;
    /**
     * Detached copy bound to the dialog's inputs. Changes to it affect nothing until
     * onAddNewSspProvisioningConfig copies them into tmpSspProvisioningConfig, so closing the
     * dialog discards them.
     */
    private SSPProvisioningConfig editableSspProvisioningConfig;

    /**
     * Id-to-name lookups used to display stored ids. The task bundle and Windows profile maps also
     * map -1 to the general_none label; the device group map has no -1 entry, so a -1 device group
     * id resolves to null.
     */
    private Map<Long, String> mapDeviceGroups;
    private Map<Long, String> mapTaskBundles;
    private Map<Long, String> mapWinPhoneProfiles;
    private Map<Long, String> mapWinDesktopPolicies;
    /**
     * Loaded once in init from the session's customer id; every property read and write in this
     * bean goes through this object. saveCustomer replaces it with a fresh copy after a concurrent
     * modification.
     */
    private Customer customer;

    /**
     * Result of CustomerUtils.getUserManagementMode; only the value "internal" is checked here,
     * and it decides whether the internal user group list is built.
     */
    private String ldapMode;

    /**
     * Stays null unless ldapMode is "internal"; then its first option is "*" followed by one
     * option per internal user group name.
     */
    private List<SelectItem> selectableInternalUserGroups;

    // next properties are used for the dialog editing the ssp agreement text;
    // the edited copy is only applied to the agreement text on apply.
    private String tmpSspAgreementText;
    /**
     * Set by onEditAgreementText and cleared by apply or cancel; the page reads it to show the
     * dialog.
     */
    private boolean showAgreementTextEditor = false;


    private String tmpSspPostInstallMessage;
    /**
     * Post-install counterpart of showAgreementTextEditor, set by onEditPostInstallMessage and
     * cleared by apply or cancel.
     */
    private boolean showPostInstallMessageEditor = false;

    /**
     * Client id of the directory group input; onCheckLdapSspGroup attaches each of its error
     * messages to this component instead of adding a global message.
     */
    private static final String UI_DIRECTORY_GROUP_ID = "sspSettingsTabView:sspTabView:groupnamefield";

    /**
     * Builds all page state once per view. It first loads the customer and the platform flags and
     * provisioning configs; a missing customer or a persistence error ends init early, while a
     * ParseException only replaces the configs with an empty list. It then fills the device group,
     * task bundle and profile option lists with their id-to-name maps, the MTA customer list and
     * the internal group list, and finally reads the texts, configuration and group settings
     * through the refresh methods.
     */
    @PostConstruct
    public void init() {
        logger.debug("init()");

        try {
            customer = customerService.get(sessionInformation.getCustomerId());

            isPlatformAndroidActive = CustomerUtils.isPlatformAndroidActive(customer);
            isPlatformIosActive = CustomerUtils.isPlatformIosActive(customer);
            isPlatformWindowsPhoneActive = CustomerUtils.isPlatformWindowsPhoneActive(customer);
            isPlatformWindowsDesktopActive = CustomerUtils.isPlatformWindowsDesktopActive(customer);

            sspProvisioningConfigs = CustomerUtils.getSSPProvisioningConfig(customer);

            tmpSspProvisioningConfig = new SSPProvisioningConfig();
            editableSspProvisioningConfig = new SSPProvisioningConfig();

        } catch (ObjectNotFoundException ex) {
            // Missing customer: an error message is queued and the user is sent to the start page.
            // An MTA account gets its session customer id reset to the MTA customer so the start
            // page loads that one; any other session is invalidated, which ends the login.
            logger.error("could not find customer with id " + sessionInformation.getCustomerId(), ex);

            Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", SEVERITY_ERROR);

            if (sessionInformation.isMtaAccount()) {

                // If on MTA account, navigate to startpage.
                sessionInformation.setCustomerId(Customer.MTA_CUSTOMER_ID);
                Utilities.navigateToPage("/content/index.xhtml");
            } else {
                // Otherwise navigate to startpage and invalidate the session.
                Utilities.navigateToPage("/content/index.xhtml");
                FacesContext context = FacesContext.getCurrentInstance();
                ExternalContext externalContext = context.getExternalContext();
                externalContext.invalidateSession();
            }
            // This return, like the one in the persistence branch, skips everything below, so the
            // option lists, maps and texts stay null for this view.
            return;

        } catch (PersistenceOperationException e) {
            logger.error("could not find customer with id " + sessionInformation.getCustomerId()
                    + " - database error", e);

            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", SEVERITY_ERROR);
            return;
        } catch (ParseException e) {
            logger.error("could not laod ssp provisioning config - database error", e);
            // A config that cannot be parsed is treated as an empty list so the rest of the page
            // still loads; editableSspProvisioningConfig is recreated because the ParseException
            // interrupted the code that would have set it.
            sspProvisioningConfigs = new ArrayList<SSPProvisioningConfig>();
            editableSspProvisioningConfig = new SSPProvisioningConfig();
        }

        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        // Users with the UPDATE_SSP_SETTINGS role get refreshConfiguration here;
        // refreshConfiguration is also called again unconditionally at the end of init.
        if (context.isUserInRole("UPDATE_SSP_SETTINGS")) {
            refreshConfiguration();
        }

        // init some fields
        String nonSelection = Utilities.getLocalizedMessage("general_none");
        String nonSelectionTaskbundle = Utilities.getLocalizedMessage("user_settings_ssp_config_select_taskbundle");
        String nonSelectionPolicy = Utilities.getLocalizedMessage("user_settings_ssp_config_select_policy");

        // DEVICE GROUPS
        mapDeviceGroups = new HashMap<Long, String>();
        // Device groups have no -1 "none" entry, unlike the task bundle and profile lists, so a
        // new config always starts with a real group selected.
        selectableSspProvisioningDeviceGroups = new ArrayList<SelectItem>();
        for (DeviceGroup group : customer.getDeviceGroups()) {
            selectableSspProvisioningDeviceGroups.add(new SelectItem(group.getDeviceGroupId(), group.getName()));
            mapDeviceGroups.put(group.getDeviceGroupId(), group.getName());
        }

        // ANDROID TASKBUNDLES
        mapTaskBundles = new HashMap<Long, String>();
        selectableAndroidSspTaskBunldeCorporate = new ArrayList<SelectItem>();
        selectableAndroidSspTaskBunldeCorporate.add(new SelectItem(-1L, nonSelectionTaskbundle));
        selectableAndroidSspTaskBunldePersonal = new ArrayList<SelectItem>();
        selectableAndroidSspTaskBunldePersonal.add(new SelectItem(-1L, nonSelectionTaskbundle));
        // The map gets the general_none label for -1 while the select option shows the "select
        // task bundle" label, so the same -1 id is shown differently in the list and in the table.
        mapTaskBundles.put(-1L, nonSelection);

        List<TaskBundle> tbs = taskBundleService.list(OsPlatform.android);
        for (TaskBundle bundle : tbs) {
            // Only bundles whose first task has the enroll transition type are offered; the
            // isEmpty check is needed before get(0), and a bundle with no tasks is left out. For
            // example a bundle whose first task is of another transition type appears neither in
            // the lists nor in mapTaskBundles.
            if (!bundle.getTaskBundleTasks().isEmpty()) {
                if (bundle.getTaskBundleTasks().get(0).getTransitionType().equals(TransitionType.enroll)) {
                    selectableAndroidSspTaskBunldeCorporate.add(new SelectItem(bundle.getManagedObjectId(), bundle.getName()));
                    selectableAndroidSspTaskBunldePersonal.add(new SelectItem(bundle.getManagedObjectId(), bundle.getName()));
                    mapTaskBundles.put(bundle.getManagedObjectId(), bundle.getName());
                }
            }
        }

        // IOS TASKBUNDLES
        selectableIosSspTaskBunldeCorporate = new ArrayList<SelectItem>();
        selectableIosSspTaskBunldeCorporate.add(new SelectItem(-1L, nonSelectionTaskbundle));
        selectableIosSspTaskBunldePersonal = new ArrayList<SelectItem>();
        selectableIosSspTaskBunldePersonal.add(new SelectItem(-1L, nonSelectionTaskbundle));

        // iOS bundles are filtered the same way and added to the same mapTaskBundles, since ids
        // are managed object ids and do not collide across platforms in this lookup.
        tbs = taskBundleService.list(OsPlatform.ios);
        for (TaskBundle bundle : tbs) {
            if (!bundle.getTaskBundleTasks().isEmpty()) {
                if (bundle.getTaskBundleTasks().get(0).getTransitionType().equals(TransitionType.enroll)) {
                    selectableIosSspTaskBunldeCorporate.add(new SelectItem(bundle.getManagedObjectId(), bundle.getName()));
                    selectableIosSspTaskBunldePersonal.add(new SelectItem(bundle.getManagedObjectId(), bundle.getName()));
                    mapTaskBundles.put(bundle.getManagedObjectId(), bundle.getName());
                }
            }
        }

        // WINPHONE PROFILES
        mapWinPhoneProfiles = new HashMap<Long, String>();
        selectableWindowsPhoneSspProfilesCorporate = new ArrayList<SelectItem>();
        selectableWindowsPhoneSspProfilesCorporate.add(new SelectItem(-1L, nonSelectionPolicy));
        selectableWindowsPhoneSspProfilesPersonal = new ArrayList<SelectItem>();
        selectableWindowsPhoneSspProfilesPersonal.add(new SelectItem(-1L, nonSelectionPolicy));
        mapWinPhoneProfiles.put(-1L, nonSelection);

        // Windows Phone and Windows Desktop profiles are listed without any filter, each behind
        // its own -1 option labelled with the "select policy" message.
        List<WindowsPhoneProfile> wps = winphoneProfileService.list();
        for (WindowsPhoneProfile profile : wps) {
            selectableWindowsPhoneSspProfilesCorporate.add(new SelectItem(profile.getManagedObjectId(), profile.getName()));
            selectableWindowsPhoneSspProfilesPersonal.add(new SelectItem(profile.getManagedObjectId(), profile.getName()));
            mapWinPhoneProfiles.put(profile.getManagedObjectId(), profile.getName());
        }

        // WINDESKTOP PROFILES
        mapWinDesktopPolicies = new HashMap<Long, String>();
        selectableWindowsDesktopSspProfilesCorporate = new ArrayList<SelectItem>();
        selectableWindowsDesktopSspProfilesCorporate.add(new SelectItem(-1L, nonSelectionPolicy));
        selectableWindowsDesktopSspProfilesPersonal = new ArrayList<SelectItem>();
        selectableWindowsDesktopSspProfilesPersonal.add(new SelectItem(-1L, nonSelectionPolicy));
        mapWinDesktopPolicies.put(-1L, nonSelection);

        List<WindowsDesktopProfile> wds = windesktopProfileService.list();
        for (WindowsDesktopProfile profile : wds) {
            selectableWindowsDesktopSspProfilesCorporate.add(new SelectItem(profile.getManagedObjectId(), profile.getName()));
            selectableWindowsDesktopSspProfilesPersonal.add(new SelectItem(profile.getManagedObjectId(), profile.getName()));
            mapWinDesktopPolicies.put(profile.getManagedObjectId(), profile.getName());
        }

        // for MTA: loading customer list for pre selection
        if (sessionInformation.isMtaWorkingInMtaAccount()) {
            refreshCustomerListForPreselection();
        }

        ldapMode = CustomerUtils.getUserManagementMode(customer);

        if ("internal".equals(ldapMode)) {
            List<InternalUserGroup> groups = internalUserGroupService.list();

            selectableInternalUserGroups = new ArrayList<SelectItem>();
            selectableInternalUserGroups.add(new SelectItem("*"));
            for (InternalUserGroup internalUserGroup : groups) {
                selectableInternalUserGroups.add(new SelectItem(internalUserGroup.getName()));
            }
        }

        // Run in this order after the option lists exist; refreshGroupSettings re-reads the
        // provisioning configs from the customer and resets tmpSspProvisioningConfig.
        refreshAgreement();
        refreshConfiguration();
        refreshGroupSettings();
        refreshPostInstallText();
    }

    /**
     * Releases the five injected services when the view ends; the logger, session information,
     * event and configuration objects are not touched.
     */
    @PreDestroy
    public void destroy() {
        customerService.destroy();
        taskBundleService.destroy();
        internalUserGroupService.destroy();
        winphoneProfileService.destroy();
        windesktopProfileService.destroy();
    }

    /**
     * Writes every general setting from the form into customer properties and the system
     * configuration, then saves the customer. For an MTA working in the MTA account it also sets
     * the system-wide customer preselection.
     */
    public void onSaveConfiguration() {
        logger.debug("onSaveConfiguration()");

        // Silent return when the user lacks UPDATE_SSP_SETTINGS; false is passed as methodCallByUi
        // for every action call in this bean.
        if (!checkUpdateSspTab(false)) return;

        customer.setProperty("ssp.maxalloweddevices", sspMaxAllowedDevies);

        // Each switch is written with BooleanParser.parseStringNumber and read back with
        // BooleanParser.isValueTrue in refreshConfiguration, so the key text must match in both
        // places exactly, including mixed case such as ssp.unLockdevice.
        customer.setProperty("ssp.syncdevice",
                BooleanParser.parseStringNumber(sspSyncDevice));
        customer.setProperty("ssp.lockdevice",
                BooleanParser.parseStringNumber(sspLockDevice));
        customer.setProperty("ssp.unLockdevice",
                BooleanParser.parseStringNumber(sspUnLockDevice));
        customer.setProperty("ssp.wipedevice",
                BooleanParser.parseStringNumber(sspWipeDevice));
        customer.setProperty("ssp.locatedevice",
                BooleanParser.parseStringNumber(sspLocateDevice));
        customer.setProperty("ssp.reconfiguredevice",
                BooleanParser.parseStringNumber(sspReconfigureDevice));
        customer.setProperty("ssp.showviolations",
                BooleanParser.parseStringNumber(sspShowViolations));
        customer.setProperty("ssp.decommissiondevice",
                BooleanParser.parseStringNumber(sspDecommissionDevice));
        customer.setProperty("ssp.deletedevice",
                BooleanParser.parseStringNumber(sspDeleteDevice));
        customer.setProperty("ssp.resetAppProtectionPwd",
                BooleanParser.parseStringNumber(sspResetAppProtectionPwd));
        customer.setProperty("ssp.resetSMEPwd",
                BooleanParser.parseStringNumber(sspResetSMEPwd));
        customer.setProperty("ssp.deviceOwnershipPreselect", sspDeviceOwnerPreselect);
        customer.setProperty("ssp.reconfigureSmcApp",
                BooleanParser.parseStringNumber(sspReconfigureSmcApp));

        // Stored system-wide with the current user name attached, not as a customer property, and
        // written before saveCustomer runs, so it stays changed even when the customer save fails.
        mdmSystemConfiguration.setConfiguration("config.ssp.resetPasswordOnLoginPage",
                BooleanParser.parseStringNumber(sspPasswordResetOnLoginPage),
                sessionInformation.getUserName());

        // Mapping to the two system values: preselected and editable writes the name to the
        // preselected customer and clears the default; preselected and not editable writes it to
        // the default and clears the preselected; none clears both.
        // refreshCustomerListForPreselection reverses this mapping, so for example default "A"
        // with an empty preselected value reloads as preselected, not editable, customer "A".
        if (sessionInformation.isMtaWorkingInMtaAccount()) {
            // Set values for selection of customer or not at all
            if (SSP_CUSTOMER_FIELD_MODE_PRESELECTED.equals(sspSelectedCustomerFieldMode)) {
                if (sspCustomerFieldEditable) {
                    configService.setSspDefaultCustomer("");
                    configService.setSspPreselectedCustomer(sspSelectedCustomer);
                } else {
                    configService.setSspDefaultCustomer(sspSelectedCustomer);
                    configService.setSspPreselectedCustomer("");
                }
            } else {
                // no customer pre selected: clear both values
                sspCustomerFieldEditable = true;
                configService.setSspDefaultCustomer("");
                configService.setSspPreselectedCustomer("");
            }
        }

        saveCustomer();
    }

    /**
     * Rebuilds the two option lists and reads every general setting back from the customer and the
     * system configuration, overwriting any unsaved form values.
     */
    public void refreshConfiguration() {
        logger.debug("refreshConfiguration()");
        // Seven options: "0" labelled as none, "1" to "5", and Integer.MAX_VALUE as text labelled
        // as unlimited; values are strings to match the String field they bind to.
        sspMaxAllowedDevicesItems = new ArrayList<SelectItem>(7);

        sspMaxAllowedDevicesItems.add(new SelectItem(String.valueOf(0),
                Utilities.getLocalizedMessage("user_settings_ssp_maxDevices_none")));
        sspMaxAllowedDevicesItems.add(new SelectItem(String.valueOf(1), "1"));
        sspMaxAllowedDevicesItems.add(new SelectItem(String.valueOf(2), "2"));
        sspMaxAllowedDevicesItems.add(new SelectItem(String.valueOf(3), "3"));
        sspMaxAllowedDevicesItems.add(new SelectItem(String.valueOf(4), "4"));
        sspMaxAllowedDevicesItems.add(new SelectItem(String.valueOf(5), "5"));
        sspMaxAllowedDevicesItems.add(new SelectItem(String.valueOf(Integer.MAX_VALUE),
                Utilities.getLocalizedMessage("user_settings_ssp_maxDevices_unlimited")));

        // Five ownership options, one per SspPreselectedOwnership constant used here, each valued
        // with the constant's toString.
        sspDeviceOwnerPreselectItems = new ArrayList<SelectItem>(5);

        sspDeviceOwnerPreselectItems.add(new SelectItem(SspPreselectedOwnership.NO_PRESELECT.toString(),
                Utilities.getLocalizedMessage("user_settings_ssp_preselectedOwnership_noPreselect")));

        sspDeviceOwnerPreselectItems.add(new SelectItem(SspPreselectedOwnership.CORPORATE_PRESELECTED.toString(),
                Utilities.getLocalizedMessage("user_settings_ssp_preselectedOwnership_corporatePreselected")));

        sspDeviceOwnerPreselectItems.add(new SelectItem(SspPreselectedOwnership.CORPORATE_FIXED.toString(),
                Utilities.getLocalizedMessage("user_settings_ssp_preselectedOwnership_corporateFixed")));

        sspDeviceOwnerPreselectItems.add(new SelectItem(SspPreselectedOwnership.EMPLOYEE_PRESELECTED.toString(),
                Utilities.getLocalizedMessage("user_settings_ssp_preselectedOwnership_employeePreselected")));

        sspDeviceOwnerPreselectItems.add(new SelectItem(SspPreselectedOwnership.EMPLOYEE_FIXED.toString(),
                Utilities.getLocalizedMessage("user_settings_ssp_preselectedOwnership_employeeFixed")));
        sspDeviceOwnerPreselect = CustomerUtils.getSspDeviceOwnershipPreselect(customer).toString();

        sspMaxAllowedDevies = customer.getPropertyValue("ssp.maxalloweddevices");
        // A missing or empty ssp.maxalloweddevices property falls back to Integer.MAX_VALUE as
        // text, so a customer that never saved this page shows unlimited.
        if (sspMaxAllowedDevies == null || sspMaxAllowedDevies.length() < 1) {
            sspMaxAllowedDevies = String.valueOf(Integer.MAX_VALUE);
        }

        String propertyValue = customer.getPropertyValue("general.locate");
        // Any value that BooleanParser.isValueTrue does not accept, including a missing property,
        // yields false here and for each ssp.* switch below.
        locateAvailable = BooleanParser.isValueTrue(propertyValue);

        // for MTA customer, Locate button must be available
        if (sessionInformation.isMtaWorkingInMtaAccount()) {
            locateAvailable = true;
        }

        propertyValue = customer.getPropertyValue("ssp.syncdevice");
        sspSyncDevice = BooleanParser.isValueTrue(propertyValue);

        propertyValue = customer.getPropertyValue("ssp.lockdevice");
        sspLockDevice = BooleanParser.isValueTrue(propertyValue);

        propertyValue = customer.getPropertyValue("ssp.unLockdevice");
        sspUnLockDevice = BooleanParser.isValueTrue(propertyValue);

        propertyValue = customer.getPropertyValue("ssp.wipedevice");
        sspWipeDevice = BooleanParser.isValueTrue(propertyValue);

        propertyValue = customer.getPropertyValue("ssp.locatedevice");
        sspLocateDevice = BooleanParser.isValueTrue(propertyValue);

        propertyValue = customer.getPropertyValue("ssp.reconfiguredevice");
        sspReconfigureDevice = BooleanParser.isValueTrue(propertyValue);

        propertyValue = customer.getPropertyValue("ssp.showviolations");
        sspShowViolations = BooleanParser.isValueTrue(propertyValue);

        propertyValue = customer.getPropertyValue("ssp.decommissiondevice");
        sspDecommissionDevice = BooleanParser.isValueTrue(propertyValue);

        propertyValue = customer.getPropertyValue("ssp.deletedevice");
        sspDeleteDevice = BooleanParser.isValueTrue(propertyValue);

        propertyValue = customer.getPropertyValue("ssp.resetAppProtectionPwd");
        sspResetAppProtectionPwd = BooleanParser.isValueTrue(propertyValue);

        propertyValue = customer.getPropertyValue("ssp.resetSMEPwd");
        sspResetSMEPwd = BooleanParser.isValueTrue(propertyValue);

        propertyValue = customer.getPropertyValue("ssp.reconfigureSmcApp");
        sspReconfigureSmcApp = BooleanParser.isValueTrue(propertyValue);

        // Read from the system configuration on every refresh, so this switch shows the
        // system-wide value whichever customer is loaded.
        sspPasswordResetOnLoginPage = mdmSystemConfiguration.getSspPasswordResetOnLoginPage();

        // for MTA
        if (sessionInformation.isMtaWorkingInMtaAccount()) {
            refreshCustomerListForPreselection();
        }
    }

    /**
     * Fills the customer choice list for the MTA preselection and derives the field mode from the
     * two system values. A database or concurrency error shows an error and continues with an
     * empty list, so the mode is still derived.
     */
    private void refreshCustomerListForPreselection() {
        logger.debug("refreshCustomerListForPreselection()");

        List<Customer> customers;

        try {
            customers = customerService.list();
        } catch (PersistenceOperationException e) {
            logger.error("could not load customers for " + sessionInformation.getUserName()
                    + " - database error", e);

            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", SEVERITY_ERROR);
            customers = new ArrayList<>();
        } catch (ConcurrentModificationException e) {
            logger.error("could not load customers for " + sessionInformation.getUserName() + " - concurrency issue", e);

            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", SEVERITY_ERROR);
            customers = new ArrayList<>();
        }

        // Sorted with CustomerComparator before filtering, so the options keep that order.
        Collections.sort(customers, new CustomerComparator());

        sspSelectableCustomers = new ArrayList<SelectItem>();

        // The loop variable shadows the customer field, so inside this loop customer is each
        // listed customer, not the loaded one. MTA customers are skipped and each option uses the
        // name as both value and label.
        for (Customer customer : customers) {
            if (!customer.isMtaCustomer()) {
                sspSelectableCustomers.add(new SelectItem(customer.getName(), customer.getName()));
            }
        }

        String defaultCustomer = mdmSystemConfiguration.getSspDefaultCustomer();
        String preSelectedCustomer = mdmSystemConfiguration.getSspPreselectedCustomer();

        // A non-empty default customer wins over a preselected one and makes the field not
        // editable; a non-empty preselected customer alone makes it editable; with both empty the
        // mode is none and the selected customer is "".
        if (defaultCustomer != null && defaultCustomer.length() > 0) {
            sspCustomerFieldEditable = false;
            sspSelectedCustomer = defaultCustomer;
            sspSelectedCustomerFieldMode = SSP_CUSTOMER_FIELD_MODE_PRESELECTED;
        } else if (preSelectedCustomer != null && preSelectedCustomer.length() > 0) {
            sspCustomerFieldEditable = true;
            sspSelectedCustomer = preSelectedCustomer;
            sspSelectedCustomerFieldMode = SSP_CUSTOMER_FIELD_MODE_PRESELECTED;
        } else {
            sspCustomerFieldEditable = true;
            sspSelectedCustomer = "";
            sspSelectedCustomerFieldMode = SSP_CUSTOMER_FIELD_MODE_NONE;
        }
    }

    /**
     * Delegates the UPDATE_SSP_SETTINGS check to SecurityUtilities, passing the flag through; the
     * page can call it with true, while the action methods here pass false.
     */
    public boolean checkUpdateSspTab(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("UPDATE_SSP_SETTINGS", methodCallByUi);
    }

    /**
     * Stores the applied agreement text in ssp.agreementtext and saves; text still open in the
     * editor but not applied is not included.
     */
    public void onSaveAgreement() {
        logger.debug("onSaveAgreement()");

        if (!checkUpdateSspTab(false)) return;

        customer.setProperty("ssp.agreementtext", sspAgreementText);

        saveCustomer();
    }

    /**
     * Stores the applied post-install text in ssp.postinstallmessage and saves, with the same
     * apply-first rule as the agreement text.
     */
    public void onSavePostInstallText() {
        logger.debug("onSavePostInstallText()");

        if (!checkUpdateSspTab(false)) return;

        customer.setProperty("ssp.postinstallmessage", sspPostInstallMessage);

        saveCustomer();
    }


    /**
     * Reads the stored agreement text, which may be null when the property is missing;
     * onEditAgreementText treats null as empty.
     */
    public void refreshAgreement() {
        logger.debug("refreshSSPAgreement()");

        sspAgreementText = customer.getPropertyValue("ssp.agreementtext");
    }

    /**
     * Reads the stored post-install text; a missing property yields the same null handling as the
     * agreement text.
     */
    public void refreshPostInstallText() {
        logger.debug("refreshPostInstallText()");

        sspPostInstallMessage = customer.getPropertyValue("ssp.postinstallmessage");
    }

    /**
     * Checks the editor copy, not the applied text: length first, then
     * Utilities.validatePrettyInput. The first failure attaches an error to the editor component
     * and returns false, so at most one error is shown per apply.
     */
    private boolean validateAgreementInput() {
        if (!validateLength(tmpSspAgreementText)) {
            Utilities.addErrorToComponent("sspSettingsTabView:sspTabView:editorSspAgreementText",
                    "user_settings_ssp_text_maxlength", "user_settings_ssp_text_maxlength",
                    new String[]{MAX_SSP_TEXT_LENGTH.toString()}, SEVERITY_ERROR);
            return false;
        }

        if (!Utilities.validatePrettyInput(tmpSspAgreementText)) {
            Utilities.addErrorToComponent("sspSettingsTabView:sspTabView:editorSspAgreementText",
                    "ssp_settings_messageInvalid", "ssp_settings_messageInvalid", SEVERITY_ERROR);
            return false;
        }

        return true;
    }

    /**
     * Same two checks as validateAgreementInput, applied to the post-install editor copy and
     * reported on its editor component.
     */
    private boolean validatePostInstallTextInput() {
        if (!validateLength(tmpSspPostInstallMessage)) {
            Utilities.addErrorToComponent("sspSettingsTabView:sspTabView:editorSspPostInstallMessage",
                    "user_settings_ssp_text_maxlength", "user_settings_ssp_text_maxlength",
                    new String[]{MAX_SSP_TEXT_LENGTH.toString()}, SEVERITY_ERROR);
            return false;
        }

        if (!Utilities.validatePrettyInput(tmpSspPostInstallMessage)) {
            Utilities.addErrorToComponent("sspSettingsTabView:sspTabView:editorSspPostInstallMessage",
                    "ssp_settings_messageInvalid", "ssp_settings_messageInvalid", SEVERITY_ERROR);
            return false;
        }

        return true;
    }

    /**
     * Null and empty texts are accepted; otherwise the length must not exceed MAX_SSP_TEXT_LENGTH,
     * which is unboxed for the comparison.
     */
    private boolean validateLength(String message) {
        if (message == null || message.length() == 0) {
            return true;
        }

        if (message.length() > MAX_SSP_TEXT_LENGTH) {
            return false;
        }

        return true;
    }

    /**
     * Writes the in-memory provisioning configs into the customer and reads them straight back, so
     * the list then holds whatever form the stored value parses to. The customer is saved even
     * when reading back fails.
     */
    public void onSaveSspGroupSettings() {
        logger.debug("onSaveSspGroupSettings()");

        if (!checkUpdateSspTab(false)) return;

        try {
            CustomerUtils.setSSPProvisioningConfig(customer, sspProvisioningConfigs);
            sspProvisioningConfigs = CustomerUtils.getSSPProvisioningConfig(customer);
        } catch (ParseException e) {
            // The random id ties this log line to the fired ErrorEvent; the exception itself goes
            // only into the event.
            String errid = UUID.randomUUID().toString();
            logger.error("[id=" + errid + "] could not load ssp provisioning config - database error");
            errorEvents.fire(
                    new ErrorEvent(
                            e, new Date(), sessionInformation.getCustomerName(), sessionInformation.getUserName(),
                            null,
                            Severity.HIGH, "could not laod ssp provisioning config - database error", ErrorCategory.OTHER, errid
                    )
            );
        }

        saveCustomer();
    }

    /**
     * Removes the config at the given position and closes the gap in the priorities; the change
     * stays in memory until the group settings are saved. For priorities 1, 2, 3 and 4, deleting
     * the entry with 2 turns 3 into 2 and 4 into 3, leaving 1, 2, 3.
     */
    public void onDeleteSspProvisioningConfig(Integer index) {
        logger.debug("onDeleteSspProvisioningConfig()");

        if (!checkUpdateSspTab(false)) return;

        if (index == null) {
            return;
        }

        // tmpSspProvisioningConfig is pointed at the removed entry; List.remove then drops the
        // first element equal to it by SSPProvisioningConfig.equals.
        tmpSspProvisioningConfig = sspProvisioningConfigs.get(index);
        int tmpPrio = sspProvisioningConfigs.get(index).getPriority();


        sspProvisioningConfigs.remove(tmpSspProvisioningConfig);

        for (SSPProvisioningConfig tmpConfig : sspProvisioningConfigs) {
            if (tmpConfig.getPriority() > tmpPrio) {
                tmpConfig.setPriority(tmpConfig.getPriority() - 1);
            }
        }

        Utilities.addGlobalMessageToContext("new_value_set_please_save",
                "new_value_set_please_save_detail", SEVERITY_INFO);
    }

    /**
     * Applies the dialog values to tmpSspProvisioningConfig and puts it into the list, for both
     * new and edited configs; the result stays in memory until the group settings are saved.
     */
    public void onAddNewSspProvisioningConfig() {
        logger.debug("onAddNewSspprovisioningConfig()");

        if (!checkUpdateSspTab(false)) return;

        // Rejects a display name already used by another config; an entry that equals the edited
        // copy by SSPProvisioningConfig.equals is not counted as a clash.
        for (SSPProvisioningConfig config : sspProvisioningConfigs) {
            if (config.getDisplayName().equals(editableSspProvisioningConfig.getDisplayName()) && !config.equals(editableSspProvisioningConfig)) {
                Utilities.addGlobalMessageToContext("group_already_exists", "group_already_exists", SEVERITY_ERROR);
                return;
            }
        }

        // Name, group, priority and the agreement and post-install switches are copied whatever
        // platforms are active.
        tmpSspProvisioningConfig.setDisplayName(editableSspProvisioningConfig.getDisplayName());
        tmpSspProvisioningConfig.setEnableAgreement(editableSspProvisioningConfig.isEnableAgreement());
        tmpSspProvisioningConfig.setEnablePostInstallText(editableSspProvisioningConfig.isEnablePostInstallText());
        tmpSspProvisioningConfig.setGroupName(editableSspProvisioningConfig.getGroupName());

        tmpSspProvisioningConfig.setPriority(editableSspProvisioningConfig.getPriority());

        if (isPlatformAndroidActive) {
            tmpSspProvisioningConfig.setAndroidDeviceGroupId(editableSspProvisioningConfig.getAndroidDeviceGroupId());
            // The device group name is looked up from the selected id in mapDeviceGroups; an id
            // not in that map stores a null name.
            tmpSspProvisioningConfig.setAndroidDeviceGroupName(mapDeviceGroups.get(editableSspProvisioningConfig.getAndroidDeviceGroupId()));
            tmpSspProvisioningConfig.setAndroidEnabled(editableSspProvisioningConfig.isAndroidEnabled());
            tmpSspProvisioningConfig.setAndroidTaskBundleIdCorporate(editableSspProvisioningConfig.getAndroidTaskBundleIdCorporate());
            tmpSspProvisioningConfig.setAndroidTaskBundleIdPersonal(editableSspProvisioningConfig.getAndroidTaskBundleIdPersonal());
        } else if (!isPlatformAndroidActive) {
            tmpSspProvisioningConfig.setAndroidDeviceGroupId(-1L);
            tmpSspProvisioningConfig.setAndroidDeviceGroupName("");
            tmpSspProvisioningConfig.setAndroidEnabled(false);
            tmpSspProvisioningConfig.setAndroidTaskBundleIdCorporate(-1L);
            tmpSspProvisioningConfig.setAndroidTaskBundleIdPersonal(-1L);
        }

        if (isPlatformIosActive) {
            tmpSspProvisioningConfig.setIosDeviceGroupId(editableSspProvisioningConfig.getIosDeviceGroupId());
            tmpSspProvisioningConfig.setIosDeviceGroupName(mapDeviceGroups.get(editableSspProvisioningConfig.getIosDeviceGroupId()));
            tmpSspProvisioningConfig.setIosEnabled(editableSspProvisioningConfig.isIosEnabled());
            tmpSspProvisioningConfig.setIosTaskBundleIdCorporate(editableSspProvisioningConfig.getIosTaskBundleIdCorporate());
            tmpSspProvisioningConfig.setIosTaskBundleIdPersonal(editableSspProvisioningConfig.getIosTaskBundleIdPersonal());
        } else if (!isPlatformIosActive) {
            tmpSspProvisioningConfig.setIosDeviceGroupId(-1L);
            tmpSspProvisioningConfig.setIosDeviceGroupName("");
            tmpSspProvisioningConfig.setIosEnabled(false);
            tmpSspProvisioningConfig.setIosTaskBundleIdCorporate(-1L);
            tmpSspProvisioningConfig.setIosTaskBundleIdPersonal(-1L);
        }

        if (isPlatformWindowsPhoneActive) {
            tmpSspProvisioningConfig.setWinPhoneDeviceGroupId(editableSspProvisioningConfig.getWinPhoneDeviceGroupId());
            tmpSspProvisioningConfig.setWinPhoneDeviceGroupName(mapDeviceGroups.get(editableSspProvisioningConfig.getWinPhoneDeviceGroupId()));
            tmpSspProvisioningConfig.setWinPhoneEnabled(editableSspProvisioningConfig.isWinPhoneEnabled());
            tmpSspProvisioningConfig.setWinPhoneProfileIdCorporate(editableSspProvisioningConfig.getWinPhoneProfileIdCorporate());
            tmpSspProvisioningConfig.setWinPhoneProfileIdPersonal(editableSspProvisioningConfig.getWinPhoneProfileIdPersonal());
        } else if (!isPlatformWindowsPhoneActive) {
            tmpSspProvisioningConfig.setWinPhoneDeviceGroupId(-1L);
            tmpSspProvisioningConfig.setWinPhoneDeviceGroupName("");
            tmpSspProvisioningConfig.setWinPhoneEnabled(false);
            tmpSspProvisioningConfig.setWinPhoneProfileIdCorporate(-1L);
            tmpSspProvisioningConfig.setWinPhoneProfileIdPersonal(-1L);
        }

        if (isPlatformWindowsDesktopActive) {
            tmpSspProvisioningConfig.setWinDesktopDeviceGroupId(editableSspProvisioningConfig.getWinDesktopDeviceGroupId());
            tmpSspProvisioningConfig.setWinDesktopDeviceGroupName(mapDeviceGroups.get(editableSspProvisioningConfig.getWinDesktopDeviceGroupId()));
            tmpSspProvisioningConfig.setWinDesktopEnabled(editableSspProvisioningConfig.isWinDesktopEnabled());
            tmpSspProvisioningConfig.setWinDesktopProfileIdCorporate(editableSspProvisioningConfig.getWinDesktopProfileIdCorporate());
            tmpSspProvisioningConfig.setWinDesktopProfileIdPersonal(editableSspProvisioningConfig.getWinDesktopProfileIdPersonal());
        } else if (!isPlatformWindowsDesktopActive) {
            tmpSspProvisioningConfig.setWinDesktopDeviceGroupId(-1L);
            tmpSspProvisioningConfig.setWinDesktopDeviceGroupName("");
            tmpSspProvisioningConfig.setWinDesktopEnabled(false);
            tmpSspProvisioningConfig.setWinDesktopProfileIdCorporate(-1L);
            tmpSspProvisioningConfig.setWinDesktopProfileIdPersonal(-1L);
        }

        // Removes any element equal to the edited copy, then appends tmpSspProvisioningConfig; a
        // new config therefore lands at the end of the list until it is re-sorted.
        sspProvisioningConfigs.remove(editableSspProvisioningConfig);
        sspProvisioningConfigs.add(tmpSspProvisioningConfig);

        showSspProvisioningConfig = false;

        Utilities.addGlobalMessageToContext("new_value_set_please_save",
                "new_value_set_please_save", SEVERITY_INFO);
    }

    /**
     * Opens the add/edit dialog with a fresh editable copy. For a new config it fills defaults;
     * for an existing one it copies every field of the list entry at the given index into the copy
     * and keeps tmpSspProvisioningConfig pointing at that entry.
     */
    public void onShowEditSspProvisioningConfig(Integer index, boolean isNewConfig) {
        logger.debug("onShowEditSspProvisioningConfig()");

        if (!checkUpdateSspTab(false)) return;

        showSspProvisioningConfig = true;
        editableSspProvisioningConfig = new SSPProvisioningConfig();
        tmpSspProvisioningConfig = new SSPProvisioningConfig();

        if (isNewConfig) {
            editableSspProvisioningConfig.setDisplayName("");
            editableSspProvisioningConfig.setGroupName("*");

            // The first device group becomes the default of all four platforms, so this path needs
            // at least one device group in selectableSspProvisioningDeviceGroups.
            Long defaultDeviceGroupId = (Long) selectableSspProvisioningDeviceGroups.get(0).getValue();
            String defaultDeviceGroupName = selectableSspProvisioningDeviceGroups.get(0).getLabel();

            editableSspProvisioningConfig.setAndroidEnabled(false);
            // Task bundle and profile ids start as null rather than the -1 option.
            editableSspProvisioningConfig.setAndroidTaskBundleIdCorporate(null);
            editableSspProvisioningConfig.setAndroidTaskBundleIdPersonal(null);
            editableSspProvisioningConfig.setAndroidDeviceGroupId(defaultDeviceGroupId);
            editableSspProvisioningConfig.setAndroidDeviceGroupName(defaultDeviceGroupName);

            editableSspProvisioningConfig.setIosEnabled(false);
            editableSspProvisioningConfig.setIosTaskBundleIdCorporate(null);
            editableSspProvisioningConfig.setIosTaskBundleIdPersonal(null);
            editableSspProvisioningConfig.setIosDeviceGroupId(defaultDeviceGroupId);
            editableSspProvisioningConfig.setIosDeviceGroupName(defaultDeviceGroupName);

            editableSspProvisioningConfig.setWinPhoneEnabled(false);
            editableSspProvisioningConfig.setWinPhoneProfileIdCorporate(null);
            editableSspProvisioningConfig.setWinPhoneProfileIdPersonal(null);
            editableSspProvisioningConfig.setWinPhoneDeviceGroupId(defaultDeviceGroupId);
            editableSspProvisioningConfig.setWinPhoneDeviceGroupName(defaultDeviceGroupName);

            editableSspProvisioningConfig.setWinDesktopEnabled(false);
            editableSspProvisioningConfig.setWinDesktopProfileIdCorporate(null);
            editableSspProvisioningConfig.setWinDesktopProfileIdPersonal(null);
            editableSspProvisioningConfig.setWinDesktopDeviceGroupId(defaultDeviceGroupId);
            editableSspProvisioningConfig.setWinDesktopDeviceGroupName(defaultDeviceGroupName);

            editableSspProvisioningConfig.setEnableAgreement(false);
            editableSspProvisioningConfig.setEnablePostInstallText(false);

            // A new config gets the highest existing priority plus one, or 1 when the list is
            // empty. For priorities 1, 2 and 3 the new entry gets 4.
            int prio = 0;

            for (SSPProvisioningConfig tmp : sspProvisioningConfigs) {
                if (prio < tmp.getPriority()) {
                    prio = tmp.getPriority();
                }
            }

            prio++;

            editableSspProvisioningConfig.setPriority(prio);
        } else {
            // A null index for an edit leaves the dialog open with the fresh, empty copy.
            if (index == null) {
                return;
            }
            tmpSspProvisioningConfig = sspProvisioningConfigs.get(index);

            editableSspProvisioningConfig.setAndroidDeviceGroupId(tmpSspProvisioningConfig.getAndroidDeviceGroupId());
            editableSspProvisioningConfig.setAndroidDeviceGroupName(tmpSspProvisioningConfig.getAndroidDeviceGroupName());
            editableSspProvisioningConfig.setAndroidEnabled(tmpSspProvisioningConfig.isAndroidEnabled());
            editableSspProvisioningConfig.setAndroidTaskBundleIdCorporate(tmpSspProvisioningConfig.getAndroidTaskBundleIdCorporate());
            editableSspProvisioningConfig.setAndroidTaskBundleIdPersonal(tmpSspProvisioningConfig.getAndroidTaskBundleIdPersonal());
            editableSspProvisioningConfig.setDisplayName(tmpSspProvisioningConfig.getDisplayName());
            editableSspProvisioningConfig.setEnableAgreement(tmpSspProvisioningConfig.isEnableAgreement());
            editableSspProvisioningConfig.setEnablePostInstallText(tmpSspProvisioningConfig.isEnablePostInstallText());
            editableSspProvisioningConfig.setGroupName(tmpSspProvisioningConfig.getGroupName());
            editableSspProvisioningConfig.setIosDeviceGroupId(tmpSspProvisioningConfig.getIosDeviceGroupId());
            editableSspProvisioningConfig.setIosDeviceGroupName(tmpSspProvisioningConfig.getIosDeviceGroupName());
            editableSspProvisioningConfig.setIosEnabled(tmpSspProvisioningConfig.isIosEnabled());
            editableSspProvisioningConfig.setIosTaskBundleIdCorporate(tmpSspProvisioningConfig.getIosTaskBundleIdCorporate());
            editableSspProvisioningConfig.setIosTaskBundleIdPersonal(tmpSspProvisioningConfig.getIosTaskBundleIdPersonal());
            editableSspProvisioningConfig.setPriority(tmpSspProvisioningConfig.getPriority());
            editableSspProvisioningConfig.setWinPhoneDeviceGroupId(tmpSspProvisioningConfig.getWinPhoneDeviceGroupId());
            editableSspProvisioningConfig.setWinPhoneDeviceGroupName(tmpSspProvisioningConfig.getWinPhoneDeviceGroupName());
            editableSspProvisioningConfig.setWinPhoneEnabled(tmpSspProvisioningConfig.isWinPhoneEnabled());
            editableSspProvisioningConfig.setWinPhoneProfileIdCorporate(tmpSspProvisioningConfig.getWinPhoneProfileIdCorporate());
            editableSspProvisioningConfig.setWinPhoneProfileIdPersonal(tmpSspProvisioningConfig.getWinPhoneProfileIdPersonal());
            editableSspProvisioningConfig.setWinDesktopDeviceGroupId(tmpSspProvisioningConfig.getWinDesktopDeviceGroupId());
            editableSspProvisioningConfig.setWinDesktopDeviceGroupName(tmpSspProvisioningConfig.getWinDesktopDeviceGroupName());
            editableSspProvisioningConfig.setWinDesktopEnabled(tmpSspProvisioningConfig.isWinDesktopEnabled());
            editableSspProvisioningConfig.setWinDesktopProfileIdCorporate(tmpSspProvisioningConfig.getWinDesktopProfileIdCorporate());
            editableSspProvisioningConfig.setWinDesktopProfileIdPersonal(tmpSspProvisioningConfig.getWinDesktopProfileIdPersonal());
        }
    }

    /**
     * Only hides the dialog; editableSspProvisioningConfig keeps its values, but they are
     * discarded on the next open because onShowEditSspProvisioningConfig replaces it.
     */
    public void onCloseSspProvisioningConfig() {
        logger.debug("onCloseNewSspProvisioningConfig");

        showSspProvisioningConfig = false;
    }

    /**
     * Re-reads the provisioning configs from the customer, dropping unsaved list changes, and
     * resets tmpSspProvisioningConfig. On a ParseException the previous list is kept and an
     * ErrorEvent is fired.
     */
    public void refreshGroupSettings() {
        logger.debug("refreshGroupSettings()");

        try {
            sspProvisioningConfigs = CustomerUtils.getSSPProvisioningConfig(customer);
        } catch (ParseException e) {
            String errid = UUID.randomUUID().toString();
            logger.error("[id=" + errid + "] could not laod ssp provisioning config - database error");
            errorEvents.fire(
                    new ErrorEvent(
                            e, new Date(), sessionInformation.getCustomerName(), sessionInformation.getUserName(),
                            null,
                            Severity.HIGH, "could not laod ssp provisioning config - database error", ErrorCategory.OTHER, errid
                    )
            );
        }

        tmpSspProvisioningConfig = new SSPProvisioningConfig();
    }

    /**
     * Moves one config to the highest priority number, shifting the ones above it down by one.
     * With priorities 1, 2, 3 and 4, moving the entry with 2: highestPrio becomes 4, entries 3 and
     * 4 become 2 and 3, and the moved entry gets 4. The result is written into the customer and
     * read back, but not saved.
     */
    public void onSspProvisioningConfigPrioToTop(Integer index) {
        if (!checkUpdateSspTab(false)) return;

        if (index == null) {
            return;
        }

        int currentPrio = sspProvisioningConfigs.get(index).getPriority();
        // Starting at 1 means a list where every priority is 1 or lower still gives the moved
        // entry 1.
        int highestPrio = 1;

        for (SSPProvisioningConfig tmp : sspProvisioningConfigs) {
            // highestPrio is read before the same entry is decremented, so it records the original
            // maximum.
            if (tmp.getPriority() > highestPrio) {
                highestPrio = tmp.getPriority();
            }
            // The moved entry itself has currentPrio, not more, so it is never decremented by this
            // loop.
            if (tmp.getPriority() > currentPrio) {
                tmp.setPriority(tmp.getPriority() - 1);
            }
        }

        sspProvisioningConfigs.get(index).setPriority(highestPrio);

        // Sorted by the type's natural ordering, handed to the customer, and re-read, so
        // sspProvisioningConfigs is a new list afterwards and earlier indexes no longer apply.
        Collections.sort(sspProvisioningConfigs);
        CustomerUtils.setSSPProvisioningConfig(customer, sspProvisioningConfigs);
        try {
            sspProvisioningConfigs = CustomerUtils.getSSPProvisioningConfig(customer);
        } catch (ParseException e) {
            String errid = UUID.randomUUID().toString();
            logger.error("[id=" + errid + "] could not laod ssp provisioning config - database error");
            errorEvents.fire(
                    new ErrorEvent(
                            e, new Date(), sessionInformation.getCustomerName(), sessionInformation.getUserName(),
                            null,
                            Severity.HIGH, "could not laod ssp provisioning config - database error", ErrorCategory.OTHER, errid
                    )
            );
        }
    }

    /**
     * Moves one config to priority 1, shifting the ones below it up by one. With priorities 1, 2,
     * 3 and 4, moving the entry with 3: 1 and 2 become 2 and 3, 4 stays, and the moved entry gets
     * 1. Like the other reorders it writes into the customer without saving.
     */
    public void onSspProvisioningConfigPrioToBottom(Integer index) {
        if (!checkUpdateSspTab(false)) return;

        if (index == null) {
            return;
        }

        int currentPrio = sspProvisioningConfigs.get(index).getPriority();

        for (SSPProvisioningConfig tmp : sspProvisioningConfigs) {
            // Entries with priority 0 are never shifted.
            if (tmp.getPriority() < currentPrio && tmp.getPriority() != 0) {
                tmp.setPriority(tmp.getPriority() + 1);
            }
        }

        sspProvisioningConfigs.get(index).setPriority(1);

        Collections.sort(sspProvisioningConfigs);
        CustomerUtils.setSSPProvisioningConfig(customer, sspProvisioningConfigs);

        try {
            sspProvisioningConfigs = CustomerUtils.getSSPProvisioningConfig(customer);
        } catch (ParseException e) {
            String errid = UUID.randomUUID().toString();
            logger.error("[id=" + errid + "] could not laod ssp provisioning config - database error");
            errorEvents.fire(
                    new ErrorEvent(
                            e, new Date(), sessionInformation.getCustomerName(), sessionInformation.getUserName(),
                            null,
                            Severity.HIGH, "could not laod ssp provisioning config - database error", ErrorCategory.OTHER, errid
                    )
            );
        }
    }

    /**
     * Swaps the config with the one whose priority is exactly one higher. With entries at 2 and 3,
     * the entry at 2 gets 3 and the other gets 2; when no entry has the next number, nothing
     * changes.
     */
    public void onSspProvisioningConfigPrioOneUp(Integer index) {
        if (!checkUpdateSspTab(false)) return;

        if (index == null) {
            return;
        }

        int currentPrio = sspProvisioningConfigs.get(index).getPriority();
        int desiredPrio = currentPrio + 1;


        for (SSPProvisioningConfig tmp : sspProvisioningConfigs) {
            if (tmp.getPriority() == desiredPrio) {
                tmp.setPriority(currentPrio);
                sspProvisioningConfigs.get(index).setPriority(desiredPrio);
                break;
            }
        }

        // Sorting and the write-back run even when no swap happened, which still replaces the list
        // with a fresh read.
        Collections.sort(sspProvisioningConfigs);
        CustomerUtils.setSSPProvisioningConfig(customer, sspProvisioningConfigs);

        try {
            sspProvisioningConfigs = CustomerUtils.getSSPProvisioningConfig(customer);
        } catch (ParseException e) {
            String errid = UUID.randomUUID().toString();
            logger.error("[id=" + errid + "] could not laod ssp provisioning config - database error");
            errorEvents.fire(
                    new ErrorEvent(
                            e, new Date(), sessionInformation.getCustomerName(), sessionInformation.getUserName(),
                            null,
                            Severity.HIGH, "could not laod ssp provisioning config - database error", ErrorCategory.OTHER, errid
                    )
            );
        }
    }

    /**
     * Swaps the config with the one whose priority is exactly one lower. An entry already at 1
     * returns early, since 0 is not a valid target; for example entries at 3 and 2 become 2 and 3.
     */
    public void onSspProvisioningConfigPrioOneDown(Integer index) {
        if (!checkUpdateSspTab(false)) return;

        if (index == null) {
            return;
        }

        int currentPrio = sspProvisioningConfigs.get(index).getPriority();
        int desiredPrio = currentPrio - 1;

        if (desiredPrio == 0) {
            return;
        }

        for (SSPProvisioningConfig tmp : sspProvisioningConfigs) {
            if (tmp.getPriority() == desiredPrio) {
                tmp.setPriority(currentPrio);
                sspProvisioningConfigs.get(index).setPriority(desiredPrio);
                break;
            }
        }

        Collections.sort(sspProvisioningConfigs);
        CustomerUtils.setSSPProvisioningConfig(customer, sspProvisioningConfigs);

        try {
            sspProvisioningConfigs = CustomerUtils.getSSPProvisioningConfig(customer);
        } catch (ParseException e) {
            String errid = UUID.randomUUID().toString();
            logger.error("[id=" + errid + "] could not laod ssp provisioning config - database error");
            errorEvents.fire(
                    new ErrorEvent(
                            e, new Date(), sessionInformation.getCustomerName(), sessionInformation.getUserName(),
                            null,
                            Severity.HIGH, "could not laod ssp provisioning config - database error", ErrorCategory.OTHER, errid
                    )
            );
        }
    }

    /**
     * Saves the customer object as it stands, including reorder results already written into it;
     * no rights check and no property change are done here.
     */
    public void onSaveWelcomeEmailSettings() {
        logger.debug("onSaveWelcomeEmailSettings");

        saveCustomer();
    }

    /**
     * Persists the customer and reports the outcome as a global message. A concurrent modification
     * reloads the customer, so the next save starts from the current stored state while this
     * bean's form fields keep the user's values.
     */
    private void saveCustomer() {
        try {
            customerService.save(customer);

            Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", SEVERITY_INFO);

        } catch (ConcurrentModificationException cme) {
            logger.warn("could not save customer \"" + customer + "\"", cme);

            try {
                // The reload repeats init's handling: a missing customer sends the user to the
                // start page, and for a non-MTA session also invalidates the session.
                customer = customerService.get(sessionInformation.getCustomerId());
            } catch (ObjectNotFoundException ex) {
                logger.error("could not find customer with id " + sessionInformation.getCustomerId(), ex);

                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", SEVERITY_ERROR);

                if (sessionInformation.isMtaAccount()) {

                    // If on MTA account, navigate to startpage.
                    sessionInformation.setCustomerId(Customer.MTA_CUSTOMER_ID);
                    Utilities.navigateToPage("/content/index.xhtml");
                } else {
                    // Otherwise navigate to startpage and invalidate the session.
                    Utilities.navigateToPage("/content/index.xhtml");
                    FacesContext context = FacesContext.getCurrentInstance();
                    ExternalContext externalContext = context.getExternalContext();
                    externalContext.invalidateSession();
                }

            } catch (PersistenceOperationException e) {
                logger.error("could not find customer with id " + sessionInformation.getCustomerId()
                        + " - database error", e);

                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", SEVERITY_ERROR);
                // Only the persistence branch returns here; after the not-found branch, control
                // still reaches the could_not_save message below.
                return;
            }

            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", SEVERITY_ERROR);
        } catch (Exception e) {
            logger.error("could not save customer \"" + customer + "\"", e);

            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", SEVERITY_ERROR);
        }
    }

    /**
     * Resolves the group name typed into the dialog to the DN of the first matching directory
     * group and writes it back into editableSspProvisioningConfig. No match or a search error
     * resets the name to "*" and shows an error on the group input; a connection failure leaves
     * the typed name in place.
     */
    public void onCheckLdapSspGroup() {
        logger.debug("onCheckLdapSspGroup()");

        LdapLookupService ldapLookupService;
        // The customer-specific key and the system init vector are needed to build the LDAP server
        // config from the customer's stored values.
        byte[] aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());
        LdapServerConfig ldapServerConfig = CustomerUtils.getLdapServerConfig(customer, aesKey,
                mdmSystemConfiguration.getAesInitVector());


        String groupName = editableSspProvisioningConfig.getGroupName();
        // "*" and null need no lookup, so the dialog keeps them as they are.
        if (groupName == null || "*".equals(groupName)) {
            return;
        }

        LdapContext ctx = null;
        NamingEnumeration<SearchResult> results = null;
        try {
            // The SSL trust store, key store and key store password from the system configuration
            // are passed to LdapLookupService.connect for the connection.
            KeyStore sslTrustStore = mdmSystemConfiguration.getCoreSSLTrustStoreKeyStore();
            KeyStore sslKeyStore = mdmSystemConfiguration.getCoreSSLKeyStoreKeyStore();
            String sslKeyStorePwd = mdmSystemConfiguration.getCoreSSLKeyStorePassword();

            ldapLookupService = new LdapLookupService();
            ctx = ldapLookupService.connect(ldapServerConfig, sslKeyStore, sslKeyStorePwd, sslTrustStore);

            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // Default filter: a plain name such as "Sales" is matched against cn on entries of any
            // of the four group object classes.
            String filter = "(&(|(objectClass=posixGroup)(objectClass=group)(objectClass=groupofuniquenames)(objectClass=groupofnames))(cn={0}))";
            Object[] filterArgs = new Object[]{groupName};
            // A name starting with cn= and containing dc= after its first character is treated as
            // a full DN and matched against distinguishedName or entryDN.
            if ((groupName.startsWith("cn=") || groupName.startsWith("CN=")) && (groupName.indexOf("dc=") > 0 || groupName.indexOf("DC=") > 0)) {
                filter = "(&(|(objectClass=posixGroup)(objectClass=group)(objectClass=groupofuniquenames)(objectClass=groupofnames))(|(distinguishedName={0})(entryDN={0})))";
            } else if (groupName.startsWith("cn=") || groupName.startsWith("CN=")) {

                // A name starting with cn= but without dc= keeps its first two characters as the
                // attribute and the text after the equals sign as the value; for example
                // "cn=Sales" searches cn with the argument "Sales".
                filter = "(&(|(objectClass=posixGroup)(objectClass=group)(objectClass=groupofuniquenames)(objectClass=groupofnames))(" + groupName.substring(0, 2) + "={0}))";
                filterArgs = new Object[]{groupName.substring(3)};

            }

            // look for matching group(s)
            results = ctx.search(ldapServerConfig.getLookupSearchBase(), filter, filterArgs, sc);

            if (results != null && results.hasMoreElements()) {
                SearchResult si = results.next();
                // getName is relative to the search base, so the base is appended to form the full
                // DN. For example a result "cn=Sales" with base "ou=groups,dc=corp" becomes
                // "cn=Sales,ou=groups,dc=corp".
                String dn = si.getName();
                if (ldapServerConfig.getLookupSearchBase() != null && ldapServerConfig.getLookupSearchBase().length() > 0) {
                    dn += "," + ldapServerConfig.getLookupSearchBase();
                }

                editableSspProvisioningConfig.setGroupName(dn);
            } else {
                editableSspProvisioningConfig.setGroupName("*");
                Utilities.addErrorToComponent(UI_DIRECTORY_GROUP_ID, "ldap_no_ssp_group_found",
                        "ldap_no_ssp_group_found", SEVERITY_ERROR);
            }

        } catch(PartialResultException e){
            editableSspProvisioningConfig.setGroupName("*");
            Utilities.addErrorToComponent(UI_DIRECTORY_GROUP_ID, "ldap_no_ssp_group_found",
                    "ldap_no_ssp_group_found", SEVERITY_ERROR);
        } catch (NamingException e) {
            editableSspProvisioningConfig.setGroupName("*");
            Utilities.addErrorToComponent(UI_DIRECTORY_GROUP_ID, "ldap_no_ssp_group_found",
                    "ldap_no_ssp_group_found", SEVERITY_ERROR);
        } catch (LdapLookupException e) {
            logger.warn(
                    "could not connect to ldap server with entered data \"" + ldapServerConfig + "\"", e
            );

            Utilities.addErrorToComponent(UI_DIRECTORY_GROUP_ID,
                    "errordescr_server_ldap_unavailable", "errordescr_server_ldap_unavailable", SEVERITY_ERROR);
        } catch (Exception e) {
            logger.error("could not load ssl key store", e);

            Utilities.addErrorToComponent(UI_DIRECTORY_GROUP_ID,
                    "error_occurred", "error_occurred", SEVERITY_ERROR);
        } finally {
            // The key bytes are overwritten with zeros once the lookup ends, whether it succeeded
            // or failed.
            if (aesKey != null) {
                Arrays.fill(aesKey, (byte) 0);
                aesKey = null;
            }


            // Results are closed before the context, and a failure to close either one is only
            // logged so that it cannot replace the outcome already reported.
            if (results != null) {
                try {
                    results.close();
                } catch (Exception e) {
                    logger.error("could not close ldap search results", e);
                }
            }

            if (ctx != null) {
                try {
                    ctx.close();
                } catch (Exception e) {
                    logger.error("could not close ldap connection", e);
                }
            }
        }
    }

    /**
     * Opens the agreement editor on a copy of the applied text, or on "" when there is none, so
     * cancelling leaves sspAgreementText unchanged.
     */
    public void onEditAgreementText() {
        logger.debug("onEditAgreementText()");

        if (!checkUpdateSspTab(false)) {
            return;
        }

        tmpSspAgreementText = "";
        if (sspAgreementText != null && !sspAgreementText.isEmpty()) {
            tmpSspAgreementText = new String(sspAgreementText);
        }
        showAgreementTextEditor = true;
    }

    /**
     * Copies the editor text into sspAgreementText only after validation passes; a failed check
     * keeps the dialog open. The text is still not saved until onSaveAgreement runs.
     */
    public void onApplyAgreementText() {
        logger.debug("onApplyAgreementText()");
        if (!validateAgreementInput()) {
            return;
        }

        sspAgreementText = new String(tmpSspAgreementText);
        showAgreementTextEditor = false;

        Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save", SEVERITY_INFO);
    }

    /**
     * Discards the editor copy and hides the dialog; the applied text is kept.
     */
    public void onCancelEditAgreementText() {
        logger.debug("onCancelEditAgreementText()");

        tmpSspAgreementText = null;
        showAgreementTextEditor = false;
    }

    /**
     * Opens the post-install editor on a copy of the applied text, or on "" when there is none.
     */
    public void onEditPostInstallMessage() {
        logger.debug("onEditPostInstallMessage()");

        if (!checkUpdateSspTab(false)) {
            return;
        }

        tmpSspPostInstallMessage = "";
        if (sspPostInstallMessage != null && !sspPostInstallMessage.isEmpty()) {
            tmpSspPostInstallMessage = new String(sspPostInstallMessage);
        }
        showPostInstallMessageEditor = true;
    }

    /**
     * Copies the post-install editor text into sspPostInstallMessage after validation; saving
     * still needs onSavePostInstallText.
     */
    public void onApplyPostInstallMessage() {
        logger.debug("onApplyPostInstallMessage()");

        if (!validatePostInstallTextInput()) {
            return;
        }

        sspPostInstallMessage = new String(tmpSspPostInstallMessage);
        showPostInstallMessageEditor = false;

        Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save", SEVERITY_INFO);
    }

    /**
     * Discards the post-install editor copy and hides the dialog.
     */
    public void onCancelEditPostInstallMessage() {
        logger.debug("onCancelEditPostInstallMessage()");

        tmpSspPostInstallMessage = null;
        showPostInstallMessageEditor = false;
    }

    /**
     * An MTA account may always edit the field; any other account only when the system
     * configuration does not restrict some settings to MTA.
     */
    public boolean isOriginatorFieldEditable() {

        if (sessionInformation.isMtaAccount()) {
            return true;
        } else {
            return !mdmSystemConfiguration.isGuiSomeSettingsModifiableByMtaOnly();
        }
    }

    // name lookups by id
    public String getTaskBundleNameById(Long id) {
        // Returns null for an id that was not loaded in init; -1 returns the general_none label.
        return mapTaskBundles.get(id);
    }

    public String getDeviceGroupNameById(Long id) {
        // No -1 entry exists in this map, so -1 returns null.
        return mapDeviceGroups.get(id);
    }

    public String getWinPhoneProfileNameById(Long id) {
        return mapWinPhoneProfiles.get(id);
    }

    public String getWinDesktopProfileNameById(Long id) {
        return mapWinDesktopPolicies.get(id);
    }

    public List<SelectItem> getSspMaxAllowedDevicesItems() {
        return sspMaxAllowedDevicesItems;
    }

    public void setSspMaxAllowedDevicesItems(List<SelectItem> sspMaxAllowedDevicesItems) {
        this.sspMaxAllowedDevicesItems = sspMaxAllowedDevicesItems;
    }

    /**
     * Bound to the max-devices select; the value is a numeric string, not a number.
     */
    public String getSspMaxAllowedDevies() {
        return sspMaxAllowedDevies;
    }

    public void setSspMaxAllowedDevies(String sspMaxAllowedDevies) {
        this.sspMaxAllowedDevies = sspMaxAllowedDevies;
    }

    public boolean isSspSyncDevice() {
        return sspSyncDevice;
    }

    public void setSspSyncDevice(boolean sspSyncDevice) {
        this.sspSyncDevice = sspSyncDevice;
    }

    public boolean isSspLockDevice() {
        return sspLockDevice;
    }

    public void setSspLockDevice(boolean sspLockDevice) {
        this.sspLockDevice = sspLockDevice;
    }

    public boolean isSspUnLockDevice() {
        return sspUnLockDevice;
    }

    public void setSspUnLockDevice(boolean sspUnLockDevice) {
        this.sspUnLockDevice = sspUnLockDevice;
    }

    public boolean isSspWipeDevice() {
        return sspWipeDevice;
    }

    public void setSspWipeDevice(boolean sspWipeDevice) {
        this.sspWipeDevice = sspWipeDevice;
    }

    public boolean isSspLocateDevice() {
        return sspLocateDevice;
    }

    public void setSspLocateDevice(boolean sspLocateDevice) {
        this.sspLocateDevice = sspLocateDevice;
    }

    public boolean isSspReconfigureDevice() {
        return sspReconfigureDevice;
    }

    public void setSspReconfigureDevice(boolean sspReconfigureDevice) {
        this.sspReconfigureDevice = sspReconfigureDevice;
    }

    public boolean isSspShowViolations() {
        return sspShowViolations;
    }

    public void setSspShowViolations(boolean sspShowViolations) {
        this.sspShowViolations = sspShowViolations;
    }

    public boolean isSspDeleteDevice() {
        return sspDeleteDevice;
    }

    public void setSspDeleteDevice(boolean sspDeleteDevice) {
        this.sspDeleteDevice = sspDeleteDevice;
    }

    public boolean isSspDecommissionDevice() {
        return sspDecommissionDevice;
    }

    public void setSspDecommissionDevice(boolean sspDecommissionDevice) {
        this.sspDecommissionDevice = sspDecommissionDevice;
    }

    public String getSspSelectedCustomerFieldMode() {
        return sspSelectedCustomerFieldMode;
    }

    /**
     * Bound to the mode choice; onChangeSspSelectedCustomerFieldMode reacts to the change.
     */
    public void setSspSelectedCustomerFieldMode(String sspSelectedCustomerFieldMode) {
        this.sspSelectedCustomerFieldMode = sspSelectedCustomerFieldMode;
    }

    public List<SelectItem> getSspSelectableCustomers() {
        return sspSelectableCustomers;
    }

    public void setSspSelectableCustomers(List<SelectItem> sspSelectableCustomers) {
        this.sspSelectableCustomers = sspSelectableCustomers;
    }

    public String getSspSelectedCustomer() {
        return sspSelectedCustomer;
    }

    public void setSspSelectedCustomer(String sspSelectedCustomer) {
        this.sspSelectedCustomer = sspSelectedCustomer;
    }

    /**
     * Read by onSaveConfiguration to decide whether the selected customer is written as the
     * preselected or the default value.
     */
    public boolean isSspCustomerFieldEditable() {
        return sspCustomerFieldEditable;
    }

    public void setSspCustomerFieldEditable(boolean sspCustomerFieldEditable) {
        this.sspCustomerFieldEditable = sspCustomerFieldEditable;
    }

    public boolean isLocateAvailable() {
        return locateAvailable;
    }

    public void setLocateAvailable(boolean locateAvailable) {
        this.locateAvailable = locateAvailable;
    }

    public String getSspAgreementText() {
        return sspAgreementText;
    }

    public void setSspAgreementText(String sspAgreementText) {
        this.sspAgreementText = sspAgreementText;
    }

    public String getSspPostInstallMessage() {
        return sspPostInstallMessage;
    }

    public void setSspPostInstallMessage(String sspPostInstallMessage) {
        this.sspPostInstallMessage = sspPostInstallMessage;
    }

    public boolean isSspResetAppProtectionPwd() {
        return sspResetAppProtectionPwd;
    }

    public void setSspResetAppProtectionPwd(boolean sspResetAppProtectionPwd) {
        this.sspResetAppProtectionPwd = sspResetAppProtectionPwd;
    }

    public boolean isSspResetSMEPwd() {
        return sspResetSMEPwd;
    }

    public void setSspResetSMEPwd(boolean sspResetSMEPwd) {
        this.sspResetSMEPwd = sspResetSMEPwd;
    }

    /**
     * The table rows and every index-based action use this same list object.
     */
    public List<SSPProvisioningConfig> getSspProvisioningConfigs() {
        return sspProvisioningConfigs;
    }

    /**
     * Replacing the list changes what the index arguments of the delete, edit and reorder actions
     * refer to.
     */
    public void setSspProvisioningConfigs(List<SSPProvisioningConfig> sspProvisioningConfigs) {
        this.sspProvisioningConfigs = sspProvisioningConfigs;
    }

    public String getTmpSspGroupName() {
        return tmpSspGroupName;
    }

    public void setTmpSspGroupName(String tmpSspGroupName) {
        this.tmpSspGroupName = tmpSspGroupName;
    }

    public String getTmpSspDirectoryGroup() {
        return tmpSspDirectoryGroup;
    }

    public void setTmpSspDirectoryGroup(String tmpSspDirectoryGroup) {
        this.tmpSspDirectoryGroup = tmpSspDirectoryGroup;
    }

    public boolean isTmpActiveAndroid() {
        return tmpActiveAndroid;
    }

    public void setTmpActiveAndroid(boolean tmpActiveAndroid) {
        this.tmpActiveAndroid = tmpActiveAndroid;
    }

    public boolean isTmpActiveIOS() {
        return tmpActiveIOS;
    }

    public void setTmpActiveIOS(boolean tmpActiveIOS) {
        this.tmpActiveIOS = tmpActiveIOS;
    }

    public boolean isTmpActiveWindowsPhone() {
        return tmpActiveWindowsPhone;
    }

    public void setTmpActiveWindowsPhone(boolean tmpActiveWindowsPhone) {
        this.tmpActiveWindowsPhone = tmpActiveWindowsPhone;
    }

    public boolean isPlatformAndroidActive() {
        return isPlatformAndroidActive;
    }

    public void setPlatformAndroidActive(boolean isPlatformAndroidActive) {
        this.isPlatformAndroidActive = isPlatformAndroidActive;
    }

    public boolean isPlatformIosActive() {
        return isPlatformIosActive;
    }

    public void setPlatformIosActive(boolean isPlatformIosActive) {
        this.isPlatformIosActive = isPlatformIosActive;
    }

    public boolean isPlatformWindowsPhoneActive() {
        return isPlatformWindowsPhoneActive;
    }

    public void setPlatformWindowsPhoneActive(boolean isPlatformWindowsPhoneActive) {
        this.isPlatformWindowsPhoneActive = isPlatformWindowsPhoneActive;
    }

    /**
     * Dialog visibility, also changed by the show, add and close actions.
     */
    public boolean isShowSspProvisioningConfig() {
        return showSspProvisioningConfig;
    }

    public void setShowSspProvisioningConfig(boolean showSspProvisioningConfig) {
        this.showSspProvisioningConfig = showSspProvisioningConfig;
    }

    /**
     * Points at a list entry after an edit has been opened, so writes through it change that entry
     * directly.
     */
    public SSPProvisioningConfig getTmpSspProvisioningConfig() {
        return tmpSspProvisioningConfig;
    }

    public void setTmpSspProvisioningConfig(SSPProvisioningConfig tmpSspProvisioningConfig) {
        this.tmpSspProvisioningConfig = tmpSspProvisioningConfig;
    }

    public List<SelectItem> getSelectableSspProvisioningDeviceGroups() {
        return selectableSspProvisioningDeviceGroups;
    }

    public void setSelectableSspProvisioningDeviceGroups(List<SelectItem> selectableSspProvisioningDeviceGroups) {
        this.selectableSspProvisioningDeviceGroups = selectableSspProvisioningDeviceGroups;
    }

    public List<SelectItem> getSspDeviceOwnerPreselectItems() {
        return sspDeviceOwnerPreselectItems;
    }

    public void setSspDeviceOwnerPreselectItems(List<SelectItem> sspDeviceOwnerPreselectItems) {
        this.sspDeviceOwnerPreselectItems = sspDeviceOwnerPreselectItems;
    }

    public String getSspDeviceOwnerPreselect() {
        return sspDeviceOwnerPreselect;
    }

    public void setSspDeviceOwnerPreselect(String sspDeviceOwnerPreselect) {
        this.sspDeviceOwnerPreselect = sspDeviceOwnerPreselect;
    }

    /**
     * The dialog inputs bind to this detached copy; nothing reaches the list before
     * onAddNewSspProvisioningConfig runs.
     */
    public SSPProvisioningConfig getEditableSspProvisioningConfig() {
        return editableSspProvisioningConfig;
    }

    public void setEditableSspProvisioningConfig(SSPProvisioningConfig editableSspProvisioningConfig) {
        this.editableSspProvisioningConfig = editableSspProvisioningConfig;
    }

    public boolean isSspReconfigureSmcApp() {
        return sspReconfigureSmcApp;
    }

    public void setSspReconfigureSmcApp(boolean sspReconfigureApp) {
        this.sspReconfigureSmcApp = sspReconfigureApp;
    }

    public String getLdapMode() {
        return ldapMode;
    }

    public void setLdapMode(String ldapMode) {
        this.ldapMode = ldapMode;
    }

    /**
     * Null unless the user management mode is "internal".
     */
    public List<SelectItem> getSelectableInternalUserGroups() {
        return selectableInternalUserGroups;
    }

    public void setSelectableInternalUserGroups(List<SelectItem> selectableInternalUserGroups) {
        this.selectableInternalUserGroups = selectableInternalUserGroups;
    }

    public boolean isShowAgreementTextEditor() {
        return showAgreementTextEditor;
    }

    public void setShowAgreementTextEditor(boolean showAgreementTextEditor) {
        this.showAgreementTextEditor = showAgreementTextEditor;
    }

    /**
     * Editor copy bound to the agreement dialog; null after a cancel.
     */
    public String getTmpSspAgreementText() {
        return tmpSspAgreementText;
    }

    public void setTmpSspAgreementText(String tmpSspAgreementText) {
        this.tmpSspAgreementText = tmpSspAgreementText;
    }

    public String getTmpSspPostInstallMessage() {
        return tmpSspPostInstallMessage;
    }

    public void setTmpSspPostInstallMessage(String tmpSspPostInstallMessage) {
        this.tmpSspPostInstallMessage = tmpSspPostInstallMessage;
    }

    public boolean isShowPostInstallMessageEditor() {
        return showPostInstallMessageEditor;
    }

    public void setShowPostInstallMessageEditor(boolean showPostInstallMessageEditor) {
        this.showPostInstallMessageEditor = showPostInstallMessageEditor;
    }

    /**
     * The editable switch only applies when a customer is preselected; in none mode this returns
     * false.
     */
    public boolean isSspCustomerFieldEditableEnabled() {
        return SSP_CUSTOMER_FIELD_MODE_PRESELECTED.equals(sspSelectedCustomerFieldMode);
    }

    /**
     * Switching to none forces the field editable so the saved state matches a reload; switching
     * to preselected keeps the previous editable choice.
     */
    public void onChangeSspSelectedCustomerFieldMode() {

        // with "none" selected, the customer field is made editable
        if (SSP_CUSTOMER_FIELD_MODE_NONE.equals(sspSelectedCustomerFieldMode)) {
            sspCustomerFieldEditable = true;
        }
    }

    /**
     * Android task bundle options built in init, with -1 as the first entry.
     */
    public List<SelectItem> getSelectableAndroidSspTaskBunldeCorporate() {
        return selectableAndroidSspTaskBunldeCorporate;
    }

    public void setSelectableAndroidSspTaskBunldeCorporate(List<SelectItem> selectableAndroidSspTaskBunldeCorporate) {
        this.selectableAndroidSspTaskBunldeCorporate = selectableAndroidSspTaskBunldeCorporate;
    }

    public List<SelectItem> getSelectableAndroidSspTaskBunldePersonal() {
        return selectableAndroidSspTaskBunldePersonal;
    }

    public void setSelectableAndroidSspTaskBunldePersonal(List<SelectItem> selectableAndroidSspTaskBunldePersonal) {
        this.selectableAndroidSspTaskBunldePersonal = selectableAndroidSspTaskBunldePersonal;
    }

    public List<SelectItem> getSelectableIosSspTaskBunldeCorporate() {
        return selectableIosSspTaskBunldeCorporate;
    }

    public void setSelectableIosSspTaskBunldeCorporate(List<SelectItem> selectableIosSspTaskBunldeCorporate) {
        this.selectableIosSspTaskBunldeCorporate = selectableIosSspTaskBunldeCorporate;
    }

    public List<SelectItem> getSelectableIosSspTaskBunldePersonal() {
        return selectableIosSspTaskBunldePersonal;
    }

    public void setSelectableIosSspTaskBunldePersonal(List<SelectItem> selectableIosSspTaskBunldePersonal) {
        this.selectableIosSspTaskBunldePersonal = selectableIosSspTaskBunldePersonal;
    }

    public List<SelectItem> getSelectableWindowsPhoneSspProfilesCorporate() {
        return selectableWindowsPhoneSspProfilesCorporate;
    }

    public void setSelectableWindowsPhoneSspProfilesCorporate(List<SelectItem> selectableWindowsPhoneSspProfilesCorporate) {
        this.selectableWindowsPhoneSspProfilesCorporate = selectableWindowsPhoneSspProfilesCorporate;
    }

    public List<SelectItem> getSelectableWindowsPhoneSspProfilesPersonal() {
        return selectableWindowsPhoneSspProfilesPersonal;
    }

    public void setSelectableWindowsPhoneSspProfilesPersonal(List<SelectItem> selectableWindowsPhoneSspProfilesPersonal) {
        this.selectableWindowsPhoneSspProfilesPersonal = selectableWindowsPhoneSspProfilesPersonal;
    }

    public boolean isPlatformWindowsDesktopActive() {
        return isPlatformWindowsDesktopActive;
    }

    public void setPlatformWindowsDesktopActive(boolean isPlatformWindowsDesktopActive) {
        this.isPlatformWindowsDesktopActive = isPlatformWindowsDesktopActive;
    }

    public boolean isTmpActiveWindowsDesktop() {
        return tmpActiveWindowsDesktop;
    }

    public void setTmpActiveWindowsDesktop(boolean tmpActiveWindowsDesktop) {
        this.tmpActiveWindowsDesktop = tmpActiveWindowsDesktop;
    }

    public List<SelectItem> getSelectableWindowsDesktopSspProfilesCorporate() {
        return selectableWindowsDesktopSspProfilesCorporate;
    }

    public void setSelectableWindowsDesktopSspProfilesCorporate(List<SelectItem> selectableWindowsDesktopSspProfilesCorporate) {
        this.selectableWindowsDesktopSspProfilesCorporate = selectableWindowsDesktopSspProfilesCorporate;
    }

    public List<SelectItem> getSelectableWindowsDesktopSspProfilesPersonal() {
        return selectableWindowsDesktopSspProfilesPersonal;
    }

    public void setSelectableWindowsDesktopSspProfilesPersonal(List<SelectItem> selectableWindowsDesktopSspProfilesPersonal) {
        this.selectableWindowsDesktopSspProfilesPersonal = selectableWindowsDesktopSspProfilesPersonal;
    }

    /**
     * System-wide value read in refreshConfiguration and written in onSaveConfiguration with the
     * user name.
     */
    public boolean isSspPasswordResetOnLoginPage() {
        return sspPasswordResetOnLoginPage;
    }

    public void setSspPasswordResetOnLoginPage(boolean sspPasswordResetOnLoginPage) {
        this.sspPasswordResetOnLoginPage = sspPasswordResetOnLoginPage;
    }

}
