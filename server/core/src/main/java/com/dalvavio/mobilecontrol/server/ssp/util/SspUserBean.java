/*
 * Keeps one signed-in user's data for the self-service pages for the life of the HTTP session. On
 * creation, init takes the password-change flag from the session info, then calls refresh. refresh
 * loads the customer, gathers the user's group names, name and email from the internal user store
 * or from LDAP, and picks the provisioning config for those groups. init also records the session
 * timeout. The remaining getters answer view questions from three sources: customer properties,
 * the chosen config and the system configuration. The help URLs combine a configured link, an
 * anchor from ViewIdConverter and a mapped documentation locale.
 */
package com.dalvavio.mobilecontrol.server.ssp.util;

import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserGroup;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserService;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.customer.sspconfig.SSPProvisioningConfig;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupException;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupResult;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupService;
import com.dalvavio.mobilecontrol.server.ldap.LdapServerConfig;
import com.dalvavio.mobilecontrol.server.ssp.locale.LocaleChanger;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.io.IOException;
import java.io.Serializable;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.enterprise.context.SessionScoped;
import javax.enterprise.event.Event;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jboss.logging.Logger;

/**
 * Normal user bean for SSP
 */
@Named("sspUserBean")
@SessionScoped
public class SspUserBean implements Serializable {

    private static final long serialVersionUID = 1535022190722904337L;

    @Inject
    private Logger logger;

    @Inject
    private Event<ErrorEvent> errorEvents;

    @Inject
    private CustomerService customerService;

    @Inject
    private InternalUserService internalUserService;

    @Inject
    private CustomerDAO customerDAO;

    @Inject
    private SessionInformation sessionInfo;
    
    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;
    
    @Inject
    private LocaleChanger localeChangerBean;
       
    /**
     * Token in the configured help links that is swapped for the mapped documentation locale.
     * String.replace swaps every occurrence, so a German user gets each XX in the link turned into
     * de-de.
     */
    private static final String LOCALE_PLACECOLDER = "XX";

    /**
     * Null until refresh succeeds. If a later refresh fails, the previous config is kept, because
     * the catch block does not reset it.
     */
    private SSPProvisioningConfig currentSspConfig;

    /**
     * Set by refresh before it reads the groups, and it decides whether groups come from the
     * internal store or from LDAP.
     */
    private boolean isExternalUser;

    /**
     * Filled as a side effect of getGroupsOfCurrentUser, together with firstName and lastName.
     */
    private String emailAddress;

    private String firstName;

    private String lastName;

    private Customer customer;
    
    /**
     * Copied from the session info once in init. The setter changes only this bean's copy.
     */
    private boolean needsPasswordChange;

    private boolean reconfigureDevice;
    
    private Long deviceIdForWizard;
    
    /**
     * Session timeout in milliseconds, computed in init.
     */
    private long maxInactiveInterval;
    
    /**
     * Cleared to null in init, so each new session starts without a device chosen for the
     * reconfigure flow.
     */
    private Long deviceIdForReconfigureSmcApp; 
    
    /**
     * Null until setTimeZone is called.
     */
    private String timeZone;

    /**
     * Generate the JSF-Bean
     */
    @PostConstruct
    public void init() {
        logger.debug("init()");
 
        this.reconfigureDevice = false;
                
        // This runs before refresh, so the flag is available even if loading the customer or the
        // groups fails.
        this.needsPasswordChange = this.sessionInfo.isNeedsPasswordChange();

        refresh();
        
        HttpServletRequest req = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
        // getSession(false) returns the existing session without creating one, which this
        // session-scoped bean already has while it is being built.
        HttpSession session = req.getSession(false);
        // The servlet API gives seconds, so 1800 becomes 1800000 ms. A value of -1, which means
        // the session never times out, becomes -1000.
        maxInactiveInterval = session.getMaxInactiveInterval() * 1000;
        
        deviceIdForReconfigureSmcApp = null;
    }

