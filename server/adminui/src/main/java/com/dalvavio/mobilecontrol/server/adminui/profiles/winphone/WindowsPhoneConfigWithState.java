/*
 * Wraps one Windows configuration payload (SCEP, password policy, restrictions, app restrictions,
 * Exchange account, Wi-Fi, root or client certificate) as a Config plus a localized result text
 * for display. Each constructor builds the Config from a localized type label, the payload UUID, a
 * fixed detail page path and, for named payloads, a display name. It then turns the payload's
 * numeric result code into status text through getLocalizedStatus. That method finds the message
 * key by reflection on the MSG_KEY_STATUS_n constants.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.winphone;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.AppRestrictions;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Config;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.EasAccount;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.PasswordPolicy;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Pkcs12Certificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Restrictions;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.RootCertificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Scep;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Wifi;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wrapper for a Windows configuration which contains also the configuration
 * state.
 */
public class WindowsPhoneConfigWithState {

    private static Log logger = LogFactory.getLog(WindowsPhoneConfigWithState.class);

    public static final String MSG_KEY_TYPE_SCEP = "config_windowsphone_configurationGeneral_scep";
    public static final String MSG_KEY_TYPE_RESTRICTIONS = "config_windowsphone_configurationGeneral_restrictions";
    public static final String MSG_KEY_TYPE_PASSWORDPOLICY = "config_windowsphone_configurationGeneral_code";
    public static final String MSG_KEY_TYPE_EXCHANGEACCOUNT = "config_windowsphone_configurationGeneral_eas";
    public static final String MSG_KEY_TYPE_CLIENTCERTIFICATE = "general_clientCertificate";
    public static final String MSG_KEY_TYPE_WIFI = "config_appleiphone_configurationGeneral_wifi";
    public static final String MSG_KEY_TYPE_ROOTCERTIFICATE = "general_rootCertificate";
    public static final String MSG_KEY_TYPE_APP_RESTRICTIONS = "config_windowsphone_configurationGeneral_appRestrictions";

    /**
     * Joined with the numeric code to name the constant that getLocalizedStatus reads. The status
     * constants must stay public and keep the exact MSG_KEY_STATUS_<code> form, because getField
     * finds only public fields by exact name.
     */
    public static final String MSG_KEY_STATUS_PREFIX = "MSG_KEY_STATUS_";
    /**
     * Constants exist for codes 0 to 9; any other code has no matching field and falls back to the
     * unknown-status text.
     */
    public static final String MSG_KEY_STATUS_0 = "config_windowsphone_result_ok";
    public static final String MSG_KEY_STATUS_1 = "config_windowsphone_result_notSupported";
    public static final String MSG_KEY_STATUS_2 = "config_windowsphone_result_notFound";
    public static final String MSG_KEY_STATUS_3 = "config_windowsphone_result_ignored";
    public static final String MSG_KEY_STATUS_4 = "config_windowsphone_result_incomplete";
    public static final String MSG_KEY_STATUS_5 = "config_windowsphone_result_failed";
    public static final String MSG_KEY_STATUS_6 = "config_windowsphone_result_invalidArgs";
    public static final String MSG_KEY_STATUS_7 = "config_windowsphone_result_denied";
    public static final String MSG_KEY_STATUS_8 = "config_windowsphone_result_unknown";
    public static final String MSG_KEY_STATUS_9 = "config_windowsphone_result_missing";

    /**
     * Passed as the page path to every Config built here.
     */
    private static final String WINPHONE_CONFIG_PAGE = "/content/inv_management/devices/installesWinPhoneProfiles/showWinPhoneConfig.jsp";

    private Config config;

    private String type;

    private String status;

    public WindowsPhoneConfigWithState(Scep scep) {
        // Config gets the localized type label, the payload UUID, the page path and the display
        // name, followed by two empty strings.
        config = new Config(Utilities.getLocalizedMessage(MSG_KEY_TYPE_SCEP), scep.getPayloadUUID(),
                WINPHONE_CONFIG_PAGE, scep.getDisplayName(), "", "");
        status = getLocalizedStatus(scep.getResult().getCode());
    }

