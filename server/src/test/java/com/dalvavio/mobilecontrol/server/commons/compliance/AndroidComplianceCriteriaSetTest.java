/*
 * Checks two saveCriterias behaviours of AndroidComplianceCriteriaSet. Repeating a save with both
 * flags false leaves the criteria count unchanged. A save with the last flag true keeps the
 * mandatory-apps criterion pointing at the AppReputation that was set.
 */
package com.dalvavio.mobilecontrol.server.commons.compliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputation;

import org.junit.Test;

public class AndroidComplianceCriteriaSetTest {

    @Test
    public void savingAgainWithoutSmsecAddsNoCriteria() throws Exception {
        AndroidComplianceCriteriaSet android = new AndroidComplianceCriteriaSet();
        ComplianceCriteriaSet set = new ComplianceCriteriaSet();
        android.saveCriterias(set, false, false);
        // The size after the first save is the baseline the second save must match.
        int saved = set.getComplianceCriterias().size();

        android.saveCriterias(set, false, false);

        assertEquals(saved, set.getComplianceCriterias().size());
    }

    @Test
    public void aNewSetKeepsTheMandatoryApps() throws Exception {
        AndroidComplianceCriteriaSet android = new AndroidComplianceCriteriaSet();
        AppReputation mandatoryApps = new AppReputation();
        android.setMandatoryAppReputation(mandatoryApps);
        ComplianceCriteriaSet set = new ComplianceCriteriaSet();

        android.saveCriterias(set, false, true);

        for (ComplianceCriteria crit : set.getComplianceCriterias()) {
            if (ComplianceCriteriaType.general_mandatory_apps.equals(crit.getCriteriaKey())) {
                // assertSame requires the very same instance, not an equal copy.
                assertSame(mandatoryApps, crit.getAppReputation());
            }
        }
    }
}
