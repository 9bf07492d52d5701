/*
 * Keeps an editable in-memory list of device property templates for an admin settings page. The
 * list is loaded once from a JSON string in the system configuration and written back as JSON only
 * when onSave runs. The dialog handlers toggle the visibility flags and share one working item,
 * deviceProperty: the open handlers set it, and apply or confirm-delete act on whatever it holds,
 * so an open handler must run first. Until saved, changes live only in this bean, and each change
 * posts a "please save" notice. Editing, deleting and saving are gated by
 * checkUpdateDevicePropertyTemplateTab.
 */
package com.dalvavio.mobilecontrol.server.adminui.settings;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.adminui.comparators.DevicePropertyTemplateComparator;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfigurationService;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyTemplate;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.UnknownException;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.enterprise.context.Dependent;
import javax.faces.application.FacesMessage;
import javax.inject.Inject;

import org.jboss.logging.Logger;

/**
 * backingbean for handling device property template
 */
@Dependent
public class DevicePropertyTemplateBean implements Serializable {

    private static final long serialVersionUID = -3599174937612228020L;

    @Inject
    private Logger logger;

    @Inject
    private MdmSystemConfiguration mdmSystemConfig;

    @Inject
    private MdmSystemConfigurationService mdmSystemConfigService;

    @Inject
    private SessionInformation sessionInformation;

    /**
     * True only when the dialog was opened for a new entry; onApplyCustomDeviceProperty then adds
     * deviceProperty to the list and checks for duplicates, otherwise it does neither.
     */
    private boolean newCustomDeviceProperty;

    private boolean showCustomDevicePropertyDialog;

    private boolean showCustomDevicePropertyDeleteDialog;

    /**
     * Working item shared by the dialog handlers; after onEditCustomDeviceProperty it is the very
     * object held in the list, so changes to it change the list entry in place.
     */
    private DevicePropertyTemplate deviceProperty;

    private List<DevicePropertyTemplate> deviceProperties;

    /**
     * inits the property template
     */
    @PostConstruct
    public void init() {
        logger.debug("init()");
        // The list is set before parsing so a missing, empty or unreadable configuration leaves an
        // empty list rather than null.
        deviceProperties = new ArrayList<>();
        deviceProperty = new DevicePropertyTemplate();

        ObjectMapper mapper = new ObjectMapper();

        // get the templates from configuration
        String configured = mdmSystemConfig.getGuiDevicePropertyTemplate();
        try {
            if (configured != null && !configured.isEmpty()) {
                // Arrays.asList returns a fixed-size view, so its elements are copied into the
                // ArrayList to keep later add and remove calls working.
                List<DevicePropertyTemplate> tmp =
                    Arrays.asList(mapper.readValue(configured,
                        DevicePropertyTemplate [].class));
                deviceProperties.addAll(tmp);
                tmp = null;
            }
        }
        catch (Exception e) {
            logger.error("could not read device property template from json", e);
            // Any parse failure is logged and leaves an empty list instead of failing bean
            // construction.
            deviceProperties = new ArrayList<>();
        }

    }

