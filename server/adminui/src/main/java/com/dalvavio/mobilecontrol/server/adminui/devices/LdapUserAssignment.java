/*
 * Drives a two-step admin UI wizard that links a device to a user, either an internal user found
 * through InternalUserService or an external directory entry found through LdapLookupService. init
 * reads the customer's user management mode, which decides the branch each later step takes and
 * whether the add and remove links are offered. A session starts with onAssignLdapUser or
 * onReassignLdapUser, which clear the search inputs and selection and decrypt the customer's LDAP
 * server settings. handleSearchLdapUserFlow then runs the search on Next and keeps the results and
 * the picked entry in fields the page binds to. onApplyLdapUser copies the picked entry onto the
 * device in memory, and each public action first runs its matching check method against
 * DeviceSecurityContext.
 */
package com.dalvavio.mobilecontrol.server.adminui.devices;

import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.core.user.external.ExternalUser;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserService;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupResult;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupSearchFilter;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupService;
import com.dalvavio.mobilecontrol.server.ldap.LdapServerConfig;

import java.io.Serializable;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.PreDestroy;
import javax.enterprise.context.Dependent;
import javax.enterprise.event.Event;
import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;
import javax.inject.Inject;

import org.jboss.logging.Logger;
import org.primefaces.event.FlowEvent;

/**
 * Dependent scope ties each instance to the bean that injects it, so the wizard fields below live
 * as long as that owner; Serializable lets the state be serialized together with it.
 */
@Dependent
public class LdapUserAssignment implements Serializable {

    private static final long serialVersionUID = 5072094674748056620L;

    /**
     * Step identifiers compared against the FlowEvent old and new steps in
     * handleSearchLdapUserFlow; if they differ from the tab ids on the page, no search runs and
     * every transition simply returns the new step.
     */
    protected static final String LDAP_WIZARD_TAB_FIRST = "enterUserSeachParameter"; //$NON-NLS-1$
    protected static final String LDAP_WIZARD_TAB_SECOND = "selectDataSet"; //$NON-NLS-1$

    /**
     * Wrapped around each non-empty external search term, so "smi" becomes "*smi*" and matches any
     * value containing it; internal searches pass their terms without it.
     */
    protected static final String LDAPWILDCARD = "*"; //$NON-NLS-1$

    @Inject
    protected Logger logger;

    /**
     * Source of the per-customer key, the initialization vector and the TLS key store, password
     * and trust store used for the directory connection.
     */
    @Inject
    protected MdmSystemConfiguration mdmSystemConfig;

    /**
     * Holds the caller's rights; every check method consults it, and rejectRequest is called
     * whenever an action's check fails.
     */
    @Inject
    protected DeviceSecurityContext deviceSecurityContext;

    @Inject
    protected FacesContextService facesContextService;

    @Inject
    protected InternalUserService internalUserService;

    @Inject
    protected SessionInformation sessionInfo;

    /**
     * Receives a HIGH severity LDAP ErrorEvent when the external lookup throws, carrying the same
     * id that is written to the log.
     */
    @Inject
    private Event<ErrorEvent> errorEvents;

    /**
     * Set by init and read by most methods; init must run before any action, because the assign,
     * reassign and remove checks dereference device.
     */
    protected Customer customer;

    protected Device device;

    /**
     * Set to true by init only for the internal and external modes; gates the search, apply,
     * assign and reassign checks.
     */
    protected boolean addLdapLinkAvailable;

    /**
     * Follows the same rule as addLdapLinkAvailable but gates only checkRemoveLdapLink.
     */
    protected boolean removeLdapLinkAvailable;

    /*
     * LDAP assignment wizard state
     */
    protected boolean showSearchLdapUser = false;

    /**
     * Button visibility flags: Next alone on the search step, Back and Apply together on the
     * result step; assignLdapUser, handleFlowStep1Next and handleFlowStep2Back switch the three as
     * a group.
     */
    protected boolean showWizardBack = false;

    protected boolean showWizardNext = false;

    protected boolean showWizardApply = false;

    /**
     * Search inputs bound to the form; null and empty both count as not given in every check
     * below.
     */
    protected String ldapSearchParamUserName;

    protected String ldapSearchParamLastName;

