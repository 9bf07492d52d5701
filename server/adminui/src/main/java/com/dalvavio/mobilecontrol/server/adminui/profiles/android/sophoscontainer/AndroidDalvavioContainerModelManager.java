/*
 * Backs the pages that create, show and edit an Android container profile, whose settings live in
 * one AppConfigurationContainerAndroid stored as an encrypted JSON file on the profile. init
 * either decrypts and parses that file or builds a fresh configuration with the mandatory general
 * part. It then wraps each part in its own container object and lists the parts present in
 * sections. Show and select actions load or default one part into its container and set
 * currentPage, and the matching save action writes it back into appConfigurationContainer and adds
 * a section for a new part. onSave checks the combination of parts, encrypts the JSON anew and
 * stores the profile.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.android.sophoscontainer;

import com.dalvavio.mobilecontrol.server.adminui.comparators.SelectItemComparator;
import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;
import com.dalvavio.mobilecontrol.server.adminui.locale.LocaleChanger;
import com.dalvavio.mobilecontrol.server.adminui.profiles.ProfilePayload;
import com.dalvavio.mobilecontrol.server.adminui.profiles.android.AndroidProfileBaseBean;
import com.dalvavio.mobilecontrol.server.adminui.profiles.base.sophoscontainer.ClientCertContainer;
import com.dalvavio.mobilecontrol.server.adminui.profiles.base.sophoscontainer.RootCertContainer;
import com.dalvavio.mobilecontrol.server.adminui.profiles.base.sophoscontainer.ScepContainer;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.sophoscontainer.AppConfigurationContainer;
import com.dalvavio.mobilecontrol.server.sophoscontainer.android.AppConfigurationAndroid;
import com.dalvavio.mobilecontrol.server.sophoscontainer.android.AppConfigurationContainerAndroid;
import com.dalvavio.mobilecontrol.server.sophoscontainer.android.AppConfigurationGeneralAndroid;
import com.dalvavio.mobilecontrol.server.sophoscontainer.clientcertificates.ClientCertificate;
import com.dalvavio.mobilecontrol.server.sophoscontainer.rootcertificates.RootCertificate;
import com.dalvavio.mobilecontrol.server.sophoscontainer.scep.Scep;
import com.dalvavio.mobilecontrol.server.sophoscontainer.ssb.android.SsbConfigurationAndroid;
import com.dalvavio.mobilecontrol.server.sophoscontainer.sse.CustomSseProperty;
import com.dalvavio.mobilecontrol.server.sophoscontainer.sse.SseConfiguration;
import com.dalvavio.mobilecontrol.server.sophoscontainer.sse.android.SseConfigurationAndroid;
import com.dalvavio.mobilecontrol.server.sophoscontainer.ssw.SswConfiguration;
import com.dalvavio.mobilecontrol.server.sophoscontainer.ssw.android.SswConfigurationAndroid;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.AndroidProfileConfigType;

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
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.util.IOUtils;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.UploadedFile;

/**
 * This view-scoped bean edits Android Dalvavio container profiles. It holds one container per
 * configuration part plus the list of sections shown on the overview page.
 */
