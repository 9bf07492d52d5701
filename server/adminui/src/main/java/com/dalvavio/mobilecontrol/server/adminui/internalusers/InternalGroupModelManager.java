/*
 * Backs a view-scoped JSF page for viewing, editing and creating one internal user group. On
 * construction, init reads session parameters to load an existing group by ID or create a new one,
 * then sends the user to the index page unless the session's customer uses internal user
 * management. The editMode and newInternalGroup flags set there decide which right checkSave
 * demands and whether checkSwitchToEditMode allows the switch. Each on* action runs its check with
 * methodCallByUi false, so a failed check also rejects the request. onSave persists through the
 * group service and maps each failure to a message and a navigation outcome, and destroy releases
 * both services when the view scope ends.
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

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

/**
 * Model manager for internal group object.
 *
 */
@Named("internalGroupModelManager")
@ViewScoped
public class InternalGroupModelManager implements Serializable {

    private static final long serialVersionUID = 8049201729231577873L;

    @Inject
    private Logger logger;

    @Inject
    private InternalUserGroupService internalGroupService;

    @Inject
    private SessionParams params;

    @Inject
    private SessionInformation sessionInfo;

    @Inject
    private CustomerService customerService;

    /**
     * True while the form may be edited: it comes from the editMode parameter, is forced on for
     * new groups, and is turned on by onSwitchToEditMode.
     */
    boolean editMode;

    /**
     * Marks a group not yet persisted, so checkSave requires the create right instead of the
     * update right.
     */
    boolean newInternalGroup;

    /**
     * The group bound to the page: loaded or created in init, replaced by a freshly read copy
     * after a concurrent change in onSave, and cleared by onCancel.
     */
    private InternalUserGroup internalGroup;

