/*
 * Backs the TeamViewer settings page and its setup wizard as a view-scoped JSF bean. On init it
 * checks whether the admin may see the settings, then loads the stored client id, client secret,
 * email and access token from the current customer and derives the clientDataSet and
 * teamViewerConfigured flags. The wizard moves through three tabs via PrimeFaces flow events,
 * which toggle the Back, Next and Finish button flags. Finishing saves the account data and
 * redirects the browser to the authorization endpoint. Revoking revokes the customer with the
 * service when configured, deletes the stored properties and redirects back to the TeamViewer tab.
 */
package com.dalvavio.mobilecontrol.server.adminui.settings.teamviewer;

import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;
import com.dalvavio.mobilecontrol.server.adminui.settings.AbstractSettingsBean;
import com.dalvavio.mobilecontrol.server.adminui.settings.dalvavio_setup.DalvavioSetupTabsBean;
import com.dalvavio.mobilecontrol.server.adminui.util.RequestUrlBuilder;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.commons.exception.TeamViewerServiceException;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.teamviewer.BasicTeamViewerService;
import com.dalvavio.mobilecontrol.server.commons.teamviewer.TeamViewerService;
import com.dalvavio.mobilecontrol.server.commons.teamviewer.TeamViewerUtils;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.service.customer.CustomerService;

import java.io.IOException;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;
import org.primefaces.event.FlowEvent;

/**
 * Here we manage the TeamViewer configuration.
 */
@Named("teamViewerSettingsBean")
@ViewScoped
public class TeamViewerSettingsBean extends AbstractSettingsBean implements Serializable {
  private static final long serialVersionUID = 7090172893520457701L;
  private static final Logger LOGGER = Logger.getLogger(TeamViewerSettingsBean.class);

  /**
   * Right name checked in checkShowTeamViewerSettings, which gates both init and
   * onShowRevokeDialog.
   */
  protected static final String TEAMVIEWER_SHOW_RIGHT = "TEAMVIEWER_SETTINGS_SHOW";

  protected static final String TEAMVIEWER_UPDATE_RIGHT = "TEAMVIEWER_SETTINGS_UPDATE";

  /**
   * These tab ids must equal the wizard tab ids in the view, because
   * handleTeamViewerConfigurationFlow compares the FlowEvent step names to them with equals.
   */
  private static final String ACCOUNT_REGISTRATION_ID_TAB = "teamViewerAccountRegistrationTab";

  private static final String APP_REGISTRATION_ID_TAB = "teamViewerAppRegistrationTab";

  private static final String FINISH_CONFIGURATION_ID_TAB = "teamViewerFinishConfigurationTab";

  /**
   * The redirect URI always starts with this scheme, whatever scheme the current request used.
   */
  protected static final String HTTPS = "https://";

  @Inject
  private CustomerService customerService;

  @Inject
  private SessionInformation sessionInformation;

  @Inject
  private FacesContextService facesContextService;

  @Inject
  private MdmSystemConfiguration mdmSystemConfiguration;

  @Inject
  @BasicTeamViewerService
  private TeamViewerService teamViewerService;

  /**
   * Supplies the state value that onFinishConfiguration puts into the authorization URL.
   */
  @Inject
  @BasicTeamViewerSessionBean
  private TeamViewerSessionBean teamViewerSessionBean;

  protected Customer customer;

  protected TeamViewerUtils teamViewerUtils;

  /**
   * Bound to the wizard form: filled from customer properties in init, edited by the user, saved
   * in onSaveAccountData and cleared when the wizard closes.
   */
  protected String clientId;

  protected String clientSecret;

  protected String redirectUri;

  protected String userEmailAddress;

  protected String accessToken;

  /**
   * True only if both client id and secret were non-blank when checkTeamViewerConfiguration ran;
   * teamViewerConfigured also needs a stored access token.
   */
  protected boolean clientDataSet;

  protected boolean teamViewerConfigured;

  protected boolean showRevokeDialog;

  protected boolean showTeamViewerConfigurationWizardDialog;

  protected boolean showWizardBackButton;

  protected boolean showWizardNextButton;

