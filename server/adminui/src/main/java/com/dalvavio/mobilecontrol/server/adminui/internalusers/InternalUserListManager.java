/*
 * Backs a view-scoped admin page that lists internal users and lets an administrator open, delete,
 * import or group them, and send VPP invitations to all listed users. init loads the user list,
 * then redirects away unless the customer's user management mode is "internal"; the list stays in
 * the bean and is reloaded after a confirmed deletion. Each action method first re-checks its
 * right through SecurityUtilities with methodCallByUi false, then returns a redirect outcome, or
 * an empty string to stay on the page. Deletion and bulk invitation both take two requests: one
 * raises a dialog flag (and, for deletion, stores the target user), and a later confirm request
 * does the work.
 */
package com.dalvavio.mobilecontrol.server.adminui.internalusers;

import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.applevpp.AppleVppService;
import com.dalvavio.mobilecontrol.server.core.applevpp.AppleVppUser;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPException;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPWebserviceInterfaceException;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.EventHistoryDAO;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserService;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.mail.MailerException;

import java.io.Serializable;
import java.util.ArrayList;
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
 * View-scoped, so the loaded list, the pending delete target and both dialog flags last as long as
 * the page view and are shared by every action called from it.
 */
@Named("internalUserListManager")
@ViewScoped
public class InternalUserListManager implements Serializable
{

    private static final long serialVersionUID = -2300413611909711163L;

    @Inject
    private Logger logger;
            
    @Inject
    private InternalUserService internalUserService;

    @Inject
        private SessionParams params;

    @Inject
    private SessionInformation sessionInfo;

    @Inject
    private AppleVppService appleVppService;

    @Inject
    private UserBean userBean;

    @Inject
	private CustomerService customerService;

    @Inject
    private EventHistoryDAO eventHistoryDAO;
    
    /**
     * Set in init and replaced after each confirmed delete; a failed load leaves an empty list
     * rather than null, so isEmpty in checkSendMultipleVppInvitations can be called on it. The
     * same instance is passed whole to registerAndInviteUserList.
     */
    private List<InternalUser> internalUsers;

    private List<InternalUser> filteredInternalUser;

    /**
     * Set by onDeleteInternalUser and used by onConfirmDeleteInternalUser, which sets it back to
     * null once the delete step has not returned early; onCancelDialogAction leaves it unchanged.
     */
    private InternalUser tmpInternalUser;

    /**
     * Read by the page through isShowDeleteDialog; set true only after the target user was loaded,
     * and cleared by confirm or cancel.
     */
    private boolean showDeleteDialog = false;

    /**
     * Raised by onConfirmSendMultipleVppInvitations and cleared by onSendMultipleVppInvitations or
     * onCancelDialogAction.
     */
    private boolean showConfirmMultipleVppInvitationsDialog = false;