    protected String ldapSearchParamFirstName;

    protected String ldapSearchParamEmailAddress;

    /**
     * Starts as true but init overwrites it, so after init it is true only for mode internal; it
     * picks the branch in search, apply, remove and the show-user redirect.
     */
    protected boolean isInternalLdap = true;

    /**
     * True only when init read mode none; exposed through isLdapNone.
     */
    protected boolean ldapNone = false;

    // remember search results
    protected List<InternalUser> selectableInternalLdapUsers;

    /**
     * Holds only directory results carrying a non-empty GUID; rebuilt on each external search that
     * gets that far.
     */
    protected List<LdapLookupResult> selectableExternalLdapUsers;

    protected List<SelectItem> selectableLdapEmails;

    protected List<SelectItem> selectableLdapUsers;

    // remember choice made in search results
    protected String selectedLdapEmail;

    protected String selectedLdapUser;

    /**
     * The chosen entry for the active mode; preselected when a search yields exactly one
     * candidate, and cleared by assignLdapUser and by going Back.
     */
    protected InternalUser selectedInternalLdapUser;

    protected LdapLookupResult selectedExternalLdapUser;

    protected InternalUser tmpInternalSspUser;

    protected List<InstalledProfile> mdmProfiles;

    protected List<InstalledProfile> provisioningProfiles;

    /**
     * Decrypted directory settings built by assignLdapUser; the external search connects with
     * them, so the wizard has to be opened through an assign action first.
     */
    protected LdapServerConfig ldapServerConfig;

    /**
     * For mode "external" isInternalLdap and ldapNone end false and both link flags turn on; for
     * "none" ldapNone is set and the links keep their current values; a missing mode leaves all
     * three mode flags false. The link flags are only ever set to true here, never reset.
     */
    protected void init(final Customer customer, final Device device)
    {

        this.customer = customer;
        this.device = device;
        // Read the user management mode from the customer configuration
        final String userManagementMode = this.customer
                .getPropertyValue("general.usermanagement.mode"); //$NON-NLS-1$

        isInternalLdap = "internal".equals(userManagementMode); //$NON-NLS-1$

        ldapNone = "none".equals(userManagementMode); //$NON-NLS-1$

        // show ldap add/remove link only in internal or external user
        // management mode
        if ("external".equals(userManagementMode) //$NON-NLS-1$
                || "internal".equals(userManagementMode)) //$NON-NLS-1$
        {

            removeLdapLinkAvailable = true;
            addLdapLinkAvailable = true;
        }
    }

    /**
     * Runs when the container destroys this bean and passes the teardown on to the injected
     * InternalUserService.
     */
    @PreDestroy
    public void destroy() {
        internalUserService.destroy();
    }

    /**
     * Unlinks the user from the in-memory device. In external mode the stored GUID property is
     * first blanked to an empty string; internal mode only clears the user. No permission check
     * runs here; checkRemoveLdapLink holds that rule for callers.
     */
    protected void removeLdapLink()
    {

        logger.debug("removeLdapLink()"); //$NON-NLS-1$

        if (!isInternalLdap)
        {
            // delete GUID only from DB when in "external" mode
            device.setProperty(
                    "LDAP Field GUID", "", //$NON-NLS-1$ //$NON-NLS-2$
                    DevicePropertyType.server);
        }

        device.setUser(null);
    }

    /**
     * *************************************************************
     * LDAP Interaction
     * ************************************************************
     * 
     */

    /**
     * init for "re-assign ldap user" button,clear all data and start over
     * 
     */
    public void onReassignLdapUser()
    {

        logger.debug("onReassignLdapUser()"); //$NON-NLS-1$

        // Reassign is allowed only while a user is linked; on refusal the request is rejected and
        // the wizard state stays untouched.
        if (!checkReassignLdapUser())
        {
            logger.error("user does not have permission to reassign ldap user"); //$NON-NLS-1$
            deviceSecurityContext.rejectRequest();
            return;
        }

        assignLdapUser();
    }

