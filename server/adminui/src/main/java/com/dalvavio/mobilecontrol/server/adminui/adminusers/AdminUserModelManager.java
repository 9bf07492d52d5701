/*
 * Backs the admin-user form: it loads, shows, edits or creates one administrator account and saves
 * it with a role and either password or LDAP authentication. init reads the request parameters to
 * pick show, edit or create mode and checks the matching right. On save it validates the input,
 * applies the chosen role, and for new password users checks complexity, hashes the password and
 * seeds the password properties. A two-step wizard searches LDAP for a person and copies the
 * chosen entry's GUID, login and names into the user. The wizard, the save path and the policy
 * getters share the customer loaded only in create mode.
 */
package com.dalvavio.mobilecontrol.server.adminui.adminusers;

import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PasswordTooWeakException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupResult;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupSearchFilter;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupService;
import com.dalvavio.mobilecontrol.server.ldap.LdapServerConfig;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUserService;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUserUtils;
import com.dalvavio.mobilecontrol.server.mdmuser.role.MdmRole;
import com.dalvavio.mobilecontrol.server.mdmuser.role.MdmRoleService;
import com.dalvavio.mobilecontrol.server.tools.IntegerParser;
import com.dalvavio.mobilecontrol.server.tools.UserPasswordUtils;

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
import javax.faces.event.ActionEvent;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.StringUtils;
import org.jboss.logging.Logger;
import org.primefaces.context.RequestContext;
import org.primefaces.event.FlowEvent;

/**
 * View-scoped, so one instance keeps its fields across the ajax requests of a single form view.
 * That is why the wizard flags, the entered password and the LDAP search results can live in plain
 * fields between steps.
 */
@Named("adminUserModelManager")
@ViewScoped
public class AdminUserModelManager implements Serializable {

    private static final long serialVersionUID = -1033270328403804135L;
    /**
     * Client ids of form components. Validation messages are attached to them, and
     * onApplyLdapAdmin resets and re-renders them after copying LDAP data into the model.
     */
    private static final String INPUT_PW1_ID = "adminUserForm:adminUserPwd1";
    private static final String INPUT_PW2_ID = "adminUserForm:adminUserPwd2";
    private static final String INPUT_LOGINNAME_ID = "adminUserForm:adminUserLoginName";
    private static final String INPUT_LOGINNAME_MESSAGE_ID = "adminUserForm:adminUserLoginNameMessage";
    private static final String INPUT_FIRSTNAME_ID = "adminUserForm:adminUserFirstName";
    private static final String INPUT_FIRSTNAME_MESSAGE_ID = "adminUserForm:adminUserFirstNameMessage";
    private static final String INPUT_LASTNAME_ID = "adminUserForm:adminUserLastName";
    private static final String INPUT_LASTNAME_MESSAGE_ID = "adminUserForm:adminUserLastNameMessage";
    private static final String INPUT_EMAIL_ID = "adminUserForm:adminUserEmailAddress";
    private static final String INPUT_EMAIL_MESSAGE_ID = "adminUserForm:adminUserEmailAddressMessage";
    private static final String FIELDSET_AUTH_ID = "adminUserForm:adminUserAuthFieldset";
    /**
     * The only two values selectedAuthentication is compared against with equals, so the page must
     * submit exactly these strings.
     */
    private static final String SELECTED_AUTHENTICATION_LDAP = "LDAP";
    private static final String SELECTED_AUTHENTICATION_PASSWORD = "PASSWORD";
    @Inject
    private Logger logger;
    @Inject
    private MdmUserService adminUserService;
    /**
     * Set in init by loading or creating, reloaded after a concurrent modification in onSave, and
     * set to null by onCancel.
     */
    private MdmUser adminUser;
    @Inject
    private SessionParams params;
    @Inject
    private SessionInformation sessionInfo;
    @Inject
    private MdmRoleService mdmRoleService;
    @Inject
    private CustomerService customerService;
    @Inject
    private MdmSystemConfiguration mdmSystemConfig;
    @Inject
    private Event<ErrorEvent> errorEvents;
    /**
     * Together with newAdminUser this gives three modes: show (false/false), edit (true/false) and
     * create (true/true). checkSave uses them to decide between the USER_UPDATE and USER_CREATE
     * rights.
     */
    private boolean editMode;
    /**
     * Role id held as a string so it matches the SelectItem values; onSave parses it back to a
     * Long.
     */
    private String selectedMdmRole;
    private List<SelectItem> selectableMdmRoles;
    private List<MdmRole> mdmRoles;
    private boolean newAdminUser;
    /**
     * Plain password typed for a new password-auth user. Only its hash is stored on the user, and
     * the field is cleared after a successful save and on cancel.
     */
    private String tmpPwd;
    /**
     * Compared with FlowEvent.getOldStep and getNewStep in handleSearchLdapUserFlow, so these must
     * match the tab ids of the wizard on the page.
     */
    private static final String LDAP_WIZARD_TAB_FIRST = "enterUserSeachParameter";
    private static final String LDAP_WIZARD_TAB_SECOND = "selectDataSet";
    /**
     * Put before and after each non-empty search value, so a term matches anywhere in the
     * attribute.
     */
    private static final String LDAPWILDCARD = "*";
    private String ldapSearchParamUserName;
    private String ldapSearchParamLastName;
    private String ldapSearchParamFirstName;
    private String ldapSearchParamEmailAddress;
    /**
     * Rebuilt on every successful search and holds only results that carry a GUID.
     */
    private List<LdapLookupResult> selectableExternalAdminUsers;
    private LdapLookupResult selectedExternalAdminUser;
    /**
     * Built by initWizard from the customer's settings and passed to the LDAP connect call in the
     * flow handler.
     */
    private LdapServerConfig ldapServerConfig;
    /**
     * Dialog and button visibility. The first tab shows only Next; the second shows Back and
     * Apply.
     */
    private boolean showSearchLdapAdmin;
    private boolean showWizardBack;
    private boolean showWizardNext;
    private boolean showWizardApply;
    /**
     * Set to true by onSearchLdapAdmin and exposed through its getter; this class does not read it
     * otherwise.
     */
    private boolean wizardForAdmin;
    private String selectedAuthentication;
    /**
     * Loaded by refreshPolicies, which init calls only in create mode. initWizard and the password
     * branch of onSave dereference it, and both are reached only when newAdminUser is true.
     */
    private Customer customer;
    /**
     * Policy values parsed from customer properties and exposed through getters. The complexity
     * check in onSave is given the Customer itself, not these fields.
     */
    private Integer pwdPolicyMinLength;
    private Integer pwdPolicyMinLowerCase;
    private Integer pwdPolicyMinUpperCase;
    private Integer pwdPolicyMinDigits;
    private Integer pwdPolicyMinSymbols;
    private Integer pwdPolicyHistoryLength;

