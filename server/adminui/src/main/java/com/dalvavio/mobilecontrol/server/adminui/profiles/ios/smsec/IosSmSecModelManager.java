/*
 * Backs the JSF view that creates, shows and edits an iOS Mobile Security policy, whose settings
 * live in an AppConfigurationContainerIos serialised to JSON and stored encrypted as the profile's
 * MdmFile. On open, init either builds a default container with a network sub-policy or loads the
 * profile and decrypts its file into the container. Dialog handlers then edit working copies of
 * the network, web filtering and SMS filtering sub-policies and write them back into the shared
 * smSecConfiguration, keeping sections and the matching *Configured flags in step. onSave fills
 * metadata, encrypts the container JSON with a customer-specific key and persists the profile.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.ios.smsec;

import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;
import com.dalvavio.mobilecontrol.server.adminui.profiles.ios.IosProfileBaseBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.s3.S3UploadProgessEventListener;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.IosProfileConfigType;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.AppConfigurationContainer;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.ConfigurationAction;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.Url;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.ios.AppConfigurationContainerIos;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.ios.AppConfigurationIos;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.smsec.CustomSmSecNetworkProperty;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.smsec.SmSecNetwork;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.smsec.SmSecSmsFiltering;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.smsec.SmSecWebfiltering;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.smsec.ios.SmSecConfigurationIos;
import com.dalvavio.mobilecontrol.server.commons.tools.CommonUtilities;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jboss.logging.Logger;

/**
 * View-scoped bean that keeps the decrypted container, the working sub-policy objects and every
 * dialog flag across postbacks of one view; all state is lost when the user leaves the view.
 */
@Named("iosSmSecModelManager")
@ViewScoped
public class IosSmSecModelManager extends IosProfileBaseBean implements Serializable {

    private static final long serialVersionUID = -5586051043327253270L;

    private static final Logger LOGGER = Logger.getLogger(IosSmSecModelManager.class);

    /**
     * Content type given to the encrypted JSON file when encryptPolicy wraps the container in an
     * MdmFile.
     */
    public static final String MIMETYPE_SMCPROFILE_V3 = "application/json";

    /**
     * Client id of the SMS filtering domain input; validation errors are attached to it so they
     * appear next to the field.
     */
    private static final String CMP_DOMAIN_INPUT = "iosProfileFormV3:filterDomainInput";

    /**
     * Accepts lowercase dot-separated labels ending in a top-level part of two or more letters,
     * with single hyphens allowed only between alphanumerics. For example "mail.example.com"
     * matches, while "Example.com" (uppercase), "a--b.com" (double hyphen) and "localhost" (no
     * dot) do not; input is trimmed before matching.
     */
    private static final Pattern DOMAIN_PATTERN = Pattern
            .compile("^([a-z0-9]+(-[a-z0-9]+)*\\.)+[a-z]{2,}$");

    /**
     * Orders SMS filtering domains by plain String.compareTo on their addresses, so "a.net" sorts
     * before "b.com" and uppercase sorts before lowercase.
     */
    private static final Comparator<Url> SMS_FILTERING_DOMAIN_COMPARATOR = (url1, url2) -> url1.getUrl()
            .compareTo(url2.getUrl());


    /**
     * One ProfileSection per configured sub-policy, listed on the profile page; add and delete
     * handlers keep it in step with the *Configured flags.
     */
    protected List<ProfileSection> sections;

    /**
     * Root object that is serialised to JSON and encrypted on save; its SmSec configuration is
     * expected to be the same object as smSecConfiguration once a save handler has run.
     */
    protected AppConfigurationContainerIos appConfigurationContainer;

    protected SmSecConfigurationIos smSecConfiguration;

    /**
     * True while the container holds a network sub-policy; checked again on save against the SmSec
     * licence.
     */
    protected boolean smSecNetworkConfigured;

    /**
     * Working copy of the network sub-policy edited by the network dialog; set to null after it is
     * written back.
     */
    protected SmSecNetwork network;

    protected boolean smsecWebfilteringConfigured;

    /**
     * Three allow, warn and block choices offered by the web filtering dialog, built by
     * initWebfilteringPolicySelectables.
     */
    protected List<SelectItem> smsecWebfilteringSelectableOptions;

    /**
     * Working copy of the web filtering sub-policy; its black and white lists are rebuilt from the
     * two text fields on save.
     */
    protected SmSecWebfiltering smSecWebfiltering;

    /**
     * Textarea content with one URL per line, lines separated by CRLF; converted to and from the
     * Url lists of smSecWebfiltering.
     */
    protected String smsecWebfilteringWhitelist;

    protected String smsecWebfilteringBlacklist;

    protected boolean smsecSmsFilteringConfigured;

    protected SmSecSmsFiltering smSecSmsFiltering;

    /**
     * True when the domain dialog adds a new entry, false when it edits an entry already in the
     * list.
     */
    protected boolean newSmsFilteringDomain;

    /**
     * Url object the domain dialog or delete confirmation acts on; for a new entry it is detached
     * from the list until confirmed.
     */
    protected Url currentSmsFilteringDomain;

    /**
     * Text bound to the domain input; copied into currentSmsFilteringDomain only after validation
     * passes.
     */
    protected String smsFilteringDomain;

    protected boolean smsFilteringDomainDialogVisible;

    protected boolean smsFilteringDeleteDomainConfirmDialogVisible;

    /**
     * True when the stored version is not a plain digit string, see init.
     */
    protected boolean versionEditable;

    /**
     * True when the request asked for a new profile rather than an existing one.
     */
    protected boolean createNewParam;

    // smSec Custom Network Properties //
    protected boolean showEditCustomSmSecNetworkPropertyDialog = false;

    /**
     * Distinguishes add from edit in the custom network property dialog; only an add is checked
     * for duplicates.
     */
    protected boolean addNewCustomSmSecNetworkProperty;

    /**
     * Key and value edited in the custom property dialog; reset to null after a successful apply
     * or cancel.
     */
    protected String tmpSmSecCustomNetworkPropertyKey;

    protected String tmpSmSecCustomNetworkPropertyValue;

    protected boolean showConfirmDialog = false;

    /**
     * Sorted working list of custom network properties; converted back to the configuration's map
     * only when the network sub-policy is saved.
     */
    protected List<CustomSmSecNetworkProperty> customSmSecNetworkProperties;

    @Inject
    private S3UploadProgessEventListener uploadProgessEventListener;

    @Inject
    private SystemProperties systemProperties;

    @Inject
    protected FacesContextService facesContextService;


