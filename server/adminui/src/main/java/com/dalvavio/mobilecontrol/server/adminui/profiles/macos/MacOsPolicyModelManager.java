/*
 * Backs the pages for creating, viewing and editing one macOS configuration policy, with its
 * configuration profile held in memory as mobileConfig. init resolves the mode once from session
 * and request values: it either builds a new policy with a fresh profile or loads a stored policy
 * and decrypts and parses its file. The payload handlers then change mobileConfig through one
 * helper field per payload type, and currentPage tells the view which form to render.
 * onSelectConfig or onShowConfig sets a helper, and the matching save or cancel handler later sets
 * it back to null. onSave writes the profile as a property list into an encrypted file on the
 * policy and persists it, reloading the stored state on a concurrent modification. The two
 * certificate select lists are handed to the payload helpers that refer to certificates held in
 * the same profile.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.macos;

import com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads.CalDavPayload;
import com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads.CardDavPayload;
import com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads.ClientCertificatePayload;
import com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads.DirectoryServicePayload;
import com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads.EasAccountPayload;
import com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads.GlobalProxyPayload;
import com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads.GoogleAccountPayload;
import com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads.ImapPayload;
import com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads.LdapPayload;
import com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads.ManagedDomainsPayload;
import com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads.PasswordPolicyPayload;
import com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads.PerAppVpnPayload;
import com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads.RestrictionPayload;
import com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads.RootCertificatePayload;
import com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads.ScepPayload;
import com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads.SingleSignOnPayload;
import com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads.SystemPolicyControlPayload;
import com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads.VpnPayload;
import com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads.WebContentFilterPayload;
import com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads.WebclipPayload;
import com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads.WifiPayload;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicy;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicyType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicy_;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.s3.S3UploadProgessEventListener;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsCalDAV;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsCardDAV;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsDirectoryService;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsEasAccount;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsGoogleAccount;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsIMAP;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsLdap;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsMobileConfig;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsPerAppVpn;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsPkcs12Certificate;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsPolicyConfigType;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsRestrictions;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsRootCertificate;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsSingleSignOn;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsSystemPolicyControl;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsVpn;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsWebContentFilter;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsWebclip;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsWifi;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jboss.logging.Logger;

/**
 * Named so views reach it by this name. It is view-scoped, so one instance keeps the policy, the
 * parsed mobileConfig and the open payload helper across the postbacks of one view, and it is
 * dropped when the user moves to another view. Because it is Serializable, everything it keeps in
 * fields must be serializable as well.
 */
@Named("macOsPolicyModelManager")
@ViewScoped
public class MacOsPolicyModelManager extends MacOsPolicyBaseBean implements Serializable {
    private static final Logger LOGGER = Logger.getLogger(MacOsPolicyModelManager.class);
    private static final long serialVersionUID = 195467056675605229L;

    public static final String FILE_SIZE_0_MSG = "file_size_0";

    /**
     * Reports the upload progress of the policy's stored file. It is read only through
     * getS3UploadProgress.
     */
    @Inject
    private S3UploadProgessEventListener uploadProgessEventListener;

    /**
     * onSave passes its central-backend flag to MdmFileUtilities when it builds the encrypted
     * mobileconfig file.
     */
    @Inject
    private SystemProperties systemProperties;

