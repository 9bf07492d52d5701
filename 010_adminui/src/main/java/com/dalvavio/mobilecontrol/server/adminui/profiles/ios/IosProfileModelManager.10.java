package com.dalvavio.mobilecontrol.server.adminui.profiles.ios;

import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.CalDAV;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.CardDAV;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.EAPClientConfiguration;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.EasAccount;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.IMAP;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.PerAppVpn;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Pkcs12Certificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.RootCertificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.SingleSignOn;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Vpn;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.WebContentFilter;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Webclip;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Wifi;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Named;

/**
 * View-scoped JSF bean that backs the iOS profile editor. It holds the profile being edited and a
 * working copy of each payload type, and keeps that state for the life of one view. JSF view scope
 * requires the bean to be Serializable.
 */
@Named("iosProfileModelManager")
@ViewScoped
public class IosProfileModelManager extends IosProfileBaseBean implements Serializable {

	private MobileConfig mobileConfig;

    private Wifi tmpWifi;

    private boolean wifiTLS;
    private boolean wifiLEAP;
    private boolean wifiEAPFAST;
    private boolean wifiTTLS;
    private boolean wifiPEAP;
    private boolean wifiEAPSIM;

    private int wifiProxyServerPort;

    private SelectItem[] trustedCertificates;
    private String       trustedCertificateNames;

    private boolean showWifiPasscode;
    private boolean showWifiCompanySettings;


    // properties ActiveSync
    private EasAccount tmpEasAccount;

    private String easDomain;
    private String easUser;
    private boolean easDisableMailRecentsSyncing;
    private boolean easPreventMove;
    private List<SelectItem> profileRootCertificates;

    private boolean showProxyManually;
    private boolean showProxyAutomatic;

    //per-App VPN
    private PerAppVpn     tmpPerAppVpn;
    private Vpn           tmpVpn;

    // properties for VPN payload
    private String vpnDeviceAuthentication;
    private boolean vpnUseHybridAuthentication;
    private boolean vpnRequestKey;
    private boolean ipV4OverridePrimary;

    private String vpnProxy;
    private String vpnProxyServer;
    private String vpnProxyPort;
    private String vpnProxyUsername;
    private String vpnProxyPassword;
    private String vpnProxyServerURL;

    private String       vpnIdentifier;
    private List<VpnCustomSSLData> vpnCustomSSLData;
    private String vpnType;

    private boolean      perAppVpnOnDemandEnabled;

    // properties SingleSignOn
    private SingleSignOn tmpSingleSignOn;

    private List<String> singleSignOnAppIdentifiers;
    private List<String> singleSignOnUrlPrefixMatches;

    // properties Webclip
    private Webclip tmpWebclip;

    private WebContentFilter                tmpWebcontentFilter;
    private String                          webcontentFilterType;
    private List<WhiteListedBookmark>       webContentFilterWhiteListedBookmarkList;
    private String                          webContentFilterBlacklist;

    // properties for Certificates
    private String certificateName;
    private String certificatePassword;
    private String certificateContent;
    private String tmpCertificatePassword;

    private RootCertificate tmpRootCertificate;
    private Pkcs12Certificate tmpPkcs12Certificate;
    
 // CalDAV
    private CalDAV tmpCalDAV;
    private String calDAVProxyPort;
    
    // CardDAV
    private CardDAV tmpCardDAV;
    private String cardDAVProxyPort;
    
    // IMAP
    private IMAP tmpIMAP;
    private String imapIncomingProxyPort;
    private String imapOutgoingProxyPort;



