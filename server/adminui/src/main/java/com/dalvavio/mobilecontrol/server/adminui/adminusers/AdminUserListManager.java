/*
 * View-scoped backing bean for the admin user list. It loads all admin users and counts the
 * non-external ones when created. It checks named rights through SecurityUtilities before showing,
 * editing, creating or deleting a user. Deletion takes two calls: onDeleteAdminUser loads the
 * target into tmpAdminUser and opens a dialog, then onConfirmDeleteAdminUser deletes that user,
 * reloads the list and count, and redirects. Because state lasts across postbacks of the same
 * view, the confirm step depends on tmpAdminUser having been set by the earlier call.
 */
package com.dalvavio.mobilecontrol.server.adminui.adminusers;

import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUserService;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUserUtils;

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
 * Shows overview of all admin users on this page.
 *
 */
@Named("adminUserListManager")
@ViewScoped
public class AdminUserListManager implements Serializable {

    private static final long serialVersionUID = -5349839549831667687L;
    
    @Inject
    private Logger logger;
    
    @Inject
    private MdmUserService adminUserService;
    
    @Inject
    private SessionParams params;
    
    @Inject
    private SessionInformation sessionInfo;
    
    /**
     * Stays null if the load in init fails; filteredAdminUser is only set through its setter.
     */
    private List<MdmUser> adminUsers;
    private List<MdmUser> filteredAdminUser;
    
    /**
     * Recomputed after every delete attempt; it is only consulted by checkDeleteAdminUser when the
     * session works in an MTA account.
     */
    private long numberOfNonExternalUsersForMta;
    
    /**
     * Set by onDeleteAdminUser and cleared by onConfirmDeleteAdminUser; cancelling the dialog
     * leaves it set.
     */
    private MdmUser tmpAdminUser;
    
    private boolean showDeleteDialog = false;
    
