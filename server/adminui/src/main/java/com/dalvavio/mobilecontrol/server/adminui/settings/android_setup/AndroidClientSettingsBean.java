/*
 * Loads the customer's Android client settings into view-scoped fields, feeds them to the settings
 * page with visibility and rights checks, and writes them back on save.
 * refreshAndroidClientSettings reads customer properties through customerProvider and derives the
 * installation source ("hosted" or "playstore") by comparing the stored client URLs with the
 * system playstore URLs. onSaveAndroidClientSettings checks rights, validates hosted APK URLs in
 * MTA or central backend setups, and writes every property inside one customerProvider.save
 * callback. It then reloads the customer and runs the refresh again, so the fields show what was
 * actually stored. The check* methods combine userBean, sessionInformation and system flags to
 * decide which panels the page shows.
 */
package com.dalvavio.mobilecontrol.server.adminui.settings.android_setup;

import com.dalvavio.mobilecontrol.server.adminui.settings.AbstractSettingsBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Backing bean for the android client related settings, e.g. playstore/hosted client installation source, baidu push
 */
@Named(value = "androidClientSettingsBean")
@ViewScoped
public class AndroidClientSettingsBean extends AbstractSettingsBean implements Serializable {

    private static final long serialVersionUID = 6545947204746847967L;

    private static final Logger LOGGER = Logger.getLogger(AndroidClientSettingsBean.class);

    /**
     * Full client ids of the two hosted APK URL inputs, used by checkHostedApkUrl to attach a
     * validation error to the right field. They must match the form and tab view ids on the page.
     */
    private static final String CMP_ID_SMSEC_HOSTED_APK_URL =
            "androidSettingsForm:androidSetupTabView:settingsGeneralAndroidClientSmSecSettingsHostedApkUrl";
    private static final String CMP_ID_SMC_HOSTED_APK_URL =
            "androidSettingsForm:androidSetupTabView:settingsGeneralAndroidClientSettingsHostedApkUrl";

    @Inject
    private MdmSystemConfiguration mdmSystemConfig;

    @Inject
    private SessionInformation sessionInformation;

    /**
     * Holds "hosted" or "playstore", the values returned by getHostedApkSource and
     * getPlaystoreSource. It is bound to the page and derived from the stored URLs, not saved as a
     * property of its own.
     */
    private String clientAndroidInstallationSource;
    private String clientAndroidInstallationSourceHostedApkUrl;
    private List<SelectItem> clientAndroidInstallationSources;
    private boolean androidBaiduPushEnabled;
    /**
     * Loaded only when the sync interval panel is visible, so otherwise it keeps its earlier
     * value, which is null after the first init.
     */
    private String clientAndroidSyncInterval;
    private List<SelectItem> clientAndroidSyncIntervalItems;
    private String clientAndroidSmSecInstallationSourceHostedApkUrl;
    private List<SelectItem> androidManagementModeSelectItems;
    private String selectedAndroidManagementMode;

    @PostConstruct
    @Override
    public void init() {
        LOGGER.debug("init()");
        super.init();
        refreshAndroidClientSettings();
        // The option lists are built once per view; refreshAndroidClientSettings does not rebuild
        // them.
        clientAndroidInstallationSources = Utilities.generateClientAndroidInstallationSourcesSelectItems();
        clientAndroidSyncIntervalItems = Utilities.generateClientAndroidSyncIntervalSelectItems();
        androidManagementModeSelectItems = Utilities.generateAndroidManagementModeSelectItems();
    }

    public void refreshAndroidClientSettings() {
        LOGGER.debug("refreshAndroidClientSettings()");
        androidBaiduPushEnabled = customerProvider.getPropertyValueAsBoolean("android.baiduPushEnabled");

        String androidClientURL = customerProvider.getPropertyValue("androidClientUrl");
        String androidClientSmSecURL = customerProvider.getPropertyValue("androidClientSmSecUrl");
        // The source is "hosted" when either stored client URL is non-empty and differs from its
        // system playstore URL. For example, an empty androidClientUrl and an
        // androidClientSmSecUrl equal to the SmSec playstore URL give "playstore". Null or empty
        // URLs always count as playstore.
        if ((!StringUtils.isEmpty(androidClientURL) &&
                !androidClientURL.equals(mdmSystemConfig.getAndroidClientPlaystoreUrl())) ||
                (!StringUtils.isEmpty(androidClientSmSecURL) &&
                !androidClientSmSecURL.equals(mdmSystemConfig.getAndroidClientSmSecPlaystoreUrl()))) {
            clientAndroidInstallationSource = "hosted";
        } else {
            clientAndroidInstallationSource = "playstore";
        }

        // Hosted APK URLs are loaded whatever the source is, so the inputs keep their last saved
        // value when the user switches back to hosted.
        clientAndroidInstallationSourceHostedApkUrl =
                customerProvider.getPropertyValue("androidClientApkUrl");


        clientAndroidSmSecInstallationSourceHostedApkUrl =
                customerProvider.getPropertyValue("androidClientSmSecApkUrl");

        // Uses the same visibility rule as the panel and falls back to "1440" when the customer
        // has no such property.
        if (checkShowAppSyncIntervalPanel()) {
            clientAndroidSyncInterval = CustomerUtils.getPropertyValueOrDefault(customerProvider.get(),
                    "android.ClientSyncInterval", "1440");
        }

        // Falls back to "enterprise" when the customer has no management mode stored.
        selectedAndroidManagementMode =
                CustomerUtils.getPropertyValueOrDefault(customerProvider.get(), "android.management.mode",
                        "enterprise");
    }

