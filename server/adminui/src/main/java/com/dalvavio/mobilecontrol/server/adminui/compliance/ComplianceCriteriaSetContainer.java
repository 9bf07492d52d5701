/*
 * Wraps a compliance criteria set so it can be edited per platform. The constructor sorts the
 * set's criteria into four platform sets, and callers edit those platform sets. The name and
 * enabled flags are read and written straight through to the wrapped set.
 * createComplianceCriteriaSet then writes every platform set back into that same object and
 * returns it.
 */
package com.dalvavio.mobilecontrol.server.adminui.compliance;

import com.dalvavio.mobilecontrol.server.compliance.AndroidComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteria;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.compliance.IosComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.compliance.WinDesktopComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.compliance.WinPhoneComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.util.ArrayList;
import java.util.List;

public class ComplianceCriteriaSetContainer {
    /**
     * The wrapped set is changed in place, both by the name and enabled setters and when criteria
     * are written back.
     */
    private ComplianceCriteriaSet complianceCriteriaSet;
    private AndroidComplianceCriteriaSet androidComplianceCriteriaSet;
    private IosComplianceCriteriaSet iosComplianceCriteriaSet;
    private WinPhoneComplianceCriteriaSet winPhoneComplianceCriteriaSet;
    private WinDesktopComplianceCriteriaSet winDesktopComplianceCriteriaSet;

    /**
     * Runs init at once, so a null argument or a failing platform set surfaces as an exception
     * from the constructor.
     */
    public ComplianceCriteriaSetContainer(ComplianceCriteriaSet complianceCriteriaSet) throws Exception {
        this.complianceCriteriaSet = complianceCriteriaSet;
        this.init();
    }

    /**
     * Init android, ios, windows phone and windows desktop criteria sets
     *
     * @throws Exception
     */
    private void init() throws Exception {
        // Each container gets its own four platform sets, filled only from the wrapped set's
        // criteria below.
        androidComplianceCriteriaSet = new AndroidComplianceCriteriaSet();
        iosComplianceCriteriaSet = new IosComplianceCriteriaSet();
        winPhoneComplianceCriteriaSet = new WinPhoneComplianceCriteriaSet();
        winDesktopComplianceCriteriaSet = new WinDesktopComplianceCriteriaSet();
        List<ComplianceCriteria> crits = complianceCriteriaSet.getComplianceCriterias();

        // A missing list is replaced by an empty one stored back on the wrapped set, so the loop
        // and later readers see a list rather than null.
        if (crits == null) {
            crits = new ArrayList<>();
            complianceCriteriaSet.setComplianceCriterias(crits);
        }

        // Each criterion goes to the set matching its platform; a criterion with any other
        // platform, or none, goes to no set.
        for (ComplianceCriteria crit : crits) {
            if (OsPlatform.android.equals(crit.getPlatform())) {
                androidComplianceCriteriaSet.initCriteria(crit);
            } else if (OsPlatform.ios.equals(crit.getPlatform())) {
                iosComplianceCriteriaSet.initCriteria(crit);
            } else if (OsPlatform.windowsphone.equals(crit.getPlatform())) {
                winPhoneComplianceCriteriaSet.initCriteria(crit);
            } else if (OsPlatform.windowsdesktop.equals(crit.getPlatform())) {
                winDesktopComplianceCriteriaSet.initCriteria(crit);
            }
        }
    }

    /**
     * Saves the criteria of all platforms into the compliance criteria set
     *
     * @throws Exception
     */
    public ComplianceCriteriaSet createComplianceCriteriaSet(Boolean isAdvanceLicenseAvailable) throws Exception {
        // All four platform sets write into the same wrapped object in this fixed order, each
        // receiving the license flag unchanged.
        androidComplianceCriteriaSet.saveCriterias(complianceCriteriaSet, isAdvanceLicenseAvailable);
        iosComplianceCriteriaSet.saveCriterias(complianceCriteriaSet, isAdvanceLicenseAvailable);
        winPhoneComplianceCriteriaSet.saveCriterias(complianceCriteriaSet, isAdvanceLicenseAvailable);
        winDesktopComplianceCriteriaSet.saveCriterias(complianceCriteriaSet, isAdvanceLicenseAvailable);
        return complianceCriteriaSet;
    }

    /**
     * These getters and setters cache nothing; they act on the wrapped set directly.
     */
    public Boolean getAndroidEnabled() {
        return complianceCriteriaSet.getAndroidEnabled();
    }

    public Boolean getIosEnabled() {
        return complianceCriteriaSet.getIosEnabled();
    }

    public String getName() {
        return complianceCriteriaSet.getName();
    }

    public void setAndroidEnabled(Boolean enabled) {
        complianceCriteriaSet.setAndroidEnabled(enabled);
    }

    public void setIosEnabled(Boolean enabled) {
        complianceCriteriaSet.setIosEnabled(enabled);
    }

    public void setName(String name) {
        complianceCriteriaSet.setName(name);
    }

    public ComplianceCriteriaSet getComplianceCriteriaSet() {
        return complianceCriteriaSet;
    }

    /**
     * Replacing the wrapped set does not rebuild the platform sets, so a later
     * createComplianceCriteriaSet writes the criteria loaded by the constructor into the new set.
     */
    public void setComplianceCriteriaSet(ComplianceCriteriaSet complianceCriteriaSet) {
        this.complianceCriteriaSet = complianceCriteriaSet;
    }

    public AndroidComplianceCriteriaSet getAndroidComplianceCriteriaSet() {
        return androidComplianceCriteriaSet;
    }

    public IosComplianceCriteriaSet getIosComplianceCriteriaSet() {
        return iosComplianceCriteriaSet;
    }

    public WinPhoneComplianceCriteriaSet getWinPhoneComplianceCriteriaSet() {
        return winPhoneComplianceCriteriaSet;
    }

    /**
     * Maps to the wrapped set's winphone flag; the windows desktop pair below works the same way.
     */
    public Boolean getWinPhoneEnabled() {
        return complianceCriteriaSet.getWinphoneEnabled();
    }

    public void setWinPhoneEnabled(Boolean enabled) {
        complianceCriteriaSet.setWinphoneEnabled(enabled);
    }

    public WinDesktopComplianceCriteriaSet getWinDesktopComplianceCriteriaSet() {
        return winDesktopComplianceCriteriaSet;
    }

    public Boolean getWinDesktopEnabled() {
        return complianceCriteriaSet.getWindesktopEnabled();
    }

    public void setWinDesktopEnabled(Boolean enabled) {
        complianceCriteriaSet.setWindesktopEnabled(enabled);
    }
}