    /**
     * init for LDAP search dialog
     * 
     */
    public void onAssignLdapUser()
    {

        logger.debug("onAssignLdapUser()"); //$NON-NLS-1$

        // Assign is allowed only while the device has no user; otherwise the request is rejected
        // and nothing is reset.
        if (!checkAssignLdapUser())
        {
            logger.error("user does not have permission to assign ldap user"); //$NON-NLS-1$
            deviceSecurityContext.rejectRequest();
            return;
        }

        assignLdapUser();
    }

    /**
     * Shared start of both assign actions: opens the wizard on its search step with only Next
     * visible and wipes earlier terms and selections, while old result lists stay until the next
     * search overwrites them.
     */
    protected void assignLdapUser() {
        showSearchLdapUser = true;
        showWizardApply = false;
        showWizardBack = false;
        showWizardNext = true;

        ldapSearchParamEmailAddress = null;
        ldapSearchParamFirstName = null;
        ldapSearchParamLastName = null;
        ldapSearchParamUserName = null;

        selectedInternalLdapUser = null;
        selectedExternalLdapUser = null;

        // Derives a key from the customer id to decrypt the stored directory settings; the finally
        // block overwrites the key bytes with zeros even when building the config throws.
        byte[] aesKey = mdmSystemConfig.generateCustomerSpecificKey(customer.getCustomerId());
        try {
            ldapServerConfig = CustomerUtils.getLdapServerConfig(customer, aesKey,
                    mdmSystemConfig.getAesInitVector());

        } finally {
            Arrays.fill(aesKey, (byte) 0);
            aesKey = null;
        }
    }

    /**
     * handles switching between the steps (enter filter, select result) of the
     * wizard used to search for ldap users
     * 
     * @param event
     *            The flow event
     * @return The string identifying the step to continue with
     */
    public String handleSearchLdapUserFlow(final FlowEvent event)
    {
    	// Checked on every step change; when refused, returning the old step keeps the wizard
    	// where it is.
    	if ( !checkHandleSearchLdapUserFlow() ) {
    		logger.error( "user does not have permission to use ldap assignment wizard" );
    		deviceSecurityContext.rejectRequest();
    		return event.getOldStep();
    	}

        final String oldStep = event.getOldStep();
        final String newStep = event.getNewStep();

        // Only the forward move from the search step runs a search and only the backward move
        // resets state; any other step pair is accepted unchanged.
        if (oldStep.equals(LDAP_WIZARD_TAB_FIRST)
                && newStep.equals(LDAP_WIZARD_TAB_SECOND))
        {
            return handleFlowStep1Next(oldStep, newStep);
        }
        else if (oldStep.equals(LDAP_WIZARD_TAB_SECOND)
                && newStep.equals(LDAP_WIZARD_TAB_FIRST))
        {
            return handleFlowStep2Back(oldStep, newStep);
        }

        return newStep;
    }

