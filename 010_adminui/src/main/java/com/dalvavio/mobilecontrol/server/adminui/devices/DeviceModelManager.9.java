package com.dalvavio.mobilecontrol.server.adminui.devices;

import com.dalvavio.mobilecontrol.server.adminui.util.RequestUrlBuilder;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.device.DeviceServiceQualifier;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.device.EASState;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.device.NACState;
import com.dalvavio.mobilecontrol.server.device.SMEState;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NoMoreDevicesAllowedException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.model.SelectItem;
import javax.inject.Inject;
import org.jboss.logging.Logger;

/**
 * View scoped, so the selected modes and dialog flags survive the postbacks of one page view; the
 * bean is Serializable because the view state that holds it may be serialized.
 */
@ManagedBean(name = "deviceModelManager")
@ViewScoped
public class DeviceModelManager implements Serializable
{

    @Inject
    private Logger logger;

    @Inject
    @DeviceServiceQualifier
    private DeviceService deviceService;

    // current device (which is displayed on the webpage)
    private Device device;

    // edit mode for changing device properties
    private boolean editMode;

    // list of currently selectable ways to modify the network access control mode (nac)
    private List<SelectItem> selectableNetworkAccessControlModes;

    // list of currently selectable ways to modify the easState
    private List<SelectItem> selectableEasModes;

    // list of currently selectable ways to modify the smeState
    private List<SelectItem> selectableSmeModes;

    // the currently selected network access mode
    private NACState selectedNetworkAccessControlMode;

    // the currently selected easState mode
    private EASState selectedEasMode;

    // the currently selected smeState mode
    private SMEState selectedSmeMode;

    // indicates if a easState is assigned to the device (object)
    private boolean easAvailable;

    // the display state of the enroll dialog
    private boolean showEnrollDialog = false;

    // the display state of the wipe device dialog
    private boolean showWipeDeviceDialog = false;

    // the display state of the network access control dialog
    private boolean showNetworkAccessControlDialog = false;

    // the display state of the activesync (device) dialog
    private boolean showEasStateDialog = false;

    // the display state of the sme dialog
    private boolean showSmeStateDialog = false;

    // the display state of the 'set device to unmanaged' dialog
    private boolean showSetDeviceToUnmanagedDialog = false;

    /**
     * Handler for dropdown menu network access control.
     *
     * @return
     */
    public String onModifyNacState()
    {
        logger.debug("onModifyNacState()");
        // With false, a failed check also calls SecurityUtilities.rejectRequest(). The action can
        // be posted even when the UI hides its control, so each handler repeats the check instead
        // of trusting the rendered page.
        if (!checkModifyNacState(false)) return "";

        // The list always offers exactly three choices: auto, allowed and denied.
        // DENIED_BY_COMPLIANCE is never selectable.
        selectableNetworkAccessControlModes = new ArrayList<SelectItem>(3);
        selectableNetworkAccessControlModes.add(new SelectItem(NACState.ALLOWED_BY_COMPLIANCE,
                                                               Utilities.getLocalizedMessage("inv_devices_nacModeAuto")));
        selectableNetworkAccessControlModes.add(new SelectItem(NACState.ALLOWED_BY_ADMIN,
                                                               Utilities.getLocalizedMessage("inv_devices_nacModeAllowed")));
        selectableNetworkAccessControlModes.add(new SelectItem(NACState.DENIED_BY_ADMIN,
                                                               Utilities.getLocalizedMessage("inv_devices_nacModeDenied")));

        // If the device has no NAC state, the preselection is left as it was, which may be the
        // value from an earlier dialog in this view.
        if (device.getNacState() != null)
        {
            // Both compliance states show as "auto", because the dropdown has one entry for
            // compliance-driven mode.
            if (device.getNacState().equals(NACState.ALLOWED_BY_COMPLIANCE) ||
                device.getNacState().equals(NACState.DENIED_BY_COMPLIANCE))
            {
                selectedNetworkAccessControlMode = NACState.ALLOWED_BY_COMPLIANCE;
            }
            else
            {
                // Any other non-null state falls through to DENIED_BY_ADMIN.
                if (device.getNacState().equals(NACState.ALLOWED_BY_ADMIN))
                {
                    selectedNetworkAccessControlMode = NACState.ALLOWED_BY_ADMIN;
                }
                else
                {
                    selectedNetworkAccessControlMode = NACState.DENIED_BY_ADMIN;
                }
            }

        }

        // The dialog opens only after the list and preselection are built, so it never renders
        // stale choices.
        showNetworkAccessControlDialog = true;

        return "";

    }