    /**
     * Refresh the internal data
     */
    public void refresh() {
        logger.debug("refresh()");

        // get the essential data of user
        this.customer = customerService.get(sessionInfo.getCustomerId());
        // Only the exact value external marks the user as external. Any other value takes the
        // internal-user branch.
        String usermgtMode = customer.getPropertyValue("general.usermanagement.mode");
        isExternalUser = usermgtMode.equals("external");

        // get the ssp configuration
        try {
            // Calling getGroupsOfCurrentUser here also fills emailAddress, firstName and lastName.
            // The group names and the customer entity, loaded with its customerProperties and
            // deviceGroups attributes requested, select the provisioning config.
            this.currentSspConfig = com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils
                    .getSSPProvisioningConfigForGroups(getGroupsOfCurrentUser(this.customer),
                            customerDAO.getById(this.customer.getCustomerId(), Customer_.customerProperties, Customer_.deviceGroups));
            String logMsg = "Applied ssp config " + this.currentSspConfig.getDisplayName() + " to user " +
                    this.sessionInfo.getUserName();
            logger.info(logMsg);
        } catch (Exception e) {
            // Any exception is logged and swallowed, including the LdapLookupException thrown
            // below, so the bean is still created and currentSspConfig keeps its previous value.
            logger.error("Failed loading SSP Config for groups", e);
        }
    }

    /**
     * Read the groups of the current user
     *
     * @param customer -
     *            The customer to read the external groups from
     * @return The list of the names of the groups
     * @throws LdapLookupException
     */
    public Collection<String> getGroupsOfCurrentUser(Customer customer) throws LdapLookupException {
        logger.debug("getGroupsOfCurrentUser()");
        // Returns the group names and, as a side effect, updates the name and email fields. It
        // reads isExternalUser, so refresh must have set that flag first.
        Collection<String> returnList = new ArrayList<String>();
        // Reset to empty so that a failed LDAP lookup leaves an empty email. firstName and
        // lastName are not reset and keep their earlier values in that case.
        emailAddress = "";
        
        if(!isExternalUser) {

            // Internal user: the config is to find in the table
            InternalUser thisUser = internalUserService.get(sessionInfo.getUserId());
            
            // Adds one name per group. The list keeps duplicates and keeps the order in which the
            // groups are returned.
            for(InternalUserGroup iug : thisUser.getGroups()){
                returnList.add(iug.getName());
            }
            emailAddress = thisUser.getEmail();
            firstName = thisUser.getFirstName();
            lastName = thisUser.getLastName();
            
        } else if (isExternalUser) {

            // External user: The groups must be read from LDAP
            byte[] decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(sessionInfo.getCustomerId());
            LdapServerConfig ldapConfig = CustomerUtils.getLdapServerConfig(customer, decryptionKey, mdmSystemConfiguration.getAesInitVector());
            LdapLookupResult ldapResult = null;
            String sslKeyStorePwd = this.mdmSystemConfiguration.getCoreSSLKeyStorePassword();
            LdapLookupService ldapLookup = null;
            try {
                KeyStore sslKeyStore = mdmSystemConfiguration.getCoreSSLKeyStoreKeyStore();
                KeyStore sslTrustStore = mdmSystemConfiguration.getCoreSSLTrustStoreKeyStore();
                ldapLookup = new LdapLookupService();
                // Connects with the core SSL key store, its password and the trust store, and then
                // looks the user up by the LDAP DN stored in the session.
                ldapLookup.connect(ldapConfig, sslKeyStore, sslKeyStorePwd, sslTrustStore);
                ldapResult = ldapLookup.getDetailedByDN(sessionInfo.getLdapDn());
                // The returned list replaces the empty one, so the groups come entirely from the
                // LDAP memberOf result.
                returnList = ldapResult.getMemberOfGroups();
                // A missing LDAP email becomes an empty string, matching the reset above.
                emailAddress = ldapResult.getEmail()==null?"":ldapResult.getEmail();
                firstName = ldapResult.getFirstname();
                lastName = ldapResult.getLastName();
            } catch (Exception e) {
                // The random id appears both in the fired error event and in the exception
                // message, so a user-facing error can be matched to the logged event.
                String errid = UUID.randomUUID().toString();
                String msg = "could not look up ldap user with user name \"" + this.sessionInfo.getUserName() + "\"";
                // Fire an event for the error handler
                errorEvents.fire(new ErrorEvent(e, new Date(), this.sessionInfo.getCustomerName(), this.sessionInfo
                        .getUserName(), null, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.LDAP, errid));
                // The cause is wrapped with the id prefix. refresh catches this exception, while
                // direct callers receive it.
                throw new LdapLookupException("[id=" + errid + "] " + msg, e);
            } finally {
                if (ldapLookup != null) {
                    try {
                        // A failure to close is only logged, so it cannot replace the lookup
                        // exception that is already propagating.
                        ldapLookup.close();
                    } catch (LdapLookupException e) {
                        logger.error("could not close ldap connection", e);
                    }
                }
                if ( decryptionKey != null ) {
                    // Overwrites the key bytes after use, whether the lookup succeeded or failed.
                    Arrays.fill(decryptionKey, (byte) 0);
                }
                sslKeyStorePwd = null;   
                ldapResult = null;
                ldapLookup = null;
            }
        }
        return returnList;
    }

