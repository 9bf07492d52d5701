/*
 * Carries one module's usage figures inside a UsageReport: module identity (name, version, trial
 * flag), licence, device and customer counts, per-platform device counts, OS-version histograms
 * keyed by OS name, and server and database details. It is a plain bean filled through its
 * constructors and setters and read back through getters. Jackson reaches it through those getters
 * when UsageReport.toJsonString writes the report, so each getter becomes a JSON property.
 */
package com.dalvavio.mobilecontrol.server.maintenance.usagereport;

import java.io.Serializable;
import java.util.Map;

public class UsageReportModule implements Serializable {

    private static final long serialVersionUID = 3033310027160355433L;

    /**
     * Candidate values for name. Nothing in this class compares name against them, so setName and
     * the constructor accept any string.
     */
    public static final String MODULE_SMC = "SMC";
    public static final String MODULE_SMC_ADVANCED = "SMCAdv";
    public static final String MODULE_SMSEC = "SMSec";
    public static final String MODULE_SSE = "SSE";
    public static final String MODULE_SME = "SME";

    private String name;
    private String version;
    /**
     * A Boolean rather than a boolean, so it stays null when never set and the report can tell
     * unknown apart from false.
     */
    private Boolean trial;
    /**
     * A plain long with no upper or lower check, so negative values set here pass straight into
     * the report.
     */
    private long usedLicenses;
    /**
     * Has no setter: in this class only the two-argument constructor assigns it, so with the
     * no-argument constructor it starts at zero.
     */
    private long usedDevices;
    private String serverOsName;
    /**
     * serverNodes and customers are primitive longs, so unset values read as 0 rather than null,
     * unlike trial and the string fields.
     */
    private long serverNodes;
    private long customers;
    /** number of vpp customers */
    private long vppCustomers;
    /** number of sgn customers */
    private long sgnCustomers;
    /** number of customers that have baidu push activated */
    private long baiduPushCustomers;
    /** number of ios supervised devices  */
    private long supervisedDevices;
    /** android capable knox */
    private long knoxCapableDevices;
    /** devices where knox is activated */
    private long knoxActivatedDevices;
    /** number of customers with a valid knox premium contract */
    private long knoxPremiumCustomers;
    /** number of android devices */
    private long androidDevices;
    /** number of ios devices */
    private long iosDevices;
    /** number of windows phone devices */
    private long wpDevices;
    /** number of windows desktop devices */
    private long wdDevices;
    /** sum of keyring users protected by sgn */
    private long sgnKeyringUsers;
    /** statistics of android versions, mapping os name to used number of devices */
    private Map<String, Long> androidOs;
    /** statistics of ios versions, mapping os name to used number of devices */
    private Map<String, Long> iosOs;
    /** statistics of wp versions, mapping os name to used number of devices */
    private Map<String, Long> winPhoneOs;
    /** statistics of windows desktop versions, mapping os name to used number of devices */
    private Map<String, Long> winDesktopOs;
    /** product name of the connected database */
    private String databaseProductName;
    /** size of the used database schema */
    private double databaseSchemaSize;

    /**
     * Leaves every count at zero and databaseSchemaSize at 0.0. Name, version, trial,
     * serverOsName, the database product name and the four maps stay null.
     */
    public UsageReportModule() {
    }

