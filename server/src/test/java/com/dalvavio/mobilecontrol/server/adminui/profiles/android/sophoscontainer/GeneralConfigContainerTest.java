/*
 * Checks that opening a stored geo fence in the general section editor and then cancelling leaves
 * its radius of 1500 metres exactly as stored.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.android.sophoscontainer;

import static org.junit.Assert.assertEquals;

import com.dalvavio.mobilecontrol.server.sophoscontainer.AppConfigurationGeneral;
import com.dalvavio.mobilecontrol.server.sophoscontainer.android.AppConfigurationGeneralAndroid;

import org.junit.Test;

/** The Android container's general section: a geo fence opened for editing and cancelled keeps its stored radius. */
public class GeneralConfigContainerTest {

    @Test
    public void cancellingTheEditOfAGeoFenceKeepsItsRadiusInMetres() {
        AppConfigurationGeneralAndroid stored = new AppConfigurationGeneralAndroid();
        stored.setOfflineAccessRules(new AppConfigurationGeneral.OfflineAccessRules(-1, -1));
        stored.setJailbreakOrRoot(new AppConfigurationGeneral.JailbreakOrRoot(false));
        // Built with null as its constructor argument; the edit and cancel path runs on the config
        // set next.
        GeneralConfigContainer general = new GeneralConfigContainer(null);
        general.setConfig(stored);
        general.getConfig().getGeoFencing().add(new AppConfigurationGeneral.GeoFencingData("Office", 48.1, 11.5, 1500d));

        general.onEditGeoFencingItem(0);
        general.onCancelGeoFencingItem();

        // A delta of 0 demands the exact stored value.
        assertEquals(1500d, general.getConfig().getGeoFencing().get(0).getRadius(), 0d);
    }
}