    /**
     * Invalidates this session and redirects to the login page
     * 
     * @throws IOException
     */
    public void onIdle() throws IOException{
        // The session is invalidated first, so after the redirect to the login page the next
        // request starts a new session and a fresh instance of this bean.
        FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
        FacesContext.getCurrentInstance().getExternalContext().redirect(Pages.LOGIN);
    }
    
    /* ####################### GETTERS/SETTERS/UTILS ###########################################*/
    public SSPProvisioningConfig getCurrentSspConfig() {
        return this.currentSspConfig;
    }

    public boolean isExternalUser() {
        return this.isExternalUser;
    }

    public boolean isAndroidEnabled() {
        // True only when the corporate and the personal bundle ids are both set and neither is -1,
        // the config enables Android, and the customer property is true. For example, corporate 12
        // with personal -1 gives false.
        return this.currentSspConfig.getAndroidTaskBundleIdCorporate() != null
                && this.currentSspConfig.getAndroidTaskBundleIdCorporate() != -1
                && this.currentSspConfig.getAndroidTaskBundleIdPersonal() != null
                && this.currentSspConfig.getAndroidTaskBundleIdPersonal() != -1
                && this.currentSspConfig.isAndroidEnabled()
                && BooleanParser.isValueTrue(this.customer.getPropertyValue("PLATFORM_ANDROID_ENABLED"));
    }

    public boolean isIosEnabled() {
        // Applies the same rule as the Android check, using the iOS bundle ids, the config flag
        // and PLATFORM_IOS_ENABLED.
        return this.currentSspConfig.getIosTaskBundleIdCorporate() != null
                && this.currentSspConfig.getIosTaskBundleIdCorporate() != -1
                && this.currentSspConfig.getIosTaskBundleIdPersonal() != null
                && this.currentSspConfig.getIosTaskBundleIdPersonal() != -1
                && this.currentSspConfig.isIosEnabled()
                && BooleanParser.isValueTrue(this.customer.getPropertyValue("PLATFORM_IOS_ENABLED"));
    }

    public boolean isWindowsphoneEnabled() {
        // Applies the same rule with the Windows phone profile ids, not task bundle ids.
        return this.currentSspConfig.getWinPhoneProfileIdCorporate() != null
                && this.currentSspConfig.getWinPhoneProfileIdCorporate() != -1
                && this.currentSspConfig.getWinPhoneProfileIdPersonal() != null
                && this.currentSspConfig.getWinPhoneProfileIdPersonal() != -1
                && this.currentSspConfig.isWinPhoneEnabled()
                && BooleanParser.isValueTrue(this.customer.getPropertyValue("PLATFORM_WINDOWSPHONE_ENABLED"));
    }

