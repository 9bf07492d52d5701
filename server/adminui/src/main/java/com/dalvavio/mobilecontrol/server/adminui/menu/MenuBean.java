package com.dalvavio.mobilecontrol.server.adminui.menu;

import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.io.IOException;
import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import org.jboss.logging.Logger;

/**
 * Bean to handle the navigation menu in the Administration GUI.
 */
@Named("menuBean")
@ViewScoped
public class MenuBean implements Serializable
{
  /**
   * Version UID.
   */
  private static final long serialVersionUID = -8009978317330334447L;

  /**
   * Logging.
   */
  @Inject
  private Logger logger;

  /**
   * Current user.
   */
  @Inject
  private UserBean userBean;

  /**
   * Session information.
   */
  @Inject
  private SessionInformation sessionInformation;

  /**
   * Some configuration settings.
   */
  @Inject
  private MdmSystemConfiguration mdmSystemConfiguration;

  /**
   * Standard initializations.
   */
  @PostConstruct
  public void init()
  {
    // No state is prepared here. Every getter reads the injected beans at call time, so values
    // follow changes in the session.
    logger.debug("init()");
  }

  /**
   * Check if Audit Log is enabled.
   */
  public boolean getIsAuditLogEnabled()
  {
    // The value is read on every call, so a change to the configuration shows up on the next
    // render.
    return mdmSystemConfiguration.isAuditLogEnabled();
  }

  /**
   * Check if at least one platform is active.
   */
  public boolean getHasPlatformActive()
  {
    // This is false only when all four platforms are inactive for the current user.
    return userBean.isPlatformAndroidActive() || userBean.isPlatformIosActive() || userBean.isPlatformWindowsPhoneActive() || userBean.isPlatformWindowsDesktopActive();
  }

  /**
   * Check if Android platform is active.
   */
  public boolean getIsPlatformAndroidActive()
  {
    return userBean.isPlatformAndroidActive();
  }

  /**
   * Check if iOS platform is active.
   */
  public boolean getIsPlatformIosActive()
  {
    return userBean.isPlatformIosActive();
  }

  /**
   * Check if WindowsPhone platform is active.
   */
  public boolean getIsPlatformWindowsPhoneActive()
  {
    return userBean.isPlatformWindowsPhoneActive();
  }

  /**
   * Check if WindowsDesktop platform is active.
   */
  public boolean getIsPlatformWindowsDesktopActive()
  {
    return userBean.isPlatformWindowsDesktopActive();
  }

  /**
   * Check if MTA is working in MTA account.
   */
  public boolean getIsMta()
  {
    return sessionInformation.isMtaWorkingInMtaAccount();
  }

  /**
   * Check if the account has an advanced license.
   */
  public boolean getIsAdvancedLicenseAvailable()
  {
    // This reads the license flag of the customer currently held in the session information.
    return sessionInformation.getCurrentCustomer().getAdvancedLicense();
  }

  /**
   * Internal users are not available for MTAs.
   */
  public boolean getIsInternalUserAvailable()
  {
    // This hides internal users whenever an MTA is working in the MTA account, even if the user
    // bean reports them as available.
    return userBean.isInternalUserAvailable() && !sessionInformation.isMtaWorkingInMtaAccount();
  }

  /**
   * External users are not available for MTAs.
   */
  public boolean getIsExternalUserAvailable()
  {
    // Same rule as for internal users: an MTA working in the MTA account never sees external
    // users.
    return userBean.isExternalUserAvailable() && !sessionInformation.isMtaWorkingInMtaAccount();
  }

  /**
   * Check if VPP users are available.
   */
  public boolean getIsVPPUserAvailable()
  {
    return userBean.isVPPUserAvailable();
  }

