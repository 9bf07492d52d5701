package com.dalvavio.mobilecontrol.server.adminui.profiles.ios;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.CalDAV;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.CardDAV;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.EasAccount;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.IMAP;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.PerAppVpn;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.SingleSignOn;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Vpn;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Named;

/**
 * This is a view-scoped JSF bean that holds the edit state of iOS profile payloads between
 * requests. It is Serializable because view-scoped beans can be stored with the view.
 */
@Named("iosProfileModelManager")
@ViewScoped
public class IosProfileModelManager extends IosProfileBaseBean implements Serializable {

    private MobileConfig mobileConfig;

    // selectables for several gui items
    private List<SelectItem> selectablePolicyMaxGracePeriod;
    private List<SelectItem> selectableWifiInnerAuthenticationTypes;

    // EAS - Exchange ActiveSync configuration
    private EasAccount tmpEasAccount;
    private String easDomain;
    private String easUser;
    private boolean easDisableMailRecentsSyncing;
    private boolean easPreventMove;
    private List<SelectItem> selectableEasPeriodSyncEmails;

    // flag for showing (Popup)Dialogs
    private boolean showProxyManually;
    private boolean showProxyAutomatic;
    private PerAppVpn tmpPerAppVpn;
    private Vpn tmpVpn;
    private String vpnDeviceAuthentication;
    private List<SelectItem> selectableVPNCiscoAnyConnectUserAuth;
    private List<SelectItem> selectableVPNDeviceAuth;
    private boolean ipV4OverridePrimary;
    private String vpnProxy;
    private String vpnProxyServer;
    private String vpnProxyPort;
    private String vpnProxyUsername;
    private String vpnProxyPassword;
    private String vpnProxyServerURL;
    private String vpnIdentifier;
    private List<VpnCustomSSLData> vpnCustomSSLData;
    private String vpnType;
    private SingleSignOn tmpSingleSignOn;
    private List<String> singleSignOnAppIdentifiers;
    private List<String> singleSignOnUrlPrefixMatches;
    private String singleSignOnUrlPrefix;
    private String singleSignOnType;
    private String singleSignOnAppIdentifier;
    private boolean modifyExistingUrlPrefix;
    private String oldSingleSignOnUrlPrefix;

    private boolean modifyExistingSingleSignOnAppIdentifier;
    private String oldSingleSignOnAppIdentifier;
    private List<WhiteListedBookmark> webContentFilterWhiteListedBookmarkList;
    private String webContentFilterWhiteListedBookmark;
    private String webContentFilterWhiteListedBookmarkPath;
    private String webContentFilterWhiteListedBookmarkTitle;
    private String oldwebContentFilterWhiteListedBookmark;
    private boolean modifyExistingWhiteListedBookmark;

    private String scepAlternativeSubjectType;
    private boolean scepAlternativeSubjectTypeNone;
    private String scepRetries;
    private String scepRetryDelay;
    private String scepAlternativeSubjectValue;
    private String scepAlternativeSubjectNtUserName;
    private boolean scepUseDigitalSignature;
    private boolean scepUseForKeyEncryption;
    private String selectedApp;

    private boolean showSingleSignOnUrl;
    private boolean showSingleSignOnIdentifier;

    private boolean showWebcontentFilterWhitelistedBookmarks;

    private CalDAV tmpCalDAV;
    private String calDAVProxyPort;
    private CardDAV tmpCardDAV;
    private String cardDAVProxyPort;
    // selectables for several gui items
    private List<SelectItem> selectableIMAPAccountTypes;
    private List<SelectItem> selectableIMAPAuthenticationTypes;
    // IMAP configuration
    private IMAP tmpIMAP;
    private String imapIncomingProxyPort;
    private String imapOutgoingProxyPort;

    /**
     * Retries and delay are kept as strings because they are bound to text fields. The "none"
     * subject type and its boolean flag are set together so the flag and the value stay
     * consistent.
     */
    private void setScepDefaultValues() {

        scepAlternativeSubjectTypeNone = true;
        scepAlternativeSubjectType = "none";
        scepAlternativeSubjectValue = null;
        scepAlternativeSubjectNtUserName = null;
        scepRetries = "3";
        scepRetryDelay = "10";
        scepUseDigitalSignature = false;
        scepUseForKeyEncryption = false;

    }

