/*
 * Drives the view-scoped admin pages for one Windows IoT policy: showing, creating, editing,
 * duplicating, saving and assigning it. init reads the policy id and mode flags, loads the policy
 * entity and decrypts its stored XML into the shared winIotConfig, which every later action edits
 * in memory. The add, show, save and cancel handlers switch currentPage between the profile page,
 * the type picker and one page per config type. They use modifyPayload to tell editing an existing
 * entry from adding a new one. Nothing is persisted until onSave turns winIotConfig into XML,
 * encrypts it into a new file with a customer key and saves the policy.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.windowsiot;

import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windowsiotpolicy.WindowsIotPolicy;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windowsiotpolicy.WindowsIotPolicy_;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.s3.S3UploadProgessEventListener;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Restrictions;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.RootCertificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Wifi;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.WindowsConfigType;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.windows.windowsiot.WindowsIotConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.wlanprofile.WLANProfileHelper;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.UploadedFile;

/**
 * Contains the modification functionality for the windowsiot Policy Model
 */
@ViewScoped
@Named("windowsIotPolicyModelManager")
public class WindowsIotPolicyModelManager extends WindowsIotPolicyBaseBean implements Serializable {
  /**
   * Message key shown as a warning when no config type is chosen, or when the chosen type has no
   * branch of its own in a switch below.
   */
  private static final String GENERAL_NO_CONFIGURATION_SELECTED = "general_no_configuration_selected";

  /**
   * The serial version UID.
   */
  private static final long serialVersionUID = -3883246175394056003L;

  /**
   * Logger
   */
  private static final Logger LOGGER = Logger.getLogger(WindowsIotPolicyModelManager.class);

  /**
   * MIME type recorded on the encrypted file that onSave writes from the XML form of the config.
   */
  private static final String MIMETYPE_WINIOTPOLICY = "application/xml";
  private static final String MIMETYPE_FALLBACK = "application/octet-stream";

  /*
   * Proxy types:
   * PROXY_TYPE_NONE: No proxy is used
   * PROXY_TYPE_MANUAL: Proxy is set manually
   */
  public static final String PROXY_TYPE_NONE = "None";
  public static final String PROXY_TYPE_MANUAL = "Manual";

  /**
   * Reports the upload progress of the policy's file; only getS3UploadProgress reads it.
   */
  @Inject
  private S3UploadProgessEventListener uploadProgessEventListener;
  /**
   * Supplies the central-backend flag that onSave passes on when it builds the policy file.
   */
  @Inject
  private SystemProperties systemProperties;
  /**
   * Used only in init, for the licence check that runs before any mode or rights check.
   */
  @Inject
  private UserBean userBean;

  /*
   * forbidSystemTelemetryFull:       Diagnostic data level will be "Full"
   * forbidSystemTelemetryEnhanced:   Diagnostic data level will be "Enhanced"
   * forbidSystemTelemetryBasic:      Diagnostic data level will be "Basic"
   * forbidSystemTelemetrySecurity:   Diagnostic data level will be "Security"
   */
  private static final String forbidSystemTelemetryFull = "3";
  private static final String forbidSystemTelemetryEnhanced = "2";
  private static final String forbidSystemTelemetryBasic = "1";
  private static final String forbidSystemTelemetrySecurity = "0";

  /**
   * Value that initRestrictionsDefault writes when no telemetry level is set. Full is also the one
   * level that countRestrictions does not count as a restriction.
   */
  private static final String forbidSystemTelemetryDefault = forbidSystemTelemetryFull;

  /**
   * Dropdown items for the telemetry level, rebuilt by initRestrictionsSelectables each time the
   * restrictions page opens.
   */
  private List<SelectItem> selectableForbidSystemTelemetryValues;

  /**
   * Wi-Fi entry being added or edited. onSelectConfig creates a fresh one, onShowConfig points it
   * at an entry already in winIotConfig, and onSaveWifi or onCancelConfig clears it.
   */
  Wifi tmpWifi;
  /**
   * Holds the three security choices built by initWifiSelectables.
   */
  List<SelectItem> selectableWifiType;
  /**
   * Form state for the Wi-Fi page, kept apart from tmpWifi. It is turned into a WLAN profile only
   * in onSaveWifi, so changing these fields alone changes nothing in winIotConfig.
   */
  String selectedWifiType;
  String wifiSsid;
  boolean wifiAutoConnect;
  boolean wifiHiddenNetwork;
  String wifiPassword;
  boolean showWifiPasscode;

  /**
   * Root certificate being added or edited. onUploadRootCertificate fills in its name, hash and
   * encoded form, and onSaveRootCertificate adds it to winIotConfig.
   */
  RootCertificate tmpRootCert;
  /**
   * File from the last upload event. It is cleared in the upload's finally block, whenever a
   * certificate is rejected, and when a new certificate is started.
   */
  UploadedFile uploadedFile;


