/*
 * Loads, validates, saves and removes the customer's knox license properties and summarises
 * license problems reported by devices. refreshKnox reads the key, license count and expiry from
 * customer properties and counts devices by property through DeviceService. onSaveKnoxSettings
 * writes the values back after rights and required-field checks. Removal first sets
 * showRemoveLicenseDialog, and on confirm deletes the three properties and clears the matching
 * fields. The expiry is stored as a string of epoch milliseconds.
 */
package com.dalvavio.mobilecontrol.server.adminui.settings.android_setup;

import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;
import com.dalvavio.mobilecontrol.server.adminui.settings.AbstractSettingsBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.service.device.DeviceService;

import java.io.Serializable;
import java.util.Date;

import javax.annotation.PostConstruct;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Bean backing the knox license settings XHTML
 */
@Named(value = "knoxLicenseSettingsBean")
@ViewScoped
public class KnoxLicenseSettingsBean extends AbstractSettingsBean implements Serializable {

    private static final long serialVersionUID = 332373897064401112L;

    private static final Logger LOGGER = Logger.getLogger(KnoxLicenseSettingsBean.class);

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private DeviceService deviceService;

    @Inject
    private FacesContextService facesContextService;

    /**
     * Protected so subclasses can read and change the view state directly.
     */
    protected String knoxLicenseKey;
    protected String knoxNumberOfLicenses;
    protected Date knoxLicenseValidUntil;
    protected Number knoxUsedLicenses;
    protected String knoxLicenseError;

    protected boolean showRemoveLicenseDialog;

    @PostConstruct
    @Override
    public void init() {
        LOGGER.debug("init()");
        super.init();
        refreshKnox();
    }

    public void refreshKnox() {
        LOGGER.debug("refreshKnox()");

        knoxLicenseKey = customerProvider.getPropertyValue("samsung.knox.licenseKey");
        knoxNumberOfLicenses = customerProvider.getPropertyValue("samsung.knox.numberOfLicenses");
        // Used licenses are the number of this customer's devices whose knox_container_state is
        // CONTAINER_ACTIVE.
        knoxUsedLicenses = deviceService.countDevicesWithPropertyValueForCustomer
                ("knox_container_state",
                        "CONTAINER_ACTIVE");

        // Each license error state found on at least one device adds its localized message, built
        // from this key prefix plus the state name, followed by ", ".
        StringBuilder sb = new StringBuilder();
        String msg = "inv_devices_knox_license_state_";

        if (deviceService.countDevicesWithPropertyValueForCustomer("knox_license_state",
                "error_license_quantity_exhausted").intValue() > 0) {

            sb.append(Utilities.getLocalizedMessage(msg +
                    "error_license_quantity_exhausted"));
            sb.append(", ");
        }

        if (deviceService.countDevicesWithPropertyValueForCustomer("knox_license_state",
                "error_license_expired").intValue() > 0) {

            sb.append(Utilities.getLocalizedMessage(msg +
                    "error_license_expired"));
            sb.append(", ");
        }

        if (deviceService.countDevicesWithPropertyValueForCustomer("knox_license_state",
                "error_license_deactivated").intValue() > 0) {

            sb.append(Utilities.getLocalizedMessage(msg +
                    "error_license_deactivated"));
            sb.append(", ");
        }

        if (deviceService.countDevicesWithPropertyValueForCustomer("knox_license_state",
                "error_license_terminated").intValue() > 0) {

            sb.append(Utilities.getLocalizedMessage(msg +
                    "error_license_terminated"));
            sb.append(", ");
        }

        if (deviceService.countDevicesWithPropertyValueForCustomer("knox_license_state",
                "error_invalid_license").intValue() > 0) {

            sb.append(Utilities.getLocalizedMessage(msg +
                    "error_invalid_license"));
            sb.append(", ");
        }

        // Cuts off the trailing ", " (two characters); for example, two states found give "A, B",
        // and none gives an empty string.
        if (sb.length() > 0) {
            knoxLicenseError = sb.substring(0, sb.length() - 2);
        } else {
            knoxLicenseError = "";
        }

        // The property is parsed as epoch milliseconds, the same form onSaveKnoxSettings writes.
        // When the property is absent, knoxLicenseValidUntil keeps its previous value.
        Long tmp = null;

        if (customerProvider.getPropertyValue("samsung.knox.licenseValidUntil") != null) {
            tmp = Long.parseLong(
                    customerProvider.getPropertyValue("samsung.knox.licenseValidUntil"));

        }

        if (tmp != null) {
            knoxLicenseValidUntil = new Date(tmp);
        }
    }

    public boolean checkUpdateknoxTab(boolean methodCallByUi) {
        // Checking rights first means the tab visibility check runs only for users who may update
        // it.
        return SecurityUtilities.hasUserSufficientRights("UPDATE_KNOX_SETTINGS",
                methodCallByUi) && checkShowknoxTab();
    }

    public boolean checkShowknoxTab() {
        return isPlatformAndroidAvailable() &&
                isPlatformAndroid() && userBean.isSmcAvailable() && !sessionInformation.isMtaWorkingInMtaAccount();
    }