    public boolean isWindowsdesktopEnabled() {
        // Applies the same rule with the Windows desktop profile ids.
        return this.currentSspConfig.getWinDesktopProfileIdCorporate() != null
                && this.currentSspConfig.getWinDesktopProfileIdCorporate() != -1
                && this.currentSspConfig.getWinDesktopProfileIdPersonal() != null
                && this.currentSspConfig.getWinDesktopProfileIdPersonal() != -1
                && this.currentSspConfig.isWinDesktopEnabled()
                && BooleanParser.isValueTrue(this.customer.getPropertyValue("PLATFORM_WINDOWSDESKTOP_ENABLED"));
    }
    
    /**
     * Same rule, using macOS bundles.
     */
    public boolean isMacOsEnabled() {
        return this.currentSspConfig.getMacOsTaskBundleIdCorporate() != null
                && this.currentSspConfig.getMacOsTaskBundleIdCorporate() != -1
                && this.currentSspConfig.getMacOsTaskBundleIdPersonal() != null
                && this.currentSspConfig.getMacOsTaskBundleIdPersonal() != -1
                && this.currentSspConfig.isMacOsEnabled()
                && BooleanParser.isValueTrue(this.customer.getPropertyValue("PLATFORM_MACOS_ENABLED"));
    }

    public int getMaxAllowedDevices(){
        Integer rtn = null;
        try {
            // Integer.parseInt throws NumberFormatException on null, empty or non-numeric text, so
            // a missing property or a value such as abc leaves rtn null. A value of 5 gives 5.
            rtn = Integer.parseInt(this.customer.getPropertyValue("ssp.maxalloweddevices"));
        } catch (NumberFormatException e) {
            logger.debug(e);
        }
        
        if( rtn == null ) {
            // No usable limit means no limit at all.
            return Integer.MAX_VALUE;
        }
        
        return rtn;
    }
    
    public boolean isSyncDeviceConfigured() {
        // Each of these action checks reads one customer property through BooleanParser. The
        // property key is taken exactly as written in each method.
        return BooleanParser.isValueTrue(this.customer.getPropertyValue("ssp.syncdevice"));
    }

    public boolean isLockDeviceConfigured() {
        return BooleanParser.isValueTrue(this.customer.getPropertyValue("ssp.lockdevice"));
    }

    public boolean isUnlockDeviceConfigured() {
        return BooleanParser.isValueTrue(this.customer.getPropertyValue("ssp.unLockdevice"));
    }

    public boolean isWipeDeviceConfigured() {
        return BooleanParser.isValueTrue(this.customer.getPropertyValue("ssp.wipedevice"));
    }

    public boolean isLocateDeviceConfigured() {
        // Locate needs both the general locate switch and the self-service locate switch.
        return BooleanParser.isValueTrue(this.customer.getPropertyValue("general.locate"))
                && BooleanParser.isValueTrue(this.customer.getPropertyValue("ssp.locatedevice"));
    }

    public boolean isReconfigureDeviceConfigured() {
        return BooleanParser.isValueTrue(this.customer.getPropertyValue("ssp.reconfiguredevice"));
    }

    public boolean isShowViolationsConfigured() {
        return BooleanParser.isValueTrue(this.customer.getPropertyValue("ssp.showviolations"));
    }

    public boolean isDeleteDeviceConfigured() {
        return BooleanParser.isValueTrue(this.customer.getPropertyValue("ssp.deletedevice"));
    }

    public boolean isDecommissionDeviceConfigured() {
        return BooleanParser.isValueTrue(this.customer.getPropertyValue("ssp.decommissiondevice"));
    }

    public boolean isResetAppProtectionPwdConfigured() {
        return BooleanParser.isValueTrue(this.customer.getPropertyValue("ssp.resetAppProtectionPwd"));
    }

    public boolean isResetSmePwdConfigured() {
        return BooleanParser.isValueTrue(this.customer.getPropertyValue("ssp.resetSMEPwd"));
    }

    public boolean isReconfigureSMCAppConfigured() {
        return BooleanParser.isValueTrue(this.customer.getPropertyValue("ssp.reconfigureSmcApp"));
    }
    
