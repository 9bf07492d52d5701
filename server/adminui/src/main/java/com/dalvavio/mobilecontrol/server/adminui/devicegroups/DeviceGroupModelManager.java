/*
 * Backs a view-scoped JSF page that shows, edits or creates one device group and saves it. init
 * reads request parameters to choose create, edit or view mode. It checks the matching right,
 * loads or creates the group, builds the compliance set choices and fills in an auto-enrollment
 * URL if one is missing. The page then works on the shared fields: the group, the mode flags, the
 * chosen compliance set ids and a snapshot of the two auto-enrollment flags. Each check method
 * returns a boolean for rendering when called with methodCallByUi true, and rejects the request
 * when an action calls it with false. onSave repeats these checks before it resolves the
 * compliance sets and persists the group.
 */
package com.dalvavio.mobilecontrol.server.adminui.devicegroups;

import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSetService;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroupService;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

@Named("deviceGroupModelManager")
@ViewScoped
public class DeviceGroupModelManager implements Serializable {

    private static final long serialVersionUID = -1321276025289721548L;

    @Inject
    private Logger logger;

    @Inject
    private SessionParams params;

    @Inject
    private DeviceGroupService deviceGroupService;

    @Inject
    private ComplianceCriteriaSetService complianceCriteriaService;

    @Inject
    private SessionInformation sessionInfo;

    @Inject
    private UserBean userBean;

    @Inject
    private MdmSystemConfiguration systemConfig;

    /**
     * The group shown on the page: a new one from the service in create mode, otherwise the one
     * loaded by the id in the session; it is replaced when a save loses a concurrent update.
     */
    private DeviceGroup deviceGroup;

    /**
     * True while inputs are editable; set in init, turned on by onSwitchToEditMode, and required
     * by checkSave and both auto-enrollment setter checks.
     */
    boolean editMode;

    /**
     * Decides whether checkSave demands the create right or the update right; cleared after a
     * successful save.
     */
    boolean newDeviceGroup;

    /**
     * One SelectItem per compliance criteria set, with its id as value and its name as label,
     * built once in init.
     */
    private List<SelectItem> selectbaleComplianceCriteriaSets;

    /**
     * Ids chosen in the UI for the corporate and employee compliance sets; onSave turns them into
     * entities through the service only at save time. In create mode init leaves them null, and
     * only the setters fill them.
     */
    Long tmpComplianceCriteriaSetCorporate;
    Long tmpComplianceCriteriaSetEmployee;

    /**
     * Auto-enrollment flags as they were when the group was loaded; onSave compares against them
     * to decide whether the related right checks must run.
     */
    Boolean originalAutoEnrollmentEnabled;

    Boolean originalInstallClientAfterAutoEnrollment;