  /**
   * Loads the policy to show or edit, or creates a new one.
   */
  @PostConstruct
  public void init() {
    LOGGER.debug("init()");

    userBean.checkSmcLicense(LOGGER);
    // get the id from session
    Long policyId = sessionInformation.getWindowsIotPolicyId();
    // A request without smc_param_createNew set to true is treated as show or edit of an existing
    // policy. That needs a policy id in the session; without one the request is rejected and sent
    // back to the list.
    if (!params.getParamAsBoolean("smc_param_createNew")) {
      if (policyId == null) {
        LOGGER.error("could not determine which mode is requested, rejecting access.");
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        Utilities.navigateToPage("/content/profiles/windows_iot/listProfiles.xhtml");
        return;
      }
      // The edit flag decides which right is checked: WINDOWS_IOT_PROFILE_UPDATE for editing,
      // WINDOWS_IOT_PROFILE_SHOW for read-only display. Each failure logs, queues an error message
      // and navigates to the list.
      editMode = params.getParamAsBoolean("smc_param_editMode");
      if (editMode && !SecurityUtilities.hasUserSufficientRights("WINDOWS_IOT_PROFILE_UPDATE", true)) {
        LOGGER.error("user has insufficient rights. could not start policy edit mode.");
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        Utilities.navigateToPage("/content/profiles/windows_iot/listProfiles.xhtml");
        return;
      } else if (!editMode && !SecurityUtilities.hasUserSufficientRights("WINDOWS_IOT_PROFILE_SHOW", true)) {
        LOGGER.error("user has insufficient rights. could not start policy show mode.");
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        Utilities.navigateToPage("/content/profiles/windows_iot/listProfiles.xhtml");
        return;
      }
      // core policy data
      try {
        // Loads the policy together with the three attributes named in the call. Not-found and
        // database errors each lead back to the list, each with its own message.
        policy = windowsIotPolicyService.getByManagedObjectIdAndCustomerIdInAssignedCustomers(policyId, true, true,
            WindowsIotPolicy_.managedObjectProperties, WindowsIotPolicy_.assignedCustomers,
            WindowsIotPolicy_.assignedObjects);
      } catch (ObjectNotFoundException e1) {
        LOGGER.error(String.format("%s: %s", "could not find policy with id " + policyId, e1.getMessage()));
        LOGGER.debug("Stacktrace of caught error", e1);
        Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
        Utilities.navigateToPage("/content/profiles/windows_iot/listProfiles.xhtml");
        return;
      } catch (PersistenceOperationException | NonUniqueException e1) {
        LOGGER.error("could not load policy with id " + policyId + " - database error", e1);
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        Utilities.navigateToPage("/content/profiles/windows_iot/listProfiles.xhtml");
        return;
      }
      /*
       * retrieve the encrypted byte stream and create a InputStream object internally,
       * decrypting the byte stream on-the-fly
       */
      MdmFileInputStream in = null;
      // Starts as an empty array so the finally block can zero it even when key generation itself
      // throws.
      byte[] decryptionKey = new byte[0];
      try {
        decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(policy.getCustomer().getCustomerId());
        in = new MdmFileInputStream(policy.getCustomer(), policy.getMdmFile(), decryptionKey);
        // The whole decrypted file is read into memory and decoded as UTF-8 XML, the same encoding
        // onSave uses when writing it. setPayloadDetails then recomputes the display name, details
        // and type of each loaded entry.
        byte[] data = IOUtils.toByteArray(in);
        winIotConfig = WindowsIotConfig.fromXml(new String(data, StandardCharsets.UTF_8));
        setPayloadDetails();
      } catch (Exception e) {
        LOGGER.error("could not load policy from file \"" + policy.getMdmFile().getFileName() + "\"", e);
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        Utilities.navigateToPage("/content/profiles/windows_iot/listProfiles.xhtml");
        return;
      } finally {
        // The customer key is overwritten with zeros whether or not loading succeeded. The stream
        // is closed quietly, which also covers the case where in is still null.
        Arrays.fill(decryptionKey, (byte) 0);
        IOUtils.closeQuietly(in);
      }
    } else {
      if (!SecurityUtilities.hasUserSufficientRights("WINDOWS_IOT_PROFILE_CREATE", true)) {
        LOGGER.error("user has insufficient rights. could not start policy creation mode.");
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        Utilities.navigateToPage("/content/profiles/windows_iot/listProfiles.xhtml");
        return;
      }
      // create object
      editMode = true;
      policy = windowsIotPolicyService.create();
      policy.setVersion("1");
      policy.setDescription("Dalvavio Mobile Control");
      winIotConfig = new WindowsIotConfig();
    }
    // standard stuff
    initCustomersForMta();
    currentPage = "/content/profiles/windows_iot/showProfile.xhtml";
  }

