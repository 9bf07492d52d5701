/*
 * Calls AndroidProfileUtils.generatePasswordFromPasswordPolicies twice, each time with a single
 * different password policy section. Each result is checked against only that call's policy, so
 * nothing from the first call may carry into the second.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig;

import static org.junit.Assert.assertTrue;

import com.dalvavio.mobilecontrol.android.profile.ProfileSection;

import java.util.Collections;

import org.junit.Test;

public class AndroidProfileUtilsTest {

    /**
     * A null complexity leaves the complexity parameter out of the section entirely, while the
     * minimum length is always added.
     */
    private static ProfileSection passwordPolicy(String complexity, String minimumLength) {
        ProfileSection section = new ProfileSection("passwordPolicy", "1", "uuid", "policy");
        if (complexity != null) {
            section.addParameter("complexity", complexity);
        }
        section.addParameter("minimumLength", minimumLength);
        return section;
    }

    @Test
    public void eachCallFollowsOnlyItsOwnPolicies() {
        String first = AndroidProfileUtils.generatePasswordFromPasswordPolicies(
                Collections.singletonList(passwordPolicy("3", "8")));
        // Complexity "3" with minimum length 8 must give exactly eight lowercase letters.
        assertTrue(first, first.matches("[a-z]{8}"));

        String second = AndroidProfileUtils.generatePasswordFromPasswordPolicies(
                Collections.singletonList(passwordPolicy(null, "5")));
        // With no complexity parameter and length 5, the result must be exactly five digits.
        assertTrue(second, second.matches("[0-9]{5}"));
    }
}