    @PostConstruct
    public void init() {
        // Each early return below leaves smSecConfiguration null, so the view renders nothing
        // further once a licence, mode or rights check has already redirected away.
        LOGGER.debug("init()");
        userBean.checkSmSecLicense(
                LOGGER,
                "/content/profiles/ios/listProfiles.xhtml",
                "errordescr_server_missing_license_smSec");
        if (!userBean.isSmSecAvailable()) {
            return;
        }

        // Id of the profile picked in the list; null when no existing profile was chosen.
        Long policyId = sessionInformation.getIosProfileId();

        // Lists must exist before initManagerFor* runs, since loadPolicy and decryptPolicy append
        // to them.
        automaticallyAssignedCustomerIds = new ArrayList<>();
        sections = new ArrayList<>();

        createNewParam = params.getParamAsBoolean("smc_param_createNew");

        // smSecConfiguration stays null when the rights check failed or loading or decryption
        // redirected, which is how each branch detects that initialisation must stop.
        if (createNewParam) {
            initManagerForNewEntity();
            if (smSecConfiguration == null) {
                return;
            }
            initCustomSmSecNetworkProperties();
        } else {
            if (policyId == null) {
                logErrorAndRedirect(
                        "/content/profiles/ios/listProfiles.xhtml",
                        "could not determine which mode is requested, rejecting access.");
                return;
            }

            initManagerForExistingEntity(policyId);
            if (smSecConfiguration == null) {
                return;
            }
            initCustomSmSecNetworkProperties();
        }
        // Runs for both modes once a configuration is in place.
        initCustomersForMta(createNewParam);

        currentPage = "/content/profiles/ios/smsec/showSmSecProfile.xhtml";
        // A numeric version such as "1" makes the field read-only, while a value like "1.0", empty
        // or null (NumberUtils.isDigits returns false) leaves it editable; new profiles start at
        // "1", so they are read-only.
        versionEditable = !NumberUtils.isDigits(profile.getVersion());
    }

    @SuppressWarnings("java:S1259")
    public void initCustomSmSecNetworkProperties() {
        LOGGER.debug("initCustomSmSecNetworkProperties()");

        // Starts empty so the view always gets a list, even when the configuration has no custom
        // properties map.
        customSmSecNetworkProperties = new ArrayList<>();

        if (smSecConfiguration.getCustomSmSecNetworkProperties() != null) {
            // Convert Map<String, String> to List<CustomSmSecNetworkProperty>
            customSmSecNetworkProperties = smSecConfiguration.getCustomSmSecNetworkProperties()
                    .entrySet()
                    .stream()
                    .map(entry -> new CustomSmSecNetworkProperty(entry.getKey(), entry.getValue()))
                    .sorted()
                    .collect(Collectors.toList());
        }
    }

    /**
     * Opens the property dialog in add mode with blank fields; the duplicate check in
     * onApplyCustomSmSecNetworkProperty applies only in this mode.
     */
    public void onNewCustomSmSecNetworkProperty() {
        LOGGER.debug("onNewCustomSmSecNetworkProperty()");
        showEditCustomSmSecNetworkPropertyDialog = true;
        addNewCustomSmSecNetworkProperty = true;
        tmpSmSecCustomNetworkPropertyKey = "";
        tmpSmSecCustomNetworkPropertyValue = "";
    }

    public void onCancelEditCustomSmSecNetworkProperty() {
        LOGGER.debug("onCancelEditCustomSmSecNetworkProperty()");
        showEditCustomSmSecNetworkPropertyDialog = false;

        tmpSmSecCustomNetworkPropertyKey = null;
        tmpSmSecCustomNetworkPropertyValue = null;
    }

    /**
     * Opens the dialog in edit mode and copies the first entry whose key matches
     * case-insensitively; if no key matches, the temporary fields keep whatever they held before
     * while the dialog still opens.
     */
    public void onEditCustomSmSecNetworkProperty(String propertyKey) {
        LOGGER.debug("onEditCustomSmSecNetworkProperty()");
        showEditCustomSmSecNetworkPropertyDialog = true;
        addNewCustomSmSecNetworkProperty = false;

        for (CustomSmSecNetworkProperty prop : customSmSecNetworkProperties) {
            if (propertyKey.equalsIgnoreCase(prop.getKey())) {
                tmpSmSecCustomNetworkPropertyKey = prop.getKey();
                tmpSmSecCustomNetworkPropertyValue = prop.getValue();
                return;
            }
        }
    }

    /**
     * Only remembers the key and opens the confirmation dialog; nothing is removed until
     * onDeleteCustomSmSecNetworkPropertyConfirmed runs.
     */
    public void onDeleteCustomSmSecNetworkProperty(String propertyKey) {
        LOGGER.debug("onDeleteCustomSmSecNetworkProperty()");
        tmpSmSecCustomNetworkPropertyKey = propertyKey;
        showConfirmDialog = true;
    }

    public void onDeleteCustomSmSecNetworkPropertyConfirmed() {
        // Removes through List.remove with an object built from the temporary key and value, so
        // the match depends on CustomSmSecNetworkProperty.equals; the change reaches the
        // configuration only when the network sub-policy is saved.
        customSmSecNetworkProperties.remove(
                new CustomSmSecNetworkProperty(
                        tmpSmSecCustomNetworkPropertyKey,
                        tmpSmSecCustomNetworkPropertyValue));
        tmpSmSecCustomNetworkPropertyKey = null;
        facesContextService.addGlobalMessageToContext("new_value_set_please_save", FacesMessage.SEVERITY_INFO);
        showConfirmDialog = false;
    }

    public void onCloseDeleteCustomSmSecNetworkPropertyDialog() {
        showConfirmDialog = false;
    }

    /**
     * Either appends a new property and re-sorts the list, or updates the value of an existing
     * key; the dialog stays open with an error when an add duplicates a list entry.
     */
    public void onApplyCustomSmSecNetworkProperty() {
        LOGGER.debug("onApplyCustomSmSecNetworkProperty()");

        // if add new and prop already exists -> error
        boolean duplicate = customSmSecNetworkProperties.contains(
                new CustomSmSecNetworkProperty(
                        tmpSmSecCustomNetworkPropertyKey,
                        tmpSmSecCustomNetworkPropertyValue)) && addNewCustomSmSecNetworkProperty;

        if (duplicate) {
            facesContextService.addErrorToComponent("iosProfileFormV3:customSmSecNetworkPropertyName", "propertykey_duplicate");
        } else {
            if (addNewCustomSmSecNetworkProperty) {
                customSmSecNetworkProperties
                        .add(new CustomSmSecNetworkProperty(
                                tmpSmSecCustomNetworkPropertyKey,
                                tmpSmSecCustomNetworkPropertyValue));
                // Keeps the list in the same natural order that initCustomSmSecNetworkProperties
                // produces.
                Collections.sort(customSmSecNetworkProperties);
            } else {
                // Edit mode matches keys case-insensitively and changes only the value of the
                // first match; if the key was altered so nothing matches, the list is left
                // unchanged.
                for (CustomSmSecNetworkProperty prop : customSmSecNetworkProperties) {
                    if (tmpSmSecCustomNetworkPropertyKey.equalsIgnoreCase(prop.getKey())) {
                        prop.setValue(tmpSmSecCustomNetworkPropertyValue);
                        break;
                    }
                }
            }

            facesContextService.addGlobalMessageToContext("new_value_set_please_save", FacesMessage.SEVERITY_INFO);
            showEditCustomSmSecNetworkPropertyDialog = false;
            tmpSmSecCustomNetworkPropertyKey = null;
            tmpSmSecCustomNetworkPropertyValue = null;
        }
    }

