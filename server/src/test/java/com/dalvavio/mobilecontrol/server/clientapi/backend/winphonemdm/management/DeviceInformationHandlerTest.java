/*
 * Checks that DeviceInformationHandler still stores the device language when an earlier result
 * item, the WLAN MAC address, has empty data. The SyncML message and the device are deep-stub
 * mocks, so any getter chain the handler follows returns a mock rather than null.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.winphonemdm.management;

import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Data;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Item;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Results;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Source;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.SyncML;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class DeviceInformationHandlerTest {

    @Test
    public void emptyMacAddressItemDoesNotStopTheUpdate() {
        Item mac = new Item(new Source(DeviceInformationHandler.NODE_DEV_DETAIL_EXT_WLANMAC_ADDRESS));
        mac.setData(new Data());
        Item lang = new Item(new Source(DeviceInformationHandler.NODE_DEV_INFO_LANG));
        lang.setData(new Data("en-US"));
        Results results = mock(Results.class);
        // The MAC item comes first, so the language item is reached only if the empty MAC data
        // neither throws nor ends the loop.
        when(results.getItems()).thenReturn(Arrays.asList(mac, lang));
        SyncML message = mock(SyncML.class, RETURNS_DEEP_STUBS);
        when(message.getSyncBody().getResultList()).thenReturn(Collections.singletonList(results));
        Device device = mock(Device.class, RETURNS_DEEP_STUBS);

        new DeviceInformationHandler().updateDevicePropertiesFromResponse(message, device);

        // The value is en-US from the second item, stored as a device-reported property.
        verify(device).setProperty("Device language", "en-US", DevicePropertyType.device);
    }
}