    public boolean isActionAvailable(){
        // Non-short-circuit OR calls every check and returns true if at least one action is
        // enabled.
        boolean rtn = false;
        rtn |= isSyncDeviceConfigured();
        rtn |= isLockDeviceConfigured();
        rtn |= isLockDeviceConfigured();
        rtn |= isUnlockDeviceConfigured();
        rtn |= isWipeDeviceConfigured();
        rtn |= isLocateDeviceConfigured();
        rtn |= isReconfigureDeviceConfigured();
        rtn |= isShowViolationsConfigured();
        rtn |= isDeleteDeviceConfigured();
        rtn |= isDecommissionDeviceConfigured();
        rtn |= isResetAppProtectionPwdConfigured();
        rtn |= isResetSmePwdConfigured();
        rtn |= isReconfigureSMCAppConfigured();
        return rtn;
    }

    /**
     * If not SMC SAAS Edition and NAC is configured in the system configuration, return true,
     * otherwise read the NAC type property of the customer
     *
     * @return state of Network Access Control
     */
    public boolean isNetworkAccessConfigured() {
        // System Edition
        if(!mdmSystemConfiguration.getCoreSMCaaS() && mdmSystemConfiguration.getNacMtaConfigured()) {
            return true;
        // customer property
        } else {
            // A missing nac.type means not configured.
            if(customer.getPropertyValue("nac.type")==null) {
                return false;
            }
            // Any value other than exactly none counts as configured, so none gives false and NONE
            // gives true.
            return !customer.getPropertyValue("nac.type").equals("none");
        }
    }
    
    public boolean isMailProvidedByLdap(){
        String emailField = customer.getPropertyValue("ldap.Field.EmailAddress");
        // True when the customer names an LDAP attribute for the email address. Null or empty
        // gives false.
        return (emailField != null && !emailField.isEmpty());
    }
    
    /**
     * 
     * @return true, if current customers license is advanced
     */
    public boolean isAdvancedLicense(){
        return customer.getAdvancedLicense();
    }
    
    /**
     * 
     * @return relative link for desktop instructions
     */
    public String getDesktopHelpUrl() {
        String helpUrl = "";
        // A link ending in pdf, in any letter case, is used as it is with no anchor. Any other
        // link gets # plus the section id of the current view.
        if(mdmSystemConfiguration.getSspDesktopHelpLink().toLowerCase()
            .endsWith("pdf")) {
            helpUrl = mdmSystemConfiguration.getSspDesktopHelpLink();
        }
        else {
            helpUrl = mdmSystemConfiguration.getSspDesktopHelpLink() + "#"
            + ViewIdConverter.getConvertedId();
        }
        // The locale swap runs after the anchor is added, so on the user home view a German user
        // gets de-de in place of XX and #userhome at the end.
        String helpLocale = mapHelpLocale(localeChangerBean.getCurrentLocale());
        
        helpUrl = helpUrl.replace(LOCALE_PLACECOLDER, helpLocale);
        
        return helpUrl;
    }
    
    /**
     * Because there are different languages in the documentation
     * one has to map the language to those that are supported by SSP
     * and those that are supported in the documentation
     * 
     * @param currentLocale - The current locale of the SSP user
     * @return The mapped locale
     */
    private String mapHelpLocale(Locale currentLocale) {
        String helpLocale = null;
        
        // Only the language part picks the documentation locale. Unlisted languages fall back to
        // en-us.
        switch (currentLocale.getLanguage()) {
            case "de": 
                helpLocale = "de-de"; 
                break;
            case "fr":
                helpLocale = "fr-fr";
                break;
            case "es":
                helpLocale = "es-es";
                break;
            case "zh":
                helpLocale = "zh-cn";
                break;
            case "ja":
                helpLocale = "ja-jp";
                break;
            default:
                helpLocale = "en-us";
        }
        
        // Chinese with a country other than CN or SG falls back to en-us. For example, zh_TW gives
        // en-us, while zh_SG and a plain zh keep zh-cn.
        if( currentLocale.getLanguage().equals("zh") 
                && !currentLocale.getCountry().isEmpty() 
                && !currentLocale.getCountry().equalsIgnoreCase("cn")
                && !currentLocale.getCountry().equalsIgnoreCase("sg") ) {
            helpLocale = "en-us";
        }
        
        return helpLocale;
    }

