package com.dalvavio.mobilecontrol.server.adminui.externalusers;

import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.applevpp.AppleVppService;
import com.dalvavio.mobilecontrol.server.core.applevpp.AppleVppUser;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPException;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPWebserviceInterfaceException;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.core.user.external.ExternalUser;
import com.dalvavio.mobilecontrol.server.core.user.external.ExternalUserService;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupResult;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupSearchFilter;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupService;
import com.dalvavio.mobilecontrol.server.ldap.LdapServerConfig;
import com.dalvavio.mobilecontrol.server.mail.MailerException;

import java.io.Serializable;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.enterprise.event.Event;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;
import org.primefaces.event.FlowEvent;

/**
 * Managed bean for the view of external users (non-AD/LDAP users).
 *
 */
@Named("externalUserListManager")
@ViewScoped
public class ExternalUserListManager implements Serializable {

    private static final long serialVersionUID = 1030241064899868561L;

    //
    // properties
    //
    @Inject
    private Logger logger;

    @Inject
    private Event<ErrorEvent> errorEvents;

    @Inject
    private ExternalUserService externalUserService;

    @Inject
    private AppleVppService appleVppService;

    @Inject
    private CustomerService customerService;

    @Inject
    private MdmSystemConfiguration mdmSystemConfig;

    @Inject
    private SessionParams params;

    @Inject
    private SessionInformation sessionInfo;

    @Inject
    private UserBean userBean;

    /**
     * Filled by init and reloaded after each apply. It is null after destroy.
     */
    private List<ExternalUser> externalUsers;
    private ExternalUser tmpExternalUser;

    // dialog visibility
    private boolean showConfirmMultipleVppInvitationsDialog = false;

    // external user search dialog related data

    static final String LDAP_WIZARD_TAB_FIRST = "enterUserSeachParameter";
    /**
     * Both tab ids are compared with the step ids of the FlowEvent, so they must equal the ids of
     * the wizard tabs.
     */
    static final String LDAP_WIZARD_TAB_SECOND = "selectDataSet";

    /* LDAP wildcard */
    private static final String LDAPWILDCARD = "*";

    /* search criteria */
    private String ldapSearchParamUserName;
    private String ldapSearchParamLastName;
    private String ldapSearchParamFirstName;
    private String ldapSearchParamEmailAddress;

    /* search result */
    private List<LdapLookupResult> selectableExternalLdapUsers;
    private LdapLookupResult selectedExternalLdapUser;

    /**
     * Set by initWizard each time the wizard starts.
     */
    private LdapServerConfig ldapServerConfig;

    private boolean showSearchLdapUser;
    private boolean showWizardBack;
    private boolean showWizardNext;
    private boolean showWizardApply;

    /**
     * Set by init for the session's customer and used for the LDAP key and new records.
     */
    private Customer customer;

    /**
     * Loads the external users and the current customer. Redirects to the index page if the customer is not in external user management mode.
     *
     */
    @PostConstruct
    public void init() {
        logger.debug("init()");

        // retrieve all external users for the current customer
        try {
            // If loading fails, the list is set to an empty one. This keeps the view and the
            // isEmpty check in checkSendMultipleVppInvitations from seeing null.
            externalUsers = externalUserService.list();
        } catch (PersistenceOperationException e) {
            logger.error("could not load external user list for " + sessionInfo.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);

            externalUsers = new ArrayList<ExternalUser>();
        } catch (ConcurrentModificationException e) {
            logger.error("could not load external user list for " + sessionInfo.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);

            externalUsers = new ArrayList<ExternalUser>();
        }

        //
        // retrieve configuration
        //
        customer = customerService.get(sessionInfo.getCustomerId());

        //
        // verify if the external user view is called in the correct management mode
        //
        String userManagementMode = customer.getPropertyValue("general.usermanagement.mode");
        // Only the "external" user management mode may use this view. Any other value, including a
        // missing one, redirects to the index page.
        if (!"external".equals(userManagementMode)) {
            logger.error("wrong management mode view requested. rejecting access.");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/index.xhtml");
            return;
        }
    }