    /**
     * Copies a stored per-App VPN payload into the form fields. tmpPerAppVpn must be set, and
     * vpnCustomSSLData must be non-null when the payload carries custom parameters.
     */
    private void preparePerAppVpnForEdit() {

        logger.debug("preparePerAppVpnForEdit()");

        if( tmpPerAppVpn.getIpV4OverridePrimary() != null ) {
            ipV4OverridePrimary = tmpPerAppVpn.getIpV4OverridePrimary() != 0;
        }

        if( tmpPerAppVpn.getProxiesHttpProxyUsername() != null ) {
            showProxyManually  = true;
            showProxyAutomatic = false;
            vpnProxy = "Manual";
            vpnProxyUsername = tmpPerAppVpn.getProxiesHttpProxyUsername();
        }

        if( tmpPerAppVpn.getProxiesHttpProxyPassword() != null ) {
            showProxyManually  = true;
            showProxyAutomatic = false;
            vpnProxy = "Manual";
            vpnProxyPassword = tmpPerAppVpn.getProxiesHttpProxyPassword();
        }

        if( tmpPerAppVpn.getProxiesHttpProxy() != null ) {
            showProxyManually  = true;
            showProxyAutomatic = false;
            vpnProxy = "Manual";
            vpnProxy = tmpPerAppVpn.getProxiesHttpProxy().toString();
        }

        if( tmpPerAppVpn.getProxiesHttpPort() != null ) {
            showProxyManually  = true;
            showProxyAutomatic = false;
            vpnProxy = "Manual";
            // A stored port of -1 means no port, and the form shows an empty field.
            if( Integer.valueOf(-1).equals( tmpPerAppVpn.getProxiesHttpPort() ) ) {
                vpnProxyPort = null;
            } else {
                vpnProxyPort = tmpPerAppVpn.getProxiesHttpPort().toString();
            }
        }

        if( tmpPerAppVpn.getProxiesHttpsProxy() != null ) {
            showProxyManually  = true;
            showProxyAutomatic = false;
            vpnProxy = "Manual";
            vpnProxyServer = tmpPerAppVpn.getProxiesHttpsProxy();
        }

        // This runs after the manual proxy checks, so an enable flag of 1 overrides them and the
        // form shows Auto. The auto-config URL is copied whenever the flag is present, even when
        // it is not 1.
        if( tmpPerAppVpn.getProxiesProxyAutoConfigEnable() != null ) {
            if( tmpPerAppVpn.getProxiesProxyAutoConfigEnable() == 1 ) {
                showProxyManually  = false;
                showProxyAutomatic = true;
                vpnProxy = "Auto";
            }
            vpnProxyServerURL = tmpPerAppVpn.getProxiesProxyAutoConfigURLString();
        }
        //IPSec
        if( "IPSec".equals(tmpPerAppVpn.getVpnType()) ) {
            this.vpnType = "IPSec";
            if( tmpPerAppVpn.getIpSecRemoteAddress() != null )
                tmpPerAppVpn.setVpnRemoteAddress(tmpPerAppVpn.getIpSecRemoteAddress());
            
            if( tmpPerAppVpn.getIpSecXAuthName() != null )
                tmpPerAppVpn.setVpnAuthName(tmpPerAppVpn.getIpSecXAuthName());
            
            // "1" means certificate authentication. Any other method, including null, gives "0".
            if( "Certificate".equals(tmpPerAppVpn.getIpSecAuthenticationMethod()) )
                vpnDeviceAuthentication = "1";
            else
                vpnDeviceAuthentication = "0";

            // The "[hybrid]" marker sets the checkbox, and every occurrence is removed so the
            // identifier field shows the plain text.
            if( tmpPerAppVpn.getIpSecLocalIdentifier() != null &&
                tmpPerAppVpn.getIpSecLocalIdentifier().contains( "[hybrid]") ) {
                vpnUseHybridAuthentication = true;
                tmpPerAppVpn.setIpSecLocalIdentifier(
                        tmpPerAppVpn.getIpSecLocalIdentifier().replace("[hybrid]", "") );
            }
            // Only the exact value "Prompt" sets the flag. Nothing in this method resets it to
            // false.
            if( tmpPerAppVpn.getIpSecXAuthPasswordEncryption() != null &&
                tmpPerAppVpn.getIpSecXAuthPasswordEncryption().equals("Prompt") )
                vpnRequestKey = true;

            if( tmpPerAppVpn.getIpSecSharedSecret() != null )
                ;

        } else if( tmpPerAppVpn.getVpnSubType() != null ) {

            if( tmpPerAppVpn.getVpnOnDemandEnabled() != null )
                perAppVpnOnDemandEnabled = tmpPerAppVpn.getVpnOnDemandEnabled() != 0;

            // The three plug-in subtypes are recognised only when the payload description matches
            // this exact text. Any other description leaves vpnType as it was.
            if( tmpPerAppVpn.getVpnSubType().equals( "com.cisco.anyconnect.applevpn.plugin" ) &&
                "Configures Per-App VPN settings, including authentication.".equals( tmpPerAppVpn.getPayloadDescription() ) ) {
                this.vpnType = "com.cisco.anyconnect.applevpn.plugin";

                // Normalises the authentication method. Only "Password" is kept; anything else,
                // including null, becomes "Certificate".
                if( tmpPerAppVpn.getVpnAuthenticationMethod() != null &&
                    "Password".equals(tmpPerAppVpn.getVpnAuthenticationMethod()) )
                    tmpPerAppVpn.setVpnAuthenticationMethod("Password");            
                else 
                    tmpPerAppVpn.setVpnAuthenticationMethod("Certificate");
                
            } else if( tmpPerAppVpn.getVpnSubType().equals( "com.f5.F5-Edge-Client.vpnplugin" ) &&
                    "Configures Per-App VPN settings, including authentication.".equals( tmpPerAppVpn.getPayloadDescription() ) ) {
                    this.vpnType = "com.f5.F5-Edge-Client.vpnplugin";

                    if( tmpPerAppVpn.getVpnAuthenticationMethod() != null &&
                        "Password".equals(tmpPerAppVpn.getVpnAuthenticationMethod()) )
                        tmpPerAppVpn.setVpnAuthenticationMethod("Password");            
                    else 
                        tmpPerAppVpn.setVpnAuthenticationMethod("Certificate");
                    
            } else if( tmpPerAppVpn.getVpnSubType().equals( "com.checkpoint.CheckPoint-VPN.vpnplugin" ) &&
                    "Configures Per-App VPN settings, including authentication.".equals( tmpPerAppVpn.getPayloadDescription() ) ) {
                    this.vpnType = "com.checkpoint.CheckPoint-VPN.vpnplugin";

                    if( tmpPerAppVpn.getVpnAuthenticationMethod() != null &&
                        "Password".equals(tmpPerAppVpn.getVpnAuthenticationMethod()) )
                        tmpPerAppVpn.setVpnAuthenticationMethod("Password");            
                    else 
                        tmpPerAppVpn.setVpnAuthenticationMethod("Certificate");
                    
            } else if( "Configures Per-App VPN settings (custom SSL), including authentication.".equals( tmpPerAppVpn.getPayloadDescription() ) ) {
                this.vpnType = "vpn_custom_ssl";

                if( tmpPerAppVpn.getVpnAuthenticationMethod() != null &&
                    "Password".equals(tmpPerAppVpn.getVpnAuthenticationMethod()) )
                    tmpPerAppVpn.setVpnAuthenticationMethod("Password");            
                else 
                    tmpPerAppVpn.setVpnAuthenticationMethod("Certificate");

                if( tmpPerAppVpn.getVpnSubType() != null )
                    this.vpnIdentifier = tmpPerAppVpn.getVpnSubType();

                // Each vendor parameter becomes one key/value row, appended to the existing list
                // and then sorted by natural order. A value that is not a String throws
                // ClassCastException.
                if( tmpPerAppVpn.getVendorConfigCustomParams() != null ) {
                    for( String key : tmpPerAppVpn.getVendorConfigCustomParams().keySet() ) {
                        VpnCustomSSLData vpnCustomSSLData = new VpnCustomSSLData();

                        vpnCustomSSLData.setKey( key );
                        vpnCustomSSLData.setValue( (String) tmpPerAppVpn.getVendorConfigCustomParams().get( key ) );

                        this.vpnCustomSSLData.add( vpnCustomSSLData );
                    }

                    Collections.sort( this.vpnCustomSSLData );
                }
            }
        }

        // Joins the domains one per line, each with a trailing newline. For example,
        // ["a.com","b.com"] becomes "a.com\nb.com\n". An empty array gives "".
        if( tmpPerAppVpn.getSafariDomains() != null ) {
          
            StringBuilder builder = new StringBuilder();
            for ( String safariDomain : tmpPerAppVpn.getSafariDomains()) {
                
                builder.append(safariDomain + "\n");
                
            }
            setPerAppVpnSafariDomains(builder.toString());

        }
    }