    /**
     * Runs once after injection and picks the mode from session and request values: create a new
     * policy, open a stored one, or refuse and return to the list page. Every refusal adds an
     * error message and navigates away before currentPage is set. The order of steps matters. The
     * policy type is needed for the select items, and the policy must be resolved before customer
     * handling, version editability and the certificate lists are set up.
     */
    @PostConstruct
    public void init() {
        LOGGER.debug("init()");

        // The license check runs first, before any session or database value is read.
        userBean.checkSmcLicense(LOGGER);

        super.initAppReputation();

        // A null id is not an error by itself, because the create path does not need one. init
        // refuses the request only when neither the create flag nor an id is present.
        Long policyId = sessionInformation.getMacOsPolicyId();
        macOsPolicyType = sessionInformation.getMacOsPolicyType();
        // Only the edit path fills this list, with the customers of the policy's task bundles. On
        // the create path it stays empty. onSave passes it to addAssignedCustomers in MTA
        // accounts.
        automaticallyAssignedCustomerIds = new ArrayList<>();

        // Without a policy type, neither the offered payload types nor the device or user chooser
        // page can be picked, so the request is refused.
        if (macOsPolicyType == null) {
            LOGGER.error("missing url parameter 'smc_param_macOsPolicyType', rejecting access.");
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/profiles/macos/listPolicies.xhtml");
            return;
        }

        // Runs before the mode branch so both paths have the list of general payload types. A new
        // policy keeps the certificate lists created here, and the edit path replaces them.
        initSelectItems(macOsPolicyType);



        // The create flag is checked before the id, so a request that carries both opens a new
        // policy and ignores the id.
        if (params.getParamAsBoolean("smc_param_createNew")) {
            createNewParam = true;
            editMode = true;
            // The new policy exists only in this bean until onSave. Version "1" is all digits, so
            // versionEditable becomes false, and onSave raises the version only once the policy
            // has a managed object id.
            policy = macOsPolicyService.create(macOsPolicyType);
            policy.setVersion("1");
            policy.setDescription(Utilities.getLocalizedMessage("general_product_name"));

            // The blank display name is a placeholder that onSave replaces with name and version.
            // The organization shows the current customer's name.
            mobileConfig = new MacOsMobileConfig();
            mobileConfig.setPayloadDisplayName("");
            mobileConfig.setPayloadOrganization(sessionInformation.getCurrentCustomerName());
            mobileConfig.setPayloadDescription("");
            mobileConfig.setPayloadVersion(1);
            // The payload identifier comes from the policy, so the profile and the policy carry
            // the same identifier.
            mobileConfig.setPayloadIdentifier(policy.getMacOsPolicyIdentifier());

            // Device policies install with System scope and with removal disallowed. User policies
            // get User scope and stay removable.
            if (macOsPolicyType.equals(MacOsPolicyType.device)) {
                mobileConfig.setPayloadScope("System");
                mobileConfig.setPayloadRemovalDisallowed(true);
            } else {
                mobileConfig.setPayloadScope("User");
                mobileConfig.setPayloadRemovalDisallowed(false);
            }
        } else if (policyId != null) {

            try {
                // Both flags and the three attributes ask for eager loading, so that later reads
                // of assigned customers, assigned objects, properties and the stored file find
                // them loaded.
                policy = macOsPolicyService.getByManagedObjectIdAndCustomerIdInAssignedCustomers(
                    policyId, true, true, // force load LOBs and assignedCustomers
                    MacOsPolicy_.assignedCustomers, MacOsPolicy_.assignedObjects,
                    // managedObjectProperties must have been loaded to access ManagedObjectProperties
                    MacOsPolicy_.managedObjectProperties);

                // Collects the customers that receive this policy through one of its task bundles,
                // so that onSave can pass them to addAssignedCustomers.
                List<TaskBundle> taskBundles = policy.getTaskBundles();
                for (TaskBundle tb : taskBundles) {
                    for (Customer cus : tb.getAssignedCustomers()) {
                        automaticallyAssignedCustomerIds.add(cus.getCustomerId());
                    }
                }

                // cache current policy name for later use
                tmpPolicyName = policy.getName();
            } catch (ObjectNotFoundException e) {
                // The lookup failed to find the policy. The user goes back to the list with a
                // not-found message, and init returns before any page state is set.
                LOGGER.error(String.format("%s: %s", "could not find macos profile with id " + policyId, e.getMessage()));
                LOGGER.debug("Stacktrace of caught error", e);
                Utilities.addGlobalMessageToContext("could_not_find", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/macos/listPolicies.xhtml");
                return;
            } catch (PersistenceOperationException | NonUniqueException e) {
                // Database and uniqueness failures are shown as a general error rather than as
                // not-found.
                LOGGER.error("could not find macos profile with id " + policyId + " - database error", e);
                Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/macos/listPolicies.xhtml");
                return;
            }

            // Only the edit path reads editMode from the request. The create path always starts in
            // edit mode.
            editMode = params.getParamAsBoolean("smc_param_editMode");
            // From here on the stored policy's type decides between the device and user chooser
            // pages. The general type list was built above from the session's type.
            macOsPolicyType = policy.getMacOsPolicyType();

            // Needs policy to be set. It decrypts and parses the stored file into mobileConfig,
            // and on failure it adds a message and navigates to the list.
            loadMobileConfig();

            // Fresh empty lists replace the ones with the blank first entry from initSelectItems
            // and are filled from the certificate payloads in mobileConfig.
            // isPolicyClientCertificatesEmpty treats an empty list and a list holding only the
            // blank entry the same way.
            policyClientCertificates = new ArrayList<>();
            policyRootCertificates = new ArrayList<>();
            MacOsPolicyUtils.setUpCertificateLists(mobileConfig, policyClientCertificates, policyRootCertificates);
            MacOsPolicyUtils.setDescriptionsForPayload(mobileConfig);
        } else {
            // Neither the create flag nor a policy id was given, so there is nothing to show.
            LOGGER.error("could not determine which mode is requested, rejecting access.");
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/profiles/macos/listPolicies.xhtml");
            return;
        }

        // Called only after the policy is known. It receives createNewParam, which is true only
        // when the create path ran.
        super.initCustomersForMta(createNewParam);

        // Both paths start on the policy overview page.
        currentPage = "/content/profiles/macos/showPolicy.xhtml";
        // Example: version "3" is all digits, so the field is read-only and onSave computes the
        // next version. "1.0" or an empty string is not all digits, so the user may edit it.
        versionEditable = !NumberUtils.isDigits(policy.getVersion());

        // The three item values are the same strings that onTrafficSettingsChange and onShowConfig
        // translate to and from the browser and socket flags. The empty setting stands for neither
        // flag.
        webContentFilterTrafficFilterSetting = "";
        webContentFilterTrafficFilterSettings = new ArrayList<>();
        webContentFilterTrafficFilterSettings.add(new SelectItem("webkit_filter",
                Utilities.getLocalizedMessage("config_macos_editConfiguration_webcontentfilter_filterBrowsers")));
        webContentFilterTrafficFilterSettings.add(new SelectItem("socket_filter",
                Utilities.getLocalizedMessage("config_macos_editConfiguration_webcontentfilter_filterSockets")));
        webContentFilterTrafficFilterSettings.add(new SelectItem("webkit_and_socket_filter",
                Utilities.getLocalizedMessage("config_macos_editConfiguration_webcontentfilter_browser_and_socket")));
    }

    /**
     * Builds the payload types offered for this policy type. Each certificate list starts with a
     * blank item, so a select menu bound to it offers an empty choice first.
     */
    private void initSelectItems(MacOsPolicyType type) {
        selectableConfigGeneral = MacOsPolicyUtils.getSelectableConfigGeneral(type);
        policyClientCertificates = new ArrayList<>();
        policyClientCertificates.add(new SelectItem("", ""));
        policyRootCertificates = new ArrayList<>();
        policyRootCertificates.add(new SelectItem("", ""));
    }

    /**
     * Returns a navigation outcome. An empty string keeps the user on the current view with the
     * messages shown, and a path with faces-redirect moves to the list or start page. The steps
     * run in this order: check, name, customers, version, encrypted file, certificate expiry and
     * per-app VPN data, then persisting.
     */
    public String onSave() {
        LOGGER.debug("save()");

        // checkSave runs first. When it returns false the page stays, and nothing on the policy
        // has changed yet.
        if (!checkSave(false)) {
            return "";
        }

        // The name comes from tmpPolicyName, which the edit path sets from the stored name. A
        // blank value puts the standard required message on the name input, and nothing is saved.
        if (StringUtils.isBlank(tmpPolicyName)) {
            Utilities.addErrorToComponent("macOsPolicyForm:macOsPolicyName", "javax.faces.component.UIInput.REQUIRED",
                    "javax.faces.component.UIInput.REQUIRED", FacesMessage.SEVERITY_ERROR);
            return "";
        }
        policy.setName(tmpPolicyName);

        // In an MTA account the assigned customers are rebuilt on each save. The list is cleared,
        // the current customer goes in first, and addAssignedCustomers adds the rest, including
        // those collected from task bundles in init.
        if (sessionInformation.isMtaWorkingInMtaAccount()) {
            LOGGER.debug("adding assigned customers to object");
            // add the currently selected customer to the assigned customers list
            policy.getAssignedCustomers().clear();
            policy.getAssignedCustomers().add(sessionInformation.getCurrentCustomer());

            // add the other customers
            addAssignedCustomers(automaticallyAssignedCustomerIds, policy, customers);
        }

        // increase version number
        if (policy.getManagedObjectId() != null) {
            // Only a policy that has a managed object id gets the next version. The version is
            // raised before the display name and the file are built, so both carry the new
            // version.
            policy.setVersion(ManagedObjectUtils.getNextManagedObjectVersion(policy));
        }

        // convert to mobileconfig
        if (mobileConfig != null && !mobileConfig.isEmpty()) {
            mobileConfig.setDescription(policy.getDescription());
            // Example: name "Office" with version "4" gives the display name "Office (4)".
            mobileConfig.setPayloadDisplayName(policy.getName() + " (" + policy.getVersion() + ")");

            // The key is derived for the policy's own customer, as in loadMobileConfig.
            byte[] encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(policy.getCustomer().getCustomerId());
            try {
                // The property list is encoded as UTF-8. MdmFileUtilities turns the bytes into a
                // file named after the policy, with the configuration profile MIME type, the
                // customer key and the central-backend flag.
                byte[] policyData = mobileConfig.toPlist().getBytes(StandardCharsets.UTF_8);
                ByteArrayInputStream bis = new ByteArrayInputStream(policyData);
                MdmFile mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, policy.getName() + ".mobileconfig",
                        "application/x-apple-aspen-config", encryptionKey, systemProperties.isCentralBackend());

                // The new file reference replaces the earlier one on the policy. It reaches the
                // database only through the save call below.
                policy.setMdmFile(mdmFile);
            } catch (IOException | EncryptionException | NoSuchAlgorithmException e) {
                LOGGER.error(e.getMessage(), e);
                Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                return "";
            } finally {
                // Runs both on success and on the error return, so the key bytes are zeroed before
                // this block is left either way.
                Arrays.fill(encryptionKey, (byte) 0);
            }

            // init certificates expiry dates
            ManagedObjectUtils.initPolicyCertExpiryDates(policy, mobileConfig);

            // init PerAppVpns
            ManagedObjectUtils.initPerAppVpnsMacOs(policy, mobileConfig);

            try {
                // Saves under the logged-in user's name. Each failure type below chooses its own
                // message and outcome.
                macOsPolicyService.save(policy, sessionInformation.getLoggedInUserName());
            } catch (NonUniqueException e) {
                // A policy with this name already exists. The user stays on the page to change it.
                Utilities.addGlobalMessageToContext("config_macos_policy_name_alreadyExists", FacesMessage.SEVERITY_ERROR);
                return "";
            } catch (ConcurrentModificationException cme) {
                // Another user changed the policy in the meantime. The stored state is reloaded
                // into policy and mobileConfig, which drops this view's edits, and the page stays
                // with a could-not-save message.
                LOGGER.warn(String.format("%s: %s", "could not save macos policy \"" + policy + "\"", cme.getMessage()));
                LOGGER.debug("Stacktrace of caught error", cme);

                // reload the current state of the object
                try {
                    // Reloaded without the two load flags that init passes. loadMobileConfig then
                    // rebuilds mobileConfig from the reloaded file.
                    policy = macOsPolicyService.getByManagedObjectIdAndCustomerIdInAssignedCustomers(
                            policy.getManagedObjectId(), false, false);
                    loadMobileConfig();
                } catch (ObjectNotFoundException e) {
                    // object might be deleted by another user in parallel
                    LOGGER.info(String.format("%s: %s", "macos policy is deleted " + policy, e.getMessage()));
                    LOGGER.debug("Stacktrace of caught error", e);
                    Utilities.addGlobalMessageToContext("could_not_find", FacesMessage.SEVERITY_ERROR);
                    // A policy deleted in parallel sends the user to the start page instead of the
                    // list.
                    return "/content/index.xhtml?faces-redirect=true";
                } catch (PersistenceOperationException | NonUniqueException e) {
                    LOGGER.error("could not find macos policy with id " + policy.getManagedObjectId() + " - database error", e);
                    Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                    return "/content/index.xhtml?faces-redirect=true";
                }

                Utilities.addGlobalMessageToContext("could_not_save", FacesMessage.SEVERITY_ERROR);
                return "";
            } catch (PersistenceOperationException | NoSuchAlgorithmException e) {
                // Database and key-algorithm failures lead to the start page with a general error.
                LOGGER.error("could not save macos policy with id " + policy.getManagedObjectId() + " - database error", e);
                Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                return "/content/index.xhtml?faces-redirect=true";
            }

            // The success message is added before the redirect, and the list page shows it.
            Utilities.addGlobalMessageToContext("general_modifications_saved", FacesMessage.SEVERITY_INFO);
            return "/content/profiles/macos/listPolicies.xhtml?faces-redirect=true";
        } else {
            LOGGER.info("could not save macos policy, because it is empty");
            Utilities.addGlobalMessageToContext("config_macos_policy_is_empty", FacesMessage.SEVERITY_ERROR);
            return "";
        }
    }

