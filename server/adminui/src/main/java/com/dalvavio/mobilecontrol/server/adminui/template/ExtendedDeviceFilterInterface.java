/*
 * Declares the contract for an extended device filter form, where every criterion is a current
 * filter value with getter and setter, usually paired with the selectable options offered for it.
 * Single-choice state criteria use an enum value with a SelectItem array, while device group and
 * per-platform OS criteria hold lists of Long ids with SelectItem lists. Package, profile and
 * device property criteria are free strings, plus Boolean flags for installed status. Two
 * no-argument actions apply or reset the filter, and read-only getters expose availability flags,
 * selection labels and a column count.
 */
package com.dalvavio.mobilecontrol.server.adminui.template;

import com.dalvavio.mobilecontrol.server.device.DeviceOwner;
import com.dalvavio.mobilecontrol.server.device.EASState;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.device.NACState;
import com.dalvavio.mobilecontrol.server.device.SMEState;
import com.dalvavio.mobilecontrol.server.device.SSPState;

import java.util.List;

import javax.faces.model.SelectItem;

public interface ExtendedDeviceFilterInterface {

    /**
     * Takes no arguments and returns nothing, so any filtered result must be exposed through the
     * implementation's own state.
     */
    void onFilterDevices();

    void onResetFilter();

    /**
     * Owner, EAS, NAC, SME, SSP and managed criteria all follow one shape: an enum-typed filter
     * value plus a writable array of options for it.
     */
    DeviceOwner getFilterDeviceOwner();

    void setFilterDeviceOwner(DeviceOwner filterDeviceOwner);

    SelectItem[] getFilterOwnerSelectables();

    void setFilterOwnerSelectables(SelectItem[] filterOwnerSelectables);

    EASState getFilterEasState();

    void setFilterEasState(EASState filterEasState);

    SelectItem[] getFilterEasSelectables();

    void setFilterEasSelectables(SelectItem[] filterEasSelectables);

    NACState getFilterNacState();

    void setFilterNacState(NACState filterNacState);

    SelectItem[] getFilterNacSelectables();

    void setFilterNacSelectables(SelectItem[] filterNacSelectables);

    SMEState getFilterSmeState();

    void setFilterSmeState(SMEState filterSmeState);

    SelectItem[] getFilterSmeSelectables();

    void setFilterSmeSelectables(SelectItem[] filterSmeSelectables);

    SSPState getFilterSspState();

    void setFilterSspState(SSPState filterSspState);

    SelectItem[] getFilterSspSelectables();

    void setFilterSspSelectables(SelectItem[] filterSspSelectables);

    ManagedState getFilterManagedState();

    void setFilterManagedState(ManagedState filterManagedState);

    SelectItem[] getFilterManagedSelectables();

    void setFilterManagedSelectables(SelectItem[] filterManagedSelectables);

    /**
     * Group selection is a list of Long ids, so several groups can be chosen at once; its options
     * come as a List rather than an array.
     */
    List<Long> getFilterSelectedDeviceGoupIds();

    void setFilterSelectedDeviceGoupIds(List<Long> filterSelectedDeviceGoupIds);

    List<SelectItem> getFilterSelectableDeviceGroupIds();

    void setFilterSelectableDeviceGroupIds(List<SelectItem> filterSelectableDeviceGroupIds);

    /**
     * Last-seen and compliance criteria are plain Strings rather than enums, so the option values
     * offered must match whatever strings the implementation compares against.
     */
    String getFilterLastSeenState();

    void setFilterLastSeenState(String filterLastSeenState);

    SelectItem[] getFilterLastSeenSelectables();

    void setFilterLastSeenSelectables(SelectItem[] filterLastSeenSelectables);

    /**
     * Each OS platform keeps its own selected id list and option list, so selections for one
     * platform do not affect another.
     */
    List<Long> getFilterSelectedOsIdsAndroid();

    void setFilterSelectedOsIdsAndroid(List<Long> filterSelectedOsIdsAndroid);

    List<SelectItem> getFilterSelectableOssAndroid();

    void setFilterSelectableOssAndroid(List<SelectItem> filterSelectableOssAndroid);

    List<SelectItem> getFilterSelectableOssWd();

    void setFilterSelectableOssWd(List<SelectItem> filterSelectableOssWd);

    /**
     * Label getters such as this one have no setters and are read-only to callers.
     */
    String getWdSelectionLabel();

    List<Long> getFilterSelectedOsIdsWd();

    void setFilterSelectedOsIdsWd(List<Long> filterSelectedOsIdsWd);

    List<Long> getFilterSelectedOsIdsIos();

    void setFilterSelectedOsIdsIos(List<Long> filterSelectedOsIdsIos);

    List<SelectItem> getFilterSelectableOssIos();

    void setFilterSelectableOssIos(List<SelectItem> filterSelectableOssIos);

    List<Long> getFilterSelectedOsIdsWp8();

    void setFilterSelectedOsIdsWp8(List<Long> filterSelectedOsIdsWp8);

    List<SelectItem> getFilterSelectableOssWp8();

    void setFilterSelectableOssWp8(List<SelectItem> filterSelectableOssWp8);

    /**
     * The Boolean wrapper can also be null, giving a third, unset state besides true and false.
     */
    Boolean getFilterPackageInstalled();

    void setFilterPackageInstalled(Boolean filterPackageInstalled);

    String getFilterPackageName();

    void setFilterPackageName(String filterPackageName);

    String getFilterPackageIdentifier();

    void setFilterPackageIdentifier(String filterPackageIdentifier);

    String getFilterPackageVersion();

    void setFilterPackageVersion(String filterPackageVersion);

    Boolean getFilterProfileInstalled();

    void setFilterProfileInstalled(Boolean filterProfileInstalled);

    String getFilterProfileName();

    void setFilterProfileName(String filterProfileName);

    String getFilterProfileVersion();

    void setFilterProfileVersion(String filterProfileVersion);

    /**
     * Key and value together form one device property criterion.
     */
    String getFilterDevPropKey();

    void setFilterDevPropKey(String filterDevPropKey);

    String getFilterDevPropValue();

    void setFilterDevPropValue(String filterDevPropValue);

    String getFilterComplianceState();

    void setFilterComplianceState(String filterComplianceState);

    SelectItem[] getFilterCompliantSelectables();

    void setFilterCompliantSelectables(SelectItem[] filterCompliantSelectables);

    /**
     * These availability flags have no setters and are read-only, as is the int column count
     * below.
     */
    Boolean getEasAvailable();

    Boolean getNacAvailable();

    Boolean getSswAvailable();

    String getAndroidSelectionLabel();

    String getIosSelectionLabel();

    String getWp8SelectionLabel();

    String getDeviceGroupSelectionLabel();

    int getOsColumnCount();

}
