/*
 * Backs a tabbed settings page in JSF: it copies string properties of the session's Customer and
 * MdmUser into fields the view binds to, and writes them back when the user saves. init loads the
 * customer, reads which platforms the customer has available, builds every drop-down in
 * initSelectItems, and then calls each refresh method to fill the fields. Nine of the ten onSave
 * methods first call a checkUpdate method with false, so a user who is refused stops before any
 * property is written. The customer and user objects are shared by all tabs, and saveCustomer
 * stores the whole customer, so a property set on one tab is stored by the next successful save
 * from any tab. Custom customer properties are edited in a separate list and cache, and they reach
 * the customer only in onSaveCustomerProperties.
 */
package com.dalvavio.mobilecontrol.server.adminui.settings;

import com.dalvavio.mobilecontrol.server.adminui.comparators.CustomerPropertyComparator;
import com.dalvavio.mobilecontrol.server.adminui.comparators.SelectItemComparator;
import com.dalvavio.mobilecontrol.server.adminui.comparators.SelectItemValueComparator;
import com.dalvavio.mobilecontrol.server.adminui.locale.LocaleChanger;
import com.dalvavio.mobilecontrol.server.adminui.user.ChangePassword;
import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerProperty;
import com.dalvavio.mobilecontrol.server.customer.CustomerPropertyType;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUserService;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.smsecappreputation.FingerprintInfo;
import com.dalvavio.mobilecontrol.server.tools.smsecappreputation.FingerprintInfoData;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;
import org.primefaces.context.RequestContext;

/**
 * Backing bean for the user settings page. Synchronized with Customer and User entities.
 */
@Named("userSettingsBean")
@ViewScoped
public class UserSettingsBean implements Serializable {

    /**
     * Keep this ID stable while the serialized form of the bean stays compatible, because a
     * view-scoped bean may be serialized along with its session.
     */
    private static final long serialVersionUID = -2554666498924380219L;


    @Inject
    private Logger logger;
    /**
     * Supplies the customer id, the user id, the user name and the MTA flags that choose the
     * branches in init, the check methods and the save methods. setCustomerId is also written here
     * when the customer can no longer be found.
     */
    @Inject
    private SessionInformation sessionInformation;

    /**
     * Loads and saves the current MdmUser for refreshPersonalSettings and saveUser, and is
     * released in destroy.
     */
    @Inject
    private MdmUserService mdmUserService;
    /**
     * Loads the Customer, lists its custom properties and saves it. saveCustomer also reloads the
     * customer through it after a concurrent modification.
     */
    @Inject
    private CustomerService customerService;

    // Configurations
    @Inject
    private MdmSystemConfiguration mdmSystemConfig;

    // connected beans
    @Inject
    private DevicePropertyTemplateBean devicePropertyTemplateBean;
    /**
     * After password policies are saved, this bean's checkUpdateChangePwdTab and refreshPolicies
     * are called so the change-password tab shows the new rules.
     */
    @Inject
    private ChangePassword changePassword;
    /**
     * Refreshed after personal settings are saved so that its copy of the user shows the new
     * values.
     */
    @Inject
    private UserBean userBean;
    /**
     * Supplies the fallback language and display time zone when the user has no stored gui_locale
     * or gui_timezone.
     */
    @Inject
    private LocaleChanger localeChangerBean;

    // general components
    private Integer activeTabIndex;

    // personal tab Language + Timezone
    private List<SelectItem> personalSettingsLocales;
    /**
     * Locale code chosen on the personal tab and stored as gui_locale. The item values come from
     * personalSettingsLocales, but a fallback can also put a bare language code here.
     */
    private String locale;
    private List<SelectItem> personalSettingsTimezones;
    /**
     * Time zone id stored as gui_timezone. The item values are the raw ids from
     * ZoneId.getAvailableZoneIds, not the padded labels.
     */
    private String timezone;

    // personal tab Units of Length
    private List<SelectItem> personalSettingsUnitsOfLength;
    /**
     * Bound to personalSettingsUnitsOfLength, whose item values are the Booleans false and true,
     * and stored as gui_imperial.
     */
    private boolean imperialUnits;

    // personal tab GUI items
    private String tableItemsPerPage;

    // personal tab
    private boolean platformAndroid;
    /**
     * These flags and platformAndroid are the user's own platform choices, read from the
     * gui_platform_enabled properties. The Android, iOS and Windows check methods require the
     * matching choice.
     */
    private boolean platformIos;
    private boolean platformWinPhone;
    private boolean platformWinDesktop;
    private boolean platformOther;

    /**
     * Availability per customer, set once in init from the PLATFORM_..._ENABLED customer
     * properties. A check method passes only when both this flag and the user's matching choice
     * are true, and there is no availability flag for platformOther.
     */
    private boolean platformAndroidAvailable;
    private boolean platformIosAvailable;
    private boolean platformWinPhoneAvailable;
    private boolean platformWinDesktopAvailable;


    /**
     * Page sizes from 20 to 100 in insertion order. The chosen value is stored as a string in
     * gui_table_items_per_page.
     */
    private List<SelectItem> personalSettingsTableItemsPerPage;
    /**
     * Stored as gui_enabled_extended_device_details with parseStringNumber and read back with
     * isValueTrue.
     */
    private boolean extendedDeviceDetails;

    // password policy settings tab
    private String pwdMinLength;
    /**
     * Policy values are kept as the raw strings from the customer's pwdpolicy properties. The
     * value -1 matches the --- entry that heads each item list.
     */
    private String pwdMinLowerCase;
    private String pwdMinUpperCase;
    private String pwdMinDigits;
    private String pwdMinSymbols;
    /**
     * No item list is built for the change interval, so this field holds whatever the view submits
     * and is stored unchanged.
     */
    private String pwdChangeIntervalDays;
    private String pwdHistoryLength;
    /**
     * When this is -1, saving deletes pwdpolicy.maxFailedLogins instead of storing -1, unlike
     * every other policy field.
     */
    private String pwdMaxFailedLogins;

    // items for password policy settings
    private List<SelectItem> pwdMinLengthItems;
    /**
     * Built by initPasswordPoliciesItems. Each list is -1 followed by numeric strings whose labels
     * equal their values.
     */
    private List<SelectItem> pwdMinLowerCaseItems;
    private List<SelectItem> pwdMinUpperCaseItems;
    private List<SelectItem> pwdMinDigitItems;
    private List<SelectItem> pwdMinSymbolItems;
    private List<SelectItem> pwdHistoryLengthItems;
    private List<SelectItem> pwdMaxFailedLoginItems;

    // Dalvavio Mobile Security settings tab

    private boolean smsecManaged;
    /**
     * Flags loaded by refreshSmSecSettings with per-key defaults and written by
     * onSaveSmSecSettings as parseStringNumber strings.
     */
    private boolean smsecScanSystemApplications;
    private boolean smsecScanSDCard;
    private boolean smsecDetectPUAs;
    /**
     * smsecScanOnInstall is set to true by both refreshSmSecSettings and
     * onSetDefaultSmSecSettings. The stored smsec.scanOnInstall value is never read back into this
     * field.
     */
    private boolean smsecScanOnInstall;
    private boolean smsecAllowUserToIgnoreApps;
    private boolean smsecScanNotifications;
    private boolean smsecStorageObserver;

    /**
     * Online scan mode as the string value of one of smsecOnlineScanModeItems (0, 1 or 2). It is 1
     * when the property is unset.
     */
    private String smsecOnlineScanMode;
    private List<SelectItem> smsecOnlineScanModeItems;
    /**
     * Scan interval in milliseconds, as a string. The items run from 0 to 259200000, and the
     * default 86400000 is the item labelled with the 24-hour key.
     */
    private String smsecScanInterval;
    private List<SelectItem> smsecScanIntervalItems;
    /**
     * Web filter mode as the value of one of smsecWebFilterModeItems, which offer 0, 1 and 3. The
     * default is 0.
     */
    private String smsecWebFilterMode;
    private List<SelectItem> smsecWebFilterModeItems;
    private String smsecAppReputationMode;
    /**
     * App reputation mode items 0, 1 and 2. The chosen value is stored as smsec.appReputationMode
     * and defaults to 0.
     */
    private List<SelectItem> smsecSelectableAppReputationModes;
    /**
     * Labels of the admin whitelist. The list is null until onShowAppReputationAdminWhitelist
     * first runs and is rebuilt on every call.
     */
    private List<SelectItem> smsecAppReputationAdminWhitelistItems;

    // Android client app config Tab
    private static final String PLAYSTORE_SOURCE = "playstore";
    /**
     * Values of the two installation-source items. The Android methods compare
     * clientAndroidInstallationSource against these constants, and the view reads them through
     * getPlaystoreSource and getHostedApkSource.
     */
    private static final String HOSTED_APK_SOURCE = "hosted";

    /**
     * Not stored directly. refreshAndroidClientSettings derives it from androidClientUrl, and
     * onSaveAndroidClientSettings uses it to pick which URL to write.
     */
    private String clientAndroidInstallationSource;
    /**
     * Hosted APK address read from androidClientApkUrl. It is validated and stored only when the
     * hosted source is selected.
     */
    private String clientAndroidInstallationSourceHostedApkUrl;
    private List<SelectItem> clientAndroidInstallationSources;
    private boolean androidBaiduPushEnabled;
    /**
     * Sync interval in minutes, as a string. It is loaded and saved only for the MTA customer.
     */
    private String clientAndroidSyncInterval;
    private List<SelectItem> clientAndroidSyncIntervalItems;

    // iOS client app config tab
    private boolean clientIosForceLegacyLocationMethod;
    /**
     * Native iOS flags read with isValueTrue and written with parseStringNumber. Each one is
     * guarded by its own right in onSaveIosSettings.
     */
    private boolean nativeIosActivationLockBypassEnabled;
    private boolean nativeIosSyncDeviceNameEnabled;


    // WinPhone client app config tab
    private String dmclientWinPhoneOmadmSyncInterval;
    /**
     * Windows OMA-DM sync intervals in minutes, as strings. All three item lists offer the same
     * values, 60 to 1440.
     */
    private String dmclientWinMobileOmadmSyncInterval;
    private String dmclientWinDesktopOmadmSyncInterval;
    private List<SelectItem> dmclientWinPhoneOmadmSyncIntervalItems;
    private List<SelectItem> dmclientWinMobileOmadmSyncIntervalItems;
    private List<SelectItem> dmclientWinDesktopOmadmSyncIntervalItems;

    // email settings tab
    private String emailSettingsPersonalName;
    /**
     * Languages offered for customer e-mails. The values are two-letter codes, so Chinese is zh
     * here, while personalSettingsLocales uses zh_CN.
     */
    private List<SelectItem> emailSettingsDefaultLanguagesItems;
    private String emailSettingsDefaultLanguage;


    // technical contact tab
    private String tcFirstName;
    /**
     * The technical contact fields map one to one onto the tc. customer properties and are saved
     * as entered, null included.
     */
    private String tcLastName;
    private String tcEmail;
    private String tcPhone;
    private String tcMobile;
    private String tcInfo;

    // connect general client app config tab
    private boolean generalClientCustomAppTitleActivated;
    /**
     * The title and its activation flag live in the system configuration, not in the customer.
     * They are written back only when an MTA user works in the MTA account.
     */
    private String generalClientCustomAppTitle;
    /**
     * Stored in the customer property client.features.userInitiatedUnenrollmentDenial with
     * parseStringText.
     */
    private boolean denyUserInitiatedUnenrollment;


    // running in SaaS Mode?
    private boolean runningInSaasMode;


    // customer properties TAB

    private boolean showCustomerPropertyDialog = false;
    /**
     * Read by the view to open the add/edit dialog and the delete dialog of the
     * customer-properties tab.
     */
    private boolean showCustomerPropertyDeleteDialog = false;

    /**
     * True while the add/edit dialog is adding a property. onApplyCustomerProperty runs its
     * duplicate check and appends to the list only in that case.
     */
    private boolean newCustomerProperty;
    /**
     * The property shown in a dialog. When adding it is a new custom property; when editing or
     * deleting it is the list element itself, so edits land directly in the displayed entry.
     */
    private CustomerProperty tmpCustomerProp = new CustomerProperty();

    /**
     * Display list of the customer's custom properties, re-sorted with CustomerPropertyComparator
     * after each apply.
     */
    private List<CustomerProperty> customerProperties;
    /**
     * Key-to-value map of the custom properties as edited in this view. onSaveCustomerProperties
     * treats it as the full set to keep, so a custom key missing here is removed from the
     * customer.
     */
    private Map<String,String> customCustomerPropertyCache;


