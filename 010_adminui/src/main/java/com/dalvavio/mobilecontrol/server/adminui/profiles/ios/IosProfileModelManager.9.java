package com.dalvavio.mobilecontrol.server.adminui.profiles.ios;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.ApplicationRules;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.SingleSignOn;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Vpn;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.WebContentFilter;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Webclip;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Wifi;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Named;

/**
 * Class as a control layer between jsf pages of a profile and the profile's
 * properties.
 * 
 * <ul>
 * <li>all primitive form object values are temporarily stored by view scoped
 * form objects</li>
 * <li>provides the specific business logic</li>
 * </ul>
 */
@Named("iosProfileModelManager")
@ViewScoped
public class IosProfileModelManager extends IosProfileBaseBean implements Serializable {


    private MobileConfig mobileConfig;

    // Form representation of Wifi-Settings
    private Wifi            tmpWifi;

    // Form representation of Wifi-Settings
    private String trustedCertificateNames;
    private boolean showWifiCompanySettings;

    // Initialisation of Restrictions Selectables
    private List<SelectItem> selectableSafariCookies;

    // components of the global Proxy
    private boolean        showProxyManually;
    private boolean        showProxyAutomatic;

    // Form representation of VPN-Settings
    private Vpn             tmpVpn;

    // components of the vpn Form to handle device authentication
    private String         vpnDeviceAuthentication;
    private boolean        vpnUseHybridAuthentication;
    private boolean        vpnRequestKey;
    private boolean        ipV4OverridePrimary;

    // components of the vpn Form to handle proxy settings
    private String         vpnProxy;
    private String         vpnProxyServer;
    private String         vpnProxyPort;
    private String         vpnProxyUsername;
    private String         vpnProxyPassword;
    private String         vpnProxyServerURL;

    private String         vpnIdentifier;
    private List<VpnCustomSSLData> vpnCustomSSLData;

    // components of the vpn Form to handle vpn authentication 
    private String         vpnType;

    // Form representation of Single Sign On Settings
    private SingleSignOn    tmpSingleSignOn;

    private List<String>    singleSignOnAppIdentifiers;
    private List<String>    singleSignOnUrlPrefixMatches;
    private String          singleSignOnUrlPrefix;

    private String          singleSignOnType;
    private String          singleSignOnAppIdentifier;
    private List<SelectItem>            selectableSingleSignOnTypes;

    // Initialisation of App Lock Settings Selectables
    private List<SelectItem>            selectableAppLockTypes;
    private String          appLockType;
    private String          appLockIdentifier;

    // Form representation if Webclips
    private Webclip         tmpWebclip;

    // APN Form
    private String          apnProxyPort;

    // Cellular Form
    private String          cellularProxyPort;

    // Web content filter Form
    private WebContentFilter    tmpWebcontentFilter;
    private List<WhiteListedBookmark>   webContentFilterWhiteListedBookmarkList;
    private String          webContentFilterBlacklist;

    // components of the global Proxy Form
    private String globalProxy;
    private String globalProxyPort;

    // SCEP parameters
    private String                      scepAlternativeSubjectType;
    private List<SelectItem>            selectableScepAlternativeSubjectType;
    private boolean                     scepAlternativeSubjectTypeNone;
    private String                      scepRetries;
    private String                      scepRetryDelay;
    private String                      scepAlternativeSubjectValue;
    private String                      scepAlternativeSubjectNtUserName;
    private boolean                     scepUseDigitalSignature; //Use for signature
    private boolean                     scepUseForKeyEncryption; //Use for encryption
    private String                      scepKeySize;

    // Managed Domains
    private String          managedDomainsEmailList;
    private String          managedDomainsWebList;

    // Restrictions
    private Boolean initializedRestrictions = Boolean.valueOf(false);
    
    private String          selectedTypeForBlackOrWhiteList;
    private List<SelectItem>            selectableTypeForBlackOrWhiteList;
    
    private Long							restrictionsWhiteOrBlackListAppReputationSelected;
    private AppReputation					restrictionsWhiteOrBlackListAppReputation;


    private List<ApplicationRulesContainer> applicationRulesContainer;
    private boolean networkUsageRulesForAllAppsAllowCellular;
    private boolean networkUsageRulesForAllAppsAllowRoamingCellularData;


