package com.dalvavio.mobilecontrol.server.commons.iosmdm;

import static org.junit.Assert.assertTrue;

import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionProperty;

import java.util.Date;

import javax.persistence.Column;

import org.junit.Test;

/**
 * The results of the commands an iOS enrolment sends are kept in one transition property.
 */
public class IOSMDMToolsCommandResultsTest {

    @Test
    public void theResultsOfEveryEnrolmentCommandFitTheTransitionPropertyColumn() throws Exception {
        Transition transition = new Transition();
        for (String command : new String[] { "InstalledApplicationList", "ManagedApplicationList", "DeviceInformation",
                "ProfileList", "ProvisioningProfileList", "CertificateList", "AvailableOSUpdates", "SecurityInfo" }) {
            IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(command, "Acknowledged", new Date()));
        }

        String results = transition.getPropertyValue("iosMDMCommandResults");
        int length = TransitionProperty.class.getDeclaredField("value").getAnnotation(Column.class).length();
        assertTrue(results.length() + " > " + length, results.length() <= length);
    }
}
