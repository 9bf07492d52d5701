/*
 * Supplies a fixed set of dashboard figures in place of queried ones. generateData fills every
 * instance field with hard-coded counts, and the getters then hand back those same objects. Two
 * kinds of maps are built side by side: chart maps, which map a display label or version string to
 * a count, and lookup maps, which map the same label to a platform, version id, boolean state,
 * group id or enum constant. This lets a key read from a chart map be turned back into a typed
 * value. generateData must run before any map getter or lookup, because until then every instance
 * field is null; the total-number methods return constant strings and need no generation.
 */
package com.dalvavio.mobilecontrol.server.adminui.dashboard;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.device.ComplianceViolationSeverity;
import com.dalvavio.mobilecontrol.server.device.SSPState;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class holds fake dashboard data.
 */
public class DashboardFakeData implements DashboardDataAdapter {

    private static final long serialVersionUID = 385761705630919895L;

    // Fake data
    private Map<String, Number> platformsTotalData;
    /**
     * Per-platform version-count maps, one each for Android, iOS, Windows phone and Windows
     * desktop. Each key is a raw version string such as "4.4.1" and each value is an Integer count
     * boxed as Number. The keys are kept identical to those of the matching *OsVersionByString
     * map, so any key read here resolves there.
     */
    private Map<String, Number> platformsAndroidData;
    private Map<String, Number> platformsIosData;
    private Map<String, Number> platformsWindowsPhoneData;

    private Map<String, Number> platformsWindowsDesktopData;

    /**
     * Managed versus not-managed counts, total and per platform. Every one of these maps uses the
     * same two localized labels as keys, and managedStateByString turns those labels into true or
     * false.
     */
    private Map<String, Number> managedTotalData;
    private Map<String, Number> managedAndroidData;
    private Map<String, Number> managedIosData;
    private Map<String, Number> managedWindowsPhoneData;

    private Map<String, Number> managedWindowsDesktopData;

    /**
     * The same two-bucket shape for compliance, keyed by the two labels that
     * compliantStateByString resolves to a boolean.
     */
    private Map<String, Number> compliantTotalData;
    private Map<String, Number> compliantAndroidData;
    private Map<String, Number> compliantIosData;
    private Map<String, Number> compliantWindowsPhoneData;
    private Map<String, Number> compliantWindowsDesktopData;

    /**
     * Counts per self-provisioning status label and per violation-severity label. Those labels
     * resolve through sspStatusByString and complianceViolationSeverityByString respectively.
     */
    private Map<String, Number> sspStatusData;
    private Map<String, Number> complianceViolationSeverityData;
    /**
     * Each element is a two-slot array, with the group name at index 0 and an Integer device count
     * at index 1. It is a list rather than a map, so rows keep the order they were added in,
     * unlike the HashMap-backed series.
     */
    private List<Object[]> devicesPerGroupData;

    // Maps to retrieve single values by string
    private Map<String, OsPlatform> platformByString;
    /**
     * Version string to numeric id, numbered from 1 in the order the versions are put. For
     * example, "7.1" is the fourth iOS entry, so it maps to 4L.
     */
    private Map<String, Long> androidOsVersionByString;
    private Map<String, Long> iosOsVersionByString;
    private Map<String, Long> winphoneOsVersionByString;

    private Map<String, Long> windesktopOsVersionByString;

    /**
     * Localized label to flag: the general_managed label gives true and the general_not_managed
     * label gives false; compliantStateByString works the same way for compliance.
     */
    private Map<String, Boolean> managedStateByString;
    private Map<String, Boolean> compliantStateByString;
    /**
     * Group name to ids 1 through 9, in the same order as the rows of devicesPerGroupData. So
     * "Sales NA", the fifth row, maps to 5L.
     */
    private Map<String, Long> deviceGroupIdByString;