    /**
     * Decides the mode from request parameters: an object id means show or edit, and otherwise
     * smc_param_createNew means create. Every failure adds a global error and navigates back to
     * the admin user list, returning before the role select items are built.
     */
    @PostConstruct
    public void init() {
        logger.debug("init()");
        final Long adminUserId = params.getParamAsLong("smc_param_objectId");
        // Default for create mode and for every early return; edit mode overwrites it below from
        // the GUID.
        selectedAuthentication = SELECTED_AUTHENTICATION_PASSWORD;
        try {
            // Roles are loaded before mode handling because create mode takes its default role
            // from this list and the select items are built from it at the end.
            mdmRoles = mdmRoleService.list();
        } catch (final PersistenceOperationException e1) {
            logger.error("could not load mdm role list for " + sessionInfo.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/adminusers/listAdminUsers.xhtml");
            return;
        } catch (final ConcurrentModificationException e1) {
            logger.error("could not load mdm role list for " + sessionInfo.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/adminusers/listAdminUsers.xhtml");
            return;
        }
        if (adminUserId != null) {
            /* check first if user wants to edit */
            editMode = params.getParamAsBoolean("smc_param_editMode");
            // Edit mode requires USER_UPDATE, while read-only show mode requires USER_SHOW.
            if (editMode && !SecurityUtilities.hasUserSufficientRights("USER_UPDATE", true)) {
                logger.error("user has insufficient rights. could not start admin user edit mode.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/adminusers/listAdminUsers.xhtml");
                return;
            }
            if (!editMode && !SecurityUtilities.hasUserSufficientRights("USER_SHOW", true)) {
                logger.error("user has insufficient rights. could not start admin user show mode.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/adminusers/listAdminUsers.xhtml");
                return;
            }
            /* load admin user */
            try {
                adminUser = adminUserService.get(adminUserId);
            } catch (final ObjectNotFoundException e) {
                logger.error("could not find user with id " + adminUserId, e);
                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/adminusers/listAdminUsers.xhtml");
                return;
            }
            newAdminUser = false;
            // The authentication type is derived from the stored GUID: null or empty means
            // PASSWORD, anything else means LDAP.
            if (adminUser.getGuid() == null || adminUser.getGuid().isEmpty()) {
                selectedAuthentication = SELECTED_AUTHENTICATION_PASSWORD;
            } else {
                selectedAuthentication = SELECTED_AUTHENTICATION_LDAP;
            }
            // Stores the current role id as a string so the role select shows the user's role
            // preselected.
            selectedMdmRole = adminUser.getMdmRole().getRoleId().toString();
        } else if (params.getParamAsBoolean("smc_param_createNew") == true) {
            if (!SecurityUtilities.hasUserSufficientRights("USER_CREATE", true)) {
                logger.error("user has insufficient rights. could not start admin user creation mode.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/adminusers/listAdminUsers.xhtml");
                return;
            }
            /* create new user */
            adminUser = adminUserService.create();
            // Create mode always starts editable. The fields are set to empty strings so the form
            // binds blank values instead of nulls.
            editMode = true;
            newAdminUser = true;
            // The first role of the loaded list becomes the default until the user picks another
            // in onSave.
            adminUser.setMdmRole(mdmRoles.get(0));
            adminUser.setEmail("");
            adminUser.setFirstName("");
            adminUser.setLastName("");
            adminUser.setLoginName("");
            adminUser.setPassword("");
            // The customer and policies are loaded here only, which is what later lets initWizard
            // and the password save path use customer.
            refreshPolicies();
        } else {
            // Neither an object id nor the create flag was passed, so no mode can be chosen.
            logger.error("could not determine which mode is requested, rejecting access.");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/adminusers/listAdminUsers.xhtml");
            return;
        }
        /* convert to select items */
        selectableMdmRoles = new ArrayList<SelectItem>();
        // Each SelectItem uses the role id as value and the role name as label. For example, a
        // role with id 3 named Admin becomes value 3 with label Admin.
        for (final MdmRole mdmRole : mdmRoles) {
            selectableMdmRoles.add(new SelectItem(mdmRole.getRoleId(), mdmRole.getName()));
        }
    }

    /**
     * Loads the session customer and parses its six password-policy properties into the pwdPolicy
     * fields. On a lookup or database error it adds a message and returns, leaving customer and
     * the policy fields as they were.
     */
    public void refreshPolicies() {
        try {
            customer = customerService.get(sessionInfo.getCustomerId());
        } catch (final ObjectNotFoundException e) {
            logger.error("could not find customer with id " + sessionInfo.getCustomerId(), e);
            Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
            return;
        } catch (final PersistenceOperationException e) {
            logger.error("could not find customer with id " + sessionInfo.getCustomerId() + " - database error", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return;
        }
        // Each key such as pwdpolicy.minLength is read from the customer properties and parsed
        // with IntegerParser; the results are stored only for the getters.
        pwdPolicyMinLength = IntegerParser.parseInt(customer.getPropertyValue("pwdpolicy.minLength"));
        pwdPolicyMinLowerCase = IntegerParser.parseInt(customer.getPropertyValue("pwdpolicy.minLowerCase"));
        pwdPolicyMinUpperCase = IntegerParser.parseInt(customer.getPropertyValue("pwdpolicy.minUpperCase"));
        pwdPolicyMinDigits = IntegerParser.parseInt(customer.getPropertyValue("pwdpolicy.minDigits"));
        pwdPolicyMinSymbols = IntegerParser.parseInt(customer.getPropertyValue("pwdpolicy.minSymbols"));
        pwdPolicyHistoryLength = IntegerParser.parseInt(customer.getPropertyValue("pwdpolicy.historyLength"));
    }

    /**
     * Destroy the model manager and all dependent instances.<br />
     * <br />
     * The following beans will be disposed:
     * <ul>
     * <li>user service</li>
     * <li>role service</li>
     * <li>customer service</li>
     * </ul>
     */
    @PreDestroy
    public void destroy() {
        logger.debug("destroy()");
        // Disposes the three injected services when the view scope ends.
        adminUserService.destroy();
        mdmRoleService.destroy();
        customerService.destroy();
    }

    /**
     * Returns true only in edit mode, with USER_UPDATE for an existing user or USER_CREATE for a
     * new one. methodCallByUi true means the page is only asking, for example for rendering; false
     * means an action is running, so a failed check also calls rejectRequest.
     */
    public boolean checkSave(final boolean methodCallByUi) {
        boolean status = false;
        if (editMode && !newAdminUser && SecurityUtilities.hasUserSufficientRights("USER_UPDATE")) {
            status = true;
        } else if (editMode && newAdminUser && SecurityUtilities.hasUserSufficientRights("USER_CREATE")) {
            status = true;
        }
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    /**
     * Returns an empty outcome to stay on the form after any failure, or a redirect to the admin
     * user list on success. The rights check runs before validation, so an unauthorized request
     * never reaches the save.
     */
    public String onSave() {
        logger.debug("save()");
        if (!checkSave(false)) {
            return "";
        }
        if (validate()) {
            try {
                // Maps the submitted role id to a loaded role. For example, "3" is parsed to 3L,
                // and the role whose id equals 3L is set on the user. If no role matches, the
                // previous role stays; a non-numeric value throws NumberFormatException, which the
                // final catch turns into error_occurred.
                final Long selectedRoleId = Long.parseLong(selectedMdmRole);
                for (final MdmRole mdmRole : mdmRoles) {
                    if (mdmRole.getRoleId().equals(selectedRoleId)) {
                        adminUser.setMdmRole(mdmRole);
                        break;
                    }
                }

                // A new LDAP user must already have a GUID, which only onApplyLdapAdmin sets;
                // choosing LDAP without applying a wizard result stops here.
                if (newAdminUser && selectedAuthentication.equals(SELECTED_AUTHENTICATION_LDAP)
                        && StringUtils.isBlank(adminUser.getGuid())) {
                    Utilities.addGlobalMessageToContext("ldap_result_not_selected", "ldap_result_not_selected",
                            FacesMessage.SEVERITY_ERROR);
                    return "";
                }

                // Password handling runs only when creating, so saving an existing user never
                // changes the stored password here.
                if (newAdminUser && selectedAuthentication.equals(SELECTED_AUTHENTICATION_PASSWORD)) {
                    try {
                        // Checks tmpPwd against the customer's policy. A weak password attaches
                        // the error to the first password input and aborts before anything is
                        // hashed or saved.
                        UserPasswordUtils.checkPasswordComplexity(tmpPwd, customer, null, false);
                    } catch (final PasswordTooWeakException e) {
                        Utilities.addErrorToComponent(INPUT_PW1_ID, "user_changePassword_no_matching_policies",
                                "user_changePassword_no_matching_policies", FacesMessage.SEVERITY_ERROR);
                        return "";
                    }

                    // Only the hash is put on the user; the plain password stays in tmpPwd until
                    // the save succeeds.
                    final String hash = UserPasswordUtils.hashPasswordPBKDF2(tmpPwd);
                    adminUser.setPassword(hash);
                    // Stores the change time as epoch milliseconds in text form, for example
                    // "1700000000000", together with a failed-login count of "0" and the
                    // needs-change flag "1".
                    adminUser.setProperty("pwd_last_change", String.valueOf(new Date().getTime()));
                    adminUser.setProperty("pwd_failed_login_count", "0");
                    adminUser.setProperty("pwd_needs_change", "1");

                    // GUID and distinguished name are cleared because an LDAP apply followed by a
                    // switch to PASSWORD would otherwise leave them set. init treats any non-empty
                    // GUID as LDAP, so the user would load back as an LDAP user.
                    adminUser.setGuid(null);
                    adminUser.setDistinguishedName(null);
                    // Records the first hash in the user's password history.
                    MdmUserUtils.addPreviousPassword(adminUser, hash);
                }

                // New users of either authentication type get all four platform flags set to "1".
                // Existing users keep their stored flags.
                if (newAdminUser) {
                    // set default for platform
                    adminUser.setProperty("gui_platform_enabled_android", "1");
                    adminUser.setProperty("gui_platform_enabled_ios", "1");
                    adminUser.setProperty("gui_platform_enabled_winphone", "1");
                    adminUser.setProperty("gui_platform_enabled_windesktop", "1");
                }

                // A save failure leaves tmpPwd filled, so the user can retry without retyping the
                // password.
                adminUserService.save(adminUser);
                // modification done, so clear temporaryPassword
                tmpPwd = null;
            } catch (final NonUniqueException nue) {
                // The service reports a duplicate, shown as user_already_exists; the form keeps
                // the entered data.
                Utilities.addGlobalMessageToContext("user_already_exists", "user_already_exists",
                        FacesMessage.SEVERITY_ERROR);
                logger.info("could not save adminUser, adminUser name is not unique");
                return "";
            } catch (final ConcurrentModificationException cme) {
                // The stored record changed underneath. The user is reloaded so the form shows the
                // current data, which discards the unsaved edits.
                logger.warn("could not save adminuser \"" + adminUser + "\"", cme);
                try {
                    adminUser = adminUserService.get(adminUser.getUserId());
                } catch (final ObjectNotFoundException ex) {
                    // A missing record means it was deleted meanwhile, so the view redirects to
                    // the list instead of showing a stale form.
                    logger.info("adminUser is deleted " + adminUser);
                    Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
                    return "/content/adminusers/listAdminUsers.xhtml?faces-redirect=true";
                }
                Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
                return "";
            } catch (final PersistenceOperationException poe) {
                // Database failures are logged without the stack trace and shown as a generic
                // error.
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                logger.error("could not save adminuser " + adminUser + " - database error");
                return "";
            } catch (final Exception e) {
                // Catches everything else, including parse errors of the role id, and shows the
                // same generic message.
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                logger.warn("could not save adminuser \"" + adminUser + "\"", e);
                return "";
            }
            // Reached only when save returned normally; the message is queued before the redirect
            // to the list.
            Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved",
                    FacesMessage.SEVERITY_INFO);
            return "/content/adminusers/listAdminUsers.xhtml?faces-redirect=true";
        }
        return "";
    }

    /**
     * Checks run in order and stop at the first failure, so at most one field message is added per
     * save attempt.
     */
    private boolean validate() {
        // force presence of login name
        if (StringUtils.isBlank(adminUser.getLoginName())) {
            Utilities.addErrorToComponent(INPUT_LOGINNAME_ID, "javax.faces.component.UIInput.REQUIRED",
                    "javax.faces.component.UIInput.REQUIRED", FacesMessage.SEVERITY_ERROR);
            return false;
        }
        // Every character outside letters, digits and _ # . - \ ! is replaced, and any difference
        // from the original rejects the name. For example, "j.doe" is unchanged and passes, while
        // "john doe" becomes "john_doe" and fails.
        String tmp = adminUser.getLoginName().replaceAll("[^a-zA-Z0-9_#.\\-\\\\!]", "_");
        if (!tmp.equals(adminUser.getLoginName())) {
            Utilities.addErrorToComponent(INPUT_LOGINNAME_ID, "loginname_invalid_characters",
                    "loginname_invalid_characters", FacesMessage.SEVERITY_ERROR);
            return false;
        }
        // The password may not equal the login name, ignoring case: "Admin" as password for login
        // "admin" is rejected. The check is skipped when no password was entered.
        if (tmpPwd != null && tmpPwd.equalsIgnoreCase(adminUser.getLoginName())) {
            Utilities.addErrorToComponent(INPUT_PW1_ID, "password_equals_username", "password_equals_username",
                    FacesMessage.SEVERITY_ERROR);
            return false;
        }
        // Only presence is checked here; an empty address reuses the standard invalid-email
        // message key.
        if (adminUser.getEmail() == null || adminUser.getEmail().isEmpty()) {
            Utilities.addErrorToComponent(INPUT_EMAIL_ID, "org.apache.myfaces.Email.INVALID",
                    "org.apache.myfaces.Email.INVALID", FacesMessage.SEVERITY_ERROR);
            return false;
        }
        return true;
    }

    /**
     * Switching to edit needs USER_UPDATE and is refused when already editing. Called with false
     * from the action, a failed check also calls rejectRequest.
     */
    public boolean checkSwitchToEditMode(final boolean methodCallByUi) {
        boolean status = false;
        if (SecurityUtilities.hasUserSufficientRights("USER_UPDATE") && !editMode) {
            status = true;
        }
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    public String onSwitchToEditMode() {
        logger.debug("onSwitchToEditMode()");
        if (!checkSwitchToEditMode(false)) {
            return "";
        }
        // Only flips the flag; the same view re-renders, now editable.
        editMode = true;
        return "";
    }

    /**
     * Drops the entered password and the user before redirecting, so nothing of the unsaved form
     * stays in this view's state.
     */
    public String onCancel() {
        logger.debug("onCancel()");
        // clear temporary password
        tmpPwd = null;
        adminUser = null;
        return "/content/adminusers/listAdminUsers.xhtml?faces-redirect=true";
    }

    /**
     * Search LDAP for Admin user.
     */
    public void onSearchLdapAdmin() {
        logger.debug("onSearchLdapAdmin()");
        // The LDAP search opens only while creating a user; for an existing user the call does
        // nothing.
        if (newAdminUser) {
            wizardForAdmin = true;
            initWizard();
        }
    }

    /**
     * Resets the dialog to its first tab with empty search fields and no selection, then builds
     * the LDAP server config. customer must already be loaded, which create mode guarantees
     * through refreshPolicies.
     */
    private void initWizard() {
        // show the wizard
        showSearchLdapAdmin = true;
        showWizardApply = false;
        showWizardBack = false;
        showWizardNext = true;
        ldapSearchParamEmailAddress = null;
        ldapSearchParamFirstName = null;
        ldapSearchParamLastName = null;
        ldapSearchParamUserName = null;
        selectedExternalAdminUser = null;
        /* get ldap config */
        byte[] aesKey = mdmSystemConfig.generateCustomerSpecificKey(customer.getCustomerId());
        try {
            ldapServerConfig = CustomerUtils.getLdapServerConfig(customer, aesKey, mdmSystemConfig.getAesInitVector());
        } finally {
            // The key bytes are overwritten in finally, so they are cleared whether or not
            // building the config throws.
            Arrays.fill(aesKey, (byte) 0);
            aesKey = null;
        }
    }

    /**
     * Listener method for search ldap admin user dialogue. Closes the dialogue.
     */
    public void onCloseSearchLdapUser() {
        // Hides the dialog and clears the search inputs and the selection; the last result list
        // and the server config stay in place.
        logger.debug("onCloseSearchLdapUser()");
        showSearchLdapAdmin = false;
        ldapSearchParamEmailAddress = null;
        ldapSearchParamFirstName = null;
        ldapSearchParamLastName = null;
        ldapSearchParamUserName = null;
        selectedExternalAdminUser = null;
    }

    /**
     * Wizard flow listener: returning oldStep keeps the wizard on its current tab, and returning
     * newStep lets it move. Only the forward move from tab one to tab two runs the LDAP search.
     */
    public String handleSearchLdapUserFlow(final FlowEvent event) {
        final String oldStep = event.getOldStep();
        final String newStep = event.getNewStep();
        if (oldStep.equals(LDAP_WIZARD_TAB_FIRST) && newStep.equals(LDAP_WIZARD_TAB_SECOND)) {
            logger.debug("handleSearchLdapUserFlow() - step 1 -> step 2");
            /* check that at least one search parameter is given */
            boolean valueSelected = false;
            // At least one non-empty search field is required; otherwise the wizard stays on the
            // first tab with an error.
            if (getLdapSearchParamUserName() != null && !getLdapSearchParamUserName().isEmpty()) {
                valueSelected = true;
            }
            if (getLdapSearchParamEmailAddress() != null && !getLdapSearchParamEmailAddress().isEmpty()) {
                valueSelected = true;
            }
            if (getLdapSearchParamFirstName() != null && !getLdapSearchParamFirstName().isEmpty()) {
                valueSelected = true;
            }
            if (getLdapSearchParamLastName() != null && !getLdapSearchParamLastName().isEmpty()) {
                valueSelected = true;
            }
            if (!valueSelected) {
                logger.debug("search parameters are not set");
                Utilities.addGlobalMessageToContext("search_params_not_given", "search_params_not_given",
                        FacesMessage.SEVERITY_ERROR);
                return oldStep;
            }

            // A new lookup is created for each search and closed in finally, so no connection
            // outlives one request.
            final LdapLookupService lookup = new LdapLookupService();
            try {
                final KeyStore sslTrustStore = mdmSystemConfig.getCoreSSLTrustStoreKeyStore();
                final KeyStore sslKeyStore = mdmSystemConfig.getCoreSSLKeyStoreKeyStore();
                final String sslKeyStorePwd = mdmSystemConfig.getCoreSSLKeyStorePassword();

                final LdapLookupSearchFilter filter = new LdapLookupSearchFilter();
                // Only non-empty fields go into the filter, each wrapped in wildcards. For
                // example, user name "smith" becomes "*smith*".
                if (getLdapSearchParamUserName() != null && !getLdapSearchParamUserName().isEmpty()) {
                    filter.setUsername(LDAPWILDCARD + getLdapSearchParamUserName() + LDAPWILDCARD);
                }
                if (getLdapSearchParamEmailAddress() != null && !getLdapSearchParamEmailAddress().isEmpty()) {
                    filter.setEmailAddress(LDAPWILDCARD + getLdapSearchParamEmailAddress() + LDAPWILDCARD);
                }
                if (getLdapSearchParamFirstName() != null && !getLdapSearchParamFirstName().isEmpty()) {
                    filter.setFirstName(LDAPWILDCARD + getLdapSearchParamFirstName() + LDAPWILDCARD);
                }
                if (getLdapSearchParamLastName() != null && !getLdapSearchParamLastName().isEmpty()) {
                    filter.setLastName(LDAPWILDCARD + getLdapSearchParamLastName() + LDAPWILDCARD);
                }
                // Connects with the server config from initWizard plus the system's SSL key store,
                // its password and its trust store.
                lookup.connect(getLdapServerConfig(), sslKeyStore, sslKeyStorePwd, sslTrustStore);
                final LdapLookupResult[] results = lookup.getList(filter);
                // An empty result keeps the user on the first tab to refine the search.
                if (results == null || results.length == 0) {
                    logger.debug("no results found ");
                    Utilities.addGlobalMessageToContext("ldap_results_not_found", "ldap_results_not_found",
                            FacesMessage.SEVERITY_ERROR);
                    return oldStep;
                }
                selectableExternalAdminUsers = new ArrayList<LdapLookupResult>();
                for (final LdapLookupResult result : results) {
                    // Entries without a GUID are dropped, because onApplyLdapAdmin checks for
                    // duplicates by GUID and onSave needs a GUID for a new LDAP user.
                    if (result.getGuid() == null || result.getGuid().length() == 0) {
                        logger.debug("ignore result without GUID: " + result);
                        continue;
                    }
                    logger.debug("found result: " + result);
                    selectableExternalAdminUsers.add(result);
                }
            } catch (final Exception e) {
                // A random id ties the log line to the fired ErrorEvent, so both records of one
                // failure can be matched.
                final String errid = UUID.randomUUID().toString();
                final String msg = "could not connect to ldap server";
                logger.error("[id=" + errid + "] " + msg, e);
                errorEvents.fire(new ErrorEvent(e, new Date(), sessionInfo.getCustomerName(), sessionInfo.getUserName(),
                        null, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.LDAP, errid));
                Utilities.addGlobalMessageToContext("errordescr_server_ldap_unavailable",
                        "errordescr_server_ldap_unavailable", FacesMessage.SEVERITY_ERROR);
                return oldStep;
            } finally {
                try {
                    // Close failures are only logged, so they never override the step already
                    // returned.
                    lookup.close();
                } catch (final Exception e) {
                    logger.warn("could not close ldap server connection", e);
                }
            }
            // Second tab: Apply and Back are visible, Next is hidden.
            setShowWizardApply(true);
            setShowWizardBack(true);
            setShowWizardNext(false);
            return newStep;
        } else if (oldStep.equals(LDAP_WIZARD_TAB_SECOND) && newStep.equals(LDAP_WIZARD_TAB_FIRST)) {
            // Going back restores the first-tab buttons and drops any chosen result, so a stale
            // selection cannot be applied after a new search.
            logger.debug("handleSearchLdapUserFlow() - step 2 -> step 1");
            setShowWizardApply(false);
            setShowWizardBack(false);
            setShowWizardNext(true);
            selectedExternalAdminUser = null;
        }
        // Any other transition is allowed without extra handling.
        return newStep;
    }

    /**
     * Apply user LDAP search.
     */
    public void onApplyLdapAdmin() {
        // Copies the chosen LDAP entry into the user and closes the dialog. It refuses when
        // nothing is selected or when an admin user with the same GUID already exists.
        if (selectedExternalAdminUser == null) {
            Utilities.addGlobalMessageToContext("ldap_result_not_selected", "ldap_result_not_selected",
                    FacesMessage.SEVERITY_ERROR);
            return;
        }
        MdmUser check = null;
        try {
            // ObjectNotFoundException is the expected case here: it means no user has this GUID
            // yet, so check stays null.
            check = adminUserService.getByGuid(selectedExternalAdminUser.getGuid());
        } catch (final ObjectNotFoundException e) {
            logger.debug(e);
        }
        if (check != null) {
            Utilities.addGlobalMessageToContext("user_mgnt_ldap_admin_already_exists",
                    "user_mgnt_ldap_admin_already_exists", FacesMessage.SEVERITY_ERROR);
            return;
        }
        // Switching the mode to LDAP makes the GUID check in onSave apply to this user.
        selectedAuthentication = SELECTED_AUTHENTICATION_LDAP;
        adminUser.setDistinguishedName(selectedExternalAdminUser.getDistinguishedName());
        adminUser.setLoginName(selectedExternalAdminUser.getUsername());
        adminUser.setGuid(selectedExternalAdminUser.getGuid());
        // Each component is reset before it is updated so its old submitted value is discarded and
        // the re-render shows the new model value.
        final RequestContext ctx = RequestContext.getCurrentInstance();
        ctx.reset(FIELDSET_AUTH_ID);
        ctx.reset(INPUT_PW1_ID);
        ctx.reset(INPUT_PW2_ID);
        ctx.update(FIELDSET_AUTH_ID);

        ctx.reset(INPUT_LOGINNAME_ID);
        ctx.update(INPUT_LOGINNAME_ID);
        ctx.update(INPUT_LOGINNAME_MESSAGE_ID);

        // Only non-empty LDAP attributes overwrite email, first and last name; empty ones keep
        // what the user already typed.
        if (selectedExternalAdminUser.getEmail() != null && !selectedExternalAdminUser.getEmail().isEmpty()) {
            adminUser.setEmail(selectedExternalAdminUser.getEmail());
            ctx.reset(INPUT_EMAIL_ID);
            ctx.update(INPUT_EMAIL_ID);
            ctx.update(INPUT_EMAIL_MESSAGE_ID);
        }
        if (selectedExternalAdminUser.getFirstname() != null && !selectedExternalAdminUser.getFirstname().isEmpty()) {
            adminUser.setFirstName(selectedExternalAdminUser.getFirstname());
            ctx.reset(INPUT_FIRSTNAME_ID);
            ctx.update(INPUT_FIRSTNAME_ID);
            ctx.update(INPUT_FIRSTNAME_MESSAGE_ID);
        }
        if (selectedExternalAdminUser.getLastName() != null && !selectedExternalAdminUser.getLastName().isEmpty()) {
            adminUser.setLastName(selectedExternalAdminUser.getLastName());
            ctx.reset(INPUT_LASTNAME_ID);
            ctx.update(INPUT_LASTNAME_ID);
            ctx.update(INPUT_LASTNAME_MESSAGE_ID);
        }
        // Closes the dialog; the LDAP data is kept on adminUser until save or cancel.
        showSearchLdapAdmin = false;
    }

    /**
     * When the radio buttons switch back to LDAP with a wizard result still selected, the login
     * name is restored from that result, since the user may have edited it in password mode.
     */
    public void onSwitchAuthRadioButtons(final ActionEvent ae) {
        if (selectedAuthentication.equals(SELECTED_AUTHENTICATION_LDAP) && selectedExternalAdminUser != null) {
            adminUser.setLoginName(selectedExternalAdminUser.getUsername());
        }
    }

    public MdmUser getAdminUser() {
        return adminUser;
    }

    public void setAdminUser(final MdmUser adminUser) {
        this.adminUser = adminUser;
    }

    public SessionInformation getSessionInfo() {
        return sessionInfo;
    }

    public void setSessionInfo(final SessionInformation sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public String getSelectedMdmRole() {
        return selectedMdmRole;
    }

    /**
     * Receives the role id string from the select; onSave resolves it against the loaded roles.
     */
    public void setSelectedMdmRole(final String selectedMdmRole) {
        this.selectedMdmRole = selectedMdmRole;
    }

    public List<SelectItem> getSelectableMdmRoles() {
        return selectableMdmRoles;
    }

    public void setSelectableMdmRoles(final List<SelectItem> selectableMdmRoles) {
        this.selectableMdmRoles = selectableMdmRoles;
    }

    public boolean isNewAdminUser() {
        return newAdminUser;
    }

    /**
     * Changing this moves checkSave between the USER_CREATE and USER_UPDATE checks and decides
     * whether onSave hashes a password.
     */
    public void setNewAdminUser(final boolean newAdminUser) {
        this.newAdminUser = newAdminUser;
    }

    /**
     * Getter.
     *
     * @return the tmpPwd
     */
    public String getTmpPwd() {
        return tmpPwd;
    }

    /**
     * Setter.
     *
     * @param tmpPwd
     *        the tmpPwd to set
     */
    public void setTmpPwd(final String tmpPwd) {
        // Bound to the password input. validate compares it with the login name, and onSave hashes
        // it for new password users.
        this.tmpPwd = tmpPwd;
    }

    /**
     * Setter.
     *
     * @param editMode
     *        the editMode to set
     */
    void setEditMode(final boolean editMode) {
        // Package-private, so pages cannot set it directly; the page enters edit mode through
        // onSwitchToEditMode and its rights check.
        this.editMode = editMode;
    }

    /**
     * @return the ldapSearchParamUserName
     */
    public String getLdapSearchParamUserName() {
        return ldapSearchParamUserName;
    }

    /**
     * @param ldapSearchParamUserName
     *        the ldapSearchParamUserName to set
     */
    public void setLdapSearchParamUserName(final String ldapSearchParamUserName) {
        this.ldapSearchParamUserName = ldapSearchParamUserName;
    }

    /**
     * @return the ldapSearchParamLastName
     */
    public String getLdapSearchParamLastName() {
        return ldapSearchParamLastName;
    }

    /**
     * @param ldapSearchParamLastName
     *        the ldapSearchParamLastName to set
     */
    public void setLdapSearchParamLastName(final String ldapSearchParamLastName) {
        this.ldapSearchParamLastName = ldapSearchParamLastName;
    }

    /**
     * @return the ldapSearchParamFirstName
     */
    public String getLdapSearchParamFirstName() {
        return ldapSearchParamFirstName;
    }

    /**
     * @param ldapSearchParamFirstName
     *        the ldapSearchParamFirstName to set
     */
    public void setLdapSearchParamFirstName(final String ldapSearchParamFirstName) {
        this.ldapSearchParamFirstName = ldapSearchParamFirstName;
    }

    /**
     * @return the ldapSearchParamEmailAddress
     */
    public String getLdapSearchParamEmailAddress() {
        return ldapSearchParamEmailAddress;
    }

    /**
     * @param ldapSearchParamEmailAddress
     *        the ldapSearchParamEmailAddress to set
     */
    public void setLdapSearchParamEmailAddress(final String ldapSearchParamEmailAddress) {
        this.ldapSearchParamEmailAddress = ldapSearchParamEmailAddress;
    }

    /**
     * @return the selectableExternalAdminUsers
     */
    public List<LdapLookupResult> getSelectableExternalAdminUsers() {
        return selectableExternalAdminUsers;
    }

    /**
     * @param selectableExternalAdminUsers
     *        the selectableExternalAdminUsers to set
     */
    public void setSelectableExternalAdminUsers(final List<LdapLookupResult> selectableExternalAdminUsers) {
        this.selectableExternalAdminUsers = selectableExternalAdminUsers;
    }

    /**
     * @return the selectedExternalAdminUser
     */
    public LdapLookupResult getSelectedExternalAdminUser() {
        return selectedExternalAdminUser;
    }

    /**
     * @param selectedExternalAdminUser
     *        the selectedExternalAdminUser to set
     */
    public void setSelectedExternalAdminUser(final LdapLookupResult selectedExternalAdminUser) {
        this.selectedExternalAdminUser = selectedExternalAdminUser;
    }

    /**
     * @return the ldapServerConfig
     */
    public LdapServerConfig getLdapServerConfig() {
        // Null until initWizard has run; handleSearchLdapUserFlow passes this value to the LDAP
        // connect call.
        return ldapServerConfig;
    }

    /**
     * @param ldapServerConfig
     *        the ldapServerConfig to set
     */
    public void setLdapServerConfig(final LdapServerConfig ldapServerConfig) {
        this.ldapServerConfig = ldapServerConfig;
    }

    /**
     * @return the showSearchLdapAdmin
     */
    public boolean isShowSearchLdapAdmin() {
        return showSearchLdapAdmin;
    }

    /**
     * @param showSearchLdapAdmin
     *        the showSearchLdapAdmin to set
     */
    public void setShowSearchLdapAdmin(final boolean showSearchLdapAdmin) {
        // Controls whether the search dialog is rendered; onApplyLdapAdmin and
        // onCloseSearchLdapUser set it to false.
        this.showSearchLdapAdmin = showSearchLdapAdmin;
    }

    /**
     * @return the showWizardBack
     */
    public boolean isShowWizardBack() {
        return showWizardBack;
    }

    /**
     * @param showWizardBack
     *        the showWizardBack to set
     */
    public void setShowWizardBack(final boolean showWizardBack) {
        this.showWizardBack = showWizardBack;
    }

    /**
     * @return the showWizardNext
     */
    public boolean isShowWizardNext() {
        return showWizardNext;
    }

    /**
     * @param showWizardNext
     *        the showWizardNext to set
     */
    public void setShowWizardNext(final boolean showWizardNext) {
        this.showWizardNext = showWizardNext;
    }

    /**
     * @return the showWizardApply
     */
    public boolean isShowWizardApply() {
        return showWizardApply;
    }

    /**
     * @param showWizardApply
     *        the showWizardApply to set
     */
    public void setShowWizardApply(final boolean showWizardApply) {
        this.showWizardApply = showWizardApply;
    }

    /**
     * @return the wizardForAdmin
     */
    public boolean isWizardForAdmin() {
        return wizardForAdmin;
    }

    /**
     * @param wizardForAdmin
     *        the wizardForAdmin to set
     */
    public void setWizardForAdmin(final boolean wizardForAdmin) {
        this.wizardForAdmin = wizardForAdmin;
    }

    /**
     * @return the selectedAuthentication
     */
    public String getSelectedAuthentication() {
        return selectedAuthentication;
    }

    /**
     * @param selectedAuthentication
     *        the selectedAuthentication to set
     */
    public void setSelectedAuthentication(final String selectedAuthentication) {
        // Must be LDAP or PASSWORD, because onSave and onSwitchAuthRadioButtons compare it with
        // those constants.
        this.selectedAuthentication = selectedAuthentication;
    }

    /**
     * This and the other policy getters return null unless refreshPolicies has run, which init
     * does only in create mode.
     */
    public Integer getPwdPolicyMinLength() {
        return pwdPolicyMinLength;
    }

    public void setPwdPolicyMinLength(final Integer pwdPolicyMinLength) {
        this.pwdPolicyMinLength = pwdPolicyMinLength;
    }

    public Integer getPwdPolicyMinLowerCase() {
        return pwdPolicyMinLowerCase;
    }

    public void setPwdPolicyMinLowerCase(final Integer pwdPolicyMinLowerCase) {
        this.pwdPolicyMinLowerCase = pwdPolicyMinLowerCase;
    }

    public Integer getPwdPolicyMinUpperCase() {
        return pwdPolicyMinUpperCase;
    }

    public void setPwdPolicyMinUpperCase(final Integer pwdPolicyMinUpperCase) {
        this.pwdPolicyMinUpperCase = pwdPolicyMinUpperCase;
    }

    public Integer getPwdPolicyMinDigits() {
        return pwdPolicyMinDigits;
    }

    public void setPwdPolicyMinDigits(final Integer pwdPolicyMinDigits) {
        this.pwdPolicyMinDigits = pwdPolicyMinDigits;
    }

    public Integer getPwdPolicyMinSymbols() {
        return pwdPolicyMinSymbols;
    }

    public void setPwdPolicyMinSymbols(final Integer pwdPolicyMinSymbols) {
        this.pwdPolicyMinSymbols = pwdPolicyMinSymbols;
    }

    /**
     * Only stored for display; onSave passes the customer to the complexity check and does not
     * read this field.
     */
    public Integer getPwdPolicyHistoryLength() {
        return pwdPolicyHistoryLength;
    }

    public void setPwdPolicyHistoryLength(final Integer pwdPolicyHistoryLength) {
        this.pwdPolicyHistoryLength = pwdPolicyHistoryLength;
    }
}
