/*
 * Wraps one Windows configuration item (password policy, restrictions, Wi-Fi, root certificate or
 * Exchange account) as a display row. Each constructor builds a Config from a localized type
 * label, the item's payload UUID, a shared page path and the item's name where it has one. It also
 * turns the item's numeric result code into localized status text. getLocalizedStatus maps code n
 * to the constant MSG_KEY_STATUS_n through reflection and then looks up that constant's message.
 * The type field is set only through its setter.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.windesktop;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Config;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.EasAccount;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.PasswordPolicy;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Restrictions;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.RootCertificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Wifi;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WinDesktopConfigWithState {

    private static Log logger = LogFactory.getLog(WinDesktopConfigWithState.class);

    public static final String MSG_KEY_TYPE_SCEP = "config_windowsphone_configurationGeneral_scep";
    public static final String MSG_KEY_TYPE_RESTRICTIONS = "config_windowsphone_configurationGeneral_restrictions";
    public static final String MSG_KEY_TYPE_PASSWORDPOLICY = "config_windowsphone_configurationGeneral_code";
    public static final String MSG_KEY_TYPE_EXCHANGEACCOUNT = "config_windowsphone_configurationGeneral_eas";
    public static final String MSG_KEY_TYPE_CLIENTCERTIFICATE = "general_clientCertificate";
    public static final String MSG_KEY_TYPE_WIFI = "config_appleiphone_configurationGeneral_wifi";
    public static final String MSG_KEY_TYPE_ROOTCERTIFICATE = "general_rootCertificate";
    public static final String MSG_KEY_TYPE_APP_RESTRICTIONS = "config_windowsphone_configurationGeneral_appRestrictions";

    /**
     * Must match the names of the status constants below exactly, because getLocalizedStatus
     * appends the numeric code to this prefix to find a field by name.
     */
    public static final String MSG_KEY_STATUS_PREFIX = "MSG_KEY_STATUS_";

    /**
     * Codes 0 to 9 each have a constant; for example, code 5 resolves through MSG_KEY_STATUS_5.
     * These must stay public static String fields, because Class.getField finds only public fields
     * and get(null) reads a static value.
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
     * Every row links to this same page, whatever the item type.
     */
    private static final String WINPHONE_CONFIG_PAGE = "/content/inv_management/devices/installesWinPhoneProfiles/showWinPhoneConfig.jsp";

    private Config config;
    /**
     * None of the constructors sets this field, so it stays null until setType is called.
     */
    private String type;
    private String status;

    public WinDesktopConfigWithState(final PasswordPolicy pwdPolicy) {

        this.config = new Config(Utilities.getLocalizedMessage(MSG_KEY_TYPE_PASSWORDPOLICY), pwdPolicy.getPayloadUUID(),
                WINPHONE_CONFIG_PAGE, "", "", "");

        // A password policy with no result yet is shown with code 8, whose key is the "unknown"
        // result message.
        if (null == pwdPolicy.getResult()) {
            this.status = getLocalizedStatus(8);
        } else {
            this.status = getLocalizedStatus(pwdPolicy.getResult().getCode());
        }
    }

    public WinDesktopConfigWithState(final Restrictions restrictions) {
        this.config = new Config(Utilities.getLocalizedMessage(MSG_KEY_TYPE_RESTRICTIONS),
                restrictions.getPayloadUUID(), WINPHONE_CONFIG_PAGE, "", "", "");

        // Unlike the password-policy constructor, this one and the ones below read
        // getResult().getCode() with no null check.
        this.status = getLocalizedStatus(restrictions.getResult().getCode());
    }

    public WinDesktopConfigWithState(final Wifi wifi) {
        // Wi-Fi rows show the WLAN profile's name; the other rows use the certificate name or the
        // account name.
        this.config = new Config(Utilities.getLocalizedMessage(MSG_KEY_TYPE_WIFI), wifi.getPayloadUUID(),
                WINPHONE_CONFIG_PAGE, wifi.getWlanProfile().getName(), "", "");

        this.status = getLocalizedStatus(wifi.getResult().getCode());
    }

    public WinDesktopConfigWithState(final RootCertificate rootCert) {
        this.config = new Config(Utilities.getLocalizedMessage(MSG_KEY_TYPE_ROOTCERTIFICATE), rootCert.getPayloadUUID(),
                WINPHONE_CONFIG_PAGE, rootCert.getCertificateName(), "", "");
        this.status = getLocalizedStatus(rootCert.getResult().getCode());
    }

    public WinDesktopConfigWithState(final EasAccount eas) {
        this.config = new Config(Utilities.getLocalizedMessage(MSG_KEY_TYPE_EXCHANGEACCOUNT), eas.getPayloadUUID(),
                WINPHONE_CONFIG_PAGE, eas.getAccountName(), "", "");

        this.status = getLocalizedStatus(eas.getResult().getCode());
    }

    public Config getConfig() {
        return this.config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Resolves a code in two steps: a reflective field lookup gives a message key, and the key
     * gives the localized text. For example, 3 reads MSG_KEY_STATUS_3 and then localizes its key.
     * A code such as 12 or -1 has no matching field, so the exception is logged and the fallback
     * "unknown status 12" is returned.
     */
    public static String getLocalizedStatus(final int status) {
        // The fallback is returned whenever the field lookup or the message lookup throws.
        String localizedStatus = "unknown status " + status;
        try {
            // message keys are looked up by field name: MSG_KEY_STATUS_<code>
            final String messageKey = (String) WinDesktopConfigWithState.class.getField(MSG_KEY_STATUS_PREFIX + status).get(null);
            localizedStatus = Utilities.getLocalizedMessage(messageKey);
        } catch (Exception e) {
            logger.error("could not find message key for status " + status, e);
        }
        return localizedStatus;
    }
}