    /**
     * Saves a copy of the current profile through the service and returns to the list page whether
     * the copy succeeded or failed; an empty outcome keeps the user on the page when
     * checkDuplicateProfile refuses.
     */
    public String onDuplicatePolicy() {
        LOGGER.debug("onDuplicateProfile()");
        if (!checkDuplicateProfile(false)) {
            return "";
        }
        try {
            IosProfile copied = iosProfileService.duplicate(profile);
            Utilities
                    .addGlobalMessageToContext("profile_duplicated", new String[]{copied.getName()},
                            FacesMessage.SEVERITY_INFO);
        } catch (final NonUniqueException e) {
            LOGGER.error(String.format("%s: %s", "could not duplicate " + profile, e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
            Utilities.addGlobalMessageToContext("config_ios_profile_name_alreadyExists", FacesMessage.SEVERITY_ERROR);
        } catch (final Exception e) {
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            LOGGER.error("could not duplicate " + profile, e);
        }
        return "/content/profiles/ios/listProfiles.xhtml";
    }

    /**
     * Starts the add flow: clears any previous type choice and shows the page where the sub-policy
     * type is picked.
     */
    public void onAddNewSmSecConfig() {
        LOGGER.debug("onAddNewSmSecConfig()");

        configOption = null;
        editMode = true;
        currentPage = "/content/profiles/ios/smsec/configs/generalConfig.xhtml";
    }

    /**
     * Opens the dialog page for the chosen sub-policy type with fresh defaults; modifyPayload
     * false marks this as an add, so the matching save handler will also append a section.
     */
    public void onSelectSmSecConfig() {
        LOGGER.debug("onSelectSmSecConfig()");

        if (StringUtils.isNotEmpty(configOption)) {
            // valueOf throws IllegalArgumentException if the option is not an IosProfileConfigType
            // constant name; a valid constant other than the three handled below leaves the page
            // unchanged.
            configType = IosProfileConfigType.valueOf(configOption);

            modifyPayload = false;
            editMode = true;

            switch (configType) {
                case smSecNetworkPolicy:
                    initSmSecNetworkPolicyDefault();
                    // Reloads the custom property list from the stored configuration so edits
                    // abandoned earlier do not carry over.
                    initCustomSmSecNetworkProperties();
                    currentPage = "/content/profiles/ios/smsec/configs/smsecNetworkPolicy.xhtml";
                    break;
                case webfilteringPolicy:
                    initWebfilteringPolicySelectables();
                    initWebfilteringPolicyDefault();
                    currentPage = "/content/profiles/ios/smsec/configs/smsecWebfilteringPolicy.xhtml";
                    break;
                case smSecSmsFilteringPolicy:
                    initSmsFilteringPolicyDefault();
                    currentPage = "/content/profiles/ios/smsec/configs/smsecSmsFilteringPolicy.xhtml";
                    break;
                default:
                    break;
            }
        } else {
            Utilities.addGlobalMessageToContext("general_no_configuration_selected", FacesMessage.SEVERITY_WARN);
        }
    }

    /**
     * A new SmSecNetwork built with true is the same default a new profile starts with.
     */
    protected void initSmSecNetworkPolicyDefault() {
        LOGGER.debug("initSMSecScannerPolicyDefault()");
        network = new SmSecNetwork(true);
    }

    /**
     * Opens an existing sub-policy for viewing or editing, using the type and edit flag passed as
     * request parameters; modifyPayload true tells the save handlers not to add a second section.
     */
    public void onShowSmSecConfig() {
        LOGGER.debug("onShowSmSecConfig()");
        // The create-mode flag and profile type are read before the request map is copied in, then
        // written back by reInitializeSessionParameters, so a profile still being created keeps
        // its mode across this request.
        boolean tmpCreateNew = params.getParamAsBoolean("smc_param_createNew");
        String tmpProfileType = params.getAsStringParam("smc_param_iosProfileType");

        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());

        reInitializeSessionParameters(tmpCreateNew, tmpProfileType);

        modifyPayload = true;

        String type = params.getAsStringParam("smc_param_objectId");
        editMode = params.getParamAsBoolean("smc_param_editMode");

        if (IosProfileConfigType.smSecNetworkPolicy.toString().equals(type)) {
            initCustomSmSecNetworkProperties();
            // Edits act on the stored network object itself rather than a copy.
            network = smSecConfiguration.getNetwork();
            currentPage = "/content/profiles/ios/smsec/configs/smsecNetworkPolicy.xhtml";
        } else if (IosProfileConfigType.webfilteringPolicy.toString().equals(type)) {
            // The stored URL lists are joined with CRLF, the same separator
            // onSaveSMSecWebfilteringPolicy splits on, so a round trip keeps one URL per line.
            smSecWebfiltering = smSecConfiguration.getWebfiltering();

            if (smSecWebfiltering.getBlackList() != null) {
                smsecWebfilteringBlacklist = smSecWebfiltering.getBlackList().stream().map(obj -> obj.getUrl())
                        .collect(Collectors.joining("\r\n"));
            }

            if (smSecWebfiltering.getWhiteList() != null) {
                smsecWebfilteringWhitelist = smSecWebfiltering.getWhiteList().stream().map(obj -> obj.getUrl())
                        .collect(Collectors.joining("\r\n"));
            }

            currentPage = "/content/profiles/ios/smsec/configs/smsecWebfilteringPolicy.xhtml";
        } else if (IosProfileConfigType.smSecSmsFilteringPolicy.toString().equals(type)) {
            smSecSmsFiltering = smSecConfiguration.getSmsfiltering();
            // Entries are sorted on open so the dialog lists domains alphabetically regardless of
            // their stored order.
            sortSmsFilteringDomains();
            currentPage = "/content/profiles/ios/smsec/configs/smsecSmsFilteringPolicy.xhtml";
        }
    }

    /**
     * Puts the create-mode parameters back only for new profiles; for existing ones the copied
     * request parameters stand as they are.
     */
    protected void reInitializeSessionParameters(boolean tmpCreateNew, String tmpProfileType) {
        if (tmpCreateNew) {
            params.addRequestParameter("smc_param_createNew", "1");
            params.addRequestParameter("smc_param_iosProfileType", tmpProfileType);
        }
    }

    /**
     * Removes one sub-policy: clears its flag, sets it to null in the container's SmSec
     * configuration and drops the first section of that type, so the three states stay consistent.
     */
    public void onDeleteSmSecConfig() {
        LOGGER.debug("onDeleteSmSecConfig()");
        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());

        String type = params.getAsStringParam("smc_param_objectId");

        if (IosProfileConfigType.smSecNetworkPolicy.toString().equals(type)) {
            smSecNetworkConfigured = false;
            appConfigurationContainer.getConfiguration()
                    .getSmSecConfiguration()
                    .setNetwork(null);
            Optional<ProfileSection> toRemove = sections.stream()
                    .filter(section -> IosProfileConfigType.smSecNetworkPolicy.toString().equals(section.getType()))
                    .findFirst();
            if (toRemove.isPresent()) {
                sections.remove(toRemove.get());
            }
        } else if (IosProfileConfigType.webfilteringPolicy.toString().equals(type)) {
            smsecWebfilteringConfigured = false;
            appConfigurationContainer.getConfiguration()
                    .getSmSecConfiguration()
                    .setWebfiltering(null);
            Optional<ProfileSection> toRemove = sections.stream()
                    .filter(section -> IosProfileConfigType.webfilteringPolicy.toString().equals(section.getType()))
                    .findFirst();
            if (toRemove.isPresent()) {
                sections.remove(toRemove.get());
            }
        } else if (IosProfileConfigType.smSecSmsFilteringPolicy.toString().equals(type)) {
            smsecSmsFilteringConfigured = false;
            appConfigurationContainer.getConfiguration()
                    .getSmSecConfiguration()
                    .setSmsfiltering(null);
            Optional<ProfileSection> toRemove = sections.stream()
                    .filter(section -> IosProfileConfigType.smSecSmsFilteringPolicy.toString().equals(section.getType()))
                    .findFirst();
            if (toRemove.isPresent()) {
                sections.remove(toRemove.get());
            }
        }
    }

