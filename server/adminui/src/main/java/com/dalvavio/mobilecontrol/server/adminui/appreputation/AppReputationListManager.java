/*
 * JSF backing bean that lists the app reputations of the session's current OS platform and walks a
 * user through opening or deleting one. init loads the list and sets a single platform flag. A
 * delete takes two requests: onDeleteAppReputation loads the entry into tmpAppReputation and
 * raises one of three dialog flags, then onConfirmDeleteAppReputation deletes that stored entry
 * and reloads the list. The dialog flags and the stored entry live in the bean across postbacks of
 * the same view, and the view reads them through the getters.
 */
package com.dalvavio.mobilecontrol.server.adminui.appreputation;

import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationService;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteria;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.exception.AppReputationIsAssignedToComplianceCriteriaSetException;
import com.dalvavio.mobilecontrol.server.exception.AppReputationIsAssignedToProfileException;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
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
 * View scope keeps this state across postbacks of one page, and JSF requires view-scoped beans to
 * be Serializable.
 */
@ViewScoped
@Named("appReputationListManager")
public class AppReputationListManager implements Serializable
{
    private static final long serialVersionUID = 1616269439936900742L;

    @Inject
    private Logger logger;

    @Inject
    private SessionParams params;

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private AppReputationService appReputationService;

    /**
     * Full list for the session platform, replaced on every reload; load errors leave an empty
     * list rather than null so the table can still render.
     */
    private List<AppReputation> appReputations;

    /**
     * Held only for the view through its getter and setter; no method here reads it.
     */
    private List<AppReputation> filteredAppReputations;

    /**
     * At most one of the three flags is set, once in init from the session platform; all stay
     * false for any other platform.
     */
    private boolean showAndroid;
    private boolean showIos;
    private boolean showWinPhone;

    /**
     * Entry picked by onDeleteAppReputation and deleted by onConfirmDeleteAppReputation; it is
     * cleared only after a successful delete or when it was already null.
     */
    private AppReputation tmpAppReputation;

    private boolean showDeleteDialog = false;

    /**
     * A set because several criteria can belong to the same criteria set; stays null until a
     * delete hits a referenced entry and is never reset afterwards.
     */
    private HashSet<ComplianceCriteriaSet> complianceRulesReferencingAppReputation = null;

    /**
     * Filled only when the entry has no compliance criteria but at least one profile reference;
     * like the set above, never reset.
     */
    private List<ManagedObject> profilesReferencingTemporaryAppReputation = null;

    /**
     * Only one of these flags is raised per delete attempt; onConfirmNotDeletableDialog lowers
     * both.
     */
    private boolean showNotDeletableAssignedToComplianceCriteriaSetDialog = false;
    private boolean showNotDeletableAssignedToProfileDialog = false;