    /**
     * Handler for network access control (nac) ok button.
     *
     * @return
     */
    public String onConfirmModifyNacState()
    {
        logger.debug("onConfirmModifyNacState()");

        // Checked again on confirm, because rights, edit mode or availability may have changed
        // since the dialog opened.
        if (!checkModifyNacState(false)) return "";

        showNetworkAccessControlDialog = false;

        // The comparison is against the stored state, not the preselection. A device in
        // DENIED_BY_COMPLIANCE with "auto" left selected still differs, so it is stored as
        // ALLOWED_BY_COMPLIANCE and saved.
        if (!device.getNacState().equals(selectedNetworkAccessControlMode))
        {
            if (NACState.ALLOWED_BY_ADMIN.equals(selectedNetworkAccessControlMode))
            {
                logger.info("changing network access control mode for device \"" + device + "\" to allowed");
            }
            else if (NACState.DENIED_BY_ADMIN.equals(selectedNetworkAccessControlMode))
            {
                logger.info("changing network access control mode for device \"" + device + "\" to denied");
            }
            else if (NACState.ALLOWED_BY_COMPLIANCE.equals(selectedNetworkAccessControlMode))
            {
                logger.info("changing network access control mode for device \"" + device + "\" to auto mode");
            }

            // The in-memory device is changed before saving. On the failures that return "", the
            // page stays on this view holding the unsaved value.
            device.setNacState(selectedNetworkAccessControlMode);

            try
            {
                deviceService.save(device);
                Utilities.addGlobalMessageToContext("general_modifications_saved",
                                                    "general_modifications_saved",
                                                    FacesMessage.SEVERITY_INFO);
            }
            catch (NoMoreDevicesAllowedException nmdae)
            {
                Utilities.addGlobalMessageToContext("errordescr_server_license_maximum_reached",
                                                    "errordescr_server_license_maximum_reached",
                                                    FacesMessage.SEVERITY_ERROR);
                logger.error("could not save " + device, nmdae);
                return "";
            }
            catch (ConcurrentModificationException cme)
            {
                logger.warn("could not save device \"" + device + "\"", cme);
                Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
            }
            catch (NonUniqueException nue)
            {
                // The serial number fills a parameter of the error message.
                final String[] tmp = {device.getPropertyValue("serial number")};
                Utilities.addGlobalMessageToContext("error_occurred",
                                                    "error_occurred",
                                                    tmp,
                                                    FacesMessage.SEVERITY_ERROR);
                logger.info("could not save device", nue);
                return "";
            }
            catch (PersistenceOperationException poe)
            {
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                logger.error("could not save " + device, poe);
                return "";
            }
            catch (OperationFailedException ofe)
            {
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                logger.error("could not save " + device, ofe);
                return "";
            }
            catch (ObjectNotFoundException onfe)
            {
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                logger.error("could not save " + device, onfe);
                return "";
            }
        }

        // Also reached when nothing changed. faces-redirect=true makes JSF send a redirect, so the
        // device page is loaded fresh instead of re-rendering this view.
        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");

        return rub.buildUrl();

    }

