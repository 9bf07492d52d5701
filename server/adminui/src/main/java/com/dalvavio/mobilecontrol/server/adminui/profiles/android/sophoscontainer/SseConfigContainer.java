/*
 * Holds an editable copy of an Android SSE configuration together with boolean UI flags derived
 * from it. setConfig copies selected fields into a new SseConfigurationAndroid and recomputes the
 * flags. initPolicyDefault builds a fresh default config whose flags and config values agree.
 * initPolicySelectables builds the two open-in-viewer choices. The flag setters change only the
 * flags, not the config object.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.android.sophoscontainer;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.sophoscontainer.sse.SseConfiguration;
import com.dalvavio.mobilecontrol.server.sophoscontainer.sse.android.SseConfigurationAndroid;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.util.ArrayList;
import java.util.List;

import javax.faces.model.SelectItem;

public class SseConfigContainer
{
    /**
     * The container's own copy, never the instance passed to setConfig; it is null when nothing is
     * configured.
     */
    private SseConfigurationAndroid config;

    /**
     * Flag indicates if this profile is configured
     */
    private boolean configured;

    /**
     * Helper flag to indicate if the 'Show Notifications' box is checked.
     */
    private boolean showNotifications = true;

    private boolean allowOpenInViewers;

    private List<SelectItem> selectableOpenInViewerTypes;

    private boolean exportContactsToDevice;

    /**
     * With a null argument, configured stays false and selectableOpenInViewerTypes stays null.
     */
    SseConfigContainer(SseConfigurationAndroid sseConfig)
    {
        setConfig(sseConfig);
        if (config != null)
        {
            initPolicySelectables();
            configured = true;
        }
    }

    /**
     * ALL and NONE are the only choices offered, matching the two states that allowOpenInViewers
     * distinguishes.
     */
    void initPolicySelectables()
    {
        selectableOpenInViewerTypes = new ArrayList<>(2);
        selectableOpenInViewerTypes.add(new SelectItem(SseConfiguration.OpenInViewerState.ALL, Utilities.
                getLocalizedMessage("config_general_dalvavioContainer_dalvavioContainerGeneral_sse_openInAll")));
        selectableOpenInViewerTypes.add(new SelectItem(SseConfiguration.OpenInViewerState.NONE, Utilities.
                getLocalizedMessage("config_general_dalvavioContainer_dalvavioContainerGeneral_sse_openInNone")));
    }

    /**
     * This does not build the selectables or change configured. The %_..._% values are stored
     * exactly as written.
     */
    void initPolicyDefault(String license, String supportContactEmail)
    {
        config = new SseConfigurationAndroid();
        config.setLicense(license);
        config.setActiveSyncId("%_ACTIVESYNCIDSSE_%");
        config.setUserEmail("%_EMAILADDRESS_%");
        config.setDeviceSerialNumber("%_DEVPROP(serial_number)_%");
        config.setActiveSyncUser("%_USERNAME_%");
        config.setActiveSyncServer("");
        config.setSupportContactEmail(supportContactEmail);
        config.setActiveSyncDomain("");
        // Writing true into both detection fields and SENDER_SUBJECT meets all three checks in
        // setConfig, so reloading this default gives showNotifications true again.
        showNotifications = true;
        config.setEventLocationDetection(BooleanParser.parseStringText(showNotifications));
        config.setEventTitleDetection(BooleanParser.parseStringText(showNotifications));
        config.setShowNewEmailInNotificationCenter(
                showNotifications ? SseConfiguration.ShowEmailNotificationOptions.SENDER_SUBJECT
                        : SseConfiguration.ShowEmailNotificationOptions.DEACTIVATED);
        exportContactsToDevice = false;
        config.setExportContactsToDevice(BooleanParser.parseStringText(exportContactsToDevice));
        // NONE matches allowOpenInViewers false, since only ALL maps to true in setConfig.
        config.setOpenInViewer(SseConfiguration.OpenInViewerState.NONE);
        allowOpenInViewers = false;
    }

    public SseConfigurationAndroid getConfig()
    {
        return config;
    }

    public void setConfig(SseConfigurationAndroid config)
    {
        // clear all values
        this.config = null;
        showNotifications = false;
        exportContactsToDevice = false;
        allowOpenInViewers = false;

        if (config != null)
        {
            this.config = new SseConfigurationAndroid();
            this.config.setUserEmail(config.getUserEmail());
            this.config.setActiveSyncUser(config.getActiveSyncUser());
            this.config.setActiveSyncServer(config.getActiveSyncServer());
            this.config.setSupportContactEmail(config.getSupportContactEmail());
            this.config.setActiveSyncDomain(config.getActiveSyncDomain());
            this.config.setOpenInViewer(config.getOpenInViewer());
            this.config.setLicense(config.getLicense());
            this.config.setActiveSyncId(config.getActiveSyncId());
            this.config.setDeviceSerialNumber(config.getDeviceSerialNumber());
            // The event-detection, email-notification and export-contacts values are not copied
            // one by one here; they are read below only to derive the flags.
            this.config.setAll(config.any());

            // Calling equals on the constant handles a null state, so NONE or null both give
            // false.
            allowOpenInViewers = SseConfiguration.OpenInViewerState.ALL.equals(config.getOpenInViewer());

            // All three must hold; for example, both detections true but email DEACTIVATED leaves
            // showNotifications false.
            if (BooleanParser.isValueTrue(config.getEventLocationDetection()) && BooleanParser.isValueTrue(
                    config.getEventTitleDetection()) && SseConfiguration.ShowEmailNotificationOptions.SENDER_SUBJECT
                    .equals(config.getShowNewEmailInNotificationCenter()))
            {
                showNotifications = true;
            }

            exportContactsToDevice = BooleanParser.isValueTrue(config.getExportContactsToDevice());
        }
    }

    public boolean isConfigured()
    {
        return configured;
    }

    public void setConfigured(boolean configured)
    {
        this.configured = configured;
    }

    public boolean isShowNotifications()
    {
        return showNotifications;
    }

    /**
     * Updates only the flag; config keeps its detection and notification values until something
     * writes them.
     */
    public void setShowNotifications(boolean showNotifications)
    {
        this.showNotifications = showNotifications;
    }

    public List<SelectItem> getSelectableOpenInViewerTypes()
    {
        return selectableOpenInViewerTypes;
    }

    public void setSelectableOpenInViewerTypes(List<SelectItem> selectableOpenInViewerTypes)
    {
        this.selectableOpenInViewerTypes = selectableOpenInViewerTypes;
    }

    public boolean isAllowOpenInViewers()
    {
        return allowOpenInViewers;
    }

    public void setAllowOpenInViewers(boolean allowOpenInViewers)
    {
        this.allowOpenInViewers = allowOpenInViewers;
    }

    public boolean isExportContactsToDevice()
    {
        return exportContactsToDevice;
    }

    public void setExportContactsToDevice(boolean exportContactsToDevice)
    {
        this.exportContactsToDevice = exportContactsToDevice;
    }

}