    /**
     * Called by the Next button of the LDAP assignment wizard
     * 
     * @param oldStep The identifier of the old step
     * @param newStep The identifier of the new step
     * @return String The newStep string, or the oldStep, if moving to the next
     *         is not allowed
     */
    protected String handleFlowStep1Next(final String oldStep, final String newStep) {
        logger.debug( "handleSearchLdapUserFlow() - step 1 -> step 2" );
        // check form
        if ( !isInternalLdap ) {

            boolean valueSelected = false;
            if ( ldapSearchParamUserName != null && !ldapSearchParamUserName.isEmpty() ) {
                valueSelected = true;
            }
            if ( ldapSearchParamEmailAddress != null && !ldapSearchParamEmailAddress.isEmpty() ) {
                valueSelected = true;
            }
            if ( ldapSearchParamFirstName != null && !ldapSearchParamFirstName.isEmpty() ) {
                valueSelected = true;
            }
            if ( ldapSearchParamLastName != null && !ldapSearchParamLastName.isEmpty() ) {
                valueSelected = true;
            }

            if ( !valueSelected ) {
                logger.debug( "search parameters are not set" );
                facesContextService.addGlobalMessageToContext( "search_params_not_given", //$NON-NLS-1$
                        FacesMessage.SEVERITY_ERROR );
                return oldStep;
            }

            // Do the external lookup
            LdapLookupService lookup = new LdapLookupService();

            try {
                final KeyStore sslTrustStore = mdmSystemConfig
                        .getCoreSSLTrustStoreKeyStore();
                final KeyStore sslKeyStore = mdmSystemConfig.getCoreSSLKeyStoreKeyStore();
                final String sslKeyStorePwd = mdmSystemConfig
                        .getCoreSSLKeyStorePassword();
                final LdapLookupSearchFilter filter = new LdapLookupSearchFilter();

                // Only given terms become filter criteria; a last name of "mil" alone yields a
                // filter with lastName "*mil*" and the other fields unset.
                if (ldapSearchParamUserName != null && !ldapSearchParamUserName.isEmpty()) {
                    filter.setUsername(LDAPWILDCARD + ldapSearchParamUserName + LDAPWILDCARD);
                }
                if (ldapSearchParamEmailAddress != null && !ldapSearchParamEmailAddress.isEmpty()) {
                    filter.setEmailAddress(LDAPWILDCARD + ldapSearchParamEmailAddress + LDAPWILDCARD);
                }
                if (ldapSearchParamFirstName != null && !ldapSearchParamFirstName.isEmpty()) {
                    filter.setFirstName(LDAPWILDCARD + ldapSearchParamFirstName + LDAPWILDCARD);
                }
                if (ldapSearchParamLastName != null && !ldapSearchParamLastName.isEmpty()) {
                    filter.setLastName(LDAPWILDCARD + ldapSearchParamLastName + LDAPWILDCARD);
                }

                lookup.connect(ldapServerConfig, sslKeyStore, sslKeyStorePwd, sslTrustStore);
                LdapLookupResult[] results = lookup.getList(filter);

                // A null or empty answer keeps the user on the search step with a not-found
                // message.
                if (results == null || results.length == 0) {
                    logger.debug("no results found "); //$NON-NLS-1$
                    facesContextService.addGlobalMessageToContext(
                            "ldap_results_not_found", FacesMessage.SEVERITY_ERROR); //$NON-NLS-1$
                    return oldStep;
                }

                // For four hits of which one has a null or empty GUID, three are kept; if every
                // hit lacks one, the same not-found message as for an empty answer is shown.
                selectableExternalLdapUsers = new ArrayList<LdapLookupResult>();
                for (final LdapLookupResult result : results) {
                    // Only take users with GUIDs
                    if (result.getGuid() == null || result.getGuid().length() == 0) {
                        logger.debug("ignore result without GUID: " + result); //$NON-NLS-1$
                    }
                    else {
                        logger.debug("found result: " + result); //$NON-NLS-1$
                        selectableExternalLdapUsers.add(result);
                    }
                }

                if (selectableExternalLdapUsers.isEmpty()) {
                    logger.debug("no results found "); //$NON-NLS-1$
                    facesContextService.addGlobalMessageToContext(
                            "ldap_results_not_found", FacesMessage.SEVERITY_ERROR); //$NON-NLS-1$
                    return oldStep;
                }

                // A single remaining hit is preselected, so Apply needs no pick in the list.
                if (selectableExternalLdapUsers.size() == 1) {
                    // get first result
                    setSelectedExternalLdapUser(selectableExternalLdapUsers.get(0));
                }
            }
            catch (Exception e) {
                // Any exception from the stores, connect or getList lands here; the random id ties
                // the log line to the fired ErrorEvent, the user sees an unavailable message and
                // stays on the search step.
                final String errid = UUID.randomUUID().toString();
                final String msg = "could not connect to ldap server"; //$NON-NLS-1$
                logger.error("[id=" + errid + "] " + msg, e); //$NON-NLS-1$ //$NON-NLS-2$

                errorEvents.fire(new ErrorEvent(e, new Date(), sessionInfo.getCustomerName(), sessionInfo.getUserName(),
                        device, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.LDAP, errid));
                facesContextService.addGlobalMessageToContext(
                        "errordescr_server_ldap_unavailable", //$NON-NLS-1$
                        FacesMessage.SEVERITY_ERROR);
                return oldStep;
            }
            finally {
                try {
                    // A failure to close is only logged as a warning, so it never replaces the
                    // step already returned by the try or catch block.
                    lookup.close();
                } catch (Exception e) {
                    logger.warn("could not close ldap server connection", e);
                }
            }
        } else {
            // Handle search for internal users
            // Check that at least one search parameter was given
            if ((ldapSearchParamUserName == null || ldapSearchParamUserName.isEmpty())
                    && (ldapSearchParamLastName == null || ldapSearchParamLastName.isEmpty())
                    && (ldapSearchParamFirstName == null || ldapSearchParamFirstName.isEmpty())
                    && (ldapSearchParamEmailAddress == null || ldapSearchParamEmailAddress.isEmpty())) {
                logger.debug("search parameters are not set");
                facesContextService.addGlobalMessageToContext("search_params_not_given",
                        FacesMessage.SEVERITY_ERROR);
                return oldStep;
            }

            // Do a search for the user manually
            try {
                selectableInternalLdapUsers = internalUserService.list(ldapSearchParamUserName,
                        ldapSearchParamFirstName, ldapSearchParamLastName, ldapSearchParamEmailAddress);

                // Get first, if only one was found
                if (selectableInternalLdapUsers != null && selectableInternalLdapUsers.size() == 1) {
                    setSelectedInternalLdapUser(selectableInternalLdapUsers.get(0));
                }

            } catch (final PersistenceOperationException e) {

                logger.error("database error while loading internal users", e); //$NON-NLS-1$
                facesContextService.displayErrorOccuredMessage();
                return oldStep;
            } catch (final ConcurrentModificationException e) {
                logger.error("concurrency issue while loading internal users", e); //$NON-NLS-1$
                facesContextService.displayErrorOccuredMessage();
                return oldStep;
            }

            // A null or empty list from the service counts as no result.
            if (selectableInternalLdapUsers == null || selectableInternalLdapUsers.isEmpty()) {
                logger.debug("no results found ");
                // abort
                facesContextService.addGlobalMessageToContext("ldap_results_not_found",
                        FacesMessage.SEVERITY_ERROR);
                return oldStep;
            }
        }

        // Reached only after a non-empty result in either mode: switches to Back and Apply and
        // lets the wizard advance.
        showWizardApply = true;
        showWizardBack = true;
        showWizardNext = false;

        return newStep;
    }

