/*
 * Carries a customer id, key material and separate lists of IDs for each kind of object, and is
 * handed as a whole to Messaging.sendExportMessage. It holds no logic: each setter stores the
 * given reference and each getter returns that same reference, so a caller that later changes a
 * list or byte array also changes what the message carries. A field that is never set stays null,
 * which is not the same as an empty list.
 */
package com.dalvavio.mobilecontrol.server.commons.messaging;

import java.util.List;

/**
 * This message should tell the export-gateway which objects should be exported.
 */
public class ExportMessage {

    /**
     * Boxed Long, so an unset customer reads back as null rather than 0.
     */
    private Long customerId;

    /**
     * Kept by reference, not copied, so clearing or overwriting the array after setEncryptKey also
     * changes the key this message holds.
     */
    private byte[] encryptKey;
    
    /**
     * Stored and returned by reference like encryptKey; nothing here ties the two together or
     * checks either length.
     */
    private byte[] salt;

    /**
     * Each list field from here on is its own group of IDs; the class checks for no duplicates, no
     * null entries and no overlap between groups.
     */
    private List<Long> andoidProfileIds;
    
    private List<Long> androidIotPolicyIds;
    
    private List<Long> iosProfileIds;
    
    private List<Long> macosPolicyIds;
    
    private List<Long> winphoneProfileIds;
    
    private List<Long> windesktopProfileIds;

    private List<Long> windowsIotPolicyIds;

    private List<Long> appGrouIds;

    private List<Long> deviceGroupIds;

    private List<Long> taskbundleIds;

    private List<Long> appIds;

    private List<Long> complianceCriteriaSetIds;

    private List<Long> sspTextTemplateIds;

    private List<Long> sspGroupConfigIds;

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    /**
     * Returns the stored array itself; a caller that must not disturb the message has to copy it
     * before changing it.
     */
    public byte[] getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(byte[] encryptKey) {
        this.encryptKey = encryptKey;
    }

    public byte[] getSalt() {
        return salt;
    }

    public void setSalt(byte[] salt) {
        this.salt = salt;
    }

    public List<Long> getAndoidProfileIds() {
        return andoidProfileIds;
    }

    public void setAndoidProfileIds(List<Long> andoidProfileIds) {
        this.andoidProfileIds = andoidProfileIds;
    }

    public List<Long> getAndroidIotPolicyIds() {
        return androidIotPolicyIds;
    }

    public void setAndroidIotPolicyIds(List<Long> androidIotPolicyIds) { this.androidIotPolicyIds = androidIotPolicyIds; }

    public List<Long> getIosProfileIds() {
        return iosProfileIds;
    }

    public void setIosProfileIds(List<Long> iosProfileIds) {
        this.iosProfileIds = iosProfileIds;
    }

    public List<Long> getMacosPolicyIds() {
        return macosPolicyIds;
    }

    public void setMacosPolicyIds(List<Long> macosPolicyIds) {
        this.macosPolicyIds = macosPolicyIds;
    }

    public List<Long> getWinphoneProfileIds() {
        return winphoneProfileIds;
    }

    public void setWinphoneProfileIds(List<Long> winphoneProfileIds) {
        this.winphoneProfileIds = winphoneProfileIds;
    }

    public List<Long> getWindesktopProfileIds() {
        return windesktopProfileIds;
    }

    public void setWindesktopProfileIds(List<Long> windesktopProfileIds) {
        this.windesktopProfileIds = windesktopProfileIds;
    }

    public List<Long> getWindowsIotPolicyIds() { return windowsIotPolicyIds; }

    public void setWindowsIotPolicyIds(List<Long> windowsIotPolicyIds) { this.windowsIotPolicyIds = windowsIotPolicyIds; }

    public List<Long> getAppGrouIds() { return appGrouIds; }

    public void setAppGrouIds(List<Long> appGrouIds) { this.appGrouIds = appGrouIds; }
    public List<Long> getDeviceGroupIds() {
        return deviceGroupIds;
    }

    public void setDeviceGroupIds(List<Long> deviceGroupIds) {
        this.deviceGroupIds = deviceGroupIds;
    }

    public List<Long> getTaskbundleIds() {
        return taskbundleIds;
    }

    public void setTaskbundleIds(List<Long> taskbundleIds) {
        this.taskbundleIds = taskbundleIds;
    }

    public List<Long> getAppIds() {
        return appIds;
    }

    public void setAppIds(List<Long> appIds) {
        this.appIds = appIds;
    }

    public List<Long> getComplianceCriteriaSetIds() {
        return complianceCriteriaSetIds;
    }

    public void setComplianceCriteriaSetIds(List<Long> complianceCriteriaSetIds) {
        this.complianceCriteriaSetIds = complianceCriteriaSetIds;
    }

    public List<Long> getSspTextTemplateIds() {
        return sspTextTemplateIds;
    }

    public void setSspTextTemplateIds(List<Long> sspTextTemplateIds) {
        this.sspTextTemplateIds = sspTextTemplateIds;
    }

    public List<Long> getSspGroupConfigIds() {
        return sspGroupConfigIds;
    }

    public void setSspGroupConfigIds(List<Long> sspGroupConfigIds) {
        this.sspGroupConfigIds = sspGroupConfigIds;
    }
}
