/*
 * View-scoped JSF backing bean behind the Android IoT policy list page: it loads the policy list
 * from the service when constructed, offers permission checks that both the page and its own
 * action methods call, and returns navigation outcomes for show, edit, create, duplicate, delete
 * and assign. Deletion spans two requests: onDeletePolicy loads the policy into tmpPolicy and
 * raises one of three dialog flags, then onConfirmDeletePolicy re-checks rights on that same
 * tmpPolicy before deleting. The list is reloaded from the service after a duplicate and after a
 * delete. Actions that do not navigate away return an empty string outcome.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.androidiot;

import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectHasAssignedObjectsException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectPartOfTaskBundleException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject_;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidiotpolicy.AndroidIotPolicy;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.androidiotpolicy.AndroidIotPolicyService;

import java.io.Serializable;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

@Named("androidIotPolicyListManager")
@ViewScoped
public class AndroidIotPolicyListManager implements Serializable
{
    private static final long serialVersionUID = 900641479974195963L;

    private static final Logger LOGGER = Logger.getLogger(AndroidIotPolicyListManager.class);

    @Inject
    private SessionParams params;

    @Inject
    private SessionInformation sessionInfo;

    @Inject
    private AndroidIotPolicyService androidIotPolicyService;

    /**
     * Full policy list for the page; replaced after duplicate and delete, and left unchanged (null
     * if nothing was ever loaded) when a load fails.
     */
    private List<AndroidIotPolicy> policies;
    /**
     * Only read and written through its accessors; no method in this class fills it.
     */
    private List<AndroidIotPolicy> filteredpolicies;
    /**
     * Policy being duplicated or deleted; set by onDuplicatePolicy and onDeletePolicy, read again
     * by onConfirmDeletePolicy in a later request, and cleared only after a successful delete.
     */
    private AndroidIotPolicy tmpPolicy;
    /**
     * At most one of these three dialog flags is raised per onDeletePolicy call; they stay raised
     * until a confirm or cancel action lowers them.
     */
    private boolean showDeleteDialog = false;
    private boolean showNotDeletableAssignedObjectsDialog = false;
    private boolean showNotDeletablePartOfTaskBundleDialog = false;

    @PostConstruct
    public void init()
    {
        LOGGER.debug("init()");

        try
        {
            // On failure the previous value of policies is kept, which right after construction
            // means null.
            this.policies = this.androidIotPolicyService.list();

        } catch (PersistenceOperationException e)
        {
            LOGGER.error("could not load androidIotPolicyList for " + this.sessionInfo.getLoggedInUserName() + " - database error", e);
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
        }
    }

    public boolean checkShowPolicy(boolean methodCallByUi)
    {
        // The methodCallByUi flag is handed to the SecurityUtilities overload, unlike the edit,
        // delete and assign checks, which decide on rejection themselves.
        return SecurityUtilities.hasUserSufficientRights("ANDROID_IOT_PROFILE_SHOW", methodCallByUi);
    }

    public boolean checkEditPolicy(boolean methodCallByUi, AndroidIotPolicy androidIotPolicy)
    {
        // Needs the update right, a non-null policy and a policy customer equal to the session's
        // current customer; the && order means a null policy is never dereferenced.
        boolean status = SecurityUtilities.hasUserSufficientRights("ANDROID_IOT_PROFILE_UPDATE") && (androidIotPolicy != null) && (androidIotPolicy.getCustomer().getCustomerId().equals(this.sessionInfo.getCurrentCustomerId()));

        // Calls from the page only get false so it can hide controls; calls from action methods
        // also reject the request.
        if (!status && !methodCallByUi)
        {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    public boolean checkCreatePolicy(boolean methodCallByUi)
    {
        return SecurityUtilities.hasUserSufficientRights("ANDROID_IOT_PROFILE_CREATE", methodCallByUi);
    }

    public String onEditPolicy(AndroidIotPolicy androidIotPolicy)
    {
        LOGGER.debug("onEditPolicy()");
        // Copies this request's parameters into the injected params object so the flag lookups
        // below see the values sent with this request.
        this.params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());

        // Editing is only accepted when smc_param_editMode is true, and then only if
        // checkEditPolicy passes for the given policy.
        if (this.params.getParamAsBoolean("smc_param_editMode"))
        {
            if (!checkEditPolicy(false, androidIotPolicy))
            {
                return "";
            }
        } else
            SecurityUtilities.rejectRequest();

        return "/content/profiles/android_iot/showPolicyContainer.xhtml?faces-redirect=true";
    }

    public String onShowPolicy()
    {
        LOGGER.debug("onShowPolicy()");
        this.params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());

        // Three cases: createNew needs the create right; editMode without createNew is rejected,
        // since editing goes through onEditPolicy with its customer check; neither flag needs only
        // the show right.
        if (this.params.getParamAsBoolean("smc_param_createNew"))
        {
            if (!checkCreatePolicy(false))
            {
                return "";
            }
        } else if (this.params.getParamAsBoolean("smc_param_editMode"))
        {
            SecurityUtilities.rejectRequest();
        } else
        {
            if (!this.params.getParamAsBoolean("smc_param_createNew") && !this.params.getParamAsBoolean("smc_param_editMode"))
            {
                if (!checkShowPolicy(false))
                {
                    return "";
                }
            }
        }

        return "/content/profiles/android_iot/showPolicyContainer.xhtml?faces-redirect=true";
    }

    public boolean checkDuplicatePolicy(boolean methodCallByUi)
    {
        // Only the create right is checked here; the policy to copy is looked up afterwards by id.
        boolean status = SecurityUtilities.hasUserSufficientRights("ANDROID_IOT_PROFILE_CREATE");

        if (!status && !methodCallByUi)
        {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    public String onDuplicatePolicy(final Long id)
    {
        LOGGER.debug("onDuplicatePolicy()");

        // Rights are checked before the lookup, so a refused user triggers no database access.
        if (!checkDuplicatePolicy(false))
        {
            return "";
        }

        try
        {
            // A missing id and a persistence or uniqueness failure get different messages:
            // could_not_find versus error_occurred.
            this.tmpPolicy = this.androidIotPolicyService.getByManagedObjectIdAndCustomerIdInAssignedCustomers(id, false, false);
        } catch (ObjectNotFoundException e1)
        {
            final String msg = "could not find androidIotPolicy with id " + id;
            LOGGER.error(String.format("%s: %s", msg, e1.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e1);
            Utilities.addGlobalMessageToContext("could_not_find", FacesMessage.SEVERITY_ERROR);

            return "";
        } catch (PersistenceOperationException | NonUniqueException e1)
        {
            LOGGER.error("could not load androidIotPolicy for " + this.sessionInfo.getLoggedInUserName() + " - database error", e1);
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        }

        try
        {
            // The returned copy, not tmpPolicy, supplies the name shown in the success message.
            final AndroidIotPolicy copied = this.androidIotPolicyService.duplicate(this.tmpPolicy);
            Utilities.addGlobalMessageToContext("policy_duplicated", new String[]{copied.getName()}, FacesMessage.SEVERITY_INFO);

        } catch (NonUniqueException e)
        {
            // NonUniqueException is caught before the generic Exception handler, so a name and
            // version clash gets its own message key.
            LOGGER.error("Policy could not be saved. A policy with this name and version already exists.", e);
            Utilities.addGlobalMessageToContext("config_android_iot_policy_name_version_alreadyExists", FacesMessage.SEVERITY_ERROR);

            return "";
        } catch (Exception e)
        {
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            LOGGER.error("could not duplicate " + this.tmpPolicy, e);
            return "";
        }

        try
        {
            // Reloads so the new copy shows in the table; a failure here adds an error message but
            // the duplicate itself has already been saved.
            this.policies = this.androidIotPolicyService.list();

        } catch (PersistenceOperationException e)
        {
            LOGGER.error("could not load androidIotPolicyList for " + this.sessionInfo.getLoggedInUserName() + " - database error", e);
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
        }

        return "";
    }

    public boolean checkDeletePolicy(boolean methodCallByUi, AndroidIotPolicy androidIotPolicy)
    {
        boolean status = SecurityUtilities.hasUserSufficientRights("ANDROID_IOT_PROFILE_DELETE") && (androidIotPolicy != null) && (androidIotPolicy.getCustomer().getCustomerId().equals(this.sessionInfo.getCurrentCustomerId()));

        if (!status && !methodCallByUi)
        {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    public String onDeletePolicy(final Long id)
    {
        LOGGER.debug("onDeletePolicy");
        // A null id is ignored without any message.
        if (id == null)
        {
            return "";
        }

        try
        {
            // Also fetches taskBundles and assignedObjects, which the emptiness checks below read
            // to pick the dialog.
            this.tmpPolicy = this.androidIotPolicyService.getByManagedObjectIdAndCustomerIdInAssignedCustomers(id, false, false, ManagedObject_.taskBundles, ManagedObject_.assignedObjects);

            // The rights check runs after the load because it needs the policy's customer; a
            // policy of another customer returns without raising any dialog.
            if (!checkDeletePolicy(false, this.tmpPolicy))
            {
                return "";
            }

        } catch (ObjectNotFoundException e1)
        {
            final String msg = "could not find androidIotPolicy with id " + id;
            LOGGER.error(String.format("%s: %s", msg, e1.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e1);
            Utilities.addGlobalMessageToContext("could_not_find", FacesMessage.SEVERITY_ERROR);

            return "";
        } catch (PersistenceOperationException | NonUniqueException e1)
        {
            LOGGER.error("could not load androidIotPolicy for " + this.sessionInfo.getLoggedInUserName() + " - database error", e1);
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        }

        // Assigned objects win over task bundles: a policy that has both shows only the
        // assigned-objects dialog, and only a policy with neither gets the confirm dialog.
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

        // Lowers all three flags, whichever dialog was open.
        this.showDeleteDialog = false;
        this.showNotDeletableAssignedObjectsDialog = false;
        this.showNotDeletablePartOfTaskBundleDialog = false;
        return "";
    }

    public String onConfirmDeletePolicy()
    {
        LOGGER.debug("onConfirmDeletePolicy()");
        // The dialog is closed before the checks so it stays hidden even when deletion is refused
        // or fails.
        this.showDeleteDialog = false;

        // Re-checks because tmpPolicy was set in an earlier request and can also be replaced
        // through setTmpPolicy.
        if (!checkDeletePolicy(false, this.tmpPolicy))
        {
            return "";
        }

        if (tmpPolicy != null)
        {
            try
            {
                // The service can still refuse with assigned-object or task-bundle exceptions if
                // the policy gained references after the dialog was shown; these are caught below
                // with a generic error message.
                this.androidIotPolicyService.delete(this.tmpPolicy);

            } catch (PersistenceOperationException e)
            {
                LOGGER.error("could not delete androidIotPolicy with name " + this.tmpPolicy.getName() + " - database error", e);
                Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                return "";
            } catch (ConcurrentModificationException e)
            {
                final String msg = "could not delete androidIotPolicy with id " + this.tmpPolicy.getName() + " - concurrency issue";
                LOGGER.error(String.format("%s: %s", msg, e.getMessage()));
                LOGGER.debug("Stacktrace of caught error", e);
                Utilities.addGlobalMessageToContext("could_not_delete", FacesMessage.SEVERITY_ERROR);

                return "";
            } catch (ManagedObjectHasAssignedObjectsException e)
            {
                final String msg = "could not delete policy with id " + this.tmpPolicy.getName() + " - it has assigned objects";
                LOGGER.error(String.format("%s: %s", msg, e.getMessage()));
                Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                return "";
            } catch (ManagedObjectPartOfTaskBundleException e)
            {
                final String msg = "could not delete policy with id " + this.tmpPolicy.getName() + " - it is part of taskbundle";
                LOGGER.error(String.format("%s: %s", msg, e.getMessage()));
                Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                return "";
            }
        }

        // Cleared only on success; every failure path above returns with tmpPolicy still set.
        this.tmpPolicy = null;

        try
        {
            this.policies = this.androidIotPolicyService.list();
        } catch (PersistenceOperationException e)
        {
            LOGGER.error("could not load androidIotPolicyList for " + this.sessionInfo.getLoggedInUserName() + " - database error", e);
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        }

        // The success message is only added when the reload also succeeds; a failed reload returns
        // an empty outcome without it, though the policy is already deleted.
        Utilities.addGlobalMessageToContext("general_object_deleted", FacesMessage.SEVERITY_INFO);

        return "/content/profiles/android_iot/listPolicies.xhtml?faces-redirect=true";
    }

    public boolean checkAssignPolicy(boolean methodCallByUi)
    {
        // Besides the transfer right, the call is refused whenever the session reports
        // isMtaWorkingInMtaAccount as true.
        boolean status = SecurityUtilities.hasUserSufficientRights("ANDROID_IOT_PROFILE_TRANSFER") && !this.sessionInfo.isMtaWorkingInMtaAccount();

        if (!status && !methodCallByUi)
        {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    public String onAssignPolicy()
    {
        LOGGER.debug("onAssignPolicy()");

        if (!checkAssignPolicy(false))
        {
            return "";
        }

        // Records the Android IoT platform on the session before redirecting to the assign page.
        this.sessionInfo.setProfileType(OsPlatform.androidiot);

        return "/content/profiles/android_iot/assignPolicy.xhtml?faces-redirect=true";
    }

    /**
     * Lowers only the confirm-delete flag and leaves tmpPolicy set; the two not-deletable flags
     * are lowered by onConfirmNotDeletableDialog.
     */
    public void onCancelDialogAction()
    {
        this.showDeleteDialog = false;
    }

    public List<AndroidIotPolicy> getFilteredpolicies()
    {
        return filteredpolicies;
    }

    public void setFilteredpolicies(List<AndroidIotPolicy> filteredpolicies)
    {
        this.filteredpolicies = filteredpolicies;
    }

    public AndroidIotPolicy getTmpPolicy()
    {
        return tmpPolicy;
    }

    /**
     * Whatever is set here is what onConfirmDeletePolicy checks and deletes.
     */
    public void setTmpPolicy(AndroidIotPolicy tmpPolicy)
    {
        this.tmpPolicy = tmpPolicy;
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

    public List<AndroidIotPolicy> getPolicies()
    {
        return policies;
    }

    public void setPolicies(List<AndroidIotPolicy> policies)
    {
        this.policies = policies;
    }
}