    /**
     * Called by the Back button of the LDAP assignment wizard
     * 
     * @param oldStep The identifier of the old step
     * @param newStep The identifier of the new step
     * @return String The newStep string
     */
    protected String handleFlowStep2Back(final String oldStep, final String newStep) {
        // Going back drops the selection, so Apply on a later result page needs a new pick or a
        // single-hit preselection; the result lists themselves are kept.
        logger.debug("handleSearchLdapUserFlow() - step 2 -> step 1"); //$NON-NLS-1$

        showWizardApply = false;
        showWizardBack = false;
        showWizardNext = true;

        selectedInternalLdapUser = null;
        selectedExternalLdapUser = null;

        return newStep;
    }

    /**
     * Copies the picked entry onto the device held in memory and closes the wizard; nothing is
     * persisted here, and the final message asks the admin to save. A missing selection shows an
     * error and leaves the wizard open.
     */
    public void onApplyLdapUser()
    {

        if (!checkApplyLdapUser())
        {
            logger.error("user does not have permission to apply ldap user to device"); //$NON-NLS-1$
            deviceSecurityContext.rejectRequest();
            return;
        }

        if (isInternalLdap)
        {
            if (selectedInternalLdapUser == null)
            {
                facesContextService.addGlobalMessageToContext(
                        "ldap_result_not_selected", //$NON-NLS-1$
                        FacesMessage.SEVERITY_ERROR);
                return;
            }

            // Changes the display name on the selected InternalUser object itself; the device
            // email is then replaced by that user's email whatever its value.
            selectedInternalLdapUser
                    .setDisplayName(selectedInternalLdapUser.getLoginName());

            device.setEmail(selectedInternalLdapUser.getEmail());
            device.setUser(selectedInternalLdapUser);
        }
        else
        {
            if (selectedExternalLdapUser == null)
            {
                facesContextService.addGlobalMessageToContext(
                        "ldap_result_not_selected", //$NON-NLS-1$
                        FacesMessage.SEVERITY_ERROR);
                return;
            }

            // store the GUID of the selected external user
            device.setProperty(
                    "LDAP Field GUID", //$NON-NLS-1$
                    selectedExternalLdapUser.getFieldGuid(),
                    DevicePropertyType.server);

            final ExternalUser externalUser = new ExternalUser();

            externalUser.setDistinguishedName(selectedExternalLdapUser
                    .getDistinguishedName());
            externalUser.setDisplayName(selectedExternalLdapUser.getUsername());
            externalUser.setUserName(selectedExternalLdapUser.getUsername());
            externalUser.setGuid(selectedExternalLdapUser.getGuid());
            externalUser.setEmail(selectedExternalLdapUser.getEmail());

            // Null first and last names become empty strings; a result with a null first name and
            // a set last name yields an ExternalUser with "" and that last name.
            if (selectedExternalLdapUser.getFirstname() == null)
                externalUser.setFirstName(""); //$NON-NLS-1$
            else
                externalUser.setFirstName(selectedExternalLdapUser.getFirstname());

            if (selectedExternalLdapUser.getLastName() == null)
                externalUser.setLastName(""); //$NON-NLS-1$
            else
                externalUser.setLastName(selectedExternalLdapUser.getLastName());

            // Overrides the null copied onto the ExternalUser a few steps above with an empty
            // string.
            if (selectedExternalLdapUser.getEmail() == null)
                externalUser.setEmail(""); //$NON-NLS-1$

            // The device email is replaced only by a non-empty directory email, so a device keeps
            // its current address when the entry has none.
            if (selectedExternalLdapUser.getEmail() != null
                    && !selectedExternalLdapUser.getEmail().isEmpty())
            {
                device.setEmail(selectedExternalLdapUser.getEmail());
            }

            device.setUser(externalUser);

        }

        // close the search wizard
        showSearchLdapUser = false;

        // inform user about status
        facesContextService.addGlobalMessageToContext(
                "new_value_set_please_save", //$NON-NLS-1$
                FacesMessage.SEVERITY_INFO);
    }

