package com.dalvavio.mobilecontrol.server.adminui.profiles.ios;

import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.CalDAV;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.CardDAV;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Cellular;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.IMAP;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Named;

/**
 * View-scoped bean for the iOS profile form state: certificates, VPN, mail,
 * cellular, CalDAV/CardDAV, IMAP, network usage and application rules.
 */
@Named("iosProfileModelManager")
@ViewScoped
public class IosProfileModelManager extends IosProfileBaseBean implements Serializable {
  private SelectItem[]                  trustedCertificates;
  private String                        trustedCertificateNames;
  private List<SelectItem>              profileRootCertificates;
   private boolean                       easDisableMailRecentsSyncing;
  private boolean                       easPreventMove;
  
  private List<SelectItem> selectablePerAppVPNConnectionTypes;
  private List<SelectItem> selectableConfigGeneral;
  private boolean addNewVpnCustomSslData;
  private String perAppVpnSafariDomains;
  private Cellular cellular;
  /**
   * Proxy ports are kept as the String typed into the form. This class does no parsing or range
   * checking, so a non-numeric or out-of-range port passes through unchanged.
   */
  private String cellularProxyPort;
  private List<SelectItem> selectableCellularAuthTypes;
  private boolean showVpnCustomSslData;
  private boolean showSingleSignOnUrl;
  private boolean showSingleSignOnIdentifier;
  private boolean showWebcontentFilterWhitelistedBookmarks;
  private String managedDomainsEmailList;
  private String managedDomainsWebList;
  private boolean showClientCertPasswordDialog;
  /**
   * The password entered in the dialog stays in this field, and in the serialized view state,
   * until the view ends or the setter replaces it.
   */
  private String tmpCertificatePassword;
  private String selectedTypeForBlackOrWhiteList;
  private Long restrictionsWhiteOrBlackListAppReputationSelected;
  private AppReputation restrictionsWhiteOrBlackListAppReputation;
  private boolean showAutomaticProfileUpdateDialog;
  private boolean showAutomaticProfileUpdateForEasDialog;
  private List<Long> devicesForProfileUpdate;

  private CalDAV tmpCalDAV;
  private String calDAVProxyPort;
  private CardDAV tmpCardDAV;
  private String cardDAVProxyPort;
  private List<SelectItem> selectableIMAPAccountTypes;
  private List<SelectItem> selectableIMAPAuthenticationTypes;
  private IMAP tmpIMAP;
  private String imapIncomingProxyPort;
  private String imapOutgoingProxyPort;

  private List<ApplicationRulesContainer> applicationRulesContainer;
  private String networkUsageRulesAppReputationSelected;
  private boolean networkUsageRulesAllowCellular;
  private boolean networkUsageRulesAllowRoamingCellularData;
  private boolean showApplicationRules;
  private boolean networkUsageRulesForAllAppsAllowCellular;
  private boolean networkUsageRulesForAllAppsAllowRoamingCellularData;
  private List<SelectItem> selectableTypeForBlackOrWhiteList;
  
  public List<SelectItem> getSelectablePerAppVPNConnectionTypes() {
    return selectablePerAppVPNConnectionTypes;
  }

  public void setSelectablePerAppVPNConnectionTypes(List<SelectItem> selectablePerAppVPNConnectionTypes) {
    this.selectablePerAppVPNConnectionTypes = selectablePerAppVPNConnectionTypes;
  }

  public String getTrustedCertificateNames() {
    return trustedCertificateNames;
  }