    /**
     * The UI passes its own flag to SecurityUtilities; the save action calls this with false.
     */
    public boolean checkUpdateAndroidClientTab(boolean methodCallByUi) {
        return checkShowAndroidClientTab() &&
                SecurityUtilities.hasUserSufficientRights("UPDATE_ANDROID_CLIENT_CONFIG", methodCallByUi);
    }

    /**
     * @return true if the android settings tab is accessible
     */
    public boolean checkShowAndroidClientTab() {
        // Java's && binds tighter than ||, so the closing Android IoT clause makes the result true
        // on its own, whatever the MTA and user checks give.
        return ((sessionInformation.isMtaWorkingInMtaAccount() ||
                userBean.isSmcInCloud()) ||
                (userBean.isSmcAvailable() || userBean.isSmSecAvailable()) &&
                (userBean.isSmcInCloud() || !sessionInformation.isMtaWorkingInMtaAccount())) &&
                (isPlatformAndroidAvailable() && isPlatformAndroid()) || (isPlatformAndroidIotAvailable() && isPlatformAndroidIot());
    }

    public boolean checkShowAndroidManagementModePanel() {
        return userBean.isSmcAvailable();
    }

    /**
     * @return true if the app source panel is accessible
     */
    public boolean checkShowAppSourcePanel() {
        // The panel stays hidden when neither client type is available to the user.
        if (!userBean.isSmcAvailable() && !userBean.isSmSecAvailable()) {
            return false;
        }

        // The visibility rule is inverted by setup: in the central UI or core SMCaaS the panel
        // shows only outside an MTA account, otherwise only inside one.
        if (systemProperties.isCentralUI() || mdmSystemConfig.getCoreSMCaaS()) {
            return !sessionInformation.isMtaWorkingInMtaAccount();
        }
        return sessionInformation.isMtaWorkingInMtaAccount();
    }

    /**
     * The SMC URL input shows only while "hosted" is selected; the SmSec check below works the
     * same way.
     */
    public boolean checkShowAppSourceUrlSmc() {
        return userBean.isSmcAvailable() && "hosted".equals(
                clientAndroidInstallationSource);
    }

    public boolean checkShowAppSourceUrlSmsec() {
        return userBean.isSmSecAvailable() && "hosted".equals(
                clientAndroidInstallationSource);
    }

    /**
     * Checks if the app sync interval panel should be accessible
     *
     * @return true if the app sync interval panel is accessible
     */
    public boolean checkShowAppSyncIntervalPanel() {
        // The same rule also decides whether refresh and save touch the sync interval at all.
        return userBean.isSmcAvailable() && !sessionInformation.isMtaWorkingInMtaAccount();
    }

    /**
     * Checks if the baidu cloud push panel should be shown
     *
     * @return true if the baidu cloud push settings should be shown
     */
    public boolean checkShowBaiduCloudPushPanel() {
        if (!userBean.isSmcAvailable() && !userBean.isSmSecAvailable()) {
            return false;
        }

        // When at least one client type is available, the panel shows only outside an MTA account.
        return !sessionInformation.isMtaWorkingInMtaAccount();
    }

    public boolean checkShowMandatoryFieldDescription() {
        // Mandatory-field hints apply only to the hosted URL inputs, so they need both the source
        // panel and the hosted selection.
        return checkShowAppSourcePanel() && "hosted".equals(
                clientAndroidInstallationSource);
    }