    public WindowsPhoneConfigWithState(PasswordPolicy pwdPolicy) {
        config = new Config(Utilities.getLocalizedMessage(MSG_KEY_TYPE_PASSWORDPOLICY), pwdPolicy.getPayloadUUID(),
                WINPHONE_CONFIG_PAGE, "", "", "");

        // A missing result is treated as code 8, which maps to MSG_KEY_STATUS_8, instead of
        // dereferencing null.
        if (pwdPolicy.getResult() == null) {
            status = getLocalizedStatus(8);
        } else {
            status = getLocalizedStatus(pwdPolicy.getResult().getCode());
        }
    }

    public WindowsPhoneConfigWithState(Restrictions restrictions) {
        config = new Config(Utilities.getLocalizedMessage(MSG_KEY_TYPE_RESTRICTIONS), restrictions.getPayloadUUID(),
                WINPHONE_CONFIG_PAGE, "", "", "");
        status = getLocalizedStatus(restrictions.getResult().getCode());
    }

    public WindowsPhoneConfigWithState(AppRestrictions restrictions) {
        config = new Config(Utilities.getLocalizedMessage(MSG_KEY_TYPE_APP_RESTRICTIONS), restrictions.getPayloadUUID(),
                WINPHONE_CONFIG_PAGE, "", "", "");
        status = getLocalizedStatus(restrictions.getResult().getCode());
    }

    public WindowsPhoneConfigWithState(EasAccount eas) {
        config = new Config(Utilities.getLocalizedMessage(MSG_KEY_TYPE_EXCHANGEACCOUNT), eas.getPayloadUUID(),
                WINPHONE_CONFIG_PAGE, eas.getAccountName(), "", "");
        status = getLocalizedStatus(eas.getResult().getCode());
    }

    public WindowsPhoneConfigWithState(Wifi wifi) {
        // The display name comes from the nested WLAN profile, not from the Wifi payload itself.
        config = new Config(Utilities.getLocalizedMessage(MSG_KEY_TYPE_WIFI), wifi.getPayloadUUID(),
                WINPHONE_CONFIG_PAGE, wifi.getWlanProfile().getName(), "", "");
        status = getLocalizedStatus(wifi.getResult().getCode());
    }

    public WindowsPhoneConfigWithState(RootCertificate rootCert) {
        config = new Config(Utilities.getLocalizedMessage(MSG_KEY_TYPE_ROOTCERTIFICATE), rootCert.getPayloadUUID(),
                WINPHONE_CONFIG_PAGE, rootCert.getCertificateName(), "", "");
        status = getLocalizedStatus(rootCert.getResult().getCode());
    }

    public WindowsPhoneConfigWithState(Pkcs12Certificate pkcs12Cert) {
        // Client certificates use the general client-certificate label key, not a Windows-specific
        // one.
        config = new Config(Utilities.getLocalizedMessage(MSG_KEY_TYPE_CLIENTCERTIFICATE), pkcs12Cert.getPayloadUUID(),
                WINPHONE_CONFIG_PAGE, pkcs12Cert.getCertificateName(), "", "");
        status = getLocalizedStatus(pkcs12Cert.getResult().getCode());
    }

    /**
     * @return the config
     */
    public Config getConfig() {
        return config;
    }

    /**
     * @param config
     *            the config to set
     */
    public void setConfig(Config config) {
        this.config = config;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type
     *            the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status
     *            the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public static String getLocalizedStatus(int status) {
        // Returned when the lookup fails, e.g. code 12 has no constant, so the result is "unknown
        // status 12".
        String localizedStatus = "unknown status " + status;
        try {
          // message key is looked up by the name of the matching MSG_KEY_STATUS_ constant
          String messageKey = (String) WindowsPhoneConfigWithState.class.getField(
                  MSG_KEY_STATUS_PREFIX + status).get(
                          WindowsPhoneConfigWithState.class);
          localizedStatus = Utilities.getLocalizedMessage(messageKey);
        } catch (Exception e) {
          // The broad catch covers NoSuchFieldException for codes without a constant and any
          // failure while localizing; the error is logged with its stack trace and the fallback
          // text is kept.
          logger.error("could not find message key for status " + status, e);
        }
        return localizedStatus;
    }
}