    /**
     * The VPN fields are always reset. Per-VPN defaults and the proxy fields are applied only when
     * a VPN payload is being edited, so tmpVpn may be null here.
     */
    private void initVpn() {

        initSelectItemsForVpns();

        vpnCustomSSLData = new ArrayList<>();
        vpnIdentifier = null;
        vpnType = null;
        vpnDeviceAuthentication = "0";

        if (tmpVpn != null) {
            vpnType = "com.cisco.anyconnect.applevpn.plugin";
            tmpVpn.setVpnAuthenticationMethod("Password");

            showProxyAutomatic = false;
            showProxyManually = false;

            // Proxy "None" goes together with both proxy dialogs being hidden.
            vpnProxy = "None";

            vpnProxyServerURL = "";
            vpnProxyServer = "";
            vpnProxyPort = "";
            vpnProxyUsername = "";
            vpnProxyPassword = "";
            ipV4OverridePrimary = false;
        }
    }

    /**
     * This does the same reset as initVpn for the per-app payload, and additionally clears the
     * Safari domains.
     */
    private void initPerAppVpn() {
        initSelectItemsForVpns();

        vpnCustomSSLData = new ArrayList<>();
        vpnIdentifier = null;
        vpnType = null;
        vpnDeviceAuthentication = "0";

        if (tmpPerAppVpn != null) {
            vpnType = "com.cisco.anyconnect.applevpn.plugin";
            tmpPerAppVpn.setVpnAuthenticationMethod("Password");

            showProxyAutomatic = false;
            showProxyManually = false;

            vpnProxy = "None";

            vpnProxyServerURL = "";
            vpnProxyServer = "";
            vpnProxyPort = "";
            vpnProxyUsername = "";
            vpnProxyPassword = "";
            ipV4OverridePrimary = false;
            setPerAppVpnSafariDomains("");
        }
    }

    private void initSelectItemsForVpns() {
        selectableVPNDeviceAuth = IosProfileUtils.getSelectableVPNDeviceAuth();
        selectableVPNCiscoAnyConnectUserAuth = IosProfileUtils.getSelectableVPNCiscoAnyConnectUserAuth();
    }

    private void initCode() {
        selectablePolicyMaxGracePeriod = IosProfileUtils.getSelectablePolicyMaxGracePeriod();
    }

    /**
     * Requires mobileConfig and its password policy to be non-null.
     */
    private void initDefaultValuesForPasscode() {
        mobileConfig.getPasswordPolicy().setAllowSimple(true);
        mobileConfig.getPasswordPolicy().setMaxGracePeriod(-1);
    }