    /**
     * initialize the model objects. determine what kind of mode the view shall work with: "view mode" means the view
     * displays a device group with disabled input fields. "edit mode" turns all input fields into editable mode and
     * enables buttons "save" and "cancel". "create mode" works like the "edit mode" but it does not load an existing
     * device group but creates a new, empty one.
     */
    @PostConstruct
    void init() {
        logger.info("init()");

        // Read before branching but only used on the load path; create mode ignores it.
        Long deviceGroupId = sessionInfo.getDeviceGroupId();

        // Create mode wins over the edit flag: both editMode and newDeviceGroup become true, and
        // no existing group is loaded.
        if (params.getParamAsBoolean("smc_param_createNew")) {
            // Each mode has its own right: create, update or show. On failure the user gets an
            // error message and is sent to the list, and init returns with deviceGroup unset.
            if (!SecurityUtilities.hasUserSufficientRights("DEVICEGROUP_CREATE", true)) {
                logger.error("user has insufficient rights. could not start device creation mode.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/devicegroups/listDeviceGroups.xhtml");
                return;
            }
            deviceGroup = deviceGroupService.create();
            newDeviceGroup = true;
            editMode = true;
        } else {
            // ok, not in create mode, return to the view/edit mode

            editMode = params.getParamAsBoolean("smc_param_editMode");
            newDeviceGroup = false;

            if (editMode) {
                if (!SecurityUtilities.hasUserSufficientRights("DEVICEGROUP_UPDATE", true)) {
                    logger.error("user has insufficient rights. could not start device group edit mode.");
                    Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                    Utilities.navigateToPage("/content/devicegroups/listDeviceGroups.xhtml");
                    return;
                }
            } else {
                if (!SecurityUtilities.hasUserSufficientRights("DEVICEGROUP_SHOW", true)) {
                    logger.error("user has insufficient rights. could not start device group show mode.");
                    Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                    Utilities.navigateToPage("/content/devicegroups/listDeviceGroups.xhtml");
                    return;
                }
            }
            // Each failed lookup logs its own cause, but all three show could_not_find and lead
            // back to the list.
            try {
                deviceGroup = deviceGroupService.get(deviceGroupId);
            } catch (ObjectNotFoundException e) {
                logger.error("could not find devicegroup with id " + deviceGroupId, e);
                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/devicegroups/listDeviceGroups.xhtml");
                return;
            } catch (PersistenceOperationException | NonUniqueException e) {
                logger.error("could not find devicegroup with id " + deviceGroupId + " - Database error", e);
                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/devicegroups/listDeviceGroups.xhtml");
                return;
            } catch (ConcurrentModificationException e) {
                logger.error("could not find devicegroup with id " + deviceGroupId + " - Concurrency issues", e);
                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/devicegroups/listDeviceGroups.xhtml");
                return;
            }

            // initialize temporary values which are used during edit mode
            tmpComplianceCriteriaSetCorporate = deviceGroup.getCorporateComplianceCriteriaSet()
                    .getComplianceCriteriaSetId();
            tmpComplianceCriteriaSetEmployee = deviceGroup.getEmployeeComplianceCriteriaSet()
                    .getComplianceCriteriaSetId();
        }

        // A failed list load does not stop the page: the list falls back to empty, so the selects
        // have no options but the group is still shown.
        List<ComplianceCriteriaSet> ccsList = null;
        try {
            ccsList = complianceCriteriaService.list();
        } catch (PersistenceOperationException e) {
            logger.error("could not load complianceList for " + sessionInfo.getUserName() + " - database error", e);
            Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
            ccsList = new ArrayList<ComplianceCriteriaSet>();
        } catch (ConcurrentModificationException e) {
            logger.error("could not load complianceList for " + sessionInfo.getUserName() + " - concurrency issue", e);
            Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
            ccsList = new ArrayList<ComplianceCriteriaSet>();
        }

        // initialize select items, used in the ui components
        selectbaleComplianceCriteriaSets = new ArrayList<>();
        for (ComplianceCriteriaSet set : ccsList) {
            selectbaleComplianceCriteriaSets.add(new SelectItem(set.getComplianceCriteriaSetId(), set.getName()));
        }

        String valueAutoEnrollmentUrl = deviceGroup.getAutoEnrollmentUrl();

        if (valueAutoEnrollmentUrl == null
                || (valueAutoEnrollmentUrl.isEmpty() && !sessionInfo.isMtaWorkingInMtaAccount())) {
            // The server part of the URL is derived from the current user's customer FQDN by the
            // system configuration.
            String serverURL = systemConfig.getCustomerizedServerUrl(userBean.getCustomerFqdn());
            deviceGroup.setAutoEnrollmentUrl(
                    "https://" + serverURL + "/client-api/auto-enrollment/" + sessionInfo.getCustomerId() + "/"
                            + UUID.randomUUID().toString());
        }

        // Taken after the URL step and after any reload, so the snapshot matches the group as the
        // page first shows it.
        originalAutoEnrollmentEnabled = deviceGroup.getAutoEnrollmentEnabled();
        originalInstallClientAfterAutoEnrollment = deviceGroup.getInstallClientAfterAutoEnrollment();
    }

    @PreDestroy
    private void destroy() {
        logger.debug("destroy()");
        deviceGroup = null;
        deviceGroupService.destroy();
        complianceCriteriaService.destroy();
    }