  public void setTrustedCertificateNames(String trustedCertificateNames) {
    this.trustedCertificateNames = trustedCertificateNames;
  }

  
  /**
   * Builds a new list on every call, in the same order as profileRootCertificates, keeping only
   * items whose value is a non-empty String. For example, items with values null, "" and "rootA"
   * give a one-item list holding "rootA". Since JSF may evaluate a getter several times per
   * render, the filtering runs again each time and the caller never gets the field's own list.
   */
  public List<SelectItem> getProfileRootCertificatesForWifiTable() {
    List<SelectItem> result = new ArrayList<>();
    // Precondition: profileRootCertificates must not be null, or this loop throws
    // NullPointerException. An empty list yields an empty result.
    for (SelectItem item : profileRootCertificates) {
      // The null test must come first because it keeps isEmpty from being called on null. Every
      // non-null value must be a String, and any other value type throws ClassCastException at
      // this cast.
      if (item.getValue() != null && !((String) item.getValue()).isEmpty()) {
        result.add(item);
      }
    }
    return result;
  }

  /**
   * Returns the array itself, not a copy. Writing to its slots changes what the bean holds.
   */
  public SelectItem[] getTrustedCertificates() {
    return trustedCertificates;
  }

  public void setTrustedCertificates(SelectItem[] trustedCertificates) {
    this.trustedCertificates = trustedCertificates;
  }

  public boolean isShowVpnCustomSslData() {
    return showVpnCustomSslData;
  }

  public void setShowVpnCustomSslData(boolean showVpnCustomSslData) {
    this.showVpnCustomSslData = showVpnCustomSslData;
  }

  public boolean isShowSingleSignOnUrl() {
    return showSingleSignOnUrl;
  }

  public void setShowSingleSignOnUrl(boolean showSingleSignOnUrl) {
    this.showSingleSignOnUrl = showSingleSignOnUrl;
  }

  public boolean isShowSingleSignOnIdentifier() {
    return showSingleSignOnIdentifier;
  }

  public void setShowSingleSignOnIdentifier(boolean showSingleSignOnIdentifier) {
    this.showSingleSignOnIdentifier = showSingleSignOnIdentifier;
  }

  public boolean isShowWebcontentFilterWhitelistedBookmarks() {
    return showWebcontentFilterWhitelistedBookmarks;
  }

  public void setShowWebcontentFilterWhitelistedBookmarks(boolean showWebcontentFilterWhitelistedBookmarks) {
    this.showWebcontentFilterWhitelistedBookmarks = showWebcontentFilterWhitelistedBookmarks;
  }

  public String getManagedDomainsEmailList() {
    return managedDomainsEmailList;
  }

  public void setManagedDomainsEmailList(String managedDomainsEmailList) {
    this.managedDomainsEmailList = managedDomainsEmailList;
  }

  public String getManagedDomainsWebList() {
    return managedDomainsWebList;
  }

  public void setManagedDomainsWebList(String managedDomainsWebList) {
    this.managedDomainsWebList = managedDomainsWebList;
  }

  public boolean isShowClientCertPasswordDialog() {
    return showClientCertPasswordDialog;
  }

  public void setShowClientCertPasswordDialog(boolean showClientCertPasswordDialog) {
    this.showClientCertPasswordDialog = showClientCertPasswordDialog;
  }

  public List<SelectItem> getSelectableConfigGeneral() {
    return selectableConfigGeneral;
  }

  public void setSelectableConfigGeneral(List<SelectItem> selectableConfigGeneral) {
    this.selectableConfigGeneral = selectableConfigGeneral;
  }

  /**
   * Read-only to the page: with no setter, a form component cannot write this flag back through
   * the bean.
   */
  public boolean isShowAutomaticProfileUpdateDialog() {
    return showAutomaticProfileUpdateDialog;
  }

  /**
   * Returns the live list. Adding or removing entries through it changes this bean's state
   * directly.
   */
  public List<Long> getDevicesForProfileUpdate() {
    return devicesForProfileUpdate;
  }

  public boolean isEasDisableMailRecentsSyncing() {
    return easDisableMailRecentsSyncing;
  }

  public void setEasDisableMailRecentsSyncing(boolean easDisableMailRecentsSyncing) {
    this.easDisableMailRecentsSyncing = easDisableMailRecentsSyncing;
  }

  public boolean isEasPreventMove() {
    return easPreventMove;
  }

