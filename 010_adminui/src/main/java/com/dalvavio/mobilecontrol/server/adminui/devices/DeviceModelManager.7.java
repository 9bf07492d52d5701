package com.dalvavio.mobilecontrol.server.adminui.devices;
import com.dalvavio.mobilecontrol.server.adminui.util.RequestUrlBuilder;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.core.user.external.ExternalUser;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserService;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserServiceQualifier;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.device.DeviceServiceQualifier;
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
import java.util.Date;
import java.util.List;
import java.util.UUID;
import javax.enterprise.event.Event;
import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.inject.Inject;
import org.jboss.logging.Logger;
import org.primefaces.event.FlowEvent;

/**
 * Handles LDAP user linking and the container action dialogs (lock, unlock, remove settings,
 * reset password) for a device.
 */
@ManagedBean(name = "deviceModelManager")
@ViewScoped
public class DeviceModelManager implements Serializable {

    // controller objects
    @Inject
    private Logger logger;

    /**
     * Fired when the external LDAP search fails, with the same id as the log entry.
     */
    @Inject
    private Event<ErrorEvent> errorEvents;

    @Inject
    @DeviceServiceQualifier
    private DeviceService deviceService;

    @Inject
    private SessionInformation sessionInfo;

    @Inject
    @MdmSystemConfiguration.MDMConfig
    private MdmSystemConfiguration mdmSystemConfig;

    // service connectors
    @Inject
    @InternalUserServiceQualifier
    private InternalUserService internalUserService;

    /**
     * The device being edited. All LDAP and container actions read from or change this object.
     */
    private Device device;

    // dialog flags
    private boolean showSearchLdapUser = false;
    private boolean showRemoveLdapLink = false;
    private boolean showContainerLock = false;
    private boolean showContainerUnlock = false;
    private boolean showContainerRemoveAllSettings = false;
    private boolean showContainerResetPassword = false;

    // wizard related
    private boolean showWizardBack = false;
    private boolean showWizardNext = false;
    private boolean showWizardApply = false;

    // user search related
    private String ldapSearchParamUserName;
    private String ldapSearchParamLastName;
    private String ldapSearchParamFirstName;
    private String ldapSearchParamEmailAddress;

    /**
     * Chooses the branch in the search and apply steps. true uses internalUserService; false uses
     * an LdapLookupService connection.
     */
    private boolean isInternalLdap = true;

    // holds search results from internal ldap service
    private List<InternalUser> selectableInternalLdapUsers;

    // holds search results from external ldap service
    private List<LdapLookupResult> selectableExternalLdapUsers;

    /**
     * Only one of these two selections is used, depending on isInternalLdap.
     */
    private InternalUser selectedInternalLdapUser;
    private LdapLookupResult selectedExternalLdapUser;
    private LdapServerConfig ldapServerConfig;

    /**
     * cancel LDAP removal.
     */
    public void onCancelRemoveLdapLinkDialog() {
        logger.debug("onCancelRemoveLdapLinkDialog");
        showRemoveLdapLink = false;
    }