    /**
     * Check if the user has sufficient rights to switch to the edit mode
     *
     * @return true if the user can switch to the edit mode
     */
    public boolean checkSwitchToEditMode(boolean methodCallByUi) {
        // Returns false when the update right is missing or the page is already in edit mode, so
        // the switch cannot be offered twice.
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICEGROUP_UPDATE") && !editMode;
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    /**
     * switches to device group edit mode if the user has sufficient rights
     */
    public String onSwitchToEditMode() {
        logger.debug("switchToEditMode()");
        // Called with false, so a request without the right is rejected, not just ignored.
        if (!checkSwitchToEditMode(false)) {
            // exit if the user is not allowed to change this device group
            return "";
        }
        editMode = true;
        return "";
    }

    /**
     * Check if the user has the necessary rights to save the group
     *
     * @return true if the user has sufficient rights to save the group to the database
     */
    public boolean checkSave(boolean methodCallByUi) {
        // True only in edit mode, with the create right for a new group or the update right for an
        // existing one.
        boolean status = false;

        if (editMode && !newDeviceGroup && SecurityUtilities.hasUserSufficientRights("DEVICEGROUP_UPDATE")) {
            status = true;
        } else if (editMode && newDeviceGroup && SecurityUtilities.hasUserSufficientRights("DEVICEGROUP_CREATE")) {
            status = true;
        }
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    /**
     * saves the device group to the database and returns to the device group list
     */
    public String onSave() {
        logger.debug("onSave()");

        // Repeats the permission check on the server side, because the action can be invoked even
        // when the button is not rendered.
        if (!checkSave(false)) {
            return "";
        }

        // The enrollment right is checked only when the flag is non-null and differs from the
        // snapshot. Example: snapshot false, now true, so equals is false and
        // checkSetAutoEnrollmentEnabled(false) runs; a null current value skips the check.
        if (deviceGroup.getAutoEnrollmentEnabled() != null && !deviceGroup.getAutoEnrollmentEnabled()
                .equals(originalAutoEnrollmentEnabled)) {
            if (!checkSetAutoEnrollmentEnabled(false)) {
                return "";
            }
        }

        // A changed install flag needs checkSetAutoEnrollmentDetails, which also requires
        // auto-enrollment to be enabled on the group. Example: enrollment now false and the
        // install flag changed gives a rejected request and an empty outcome.
        if (deviceGroup.getInstallClientAfterAutoEnrollment() != null && !deviceGroup
                .getInstallClientAfterAutoEnrollment().equals(originalInstallClientAfterAutoEnrollment)) {
            if (!checkSetAutoEnrollmentDetails(false)) {
                return "";
            }
        }

        try {
            // Both compliance set ids are resolved before the save so the stored group carries the
            // sets chosen in the UI; a lookup failure here lands in the same catch blocks as a
            // failed save.
            deviceGroup
                    .setCorporateComplianceCriteriaSet(complianceCriteriaService.get(tmpComplianceCriteriaSetCorporate));
            deviceGroup
                    .setEmployeeComplianceCriteriaSet(complianceCriteriaService.get(tmpComplianceCriteriaSetEmployee));
            deviceGroupService.save(deviceGroup, sessionInfo.getUserName());
            // Cleared only after save returns, so a failed first save still needs the create right
            // on retry.
            newDeviceGroup = false;
        } catch (ConcurrentModificationException e) {
            // The save lost a concurrent update. The group is reloaded so the page shows the
            // stored state, and the user's edits to it are dropped. The tmp compliance ids and the
            // original auto-enrollment flags are taken from the reloaded group.
            try {
                // reload the current state of the device group
                deviceGroup = deviceGroupService.get(deviceGroup.getDeviceGroupId());
                // Refreshes the select values and the snapshot from the reloaded group so the next
                // save compares against stored state.
                tmpComplianceCriteriaSetCorporate = deviceGroup.getCorporateComplianceCriteriaSet()
                        .getComplianceCriteriaSetId();
                tmpComplianceCriteriaSetEmployee = deviceGroup.getEmployeeComplianceCriteriaSet()
                        .getComplianceCriteriaSetId();
                originalAutoEnrollmentEnabled = deviceGroup.getAutoEnrollmentEnabled();
                originalInstallClientAfterAutoEnrollment = deviceGroup.getInstallClientAfterAutoEnrollment();
            } catch (ObjectNotFoundException onfe) { // can happen during edit process
                logger.info("device group is deleted " + deviceGroup, onfe);
                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
                return "/content/devicegroups/listDeviceGroups.xhtml?faces-redirect=true";
            } catch (PersistenceOperationException e1) {
                logger.error("device group not saved because of an database error", e1);
                Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
                return "/content/devicegroups/listDeviceGroups.xhtml?faces-redirect=true";
            } catch (ConcurrentModificationException e1) {
                logger.error("device group not saved because of concurrency issues", e1);
                Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
                return "/content/devicegroups/listDeviceGroups.xhtml?faces-redirect=true";
            } catch (NonUniqueException e1) {
                logger.error("There are multiple device groups with the same id. This should never occur", e1);
                Utilities.addGlobalMessageToContext("inv_devicegroups_deviceGroupAlreadyExists",
                        "inv_devicegroups_deviceGroupAlreadyExists", FacesMessage.SEVERITY_ERROR);
                return "/content/devicegroups/listDeviceGroups.xhtml?faces-redirect=true";
            }
            // Reached only when the reload worked: the page stays open on the reloaded group and
            // reports that the user's save did not happen.
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (NonUniqueException e) {
            Utilities.addGlobalMessageToContext("inv_devicegroups_deviceGroupAlreadyExists",
                    "inv_devicegroups_deviceGroupAlreadyExists", FacesMessage.SEVERITY_ERROR);
            logger.error("could not save device group, device group name is not unique", e);
            return "";
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("a database error occured", e);
            return "";
        } catch (ObjectNotFoundException e) {
            logger.info("device group is deleted " + deviceGroup, e);
            Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
            return "/content/devicegroups/listDeviceGroups.xhtml?faces-redirect=true";
        }

        // Success path only: every catch above returns before this message is added.
        Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved",
                FacesMessage.SEVERITY_INFO);

        return "/content/devicegroups/listDeviceGroups.xhtml?faces-redirect=true";
    }

    /**
     * @return true if the user is allowed to change the auto enrollment
     */
    public boolean checkSetAutoEnrollmentEnabled(boolean methodCallByUi) {
        // Combines the view check, called with true so it never rejects by itself, with edit mode;
        // only this outer call decides on rejection.
        boolean status = (checkGetAutoEnrollmentEnabled(true) && editMode);
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    /**
     * @return true if the user is allowed to view the auto enrollment
     */
    public boolean checkGetAutoEnrollmentEnabled(boolean methodCallByUi) {
        // Viewing needs the same AUTO_ENROLLMENT_UPDATE right as changing, and is always denied to
        // an MTA working in an MTA account.
        boolean status = SecurityUtilities.hasUserSufficientRights("AUTO_ENROLLMENT_UPDATE") && !sessionInfo
                .isMtaWorkingInMtaAccount();
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    /**
     * @return true if the user is allowed to change the details of auto enrollment, such as url and value of
     * installClientAfterAutoEnrollment
     */
    public boolean checkSetAutoEnrollmentDetails(boolean methodCallByUi) {
        // Same pattern as checkSetAutoEnrollmentEnabled, but built on the details view check, so
        // it also fails while auto-enrollment is off or null.
        boolean status = (checkGetAutoEnrollmentDetails(true) && editMode);
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    /**
     * @return true if the user is allowed to view the details of auto enrollment, such as url and value of
     * installClientAfterAutoEnrollment
     */
    public boolean checkGetAutoEnrollmentDetails(boolean methodCallByUi) {
        // The details are visible only when the enrollment flag is non-null and true, besides the
        // right and the MTA condition; the null test comes first so unboxing cannot throw.
        boolean status = SecurityUtilities.hasUserSufficientRights("AUTO_ENROLLMENT_UPDATE") && !sessionInfo
                .isMtaWorkingInMtaAccount() && deviceGroup.getAutoEnrollmentEnabled() != null && deviceGroup
                .getAutoEnrollmentEnabled();
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    /**
     * ends the creation or modification of device group without saving any changes
     */
    public String onCancel() {
        // Nothing is written; leaving the view ends its scope, which triggers destroy.
        logger.debug("onCancel()");
        return "/content/devicegroups/listDeviceGroups.xhtml?faces-redirect=true";
    }

    public DeviceGroup getDeviceGroup() {
        return deviceGroup;
    }

    public void setDeviceGroup(DeviceGroup deviceGroup) {
        this.deviceGroup = deviceGroup;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public List<SelectItem> getSelectbaleComplianceCriteriaSets() {
        return selectbaleComplianceCriteriaSets;
    }

    public Long getTmpComplianceCriteriaSetCorporate() {
        return tmpComplianceCriteriaSetCorporate;
    }

    /**
     * Bound to the corporate compliance select; the value is only resolved to an entity in onSave.
     */
    public void setTmpComplianceCriteriaSetCorporate(Long tmpComplianceCriteriaSetCorporate) {
        this.tmpComplianceCriteriaSetCorporate = tmpComplianceCriteriaSetCorporate;
    }

    public Long getTmpComplianceCriteriaSetEmployee() {
        return tmpComplianceCriteriaSetEmployee;
    }

    /**
     * Bound to the employee compliance select; like the corporate one, an unknown id only shows up
     * as a lookup failure when saving.
     */
    public void setTmpComplianceCriteriaSetEmployee(Long tmpComplianceCriteriaSetEmployee) {
        this.tmpComplianceCriteriaSetEmployee = tmpComplianceCriteriaSetEmployee;
    }
}