    /**
     * The user is loaded by refreshPersonalSettings and the customer by init. Every refresh reads
     * from them and every save writes to them, and saveUser or saveCustomer may replace them with
     * a freshly loaded copy.
     */
    private MdmUser user;
    private Customer customer;

    /**
     * Initializes the bean after injection.
     */
    @PostConstruct
    public void init() {
        // The customer is loaded first because every later step reads it. If loading fails, the
        // method returns early and no field is filled.
        logger.debug("init()");


        try {
            customer = customerService.get(sessionInformation.getCustomerId());
        } catch (ObjectNotFoundException ex) {
            logger.error("could not find customer with id " + sessionInformation.getCustomerId(), ex);
            Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
            // A missing customer sends an MTA session back to the MTA customer id. Any other
            // session is sent to the index page and its HTTP session is invalidated.
            if (sessionInformation.isMtaAccount()) {
                sessionInformation.setCustomerId(Customer.MTA_CUSTOMER_ID);
                Utilities.navigateToPage("/content/index.xhtml");
            } else {
                Utilities.navigateToPage("/content/index.xhtml");
                FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
            }
            return;
        } catch (PersistenceOperationException e) {
            logger.error("could not find customer with id " + sessionInformation.getCustomerId() + " - database error", e);
            // A database error only shows a generic message and returns before the platform flags
            // and tab fields are set.
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return;
        }
        // A platform counts as available when its customer property parses as true through
        // BooleanParser.isValueTrue; a missing property gives false.
        platformAndroidAvailable        = BooleanParser.isValueTrue(customer.getPropertyValue("PLATFORM_ANDROID_ENABLED"));
        platformIosAvailable            = BooleanParser.isValueTrue(customer.getPropertyValue("PLATFORM_IOS_ENABLED"));
        platformWinPhoneAvailable       = BooleanParser.isValueTrue(customer.getPropertyValue("PLATFORM_WINDOWSPHONE_ENABLED"));
        platformWinDesktopAvailable     = BooleanParser.isValueTrue(customer.getPropertyValue("PLATFORM_WINDOWSDESKTOP_ENABLED"));

        // The app title values come from the system configuration, so every customer sees the same
        // ones.
        generalClientCustomAppTitleActivated    = mdmSystemConfig.isCustomSmcAppTitleActivated();
        generalClientCustomAppTitle             = mdmSystemConfig.getCustomSmcAppTitle();
        denyUserInitiatedUnenrollment           = BooleanParser.isValueTrue(customer.getPropertyValue("client.features.userInitiatedUnenrollmentDenial"));

        // Security settings count as managed exactly when the customer has the advanced license.
        smsecManaged                            = customer.getAdvancedLicense();
        // SaaS mode lets checkUpdateAndroidClientTab pass without the Android configuration right.
        runningInSaasMode                       = mdmSystemConfig.getCoreSMCaaS();


        // MTA USER Controls......
        if (sessionInformation.isMtaAccount() && (!sessionInformation.isMtaAccount() || !sessionInformation.isMtaWorkingInMtaAccount())) {
            refreshPasswordPolicies();
        } else {
            refreshPersonalSettings();
        }


        // The select lists do not depend on the refresh calls below. They are built here and again
        // after every personal save, so their labels follow the current locale.
        initSelectItems();

        // load all necessary data
        refreshAndroidClientSettings();
        // These calls fill every tab from the customer and, through refreshPersonalSettings, from
        // the user. onSavePersonalSettings relies on refreshPersonalSettings having loaded user.
        refreshChangedPassword();
        refreshCustomerProperties();
        refreshEmailSettings();
        refreshIosClientSettings();
        refreshIosNativeSettings();
        refreshPasswordPolicies();
        refreshPersonalSettings();
        refreshSmSecSettings();
        refreshTechnicalContact();
        refreshWinPhoneClientSettings();
    }


    /**
     * Remove references.
     */
    @PreDestroy
    public void destroy() {
        // Releases both injected services when the view scope ends.
        mdmUserService.destroy();
        customerService.destroy();
    }

    /**
     * Initialize items of e.g. menu.
     */
    private void initSelectItems() {
        // ###   General tab   ###
        // initialize Email Settings
        emailSettingsDefaultLanguagesItems = new ArrayList<>(7);
        // Every label comes from Utilities.getLocalizedMessage, which is why
        // onSavePersonalSettings calls this method again after a language change. This list is
        // sorted with SelectItemComparator afterwards, so insertion order does not decide display
        // order.
        emailSettingsDefaultLanguagesItems.add(new SelectItem("en", Utilities.getLocalizedMessage("user_settings_email_configuration_default_language_englishuk")));
        emailSettingsDefaultLanguagesItems.add(new SelectItem("de", Utilities.getLocalizedMessage("user_settings_email_configuration_default_language_german")));
        emailSettingsDefaultLanguagesItems.add(new SelectItem("fr", Utilities.getLocalizedMessage("user_settings_email_configuration_default_language_french")));
        emailSettingsDefaultLanguagesItems.add(new SelectItem("it", Utilities.getLocalizedMessage("user_settings_email_configuration_default_language_italian")));
        emailSettingsDefaultLanguagesItems.add(new SelectItem("ja", Utilities.getLocalizedMessage("user_settings_email_configuration_default_language_japanese")));
        emailSettingsDefaultLanguagesItems.add(new SelectItem("zh", Utilities.getLocalizedMessage("user_settings_email_configuration_default_language_simplifiedchinese")));
        emailSettingsDefaultLanguagesItems.add(new SelectItem("es", Utilities.getLocalizedMessage("user_settings_email_configuration_default_language_spanish")));
        Collections.sort(emailSettingsDefaultLanguagesItems, new SelectItemComparator());

        // items for table config
        final int sizePersonalSettingsTableItemsPerPage = 6;
        personalSettingsTableItemsPerPage = new ArrayList<>(sizePersonalSettingsTableItemsPerPage);
        personalSettingsTableItemsPerPage.add(new SelectItem("20", "20"));
        personalSettingsTableItemsPerPage.add(new SelectItem("30", "30"));
        personalSettingsTableItemsPerPage.add(new SelectItem("40", "40"));
        personalSettingsTableItemsPerPage.add(new SelectItem("50", "50"));
        personalSettingsTableItemsPerPage.add(new SelectItem("75", "75"));
        personalSettingsTableItemsPerPage.add(new SelectItem("100", "100"));


        //init PwdPolicyItems
        initPasswordPoliciesItems();

        // items for SmSec Settings
        initSmSecItems();

        // ###   Config tab   ###
        // Android client app config tab
        clientAndroidInstallationSources = new ArrayList<>(2);
        // The two source items, whose values are the constants PLAYSTORE_SOURCE and
        // HOSTED_APK_SOURCE.
        clientAndroidInstallationSources.add(new SelectItem(PLAYSTORE_SOURCE, Utilities.getLocalizedMessage("user_settings_android_clientSourcePlaystore")));
        clientAndroidInstallationSources.add(new SelectItem(HOSTED_APK_SOURCE, Utilities.getLocalizedMessage("user_settings_android_clientSourceHostedApk")));
        clientAndroidSyncIntervalItems = new ArrayList<>(8);
        // The values are minutes as strings, from 15 to 1440. The last one matches the default
        // 1440 used in refreshAndroidClientSettings.
        clientAndroidSyncIntervalItems.add(new SelectItem("15", Utilities.getLocalizedMessage("general_interval_15minutes")));
        clientAndroidSyncIntervalItems.add(new SelectItem("30", Utilities.getLocalizedMessage("general_interval_30minutes")));
        clientAndroidSyncIntervalItems.add(new SelectItem("60", Utilities.getLocalizedMessage("general_interval_1hour")));
        clientAndroidSyncIntervalItems.add(new SelectItem("120", Utilities.getLocalizedMessage("general_interval_2hours")));
        clientAndroidSyncIntervalItems.add(new SelectItem("240", Utilities.getLocalizedMessage("general_interval_4hours")));
        clientAndroidSyncIntervalItems.add(new SelectItem("480", Utilities.getLocalizedMessage("general_interval_8hours")));
        clientAndroidSyncIntervalItems.add(new SelectItem("720", Utilities.getLocalizedMessage("general_interval_12hours")));
        clientAndroidSyncIntervalItems.add(new SelectItem("1440", Utilities.getLocalizedMessage("general_interval_24hours")));

        // WinPhone client app config tab
        dmclientWinPhoneOmadmSyncIntervalItems = new ArrayList<>(7);
        // The phone, mobile and desktop lists are built separately but hold the same seven
        // entries, 60 to 1440 minutes, all with the windowsphone labels. Their refresh defaults
        // are 360 for phone and desktop and 1440 for mobile.
        dmclientWinPhoneOmadmSyncIntervalItems.add(new SelectItem("60", Utilities.getLocalizedMessage("user_settings_windowsphone_dmclient_sync_interval_1hour")));
        dmclientWinPhoneOmadmSyncIntervalItems.add(new SelectItem("120", Utilities.getLocalizedMessage("user_settings_windowsphone_dmclient_sync_interval_2hours")));
        dmclientWinPhoneOmadmSyncIntervalItems.add(new SelectItem("240", Utilities.getLocalizedMessage("user_settings_windowsphone_dmclient_sync_interval_4hours")));
        dmclientWinPhoneOmadmSyncIntervalItems.add(new SelectItem("360", Utilities.getLocalizedMessage("user_settings_windowsphone_dmclient_sync_interval_6hours")));
        dmclientWinPhoneOmadmSyncIntervalItems.add(new SelectItem("480", Utilities.getLocalizedMessage("user_settings_windowsphone_dmclient_sync_interval_8hours")));
        dmclientWinPhoneOmadmSyncIntervalItems.add(new SelectItem("720", Utilities.getLocalizedMessage("user_settings_windowsphone_dmclient_sync_interval_12hours")));
        dmclientWinPhoneOmadmSyncIntervalItems.add(new SelectItem("1440", Utilities.getLocalizedMessage("user_settings_windowsphone_dmclient_sync_interval_24hours")));

        dmclientWinMobileOmadmSyncIntervalItems = new ArrayList<>(7);
        dmclientWinMobileOmadmSyncIntervalItems.add(new SelectItem("60", Utilities.getLocalizedMessage("user_settings_windowsphone_dmclient_sync_interval_1hour")));
        dmclientWinMobileOmadmSyncIntervalItems.add(new SelectItem("120", Utilities.getLocalizedMessage("user_settings_windowsphone_dmclient_sync_interval_2hours")));
        dmclientWinMobileOmadmSyncIntervalItems.add(new SelectItem("240", Utilities.getLocalizedMessage("user_settings_windowsphone_dmclient_sync_interval_4hours")));
        dmclientWinMobileOmadmSyncIntervalItems.add(new SelectItem("360", Utilities.getLocalizedMessage("user_settings_windowsphone_dmclient_sync_interval_6hours")));
        dmclientWinMobileOmadmSyncIntervalItems.add(new SelectItem("480", Utilities.getLocalizedMessage("user_settings_windowsphone_dmclient_sync_interval_8hours")));
        dmclientWinMobileOmadmSyncIntervalItems.add(new SelectItem("720", Utilities.getLocalizedMessage("user_settings_windowsphone_dmclient_sync_interval_12hours")));
        dmclientWinMobileOmadmSyncIntervalItems.add(new SelectItem("1440", Utilities.getLocalizedMessage("user_settings_windowsphone_dmclient_sync_interval_24hours")));

        dmclientWinDesktopOmadmSyncIntervalItems = new ArrayList<>(7);
        dmclientWinDesktopOmadmSyncIntervalItems.add(new SelectItem("60", Utilities.getLocalizedMessage("user_settings_windowsphone_dmclient_sync_interval_1hour")));
        dmclientWinDesktopOmadmSyncIntervalItems.add(new SelectItem("120", Utilities.getLocalizedMessage("user_settings_windowsphone_dmclient_sync_interval_2hours")));
        dmclientWinDesktopOmadmSyncIntervalItems.add(new SelectItem("240", Utilities.getLocalizedMessage("user_settings_windowsphone_dmclient_sync_interval_4hours")));
        dmclientWinDesktopOmadmSyncIntervalItems.add(new SelectItem("360", Utilities.getLocalizedMessage("user_settings_windowsphone_dmclient_sync_interval_6hours")));
        dmclientWinDesktopOmadmSyncIntervalItems.add(new SelectItem("480", Utilities.getLocalizedMessage("user_settings_windowsphone_dmclient_sync_interval_8hours")));
        dmclientWinDesktopOmadmSyncIntervalItems.add(new SelectItem("720", Utilities.getLocalizedMessage("user_settings_windowsphone_dmclient_sync_interval_12hours")));
        dmclientWinDesktopOmadmSyncIntervalItems.add(new SelectItem("1440", Utilities.getLocalizedMessage("user_settings_windowsphone_dmclient_sync_interval_24hours")));

    // items for Select One Menus on Pages
        
        // initialize Select Item List with languages
        final int sizePersonalSettingsLocales = 7;
        personalSettingsLocales = new ArrayList<>(sizePersonalSettingsLocales);
        // The same seven languages as the e-mail list, except that Chinese has the value zh_CN.
        personalSettingsLocales.add(new SelectItem("en", Utilities.getLocalizedMessage("user_settings_email_configuration_default_language_englishuk")));
        personalSettingsLocales.add(new SelectItem("de", Utilities.getLocalizedMessage("user_settings_email_configuration_default_language_german")));
        personalSettingsLocales.add(new SelectItem("fr", Utilities.getLocalizedMessage("user_settings_email_configuration_default_language_french")));
        personalSettingsLocales.add(new SelectItem("it", Utilities.getLocalizedMessage("user_settings_email_configuration_default_language_italian")));
        personalSettingsLocales.add(new SelectItem("ja", Utilities.getLocalizedMessage("user_settings_email_configuration_default_language_japanese")));
        personalSettingsLocales.add(new SelectItem("zh_CN", Utilities.getLocalizedMessage("user_settings_email_configuration_default_language_simplifiedchinese")));
        personalSettingsLocales.add(new SelectItem("es", Utilities.getLocalizedMessage("user_settings_email_configuration_default_language_spanish")));
        Collections.sort(personalSettingsLocales, new SelectItemComparator());

        // initialize select item list with timezones
        LocalDateTime dt = LocalDateTime.now();
        // Each zone's offset is taken at the current local date-time placed in that zone. Zones
        // with daylight saving therefore show today's offset, and the labels can change when the
        // list is rebuilt after a switch.
        personalSettingsTimezones = new ArrayList<>();
        for (String timezoneId : ZoneId.getAvailableZoneIds()) {
            ZoneId zone = ZoneId.of(timezoneId);
            ZonedDateTime zdt = dt.atZone(zone);
            ZoneOffset offset = zdt.getOffset();
            // The label right-aligns the zone id in 35 characters and the offset in 10. ZoneOffset
            // prints zero as Z, so a zone at UTC ends in Z, while one an hour ahead ends in
            // +01:00.
            String out = String.format("%35s %10s", zone, offset);
            personalSettingsTimezones.add(new SelectItem(timezoneId, out));
        }
        // Sorted with SelectItemValueComparator, unlike the language lists, which use
        // SelectItemComparator.
        Collections.sort(personalSettingsTimezones,new SelectItemValueComparator());

        // initialize select item list with units of length
        final int sizePersonalSettingsUnitsOfLength = 2;
        personalSettingsUnitsOfLength = new ArrayList<>(sizePersonalSettingsUnitsOfLength);
        // The item values are Booleans rather than strings, so they bind straight to the boolean
        // imperialUnits field.
        personalSettingsUnitsOfLength.add(new SelectItem(false, Utilities.getLocalizedMessage("user_settings_unitOfLength_metric")));
        personalSettingsUnitsOfLength.add(new SelectItem(true, Utilities.getLocalizedMessage("user_settings_unitOfLength_imperial")));
    }