    /**
     * initialize data for wifi
     */
    private void initWifiDefault()
    {

        initWifiSelectables();

        if (tmpWifi != null)
        {
            // These resets happen only when a Wi-Fi form object exists. They also clear the proxy
            // flags and vpnProxy that the VPN and global proxy forms use.
            showProxyAutomatic = false;
            showProxyManually = false;
            vpnProxy = "None";
            showWifiCompanySettings = false;
            trustedCertificateNames = "";
        }
    }

    /**
     * initialize data for restrictions
     */
    private void initRestrictions()
    {
        selectableSafariCookies         = IosProfileUtils.getSelectableSafariCookies();
        selectableTypeForBlackOrWhiteList = IosProfileUtils.getSelectableTypeForBlackOrWhiteList();
        // The whitelist is the default when the restrictions name neither list.
        selectedTypeForBlackOrWhiteList = "restrictionsWhiteList";
        
        restrictionsWhiteOrBlackListAppReputation = null;
        restrictionsWhiteOrBlackListAppReputationSelected = null;
        
        // The stored app reputation is loaded only when the profile has the property. The selected
        // id stays null if nothing is loaded.
        if (profile.getPropertyValue("AppReputationIdIosRestrictionsBlackWhiteList") != null){
        	restrictionsWhiteOrBlackListAppReputation = loadAppReputation("AppReputationIdIosRestrictionsBlackWhiteList");
        }
        	
        if (restrictionsWhiteOrBlackListAppReputation != null){
        	restrictionsWhiteOrBlackListAppReputationSelected = restrictionsWhiteOrBlackListAppReputation.getAppReputationId();
        }

        if ((mobileConfig.getRestrictions() != null) && (mobileConfig.getRestrictions().getWhitelistedAppBundleIDs() != null)){
        	selectedTypeForBlackOrWhiteList = "restrictionsWhiteList";
        }
        
        // This check runs after the whitelist check, so the blacklist is selected when a
        // restriction payload has both lists.
        if ((mobileConfig.getRestrictions() != null) && (mobileConfig.getRestrictions().getBlacklistedAppBundleIDs() != null)){
        	selectedTypeForBlackOrWhiteList = "restrictionsBlackList";
        }

        // invert the popup and managed/unmanaged options once, as the GUI checkboxes show them inverted
        if ((mobileConfig.getRestrictions() != null) && (!initializedRestrictions.booleanValue()))
        {
            mobileConfig.getRestrictions().setSafariAllowPopups(!mobileConfig.getRestrictions().getSafariAllowPopups());
            mobileConfig.getRestrictions().setAllowOpenFromManagedToUnManaged(!mobileConfig.getRestrictions().getAllowOpenFromManagedToUnManaged());
            mobileConfig.getRestrictions().setAllowOpenFromUnManagedToManaged(!mobileConfig.getRestrictions().getAllowOpenFromUnManagedToManaged());
            // The flag makes the inversion happen once per bean; a second call to initRestrictions
            // would otherwise flip the three values back.
            initializedRestrictions = Boolean.valueOf(true);
        }
    }

    /**
     * initialize data for network usage rules
     */
    private void initNetworkUsageRules()
    {
        applicationRulesContainer = new ArrayList<ApplicationRulesContainer>();
        if (mobileConfig.getNetworkUsageRules() != null) {
            // Rule 0 holds the all-apps cellular flags, so the rules list must not be empty when
            // the network usage rules exist.
            networkUsageRulesForAllAppsAllowCellular = ((ApplicationRules) mobileConfig.getNetworkUsageRules().getApplicationRules().get(0)).getAllowCellularData();
            networkUsageRulesForAllAppsAllowRoamingCellularData = ((ApplicationRules) mobileConfig.getNetworkUsageRules().getApplicationRules().get(0)).getAllowRoamingCellularData();

            if (profile.getPropertyValue("AppReputationIdIosNetworkUsageRules") != null) {
            	String indexToAppGroupIds = profile.getPropertyValue("AppReputationIdIosNetworkUsageRules");

            	String[] arrayOfIndexToAppGroupIds = indexToAppGroupIds.split(";");
            	// Index i of the semicolon-separated property is paired with application rule i,
            	// so the loop starts at 1 to skip rule 0 and the first split entry together. For
            	// "x;12;34", rule 1 gets reputation 12 and rule 2 gets reputation 34. Each entry
            	// from index 1 must parse as a Long, and there must be at least as many rules as
            	// entries.
            	for (int i=1; i<arrayOfIndexToAppGroupIds.length; i++){
            		AppReputation tmpAppRep = loadAppReputation(Long.valueOf(arrayOfIndexToAppGroupIds[i]));
                    ApplicationRulesContainer tmoAppRulesContainer = new ApplicationRulesContainer(((ApplicationRules) mobileConfig.getNetworkUsageRules().getApplicationRules().get(i)).getAllowCellularData(),
                                                                                                   ((ApplicationRules) mobileConfig.getNetworkUsageRules().getApplicationRules().get(i)).getAllowRoamingCellularData(),
                                                                                                   tmpAppRep.getName(),
                                                                                                   tmpAppRep.getAppReputationId());
                    applicationRulesContainer.add(tmoAppRulesContainer);
            	}
            }
        }
    }