    /**
     * Returns a redirect outcome to the internal or external user page by mode; without the
     * matching show right it returns an empty outcome instead of a path.
     */
    public String onShowInternalSspUSer()
    {

        logger.debug("onShowInternalSspUser()"); //$NON-NLS-1$

        if ( !checkShowInternalSspUser() )
        {
            return ""; //$NON-NLS-1$
        }

        if (isInternalLdap())
        {
            return "/content/internalusers/showInternalUser.xhtml?faces-redirect=true"; //$NON-NLS-1$
        }
        else
        {
            return "/content/externalusers/showExternalUser.xhtml?faces-redirect=true"; //$NON-NLS-1$
        }
    }

    /**
     * *************************************************************
     * Authorisation checks
     * ************************************************************
     * 
     */

    public boolean checkHandleSearchLdapUserFlow()
    {

        // Search steps and apply share one rule: the LDAP update right plus a mode that offers the
        // add link; neither looks at whether a user is already linked.
        return deviceSecurityContext.hasUpdateLdapRight()
                && isAddLdapLinkAvailable();
    }

    public boolean checkApplyLdapUser()
    {

        return deviceSecurityContext.hasUpdateLdapRight()
                && isAddLdapLinkAvailable();
    }

    public boolean checkAssignLdapUser()
    {

        // only allow "assign" if no user was assigned
        return deviceSecurityContext.hasUpdateLdapRight()
                && isAddLdapLinkAvailable() && device.getUser() == null;
    }

    /**
     * Uses the separate remove flag; init sets both flags together, so they differ only when a
     * setter changes one of them.
     */
    public boolean checkRemoveLdapLink()
    {

        // only allow remove if user was assigned
        return deviceSecurityContext.hasUpdateLdapRight()
                && isRemoveLdapLinkAvailable() && device.getUser() != null;
    }

    /**
     * Together with checkAssignLdapUser this makes assign and reassign exclusive for a device:
     * assign needs no linked user, reassign needs one, and both need the add link.
     */
    public boolean checkReassignLdapUser()
    {

        return deviceSecurityContext.hasUpdateLdapRight()
                && isAddLdapLinkAvailable() && device.getUser() != null;
    }

