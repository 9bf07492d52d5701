/*
 * Lists the Windows IoT policies and handles the actions on them. init loads the list once per
 * view. onShowPolicy and onEditPolicy copy the request parameters into params, check rights and
 * redirect to the editor, which reads the flags from there. Deleting takes two requests:
 * onDeletePolicy loads the policy with its assignments and task bundles into tmpPolicy and picks
 * one of three dialogs, then onConfirmDeletePolicy checks rights again on tmpPolicy, deletes it
 * and reloads the list. The page reads the dialog flags, and the confirm and cancel actions clear
 * them.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.windowsiot;

import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectHasAssignedObjectsException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectPartOfTaskBundleException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject_;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windowsiotpolicy.WindowsIotPolicy;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.windowsiotpolicy.WindowsIotPolicyService;

import java.io.Serializable;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

/**
 * The list of Windows IoT policies: opens the editor (windowsIotPolicyModelManager) to create, show or edit a policy,
 * and deletes one after a confirmation, as the Android IoT policy list does.
 */
@Named("windowsIotPolicyListManager")
@ViewScoped
public class WindowsIotPolicyListManager implements Serializable
{
    private static final long serialVersionUID = -2217560973127640912L;

    private static final Logger LOGGER = Logger.getLogger(WindowsIotPolicyListManager.class);

    /**
     * faces-redirect=true makes JSF answer with a redirect, so the editor page starts from a new
     * request.
     */
    private static final String EDITOR = "/content/profiles/windows_iot/showProfileContainer.xhtml?faces-redirect=true";

    @Inject
    private SessionParams params;

    @Inject
    private SessionInformation sessionInfo;

    @Inject
    private WindowsIotPolicyService windowsIotPolicyService;

    private List<WindowsIotPolicy> policies;
    /**
     * The policy chosen by onDeletePolicy, kept across requests of the view until it is deleted.
     */
    private WindowsIotPolicy tmpPolicy;
    /**
     * Each flag shows one dialog: either the delete confirmation or one of the two reasons the
     * policy cannot be deleted.
     */
    private boolean showDeleteDialog = false;
    private boolean showNotDeletableAssignedObjectsDialog = false;
    private boolean showNotDeletablePartOfTaskBundleDialog = false;

    @PostConstruct
    public void init()
    {
        LOGGER.debug("init()");
        // A load failure leaves policies null here, and the page gets the error message instead.
        loadPolicies();
    }

    /**
     * Returns false on a database error so callers can stop before reporting success; policies
     * then keeps its previous value.
     */
    private boolean loadPolicies()
    {
        try
        {
            this.policies = this.windowsIotPolicyService.list();
            return true;
        } catch (PersistenceOperationException e)
        {
            LOGGER.error("could not load windowsIotPolicyList for " + this.sessionInfo.getLoggedInUserName() + " - database error", e);
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            return false;
        }
    }

    public boolean checkCreatePolicy(boolean methodCallByUi)
    {
        // methodCallByUi is passed to the two-argument rights check, which decides how a denial is
        // handled.
        return SecurityUtilities.hasUserSufficientRights("WINDOWS_IOT_PROFILE_CREATE", methodCallByUi);
    }

    public boolean checkEditPolicy(boolean methodCallByUi, WindowsIotPolicy windowsIotPolicy)
    {
        return checkOwnPolicy(methodCallByUi, "WINDOWS_IOT_PROFILE_UPDATE", windowsIotPolicy);
    }

    public boolean checkDeletePolicy(boolean methodCallByUi, WindowsIotPolicy windowsIotPolicy)
    {
        return checkOwnPolicy(methodCallByUi, "WINDOWS_IOT_PROFILE_DELETE", windowsIotPolicy);
    }

    /**
     * The right, and a policy of the current customer; with methodCallByUi false a denied check rejects the request.
     */
    private boolean checkOwnPolicy(boolean methodCallByUi, String right, WindowsIotPolicy windowsIotPolicy)
    {
        // The right is checked first, and the null test comes before getCustomer, so a missing
        // policy fails the check instead of throwing. For example, a user with the right who opens
        // a policy of customer 7 while working in customer 8 gets false.
        boolean status = SecurityUtilities.hasUserSufficientRights(right) && (windowsIotPolicy != null) && (windowsIotPolicy.getCustomer().getCustomerId().equals(this.sessionInfo.getCurrentCustomerId()));

        if (!status && !methodCallByUi)
        {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    /**
     * Create (smc_param_createNew) or show; the editor reads the flags from params and the id from the session.
     */
    public String onShowPolicy()
    {
        LOGGER.debug("onShowPolicy()");
        // Copying comes first because the checks below read the flags from params.
        this.params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());

        // There are three cases: creating needs the create right, asking for edit mode here is
        // rejected because editing goes through onEditPolicy, and plain showing needs
        // WINDOWS_IOT_PROFILE_SHOW.
        if (this.params.getParamAsBoolean("smc_param_createNew"))
        {
            if (!checkCreatePolicy(false))
            {
                return "";
            }
        } else if (this.params.getParamAsBoolean("smc_param_editMode"))
        {
            SecurityUtilities.rejectRequest();
        } else if (!SecurityUtilities.hasUserSufficientRights("WINDOWS_IOT_PROFILE_SHOW", false))
        {
            return "";
        }

        return EDITOR;
    }

    public String onEditPolicy(WindowsIotPolicy windowsIotPolicy)
    {
        LOGGER.debug("onEditPolicy()");
        this.params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());

        // Only a request that carries the edit-mode flag may open the editor for editing. The user
        // also needs the update right on a policy of the current customer.
        if (!this.params.getParamAsBoolean("smc_param_editMode"))
        {
            SecurityUtilities.rejectRequest();
        } else if (!checkEditPolicy(false, windowsIotPolicy))
        {
            return "";
        }

        return EDITOR;
    }

