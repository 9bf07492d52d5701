/*
 * Backs the internal group list view. On construction it loads all internal user groups, then
 * checks that the customer's user management mode is "internal". It routes to the group detail
 * page and runs deletion in two steps. onDeleteInternalGroup fetches the group into
 * tmpInternalGroup and raises showDeleteDialog; onConfirmDeleteInternalGroup deletes that held
 * group, reloads the list and redirects. Each action checks its right through SecurityUtilities
 * with methodCallByUi set to false. Failures are logged and shown as global Faces messages keyed
 * by resource names, and the action returns "" so the current page stays.
 */
package com.dalvavio.mobilecontrol.server.adminui.internalusers;

import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserGroup;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserGroupService;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;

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

@Named("internalGroupListManager")
@ViewScoped
public class InternalGroupListManager implements Serializable {
    private static final long serialVersionUID = 4908489890773755019L;

    @Inject
    private Logger logger;

    @Inject
    private SessionParams params;

    @Inject
    private SessionInformation sessionInfo;

    @Inject
    private CustomerService customerService;

    @Inject
    private InternalUserGroupService internalGroupService;

    /**
     * Stays null if the load in init fails.
     */
    private List<InternalUserGroup> internalGroups;

    private List<InternalUserGroup> filteredInternalGroups;

    /**
     * The group picked in the first delete step, kept by the view scope until the confirm request
     * uses it.
     */
    private InternalUserGroup tmpInternalGroup;

    private boolean showDeleteDialog = false;

