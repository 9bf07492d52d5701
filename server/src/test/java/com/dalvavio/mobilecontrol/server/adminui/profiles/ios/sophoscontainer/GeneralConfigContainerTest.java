/*
 * Checks the time-fencing edit of GeneralConfigContainer. A stored 13:30 to 18:00 item is opened
 * while the container is in English format and then cancelled, and it must keep its 24-hour
 * strings with the begin time not left marked as PM. The container is built with a null argument
 * and given a configuration whose offline-access and jailbreak rules are set; the item is then
 * added through getConfig().
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.ios.sophoscontainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dalvavio.mobilecontrol.server.sophoscontainer.AppConfigurationGeneral;
import com.dalvavio.mobilecontrol.server.sophoscontainer.ios.AppConfigurationGeneralIos;

import java.util.ArrayList;

import org.junit.Test;

/** The iOS container's general section: an afternoon time fence opened in 12-hour mode and cancelled keeps its times. */
public class GeneralConfigContainerTest {

    @Test
    public void cancellingTheEditOfAnAfternoonTimeFenceKeepsIts24HourTimes() {
        AppConfigurationGeneralIos stored = new AppConfigurationGeneralIos();
        stored.setOfflineAccessRules(new AppConfigurationGeneral.OfflineAccessRules(-1, -1));
        stored.setJailbreakOrRoot(new AppConfigurationGeneral.JailbreakOrRoot(false));
        GeneralConfigContainer general = new GeneralConfigContainer(null);
        general.setConfig(stored);
        // English format is the 12-hour mode in which opening the afternoon item can set the PM
        // state checked at the end.
        general.setEnFormat(true);
        general.getConfig().getTimeFencing().add(new AppConfigurationGeneral.TimeFencingData("13:30", "18:00", new ArrayList<>()));

        general.onEditTimeFencingItem(0);
        general.onCancelTimeFencingItem();

        AppConfigurationGeneral.TimeFencingData item = general.getConfig().getTimeFencing().get(0);
        assertEquals("13:30", item.getBeginTime());
        assertEquals("18:00", item.getEndTime());
        // isPmBegin being false shows that cancelling also reset the AM/PM state the edit had set
        // up.
        assertFalse(general.isPmBegin());
    }
}
