/*
 * Backs the pages that create, show and edit one Android IoT policy, whose content is an XML
 * profile stored as an encrypted file owned by the policy's customer. On load, init decrypts that
 * file with a customer-specific key, parses it with the Simple XML Persister into an SMCProfile
 * and wraps it in an SmcProfileContainer; each wifi section is decorated with a localized name,
 * description and details for the list view. Editing a section goes through shared wifi form
 * fields: onShowConfig or onSelectConfig fills them, the page edits them, and onSaveWifi turns
 * them back into a section in the container. onSave then rebuilds the profile from the container,
 * serializes and encrypts it into a new file, and persists the policy. Sub-pages are switched by
 * changing currentPage, and each check method both answers the UI and, when called from an action,
 * rejects the request.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.androidiot;

import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject_;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidiotpolicy.AndroidIotPolicy;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.s3.S3UploadProgessEventListener;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.androidsmc.AndroidProfileConfigType;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.ProfileSectionExtended;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.SmcProfileContainer;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.session.service.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.androidiotpolicy.AndroidIotPolicyService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.enterprise.event.Event;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * View-scoped, so the container, wifi fields and currentPage survive across the postbacks of one
 * view; leaving the view with a redirect drops any unsaved edits.
 */
@Named("androidIotPolicyModelManager")
@ViewScoped
public class AndroidIotPolicyModelManager implements Serializable {

    private static final long serialVersionUID = -1975629322925056876L;

    private static final Logger LOGGER = Logger.getLogger(AndroidIotPolicyModelManager.class);

    /**
     * Meta parameter key under which onSave writes the policy version into the profile.
     */
    private static final String SMCPOLICY_PARAM_VERSION = "version";
    /**
     * Meta parameter key under which onSave writes the policy description into the profile.
     */
    private static final String SMCPOLICY_PARAM_DESCRIPTION = "description";

    // hard coded format version of the written policy file
    private static final String FORMAT_VERSION = "1";

    /**
     * Content type handed to MdmFileUtilities when onSave builds the policy file.
     */
    public static final String MIMETYPE_SMCPOLICY = "application/xml";

    /**
     * Select value meaning "no certificate chosen"; onSaveWifi writes no certificate parameter
     * when a certificate field holds exactly this string.
     */
    private static final String NO_CERT = " - - - ";

    /**
     * Receives an ErrorEvent in onSave when saving fails because a checksum algorithm is missing;
     * the event carries the same id as the log line.
     */
    @Inject
    protected Event<ErrorEvent> errorEvents;

    @Inject
    protected AndroidIotPolicyService androidIotPolicyService;

    @Inject
    protected SessionInformation sessionInformation;

    @Inject
    protected SystemProperties systemProperties;

    @Inject
    protected MdmSystemConfiguration mdmSystemConfiguration;

    @Inject
    protected SessionParams params;

    @Inject
    protected CustomerService customerService;

    @Inject
    protected S3UploadProgessEventListener uploadProgessEventListener;

    /**
     * Null after init on both paths: the create path clears it, and the load path never sets it.
     * onSave takes it from the container and fills it just before serializing.
     */
    protected SMCProfile smcProfile;
    /**
     * Working copy of the policy's sections; every section add, replace or delete goes here, and
     * onSave writes only what this container holds.
     */
    protected SmcProfileContainer smcProfileContainer;
    /**
     * Section being edited on the wifi page. A non-null value makes onSaveWifi keep its uuid
     * (replace); null makes onSaveWifi create a section with a new uuid (add).
     */
    protected ProfileSectionExtended tmpProfileSectionExtended;

    protected String sectionType;
    /**
     * The persisted entity being shown or edited; its customer supplies the encryption key, and
     * its assigned customers are rewritten by onSave for MTA users.
     */
    protected AndroidIotPolicy policy;

    /**
     * Path of the sub-page the outer view includes; actions switch between showPolicy,
     * generalConfig and the wifi page by changing it.
     */
    protected String currentPage;
    /**
     * Raw value chosen in the "add configuration" list; it must be the exact name of an
     * AndroidProfileConfigType constant.
     */
    protected String configOption;
    protected AndroidProfileConfigType configType;
    /**
     * True when an existing section is opened (onShowConfig), false when a new one is being added
     * (onSelectConfig); onCancelConfig uses it to choose the page to return to.
     */
    protected boolean modifyPayload;
    protected boolean editMode;
    protected String oldProfileChecksum;

    /**
     * Filled only when an MTA user works in the MTA account, so onSave, which reads it only in
     * that case, never sees it null there.
     */
    protected List<Customer> customers;
    protected List<SelectItem> selectableCustomers;
    /**
     * Customer ids as strings; onSave compares them with String.valueOf of each customer id, so
     * "5" matches customer id 5.
     */
    protected List<String> selectedCustomerIds;

    protected String wifiSSID;
    protected String wifiPasswordEap;
    protected String wifiAnonymousIdentity;
    protected String wifiCaCertificate;
    protected String wifiClientCertificate;
    protected String wifiPhase2AuthType;
    protected String wifiPrivateKeyForEapTls;
    protected String wifiSecurityType;
    protected String wifiUserIdentityForEap;
    /**
     * Starts as "0", but initWifiDefault sets it to null; onSaveWifi always writes a WEP key id of
     * "0" whatever this holds.
     */
    protected String wifiWepKeyIndex = "0";
    protected String wifiPasswordForEap;
    protected String wifiPassword;
    /**
     * The four show flags drive which wifi form blocks the page renders; onChangeWifiSecurityType
     * and initWifiFromPolicy set them from the security type.
     */
    protected boolean showWifiEap = false;
    protected boolean showWifiCodeForPskAndWep = false;
    protected boolean showWifiPhase2 = false;
    protected boolean showPhase2ForEapPeap = false;
    protected List<SelectItem> wifiCaCertificates;
    protected List<SelectItem> selectableWifiSecurityTypes;
    protected List<SelectItem> selectableWifiPhase2AuthType;
    protected List<SelectItem> selectableWifiPhase2EapPeapAuthType;

    /**
     * The six security type values are stored as the "security" parameter of a wifi section and
     * used as select values; the EAP ones all contain "eap", which onChangeWifiSecurityType relies
     * on.
     */
    protected static final String WIFI_SECURITY_TYP_NONE = "none";
    protected static final String WIFI_SECURITY_TYP_WEP = "wep";
    protected static final String WIFI_SECURITY_TYP_PSK = "psk";
    protected static final String WIFI_SECURITY_TYP_EAP_PEAP = "eap-peap";
    protected static final String WIFI_SECURITY_TYP_EAP_TLS = "eap-tls";
    protected static final String WIFI_SECURITY_TYP_EAP_TTLS = "eap-ttls";

