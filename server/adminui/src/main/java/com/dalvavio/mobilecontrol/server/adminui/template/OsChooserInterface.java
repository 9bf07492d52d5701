/*
 * Declares a multi-select OS choice that keeps the selected ids as Strings alongside the
 * SelectItem options offered.
 */
package com.dalvavio.mobilecontrol.server.adminui.template;

import java.util.List;

import javax.faces.model.SelectItem;

/**
 * Interface for allowed OS assignments
 */
public interface OsChooserInterface {

    List<String> getSelectedOsIds();

    void setSelectedOsIds(List<String> selectedOsIds);

    List<SelectItem> getSelectableOss();

    void setSelectableOss(List<SelectItem> selectableOss);

}
