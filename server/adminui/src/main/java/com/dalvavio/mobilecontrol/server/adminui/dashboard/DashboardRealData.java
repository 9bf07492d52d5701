/*
 * Builds, for one customer, the counts behind the admin dashboard charts, plus the reverse lookups
 * that turn a clicked chart label back into a platform, OS version id, state, severity or device
 * group id. The constructor only stores the customer id and grabber and loads the localized
 * labels. generateData then queries the grabber and fills every chart map, total and lookup map in
 * one pass. The getters only read those fields, so generateData must run first: before that, map
 * getters return null, number getters return the text "null" and lookups throw
 * NullPointerException. Chart keys and lookup keys are the same localized labels, so the labels
 * within one chart must be distinct for the reverse lookups to work.
 */
package com.dalvavio.mobilecontrol.server.adminui.dashboard;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataGrabber;
import com.dalvavio.mobilecontrol.server.device.ComplianceViolationSeverity;
import com.dalvavio.mobilecontrol.server.device.SSPState;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A class that provides real data from the mobilecontrol backend for the
 * dashboard charts.
 */
public class DashboardRealData implements DashboardDataAdapter {

    private static final long serialVersionUID = -2655120758539316871L;

    /**
     * Source of every count and of the OS and device group lists; each generateData call queries
     * it again rather than reusing earlier results.
     */
    private DashboardDataGrabber dataGrabber;

    /**
     * Passed to most grabber calls; the OS lists from osByPlatform and the per-group counts from
     * countByDeviceGroup are fetched without it.
     */
    private Long customerId;

    // Real Data
    private Map<String, Number> platformsTotalData;
    /**
     * Per-platform version charts that map an OS version string to a device count; as TreeMaps
     * they iterate in key text order, and the unknown version sits under the localized unknown
     * label.
     */
    private Map<String, Number> platformsAndroidData;
    private Map<String, Number> platformsIosData;
    private Map<String, Number> platformsWindowsPhoneData;
    private Map<String, Number> platformsWindowsDesktopData;
    /**
     * Two-entry charts keyed by the managed or compliant labels; these are HashMaps, so their
     * iteration order is not fixed.
     */
    private Map<String, Number> managedTotalData;
    private Map<String, Number> managedAndroidData;
    private Map<String, Number> managedIosData;
    private Map<String, Number> managedWindowsPhoneData;
    private Map<String, Number> managedWindowsDesktopData;
    private Map<String, Number> compliantTotalData;
    private Map<String, Number> compliantAndroidData;
    private Map<String, Number> compliantIosData;
    private Map<String, Number> compliantWindowsPhoneData;
    private Map<String, Number> compliantWindowsDesktopData;
    /**
     * Three entries (decommissioned, failed, in progress), keyed by localized labels and sorted by
     * label text.
     */
    private Map<String, Number> sspStatusData;

    /**
     * Rows of {display name as String, device count as Long}, in the order left by the sorting and
     * trimming in generateData.
     */
    private List<Object[]> devicesPerGroupData;
    private Map<String, Number> complianceViolationSeverityData;

	// Mapping data
    private Map<String, OsPlatform> platformByString;
    /**
     * Reverse lookups from chart labels to the values the grabber works with; each is filled next
     * to its chart in generateData so the keys match.
     */
    private Map<String, Long> androidOsVersionByString;
    private Map<String, Long> iosOsVersionByString;
    private Map<String, Long> winphoneOsVersionByString;
    private Map<String, Long> windesktopOsVersionByString;
    private Map<String, Boolean> managedStateByString;
    private Map<String, Boolean> compliantStateByString;
    /**
     * Keyed by the shortened display name, not the full group name; the summed rest row has no
     * entry.
     */
    private Map<String, Long> deviceGroupIdByString;
    private Map<String, SSPState> sspStatusByString;
    private Map<String, ComplianceViolationSeverity> complianceViolationSeverityByString;


    /**
     * Totals kept as Number and turned into text only by the getters.
     */
    private Number devicesTotalNumber;
    private Number managedTotalNumber;
    private Number unmanagedTotalNumber;
    private Number compliantTotalNumber;
    private Number notCompliantTotalNumber;