    /**
     * called when button add is clicked
     */
    public void createNew() {
        // Duplicate detection relies on DevicePropertyTemplate.equals through List.contains.
        if (deviceProperties.contains(deviceProperty)) {
            Utilities
                .addGlobalMessageToContext("propertykey_duplicate", "propertykey_duplicate",
                    FacesMessage.SEVERITY_ERROR);
        }
        else {
            deviceProperties.add(deviceProperty);
            // A fresh instance replaces the added one so later form input cannot alter the entry
            // just stored.
            deviceProperty = new DevicePropertyTemplate();

            Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save",
                FacesMessage.SEVERITY_INFO);
        }
    }

    /**
     * called when a property for the templates is removed
     */
    public void remove() {
        logger.debug("remove()");
        Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save",
            FacesMessage.SEVERITY_INFO);
    }

    /**
     * opens the dialog for creating a new custom device property
     */
    public void onNewCustomDeviceProperty() {
        logger.debug("onNewCustomDeviceProperty()");
        showCustomDevicePropertyDialog = true;
        newCustomDeviceProperty = true;
        // Fresh template so the dialog opens with empty fields.
        deviceProperty = new DevicePropertyTemplate();
    }

    public void onEditCustomDeviceProperty(DevicePropertyTemplate prop) {
        logger.debug("onEditCustomDeviceProperty()");

        // The check passes false for methodCallByUi; on failure the dialog flags stay unchanged,
        // so the dialog does not open.
        if (!checkUpdateDevicePropertyTemplateTab(false)) {
            Utilities.addGlobalMessageToContext("error_occurred",
                "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
            return;
        }

        deviceProperty = prop;
        showCustomDevicePropertyDialog = true;
        newCustomDeviceProperty = false;
    }

    public void onApplyCustomDeviceProperty() {
        logger.debug("onApplyCustomerProperty()");

        boolean duplicate = false;

        // Only new entries are checked; editing an existing entry never reports a duplicate.
        if (newCustomDeviceProperty && deviceProperties.contains(deviceProperty)) {
            duplicate = true;
        }

        if (!duplicate) {
            if (newCustomDeviceProperty) {
                deviceProperties.add(deviceProperty);
            }

            // Sorting after every accepted apply keeps the list in
            // DevicePropertyTemplateComparator order for display and for the saved JSON.
            Collections.sort(deviceProperties, new DevicePropertyTemplateComparator());
            showCustomDevicePropertyDialog = false;
            Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save",
                FacesMessage.SEVERITY_INFO);
        }
        else {
            // The error is bound to the name input, and showCustomDevicePropertyDialog stays true,
            // so the dialog remains open for correction.
            Utilities.addErrorToComponent("generalSettingsForm:customDevicePropertyName",
                                          "propertykey_duplicate", "propertykey_duplicate", null,
                                          FacesMessage.SEVERITY_ERROR);
        }
    }

    public void onDeleteCustomDeviceProperty(String devPropKey) {
        logger.debug("onDeleteCustomDeviceProperty()");

        // Without sufficient rights this returns without any message and the delete dialog stays
        // closed.
        if (!checkUpdateDevicePropertyTemplateTab(false)) {
            return;
        }

        // get the device property with key devPropKey
        for (DevicePropertyTemplate prop: deviceProperties) {
            if (prop.getPropertyKey().equals(devPropKey)) {
                deviceProperty = prop;
                break;
            }
        }
        showCustomDevicePropertyDeleteDialog = true;
    }

    public void onCancelCustomDeviceProperty() {
        logger.debug("onCancelCustomDeviceProperty()");
        showCustomDevicePropertyDialog = false;
        // deviceProperty is not reset here; the next open handler replaces it.
        newCustomDeviceProperty = false;
    }

    public void onConfirmDeleteCustomDeviceProperty() {
        logger.debug("onConfirmDeleteCustomDeviceProperty()");

        if (!checkUpdateDevicePropertyTemplateTab(false)) {
            return;
        }

        showCustomDevicePropertyDeleteDialog = false;
        // List.remove drops the first element equal to deviceProperty by equals.
        deviceProperties.remove(deviceProperty);
        Utilities
            .addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save",
            FacesMessage.SEVERITY_INFO);
    }

    public void onCancelDeleteCustomDevicePropertyDialog() {
        logger.debug("onCancelDeleteCustomDevicePropertyDialog()");
        showCustomDevicePropertyDeleteDialog = false;
    }

    /**
     * called when the button is clicked to save the device property template
     */
    public void onSave() {
        logger.debug("onSave()");

        if (!checkUpdateDevicePropertyTemplateTab(false)) {
            return;
        }

        // The ConcurrentModificationException branch reports could_not_save; every other failure,
        // including the wrapped JSON write error, falls to the general branch and reports
        // error_occurred.
        try {

            ObjectMapper mapper = new ObjectMapper();

            StringWriter sw = new StringWriter();
            try {
                // The whole current list is serialized, so the saved JSON replaces the stored
                // template in full.
                mapper.writeValue(sw, deviceProperties);
            }
            catch (Exception e) {
                throw new UnknownException("could not write json string", e);
            }
            
            mdmSystemConfigService.setGuiDevicePropertyTemplate(sw.toString());

            Utilities
                .addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved",
                    FacesMessage.SEVERITY_INFO);
        }
        catch (ConcurrentModificationException cme) {
            logger.error("could not save device template properties", cme);
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save",
                FacesMessage.SEVERITY_ERROR);
        }
        catch (Exception e) {
            logger.error("could not save device template properties", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                FacesMessage.SEVERITY_ERROR);
        }
    }

    /**
     * True only when the user holds the UPDATE_DEVICE_PROPERTY_TEMPLATE_SETTINGS right and the
     * session reports isMtaWorkingInMtaAccount; because of short-circuit evaluation, the session
     * is not asked when the rights check fails. Every caller in this class passes false.
     */
    public boolean checkUpdateDevicePropertyTemplateTab(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("UPDATE_DEVICE_PROPERTY_TEMPLATE_SETTINGS",
            methodCallByUi) && sessionInformation.isMtaWorkingInMtaAccount();
    }

    /**
     * Returns the live list, not a copy, so changes made through it are what onSave writes.
     */
    public List<DevicePropertyTemplate> getDeviceProperties() {
        return deviceProperties;
    }

    public void setDeviceProperties(List<DevicePropertyTemplate> deviceProperties) {
        this.deviceProperties = deviceProperties;
    }

    public DevicePropertyTemplate getDeviceProperty() {
        return deviceProperty;
    }

    public void setDeviceProperty(DevicePropertyTemplate deviceProperty) {
        this.deviceProperty = deviceProperty;
    }

    public boolean isNewCustomDeviceProperty() {
        return newCustomDeviceProperty;
    }

    public void setNewCustomDeviceProperty(boolean newCustomDeviceProperty) {
        this.newCustomDeviceProperty = newCustomDeviceProperty;
    }

    public boolean isShowCustomDevicePropertyDialog() {
        return showCustomDevicePropertyDialog;
    }

    public void setShowCustomDevicePropertyDialog(boolean showCustomDevicePropertyDialog) {
        this.showCustomDevicePropertyDialog = showCustomDevicePropertyDialog;
    }

    public boolean isShowCustomDevicePropertyDeleteDialog() {
        return showCustomDevicePropertyDeleteDialog;
    }

    public void setShowCustomDevicePropertyDeleteDialog(boolean showCustomDevicePropertyDeleteDialog) {
        this.showCustomDevicePropertyDeleteDialog = showCustomDevicePropertyDeleteDialog;
    }
}