    /**
     * Runs once after injection, before the page uses the bean.
     */
    @PostConstruct
    public void init() {

        logger.debug("init()");

        // determine mode -> edit of existing object? create of new one
        // retrieve ID of requested object
        final Long internalGroupId = this.params.getParamAsLong("smc_param_objectId");
        // An object ID takes precedence, so when it is present the createNew parameter is never
        // read.
        if (internalGroupId != null) {
            // navigated to object already persisted
            try {
                this.internalGroup = this.internalGroupService.get(internalGroupId);
            } catch (final ObjectNotFoundException e) {
                // Each lookup failure logs, queues a global message and asks to navigate back to
                // the group list. The three catches differ only in message key and log text.
                this.logger.error("could not find internal group with id " + internalGroupId, e);
                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find",
                        FacesMessage.SEVERITY_ERROR);

                Utilities.navigateToPage("/content/internalusers/listInternalGroups.xhtml");
            } catch (PersistenceOperationException | NonUniqueException e) {
                this.logger.error("could not find internal group with id " + internalGroupId + " - database error", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);

                Utilities.navigateToPage("/content/internalusers/listInternalGroups.xhtml");
            } catch (ConcurrentModificationException e) {
                this.logger.error("could not find internal group with id " + internalGroupId + " - concurrency issue", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);

                Utilities.navigateToPage("/content/internalusers/listInternalGroups.xhtml");
            }

            // get mode from navigation param
            this.editMode = this.params.getParamAsBoolean("smc_param_editMode");
            // A group reached by ID is never treated as new, whatever the edit-mode parameter
            // says.
            this.newInternalGroup = false;
        } else {
            // request to create a new object
            final boolean createNew = this.params.getParamAsBoolean("smc_param_createNew");
            // With neither an object ID nor createNew true, the mode is unknown, so access is
            // refused and init returns before the customer check.
            if (!createNew) {
                this.logger.error("could not determine which mode is requested, rejecting access.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);

                Utilities.navigateToPage("/content/internalusers/listInternalGroups.xhtml");
                return;
            }

            // New groups always open in edit mode, so checkSave will demand INTERNAL_USER_CREATE
            // for them.
            this.internalGroup = this.internalGroupService.create();
            this.editMode = true;
            this.newInternalGroup = true;

            // Starts the name as an empty string for the blank form.
            this.internalGroup.setName("");
        }

        // redirect to the index page unless the customer uses internal user management
        final Customer customer = this.customerService.get(this.sessionInfo.getCustomerId());

        // Only the exact value internal passes. A missing property (null) or any other value fails
        // the equals test and leads to the index page.
        final String userManagementMode = customer.getPropertyValue("general.usermanagement.mode");
        if (!"internal".equals(userManagementMode)) {
            this.logger.error("wrong management mode view requested. rejecting access.");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);

            Utilities.navigateToPage("/content/index.xhtml");
            return;
        }

    }

    @PreDestroy
    public void destroy() {
        this.logger.debug("destroy()");
        // Releases the injected services when the view scope ends.
        this.internalGroupService.destroy();
        this.customerService.destroy();
    }

    /**
     * Check if user is allowed to save data of displayed object.
     *
     * @param methodCallByUi
     *            No UI, no rejection of method call.
     * @return true if allowed to save, false otherwise.
     */
    public boolean checkSave(boolean methodCallByUi) {
        // Worked case: with editMode true, newInternalGroup true and a user holding only
        // INTERNAL_USER_UPDATE, neither branch matches, so status stays false. Outside edit mode
        // both branches fail whatever the rights.
        boolean status = false;
        if (this.editMode && !this.newInternalGroup
                && SecurityUtilities.hasUserSufficientRights("INTERNAL_USER_UPDATE")) {
            status = true;
        } else if (this.editMode && this.newInternalGroup
                && SecurityUtilities.hasUserSufficientRights("INTERNAL_USER_CREATE")) {
            status = true;
        }

        // UI callers, such as button rendering, only get false back. Action methods pass false, so
        // a denied action is also rejected.
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    /**
     * Save the currently edited object.
     *
     * @return "listInternalGroups" or current view.
     */
    public String onSave() {
        this.logger.debug("save()");

        // Checks rights again at action time with rejection enabled, so a denied save never
        // reaches the service.
        if (!this.checkSave(false)) {
            return "";
        }

        try {
            // Catch order matters: the specific persistence exceptions are matched before the
            // final catch-all Exception.
            this.internalGroupService.save(this.internalGroup);
        } catch (final NonUniqueException nue) {
            // A duplicate name keeps the user on the page with the entered data, so the name can
            // be changed and saved again.
            Utilities.addGlobalMessageToContext("group_already_exists", "group_already_exists",
                    FacesMessage.SEVERITY_ERROR);
            this.logger.info("could not save internalGroup, internalGroup name is not unique");

            return "";
        } catch (final ConcurrentModificationException cme) {
            this.logger.warn("could not save internal group \"" + this.internalGroup + "\"", cme);

            // refresh internalGroup and check if it still exists
            try {
                // Reloads the group by its ID to tell a deleted group, which goes back to the
                // list, from one that someone else changed.
                this.internalGroup = this.internalGroupService.get(this.internalGroup.getInternalUserGroupId());
            } catch (final ObjectNotFoundException ex) {
                this.logger.info("internalGroup is deleted " + this.internalGroup);
                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find",
                        FacesMessage.SEVERITY_ERROR);

                return "/content/internalusers/listInternalGroups.xhtml?faces-redirect=true";
            } catch (PersistenceOperationException | NonUniqueException e) {
                this.logger.error("internalGroup is deleted " + this.internalGroup + " - database error", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);

                return "/content/internalusers/listInternalGroups.xhtml?faces-redirect=true";
            } catch (ConcurrentModificationException e) {
                this.logger.error("internalGroup is deleted " + this.internalGroup + " - concurrency issue", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);

                return "/content/internalusers/listInternalGroups.xhtml?faces-redirect=true";
            }

            // internalGroup exists > refresh the ui
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);

            // The group was found again and the reloaded copy replaced the edited one, so the page
            // redisplays the stored values and the user's unsaved edits are dropped.
            return "";
        } catch (final PersistenceOperationException poe) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);

            return "";
        } catch (Exception e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        }

        Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved",
                FacesMessage.SEVERITY_INFO);

        // faces-redirect=true makes the browser issue a new request for the list, so this
        // view-scoped bean is left behind.
        return "/content/internalusers/listInternalGroups.xhtml?faces-redirect=true";
    }

    /**
     * Check if user is allowed to switch the displayed object to edit mode.
     *
     * @param methodCallByUi
     *            No UI, no rejection of method call.
     * @return true if allowed to switch to edit mode, false otherwise.
     */
    public boolean checkSwitchToEditMode(boolean methodCallByUi) {
        // Needs the update right and a form not already in edit mode. A new group already has
        // editMode true, so this returns false for it.
        final boolean status = SecurityUtilities.hasUserSufficientRights("INTERNAL_USER_UPDATE")
                && !this.editMode;

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    /**
     * Triggered by toggle action.
     *
     * @return no page navigation.
     */
    public String onSwitchToEditMode() {
        this.logger.debug("onSwitchToEditMode()");

        if (!this.checkSwitchToEditMode(false)) {
            return "";
        }

        // Only the flag changes. The same group object stays loaded and the empty outcome keeps
        // the page.
        this.editMode = true;

        return "";
    }

    /**
     * Cancels editing a object and returns to "listInternalGroups" view.
     *
     * @return "listInternalGroups.xhtml"
     */
    public String onCancel() {
        this.logger.debug("onCancel()");
        // Drops the edited object with no service call, so nothing is persisted.
        this.internalGroup = null;
        return "/content/internalusers/listInternalGroups.xhtml?faces-redirect=true";
    }

    /**
     * @return the editMode
     */
    public boolean isEditMode() {
        return this.editMode;
    }

    /**
     * @param editMode
     *            the editMode to set
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /**
     * @return the internalGroup
     */
    public InternalUserGroup getInternalGroup() {
        return this.internalGroup;
    }

    /**
     * @param internalGroup
     *            the internalGroup to set
     */
    public void setInternalGroup(InternalUserGroup internalGroup) {
        // Replaces the group object that onSave will pass to the service.
        this.internalGroup = internalGroup;
    }

}
