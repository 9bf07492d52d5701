package com.dalvavio.mobilecontrol.server.adminui.user;

import com.dalvavio.mobilecontrol.server.adminui.comparators.CustomerComparator;
import com.dalvavio.mobilecontrol.server.adminui.locale.LocaleChanger;
import com.dalvavio.mobilecontrol.server.adminui.menu.ViewIdConverter;
import com.dalvavio.mobilecontrol.server.adminui.settings.FilterSettingsBean;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUserService;
import com.dalvavio.mobilecontrol.server.mdmuser.role.MdmRoleService;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.filter.DeviceFilterSettings;
import com.dalvavio.mobilecontrol.server.tools.filter.GlobalFilterSettings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.PostConstruct;
import javax.enterprise.context.SessionScoped;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jboss.logging.Logger;

/**
 * SessionScoped Bean for storing users information
 */
@Named("userBean")
@SessionScoped
public class UserBean implements Serializable {

    private static final long serialVersionUID = -6402214809875036562L;
    /* Placeholder in link to refer to the selected locale */
    private static final String LOCALE_PLACECOLDER = "XX";

    private static final String TABLES_ITEMS_PER_PAGE_DEFAULT = "20";
    private static final String REFRESH_IN_TASK_VIEW_DEFAULT = "15";

    @Inject
    private Logger logger;
    @Inject
    private SessionInformation sessionInformation;
    @Inject
    private com.dalvavio.mobilecontrol.server.session.SessionInformation policySession;
    @Inject
    private FilterSettingsBean filterSettingsBean;
    @Inject
    private CustomerService customerService;
    @Inject
    private MdmRoleService roleService;
    @Inject
    private MdmUserService mdmUserService;
    @Inject
    private MdmSystemConfiguration mdmConfig;
    @Inject
    private LocaleChanger localeChangerBean;

    /* customer selection in multi tenant admin */
    private String selectedCustomerForMTA;
    /* select list of customers in multi tenant admin */
    private List<SelectItem> selectableCustomersForMTA;
    /* name of the role corresponding to the users role id */
    private String roleName;
    /* number of table items per page */
    private String tableItemsPerPage;
    /* interval the usage in task view is refreshed */
    private String refreshIntervall;
    /* timezone */
    private String timezoneFromUserProperty = null;
    private String timeZone;
    /* locale/language (used in combination with timezone) */
    private String locale;
    /* use imperial units */
    private boolean imperialUnits;

    /* enabled platforms for customer as well as user */
    private boolean platformAndroidActive;
    private boolean platformIosActive;
    private boolean platformWindowsPhoneActive;
    private boolean platformWindowsDesktopActive;
    private boolean platformAndroidIotActive;

    /* extended device details enabled */
    private boolean extendedDeviceDetailsActive;

    /* vpp flag */
    private boolean isVPPUserAvailable;

    /* management model */
    private boolean ldapEmailFieldAvailable;
    private boolean isInternalUserAvailable;
    private boolean isExternalUserAvailable;
    private boolean isCloudUserAvailable;
    private boolean isAzureUserAvailable;

    /* licensed features of the customer */
    private boolean smcAvailable;
    private boolean smSecAvailable;

    /* fqdn of the mobilecontrol server */
    private String customerFqdn;

    /**
     * Initialize this bean.
     */
    @PostConstruct
    public void init() {
        logger.debug("init()");
        refresh();
    }

