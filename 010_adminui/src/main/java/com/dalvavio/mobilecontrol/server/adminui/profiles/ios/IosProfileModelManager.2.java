package com.dalvavio.mobilecontrol.server.adminui.profiles.ios;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Apn;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.AppLock;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.CalDAV;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.CardDAV;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Cellular;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.EasAccount;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.ExtendedConfiguration;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.IMAP;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.IosProfileConfigType;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.ManagedDomains;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.NetworkUsageRules;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.PasswordPolicy;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.PerAppVpn;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Pkcs12Certificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.ProfileGlobalProxy;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Restrictions;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.RootCertificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Scep;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.SingleSignOn;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Vpn;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.WebContentFilter;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Webclip;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Wifi;
import java.io.Serializable;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Named;

/**
 * View-scoped backing bean for adding and editing the payloads of one iOS profile. It is
 * Serializable because view-scoped beans can be stored with the view state between requests.
 */
@Named("iosProfileModelManager")
@ViewScoped
public class IosProfileModelManager extends IosProfileBaseBean implements Serializable {

    private MobileConfig mobileConfig;

    /**
     * The tmp fields hold the payload of a multi-instance type while it is shown on a page. For a
     * new payload it is a fresh object; for an edit it is the instance taken from mobileConfig.
     */
    private Wifi tmpWifi;
    private EasAccount tmpEasAccount;

    private PerAppVpn tmpPerAppVpn;
    private Vpn tmpVpn;
    private SingleSignOn tmpSingleSignOn;
    private String appLockType;

    private Webclip tmpWebclip;

    private Apn apn;
    private Cellular cellular;
    private WebContentFilter tmpWebcontentFilter;
    private String webcontentFilterType;
    private String globalProxy;

    private RootCertificate tmpRootCertificate;
    private Pkcs12Certificate tmpPkcs12Certificate;

    private CalDAV tmpCalDAV;
    private CardDAV tmpCardDAV;


    private IMAP tmpIMAP;