  protected boolean showWizardFinishButton;

  protected boolean showLastStep;

  /**
   * Starts on the account tab; opening the wizard with isLastStep true moves it to the finish tab.
   */
  protected String wizardStep = ACCOUNT_REGISTRATION_ID_TAB;

  protected boolean finishConfigurationButton;

  protected boolean showRevokeButton;

  @PostConstruct
  @Override
  public void init() {
    LOGGER.debug("init()");

    // Runs before the rights check and the property reads below, which use inherited members.
    super.init();

    // if the current admin user has no rights to see the TeamViewer settings, then return
    if (!checkShowTeamViewerSettings()) {
      // On this early return redirectUri and teamViewerUtils stay null and showWizardNextButton
      // stays false.
      return;
    }
    checkTeamViewerConfiguration();

    redirectUri = determineRedirectUri();
    teamViewerUtils = new TeamViewerUtils();
    // The first tab shows only Next; Back and Finish keep their default false.
    showWizardNextButton = true;
  }

  /**
   * Check the current customer for a set of minimum TeamViewer values.
   */
  protected void checkTeamViewerConfiguration() {
    clientId = customerProvider.getPropertyValue("teamViewer.clientId");
    // Falls back to an empty string when no secret is stored, so the blank check below treats it
    // as missing.
    clientSecret = getCurrentClientSecret();
    userEmailAddress = customerProvider.getPropertyValue("teamViewer.email");
    accessToken = customerProvider.getPropertyValue("teamViewer.accessTokenJson");
    // Example: client id present, secret empty and a token stored gives clientDataSet false and
    // teamViewerConfigured false, because the token is only checked when both id and secret are
    // present.
    if (!StringUtils.isAnyBlank(clientId, clientSecret)) {
      clientDataSet = true;
      if (StringUtils.isNotBlank(accessToken)) {
        teamViewerConfigured = true;
      }
    }
  }

  protected String getCurrentClientSecret() {
    char[] tmpClientSecretAsChar = CustomerUtils.getTeamViewerClientSecret(customerProvider.get(), mdmSystemConfiguration);
    // A null result means no secret is stored for the customer.
    if (tmpClientSecretAsChar != null) {
      return new String(tmpClientSecretAsChar);
    }

    return "";
  }

  /**
   * Determine the redirect URL used by TeamViewer.
   */
  protected String determineRedirectUri() {
    return HTTPS + facesContextService.getFacesContext().getExternalContext().getRequestServerName() + "/admin/teamviewercallback";
  }

  /**
   * Check if the TeamViewer settings should be shown to the admin user.
   */
  public boolean checkShowTeamViewerSettings() {
    LOGGER.debug("checkShowTeamViewerSettings()");

    // Holds the negation of isMtaWorkingInMtaAccount, so it is true when that session flag is
    // false.
    boolean mtaInMta = !sessionInformation.isMtaWorkingInMtaAccount();
    boolean hasUserSufficientRights = SecurityUtilities.hasUserSufficientRights(TEAMVIEWER_SHOW_RIGHT);
    boolean smcAvailable = userBean.isSmcAvailable();
    // All three conditions must hold; any one false hides the settings.
    return mtaInMta && hasUserSufficientRights && smcAvailable;
  }

  /**
   * Redirect the user to the TeamViewer registration page.
   */
  public String redirectToRegistrationPage() {
    LOGGER.debug("redirectToRegistrationPage()");
    // The configured registration page value is returned as the action outcome.
    return mdmSystemConfiguration.getCoreTeamViewerRegistrationPage();
  }