  public void setEasPreventMove(boolean easPreventMove) {
    this.easPreventMove = easPreventMove;
  }

  /**
   * Read-only to the page, like the other dialog flag: there is no setter for a binding to call.
   */
  public boolean isShowAutomaticProfileUpdateForEasDialog() {
    return showAutomaticProfileUpdateForEasDialog;
  }
  
  public Cellular getCellular() {
    return cellular;
  }

  public void setCellular(Cellular cellular) {
    this.cellular = cellular;
  }

  public String getCellularProxyPort() {
    return cellularProxyPort;
  }

  public void setCellularProxyPort(String cellularProxyPort) {
    this.cellularProxyPort = cellularProxyPort;
  }

  /**
   * Only a getter exists, so a page can list these choices but cannot replace the list.
   */
  public List<SelectItem> getSelectableCellularAuthTypes() {
    return selectableCellularAuthTypes;
  }

  public CalDAV getTmpCalDAV() {
    return tmpCalDAV;
  }

  /**
   * Replaces the whole CalDAV holder by reference, so later changes to the passed object show up
   * in this bean.
   */
  public void setTmpCalDAV(CalDAV calDAV) {
    this.tmpCalDAV = calDAV;
  }

  public String getCalDAVProxyPort() {
    return calDAVProxyPort;
  }

  public void setCalDAVProxyPort(String calDAVProxyPort) {
    this.calDAVProxyPort = calDAVProxyPort;
  }

  public String getTmpCertificatePassword() {
    return tmpCertificatePassword;
  }

  public void setTmpCertificatePassword(String tmpCertificatePassword) {
    this.tmpCertificatePassword = tmpCertificatePassword;
  }

  public CardDAV getTmpCardDAV() {
    return tmpCardDAV;
  }

  public void setTmpCardDAV(CardDAV tmpCardDAV) {
    this.tmpCardDAV = tmpCardDAV;
  }

  public String getCardDAVProxyPort() {
    return cardDAVProxyPort;
  }

  public void setCardDAVProxyPort(String cardDAVProxyPort) {
    this.cardDAVProxyPort = cardDAVProxyPort;
  }

  public IMAP getTmpIMAP() {
    return tmpIMAP;
  }

  public void setTmpIMAP(IMAP tmpIMAP) {
    this.tmpIMAP = tmpIMAP;
  }

  public String getImapIncomingProxyPort() {
    return imapIncomingProxyPort;
  }

  public void setImapIncomingProxyPort(String imapIncomingProxyPort) {
    this.imapIncomingProxyPort = imapIncomingProxyPort;
  }

  public String getImapOutgoingProxyPort() {
    return imapOutgoingProxyPort;
  }

  public void setImapOutgoingProxyPort(String imapOutgoingProxyPort) {
    this.imapOutgoingProxyPort = imapOutgoingProxyPort;
  }

  public List<SelectItem> getSelectableIMAPAccountTypes() {
    return selectableIMAPAccountTypes;
  }

  public void setSelectableIMAPAccountTypes(List<SelectItem> selectableIMAPAccountTypes) {
    this.selectableIMAPAccountTypes = selectableIMAPAccountTypes;
  }

  public List<SelectItem> getSelectableIMAPAuthenticationTypes() {
    return selectableIMAPAuthenticationTypes;
  }

  public void setSelectableIMAPAuthenticationTypes(List<SelectItem> selectableIMAPAuthenticationTypes) {
    this.selectableIMAPAuthenticationTypes = selectableIMAPAuthenticationTypes;
  }

  /**
   * Returns the live list. Edits made by the page or a caller land in this bean without a call to
   * the setter.
   */
  public List<ApplicationRulesContainer> getApplicationRulesContainer() {
    return applicationRulesContainer;
  }

  public void setApplicationRulesContainer(List<ApplicationRulesContainer> applicationRulesContainer) {
    this.applicationRulesContainer = applicationRulesContainer;
  }