    /**
     * Reset local data and disconnect from database. Local data should be reset to avoid outdated data with multi-server setups.
     */
    @PreDestroy
    public void destroy() {
        logger.debug("destroy()");

        // Setting the list to null avoids keeping user data from another server node in
        // multi-server setups.
        externalUsers = null; // reset local data

        externalUserService.destroy();
        appleVppService.destroy();
        customerService.destroy();
    }

    // ------------------------------------------------------
    //
    // ACTIONS
    //
    // ------------------------------------------------------

    /**
     * Checks if the actual user has the necessary rights to see details of the given external user.
     *
     * @param methodCallByUi
     *            false if this method is called BEFORE rendering of the UI element (for example an enable/disable decision of a button) or true if this method is called within
     *            the event handler
     * @param externalUser
     *            the external user "context"
     * @return true if the current user is allowed to see details of the given external user
     */
    public boolean checkShowExternalUser(boolean methodCallByUi, ExternalUser externalUser) {
        // Details can be shown only for users that have a distinguished name. When methodCallByUi
        // is false, a failed check also rejects the request.
        boolean status = SecurityUtilities.hasUserSufficientRights("EXTERNAL_USER_SHOW")
                && externalUser.getDistinguishedName() != null && !externalUser.getDistinguishedName().isEmpty();
        if (!status) {
            if (!methodCallByUi) {
                SecurityUtilities.rejectRequest();
            }
        }
        return status;
    }

    /**
     * Show external user details page
     *
     * @param externalUser
     * @return
     */
    public String onShowExternalUser(ExternalUser externalUser) {
        logger.debug("onShowExternalUser()");

        // Copies the current request parameters into the session parameters before the redirect,
        // because the redirect starts a new request without them.
        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());

        // rights for current user ok?
        if (!checkShowExternalUser(false, externalUser)) {
            // An empty outcome keeps the current page.
            return "";
        }