    private void prepareEasAccountForEdit() {

        if( tmpEasAccount.getUserName() != null && tmpEasAccount.getUserName().contains( "\\" ) ) {
            int pos = tmpEasAccount.getUserName().indexOf( "\\" );
            easDomain = tmpEasAccount.getUserName().substring( 0, pos );
            easUser = tmpEasAccount.getUserName().substring( ++pos );
        } else {
            easUser = tmpEasAccount.getUserName();
        }

        // The form checkboxes hold the inverse of the stored flags.
        easDisableMailRecentsSyncing = ! tmpEasAccount.getDisableMailRecentsSyncing();
        easPreventMove = ! tmpEasAccount.getPreventMove();

    }
    
    /**
     * The port is reset first so a value from a previously edited payload cannot remain when this
     * one has none.
     */
    private void prepareCalDAVForEdit() {
        
        this.calDAVProxyPort = null;
        if ( this.tmpCalDAV.getPort() != null ) {
            this.calDAVProxyPort = String.valueOf( this.tmpCalDAV.getPort() );
        }
        
    }
    
    private void prepareCardDAVForEdit() {
    	
        this.cardDAVProxyPort = null;
        if( this.tmpCardDAV.getPort() != null  ) {
            this.cardDAVProxyPort = String.valueOf( this.tmpCardDAV.getPort() );
        }
    }
    