  /**
   * Check if the profiles menu entry must be shown. We have to check for all views relating to the
   * profiles menu entries since the views are platform specific.
   *
   * @return Visibility of the menu entry.
   */
  public boolean showProfilesMenu()
  {
    // This must run inside a JSF request with a view root. Outside one,
    // FacesContext.getCurrentInstance() returns null and the call fails.
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    // This is an exact, case-sensitive match on the full view id with no prefix matching. A new
    // view under a profiles folder shows the menu only once it is added to this list.
    return (viewId.equals("/content/profiles/ios/listProfiles.xhtml") || viewId.equals("/content/profiles/android/listProfiles.xhtml")
            || viewId.equals("/content/profiles/winphone/listProfiles.xhtml") || viewId.equals("/content/profiles/windesktop/listProfiles.xhtml")
            || viewId.equals("/content/profiles/android/showProfileContainer.xhtml") || viewId.equals("/content/profiles/ios/showProfileContainer.xhtml")
            || viewId.equals("/content/profiles/winphone/showProfileContainer.xhtml") || viewId.equals("/content/profiles/windesktop/showProfileContainer.xhtml")
            || viewId.equals("/content/profiles/ios/transferProfile.xhtml") || viewId.equals("/content/profiles/ios/uninstallProfile.xhtml")
            || viewId.equals("/content/profiles/ios/showImportProfile.xhtml")
            || viewId.equals("/content/profiles/android/transferProfile.xhtml") || viewId.equals("/content/profiles/android/uninstallProfile.xhtml")
            || viewId.equals("/content/profiles/android/smsec/showSmSecProfileContainer.xhtml") || viewId.equals("/content/profiles/android/sophoscontainer/showDalvavioContainerProfile.xhtml")
            || viewId.equals("/content/profiles/android/sophoscontainer/showDalvavioContainerProfileContainer.xhtml") || viewId.equals("/content/profiles/ios/sophoscontainer/configs/generalConfig.xhtml")
            || viewId.equals("/content/profiles/ios/sophoscontainer/showDalvavioContainerProfileContainer.xhtml"));
  }

  /**
   * Check if the task bundles menu entry must be shown. We have to check for all views relating to the
   * task bundles menu entries since the views are platform-specific.
   *
   * @return Visibility of the menu entry.
   */
  public boolean showTaskBundlesMenu()
  {
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    // Task bundle views carry no platform in their path. The menu is shown for the list and detail
    // views whatever platform the session holds.
    return (viewId.equals("/content/taskbundle/listTaskBundles.xhtml") || viewId.equals("/content/taskbundle/showTaskBundle.xhtml"));
  }

  /**
   * Check if the applications menu entry must be shown. We have to check for all views relating to the
   * applications menu entries since the views are platform-specific.
   *
   * @return Visibility of the menu entry.
   */
  public boolean showApplicationsMenu()
  {
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    // These application views are shared by every platform, so the menu is shown regardless of the
    // session platform.
    return (viewId.equals("/content/appmanagement/showAppContainer.xhtml") || viewId.equals("/content/appmanagement/listApplications.xhtml")
            || viewId.equals("/content/appmanagement/installApp.xhtml") || viewId.equals("/content/appmanagement/uninstallApp.xhtml"));
  }

  /**
   * Check if the app groups menu entry must be shown. We have to check for all views relating to the
   * app groups menu entries since the views are platform-specific.
   *
   * @return Visibility of the menu entry.
   */
  public boolean showAppGroupsMenu()
  {
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    // The app groups menu opens for any of the four app reputation views, independent of the
    // session platform.
    return (viewId.equals("/content/settings/appreputation/showAppReputation.xhtml") || viewId.equals("/content/settings/appreputation/showAppReputationList.xhtml")
            || viewId.equals("/content/settings/appreputation/showAppReputationImport.xhtml") || viewId.equals("/content/settings/appreputation/showAppReputationContainer.xhtml"));
  }

  /**
   * Check if the setup menu entry must be shown. We have to check for all views relating to the
   * setup menu entry.
   *
   * @return Visibility of the menu entry.
   */
  public boolean showSetupMenu()
  {
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    // The setup menu groups the general, administrator, self service portal and system setup
    // views, and each has its own highlight method below.
    return (viewId.equals("/content/settings/general/showSettings.xhtml") || viewId.equals("/content/adminusers/listAdminUsers.xhtml")
            || viewId.equals("/content/adminusers/showAdminUser.xhtml") || viewId.equals("/content/settings/ssp/showSettings.xhtml")
            || viewId.equals("/content/settings/system_setup/showSettings.xhtml"));
  }

  /**
   * Check if the menu entry Dashboard must be highlighted.
   *
   * @return Should he menu entry be highlighted.
   */
  public boolean highlightDashboard()
  {
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    // The dashboard entry is also highlighted on the MTA customer detail page, not only on the
    // index page.
    return (viewId.equals("/content/index.xhtml") || viewId.equals("/content/mta/customer/showCustomer.xhtml"));
  }

  /**
   * Check if the menu entry News must be highlighted.
   *
   * @return Should he menu entry be highlighted.
   */
  public boolean highlightNews()
  {
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    return (viewId.equals("/content/news/news.xhtml"));
  }

