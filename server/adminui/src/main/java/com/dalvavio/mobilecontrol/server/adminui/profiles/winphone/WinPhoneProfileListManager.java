/*
 * Backs the Windows Phone profile list view. When the view-scoped bean is built it loads the
 * profiles from WinPhoneProfileService. It turns list actions (show, edit, create, delete,
 * duplicate, transfer) into permission checks, service calls and navigation outcomes. The check
 * methods return whether the user may act, and each onX action calls its check with methodCallByUi
 * false, so a failed check goes through SecurityUtilities.rejectRequest. Deletion takes two
 * requests: onDeleteProfile loads the profile into tmpProfile and sets at most one dialog flag,
 * and onConfirmDeleteProfile later deletes that same stored profile. An empty outcome keeps the
 * current view, the others are faces redirects, and caught service failures are logged and shown
 * as global faces messages.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.winphone;

import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectHasAssignedObjectsException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectPartOfTaskBundleException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WinPhoneProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WindowsPhoneProfile;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.io.Serializable;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

/**
 * Represents the list of windows phone profiles and the actions available on it.
 */
@Named("winPhoneProfileListManager")
@ViewScoped
public class WinPhoneProfileListManager implements Serializable {

    /**
     * View-scoped beans can be serialized along with the view state, which is why the class is
     * Serializable with a fixed version id.
     */
    private static final long serialVersionUID = 882818533354304017L;

    @Inject
    private Logger logger;

    /**
     * Request parameter holder; the action methods fill it with copyRequestParameters before
     * reading the smc_param_ flags, so the flags come from the current request.
     */
    @Inject
    private SessionParams params;

    /**
     * Supplies the user name for log lines and the customer id that profile ownership is compared
     * against.
     */
    @Inject
    private SessionInformation sessionInfo;

    @Inject
    private WinPhoneProfileService winPhoneProfileService;

    // list of windows phone profiles
    private List<WindowsPhoneProfile> profiles;

    // list of filtered windows phone profiles
    private List<WindowsPhoneProfile> filteredprofiles;

    // temporary windows phone profile
    private WindowsPhoneProfile tmpProfile;

    // dialog flags
    private boolean showDeleteDialog = false;

    /**
     * Set by onDeleteProfile when the profile still has assigned objects;
     * onConfirmNotDeletableDialog clears it.
     */
    private boolean showNotDeletableAssignedObjectsDialog = false;

    /**
     * Set when the profile belongs to a task bundle but has no assigned objects.
     */
    private boolean showNotDeletablePartOfTaskBundleDialog = false;

    /**
     * Set when SSP customers reference the profile and neither earlier condition applies; the
     * customers are kept in referenceCustomers.
     */
    private boolean showNotDeletablePartOfSspGroupSettingDialog = false;

    /** SSP customers referencing the profile to delete; used to warn that the profile
     * is part of a group setting. */
    private List<Customer> referenceCustomers;

    @PostConstruct
    public void init() {
        logger.debug("init()");

        try {
            // On failure, profiles stays null and the view gets only the error message.
            profiles = winPhoneProfileService.list();
        } catch (PersistenceOperationException e) {
            logger.error("could not load winphone profile list for "
                    + sessionInfo.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred",
                    "error_occurred", FacesMessage.SEVERITY_ERROR);
        } catch (ConcurrentModificationException e) {
            logger.error("could not load winphone profile list for "
                    + sessionInfo.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred",
                    "error_occurred", FacesMessage.SEVERITY_ERROR);
        }
    }

    /**
     * Cleans up and releases references.
     */
    @PreDestroy
    public void destroy() {
        logger.debug("destroy()");
        // Drops the list reference and lets the injected service release its own resources when
        // the view ends.
        profiles = null;
        winPhoneProfileService.destroy();
    }

