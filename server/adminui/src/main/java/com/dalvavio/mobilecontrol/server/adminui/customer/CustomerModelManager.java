/*
 * Backs the customer create, show and edit pages and the LDAP part of the system settings page,
 * holding one customer and its form state for the life of a JSF view. init reads request
 * parameters to choose between loading an existing customer and creating a new one, checks rights,
 * and decrypts the stored LDAP server config with a key derived from the customer id. The external
 * LDAP wizard (handleExternalLdapFlow, onCheckLdapSspGroup) edits the shared ldapServerConfig step
 * by step against a live directory, and onApplyExternalLdapSettings only marks it for saving.
 * onSave and onSaveFromSettings then write the form flags, the user-management mode and, when
 * marked, the re-encrypted LDAP config back to the customer and persist it.
 * onShowExternalLdapConfig has to run before the wizard so that field-mapping changes can be
 * detected on save.
 */
package com.dalvavio.mobilecontrol.server.adminui.customer;

import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.appledep.AppleDepProfileGateway;
import com.dalvavio.mobilecontrol.server.appledep.entity.AppleDepProfile;
import com.dalvavio.mobilecontrol.server.core.applevpp.AppleVppUserList;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.session.service.x509.CertImporter;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSetService;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerProperty;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.device.DeviceList;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupException;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupService;
import com.dalvavio.mobilecontrol.server.ldap.LdapServerConfig;
import com.dalvavio.mobilecontrol.server.ldap.LdapServerType;
import com.dalvavio.mobilecontrol.server.license.LicenseList;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUserService;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;

import java.io.Serializable;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.jboss.logging.Logger;
import org.primefaces.context.RequestContext;
import org.primefaces.event.FlowEvent;

/**
 * Form flags such as the platform and locate options are copies of customer properties:
 * loadCustomer fills them, and they are written back only in onSave, which overwrites the matching
 * properties with them.
 */
@Named("customerModelManager")
@ViewScoped
public class CustomerModelManager implements Serializable
{
  private static final long serialVersionUID = 6000928135273565710L;

  private static final String VALUE_DEFAULT = "Default";
  /**
   * Compared with the old and new step ids of the wizard's FlowEvent in handleExternalLdapFlow; a
   * transition whose ids match none of the handled pairs is accepted without any check.
   */
  public static final String LDAP_WIZARD_TAB_FIRST = "ladpServerSettingsTab";
  public static final String LDAP_WIZARD_TAB_SECOND = "ldapSerachBaseTab";
  public static final String LDAP_WIZARD_TAB_THIRD = "ldapEnterFieldsTab";
  public static final String LDAP_WIZARD_TAB_LAST = "ldapSspSettingsTab";

  /**
   * Component id that receives group-check errors in onCheckLdapSspGroup; init sets it to one of
   * the two ids below, depending on whether the view is the settings page, because each page nests
   * the group field in a different form.
   */
  private String UI_DIRECTORY_GROUP_ID = "";
  public static final String UI_DIRECTORY_GROUP_ID_FROM_MTA = "customerModelForm:ldapSspGroup";
  public static final String UI_DIRECTORY_GROUP_ID_FROM_SETTINGS = "externalLdapSettingsForm:ldapSspGroup";

  /**
   * Schemes that checkLdapUrlPrefix adds or swaps and hideLdapPrefix strips, so the form shows a
   * bare host with a separate SSL checkbox while the config holds a full URL.
   */
  public static final String LDAP_PROTOCOL = "ldap://";
  public static final String LDAPS_PROTOCOL = "ldaps://";

  /**
   * Preferred attribute names for the wizard's field mapping; each is preselected only when no
   * stored mapping exists and the lookup user's directory entry actually carries that attribute.
   */
  public static final String DEFAULT_LDAP_MAIL_FIELD = "mail";
  public static final String DEFAULT_LDAP_USERNAME_FIELD = "sAMAccountName";
  public static final String DEFAULT_LDAP_MOBILE_FIELD = "mobile";
  static final String DEFAULT_LDAP_FIRSTNAME_FIELD = "firstname";
  static final String DEFAULT_LDAP_LASTNAME_FIELD = "lastname";

  @Inject
  private Logger logger;
  @Inject
  private CustomerService customerService;
  @Inject
  private SessionInformation sessionInformation;
  @Inject
  private SessionParams params;
  @Inject
  private CertImporter certImporter;
  @Inject
  private DeviceList deviceList;
  @Inject
  private MdmSystemConfiguration mdmSystemConfiguration;
  @Inject
  private LicenseList licenseList;
  @EJB
  private AppleVppUserList appleVppUserList;
  @EJB
  private AppleDepProfileGateway appleDepProfileGateway;
  @Inject
  private MdmUserService mdmUserService;
  @Inject
  private ComplianceCriteriaSetService complianceCriteriaSetService;
  @Inject
  private UserBean userBean;

  /**
   * The customer being shown or edited; replaced by loadCustomer on every reload, including the
   * reload after a concurrent-modification failure.
   */
  private Customer customer;
  /**
   * Taken from smc_param_editMode by loadCustomer and forced true for a new customer; checkSave
   * and checkLdapToNone refuse their actions while it is false.
   */
  boolean editMode;
  private boolean disabled;
  /**
   * Mirror the PLATFORM_*_ENABLED properties; validateInput rejects a save when all four are
   * false.
   */
  private boolean platformAndroid;
  private boolean platformIos;
  private boolean platformWindowsPhone;
  private boolean platformWindowsDesktop;
  /**
   * Mirror general.locate and general.allowAdminLocate respectively.
   */
  private boolean locateSsp;
  private boolean locateAdmin;
  /**
   * Selects saveAndCloneMtaSettings over save in onSave; true for a customer created in this view,
   * reset to false by every loadCustomer.
   */
  boolean cloneSettings;
  /**
   * The advanced-license flag as edited for this customer; advancedLicenseAvailable is read from
   * the signed-in session's customer instead.
   */
  private boolean advancedLicenseAllowed;
  private boolean advancedLicenseAvailable;
  /**
   * Licenses already used by the loaded customer, as counted by licenseList; 0 for a new customer.
   */
  private Long usedLicenses;
  private String ldapSettings;
  /**
   * Holds "none", "internal" or "external" and is written to the general.usermanagement.mode
   * property on save; the save methods treat any value other than internal or none like external.
   */
  String selectedLadpConfiguration;
  private List<SelectItem> selectableLdapSettings;
  /**
   * Decrypted LDAP settings of the customer; the wizard writes into this object directly, so
   * closing or cancelling the wizard leaves changes already copied into it in memory.
   */
  private LdapServerConfig ldapServerConfig;

  /**
   * Option lists that the wizard steps rebuild from live directory data each time they run.
   */
  private List<SelectItem> selectableSearchbases;
  private List<SelectItem> selectableLdapFields;
  private List<SelectItem> ldapServerTypes;
  /**
   * Name of an LdapServerType constant; handleExternalLdapFlow turns it back into the enum with
   * valueOf before connecting.
   */
  private String ldapServerType;
  private String ldapPrimaryUrl;
  private boolean ldapPrimarySsl;
  private String ldapBackupUrl;
  private boolean ldapBackupSsl;
  /**
   * Lookup password typed in the wizard; refreshLdapSettings blanks it for a stored config, so the
   * password used for connecting is only what was typed during the current wizard run.
   */
  private String ldapPassword;
  private String ldapFieldUserName;
  private String ldapFieldMail;
  private String ldapFieldFirstName;
  private String ldapFieldLastName;

  /**
   * Dialog and wizard button visibility read by the page; onShowExternalLdapConfig resets the
   * three button flags and each wizard transition adjusts them.
   */
  private boolean showExternalLdapDialog = false;
  private boolean showWizardNext = true;
  private boolean showWizardBack = false;
  private boolean showWizardApply = false;
  /**
   * Gate for writing ldapServerConfig on save: set by onApplyExternalLdapSettings or by init for a
   * customer already in external mode, cleared whenever the wizard opens; external mode without it
   * fails with ldap_not_configured.
   */
  boolean saveLdapSettings = false;

  private boolean showLdapToNoneDialog = false;
  /**
   * True for every mode except internal; the two checkShowExternalLdapConfig methods read it.
   */
  private boolean externalLdapConfigAvailable = false;

  /**
   * Field mapping captured when the wizard opens; ldapFieldsChanged compares the config against
   * these values to decide whether external users must be updated.
   */
  String oldLdapUsername;
  String oldLdapEmail;
  String oldLdapFirstName;
  String oldLdapLastName;
  /**
   * True when the view is the system settings page; it switches rights checks, form ids, option
   * labels and which save action onLdapToNone calls.
   */
  boolean fromSettings;
  private boolean newCustomer;
  /**
   * Negations of checkVppUsers, checkAdminUsers and checkDepProfiles, computed once in init for an
   * existing customer; true means that item would block a switch to none.
   */
  private boolean vppUserRegistered;
  private boolean ldapAdmins;
  private boolean depProfiles;

  public CustomerModelManager()
  {
  }

  /**
   * Runs once per view. It returns early, after queueing an error and navigating to the index
   * page, when rights are missing, the customer cannot be found or no mode parameter is given;
   * customer and ldapServerConfig then stay unset for this view.
   */
  @PostConstruct
  public void init()
  {
    logger.debug("init()");
    // The view id is compared literally; every other page, including the customer pages, counts as
    // not coming from settings.
    final String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();

    fromSettings = false;
    if (viewId.equals("/content/settings/system_setup/showSettings.xhtml"))
    {
      fromSettings = true;
    }

    if (fromSettings)
    {
      UI_DIRECTORY_GROUP_ID = UI_DIRECTORY_GROUP_ID_FROM_SETTINGS;
    }
    else
    {
      UI_DIRECTORY_GROUP_ID = UI_DIRECTORY_GROUP_ID_FROM_MTA;
    }

    // A present object id selects show or edit of an existing customer; without it the request
    // must carry smc_param_createNew, otherwise access is refused.
    final Long customerId = params.getParamAsLong("smc_param_objectId");
    if (customerId != null)
    {
      editMode = params.getParamAsBoolean("smc_param_editMode");
      newCustomer = false;

      // From the settings page neither CUSTOMER_UPDATE nor CUSTOMER_SHOW is checked here; saves
      // from that page are checked against UPDATE_LDAP_SETTINGS in onSaveFromSettings instead.
      if (!fromSettings && editMode)
      {
        if (!SecurityUtilities.hasUserSufficientRights("CUSTOMER_UPDATE", true))
        {
          logger.error("user has insufficient rights. could not start customer edit mode.");
          Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                                              FacesMessage.SEVERITY_ERROR);
          Utilities.navigateToPage("/content/index.xhtml");
          return;
        }
      }
      else if (!fromSettings && !editMode)
      {
        if (!SecurityUtilities.hasUserSufficientRights("CUSTOMER_SHOW", true))
        {
          logger.error("user has insufficient rights. could not start customer show mode.");
          Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                                              FacesMessage.SEVERITY_ERROR);
          Utilities.navigateToPage("/content/index.xhtml");
          return;
        }
      }