    /**
     * remove LDAP link (user assignment) from device.
     */
    public void onRemoveLdapLink() {
        logger.debug("onRemoveLdapLink()");

        // check rights
        if (!checkRemoveLdapLink(true)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
            return;
        }

        // remove ldap field guid only for external ldap provisioning
        if (!isInternalLdap) {
            // Only the external flow writes this property (see onApplyLdapUser), so only it is
            // cleared here. The property is set to "" rather than removed. The internal link is
            // dropped by setUser(null) alone.
            device.setProperty("LDAP Field GUID", "", DevicePropertyType.server);
            refreshDeviceProperties();
        }
        // The change is made on the in-memory device only. Nothing is persisted here, which is why
        // the message asks the user to save.
        device.setUser(null);
        showRemoveLdapLink = false;
        Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save",
                FacesMessage.SEVERITY_INFO);
    }

    /**
     * close LDAP search parameter dialog.
     */
    public void onCloseSearchLdapUser() {
        logger.debug("onCloseSearchLdapUser()");
        showSearchLdapUser = false;
        selectedInternalLdapUser = null;
        // remove all stored ldap search parameter values
        ldapSearchParamEmailAddress = null;
        ldapSearchParamFirstName = null;
        ldapSearchParamLastName = null;
        ldapSearchParamUserName = null;
        selectedInternalLdapUser = null;
        selectedExternalLdapUser = null;
    }

    /**
     * helper function to check user rights for the searchLdapUser action.
     * 
     * @param methodCallByUi
     *            true, if the method is directly called from the user interface
     * @return if the user is allowed to perform the operation
     */
    public boolean checkHandleSearchLdapUserFlow(boolean methodCallByUi) {

        // Both the right and isAddLdapLinkAvailable must hold. checkApplyLdapUser uses the same
        // pair, so the wizard and its final apply agree.
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_UPDATE_LDAP")
                && isAddLdapLinkAvailable();

        // if not allowed reject request if action is started from UI action
        if (!status && !methodCallByUi) {
            // With methodCallByUi false, a failed check also rejects the request. With true it
            // only reports the result, for use in the view.
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    /**
     * search LDAP user wizard handling.
     * 
     * @param event
     *            wizard navigation event
     * @return old step if verification fails, new step otherwise
     */
    public String handleSearchLdapUserFlow(FlowEvent event) {

        if (!checkHandleSearchLdapUserFlow(false)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
        }

        String oldStep = event.getOldStep();
        String newStep = event.getNewStep();

        // The step ids must match the wizard tab ids in the view exactly, including the spelling
        // of "enterUserSeachParameter". Only these two transitions are handled; any other pair
        // falls through to the final return unchanged.
        if (oldStep.equals("enterUserSeachParameter") && newStep.equals("selectDataSet")) {

            logger.debug("handleSearchLdapUserFlow() - step 1 -> step 2");
            // no search string set but button 'next' is pressed
            if (isInternalLdap) {
                // In the internal branch all four parameters must be non-null strings, because
                // isEmpty is called on them without a null check, unlike the external branch
                // below. The wizard stays on step 1 only when every field is empty.
                if (ldapSearchParamUserName.isEmpty() && ldapSearchParamLastName.isEmpty()
                        && ldapSearchParamFirstName.isEmpty() && ldapSearchParamEmailAddress.isEmpty()) {
                    logger.error("search parameters are not set");
                    Utilities.addGlobalMessageToContext("search_params_not_given", "search_params_not_given",
                            FacesMessage.SEVERITY_ERROR);
                    return oldStep;
                }
                try {
                    // If either exception is thrown, it is not reported here. A null list is then
                    // handled by the same "no results" check below.
                    selectableInternalLdapUsers = internalUserService.list(ldapSearchParamUserName,
                            ldapSearchParamFirstName, ldapSearchParamLastName, ldapSearchParamEmailAddress);

                } catch (PersistenceOperationException e) {
                    // nothing is done
                } catch (ConcurrentModificationException e) {
                    // nothing is done
                }

                if (selectableInternalLdapUsers == null || selectableInternalLdapUsers.isEmpty()) {
                    logger.debug("no results found ");
                    Utilities.addGlobalMessageToContext("ldap_results_not_found", "ldap_results_not_found",
                            FacesMessage.SEVERITY_ERROR);
                    return oldStep;
                }
            } else {
                // Any one non-null, non-empty field is enough to run the external search. Null and
                // "" count the same.
                boolean valueSelected = false;

                if (ldapSearchParamUserName != null && !ldapSearchParamUserName.isEmpty()) {
                    valueSelected = true;
                }

                if (ldapSearchParamEmailAddress != null && !ldapSearchParamEmailAddress.isEmpty()) {
                    valueSelected = true;
                }

                if (ldapSearchParamFirstName != null && !ldapSearchParamFirstName.isEmpty()) {
                    valueSelected = true;
                }

                if (ldapSearchParamLastName != null && !ldapSearchParamLastName.isEmpty()) {
                    valueSelected = true;
                }

                if (valueSelected == false) {
                    logger.error("search parameters are not set");
                    Utilities.addGlobalMessageToContext("search_params_not_given", "search_params_not_given",
                            FacesMessage.SEVERITY_ERROR);
                    return oldStep;
                }

                // A new lookup is created for each search. The finally block closes it on every
                // exit, including the early returns inside the try.
                LdapLookupService lookup = new LdapLookupService();

                try {

                    // Reading the key stores happens inside the try, so a failure here is reported
                    // like a failed connection.
                    KeyStore sslTrustStore = mdmSystemConfig.getCoreSSLTrustStoreKeyStore();
                    KeyStore sslKeyStore = mdmSystemConfig.getCoreSSLKeyStoreKeyStore();
                    String sslKeyStorePwd = mdmSystemConfig.getCoreSSLKeyStorePassword();

                    LdapLookupSearchFilter filter = new LdapLookupSearchFilter();

                    if (ldapSearchParamUserName != null && !ldapSearchParamUserName.isEmpty()) {
                        // Each value is wrapped in wildcards for a substring match, so "smi"
                        // becomes "*smi*". Fields left empty are not set on the filter at all, so
                        // they do not narrow the search.
                        filter.setUsername("*" + ldapSearchParamUserName + "*");
                    }

                    if (ldapSearchParamEmailAddress != null && !ldapSearchParamEmailAddress.isEmpty()) {
                        filter.setEmailAddress("*" + ldapSearchParamEmailAddress + "*");
                    }

                    if (ldapSearchParamFirstName != null && !ldapSearchParamFirstName.isEmpty()) {
                        filter.setFirstName("*" + ldapSearchParamFirstName + "*");
                    }

                    if (ldapSearchParamLastName != null && !ldapSearchParamLastName.isEmpty()) {
                        filter.setLastName("*" + ldapSearchParamLastName + "*");
                    }

                    // Connects with the core SSL key store, its password and trust store from the
                    // system configuration, and with ldapServerConfig as currently set on this
                    // bean.
                    lookup.connect(ldapServerConfig, sslKeyStore, sslKeyStorePwd, sslTrustStore);
                    LdapLookupResult[] results = lookup.getList(filter);

                    if (results == null || results.length == 0) {
                        logger.debug("no results found ");
                        Utilities.addGlobalMessageToContext("ldap_results_not_found", "ldap_results_not_found",
                                FacesMessage.SEVERITY_ERROR);
                        return oldStep;
                    }

                    // The external result list is replaced on every successful search. Results
                    // without a GUID are dropped, because onApplyLdapUser copies the GUID into the
                    // linked ExternalUser.
                    selectableExternalLdapUsers = new ArrayList<>();
                    for (LdapLookupResult result : results) {
                        // do not add user without GUID
                        if (result.getGuid() != null && result.getGuid().length() != 0) {
                            logger.debug("found result: " + result);
                            selectableExternalLdapUsers.add(result);
                        } else {
                            logger.debug("ignore result without GUID: " + result);
                        }
                    }
                } catch (Exception e) {
                    // The same random id goes into the log entry and the ErrorEvent, so the report
                    // can be matched to the stack trace. Every exception in the try block ends up
                    // here under the "could not connect" message.
                    String errid = UUID.randomUUID().toString();
                    String msg = "could not connect to ldap server";
                    logger.error("[id=" + errid + "] " + msg, e);
                    errorEvents.
                            fire(new ErrorEvent(
                                    e,
                                    new Date(),
                                    sessionInfo.getCustomerName(),
                                    sessionInfo.getUserName(),
                                    device,
                                    ErrorEvent.Severity.HIGH,
                                    msg,
                                    ErrorEvent.ErrorCategory.LDAP,
                                    errid));

                    Utilities.addGlobalMessageToContext(
                            "errordescr_server_ldap_unavailable",
                            "errordescr_server_ldap_unavailable",
                            FacesMessage.SEVERITY_ERROR);
                    return oldStep;

                } finally {
                    try {
                        // Close failures are only logged. An exception thrown from finally would
                        // replace the step already chosen by the try or catch block.
                        lookup.close();
                    } catch (Exception e) {
                        logger.warn("could not close ldap server connection", e);
                    }
                }
            }

            // only show "Apply" button and add "Back" button
            showWizardApply = true;
            showWizardBack = true;
            showWizardNext = false;
            return newStep;

        } else if (oldStep.equals("selectDataSet") && newStep.equals("enterUserSeachParameter")) {
            logger.debug("handleSearchLdapUserFlow() - step 2 -> step 1");
            // hide 'apply' and 'back' button (if going back to step1, we deselect all selected results)

            showWizardApply = false;
            showWizardBack = false;
            showWizardNext = true;
            // Going back clears both selections, so a row chosen from an earlier result list
            // cannot be applied after a new search.
            selectedInternalLdapUser = null;
            selectedExternalLdapUser = null;
            return newStep;
        }

        // do nothing, by default
        return newStep;
    }

    /**
     * helper function to check user rights for the applyLdapUser action.
     * 
     * @param methodCallByUi
     *            true, if the method is directly called from the user interface
     * @return if the user is allowed to perform the operation
     */
    public boolean checkApplyLdapUser(boolean methodCallByUi) {

        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_UPDATE_LDAP")
                && isAddLdapLinkAvailable();

        // if not allowed reject request if action is started from UI action
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    /**
     * apply user result from LDAP search result.
     */
    public void onApplyLdapUser() {
        // check rights
        if (!checkApplyLdapUser(true)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
            return;
        }

        if (isInternalLdap) {
            if (selectedInternalLdapUser == null) {
                Utilities.addGlobalMessageToContext("ldap_result_not_selected", "ldap_result_not_selected",
                        FacesMessage.SEVERITY_ERROR);
                return;
            }
            // set user with displayname
            selectedInternalLdapUser.setDisplayName(selectedInternalLdapUser.getLoginName());
            // set user to device
            device.setEmail(selectedInternalLdapUser.getEmail());
            device.setUser(selectedInternalLdapUser);
        } else {

            if (selectedExternalLdapUser == null) {
                Utilities.addGlobalMessageToContext("ldap_result_not_selected", "ldap_result_not_selected",
                        FacesMessage.SEVERITY_ERROR);
                return;
            }

            // The device property takes getFieldGuid, while the ExternalUser below takes getGuid.
            device.setProperty("LDAP Field GUID",
                    selectedExternalLdapUser.getFieldGuid(), DevicePropertyType.server);

            ExternalUser externalUser = new ExternalUser();
            externalUser.setDistinguishedName(selectedExternalLdapUser.getDistinguishedName());
            externalUser.setDisplayName(selectedExternalLdapUser.getUsername());
            externalUser.setUserName(selectedExternalLdapUser.getUsername());
            externalUser.setGuid(selectedExternalLdapUser.getGuid());
            externalUser.setEmail(selectedExternalLdapUser.getEmail());

            // A null first or last name is stored as "". A null email, copied above, is replaced
            // by "" the same way.
            if (selectedExternalLdapUser.getFirstname() == null) {
                externalUser.setFirstName("");
            } else {
                externalUser.setFirstName(selectedExternalLdapUser.getFirstname());
            }

            if (selectedExternalLdapUser.getLastName() == null) {
                externalUser.setLastName("");
            } else {
                externalUser.setLastName(selectedExternalLdapUser.getLastName());
            }

            if (selectedExternalLdapUser.getEmail() == null) {
                externalUser.setEmail("");
            }

            if (selectedExternalLdapUser.getEmail() != null
                    && !selectedExternalLdapUser.getEmail().isEmpty()) {
                device.setEmail(selectedExternalLdapUser.getEmail());
            }

            device.setUser(externalUser);
            // Refreshed after both the GUID property and the user have changed.
            refreshDeviceProperties();
        }

        // This closes the dialog but keeps the search fields and selections. Only
        // onCloseSearchLdapUser clears them.
        showSearchLdapUser = false;
        Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save",
                FacesMessage.SEVERITY_INFO);
    }

    /**
     * helper function to check user rights for the containerLock action.
     * 
     * @param methodCallByUi
     *            true, if the method is directly called from the user interface
     * @return if the user is allowed to perform the operation
     */
    public boolean checkContainerLock(boolean methodCallByUi) {

        // Lock, unlock and reset password need both isKnoxAvailable and isKnoxContainerAvailable.
        // Remove all settings needs only isKnoxAvailable.
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_CONTAINER_ACTIONS")
                && isKnoxAvailable() && isKnoxContainerAvailable();

        // if not allowed reject request if action is started from UI action
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    /**
     * open container lock dialog.
     * 
     * @return "" (no navigation)
     */
    public String onContainerLock() {
        logger.debug("onContainerLock()");

        // Opening a dialog passes false, so missing rights lead to rejectRequest. "" keeps the
        // current view.
        if (!checkContainerLock(false)) {
            return "";
        }
        // open lock container dialog
        showContainerLock = true;
        return "";
    }

    /**
     * helper function to check user rights for the containerUnlock action.
     * 
     * @param methodCallByUi
     *            true, if the method is directly called from the user interface
     * @return if the user is allowed to perform the operation
     */
    public boolean checkContainerUnlock(boolean methodCallByUi) {

        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_CONTAINER_ACTIONS")
                && isKnoxAvailable() && isKnoxContainerAvailable();

        // if not allowed reject request if action is started from UI action
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    /**
     * open container unlock dialog.
     * 
     * @return "" (no navigation)
     */
    public String onContainerUnlock() {
        logger.debug("onContainerUnlock()");

        if (!checkContainerUnlock(false)) {
            return "";
        }

        // open unlock dialog
        showContainerUnlock = true;
        return "";
    }

    /**
     * helper function to check user rights for the containerRemoveAllSettings action.
     * 
     * @param methodCallByUi
     *            true, if the method is directly called from the user interface
     * @return if the user is allowed to perform the operation
     */
    public boolean checkContainerRemoveAllSettings(boolean methodCallByUi) {

        // Unlike the other container actions, isKnoxContainerAvailable is not required here.
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_CONTAINER_ACTIONS")
                && isKnoxAvailable();

        // if not allowed reject request if action is started from UI action
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    /**
     * open container "RemoveAllSettings" dialog.
     * 
     * @return "" (no navigation)
     */
    public String onContainerRemoveAllSettings() {
        logger.debug("onContainerRemoveAllSettings()");

        if (!checkContainerRemoveAllSettings(false)) {
            return "";
        }

        showContainerRemoveAllSettings = true;
        return "";
    }

    /**
     * helper function to check user rights for the containerResetPassword action.
     * 
     * @param methodCallByUi
     *            true, if the method is directly called from the user interface
     * @return if the user is allowed to perform the operation
     */
    public boolean checkContainerResetPassword(boolean methodCallByUi) {
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_CONTAINER_ACTIONS")
                && isKnoxAvailable() && isKnoxContainerAvailable();

        // if not allowed reject request if action is started from UI action
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    /**
     * open container reset password dialog.
     * 
     * @return "" (no navigation)
     */
    public String onContainerResetPassword() {
        logger.debug("onContainerResetPassword()");

        if (!checkContainerResetPassword(false)) {
            return "";
        }

        // open container reset password dialog
        showContainerResetPassword = true;
        return "";
    }

    /**
     * confirm container lock action.
     * 
     * @return navigation to show device overview (show device dialog)
     */
    public String onConfirmContainerLock() {
        logger.debug("onConfirmContainerLock()");

        if (!checkContainerLock(false)) {
            return "";
        }

        // The flag is cleared before the service call, so the dialog stays closed even when the
        // call fails.
        showContainerLock = false;
        try {
            // The service call only creates a task; the success message says so. On
            // PersistenceOperationException the user stays on the current view.
            deviceService.containerLockNowForDevice(device.getDeviceId());
            Utilities.addGlobalMessageToContext("general_task_created", "general_task_created",
                    FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not lock container for device with id: " + device.getDeviceId(), e);
            return "";
        }

        // On success the user is redirected to the device's task tab, for example tab=task and
        // id=42 for device 42. faces-redirect=true makes JSF send a redirect instead of a forward,
        // so the new task list is loaded in a fresh request.
        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("tab", "task");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");

        return rub.buildUrl();
    }

    /**
     * confirm container unlock action.
     * 
     * @return navigation to show device overview (show device dialog)
     */
    public String onConfirmContainerUnlock() {
        logger.debug("onConfirmContainerUnlock()");

        if (!checkContainerUnlock(false)) {
            return "";
        }

        showContainerUnlock = false;
        try {
            deviceService.containerUnlockNowForDevice(device.getDeviceId());
            Utilities.addGlobalMessageToContext("general_task_created", "general_task_created",
                    FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not unlock container for device with id: " + device.getDeviceId(), e);
            return "";
        }

        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("tab", "task");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");

        return rub.buildUrl();
    }

    /**
     * confirm container remove all settings action.
     * 
     * @return navigation to show device overview (show device dialog)
     */
    public String onConfirmContainerRemoveAllSettings() {
        logger.debug("onConfirmContainerRemoveAllSettings()");

        if (!checkContainerRemoveAllSettings(false)) {
            return "";
        }

        showContainerRemoveAllSettings = false;
        try {
            deviceService.containerRemoveAllSettingsNowForDevice(device.getDeviceId());
            Utilities.addGlobalMessageToContext("general_task_created", "general_task_created",
                    FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error(
                    "could not remove all settings from container for device with id: " + device.getDeviceId(), e);
            return "";
        }

        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("tab", "task");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");

        return rub.buildUrl();
    }

    /**
     * confirm container reset password action.
     * 
     * @return navigation to show device overview (show device dialog)
     */
    public String onConfirmContainerResetPassword() {
        logger.debug("onConfirmContainerResetPassword()");

        if (!checkContainerResetPassword(false)) {
            return "";
        }

        showContainerResetPassword = false;
        try {
            deviceService.containerResetPasswordNowForDevice(device.getDeviceId());
            Utilities.addGlobalMessageToContext("general_task_created", "general_task_created",
                    FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not reset container password for device with id: "
                    + device.getDeviceId(), e);
            return "";
        }

        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("tab", "task");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");

        return rub.buildUrl();
    }

    /**
     * cancel ContainerLock.
     * 
     * @return "" (no navigation)
     */
    public String onCancelContainerLock() {
        logger.debug("onCancelContainerLock()");
        showContainerLock = false;
        return "";
    }

    /**
     * cancel ContainerUnlock.
     * 
     * @return "" (no navigation)
     */
    public String onCancelContainerUnlock() {
        logger.debug("onCancelContainerUnlock()");
        showContainerUnlock = false;
        return "";
    }

    /**
     * cancel ContainerRemoveAllSettings.
     * 
     * @return "" (no navigation)
     */
    public String onCancelContainerRemoveAllSettings() {
        logger.debug("onCancelContainerRemoveAllSettings()");
        showContainerRemoveAllSettings = false;
        return "";
    }
}
