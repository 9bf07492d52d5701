/*
 * Adapts an SseConfigurationIos for a JSF form by turning its string settings into plain boolean
 * flags and a size string, and by building dropdown option lists. setConfig copies selected fields
 * from a given configuration into a new instance it owns and derives the flags from the source
 * values. initPolicyDefault instead builds a new configuration from default values and sets the
 * flags to match. The constructor runs setConfig first, then builds the option lists and marks the
 * container configured only when the argument was non-null. Otherwise the lists stay null and
 * configured stays false until they are set.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.ios.sophoscontainer;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.sophoscontainer.sse.SseConfiguration;
import com.dalvavio.mobilecontrol.server.sophoscontainer.sse.ios.SseConfigurationIos;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.faces.model.SelectItem;

public class SseConfigContainer {

    private SseConfigurationIos config;
    /**
     * True only when the constructor received a non-null configuration, unless setConfigured
     * changes it later.
     */
    private boolean configured;
    /**
     * The initializer's true never survives construction, because setConfig resets it to false and
     * sets it back to true only when the source enables all three notification settings.
     */
    private boolean showNotifications = true;
    private List<SelectItem> selectableOpenInViewerTypes;
    private List<SelectItem> selectableMaximumEmailSize;

    private boolean useSafeTextFields;
    private boolean exportContactsToDevice;
    private boolean denyCopyCut;
    private boolean allowExternalViewers;
    private String maxEmailSize;


    /**
     * Package-private, so only code in this package creates containers.
     */
    SseConfigContainer(SseConfigurationIos sseConfig) {
        setConfig(sseConfig);
        if (config != null) {
            initPolicySelectables();

            this.configured = true;
        }
    }

    /**
     * Each call replaces both lists with new ones. Email size values are Integers in megabytes (1,
     * 3, 5, 10, 20, 30, 40, 50), each labelled by a localized message key.
     */
    void initPolicySelectables() {
        selectableMaximumEmailSize = new ArrayList<SelectItem>();
        selectableMaximumEmailSize.add(new SelectItem(Integer.valueOf(1), Utilities.getLocalizedMessage("config_general_dalvavioContainer_dalvavioContainerGeneral_sse_maximumEmailSize_1mb")));
        selectableMaximumEmailSize.add(new SelectItem(Integer.valueOf(3), Utilities.getLocalizedMessage("config_general_dalvavioContainer_dalvavioContainerGeneral_sse_maximumEmailSize_3mb")));
        selectableMaximumEmailSize.add(new SelectItem(Integer.valueOf(5), Utilities.getLocalizedMessage("config_general_dalvavioContainer_dalvavioContainerGeneral_sse_maximumEmailSize_5mb")));
        selectableMaximumEmailSize.add(new SelectItem(Integer.valueOf(10), Utilities.getLocalizedMessage("config_general_dalvavioContainer_dalvavioContainerGeneral_sse_maximumEmailSize_10mb")));
        selectableMaximumEmailSize.add(new SelectItem(Integer.valueOf(20), Utilities.getLocalizedMessage("config_general_dalvavioContainer_dalvavioContainerGeneral_sse_maximumEmailSize_20mb")));
        selectableMaximumEmailSize.add(new SelectItem(Integer.valueOf(30), Utilities.getLocalizedMessage("config_general_dalvavioContainer_dalvavioContainerGeneral_sse_maximumEmailSize_30mb")));
        selectableMaximumEmailSize.add(new SelectItem(Integer.valueOf(40), Utilities.getLocalizedMessage("config_general_dalvavioContainer_dalvavioContainerGeneral_sse_maximumEmailSize_40mb")));
        selectableMaximumEmailSize.add(new SelectItem(Integer.valueOf(50), Utilities.getLocalizedMessage("config_general_dalvavioContainer_dalvavioContainerGeneral_sse_maximumEmailSize_50mb")));

        // The capacity of 2 matches the two open-in choices, ALL and NONE.
        selectableOpenInViewerTypes = new ArrayList<>(2);
        selectableOpenInViewerTypes.add(new SelectItem(SseConfiguration.OpenInViewerState.ALL, Utilities.getLocalizedMessage("config_general_dalvavioContainer_dalvavioContainerGeneral_sse_openInAll")));
        selectableOpenInViewerTypes.add(new SelectItem(SseConfiguration.OpenInViewerState.NONE, Utilities.getLocalizedMessage("config_general_dalvavioContainer_dalvavioContainerGeneral_sse_openInNone")));
    }

    /**
     * Replaces config directly instead of going through setConfig, and leaves configured and the
     * option lists unchanged. Identity fields get percent-delimited token strings rather than real
     * values, and server and domain get empty strings.
     */
    void initPolicyDefault(String license, String supportContactEmail) {

        config = new SseConfigurationIos();
        this.config.setLicense(license);
        this.config.setActiveSyncId("%_ACTIVESYNCIDSSE_%");
        this.config.setUserEmail("%_EMAILADDRESS_%");
        this.config.setDeviceSerialNumber("%_DEVPROP(SerialNumber)_%");
        this.config.setActiveSyncUser("%_USERNAME_%");
        this.config.setActiveSyncServer("");
        this.config.setSupportContactEmail(supportContactEmail);
        this.config.setActiveSyncDomain("");

        // Each flag is set on the field first and then written into config through
        // BooleanParser.parseStringText, so the form and the stored configuration start out
        // agreeing.
        this.useSafeTextFields = false;
        this.config.setUseSafeTextFields(BooleanParser.parseStringText(this.useSafeTextFields));
        this.exportContactsToDevice = false;
        this.config.setExportContactsToDevice(BooleanParser.parseStringText(this.exportContactsToDevice));

        // "20" matches the value of the 20 MB option in selectableMaximumEmailSize.
        this.maxEmailSize = "20";
        this.config.setMaximumEmailSize(this.maxEmailSize);
        // One flag drives three settings: event location detection, event title detection and the
        // notification-centre mode, which is SENDER_SUBJECT when the flag is true and DEACTIVATED
        // when it is false.
        this.showNotifications = true;
        this.config.setEventLocationDetection(BooleanParser.parseStringText(this.showNotifications));
        this.config.setEventTitleDetection(BooleanParser.parseStringText(this.showNotifications));
        this.config.setShowNewEmailInNotificationCenter(this.showNotifications ? SseConfiguration.ShowEmailNotificationOptions.SENDER_SUBJECT : SseConfiguration.ShowEmailNotificationOptions.DEACTIVATED);

        this.denyCopyCut = false;
        this.config.setDenyCopyCut(BooleanParser.parseStringText(this.denyCopyCut));
        // NONE pairs with allowExternalViewers false, matching how setConfig derives that flag
        // from ALL.
        this.config.setOpenInViewer(SseConfiguration.OpenInViewerState.NONE);
        this.allowExternalViewers = false;

        // Starts the extra-settings map empty.
        this.config.setAll(new HashMap<>());

    }

    public SseConfigurationIos getConfig() {
        return config;
    }

    /**
     * Clears config and every boolean flag before reading the argument, so passing null leaves
     * config null and all five flags false.
     */
    public void setConfig(SseConfigurationIos config) {
        this.config = null;
        this.showNotifications = false;
        this.exportContactsToDevice = false;
        this.denyCopyCut = false;
        this.useSafeTextFields = false;
        this.allowExternalViewers = false;

        if (config != null) {
            // Builds its own instance and copies fields into it, rather than keeping a reference
            // to the argument.
            this.config = new SseConfigurationIos();
            this.config.setUserEmail(config.getUserEmail());
            this.config.setActiveSyncUser(config.getActiveSyncUser());
            this.config.setActiveSyncServer(config.getActiveSyncServer());
            this.config.setSupportContactEmail(config.getSupportContactEmail());
            this.config.setActiveSyncDomain(config.getActiveSyncDomain());
            this.config.setOpenInViewer(config.getOpenInViewer());
            this.config.setLicense(config.getLicense());
            this.config.setActiveSyncId(config.getActiveSyncId());
            this.config.setDeviceSerialNumber(config.getDeviceSerialNumber());
            this.config.setMaximumEmailSize(config.getMaximumEmailSize());
            this.config.setOpenInViewer(config.getOpenInViewer());
            this.config.setAll(config.any());

            // True only for ALL; for example, NONE or null gives false.
            allowExternalViewers = SseConfiguration.OpenInViewerState.ALL.equals(config.getOpenInViewer());

            // All three conditions must hold. Location and title detection both true, but the
            // notification centre set to DEACTIVATED, still leaves showNotifications false.
            if (BooleanParser.isValueTrue(config.getEventLocationDetection())
                    && BooleanParser.isValueTrue(config.getEventTitleDetection())
                    && SseConfiguration.ShowEmailNotificationOptions.SENDER_SUBJECT.equals(config.getShowNewEmailInNotificationCenter())) {

                showNotifications = true;
            }

            // These flags are read from the source argument's string values with
            // BooleanParser.isValueTrue.
            this.exportContactsToDevice = BooleanParser.isValueTrue(config.getExportContactsToDevice());
            this.denyCopyCut = BooleanParser.isValueTrue(config.getDenyCopyCut());
            this.useSafeTextFields = BooleanParser.isValueTrue(config.getUseSafeTextFields());
            this.maxEmailSize = config.getMaximumEmailSize();
        }
    }

    public boolean isConfigured() {
        return configured;
    }

    public void setConfigured(boolean configured) {
        this.configured = configured;
    }

    /**
     * This setter and the other flag setters below only update the container's field; none of them
     * writes to config.
     */
    public boolean isShowNotifications() {
        return showNotifications;
    }

    public void setShowNotifications(boolean showNotifications) {
        this.showNotifications = showNotifications;
    }

    public List<SelectItem> getSelectableOpenInViewerTypes() {
        return selectableOpenInViewerTypes;
    }

    public void setSelectableOpenInViewerTypes(List<SelectItem> selectableOpenInViewerTypes) {
        this.selectableOpenInViewerTypes = selectableOpenInViewerTypes;
    }

    public List<SelectItem> getSelectableMaximumEmailSize() {
        return selectableMaximumEmailSize;
    }

    public void setSelectableMaximumEmailSize(List<SelectItem> selectableMaximumEmailSize) {
        this.selectableMaximumEmailSize = selectableMaximumEmailSize;
    }


    public boolean isUseSafeTextFields() {
        return useSafeTextFields;
    }

    public void setUseSafeTextFields(boolean useSafeTextFields) {
        this.useSafeTextFields = useSafeTextFields;
    }

    public boolean isExportContactsToDevice() {
        return exportContactsToDevice;
    }

    public void setExportContactsToDevice(boolean exportContactsToDevice) {
        this.exportContactsToDevice = exportContactsToDevice;
    }

    public boolean isDenyCopyCut() {
        return denyCopyCut;
    }

    public void setDenyCopyCut(boolean denyCopyCut) {
        this.denyCopyCut = denyCopyCut;
    }

    public String getMaxEmailSize() {
        return maxEmailSize;
    }

    public void setMaxEmailSize(String maxEmailSize) {
        this.maxEmailSize = maxEmailSize;
    }


    public boolean isAllowExternalViewers() {
        return allowExternalViewers;
    }

    public void setAllowExternalViewers(boolean allowExternalViewers) {
        this.allowExternalViewers = allowExternalViewers;
    }


}
