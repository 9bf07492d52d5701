/*
 * Root document of a central export. It holds one list per kind of exported object: Android,
 * Android IoT, iOS, macOS, Windows desktop, Windows Phone and Windows IoT items, plus app groups,
 * device groups, task bundles, apps, compliance criteria sets, SSP text templates and SSP group
 * configurations. Alongside the lists it carries system settings, resolved group names, required
 * feature codes and a license flag. Every collection and the settings object are created with the
 * instance, so a fresh export serializes empty arrays and a default settings object instead of
 * nulls. Getters hand out the live collections, so callers fill the export by adding to them.
 */
package com.dalvavio.mobilecontrol.server.commons.centralexport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Root object for the central export json object
 */
public class CentralExportJSON {

    /**
     * A mutable ArrayList. A setter may replace it, even with null, and after that a caller adding
     * through the getter gets a NullPointerException.
     */
    private List<CentralExportAndroidProfileJSON> androidProfiles = new ArrayList<>();

    private List<CentralExportAndroidIotPolicyJSON> androidIotPolicies = new ArrayList<>();

    private List<CentralExportIosProfileJSON> iosProfiles = new ArrayList<>();

    private List<CentralExportMacOsPolicyJSON> macOsPolicies = new ArrayList<>();

    private List<CentralExportWindesktopProfileJSON> windesktopProfiles = new ArrayList<>();

    /**
     * The JSON property name follows the accessor, so this list appears as "winphoneProfiles"
     * although its elements are CentralExportWindowsPhoneProfileJSON.
     */
    private List<CentralExportWindowsPhoneProfileJSON> winphoneProfiles = new ArrayList<>();

    private List<CentralExportWindowsIotPolicyJSON> windowsIotPolicies = new ArrayList<>();

    /**
     * Holds objects like those CentralExportAppGroupJSON.fromEntity builds, each a copy of one
     * AppReputation.
     */
    private List<CentralExportAppGroupJSON> appGroups = new ArrayList<>();

    private List<CentralExportDeviceGroupJSON> deviceGroups = new ArrayList<>();

    private List<CentralExportTaskbundleJSON> taskBundles = new ArrayList<>();

    private List<CentralExportAppJSON> apps = new ArrayList<>();

    private List<CentralExportComplianceCriteriaSetJSON> complianceCriterias = new ArrayList<>();

    private List<CentralExportSspTextTemplateJSON> sspTextTemplates = new ArrayList<>();

    private List<CentralExportSspGroupConfigurationJSON> sspGroupConfigurations = new ArrayList<>();

    /**
     * Created eagerly like the lists, so getSystemSettings returns an object unless a setter has
     * stored null.
     */
    private CentralExportSystemSettingsJSON systemSettings = new CentralExportSystemSettingsJSON();

    /**
     * The SSP group names of the import resolved to the ids of the customer's user groups.
     */
    private Map<String, String> resolvedGroupNames = new HashMap<>();

    /**
     * The customer properties (feature codes) an importing customer must have enabled.
     */
    private List<String> featureCodes = new ArrayList<>();

    /**
     * A primitive, so it defaults to false and stays false when a read document omits it.
     */
    private boolean advancedLicense;

    @SuppressWarnings({ "PMD.UselessOverridingMethod", "PMD.ShortVariable" })
    public List<CentralExportAndroidProfileJSON> getAndroidProfiles() {
        return androidProfiles;
    }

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

    public List<CentralExportDeviceGroupJSON> getDeviceGroups() {
        return deviceGroups;
    }

    public void setDeviceGroups(List<CentralExportDeviceGroupJSON> deviceGroups) {
        this.deviceGroups = deviceGroups;
    }

    public List<CentralExportTaskbundleJSON> getTaskBundles() {
        return taskBundles;
    }

    public void setTaskBundles(List<CentralExportTaskbundleJSON> taskBundles) {
        this.taskBundles = taskBundles;
    }

    public List<CentralExportAppJSON> getApps() {
        return apps;
    }

    public void setApps(List<CentralExportAppJSON> apps) {
        this.apps = apps;
    }

    public List<CentralExportComplianceCriteriaSetJSON> getComplianceCriterias() {
        return complianceCriterias;
    }

    public void setComplianceCriterias(List<CentralExportComplianceCriteriaSetJSON> complianceCriterias) {
        this.complianceCriterias = complianceCriterias;
    }

    /**
     * sspTextTemplates, sspGroupConfigurations and featureCodes have no setters. If the document
     * is read with Jackson's default settings, the reader fills them by calling the getter and
     * adding to the returned list.
     */
    public List<CentralExportSspTextTemplateJSON> getSspTextTemplates() {
        return sspTextTemplates;
    }

    public List<CentralExportSspGroupConfigurationJSON> getSspGroupConfigurations() {
        return sspGroupConfigurations;
    }

    public CentralExportSystemSettingsJSON getSystemSettings() {
        return systemSettings;
    }

    public void setSystemSettings(CentralExportSystemSettingsJSON systemSettings) {
        this.systemSettings = systemSettings;
    }

    /**
     * A HashMap, so the order of entries when iterating or serializing is not defined.
     */
    public Map<String, String> getResolvedGroupNames() {
        return resolvedGroupNames;
    }

    public void setResolvedGroupNames(Map<String, String> resolvedGroupNames) {
        this.resolvedGroupNames = resolvedGroupNames;
    }

    /**
     * With no setter, the feature code list can only be changed through this returned reference.
     */
    public List<String> getFeatureCodes() {
        return featureCodes;
    }
}