  /**
   * Called when the user submits their TeamViewer provisioning information while the TeamViewer wizard is active.
   * The information is also saved to the customer if it satisfies a set of minimum requirements.
   */
  public void onSaveAccountData() {
    // Nothing is saved unless both id and secret are non-blank; the email is optional and only
    // stored when non-blank.
    if (StringUtils.isNotBlank(clientId) && StringUtils.isNotBlank(clientSecret)) {
      Customer currentCustomer = sessionInformation.getCurrentCustomerWithProperties();
      // Trimmed values are stored on the customer, while the bean fields keep what the user typed.
      currentCustomer.setProperty("teamViewer.clientId", clientId.trim());
      try {
        // An encryption failure is logged and reported to the user, and the save below still runs.
        CustomerUtils.setTeamViewerClientSecret(currentCustomer, mdmSystemConfiguration, clientSecret.trim());
      } catch (EncryptionException e) {
        LOGGER.error("Could not encrypt client secret for customer: " + currentCustomer.getCustomerId());
        LOGGER.debug(e);
        Utilities.addGlobalMessageToContext("user_settings_teamViewer_general_error_message", FacesMessage.SEVERITY_ERROR);
      }
      if (StringUtils.isNotBlank(userEmailAddress)) {
        currentCustomer.setProperty("teamViewer.email", userEmailAddress.trim());
      }
      // Persists the properties set above on the customer loaded with its properties.
      customerService.save(currentCustomer);
    }
  }

  /**
   * Called when attempting to remove teamViewer settings.
   */
  public void onShowRevokeDialog() {
    // If the admin user has no rights to see the TeamViewer settings, then return
    if (!checkShowTeamViewerSettings()) {
      // Checked again here because the action can be invoked apart from page rendering.
      return;
    }
    showRevokeDialog = true;
  }

  /**
   * Called when the user is about to reset their TeamViewer settings.
   */
  public String onConfirmRevoke() {
    // Hidden first so the dialog closes on both the success and the error path.
    showRevokeDialog = false;
    try {
      Customer currentCustomer = sessionInformation.getCurrentCustomerWithProperties();
      // The remote revoke runs only if an access token was found during init; otherwise only the
      // local properties are removed.
      if (isTeamViewerConfigured()) {
        teamViewerService.revokeCustomer(currentCustomer);
      }
      customerService.deleteCustomerProperty(currentCustomer.getProperty("teamViewer.clientId"));
      customerService.deleteCustomerProperty(currentCustomer.getProperty("teamViewer.clientSecret"));
      customerService.deleteCustomerProperty(currentCustomer.getProperty("teamViewer.email"));
      Utilities.addGlobalMessageToContext("user_settings_teamViewer_configuration_revoke_success", FacesMessage.SEVERITY_INFO);
      // Reloads the customer so the provider no longer returns the deleted properties.
      customerProvider.reloadCustomer();
      // Sends the user to the setup tabs page with the TeamViewer tab selected;
      // faces-redirect=true makes JSF answer with a redirect instead of a forward.
      RequestUrlBuilder rub = new RequestUrlBuilder("/content/settings/dalvavio_setup/showDalvavioSettingTabs.xhtml");
      rub.addParameter("tab", DalvavioSetupTabsBean.DalvavioSetupTabs.TEAMVIEWER.getUrlParam());
      rub.addParameter("faces-redirect", "true");
      return rub.buildUrl();

    } catch (TeamViewerServiceException e) {
      // The localized cause message is passed as a parameter to whichever global message is added
      // below.
      String[] errorCauseMsgs = {facesContextService.getLocalizedMessage(e.getErrorCause().getMessageKey())};
      // Causes are checked as fatal first, then temporary; anything else gets the general error
      // message.
      if (TeamViewerUtils.FATAL_ERROR.test(e.getErrorCause())) {
        LOGGER.fatal("A fatal error occurred. In this case you have to revoke the teamviewer provisioning and delete the application in the teamviewer management console.");
        LOGGER.debug(e);
        Utilities.addGlobalMessageToContext("user_settings_teamViewer_general_fatal_error_message", errorCauseMsgs,
                FacesMessage.SEVERITY_ERROR);
      } else if (TeamViewerUtils.TEMPORARY_ERROR.test(e.getErrorCause())) {
        LOGGER.error("A temporary error occurred. This could be resolved by executing the last action again.");
        Utilities.addGlobalMessageToContext("user_settings_teamViewer_configuration_revoke_failed_warn", errorCauseMsgs, FacesMessage.SEVERITY_WARN);
      } else {
        LOGGER.error("An indefinite error occurred.");
        Utilities.addGlobalMessageToContext("user_settings_teamViewer_general_error_message", errorCauseMsgs, FacesMessage.SEVERITY_ERROR);
      }
      return "";
    }
  }