    @PostConstruct
    public void init()
    {
        logger.debug("init()");

        // The same platform value drives both the flag below and the list query.
        OsPlatform platform = this.sessionInformation.getPlatform();
        if (OsPlatform.android.equals(platform))
        {
            this.showAndroid = true;
        }
        else if (OsPlatform.ios.equals(platform))
        {
            this.showIos = true;
        }
        else if (OsPlatform.windowsphone.equals(platform))
        {
            this.showWinPhone = true;
        }

        // On either failure the user gets a generic error message and an empty list instead of an
        // exception.
        try
        {
            this.appReputations = this.appReputationService.listByPlatform(platform);
        }
        catch (PersistenceOperationException e)
        {
            this.logger.error("could not load app reputation list for " + this.sessionInformation.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            this.appReputations = new ArrayList<>();
        }
        catch (ConcurrentModificationException e)
        {
            this.logger.error("could not load app reputation list for " + this.sessionInformation.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            this.appReputations = new ArrayList<>();
        }


    }

    /**
     * Returns "" to stay on the current view when a rights check fails, otherwise redirects to the
     * detail container. Example: with app reputation id 5 in the session and editMode true, the
     * update check runs against customerId; with no id and no createNew, the redirect happens with
     * no check at all.
     */
    public String onShowAppReputation(Long customerId)
    {
        this.logger.debug("onShowAppReputation()");
        // Must run before the parameters are read so editMode and createNew come from this
        // request, not an earlier one.
        this.params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());

        Long appReputationId = this.sessionInformation.getAppReputationId();
        Boolean editMode = this.params.getParamAsBoolean("smc_param_editMode");

        // an existing app reputation should be edited
        if (appReputationId != null && editMode)
        {
            if (!this.checkAppReputationUpdate(false, customerId))
            {
                return "";
            }
        }
        else if (appReputationId != null && !editMode) // an existing app reputation should be shown but not edited
        {
            if (!this.checkAppReputationShow(false))
            {
                return "";
            }
        }
        else if (this.params.getParamAsBoolean("smc_param_createNew")) // a new app reputation should be created
        {
            if (!this.checkAppReputationCreate(false))
            {
                return "";
            }
        }

        // faces-redirect=true makes the browser issue a new GET, so the target page starts a fresh
        // view.
        return "/content/settings/appreputation/showAppReputationContainer.xhtml?faces-redirect=true";
    }

    /**
     * Always returns "", keeping the user on the list; the dialog flags set here decide which
     * dialog the view shows. The rights check comes first, so a rejected user is handled even when
     * id is null.
     */
    public String onDeleteAppReputation(Long id, Long customerId)
    {
        this.logger.debug("onDeleteAppReputation()");
        if (!this.checkDeleteAppReputation(false, customerId))
        {
            return "";
        }

        if (id == null)
        {
            return "";
        }

        try
        {
            this.tmpAppReputation = this.appReputationService.get(id);
        }
        catch (ObjectNotFoundException e)
        {
            this.logger.error("could not find app reputation with id " + id);
            Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
            return "";
        }
        catch (PersistenceOperationException | NonUniqueException e)
        {
            this.logger.error("could not find app reputation with id " + id + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        }
        catch (ConcurrentModificationException e)
        {
            this.logger.error("could not find app reputation with id " + id + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        }

        // check if App reputation is referenced in any compliance rules
        if (this.tmpAppReputation.getComplianceCriteria() != null && !this.tmpAppReputation.getComplianceCriteria().isEmpty())
        {
            this.complianceRulesReferencingAppReputation = new HashSet<>();
            for (ComplianceCriteria compCrit : this.tmpAppReputation.getComplianceCriteria())
            {
                this.complianceRulesReferencingAppReputation.add(compCrit.getComplianceCriteriaSet());
            }

            this.showNotDeletableAssignedToComplianceCriteriaSetDialog = true;
        }
        else if (this.appReputationService.countProfileReferences(this.tmpAppReputation) > 0)
        {
            this.profilesReferencingTemporaryAppReputation = this.appReputationService.selectProfileReferences(this.tmpAppReputation);
            this.showNotDeletableAssignedToProfileDialog = true;
        }
        else
        {
            this.showDeleteDialog = true;
        }

        return "";
    }

    /**
     * The confirm arrives as a separate request, so rights are checked again here.
     * showDeleteDialog is lowered first so the dialog closes even if that check fails.
     */
    public String onConfirmDeleteAppReputation(Long customerId)
    {
        this.logger.debug("onConfirmDeleteAppReputation()");
        this.showDeleteDialog = false;

        if (!this.checkDeleteAppReputation(false, customerId))
        {
            return "";
        }

        if (this.tmpAppReputation != null)
        {
            try
            {
                // Every failure, including the two "assigned" exceptions, gives the same generic
                // error, returns "" and keeps tmpAppReputation so the entry stays selected.
                this.appReputationService.delete(this.tmpAppReputation);
            }
            catch (ConcurrentModificationException e)
            {
                this.logger.error("could not delete app reputation with id " + this.tmpAppReputation.getAppReputationId() + " - concurrency issue");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                return "";
            }
            catch (PersistenceOperationException | NonUniqueException e)
            {
                this.logger.error("could not delete app reputation with id " + this.tmpAppReputation.getAppReputationId() + " - database error");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                return "";
            }
            catch (AppReputationIsAssignedToProfileException e)
            {
                this.logger.error("could not delete app reputation with id " + this.tmpAppReputation.getAppReputationId() + " - it is assigned to profiles");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                return "";
            }
            catch (AppReputationIsAssignedToComplianceCriteriaSetException e)
            {
                this.logger.error(
                        "could not delete app reputation with id " + this.tmpAppReputation.getAppReputationId() + " - it is assigned to compliance criteria sets");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                return "";
            }
        }
        // Reached after a successful delete, or when no entry was stored, in which case no delete
        // call is made and the list is still reloaded.
        this.tmpAppReputation = null;

        try
        {
            // Reload so the deleted entry disappears; the same fallback to an empty list as in
            // init applies.
            this.appReputations = this.appReputationService.listByPlatform(this.sessionInformation.getPlatform());
        }
        catch (PersistenceOperationException e)
        {
            this.logger.error("could not load app reputation list for " + this.sessionInformation.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            this.appReputations = new ArrayList<>();
        }
        catch (ConcurrentModificationException e)
        {
            this.logger.error("could not load app reputation list for " + this.sessionInformation.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            this.appReputations = new ArrayList<>();
        }

        Utilities.addGlobalMessageToContext("general_object_deleted", "general_object_deleted", FacesMessage.SEVERITY_INFO);

        // go back to the list
        return "/content/settings/appreputation/showAppReputationList.xhtml?faces-redirect=true";
    }

    /**
     * Only closes the dialog; tmpAppReputation stays and is overwritten by the next delete
     * attempt.
     */
    public void onCancelDeleteDialog()
    {
        this.showDeleteDialog = false;
    }

    /**
     * Lowers all three flags but leaves the collected reference lists in place.
     */
    public String onConfirmNotDeletableDialog()
    {
        this.logger.debug("onConfirmNotDeletableDialog()");
        this.showDeleteDialog = false;
        this.showNotDeletableAssignedToProfileDialog = false;
        this.showNotDeletableAssignedToComplianceCriteriaSetDialog = false;

        return "";
    }

    /**
     * At the end of the view scope the list is dropped and the injected service is told to destroy
     * itself.
     */
    @PreDestroy
    public void destroy()
    {
        this.logger.debug("destroy()");

        this.appReputations = null;
        this.appReputationService.destroy();
    }

    /**
     * The methodCallByUi value is passed straight to SecurityUtilities, which decides how a
     * missing right is handled.
     */
    public boolean checkAppReputationCreate(boolean methodCallByUi)
    {
        return SecurityUtilities.hasUserSufficientRights("APP_GROUPS_CREATE", methodCallByUi);
    }

    public boolean checkAppReputationShow(boolean methodCallByUi)
    {
        return SecurityUtilities.hasUserSufficientRights("APP_GROUPS_SHOW", methodCallByUi);
    }

    /**
     * Needs the update right plus a non-null customerId equal to the session's customer. Example:
     * session customer 7 and customerId 8 give false, and with methodCallByUi false the request is
     * also rejected; the UI passes true to get the result without a rejection.
     */
    public boolean checkAppReputationUpdate(boolean methodCallByUi, Long customerId)
    {
        boolean status = SecurityUtilities.hasUserSufficientRights("APP_GROUPS_UPDATE") &&
                customerId != null && this.sessionInformation.getCustomerId().equals(customerId);
        if (!status && !methodCallByUi)
        {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    /**
     * Same rule as the update check but with the delete right; a null customerId fails because
     * Long.equals(null) is false.
     */
    public boolean checkDeleteAppReputation(boolean methodCallByUi, Long customerId)
    {
        boolean status = false;

        if (SecurityUtilities.hasUserSufficientRights("APP_GROUPS_DELETE") &&
                this.sessionInformation.getCustomerId().equals(customerId))
        {
            status = true;
        }

        // Only calls from an action method (methodCallByUi false) reject the request; UI checks
        // just get false.
        if (!status && !methodCallByUi)
        {
            SecurityUtilities.rejectRequest();
        }

        return status;

    }

    public List<AppReputation> getAppReputations()
    {
        return this.appReputations;
    }

    public void setAppReputations(List<AppReputation> appReputations)
    {
        this.appReputations = appReputations;
    }

    public List<AppReputation> getFilteredAppReputations()
    {
        return filteredAppReputations;
    }

    public void setFilteredAppReputations(List<AppReputation> filteredAppReputations)
    {
        this.filteredAppReputations = filteredAppReputations;
    }

    public boolean isShowAndroid()
    {
        return showAndroid;
    }

    public boolean isShowIos()
    {
        return showIos;
    }

    public boolean isShowWinPhone()
    {
        return showWinPhone;
    }

    public boolean isShowDeleteDialog()
    {
        return showDeleteDialog;
    }

    /**
     * Exposes the entry picked for deletion so the dialog can show which one will be removed.
     */
    public AppReputation getTmpAppReputation()
    {
        return tmpAppReputation;
    }

    public boolean isShowNotDeletableAssignedToComplianceCriteriaSetDialog()
    {
        return showNotDeletableAssignedToComplianceCriteriaSetDialog;
    }

    public void setShowNotDeletableAssignedToComplianceCriteriaSetDialog(boolean showNotDeletableAssignedToComplianceCriteriaSetDialog)
    {
        this.showNotDeletableAssignedToComplianceCriteriaSetDialog = showNotDeletableAssignedToComplianceCriteriaSetDialog;
    }

    public boolean isShowNotDeletableAssignedToProfileDialog()
    {
        return showNotDeletableAssignedToProfileDialog;
    }

    public void setShowNotDeletableAssignedToProfileDialog(boolean showNotDeletableAssignedToProfileDialog)
    {
        this.showNotDeletableAssignedToProfileDialog = showNotDeletableAssignedToProfileDialog;
    }

    /**
     * Null until an entry with profile references is picked for deletion.
     */
    public List<ManagedObject> getProfilesReferencingTemporaryAppReputation()
    {
        return profilesReferencingTemporaryAppReputation;
    }

    /**
     * Null until an entry with compliance criteria is picked for deletion; it holds each criteria
     * set once.
     */
    public HashSet<ComplianceCriteriaSet> getComplianceRulesReferencingAppReputation()
    {
        return complianceRulesReferencingAppReputation;
    }

}