  /**
   * Check if the menu entry Reports must be highlighted.
   *
   * @return Should he menu entry be highlighted.
   */
  public boolean highlightReports()
  {
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    return (viewId.equals("/content/reports/listReports.xhtml"));
  }

  /**
   * Check if the menu entry Tasks must be highlighted.
   *
   * @return Should he menu entry be highlighted.
   */
  public boolean highlightTasks()
  {
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    return (viewId.equals("/content/taskview/taskview.xhtml") || viewId.equals("/content/taskview/showArchive.xhtml") || viewId.equals("/content/taskview/showHistory.xhtml"));
  }

  /**
   * Check if the menu entry Devices must be highlighted.
   *
   * @return Should he menu entry be highlighted.
   */
  public boolean highlightDevices()
  {
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    // Each platform has its own device detail view, and all of them highlight the single Devices
    // entry.
    return (viewId.equals("/content/devices/listDevices.xhtml")
            || viewId.equals("/content/devices/showDevice/androidDevice.xhtml")
            || viewId.equals("/content/devices/showDevice/iosDevice.xhtml")
            || viewId.equals("/content/devices/showDevice/windowsMobileDevice.xhtml")
            || viewId.equals("/content/devices/showDevice/windowsDesktopDevice.xhtml")
            || viewId.equals("/content/devices/showDevice/androidIotDevice.xhtml"));
  }

  /**
   * Check if the menu entry Device Groups must be highlighted.
   *
   * @return Should he menu entry be highlighted.
   */
  public boolean highlightDeviceGroups()
  {
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    return (viewId.equals("/content/devicegroups/listDeviceGroups.xhtml") || viewId.equals("/content/devicegroups/showDeviceGroup.xhtml"));
  }

  /**
   * Check if the menu entry User must be highlighted.
   *
   * @return Should he menu entry be highlighted.
   */
  public boolean highlightUser()
  {
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    // One menu entry covers both the internal and the external user views and groups.
    return (viewId.equals("/content/internalusers/listInternalUsers.xhtml") || viewId.equals("/content/internalusers/showInternalUser.xhtml")
            || viewId.equals("/content/internalusers/showInternalGroup.xhtml") || viewId.equals("/content/internalusers/listInternalGroups.xhtml")
            || viewId.equals("/content/internalusers/importInternalUsers.xhtml") || viewId.equals("/content/externalusers/listExternalUsers.xhtml")
            || viewId.equals("/content/externalusers/showExternalUser.xhtml"));
  }

  /**
   * Check if the menu entry Compliance Rules must be highlighted.
   *
   * @return Should he menu entry be highlighted.
   */
  public boolean highlightComplianceRules()
  {
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    return (viewId.equals("/content/compliance/listComplianceCriteriaSets.xhtml") || viewId.equals("/content/compliance/showComplianceCriteriaSetContainer.xhtml"));
  }

  /**
   * Check if the menu entry Profiles Android must be highlighted.
   *
   * @return Should he menu entry be highlighted.
   */
  public boolean highlightProfilesAndroid()
  {
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    return (viewId.equals("/content/profiles/android/listProfiles.xhtml") || viewId.equals("/content/profiles/android/showProfileContainer.xhtml")
            || viewId.equals("/content/profiles/android/transferProfile.xhtml") || viewId.equals("/content/profiles/android/uninstallProfile.xhtml")
            || viewId.equals("/content/profiles/android/smsec/showSmSecProfileContainer.xhtml") || viewId.equals("/content/profiles/android/sophoscontainer/showDalvavioContainerProfile.xhtml")
            || viewId.equals("/content/profiles/android/sophoscontainer/showDalvavioContainerProfileContainer.xhtml"));
  }

  /**
   * Check if the menu entry Profiles for iOS must be highlighted.
   *
   * @return Should he menu entry be highlighted.
   */
  public boolean highlightProfilesIos()
  {
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    // Only the iOS variant lists showImportProfile.xhtml.
    return (viewId.equals("/content/profiles/ios/listProfiles.xhtml") || viewId.equals("/content/profiles/ios/showProfileContainer.xhtml")
            || viewId.equals("/content/profiles/ios/showImportProfile.xhtml") || viewId.equals("/content/profiles/ios/transferProfile.xhtml")
            || viewId.equals("/content/profiles/ios/uninstallProfile.xhtml") || viewId.equals("/content/profiles/ios/sophoscontainer/configs/generalConfig.xhtml")
            || viewId.equals("/content/profiles/ios/sophoscontainer/showDalvavioContainerProfileContainer.xhtml"));
  }