  /**
   * Hide the removal modal and do nothing else.
   */
  public void onCancelRevoke() {
    showRevokeDialog = false;
  }

  /**
   * Called when the wizard is supposed to be opened.
   *
   * @param isLastStep If the wizard should open directly at the final configuration step
   */
  public void onShowTeamViewerConfigurationWizard(boolean isLastStep) {
    LOGGER.debug("showTeamViewerConfigurationWizard()");
    showTeamViewerConfigurationWizardDialog = true;

    // When false, only the dialog is shown and the wizard step and button flags keep their
    // previous values.
    if (isLastStep) {
      showLastStep = isLastStep;
      showWizardBackButton = false;
      showWizardNextButton = false;
      showWizardFinishButton = true;
      wizardStep = FINISH_CONFIGURATION_ID_TAB;
    }
  }

  /**
   * Manage the flow of the TeamViewer wizard.
   */
  public String handleTeamViewerConfigurationFlow(FlowEvent event) {
    // Only four transitions are allowed: account to app, app to finish, finish to app and app to
    // account. Each sets the button flags for the tab being entered.
    String oldStep = event.getOldStep();
    String newStep = event.getNewStep();

    if (ACCOUNT_REGISTRATION_ID_TAB.equals(oldStep) && APP_REGISTRATION_ID_TAB.equals(newStep)) {
      showWizardBackButton = true;
      showWizardNextButton = true;
      showWizardFinishButton = false;
      return newStep;
    }
    if (APP_REGISTRATION_ID_TAB.equals(oldStep) && FINISH_CONFIGURATION_ID_TAB.equals(newStep)) {
      showWizardBackButton = true;
      showWizardNextButton = false;
      showWizardFinishButton = true;
      return newStep;
    }
    if (FINISH_CONFIGURATION_ID_TAB.equals(oldStep) && APP_REGISTRATION_ID_TAB.equals(newStep)) {
      showWizardBackButton = true;
      showWizardNextButton = true;
      showWizardFinishButton = false;
      return newStep;
    }
    if (APP_REGISTRATION_ID_TAB.equals(oldStep) && ACCOUNT_REGISTRATION_ID_TAB.equals(newStep)) {
      showWizardBackButton = false;
      showWizardNextButton = true;
      showWizardFinishButton = false;
      return newStep;
    }
    // Any other pair, such as a jump from the account tab straight to the finish tab, keeps the
    // wizard on the old step.
    return oldStep;
  }

  /**
   * Called when the close button in the TeamViewer configuration wizard is clicked.
   */
  public void onCloseTeamViewerConfigurationWizardDialog() {
    LOGGER.debug("onCloseTeamViewerConfigurationWizardDialog()");

    // Reset the form fields
    clientId = null;
    clientSecret = null;
    userEmailAddress = null;
    showTeamViewerConfigurationWizardDialog = false;
  }

  /**
   * Called when the configuration is complete.
   */
  public void onFinishConfiguration() throws IOException {
    LOGGER.debug("onFinishConfiguration()");
    // Saves the credentials before leaving the page, so the authorization round trip works with
    // stored data.
    onSaveAccountData();
    // Percent-encodes the redirect URI so it can sit as a query value, e.g. every ':' becomes %3A
    // and every '/' becomes %2F.
    String redirectUriFormatted = URLEncoder.encode(redirectUri, StandardCharsets.UTF_8);
    // A fresh state value is created on each finish.
    String state = teamViewerSessionBean.createNewState();
    // The configured endpoint template is filled in this order: client id, encoded redirect URI,
    // state.
    String authUrl = String.format(mdmSystemConfiguration.getCoreTeamViewerAuthorizationEndpoint(), clientId, redirectUriFormatted, state);
    // The redirect does not stop this method, so the dialog is still closed and the fields cleared
    // afterwards.
    facesContextService.getFacesContext().getExternalContext().redirect(authUrl);
    onCloseTeamViewerConfigurationWizardDialog();
  }