  public String getNetworkUsageRulesAppReputationSelected() {
    return networkUsageRulesAppReputationSelected;
  }

  public void setNetworkUsageRulesAppReputationSelected(String networkUsageRulesAppReputationSelected) {
    this.networkUsageRulesAppReputationSelected = networkUsageRulesAppReputationSelected;
  }

  public boolean isShowApplicationRules() {
    return showApplicationRules;
  }

  public void setShowApplicationRules(boolean showApplicationRules) {
    this.showApplicationRules = showApplicationRules;
  }

  public boolean isNetworkUsageRulesAllowCellular() {
    return networkUsageRulesAllowCellular;
  }

  public void setNetworkUsageRulesAllowCellular(boolean networkUsageRulesAllowCellular) {
    this.networkUsageRulesAllowCellular = networkUsageRulesAllowCellular;
  }

  public boolean isNetworkUsageRulesAllowRoamingCellularData() {
    return networkUsageRulesAllowRoamingCellularData;
  }

  public void setNetworkUsageRulesAllowRoamingCellularData(boolean networkUsageRulesAllowRoamingCellularData) {
    this.networkUsageRulesAllowRoamingCellularData = networkUsageRulesAllowRoamingCellularData;
  }

  public boolean isNetworkUsageRulesForAllAppsAllowCellular() {
    return networkUsageRulesForAllAppsAllowCellular;
  }

  public void setNetworkUsageRulesForAllAppsAllowCellular(boolean networkUsageRulesForAllAppsAllowCellular) {
    this.networkUsageRulesForAllAppsAllowCellular = networkUsageRulesForAllAppsAllowCellular;
  }

  public boolean isNetworkUsageRulesForAllAppsAllowRoamingCellularData() {
    return networkUsageRulesForAllAppsAllowRoamingCellularData;
  }

  public void setNetworkUsageRulesForAllAppsAllowRoamingCellularData(boolean networkUsageRulesForAllAppsAllowRoamingCellularData) {
    this.networkUsageRulesForAllAppsAllowRoamingCellularData = networkUsageRulesForAllAppsAllowRoamingCellularData;
  }

  /**
   * Only a getter exists, so the choices cannot be set from a form binding.
   */
  public List<SelectItem> getSelectableTypeForBlackOrWhiteList() {
    return selectableTypeForBlackOrWhiteList;
  }

  public Long getRestrictionsWhiteOrBlackListAppReputationSelected() {
    return restrictionsWhiteOrBlackListAppReputationSelected;
  }

  public void setRestrictionsWhiteOrBlackListAppReputationSelected(Long restrictionsWhiteOrBlackListAppReputationSelected) {
    this.restrictionsWhiteOrBlackListAppReputationSelected = restrictionsWhiteOrBlackListAppReputationSelected;
  }

  /**
   * Only a getter exists. The page can read this object, while the selection itself goes through
   * the Long id setter below it.
   */
  public AppReputation getRestrictionsWhiteOrBlackListAppReputation() {
    return restrictionsWhiteOrBlackListAppReputation;
  }

  public String getSelectedTypeForBlackOrWhiteList() {
    return selectedTypeForBlackOrWhiteList;
  }

  public void setSelectedTypeForBlackOrWhiteList(String selectedTypeForBlackOrWhiteList) {
    this.selectedTypeForBlackOrWhiteList = selectedTypeForBlackOrWhiteList;
  }

  public boolean isAddNewVpnCustomSslData() {
    return addNewVpnCustomSslData;
  }

  public void setAddNewVpnCustomSslData(boolean addNewVpnCustomSslData) {
    this.addNewVpnCustomSslData = addNewVpnCustomSslData;
  }

  public String getPerAppVpnSafariDomains() {
    return perAppVpnSafariDomains;
  }

  public void setPerAppVpnSafariDomains(String perAppVpnSafariDomains) {
    this.perAppVpnSafariDomains = perAppVpnSafariDomains;
  }


}
