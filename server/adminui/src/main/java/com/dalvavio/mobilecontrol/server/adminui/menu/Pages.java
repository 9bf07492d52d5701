/*
 * Maps the admin console's views to their Facelets paths and lets pages read those paths through
 * EL. Every field is a public static final String built from literals, mostly CONTENT_PREFIX plus
 * a folder and a file name. That makes each one a constant expression, which Java copies into any
 * class that refers to it. The instance getters below each return one constant, except getLogin(),
 * which joins ADMIN_PREFIX and LOGIN. As a request-scoped CDI bean named "pages", it lets a view
 * write #{pages.home}, which EL resolves by calling getHome(). The bean keeps no instance state,
 * so its getters can be called in any order and any number of times.
 */
package com.dalvavio.mobilecontrol.server.adminui.menu;

import javax.enterprise.context.RequestScoped;
import javax.inject.Named;

/**
 * Contains information about maintained Pages
 */
@Named("pages")
@RequestScoped
public class Pages {

    /**
     * Within this class only getLogin() puts it in front of another path, and none of the other
     * constants contain it. getAdminPrefix() exposes it, so a view can join it with another
     * property. For example, #{pages.adminPrefix}#{pages.home} renders
     * "/admin/content/index.xhtml", the same text getLogin() returns.
     */
    public static final String ADMIN_PREFIX = "/admin";

    /**
     * Root that nearly every path below is built from, either directly or through
     * DEVICE_MANAGEMENT_PREFIX, so a change here moves all of them at once. The derived strings
     * are constant expressions, so other classes that reference them keep the old text until they
     * are compiled again. LOGIN_FORM, FACES_REDIRECT, ADMIN_PREFIX and GOOGLE_MAPS_URL do not
     * start from it.
     */
    public static final String CONTENT_PREFIX = "/content";

    /**
     * JSF reads faces-redirect=true on a navigation outcome and answers with an HTTP redirect to
     * the target view instead of rendering it in the same request. The browser address then shows
     * the new view, and a reload does not resend the form. For example, HOME + FACES_REDIRECT
     * gives "/content/index.xhtml?faces-redirect=true". Because the value starts with "?", it only
     * fits a path that has no query string yet.
     */
    public static final String FACES_REDIRECT = "?faces-redirect=true";

    /**
     * Resolves to "/content/index.xhtml", and getHome() returns it as is, without ADMIN_PREFIX.
     * LOGIN below holds the same text; the two differ only in that getLogin() puts ADMIN_PREFIX in
     * front of LOGIN.
     */
    public static final String HOME = CONTENT_PREFIX + "/index.xhtml";

    /**
     * Same text as HOME, "/content/index.xhtml". The only reader in this class is getLogin(),
     * which prepends ADMIN_PREFIX, and no getter hands out LOGIN on its own.
     */
    public static final String LOGIN = CONTENT_PREFIX + "/index.xhtml";

    /**
     * Stays at the root as "/login.xhtml", outside the "/content" tree. No getter returns it, so
     * it is not a property of the "pages" bean; code reaches it as the static field
     * Pages.LOGIN_FORM.
     */
    public static final String LOGIN_FORM = "/login.xhtml";

    // templates

    public static final String CUSTOMER_MANAGEMENT_SHOWCUSTOMER = CONTENT_PREFIX + "/mta/customer/showCustomer.xhtml";

    /**
     * Most paths in this group sit in "/content/template/". This one resolves to
     * "/content/template/customerAssignment.xhtml" and is read as
     * #{pages.templateCustomerAssignment} through getTemplateCustomerAssignment().
     */
    public static final String TEMPLATE_CUSTOMER_ASSIGNMENT = CONTENT_PREFIX + "/template/customerAssignment.xhtml";

    /**
     * EL turns a getter into a property name by dropping "get" and lowering the next letter. So
     * getTemplateDataExport() serves #{pages.templateDataExport}, whose value is
     * "/content/template/dataExport.xhtml". Renaming a getter therefore renames the EL property,
     * and views that still use the old name stop resolving it.
     */
    public static final String TEMPLATE_DATA_EXPORT = CONTENT_PREFIX + "/template/dataExport.xhtml";

    /**
     * Resolves to "/content/template/createdBy.xhtml" and is read as templateCreatedBy through
     * getTemplateCreatedBy().
     */
    public static final String TEMPLATE_CREATED_BY = CONTENT_PREFIX + "/template/createdBy.xhtml";

    /**
     * Resolves to "/content/template/appSelect.xhtml"; getTemplateAppSelect() exposes it as
     * templateAppSelect.
     */
    public static final String TEMPLATE_APP_SELECT = CONTENT_PREFIX + "/template/appSelect.xhtml";

    /**
     * Resolves to "/content/template/macOsPolicySelect.xhtml". Its getter,
     * getTemplateMacOsPolicySelect(), sits far down among the macOS profile getters and yields the
     * EL name templateMacOsPolicySelect.
     */
    public static final String TEMPLATE_MAC_OS_POLICY_SELECT = CONTENT_PREFIX + "/template/macOsPolicySelect.xhtml";

    /**
     * General-purpose dialog at "/content/template/confirmDialog.xhtml". The not-deletable dialogs
     * below are separate files in the same folder, each with its own constant and getter, so
     * editing this file does not change them.
     */
    public static final String TEMPLATE_CONFIRM_DIALOG = CONTENT_PREFIX + "/template/confirmDialog.xhtml";

    /**
     * Despite the TEMPLATE_ prefix, this path leads into the devices folder,
     * "/content/devices/confirmDialogAddDeviceManually.xhtml", not into "/content/template/". It
     * spells out "/devices" after CONTENT_PREFIX itself, so it does not move if
     * DEVICE_MANAGEMENT_PREFIX changes.
     */
    public static final String TEMPLATE_CONFIRM_DIALOG_ADD_DEVICE_MANUALLY = CONTENT_PREFIX
            + "/devices/confirmDialogAddDeviceManually.xhtml";

    /**
     * Resolves to "/content/template/installWizard.xhtml" and is exposed as templateInstallWizard.
     * Like APNS_WIZARD, it is a wizard page kept in the template folder rather than beside the
     * settings pages.
     */
    public static final String TEMPLATE_INSTALL_WIZARD = CONTENT_PREFIX + "/template/installWizard.xhtml";

    /**
     * Also in the devices folder: "/content/devices/confirmDialogsListDevices.xhtml". Its getter
     * keeps the constant's spelling, getTemplateDeviceConfirmDialgs(), so the EL property must be
     * written templateDeviceConfirmDialgs, letter for letter.
     */
    public static final String TEMPLATE_DEVICE_CONFIRM_DIALGS = CONTENT_PREFIX
            + "/devices/confirmDialogsListDevices.xhtml";

    /**
     * Shares its file name with DEVICE_MANAGEMENT_LISTDEVICES but lives in another folder: this
     * one gives "/content/template/listDevices.xhtml", that one
     * "/content/devices/listDevices.xhtml". They come from getTemplateListDevices() and
     * getDeviceManagementListdevices(), so using the wrong getter loads the other file.
     */
    public static final String TEMPLATE_LIST_DEVICES = CONTENT_PREFIX + "/template/listDevices.xhtml";

    /**
     * Resolves to "/content/template/listDevicesMultiActions.xhtml" and is read as
     * templateListDevicesMultiActions. Its getter sits near the end of the getter list.
     */
    public static final String TEMPLATE_LIST_DEVICES_MULTI_ACTIONS = CONTENT_PREFIX
            + "/template/listDevicesMultiActions.xhtml";

    /**
     * Every TEMPLATE_CONFIRM_NOT_DELETABLE_* path lies in "/content/template/" and differs only in
     * the reason part of the file name, here confirmDialogNotDeletableAssignedObjects.xhtml. Each
     * of these constants has its own getter, named after the constant in camel case, such as
     * getTemplateConfirmNotDeletableCauseOfAssignedObjects().
     */
    public static final String TEMPLATE_CONFIRM_NOT_DELETABLE_CAUSE_OF_ASSIGNED_OBJECTS = CONTENT_PREFIX
            + "/template/confirmDialogNotDeletableAssignedObjects.xhtml";

    /**
     * Resolves to "/content/template/confirmDialogNotDeletablePartOfTaskBundle.xhtml". The getter
     * spells the last word "Taskbundle", so the EL name is
     * templateConfirmNotDeletableCausePartOfTaskbundle.
     */
    public static final String TEMPLATE_CONFIRM_NOT_DELETABLE_CAUSE_PART_OF_TASKBUNDLE = CONTENT_PREFIX
            + "/template/confirmDialogNotDeletablePartOfTaskBundle.xhtml";

    /**
     * Resolves to "/content/template/confirmDialogNotDeletablePartOfThirdPartyEnrollment.xhtml"
     * and is read through getTemplateConfirmNotDeletableCausePartOfThirdPartyEnrollment().
     */
    public static final String TEMPLATE_CONFIRM_NOT_DELETABLE_CAUSE_PART_OF_THIRD_PARTY_ENROLLMENT = CONTENT_PREFIX
            + "/template/confirmDialogNotDeletablePartOfThirdPartyEnrollment.xhtml";

    /**
     * The EL name follows the getter,
     * getTemplateConfirmNotDeletableCausePerAppVpnReferencedByApp(), which spells "Referenced".
     * The constant name reads "REFRENCED", and the file is
     * confirmDialogNotDeletablePerAppVpn.xhtml. Renaming the constant alone leaves the EL name
     * unchanged.
     */
    public static final String TEMPLATE_CONFIRM_NOT_DELETABLE_CAUSE_PERAPPVPN_REFRENCED_BY_APP = CONTENT_PREFIX
            + "/template/confirmDialogNotDeletablePerAppVpn.xhtml";

    /**
     * Resolves to "/content/template/confirmDialogNotDeletablePartOfComplianceRule.xhtml". The
     * getter writes "Compliancerule" with a lower-case r, so the EL name ends in
     * PartOfCompliancerule.
     */
    public static final String TEMPLATE_CONFIRM_NOT_DELETABLE_CAUSE_PART_OF_COMPLIANCERULE = CONTENT_PREFIX
            + "/template/confirmDialogNotDeletablePartOfComplianceRule.xhtml";

    /**
     * Resolves to "/content/template/confirmDialogNotDeletablePartOfSspGroupSetting.xhtml". Its
     * getter writes "Sspgroup" as one word, giving
     * templateConfirmNotDeletableCausePartOfSspgroupSetting.
     */
    public static final String TEMPLATE_CONFIRM_NOT_DELETABLE_CAUSE_PART_OF_SSPGROUP_SETTING = CONTENT_PREFIX
            + "/template/confirmDialogNotDeletablePartOfSspGroupSetting.xhtml";

    /**
     * Resolves to "/content/template/confirmDialogNotDeletablePartOfAppleDepProfile.xhtml" and is
     * exposed as templateConfirmNotDeletableCausePartOfAppleDepProfile.
     */
    public static final String TEMPLATE_CONFIRM_NOT_DELETABLE_CAUSE_PART_OF_APPLE_DEP_PROFILE = CONTENT_PREFIX
            + "/template/confirmDialogNotDeletablePartOfAppleDepProfile.xhtml";

    /**
     * The app reputation dialogs use their own file prefix,
     * confirmDialogAppReputationNotDeletable, in the same template folder. This one resolves to
     * "/content/template/confirmDialogAppReputationNotDeletableAssignedToProfiles.xhtml".
     */
    public static final String TEMPLATE_CONFIRM_APP_REPUTATION_NOT_DELETABLE_CAUSE_ASSIGNED_TO_PROFILES = CONTENT_PREFIX
            + "/template/confirmDialogAppReputationNotDeletableAssignedToProfiles.xhtml";

    /**
     * The app reputation counterpart of
     * TEMPLATE_CONFIRM_NOT_DELETABLE_CAUSE_PART_OF_COMPLIANCERULE. It names a different file, so
     * the two constants cannot stand in for each other.
     */
    public static final String TEMPLATE_CONFIRM_APP_REPUTATION_NOT_DELETABLE_CAUSE_PART_OF_COMPLIANCERULE = CONTENT_PREFIX
            + "/template/confirmDialogAppReputationNotDeletablePartOfComplianceRule.xhtml";

    /**
     * Same folder and naming scheme as the dialogs above; it is read through
     * getTemplateConfirmNotDeletableCausePartOfKnoxMobileEnrollment().
     */
    public static final String TEMPLATE_CONFIRM_NOT_DELETABLE_CAUSE_PART_OF_KNOX_MOBILE_ENROLLMENT = CONTENT_PREFIX
            + "/template/confirmDialogNotDeletablePartOfKnoxMobileEnrollment.xhtml";

    /**
     * Its getter, getTemplateConfirmNotDeletableCausePartOfZeroTouchEnrollment(), is declared
     * right after getSettingsDalvavioSetupTabZeroTouchEnrollment() near the end of the class.
     */
    public static final String TEMPLATE_CONFIRM_NOT_DELETABLE_CAUSE_PART_OF_ZERO_TOUCH_ENROLLMENT = CONTENT_PREFIX
            + "/template/confirmDialogNotDeletablePartOfZeroTouchEnrollment.xhtml";

    /**
     * Resolves to "/content/template/extendedDeviceFilter.xhtml" and is exposed as
     * templateExtendedDeviceFilter.
     */
    public static final String TEMPLATE_EXTENDED_DEVICE_FILTER = CONTENT_PREFIX + "/template/extendedDeviceFilter.xhtml";

    /**
     * The file name is singular, smtpSetting.xhtml, although the constant says SETTINGS. Two more
     * SMTP pages exist in other folders, SETTINGS_DALVAVIO_SETUP_TAB_SMTP in dalvavio_setup and
     * SETTINGS_SYSTEM_SETUP_TAB_SMTP in system_setup, and each is a separate file.
     */
    public static final String TEMPLATE_SMTP_SETTINGS = CONTENT_PREFIX + "/template/smtpSetting.xhtml";

    /**
     * The constant ends in INCONSISTENT, while the file is
     * confirmDialogCustomerAssignmentInconsistency.xhtml. The getter follows the constant:
     * getTemplateConfirmCustomerAssignmentInconsistent().
     */
    public static final String TEMPLATE_CONFIRM_CUSTOMER_ASSIGNMENT_INCONSISTENT = CONTENT_PREFIX
            + "/template/confirmDialogCustomerAssignmentInconsistency.xhtml";

    /**
     * Resolves to "/content/template/simpleInfoDialog.xhtml" and is read as
     * templateSimpleInfoDialog.
     */
    public static final String TEMPLATE_SIMPLE_INFO_DIALOG = CONTENT_PREFIX + "/template/simpleInfoDialog.xhtml";

    // DalvavioContainer stuff

    public static final String TEMPLATE_SOPHOSCONTAINER_SSB_CONFIG_LIST_DOMAINS = CONTENT_PREFIX
            + "/template/sophoscontainer/configs/ssb/listDomains.xhtml";

    /**
     * These three paths share the folder ".../configs/ssb/" below the template tree and end in
     * listDomains, showDomain and confirmDialogs. Their getters sit together right after
     * getNews().
     */
    public static final String TEMPLATE_SOPHOSCONTAINER_SSB_CONFIG_SHOW_DOMAIN = CONTENT_PREFIX
            + "/template/sophoscontainer/configs/ssb/showDomain.xhtml";

    /**
     * Same folder as the two constants above. The shared part is not held in its own constant, so
     * moving that folder means editing all three literals.
     */
    public static final String TEMPLATE_SOPHOSCONTAINER_SSB_CONFIG_CONFIRM_DIALOGS = CONTENT_PREFIX
            + "/template/sophoscontainer/configs/ssb/confirmDialogs.xhtml";

    // AppManagemement

    public static final String APP_MANAGEMENT_CONTAINER = CONTENT_PREFIX + "/appmanagement/showAppContainer.xhtml";

    /**
     * Resolves to "/content/appmanagement/listApplications.xhtml", at the top of the app pages.
     * The platform pages sit in the android, ios, macos, winphone and windesktop subfolders.
     */
    public static final String APP_MANAGEMENT_LISTAPPLICATIONS = CONTENT_PREFIX
            + "/appmanagement/listApplications.xhtml";

    /**
     * Per-platform app pages come in File and Link pairs, such as showAndroidAppFile.xhtml and
     * showAndroidAppLink.xhtml. The getter keeps the words joined in lower case, so EL reads
     * appManagementShowandroidfile.
     */
    public static final String APP_MANAGEMENT_SHOWANDROIDFILE = CONTENT_PREFIX
            + "/appmanagement/android/showAndroidAppFile.xhtml";

    /**
     * Resolves to "/content/appmanagement/android/showAndroidAppLink.xhtml"; EL name
     * appManagementShowandroidlink.
     */
    public static final String APP_MANAGEMENT_SHOWANDROIDLINK = CONTENT_PREFIX
            + "/appmanagement/android/showAndroidAppLink.xhtml";

    /**
     * Resolves to "/content/appmanagement/winphone/showWinPhoneAppFile.xhtml", read through
     * getAppManagementShowwinphonefile().
     */
    public static final String APP_MANAGEMENT_SHOWWINPHONEFILE = CONTENT_PREFIX
            + "/appmanagement/winphone/showWinPhoneAppFile.xhtml";

    /**
     * The Link half of the winphone pair; EL name appManagementShowwinphonelink.
     */
    public static final String APP_MANAGEMENT_SHOWWINPHONELINK = CONTENT_PREFIX
            + "/appmanagement/winphone/showWinPhoneAppLink.xhtml";

    /**
     * Resolves to "/content/appmanagement/ios/showIosAppFile.xhtml"; EL name
     * appManagementShowiosfile.
     */
    public static final String APP_MANAGEMENT_SHOWIOSFILE = CONTENT_PREFIX
            + "/appmanagement/ios/showIosAppFile.xhtml";

    /**
     * The Link half of the iOS pair; EL name appManagementShowioslink.
     */
    public static final String APP_MANAGEMENT_SHOWIOSLINK = CONTENT_PREFIX
            + "/appmanagement/ios/showIosAppLink.xhtml";

    /**
     * Resolves to "/content/appmanagement/macos/showMacOsAppLink.xhtml". Its getter mixes case,
     * getAppManagementShowMacOslink(), so the EL name is appManagementShowMacOslink, with a
     * capital M and O.
     */
    public static final String APP_MANAGEMENT_SHOWMACOSLINK = CONTENT_PREFIX
            + "/appmanagement/macos/showMacOsAppLink.xhtml";

    /**
     * Install and uninstall sit at the top of the appmanagement folder, not per platform:
     * "/content/appmanagement/installApp.xhtml".
     */
    public static final String APP_MANAGEMENT_INSTALLAPP = CONTENT_PREFIX + "/appmanagement/installApp.xhtml";

    /**
     * Resolves to "/content/appmanagement/uninstallApp.xhtml"; EL name appManagementUninstallapp.
     */
    public static final String APP_MANAGEMENT_UNINSTALLAPP = CONTENT_PREFIX + "/appmanagement/uninstallApp.xhtml";

    /**
     * Resolves to "/content/appmanagement/listApprovedAfwApplications.xhtml". Its getter is
     * getAppManagementListafwapplications(), so the EL name, appManagementListafwapplications,
     * leaves out the word "approved".
     */
    public static final String APP_MANAGEMENT_LIST_APPROVED_AFW_APPLICATIONS = CONTENT_PREFIX
            + "/appmanagement/listApprovedAfwApplications.xhtml";

    /**
     * Lies in the top appmanagement folder, not in the android subfolder:
     * "/content/appmanagement/showApprovedApp.xhtml".
     */
    public static final String APP_MANAGEMENT_SHOW_APPROVED_AFW_APP = CONTENT_PREFIX
            + "/appmanagement/showApprovedApp.xhtml";

    /**
     * Resolves to "/content/appmanagement/installAfwApp.xhtml", next to the general
     * installApp.xhtml, which is a separate file.
     */
    public static final String APP_MANAGEMENT_INSTALLAFWAPP = CONTENT_PREFIX + "/appmanagement/installAfwApp.xhtml";

    /**
     * Resolves to "/content/appmanagement/uninstallAfwApp.xhtml", the counterpart of
     * APP_MANAGEMENT_UNINSTALLAPP.
     */
    public static final String APP_MANAGEMENT_UNINSTALLAFWAPP = CONTENT_PREFIX + "/appmanagement/uninstallAfwApp.xhtml";

    /**
     * Resolves to "/content/appmanagement/windesktop/showWinDesktopWin32Link.xhtml"; its getter is
     * all lower case after "Show", giving appManagementShowwindesktopwin32link.
     */
    public static final String APP_MANAGEMENT_SHOWWINDESKTOPWIN32LINK = CONTENT_PREFIX
            + "/appmanagement/windesktop/showWinDesktopWin32Link.xhtml";

    /**
     * Second windesktop page,
     * "/content/appmanagement/windesktop/showWinDesktopAppStoreLink.xhtml", read as
     * appManagementShowwindesktopappstorelink.
     */
    public static final String APP_MANAGEMENT_SHOWWINDESKTOPAPPSTORELINK = CONTENT_PREFIX
            + "/appmanagement/windesktop/showWinDesktopAppStoreLink.xhtml";

    /**
     * Resolves to "/content/appmanagement/macos/showMacOsAppFile.xhtml", the File half of the
     * macOS pair.
     */
    public static final String APP_MANAGEMENT_SHOWMACOSAPPFILE = CONTENT_PREFIX
            + "/appmanagement/macos/showMacOsAppFile.xhtml";

