/*
 * Jackson-mapped holder for the iOS variant of the SSE settings. It adds one optional
 * maximumEmailSize string to the fields it inherits from SseConfiguration. Unknown JSON keys are
 * skipped when it is read, and null fields are left out when it is written.
 */
package com.dalvavio.mobilecontrol.server.sophoscontainer.sse.ios;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvavio.mobilecontrol.server.sophoscontainer.sse.SseConfiguration;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SseConfigurationIos extends SseConfiguration {

    public SseConfigurationIos() {
    }

    /**
     * Kept as a string, so no numeric format or unit is checked here.
     */
    @JsonProperty(value = "maximumEmailSize", required = false)
    private String maximumEmailSize;

    /**
     * Fills every inherited field plus maximumEmailSize in one call. Arguments are stored as
     * given, so a null argument leaves that key out of the serialized JSON. When reading, Jackson
     * uses the no-argument constructor above.
     */
    public SseConfigurationIos(
            String license,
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
            String maximumEmailSize,
            String denyCopyCut,
            OpenInViewerState openInViewer
    ) {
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
        this.maximumEmailSize = maximumEmailSize;
        this.denyCopyCut = denyCopyCut;
        this.openInViewer = openInViewer;
    }

    public String getMaximumEmailSize() {
        return maximumEmailSize;
    }

    public void setMaximumEmailSize(String maximumEmailSize) {
        this.maximumEmailSize = maximumEmailSize;
    }
}