    /**
     * Load the personal settings of the current user.
     */
    public void refreshPersonalSettings() {
        // Reloads the user by the session user id and copies its gui properties into the
        // personal-tab fields. isValueTrue turns a missing flag into false.
        logger.debug("refreshPersonalSettings()");
        try {
            user = mdmUserService.get(sessionInformation.getUserId());
        } catch (ObjectNotFoundException e) {
            // A missing user sends the session to the index page and invalidates it. The fields
            // keep their previous values.
            logger.error("could not find user with the id " + sessionInformation.getUserId(), e);
            Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/index.xhtml");
            FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
            return;
        }
        tableItemsPerPage   = user.getPropertyValue("gui_table_items_per_page");
        locale              = user.getPropertyValue("gui_locale");
        timezone            = user.getPropertyValue("gui_timezone");
        imperialUnits       = BooleanParser.isValueTrue(user.getPropertyValue("gui_imperial"));

        platformAndroid     = BooleanParser.isValueTrue(user.getPropertyValue("gui_platform_enabled_android"));
        platformIos         = BooleanParser.isValueTrue(user.getPropertyValue("gui_platform_enabled_ios"));
        platformWinPhone    = BooleanParser.isValueTrue(user.getPropertyValue("gui_platform_enabled_winphone"));
        platformWinDesktop  = BooleanParser.isValueTrue(user.getPropertyValue("gui_platform_enabled_windesktop"));
        platformOther       = BooleanParser.isValueTrue(user.getPropertyValue("gui_platform_enabled_other"));

        extendedDeviceDetails = BooleanParser.isValueTrue(user.getPropertyValue("gui_enabled_extended_device_details"));
        // The fallbacks apply only when a property is null; an empty stored string is kept. The
        // locale fallback is a bare language code from the current locale.
        if(locale == null) {
            locale = localeChangerBean.getCurrentLocale().getLanguage();
        }
        if(timezone == null) {
            timezone = localeChangerBean.getTimezoneForDisplay();
        }
    }


    /**
     * Checks if the given user has right to see the tab.
     */
    public boolean checkUpdatePersonalTab(boolean methodCallByUi) {
        // Needs the personal-settings right, and the session must be either non-MTA or an MTA user
        // in the MTA account. An MTA user working in a customer account is refused.
        return SecurityUtilities.hasUserSufficientRights("EDIT_PERSONAL_SETTINGS", methodCallByUi) && (sessionInformation.isMtaWorkingInMtaAccount() || !sessionInformation.isMtaAccount());
    }


    /**
     * Save personal settings.
     */
    public void onSavePersonalSettings() {
        logger.debug("onSavePersonalSettings()");


        // Passing false marks this as an action. A refused request leaves before anything is read
        // or written.
        if (!checkUpdatePersonalTab(false)) {
            return;
        }
        // At least one of Android, iOS, Windows phone or Windows desktop must be chosen. With only
        // Other ticked, platform_not_given is shown and nothing is stored.
        if (!platformAndroid && !platformIos && !platformWinPhone && !platformWinDesktop) {
            Utilities.addGlobalMessageToContext("platform_not_given", "platform_not_given", FacesMessage.SEVERITY_ERROR);
        } else {
            // gui_imperial is written with parseStringText, and the platform and detail flags with
            // parseStringNumber. refreshPersonalSettings reads all of them through isValueTrue.
            user.setProperty("gui_table_items_per_page", tableItemsPerPage);
            user.setProperty("gui_locale",                  locale);
            user.setProperty("gui_timezone",                timezone);
            user.setProperty("gui_imperial",                BooleanParser.parseStringText(imperialUnits));

            user.setProperty("gui_platform_enabled_android",   BooleanParser.parseStringNumber(platformAndroid));
            user.setProperty("gui_platform_enabled_ios",       BooleanParser.parseStringNumber(platformIos));
            user.setProperty("gui_platform_enabled_winphone",  BooleanParser.parseStringNumber(platformWinPhone));
            user.setProperty("gui_platform_enabled_windesktop",  BooleanParser.parseStringNumber(platformWinDesktop));
            user.setProperty("gui_platform_enabled_other",     BooleanParser.parseStringNumber(platformOther));
            user.setProperty("gui_enabled_extended_device_details", BooleanParser.parseStringNumber(extendedDeviceDetails));

            // saveUser reports success or failure itself and never throws here, so
            // userBean.refresh runs in both cases.
            saveUser();

            // update the UserBean to display the changes
            userBean.refresh();

        }



        // Refresh the options, the user may have switched the language.
        initSelectItems();
    }


    /**
     * Refresh the currently changed password.
     */
    public void refreshChangedPassword() {
        // Both this method and refreshPasswordPolicies delegate to loadPasswordPolicies, so they
        // load the same eight values from the current customer.
        logger.debug("refreshChangedPassword()");

        loadPasswordPolicies();
    }

    /**
     * Refresh all password policies.
     */
    public void refreshPasswordPolicies() {
        logger.debug("refreshPasswordPolicies()");

        loadPasswordPolicies();
    }

    /**
     * Load current password policies from the customer.
     */
    private void loadPasswordPolicies() {
        // The values are copied unchanged. A stored -1 therefore selects the --- entry of the
        // matching list, and the change interval has no list at all.
        pwdMinLength            = customer.getPropertyValue("pwdpolicy.minLength");
        pwdMinLowerCase         = customer.getPropertyValue("pwdpolicy.minLowerCase");
        pwdMinUpperCase         = customer.getPropertyValue("pwdpolicy.minUpperCase");
        pwdMinDigits            = customer.getPropertyValue("pwdpolicy.minDigits");
        pwdMinSymbols           = customer.getPropertyValue("pwdpolicy.minSymbols");
        pwdChangeIntervalDays   = customer.getPropertyValue("pwdpolicy.changeIntervalDays");
        pwdHistoryLength        = customer.getPropertyValue("pwdpolicy.historyLength");
        pwdMaxFailedLogins      = customer.getPropertyValue("pwdpolicy.maxFailedLogins");
    }


    /**
     * initialize Select Items for password policies
     */
    private void initPasswordPoliciesItems() {
        // Each list starts with a -1 entry labelled --- and continues with numbers. The
        // one-argument SelectItem constructor uses the value as its label.
        logger.debug("initPasswordPoliciesItems()");
        
        final int sizePwdMinLengthItems = 7;    // (4 - 10)
        pwdMinLengthItems = new ArrayList<>(sizePwdMinLengthItems + 1);
        pwdMinLengthItems.add(new SelectItem("-1", "---"));
        // With i running from 0 to 6, adding 4 gives the values 4 to 10, so this list holds eight
        // entries including ---.
        for (int i = 0; i < sizePwdMinLengthItems; i++) {
            pwdMinLengthItems.add(new SelectItem(String.valueOf(i + 4)));
        }

        final int sizePwdMinLowerCaseItems = 10;    // (1 - 10)
        pwdMinLowerCaseItems = new ArrayList<>(sizePwdMinLowerCaseItems + 1);
        pwdMinLowerCaseItems.add(new SelectItem("-1", "---"));
        // With i running from 0 to 9, adding 1 gives 1 to 10, eleven entries with ---. The
        // remaining lists below follow the same pattern.
        for (int i = 0; i < sizePwdMinLowerCaseItems; i++) {
            pwdMinLowerCaseItems.add(new SelectItem(String.valueOf(i + 1)));
        }

        final int sizePwdMinUpperCaseItems = 10;    // (1 - 10)
        pwdMinUpperCaseItems = new ArrayList<>(sizePwdMinUpperCaseItems + 1);
        pwdMinUpperCaseItems.add(new SelectItem("-1", "---"));
        for (int i = 0; i < sizePwdMinUpperCaseItems; i++) {
            pwdMinUpperCaseItems.add(new SelectItem(String.valueOf(i + 1)));
        }

        final int sizePwdMinDigitItems = 10;    // (1 - 10)
        pwdMinDigitItems = new ArrayList<>(sizePwdMinDigitItems + 1);
        pwdMinDigitItems.add(new SelectItem("-1", "---"));
        for (int i = 0; i < sizePwdMinDigitItems; i++) {
            pwdMinDigitItems.add(new SelectItem(String.valueOf(i + 1)));
        }

        final int sizePwdMinSymbolItems = 10;    // (1 - 10)
        pwdMinSymbolItems = new ArrayList<>(sizePwdMinSymbolItems + 1);
        pwdMinSymbolItems.add(new SelectItem("-1", "---"));
        for (int i = 0; i < sizePwdMinSymbolItems; i++) {
            pwdMinSymbolItems.add(new SelectItem(String.valueOf(i + 1)));
        }

        final int sizePwdHistoryLengthItems = 10;   // (1 - 10)
        pwdHistoryLengthItems = new ArrayList<>(sizePwdHistoryLengthItems + 1);
        pwdHistoryLengthItems.add(new SelectItem("-1", "---"));
        for (int i = 0; i < sizePwdHistoryLengthItems; i++) {
            pwdHistoryLengthItems.add(new SelectItem(String.valueOf(i + 1)));
        }

        final int sizePwdMaxFailedLoginsItems = 10;   // (1 - 10)
        pwdMaxFailedLoginItems = new ArrayList<>(sizePwdMaxFailedLoginsItems + 1);
        pwdMaxFailedLoginItems.add(new SelectItem("-1", "---"));
        for (int i = 0; i < sizePwdMaxFailedLoginsItems; i++) {
            pwdMaxFailedLoginItems.add(new SelectItem(String.valueOf(i + 1)));
        }
    }