  /**
   * Check if the menu entry Profiles for WindowsPhone must be highlighted.
   *
   * @return Should he menu entry be highlighted.
   */
  public boolean highlightProfilesWindowsPhone()
  {
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    // Windows Phone and Windows Desktop profiles are matched on the list and container views only.
    return (viewId.equals("/content/profiles/winphone/listProfiles.xhtml") || viewId.equals("/content/profiles/winphone/showProfileContainer.xhtml"));
  }

  /**
   * Check if the menu entry Profiles for WindowsDesktop must be highlighted.
   *
   * @return Should he menu entry be highlighted.
   */
  public boolean highlightProfilesWindowsDesktop()
  {
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    return (viewId.equals("/content/profiles/windesktop/listProfiles.xhtml") || viewId.equals("/content/profiles/windesktop/showProfileContainer.xhtml"));
  }

  /**
   * Check if the menu entry Task Bundles for Android must be highlighted.
   *
   * @return Should he menu entry be highlighted.
   */
  public boolean highlightTaskBundlesAndroid()
  {
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    // Task bundle views are shared across platforms, so the matching view alone is not enough. The
    // session platform decides which platform entry is highlighted, and with no platform set none
    // of them is.
    return (sessionPlatformAndroid() && (viewId.equals("/content/taskbundle/listTaskBundles.xhtml") || viewId.equals("/content/taskbundle/showTaskBundle.xhtml")));
  }

  /**
   * Check if the menu entry Task Bundles for iOS must be highlighted.
   *
   * @return Should he menu entry be highlighted.
   */
  public boolean highlightTaskBundlesIos()
  {
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    return (sessionPlatformIos() && (viewId.equals("/content/taskbundle/listTaskBundles.xhtml") || viewId.equals("/content/taskbundle/showTaskBundle.xhtml")));
  }

  /**
   * Check if the menu entry Applications for Android must be highlighted.
   *
   * @return Should he menu entry be highlighted.
   */
  public boolean highlightApplicationsAndroid()
  {
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    // The same four application views appear in each platform variant. Only the session platform
    // check tells the variants apart, so at most one of them is true at a time.
    return (sessionPlatformAndroid() && (viewId.equals("/content/appmanagement/showAppContainer.xhtml") || viewId.equals("/content/appmanagement/listApplications.xhtml")
                                         || viewId.equals("/content/appmanagement/installApp.xhtml") || viewId.equals("/content/appmanagement/uninstallApp.xhtml")));
  }

  /**
   * Check if the menu entry Applications for iOS must be highlighted.
   *
   * @return Should he menu entry be highlighted.
   */
  public boolean highlightApplicationsIos()
  {
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    return (sessionPlatformIos() && (viewId.equals("/content/appmanagement/showAppContainer.xhtml") || viewId.equals("/content/appmanagement/listApplications.xhtml")
                                     || viewId.equals("/content/appmanagement/installApp.xhtml") || viewId.equals("/content/appmanagement/uninstallApp.xhtml")));
  }

  /**
   * Check if the menu entry Applications for Windows Phone must be highlighted.
   *
   * @return Should he menu entry be highlighted.
   */
  public boolean highlightApplicationsWindowsPhone()
  {
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    return (sessionPlatformWindowsPhone() && (viewId.equals("/content/appmanagement/showAppContainer.xhtml") || viewId.equals("/content/appmanagement/listApplications.xhtml")
                                              || viewId.equals("/content/appmanagement/installApp.xhtml") || viewId.equals("/content/appmanagement/uninstallApp.xhtml")));
  }

  /**
   * Check if the menu entry General must be highlighted.
   *
   * @return Should he menu entry be highlighted.
   */
  public boolean highlightSystemGeneral()
  {
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    return (viewId.equals("/content/settings/general/showSettings.xhtml"));
  }

  /**
   * Check if the menu entry Administrators must be highlighted.
   *
   * @return Should he menu entry be highlighted.
   */
  public boolean highlightSystemAdministrators()
  {
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    return (viewId.equals("/content/adminusers/listAdminUsers.xhtml") || viewId.equals("/content/adminusers/showAdminUser.xhtml"));
  }