  public boolean checkTeamViewerRequirements() {
    // Same blank test as checkTeamViewerConfiguration, but applied to the current form values
    // rather than to the stored ones.
    return !StringUtils.isAnyBlank(clientId, clientSecret);
  }

  /**
   * Render a button for resetting TeamViewer settings if client data is set but TeamViewer is not configured.
   */
  public boolean renderRemoveButton() {
    // Example: id and secret stored but no access token gives true, so the user can remove the
    // half-finished setup.
    return !isTeamViewerConfigured() && isClientDataSet();
  }

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public void setClientSecret(String clientSecret) {
    this.clientSecret = clientSecret;
  }

  public boolean isClientDataSet() {
    return clientDataSet;
  }

  public void setClientDataSet(boolean clientDataSet) {
    this.clientDataSet = clientDataSet;
  }

  public boolean isShowRevokeDialog() {
    return showRevokeDialog;
  }

  public void setShowRevokeDialog(boolean showRevokeDialog) {
    this.showRevokeDialog = showRevokeDialog;
  }

  public String getRedirectUri() {
    return redirectUri;
  }

  public void setRedirectUri(String redirectUri) {
    this.redirectUri = redirectUri;
  }

  public boolean isShowTeamViewerConfigurationWizardDialog() {
    return showTeamViewerConfigurationWizardDialog;
  }

  public void setShowTeamViewerConfigurationWizardDialog(boolean showTeamViewerConfigurationWizardDialog) {
    this.showTeamViewerConfigurationWizardDialog = showTeamViewerConfigurationWizardDialog;
  }

  public String getUserEmailAddress() {
    return userEmailAddress;
  }

  public void setUserEmailAddress(String userEmailAddress) {
    this.userEmailAddress = userEmailAddress;
  }

  /**
   * Static accessors let the view reference the tab ids without repeating the strings.
   */
  public static String getAccountRegistrationIdTab() {
    return ACCOUNT_REGISTRATION_ID_TAB;
  }

  public static String getAppRegistrationIdTab() {
    return APP_REGISTRATION_ID_TAB;
  }

  public static String getFinishConfigurationIdTab() {
    return FINISH_CONFIGURATION_ID_TAB;
  }

  public boolean isShowWizardBackButton() {
    return showWizardBackButton;
  }

  public void setShowWizardBackButton(boolean showWizardBackButton) {
    this.showWizardBackButton = showWizardBackButton;
  }

  public boolean isShowWizardNextButton() {
    return showWizardNextButton;
  }

  public void setShowWizardNextButton(boolean showWizardNextButton) {
    this.showWizardNextButton = showWizardNextButton;
  }

  public boolean isShowWizardFinishButton() {
    return showWizardFinishButton;
  }

  public void setShowWizardFinishButton(boolean showWizardFinishButton) {
    this.showWizardFinishButton = showWizardFinishButton;
  }

  /**
   * Bound to the wizard's current step, so setting it to the finish tab id opens the wizard on
   * that tab.
   */
  public String getWizardStep() {
    return wizardStep;
  }

  public void setWizardStep(String wizardStep) {
    this.wizardStep = wizardStep;
  }

  public boolean isShowRevokeButton() {
    return showRevokeButton;
  }

  public void setShowRevokeButton(boolean showRevokeButton) {
    this.showRevokeButton = showRevokeButton;
  }

  public boolean isFinishConfigurationButton() {
    return finishConfigurationButton;
  }

  public void setFinishConfigurationButton(boolean finishConfigurationButton) {
    this.finishConfigurationButton = finishConfigurationButton;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }

  /**
   * Set only by checkTeamViewerConfiguration or this setter; it decides whether onConfirmRevoke
   * calls the service.
   */
  public boolean isTeamViewerConfigured() {
    return teamViewerConfigured;
  }

  public void setTeamViewerConfigured(boolean teamViewerConfigured) {
    this.teamViewerConfigured = teamViewerConfigured;
  }

  public boolean isShowLastStep() {
    return showLastStep;
  }

  public void setShowLastStep(boolean showLastStep) {
    this.showLastStep = showLastStep;
  }
}