    @PostConstruct
    public void init() {
        logger.debug("init()");        
        // Both failure types are logged and reported the same way; the list stays null and the
        // count stays 0.
        try {
            adminUsers = adminUserService.list();
            numberOfNonExternalUsersForMta  = MdmUserUtils.countNonExternalAdminUsers(adminUsers);
        } catch (PersistenceOperationException e) {
            logger.error("database error while loading adminUserList", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        } catch (ConcurrentModificationException e) {
            logger.error("concurrency issue while loading adminUserList", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        }
    }
    
    @PreDestroy
    public void destroy() {
        logger.debug("destroy()");        
        adminUsers = null;
        // Also calls destroy on the injected user service when the view ends.
        adminUserService.destroy();
    }
    
       
    /**
     * The on* handlers pass false for methodCallByUi; the flag goes through to SecurityUtilities
     * unchanged.
     */
    public boolean checkAdminUserCreate(boolean methodCallByUi) {
        return  SecurityUtilities.hasUserSufficientRights("USER_CREATE", methodCallByUi);
    }
    
    public boolean checkAdminUserShow(boolean methodCallByUi){
        return SecurityUtilities.hasUserSufficientRights("USER_SHOW", methodCallByUi);
    }
    
    public boolean checkAdminUserUpdate(boolean methodCallByUi){
        return SecurityUtilities.hasUserSufficientRights("USER_UPDATE", methodCallByUi);
    }
    
    
    /**
     * method to show a admin user.
     *
     * @return page name to that should be forwarded to
     */ 
    public String onShowAdminUser(){
        logger.debug("onShowAdminUser()");
        
        // Copies the request parameters into the session parameters, so the redirected page can
        // read the same object id and edit flag.
        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
        final Long adminUserId = params.getParamAsLong("smc_param_objectId");
        final Boolean editMode = params.getParamAsBoolean("smc_param_editMode");
        
        // With an id, smc_param_editMode picks the right: true needs USER_UPDATE, false needs
        // USER_SHOW. The Boolean is unboxed, so the parameter must be present. A denied check
        // returns "" and keeps the user on the list.
        if ((adminUserId != null) && (editMode)) {
            if (!checkAdminUserUpdate(false)) {
                return "";
            }
        } else if ((adminUserId != null) && (!editMode)) {
            if (!checkAdminUserShow(false)) {
                return "";
            }
        } else if (params.getParamAsBoolean("smc_param_createNew")) {
            if (!checkAdminUserCreate(false)) {
                return "";
            }
        }
        
        return "/content/adminusers/showAdminUser.xhtml?faces-redirect=true";
    }
    
    /**
     * method to check admin user delete button
     *
     * @param   methodCallByUi - is this method call from the ui or not
     * @param   id - current id
     * @return admin user can delete or not
     */
    public boolean checkDeleteAdminUser(boolean methodCallByUi, Long id){
        // Outside an MTA account the count does not matter; inside one, a count of 0 blocks
        // deletion and a count of 1 or more allows it.
        boolean checkCountNonExternalUsersInMta = true;
        
        if (sessionInfo.isMtaWorkingInMtaAccount()) {
            checkCountNonExternalUsersInMta = numberOfNonExternalUsersForMta >= 1;
        }
        
        // Needs the delete right and forbids deleting the logged-in user's own id. id must not be
        // null because it is dereferenced here.
        return SecurityUtilities.hasUserSufficientRights("USER_DELETE", methodCallByUi)
            && !id.equals(sessionInfo.getUserId())
            && checkCountNonExternalUsersInMta ;
    }
    
    /**
     * method gets called when Delete button is clicked - shows a dialog for confirmation
     * 
     * @param id id of the MdmUser to be deleted
     * @return empty String so manager stays on page
     */
    public String onDeleteAdminUser(Long id){
        logger.debug("onDeleteAdminUser()");
        
        // The null guard has to come first because checkDeleteAdminUser calls id.equals.
        if (id == null) {
            return "";
        } if (!checkDeleteAdminUser(false, id)) {
            return "";
        }
        try {
            // A missing user reports could_not_delete and leaves the dialog closed.
            tmpAdminUser = adminUserService.get(id);
        } catch (ObjectNotFoundException e) {
            logger.error("could not find user with id " + id, e);
            Utilities.addGlobalMessageToContext("could_not_delete", "could_not_delete", FacesMessage.SEVERITY_ERROR);
            return "";
        }
        
        // The dialog opens only after the user has loaded, so confirm has a target.
        showDeleteDialog = true;
        return "";        
    }
    
    /**
     * method gets called when confirmation dialog worth Delete button is clicked
     * 
     * @return return string so manager redirects to list page
     */
    public String onConfirmDeleteAdminUser(){
        logger.debug("onConfirmDeleteAdminUser()");
        
        // The dialog is hidden before the delete runs, so it closes even if deletion fails.
        showDeleteDialog = false;
        
        boolean deleted = false;
        try {
            // Uses the user stored by onDeleteAdminUser; deleted stays false if either exception
            // is thrown.
            adminUserService.delete(tmpAdminUser);
            deleted = true;
        } catch (ConcurrentModificationException e) {
            logger.error("concurrency issue while saving adminUser with name " + tmpAdminUser.getLoginName(),e);
            Utilities.addGlobalMessageToContext("error_occurred","error_occurred", FacesMessage.SEVERITY_ERROR);
        } catch (PersistenceOperationException e) {
            logger.error("database error while saving adminUser with name " + tmpAdminUser.getLoginName(), e);
            Utilities.addGlobalMessageToContext("error_occurred","error_occurred", FacesMessage.SEVERITY_ERROR);
        }
        
        // Cleared whether or not the delete succeeded.
        tmpAdminUser = null;
           
        try {
            // Reloaded after every attempt so the list and the count used by checkDeleteAdminUser
            // match the database.
            adminUsers = adminUserService.list();
            numberOfNonExternalUsersForMta  = MdmUserUtils.countNonExternalAdminUsers(adminUsers);
        } catch (PersistenceOperationException e) {
            logger.error("database error while loading adminUserList", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        } catch (ConcurrentModificationException e) {
            logger.error("concurrency issue while loading adminUserList", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        }
        
        // The success message is added only when delete returned without an exception, after any
        // reload error.
        if (deleted) {
            Utilities.addGlobalMessageToContext("general_object_deleted", "general_object_deleted", FacesMessage.SEVERITY_INFO);
        }
        // faces-redirect makes the browser load the list page with a new GET request.
        return "/content/adminusers/listAdminUsers.xhtml?faces-redirect=true";
    }
    
    /**
     * used for confirmation dialog
     */
    public void onCancelDeleteDialog(){
        // Only hides the dialog; tmpAdminUser keeps the last selected user until the next delete
        // or confirm.
        showDeleteDialog = false;
    }


    /**
     * @return the params
     */
    public SessionParams getParams() {
        return params;
    }

    /**
     * @param params the params to set
     */
    public void setParams(SessionParams params) {
        this.params = params;
    }

    /**
     * @return the sessionInfo
     */
    public SessionInformation getSessionInfo() {
        return sessionInfo;
    }

    /**
     * @param sessionInfo the sessionInfo to set
     */
    public void setSessionInfo(SessionInformation sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    /**
     * @return the adminUsers
     */
    public List<MdmUser> getAdminUsers() {
        return adminUsers;
    }

    /**
     * @param adminUsers the adminUsers to set
     */
    public void setAdminUsers(List<MdmUser> adminUsers) {
        this.adminUsers = adminUsers;
    }    

    /**
     * @return the filteredAdminUser
     */
    public List<MdmUser> getFilteredAdminUser() {
        return filteredAdminUser;
    }

    /**
     * @param filteredAdminUser the filteredAdminUser to set
     */
    public void setFilteredAdminUser(List<MdmUser> filteredAdminUser) {
        this.filteredAdminUser = filteredAdminUser;
    }

    /**
     * @return the tmpAdminUser
     */
    public MdmUser getTmpAdminUser() {
        return tmpAdminUser;
    }

    /**
     * @param tmpAdminUser the tmpAdminUser to set
     */
    public void setTmpAdminUser(MdmUser tmpAdminUser) {
        this.tmpAdminUser = tmpAdminUser;
    }

    /**
     * @return the showDeleteDialog
     */
    public boolean isShowDeleteDialog() {
        return showDeleteDialog;
    }

    /**
     * @param showDeleteDialog the showDeleteDialog to set
     */
    public void setShowDeleteDialog(boolean showDeleteDialog) {
        this.showDeleteDialog = showDeleteDialog;
    }
        
    public long getNumberOfNonExternalUsers(){
        // Returns the count regardless of whether the session is in an MTA account.
        return numberOfNonExternalUsersForMta ;
    }
}