    /**
     * Starts a new payload of the type chosen in configOption and switches to its page with
     * default values.
     */
    public void onSelectConfig() {
        logger.debug("onSelectConfig()");

        // A null or empty selection only adds a warning; configType and currentPage stay as they
        // were.
        if (configOption == null || configOption.isEmpty()) {
            Utilities.addGlobalMessageToContext("general_no_configuration_selected", "general_no_configuration_selected", FacesMessage.SEVERITY_WARN);
        } else {
            // valueOf matches the enum constant name exactly and throws IllegalArgumentException
            // for any other string.
            configType = IosProfileConfigType.valueOf(configOption);

            // Marks the page as creating a new payload rather than editing a stored one.
            modifyPayload = false;
            // create the mobileconfig payload with standard values
            switch (configType) {
                case apn:
                    initApn();
                    // Single-instance types replace the payload on mobileConfig at once,
                    // discarding any existing one of that type.
                    mobileConfig.setApn(new Apn());
                    currentPage = "/content/profiles/ios/configs/apn.xhtml";
                    break;
                case appLock:
                    initAppLock();
                    mobileConfig.setAppLock(new AppLock());
                    // A new app lock starts with type "0".
                    appLockType = "0";
                    IosProfileUtils.setAppLockDefaultValues(mobileConfig.getAppLock());
                    currentPage = "/content/profiles/ios/configs/applock.xhtml";
                    break;
                case calDAV:
                    // Multi-instance types only build a detached object here; nothing is added to
                    // mobileConfig by this method.
                    tmpCalDAV = new CalDAV();
                    initCalDAVDefault();
                    currentPage = "/content/profiles/ios/configs/calDav.xhtml";
                    break;
                case cardDAV:
                    tmpCardDAV = new CardDAV();
                    initCardDAVDefault();
                    currentPage = "/content/profiles/ios/configs/cardDav.xhtml";
                    break;
                case cellular:
                    initCellular();
                    mobileConfig.setCellular(new Cellular());
                    currentPage = "/content/profiles/ios/configs/cellular.xhtml";
                    break;
                case easAccount:
                    tmpEasAccount = new EasAccount();
                    initEasDefault();
                    currentPage = "/content/profiles/ios/configs/eas.xhtml";
                    break;
                case extendedConfiguration:
                    mobileConfig.setExtendedConfiguration(new ExtendedConfiguration());
                    IosProfileUtils.setExtendedConfigDefaultValues(mobileConfig.getExtendedConfiguration());
                    currentPage = "/content/profiles/ios/configs/extendedconfig.xhtml";
                    break;
                case imap:
                    tmpIMAP = new IMAP();
                    initIMAPDefault();
                    currentPage = "/content/profiles/ios/configs/imap.xhtml";
                    break;
                case managedDomains:
                    // Unlike the apn and cellular cases, the managed domains payload is set before
                    // its init call runs.
                    mobileConfig.setManagedDomains(new ManagedDomains());
                    initManagedDomains();
                    currentPage = "/content/profiles/ios/configs/manageddomains.xhtml";
                    break;
                case networkUsageRules:
                    initNetworkUsageRules();
                    mobileConfig.setNetworkUsageRules(new NetworkUsageRules());
                    currentPage = "/content/profiles/ios/configs/networkUsageRules.xhtml";
                    break;
                case globalProxy:
                    initGlobalProxy();
                    mobileConfig.setProfileGlobalProxy(new ProfileGlobalProxy());
                    currentPage = "/content/profiles/ios/configs/globalproxy.xhtml";
                    break;
                case passwordPolicy:
                    initCode();
                    mobileConfig.setPasswordPolicy(new PasswordPolicy());
                    initDefaultValuesForPasscode();
                    currentPage = "/content/profiles/ios/configs/code.xhtml";
                    break;
                case perAppVpn:
                    tmpPerAppVpn = new PerAppVpn();
                    initPerAppVpn();
                    currentPage = "/content/profiles/ios/configs/perappvpn.xhtml";
                    break;
                case pkcs12Certificate:
                    tmpPkcs12Certificate = new Pkcs12Certificate();
                    initCertificateDefault();
                    currentPage = "/content/profiles/ios/configs/clientcert.xhtml";
                    break;
                case restrictions:
                    // The restrictions are created after initRestrictions and only then given
                    // their defaults, with true for a new payload.
                    initRestrictions();
                    mobileConfig.setRestrictions(new Restrictions());
                    IosProfileUtils.setRestrictionsDefaultValues(mobileConfig.getRestrictions(), true);
                    currentPage = "/content/profiles/ios/configs/restrictions.xhtml";
                    break;
                case rootCertificate:
                    tmpRootCertificate = new RootCertificate();
                    initCertificateDefault();
                    currentPage = "/content/profiles/ios/configs/rootcert.xhtml";
                    break;
                case scep:
                    initScep();
                    mobileConfig.setScep(new Scep());

                    // Placeholders for the SCEP proxy URL, CA challenge and device UDID
                    mobileConfig.getScep().setUrl("%_SCEPPROXYURL_%");
                    mobileConfig.getScep().setChallenge("%_CACHALLENGE_%");
                    mobileConfig.getScep().setSubject("CN=%_DEVPROP(UDID)_%");
                    currentPage = "/content/profiles/ios/configs/scep.xhtml";
                    break;
                case singleSignOn:
                    tmpSingleSignOn = new SingleSignOn();
                    initSingleSignOn();
                    currentPage = "/content/profiles/ios/configs/singlesignon.xhtml";
                    break;
                case vpn:
                    tmpVpn = new Vpn();
                    initVpn();
                    currentPage = "/content/profiles/ios/configs/vpn.xhtml";
                    break;
                case webClip:
                    tmpWebclip = new Webclip();
                    initWebclip();
                    currentPage = "/content/profiles/ios/configs/webclip.xhtml";
                    break;
                case webContentFilter:
                    // No payload object is created yet; the filter type is chosen on this page
                    // first.
                    currentPage = "/content/profiles/ios/configs/webcontentfiltertype.xhtml";
                    break;
                case wifi:
                    tmpWifi = new Wifi();
                    initWifiDefault();
                    currentPage = "/content/profiles/ios/configs/wifi.xhtml";
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens an existing payload for editing. The payload is identified by its PayloadType string
     * and, for multi-instance types, by its UUID from the request.
     */
    public void onShowConfig() {
        logger.debug("onShowConfig()");

        // Request parameters must be copied before any param read below; otherwise the reads see
        // the previous request's values.
        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());

        // Marks the page as editing an existing payload, unlike onSelectConfig, which sets this to
        // false.
        modifyPayload = true;

        String uuid = params.getAsStringParam("smc_param_objectId");
        editMode = params.getParamAsBoolean("smc_param_editMode");

        String tmpConfigType = params.getAsStringParam("smc_param_profileConfigType");

        // A String switch throws NullPointerException if the profileConfigType parameter is
        // absent. Any unlisted type falls to default and leaves currentPage unchanged.
        switch (tmpConfigType) {
            // Single-instance payload types are not looked up by UUID; their page works on the one
            // payload held by mobileConfig.
            case "com.apple.apn.managed":
                initApn();
                currentPage = "/content/profiles/ios/configs/apn.xhtml";
                break;
            case "com.apple.app.lock":
                initAppLock();
                currentPage = "/content/profiles/ios/configs/applock.xhtml";
                break;
            case "com.apple.caldav.account":
                for (CalDAV calDAV : mobileConfig.getCalDAVs()) {
                    // Only the first payload with a matching UUID is taken. If none matches, the
                    // tmp field and currentPage keep their previous values. A stored payload with
                    // a null UUID would throw here, while a null uuid parameter only fails to
                    // match.
                    if (calDAV.getPayloadUUID().equals(uuid)) {
                        tmpCalDAV = calDAV;
                        prepareCalDAVForEdit();
                        currentPage = "/content/profiles/ios/configs/calDav.xhtml";
                        // This break leaves only the for loop; the outer break then leaves the
                        // switch.
                        break;
                    }
                }
                break;
            case "com.apple.carddav.account":
                for (CardDAV cardDAV : mobileConfig.getCardDAVs()) {
                    if (cardDAV.getPayloadUUID().equals(uuid)) {
                        tmpCardDAV = cardDAV;
                        prepareCardDAVForEdit();
                        currentPage = "/content/profiles/ios/configs/cardDav.xhtml";
                        break;
                    }
                }
                break;
            case "com.apple.cellular":
                initCellular();
                currentPage = "/content/profiles/ios/configs/cellular.xhtml";
                break;
            case "com.apple.eas.account":
                for (EasAccount eas : mobileConfig.getEasAccounts()) {
                    if (eas.getPayloadUUID().equals(uuid)) {
                        tmpEasAccount = eas;
                        initEasSelectables();
                        prepareEasAccountForEdit();
                        currentPage = "/content/profiles/ios/configs/eas.xhtml";
                        break;
                    }
                }
                break;
            // Only the page changes; the extended configuration already held by mobileConfig is
            // shown as stored.
            case "com.dalvavio.extendedconfig":
                currentPage = "/content/profiles/ios/configs/extendedconfig.xhtml";
                break;
            case "com.apple.mail.managed":
                for (IMAP imap : mobileConfig.getIMAPs()) {
                    if (imap.getPayloadUUID().equals(uuid)) {
                        tmpIMAP = imap;
                        initIMAPSelectables();
                        prepareIMAPForEdit();
                        currentPage = "/content/profiles/ios/configs/imap.xhtml";
                        break;
                    }
                }
                break;
            case "com.apple.proxy.http.global":
                initGlobalProxy();
                currentPage = "/content/profiles/ios/configs/globalproxy.xhtml";
                break;
            case "com.apple.domains":
                initManagedDomains();
                currentPage = "/content/profiles/ios/configs/manageddomains.xhtml";
                break;
            case "com.apple.networkusagerules":
                initNetworkUsageRules();
                currentPage = "/content/profiles/ios/configs/networkUsageRules.xhtml";
                break;
            case "com.apple.mobiledevice.passwordpolicy":
                initCode();
                currentPage = "/content/profiles/ios/configs/code.xhtml";
                break;
            case "com.apple.vpn.managed.applayer":
                for (PerAppVpn perAppVpn : mobileConfig.getPerAppVpns()) {
                    // initPerAppVpn runs before tmpPerAppVpn points at the stored payload. The
                    // prepare step runs after, so it sees the selected payload. Keep this order in
                    // the SSO, VPN and web content filter cases too.
                    if (perAppVpn.getPayloadUUID().equals(uuid)) {
                        initPerAppVpn();
                        // The stored object itself is assigned, not a copy, so edits on the page
                        // change the payload inside mobileConfig directly.
                        tmpPerAppVpn = perAppVpn;
                        preparePerAppVpnForEdit();
                        currentPage = "/content/profiles/ios/configs/perappvpn.xhtml";
                        break;
                    }
                }
                break;
            case "com.apple.security.pkcs12":
                for (Pkcs12Certificate clientCert : mobileConfig.getPkcs12Certificates()) {
                    if (clientCert.getPayloadUUID().equals(uuid)) {
                        tmpPkcs12Certificate = clientCert;
                        prepareClientCertificateEdit();
                        currentPage = "/content/profiles/ios/configs/clientcert.xhtml";
                        break;
                    }
                }
                break;
            case "com.apple.applicationaccess":
                // Editing passes false where a new payload passes true, so the stored restrictions
                // get a different default treatment than fresh ones.
                IosProfileUtils.setRestrictionsDefaultValues(mobileConfig.getRestrictions(), false);
                initRestrictions();
                currentPage = "/content/profiles/ios/configs/restrictions.xhtml";
                break;
            case "com.apple.security.root":
                for (RootCertificate rootCert : mobileConfig.getRootCertificates()) {
                    if (rootCert.getPayloadUUID().equals(uuid)) {
                        tmpRootCertificate = rootCert;
                        prepareRootCertificateEdit();
                        currentPage = "/content/profiles/ios/configs/rootcert.xhtml";
                        break;
                    }
                }
                break;
            case "com.apple.security.scep":
                initScep();
                currentPage = "/content/profiles/ios/configs/scep.xhtml";
                break;
            case "com.apple.sso":
                for (SingleSignOn sso : mobileConfig.getSingleSignOns()) {
                    if (sso.getPayloadUUID().equals(uuid)) {
                        initSingleSignOn();
                        tmpSingleSignOn = sso;
                        prepareSingleSignOnForEdit();
                        currentPage = "/content/profiles/ios/configs/singlesignon.xhtml";
                        break;
                    }
                }
                break;
            case "com.apple.vpn.managed":
                for (Vpn vpn : mobileConfig.getVpns()) {
                    if (vpn.getPayloadUUID().equals(uuid)) {
                        initVpn();
                        tmpVpn = vpn;
                        prepareVpnForEdit();
                        currentPage = "/content/profiles/ios/configs/vpn.xhtml";
                        break;
                    }
                }
                break;
            case "com.apple.webClip.managed":
                for (Webclip webclip : mobileConfig.getWebclips()) {
                    if (webclip.getPayloadUUID().equals(uuid)) {
                        // Web clips have no prepare step; the stored object is edited as-is.
                        tmpWebclip = webclip;
                        currentPage = "/content/profiles/ios/configs/webclip.xhtml";
                        break;
                    }
                }
                break;
            case "com.apple.webcontent-filter":
                for (WebContentFilter filter : mobileConfig.getWebContentFilters()) {
                    if (filter.getPayloadUUID().equals(uuid)) {
                        initWebcontentFilter();
                        tmpWebcontentFilter = filter;
                        prepareWebcontentFilterEdit();
                        // Any value other than "blacklist" opens the whitelisted bookmarks page. A
                        // null filter type at this point would throw NullPointerException.
                        if (webcontentFilterType.equals("blacklist")) {
                            currentPage = "/content/profiles/ios/configs/webcontentfilterblacklist.xhtml";
                        } else {
                            currentPage = "/content/profiles/ios/configs/webcontentfilterwhitelistedbookmarks.xhtml";
                        }
                        break;
                    }
                }
                break;
            case "com.apple.wifi.managed":
                for (Wifi wifi : mobileConfig.getWifis()) {
                    if (wifi.getPayloadUUID().equals(uuid)) {
                        tmpWifi = wifi;
                        initWifiSelectables();
                        prepareWifiForEdit();
                        currentPage = "/content/profiles/ios/configs/wifi.xhtml";
                        break;
                    }
                }
                break;
            default:
                break;
        }
    }

}