    /**
     * Turns the selected traffic setting into the two flags on the web content filter being
     * edited, so webContentFilterPayload must be set. Example: "socket_filter" gives browsers
     * false and sockets true, and "webkit_and_socket_filter" sets both. Any other value, including
     * the empty setting, clears both flags.
     */
    public void onTrafficSettingsChange(){
        if(webContentFilterTrafficFilterSetting.equals("webkit_filter")){
            webContentFilterPayload.getTmpWebContentFilter().setFilterBrowsers(true);
            webContentFilterPayload.getTmpWebContentFilter().setFilterSockets(false);
        }else if(webContentFilterTrafficFilterSetting.equals("socket_filter")){
            webContentFilterPayload.getTmpWebContentFilter().setFilterBrowsers(false);
            webContentFilterPayload.getTmpWebContentFilter().setFilterSockets(true);
        }else if(webContentFilterTrafficFilterSetting.equals("webkit_and_socket_filter")){
            webContentFilterPayload.getTmpWebContentFilter().setFilterBrowsers(true);
            webContentFilterPayload.getTmpWebContentFilter().setFilterSockets(true);
        }else{
            webContentFilterPayload.getTmpWebContentFilter().setFilterBrowsers(false);
            webContentFilterPayload.getTmpWebContentFilter().setFilterSockets(false);
        }
    }

    /**
     * Opens the payload type chooser. configOption is cleared so no earlier pick stays selected.
     * Every item value must be the name of a MacOsPolicyConfigType constant, because valueOf
     * throws IllegalArgumentException for any other string.
     */
    public void onAddNewConfig() {
        LOGGER.debug("onAddNewConfig()");

        configOption = null;
        // a payload the policy holds once is edited from the overview: its cancel handler would remove the stored one
        selectableConfigGeneral.forEach(item -> item.setDisabled(mobileConfig.holdsSinglePayload(
                MacOsPolicyConfigType.valueOf((String) item.getValue()).getPayloadType())));
        // The chooser page depends on whether the policy is a device or a user policy.
        setCurrentPageToPayloadConfiguration();
    }

    /**
     * Creates the helper for the type picked in the chooser around a new, empty payload object and
     * the shared mobileConfig, then switches currentPage to that type's form. modifyPayload false
     * marks the form as adding. The cancel handlers use that flag to decide whether to take the
     * payload out of mobileConfig again.
     */
    public void onSelectConfig() {
        LOGGER.debug("onSelectConfig()");

        if (StringUtils.isNotEmpty(configOption)) {
            // configOption holds a constant name taken from selectableConfigGeneral. An unknown
            // name would throw IllegalArgumentException here.
            configType = MacOsPolicyConfigType.valueOf(configOption);
            modifyPayload = false;

            // Each case sets up its helper in its own way. Most call initDefault or init,
            // restrictions get default values from MacOsPolicyUtils, and the global proxy and
            // Google account helpers get neither.
            switch (configType) {
                case calDAV:
                    calDavPayload = new CalDavPayload(mobileConfig, new MacOsCalDAV());
                    calDavPayload.initDefault();
                    currentPage = "/content/profiles/macos/configs/calDav.xhtml";
                    break;
                case cardDAV:
                    cardDavPayload = new CardDavPayload(mobileConfig, new MacOsCardDAV());
                    cardDavPayload.initDefault();
                    currentPage = "/content/profiles/macos/configs/cardDav.xhtml";
                    break;
                case easAccount:
                    easAccountPayload = new EasAccountPayload(mobileConfig, new MacOsEasAccount());
                    easAccountPayload.initDefault();
                    currentPage = "/content/profiles/macos/configs/eas.xhtml";
                    break;
                case imap:
                    imapPayload = new ImapPayload(mobileConfig, new MacOsIMAP());
                    imapPayload.initDefault();
                    currentPage = "/content/profiles/macos/configs/imap.xhtml";
                    break;
                case managedDomains:
                    // The helper is built from mobileConfig alone, with no payload object of its
                    // own, as the global proxy and password policy helpers are. The SCEP helper
                    // also gets the client certificate list.
                    managedDomainsPayload = new ManagedDomainsPayload(mobileConfig);
                    managedDomainsPayload.init();
                    currentPage = "/content/profiles/macos/configs/managedDomains.xhtml";
                    break;
                case globalProxy:
                    globalProxyPayload = new GlobalProxyPayload(mobileConfig);
                    currentPage = "/content/profiles/macos/configs/globalProxy.xhtml";
                    break;
                case passwordPolicy:
                    passwordPolicyPayload = new PasswordPolicyPayload(mobileConfig);
                    passwordPolicyPayload.initDefault();
                    currentPage = "/content/profiles/macos/configs/passwordPolicies.xhtml";
                    break;
                case perAppVpn:
                    // Certificate-based payloads receive the policy's certificate lists. Per-app
                    // VPN, client certificate, SCEP and VPN get the client list, root certificate
                    // gets the root list, and Wi-Fi gets both.
                    perAppVpnPayload = new PerAppVpnPayload(mobileConfig, new MacOsPerAppVpn(), policyClientCertificates);
                    perAppVpnPayload.init();
                    currentPage = "/content/profiles/macos/configs/perappvpn.xhtml";
                    break;
                case pkcs12Certificate:
                    clientCertificatePayload = new ClientCertificatePayload(mobileConfig, new MacOsPkcs12Certificate(),
                            policyClientCertificates);
                    clientCertificatePayload.initDefault();
                    currentPage = "/content/profiles/macos/configs/clientCert.xhtml";
                    break;
                case restrictions:
                    restrictionPayload = new RestrictionPayload(mobileConfig, new MacOsRestrictions());
                    MacOsPolicyUtils.setRestrictionsDefaultValues(restrictionPayload.getTmpRestrictions());
                    currentPage = "/content/profiles/macos/configs/restrictions.xhtml";
                    break;
                case directoryService:
                    directoryServicePayload = new DirectoryServicePayload(mobileConfig, new MacOsDirectoryService());
                    directoryServicePayload.initDefault();
                    currentPage = "/content/profiles/macos/configs/directoryService.xhtml";
                    break;
                case systemPolicyControl:
                    systemPolicyControlPayload = new SystemPolicyControlPayload(mobileConfig, new MacOsSystemPolicyControl());
                    systemPolicyControlPayload.initDefault();
                    currentPage = "/content/profiles/macos/configs/systemPolicyControl.xhtml";
                    break;
                case rootCertificate:
                    rootCertificatePayload = new RootCertificatePayload(mobileConfig, new MacOsRootCertificate(),
                            policyRootCertificates);
                    rootCertificatePayload.initDefault();
                    currentPage = "/content/profiles/macos/configs/rootCert.xhtml";
                    break;
                case scep:
                    scepPayload = new ScepPayload(mobileConfig, policyClientCertificates);
                    scepPayload.init();
                    currentPage = "/content/profiles/macos/configs/scep.xhtml";
                    break;
                case singleSignOn:
                    // The single sign-on helper also receives params, the holder of request
                    // parameters.
                    singleSignOnPayload = new SingleSignOnPayload(mobileConfig, new MacOsSingleSignOn(), params);
                    singleSignOnPayload.init();
                    currentPage = "/content/profiles/macos/configs/singleSignOn.xhtml";
                    break;
                case vpn:
                    vpnPayload = new VpnPayload(mobileConfig, new MacOsVpn(), policyClientCertificates);
                    vpnPayload.init();
                    currentPage = "/content/profiles/macos/configs/vpn.xhtml";
                    break;
                case webClip:
                    webclipPayload = new WebclipPayload(mobileConfig, new MacOsWebclip());
                    webclipPayload.init();
                    currentPage = "/content/profiles/macos/configs/webclip.xhtml";
                    break;
                case webContentFilter:
                    webContentFilterPayload = new WebContentFilterPayload(mobileConfig, new MacOsWebContentFilter());
                    webContentFilterPayload.init();
                    currentPage = "/content/profiles/macos/configs/webContentFilter.xhtml";
                    break;
                case wifi:
                    wifiPayload = new WifiPayload(mobileConfig, new MacOsWifi(), policyRootCertificates,
                            policyClientCertificates);
                    wifiPayload.initDefault();
                    currentPage = "/content/profiles/macos/configs/wifi.xhtml";
                    break;
                case googleAccount:
                    googleAccountPayload = new GoogleAccountPayload(mobileConfig, new MacOsGoogleAccount());
                    currentPage = "/content/profiles/macos/configs/googleAccount.xhtml";
                    break;
                case ldap:
                    ldapPayload = new LdapPayload(mobileConfig, new MacOsLdap());
                    ldapPayload.initDefault();
                    currentPage = "/content/profiles/macos/configs/ldap.xhtml";
                    break;
                // A constant with no case creates no helper and leaves currentPage on the chooser.
                default:
                    // not implemented!
                    break;
            }
        } else {
            // Nothing was picked, so a warning is shown and the chooser stays open.
            Utilities.addGlobalMessageToContext("general_no_configuration_selected", FacesMessage.SEVERITY_WARN);
        }
    }