    private void prepareIMAPForEdit() {
    	
        this.imapIncomingProxyPort = null;
        this.imapOutgoingProxyPort = null;
        if( this.tmpIMAP.getIncomingMailServerPortNumber() != null ) {
            this.imapIncomingProxyPort =
                    String.valueOf( this.tmpIMAP.getIncomingMailServerPortNumber() );
        }
        if( this.tmpIMAP.getOutgoingMailServerPortNumber() != null ) {
            this.imapOutgoingProxyPort =
                    String.valueOf( this.tmpIMAP.getOutgoingMailServerPortNumber() );
        }
        // The flags are inverted on the payload itself, not on a form field, so calling this twice
        // restores the stored values.
        if( this.tmpIMAP.getPreventMove() != null ) {
            this.tmpIMAP.setPreventMove( ! this.tmpIMAP.getPreventMove() );
        }
        if( this.tmpIMAP.getDisableMailRecentsSyncing() != null ) {
            this.tmpIMAP.setDisableMailRecentsSyncing(
                    ! this.tmpIMAP.getDisableMailRecentsSyncing() );
        }
    }

    private void prepareWifiForEdit() {

        this.showProxyManually  = false;
        this.showProxyAutomatic = false;

        // tmpWifi and its proxy type must be non-null. The proxy port is read only for manual
        // proxies.
        if( this.tmpWifi.getProxyType().equals( "Manual" ) ) { 

            this.showProxyManually = true;
            this.wifiProxyServerPort = this.tmpWifi.getProxyServerPort();

        } else if( this.tmpWifi.getProxyType().equals( "Auto" ) ) {

            this.showProxyAutomatic = true;

        }

        if( this.tmpWifi.getEapClientConfiguration() != null ) {

            // An EAP configuration marks an enterprise network, so the "company_" prefix is added,
            // e.g. "WPA" becomes "company_WPA". The startsWith check prevents
            // "company_company_WPA". The visibility block below relies on this prefix.
            if( ! this.tmpWifi.getEncryptionType().startsWith( "company_" ) ) {
                this.tmpWifi.setEncryptionType( "company_" + this.tmpWifi.getEncryptionType() );
            }

            // Missing accept types are treated as an empty list, so every EAP checkbox becomes
            // false.
            List<Integer> acceptEapList = null;
            if( this.tmpWifi.getEapClientConfiguration().getAcceptEAPTypes() != null ) {
                acceptEapList = Arrays.asList( this.tmpWifi.getEapClientConfiguration().getAcceptEAPTypes() );
            } else {
                acceptEapList = new ArrayList<Integer>();
            }

            this.wifiTLS     =
                    acceptEapList.contains( EAPClientConfiguration.VALUE_EAPACCEPTTYPES_TLS );
            this.wifiLEAP    =
                    acceptEapList.contains( EAPClientConfiguration.VALUE_EAPACCEPTTYPES_LEAP );
            this.wifiEAPFAST =
                    acceptEapList.contains( EAPClientConfiguration.VALUE_EAPACCEPTTYPES_EAPFAST );
            this.wifiTTLS    =
                    acceptEapList.contains( EAPClientConfiguration.VALUE_EAPACCEPTTYPES_TTLS );
            this.wifiPEAP    =
                    acceptEapList.contains( EAPClientConfiguration.VALUE_EAPACCEPTTYPES_PEAP );
            this.wifiEAPSIM  =
                    acceptEapList.contains( EAPClientConfiguration.VALUE_EAPACCEPTTYPES_EAPSIM );

            // Keeps the profile root certificates whose value equals one of the anchor UUIDs, in
            // profileRootCertificates order. UUIDs with no match are dropped. The break stops a
            // duplicate UUID from adding the same certificate twice. With no anchors,
            // trustedCertificates keeps its earlier value.
            if( this.tmpWifi.getEapClientConfiguration().getPayloadCertificateAnchorUUIDs() != null &&
                this.tmpWifi.getEapClientConfiguration().getPayloadCertificateAnchorUUIDs().length > 0  ) {

                List<SelectItem> tmpCertList = new ArrayList<SelectItem>();

                for( SelectItem cert : profileRootCertificates ) {

                    for( String uuid : this.tmpWifi.getEapClientConfiguration().getPayloadCertificateAnchorUUIDs() ) {

                        if( uuid.equals( cert.getValue() ) ) {
                            tmpCertList.add( cert );
                            break;
                        }
                    }
                }
                this.trustedCertificates = 
                        tmpCertList.toArray( new SelectItem[tmpCertList.size()] );

            }

            // Server names go one per line, each followed by a newline, matching the text area
            // format.
            if( this.tmpWifi.getEapClientConfiguration().getTlsTrustedServerNames() != null &&
                this.tmpWifi.getEapClientConfiguration().getTlsTrustedServerNames().length > 0 ) {

                StringBuilder builder = new StringBuilder();
                for (String trustedName: this.tmpWifi.getEapClientConfiguration().getTlsTrustedServerNames()) {
                    builder.append(trustedName + "\n");
                }
                
                this.trustedCertificateNames = builder.toString();
            }

        }

        // Any other encryption type shows neither the passcode nor the enterprise settings.
        this.showWifiPasscode        = false;
        this.showWifiCompanySettings = false;
        if (this.tmpWifi.getEncryptionType().equals("WEP")
                || this.tmpWifi.getEncryptionType().equals("WPA")
                || this.tmpWifi.getEncryptionType().equals("Any")) {

            this.showWifiPasscode = true;

        } else if (this.tmpWifi.getEncryptionType().equals("company_WEP")
                || this.tmpWifi.getEncryptionType().equals("company_WPA")
                || this.tmpWifi.getEncryptionType().equals("company_Any")) {

            this.showWifiCompanySettings = true;

        }
    }

