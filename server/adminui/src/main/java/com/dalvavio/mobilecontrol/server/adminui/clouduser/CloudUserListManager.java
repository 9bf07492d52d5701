/*
 * Backs a JSF view listing a customer's cloud users and drives Apple VPP registration for them,
 * either for the whole loaded list or for one user picked through a two-step search wizard. init
 * loads the list and leaves for the index page unless the customer's user management mode is
 * "cloud". Action methods call their check method with false, so a failed check rejects the
 * request, while pages call the same checks with true to get a plain boolean. The wizard flags and
 * the selected user are shared state, set in turn by initWizard, handleSearchUserFlow and
 * onApplyUser, and onApplyUser reloads the list through init.
 */
package com.dalvavio.mobilecontrol.server.adminui.clouduser;

import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;
import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPException;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPWebserviceInterfaceException;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServicePreconditionException;
import com.dalvavio.mobilecontrol.server.commons.exception.MailerException;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.user.BasicUserService;
import com.dalvavio.mobilecontrol.server.commons.user.UserDTO;
import com.dalvavio.mobilecontrol.server.commons.user.UserService;
import com.dalvavio.mobilecontrol.server.commons.user.cloud.CloudUser;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.service.applevpp.AppleVppService;
import com.dalvavio.mobilecontrol.server.session.service.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.session.service.user.cloud.CloudUserService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;
import org.primefaces.event.FlowEvent;

@ViewScoped
@Named("cloudUserListManager")
@Interceptors({ DebugMethodCallInterceptor.class })
public class CloudUserListManager implements Serializable {

    private static final long serialVersionUID = 7235788432123662166L;
    private static final Logger LOGGER = Logger.getLogger(CloudUserListManager.class);

    // Tab ids of the search wizard; handleSearchUserFlow compares the FlowEvent's old and new
    // steps against these to decide which buttons to show.
    static final String LDAP_WIZARD_TAB_FIRST = "enterUserSeachParameter";
    static final String LDAP_WIZARD_TAB_SECOND = "selectDataSet";

    @Inject
    private CloudUserService cloudUserService;
    
    @Inject
    private SessionInformation sessionInfo;
    
    @Inject
    private AppleVppService appleVppService;
    
    @Inject
    private UserBean userBean;
    
    @Inject
    private CustomerService customerService;
    
    @Inject
    protected FacesContextService facesContextService;
    
    @Inject
    @BasicUserService
    UserService userService;
    
    // Users shown in the table, loaded by init; a database error there leaves it as an empty list,
    // which also makes checkSendMultipleVppInvitations return false.
    List<CloudUser> cloudUser;
    
    // Filtered subset handed back by the view through its setter; this class only stores and
    // returns it.
    private List<CloudUser> filteredCloudUser;
    
    // Set by onConfirmSendMultipleVppInvitations and cleared on send or cancel; the page reads it
    // to open the confirmation dialog.
    protected boolean showConfirmMultipleVppInvitationsDialog = false;
    
    // User picked in the wizard's second step; initWizard and a step back to the first tab reset
    // it to null, and onApplyUser refuses to proceed while it is null.
    protected UserDTO selectedCloudUser;
    
    // Visibility of the search wizard itself; opened by initWizard and closed by onCloseSearchUser
    // or at the end of onApplyUser.
    private boolean showSearchUser;
    
    // Back, Next and Apply button flags; the first tab shows only Next, the second shows Back and
    // Apply.
    private boolean showWizardBack;
    
    private boolean showWizardNext;
    
    private boolean showWizardApply;
    
    // Customer with its properties, loaded in init and passed to userService when converting the
    // selected user in onApplyUser.
    Customer customer;

