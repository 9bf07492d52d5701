package com.dalvavio.mobilecontrol.server.sophoscontainer.sse;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.HashMap;
import java.util.Map;

/**
 * SSE container configuration
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonRootName("sse")
public class SseConfiguration {

    /**
     * Jackson enforces required only for creator parameters. A missing key here still deserializes
     * and leaves the field null.
     */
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
     * The JSON key is recipientCertificateEmail while the Java name is supportContactEmail. The
     * key, not the field name, sets the wire format.
     */
    @JsonProperty(value = "recipientCertificateEmail", required = true)
    protected String supportContactEmail;

    @JsonProperty(value = "activeSyncDomain", required = false)
    protected String activeSyncDomain;

    /**
     * Flags are kept as the text "true"/"false" (wrapper types keep three states). Null means not set, and under NON_NULL its key is left
     * out of the written JSON.
     */
    @JsonProperty(value = "useSafeTextFields", required = false)
    protected String useSafeTextFields;

    /**
     * The key matches the field spelling exactly. Renaming either one without the other changes
     * what is read and written.
     */
    @JsonProperty(value = "exportContactsToDevie", required = false)
    protected Boolean exportContactsToDevie;

    @JsonProperty(value = "eventLocationDetection", required = false)
    protected String eventLocationDetection;

    @JsonProperty(value = "eventTitleDetection", required = false)
    protected String eventTitleDetection;

    @JsonProperty(value = "allowImportNotTrustedKeys", required = false)
    protected Boolean allowImportNotTrustedKeys;

    @JsonProperty(value = "denyCopyCut", required = false)
    protected String denyCopyCut;

    /**
     * Written as the constant name, NONE or ALL. With default Jackson settings, any other string
     * fails deserialization.
     */
    @JsonProperty(value = "exportContactsToDevice", required = false)
    protected String exportContactsToDevice;

    @JsonProperty(value = "showNewEmailInNotificationCenter", required = false)
    protected ShowEmailNotificationOptions showNewEmailInNotificationCenter;

    /** Keys not named by a field, written beside them. */
    protected Map<String, String> other = new HashMap<>();

    @JsonProperty(value = "openInViewer", required = false)
    protected OpenInViewerState openInViewer;

    /**
     * Jackson needs this no-argument constructor to create the object before filling fields from
     * JSON. Every field starts as null.
     */
    public SseConfiguration() {
    }

    /**
     * Constructor
     *
     * @param license                the license key for the SSE
     * @param userEmail              the user email
     * @param deviceSerialNumber     the device serial number
     * @param activeSyncUser         the ActiveSync user
     * @param activeSyncServer       the ActiveSync server
     * @param supportContactEmail    the support contact email for SSE
     * @param activeSyncDomain       the ActiveSync domain
     * @param useSafeTextFields      the flag whether in SSE safe text fields shall be used
     * @param exportContactsToDevie  the flag whether SSE contacts shall be forwarded to device contacts database
     * @param eventLocationDetection the flag whether the location detection feature for SSE calendars shall be enabled
     * @param eventTitleDetection    the flag whether the title detection feature for SSE calendars shall be enabled
     * @param allowImportNotTrustedKeys the flag wether users can import public keys, received by mail from untrusted senders
     * @param denyCopyCut the flag wether copy & cut is denied
     * @param openInViewer we open attachments in viewer - (for all or none of the files)
     */
    public SseConfiguration(String license,
                            String userEmail,
                            String deviceSerialNumber,
                            String activeSyncUser,
                            String activeSyncServer,
                            String supportContactEmail,
                            String activeSyncDomain,
                            String useSafeTextFields,
                            Boolean exportContactsToDevie,
                            String eventLocationDetection, 
                            String eventTitleDetection,
                            Boolean allowImportNotTrustedKeys,
                            String denyCopyCut,
                            OpenInViewerState openInViewer) {
        // Seven String arguments come first and are told apart only by position. A swap, such as
        // supportContactEmail with activeSyncDomain, still compiles.
        this.license = license;
        this.userEmail = userEmail;
        this.deviceSerialNumber = deviceSerialNumber;
        this.activeSyncUser = activeSyncUser;
        this.activeSyncServer = activeSyncServer;
        this.supportContactEmail = supportContactEmail;
        this.activeSyncDomain = activeSyncDomain;
        this.useSafeTextFields = useSafeTextFields;
        this.exportContactsToDevie = exportContactsToDevie;
        this.eventLocationDetection = eventLocationDetection;
        this.eventTitleDetection = eventTitleDetection;
        this.allowImportNotTrustedKeys = allowImportNotTrustedKeys;
        this.denyCopyCut = denyCopyCut;
        this.openInViewer = openInViewer;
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

    public String getUseSafeTextFields() {
        return useSafeTextFields;
    }

    public void setUseSafeTextFields(String useSafeTextFields) {
        this.useSafeTextFields = useSafeTextFields;
    }

    public Boolean getExportContactsToDevie() {
        return exportContactsToDevie;
    }

    public void setExportContactsToDevie(Boolean exportContactsToDevie) {
        this.exportContactsToDevie = exportContactsToDevie;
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

    public Boolean getAllowImportNotTrustedKeys() {
        return allowImportNotTrustedKeys;
    }

    public void setAllowImportNotTrustedKeys(Boolean allowImportNotTrustedKeys) {
        this.allowImportNotTrustedKeys = allowImportNotTrustedKeys;
    }

    public String getDenyCopyCut() {
        return denyCopyCut;
    }

    public void setDenyCopyCut(String denyCopyCut) {
        this.denyCopyCut = denyCopyCut;
    }

    public OpenInViewerState getOpenInViewer() {
        return openInViewer;
    }

    public void setOpenInViewer(OpenInViewerState openInViewer) {
        this.openInViewer = openInViewer;
    }

    /**
     * Applies to every attachment or to none; there is no per-file setting.
     */
    public String getActiveSyncId() {
        return activeSyncId;
    }

    public void setActiveSyncId(String activeSyncId) {
        this.activeSyncId = activeSyncId;
    }

    public String getExportContactsToDevice() {
        return exportContactsToDevice;
    }

    public void setExportContactsToDevice(String exportContactsToDevice) {
        this.exportContactsToDevice = exportContactsToDevice;
    }

    public ShowEmailNotificationOptions getShowNewEmailInNotificationCenter() {
        return showNewEmailInNotificationCenter;
    }

    public void setShowNewEmailInNotificationCenter(ShowEmailNotificationOptions showNewEmailInNotificationCenter) {
        this.showNewEmailInNotificationCenter = showNewEmailInNotificationCenter;
    }

    /** The live map of the other keys. */
    @JsonAnyGetter
    public Map<String, String> any() {
        return other;
    }

    @JsonAnySetter
    public void set(String name, String value) {
        other.put(name, value);
    }

    /** Takes the given map (not a copy) as the other keys. */
    public void setAll(Map<String, String> other) {
        this.other = other;
    }

    public enum ShowEmailNotificationOptions {
        DEACTIVATED,
        SENDER,
        SENDER_SUBJECT,
        SENDER_SUBJECT_PREVIEW,
        NUMBER_OF_UNREAD_EMAILS_ONLY
    }

    public enum OpenInViewerState {
        NONE,
        ALL
    }
}
