/*
 * Backs the admin pages for an iOS container profile. init either creates a profile with a default
 * general section, or decrypts the stored JSON and parses it into one
 * AppConfigurationContainerIos, then lists one ProfilePayload entry per configured section. Show
 * and chooser handlers load a section into its container and switch currentPage. The matching save
 * handler writes the section back and adds an overview entry, unless modifyPayload marks an
 * existing section. onSave checks the sections, rebuilds operating systems and assigned customers,
 * encrypts the JSON with a customer-specific key and saves the profile.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.ios.sophoscontainer;

import com.dalvavio.mobilecontrol.server.adminui.comparators.SelectItemComparator;
import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;
import com.dalvavio.mobilecontrol.server.adminui.locale.LocaleChanger;
import com.dalvavio.mobilecontrol.server.adminui.profiles.ProfilePayload;
import com.dalvavio.mobilecontrol.server.adminui.profiles.base.sophoscontainer.ClientCertContainer;
import com.dalvavio.mobilecontrol.server.adminui.profiles.base.sophoscontainer.RootCertContainer;
import com.dalvavio.mobilecontrol.server.adminui.profiles.base.sophoscontainer.ScepContainer;
import com.dalvavio.mobilecontrol.server.adminui.profiles.ios.IosProfileBaseBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.sophoscontainer.AppConfigurationContainer;
import com.dalvavio.mobilecontrol.server.sophoscontainer.clientcertificates.ClientCertificate;
import com.dalvavio.mobilecontrol.server.sophoscontainer.ios.AppConfigurationContainerIos;
import com.dalvavio.mobilecontrol.server.sophoscontainer.ios.AppConfigurationIos;
import com.dalvavio.mobilecontrol.server.sophoscontainer.rootcertificates.RootCertificate;
import com.dalvavio.mobilecontrol.server.sophoscontainer.scep.Scep;
import com.dalvavio.mobilecontrol.server.sophoscontainer.sse.CustomSseProperty;
import com.dalvavio.mobilecontrol.server.sophoscontainer.sse.SseConfiguration;
import com.dalvavio.mobilecontrol.server.sophoscontainer.sse.ios.SseConfigurationIos;
import com.dalvavio.mobilecontrol.server.sophoscontainer.ssw.SswConfiguration;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.IosProfileConfigType;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.UploadedFile;

/**
 * View-scoped JSF bean that creates, shows and edits an iOS Dalvavio Container profile. All sections
 * live in one AppConfigurationContainerIos, which onSave serializes to JSON and stores encrypted
 * as the profile's MdmFile. The per-section containers (general, sse, ssw, ssb, clientCert,
 * rootCert, scep) hold only the section currently being edited. Most save handlers write their
 * config into appConfigurationContainer and then drop it from the container.
 */
@Named("iosDalvavioContainerModelManager")
@ViewScoped
public class IosDalvavioContainerModelManager extends IosProfileBaseBean implements Serializable {
    
    /**
     * Used by the SSE property dialog handlers and by onSaveScep. Their messages go either to a
     * named form component or out as global messages. The other handlers use the static Utilities
     * helpers instead.
     */
    @Inject
    protected FacesContextService facesContextService;
    
    private static final long serialVersionUID = -7045892668823060317L;
    
    /**
     * Content type recorded on the MdmFile that onSave builds from the serialized configuration
     * JSON.
     */
    public static final String MIMETYPE_SMCPROFILE_V3 = "application/json";
    /**
     * Format template with one %s placeholder, filled in as the q query parameter of a map link.
     */
    public static final String GOOGLE_MAPS_URL = "http://www.google.com/maps?q=%s";
    /**
     * Content type that uploadCertificate uses when the browser sends none or an empty one.
     */
    private static final String MIMETYPE_FALLBACK = "application/octet-stream";
    /**
     * Select value of the leading "none" entry in both certificate choosers. onSaveScep treats it
     * like a blank CA uuid and rejects the SCEP record.
     */
    private static final String NO_CERT = " - - - ";
    
    /**
     * Supplies the user's number format and unit preference. They are copied into the general
     * container whenever that section is opened or newly chosen.
     */
    @Inject
    private LocaleChanger localeChangerBean;
    
    // list of the sections configured in the dalvavio container profile
    protected List<ProfilePayload> sections;
    
    /**
     * Holds every section of the profile and is what onSave serializes. A section counts as stored
     * only once its save handler has written it here.
     */
    protected AppConfigurationContainerIos appConfigurationContainer;
    
    /**
     * General section container. init's create path and onSaveDalvavioContainerGeneral leave its
     * config null, and onShowDalvavioContainerConfig sets it from the stored configuration when
     * the section is opened.
     */
    protected GeneralConfigContainer general;
    /**
     * sse, ssw and ssb each wrap one policy section. Their isConfigured flags decide whether
     * onSave accepts the profile and which profile properties it writes.
     */
    protected SseConfigContainer sse;
    protected SswConfigContainer ssw;
    protected IosSsbConfigContainer ssb;
    
    protected ClientCertContainer clientCert;
    /**
     * Copy of the client certificate list, taken when that section is opened for editing;
     * resetCertificates puts it back on cancel. It is a separate list that holds the same
     * certificate objects.
     */
    protected List<ClientCertificate> originalClientCerts;
    protected RootCertContainer rootCert;
    /**
     * Root certificate counterpart of originalClientCerts, taken and restored the same way.
     */
    protected List<RootCertificate> originalRootCerts;
    protected ScepContainer scep;
    /**
     * File of the upload being processed. uploadCertificate clears it in a finally block whatever
     * the outcome.
     */
    protected UploadedFile uploadedFile;
    /**
     * Chooser items that initProfileCertificates builds from the stored certificates, sorted by
     * SelectItemComparator with the NO_CERT "none" entry first. Null until that method has run.
     */
    protected List<SelectItem> profileClientCertificates;
    protected List<SelectItem> profileRootCertificates;
    
    /**
     * Working list behind the SSE custom property table. The dialog handlers edit it in place, and
     * onSaveSsePolicy copies it into the SSE config as a map.
     */
    protected List<CustomSseProperty> customSseProperties;
    /**
     * Drives the add/edit dialog for a custom SSE property. onNewCustomSseProperty and
     * onEditCustomSseProperty set it; cancel and a successful apply clear it.
     */
    protected boolean showEditSsePropertyDialog = false;
    /**
     * True while the dialog adds a new property and false while it edits one.
     * onApplyCustomSseProperty checks for duplicates only in the add case.
     */
    protected boolean addNewSseProperty;
    