    // The user list is loaded before the customer check, so for a wrong mode the list is already
    // filled when navigation leaves the page; on a database error the method returns before the
    // customer is loaded at all.
    @PostConstruct
    public void init() {
        try {
            cloudUser = cloudUserService.list();
        } catch (PersistenceOperationException pse) {
            LOGGER.error("could not load cloud user list for "
                         + this.sessionInfo.getLoggedInUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            cloudUser = new ArrayList<>();
            return;
        }
        //check if we're in the correct view:
        customer = customerService.get(this.sessionInfo.getCurrentCustomerId(), Customer_.customerProperties);
        // Only the exact value "cloud" is accepted; any other value, including null, fails the
        // equals check.
        String userManagementMode = customer.getPropertyValue("general.usermanagement.mode");
        if (!"cloud".equals(userManagementMode)) {
            LOGGER.error("wrong management mode view requested. rejecting access.");
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/index.xhtml");
            return;
        }
    }
    
    // Unlike the other checks in this class, the UI flag is forwarded to the two-argument rights
    // check instead of being handled here.
    public boolean checkShowCloudUser(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("INTERNAL_USER_SHOW", methodCallByUi);
    }
    
    // An empty outcome keeps the current view when the check fails; otherwise the browser is
    // redirected to the detail page.
    public String onShowCloudUser() {
        if (!checkShowCloudUser(false)) {
            return "";
        }
        return "/content/clouduser/showCloudUser.xhtml?faces-redirect=true";
    }
    
    // Uses non-short-circuit &=, so every rights call and the VPP availability check run even
    // after an earlier one has failed; the last condition refuses the bulk send when no cloud
    // users are loaded.
    public boolean checkSendMultipleVppInvitations(boolean methodCallByUi) {
        boolean status = true;
        status &= SecurityUtilities.hasUserSufficientRights("VPP_USER_BROWSE");
        status &= SecurityUtilities.hasUserSufficientRights("VPP_USER_UPDATE");
        status &= SecurityUtilities.hasUserSufficientRights("VPP_USER_CREATE");
        status &= userBean.isVPPUserAvailable();
        status &= !cloudUser.isEmpty();
        
        // Only action calls (methodCallByUi false) reject the request; UI calls just get false.
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }
    
    /**
     * Apply to show confim Multiple VppInvitations Dialog.
     */
    public String onConfirmSendMultipleVppInvitations() {
        // The check is repeated here, not only in the confirm step, so the send action is guarded
        // on its own.
        if (!checkSendMultipleVppInvitations(false)) {
            return "";
        }
        showConfirmMultipleVppInvitationsDialog = true;
        return "";
    }
    
    /**
     * When the Multiple VppInvitations Dialog is confirmed.
     */
    public String onSendMultipleVppInvitations() {
        if (!checkSendMultipleVppInvitations(false)) {
            return "";
        }
        // The dialog flag is cleared before the call, so the dialog stays closed even if the send
        // fails below.
        showConfirmMultipleVppInvitationsDialog = false;
        try {
            // Sends the whole loaded list in one call, not the filtered subset.
            appleVppService.registerAndInviteUserList(cloudUser);
        } catch (OperationFailedException ofe) {
            LOGGER.error("Can not access the s-token for this customer with id " + sessionInfo.getCurrentCustomerId(), ofe);
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (PersistenceOperationException pdo) {
            LOGGER.error("Database errpr", pdo);
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (AppleVPPException exc) {
            // Each recognised VPP error number picks its own message key; any other number falls
            // through to the generic client error message below.
            if (exc.getErrorCode().getErrorNumber() == 9601) {
                LOGGER.error("The Apple VPP service requires a login from the administrator", exc);
                Utilities.addGlobalMessageToContext("apple_vpp_error_login_required", FacesMessage.SEVERITY_ERROR);
                return "";
            }
            if (exc.getErrorCode().getErrorNumber() == 9622) {
                LOGGER.error("The Apple VPP service requires a login from the administrator", exc);
                Utilities.addGlobalMessageToContext("apple_vpp_error_token_invalid", FacesMessage.SEVERITY_ERROR);
                return "";
            }
            if (exc.getErrorCode().getErrorNumber() == 9621) {
                LOGGER.error("The Apple VPP service requires a valid s-token", exc);
                Utilities.addGlobalMessageToContext("header_vppStokenExpired", FacesMessage.SEVERITY_ERROR);
                return "";
            }
            LOGGER.error("Apple VPP error", exc);
            Utilities.addGlobalMessageToContext("apple_vpp_error_client_error", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (AppleVPPWebserviceInterfaceException awe) {
            LOGGER.error(awe);
            Utilities.addGlobalMessageToContext("apple_vpp_error_client_error", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (MailerException me) {
            LOGGER.error(me);
            Utilities.addGlobalMessageToContext("apple_vpp_error_sending_multiple_mails_failed", FacesMessage.SEVERITY_WARN);
            return "";
        }
        // Reached only when registerAndInviteUserList returned without throwing.
        Utilities.addGlobalMessageToContext("general_modifications_saved", FacesMessage.SEVERITY_INFO);
        return "";
    }
    
    // Same rights as the bulk send but with short-circuit evaluation and without the non-empty
    // list condition, so a user can be added while the list is empty.
    public boolean checkSearchUserForVpp(boolean methodCallByUi) {
        boolean status;
        status = SecurityUtilities.hasUserSufficientRights("VPP_USER_BROWSE");
        status = status && SecurityUtilities.hasUserSufficientRights("VPP_USER_UPDATE");
        status = status && SecurityUtilities.hasUserSufficientRights("VPP_USER_CREATE");
        status = status && userBean.isVPPUserAvailable();
        
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }
    
    public void onSearchUserForVpp() {
        LOGGER.debug("onSearchLdapUserForVpp()");
        // Called with true, so a failed check does not reject the request; the method reports an
        // error message and leaves the wizard closed.
        if (!checkSearchUserForVpp(true)) {
            LOGGER.error("user has insufficient rights. could not start device creation mode.");
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            return;
        }
        initWizard();
    }
    
    // Resets the wizard to its first tab: open, only Next visible, no selection carried over from
    // an earlier run.
    void initWizard() {
        this.setShowSearchUser(true);
        this.setShowWizardApply(false);
        this.setShowWizardBack(false);
        this.setShowWizardNext(true);
        this.setSelectedCloudUser(null);
    }

    // Only hides the wizard; the button flags and selection are reset the next time initWizard
    // runs.
    public void onCloseSearchUser() {
        LOGGER.debug("onCloseSearchUser()");
        this.setShowSearchUser(false);
    }    
    
    // Unlike checkSearchUserForVpp this does not require an available VPP user, so an opened
    // wizard can keep moving.
    public boolean checkHandleSearchUserFlow(boolean methodCallByUi) {
        boolean status;
        status = SecurityUtilities.hasUserSufficientRights("VPP_USER_BROWSE");
        status = status && SecurityUtilities.hasUserSufficientRights("VPP_USER_UPDATE");
        status = status && SecurityUtilities.hasUserSufficientRights("VPP_USER_CREATE");
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }
    
    // PrimeFaces wizard listener; the returned string is the step the wizard shows next. On failed
    // rights it returns an empty step and adds an error message.
    public String handleSearchUserFlow(FlowEvent event) {
        if (!checkHandleSearchUserFlow(false)) {
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            LOGGER.error("user has insufficient rights, action not allowed.");
            return "";
        }
        String oldStep = event.getOldStep();
        String newStep = event.getNewStep();
        // Forward from the search tab to the result tab: show Apply and Back, hide Next.
        if (oldStep.equals(LDAP_WIZARD_TAB_FIRST) && newStep.equals(LDAP_WIZARD_TAB_SECOND)) {
            LOGGER.debug("handleSearchUserFlow() - step 1 -> step 2");
            this.setShowWizardApply(true);
            this.setShowWizardBack(true);
            this.setShowWizardNext(false);
            return newStep;
        } else if (oldStep.equals(LDAP_WIZARD_TAB_SECOND) && newStep.equals(LDAP_WIZARD_TAB_FIRST)) {
            LOGGER.debug("handleSearchUserFlow() - step 2 -> step 1");
            this.setShowWizardApply(false);
            this.setShowWizardBack(false);
            this.setShowWizardNext(true);
            this.setSelectedCloudUser(null);
        }
        // Any other transition, such as staying on the same tab, passes through with the flags
        // unchanged.
        return newStep;
    }
    
    public boolean checkApplyUser(boolean methodCallByUi) {
        boolean retValue;
        retValue = SecurityUtilities.hasUserSufficientRights("VPP_USER_BROWSE");
        retValue = retValue && SecurityUtilities.hasUserSufficientRights("VPP_USER_UPDATE");
        retValue = retValue && SecurityUtilities.hasUserSufficientRights("VPP_USER_CREATE");
        if (!retValue && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return retValue;
    }
    
    // Adds the selected user as a cloud user and registers it with VPP; if registration does not
    // succeed, the saved user is deleted again. Failed rights, no selection and a blank email each
    // stop with their own message before anything is written.
    public void onApplyUser() {
        if (!checkApplyUser(true)) {
            facesContextService.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            LOGGER.error("user has insufficient rights, action not allowed.");
            return;
        }
        if (this.selectedCloudUser == null) {
            facesContextService.addGlobalMessageToContext("ldap_result_not_selected", FacesMessage.SEVERITY_ERROR);
            return;
        }
        if (StringUtils.isBlank(selectedCloudUser.getEmail())) {
            facesContextService.addGlobalMessageToContext("email_invalid", FacesMessage.SEVERITY_ERROR);
            return;
        }
        try {
            boolean registerOk = false;
            // Converts the DTO into a user of the customer loaded in init; the result is cast to
            // CloudUser.
            CloudUser userByUserDTO = (CloudUser)userService.getUserByUserDTO(customer, selectedCloudUser);
            // Saved first; the finally block below undoes this save whenever registration has not
            // completed.
            cloudUserService.save(userByUserDTO);
            try {
                // registerOk becomes true only when this call returns, so any thrown exception,
                // caught or not, leads to the delete in the finally block.
                appleVppService.registerAndInviteUserList(Arrays.asList(new CloudUser[] { userByUserDTO }));
                registerOk = true;
                Utilities.addGlobalMessageToContext("apple_vpp_message_save_success", FacesMessage.SEVERITY_INFO);
            }
            catch (PersistenceOperationException | OperationFailedException pdo) {
                LOGGER.error("database error", pdo);
                Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            } catch (MailerException me) {
                LOGGER.error("Could not send Apple VPP mails", me);
                Utilities.addGlobalMessageToContext("apple_vpp_error_sending_single_mail_failed", FacesMessage.SEVERITY_ERROR);
            } catch (AppleVPPWebserviceInterfaceException | AppleVPPException e) {
                LOGGER.error("There is an error accessing the Apple VPP webservice", e);
                Utilities.addGlobalMessageToContext("apple_vpp_error_client_error", FacesMessage.SEVERITY_ERROR);
            }
            finally {
                // A failing delete is logged and reported, but not rethrown.
                if (!registerOk) {
                    try {
                        cloudUserService.delete(userByUserDTO);
                    }
                    catch (Exception exc) {
                        LOGGER.error("database error", exc);
                        Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                    }
                }
            }
        }
        catch (ExternalServicePreconditionException pse) {
            // Returning here skips the list reload and keeps the wizard open.
            LOGGER.error(
                    "could not load user for "
                            + this.sessionInfo.getLoggedInUserName()
                            + " - external service error"
            );
            facesContextService.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            return;
        }
        // Reloads the list even after a failed registration, then closes the wizard; init also
        // repeats the customer mode check.
        init();
        this.showSearchUser = false;
    }
    
    // Closes the confirmation dialog without sending anything.
    public void onCancelDialogAction() {
        showConfirmMultipleVppInvitationsDialog = false;
    }

    public List<CloudUser> getFilteredCloudUser() {
        return filteredCloudUser;
    }

    public void setFilteredCloudUser(List<CloudUser> filteredCloudUser) {
        this.filteredCloudUser = filteredCloudUser;
    }

    public List<CloudUser> getCloudUser() {
        return cloudUser;
    }

    public boolean isShowConfirmMultipleVppInvitationsDialog() {
        return showConfirmMultipleVppInvitationsDialog;
    }
    
    public boolean isShowWizardBack() {
        return showWizardBack;
    }

    public void setShowWizardBack(boolean showWizardBack) {
        this.showWizardBack = showWizardBack;
    }

    public boolean isShowWizardNext() {
        return showWizardNext;
    }

    public void setShowWizardNext(boolean showWizardNext) {
        this.showWizardNext = showWizardNext;
    }

    public boolean isShowWizardApply() {
        return showWizardApply;
    }

    public void setShowWizardApply(boolean showWizardApply) {
        this.showWizardApply = showWizardApply;
    }
    public UserDTO getSelectedCloudUser() {
        return selectedCloudUser;
    }

    public void setSelectedCloudUser(UserDTO selectedCloudUser) {
        this.selectedCloudUser = selectedCloudUser;
    }
    public boolean isShowSearchUser() {
        return showSearchUser;
    }

    public void setShowSearchUser(boolean showSearchUser) {
        this.showSearchUser = showSearchUser;
    }
}