    @PostConstruct
    public void init() {
        logger.debug("init()");

        // A failed load leaves internalGroups null, and init still goes on to the mode check.
        try {
            internalGroups = internalGroupService.list();
        } catch (final PersistenceOperationException e) {
            logger.error("could not load internal groups for " + sessionInfo.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
        } catch (final ConcurrentModificationException e) {
            logger.error("could not load internal groups for " + sessionInfo.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
        }

        // A mode other than "internal", including a null property value, adds an error message and
        // sends the user to the index page. The group list has already been loaded by then.
        final Customer customer = customerService.get(sessionInfo.getCustomerId());
        final String userManagementMode = customer.getPropertyValue(
                "general.usermanagement.mode");
        if (!"internal".equals(userManagementMode)) {
            logger.error("wrong management mode view requested. rejecting access.");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/index.xhtml");
        }
    }

    /**
     * Drops the list and calls destroy on both injected services when the view scope ends.
     */
    @PreDestroy
    public void destroy() {
        logger.debug("destroy()");
        internalGroups = null;

        customerService.destroy();
        internalGroupService.destroy();
    }

    /**
     * Each check method maps one action to one right name and passes methodCallByUi through
     * unchanged.
     */
    public boolean checkShowInternalGroup(final boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("INTERNAL_USER_SHOW", methodCallByUi);
    }

    public boolean checkEditInternalGroup(final boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("INTERNAL_USER_UPDATE", methodCallByUi);
    }

    public boolean checkCreateInternalGroup(final boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("INTERNAL_USER_CREATE", methodCallByUi);
    }

    public String onShowInternalGroup() {
        logger.debug("onShowInternalGroup()");
        // Copies the request parameters into params before the flags are read from it.
        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext()
                .getRequestParameterMap());
        // createNew takes precedence over editMode; the third branch only applies when neither
        // flag is set and the show right is missing. For example, with both flags true, only the
        // create right is checked.
        if (params.getParamAsBoolean("smc_param_createNew")) {
            if (!checkCreateInternalGroup(false)) {
                return "";
            }
        } else if (params.getParamAsBoolean("smc_param_editMode")) {
            if (!checkEditInternalGroup(false)) {
                return "";
            }
        } else if (!(params.getParamAsBoolean("smc_param_createNew") || params
                .getParamAsBoolean("smc_param_editMode")) && !checkShowInternalGroup(false)) {
            return "";
        }

        // faces-redirect=true makes the browser request the detail page as a new GET.
        return "/content/internalusers/showInternalGroup.xhtml?faces-redirect=true";
    }

    public boolean checkDeleteInternalGroup(final boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("INTERNAL_USER_DELETE", methodCallByUi);
    }

    /**
     * First delete step; it only loads the group and opens the dialog. A null id returns with no
     * message. A failed lookup leaves tmpInternalGroup and showDeleteDialog as they were.
     */
    public String onDeleteInternalGroup(final Long id) {
        logger.debug("onDeleteInternalGroup()");

        if (!checkDeleteInternalGroup(false)) {
            return "";
        }

        if (id == null) {
            return "";
        }

        try {
            tmpInternalGroup = internalGroupService.get(id);
        } catch (final ObjectNotFoundException e) {
            logger.error("could not find group with id " + id, e);
            Utilities.addGlobalMessageToContext("could_not_delete", "could_not_delete",
                    FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (final PersistenceOperationException | NonUniqueException e) {
            logger.error("could not find group with id " + id + " - database error", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (final ConcurrentModificationException e) {
            logger.error("could not find group with id " + id + " - concurrency issue", e);
            Utilities.addGlobalMessageToContext("could_not_find", "could_not_find",
                    FacesMessage.SEVERITY_ERROR);
            return "";
        }

        showDeleteDialog = true;
        return "";
    }

    /**
     * The right is checked again because confirmation arrives as a separate request. The dialog
     * flag is cleared before the delete, so the dialog closes even when the delete fails.
     */
    public String onConfirmDeleteInternalGroup() {
        logger.debug("onConfirmDeleteInternalGroup()");

        if (!checkDeleteInternalGroup(false)) {
            return "";
        }

        showDeleteDialog = false;
        try {
            internalGroupService.delete(tmpInternalGroup);
        } catch (final PersistenceOperationException e) {
            logger.error("database error", e);
            Utilities.addGlobalMessageToContext("could_not_delete", "could_not_delete",
                    FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (final ConcurrentModificationException e) {
            logger.error("The ssp group has already been deleted by another transaction", e);
            Utilities.addGlobalMessageToContext("could_not_delete", "could_not_delete",
                    FacesMessage.SEVERITY_ERROR);
            return "";
        }
        // Cleared only after a successful delete; if the delete fails, the group stays held.
        tmpInternalGroup = null;

        // refresh the group list
        try {
            // If this reload fails, the action returns "" even though the group has already been
            // deleted.
            internalGroups = internalGroupService.list();
        } catch (final PersistenceOperationException e) {
            logger.error("could not load internal groups for " + sessionInfo.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (final ConcurrentModificationException e) {
            logger.error("could not load internal groups for " + sessionInfo.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
            return "";
        }

        Utilities.addGlobalMessageToContext("general_object_deleted", "general_object_deleted",
                FacesMessage.SEVERITY_INFO);
        // The redirect starts a new view, so a fresh instance of this bean reloads the list in
        // init.
        return "/content/internalusers/listInternalGroups.xhtml?faces-redirect=true";
    }

    /**
     * Closes the dialog but keeps tmpInternalGroup.
     */
    public void onCancelDialogAction() {
        showDeleteDialog = false;
    }

    /**
     * Goes back to the internal users list, not the group list.
     */
    public String onCancel() {
        logger.debug("onCancel()");
        return "/content/internalusers/listInternalUsers.xhtml?faces-redirect=true";
    }

    public List<InternalUserGroup> getInternalGroups() {
        return internalGroups;
    }

    public void setInternalGroups(final List<InternalUserGroup> internalGroups) {
        this.internalGroups = internalGroups;
    }

    public List<InternalUserGroup> getFilteredInternalGroups() {
        return filteredInternalGroups;
    }

    public void setFilteredInternalGroups(final List<InternalUserGroup> filteredInternalGroups) {
        this.filteredInternalGroups = filteredInternalGroups;
    }

    public boolean isShowDeleteDialog() {
        return showDeleteDialog;
    }

    public InternalUserGroup getTmpInternalGroup() {
        return tmpInternalGroup;
    }

    public void setTmpInternalGroup(final InternalUserGroup tmpInternalGroup) {
        this.tmpInternalGroup = tmpInternalGroup;
    }
}