    /**
     * New lists are built on every call, so entries from a previously edited payload never carry
     * over.
     */
    public void prepareSingleSignOnForEdit() {

        this.singleSignOnAppIdentifiers     = new ArrayList<String>();
        this.singleSignOnUrlPrefixMatches   = new ArrayList<String>();

        if( this.tmpSingleSignOn.getUrlPrefixMatches() != null ) {
            for( String urlPrefix : this.tmpSingleSignOn.getUrlPrefixMatches() ) {
                this.singleSignOnUrlPrefixMatches.add( urlPrefix );
            }
        }

        if( this.tmpSingleSignOn.getAppIdentifierMatches() != null ) {
            for( String appIdentifier : this.tmpSingleSignOn.getAppIdentifierMatches() ) {
                this.singleSignOnAppIdentifiers.add( appIdentifier );
            }
        }
    }

    /**
     * If both lists are present, the blacklist wins. If neither is present, the filter type keeps
     * its earlier value.
     */
    public void prepareWebcontentFilterEdit() {

        if( this.tmpWebcontentFilter.getBlacklistedURLs() != null ) {
            this.webcontentFilterType = "blacklist";

            StringBuilder builder = new StringBuilder();
            for (String blackListedUrl: this.tmpWebcontentFilter.getBlacklistedURLs())
            {
                builder.append( blackListedUrl + "\n" );
            }
            this.webContentFilterBlacklist = builder.toString();

        } else if( this.tmpWebcontentFilter.getWhitelistedBooksmarkList() != null ) {
            this.webcontentFilterType = "whitelistedbookmarks";
            this.webContentFilterWhiteListedBookmarkList = new ArrayList<WhiteListedBookmark>();
            // Each bookmark entry must hold at least three elements, or indexing throws
            // ArrayIndexOutOfBoundsException.
            for( String[] bookmark : this.tmpWebcontentFilter.getWhitelistedBooksmarkList() ) {
                this.webContentFilterWhiteListedBookmarkList.add(
                        new WhiteListedBookmark( bookmark[0], bookmark[1], bookmark[2]) );
            }
        }
    }