    /**
     * Runs once per view and picks one of three modes: create when smc_param_createNew is set,
     * otherwise edit or show for the policy id held in the session. Any rights failure, missing id
     * or load error adds an error message, navigates to the policy list and returns early,
     * skipping customer setup and the page default.
     */
    @PostConstruct
    public void init() {
        LOGGER.debug("init()");
        // Read before the mode check but only used in the edit/show branch; in create mode it may
        // be null.
        final Long policyId = this.sessionInformation.getAndroidIotPolicyId();

        // Create mode is taken from the request parameter alone, so a policy id left in the
        // session is ignored here.
        if (this.params.getParamAsBoolean("smc_param_createNew")) {
            if (!SecurityUtilities.hasUserSufficientRights("ANDROID_IOT_PROFILE_CREATE", true)) {
                LOGGER.error(
                        ("user has insufficient rights. could not start android iot policy creation mode."));
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/android_iot/listPolicies.xhtml");
                return;
            }

            // A new policy always opens editable, since nothing exists yet to merely show.
            this.editMode = true;
            this.policy = this.androidIotPolicyService.create();
            // A new policy's version starts equal to the file format version; onSave later puts
            // this version into the profile name and meta.
            this.policy.setVersion(FORMAT_VERSION);
            this.policy.setDescription("Dalvavio Mobile Control");

            // The profile is given the new policy's identifier both in the constructor and as its
            // identifier, so the container starts empty but bound to this policy.
            this.smcProfile = new SMCProfile("", this.policy.getAndroidIotPolicyIdentifier());
            this.smcProfile.setIdentifier(this.policy.getAndroidIotPolicyIdentifier());
            this.smcProfile.setIsContainerProfile(false);
            this.smcProfileContainer = new SmcProfileContainer(this.smcProfile);
            // Only the container is kept; onSave fetches the profile back from the container, so
            // leaving this field set would only hold a duplicate reference.
            this.smcProfile = null;
        } else {
            if (policyId == null) {
                LOGGER.error("could not determine which mode is requested, rejecting access.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/android_iot/listPolicies.xhtml");
                return;
            }

            // Edit versus show comes from a request parameter and decides which right is checked
            // next: UPDATE for edit, SHOW for read-only.
            this.editMode = this.params.getParamAsBoolean("smc_param_editMode");

            if (this.editMode
                    && !SecurityUtilities.hasUserSufficientRights("ANDROID_IOT_PROFILE_UPDATE",
                    true)) {
                LOGGER.error("user has insufficient rights. could not start android iot "
                        + "policy edit mode.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/android_iot/listPolicies.xhtml");
                return;
            } else {
                if (!this.editMode
                        && !SecurityUtilities.hasUserSufficientRights("ANDROID_IOT_PROFILE_SHOW",
                        true)) {
                    LOGGER.error(("user has insufficient rights. could not start "
                            + "android iot policy show mode."));
                    Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                            FacesMessage.SEVERITY_ERROR);
                    Utilities.navigateToPage("/content/profiles/android_iot/listPolicies.xhtml");
                    return;
                }
            }

            // Fetches the policy by id limited to policies visible to the current customer, and
            // loads the listed relations eagerly so the page and onSave can read them after this
            // call.
            this.policy = this.androidIotPolicyService.getByManagedObjectIdAndCustomerIdInAssignedCustomers(
                    policyId, true, true,
                    ManagedObject_.assignedCustomers,
                    ManagedObject_.assignedObjects,
                    ManagedObject_.managedObjectProperties);

            MdmFileInputStream in = null;
            // Starts as an empty array so the finally block can always wipe it, even when key
            // generation itself throws.
            byte[] decryptionKey = new byte[0];

            // Any failure in decrypting, reading or parsing, including a non-wifi problem, lands
            // in the single catch below and sends the user back to the list.
            try {
                // The key is derived from the owning customer's id, the same derivation onSave
                // uses, so files written by onSave can be read back here.
                decryptionKey = this.mdmSystemConfiguration
                        .generateCustomerSpecificKey(
                                this.policy.getCustomer().getCustomerId());

                in = new MdmFileInputStream(this.policy.getCustomer(),
                        this.policy.getMdmFile(), decryptionKey);
                // Reads the whole decrypted file into memory before parsing, so the stream can be
                // closed independently of the parser.
                byte[] data = IOUtils.toByteArray(in);

                Serializer serializer = new Persister();
                SMCProfile loadedProfile = serializer.read(SMCProfile.class,
                        new ByteArrayInputStream(data));
                this.smcProfileContainer = new SmcProfileContainer(loadedProfile);

                // Each wifi section gets display text and is added to the container. Because
                // initWifiFromPolicy stores the section and its values in the shared fields, after
                // this loop those fields hold the values of the last wifi section read.
                for (ProfileSection section : loadedProfile.getProfileSections()) {
                    ProfileSectionExtended pse = new ProfileSectionExtended(section);

                    if (pse.getType().equals("wifi")) {
                        // Must run before the label lookup below, which iterates
                        // selectableWifiSecurityTypes.
                        this.initWifiSelectables();
                        this.initWifiFromPolicy(pse);

                        String securityType = "";

                        // Turns the stored security value into a display label. For example
                        // "eap-tls" gives the eapTls message and "psk" gives the label of its
                        // select item; an unknown value leaves the label empty.
                        for (SelectItem item : this.selectableWifiSecurityTypes) {
                            if (item.getValue().equals(this.wifiSecurityType)) {
                                if (item.getValue().equals(WIFI_SECURITY_TYP_EAP_PEAP)) {
                                    securityType = Utilities
                                            .getLocalizedMessage(
                                                    "config_android_editConfiguration_wifi_eapPeap");
                                } else if (item.getValue().equals(WIFI_SECURITY_TYP_EAP_TLS)) {
                                    securityType = Utilities
                                            .getLocalizedMessage(
                                                    "config_android_editConfiguration_wifi_eapTls");
                                } else if (item.getValue().equals(WIFI_SECURITY_TYP_EAP_TTLS)) {
                                    securityType = Utilities
                                            .getLocalizedMessage(
                                                    "config_android_editConfiguration_wifi_eapTtls");
                                } else {
                                    securityType = item.getLabel();
                                }

                                break;
                            }
                        }

                        pse.setSectionName(Utilities
                                .getLocalizedMessage("config_android_editConfiguration_generalWifi"));
                        pse.setDescription(this.wifiSSID);
                        // Details read as the localized "security type" text, a space, then the
                        // label, for example "<security type text> <psk label>".
                        pse.setDetails(Utilities
                                .getLocalizedMessage(
                                        "config_android_editConfiguration_wifi_securityType")
                                + " " + securityType);

                        this.smcProfileContainer.addProfileSectionExtended(pse);
                    }
                }
            } catch (Exception e) {
                LOGGER.error("could not load android iot policy from file \""
                        + this.policy.getMdmFile().getFileName() + "\"", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/android_iot/listPolicies.xhtml");
                return;
            } finally {
                // Wipes the derived key on every exit path, including the early return from the
                // catch block.
                Arrays.fill(decryptionKey, (byte) 0);

                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        LOGGER.warn("could not close input stream ", e);
                    }
                }
            }
        }

        // Reached for both create and load; on the create path the new policy's assigned customers
        // give the initial selection.
        this.initCustomersForMta();

        // Every successful mode starts on the policy overview page.
        this.currentPage = "/content/profiles/android_iot/showPolicy.xhtml";
    }

    /**
     * Only acts when an MTA user works in the MTA account; otherwise the customer lists stay null.
     * It builds the selectable customers from all non-MTA customers and preselects those already
     * assigned to the policy.
     */
    public void initCustomersForMta() {
        if (this.sessionInformation.isMtaWorkingInMtaAccount()) {
            try {
                this.customers = this.customerService.listAllNonMta();
            } catch (PersistenceOperationException e) {
                LOGGER.error("could not load customerList for " + this.sessionInformation
                        .getLoggedInUserName() + " - database error", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);

                this.customers = new ArrayList<>();
            }

            this.selectableCustomers = new ArrayList<>(this.customers.size());
            for (final Customer cust : this.customers) {
                final SelectItem selectItem = new SelectItem(cust.getCustomerId(), cust.getName());
                this.selectableCustomers.add(selectItem);
            }

            this.selectedCustomerIds = new ArrayList<>();
            for (final Customer cust : this.policy.getAssignedCustomers()) {
                this.selectedCustomerIds.add(String.valueOf(cust.getCustomerId()));
            }
        }
    }

    /**
     * Persists the policy: it checks rights, rewrites the customer assignment for MTA users,
     * rebuilds the profile from the container, serializes and encrypts it into a new file, then
     * saves. Returns "" to stay on the page on any failure, or a redirect to the list on success.
     */
    public String onSave() {
        LOGGER.debug("onSave()");

        // Passing false makes checkSave reject the request itself when the user may not save.
        if (!this.checkSave(false)) {
            return "";
        }

        if (this.sessionInformation.isMtaWorkingInMtaAccount()) {
            LOGGER.debug("adding assigned customers to object");

            // The assignment is rebuilt from scratch: the current customer first, then every
            // listed customer whose id was selected. For example, customers 3, 5 and 9 with
            // selection ["5","9"] give the current customer plus 5 and 9.
            this.policy.getAssignedCustomers().clear();

            this.policy.getAssignedCustomers().add(this.sessionInformation.getCurrentCustomer());

            final List<Customer> assignedCustomers
                    = this.customers.stream()
                    .filter(cust -> this.selectedCustomerIds
                            .contains(String.valueOf(cust.getCustomerId())))
                    .collect(Collectors.toList());

            this.policy.getAssignedCustomers().addAll(assignedCustomers);
        }

        this.smcProfile = this.smcProfileContainer.getSmcProfile();

        this.smcProfile.getMeta().addParameter(SMCPOLICY_PARAM_VERSION, this.policy.getVersion());
        this.smcProfile.getMeta()
                .addParameter(SMCPOLICY_PARAM_DESCRIPTION, this.policy.getDescription());

        this.smcProfile.setFormatVersion(FORMAT_VERSION);
        // For example, name "Office" with version "2" gives the profile name "Office (2)".
        this.smcProfile.setName(this.policy.getName() + " (" + this.policy.getVersion() + ")");

        // remove all existing entries
        this.smcProfile.getProfileSections().clear();

        byte[] encryptionKey = null;

        ByteArrayOutputStream out;

        try {
            // Only a policy not yet persisted (no managed object id) gets its identifier set here;
            // a loaded profile keeps the identifier read from its file.
            if (this.policy.getManagedObjectId() == null) {
                this.smcProfile.setIdentifier(this.policy.getAndroidIotPolicyIdentifier());
            }

            // Every section receives a fresh random uuid on each save, so section uuids in the
            // stored file change with every save.
            this.smcProfileContainer.getExtendedProfileSections().stream().forEach(pse -> {
                ProfileSection profileSection = pse.getSection();
                profileSection.setUuid(UUID.randomUUID().toString());
                this.smcProfile.addProfileSection(profileSection);
            }
            );

            Serializer serializer = new Persister();

            out = new ByteArrayOutputStream();
            // Serializes with the same Persister type that init uses for reading, so the written
            // XML round-trips through init.
            serializer.write(this.smcProfile, out);

            ByteArrayInputStream bis = new ByteArrayInputStream(out.toByteArray());
            // The key comes from the customer that owns the policy and is wiped in the finally
            // block below.
            encryptionKey = this.mdmSystemConfiguration
                    .generateCustomerSpecificKey(this.policy.getCustomer().getCustomerId());

            // The file name is the policy name plus ".smcpolicy", e.g. "Office.smcpolicy". The
            // content is encrypted with the owning customer's key.
            MdmFile mdmFile = MdmFileUtilities
                    .getMdmFileFromInputStream(bis,
                            this.policy.getName() + ".smcpolicy",
                            MIMETYPE_SMCPOLICY, encryptionKey,
                            this.systemProperties.isCentralBackend());

            // The policy now references the new encrypted file; nothing is stored until the
            // service save below succeeds.
            this.policy.setMdmFile(mdmFile);

        } catch (final Exception e) {
            LOGGER.error(e.getMessage(), e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
            return "";
        } finally {
            // Runs on success and failure; the key is zeroed before the database save, which no
            // longer needs it.
            if (encryptionKey != null) {
                Arrays.fill(encryptionKey, (byte) 0);
                encryptionKey = null;
            }
        }

        // Each expected failure maps to its own message: a name and version clash, a concurrent
        // change, a database error, or a missing checksum algorithm.
        try {
            this.androidIotPolicyService.save(this.policy,
                    this.sessionInformation.getLoggedInUserName());
        } catch (final NonUniqueException e) {
            LOGGER.error(String.format("%s: %s",
                    "could not save android iot policy \"" + this.policy + "\" - not unique",
                    e.getMessage()));
            Utilities.addGlobalMessageToContext(
                    "config_android_iot_policy_name_version_alreadyExists",
                    "config_android_iot_policy_name_version_alreadyExists",
                    FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (final ConcurrentModificationException cme) {
            LOGGER.warn(String.format("%s: %s",
                    "could not save android iot policy \"" + this.policy + "\"",
                    cme.getMessage()));

            LOGGER.debug("Stacktrace of caught error", cme);

            try {
                this.policy = this.androidIotPolicyService
                        .getByManagedObjectIdAndCustomerIdInAssignedCustomers(
                                this.policy.getManagedObjectId(), false, false);
            } catch (final ObjectNotFoundException e1) {
                LOGGER.error(String.format("%s: %s", "could not find android iot policy with id "
                        + this.policy.getManagedObjectId(), e1.getMessage()));

                LOGGER.debug("Stacktrace of caught error", e1);

                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find",
                        FacesMessage.SEVERITY_ERROR);
            } catch (final PersistenceOperationException | NonUniqueException e1) {
                LOGGER.error("could not load android iot policy with id "
                        + this.policy.getManagedObjectId() + " - database error", e1);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
            }

            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save",
                    FacesMessage.SEVERITY_ERROR);

            return "";
        } catch (final PersistenceOperationException e) {
            LOGGER.error(
                    "could not save android iot policy with id " + this.policy.getManagedObjectId()
                            + " - database error", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (final NoSuchAlgorithmException e) {
            // The random error id appears in both the log line and the fired ErrorEvent, so the
            // two can be matched.
            final String errid = UUID.randomUUID().toString();
            LOGGER.error("[id=" + errid + "] could not save android iot policy with id "
                    + this.policy.getManagedObjectId()
                    + " - required checksum algorithm does not exist");
            this.errorEvents.fire(new ErrorEvent(e, new Date(),
                    this.sessionInformation.getLoggedInCustomerName(),
                    this.sessionInformation.getLoggedInUserName(), null,
                    ErrorEvent.Severity.HIGH,
                    "could not save android iot policy with id " + this.policy.getManagedObjectId()
                            + " - required checksum algorithm does not exist",
                    ErrorEvent.ErrorCategory.OTHER, errid));
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
            return "";
        }

        Utilities.addGlobalMessageToContext("general_modifications_saved",
                "general_modifications_saved", FacesMessage.SEVERITY_INFO);
        return "/content/profiles/android_iot/listPolicies.xhtml?faces-redirect=true";
    }

    /**
     * Allows saving only in edit mode with the right that fits the mode: CREATE when creating,
     * UPDATE otherwise. An MTA user in the MTA account may then save any policy; anyone else only
     * a policy whose customer id equals the current customer id. With methodCallByUi false, a
     * denial also rejects the request.
     */
    public boolean checkSave(final boolean methodCallByUi) {
        boolean status = false;

        if (this.editMode
                && !this.params.getParamAsBoolean("smc_param_createNew")
                && SecurityUtilities.hasUserSufficientRights("ANDROID_IOT_PROFILE_UPDATE")) {
            status = true;
        } else if (this.editMode && this.params.getParamAsBoolean("smc_param_createNew")
                && SecurityUtilities.hasUserSufficientRights("ANDROID_IOT_PROFILE_CREATE")) {
            status = true;
        }

        if (status) {
            // For example, policy customer 7 and current customer 7 keeps status true; current
            // customer 8 turns it false.
            status = this.sessionInformation.isMtaWorkingInMtaAccount() ? true
                    : (this.policy != null && this.policy.getCustomer().getCustomerId()
                            .equals(this.sessionInformation.getCurrentCustomerId()));
        }

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    /**
     * Needs only the CREATE right; unlike checkSave, it does not check which customer owns the
     * policy.
     */
    public boolean checkDuplicatePolicy(final boolean methodCallByUi) {
        final boolean status
                = SecurityUtilities.hasUserSufficientRights("ANDROID_IOT_PROFILE_CREATE");

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    /**
     * Duplicates the currently loaded policy through the service and reports the copy's name. It
     * returns the list page without a redirect whatever the outcome, with a success or error
     * message.
     */
    public String onDuplicatePolicy() {
        LOGGER.debug("onDuplicatePolicy()");

        if (!this.checkDuplicatePolicy(false)) {
            return "";
        }

        try {
            AndroidIotPolicy copied = this.androidIotPolicyService.duplicate(this.policy);

            Utilities.addGlobalMessageToContext("policy_duplicated", "policy_duplicated",
                    new String[]{copied.getName()}, FacesMessage.SEVERITY_INFO);
        } catch (NonUniqueException e) {
            LOGGER.error("could not duplicate " + this.policy + ": " + e.getMessage());
            LOGGER.debug("Stacktrace of caught error", e);
            Utilities.addGlobalMessageToContext(
                    "config_android_iot_policy_name_version_alreadyExists",
                    "config_android_iot_policy_name_version_alreadyExists",
                    FacesMessage.SEVERITY_ERROR);
        } catch (Exception e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
            LOGGER.error("could not duplicate " + this.policy, e);
        }

        return "/content/profiles/android_iot/listPolicies.xhtml";
    }

    /**
     * Opens the page for choosing a configuration type; clearing configOption makes the choice
     * start empty, so onSelectConfig warns unless the user picks one.
     */
    public void onAddNewConfig() {
        LOGGER.debug("onAddNewConfig()");

        this.configOption = null;
        this.editMode = true;
        this.currentPage = "/content/profiles/android_iot/configs/generalConfig.xhtml";
    }

    /**
     * Starts a new section of the chosen type; valueOf throws for any value that is not an exact
     * constant name. Only wifi changes the page, so any other type stays on the general config
     * page with the state reset.
     */
    public void onSelectConfig() {
        LOGGER.debug("onSelectConfig()");

        if (this.configOption != null && !this.configOption.isEmpty()) {
            this.configType = AndroidProfileConfigType.valueOf(this.configOption);

            // Null tmp section and modifyPayload false mark a new section: onSaveWifi will
            // generate a uuid, and onCancelConfig will return to the type selection.
            this.tmpProfileSectionExtended = null;
            this.modifyPayload = false;
            this.editMode = true;

            switch (this.configType) {
                case wifi:
                    this.initWifiSelectables();
                    this.initWifiDefault();
                    this.currentPage = "/content/profiles/android_iot/configs/wifi.xhtml";
                    break;
                default:
                    break;
            }
        } else {
            Utilities.addGlobalMessageToContext("general_no_configuration_selected",
                    "general_no_configuration_selected",
                    FacesMessage.SEVERITY_WARN);
        }
    }

    public void onCancelSelectConfig() {
        LOGGER.debug("onCancelSelectConfig(");
        this.currentPage = "/content/profiles/android_iot/showPolicy.xhtml";
    }

    /**
     * Opens an existing section named by the request parameter smc_param_objectId. Request
     * parameters must be copied into SessionParams first, or the lookups below would read stale
     * values.
     */
    public void onShowConfig() {
        LOGGER.debug("onShowConfig()");

        this.params.copyRequestParameters(FacesContext.getCurrentInstance()
                .getExternalContext().getRequestParameterMap());
        this.modifyPayload = true;
        final String uuid = this.params.getAsStringParam("smc_param_objectId");
        this.editMode = this.params.getParamAsBoolean("smc_param_editMode");
        this.tmpProfileSectionExtended = this.smcProfileContainer
                .getProfileSectionExtended(uuid);

        // The section type must match a constant name, or valueOf throws.
        AndroidProfileConfigType ct
                = AndroidProfileConfigType.valueOf(this.tmpProfileSectionExtended.getType());

        // If pkcs12 there is a special handling
        if (ct.equals(AndroidProfileConfigType.certificate)
                && this.tmpProfileSectionExtended.getParameterValue("type").equals("pkcs12")) {
            ct = AndroidProfileConfigType.pkcs12;
        }

        // Only wifi has an editor here; a pkcs12 or any other type leaves currentPage unchanged.
        switch (ct) {
            case wifi:
                this.initWifiSelectables();
                this.initWifiFromPolicy(this.tmpProfileSectionExtended);
                this.currentPage = "/content/profiles/android_iot/configs/wifi.xhtml";
                break;
            default:
                break;
        }
    }

    /**
     * Removes the section from the container only; the stored file changes once onSave runs.
     */
    public void onDeleteConfig() {
        LOGGER.debug("onDeleteConfig()");

        this.params.copyRequestParameters(FacesContext.getCurrentInstance()
                .getExternalContext().getRequestParameterMap());
        final String uuid = this.params.getAsStringParam("smc_param_objectId");

        this.smcProfileContainer.removeProfileSectionExtended(uuid);
    }

    /**
     * Returns to the list of sections when an existing section was opened, or to the type
     * selection when a new one was being added.
     */
    public void onCancelConfig() {
        LOGGER.debug("onCancelConfig()");

        if (this.modifyPayload) {
            this.currentPage = "/content/profiles/android_iot/showPolicy.xhtml";
        } else {
            this.currentPage = "/content/profiles/android_iot/configs/generalConfig.xhtml";
        }
    }

    /**
     * Redirects to the list without saving, so container changes made in this view are not
     * written.
     */
    public String onCancel() {
        LOGGER.debug("onCancel()");

        return "/content/profiles/android_iot/listPolicies.xhtml?faces-redirect=true";
    }

    /**
     * Assigning requires the TRANSFER right and is refused for an MTA user in the MTA account, the
     * opposite condition from the customer selection shown by initCustomersForMta.
     */
    public boolean checkAssignPolicy(final boolean methodCallByUi) {
        boolean status =
                SecurityUtilities.hasUserSufficientRights("ANDROID_IOT_PROFILE_TRANSFER") &&
                        !this.sessionInformation.isMtaWorkingInMtaAccount();

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    public String onAssignPolicy() {
        LOGGER.debug("onAssignPolicy()");

        if (!this.checkAssignPolicy(false)) {
            return "";
        }

        // Tells the shared assign page which platform's policy it is handling before redirecting
        // there.
        this.sessionInformation.setProfileType(OsPlatform.androidiot);
        return "/content/profiles/android_iot/assignPolicy.xhtml?faces-redirect=true";
    }

    /**
     * Turns the current view editable without reloading; returns "" so the same view re-renders.
     */
    public String onSwitchToEditMode() {
        LOGGER.debug("switchToEditMode()");

        if (!this.checkSwitchToEditMode(false)) {
            return "";
        }

        this.editMode = true;
        return "";
    }

    /**
     * Rebuilds the three select lists on each call, with localized labels. The values stored in
     * sections are the security constants, the phase 2 methods PAP, CHAP, MSCHAP and MSCHAPV2, and
     * for PEAP "none" or MSCHAPV2, where "none" makes onSaveWifi omit phase 2.
     */
    protected void initWifiSelectables() {
        LOGGER.debug("initWifiSelectables()");

        this.selectableWifiSecurityTypes = new ArrayList<>();
        this.selectableWifiSecurityTypes.add(new SelectItem(
                WIFI_SECURITY_TYP_NONE, Utilities.getLocalizedMessage("general_none")));
        this.selectableWifiSecurityTypes.add(new SelectItem(
                WIFI_SECURITY_TYP_WEP,
                Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_wep")));
        this.selectableWifiSecurityTypes.add(new SelectItem(
                WIFI_SECURITY_TYP_PSK,
                Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_psk")));
        this.selectableWifiSecurityTypes.add(new SelectItem(
                WIFI_SECURITY_TYP_EAP_PEAP,
                Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_eapPeap")));
        this.selectableWifiSecurityTypes.add(new SelectItem(
                WIFI_SECURITY_TYP_EAP_TLS,
                Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_eapTls")));
        this.selectableWifiSecurityTypes.add(new SelectItem(
                WIFI_SECURITY_TYP_EAP_TTLS,
                Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_eapTtls")));

        this.selectableWifiPhase2AuthType = new ArrayList<>();
        this.selectableWifiPhase2AuthType.add(
                new SelectItem("PAP",
                        Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_pap")));
        this.selectableWifiPhase2AuthType.add(
                new SelectItem("CHAP",
                        Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_chap")));
        this.selectableWifiPhase2AuthType.add(
                new SelectItem("MSCHAP",
                        Utilities
                                .getLocalizedMessage("config_android_editConfiguration_wifi_mschap")));
        this.selectableWifiPhase2AuthType.add(
                new SelectItem("MSCHAPV2",
                        Utilities
                                .getLocalizedMessage("config_android_editConfiguration_wifi_mschapv2")));

        this.selectableWifiPhase2EapPeapAuthType = new ArrayList<>();
        this.selectableWifiPhase2EapPeapAuthType.add(
                new SelectItem("none",
                        Utilities.getLocalizedMessage("general_none")));
        this.selectableWifiPhase2EapPeapAuthType.add(
                new SelectItem("MSCHAPV2",
                        Utilities
                                .getLocalizedMessage("config_android_editConfiguration_wifi_mschapv2")));
    }

    /**
     * Clears all wifi values and show flags so a new section starts blank and the page shows no
     * type-specific block until a security type is picked.
     */
    protected void initWifiDefault() {
        LOGGER.debug("initWifiDefault()");

        this.wifiSSID = null;
        this.wifiPasswordEap = null;
        this.wifiAnonymousIdentity = null;
        this.wifiCaCertificate = null;
        this.wifiClientCertificate = null;
        this.wifiPhase2AuthType = null;
        this.wifiPrivateKeyForEapTls = null;
        this.wifiSecurityType = null;
        this.wifiUserIdentityForEap = null;
        this.wifiWepKeyIndex = null;
        this.wifiPasswordForEap = null;
        this.wifiPassword = null;
        this.showWifiEap = false;
        this.showWifiCodeForPskAndWep = false;
        this.showWifiPhase2 = false;
        this.showPhase2ForEapPeap = false;
        this.wifiCaCertificates = null;
    }

    /**
     * Copies a section's parameters into the wifi fields and sets the show flags from its security
     * type. A field is written only when its parameter exists, so a missing parameter leaves the
     * field's earlier value in place. wifiSecurityType must be non-null after the security lookup
     * for the comparisons below to run.
     */
    protected void initWifiFromPolicy(final ProfileSectionExtended pse) {
        LOGGER.debug("initWifiFromPolicy()");

        this.tmpProfileSectionExtended = pse;

        if (this.tmpProfileSectionExtended.getParameter("ssid") != null) {
            this.wifiSSID = this.tmpProfileSectionExtended.getParameterValue("ssid");
        }

        if (this.tmpProfileSectionExtended.getParameter("security") != null) {
            this.wifiSecurityType = this.tmpProfileSectionExtended.getParameterValue("security");
        }

        // PSK reads "psk", WEP reads "wepKey1"; both go into wifiPassword and show the single
        // password block.
        if (this.wifiSecurityType.equals(WIFI_SECURITY_TYP_PSK)) {
            if (this.tmpProfileSectionExtended.getParameter("psk") != null) {
                this.wifiPassword = this.tmpProfileSectionExtended.getParameterValue("psk");
            }

            this.showWifiCodeForPskAndWep = true;
        } else if (this.wifiSecurityType.equals(WIFI_SECURITY_TYP_WEP)) {
            if (this.tmpProfileSectionExtended.getParameter("wepKey1") != null) {
                this.wifiPassword = this.tmpProfileSectionExtended.getParameterValue("wepKey1");
            }

            this.showWifiCodeForPskAndWep = true;
        } else if (this.wifiSecurityType.equals(WIFI_SECURITY_TYP_NONE)) {
            // none
        } else {
            // Every remaining type is treated as EAP: the identity and certificate parameters are
            // shared, and the sub-branches add the method-specific fields.
            this.showWifiEap = true;
            this.showWifiPhase2 = false;
            this.showPhase2ForEapPeap = false;

            if (this.tmpProfileSectionExtended.getParameter("userIdentity") != null) {
                this.wifiUserIdentityForEap
                        = this.tmpProfileSectionExtended.getParameterValue("userIdentity");
            }

            if (this.tmpProfileSectionExtended.getParameter("anonymousIdentity") != null) {
                this.wifiAnonymousIdentity
                        = this.tmpProfileSectionExtended.getParameterValue("anonymousIdentity");
            }

            if (this.tmpProfileSectionExtended.getParameter("clientCertification") != null) {
                this.wifiClientCertificate
                        = this.tmpProfileSectionExtended.getParameterValue("clientCertification");
            }

            if (this.tmpProfileSectionExtended.getParameter("caCertificate") != null) {
                this.wifiCaCertificate
                        = this.tmpProfileSectionExtended.getParameterValue("caCertificate");
            }

            // For EAP-TLS the "privateKey" parameter is read into wifiPasswordForEap, the same
            // field onSaveWifi writes back as privateKey.
            if (this.wifiSecurityType.equals(WIFI_SECURITY_TYP_EAP_TLS)) {
                if (this.tmpProfileSectionExtended.getParameter("privateKey") != null) {
                    this.wifiPasswordForEap
                            = this.tmpProfileSectionExtended.getParameterValue("privateKey");
                }
            } else if (this.wifiSecurityType.equals(WIFI_SECURITY_TYP_EAP_TTLS)) {
                // TTLS and PEAP both read "phase2" and "password" but show different phase 2
                // selectors: the full list for TTLS, the none/MSCHAPV2 list for PEAP.
                if (this.tmpProfileSectionExtended.getParameter("phase2") != null) {
                    this.wifiPhase2AuthType
                            = this.tmpProfileSectionExtended.getParameterValue("phase2");
                }

                if (this.tmpProfileSectionExtended.getParameter("password") != null) {
                    this.wifiPasswordForEap
                            = this.tmpProfileSectionExtended.getParameterValue("password");
                }

                this.showWifiPhase2 = true;
            } else if (this.wifiSecurityType.equals(WIFI_SECURITY_TYP_EAP_PEAP)) {
                if (this.tmpProfileSectionExtended.getParameter("phase2") != null) {
                    this.wifiPhase2AuthType
                            = this.tmpProfileSectionExtended.getParameterValue("phase2");
                }

                if (this.tmpProfileSectionExtended.getParameter("password") != null) {
                    this.wifiPasswordForEap

                            = this.tmpProfileSectionExtended.getParameterValue("password");
                }

                this.showPhase2ForEapPeap = true;
            } else {
                if (this.tmpProfileSectionExtended.getParameter("password") != null) {
                    this.wifiPasswordForEap
                            = this.tmpProfileSectionExtended.getParameterValue("password");
                }
            }
        }
    }

    /**
     * Writes the wifi form back into the container as a newly built section, so parameters of a
     * previous security type do not linger; switching from psk to none drops the psk parameter. An
     * edited section keeps its uuid and replaces the old one, while a new section gets a random
     * uuid. It then returns to the overview.
     */
    public void onSaveWifi() {
        LOGGER.debug("onSaveWifi()");

        if (this.tmpProfileSectionExtended != null) {
            this.tmpProfileSectionExtended = new ProfileSectionExtended(
                    new ProfileSection("wifi",
                            FORMAT_VERSION,
                            this.tmpProfileSectionExtended.getUuid(),
                            this.wifiSSID));
        } else {
            this.tmpProfileSectionExtended = new ProfileSectionExtended(
                    new ProfileSection("wifi",
                            FORMAT_VERSION, UUID.randomUUID().toString(), this.wifiSSID));
        }

        this.tmpProfileSectionExtended.addParameter("ssid", this.wifiSSID);
        this.tmpProfileSectionExtended.addParameter("security", this.wifiSecurityType);

        // The parameter names mirror those read by initWifiFromPolicy, so a saved section reopens
        // with the same values; wifiSecurityType must be set before this point.
        if (this.wifiSecurityType.equals(WIFI_SECURITY_TYP_PSK)) {
            this.tmpProfileSectionExtended.addParameter("psk", this.wifiPassword);
        } else if (this.wifiSecurityType.equals(WIFI_SECURITY_TYP_WEP)) {
            // WEP always uses key slot "0" with the key in wepKey1, whatever wifiWepKeyIndex
            // holds.
            this.tmpProfileSectionExtended.addParameter("wepKeyId", "0");
            this.tmpProfileSectionExtended.addParameter("wepKey1", this.wifiPassword);
        } else if (this.wifiSecurityType.equals(WIFI_SECURITY_TYP_NONE)) {
            // n/a
        } else {
            this.tmpProfileSectionExtended.addParameter("userIdentity", this.wifiUserIdentityForEap);
            this.tmpProfileSectionExtended.addParameter("anonymousIdentity",
                    this.wifiAnonymousIdentity);

            // A certificate is written only when one was really chosen: not null, not empty and
            // not the NO_CERT placeholder.
            if (this.wifiClientCertificate != null && !this.wifiClientCertificate.isEmpty()
                    && !this.wifiClientCertificate.equals(NO_CERT)) {
                this.tmpProfileSectionExtended
                        .addParameter("clientCertification", this.wifiClientCertificate);
            }

            if (this.wifiCaCertificate != null && !this.wifiCaCertificate.isEmpty()
                    && !this.wifiCaCertificate.equals(NO_CERT)) {
                this.tmpProfileSectionExtended
                        .addParameter("caCertificate", this.wifiCaCertificate);
            }

            if (this.wifiSecurityType.equals(WIFI_SECURITY_TYP_EAP_TLS)) {
                this.tmpProfileSectionExtended
                        .addParameter("privateKey", this.wifiPasswordForEap);
            } else if (this.wifiSecurityType.equals(WIFI_SECURITY_TYP_EAP_TTLS)) {
                this.tmpProfileSectionExtended.addParameter("phase2", this.wifiPhase2AuthType);
                this.tmpProfileSectionExtended.addParameter("password", this.wifiPasswordForEap);
            } else if (this.wifiSecurityType.equals(WIFI_SECURITY_TYP_EAP_PEAP)) {
                // For PEAP a phase 2 of "none" is left out; wifiPhase2AuthType must be non-null
                // here.
                if (!this.wifiPhase2AuthType.equals("none")) {
                    this.tmpProfileSectionExtended.addParameter("phase2", this.wifiPhase2AuthType);
                }

                this.tmpProfileSectionExtended.addParameter("password", this.wifiPasswordForEap);
            } else {
                this.tmpProfileSectionExtended.addParameter("password", this.wifiPasswordForEap);
            }
        }

        // Same label lookup as in init, so sections saved here and sections loaded from the file
        // show the same details text.
        String securityType = "";

        for (SelectItem item : this.selectableWifiSecurityTypes) {
            if (item.getValue().equals(this.wifiSecurityType)) {
                if (item.getValue().equals(WIFI_SECURITY_TYP_EAP_PEAP)) {
                    securityType = Utilities
                            .getLocalizedMessage("config_android_editConfiguration_wifi_eapPeap");
                } else if (item.getValue().equals(WIFI_SECURITY_TYP_EAP_TLS)) {
                    securityType = Utilities
                            .getLocalizedMessage("config_android_editConfiguration_wifi_eapTls");
                } else if (item.getValue().equals(WIFI_SECURITY_TYP_EAP_TTLS)) {
                    securityType = Utilities
                            .getLocalizedMessage("config_android_editConfiguration_wifi_eapTtls");
                } else {
                    securityType = item.getLabel();
                }

                break;
            }
        }

        this.tmpProfileSectionExtended.setSectionName(Utilities
                .getLocalizedMessage("config_android_editConfiguration_generalWifi"));
        this.tmpProfileSectionExtended.setDescription(this.wifiSSID);
        this.tmpProfileSectionExtended
                .setDetails(
                        Utilities
                                .getLocalizedMessage("config_android_editConfiguration_wifi_securityType")
                        + " " + securityType);

        // Adds or replaces by uuid in the container; clearing tmp afterwards makes the next
        // onSaveWifi without a prior onShowConfig add a new section.
        this.smcProfileContainer.addOrReplaceProfileSectionExtended(this.tmpProfileSectionExtended);

        this.tmpProfileSectionExtended = null;

        this.currentPage = "/content/profiles/android_iot/showPolicy.xhtml";
    }

    /**
     * Resets all four flags, then sets them from substrings of the new value: "eap-ttls" shows EAP
     * and the full phase 2 list, "eap-peap" shows EAP and the PEAP phase 2 list, "eap-tls" shows
     * EAP only, "psk" or "wep" shows the password field, and "none" shows nothing.
     */
    public void onChangeWifiSecurityType(ValueChangeEvent event) {
        LOGGER.debug("onChangeWifiSecurityType()");
        final String newValue = (String) event.getNewValue();

        this.showWifiEap = false;
        this.showWifiCodeForPskAndWep = false;
        this.showWifiPhase2 = false;
        this.showPhase2ForEapPeap = false;

        if (newValue.contains("eap")) {
            this.showWifiEap = true;
            if (newValue.contains("ttls")) {
                this.showWifiPhase2 = true;
            } else if (newValue.contains("eap-peap")) {
                this.showPhase2ForEapPeap = true;
            }
        } else if (!newValue.equals(WIFI_SECURITY_TYP_NONE)) {
            this.showWifiCodeForPskAndWep = true;
        }
    }

    /**
     * Offers the switch only to a user with the UPDATE right who is not already editing and who is
     * either an MTA user in the MTA account or in the customer owning the policy. A denial from an
     * action call also rejects the request.
     */
    public boolean checkSwitchToEditMode(final boolean methodCallByUi) {
        boolean status = SecurityUtilities.hasUserSufficientRights("ANDROID_IOT_PROFILE_UPDATE")
                && !this.editMode && (this.sessionInformation.isMtaWorkingInMtaAccount()
                || (this.policy != null && this.policy.getCustomer().getCustomerId()
                .equals(this.sessionInformation.getCurrentCustomerId())));

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    /**
     * Reports the current upload progress, in percent, for this view's policy, as tracked by the
     * injected listener.
     */
    public int getS3UploadProgress() throws ExecutionException {
        return this.uploadProgessEventListener.getCurrentUploadProgessInPercent(this.policy);
    }

    public SmcProfileContainer getSmcProfileContainer() {
        return this.smcProfileContainer;
    }

    public void setSmcProfileContainer(final SmcProfileContainer smcProfileContainer) {
        this.smcProfileContainer = smcProfileContainer;
    }

    public String getWifiSSID() {
        return this.wifiSSID;
    }

    public void setWifiSSID(final String wifiSSID) {
        this.wifiSSID = wifiSSID;
    }

    public String getWifiPasswordEap() {
        return this.wifiPasswordEap;
    }

    public void setWifiPasswordEap(final String wifiPasswordEap) {
        this.wifiPasswordEap = wifiPasswordEap;
    }

    public String getWifiAnonymousIdentity() {
        return this.wifiAnonymousIdentity;
    }

    public void setWifiAnonymousIdentity(final String wifiAnonymousIdentity) {
        this.wifiAnonymousIdentity = wifiAnonymousIdentity;
    }

    public String getWifiCaCertificate() {
        return this.wifiCaCertificate;
    }

    public void setWifiCaCertificate(final String wifiCaCertificate) {
        this.wifiCaCertificate = wifiCaCertificate;
    }

    public String getWifiClientCertificate() {
        return this.wifiClientCertificate;
    }

    public void setWifiClientCertificate(final String wifiClientCertificate) {
        this.wifiClientCertificate = wifiClientCertificate;
    }

    public String getWifiPhase2AuthType() {
        return this.wifiPhase2AuthType;
    }

    public void setWifiPhase2AuthType(final String wifiPhase2AuthType) {
        this.wifiPhase2AuthType = wifiPhase2AuthType;
    }

    public String getWifiPrivateKeyForEapTls() {
        return this.wifiPrivateKeyForEapTls;
    }

    public void setWifiPrivateKeyForEapTls(final String wifiPrivateKeyForEapTls) {
        this.wifiPrivateKeyForEapTls = wifiPrivateKeyForEapTls;
    }

    public String getWifiSecurityType() {
        return this.wifiSecurityType;
    }

    public void setWifiSecurityType(final String wifiSecurityType) {
        this.wifiSecurityType = wifiSecurityType;
    }

    public String getWifiUserIdentityForEap() {
        return this.wifiUserIdentityForEap;
    }

    public void setWifiUserIdentityForEap(final String wifiUserIdentityForEap) {
        this.wifiUserIdentityForEap = wifiUserIdentityForEap;
    }

    public String getWifiWepKeyIndex() {
        return this.wifiWepKeyIndex;
    }

    public void setWifiWepKeyIndex(final String wifiWepKeyIndex) {
        this.wifiWepKeyIndex = wifiWepKeyIndex;
    }

    public String getWifiPasswordForEap() {
        return this.wifiPasswordForEap;
    }

    public void setWifiPasswordForEap(final String wifiPasswordForEap) {
        this.wifiPasswordForEap = wifiPasswordForEap;
    }

    public String getWifiPassword() {
        return this.wifiPassword;
    }

    public void setWifiPassword(final String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    public List<SelectItem> getWifiCaCertificates() {
        return this.wifiCaCertificates;
    }

    public void setWifiCaCertificates(final List<SelectItem> wifiCaCertificates) {
        this.wifiCaCertificates = wifiCaCertificates;
    }

    public List<SelectItem> getSelectableWifiSecurityTypes() {
        return this.selectableWifiSecurityTypes;
    }

    public void setSelectableWifiSecurityTypes(final List<SelectItem> selectableWifiSecurityTypes) {
        this.selectableWifiSecurityTypes = selectableWifiSecurityTypes;
    }

    public boolean isShowWifiEap() {
        return this.showWifiEap;
    }

    public void setShowWifiEap(final boolean showWifiEap) {
        this.showWifiEap = showWifiEap;
    }

    public boolean isShowWifiCodeForPskAndWep() {
        return this.showWifiCodeForPskAndWep;
    }

    public void setShowWifiCodeForPskAndWep(final boolean showWifiCodeForPskAndWep) {
        this.showWifiCodeForPskAndWep = showWifiCodeForPskAndWep;
    }

    public boolean isShowWifiPhase2() {
        return this.showWifiPhase2;
    }

    public void setShowWifiPhase2(final boolean showWifiPhase2) {
        this.showWifiPhase2 = showWifiPhase2;
    }

    public List<SelectItem> getSelectableWifiPhase2AuthType() {
        return this.selectableWifiPhase2AuthType;
    }

    public void setSelectableWifiPhase2AuthType(final List<SelectItem> selectableWifiPhase2AuthType) {
        this.selectableWifiPhase2AuthType = selectableWifiPhase2AuthType;
    }

    public boolean isShowPhase2ForEapPeap() {
        return this.showPhase2ForEapPeap;
    }

    public void setShowPhase2ForEapPeap(final boolean showPhase2ForEapPeap) {
        this.showPhase2ForEapPeap = showPhase2ForEapPeap;
    }

    public List<SelectItem> getSelectableWifiPhase2EapPeapAuthType() {
        return this.selectableWifiPhase2EapPeapAuthType;
    }

    public void setSelectableWifiPhase2EapPeapAuthType(
            final List<SelectItem> selectableWifiPhase2EapPeapAuthType) {
        this.selectableWifiPhase2EapPeapAuthType = selectableWifiPhase2EapPeapAuthType;
    }

    public String getSectionType() {
        return this.sectionType;
    }

    public void setSectionType(final String sectionType) {
        this.sectionType = sectionType;
    }

    /**
     * Null except during and after onSave, which sets it from the container; the page reads
     * sections through the container instead.
     */
    public SMCProfile getSmcProfile() {
        return this.smcProfile;
    }

    public void setSmcProfile(final SMCProfile smcProfile) {
        this.smcProfile = smcProfile;
    }

    /**
     * After init on the load path this holds the last wifi section read, since initWifiFromPolicy
     * stores each section it processes here.
     */
    public ProfileSectionExtended getTmpProfileSectionExtended() {
        return this.tmpProfileSectionExtended;
    }

    public void setTmpProfileSectionExtended(
            final ProfileSectionExtended tmpProfileSectionExtended) {
        this.tmpProfileSectionExtended = tmpProfileSectionExtended;
    }

    public AndroidIotPolicy getPolicy() {
        return this.policy;
    }

    public void setPolicy(final AndroidIotPolicy policy) {
        this.policy = policy;
    }

    /**
     * The outer page includes whatever path this returns, so changing it switches the visible
     * sub-page without navigation.
     */
    public String getCurrentPage() {
        return this.currentPage;
    }

    public void setCurrentPage(final String currentPage) {
        this.currentPage = currentPage;
    }

    public String getConfigOption() {
        return this.configOption;
    }

    public void setConfigOption(final String configOption) {
        this.configOption = configOption;
    }

    public AndroidProfileConfigType getConfigType() {
        return this.configType;
    }

    public void setConfigType(final AndroidProfileConfigType configType) {
        this.configType = configType;
    }

    public boolean isModifyPayload() {
        return this.modifyPayload;
    }

    public void setModifyPayload(final boolean modifyPayload) {
        this.modifyPayload = modifyPayload;
    }

    public boolean isEditMode() {
        return this.editMode;
    }

    public void setEditMode(final boolean editMode) {
        this.editMode = editMode;
    }

    public List<SelectItem> getSelectableCustomers() {
        return this.selectableCustomers;
    }

    public void setSelectableCustomers(final List<SelectItem> selectableCustomers) {
        this.selectableCustomers = selectableCustomers;
    }

    /**
     * Null unless initCustomersForMta ran for an MTA user in the MTA account; the select binds to
     * it only in that case.
     */
    public List<String> getSelectedCustomerIds() {
        return this.selectedCustomerIds;
    }

    public void setSelectedCustomerIds(final List<String> selectedCustomerIds) {
        this.selectedCustomerIds = selectedCustomerIds;
    }
}