    // getters and setters
    public List<WindowsPhoneProfile> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<WindowsPhoneProfile> profiles) {
        this.profiles = profiles;
    }

    // additional methods for action control
    public boolean checkShowProfile(boolean methodCallByUi) {
        // Checks the right only, with no ownership test, unlike edit and delete; methodCallByUi is
        // passed through, so SecurityUtilities decides about rejection.
        return SecurityUtilities
                .hasUserSufficientRights("WINDOWS_PHONE_PROFILE_SHOW",
                        methodCallByUi);
    }

    /**
     * Checks if the user is allowed to edit the given windows phone profile
     *
     * @param methodCallByUi
     *            if false the request is rejected when the user may not edit
     *            the profile.
     * @param profile
     *            the profile to edit
     * @return true if the user may edit the profile, false if not
     */
    public boolean checkEditProfile(boolean methodCallByUi,
                                    WindowsPhoneProfile profile) {

        // Both conditions must hold: the UPDATE right, and the profile's customer id equal to the
        // session's customer id. A null profile or one owned by another customer gives false.
        boolean status = SecurityUtilities
                .hasUserSufficientRights("WINDOWS_PHONE_PROFILE_UPDATE")
                && (profile != null && profile.getCustomer().getCustomerId()
                .equals(sessionInfo.getCustomerId()));

        // Rejects only server-side calls (methodCallByUi false); callers passing true just get
        // false.
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    public boolean checkCreateProfile(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights(
                "WINDOWS_PHONE_PROFILE_CREATE", methodCallByUi);
    }

    // method for actions
    public String onEditProfile(WindowsPhoneProfile profile) {
        logger.debug("onEditProfile()");

        // Copies the parameters first so the editMode flag read below belongs to this request.
        params.copyRequestParameters(FacesContext.getCurrentInstance()
                .getExternalContext().getRequestParameterMap());

        // Edit navigation needs the smc_param_editMode flag to be true and the user to pass the
        // edit check for this profile; a request without the flag is rejected.
        if (params.getParamAsBoolean("smc_param_editMode")) {
            if (!checkEditProfile(false, profile))
                return "";
        } else {
            SecurityUtilities.rejectRequest();
        }

        // faces-redirect makes the browser issue a new GET for the container page instead of
        // rendering it in this response.
        return "/content/profiles/winphone/showProfileContainer.xhtml?faces-redirect=true";
    }

    public String onShowProfile() {
        logger.debug("onShowProfile()");

        params.copyRequestParameters(FacesContext.getCurrentInstance()
                .getExternalContext().getRequestParameterMap());

        // Flags are tested in order. If createNew and editMode are both true, only the create
        // check runs. If only editMode is set, the request is rejected, since edits go through
        // onEditProfile.
        if (params.getParamAsBoolean("smc_param_createNew")) {
            if (!checkCreateProfile(false))
                return "";
        } else if (params.getParamAsBoolean("smc_param_editMode")) {
            SecurityUtilities.rejectRequest();
        } else {
            // no create new, no edit so the user has clicked on the show button
            if (!params.getParamAsBoolean("smc_param_createNew") && !params.getParamAsBoolean("smc_param_editMode")) {
                // Reached only when neither flag is set, i.e. a plain show request.
                if (!checkShowProfile(false))
                    return "";
            }
        }

        return "/content/profiles/winphone/showProfileContainer.xhtml?faces-redirect=true";
    }

    public boolean checkDeleteProfile(boolean methodCallByUi,
                                      WindowsPhoneProfile profile) {

        // Same shape as checkEditProfile, but it requires the DELETE right.
        boolean status = SecurityUtilities
                .hasUserSufficientRights("WINDOWS_PHONE_PROFILE_DELETE")
                && (profile != null && profile.getCustomer().getCustomerId()
                .equals(sessionInfo.getCustomerId()));

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    public String onDeleteProfile(Long id) {
        logger.debug("onDeleteProfile");

        // No id means nothing is loaded and no dialog is opened.
        if (id == null) {
            return "";
        }

        // tmpProfile is assigned before the check so that onConfirmDeleteProfile later deletes
        // this exact loaded instance.
        try {
            // load the profile to figure out if it's used somewhere
            tmpProfile = winPhoneProfileService.get(id);

            // must stop that here:
            if (!checkDeleteProfile(false, tmpProfile))
                return "";
        } catch (ObjectNotFoundException e) {
            logger.error("could not load winphone profile with id " + id);
            Utilities.addGlobalMessageToContext("could_not_find",
                    "could_not_find", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (PersistenceOperationException | NonUniqueException e) {
            logger.error("could not load winphone profile with id " + id
                    + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred",
                    "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (ConcurrentModificationException e) {
            logger.error("could not load winphone profile with id " + id
                    + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred",
                    "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        }
        // Loaded before choosing a dialog so the SSP group-setting dialog can list the customers
        // through getReferenceCustomers.
        referenceCustomers = winPhoneProfileService.getListOfSSPCustomerReferences(tmpProfile);
        // Conditions are tested in order: assigned objects, task bundles, SSP references; the
        // first match picks the dialog. A profile with both assigned objects and a task bundle
        // shows only the assigned-objects dialog. Null and empty collections both count as none.
        if (tmpProfile.getAssignedObjects() != null
                && !tmpProfile.getAssignedObjects().isEmpty()) {
            showNotDeletableAssignedObjectsDialog = true;
        } else if (tmpProfile.getTaskBundles() != null
                && !tmpProfile.getTaskBundles().isEmpty()) {
            showNotDeletablePartOfTaskBundleDialog = true;
        } else if (!referenceCustomers.isEmpty()) {
            showNotDeletablePartOfSspGroupSettingDialog = true;
        } else {
            showDeleteDialog = true;
        }

        // Stays on the view; the flag set above decides which dialog is rendered.
        return "";
    }

    public String onConfirmNotDeletableDialog() {
        logger.debug("onConfirmNotDeletableDialog()");
        // Clears every flag, so no dialog reopens on the next render whichever one was shown.
        showDeleteDialog = false;
        showNotDeletableAssignedObjectsDialog = false;
        showNotDeletablePartOfTaskBundleDialog = false;
        showNotDeletablePartOfSspGroupSettingDialog = false;
        return "";
    }

    public String onConfirmDeleteProfile() {

        logger.debug("onConfirmDeleteProfile()");

        // The confirm dialog is closed before the check, so it stays closed even when the check
        // fails.
        showDeleteDialog = false;

        // must stop that here:
        if (!checkDeleteProfile(false, tmpProfile))
            return "";

        if (tmpProfile != null) {
            try {
                // The service can still refuse with assigned-object or task-bundle exceptions.
                // Each failure returns before tmpProfile is cleared and stays on the view.
                winPhoneProfileService.delete(tmpProfile);
            } catch (ConcurrentModificationException e) {
                logger.error("could not delete winphone profile with name "
                        + tmpProfile.getName() + " - concurrency issue");
                Utilities.addGlobalMessageToContext("error_occurred",
                        "error_occurred", FacesMessage.SEVERITY_ERROR);
                return "";
            } catch (PersistenceOperationException | NonUniqueException e) {
                logger.error("could not delete winphone profile with name "
                        + tmpProfile.getName() + " - database error");
                Utilities.addGlobalMessageToContext("error_occurred",
                        "error_occurred", FacesMessage.SEVERITY_ERROR);
                return "";
            } catch (ManagedObjectHasAssignedObjectsException e) {
                logger.error("could not delete app with id "
                        + tmpProfile.getName() + " - it has assigned objects");
                Utilities.addGlobalMessageToContext("error_occurred",
                        "error_occurred", FacesMessage.SEVERITY_ERROR);
                return "";
            } catch (ManagedObjectPartOfTaskBundleException e) {
                logger.error("could not delete profile with id "
                        + tmpProfile.getName() + " - it is part of taskbundle");
                Utilities.addGlobalMessageToContext("error_occurred",
                        "error_occurred", FacesMessage.SEVERITY_ERROR);
                return "";
            }
        }

        // Cleared only after a successful delete, ending the two-step delete exchange.
        tmpProfile = null;

        // reload list
        try {
            // Reload so the list no longer shows the deleted profile. A failed reload is logged,
            // but the deletion message below is still added and the redirect still happens.
            profiles = winPhoneProfileService.list();
        } catch (PersistenceOperationException e) {
            logger.error("could not load winphone profile list for "
                    + sessionInfo.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred",
                    "error_occurred", FacesMessage.SEVERITY_ERROR);
        } catch (ConcurrentModificationException e) {
            logger.error("could not load winphone profile list for "
                    + sessionInfo.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred",
                    "error_occurred", FacesMessage.SEVERITY_ERROR);
        }

        Utilities.addGlobalMessageToContext("general_object_deleted",
                "general_object_deleted", FacesMessage.SEVERITY_INFO);

        // Redirects to the list page, which builds a new view and so a new bean instance.
        return "/content/profiles/winphone/listProfiles.xhtml?faces-redirect=true";
    }

    public boolean checkDuplicateProfile(boolean methodCallByUi) {
        // Duplicating needs only the CREATE right; the source profile's owner is not checked.
        boolean status = SecurityUtilities.hasUserSufficientRights("WINDOWS_PHONE_PROFILE_CREATE");
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    public String onDuplicateProfile(Long id) {
        logger.debug("onDuplicateProfile()");

        if (!checkDuplicateProfile(false))
            return "";

        // load the profile and store a copy of it
        try {
            // Overwrites the tmpProfile shared with the delete flow with the source profile.
            tmpProfile = winPhoneProfileService.get(id);
            WindowsPhoneProfile copied = winPhoneProfileService.duplicate(tmpProfile);
            // The copy's name is passed as a message argument so the user sees which profile was
            // created.
            Utilities.addGlobalMessageToContext("profile_duplicated",
                    "profile_duplicated", new String[] {copied.getName()}, FacesMessage.SEVERITY_INFO);
        } catch (NonUniqueException e) {
            // A NonUniqueException from either get or duplicate is reported as a name/version
            // clash.
            logger.error("could not duplicate " + tmpProfile + ": " +  e.getMessage());
            Utilities.addGlobalMessageToContext(
                    "config_windowsphone_profile_name_version_alreadyExists",
                    "config_windowsphone_profile_name_version_alreadyExists", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch(Exception e) {
            // Every other exception, checked or unchecked, gets the generic error message and ends
            // the action without a reload.
            Utilities.addGlobalMessageToContext("error_occurred",
                    "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not duplicate " + tmpProfile + ": " +  e.getMessage());
            return "";
        }

        // reload list
        try {
            // Reload so the new copy shows up; the method then stays on the current view.
            profiles = winPhoneProfileService.list();
        } catch (PersistenceOperationException e) {
            logger.error("could not load winphone profile list for "
                    + sessionInfo.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred",
                    "error_occurred", FacesMessage.SEVERITY_ERROR);
        } catch (ConcurrentModificationException e) {
            logger.error("could not load winphone profile list for "
                    + sessionInfo.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred",
                    "error_occurred", FacesMessage.SEVERITY_ERROR);
        }

        return "";
    }

    public boolean checkAssignProfile(boolean methodCallByUi) {
        // Requires the TRANSFER right and isMtaWorkingInMtaAccount to be false.
        boolean status = SecurityUtilities.hasUserSufficientRights("WINDOWS_PHONE_PROFILE_TRANSFER")
                         && !sessionInfo.isMtaWorkingInMtaAccount();

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    public String onAssignProfile() {

        logger.debug("onAssignProfile()");

        if (!checkAssignProfile(false)) {
            return "";
        }

        // Stored on the injected session information rather than on this bean, because the
        // redirect below leaves this view.
        sessionInfo.setProfileType(OsPlatform.windowsphone);

        return "/content/profiles/winphone/transferProfile.xhtml?faces-redirect=true";
    }

    /**
     * Called when the user cancels a dialog
     */
    public void onCancelDialogAction() {
        // Clears only the confirm-delete flag; the not-deletable dialogs are closed through
        // onConfirmNotDeletableDialog.
        showDeleteDialog = false;
    }

    public List<WindowsPhoneProfile> getFilteredprofiles() {
        // Only the setter assigns this list; reloading profiles does not touch it.
        return filteredprofiles;
    }

    public void setFilteredprofiles(List<WindowsPhoneProfile> filteredprofiles) {
        this.filteredprofiles = filteredprofiles;
    }

    public WindowsPhoneProfile getTmpProfile() {
        return tmpProfile;
    }

    public void setTmpProfile(WindowsPhoneProfile tmpProfile) {
        this.tmpProfile = tmpProfile;
    }

    public boolean isShowDeleteDialog() {
        return showDeleteDialog;
    }

    public boolean isShowNotDeletableAssignedObjectsDialog() {
        return showNotDeletableAssignedObjectsDialog;
    }

    public boolean isShowNotDeletablePartOfTaskBundleDialog() {
        return showNotDeletablePartOfTaskBundleDialog;
    }

    public boolean isShowNotDeletablePartOfSspGroupSettingDialog() {
        return showNotDeletablePartOfSspGroupSettingDialog;
    }

    public void setShowNotDeletablePartOfSspGroupSettingDialog(boolean showNotDeletablePartOfSsp) {
        this.showNotDeletablePartOfSspGroupSettingDialog = showNotDeletablePartOfSsp;
    }

    public List<Customer> getReferenceCustomers() {
        return referenceCustomers;
    }

    public void setReferenceCustomers(List<Customer> referenceCustomers) {
        this.referenceCustomers = referenceCustomers;
    }
}
