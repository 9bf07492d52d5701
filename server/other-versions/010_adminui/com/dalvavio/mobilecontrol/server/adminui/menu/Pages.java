/*
 * Holds the admin UI's JSF view paths as public static String constants, most of them
 * CONTENT_PREFIX joined with a directory and an .xhtml file name, and offers the same values
 * through instance getters. The bean is exposed to EL under the name pages by @Named, and EL reads
 * bean properties through getters, so a path a Facelets expression needs must have a getter as
 * well as a constant. The class keeps no instance state, and every getter returns a fixed string.
 * Request scope therefore only sets how long each stateless instance lives. Only getLogin joins
 * ADMIN_PREFIX to a path; every other page getter returns a path starting with /content.
 */
package com.dalvavio.mobilecontrol.server.adminui.menu;

import javax.enterprise.context.RequestScoped;
import javax.inject.Named;

/**
 * class containing all jsf bookmarks
 */
@Named("pages")
@RequestScoped
public class Pages {

    /**
     * Like every String constant here, it is built only from literals and other constants, so it
     * is a compile-time constant. The compiler copies its text into each class that references it,
     * so callers keep the old value after an edit until they are recompiled. The only getter that
     * joins it to a page path is getLogin.
     */
    public static final String ADMIN_PREFIX = "/admin";
    /**
     * Root of nearly every path below, so changing it moves them all at once. For example, HOME
     * would become the new prefix followed by /index.xhtml. ADMIN_PREFIX, FACES_REDIRECT,
     * LOGIN_FORM, GOOGLE_MAPS_URL and SETTINGS_CLIENT_PACKAGES do not include it.
     */
    public static final String CONTENT_PREFIX = "/content";

    /**
     * JSF reads this query parameter on a navigation outcome and answers with a redirect instead
     * of rendering the new view in the same request, so the browser address shows the new view.
     * Example: HOME followed by this gives /content/index.xhtml?faces-redirect=true. No constant
     * here has it appended already.
     */
    public static final String FACES_REDIRECT = "?faces-redirect=true";
    /**
     * Resolves to /content/index.xhtml. It is the value that LOGIN copies and the base of
     * getLogin's result.
     */
    public static final String HOME = CONTENT_PREFIX + "/index.xhtml";
    /**
     * An alias, not a separate page: LOGIN holds exactly the string in HOME, so a change to HOME
     * changes LOGIN with it. It is not LOGIN_FORM, which points at a different file.
     */
    public static final String LOGIN = HOME;
    /**
     * The only page path here without CONTENT_PREFIX, so it stays at /login.xhtml when the content
     * root moves. No getter in this class returns it.
     */
    public static final String LOGIN_FORM = "/login.xhtml";

    /**
     * Resolves to /content/mta/customer/showCustomer.xhtml, one directory below
     * CUSTOMER_MANAGEMENT_UI_FRAGMENT, which sits directly in /content/mta.
     */
    public static final String CUSTOMER_MANAGEMENT_SHOWCUSTOMER = CONTENT_PREFIX + "/mta/customer" + "/showCustomer.xhtml";
    /**
     * Most TEMPLATE_ constants point into /content/template; this one resolves to
     * /content/template/osChooser.xhtml. Their getters return them the same way page getters do,
     * with no prefix or redirect flag added.
     */
    public static final String TEMPLATE_OS_CHOOSER = CONTENT_PREFIX + "/template" + "/osChooser.xhtml";
    public static final String TEMPLATE_CUSTOMER_ASSIGNMENT = CONTENT_PREFIX + "/template" + "/customerAssignment.xhtml";
    public static final String TEMPLATE_DATA_EXPORT = CONTENT_PREFIX + "/template" + "/dataExport.xhtml";
    public static final String TEMPLATE_CREATED_BY = CONTENT_PREFIX + "/template" + "/createdBy.xhtml";
    public static final String TEMPLATE_APP_SELECT = CONTENT_PREFIX + "/template" + "/appSelect.xhtml";
    public static final String TEMPLATE_CONFIRM_DIALOG = CONTENT_PREFIX + "/template" + "/confirmDialog.xhtml";
    public static final String TEMPLATE_INSTALL_WIZARD = CONTENT_PREFIX + "/template" + "/installWizard.xhtml";
    /**
     * Despite the TEMPLATE prefix, this path lies under /devices, not /template, and resolves to
     * /content/devices/confirmDialogsListDevices.xhtml. The spelling DIALGS carries into
     * getTemplateDeviceConfirmDialgs, so EL reads it as pages.templateDeviceConfirmDialgs.
     */
    public static final String TEMPLATE_DEVICE_CONFIRM_DIALGS = CONTENT_PREFIX + "/devices" + "/confirmDialogsListDevices.xhtml";
    /**
     * Resolves to /content/template/listDevices.xhtml. It shares its file name with
     * DEVICE_MANAGEMENT_LISTDEVICES but not its directory, so the two name different views and are
     * not interchangeable.
     */
    public static final String TEMPLATE_LIST_DEVICES = CONTENT_PREFIX + "/template" + "/listDevices.xhtml";
    /**
     * The four not-deletable dialogs differ only in file name, all under /content/template, and
     * each has its own getter. A further reason needs a constant and a getter of the same shape
     * before EL can reach it.
     */
    public static final String TEMPLATE_CONFIRM_NOT_DELETABLE_CAUSE_OF_ASSIGNED_OBJECTS = CONTENT_PREFIX + "/template" + "/confirmDialogNotDeletableAssignedObjects.xhtml";
    public static final String TEMPLATE_CONFIRM_NOT_DELETABLE_CAUSE_PART_OF_TASKBUNDLE = CONTENT_PREFIX + "/template" + "/confirmDialogNotDeletablePartOfTaskBundle.xhtml";
    public static final String TEMPLATE_CONFIRM_NOT_DELETABLE_CAUSE_PART_OF_COMPLIANCERULE = CONTENT_PREFIX + "/template" + "/confirmDialogNotDeletablePartOfComplianceRule.xhtml";
    public static final String TEMPLATE_CONFIRM_NOT_DELETABLE_CAUSE_PART_OF_SSPGROUP_SETTING = CONTENT_PREFIX + "/template" + "/confirmDialogNotDeletablePartOfSspGroupSetting.xhtml";
    /**
     * The app reputation variants of the not-deletable dialogs stay in /content/template. They are
     * not in /content/settings/appreputation, where SETTINGS_APP_REPUTATION and its siblings live.
     */
    public static final String TEMPLATE_CONFIRM_APP_REPUTATION_NOT_DELETABLE_CAUSE_ASSIGNED_TO_PROFILES = CONTENT_PREFIX + "/template" + "/confirmDialogAppReputationNotDeletableAssignedToProfiles.xhtml";
    public static final String TEMPLATE_CONFIRM_APP_REPUTATION_NOT_DELETABLE_CAUSE_PART_OF_COMPLIANCERULE = CONTENT_PREFIX + "/template" + "/confirmDialogAppReputationNotDeletablePartOfComplianceRule.xhtml";
    /**
     * Resolves to /content/template/extendedDeviceFilter.xhtml and is returned by
     * getTemplateExtendedDeviceFilter.
     */
    public static final String TEMPLATE_EXTENDED_DEVICE_FILTER = CONTENT_PREFIX + "/template" + "/extendedDeviceFilter.xhtml";
    /**
     * Resolves to /content/template/smtpSetting.xhtml. Its getter is getSmtpSettings, so EL reads
     * it as pages.smtpSettings, a name unlike the constant's. It is a different file from
     * SETTINGS_SYSTEM_SETUP_TAB_SMTP, which is
     * /content/settings/system_setup/showSMTPSettings.xhtml.
     */
    public static final String TEMPLATE_SMTP_SETTINGS = CONTENT_PREFIX + "/template" + "/smtpSetting.xhtml";

    /**
     * These three template paths write the whole tail after CONTENT_PREFIX as one literal rather
     * than joined segments. Renaming the template directory therefore means editing inside these
     * strings as well as the separate "/template" segments used above.
     */
    public static final String TEMPLATE_SOPHOSCONTAINER_SSB_CONFIG_LIST_DOMAINS = CONTENT_PREFIX + "/template/sophoscontainer/configs/ssb/listDomains.xhtml";
    public static final String TEMPLATE_SOPHOSCONTAINER_SSB_CONFIG_SHOW_DOMAIN  = CONTENT_PREFIX + "/template/sophoscontainer/configs/ssb/showDomain.xhtml";
    public static final String TEMPLATE_SOPHOSCONTAINER_SSB_CONFIG_CONFIRM_DIALOGS = CONTENT_PREFIX + "/template/sophoscontainer/configs/ssb/confirmDialogs.xhtml";

    /**
     * App management paths live under /content/appmanagement, with android, winphone and ios
     * subdirectories. This container page sits at the top level as
     * /content/appmanagement/showAppContainer.xhtml.
     */
    public static final String APP_MANAGEMENT_CONTAINER = CONTENT_PREFIX + "/appmanagement" + "/showAppContainer.xhtml";
    public static final String APP_MANAGEMENT_LISTAPPLICATIONS = CONTENT_PREFIX + "/appmanagement" + "/listApplications.xhtml";
    /**
     * Each platform has a file page and a link page in its own subdirectory. This one resolves to
     * /content/appmanagement/android/showAndroidAppFile.xhtml, and the link variant on the next
     * line differs only in the File or Link part of the name.
     */
    public static final String APP_MANAGEMENT_SHOWANDROIDFILE  = CONTENT_PREFIX + "/appmanagement" + "/android" + "/showAndroidAppFile.xhtml";
    public static final String APP_MANAGEMENT_SHOWANDROIDLINK  = CONTENT_PREFIX + "/appmanagement" + "/android" + "/showAndroidAppLink.xhtml";
    public static final String APP_MANAGEMENT_SHOWWINPHONEFILE = CONTENT_PREFIX + "/appmanagement" + "/winphone" + "/showWinPhoneAppFile.xhtml";
    public static final String APP_MANAGEMENT_SHOWWINPHONELINK = CONTENT_PREFIX + "/appmanagement" + "/winphone" + "/showWinPhoneAppLink.xhtml";
    public static final String APP_MANAGEMENT_SHOWIOSFILE      = CONTENT_PREFIX + "/appmanagement" + "/ios" + "/showIosAppFile.xhtml";
    public static final String APP_MANAGEMENT_SHOWIOSLINK      = CONTENT_PREFIX + "/appmanagement" + "/ios" + "/showIosAppLink.xhtml";
    /**
     * Install and uninstall are not split by platform: both resolve directly inside
     * /content/appmanagement, for example /content/appmanagement/installApp.xhtml.
     */
    public static final String APP_MANAGEMENT_INSTALLAPP       = CONTENT_PREFIX + "/appmanagement" + "/installApp.xhtml";
    public static final String APP_MANAGEMENT_UNINSTALLAPP     = CONTENT_PREFIX + "/appmanagement" + "/uninstallApp.xhtml";
    /**
     * Resolves to /content/appmanagement/ios/showIosManagedSettings.xhtml. It is the only ios app
     * management page besides the file and link pages.
     */
    public static final String APP_MANAGEMENT_IOS_MANAGED_SETTINGS = CONTENT_PREFIX + "/appmanagement" + "/ios" + "/showIosManagedSettings.xhtml";

    /**
     * Resolves to /content/audit/showAuditLog.xhtml, and no getter in this class returns it.
     * SETTINGS_SYSTEM_SETUP_TAB_AUDITLOG, by contrast, is returned by two getters.
     */
    public static final String AUDIT_LOG = CONTENT_PREFIX + "/audit/showAuditLog.xhtml";

    /**
     * Resolves to /content/mta/customerManagement.xhtml, one level above
     * CUSTOMER_MANAGEMENT_SHOWCUSTOMER.
     */
    public static final String CUSTOMER_MANAGEMENT_UI_FRAGMENT = CONTENT_PREFIX + "/mta/customerManagement.xhtml";

    /**
     * Resolves to /content/news/news.xhtml, where the directory and the file share a base name.
     */
    public static final String NEWS = CONTENT_PREFIX + "/news/news.xhtml";

    /**
     * Resolves to /content/dashboard/dashboard.xhtml and is returned by getDashboardUiFragment.
     */
    public static final String DASHBOARD_UI_FRAGMENT = CONTENT_PREFIX + "/dashboard/dashboard.xhtml";