    /**
     * Sits with the iOS app pages: "/content/appmanagement/ios/showIosManagedSettings.xhtml", read
     * as appManagementIosManagedSettings.
     */
    public static final String APP_MANAGEMENT_IOS_MANAGED_SETTINGS = CONTENT_PREFIX
            + "/appmanagement/ios/showIosManagedSettings.xhtml";

    // Audit Log

    public static final String AUDIT_LOG = CONTENT_PREFIX + "/audit/showAuditLog.xhtml";

    // Customer Stuff

    public static final String CUSTOMER_MANAGEMENT_UI_FRAGMENT = CONTENT_PREFIX + "/mta/customerManagement.xhtml";

    /**
     * Has its own folder despite the section heading above: "/content/news/news.xhtml", read as
     * #{pages.news}.
     */
    public static final String NEWS = CONTENT_PREFIX + "/news/news.xhtml";

    /**
     * Resolves to "/content/dashboard/dashboard.xhtml"; EL name dashboardUiFragment.
     */
    public static final String DASHBOARD_UI_FRAGMENT = CONTENT_PREFIX + "/dashboard/dashboard.xhtml";

    /**
     * Shares the dashboard folder: "/content/dashboard/onboardingWizard.xhtml", read through
     * getOnboardingWizard().
     */
    public static final String ONBOARDING_WIZARD = CONTENT_PREFIX + "/dashboard/onboardingWizard.xhtml";

    // Device Management

    public static final String DEVICE_MANAGEMENT_PREFIX = CONTENT_PREFIX + "/devices";

    /**
     * Built on DEVICE_MANAGEMENT_PREFIX: "/content/devices" + "/listDevices.xhtml" gives
     * "/content/devices/listDevices.xhtml". Changing that prefix moves every constant in this
     * group, but not the two device dialogs near the top, which spell out "/devices" themselves.
     */
    public static final String DEVICE_MANAGEMENT_LISTDEVICES = DEVICE_MANAGEMENT_PREFIX + "/listDevices.xhtml";

    /**
     * Resolves to "/content/devices/listAppleDepDevices.xhtml", at the top of the devices folder
     * rather than in showDevice.
     */
    public static final String DEVICE_MANAGEMENT_LIST_APPLE_DEP_DEVICES = DEVICE_MANAGEMENT_PREFIX
            + "/listAppleDepDevices.xhtml";

    /**
     * Resolves to "/content/devices/showAppleDepDevice.xhtml"; EL name
     * deviceManagementShowAppleDepDevice.
     */
    public static final String DEVICE_MANAGEMENT_SHOW_APPLE_DEP_DEVICE = DEVICE_MANAGEMENT_PREFIX
            + "/showAppleDepDevice.xhtml";

    /**
     * Device detail pages go one folder deeper, into showDevice, with one file per platform: here
     * "/content/devices/showDevice/androidDevice.xhtml".
     */
    public static final String DEVICE_MANAGEMENT_SHOWANDROIDDEVICE = DEVICE_MANAGEMENT_PREFIX
            + "/showDevice/androidDevice.xhtml";

    /**
     * Resolves to "/content/devices/showDevice/androidIotDevice.xhtml" and is read as
     * deviceManagementShowandroidiotdevice.
     */
    public static final String DEVICE_MANAGEMENT_SHOWANDROIDIOTDEVICE = DEVICE_MANAGEMENT_PREFIX
            + "/showDevice/androidIotDevice.xhtml";

    /**
     * Resolves to "/content/devices/showDevice/iosDevice.xhtml".
     */
    public static final String DEVICE_MANAGEMENT_SHOWIOSDEVICE = DEVICE_MANAGEMENT_PREFIX
            + "/showDevice/iosDevice.xhtml";

    /**
     * Resolves to "/content/devices/showDevice/windowsMobileDevice.xhtml"; the file name says
     * windowsMobile where the constant says WINDOWSMOBILE.
     */
    public static final String DEVICE_MANAGEMENT_SHOWWINDOWSMOBILEDEVICE = DEVICE_MANAGEMENT_PREFIX
            + "/showDevice/windowsMobileDevice.xhtml";

    /**
     * Resolves to "/content/devices/showDevice/windowsDesktopDevice.xhtml".
     */
    public static final String DEVICE_MANAGEMENT_SHOWWINDOWSDESKTOPDEVICE = DEVICE_MANAGEMENT_PREFIX
            + "/showDevice/windowsDesktopDevice.xhtml";

    /**
     * Resolves to "/content/devices/showDevice/windowsIotDevice.xhtml".
     */
    public static final String DEVICE_MANAGEMENT_SHOWWINDOWSIOTDEVICE = DEVICE_MANAGEMENT_PREFIX
            + "/showDevice/windowsIotDevice.xhtml";

    /**
     * Resolves to "/content/devices/importDevices.xhtml", at the top of the devices folder.
     */
    public static final String DEVICE_MANAGEMENT_IMPORTDEVICES = DEVICE_MANAGEMENT_PREFIX + "/importDevices.xhtml";

    /**
     * Resolves to "/content/devices/showDevice/macOsDevice.xhtml", beside the other device detail
     * files.
     */
    public static final String DEVICE_MANAGEMENT_SHOWMACOSDEVICE = DEVICE_MANAGEMENT_PREFIX
            + "/showDevice/macOsDevice.xhtml";

    // Devicegroups Stuff

    public static final String DEVICEGROUP_MANAGEMENT_LISTDEVICEGROUPS = CONTENT_PREFIX
            + "/devicegroups/listDeviceGroups.xhtml";

    /**
     * Resolves to "/content/devicegroups/showDeviceGroup.xhtml"; the list page is in the same
     * folder.
     */
    public static final String DEVICEGROUP_MANAGEMENT_SHOWDEVICEGROUP = CONTENT_PREFIX
            + "/devicegroups/showDeviceGroup.xhtml";

    // AdminUsers Stuff

    public static final String ADMINUSER_MANAGEMENT_LISTUSERS = CONTENT_PREFIX + "/adminusers/listAdminUsers.xhtml";

    /**
     * Resolves to "/content/adminusers/showAdminUser.xhtml". Internal, external, cloud and other
     * users each have separate folders further down.
     */
    public static final String ADMINUSER_MANAGEMENT_SHOWUSER = CONTENT_PREFIX + "/adminusers/showAdminUser.xhtml";

    // App Reputation Stuff

    public static final String SETTINGS_APP_REPUTATION = CONTENT_PREFIX + "/settings/appreputation/showAppReputation.xhtml";

    /**
     * All four app reputation pages sit in "/content/settings/appreputation/"; this container page
     * is showAppReputationContainer.xhtml.
     */
    public static final String SETTINGS_APP_REPUTATION_CONTAINER = CONTENT_PREFIX + "/settings/appreputation/showAppReputationContainer.xhtml";

    /**
     * Resolves to "/content/settings/appreputation/showAppReputationImport.xhtml"; EL name
     * settingsAppReputationImport.
     */
    public static final String SETTINGS_APP_REPUTATION_IMPORT = CONTENT_PREFIX + "/settings/appreputation/showAppReputationImport.xhtml";

    /**
     * Resolves to "/content/settings/appreputation/showAppReputationList.xhtml"; EL name
     * settingsAppReputationList.
     */
    public static final String SETTINGS_APP_REPUTATION_LIST = CONTENT_PREFIX + "/settings/appreputation/showAppReputationList.xhtml";

    // General Settings Stuff

    public static final String SETTINGS_GENERAL = CONTENT_PREFIX + "/settings/general/showGeneralSettingTabs.xhtml";

    /**
     * Resolves to "/content/settings/general/showGeneralClientConfig.xhtml". The later
     * SETTINGS_GENERAL_TAB_*_CLIENT constants add per-platform client pages to the same folder.
     */
    public static final String SETTINGS_GENERAL_TAB_GENERAL_CLIENT = CONTENT_PREFIX
            + "/settings/general/showGeneralClientConfig.xhtml";

    /**
     * Resolves to "/content/settings/general/showPersonalSettings.xhtml", one of the tabs of
     * SETTINGS_GENERAL.
     */
    public static final String SETTINGS_GENERAL_TAB_PERSONAL = CONTENT_PREFIX
            + "/settings/general/showPersonalSettings.xhtml";

    /**
     * Resolves to "/content/settings/general/showChangePassword.xhtml". USER_CHANGE_PASSWORD
     * points at a different file, "/content/user/changePassword.xhtml", so the two getters are not
     * interchangeable.
     */
    public static final String SETTINGS_GENERAL_TAB_CHANGEPWD = CONTENT_PREFIX
            + "/settings/general/showChangePassword.xhtml";

    /**
     * Resolves to "/content/settings/general/showPasswordPolicies.xhtml"; EL name
     * settingsGeneralTabPwdpolicies.
     */
    public static final String SETTINGS_GENERAL_TAB_PWDPOLICIES = CONTENT_PREFIX
            + "/settings/general/showPasswordPolicies.xhtml";

    /**
     * Resolves to "/content/settings/general/showEmailSettings.xhtml". It is separate from the
     * SMTP pages in the setup folders.
     */
    public static final String SETTINGS_GENERAL_TAB_EMAIL_SETTINGS = CONTENT_PREFIX + "/settings/general/showEmailSettings.xhtml";

    /**
     * Resolves to "/content/settings/general/showTechnicalContact.xhtml".
     */
    public static final String SETTINGS_GENERAL_TAB_TECHNICAL_CONTACT = CONTENT_PREFIX
            + "/settings/general/showTechnicalContact.xhtml";

    /**
     * Resolves to "/content/settings/general/showPrivacy.xhtml"; its getter is declared near the
     * end of the class.
     */
    public static final String SETTINGS_GENERAL_TAB_PRIVACY = CONTENT_PREFIX + "/settings/general/showPrivacy.xhtml";

    // SSP Self Service Portal

    public static final String SETTINGS_SSP = CONTENT_PREFIX + "/settings/ssp/listSspGroupConfigs.xhtml";

    /**
     * Resolves to "/content/settings/ssp/showSspGroupConfig.xhtml", beside SETTINGS_SSP's
     * listSspGroupConfigs.xhtml in the same folder.
     */
    public static final String SETTINGS_SSP_GROUP_CONFIGS_SHOW = CONTENT_PREFIX + "/settings/ssp/showSspGroupConfig.xhtml";

    /**
     * Resolves to "/content/settings/ssp/listSspTextPresets.xhtml".
     */
    public static final String SETTINGS_SSP_TEXT_PRESETS_LIST = CONTENT_PREFIX + "/settings/ssp/listSspTextPresets.xhtml";

    /**
     * Resolves to "/content/settings/ssp/showSspTextPreset.xhtml", the single-item page for the
     * list above.
     */
    public static final String SETTINGS_SSP_TEXT_PRESETS_SHOW = CONTENT_PREFIX + "/settings/ssp/showSspTextPreset.xhtml";

    /**
     * Entry page of the tabbed SSP settings, "/content/settings/ssp/old/showSettings.xhtml". The
     * SETTINGS_SSP_TAB_* constants share that old subfolder, while SETTINGS_SSP points one level
     * up.
     */
    public static final String SETTINGS_SSP_OLD = CONTENT_PREFIX + "/settings/ssp/old/showSettings.xhtml";

    /**
     * Resolves to "/content/settings/ssp/old/showConfiguration.xhtml".
     */
    public static final String SETTINGS_SSP_TAB_CONFIG = CONTENT_PREFIX + "/settings/ssp/old/showConfiguration.xhtml";

    /**
     * Resolves to "/content/settings/ssp/old/showAgreement.xhtml".
     */
    public static final String SETTINGS_SSP_TAB_AGREEMENT = CONTENT_PREFIX + "/settings/ssp/old/showAgreement.xhtml";

    /**
     * Resolves to "/content/settings/ssp/old/showPostInstallText.xhtml".
     */
    public static final String SETTINGS_SSP_TAB_POST_INSTALL_TEXT = CONTENT_PREFIX
            + "/settings/ssp/old/showPostInstallText.xhtml";

    /**
     * Resolves to "/content/settings/ssp/old/showGroupSettings.xhtml". The ADD_PROVISIONING page
     * and the ROW_CONTENT pages below sit in the same subfolder.
     */
    public static final String SETTINGS_SSP_TAB_GROUP = CONTENT_PREFIX
            + "/settings/ssp/old/showGroupSettings.xhtml";

    public static final String SETTINGS_SSP_TAB_WELCOME_EMAIL = CONTENT_PREFIX
            + "/settings/ssp/old/showWelcomeEmail.xhtml";

    /**
     * Resolves to "/content/settings/ssp/old/addSspGroupProvisioningSettings.xhtml"; EL name
     * settingsSspTabGroupAddProvisioning.
     */
    public static final String SETTINGS_SSP_TAB_GROUP_ADD_PROVISIONING = CONTENT_PREFIX
            + "/settings/ssp/old/addSspGroupProvisioningSettings.xhtml";

    /**
     * Five row-content files share the pattern showGroupSettingsRowContent_<suffix>.xhtml with the
     * suffixes android, ios, macos, wp and wd. Each is exposed by a getter ending in that suffix,
     * such as getSettingsSspTabGroupRowContentAndroid().
     */
    public static final String SETTINGS_SSP_TAB_GROUP_ROW_CONTENT_ANDROID = CONTENT_PREFIX
            + "/settings/ssp/old/showGroupSettingsRowContent_android.xhtml";

    /**
     * Suffix ios: "/content/settings/ssp/old/showGroupSettingsRowContent_ios.xhtml".
     */
    public static final String SETTINGS_SSP_TAB_GROUP_ROW_CONTENT_IOS = CONTENT_PREFIX
            + "/settings/ssp/old/showGroupSettingsRowContent_ios.xhtml";

    /**
     * Suffix macos: "/content/settings/ssp/old/showGroupSettingsRowContent_macos.xhtml".
     */
    public static final String SETTINGS_SSP_TAB_GROUP_ROW_CONTENT_MACOS = CONTENT_PREFIX
            + "/settings/ssp/old/showGroupSettingsRowContent_macos.xhtml";

    /**
     * Suffix wp; its getter is getSettingsSspTabGroupRowContentWp().
     */
    public static final String SETTINGS_SSP_TAB_GROUP_ROW_CONTENT_WP = CONTENT_PREFIX
            + "/settings/ssp/old/showGroupSettingsRowContent_wp.xhtml";

    /**
     * Suffix wd; its getter is getSettingsSspTabGroupRowContentWd().
     */
    public static final String SETTINGS_SSP_TAB_GROUP_ROW_CONTENT_WD = CONTENT_PREFIX
            + "/settings/ssp/old/showGroupSettingsRowContent_wd.xhtml";

    // Apple Setup stuff

    public static final String SETTINGS_APPLE_SETUP = CONTENT_PREFIX + "/settings/apple_setup/showAppleSettingTabs.xhtml";

    /**
     * Resolves to "/content/settings/apple_setup/showIosClientConfig.xhtml".
     * SETTINGS_GENERAL_TAB_IOS_CLIENT uses the same file name in the general folder, so the two
     * getters load different files.
     */
    public static final String SETTINGS_APPLE_SETUP_TAB_IOS_CLIENT = CONTENT_PREFIX
            + "/settings/apple_setup/showIosClientConfig.xhtml";

    /**
     * Resolves to "/content/settings/apple_setup/showAPNSSettings.xhtml".
     * SETTINGS_SYSTEM_SETUP_TAB_APNS names the same file in system_setup.
     */
    public static final String SETTINGS_APPLE_SETUP_TAB_APNS = CONTENT_PREFIX + "/settings/apple_setup/showAPNSSettings.xhtml";

    /**
     * Grouped with Apple setup, but it lives in the template folder:
     * "/content/template/apnswizard.xhtml", with the file name all in lower case.
     */
    public static final String APNS_WIZARD = CONTENT_PREFIX + "/template/apnswizard.xhtml";

    /**
     * Resolves to "/content/settings/apple_setup/showAirplaySettings.xhtml"; a system_setup file
     * of the same name has its own constant.
     */
    public static final String SETTINGS_APPLE_SETUP_TAB_AIRPLAY = CONTENT_PREFIX
            + "/settings/apple_setup/showAirplaySettings.xhtml";

    /**
     * Resolves to "/content/settings/apple_setup/showVPPSettings.xhtml".
     */
    public static final String SETTINGS_APPLE_SETUP_TAB_VPP = CONTENT_PREFIX + "/settings/apple_setup/showVPPSettings.xhtml";

    /**
     * Resolves to "/content/settings/apple_setup/showAppleDEPSettings.xhtml", versus
     * SETTINGS_SYSTEM_SETUP_TAB_APPLE_DEP in system_setup.
     */
    public static final String SETTINGS_APPLE_SETUP_TAB_APPLE_DEP = CONTENT_PREFIX
            + "/settings/apple_setup/showAppleDEPSettings.xhtml";

    /**
     * Resolves to "/content/settings/apple_setup/showAppleDEPProfilesSettings.xhtml".
     */
    public static final String SETTINGS_APPLE_SETUP_TAB_APPLE_DEP_PROFILES = CONTENT_PREFIX
            + "/settings/apple_setup/showAppleDEPProfilesSettings.xhtml";

    // Android Setup stuff

    public static final String SETTINGS_ANDROID_SETUP = CONTENT_PREFIX
            + "/settings/android_setup/showAndroidSettingTabs.xhtml";

    /**
     * Resolves to "/content/settings/android_setup/showAndroidClientConfig.xhtml".
     * SETTINGS_GENERAL_TAB_ANDROID_CLIENT uses the same file name in the general folder.
     */
    public static final String SETTINGS_ANDROID_SETUP_TAB_ANDROID_CLIENT = CONTENT_PREFIX
            + "/settings/android_setup/showAndroidClientConfig.xhtml";

    /**
     * Resolves to "/content/settings/android_setup/showAndroidForWorkSettings.xhtml"; EL name
     * settingsAndroidSetupTabAfw.
     */
    public static final String SETTINGS_ANDROID_SETUP_TAB_AFW = CONTENT_PREFIX
            + "/settings/android_setup/showAndroidForWorkSettings.xhtml";

    /**
     * Same file name as SETTINGS_SYSTEM_SETUP_TAB_KNOX, but in android_setup.
     * getSettingsAndroidSetupTabKnox() returns this one and getSettingsSystemSetupTabKnox()
     * returns the other.
     */
    public static final String SETTINGS_ANDROID_SETUP_TAB_KNOX = CONTENT_PREFIX
            + "/settings/android_setup/showSamsungKnoxLicenseSettings.xhtml";

    /**
     * Resolves to "/content/settings/android_setup/showKnoxMobileEnrollmentSettings.xhtml"; its
     * getter sits near the end of the class.
     */
    public static final String SETTINGS_ANDROID_SETUP_TAB_KNOX_MOBILE_ENROLLMENT = CONTENT_PREFIX
            + "/settings/android_setup/showKnoxMobileEnrollmentSettings.xhtml";

    /**
     * This tab sits in android_setup, even though its getter
     * getSettingsDalvavioSetupTabZeroTouchEnrollment() names dalvavio setup.
     */
    public static final String SETTINGS_ANDROID_SETUP_TAB_ZERO_TOUCH_ENROLLMENT = CONTENT_PREFIX
            + "/settings/android_setup/showZeroTouchEnrollmentSettings.xhtml";

    // Microsoft Setup Stuff

    public static final String SETTINGS_MICROSOFT_SETUP = CONTENT_PREFIX
            + "/settings/microsoft_setup/showMicrosoftSettingTabs.xhtml";

    /**
     * Resolves to "/content/settings/microsoft_setup/showWindowsConfig.xhtml". Both
     * getSettingsMicrosoftSetupTabWinPhoneClient() and getSettingsGeneralTabWinphoneClient()
     * return it.
     */
    public static final String SETTINGS_MICROSOFT_SETUP_TAB_WINPHONE_CLIENT = CONTENT_PREFIX
            + "/settings/microsoft_setup/showWindowsConfig.xhtml";

    // Dalvavio Setup Stuff

    public static final String SETTINGS_DALVAVIO_SETUP = CONTENT_PREFIX
            + "/settings/dalvavio_setup/showDalvavioSettingTabs.xhtml";

    /**
     * Resolves to "/content/settings/dalvavio_setup/showLicenseSettings.xhtml", while
     * SETTINGS_SYSTEM_SETUP_TAB_LICENSE names the same file in system_setup.
     */
    public static final String SETTINGS_DALVAVIO_SETUP_TAB_LICENSE = CONTENT_PREFIX
            + "/settings/dalvavio_setup/showLicenseSettings.xhtml";

    /**
     * Resolves to "/content/settings/dalvavio_setup/showDuoSettings.xhtml".
     */
    public static final String SETTINGS_DALVAVIO_SETUP_TAB_DUO = CONTENT_PREFIX
            + "/settings/dalvavio_setup/showDuoSettings.xhtml";

    /**
     * Resolves to "/content/settings/dalvavio_setup/showSCEPSettings.xhtml", one of several
     * dalvavio_setup tabs with a system_setup twin.
     */
    public static final String SETTINGS_DALVAVIO_SETUP_TAB_SCEP = CONTENT_PREFIX
            + "/settings/dalvavio_setup/showSCEPSettings.xhtml";

