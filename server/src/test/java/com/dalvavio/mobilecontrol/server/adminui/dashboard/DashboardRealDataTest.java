/*
 * Checks that the bar labels of the devices-per-group chart map back to distinct groups. A mocked
 * grabber returns customer 7's two groups, whose names share a long prefix, with one device each.
 * Reflection fills the chart text fields before generateData runs. Each bar's label is then passed
 * to getDeviceGroupIdByString, and both ids 1 and 2 must come back.
 */
package com.dalvavio.mobilecontrol.server.adminui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.faces.context.FacesContext;

import org.junit.After;
import org.junit.Test;

/**
 * The dashboard's "devices per group" chart, whose bars lead to their groups.
 */
public class DashboardRealDataTest {

    private abstract static class CurrentFacesContext extends FacesContext {
        static void set(FacesContext context) {
            setCurrentInstance(context);
        }
    }

    @After
    public void tearDown() {
        CurrentFacesContext.set(null);
    }

    private static DeviceGroup group(long id, String name) {
        DeviceGroup group = new DeviceGroup();
        group.setDeviceGroupId(id);
        group.setName(name);
        return group;
    }

    @Test
    public void eachBarLeadsToItsGroupWhenLongNamesStartAlike() throws Exception {
        CurrentFacesContext.set(mock(FacesContext.class));
        DashboardDataGrabber grabber = mock(DashboardDataGrabber.class);
        when(grabber.deviceGroupsOfCustomer(7L)).thenReturn(
                Arrays.asList(group(1L, "Sales Europe North"), group(2L, "Sales Europe South")));
        // Every group counts one device, so the two bars differ only by their labels.
        when(grabber.countByDeviceGroup(any())).thenReturn(1L);
        DashboardRealData data = new DashboardRealData(7L, grabber);
        // without a view the chart texts are null; the sorted charts need them, so each gets its name
        for (Field text : DashboardRealData.class.getDeclaredFields()) {
            // Each instance String field gets its own field name as text, so every chart text is
            // non-null and distinct.
            if (text.getType() == String.class && !Modifier.isStatic(text.getModifiers())) {
                text.setAccessible(true);
                text.set(data, text.getName());
            }
        }
        data.generateData();

        Set<Long> ids = new HashSet<>();
        for (Object[] bar : data.getDevicesPerGroupData()) {
            // bar[0] is the label; a label mapping to the wrong group would repeat an id and leave
            // a set of one.
            ids.add(data.getDeviceGroupIdByString((String) bar[0]));
        }
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L)), ids);
    }
}