    /**
     * Takes any Number and keeps only its longValue, so fractional input is truncated; for
     * example, a Double 3.7 becomes 3. A null usedDevices throws a NullPointerException when
     * longValue is called.
     */
    public UsageReportModule(String name, Number usedDevices) {
        this.name = name;
        this.usedDevices = usedDevices.longValue();
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Boolean getTrial() {
        return trial;
    }

    public void setTrial(Boolean trial) {
        this.trial = trial;
    }

    public long getUsedLicenses() {
        return usedLicenses;
    }

    public void setUsedLicenses(long usedLicenses) {
        this.usedLicenses = usedLicenses;
    }

    public long getUsedDevices() {
        return usedDevices;
    }

    public String getServerOsName() {
        return serverOsName;
    }

    public void setServerOsName(String serverOsName) {
        this.serverOsName = serverOsName;
    }

    public long getServerNodes() {
        return serverNodes;
    }

    public long getCustomers() {
        return customers;
    }

    public long getVppCustomers() {
        return vppCustomers;
    }

    public long getKnoxCapableDevices() {
        return knoxCapableDevices;
    }

    public long getKnoxActivatedDevices() {
        return knoxActivatedDevices;
    }

    public long getKnoxPremiumCustomers() {
        return knoxPremiumCustomers;
    }

    public String getName() {
        return name;
    }

    public void setServerNodes(long serverNodes) {
        this.serverNodes = serverNodes;
    }

    public void setCustomers(long customers) {
        this.customers = customers;
    }

    public void setVppCustomers(long vppCustomers) {
        this.vppCustomers = vppCustomers;
    }

    public long getSgnCustomers() {
        return sgnCustomers;
    }

    public void setSgnCustomers(long sgnCustomers) {
        this.sgnCustomers = sgnCustomers;
    }

    public void setKnoxCapableDevices(long knoxCapableDevices) {
        this.knoxCapableDevices = knoxCapableDevices;
    }

    public void setKnoxActivatedDevices(long knoxActivatedDevices) {
        this.knoxActivatedDevices = knoxActivatedDevices;
    }

    public void setKnoxPremiumCustomers(long knoxPremiumCustomers) {
        this.knoxPremiumCustomers = knoxPremiumCustomers;
    }

    public long getAndroidDevices() {
        return androidDevices;
    }

    public void setAndroidDevices(long androidDevices) {
        this.androidDevices = androidDevices;
    }

    public long getWpDevices() {
        return wpDevices;
    }

    public void setWpDevices(long wpDevices) {
        this.wpDevices = wpDevices;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getIosDevices() {
        return iosDevices;
    }

    public void setIosDevices(long iosDevices) {
        this.iosDevices = iosDevices;
    }

    /**
     * Returns the stored map itself, not a copy, so changes made through it show up in the module
     * and in any later report output.
     */
    public Map<String, Long> getAndroidOs() {
        return androidOs;
    }

    /**
     * Keeps the caller's map reference. Because the field is declared as the Map interface, Java
     * serialization of the module succeeds only if the assigned map is itself serializable.
     */
    public void setAndroidOs(Map<String, Long> androidOs) {
        this.androidOs = androidOs;
    }

    public Map<String, Long> getIosOs() {
        return iosOs;
    }

    public void setIosOs(Map<String, Long> iosOs) {
        this.iosOs = iosOs;
    }

    public Map<String, Long> getWinPhoneOs() {
        return winPhoneOs;
    }

    public void setWinPhoneOs(Map<String, Long> winPhoneOs) {
        this.winPhoneOs = winPhoneOs;
    }

    public String getDatabaseProductName() {
        return databaseProductName;
    }

    public void setDatabaseProductName(String databaseProductName) {
        this.databaseProductName = databaseProductName;
    }

    public double getDatabaseSchemaSize() {
        return databaseSchemaSize;
    }

    public void setDatabaseSchemaSize(double databaseSchemaSize) {
        this.databaseSchemaSize = databaseSchemaSize;
    }

    public long getBaiduPushCustomers() {
        return baiduPushCustomers;
    }

    public void setBaiduPushCustomers(long baiduPushCustomers) {
        this.baiduPushCustomers = baiduPushCustomers;
    }

    public long getSupervisedDevices() {
        return supervisedDevices;
    }

    public void setSupervisedDevices(long supervisedDevices) {
        this.supervisedDevices = supervisedDevices;
    }

    public long getSgnKeyringUsers() {
        return sgnKeyringUsers;
    }

    /**
     * The argument, named sgnSyncUsers, is stored in sgnKeyringUsers, the field that
     * getSgnKeyringUsers reads.
     */
    public void setSgnKeyringUsers(long sgnSyncUsers) {
        this.sgnKeyringUsers = sgnSyncUsers;
    }

    public long getWdDevices() {
        return wdDevices;
    }

    public void setWdDevices(long wdDevices) {
        this.wdDevices = wdDevices;
    }

    public Map<String, Long> getWinDesktopOs() {
        return winDesktopOs;
    }

    /**
     * Follows the same sharing rule as the other OS maps: the reference is stored and returned as
     * is.
     */
    public void setWinDesktopOs(Map<String, Long> winDesktopOs) {
        this.winDesktopOs = winDesktopOs;
    }
}
