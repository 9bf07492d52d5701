/*
 * Declares what an app-selection dialog needs from its implementer: the chosen selection type and
 * identifier-type options, selectable apps as JSF SelectItems, the selected app, a temporary
 * Application being built, and whether an existing entry is edited. Confirm and cancel actions
 * finish the dialog.
 */
package com.dalvavio.mobilecontrol.server.adminui.template;

import com.dalvavio.mobilecontrol.server.compliance.applist.Application;

import java.util.List;

import javax.faces.model.SelectItem;

public interface AppSelectInterface
{
  boolean isSelectAppEditAppDialog();

  void setSelectAppEditAppDialog(boolean selectAppEditAppDialog);

  String getAppSelectionType();

  void setAppSelectionType(String appSelectionType);

  List<SelectItem> getSelectableAppIdentifierTypes();

  void setSelectableAppIdentifierTypes(List<SelectItem> selectableAppIdentifierTypes);

  List<SelectItem> getSelectableApps();

  void setSelectableApps(List<SelectItem> selectableApps);

  String getSelectedApp();

  void setSelectedApp(String selectedApp);

  Application getTmpApplication();

  void setTmpApplication(Application tmpApplication);

  void onAddAppToList();

  boolean isEditExistingApp();

  void setEditExistingApp(boolean editExistingApp);

  void onCancelAddAppToList();
}
