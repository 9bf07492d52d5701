/*
 * Checks that IosComplianceCriteriaSet.saveCriterias, with the last flag true, keeps the
 * AppReputation set as mandatory apps, by identity, on each general_mandatory_apps criterion it
 * produces.
 */
package com.dalvavio.mobilecontrol.server.commons.compliance;

import static org.junit.Assert.assertSame;

import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputation;

import org.junit.Test;

public class IosComplianceCriteriaSetTest {

    @Test
    public void aNewSetKeepsTheMandatoryApps() throws Exception {
        IosComplianceCriteriaSet ios = new IosComplianceCriteriaSet();
        AppReputation mandatoryApps = new AppReputation();
        ios.setMandatoryAppReputation(mandatoryApps);
        ComplianceCriteriaSet set = new ComplianceCriteriaSet();

        ios.saveCriterias(set, false, true);

        // Only criteria keyed general_mandatory_apps are compared; others are skipped.
        for (ComplianceCriteria crit : set.getComplianceCriterias()) {
            if (ComplianceCriteriaType.general_mandatory_apps.equals(crit.getCriteriaKey())) {
                assertSame(mandatoryApps, crit.getAppReputation());
            }
        }
    }
}
