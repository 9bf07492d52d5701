/*
 * Jackson-mapped bean for a settings object whose JSON keys come from the @JsonProperty values.
 * Null fields are left out of the output. Any incoming key not bound to a field is passed to set
 * and kept in other, and any() writes those keys back at top level, so unmatched settings survive
 * a read and write round trip. With root wrapping enabled in the ObjectMapper, the object sits
 * under the key "sse". The two enums give the allowed values of the viewer and notification
 * settings.
 */
package com.dalvavio.mobilecontrol.server.sophoscontainer.sse;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonRootName("sse")
public class SseConfiguration {

    @JsonProperty(value = "license", required = true)
    protected String license;

    @JsonProperty(value = "activeSyncId", required = true)
    protected String activeSyncId;

    @JsonProperty(value = "userEmail", required = true)
    protected String userEmail;

    @JsonProperty(value = "deviceSerialNumber", required = true)
    protected String deviceSerialNumber;

    @JsonProperty(value = "activeSyncUser", required = true)
    protected String activeSyncUser;

    @JsonProperty(value = "activeSyncServer", required = true)
    protected String activeSyncServer;

    /**
     * The Java name differs from the JSON key: this field is read from and written to
     * "recipientCertificateEmail".
     */
    @JsonProperty(value = "recipientCertificateEmail", required = true)
    protected String supportContactEmail;

    @JsonProperty(value = "activeSyncDomain", required = false)
    protected String activeSyncDomain;

    @JsonProperty(value = "eventLocationDetection", required = false)
    protected String eventLocationDetection;

    @JsonProperty(value = "eventTitleDetection", required = false)
    protected String eventTitleDetection;

    /**
     * Enum values travel as constant names, such as SENDER_SUBJECT. Under Jackson's default
     * settings, a string that matches no constant fails deserialization.
     */
    @JsonProperty(value = "showNewEmailInNotificationCenter", required = false)
    protected ShowEmailNotificationOptions showNewEmailInNotificationCenter;

    @JsonProperty(value = "openInViewer", required = false)
    protected SseConfiguration.OpenInViewerState openInViewer;

    /**
     * Collects every key not matched by a field. It must not be null, since set puts into it
     * directly, so a null passed to the constructor or setAll breaks later unmatched keys.
     */
    protected Map<String, String> other = new HashMap<>();

    public enum OpenInViewerState {
        NONE,
        ALL
    }

    public enum ShowEmailNotificationOptions {
        DEACTIVATED,
        SENDER,
        SENDER_SUBJECT,
        SENDER_SUBJECT_PREVIEW,
        NUMBER_OF_UNREAD_EMAILS_ONLY
    }

    /**
     * The map argument is assigned, not copied, so later entries added through set also appear in
     * the caller's map.
     */
    public SseConfiguration(String license, String activeSyncId, String userEmail, String deviceSerialNumber, String activeSyncUser, String activeSyncServer, String supportContactEmail, String activeSyncDomain, String eventLocationDetection, String eventTitleDetection, OpenInViewerState openInViewer, ShowEmailNotificationOptions showNewEmailInNotificationCenter, Map<String, String> other) {
        this.license = license;
        this.activeSyncId = activeSyncId;
        this.userEmail = userEmail;
        this.deviceSerialNumber = deviceSerialNumber;
        this.activeSyncUser = activeSyncUser;
        this.activeSyncServer = activeSyncServer;
        this.supportContactEmail = supportContactEmail;
        this.activeSyncDomain = activeSyncDomain;
        this.eventLocationDetection = eventLocationDetection;
        this.eventTitleDetection = eventTitleDetection;
        this.openInViewer = openInViewer;
        this.showNewEmailInNotificationCenter = showNewEmailInNotificationCenter;
        this.other = other;
    }

    public SseConfiguration() {
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    public void setDeviceSerialNumber(String deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
    }

    public String getActiveSyncUser() {
        return activeSyncUser;
    }

    public void setActiveSyncUser(String activeSyncUser) {
        this.activeSyncUser = activeSyncUser;
    }

    public String getActiveSyncServer() {
        return activeSyncServer;
    }

    public void setActiveSyncServer(String activeSyncServer) {
        this.activeSyncServer = activeSyncServer;
    }

    public String getSupportContactEmail() {
        return supportContactEmail;
    }

    public void setSupportContactEmail(String supportContactEmail) {
        this.supportContactEmail = supportContactEmail;
    }

    public String getActiveSyncDomain() {
        return activeSyncDomain;
    }

    public void setActiveSyncDomain(String activeSyncDomain) {
        this.activeSyncDomain = activeSyncDomain;
    }

    public String getEventLocationDetection() {
        return eventLocationDetection;
    }

    public void setEventLocationDetection(String eventLocationDetection) {
        this.eventLocationDetection = eventLocationDetection;
    }

    public String getEventTitleDetection() {
        return eventTitleDetection;
    }

    public void setEventTitleDetection(String eventTitleDetection) {
        this.eventTitleDetection = eventTitleDetection;
    }

    public OpenInViewerState getOpenInViewer() {
        return openInViewer;
    }

    public void setOpenInViewer(OpenInViewerState openInViewer) {
        this.openInViewer = openInViewer;
    }

    public String getActiveSyncId() {
        return activeSyncId;
    }

    public void setActiveSyncId(String activeSyncId) {
        this.activeSyncId = activeSyncId;
    }

    public ShowEmailNotificationOptions getShowNewEmailInNotificationCenter() { return this.showNewEmailInNotificationCenter; }

    public void setShowNewEmailInNotificationCenter(ShowEmailNotificationOptions showNewEmailInNotificationCenter) {
        this.showNewEmailInNotificationCenter = showNewEmailInNotificationCenter;
    }

    /**
     * Jackson writes each entry of this map as its own top-level property beside the named fields,
     * not under a key called other.
     */
    @JsonAnyGetter
    public Map<String, String> any() {
        return other;
    }
    /**
     * Jackson calls this for each incoming key without a matching field: {"foo":"bar"} stores foo
     * mapped to bar, and a repeated key overwrites the earlier value.
     */
    @JsonAnySetter
    public void set(String name, String value) {
        other.put(name, value);
    }
    /**
     * Replaces the whole map rather than merging into it.
     */
    public void setAll(Map<String, String> other) {
        this.other = other;
    }
}