    public void onAddWebContentFilterWhiteListedBookmark() {
        logger.info("onAddWebContentFilterWhiteListedBookmark");

        if (webContentFilterWhiteListedBookmark != null) {

            webContentFilterWhiteListedBookmark = webContentFilterWhiteListedBookmark.toLowerCase();

            if (!webContentFilterWhiteListedBookmark.startsWith("https://") &&
                    !webContentFilterWhiteListedBookmark.startsWith("http://")) {
                webContentFilterWhiteListedBookmark = "http://" + webContentFilterWhiteListedBookmark;
            }

            // A rename to a different URL must not collide with another entry, compared ignoring
            // case. Keeping the same URL skips this check.
            if (oldwebContentFilterWhiteListedBookmark != null &&
                    !oldwebContentFilterWhiteListedBookmark.equals(webContentFilterWhiteListedBookmark)) {
                for (WhiteListedBookmark bookmark : webContentFilterWhiteListedBookmarkList) {
                    if (bookmark.getUrl().equalsIgnoreCase(webContentFilterWhiteListedBookmark)) {
                        Utilities.addGlobalMessageToContext(
                                "url_prefix_already_exists",
                                "url_prefix_already_exists",
                                FacesMessage.SEVERITY_ERROR);
                        return;
                    }
                }
            }

            // This replaces the entry whose URL matches the old value ignoring case. If several
            // match, the last one found is removed. If none matches, null is passed to remove and
            // the new entry is still added.
            if (modifyExistingWhiteListedBookmark) {
                WhiteListedBookmark tmpBookmarkToRemove = null;
                for (WhiteListedBookmark bookmark : webContentFilterWhiteListedBookmarkList) {
                    if (bookmark.getUrl().equalsIgnoreCase(oldwebContentFilterWhiteListedBookmark)) {
                        tmpBookmarkToRemove = bookmark;
                    }
                }
                webContentFilterWhiteListedBookmarkList.remove(tmpBookmarkToRemove);

                webContentFilterWhiteListedBookmarkList.add(
                        new WhiteListedBookmark(webContentFilterWhiteListedBookmark,
                                webContentFilterWhiteListedBookmarkPath, webContentFilterWhiteListedBookmarkTitle));
                Collections.sort(webContentFilterWhiteListedBookmarkList, new WhiteListedBookmarkComparator());
                // Clearing the old value means a following plain add does not run the rename
                // check.
                oldwebContentFilterWhiteListedBookmark = null;
            } else {
                // add bookmark only if it does not exist yet
                for (WhiteListedBookmark bookmark : webContentFilterWhiteListedBookmarkList) {
                    if (bookmark.getUrl().equalsIgnoreCase(webContentFilterWhiteListedBookmark)) {
                        Utilities.addGlobalMessageToContext(
                                "url_prefix_already_exists",
                                "url_prefix_already_exists",
                                FacesMessage.SEVERITY_ERROR);
                        return;
                    }
                }

                webContentFilterWhiteListedBookmarkList.add(
                        new WhiteListedBookmark(webContentFilterWhiteListedBookmark,
                                webContentFilterWhiteListedBookmarkPath, webContentFilterWhiteListedBookmarkTitle));
                Collections.sort(webContentFilterWhiteListedBookmarkList, new WhiteListedBookmarkComparator());
            }
        }
        // The dialog closes after a successful add or edit, or when the URL is null. Only the
        // error returns above keep it open.
        showWebcontentFilterWhitelistedBookmarks = false;
    }

    /**
     * Orders bookmarks by URL using String.compareTo, which is case-sensitive. A bookmark with a
     * null URL would throw here.
     */
    private static class WhiteListedBookmarkComparator implements Comparator<WhiteListedBookmark>, Serializable {
        private static final long serialVersionUID = -7460468610307263271L;

        @Override
        public int compare(WhiteListedBookmark o1, WhiteListedBookmark o2) {
            return o1.getUrl().compareTo(o2.getUrl());
        }
    }

    /**
     * A missing request parameter opens the dialog for a new bookmark with empty fields. Otherwise
     * the matching entry's path and title are loaded, with the last match winning. If nothing
     * matches, the previous path and title stay in place.
     */
    public void onShowWebContentFilterWhiteListedBookmark() {
        logger.info("onShowWebContentFilterWhiteListedBookmark");

        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
        webContentFilterWhiteListedBookmark = params.getAsStringParam("smc_param_objectId");

        showWebcontentFilterWhitelistedBookmarks = true;

        if (webContentFilterWhiteListedBookmark == null) {
            // add
            modifyExistingWhiteListedBookmark = false;
            webContentFilterWhiteListedBookmark = "";
            webContentFilterWhiteListedBookmarkPath = "";
            webContentFilterWhiteListedBookmarkTitle = "";
            return;
        } else {
            // update
            modifyExistingWhiteListedBookmark = true;
            // Remembering the original URL lets the save step find and replace this entry and
            // detect renames.
            oldwebContentFilterWhiteListedBookmark = webContentFilterWhiteListedBookmark;
            for (WhiteListedBookmark bookmark : webContentFilterWhiteListedBookmarkList) {
                if (bookmark.getUrl().equalsIgnoreCase(webContentFilterWhiteListedBookmark)) {
                    webContentFilterWhiteListedBookmarkPath = bookmark.getBookmarkPath();
                    webContentFilterWhiteListedBookmarkTitle = bookmark.getTitle();
                }
            }
        }
    }