    /**
     * Key and value bound to the property dialog. The key also holds the property chosen for
     * deletion until the confirmation runs.
     */
    protected String tmpSsePropertyKey;
    protected String tmpSsePropertyValue;
    /**
     * Drives the delete confirmation for a custom SSE property. onDeleteCustomSseProperty opens it
     * and onDeleteCustomSsePropertyConfirmed closes it.
     */
    protected boolean showConfirmDialog = false;
    
    
    /**
     * Runs once per view. With smc_param_createNew it builds a new profile; otherwise it loads the
     * profile whose id the session holds, in edit or show mode as smc_param_editMode says. Each
     * refusal or load failure adds a global error message, goes to the profile list and returns
     * before the operating system and customer setup at the end.
     */
    @PostConstruct
    public void init() {
        logger.debug("init()");
        
        Long profileId = sessionInformation.getIosProfileId();
        
        // Created empty so that the create path also has a list. On load it is filled with the
        // customer of each task bundle, and onSave always keeps those customers assigned.
        automaticallyAssignedCustomerIds = new ArrayList<>();

        // Loads the selectable operating systems into oss before either branch uses them; the
        // create path copies them onto the new profile.
        super.initOss();
        
        sections = new ArrayList<>();
        
        if (params.getParamAsBoolean("smc_param_createNew")) {
            if (!SecurityUtilities.hasUserSufficientRights("IPHONE_PROFILE_CREATE", true)) {
                logger.error("user has insufficient rights. could not start profile creation mode.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/ios/listProfiles.xhtml");
                return;
            }
            
            // The profile type comes from the request. valueOf throws IllegalArgumentException for
            // a name that is not an IosProfileType constant.
            iosProfileType = IosProfileType.valueOf(params.getAsStringParam("smc_param_iosProfileType"));
        
            editMode = true;
            profile = iosProfileService.create(iosProfileType);
            profile.setOss(new ArrayList<>(oss));
            profile.setVersion("1");
            profile.setDescription("Dalvavio Container");
            profile.setIosProfileType(iosProfileType);
            
            // A new profile starts with an empty iOS configuration, which the section save
            // handlers fill.
            appConfigurationContainer = new AppConfigurationContainerIos();
            appConfigurationContainer.setConfiguration(new AppConfigurationIos());
            
            // Containers built with null hold no configuration until a section is chosen. Only the
            // scep container is also given the platform.
            sse = new SseConfigContainer(null);
            ssw = new SswConfigContainer(null);
            ssb = new IosSsbConfigContainer(null);
            clientCert = new ClientCertContainer(null);
            rootCert = new RootCertContainer(null);
            scep = new ScepContainer(null, OsPlatform.ios);
            
            // The general section is set up at once with default values, so a new profile starts
            // with that section present, as onSave requires.
            general = new GeneralConfigContainer(null);
            general.initSelectables();
            general.initDefault();
            general.setConfigured(true);
            appConfigurationContainer.getConfiguration().setAppConfigurationGeneral(general.getConfig());
            profile.setProperty("DalvavioContainerGeneralConfigured", "true");
            
            // When no existing payload is being modified, the general section gets its overview
            // entry here, the same way onSaveDalvavioContainerGeneral adds one.
            if (!modifyPayload) {
                sections.add(new ProfilePayload(Utilities.getLocalizedMessage("config_general_dalvavioContainer_dalvavioContainerGeneralPayload"), IosProfileConfigType.dalvavioContainerGeneral.toString()));
            }
            
            // Dropped from the container after it has been stored, the same as after
            // onSaveDalvavioContainerGeneral. Opening the section later sets it again from the
            // stored configuration.
            general.setConfig(null);
        } else {
            // Without the create flag, a profile id from the session is required. Without one the
            // mode cannot be told, so the page is left.
            if (profileId == null) {
                logger.error("could not determine which mode is requested, rejecting access.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/ios/listProfiles.xhtml");
                
                return;
            }
            
            // Edit or show mode comes from the request. Each mode needs its own right, checked
            // below.
            editMode = params.getParamAsBoolean("smc_param_editMode");
            
            if (editMode && !SecurityUtilities.hasUserSufficientRights("IPHONE_PROFILE_UPDATE", true)) {
                logger.error("user has insufficient rights. could not start profile edit mode.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/ios/listProfiles.xhtml");
                
                return;
            }
            
            if (!editMode && !SecurityUtilities.hasUserSufficientRights("IPHONE_PROFILE_SHOW", true)) {
                logger.error("user has insufficient rights. could not start profile show mode.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/ios/listProfiles.xhtml");
                
                return;
            }
            
            try {
                // The customer of each task bundle that references the profile is recorded for
                // onSave, which keeps those assignments.
                profile = iosProfileService.get(profileId);              
                List<TaskBundle> taskBundles = profile.getTaskBundles();
                for (TaskBundle tb : taskBundles) {
                    automaticallyAssignedCustomerIds.add(tb.getCustomer().getCustomerId());
                }
            } catch (ObjectNotFoundException e1) {
                logger.error("could not find ios profile with id " + profileId);
                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/ios/listProfiles.xhtml");
                
                return;
            } catch (PersistenceOperationException | NonUniqueException e1) {
                logger.error("could not load ios profile with id " + profileId + " - database error");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/ios/listProfiles.xhtml");
                
                return;
            } catch (ConcurrentModificationException e1) {
                logger.error("could not load ios profile with id " + profileId + " - concurrency issue");
                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/ios/listProfiles.xhtml");
                
                return;
            }
            
            iosProfileType = profile.getIosProfileType();
            
            MdmFileInputStream in = null;
            // Starts as an empty array so the finally block can zero it even when key generation
            // fails.
            byte[] decryptionKey = new byte[0];
            
            // load profile
            try {
                // Loading decrypts with the key for the profile's own customer id, as onSave
                // encrypts with it. The same AES init vector is used on both sides.
                decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(profile.getCustomer().getCustomerId());
                
                in = new MdmFileInputStream(profile.getMdmFile(), decryptionKey, mdmSystemConfiguration.getAesInitVector());
                
                // The whole decrypted file is read into memory and decoded as UTF-8 JSON.
                byte[] data = IOUtils.toByteArray(in);
                
                appConfigurationContainer = AppConfigurationContainer.fromJson(new String(data, "utf-8"), AppConfigurationContainerIos.class);
                
                // Each container wraps one stored part of the configuration. The checks below add
                // an overview entry only for parts whose container reports a non-null config or
                // list.
                general = new GeneralConfigContainer(appConfigurationContainer.getConfiguration().getAppConfigurationGeneral());                
                sse = new SseConfigContainer(appConfigurationContainer.getConfiguration().getSseConfiguration());                
                ssw = new SswConfigContainer(appConfigurationContainer.getConfiguration().getSswConfiguration());
                ssb = new IosSsbConfigContainer(appConfigurationContainer.getConfiguration().getSsbConfiguration());
                clientCert = new ClientCertContainer(appConfigurationContainer.getConfiguration().getClientCertificates());
                rootCert = new RootCertContainer(appConfigurationContainer.getConfiguration().getRootCertificates());
                scep = new ScepContainer(appConfigurationContainer.getConfiguration().getScep(), OsPlatform.ios);
                
                if (general.getConfig() != null) {
                    sections.add(new ProfilePayload(Utilities.getLocalizedMessage("config_general_dalvavioContainer_dalvavioContainerGeneralPayload"), IosProfileConfigType.dalvavioContainerGeneral.toString()));
                }                
                if (sse.getConfig() != null) {
                    sections.add(new ProfilePayload(Utilities.getLocalizedMessage("config_general_dalvavioContainer_dalvavioContainerGeneral_sse"), IosProfileConfigType.ssePolicy.toString()));
                }                
                if (ssw.getConfig() != null) {
                    sections.add(new ProfilePayload(Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_mobileEncryption"), IosProfileConfigType.sswPolicy.toString()));
                }
                if (ssb.getConfig() != null) {
                    sections.add(new ProfilePayload(Utilities.getLocalizedMessage("config_general_dalvavioContainer_dalvavioContainerGeneral_ssb"), IosProfileConfigType.ssbConfig.toString()));
                }
                if (clientCert.getCertificates() != null) {
                    sections.add(new ProfilePayload(Utilities.getLocalizedMessage("general_clientCertificate"), IosProfileConfigType.pkcs12Certificate.toString()));
                }
                if (rootCert.getCertificates() != null) {
                    sections.add(new ProfilePayload(Utilities.getLocalizedMessage("general_rootCertificate"), IosProfileConfigType.rootCertificate.toString()));
                }
                // Each SCEP record gets its own entry with its uuid and URL, so records can be
                // shown, edited and deleted one by one. Inside the loop body, scep names the
                // record, not the field.
                if (scep.getScepList() != null) {
                    for (Scep scep : scep.getScepList()) {
                        sections.add(new ProfilePayload(Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_scep"), IosProfileConfigType.scep.toString(), scep.getUuid(), scep.getUrl()));
                    }
                }                
            } catch (Exception e) {
                // Catches any exception from key generation, decryption, JSON parsing or building
                // the containers.
                logger.error("could not load profile from file \"" + profile.getMdmFile().getFileName() + "\"", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/ios/listProfiles.xhtml");
                
                return;
            } finally {
                // The key bytes are zeroed whether loading succeeded or not, before the stream is
                // closed.
                Arrays.fill(decryptionKey, (byte) 0);
                
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        logger.warn("could not close input stream ", e);
                    }
                }
            }
        }
        
        // Both paths end here. The profile's operating systems are preselected as id strings,
        // which onSave parses back with Long.valueOf.
        selectedOsIds = new ArrayList<>();        
        for (Os os : profile.getOss()) {
            selectedOsIds.add(String.valueOf(os.getOsId()));
        }
        
        // The base class prepares the customer list that onSave walks when the session works in an
        // MTA account.
        super.initCustomersForMta();
        
        currentPage = "/content/profiles/ios/sophoscontainer/showDalvavioContainerProfile.xhtml";
    }
    
    
    /**
     * This method replaces a section if it exists. The identification is based on the uuid.
     * For new sections the  new section will be added to the sections.
     * @param section the section to replace or add
     */
    protected void replaceOrAddSection(ProfilePayload section) {
        boolean found = false;
        int index = 0;

        // The section's uuid must not be null, since equals is called on it. Only the first entry
        // with an equal uuid is replaced.
        for (int i = 0; i < this.sections.size(); i++) {
            if (section.getUuid().equals(this.sections.get(i).getUuid())) {
                index = i;
                found = true;
                break;
            }
        }

        if (found) {
            this.sections.remove(index);
        }

        // The section is always appended, so a replaced entry moves to the end. Example: for
        // entries A, B, C where the new B' shares B's uuid, the list becomes A, C, B'.
        this.sections.add(section);
    }
    
    
    /**
     * Rebuilds customSseProperties from the key/value map of the current SSE config, sorted by the
     * natural order of CustomSseProperty. An absent map gives an empty list. sse must already hold
     * a config, or getConfig().any() fails.
     */
    protected void initCustomSseProperties() {
        logger.debug("initCustomSseProperties()");

        customSseProperties = new ArrayList<>();
        if (sse.getConfig().any() != null) {
            customSseProperties = sse.getConfig().any().entrySet().stream().map(entry -> new CustomSseProperty(entry.getKey(), entry.getValue())).sorted().collect(Collectors.toList());
        }        
    }
    
    
    /**
     * Fills both certificate choosers from the certificates stored in appConfigurationContainer,
     * not from the section containers. Only saved certificates can therefore be picked, for
     * example as a SCEP CA.
     */
    protected void initProfileCertificates() {
        logger.debug("initProfileCertificates()");

        profileClientCertificates = new ArrayList<>();
        profileRootCertificates = new ArrayList<>();

        if (appConfigurationContainer.getConfiguration().getRootCertificates() != null) {
            for (RootCertificate cert : appConfigurationContainer.getConfiguration().getRootCertificates()) {
                profileRootCertificates.add(new SelectItem(cert.getUuid(), cert.getName()));
            }
        }
        if (appConfigurationContainer.getConfiguration().getClientCertificates() != null) {
            for (ClientCertificate cert : appConfigurationContainer.getConfiguration().getClientCertificates()) {
                profileClientCertificates.add(new SelectItem(cert.getUuid(), cert.getName()));
            }
        }

        Collections.sort(profileClientCertificates, new SelectItemComparator());
        Collections.sort(profileRootCertificates, new SelectItemComparator());

        // placeholder entry for the "not-a-certificate" case

        profileClientCertificates.add(0, new SelectItem(NO_CERT, Utilities.getLocalizedMessage("general_none")));
        // As with the client list, the placeholder is inserted after sorting, so it stays first in
        // either list whatever the certificate names are.
        profileRootCertificates.add(0, new SelectItem(NO_CERT, Utilities.getLocalizedMessage("general_none")));

    }
    
    
    /**
     * Undoes unsaved certificate edits on cancel by putting the copies taken in
     * onShowDalvavioContainerConfig back into the configuration. Each copy is then cleared so a
     * later cancel cannot apply it again. A null or empty copy leaves the stored list as it is.
     */
    protected void resetCertificates() {
        logger.debug("resetCertificates()");

        if (rootCert != null && originalRootCerts != null && !originalRootCerts.isEmpty()) {
            appConfigurationContainer.getConfiguration().setRootCertificates(originalRootCerts);
            originalRootCerts = null;
        }
        if (clientCert != null && originalClientCerts != null && !originalClientCerts.isEmpty()) {
            appConfigurationContainer.getConfiguration().setClientCertificates(originalClientCerts);
            originalClientCerts = null;
        }
    }
    
    
    /**
     * Opens the section chooser to add a section. editMode is switched on and the certificate
     * choosers are refreshed.
     */
    public void onAddNewDalvavioContainerConfig() {
        logger.debug("onAddNewDalvavioContainerConfig()");

        // Cleared so the chooser starts empty. onSelectDalvavioContainerConfig rejects a null or
        // empty option.
        configOption = null;
        editMode = true;

        initProfileCertificates();

        currentPage = "/content/profiles/ios/sophoscontainer/configs/generalConfig.xhtml";
    }
    
    
    /**
     * Leaves a section page without saving. For an existing section it restores the certificate
     * copies and goes back to the profile overview; for a new section it goes back to the chooser.
     */
    public void onCancelConfig() {
        logger.debug("onCancelConfig()");

        if (modifyPayload) {
            resetCertificates();
            currentPage = "/content/profiles/ios/sophoscontainer/showDalvavioContainerProfile.xhtml";
        } else {
            currentPage = "/content/profiles/ios/sophoscontainer/configs/generalConfig.xhtml";
        }
    }
    
    
    /**
     * Opens one stored section for viewing or editing, with the section type read from
     * smc_param_objectId. uuid is used only for SCEP, which can have several records.
     * modifyPayload is set so the save handler does not add a second overview entry for the
     * section.
     */
    public void onShowDalvavioContainerConfig(String uuid) {
        logger.debug("onShowDalvavioContainerConfig()");
        
        // Copies the current request's parameters into params, so the type and mode below come
        // from the entry that was clicked.
        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
        
        modifyPayload = true;
        
        initProfileCertificates();
        
        String type = params.getAsStringParam("smc_param_objectId");
        editMode = params.getParamAsBoolean("smc_param_editMode");
        
        if (IosProfileConfigType.dalvavioContainerGeneral.toString().equals(type)) {
            general.setConfig(appConfigurationContainer.getConfiguration().getAppConfigurationGeneral());
            general.setEnFormat(localeChangerBean.isEnFormat());
            general.setImperialUnits(localeChangerBean.isImperialUnits());

            currentPage = "/content/profiles/ios/sophoscontainer/configs/containerGeneralConfig.xhtml";
        } else if (IosProfileConfigType.ssePolicy.toString().equals(type)) {
            sse.setConfig(appConfigurationContainer.getConfiguration().getSseConfiguration());
            initCustomSseProperties();
            
            currentPage = "/content/profiles/ios/sophoscontainer/configs/ssePolicy.xhtml";
        } else if (IosProfileConfigType.sswPolicy.toString().equals(type)) {
            ssw.setConfig(appConfigurationContainer.getConfiguration().getSswConfiguration());

            currentPage = "/content/profiles/ios/sophoscontainer/configs/sswPolicy.xhtml";
        } else if (IosProfileConfigType.ssbConfig.toString().equals(type)) {
            ssb.setConfig(appConfigurationContainer.getConfiguration().getSsbConfiguration());

            currentPage = "/content/profiles/ios/sophoscontainer/configs/ssbConfig.xhtml";            
        } else if (IosProfileConfigType.pkcs12Certificate.toString().equals(type)) {
            clientCert.setCertificates(appConfigurationContainer.getConfiguration().getClientCertificates());
            
            // A copy of the current list is kept so that onCancelConfig can restore it through
            // resetCertificates.
            if (appConfigurationContainer.getConfiguration().getClientCertificates() != null) {
                originalClientCerts = new ArrayList<>();
                originalClientCerts.addAll(appConfigurationContainer.getConfiguration().getClientCertificates());
            }
            
            currentPage = "/content/profiles/ios/sophoscontainer/configs/clientCertificate.xhtml";
        } else if (IosProfileConfigType.rootCertificate.toString().equals(type)) {
            rootCert.setCertificates(appConfigurationContainer.getConfiguration().getRootCertificates());
            rootCert.setSceps(appConfigurationContainer.getConfiguration().getScep());
            
            if (appConfigurationContainer.getConfiguration().getRootCertificates() != null) {
                originalRootCerts = new ArrayList<>();
                originalRootCerts.addAll(appConfigurationContainer.getConfiguration().getRootCertificates());
            }              
            currentPage = "/content/profiles/ios/sophoscontainer/configs/rootCertificate.xhtml";
        } else if (IosProfileConfigType.scep.toString().equals(type)) {
            scep.setScepList(appConfigurationContainer.getConfiguration().getScep());
            // Selects the record whose uuid was clicked, for editing.
            scep.initScepForUuid(uuid);

            currentPage = "/content/profiles/ios/sophoscontainer/configs/scep.xhtml";
        }
    }
    
    
    /**
     * Removes one section from the configuration, together with its overview entry;
     * smc_param_objectId picks the section as in onShowDalvavioContainerConfig. A type that
     * matches no branch changes nothing. Each branch removes only the first overview entry of that
     * type, or for SCEP the one with the given uuid; if none is found, List.remove(null) just
     * returns false.
     */
    public void onDeleteDalvavioContainerConfig(String uuid) {
        logger.debug("onDeleteDalvavioContainerConfig()");
        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
        
        String type = params.getAsStringParam("smc_param_objectId");
        
        if (IosProfileConfigType.dalvavioContainerGeneral.toString().equals(type)) {
            
            // Clearing the flag makes onSave reject the profile until a general section is added
            // again.
            general.setConfigured(false);
            
            general.setConfig(null);
            appConfigurationContainer.getConfiguration().setAppConfigurationGeneral(general.getConfig());
            
            ProfilePayload toRemove = null;            
            
            for (ProfilePayload pp : sections) {
                if (pp.getType().equals(IosProfileConfigType.dalvavioContainerGeneral.toString())) {
                    toRemove = pp;
                    break;
                }
            }

            sections.remove(toRemove);  
        } else if (IosProfileConfigType.ssePolicy.toString().equals(type)) {
            
            sse.setConfigured(false);
            
            sse.setConfig(null);
            appConfigurationContainer.getConfiguration().setSseConfiguration(sse.getConfig());
            
            ProfilePayload toRemove = null;
            
            for (ProfilePayload pp : sections) {
                if (pp.getType().equals(IosProfileConfigType.ssePolicy.toString())) {
                    toRemove = pp;
                    break;
                }
            }

            sections.remove(toRemove);
        } else if (IosProfileConfigType.sswPolicy.toString().equals(type)) {
            ssw.setConfigured(false);
            ssw.setConfig(null);
            appConfigurationContainer.getConfiguration().setSswConfiguration(ssw.getConfig());
            
            ProfilePayload toRemove = null;
            
            for (ProfilePayload pp : sections) {
                if (pp.getType().equals(IosProfileConfigType.sswPolicy.toString())) {
                    toRemove = pp;
                    break;
                }
            }

            sections.remove(toRemove);
        } else if (IosProfileConfigType.ssbConfig.toString().equals(type)) {
            ssb.setConfigured(false);
            ssb.setConfig(null);
            appConfigurationContainer.getConfiguration().setSsbConfiguration(ssb.getConfig());
            
            ProfilePayload toRemove = null;
            
            for (ProfilePayload pp : sections) {
                if (pp.getType().equals(IosProfileConfigType.ssbConfig.toString())) {
                    toRemove = pp;
                    break;
                }
            }

            sections.remove(toRemove);          
        } else if (IosProfileConfigType.pkcs12Certificate.toString().equals(type)) {
            clientCert.setConfigured(false);
            
            appConfigurationContainer.getConfiguration().setClientCertificates(null);
            
            ProfilePayload toRemove = null;
            
            for (ProfilePayload pp : sections) {
                if (pp.getType().equals(IosProfileConfigType.pkcs12Certificate.toString())) {
                    toRemove = pp;
                    break;
                }
            }

            sections.remove(toRemove);
        } else if (IosProfileConfigType.rootCertificate.toString().equals(type)) {
            
            // The root certificate section cannot be deleted while one of its certificates is
            // still the CA of a SCEP record. The uuid, the hash of the content and the name must
            // all match. Example: a record with caUuid X, the fingerprint of X's content and X's
            // name blocks the deletion; a record whose name differs does not.
            for (RootCertificate cert : appConfigurationContainer.getConfiguration().getRootCertificates()) {
                if (appConfigurationContainer.getConfiguration().getScep() != null) {                    
                    for (Scep tmpScep : appConfigurationContainer.getConfiguration().getScep()) {                        
                        try {
                            if (cert.getUuid().equals(tmpScep.getCaUuid()) && scep.calculateHash(cert.getContent()).equals(tmpScep.getCaFingerprint())) {
                                if (cert.getName().equals(tmpScep.getCaName())) {
                                    Utilities.addGlobalMessageToContext("config_general_dalvavioContainer_dalvavioContainerGeneral_certificate_certificatesInPayload", 
                                            "config_general_dalvavioContainer_dalvavioContainerGeneral_certificate_certificatesInPayload", FacesMessage.SEVERITY_ERROR);
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            // A failed hash stops the whole deletion with an error message and
                            // changes nothing.
                            logger.warn("could not read x.509 certificate", e);
                            Utilities.addGlobalMessageToContext("x509_cert_not_readable", "x509_cert_not_readable", FacesMessage.SEVERITY_ERROR);
                            return;
                        }
                    }
                }
            }
                      
            rootCert.setConfigured(false);
            appConfigurationContainer.getConfiguration().setRootCertificates(null);
            
            ProfilePayload toRemove = null;
            
            for (ProfilePayload pp : sections) {
                if (pp.getType().equals(IosProfileConfigType.rootCertificate.toString())) {
                    toRemove = pp;
                    break;
                }
            }
            
            sections.remove(toRemove);
        } else if (IosProfileConfigType.scep.toString().equals(type)) {
            
            scep.setConfigured(false);
            
            // Only the record with this uuid is removed from the container's list, and the shorter
            // list is written back to the configuration.
            scep.remove(uuid);                  
            appConfigurationContainer.getConfiguration().setScep(scep.getScepList());
            
            ProfilePayload toRemove = null;
            
            for (ProfilePayload pp : sections) {
                if (pp.getType().equals(IosProfileConfigType.scep.toString()) && uuid.equals(pp.getUuid())) {
                    toRemove = pp;
                    break;
                }
            }
            
            sections.remove(toRemove);
        }
    }
    
    
    /**
     * Goes from the chooser back to the profile overview without changing anything.
     */
    public void onCancelSelectDalvavioContainerConfig() {
        logger.debug("onCancelSelectDalvavioContainerConfig()");

        currentPage = "/content/profiles/ios/sophoscontainer/showDalvavioContainerProfile.xhtml";
    }
    
    
    /**
     * Starts adding a new section of the type picked in the chooser; configOption must be the name
     * of an IosProfileConfigType constant. modifyPayload is cleared so the save handler adds a new
     * overview entry. A type with no case below leaves currentPage unchanged.
     */
    public void onSelectDalvavioContainerConfig() {
        logger.debug("onSelectDalvavioContainerConfig()");

        if (configOption == null || configOption.isEmpty()) {
            Utilities.addGlobalMessageToContext("general_no_configuration_selected", "general_no_configuration_selected", FacesMessage.SEVERITY_WARN);
            return;
        }

        // valueOf throws IllegalArgumentException for a name that is not a constant. The check
        // above catches only null and empty values.
        configType = IosProfileConfigType.valueOf(configOption);

        modifyPayload = false;
        editMode = true;

        switch (configType) {
            case dalvavioContainerGeneral:
                general.initSelectables();
                general.initDefault();
                general.setEnFormat(localeChangerBean.isEnFormat());
                general.setImperialUnits(localeChangerBean.isImperialUnits());

                currentPage = "/content/profiles/ios/sophoscontainer/configs/containerGeneralConfig.xhtml";
                break;

            case ssePolicy:
                sse.initPolicySelectables();
                
                // The customer is reloaded from the service to read its tc.email property. That
                // property and the system SSE license seed the SSE defaults.
                Customer customer = customerService.get(sessionInformation.getCurrentCustomer().getCustomerId());
                
                sse.initPolicyDefault(mdmSystemConfiguration.getCoreSseLicense(), customer.getPropertyValue("tc.email"));
                
                // Fills the custom property table from the fresh SSE config.
                initCustomSseProperties();

                currentPage = "/content/profiles/ios/sophoscontainer/configs/ssePolicy.xhtml";
                break;

            case sswPolicy:
                ssw.initPolicySelectables();
                ssw.initPolicyDefault();
                
                currentPage = "/content/profiles/ios/sophoscontainer/configs/sswPolicy.xhtml";
                break;
            case ssbConfig:
                ssb.initConfigDefault();
                
                currentPage = "/content/profiles/ios/sophoscontainer/configs/ssbConfig.xhtml";
                break;
            case pkcs12Certificate:
                clientCert.initDefault();
                
                currentPage = "/content/profiles/ios/sophoscontainer/configs/clientCertificate.xhtml";
                break;
            case rootCertificate:
                rootCert.initDefault();
                
                currentPage = "/content/profiles/ios/sophoscontainer/configs/rootCertificate.xhtml";
                break;
            case scep:
                scep.initSelectables();
                scep.initDefault(OsPlatform.ios);

                currentPage = "/content/profiles/ios/sophoscontainer/configs/scep.xhtml";
                break;
        }
    }
    
    
    /**
     * Checks and saves the whole profile. The steps run in this order: base checks, required
     * sections, license, profile properties, operating systems, customers, encryption and save. An
     * empty result keeps the user on the page with the messages added, and success redirects to
     * the profile list. Changes made to profile before a later step fails stay on the in-memory
     * profile.
     */
    public String onSave() {
        logger.debug("onSave()");
        
        if (!checkSave(false)) {
            return "";
        }
        
        // the general configuration and at least one of sse, ssw or ssb are required
        if (!(general.isConfigured() && (sse.isConfigured() || ssw.isConfigured() || ssb.isConfigured()))) {
            // Example: general plus ssb passes this check; general alone, or sse and ssw without
            // general, stops here with this error.
            Utilities.addGlobalMessageToContext("config_general_dalvavioContainer_dalvavioContainerGeneral_error_payloadMissing", 
                    "config_general_dalvavioContainer_dalvavioContainerGeneral_error_payloadMissing", FacesMessage.SEVERITY_ERROR);
            return "";
        }       
        
        // Without the advanced license on the current customer, the request is rejected outright
        // and no form message is shown.
        if (!sessionInformation.getCurrentCustomer().getAdvancedLicense()) {
            logger.error("dalvavio container general cannot be configured, user has insufficient rights.");
            SecurityUtilities.rejectRequest();
            return "";
        }
        
        // A configured SSE section gets the current system SSE license at every save.
        if (sse.isConfigured()) {
            appConfigurationContainer.getConfiguration().getSseConfiguration().setLicense(mdmSystemConfiguration.getCoreSseLicense());
        }
        
        // These profile properties copy the configured flags of sse, ssw and ssb. They overwrite
        // the values that the section save handlers set.
        profile.setProperty("DalvavioContainerSseConfigured", String.valueOf(sse.isConfigured()));
        profile.setProperty("DalvavioContainerSswConfigured", String.valueOf(ssw.isConfigured()));
        profile.setProperty("DalvavioContainerSsbConfigured", String.valueOf(ssb.isConfigured()));
        
        // The operating systems are rebuilt from the page's selection. Each selected id is matched
        // against oss, and ids with no match are skipped. Each id must parse as a long.
        profile.getOss().clear();
        
        // add the os(s) which were selected from the page
        for (String osID : selectedOsIds) {
            for (Os os : oss) {
                if (Long.valueOf(osID).equals(os.getOsId())) {
                    profile.addOs(os);
                    break;
                }
            }
        }
        
        // Customers are reassigned only when the session works in an MTA account; otherwise the
        // assignments are left as they are.
        if (sessionInformation.isMtaWorkingInMtaAccount()) {
            logger.debug("adding assigned customers to object");
            
            // Example: current customer 5, automatic ids {7}, selected ids {"9"} and customers 7,
            // 8 and 9 give assigned customers 5, 7 and 9; customer 8 is dropped.
            profile.getAssignedCustomers().clear();
            
            // add the current customer (the one we're working in)
            profile.getAssignedCustomers().add(sessionInformation.getCurrentCustomer());
            
            for (Customer cust : customers) {
                // check if the customer is part of the automatically assigned
                // customers
                if (automaticallyAssignedCustomerIds.contains(cust.getCustomerId())) {
                    profile.getAssignedCustomers().add(cust);
                } else if (selectedCustomerIds.contains(String.valueOf(cust.getCustomerId()))) {
                    profile.getAssignedCustomers().add(cust);
                }
            }
        }
        
        byte[] encryptionKey = null;
        
        try {
            // The whole configuration is serialized to JSON and encoded as UTF-8 before
            // encryption.
            ByteArrayInputStream bis = new ByteArrayInputStream(appConfigurationContainer.toJson().getBytes("UTF-8"));
            
            // The key is for the profile's customer, as init decrypts with it. A profile without
            // an owner yet uses the working customer's id.
            encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(profile.getCustomer() != null
                    ? profile.getCustomer().getCustomerId() : sessionInformation.getCustomerId());
            
            // The file is named after the profile with a .json suffix and encrypted with the
            // customer key and the system AES init vector.
            MdmFile mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, profile.getName() + ".json", MIMETYPE_SMCPROFILE_V3, encryptionKey, mdmSystemConfiguration.getAesInitVector());
            
            // assign the encrypted json file to the profile
            profile.setMdmFile(mdmFile);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        } finally {
            // The key bytes are zeroed whether encryption succeeded or not.
            if (encryptionKey != null) {
                Arrays.fill(encryptionKey, (byte) 0);
                encryptionKey = null;
            }
        }
        
        try {
            iosProfileService.save(profile, sessionInformation.getUserName());
        } catch (NonUniqueException e) {
            Utilities.addGlobalMessageToContext("config_ios_profile_name_version_alreadyExists", "config_ios_profile_name_version_alreadyExists", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (ConcurrentModificationException cme) {
            // After a concurrent change the profile is reloaded, so a retry starts from the
            // current stored state. The save is reported as failed whatever the reload returns.
            logger.warn("could not save ios profile \"" + profile + "\"", cme);
            try {
                profile = iosProfileService.get(profile.getManagedObjectId());
            } catch (ObjectNotFoundException e1) {
                logger.error("could not find ios profile with id " + profile.getManagedObjectId());
                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
            } catch (PersistenceOperationException | NonUniqueException e1) {
                logger.error("could not load ios profile with id " + profile.getManagedObjectId() + " - database error");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            } catch (ConcurrentModificationException e1) {
                logger.error("could not load ios profile with id " + profile.getManagedObjectId() + " - concurrency issue");
                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
            }
            
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (PersistenceOperationException e) {
            logger.error("could not save ios profile with id " + profile.getManagedObjectId() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (NoSuchAlgorithmException e) {
            // A random id links the log line to the fired ErrorEvent so the two can be matched.
            String errid = UUID.randomUUID().toString();
            
            logger.error("[id=" + errid + "] could not save ios profile with id " + profile.getManagedObjectId() + " - required checksum algorithm does not exist");
            errorEvents.fire(new ErrorEvent(e, new Date(), sessionInformation.getCustomerName(), sessionInformation.getUserName(), null, ErrorEvent.Severity.HIGH, "could not save ios profile with id " + profile.getManagedObjectId() + " - required checksum algorithm does not exist", ErrorEvent.ErrorCategory.OTHER, errid));
            
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        }
        
        Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", FacesMessage.SEVERITY_INFO);
        return "/content/profiles/ios/listProfiles.xhtml?faces-redirect=true";
    }
    
    
    /**
     * Turns the general page's choices into the stored general config, stores it and drops it from
     * the container. When the passcode is enabled, the config must already have password rules.
     */
    public void onSaveDalvavioContainerGeneral() {
        logger.debug("onSaveDalvavioContainerGeneral()");
        
        // dalvavio container password configuration:
        // the selected complexity level is mapped to the pin flag and the minimum length.
        // if the passcode is disabled, no password rules are transmitted
        if (!general.isPasswordEnable()) {
            general.getConfig().setPasswordRules(null);
        } else {            
            // Complexity levels map as follows: level 0 gives no pin and length 0; 1 a pin of
            // length 4; 2 a pin of length 6; levels 3 to 6 no pin with lengths 4, 6, 8 and 10.
            // Example: level 4 gives pin false and minimum length 6.
            switch (general.getPwdComplexity()) {
                case 0:
                    general.getConfig().getPasswordRules().setPin(false);
                    general.getConfig().getPasswordRules().setMinimumLength(0);
                    break;
                case 1:
                    general.getConfig().getPasswordRules().setPin(true);
                    general.getConfig().getPasswordRules().setMinimumLength(4);
                    break;
                case 2:
                    general.getConfig().getPasswordRules().setPin(true);
                    general.getConfig().getPasswordRules().setMinimumLength(6);
                    break;
                case 3:
                    general.getConfig().getPasswordRules().setPin(false);
                    general.getConfig().getPasswordRules().setMinimumLength(4);
                    break;
                case 4:
                    general.getConfig().getPasswordRules().setPin(false);
                    general.getConfig().getPasswordRules().setMinimumLength(6);
                    break;
                case 5:
                    general.getConfig().getPasswordRules().setPin(false);
                    general.getConfig().getPasswordRules().setMinimumLength(8);
                    break;
                case 6:
                    general.getConfig().getPasswordRules().setPin(false);
                    general.getConfig().getPasswordRules().setMinimumLength(10);
                    break;
                // default case: complexity 0
                default:
                    general.getConfig().getPasswordRules().setPin(false);
                    general.getConfig().getPasswordRules().setMinimumLength(0);
                    break;
            }
        }
        
        // geofencing configuration
        // if the list is empty, we don't need to submit it
        if (general.getConfig().getGeoFencing() != null && general.getConfig().getGeoFencing().isEmpty()) {
            general.getConfig().setGeoFencing(null);
        }
        
        // time fencing configuration
        // if the list is empty, we don't need to submit it
        if (general.getConfig().getTimeFencing() != null && general.getConfig().getTimeFencing().isEmpty()) {
            general.getConfig().setTimeFencing(null);
        }
            
        // wifi fencing configuration
        // if it is optional and has no company networks, we don't need to submit it
        if (general.getConfig().getWifiFencing() != null && general.getConfig().getWifiFencing().getRequired() == false &&
                general.getConfig().getWifiFencing().getCompanyNetworks().isEmpty()) {
            general.getConfig().setWifiFencing(null);
        }
            
        // This flag is what lets onSave pass its required-section check.
        general.setConfigured(true);
        
        appConfigurationContainer.getConfiguration().setAppConfigurationGeneral(general.getConfig());
        // The profile property copies the flag. onSave does not rewrite this one, unlike the sse,
        // ssw and ssb properties.
        profile.setProperty("DalvavioContainerGeneralConfigured", "true");
        
        if (!modifyPayload) {
            sections.add(new ProfilePayload(Utilities.getLocalizedMessage("config_general_dalvavioContainer_dalvavioContainerGeneralPayload"), IosProfileConfigType.dalvavioContainerGeneral.toString()));
        }
        
        general.setConfig(null);
        currentPage = "/content/profiles/ios/sophoscontainer/showDalvavioContainerProfile.xhtml";
    }
    
    
    /**
     * Copies the SSE page's switches and values into the SSE config, then stores it. The single
     * showNotifications switch drives three settings: location detection, title detection, and
     * whether new mail shows sender and subject or nothing in the notification center.
     */
    public void onSaveSsePolicy() {
        logger.debug("onSaveSsePolicy()");
        
        sse.getConfig().setEventLocationDetection(BooleanParser.parseStringText(sse.isShowNotifications()));
        sse.getConfig().setEventTitleDetection(BooleanParser.parseStringText(sse.isShowNotifications()));
         sse.getConfig().setShowNewEmailInNotificationCenter(sse.isShowNotifications() ? SseConfiguration.ShowEmailNotificationOptions.SENDER_SUBJECT : SseConfiguration.ShowEmailNotificationOptions.DEACTIVATED);
        sse.getConfig().setUseSafeTextFields(BooleanParser.parseStringText(sse.isUseSafeTextFields()));
        sse.getConfig().setExportContactsToDevice(BooleanParser.parseStringText(sse.isExportContactsToDevice()));
        sse.getConfig().setDenyCopyCut(BooleanParser.parseStringText(sse.isDenyCopyCut()));
        sse.getConfig().setMaximumEmailSize(sse.getMaxEmailSize());
        sse.getConfig().setOpenInViewer(sse.isAllowExternalViewers() ? SseConfiguration.OpenInViewerState.ALL : SseConfiguration.OpenInViewerState.NONE);
        
        // The custom properties replace the config's extra key/value map as a whole. toMap throws
        // IllegalStateException if two entries share a key.
        if (customSseProperties != null) {
            sse.getConfig().setAll(customSseProperties.stream().collect(Collectors.toMap(CustomSseProperty::getKey, CustomSseProperty::getValue)));
        }
        
        sse.setConfigured(true);
        
        appConfigurationContainer.getConfiguration().setSseConfiguration(sse.getConfig());
        
        if (!modifyPayload) {
            sections.add(new ProfilePayload(Utilities.getLocalizedMessage("config_general_dalvavioContainer_dalvavioContainerGeneral_sse"), IosProfileConfigType.ssePolicy.toString()));
        }
        
        sse.setConfig(null);
        currentPage = "/content/profiles/ios/sophoscontainer/showDalvavioContainerProfile.xhtml";
    }
    
    
    /**
     * Opens the property dialog for a new entry with an empty key and value.
     */
    public void onNewCustomSseProperty() {
        logger.debug("onNewCustomSseProperty()");
        
        showEditSsePropertyDialog = true;        
        addNewSseProperty = true;
        
        tmpSsePropertyKey = "";
        tmpSsePropertyValue = "";
    }

    
    public void onCancelEditCustomSseProperty() {
        logger.debug("onCancelEditCustomSseProperty()");
                
        showEditSsePropertyDialog = false;  
        
        tmpSsePropertyKey = null;
        tmpSsePropertyValue = null;
    }
    
    
    /**
     * Opens the dialog on an existing property found by key, ignoring case, and the first match
     * wins. If nothing matches, the dialog keeps whatever key and value the temporary fields
     * already held.
     */
    public void onEditCustomSseProperty(String propertyKey) {
        logger.debug("onEditCustomSseProperty()");
                
        showEditSsePropertyDialog = true;        
        addNewSseProperty = false;
        
        for (CustomSseProperty prop : customSseProperties) {
            if (propertyKey.equalsIgnoreCase(prop.getKey())) {                
                tmpSsePropertyKey = prop.getKey();
                tmpSsePropertyValue = prop.getValue();

                break;
            }
        }
    }
    
    
    /**
     * Only records the key and opens the confirmation. Nothing is removed until
     * onDeleteCustomSsePropertyConfirmed runs.
     */
    public void onDeleteCustomSseProperty(String propertyKey) {
        logger.debug("onDeleteCustomSseProperty()");
        
        tmpSsePropertyKey = propertyKey;
        showConfirmDialog = true;
    }
    
    
    /**
     * Removes the first entry that CustomSseProperty.equals matches against a property built from
     * the pending key and an empty value. The change stays in the working list until the SSE
     * section and the profile are saved, hence the message.
     */
    public void onDeleteCustomSsePropertyConfirmed() {
        customSseProperties.remove(new CustomSseProperty(tmpSsePropertyKey, ""));        
        
        tmpSsePropertyKey = null;                
        
        facesContextService.addGlobalMessageToContext("new_value_set_please_save", FacesMessage.SEVERITY_INFO);
        
        showConfirmDialog = false;
    }
    
    
    /**
     * Applies the dialog. In add mode, a property the list already contains (by
     * CustomSseProperty.equals) is reported on the key field and the dialog stays open. In edit
     * mode, the first entry whose key matches, ignoring case, gets the new value and keeps its
     * key.
     */
    public void onApplyCustomSseProperty() {
        logger.debug("onApplyCustomSseProperty()");
        
        boolean duplicate = customSseProperties.contains(new CustomSseProperty(tmpSsePropertyKey, tmpSsePropertyValue)) && addNewSseProperty;
        if (duplicate) {
            facesContextService.addErrorToComponent("iosProfileFormV3:ssePropertyName", "propertykey_duplicate");
        } else {
            if (!addNewSseProperty) {
                for (CustomSseProperty prop : customSseProperties) {
                    if (tmpSsePropertyKey.equalsIgnoreCase(prop.getKey())) {
                        prop.setValue(tmpSsePropertyValue);
                        
                        break;
                    }
                }
            } else {
                customSseProperties.add(new CustomSseProperty(tmpSsePropertyKey, tmpSsePropertyValue));
                // Keeps the table in the same natural order that initCustomSseProperties produces.
                Collections.sort(customSseProperties);
            }
            
            facesContextService.addGlobalMessageToContext("new_value_set_please_save", FacesMessage.SEVERITY_INFO);
            
            showEditSsePropertyDialog = false;
            tmpSsePropertyKey = null;
            tmpSsePropertyValue = null;
        }
    }
    
    
    /**
     * Collects all eleven storage providers in a fixed order and stores them in the SSW config.
     * Each enabled WebDAV provider needs a non-empty URL and user; if any lacks one, its error
     * flag is set and nothing is stored. Unlike the other section handlers, this one keeps the
     * container's config after saving.
     */
    public void onSaveSswPolicy() {
        logger.debug("onSaveSsWPolicy()");
        
        boolean providerMissing = false;

        List<SswConfiguration.ProviderData> tmpProviders = new ArrayList<>();
        tmpProviders.add(ssw.getProviderDocuments());
        tmpProviders.add(ssw.getProviderDropbox());
        tmpProviders.add(ssw.getProviderGoogleDrive());
        tmpProviders.add(ssw.getProviderLocal());
        tmpProviders.add(ssw.getProviderMediacenter());
        tmpProviders.add(ssw.getProviderOnedrive());
        tmpProviders.add(ssw.getProviderBox());
        tmpProviders.add(ssw.getProviderEgnyte());
        tmpProviders.add(ssw.getProviderWebdav1());
        tmpProviders.add(ssw.getProviderWebdav2());
        tmpProviders.add(ssw.getProviderWebdav3());

        // The flags are cleared first, so a provider fixed since the last attempt no longer shows
        // an error.
        ssw.setProviderWebdav1Error(false);
        ssw.setProviderWebdav2Error(false);
        ssw.setProviderWebdav3Error(false);

        // Example: WebDAV 1 enabled with a URL but an empty user sets its flag; disabled with both
        // fields empty, it passes.
        if (ssw.getProviderWebdav1().getEnable() && (ssw.getProviderWebdav1().getUrl() == null || ssw.getProviderWebdav1().getUrl().isEmpty() || ssw.getProviderWebdav1().getUser() == null || ssw.getProviderWebdav1().getUser().isEmpty())) {
            ssw.setProviderWebdav1Error(true);
            providerMissing = true;
        }

        if (ssw.getProviderWebdav2().getEnable() && (ssw.getProviderWebdav2().getUrl() == null || ssw.getProviderWebdav2().getUrl().isEmpty() || ssw.getProviderWebdav2().getUser() == null || ssw.getProviderWebdav2().getUser().isEmpty())) {
            ssw.setProviderWebdav2Error(true);
            providerMissing = true;
        }

        if (ssw.getProviderWebdav3().getEnable() && (ssw.getProviderWebdav3().getUrl() == null || ssw.getProviderWebdav3().getUrl().isEmpty() || ssw.getProviderWebdav3().getUser() == null || ssw.getProviderWebdav3().getUser().isEmpty())) {
            ssw.setProviderWebdav3Error(true);
            providerMissing = true;
        }

        if (providerMissing) {
            Utilities.addGlobalMessageToContext("config_general_dalvavioContainer_dalvavioContainerGeneral_ssw_missingProviderConfiguration", 
                    "config_general_dalvavioContainer_dalvavioContainerGeneral_ssw_missingProviderConfiguration", FacesMessage.SEVERITY_ERROR);
            return;
        }

        ssw.getConfig().setProviders(tmpProviders);

        appConfigurationContainer.getConfiguration().setSswConfiguration(ssw.getConfig());
        
        ssw.setConfigured(true);
        
        profile.setProperty("DalvavioContainerSswConfigured", "true");
        
        if (!modifyPayload) {
            sections.add(new ProfilePayload(Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_mobileEncryption"), IosProfileConfigType.sswPolicy.toString()));
        }
        
        currentPage = "/content/profiles/ios/sophoscontainer/showDalvavioContainerProfile.xhtml";
    }
    
    
    /**
     * Stores the SSB config. At least one domain item is required; otherwise the section stays
     * unsaved and an error is shown.
     */
    public void onSaveSsbConfig() {
        logger.debug("onSaveSsbConfig()");
        
        if (ssb.getDomainItems().isEmpty()) {
            Utilities.addGlobalMessageToContext("general_empty_list_not_allowed", "general_empty_list_not_allowed", FacesMessage.SEVERITY_ERROR);
            return;
        }
        
        ssb.setConfigured(true);
        
        appConfigurationContainer.getConfiguration().setSsbConfiguration(ssb.getConfig());
        
        profile.setProperty("DalvavioContainerSsbConfigured", "true");
        
        if (!modifyPayload) {
            sections.add(new ProfilePayload(Utilities.getLocalizedMessage("config_general_dalvavioContainer_dalvavioContainerGeneral_ssb"), IosProfileConfigType.ssbConfig.toString()));
        }
        
        ssb.setConfig(null);
        currentPage = "/content/profiles/ios/sophoscontainer/showDalvavioContainerProfile.xhtml";
    }
    
    
    /**
     * Checks and stores the SCEP record being edited. Its subject, when given, must contain CN=,
     * and a CA must be chosen from the root certificates, with NO_CERT counting as none. The CA's
     * fingerprint and name are copied onto the record before it is stored.
     */
    public void onSaveScep() {
        logger.debug("onSaveScep()");
        
        if (scep.getTmpScep().getSubject() != null && !scep.getTmpScep().getSubject().contains("CN=")) {
            Utilities.addGlobalMessageToContext("config_appleiphone_editConfiguration_scep_scepSubjectMustContainCN", "config_appleiphone_editConfiguration_scep_scepSubjectMustContainCN", FacesMessage.SEVERITY_ERROR);
            return;
        }
        
        if (StringUtils.isBlank(scep.getTmpScep().getCaUuid()) || scep.getTmpScep().getCaUuid().equals(NO_CERT)) {
            facesContextService.addErrorToComponent("iosProfileFormV3:iosProfileCaCertSelect", "javax.faces.component.UIInput.REQUIRED");
            return;
        }

        // Only the first root certificate with the chosen uuid is used. If none matches, the
        // record's fingerprint and name stay as they were.
        if (scep.getTmpScep().getCaUuid() != null) {
            try {
                for (RootCertificate cert : appConfigurationContainer.getConfiguration().getRootCertificates()) {
                    if (cert.getUuid().equals(scep.getTmpScep().getCaUuid())) {
                        // add the ca fingerprint by calculating it.
                        scep.getTmpScep().setCaFingerprint(scep.calculateHash(cert.getContent()));
                        scep.getTmpScep().setCaName(cert.getName());
                        
                        break;
                    }
                }
            } catch (Exception e) {
                logger.warn("could not read x.509 certificate", e);
                Utilities.addGlobalMessageToContext("x509_cert_not_readable", "x509_cert_not_readable", FacesMessage.SEVERITY_ERROR);
                return;
            }
        }

        scep.setAlternativeNameForSave();
        scep.setKeyUsageForSave();
        
        // A new record is appended to the list and gets its own overview entry. An edited record
        // replaces the record with the same uuid in the list and in sections, so its entry moves
        // to the end and shows the URL, which may have changed.
        if (!modifyPayload) {
            sections.add(new ProfilePayload(Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_scep"), IosProfileConfigType.scep.toString(), scep.getTmpScep().getUuid(), scep.getTmpScep().getUrl()));
            scep.getScepList().add(scep.getTmpScep());
        } else {
            scep.addOrReplaceScep(scep.getTmpScep());
            replaceOrAddSection(new ProfilePayload(Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_scep"), IosProfileConfigType.scep.toString(), scep.getTmpScep().getUuid(), scep.getTmpScep().getUrl()));
        }

        scep.setConfigured(true);
        
        // The container's full list is written back, so the configuration holds every SCEP record.
        appConfigurationContainer.getConfiguration().setScep(scep.getScepList());
        
        currentPage = "/content/profiles/ios/sophoscontainer/showDalvavioContainerProfile.xhtml";
    }
    
    
    /**
     * Passes a client certificate upload to the shared upload code.
     */
    public void onUploadClientCertificate(FileUploadEvent event) {
        logger.debug("onUploadClientCertificate()");
        
        uploadCertificate(false, event);
    }
    
    
    /**
     * Stores the client certificate list from the container, adds an overview entry for a new
     * section and drops the list from the container.
     */
    public void onSaveClientCertificate() {
        logger.debug("onSaveClientCertificate()");
        
        clientCert.setConfigured(true);
        appConfigurationContainer.getConfiguration().setClientCertificates(clientCert.getCertificates());
        
        if (!modifyPayload) {
            sections.add(new ProfilePayload(Utilities.getLocalizedMessage("general_clientCertificate"), IosProfileConfigType.pkcs12Certificate.toString()));
        }
        
        clientCert.setCertificates(null);
        
        currentPage = "/content/profiles/ios/sophoscontainer/showDalvavioContainerProfile.xhtml";
    }
    
    
    public void onUploadRootCertificate(FileUploadEvent event) {
        logger.debug("onUploadRootCertificate()");
        
        uploadCertificate(true, event);
    }
    
    
    /**
     * Works like onSaveClientCertificate, but for the root certificate list. That list is what
     * initProfileCertificates offers as SCEP CAs.
     */
    public void onSaveRootCertificate() {
        logger.debug("onSaveRootCertificate()");
        
        rootCert.setConfigured(true);     
        appConfigurationContainer.getConfiguration().setRootCertificates(rootCert.getCertificates());
        
        if (!modifyPayload) {
            sections.add(new ProfilePayload(Utilities.getLocalizedMessage("general_rootCertificate"), IosProfileConfigType.rootCertificate.toString()));
        }
        
        rootCert.setCertificates(null);
        
        currentPage = "/content/profiles/ios/sophoscontainer/showDalvavioContainerProfile.xhtml";
    }
    
    
    /**
     * Upload client or root certificate.
     * 
     * @param isRootCert root certificate if true, client certificate otherwise
     * @param event primefaces file upload event
     */
    protected void uploadCertificate(boolean isRootCert, FileUploadEvent event) {
        logger.debug("onUploadCertificate()");
        
        try {
            uploadedFile = event.getFile();
            
            // With no file there is nothing to do. A zero-byte file is reported as an error.
            if (uploadedFile == null) {
                return;
            }
            
            if (uploadedFile.getSize() == 0) {
                Utilities.addGlobalMessageToContext("file_size_0", "file_size_0", FacesMessage.SEVERITY_ERROR);
                return;
            }
            
            String contentType = uploadedFile.getContentType();
            
            if (contentType == null || contentType.isEmpty()) {
                contentType = MIMETYPE_FALLBACK;
            }
            
            InputStream in = null;
            
            try {
                in = new BufferedInputStream(uploadedFile.getInputstream());
                
                if (isRootCert) {
                    try {
                        // Root certificates are parsed as X.509. The DER encoding is kept both as
                        // bytes and as Base64 content, the subject DN becomes the name, and a
                        // fresh random uuid identifies the certificate.
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        X509Certificate cert = (X509Certificate) cf.generateCertificate(in);

                        rootCert.setUploadedKeyStoreBytes(cert.getEncoded());
                        rootCert.getTmpCert().setName(cert.getSubjectDN().toString());
                        rootCert.getTmpCert().setContent(Base64.encodeBase64String(rootCert.getUploadedKeyStoreBytes()));
                        rootCert.getTmpCert().setUuid(UUID.randomUUID().toString());

                        // addOrReplaceCertificates returns the uuid of the certificate it
                        // replaced, or null if it only added one. SCEP records that referenced the
                        // replaced certificate take over the new certificate's uuid, fingerprint
                        // and name, so they still match it in the delete check.
                        String uuidOfCertRemoved = rootCert.addOrReplaceCertificates(rootCert.getTmpCert());

                        // if an existing certificate was replaced, scep records referencing it
                        // get the uuid, fingerprint and name of the new certificate.
                        if (uuidOfCertRemoved != null && scep.getScepList() != null) {
                            try {
                                for (Scep tmpScep : scep.getScepList()) {
                                    if (tmpScep.getCaUuid() != null && tmpScep.getCaUuid().equals(uuidOfCertRemoved)) {
                                        // add the ca fingerprint by calculating it.
                                        tmpScep.setCaFingerprint(scep.calculateHash(rootCert.getTmpCert().getContent()));
                                        tmpScep.setCaName(rootCert.getTmpCert().getName());
                                        tmpScep.setCaUuid(rootCert.getTmpCert().getUuid());
                                    }
                                }
                            } catch (Exception e) {
                                logger.warn("could not read x.509 certificate", e);
                                Utilities.addGlobalMessageToContext("x509_cert_not_readable", "x509_cert_not_readable", FacesMessage.SEVERITY_ERROR);
                                return;
                            }
                        }

                        // A fresh temporary certificate is prepared for the next upload, both here
                        // on success and below on a parse failure.
                        rootCert.setTmpCert(new RootCertificate());
                    } catch (Exception e) {
                        logger.warn("could not read x.509 certificate", e);
                        Utilities.addGlobalMessageToContext("x509_cert_not_readable", "x509_cert_not_readable", FacesMessage.SEVERITY_ERROR);
                        
                        rootCert.setTmpCert(new RootCertificate());
                        return;
                    }
                } else {
                    // Client certificate bytes are stored unparsed and the password dialog flag is
                    // set. Nothing is added to the list here.
                    clientCert.setUploadedKeyStoreBytes(IOUtils.toByteArray(in));
                    
                    clientCert.setShowPasswordDialog(true);
                }
            } finally {
                // The upload reference is dropped and the stream closed whether parsing succeeded
                // or not.
                uploadedFile = null;
                
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        logger.warn("could not close input stream ", e);
                    }
                }
            }
        } catch (Exception e) {
            // Failures outside certificate parsing, such as reading the upload stream, end here
            // with a generic message.
            logger.error("could not upload certificate", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        }
    }
    
    
    /**
     * Duplicates the current profile.
     * @return the name of the page the user has to be redirected to.
     */
    public String onDuplicateProfile() {
        logger.debug("onDuplicateProfile()");

        // Base-class checks decide whether duplication may go ahead. An empty result keeps the
        // user on the page.
        if (!checkDuplicateProfile(false)) {
            return "";
        }

        try {
            // The service creates the copy, and the message shows the copy's name.
            IosProfile copied = iosProfileService.duplicate(profile);

            // store message in globally available container
            Utilities.addGlobalMessageToContext("profile_duplicated", "profile_duplicated", new String[]{copied.getName()}, FacesMessage.SEVERITY_INFO);
        } catch (NonUniqueException e) {
            logger.error("Profile could not be saved. A profile with this name and version already exists.");
            Utilities.addGlobalMessageToContext("config_ios_profile_name_version_alreadyExists", "config_ios_profile_name_version_alreadyExists", FacesMessage.SEVERITY_ERROR);
        } catch (Exception e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not duplicate " + profile + ": " + e.getMessage());
        }

        // The list page is returned after success and after a caught failure alike, so error
        // messages appear there.
        return "/content/profiles/ios/listProfiles.xhtml";
    }
    
    
    public List<ProfilePayload> getSections() {
        // Overview entries in the order they were added. replaceOrAddSection moves an edited SCEP
        // entry to the end.
        return sections;
    }
    
    
    public void setSections(List<ProfilePayload> sections) {
        this.sections = sections;
    }
    
    
    public GeneralConfigContainer getGeneral() {
        return general;
    }
    
    
    public void setGeneral(GeneralConfigContainer general) {
        this.general = general;
    }
    
    
    public SseConfigContainer getSse() {
        return sse;
    }
    
    
    public void setSse(SseConfigContainer sse) {
        this.sse = sse;
    }
    
    
    public SswConfigContainer getSsw() {
        return ssw;
    }
    
    
    public void setSsw(SswConfigContainer ssw) {
        this.ssw = ssw;
    }
    
    
    public ClientCertContainer getClientCert() {
        return clientCert;
    }
    
    
    public void setClientCert(ClientCertContainer clientCert) {
        this.clientCert = clientCert;
    }
    
    
    public RootCertContainer getRootCert() {
        return rootCert;
    }
    
    
    public void setRootCert(RootCertContainer rootCert) {
        this.rootCert = rootCert;
    }
    
    
    public ScepContainer getScep() {
        return scep;
    }
    
    
    public void setScep(ScepContainer scep) {
        this.scep = scep;
    }
    
    
    public List<SelectItem> getProfileClientCertificates() {
        // Null until initProfileCertificates has run.
        return profileClientCertificates;
    }
    
    
    public List<SelectItem> getProfileRootCertificates() {
        return profileRootCertificates;
    }
    
    
    public IosSsbConfigContainer getSsb() {
        return ssb;
    }
    
    
    public void setSsb(IosSsbConfigContainer ssb) {
        this.ssb = ssb;
    }
    
    
    public AppConfigurationContainerIos getAppConfigurationContainer() {
        // The configuration currently held for the profile, including sections not yet saved to
        // the database.
        return appConfigurationContainer;
    }

    public List<CustomSseProperty> getCustomSseProperties() {
        // Working custom property list. It is null until an SSE section has been opened or chosen.
        return customSseProperties;
    }
    
    
    public void setCustomSseProperties(List<CustomSseProperty> customSseProperties) {
        this.customSseProperties = customSseProperties;
    }
    
    
    public boolean isShowEditSsePropertyDialog() {
        return showEditSsePropertyDialog;
    }
    
    
    public void setShowEditSsePropertyDialog(boolean showEditSsePropertyDialog) {
        this.showEditSsePropertyDialog = showEditSsePropertyDialog;
    }
    
    
    public boolean isAddNewSseProperty() {
        return addNewSseProperty;
    }
    
    
    public void setAddNewSseProperty(boolean addNewSseProperty) {
        this.addNewSseProperty = addNewSseProperty;
    }
    
    
    public String getTmpSsePropertyKey() {
        // Bound to the dialog's key field; it also holds the key waiting to be deleted.
        return tmpSsePropertyKey;
    }
    
    
    public void setTmpSsePropertyKey(String tmpSsePropertyKey) {
        this.tmpSsePropertyKey = tmpSsePropertyKey;
    }
    
    
    public String getTmpSsePropertyValue() {
        return tmpSsePropertyValue;
    }
    
    
    public void setTmpSsePropertyValue(String tmpSsePropertyValue) {
        this.tmpSsePropertyValue = tmpSsePropertyValue;
    }
    
    
    public boolean isShowConfirmDialog() {
        return showConfirmDialog;
    }
    
    
    public void setShowConfirmDialog(boolean showConfirmDialog) {
        this.showConfirmDialog = showConfirmDialog;
    }
    
    
    /**
     * Sets whether an existing payload is being modified.
     *
     * @param modifyPayload true if an existing payload is edited
     */
    protected void setModifyPayload(boolean modifyPayload) {
        // The flag decides whether section save handlers add a new overview entry (false) or treat
        // the section as an existing one (true).
        this.modifyPayload = modifyPayload;
    }
}