    /**
     * initialize data for managed domains
     */
    private void initManagedDomains()
    {
        // init bean fields
        managedDomainsEmailList = null;
        managedDomainsWebList = null;

        // Without managed domains, both text fields stay null.
        if (mobileConfig.getManagedDomains() != null)
        {
            if (mobileConfig.getManagedDomains().getEmailDomains() != null)
            {
                StringBuilder builder = new StringBuilder();
                for (String entry : mobileConfig.getManagedDomains().getEmailDomains())
                {
                    // Every entry, the last one included, is followed by a newline. ["a.com",
                    // "b.com"] becomes "a.com\nb.com\n", and an empty list gives "" instead of
                    // null.
                    builder.append(entry+"\n");
                }
                managedDomainsEmailList = builder.toString();
            }
            if (mobileConfig.getManagedDomains().getWebDomains() != null)
            {
                StringBuilder builder = new StringBuilder();
                for (String entry : mobileConfig.getManagedDomains().getWebDomains())
                {
                    builder.append(entry+"\n");
                }
                managedDomainsWebList = builder.toString();
            }

        }
    }

    /**
     * initialize data for single sign on
     */
    private void initSingleSignOn()
    {

        selectableSingleSignOnTypes = IosProfileUtils.getSelectableSingleSignOnTypes();

        if (tmpSingleSignOn != null)
        {
            // The single sign-on form fields are reset only when a form object exists; otherwise
            // the earlier values stay.
            singleSignOnType = "0";
            singleSignOnAppIdentifier = null;
            singleSignOnAppIdentifiers = new ArrayList<String>();

            singleSignOnUrlPrefix = null;
            singleSignOnUrlPrefixMatches = new ArrayList<String>();
        }
    }

    /**
     * initialize data for app lock
     */
    private void initAppLock()
    {
        selectableAppLockTypes = IosProfileUtils.getSelectableAppLockTypes();

        appLockIdentifier = null;
        if (mobileConfig.getAppLock() != null)
        {
            appLockIdentifier = mobileConfig.getAppLock().getIdentifier();
            // appLockType is set only when an app lock payload exists. Otherwise it keeps its
            // previous value, while the identifier is cleared.
            appLockType = "0";
        }
    }

    /**
     * initialize data for webclip
     */
    private void initWebclip()
    {
        if (tmpWebclip != null)
        {
            // Every webclip opened in the form is marked removable, whatever value it had before.
            tmpWebclip.setIsRemovable(true);
        }
    }

    /**
     * initialize data for apn
     */
    private void initApn()
    {
        // init bean fields
        if ((mobileConfig.getApn() != null) && (mobileConfig.getApn().getDefaultsDataApnsProxyPort() != null))
        {
            // When the APN payload or its port is absent, apnProxyPort keeps whatever value it
            // already had.
            apnProxyPort = mobileConfig.getApn().getDefaultsDataApnsProxyPort().toString();
        }
    }

    /**
     * initialize data for cellular
     */
    private void initCellular()
    {
        // init bean fields
        if ((mobileConfig.getCellular() != null) && (mobileConfig.getCellular().getProxyPort() != null))
        {
            // When the cellular payload or its port is absent, cellularProxyPort keeps its
            // previous value.
            cellularProxyPort = mobileConfig.getCellular().getProxyPort().toString();
        }
    }