    /**
     * The "USER" tab opens "showLdapConfig.xhtml". This is a different page from
     * SETTINGS_DALVAVIO_SETUP_TAB_LDAP_USER_AUTH, which opens "showLdapUserAuth.xhtml" in the same
     * folder.
     */
    public static final String SETTINGS_DALVAVIO_SETUP_TAB_USER = CONTENT_PREFIX
            + "/settings/dalvavio_setup/showLdapConfig.xhtml";

    /**
     * The constant says REAP, and the file is showRemoteEasSettings.xhtml in dalvavio_setup.
     */
    public static final String SETTINGS_DALVAVIO_SETUP_TAB_REAP = CONTENT_PREFIX
            + "/settings/dalvavio_setup/showRemoteEasSettings.xhtml";

    /**
     * Resolves to "/content/settings/dalvavio_setup/showNACSettings.xhtml".
     */
    public static final String SETTINGS_DALVAVIO_SETUP_TAB_NAC = CONTENT_PREFIX
            + "/settings/dalvavio_setup/showNACSettings.xhtml";

    /**
     * Resolves to "/content/settings/dalvavio_setup/showSMTPSettings.xhtml", which
     * getSettingsDalvavioSetupTabSmtp() returns.
     */
    public static final String SETTINGS_DALVAVIO_SETUP_TAB_SMTP = CONTENT_PREFIX
            + "/settings/dalvavio_setup/showSMTPSettings.xhtml";

    /**
     * Resolves to "/content/settings/dalvavio_setup/showProxySettings.xhtml".
     */
    public static final String SETTINGS_DALVAVIO_SETUP_TAB_PROXY = CONTENT_PREFIX
            + "/settings/dalvavio_setup/showProxySettings.xhtml";

    /**
     * The constant says ACCESS, and the file is showAccessWhitelistSettings.xhtml in
     * dalvavio_setup.
     */
    public static final String SETTINGS_DALVAVIO_SETUP_TAB_ACCESS = CONTENT_PREFIX
            + "/settings/dalvavio_setup/showAccessWhitelistSettings.xhtml";

    /**
     * Resolves to "/content/settings/dalvavio_setup/showFileUploadSizeSettings.xhtml"; the getter
     * name writes "fileupload" in lower case.
     */
    public static final String SETTINGS_DALVAVIO_SETUP_TAB_FILEUPLOADSIZE = CONTENT_PREFIX
            + "/settings/dalvavio_setup/showFileUploadSizeSettings.xhtml";

    /**
     * Two getters, getSettingsDalvavioSetupTabAuditLog() and getSettingsSystemSetupTabAuditlog(),
     * return this dalvavio_setup path. getSettingsSystemSetupTabAuditLog(), with a capital L,
     * returns the system_setup file instead.
     */
    public static final String SETTINGS_DALVAVIO_SETUP_TAB_AUDITLOG = CONTENT_PREFIX + "/settings/dalvavio_setup/showAuditLogSettings.xhtml";

    /**
     * Resolves to "/content/settings/dalvavio_setup/showSSLCertificateSettings.xhtml"; the
     * system_setup twin is SETTINGS_SYSTEM_SETUP_TAB_SSLCERTS.
     */
    public static final String SETTINGS_DALVAVIO_SETUP_TAB_SSLCERTS = CONTENT_PREFIX + "/settings/dalvavio_setup/showSSLCertificateSettings.xhtml";

    /**
     * Resolves to "/content/settings/dalvavio_setup/showSGNSettings.xhtml".
     */
    public static final String SETTINGS_DALVAVIO_SETUP_TAB_SGN = CONTENT_PREFIX + "/settings/dalvavio_setup/showSGNSettings.xhtml";

    /**
     * Resolves to "/content/settings/dalvavio_setup/showSystemMessagesSettings.xhtml".
     */
    public static final String SETTINGS_DALVAVIO_SETUP_TAB_SYSTEM_MESSAGES = CONTENT_PREFIX + "/settings/dalvavio_setup/showSystemMessagesSettings.xhtml";

    /**
     * Resolves to "/content/settings/dalvavio_setup/showThirdPartyEmmSettings.xhtml"; EL name
     * settingsDalvavioSetupTabThirdPartyEmm.
     */
    public static final String SETTINGS_DALVAVIO_SETUP_TAB_THIRD_PARTY_EMM =
            CONTENT_PREFIX + "/settings/dalvavio_setup/showThirdPartyEmmSettings.xhtml";

    /**
     * Resolves to "/content/settings/dalvavio_setup/showCustomerProperties.xhtml".
     * SETTINGS_GENERAL_TAB_CUSTOMER_PROPS uses the same file name in the general folder.
     */
    public static final String SETTINGS_DALVAVIO_SETUP_TAB_CUSTOMER_PROPS =
            CONTENT_PREFIX + "/settings/dalvavio_setup/showCustomerProperties.xhtml";

    /**
     * Resolves to "/content/settings/dalvavio_setup/showDevicePropertyTemplateConfig.xhtml", while
     * SETTINGS_GENERAL_TAB_DEVICE_PROPS_TEMPLATE names the general-folder file.
     */
    public static final String SETTINGS_DALVAVIO_SETUP_TAB_DEVICE_PROPS_TEMPLATE =
            CONTENT_PREFIX + "/settings/dalvavio_setup/showDevicePropertyTemplateConfig.xhtml";

    /**
     * This page sits in dalvavio_setup even though its getters are named
     * getSettingsMicrosoftSetupTab…. The same holds for SETTINGS_DALVAVIO_SETUP_TAB_AZURE_MTD below.
     */
    public static final String SETTINGS_DALVAVIO_SETUP_TAB_AZURE = CONTENT_PREFIX
            + "/settings/dalvavio_setup/showMicrosoftAzureSettings.xhtml";

    /**
     * Resolves to "/content/settings/dalvavio_setup/showAzureMtdSettings.xhtml".
     */
    public static final String SETTINGS_DALVAVIO_SETUP_TAB_AZURE_MTD = CONTENT_PREFIX
            + "/settings/dalvavio_setup/showAzureMtdSettings.xhtml";

    /**
     * Resolves to "/content/settings/dalvavio_setup/showCentralExportSettings.xhtml".
     */
    public static final String SETTINGS_DALVAVIO_SETUP_TAB_EXPORT_TO_CENTRAL = CONTENT_PREFIX
            + "/settings/dalvavio_setup/showCentralExportSettings.xhtml";

    /**
     * Resolves to "/content/settings/dalvavio_setup/showCentralImportSettings.xhtml"; the constant
     * says IMPORT_TO, and the file says CentralImport.
     */
    public static final String SETTINGS_DALVAVIO_SETUP_TAB_IMPORT_TO_CENTRAL = CONTENT_PREFIX
            + "/settings/dalvavio_setup/showCentralImportSettings.xhtml";

    /**
     * Compare SETTINGS_DALVAVIO_SETUP_TAB_USER, which opens showLdapConfig.xhtml. This constant
     * resolves to "/content/settings/dalvavio_setup/showLdapUserAuth.xhtml".
     */
    public static final String SETTINGS_DALVAVIO_SETUP_TAB_LDAP_USER_AUTH = CONTENT_PREFIX
            + "/settings/dalvavio_setup/showLdapUserAuth.xhtml";

    // Profile Management iOS Stuff

    public static final String PROFILE_MANAGEMENT_LISTIOSPROFILE = CONTENT_PREFIX + "/profiles/ios/listProfiles.xhtml";

    /**
     * Resolves to "/content/profiles/ios/showProfile.xhtml". Every platform folder under
     * "/content/profiles/" has its own showProfile or showPolicy file, so the platform segment is
     * what selects the page.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSPROFILE = CONTENT_PREFIX + "/profiles/ios/showProfile.xhtml";

    /**
     * Resolves to "/content/profiles/ios/showProfileContainer.xhtml"; EL name
     * profileManagementShowiosprofileContainer.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSPROFILE_CONTAINER = CONTENT_PREFIX
            + "/profiles/ios/showProfileContainer.xhtml";

    /**
     * Resolves to "/content/profiles/ios/showImportProfile.xhtml"; EL name
     * profileManagementImportiosprofile.
     */
    public static final String PROFILE_MANAGEMENT_IMPORTIOSPROFILE = CONTENT_PREFIX
            + "/profiles/ios/showImportProfile.xhtml";

    /**
     * Configuration pages sit one level deeper, in configs. This one is
     * "/content/profiles/ios/configs/generalConfig.xhtml", and the other platforms use the same
     * file name in their own configs folders.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION = CONTENT_PREFIX
            + "/profiles/ios/configs/generalConfig.xhtml";

    /**
     * Resolves to "/content/profiles/ios/configs/code.xhtml"; EL name
     * profileManagementShowiosconfigurationCode.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_CODE = CONTENT_PREFIX
            + "/profiles/ios/configs/code.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_EAS = CONTENT_PREFIX
            + "/profiles/ios/configs/eas.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_RESTRICTIONS = CONTENT_PREFIX
            + "/profiles/ios/configs/restrictions.xhtml";

    /**
     * Resolves to "/content/profiles/ios/configs/extendedconfig.xhtml", with the file name all in
     * lower case.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_EXTENDED_CONFIG = CONTENT_PREFIX
            + "/profiles/ios/configs/extendedconfig.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WIFI = CONTENT_PREFIX
            + "/profiles/ios/configs/wifi.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_VPN = CONTENT_PREFIX
            + "/profiles/ios/configs/vpn.xhtml";

    /**
     * Resolves to "/content/profiles/ios/configs/vpncustomssldata.xhtml", a separate page from
     * vpn.xhtml above.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_VPN_CUSTOM_SSL_DATA = CONTENT_PREFIX
            + "/profiles/ios/configs/vpncustomssldata.xhtml";

    /**
     * Resolves to "/content/profiles/ios/configs/perappvpn.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_PER_APP_VPN = CONTENT_PREFIX
            + "/profiles/ios/configs/perappvpn.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SINGLE_SIGN_ON = CONTENT_PREFIX
            + "/profiles/ios/configs/singlesignon.xhtml";

    /**
     * Three single sign-on files share the singlesignon stem: singlesignon.xhtml,
     * singlesignonurlprefix.xhtml and singlesignonidentifier.xhtml. The constant ending PREFIX
     * maps to the urlprefix file.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SINGLE_SIGN_ON_PREFIX = CONTENT_PREFIX
            + "/profiles/ios/configs/singlesignonurlprefix.xhtml";

    /**
     * Resolves to "/content/profiles/ios/configs/singlesignonidentifier.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SINGLE_SIGN_ON_IDENTIFIER = CONTENT_PREFIX
            + "/profiles/ios/configs/singlesignonidentifier.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_APP_LOCK = CONTENT_PREFIX
            + "/profiles/ios/configs/applock.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCLIP = CONTENT_PREFIX
            + "/profiles/ios/configs/webclip.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_APN = CONTENT_PREFIX
            + "/profiles/ios/configs/apn.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_CELLULAR = CONTENT_PREFIX
            + "/profiles/ios/configs/cellular.xhtml";

    /**
     * The web content filter pages share the webcontentfilter stem; this one is
     * "/content/profiles/ios/configs/webcontentfiltertype.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCONTENT_FILTER = CONTENT_PREFIX
            + "/profiles/ios/configs/webcontentfiltertype.xhtml";

    /**
     * Resolves to "/content/profiles/ios/configs/webcontentfilterblacklist.xhtml"; the _IMPORT and
     * _URL constants below add separate files next to it.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCONTENT_FILTER_BLACKLIST = CONTENT_PREFIX
            + "/profiles/ios/configs/webcontentfilterblacklist.xhtml";

    /**
     * Resolves to "/content/profiles/ios/configs/webcontentfilterblacklistimport.xhtml"; its
     * getter is declared after the other web content filter getters.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCONTENT_FILTER_BLACKLIST_IMPORT = CONTENT_PREFIX
            + "/profiles/ios/configs/webcontentfilterblacklistimport.xhtml";

    /**
     * Resolves to "/content/profiles/ios/configs/webcontentfilterwhitelistedbookmarks.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCONTENT_FILTER_WHITELISTED_BOOKMARKS = CONTENT_PREFIX
            + "/profiles/ios/configs/webcontentfilterwhitelistedbookmarks.xhtml";

    /**
     * Resolves to "/content/profiles/ios/configs/webcontentfilterblacklisturl.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCONTENT_FILTER_BLACKLIST_URL = CONTENT_PREFIX
            + "/profiles/ios/configs/webcontentfilterblacklisturl.xhtml";

    /**
     * Resolves to "/content/profiles/ios/configs/webcontentfilterwhitelistedbookmarksurl.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCONTENT_FILTER_WHITELISTED_BOOKMARKS_URL = CONTENT_PREFIX
            + "/profiles/ios/configs/webcontentfilterwhitelistedbookmarksurl.xhtml";

    /**
     * Resolves to "/content/profiles/ios/configs/globalproxy.xhtml"; the macOS and Android
     * constants of this name use globalProxy.xhtml with a capital P.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_GLOBAL_PROXY = CONTENT_PREFIX
            + "/profiles/ios/configs/globalproxy.xhtml";

    /**
     * Resolves to "/content/profiles/ios/configs/clientcert.xhtml"; the macOS one is
     * clientCert.xhtml. File names are matched by exact case where the file system is
     * case-sensitive.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_CLIENT_CERTIFICATE = CONTENT_PREFIX
            + "/profiles/ios/configs/clientcert.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_ROOT_CERTIFICATE = CONTENT_PREFIX
            + "/profiles/ios/configs/rootcert.xhtml";

    /**
     * Resolves to "/content/profiles/ios/configs/scep.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SCEP = CONTENT_PREFIX
            + "/profiles/ios/configs/scep.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_MANAGED_DOMAINS = CONTENT_PREFIX
            + "/profiles/ios/configs/manageddomains.xhtml";

    /**
     * Resolves to "/content/profiles/ios/transferProfile.xhtml". Both
     * getProfileManagementTransferprofile() and getProfileManagementIostransferprofile() return
     * it.
     */
    public static final String PROFILE_MANAGEMENT_IOSTRANSFERPROFILE = CONTENT_PREFIX
            + "/profiles/ios/transferProfile.xhtml";

    /**
     * Resolves to "/content/profiles/ios/assignProfile.xhtml", a separate file from the transfer
     * page above.
     */
    public static final String PROFILE_MANAGEMENT_IOSASSIGNPROFILE = CONTENT_PREFIX
            + "/profiles/ios/assignProfile.xhtml";

    /**
     * Resolves to "/content/profiles/ios/uninstallProfile.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_UNINSTALLIOSPROFILE = CONTENT_PREFIX
            + "/profiles/ios/uninstallProfile.xhtml";

    /**
     * Not tied to a platform: it lies directly in "/content/profiles/" as
     * uninstallProfileSkipProfileSelection.xhtml.
     */
    public static final String PROFILE_MANAGEMENT_UNINSTALLPROFILE_SKIP_PROFILE_SELECTION = CONTENT_PREFIX
            + "/profiles/uninstallProfileSkipProfileSelection.xhtml";

    /**
     * Resolves to "/content/profiles/ios/configs/calDav.xhtml"; cardDav.xhtml and imap.xhtml
     * follow in the same folder.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_CALDAV = CONTENT_PREFIX
            + "/profiles/ios/configs/calDav.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_CARDDAV = CONTENT_PREFIX
            + "/profiles/ios/configs/cardDav.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_IMAP = CONTENT_PREFIX
            + "/profiles/ios/configs/imap.xhtml";

    /**
     * Resolves to "/content/profiles/ios/configs/networkUsageRules.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_NETWORK_USAGE_RULES = CONTENT_PREFIX
            + "/profiles/ios/configs/networkUsageRules.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WALLPAPER = CONTENT_PREFIX
            + "/profiles/ios/configs/wallpaper.xhtml";

    /**
     * Resolves to "/content/profiles/ios/configs/duoScep.xhtml", separate from scep.xhtml; EL name
     * profileManagementShowiosconfigurationDuoscep.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_DUOSCEP = CONTENT_PREFIX
            + "/profiles/ios/configs/duoScep.xhtml";

    /**
     * Resolves to "/content/profiles/ios/configs/googleaccount.xhtml"; the macOS counterpart is
     * googleAccount.xhtml.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_GOOGLE_ACCOUNT = CONTENT_PREFIX
            + "/profiles/ios/configs/googleaccount.xhtml";

    /**
     * Resolves to "/content/profiles/ios/configs/airprint.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_AIRPRINT = CONTENT_PREFIX
            + "/profiles/ios/configs/airprint.xhtml";

    /**
     * The iOS sophoscontainer tree mirrors the Android one file for file:
     * showDalvavioContainerProfile.xhtml, configs/ssePolicy.xhtml and the rest. Only the ios/ versus
     * android/ segment differs.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSPROFILE_SOPHOSCONTAINER = CONTENT_PREFIX
            + "/profiles/ios/sophoscontainer/showDalvavioContainerProfile.xhtml";

    /**
     * The container page of the iOS container profile; its configs files are listed below in the
     * same subtree.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSPROFILE_SOPHOSCONTAINER_CONTAINER = CONTENT_PREFIX
            + "/profiles/ios/sophoscontainer/showDalvavioContainerProfileContainer.xhtml";

    /**
     * Resolves to ".../configs/generalConfig.xhtml" inside the iOS container-profile subtree, not
     * the plain iOS configs folder, even though the file name matches.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER = CONTENT_PREFIX
            + "/profiles/ios/sophoscontainer/configs/generalConfig.xhtml";

    /**
     * containerGeneralConfig.xhtml, in the same configs folder as generalConfig.xhtml but a
     * separate file.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_GENERAL = CONTENT_PREFIX
            + "/profiles/ios/sophoscontainer/configs/containerGeneralConfig.xhtml";

    /**
     * ssePolicy.xhtml in the iOS container-profile configs folder; its getter ends in SsePolicy.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_SSE_POLICY = CONTENT_PREFIX
            + "/profiles/ios/sophoscontainer/configs/ssePolicy.xhtml";

    /**
     * sswPolicy.xhtml in the same folder; its getter ends in SswPolicy.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_SSW_POLICY = CONTENT_PREFIX
            + "/profiles/ios/sophoscontainer/configs/sswPolicy.xhtml";

    /**
     * ssbConfig.xhtml in the same folder; its getter ends in SsbConfig.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_SSB_CONFIG = CONTENT_PREFIX
            + "/profiles/ios/sophoscontainer/configs/ssbConfig.xhtml";

    /**
     * clientCertificate.xhtml here, while the plain iOS configs folder uses clientcert.xhtml.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_CLIENT_CERT = CONTENT_PREFIX
            + "/profiles/ios/sophoscontainer/configs/clientCertificate.xhtml";

    /**
     * rootCertificate.xhtml in the container-profile configs folder.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_ROOT_CERT = CONTENT_PREFIX
            + "/profiles/ios/sophoscontainer/configs/rootCertificate.xhtml";

    /**
     * scep.xhtml in the container-profile configs folder, a separate file from the plain iOS
     * scep.xhtml.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_SCEP = CONTENT_PREFIX
            + "/profiles/ios/sophoscontainer/configs/scep.xhtml";

    /**
     * Resolves to "/content/profiles/ios/smsec/showSmSecProfile.xhtml"; EL name
     * profileManagementShowiosprofileSmsec.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSPROFILE_SMSEC = CONTENT_PREFIX
            + "/profiles/ios/smsec/showSmSecProfile.xhtml";

    /**
     * Resolves to "/content/profiles/ios/smsec/showSmSecProfileContainer.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSPROFILE_SMSEC_CONTAINER = CONTENT_PREFIX
            + "/profiles/ios/smsec/showSmSecProfileContainer.xhtml";

    /**
     * Resolves to "/content/profiles/ios/smsec/configs/generalConfig.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SMSEC = CONTENT_PREFIX
            + "/profiles/ios/smsec/configs/generalConfig.xhtml";

    /**
     * Resolves to "/content/profiles/ios/smsec/configs/smsecNetworkPolicy.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SMSEC_NETWORK_POLICY = CONTENT_PREFIX
            + "/profiles/ios/smsec/configs/smsecNetworkPolicy.xhtml";

    /**
     * Resolves to "/content/profiles/ios/smsec/configs/smsecWebfilteringPolicy.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SMSEC_WEBFILTERING_POLICY = CONTENT_PREFIX
            + "/profiles/ios/smsec/configs/smsecWebfilteringPolicy.xhtml";

    /**
     * Resolves to "/content/profiles/ios/smsec/configs/smsecSmsFilteringPolicy.xhtml". Its getter
     * is the last one with a brace on its own line.
     */
    public static final String PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SMSEC_SMSFILTERING_POLICY = CONTENT_PREFIX
            + "/profiles/ios/smsec/configs/smsecSmsFilteringPolicy.xhtml";

    // Profile Management macOS Stuff

    public static final String PROFILE_MANAGEMENT_LIST_MAC_OS_POLICY = CONTENT_PREFIX
            + "/profiles/macos/listPolicies.xhtml";

    /**
     * macOS uses "policy" where iOS uses "profile": "/content/profiles/macos/showPolicy.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOW_MAC_OS_POLICY = CONTENT_PREFIX
            + "/profiles/macos/showPolicy.xhtml";

    /**
     * Resolves to "/content/profiles/macos/showPolicyContainer.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOW_MAC_OS_POLICY_CONTAINER = CONTENT_PREFIX
            + "/profiles/macos/showPolicyContainer.xhtml";

    /**
     * Resolves to "/content/profiles/macos/assignPolicy.xhtml"; EL name
     * profileManagementAssignMacOsPolicy.
     */
    public static final String PROFILE_MANAGEMENT_ASSIGN_MAC_OS_POLICY = CONTENT_PREFIX
            + "/profiles/macos/assignPolicy.xhtml";

