/*
 * Backs a view-scoped list page of SSP text templates for the current customer. init loads the
 * list once, and onShow and onShowGroupSettings return redirect outcomes only after a security
 * check passes. Deletion takes two steps: onDelete loads the template with its post-install and
 * terms-of-use usages into tmpTemplate and opens either a confirm dialog or a not-deletable dialog
 * listing the configurations that use it, then onDeleteConfirm deletes whatever tmpTemplate holds.
 * checkDelete guards both steps, so onDelete must run before a confirm, and onDeleteCancel clears
 * the selection and both dialog flags.
 */
package com.dalvavio.mobilecontrol.server.adminui.settings.ssp;

import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;
import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.sspgroupconfig.SspEnrollmentConfiguration;
import com.dalvavio.mobilecontrol.server.commons.sspgroupconfig.SspTextTemplate;
import com.dalvavio.mobilecontrol.server.commons.sspgroupconfig.SspTextTemplateDAO;
import com.dalvavio.mobilecontrol.server.commons.sspgroupconfig.SspTextTemplate_;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

/**
 * Manages all actions on the ssp text template list page
 */
@Named("sspGroupConfigTextTemplateListManager")
@ViewScoped
public class SspGroupConfigTextTemplateListManager implements
        Serializable {

    private static final long serialVersionUID = -5225149977048493571L;

    private static final Logger LOGGER = Logger.getLogger(SspGroupConfigTextTemplateListManager.class);

    @Inject
    protected UserBean userBean;

    @Inject
    protected SessionInformation sessionInformation;

    @Inject
    protected SessionParams params;

    @Inject
    protected SspGroupConfigSecurityContext securityContext;

    @Inject
    protected SspTextTemplateDAO dao;

    @Inject
    protected FacesContextService facesContextService;

    /**
     * Loaded from the DAO for the current customer in init and reloaded only after a successful
     * delete.
     */
    protected List<SspTextTemplate> templates;

    /**
     * Template picked for deletion: set by onDelete with its usage collections loaded, read by
     * checkDelete and onDeleteConfirm, and cleared by onDeleteCancel.
     */
    protected SspTextTemplate tmpTemplate;

    /**
     * When onDelete gets past its checks it sets exactly one of these two flags to true.
     */
    protected boolean showDeleteDialog;
    protected boolean showNotDeletableDialog;

    /**
     * Filled only when the template is in use: post-install usages first, then terms-of-use
     * usages, so a configuration that uses the template for both appears twice.
     */
    protected List<SspEnrollmentConfiguration> templatesUsedInConfigs;

    /** Initialize the list with all available ssp text templates */
    @PostConstruct
    public void init() {
        templates = dao.list(sessionInformation.getCurrentCustomerId());
    }

    /**
     * Opens the page to display/edit the ssp text template entry. Redirect the user there
     * accordingly if he has the needed rights
     *
     * @return navigation outcome
     */
    public String onShow() {
        LOGGER.debug("onShow()");

        // The request parameters must be copied into the session params first, because the
        // createNew and editMode flags below are read from there.
        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());

        // createNew wins over editMode; with neither flag set, only the show right is checked.
        if (params.getParamAsBoolean("smc_param_createNew")) {
            if (!securityContext.checkTextTemplateCreate(false)) {
                return "";
            }
        } else if (params.getParamAsBoolean("smc_param_editMode")) {
            if (!securityContext.checkTextTemplateEdit(false)) {
                return "";
            }
        } else if (!securityContext.checkTextTemplateShow(false)) {
            return "";
        }

        return "/content/settings/ssp/showSspTextPreset.xhtml?faces-redirect=true";
    }

    /**
     * Checks if the delete should be executed
     *
     * @param methodCallByUi true if the method was called from the UI, otherwise false
     * @return true if the delete can be executed, otherwise false
     */
    public boolean checkDelete(boolean methodCallByUi) {
        LOGGER.debug("checkDelete()");
        // All three conditions must hold: the delete right, a selected template, and an owning
        // customer equal to the session's current customer. Short-circuiting means getCustomer is
        // only called when tmpTemplate is non-null.
        boolean status = securityContext.checkTextTemplateDelete(methodCallByUi) && tmpTemplate != null
                && tmpTemplate.getCustomer().getCustomerId().equals(sessionInformation.getCurrentCustomerId());

        // Only a call with methodCallByUi false rejects the request; a UI call just receives
        // false.
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    /**
     * Checks if the template can be deleted and opens the accordingly dialog
     *
     * @param textTemplateId id of the text template which should be deleted
     * @return an empty string
     */
    public String onDelete(Long textTemplateId) {
        LOGGER.debug("onDelete()");

        //First get the fully loaded object
        try {
            // The two usage attributes are fetched along with the template so the emptiness test
            // below can read them. If either exception is thrown, the assignment never happens and
            // tmpTemplate keeps its earlier value.
            tmpTemplate = dao.getByIdWithOwnerCheck(textTemplateId, sessionInformation.getCurrentCustomerId(),
                    SspTextTemplate_.postInstallTextUsage, SspTextTemplate_.termsOfUseUsage);
        } catch (ObjectNotFoundException e) {
            LOGGER.error(String.format("%s: %s", "could not find ssp text template with id " + textTemplateId, e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
            facesContextService.addGlobalMessageToContext("could_not_find", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (PersistenceOperationException e) {
            LOGGER.error(String.format("%s: %s", "could not find ssp text template with id " + textTemplateId + " - database error",
                    e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
            facesContextService.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        }

        // This must come after the load, because checkDelete inspects tmpTemplate and its
        // customer.
        if (!checkDelete(false)) {
            return "";
        }

        // Example: no post-install usages and no terms-of-use usages gives the confirm dialog. One
        // usage in either collection gives the not-deletable dialog with a one-entry list.
        if (tmpTemplate.getPostInstallTextUsage().isEmpty() && tmpTemplate.getTermsOfUseUsage().isEmpty()) {
            showDeleteDialog = true;
            showNotDeletableDialog = false;
        } else {
            templatesUsedInConfigs = new ArrayList<>();
            templatesUsedInConfigs.addAll(tmpTemplate.getPostInstallTextUsage());
            templatesUsedInConfigs.addAll(tmpTemplate.getTermsOfUseUsage());
            showDeleteDialog = false;
            showNotDeletableDialog = true;
        }

        return "";
    }

    /**
     * Deletes the ssp text template which was previously set to the tmp variable with
     * {@link #onDelete(Long)}
     *
     * @return an empty string
     */
    public String onDeleteConfirm() {
        LOGGER.debug("onDeleteConfirm()");

        // Confirm arrives as a separate request, so ownership and rights are checked again against
        // the tmpTemplate kept in the view scope.
        if (!checkDelete(false)) {
            return "";
        }

        try {
            // Only on success is the dialog closed and the list reloaded. In both catch branches
            // showDeleteDialog stays true and templates is left unchanged.
            dao.delete(tmpTemplate, sessionInformation.getLoggedInUserName());

            facesContextService.displayObjectDeletedMessage();
            showDeleteDialog = false;
            templates = dao.list(sessionInformation.getCurrentCustomerId());
            return "";
        } catch (PersistenceOperationException e) {
            LOGGER.error(String.format("%s: %s", "could not delete ssp text template with name " + tmpTemplate.getName()
                    + " - database error", e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
            facesContextService.addGlobalMessageToContext("could_not_delete", FacesMessage.SEVERITY_ERROR);
            return "";

        } catch (ConcurrentModificationException e) {
            LOGGER.error(String.format("%s: %s", "could not delete ssp text template with name " + tmpTemplate.getName()
                    + " - concurrency issue", e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
            facesContextService.addGlobalMessageToContext("could_not_delete", FacesMessage.SEVERITY_ERROR);
            return "";
        }
    }

    /**
     * Do nothing and close the dialog
     */
    public void onDeleteCancel() {
        LOGGER.debug("onDeleteCancel()");

        // Resetting all four fields leaves neither dialog open and no template selected for a
        // later confirm.
        templatesUsedInConfigs = null;
        tmpTemplate = null;
        showDeleteDialog = false;
        showNotDeletableDialog = false;
    }

    /**
     * Opens the list of ssp group configurations. Redirects to error page if the user doesnt have
     * the needed rights
     *
     * @return navigation outcome
     */
    public String onShowGroupSettings() {
        LOGGER.debug("onShowGroupSettings()");

        // Opening the group configuration list requires the group-config browse right, not a
        // text-template right.
        if (!securityContext.checkGroupConfigSettingsBrowse(false)) {
            return "";
        }

        return "/content/settings/ssp/listSspGroupConfigs.xhtml?faces-redirect=true";
    }

    //GETTER & SETTER

    public List<SspTextTemplate> getTemplates() {
        return templates;
    }

    public void setTemplates(List<SspTextTemplate> templates) {
        this.templates = templates;
    }

    public SspTextTemplate getTmpTemplate() {
        return tmpTemplate;
    }

    public void setTmpTemplate(SspTextTemplate tmpTemplate) {
        this.tmpTemplate = tmpTemplate;
    }

    public boolean isShowDeleteDialog() {
        return showDeleteDialog;
    }

    public void setShowDeleteDialog(boolean showDeleteDialog) {
        this.showDeleteDialog = showDeleteDialog;
    }

    public boolean isShowNotDeletableDialog() {
        return showNotDeletableDialog;
    }

    public void setShowNotDeletableDialog(boolean showNotDeletableDialog) {
        this.showNotDeletableDialog = showNotDeletableDialog;
    }

    public List<SspEnrollmentConfiguration> getTemplatesUsedInConfigs() {
        return templatesUsedInConfigs;
    }

    public void setTemplatesUsedInConfigs(List<SspEnrollmentConfiguration> templatesUsedInConfigs) {
        this.templatesUsedInConfigs = templatesUsedInConfigs;
    }
}