  /**
   * Check if the menu entry Self Service Portal must be highlighted.
   *
   * @return Should he menu entry be highlighted.
   */
  public boolean highlightSystemSSP()
  {
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    return (viewId.equals("/content/settings/ssp/showSettings.xhtml"));
  }

  /**
   * Check if the menu entry Setup must be highlighted.
   *
   * @return Should he menu entry be highlighted.
   */
  public boolean highlightSystemSetup()
  {
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    return (viewId.equals("/content/settings/system_setup/showSettings.xhtml"));
  }

  /**
   * Check if the menu entry About must be highlighted.
   *
   * @return Should he menu entry be highlighted.
   */
  public boolean highlightAbout()
  {
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    return (viewId.equals("/content/about.xhtml"));
  }

  /**
   * Check if the menu entry Health must be highlighted.
   *
   * @return Should he menu entry be highlighted.
   */
  public boolean highlightHealth()
  {
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    return (viewId.equals("/content/health/showHealth.xhtml"));
  }


  /**
   * Check if the menu entry Managed Files must be highlighted.
   *
   * @return Should he menu entry be highlighted.
   */
  public boolean highlightManagedDocuments()
  {
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    return (viewId.equals("/content/manageddocuments/listManagedDocuments.xhtml") || viewId.equals("/content/manageddocuments/showManagedDocument.xhtml"));
  }

  /**
   * Check if the menu entry Audit Log must be highlighted.
   *
   * @return Should he menu entry be highlighted.
   */
  public boolean highlightAuditLog()
  {
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    return (viewId.equals("/content/audit/showAuditLog.xhtml"));
  }

  /**
   * Check if the menu entry App Groups Android must be highlighted.
   *
   * @return Should he menu entry be highlighted.
   */
  public boolean highlightAppGroupsAndroid()
  {
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    // App group views are shared by all platforms. The highlighted entry follows the platform
    // stored by the navigateTo*AppGroups methods.
    return (sessionPlatformAndroid() && (viewId.equals("/content/settings/appreputation/showAppReputation.xhtml") || viewId.equals("/content/settings/appreputation/showAppReputationContainer.xhtml")
                                         || viewId.equals("/content/settings/appreputation/showAppReputationImport.xhtml") || viewId.equals("/content/settings/appreputation/showAppReputationList.xhtml")));
  }

  /**
   * Check if the menu entry App Groups iOS must be highlighted.
   *
   * @return Should he menu entry be highlighted.
   */
  public boolean highlightAppGroupsIos()
  {
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    return (sessionPlatformIos() && (viewId.equals("/content/settings/appreputation/showAppReputation.xhtml") || viewId.equals("/content/settings/appreputation/showAppReputationContainer.xhtml")
                                         || viewId.equals("/content/settings/appreputation/showAppReputationImport.xhtml") || viewId.equals("/content/settings/appreputation/showAppReputationList.xhtml")));
  }

  /**
   * Check if the menu entry App Groups Windows Phone must be highlighted.
   *
   * @return Should he menu entry be highlighted.
   */
  public boolean highlightAppGroupsWindowsPhone()
  {
    String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    return (sessionPlatformWindowsPhone() && (viewId.equals("/content/settings/appreputation/showAppReputation.xhtml") || viewId.equals("/content/settings/appreputation/showAppReputationContainer.xhtml")
                                              || viewId.equals("/content/settings/appreputation/showAppReputationImport.xhtml") || viewId.equals("/content/settings/appreputation/showAppReputationList.xhtml")));
  }

  /**
   * Navigation: Settings - General
   *
   * @return Navigation URL.
   */
  public String navigateToSettingsGeneral()
  {
    // All navigateTo* methods return view ids relative to the application context, with a redirect
    // flag. None of them check roles.
    return "/content/settings/general/showSettings.xhtml?faces-redirect=true";
  }

  /**
   * Navigation: Settings - Self Service Portal
   *
   * @return Navigation URL.
   */
  public String navigateToSettingsSsp()
  {
    return "/content/settings/ssp/showSettings.xhtml?faces-redirect=true";
  }

  /**
   * Navigation: Settings - System
   *
   * @return Navigation URL.
   */
  public String navigateToSettingsSystem()
  {
    return "/content/settings/system_setup/showSettings.xhtml?faces-redirect=true";
  }

  /**
   * Navigation: Device Group
   *
   * @return Navigation URL.
   */
  public String navigateToDeviceGroups()
  {
    return "/content/devicegroups/listDeviceGroups.xhtml?faces-redirect=true";
  }