    /**
     * macOS splits the general configuration into a device file and a user file:
     * "/content/profiles/macos/configs/generalConfigDevice.xhtml" here.
     */
    public static final String PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_DEVICE = CONTENT_PREFIX
            + "/profiles/macos/configs/generalConfigDevice.xhtml";

    /**
     * The user half: "/content/profiles/macos/configs/generalConfigUser.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_USER = CONTENT_PREFIX
            + "/profiles/macos/configs/generalConfigUser.xhtml";

    /**
     * Resolves to "/content/profiles/macos/configs/passwordPolicies.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_PASSWORD_POLICIES = CONTENT_PREFIX
            + "/profiles/macos/configs/passwordPolicies.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_RESTRICTIONS = CONTENT_PREFIX
            + "/profiles/macos/configs/restrictions.xhtml";

    /**
     * Resolves to "/content/profiles/macos/configs/directoryService.xhtml", separate from
     * ldap.xhtml further down.
     */
    public static final String PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_DIRECTORY_SERVICE = CONTENT_PREFIX
            + "/profiles/macos/configs/directoryService.xhtml";

    /**
     * Resolves to "/content/profiles/macos/configs/systemPolicyControl.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_SYSTEM_POLICY_CONTROL = CONTENT_PREFIX
            + "/profiles/macos/configs/systemPolicyControl.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_EAS = CONTENT_PREFIX
            + "/profiles/macos/configs/eas.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_WIFI = CONTENT_PREFIX
            + "/profiles/macos/configs/wifi.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_VPN = CONTENT_PREFIX
            + "/profiles/macos/configs/vpn.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_VPN_CUSTOM_SSL_DATA = CONTENT_PREFIX
            + "/profiles/macos/configs/vpncustomssldata.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_PER_APP_VPN = CONTENT_PREFIX
            + "/profiles/macos/configs/perappvpn.xhtml";

    /**
     * macOS spells the file singleSignOn.xhtml in camel case, while iOS uses singlesignon.xhtml.
     */
    public static final String PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_SINGLE_SIGN_ON = CONTENT_PREFIX
            + "/profiles/macos/configs/singleSignOn.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_WEBCLIP = CONTENT_PREFIX
            + "/profiles/macos/configs/webclip.xhtml";

    /**
     * Resolves to "/content/profiles/macos/configs/globalProxy.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_GLOBAL_PROXY = CONTENT_PREFIX
            + "/profiles/macos/configs/globalProxy.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_ROOT_CERTIFICATE = CONTENT_PREFIX
            + "/profiles/macos/configs/rootCert.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_CLIENT_CERTIFICATE = CONTENT_PREFIX
            + "/profiles/macos/configs/clientCert.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_CAL_DAV = CONTENT_PREFIX
            + "/profiles/macos/configs/calDav.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_CARD_DAV = CONTENT_PREFIX
            + "/profiles/macos/configs/cardDav.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_IMAP = CONTENT_PREFIX
            + "/profiles/macos/configs/imap.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_GOOGLE_ACCOUNT = CONTENT_PREFIX
            + "/profiles/macos/configs/googleAccount.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_SCEP = CONTENT_PREFIX
            + "/profiles/macos/configs/scep.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_MANAGED_DOMAINS = CONTENT_PREFIX
            + "/profiles/macos/configs/managedDomains.xhtml";

    /**
     * Resolves to "/content/profiles/macos/configs/webContentFilter.xhtml", a single page where
     * iOS has several.
     */
    public static final String PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_WEB_CONTENT_FILTER = CONTENT_PREFIX
            + "/profiles/macos/configs/webContentFilter.xhtml";

    /**
     * Resolves to "/content/profiles/macos/configs/ldap.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_LDAP = CONTENT_PREFIX
            + "/profiles/macos/configs/ldap.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_AIRPRINT = CONTENT_PREFIX
            + "/profiles/macos/configs/airprint.xhtml";

    /**
     * Resolves to "/content/profiles/macos/configs/appStore.xhtml"; EL name
     * profileManagementShowMacOsConfigurationAppStore.
     */
    public static final String PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_APPSTORE = CONTENT_PREFIX
            + "/profiles/macos/configs/appStore.xhtml";

    /**
     * Resolves to "/content/profiles/macos/configs/firewall.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_FIREWALL = CONTENT_PREFIX
            + "/profiles/macos/configs/firewall.xhtml";

    /**
     * Resolves to "/content/profiles/macos/configs/kernelExtensionPolicy.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_KERNEL_EXTENSION_POLICY = CONTENT_PREFIX
            + "/profiles/macos/configs/kernelExtensionPolicy.xhtml";

    // Profile Management Android Stuff

    public static final String PROFILE_MANAGEMENT_LISTANDROIDPROFILE = CONTENT_PREFIX
            + "/profiles/android/listProfiles.xhtml";

    /**
     * Resolves to "/content/profiles/android/showProfile.xhtml". The afw, afwdo, smsec and
     * container subfolders below each have their own show pages.
     */
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDPROFILE = CONTENT_PREFIX
            + "/profiles/android/showProfile.xhtml";

    /**
     * Resolves to "/content/profiles/android/showProfileContainer.xhtml"; the KNOX and BASE
     * variants that follow are separate files.
     */
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_CONTAINER = CONTENT_PREFIX
            + "/profiles/android/showProfileContainer.xhtml";

    /**
     * Resolves to "/content/profiles/android/showProfileContainerKnox.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_CONTAINER_KNOX = CONTENT_PREFIX
            + "/profiles/android/showProfileContainerKnox.xhtml";

    /**
     * Resolves to "/content/profiles/android/showProfileContainerBase.xhtml"; EL name
     * profileManagementShowandroidprofileContainerBase.
     */
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_CONTAINER_BASE = CONTENT_PREFIX
            + "/profiles/android/showProfileContainerBase.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION = CONTENT_PREFIX
            + "/profiles/android/configs/generalConfig.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_CODE = CONTENT_PREFIX
            + "/profiles/android/configs/code.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_RESTRICTIONS = CONTENT_PREFIX
            + "/profiles/android/configs/restrictions.xhtml";

    /**
     * Resolves to "/content/profiles/android/configs/premiumRestrictions.xhtml", separate from
     * restrictions.xhtml.
     */
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_PREMIUMRESTRICTIONS = CONTENT_PREFIX
            + "/profiles/android/configs/premiumRestrictions.xhtml";

    /**
     * Resolves to "/content/profiles/android/configs/appProtection.xhtml"; EL name
     * profileManagementShowandroidconfigurationAppprotection.
     */
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_APPPROTECTION = CONTENT_PREFIX
            + "/profiles/android/configs/appProtection.xhtml";

    /**
     * Resolves to "/content/profiles/android/configs/appControl.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_APPCONTROL = CONTENT_PREFIX
            + "/profiles/android/configs/appControl.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_EAS = CONTENT_PREFIX
            + "/profiles/android/configs/eas.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_WIFI = CONTENT_PREFIX
            + "/profiles/android/configs/wifi.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_VPN = CONTENT_PREFIX
            + "/profiles/android/configs/vpn.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_ROOTCERT = CONTENT_PREFIX
            + "/profiles/android/configs/rootCert.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_CLIENTCERT = CONTENT_PREFIX
            + "/profiles/android/configs/clientCert.xhtml";

    /**
     * The constant says SMENC, and the file is smencPolicy.xhtml in the plain Android configs
     * folder.
     */
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SMENC_POLICY = CONTENT_PREFIX
            + "/profiles/android/configs/smencPolicy.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SCEP = CONTENT_PREFIX
            + "/profiles/android/configs/scep.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_APN = CONTENT_PREFIX
            + "/profiles/android/configs/apn.xhtml";

    /**
     * Resolves to "/content/profiles/android/configs/kioskMode.xhtml"; the afwdo subtree has its
     * own kioskMode.xhtml.
     */
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_KIOSK_MODE = CONTENT_PREFIX
            + "/profiles/android/configs/kioskMode.xhtml";

    /**
     * Resolves to "/content/profiles/android/transferProfile.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_ANDROIDTRANSFERPROFILE = CONTENT_PREFIX
            + "/profiles/android/transferProfile.xhtml";

    /**
     * Resolves to "/content/profiles/android/assignProfile.xhtml", a separate file from the
     * transfer page.
     */
    public static final String PROFILE_MANAGEMENT_ANDROIDASSIGNPROFILE = CONTENT_PREFIX
            + "/profiles/android/assignProfile.xhtml";

    public static final String PROFILE_MANAGEMENT_UNINSTALLANDROIDPROFILE = CONTENT_PREFIX
            + "/profiles/android/uninstallProfile.xhtml";

    /**
     * The constant says APPRUNTIMEPERMISSIONS, while the file is
     * "/content/profiles/android/configs/permissions.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_APPRUNTIMEPERMISSIONS = CONTENT_PREFIX
            + "/profiles/android/configs/permissions.xhtml";

    /**
     * Resolves to "/content/profiles/android/afw/showAndroidForWorkProfile.xhtml". The afwdo
     * subtree uses the same file name in its own folder.
     */
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_AFW = CONTENT_PREFIX
            + "/profiles/android/afw/showAndroidForWorkProfile.xhtml";

    /**
     * Resolves to "/content/profiles/android/afw/showAndroidForWorkContainer.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_AFW_CONTAINER = CONTENT_PREFIX
            + "/profiles/android/afw/showAndroidForWorkContainer.xhtml";

    /**
     * The afw configs mirror the plain Android ones by file name, generalConfig.xhtml here, in
     * "/content/profiles/android/afw/configs/".
     */
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW = CONTENT_PREFIX
            + "/profiles/android/afw/configs/generalConfig.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_CODE = CONTENT_PREFIX
            + "/profiles/android/afw/configs/code.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_RESTRICTIONS = CONTENT_PREFIX
            + "/profiles/android/afw/configs/restrictions.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_APPPROTECTION = CONTENT_PREFIX
            + "/profiles/android/afw/configs/appProtection.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_APPCONTROL = CONTENT_PREFIX
            + "/profiles/android/afw/configs/appControl.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_VPN = CONTENT_PREFIX
            + "/profiles/android/afw/configs/vpn.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_ROOTCERT = CONTENT_PREFIX
            + "/profiles/android/afw/configs/rootCert.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_CLIENTCERT = CONTENT_PREFIX
            + "/profiles/android/afw/configs/clientCert.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_SCEP = CONTENT_PREFIX
            + "/profiles/android/afw/configs/scep.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_EAS = CONTENT_PREFIX
            + "/profiles/android/afw/configs/eas.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_PERMISSIONS = CONTENT_PREFIX
            + "/profiles/android/afw/configs/permissions.xhtml";

    /**
     * Resolves to "/content/profiles/android/afw/configs/challenge.xhtml"; afwdo has a file of the
     * same name.
     */
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_CHALLENGE = CONTENT_PREFIX
            + "/profiles/android/afw/configs/challenge.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_WIFI = CONTENT_PREFIX
            + "/profiles/android/afw/configs/wifi.xhtml";

    /**
     * Resolves to "/content/profiles/android/afwdo/showAndroidForWorkProfile.xhtml", the same file
     * name as the afw page but in the afwdo folder.
     */
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_AFW_DO = CONTENT_PREFIX
            + "/profiles/android/afwdo/showAndroidForWorkProfile.xhtml";

    /**
     * Resolves to "/content/profiles/android/afwdo/showAndroidForWorkDeviceOwnerContainer.xhtml";
     * unlike the show page, this file name differs from its afw counterpart.
     */
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_AFW_DO_CONTAINER = CONTENT_PREFIX
            + "/profiles/android/afwdo/showAndroidForWorkDeviceOwnerContainer.xhtml";

    /**
     * afwdo configs repeat the afw file names and add apn, kioskMode and globalProxy. This one is
     * "/content/profiles/android/afwdo/configs/generalConfig.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_DO = CONTENT_PREFIX
            + "/profiles/android/afwdo/configs/generalConfig.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_DO_CODE = CONTENT_PREFIX
            + "/profiles/android/afwdo/configs/code.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_DO_RESTRICTIONS = CONTENT_PREFIX
            + "/profiles/android/afwdo/configs/restrictions.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_DO_APPPROTECTION = CONTENT_PREFIX
            + "/profiles/android/afwdo/configs/appProtection.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_DO_APPCONTROL = CONTENT_PREFIX
            + "/profiles/android/afwdo/configs/appControl.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_DO_VPN = CONTENT_PREFIX
            + "/profiles/android/afwdo/configs/vpn.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_DO_ROOTCERT = CONTENT_PREFIX
            + "/profiles/android/afwdo/configs/rootCert.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_DO_CLIENTCERT = CONTENT_PREFIX
            + "/profiles/android/afwdo/configs/clientCert.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_DO_SCEP = CONTENT_PREFIX
            + "/profiles/android/afwdo/configs/scep.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_DO_EAS = CONTENT_PREFIX
            + "/profiles/android/afwdo/configs/eas.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_DO_PERMISSIONS = CONTENT_PREFIX
            + "/profiles/android/afwdo/configs/permissions.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_DO_CHALLENGE = CONTENT_PREFIX
            + "/profiles/android/afwdo/configs/challenge.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_DO_WIFI = CONTENT_PREFIX
            + "/profiles/android/afwdo/configs/wifi.xhtml";

    /**
     * Resolves to "/content/profiles/android/afwdo/configs/apn.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_DO_APN = CONTENT_PREFIX
            + "/profiles/android/afwdo/configs/apn.xhtml";

    /**
     * Resolves to "/content/profiles/android/afwdo/configs/kioskMode.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_DO_KIOSK_MODE = CONTENT_PREFIX
            + "/profiles/android/afwdo/configs/kioskMode.xhtml";

    /**
     * Resolves to "/content/profiles/android/afwdo/configs/globalProxy.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_DO_GLOBAL_PROXY = CONTENT_PREFIX
            + "/profiles/android/afwdo/configs/globalProxy.xhtml";

    /**
     * Resolves to "/content/profiles/android/smsec/showSmSecProfile.xhtml"; the iOS smsec subtree
     * uses the same file names.
     */
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_SMSEC = CONTENT_PREFIX
            + "/profiles/android/smsec/showSmSecProfile.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_SMSEC_CONTAINER = CONTENT_PREFIX
            + "/profiles/android/smsec/showSmSecProfileContainer.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SMSEC = CONTENT_PREFIX
            + "/profiles/android/smsec/configs/generalConfig.xhtml";

    /**
     * smsecScannerPolicy.xhtml exists only in the Android smsec configs folder; iOS has an SMS
     * filtering page instead.
     */
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SMSEC_SCANNER_POLICY = CONTENT_PREFIX
            + "/profiles/android/smsec/configs/smsecScannerPolicy.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SMSEC_WEBFILTERING_POLICY = CONTENT_PREFIX
            + "/profiles/android/smsec/configs/smsecWebfilteringPolicy.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SMSEC_NETWORK_POLICY = CONTENT_PREFIX
            + "/profiles/android/smsec/configs/smsecNetworkPolicy.xhtml";

    /**
     * The Android container-profile subtree, with the same file names as the iOS one.
     */
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_SOPHOSCONTAINER = CONTENT_PREFIX
            + "/profiles/android/sophoscontainer/showDalvavioContainerProfile.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_SOPHOSCONTAINER_CONTAINER = CONTENT_PREFIX
            + "/profiles/android/sophoscontainer/showDalvavioContainerProfileContainer.xhtml";

    /**
     * generalConfig.xhtml inside the Android container-profile configs folder, not the plain
     * Android configs folder.
     */
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER = CONTENT_PREFIX
            + "/profiles/android/sophoscontainer/configs/generalConfig.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_GENERAL = CONTENT_PREFIX
            + "/profiles/android/sophoscontainer/configs/containerGeneralConfig.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_SSE_POLICY = CONTENT_PREFIX
            + "/profiles/android/sophoscontainer/configs/ssePolicy.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_SSW_POLICY = CONTENT_PREFIX
            + "/profiles/android/sophoscontainer/configs/sswPolicy.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_SSB_CONFIG = CONTENT_PREFIX
            + "/profiles/android/sophoscontainer/configs/ssbConfig.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_CLIENT_CERT = CONTENT_PREFIX
            + "/profiles/android/sophoscontainer/configs/clientCertificate.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_ROOT_CERT = CONTENT_PREFIX
            + "/profiles/android/sophoscontainer/configs/rootCertificate.xhtml";

    /**
     * scep.xhtml in the Android container-profile configs folder; getter
     * getProfileManagementShowandroidconfigurationSophoscontainerScep().
     */
    public static final String PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_SCEP = CONTENT_PREFIX
            + "/profiles/android/sophoscontainer/configs/scep.xhtml";

    // Profile Management Android_iot Stuff

    public static final String PROFILE_MANAGEMENT_LIST_ANDROID_IOT_POLICY = CONTENT_PREFIX
            + "/profiles/android_iot/listPolicies.xhtml";

    /**
     * Resolves to "/content/profiles/android_iot/showPolicy.xhtml"; the folder name contains an
     * underscore.
     */
    public static final String PROFILE_MANAGEMENT_SHOW_ANDROID_IOT_POLICY = CONTENT_PREFIX
            + "/profiles/android_iot/showPolicy.xhtml";

    /**
     * Resolves to "/content/profiles/android_iot/showPolicyContainer.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOW_ANDROID_IOT_POLICY_CONTAINER = CONTENT_PREFIX
            + "/profiles/android_iot/showPolicyContainer.xhtml";

    /**
     * Resolves to "/content/profiles/android_iot/configs/generalConfig.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOW_ANDROID_IOT_POLICY_CONFIGURATION = CONTENT_PREFIX
            + "/profiles/android_iot/configs/generalConfig.xhtml";

    /**
     * Resolves to "/content/profiles/android_iot/configs/wifi.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOW_ANDROID_IOT_POLICY_CONFIGURATION_WIFI = CONTENT_PREFIX
            + "/profiles/android_iot/configs/wifi.xhtml";

    /**
     * Resolves to "/content/profiles/android_iot/assignPolicy.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_ANDROID_IOT_ASSIGN_POLICY = CONTENT_PREFIX
            + "/profiles/android_iot/assignPolicy.xhtml";

    // Profile Management WinPhone Stuff

    public static final String PROFILE_MANAGEMENT_LISTWINPHONEPROFILE = CONTENT_PREFIX
            + "/profiles/winphone/listProfiles.xhtml";

    /**
     * Resolves to "/content/profiles/winphone/showProfile.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOWWINPHONEPROFILE = CONTENT_PREFIX
            + "/profiles/winphone/showProfile.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWWINPHONEPROFILE_CONTAINER = CONTENT_PREFIX
            + "/profiles/winphone/showProfileContainer.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION = CONTENT_PREFIX
            + "/profiles/winphone/configs/generalConfig.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_CODE = CONTENT_PREFIX
            + "/profiles/winphone/configs/code.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_RESTRICTIONS = CONTENT_PREFIX
            + "/profiles/winphone/configs/restrictions.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_EAS = CONTENT_PREFIX
            + "/profiles/winphone/configs/eas.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_ROOTCERT = CONTENT_PREFIX
            + "/profiles/winphone/configs/rootCert.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_SCEP = CONTENT_PREFIX
            + "/profiles/winphone/configs/scep.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_WIFI = CONTENT_PREFIX
            + "/profiles/winphone/configs/wifi.xhtml";

    /**
     * Resolves to "/content/profiles/winphone/configs/appRestrictions.xhtml", separate from
     * restrictions.xhtml.
     */
    public static final String PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_APP_RESTRICTIONS = CONTENT_PREFIX
            + "/profiles/winphone/configs/appRestrictions.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_IMAP = CONTENT_PREFIX
            + "/profiles/winphone/configs/imap.xhtml";

    /**
     * The constant says ASSIGN, but the file is
     * "/content/profiles/winphone/transferProfile.xhtml".
     * getProfileManagementWinphoneassignprofile() returns it.
     */
    public static final String PROFILE_MANAGEMENT_WINPHONEASSIGNPROFILE = CONTENT_PREFIX
            + "/profiles/winphone/transferProfile.xhtml";

    // Profile Management WinDesktop Stuff

    public static final String PROFILE_MANAGEMENT_LISTWINDESKTOPPROFILE = CONTENT_PREFIX
            + "/profiles/windesktop/listProfiles.xhtml";