    /**
     * initialize data for webcontent filter
     */
    private void initWebcontentFilter()
    {
        if (tmpWebcontentFilter != null)
        {
            // The blacklist text and bookmark list are reset only when a filter form object
            // exists.
            webContentFilterBlacklist = "";
            webContentFilterWhiteListedBookmarkList =  new ArrayList<WhiteListedBookmark>();
        }
    }

    /**
     * initialize data for globalProxy
     */
    private void initGlobalProxy()
    {
        // showProxyManually and showProxyAutomatic are shared with the Wi-Fi and VPN forms, so the
        // init method that runs last decides what those forms show.
        showProxyAutomatic = false;
        showProxyManually = true;
        globalProxy = "Manual";

        if (mobileConfig.getProfileGlobalProxy() != null) {
            if (mobileConfig.getProfileGlobalProxy().getProxyType() != null) {
                globalProxy = mobileConfig.getProfileGlobalProxy().getProxyType();
            }
            // A null proxy type keeps "Manual", which requires getServerPort() to be non-null
            // here. A type other than "Manual" or "Auto" keeps the defaults set above, so the
            // manual section stays visible.
            if (globalProxy.equals("Manual")) {
                showProxyManually = true;
                showProxyAutomatic = false;
                globalProxyPort = mobileConfig.getProfileGlobalProxy().getServerPort().toString();
            } else if (globalProxy.equals("Auto")) {
                showProxyManually = false;
                showProxyAutomatic = true;
            }
        }
    }
    
    /**
    * initialize data for SCEP
    */
    private void initScep()
    {
            selectableScepAlternativeSubjectType = IosProfileUtils.getSelectableScepAlternativeSubjectType();
    
            // set the default values
            setScepDefaultValues();
    
            if (mobileConfig.getScep() != null) {
    
                if (mobileConfig.getScep().getKeySize() !=null) {
                    scepKeySize = String.valueOf(mobileConfig.getScep().getKeySize());
                }
                
                if (mobileConfig.getScep().getRetries() != null) {
                    scepRetries = String.valueOf(mobileConfig.getScep().getRetries());
                }
    
                if (mobileConfig.getScep().getRetryDelay() != null) {
                    scepRetryDelay = String.valueOf(mobileConfig.getScep().getRetryDelay());
                }
    
                scepAlternativeSubjectType = "none";
                // Only one alternative subject value is shown. RFC 822 wins over DNS, and DNS wins
                // over URI; an empty string counts as absent. The NT principal name below is read
                // independently of this choice.
                if (mobileConfig.getScep().getSubjectAltNameRfc822Name() != null && 
                    !mobileConfig.getScep().getSubjectAltNameRfc822Name().isEmpty()) {
                    
                    scepAlternativeSubjectType = "rfc822";
                    scepAlternativeSubjectValue = mobileConfig.getScep().getSubjectAltNameRfc822Name();
                    
                } else if (mobileConfig.getScep().getSubjectAltNameDNSName() != null &&
                           !mobileConfig.getScep().getSubjectAltNameDNSName().isEmpty()) {
                    
                    scepAlternativeSubjectType = "dns";
                    scepAlternativeSubjectValue = mobileConfig.getScep().getSubjectAltNameDNSName();

                } else if (mobileConfig.getScep().getSubjectAltNameUniformResourceIdentifier() != null &&
                           !mobileConfig.getScep().getSubjectAltNameUniformResourceIdentifier().isEmpty()) {
                    
                    scepAlternativeSubjectType = "uri";
                    scepAlternativeSubjectValue = mobileConfig.getScep().getSubjectAltNameUniformResourceIdentifier();
                }
    
                // set checkbox for none
                scepAlternativeSubjectTypeNone = false;
                if (scepAlternativeSubjectType.equals("none")) {
                    scepAlternativeSubjectTypeNone = true;
                }
                
                if (mobileConfig.getScep().getSubjectAltNameNtPrincipalName() != null && !mobileConfig.getScep().getSubjectAltNameNtPrincipalName().isEmpty()) {
                    scepAlternativeSubjectNtUserName = mobileConfig.getScep().getSubjectAltNameNtPrincipalName();
                }

                // fill the checkboxes according to the flags
                scepUseForKeyEncryption = false;
                scepUseDigitalSignature = false;
                
                if (mobileConfig.getScep().getKeyUsage() != null) {
                    // The key usage values are flags: 1 is signature, 4 is encipherment, and 5 = 1
                    // | 4 sets both. Any other value leaves both checkboxes cleared.
                    if (mobileConfig.getScep().getKeyUsage().equals(1)) {
                        // digital signature
                        scepUseForKeyEncryption = false;
                        scepUseDigitalSignature = true;
                    } else if (mobileConfig.getScep().getKeyUsage().equals(4)) {
                        // key encipherment
                        scepUseForKeyEncryption = true;
                        scepUseDigitalSignature = false;
                    } else if (mobileConfig.getScep().getKeyUsage().equals(5)) {
                        // digital signature + key encipherment
                        scepUseForKeyEncryption = true;
                        scepUseDigitalSignature = true;
                    }
                }
            }
    }