    /**
     * Picks the right by the same mode flag onShowInternalSspUSer uses to choose the target page,
     * so the check and the redirect follow the same branch.
     */
    public boolean checkShowInternalSspUser()
    {

        if (isInternalLdap())
        {
            return deviceSecurityContext.hasShowInternalUserRight();
        }
        else
        {
            return deviceSecurityContext.hasShowExternalUserRight();
        }
    }

    // ##########################################################################################################
    // following methods are just getters/setter
    // ##########################################################################################################

    public String getLdapSearchParamUserName()
    {

        return ldapSearchParamUserName;
    }

    public void setLdapSearchParamUserName(final String ldapSearchParamUserName)
    {

        this.ldapSearchParamUserName = ldapSearchParamUserName;
    }

    public String getLdapSearchParamLastName()
    {

        return ldapSearchParamLastName;
    }

    public void setLdapSearchParamLastName(final String ldapSearchParamLastName)
    {

        this.ldapSearchParamLastName = ldapSearchParamLastName;
    }

    public String getLdapSearchParamFirstName()
    {

        return ldapSearchParamFirstName;
    }

    public void setLdapSearchParamFirstName(final String ldapSearchParamFirstName)
    {

        this.ldapSearchParamFirstName = ldapSearchParamFirstName;
    }

    public String getLdapSearchParamEmailAddress()
    {

        return ldapSearchParamEmailAddress;
    }

    public void setLdapSearchParamEmailAddress(final String ldapSearchParamEmailAddress)
    {

        this.ldapSearchParamEmailAddress = ldapSearchParamEmailAddress;
    }

    /**
     * setInternalLdap changes the branch taken by search, apply and remove independently of the
     * customer mode read in init.
     */
    public boolean isInternalLdap()
    {

        return isInternalLdap;
    }

    public void setInternalLdap(final boolean isInternalLdap)
    {

        this.isInternalLdap = isInternalLdap;
    }

    public LdapServerConfig getLdapServerConfig()
    {

        return ldapServerConfig;
    }

    /**
     * Replaces the connection settings that assignLdapUser would otherwise decrypt; the next
     * external search uses whatever is stored here.
     */
    public void setLdapServerConfig(final LdapServerConfig ldapServerConfig)
    {

        this.ldapServerConfig = ldapServerConfig;
    }

    /**
     * @return the showWizardBack
     */
    public boolean isShowWizardBack()
    {

        // The wizard methods switch the three button flags together; writing one directly through
        // these setters leaves the others as they were.
        return showWizardBack;
    }

    /**
     * @param showWizardBack the showWizardBack to set
     */
    public void setShowWizardBack(final boolean showWizardBack)
    {

        this.showWizardBack = showWizardBack;
    }

    /**
     * @return the showWizardNext
     */
    public boolean isShowWizardNext()
    {

        return showWizardNext;
    }

    /**
     * @param showWizardNext the showWizardNext to set
     */
    public void setShowWizardNext(final boolean showWizardNext)
    {

        this.showWizardNext = showWizardNext;
    }

    /**
     * @return the showWizardApply
     */
    public boolean isShowWizardApply()
    {

        return showWizardApply;
    }

    /**
     * @param showWizardApply the showWizardApply to set
     */
    public void setShowWizardApply(final boolean showWizardApply)
    {

        this.showWizardApply = showWizardApply;
    }

    /**
     * @return the showSearchLdapUser
     */
    public boolean isShowSearchLdapUser()
    {

        // Set true by assignLdapUser and back to false by a successful onApplyLdapUser.
        return showSearchLdapUser;
    }

    /**
     * @param showSearchLdapUser the showSearchLdapUser to set
     */
    public void setShowSearchLdapUser(final boolean showSearchLdapUser)
    {

        this.showSearchLdapUser = showSearchLdapUser;
    }

    /**
     * @return the selectableInternalLdapUsers
     */
    public List<InternalUser> getSelectableInternalLdapUsers()
    {

        return selectableInternalLdapUsers;
    }

    /**
     * @param selectableInternalLdapUsers the selectableInternalLdapUsers to set
     */
    public void setSelectableInternalLdapUsers(
            final List<InternalUser> selectableInternalLdapUsers)
    {

        this.selectableInternalLdapUsers = selectableInternalLdapUsers;
    }