    /**
     * Leaves the chooser without creating a helper or changing mobileConfig.
     */
    public void onCancelSelectConfig() {
        LOGGER.debug("onCancelSelectConfig(");

        currentPage = "/content/profiles/macos/showPolicy.xhtml";
    }

    /**
     * Opens the form for a payload already in mobileConfig. The request parameters are copied into
     * params first, because the UUID, the type string and the edit flag arrive with this request.
     * modifyPayload true marks the form as editing. Types that can occur several times are found
     * by UUID in their list, and types held once are taken directly from mobileConfig. EAS,
     * per-app VPN, VPN, Wi-Fi, Google account, LDAP, restrictions, directory service and system
     * policy control pass getClone() to their helper, and the others pass the stored entry itself.
     */
    public void onShowConfig() {
        LOGGER.debug("onShowConfig()");

        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());

        modifyPayload = true;

        String uuid = params.getAsStringParam("smc_param_objectId");
        editMode = params.getParamAsBoolean("smc_param_editMode");
        String tmpConfigType = params.getAsStringParam("smc_param_profileConfigType");

        // The type string must be present, because a switch on a null String throws
        // NullPointerException. An unknown type string, or a UUID with no match, leaves
        // currentPage and the helpers unchanged.
        switch (tmpConfigType) {
            case "com.apple.caldav.account":
                for (MacOsCalDAV calDAV : mobileConfig.getCalDAVs()) {
                    if (calDAV.getPayloadUUID().equals(uuid)) {
                        calDavPayload = new CalDavPayload(mobileConfig, calDAV);
                        calDavPayload.prepareEdit();
                        currentPage = "/content/profiles/macos/configs/calDav.xhtml";
                        // This break leaves only the for loop. The break after the loop leaves the
                        // switch.
                        break;
                    }
                }
                break;
            case "com.apple.carddav.account":
                for (MacOsCardDAV cardDAV : mobileConfig.getCardDAVs()) {
                    if (cardDAV.getPayloadUUID().equals(uuid)) {
                        cardDavPayload = new CardDavPayload(mobileConfig, cardDAV);
                        cardDavPayload.prepareEdit();
                        currentPage = "/content/profiles/macos/configs/cardDav.xhtml";
                        break;
                    }
                }
                break;
            case "com.apple.ews.account":
                for (MacOsEasAccount eas : mobileConfig.getEasAccounts()) {
                    if (eas.getPayloadUUID().equals(uuid)) {
                        easAccountPayload = new EasAccountPayload(mobileConfig, eas.getClone());
                        easAccountPayload.prepareEdit();
                        currentPage = "/content/profiles/macos/configs/eas.xhtml";
                        break;
                    }
                }
                break;
            case "com.apple.mail.managed":
                for (MacOsIMAP imap : mobileConfig.getIMAPs()) {
                    if (imap.getPayloadUUID().equals(uuid)) {
                        imapPayload = new ImapPayload(mobileConfig, imap);
                        // IMAP fills its select options before prepareEdit, as Wi-Fi and LDAP do
                        // further down.
                        imapPayload.initSelectables();
                        imapPayload.prepareEdit();
                        currentPage = "/content/profiles/macos/configs/imap.xhtml";
                        break;
                    }
                }
                break;
            case "com.apple.proxy.http.global":
                // Held once per profile, so no UUID is needed. The helper is built from
                // mobileConfig, the same way onSelectConfig builds it.
                globalProxyPayload = new GlobalProxyPayload(mobileConfig);
                currentPage = "/content/profiles/macos/configs/globalProxy.xhtml";
                break;
            case "com.apple.domains":
                managedDomainsPayload = new ManagedDomainsPayload(mobileConfig);
                managedDomainsPayload.init();
                currentPage = "/content/profiles/macos/configs/managedDomains.xhtml";
                break;
            case "com.apple.mobiledevice.passwordpolicy":
                // Unlike in onSelectConfig, initDefault is not called here.
                passwordPolicyPayload = new PasswordPolicyPayload(mobileConfig);
                currentPage = "/content/profiles/macos/configs/passwordPolicies.xhtml";
                break;
            case "com.apple.vpn.managed.applayer":
                for (MacOsPerAppVpn perAppVpn : mobileConfig.getPerAppVpns()) {
                    if (perAppVpn.getPayloadUUID().equals(uuid)) {
                        perAppVpnPayload = new PerAppVpnPayload(mobileConfig, perAppVpn.getClone(), policyClientCertificates);
                        perAppVpnPayload.init();
                        perAppVpnPayload.prepareEdit();
                        currentPage = "/content/profiles/macos/configs/perappvpn.xhtml";
                        break;
                    }
                }
                break;
            case "com.apple.security.pkcs12":
                for (MacOsPkcs12Certificate pkcs12Certificate : mobileConfig.getPkcs12Certificates()) {
                    if (pkcs12Certificate.getPayloadUUID().equals(uuid)) {
                        clientCertificatePayload = new ClientCertificatePayload(mobileConfig, pkcs12Certificate,
                                policyClientCertificates);
                        clientCertificatePayload.prepareEdit();
                        currentPage = "/content/profiles/macos/configs/clientCert.xhtml";
                        break;
                    }
                }
                break;
            case "com.apple.applicationaccess":
                // Restrictions are edited on a clone of the stored object, not through a UUID
                // lookup.
                restrictionPayload = new RestrictionPayload(mobileConfig, mobileConfig.getRestrictions().getClone());
                currentPage = "/content/profiles/macos/configs/restrictions.xhtml";
                break;
            case "com.apple.DirectoryService.managed":
                // The directory service calls initDefault on the edit path too. The system policy
                // control case below calls prepareEdit instead.
                directoryServicePayload = new DirectoryServicePayload(mobileConfig, mobileConfig.getDirectoryService().getClone());
                directoryServicePayload.initDefault();
                currentPage = "/content/profiles/macos/configs/directoryService.xhtml";
                break;
            case "com.apple.systempolicy.control":
                systemPolicyControlPayload = new SystemPolicyControlPayload(mobileConfig,
                        mobileConfig.getSystemPolicyControl().getClone());
                systemPolicyControlPayload.prepareEdit();
                currentPage = "/content/profiles/macos/configs/systemPolicyControl.xhtml";
                break;
            case "com.apple.security.root":
                for (MacOsRootCertificate rootCertificate : mobileConfig.getRootCertificates()) {
                    if (rootCertificate.getPayloadUUID().equals(uuid)) {
                        rootCertificatePayload = new RootCertificatePayload(mobileConfig, rootCertificate,
                                policyRootCertificates);
                        rootCertificatePayload.prepareEdit();
                        currentPage = "/content/profiles/macos/configs/rootCert.xhtml";
                        break;
                    }
                }
                break;
            case "com.apple.security.scep":
                // SCEP is looked up without a UUID and built the same way as when it is added.
                scepPayload = new ScepPayload(mobileConfig, policyClientCertificates);
                scepPayload.init();
                currentPage = "/content/profiles/macos/configs/scep.xhtml";
                break;
            case "com.apple.sso":
                for (MacOsSingleSignOn singleSignOn : mobileConfig.getSingleSignOns()) {
                    if (singleSignOn.getPayloadUUID().equals(uuid)) {
                        // Single sign-on calls init before prepareEdit, as per-app VPN, VPN and
                        // the web content filter do.
                        singleSignOnPayload = new SingleSignOnPayload(mobileConfig, singleSignOn, params);
                        singleSignOnPayload.init();
                        singleSignOnPayload.prepareEdit();
                        currentPage = "/content/profiles/macos/configs/singleSignOn.xhtml";
                        break;
                    }
                }
                break;
            case "com.apple.vpn.managed":
                for (MacOsVpn vpn : mobileConfig.getVpns()) {
                    if (vpn.getPayloadUUID().equals(uuid)) {
                        vpnPayload = new VpnPayload(mobileConfig, vpn.getClone(), policyClientCertificates);
                        vpnPayload.init();
                        vpnPayload.prepareEdit();
                        currentPage = "/content/profiles/macos/configs/vpn.xhtml";
                        break;
                    }
                }
                break;
            case "com.apple.webClip.managed":
                for (MacOsWebclip webclip : mobileConfig.getWebclips()) {
                    if (webclip.getPayloadUUID().equals(uuid)) {
                        // The web clip helper receives the icon as a separate argument and needs
                        // no prepareEdit.
                        webclipPayload = new WebclipPayload(mobileConfig, webclip, webclip.getIcon());
                        currentPage = "/content/profiles/macos/configs/webclip.xhtml";
                        break;
                    }
                }
                break;
            case "com.apple.webcontent-filter":
                for (MacOsWebContentFilter webContentFilter : mobileConfig.getWebContentFilters()) {
                    if (webContentFilter.getPayloadUUID().equals(uuid)) {
                        webContentFilterPayload = new WebContentFilterPayload(mobileConfig, webContentFilter);
                        webContentFilterPayload.init();
                        webContentFilterPayload.prepareEdit();

                        // The two stored flags are mapped back to one of the three setting values,
                        // the reverse of onTrafficSettingsChange. Example: browsers true and
                        // sockets false give "webkit_filter". Both false give the empty setting,
                        // which matches none of the three items.
                        boolean trafficBrowser = webContentFilterPayload.getTmpWebContentFilter().getFilterBrowsers();
                        boolean trafficSocket = webContentFilterPayload.getTmpWebContentFilter().getFilterSockets();

                        if(trafficBrowser && !trafficSocket){
                            webContentFilterTrafficFilterSetting = "webkit_filter";
                        }else if(!trafficBrowser && trafficSocket){
                            webContentFilterTrafficFilterSetting = "socket_filter";
                        }else if(trafficBrowser && trafficSocket){
                            webContentFilterTrafficFilterSetting = "webkit_and_socket_filter";
                        }else{
                            webContentFilterTrafficFilterSetting = "";
                        }
                        currentPage = "/content/profiles/macos/configs/webContentFilter.xhtml";
                    }
                }
                break;
            case "com.apple.wifi.managed":
                for (MacOsWifi wifi : mobileConfig.getWifis()) {
                    if (wifi.getPayloadUUID().equals(uuid)) {
                        wifiPayload = new WifiPayload(mobileConfig, wifi.getClone(), policyRootCertificates,
                                policyClientCertificates);
                        wifiPayload.initSelectables();
                        wifiPayload.prepareEdit();
                        currentPage = "/content/profiles/macos/configs/wifi.xhtml";
                        break;
                    }
                }
                break;
            case "com.apple.google-oauth":
                for (MacOsGoogleAccount googleAccount : mobileConfig.getGoogleAccounts()) {
                    if (googleAccount.getPayloadUUID().equals(uuid)) {
                        // The Google account is edited on a clone with no further setup.
                        googleAccountPayload = new GoogleAccountPayload(mobileConfig, googleAccount.getClone());
                        currentPage = "/content/profiles/macos/configs/googleAccount.xhtml";
                        break;
                    }
                }
                break;
            case "com.apple.ldap.account":
                for (MacOsLdap ldap : mobileConfig.getMacOsLdaps()) {
                    if (ldap.getPayloadUUID().equals(uuid)) {
                        ldapPayload = new LdapPayload(mobileConfig, ldap.getClone());
                        ldapPayload.initSelectables();
                        ldapPayload.prepareEdit();
                        currentPage = "/content/profiles/macos/configs/ldap.xhtml";
                        break;
                    }
                }
                break;
            default:
                // not implemented!
                break;
        }
    }

    /**
     * Decrypts the policy's stored file with a key derived from the policy's customer id, reads it
     * completely, and parses the property list into mobileConfig. init calls it, and so does
     * onSave after a concurrent modification, so policy must already be set. Any exception, a
     * parse failure included, is logged and shown as a general error, then the user is sent to the
     * list, and mobileConfig stays as it was.
     */
    void loadMobileConfig() {
        MdmFileInputStream in = null;
        // Starts as an empty array so the finally block has an array to zero even when key
        // generation throws.
        byte[] decryptionKey = new byte[0];
        try {
            decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(policy.getCustomer().getCustomerId());
            in = new MdmFileInputStream(policy.getCustomer(), policy.getMdmFile(), decryptionKey);

            // read data & create profile object
            byte[] data = IOUtils.toByteArray(in);

            // fromPlist builds the whole profile model, payloads included, from the decrypted
            // bytes.
            mobileConfig = MacOsMobileConfig.fromPlist(data);
            // The description is copied from the policy, matching onSave, which copies it back
            // before writing the file.
            mobileConfig.setDescription(policy.getDescription());
        } catch (Exception e) {
            LOGGER.error("could not load macos policy from file \"" + policy.getMdmFile().getFileName() + "\"", e);
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/profiles/macos/listPolicies.xhtml");
            return;
        } finally {
            // The key is zeroed and the stream closed on every path. in stays null when the
            // exception came before the stream was opened.
            Arrays.fill(decryptionKey, (byte) 0);

            if (in != null) {
                IOUtils.closeQuietly(in);
            }
        }
    }

    /**
     * Cancel handler for forms that have no cancel handler of their own. It sets the listed helper
     * fields to null and leaves mobileConfig unchanged. An edit returns to the overview, and an
     * add returns to the type chooser.
     */
    public void onCancelConfig() {
        LOGGER.debug("onCancelConfig()");

        // empty temporary payload instances
        easAccountPayload = null;
        perAppVpnPayload = null;
        rootCertificatePayload = null;
        singleSignOnPayload = null;
        vpnPayload = null;
        webclipPayload = null;
        webContentFilterPayload = null;
        wifiPayload= null;
        calDavPayload = null;
        cardDavPayload = null;
        imapPayload = null;
        googleAccountPayload = null;
        ldapPayload = null;
        restrictionPayload = null;
        directoryServicePayload = null;
        systemPolicyControlPayload = null;

        if (modifyPayload) {
            currentPage = "/content/profiles/macos/showPolicy.xhtml";
        } else {
            setCurrentPageToPayloadConfiguration();
        }
    }

    /**
     * Removes one payload from mobileConfig by its type string and, for types that can occur
     * several times, by its UUID, both read from the request. Types held once ignore the UUID.
     * currentPage does not change, and the removal reaches the database only through a later
     * onSave.
     */
    public void onDeleteConfig() {
        LOGGER.debug("onDeleteConfig()");

        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());

        String uuid = params.getAsStringParam("smc_param_objectId");
        String tmpConfigType = params.getAsStringParam("smc_param_profileConfigType");

        // A missing type string makes this switch throw NullPointerException, and an unknown one
        // removes nothing.
        switch (tmpConfigType) {
            case "com.apple.caldav.account":
                CalDavPayload.removeCalDAV(mobileConfig, uuid);
                break;
            case "com.apple.carddav.account":
                CardDavPayload.removeCardDAV(mobileConfig, uuid);
                break;
            case "com.apple.ews.account":
                EasAccountPayload.removeEasAccount(mobileConfig, uuid);
                break;
            case "com.apple.mail.managed":
                ImapPayload.removeIMAP(mobileConfig, uuid);
                break;
            case "com.apple.proxy.http.global":
                GlobalProxyPayload.removeGlobalProxy(mobileConfig);
                break;
            case "com.apple.domains":
                ManagedDomainsPayload.removeManagedDomains(mobileConfig);
                break;
            case "com.apple.mobiledevice.passwordpolicy":
                PasswordPolicyPayload.removePasswordPolicy(mobileConfig);
                break;
            case "com.apple.vpn.managed.applayer":
                PerAppVpnPayload.removePerAppVpn(mobileConfig, uuid);
                break;
            case "com.apple.security.pkcs12":
                // The client certificate, root certificate and SCEP removals also receive the
                // certificate select lists.
                ClientCertificatePayload.removeClientCert(mobileConfig, policyClientCertificates,
                        policyRootCertificates, uuid);
                break;
            case "com.apple.applicationaccess":
                RestrictionPayload.removeRestrictions(mobileConfig);
                break;
            case "com.apple.DirectoryService.managed":
                DirectoryServicePayload.removeDirectoryService(mobileConfig);
                break;
            case "com.apple.systempolicy.control":
                SystemPolicyControlPayload.removeSystemPolicyControl(mobileConfig);
                break;
            case "com.apple.security.root":
                RootCertificatePayload.removeRootCert(mobileConfig, policyClientCertificates, policyRootCertificates, uuid);
                break;
            case "com.apple.security.scep":
                ScepPayload.removeScep(mobileConfig, policyClientCertificates);
                break;
            case "com.apple.sso":
                SingleSignOnPayload.removeSingleSignOn(mobileConfig, uuid);
                break;
            case "com.apple.vpn.managed":
                VpnPayload.removeVpn(mobileConfig, uuid);
                break;
            case "com.apple.webClip.managed":
                WebclipPayload.removeWebclip(mobileConfig, uuid);
                break;
            case "com.apple.webcontent-filter":
                WebContentFilterPayload.removeWebContentFilter(mobileConfig, uuid);
                break;
            case "com.apple.wifi.managed":
                WifiPayload.removeWifi(mobileConfig, uuid);
                break;
            case "com.apple.google-oauth":
                GoogleAccountPayload.removeGoogleAccount(mobileConfig, uuid);
                break;
            case "com.apple.ldap.account":
                LdapPayload.removeLdap(mobileConfig, uuid);
                break;
            default:
                // not implemented!
                break;
        }
    }

    /**
     * Example: [("", "")] counts as empty, and so does []. [("", ""), (id, name)] does not.
     * Checking the first value covers the blank entry that initSelectItems adds.
     */
    public boolean isPolicyClientCertificatesEmpty() {
        return policyClientCertificates.isEmpty() || (policyClientCertificates.size() == 1
                && policyClientCertificates.get(0).getValue().toString().isEmpty());
    }

    /**
     * Device policies use the device chooser. Any other type, and a null type, use the user
     * chooser, because equals is called on the constant.
     */
    protected void setCurrentPageToPayloadConfiguration() {
        if (MacOsPolicyType.device.equals(macOsPolicyType)) {
            currentPage = "/content/profiles/macos/configs/generalConfigDevice.xhtml";
        } else {
            currentPage = "/content/profiles/macos/configs/generalConfigUser.xhtml";
        }
    }

    /**
     * Handlers for payloads held once share one pattern: save calls the helper's onSave with no
     * flag, sets the helper to null and returns to the overview.
     */
    public void onSavePasswordPolicies() {
        LOGGER.debug("onSavePasswordPolicies()");

        passwordPolicyPayload.onSave();
        passwordPolicyPayload = null;
        currentPage = "/content/profiles/macos/showPolicy.xhtml";
    }

    /**
     * Cancelling an edit keeps the stored password policy. Cancelling an add removes it from
     * mobileConfig again and returns to the chooser, so the unfinished payload is not kept in the
     * profile.
     */
    public void onCancelPasswordPolicies() {
        LOGGER.debug("onCancelPasswordPolicies()");

        if (modifyPayload) {
            currentPage = "/content/profiles/macos/showPolicy.xhtml";
            passwordPolicyPayload = null;
        } else {
            setCurrentPageToPayloadConfiguration();
            PasswordPolicyPayload.removePasswordPolicy(mobileConfig);
            passwordPolicyPayload = null;
        }
    }

    /**
     * Restrictions follow the same save pattern as the password policy.
     */
    public void onSaveRestrictions() {
        LOGGER.debug("onSaveRestrictions()");

        restrictionPayload.onSave();
        restrictionPayload = null;
        currentPage = "/content/profiles/macos/showPolicy.xhtml";
    }

    /**
     * On an add, RestrictionPayload.removeRestrictions undoes the addition before returning to the
     * chooser.
     */
    public void onCancelRestrictions() {
        LOGGER.debug("onCancelRestrictions()");

        if (modifyPayload) {
            currentPage = "/content/profiles/macos/showPolicy.xhtml";
            restrictionPayload = null;
        } else {
            setCurrentPageToPayloadConfiguration();
            RestrictionPayload.removeRestrictions(mobileConfig);
            restrictionPayload = null;
        }
    }

    /**
     * The directory service uses the same pattern: save, set the helper to null, show the
     * overview.
     */
    public void onSaveDirectoryService() {
        LOGGER.debug("onSaveDirectoryService()");

        directoryServicePayload.onSave();
        directoryServicePayload = null;
        currentPage = "/content/profiles/macos/showPolicy.xhtml";
    }

    /**
     * An added directory service is removed again on cancel, and an edited one is kept.
     */
    public void onCancelDirectoryService() {
        LOGGER.debug("onCancelDirectoryService()");

        if (modifyPayload) {
            currentPage = "/content/profiles/macos/showPolicy.xhtml";
            directoryServicePayload = null;
        } else {
            setCurrentPageToPayloadConfiguration();
            DirectoryServicePayload.removeDirectoryService(mobileConfig);
            directoryServicePayload = null;
        }
    }

    /**
     * The system policy control helper is saved and set to null the same way.
     */
    public void onSaveSystemPolicyControl() {
        LOGGER.debug("onSaveSystemPolicyControl()");

        systemPolicyControlPayload.onSave();
        systemPolicyControlPayload = null;
        currentPage = "/content/profiles/macos/showPolicy.xhtml";
    }

    /**
     * Same cancel pattern, with SystemPolicyControlPayload.removeSystemPolicyControl undoing an
     * add.
     */
    public void onCancelSystemPolicyControl() {
        LOGGER.debug("onCancelDirectoryService()");

        if (modifyPayload) {
            currentPage = "/content/profiles/macos/showPolicy.xhtml";
            systemPolicyControlPayload = null;
        } else {
            setCurrentPageToPayloadConfiguration();
            SystemPolicyControlPayload.removeSystemPolicyControl(mobileConfig);
            systemPolicyControlPayload = null;
        }
    }

    /**
     * Payloads that can occur several times pass modifyPayload to the helper's onSave, so the
     * helper knows whether the form added or edited an entry. The result is not checked here, so
     * the overview always follows.
     */
    public void onSaveEas() {
        LOGGER.debug("onSaveEas()");

        easAccountPayload.onSave(modifyPayload);
        easAccountPayload = null;

        currentPage = "/content/profiles/macos/showPolicy.xhtml";
    }

    /**
     * The Wi-Fi helper's onSave returns a boolean. On false, the helper and the form stay so the
     * user can correct the input.
     */
    public void onSaveWifi() {
        LOGGER.debug("onSaveWifi()");

        if (wifiPayload.onSave(modifyPayload)) {
            wifiPayload = null;
            currentPage = "/content/profiles/macos/showPolicy.xhtml";
        }
    }

    /**
     * As with Wi-Fi, a VPN save that reports false leaves the form open.
     */
    public void onSaveVpn() {
        LOGGER.debug("onSaveVpn()");

        if (vpnPayload.onSave(modifyPayload)) {
            vpnPayload = null;
            currentPage = "/content/profiles/macos/showPolicy.xhtml";
        }
    }

    /**
     * Per-app VPN closes the form only when its onSave reports success.
     */
    public void onSavePerAppVpn() {
        LOGGER.debug("onSavePerAppVpn()");

        if (perAppVpnPayload.onSave(modifyPayload)) {
            perAppVpnPayload = null;
            currentPage = "/content/profiles/macos/showPolicy.xhtml";
        }
    }

    /**
     * Single sign-on always returns to the overview after saving.
     */
    public void onSaveSingleSignOn() {
        LOGGER.debug("onSaveSingleSignOn(");

        singleSignOnPayload.onSave(modifyPayload);
        singleSignOnPayload = null;
        currentPage = "/content/profiles/macos/showPolicy.xhtml";
    }

    /**
     * The web clip save always returns to the overview.
     */
    public void onSaveWebclip() {
        LOGGER.debug("onSaveWebclip()");

        webclipPayload.onSave(modifyPayload);
        webclipPayload = null;
        currentPage = "/content/profiles/macos/showPolicy.xhtml";
    }

    /**
     * The global proxy is held once, and its onSave takes no flag.
     */
    public void onSaveGlobalProxy() {
        LOGGER.debug("onSaveGlobalProxy()");

        globalProxyPayload.onSave();
        globalProxyPayload = null;
        currentPage = "/content/profiles/macos/showPolicy.xhtml";
    }

    /**
     * Cancelling an added global proxy removes it from mobileConfig. Cancelling an edit keeps it.
     */
    public void onCancelGlobalProxy() {
        LOGGER.debug("onCancelGlobalProxy()");

        if (modifyPayload) {
            currentPage = "/content/profiles/macos/showPolicy.xhtml";
            globalProxyPayload = null;
        } else {
            setCurrentPageToPayloadConfiguration();
            GlobalProxyPayload.removeGlobalProxy(mobileConfig);
            globalProxyPayload = null;
        }
    }

    /**
     * Root and client certificate saves close the form only when onSave reports success.
     */
    public void onSaveRootCertificate() {
        LOGGER.debug("onSaveRootCertificate()");

        if (rootCertificatePayload.onSave(modifyPayload)) {
            rootCertificatePayload = null;
            currentPage = "/content/profiles/macos/showPolicy.xhtml";
        }
    }

    public void onSaveClientCertificate() {
        LOGGER.debug("onSaveClientCertificate()");

        if (clientCertificatePayload.onSave(modifyPayload)) {
            clientCertificatePayload = null;
            currentPage = "/content/profiles/macos/showPolicy.xhtml";
        }
    }

    /**
     * CalDAV, CardDAV, IMAP and Google account saves return to the overview whatever onSave does.
     */
    public void onSaveCalDAV() {
        LOGGER.debug("onSaveCalDAV()");

        calDavPayload.onSave(modifyPayload);
        calDavPayload = null;
        currentPage = "/content/profiles/macos/showPolicy.xhtml";
    }

    public void onSaveCardDAV() {
        LOGGER.debug("onSaveCardDAV()");

        cardDavPayload.onSave(modifyPayload);
        cardDavPayload = null;
        currentPage = "/content/profiles/macos/showPolicy.xhtml";
    }

    public void onSaveIMAP() {
        LOGGER.debug("onSaveIMAP()");

        imapPayload.onSave(modifyPayload);
        imapPayload = null;
        currentPage = "/content/profiles/macos/showPolicy.xhtml";
    }

    public void onSaveGoogleAccount() {
        LOGGER.debug("onSaveGoogleAccount()");

        googleAccountPayload.onSave(modifyPayload);
        googleAccountPayload = null;
        currentPage = "/content/profiles/macos/showPolicy.xhtml";
    }

    /**
     * LDAP closes its form only when its onSave reports success.
     */
    public void onSaveLdap() {
        LOGGER.debug("onSaveLdap()");

        if (ldapPayload.onSave(modifyPayload)) {
            ldapPayload = null;
            currentPage = "/content/profiles/macos/showPolicy.xhtml";
        }
    }

    /**
     * SCEP is held once, and its save takes no flag.
     */
    public void onSaveScep() {
        LOGGER.debug("onSaveScep()");

        scepPayload.onSave();
        scepPayload = null;
        currentPage = "/content/profiles/macos/showPolicy.xhtml";
    }

    /**
     * Cancelling an added SCEP payload removes it through removeScep, which also receives the
     * client certificate list.
     */
    public void onCancelScep() {
        LOGGER.debug("onCancelScep()");

        if (modifyPayload) {
            currentPage = "/content/profiles/macos/showPolicy.xhtml";
            scepPayload = null;
        } else {
            setCurrentPageToPayloadConfiguration();
            ScepPayload.removeScep(mobileConfig, policyClientCertificates);
            scepPayload = null;
        }
    }

    /**
     * Managed domains are held once, but their onSave returns a boolean, and only success closes
     * the form.
     */
    public void onSaveManagedDomains() {
        LOGGER.debug("onSaveManagedDomains()");

        if (managedDomainsPayload.onSave()) {
            managedDomainsPayload = null;
            currentPage = "/content/profiles/macos/showPolicy.xhtml";
        }
    }

    /**
     * Cancelling added managed domains removes them again. Cancelling an edit keeps them.
     */
    public void onCancelManagedDomains() {
        LOGGER.debug("onCancelManagedDomains()");

        if (modifyPayload) {
            currentPage = "/content/profiles/macos/showPolicy.xhtml";
            managedDomainsPayload = null;
        } else {
            setCurrentPageToPayloadConfiguration();
            ManagedDomainsPayload.removeManagedDomains(mobileConfig);
            managedDomainsPayload = null;
        }
    }

    /**
     * The traffic setting field is not reset here. onShowConfig sets it again when the next filter
     * is opened.
     */
    public void onSaveWebContentFilter() {
        LOGGER.debug("onSaveWebContentFilter()");

        webContentFilterPayload.onSave(modifyPayload);
        webContentFilterPayload = null;
        currentPage = "/content/profiles/macos/showPolicy.xhtml";
    }

    /**
     * Creates a copy through the service once checkDuplicatePolicy allows it. Every outcome
     * returns the list page as a plain outcome without faces-redirect, so the message added here
     * is shown on that page in the same request. The success message includes the copy's name.
     */
    public String onDuplicatePolicy() {
        LOGGER.debug("onDuplicatePolicy()");

        if (!checkDuplicatePolicy(false)) {
            return "";
        }

        try {
            MacOsPolicy copied = macOsPolicyService.duplicate(policy);
            Utilities.addGlobalMessageToContext("policy_duplicated", new String[] { copied.getName() },
                    FacesMessage.SEVERITY_INFO);
        } catch (NonUniqueException e) {
            // A copy whose name and version already exist is reported with the same message as a
            // duplicate name on save.
            LOGGER.error("Policy could not be saved. A policy with this name and version already exists.");
            Utilities.addGlobalMessageToContext("config_macos_policy_name_alreadyExists", FacesMessage.SEVERITY_ERROR);
        } catch (Exception e) {
            // Any other exception becomes a general error, and only its message is logged.
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            LOGGER.error("could not duplicate " + policy + ": " + e.getMessage());
        }

        return "/content/profiles/macos/listPolicies.xhtml";
    }

    public MacOsMobileConfig getMobileConfig() {
        return mobileConfig;
    }

    public void setMobileConfig(MacOsMobileConfig mobileConfig) {
        this.mobileConfig = mobileConfig;
    }

    public boolean isVersionEditable() {
        return versionEditable;
    }

    public void setVersionEditable(boolean versionEditable) {
        this.versionEditable = versionEditable;
    }

    public List<SelectItem> getSelectableConfigGeneral() {
        return selectableConfigGeneral;
    }

    public void setSelectableConfigGeneral(List<SelectItem> selectableConfigGeneral) {
        this.selectableConfigGeneral = selectableConfigGeneral;
    }

    public PasswordPolicyPayload getPasswordPolicyPayload() {
        return passwordPolicyPayload;
    }

    public void setPasswordPolicyPayload(PasswordPolicyPayload passwordPolicyPayload) {
        this.passwordPolicyPayload = passwordPolicyPayload;
    }

    public List<SelectItem> getPolicyClientCertificates() {
        return policyClientCertificates;
    }

    public void setPolicyClientCertificates(List<SelectItem> policyClientCertificates) {
        this.policyClientCertificates = policyClientCertificates;
    }

    public List<SelectItem> getPolicyRootCertificates() {
        return policyRootCertificates;
    }

    public void setPolicyRootCertificates(List<SelectItem> policyRootCertificates) {
        this.policyRootCertificates = policyRootCertificates;
    }

    public RootCertificatePayload getRootCertificatePayload() {
        return rootCertificatePayload;
    }

    public void setRootCertificatePayload(RootCertificatePayload rootCertificatePayload) {
        this.rootCertificatePayload = rootCertificatePayload;
    }

    public RestrictionPayload getRestrictionPayload() {
        return restrictionPayload;
    }

    public void setRestrictionPayload(RestrictionPayload restrictionPayload) {
        this.restrictionPayload = restrictionPayload;
    }

    public DirectoryServicePayload getDirectoryServicePayload() {
        return directoryServicePayload;
    }

    public void setDirectoryServicePayload(DirectoryServicePayload directoryServicePayload) {
        this.directoryServicePayload = directoryServicePayload;
    }

    public SystemPolicyControlPayload getSystemPolicyControlPayload() {
        return systemPolicyControlPayload;
    }

    public void setSystemPolicyControlPayload(SystemPolicyControlPayload systemPolicyControlPayload) {
        this.systemPolicyControlPayload = systemPolicyControlPayload;
    }

    public EasAccountPayload getEasAccountPayload() {
        return easAccountPayload;
    }

    public void setEasAccountPayload(EasAccountPayload easAccountPayload) {
        this.easAccountPayload = easAccountPayload;
    }

    public WifiPayload getWifiPayload() {
        return wifiPayload;
    }

    public void setWifiPayload(WifiPayload wifiPayload) {
        this.wifiPayload = wifiPayload;
    }

    public VpnPayload getVpnPayload() {
        return vpnPayload;
    }

    public void setVpnPayload(VpnPayload vpnPayload) {
        this.vpnPayload = vpnPayload;
    }

    public PerAppVpnPayload getPerAppVpnPayload() {
        return perAppVpnPayload;
    }

    public void setPerAppVpnPayload(PerAppVpnPayload perAppVpnPayload) {
        this.perAppVpnPayload = perAppVpnPayload;
    }

    public SingleSignOnPayload getSingleSignOnPayload() {
        return singleSignOnPayload;
    }

    public void setSingleSignOnPayload(SingleSignOnPayload singleSignOnPayload) {
        this.singleSignOnPayload = singleSignOnPayload;
    }

    public List<SelectItem> getSelectableAppsMacOs() {
        return selectableAppsMacOs;
    }

    public void setSelectableAppsMacOs(List<SelectItem> selectableAppsMacOs) {
        this.selectableAppsMacOs = selectableAppsMacOs;
    }

    public WebclipPayload getWebclipPayload() {
        return webclipPayload;
    }

    public void setWebclipPayload(WebclipPayload webclipPayload) {
        this.webclipPayload = webclipPayload;
    }

    public ClientCertificatePayload getClientCertificatePayload() {
        return clientCertificatePayload;
    }

    public void setClientCertificatePayload(ClientCertificatePayload clientCertificatePayload) {
        this.clientCertificatePayload = clientCertificatePayload;
    }

    public GlobalProxyPayload getGlobalProxyPayload() {
        return globalProxyPayload;
    }

    public void setGlobalProxyPayload(GlobalProxyPayload globalProxyPayload) {
        this.globalProxyPayload = globalProxyPayload;
    }

    public CalDavPayload getCalDavPayload() {
        return calDavPayload;
    }

    public void setCalDavPayload(CalDavPayload calDavPayload) {
        this.calDavPayload = calDavPayload;
    }

    public CardDavPayload getCardDavPayload() {
        return cardDavPayload;
    }

    public void setCardDavPayload(CardDavPayload cardDavPayload) {
        this.cardDavPayload = cardDavPayload;
    }

    public ImapPayload getImapPayload() {
        return imapPayload;
    }

    public void setImapPayload(ImapPayload imapPayload) {
        this.imapPayload = imapPayload;
    }

    public GoogleAccountPayload getGoogleAccountPayload() {
        return googleAccountPayload;
    }

    public void setGoogleAccountPayload(GoogleAccountPayload googleAccountPayload) {
        this.googleAccountPayload = googleAccountPayload;
    }

    public ScepPayload getScepPayload() {
        return scepPayload;
    }

    public void setScepPayload(ScepPayload scepPayload) {
        this.scepPayload = scepPayload;
    }

    public ManagedDomainsPayload getManagedDomainsPayload() {
        return managedDomainsPayload;
    }

    public void setManagedDomainsPayload(ManagedDomainsPayload managedDomainsPayload) {
        this.managedDomainsPayload = managedDomainsPayload;
    }

    /**
     * The percentage that the upload listener reports for the current policy. An
     * ExecutionException from the listener reaches the caller.
     */
    public int getS3UploadProgress() throws ExecutionException {
        return uploadProgessEventListener.getCurrentUploadProgessInPercent(policy);
    }

    public WebContentFilterPayload getWebContentFilterPayload() {
        return webContentFilterPayload;
    }

    public void setWebContentFilterPayload(WebContentFilterPayload webContentFilterPayload) {
        this.webContentFilterPayload = webContentFilterPayload;
    }

    public LdapPayload getLdapPayload() {
        return ldapPayload;
    }

    public void setLdapPayload(LdapPayload ldapPayload) {
        this.ldapPayload = ldapPayload;
    }

    public List<SelectItem> getWebContentFilterTrafficFilterSettings() {
        return webContentFilterTrafficFilterSettings;
    }

    public void setWebContentFilterTrafficFilterSettings(List<SelectItem> webContentFilterTrafficFilterSettings) {
        this.webContentFilterTrafficFilterSettings = webContentFilterTrafficFilterSettings;
    }

    public String getWebContentFilterTrafficFilterSetting() {
        return webContentFilterTrafficFilterSetting;
    }

    public void setWebContentFilterTrafficFilterSetting(String webContentFilterTrafficFilterSetting) {
        this.webContentFilterTrafficFilterSetting = webContentFilterTrafficFilterSetting;
    }


    protected boolean showConfiguration;
    protected boolean editConfiguration;
    /**
     * The profile model being edited. Payload helpers change it in memory, and only onSave writes
     * it into the policy's file. init and the reload after a concurrent modification replace it.
     */
    protected MacOsMobileConfig mobileConfig;
    /**
     * Set in init from the format of the version string.
     */
    protected boolean versionEditable;

    /**
     * True only when init ran the create path. It is passed to initCustomersForMta.
     */
    protected boolean createNewParam;

    List<SelectItem> selectableAppsMacOs;
    protected Map<String, String> mapIdentifierToName = new HashMap<>();

    /**
     * Payload types offered in the chooser, built per policy type. onAddNewConfig disables those
     * the profile already holds once.
     */
    protected List<SelectItem> selectableConfigGeneral;

    /**
     * Select items for the client certificates in mobileConfig. They are handed to the payload
     * helpers that can refer to a client certificate.
     */
    List<SelectItem> policyClientCertificates;
    /**
     * The root certificate list, handed to the root certificate and Wi-Fi helpers.
     */
    List<SelectItem> policyRootCertificates;

    // profile configs
    protected PasswordPolicyPayload passwordPolicyPayload;
    /**
     * Each helper field below holds the form state for one payload type while its form is open.
     * onSelectConfig or onShowConfig sets it, and the save and cancel handlers above set it back
     * to null.
     */
    protected RestrictionPayload restrictionPayload;
    protected DirectoryServicePayload directoryServicePayload;
    protected SystemPolicyControlPayload systemPolicyControlPayload;
    protected EasAccountPayload easAccountPayload;
    protected WifiPayload wifiPayload;
    protected VpnPayload vpnPayload;
    protected PerAppVpnPayload perAppVpnPayload;
    protected SingleSignOnPayload singleSignOnPayload;
    protected WebclipPayload webclipPayload;
    protected GlobalProxyPayload globalProxyPayload;
    protected RootCertificatePayload rootCertificatePayload;
    protected ClientCertificatePayload clientCertificatePayload;
    protected CalDavPayload calDavPayload;
    protected CardDavPayload cardDavPayload;
    protected ImapPayload imapPayload;
    protected GoogleAccountPayload googleAccountPayload;
    protected ScepPayload scepPayload;
    protected ManagedDomainsPayload managedDomainsPayload;
    /**
     * onTrafficSettingsChange also reads and changes this helper while its form is open.
     */
    protected WebContentFilterPayload webContentFilterPayload;
    // a list of various settings for filtering traffic with the WebContentFilter
    // settings provide information about which types traffic types are filtered (browser / socket / both)
    protected List<SelectItem> webContentFilterTrafficFilterSettings;
    // a specific item of the list 'webContentFilterTrafficFilterSettings'
    protected String webContentFilterTrafficFilterSetting;
    protected LdapPayload ldapPayload;
}