    public void onCancelSelectSmSecConfig() {
        LOGGER.debug("onCancelSelectSmSecConfig()");
        currentPage = "/content/profiles/ios/smsec/showSmSecProfile.xhtml";
    }

    /**
     * modifyPayload tells whether the dialog was opened from an existing section (back to the
     * profile page) or from the add flow (back to the type chooser).
     */
    public void onCancelConfig() {
        LOGGER.debug("onCancelConfig()");

        if (modifyPayload) {
            currentPage = "/content/profiles/ios/smsec/showSmSecProfile.xhtml";
        } else {
            currentPage = "/content/profiles/ios/smsec/configs/generalConfig.xhtml";
        }
    }

    /**
     * Steps run in a fixed order: metadata must come before encryption because encryptPolicy names
     * the file after profile.getName(), and encryption must come before saving because the stored
     * file is what persists the settings. Any failing step returns an empty outcome and keeps the
     * user on the page.
     */
    public String onSave() {
        LOGGER.debug("onSave()");

        if (!checkSavePreRequirements()) {
            return "";
        }

        fillProfileMetaData();

        setContainingWebfilteringProperty();

        if (!encryptPolicy()) {
            return "";
        }

        if (!savePolicy()) {
            return "";
        }

        Utilities.addGlobalMessageToContext("general_modifications_saved", FacesMessage.SEVERITY_INFO);

        // Redirect so the list page is loaded fresh after a successful save.
        return "/content/profiles/ios/listProfiles.xhtml?faces-redirect=true";
    }

    /**
     * Marks on the profile entity whether the policy contains web filtering, and removes the mark
     * otherwise, so the property never outlives a deleted web filtering sub-policy.
     */
    protected void setContainingWebfilteringProperty() {
        if (smsecWebfilteringConfigured) {
            profile.setProperty("IosSmSecPolicyContainsWebFiltering", "true");
        } else {
            profile.removeProperty("IosSmSecPolicyContainsWebFiltering");
        }
    }

    /**
     * Writes the working network object and the custom property list back into smSecConfiguration
     * and returns to the profile page.
     */
    public void onSaveSMSecNetworkPolicy() {
        LOGGER.debug("onSaveSMSecNetworkPolicy()");

        smSecNetworkConfigured = true;

        // decryptPolicy may create a fresh SmSecConfigurationIos without attaching it to the
        // container, so it is set on the container here to make sure the saved JSON holds this
        // object.
        smSecConfiguration.setNetwork(network);
        appConfigurationContainer.getConfiguration().setSmSecConfiguration(smSecConfiguration);

        // Only the add flow appends a section; when an existing sub-policy is modified its section
        // is already present.
        if (!modifyPayload) {
            sections.add(
                    new ProfileSection(
                            IosProfileConfigType.smSecNetworkPolicy.toString(),
                            "1",
                            IosProfileConfigType.smSecNetworkPolicy.toString(),
                            Utilities
                                    .getLocalizedMessage("config_ios_editConfiguration_smsecNetworkPolicy")));
        }

        // Cleared so the next dialog opening starts from either the default or the stored network
        // object.
        network = null;

        // preparing custom sm sec network properties
        smSecConfiguration.setAllCustomSmSecNetworkProperties(customSmSecNetworkProperties.stream()
                .collect(Collectors.toMap(CustomSmSecNetworkProperty::getKey, CustomSmSecNetworkProperty::getValue)));

        currentPage = "/content/profiles/ios/smsec/showSmSecProfile.xhtml";
    }

    /**
     * Labels are taken from the Android Mobile Security message keys; the option values are
     * ConfigurationAction constants.
     */
    void initWebfilteringPolicySelectables() {
        LOGGER.debug("initWebfilteringSelectables()");
        smsecWebfilteringSelectableOptions = new ArrayList<>(3);
        smsecWebfilteringSelectableOptions.add(new SelectItem(ConfigurationAction.allow,
                Utilities.getLocalizedMessage("config_android_editConfiguration_smsec_appReputation_off")));
        smsecWebfilteringSelectableOptions.add(new SelectItem(ConfigurationAction.warn,
                Utilities.getLocalizedMessage("config_android_editConfiguration_smsec_appReputation_warn")));
        smsecWebfilteringSelectableOptions.add(new SelectItem(ConfigurationAction.block,
                Utilities.getLocalizedMessage("config_android_editConfiguration_smsec_appReputation_block")));
    }

    /**
     * Empty strings, not null, so the save handler can split the text fields right away.
     */
    void initWebfilteringPolicyDefault() {
        LOGGER.debug("initWebfilteringDefault()");
        smSecWebfiltering = new SmSecWebfiltering();

        smsecWebfilteringWhitelist = "";
        smsecWebfilteringBlacklist = "";
    }

    /**
     * Starts with an empty, mutable domain list; the save handler rejects the sub-policy until at
     * least one domain is added.
     */
    void initSmsFilteringPolicyDefault() {
        LOGGER.debug("initSmsFilteringPolicyDefault()");
        smSecSmsFiltering = new SmSecSmsFiltering();
        smSecSmsFiltering.setDomains(new ArrayList<>());
    }

