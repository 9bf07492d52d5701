package com.dalvavio.mobilecontrol.server.adminui.applevpp;

import com.dalvavio.mobilecontrol.server.device.Device;

import java.io.Serializable;

/**
 * A device that can get a device-assigned VPP license of an app, identified towards Apple by its
 * serial number. selected says whether it holds (or shall hold) a license; an irrevocable license
 * makes it not selectable.
 */
public class SelectableVppDeviceForApp implements Serializable {

    private static final long serialVersionUID = -7381538004745211062L;

    private boolean selected;
    private final boolean selectable;
    private final Device device;
    private final String serialNumber;

    public SelectableVppDeviceForApp(boolean selected, boolean selectable, Device device, String serialNumber) {
        this.selected = selected;
        this.selectable = selectable;
        this.device = device;
        this.serialNumber = serialNumber;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public Device getDevice() {
        return device;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