    /**
     * Expects tmpVpn to be non-null. It copies tmpVpn into the VPN form fields and also rewrites
     * some of tmpVpn's own values for the form.
     */
    private void prepareVpnForEdit()
    {
        if (tmpVpn.getIpV4OverridePrimary()!=null){
            // Any non-zero value checks the box. A null value leaves the field unchanged.
            this.ipV4OverridePrimary = (tmpVpn.getIpV4OverridePrimary().intValue() != 0);
        }
        if (tmpVpn.getProxiesHttpProxyUsername()!=null) {
            showProxyManually             = true;
            showProxyAutomatic            = false;
            vpnProxy                    = "Manual";
            vpnProxyUsername = tmpVpn.getProxiesHttpProxyUsername();
        }
        if (tmpVpn.getProxiesHttpProxyPassword()!=null) {
            showProxyManually             = true;
            showProxyAutomatic            = false;
            vpnProxy                    = "Manual";
            vpnProxyPassword = tmpVpn.getProxiesHttpProxyPassword();
        }
        if (tmpVpn.getProxiesHttpProxy()!=null) {
            showProxyManually             = true;
            showProxyAutomatic            = false;
            vpnProxy                    = "Manual";
            // This replaces the "Manual" just assigned with the proxy's own string, so vpnProxy
            // ends up holding the value last assigned among these blocks.
            this.vpnProxy = tmpVpn.getProxiesHttpProxy().toString();
        }
        if (tmpVpn.getProxiesHttpPort()!=null) {
            showProxyManually             = true;
            showProxyAutomatic            = false;
            vpnProxy                    = "Manual";
            //set 'null' if provided port is '-1'
            if (Integer.valueOf(-1).equals(tmpVpn.getProxiesHttpPort())){
                this.vpnProxyPort = null;
            } else {
                this.vpnProxyPort = tmpVpn.getProxiesHttpPort().toString();
            }
        }
        if (tmpVpn.getProxiesHttpsProxy()!=null) {
            showProxyManually             = true;
            showProxyAutomatic            = false;
            vpnProxy                    = "Manual";
            this.vpnProxyServer = tmpVpn.getProxiesHttpsProxy();
        }
        // This runs after all the manual proxy checks, so an enabled auto-config (value 1)
        // overrides them and switches the form to "Auto". The auto-config URL is copied whenever
        // the flag is present, even when it is not 1.
        if (tmpVpn.getProxiesProxyAutoConfigEnable()!=null) {
            if (tmpVpn.getProxiesProxyAutoConfigEnable().intValue() == 1) {
                showProxyManually         = false;
                showProxyAutomatic        = true;
                vpnProxy                = "Auto";
            }

            this.vpnProxyServerURL = tmpVpn.getProxiesProxyAutoConfigURLString();
        }
        if ("IPSec".equals(tmpVpn.getVpnType())) {
            vpnType = "IPSec";
            if (tmpVpn.getIpSecRemoteAddress()!=null){
                // The IPSec remote address and XAuth name are copied into the generic VPN fields,
                // so the form edits one set of fields for every VPN type.
                tmpVpn.setVpnRemoteAddress(tmpVpn.getIpSecRemoteAddress());
            }

            if (tmpVpn.getIpSecXAuthName()!=null){
                tmpVpn.setVpnAuthName(tmpVpn.getIpSecXAuthName());
            }

            if ("Certificate".equals(tmpVpn.getIpSecAuthenticationMethod())) {
                vpnDeviceAuthentication = "1";
            } else {
                vpnDeviceAuthentication = "0";
            }

            if ((tmpVpn.getIpSecLocalIdentifier()!=null) && tmpVpn.getIpSecLocalIdentifier().contains("[hybrid]")){
                vpnUseHybridAuthentication = true;
                // String.replace removes every "[hybrid]" marker from the local identifier, so the
                // form shows the bare identifier and the marker is kept only as the checkbox
                // state.
                tmpVpn.setIpSecLocalIdentifier(tmpVpn.getIpSecLocalIdentifier().replace("[hybrid]", ""));
            }

            if ((tmpVpn.getIpSecXAuthPasswordEncryption()!=null) && tmpVpn.getIpSecXAuthPasswordEncryption().equals("Prompt")){
                vpnRequestKey = true;
            }
        } else {
            if (tmpVpn.getVpnSubType()!=null){
                // A plugin type is recognised only when the payload description matches this exact
                // text. Otherwise the custom SSL description is tried, and if that fails too,
                // vpnType keeps its previous value.
                if (tmpVpn.getVpnSubType().equals("com.cisco.anyconnect.applevpn.plugin")
                        && "Configures VPN settings, including authentication.".equals(tmpVpn.getPayloadDescription())){
                    vpnType = "com.cisco.anyconnect.applevpn.plugin";

                    if ((tmpVpn.getVpnAuthenticationMethod()!=null) && "Password".equals(tmpVpn.getVpnAuthenticationMethod())){
                        // Authentication is normalised to two values: anything other than
                        // "Password", null included, becomes "Certificate".
                        tmpVpn.setVpnAuthenticationMethod("Password");
                    } else {
                        tmpVpn.setVpnAuthenticationMethod("Certificate");
                    }

                } else if (tmpVpn.getVpnSubType().equals("com.f5.F5-Edge-Client.vpnplugin")
                        && "Configures VPN settings, including authentication.".equals(tmpVpn.getPayloadDescription())){
                    vpnType = "com.f5.F5-Edge-Client.vpnplugin";

                    if ((tmpVpn.getVpnAuthenticationMethod()!=null) && "Password".equals(tmpVpn.getVpnAuthenticationMethod())){
                        tmpVpn.setVpnAuthenticationMethod("Password");
                    } else {
                        tmpVpn.setVpnAuthenticationMethod("Certificate");
                    }

                } else if (tmpVpn.getVpnSubType().equals("com.checkpoint.CheckPoint-VPN.vpnplugin")
                        && "Configures VPN settings, including authentication.".equals(tmpVpn.getPayloadDescription())){
                    vpnType = "com.checkpoint.CheckPoint-VPN.vpnplugin";

                    if ((tmpVpn.getVpnAuthenticationMethod()!=null) && "Password".equals(tmpVpn.getVpnAuthenticationMethod())){
                        tmpVpn.setVpnAuthenticationMethod("Password");
                    } else {
                        tmpVpn.setVpnAuthenticationMethod("Certificate");
                    }
                } else if ("Configures VPN settings (custom SSL), including authentication.".equals(tmpVpn.getPayloadDescription())) {
                    vpnType = "vpn_custom_ssl";
                    if ((tmpVpn.getVpnAuthenticationMethod()!=null) && tmpVpn.getVpnAuthenticationMethod().equals("Password")) {
                        tmpVpn.setVpnAuthenticationMethod("Password");
                    } else {
                        tmpVpn.setVpnAuthenticationMethod("Certificate");
                    }

                    if (tmpVpn.getVpnSubType() != null) {
                        vpnIdentifier = tmpVpn.getVpnSubType();
                    }

                    if (tmpVpn.getVendorConfigCustomParams() != null) {
                        // vpnCustomSSLData must already be a list; entries are appended, not
                        // replaced. Each map value is cast to String, so a value of another type
                        // throws ClassCastException.
                        for (String entry : tmpVpn.getVendorConfigCustomParams().keySet()) {
                            VpnCustomSSLData data = new VpnCustomSSLData();
                            data.setKey(entry);
                            data.setValue((String) tmpVpn.getVendorConfigCustomParams().get(entry));
                            vpnCustomSSLData.add(data);
                        }

                        // Sorting relies on the natural ordering of VpnCustomSSLData and gives the
                        // form a stable row order, whatever order the map's keys come in.
                        Collections.sort(vpnCustomSSLData);
                    }
                }
            }
        }
    }
}