    /**
     * Checks if the given user has right to see the tab.
     */
    public boolean checkUpdatePasswordPoliciesTab(boolean methodCallByUi) {
    	// Needs only the password-policy right; the MTA flags play no part here.
    	return SecurityUtilities.hasUserSufficientRights("UPDATE_PWDPOLICY_SETTINGS", methodCallByUi);
    }



    /**
     *  Save current password policies.
     */
    public void onSavePasswordPolicies() {
        logger.debug("onSavePasswordPolicies()");

        // Guarded with false, so a refused request writes nothing.
        if(!checkUpdatePasswordPoliciesTab(false)) {
            return;
        }

        // These seven fields are stored even when -1 is selected, so -1 becomes the stored value.
        // Only maxFailedLogins below treats -1 as unset.
        customer.setProperty("pwdpolicy.minLength",pwdMinLength);
        customer.setProperty("pwdpolicy.minLowerCase",pwdMinLowerCase);
        customer.setProperty("pwdpolicy.minUpperCase",pwdMinUpperCase);
        customer.setProperty("pwdpolicy.minDigits",pwdMinDigits);
        customer.setProperty("pwdpolicy.minSymbols",pwdMinSymbols);
        customer.setProperty("pwdpolicy.changeIntervalDays",pwdChangeIntervalDays);
        customer.setProperty("pwdpolicy.historyLength",pwdHistoryLength);

        // The comparison starts from the literal, so a null field is stored through setProperty
        // instead of throwing.
        if ("-1".equals(pwdMaxFailedLogins)) {
            customer.deleteProperty("pwdpolicy.maxFailedLogins");
        } else {
            customer.setProperty("pwdpolicy.maxFailedLogins", pwdMaxFailedLogins);
        }

        // saveCustomer shows its own success or failure message and does not throw.
        saveCustomer();

        // The change-password tab is updated only if this user may see it. This bean reloads the
        // policies from the updated customer, ChangePassword reloads its own copy, and PrimeFaces
        // re-renders the tab.
        if (changePassword.checkUpdateChangePwdTab(false)) {
            refreshChangedPassword();
            changePassword.refreshPolicies();
            // The client id names the form, the tab view and the tab, so it must match the
            // component ids on the page.
            RequestContext.getCurrentInstance().update("generalSettingsForm:generalTabView:changePasswordTab");
        }

    }

    /**
     * load SMSec settings from the customer
     */
    public void refreshSmSecSettings() {
        // Each flag falls back to the second argument of isValueTrueOrDefault: PUA detection,
        // notification scan and storage observer default to on, while system apps and SD card
        // default to off.
        logger.debug("refreshSmSecSettings()");

        smsecScanSystemApplications = BooleanParser.isValueTrueOrDefault(customer.getPropertyValue("smsec.scanSystemApplications"),false);
        smsecScanSDCard             = BooleanParser.isValueTrueOrDefault(customer.getPropertyValue("smsec.scanSDCard"), false);
        smsecDetectPUAs             = BooleanParser.isValueTrueOrDefault(customer.getPropertyValue("smsec.detectPUAs"), true);
        // Scan on install is set to true whatever the customer holds for smsec.scanOnInstall.
        smsecScanOnInstall          = true;
        smsecAllowUserToIgnoreApps  = BooleanParser.isValueTrueOrDefault(customer.getPropertyValue("smsec.allowUserToIgnoreApps"), false);
        smsecScanNotifications      = BooleanParser.isValueTrueOrDefault(customer.getPropertyValue("smsec.scanNotifications"), true);
        smsecStorageObserver        = BooleanParser.isValueTrueOrDefault(customer.getPropertyValue("smsec.storageObserver"), true);

        // The string settings fall back through CustomerUtils.getPropertyValueOrDefault: online
        // mode 1, interval 86400000, web filter 0 and app reputation 0.
        smsecOnlineScanMode     = CustomerUtils.getPropertyValueOrDefault(customer, "smsec.onlineScanMode", "1");
        smsecScanInterval       = CustomerUtils.getPropertyValueOrDefault(customer, "smsec.scanInterval", "86400000");
        smsecWebFilterMode      = CustomerUtils.getPropertyValueOrDefault(customer, "smsec.webfilteringMode", "0");
        smsecAppReputationMode  = CustomerUtils.getPropertyValueOrDefault(customer, "smsec.appReputationMode", "0");
    }


    /**
     * Initialize items for SmSec configuration
     */
    private void initSmSecItems() {
        logger.debug("initSmSecItems()");
        
        // Online scan modes 0, 1 and 2, with localized labels.
        final int sizeSmsecOnlineScanModeItems = 3;
        smsecOnlineScanModeItems = new ArrayList<>(sizeSmsecOnlineScanModeItems);
        smsecOnlineScanModeItems.add(new SelectItem("0", Utilities.getLocalizedMessage("user_settings_smsec_onlineScanMode_always")));
        smsecOnlineScanModeItems.add(new SelectItem("1", Utilities.getLocalizedMessage("user_settings_smsec_onlineScanMode_notRoaming")));
        smsecOnlineScanModeItems.add(new SelectItem("2", Utilities.getLocalizedMessage("user_settings_smsec_onlineScanMode_wifiOnly")));

        // The intervals are milliseconds. For example, 21600000 is 6 x 3600000 (six hours), and
        // 259200000 is 72 hours; 0 is the never entry.
        final int sizeSmsecScanIntervalItems = 6;
        smsecScanIntervalItems = new ArrayList<>(sizeSmsecScanIntervalItems);
        smsecScanIntervalItems.add(new SelectItem("0", Utilities.getLocalizedMessage("user_settings_smsec_scaninterval_never")));
        smsecScanIntervalItems.add(new SelectItem("21600000", Utilities.getLocalizedMessage("user_settings_smsec_scaninterval_6hours")));
        smsecScanIntervalItems.add(new SelectItem("43200000", Utilities.getLocalizedMessage("user_settings_smsec_scaninterval_12hours")));
        smsecScanIntervalItems.add(new SelectItem("86400000", Utilities.getLocalizedMessage("user_settings_smsec_scaninterval_24hours")));
        smsecScanIntervalItems.add(new SelectItem("172800000", Utilities.getLocalizedMessage("user_settings_smsec_scaninterval_48hours")));
        smsecScanIntervalItems.add(new SelectItem("259200000", Utilities.getLocalizedMessage("user_settings_smsec_scaninterval_72hours")));

        // The web filter items use the values 0, 1 and 3. A stored value that matches none of them
        // has no entry to select.
        final int sizeSmsecWebFilterModeItems = 4;
        smsecWebFilterModeItems = new ArrayList<>(sizeSmsecWebFilterModeItems);
        smsecWebFilterModeItems.add(new SelectItem("0", Utilities.getLocalizedMessage("user_settings_smsec_webfiltering_never")));
        smsecWebFilterModeItems.add(new SelectItem("1", Utilities.getLocalizedMessage("user_settings_smsec_webfiltering_minimal")));
        smsecWebFilterModeItems.add(new SelectItem("3", Utilities.getLocalizedMessage("user_settings_smsec_webfiltering_maximal")));

        // App reputation modes 0, 1 and 2, with localized labels.
        final int sizeSmsecSelectableAppReputationModes = 3;
        smsecSelectableAppReputationModes = new ArrayList<>(sizeSmsecSelectableAppReputationModes);
        smsecSelectableAppReputationModes.add(new SelectItem("0", Utilities.getLocalizedMessage("user_settings_smsec_appReputation_off")));
        smsecSelectableAppReputationModes.add(new SelectItem("1", Utilities.getLocalizedMessage("user_settings_smsec_appReputation_warn")));
        smsecSelectableAppReputationModes.add(new SelectItem("2", Utilities.getLocalizedMessage("user_settings_smsec_appReputation_block")));
    }

    /**
     * Set SmSec settings to default values
     */
    public void onSetDefaultSmSecSettings() {
        logger.debug("onSetDefaultSmSecSettings()");

        // Resets the scan flags, online mode and interval to the same defaults
        // refreshSmSecSettings uses. The web filter and app reputation modes are left as they are,
        // and nothing is stored until onSaveSmSecSettings runs.
        smsecScanSystemApplications = false;
        smsecScanSDCard             = false;
        smsecDetectPUAs             = true;
        smsecScanOnInstall          = true;
        smsecAllowUserToIgnoreApps  = false;
        smsecScanNotifications      = true;
        smsecOnlineScanMode         = "1";
        smsecScanInterval           = "86400000";
        smsecStorageObserver        = true;

        Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save", FacesMessage.SEVERITY_INFO);
    }

    /**
     * Save SmSec settings
     */
    public void onSaveSmSecSettings() {
        logger.debug("onSaveSmSecSettings()");

        // The flags are boxed and written with parseStringNumber, matching isValueTrueOrDefault on
        // reload.
        customer.setProperty("smsec.scanSystemApplications",BooleanParser.parseStringNumber(Boolean.valueOf(smsecScanSystemApplications)));
        customer.setProperty("smsec.scanSDCard",BooleanParser.parseStringNumber(Boolean.valueOf(smsecScanSDCard)));
        customer.setProperty("smsec.detectPUAs",BooleanParser.parseStringNumber(Boolean.valueOf(smsecDetectPUAs)));
        customer.setProperty("smsec.scanOnInstall",BooleanParser.parseStringNumber(Boolean.valueOf(smsecScanOnInstall)));
        customer.setProperty("smsec.allowUserToIgnoreApps",BooleanParser.parseStringNumber(Boolean.valueOf(smsecAllowUserToIgnoreApps)));
        customer.setProperty("smsec.scanNotifications",BooleanParser.parseStringNumber(Boolean.valueOf(smsecScanNotifications)));
        customer.setProperty("smsec.storageObserver",BooleanParser.parseStringNumber(Boolean.valueOf(smsecStorageObserver)));

        // The mode and interval strings are written exactly as selected, with no range check in
        // this method.
        customer.setProperty("smsec.onlineScanMode",smsecOnlineScanMode);
        customer.setProperty("smsec.scanInterval",smsecScanInterval);
        customer.setProperty("smsec.webfilteringMode",smsecWebFilterMode);
        customer.setProperty("smsec.appReputationMode",smsecAppReputationMode);

        saveCustomer();
    }

    /**
     * Show the admin App Reputation whitelist dialog.
     * @return the view to navigate to
     */
    public String onShowAppReputationAdminWhitelist() {
        logger.debug("onShowAppReputationAdminWhitelist()");

        // The list is recreated on each call, so an unset or empty whitelist shows no entries.
        smsecAppReputationAdminWhitelistItems = new ArrayList<>();

        try {
            // load FingerPrintInfoData from customer and show properties-object
            String json = CustomerUtils.getPropertyValueOrDefault(customer, "smsec.appReputation.adminWhitelist", "");
            // The whitelist is a JSON string in the customer property. It is converted to UTF-8
            // bytes and parsed by FingerprintInfoData.readFromBytes.
            if(!json.isEmpty()) {
                FingerprintInfoData fpid = FingerprintInfoData.readFromBytes(StringUtils.getBytesUtf8(json));
                for (FingerprintInfo fpi : fpid.getFingerprints()) {
                    // Each fingerprint becomes a label-only item written as fileName (identifier).
                    // The list is sorted with SelectItemComparator.
                    smsecAppReputationAdminWhitelistItems.add(new SelectItem(fpi.getFileName() + " (" + fpi.getIdentifier() + ")"));
                    Collections.sort(smsecAppReputationAdminWhitelistItems,new SelectItemComparator());
                }
                fpid = null;
            }
            customer = null;
            json = null;
            // On success the navigation outcome is the settings display page.
            return "/content/settings/general/showSettings.xhtml";

        } catch (Exception e) {
            // Any read or parse failure is caught and logged with its message only, and an error
            // message is added. The method then returns an empty outcome.
            logger.error("onShowAppReputationAdminWhitelist() - Exception occurred: " + e.getMessage());
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        }
        return "";
    }