    /**
     * Resolves to "/content/profiles/windesktop/showProfile.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOWWINDESKTOPPROFILE = CONTENT_PREFIX
            + "/profiles/windesktop/showProfile.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWWINDESKTOPPROFILE_CONTAINER = CONTENT_PREFIX
            + "/profiles/windesktop/showProfileContainer.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION = CONTENT_PREFIX
            + "/profiles/windesktop/configs/generalConfig.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_CODE = CONTENT_PREFIX
            + "/profiles/windesktop/configs/code.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_RESTRICTIONS = CONTENT_PREFIX
            + "/profiles/windesktop/configs/restrictions.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_ROOTCERT = CONTENT_PREFIX
            + "/profiles/windesktop/configs/rootCert.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_CLIENTCERT = CONTENT_PREFIX
            + "/profiles/windesktop/configs/clientCert.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_WIFI = CONTENT_PREFIX
            + "/profiles/windesktop/configs/wifi.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_SCEP = CONTENT_PREFIX
            + "/profiles/windesktop/configs/scep.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_EAS = CONTENT_PREFIX
            + "/profiles/windesktop/configs/eas.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_IMAP = CONTENT_PREFIX
            + "/profiles/windesktop/configs/imap.xhtml";

    /**
     * Resolves to "/content/profiles/windesktop/configs/assignedAccess.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_ASSIGNEDACCESS = CONTENT_PREFIX
            + "/profiles/windesktop/configs/assignedAccess.xhtml";

    /**
     * Resolves to "/content/profiles/windesktop/configs/deviceGuard.xhtml"; EL name
     * profileManagementShowwindesktopconfigurationDeviceguard.
     */
    public static final String PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_DEVICEGUARD = CONTENT_PREFIX
            + "/profiles/windesktop/configs/deviceGuard.xhtml";

    /**
     * The constant says ASSIGN, while the file is
     * "/content/profiles/windesktop/transferProfile.xhtml", the same pattern as winphone.
     */
    public static final String PROFILE_MANAGEMENT_WINDESKTOPASSIGNPROFILE = CONTENT_PREFIX
            + "/profiles/windesktop/transferProfile.xhtml";

    // Profile Management WinIot Stuff

    public static final String PROFILE_MANAGEMENT_LISTWINIOTPOLICY = CONTENT_PREFIX
            + "/profiles/windows_iot/listProfiles.xhtml";

    /**
     * The constants say POLICY, while the files in windows_iot say Profile:
     * "/content/profiles/windows_iot/showProfile.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOWWINIOTPOLICY = CONTENT_PREFIX
            + "/profiles/windows_iot/showProfile.xhtml";

    /**
     * Resolves to "/content/profiles/windows_iot/showProfileContainer.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOWWINIOTPOLICY_CONTAINER = CONTENT_PREFIX
            + "/profiles/windows_iot/showProfileContainer.xhtml";

    /**
     * Resolves to "/content/profiles/windows_iot/configs/generalConfig.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_SHOWWINIOTCONFIGURATION = CONTENT_PREFIX
            + "/profiles/windows_iot/configs/generalConfig.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWWINIOTCONFIGURATION_RESTRICTIONS = CONTENT_PREFIX
            + "/profiles/windows_iot/configs/restrictions.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWWINIOTCONFIGURATION_ROOTCERT = CONTENT_PREFIX
            + "/profiles/windows_iot/configs/rootCert.xhtml";

    public static final String PROFILE_MANAGEMENT_SHOWWINIOTCONFIGURATION_WIFI = CONTENT_PREFIX
            + "/profiles/windows_iot/configs/wifi.xhtml";

    /**
     * The constant says ASSIGNPOLICY, while the file is
     * "/content/profiles/windows_iot/transferProfile.xhtml".
     */
    public static final String PROFILE_MANAGEMENT_WINIOTASSIGNPOLICY = CONTENT_PREFIX
            + "/profiles/windows_iot/transferProfile.xhtml";

    //TaskView 

    public static final String TASKVIEW = CONTENT_PREFIX + "/taskview/taskview.xhtml";

    /**
     * Resolves to "/content/taskview/showHistory.xhtml"; showArchive.xhtml follows in the same
     * folder.
     */
    public static final String TASKVIEW_SHOWHISTORY = CONTENT_PREFIX + "/taskview/showHistory.xhtml";

    /**
     * Resolves to "/content/taskview/showArchive.xhtml"; EL name taskviewShowarchive.
     */
    public static final String TASKVIEW_SHOWARCHIVE = CONTENT_PREFIX + "/taskview/showArchive.xhtml";

    //Compliance

    public static final String COMPLIANCE_CRITERIASETCONTAINER = CONTENT_PREFIX
            + "/compliance/showComplianceCriteriaSetContainer.xhtml";

    /**
     * Resolves to "/content/compliance/listComplianceCriteriaSets.xhtml".
     */
    public static final String COMPLIANCE_LISTCRITERIASETS = CONTENT_PREFIX
            + "/compliance/listComplianceCriteriaSets.xhtml";

    /**
     * Resolves to "/content/compliance/showComplianceCriteriaSet.xhtml"; EL name
     * complianceShowcriteriaset.
     */
    public static final String COMPLIANCE_SHOWCRITERIASET = CONTENT_PREFIX + "/compliance/showComplianceCriteriaSet.xhtml";

    /**
     * Compliance settings have one file per platform, named complianceSettings<Platform>.xhtml;
     * Android is "/content/compliance/complianceSettingsAndroid.xhtml".
     */
    public static final String COMPLIANCE_SETTINGS_ANDROID = CONTENT_PREFIX
            + "/compliance/complianceSettingsAndroid.xhtml";

    public static final String COMPLIANCE_SETTINGS_ANDROID_IOT = CONTENT_PREFIX
            + "/compliance/complianceSettingsAndroidIot.xhtml";

    public static final String COMPLIANCE_SETTINGS_IOS = CONTENT_PREFIX + "/compliance/complianceSettingsIos.xhtml";

    public static final String COMPLIANCE_SETTINGS_MAC_OS = CONTENT_PREFIX
            + "/compliance/complianceSettingsMacOs.xhtml";

    public static final String COMPLIANCE_SETTINGS_WINPHONE = CONTENT_PREFIX
            + "/compliance/complianceSettingsWinPhone.xhtml";

    public static final String COMPLIANCE_SETTINGS_WINDESKTOP = CONTENT_PREFIX
            + "/compliance/complianceSettingsWinDesktop.xhtml";

    /**
     * Resolves to "/content/compliance/complianceSettingsWindowsIot.xhtml".
     */
    public static final String COMPLIANCE_SETTINGS_WINDOWS_IOT = CONTENT_PREFIX
            + "/compliance/complianceSettingsWindowsIot.xhtml";

    //Internal Users

    public static final String INTERNALUSER_MANAGEMENT_LISTUSERS = CONTENT_PREFIX
            + "/internalusers/listInternalUsers.xhtml";

    /**
     * Resolves to "/content/internalusers/showInternalUser.xhtml".
     */
    public static final String INTERNALUSER_MANAGEMENT_SHOWUSER = CONTENT_PREFIX
            + "/internalusers/showInternalUser.xhtml";

    public static final String INTERNALUSER_MANAGEMENT_LISTGROUPS = CONTENT_PREFIX
            + "/internalusers/listInternalGroups.xhtml";

    /**
     * Resolves to "/content/internalusers/showInternalGroup.xhtml".
     */
    public static final String INTERNALUSER_MANAGEMENT_SHOWGROUP = CONTENT_PREFIX
            + "/internalusers/showInternalGroup.xhtml";

    /**
     * Resolves to "/content/internalusers/importInternalUsers.xhtml".
     */
    public static final String INTERNALUSER_MANAGEMENT_IMPORTUSERS = CONTENT_PREFIX
            + "/internalusers/importInternalUsers.xhtml";

    //External Users

    public static final String EXTERNALUSER_MANAGEMENT_LISTUSERS = CONTENT_PREFIX
            + "/externalusers/listExternalUsers.xhtml";

    /**
     * Resolves to "/content/externalusers/showExternalUser.xhtml".
     */
    public static final String EXTERNALUSER_MANAGEMENT_SHOWUSER = CONTENT_PREFIX
            + "/externalusers/showExternalUser.xhtml";

    //Client Packages

    public static final String SETTINGS_CLIENT_PACKAGES = "";

    // Cloud Detail User Stuff

    public static final String USER_CHANGE_PASSWORD = CONTENT_PREFIX + "/user/changePassword.xhtml";

    /**
     * Resolves to "/content/clouduser/listCloudUser.xhtml"; the list file name is singular.
     */
    public static final String CLOUDUSER_MANAGEMENT_LISTUSER = CONTENT_PREFIX + "/clouduser/listCloudUser.xhtml";

    /**
     * Resolves to "/content/clouduser/showCloudUser.xhtml".
     */
    public static final String CLOUDUSER_MANAGEMENT_SHOWUSER = CONTENT_PREFIX + "/clouduser/showCloudUser.xhtml";

    //Azure Users

    public static final String AZUREUSER_MANAGEMENT_LISTUSERS = CONTENT_PREFIX + "/azure/users/listAzureUsers.xhtml";

    /**
     * Resolves to "/content/azure/users/showAzureUser.xhtml".
     */
    public static final String AZUREUSER_MANAGEMENT_SHOWUSER = CONTENT_PREFIX + "/azure/users/showAzureUser.xhtml";

    // Health

    public static final String HEALTH = CONTENT_PREFIX + "/health/showHealth.xhtml";

    // About

    public static final String ABOUT = CONTENT_PREFIX + "/about.xhtml";

    // Reports

    public static final String REPORTS = CONTENT_PREFIX + "/reports/listReports.xhtml";

    // Google Maps

    public static final String GOOGLE_MAPS_URL = "http://www.google.com/maps?q=%s";

    // TaskBundle Stuff

    public static final String TASKBUNDLE_LIST = CONTENT_PREFIX + "/taskbundle/listTaskBundles.xhtml";

    /**
     * Resolves to "/content/taskbundle/showTaskBundle.xhtml". The per-platform variants below use
     * the same file name in android, ios, macos and windesktop subfolders.
     */
    public static final String TASKBUNDLE_SHOW = CONTENT_PREFIX + "/taskbundle/showTaskBundle.xhtml";
    
    /**
     * Resolves to "/content/taskbundle/android/showTaskBundle.xhtml".
     */
    public static final String TASKBUNDLE_SHOW_ANDROID = CONTENT_PREFIX + "/taskbundle/android/showTaskBundle.xhtml";

    public static final String TASKBUNDLE_SHOW_IOS = CONTENT_PREFIX + "/taskbundle/ios/showTaskBundle.xhtml";

    public static final String TASKBUNDLE_SHOW_MACOS = CONTENT_PREFIX + "/taskbundle/macos/showTaskBundle.xhtml";

    /**
     * Resolves to "/content/taskbundle/windesktop/showTaskBundle.xhtml".
     */
    public static final String TASKBUNDLE_SHOW_WINDESKTOP = CONTENT_PREFIX + "/taskbundle/windesktop/showTaskBundle.xhtml";

    /**
     * Resolves to "/content/taskbundle/transferTaskBundle.xhtml".
     */
    public static final String TASKBUNDLE_TRANSFER = CONTENT_PREFIX + "/taskbundle/transferTaskBundle.xhtml";

    // Managed Documents

    public static final String MANAGED_DOCUMENT_LIST = CONTENT_PREFIX + "/manageddocuments/listManagedDocuments.xhtml";

    /**
     * Resolves to "/content/manageddocuments/showManagedDocument.xhtml".
     */
    public static final String MANAGED_DOCUMENT_SHOW = CONTENT_PREFIX + "/manageddocuments/showManagedDocument.xhtml";

    /**
     * Resolves to "/content/enrollmentwizard/deviceEnrollmentWizard.xhtml".
     */
    public static final String DEVICE_ENROLLMENT_WIZARD = CONTENT_PREFIX + "/enrollmentwizard/deviceEnrollmentWizard.xhtml";

    /**
     * Resolves to "/content/reports/reportLinkTemplate.xhtml", in the same folder as REPORTS.
     */
    public static final String REPORT_LINK_OVERLAY_XLSX_CSV = CONTENT_PREFIX + "/reports/reportLinkTemplate.xhtml";

    // Event History

    public static final String EVENTHISTORY_LIST = CONTENT_PREFIX + "/eventhistory/listEventHistories.xhtml";

    // Azure MAM

    public static final String AZURE_MAM = CONTENT_PREFIX + "/azure/mam/listMamPolicies.xhtml";

    /**
     * MAM policy pages are split by platform: "/content/azure/mam/ios/showPolicy.xhtml" here.
     */
    public static final String AZURE_MAM_IOS_POLICY = CONTENT_PREFIX + "/azure/mam/ios/showPolicy.xhtml";

    public static final String AZURE_MAM_ANDROID_POLICY = CONTENT_PREFIX + "/azure/mam/android/showPolicy.xhtml";

    /**
     * Resolves to "/content/azure/mam/policySettingsTemplate.xhtml".
     */
    public static final String AZURE_MAM_POLICY_SETTINGS_TEMPLATE = CONTENT_PREFIX + "/azure/mam/policySettingsTemplate.xhtml";

    /**
     * Resolves to "/content/azure/mam/assignMamPolicyAppsDialog.xhtml".
     */
    public static final String AZURE_MAM_ASSIGN_APPS_DIALOG = CONTENT_PREFIX + "/azure/mam/assignMamPolicyAppsDialog.xhtml";

    /**
     * Resolves to "/content/azure/mam/assignMamPolicyGroupsDialog.xhtml".
     */
    public static final String AZURE_MAM_ASSIGN_GROUPS_DIALOG = CONTENT_PREFIX + "/azure/mam/assignMamPolicyGroupsDialog.xhtml";

    // Azure Wizard
    public static final String AZURE_REGISTRATION_WIZARD = CONTENT_PREFIX + "/settings/dalvavio_setup/azureRegistrationWizard.xhtml";

    // TeamViewer
    
    public static final String SETTINGS_DALVAVIO_SETUP_TAB_TEAMVIEWER = CONTENT_PREFIX
            + "/settings/dalvavio_setup/showTeamViewerSettings.xhtml";
    
    /**
     * The wizard shares the dalvavio_setup folder with its tab page:
     * "/content/settings/dalvavio_setup/teamViewerConfigurationWizard.xhtml".
     */
    public static final String TEAMVIEWER_CONFIGURATION_WIZARD = CONTENT_PREFIX
            + "/settings/dalvavio_setup/teamViewerConfigurationWizard.xhtml";
    
    // ---------------------------------------------------------------------------------------------------------------

    /**
     * Convenient Methods.
     */
    public String getLogin() {
        // The only getter that joins two constants: "/admin" + "/content/index.xhtml" gives
        // "/admin/content/index.xhtml". Both operands are constant variables, so the sum is a
        // constant expression, and each call returns the same interned string without building a
        // new one.
        return ADMIN_PREFIX + LOGIN;
    }

    public String getSettingsGeneralTabPersonal() {
        // Returns "/content/settings/general/showPersonalSettings.xhtml".
        return SETTINGS_GENERAL_TAB_PERSONAL;
    }

    public String getSettingsGeneralTabChangepwd() {
        // Returns the general-settings password tab, not USER_CHANGE_PASSWORD, which
        // getUserChangePassword() returns.
        return SETTINGS_GENERAL_TAB_CHANGEPWD;
    }

    public String getSettingsGeneralTabPwdpolicies() {
        return SETTINGS_GENERAL_TAB_PWDPOLICIES;
    }

    public String getUserChangePassword() {
        // Returns "/content/user/changePassword.xhtml".
        return USER_CHANGE_PASSWORD;
    }

    public String getSettingsSsp() {
        // Returns "/content/settings/ssp/listSspGroupConfigs.xhtml", not the old tabbed page in
        // ssp/old.
        return SETTINGS_SSP;
    }

    public String getSettingsSspTabConfig() {
        // The SSP tab getters from here on return paths in "/content/settings/ssp/old/".
        return SETTINGS_SSP_TAB_CONFIG;
    }

    public String getSettingsSspTabAgreement() {
        return SETTINGS_SSP_TAB_AGREEMENT;
    }

    public String getSettingsSspTabPostInstallText() {
        return SETTINGS_SSP_TAB_POST_INSTALL_TEXT;
    }

    public String getSettingsSspTabGroup() {
        return SETTINGS_SSP_TAB_GROUP;
    }

    public String getSettingsSspTabWelcomeEmail() {
        return SETTINGS_SSP_TAB_WELCOME_EMAIL;
    }

    public String getSettingsAppleSetupTabIosClient() {
        // Returns the apple_setup file. getSettingsGeneralTabIosClient() returns the
        // general-folder file of the same name.
        return SETTINGS_APPLE_SETUP_TAB_IOS_CLIENT;
    }

    public String getSettingsAndroidSetupTabAndroidClient() {
        // Returns the android_setup file. getSettingsGeneralTabAndroidClient() returns the
        // general-folder file of the same name.
        return SETTINGS_ANDROID_SETUP_TAB_ANDROID_CLIENT;
    }

    public String getSettingsAndroidSetup() {
        // Returns "/content/settings/android_setup/showAndroidSettingTabs.xhtml".
        return SETTINGS_ANDROID_SETUP;
    }

    public String getSettingsMicrosoftSetupTabWinPhoneClient() {
        // Same result as getSettingsGeneralTabWinphoneClient():
        // "/content/settings/microsoft_setup/showWindowsConfig.xhtml".
        return SETTINGS_MICROSOFT_SETUP_TAB_WINPHONE_CLIENT;
    }

    public String getSettingsGeneralTabEmailSettings() {
        return SETTINGS_GENERAL_TAB_EMAIL_SETTINGS;
    }

    public String getSettingsGeneralTabTechnicalContact() {
        return SETTINGS_GENERAL_TAB_TECHNICAL_CONTACT;
    }

    public String getSettingsDalvavioSetup() {
        // Returns "/content/settings/dalvavio_setup/showDalvavioSettingTabs.xhtml", while
        // getSettingsSystemSetup() returns system_setup/showSettings.xhtml.
        return SETTINGS_DALVAVIO_SETUP;
    }

    public String getSettingsDalvavioSetupTabLicense() {
        // Returns the dalvavio_setup license page; getSettingsSystemSetupTabLicense() returns the
        // system_setup one.
        return SETTINGS_DALVAVIO_SETUP_TAB_LICENSE;
    }

    public String getSettingsAppleSetupTabApns() {
        // Returns the apple_setup APNS page; getSettingsSystemSetupTabApns() returns the
        // system_setup one.
        return SETTINGS_APPLE_SETUP_TAB_APNS;
    }

    public String getApnsWizard() {
        // Returns "/content/template/apnswizard.xhtml".
        return APNS_WIZARD;
    }

    public String getSettingsAppleSetupTabAirplay() {
        return SETTINGS_APPLE_SETUP_TAB_AIRPLAY;
    }

    public String getSettingsAndroidSetupTabAfw() {
        return SETTINGS_ANDROID_SETUP_TAB_AFW;
    }

    public String getSettingsDalvavioSetupTabDuo() {
        return SETTINGS_DALVAVIO_SETUP_TAB_DUO;
    }

    public String getSettingsDalvavioSetupTabScep() {
        return SETTINGS_DALVAVIO_SETUP_TAB_SCEP;
    }

    public String getSettingsDalvavioSetupTabUser() {
        // Returns "/content/settings/dalvavio_setup/showLdapConfig.xhtml";
        // getSettingsSystemSetupTabUser() returns the system_setup file of the same name.
        return SETTINGS_DALVAVIO_SETUP_TAB_USER;
    }

    public String getSettingsDalvavioSetupTabReap() {
        return SETTINGS_DALVAVIO_SETUP_TAB_REAP;
    }

    public String getSettingsDalvavioSetupTabNac() {
        return SETTINGS_DALVAVIO_SETUP_TAB_NAC;
    }

    /**
     * The EL property keeps "SSL" in capitals: #{pages.settingsDalvavioSetupTabSSLCertificates}. EL
     * property names are case-sensitive, so "Ssl" does not resolve.
     */
    public String getSettingsDalvavioSetupTabSSLCertificates() {
        // The system_setup counterpart, getSettingsSystemSetupTabSSLCertificates(), keeps the same
        // capitals and so is read as settingsSystemSetupTabSSLCertificates.
        return SETTINGS_DALVAVIO_SETUP_TAB_SSLCERTS;
    }

    public String getProfileManagementShowiosprofile() {
        // Profile getters join platform and action in lower case, so this one is read as
        // #{pages.profileManagementShowiosprofile}.
        return PROFILE_MANAGEMENT_SHOWIOSPROFILE;
    }

    public String getProfileManagementShowiosconfiguration() {
        // Returns "/content/profiles/ios/configs/generalConfig.xhtml".
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION;
    }