    /**
     * Rebuilds both URL lists from the textareas, stores the sub-policy in the container and
     * returns to the profile page.
     */
    public void onSaveSMSecWebfilteringPolicy() {
        LOGGER.debug("onSaveSMSecWebfilteringPolicy()");

        // Blacklist
        String[] tmpBlacklist = smsecWebfilteringBlacklist.split("\r\n");
        smSecWebfiltering.setBlackList(new ArrayList<>());

        for (String url : tmpBlacklist) {
            // remove leading and trailing whitespaces
            url = url.trim();
            if (!url.isEmpty()) {
                smSecWebfiltering.getBlackList().add(toUrl(url));
            }
        }

        // Whitelist
        String[] tmpWhitelist = smsecWebfilteringWhitelist.split("\r\n");
        smSecWebfiltering.setWhiteList(new ArrayList<>());

        for (String url : tmpWhitelist) {
            // remove leading and trailing whitespaces
            url = url.trim();
            if (!url.isEmpty()) {
                smSecWebfiltering.getWhiteList().add(toUrl(url));
            }
        }

        smsecWebfilteringConfigured = true;

        smSecConfiguration.setWebfiltering(smSecWebfiltering);

        appConfigurationContainer.getConfiguration().setSmSecConfiguration(smSecConfiguration);

        if (!modifyPayload) {
            sections.add(
                    new ProfileSection(
                            IosProfileConfigType.webfilteringPolicy.toString(),
                            "1",
                            IosProfileConfigType.webfilteringPolicy.toString(),
                            Utilities.getLocalizedMessage("config_android_editConfiguration_generalSmsecWebfiltering")));
        }

        // Cleared after being written back; onShowSmSecConfig or onSelectSmSecConfig sets it again
        // before the next edit.
        smSecWebfiltering = null;

        currentPage = "/content/profiles/ios/smsec/showSmSecProfile.xhtml";
    }

    /**
     * The new Url is not added to the list here; onConfirmSmsFilteringDomain adds it only after
     * validation passes, so cancelling leaves the list unchanged.
     */
    public void onAddNewSmsFilteringDomain() {
        LOGGER.debug("onAddSmsFilteringDomain()");

        currentSmsFilteringDomain = toUrl("");

        smsFilteringDomain = "";

        smsFilteringDomainDialogVisible = true;
        newSmsFilteringDomain = true;

    }

    /**
     * Keeps a reference to the list entry itself, so a confirmed edit changes the entry in place
     * instead of replacing it.
     */
    public void onEditSmsFilteringDomain(Url url) {
        LOGGER.debug("onEditSmsFilteringDomain()");

        currentSmsFilteringDomain = url;

        smsFilteringDomain = currentSmsFilteringDomain.getUrl();

        smsFilteringDomainDialogVisible = true;
        newSmsFilteringDomain = false;
    }

    /**
     * On success the validated, trimmed text is written into the current Url, new entries are
     * appended, and the list is re-sorted; on failure the dialog stays open with the component
     * error.
     */
    public void onConfirmSmsFilteringDomain() {
        LOGGER.debug("onConfirmSmsFilteringDomain()");

        if (validateSmsFilteringDomain()) {
            currentSmsFilteringDomain.setUrl(smsFilteringDomain);
            if (newSmsFilteringDomain) {
                smSecSmsFiltering.getDomains().add(currentSmsFilteringDomain);
            }

            sortSmsFilteringDomains();
            smsFilteringDomainDialogVisible = false;
        }

    }