    /**
     * Checks if the given user has right to see the tab.
     */
    public boolean checkUpdateGeneralClientAppConfigTab(boolean methodCallByUi) {
    	// Needs the client-config right and at least one of Windows phone, iOS or Android
    	// available for the customer. Windows desktop availability alone is not enough.
    	return (SecurityUtilities.hasUserSufficientRights("UPDATE_CLIENT_APP_CONFIG", methodCallByUi)) && (isPlatformWinPhoneAvailable() || isPlatformIosAvailable() || isPlatformAndroidAvailable());
    }
    /**
     * Save General Client settings.
     */
    public void onSaveGeneralClientConfig() {
        logger.debug("onSaveGeneralClientConfig()");

        if(!checkUpdateGeneralClientAppConfigTab(false)) {
            return;
        }
        try {
            // Only an MTA user working in the MTA account changes the system-wide title settings,
            // recorded under the session user name. Other users change only the customer flag.
            if (sessionInformation.isMtaWorkingInMtaAccount()) {
                mdmSystemConfig.setConfiguration("config.core.customSmcAppTitleActivated", BooleanParser.parseStringText(Boolean.valueOf(generalClientCustomAppTitleActivated)), sessionInformation.getUserName());
                mdmSystemConfig.setConfiguration("config.core.customSmcAppTitle", generalClientCustomAppTitle, sessionInformation.getUserName());
            }
            // Written with parseStringText and read back in init with isValueTrue.
            customer.setProperty("client.features.userInitiatedUnenrollmentDenial", BooleanParser.parseStringText(Boolean.valueOf(denyUserInitiatedUnenrollment)));

            saveCustomer();
            Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        }
    }


    /**
     * Refresh the general client config for Android devices.
     */
    public void refreshAndroidClientSettings() {
        logger.debug("refreshAndroidClientSettings()");
        // Baidu push is on only when the stored value parses as true.
        androidBaiduPushEnabled = BooleanParser.isValueTrue(customer.getPropertyValue("android.baiduPushEnabled"));

        // The source is derived from androidClientUrl: it is hosted when the URL is non-null,
        // non-empty and differs from the configured Play Store URL, and playstore otherwise. A
        // null, empty or store-equal URL all give playstore.
        String androidClientURL = customer.getPropertyValue("androidClientUrl");
        if (androidClientURL!=null && !androidClientURL.isEmpty()&&
               !androidClientURL.equals(mdmSystemConfig.getAndroidClientPlaystoreUrl())) {
            clientAndroidInstallationSource = HOSTED_APK_SOURCE;
        } else {
            clientAndroidInstallationSource = PLAYSTORE_SOURCE;
        }
        // The hosted APK URL is read regardless of the source, so it can be shown even when
        // playstore is selected.
        clientAndroidInstallationSourceHostedApkUrl = customer.getPropertyValue("androidClientApkUrl");
        // The sync interval is loaded only for the MTA customer, with 1440 minutes when unset. For
        // other customers the field keeps its earlier value.
        if (customer.isMtaCustomer()) {
            clientAndroidSyncInterval = CustomerUtils.getPropertyValueOrDefault(customer, "android.ClientSyncInterval", "1440");
        }
    }


    /**
     * Checks if the given user has right to see the tab.
     */
    public boolean checkUpdateAndroidClientTab(boolean methodCallByUi) {
    	// Android must be both available for the customer and chosen by the user. In SaaS mode the
    	// configuration right itself is not required.
    	return (isPlatformAndroidAvailable() && isPlatformAndroid() && (SecurityUtilities.hasUserSufficientRights("UPDATE_ANDROID_CLIENT_CONFIG", methodCallByUi) || runningInSaasMode));
    }
    /**
     * Save android client settings
     */
    public void onSaveAndroidClientSettings() {
        logger.debug("onSaveAndroidClientSettings()");
        // A refused request leaves before the customer is touched.
        if (!checkUpdateAndroidClientTab(false)) {
            return;
        }
        try {
            // This flag is set on the shared customer before the URL is validated. If validation
            // then fails, the method returns unsaved, but the value stays on the customer object
            // and any later successful save stores it.
            customer.setProperty("android.baiduPushEnabled", BooleanParser.parseStringText(Boolean.valueOf(androidBaiduPushEnabled)));

            // The stored URLs are read so that writes which would change nothing are skipped.
            String androidClientURL     = customer.getPropertyValue("androidClientUrl");
            String androidClientAPKURL  = customer.getPropertyValue("androidClientApkUrl");

            if (PLAYSTORE_SOURCE.equals(clientAndroidInstallationSource)) {
                // For playstore, androidClientUrl is reset to the configured store URL when it
                // differs, and androidClientApkUrl is left as it is.
                if (!mdmSystemConfig.getAndroidClientPlaystoreUrl().equals(androidClientURL)) {
                    customer.setProperty("androidClientUrl", mdmSystemConfig.getAndroidClientPlaystoreUrl());
                }
            } else {
                // For hosted, the java.net.URL constructor rejects text with no known protocol.
                // The error is then attached both to the URL field and to the page.
                try {
                    // validate apk url
                    new URL(clientAndroidInstallationSourceHostedApkUrl);
                } catch (MalformedURLException mURLE) {
                    logger.error("hosted client apk URL not valid");
                    Utilities.addErrorToComponent("generalSettingsForm:generalTabView:settingsGeneralAndroidClientSettingsHostedApkUrl", "url_not_invalid", "url_not_invalid", FacesMessage.SEVERITY_ERROR);
                    Utilities.addGlobalMessageToContext("url_not_invalid", "url_not_invalid", FacesMessage.SEVERITY_ERROR);
                    return;
                }

                // The APK URL is stored when it is missing or has changed. androidClientUrl is
                // then set to the same address, which makes the next refresh derive hosted again.
                if (androidClientAPKURL == null || !androidClientAPKURL.equals(clientAndroidInstallationSourceHostedApkUrl)) {
                    customer.setProperty("androidClientApkUrl", clientAndroidInstallationSourceHostedApkUrl);
                }
                customer.setProperty("androidClientUrl", clientAndroidInstallationSourceHostedApkUrl);
            }
            // The sync interval is written only for the MTA customer, matching the read in
            // refreshAndroidClientSettings.
            if (customer.isMtaCustomer()) {
                customer.setProperty("android.ClientSyncInterval", clientAndroidSyncInterval);
            }
            saveCustomer();
            Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        }
    }


    /**
     * refresh general client settings for iOS devices
     */
    public void refreshIosClientSettings() {
        logger.debug("refreshIosClientSettings()");
        // A missing or non-true value gives false.
        clientIosForceLegacyLocationMethod = BooleanParser.isValueTrue(customer.getPropertyValue("client.ios.forceLegacyLocationMethod"));
    }

    /**
     * Refresh native iOS settings for the customer.
     */
    public void refreshIosNativeSettings() {
        logger.debug("refreshIosNativeSettings()");
        // Both native flags are read with isValueTrue, so a missing property means off.
        nativeIosActivationLockBypassEnabled    = BooleanParser.isValueTrue(customer.getPropertyValue("native.ios.activationLockBypassEnabled"));
        nativeIosSyncDeviceNameEnabled          = BooleanParser.isValueTrue(customer.getPropertyValue("native.ios.syncDeviceNameEnabled"));
    }


    /**
     * Checks if the given user has right to see the tab.
     * At least one of the three iOS settings rights is sufficient.
     */
    public boolean checkUpdateIosClientTab(boolean methodCallByUi) {
    	// The tab is shown when any one of the three iOS checks passes. Each of them is asked with
    	// true.
    	return (checkUpdateIosClientSettings(true) || checkUpdateIosNativeSettings(true) || checkUpdateIosNativeSettingsSyncDeviceName(true));
    }

    /**
     * Checks if the given user may update the iOS client settings.
     */
    public boolean checkUpdateIosClientSettings(boolean methodCallByUi) {
    	// Uses the one-argument rights check and handles refusal locally. When the right is
    	// missing, or iOS is not both available and chosen, a call with false triggers
    	// SecurityUtilities.rejectRequest.
    	boolean status = (SecurityUtilities.hasUserSufficientRights("UPDATE_IOS_CLIENT_CONFIG") && (isPlatformIosAvailable() && isPlatformIos()));
    	if (!status && !methodCallByUi) {
    		SecurityUtilities.rejectRequest();
    	}
    	return status;
    }

    /**
     * Checks if the given user may update the activation lock bypass setting.
     */
    public boolean checkUpdateIosNativeSettings(boolean methodCallByUi) {
    	// Same pattern as checkUpdateIosClientSettings, but for the activation-lock bypass right.
    	boolean status = (SecurityUtilities.hasUserSufficientRights("UPDATE_ACTIVATION_LOCK_BYPASS_SETTINGS") && (isPlatformIosAvailable() && isPlatformIos()));
    	if (!status && !methodCallByUi) {
    		SecurityUtilities.rejectRequest();
    	}
    	return status;
    }

    /**
     * Checks if the given user may update the sync device name setting.
     */
    public boolean checkUpdateIosNativeSettingsSyncDeviceName(boolean methodCallByUi) {
    	// Same pattern again, for the right to change device-name syncing.
    	boolean status = (SecurityUtilities.hasUserSufficientRights("UPDATE_IOS_SYNC_DEVICE_NAME_SETTINGS") && (isPlatformIosAvailable() && isPlatformIos()));
    	if (!status && !methodCallByUi) {
    		SecurityUtilities.rejectRequest();
    	}
    	return status;
    }


    /**
     * Save iOS client setting
     */
    public void onSaveIosSettings() {
        logger.debug("onSaveIosSettings()");

        // Reaching the steps below means at least one of the three iOS checks passed, so at least
        // one property is written.
        if(!checkUpdateIosClientTab(false)) {
            return;
        }

        // Each iOS property is written only if its own check passes, so a user with one of the
        // three rights changes only that property. The checks are asked with true so that a
        // missing right just skips the write.
        if(checkUpdateIosClientSettings(true)) {
            customer.setProperty("client.ios.forceLegacyLocationMethod", BooleanParser.parseStringNumber(Boolean.valueOf(clientIosForceLegacyLocationMethod)));
        }

        if(checkUpdateIosNativeSettings(true)) {
            customer.setProperty("native.ios.activationLockBypassEnabled", BooleanParser.parseStringNumber(Boolean.valueOf(nativeIosActivationLockBypassEnabled)));
        }

        if(checkUpdateIosNativeSettingsSyncDeviceName(true)) {
            customer.setProperty("native.ios.syncDeviceNameEnabled", BooleanParser.parseStringNumber(Boolean.valueOf(nativeIosSyncDeviceNameEnabled)));
        }

        saveCustomer();
    }


    /**
     * Refresh the OMA-DM client settings values for windows phone client.
     */
    public void refreshWinPhoneClientSettings() {
        logger.debug("refreshWinPhoneClientSettings()");
        // The defaults are 360 minutes for phone and desktop and 1440 for mobile, each matching an
        // entry in its item list.
        dmclientWinPhoneOmadmSyncInterval   = CustomerUtils.getPropertyValueOrDefault(customer, "dmclient.winphone.omaDmSyncInterval", "360");
        dmclientWinMobileOmadmSyncInterval  = CustomerUtils.getPropertyValueOrDefault(customer, "dmclient.winmobile.omaDmSyncInterval", "1440");
        dmclientWinDesktopOmadmSyncInterval = CustomerUtils.getPropertyValueOrDefault(customer, "dmclient.windesktop.omaDmSyncInterval", "360");
    }


    /**
     * Checks if the given user has right to see the tab.
     */
    public boolean checkUpdateWinPhoneClientTab(boolean methodCallByUi) {
    	// Needs the Windows client right and either Windows phone or Windows desktop both
    	// available and chosen. For example, desktop available and chosen passes even when phone
    	// is unavailable.
    	return SecurityUtilities.hasUserSufficientRights("UPDATE_WINDOWS_PHONE_CLIENT_CONFIG", methodCallByUi) && ((isPlatformWinPhoneAvailable() && isPlatformWinPhone()) ||
    			(isPlatformWinDesktopAvailable() && isPlatformWinDesktop()));
    }
    /**
     * Save WinPhone specific client settings.
     */
    public void onSaveWinPhoneClientSettings() {
        logger.debug("onSaveWinPhoneClientSettings()");

        if (!checkUpdateWinPhoneClientTab(false)) {
            return;
        }

        // All three intervals are written whatever platforms are chosen, including the mobile one.
        customer.setProperty("dmclient.winphone.omaDmSyncInterval", dmclientWinPhoneOmadmSyncInterval);
        customer.setProperty("dmclient.winmobile.omaDmSyncInterval", dmclientWinMobileOmadmSyncInterval);
        customer.setProperty("dmclient.windesktop.omaDmSyncInterval", dmclientWinDesktopOmadmSyncInterval);
        saveCustomer();
    }