  /**
   * Navigation: Devices
   *
   * @return Navigation URL.
   */
  public String navigateToDevices()
  {
    return "/content/devices/listDevices.xhtml?faces-redirect=true";
  }

  /**
   * Navigation: Profiles - iOS
   *
   * @return Navigation URL.
   */
  public String navigateToIosProfiles()
  {
    return "/content/profiles/ios/listProfiles.xhtml?faces-redirect=true";
  }

  /**
   * Navigation: Profiles - Android
   *
   * @return Navigation URL.
   */
  public String navigateToAndroidProfiles()
  {
    return "/content/profiles/android/listProfiles.xhtml?faces-redirect=true";
  }

  /**
   * Navigation: Profiles - WindowsPhone
   *
   * @return Navigation URL.
   */
  public String navigateToWinPhoneProfiles()
  {
    return "/content/profiles/winphone/listProfiles.xhtml?faces-redirect=true";
  }

  /**
   * Navigation: Profiles - WindowsDesktop
   *
   * @return Navigation URL.
   */
  public String navigateToWinDesktopProfiles()
  {
    return "/content/profiles/windesktop/listProfiles.xhtml?faces-redirect=true";
  }

  /**
   * Navigation: News
   *
   * @return Navigation URL.
   */
  public String navigateToNews()
  {
    return "/content/news/news.xhtml?faces-redirect=true";
  }

  /**
   * Navigation: Home
   *
   * @return Navigation URL.
   */
  public String navigateToHome()
  {
    // This returns the index view directly. The role-based choice of landing page is made by
    // estimateHomeRedirection.
    return "/content/index.xhtml?faces-redirect=true";
  }