    /**
     * Holds /content/devices, but the device constants below repeat the literal "/devices" instead
     * of building on this one. Changing it does not move them, and TEMPLATE_DEVICE_CONFIRM_DIALGS
     * is unaffected too.
     */
    public static final String DEVICE_MANAGEMENT_PREFIX                     = CONTENT_PREFIX + "/devices";
    public static final String DEVICE_MANAGEMENT_LISTDEVICES                = CONTENT_PREFIX + "/devices" + "/listDevices.xhtml";
    public static final String DEVICE_MANAGEMENT_LIST_APPLE_DEP_DEVICES     = CONTENT_PREFIX + "/devices" + "/listAppleDepDevices.xhtml";
    public static final String DEVICE_MANAGEMENT_SHOW_APPLE_DEP_DEVICE      = CONTENT_PREFIX + "/devices" + "/showAppleDepDevice.xhtml";
    /**
     * The per-platform device views share a showDevice subdirectory; this one is
     * /content/devices/showDevice/androidDevice.xhtml. None of the four has a getter in this
     * class.
     */
    public static final String DEVICE_MANAGEMENT_SHOWANDROIDDEVICE          = CONTENT_PREFIX + "/devices" + "/showDevice/androidDevice.xhtml";
    public static final String DEVICE_MANAGEMENT_SHOWIOSDEVICE              = CONTENT_PREFIX + "/devices" + "/showDevice/iosDevice.xhtml";
    public static final String DEVICE_MANAGEMENT_SHOWWINDOWSMOBILEDEVICE    = CONTENT_PREFIX + "/devices" + "/showDevice/windowsMobileDevice.xhtml";
    public static final String DEVICE_MANAGEMENT_SHOWWINDOWSDESKTOPDEVICE   = CONTENT_PREFIX + "/devices" + "/showDevice/windowsDesktopDevice.xhtml";
    /**
     * Resolves to /content/devices/importDevices.xhtml. No getter in this class returns it.
     */
    public static final String DEVICE_MANAGEMENT_IMPORTDEVICES              = CONTENT_PREFIX + "/devices" + "/importDevices.xhtml";
    /**
     * Device groups use their own /content/devicegroups directory, separate from /content/devices.
     * Both list and show have getters.
     */
    public static final String DEVICEGROUP_MANAGEMENT_LISTDEVICEGROUPS      = CONTENT_PREFIX + "/devicegroups" + "/listDeviceGroups.xhtml";
    public static final String DEVICEGROUP_MANAGEMENT_SHOWDEVICEGROUP       = CONTENT_PREFIX + "/devicegroups" + "/showDeviceGroup.xhtml";

    /**
     * Admin users get their own directory, as internal and external users do; this resolves to
     * /content/adminusers/listAdminUsers.xhtml.
     */
    public static final String ADMINUSER_MANAGEMENT_LISTUSERS               = CONTENT_PREFIX + "/adminusers" + "/listAdminUsers.xhtml";
    public static final String ADMINUSER_MANAGEMENT_SHOWUSER                = CONTENT_PREFIX + "/adminusers" + "/showAdminUser.xhtml";

    /**
     * The four app reputation settings pages share /content/settings/appreputation; this one
     * resolves to /content/settings/appreputation/showAppReputation.xhtml. Their getters are the
     * one-line methods near the end of the class.
     */
    public static final String SETTINGS_APP_REPUTATION                      = CONTENT_PREFIX + "/settings" + "/appreputation" + "/showAppReputation.xhtml";
    public static final String SETTINGS_APP_REPUTATION_CONTAINER            = CONTENT_PREFIX + "/settings" + "/appreputation" + "/showAppReputationContainer.xhtml";
    public static final String SETTINGS_APP_REPUTATION_IMPORT               = CONTENT_PREFIX + "/settings" + "/appreputation" + "/showAppReputationImport.xhtml";
    public static final String SETTINGS_APP_REPUTATION_LIST                 = CONTENT_PREFIX + "/settings" + "/appreputation" + "/showAppReputationList.xhtml";
    /**
     * Settings are split into general, ssp and system_setup directories, each holding its own
     * showSettings.xhtml. Only the directory tells them apart: this is
     * /content/settings/general/showSettings.xhtml, while SETTINGS_SSP is
     * /content/settings/ssp/showSettings.xhtml.
     */
    public static final String SETTINGS_GENERAL                             = CONTENT_PREFIX + "/settings" + "/general" + "/showSettings.xhtml";
    /**
     * The general tab paths all sit beside showSettings.xhtml in /content/settings/general; this
     * one is /content/settings/general/showGeneralClientConfig.xhtml.
     */
    public static final String SETTINGS_GENERAL_TAB_GENERAL_CLIENT          = CONTENT_PREFIX + "/settings" + "/general" + "/showGeneralClientConfig.xhtml";
    public static final String SETTINGS_GENERAL_TAB_ANDROID_CLIENT          = CONTENT_PREFIX + "/settings" + "/general" + "/showAndroidClientConfig.xhtml";
    public static final String SETTINGS_GENERAL_TAB_PERSONAL                = CONTENT_PREFIX + "/settings" + "/general" + "/showPersonalSettings.xhtml";
    /**
     * Resolves to /content/settings/general/showChangePassword.xhtml. It is a different file from
     * USER_CHANGE_PASSWORD, which is /content/user/changePassword.xhtml, and each has its own
     * getter.
     */
    public static final String SETTINGS_GENERAL_TAB_CHANGEPWD               = CONTENT_PREFIX + "/settings" + "/general" + "/showChangePassword.xhtml";
    public static final String SETTINGS_GENERAL_TAB_PWDPOLICIES             = CONTENT_PREFIX + "/settings" + "/general" + "/showPasswordPolicies.xhtml";
    public static final String SETTINGS_GENERAL_TAB_IOS_CLIENT              = CONTENT_PREFIX + "/settings" + "/general" + "/showIosClientConfig.xhtml";
    /**
     * The constant says WINPHONE but the file is showWindowsConfig.xhtml. Two getters return it,
     * and EL exposes them as settingsGeneralTabWinPhoneClient and
     * settingsGeneralTabWinphoneClient, two property names that differ only in letter case.
     */
    public static final String SETTINGS_GENERAL_TAB_WINPHONE_CLIENT         = CONTENT_PREFIX + "/settings" + "/general" + "/showWindowsConfig.xhtml";
    public static final String SETTINGS_GENERAL_TAB_EMAIL_SETTINGS          = CONTENT_PREFIX + "/settings" + "/general" + "/showEmailSettings.xhtml";
    public static final String SETTINGS_GENERAL_TAB_TECHNICAL_CONTACT       = CONTENT_PREFIX + "/settings" + "/general" + "/showTechnicalContact.xhtml";
    public static final String SETTINGS_GENERAL_TAB_CUSTOMER_PROPS          = CONTENT_PREFIX + "/settings" + "/general" + "/showCustomerProperties.xhtml";
    public static final String SETTINGS_GENERAL_TAB_DEVICE_PROPS_TEMPLATE   = CONTENT_PREFIX + "/settings" + "/general" + "/showDevicePropertyTemplateConfig.xhtml";
    /**
     * Resolves to /content/settings/ssp/showSettings.xhtml. The SSP tab paths on the following
     * lines live in the same directory.
     */
    public static final String SETTINGS_SSP                                 = CONTENT_PREFIX + "/settings" + "/ssp" + "/showSettings.xhtml";
    public static final String SETTINGS_SSP_TAB_CONFIG                      = CONTENT_PREFIX + "/settings" + "/ssp" + "/showConfiguration.xhtml";
    public static final String SETTINGS_SSP_TAB_AGREEMENT                   = CONTENT_PREFIX + "/settings" + "/ssp" + "/showAgreement.xhtml";
    public static final String SETTINGS_SSP_TAB_POST_INSTALL_TEXT           = CONTENT_PREFIX + "/settings" + "/ssp" + "/showPostInstallText.xhtml";
    public static final String SETTINGS_SSP_TAB_GROUP                       = CONTENT_PREFIX + "/settings" + "/ssp" + "/showGroupSettings.xhtml";
    public static final String SETTINGS_SSP_TAB_WELCOME_EMAIL               = CONTENT_PREFIX + "/settings" + "/ssp" + "/showWelcomeEmail.xhtml";
    /**
     * Resolves to /content/settings/ssp/addSspGroupProvisioningSettings.xhtml. It is grouped as an
     * SSP tab, though its file name begins with add rather than show, and its getter sits well
     * below the other SSP getters.
     */
    public static final String SETTINGS_SSP_TAB_GROUP_ADD_PROVISIONING      = CONTENT_PREFIX + "/settings" + "/ssp" + "/addSspGroupProvisioningSettings.xhtml";
    /**
     * Resolves to /content/settings/system_setup/showSettings.xhtml. This is the only settings
     * directory written with an underscore, so the segment must be copied exactly when adding
     * tabs.
     */
    public static final String SETTINGS_SYSTEM_SETUP                        = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showSettings.xhtml";
    public static final String SETTINGS_SYSTEM_SETUP_TAB_LICENSE            = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showLicenseSettings.xhtml";
    public static final String SETTINGS_SYSTEM_SETUP_TAB_APNS               = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showAPNSSettings.xhtml";
    public static final String SETTINGS_SYSTEM_SETUP_TAB_AIRPLAY            = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showAirplaySettings.xhtml";
    public static final String SETTINGS_SYSTEM_SETUP_TAB_VPP   	            = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showVPPSettings.xhtml";
    public static final String SETTINGS_SYSTEM_SETUP_TAB_BES                = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showBESSettings.xhtml";
    public static final String SETTINGS_SYSTEM_SETUP_TAB_SCEP               = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showSCEPSettings.xhtml";
    /**
     * The constant ends in USER, yet the file is the LDAP configuration page:
     * /content/settings/system_setup/showLdapConfig.xhtml.
     */
    public static final String SETTINGS_SYSTEM_SETUP_TAB_USER               = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showLdapConfig.xhtml";
    public static final String SETTINGS_SYSTEM_SETUP_TAB_REAP               = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showRemoteEasSettings.xhtml";
    public static final String SETTINGS_SYSTEM_SETUP_TAB_NAC                = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showNACSettings.xhtml";
    public static final String SETTINGS_SYSTEM_SETUP_TAB_SMTP               = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showSMTPSettings.xhtml";
    public static final String SETTINGS_SYSTEM_SETUP_TAB_KNOX               = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showSamsungKnoxLicenseSettings.xhtml";
    public static final String SETTINGS_SYSTEM_SETUP_TAB_PROXY              = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showProxySettings.xhtml";
    public static final String SETTINGS_SYSTEM_SETUP_TAB_ACCESS             = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showAccessWhitelistSettings.xhtml";
    public static final String SETTINGS_SYSTEM_SETUP_TAB_FILEUPLOADSIZE     = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showFileUploadSizeSettings.xhtml";
    /**
     * Two getters return this path, getSettingsSystemSetupTabAuditlog and
     * getSettingsSystemSetupTabAuditLog. EL sees them as the separate properties
     * settingsSystemSetupTabAuditlog and settingsSystemSetupTabAuditLog, both giving
     * /content/settings/system_setup/showAuditLogSettings.xhtml.
     */
    public static final String SETTINGS_SYSTEM_SETUP_TAB_AUDITLOG           = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showAuditLogSettings.xhtml";
    /**
     * Resolves to /content/settings/system_setup/showSSLCertificateSettings.xhtml. Its getter is
     * the one-line method without a doc comment, and its EL name is
     * settingsSystemSetupTabSSLCertificates.
     */
    public static final String SETTINGS_SYSTEM_SETUP_TAB_SSLCERTS           = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showSSLCertificateSettings.xhtml";
    public static final String SETTINGS_SYSTEM_SETUP_TAB_SGN                = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showSGNSettings.xhtml";
    public static final String SETTINGS_SYSTEM_SETUP_TAB_SYSTEM_MESSAGES    = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showSystemMessagesSettings.xhtml";
    /**
     * The two DEP tabs end the system_setup list. Their getters are multi-line methods placed near
     * the end of the class.
     */
    public static final String SETTINGS_SYSTEM_SETUP_TAB_APPLE_DEP              = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showAppleDEPSettings.xhtml";
    public static final String SETTINGS_SYSTEM_SETUP_TAB_APPLE_DEP_PROFILES     = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showAppleDEPProfilesSettings.xhtml";