    /**
     * (Re-)initialize this bean.
     */
    public void refresh() {
        logger.debug("refresh()");

        MdmUser user = null;
        Customer customer = null;
        try {
            customer = customerService.get(sessionInformation.getCustomerId());
            customerFqdn = customer.getPropertyValue("core.ServerFqdn");
        } catch (ObjectNotFoundException onf) {
            logger.error("could not find customer with id " + sessionInformation.getCustomerId(), onf);
            Utilities.addGlobalMessageToContext("could_not_find", "could_not_find",
                    FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/index.xhtml");
            FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
            return;
        } catch (PersistenceOperationException e) {
            logger.error("could not find customer with id " + sessionInformation.getCustomerId() + " - database errors", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/index.xhtml");
            FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
            return;
        }
        try {
            user = mdmUserService.get(sessionInformation.getUserId());
        } catch (ObjectNotFoundException onf) {
            logger.error("could not find user with id " + sessionInformation.getUserId(), onf);
            Utilities.addGlobalMessageToContext("could_not_find", "could_not_find",
                    FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/index.xhtml");
            FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
            return;
        }

        // check if platform is enabled for customer
        platformAndroidActive = false;
        if (BooleanParser.isValueTrue(customer.getPropertyValue("PLATFORM_ANDROID_ENABLED"))) {
            if (BooleanParser.isValueTrue(user.getPropertyValue("gui_platform_enabled_android"))) {
                platformAndroidActive = true;
            }
        }

        platformIosActive = false;
        if (BooleanParser.isValueTrue(customer.getPropertyValue("PLATFORM_IOS_ENABLED"))) {
            if (BooleanParser.isValueTrue(user.getPropertyValue("gui_platform_enabled_ios"))) {
                platformIosActive = true;
            }
        }

        platformWindowsPhoneActive = false;
        if (BooleanParser
                .isValueTrue(customer.getPropertyValue("PLATFORM_WINDOWSPHONE_ENABLED"))) {
            if (BooleanParser.isValueTrue(user.getPropertyValue("gui_platform_enabled_winphone"))) {
                platformWindowsPhoneActive = true;
            }
        }

        platformWindowsDesktopActive = false;
        if (BooleanParser
                .isValueTrue(customer.getPropertyValue("PLATFORM_WINDOWSDESKTOP_ENABLED"))) {
            if (BooleanParser.isValueTrue(user.getPropertyValue("gui_platform_enabled_windesktop"))) {
                platformWindowsDesktopActive = true;
            }
        }

        // No user setting chooses Android IoT, so the customer's setting alone decides.
        platformAndroidIotActive = BooleanParser.isValueTrue(customer.getPropertyValue("PLATFORM_ANDROIDIOT_ENABLED"));

        extendedDeviceDetailsActive = BooleanParser
                .isValueTrue(user.getPropertyValue("gui_enabled_extended_device_details"));

        // in multi tenant account the customer list is needed
        if (sessionInformation.isMtaAccount()) {
            refreshCustomerListForMTA();
        } else {
            selectableCustomersForMTA = null;
        }

        // show role name instead of id
        roleName = roleService.get(sessionInformation.getRoleId()).getName();

        refreshIntervall = user.getPropertyValue("gui_refresh_in_task_view");
        tableItemsPerPage = user.getPropertyValue("gui_table_items_per_page");

        String tmpSToken = customer.getPropertyValue("apple.vpp.stoken");
        isVPPUserAvailable = tmpSToken != null && !tmpSToken.isEmpty();
        String tmpLdapEmailField = customer.getPropertyValue("ldap.Field.EmailAddress");
        ldapEmailFieldAvailable = tmpLdapEmailField != null && !tmpLdapEmailField.isEmpty();
        isInternalUserAvailable = "internal".equals(CustomerUtils
                .getUserManagementMode(customer));
        isExternalUserAvailable = "external".equals(CustomerUtils
                .getUserManagementMode(customer));
        isCloudUserAvailable = "cloud".equals(CustomerUtils.getUserManagementMode(customer));
        isAzureUserAvailable = "azure".equals(CustomerUtils.getUserManagementMode(customer));
        // In the cloud the customer's feature flags decide; on premises SMC is always there and
        // SMSec comes with the advanced license.
        smcAvailable = !isSmcInCloud() || BooleanParser.isValueTrue(customer.getPropertyValue("cloud.feature.f_mob"));
        smSecAvailable = isSmcInCloud() ? BooleanParser.isValueTrue(customer.getPropertyValue("cloud.feature.f_smsec"))
                : Boolean.TRUE.equals(customer.getAdvancedLicense());

        String userLocale = user.getPropertyValue("gui_locale");
        if (userLocale != null) {
            this.locale = userLocale;
            localeChangerBean.changeLocale(userLocale);
        }
        else {
            this.locale = localeChangerBean.getCurrentLocale().getLanguage();
        }

        String userTimezone = user.getPropertyValue("gui_timezone");
        if (userTimezone != null) {
            timezoneFromUserProperty = userTimezone;
            this.timeZone = timezoneFromUserProperty;
            localeChangerBean.setTimeZoneForDisplay(userTimezone);
        } else {
            setTimeZone(localeChangerBean.getTimezoneForDisplay());
        }


        boolean userImperialUnits = BooleanParser.isValueTrue(user.getPropertyValue("gui_imperial"));
        this.imperialUnits = userImperialUnits;
        localeChangerBean.setImperialUnits(this.imperialUnits);

    }

    /**
     * Logout user.<br>
     * invalidate session and navigate to index.xhtml
     *
     * @return return navigation case including faces-redirect=true (important
     *         for redirection)
     */
    public String logout() {
        logger.info("logout");
        FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
        return "/content/index.xhtml?faces-redirect=true";
    }

    /**
     * refesh list of customers for multi tenant admin
     */
    public void refreshCustomerListForMTA() {
        logger.debug("refreshCustomerListForMTA()");
        List<Customer> customers;
        try {
            customers = customerService.list();
        } catch (PersistenceOperationException e) {
            logger.error("could not load customerList - database errors", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
            return;
        } catch (ConcurrentModificationException e) {
            logger.error("could not load customerList - concurrency issue", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
            return;
        }
        Collections.sort(customers, new CustomerComparator());
        selectableCustomersForMTA = new ArrayList<>();

        for (Customer customer : customers) {
            if (customer.isMtaCustomer()) {
                selectableCustomersForMTA.add(new SelectItem(customer.getCustomerId(), "*" + customer.getName()));
            } else {
                selectableCustomersForMTA.add(new SelectItem(customer.getCustomerId(), customer.getName()));
            }
        }
        if (selectableCustomersForMTA.isEmpty()) {
            // no customers available: fall back to the mta customer
            selectedCustomerForMTA = Customer.MTA_CUSTOMER_ID.toString();
        }
    }

    /**
     * listener for changes in the customer selection in multi tenant admin
     */
    public void onCustomerChangeListener() {
        if (!selectedCustomerForMTA.equals(String.valueOf(sessionInformation.getCustomerId()))) {
            logger.debug("customer for multi tenant admin set to id=" + selectedCustomerForMTA);
            sessionInformation.setCustomerId(Long.parseLong(selectedCustomerForMTA));
            policySession.refreshCurrentCustomer(sessionInformation.getCustomerId());

            filterSettingsBean.setGlobalFilterSettings(new GlobalFilterSettings());
            filterSettingsBean.setDeviceFilterActive(false);
            filterSettingsBean.setDeviceFilterSettings(new DeviceFilterSettings());

            refresh();

            selectedCustomerForMTA = String.valueOf(sessionInformation.getCustomerId());

            Utilities.navigateToPage("/content/index.xhtml");

        }
    }

    /**
     * listener for switching to another customer
     */
    public void onSwitchToCustomer(Long customerId) {
        if (!customerId.equals(sessionInformation.getCustomerId())) {
            logger.debug("customer for multi tenant admin set to id=" + customerId);
            sessionInformation.setCustomerId(customerId);
            policySession.refreshCurrentCustomer(sessionInformation.getCustomerId());
            refresh();

            selectedCustomerForMTA = String.valueOf(sessionInformation.getCustomerId());

            Utilities.navigateToPage("/content/index.xhtml");

        }
    }

    /**
     * Get sessionTimeout user dependant
     */
    public int getSessionMaxInactiveInterval() {
        HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext()
                .getRequest();
        HttpSession session = request.getSession(false);
        return session.getMaxInactiveInterval();
    }

    /**
     * Set sessionTimeout user dependant
     */
    public static void setSessionMaxInactiveInterval(int sessionTimeout) {
        HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext()
                .getRequest();
        HttpSession session = request.getSession(false);
        session.setMaxInactiveInterval(sessionTimeout);
    }

    // GETTER and SETTER
    /**
     * @return user name of the actual user
     */
    public String getUserName() {
        return sessionInformation.getUserName();
    }

    /**
     * @return customer name of the actual user
     */
    public String getCustomerName() {
        return sessionInformation.getCustomerName();
    }

    /**
     * @return the selectedCustomerForMTA
     */
    public String getSelectedCustomerForMTA() {
        return selectedCustomerForMTA;
    }

    /**
     * @param selectedCustomerForMTA the selectedCustomerForMTA to set
     */
    public void setSelectedCustomerForMTA(String selectedCustomerForMTA) {
        this.selectedCustomerForMTA = selectedCustomerForMTA;
    }

    /**
     * @return the selectableCustomersForMTA
     */
    public List<SelectItem> getSelectableCustomersForMTA() {
        return this.selectableCustomersForMTA;
    }

    /**
     * @param selectableCustomersForMTA the selectableCustomersForMTA to set
     */
    public void setSelectableCustomersForMTA(List<SelectItem> selectableCustomersForMTA) {
        this.selectableCustomersForMTA = selectableCustomersForMTA;
    }

    /**
     * @return the roleName
     */
    public String getRoleName() {
        return roleName;
    }

    /**
     * @param roleName the roleName to set
     */
    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    /**
     * @return the tableItemsPerPage
     */
    public String getTableItemsPerPage() {
        if (this.tableItemsPerPage != null && !this.tableItemsPerPage.isEmpty()
                && !this.tableItemsPerPage.equals("0")) {
            return this.tableItemsPerPage;
        } else {
            return TABLES_ITEMS_PER_PAGE_DEFAULT;
        }
    }

    /**
     * @param tableItemsPerPage the tableItemsPerPage to set
     */
    public void setTableItemsPerPage(String tableItemsPerPage) {
        this.tableItemsPerPage = tableItemsPerPage;
    }

    /**
     * @return the platformAndroidActive
     */
    public boolean isPlatformAndroidActive() {
        return platformAndroidActive;
    }

    /**
     * @param platformAndroidActive the platformAndroidActive to set
     */
    public void setPlatformAndroidActive(boolean platformAndroidActive) {
        this.platformAndroidActive = platformAndroidActive;
    }

    /**
     * @return the platformIosActive
     */
    public boolean isPlatformIosActive() {
        return platformIosActive;
    }

    /**
     * @param platformIosActive the platformIosActive to set
     */
    public void setPlatformIosActive(boolean platformIosActive) {
        this.platformIosActive = platformIosActive;
    }

    /**
     * @return the platformWindowsPhoneActive
     */
    public boolean isPlatformWindowsPhoneActive() {
        return platformWindowsPhoneActive;
    }

    /**
     * @return the platformWindowsDesktopActive
     */
    public boolean isPlatformWindowsDesktopActive() {
        return platformWindowsDesktopActive;
    }

    public boolean isPlatformAndroidIotActive() {
        return platformAndroidIotActive;
    }

    /**
     * @param platformWindowsPhoneActive the platformWindowsPhoneActive to set
     */
    public void setPlatformWindowsPhoneActive(boolean platformWindowsPhoneActive) {
        this.platformWindowsPhoneActive = platformWindowsPhoneActive;
    }

    /**
     * @return the refreshIntervall
     */
    public String getRefreshIntervall() {
        if (this.refreshIntervall != null && !this.refreshIntervall.isEmpty() && !refreshIntervall.equals("0")) {
            return this.refreshIntervall;
        } else {
            return REFRESH_IN_TASK_VIEW_DEFAULT;
        }
    }

    /**
     * @return true if refresh intervall is stop
     */
    public boolean isStopRefreshIntervall() {
        return refreshIntervall != null && refreshIntervall.equals("0");
    }

    /**
     * @param refreshIntervall the refreshIntervall to set
     */
    public void setRefreshIntervall(String refreshIntervall) {
        this.refreshIntervall = refreshIntervall;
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
        if (timezoneFromUserProperty != null) {
            this.timeZone = timezoneFromUserProperty;
        } else {
            this.timeZone = timeZone;
        }
        localeChangerBean.setTimeZoneForDisplay(this.timeZone);
    }

    /**
     * @return the vpp flag
     */
    public boolean isVPPUserAvailable() {
        return isVPPUserAvailable;
    }

    /**
     * @param isVPPUserAvailable set vpp flag
     */
    public void setVPPUserAvailable(boolean isVPPUserAvailable) {
        this.isVPPUserAvailable = isVPPUserAvailable;
    }

    public boolean isInternalUserAvailable() {
        return isInternalUserAvailable;
    }

    public void setInternalUserAvailable(boolean isInternalUserAvailable) {
        this.isInternalUserAvailable = isInternalUserAvailable;
    }

    /**
     * @return whether SMCaaS is configured
     */
    public boolean isSmcaaS() {
        return this.mdmConfig.getCoreSMCaaS();
    }

    public boolean isSmcInCloud() {
        return Boolean.TRUE.equals(this.mdmConfig.getCoreSMCaaS());
    }

    public boolean isSmcAvailable() {
        return smcAvailable;
    }

    public boolean isSmSecAvailable() {
        return smSecAvailable;
    }

    public boolean isCloudUserAvailable() {
        return isCloudUserAvailable;
    }

    public boolean isAzureUserAvailable() {
        return isAzureUserAvailable;
    }

    /**
     * For pages that need the SMC license: without it the caller's logger records the attempt and
     * the user is sent to the start page.
     */
    public void checkSmcLicense(Logger callerLogger) {
        if (!smcAvailable) {
            callerLogger.error("SMC is not licensed for customer " + getCustomerName());
            Utilities.navigateToPage("/content/index.xhtml");
        }
    }

    /**
     * For pages that need the SMSec license: without it the caller's logger records the attempt,
     * the user gets the given message and is sent to the given page.
     */
    public void checkSmSecLicense(Logger callerLogger, String redirectPage, String messageKey) {
        if (!smSecAvailable) {
            callerLogger.error("SMSec is not licensed for customer " + getCustomerName());
            Utilities.addGlobalMessageToContext(messageKey, FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage(redirectPage);
        }
    }

    /**
     * @return the name of the node executing the current request
     */
    public String getNodeName() {
        return this.mdmConfig.getJbossNodeName();
    }

    public boolean isExternalUserAvailable() {
        return isExternalUserAvailable;
    }

    public void setExternalUserAvailable(boolean isExternalUserAvailable) {
        this.isExternalUserAvailable = isExternalUserAvailable;
    }

    /**
     * @return the locale
     */
    public String getLocale() {
        return locale;
    }

    /**
     * @param locale the locale to set
     */
    public void setLocale(String locale) {
        this.locale = locale;
    }

    public boolean isLdapEmailFieldAvailable() {
        return ldapEmailFieldAvailable;
    }

    public void setLdapEmailFieldAvailable(boolean ldapEmailFieldAvailable) {
        this.ldapEmailFieldAvailable = ldapEmailFieldAvailable;
    }

    /**
     * @return the url to the online help
     */
    public String getHelpUrl() {
        String helpUrl = "";
        if (mdmConfig.getGuiHelpLink().toLowerCase().endsWith("pdf")) {
            helpUrl = mdmConfig.getGuiHelpLink();
        } else {
            helpUrl = mdmConfig.getGuiHelpLink() + "#"
                    + ViewIdConverter.getConvertedId(sessionInformation.isMtaWorkingInMtaAccount());
        }
        String helpLocale = mapHelpLocale(localeChangerBean.getCurrentLocale());
        helpUrl = helpUrl.replace(LOCALE_PLACECOLDER, helpLocale);
        return helpUrl;
    }

    /* map help locale depending on current locale */
    private String mapHelpLocale(Locale currentLocale) {
        String helpLocale = null;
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
                // global fallback for zh
                helpLocale = "zh-cn";
                break;
            // zh has sublanguages depending on country code cn, sg or tw
            case "zh_cn":
                helpLocale = "zh-cn";
                break;
            case "zh_CN":
                helpLocale = "zh-cn";
                break;
            case "ja":
                helpLocale = "ja-jp";
                break;
            default:
                helpLocale = "en-us";
                break;
        }

        if (currentLocale.getLanguage().equals("zh")) {
            if (!currentLocale.getCountry().isEmpty() && !currentLocale.getCountry().equalsIgnoreCase("cn")
                    && !currentLocale.getCountry().equalsIgnoreCase("sg")) {
                // not found: default to english
                helpLocale = "en-us";
            }
        }

        return helpLocale;
    }

    public String getCustomerFqdn() {
        return customerFqdn;
    }

    public boolean isExtendedDeviceDetailsActive() {
        return extendedDeviceDetailsActive;
    }

    public void setExtendedDeviceDetailsActive(boolean extendedDeviceDetailsActive) {
        this.extendedDeviceDetailsActive = extendedDeviceDetailsActive;
    }

    /**
     * @return whether this is an mta in its mta account.
     */
    public boolean isMtaInMtaCustomer() {
        return sessionInformation.isMtaWorkingInMtaAccount();
    }

    /**
     * @return true if transitions legacy level is set to normal
     */
    public boolean isTransitionLegacyLevelNormal() {
        return mdmConfig.getTransitionsLegacyLevel();
    }

    /**
     * @return the imperialUnits
     */
    public boolean isImperialUnits() {
        return imperialUnits;
    }

    /**
     * @param imperialUnits the imperialUnits to set
     */
    public void setImperialUnits(boolean imperialUnits) {
        this.imperialUnits = imperialUnits;
    }
}