    /**
     * Runs once per view after injection. Either load failure logs, queues the generic error
     * message and keeps an empty list, so the page can still render.
     */
    @PostConstruct
    public void init()
    {
        logger.debug( "init()" );

        // retrieve Internal User List
        try
        {
        	internalUsers = internalUserService.list();
        }
        catch ( PersistenceOperationException e )
        {
            logger.error( "could not load internal user list for " +sessionInfo.getUserName() + " - database error" );
            Utilities.addGlobalMessageToContext( "error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR );
            
            internalUsers = new ArrayList<>();
        }
        catch ( ConcurrentModificationException e )
        {
            logger.error( "could not load internal user list for " +sessionInfo.getUserName() + " - concurrency issue" );
            Utilities.addGlobalMessageToContext( "error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR );
            
            internalUsers = new ArrayList<>();
        }
        
        // retrieve customer to check who is entitled to manage users
        Customer customer = customerService.get(sessionInfo.getCustomerId());
        
        // Any value other than exactly "internal", including a null property value, queues an
        // error and sends the browser to the index page; the return ends init at that point.
        String userManagementMode = customer.getPropertyValue("general.usermanagement.mode");
        if (!"internal".equals(userManagementMode))
        {
        	logger.error( "wrong management mode view requested. rejecting access." );
            Utilities.addGlobalMessageToContext( "error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR );
            Utilities.navigateToPage("/content/index.xhtml");
            return;
        }
    }
    
    /**
     * Runs when the view ends; drops the list reference, then calls destroy on the user, VPP and
     * customer services in that order.
     */
    @PreDestroy
    public void destroy()
    {
        logger.debug( "destroy()" );
        //deregister internal users by garbace collector
        internalUsers = null; 
        
        internalUserService.destroy();
        appleVppService.destroy();
        customerService.destroy();
    }
    
    /**
     * Like the other one-line check methods, passes methodCallByUi straight to SecurityUtilities
     * with the right this action needs; the action methods in this class call it with false.
     */
    public boolean checkShowInternalUser( boolean methodCallByUi )
    {
        return SecurityUtilities.hasUserSufficientRights( "INTERNAL_USER_SHOW", methodCallByUi);
    }
    
    public boolean checkEditInternalUser( boolean methodCallByUi )
    {
        return SecurityUtilities.hasUserSufficientRights( "INTERNAL_USER_UPDATE", methodCallByUi);
    }
    
    public boolean checkCreateInternalUser( boolean methodCallByUi )
    {
        return SecurityUtilities.hasUserSufficientRights( "INTERNAL_USER_CREATE", methodCallByUi);
    }
    
    /**
     * Builds the outcome for opening a single user in create, edit or show mode, checking only the
     * right that matches the requested mode.
     */
    public String onShowInternalUser()
    {
        logger.debug( "onShowInternalUser()" );
        
        // this method could be used for showing the internal user in edit or show mode
        // so the permissions are checked here

        // copy request parameters
        params.copyRequestParameters( FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap() );
        
        // createNew takes precedence over editMode: with both flags true only the create right is
        // checked, and with neither flag set the show right is needed. A failed check returns an
        // empty outcome, so no navigation happens.
        if ( params.getParamAsBoolean( "smc_param_createNew" ) )
        {
            if ( ! checkCreateInternalUser( false ) )
            {
                return "";
            }
        }
        else if ( params.getParamAsBoolean( "smc_param_editMode" ) )
        {
            if ( ! checkEditInternalUser( false ) )
            {
                return "";
            }
        }
        else
        {
            if( !params.getParamAsBoolean( "smc_param_createNew" ) && !params.getParamAsBoolean( "smc_param_editMode" ) )
            {
                if( ! checkShowInternalUser( false ) )
                {
                    return "";
                }
            }
        }
        
        // no permission check failed - navigation starts
        return "/content/internalusers/showInternalUser.xhtml?faces-redirect=true";
    }

    public boolean checkDeleteInternalUser( boolean methodCallByUi )
    {
        return SecurityUtilities.hasUserSufficientRights( "INTERNAL_USER_DELETE", methodCallByUi);
    }

    // this method is called before the modal confirmation dialog shows up
    public String onDeleteInternalUser( Long id )
    {
        logger.debug( "onDeleteInternalUser()" );

        // request is rejected if user has not sufficient rights
        if( !checkDeleteInternalUser( false ) )
        {
            return "";
        }
        
        // A null id leaves the dialog hidden and tmpInternalUser as it was.
        if( id == null )
        {
            return "";
        }
        
        // retrieve the internal user from DB
        try
        {
            // Loaded here so the confirm step can act on the stored object. Each failure returns
            // with the dialog still hidden: a missing user gets could_not_delete, and database,
            // uniqueness and concurrency failures get the generic error.
            tmpInternalUser = internalUserService.get( id );
        }
        catch ( ObjectNotFoundException e )
        {
            logger.error( "could not find user with id " +id, e );
            Utilities.addGlobalMessageToContext( "could_not_delete", "could_not_delete", FacesMessage.SEVERITY_ERROR );
            return "";
        }
        catch ( PersistenceOperationException 
              | NonUniqueException e )
        {
            logger.error( "could not find user with id " +id + " - database error", e );
            Utilities.addGlobalMessageToContext( "error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR );
            return "";
        }
        catch ( ConcurrentModificationException e )
        {
            logger.error( "could not find user with id " +id + " - concurrency issue", e );
            Utilities.addGlobalMessageToContext( "error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR );
            return "";
        }
        
        // Raised only after a successful load, so this method never opens the dialog without a
        // target.
        showDeleteDialog = true;
        
        return "";
    }

    public String onConfirmDeleteInternalUser()
    {
        // The delete right is checked again because the confirm arrives as its own request. The
        // steps run in a fixed order: retire the VPP user, detach devices, clear the user from
        // event history, delete the user, then reload the list.
        logger.debug( "onConfirmDeleteInternalUser()" );
        
        // request is rejected if user has not sufficient rights
        if( !checkDeleteInternalUser( false ) )
        {
            return "";
        }
        
        // Cleared before any work, so the dialog closes even when a later step returns early.
        showDeleteDialog = false;
        
        // With no stored target, nothing is deleted, but the list is still reloaded and the
        // deleted message still shown.
        if( tmpInternalUser != null )
        {
            // first, delete the apple vpp user, which is related to internalUser object
            try 
            {
                // The VPP user is handled first. If retiring it fails with a stopping error, the
                // method returns before any device or database change, so the internal user and
                // its device links stay intact. findByUserId throwing ObjectNotFoundException
                // skips deleteAndRetire and goes straight to the local deletion.
                AppleVppUser appleVppUser = appleVppService.findByUserId( tmpInternalUser.getUserId(), false );
                appleVppService.deleteAndRetire( appleVppUser );
            } 
            catch ( ObjectNotFoundException e ) 
            {
                // Not every internal user has an appleVppUser (catch because we want to delete even if there is no appleVppUser)
            } 
            catch ( AppleVPPException e ) 
            {
                // Error numbers lead to three outcomes: 9601 and 9622 stop the delete with a login
                // or token message; 9618 and 9620 are only logged at debug level and deletion
                // continues; any other number stops with the generic VPP client error.
                if( e.getErrorCode().getErrorNumber() == 9601 ) // user is possibly not logged in
                {
                    logger.error( "The Apple VPP service requires a login from the administrator", e );
                    Utilities.addGlobalMessageToContext( "apple_vpp_error_login_required", "apple_vpp_error_login_required", FacesMessage.SEVERITY_ERROR ); // user is possibly not logged in                
                    return ""; // but vpp service requires login (error message will inform about that)
                }
                else if( e.getErrorCode().getErrorNumber() == 9622 ) // Session token is invalid
                {
                    logger.error( "The Apple VPP service requires a login from the administrator", e );
                    Utilities.addGlobalMessageToContext( "apple_vpp_error_token_invalid", "apple_vpp_error_token_invalid", FacesMessage.SEVERITY_ERROR );
                    return "";
                }
                else if( e.getErrorCode().getErrorNumber() == 9618 )
                {
                    logger.debug( e );
                    // ignored, deletion goes on
                } 
                else if( e.getErrorCode().getErrorNumber() == 9620 )
                {
                    logger.debug( e );
                    // ignored, deletion goes on
                }
                else
                {
                    logger.error( "Failed retiring vpp user: " + e.getErrorCode() + " " + e.getMessage() );
                    Utilities.addGlobalMessageToContext( "apple_vpp_error_client_error", "apple_vpp_error_client_error", FacesMessage.SEVERITY_ERROR );
                    return "";
                }
            } 
            catch (AppleVPPWebserviceInterfaceException e) 
            {
                // A web service interface failure also stops the delete before any local change.
                logger.error( e );
                Utilities.addGlobalMessageToContext( "apple_vpp_error_client_error", "apple_vpp_error_client_error", FacesMessage.SEVERITY_ERROR );
                return "";
            }
        
            // then unassign the devices
            for ( Device deviceToUnassign : tmpInternalUser.getDevices() )
            {
                // Each device assigned to the user drops its link to the user before
                // internalUserService.delete runs.
                deviceToUnassign.setUser( null );
            }
            
            // delete the internalUser object
            try 
            {
                // A database failure shows an error and stops here. A concurrency failure is only
                // logged; the flow still clears tmpInternalUser, reloads the list and shows the
                // "deleted" message.
                eventHistoryDAO.setUserNullByUserId( tmpInternalUser.getUserId() );
                // Runs after the event history entries have had their user reference set to null
                // for this user id, so those entries no longer refer to the user being deleted.
                internalUserService.delete( tmpInternalUser );
            }
            catch ( PersistenceOperationException  e )
            {
                logger.error( "database error", e );
                Utilities.addGlobalMessageToContext( "error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR );
                return "";
            }
            catch( ConcurrentModificationException e )
            {
                // in this case it the user was already deleted by another transaction
                logger.error( "already deleted by another transaction", e );
            }
            // Reached only when the delete step did not return early; after a database error the
            // target stays stored.
            tmpInternalUser = null;
        }
        
        // reload list of internal users BEFORE Navigation to page "listInternalUsers.xhtml"
        try
        {
            // Reloaded whether or not anything was deleted. A failure falls back to an empty list
            // and queues an error, yet the deleted message below is still added and the redirect
            // still happens.
            internalUsers = internalUserService.list();
        }
        catch ( PersistenceOperationException e )
        {
            logger.error( "could not load internal user list for " +sessionInfo.getUserName() + " - database error" );
            Utilities.addGlobalMessageToContext( "error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR );
            
            internalUsers = new ArrayList<>();
        }
        catch ( ConcurrentModificationException e )
        {
            logger.error( "could not load internal user list for " +sessionInfo.getUserName() + " - concurrency issue" );
            Utilities.addGlobalMessageToContext( "error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR );
            
            internalUsers = new ArrayList<>();
        }
        
        // inform the user some data has been deleted
        Utilities.addGlobalMessageToContext( "general_object_deleted", "general_object_deleted", FacesMessage.SEVERITY_INFO );

        // navigate to list
        return "/content/internalusers/listInternalUsers.xhtml?faces-redirect=true";
    }

    /**
     * True only when the user has all three VPP user rights, userBean reports a VPP user
     * available, and the list has at least one entry; && stops at the first false term. These
     * rights use the one-argument check, so methodCallByUi only decides whether a false result
     * also rejects the request. Example: an empty list with methodCallByUi false calls
     * rejectRequest, then returns false.
     */
    public boolean checkSendMultipleVppInvitations( boolean methodCallByUi )
    {
        boolean status =    SecurityUtilities.hasUserSufficientRights( "VPP_USER_BROWSE" ) && 
                            SecurityUtilities.hasUserSufficientRights( "VPP_USER_UPDATE" ) && 
                            SecurityUtilities.hasUserSufficientRights( "VPP_USER_CREATE" ) && 
                            userBean.isVPPUserAvailable() &&
                            !internalUsers.isEmpty();
        
        if ( ! status && ! methodCallByUi )
        {
            // this method should not be called if not permitted
            SecurityUtilities.rejectRequest();
        }
        
        return status;
    }

    /**
     * Only opens the confirmation dialog; the invitations are sent by
     * onSendMultipleVppInvitations.
     */
    public String onConfirmSendMultipleVppInvitations()
    {
        logger.debug( "onConfirmSendMultipleVppInvitations()" );
        
        if ( ! checkSendMultipleVppInvitations( false ) )
        {
            return "";
        }

        showConfirmMultipleVppInvitationsDialog = true;

        return "";
    }

    public String onSendMultipleVppInvitations()
    {
        logger.debug( "onSendMultipleVppInvitations()" );
        
        // The same check runs again because sending comes in a separate request from the one that
        // opened the dialog.
        if ( ! checkSendMultipleVppInvitations( false ) )
        {
            return "";
        }

        // Closed before sending, so every outcome below leaves the dialog hidden.
        showConfirmMultipleVppInvitationsDialog = false;

        try 
        {
            // Sends the whole loaded list in one call, not the filtered list. Any exception
            // returns early with its own message and skips the saved message.
            appleVppService.registerAndInviteUserList( internalUsers );
        }
        catch ( OperationFailedException e1 )
        {
            logger.error( "Can not access the s-token for this customer with id " + sessionInfo.getCustomerId(), e1 );
            Utilities.addGlobalMessageToContext( "error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR );
            return "";
        }
        catch ( PersistenceOperationException e1 )
        {
            logger.error( "Database errpr", e1 );
            Utilities.addGlobalMessageToContext( "error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR );
            return "";
        }
        catch ( AppleVPPException e ) 
        {
            // 9601, 9622 and 9621 each get their own message; every other error number falls
            // through to the generic VPP client error below.
            if( e.getErrorCode().getErrorNumber() == 9601 ) 
            { 
                logger.error( "The Apple VPP service requires a login from the administrator" , e );
                Utilities.addGlobalMessageToContext( "apple_vpp_error_login_required", "apple_vpp_error_login_required", FacesMessage.SEVERITY_ERROR ); // user is possibly not logged in                
                return ""; // but vpp service requires login (error message will inform about that)
            }
            else if( e.getErrorCode().getErrorNumber() == 9622 ) // Session token is invalid
            {
                logger.error( "The Apple VPP service requires a login from the administrator", e );
                Utilities.addGlobalMessageToContext( "apple_vpp_error_token_invalid", "apple_vpp_error_token_invalid", FacesMessage.SEVERITY_ERROR );
                return "";
            }
            else if( e.getErrorCode().getErrorNumber() == 9621 ) // Invalid s-token
            {
                logger.error( "The Apple VPP service requires a valid s-token", e );
                Utilities.addGlobalMessageToContext( "header_vppStokenExpired", "header_vppStokenExpired", FacesMessage.SEVERITY_ERROR );
                return "";
            }
            logger.error( "Apple VPP error", e );
            Utilities.addGlobalMessageToContext( "apple_vpp_error_client_error", "apple_vpp_error_client_error", FacesMessage.SEVERITY_ERROR );
            return "";
        } 
        catch (AppleVPPWebserviceInterfaceException e) 
        {
            logger.error( e );
            Utilities.addGlobalMessageToContext( "apple_vpp_error_client_error", "apple_vpp_error_client_error", FacesMessage.SEVERITY_ERROR );
            return "";
        }
        catch (MailerException e) 
        {
            logger.error( e );
            // A mail failure is shown as a warning rather than an error.
            Utilities.addGlobalMessageToContext( "apple_vpp_error_sending_multiple_mails_failed", "apple_vpp_error_sending_multiple_mails_failed", FacesMessage.SEVERITY_WARN );
            return "";
        }
        
        // Queued only when no exception was thrown; the empty outcome keeps the user on the list
        // page.
        Utilities.addGlobalMessageToContext( "general_modifications_saved" , "general_modifications_saved" , FacesMessage.SEVERITY_INFO );
        return "";
    }

    public boolean checkPrepareImportUsers( boolean methodCallByUi )
    {
        return SecurityUtilities.hasUserSufficientRights( "INTERNAL_USER_IMPORT", methodCallByUi);
    }

    /**
     * Redirects to the import page only when the import right check passes; otherwise returns an
     * empty outcome and stays.
     */
    public String onPrepareImportUsers()
    {
        logger.debug( "onPrepareImportUsers()" );
        
        if ( ! checkPrepareImportUsers( false ) )
        {
            return "";
        }

        return "/content/internalusers/importInternalUsers.xhtml?faces-redirect=true";
    }

    /**
     * Group listing is gated by the internal user browse right, not by a separate group right.
     */
    public boolean checkShowGroups( boolean methodCallByUi )
    {
        return SecurityUtilities.hasUserSufficientRights( "INTERNAL_USER_BROWSE", methodCallByUi);
    }

    public String onShowGroups()
    {
        logger.debug( "onShowGroups()" );
        
        if ( ! checkShowGroups( false ) )
        {
            return "";
        }

        return "/content/internalusers/listInternalGroups.xhtml?faces-redirect=true";
    }
        
    /**
     * Closes whichever dialog is open and leaves tmpInternalUser unchanged.
     */
    public void onCancelDialogAction()
    {
        showConfirmMultipleVppInvitationsDialog = false;
        showDeleteDialog = false;
    }

    public SessionParams getParams()
    {
        return params;
    }

    public void setParams( SessionParams params )
    {
        this.params = params;
    }

    public SessionInformation getSessionInfo()
    {
        return sessionInfo;
    }

    public void setSessionInfo( SessionInformation sessionInfo )
    {
        this.sessionInfo = sessionInfo;
    }

    public boolean isShowDeleteDialog()
    {
        return showDeleteDialog;
    }
    
    public InternalUserService getInternalUserService()
    {
        return internalUserService;
    }

    public void setInternalUserService( InternalUserService internalUserService )
    {
        this.internalUserService = internalUserService;
    }
        
    /**
     * Returns the field itself, so the page and the invite call work on the same list instance.
     */
    public List<InternalUser> getInternalUsers()
    {
        return internalUsers;
    }

    public void setInternalUsers( List<InternalUser> internalUsers )
    {
        this.internalUsers = internalUsers;
    }

    public List<InternalUser> getFilteredInternalUser()
    {
        return filteredInternalUser;
    }

    public void setFilteredInternalUser( List<InternalUser> filteredInternalUser )
    {
        this.filteredInternalUser = filteredInternalUser;
    }

    public InternalUser getTmpInternalUser()
    {
        return tmpInternalUser;
    }

    public void setTmpInternalUser( InternalUser tmpInternalUser )
    {
        this.tmpInternalUser = tmpInternalUser;
    }

    public boolean isShowConfirmMultipleVppInvitationsDialog()
    {
        return showConfirmMultipleVppInvitationsDialog;
    }
}