    /**
     * Labels resolved once in the constructor; generateData reuses them, so chart keys and lookup
     * keys are the same strings.
     */
    protected String general_tblhdr_android_short;
    protected String general_tblhdr_ios_short;
    protected String general_tblhdr_windowsMobile_short;
    protected String general_tblhdr_windowsDesktop_short;
    protected String general_operatingSystemVersionUnknown;
    protected String general_managed;
    protected String general_not_managed;
    protected String general_compliant;
    protected String general_not_compliant;
    protected String general_decommissioned;
    protected String ssp_status_not_configured;
    protected String ssp_status_in_progress;
    protected String ssp_status_failed;
    protected String compliance_violation_severity_low;
    protected String compliance_violation_severity_medium;
    protected String compliance_violation_severity_high;

    /**
     * Constructor for the DashbardRealData class.
     *
     * @param customerId The customer id to pull data for.
     * @param dataGrabber The grabber to get data from.
     */
    public DashboardRealData(final Long customerId, final DashboardDataGrabber dataGrabber) {
        this.customerId = customerId;
        this.dataGrabber = dataGrabber;

		// set up UI strings
        this.general_tblhdr_android_short = Utilities.getLocalizedMessage("general_tblhdr_android_short");
        this.general_tblhdr_ios_short = Utilities.getLocalizedMessage("general_tblhdr_ios_short");
        this.general_tblhdr_windowsMobile_short = Utilities.getLocalizedMessage("general_tblhdr_windowsMobile_short");
        this.general_tblhdr_windowsDesktop_short = Utilities.getLocalizedMessage("general_tblhdr_windowsDesktop_short");
        this.general_operatingSystemVersionUnknown = Utilities.getLocalizedMessage("general_operatingSystemVersionUnknown");
        this.general_managed = Utilities.getLocalizedMessage("general_managed");
        this.general_not_managed = Utilities.getLocalizedMessage("general_not_managed");
        this.general_compliant = Utilities.getLocalizedMessage("general_compliant");
        this.general_not_compliant = Utilities.getLocalizedMessage("general_not_compliant");
        this.general_decommissioned = Utilities.getLocalizedMessage("general_decommissioned");
        this.compliance_violation_severity_low = Utilities.getLocalizedMessage("dashboard_widget_complianceViolationSeverityBarLow");
        this.compliance_violation_severity_medium = Utilities.getLocalizedMessage("dashboard_widget_complianceViolationSeverityBarMedium");
        this.compliance_violation_severity_high = Utilities.getLocalizedMessage("dashboard_widget_complianceViolationSeverityBarHigh");
        this.ssp_status_in_progress = Utilities.getLocalizedMessage("ssp_status_in_progress");
        this.ssp_status_failed = Utilities.getLocalizedMessage("ssp_status_failed");
    }