    /**
     * Save knox settings
     */
    public void onSaveKnoxSettings() {
        LOGGER.debug("onSaveKnoxSettings()");
        // The && means required fields are checked only when the user has rights, and the save
        // runs only when both checks pass. This also ensures knoxLicenseValidUntil is not null
        // before getTime is called.
        if (checkUpdateknoxTab(false) && checkRequiredFields()) {
            customerProvider.save(customer -> {
                customer.setProperty("samsung.knox.licenseKey", knoxLicenseKey);
                customer.setProperty("samsung.knox.numberOfLicenses", knoxNumberOfLicenses);
                customer.setProperty("samsung.knox.licenseValidUntil",
                                     String.valueOf(knoxLicenseValidUntil.getTime()));
            });
        }
    }

    public boolean isKnoxLicenseOverused() {
        // Compares active containers with the licensed count; for example, 12 used against "10"
        // gives true. An empty or null count always gives false.
        return StringUtils.isNotEmpty(knoxNumberOfLicenses) &&
                knoxUsedLicenses.intValue() > Integer.parseInt(knoxNumberOfLicenses);
    }

    public boolean isKnoxLicenseExpired() {
        // A license with no expiry date is never treated as expired.
        if (knoxLicenseValidUntil != null) {
            return Utilities.isDateExpired(knoxLicenseValidUntil.getTime());
        }
        return false;
    }

    /**
     * Checks if all required field contents are valid
     * @return true if all fields are valid, false otherwise
     */
    protected boolean checkRequiredFields() {
        // result is not returned early, so every missing field is flagged in a single pass.
        boolean result = true;

        if (StringUtils.isBlank(knoxLicenseKey)) {
            facesContextService.addRequiredErrorToComponent(
                    "androidSettingsForm:androidSetupTabView:knoxLicenseKey");
            result = false;
        }

        if (knoxLicenseValidUntil == null) {
            facesContextService.addRequiredErrorToComponent(
                    "androidSettingsForm:androidSetupTabView:knoxValidUntil");
            result = false;
        }

        if (StringUtils.isBlank(knoxNumberOfLicenses)) {
            facesContextService.addRequiredErrorToComponent(
                    "androidSettingsForm:androidSetupTabView:knoxNumberOfLicenses");
            result = false;
        }

        return result;
    }

    /**
     * Checks if the remove knox license button should be shown
     * @return true if the button should be shown, false otherwise
     */
    public boolean checkShowRemoveKnoxLicenseButton() {
        LOGGER.debug("checkShowRemoveKnoxLicenseButton()");
        // The button shows only when a license key is present and the user may update the tab.
        return checkUpdateknoxTab(false) && StringUtils.isNotBlank(knoxLicenseKey);
    }

    /**
     * Action to show the remove knox license dialog
     */
    public void onRemoveKnoxLicense() {
        LOGGER.debug("onRemoveKnoxLicense()");
        // Only opens the dialog; nothing is deleted until onRemoveKnoxLicenseConfirm runs.
        showRemoveLicenseDialog = true;
    }

    /**
     * Action to cancel the remove knox license dialog.
     */
    public void onRemoveKnoxLicenseCancel() {
        LOGGER.debug("onRemoveKnoxLicenseCancel()");
        showRemoveLicenseDialog = false;
    }

    /**
     * Action to confirm the remove knox license dialog, delete knox license properties and removes knox license
     * properties from view.
     */
    public void onRemoveKnoxLicenseConfirm() {
        LOGGER.debug("onRemoveKnoxLicenseConfirmed()");
        // Rights are checked again on confirm, because this action can be called without the
        // button being shown.
        if (!checkUpdateknoxTab(false)) {
            return;
        }

        showRemoveLicenseDialog = false;
        customerProvider.save(customer -> {
            customer.deleteProperty("samsung.knox.licenseKey");
            customer.deleteProperty("samsung.knox.numberOfLicenses");
            customer.deleteProperty("samsung.knox.licenseValidUntil");
        });
        // The local fields are cleared so the view matches without a refresh; knoxUsedLicenses and
        // knoxLicenseError keep their values.
        knoxLicenseKey = null;
        knoxNumberOfLicenses = null;
        knoxLicenseValidUntil = null;
    }

    // Getter/Setter methods
    public String getKnoxLicenseKey() {
        return knoxLicenseKey;
    }

    public void setKnoxLicenseKey(String knoxLicenseKey) {
        this.knoxLicenseKey = knoxLicenseKey;
    }

    public String getKnoxNumberOfLicenses() {
        return knoxNumberOfLicenses;
    }

    public void setKnoxNumberOfLicenses(String knoxNumberOfLicenses) {
        this.knoxNumberOfLicenses = knoxNumberOfLicenses;
    }

    public Date getKnoxLicenseValidUntil() {
        return knoxLicenseValidUntil;
    }

    public void setKnoxLicenseValidUntil(Date knoxLicenseValidUntil) {
        this.knoxLicenseValidUntil = knoxLicenseValidUntil;
    }

    public Number getKnoxUsedLicenses() {
        return knoxUsedLicenses;
    }

    public void setKnoxUsedLicenses(Number knoxUsedLicenses) {
        this.knoxUsedLicenses = knoxUsedLicenses;
    }

    public String getKnoxLicenseError() {
        return knoxLicenseError;
    }

    public void setKnoxLicenseError(String knoxLicenseError) {
        this.knoxLicenseError = knoxLicenseError;
    }

    public boolean isShowRemoveLicenseDialog() {
        return showRemoveLicenseDialog;
    }

    public void setShowRemoveLicenseDialog(boolean showRemoveLicenseDialog) {
        this.showRemoveLicenseDialog = showRemoveLicenseDialog;
    }

}
