/*
 * Translates the view id of the current JSF request into a short menu identifier, so menu code can
 * tell which entry belongs to the page being shown. The single static method reads the view root
 * from the current FacesContext, so it can only be called while a JSF request is being processed.
 * It returns an empty string when there is no view id, a fixed identifier for each listed page,
 * and the view id itself for every other page. Only the index page depends on the caller's flag,
 * which chooses between two dashboard identifiers.
 */
package com.dalvavio.mobilecontrol.server.adminui.menu;

import javax.faces.context.FacesContext;

/**
 * @className : ViewIdConvertor
 * @description : Utility class that maps the view id of the current JSF view
 *              to a short menu identifier.
 */
public class ViewIdConverter
{

  /**
   * @method getConvertedId
   * @param isMtaInMtaCustomer selects the MTA dashboard identifier for the
   *          index page
   * @returns the menu identifier of the current view, the view id itself if
   *          it is not mapped, or an empty string if there is no view id
   */
  public static String getConvertedId(boolean isMtaInMtaCustomer)
  {
    // The view id is the page path relative to the web root, such as /content/about.xhtml.
    // FacesContext.getCurrentInstance() is null outside a JSF request, so this call chain needs
    // one.
    String realViewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
    // Null and empty view ids both become an empty string, so the method never returns null: every
    // case returns a literal, and the default path returns a non-null, non-empty id.
    if (realViewId == null || realViewId.isEmpty())
      return "";

    // A switch on a String compares with equals, so only an exact, case-sensitive path matches. A
    // path that differs in case or carries extra characters falls through to the default.
    switch (realViewId)
    {
      case "/content/index.xhtml":
        // The index page is the only case that uses the flag: true gives "mtadashboard" and false
        // gives "dashboard".
        return isMtaInMtaCustomer ? "mtadashboard" : "dashboard";

      case "/content/reports/listReports.xhtml":
        return "reports";

      case "/content/taskview/taskview.xhtml":
        return "taskview";

      case "/content/taskview/showArchive.xhtml":
        return "taskviewarchive";

      case "/content/taskview/showHistory.xhtml":
        return "taskviewhistory";

      case "/content/audit/showAuditLog.xhtml":
        return "auditlog";

      case "/content/news/news.xhtml":
        return "news";

      case "/content/devices/listDevices.xhtml":
        return "devicelist";

      // The device detail pages for Android, iOS and Windows Mobile each get their own identifier
      // rather than one shared device id.
      case "/content/devices/showDevice/androidDevice.xhtml":
        return "androiddevice";

      case "/content/devices/showDevice/iosDevice.xhtml":
        return "iosdevice";

      case "/content/devices/showDevice/windowsMobileDevice.xhtml":
        return "windowsmobiledevice";

      case "/content/devicegroups/listDeviceGroups.xhtml":
        return "devicegrouplist";

      case "/content/devicegroups/showDeviceGroup.xhtml":
        return "devicegroup";

      case "/content/internalusers/listInternalUsers.xhtml":
        return "userlist";

      case "/content/internalusers/showInternalUser.xhtml":
        return "user";

      case "/content/internalusers/listInternalGroups.xhtml":
        return "usergrouplist";

      case "/content/internalusers/showInternalGroup.xhtml":
        return "usergroup";

      case "/content/internalusers/importInternalUsers.xhtml":
        return "userimport";

      // Each profile platform has a list page and a detail page with separate identifiers, for
      // example "androidprofilelist" and "androidprofile".
      case "/content/profiles/android/listProfiles.xhtml":
        return "androidprofilelist";

      case "/content/profiles/android/showProfileContainer.xhtml":
        return "androidprofile";

      case "/content/profiles/ios/listProfiles.xhtml":
        return "iosprofilelist";

      case "/content/profiles/ios/showProfileContainer.xhtml":
        return "iosprofile";

      case "/content/profiles/winphone/listProfiles.xhtml":
        return "winphoneprofilelist";

      case "/content/profiles/windesktop/listProfiles.xhtml":
        return "windesktopprofilelist";

      case "/content/profiles/winphone/showProfileContainer.xhtml":
        return "winphoneprofile";

      case "/content/profiles/windesktop/showProfileContainer.xhtml":
        return "windesktopprofile";

      case "/content/taskbundle/listTaskBundles.xhtml":
        return "taskbundlelist";

      case "/content/taskbundle/showTaskBundle.xhtml":
        return "taskbundle";

      case "/content/taskbundle/transferTaskBundle.xhtml":
        return "taskbundletransfer";

      case "/content/appmanagement/listApplications.xhtml":
        return "applicationlist";

      case "/content/appmanagement/showAppContainer.xhtml":
        return "application";

      case "/content/appmanagement/installApp.xhtml":
        return "applicationinstall";

      case "/content/appmanagement/uninstallApp.xhtml":
        return "applicationuninstall";

      case "/content/manageddocuments/listManagedDocuments.xhtml":
        return "documentlist";

      case "/content/manageddocuments/showManagedDocument.xhtml":
        return "document";

      case "/content/compliance/listComplianceCriteriaSets.xhtml":
        return "compliancesetlist";

      case "/content/compliance/showComplianceCriteriaSetContainer.xhtml":
        return "complianceset";

      case "/content/settings/appreputation/showAppReputation.xhtml":
        return "appreputation";

      case "/content/settings/general/showSettings.xhtml":
        return "generalsettings";

      case "/content/adminusers/listAdminUsers.xhtml":
        return "adminuserlist";

      case "/content/adminusers/showAdminUser.xhtml":
        return "adminuser";

      case "/content/settings/ssp/showSettings.xhtml":
        return "sspsettings";

      case "/content/settings/system_setup/showSettings.xhtml":
        return "systemsettings";

      case "/content/health/showHealth.xhtml":
        return "health";

      case "/content/about.xhtml":
        return "about";
      // Unmapped views leave the switch here, so the caller receives the raw path instead of a
      // menu identifier.
      default:
        break;
    }

    // For example, /content/other/page.xhtml is returned unchanged. Callers therefore cannot
    // assume the result is one of the identifiers listed above.
    return realViewId;
  }
}