    /**
     * Saves the client settings for android.
     * <p>
     * Depending on the selection the PlayStore URLs or entered hosted APK Urls will be saved to the
     * customer entity.
     */
    public void onSaveAndroidClientSettings() {
        LOGGER.debug("onSaveAndroidClientSettings()");
        // Rights are checked again on the server side, with methodCallByUi set to false.
        if (!checkUpdateAndroidClientTab(false)) {
            return;
        }

        // URL validation runs only in MTA or central backend setups. In other setups hosted URLs
        // are neither checked nor written, because setSourceFromUserInput is gated by the same
        // condition further down.
        if (isMtaOrCentralBackend() && !checkHostedApkUrl()) {
            return;
        }

        // All property writes happen inside one save callback on the customer entity.
        customerProvider.save(customer -> {
            customer.setProperty("android.management.mode"
                    , selectedAndroidManagementMode);

            customer.setProperty("android.baiduPushEnabled",
                    BooleanParser.parseStringText(androidBaiduPushEnabled));

            // The currently stored values are read first so the helpers can skip writes that would
            // not change anything.
            String androidClientURL = customer.getPropertyValue("androidClientUrl");
            String androidClientAPKURL = customer.getPropertyValue("androidClientApkUrl");
            String androidClientSmSecURL = customer.getPropertyValue("androidClientSmSecUrl");
            String androidClientSmSecAPKURL = customer.getPropertyValue("androidClientSmSecApkUrl");

            // With "playstore", both client URLs are reset to the system playstore URLs. With
            // "hosted" outside MTA or central backend setups, the URL properties are left
            // unchanged.
            if ("playstore".equals(clientAndroidInstallationSource)) {
                setSourceFromSystemConfig(customer, androidClientURL, androidClientSmSecURL);
            } else if (isMtaOrCentralBackend()) {
                setSourceFromUserInput(customer, androidClientAPKURL, androidClientSmSecAPKURL);
            }

            if (checkShowAppSyncIntervalPanel()) {
                // Save app sync interval
                customer.setProperty("android.ClientSyncInterval", clientAndroidSyncInterval);
            }
        });

        // Reload to get the active settings from customer
        customerProvider.reloadCustomer();
        // After the reload, refresh derives the source again from the saved URLs. For example,
        // choosing hosted with a URL equal to the playstore URL shows "playstore" afterwards.
        refreshAndroidClientSettings();
        userBean.refresh();
    }

    /**
     * True whenever the system is a central backend; otherwise true only for an MTA in an MTA
     * customer.
     */
    protected boolean isMtaOrCentralBackend() {
        return (userBean.isMtaInMtaCustomer() && !systemProperties.isCentralBackend()) ||
                systemProperties.isCentralBackend();
    }

    /**
     * For each available client type, the entered hosted URL goes into both the ApkUrl property
     * and the Url property. The Url property is what refresh compares against the playstore URL.
     */
    private void setSourceFromUserInput(Customer customer, String androidClientAPKURL, String androidClientSmSecAPKURL) {
        if (userBean.isSmcAvailable()) {
            // The ApkUrl property is written only when it is missing or changed, while the Url
            // property is always overwritten.
            if (androidClientAPKURL == null ||
                    !androidClientAPKURL.equals(clientAndroidInstallationSourceHostedApkUrl)) {

                customer.setProperty("androidClientApkUrl",
                        clientAndroidInstallationSourceHostedApkUrl);
            }

            customer.setProperty("androidClientUrl", clientAndroidInstallationSourceHostedApkUrl);
        }

        if (userBean.isSmSecAvailable()) {
            if (androidClientSmSecAPKURL == null ||
                    !androidClientSmSecAPKURL.equals(clientAndroidSmSecInstallationSourceHostedApkUrl)) {
                customer.setProperty("androidClientSmSecApkUrl",
                                     clientAndroidSmSecInstallationSourceHostedApkUrl);
            }
            customer.setProperty("androidClientSmSecUrl",
                                 clientAndroidSmSecInstallationSourceHostedApkUrl);
        }
    }

    /**
     * equals is called on the system value, so a null stored URL counts as different and gets
     * overwritten.
     */
    private void setSourceFromSystemConfig(Customer customer, String androidClientURL,
                                           String androidClientSmSecURL) {
        if (!mdmSystemConfig.getAndroidClientPlaystoreUrl().equals(androidClientURL)) {
            customer.setProperty("androidClientUrl",
                    mdmSystemConfig.getAndroidClientPlaystoreUrl());
        }
        if (!mdmSystemConfig.getAndroidClientSmSecPlaystoreUrl().equals(androidClientSmSecURL)) {
            customer.setProperty("androidClientSmSecUrl",
                    mdmSystemConfig.getAndroidClientSmSecPlaystoreUrl());
        }
    }