    /**
     * This does nothing when no object id is sent. Otherwise it removes the last entry matching
     * ignoring case and re-renders the bookmark list page.
     */
    public void onDeleteWebContentFilterWhiteListedBookmark() {
        logger.info("onDeleteWebContentFilterWhiteListedBookmark");

        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
        webContentFilterWhiteListedBookmark = params.getAsStringParam("smc_param_objectId");

        if (webContentFilterWhiteListedBookmark == null) {
            return;
        }

        WhiteListedBookmark tmpBookmarkToRemove = null;
        for (WhiteListedBookmark bookmark : webContentFilterWhiteListedBookmarkList) {
            if (bookmark.getUrl().equalsIgnoreCase(webContentFilterWhiteListedBookmark)) {
                tmpBookmarkToRemove = bookmark;
            }
        }
        webContentFilterWhiteListedBookmarkList.remove(tmpBookmarkToRemove);

        currentPage = "/content/profiles/ios/configs/webcontentfilterwhitelistedbookmarks.xhtml";
    }

    public void onCancelWebContentFilterWhiteListedBookmarkUrl() {
        logger
                .debug("onCancelWebContentFilterWhiteListedBookmarkUrl()");
        showWebcontentFilterWhitelistedBookmarks = false;
    }

    /**
     * Copies the edited identifier and prefix lists into the payload as arrays. In modify mode,
     * the payload with the same UUID is replaced in place, and if none matches nothing is stored.
     * Otherwise the payload is appended.
     */
    public void onSaveSingleSignOn() {
        logger.debug("onSaveSingleSignOn()");

        tmpSingleSignOn.setAppIdentifierMatches(singleSignOnAppIdentifiers.toArray(new String[0]));
        tmpSingleSignOn.setUrlPrefixMatches(singleSignOnUrlPrefixMatches.toArray(new String[0]));

        if (modifyPayload) {
            List<SingleSignOn> ssoList = mobileConfig.getSingleSignOns();
            for (int i = 0; i < ssoList.size(); i++) {
                if (ssoList.get(i).getPayloadUUID().equals(tmpSingleSignOn.getPayloadUUID())) {
                    ssoList.set(i, tmpSingleSignOn);
                    break;
                }
            }
        } else {
            mobileConfig.addSingleSignOn(tmpSingleSignOn);
        }

        // The description is set on the same object that was just put into the list, so the stored
        // payload gets it too.
        IosProfileUtils.setDescriptionForSingleSignOnConfig(tmpSingleSignOn);
        currentPage = "/content/profiles/ios/showProfile.xhtml";

    }

    public void onShowUrlPrefixMatchesForSingleSignOn() {
        logger.debug("onShowUrlPrefixMatchesForSingleSignOn()");

        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
        singleSignOnUrlPrefix = params.getAsStringParam("smc_param_objectId");

        showSingleSignOnUrl = true;
        // A null object id means a new prefix is being added. Otherwise the current value is kept
        // as the old value for the rename and duplicate checks.
        if (singleSignOnUrlPrefix == null) {
            // add
            return;
        } else {
            // update
            modifyExistingUrlPrefix = true;
            oldSingleSignOnUrlPrefix = singleSignOnUrlPrefix;
        }
    }

    public void onDeleteUrlPrefixMatchesForSingleSignOn() {
        logger.debug("onDeleteUrlPrefixMatchesForSingleSignOn");

        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
        singleSignOnUrlPrefix = params.getAsStringParam("smc_param_objectId");

        if (singleSignOnUrlPrefix == null) {
            return;
        }

        // This removes by exact string match. Stored prefixes are lowercased, so the parameter
        // must be in that form for anything to be removed.
        singleSignOnUrlPrefixMatches.remove(singleSignOnUrlPrefix);

        currentPage = "/content/profiles/ios/configs/singlesignon.xhtml";
    }

    public void onShowAppIdentifierForSingleSignOn() {
        logger.debug("onShowAppIdentifierForSingleSignOn()");

        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
        showSingleSignOnIdentifier = true;
        singleSignOnAppIdentifier = params.getAsStringParam("smc_param_objectId");

        // Type "0" makes the save step take the identifier from the selected app, and type "1"
        // keeps the typed value.
        if (singleSignOnAppIdentifier == null) {
            // add
            singleSignOnType = "0";
            return;
        } else {
            // update
            singleSignOnType = "1";
            modifyExistingSingleSignOnAppIdentifier = true;
            oldSingleSignOnAppIdentifier = singleSignOnAppIdentifier;
        }
    }