    /**
     * Localized status or severity label to the enum constant it stands for.
     */
    private Map<String, SSPState> sspStatusByString;
    private Map<String, ComplianceViolationSeverity> complianceViolationSeverityByString;

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#generateData()
     */
    @Override
    public void generateData() {
        // Fake data
        platformsTotalData = new HashMap<>();
        // Keys are whatever Utilities.getLocalizedMessage returns while this method runs, and
        // HashMap lookups match them by equals. A later lookup therefore has to pass exactly that
        // text. HashMap also keeps no insertion order, so iterating this map need not follow the
        // order of these puts. The three counts add up to 45 + 90 + 15 = 150, the figure
        // getDevicesTotalNumber returns.
        platformsTotalData.put(Utilities.getLocalizedMessage("general_tblhdr_android_short"), 45);
        platformsTotalData.put(Utilities.getLocalizedMessage("general_tblhdr_ios_short"), 90);
        platformsTotalData.put(Utilities.getLocalizedMessage("general_tblhdr_windowsMobile_short"), 15);

        // platform maps
        platformByString = new HashMap<>();
        // Built from the same localized keys as platformsTotalData, so each label in that map
        // resolves to its OsPlatform. A fourth entry maps the Windows desktop label as well.
        platformByString.put(Utilities.getLocalizedMessage("general_tblhdr_android_short"), OsPlatform.android);
        platformByString.put(Utilities.getLocalizedMessage("general_tblhdr_ios_short"), OsPlatform.ios);
        platformByString.put(Utilities.getLocalizedMessage("general_tblhdr_windowsMobile_short"), OsPlatform.windowsphone);
        platformByString.put(Utilities.getLocalizedMessage("general_tblhdr_windowsDesktop_short"), OsPlatform.windowsdesktop);

        platformsAndroidData = new HashMap<>();
        // These keys must match androidOsVersionByString below character for character: a key
        // taken from this map is looked up there, and a mismatch makes getAndroidOsVersionIdByName
        // return null.
        platformsAndroidData.put("2.2", 1);
        platformsAndroidData.put("2.3.3", 2);
        platformsAndroidData.put("2.3.4", 1);
        platformsAndroidData.put("3.0", 3);
        platformsAndroidData.put("3.1", 4);
        platformsAndroidData.put("4.0.0", 3);
        platformsAndroidData.put("4.0.1", 2);
        platformsAndroidData.put("4.0.3", 5);
        platformsAndroidData.put("4.1", 2);
        platformsAndroidData.put("4.1.1", 2);
        platformsAndroidData.put("4.2.0", 1);
        platformsAndroidData.put("4.2.2", 5);
        platformsAndroidData.put("4.4.0", 4);
        platformsAndroidData.put("4.4.1", 11);
        platformsAndroidData.put("4.4.2", 5);

        // androidOsVersion maps
        androidOsVersionByString = new HashMap<>();
        // Ids follow put order from 1 to 15, not the version numbers themselves. For example,
        // "4.0.3" is the eighth entry and gets 8L.
        androidOsVersionByString.put("2.2", 1L);
        androidOsVersionByString.put("2.3.3", 2L);
        androidOsVersionByString.put("2.3.4", 3L);
        androidOsVersionByString.put("3.0", 4L);
        androidOsVersionByString.put("3.1", 5L);
        androidOsVersionByString.put("4.0.0", 6L);
        androidOsVersionByString.put("4.0.1", 7L);
        androidOsVersionByString.put("4.0.3", 8L);
        androidOsVersionByString.put("4.1", 9L);
        androidOsVersionByString.put("4.1.1", 10L);
        androidOsVersionByString.put("4.2.0", 11L);
        androidOsVersionByString.put("4.2.2", 12L);
        androidOsVersionByString.put("4.4.0", 13L);
        androidOsVersionByString.put("4.4.1", 14L);
        androidOsVersionByString.put("4.4.2", 15L);

        platformsIosData = new HashMap<>();
        // The five iOS counts add up to 20 + 15 + 10 + 20 + 25 = 90, which equals the iOS entry in
        // platformsTotalData.
        platformsIosData.put("7.0.0", 20);
        platformsIosData.put("7.0.1", 15);
        platformsIosData.put("7.0.6", 10);
        platformsIosData.put("7.1", 20);
        platformsIosData.put("7.1.1", 25);

        // iOsVersion maps
        iosOsVersionByString = new HashMap<>();
        iosOsVersionByString.put("7.0.0", 1L);
        iosOsVersionByString.put("7.0.1", 2L);
        iosOsVersionByString.put("7.0.6", 3L);
        iosOsVersionByString.put("7.1", 4L);
        iosOsVersionByString.put("7.1.1", 5L);

        platformsWindowsPhoneData = new HashMap<>();
        // The three counts add up to 6 + 4 + 5 = 15, which equals the Windows Mobile entry in
        // platformsTotalData.
        platformsWindowsPhoneData.put("8.0.1234", 6);
        platformsWindowsPhoneData.put("8.1.654", 4);
        platformsWindowsPhoneData.put("8.1.1757", 5);

        // winphoneOsVersion maps
        winphoneOsVersionByString = new HashMap<>();
        // Ids follow put order, not build number. So "8.1.654" gets 2L and "8.1.1757" gets 3L.
        winphoneOsVersionByString.put("8.0.1234", 1L);
        winphoneOsVersionByString.put("8.1.654", 2L);
        winphoneOsVersionByString.put("8.1.1757", 3L);

        platformsWindowsDesktopData = new HashMap<>();
        // Desktop counts keyed by full build strings that must match windesktopOsVersionByString
        // exactly.
        platformsWindowsDesktopData.put("10.0.1234", 6);
        platformsWindowsDesktopData.put("10.0.654", 4);
        platformsWindowsDesktopData.put("10.0.1757", 5);

        // windesktopOsVersion maps
        windesktopOsVersionByString = new HashMap<>();
        // As with the phone builds, the id follows put order: "10.0.654" gets 2L although its
        // build number is the lowest of the three.
        windesktopOsVersionByString.put("10.0.1234", 1L);
        windesktopOsVersionByString.put("10.0.654", 2L);
        windesktopOsVersionByString.put("10.0.1757", 3L);

        // managed/compliant maps
        managedStateByString = new HashMap<>();
        // The state map and every managed*Data map share these two keys, so each label those maps
        // expose resolves to true or false.
        managedStateByString.put(Utilities.getLocalizedMessage("general_managed"), true);
        managedStateByString.put(Utilities.getLocalizedMessage("general_not_managed"), false);
        managedTotalData = new HashMap<>();
        // 144 + 6 = 150; getManagedTotalNumber and getUnmanagedTotalNumber return the same two
        // figures as strings.
        managedTotalData.put(Utilities.getLocalizedMessage("general_managed"), 144);
        managedTotalData.put(Utilities.getLocalizedMessage("general_not_managed"), 6);
        managedAndroidData = new HashMap<>();
        managedAndroidData.put(Utilities.getLocalizedMessage("general_managed"), 44);
        managedAndroidData.put(Utilities.getLocalizedMessage("general_not_managed"), 2);
        managedIosData = new HashMap<>();
        // Here 88 + 2 = 90, and below 12 + 3 = 15; each equals that platform's entry in
        // platformsTotalData.
        managedIosData.put(Utilities.getLocalizedMessage("general_managed"), 88);
        managedIosData.put(Utilities.getLocalizedMessage("general_not_managed"), 2);
        managedWindowsPhoneData = new HashMap<>();
        managedWindowsPhoneData.put(Utilities.getLocalizedMessage("general_managed"), 12);
        managedWindowsPhoneData.put(Utilities.getLocalizedMessage("general_not_managed"), 3);

        managedWindowsDesktopData = new HashMap<>();
        managedWindowsDesktopData.put(Utilities.getLocalizedMessage("general_managed"), 14);
        managedWindowsDesktopData.put(Utilities.getLocalizedMessage("general_not_managed"), 3);

        compliantStateByString = new HashMap<>();
        compliantStateByString.put(Utilities.getLocalizedMessage("general_compliant"), true);
        compliantStateByString.put(Utilities.getLocalizedMessage("general_not_compliant"), false);
        compliantTotalData = new HashMap<>();
        // 120 + 30 = 150, the figures getCompliantTotalNumber and getNotCompliantTotalNumber
        // return. Per platform, Android 35 + 10 = 45, iOS 80 + 10 = 90 and Windows phone 5 + 10 =
        // 15 each equal the platform totals.
        compliantTotalData.put(Utilities.getLocalizedMessage("general_compliant"), 120);
        compliantTotalData.put(Utilities.getLocalizedMessage("general_not_compliant"), 30);
        compliantAndroidData = new HashMap<>();
        compliantAndroidData.put(Utilities.getLocalizedMessage("general_compliant"), 35);
        compliantAndroidData.put(Utilities.getLocalizedMessage("general_not_compliant"), 10);
        compliantIosData = new HashMap<>();
        compliantIosData.put(Utilities.getLocalizedMessage("general_compliant"), 80);
        compliantIosData.put(Utilities.getLocalizedMessage("general_not_compliant"), 10);
        compliantWindowsPhoneData = new HashMap<>();
        compliantWindowsPhoneData.put(Utilities.getLocalizedMessage("general_compliant"), 5);
        compliantWindowsPhoneData.put(Utilities.getLocalizedMessage("general_not_compliant"), 10);

        compliantWindowsDesktopData = new HashMap<>();
        compliantWindowsDesktopData.put(Utilities.getLocalizedMessage("general_compliant"), 6);
        compliantWindowsDesktopData.put(Utilities.getLocalizedMessage("general_not_compliant"), 11);

        // SSP Status Data
        sspStatusData = new HashMap<>();
        // Three status buckets. Each key is reused in sspStatusByString below, so every label read
        // from this map resolves to an SSPState.
        sspStatusData.put(Utilities.getLocalizedMessage("general_decommissioned"), 2);
        sspStatusData.put(Utilities.getLocalizedMessage("ssp_status_in_progress"), 1);
        sspStatusData.put(Utilities.getLocalizedMessage("ssp_status_failed"), 1);

        // SSP Status maps
        sspStatusByString = new HashMap<>();
        sspStatusByString.put(Utilities.getLocalizedMessage("general_decommissioned"),
                SSPState.SELFPROVISIONING_DECOMMISSIONED);
        sspStatusByString.put(Utilities.getLocalizedMessage("ssp_status_in_progress"),
                SSPState.SELFPROVISIONING_INPROGRESS);
        sspStatusByString.put(Utilities.getLocalizedMessage("ssp_status_failed"),
                SSPState.SELFPROVISIONING_FAILED);

        devicesPerGroupData = new ArrayList<>();
        // Rows are appended in a fixed order that the ArrayList preserves. "Test2" is kept as a
        // row with a zero count rather than being left out.
        devicesPerGroupData.add(new Object[]{"Executives", 12});
        devicesPerGroupData.add(new Object[]{"Support", 10});
        devicesPerGroupData.add(new Object[]{"Engineering", 20});
        devicesPerGroupData.add(new Object[]{"Sales EMEA", 40});
        devicesPerGroupData.add(new Object[]{"Sales NA", 50});
        devicesPerGroupData.add(new Object[]{"Sales APAC", 13});
        devicesPerGroupData.add(new Object[]{"Test", 3});
        devicesPerGroupData.add(new Object[]{"Test2", 0});
        devicesPerGroupData.add(new Object[]{"Test3", 1});

        // device group maps
        deviceGroupIdByString = new HashMap<>();
        // Ids 1 to 9 in the row order above; a name other than these nine has no entry.
        deviceGroupIdByString.put("Executives", 1L);
        deviceGroupIdByString.put("Support", 2L);
        deviceGroupIdByString.put("Engineering", 3L);
        deviceGroupIdByString.put("Sales EMEA", 4L);
        deviceGroupIdByString.put("Sales NA", 5L);
        deviceGroupIdByString.put("Sales APAC", 6L);
        deviceGroupIdByString.put("Test", 7L);
        deviceGroupIdByString.put("Test2", 8L);
        deviceGroupIdByString.put("Test3", 9L);

        // Compliance violation severity
        complianceViolationSeverityData = new HashMap<>();
        // Low, medium and high counts of 6, 4 and 1. The same three localized keys are the keys of
        // complianceViolationSeverityByString.
        complianceViolationSeverityData.put(Utilities.getLocalizedMessage("dashboard_widget_complianceViolationSeverityBarLow"), 6);
        complianceViolationSeverityData.put(Utilities.getLocalizedMessage("dashboard_widget_complianceViolationSeverityBarMedium"), 4);
        complianceViolationSeverityData.put(Utilities.getLocalizedMessage("dashboard_widget_complianceViolationSeverityBarHigh"), 1);

        // Compliance violation severity maps
        complianceViolationSeverityByString = new HashMap<>();
        complianceViolationSeverityByString.put(Utilities.getLocalizedMessage("dashboard_widget_complianceViolationSeverityBarLow"),
                ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_LOW);
        complianceViolationSeverityByString.put(Utilities.getLocalizedMessage("dashboard_widget_complianceViolationSeverityBarMedium"),
                ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_MEDIUM);
        complianceViolationSeverityByString.put(Utilities.getLocalizedMessage("dashboard_widget_complianceViolationSeverityBarHigh"),
                ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_HIGH);


    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getPlatformsTotalData()
     */
    @Override
    public Map<String, Number> getPlatformsTotalData() {
        // Returns the field itself, not a copy, so a caller that changes the map changes what
        // later calls see. It is null until generateData has run, and each later call to
        // generateData replaces it with a new map.
        return platformsTotalData;
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getPlatformsAndroidData()
     */
    @Override
    public Map<String, Number> getPlatformsAndroidData() {
        return platformsAndroidData;
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getPlatformsIosData()
     */
    @Override
    public Map<String, Number> getPlatformsIosData() {
        return platformsIosData;
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getPlatformsWindowsPhoneData()
     */
    @Override
    public Map<String, Number> getPlatformsWindowsPhoneData() {
        return platformsWindowsPhoneData;
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getManagedTotalData()
     */
    @Override
    public Map<String, Number> getManagedTotalData() {
        return managedTotalData;
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getManagedAndroidData()
     */
    @Override
    public Map<String, Number> getManagedAndroidData() {
        return managedAndroidData;
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getManagedIosData()
     */
    @Override
    public Map<String, Number> getManagedIosData() {
        return managedIosData;
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getManagedWindowsPhoneData()
     */
    @Override
    public Map<String, Number> getManagedWindowsPhoneData() {
        return managedWindowsPhoneData;
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getCompliantTotalData()
     */
    @Override
    public Map<String, Number> getCompliantTotalData() {
        return compliantTotalData;
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getCompliantAndroidData()
     */
    @Override
    public Map<String, Number> getCompliantAndroidData() {
        return compliantAndroidData;
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getCompliantIosData()
     */
    @Override
    public Map<String, Number> getCompliantIosData() {
        return compliantIosData;
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getCompliantWindowsPhoneData()
     */
    @Override
    public Map<String, Number> getCompliantWindowsPhoneData() {
        return compliantWindowsPhoneData;
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getDevicesPerGroupData()
     */
    @Override
    public List<Object[]> getDevicesPerGroupData() {
        // Returns the live list of two-slot rows built in generateData, null before the first
        // generation.
        return devicesPerGroupData;
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getDevicesTotalNumber()
     */
    @Override
    public String getDevicesTotalNumber() {
        // A constant string that does not depend on generateData. It equals 45 + 90 + 15 from
        // platformsTotalData.
        return "150";
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getManagedTotalNumber()
     */
    @Override
    public String getManagedTotalNumber() {
        // Equals the managed count 144 put into managedTotalData.
        return "144";
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getUnmanagedTotalNumber()
     */
    @Override
    public String getUnmanagedTotalNumber() {
        // Equals the not-managed count 6, and 144 + 6 gives the 150 devices total.
        return "6";
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getCompliantTotalNumber()
     */
    @Override
    public String getCompliantTotalNumber() {
        // Equals the compliant count 120 in compliantTotalData.
        return "120";
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getNotCompliantTotalNumber()
     */
    @Override
    public String getNotCompliantTotalNumber() {
        // Equals the not-compliant count 30, and 120 + 30 = 150.
        return "30";
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getAndroidOsVersionIdByName(java.lang.String)
     */
    @Override
    public Long getAndroidOsVersionIdByName(String versionName) {
        // The return type is the boxed Long, so a version name that is not a key gives null
        // instead of throwing. If generateData has not run, the map is null and the call throws
        // NullPointerException.
        return androidOsVersionByString.get(versionName);
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getPlatformByString(java.lang.String)
     */
    @Override
    public OsPlatform getPlatformByString(String platformName) {
        // Null for any label other than the four put in generateData.
        return platformByString.get(platformName);
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getIosOsVersionIdByName(java.lang.String)
     */
    @Override
    public long getIosOsVersionIdByName(String versionName) {
        // The map's Long is unboxed into the primitive return type. A name missing from
        // iosOsVersionByString therefore throws NullPointerException rather than returning a
        // value.
        return iosOsVersionByString.get(versionName);
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getWinphoneOsVersionIdByName(java.lang.String)
     */
    @Override
    public long getWinphoneOsVersionIdByName(String versionName) {
        // Unboxed the same way as the iOS lookup, so a name other than the three phone builds
        // throws NullPointerException.
        return winphoneOsVersionByString.get(versionName);
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getManagedStateByString(java.lang.String)
     */
    @Override
    public boolean getManagedStateByString(String stateName) {
        // Unboxes the stored Boolean. Only the two labels put in generateData give a result; any
        // other string throws NullPointerException.
        return managedStateByString.get(stateName);
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getCompliantStateByString(java.lang.String)
     */
    @Override
    public boolean getCompliantStateByString(String stateName) {
        // Same unboxing rule as getManagedStateByString, applied to the two compliance labels.
        return compliantStateByString.get(stateName);
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getDeviceGroupIdByString(java.lang.String)
     */
    @Override
    public long getDeviceGroupIdByString(String groupName) {
        // Unboxed to long, so a group name outside the nine added in generateData throws
        // NullPointerException.
        return deviceGroupIdByString.get(groupName);
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getSSPStatusData()
     */
    @Override
    public Map<String, Number> getSSPStatusData() {
        // Returns the live map of three status counts.
        return sspStatusData;
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getSSPStatusByString(java.lang.String)
     */
    @Override
    public SSPState getSSPStatusByString(String statusMsg) {
        // Null for a label that is not one of the three status labels.
        return sspStatusByString.get(statusMsg);
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getComplianceViolationSeverityData()
     */
    @Override
    public Map<String, Number> getComplianceViolationSeverityData() {
        return complianceViolationSeverityData;
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getComplianceViolationSeverityByString(java.lang.String)
     */
    @Override
    public ComplianceViolationSeverity getComplianceViolationSeverityByString(
            String severityString) {
        // Null for any string other than the three severity labels.
        return complianceViolationSeverityByString.get(severityString);
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getCompliantWindowsDesktopData()
     */
    @Override
    public Map<String, Number> getCompliantWindowsDesktopData() {
        return compliantWindowsDesktopData;
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getPlatformsWindowsDesktopData()
     */
    @Override
    public Map<String, Number> getPlatformsWindowsDesktopData() {
        return platformsWindowsDesktopData;
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getWindesktopOsVersionIdByName(java.lang.String)
     */
    @Override
    public long getWindesktopOsVersionIdByName(String versionName) {
        // Unboxed like the other primitive lookups, so a desktop build other than the three stored
        // ones throws NullPointerException.
        return windesktopOsVersionByString.get(versionName);
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataAdapter#getManagedWindowsDesktopData()
     */
    @Override
    public Map<String, Number> getManagedWindowsDesktopData() {
        return managedWindowsDesktopData;
    }

}