    /**
     * Profile paths follow the pattern CONTENT_PREFIX, then /profiles/ plus a platform directory,
     * then an optional /configs, then the file. This one is
     * /content/profiles/ios/listProfiles.xhtml, and the wide padding is alignment only.
     */
    public static final String PROFILE_MANAGEMENT_LISTIOSPROFILE                                                    = CONTENT_PREFIX + "/profiles/ios"           + "/listProfiles.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWIOSPROFILE                                                    = CONTENT_PREFIX + "/profiles/ios"           + "/showProfile.xhtml";
    /**
     * Resolves to /content/profiles/ios/showProfileContainer.xhtml. The android, winphone and
     * windesktop directories each hold a file of the same name with its own constant.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSPROFILE_CONTAINER                                          = CONTENT_PREFIX + "/profiles/ios"           + "/showProfileContainer.xhtml";
    /**
     * Resolves to /content/profiles/ios/showImportProfile.xhtml. No other platform has an
     * import-profile constant.
     */
    public static final String PROFILE_MANAGEMENT_IMPORTIOSPROFILE                                                  = CONTENT_PREFIX + "/profiles/ios"           + "/showImportProfile.xhtml";
    /**
     * Config pages add a /configs segment, giving
     * /content/profiles/ios/configs/generalConfig.xhtml. The name generalConfig.xhtml recurs in
     * every platform's configs directory and in the smsec and both container configs directories.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION                                              = CONTENT_PREFIX + "/profiles/ios"           + "/configs"         + "/generalConfig.xhtml";
    /**
     * code.xhtml exists under the ios, android, winphone and windesktop configs directories. Only
     * the platform segment keeps these four constants apart.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_CODE                                         = CONTENT_PREFIX + "/profiles/ios"           + "/configs"         + "/code.xhtml";
    /**
     * Resolves to /content/profiles/ios/configs/eas.xhtml; eas.xhtml also appears under android,
     * winphone and windesktop configs. The uneven padding changes nothing in the value.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_EAS                                        = CONTENT_PREFIX + "/profiles/ios"           + "/configs"         + "/eas.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_RESTRICTIONS                                 = CONTENT_PREFIX + "/profiles/ios"           + "/configs"         + "/restrictions.xhtml";
    /**
     * Most iOS config file names are all lower case, such as extendedconfig.xhtml here and
     * webcontentfiltertype.xhtml below, whereas android's use camel case like rootCert.xhtml. Keep
     * to the exact spelling when referencing them.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_EXTENDED_CONFIG                              = CONTENT_PREFIX + "/profiles/ios"           + "/configs"         + "/extendedconfig.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WIFI                                         = CONTENT_PREFIX + "/profiles/ios"           + "/configs"         + "/wifi.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_VPN                                          = CONTENT_PREFIX + "/profiles/ios"           + "/configs"         + "/vpn.xhtml";
    /**
     * Resolves to /content/profiles/ios/configs/vpncustomssldata.xhtml. Its getter sits among the
     * template getters rather than beside the other VPN getters.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_VPN_CUSTOM_SSL_DATA                          = CONTENT_PREFIX + "/profiles/ios"           + "/configs"         + "/vpncustomssldata.xhtml";
    /**
     * Resolves to /content/profiles/ios/configs/perappvpn.xhtml, a separate file from vpn.xhtml on
     * the line above.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_PER_APP_VPN                                  = CONTENT_PREFIX + "/profiles/ios"           + "/configs"         + "/perappvpn.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SINGLE_SIGN_ON                               = CONTENT_PREFIX + "/profiles/ios"           + "/configs"         + "/singlesignon.xhtml";
    /**
     * The two SINGLE_SIGN_ON variants extend singlesignon in the file name. This one is
     * singlesignonurlprefix.xhtml, although the constant and its getter end in just PREFIX.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SINGLE_SIGN_ON_PREFIX                        = CONTENT_PREFIX + "/profiles/ios"           + "/configs"         + "/singlesignonurlprefix.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SINGLE_SIGN_ON_IDENTIFIER                    = CONTENT_PREFIX + "/profiles/ios"           + "/configs"         + "/singlesignonidentifier.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_APP_LOCK                                     = CONTENT_PREFIX + "/profiles/ios"           + "/configs"         + "/applock.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCLIP                                      = CONTENT_PREFIX + "/profiles/ios"           + "/configs"         + "/webclip.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_APN                                          = CONTENT_PREFIX + "/profiles/ios"           + "/configs"         + "/apn.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_CELLULAR                                     = CONTENT_PREFIX + "/profiles/ios"           + "/configs"         + "/cellular.xhtml";
    /**
     * The web content filter group is six pages in ios/configs: the base
     * webcontentfiltertype.xhtml, blacklist and whitelisted bookmarks pages each with a URL
     * variant, and a blacklist import page.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCONTENT_FILTER                            = CONTENT_PREFIX + "/profiles/ios"           + "/configs"         + "/webcontentfiltertype.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCONTENT_FILTER_BLACKLIST                  = CONTENT_PREFIX + "/profiles/ios"           + "/configs"         + "/webcontentfilterblacklist.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCONTENT_FILTER_BLACKLIST_IMPORT           = CONTENT_PREFIX + "/profiles/ios"           + "/configs"         + "/webcontentfilterblacklistimport.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCONTENT_FILTER_WHITELISTED_BOOKMARKS      = CONTENT_PREFIX + "/profiles/ios"           + "/configs"         + "/webcontentfilterwhitelistedbookmarks.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCONTENT_FILTER_BLACKLIST_URL              = CONTENT_PREFIX + "/profiles/ios"           + "/configs"         + "/webcontentfilterblacklisturl.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCONTENT_FILTER_WHITELISTED_BOOKMARKS_URL  = CONTENT_PREFIX + "/profiles/ios"           + "/configs"         + "/webcontentfilterwhitelistedbookmarksurl.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_GLOBAL_PROXY                                 = CONTENT_PREFIX + "/profiles/ios"           + "/configs"         + "/globalproxy.xhtml";
    /**
     * iOS names its certificate pages clientcert.xhtml and rootcert.xhtml in lower case. Android,
     * winphone and windesktop use camel-case rootCert (android also clientCert), and the container
     * configs directories use clientCertificate and rootCertificate.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_CLIENT_CERTIFICATE                           = CONTENT_PREFIX + "/profiles/ios"           + "/configs"         + "/clientcert.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_ROOT_CERTIFICATE                             = CONTENT_PREFIX + "/profiles/ios"           + "/configs"         + "/rootcert.xhtml";
    /**
     * scep.xhtml recurs under the ios, android and winphone configs and under both container
     * configs directories, while windesktop has none. getSettingsSystemSetupTabScep returns a
     * different, system setup page.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SCEP                                         = CONTENT_PREFIX + "/profiles/ios"           + "/configs"         + "/scep.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_MANAGED_DOMAINS                              = CONTENT_PREFIX + "/profiles/ios"           + "/configs"         + "/manageddomains.xhtml";
    /**
     * Transfer and uninstall pages sit directly in /content/profiles/ios, outside configs. Two
     * getters return this path: getProfileManagementTransferprofile and
     * getProfileManagementIostransferprofile.
     */
    public static final String PROFILE_MANAGEMENT_IOSTRANSFERPROFILE                                                = CONTENT_PREFIX + "/profiles/ios"           + "/transferProfile.xhtml";
    public static final String PROFILE_MANAGEMENT_UNINSTALLIOSPROFILE                                               = CONTENT_PREFIX + "/profiles/ios"           + "/uninstallProfile.xhtml";
    /**
     * Resolves to /content/profiles/ios/configs/calDav.xhtml. calDav, cardDav and
     * networkUsageRules use camel case, unlike most iOS config names above them, while imap.xhtml
     * stays lower case.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_CALDAV                                       = CONTENT_PREFIX + "/profiles/ios"           + "/configs"         + "/calDav.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_CARDDAV                                      = CONTENT_PREFIX + "/profiles/ios"           + "/configs"         + "/cardDav.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_IMAP                                         = CONTENT_PREFIX + "/profiles/ios"           + "/configs"         + "/imap.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_NETWORK_USAGE_RULES                          = CONTENT_PREFIX + "/profiles/ios"           + "/configs"         + "/networkUsageRules.xhtml";

    /**
     * The iOS container profile pages sit in their own subdirectory of /content/profiles/ios, with
     * a configs directory below it. Every file name here repeats in the android counterpart, so
     * each pair of constants differs only in the ios or android segment.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSPROFILE_SOPHOSCONTAINER                                    = CONTENT_PREFIX + "/profiles/ios/sophoscontainer"         + "/showDalvavioContainerProfile.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWIOSPROFILE_SOPHOSCONTAINER_CONTAINER                          = CONTENT_PREFIX + "/profiles/ios/sophoscontainer"         + "/showDalvavioContainerProfileContainer.xhtml";
    /**
     * generalConfig.xhtml again, this time in the container's configs directory under ios. The
     * next constant, ending GENERAL, names containerGeneralConfig.xhtml, a different file in the
     * same directory.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER                               = CONTENT_PREFIX + "/profiles/ios/sophoscontainer" + "/configs" + "/generalConfig.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_GENERAL                      = CONTENT_PREFIX + "/profiles/ios/sophoscontainer" + "/configs" + "/containerGeneralConfig.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_SSE_POLICY                   = CONTENT_PREFIX + "/profiles/ios/sophoscontainer" + "/configs" + "/ssePolicy.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_SSW_POLICY                   = CONTENT_PREFIX + "/profiles/ios/sophoscontainer" + "/configs" + "/sswPolicy.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_SSB_CONFIG                   = CONTENT_PREFIX + "/profiles/ios/sophoscontainer" + "/configs" + "/ssbConfig.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_CLIENT_CERT                  = CONTENT_PREFIX + "/profiles/ios/sophoscontainer" + "/configs" + "/clientCertificate.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_ROOT_CERT                    = CONTENT_PREFIX + "/profiles/ios/sophoscontainer" + "/configs" + "/rootCertificate.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_SCEP                         = CONTENT_PREFIX + "/profiles/ios/sophoscontainer" + "/configs" + "/scep.xhtml";

    /**
     * Android profile pages mirror the iOS layout: /content/profiles/android/listProfiles.xhtml
     * for the list, then showProfile, showProfileContainer and a configs directory.
     */
    public static final String PROFILE_MANAGEMENT_LISTANDROIDPROFILE                                                = CONTENT_PREFIX + "/profiles/android"       + "/listProfiles.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDPROFILE                                                = CONTENT_PREFIX + "/profiles/android"       + "/showProfile.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_CONTAINER                                      = CONTENT_PREFIX + "/profiles/android"       + "/showProfileContainer.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION                                          = CONTENT_PREFIX + "/profiles/android"       + "/configs"         + "/generalConfig.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_CODE                                     = CONTENT_PREFIX + "/profiles/android"       + "/configs"         + "/code.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_RESTRICTIONS                             = CONTENT_PREFIX + "/profiles/android"       + "/configs"         + "/restrictions.xhtml";
    /**
     * Resolves to /content/profiles/android/configs/premiumRestrictions.xhtml, a separate file
     * from restrictions.xhtml in the same directory.
     */
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_PREMIUMRESTRICTIONS                      = CONTENT_PREFIX + "/profiles/android"       + "/configs"         + "/premiumRestrictions.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_APPPROTECTION                            = CONTENT_PREFIX + "/profiles/android"       + "/configs"         + "/appProtection.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_APPCONTROL                               = CONTENT_PREFIX + "/profiles/android"       + "/configs"         + "/appControl.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_EAS                                      = CONTENT_PREFIX + "/profiles/android"       + "/configs"         + "/eas.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_WIFI                                     = CONTENT_PREFIX + "/profiles/android"       + "/configs"         + "/wifi.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_VPN                                      = CONTENT_PREFIX + "/profiles/android"       + "/configs"         + "/vpn.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_ROOTCERT                                 = CONTENT_PREFIX + "/profiles/android"       + "/configs"         + "/rootCert.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_CLIENTCERT                               = CONTENT_PREFIX + "/profiles/android"       + "/configs"         + "/clientCert.xhtml";
    /**
     * Resolves to /content/profiles/android/configs/smencPolicy.xhtml. It lives in the plain
     * android configs directory, not in android/smsec.
     */
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SMENC_POLICY                             = CONTENT_PREFIX + "/profiles/android"       + "/configs"         + "/smencPolicy.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SCEP                                     = CONTENT_PREFIX + "/profiles/android"       + "/configs"         + "/scep.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_APN                                      = CONTENT_PREFIX + "/profiles/android"       + "/configs"         + "/apn.xhtml";
    /**
     * Resolves to /content/profiles/android/configs/kioskMode.xhtml. Its getter sits near the end
     * of the class, next to the android APN getter.
     */
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_KIOSK_MODE                               = CONTENT_PREFIX + "/profiles/android"       + "/configs"         + "/kioskMode.xhtml";
    /**
     * The android transfer and uninstall pages, like the iOS pair, sit directly in
     * /content/profiles/android rather than in configs.
     */
    public static final String PROFILE_MANAGEMENT_ANDROIDTRANSFERPROFILE                                            = CONTENT_PREFIX + "/profiles/android"       + "/transferProfile.xhtml";
    public static final String PROFILE_MANAGEMENT_UNINSTALLANDROIDPROFILE                                           = CONTENT_PREFIX + "/profiles/android"       + "/uninstallProfile.xhtml";

    /**
     * The smsec group nests under android as /content/profiles/android/smsec, with its own show,
     * container and configs pages. Its general config is
     * /content/profiles/android/smsec/configs/generalConfig.xhtml.
     */
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_SMSEC                                          = CONTENT_PREFIX + "/profiles/android/smsec" + "/showSmSecProfile.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_SMSEC_CONTAINER                                = CONTENT_PREFIX + "/profiles/android/smsec" + "/showSmSecProfileContainer.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SMSEC                                    = CONTENT_PREFIX + "/profiles/android/smsec" + "/configs" + "/generalConfig.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SMSEC_SCANNER_POLICY                     = CONTENT_PREFIX + "/profiles/android/smsec" + "/configs" + "/smsecScannerPolicy.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SMSEC_WEBFILTERING_POLICY                = CONTENT_PREFIX + "/profiles/android/smsec" + "/configs" + "/smsecWebfilteringPolicy.xhtml";