    /**
     * Checks in order that the input is not blank, matches DOMAIN_PATTERN after trimming, and is
     * not already in the list; only the first failure is reported. Trimming here also changes
     * smsFilteringDomain itself, so the stored value has no surrounding spaces.
     */
    private boolean validateSmsFilteringDomain() {
        if (StringUtils.isBlank(smsFilteringDomain)) {
            Utilities.addErrorToComponent(CMP_DOMAIN_INPUT, "javax.faces.component.UIInput.REQUIRED",
                    FacesMessage.SEVERITY_ERROR);
            return false;
        } else {
            smsFilteringDomain = smsFilteringDomain.trim();
            Matcher matcher = DOMAIN_PATTERN.matcher(smsFilteringDomain);
            if (!matcher.matches()) {
                Utilities.addErrorToComponent(CMP_DOMAIN_INPUT, "config_ios_editConfiguration_smsecSmsFilteringPolicy_domain_invalid",
                        FacesMessage.SEVERITY_ERROR);
                return false;
            } else { // Now check that the domain has not already been added to the list

                // Excludes the entry being edited by reference identity, so saving an unchanged
                // domain is not flagged as its own duplicate; the comparison is exact and
                // case-sensitive.
                Optional<String> domainAlreadyExists =
                        smSecSmsFiltering.getDomains().stream()
                                .filter(url -> url != currentSmsFilteringDomain)
                                .map(url -> url.getUrl())
                                .filter(url -> url.equals(smsFilteringDomain)).findFirst();

                if (domainAlreadyExists.isPresent()) {
                    Utilities.addErrorToComponent(CMP_DOMAIN_INPUT, "config_ios_editConfiguration_smsecSmsFilteringPolicy_domain_exists",
                            FacesMessage.SEVERITY_ERROR);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sorts in place; callers need smSecSmsFiltering and its domain list to be non-null.
     */
    void sortSmsFilteringDomains() {
        smSecSmsFiltering.getDomains().sort(SMS_FILTERING_DOMAIN_COMPARATOR);
    }

    public void onCancelSmsFilteringDomain() {
        LOGGER.debug("onCancelSmsFilteringDomain()");
        smsFilteringDomainDialogVisible = false;
    }

    /**
     * Only stores the entry and opens the confirmation dialog; onConfirmDeleteFilteringDomain does
     * the removal.
     */
    public void onDeleteFilteringDomain(Url urltoDelete) {
        LOGGER.debug("onCancelSmsFilteringDomain()");
        this.currentSmsFilteringDomain = urltoDelete;
        smsFilteringDeleteDomainConfirmDialogVisible = true;
    }

    public void onCancelDeleteFilteringDomain() {
        LOGGER.debug("onCancelSmsFilteringDomain()");
        smsFilteringDeleteDomainConfirmDialogVisible = false;
    }

    public void onConfirmDeleteFilteringDomain() {
        LOGGER.debug("onCancelSmsFilteringDomain()");
        // Uses List.remove(Object), so the entry that matches by Url.equals is removed.
        smSecSmsFiltering.getDomains().remove(currentSmsFilteringDomain);
        smsFilteringDeleteDomainConfirmDialogVisible = false;
    }

    /**
     * Writes the domain list into smSecConfiguration and returns to the profile page, but refuses
     * an empty list with a global error and stays in the dialog.
     */
    public void onSaveSmSecSmsFilteringPolicy() {
        LOGGER.debug("onSaveSmSecSmsFilteringPolicy()");

        if (CollectionUtils.isEmpty(smSecSmsFiltering.getDomains())) {
            Utilities.addGlobalMessageToContext("config_ios_editConfiguration_smsecSmsFilteringPolicy_at_least_one_entry_error",
                    FacesMessage.SEVERITY_ERROR);
            return;
        }

        smsecSmsFilteringConfigured = true;

        // Like the network and webfiltering handlers, this one sets smSecConfiguration on the
        // container again.
        smSecConfiguration.setSmsfiltering(smSecSmsFiltering);
        appConfigurationContainer.getConfiguration().setSmSecConfiguration(smSecConfiguration);

        if (!modifyPayload) {
            sections.add(
                    new ProfileSection(
                            IosProfileConfigType.smSecSmsFilteringPolicy.toString(),
                            "1",
                            IosProfileConfigType.smSecSmsFilteringPolicy.toString(),
                            Utilities.getLocalizedMessage("config_ios_editConfiguration_smsecSmsFilteringPolicy")));
        }

        smSecSmsFiltering = null;

        currentPage = "/content/profiles/ios/smsec/showSmSecProfile.xhtml";
    }

    /**
     * Copies the edited name onto the entity, moves persisted profiles to their next version and
     * marks the profile as carrying a Mobile Security configuration.
     */
    protected void fillProfileMetaData() {

        profile.setName(tmpProfileName);

        // A profile without a managed object id is not stored yet and keeps the version set at
        // creation.
        if ((profile.getManagedObjectId() != null)) {
            profile.setVersion(ManagedObjectUtils.getNextManagedObjectVersion(profile));
        }

        profile.setProperty("DalvavioContainerSmsecConfigured", "true");
        // For an MTA account, the assigned customers are rebuilt from scratch: the current
        // customer first, then those collected from task bundles when the policy was loaded.
        if (sessionInformation.isMtaWorkingInMtaAccount()) {
            LOGGER.debug("adding assigned customers to object");

            // the current customer will always be assigned
            profile.getAssignedCustomers().clear();
            profile.getAssignedCustomers().add(sessionInformation.getCurrentCustomer());

            addAssignedCustomers(automaticallyAssignedCustomerIds, profile, customers);
        }
    }

    /**
     * Persists the profile and converts each known failure into a user message, returning false so
     * onSave stays on the page.
     */
    protected boolean savePolicy() {
        boolean success = false;

        try {
            iosProfileService.save(profile, sessionInformation.getUserName());
            success = true;
        } catch (final NonUniqueException e) {
            LOGGER.trace("could not save ios policy \"" + profile + "\"", e);
            Utilities.addGlobalMessageToContext("config_android_profile_name_alreadyExists",
                    FacesMessage.SEVERITY_ERROR);
        } catch (ConcurrentModificationException cme) {
            LOGGER.warn("could not save ios smsec policy \"" + profile + "\"", cme);
            Utilities.addGlobalMessageToContext("could_not_save", FacesMessage.SEVERITY_ERROR);
            // After a concurrent change, loadPolicy replaces profile and tmpProfileName with the
            // stored state and appends its task bundle customers; the decrypted container is not
            // read again.
            loadPolicy(profile.getManagedObjectId());
        } catch (PersistenceOperationException e) {
            LOGGER.error("could not save ios smsec policy with id " + profile.getManagedObjectId()
                    + " - database error", e);
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
        } catch (NoSuchAlgorithmException e) {
            // The older service checksums the profile on save. The same random id is in the log
            // line and in the fired ErrorEvent, as in the other iOS editors.
            String errid = UUID.randomUUID().toString();
            LOGGER.error("[id=" + errid + "] could not save ios smsec policy with id " + profile.getManagedObjectId()
                    + " - required checksum algorithm does not exist");
            errorEvents.fire(new ErrorEvent(e, new Date(), sessionInformation.getCustomerName(),
                    sessionInformation.getUserName(), null, ErrorEvent.Severity.HIGH,
                    "could not save ios smsec policy with id " + profile.getManagedObjectId()
                            + " - required checksum algorithm does not exist",
                    ErrorEvent.ErrorCategory.OTHER, errid));
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
        }

        return success;
    }

    /**
     * Serialises the whole container to UTF-8 JSON and wraps it in an encrypted MdmFile named
     * after the profile, using a key derived from the session customer's id and the system AES
     * init vector. Any exception is logged and reported and yields false.
     */
    protected boolean encryptPolicy() {
        boolean success = false;
        byte[] encryptionKey = null;
        ByteArrayInputStream bis = null;

        try {
            bis = new ByteArrayInputStream(appConfigurationContainer.toJson().getBytes(StandardCharsets.UTF_8));

            encryptionKey = mdmSystemConfiguration
                    .generateCustomerSpecificKey(sessionInformation.getCustomerId());

            MdmFile mdmFile = MdmFileUtilities.getMdmFileFromInputStream(
                    bis,
                    profile.getName() + ".json",
                    MIMETYPE_SMCPROFILE_V3,
                    encryptionKey,
                    mdmSystemConfiguration.getAesInitVector());

            profile.setMdmFile(mdmFile);
            success = true;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
        } finally {
            // The key bytes are cleared and the stream closed on both paths, even if key
            // generation or encryption threw.
            CommonUtilities.clearByteArrays(encryptionKey);
            IOUtils.closeQuietly(bis);
        }

        return success;
    }

    /**
     * Checks run in order and stop at the first failure: the base-class save check, then the
     * licence for a configured network sub-policy, then a non-blank profile name.
     */
    protected boolean checkSavePreRequirements() {
        boolean saveAllowed = true;
        if (!checkSave(false)) {
            saveAllowed = false;
        } else if (!isSmSecNetworkPayloadValid()) {
            // a network payload without SmSec rights is rejected as an invalid request
            LOGGER.error("smSecNetworkConfigured cannot be configured, user has insufficient rights.");
            SecurityUtilities.rejectRequest();
            saveAllowed = false;
        } else if (!isPolicyNameValid(tmpProfileName)) {
            Utilities.addErrorToComponent("iosProfileFormV3:iosSmSecProfileName",
                    "javax.faces.component.UIInput.REQUIRED",
                    "javax.faces.component.UIInput.REQUIRED",
                    FacesMessage.SEVERITY_ERROR);
            saveAllowed = false;
        }
        return saveAllowed;
    }

    /**
     * Whitespace-only names count as blank, so "   " is rejected.
     */
    protected boolean isPolicyNameValid(String profileName) {
        return !StringUtils.isBlank(profileName);
    }

    /**
     * Only a configured network sub-policy needs the SmSec licence; with no network sub-policy
     * this is always true.
     */
    protected boolean isSmSecNetworkPayloadValid() {
        return (!smSecNetworkConfigured || userBean.isSmSecAvailable());
    }

    /**
     * Chooses the update or show right from the edit flag, then loads and decrypts the profile; if
     * the rights check or load fails, smSecConfiguration stays null and init stops.
     */
    protected void initManagerForExistingEntity(Long profileId) {
        editMode = params.getParamAsBoolean("smc_param_editMode");

        if (editMode) {
            if (!verifyUserRightAndRedirectOnError("IPHONE_PROFILE_UPDATE",
                    "/content/profiles/ios/listProfiles.xhtml",
                    "user has insufficient rights. could not start policy edit mode.")) {
                return;
            }
        } else {
            if (!verifyUserRightAndRedirectOnError("IPHONE_PROFILE_SHOW",
                    "/content/profiles/ios/listProfiles.xhtml",
                    "user has insufficient rights. could not start policy show mode.")) {
                return;
            }
        }

        if (loadPolicy(profileId)) {
            iosProfileType = IosProfileType.smsec;

            decryptPolicy();
        }
    }

    /**
     * Builds a new in-memory profile at version "1" whose container already holds a default
     * network sub-policy and its section, so a new policy starts with network settings configured.
     * Nothing is persisted until onSave.
     */
    protected void initManagerForNewEntity() {
        createNewParam = true;

        // On a failed rights check the method returns before smSecConfiguration is set, which init
        // uses as its stop signal.
        if (!verifyUserRightAndRedirectOnError("IPHONE_PROFILE_CREATE",
                "/content/profiles/ios/listProfiles.xhtml",
                "user has insufficient rights. could not start policy creation mode.")) {
            return;
        }

        iosProfileType = IosProfileType.smsec;
        editMode = true;
        profile = iosProfileService.create(iosProfileType);
        profile.setVersion("1");
        profile.setDescription("Mobile Security");
        profile.setIosProfileType(iosProfileType);

        appConfigurationContainer = new AppConfigurationContainerIos();
        appConfigurationContainer.setConfiguration(new AppConfigurationIos());

        smSecConfiguration = new SmSecConfigurationIos();

        // set default setting:
        network = new SmSecNetwork(true);

        // Same default object as the network field, so the network dialog edits the stored
        // instance directly.
        smSecConfiguration.setNetwork(network);

        appConfigurationContainer.getConfiguration().setSmSecConfiguration(smSecConfiguration);

        sections
                .add(new ProfileSection(
                        IosProfileConfigType.smSecNetworkPolicy.toString(),
                        "1",
                        IosProfileConfigType.smSecNetworkPolicy.toString(),
                        Utilities.getLocalizedMessage("config_ios_editConfiguration_smsecNetworkPolicy")));

        smSecNetworkConfigured = true;
    }

    /**
     * Decrypts the profile's MdmFile with the key of the profile's own customer, parses the JSON
     * into the container and rebuilds sections and *Configured flags from whichever sub-policies
     * are present, in the order network, web filtering, SMS filtering. On any failure it logs,
     * shows an error and redirects to the list.
     */
    protected void decryptPolicy() {
        MdmFileInputStream in = null;
        byte[] decryptionKey = new byte[0];
        try {
            decryptionKey =
                    mdmSystemConfiguration.generateCustomerSpecificKey(
                            profile.getCustomer().getCustomerId());

            in = new MdmFileInputStream(
                    profile.getMdmFile(),
                    decryptionKey,
                    mdmSystemConfiguration.getAesInitVector());
            byte[] data = IOUtils.toByteArray(in);

            // Replaces the container field wholesale with the parsed object.
            appConfigurationContainer = AppConfigurationContainer.fromJson(new String(data, StandardCharsets.UTF_8),
                    AppConfigurationContainerIos.class);

            smSecConfiguration = appConfigurationContainer
                    .getConfiguration().getSmSecConfiguration();

            // A stored container without a SmSec part still gets an empty configuration so later
            // code can read it; this new object is attached to the container only when a save
            // handler sets it.
            if (smSecConfiguration == null) {
                smSecConfiguration = new SmSecConfigurationIos();
            }

            if (smSecConfiguration.getNetwork() != null) {
                sections.add(
                        new ProfileSection(
                                IosProfileConfigType.smSecNetworkPolicy.toString(),
                                "1",
                                IosProfileConfigType.smSecNetworkPolicy.toString(),
                                Utilities
                                        .getLocalizedMessage("config_ios_editConfiguration_smsecNetworkPolicy")));
                smSecNetworkConfigured = true;
            }

            if (smSecConfiguration.getWebfiltering() != null) {
                // Web filtering also needs its option list and blank text fields ready, since
                // onShowSmSecConfig fills only the text fields from stored data.
                initWebfilteringPolicySelectables();
                initWebfilteringPolicyDefault();
                sections.add(
                        new ProfileSection(
                                IosProfileConfigType.webfilteringPolicy.toString(),
                                "1",
                                IosProfileConfigType.webfilteringPolicy.toString(),
                                Utilities.getLocalizedMessage(
                                        "config_android_editConfiguration_generalSmsecWebfiltering")));
                smsecWebfilteringConfigured = true;
            }

            if (smSecConfiguration.getSmsfiltering() != null) {
                // The working SMS filtering object created here is replaced by the stored one in
                // onShowSmSecConfig before it is edited.
                initSmsFilteringPolicyDefault();
                sections.add(
                        new ProfileSection(
                                IosProfileConfigType.smSecSmsFilteringPolicy.toString(),
                                "1",
                                IosProfileConfigType.smSecSmsFilteringPolicy.toString(),
                                Utilities
                                        .getLocalizedMessage("config_ios_editConfiguration_smsecSmsFilteringPolicy")));
                smsecSmsFilteringConfigured = true;
            }

        } catch (final Exception e) {
            String message = String.format("%s: %s", "could not load profile JSON from " + "\""
                    + profile + "\"", e.getMessage());

            logErrorAndRedirect(
                    "/content/profiles/ios/listProfiles.xhtml",
                    message,
                    "error_occurred",
                    e);
        } finally {
            // Key bytes are cleared and the stream closed whether decryption succeeded or not.
            CommonUtilities.clearByteArrays(decryptionKey);
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Loads the entity, adds the customer id of each task bundle to
     * automaticallyAssignedCustomerIds and copies the name into tmpProfileName. Returns false
     * after logging and redirecting when the profile is missing or loading throws a
     * RuntimeException.
     */
    protected boolean loadPolicy(Long profileId) {
        try {
            profile = iosProfileService.get(profileId);

            List<TaskBundle> taskBundles = profile.getTaskBundles();
            for (TaskBundle tb : taskBundles) {
                automaticallyAssignedCustomerIds.add(tb.getCustomer().getCustomerId());
            }
            tmpProfileName = profile.getName();

            return true;
        } catch (ObjectNotFoundException e1) {
            String message =
                    String.format("%s: %s", "could not find ios smsec policy with id " + profileId,
                            e1.getMessage());
            logErrorAndRedirect(
                    "/content/profiles/ios/listProfiles.xhtml",
                    message,
                    "could_not_find",
                    e1);
        } catch (RuntimeException e1) {
            String message =
                    "could not load ios smsec policy with id " + profileId
                            + " - database error";
            logErrorAndRedirect(
                    "/content/profiles/ios/listProfiles.xhtml",
                    message,
                    "error_occurred",
                    e1);

        }

        return false;
    }

    /**
     * Returns whether the current user holds the right; on false it has already logged, shown a
     * generic error and navigated to redirectPage, so the caller only needs to return.
     */
    protected boolean verifyUserRightAndRedirectOnError(String right, String redirectPage,
                                                        String errorMessage, Throwable exception) {
        boolean hasRightAccess = SecurityUtilities.hasUserSufficientRights(right, true);
        if (!hasRightAccess) {
            logErrorAndRedirect(redirectPage, errorMessage, "error_occurred", exception);
            return false;
        } else {
            return true;
        }
    }

    protected boolean verifyUserRightAndRedirectOnError(String right, String redirectPage,
                                                        String errorMessage) {
        return verifyUserRightAndRedirectOnError(right, redirectPage, errorMessage, null);
    }

    /**
     * The error message is logged without a stack trace; the stack trace goes to debug level only
     * when an exception was passed in.
     */
    protected void logErrorAndRedirect(String redirectPage, String errorMessage, String growlMessage,
                                       Throwable exception) {

        LOGGER.error(errorMessage);
        if (exception != null) {
            LOGGER.debug("Stacktrace of caught error", exception);
        }

        Utilities.addGlobalMessageToContext(growlMessage, FacesMessage.SEVERITY_ERROR);
        Utilities.navigateToPage(redirectPage);
    }

    /**
     * Shorthand that shows the generic error message and logs no stack trace.
     */
    protected void logErrorAndRedirect(String redirectPage, String errorMessage) {
        logErrorAndRedirect(redirectPage, errorMessage, "error_occurred", null);
    }

    /**
     * Delegates to the upload listener, which reports progress for this profile's file.
     */
    public int getS3UploadProgress() throws ExecutionException {
        return uploadProgessEventListener.getCurrentUploadProgessInPercent(profile);
    }

    public List<ProfileSection> getSections() {
        return sections;
    }

    public AppConfigurationContainerIos getAppConfigurationContainer() {
        return appConfigurationContainer;
    }

    public SmSecConfigurationIos getSmSecConfiguration() {
        return smSecConfiguration;
    }

    public SmSecNetwork getNetwork() {
        return network;
    }

    public boolean isVersionEditable() {
        return versionEditable;
    }

    public boolean isCreateNewParam() {
        return createNewParam;
    }

    public boolean isSmSecNetworkConfigured() {
        return smSecNetworkConfigured;
    }

    public S3UploadProgessEventListener getUploadProgessEventListener() {
        return uploadProgessEventListener;
    }

    public SystemProperties getSystemProperties() {
        return systemProperties;
    }

    public void setModifyPayload(boolean modifyPayload) {
        this.modifyPayload = modifyPayload;
    }

    public IosProfileType getIosProfileType() {
        return iosProfileType;
    }

    //
    // E X T R A C T E D G E T T E R A N D S E T T E R //
    //

    public boolean isShowEditCustomSmSecNetworkPropertyDialog() {
        return showEditCustomSmSecNetworkPropertyDialog;
    }

    public void setShowEditCustomSmSecNetworkPropertyDialog(boolean showEditCustomSmSecNetworkPropertyDialog) {
        this.showEditCustomSmSecNetworkPropertyDialog = showEditCustomSmSecNetworkPropertyDialog;
    }

    public boolean isAddNewCustomSmSecNetworkProperty() {
        return addNewCustomSmSecNetworkProperty;
    }

    public void setAddNewCustomSmSecNetworkProperty(boolean addNewCustomSmSecNetworkProperty) {
        this.addNewCustomSmSecNetworkProperty = addNewCustomSmSecNetworkProperty;
    }

    public String getTmpSmSecCustomNetworkPropertyKey() {
        return tmpSmSecCustomNetworkPropertyKey;
    }

    public void setTmpSmSecCustomNetworkPropertyKey(String tmpSmSecCustomNetworkPropertyKey) {
        this.tmpSmSecCustomNetworkPropertyKey = tmpSmSecCustomNetworkPropertyKey;
    }

    public String getTmpSmSecCustomNetworkPropertyValue() {
        return tmpSmSecCustomNetworkPropertyValue;
    }

    public void setTmpSmSecCustomNetworkPropertyValue(String tmpSmSecCustomNetworkPropertyValue) {
        this.tmpSmSecCustomNetworkPropertyValue = tmpSmSecCustomNetworkPropertyValue;
    }

    public boolean isShowConfirmDialog() {
        return showConfirmDialog;
    }

    public void setShowConfirmDialog(boolean showConfirmDialog) {
        this.showConfirmDialog = showConfirmDialog;
    }

    public List<CustomSmSecNetworkProperty> getCustomSmSecNetworkProperties() {
        return customSmSecNetworkProperties;
    }

    public void setCustomSmSecNetworkProperties(List<CustomSmSecNetworkProperty> customSmSecNetworkProperties) {
        this.customSmSecNetworkProperties = customSmSecNetworkProperties;
    }

    public void setSmSecConfiguration(SmSecConfigurationIos smSecConfiguration) {
        this.smSecConfiguration = smSecConfiguration;
    }

    public List<SelectItem> getSmsecWebfilteringSelectableOptions() {
        return smsecWebfilteringSelectableOptions;
    }

    public void setSmsecWebfilteringSelectableOptions(List<SelectItem> smsecWebfilteringSelectableOptions) {
        this.smsecWebfilteringSelectableOptions = smsecWebfilteringSelectableOptions;
    }

    public SmSecWebfiltering getSmSecWebfiltering() {
        return smSecWebfiltering;
    }

    public void setSmSecWebfiltering(SmSecWebfiltering smSecWebfiltering) {
        this.smSecWebfiltering = smSecWebfiltering;
    }

    public String getSmsecWebfilteringWhitelist() {
        return smsecWebfilteringWhitelist;
    }

    public void setSmsecWebfilteringWhitelist(String smsecWebfilteringWhitelist) {
        this.smsecWebfilteringWhitelist = smsecWebfilteringWhitelist;
    }

    public String getSmsecWebfilteringBlacklist() {
        return smsecWebfilteringBlacklist;
    }

    public void setSmsecWebfilteringBlacklist(String smsecWebfilteringBlacklist) {
        this.smsecWebfilteringBlacklist = smsecWebfilteringBlacklist;
    }

    public boolean isSmsecWebfilteringConfigured() {
        return smsecWebfilteringConfigured;
    }

    public boolean isSmsFilteringDomainDialogVisible() {
        return smsFilteringDomainDialogVisible;
    }

    public boolean isSmsecSmsFilteringConfigured() {
        return smsecSmsFilteringConfigured;
    }

    public SmSecSmsFiltering getSmSecSmsFiltering() {
        return smSecSmsFiltering;
    }

    public String getSmsFilteringDomain() {
        return smsFilteringDomain;
    }

    public void setSmsFilteringDomain(String smsFilteringDomain) {
        this.smsFilteringDomain = smsFilteringDomain;
    }

    public boolean isNewSmsFilteringDomain() {
        return newSmsFilteringDomain;
    }

    public boolean isSmsFilteringDeleteDomainConfirmDialogVisible() {
        return smsFilteringDeleteDomainConfirmDialogVisible;
    }

    public Url getCurrentSmsFilteringDomain() {
        return currentSmsFilteringDomain;
    }


    // Url has only the no-argument constructor the XML binding needs.
    private static Url toUrl(String address) {
        Url url = new Url();
        url.setUrl(address);
        return url;
    }
}