  /**
   * Estimate where to go, when Home should get called. Go to the first screen, that the current user can access.
   */
  public String estimateHomeRedirection()
  {
    // ExternalContext.redirect takes a URL, not a view id, so every target below spells out the
    // "/admin" prefix. The navigateTo* outcomes are view ids and leave it out, so the two kinds of
    // path cannot be swapped.
    ExternalContext ctx = FacesContext.getCurrentInstance().getExternalContext();
    HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
    try
    {
      // The branches are tried in order and only the first match acts, so moving one changes where
      // a user with several roles lands. The first two branches do nothing and leave the user on
      // the current page.
      if (request.isUserInRole("CUSTOMER_MANAGEMENT") && sessionInformation.isMtaWorkingInMtaAccount())
      {
        // stay on the current page
      }
      else if (request.isUserInRole("DASHBOARD_USAGE") && !sessionInformation.isMtaWorkingInMtaAccount())
      {
        // stay on the current page
      }
      else if (request.isUserInRole("REPORTS_BROWSE"))
      {
        ctx.redirect("/admin/content/reports/listReports.xhtml");
      }
      else if (request.isUserInRole("NEWS_BROWSE") && sessionInformation.isMtaWorkingInMtaAccount())
      {
        ctx.redirect("/admin/content/news/news.xhtml");
      }
      else if (request.isUserInRole("TRANSITION_BROWSE") && !getIsMta())
      {
        ctx.redirect("/admin/content/taskview/taskview.xhtml");
      }
      else if (request.isUserInRole("DEVICE_BROWSE") && !getIsMta())
      {
        ctx.redirect("/admin/content/devices/listDevices.xhtml");
      }
      else if (request.isUserInRole("DEVICEGROUP_BROWSE"))
      {
        ctx.redirect("/admin/content/devicegroups/listDeviceGroups.xhtml");
      }
      else if (request.isUserInRole("INTERNAL_USER_BROWSE") && getIsInternalUserAvailable())
      {
        ctx.redirect("/admin/content/internalusers/listInternalUsers.xhtml");
      }
      else if (request.isUserInRole("EXTERNAL_USER_BROWSE") && getIsExternalUserAvailable())
      {
        ctx.redirect("/admin/content/externalusers/listExternalUsers.xhtml");
      }
      else if (request.isUserInRole("ANDROID_PROFILE_BROWSE") && getIsPlatformAndroidActive())
      {
        ctx.redirect("/admin/content/profiles/android/listProfiles.xhtml");
      }
      else if (request.isUserInRole("IPHONE_PROFILE_BROWSE") && getIsPlatformIosActive())
      {
        ctx.redirect("/admin/content/profiles/ios/listProfiles.xhtml");
      }
      else if (request.isUserInRole("WINDOWS_PHONE_PROFILE_BROWSE") && getIsPlatformWindowsPhoneActive())
      {
        ctx.redirect("/admin/content/profiles/winphone/listProfiles.xhtml");
      }
      else if (request.isUserInRole("WINDOWS_DESKTOP_PROFILE_BROWSE") && getIsPlatformWindowsDesktopActive())
      {
        ctx.redirect("/admin/content/profiles/windesktop/listProfiles.xhtml");
      }
      else if (request.isUserInRole("TASKBUNDLE_BROWSE") && getIsPlatformAndroidActive())
      {
        // The session platform is set before the redirect because the task bundle and application
        // list pages are shared by all platforms. The menu highlighting reads the platform from
        // the session, not from the URL.
        sessionInformation.setPlatform(OsPlatform.android);
        ctx.redirect("/admin/content/taskbundle/listTaskBundles.xhtml");
      }
      else if (request.isUserInRole("TASKBUNDLE_BROWSE") && getIsPlatformIosActive())
      {
        sessionInformation.setPlatform(OsPlatform.ios);
        ctx.redirect("/admin/content/taskbundle/listTaskBundles.xhtml");
      }
      else if (request.isUserInRole("SOFTWARE_BROWSE") && getIsPlatformAndroidActive())
      {
        sessionInformation.setPlatform(OsPlatform.android);
        ctx.redirect("/admin/content/appmanagement/listApplications.xhtml");
      }
      else if (request.isUserInRole("SOFTWARE_BROWSE") && getIsPlatformIosActive())
      {
        sessionInformation.setPlatform(OsPlatform.ios);
        ctx.redirect("/admin/content/appmanagement/listApplications.xhtml");
      }
      else if (request.isUserInRole("SOFTWARE_BROWSE") && getIsPlatformWindowsPhoneActive())
      {
        sessionInformation.setPlatform(OsPlatform.windowsphone);
        ctx.redirect("/admin/content/appmanagement/listApplications.xhtml");
      }
      else if (request.isUserInRole("MANAGED_DOCUMENTS_BROWSE") && getIsAdvancedLicenseAvailable() && !getIsMta())
      {
        ctx.redirect("/admin/content/manageddocuments/listManagedDocuments.xhtml");
      }
      else if (request.isUserInRole("COMPLIANCECRITERIASET_BROWSE"))
      {
        ctx.redirect("/admin/content/compliance/listComplianceCriteriaSets.xhtml");
      }
      else
      {
        ctx.redirect("/admin/content/settings/general/showSettings.xhtml");
      }
    }
    catch (IOException e)
    {
      logger.debug(e);
    }
    // Every path returns the same empty outcome, whether a redirect was sent or the user stays
    // put.
    return "";
  }

  /**
   * Navigation: Applications - Android
   *
   * @return Navigation URL.
   */
  public String navigateToApplicationsAndroid()
  {
    // The platform is stored in the session before navigating because listApplications.xhtml
    // serves every platform. The highlight methods read the stored platform after the redirect.
    sessionInformation.setPlatform(OsPlatform.android);
    // "faces-redirect=true" makes the browser issue a new GET, so the address bar shows the target
    // view and a reload does not repeat the action.
    return "/content/appmanagement/listApplications.xhtml?faces-redirect=true";
  }

  /**
   * Navigation: Applications - iOS
   *
   * @return Navigation URL.
   */
  public String navigateToApplicationsIos()
  {
    sessionInformation.setPlatform(OsPlatform.ios);
    return "/content/appmanagement/listApplications.xhtml?faces-redirect=true";
  }

  /**
   * Navigation: Applications - Windows Phone
   *
   * @return Navigation URL.
   */
  public String navigateToApplicationsWindowsphone()
  {
    sessionInformation.setPlatform(OsPlatform.windowsphone);
    return "/content/appmanagement/listApplications.xhtml?faces-redirect=true";
  }

  /**
   * Navigation: Administrators
   *
   * @return Navigation URL.
   */
  public String navigateToAdminUsers()
  {
    return "/content/adminusers/listAdminUsers.xhtml?faces-redirect=true";
  }

  /**
   * Navigation: Tasks
   *
   * @return Navigation URL.
   */
  public String navigateToTaskview()
  {
    return "/content/taskview/taskview.xhtml?faces-redirect=true";
  }