    /**
     * The android counterpart of the iOS container group uses identical file names, with android
     * in place of ios in the directory.
     */
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_SOPHOSCONTAINER                                = CONTENT_PREFIX + "/profiles/android/sophoscontainer"         + "/showDalvavioContainerProfile.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_SOPHOSCONTAINER_CONTAINER                      = CONTENT_PREFIX + "/profiles/android/sophoscontainer"         + "/showDalvavioContainerProfileContainer.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER                           = CONTENT_PREFIX + "/profiles/android/sophoscontainer" + "/configs" + "/generalConfig.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_GENERAL                  = CONTENT_PREFIX + "/profiles/android/sophoscontainer" + "/configs" + "/containerGeneralConfig.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_SSE_POLICY               = CONTENT_PREFIX + "/profiles/android/sophoscontainer" + "/configs" + "/ssePolicy.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_SSW_POLICY               = CONTENT_PREFIX + "/profiles/android/sophoscontainer" + "/configs" + "/sswPolicy.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_SSB_CONFIG               = CONTENT_PREFIX + "/profiles/android/sophoscontainer" + "/configs" + "/ssbConfig.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_CLIENT_CERT              = CONTENT_PREFIX + "/profiles/android/sophoscontainer" + "/configs" + "/clientCertificate.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_ROOT_CERT                = CONTENT_PREFIX + "/profiles/android/sophoscontainer" + "/configs" + "/rootCertificate.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_SCEP                     = CONTENT_PREFIX + "/profiles/android/sophoscontainer" + "/configs" + "/scep.xhtml";

    /**
     * Winphone profiles use /content/profiles/winphone. Unlike ios and android there is no
     * uninstall constant, and the transfer page's constant says ASSIGN.
     */
    public static final String PROFILE_MANAGEMENT_LISTWINPHONEPROFILE                                               = CONTENT_PREFIX + "/profiles/winphone"      + "/listProfiles.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWWINPHONEPROFILE                                               = CONTENT_PREFIX + "/profiles/winphone"      + "/showProfile.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWWINPHONEPROFILE_CONTAINER                                     = CONTENT_PREFIX + "/profiles/winphone"      + "/showProfileContainer.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION                                         = CONTENT_PREFIX + "/profiles/winphone"      + "/configs"         + "/generalConfig.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_CODE                                    = CONTENT_PREFIX + "/profiles/winphone"      + "/configs"         + "/code.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_RESTRICTIONS                            = CONTENT_PREFIX + "/profiles/winphone"      + "/configs"         + "/restrictions.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_EAS                                     = CONTENT_PREFIX + "/profiles/winphone"      + "/configs"         + "/eas.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_ROOTCERT                                = CONTENT_PREFIX + "/profiles/winphone"      + "/configs"         + "/rootCert.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_SCEP                                    = CONTENT_PREFIX + "/profiles/winphone"      + "/configs"         + "/scep.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_WIFI                                    = CONTENT_PREFIX + "/profiles/winphone"      + "/configs"         + "/wifi.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_APP_RESTRICTIONS                        = CONTENT_PREFIX + "/profiles/winphone"      + "/configs"         + "/appRestrictions.xhtml";
    /**
     * The constant and its getter say assign, but the file is
     * /content/profiles/winphone/transferProfile.xhtml. Its getter has no doc comment.
     */
    public static final String PROFILE_MANAGEMENT_WINPHONEASSIGNPROFILE                                             = CONTENT_PREFIX + "/profiles/winphone"      + "/transferProfile.xhtml";

    /**
     * Windesktop profiles use /content/profiles/windesktop and have the smallest config set:
     * generalConfig, code, restrictions, rootCert, wifi and eas.
     */
    public static final String PROFILE_MANAGEMENT_LISTWINDESKTOPPROFILE                                             = CONTENT_PREFIX + "/profiles/windesktop"    + "/listProfiles.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWWINDESKTOPPROFILE                                             = CONTENT_PREFIX + "/profiles/windesktop"    + "/showProfile.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWWINDESKTOPPROFILE_CONTAINER                                   = CONTENT_PREFIX + "/profiles/windesktop"    + "/showProfileContainer.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION                                       = CONTENT_PREFIX + "/profiles/windesktop"    + "/configs"         + "/generalConfig.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_CODE                                  = CONTENT_PREFIX + "/profiles/windesktop"    + "/configs"         + "/code.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_RESTRICTIONS                          = CONTENT_PREFIX + "/profiles/windesktop"    + "/configs"         + "/restrictions.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_ROOTCERT                              = CONTENT_PREFIX + "/profiles/windesktop"    + "/configs"         + "/rootCert.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_WIFI                                  = CONTENT_PREFIX + "/profiles/windesktop"    + "/configs"         + "/wifi.xhtml";
    public static final String PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_EAS                                   = CONTENT_PREFIX + "/profiles/windesktop"    + "/configs"         + "/eas.xhtml";
    /**
     * As with winphone, the constant is named ASSIGN but resolves to
     * /content/profiles/windesktop/transferProfile.xhtml.
     */
    public static final String PROFILE_MANAGEMENT_WINDESKTOPASSIGNPROFILE                                           = CONTENT_PREFIX + "/profiles/windesktop"    + "/transferProfile.xhtml";

    /**
     * Task view pages live under /content/taskview: this main view, history and archive. All three
     * have getters.
     */
    public static final String TASKVIEW                                                                             = CONTENT_PREFIX + "/taskview"           + "/taskview.xhtml";
    public static final String TASKVIEW_SHOWHISTORY                                                                 = CONTENT_PREFIX + "/taskview"           + "/showHistory.xhtml";
    public static final String TASKVIEW_SHOWARCHIVE                                                                 = CONTENT_PREFIX + "/taskview"           + "/showArchive.xhtml";

    /**
     * Compliance pages share /content/compliance. The four settings pages below differ only by a
     * platform suffix in the file name, for example complianceSettingsIos.xhtml.
     */
    public static final String COMPLIANCE_CRITERIASETCONTAINER                                                      = CONTENT_PREFIX + "/compliance" + "/showComplianceCriteriaSetContainer.xhtml";
    public static final String COMPLIANCE_LISTCRITERIASETS                                                          = CONTENT_PREFIX + "/compliance" + "/listComplianceCriteriaSets.xhtml";
    public static final String COMPLIANCE_SHOWCRITERIASET                                                           = CONTENT_PREFIX + "/compliance" + "/showComplianceCriteriaSet.xhtml";
    public static final String COMPLIANCE_SETTINGS_ANDROID                                                          = CONTENT_PREFIX + "/compliance" + "/complianceSettingsAndroid.xhtml";
    public static final String COMPLIANCE_SETTINGS_IOS                                                              = CONTENT_PREFIX + "/compliance" + "/complianceSettingsIos.xhtml";
    public static final String COMPLIANCE_SETTINGS_WINPHONE                                                         = CONTENT_PREFIX + "/compliance" + "/complianceSettingsWinPhone.xhtml";
    public static final String COMPLIANCE_SETTINGS_WINDESKTOP                                                       = CONTENT_PREFIX + "/compliance" + "/complianceSettingsWinDesktop.xhtml";

    /**
     * Internal users and groups share /content/internalusers, for example
     * /content/internalusers/listInternalUsers.xhtml, and each of the five paths has a getter.
     */
    public static final String INTERNALUSER_MANAGEMENT_LISTUSERS                                                    = CONTENT_PREFIX + "/internalusers"      + "/listInternalUsers.xhtml";
    public static final String INTERNALUSER_MANAGEMENT_SHOWUSER                                                     = CONTENT_PREFIX + "/internalusers"      + "/showInternalUser.xhtml";
    public static final String INTERNALUSER_MANAGEMENT_LISTGROUPS                                                   = CONTENT_PREFIX + "/internalusers"      + "/listInternalGroups.xhtml";
    public static final String INTERNALUSER_MANAGEMENT_SHOWGROUP                                                    = CONTENT_PREFIX + "/internalusers"      + "/showInternalGroup.xhtml";
    public static final String INTERNALUSER_MANAGEMENT_IMPORTUSERS                                                  = CONTENT_PREFIX + "/internalusers"      + "/importInternalUsers.xhtml";

    /**
     * External users have only list and show paths, both under /content/externalusers.
     */
    public static final String EXTERNALUSER_MANAGEMENT_LISTUSERS                                                    = CONTENT_PREFIX + "/externalusers"      + "/listExternalUsers.xhtml";
    public static final String EXTERNALUSER_MANAGEMENT_SHOWUSER                                                     = CONTENT_PREFIX + "/externalusers"      + "/showExternalUser.xhtml";

    public static final String SETTINGS_CLIENT_PACKAGES = "";

    /**
     * Resolves to /content/user/changePassword.xhtml. It is separate from the general settings
     * change-password tab, which has its own constant and getter.
     */
    public static final String USER_CHANGE_PASSWORD = CONTENT_PREFIX + "/user" + "/changePassword.xhtml";

    /**
     * Resolves to /content/health/showHealth.xhtml. HEALTH, ABOUT and REPORTS all have getters
     * without doc comments further down.
     */
    public static final String HEALTH = CONTENT_PREFIX + "/health/showHealth.xhtml";

    /**
     * Sits directly in /content, like index.xhtml: /content/about.xhtml.
     */
    public static final String ABOUT = CONTENT_PREFIX + "/about.xhtml";

    /**
     * Resolves to /content/reports/listReports.xhtml. REPORT_LINK_OVERLAY_XLSX_CSV lives in the
     * same directory.
     */
    public static final String REPORTS = CONTENT_PREFIX + "/reports/listReports.xhtml";

    /**
     * Not a view path but a format pattern with one %s slot after the q= parameter. For example,
     * formatting it with "1.5,2.5" puts that text after q=. Being private, it is reachable only
     * through the static getGoogleMapsUrl.
     */
    private static final String GOOGLE_MAPS_URL = "http://www.google.com/maps?q=%s";

    /**
     * Task bundle paths live under /content/taskbundle (list, show and transfer), and each has a
     * getter.
     */
    public static final String TASKBUNDLE_LIST                                                                      = CONTENT_PREFIX + "/taskbundle" + "/listTaskBundles.xhtml";
    public static final String TASKBUNDLE_SHOW                                                                      = CONTENT_PREFIX + "/taskbundle" + "/showTaskBundle.xhtml";
    public static final String TASKBUNDLE_TRANSFER                                                                  = CONTENT_PREFIX + "/taskbundle" + "/transferTaskBundle.xhtml";

    /**
     * Managed documents have list and show paths in /content/manageddocuments.
     */
    public static final String MANAGED_DOCUMENT_LIST                                                                = CONTENT_PREFIX + "/manageddocuments" + "/listManagedDocuments.xhtml";
    public static final String MANAGED_DOCUMENT_SHOW                                                                = CONTENT_PREFIX + "/manageddocuments" + "/showManagedDocument.xhtml";

    /**
     * Declared final static instead of static final, and the modifier order has no effect. It
     * resolves to /content/enrollmentwizard/deviceEnrollmentWizard.xhtml.
     */
    public final static String DEVICE_ENROLLMENT_WIZARD = CONTENT_PREFIX + "/enrollmentwizard" + "/deviceEnrollmentWizard.xhtml";

    /**
     * Resolves to /content/reports/reportLinkTemplate.xhtml, beside listReports.xhtml.
     */
    public static final String REPORT_LINK_OVERLAY_XLSX_CSV = CONTENT_PREFIX + "/reports" + "/reportLinkTemplate.xhtml";

    /**
     * returns the JSF page for login in
     *
     * @return "/admin/content/index.xhtml"
     */
    public String getLogin() {
        // The documented result is ADMIN_PREFIX followed by HOME, because LOGIN copies HOME. This
        // is the only getter that adds ADMIN_PREFIX, so pages.login and pages.home differ exactly
        // by that leading /admin.
        return Pages.ADMIN_PREFIX + Pages.LOGIN;
    }

    /**
     * @return the value of {@link #SETTINGS_GENERAL_TAB_PERSONAL}
     */
    public String getSettingsGeneralTabPersonal() {
      // EL reaches this as pages.settingsGeneralTabPersonal. The bean name comes from @Named and
      // the property name from the getter with get removed and its first letter lowered. The value
      // is /content/settings/general/showPersonalSettings.xhtml.
      return SETTINGS_GENERAL_TAB_PERSONAL;
    }

    /**
     * @return the value of {@link #SETTINGS_GENERAL_TAB_CHANGEPWD}
     */
    public String getSettingsGeneralTabChangepwd() {
      // Returns /content/settings/general/showChangePassword.xhtml. It is not the
      // /content/user/changePassword.xhtml that getUserChangePassword returns.
      return SETTINGS_GENERAL_TAB_CHANGEPWD;
    }

    /**
     * @return the value of {@link #SETTINGS_GENERAL_TAB_PWDPOLICIES}
     */
    public String getSettingsGeneralTabPwdpolicies() {
      return SETTINGS_GENERAL_TAB_PWDPOLICIES;
    }

    /**
     * @return the value of {@link #USER_CHANGE_PASSWORD}
     */
    public String getUserChangePassword() {
      // Returns /content/user/changePassword.xhtml, outside the settings directories.
      return USER_CHANGE_PASSWORD;
    }

    /**
     * @return the value of {@link #SETTINGS_SSP}
     */
    public String getSettingsSsp() {
      // Returns /content/settings/ssp/showSettings.xhtml. The five SSP tab getters after it return
      // files in the same directory; the provisioning tab getter comes later.
      return SETTINGS_SSP;
    }

    /**
     * @return the value of {@link #SETTINGS_SSP_TAB_CONFIG}
     */
    public String getSettingsSspTabConfig() {
      return SETTINGS_SSP_TAB_CONFIG;
    }

