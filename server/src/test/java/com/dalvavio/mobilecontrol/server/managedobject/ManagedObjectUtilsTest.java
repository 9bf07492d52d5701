/*
 * Tests static helpers that read managed object properties: which container configurations an
 * Android profile counts as having, how an app's recommended status is chosen, and how an app
 * identifier is taken from a store link. Plain objects with properties set by hand are enough;
 * nothing is mocked.
 */
package com.dalvavio.mobilecontrol.server.managedobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppRecommendedStatus;

import org.junit.Test;

public class ManagedObjectUtilsTest {

    @Test
    public void theGeneralContainerConfigurationImpliesEveryContainerButSmsec() {
        AndroidProfile profile = new AndroidProfile();
        // The general flag alone makes the three container checks true, while the Smsec check
        // stays false.
        profile.setProperty(ManagedObjectPropertyKeys.SOPHOSCONTAINER_GENERAL_CONFIGURED, "true");
        assertTrue(ManagedObjectUtils.containsDalvavioContainerSseConfig(profile));
        assertTrue(ManagedObjectUtils.containsDalvavioContainerSswConfig(profile));
        assertTrue(ManagedObjectUtils.containsDalvavioContainerSsbConfig(profile));
        assertFalse(ManagedObjectUtils.containsSmsecConfiguration(profile));
    }

    @Test
    public void anSsbConfigurationImpliesSswButNotTheOtherWayRound() {
        AndroidProfile ssb = new AndroidProfile();
        // The flag is set to "1" rather than "true", and the SSW check still holds.
        ssb.setProperty(ManagedObjectPropertyKeys.SOPHOSCONTAINER_SSB_CONFIGURED, "1");
        assertTrue(ManagedObjectUtils.containsDalvavioContainerSswConfig(ssb));
        assertFalse(ManagedObjectUtils.containsDalvavioContainerSseConfig(ssb));

        AndroidProfile ssw = new AndroidProfile();
        ssw.setProperty(ManagedObjectPropertyKeys.SOPHOSCONTAINER_SSW_CONFIGURED, "true");
        // The implication runs one way: SSB counts as SSW, but SSW does not count as SSB.
        assertFalse(ManagedObjectUtils.containsDalvavioContainerSsbConfig(ssw));
    }

    @Test
    public void theLegacyRecommendedStatusWinsOverTheManagedFlag() {
        App app = new App();
        app.setManaged(true);
        // With no stored status property, the managed flag decides.
        assertEquals(AppRecommendedStatus.recommended_managed, ManagedObjectUtils.determineAppRecommendedStatus(app));

        // A stored AppRecommendedStatus property overrides the managed flag.
        app.setProperty("AppRecommendedStatus", "required");
        assertEquals(AppRecommendedStatus.required, ManagedObjectUtils.determineAppRecommendedStatus(app));

        // An unknown stored value gives plain recommended, not the managed status, so the property
        // still takes precedence once it is set.
        app.setProperty("AppRecommendedStatus", "no such status");
        assertEquals(AppRecommendedStatus.recommended, ManagedObjectUtils.determineAppRecommendedStatus(app));
    }

    @Test
    public void aStoreLinkWithAPairWithoutValueStillGivesTheIdentifier() throws Exception {
        // The pli pair has no equals sign, and parsing must still find the id pair that follows
        // it.
        assertEquals("com.example.app",
                ManagedObjectUtils.getAndroidAppIdentifierFromUrl("https://play.google.com/store/apps/details?pli&id=com.example.app"));
    }

    /**
     * Without a query string there is no id to read, and the helper throws
     * IllegalArgumentException.
     */
    @Test(expected = IllegalArgumentException.class)
    public void aStoreLinkWithoutQueryIsRejected() throws Exception {
        ManagedObjectUtils.getAndroidAppIdentifierFromUrl("https://play.google.com/store/apps/details");
    }
}
