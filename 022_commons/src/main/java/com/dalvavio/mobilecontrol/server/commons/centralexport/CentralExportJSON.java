package com.dalvavio.mobilecontrol.server.commons.centralexport;

import java.util.ArrayList;
import java.util.List;

/**
 * Root object for the central export json object
 */
public class CentralExportJSON {

    /**
     * Every list starts empty, so a fresh export serialises as empty arrays rather than nulls,
     * unless a setter is given null.
     */
    private List<CentralExportAndroidProfileJSON> androidProfiles = new ArrayList<>();

    private List<CentralExportAndroidIotPolicyJSON> androidIotPolicies = new ArrayList<>();

    private List<CentralExportIosProfileJSON> iosProfiles = new ArrayList<>();

    private List<CentralExportMacOsPolicyJSON> macOsPolicies = new ArrayList<>();

    private List<CentralExportWindesktopProfileJSON> windesktopProfiles = new ArrayList<>();

    private List<CentralExportWindowsPhoneProfileJSON> winphoneProfiles = new ArrayList<>();

    private List<CentralExportWindowsIotPolicyJSON> windowsIotPolicies = new ArrayList<>();

    private List<CentralExportAppGroupJSON> appGroups = new ArrayList<>();

    /**
     * Defaults to false when never set.
     */
    private boolean advancedLicense;

    /**
     * The getters return the live lists, so callers fill the export by adding to them directly.
     */
    @SuppressWarnings({ "PMD.UselessOverridingMethod", "PMD.ShortVariable" })
    public List<CentralExportAndroidProfileJSON> getAndroidProfiles() {
        return androidProfiles;
    }

    /**
     * The setters replace the held list reference; later changes to the passed list show up in
     * this export.
     */
    @SuppressWarnings({ "PMD.UselessOverridingMethod", "PMD.ShortVariable" })
    public void setAndroidProfiles(List<CentralExportAndroidProfileJSON> androidProfiles) {
        this.androidProfiles = androidProfiles;
    }

    @SuppressWarnings({ "PMD.UselessOverridingMethod", "PMD.ShortVariable" })
    public List<CentralExportAndroidIotPolicyJSON> getAndroidIotPolicies() {
        return androidIotPolicies;
    }

    @SuppressWarnings({ "PMD.UselessOverridingMethod", "PMD.ShortVariable" })
    public void setAndroidIotPolicies(List<CentralExportAndroidIotPolicyJSON> androidIotPolicies) {
        this.androidIotPolicies = androidIotPolicies;
    }

    @SuppressWarnings({ "PMD.UselessOverridingMethod", "PMD.ShortVariable" })
    public List<CentralExportIosProfileJSON> getIosProfiles() {
        return iosProfiles;
    }

    @SuppressWarnings({ "PMD.UselessOverridingMethod", "PMD.ShortVariable" })
    public void setIosProfiles(List<CentralExportIosProfileJSON> iosProfiles) {
        this.iosProfiles = iosProfiles;
    }

    @SuppressWarnings({ "PMD.UselessOverridingMethod", "PMD.ShortVariable" })
    public List<CentralExportMacOsPolicyJSON> getMacOsPolicies() {
        return macOsPolicies;
    }

    @SuppressWarnings({ "PMD.UselessOverridingMethod", "PMD.ShortVariable" })
    public void setMacOsPolicies(List<CentralExportMacOsPolicyJSON> macOsPolicies) {
        this.macOsPolicies = macOsPolicies;
    }

    @SuppressWarnings({ "PMD.UselessOverridingMethod", "PMD.ShortVariable" })
    public List<CentralExportWindesktopProfileJSON> getWindesktopProfiles() {
        return windesktopProfiles;
    }

    @SuppressWarnings({ "PMD.UselessOverridingMethod", "PMD.ShortVariable" })
    public void setWindesktopProfiles(List<CentralExportWindesktopProfileJSON> windesktopProfiles) {
        this.windesktopProfiles = windesktopProfiles;
    }

    @SuppressWarnings({ "PMD.UselessOverridingMethod", "PMD.ShortVariable" })
    public List<CentralExportWindowsPhoneProfileJSON> getWinphoneProfiles() {
        return winphoneProfiles;
    }

    @SuppressWarnings({ "PMD.UselessOverridingMethod", "PMD.ShortVariable" })
    public void setWinphoneProfiles(List<CentralExportWindowsPhoneProfileJSON> winphoneProfiles) {
        this.winphoneProfiles = winphoneProfiles;
    }

    @SuppressWarnings({ "PMD.UselessOverridingMethod", "PMD.ShortVariable" })
    public List<CentralExportWindowsIotPolicyJSON> getWindowsIotPolicies() {
        return windowsIotPolicies;
    }

    @SuppressWarnings({ "PMD.UselessOverridingMethod", "PMD.ShortVariable" })
    public void setWindowsIotPolicies(List<CentralExportWindowsIotPolicyJSON> windowsIotPolicies) {
        this.windowsIotPolicies = windowsIotPolicies;
    }

    @SuppressWarnings({ "PMD.UselessOverridingMethod", "PMD.ShortVariable" })
    public List<CentralExportAppGroupJSON> getAppGroups() {
        return appGroups;
    }

    @SuppressWarnings({ "PMD.UselessOverridingMethod", "PMD.ShortVariable" })
    public void setAppGroups(List<CentralExportAppGroupJSON> appGroups) {
        this.appGroups = appGroups;
    }

    public boolean isAdvancedLicense() {
        return advancedLicense;
    }

    public void setAdvancedLicense(boolean advancedLicense) {
        this.advancedLicense = advancedLicense;
    }
}