    // --------------------------------------------------------------------------
    // Customer TAB
    // --------------------------------------------------------------------------

    /**
     * Refresh all email related settings.
     */
    public void refreshEmailSettings() {
        logger.debug("refreshEmailSettings()");
        // The default language falls back to en. The personal name is read without a fallback and
        // may be null.
        emailSettingsDefaultLanguage = CustomerUtils.getPropertyValueOrDefault(customer, "email.default.language", "en");
        emailSettingsPersonalName = customer.getPropertyValue("email.personalName");
    }


    /**
     * Checks if the given user has right to see the tab.
     */
    public boolean checkUpdateEmailTab(boolean methodCallByUi) {
    	// Needs only the e-mail settings right.
    	return SecurityUtilities.hasUserSufficientRights("UPDATE_EMAILHREF_SETTINGS", methodCallByUi);
    }
    /**
     * Save email configuration / preferences.
     */
    public void onSaveEmailSettings() {
        logger.debug("onSaveEmailSettings()");

        if (!checkUpdateEmailTab(false)) {
            return;
        }

        customer.setProperty("email.personalName", emailSettingsPersonalName);
        customer.setProperty("email.default.language", emailSettingsDefaultLanguage);

        // An MTA user working in the MTA account also sets the system-wide exception e-mail locale
        // to the same language.
        if (sessionInformation.isMtaWorkingInMtaAccount()) {
            mdmSystemConfig.setConfiguration("config.core.EmailExceptionsLocale", emailSettingsDefaultLanguage, sessionInformation.getUserName());
        }
        saveCustomer();
    }


    /**
     * refresh all technical contact data for the customer
     */
    public void refreshTechnicalContact() {
        logger.debug("refreshTechnicalContact()");
        // The six technical contact fields are read as stored, with no defaults.
        tcFirstName = customer.getPropertyValue("tc.firstName");
        tcLastName  = customer.getPropertyValue("tc.lastName");
        tcEmail     = customer.getPropertyValue("tc.email");
        tcPhone     = customer.getPropertyValue("tc.phone");
        tcMobile    = customer.getPropertyValue("tc.mobile");
        tcInfo      = customer.getPropertyValue("tc.info");
    }


    /**
     * Checks if the given user has right to see the tab.
     */
    public boolean checkSaveTechnicalContact(boolean methodCallByUi) {
    	// Guarded by the general USER_UPDATE right rather than a settings-specific one.
    	return SecurityUtilities.hasUserSufficientRights("USER_UPDATE", methodCallByUi);
    }
    /**
     * save technical contact list for customer
     */
    public void onSaveTechnicalContact() {
        logger.debug("onSaveTechnicalContact()");

        if (!checkSaveTechnicalContact(false)) {
            return;
        }

        // Each field is stored as entered, including null or empty strings, with no format checks
        // here.
        customer.setProperty("tc.firstName", tcFirstName);
        customer.setProperty("tc.lastName",  tcLastName);
        customer.setProperty("tc.email",     tcEmail);
        customer.setProperty("tc.phone",     tcPhone);
        customer.setProperty("tc.mobile",    tcMobile);
        customer.setProperty("tc.info",      tcInfo);
        saveCustomer();
    }

    /**
     * Refresh all custom customer properties of current customer.
     */
    public void refreshCustomerProperties() {
        logger.debug("refreshCustomerProperties()");
        // Rebuilds both the display list and the key-to-value cache from listCustomproperties, so
        // the cache starts as an exact image of the stored custom properties.
        customCustomerPropertyCache = new HashMap<>();
        customerProperties = customerService.listCustomproperties(customer.getCustomerId());
        for (CustomerProperty customProp : customerProperties) {
            customCustomerPropertyCache.put(customProp.getPropertyKey(), customProp.getValue());
        }
    }

    /**
     * User clicks on "New Property"-dialog in customer-properties tab.
     */
    public void onNewCustomerProperty() {
        logger.debug("onNewCustomerProperty()");

        // Opens the dialog in add mode with a fresh property typed custom. No rights check happens
        // here; onSaveCustomerProperties checks before anything is stored.
        showCustomerPropertyDialog = true;
        newCustomerProperty = true;
        tmpCustomerProp = new CustomerProperty();
        tmpCustomerProp.setType(CustomerPropertyType.custom);
    }


    /**
     * Checks if the given user has right to see the tab.
     */
    public boolean checkUpdateCustomCustomerTab(boolean methodCallByUi) {
    	return SecurityUtilities.hasUserSufficientRights("UPDATE_CUSTOM_CUSTOMER_PROPS_SETTINGS", methodCallByUi) && 
    		   !sessionInformation.isMtaWorkingInMtaAccount();
    }
    /**
     * User clicks on "Edit Property"-dialog in customer-properties tab.
     * @param prop the property object to edit in the dialog
     */
    public void onEditCustomerProperty(CustomerProperty prop) {
        logger.debug("onEditCustomerProperty()");
        
        // Unlike the other guards, this one also adds an error message and a log line when the
        // right is missing.
        if(!checkUpdateCustomCustomerTab(false)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);    
            logger.error("user has insufficient rights, action not allowed.");        
            return;
        }
 