    /**
     * A root certificate has no password, so the field is cleared to keep a client certificate's
     * password from lingering.
     */
    private void prepareRootCertificateEdit() {

        if( this.tmpRootCertificate != null ) {
            this.certificateContent  = this.tmpRootCertificate.getPayloadContent();
            this.certificateName     = this.tmpRootCertificate.getPayloadCertificateFileName();
            this.certificatePassword = null;
        }
    }

    private void prepareClientCertificateEdit() {

        if( this.tmpPkcs12Certificate != null ) {
            this.certificateContent = this.tmpPkcs12Certificate.getPayloadContent();
            this.certificateName    = this.tmpPkcs12Certificate.getPayloadCertificateFileName();
            this.certificatePassword = this.tmpPkcs12Certificate.getPassword();
        }
    }

    /**
     * Discards every working payload copy. It returns to the profile view when an existing payload
     * was being modified, and otherwise to the general configuration page.
     */
    public void onCancelConfig() {

        logger.debug("onCancelConfig()");

        this.tmpCertificatePassword = null;

        this.tmpEasAccount       = null;
        this.tmpPerAppVpn = null;
        this.tmpPkcs12Certificate = null;
        this.tmpRootCertificate = null;
        this.tmpSingleSignOn     = null;
        this.tmpVpn = null;
        this.tmpWebclip          = null;
        this.tmpWebcontentFilter = null;
        this.tmpWifi             = null;
        this.tmpCalDAV = null;
        this.tmpCardDAV = null;
        this.tmpIMAP = null;

        if( modifyPayload ) {
            currentPage = "/content/profiles/ios/showProfile.xhtml";
        } else {
            currentPage = "/content/profiles/ios/configs/generalConfig.xhtml";
        }

    }

        

    /**
     * webcontentFilterType must be non-null. The new filter is added to the profile straight away,
     * before any fields are filled in, and it is added even when the type matches neither page.
     */
    public void onSelectWebcontentFilterTypeConfig() {

        logger.debug("onSelectWebcontentFilterTypeConfig()");

        if( this.webcontentFilterType.equals( "blacklist" ) ) {
            currentPage = "/content/profiles/ios/configs/webcontentfilterblacklist.xhtml";
        } else if ( this.webcontentFilterType.equals( "whitelistedbookmarks" ) ) {
            currentPage = "/content/profiles/ios/configs/webcontentfilterwhitelistedbookmarks.xhtml";
        }

        this.tmpWebcontentFilter = new WebContentFilter();

        initWebcontentFilter();

        this.mobileConfig.addWebContentFilter( this.tmpWebcontentFilter );
    }

    public void onCancelSelectWebcontentFilterTypeConfig() {

        logger.debug( "onCancelSelectWebcontentFilterTypeConfig()" );

        currentPage = "/content/profiles/ios/configs/generalConfig.xhtml";
    }

    /**
     * A newly added restrictions payload is removed on cancel. An existing one that was being
     * modified is left in place.
     */
    public void onCancelRestrictions() {

        logger.debug( "onCancelRestrictions()" );

        if( modifyPayload ) {
            currentPage = "/content/profiles/ios/showProfile.xhtml";
        } else {
            currentPage = "/content/profiles/ios/configs/generalConfig.xhtml";
            this.mobileConfig.setRestrictions( null );
        }
    }

    public void onCancelManagedDomains() {

        logger.debug( "onCancelManagedDomains()" );

        if( modifyPayload ) {
            currentPage = "/content/profiles/ios/showProfile.xhtml";
        } else {
            currentPage = "/content/profiles/ios/configs/generalConfig.xhtml";
            this.mobileConfig.setManagedDomains( null );
        }
    }

    public void onCancelExtendedConfig() {
        logger.debug( "onCancelExtendedConfig()" );

        if( modifyPayload ) {
            currentPage = "/content/profiles/ios/showProfile.xhtml";
        } else {
            currentPage = "/content/profiles/ios/configs/generalConfig.xhtml";
            this.mobileConfig.setExtendedConfiguration( null );
        }
    }




}