    public void onDeleteUrlAppIdentifierForSingleSignOn() {
        logger.debug("onDeleteUrlAppIdentifierForSingleSignOn()");

        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
        singleSignOnAppIdentifier = params.getAsStringParam("smc_param_objectId");

        if (singleSignOnAppIdentifier == null) {
            return;
        }

        // This removes by exact string match against the lowercased stored identifiers.
        singleSignOnAppIdentifiers.remove(singleSignOnAppIdentifier);

        currentPage = "/content/profiles/ios/configs/singlesignon.xhtml";
    }

    public void onCancelSingleSignOnUrlPrefix() {
        logger.debug("onCancelSingleSignOnUrlPrefix()");
        showSingleSignOnUrl = false;
    }

    public void onAddSingleSignOnUrlPrefix() {

        logger.debug("onAddSingleSignOnUrlPrefix");

        if (singleSignOnUrlPrefix != null) {

            if (!singleSignOnUrlPrefix.startsWith("https://") &&
                    !singleSignOnUrlPrefix.startsWith("http://")) {
                Utilities.addGlobalMessageToContext(
                        "url_prefix_invalid_start",
                        "url_prefix_invalid_start",
                        FacesMessage.SEVERITY_ERROR);
                return;
            }

            if (oldSingleSignOnUrlPrefix != null &&
                    !oldSingleSignOnUrlPrefix.equals(singleSignOnUrlPrefix)) {
                if (singleSignOnUrlPrefixMatches.contains(singleSignOnUrlPrefix)) {
                    Utilities.addGlobalMessageToContext(
                            "url_prefix_already_exists",
                            "url_prefix_already_exists",
                            FacesMessage.SEVERITY_ERROR);
                    return;
                }

            }

            // Renaming removes the old prefix and then adds the new one lowercased. Sorting
            // afterwards keeps the list in natural String order.
            if (modifyExistingUrlPrefix) {
                singleSignOnUrlPrefixMatches.remove(oldSingleSignOnUrlPrefix);
                singleSignOnUrlPrefixMatches.add(singleSignOnUrlPrefix.toLowerCase());
                Collections.sort(singleSignOnUrlPrefixMatches);
                // This is reset to "" rather than null, so the rename duplicate check above stays
                // active for later saves.
                oldSingleSignOnUrlPrefix = "";
            } else {
                // add prefix only if it does not exist yet
                if (singleSignOnUrlPrefixMatches.contains(singleSignOnUrlPrefix)) {
                    Utilities.addGlobalMessageToContext(
                            "url_prefix_already_exists",
                            "url_prefix_already_exists",
                            FacesMessage.SEVERITY_ERROR);
                    return;
                }
                singleSignOnUrlPrefixMatches.add(singleSignOnUrlPrefix.toLowerCase());
                Collections.sort(singleSignOnUrlPrefixMatches);
            }
            showSingleSignOnUrl = false;
        }
    }

    public void onCancelSingleSignOnAppIdentifier() {
        logger.debug("onCancelSingleSignOnAppIdentifier()");
        showSingleSignOnIdentifier = false;
    }