  /**
   * Runs checkSave, then in MTA mode rebuilds the assigned customers, turns winIotConfig into
   * UTF-8 XML, wraps it in an encrypted file named after the policy, and saves the policy. For
   * example, a policy named Lobby gives the file Lobby.windowsiotconfig. An empty outcome is
   * returned when the check fails or the name and version already exist, so the user stays on the
   * page. Every other error, and success, redirects to the list.
   */
  public String onSave() {
    LOGGER.debug("onSave()");
    if (!checkSave(false)) {
      return "";
    }

    // In MTA mode the list is rebuilt from scratch, starting with the current customer. Each
    // selected id is then matched against customers by its string form, so "42" matches the
    // customer whose id is 42. Ids with no match are skipped.
    if (sessionInformation.isMtaWorkingInMtaAccount()) {
      LOGGER.debug("adding assigned customers to object");
      policy.getAssignedCustomers().clear();
      policy.getAssignedCustomers().add(sessionInformation.getCurrentCustomer());
      for (String s : selectedCustomerIds) {
        for (Customer cust : customers) {
          if (String.valueOf(cust.getCustomerId()).equals(s)) {
            policy.getAssignedCustomers().add(cust);
            break;
          }
        }
      }
    }

    // The key belongs to the customer that owns the policy, or to the current session customer
    // when the policy has no owner yet. It is generated outside the try, so a
    // failure here leaves nothing to zero.
    byte[] encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(policy.getCustomer() != null
        ? policy.getCustomer().getCustomerId() : sessionInformation.getCurrentCustomerId());


    // save policy physically to file and set this file in profile data bean
    try {
      byte[] policyData = WindowsIotConfig.toXml(winIotConfig).getBytes(StandardCharsets.UTF_8);
      ByteArrayInputStream bis = new ByteArrayInputStream(policyData);

      // The file is built with the customer key and the central-backend flag. Any failure here,
      // including turning the config into XML, redirects to the list without saving the policy.
      MdmFile mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, policy.getName() + ".windowsiotconfig",
          MIMETYPE_WINIOTPOLICY, encryptionKey, systemProperties.isCentralBackend());

      // The new encrypted file replaces the policy's file reference; the old file is not touched
      // by this method.
      policy.setMdmFile(mdmFile);

    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      return "/content/profiles/windows_iot/listProfiles.xhtml?faces-redirect=true";
    } finally {
      // Zeroes the key once file creation ends, whether or not it succeeded, and before the
      // database call.
      Arrays.fill(encryptionKey, (byte) 0);
    }
    try {
      // The save records the logged-in user name. A concurrency conflict and a database error both
      // redirect to the list with a generic error.
      windowsIotPolicyService.save(policy, sessionInformation.getLoggedInUserName());
    } catch (ConcurrentModificationException e) {
      LOGGER.error(String.format("%s: %s",
          "could not save policy with name " + policy.getName() + " - concurrency issue", e.getMessage()));
      LOGGER.debug("Stacktrace of caught error", e);
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      return "/content/profiles/windows_iot/listProfiles.xhtml?faces-redirect=true";
    } catch (PersistenceOperationException e) {
      LOGGER.error("could not save policy with name " + policy.getName() + " - database error", e);
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      return "/content/profiles/windows_iot/listProfiles.xhtml?faces-redirect=true";
    } catch (NonUniqueException e) {
      LOGGER.error(String.format("%s: %s", "could not save " + policy, e.getMessage()));
      Utilities.addGlobalMessageToContext("config_windowsphone_profile_name_version_alreadyExists",
          "config_windowsphone_profile_name_version_alreadyExists", FacesMessage.SEVERITY_ERROR);
      return "";
    } catch (NoSuchAlgorithmException e) {
      // A random id appears in both the log line and the fired error event, so the two can be
      // matched.
      String errid = UUID.randomUUID().toString();
      LOGGER.error("[id=" + errid + "] could not save policy with name " + policy.getName()
          + " - The required checksum algorithm does not exist");

      errorEvents.fire(new ErrorEvent(e, new Date(), sessionInformation.getLoggedInCustomerName(),
          sessionInformation.getLoggedInUserName(), null, ErrorEvent.Severity.HIGH,
          "could not save policy with name " + policy.getName()
              + " - The required checksum algorithm does not exist",
          ErrorEvent.ErrorCategory.OTHER, errid));

      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      return "/content/profiles/windows_iot/listProfiles.xhtml?faces-redirect=true";
    }
    Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved",
        FacesMessage.SEVERITY_INFO);
    return "/content/profiles/windows_iot/listProfiles.xhtml?faces-redirect=true";
  }

  /**
   * Copies the current policy through the service and reports the copy's name. A name clash and
   * any other failure each get their own message. All three outcomes return the list page without
   * a redirect.
   */
  public String onDuplicatePolicy() {
    LOGGER.debug("onDuplicatePolicy()");
    if (!checkDuplicatePolicy(false)) {
      return "";
    }
    try {
      WindowsIotPolicy copied = windowsIotPolicyService.duplicate(policy);
      Utilities.addGlobalMessageToContext("policy_duplicated", "policy_duplicated",
          new String[] { copied.getName() }, FacesMessage.SEVERITY_INFO);
    } catch (NonUniqueException e) {
      LOGGER.error(String.format("%s: %s", "could not duplicate " + policy, e.getMessage()));
      Utilities.addGlobalMessageToContext("config_windowsphone_profile_name_version_alreadyExists",
          "config_windowsphone_profile_name_version_alreadyExists", FacesMessage.SEVERITY_ERROR);
    } catch (Exception e) {
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      LOGGER.error("could not duplicate " + policy, e);
    }
    return "/content/profiles/windows_iot/listProfiles.xhtml";
  }

  /**
   * Allows switching to edit mode only for a user with WINDOWS_IOT_PROFILE_UPDATE who is not
   * already editing. In addition, the user must be working in the MTA account, or the policy must
   * belong to the current customer. When the result is false and the call does not come from the
   * UI, the request is rejected; UI calls just get the boolean.
   */
  @Override
  public boolean checkSwitchToEditMode(boolean methodCallByUi) {
    boolean status = (SecurityUtilities.hasUserSufficientRights("WINDOWS_IOT_PROFILE_UPDATE"))
        && !editMode && (sessionInformation.isMtaWorkingInMtaAccount() || ((policy != null) && policy.getCustomer()
            .getCustomerId().equals(sessionInformation.getCurrentCustomerId())));
    if (!status && !methodCallByUi) {
      SecurityUtilities.rejectRequest();
    }
    return status;
  }

  /**
   * Action executed when a new configuration item is added
   */
  public void onAddNewConfig() {
    LOGGER.debug("onAddNewConfig()");
    // Clearing configOption opens the type picker with nothing chosen, so onSelectConfig warns
    // unless the user picks a type.
    configOption = null;
    editMode = true;
    currentPage = "/content/profiles/windows_iot/configs/generalConfig.xhtml";
  }

  /**
   * Select which type of config to add
   */
  public void onSelectConfig() {
    LOGGER.debug("onSelectConfig()");
    if (StringUtils.isNotEmpty(configOption)) {
      // configType keeps the chosen type for onCancelConfig. modifyPayload false marks this as an
      // add, so saving appends an entry rather than replacing one.
      configType = WindowsConfigType.valueOf(configOption);
      modifyPayload = false;
      switch (configType) {
      case restrictions:
        // Choosing restrictions replaces any restrictions object already in the config with an
        // empty one, then fills in the defaults. The config holds a single restrictions object,
        // unlike the certificate and Wi-Fi lists.
        winIotConfig.setRestrictions(new Restrictions());
        initRestrictionsSelectables();
        initRestrictionsDefault();
        currentPage = "/content/profiles/windows_iot/configs/restrictions.xhtml";
        break;
      case certificate:
        // Certificate and Wi-Fi additions work on a detached object that joins winIotConfig only
        // when saved.
        tmpRootCert = new RootCertificate();
        uploadedFile = null;
        currentPage = "/content/profiles/windows_iot/configs/rootCert.xhtml";
        break;
      case wifi:
        tmpWifi = new Wifi();
        initWifiDefault();
        initWifiSelectables();
        currentPage = "/content/profiles/windows_iot/configs/wifi.xhtml";
        break;
      default:
        Utilities.addGlobalMessageToContext(GENERAL_NO_CONFIGURATION_SELECTED, GENERAL_NO_CONFIGURATION_SELECTED,
            FacesMessage.SEVERITY_WARN);
        break;
      }

    } else {
      Utilities.addGlobalMessageToContext(GENERAL_NO_CONFIGURATION_SELECTED, GENERAL_NO_CONFIGURATION_SELECTED,
          FacesMessage.SEVERITY_WARN);
    }
  }

  /**
   * Action to execute on cancel select config.
   */
  public void onCancelSelectConfig() {
    LOGGER.debug("onCancelSelectConfig(");
    currentPage = "/content/profiles/windows_iot/showProfile.xhtml";
  }

  /**
   * Loads a config to show his details in a selected table row. This table row is
   * being defined by the values of different request parameters. The parameter
   * smc_param_objectId represents the configurations uuid, which is used as a
   * unique identifier within a list of configurations (regardless off its type),
   * while the smc_param_profileConfigType is used to determine which kind of
   * element is to be retrieved.
   */
  public void onShowConfig() {
    LOGGER.debug("onShowConfig()");
    // Request parameters are copied into params first because the row's id, type and edit flag
    // arrive with this request. modifyPayload true makes the save handlers replace the entry with
    // the same UUID instead of adding a second one.
    params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
    modifyPayload = true;
    String uuid = params.getAsStringParam("smc_param_objectId");
    editMode = params.getParamAsBoolean("smc_param_editMode");
    // Enum.valueOf throws IllegalArgumentException for a type name that is not a WindowsConfigType
    // constant.
    WindowsConfigType wpct = WindowsConfigType.valueOf(params.getAsStringParam("smc_param_profileConfigType"));
    switch (wpct) {
    case restrictions:
      // Restrictions are edited on the single object held by winIotConfig, so no lookup by uuid is
      // needed. The defaults only fill in fields that are still null.
      initRestrictionsSelectables();
      initRestrictionsDefault();
      currentPage = "/content/profiles/windows_iot/configs/restrictions.xhtml";
      break;
    case certificate:
      // If no certificate has the given uuid, tmpRootCert keeps whatever it held before.
      for (RootCertificate crt : winIotConfig.getRootCertificates()) {
        if (crt.getPayloadUUID().equals(uuid)) {
          tmpRootCert = crt;
          break;
        }
      }
      currentPage = "/content/profiles/windows_iot/configs/rootCert.xhtml";
      break;
    case wifi:
      // The call order matters. initWifiDefault resets the form, including hiding the password,
      // and initWifiSettings then overwrites it from the matched entry.
      initWifiSelectables();
      initWifiDefault();
      for (Wifi wifi : winIotConfig.getWifis()) {
        if (wifi.getPayloadUUID().equals(uuid)) {
          tmpWifi = wifi;
          break;
        }
      }
      initWifiSettings();
      currentPage = "/content/profiles/windows_iot/configs/wifi.xhtml";
      break;
    default:
      Utilities.addGlobalMessageToContext(GENERAL_NO_CONFIGURATION_SELECTED, GENERAL_NO_CONFIGURATION_SELECTED,
          FacesMessage.SEVERITY_WARN);
      break;
    }
  }


  /**
   * On delete config will remove a config that is found using the uuid and
   * config type parameters, which are derived from request parameters with cause
   * of showing config detail mode.
   */
  public void onDeleteConfig() {
    LOGGER.debug("onDeleteConfig()");
    // The uuid and type come from this request's parameters, just as in onShowConfig.
    params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
    WindowsConfigType wpct = WindowsConfigType.valueOf(params.getAsStringParam("smc_param_profileConfigType"));
    String uuid = params.getAsStringParam("smc_param_objectId");
    switch (wpct) {
    case restrictions:
      // Removes the restrictions completely, so the next save writes a config without them.
      winIotConfig.setRestrictions(null);
      break;
    case certificate:
      // The break right after remove stops the loop before its iterator advances again. Advancing
      // after the removal would throw ConcurrentModificationException on a standard list.
      for (RootCertificate crt : winIotConfig.getRootCertificates()) {
        if (crt.getPayloadUUID().equals(uuid)) {
          winIotConfig.getRootCertificates().remove(crt);
          break;
        }
      }
      break;
    case wifi:
      // The Wi-Fi case finds the entry first and removes it after the loop, so the list is not
      // changed while it is being iterated. An unknown uuid removes nothing.
      Wifi foundWifi = null;
      for (Wifi wifi : winIotConfig.getWifis()) {
        if (wifi.getPayloadUUID().equals(uuid)) {
          foundWifi = wifi;
          break;
        }
      }
      if (foundWifi != null) {
        winIotConfig.getWifis().remove(foundWifi);
      }
      break;
    default:
      Utilities.addGlobalMessageToContext(GENERAL_NO_CONFIGURATION_SELECTED, GENERAL_NO_CONFIGURATION_SELECTED,
          FacesMessage.SEVERITY_WARN);
      break;
    }
  }

  /**
   * Action to be executed on cancel config.
   */
  public void onCancelConfig() {
    LOGGER.debug("onCancelConfig()");
    // Cancelling while showing an existing entry returns to the profile page without removing
    // anything.
    if (modifyPayload) {
      currentPage = "/content/profiles/windows_iot/showProfile.xhtml";
    } else {
      // Cancelling an add goes back to the type picker and drops what onSelectConfig prepared. For
      // restrictions this leaves none in the config, even if some existed before the add began.
      currentPage = "/content/profiles/windows_iot/configs/generalConfig.xhtml";
      switch (configType) {
      case restrictions:
        winIotConfig.setRestrictions(null);
        break;
      case certificate:
        tmpRootCert = null;
        break;
      case wifi:
        tmpWifi = null;
        break;
      default:
        break;
      }
    }
  }

  // RESTRICTIONS MANAGEMENT METHODS

  /**
   * Initialize selectable values for system telemetry settings
   */
  void initRestrictionsSelectables() {
    LOGGER.debug("initRestrictionsSelectables()");
    // The four items map each telemetry level to its localized label. The stored value is the
    // level string, so choosing Basic stores "1".
    selectableForbidSystemTelemetryValues = new ArrayList<>();
    selectableForbidSystemTelemetryValues.add(new SelectItem(forbidSystemTelemetryFull, Utilities
        .getLocalizedMessage("config_windowsphone_editConfiguration_restrictions_forbidSystemTelemetry_full")));
    selectableForbidSystemTelemetryValues.add(new SelectItem(forbidSystemTelemetryEnhanced, Utilities
        .getLocalizedMessage("config_windowsphone_editConfiguration_restrictions_forbidSystemTelemetry_enhanced")));
    selectableForbidSystemTelemetryValues.add(new SelectItem(forbidSystemTelemetryBasic, Utilities
        .getLocalizedMessage("config_windowsphone_editConfiguration_restrictions_forbidSystemTelemetry_basic")));
    selectableForbidSystemTelemetryValues.add(new SelectItem(forbidSystemTelemetrySecurity, Utilities
        .getLocalizedMessage("config_windowsphone_editConfiguration_restrictions_forbidSystemTelemetry_security")));
  }

  /**
   * Set default values on certain restrictions fields
   */
  void initRestrictionsDefault() {
    LOGGER.debug("initRestrictionsDefault()");
    // Requires restrictions to be present. Only null fields get a default, so values loaded from a
    // saved policy are kept. The defaults allow storage cards, leave every forbid flag and device
    // encryption off, and set telemetry to Full.
    Restrictions tmpRest = winIotConfig.getRestrictions();
    if (tmpRest.getAllowStorageCard() == null) {
      tmpRest.setAllowStorageCard(true);
    }
    if (tmpRest.getDeviceEncryption() == null) {
      tmpRest.setDeviceEncryption(false);
    }
    if (tmpRest.getForbidAppMgmtDeveloperUnlock() == null) {
      tmpRest.setForbidAppMgmtDeveloperUnlock(false);
    }
    if (tmpRest.getForbidCamera() == null) {
      tmpRest.setForbidCamera(false);
    }
    if (tmpRest.getForbidSystemTelemetry() == null) {
      tmpRest.setForbidSystemTelemetry(forbidSystemTelemetryDefault);
    }
    if (tmpRest.getForbidWifiInternetSharing() == null) {
      tmpRest.setForbidWifiInternetSharing(false);
    }
    if (tmpRest.getForbidWifiAutoConnectToWiFiSenseHotSpots() == null) {
      tmpRest.setForbidWifiAutoConnectToWiFiSenseHotSpots(false);
    }
    if (tmpRest.getForbidConnectivityBluetooth() == null) {
      tmpRest.setForbidConnectivityBluetooth(false);
    }
  }

  /**
   * Policy Restrictions
   */
  public void onSaveRestrictions() {
    LOGGER.debug("onSaveRestrictions()");
    setDetailsForRestrictions();
    currentPage = "/content/profiles/windows_iot/showProfile.xhtml";
  }

  void setDetailsForRestrictions() {
    // Gives the restrictions tile its localized name, an empty description, and a details text
    // made of the count plus that name. For example, 3 active restrictions give "3 " followed by
    // the label.
    Restrictions tmpRestrictions = winIotConfig.getRestrictions();
    tmpRestrictions.setConfigName(
        Utilities.getLocalizedMessage("config_windowsphone_configurationGeneral_restrictions"));
    tmpRestrictions.setDescription("");
    tmpRestrictions.setDetails(countRestrictions() + " "
        + Utilities.getLocalizedMessage("config_windowsphone_configurationGeneral_restrictions"));
    tmpRestrictions.setType(WindowsConfigType.restrictions);
  }

  /**
   * Count the number of active restrictions (forbid flags set, storage card not
   * allowed, telemetry below full) to show the total on the Restriction tile
   * 
   * @return The count of active restrictions
   */
  int countRestrictions() {
    int count = 0;
    // Reflection over the declared getters means a new Boolean forbid getter is counted without
    // changing this method. The order of getDeclaredMethods does not matter, since each getter is
    // judged on its own.
    Method[] methods = Restrictions.class.getDeclaredMethods();
    for (Method method : methods) {
      try {
        // getForbidSystemTelemetry also starts with "getForbid" but returns String, so it fails
        // this Boolean test and is handled by the last branch. A null Boolean is not counted.
        if ((method.getName().startsWith("getForbid"))
            && (method.getReturnType().equals(Boolean.class))) {
          if ((Boolean) method.invoke(winIotConfig.getRestrictions()) != null
              && (Boolean) method.invoke(winIotConfig.getRestrictions())) {
            count++;
          }
        } else if ((method.getName().equals("getAllowStorageCard"))
            && (method.getReturnType().equals(Boolean.class))) {
          // Storage cards count the other way round: allowStorageCard false counts as one
          // restriction. For example, forbidCamera true, allowStorageCard false and telemetry "1"
          // give a count of 3.
          if ((Boolean) method.invoke(winIotConfig.getRestrictions()) != null
              && !(Boolean) method.invoke(winIotConfig.getRestrictions())) {
            count++;
          }
        } else if (method.getName().equals("getForbidSystemTelemetry")
            && (method.getReturnType().equals(String.class))) {
          Object returner = method.invoke(winIotConfig.getRestrictions());
          if (returner == null) {
            // A missing level is set to Full as a side effect and is not counted. Full is the only
            // level that is not a restriction.
            winIotConfig.getRestrictions().setForbidSystemTelemetry(forbidSystemTelemetryFull);
          } else if (((String) returner).equals(forbidSystemTelemetryBasic)
              || ((String) returner).equals(forbidSystemTelemetryEnhanced)
              || ((String) returner).equals(forbidSystemTelemetrySecurity)) {
            count++;
          }
        }
      } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
        // A failing getter is logged and reported, and the loop goes on with the rest, so the
        // returned count may leave that getter out.
        LOGGER.error("could not count restrictions", e);
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      }
    }
    return count;
  }

  // WIFI MANAGEMENT METHODS

  /**
   * Initialize selectable wifi types
   */
  void initWifiSelectables() {
    LOGGER.debug("initWifiSelectables()");
    selectableWifiType = new ArrayList<>();
    // The values are the authentication strings stored in the WLAN profile, which
    // setDetailsForWifi and onChangeWifiType compare against. "open" is shown with the localized
    // "none" label.
    selectableWifiType.add(new SelectItem("open", Utilities.getLocalizedMessage("general_none")));
    selectableWifiType.add(new SelectItem("WPAPSK",
        Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_wifi_wpapsk")));
    selectableWifiType.add(new SelectItem("WPA2PSK",
        Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_wifi_wpa2psk")));
  }

  /**
   * Initialize default values for wifi fields.
   */
  void initWifiDefault() {
    // Resets the Wi-Fi form to an open, visible, manually connected network with no SSID or
    // password.
    selectedWifiType = "open";
    wifiSsid = null;
    wifiAutoConnect = false;
    wifiHiddenNetwork = false;
    wifiPassword = null;
    showWifiPasscode = false;
  }

  /**
   * Depending on the type of Wi-Fi selected, show or hide the password field
   */
  public void onChangeWifiType(ValueChangeEvent event) {
    LOGGER.debug("onChangeWifiType()");
    String newValue = (String) event.getNewValue();
    // Reset first so that switching back to open hides the password field again.
    showWifiPasscode = false;
    if (newValue.equals("WPAPSK") || newValue.equals("WPA2PSK")) {
      showWifiPasscode = true;
    }
  }

  /**
   * When opening an existing wifi config, fill the fields with its current values
   * from the object
   */
  void initWifiSettings() {
    // Reads the authentication, SSID, connection mode, hidden flag and shared key from the nested
    // WLAN profile of tmpWifi, which must be set. A connection mode of "auto" checks the
    // auto-connect box; any other value leaves it unchecked.
    selectedWifiType = tmpWifi.getWlanProfile().getMsm().getSecurity().getAuthEncryption().getAuthentication();
    wifiSsid = tmpWifi.getWlanProfile().getName();
    wifiAutoConnect = false;
    if ("auto".equals(tmpWifi.getWlanProfile().getConnectionMode())) {
      wifiAutoConnect = true;
    }
    wifiHiddenNetwork = tmpWifi.getWlanProfile().getSsidConfig().isNonBroadcast();
    wifiPassword = null;
    // Without a shared key, showWifiPasscode keeps the value the caller left. In onShowConfig that
    // value is false, from initWifiDefault.
    if (tmpWifi.getWlanProfile().getMsm().getSecurity().getSharedKey() != null) {
      showWifiPasscode = true;
      wifiPassword = tmpWifi.getWlanProfile().getMsm().getSecurity().getSharedKey().getKeyMaterial();
    }
  }

  /**
   * Policy WiFi base settings. Remove the WiFi from the list before re-adding if
   * an existing one is modified.
   */
  public void onSaveWifi() {
    LOGGER.debug("onSaveWifi()");
    // When editing, the old entry with the same UUID is removed so the rebuilt one does not appear
    // twice. tmpWifi keeps that UUID.
    if (modifyPayload) {
      Wifi wifiToRemove = null;
      for (Wifi wifi : winIotConfig.getWifis()) {
        if (wifi.getPayloadUUID().equals(tmpWifi.getPayloadUUID())) {
          wifiToRemove = wifi;
          break;
        }
      }
      if (wifiToRemove != null) {
        winIotConfig.getWifis().remove(wifiToRemove);
      }
    }
    // The WLAN profile is rebuilt from the form each time, and the password is passed only for the
    // two PSK types. If selectedWifiType matches none of the three values, tmpWifi keeps its
    // previous profile.
    if ("open".equals(selectedWifiType)) {
      tmpWifi.setWlanProfile(WLANProfileHelper.createOpenWifi(wifiSsid, wifiAutoConnect, wifiHiddenNetwork));
    } else if ("WPAPSK".equals(selectedWifiType)) {
      tmpWifi
          .setWlanProfile(WLANProfileHelper.createWpaPskWifi(wifiSsid, wifiPassword, wifiAutoConnect, wifiHiddenNetwork));
    } else if ("WPA2PSK".equals(selectedWifiType)) {
      tmpWifi.setWlanProfile(
          WLANProfileHelper.createWpa2PskWifi(wifiSsid, wifiPassword, wifiAutoConnect, wifiHiddenNetwork));
    }
    // Details are set before the entry is added. tmpWifi is cleared afterwards, so the next add
    // starts from a new object.
    setDetailsForWifi(tmpWifi);
    winIotConfig.addWifi(tmpWifi);
    tmpWifi = null;
    currentPage = "/content/profiles/windows_iot/showProfile.xhtml";
  }

  /**
   * The parameter shadows the field tmpWifi. This method therefore works on whichever Wi-Fi is
   * passed in, including each loaded entry from setPayloadDetails.
   */
  void setDetailsForWifi(Wifi tmpWifi) {
    tmpWifi.setConfigName(
        Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_wifi"));
    tmpWifi.setDescription(tmpWifi.getWlanProfile().getName());
    String securityType = "";
    String authentication = tmpWifi.getWlanProfile().getMsm().getSecurity().getAuthEncryption().getAuthentication();
    // The selectables are rebuilt here because this method also runs during init, before any Wi-Fi
    // page has filled them. The lookup maps "WPA2PSK" to its localized label; an unknown value
    // leaves the security type empty.
    initWifiSelectables();
    for (SelectItem item : selectableWifiType) {
      if (item.getValue().equals(authentication)) {
        securityType = item.getLabel();
        break;
      }
    }
    tmpWifi.setDetails(
        Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_wifi_securityType") + " "
            + securityType);
    tmpWifi.setType(WindowsConfigType.wifi);
  }

  /**
   * Root certificate. Remove the certificate from the list before re-adding if an
   * existing one is modified.
   */
  public void onSaveRootCertificate() {
    LOGGER.debug("onSaveRootCertificate()");
    // A null name means no readable certificate was uploaded: onUploadRootCertificate sets the
    // name only after a successful parse and clears it when parsing fails. The form is reset in
    // that case.
    if (tmpRootCert.getCertificateName() == null) {
      LOGGER.info("certificate could not be/was not uploaded");
      Utilities.addGlobalMessageToContext("config_android_profile_certificate_upload_error",
          "config_android_profile_certificate_upload_error", FacesMessage.SEVERITY_ERROR);
      tmpRootCert = new RootCertificate();
      uploadedFile = null;
      return;
    }
    // Rejects a second certificate with the same display name. An entry with the same UUID is the
    // one being edited and does not count as a duplicate.
    if (winIotConfig.getRootCertificates() != null) {
      for (RootCertificate cert : winIotConfig.getRootCertificates()) {
        if (cert.getCertificateName().equals(tmpRootCert.getCertificateName())
            && !cert.getPayloadUUID().equals(tmpRootCert.getPayloadUUID())) {
          LOGGER.info("certificate already exists in policy");
          Utilities.addGlobalMessageToContext("general_certificate_already_exists_in_profile",
              "general_certificate_already_exists_in_profile", FacesMessage.SEVERITY_ERROR);
          tmpRootCert = new RootCertificate();
          uploadedFile = null;
          return;
        }
      }
    }
    // Editing removes the old entry with the same UUID before the updated one is added back.
    if (modifyPayload) {
      RootCertificate tmpCrt = null;
      for (RootCertificate crt : winIotConfig.getRootCertificates()) {
        if (crt.getPayloadUUID().equals(tmpRootCert.getPayloadUUID())) {
          tmpCrt = crt;
          break;
        }
      }
      if (tmpCrt != null) {
        winIotConfig.getRootCertificates().remove(tmpCrt);
      }
    }
    setDetailsForRootCert(tmpRootCert);
    winIotConfig.addRootCertificate(tmpRootCert);
    tmpRootCert = null;
    currentPage = "/content/profiles/windows_iot/showProfile.xhtml";
  }

  /**
   * Reads the uploaded X.509 certificate into the temporary root certificate.
   * 
   * @param event The file upload event
   */
  public void onUploadRootCertificate(FileUploadEvent event) {
    LOGGER.debug("onUploadRootCertificate()");
    try {
      // The outer try catches failures outside certificate parsing and reports a generic error.
      uploadedFile = event.getFile();
      if (uploadedFile == null) {
        return;
      }
      if (uploadedFile.getSize() == 0) {
        Utilities.addGlobalMessageToContext("file_size_0", "file_size_0", FacesMessage.SEVERITY_ERROR);
        return;
      }
      String filename = uploadedFile.getFileName();
      filename = filename.replaceAll("[^a-zA-Z0-9.]", "_");

      // mime-type may not be available for uploaded files. check and use fallback if necessary
      String contentType = uploadedFile.getContentType();
      if (contentType == null || contentType.isEmpty()) {
        contentType = MIMETYPE_FALLBACK;
      }

      InputStream in = null;
      try {
        in = new BufferedInputStream(uploadedFile.getInputstream());
        try {
          // Parses the first X.509 certificate in the upload and takes a SHA-1 fingerprint of its
          // DER encoding.
          CertificateFactory cf = CertificateFactory.getInstance("X.509");
          X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
          MessageDigest mDigest = MessageDigest.getInstance("SHA1");
          byte[] result = mDigest.digest(cert.getEncoded());
          StringBuilder sb = new StringBuilder();
          for (int i = 0; i < result.length; i++) {
            // Each byte becomes two lowercase hex digits. Adding 0x100 forces a three-digit number
            // whose leading 1 is then dropped. Byte 0x0A gives 266, "10a", then "0a"; byte -1
            // gives 511, "1ff", then "ff". A 20-byte digest yields 40 characters.
            sb.append(Integer.toString((result[i] & 0xff) + 0x100, 16).substring(1));
          }
          tmpRootCert.setCertificateHash(sb.toString());
          // Long subject names are cut to 60 characters plus "...", so a 75-character name is
          // shown as 63 characters. A name of exactly 60 characters also gets the suffix.
          if (cert.getSubjectDN().toString().length() >= 60) {
            tmpRootCert.setCertificateName(cert.getSubjectDN().toString().substring(0, 60) + "...");
          } else {
            tmpRootCert.setCertificateName(cert.getSubjectDN().toString());
          }
          // The full DER form is kept as Base64, separate from the shortened display name.
          tmpRootCert.setEncodedCertificate(Base64.encodeBase64String(cert.getEncoded()));
        } catch (Exception e) {
          LOGGER.warn("could not read x.509 certificate", e);
          Utilities.addGlobalMessageToContext("x509_cert_not_readable", "x509_cert_not_readable",
              FacesMessage.SEVERITY_ERROR);
          // Clearing the name and encoded form makes onSaveRootCertificate reject this certificate
          // later.
          tmpRootCert.setCertificateName(null);
          tmpRootCert.setEncodedCertificate(null);
          return;
        }
      } finally {
        // The file reference is dropped and the stream closed on every path, including success.
        uploadedFile = null;
        if (in != null) {
          IOUtils.closeQuietly(in);
        }
      }
    } catch (Exception e) {
      LOGGER.error("could not upload certificate", e);
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
    }
  }

  /**
   * set appropriate values to details field for root certificate
   * 
   * @param tmpCert the RootCertificate to manage
   */
  void setDetailsForRootCert(RootCertificate tmpCert) {
    // The certificate tile shows the localized root-certificate label, with the shortened subject
    // name as its details.
    tmpCert.setConfigName(Utilities.getLocalizedMessage("general_rootCertificate"));
    tmpCert.setDetails(tmpCert.getCertificateName());
    tmpCert.setType(WindowsConfigType.certificate);
  }

  /**
   * Fills in the tile name, details and type of every entry after init reads a config. A null
   * section is skipped, so a config without restrictions, certificates or Wi-Fi networks still
   * loads.
   */
  void setPayloadDetails() {
    if (winIotConfig.getRestrictions() != null) {
      setDetailsForRestrictions();
    }
    if (winIotConfig.getRootCertificates() != null) {
      for (RootCertificate crt : winIotConfig.getRootCertificates()) {
        setDetailsForRootCert(crt);
      }
    }
    if (winIotConfig.getWifis() != null) {
      for (Wifi wifi : winIotConfig.getWifis()) {
        setDetailsForWifi(wifi);
      }
    }
  }

  /**
   * Delivers the upload progress in percent for the current {@link WindowsIotPolicy} instance from
   * the S3UploadProgessEventListener instance.
   *
   * @return a progess status value in percent.
   * @throws ExecutionException
   */
  public int getS3UploadProgress() throws ExecutionException {
    // Progress is looked up for this policy instance in the injected listener.
    return uploadProgessEventListener.getCurrentUploadProgessInPercent(policy);
  }

  /**
   * Action to be executed to assign a policy in the policy list.
   *
   * @return xhtml file to retrieve.
   */
  public String onAssignPolicy() {
    LOGGER.debug("onAssignPolicy()");
    // Stores the platform in the session before redirecting to the transfer page.
    sessionInformation.setProfileType(OsPlatform.windowsiot);
    return "/content/profiles/windows_iot/transferProfile.xhtml?faces-redirect=true";
  }

  /**
   * 
   * @return The current WindowsIotConfig object
   */
  public WindowsIotConfig getWinIotConfig() {
    return winIotConfig;
  }

  /**
   * Set the given WindowsIotConfig object
   * 
   * @param winIotConfig The given WindowsIotConfig
   */
  public void setWinIotConfig(WindowsIotConfig winIotConfig) {
    this.winIotConfig = winIotConfig;
  }

  /**
   * 
   * @return The upload file object
   */
  public UploadedFile getUploadedFile() {
    return uploadedFile;
  }

  /**
   * Set the given UploadedFile object
   * 
   * @param uploadedFile The given UploadedFile object
   */
  public void setUploadedFile(UploadedFile uploadedFile) {
    this.uploadedFile = uploadedFile;
  }

  /**
   * 
   * @return The RootCertificate object to show
   */
  public RootCertificate getTmpRootCert() {
    return tmpRootCert;
  }

  /**
   * Set the certificate object to use
   * 
   * @param tmpRootCert The given RootCertificate object
   */
  public void setTmpRootCert(RootCertificate tmpRootCert) {
    this.tmpRootCert = tmpRootCert;
  }

  /**
   * 
   * @return List of SelectItems to be shown
   */
  public List<SelectItem> getSelectableForbidSystemTelemetryValues() {
    return selectableForbidSystemTelemetryValues;
  }

  /**
   * Set which SelectItems list to use in the context
   * 
   * @param selectableForbidSystemTelemetryValues List of SelectItems
   */
  public void setSelectableForbidSystemTelemetryValues(List<SelectItem> selectableForbidSystemTelemetryValues) {
    this.selectableForbidSystemTelemetryValues = selectableForbidSystemTelemetryValues;
  }

  /**
   * 
   * @param status Whether to block unencrypted devices or not
   */
  public void setForbidUnencryptedDevice(boolean status) {
    // The "forbid unencrypted device" value maps directly onto deviceEncryption, with no
    // inversion.
    winIotConfig.getRestrictions().setDeviceEncryption(status);
  }

  /**
   * 
   * @return True if unencrypted devices are blocked
   */
  public boolean isForbidUnencryptedDevice() {
    // Unboxing needs deviceEncryption to be non-null, which initRestrictionsDefault ensures before
    // the restrictions page is shown.
    return winIotConfig.getRestrictions().getDeviceEncryption();
  }

  /**
   * 
   * @param status Whether to block Storage Cards or not
   */
  public void setForbidStorageCard(boolean status) {
    // The mapping is inverted: checking "forbid storage card" stores allowStorageCard false, and
    // unchecking it stores true.
    winIotConfig.getRestrictions().setAllowStorageCard(!status);
  }

  /**
   * 
   * @return True if Storage Cards are blocked
   */
  public boolean isForbidStorageCard() {
    // This also unboxes, so allowStorageCard must already be set, as initRestrictionsDefault
    // ensures.
    return !winIotConfig.getRestrictions().getAllowStorageCard();
  }

  /**
   * 
   * @return List of SelectItems to use
   */
  public List<SelectItem> getSelectableWifiType() {
    return selectableWifiType;
  }

  /**
   * Set list of SelectItems to select from
   * 
   * @param selectableWifiType List of SelectItems
   */
  public void setSelectableWifiType(List<SelectItem> selectableWifiType) {
    this.selectableWifiType = selectableWifiType;
  }

  /**
   * 
   * @return The Wifi security method selected
   */
  public String getSelectedWifiType() {
    return selectedWifiType;
  }

  /**
   * Set the Wifi security method to use
   * 
   * @param selectedWifiType The Wifi security method selected
   */
  public void setSelectedWifiType(String selectedWifiType) {
    this.selectedWifiType = selectedWifiType;
  }

  /**
   * 
   * @return The SSID for the Wifi connection
   */
  public String getWifiSsid() {
    return wifiSsid;
  }

  /**
   * Set the SSID for the Wifi connection
   * 
   * @param wifiSsid
   */
  public void setWifiSsid(String wifiSsid) {
    this.wifiSsid = wifiSsid;
  }

  /**
   * 
   * @return True means auto-connect is checked
   */
  public boolean isWifiAutoConnect() {
    return wifiAutoConnect;
  }

  /**
   * Set the value for the auto-connect flag.
   * 
   * @param wifiAutoConnect True means auto-connect is checked
   */
  public void setWifiAutoConnect(boolean wifiAutoConnect) {
    this.wifiAutoConnect = wifiAutoConnect;
  }

  /**
   * 
   * @return True means hidden network is checked
   */
  public boolean isWifiHiddenNetwork() {
    return wifiHiddenNetwork;
  }

  /**
   * Set the hidden network flag's value
   * 
   * @param wifiHiddenNetwork True means hidden network is checked
   */
  public void setWifiHiddenNetwork(boolean wifiHiddenNetwork) {
    this.wifiHiddenNetwork = wifiHiddenNetwork;
  }

  /**
   * 
   * @return The password for secured Wifi connections
   */
  public String getWifiPassword() {
    return wifiPassword;
  }

  /**
   * Set the password for the secured network
   * 
   * @param wifiPassword
   */
  public void setWifiPassword(String wifiPassword) {
    this.wifiPassword = wifiPassword;
  }

  /**
   * 
   * @return True means the password field is shown
   */
  public boolean isShowWifiPasscode() {
    return showWifiPasscode;
  }

  /**
   * Set the show password prompt flag's value
   * 
   * @param showWifiPasscode True means the password field is shown
   */
  public void setShowWifiPasscode(boolean showWifiPasscode) {
    this.showWifiPasscode = showWifiPasscode;
  }

  /**
   * Sets the temporary wifi object
   * @param tmpWifiConfig given wifi object
   */
  public void setTmpWifi(Wifi tmpWifiConfig) {
    tmpWifi = tmpWifiConfig;
  }

  public Wifi getTmpWifi() {
    return tmpWifi;
  }
}