    /**
     * Runs only when the source is not "playstore" and parses each available client's URL with
     * java.net.URL, which checks syntax and protocol without contacting the host. The SMC URL is
     * checked first, so if both URLs are invalid, only the SMC field is flagged before the method
     * returns false.
     */
    private boolean checkHostedApkUrl() {
        if (!"playstore".equals(clientAndroidInstallationSource)) {
            if (userBean.isSmcAvailable()) {
                try {
                    new URL(clientAndroidInstallationSourceHostedApkUrl);
                } catch (MalformedURLException mURLE) {
                    LOGGER.error("hosted client apk URL not valid");
                    Utilities.addErrorToComponent(CMP_ID_SMC_HOSTED_APK_URL, "url_not_invalid",
                                                  "url_not_invalid",
                                                  FacesMessage.SEVERITY_ERROR);
                    Utilities.addGlobalMessageToContext("url_not_invalid",
                                                        FacesMessage.SEVERITY_ERROR);
                    return false;
                }
            }
            if (userBean.isSmSecAvailable()) {
                try {
                    new URL(clientAndroidSmSecInstallationSourceHostedApkUrl);
                } catch (MalformedURLException mURLE) {
                    LOGGER.error("hosted client apk URL not valid");
                    Utilities.addErrorToComponent(CMP_ID_SMSEC_HOSTED_APK_URL, "url_not_invalid",
                                                  "url_not_invalid",
                                                  FacesMessage.SEVERITY_ERROR);
                    Utilities.addGlobalMessageToContext("url_not_invalid",
                                                        FacesMessage.SEVERITY_ERROR);
                    return false;
                }
            }
        }
        return true;
    }

    public String getClientAndroidInstallationSource() {
        return clientAndroidInstallationSource;
    }

    public void setClientAndroidInstallationSource(String clientAndroidInstallationSource) {
        this.clientAndroidInstallationSource = clientAndroidInstallationSource;
    }

    public List<SelectItem> getClientAndroidInstallationSources() {
        return clientAndroidInstallationSources;
    }

    public String getClientAndroidInstallationSourceHostedApkUrl() {
        return clientAndroidInstallationSourceHostedApkUrl;
    }

    public void setClientAndroidInstallationSourceHostedApkUrl(String clientAndroidInstallationSourceHostedApkUrl) {
        this.clientAndroidInstallationSourceHostedApkUrl = clientAndroidInstallationSourceHostedApkUrl;
    }

    /**
     * Constants the page uses as select values; the checks in this bean compare
     * clientAndroidInstallationSource against the same literals.
     */
    public String getPlaystoreSource() {
        return "playstore";
    }

    public String getHostedApkSource() {
        return "hosted";
    }


    public boolean isAndroidBaiduPushEnabled() {
        return androidBaiduPushEnabled;
    }

    public void setAndroidBaiduPushEnabled(boolean androidBaiduPushEnabled) {
        this.androidBaiduPushEnabled = androidBaiduPushEnabled;
    }

    public void setClientAndroidSyncInterval(String clientAndroidSyncInterval) {
        this.clientAndroidSyncInterval = clientAndroidSyncInterval;
    }

    public String getClientAndroidSyncInterval() {
        return clientAndroidSyncInterval;
    }

    public List<SelectItem> getClientAndroidSyncIntervalItems() {
        return clientAndroidSyncIntervalItems;
    }

    public String getClientAndroidSmSecInstallationSourceHostedApkUrl() {
        return clientAndroidSmSecInstallationSourceHostedApkUrl;
    }

    public void setClientAndroidSmSecInstallationSourceHostedApkUrl(
            String clientAndroidSmSecInstallationSourceHostedApkUrl) {
        this.clientAndroidSmSecInstallationSourceHostedApkUrl = clientAndroidSmSecInstallationSourceHostedApkUrl;
    }

    public List<SelectItem> getAndroidManagementModeSelectItems() {
        return androidManagementModeSelectItems;
    }

    public void setAndroidManagementModeSelectItems(
            List<SelectItem> androidManagementModeSelectItems) {
        this.androidManagementModeSelectItems = androidManagementModeSelectItems;
    }

    public String getSelectedAndroidManagementMode() {
        return selectedAndroidManagementMode;
    }

    public void setSelectedAndroidManagementMode(
            String selectedAndroidManagementMode) {
        this.selectedAndroidManagementMode = selectedAndroidManagementMode;
    }
}