      // load customer
      byte[] aesKey = null;
      // edit mode
      try
      {
        loadCustomer(customerId);

        // The key is specific to this customer id and is used with the system-wide init vector to
        // decrypt the stored LDAP settings; should the result be null, refreshLdapSettings later
        // supplies an empty config.
        aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());
        ldapServerConfig = CustomerUtils.getLdapServerConfig(customer, aesKey, mdmSystemConfiguration.getAesInitVector());
      }
      catch (ObjectNotFoundException e)
      {
        logger.error("could not find customer with id " + customerId, e);
        Utilities.addGlobalMessageToContext("could_not_find", "could_not_find",
                                            FacesMessage.SEVERITY_ERROR);
        Utilities.navigateToPage("/content/index.xhtml");
        return;
      }
      finally
      {
        // Zeroing the key in finally wipes it whether decryption succeeded or loadCustomer threw.
        if (aesKey != null)
        {
          Arrays.fill(aesKey, (byte) 0);
          // assist in garbage collection
          aesKey = null;
        }
      }
      // The check methods return true when nothing blocks a switch to none, so each flag is
      // negated: one registered VPP user makes checkVppUsers false and vppUserRegistered true.
      vppUserRegistered = !(checkVppUsers());
      ldapAdmins = !(checkAdminUsers());
      depProfiles = !(checkDepProfiles());

    }
    else
    {
      // Only a true createNew parameter opens create mode; any other value ends the view with an
      // error.
      if (!params.getParamAsBoolean("smc_param_createNew"))
      {
        // error, neither create nor edit
        logger.error("could not determine which mode is requested, rejecting access.");
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                                            FacesMessage.SEVERITY_ERROR);
        Utilities.navigateToPage("/content/index.xhtml");
        return;
      }

      if (!SecurityUtilities.hasUserSufficientRights("CUSTOMER_CREATE", true))
      {
        logger.error("user has insufficient rights. could not start customer creation mode.");
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                                            FacesMessage.SEVERITY_ERROR);
        Utilities.navigateToPage("/content/index.xhtml");
        return;
      }
      // create customer
      this.customer = customerService.create();
      // default settings, create mode
      this.editMode = true;
      // Defaults for a new customer: all platforms and both locate options on and settings cloned
      // on save; editMode is forced true because there is nothing stored to show.
      newCustomer = true;
      this.disabled = false;
      this.platformAndroid = true;
      this.platformIos = true;
      this.platformWindowsPhone = true;
      this.platformWindowsDesktop = true;
      this.locateSsp = true;
      this.locateAdmin = true;
      this.cloneSettings = true;
      // create empty customer
      customer.setAdvancedLicense(false);
      // A new customer starts with no licenses and no advanced license; the form's own flag
      // advancedLicenseAllowed is what onSave writes back later.
      customer.setSmcLicenses(null);
      customer.setDescription("");
      usedLicenses = 0L;

      advancedLicenseAllowed = false;
      cloneSettings = true;
    }

    // Read from the session's current customer, not the edited one, so it reflects the signed-in
    // account.
    advancedLicenseAvailable = sessionInformation.getCurrentCustomer().getAdvancedLicense();

    // Needs customer to be set; for a new customer it replaces the still-null ldapServerConfig
    // with an empty one.
    refreshLdapSettings();

    // Overrides the mode refreshLdapSettings just derived with the raw property; a missing
    // property means internal, and an MTA customer's internal becomes none, so an MTA customer
    // without the property ends up with "none".
    selectedLadpConfiguration = customer.getPropertyValue("general.usermanagement.mode");
    if (selectedLadpConfiguration == null)
    {
      selectedLadpConfiguration = "internal";
    }

    // MTA customers use none instead of internal user management
    if( customer.isMtaCustomer() && "internal".equals(selectedLadpConfiguration))
    {
      selectedLadpConfiguration = "none";
    }

    // Marks a loaded external configuration for re-saving, so later saves pass the
    // ldap_not_configured check without re-running the wizard as long as its primary URL is set.
    if (isExternalLdap() && ldapServerConfig != null)
    {
      saveLdapSettings = true;
    }
  }

  @PreDestroy
  public void destroy()
  {
    // Releases the services injected for this view once the view ends.
    logger.debug("destroy()");
    customer = null;
    customerService.destroy();
    mdmUserService.destroy();
    complianceCriteriaSetService.destroy();
  }

  public String onCancel()
  {
    logger.debug("onCancel()");
    return "/content/index.xhtml?faces-redirect=true";
  }

  /**
   * True only with CUSTOMER_UPDATE rights while still in show mode; methodCallByUi is handed to
   * the rights check, and the action below passes false.
   */
  public boolean checkSwitchToEditMode(final boolean methodCallByUi)
  {
    return SecurityUtilities.hasUserSufficientRights("CUSTOMER_UPDATE", methodCallByUi) && !editMode;
  }

  public String onSwitchToEditMode()
  {
    logger.debug("onSwitchToEditMode()");

    // Re-running the check with methodCallByUi false applies the rights check to the action call
    // itself, not only to the rendering of the button.
    if( !checkSwitchToEditMode(false) )
    {
      return "";
    }

    this.editMode = true;
    return "";
  }

  /**
   * Rebuilds the user-management options and the URL form fields from ldapServerConfig and the
   * customer; init and onSaveFromSettings call it, and it never leaves ldapServerConfig null.
   */
  public void refreshLdapSettings()
  {
    logger.debug("refreshLdapSettings()");
    String showExtension = "";
    if (ldapServerConfig == null)
    {
      ldapServerConfig = new LdapServerConfig();
      ldapPrimaryUrl = "";
      ldapBackupUrl = "";
    }
    else
    {
      // For a stored config, hideLdapPrefix splits each URL into a bare host part and an SSL flag
      // for the form.
      ldapServerType = ldapServerConfig.getType().toString();
      ldapPassword = ""; // we don't decrypt the password
      hideLdapPrefix();
      String ldapDisplayName = ldapServerConfig.getDisplayName();
      if (ldapDisplayName != null && !ldapDisplayName.isEmpty())
      {
        showExtension = " (" + ldapDisplayName + ")";
      }

    }

    // With getCoreSMCaaS set, both SSL flags are forced on, overriding what hideLdapPrefix read
    // from the stored URLs.
    if (mdmSystemConfiguration.getCoreSMCaaS())
    {
      ldapPrimarySsl = true;
      ldapBackupSsl = true;
    }

    // The mode comes from CustomerUtils here; init overwrites it afterwards with the raw property.
    selectedLadpConfiguration = CustomerUtils.getUserManagementMode(customer);

    // Internal is the only value for which isExternalLdap is false and isInternalLdap true, so the
    // flag is false only for internal; none, external and null all give true.
    if (isExternalLdap() || !isInternalLdap())
    {
      externalLdapConfigAvailable = true;
    }
    else
    {
      externalLdapConfigAvailable = false;
    }

    // Options are added in the order none, internal, external, and every call starts a fresh list
    // so earlier options never linger.
    selectableLdapSettings = new ArrayList<>();

    // order of entries: none - internal - external
    if (sessionInformation.isMtaWorkingInMtaAccount() && fromSettings)
    {
      // mta customer from mta root
      selectableLdapSettings.add(new SelectItem("none", Utilities
                                                                .getLocalizedMessage("customer_mgnt_ldapConfig_none_mta")));
    }
    else
    {
      // smc customer from smc
      // smc customer from mta
      // mta customer from mta:
      selectableLdapSettings.add(new SelectItem("none", Utilities
                                                                .getLocalizedMessage("customer_mgnt_ldapConfig_none")));
    }
    // Internal is offered only when exactly one of two holds: an MTA working in its own account on
    // a customer page, or a non-MTA session on the settings page; an MTA on the settings page or a
    // non-MTA on a customer page never gets it.
    if ((!sessionInformation.isMtaWorkingInMtaAccount() && fromSettings) ||
        (sessionInformation.isMtaWorkingInMtaAccount() && !fromSettings))
    {
      // Even then, internal appears only while the current mode is unset, internal or none, so a
      // customer in external mode cannot switch straight to internal.
      if (selectedLadpConfiguration == null || selectedLadpConfiguration.isEmpty()
                                            || "internal".equals(selectedLadpConfiguration)
                                            || "none".equals(selectedLadpConfiguration))
      {
        selectableLdapSettings.add(new SelectItem("internal", Utilities
                                                                      .getLocalizedMessage("customer_mgnt_ldapConfig_internal")));
      }

    }
    // External is offered only while the mode is unset, external or none, so an internal customer
    // gets no external option; for example mode "internal" from the settings page yields just none
    // and internal.
    if (selectedLadpConfiguration == null || selectedLadpConfiguration.isEmpty()
                                          || "external".equals(selectedLadpConfiguration)
                                          || "none".equals(selectedLadpConfiguration))
    {
      selectableLdapSettings.add(new SelectItem("external", Utilities
                                                                    .getLocalizedMessage("customer_mgnt_ldapConfig_external")
                                                            + showExtension));
    }

  }

  /**
   * Settings-page saves are gated by UPDATE_LDAP_SETTINGS rather than by the customer rights used
   * in checkSave.
   */
  public boolean checkSaveFromSettings(final boolean methodCallByUi)
  {
    return SecurityUtilities.hasUserSufficientRights("UPDATE_LDAP_SETTINGS", methodCallByUi);
  }

  public String onSaveFromSettings()
  {
    logger.debug("onSaveFromSettings()");

    if( !checkSaveFromSettings(false) )
    {
      return "";
    }

    // External requires a config with a primary URL that was applied in the wizard or loaded with
    // the customer (saveLdapSettings); otherwise nothing is saved.
    if (selectedLadpConfiguration.equals("external"))
    {
      if (ldapServerConfig == null || ldapServerConfig.getPrimaryUrl() == null
          || ldapServerConfig.getPrimaryUrl().isEmpty() || !saveLdapSettings)
      {
        Utilities
                 .addGlobalMessageToContext("ldap_not_configured", "ldap_not_configured", FacesMessage.SEVERITY_ERROR);
        return "";
      }
    }

    // check vpp, admins and dep profiles
    if ("none".equals(selectedLadpConfiguration))
    {
      // Switching to none is refused while VPP users, LDAP-backed admins or DEP profiles with user
      // authentication exist; each check also returns false, after queueing error_occurred, when
      // its own lookup fails.
      if (!(checkVppUsers()))
      {
        Utilities
                 .addGlobalMessageToContext("customer_mgnt_user_to_none_error_because_of_registered_vpp_users",
                                            "customer_mgnt_user_to_none_error_because_of_registered_vpp_users",
                                            FacesMessage.SEVERITY_ERROR);
        return "";
      }

      if (!(checkAdminUsers()))
      {
        Utilities
                 .addGlobalMessageToContext("customer_mgnt_user_to_none_error_because_of_ldap_admin_users",
                                            "customer_mgnt_user_to_none_error_because_of_ldap_admin_users",
                                            FacesMessage.SEVERITY_ERROR);
        return "";
      }
      if (!(checkDepProfiles()))
      {
        Utilities
                 .addGlobalMessageToContext("customer_mgnt_user_to_none_error_because_of_dep_profiles",
                                            "customer_mgnt_user_to_none_error_because_of_dep_profiles",
                                            FacesMessage.SEVERITY_ERROR);
        return "";
      }
    }

    // Both dialogs are closed from here on, also when the save below fails.
    showLdapToNoneDialog = false;
    showExternalLdapDialog = false;
    // The mode is changed on the in-memory customer before persisting; an early return below
    // leaves that change unsaved in memory.
    customer.setProperty("general.usermanagement.mode", selectedLadpConfiguration);
    if ("none".equals(selectedLadpConfiguration))
    {
      // Switching to none drops every user from the customer's user collection before the save.
      customer.getUsers().clear();
    }

    // Every mode other than internal and none takes the external branch.
    if (!"internal".equals(selectedLadpConfiguration)
        && !"none".equals(selectedLadpConfiguration))
    {
      // Without saveLdapSettings the stored config on the customer stays as it is.
      if (saveLdapSettings)
      {
        byte[] aesKey = null;
        try
        {
          // Encrypts with the same per-customer key and init vector that init used for decrypting.
          aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());
          CustomerUtils.setLdapServerConfig(customer, ldapServerConfig, aesKey, mdmSystemConfiguration
                                                                                                      .getAesInitVector());
        }
        catch (EncryptionException e)
        {
          Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
          logger.error("could not encrypt ldap password for ldapConfig: " + ldapServerConfig, e);
          return "";
        }
        finally
        {
          if (aesKey != null)
          {
            Arrays.fill(aesKey, (byte) 0);
            // assist in garbage collection
            aesKey = null;
          }
        }
      }
    }
    else
    {
      // Internal and none both drop the stored LDAP config and the bean's copy;
      // refreshLdapSettings below then replaces the null copy with an empty config.
      CustomerUtils.removeLdapServerConfig(customer);
      ldapServerConfig = null;
    }

    try
    {
      customerService.save(customer);
    }
    catch (NonUniqueException nue)
    {
      Utilities.addGlobalMessageToContext("customer_mgnt_customerAlreadyExists", "customer_mgnt_customerAlreadyExists",
                                          FacesMessage.SEVERITY_ERROR);
      logger.info("could not save customer, customer name is not unique");
      return "";
    }
    catch (ConcurrentModificationException cme)
    {
      // The customer is reloaded, which discards the edits made in this view and resets the form
      // fields, so the user sees the stored state next to could_not_save; if it has been deleted
      // meanwhile, the user is sent to the index page.
      logger.warn("could not save customer \"" + customer + "\"", cme);

      try
      {
        loadCustomer(customer.getCustomerId());
      }
      catch (ObjectNotFoundException ex)
      {
        // customer is already deleted, navigate to customerlist
        logger.info("customer is deleted " + customer);

        Utilities.addGlobalMessageToContext("could_not_find", "could_not_find",
                                            FacesMessage.SEVERITY_ERROR);
        return "/content/index.xhtml?faces-redirect=true";
      }
      // show error message, switch to show mode
      Utilities.addGlobalMessageToContext("could_not_save", "could_not_save",
                                          FacesMessage.SEVERITY_ERROR);
      return "";
    }
    catch (PersistenceOperationException poe)
    {
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                                          FacesMessage.SEVERITY_ERROR);
      logger.error("could not save customer", poe);
      return "";
    }

    // Rebuilds the options and form fields from the state just saved.
    refreshLdapSettings();
    // only update user if necessary
    if (ldapFieldsChanged())
    {
      // External users are updated only when the stored field mapping changed against the snapshot
      // taken when the wizard opened.
      customerService.updateExternalLdapUser(customer);
    }

    // The user bean is refreshed and this customer selected, and menuForm is redrawn through the
    // PrimeFaces request context so the menu matches the new mode.
    userBean.refresh();
    userBean.setSelectedCustomerForMTA(String.valueOf(customer.getCustomerId()));
    Utilities.addGlobalMessageToContext("general_modifications_saved",
                                        "general_modifications_saved", FacesMessage.SEVERITY_INFO);
    
    RequestContext.getCurrentInstance().update("menuForm");
    return "";
  }

  /**
   * Edit mode is required in both cases; an existing customer needs CUSTOMER_UPDATE and a new one
   * CUSTOMER_CREATE. Called from an action with methodCallByUi false, a failed check also calls
   * rejectRequest.
   */
  public boolean checkSave(final boolean methodCallByUi)
  {
    boolean status = false;

    if (editMode && !newCustomer && SecurityUtilities.hasUserSufficientRights("CUSTOMER_UPDATE"))
    {
      status = true;
    }
    else if (editMode && newCustomer && SecurityUtilities.hasUserSufficientRights("CUSTOMER_CREATE"))
    {
      status = true;
    }

    if (!status && !methodCallByUi)
    {
      SecurityUtilities.rejectRequest();
    }

    return status;
  }

  public String onSave()
  {
    logger.debug("onSave()");

    if( !checkSave(false) )
    {
      return "";
    }

    showLdapToNoneDialog = false;
    showExternalLdapDialog = false;

    // check platforms and ldap configuration
    if (!validateInput())
    {
      return "";
    }

    // The valid-until date is moved to 23:59:59 in the user's time zone, so a day picked as 00:00
    // stays valid through that whole day; milliseconds keep the value they had in the date.
    if (customer.getValidUntil() != null)
    {
      Calendar cal = Calendar.getInstance();
      cal.setTimeZone(TimeZone.getTimeZone(userBean.getTimeZone()));

      // If setting the date throws, the calendar keeps the current instant, and the end of the
      // current day is stored.
      try
      {
        Date tmp = customer.getValidUntil();
        cal.setTime(tmp);
      }
      catch (Exception ex)
      {
        // ignore
      }

      cal.set(Calendar.HOUR_OF_DAY, 23);
      cal.set(Calendar.MINUTE, 59);
      cal.set(Calendar.SECOND, 59);

      customer.setValidUntil(cal.getTime());
    }

    customer.setDisabled(disabled);

    // Each flag is stored as a string property via BooleanParser.parseStringNumber and read back
    // with BooleanParser.isValueTrue in loadCustomer.
    customer.setProperty("PLATFORM_ANDROID_ENABLED", BooleanParser.parseStringNumber(platformAndroid));
    customer.setProperty("PLATFORM_IOS_ENABLED", BooleanParser.parseStringNumber(platformIos));
    customer.setProperty("PLATFORM_WINDOWSPHONE_ENABLED", BooleanParser.parseStringNumber(platformWindowsPhone));
    customer.setProperty("PLATFORM_WINDOWSDESKTOP_ENABLED", BooleanParser.parseStringNumber(platformWindowsDesktop));
    customer.setProperty("general.locate", BooleanParser.parseStringNumber(locateSsp));
    customer.setProperty("general.allowAdminLocate", BooleanParser.parseStringNumber(locateAdmin));

    // A customer without compliance sets gets a default one stamped with the session user; it is
    // held in this local list, and the default device group below links to its first entry.
    List<ComplianceCriteriaSet> complianceCriteriaSets = customer.getComplianceCriteriaSets();
    if (complianceCriteriaSets == null || complianceCriteriaSets.isEmpty())
    {
      // create default compliance criteria set
      ComplianceCriteriaSet complianceCriteriaSet = complianceCriteriaSetService.createDefault(customer);
      complianceCriteriaSet.setInsertedBy(sessionInformation.getUserName());
      complianceCriteriaSets = new ArrayList<>();
      complianceCriteriaSets.add(complianceCriteriaSet);
    }

    // create default device group
    List<DeviceGroup> deviceGroups = customer.getDeviceGroups();
    // A customer without device groups gets one group named Default whose corporate and employee
    // criteria both point to the first compliance set.
    if (deviceGroups == null || deviceGroups.isEmpty())
    {
      deviceGroups = new ArrayList<>();
      DeviceGroup group = new DeviceGroup();
      group.setCustomer(customer);
      group.setName("Default");
      group.setDescription("Default");
      group.setInsertedBy(sessionInformation.getUserName());
      group.setCorporateComplianceCriteriaSet(complianceCriteriaSets.get(0));
      group.setEmployeeComplianceCriteriaSet(complianceCriteriaSets.get(0));
      deviceGroups.add(group);
      customer.setDeviceGroups(deviceGroups);
    }

    customer.setAdvancedLicense(advancedLicenseAllowed);

    // User to none
    // check vpp, admins and dep profiles
    if ("none".equals(selectedLadpConfiguration))
    {
      // These checks run after the form values were copied onto the customer, so a refusal leaves
      // those changes in memory unsaved.
      if (!(checkVppUsers()))
      {
        Utilities
                 .addGlobalMessageToContext("customer_mgnt_user_to_none_error_because_of_registered_vpp_users",
                                            "customer_mgnt_user_to_none_error_because_of_registered_vpp_users",
                                            FacesMessage.SEVERITY_ERROR);
        return "";
      }

      if (!(checkAdminUsers()))
      {
        Utilities
                 .addGlobalMessageToContext("customer_mgnt_user_to_none_error_because_of_ldap_admin_users",
                                            "customer_mgnt_user_to_none_error_because_of_ldap_admin_users",
                                            FacesMessage.SEVERITY_ERROR);
        return "";
      }
      
      if (!(checkDepProfiles()))
      {
        Utilities
                 .addGlobalMessageToContext("customer_mgnt_user_to_none_error_because_of_dep_profiles",
                                            "customer_mgnt_user_to_none_error_because_of_dep_profiles",
                                            FacesMessage.SEVERITY_ERROR);
        return "";
      }
    }

    
    customer.setProperty("general.usermanagement.mode", selectedLadpConfiguration);
    // When getUsers returns null there is nothing to clear.
    if ("none".equals(selectedLadpConfiguration) && customer.getUsers() != null)
    {
      customer.getUsers().clear();
    }

    if ("none".equals(selectedLadpConfiguration)
        || "internal".equals(selectedLadpConfiguration))
    {
      CustomerUtils.removeLdapServerConfig(customer);
    }

    try
    {
      // cloneSettings is true only for a customer created in this view, so only it gets the MTA
      // settings cloned; reloaded customers are saved plainly.
      if( cloneSettings )
      {
        customerService.saveAndCloneMtaSettings(customer);
      }
      else
      {
        customerService.save(customer);
      }
    }
    catch (NonUniqueException nue)
    {
      Utilities.addGlobalMessageToContext("customer_mgnt_customerAlreadyExists", "customer_mgnt_customerAlreadyExists",
                                          FacesMessage.SEVERITY_ERROR);
      logger.info("could not save customer, customer name is not unique");
      return "";
    }
    catch (ConcurrentModificationException cme)
    {
      logger.warn("could not save customer \"" + customer + "\"", cme);

      try
      {
        loadCustomer(customer.getCustomerId());
      }
      catch (ObjectNotFoundException ex)
      {
        // customer is already deleted, navigate to customerlist
        logger.info("customer is deleted " + customer);

        Utilities.addGlobalMessageToContext("could_not_find", "could_not_find",
                                            FacesMessage.SEVERITY_ERROR);
        return "/content/index.xhtml?faces-redirect=true";
      }
      // show error message, switch to show mode
      Utilities.addGlobalMessageToContext("could_not_save", "could_not_save",
                                          FacesMessage.SEVERITY_ERROR);
      return "";
    }
    catch (PersistenceOperationException poe)
    {
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                                          FacesMessage.SEVERITY_ERROR);
      logger.error("could not save customer", poe);
      return "";
    }

    // External settings are written in a second step after the customer itself is stored: the
    // customer is reloaded, which also resets the form fields, cloneSettings and editMode, then
    // the key is derived from its stored id and the customer is encrypted and saved again.
    if (!"internal".equals(selectedLadpConfiguration)
        && !"none".equals(selectedLadpConfiguration))
    {
      if (saveLdapSettings)
      {
        byte[] aesKey = null;
        try
        {
          loadCustomer(customer.getCustomerId());
          aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());
          CustomerUtils.setLdapServerConfig(customer, ldapServerConfig, aesKey, mdmSystemConfiguration
                                                                                                      .getAesInitVector());
          // Second save of the same customer; its failures are handled like those of the first
          // save, plus an ObjectNotFoundException from the reload.
          customerService.save(customer);
          // only update user if necessary
          if (ldapFieldsChanged())
          {
            customerService.updateExternalLdapUser(customer);
          }
        }
        catch (EncryptionException e)
        {
          Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
          logger.error("could not encrypt ldap password for ldapConfig: " + ldapServerConfig, e);
          return "";
        }
        catch (NonUniqueException nue)
        {
          Utilities.addGlobalMessageToContext("customer_mgnt_customerAlreadyExists", "customer_mgnt_customerAlreadyExists",
                                              FacesMessage.SEVERITY_ERROR);
          logger.info("could not save customer, customer name is not unique");
          return "";
        }
        catch (ConcurrentModificationException cme)
        {
          logger.warn("could not save customer \"" + customer + "\"", cme);

          try
          {
            loadCustomer(customer.getCustomerId());
          }
          catch (ObjectNotFoundException ex)
          {
            // customer is already deleted, navigate to customerlist
            logger.info("customer is deleted " + customer);

            Utilities.addGlobalMessageToContext("could_not_find", "could_not_find",
                                                FacesMessage.SEVERITY_ERROR);
            return "/content/index.xhtml?faces-redirect=true";
          }
          // show error message, switch to show mode
          Utilities.addGlobalMessageToContext("could_not_save", "could_not_save",
                                              FacesMessage.SEVERITY_ERROR);
          return "";
        }
        catch (PersistenceOperationException poe)
        {
          Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                                              FacesMessage.SEVERITY_ERROR);
          logger.error("could not save customer", poe);
          return "";
        }
        catch( ObjectNotFoundException e )
        {
          // The customer vanished between the two saves, so the user is sent to the index page.
          logger.info("customer is deleted " + customer);

          Utilities.addGlobalMessageToContext("could_not_find", "could_not_find",
                                              FacesMessage.SEVERITY_ERROR);
          return "/content/index.xhtml?faces-redirect=true";      
        }
        finally
        {
          if (aesKey != null)
          {
            Arrays.fill(aesKey, (byte) 0);
            // assist in garbage collection
            aesKey = null;
          }
        }
      }
    }
    else
    {
      try
      {
        // For internal or none the config on the in-memory customer and the bean's copy are
        // cleared; the stored config was already removed before the save above.
        CustomerUtils.setLdapServerConfig(customer, null, null, mdmSystemConfiguration.getAesInitVector());
        ldapServerConfig = null;
      }
      catch (EncryptionException e)
      {
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        logger.error("could not encrypt ldap password for ldapConfig: " + ldapServerConfig, e);
        return "";
      }
    }

    // Success redirects to the index page, which ends this view.
    userBean.refreshCustomerListForMTA();
    Utilities.addGlobalMessageToContext("general_modifications_saved",
                                        "general_modifications_saved", FacesMessage.SEVERITY_INFO);

    return "/content/index.xhtml?faces-redirect=true";
  }

  /**
   * Rejects the save when no platform is enabled, or when external is selected without a config
   * that has a primary URL and was applied or loaded.
   */
  boolean validateInput()
  {
    logger.debug("validateInput()");

    if (!platformAndroid && !platformIos && !platformWindowsPhone && !platformWindowsDesktop)
    {
      Utilities
               .addGlobalMessageToContext("platform_not_given", "platform_not_given",
                                          FacesMessage.SEVERITY_ERROR);
      return false;
    }

    if ("external".equals(selectedLadpConfiguration))
    {
      if (ldapServerConfig == null || ldapServerConfig.getPrimaryUrl() == null
          || ldapServerConfig.getPrimaryUrl().isEmpty() || !saveLdapSettings)
      {
        Utilities
                 .addGlobalMessageToContext("ldap_not_configured", "ldap_not_configured", FacesMessage.SEVERITY_ERROR);
        return false;
      }
    }

    return true;
  }

  /**
   * Snapshot of the current field mapping; ldapServerConfig must be non-null, which
   * refreshLdapSettings ensures once init has run.
   */
  void rememberOldLdapFields()
  {
    oldLdapUsername = ldapServerConfig.getFieldUsername();
    oldLdapEmail = ldapServerConfig.getFieldEmailAddress();
    oldLdapFirstName = ldapServerConfig.getFieldFirstName();
    oldLdapLastName = ldapServerConfig.getFieldLastName();
  }

  /**
   * Reports a change only when all four snapshot values were set, so a config whose mapping was
   * never stored never triggers a user update. Old username field sAMAccountName against a new
   * mail gives true; four equal pairs give false.
   */
  boolean ldapFieldsChanged()
  {
    if ((oldLdapUsername == null) || (oldLdapEmail == null) || (oldLdapFirstName == null) || (oldLdapLastName == null))
    {
      return false;
    }
    else if (oldLdapUsername.equals(ldapServerConfig.getFieldUsername())
             && oldLdapEmail.equals(ldapServerConfig.getFieldEmailAddress())
             && oldLdapFirstName.equals(ldapServerConfig.getFieldFirstName())
             && oldLdapLastName.equals(ldapServerConfig.getFieldLastName()))
    {
      return false;
    }
    return true;
  }

  /**
   * Loads the customer and copies its flags into the form fields; a PersistenceOperationException
   * is reported and rethrown, while an ObjectNotFoundException from get passes straight to the
   * caller.
   */
  void loadCustomer(final Long customerId) throws ObjectNotFoundException
  {
    try
    {
      customer = customerService.get(customerId);

      this.disabled = customer.getDisabled();
      this.platformAndroid = BooleanParser.isValueTrue(customer.getPropertyValue("PLATFORM_ANDROID_ENABLED"));
      this.platformIos = BooleanParser.isValueTrue(customer.getPropertyValue("PLATFORM_IOS_ENABLED"));
      this.platformWindowsPhone = BooleanParser.isValueTrue(customer
                                                                    .getPropertyValue("PLATFORM_WINDOWSPHONE_ENABLED"));
      this.platformWindowsDesktop = BooleanParser.isValueTrue(customer
                                                                    .getPropertyValue("PLATFORM_WINDOWSDESKTOP_ENABLED"));

      this.locateSsp = BooleanParser.isValueTrue(customer.getPropertyValue("general.locate"));
      this.locateAdmin = BooleanParser.isValueTrue(customer.getPropertyValue("general.allowAdminLocate"));

      this.advancedLicenseAllowed = customer.getAdvancedLicense();
      // The used-license count comes from licenseList, not from the customer entity.
      this.usedLicenses = Long.valueOf(licenseList.countUsedLicenses(customer.getCustomerId()));
    }
    catch (PersistenceOperationException e)
    {
      logger.error("could not load customer with id " + customerId + " - database error", e);
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                                          FacesMessage.SEVERITY_ERROR);
      throw e;
    }

    // Every reload clears cloneSettings and takes editMode again from the request parameter, so a
    // reloaded customer is never cloned on save.
    cloneSettings = false;
    editMode = params.getParamAsBoolean("smc_param_editMode");
  }

  /**
   * Only hides the dialog; ldapServerConfig keeps whatever the wizard already copied into it.
   */
  public void closeWizard()
  {
    logger.debug("closeWizard()");
    this.showExternalLdapDialog = false;
  }

  /**
   * Decides which wizard tab to show: returning oldStep keeps the user on the current tab with the
   * queued messages, returning newStep lets the move happen. Each forward step works on the shared
   * ldapServerConfig and opens and closes its own directory connection.
   */
  public String handleExternalLdapFlow(final FlowEvent event)
  {
    final String oldStep = event.getOldStep();
    final String newStep = event.getNewStep();
    
    // Error component ids are prefixed with the form that holds the wizard on the current page.
    String form = "customerModelForm";
    if( fromSettings )
    {
      form = "systemSetupTabView:settingsSystemSetupLDAPTab";
    }

    // step: entry ldap server settings
    // 1. validate ldap server settings
    // 2. show next page (load search bases)
    if (oldStep.equals(LDAP_WIZARD_TAB_FIRST) && newStep.equals(LDAP_WIZARD_TAB_SECOND))
    {
      // Moving from server settings to search base: normalise the URLs, reject backslashes, trust
      // ldaps certificates, connect, and list the server's naming contexts as search bases.
      logger.debug("handleExternalLdapFlow() - step: server details entered");
      selectableSearchbases = new ArrayList<>();

      // Writes the form URLs into the config with the scheme implied by the SSL checkboxes; both
      // form URLs must be non-null here.
      checkLdapUrlPrefix();

      //prevent mixed formats
      if (ldapServerConfig.getPrimaryUrl().contains("\\") && ldapServerConfig.getBackupUrl().contains("\\"))
      {
        // A backslash in either URL is rejected; when both contain one, both fields are flagged in
        // the same pass.
        logger.error("ldap url format mismatch");
        Utilities.addErrorToComponent(form + ":ldapPrimaryUrl", "ldap_misconfigured",
                                      "ldap_misconfigured", FacesMessage.SEVERITY_ERROR);
        Utilities.addErrorToComponent(form + ":ldapBackupUrl", "ldap_misconfigured",
                                      "ldap_misconfigured", FacesMessage.SEVERITY_ERROR);
        return oldStep;
      }

      if (ldapServerConfig.getPrimaryUrl().contains("\\"))
      {
        logger.error("ldap url format mismatch");
        Utilities.addErrorToComponent(form + ":ldapPrimaryUrl", "ldap_misconfigured",
                                      "ldap_misconfigured", FacesMessage.SEVERITY_ERROR);
        return oldStep;
      }
      if (ldapServerConfig.getBackupUrl().contains("\\"))
      {
        logger.error("ldap url format mismatch");
        Utilities.addErrorToComponent(form + ":ldapBackupUrl", "ldap_misconfigured",
                                      "ldap_misconfigured", FacesMessage.SEVERITY_ERROR);
        return oldStep;
      }

      // import certificates of ssl servers
      if (ldapServerConfig.getPrimaryUrl().startsWith(LDAPS_PROTOCOL))
      {
        // Certificate import failures are reported but do not stop the step; the connection
        // attempt below decides whether the server is reachable.
        try
        {
          importCertificate(ldapServerConfig.getPrimaryUrl());
        }
        catch (final Exception e)
        {
          logger.warn("could not check or trust SSL certificates for host=\"" + ldapServerConfig.getPrimaryUrl()
                      + "\"", e);
          Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                                              FacesMessage.SEVERITY_ERROR);
        }
      }

      if (ldapServerConfig.getBackupUrl().startsWith(LDAPS_PROTOCOL))
      {
        try
        {
          importCertificate(ldapServerConfig.getBackupUrl());
        }
        catch (final Exception e)
        {
          logger.warn("could not check or trust SSL certificates for host=\"" + ldapServerConfig.getBackupUrl() + "\"",
                      e);
          Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                                              FacesMessage.SEVERITY_ERROR);
        }
      }

      // Type and lookup password are copied from the form only now, so the connection uses what is
      // currently entered.
      ldapServerConfig.setType(LdapServerType.valueOf(ldapServerType));
      ldapServerConfig.setLookupPassword(ldapPassword);

      LdapContext ctx = null;
      try
      {
        KeyStore sslTrustStore = mdmSystemConfiguration.getCoreSSLTrustStoreKeyStore();
        KeyStore sslKeyStore = mdmSystemConfiguration.getCoreSSLKeyStoreKeyStore();
        String sslKeyStorePwd = mdmSystemConfiguration.getCoreSSLKeyStorePassword();

        LdapLookupService ldapLookupService = createLdapLookupService();
        ctx = ldapLookupService.connect(ldapServerConfig, sslKeyStore, sslKeyStorePwd, sslTrustStore);

        // Reads the namingContexts attribute of the root entry (empty name); each value becomes a
        // selectable search base.
        final Attributes attributes = ctx.getAttributes("", new String[] { "namingContexts" });
        final Attribute attribute = attributes.get("namingContexts");
        for (final NamingEnumeration<?> all = attribute.getAll(); all.hasMoreElements();)
        {
          final String next = all.nextElement().toString();
          selectableSearchbases.add(new SelectItem(next, next));
        }

        // A blank option goes first only when at least one base was found, so an empty list stays
        // empty.
        if (!selectableSearchbases.isEmpty())
        {
          // add empty option
          selectableSearchbases.add(0, new SelectItem("", ""));
        }

      }
      catch (final LdapLookupException e)
      {
        // Lookup, authentication, unavailability and communication failures each keep the user on
        // the first tab with their own message, the last two naming the primary URL; other
        // NamingExceptions are swallowed, and any remaining Exception is reported as
        // error_occurred.
        logger.warn("could not connect to ldap server with entered data \"" + ldapServerConfig + "\"", e);
        Utilities
                 .addGlobalMessageToContext("ldap_misconfigured", "ldap_misconfigured",
                                            FacesMessage.SEVERITY_ERROR);
        return oldStep;
      }
      catch (final AuthenticationException e)
      {
        logger.warn("could not connect to ldap server with entered data \"" + ldapServerConfig + "\"", e);
        Utilities.addGlobalMessageToContext("ldap_invalidCredentials",
                                            "ldap_invalidCredentials", FacesMessage.SEVERITY_ERROR);
        return oldStep;
      }
      catch (final ServiceUnavailableException e)
      {
        logger.warn("could not connect to ldap server with entered data \"" + ldapServerConfig + "\"", e);
        Utilities.addGlobalMessageToContext("ldap_could_not_connect",
                                            "ldap_could_not_connect", new String[] { ldapServerConfig
                                                                                                     .getPrimaryUrl() }, FacesMessage.SEVERITY_ERROR);
        return oldStep;
      }
      catch (final CommunicationException e)
      {
        logger.warn("could not connect to ldap server with entered data \"" + ldapServerConfig + "\"", e);
        Utilities.addGlobalMessageToContext("ldap_could_not_connect",
                                            "ldap_could_not_connect", new String[] { ldapServerConfig
                                                                                                     .getPrimaryUrl() }, FacesMessage.SEVERITY_ERROR);
        return oldStep;
      }
      catch (final NamingException e)
      {
        // ignored, continue with the search bases found so far
      }
      catch (final Exception e)
      {
        logger.error("could not load ssl key store", e);
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                                            FacesMessage.SEVERITY_ERROR);
        return oldStep;
      }
      finally
      {

        // The connection is closed however the step ended; a close failure is only logged.
        if (ctx != null)
        {
          try
          {
            ctx.close();
          }
          catch (final Exception e)
          {
            logger.error("could not close ldap connection", e);
          }
        }
      }

      // everything checked...
      showWizardBack = true;
      // The move succeeds even when no search base was found.
      return newStep;
    }
    // step: search base entered
    // 1. get ldap field names
    // 2. preselect field values
    else if (oldStep.equals(LDAP_WIZARD_TAB_SECOND) && newStep.equals(LDAP_WIZARD_TAB_THIRD))
    {
      // Moving from search base to fields: search the directory for the lookup user's own entry
      // and offer every attribute name it carries as a mappable field.
      logger.debug("handleExternalLdapFlow() - step: searchbase entered");
      selectableLdapFields = new ArrayList<>();
      List<String> tmpSelectableFieldValues = new ArrayList<>();

      // allow subtree searching
      final String[] returnAttrs = { "*" };
      // All user attributes of every match are requested, searching the whole subtree below the
      // chosen base.
      SearchControls sc = new SearchControls();
      sc.setReturningAttributes(returnAttrs);
      sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

      LdapContext ctx = null;
      try
      {
        KeyStore sslTrustStore = mdmSystemConfiguration.getCoreSSLTrustStoreKeyStore();
        KeyStore sslKeyStore = mdmSystemConfiguration.getCoreSSLKeyStoreKeyStore();
        String sslKeyStorePwd = mdmSystemConfiguration.getCoreSSLKeyStorePassword();

        LdapLookupService ldapLookupService = createLdapLookupService();
        ctx = ldapLookupService.connect(ldapServerConfig, sslKeyStore, sslKeyStorePwd, sslTrustStore);

        // we search for the attributes of the lookup user
        String filter = "";
        // A lookup user written as DOMAIN\name or name@domain is searched by that name in
        // sAMAccountName or cn; "CORP\svc" gives
        // (&(objectClass=person)(|(sAMAccountName=svc)(cn=svc))).
        String sAMAccountName = extractSAMAccountName(ldapServerConfig.getLookupUser());
        if( sAMAccountName != null )
        {
          filter = "(&(objectClass=person)(|(sAMAccountName=" + escapeLdapFilterValue(sAMAccountName) + ")(cn="
                   + escapeLdapFilterValue(sAMAccountName) + ")))";
        }
        else
        {
          // Otherwise the user is taken as a DN and its first component becomes the filter item:
          // "cn=svc,ou=it,dc=corp" gives (&(objectClass=person)(cn=svc)).
          String filterUsername = ldapServerConfig.getLookupUser();
          if( filterUsername.contains(",") )
          {
            //use only first CN component of username
            filterUsername = filterUsername.split(",")[0];
          }

          filter = "(&(objectClass=person)(" + escapeLdapFilterValue(filterUsername) + "))";
        }

        // Attribute names of all matching entries are collected, so several matches can add the
        // same name more than once.
        NamingEnumeration<SearchResult> results = ctx.search(ldapServerConfig.getLookupSearchBase(), filter, sc);
        while (results.hasMore())
        {
          SearchResult sr = results.next();
          Attributes attrs = sr.getAttributes();
          if (attrs == null)
          {
            continue;
          }

          for (NamingEnumeration<?> ae = attrs.getAll(); ae.hasMore();)
          {
            Attribute attr = (Attribute) ae.next();
            tmpSelectableFieldValues.add(attr.getID());
          }
        }
      }
      catch (final NamingException e)
      {
        // ignored, continue with the fields found so far
      }
      catch (final LdapLookupException e)
      {
        logger.warn("could not connect to ldap server with entered data \"" + ldapServerConfig + "\"", e);
        Utilities
                 .addGlobalMessageToContext("ldap_misconfigured", "ldap_misconfigured",
                                            FacesMessage.SEVERITY_ERROR);
        return oldStep;
      }
      catch (final Exception e)
      {
        logger.error("could not load ssl key store", e);
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                                            FacesMessage.SEVERITY_ERROR);
        return oldStep;
      }
      finally
      {
        if (ctx != null)
        {
          try
          {
            ctx.close();
          }
          catch (final NamingException e)
          {
            logger.error("could not close ldap connection", e);
          }
        }
      }

      // Names are sorted alphabetically, then a blank choice is put first when any were found.
      Collections.sort(tmpSelectableFieldValues);
      if (!tmpSelectableFieldValues.isEmpty())
      {
        tmpSelectableFieldValues.add(0, "");
      }

      // Each option uses the attribute name as both value and label.
      for (String s : tmpSelectableFieldValues)
      {
        selectableLdapFields.add(new SelectItem(s, s));
      }

      // set username field
      if (ldapServerConfig.getFieldUsername() != null)
      {
        // taken from database
        ldapFieldUserName = ldapServerConfig.getFieldUsername();
      }
      else if (tmpSelectableFieldValues.contains(DEFAULT_LDAP_USERNAME_FIELD))
      {
        // taken from defaults
        ldapFieldUserName = DEFAULT_LDAP_USERNAME_FIELD;
      }
      else
      {
        // Blank when neither a stored mapping nor the default attribute is available; each of the
        // four mappings picks the stored value first, then the default if the lookup user's entry
        // has it, so no stored username field plus a sAMAccountName attribute selects
        // sAMAccountName.
        ldapFieldUserName = "";
      }

      if (ldapServerConfig.getFieldEmailAddress() != null)
      {
        // taken from database
        ldapFieldMail = ldapServerConfig.getFieldEmailAddress();
      }
      else if (tmpSelectableFieldValues.contains(DEFAULT_LDAP_MAIL_FIELD))
      {
        // taken from defaults
        ldapFieldMail = DEFAULT_LDAP_MAIL_FIELD;
      }
      else
      {
        ldapFieldMail = "";
      }
      
      if( ldapFieldMail != null )
      {
        // The chosen mail field is also pushed straight into the form component so the page shows
        // it.
        Utilities.setValueToComponent(form + ":ldapFieldMail", ldapFieldMail);
      }

      // get first name: default or blank
      if (ldapServerConfig.getFieldFirstName() != null)
      {
        // taken from database
        ldapFieldFirstName = ldapServerConfig.getFieldFirstName();
      }
      else if (tmpSelectableFieldValues.contains(DEFAULT_LDAP_FIRSTNAME_FIELD))
      {
        // taken from defaults
        ldapFieldFirstName = DEFAULT_LDAP_FIRSTNAME_FIELD;
      }
      else
      {
        ldapFieldFirstName = "";
      }
      // get last name: default or blank
      if (ldapServerConfig.getFieldLastName() != null)
      {
        // taken from database
        ldapFieldLastName = ldapServerConfig.getFieldLastName();
      }
      else if (tmpSelectableFieldValues.contains(DEFAULT_LDAP_LASTNAME_FIELD))
      {
        // taken from defaults
        ldapFieldLastName = DEFAULT_LDAP_LASTNAME_FIELD;
      }
      else
      {
        ldapFieldLastName = "";
      }

      // everything checked...
      if( sessionInformation.isMtaWorkingInMtaAccount() && fromSettings )
      {
        // An MTA on the settings page can apply from the fields tab; for that case
        // onApplyExternalLdapSettings copies the field mapping into the config itself.
        showWizardApply = true;
        showWizardNext = false;
      }
      
      return newStep;
    }
    // step: fields entered, store them and show the apply button
    else if ((oldStep.equals(LDAP_WIZARD_TAB_THIRD) && newStep.equals(LDAP_WIZARD_TAB_LAST)))
    {
      logger.debug("handleExternalLdapFlow() - step: fields entered");

      // The chosen username attribute serves both as username field and as alternative login
      // field.
      ldapServerConfig.setAlternativeLoginField(ldapFieldUserName);
      ldapServerConfig.setFieldEmailAddress(ldapFieldMail);
      ldapServerConfig.setFieldUsername(ldapFieldUserName);
      ldapServerConfig.setFieldFirstName(ldapFieldFirstName);
      ldapServerConfig.setFieldLastName(ldapFieldLastName);

      if (ldapServerConfig.getSspLoginGroup() == null)
      {
        // no ssp group given, allow all
        ldapServerConfig.setSspLoginGroup("*");
      }

      // Only Apply remains on the last tab.
      showWizardNext = false;
      showWizardApply = true;

      return newStep;
    }
    else if ((oldStep.equals(LDAP_WIZARD_TAB_LAST) && newStep.equals(LDAP_WIZARD_TAB_THIRD)))
    {
      // simply restore settings
      showWizardNext = true;
      // Going back from the SSP tab re-enables Next and hides Apply; the field mapping stays
      // copied in the config.
      showWizardApply = false;

      return newStep;
    }
    else if ((oldStep.equals(LDAP_WIZARD_TAB_THIRD) && newStep.equals(LDAP_WIZARD_TAB_SECOND)))
    {
      // Back from fields to search base; errors on the username field are cleared so Next can be
      // tried again, and a failure to clear is only logged.
      showWizardNext = true;
      showWizardBack = true;
      showWizardApply = false;

      // allows correction on the fly and afterwards next possible
      try{
        Utilities.removeErrorFromComponent(form + ":ldapFieldUserName");
      }catch( Exception e)
      {
        logger.debug("error of component could not be removed", e);
      }
      
      return newStep;
    }
    else if ((oldStep.equals(LDAP_WIZARD_TAB_SECOND) && newStep.equals(LDAP_WIZARD_TAB_FIRST)))
    {
      // The first tab has no Back button.
      showWizardBack = false;

      return newStep;
    }

    // Any other transition, such as a jump between non-adjacent tabs, passes without any check.
    return newStep;
  }

  /**
   * Every directory access in this bean obtains a new service through this method, making it the
   * single place to supply a different one.
   */
  LdapLookupService createLdapLookupService()
  {
    return new LdapLookupService();
  }

  void importCertificate(String url) throws Exception
  {
    // strip protocol
    String hostAndPort = url.substring(LDAPS_PROTOCOL.length());
    String[] split = hostAndPort.split(":");
    String host = split[0];
    String ports = split.length > 1 ? split[1] : "636";

    int port = 0;
    try
    {
      port = Integer.parseInt(ports);
    }
    catch (NumberFormatException e)
    {
      logger.warn("could not parse port of LDAP host=\"" + host + "\", port=\"" + ports + "\"");
      // set default port
      port = 636;
    }

    final KeyStore truststore = mdmSystemConfiguration.getCoreSSLTrustStoreKeyStore();
    final CertImporter.X509CertificateInfo[] certs = certImporter.getCertDetails(host, port, truststore, false);
    for (final CertImporter.X509CertificateInfo certInfo : certs)
    {
      // Each certificate not yet trusted is added to the core trust store under its alias followed
      // by "-", the customer id and "ldap".
      if (!certInfo.isTrusted())
      {
        certImporter.addCert(certInfo.getCertificate(), certInfo.getAlias() + "-" + customer.getCustomerId() + "ldap",
                             truststore);
      }
    }
  }

  void checkLdapUrlPrefix()
  {
    if (ldapServerConfig != null)
    {
      final String tmpPrimaryUrl = ldapPrimaryUrl.toLowerCase();
      final String tmpBackupUrl = ldapBackupUrl.toLowerCase();

      ldapServerConfig.setPrimaryUrl(tmpPrimaryUrl);
      if (ldapPrimarySsl)
      {
        if (tmpPrimaryUrl.startsWith(LDAP_PROTOCOL))
        {
          ldapServerConfig.setPrimaryUrl(tmpPrimaryUrl.replace(LDAP_PROTOCOL, LDAPS_PROTOCOL));
        }
        else if (!tmpPrimaryUrl.startsWith(LDAPS_PROTOCOL) && !tmpPrimaryUrl.isEmpty())
        {
          ldapServerConfig.setPrimaryUrl(LDAPS_PROTOCOL + tmpPrimaryUrl);
        }
      }
      else
      {
        if (tmpPrimaryUrl.startsWith(LDAPS_PROTOCOL))
        {
          ldapServerConfig.setPrimaryUrl(tmpPrimaryUrl.replace(LDAPS_PROTOCOL, LDAP_PROTOCOL));
        }
        else if (!tmpPrimaryUrl.startsWith(LDAP_PROTOCOL) && !tmpPrimaryUrl.isEmpty())
        {
          ldapServerConfig.setPrimaryUrl(LDAP_PROTOCOL + tmpPrimaryUrl);
        }
      }

      ldapServerConfig.setBackupUrl(tmpBackupUrl);
      if (ldapBackupSsl)
      {
        if (tmpBackupUrl.startsWith(LDAP_PROTOCOL))
        {
          ldapServerConfig.setBackupUrl(tmpBackupUrl.replace(LDAP_PROTOCOL, LDAPS_PROTOCOL));
        }
        else if (!tmpBackupUrl.startsWith(LDAPS_PROTOCOL) && !tmpBackupUrl.isEmpty())
        {
          ldapServerConfig.setBackupUrl(LDAPS_PROTOCOL + tmpBackupUrl);
        }
      }
      else
      {
        if (tmpBackupUrl.startsWith(LDAPS_PROTOCOL))
        {
          ldapServerConfig.setBackupUrl(tmpBackupUrl.replace(LDAPS_PROTOCOL, LDAP_PROTOCOL));
        }
        else if (!tmpBackupUrl.startsWith(LDAP_PROTOCOL) && !tmpBackupUrl.isEmpty())
        {
          ldapServerConfig.setBackupUrl(LDAP_PROTOCOL + tmpBackupUrl);
        }
      }
      ldapServerConfig.setDisplayName("LDAP on " + ldapServerConfig.getPrimaryUrl());
    }
  }

  void hideLdapPrefix()
  {
    if (ldapServerConfig.getPrimaryUrl() != null)
    {
      // cut ldap:// and ldaps://
      ldapPrimarySsl = ldapServerConfig.getPrimaryUrl().startsWith(LDAPS_PROTOCOL);
      ldapPrimaryUrl = ldapServerConfig.getPrimaryUrl().replace(LDAPS_PROTOCOL, "");
      ldapPrimaryUrl = ldapPrimaryUrl.replace(LDAP_PROTOCOL, "");
    }

    if (ldapServerConfig.getBackupUrl() != null)
    {
      // cut ldap:// and ldaps://
      ldapBackupSsl = ldapServerConfig.getBackupUrl().startsWith(LDAPS_PROTOCOL);
      ldapBackupUrl = ldapServerConfig.getBackupUrl().replace(LDAPS_PROTOCOL, "");
      ldapBackupUrl = ldapBackupUrl.replace(LDAP_PROTOCOL, "");
    }
  }

  /**
   * Returns the account part of a DOMAIN\name or name@domain login, or null: "CORP\svc" and
   * "svc@corp" both give "svc", while "a@b@c" splits into three parts and gives null, as does a
   * name with neither separator. The backslash is tested first, so "a\b@c" gives "b@c".
   */
  String extractSAMAccountName(String username)
  {
    String sAMaccountName = null;

    if (username.contains("\\"))
    {
      // The regex "\\\\" matches one literal backslash.
      String[] splitted = username.split("\\\\");
      if (splitted.length == 2)
      {
        sAMaccountName = splitted[1];
      }
    }
    else if (username.contains("@"))
    {
      String[] splitted = username.split("@");
      if (splitted.length == 2)
      {
        sAMaccountName = splitted[0];
      }
    }

    return sAMaccountName;
  }

  /**
   * Escapes the characters that have special meaning in an LDAP filter value as a backslash plus
   * two hex digits, so "a*(b)" becomes "a\2a\28b\29"; '=' and ',' pass through, which lets a whole
   * "cn=name" component be placed as a filter item.
   */
  private static String escapeLdapFilterValue(final String value)
  {
    final StringBuilder sb = new StringBuilder();
    for (final char c : value.toCharArray())
    {
      switch (c)
      {
        case '\\': sb.append("\\5c"); break;
        case '*': sb.append("\\2a"); break;
        case '(': sb.append("\\28"); break;
        case ')': sb.append("\\29"); break;
        case '\0': sb.append("\\00"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Resolves the SSP group typed in the wizard to a full DN with a live search, storing the DN in
   * ldapServerConfig, or "*" plus an error on the group field when nothing is found or the search
   * fails. An empty value or "*" returns at once without connecting.
   */
  public void onCheckLdapSspGroup()
  {
    logger.debug("onCheckLdapSspGroup()");

    if (ldapServerConfig.getSspLoginGroup() == null || ldapServerConfig.getSspLoginGroup().isEmpty()
        || "*".equals(ldapServerConfig.getSspLoginGroup()))
    {
      return;
    }

    LdapContext ctx = null;
    try
    {
      KeyStore sslTrustStore = mdmSystemConfiguration.getCoreSSLTrustStoreKeyStore();
      KeyStore sslKeyStore = mdmSystemConfiguration.getCoreSSLKeyStoreKeyStore();
      String sslKeyStorePwd = mdmSystemConfiguration.getCoreSSLKeyStorePassword();

      LdapLookupService ldapLookupService = createLdapLookupService();
      ctx = ldapLookupService.connect(ldapServerConfig, sslKeyStore, sslKeyStorePwd, sslTrustStore);

      // group search parameters
      SearchControls sc = new SearchControls();
      sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

      // search by common name, full distinguished name or cn component
      final String sspLoginGroup = escapeLdapFilterValue(ldapServerConfig.getSspLoginGroup());
      // Three filter forms, each limited to the listed group object classes: a plain name "Staff"
      // matches cn=Staff; "cn=Staff,dc=corp" matches distinguishedName or entryDN; "cn=Staff,ou=x"
      // without dc= is used directly as the filter item.
      String filter = "(&(|(objectClass=posixGroup)(objectClass=group)(objectClass=groupofuniquenames)(objectClass=groupofnames))(cn="
                      + sspLoginGroup + "))";
      // indexOf greater than 0 looks for dc= or DC= anywhere after the first character of the
      // value.
      if ((ldapServerConfig.getSspLoginGroup().startsWith("cn=") || ldapServerConfig.getSspLoginGroup().startsWith("CN="))
          && (ldapServerConfig.getSspLoginGroup().indexOf("dc=") > 0 || ldapServerConfig.getSspLoginGroup().indexOf("DC=") > 0))
      {
        filter = "(&(|(objectClass=posixGroup)(objectClass=group)(objectClass=groupofuniquenames)(objectClass=groupofnames))(|(distinguishedName="
                 + sspLoginGroup + ")" + "(entryDN=" + sspLoginGroup
                 + ")))";
      }
      else if (ldapServerConfig.getSspLoginGroup().startsWith("cn=") || ldapServerConfig.getSspLoginGroup().startsWith("CN="))
      {
        filter = "(&(|(objectClass=posixGroup)(objectClass=group)(objectClass=groupofuniquenames)(objectClass=groupofnames))("
                 + sspLoginGroup + "))";
      }

      // perform search on base DN
      NamingEnumeration<SearchResult> results = ctx.search(ldapServerConfig.getLookupSearchBase(), filter, sc);
      if (results == null || !results.hasMoreElements())
      {
        ldapServerConfig.setSspLoginGroup("*");

        Utilities.addErrorToComponent(UI_DIRECTORY_GROUP_ID, "ldap_no_ssp_group_found", "ldap_no_ssp_group_found",
                                      FacesMessage.SEVERITY_ERROR);
      }
      else
      {
        // Only the first hit is used; its name is relative to the search base, so the base is
        // appended: "cn=Staff,ou=groups" with base "dc=corp" gives "cn=Staff,ou=groups,dc=corp".
        // With an empty base the relative name is stored as is.
        SearchResult si = results.next();
        String dn = si.getName();
        if (ldapServerConfig.getLookupSearchBase() != null && ldapServerConfig.getLookupSearchBase().length() > 0)
        {
          dn += ("," + ldapServerConfig.getLookupSearchBase());
        }

        ldapServerConfig.setSspLoginGroup(dn);
      }
    }
    catch (PartialResultException e)
    {
      // PartialResultException is caught ahead of its superclass NamingException; both reset the
      // group to "*" and flag the field.
      ldapServerConfig.setSspLoginGroup("*");
      Utilities.addErrorToComponent(UI_DIRECTORY_GROUP_ID, "ldap_no_ssp_group_found", "ldap_no_ssp_group_found",
                                    FacesMessage.SEVERITY_ERROR);
      return;
    }
    catch (NamingException e)
    {
      ldapServerConfig.setSspLoginGroup("*");
      Utilities.addErrorToComponent(UI_DIRECTORY_GROUP_ID, "ldap_no_ssp_group_found", "ldap_no_ssp_group_found",
                                    FacesMessage.SEVERITY_ERROR);
      return;
    }
    catch (LdapLookupException e)
    {
      // A failed connection setup flags the group field as server unavailable and leaves the typed
      // group unchanged.
      logger.warn("could not connect to ldap server with entered data \"" + ldapServerConfig + "\"", e);
      Utilities
               .addErrorToComponent(UI_DIRECTORY_GROUP_ID, "errordescr_server_ldap_unavailable", "errordescr_server_ldap_unavailable",
                                    FacesMessage.SEVERITY_ERROR);
      return;
    }
    catch (Exception e)
    {
      logger.error("could not load ssl key store", e);
      Utilities.addErrorToComponent(UI_DIRECTORY_GROUP_ID, "error_occurred",
                                    "error_occurred", FacesMessage.SEVERITY_ERROR);
      return;
    }
    finally
    {
      if (ctx != null)
      {
        try
        {
          ctx.close();
        }
        catch (Exception e)
        {
          logger.error("could not close ldap connection", e);
        }
      }
    }
  }

  /**
   * Marks the wizard result for saving and selects external; nothing is persisted until onSave or
   * onSaveFromSettings runs.
   */
  public void onApplyExternalLdapSettings()
  {
    logger.debug("onApplyExternalLdapSettings()");
    // manually copy fields, the wizard skips the last step here
    if( sessionInformation.isMtaWorkingInMtaAccount() && fromSettings )
    {
      ldapServerConfig.setAlternativeLoginField(ldapFieldUserName);
      ldapServerConfig.setFieldEmailAddress(ldapFieldMail);
      ldapServerConfig.setFieldUsername(ldapFieldUserName);
      ldapServerConfig.setFieldFirstName(ldapFieldFirstName);
      ldapServerConfig.setFieldLastName(ldapFieldLastName);
    }
    
    
    saveLdapSettings = true;
    selectedLadpConfiguration = "external";
    showExternalLdapDialog = false;
    Utilities.addGlobalMessageToContext("new_value_set_please_save",
                                        "new_value_set_please_save", FacesMessage.SEVERITY_INFO);
  }

  public boolean checkShowExternalLdapConfigForSystemSetup( boolean methodCallByUi )
  {
    // Requires UPDATE_LDAP_SETTINGS and a mode other than internal.
    final boolean insufficientRights = !SecurityUtilities
            .hasUserSufficientRights("UPDATE_LDAP_SETTINGS", methodCallByUi);

    if (insufficientRights || !isExternalLdapConfigAvailable())
    {
      return false;
    }

    return true;
  }

  public boolean checkShowExternalLdapConfigForCustomer( boolean methodCallByUi )
  {
    // Unlike the system-setup variant, this depends only on the mode, not on rights.
    if (!isExternalLdapConfigAvailable())
    {
      return false;
    }

    return true;
  }

  public void onShowExternalLdapConfig(final String calledFromPage)
  {
    logger.debug("onShowExternalLdapConfig()");

    // The show checks apply only when calledFromPage names one of these two pages.
    if( "/content/settings/system_setup/showLdapConfig.xhtml".equals(calledFromPage) )
    {
      if(!checkShowExternalLdapConfigForSystemSetup(false)) return;
    }
    if( "/content/mta/customer/showCustomer.xhtml".equals(calledFromPage) )
    {
      if(!checkShowExternalLdapConfigForCustomer(false)) return;
    }

    // Cleared so the config is saved only after the wizard is applied again.
    saveLdapSettings = false;

    // already set here to make initialization easier
    selectedLadpConfiguration = "external";
    ldapPrimaryUrl = ldapServerConfig.getPrimaryUrl();
    ldapBackupUrl = ldapServerConfig.getBackupUrl();
    ldapServerTypes = new ArrayList<>();
    // The option values are LdapServerType constants, each with a localized label.
    ldapServerTypes.add(new SelectItem(LdapServerType.ActiveDirectory, Utilities
                                                                               .getLocalizedMessage("customer_mgnt_editCustomer_ldapServerTypeActiveDirectory")));
    ldapServerTypes.add(new SelectItem(LdapServerType.Domino, Utilities
                                                                      .getLocalizedMessage("customer_mgnt_editCustomer_ldapServerTypeDomino")));
    ldapServerTypes.add(new SelectItem(LdapServerType.eDirectory, Utilities
                                                                          .getLocalizedMessage("customer_mgnt_editCustomer_ldapServerTypeEDirectory")));
    ldapServerTypes.add(new SelectItem(LdapServerType.RedHatDirectory, Utilities
                                                                                .getLocalizedMessage("customer_mgnt_editCustomer_ldapServerTypeRedHat")));
    ldapServerTypes.add(new SelectItem(LdapServerType.Zimbra, Utilities
                                                                      .getLocalizedMessage("customer_mgnt_editCustomer_ldapServerTypeZimbra")));

    // initial state of the wizard buttons
    showWizardBack = false;
    showWizardNext = true;
    showWizardApply = false;

    // remember old ldap fields so changes can be detected on save
    rememberOldLdapFields();

    showExternalLdapDialog = true;
  }

  public boolean checkLdapToNone( final boolean methodCallByUi )
  {
    // Depends only on edit mode.
    return editMode;
  }

  public String onLdapToNone()
  {
    logger.debug("onLdapToNone()");

    if ( !checkLdapToNone(false) )
    {
      return "";
    }

    // For an existing customer whose stored mode is not none, choosing none first shows the
    // confirmation dialog and returns; otherwise the page's save runs at once, onSaveFromSettings
    // from settings and onSave elsewhere.
    if (customer.getCustomerId() != null
        && "none".equals(selectedLadpConfiguration)
        && !"none".equals(CustomerUtils.getUserManagementMode(customer)))
    {
      showLdapToNoneDialog = true;
      return "";
    }
    
    if( fromSettings )
    {
      return onSaveFromSettings();
    }
    else
    {
      return onSave();
    }
  }

  public void onCancelLdapToNoneDialog()
  {
    logger.debug("onCancelLdapToNoneDialog()");
    showLdapToNoneDialog = false;
  }

  /**
   * True when no VPP users exist; an MTA working in its own account checks the edited customer,
   * any other session its own customer id. A failed lookup queues error_occurred and counts as
   * blocking by returning false.
   */
  boolean checkVppUsers()
  {
    boolean noVppUsers = true;
    try
    {
      if( sessionInformation.isMtaWorkingInMtaAccount() )
      {
        noVppUsers = appleVppUserList.list(customer.getCustomerId()).isEmpty();      
      }
      else
      {
        noVppUsers = appleVppUserList.list(sessionInformation.getCustomerId()).isEmpty();
      }
    }
    catch (Exception e)
    {
      logger.error("An error occurred while loading appleVppUsers: " + e.getMessage());
      logger.debug(e); 
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                                          FacesMessage.SEVERITY_ERROR);
      noVppUsers = false;    
    }
    return noVppUsers;
  }
  
  /**
   * False as soon as one DEP profile requires user authentication; customer selection and failure
   * handling match checkVppUsers.
   */
  boolean checkDepProfiles()
  {
    boolean noDepProfiles = true;
    try
    {
      if( sessionInformation.isMtaWorkingInMtaAccount() )
      {
        List<AppleDepProfile> appleDepProfileList = appleDepProfileGateway.listByCustomer(customer.getCustomerId());
        for ( AppleDepProfile depProfile : appleDepProfileList)
        {
          if (depProfile.isUserAuthentication())
          {
            noDepProfiles = false;
            break;
          }
        }
      }
      else
      {
        List<AppleDepProfile> appleDepProfileList = appleDepProfileGateway.listByCustomer(sessionInformation.getCustomerId());
        for ( AppleDepProfile depProfile : appleDepProfileList)
        {
          if (depProfile.isUserAuthentication())
          {
            noDepProfiles = false;
            break;
          }
        }
      }
    }
    catch (Exception e)
    {
      logger.error("An error occurred while loading appleVppUsers: " + e.getMessage());
      logger.debug(e); 
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                                          FacesMessage.SEVERITY_ERROR);
      noDepProfiles = false;    
    }
    return noDepProfiles;
  }

  /**
   * True for a customer not yet stored (null id) and when no user has a non-empty distinguished
   * name; an MTA lists the edited customer's users, other sessions the service's default list, and
   * a lookup failure returns false.
   */
  boolean checkAdminUsers()
  {
    if (customer.getCustomerId() != null)
    {
      boolean adminUsers = false;
      try
      {
        List<MdmUser> userList;
        if( sessionInformation.isMtaWorkingInMtaAccount() )
        {
          userList = mdmUserService.list(customer.getCustomerId().longValue());
        }
        else
        {
          userList = mdmUserService.list();
        }
        for (MdmUser user : userList)
        {
          if (user.getDistinguishedName() != null)
          {
            if (!user.getDistinguishedName().isEmpty())
            {
              adminUsers = true;
              break;
            }
          }
        }
      }
      catch (Exception e)
      {
        logger.error("An error occurred while loading mdmUsers: " + e.getMessage());
        logger.debug(e); 
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                                            FacesMessage.SEVERITY_ERROR);
        return false;
      }
      return !adminUsers;
    }

    return true;
  }

  public boolean isInternalLdap()
  {
    return ("internal".equals(selectedLadpConfiguration));
  }

  public boolean isExternalLdap()
  {
    return ("external".equals(selectedLadpConfiguration));
  }

  public int getNumberOfLdapDevices()
  {
    // Queried on every call, not cached.
    return deviceList.countAssignedDevicesToCustomer(customer.getCustomerId());
  }

  public void onCancelExternalLdapConfig()
  {
    this.showExternalLdapDialog = false;
  }

  // /////////////////////////////////////////////////////////////////////////
  // getters and setters
  // /////////////////////////////////////////////////////////////////////////

  public Customer getCustomer()
  {
    return customer;
  }

  public void setCustomer(final Customer customer)
  {
    this.customer = customer;
  }

  public List<CustomerProperty> getProperties()
  {
    // Builds a new list of the property values on each call; the property objects inside are the
    // customer's own.
    return new ArrayList<>(customer.getCustomerProperties().values());
  }

  public boolean isEditMode()
  {
    return editMode;
  }

  public boolean isDisabled()
  {
    return disabled;
  }

  public void setDisabled(final boolean disabled)
  {
    this.disabled = disabled;
  }

  public List<SelectItem> getSelectableLdapSettings()
  {
    return selectableLdapSettings;
  }

  public void setSelectableLdapSettings(final List<SelectItem> selectableLdapSettings)
  {
    this.selectableLdapSettings = selectableLdapSettings;
  }

  public boolean isPlatformAndroid()
  {
    return platformAndroid;
  }

  public void setPlatformAndroid(final boolean platformAndroid)
  {
    this.platformAndroid = platformAndroid;
  }

  public boolean isPlatformIos()
  {
    return platformIos;
  }

  public void setPlatformIos(final boolean platformIos)
  {
    this.platformIos = platformIos;
  }

  public boolean isPlatformWindowsPhone()
  {
    return platformWindowsPhone;
  }

  public void setPlatformWindowsPhone(final boolean platformWindowsPhone)
  {
    this.platformWindowsPhone = platformWindowsPhone;
  }

  public boolean isLocateSsp()
  {
    return locateSsp;
  }

  public void setLocateSsp(final boolean locateSsp)
  {
    this.locateSsp = locateSsp;
  }

  public boolean isLocateAdmin()
  {
    return locateAdmin;
  }

  public void setLocateAdmin(final boolean locateAdmin)
  {
    this.locateAdmin = locateAdmin;
  }

  public boolean isCloneSettings()
  {
    return cloneSettings;
  }

  public void setCloneSettings(final boolean cloneSettings)
  {
    this.cloneSettings = cloneSettings;
  }

  public String getLdapSettings()
  {
    return ldapSettings;
  }

  public void setLdapSettings(final String ldapSettings)
  {
    this.ldapSettings = ldapSettings;
  }

  public String getSelectedLadpConfiguration()
  {
    return selectedLadpConfiguration;
  }

  public void setSelectedLadpConfiguration(final String selectedLadpConfiguration)
  {
    this.selectedLadpConfiguration = selectedLadpConfiguration;
  }

  public boolean isAdvancedLicenseAllowed()
  {
    return advancedLicenseAllowed;
  }

  public void setAdvancedLicenseAllowed(final boolean advancedLicenseAllowed)
  {
    this.advancedLicenseAllowed = advancedLicenseAllowed;
  }

  public boolean isAdvancedLicenseAvailable()
  {
    return advancedLicenseAvailable;
  }

  public void setAdvancedLicenseAvailable(final boolean advancedLicenseAvailable)
  {
    this.advancedLicenseAvailable = advancedLicenseAvailable;
  }

  public Long getUsedLicenses()
  {
    return usedLicenses;
  }

  public void setUsedLicenses(final Long usedLicenses)
  {
    this.usedLicenses = usedLicenses;
  }

  public boolean isShowExternalLdapDialog()
  {
    return showExternalLdapDialog;
  }

  public void setShowExternalLdapDialog(final boolean showExternalLdapDialog)
  {
    this.showExternalLdapDialog = showExternalLdapDialog;
  }

  public String getLdapPrimaryUrl()
  {
    return ldapPrimaryUrl;
  }

  public void setLdapPrimaryUrl(final String ldapPrimaryUrl)
  {
    this.ldapPrimaryUrl = ldapPrimaryUrl;
  }

  public boolean isLdapPrimarySsl()
  {
    return ldapPrimarySsl;
  }

  public void setLdapPrimarySsl(final boolean ldapPrimarySsl)
  {
    this.ldapPrimarySsl = ldapPrimarySsl;
  }

  public String getLdapBackupUrl()
  {
    return ldapBackupUrl;
  }

  public void setLdapBackupUrl(final String ldapBackupUrl)
  {
    this.ldapBackupUrl = ldapBackupUrl;
  }

  public boolean isLdapBackupSsl()
  {
    return ldapBackupSsl;
  }

  public void setLdapBackupSsl(final boolean ldapBackupSsl)
  {
    this.ldapBackupSsl = ldapBackupSsl;
  }

  public boolean isShowWizardNext()
  {
    return showWizardNext;
  }

  public void setShowWizardNext(final boolean showWizardNext)
  {
    this.showWizardNext = showWizardNext;
  }

  public boolean isShowWizardBack()
  {
    return showWizardBack;
  }

  public void setShowWizardBack(final boolean showWizardBack)
  {
    this.showWizardBack = showWizardBack;
  }

  public boolean isShowWizardApply()
  {
    return showWizardApply;
  }

  public void setShowWizardApply(final boolean showWizardApply)
  {
    this.showWizardApply = showWizardApply;
  }

  public LdapServerConfig getLdapServerConfig()
  {
    return ldapServerConfig;
  }

  public void setLdapServerConfig(final LdapServerConfig ldapServerConfig)
  {
    this.ldapServerConfig = ldapServerConfig;
  }

  public List<SelectItem> getSelectableSearchbases()
  {
    return selectableSearchbases;
  }

  public void setSelectableSearchbases(final List<SelectItem> selectableSearchbases)
  {
    this.selectableSearchbases = selectableSearchbases;
  }

  public List<SelectItem> getSelectableLdapFields()
  {
    return selectableLdapFields;
  }

  public void setSelectableLdapFields(final List<SelectItem> selectableLdapFields)
  {
    this.selectableLdapFields = selectableLdapFields;
  }

  public String getLdapFieldUserName()
  {
    return ldapFieldUserName;
  }

  public void setLdapFieldUserName(final String ldapFieldUserName)
  {
    this.ldapFieldUserName = ldapFieldUserName;
  }

  public String getLdapFieldMail()
  {
    return ldapFieldMail;
  }

  public void setLdapFieldMail(final String ldapFieldMail)
  {
    this.ldapFieldMail = ldapFieldMail;
  }

  public List<SelectItem> getLdapServerTypes()
  {
    return ldapServerTypes;
  }

  public void setLdapServerTypes(final List<SelectItem> ldapServerTypes)
  {
    this.ldapServerTypes = ldapServerTypes;
  }

  public String getLdapFieldFirstName()
  {
    return ldapFieldFirstName;
  }

  public void setLdapFieldFirstName(final String ldapFieldFirstName)
  {
    this.ldapFieldFirstName = ldapFieldFirstName;
  }

  public String getLdapFieldLastName()
  {
    return ldapFieldLastName;
  }

  public void setLdapFieldLastName(final String ldapFieldLastName)
  {
    this.ldapFieldLastName = ldapFieldLastName;
  }

  public String getLdapServerType()
  {
    return ldapServerType;
  }

  public void setLdapServerType(final String ldapServerType)
  {
    this.ldapServerType = ldapServerType;
  }

  public String getLdapPassword()
  {
    // Holds only what was typed in the wizard, never the stored password, since
    // refreshLdapSettings blanks it.
    return ldapPassword;
  }

  public void setLdapPassword(final String ldapPassword)
  {
    this.ldapPassword = ldapPassword;
  }

  public boolean isShowLdapToNoneDialog()
  {
    return showLdapToNoneDialog;
  }

  public void setShowLdapToNoneDialog(final boolean showLdapToNoneDialog)
  {
    this.showLdapToNoneDialog = showLdapToNoneDialog;
  }

  public boolean isFromSettings()
  {
    return fromSettings;
  }

  public void setFromSettings(final boolean fromSettings)
  {
    this.fromSettings = fromSettings;
  }

  public boolean isExternalLdapConfigAvailable()
  {
    return externalLdapConfigAvailable;
  }

  public void setExternalLdapConfigAvailable(boolean externalLdapConfigAvailable)
  {
    this.externalLdapConfigAvailable = externalLdapConfigAvailable;
  }

  public boolean isVppUserRegistered()
  {
    // Computed once in init; later saves do not recompute it.
    return vppUserRegistered;
  }

  public void setVppUserRegistered(boolean vppUserRegistered)
  {
    this.vppUserRegistered = vppUserRegistered;
  }

  public boolean isLdapAdmins()
  {
    return ldapAdmins;
  }

  public void setLdapAdmins(boolean ldapAdmins)
  {
    this.ldapAdmins = ldapAdmins;
  }

  public double getDocFileSizeMb()
  {
    // Each of the file-size getters queries customerService for the current customer on every
    // call.
    return customerService.getDocFileSizeMb(customer.getCustomerId());
  }

  public double getAppFileSizeMbAndroid()
  {
    return customerService.getAppFileSizeMbAndroid(customer.getCustomerId());
  }

  public double getAppFileSizeMbIos()
  {
    return customerService.getAppFileSizeMbIos(customer.getCustomerId());
  }

  public boolean isDepProfiles()
  {
    return depProfiles;
  }

  public void setDepProfiles(boolean depProfiles)
  {
    this.depProfiles = depProfiles;
  }

  public boolean isPlatformWindowsDesktop()
  {
    return platformWindowsDesktop;
  }

  public void setPlatformWindowsDesktop(boolean platformWindowsDesktop)
  {
    this.platformWindowsDesktop = platformWindowsDesktop;
  }

}