  /**
   * Navigation: Task Bundles - Android
   *
   * @return Navigation URL.
   */
  public String navigateToTaskBundlesAndroid()
  {
    sessionInformation.setPlatform(OsPlatform.android);
    return "/content/taskbundle/listTaskBundles.xhtml?faces-redirect=true";
  }

  /**
   * Navigation: Task Bundles - iOS
   *
   * @return Navigation URL.
   */
  public String navigateToTaskBundlesIOS()
  {
    sessionInformation.setPlatform(OsPlatform.ios);
    return "/content/taskbundle/listTaskBundles.xhtml?faces-redirect=true";
  }

  /**
   * Navigation: Compliance Rules
   *
   * @return Navigation URL.
   */
  public String navigateToComplianceCriteriaSets()
  {
    return "/content/compliance/listComplianceCriteriaSets.xhtml?faces-redirect=true";
  }

  /**
   * Navigation: Internal Users
   *
   * @return Navigation URL.
   */
  public String navigateToInternalUsers()
  {
    return "/content/internalusers/listInternalUsers.xhtml?faces-redirect=true";
  }

  /**
   * Navigation: External Users
   *
   * @return Navigation URL.
   */
  public String navigateToExternalUsers()
  {
    return "/content/externalusers/listExternalUsers.xhtml?faces-redirect=true";
  }

  /**
   * Navigate to Health
   *
   * @return Navigation URL.
   */
  public String navigateToHealth()
  {
    return "/content/health/showHealth.xhtml?faces-redirect=true";
  }

  /**
   * Navigate to About
   *
   * @return Navigation URL.
   */
  public String navigateToAbout()
  {
    return "/content/about.xhtml?faces-redirect=true";
  }

  /**
   * Navigate to Reports
   *
   * @return Navigation URL.
   */
  public String navigateToReports()
  {
    return "/content/reports/listReports.xhtml?faces-redirect=true";
  }

  /**
   * Navigate to Managed Files
   *
   * @return Navigation URL.
   */
  public String navigateToManagedDocuments()
  {
    return "/content/manageddocuments/listManagedDocuments.xhtml?faces-redirect=true";
  }

  /**
   * Navigate to Audit Log.
   *
   * @return Navigation URL.
   */
  public String navigateToAuditLog()
  {
    return "/content/audit/showAuditLog.xhtml?faces-redirect=true";
  }

  /**
   * Navigation: iOS App Groups
   *
   * @return Navigation URL.
   */
  public String navigateToIosAppGroups()
  {
    sessionInformation.setPlatform(OsPlatform.ios);
    // All app group entries open the same list view. Only the platform set just before differs
    // between them.
    return "/content/settings/appreputation/showAppReputationList.xhtml?faces-redirect=true";
  }

  /**
   * Navigation: Android App Groups
   *
   * @return Navigation URL.
   */
  public String navigateToAndroidAppGroups()
  {
    sessionInformation.setPlatform(OsPlatform.android);
    return "/content/settings/appreputation/showAppReputationList.xhtml?faces-redirect=true";
  }

  /**
   * Navigation: Windows Phone App Groups
   *
   * @return Navigation URL.
   */
  public String navigateToWinPhoneAppGroups()
  {
    sessionInformation.setPlatform(OsPlatform.windowsphone);
    return "/content/settings/appreputation/showAppReputationList.xhtml?faces-redirect=true";
  }

  /**
   * Check if current session platform is Android.
   *
   * @return Whether platform is Android.
   */
  public boolean sessionPlatformAndroid()
  {
    // This compares enum constants by identity. The result is false when no platform has been
    // stored in the session.
    return sessionInformation.getPlatform() == OsPlatform.android;
  }

  /**
   * Check if current session platform is iOS.
   *
   * @return Whether platform is iOS.
   */
  public boolean sessionPlatformIos()
  {
    return sessionInformation.getPlatform() == OsPlatform.ios;
  }

  /**
   * Check if current session platform is Windows Phone.
   *
   * @return Whether platform is Windows Phone.
   */
  public boolean sessionPlatformWindowsPhone()
  {
    return sessionInformation.getPlatform() == OsPlatform.windowsphone;
  }

  /**
   * Check if current session platform is Windows Desktop.
   *
   * @return Whether platform is Windows Desktop.
   */
  public boolean sessionPlatformWindowsDesktop()
  {
    return sessionInformation.getPlatform() == OsPlatform.windowsdesktop;
  }
}