    public void onAddSingleSignOnAppIdentifier() {

        logger.debug("onAddSingleSignOnAppIdentifier()");

        // Type "0" is set by the add path of onShowAppIdentifierForSingleSignOn, and the
        // identifier then comes from selectedApp rather than from the text field.
        if ("0".equals(singleSignOnType)) {
            singleSignOnAppIdentifier = selectedApp;
        }

        if (singleSignOnAppIdentifier != null) {

            // The duplicate check runs only when an edited identifier differs from its old value,
            // so saving an entry unchanged does not report it as a duplicate of itself.
            if (oldSingleSignOnAppIdentifier != null &&
                    !oldSingleSignOnAppIdentifier.equals(singleSignOnAppIdentifier)) {
                if (singleSignOnAppIdentifiers.contains(singleSignOnAppIdentifier)) {
                    Utilities.addGlobalMessageToContext(
                            "app_identifier_already_exists",
                            "app_identifier_already_exists",
                            FacesMessage.SEVERITY_ERROR);
                    return;
                }
            }

            // A wildcard is accepted only as a single trailing ".*". Splitting on "*" drops
            // trailing empty pieces, so "com.example.*" gives one piece and passes, while
            // "com.*.app" gives two and is rejected.
            if (singleSignOnAppIdentifier.contains("*")
                    && (singleSignOnAppIdentifier.split("\\*").length != 1 || !singleSignOnAppIdentifier.endsWith(".*"))) {
                Utilities.addGlobalMessageToContext(
                        "app_identifier_invalid_wildcard",
                        "app_identifier_invalid_wildcard",
                        FacesMessage.SEVERITY_ERROR);
                return;
            }

            // When editing, the old value is removed before the new one is added. The list stays
            // sorted, and stored identifiers are lowercased.
            if (modifyExistingSingleSignOnAppIdentifier) {
                singleSignOnAppIdentifiers.remove(oldSingleSignOnAppIdentifier);
                singleSignOnAppIdentifiers.add(singleSignOnAppIdentifier.toLowerCase());
                Collections.sort(singleSignOnAppIdentifiers);
                // This is reset to "" rather than null, so the non-null check at the top of this
                // method stays true for later saves.
                oldSingleSignOnAppIdentifier = "";
            } else {
                // add identifier only if it does not exist yet
                if (singleSignOnAppIdentifiers.contains(singleSignOnAppIdentifier)) {
                    Utilities.addGlobalMessageToContext(
                            "app_identifier_already_exists",
                            "app_identifier_already_exists",
                            FacesMessage.SEVERITY_ERROR);
                    return;
                }
                singleSignOnAppIdentifiers.add(singleSignOnAppIdentifier.toLowerCase());
                Collections.sort(singleSignOnAppIdentifiers);
            }
        }
        showSingleSignOnIdentifier = false;
    }

    /**
     * set initial selectables for eas
     */
    private void initEasSelectables() {
        selectableEasPeriodSyncEmails = IosProfileUtils.getSelectableEasPeriodSyncEmails();
    }

    /**
     * set some default values for eas which are required
     */
    private void initEasDefault() {
        // Requires tmpEasAccount to be non-null. The user field defaults to a token string rather
        // than a real name.
        initEasSelectables();
        easDomain = null;
        easUser = "%_USERNAME_%";
        tmpEasAccount.setSsl(true);
        easDisableMailRecentsSyncing = true;
        easPreventMove = true;
        // New accounts sync the past three days of mail.
        tmpEasAccount.setMailNumberOfPastDaysToSync(3);
        tmpEasAccount.setEMailAddress("%_EMAILADDRESS_%");
        tmpEasAccount.setSsl(true);
    }

    /**
     * set principal values for CalDAV payload
     */
    private void initCalDAVDefault() {

        tmpCalDAV.setUsername("%_EMAILADDRESS_%");
        tmpCalDAV.setUseSSL(true);
        calDAVProxyPort = null;
    }

    /**
     * set principal values for CardDAV payload
     */
    private void initCardDAVDefault() {

        tmpCardDAV.setUsername("%_EMAILADDRESS_%");
        tmpCardDAV.setUseSSL(true);
        cardDAVProxyPort = null;
    }

    /**
     * set initial selectables for IMAP
     */
    private void initIMAPSelectables() {
        selectableIMAPAccountTypes = IosProfileUtils.getSelectableIMAPAccountTypes();
        selectableIMAPAuthenticationTypes = IosProfileUtils.getSelectableIMAPAuthenticationTypes();
    }

    /**
     * set some default values for IMAP which are required
     */
    private void initIMAPDefault() {
        initIMAPSelectables();
        tmpIMAP.setAddress("%_EMAILADDRESS_%");
        tmpIMAP.setIncomingMailServerUseSSL(true);
        tmpIMAP.setOutgoingMailServerUseSSL(true);
        imapIncomingProxyPort = null;
        imapOutgoingProxyPort = null;
    }

    /**
     * init selectables for wifi
     */
    private void initWifiSelectables() {
        selectableWifiInnerAuthenticationTypes = IosProfileUtils.getSelectableWifiInnerAuthenticationTypes();
    }

}