    public String onDeletePolicy(final Long id)
    {
        LOGGER.debug("onDeletePolicy");
        if (id == null)
        {
            return "";
        }

        try
        {
            // The task bundles and assigned objects are fetched along with the policy, so the
            // checks below can read them.
            this.tmpPolicy = this.windowsIotPolicyService.getByManagedObjectIdAndCustomerIdInAssignedCustomers(id, false, false, ManagedObject_.taskBundles, ManagedObject_.assignedObjects);

            // A policy of another customer, or a user without the delete right, stops here before
            // any dialog is shown.
            if (!checkDeletePolicy(false, this.tmpPolicy))
            {
                return "";
            }

        } catch (ObjectNotFoundException e1)
        {
            LOGGER.error(String.format("%s: %s", "could not find windowsIotPolicy with id " + id, e1.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e1);
            Utilities.addGlobalMessageToContext("could_not_find", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (PersistenceOperationException | NonUniqueException e1)
        {
            LOGGER.error("could not load windowsIotPolicy for " + this.sessionInfo.getLoggedInUserName() + " - database error", e1);
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        }

        // Assigned objects are tested before task bundles, so a policy with both shows only the
        // assigned-objects dialog. Only a policy with neither gets the confirmation.
        if (this.tmpPolicy.getAssignedObjects() != null && !this.tmpPolicy.getAssignedObjects().isEmpty())
        {
            this.showNotDeletableAssignedObjectsDialog = true;
        } else if (this.tmpPolicy.getTaskBundles() != null && !this.tmpPolicy.getTaskBundles().isEmpty())
        {
            this.showNotDeletablePartOfTaskBundleDialog = true;
        } else
        {
            this.showDeleteDialog = true;
        }

        return "";
    }

    public String onConfirmNotDeletableDialog()
    {
        LOGGER.debug("onConfirmNotDeletableDialog()");
        // All three flags are cleared, so any open dialog closes.
        this.showDeleteDialog = false;
        this.showNotDeletableAssignedObjectsDialog = false;
        this.showNotDeletablePartOfTaskBundleDialog = false;
        return "";
    }

    public String onConfirmDeletePolicy()
    {
        LOGGER.debug("onConfirmDeletePolicy()");
        this.showDeleteDialog = false;

        // The rights are checked again because tmpPolicy comes from an earlier request. A null
        // tmpPolicy, as after a finished delete, fails this check.
        if (!checkDeletePolicy(false, this.tmpPolicy))
        {
            return "";
        }

        try
        {
            this.windowsIotPolicyService.delete(this.tmpPolicy);
        } catch (PersistenceOperationException e)
        {
            LOGGER.error("could not delete windowsIotPolicy with name " + this.tmpPolicy.getName() + " - database error", e);
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (ConcurrentModificationException e)
        {
            LOGGER.error(String.format("%s: %s", "could not delete windowsIotPolicy with name " + this.tmpPolicy.getName() + " - concurrency issue", e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
            Utilities.addGlobalMessageToContext("could_not_delete", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (ManagedObjectHasAssignedObjectsException | ManagedObjectPartOfTaskBundleException e)
        {
            LOGGER.error(String.format("%s: %s", "could not delete windowsIotPolicy with name " + this.tmpPolicy.getName() + " - it is assigned or part of a task bundle", e.getMessage()));
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        }

        // Cleared so that a repeated confirm cannot act on the deleted policy.
        this.tmpPolicy = null;

        // If the reload fails, the policy is already gone, but the user sees the error instead of
        // the success message.
        if (!loadPolicies())
        {
            return "";
        }

        Utilities.addGlobalMessageToContext("general_object_deleted", FacesMessage.SEVERITY_INFO);

        return "/content/profiles/windows_iot/listProfiles.xhtml?faces-redirect=true";
    }

    public void onCancelDialogAction()
    {
        // Only the confirmation closes; tmpPolicy stays set until the next onDeletePolicy replaces
        // it.
        this.showDeleteDialog = false;
    }

    public WindowsIotPolicy getTmpPolicy()
    {
        return tmpPolicy;
    }

    public boolean isShowDeleteDialog()
    {
        return showDeleteDialog;
    }

    public boolean isShowNotDeletableAssignedObjectsDialog()
    {
        return showNotDeletableAssignedObjectsDialog;
    }

    public boolean isShowNotDeletablePartOfTaskBundleDialog()
    {
        return showNotDeletablePartOfTaskBundleDialog;
    }

    public List<WindowsIotPolicy> getPolicies()
    {
        return policies;
    }
}
