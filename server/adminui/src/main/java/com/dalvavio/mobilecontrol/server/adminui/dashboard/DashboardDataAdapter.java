package com.dalvavio.mobilecontrol.server.adminui.dashboard;

import com.dalvavio.mobilecontrol.server.device.ComplianceViolationSeverity;
import com.dalvavio.mobilecontrol.server.device.SSPState;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Extends Serializable, so every implementation and all of its fields must be serializable.
 */
public interface DashboardDataAdapter extends Serializable {

    // constants
    String SUMMED_UP_REST = "[summed up rest]";


    /**
     * Generate the data required for each of the diagrams. Call this before fetching data.
     */
    void generateData();


    // ====================================================
    // Diagram data - ssp/compliance-agnostic


    /**
     * Get the number of devices per platform. The platform is given by its name, as a String.
     *
     * @return Map containing the platform identifier as key and the number of devices for a platform as value
     */
    public Map<String, Number> getPlatformsTotalData();

    public OsPlatform getPlatformByString(String platformName);


    // ====================================================
    // Diagram data - ssp-agnostic


    /**
     * Get the number of devices for each Android OS version.
     *
     * @return Map containing an identifier for each version as key and the number of devices for a platform
     * as value
     */
    public Map<String, Number> getPlatformsAndroidData();

    /**
     * Android returns a boxed Long, so only this lookup can return null. The other version lookups
     * return a primitive long.
     */
    public Long getAndroidOsVersionIdByName(String versionName);

    public Map<String, Number> getPlatformsIosData();

    public long getIosOsVersionIdByName(String versionName);

    public Map<String, Number> getPlatformsWindowsPhoneData();

    public long getWinphoneOsVersionIdByName(String versionName);

    public Map<String, Number> getPlatformsWindowsDesktopData();

    public long getWindesktopOsVersionIdByName(String versionName);

    /**
     * Converts a chart label back to a state. Callers should pass names produced by the matching
     * data method.
     */
    public boolean getManagedStateByString(String stateName);

    public Map<String, Number> getManagedTotalData();

    public boolean getCompliantStateByString(String stateName);


    // ====================================================
    // Diagram data - ssp-specific


    /**
     * Get the number of managed Android devices.
     *
     * @return Map containing an identifier as key and the number of managed devices as value
     */
    public Map<String, Number> getManagedAndroidData();

    public Map<String, Number> getManagedIosData();

    public Map<String, Number> getManagedWindowsPhoneData();

    public Map<String, Number> getManagedWindowsDesktopData();

    public Map<String, Number> getCompliantTotalData();

    public Map<String, Number> getCompliantAndroidData();

    public Map<String, Number> getCompliantIosData();

    public Map<String, Number> getCompliantWindowsPhoneData();

    public Map<String, Number> getCompliantWindowsDesktopData();

    public long getDeviceGroupIdByString(String groupName);

    public List<Object[]> getDevicesPerGroupData();


    // ====================================================
    // Counters


    /**
     * Devices table stats
     *
     * @return the total number of devices as a String
     */
    public String getDevicesTotalNumber();

    /**
     * Like getDevicesTotalNumber, these counters are returned as Strings ready for display, not as
     * numbers.
     */
    public String getManagedTotalNumber();

    public String getUnmanagedTotalNumber();

    public String getCompliantTotalNumber();

    public String getNotCompliantTotalNumber();


    // ====================================================
    // SSP Validation stuff


    public Map<String, Number> getSSPStatusData();

    /**
     * @param  statusName  the name of status to be retrieved
     *
     * @return the corresponding SSPState
     *
     */
    public SSPState getSSPStatusByString(String statusName);


    // ====================================================
    // Compliance Violation Severity


    public Map<String, Number> getComplianceViolationSeverityData();

    public ComplianceViolationSeverity getComplianceViolationSeverityByString(String severityName);

}
