/*
 * Builds the device response for a request. Every MAC address of each selected device becomes one
 * entry, and each entry carries the attributes that one shared builder computes. Requested MAC
 * addresses that matched no device are then added with only an unregistered status. The caller's
 * MAC list is changed in place along the way, so after the call it holds only the unmatched
 * addresses.
 */
package com.dalvavio.mobilecontrol.server.ciscoise.tools;

import com.dalvavio.mobilecontrol.server.ciscoise.devices.Attributes;
import com.dalvavio.mobilecontrol.server.ciscoise.devices.CiscoISEDevice;
import com.dalvavio.mobilecontrol.server.ciscoise.devices.DeviceAttributeBuilder;
import com.dalvavio.mobilecontrol.server.ciscoise.devices.DeviceResponse;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

import org.jboss.logging.Logger;

public abstract class CiscoISEUtils {

    private static final Logger logger = Logger.getLogger(CiscoISEUtils.class);

    public static DeviceResponse createDeviceResponse(
            final int paging,
            List<Device> selectedDevices,
            String[] attributeFilters,
            List<String> macAddressList,
            final String apiVersion) {

        DeviceResponse deviceResponse = new DeviceResponse();
        deviceResponse.setApiVersion(Constants.API_VERSION);
        deviceResponse.setName(Constants.NAME_ATTRIBUTES);
        // Paging goes into the response as its decimal text.
        deviceResponse.setPaginInfo(String.valueOf(paging));

        ArrayList<CiscoISEDevice> deviceList = new ArrayList<>();

        // One builder for the whole response, so the filter list is worked out once.
        DeviceAttributeBuilder deviceAttributeBuilder = new DeviceAttributeBuilder(attributeFilters, apiVersion);

        for (Device device : selectedDevices) {
            for (String macAddress : DeviceUtils.getMacAddresses(device)) {
                CiscoISEDevice ciscoISEDevice = new CiscoISEDevice();
                ciscoISEDevice.setMacAddress(macAddress);

                // Attributes are rebuilt for each MAC, so a device with two addresses gives two
                // entries with the same values.
                ciscoISEDevice.setAttributes(deviceAttributeBuilder.getAttributesForDevice(device));

                deviceList.add(ciscoISEDevice);

                // remove drops only the first equal string, and the match is exact and
                // case-sensitive, so an address written in other letter case stays in the list.
                if (macAddressList != null)
                    macAddressList.remove(macAddress);
            }
        }

        // Whatever is left was not found, and it is reported with only registerStatus set to
        // false.
        if (macAddressList != null) {
            for (String macAddress : macAddressList) {
                CiscoISEDevice ciscoISEDevice = new CiscoISEDevice();
                ciscoISEDevice.setMacAddress(macAddress);

                Attributes attributes = new Attributes();
                attributes.setRegisterStatus(false);
                ciscoISEDevice.setAttributes(attributes);

                deviceList.add(ciscoISEDevice);
            }
        }

        deviceResponse.setDeviceList(deviceList);

        return deviceResponse;
    }

}