@Named("androidDalvavioContainerModelManager")
@ViewScoped
public class AndroidDalvavioContainerModelManager
      extends AndroidProfileBaseBean implements Serializable {

   /**
    * Used for the messages of the custom sse property dialog and for errors tied to a single form
    * component, such as the CA select field of the SCEP page; other messages go through Utilities.
    */
   @Inject
   protected FacesContextService facesContextService;

   private static final long serialVersionUID = 5479492400947292895L;

   /**
    * MIME type given to the encrypted file that onSave builds from the configuration JSON.
    */
   public static final String MIMETYPE_SMCPROFILE_V3 = "application/json";

   public static final String GOOGLE_MAPS_URL = "http://www.google.com/maps?q=%s";

   private final static String MIMETYPE_FALLBACK = "application/octet-stream";


   /**
    * Value of the "none" entry that initProfileCertificates puts first in both certificate select
    * lists; onSaveScep treats a CA uuid equal to it the same as an empty one.
    */
   private static final String NO_CERT = " - - - ";

   /**
    * Supplies the user's number format and unit choices, copied into the general container each
    * time its page opens.
    */
   @Inject
   private LocaleChanger localeChangerBean;

   /**
    * Rows of the overview page: one per configured part and one per SCEP entry. The type string,
    * and for SCEP also the uuid, are what the delete and replace logic match on.
    */
   protected List<ProfilePayload> sections;

   /**
    * The full configuration being edited. A part saved by its page is kept here, and most save
    * actions clear their container's copy afterwards, so this object is what onSave serializes.
    */
   protected AppConfigurationContainerAndroid appConfigurationContainer;
   /**
    * Work holders for one part each. A holder carries its part only while that part's page is
    * open, and its configured flag records whether the part belongs to the profile; onSave reads
    * the flags of general, sse, ssw and ssb.
    */
   protected GeneralConfigContainer general;
   protected SseConfigContainer sse;
   protected SswConfigContainer ssw;
   protected AndroidSsbConfigContainer ssb;
   protected ClientCertContainer clientCert;
   /**
    * Snapshot of the client certificate list taken when its page opens, put back by
    * resetCertificates when that edit is cancelled.
    */
   protected List<ClientCertificate> originalClientCerts;

   protected RootCertContainer rootCert;
   /**
    * Same kind of snapshot as originalClientCerts, for the root certificates.
    */
   protected List<RootCertificate> originalRootCerts;
   protected ScepContainer scep;

   /**
    * The file of the current upload; it is set only inside uploadCertificate and set back to null
    * in that method's finally block.
    */
   protected UploadedFile uploadedFile;

   /**
    * Select items of uuid and name for the profile's client and root certificates, rebuilt on each
    * call of initProfileCertificates.
    */
   protected List<SelectItem> profileClientCertificates;
   protected List<SelectItem> profileRootCertificates;

   /**
    * Editable list of the sse part's free key/value properties; it is built from the part's map
    * when the sse page opens and reaches the part only through onSaveSsePolicy.
    */
   protected List<CustomSseProperty> customSseProperties;

   /**
    * State of the custom property dialog: whether it is shown, whether it adds a new entry (true)
    * or edits one (false), and the key and value being typed.
    */
   protected boolean showEditSsePropertyDialog = false;
   protected boolean addNewSseProperty;
   protected String tmpSsePropertyKey;
   protected String tmpSsePropertyValue;

   /**
    * Shows the confirmation before a custom sse property is deleted; the key to delete waits in
    * tmpSsePropertyKey meanwhile.
    */
   protected boolean showConfirmDialog = false;

   @PostConstruct
   public void init() {
      logger.debug("init()");

      // The profile id comes from the session, not from the request, so it must be stored there
      // before this page opens.
      Long profileId = sessionInformation.getAndroidProfileId();
      // Customer ids of the task bundles that use this profile; in an MTA account onSave assigns
      // these customers again whether or not the user selected them.
      automaticallyAssignedCustomerIds = new ArrayList<>();

      // Must run before the create branch below copies oss into the new profile.
      super.initOss();

      sections = new ArrayList<>();

      // smc_param_createNew set to true starts a new profile; otherwise the profile id from the
      // session is shown or edited.
      if (!params.getParamAsBoolean("smc_param_createNew")) {
         // do edit/show mode

         if (profileId == null) {
            // no profile id given, reject request
            logger.error("could not determine which mode is requested, rejecting access.");
            // Each rejection in init follows this pattern: an error message, navigation back to
            // the profile list and an early return that leaves the remaining fields unset.
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
            return;
         }

         editMode = params.getParamAsBoolean("smc_param_editMode");

         // The right checked depends on the edit flag: ANDROID_PROFILE_UPDATE for editing,
         // ANDROID_PROFILE_SHOW for viewing only.
         if (editMode && !SecurityUtilities.hasUserSufficientRights("ANDROID_PROFILE_UPDATE", true)) {
            // reject request
            logger.error("user has insufficient rights. could not start profile edit mode.");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
            return;
         }
         else if (!editMode && !SecurityUtilities.hasUserSufficientRights("ANDROID_PROFILE_SHOW", true)) {
            // reject request
            logger.error("user has insufficient rights. could not start profile show mode.");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
            return;
         }

         try {
            // Loading also collects the customer ids of the profile's task bundles. Each of the
            // three failures below ends the request like a rights failure, with could_not_find
            // shown for a missing or concurrently changed profile.
            profile = androidProfileService.get(profileId);
            List<TaskBundle> taskBundles = profile.getTaskBundles();
            for (TaskBundle tb : taskBundles) {
               automaticallyAssignedCustomerIds.add(tb.getCustomer().getCustomerId());
            }
         }
         catch (ObjectNotFoundException e1) {
            logger.error("could not find android profile with id " + profileId);
            Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
            return;
         }
         catch (PersistenceOperationException | NonUniqueException e1) {
            logger.error("could not load android profile with id " + profileId + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
            return;
         }
         catch (ConcurrentModificationException e1) {
            logger.error("could not load android profile with id " + profileId + " - concurrency issue");
            Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
            return;
         }

         // In this mode the type comes from the stored profile; in create mode it comes from the
         // request.
         androidProfileType = profile.getAndroidProfileType();

         // show mode, load profile from file
         MdmFileInputStream in = null;
         // Starts as an empty array so the finally block can clear it even when generating the key
         // throws.
         byte[] decryptionKey = new byte[0];

         try {
            // The file is decrypted with a key derived from the owning customer's id and the
            // system AES init vector; onSave derives a key the same way when it encrypts.
            decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(profile.getCustomer().getCustomerId());
            in = new MdmFileInputStream(profile.getMdmFile(),
                  decryptionKey,
                  mdmSystemConfiguration.getAesInitVector());
            // The whole decrypted file is read into memory and decoded as UTF-8 JSON before it is
            // parsed.
            byte[] data = IOUtils.toByteArray(in);
            appConfigurationContainer = AppConfigurationContainer.fromJson(
                  new String(data, "utf-8"),
                  AppConfigurationContainerAndroid.class);

            // Each container wraps the part read from the file; the checks below treat a null part
            // as absent from the profile.
            general = new GeneralConfigContainer(
                  appConfigurationContainer
                        .getConfiguration().getAppConfigurationGeneral());
            sse = new SseConfigContainer(
                  appConfigurationContainer.getConfiguration()
                        .getSseConfiguration());
            ssw = new SswConfigContainer(
                  appConfigurationContainer.getConfiguration()
                        .getSswConfiguration());
            ssb = new AndroidSsbConfigContainer(
                  appConfigurationContainer.getConfiguration()
                        .getSsbConfiguration());
            clientCert = new ClientCertContainer(
                  appConfigurationContainer.getConfiguration().getClientCertificates());
            rootCert = new RootCertContainer(
                  appConfigurationContainer.getConfiguration().getRootCertificates());
            scep = new ScepContainer(
                  appConfigurationContainer.getConfiguration().getScep(),
                  OsPlatform.android);

            // create section list
            if (general.getConfig() != null) {
               // Sections are added in a fixed order and only for parts that exist, so the
               // overview lists what the file held.
               sections.add(
                     new ProfilePayload(Utilities.getLocalizedMessage(
                           "config_general_dalvavioContainer_dalvavioContainerGeneralPayload"),
                           AndroidProfileConfigType.dalvavioContainerGeneral.toString()));
            }
            if (sse.getConfig() != null) {
               sections.add(new ProfilePayload(Utilities
                     .getLocalizedMessage("config_general_dalvavioContainer_dalvavioContainerGeneral_sse"),
                     AndroidProfileConfigType.ssePolicy.toString()));
            }
            if (ssw.getConfig() != null) {
               sections.add(new ProfilePayload(
                     Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_mobileEncryption"),
                     AndroidProfileConfigType.sswPolicy.toString()));
            }
            if (ssb.getConfig() != null) {
               sections.add(new ProfilePayload(Utilities
                     .getLocalizedMessage("config_general_dalvavioContainer_dalvavioContainerGeneral_ssb"),
                     AndroidProfileConfigType.ssbConfig.toString()));
            }
            if (clientCert.getCertificates() != null) {
               sections.add(new ProfilePayload(
                     Utilities.getLocalizedMessage("general_clientCertificate"),
                     AndroidProfileConfigType.pkcs12.toString()));
            }
            if (rootCert.getCertificates() != null) {
               sections.add(new ProfilePayload(
                     Utilities.getLocalizedMessage("general_rootCertificate"),
                     AndroidProfileConfigType.certificate.toString()));
            }
            // Each SCEP entry gets its own section carrying its uuid and url, so entries can be
            // shown and deleted one at a time. Inside the loop the variable scep hides the field
            // of the same name.
            if (scep.getScepList() != null) {
               for (Scep scep : scep.getScepList()) {
                  sections.add(new ProfilePayload(
                        Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_scep"),
                        AndroidProfileConfigType.scep.toString(), scep.getUuid(), scep.getUrl()));
               }
            }

         }
         catch (Exception e) {
            // Any failure while decrypting, reading, parsing or building the sections lands here
            // and sends the user back to the profile list.
            logger.error("could not load profile from file \"" + profile.getMdmFile().getFileName() + "\"", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
            return;
         }
         finally {
            // The key is wiped whether loading worked or not, and the stream is closed without
            // throwing.
            Arrays.fill(decryptionKey, (byte) 0);
            IOUtils.closeQuietly(in);
         }
      }
      else {
         // do create new mode
         if (!SecurityUtilities.hasUserSufficientRights("ANDROID_PROFILE_CREATE", true)) {
            // reject request
            logger.error("user has insufficient rights. could not start profile creation mode.");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
            return;
         }

         // The type name comes from the request; AndroidProfileType.valueOf throws for a name that
         // is not one of its constants.
         androidProfileType = AndroidProfileType.valueOf(
               params.getAsStringParam("smc_param_androidProfileType"));
         // A new profile always opens editable.
         editMode = true;

         profile = androidProfileService.create(androidProfileType);
         // A new profile starts with every OS in oss, copied into a new list so later changes to
         // the profile's list leave oss untouched; version "1" and a fixed description follow.
         profile.setOss(new ArrayList<>(oss));
         profile.setVersion("1");
         profile.setDescription("Dalvavio Container");
         profile.setAndroidProfileType(androidProfileType);

         // init profile
         appConfigurationContainer = new AppConfigurationContainerAndroid();
         appConfigurationContainer.setConfiguration(new AppConfigurationAndroid());

         // All optional parts start empty; only the general part gets defaults, since onSave
         // refuses a profile without it.
         sse = new SseConfigContainer(null);
         ssw = new SswConfigContainer(null);
         ssb = new AndroidSsbConfigContainer(null);
         clientCert = new ClientCertContainer(null);
         rootCert = new RootCertContainer(null);
         scep = new ScepContainer(null, OsPlatform.android);

         // initialize general config with default values since it is
         // mandatory
         general = new GeneralConfigContainer(null);
         // The same steps onSelectDalvavioContainerConfig takes for a new general part, without
         // the locale settings.
         general.initSelectables();
         general.initDefault();
         general.setConfigured(true);

         // The default general part goes straight into the configuration and is marked configured,
         // so a new profile starts with its property and section already in place.
         appConfigurationContainer.getConfiguration()
               .setAppConfigurationGeneral(general.getConfig());

         // indicate that general dalvavio container configuration is active
         // note: this must not be the only configuration in a profile
         profile.setProperty("DalvavioContainerGeneralConfigured", "true");

         // create a new payload
         sections.add(new ProfilePayload(
               Utilities.getLocalizedMessage("config_general_dalvavioContainer_dalvavioContainerGeneralPayload"),
               AndroidProfileConfigType.dalvavioContainerGeneral.toString()));
         // do not linger container obj here
         general.setConfig(null);
      }

      // Rebuilt in both modes as strings of the profile's OS ids; onSave turns them back into Os
      // objects.
      selectedOsIds = new ArrayList<>();
      for (Os os : profile.getOss()) {
         selectedOsIds.add(String.valueOf(os.getOsId()));
      }

      super.initCustomersForMta();

      // Every mode that gets this far starts on the overview page.
      currentPage = "/content/profiles/android/sophoscontainer/showDalvavioContainerProfile.xhtml";
   }

   @PreDestroy
   @Override
   public void destroy() {
      super.destroy();
   }

   /**
    * Puts section into sections and drops the first existing entry with the same uuid; the new
    * entry always goes to the end, so a replaced row moves last. Example: with rows A, B, C and a
    * new B2 carrying B's uuid, the list becomes A, C, B2. The uuid of section must be non-null
    * because equals is called on it.
    */
   protected void replaceOrAddSection(ProfilePayload section) {
      boolean found = false;
      int index = 0;
      for (int i = 0; i < sections.size(); ++i) {
         if (section.getUuid().equals(sections.get(i).getUuid())) {
            index = i;
            found = true;
            break;
         }
      }

      if (found) {
         sections.remove(index);
      }

      sections.add(section);
   }

   /**
    * Initializes the list of custom sse properties.
    */
   protected void initCustomSseProperties() {
      logger.debug("initCustomSseProperties()");

      // A fresh list on each call, so edits left from an earlier visit are discarded; sse must
      // hold a config when this runs, and a null map leaves the list empty.
      customSseProperties = new ArrayList<>();

      if (sse.getConfig().any() != null) {
         // Map entries become CustomSseProperty objects sorted by that class's natural order, the
         // same order onApplyCustomSseProperty restores after adding.
         customSseProperties =
               sse.getConfig()
                     .any()
                     .entrySet()
                     .stream()
                     .map(entry -> (new CustomSseProperty(entry.getKey(), entry.getValue())))
                     .sorted()
                     .collect(Collectors.toList());
      }
   }

   /**
    * Initializes the list of available certificates for the dalvavio container config.
    */
   protected void initProfileCertificates() {
      logger.debug("initProfileCertificates()");

      // Both lists are rebuilt from appConfigurationContainer, not from the containers, so they
      // show the certificates already saved into the configuration.
      profileClientCertificates = new ArrayList<>();
      profileRootCertificates = new ArrayList<>();

      if (appConfigurationContainer.getConfiguration().getRootCertificates() != null) {
         for (RootCertificate cert : appConfigurationContainer.getConfiguration()
               .getRootCertificates()) {
            profileRootCertificates.add(new SelectItem(cert.getUuid(), cert.getName()));
         }
      }
      if (appConfigurationContainer.getConfiguration().getClientCertificates() != null) {
         for (ClientCertificate cert : appConfigurationContainer.getConfiguration()
               .getClientCertificates()) {
            profileClientCertificates.add(new SelectItem(cert.getUuid(), cert.getName()));
         }
      }
      // Sorting happens before the none entry is inserted at index 0, so that entry stays first
      // whatever the comparator does.
      Collections.sort(profileClientCertificates, new SelectItemComparator());
      Collections.sort(profileRootCertificates, new SelectItemComparator());

      profileClientCertificates.add(0,
            new SelectItem(NO_CERT, Utilities.getLocalizedMessage("general_none")));
      profileRootCertificates.add(0,
            new SelectItem(NO_CERT, Utilities.getLocalizedMessage("general_none")));
   }

   /**
    * Resets the list of certificates to the initial set.
    */
   protected void resetCertificates() {
      logger.debug("resetCertificates()");

      // A snapshot is restored only when one exists and is non-empty, and it is dropped
      // afterwards, so a second cancel has no effect; if the list was null or empty when the page
      // opened, nothing is restored.
      if (rootCert != null && originalRootCerts != null && !originalRootCerts.isEmpty()) {
         appConfigurationContainer.getConfiguration()
               .setRootCertificates(originalRootCerts);
         originalRootCerts = null;
      }
      if (clientCert != null && originalClientCerts != null && !originalClientCerts.isEmpty()) {
         appConfigurationContainer.getConfiguration()
               .setClientCertificates(originalClientCerts);
         originalClientCerts = null;
      }
   }

   //=======================
   // UI action methods

   public void onAddNewDalvavioContainerConfig() {
      logger.debug("onAddNewDalvavioContainerConfig()");
      // Clears the previous choice and opens the page where configOption is picked; the
      // certificate select lists are rebuilt first for the pages that follow.
      configOption = null;
      editMode = true;
      initProfileCertificates();
      currentPage = "/content/profiles/android/sophoscontainer/configs/generalConfig.xhtml";
   }

   public void onCancelConfig() {
      logger.debug("onCancelConfig()");
      // modifyPayload is true when an existing part was opened from the overview, so cancelling
      // restores the certificate snapshots and returns there; for a new part it goes back to the
      // page where parts are chosen.
      if (modifyPayload) {
         resetCertificates();
         currentPage = "/content/profiles/android/sophoscontainer/showDalvavioContainerProfile.xhtml";
      }
      else {
         currentPage = "/content/profiles/android/sophoscontainer/configs/generalConfig.xhtml";
      }
   }


   public void onShowDalvavioContainerConfig(String uuid) {
      logger.debug("onShowDalvavioContainerConfig()");
      // Request parameters are copied first because the part type and the edit flag are read from
      // them, not from method arguments; uuid matters only for SCEP.
      params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
      // Marks an edit of an existing part, so the save action will not add a second section for
      // it.
      modifyPayload = true;
      initProfileCertificates();

      String type = params.getAsStringParam("smc_param_objectId");
      editMode = params.getParamAsBoolean("smc_param_editMode");

      if (AndroidProfileConfigType.dalvavioContainerGeneral.toString().equals(type)) {

         // Loads the saved general part into its container and applies the user's number format
         // and unit settings.
         general.setConfig(
               appConfigurationContainer.getConfiguration()
                     .getAppConfigurationGeneral());
         general.setEnFormat(localeChangerBean.isEnFormat());
         general.setImperialUnits(localeChangerBean.isImperialUnits());
         currentPage = "/content/profiles/android/sophoscontainer/configs/containerGeneralConfig.xhtml";
      }
      else if (AndroidProfileConfigType.ssePolicy.toString().equals(type)) {

         sse.setConfig(appConfigurationContainer.getConfiguration()
               .getSseConfiguration());

         // Must follow setConfig, since the custom property list is read from the part now in the
         // container.
         initCustomSseProperties();

         currentPage = "/content/profiles/android/sophoscontainer/configs/ssePolicy.xhtml";
      }
      else if (AndroidProfileConfigType.sswPolicy.toString().equals(type)) {

         ssw.setConfig(appConfigurationContainer.getConfiguration()
               .getSswConfiguration());
         currentPage = "/content/profiles/android/sophoscontainer/configs/sswPolicy.xhtml";
      }
      else if (AndroidProfileConfigType.ssbConfig.toString().equals(type)) {
         ssb.setConfig(appConfigurationContainer.getConfiguration().getSsbConfiguration());
         currentPage = "/content/profiles/android/sophoscontainer/configs/ssbConfig.xhtml";
      }
      else if (AndroidProfileConfigType.pkcs12.toString().equals(type)) {

         clientCert.setCertificates(appConfigurationContainer.getConfiguration()
               .getClientCertificates());
         if (appConfigurationContainer.getConfiguration().getClientCertificates() != null) {
            // The snapshot is a new list, so entries added to or removed from the configuration's
            // list while editing leave it unchanged; the certificate objects themselves are
            // shared.
            originalClientCerts = new ArrayList<>();
            originalClientCerts.addAll(appConfigurationContainer.getConfiguration()
                  .getClientCertificates());
         }
         currentPage = "/content/profiles/android/sophoscontainer/configs/clientCertificate.xhtml";
      }
      else if (AndroidProfileConfigType.certificate.toString().equals(type)) {

         rootCert.setCertificates(appConfigurationContainer.getConfiguration()
               .getRootCertificates());
         // The root certificate page also receives the SCEP list, whose entries refer to root
         // certificates by uuid, fingerprint and name.
         rootCert.setSceps(appConfigurationContainer.getConfiguration().getScep());
         if (appConfigurationContainer.getConfiguration().getRootCertificates() != null) {
            originalRootCerts = new ArrayList<>();
            originalRootCerts.addAll(appConfigurationContainer.getConfiguration()
                  .getRootCertificates());
         }
         currentPage = "/content/profiles/android/sophoscontainer/configs/rootCertificate.xhtml";
      }
      else if (AndroidProfileConfigType.scep.toString().equals(type)) {
         scep.setScepList(appConfigurationContainer.getConfiguration().getScep());
         // uuid identifies the SCEP row that was clicked; this is the only branch that uses it.
         scep.initScepForUuid(uuid);
         currentPage = "/content/profiles/android/sophoscontainer/configs/scep.xhtml";
      }
   }

   public void onDeleteDalvavioContainerConfig(String uuid) {
      logger.debug("onDeleteDalvavioContainerConfig()");
      params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());

      // Each branch marks its part unconfigured, removes it from the configuration and drops the
      // first section of that type; when no section matches, removing null changes nothing.
      String type = params.getAsStringParam("smc_param_objectId");

      if (AndroidProfileConfigType.dalvavioContainerGeneral.toString().equals(type)) {
         general.setConfigured(false);
         general.setConfig(null);
         appConfigurationContainer.getConfiguration()
               .setAppConfigurationGeneral(general.getConfig());

         ProfilePayload toRemove = null;
         for (ProfilePayload pp : sections) {
            if (pp.getType().equals(AndroidProfileConfigType.dalvavioContainerGeneral.toString())) {
               toRemove = pp;
               break;
            }
         }
         sections.remove(toRemove);
         return;
      }
      else if (AndroidProfileConfigType.ssePolicy.toString().equals(type)) {
         sse.setConfigured(false);
         sse.setConfig(null);
         appConfigurationContainer.getConfiguration().setSseConfiguration(sse.getConfig());

         ProfilePayload toRemove = null;
         for (ProfilePayload pp : sections) {
            if (pp.getType().equals(AndroidProfileConfigType.ssePolicy.toString())) {
               toRemove = pp;
               break;
            }
         }
         sections.remove(toRemove);
         return;
      }
      else if (AndroidProfileConfigType.sswPolicy.toString().equals(type)) {
         ssw.setConfigured(false);
         ssw.setConfig(null);
         appConfigurationContainer.getConfiguration().setSswConfiguration(ssw.getConfig());

         ProfilePayload toRemove = null;
         for (ProfilePayload pp : sections) {
            if (pp.getType().equals(AndroidProfileConfigType.sswPolicy.toString())) {
               toRemove = pp;
               break;
            }
         }
         sections.remove(toRemove);
         return;
      }
      else if (AndroidProfileConfigType.ssbConfig.toString().equals(type)) {
         ssb.setConfigured(false);
         ssb.setConfig(null);
         appConfigurationContainer.getConfiguration().setSsbConfiguration(ssb.getConfig());

         ProfilePayload toRemove = null;
         for (ProfilePayload pp : sections) {
            if (pp.getType().equals(AndroidProfileConfigType.ssbConfig.toString())) {
               toRemove = pp;
               break;
            }
         }
         sections.remove(toRemove);
         return;
      }
      else if (AndroidProfileConfigType.pkcs12.toString().equals(type)) {
         clientCert.setConfigured(false);
         appConfigurationContainer.getConfiguration().setClientCertificates(null);

         ProfilePayload toRemove = null;
         for (ProfilePayload pp : sections) {
            if (pp.getType().equals(AndroidProfileConfigType.pkcs12.toString())) {
               toRemove = pp;
               break;
            }
         }
         sections.remove(toRemove);
         return;
      }
      else if (AndroidProfileConfigType.certificate.toString().equals(type)) {

         // A root certificate set cannot be deleted while a SCEP entry still points at one of its
         // certificates by the same uuid, a calculateHash of the content equal to the stored
         // fingerprint, and the same name. Example: an entry with certificate X's uuid, hash and
         // name blocks deletion with an error. A hash that cannot be computed aborts the deletion
         // as well.
         for (RootCertificate cert : appConfigurationContainer.getConfiguration()
               .getRootCertificates()) {
            if (appConfigurationContainer.getConfiguration().getScep() != null) {
               for (Scep tmpScep : appConfigurationContainer.getConfiguration().getScep()) {
                  try {
                     if (cert.getUuid().equals(tmpScep.getCaUuid()) && scep.calculateHash(
                           cert.getContent()).equals(tmpScep.getCaFingerprint()) && cert.getName()
                           .equals(tmpScep.getCaName())) {
                        Utilities.addGlobalMessageToContext(
                              "config_general_dalvavioContainer_dalvavioContainerGeneral_certificate_certificatesInPayload",
                              "config_general_dalvavioContainer_dalvavioContainerGeneral_certificate_certificatesInPayload",
                              FacesMessage.SEVERITY_ERROR);
                        return;
                     }
                  }
                  catch (Exception e) {
                     logger.warn("could not read x.509 certificate", e);
                     Utilities.addGlobalMessageToContext(
                           "x509_cert_not_readable", "x509_cert_not_readable", FacesMessage.SEVERITY_ERROR);
                     return;
                  }
               }
            }
         }

         rootCert.setConfigured(false);
         appConfigurationContainer.getConfiguration().setRootCertificates(null);

         ProfilePayload toRemove = null;
         for (ProfilePayload pp : sections) {
            if (pp.getType().equals(AndroidProfileConfigType.certificate.toString())) {
               toRemove = pp;
               break;
            }
         }
         sections.remove(toRemove);
         return;
      }
      else if (AndroidProfileConfigType.scep.toString().equals(type)) {
         // Only the SCEP entry with uuid is removed, only its section is dropped, and the
         // shortened list is written back to the configuration.
         scep.setConfigured(false);
         scep.remove(uuid);

         appConfigurationContainer.getConfiguration().setScep(scep.getScepList());

         ProfilePayload toRemove = null;
         for (ProfilePayload pp : sections) {
            if (pp.getType().equals(AndroidProfileConfigType.scep.toString()) && uuid.equals(pp.getUuid())) {
               toRemove = pp;
               break;
            }
         }
         sections.remove(toRemove);
         return;
      }
   }

   public void onCancelSelectDalvavioContainerConfig() {
      logger.debug("onCancelSelectDalvavioContainerConfig()");
      // Leaves the part chooser and returns to the overview without changing anything.
      currentPage = "/content/profiles/android/sophoscontainer/showDalvavioContainerProfile.xhtml";
   }

   public void onSelectDalvavioContainerConfig() {
      logger.debug("onSelectDalvavioContainerConfig()");

      // configOption holds the name of an AndroidProfileConfigType chosen on the chooser page; an
      // empty choice only shows a warning and stays there.
      if ((configOption == null) || configOption.isEmpty()) {
         Utilities.addGlobalMessageToContext("general_no_configuration_selected",
               "general_no_configuration_selected", FacesMessage.SEVERITY_WARN);
      }
      else {
         configType = AndroidProfileConfigType.valueOf(configOption);
         // A new part, so its save action will add a section for it.
         modifyPayload = false;
         editMode = true;

         switch (configType) {
            case dalvavioContainerGeneral:
               general.initSelectables();
               general.initDefault();
               general.setEnFormat(localeChangerBean.isEnFormat());
               general.setImperialUnits(localeChangerBean.isImperialUnits());
               currentPage = "/content/profiles/android/sophoscontainer/configs/containerGeneralConfig.xhtml";
               break;
            case ssePolicy:
               sse.initPolicySelectables();
               // The customer is fetched fresh from the service so its current tc.email property,
               // together with the core sse license, seeds the sse defaults.
               Customer customer = customerService.get(sessionInformation.getCurrentCustomer().getCustomerId());
               sse.initPolicyDefault(
                     mdmSystemConfiguration.getCoreSseLicense(),
                     customer.getPropertyValue("tc.email"));

               // Runs after the defaults are set so the custom property list reflects the new
               // part.
               initCustomSseProperties();

               currentPage = "/content/profiles/android/sophoscontainer/configs/ssePolicy.xhtml";
               break;
            case sswPolicy:
               ssw.initPolicySelectables();
               ssw.initPolicyDefault();
               currentPage = "/content/profiles/android/sophoscontainer/configs/sswPolicy.xhtml";
               break;
            case ssbConfig:
               ssb.initConfigDefault();
               currentPage = "/content/profiles/android/sophoscontainer/configs/ssbConfig.xhtml";
               break;
            case pkcs12:
               clientCert.initDefault();
               currentPage = "/content/profiles/android/sophoscontainer/configs/clientCertificate.xhtml";
               break;
            case certificate:
               rootCert.initDefault();
               currentPage = "/content/profiles/android/sophoscontainer/configs/rootCertificate.xhtml";
               break;
            case scep:
               scep.initSelectables();
               scep.initDefault(OsPlatform.android);
               currentPage = "/content/profiles/android/sophoscontainer/configs/scep.xhtml";
               break;
            default:
               break;
         }
      }
   }

   /**
    * Returns an empty string to stay on the page after any failure and a redirect to the profile
    * list on success.
    */
   public String onSave() {
      logger.debug("onSave()");
      // validate input
      if (!checkSave(false)) {
         return "";
      }

      // Saving goes ahead only when the general part is configured and at least one of sse, ssw or
      // ssb is too; certificates or SCEP alone don't count. Example: general plus a root
      // certificate set reaches the else branch and its payloadMissing error, while general plus
      // ssw is saved.
      if (!general.isConfigured() || sse.isConfigured() || ssw.isConfigured() || ssb.isConfigured()) {
         // user wants to save a config of the dalvavio container without the
         // general config => reject

         if (!general.isConfigured()) {
            // show error message
            Utilities.addGlobalMessageToContext(
                  "config_general_dalvavioContainer_dalvavioContainerGeneral_error_payloadMissing",
                  "config_general_dalvavioContainer_dalvavioContainerGeneral_error_payloadMissing",
                  FacesMessage.SEVERITY_ERROR);

            return "";
         }

         // Saving any Dalvavio container configuration requires the current customer's advanced
         // license.
         if (!sessionInformation.getCurrentCustomer().getAdvancedLicense()) {
            logger.error("dalvavio container cannot be configured, user has insufficient rights.");
            SecurityUtilities.rejectRequest();
            return "";
         }

         if (sse.isConfigured()) {

            // The license is taken from the system configuration at every save rather than from
            // what the sse part held.
            appConfigurationContainer.getConfiguration()
                  .getSseConfiguration().setLicense(mdmSystemConfiguration.getCoreSseLicense());
         }

         // These properties mirror the configured flags; unlike the part save actions, which only
         // write "true", these can also turn them to "false".
         profile.setProperty(
               "DalvavioContainerSseConfigured",
               String.valueOf(sse.isConfigured()));
         profile.setProperty(
               "DalvavioContainerSswConfigured",
               String.valueOf(ssw.isConfigured()));
         profile.setProperty(
               "DalvavioContainerSsbConfigured",
               String.valueOf(ssb.isConfigured()));

         // set OSs of profile
         profile.getOss().clear();
         // Each selected id is matched to the first Os in oss with that id; ids without a match
         // are dropped and a non-numeric id makes Long.valueOf throw. Example: selected 3 and 7
         // with oss holding 3 and 5 leaves only OS 3 on the profile.
         for (String osID : selectedOsIds) {
            for (Os os : oss) {
               if (Long.valueOf(osID).equals(os.getOsId())) {
                  profile.addOs(os);
                  break;
               }
            }
         }

         // In an MTA account the assigned customers are reset to the current customer plus each
         // listed customer that is either tied to the profile through a task bundle or selected by
         // the user.
         if (sessionInformation.isMtaWorkingInMtaAccount()) {
            logger.debug("adding assigned customers to object");
            profile.getAssignedCustomers().clear();
            profile.getAssignedCustomers().add(sessionInformation.getCurrentCustomer());
            for (Customer cust : customers) {
               if (automaticallyAssignedCustomerIds.contains(cust.getCustomerId())) {
                  profile.getAssignedCustomers().add(cust);
               }
               else if (selectedCustomerIds.contains(String.valueOf(cust.getCustomerId()))) {
                  profile.getAssignedCustomers().add(cust);
               }
            }
         }

         byte[] encryptionKey = null;

         // create mdm file from updated confiuration
         try {
            // The configuration is serialized to JSON and encoded as UTF-8, matching the decoding
            // in init.
            ByteArrayInputStream bis = new ByteArrayInputStream(
                  appConfigurationContainer.toJson().getBytes("UTF-8"));
            // The key is derived from the customer that owns the profile, matching the decryption
            // in init. A profile without an owner yet uses the customer of the current session.
            encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(profile.getCustomer() != null
                  ? profile.getCustomer().getCustomerId()
                  : sessionInformation.getCustomerId());

            // The new file is named after the profile and replaces the one it had; the owner's key
            // and the system init vector are used, as in init.
            MdmFile mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis,
                  profile.getName() + ".json", MIMETYPE_SMCPROFILE_V3,
                  encryptionKey,
                  mdmSystemConfiguration.getAesInitVector());

            profile.setMdmFile(mdmFile);

         }
         catch (Exception e) {
            logger.error(e.getMessage(), e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
         }
         finally {
            // The key is wiped whether or not the file could be built.
            if (encryptionKey != null) {
               Arrays.fill(encryptionKey, (byte) 0);
               encryptionKey = null;
            }
         }

         // save profile
         try {
            // Only here is the profile persisted; every earlier step changed it in memory.
            androidProfileService.save(profile, sessionInformation.getUserName());
         }
         catch (NonUniqueException e) {
            Utilities.addGlobalMessageToContext("config_android_profile_name_version_alreadyExists",
                  "config_android_profile_name_version_alreadyExists", FacesMessage.SEVERITY_ERROR);
            return "";
         }
         catch (ConcurrentModificationException cme) {
            logger.warn("could not save android profile \"" + profile + "\"", cme);
            // reload profile from database
            try {
               // The profile entity is reloaded so a later save starts from the stored state; the
               // edited configuration in appConfigurationContainer and sections is kept. Whatever
               // the reload gives, could_not_save is shown and the user stays on the page.
               profile = androidProfileService.get(profile.getManagedObjectId());
            }
            catch (ObjectNotFoundException e1) {
               logger.error("could not find android profile with id " + profile.getManagedObjectId());
               Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
            }
            catch (PersistenceOperationException | NonUniqueException e1) {
               logger.error(
                     "could not load android profile with id " + profile.getManagedObjectId() + " - database error");
               Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            }
            catch (ConcurrentModificationException e1) {
               logger.error(
                     "could not load android profile with id " +
                           profile.getManagedObjectId() +
                           " - concurrency issue"
               );
               Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
            }

            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
            return "";
         }
         catch (PersistenceOperationException e) {
            logger.error("could not save android profile with id " + profile.getManagedObjectId() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
         }
         catch (NoSuchAlgorithmException e) {
            // A random id links the log line to the fired ErrorEvent so both can be found
            // together.
            String errid = UUID.randomUUID().toString();
            logger.error(
                  "[id=" + errid + "] could not save android profile with id " +
                        profile.getManagedObjectId() + " - required checksum algorithm does not exist"
            );
            errorEvents.fire(
                  new ErrorEvent(
                        e,
                        new Date(),
                        sessionInformation.getCustomerName(),
                        sessionInformation.getUserName(),
                        null,
                        ErrorEvent.Severity.HIGH,
                        "could not save android profile with id " +
                              profile.getManagedObjectId() + " - required checksum algorithm does not exist",
                        ErrorEvent.ErrorCategory.OTHER,
                        errid
                  )
            );
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
         }

         // show overview message and navigate to profile list
         Utilities.addGlobalMessageToContext("general_modifications_saved",
               "general_modifications_saved",
               FacesMessage.SEVERITY_INFO);

         // The redirect makes the browser load the profile list with a new request.
         return "/content/profiles/android/listProfiles.xhtml?faces-redirect=true";
      }
      else {
         // show error message
         Utilities.addGlobalMessageToContext(
               "config_general_dalvavioContainer_dalvavioContainerGeneral_error_payloadMissing",
               "config_general_dalvavioContainer_dalvavioContainerGeneral_error_payloadMissing",
               FacesMessage.SEVERITY_ERROR);
         return "";
      }
   }

   //---------------------
   // General config

   public void onSaveDalvavioContainerGeneral() {
      logger.debug("onSaveDalvavioContainerGeneral()");

      // With passwords disabled the rules are removed altogether; otherwise getPasswordRules must
      // already be non-null.
      if (!general.isPasswordEnable()) {
         general.getConfig().setPasswordRules(null);
      }
      else {
         // Complexity levels map to PIN flag and minimum length: 0 gives no PIN and 0, 1 PIN and
         // 4, 2 PIN and 6, and 3 to 6 a non-PIN password of 4, 6, 8 and 10; any other value acts
         // like 0. Example: level 5 asks for a non-PIN password of at least 8 characters.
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
            default:
               general.getConfig().getPasswordRules().setPin(false);
               general.getConfig().getPasswordRules().setMinimumLength(0);
               break;
         }
      }

      // Empty fencing lists are stored as null, so only fences with entries stay in the
      // configuration.
      if (general.getConfig().getGeoFencing() != null && general.getConfig().getGeoFencing().isEmpty()) {
         general.getConfig().setGeoFencing(null);
      }

      if (general.getConfig().getTimeFencing() != null && general.getConfig().getTimeFencing().isEmpty()) {
         general.getConfig().setTimeFencing(null);
      }

      // Wifi fencing is kept if it is required or names at least one company network;
      // getCompanyNetworks must be non-null when this runs.
      if (general.getConfig().getWifiFencing() != null &&
          !general.getConfig().getWifiFencing().getRequired() &&
          general.getConfig().getWifiFencing().getCompanyNetworks().isEmpty()) {
         general.getConfig().setWifiFencing(null);
      }

      // The property is written even when an existing part is edited; a section is added only for
      // a new one, so editing never duplicates the row.
      general.setConfigured(true);
      appConfigurationContainer.getConfiguration()
            .setAppConfigurationGeneral(general.getConfig());

      // add general dalvavio container configured property
      profile.setProperty("DalvavioContainerGeneralConfigured", "true");

      // add profile section to list of sections
      if (!modifyPayload) {
         sections.add(new ProfilePayload(
               Utilities.getLocalizedMessage("config_general_dalvavioContainer_dalvavioContainerGeneralPayload"),
               AndroidProfileConfigType.dalvavioContainerGeneral.toString()));
      }
      // do not keep template object in its own container
      general.setConfig(null);

      currentPage = "/content/profiles/android/sophoscontainer/showDalvavioContainerProfile.xhtml";
   }

   //-------------------------
   // SSE Policy

   public void onSaveSsePolicy() {
      logger.debug("onSaveSsePolicy()");

      // One notifications switch drives three settings: location and title detection in
      // BooleanParser's text form, and email notifications as sender and subject or deactivated.
      sse.getConfig().setEventLocationDetection(BooleanParser.parseStringText(sse.isShowNotifications()));
      sse.getConfig().setEventTitleDetection(BooleanParser.parseStringText(sse.isShowNotifications()));

      sse.getConfig().setShowNewEmailInNotificationCenter(sse.isShowNotifications() ?
            SseConfiguration.ShowEmailNotificationOptions.SENDER_SUBJECT :
            SseConfiguration.ShowEmailNotificationOptions.DEACTIVATED);

      // Open-in-viewer is all or nothing here: ALL when allowed, NONE otherwise.
      sse.getConfig().setOpenInViewer(sse.isAllowOpenInViewers() ?
            SseConfiguration.OpenInViewerState.ALL :
            SseConfiguration.OpenInViewerState.NONE);

      // Contact export is likewise stored in BooleanParser's text form.
      sse.getConfig().setExportContactsToDevice(BooleanParser
            .parseStringText(sse.isExportContactsToDevice()));

      // The custom properties go into the part as a map keyed by property key; Collectors.toMap
      // throws IllegalStateException if two entries share a key, so the list must hold each key
      // once.
      if (customSseProperties != null) {
         sse.getConfig()
               .setAll(customSseProperties.stream()
                     .collect(Collectors.toMap(CustomSseProperty::getKey,
                           CustomSseProperty::getValue
                     )));
      }

      // After the part is written into the configuration it leaves the container through
      // setConfig(null) below, so editing it again needs onShowDalvavioContainerConfig.
      sse.setConfigured(true);
      appConfigurationContainer.getConfiguration().setSseConfiguration(sse.getConfig());

      // add sse configured property
      profile.setProperty("DalvavioContainerSseConfigured", "true");

      // add profile section to list of sections
      if (!modifyPayload) {
         sections.add(new ProfilePayload(
               Utilities.getLocalizedMessage("config_general_dalvavioContainer_dalvavioContainerGeneral_sse"),
               AndroidProfileConfigType.ssePolicy.toString()));
      }
      // do not keep template object in its own container
      sse.setConfig(null);

      currentPage = "/content/profiles/android/sophoscontainer/showDalvavioContainerProfile.xhtml";
   }


   public void onNewCustomSseProperty() {
      logger.debug("onNewCustomSseProperty()");
      // Opens the dialog in add mode with blank fields; onApplyCustomSseProperty then adds a new
      // entry.
      showEditSsePropertyDialog = true;
      addNewSseProperty = true;
      tmpSsePropertyKey = "";
      tmpSsePropertyValue = "";
   }

   public void onCancelEditCustomSseProperty() {
      logger.debug("onCancelEditCustomSseProperty()");
      // Closes the dialog and forgets the typed key and value; the property list is unchanged.
      showEditSsePropertyDialog = false;
      tmpSsePropertyKey = null;
      tmpSsePropertyValue = null;
   }

   public void onEditCustomSseProperty(String propertyKey) {
      logger.debug("onEditCustomSseProperty()");
      showEditSsePropertyDialog = true;
      addNewSseProperty = false;
      // Loads the first property whose key matches propertyKey ignoring case; if none matches, the
      // temporary fields keep their earlier values.
      for (CustomSseProperty prop : customSseProperties) {
         if (propertyKey.equalsIgnoreCase(prop.getKey())) {
            tmpSsePropertyKey = prop.getKey();
            tmpSsePropertyValue = prop.getValue();
            break;
         }
      }
   }

   public void onDeleteCustomSseProperty(String propertyKey) {
      logger.debug("onDeleteCustomSseProperty()");
      // Only records the key and asks for confirmation; the list changes in
      // onDeleteCustomSsePropertyConfirmed.
      tmpSsePropertyKey = propertyKey;
      showConfirmDialog = true;
   }

   public void onDeleteCustomSsePropertyConfirmed() {
      // The entry removed is the one equal to a property built from the stored key and an empty
      // value, so the result rests on how CustomSseProperty defines equality. Like every dialog
      // change, it reaches the sse part only when onSaveSsePolicy runs, as the message tells the
      // user.
      customSseProperties.remove(new CustomSseProperty(tmpSsePropertyKey, StringUtils.EMPTY));
      tmpSsePropertyKey = null;
      facesContextService.addGlobalMessageToContext("new_value_set_please_save", FacesMessage.SEVERITY_INFO);
      showConfirmDialog = false;
   }

   public void onApplyCustomSseProperty() {
      logger.debug("onApplyCustomSseProperty()");

      // The duplicate check runs only in add mode and uses contains with the entered key and
      // value, so it also rests on CustomSseProperty equality; the error is tied to the key field
      // of the form.
      boolean duplicate = customSseProperties.contains(
            new CustomSseProperty(tmpSsePropertyKey, tmpSsePropertyValue)) && addNewSseProperty;
      if (duplicate) {
         facesContextService.addErrorToComponent("androidProfileFormV3:ssePropertyName", "propertykey_duplicate");
      }
      else {
         if (!addNewSseProperty) {
            // In edit mode the value goes to the first entry whose key matches the entered key
            // ignoring case; if the key was changed to one not in the list, nothing is updated,
            // yet the dialog still closes.
            for (CustomSseProperty prop : customSseProperties) {
               if (tmpSsePropertyKey.equalsIgnoreCase(prop.getKey())) {
                  prop.setValue(tmpSsePropertyValue);
                  break;
               }
            }
         }
         else {
            // A new entry is appended and the list sorted again, keeping the order
            // initCustomSseProperties gives it.
            customSseProperties.add(new CustomSseProperty(tmpSsePropertyKey, tmpSsePropertyValue));
            Collections.sort(customSseProperties);
         }
         facesContextService.addGlobalMessageToContext("new_value_set_please_save", FacesMessage.SEVERITY_INFO);
         showEditSsePropertyDialog = false;
         tmpSsePropertyKey = null;
         tmpSsePropertyValue = null;
      }
   }

   //----------------------------
   // SSW policy

   public void onSaveSswPolicy() {
      logger.debug("onSaveSsWPolicy()");

      boolean providerMissing = false;

      // add all providers to the configuration
      List<SswConfiguration.ProviderData> tmpProviders = new ArrayList<>();
      // All eleven providers are collected in a fixed order and become the part's provider list
      // only if validation passes.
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

      // Error flags are cleared first so a provider fixed since the last attempt is no longer
      // marked.
      ssw.setProviderWebdav1Error(false);
      ssw.setProviderWebdav2Error(false);
      ssw.setProviderWebdav3Error(false);

      // Each enabled WebDAV provider needs a url and a user that are not null, empty or
      // whitespace; all three are checked before returning so every incomplete one is flagged at
      // once. Example: WebDAV 2 enabled with a url but a blank user sets only its flag and blocks
      // the save.
      if (ssw.getProviderWebdav1().getEnable()
          && (StringUtils.isBlank(ssw.getProviderWebdav1().getUrl())
              || StringUtils.isBlank(ssw.getProviderWebdav1().getUser()))) {
         // a webdav server was enabled but user or url are missing
         ssw.setProviderWebdav1Error(true);
         providerMissing = true;
      }

      if (ssw.getProviderWebdav2().getEnable()
          && (StringUtils.isBlank(ssw.getProviderWebdav2().getUrl())
              || StringUtils.isBlank(ssw.getProviderWebdav2().getUser()))) {
         // a webdav server was enabled but user or url are missing
         ssw.setProviderWebdav2Error(true);
         providerMissing = true;
      }

      if (ssw.getProviderWebdav3().getEnable()
          && (StringUtils.isBlank(ssw.getProviderWebdav3().getUrl())
              || StringUtils.isBlank(ssw.getProviderWebdav3().getUser()))) {
         // a webdav server was enabled but user or url are missing
         ssw.setProviderWebdav3Error(true);
         providerMissing = true;
      }

      if (providerMissing) {
         Utilities.addGlobalMessageToContext(
               "config_general_dalvavioContainer_dalvavioContainerGeneral_ssw_missingProviderConfiguration",
               "config_general_dalvavioContainer_dalvavioContainerGeneral_ssw_missingProviderConfiguration",
               FacesMessage.SEVERITY_ERROR);
         return;
      }

      ssw.getConfig().setProviders(tmpProviders);
      appConfigurationContainer.getConfiguration().setSswConfiguration(ssw.getConfig());

      ssw.setConfigured(true);

      // add ssw configured property
      profile.setProperty("DalvavioContainerSswConfigured", "true");

      // add SSW profile section to list of sections
      if (!modifyPayload) {
         sections.add(new ProfilePayload(
               Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_mobileEncryption"),
               AndroidProfileConfigType.sswPolicy.toString()));
      }

      currentPage = "/content/profiles/android/sophoscontainer/showDalvavioContainerProfile.xhtml";
   }

   //------------------
   // SSB config

   public void onSaveSsbConfig() {
      logger.debug("onSaveSsbConfig()");

      // At least one domain is required; with an empty list the part is neither saved nor marked
      // configured.
      if (ssb.getDomainItems().isEmpty()) {
         Utilities.addGlobalMessageToContext("general_empty_list_not_allowed", "general_empty_list_not_allowed",
               FacesMessage.SEVERITY_ERROR);
         return;

      }

      ssb.setConfigured(true);
      appConfigurationContainer.getConfiguration().setSsbConfiguration(ssb.getConfig());

      // add ssb configured property
      profile.setProperty("DalvavioContainerSsbConfigured", "true");

      // add SSB profile section to list of sections
      if (!modifyPayload) {
         sections
               .add(new ProfilePayload(
                     Utilities.getLocalizedMessage("config_general_dalvavioContainer_dalvavioContainerGeneral_ssb"),
                     AndroidProfileConfigType.ssbConfig.toString()));
      }

      // do not keep object in container
      ssb.setConfig(null);

      currentPage = "/content/profiles/android/sophoscontainer/showDalvavioContainerProfile.xhtml";
   }

   //------------------
   // SCEP config

   public void onSaveScep() {
      logger.debug("onSaveScep()");


      // A null subject passes; a set subject must contain the text CN= with that exact case, so
      // O=Example,CN=device passes while cn=device is rejected.
      if (scep.getTmpScep().getSubject() != null && !scep.getTmpScep().getSubject().contains("CN=")) {
         // subject has custom value that does not contain a CN
         Utilities.addGlobalMessageToContext(
               "config_appleiphone_editConfiguration_scep_scepSubjectMustContainCN",
               "config_appleiphone_editConfiguration_scep_scepSubjectMustContainCN", FacesMessage.SEVERITY_ERROR);
         return;
      }

      // A CA must be chosen: a blank value or the none entry marks the CA select field as
      // required.
      if (StringUtils.isBlank(scep.getTmpScep().getCaUuid())
          || scep.getTmpScep().getCaUuid().equals(NO_CERT)) {
         facesContextService.addErrorToComponent("androidProfileFormV3:androidProfileCaCertSelect",
               "javax.faces.component.UIInput.REQUIRED");
         return;
      }

      try {
         // The chosen root certificate's hash and name are copied into the entry, the same fields
         // onDeleteDalvavioContainerConfig later compares; getRootCertificates must be non-null
         // here. If no certificate has the chosen uuid, the entry keeps its earlier fingerprint
         // and name, and a failed hash stops the save.
         for (RootCertificate cert : appConfigurationContainer.getConfiguration()
               .getRootCertificates()) {
            if (cert.getUuid().equals(scep.getTmpScep().getCaUuid())) {
               scep.getTmpScep().setCaFingerprint(scep.calculateHash(cert.getContent()));
               scep.getTmpScep().setCaName(cert.getName());
               break;
            }
         }
      }
      catch (Exception e) {
         logger.warn("could not read x.509 certificate", e);
         Utilities.addGlobalMessageToContext("x509_cert_not_readable", "x509_cert_not_readable",
               FacesMessage.SEVERITY_ERROR);
         return;
      }


      scep.setAlternativeNameForSave();
      scep.setKeyUsageForSave();

      // A new entry is appended with its own section; an edited one replaces its list entry and
      // its section, which then moves to the end of the overview.
      if (!modifyPayload) {
         sections.add(new ProfilePayload(
               Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_scep"),
               AndroidProfileConfigType.scep.toString(), scep.getTmpScep().getUuid(),
               scep.getTmpScep().getUrl()));
         scep.getScepList().add(scep.getTmpScep());
      }
      else {
         scep.addOrReplaceScep(scep.getTmpScep());

         replaceOrAddSection(new ProfilePayload(
               Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_scep"),
               AndroidProfileConfigType.scep.toString(), scep.getTmpScep().getUuid(),
               scep.getTmpScep().getUrl()));
      }

      scep.setConfigured(true);
      // The container's list is written back so the configuration holds the added or replaced
      // entry.
      appConfigurationContainer.getConfiguration().setScep(scep.getScepList());
      currentPage = "/content/profiles/android/sophoscontainer/showDalvavioContainerProfile.xhtml";
   }

   //--------------------
   // Client certificate

   public void onUploadClientCertificate(FileUploadEvent event) {
      logger.debug("onUploadClientCertificate()");
      // false selects the client certificate path of uploadCertificate.
      uploadCertificate(false, event);
   }

   public void onSaveClientCertificate() {
      logger.debug("onSaveClientCertificate()");

      // The container's whole list replaces the configuration's list, then the container lets go
      // of it.
      clientCert.setConfigured(true);
      appConfigurationContainer.getConfiguration()
            .setClientCertificates(clientCert.getCertificates());

      // add client certificate section to list of sections
      if (!modifyPayload) {
         sections.add(new ProfilePayload(
               Utilities.getLocalizedMessage("general_clientCertificate"),
               AndroidProfileConfigType.pkcs12.toString()));
      }
      // do not keep object in container
      clientCert.setCertificates(null);

      currentPage = "/content/profiles/android/sophoscontainer/showDalvavioContainerProfile.xhtml";
   }

   //-------------------------
   // Root certificate

   public void onUploadRootCertificate(FileUploadEvent event) {
      logger.debug("onUploadRootCertificate()");
      // true selects the X.509 path of uploadCertificate.
      uploadCertificate(true, event);
   }

   public void onSaveRootCertificate() {
      logger.debug("onSaveRootCertificate()");

      rootCert.setConfigured(true);
      appConfigurationContainer.getConfiguration()
            .setRootCertificates(rootCert.getCertificates());

      // add profile section to list of sections
      if (!modifyPayload) {
         sections.add(new ProfilePayload(
               Utilities.getLocalizedMessage("general_rootCertificate"),
               AndroidProfileConfigType.certificate.toString()));
      }
      // do not keep object in container
      rootCert.setCertificates(null);

      currentPage = "/content/profiles/android/sophoscontainer/showDalvavioContainerProfile.xhtml";
   }

   /**
    * Uploads the specified certificate file.
    * @param isRootCert true: upload root certificate, false: upload client certificate
    * @param event the upload event holding the file
    */
   protected void uploadCertificate(boolean isRootCert, FileUploadEvent event) {
      logger.debug("uploadCertificate()");
      try {
         // A missing file ends quietly; an empty one shows file_size_0.
         uploadedFile = event.getFile();
         if (uploadedFile == null) {
            return;
         }

         if (uploadedFile.getSize() == 0) {
            Utilities.addGlobalMessageToContext("file_size_0", "file_size_0",
                  FacesMessage.SEVERITY_ERROR);
            return;
         }

         String contentType = uploadedFile.getContentType();
         // fall back to a generic mime type if none was given
         if (StringUtils.isBlank(contentType)) {
            contentType = MIMETYPE_FALLBACK;
         }

         InputStream in = null;
         try {
            in = new BufferedInputStream(uploadedFile.getInputstream());

            if (isRootCert) {
               try {
                  // The upload is parsed as one X.509 certificate; its DER encoding, as Base64,
                  // becomes the stored content, its subject DN the name and a random uuid the id.
                  CertificateFactory cf = CertificateFactory.getInstance("X.509");
                  X509Certificate cert = (X509Certificate) cf.generateCertificate(in);

                  rootCert.setUploadedKeyStoreBytes(cert.getEncoded());
                  rootCert.getTmpCert().setName(cert.getSubjectDN().toString());
                  rootCert.getTmpCert().setContent(Base64.encodeBase64String(rootCert.getUploadedKeyStoreBytes()));
                  rootCert.getTmpCert().setUuid(UUID.randomUUID().toString());

                  String uuidOfCertRemoved = rootCert.addOrReplaceCertificates(rootCert.getTmpCert());

                  // A non-null return means an existing certificate was replaced. SCEP entries
                  // that referenced the removed uuid get the uuid, fingerprint and name of the new
                  // certificate.
                  if (uuidOfCertRemoved != null) {
                     // replace the fingerprint for scep payload which
                     // uses the replaced cert

                     if (scep.getScepList() != null) {
                        try {
                           // Example: a SCEP entry whose CA uuid equals the replaced one gets the
                           // new certificate's hash, name and uuid, so the delete check in
                           // onDeleteDalvavioContainerConfig stays tied to the new certificate.
                           for (Scep tmpScep : scep.getScepList()) {
                              if (tmpScep.getCaUuid() != null &&
                                  tmpScep.getCaUuid().equals(uuidOfCertRemoved)) {
                                 tmpScep.setCaFingerprint(scep.calculateHash(rootCert.getTmpCert().getContent()));
                                 tmpScep.setCaName(rootCert.getTmpCert().getName());
                                 tmpScep.setCaUuid(rootCert.getTmpCert().getUuid());
                              }
                           }
                        }
                        catch (Exception e) {
                           logger.warn("could not read x.509 certificate", e);
                           Utilities.addGlobalMessageToContext("x509_cert_not_readable", "x509_cert_not_readable",
                                 FacesMessage.SEVERITY_ERROR);
                           return;
                        }
                     }
                  }

                  // tmpCert is reset after an upload, and also on a parse failure below, so the
                  // next upload starts from an empty certificate.
                  rootCert.setTmpCert(new RootCertificate());
               }
               catch (Exception e) {
                  logger.warn("could not read x.509 certificate", e);
                  Utilities
                        .addGlobalMessageToContext("x509_cert_not_readable", "x509_cert_not_readable",
                              FacesMessage.SEVERITY_ERROR);
                  rootCert.setTmpCert(new RootCertificate());
               }
            }
            else {
               // Client uploads are kept as raw bytes without parsing, and the password dialog is
               // opened next.
               clientCert.setUploadedKeyStoreBytes(IOUtils.toByteArray(in));
               clientCert.setShowPasswordDialog(true);
            }
         }
         finally {
            // uploadedFile is cleared and the stream closed whatever happened.
            uploadedFile = null;
            IOUtils.closeQuietly(in);
         }
      }
      catch (Exception e) {
         // Catches failures outside the certificate parsing, such as reading the upload stream.
         logger.error("could not upload certificate", e);
         Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      }
   }

   /**
    * Called form UI to duplicate the current open profile.
    * @return navigation string
    */
   public String onDuplicateProfile() {
      logger.debug("onDuplicateProfile()");

      // validate input
      if (!checkDuplicateProfile(false)) {
         // When checkDuplicateProfile refuses, the user stays on the page.
         return "";
      }

      try {
         // The service makes the copy, and the message names it.
         AndroidProfile copied = androidProfileService.duplicate(profile);

         Utilities.addGlobalMessageToContext("profile_duplicated", "profile_duplicated",
               new String[]{copied.getName()},
               FacesMessage.SEVERITY_INFO);
      }
      catch (NonUniqueException e) {
         logger.error("could not duplicate " + profile + ": " + e.getMessage());
         Utilities.addGlobalMessageToContext("config_android_profile_name_version_alreadyExists",
               "config_android_profile_name_version_alreadyExists", FacesMessage.SEVERITY_ERROR);
      }
      catch (Exception e) {
         logger.error("could not duplicate " + profile + ": " + e.getMessage());
         Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      }

      // The profile list is returned whether the copy worked or not, and without a redirect.
      return "/content/profiles/android/listProfiles.xhtml";
   }

   //===== Getter / setter

   public List<ProfilePayload> getSections() {
      // The overview page iterates this list to draw its rows.
      return sections;
   }

   public void setSections(List<ProfilePayload> sections) {
      this.sections = sections;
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

   public GeneralConfigContainer getGeneral() {
      return general;
   }

   public void setGeneral(GeneralConfigContainer general) {
      this.general = general;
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
      return profileClientCertificates;
   }

   public List<SelectItem> getProfileRootCertificates() {
      return profileRootCertificates;
   }

   public AndroidSsbConfigContainer getSsb() {
      return ssb;
   }

   public void setSsb(AndroidSsbConfigContainer ssb) {
      this.ssb = ssb;
   }

   @Override
   public void setModifyPayload(boolean modify) {
      // Lets the page decide whether the next save edits an existing part or adds a new one.
      this.modifyPayload = modify;
   }

   public boolean isShowEditSsePropertyDialog() {
      return showEditSsePropertyDialog;
   }

   public void setShowEditSsePropertyDialog(boolean showEditSsePropertyDialog) {
      this.showEditSsePropertyDialog = showEditSsePropertyDialog;
   }

   public String getTmpSsePropertyKey() {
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

   public boolean isAddNewSseProperty() {
      return addNewSseProperty;
   }

   public void setAddNewSseProperty(boolean addNewSseProperty) {
      this.addNewSseProperty = addNewSseProperty;
   }

   public List<CustomSseProperty> getCustomSseProperties() {
      return customSseProperties;
   }

   public void setCustomSseProperties(List<CustomSseProperty> customSseProperties) {
      this.customSseProperties = customSseProperties;
   }

   public boolean isShowConfirmDialog() {
      return showConfirmDialog;
   }

   public void setShowConfirmDialog(boolean showConfirmDialog) {
      this.showConfirmDialog = showConfirmDialog;
   }

   /**
    * Read access to the whole configuration; there is no setter for it.
    */
   public AppConfigurationContainerAndroid getAppConfigurationContainer() {
      return appConfigurationContainer;
   }
}