        // The dialog edits the list element itself, not a copy.
        tmpCustomerProp = prop;
        showCustomerPropertyDialog = true;
        newCustomerProperty = false;
    }

    /**
     * User closes the customer-property dialog without saving.
     */
    public void onCancelCustomerProperty() {
        logger.debug("onCancelCustomerProperty()");
        // Closes the dialog and leaves add mode without touching the list or the cache.
        showCustomerPropertyDialog = false;
        newCustomerProperty = false;
    }


    /**
     * User cancels the delete dialog of a customer property.
     */
    public void onCancelDeleteCustomerPropertyDialog() {
        logger.debug("onCancelDeleteCustomerPropertyDialog()");
        // Only hides the delete dialog; tmpCustomerProp keeps the property that was picked.
        showCustomerPropertyDeleteDialog = false;
    }


    /**
     * Customer property dialog is closed with "apply" button.
     * The temp. property object is copied to cache or inserted into cache
     * (depends on boolean variable "newCustomerProperty")
     */
    public void onApplyCustomerProperty() {
        logger.debug("onApplyCustomerProperty()");
        // For a new key the customer already holds, a stored custom property is a duplicate only
        // while it is still in the cache, so a property deleted in this view can be added again
        // before saving. A stored property of any other type always counts as a duplicate.
        boolean duplicate = false;

        if (newCustomerProperty && customer.getCustomerProperties().containsKey(tmpCustomerProp.getPropertyKey())) {
            //new property but key already exists
            if (CustomerPropertyType.custom.equals(customer.getCustomerProperties().get(tmpCustomerProp.getPropertyKey()).getType()) &&
                    customCustomerPropertyCache.containsKey(tmpCustomerProp.getPropertyKey())) {
                //customProperty already exist
                duplicate = true;
            } else if (!CustomerPropertyType.custom.equals(customer.getCustomerProperties().get(tmpCustomerProp.getPropertyKey()).getType())) {
                //final property already exist
                duplicate = true;
            }
        } else if (newCustomerProperty && customCustomerPropertyCache.containsKey(tmpCustomerProp.getPropertyKey())) {
            //new property -> check if new property key already exists
            duplicate = true;
        }

        // A new key the customer lacks is a duplicate only if it was already added in this view.
        // Edits are never checked, because newCustomerProperty is false.
        if (duplicate) {
            // The error is attached to the name field, and neither the list nor the cache changes.
            Utilities.addErrorToComponent("generalSettingsForm:customerPropertyName", "propertykey_duplicate",
                    "propertykey_duplicate", null, FacesMessage.SEVERITY_ERROR);
            return;
        } else {
            // Only new properties are appended, because an edited property is already the list
            // element.
            if (newCustomerProperty) {
                customerProperties.add(tmpCustomerProp);
            }

            // The cache entry is written in both cases, so it always holds the dialog's latest
            // value for that key.
            customCustomerPropertyCache.put(tmpCustomerProp.getPropertyKey(), tmpCustomerProp.getValue());
            Collections.sort(customerProperties, new CustomerPropertyComparator());
            showCustomerPropertyDialog = false;
            Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save", FacesMessage.SEVERITY_INFO);
        }
    }

    /**
     * User clicks on "delete property" link in customer-properties tab
     * @param propertyKey the key of the property, which user wants to delete
     */
    public void onDeleteCustomerProperty(String propertyKey) {
        // Finds the list element with the given key. If none matches, tmpCustomerProp keeps its
        // previous object and the delete dialog opens anyway.
        logger.debug("onDeleteCustomerProperty()");
        
        if(!checkUpdateCustomCustomerTab(false)) {
            return;
        }
        
        for (CustomerProperty prop : customerProperties) {
            if (prop.getPropertyKey().equals(propertyKey)) {
                tmpCustomerProp = prop;
                break;
            }
        }
        showCustomerPropertyDeleteDialog = true;
    }

    /**
     * User confirms delete dialog of customer property dialog.
     */
    public void onConfirmDeleteCustomerProperty() {
        logger.debug("onConfirmDeleteCustomerProperty()");
        
        if(!checkUpdateCustomCustomerTab(false)) {
            return;
        }
        // Removes the key from the cache and the element from the list. The customer itself
        // changes only in onSaveCustomerProperties.
        showCustomerPropertyDeleteDialog = false;
        customCustomerPropertyCache.remove(tmpCustomerProp.getPropertyKey());
        customerProperties.remove(tmpCustomerProp);
        Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save", FacesMessage.SEVERITY_INFO);
    }

    /**
     * Writes the cache back into the customer. Custom keys absent from the cache are removed,
     * every cache entry is set with type custom, and then the customer is saved.
     */
    public void onSaveCustomerProperties() {
        logger.debug("onSaveCustomerProperties()");
        
        if(!checkUpdateCustomCustomerTab(false)) {
            return;
        }

        // Keys to delete are collected first and removed only after both loops, so the customer's
        // map is never changed while it is being iterated.
        List<String> entriesToRemove = new ArrayList<>();
        //search delete-candidates
        for (Map.Entry<String, CustomerProperty> propertyEntry : customer.getCustomerProperties().entrySet()) {
            // Only custom-type entries are candidates, so properties of any other type are never
            // removed here.
            if (CustomerPropertyType.custom.equals(propertyEntry.getValue().getType()) && !customCustomerPropertyCache.containsKey(propertyEntry.getKey())) {
                entriesToRemove.add(propertyEntry.getKey());
            }
        }

        //insert into customer
        for (Map.Entry<String, String> propertyEntry : customCustomerPropertyCache.entrySet()) {
            // Every cache entry is written, whether changed or not, with type custom.
            customer.setProperty(propertyEntry.getKey(), propertyEntry.getValue(), CustomerPropertyType.custom);
        }

        //delete entries not in cache
        for (String keyToRemove : entriesToRemove) {
            // The removal goes through the map returned by getCustomerProperties.
            customer.getCustomerProperties().remove(keyToRemove);
        }

        saveCustomer();
    }


    /**
     * Saves the shared customer and reports the outcome as a page message. Every failure is caught
     * here and never reaches the caller.
     */
    private void saveCustomer() {
        try {
            customerService.save(customer);
            Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", FacesMessage.SEVERITY_INFO);
        } catch (ConcurrentModificationException cme) {
            // On a concurrent modification the customer is reloaded, which discards this view's
            // unsaved changes on it, and could_not_save is shown. The fields bound to the view are
            // not refreshed from the new copy.
            logger.warn("could not save customer \"" + customer + "\"", cme);
            try {
                customer = customerService.get(sessionInformation.getCustomerId());
            } catch (ObjectNotFoundException ex) {
                logger.error("could not find customer with id " + sessionInformation.getCustomerId(), ex);
                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
                // If the reload finds no customer, this follows the same navigation as init and
                // returns without could_not_save.
                if (sessionInformation.isMtaAccount()) {
                    sessionInformation.setCustomerId(Customer.MTA_CUSTOMER_ID);
                    Utilities.navigateToPage("/content/index.xhtml");
                } else {
                    Utilities.navigateToPage("/content/index.xhtml");
                    FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
                }
                return;
            } catch (PersistenceOperationException e) {
                // If the reload hits a database error, both error_occurred and could_not_save are
                // shown, and customer keeps the unsaved object.
                logger.error("could not save customer \"" + customer + "\" - database error");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            }
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);

        } catch (PersistenceOperationException poe) {
            // A persistence error and any other exception both log and show error_occurred, and
            // the customer object keeps its unsaved changes.
            logger.error("could not save customer \"" + customer + "\"");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        } catch (Exception e) {
            logger.error("could not save customer \"" + customer + "\"");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        }
    }

    /**
     * Mirrors saveCustomer for the current user.
     */
    private void saveUser() {
        try {
            mdmUserService.save(user);
            Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", FacesMessage.SEVERITY_INFO);
        } catch (ConcurrentModificationException cme) {
            logger.warn("could not save user \"" + user + "\"", cme);
            try {
                // The reload uses the id of the user object rather than the session user id.
                user = mdmUserService.get(user.getUserId());
            } catch (ObjectNotFoundException ex) {
                // A user that no longer exists leads to the index page and an invalidated session,
                // without could_not_save.
                logger.error("user is deleted " + user, ex);
                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/index.xhtml");
                FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
                return;
            }
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
            logger.warn("could not save user " + user);

        } catch (PersistenceOperationException poe) {
            // Other failures log with the exception and show error_occurred. The user object keeps
            // its unsaved changes.
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not save user", poe);
        } catch (Exception e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not save user", e);
        }
    }


    // ---------------------------------------------------------------------------------------------------------------------------------------------------
    // Getters / Setters
    // ---------------------------------------------------------------------------------------------------------------------------------------------------

    public String getTableItemsPerPage() {
        return tableItemsPerPage;
    }

    public void setTableItemsPerPage(String tableItemsPerPage) {
        this.tableItemsPerPage = tableItemsPerPage;
    }

    /**
     * Also read by checkUpdateAndroidClientTab as the user's own Android choice.
     */
    public boolean isPlatformAndroid() {
        return platformAndroid;
    }

    public void setPlatformAndroid(boolean platformAndroid) {
        this.platformAndroid = platformAndroid;
    }

    public boolean isPlatformIos() {
        return platformIos;
    }

    public void setPlatformIos(boolean platformIos) {
        this.platformIos = platformIos;
    }

    public boolean isPlatformWinPhone() {
        return platformWinPhone;
    }

    public void setPlatformWinPhone(boolean platformWinPhone) {
        this.platformWinPhone = platformWinPhone;
    }

    public boolean isPlatformOther() {
        return platformOther;
    }

    public void setPlatformOther(boolean platformOther) {
        this.platformOther = platformOther;
    }

    public List<SelectItem> getPersonalSettingsTableItemsPerPage() {
        return personalSettingsTableItemsPerPage;
    }

    public void setPersonalSettingsTableItemsPerPage(List<SelectItem> personalSettingsTableItemsPerPage) {
        this.personalSettingsTableItemsPerPage = personalSettingsTableItemsPerPage;
    }

    /**
     * Read by the check methods as the customer-level availability set in init.
     */
    public boolean isPlatformAndroidAvailable() {
        return platformAndroidAvailable;
    }

    public void setPlatformAndroidAvailable(boolean platformAndroidAvailable) {
        this.platformAndroidAvailable = platformAndroidAvailable;
    }

    public boolean isPlatformIosAvailable() {
        return platformIosAvailable;
    }

    public void setPlatformIosAvailable(boolean platformIosAvailable) {
        this.platformIosAvailable = platformIosAvailable;
    }

    public boolean isPlatformWinPhoneAvailable() {
        return platformWinPhoneAvailable;
    }

    public void setPlatformWinPhoneAvailable(boolean platformWinPhoneAvailable) {
        this.platformWinPhoneAvailable = platformWinPhoneAvailable;
    }

    /**
     * Only held for the view; no method in this class reads it.
     */
    public Integer getActiveTabIndex() {
        return activeTabIndex;
    }

    public void setActiveTabIndex(Integer activeTabIndex) {
        this.activeTabIndex = activeTabIndex;
    }

    /**
     * Checks if this personal name field should be editable.
     *
     * @return true if the user can edit the field personal name
     */
    public boolean isPersonalNameFieldEditable() {
        if (sessionInformation.isMtaAccount()) {
            return true;
        } else {
            return true;
        }
    }

    /**
     * Mirrors the customer's advanced license as read in init.
     */
    public boolean isSmsecManaged() {
        return smsecManaged;
    }

    public void setSmsecManaged(boolean smsecManaged) {
        this.smsecManaged = smsecManaged;
    }

    public boolean isSmsecScanSystemApplications() {
        return smsecScanSystemApplications;
    }

    public void setSmsecScanSystemApplications(boolean smsecScanSystemApplications) {
        this.smsecScanSystemApplications = smsecScanSystemApplications;
    }

    public boolean isSmsecScanSDCard() {
        return smsecScanSDCard;
    }

    public void setSmsecScanSDCard(boolean smsecScanSDCard) {
        this.smsecScanSDCard = smsecScanSDCard;
    }

    public boolean isSmsecDetectPUAs() {
        return smsecDetectPUAs;
    }

    public void setSmsecDetectPUAs(boolean smsecDetectPUAs) {
        this.smsecDetectPUAs = smsecDetectPUAs;
    }

    /**
     * True after every refresh or reset, so a value set here lasts only until the next refresh.
     */
    public boolean isSmsecScanOnInstall() {
        return smsecScanOnInstall;
    }

    public void setSmsecScanOnInstall(boolean smsecScanOnInstall) {
        this.smsecScanOnInstall = smsecScanOnInstall;
    }

    public boolean isSmsecAllowUserToIgnoreApps() {
        return smsecAllowUserToIgnoreApps;
    }

    public void setSmsecAllowUserToIgnoreApps(boolean smsecAllowUserToIgnoreApps) {
        this.smsecAllowUserToIgnoreApps = smsecAllowUserToIgnoreApps;
    }

    public boolean isSmsecScanNotifications() {
        return smsecScanNotifications;
    }

    public void setSmsecScanNotifications(boolean smsecScanNotifications) {
        this.smsecScanNotifications = smsecScanNotifications;
    }

    public boolean isSmsecStorageObserver() { return smsecStorageObserver; }

    public void setSmsecStorageObserver(boolean smsecStorageObserver) { this.smsecStorageObserver = smsecStorageObserver; }

    public String getSmsecOnlineScanMode() {
        return smsecOnlineScanMode;
    }

    public void setSmsecOnlineScanMode(String smsecOnlineScanMode) {
        this.smsecOnlineScanMode = smsecOnlineScanMode;
    }

    public List<SelectItem> getSmsecOnlineScanModeItems() {
        return smsecOnlineScanModeItems;
    }

    public void setSmsecOnlineScanModeItems(List<SelectItem> smsecOnlineScanModeItems) {
        this.smsecOnlineScanModeItems = smsecOnlineScanModeItems;
    }

    public String getSmsecScanInterval() {
        return smsecScanInterval;
    }

    public void setSmsecScanInterval(String smsecScanInterval) {
        this.smsecScanInterval = smsecScanInterval;
    }

    public List<SelectItem> getSmsecScanIntervalItems() {
        return smsecScanIntervalItems;
    }

    public void setSmsecScanIntervalItems(List<SelectItem> smsecScanIntervalItems) {
        this.smsecScanIntervalItems = smsecScanIntervalItems;
    }

    public String getSmsecWebFilterMode() {
        return smsecWebFilterMode;
    }

    public void setSmsecWebFilterMode(String smsecWebFilterMode) {
        this.smsecWebFilterMode = smsecWebFilterMode;
    }

    public List<SelectItem> getSmsecWebFilterModeItems() {
        return smsecWebFilterModeItems;
    }

    public void setSmsecWebFilterModeItems(List<SelectItem> smsecWebFilterModeItems) {
        this.smsecWebFilterModeItems = smsecWebFilterModeItems;
    }

    public boolean isClientIosForceLegacyLocationMethod() {
        return clientIosForceLegacyLocationMethod;
    }

    public void setClientIosForceLegacyLocationMethod(boolean clientIosForceLegacyLocationMethod) {
        this.clientIosForceLegacyLocationMethod = clientIosForceLegacyLocationMethod;
    }

    public String getDmclientWinPhoneOmadmSyncInterval() {
        return dmclientWinPhoneOmadmSyncInterval;
    }

    public void setDmclientWinPhoneOmadmSyncInterval(String dmclientWinPhoneOmadmSyncInterval) {
        this.dmclientWinPhoneOmadmSyncInterval = dmclientWinPhoneOmadmSyncInterval;
    }

    public List<SelectItem> getDmclientWinPhoneOmadmSyncIntervalItems() {
        return dmclientWinPhoneOmadmSyncIntervalItems;
    }

    public void setDmclientWinPhoneOmadmSyncIntervalItems(List<SelectItem> dmclientWinPhoneOmadmSyncIntervalItems) {
        this.dmclientWinPhoneOmadmSyncIntervalItems = dmclientWinPhoneOmadmSyncIntervalItems;
    }

    public String getTcFirstName() {
        return tcFirstName;
    }

    public void setTcFirstName(String tcFirstName) {
        this.tcFirstName = tcFirstName;
    }

    public String getTcLastName() {
        return tcLastName;
    }

    public void setTcLastName(String tcLastName) {
        this.tcLastName = tcLastName;
    }

    public String getTcEmail() {
        return tcEmail;
    }

    public void setTcEmail(String tcEmail) {
        this.tcEmail = tcEmail;
    }

    public String getTcPhone() {
        return tcPhone;
    }

    public void setTcPhone(String tcPhone) {
        this.tcPhone = tcPhone;
    }

    public String getTcMobile() {
        return tcMobile;
    }

    public void setTcMobile(String tcMobile) {
        this.tcMobile = tcMobile;
    }

    public String getTcInfo() {
        return tcInfo;
    }

    public void setTcInfo(String tcInfo) {
        this.tcInfo = tcInfo;
    }

    public String getEmailSettingsPersonalName() {
        return emailSettingsPersonalName;
    }

    public void setEmailSettingsPersonalName(String emailSettingsPersonalName) {
        this.emailSettingsPersonalName = emailSettingsPersonalName;
    }

    public String getSmsecAppReputationMode() {
        return smsecAppReputationMode;
    }

    public void setSmsecAppReputationMode(String smsecAppReputationMode) {
        this.smsecAppReputationMode = smsecAppReputationMode;
    }

    public List<SelectItem> getSmsecSelectableAppReputationModes() {
        return smsecSelectableAppReputationModes;
    }

    public void setSmsecSelectableAppReputationModes(List<SelectItem> smsecSelectableAppReputationModes) {
        this.smsecSelectableAppReputationModes = smsecSelectableAppReputationModes;
    }

    public List<SelectItem> getSmsecAppReputationAdminWhitelistItems() {
        return smsecAppReputationAdminWhitelistItems;
    }

    public void setSmsecAppReputationAdminWhitelistItems(List<SelectItem> smsecAppReputationAdminWhitelistItems) {
        this.smsecAppReputationAdminWhitelistItems = smsecAppReputationAdminWhitelistItems;
    }

    public String getEmailSettingsDefaultLanguage() {
        return emailSettingsDefaultLanguage;
    }

    public void setEmailSettingsDefaultLanguage(String emailSettingsDefaultLanguage) {
        this.emailSettingsDefaultLanguage = emailSettingsDefaultLanguage;
    }

    /**
     * There is no setter, so only initSelectItems replaces this list.
     */
    public List<SelectItem> getEmailSettingsDefaultLanguagesItems() {
        return emailSettingsDefaultLanguagesItems;
    }

    public String getPwdMinLength() {
        return pwdMinLength;
    }

    public void setPwdMinLength(String pwdMinLength) {
        this.pwdMinLength = pwdMinLength;
    }

    public String getPwdMinLowerCase() {
        return pwdMinLowerCase;
    }

    public void setPwdMinLowerCase(String pwdMinLowerCase) {
        this.pwdMinLowerCase = pwdMinLowerCase;
    }

    public String getPwdMinUpperCase() {
        return pwdMinUpperCase;
    }

    public void setPwdMinUpperCase(String pwdMinUpperCase) {
        this.pwdMinUpperCase = pwdMinUpperCase;
    }

    public String getPwdMinDigits() {
        return pwdMinDigits;
    }

    public void setPwdMinDigits(String pwdMinDigits) {
        this.pwdMinDigits = pwdMinDigits;
    }

    public String getPwdMinSymbols() {
        return pwdMinSymbols;
    }

    public void setPwdMinSymbols(String pwdMinSymbols) {
        this.pwdMinSymbols = pwdMinSymbols;
    }

    public String getPwdChangeIntervalDays() {
        return pwdChangeIntervalDays;
    }

    public void setPwdChangeIntervalDays(String pwdChangeIntervalDays) {
        this.pwdChangeIntervalDays = pwdChangeIntervalDays;
    }

    public String getPwdHistoryLength() {
        return pwdHistoryLength;
    }

    public void setPwdHistoryLength(String pwdHistoryLength) {
        this.pwdHistoryLength = pwdHistoryLength;
    }

    public String getPwdMaxFailedLogins() {
        return pwdMaxFailedLogins;
    }

    public void setPwdMaxFailedLogins(String pwdMaxFailedLogins) {
        this.pwdMaxFailedLogins = pwdMaxFailedLogins;
    }

    public List<SelectItem> getPwdMinLengthItems() {
        return pwdMinLengthItems;
    }

    public void setPwdMinLengthItems(List<SelectItem> pwdMinLengthItems) {
        this.pwdMinLengthItems = pwdMinLengthItems;
    }

    public List<SelectItem> getPwdMinLowerCaseItems() {
        return pwdMinLowerCaseItems;
    }

    public void setPwdMinLowerCaseItems(List<SelectItem> pwdMinLowerCaseItems) {
        this.pwdMinLowerCaseItems = pwdMinLowerCaseItems;
    }

    public List<SelectItem> getPwdMinUpperCaseItems() {
        return pwdMinUpperCaseItems;
    }

    public void setPwdMinUpperCaseItems(List<SelectItem> pwdMinUpperCaseItems) {
        this.pwdMinUpperCaseItems = pwdMinUpperCaseItems;
    }

    public List<SelectItem> getPwdMinDigitItems() {
        return pwdMinDigitItems;
    }

    public void setPwdMinDigitItems(List<SelectItem> pwdMinDigitItems) {
        this.pwdMinDigitItems = pwdMinDigitItems;
    }

    public List<SelectItem> getPwdMinSymbolItems() {
        return pwdMinSymbolItems;
    }

    public void setPwdMinSymbolItems(List<SelectItem> pwdMinSymbolItems) {
        this.pwdMinSymbolItems = pwdMinSymbolItems;
    }

    public List<SelectItem> getPwdHistoryLengthItems() {
        return pwdHistoryLengthItems;
    }

    public void setPwdHistoryLengthItems(List<SelectItem> pwdHistoryLengthItems) {
        this.pwdHistoryLengthItems = pwdHistoryLengthItems;
    }

    public List<SelectItem> getPwdMaxFailedLoginItems() {
        return pwdMaxFailedLoginItems;
    }

    public void setPwdMaxFailedLoginItems(List<SelectItem> pwdMaxFailedLoginItems) {
        this.pwdMaxFailedLoginItems = pwdMaxFailedLoginItems;
    }

    /**
     * Stored as gui_locale on save. It may hold a bare language code from the fallback in
     * refreshPersonalSettings.
     */
    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public List<SelectItem> getPersonalSettingsLocales() {
        return personalSettingsLocales;
    }

    public void setPersonalSettingsLocales(List<SelectItem> personalSettingsLocales) {
        this.personalSettingsLocales = personalSettingsLocales;
    }

    public List<SelectItem> getPersonalSettingsTimezones() {
        return personalSettingsTimezones;
    }

    public void setPersonalSettingsTimezones(List<SelectItem> personalSettingsTimezones) {
        this.personalSettingsTimezones = personalSettingsTimezones;
    }

    public LocaleChanger getLocaleChangerBean() {
        return localeChangerBean;
    }

    public void setLocaleChangerBean(LocaleChanger localeChangerBean) {
        this.localeChangerBean = localeChangerBean;
    }

    public String getClientAndroidInstallationSource() {
        return clientAndroidInstallationSource;
    }

    public void setClientAndroidInstallationSource(String clientAndroidInstallationSource) {
        this.clientAndroidInstallationSource = clientAndroidInstallationSource;
    }

    /**
     * There is no setter; initSelectItems rebuilds the list with the two source constants.
     */
    public List<SelectItem> getClientAndroidInstallationSources() {
        return clientAndroidInstallationSources;
    }

    public boolean isExtendedDeviceDetails() {
        return extendedDeviceDetails;
    }

    public void setExtendedDeviceDetails(boolean extendedDeviceDetails) {
        this.extendedDeviceDetails = extendedDeviceDetails;
    }

    public boolean isShowCustomerPropertyDialog() {
        return showCustomerPropertyDialog;
    }

    public void setShowCustomerPropertyDialog(boolean showCustomerPropertyDialog) {
        this.showCustomerPropertyDialog = showCustomerPropertyDialog;
    }


    public boolean isShowCustomerPropertyDeleteDialog() {
        return showCustomerPropertyDeleteDialog;
    }

    public void setShowCustomerPropertyDeleteDialog(boolean showCustomerPropertyDeleteDialog) {
        this.showCustomerPropertyDeleteDialog = showCustomerPropertyDeleteDialog;
    }

    public CustomerProperty getTmpCustomerProp() {
        return tmpCustomerProp;
    }

    public void setTmpCustomerProp(CustomerProperty tmpCustomerProp) {
        this.tmpCustomerProp = tmpCustomerProp;
    }

    public List<CustomerProperty> getCustomerProperties() {
        return customerProperties;
    }

    public void setCustomerProperties(List<CustomerProperty> customerProperties) {
        this.customerProperties = customerProperties;
    }

    public boolean isNewCustomerProperty() {
        return newCustomerProperty;
    }

    public void setNewCustomerProperty(boolean newCustomerProperty) {
        this.newCustomerProperty = newCustomerProperty;
    }

    public String getClientAndroidInstallationSourceHostedApkUrl() {
        return clientAndroidInstallationSourceHostedApkUrl;
    }

    public void setClientAndroidInstallationSourceHostedApkUrl(String clientAndroidInstallationSourceHostedApkUrl) {
        this.clientAndroidInstallationSourceHostedApkUrl = clientAndroidInstallationSourceHostedApkUrl;
    }

    /**
     * Exposes the constant so the view can compare the selected source without repeating the
     * literal.
     */
    public String getPlaystoreSource() {
        return PLAYSTORE_SOURCE;
    }

    public String getHostedApkSource() {
        return HOSTED_APK_SOURCE;
    }

    /**
     * Only handed out to the view; this bean makes no calls on it.
     */
    public DevicePropertyTemplateBean getDevicePropertyTemplateBean() {
        return devicePropertyTemplateBean;
    }


    /**
     * Checks if the current activation lock bypass is enabled for the customer.
     * @return true if the activation lock bypass is enabled, otherwise false
     */
    public boolean isNativeIosActivationLockBypassEnabled() {
        return nativeIosActivationLockBypassEnabled;
    }

    /**
     * Enable/disables the current activation lock bypass for the customer.
     */
    public void setNativeIosActivationLockBypassEnabled(boolean nativeIosActivationLockBypassEnabled) {
        this.nativeIosActivationLockBypassEnabled = nativeIosActivationLockBypassEnabled;
    }

    /**
     * Checks if native iOS sync device name setting is enabled.
     *
     * @return true if enabled, otherwise false
     */
    public boolean isNativeIosSyncDeviceNameEnabled() {
        return nativeIosSyncDeviceNameEnabled;
    }

    /**
     * Enable/disable native iOS sync device name setting.
     */
    public void setNativeIosSyncDeviceNameEnabled(boolean nativeIosSyncDeviceNameEnabled) {
        this.nativeIosSyncDeviceNameEnabled = nativeIosSyncDeviceNameEnabled;
    }

    public List<SelectItem> getPersonalSettingsUnitsOfLength() {
        return personalSettingsUnitsOfLength;
    }

    public void setPersonalSettingsUnitsOfLength(List<SelectItem> personalSettingsUnitsOfLength) {
        this.personalSettingsUnitsOfLength = personalSettingsUnitsOfLength;
    }

    public boolean isImperialUnits() {
        return imperialUnits;
    }

    public void setImperialUnits(boolean imperialUnits) {
        this.imperialUnits = imperialUnits;
    }

    public boolean isAndroidBaiduPushEnabled() {
        return androidBaiduPushEnabled;
    }

    public void setAndroidBaiduPushEnabled(boolean androidBaiduPushEnabled) {
        this.androidBaiduPushEnabled = androidBaiduPushEnabled;
    }

    public void setClientAndroidSyncInterval(String clientAndroidSyncInterval) {
        this.clientAndroidSyncInterval = clientAndroidSyncInterval;
    }

    public void setClientAndroidInstallationSources(List<SelectItem> clientAndroidInstallationSources) {
        this.clientAndroidInstallationSources = clientAndroidInstallationSources;
    }

    /**
     * Stays null for customers other than the MTA one unless the view sets it, because
     * refreshAndroidClientSettings loads it only for the MTA customer.
     */
    public String getClientAndroidSyncInterval() {
        return clientAndroidSyncInterval;
    }

    public List<SelectItem> getClientAndroidSyncIntervalItems() {
        return clientAndroidSyncIntervalItems;
    }

    public void setClientAndroidSyncIntervalItems(List<SelectItem> clientAndroidSyncIntervalItems) {
        this.clientAndroidSyncIntervalItems = clientAndroidSyncIntervalItems;
    }

    /**
     * Written by onSaveGeneralClientConfig into client.features.userInitiatedUnenrollmentDenial.
     */
    public boolean isDenyUserInitiatedUnenrollment () {
        return denyUserInitiatedUnenrollment;
    }

    public void setDenyUserInitiatedUnenrollment (boolean denyUserInitiatedUnenrollment) {
        this.denyUserInitiatedUnenrollment = denyUserInitiatedUnenrollment;
    }

    public boolean isGeneralClientCustomAppTitleActivated() {
        return generalClientCustomAppTitleActivated;
    }

    public void setGeneralClientCustomAppTitleActivated(boolean generalClientCustomAppTitleActivated) {
        this.generalClientCustomAppTitleActivated = generalClientCustomAppTitleActivated;
    }

    public String getGeneralClientCustomAppTitle() {
        return generalClientCustomAppTitle;
    }

    public void setGeneralClientCustomAppTitle(String generalClientCustomAppTitle) {
        this.generalClientCustomAppTitle = generalClientCustomAppTitle;
    }

    public boolean isPlatformWinDesktop() {
        return platformWinDesktop;
    }

    public void setPlatformWinDesktop(boolean platformWinDesktop) {
        this.platformWinDesktop = platformWinDesktop;
    }

    /**
     * Counted by checkUpdateWinPhoneClientTab but not by checkUpdateGeneralClientAppConfigTab.
     */
    public boolean isPlatformWinDesktopAvailable() {
        return platformWinDesktopAvailable;
    }

    public void setPlatformWinDesktopAvailable(boolean platformWinDesktopAvailable) {
        this.platformWinDesktopAvailable = platformWinDesktopAvailable;
    }

    public String getDmclientWinMobileOmadmSyncInterval() {
        return dmclientWinMobileOmadmSyncInterval;
    }

    public void setDmclientWinMobileOmadmSyncInterval(String dmclientWinMobileOmadmSyncInterval) {
        this.dmclientWinMobileOmadmSyncInterval = dmclientWinMobileOmadmSyncInterval;
    }

    public String getDmclientWinDesktopOmadmSyncInterval() {
        return dmclientWinDesktopOmadmSyncInterval;
    }

    public void setDmclientWinDesktopOmadmSyncInterval(String dmclientWinDesktopOmadmSyncInterval) {
        this.dmclientWinDesktopOmadmSyncInterval = dmclientWinDesktopOmadmSyncInterval;
    }

    public List<SelectItem> getDmclientWinMobileOmadmSyncIntervalItems() {
        return dmclientWinMobileOmadmSyncIntervalItems;
    }

    public void setDmclientWinMobileOmadmSyncIntervalItems(List<SelectItem> dmclientWinMobileOmadmSyncIntervalItems) {
        this.dmclientWinMobileOmadmSyncIntervalItems = dmclientWinMobileOmadmSyncIntervalItems;
    }

    public List<SelectItem> getDmclientWinDesktopOmadmSyncIntervalItems() {
        return dmclientWinDesktopOmadmSyncIntervalItems;
    }

    public void setDmclientWinDesktopOmadmSyncIntervalItems(List<SelectItem> dmclientWinDesktopOmadmSyncIntervalItems) {
        this.dmclientWinDesktopOmadmSyncIntervalItems = dmclientWinDesktopOmadmSyncIntervalItems;
    }

}
