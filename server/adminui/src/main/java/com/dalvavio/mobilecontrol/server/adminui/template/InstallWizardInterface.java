/*
 * Declares the contract for a step-by-step install wizard built on the PrimeFaces wizard flow. It
 * offers selection tables for device groups and devices, each with full, filtered and selected
 * lists, plus scheduling fields and visibility flags for the back, next and finish buttons.
 */
package com.dalvavio.mobilecontrol.server.adminui.template;

import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.faces.model.SelectItem;

import org.primefaces.event.FlowEvent;

public interface InstallWizardInterface {

    void onGoToGroupsSelection();

    void onGoToDeviceSelection();

    String onFinishElementToInstallWizard();

    /**
     * Matches the PrimeFaces custom column filter signature: cell value, entered filter and
     * locale, returning whether the row is kept.
     */
    boolean onFilterByLastSeen(Object value, Object filter, Locale locale);

    /**
     * PrimeFaces calls this on each step change and shows the step whose id it returns.
     */
    String onFlowProcess(FlowEvent event);

    List<DeviceGroup> getDeviceGroups();

    List<DeviceGroup> getFilteredDeviceGroups();

    List<DeviceGroup> getSelectedDeviceGroups();

    void setSelectedDeviceGroups(List<DeviceGroup> selectedDeviceGroups);

    void setFilteredDeviceGroups(List<DeviceGroup> filteredDeviceGroups);

    List<Device> getDevices();

    List<Device> getFilteredDevices();

    List<Device> getSelectedDevices();

    void setSelectedDevices(List<Device> selectedDevices);

    void setFilteredDevices(List<Device> filteredDevices);

    void setExecutionMode(String executionMode);

    String getExecutionMode();

    /**
     * Hour and minute are kept as separate Strings beside the execution Date.
     */
    void setExecHour(String execHour);

    String getExecHour();

    void setExecMinute(String execMinute);

    String getExecMinute();

    void setExecutionDate(Date executionDate);

    Date getExecutionDate();

    boolean isShowWizardBack();

    boolean isShowWizardNext();

    boolean isShowWizardFinish();

    boolean isShowDeviceSelection();

    SelectItem[] getStatusOptionsLastSeen();

}