    /**
     * Check the access rights for modifying the easState of the device.
     *
     * @param methodCallByUi
     * @return
     */
    public boolean checkModifyEasState(boolean methodCallByUi)
    {
        boolean status = SecurityUtilities.hasUserSufficientRights("MODIFY_EAS_PERMISSION")
                         && easAvailable
                         && !editMode;
        if (!status && !methodCallByUi)
        {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    /**
     * Handler for dropdown menu easState.
     *
     * @return
     */
    public String onModifyEasState()
    {
        logger.debug("onModifyEasState()");
        // Same pattern as the NAC handlers, applied to the ActiveSync state.
        if (!checkModifyEasState(false)) return "";

        selectableEasModes = new ArrayList<SelectItem>(3);
        // The labels reuse the NAC message keys, so EAS and NAC dropdowns show the same texts.
        selectableEasModes.add(new SelectItem(EASState.ALLOWED_BY_COMPLIANCE,
                                              Utilities.getLocalizedMessage("inv_devices_nacModeAuto")));
        selectableEasModes.add(new SelectItem(EASState.ALLOWED_BY_ADMIN,
                                              Utilities.getLocalizedMessage("inv_devices_nacModeAllowed")));
        selectableEasModes.add(new SelectItem(EASState.DENIED_BY_ADMIN,
                                              Utilities.getLocalizedMessage("inv_devices_nacModeDenied")));

        // A null EAS state leaves the earlier preselection untouched.
        if (device.getEasState() != null)
        {
            // Both compliance states map to the single "auto" entry; any other non-null state maps
            // to DENIED_BY_ADMIN.
            if (device.getEasState().equals(EASState.ALLOWED_BY_COMPLIANCE) ||
                device.getEasState().equals(EASState.DENIED_BY_COMPLIANCE))
            {
                selectedEasMode = EASState.ALLOWED_BY_COMPLIANCE;
            }
            else
            {
                if (device.getEasState().equals(EASState.ALLOWED_BY_ADMIN))
                {
                    selectedEasMode = EASState.ALLOWED_BY_ADMIN;
                }
                else
                {
                    selectedEasMode = EASState.DENIED_BY_ADMIN;
                }
            }

        }

        showEasStateDialog = true;

        return "";

    }

    /**
     * Handler for easState ok button.
     *
     * @return
     */
    public String onConfirmModifyEasState()
    {
        logger.debug("onConfirmModifyEasState()");

        if (!checkModifyEasState(false)) return "";

        showEasStateDialog = false;

        // A DENIED_BY_COMPLIANCE device with "auto" kept selected still differs and is saved as
        // ALLOWED_BY_COMPLIANCE.
        if (!device.getEasState().equals(selectedEasMode))
        {
            if (EASState.ALLOWED_BY_ADMIN.equals(selectedEasMode))
            {
                logger.info("changing active sync mode for device \"" + device + "\" to allowed");
            }
            else if (EASState.DENIED_BY_ADMIN.equals(selectedEasMode))
            {
                logger.info("changing active sync control mode for device \"" + device + "\" to denied");
            }
            else if (EASState.ALLOWED_BY_COMPLIANCE.equals(selectedEasMode))
            {
                logger.info("changing active sync mode for device \"" + device + "\" to auto mode");
            }

            device.setEasState(selectedEasMode);

            try
            {
                deviceService.save(device);
                Utilities.addGlobalMessageToContext("general_modifications_saved",
                                                    "general_modifications_saved",
                                                    FacesMessage.SEVERITY_INFO);
            }
            catch (NoMoreDevicesAllowedException nmdae)
            {
                Utilities.addGlobalMessageToContext("errordescr_server_license_maximum_reached",
                                                    "errordescr_server_license_maximum_reached",
                                                    FacesMessage.SEVERITY_ERROR);
                logger.error("could not save " + device, nmdae);
                return "";
            }
            catch (ConcurrentModificationException cme)
            {
                logger.warn("could not save device \"" + device + "\"", cme);
                Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
            }
            catch (NonUniqueException nue)
            {
                final String[] tmp = {device.getPropertyValue("serial number")};
                Utilities.addGlobalMessageToContext("error_occurred",
                                                    "error_occurred",
                                                    tmp,
                                                    FacesMessage.SEVERITY_ERROR);
                logger.info("could not save device", nue);
                return "";
            }
            catch (PersistenceOperationException poe)
            {
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                logger.error("could not save " + device, poe);
                return "";
            }
            catch (OperationFailedException ofe)
            {
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                logger.error("could not save " + device, ofe);
                return "";
            }
            catch (ObjectNotFoundException onfe)
            {
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                logger.error("could not save " + device, onfe);
                return "";
            }
        }

        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");

        return rub.buildUrl();

    }

    /**
     * Check the access rights for the button to enable automatic screen lock for SSW
     *
     * @param methodCallByUi
     * @return
     */
    public boolean checkModifySmeState(boolean methodCallByUi)
    {
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_MODIFY_SME_AUTO_LOCK")
                         && (BooleanParser.isValueTrue(device.getPropertyValue("ssw_app.enrolled"))
                             || BooleanParser.isValueTrue(device.getPropertyValue("sse_app.enrolled")))
                         && !editMode;
        if (!status && !methodCallByUi)
        {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    /**
     * Handler for dropdown menu smeState.
     *
     * @return
     */
    public String onModifySmeState()
    {
        logger.debug("onModifySmeState()");
        // Same pattern as the NAC handlers, applied to the SME state, with the NAC label keys
        // reused.
        if (!checkModifySmeState(false)) return "";

        selectableSmeModes = new ArrayList<SelectItem>(3);
        selectableSmeModes.add(new SelectItem(SMEState.ALLOWED_BY_COMPLIANCE,
                                              Utilities.getLocalizedMessage("inv_devices_nacModeAuto")));
        selectableSmeModes.add(new SelectItem(SMEState.ALLOWED_BY_ADMIN,
                                              Utilities.getLocalizedMessage("inv_devices_nacModeAllowed")));
        selectableSmeModes.add(new SelectItem(SMEState.DENIED_BY_ADMIN,
                                              Utilities.getLocalizedMessage("inv_devices_nacModeDenied")));

        // A null SME state leaves the earlier preselection untouched; the compliance states map to
        // "auto" and anything else to DENIED_BY_ADMIN.
        if (device.getSmeState() != null)
        {
            if (device.getSmeState().equals(SMEState.ALLOWED_BY_COMPLIANCE) ||
                device.getSmeState().equals(SMEState.DENIED_BY_COMPLIANCE))
            {
                selectedSmeMode = SMEState.ALLOWED_BY_COMPLIANCE;
            }
            else
            {
                if (device.getSmeState().equals(SMEState.ALLOWED_BY_ADMIN))
                {
                    selectedSmeMode = SMEState.ALLOWED_BY_ADMIN;
                }
                else
                {
                    selectedSmeMode = SMEState.DENIED_BY_ADMIN;
                }
            }

        }

        showSmeStateDialog = true;

        return "";

    }

    /**
     * Handler for smeState ok button.
     *
     * @return
     */
    public String onConfirmModifySmeState()
    {
        logger.debug("onConfirmModifySmeState()");

        if (!checkModifySmeState(false)) return "";

        showSmeStateDialog = false;

        // A DENIED_BY_COMPLIANCE device with "auto" kept selected is saved as
        // ALLOWED_BY_COMPLIANCE.
        if (!device.getSmeState().equals(selectedSmeMode))
        {
            if (SMEState.ALLOWED_BY_ADMIN.equals(selectedSmeMode))
            {
                logger.info("changing sme mode for device \"" + device + "\" to allowed");
            }
            else if (SMEState.DENIED_BY_ADMIN.equals(selectedSmeMode))
            {
                logger.info("changing sme mode for device \"" + device + "\" to denied");
            }
            else if (SMEState.ALLOWED_BY_COMPLIANCE.equals(selectedSmeMode))
            {
                logger.info("changing sme mode for device \"" + device + "\" to auto mode");
            }

            device.setSmeState(selectedSmeMode);

            try
            {
                deviceService.save(device);
                Utilities.addGlobalMessageToContext("general_modifications_saved",
                                                    "general_modifications_saved",
                                                    FacesMessage.SEVERITY_INFO);
            }
            catch (NoMoreDevicesAllowedException nmdae)
            {
                Utilities.addGlobalMessageToContext("errordescr_server_license_maximum_reached",
                                                    "errordescr_server_license_maximum_reached",
                                                    FacesMessage.SEVERITY_ERROR);
                logger.error("could not save " + device, nmdae);
                return "";
            }
            catch (ConcurrentModificationException cme)
            {
                logger.warn("could not save device \"" + device + "\"", cme);
                Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
            }
            catch (NonUniqueException nue)
            {
                final String[] tmp = {device.getPropertyValue("serial number")};
                Utilities.addGlobalMessageToContext("error_occurred",
                                                    "error_occurred",
                                                    tmp,
                                                    FacesMessage.SEVERITY_ERROR);
                logger.info("could not save device", nue);
                return "";
            }
            catch (PersistenceOperationException poe)
            {
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                logger.error("could not save " + device, poe);
                return "";
            }
            catch (OperationFailedException ofe)
            {
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                logger.error("could not save " + device, ofe);
                return "";
            }
            catch (ObjectNotFoundException onfe)
            {
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                logger.error("could not save " + device, onfe);
                return "";
            }
        }

        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");

        return rub.buildUrl();

    }

    /*
     * Start: Wipe device handling
     */

    /**
     * Shows the wipe device dialog.
     *
     * @return
     */
    public String onWipeDevice()
    {
        logger.debug("onWipeDevice()");
        // The dialog opens only if the check passes; otherwise the request has already been
        // rejected.
        if (!checkWipeDevice(false)) return "";

        showWipeDeviceDialog = true;

        return "";
    }

    /**
     * Checks if the deviceData can be reset:
     * <ul>
     *     <li>User allowed to manage devices</li>
     *     <li>Device id is not null</li>
     *     <li>Device is managed</li>
     *     <li>Not in edit mode</li>
     * </ul>
     *
     * @return
     */
    public boolean checkSetDeviceToUnmanaged(boolean methodCallByUi)
    {
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_RESETLOGINDATA") &&
                         device.getDeviceId() != null &&
                         device.getManagedState() != ManagedState.notManaged &&
                         !editMode;

        if (!status && !methodCallByUi)
        {
            SecurityUtilities.rejectRequest();
        }

        return status;

    }

    /**
     * Resets all data of the device and tries to save the device.
     *
     * @return
     */
    public String onConfirmSetDeviceToUnmanaged()
    {
        logger.debug("onConfirmSetDeviceToUnmanaged()");

        // Re-checked on confirm so a posted request cannot bypass the rights or state rules.
        if (!checkSetDeviceToUnmanaged(false)) return "";

        showSetDeviceToUnmanagedDialog = false;

        // All device data is reset in memory before the save, with notManaged as the new state. If
        // the save fails, the redirect below still discards this in-memory reset.
        DeviceUtils.resetAllDeviceData(device, ManagedState.notManaged);
        try
        {
            deviceService.save(device);
            Utilities.addGlobalMessageToContext("general_modifications_saved",
                                                "general_modifications_saved",
                                                FacesMessage.SEVERITY_INFO);
        }
        catch (NoMoreDevicesAllowedException nmdae)
        {
            Utilities.addGlobalMessageToContext("errordescr_server_license_maximum_reached",
                                                "errordescr_server_license_maximum_reached",
                                                FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, nmdae);
        }
        catch (ConcurrentModificationException cme)
        {
            logger.warn("could not save device \"" + device + "\"", cme);
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
        }
        catch (NonUniqueException nue)
        {
            final String[] tmp = {device.getPropertyValue("serial number")};
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", tmp, FacesMessage.SEVERITY_ERROR);
            logger.info("could not save device", nue);
        }
        catch (PersistenceOperationException poe)
        {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, poe);
        }
        catch (OperationFailedException ofe)
        {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, ofe);
        }
        catch (ObjectNotFoundException onfe)
        {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, onfe);
        }

        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");

        return rub.buildUrl();

    }

    /**
     * Displays the dialog prompting for resetting all the device data.
     *
     * @return
     */
    public String onSetDeviceToUnmanaged()
    {
        logger.debug("onSetDeviceToUnmanaged()");
        if (!checkSetDeviceToUnmanaged(false)) return "";
        showSetDeviceToUnmanagedDialog = true;
        return "";
    }

    /**
     * Only hides the dialog; no device data is touched.
     */
    public void onCancelSetDeviceToUnmanaged()
    {
        showSetDeviceToUnmanagedDialog = false;
    }

    /**
     * @param methodCallByUi
     *
     * @return true if the current user is authorized to enroll the current device, false otherwise
     */
    public boolean checkEnrollDeviceNow(boolean methodCallByUi)
    {
        final boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_ENROLL") && !isDeviceManaged() && !editMode;
        if (!status && !methodCallByUi)
        {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    /**
     * Invoked when the enroll device dialog is opened.
     *
     * @return
     */
    public String onEnrollDeviceNow()
    {
        logger.debug("onEnrollDevicesNow()");
        // The flag takes the check result, so a rejected request leaves the dialog closed.
        showEnrollDialog = checkEnrollDeviceNow(false);
        return "";
    }

    /**
     * Invoked when the confirm enroll dialog is confirmed. The Device will be enrolled.
     *
     * @return
     */
    public String onConfirmEnrollDeviceNow()
    {
        logger.info("onConfirmEnrollDevicesNow()");

        // Re-checked on confirm because the device may have become managed or the rights may have
        // changed.
        if (!checkEnrollDeviceNow(false)) return "";

        showEnrollDialog = false;
        // The builder is created before the try so the "tab" parameter can be added on success
        // only.
        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");

        try
        {
            // The property is saved before enrollDeviceNow is called with just the id, so the
            // enrollment works on the stored device with this property set.
            device.setProperty("RCS_MCC", "EMAIL_HREF", DevicePropertyType.server);
            deviceService.save(device);
            deviceService.enrollDeviceNow(device.getDeviceId());
            Utilities.addGlobalMessageToContext("general_task_created",
                                                "general_task_created",
                                                FacesMessage.SEVERITY_INFO);
            // Only on success does the redirect open the task tab; after a failure the device page
            // opens on its default tab.
            rub.addParameter("tab", "task");
        }
        catch (PersistenceOperationException | OperationFailedException | NoMoreDevicesAllowedException e)
        {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not enroll device with id: " + device.getDeviceId(), e);
        }
        // The id and redirect parameters are added in every case, so the user always returns to
        // the device page.
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");

        return rub.buildUrl();
    }

}