        return "/content/externalusers/showExternalUser.xhtml?faces-redirect=true";
    }

    /**
     * Checks if the actual user has the necessary rights to invite multiple external (non-AD/LDAP) users (NDUSERs) as Apple VPP users.
     *
     * @param methodCallByUi
     *            false if this method is called BEFORE rendering of the UI element (for example an enable/disable decision of a button) or true if this method is called within
     *            the event handler
     * @return true if the current user is allowed to invite multiple external (non-AD/LDAP) users as Apple VPP users
     */
    public boolean checkSendMultipleVppInvitations(boolean methodCallByUi) {
        // Besides the three VPP rights, this needs VPP users and the LDAP email field to be
        // available, and at least one external user in the list.
        boolean status = SecurityUtilities.hasUserSufficientRights("VPP_USER_BROWSE") && SecurityUtilities.hasUserSufficientRights("VPP_USER_UPDATE")
                && SecurityUtilities.hasUserSufficientRights("VPP_USER_CREATE") && userBean.isVPPUserAvailable()
                && userBean.isLdapEmailFieldAvailable() && !externalUsers.isEmpty();
        if (!status) {
            if (!methodCallByUi) {
                SecurityUtilities.rejectRequest();
            }
        }
        return status;
    }

    /**
     * Show the Apple VPP invitation confirmation dialog
     *
     * @return
     */
    public String onConfirmSendMultipleVppInvitations() {
        logger.debug("onConfirmSendMultipleVppInvitations()");
        if (!checkSendMultipleVppInvitations(false)) {
            return ""; // rights not ok (1)
        }
        setShowConfirmMultipleVppInvitationsDialog(true);
        return "";
    }

    /**
     * Send invitations for VPP to multiple external (NDUSERs) as Apple VPP user.
     *
     * @return
     */
    public String onSendMultipleVppInvitations() {
        logger.debug("onSendMultipleVppInvitations()");
        // Rights are checked again on the action itself, not only when the button is rendered. A
        // failure rejects the request.
        if (!checkSendMultipleVppInvitations(false)) {
            return ""; // rights not ok (1)
        }
        // The confirmation dialog is closed before sending, so it is hidden whatever the outcome.
        setShowConfirmMultipleVppInvitationsDialog(false);

        try {
            appleVppService.registerAndInviteUserList(externalUsers);
        } catch (PersistenceOperationException e) {
            logger.error("Database error", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (AppleVPPException e) {
            // 1/3: handle VPP errors
            if (e.getErrorCode().getErrorNumber() == 9601) {
                logger.error("The Apple VPP service requires a login from the administrator", e);
                Utilities.addGlobalMessageToContext("apple_vpp_error_login_required", "apple_vpp_error_login_required", FacesMessage.SEVERITY_ERROR);
                return "";
            } else if (e.getErrorCode().getErrorNumber() == 9622) {
                logger.error("The Apple VPP service requires a login from the administrator", e);
                Utilities.addGlobalMessageToContext("apple_vpp_error_token_invalid", "apple_vpp_error_token_invalid", FacesMessage.SEVERITY_ERROR);
                return "";
            } else if (e.getErrorCode().getErrorNumber() == 9621) {
                logger.error("The Apple VPP service requires a valid s-token", e);
                Utilities.addGlobalMessageToContext("header_vppStokenExpired", "header_vppStokenExpired", FacesMessage.SEVERITY_ERROR);
                return "";
            }
            // report other VPP errors
            logger.error("Apple VPP error", e);
            Utilities.addGlobalMessageToContext("apple_vpp_error_client_error", "apple_vpp_error_client_error", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (AppleVPPWebserviceInterfaceException e) {
            // 2/3: catch 'real' client errors
            logger.error(e);
            Utilities.addGlobalMessageToContext("apple_vpp_error_client_error", "apple_vpp_error_client_error", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (OperationFailedException e) {
            // 3/3: catch internal errors
            logger.error(e);
            Utilities.addGlobalMessageToContext("apple_vpp_error_client_error", "apple_vpp_error_client_error", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (MailerException e) {
            logger.error(e);
            Utilities.addGlobalMessageToContext("apple_vpp_error_sending_multiple_mails_failed", "apple_vpp_error_sending_multiple_mails_failed", FacesMessage.SEVERITY_WARN);
        }

        Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", FacesMessage.SEVERITY_INFO);
        return "";
    }

    /**
     * Checks if the actual user has the necessary rights to search for an LDAP user in order to invite it as Apple VPP user.
     *
     * @param methodCallByUi
     *            false if this method is called BEFORE rendering of the UI element (for example an enable/disable decision of a button) or true if this method is called within
     *            the event handler
     * @return true if the current user is allowed to start an LDAP search for external users
     */
    public boolean checkSearchLdapUserForVpp(boolean methodCallByUi) {
        boolean status = SecurityUtilities.hasUserSufficientRights("VPP_USER_BROWSE") && SecurityUtilities.hasUserSufficientRights("VPP_USER_UPDATE")
                && SecurityUtilities.hasUserSufficientRights("VPP_USER_CREATE") && userBean.isVPPUserAvailable() && userBean.isLdapEmailFieldAvailable();
        if (!status) {
            if (!methodCallByUi) {
                SecurityUtilities.rejectRequest();
            }
        }
        return status;
    }

    /* true if the wizard was started for a VPP invitation, false for a migration */
    boolean wizardForVpp;

    /**
     * Start LDAP search for external user (global search to add new user)
     *
     */
    public void onSearchLdapUserForVpp() {
        logger.debug("onSearchLdapUserForVpp()");
        // Called with true, so a failure shows an error message instead of rejecting the request.
        if (!checkSearchLdapUserForVpp(true)) {
            logger.error("user has insufficient rights. could not start device creation mode.");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return; // rights not ok (1)
        }
        // Records which mode the wizard runs in. onApplyLdapUser branches on this flag.
        wizardForVpp = true;
        initWizard();
    }

    /**
     * Checks if the actual user has the necessary rights to search for an LDAP user in order to migrate an existing external user without distinguished name to the
     * AD/LDAP source.
     *
     * @param methodCallByUi
     *            false if this method is called BEFORE rendering of the UI element (for example an enable/disable decision of a button) or true if this method is called within
     *            the event handler
     * @param externalUser
     *            the external user "context"
     * @return true if the current user is allowed to start an LDAP search for the given external user
     */
    public boolean checkSearchLdapUserForMigration(boolean methodCallByUi, ExternalUser externalUser) {
        // Migration is offered only for users without a distinguished name, which is the opposite
        // of the condition in checkShowExternalUser.
        boolean status = SecurityUtilities.hasUserSufficientRights("VPP_USER_BROWSE") && SecurityUtilities.hasUserSufficientRights("VPP_USER_UPDATE")
                && SecurityUtilities.hasUserSufficientRights("VPP_USER_CREATE")
                && (externalUser.getDistinguishedName() == null || externalUser.getDistinguishedName().isEmpty());
        if (!status) {
            if (!methodCallByUi) {
                SecurityUtilities.rejectRequest();
            }
        }
        return status;
    }

    /**
     * Start LDAP search for external user (rebased UDUSER)
     */
    public void onSearchLdapUserForMigration(ExternalUser externalUser) {
        logger.debug("onSearchLdapUserForMigration()");
        if (!checkSearchLdapUserForMigration(true, externalUser)) {
            logger.error("user has insufficient rights. could not start device creation mode.");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return; // rights not ok (1)
        }
        // False selects the migration branch in onApplyLdapUser for the session's current external
        // user.
        wizardForVpp = false;
        initWizard();
    }

    /**
     * Shared start of both wizard modes. It shows the dialog on the first step with only Next
     * enabled, clears the criteria and selection, and loads the customer's LDAP server
     * configuration for the later connect.
     */
    void initWizard() {
        setShowSearchLdapUser(true);

        setShowWizardApply(false);
        setShowWizardBack(false);
        setShowWizardNext(true);

        /* reset search criteria */
        setLdapSearchParamEmailAddress(null);
        setLdapSearchParamFirstName(null);
        setLdapSearchParamLastName(null);
        setLdapSearchParamUserName(null);
        setSelectedExternalLdapUser(null);

        /* get server configuration */
        byte[] aesKey = mdmSystemConfig.generateCustomerSpecificKey(customer.getCustomerId());
        try {
            setLdapServerConfig(CustomerUtils.getLdapServerConfig(customer, aesKey, mdmSystemConfig.getAesInitVector()));
        } finally {
            // The key is zero-filled in the finally block, so it is wiped whether or not reading
            // the LDAP configuration throws. The local reference is then dropped as well.
            Arrays.fill(aesKey, (byte) 0);
            aesKey = null;
        }
    }

    /**
     * Close LDAP lookup dialog
     */
    public void onCloseSearchLdapUser() {
        // Clears the criteria and selection but not the result list. The next search replaces that
        // list.
        logger.debug("onCloseSearchLdapUser()");
        setShowSearchLdapUser(false);

        /* reset search criteria */
        setLdapSearchParamEmailAddress(null);
        setLdapSearchParamFirstName(null);
        setLdapSearchParamLastName(null);
        setLdapSearchParamUserName(null);
        setSelectedExternalLdapUser(null);
    }

    /**
     * Make sure that the current user has sufficient rights before allowing a step of the LDAP search wizard.
     *
     * @param methodCallByUi
     *            false if this method is called BEFORE rendering of the UI element (for example an enable/disable decision of a button) or true if this method is called within
     *            the event handler
     * @return true if the current user is allowed to use the LDAP search wizard
     */
    public boolean checkHandleSearchLdapUserFlow(boolean methodCallByUi) {
        boolean status = SecurityUtilities.hasUserSufficientRights("VPP_USER_BROWSE") && SecurityUtilities.hasUserSufficientRights("VPP_USER_UPDATE")
                && SecurityUtilities.hasUserSufficientRights("VPP_USER_CREATE");
        if (!status) {
            if (!methodCallByUi) {
                SecurityUtilities.rejectRequest();
            }
        }
        return status;
    }

    /**
     * Handle the modal dialog flow Handler to manage the several steps of the modal dialog used for searching LDAP entries
     *
     * @param event
     * @return
     */
    public String handleSearchLdapUserFlow(FlowEvent event) {
        // Called with false, so insufficient rights reject the request in addition to showing the
        // error message.
        if (!checkHandleSearchLdapUserFlow(false)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
            return ""; // rights not ok (1)
        }

        String oldStep = event.getOldStep();
        String newStep = event.getNewStep();
        // Only the first-to-second transition runs the search, and only second-to-first resets
        // state. Any other pair of steps is returned unchanged at the end.
        if (oldStep.equals(LDAP_WIZARD_TAB_FIRST) && newStep.equals(LDAP_WIZARD_TAB_SECOND)) {
            // forward
            logger.debug("handleSearchLdapUserFlow() - step 1 -> step 2");

            // user search criteria available?
            boolean valueSelected = false;
            // At least one criterion must be non-null and non-empty before searching. If none is,
            // returning the old step keeps the wizard on the first tab.
            if (getLdapSearchParamUserName() != null) {
                if (!getLdapSearchParamUserName().isEmpty())
                    valueSelected = true;
            }
            if (getLdapSearchParamEmailAddress() != null) {
                if (!getLdapSearchParamEmailAddress().isEmpty())
                    valueSelected = true;
            }
            if (getLdapSearchParamFirstName() != null) {
                if (!getLdapSearchParamFirstName().isEmpty())
                    valueSelected = true;
            }
            if (getLdapSearchParamLastName() != null) {
                if (!getLdapSearchParamLastName().isEmpty())
                    valueSelected = true;
            }
            if (!valueSelected) {
                logger.debug("search parameters are not set");
                Utilities.addGlobalMessageToContext("search_params_not_given", "search_params_not_given", FacesMessage.SEVERITY_ERROR);
                return oldStep; // stay at old step
            }

            // search the LDAP server with the given criteria
            LdapLookupService lookup = createLdapLookupService();
            try {
                KeyStore sslTrustStore = mdmSystemConfig.getCoreSSLTrustStoreKeyStore();
                KeyStore sslKeyStore = mdmSystemConfig.getCoreSSLKeyStoreKeyStore();
                String sslKeyStorePwd = mdmSystemConfig.getCoreSSLKeyStorePassword();

                LdapLookupSearchFilter filter = new LdapLookupSearchFilter();

                if (getLdapSearchParamUserName() != null) {
                    if (!getLdapSearchParamUserName().isEmpty()) {
                        // Each criterion is wrapped in wildcards for a substring match. For
                        // example, "smi" becomes "*smi*". Empty criteria are left out of the
                        // filter.
                        filter.setUsername(LDAPWILDCARD + getLdapSearchParamUserName() + LDAPWILDCARD);
                    }
                }
                if (getLdapSearchParamEmailAddress() != null) {
                    if (!getLdapSearchParamEmailAddress().isEmpty()) {
                        filter.setEmailAddress(LDAPWILDCARD + getLdapSearchParamEmailAddress() + LDAPWILDCARD);
                    }
                }
                if (getLdapSearchParamFirstName() != null) {
                    if (!getLdapSearchParamFirstName().isEmpty()) {
                        filter.setFirstName(LDAPWILDCARD + getLdapSearchParamFirstName() + LDAPWILDCARD);
                    }
                }
                if (getLdapSearchParamLastName() != null) {
                    if (!getLdapSearchParamLastName().isEmpty()) {
                        filter.setLastName(LDAPWILDCARD + getLdapSearchParamLastName() + LDAPWILDCARD);
                    }
                }
                // The connection uses the core SSL key store, its password and the trust store,
                // with the configuration loaded by initWizard.
                lookup.connect(this.getLdapServerConfig(), sslKeyStore, sslKeyStorePwd, sslTrustStore);
                LdapLookupResult results[] = lookup.getList(filter);
                // A null or empty result keeps the wizard on the first step with a not-found
                // message.
                if (results == null || results.length == 0) {
                    logger.debug("no results found ");
                    Utilities.addGlobalMessageToContext("ldap_results_not_found", "ldap_results_not_found", FacesMessage.SEVERITY_ERROR);
                    return oldStep; // stay at old step
                } else {
                    // The selectable list is replaced on every search. Results without a GUID are
                    // dropped because apply matches users by GUID. If every result lacks one, the
                    // list is empty but the wizard still moves to the second step.
                    setSelectableExternalLdapUsers(new ArrayList<LdapLookupResult>());
                    for (LdapLookupResult result : results) {
                        if (result.getGuid() != null && result.getGuid().length() != 0) {
                            logger.debug("found result: " + result);
                            getSelectableExternalLdapUsers().add(result);
                        } else {
                            logger.debug("ignore result without GUID: " + result);
                        }
                    }
                }
            } catch (Exception e) {
                String errid = UUID.randomUUID().toString();
                String msg = "could not connect to ldap server";

                logger.error("[id=" + errid + "] " + msg, e);
                errorEvents.fire(new ErrorEvent(e, new Date(), sessionInfo.getCustomerName(), sessionInfo.getUserName(), null, ErrorEvent.Severity.HIGH, msg,
                        ErrorEvent.ErrorCategory.LDAP, errid));

                Utilities.addGlobalMessageToContext("errordescr_server_ldap_unavailable", "errordescr_server_ldap_unavailable", FacesMessage.SEVERITY_ERROR);
                return oldStep; // stay at old step
            } finally {
                // Close has its own try, so a failure to close is only logged and does not replace
                // the outcome of the search or the step being returned.
                try {
                    lookup.close();
                } catch (Exception e) {
                    logger.warn("could not close ldap server connection", e);
                }
            }

            // The buttons switch to Back and Apply only after a successful search.
            setShowWizardApply(true);
            setShowWizardBack(true);
            setShowWizardNext(false);
            return newStep;

        } else if (oldStep.equals(LDAP_WIZARD_TAB_SECOND) && newStep.equals(LDAP_WIZARD_TAB_FIRST)) {
            // backward
            logger.debug("handleSearchLdapUserFlow() - step 2 -> step 1");
            // Going back clears the selection but keeps the previous result list. The next forward
            // step replaces that list.
            setShowWizardApply(false);
            setShowWizardBack(false);
            setShowWizardNext(true);

            /* reset search result */
            setSelectedExternalLdapUser(null);
        }

        return newStep;
    }

    /**
     * Kept as a separate package-private method so a subclass in the same package can supply a
     * different lookup service.
     */
    LdapLookupService createLdapLookupService() {
        return new LdapLookupService();
    }

    /**
     * Checks if the actual user has the necessary rights to apply an existing external user found in the AD/LDAP source.
     *
     * @param methodCallByUi
     *            false if this method is called BEFORE rendering of the UI element (for example an enable/disable decision of a button) or true if this method is called within
     *            the event handler
     * @return true if the current user is allowed to apply an existing external user found in the AD/LDAP source
     */
    public boolean checkApplyLdapUser(boolean methodCallByUi) {
        boolean status = SecurityUtilities.hasUserSufficientRights("VPP_USER_BROWSE") && SecurityUtilities.hasUserSufficientRights("VPP_USER_UPDATE")
                && SecurityUtilities.hasUserSufficientRights("VPP_USER_CREATE");
        if (!status) {
            if (!methodCallByUi) {
                SecurityUtilities.rejectRequest();
            }
        }
        return status;
    }

    /**
     * Handle the selected LDAP item
     */
    public void onApplyLdapUser() {
        // Rights are checked with true, so a failure only shows a message.
        if (!checkApplyLdapUser(true)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
            return; // rights not ok (1)
        }

        // Apply needs a selected LDAP entry. Without one, the dialog stays open with an error.
        if (getSelectedExternalLdapUser() == null) {
            Utilities.addGlobalMessageToContext("ldap_result_not_selected", "ldap_result_not_selected", FacesMessage.SEVERITY_ERROR);
            return;
        }

        // The loop looks for an existing external user with the selected GUID. If that user
        // already has a VPP user, the apply is refused. The GUID is never null here, because
        // results without a GUID were dropped when the list was built.
        ExternalUser foundExternalUser = null;
        for (ExternalUser externalUser : externalUsers) {
            if (selectedExternalLdapUser.getGuid().equals(externalUser.getGuid())) {
                foundExternalUser = externalUser;
            }
            if (selectedExternalLdapUser.getGuid().equals(externalUser.getGuid()) && (externalUser.getAppleVppUser() != null)) {
                Utilities.addGlobalMessageToContext("user_already_exists", "user_already_exists", FacesMessage.SEVERITY_ERROR);
                return;
            }
        }

        if (wizardForVpp) {
            // lookup external user
            // a) either by GUID
            // b) ... or create new external user record

            ExternalUser externalUser = null;

            try {
                // A record with the selected GUID is reused if one exists. If find throws
                // ObjectNotFoundException, a new record is created instead.
                externalUser = externalUserService.find(getSelectedExternalLdapUser().getGuid());
            } catch (ObjectNotFoundException e) {
                externalUser = new ExternalUser();
            }

            // The user name also serves as the display name. Null first and last names become
            // empty strings. The email is copied here and replaced by an empty string further down
            // when it is null.
            externalUser.setDistinguishedName(getSelectedExternalLdapUser().getDistinguishedName());
            externalUser.setDisplayName(getSelectedExternalLdapUser().getUsername());
            externalUser.setUserName(getSelectedExternalLdapUser().getUsername());
            externalUser.setGuid(getSelectedExternalLdapUser().getGuid());
            externalUser.setEmail(getSelectedExternalLdapUser().getEmail());

            externalUser.setCustomer(customer);
            if (getSelectedExternalLdapUser().getFirstname() == null) {
                externalUser.setFirstName("");
            } else {
                externalUser.setFirstName(getSelectedExternalLdapUser().getFirstname());
            }
            if (getSelectedExternalLdapUser().getLastName() == null) {
                externalUser.setLastName("");
            } else {
                externalUser.setLastName(getSelectedExternalLdapUser().getLastName());
            }

            if (getSelectedExternalLdapUser().getEmail() == null) {
                externalUser.setEmail("");
            }

            // The record is saved before the invitation, so the invitation is sent for the stored
            // user.
            externalUserService.save(externalUser);

            try {
                // Every invitation failure is reported as a message only. The record saved above
                // stays in place.
                appleVppService.registerAndInviteUserList(Arrays.asList(externalUser));
                Utilities.addGlobalMessageToContext("apple_vpp_message_save_success", "apple_vpp_message_save_success", FacesMessage.SEVERITY_INFO);
            } catch (PersistenceOperationException e) {
                logger.error(e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            } catch (OperationFailedException e) {
                logger.error(e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            } catch (MailerException e) {
                logger.error(e);
                Utilities.addGlobalMessageToContext("apple_vpp_error_sending_single_mail_failed", "apple_vpp_error_sending_single_mail_failed", FacesMessage.SEVERITY_ERROR);
            } catch (AppleVPPWebserviceInterfaceException e) {
                logger.error(e);
                Utilities.addGlobalMessageToContext("apple_vpp_error_client_error", "apple_vpp_error_client_error", FacesMessage.SEVERITY_ERROR);
            } catch (AppleVPPException e) {
                logger.error(e);
                Utilities.addGlobalMessageToContext("apple_vpp_error_client_error", "apple_vpp_error_client_error", FacesMessage.SEVERITY_ERROR);
            }
        } else {
            // if the selected LDAP user already exists as external user, copy the data to that one...
            // ... then save it and delete the old one, otherwise update the current one

            ExternalUser externalUserOld = externalUserService.find(sessionInfo.getUserManagementId());
            ExternalUser externalUserNew;

            if (foundExternalUser != null) {
                externalUserNew = externalUserService.find(foundExternalUser.getUserId());
                // we have to move the VPP credentials to the new user
                AppleVppUser appleVppUser = externalUserOld.getAppleVppUser();
                if (appleVppUser != null) {
                    appleVppUser.setUser(externalUserNew);
                }
                externalUserNew.setAppleVppUser(appleVppUser);
                externalUserOld.setAppleVppUser(null);
            } else {
                externalUserNew = externalUserOld;
            }

            externalUserNew.setDistinguishedName(getSelectedExternalLdapUser().getDistinguishedName());
            externalUserNew.setDisplayName(getSelectedExternalLdapUser().getUsername());
            externalUserNew.setUserName(getSelectedExternalLdapUser().getUsername());
            externalUserNew.setGuid(getSelectedExternalLdapUser().getGuid());
            externalUserNew.setEmail(getSelectedExternalLdapUser().getEmail());

            externalUserNew.setCustomer(customer);
            {
                if (getSelectedExternalLdapUser().getFirstname() == null) {
                    externalUserNew.setFirstName("");
                } else {
                    externalUserNew.setFirstName(getSelectedExternalLdapUser().getFirstname());
                }
            }
            {
                if (getSelectedExternalLdapUser().getLastName() == null) {
                    externalUserNew.setLastName("");
                } else {
                    externalUserNew.setLastName(getSelectedExternalLdapUser().getLastName());
                }
            }
            {
                if (getSelectedExternalLdapUser().getEmail() == null) {
                    externalUserNew.setEmail("");
                }
            }

            // A plain save is used only when no other user had the GUID. In that case the new and
            // old records are the same object.
            if (foundExternalUser == null) {
                externalUserService.save(externalUserNew);
            } else {
                externalUserService.saveAndDeleteOld(externalUserNew, externalUserOld);
            }
        }

        // Reloads the list so the table reflects the saved or merged users. This also repeats the
        // user management mode check.
        init();

        // The dialog is closed only after every branch has finished and the list has been
        // reloaded.
        showSearchLdapUser = false;
    }

    /**
     * Close the confirmation dialog
     */
    public void onCancelDialogAction() {
        showConfirmMultipleVppInvitationsDialog = false;
    }

    // ------------------------------------------------------
    //
    // getters + setters
    //
    // ------------------------------------------------------

    public SessionParams getParams() {
        return params;
    }

    public void setParams(SessionParams params) {
        this.params = params;
    }

    public SessionInformation getSessionInfo() {
        return sessionInfo;
    }

    public void setSessionInfo(SessionInformation sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    public ExternalUserService getExternalUserService() {
        return externalUserService;
    }

    public void setExternalUserService(ExternalUserService externalUserService) {
        this.externalUserService = externalUserService;
    }

    public List<ExternalUser> getExternalUsers() {
        return externalUsers;
    }

    public void setExternalUsers(List<ExternalUser> externalUsers) {
        this.externalUsers = externalUsers;
    }

    public ExternalUser getTmpExternalUser() {
        return tmpExternalUser;
    }

    public void setTmpExternalUser(ExternalUser tmpExternalUser) {
        this.tmpExternalUser = tmpExternalUser;
    }

    public boolean isShowConfirmMultipleVppInvitationsDialog() {
        return showConfirmMultipleVppInvitationsDialog;
    }

    public void setShowConfirmMultipleVppInvitationsDialog(boolean showConfirmMultipleVppInvitationsDialog) {
        this.showConfirmMultipleVppInvitationsDialog = showConfirmMultipleVppInvitationsDialog;
    }

    public LdapServerConfig getLdapServerConfig() {
        return ldapServerConfig;
    }

    public void setLdapServerConfig(LdapServerConfig ldapServerConfig) {
        this.ldapServerConfig = ldapServerConfig;
    }

    public String getLdapSearchParamUserName() {
        return ldapSearchParamUserName;
    }

    public void setLdapSearchParamUserName(String ldapSearchParamUserName) {
        this.ldapSearchParamUserName = ldapSearchParamUserName;
    }

    public String getLdapSearchParamFirstName() {
        return ldapSearchParamFirstName;
    }

    public void setLdapSearchParamFirstName(String ldapSearchParamFirstName) {
        this.ldapSearchParamFirstName = ldapSearchParamFirstName;
    }

    public String getLdapSearchParamLastName() {
        return ldapSearchParamLastName;
    }

    public void setLdapSearchParamLastName(String ldapSearchParamLastName) {
        this.ldapSearchParamLastName = ldapSearchParamLastName;
    }

    public String getLdapSearchParamEmailAddress() {
        return ldapSearchParamEmailAddress;
    }

    public void setLdapSearchParamEmailAddress(String ldapSearchParamEmailAddress) {
        this.ldapSearchParamEmailAddress = ldapSearchParamEmailAddress;
    }

    public List<LdapLookupResult> getSelectableExternalLdapUsers() {
        return selectableExternalLdapUsers;
    }

    public void setSelectableExternalLdapUsers(List<LdapLookupResult> selectableExternalLdapUsers) {
        this.selectableExternalLdapUsers = selectableExternalLdapUsers;
    }

    public LdapLookupResult getSelectedExternalLdapUser() {
        return selectedExternalLdapUser;
    }

    public void setSelectedExternalLdapUser(LdapLookupResult selectedExternalLdapUser) {
        this.selectedExternalLdapUser = selectedExternalLdapUser;
    }

    public boolean isShowSearchLdapUser() {
        return showSearchLdapUser;
    }

    public void setShowSearchLdapUser(boolean showSearchLdapUser) {
        this.showSearchLdapUser = showSearchLdapUser;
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

}