    public String getProfileManagementShowiosconfigurationCode() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_CODE;
    }

    public String getProfileManagementShowiosconfigurationEas() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_EAS;
    }

    public String getProfileManagementShowandroidprofile() {
        return PROFILE_MANAGEMENT_SHOWANDROIDPROFILE;
    }

    public String getProfileManagementShowandroidconfiguration() {
        // Returns "/content/profiles/android/configs/generalConfig.xhtml", the plain Android one,
        // not the afw or afwdo file.
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION;
    }

    public String getProfileManagementShowandroidconfigurationCode() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_CODE;
    }

    public String getProfileManagementShowandroidconfigurationRestrictions() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_RESTRICTIONS;
    }

    public String getProfileManagementShowandroidconfigurationAppprotection() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_APPPROTECTION;
    }

    public String getProfileManagementShowandroidconfigurationEas() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_EAS;
    }

    public String getProfileManagementShowandroidconfigurationWifi() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_WIFI;
    }

    public String getProfileManagementShowandroidconfigurationVpn() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_VPN;
    }

    public String getProfileManagementShowandroidconfigurationRootcert() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_ROOTCERT;
    }

    public String getProfileManagementShowandroidconfigurationClientcert() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_CLIENTCERT;
    }

    public String getProfileManagementShowiosconfigurationRestrictions() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_RESTRICTIONS;
    }

    public String getProfileManagementShowiosconfigurationExtendedConfig() {
        // Returns "/content/profiles/ios/configs/extendedconfig.xhtml".
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_EXTENDED_CONFIG;
    }

    public String getProfileManagementShowiosconfigurationWifi() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WIFI;
    }

    public String getProfileManagementShowiosconfigurationVpn() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_VPN;
    }

    public String getProfileManagementShowiosconfigurationPerAppVpn() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_PER_APP_VPN;
    }

    public String getProfileManagementShowiosconfigurationSingleSignOn() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SINGLE_SIGN_ON;
    }

    public String getProfileManagementShowiosconfigurationSingleSignOnPrefix() {
        // Returns the singlesignonurlprefix.xhtml page.
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SINGLE_SIGN_ON_PREFIX;
    }

    public String getProfileManagementShowiosconfigurationSingleSignOnIdentifier() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SINGLE_SIGN_ON_IDENTIFIER;
    }

    public String getProfileManagementShowiosconfigurationAppLock() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_APP_LOCK;
    }

    public String getProfileManagementShowiosconfigurationWebclip() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCLIP;
    }

    public String getProfileManagementShowiosconfigurationApn() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_APN;
    }

    public String getProfileManagementShowiosconfigurationWebcontentFilter() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCONTENT_FILTER;
    }

    public String getProfileManagementShowiosconfigurationWebcontentFilterBlacklist() {
        // Returns the blacklist page; the import page for it comes from
        // getProfileManagementShowiosconfigurationWebcontentFilterBlacklistImport().
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCONTENT_FILTER_BLACKLIST;
    }

    public String getProfileManagementShowiosconfigurationWebcontentFilterWhitelistedBookmarks() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCONTENT_FILTER_WHITELISTED_BOOKMARKS;
    }

    public String getProfileManagementShowiosconfigurationWebcontentFilterBlacklistUrl() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCONTENT_FILTER_BLACKLIST_URL;
    }

    public String getProfileManagementShowiosconfigurationWebcontentFilterWhitelistedBookmarksUrl() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCONTENT_FILTER_WHITELISTED_BOOKMARKS_URL;
    }

    public String getProfileManagementShowiosconfigurationGlobalProxy() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_GLOBAL_PROXY;
    }

    public String getProfileManagementShowiosconfigurationClientCertificate() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_CLIENT_CERTIFICATE;
    }

    public String getProfileManagementShowiosconfigurationRootCertificate() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_ROOT_CERTIFICATE;
    }

    public String getProfileManagementShowiosconfigurationScep() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SCEP;
    }

    public String getProfileManagementShowiosconfigurationWebcontentFilterBlacklistImport() {
        // Returns "/content/profiles/ios/configs/webcontentfilterblacklistimport.xhtml".
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WEBCONTENT_FILTER_BLACKLIST_IMPORT;
    }

    public String getProfileManagementShowwinphoneprofile() {
        // Returns "/content/profiles/winphone/showProfile.xhtml".
        return PROFILE_MANAGEMENT_SHOWWINPHONEPROFILE;
    }

    public String getProfileManagementShowwinphoneconfigurationCode() {
        return PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_CODE;
    }

    public String getProfileManagementShowwinphoneconfigurationRestrictions() {
        return PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_RESTRICTIONS;
    }

    public String getProfileManagementShowwinphoneconfigurationEas() {
        return PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_EAS;
    }

    public String getProfileManagementShowwinphoneconfigurationRootcert() {
        return PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_ROOTCERT;
    }

    public String getProfileManagementShowwinphoneconfigurationScep() {
        return PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_SCEP;
    }

    public String getProfileManagementShowwindesktopconfigurationScep() {
        // Returns the windesktop SCEP page, although it is declared among the winphone getters.
        return PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_SCEP;
    }

    public String getProfileManagementShowwinphoneconfiguration() {
        // Returns "/content/profiles/winphone/configs/generalConfig.xhtml".
        return PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION;
    }

    public String getTaskview() {
        // Returns "/content/taskview/taskview.xhtml"; EL name taskview.
        return TASKVIEW;
    }

    public String getTemplateCustomerAssignment() {
        return TEMPLATE_CUSTOMER_ASSIGNMENT;
    }

    public String getTemplateDataExport() {
        return TEMPLATE_DATA_EXPORT;
    }

    public String getTemplateCreatedBy() {
        return TEMPLATE_CREATED_BY;
    }

    public String getProfileManagementShowiosconfigurationVpnCustomSslData() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_VPN_CUSTOM_SSL_DATA;
    }

    public String getProfileManagementShowandroidconfigurationAppcontrol() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_APPCONTROL;
    }

    public String getComplianceSettingsAndroid() {
        // Returns "/content/compliance/complianceSettingsAndroid.xhtml".
        return COMPLIANCE_SETTINGS_ANDROID;
    }

    public String getComplianceSettingsIos() {
        return COMPLIANCE_SETTINGS_IOS;
    }

    public String getComplianceSettingsMacOs() {
        return COMPLIANCE_SETTINGS_MAC_OS;
    }

    public String getComplianceSettingsWinphone() {
        return COMPLIANCE_SETTINGS_WINPHONE;
    }

    public String getComplianceSettingsWindesktop() {
        return COMPLIANCE_SETTINGS_WINDESKTOP;
    }

    public String getSettingsAppleSetupTabVpp() {
        return SETTINGS_APPLE_SETUP_TAB_VPP;
    }

    public String getComplianceShowcriteriaset() {
        // Returns "/content/compliance/showComplianceCriteriaSet.xhtml".
        return COMPLIANCE_SHOWCRITERIASET;
    }

    public String getTemplateAppSelect() {
        return TEMPLATE_APP_SELECT;
    }

    public String getTemplateConfirmDialog() {
        return TEMPLATE_CONFIRM_DIALOG;
    }

    public String getTemplateConfirmDialogAddDeviceManually() {
        // Returns the devices-folder dialog
        // "/content/devices/confirmDialogAddDeviceManually.xhtml".
        return TEMPLATE_CONFIRM_DIALOG_ADD_DEVICE_MANUALLY;
    }

    public String getInternaluserManagementListusers() {
        // Returns "/content/internalusers/listInternalUsers.xhtml".
        return INTERNALUSER_MANAGEMENT_LISTUSERS;
    }

    public String getInternaluserManagementListgroups() {
        return INTERNALUSER_MANAGEMENT_LISTGROUPS;
    }

    public String getInternaluserManagementShowgroup() {
        return INTERNALUSER_MANAGEMENT_SHOWGROUP;
    }

    public String getInternaluserManagementImportusers() {
        return INTERNALUSER_MANAGEMENT_IMPORTUSERS;
    }

    public String getTaskviewShowhistory() {
        return TASKVIEW_SHOWHISTORY;
    }

    public String getTaskviewShowarchive() {
        return TASKVIEW_SHOWARCHIVE;
    }

    public String getAppManagementIosManagedSettings() {
        // Returns "/content/appmanagement/ios/showIosManagedSettings.xhtml".
        return APP_MANAGEMENT_IOS_MANAGED_SETTINGS;
    }

    public String getAppManagementShowandroidfile() {
        return APP_MANAGEMENT_SHOWANDROIDFILE;
    }

    public String getAppManagementShowandroidlink() {
        return APP_MANAGEMENT_SHOWANDROIDLINK;
    }

    public String getAppManagementShowiosfile() {
        return APP_MANAGEMENT_SHOWIOSFILE;
    }

    public String getAppManagementShowioslink() {
        return APP_MANAGEMENT_SHOWIOSLINK;
    }

    public String getAppManagementShowMacOslink() {
        // The EL name is appManagementShowMacOslink, with "MacOs" in mixed case and "link" in
        // lower case.
        return APP_MANAGEMENT_SHOWMACOSLINK;
    }

    public String getAppManagementShowwinphonefile() {
        return APP_MANAGEMENT_SHOWWINPHONEFILE;
    }

    public String getAppManagementShowwinphonelink() {
        return APP_MANAGEMENT_SHOWWINPHONELINK;
    }

    public String getSettingsSspTabGroupAddProvisioning() {
        // Returns "/content/settings/ssp/old/addSspGroupProvisioningSettings.xhtml".
        return SETTINGS_SSP_TAB_GROUP_ADD_PROVISIONING;
    }

    public String getProfileManagementTransferprofile() {
        // Returns the iOS transfer page despite having no platform in its name, the same value as
        // getProfileManagementIostransferprofile().
        return PROFILE_MANAGEMENT_IOSTRANSFERPROFILE;
    }

    public String getTemplateInstallWizard() {
        // Returns "/content/template/installWizard.xhtml".
        return TEMPLATE_INSTALL_WIZARD;
    }

    public String getSettingsDalvavioSetupTabSmtp() {
        // Returns the dalvavio_setup SMTP tab, while getSmtpSettings() returns the template and
        // getSettingsSystemSetupTabSmtp() the system_setup file.
        return SETTINGS_DALVAVIO_SETUP_TAB_SMTP;
    }

    public String getSettingsDalvavioSetupTabProxy() {
        return SETTINGS_DALVAVIO_SETUP_TAB_PROXY;
    }

    public String getSettingsDalvavioSetupTabAccess() {
        // Returns "/content/settings/dalvavio_setup/showAccessWhitelistSettings.xhtml".
        return SETTINGS_DALVAVIO_SETUP_TAB_ACCESS;
    }

    /**
     * The EL property name is "settingsDalvavioSetupTabfileuploadSize", with "fileupload" in lower
     * case. A camel-cased "FileUpload" form does not resolve.
     */
    public String getSettingsDalvavioSetupTabfileuploadSize() {
        return SETTINGS_DALVAVIO_SETUP_TAB_FILEUPLOADSIZE;
    }

    public String getAppManagementInstallapp() {
        // Returns "/content/appmanagement/installApp.xhtml".
        return APP_MANAGEMENT_INSTALLAPP;
    }

    public String getAppManagementUninstallapp() {
        return APP_MANAGEMENT_UNINSTALLAPP;
    }

    public static String getGoogleMapsUrl() {
        return GOOGLE_MAPS_URL;
    }

    public String getHome() {
        // Returns "/content/index.xhtml", without ADMIN_PREFIX, unlike getLogin().
        return HOME;
    }

    public String getReports() {
        // Returns "/content/reports/listReports.xhtml".
        return REPORTS;
    }

    public String getAdminPrefix() {
        // Returns "/admin", letting views build the same prefixed paths that getLogin() builds in
        // Java.
        return ADMIN_PREFIX;
    }

    public String getFacesRedirect() {
        // Returns "?faces-redirect=true", for appending to a navigation outcome in EL.
        return FACES_REDIRECT;
    }

    public String getCustomerManagementShowcustomer() {
        // Returns "/content/mta/customer/showCustomer.xhtml".
        return CUSTOMER_MANAGEMENT_SHOWCUSTOMER;
    }

    public String getAppManagementContainer() {
        return APP_MANAGEMENT_CONTAINER;
    }

    public String getAppManagementListapplications() {
        return APP_MANAGEMENT_LISTAPPLICATIONS;
    }

    public String getDeviceManagementListdevices() {
        // Returns "/content/devices/listDevices.xhtml"; getTemplateListDevices() returns the
        // template file of the same name.
        return DEVICE_MANAGEMENT_LISTDEVICES;
    }

    public String getDevicegroupManagementListdevicegroups() {
        return DEVICEGROUP_MANAGEMENT_LISTDEVICEGROUPS;
    }

    public String getDevicegroupManagementShowdevicegroup() {
        return DEVICEGROUP_MANAGEMENT_SHOWDEVICEGROUP;
    }

    public String getAdminuserManagementListusers() {
        return ADMINUSER_MANAGEMENT_LISTUSERS;
    }

    public String getAdminuserManagementShowuser() {
        return ADMINUSER_MANAGEMENT_SHOWUSER;
    }

    public String getSettingsGeneral() {
        return SETTINGS_GENERAL;
    }

    public String getSettingsGeneralTabWinphoneClient() {
        // Despite "GeneralTab" in its name, this returns the microsoft_setup page.
        // getSettingsGeneralTabWinPhoneClient(), with a capital P, returns the general-folder
        // file. EL treats settingsGeneralTabWinphoneClient and settingsGeneralTabWinPhoneClient as
        // different properties.
        return SETTINGS_MICROSOFT_SETUP_TAB_WINPHONE_CLIENT;
    }

    public String getProfileManagementListiosprofile() {
        // Returns "/content/profiles/ios/listProfiles.xhtml".
        return PROFILE_MANAGEMENT_LISTIOSPROFILE;
    }

    public String getProfileManagementImportiosprofile() {
        return PROFILE_MANAGEMENT_IMPORTIOSPROFILE;
    }

    public String getProfileManagementIostransferprofile() {
        // Same value as getProfileManagementTransferprofile().
        return PROFILE_MANAGEMENT_IOSTRANSFERPROFILE;
    }

    public String getProfileManagementListandroidprofile() {
        return PROFILE_MANAGEMENT_LISTANDROIDPROFILE;
    }

    public String getProfileManagementListwinphoneprofile() {
        return PROFILE_MANAGEMENT_LISTWINPHONEPROFILE;
    }

    public String getComplianceCriteriasetcontainer() {
        // Returns "/content/compliance/showComplianceCriteriaSetContainer.xhtml".
        return COMPLIANCE_CRITERIASETCONTAINER;
    }

    public String getComplianceListcriteriasets() {
        return COMPLIANCE_LISTCRITERIASETS;
    }

    public String getInternaluserManagementShowuser() {
        return INTERNALUSER_MANAGEMENT_SHOWUSER;
    }

    public String getSettingsClientPackages() {
        return SETTINGS_CLIENT_PACKAGES;
    }

    public String getHealth() {
        return HEALTH;
    }

    public String getAbout() {
        return ABOUT;
    }

    public String getProfileManagementShowiosprofileContainer() {
        // Returns "/content/profiles/ios/showProfileContainer.xhtml".
        return PROFILE_MANAGEMENT_SHOWIOSPROFILE_CONTAINER;
    }

    public String getProfileManagementShowandroidprofileContainer() {
        return PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_CONTAINER;
    }

    public String getProfileManagementShowandroidprofileContainerBase() {
        // Returns the BASE container file, not the plain or KNOX container.
        return PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_CONTAINER_BASE;
    }

    public String getProfileManagementShowwinphoneprofileContainer() {
        return PROFILE_MANAGEMENT_SHOWWINPHONEPROFILE_CONTAINER;
    }

    public String getTemplateDeviceConfirmDialgs() {
        // The EL property is templateDeviceConfirmDialgs, spelled as in the getter.
        return TEMPLATE_DEVICE_CONFIRM_DIALGS;
    }

    public String getExternaluserManagementListusers() {
        return EXTERNALUSER_MANAGEMENT_LISTUSERS;
    }

    public String getExternaluserManagementShowuser() {
        return EXTERNALUSER_MANAGEMENT_SHOWUSER;
    }

    public String getTemplateListDevices() {
        // Returns the template-folder listDevices.xhtml, not the devices-folder page.
        return TEMPLATE_LIST_DEVICES;
    }

    public String getProfileManagementUninstalliosprofile() {
        return PROFILE_MANAGEMENT_UNINSTALLIOSPROFILE;
    }

    public String getProfileManagementAndroidtransferprofile() {
        return PROFILE_MANAGEMENT_ANDROIDTRANSFERPROFILE;
    }

    public String getProfileManagementUninstallandroidprofile() {
        return PROFILE_MANAGEMENT_UNINSTALLANDROIDPROFILE;
    }

    public String getTaskbundleList() {
        // Returns "/content/taskbundle/listTaskBundles.xhtml".
        return TASKBUNDLE_LIST;
    }

    public String getTaskbundleShow() {
        return TASKBUNDLE_SHOW;
    }

    public String getTaskbundleShowAndroid() {
        // Returns the android subfolder's showTaskBundle.xhtml; getTaskbundleShow() returns the
        // top-level file.
        return TASKBUNDLE_SHOW_ANDROID;
    }

    public String getTaskbundleShowIos() {
        return TASKBUNDLE_SHOW_IOS;
    }

    public String getTaskbundleShowMacOs() {
        return TASKBUNDLE_SHOW_MACOS;
    }

    public String getTemplateConfirmNotDeletableCauseOfAssignedObjects() {
        // Returns "/content/template/confirmDialogNotDeletableAssignedObjects.xhtml".
        return TEMPLATE_CONFIRM_NOT_DELETABLE_CAUSE_OF_ASSIGNED_OBJECTS;
    }

    public String getTemplateConfirmNotDeletableCausePartOfTaskbundle() {
        return TEMPLATE_CONFIRM_NOT_DELETABLE_CAUSE_PART_OF_TASKBUNDLE;
    }

    public String getTemplateConfirmNotDeletableCausePartOfThirdPartyEnrollment() {
        return TEMPLATE_CONFIRM_NOT_DELETABLE_CAUSE_PART_OF_THIRD_PARTY_ENROLLMENT;
    }

    public String getTemplateConfirmNotDeletableCausePerAppVpnReferencedByApp() {
        // Returns the per-app VPN dialog, confirmDialogNotDeletablePerAppVpn.xhtml.
        return TEMPLATE_CONFIRM_NOT_DELETABLE_CAUSE_PERAPPVPN_REFRENCED_BY_APP;
    }

    public String getProfileManagementShowandroidconfigurationSmsecScannerPolicy() {
        // Returns "/content/profiles/android/smsec/configs/smsecScannerPolicy.xhtml".
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SMSEC_SCANNER_POLICY;
    }

    public String getProfileManagementShowandroidconfigurationSmsecWebfilteringPolicy() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SMSEC_WEBFILTERING_POLICY;
    }

    public String getProfileManagementShowandroidconfigurationSmsecNetworkPolicy() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SMSEC_NETWORK_POLICY;
    }

    public String getProfileManagementShowandroidconfigurationSmencPolicy() {
        // Returns "/content/profiles/android/configs/smencPolicy.xhtml".
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SMENC_POLICY;
    }

    public String getSettingsAndroidSetupTabKnox() {
        // Returns the android_setup page; getSettingsSystemSetupTabKnox() returns the system_setup
        // file of the same name.
        return SETTINGS_ANDROID_SETUP_TAB_KNOX;
    }

    public String getProfileManagementShowiosconfigurationManagedDomains() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_MANAGED_DOMAINS;
    }

    public String getProfileManagementShowwinphoneconfigurationWifi() {
        return PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_WIFI;
    }

    public String getProfileManagementShowandroidconfigurationPremiumrestrictions() {
        // Returns "/content/profiles/android/configs/premiumRestrictions.xhtml".
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_PREMIUMRESTRICTIONS;
    }

    /**
     * This returns the same value as getSettingsSystemSetupTabAuditlog() further down. Both EL
     * names lead to "/content/settings/dalvavio_setup/showAuditLogSettings.xhtml".
     */
    public String getSettingsDalvavioSetupTabAuditLog() {
        return SETTINGS_DALVAVIO_SETUP_TAB_AUDITLOG;
    }

    public String getSettingsDalvavioSetupTabCustomerProps() {
        // Returns the dalvavio_setup customer properties page;
        // getSettingsGeneralTabCustomerProps() returns the general-folder file.
        return SETTINGS_DALVAVIO_SETUP_TAB_CUSTOMER_PROPS;
    }

    public String getDashboardUiFragment() {
        // Returns "/content/dashboard/dashboard.xhtml".
        return DASHBOARD_UI_FRAGMENT;
    }

    public String getOnboardingWizard() {
        return ONBOARDING_WIZARD;
    }

    public String getCustomerManagementUiFragment() {
        // Returns "/content/mta/customerManagement.xhtml".
        return CUSTOMER_MANAGEMENT_UI_FRAGMENT;
    }

    public String getTemplateConfirmNotDeletableCausePartOfCompliancerule() {
        return TEMPLATE_CONFIRM_NOT_DELETABLE_CAUSE_PART_OF_COMPLIANCERULE;
    }

    public String getTemplateConfirmNotDeletableCausePartOfSspgroupSetting() {
        return TEMPLATE_CONFIRM_NOT_DELETABLE_CAUSE_PART_OF_SSPGROUP_SETTING;
    }

    public String getTemplateConfirmNotDeletableCausePartOfAppleDepProfile() {
        return TEMPLATE_CONFIRM_NOT_DELETABLE_CAUSE_PART_OF_APPLE_DEP_PROFILE;
    }

    public String getTemplateConfirmNotDeletableCausePartOfKnoxMobileEnrollment() {
        return TEMPLATE_CONFIRM_NOT_DELETABLE_CAUSE_PART_OF_KNOX_MOBILE_ENROLLMENT;
    }

    /**
     * The "SystemSetup" in this getter's name does not select a separate page. It returns
     * SETTINGS_DALVAVIO_SETUP_TAB_AUDITLOG, the same as getSettingsDalvavioSetupTabAuditLog().
     */
    public String getSettingsSystemSetupTabAuditlog() {
        return SETTINGS_DALVAVIO_SETUP_TAB_AUDITLOG;
    }

    public String getProfileManagementWinphoneassignprofile() {
        return PROFILE_MANAGEMENT_WINPHONEASSIGNPROFILE;
    }

    public String getTaskbundleTransfer() {
        // Returns "/content/taskbundle/transferTaskBundle.xhtml".
        return TASKBUNDLE_TRANSFER;
    }

    public String getManagedDocumentList() {
        return MANAGED_DOCUMENT_LIST;
    }

    public String getManagedDocumentShow() {
        return MANAGED_DOCUMENT_SHOW;
    }

    public String getTemplateExtendedDeviceFilter() {
        return TEMPLATE_EXTENDED_DEVICE_FILTER;
    }

    public String getSettingsDalvavioSetupTabDevicePropsTemplate() {
        // Returns the dalvavio_setup file; getSettingsGeneralTabDevicePropsTemplate() returns the
        // general-folder one.
        return SETTINGS_DALVAVIO_SETUP_TAB_DEVICE_PROPS_TEMPLATE;
    }

    public String getSettingsAppReputation() {
        // Returns "/content/settings/appreputation/showAppReputation.xhtml".
        return SETTINGS_APP_REPUTATION;
    }

    public String getSettingsAppReputationList() {
        return SETTINGS_APP_REPUTATION_LIST;
    }

    public String getSettingsAppReputationContainer() {
        return SETTINGS_APP_REPUTATION_CONTAINER;
    }

    public String getSettingsAppReputationImport() {
        return SETTINGS_APP_REPUTATION_IMPORT;
    }

    public String getTemplateConfirmAppReputationNotDeletableCauseAssignedToProfiles() {
        return TEMPLATE_CONFIRM_APP_REPUTATION_NOT_DELETABLE_CAUSE_ASSIGNED_TO_PROFILES;
    }

    public String getTemplateConfirmAppReputationNotDeletableCausePartOfCompliancerule() {
        return TEMPLATE_CONFIRM_APP_REPUTATION_NOT_DELETABLE_CAUSE_PART_OF_COMPLIANCERULE;
    }

    public String getDeviceEnrollmentWizard() {
        // Returns "/content/enrollmentwizard/deviceEnrollmentWizard.xhtml".
        return DEVICE_ENROLLMENT_WIZARD;
    }

    public String getProfileManagementShowandroidprofileSmsec() {
        // Returns "/content/profiles/android/smsec/showSmSecProfile.xhtml".
        return PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_SMSEC;
    }

    public String getProfileManagementShowandroidprofileSmsecContainer() {
        return PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_SMSEC_CONTAINER;
    }

    public String getProfileManagementShowandroidconfigurationSmsec() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SMSEC;
    }

    public String getProfileManagementShowandroidprofileSophoscontainer() {
        // The Android container-profile getters from here to
        // getProfileManagementShowandroidconfigurationSophoscontainerSsbConfig() return paths in
        // that subtree.
        return PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_SOPHOSCONTAINER;
    }

    public String getProfileManagementShowandroidprofileSophoscontainerContainer() {
        return PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_SOPHOSCONTAINER_CONTAINER;
    }

    public String getProfileManagementShowandroidconfigurationSophoscontainer() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER;
    }

    public String getProfileManagementShowandroidconfigurationSophoscontainerGeneral() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_GENERAL;
    }

    public String getProfileManagementShowandroidconfigurationSophoscontainerSsePolicy() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_SSE_POLICY;
    }

    public String getProfileManagementShowandroidconfigurationSophoscontainerSswPolicy() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_SSW_POLICY;
    }

    public String getProfileManagementShowandroidconfigurationSophoscontainerSsbConfig() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_SSB_CONFIG;
    }

    public String getSettingsDalvavioSetupTabSgn() {
        // Returns the dalvavio_setup SGN page; getSettingsSystemSetupTabSgn() returns the
        // system_setup one.
        return SETTINGS_DALVAVIO_SETUP_TAB_SGN;
    }

    public String getProfileManagementShowwinphoneconfigurationAppRestrictions() {
        // Returns "/content/profiles/winphone/configs/appRestrictions.xhtml".
        return PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_APP_RESTRICTIONS;
    }

    public String getProfileManagementShowiosprofileSophoscontainer() {
        // The iOS container-profile getters follow in the same order as the Android ones above.
        return PROFILE_MANAGEMENT_SHOWIOSPROFILE_SOPHOSCONTAINER;
    }

    public String getProfileManagementShowiosprofileSophoscontainerContainer() {
        return PROFILE_MANAGEMENT_SHOWIOSPROFILE_SOPHOSCONTAINER_CONTAINER;
    }

    public String getProfileManagementShowiosconfigurationSophoscontainer() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER;
    }

    public String getProfileManagementShowiosconfigurationSophoscontainerGeneral() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_GENERAL;
    }

    public String getProfileManagementShowiosconfigurationSophoscontainerSsePolicy() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_SSE_POLICY;
    }

    public String getProfileManagementShowiosconfigurationSophoscontainerSswPolicy() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_SSW_POLICY;
    }

    public String getProfileManagementShowiosconfigurationSophoscontainerSsbConfig() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_SSB_CONFIG;
    }

    public String getProfileManagementShowandroidconfigurationSophoscontainerClientCert() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_CLIENT_CERT;
    }

    public String getProfileManagementShowandroidconfigurationSophoscontainerRootCert() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_ROOT_CERT;
    }

    public String getProfileManagementShowiosconfigurationSophoscontainerClientCert() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_CLIENT_CERT;
    }

    public String getProfileManagementShowiosconfigurationSophoscontainerRootCert() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_ROOT_CERT;
    }

    public String getProfileManagementShowandroidconfigurationScep() {
        // Returns the plain Android SCEP page; the container-profile SCEP page has its own getter
        // right below.
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SCEP;
    }

    public String getProfileManagementShowandroidconfigurationSophoscontainerScep() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_SOPHOSCONTAINER_SCEP;
    }

    public String getProfileManagementShowiosconfigurationSophoscontainerScep() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SOPHOSCONTAINER_SCEP;
    }

    public String getSettingsDalvavioSetupTabSystemMessages() {
        // Returns the dalvavio_setup system messages page.
        return SETTINGS_DALVAVIO_SETUP_TAB_SYSTEM_MESSAGES;
    }

    public String getNews() {
        // Returns "/content/news/news.xhtml".
        return NEWS;
    }

    public String getTemplateSophoscontainerSsbConfigListDomains() {
        return TEMPLATE_SOPHOSCONTAINER_SSB_CONFIG_LIST_DOMAINS;
    }

    public String getTemplateSophoscontainerSsbConfigShowDomain() {
        return TEMPLATE_SOPHOSCONTAINER_SSB_CONFIG_SHOW_DOMAIN;
    }

    public String getTemplateSophoscontainerSsbConfigConfirmDialogs() {
        return TEMPLATE_SOPHOSCONTAINER_SSB_CONFIG_CONFIRM_DIALOGS;
    }

    public String getProfileManagementShowiosconfigurationCellular() {
        // Returns "/content/profiles/ios/configs/cellular.xhtml".
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_CELLULAR;
    }

    /**
     * This returns the template "/content/template/smtpSetting.xhtml". It does not return the
     * setup tab "/content/settings/dalvavio_setup/showSMTPSettings.xhtml";
     * getSettingsDalvavioSetupTabSmtp() returns that one.
     */
    public String getSmtpSettings() {
        return TEMPLATE_SMTP_SETTINGS;
    }

    public String getSettingsAppleSetupTabAppleDep() {
        // Returns the apple_setup DEP page; getSettingsSystemSetupTabAppleDep() returns the
        // system_setup one.
        return SETTINGS_APPLE_SETUP_TAB_APPLE_DEP;
    }

    public String getSettingsAppleSetupTabAppleDepProfiles() {
        return SETTINGS_APPLE_SETUP_TAB_APPLE_DEP_PROFILES;
    }

    public String getReportLinkOverlayXlsxCsv() {
        // Returns "/content/reports/reportLinkTemplate.xhtml".
        return REPORT_LINK_OVERLAY_XLSX_CSV;
    }

    public String getDeviceManagementListAppleDepDevices() {
        // Returns "/content/devices/listAppleDepDevices.xhtml".
        return DEVICE_MANAGEMENT_LIST_APPLE_DEP_DEVICES;
    }

    public String getDeviceManagementShowAppleDepDevice() {
        return DEVICE_MANAGEMENT_SHOW_APPLE_DEP_DEVICE;
    }

    public String getSettingsGeneralTabGeneralClient() {
        // Returns "/content/settings/general/showGeneralClientConfig.xhtml".
        return SETTINGS_GENERAL_TAB_GENERAL_CLIENT;
    }

    public String getProfileManagementShowiosconfigurationCaldav() {
        // Returns "/content/profiles/ios/configs/calDav.xhtml".
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_CALDAV;
    }

    public String getProfileManagementShowiosconfigurationCarddav() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_CARDDAV;
    }

    public String getProfileManagementShowiosconfigurationImap() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_IMAP;
    }

    public String getProfileManagementShowiosconfigurationNetworkUsageRules() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_NETWORK_USAGE_RULES;
    }

    public String getProfileManagementShowiosconfigurationWallpaper() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_WALLPAPER;
    }

    public String getProfileManagementShowandroidconfigurationApn() {
        // Returns the plain Android APN page; the afwdo one comes from
        // getProfileManagementShowandroidconfigurationAfwDoApn().
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_APN;
    }

    public String getProfileManagementShowandroidconfigurationKioskMode() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_KIOSK_MODE;
    }

    public String getProfileManagementListwindesktopprofile() {
        // Returns "/content/profiles/windesktop/listProfiles.xhtml".
        return PROFILE_MANAGEMENT_LISTWINDESKTOPPROFILE;
    }

    public String getProfileManagementShowwindesktopprofile() {
        return PROFILE_MANAGEMENT_SHOWWINDESKTOPPROFILE;
    }

    public String getProfileManagementShowwindesktopprofileContainer() {
        return PROFILE_MANAGEMENT_SHOWWINDESKTOPPROFILE_CONTAINER;
    }

    public String getProfileManagementShowwindesktopconfiguration() {
        return PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION;
    }

    public String getProfileManagementShowwindesktopconfigurationCode() {
        return PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_CODE;
    }

    public String getProfileManagementShowwindesktopconfigurationRestrictions() {
        return PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_RESTRICTIONS;
    }

    public String getProfileManagementShowwindesktopconfigurationRootcert() {
        return PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_ROOTCERT;
    }

    public String getProfileManagementShowwindesktopconfigurationClientcert() {
        return PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_CLIENTCERT;
    }

    public String getProfileManagementShowwindesktopconfigurationWifi() {
        return PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_WIFI;
    }

    public String getProfileManagementWindesktopassignprofile() {
        // Returns "/content/profiles/windesktop/transferProfile.xhtml".
        return PROFILE_MANAGEMENT_WINDESKTOPASSIGNPROFILE;
    }

    public String getProfileManagementShowwindesktopconfigurationEas() {
        return PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_EAS;
    }

    public String getProfileManagementShowandroidprofileAfw() {
        // Returns "/content/profiles/android/afw/showAndroidForWorkProfile.xhtml".
        return PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_AFW;
    }

    public String getProfileManagementShowandroidprofileAfwContainer() {
        return PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_AFW_CONTAINER;
    }

    public String getClouduserManagementListuser() {
        // Returns "/content/clouduser/listCloudUser.xhtml".
        return CLOUDUSER_MANAGEMENT_LISTUSER;
    }

    public String getClouduserManagementShowuser() {
        return CLOUDUSER_MANAGEMENT_SHOWUSER;
    }

    public String getProfileManagementShowandroidconfigurationAfw() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW;
    }

    public String getProfileManagementShowandroidconfigurationAfwCode() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_CODE;
    }

    public String getProfileManagementShowandroidconfigurationAfwAppprotection() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_APPPROTECTION;
    }

    public String getProfileManagementShowandroidconfigurationAfwAppcontrol() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_APPCONTROL;
    }

    public String getProfileManagementShowandroidconfigurationAfwVpn() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_VPN;
    }

    public String getProfileManagementShowandroidconfigurationAfwRootcert() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_ROOTCERT;
    }

    public String getProfileManagementShowandroidconfigurationAfwClientcert() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_CLIENTCERT;
    }

    public String getProfileManagementShowandroidconfigurationAfwScep() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_SCEP;
    }

    public String getProfileManagementShowandroidconfigurationAfwRestrictions() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_RESTRICTIONS;
    }

    public String getAppManagementListafwapplications() {
        // The EL name is appManagementListafwapplications; the value is the approved-applications
        // list page.
        return APP_MANAGEMENT_LIST_APPROVED_AFW_APPLICATIONS;
    }

    public String getProfileManagementShowandroidconfigurationAfwEas() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_EAS;
    }

    public String getProfileManagementShowandroidconfigurationAfwPermissions() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_PERMISSIONS;
    }

    public String getProfileManagementListwiniotpolicy() {
        // Returns "/content/profiles/windows_iot/listProfiles.xhtml".
        return PROFILE_MANAGEMENT_LISTWINIOTPOLICY;
    }

    public String getProfileManagementShowwiniotpolicy() {
        return PROFILE_MANAGEMENT_SHOWWINIOTPOLICY;
    }

    public String getProfileManagementShowwiniotpolicyContainer() {
        return PROFILE_MANAGEMENT_SHOWWINIOTPOLICY_CONTAINER;
    }

    public String getProfileManagementShowwiniotconfiguration() {
        return PROFILE_MANAGEMENT_SHOWWINIOTCONFIGURATION;
    }

    public String getProfileManagementShowwiniotconfigurationRestrictions() {
        return PROFILE_MANAGEMENT_SHOWWINIOTCONFIGURATION_RESTRICTIONS;
    }

    public String getProfileManagementShowwiniotconfigurationRootcert() {
        return PROFILE_MANAGEMENT_SHOWWINIOTCONFIGURATION_ROOTCERT;
    }

    public String getProfileManagementShowwiniotconfigurationWifi() {
        return PROFILE_MANAGEMENT_SHOWWINIOTCONFIGURATION_WIFI;
    }

    public String getProfileManagementShowAndroidIotPolicy() {
        // Returns "/content/profiles/android_iot/showPolicy.xhtml".
        return PROFILE_MANAGEMENT_SHOW_ANDROID_IOT_POLICY;
    }

    public String getProfileManagementShowAndroidIotPolicyConfiguration() {
        return PROFILE_MANAGEMENT_SHOW_ANDROID_IOT_POLICY_CONFIGURATION;
    }

    public String getProfileManagementShowAndroidIotPolicyConfigurationWifi() {
        return PROFILE_MANAGEMENT_SHOW_ANDROID_IOT_POLICY_CONFIGURATION_WIFI;
    }

    public String getDeviceManagementShowandroidiotdevice() {
        // Returns "/content/devices/showDevice/androidIotDevice.xhtml".
        return DEVICE_MANAGEMENT_SHOWANDROIDIOTDEVICE;
    }

    public String getComplianceSettingsAndroidIot() {
        return COMPLIANCE_SETTINGS_ANDROID_IOT;
    }

    public String getComplianceSettingsWindowsIot() {
        return COMPLIANCE_SETTINGS_WINDOWS_IOT;
    }

    public String getEventHistoryList() {
        // Returns "/content/eventhistory/listEventHistories.xhtml".
        return EVENTHISTORY_LIST;
    }

    public String getAzureMam() {
        // Returns "/content/azure/mam/listMamPolicies.xhtml".
        return AZURE_MAM;
    }

    public String getProfileManagementListAndroidIotPolicy() {
        return PROFILE_MANAGEMENT_LIST_ANDROID_IOT_POLICY;
    }

    public String getProfileManagementShowwinphoneconfigurationImap() {
        return PROFILE_MANAGEMENT_SHOWWINPHONECONFIGURATION_IMAP;
    }

    public String getTemplateListDevicesMultiActions() {
        // Returns "/content/template/listDevicesMultiActions.xhtml".
        return TEMPLATE_LIST_DEVICES_MULTI_ACTIONS;
    }

    public String getProfileManagementShowandroidconfigurationAfwChallenge() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_CHALLENGE;
    }

    public String getProfileManagementShowiosconfigurationGoogleAccount() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_GOOGLE_ACCOUNT;
    }

    public String getProfileManagementShowiosconfigurationAirprint() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_AIRPRINT;
    }

    public String getProfileManagementShowiosconfigurationDuoscep() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_DUOSCEP;
    }

    public String getProfileManagementShowwindesktopconfigurationImap() {
        return PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_IMAP;
    }

    public String getProfileManagementShowwindesktopconfigurationAssignedAccess() {
        return PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_ASSIGNEDACCESS;
    }

    public String getProfileManagementListMacOsPolicy() {
        // Returns "/content/profiles/macos/listPolicies.xhtml".
        return PROFILE_MANAGEMENT_LIST_MAC_OS_POLICY;
    }

    public String getProfileManagementShowMacOsPolicy() {
        return PROFILE_MANAGEMENT_SHOW_MAC_OS_POLICY;
    }

    public String getProfileManagementShowMacOsPolicyContainer() {
        return PROFILE_MANAGEMENT_SHOW_MAC_OS_POLICY_CONTAINER;
    }

    public String getProfileManagementAssignMacOsPolicy() {
        return PROFILE_MANAGEMENT_ASSIGN_MAC_OS_POLICY;
    }

    public String getProfileManagementShowMacOsConfigurationDevice() {
        // Returns the device half of the macOS general configuration; the user half comes from the
        // next getter.
        return PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_DEVICE;
    }

    public String getProfileManagementShowMacOsConfigurationUser() {
        return PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_USER;
    }

    public String getProfileManagementShowMacOsConfigurationPasswordPolicies() {
        return PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_PASSWORD_POLICIES;
    }

    public String getProfileManagementShowMacOsConfigurationRestrictions() {
        return PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_RESTRICTIONS;
    }

    public String getProfileManagementShowMacOsConfigurationDirectoryService() {
        return PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_DIRECTORY_SERVICE;
    }

    public String getProfileManagementShowMacOsConfigurationSystemPolicyControl() {
        return PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_SYSTEM_POLICY_CONTROL;
    }

    public String getProfileManagementShowMacOsConfigurationEas() {
        return PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_EAS;
    }

    public String getProfileManagementShowMacOsConfigurationWifi() {
        return PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_WIFI;
    }

    public String getProfileManagementShowMacOsConfigurationVpn() {
        return PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_VPN;
    }

    public String getProfileManagementShowMacOsConfigurationPerAppVpn() {
        return PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_PER_APP_VPN;
    }

    public String getProfileManagementShowMacOsConfigurationSingleSignOn() {
        return PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_SINGLE_SIGN_ON;
    }

    public String getProfileManagementShowMacOsConfigurationWebclip() {
        return PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_WEBCLIP;
    }

    public String getProfileManagementShowMacOsConfigurationGlobalProxy() {
        return PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_GLOBAL_PROXY;
    }

    public String getProfileManagementShowMacOsConfigurationRootCertificate() {
        return PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_ROOT_CERTIFICATE;
    }

    public String getProfileManagementShowMacOsConfigurationCardDav() {
        return PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_CARD_DAV;
    }

    public String getProfileManagementShowMacOsConfigurationCalDav() {
        return PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_CAL_DAV;
    }

    public String getProfileManagementShowMacOsConfigurationImap() {
        return PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_IMAP;
    }

    public String getProfileManagementShowMacOsConfigurationGoogleAccount() {
        return PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_GOOGLE_ACCOUNT;
    }

    public String getProfileManagementShowMacOsConfigurationLdap() {
        return PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_LDAP;
    }

    public String getProfileManagementShowMacOsConfigurationScep() {
        return PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_SCEP;
    }

    public String getProfileManagementShowMacOsConfigurationManagedDomains() {
        return PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_MANAGED_DOMAINS;
    }

    public String getProfileManagementShowMacOsConfigurationWebContentFilter() {
        return PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_WEB_CONTENT_FILTER;
    }

    public String getAppManagementShowwindesktopwin32link() {
        // Returns "/content/appmanagement/windesktop/showWinDesktopWin32Link.xhtml".
        return APP_MANAGEMENT_SHOWWINDESKTOPWIN32LINK;
    }

    public String getProfileManagementShowMacOsConfigurationClientCertificate() {
        return PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_CLIENT_CERTIFICATE;
    }

    public String getProfileManagementShowMacOsConfigurationAirprint() {
        return PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_AIRPRINT;
    }

    public String getProfileManagementShowMacOsConfigurationAppStore() {
        return PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_APPSTORE;
    }

    public String getProfileManagementShowMacOsConfigurationFirewall() {
        return PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_FIREWALL;
    }

    public String getProfileManagementShowMacOsConfigurationKernelExtensionPolicy() {
        return PROFILE_MANAGEMENT_SHOW_MAC_OS_CONFIGURATION_KERNEL_EXTENSION_POLICY;
    }

    public String getAppManagementShowwindesktopappstorelink() {
        return APP_MANAGEMENT_SHOWWINDESKTOPAPPSTORELINK;
    }

    public String getTemplateMacOsPolicySelect() {
        return TEMPLATE_MAC_OS_POLICY_SELECT;
    }

    public String getProfileManagementShowandroidprofileAfwDo() {
        // Returns the afwdo show page, whose file name matches the afw one; only the folder
        // differs.
        return PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_AFW_DO;
    }

    public String getProfileManagementShowandroidprofileAfwDoContainer() {
        return PROFILE_MANAGEMENT_SHOWANDROIDPROFILE_AFW_DO_CONTAINER;
    }

    public String getProfileManagementShowandroidconfigurationAfwDo() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_DO;
    }

    public String getProfileManagementShowandroidconfigurationAfwDoCode() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_DO_CODE;
    }

    public String getProfileManagementShowandroidconfigurationAfwDoRestrictions() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_DO_RESTRICTIONS;
    }

    public String getProfileManagementShowandroidconfigurationAfwDoAppprotection() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_DO_APPPROTECTION;
    }

    public String getProfileManagementShowandroidconfigurationAfwDoAppcontrol() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_DO_APPCONTROL;
    }

    public String getProfileManagementShowandroidconfigurationAfwDoVpn() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_DO_VPN;
    }

    public String getProfileManagementShowandroidconfigurationAfwDoRootcert() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_DO_ROOTCERT;
    }

    public String getProfileManagementShowandroidconfigurationAfwDoClientcert() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_DO_CLIENTCERT;
    }

    public String getProfileManagementShowandroidconfigurationAfwDoScep() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_DO_SCEP;
    }

    public String getProfileManagementShowandroidconfigurationAfwDoEas() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_DO_EAS;
    }

    public String getProfileManagementShowandroidconfigurationAfwDoPermissions() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_DO_PERMISSIONS;
    }

    public String getProfileManagementShowandroidconfigurationAfwDoChallenge() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_DO_CHALLENGE;
    }

    public String getProfileManagementShowandroidconfigurationAfwDoWifi() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_DO_WIFI;
    }

    public String getProfileManagementShowandroidconfigurationAfwDoApn() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_DO_APN;
    }

    public String getProfileManagementShowandroidconfigurationAfwDoKioskMode() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_DO_KIOSK_MODE;
    }

    public String getProfileManagementShowandroidconfigurationAfwDoGlobalProxy() {
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_DO_GLOBAL_PROXY;
    }

    public String getProfileManagementShowandroidconfigurationAppruntimepermissions() {
        // Returns "/content/profiles/android/configs/permissions.xhtml".
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_APPRUNTIMEPERMISSIONS;
    }

    public String getSettingsSspTabGroupRowContentAndroid() {
        // Returns the _android row-content file; the four getters below return the other suffixes.
        return SETTINGS_SSP_TAB_GROUP_ROW_CONTENT_ANDROID;
    }

    public String getSettingsSspTabGroupRowContentIos() {
        return SETTINGS_SSP_TAB_GROUP_ROW_CONTENT_IOS;
    }

    public String getSettingsSspTabGroupRowContentMacos() {
        return SETTINGS_SSP_TAB_GROUP_ROW_CONTENT_MACOS;
    }

    public String getSettingsSspTabGroupRowContentWp() {
        return SETTINGS_SSP_TAB_GROUP_ROW_CONTENT_WP;
    }

    public String getSettingsSspTabGroupRowContentWd() {
        return SETTINGS_SSP_TAB_GROUP_ROW_CONTENT_WD;
    }

    /**
     * The name says "Microsoft", but the value lies in the dalvavio_setup folder:
     * "/content/settings/dalvavio_setup/showMicrosoftAzureSettings.xhtml". Moving files into
     * microsoft_setup needs the constant changed, not this getter.
     */
    public String getSettingsMicrosoftSetupTabAzure() {
        return SETTINGS_DALVAVIO_SETUP_TAB_AZURE;
    }

    /**
     * Like the getter above, this points into dalvavio_setup:
     * "/content/settings/dalvavio_setup/showAzureMtdSettings.xhtml".
     */
    public String getSettingsMicrosoftSetupTabAzureMtd() {
        return SETTINGS_DALVAVIO_SETUP_TAB_AZURE_MTD;
    }

    public String getSettingsGeneralTabPrivacy() {
        // Returns "/content/settings/general/showPrivacy.xhtml".
        return SETTINGS_GENERAL_TAB_PRIVACY;
    }

    public String getAzureMamAssignAppsDialog() {
        // Returns "/content/azure/mam/assignMamPolicyAppsDialog.xhtml".
        return AZURE_MAM_ASSIGN_APPS_DIALOG;
    }

    public String getAzureMamAssignGroupsDialog() {
        return AZURE_MAM_ASSIGN_GROUPS_DIALOG;
    }

    public String getAzureRegistrationWizard() {
        // Returns "/content/settings/dalvavio_setup/azureRegistrationWizard.xhtml".
        return AZURE_REGISTRATION_WIZARD;
    }

    public String getProfileManagementShowiosprofileSmsec() {
        // Returns "/content/profiles/ios/smsec/showSmSecProfile.xhtml".
        return PROFILE_MANAGEMENT_SHOWIOSPROFILE_SMSEC;
    }

    public String getProfileManagementShowiosprofileSmsecContainer() {
        return PROFILE_MANAGEMENT_SHOWIOSPROFILE_SMSEC_CONTAINER;
    }

    public String getProfileManagementShowiosconfigurationSmsec() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SMSEC;
    }

    public String getProfileManagementShowiosconfigurationSmsecNetworkPolicy() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SMSEC_NETWORK_POLICY;
    }

    public String getProfileManagementShowwindesktopconfigurationDeviceguard() {
        // Returns "/content/profiles/windesktop/configs/deviceGuard.xhtml".
        return PROFILE_MANAGEMENT_SHOWWINDESKTOPCONFIGURATION_DEVICEGUARD;
    }

    public String getSettingsDalvavioSetupTabThirdPartyEmm() {
        // Returns "/content/settings/dalvavio_setup/showThirdPartyEmmSettings.xhtml".
        return SETTINGS_DALVAVIO_SETUP_TAB_THIRD_PARTY_EMM;
    }

    public String getSettingsAndroidSetupTabKnoxMobileEnrollment() {
        // Returns "/content/settings/android_setup/showKnoxMobileEnrollmentSettings.xhtml".
        return SETTINGS_ANDROID_SETUP_TAB_KNOX_MOBILE_ENROLLMENT;
    }

    /**
     * The name says "DalvavioSetup", but this returns the Android setup tab:
     * "/content/settings/android_setup/showZeroTouchEnrollmentSettings.xhtml".
     */
    public String getSettingsDalvavioSetupTabZeroTouchEnrollment() {
        return SETTINGS_ANDROID_SETUP_TAB_ZERO_TOUCH_ENROLLMENT;
    }

    public String getTemplateConfirmNotDeletableCausePartOfZeroTouchEnrollment() {
        return TEMPLATE_CONFIRM_NOT_DELETABLE_CAUSE_PART_OF_ZERO_TOUCH_ENROLLMENT;
    }

    public String getTemplateConfirmCustomerAssignmentInconsistent() {
        // Returns "/content/template/confirmDialogCustomerAssignmentInconsistency.xhtml".
        return TEMPLATE_CONFIRM_CUSTOMER_ASSIGNMENT_INCONSISTENT;
    }

    public String getProfileManagementShowiosconfigurationSmsecWebfilteringPolicy() {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SMSEC_WEBFILTERING_POLICY;
    }

    public String getSettingsDalvavioSetupTabExportToCentral() {
        // Returns the dalvavio_setup central export page.
        return SETTINGS_DALVAVIO_SETUP_TAB_EXPORT_TO_CENTRAL;
    }

    public String getSettingsDalvavioSetupTabImportToCentral() {
        // Returns the dalvavio_setup central import page.
        return SETTINGS_DALVAVIO_SETUP_TAB_IMPORT_TO_CENTRAL;
    }

    public String getProfileManagementShowandroidconfigurationAfwWifi() {
        // Returns "/content/profiles/android/afw/configs/wifi.xhtml".
        return PROFILE_MANAGEMENT_SHOWANDROIDCONFIGURATION_AFW_WIFI;
    }

    /**
     * The name says "SystemSetup" and the value is the dalvavio_setup tab:
     * "/content/settings/dalvavio_setup/showTeamViewerSettings.xhtml".
     */
    public String getSettingsSystemSetupTabTeamviewer() {
        return SETTINGS_DALVAVIO_SETUP_TAB_TEAMVIEWER;
    }

    public String getProfileManagementShowiosconfigurationSmsecSmsfilteringPolicy()
    {
        return PROFILE_MANAGEMENT_SHOWIOSCONFIGURATION_SMSEC_SMSFILTERING_POLICY;
    }

    public String getTemplateSimpleInfoDialog() {
        // Returns "/content/template/simpleInfoDialog.xhtml".
        return TEMPLATE_SIMPLE_INFO_DIALOG;
    }

    public String getTeamviewerConfigurationWizard() {
        // Returns TEAMVIEWER_CONFIGURATION_WIZARD, which sits in dalvavio_setup beside its tab
        // page.
        return TEAMVIEWER_CONFIGURATION_WIZARD;
    }

    public String getSettingsDalvavioSetupTabLdapUserAuth() {
        // Returns "/content/settings/dalvavio_setup/showLdapUserAuth.xhtml".
        return SETTINGS_DALVAVIO_SETUP_TAB_LDAP_USER_AUTH;
    }

    /**
     * This and the constants below are declared after the getters, which is legal: constant
     * variables are not affected by declaration order. "/template" + "/osChooser.xhtml" still
     * gives "/content/template/osChooser.xhtml".
     */
    public static final String TEMPLATE_OS_CHOOSER = CONTENT_PREFIX + "/template" + "/osChooser.xhtml";

    /**
     * Resolves to "/content/settings/general/showAndroidClientConfig.xhtml", the general-folder
     * twin of SETTINGS_ANDROID_SETUP_TAB_ANDROID_CLIENT.
     */
    public static final String SETTINGS_GENERAL_TAB_ANDROID_CLIENT          = CONTENT_PREFIX + "/settings" + "/general" + "/showAndroidClientConfig.xhtml";

    /**
     * Resolves to "/content/settings/general/showIosClientConfig.xhtml", the general-folder twin
     * of SETTINGS_APPLE_SETUP_TAB_IOS_CLIENT.
     */
    public static final String SETTINGS_GENERAL_TAB_IOS_CLIENT              = CONTENT_PREFIX + "/settings" + "/general" + "/showIosClientConfig.xhtml";

    /**
     * Resolves to "/content/settings/general/showWindowsConfig.xhtml", the general-folder twin of
     * SETTINGS_MICROSOFT_SETUP_TAB_WINPHONE_CLIENT.
     */
    public static final String SETTINGS_GENERAL_TAB_WINPHONE_CLIENT         = CONTENT_PREFIX + "/settings" + "/general" + "/showWindowsConfig.xhtml";

    /**
     * Resolves to "/content/settings/general/showCustomerProperties.xhtml".
     */
    public static final String SETTINGS_GENERAL_TAB_CUSTOMER_PROPS          = CONTENT_PREFIX + "/settings" + "/general" + "/showCustomerProperties.xhtml";

    /**
     * Resolves to "/content/settings/general/showDevicePropertyTemplateConfig.xhtml".
     */
    public static final String SETTINGS_GENERAL_TAB_DEVICE_PROPS_TEMPLATE   = CONTENT_PREFIX + "/settings" + "/general" + "/showDevicePropertyTemplateConfig.xhtml";

    /**
     * Entry page of the system_setup folder, "/content/settings/system_setup/showSettings.xhtml".
     * The tabs below mostly share file names with the dalvavio_setup or apple_setup constants, so
     * the folder segment alone decides which file loads.
     */
    public static final String SETTINGS_SYSTEM_SETUP                        = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showSettings.xhtml";

    /**
     * Resolves to "/content/settings/system_setup/showLicenseSettings.xhtml".
     */
    public static final String SETTINGS_SYSTEM_SETUP_TAB_LICENSE            = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showLicenseSettings.xhtml";

    /**
     * Resolves to "/content/settings/system_setup/showAPNSSettings.xhtml".
     */
    public static final String SETTINGS_SYSTEM_SETUP_TAB_APNS               = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showAPNSSettings.xhtml";

    /**
     * Resolves to "/content/settings/system_setup/showAirplaySettings.xhtml".
     */
    public static final String SETTINGS_SYSTEM_SETUP_TAB_AIRPLAY            = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showAirplaySettings.xhtml";

    /**
     * Resolves to "/content/settings/system_setup/showVPPSettings.xhtml"; the whitespace before
     * the equals sign does not affect the value.
     */
    public static final String SETTINGS_SYSTEM_SETUP_TAB_VPP   	            = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showVPPSettings.xhtml";

    /**
     * The BES tab exists only in system_setup; no other constant names showBESSettings.xhtml.
     */
    public static final String SETTINGS_SYSTEM_SETUP_TAB_BES                = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showBESSettings.xhtml";

    /**
     * Resolves to "/content/settings/system_setup/showSCEPSettings.xhtml".
     */
    public static final String SETTINGS_SYSTEM_SETUP_TAB_SCEP               = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showSCEPSettings.xhtml";

    /**
     * Resolves to "/content/settings/system_setup/showLdapConfig.xhtml".
     */
    public static final String SETTINGS_SYSTEM_SETUP_TAB_USER               = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showLdapConfig.xhtml";

    public static final String SETTINGS_SYSTEM_SETUP_TAB_REAP               = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showRemoteEasSettings.xhtml";

    /**
     * Resolves to "/content/settings/system_setup/showNACSettings.xhtml".
     */
    public static final String SETTINGS_SYSTEM_SETUP_TAB_NAC                = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showNACSettings.xhtml";

    public static final String SETTINGS_SYSTEM_SETUP_TAB_SMTP               = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showSMTPSettings.xhtml";

    /**
     * Resolves to "/content/settings/system_setup/showSamsungKnoxLicenseSettings.xhtml".
     */
    public static final String SETTINGS_SYSTEM_SETUP_TAB_KNOX               = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showSamsungKnoxLicenseSettings.xhtml";

    public static final String SETTINGS_SYSTEM_SETUP_TAB_PROXY              = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showProxySettings.xhtml";

    public static final String SETTINGS_SYSTEM_SETUP_TAB_ACCESS             = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showAccessWhitelistSettings.xhtml";

    /**
     * Resolves to "/content/settings/system_setup/showFileUploadSizeSettings.xhtml".
     */
    public static final String SETTINGS_SYSTEM_SETUP_TAB_FILEUPLOADSIZE     = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showFileUploadSizeSettings.xhtml";

    /**
     * Resolves to "/content/settings/system_setup/showAuditLogSettings.xhtml". Only
     * getSettingsSystemSetupTabAuditLog(), with a capital L, returns it.
     */
    public static final String SETTINGS_SYSTEM_SETUP_TAB_AUDITLOG           = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showAuditLogSettings.xhtml";

    /**
     * Resolves to "/content/settings/system_setup/showSSLCertificateSettings.xhtml".
     */
    public static final String SETTINGS_SYSTEM_SETUP_TAB_SSLCERTS           = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showSSLCertificateSettings.xhtml";

    public static final String SETTINGS_SYSTEM_SETUP_TAB_SGN                = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showSGNSettings.xhtml";

    /**
     * Resolves to "/content/settings/system_setup/showSystemMessagesSettings.xhtml".
     */
    public static final String SETTINGS_SYSTEM_SETUP_TAB_SYSTEM_MESSAGES    = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showSystemMessagesSettings.xhtml";

    public static final String SETTINGS_SYSTEM_SETUP_TAB_APPLE_DEP              = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showAppleDEPSettings.xhtml";

    /**
     * Resolves to "/content/settings/system_setup/showAppleDEPProfilesSettings.xhtml".
     */
    public static final String SETTINGS_SYSTEM_SETUP_TAB_APPLE_DEP_PROFILES     = CONTENT_PREFIX + "/settings" + "/system_setup" + "/showAppleDEPProfilesSettings.xhtml";


    /**
     * @return the value of {@link #SETTINGS_GENERAL_TAB_IOS_CLIENT}
     */
    public String getSettingsGeneralTabIosClient() {
      // Read as settingsGeneralTabIosClient; the value is in the general folder, not apple_setup.
      return SETTINGS_GENERAL_TAB_IOS_CLIENT;
    }


    /**
     * @return the value of {@link #SETTINGS_GENERAL_TAB_ANDROID_CLIENT}
     */
    public String getSettingsGeneralTabAndroidClient() {
      // Read as settingsGeneralTabAndroidClient; the value is in the general folder, not
      // android_setup.
      return SETTINGS_GENERAL_TAB_ANDROID_CLIENT;
    }


    /**
     * @return the value of {@link #SETTINGS_GENERAL_TAB_WINPHONE_CLIENT}
     */
    public String getSettingsGeneralTabWinPhoneClient() {
        // The capital P sets it apart from getSettingsGeneralTabWinphoneClient(). EL reads this
        // one as settingsGeneralTabWinPhoneClient and gets the general-folder file, while the
        // other name gets the microsoft_setup file.
        return SETTINGS_GENERAL_TAB_WINPHONE_CLIENT;
    }


    /**
     * @return the value of {@link #SETTINGS_SYSTEM_SETUP}
     */
    public String getSettingsSystemSetup() {
      // Returns "/content/settings/system_setup/showSettings.xhtml".
      return SETTINGS_SYSTEM_SETUP;
    }


    /**
     * @return the value of {@link #SETTINGS_SYSTEM_SETUP_TAB_LICENSE}
     */
    public String getSettingsSystemSetupTabLicense() {
      // Returns the system_setup license page.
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
      // Returns "/content/settings/system_setup/showBESSettings.xhtml".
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
      // Returns the system_setup showLdapConfig.xhtml, a different file from
      // getSettingsDalvavioSetupTabUser().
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
     * Read as settingsSystemSetupTabSSLCertificates, with "SSL" in capitals like its
     * dalvavio_setup counterpart.
     */
    public String getSettingsSystemSetupTabSSLCertificates() { return SETTINGS_SYSTEM_SETUP_TAB_SSLCERTS; }


    /**
     * @return the value of {@link #TEMPLATE_OS_CHOOSER}
     */
    public String getTemplateOsChooser() {
      // Returns "/content/template/osChooser.xhtml".
      return TEMPLATE_OS_CHOOSER;
    }


   /**
     * @return the value of {@link #SETTINGS_SYSTEM_SETUP_TAB_VPP}
    */  
    public String getSettingsSystemSetupTabVpp() {    	
    	// Returns the system_setup VPP page; getSettingsAppleSetupTabVpp() returns the apple_setup
    	// one.
    	return SETTINGS_SYSTEM_SETUP_TAB_VPP;    	
    }


    /**
     * @return the value of {@link #SETTINGS_SYSTEM_SETUP_TAB_SMTP}
    */  
    public String getSettingsSystemSetupTabSmtp() {
        // Returns the system_setup SMTP tab, one of three SMTP paths in this class.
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
        // Read as settingsSystemSetupTabfileuploadSize, with "fileupload" in lower case like the
        // dalvavio_setup getter.
        return SETTINGS_SYSTEM_SETUP_TAB_FILEUPLOADSIZE;
    }


    /**
     * @return the value of {@link #SETTINGS_SYSTEM_SETUP_TAB_KNOX}
     */
    public String getSettingsSystemSetupTabKnox() {
        // Returns the system_setup file; getSettingsAndroidSetupTabKnox() returns the
        // android_setup file of the same name.
        return SETTINGS_SYSTEM_SETUP_TAB_KNOX;
    }


    /**
     * @return the value of {@link #SETTINGS_GENERAL_TAB_CUSTOMER_PROPS}
     */
    public String getSettingsGeneralTabCustomerProps() {
        // Returns "/content/settings/general/showCustomerProperties.xhtml".
        return SETTINGS_GENERAL_TAB_CUSTOMER_PROPS;
    }


    /**
    * @return the value of {@link #SETTINGS_SYSTEM_SETUP_TAB_AUDITLOG}
    */
    public String getSettingsSystemSetupTabAuditLog() {
        // Read as settingsSystemSetupTabAuditLog, which returns the system_setup file. The
        // lower-case-l name settingsSystemSetupTabAuditlog returns the dalvavio_setup file, so a
        // single letter selects the folder.
        return SETTINGS_SYSTEM_SETUP_TAB_AUDITLOG;
    }


    /**
     * @return the value of {@link #SETTINGS_GENERAL_TAB_DEVICE_PROPS_TEMPLATE}
     */
    public String getSettingsGeneralTabDevicePropsTemplate() {
        // Returns "/content/settings/general/showDevicePropertyTemplateConfig.xhtml".
        return SETTINGS_GENERAL_TAB_DEVICE_PROPS_TEMPLATE;
    }


    /**
     * @return the value of {@link #SETTINGS_SYSTEM_SETUP_TAB_SGN}
     */
    public String getSettingsSystemSetupTabSgn() { return SETTINGS_SYSTEM_SETUP_TAB_SGN; }


    /**
     * @return the value of {@link #SETTINGS_SYSTEM_SETUP_TAB_SYSTEM_MESSAGES}
     */
    public String getSettingsSystemSetupTabSystemMessages() { return SETTINGS_SYSTEM_SETUP_TAB_SYSTEM_MESSAGES; }


    /**
     * @return the value of {@link #SETTINGS_SYSTEM_SETUP_TAB_APPLE_DEP}
     */
    public String getSettingsSystemSetupTabAppleDep() {
        // Returns the system_setup DEP page, a different file from
        // getSettingsAppleSetupTabAppleDep().
        return SETTINGS_SYSTEM_SETUP_TAB_APPLE_DEP;
    }


    /**
     * @return the value of {@link #SETTINGS_SYSTEM_SETUP_TAB_APPLE_DEP_PROFILES}
     */
    public String getSettingsSystemSetupTabAppleDepProfiles() {
        // Returns "/content/settings/system_setup/showAppleDEPProfilesSettings.xhtml", while the
        // apple_setup file of the same name comes from getSettingsAppleSetupTabAppleDepProfiles().
        return SETTINGS_SYSTEM_SETUP_TAB_APPLE_DEP_PROFILES;
    }
}