    /**
     * 
     * @return relative link for mobile instructions
     */
    public String getMobileHelpUrl() {
        String helpUrl = "";
        // Builds the URL the same way as getDesktopHelpUrl, but from the mobile help link.
        if(mdmSystemConfiguration.getSspMobileHelpLink().toLowerCase()
                .endsWith("pdf")) {
            helpUrl = mdmSystemConfiguration.getSspMobileHelpLink();
        }
        else {
            helpUrl = mdmSystemConfiguration.getSspMobileHelpLink() + "#"
            + ViewIdConverter.getConvertedId();
        }
        String helpLocale = mapHelpLocale(localeChangerBean.getCurrentLocale());
        
        helpUrl = helpUrl.replace(LOCALE_PLACECOLDER, helpLocale);
        
        return helpUrl;
    }
    
    /**
     * 
     * @return the interval in seconds to poll for device list refresh
     */
    public Long getDeviceListPollIntervalSeconds(){
        // The value is passed straight from the system configuration, so any null there reaches
        // the page as null.
        return mdmSystemConfiguration.getSspDeviceListPollInterval();
    }

    /* ####################### GETTERS/SETTERS ###########################################*/

    /**
     * @return the userName
     */
    public String getUserName() {
        // Read from the session info, not from the LDAP or internal user record.
        return sessionInfo.getUserName();
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * @return the emailAddress
     */
    public String getEmailAddress() {
        return emailAddress;
    }
    
    /**
     * @return the needsPasswordChange
     */
    public boolean isNeedsPasswordChange() {
        return needsPasswordChange;
    }

    /**
     * 
     * @param needsPasswordChange the needsPasswordChange to set
     */
    public void setNeedsPasswordChange(boolean needsPasswordChange) {
        this.needsPasswordChange = needsPasswordChange;
    }

    /**
     * @return the reconfigureDevice
     */
    public boolean isReconfigureDevice() {
        return reconfigureDevice;
    }

    /**
     * @param reconfigureDevice the reconfigureDevice to set
     */
    public void setReconfigureDevice(boolean reconfigureDevice) {
        this.reconfigureDevice = reconfigureDevice;
    }

    /**
     * @return the deviceIdForWizard
     */
    public Long getDeviceIdForWizard() {
        return deviceIdForWizard;
    }

    /**
     * @param deviceIdForWizard the deviceIdForWizard to set
     */
    public void setDeviceIdForWizard(Long deviceIdForWizard) {
        this.deviceIdForWizard = deviceIdForWizard;
    }
    
    /**
     * 
     * @return value of session's max inactive interval
     */
    public long getSessionMaxInactiveInterval() {
        // Returns milliseconds, not the seconds the servlet session reports.
        return this.maxInactiveInterval;
    }

    /**
     * @return the deviceIdForReconfigureSmcApp
     */
    public Long getDeviceIdForReconfigureSmcApp() {
        return deviceIdForReconfigureSmcApp;
    }

    /**
     * @param deviceIdForReconfigureSmcApp the deviceIdForReconfigureSmcApp to set
     */
    public void setDeviceIdForReconfigureSmcApp(Long deviceIdForReconfigureSmcApp) {
        this.deviceIdForReconfigureSmcApp = deviceIdForReconfigureSmcApp;
    }

    /**
     * @return the timeZone
     */
    public String getTimeZone() {
        return timeZone;
    }

    /**
     * @param timeZone the timeZone to set
     */
    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
        // Also hands the zone to the locale changer, so displayed times follow it.
        localeChangerBean.setTimeZoneForDisplay(this.timeZone);
    }    
}