    /**
     * @return the value of {@link #SETTINGS_SSP_TAB_AGREEMENT}
     */
    public String getSettingsSspTabAgreement() {
      return SETTINGS_SSP_TAB_AGREEMENT;
    }

    /**
     * @return the value of {@link #SETTINGS_SSP_TAB_POST_INSTALL_TEXT}
     */
    public String getSettingsSspTabPostInstallText() {
      return SETTINGS_SSP_TAB_POST_INSTALL_TEXT;
    }

    /**
     * @return the value of {@link #SETTINGS_SSP_TAB_GROUP}
     */
    public String getSettingsSspTabGroup() {
      return SETTINGS_SSP_TAB_GROUP;
    }

    /**
     * @return the value of {@link #SETTINGS_SSP_TAB_WELCOME_EMAIL}
     */
    public String getSettingsSspTabWelcomeEmail() {
      return SETTINGS_SSP_TAB_WELCOME_EMAIL;
    }

    /**
     * @return the value of {@link #SETTINGS_GENERAL_TAB_IOS_CLIENT}
     */
    public String getSettingsGeneralTabIosClient() {
      // Returns /content/settings/general/showIosClientConfig.xhtml. The android getter below
      // returns showAndroidClientConfig.xhtml in the same directory.
      return SETTINGS_GENERAL_TAB_IOS_CLIENT;
    }

    /**
     * @return the value of {@link #SETTINGS_GENERAL_TAB_ANDROID_CLIENT}
     */
    public String getSettingsGeneralTabAndroidClient() {
      return SETTINGS_GENERAL_TAB_ANDROID_CLIENT;
    }

    /**
     * @return the value of {@link #SETTINGS_GENERAL_TAB_WINPHONE_CLIENT}
     */
    public String getSettingsGeneralTabWinPhoneClient() {
        // One of two getters for the winphone client tab. EL maps this one to
        // settingsGeneralTabWinPhoneClient; both return showWindowsConfig.xhtml, so deleting
        // either breaks only expressions that use its exact spelling.
        return SETTINGS_GENERAL_TAB_WINPHONE_CLIENT;
    }

    /**
     * @return the value of {@link #SETTINGS_GENERAL_TAB_EMAIL_SETTINGS}
     */
    public String getSettingsGeneralTabEmailSettings() {
        // Returns /content/settings/general/showEmailSettings.xhtml, a general tab distinct from
        // the system setup SMTP tab.
        return SETTINGS_GENERAL_TAB_EMAIL_SETTINGS;
    }

    /**
     * @return the value of {@link #SETTINGS_GENERAL_TAB_TECHNICAL_CONTACT}
     */
    public String getSettingsGeneralTabTechnicalContact() {
        return SETTINGS_GENERAL_TAB_TECHNICAL_CONTACT;
    }

    /**
     * @return the value of {@link #SETTINGS_SYSTEM_SETUP}
     */
    public String getSettingsSystemSetup() {
      // Returns /content/settings/system_setup/showSettings.xhtml. The tab getters that follow
      // return siblings in that directory.
      return SETTINGS_SYSTEM_SETUP;
    }

    /**
     * @return the value of {@link #SETTINGS_SYSTEM_SETUP_TAB_LICENSE}
     */
    public String getSettingsSystemSetupTabLicense() {
      return SETTINGS_SYSTEM_SETUP_TAB_LICENSE;
    }

    /**
     * @return the value of {@link #SETTINGS_SYSTEM_SETUP_TAB_APNS}
     */
    public String getSettingsSystemSetupTabApns() {
      return SETTINGS_SYSTEM_SETUP_TAB_APNS;
    }

    /**
     * @return the value of {@link #SETTINGS_SYSTEM_SETUP_TAB_AIRPLAY}
     */
    public String getSettingsSystemSetupTabAirplay() {
      return SETTINGS_SYSTEM_SETUP_TAB_AIRPLAY;
    }

    /**
     * @return the value of {@link #SETTINGS_SYSTEM_SETUP_TAB_BES}
     */
    public String getSettingsSystemSetupTabBes() {
      return SETTINGS_SYSTEM_SETUP_TAB_BES;
    }

    /**
     * @return the value of {@link #SETTINGS_SYSTEM_SETUP_TAB_SCEP}
     */
    public String getSettingsSystemSetupTabScep() {
      return SETTINGS_SYSTEM_SETUP_TAB_SCEP;
    }

    /**
     * @return the value of {@link #SETTINGS_SYSTEM_SETUP_TAB_USER}
     */
    public String getSettingsSystemSetupTabUser() {
      // The name says User, but the value is the LDAP configuration tab,
      // /content/settings/system_setup/showLdapConfig.xhtml.
      return SETTINGS_SYSTEM_SETUP_TAB_USER;
    }

    /**
     * @return the value of {@link #SETTINGS_SYSTEM_SETUP_TAB_REAP}
     */
    public String getSettingsSystemSetupTabReap() {
      return SETTINGS_SYSTEM_SETUP_TAB_REAP;
    }

    /**
     * @return the value of {@link #SETTINGS_SYSTEM_SETUP_TAB_NAC}
     */
    public String getSettingsSystemSetupTabNac() {
      return SETTINGS_SYSTEM_SETUP_TAB_NAC;
    }