    /**
     * @return the selectableExternalLdapUsers
     */
    public List<LdapLookupResult> getSelectableExternalLdapUsers()
    {

        return selectableExternalLdapUsers;
    }

    /**
     * @param selectableExternalLdapUsers the selectableExternalLdapUsers to set
     */
    public void setSelectableExternalLdapUsers(
            final List<LdapLookupResult> selectableExternalLdapUsers)
    {

        this.selectableExternalLdapUsers = selectableExternalLdapUsers;
    }

    /**
     * @return the selectableLdapEmails
     */
    public List<SelectItem> getSelectableLdapEmails()
    {

        return selectableLdapEmails;
    }

    /**
     * @param selectableLdapEmails the selectableLdapEmails to set
     */
    public void setSelectableLdapEmails(final List<SelectItem> selectableLdapEmails)
    {

        this.selectableLdapEmails = selectableLdapEmails;
    }

    /**
     * @return the selectableLdapUsers
     */
    public List<SelectItem> getSelectableLdapUsers()
    {

        return selectableLdapUsers;
    }

    /**
     * @param selectableLdapUsers the selectableLdapUsers to set
     */
    public void setSelectableLdapUsers(final List<SelectItem> selectableLdapUsers)
    {

        this.selectableLdapUsers = selectableLdapUsers;
    }

    /**
     * @return the selectedLdapEmail
     */
    public String getSelectedLdapEmail()
    {

        return selectedLdapEmail;
    }

    /**
     * @param selectedLdapEmail the selectedLdapEmail to set
     */
    public void setSelectedLdapEmail(final String selectedLdapEmail)
    {

        this.selectedLdapEmail = selectedLdapEmail;
    }

    /**
     * @return the selectedLdapUser
     */
    public String getSelectedLdapUser()
    {

        return selectedLdapUser;
    }

    /**
     * @param selectedLdapUser the selectedLdapUser to set
     */
    public void setSelectedLdapUser(final String selectedLdapUser)
    {

        this.selectedLdapUser = selectedLdapUser;
    }

    /**
     * @return the selectedInternalLdapUser
     */
    public InternalUser getSelectedInternalLdapUser()
    {

        return selectedInternalLdapUser;
    }

    /**
     * @param selectedInternalLdapUser the selectedInternalLdapUser to set
     */
    public void setSelectedInternalLdapUser(final InternalUser selectedInternalLdapUser)
    {

        // Apply reads the internal selection from here; handleFlowStep1Next also calls this for a
        // single internal hit.
        this.selectedInternalLdapUser = selectedInternalLdapUser;
    }

    /**
     * @return the selectedExternalLdapUser
     */
    public LdapLookupResult getSelectedExternalLdapUser()
    {

        return selectedExternalLdapUser;
    }

    /**
     * @param selectedExternalLdapUser the selectedExternalLdapUser to set
     */
    public void setSelectedExternalLdapUser(final LdapLookupResult selectedExternalLdapUser)
    {

        // Apply reads the external selection from here; handleFlowStep1Next also calls this for a
        // single GUID-bearing hit.
        this.selectedExternalLdapUser = selectedExternalLdapUser;
    }

    /**
     * @return the addLdapLinkAvailable
     */
    public boolean isAddLdapLinkAvailable()
    {

        // Read by four check methods: search flow, apply, assign and reassign.
        return addLdapLinkAvailable;
    }

    /**
     * @param addLdapLinkAvailable the addLdapLinkAvailable to set
     */
    public void setAddLdapLinkAvailable(final boolean addLdapLinkAvailable)
    {

        this.addLdapLinkAvailable = addLdapLinkAvailable;
    }

    /**
     * @return the removeLdapLinkAvailable
     */
    public boolean isRemoveLdapLinkAvailable()
    {

        return removeLdapLinkAvailable;
    }

    /**
     * @param removeLdapLinkAvailable the removeLdapLinkAvailable to set
     */
    public void setRemoveLdapLinkAvailable(final boolean removeLdapLinkAvailable)
    {

        this.removeLdapLinkAvailable = removeLdapLinkAvailable;
    }

    /**
     * True only when init read mode none.
     */
    public boolean isLdapNone() {
        return ldapNone;
    }
}