    /**
     * This method adds up all the data that will be use for the dashboard charts.
     */
    @Override
    public void generateData() {

        // Each total is its own grabber query; nothing here checks that managed plus unmanaged, or
        // compliant plus not compliant, adds up to the device total.
        devicesTotalNumber = dataGrabber.countDevices(customerId);
        managedTotalNumber = dataGrabber.countDevicesByManagedState(customerId, true);
        unmanagedTotalNumber = dataGrabber.countDevicesByManagedState(customerId, false);
        compliantTotalNumber = dataGrabber.countDevicesByCompliantState(customerId, true);
        notCompliantTotalNumber = dataGrabber.countDevicesByCompliantState(customerId, false);

        ////////////////////////
        // Data for the "platforms total" chart.
        platformsTotalData = new TreeMap<String, Number>();
        // The TreeMap orders slices by label text, so the order follows the localized names and
        // not the enum order; if two labels were equal, the later put would replace the earlier
        // count.
        platformsTotalData.put(this.general_tblhdr_android_short, dataGrabber.countDevicesByPlatform(customerId, OsPlatform.android));
        platformsTotalData.put(this.general_tblhdr_ios_short, dataGrabber.countDevicesByPlatform(customerId, OsPlatform.ios));
        platformsTotalData.put(this.general_tblhdr_windowsMobile_short, dataGrabber.countDevicesByPlatform(customerId, OsPlatform.windowsphone));
        platformsTotalData.put(this.general_tblhdr_windowsDesktop_short, dataGrabber.countDevicesByPlatform(customerId, OsPlatform.windowsdesktop));

        // map to revert the translated platform names
        this.platformByString = new HashMap<String, OsPlatform>();
        // Same labels as the chart above, so a clicked slice label resolves back to its platform.
        platformByString.put(this.general_tblhdr_android_short, OsPlatform.android);
        platformByString.put(this.general_tblhdr_ios_short, OsPlatform.ios);
        platformByString.put(this.general_tblhdr_windowsMobile_short, OsPlatform.windowsphone);
        platformByString.put(this.general_tblhdr_windowsDesktop_short, OsPlatform.windowsdesktop);

        ////////////////////////
        //// Android Data
        this.platformsAndroidData = new TreeMap<String, Number>();
        this.androidOsVersionByString = new HashMap<String, Long>(); // map to revert the translated version names
        // the unknown version is always listed, with 0 unless an OS with version "---" exists
        this.platformsAndroidData.put(this.general_operatingSystemVersionUnknown, 0);
        // Each OS of the platform gets one entry keyed by its version string, at one countByOs
        // query per OS; a version string seen twice replaces the earlier count and id.
        for (Os os : dataGrabber.osByPlatform(OsPlatform.android)) {
            // Version "---" replaces the 0 placeholder under the unknown label; if no such OS
            // exists, the label keeps 0 but has no id in androidOsVersionByString.
            if (os.getVersion().equals("---")) {
                this.platformsAndroidData.put(this.general_operatingSystemVersionUnknown, dataGrabber.countByOs(customerId, os));
                this.androidOsVersionByString.put(this.general_operatingSystemVersionUnknown, os.getOsId());
            } else {
                this.platformsAndroidData.put(os.getVersion(), dataGrabber.countByOs(customerId, os));
                this.androidOsVersionByString.put(os.getVersion(), os.getOsId());
            }
        }

        ////////////////////////
        //// iOS Data
        this.platformsIosData = new TreeMap<String, Number>();
        this.iosOsVersionByString = new HashMap<String, Long>();
        // Same pattern as Android, but the iOS lookup getter returns a primitive long, so looking
        // up the unknown label when no "---" iOS OS exists throws NullPointerException.
        this.platformsIosData.put(this.general_operatingSystemVersionUnknown, 0);
        for (Os os : dataGrabber.osByPlatform(OsPlatform.ios)) {
            if (os.getVersion().equals("---")) {
                this.platformsIosData.put(this.general_operatingSystemVersionUnknown, dataGrabber.countByOs(customerId, os));
                this.iosOsVersionByString.put(this.general_operatingSystemVersionUnknown, os.getOsId());
            } else {
                this.platformsIosData.put(os.getVersion(), dataGrabber.countByOs(customerId, os));
                this.iosOsVersionByString.put(os.getVersion(), os.getOsId());
            }
        }

        ////////////////////////
        //// Windows Phone Data
        this.platformsWindowsPhoneData = new TreeMap<String, Number>();
        // Same pattern for Windows Phone, with the same long unboxing on lookup.
        this.winphoneOsVersionByString = new HashMap<String, Long>();
        this.platformsWindowsPhoneData.put(this.general_operatingSystemVersionUnknown, 0);
        for (Os os : dataGrabber.osByPlatform(OsPlatform.windowsphone)) {
            if (os.getVersion().equals("---")) {
                this.platformsWindowsPhoneData.put(this.general_operatingSystemVersionUnknown, dataGrabber.countByOs(customerId, os));
                this.winphoneOsVersionByString.put(this.general_operatingSystemVersionUnknown, os.getOsId());
            } else {
                this.platformsWindowsPhoneData.put(os.getVersion(), dataGrabber.countByOs(customerId, os));
                this.winphoneOsVersionByString.put(os.getVersion(), os.getOsId());
            }
        }

        ////////////////////////
        //// Windows Desktop Data
        this.platformsWindowsDesktopData = new TreeMap<String, Number>();
        // Same pattern for Windows Desktop, with the same long unboxing on lookup.
        this.windesktopOsVersionByString = new HashMap<String, Long>();
        this.platformsWindowsDesktopData.put(this.general_operatingSystemVersionUnknown, 0);
        for (Os os : dataGrabber.osByPlatform(OsPlatform.windowsdesktop)) {
            if (os.getVersion().equals("---")) {
                this.platformsWindowsDesktopData.put(this.general_operatingSystemVersionUnknown, dataGrabber.countByOs(customerId, os));
                this.windesktopOsVersionByString.put(this.general_operatingSystemVersionUnknown, os.getOsId());
            } else {
                this.platformsWindowsDesktopData.put(os.getVersion(), dataGrabber.countByOs(customerId, os));
                this.windesktopOsVersionByString.put(os.getVersion(), os.getOsId());
            }
        }


        ////////////////////////
        // SSP Data
        this.sspStatusData = new TreeMap<String, Number>();
        // countDevicesBySspState takes the state before the customer id, unlike the platform
        // counts; only these three states are charted or can be mapped back.
        this.sspStatusData.put(this.general_decommissioned, dataGrabber.countDevicesBySspState(SSPState.SELFPROVISIONING_DECOMMISSIONED, customerId));
        this.sspStatusData.put(this.ssp_status_failed, dataGrabber.countDevicesBySspState(SSPState.SELFPROVISIONING_FAILED, customerId));
        this.sspStatusData.put(this.ssp_status_in_progress, dataGrabber.countDevicesBySspState(SSPState.SELFPROVISIONING_INPROGRESS, customerId));
        // Keys match the three chart labels above, so each SSP bar maps back to its state.
        this.sspStatusByString = new HashMap<String, SSPState>();
        this.sspStatusByString.put(this.general_decommissioned, SSPState.SELFPROVISIONING_DECOMMISSIONED);
        this.sspStatusByString.put(this.ssp_status_in_progress, SSPState.SELFPROVISIONING_INPROGRESS);
        this.sspStatusByString.put(this.ssp_status_failed, SSPState.SELFPROVISIONING_FAILED);


        ////////////////////////
        // Data for the "managed/unmanaged" chart
        this.managedStateByString = new HashMap<String, Boolean>();
        // Maps the two labels back to the boolean that the managed-state queries take.
        this.managedStateByString.put(this.general_managed, true);
        this.managedStateByString.put(this.general_not_managed, false);

        // Data for the "managed/unmanaged total" chart
        this.managedTotalData = new HashMap<String, Number>();
        // Reuses the totals fetched at the start instead of querying again.
        this.managedTotalData.put(this.general_managed, this.managedTotalNumber);
        this.managedTotalData.put(this.general_not_managed, this.unmanagedTotalNumber);

        // Data for the "managed/unmanaged android" chart
        this.managedAndroidData = new HashMap<String, Number>();
        // Each platform chart costs two queries, one for each managed state.
        this.managedAndroidData.put(this.general_managed, dataGrabber.countDevicesByPlatformAndManagedState(customerId, OsPlatform.android, true));
        this.managedAndroidData.put(this.general_not_managed, dataGrabber.countDevicesByPlatformAndManagedState(customerId, OsPlatform.android, false));

        // Data for the "managed/unmanaged ios" chart
        this.managedIosData = new HashMap<String, Number>();
        this.managedIosData.put(this.general_managed, dataGrabber.countDevicesByPlatformAndManagedState(customerId, OsPlatform.ios, true));
        this.managedIosData.put(this.general_not_managed, dataGrabber.countDevicesByPlatformAndManagedState(customerId, OsPlatform.ios, false));

        // Data for the "managed/unmanaged winphone" chart
        this.managedWindowsPhoneData = new HashMap<String, Number>();
        this.managedWindowsPhoneData.put(this.general_managed, dataGrabber.countDevicesByPlatformAndManagedState(customerId, OsPlatform.windowsphone, true));
        this.managedWindowsPhoneData.put(this.general_not_managed, dataGrabber.countDevicesByPlatformAndManagedState(customerId, OsPlatform.windowsphone, false));

        // Data for the "managed/unmanaged windesktop" chart
        this.managedWindowsDesktopData = new HashMap<String, Number>();
        this.managedWindowsDesktopData.put(this.general_managed, dataGrabber.countDevicesByPlatformAndManagedState(customerId, OsPlatform.windowsdesktop, true));
        this.managedWindowsDesktopData.put(this.general_not_managed, dataGrabber.countDevicesByPlatformAndManagedState(customerId, OsPlatform.windowsdesktop, false));


        ////////////////////////
        // Data for the compliant/noncompliant chart
        this.compliantStateByString = new HashMap<String, Boolean>();
        // Maps the two labels back to the boolean that the compliant-state queries take.
        this.compliantStateByString.put(this.general_compliant, true);
        this.compliantStateByString.put(this.general_not_compliant, false);

        // Data for the compliant/noncompliant total chart
        this.compliantTotalData = new HashMap<String, Number>();
        // Reuses the compliant totals fetched at the start.
        this.compliantTotalData.put(this.general_compliant, this.compliantTotalNumber);
        this.compliantTotalData.put(this.general_not_compliant, this.notCompliantTotalNumber);

        // Data for the compliant/noncompliant android chart
        this.compliantAndroidData = new HashMap<String, Number>();
        // Each platform chart costs two queries, one for each compliant state.
        this.compliantAndroidData.put(this.general_compliant, dataGrabber.countDevicesByPlatformAndCompliantState(customerId, OsPlatform.android, true));
        this.compliantAndroidData.put(this.general_not_compliant, dataGrabber.countDevicesByPlatformAndCompliantState(customerId, OsPlatform.android, false));

        // Data for the compliant/noncompliant ios chart
        this.compliantIosData = new HashMap<String, Number>();
        this.compliantIosData.put(this.general_compliant, dataGrabber.countDevicesByPlatformAndCompliantState(customerId, OsPlatform.ios, true));
        this.compliantIosData.put(this.general_not_compliant, dataGrabber.countDevicesByPlatformAndCompliantState(customerId, OsPlatform.ios, false));

        // Data for the compliant/noncompliant Windows Phone chart
        this.compliantWindowsPhoneData = new HashMap<String, Number>();
        this.compliantWindowsPhoneData.put(this.general_compliant, dataGrabber.countDevicesByPlatformAndCompliantState(customerId, OsPlatform.windowsphone, true));
        this.compliantWindowsPhoneData.put(this.general_not_compliant, dataGrabber.countDevicesByPlatformAndCompliantState(customerId, OsPlatform.windowsphone, false));

        // Data for the compliant/noncompliant Windows Desktop chart
        this.compliantWindowsDesktopData = new HashMap<String, Number>();
        this.compliantWindowsDesktopData.put(this.general_compliant, dataGrabber.countDevicesByPlatformAndCompliantState(customerId, OsPlatform.windowsdesktop, true));
        this.compliantWindowsDesktopData.put(this.general_not_compliant, dataGrabber.countDevicesByPlatformAndCompliantState(customerId, OsPlatform.windowsdesktop, false));


        ////////////////////////
        // Data for the "devices per group" chart
        this.devicesPerGroupData = new ArrayList<Object[]>();
        this.deviceGroupIdByString = new HashMap<String, Long>();
        // Names longer than 12 characters are cut to 12 and get an ellipsis character, plus one
        // more for each earlier group whose shortened name would otherwise be the same. For
        // example, a 15-character name is shown as its first 12 characters plus "…", which is 13
        // characters. The shortened name is also the key for getDeviceGroupIdByString.
        String tempName = "";
        // Groups are visited in the order the grabber returns them, and that order decides which
        // of two clashing groups gets the extra ellipsis.
        for (DeviceGroup deviceGroup : dataGrabber.deviceGroupsOfCustomer(customerId)) {
            // Example: "Headquarters-North" and then "Headquarters-South" share the 12-character
            // prefix "Headquarters", so the first becomes "Headquarters…" and the second
            // "Headquarters……".
            if (deviceGroup.getName().length() > 12) {
                tempName = deviceGroup.getName().substring(0, 12) + "\u2026";
                while (this.deviceGroupIdByString.containsKey(tempName)) {
                    tempName = tempName + "\u2026";
                }
            } else {
                // Names of 12 characters or fewer are used unchanged and are not checked against
                // earlier keys.
                tempName = deviceGroup.getName();
            }
            // The count must be a Long, because the comparator and the rest sum below cast it to
            // Long.
            this.devicesPerGroupData.add(new Object[]{tempName, dataGrabber.countByDeviceGroup(deviceGroup)});
            this.deviceGroupIdByString.put(tempName, deviceGroup.getDeviceGroupId());
        }

        // Sorts ascending and is then reversed, so the list runs largest first while trimming.
        Collections.sort(this.devicesPerGroupData, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] o1, Object[] o2) {
                int result;
                // Primary key is the count, ascending; equal counts fall through to the name
                // comparison.
                result = ((Long) o1[1]).compareTo((Long) o2[1]);
                if (result != 0) {
                    return result;
                }
                // Arguments are swapped, so equal counts sort by name in reverse order, which
                // becomes A to Z after the reverse below.
                return ((String) o2[0]).compareTo((String) o1[0]);
            }
        });
        // Example: A=5, B=5, C=9 sorts to (B,5),(A,5),(C,9) and reverses to (C,9),(A,5),(B,5),
        // largest first with ties by name.
        Collections.reverse(this.devicesPerGroupData);

        // keep the 11 largest groups and sum up the remaining ones into a single entry
        Long rest = 0L;
        // Trimming starts only above 12 rows, so exactly 12 groups are all shown; with 15 groups
        // the 4 smallest are summed and 11 remain, plus the rest row, giving 12.
        if (this.devicesPerGroupData.size() > 12) {
            while (this.devicesPerGroupData.size() > 11) {
                // The list is largest first here, so removing from the tail always takes the
                // smallest remaining count.
                rest = rest + (Long) this.devicesPerGroupData.get(this.devicesPerGroupData.size() - 1)[1];
                this.devicesPerGroupData.remove(this.devicesPerGroupData.size() - 1);
            }
            // The rest row has a fixed English name, and there is no entry for it in
            // deviceGroupIdByString.
            this.devicesPerGroupData.add(new Object[]{"[summed up rest]", rest});
        }
        // The final reverse leaves counts ascending, with the rest row (if any) first;
        // getDevicesPerGroupData returns this order.
        Collections.reverse(this.devicesPerGroupData);

        ////////////////////////
        // Data for the "compliance violation severity" chart
        this.complianceViolationSeverityData = new HashMap<String, Number>();
        // Severity bars use the dashboard widget labels; the grabber takes the severity before the
        // customer id.
        this.complianceViolationSeverityData.put(this.compliance_violation_severity_low, dataGrabber.
                countDevicesByComplianceViolationSeverity(ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_LOW,
                        customerId));
        this.complianceViolationSeverityData.put(this.compliance_violation_severity_medium, dataGrabber.
                countDevicesByComplianceViolationSeverity(ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_MEDIUM,
                        customerId));
        this.complianceViolationSeverityData.put(this.compliance_violation_severity_high, dataGrabber.
                countDevicesByComplianceViolationSeverity(ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_HIGH,
                        customerId));
        // map to revert the translated names
        this.complianceViolationSeverityByString = new HashMap<String, ComplianceViolationSeverity>();
        // Same labels as the severity chart keys, so a clicked bar maps back to its severity.
        this.complianceViolationSeverityByString.put(this.compliance_violation_severity_low,
                ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_LOW);
        this.complianceViolationSeverityByString.put(this.compliance_violation_severity_medium,
                ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_MEDIUM);
        this.complianceViolationSeverityByString.put(this.compliance_violation_severity_high,
                ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_HIGH);
    }

    @Override
    public Map<String, Number> getPlatformsTotalData() {
        // Returns the map built by generateData as it is, not a copy; it is null until
        // generateData runs and is replaced on each later run.
        return this.platformsTotalData;
    }

    @Override
    public Map<String, Number> getPlatformsAndroidData() {
        // Includes the unknown-version entry even when its count is 0.
        return this.platformsAndroidData;
    }

    @Override
    public Map<String, Number> getPlatformsIosData() {
        return this.platformsIosData;
    }

    @Override
    public Map<String, Number> getPlatformsWindowsPhoneData() {
        return this.platformsWindowsPhoneData;
    }

    @Override
    public Map<String, Number> getManagedTotalData() {
        // Holds the same numbers as getManagedTotalNumber and getUnmanagedTotalNumber, but as
        // chart values.
        return this.managedTotalData;
    }

    @Override
    public Map<String, Number> getManagedAndroidData() {
        return this.managedAndroidData;
    }

    @Override
    public Map<String, Number> getManagedIosData() {
        return this.managedIosData;
    }

    @Override
    public Map<String, Number> getManagedWindowsPhoneData() {
        return this.managedWindowsPhoneData;
    }

    @Override
    public Map<String, Number> getCompliantTotalData() {
        return this.compliantTotalData;
    }

    @Override
    public Map<String, Number> getCompliantAndroidData() {
        return this.compliantAndroidData;
    }

    @Override
    public Map<String, Number> getCompliantIosData() {
        return this.compliantIosData;
    }

    @Override
    public Map<String, Number> getCompliantWindowsPhoneData() {
        return this.compliantWindowsPhoneData;
    }

    @Override
    public Map<String, Number> getCompliantWindowsDesktopData() {
        return this.compliantWindowsDesktopData;
    }

    @Override
    public List<Object[]> getDevicesPerGroupData() {
        // Ascending by count with the rest row first when present; keys are shortened names for
        // getDeviceGroupIdByString.
        return this.devicesPerGroupData;
    }

    @Override
    public String getDevicesTotalNumber() {
        // The field is a Number, so the String.valueOf(Object) overload is used, and a total not
        // yet fetched becomes "null" instead of throwing.
        return String.valueOf(this.devicesTotalNumber);
    }

    @Override
    public String getManagedTotalNumber() {
        return String.valueOf(this.managedTotalNumber);
    }

    @Override
    public String getUnmanagedTotalNumber() {
        return String.valueOf(this.unmanagedTotalNumber);
    }

    @Override
    public String getCompliantTotalNumber() {
        return String.valueOf(this.compliantTotalNumber);
    }

    @Override
    public String getNotCompliantTotalNumber() {
        return String.valueOf(this.notCompliantTotalNumber);
    }

    @Override
    public Long getAndroidOsVersionIdByName(String name) {
        // Returns a nullable Long, so a label without an id, such as the unknown label when no
        // "---" Android OS exists, gives null.
        return this.androidOsVersionByString.get(name);
    }

    @Override
    public OsPlatform getPlatformByString(String name) {
        // Null for any text other than the four platform labels.
        return this.platformByString.get(name);
    }

    @Override
    public long getIosOsVersionIdByName(String name) {
        // Unboxing to long makes an unknown name throw NullPointerException instead of returning
        // null.
        return this.iosOsVersionByString.get(name);
    }

    @Override
    public long getWinphoneOsVersionIdByName(String name) {
        // Unboxing to long makes an unknown name throw NullPointerException.
        return this.winphoneOsVersionByString.get(name);
    }

    @Override
    public boolean getManagedStateByString(String managedState) {
        // Only the managed and not-managed labels are valid; any other text throws
        // NullPointerException on Boolean unboxing.
        return this.managedStateByString.get(managedState);
    }

    @Override
    public boolean getCompliantStateByString(String compliantState) {
        // Only the compliant and not-compliant labels are valid; any other text throws
        // NullPointerException on unboxing.
        return this.compliantStateByString.get(compliantState);
    }

    @Override
    public long getDeviceGroupIdByString(String deviceGroup) {
        // Expects the shortened display name from devicesPerGroupData; the rest row, or a full
        // name longer than 12 characters, throws NullPointerException on unboxing.
        return this.deviceGroupIdByString.get(deviceGroup);
    }


    @Override
    public Map<String, Number> getSSPStatusData() {
        return this.sspStatusData;
    }

    @Override
    public SSPState getSSPStatusByString(String stateString) {
        // Null for any label outside the three charted provisioning states.
        return this.sspStatusByString.get(stateString);
    }

    @Override
    public Map<String, Number> getComplianceViolationSeverityData() {
        return this.complianceViolationSeverityData;
    }

    @Override
    public ComplianceViolationSeverity getComplianceViolationSeverityByString(String severity) {
        // Null for any label other than the three severity labels.
        return this.complianceViolationSeverityByString.get(severity);
    }

    @Override
	public Map<String, Number> getPlatformsWindowsDesktopData() {
        // Version chart for Windows Desktop, built in the same way as the other platforms.
        return this.platformsWindowsDesktopData;
    }

    @Override
	public long getWindesktopOsVersionIdByName(final String name) {
        // Unboxing to long makes an unknown name, including the unknown label without a "---" OS,
        // throw NullPointerException.
        return this.windesktopOsVersionByString.get(name);
    }

    @Override
	public Map<String, Number> getManagedWindowsDesktopData() {
        // Two entries from two platform-and-state queries made in generateData.
        return this.managedWindowsDesktopData;
    }

}