    /**
     * Written on one line without a doc comment. EL lowers only the first letter after get, so the
     * property is settingsSystemSetupTabSSLCertificates with SSL still in capitals.
     */
    public String getSettingsSystemSetupTabSSLCertificates() { return SETTINGS_SYSTEM_SETUP_TAB_SSLCERTS; }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSPROFILE}
     */
    public String getProfileManagementShowiosprofile() {
      // Returns /content/profiles/ios/showProfile.xhtml. The android, winphone and windesktop
      // show-profile getters return the file of the same name in their own directories.
      return PROFILE_MANAGEMENT_SHOWIOSPROFILE;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION}
     */
    public String getProfileManagementShowiosconfiguration() {
      // Returns /content/profiles/ios/configs/generalConfig.xhtml, the iOS copy of a file name
      // shared by every configs directory.
      return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_CODE}
     */
    public String getProfileManagementShowiosconfigurationCode() {
      return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_CODE;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_EAS}
     */
    public String getProfileManagementShowiosconfigurationEas() {
      // Returns /content/profiles/ios/configs/eas.xhtml, not the android, winphone or windesktop
      // eas.xhtml.
      return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_EAS;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWANDROIDPROFILE}
     */
    public String getProfileManagementShowandroidprofile() {
      // Returns /content/profiles/android/showProfile.xhtml.
      return PROFILE_MANAGEMENT_SHOWANDROIDPROFILE;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION}
     */
    public String getProfileManagementShowandroidconfiguration() {
      // Returns /content/profiles/android/configs/generalConfig.xhtml, not the smsec or container
      // generalConfig.xhtml under android.
      return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_CODE}
     */
    public String getProfileManagementShowandroidconfigurationCode() {
      return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_CODE;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_RESTRICTIONS}
     */
    public String getProfileManagementShowandroidconfigurationRestrictions() {
      return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_RESTRICTIONS;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_APPPROTECTION}
     */
    public String getProfileManagementShowandroidconfigurationAppprotection() {
      // Returns /content/profiles/android/configs/appProtection.xhtml. The app control page is a
      // separate file, returned by a getter further down.
      return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_APPPROTECTION;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_EAS}
     */
    public String getProfileManagementShowandroidconfigurationEas() {
      return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_EAS;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_WIFI}
     */
    public String getProfileManagementShowandroidconfigurationWifi() {
      return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_WIFI;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_VPN}
     */
    public String getProfileManagementShowandroidconfigurationVpn() {
      return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_VPN;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_ROOTCERT}
     */
    public String getProfileManagementShowandroidconfigurationRootcert() {
      // Returns /content/profiles/android/configs/rootCert.xhtml in camel case, unlike the iOS
      // rootcert.xhtml.
      return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_ROOTCERT;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_CLIENTCERT}
     */
    public String getProfileManagementShowandroidconfigurationClientcert() {
      return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_CLIENTCERT;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_RESTRICTIONS}
     */
    public String getProfileManagementShowiosconfigurationRestrictions() {
      return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_RESTRICTIONS;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_EXTENDED_CONFIG}
     */
    public String getProfileManagementShowiosconfigurationExtendedConfig() {
        // Returns /content/profiles/ios/configs/extendedconfig.xhtml, with the lower-case file
        // name.
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_EXTENDED_CONFIG;
    }


    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WIFI}
     */
    public String getProfileManagementShowiosconfigurationWifi() {
      return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WIFI;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_VPN}
     */
    public String getProfileManagementShowiosconfigurationVpn() {
      return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_VPN;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_PER_APP_VPN}
     */
    public String getProfileManagementShowiosconfigurationPerAppVpn() {
      // Returns /content/profiles/ios/configs/perappvpn.xhtml, distinct from the plain VPN page
      // the getter above returns.
      return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_PER_APP_VPN;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SINGLE_SIGN_ON}
     */
    public String getProfileManagementShowiosconfigurationSingleSignOn() {
      return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SINGLE_SIGN_ON;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SINGLE_SIGN_ON_PREFIX}
     */
    public String getProfileManagementShowiosconfigurationSingleSignOnPrefix() {
      // Returns singlesignonurlprefix.xhtml in ios/configs. The getter name keeps the constant's
      // Prefix ending, not the file's urlprefix.
      return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SINGLE_SIGN_ON_PREFIX;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SINGLE_SIGN_ON_IDENTIFIER}
     */
    public String getProfileManagementShowiosconfigurationSingleSignOnIdentifier() {
      return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SINGLE_SIGN_ON_IDENTIFIER;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_APP_LOCK}
     */
    public String getProfileManagementShowiosconfigurationAppLock() {
      return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_APP_LOCK;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCLIP}
     */
    public String getProfileManagementShowiosconfigurationWebclip() {
      return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCLIP;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_APN}
     */
    public String getProfileManagementShowiosconfigurationApn() {
      return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_APN;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCONTENT_FILTER}
     */
    public String getProfileManagementShowiosconfigurationWebcontentFilter() {
      // Returns /content/profiles/ios/configs/webcontentfiltertype.xhtml, the base page of the web
      // content filter group.
      return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCONTENT_FILTER;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCONTENT_FILTER_BLACKLIST}
     */
    public String getProfileManagementShowiosconfigurationWebcontentFilterBlacklist() {
      return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCONTENT_FILTER_BLACKLIST;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCONTENT_FILTER_WHITELISTED_BOOKMARKS}
     */
    public String getProfileManagementShowiosconfigurationWebcontentFilterWhitelistedBookmarks() {
      return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCONTENT_FILTER_WHITELISTED_BOOKMARKS;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCONTENT_FILTER_BLACKLIST_URL}
     */
    public String getProfileManagementShowiosconfigurationWebcontentFilterBlacklistUrl() {
      // Returns the URL variant of the blacklist page,
      // /content/profiles/ios/configs/webcontentfilterblacklisturl.xhtml.
      return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCONTENT_FILTER_BLACKLIST_URL;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCONTENT_FILTER_WHITELISTED_BOOKMARKS_URL}
     */
    public String getProfileManagementShowiosconfigurationWebcontentFilterWhitelistedBookmarksUrl() {
      return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCONTENT_FILTER_WHITELISTED_BOOKMARKS_URL;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_GLOBAL_PROXY}
     */
    public String getProfileManagementShowiosconfigurationGlobalProxy() {
      return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_GLOBAL_PROXY;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_CLIENT_CERTIFICATE}
     */
    public String getProfileManagementShowiosconfigurationClientCertificate() {
      return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_CLIENT_CERTIFICATE;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_ROOT_CERTIFICATE}
     */
    public String getProfileManagementShowiosconfigurationRootCertificate() {
      return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_ROOT_CERTIFICATE;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SCEP}
     */
    public String getProfileManagementShowiosconfigurationScep() {
      // Returns /content/profiles/ios/configs/scep.xhtml, not the system setup SCEP tab that
      // getSettingsSystemSetupTabScep returns.
      return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SCEP;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCONTENT_FILTER_BLACKLIST_IMPORT}
     */
    public String getProfileManagementShowiosconfigurationWebcontentFilterBlacklistImport() {
      // This getter comes after the SCEP getter, though its constant sits with the other filter
      // constants. Declaration order does not matter to EL.
      return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCONTENT_FILTER_BLACKLIST_IMPORT;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWWINPHONEPROFILE}
     */
    public String getProfileManagementShowwinphoneprofile() {
      // Returns /content/profiles/winphone/showProfile.xhtml.
      return PROFILE_MANAGEMENT_SHOWWINPHONEPROFILE;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_CODE}
     */
    public String getProfileManagementShowwinphoneconfigurationCode() {
      return PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_CODE;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_RESTRICTIONS}
     */
    public String getProfileManagementShowwinphoneconfigurationRestrictions() {
      return PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_RESTRICTIONS;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_EAS}
     */
    public String getProfileManagementShowwinphoneconfigurationEas() {
      return PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_EAS;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_ROOTCERT}
     */
    public String getProfileManagementShowwinphoneconfigurationRootcert() {
      return PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_ROOTCERT;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_SCEP}
     */
    public String getProfileManagementShowwinphoneconfigurationScep() {
      return PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_SCEP;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION}
     */
    public String getProfileManagementShowwinphoneconfiguration() {
      // Returns /content/profiles/winphone/configs/generalConfig.xhtml, placed after the other
      // winphone config getters.
      return PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION;
    }

    /**
     * @return the value of {@link #TASKVIEW}
     */
    public String getTaskview() {
      // Returns /content/taskview/taskview.xhtml, with the file named like its directory.
      return TASKVIEW;
    }

    /**
     * @return the value of {@link #TEMPLATE_OS_CHOOSER}
     */
    public String getTemplateOsChooser() {
      // Returns /content/template/osChooser.xhtml unchanged, with no prefix or redirect flag
      // added.
      return TEMPLATE_OS_CHOOSER;
    }

    /**
     * @return the value of {@link #TEMPLATE_CUSTOMER_ASSIGNMENT}
     */
    public String getTemplateCustomerAssignment() {
      return TEMPLATE_CUSTOMER_ASSIGNMENT;
    }

    /**
     * @return the value of {@link #TEMPLATE_DATA_EXPORT}
     */
    public String getTemplateDataExport() {
      return TEMPLATE_DATA_EXPORT;
    }

    /**
     * @return the value of {@link #TEMPLATE_CREATED_BY}
     */
    public String getTemplateCreatedBy() {
      return TEMPLATE_CREATED_BY;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_VPN_CUSTOM_SSL_DATA}
     */
    public String getProfileManagementShowiosconfigurationVpnCustomSslData() {
      // Returns /content/profiles/ios/configs/vpncustomssldata.xhtml.
      return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_VPN_CUSTOM_SSL_DATA;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_APPCONTROL}
     */
    public String getProfileManagementShowandroidconfigurationAppcontrol() {
      // Returns /content/profiles/android/configs/appControl.xhtml.
      return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_APPCONTROL;
    }

    /**
     * @return the value of {@link #COMPLIANCE_SETTINGS_ANDROID}
     */
    public String getComplianceSettingsAndroid() {
        // Returns /content/compliance/complianceSettingsAndroid.xhtml. The three getters after it
        // differ only in the platform suffix of the file.
        return COMPLIANCE_SETTINGS_ANDROID;
    }

    /**
     * @return the value of {@link #COMPLIANCE_SETTINGS_IOS}
     */
    public String getComplianceSettingsIos() {
        return COMPLIANCE_SETTINGS_IOS;
    }

    /**
     * @return the value of {@link #COMPLIANCE_SETTINGS_WINPHONE}
     */
    public String getComplianceSettingsWinphone() {
        return COMPLIANCE_SETTINGS_WINPHONE;
    }

    /**
     * @return the value of {@link #COMPLIANCE_SETTINGS_WINDESKTOP}
     */
    public String getComplianceSettingsWindesktop() {
        return COMPLIANCE_SETTINGS_WINDESKTOP;
    }

   /**
     * @return the value of {@link #SETTINGS_SYSTEM_SETUP_TAB_VPP}
    */  
    public String getSettingsSystemSetupTabVpp() {    	
    	// Returns /content/settings/system_setup/showVPPSettings.xhtml.
    	return SETTINGS_SYSTEM_SETUP_TAB_VPP;    	
    }
    
   /**
     * @return the value of {@link #COMPLIANCE_SHOWCRITERIASET}
    */  
    public String getComplianceShowcriteriaset() {    	
    	// Returns /content/compliance/showComplianceCriteriaSet.xhtml.
    	return COMPLIANCE_SHOWCRITERIASET;    	
    }
    
   /**
     * @return the value of {@link #TEMPLATE_APP_SELECT}
    */  
    public String getTemplateAppSelect() {    	
    	// Returns /content/template/appSelect.xhtml.
    	return TEMPLATE_APP_SELECT;    	
    }
    
   /**
     * @return the value of {@link #TEMPLATE_CONFIRM_DIALOG}
    */  
    public String getTemplateConfirmDialog() {    	
    	return TEMPLATE_CONFIRM_DIALOG;    	
    }           

   /**
     * @return the value of {@link #INTERNALUSER_MANAGEMENT_LISTUSERS}
    */  
    public String getInternaluserManagementListusers() {    	
    	// Returns /content/internalusers/listInternalUsers.xhtml.
    	return INTERNALUSER_MANAGEMENT_LISTUSERS;    	
    }
    
   /**
     * @return the value of {@link #INTERNALUSER_MANAGEMENT_LISTGROUPS}
    */  
    public String getInternaluserManagementListgroups() {    	
    	return INTERNALUSER_MANAGEMENT_LISTGROUPS;    	
    }
    
   /**
     * @return the value of {@link #INTERNALUSER_MANAGEMENT_SHOWGROUP}
    */  
    public String getInternaluserManagementShowgroup() {    	
    	return INTERNALUSER_MANAGEMENT_SHOWGROUP;    	
    }
    
   /**
     * @return the value of {@link #INTERNALUSER_MANAGEMENT_IMPORTUSERS}
    */  
    public String getInternaluserManagementImportusers() {    	
    	return INTERNALUSER_MANAGEMENT_IMPORTUSERS;    	
    }    

   /**
     * @return the value of {@link #TASKVIEW_SHOWHISTORY}
    */  
    public String getTaskviewShowhistory() {    	
    	// Returns /content/taskview/showHistory.xhtml.
    	return TASKVIEW_SHOWHISTORY;    	
    }
    
   /**
     * @return the value of {@link #TASKVIEW_SHOWARCHIVE}
    */  
    public String getTaskviewShowarchive() {    	
    	return TASKVIEW_SHOWARCHIVE;    	
    }

    /**
     * @return the value of {@link #APP_MANAGEMENT_IOS_MANAGED_SETTINGS}
     */
    public String getAppManagementIosManagedSettings() {
        // Returns /content/appmanagement/ios/showIosManagedSettings.xhtml.
        return APP_MANAGEMENT_IOS_MANAGED_SETTINGS;
    }

   /**
     * @return the value of {@link #APP_MANAGEMENT_SHOWANDROIDFILE}
    */  
    public String getAppManagementShowandroidfile() {    	
    	// Returns /content/appmanagement/android/showAndroidAppFile.xhtml. The link getter below
    	// differs only in the last path segment.
    	return APP_MANAGEMENT_SHOWANDROIDFILE;    	
    }
    
   /**
     * @return the value of {@link #APP_MANAGEMENT_SHOWANDROIDLINK}
    */  
    public String getAppManagementShowandroidlink() {    	
    	return APP_MANAGEMENT_SHOWANDROIDLINK;    	
    }
    
   /**
     * @return the value of {@link #APP_MANAGEMENT_SHOWIOSFILE}
    */  
    public String getAppManagementShowiosfile() {    	
    	return APP_MANAGEMENT_SHOWIOSFILE;    	
    }
    
   /**
     * @return the value of {@link #APP_MANAGEMENT_SHOWIOSLINK}
    */  
    public String getAppManagementShowioslink() {    	
    	return APP_MANAGEMENT_SHOWIOSLINK;    	
    }
    
   /**
     * @return the value of {@link #APP_MANAGEMENT_SHOWWINPHONEFILE}
    */  
    public String getAppManagementShowwinphonefile() {    	
    	return APP_MANAGEMENT_SHOWWINPHONEFILE;    	
    }
    
   /**
     * @return the value of {@link #APP_MANAGEMENT_SHOWWINPHONELINK}
    */  
    public String getAppManagementShowwinphonelink() {    	
    	return APP_MANAGEMENT_SHOWWINPHONELINK;    	
    }    
    
   /**
     * @return the value of {@link #SETTINGS_SSP_TAB_GROUP_ADD_PROVISIONING}
    */  
    public String getSettingsSspTabGroupAddProvisioning() {    	
    	// Returns /content/settings/ssp/addSspGroupProvisioningSettings.xhtml.
    	return SETTINGS_SSP_TAB_GROUP_ADD_PROVISIONING;    	
    }
    
   /**
     * @return the value of {@link #PROFILE_MANAGEMENT_IOSTRANSFERPROFILE}
    */  
    public String getProfileManagementTransferprofile() {    	
    	// Returns the same value as getProfileManagementIostransferprofile,
    	// /content/profiles/ios/transferProfile.xhtml, under the EL name
    	// profileManagementTransferprofile instead of profileManagementIostransferprofile.
    	return PROFILE_MANAGEMENT_IOSTRANSFERPROFILE;    	
    }       

   /**
     * @return the value of {@link #TEMPLATE_INSTALL_WIZARD}
    */  
    public String getTemplateInstallWizard() {    	
    	// Returns /content/template/installWizard.xhtml.
    	return TEMPLATE_INSTALL_WIZARD;    	
    }

    /**
     * @return the value of {@link #SETTINGS_SYSTEM_SETUP_TAB_SMTP}
    */  
    public String getSettingsSystemSetupTabSmtp() {
        // Returns /content/settings/system_setup/showSMTPSettings.xhtml. It is not
        // TEMPLATE_SMTP_SETTINGS, which getSmtpSettings returns.
        return SETTINGS_SYSTEM_SETUP_TAB_SMTP;
    }

    /**
     * @return the value of {@link #SETTINGS_SYSTEM_SETUP_TAB_PROXY}
     */
    public String getSettingsSystemSetupTabProxy() { return SETTINGS_SYSTEM_SETUP_TAB_PROXY; }

    /**
     * @return the value of {@link #SETTINGS_SYSTEM_SETUP_TAB_ACCESS}
     */
    public String getSettingsSystemSetupTabAccess() { return SETTINGS_SYSTEM_SETUP_TAB_ACCESS; }

    /**
     * @return the value of {@link #SETTINGS_SYSTEM_SETUP_TAB_FILEUPLOADSIZE}
     */
    public String getSettingsSystemSetupTabfileuploadSize() {
        // The method spells fileupload with a lower-case f, so EL sees
        // settingsSystemSetupTabfileuploadSize. The value is
        // /content/settings/system_setup/showFileUploadSizeSettings.xhtml.
        return SETTINGS_SYSTEM_SETUP_TAB_FILEUPLOADSIZE;
    }

   /**
     * @return the value of {@link #APP_MANAGEMENT_INSTALLAPP}
    */  
    public String getAppManagementInstallapp() {    	
    	// Returns /content/appmanagement/installApp.xhtml, shared by all platforms.
    	return APP_MANAGEMENT_INSTALLAPP;    	
    }
    
   /**
     * @return the value of {@link #APP_MANAGEMENT_UNINSTALLAPP}
    */  
    public String getAppManagementUninstallapp() {    	
    	return APP_MANAGEMENT_UNINSTALLAPP;    	
    }
    
    /**
     * Static, unlike every other getter here. JavaBeans introspection skips static methods, so it
     * is not a property of the pages bean; Java code calls it on the class.
     */
    public static String getGoogleMapsUrl() {
        // Returns the raw pattern with its %s still in place; the caller fills the slot, because
        // this class never formats it.
        return GOOGLE_MAPS_URL;
    }

    /**
     * @return the value of {@link #HOME}
     */
    public String getHome() {
        // Returns /content/index.xhtml without ADMIN_PREFIX, whereas getLogin returns
        // /admin/content/index.xhtml for the same HOME value.
        return HOME;
    }

    /**
     * @return the value of {@link #ADMIN_PREFIX}
     */
    public String getAdminPrefix() {
        // Returns /admin on its own. Join it to a page path the way getLogin does when the
        // prefixed form is needed.
        return ADMIN_PREFIX;
    }

    /**
     * @return the value of {@link #FACES_REDIRECT}
     */
    public String getFacesRedirect() {
        // Returns ?faces-redirect=true on its own. To redirect, append it to a view path; for
        // example getHome() followed by it gives /content/index.xhtml?faces-redirect=true.
        return FACES_REDIRECT;
    }              

    /**
     * @return the value of {@link #CUSTOMER_MANAGEMENT_SHOWCUSTOMER}
     */
    public String getCustomerManagementShowcustomer() {
        // Returns /content/mta/customer/showCustomer.xhtml.
        return CUSTOMER_MANAGEMENT_SHOWCUSTOMER;
    }

    /**
     * @return the value of {@link #APP_MANAGEMENT_CONTAINER}
     */
    public String getAppManagementContainer() {
        return APP_MANAGEMENT_CONTAINER;
    }

    /**
     * @return the value of {@link #APP_MANAGEMENT_LISTAPPLICATIONS}
     */
    public String getAppManagementListapplications() {      
        // Returns /content/appmanagement/listApplications.xhtml.
        return APP_MANAGEMENT_LISTAPPLICATIONS;
     }

    /**
     * @return the value of {@link #DEVICE_MANAGEMENT_LISTDEVICES}
     */
    public String getDeviceManagementListdevices() {
        // Returns /content/devices/listDevices.xhtml. It is not the
        // /content/template/listDevices.xhtml that getTemplateListDevices returns.
        return DEVICE_MANAGEMENT_LISTDEVICES;
    }

    /**
     * @return the value of {@link #DEVICEGROUP_MANAGEMENT_LISTDEVICEGROUPS}
     */
    public String getDevicegroupManagementListdevicegroups() {
        // Returns /content/devicegroups/listDeviceGroups.xhtml.
        return DEVICEGROUP_MANAGEMENT_LISTDEVICEGROUPS;
    }

    /**
     * @return the value of {@link #DEVICEGROUP_MANAGEMENT_SHOWDEVICEGROUP}
     */
    public String getDevicegroupManagementShowdevicegroup() {
        return DEVICEGROUP_MANAGEMENT_SHOWDEVICEGROUP;
    }

    /**
     * @return the value of {@link #ADMINUSER_MANAGEMENT_LISTUSERS}
     */
    public String getAdminuserManagementListusers() {
        // Returns /content/adminusers/listAdminUsers.xhtml.
        return ADMINUSER_MANAGEMENT_LISTUSERS;
    }

    /**
     * @return the value of {@link #ADMINUSER_MANAGEMENT_SHOWUSER}
     */
    public String getAdminuserManagementShowuser() {
        return ADMINUSER_MANAGEMENT_SHOWUSER;
    }

    /**
     * @return the value of {@link #SETTINGS_GENERAL}
     */
    public String getSettingsGeneral() {
        // Returns /content/settings/general/showSettings.xhtml.
        return SETTINGS_GENERAL;
    }

    /**
     * @return the value of {@link #SETTINGS_GENERAL_TAB_WINPHONE_CLIENT}
     */
    public String getSettingsGeneralTabWinphoneClient() {
        // The second getter for the winphone client tab, with EL name
        // settingsGeneralTabWinphoneClient. It returns the same value as
        // getSettingsGeneralTabWinPhoneClient.
        return SETTINGS_GENERAL_TAB_WINPHONE_CLIENT;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_LISTIOSPROFILE}
     */
    public String getProfileManagementListiosprofile() {
        // Returns /content/profiles/ios/listProfiles.xhtml.
        return PROFILE_MANAGEMENT_LISTIOSPROFILE;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_IMPORTIOSPROFILE}
     */
    public String getProfileManagementImportiosprofile() {
        // Returns /content/profiles/ios/showImportProfile.xhtml.
        return PROFILE_MANAGEMENT_IMPORTIOSPROFILE;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_IOSTRANSFERPROFILE}
     */
    public String getProfileManagementIostransferprofile() {
        // The second getter returning the iOS transfer page, under the EL name
        // profileManagementIostransferprofile.
        return PROFILE_MANAGEMENT_IOSTRANSFERPROFILE;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_LISTANDROIDPROFILE}
     */
    public String getProfileManagementListandroidprofile() {
        // Returns /content/profiles/android/listProfiles.xhtml.
        return PROFILE_MANAGEMENT_LISTANDROIDPROFILE;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_LISTWINPHONEPROFILE}
     */
    public String getProfileManagementListwinphoneprofile() {
        // Returns /content/profiles/winphone/listProfiles.xhtml.
        return PROFILE_MANAGEMENT_LISTWINPHONEPROFILE;
    }

    /**
     * @return the value of {@link #COMPLIANCE_CRITERIASETCONTAINER}
     */
    public String getComplianceCriteriasetcontainer() {
        // Returns /content/compliance/showComplianceCriteriaSetContainer.xhtml.
        return COMPLIANCE_CRITERIASETCONTAINER;
    }

    /**
     * @return the value of {@link #COMPLIANCE_LISTCRITERIASETS}
     */
    public String getComplianceListcriteriasets() {
        return COMPLIANCE_LISTCRITERIASETS;
    }

    /**
     * @return the value of {@link #INTERNALUSER_MANAGEMENT_SHOWUSER}
     */
    public String getInternaluserManagementShowuser() {
        return INTERNALUSER_MANAGEMENT_SHOWUSER;
    }

    /**
     * @return the value of {@link #SETTINGS_CLIENT_PACKAGES}
     */
    public String getSettingsClientPackages() {
        return SETTINGS_CLIENT_PACKAGES;
    }

    public String getHealth() {
        // Returns /content/health/showHealth.xhtml, read in EL as pages.health.
        return HEALTH;
    }

    public String getAbout() {
        // Returns /content/about.xhtml.
        return ABOUT;
    }

    public String getReports() {
        // Returns /content/reports/listReports.xhtml.
        return REPORTS;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSPROFILE_CONTAINER}
     */
    public String getProfileManagementShowiosprofileContainer() {
        // Returns /content/profiles/ios/showProfileContainer.xhtml.
        return PROFILE_MANAGEMENT_SHOWIOSPROFILE_CONTAINER;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_CONTAINER}
     */
    public String getProfileManagementShowandroidprofileContainer() {
        return PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_CONTAINER;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWWINPHONEPROFILE_CONTAINER}
     */
    public String getProfileManagementShowwinphoneprofileContainer() {
        return PROFILE_MANAGEMENT_SHOWWINPHONEPROFILE_CONTAINER;
    }

    /**
     * @return the value of {@link #TEMPLATE_DEVICE_CONFIRM_DIALGS}
     */
    public String getTemplateDeviceConfirmDialgs() {
        // Returns /content/devices/confirmDialogsListDevices.xhtml, even though the name begins
        // with Template.
        return TEMPLATE_DEVICE_CONFIRM_DIALGS;
    }

    /**
     * @return the value of {@link #EXTERNALUSER_MANAGEMENT_LISTUSERS}
     */
    public String getExternaluserManagementListusers() {
        return EXTERNALUSER_MANAGEMENT_LISTUSERS;
    }

    /**
     * @return the value of {@link #EXTERNALUSER_MANAGEMENT_SHOWUSER}
     */
    public String getExternaluserManagementShowuser() {
        return EXTERNALUSER_MANAGEMENT_SHOWUSER;
    }

    /**
     * @return the value of {@link #TEMPLATE_LIST_DEVICES}
     */
    public String getTemplateListDevices() {
        // Returns /content/template/listDevices.xhtml.
        return TEMPLATE_LIST_DEVICES;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_UNINSTALLIOSPROFILE}
     */
    public String getProfileManagementUninstalliosprofile() {
        // Returns /content/profiles/ios/uninstallProfile.xhtml.
        return PROFILE_MANAGEMENT_UNINSTALLIOSPROFILE;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_ANDROIDTRANSFERPROFILE}
     */
    public String getProfileManagementAndroidtransferprofile() {
        // Returns /content/profiles/android/transferProfile.xhtml.
        return PROFILE_MANAGEMENT_ANDROIDTRANSFERPROFILE;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_UNINSTALLANDROIDPROFILE}
     */
    public String getProfileManagementUninstallandroidprofile() {
        return PROFILE_MANAGEMENT_UNINSTALLANDROIDPROFILE;
    }

    /**
     * @return the value of {@link #TASKBUNDLE_LIST}
     */
    public String getTaskbundleList() {
        // Returns /content/taskbundle/listTaskBundles.xhtml.
        return TASKBUNDLE_LIST;
    }

    /**
     * @return the value of {@link #TASKBUNDLE_SHOW}
     */
    public String getTaskbundleShow() {
        return TASKBUNDLE_SHOW;
    }

    /**
     * @return the value of {@link #TEMPLATE_CONFIRM_NOT_DELETABLE_CAUSE_OF_ASSIGNED_OBJECTS}
     */
    public String getTemplateConfirmNotDeletableCauseOfAssignedObjects() {
        // Returns /content/template/confirmDialogNotDeletableAssignedObjects.xhtml.
        return TEMPLATE_CONFIRM_NOT_DELETABLE_CAUSE_OF_ASSIGNED_OBJECTS;
    }

    /**
     * @return the value of {@link #TEMPLATE_CONFIRM_NOT_DELETABLE_CAUSE_PART_OF_TASKBUNDLE}
     */
    public String getTemplateConfirmNotDeletableCausePartOfTaskbundle() {
        return TEMPLATE_CONFIRM_NOT_DELETABLE_CAUSE_PART_OF_TASKBUNDLE;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SMSEC_SCANNER_POLICY}
     */
    public String getProfileManagementShowandroidconfigurationSmsecScannerPolicy() {
        // Returns /content/profiles/android/smsec/configs/smsecScannerPolicy.xhtml.
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SMSEC_SCANNER_POLICY;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SMSEC_WEBFILTERING_POLICY}
     */
    public String getProfileManagementShowandroidconfigurationSmsecWebfilteringPolicy() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SMSEC_WEBFILTERING_POLICY;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SMENC_POLICY}
     */
    public String getProfileManagementShowandroidconfigurationSmencPolicy() {
        // Returns /content/profiles/android/configs/smencPolicy.xhtml, outside the smsec
        // directory.
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SMENC_POLICY;
    }

    /**
     * @return the value of {@link #SETTINGS_SYSTEM_SETUP_TAB_KNOX}
     */
    public String getSettingsSystemSetupTabKnox() {
        return SETTINGS_SYSTEM_SETUP_TAB_KNOX;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_MANAGED_DOMAINS}
     */
    public String getProfileManagementShowiosconfigurationManagedDomains() {
        // Returns /content/profiles/ios/configs/manageddomains.xhtml.
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_MANAGED_DOMAINS;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_WIFI}
     */
    public String getProfileManagementShowwinphoneconfigurationWifi() {
        return PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_WIFI;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_PREMIUMRESTRICTIONS}
     */
    public String getProfileManagementShowandroidconfigurationPremiumrestrictions() {
        // Returns /content/profiles/android/configs/premiumRestrictions.xhtml.
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_PREMIUMRESTRICTIONS;
    }

    /**
     * @return the value of {@link #SETTINGS_SYSTEM_SETUP_TAB_AUDITLOG}
     */
    public String getSettingsSystemSetupTabAuditlog() {
        // The first of two getters for the audit log settings tab. Its EL name is
        // settingsSystemSetupTabAuditlog, with a lower-case l.
        return SETTINGS_SYSTEM_SETUP_TAB_AUDITLOG;
    }

    /**
     * @return the value of {@link #SETTINGS_GENERAL_TAB_CUSTOMER_PROPS}
     */
    public String getSettingsGeneralTabCustomerProps() {
        return SETTINGS_GENERAL_TAB_CUSTOMER_PROPS;
    }

    /**
     * @return the value of {@link #DASHBOARD_UI_FRAGMENT}
     */
    public String getDashboardUiFragment() {
        // Returns /content/dashboard/dashboard.xhtml.
        return DASHBOARD_UI_FRAGMENT;
    }

    /**
     * @return the value of {@link #CUSTOMER_MANAGEMENT_UI_FRAGMENT}
     */
    public String getCustomerManagementUiFragment() {
        // Returns /content/mta/customerManagement.xhtml.
        return CUSTOMER_MANAGEMENT_UI_FRAGMENT;
    }

    /**
     * @return the value of {@link #TEMPLATE_CONFIRM_NOT_DELETABLE_CAUSE_PART_OF_COMPLIANCERULE}
     */
    public String getTemplateConfirmNotDeletableCausePartOfCompliancerule() {
        return TEMPLATE_CONFIRM_NOT_DELETABLE_CAUSE_PART_OF_COMPLIANCERULE;
    }

    /**
     * @return the value of {@link #TEMPLATE_CONFIRM_NOT_DELETABLE_CAUSE_PART_OF_SSPGROUP_SETTING}
     */
    public String getTemplateConfirmNotDeletableCausePartOfSspgroupSetting() {
        return TEMPLATE_CONFIRM_NOT_DELETABLE_CAUSE_PART_OF_SSPGROUP_SETTING;
    }

    /**
    * @return the value of {@link #SETTINGS_SYSTEM_SETUP_TAB_AUDITLOG}
    */
    public String getSettingsSystemSetupTabAuditLog() {
        // The second audit log tab getter, with EL name settingsSystemSetupTabAuditLog. It returns
        // the same path as getSettingsSystemSetupTabAuditlog.
        return SETTINGS_SYSTEM_SETUP_TAB_AUDITLOG;
    }

    public String getProfileManagementWinphoneassignprofile() {
        // Returns /content/profiles/winphone/transferProfile.xhtml; the method name says assign
        // while the file says transfer.
        return PROFILE_MANAGEMENT_WINPHONEASSIGNPROFILE;
    }

    /**
     * @return the value of {@link #TASKBUNDLE_TRANSFER}
     */
    public String getTaskbundleTransfer() {
        // Returns /content/taskbundle/transferTaskBundle.xhtml.
        return TASKBUNDLE_TRANSFER;
    }

    /**
     * @return the value of {@link #MANAGED_DOCUMENT_LIST}
     */
    public String getManagedDocumentList() {
        // Returns /content/manageddocuments/listManagedDocuments.xhtml.
        return MANAGED_DOCUMENT_LIST;
    }

    /**
     * @return the value of {@link #MANAGED_DOCUMENT_SHOW}
     */
    public String getManagedDocumentShow() {
        return MANAGED_DOCUMENT_SHOW;
    }

    /**
     * @return the value of {@link #TEMPLATE_EXTENDED_DEVICE_FILTER}
     */
    public String getTemplateExtendedDeviceFilter() {
        // Returns /content/template/extendedDeviceFilter.xhtml.
        return TEMPLATE_EXTENDED_DEVICE_FILTER;
    }

    /**
     * @return the value of {@link #SETTINGS_GENERAL_TAB_DEVICE_PROPS_TEMPLATE}
     */
    public String getSettingsGeneralTabDevicePropsTemplate() {
        // Returns /content/settings/general/showDevicePropertyTemplateConfig.xhtml.
        return SETTINGS_GENERAL_TAB_DEVICE_PROPS_TEMPLATE;
    }

    /**
     * @return the value of {@link #SETTINGS_APP_REPUTATION}
     */
    public String getSettingsAppReputation() { return SETTINGS_APP_REPUTATION; }

    /**
     * @return the value of {@link #SETTINGS_APP_REPUTATION_LIST}
     */
    public String getSettingsAppReputationList() { return SETTINGS_APP_REPUTATION_LIST; }

    /**
     * @return the value of {@link #SETTINGS_APP_REPUTATION_CONTAINER}
     */
    public String getSettingsAppReputationContainer() { return SETTINGS_APP_REPUTATION_CONTAINER; }

    /**
     * @return the value of {@link #SETTINGS_APP_REPUTATION_IMPORT}
     */
    public String getSettingsAppReputationImport() { return SETTINGS_APP_REPUTATION_IMPORT; }

    /**
     * @return the value of {@link #TEMPLATE_CONFIRM_APP_REPUTATION_NOT_DELETABLE_CAUSE_ASSIGNED_TO_PROFILES}
     */
    public String getTemplateConfirmAppReputationNotDeletableCauseAssignedToProfiles() { return TEMPLATE_CONFIRM_APP_REPUTATION_NOT_DELETABLE_CAUSE_ASSIGNED_TO_PROFILES; }

    /**
     * @return the value of {@link #TEMPLATE_CONFIRM_APP_REPUTATION_NOT_DELETABLE_CAUSE_PART_OF_COMPLIANCERULE}
     */
    public String getTemplateConfirmAppReputationNotDeletableCausePartOfCompliancerule() { return TEMPLATE_CONFIRM_APP_REPUTATION_NOT_DELETABLE_CAUSE_PART_OF_COMPLIANCERULE; }

    /**
     * @return the value of {@link #DEVICE_ENROLLMENT_WIZARD}
     */
    public String getDeviceEnrollmentWizard() { return DEVICE_ENROLLMENT_WIZARD; }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_SMSEC}
     */
    public String getProfileManagementShowandroidprofileSmsec() { return PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_SMSEC; }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_SMSEC_CONTAINER}
     */
    public String getProfileManagementShowandroidprofileSmsecContainer() { return PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_SMSEC_CONTAINER; }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SMSEC}
     */
    public String getProfileManagementShowandroidconfigurationSmsec() { return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SMSEC; }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_SOPHOSCONTAINER}
     */
    public String getProfileManagementShowandroidprofileSophoscontainer() { return PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_SOPHOSCONTAINER; }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_SOPHOSCONTAINER_CONTAINER}
     */
    public String getProfileManagementShowandroidprofileSophoscontainerContainer() { return PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_SOPHOSCONTAINER_CONTAINER; }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER}
     */
    public String getProfileManagementShowandroidconfigurationSophoscontainer() { return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER; }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_GENERAL}
     */
    public String getProfileManagementShowandroidconfigurationSophoscontainerGeneral() { return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_GENERAL; }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_SSE_POLICY}
     */
    public String getProfileManagementShowandroidconfigurationSophoscontainerSsePolicy() { return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_SSE_POLICY; }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_SSW_POLICY}
     */
    public String getProfileManagementShowandroidconfigurationSophoscontainerSswPolicy() { return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_SSW_POLICY; }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_SSB_CONFIG}
     */
    public String getProfileManagementShowandroidconfigurationSophoscontainerSsbConfig() { return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_SSB_CONFIG; }

    /**
     * @return the value of {@link #SETTINGS_SYSTEM_SETUP_TAB_SGN}
     */
    public String getSettingsSystemSetupTabSgn() { return SETTINGS_SYSTEM_SETUP_TAB_SGN; }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_APP_RESTRICTIONS}
     */
    public String getProfileManagementShowwinphoneconfigurationAppRestrictions() { return PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_APP_RESTRICTIONS; }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSPROFILE_SOPHOSCONTAINER}
     */
    public String getProfileManagementShowiosprofileSophoscontainer() { return PROFILE_MANAGEMENT_SHOWIOSPROFILE_SOPHOSCONTAINER; }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSPROFILE_SOPHOSCONTAINER_CONTAINER}
     */
    public String getProfileManagementShowiosprofileSophoscontainerContainer() { return PROFILE_MANAGEMENT_SHOWIOSPROFILE_SOPHOSCONTAINER_CONTAINER; }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER}
     */
    public String getProfileManagementShowiosconfigurationSophoscontainer() { return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER; }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_GENERAL}
     */
    public String getProfileManagementShowiosconfigurationSophoscontainerGeneral() { return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_GENERAL; }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_SSE_POLICY}
     */
    public String getProfileManagementShowiosconfigurationSophoscontainerSsePolicy() { return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_SSE_POLICY; }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_SSW_POLICY}
     */
    public String getProfileManagementShowiosconfigurationSophoscontainerSswPolicy() { return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_SSW_POLICY; }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_SSB_CONFIG}
     */
    public String getProfileManagementShowiosconfigurationSophoscontainerSsbConfig() { return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_SSB_CONFIG; }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_CLIENT_CERT}
     */
    public String getProfileManagementShowandroidconfigurationSophoscontainerClientCert() { return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_CLIENT_CERT; }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_ROOT_CERT}
     */
    public String getProfileManagementShowandroidconfigurationSophoscontainerRootCert() { return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_ROOT_CERT; }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_CLIENT_CERT}
     */
    public String getProfileManagementShowiosconfigurationSophoscontainerClientCert() { return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_CLIENT_CERT; }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_ROOT_CERT}
     */
    public String getProfileManagementShowiosconfigurationSophoscontainerRootCert() { return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_ROOT_CERT; }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SCEP}
     */
    public String getProfileManagementShowandroidconfigurationScep() { return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SCEP; }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_SCEP}
     */
    public String getProfileManagementShowandroidconfigurationSophoscontainerScep() { return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_SCEP; }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_SCEP}
     */
    public String getProfileManagementShowiosconfigurationSophoscontainerScep() { return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_SCEP; }

    /**
     * @return the value of {@link #SETTINGS_SYSTEM_SETUP_TAB_SYSTEM_MESSAGES}
     */
    public String getSettingsSystemSetupTabSystemMessages() { return SETTINGS_SYSTEM_SETUP_TAB_SYSTEM_MESSAGES; }

    /**
     * @return the value of {@link #NEWS}
     */
    public String getNews() { return NEWS; }

    /**
     * @return the value of {@link #TEMPLATE_SOPHOSCONTAINER_SSB_CONFIG_LIST_DOMAINS}
     */
    public String getTemplateSophoscontainerSsbConfigListDomains() { return TEMPLATE_SOPHOSCONTAINER_SSB_CONFIG_LIST_DOMAINS; }

    /**
     * @return the value of {@link #TEMPLATE_SOPHOSCONTAINER_SSB_CONFIG_SHOW_DOMAIN}
     */
    public String getTemplateSophoscontainerSsbConfigShowDomain() { return TEMPLATE_SOPHOSCONTAINER_SSB_CONFIG_SHOW_DOMAIN; }

    /**
     * @return the value of {@link #TEMPLATE_SOPHOSCONTAINER_SSB_CONFIG_CONFIRM_DIALOGS}
     */
    public String getTemplateSophoscontainerSsbConfigConfirmDialogs() { return TEMPLATE_SOPHOSCONTAINER_SSB_CONFIG_CONFIRM_DIALOGS; }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_CELLULAR}
     */
    public String getProfileManagementShowiosconfigurationCellular() { return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_CELLULAR; }

    /**
     * @return the value of {@link #TEMPLATE_SMTP_SETTINGS}
     */
    public String getSmtpSettings() { return TEMPLATE_SMTP_SETTINGS; }

    /**
     * @return the value of {@link #SETTINGS_SYSTEM_SETUP_TAB_APPLE_DEP}
     */
    public String getSettingsSystemSetupTabAppleDep() {
        // Returns the DEP settings tab in /content/settings/system_setup. The profiles getter
        // below differs only by Profiles in the file name.
        return SETTINGS_SYSTEM_SETUP_TAB_APPLE_DEP;
    }

    /**
     * @return the value of {@link #SETTINGS_SYSTEM_SETUP_TAB_APPLE_DEP_PROFILES}
     */
    public String getSettingsSystemSetupTabAppleDepProfiles() {
        return SETTINGS_SYSTEM_SETUP_TAB_APPLE_DEP_PROFILES;
    }

    /**
     * @return the value of {@link #REPORT_LINK_OVERLAY_XLSX_CSV}
     */
    public String getReportLinkOverlayXlsxCsv() { return REPORT_LINK_OVERLAY_XLSX_CSV; }

    /**
     * @return the value of {@link #DEVICE_MANAGEMENT_LIST_APPLE_DEP_DEVICES}
     */
    public String getDeviceManagementListAppleDepDevices() {
        // Returns the DEP device list in /content/devices. Its constant spells "/devices" itself
        // rather than using DEVICE_MANAGEMENT_PREFIX.
        return DEVICE_MANAGEMENT_LIST_APPLE_DEP_DEVICES;
    }

    /**
     * @return the value of {@link #DEVICE_MANAGEMENT_SHOW_APPLE_DEP_DEVICE}
     */
    public String getDeviceManagementShowAppleDepDevice() {
        return DEVICE_MANAGEMENT_SHOW_APPLE_DEP_DEVICE;
    }

    /**
     * @return the value of {@link #SETTINGS_GENERAL_TAB_GENERAL_CLIENT}
     */
    public String getSettingsGeneralTabGeneralClient() { return SETTINGS_GENERAL_TAB_GENERAL_CLIENT; }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_CALDAV}
     */
    public String getProfileManagementShowiosconfigurationCaldav() {
        // Returns /content/profiles/ios/configs/calDav.xhtml.
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_CALDAV;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_CARDDAV}
     */
    public String getProfileManagementShowiosconfigurationCarddav() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_CARDDAV;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_IMAP}
     */
    public String getProfileManagementShowiosconfigurationImap() {
        // Returns /content/profiles/ios/configs/imap.xhtml, written in lower case unlike calDav
        // and cardDav.
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_IMAP;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_NETWORK_USAGE_RULES}
     */
    public String getProfileManagementShowiosconfigurationNetworkUsageRules() {
        // Returns /content/profiles/ios/configs/networkUsageRules.xhtml.
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_NETWORK_USAGE_RULES;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_APN}
     */
    public String getProfileManagementShowandroidconfigurationApn() {
        // Returns /content/profiles/android/configs/apn.xhtml. The iOS APN page has the same file
        // name under profiles/ios/configs.
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_APN;
     }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_KIOSK_MODE}
     */
    public String getProfileManagementShowandroidconfigurationKioskMode() {
        // Returns /content/profiles/android/configs/kioskMode.xhtml.
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_KIOSK_MODE;
     }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_LISTWINDESKTOPPROFILE}
     */
    public String getProfileManagementListwindesktopprofile() {    	
    	// Returns /content/profiles/windesktop/listProfiles.xhtml. The windesktop getters after it
    	// cover the show, container, config and transfer pages.
    	return PROFILE_MANAGEMENT_LISTWINDESKTOPPROFILE;    	
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWWINDESKTOPPROFILE}
     */
    public String getProfileManagementShowwindesktopprofile() {
        // Returns /content/profiles/windesktop/showProfile.xhtml.
        return PROFILE_MANAGEMENT_SHOWWINDESKTOPPROFILE;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWWINDESKTOPPROFILE_CONTAINER}
     */
    public String getProfileManagementShowwindesktopprofileContainer() {
        return PROFILE_MANAGEMENT_SHOWWINDESKTOPPROFILE_CONTAINER;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION}
     */
    public String getProfileManagementShowwindesktopconfiguration() {
        // Returns /content/profiles/windesktop/configs/generalConfig.xhtml.
        return PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_CODE}
     */
    public String getProfileManagementShowwindesktopconfigurationCode() {
        return PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_CODE;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_RESTRICTIONS}
     */
    public String getProfileManagementShowwindesktopconfigurationRestrictions() {
        return PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_RESTRICTIONS;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_ROOTCERT}
     */
    public String getProfileManagementShowwindesktopconfigurationRootcert() {
        return PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_ROOTCERT;
    }

    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_WIFI}
     */
    public String getProfileManagementShowwindesktopconfigurationWifi() {
        // Returns /content/profiles/windesktop/configs/wifi.xhtml.
        return PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_WIFI;
    }


    /**
     * @return the value of {@link #PROFILE_MANAGEMENT_WINDESKTOPASSIGNPROFILE}
     */
    public String getProfileManagementWindesktopassignprofile() {
        // Returns /content/profiles/windesktop/transferProfile.xhtml. As with winphone, the name
        // says assign while the file says transfer.
        return PROFILE_MANAGEMENT_WINDESKTOPASSIGNPROFILE;
    }

/**
     * @return the value of {@link #PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_EAS}
     */
    public String getProfileManagementShowwindesktopconfigurationEas() {
        // Returns /content/profiles/windesktop/configs/eas.xhtml, the last of the six windesktop
        // config paths.
        return PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_EAS;
    }
}
