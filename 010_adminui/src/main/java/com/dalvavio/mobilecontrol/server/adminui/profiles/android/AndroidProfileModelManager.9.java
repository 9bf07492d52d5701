package com.dalvavio.mobilecontrol.server.adminui.profiles.android;

import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.ProfileSectionExtended;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.SmcProfileContainer;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Named;

/**
 * View-scoped editor for the EAS, Wi-Fi and VPN sections of an Android profile. Each save rebuilds
 * the whole section from the form fields and puts it into smcProfileContainer, replacing any
 * section with the same UUID.
 */
@Named(value = "androidProfileModelManager")
@ViewScoped
public class AndroidProfileModelManager extends AndroidProfileBaseBean implements Serializable {

    private SmcProfileContainer smcProfileContainer;
    /**
     * Section currently being edited, or null when the form is for a new section. Save uses it
     * only for its UUID.
     */
    private ProfileSectionExtended tmpProfileSectionExtended;

    // -> General: EAS
    private String easDisplayName;
    private String easEmailAddress;
    private String easUser;
    private String easServerPassword;
    private String easDomain;
    private String easSyncLookback;
    private String easSyncInterval;
    private String easSenderName;
    private String easServerAddress;
    private String easIdentityCertificate;
    private boolean easUseSsl;
    private boolean easUseTls;
    private boolean easIsDefault;
    private boolean easAcceptAllCertificates;
    private boolean easAllowEmailForwarding;
    private boolean easAllowHtmlEmail;
    private boolean easSyncCalendar;
    private boolean easSyncContacts;
    private boolean easSyncTasks;
    private boolean easSyncNotes;
    private String easIncomingAttachmentSize;

    // -> General: Wifi
    private List<SelectItem> selectableWifiSecurityTypes;
    private List<SelectItem> selectableWifiPhase2AuthType;
    private List<SelectItem> selectableWifiPhase2EapPeapAuthType;
    private List<SelectItem> wifiCaCertificates;
    private String wifiSSID;
    private String wifiPasswordEap;
    private String wifiAnonymousIdentity;
    private String wifiCaCertificate;
    private String wifiClientCertificate;
    private String wifiPhase2AuthType;
    private String wifiPrivateKeyForEapTls;
    private String wifiSecurityType;
    private String wifiUserIdentityForEap;
    private String wifiWepKeyIndex = "0";
    private String wifiPasswordForEap;
    private String wifiPassword;
    private boolean showWifiEap = false;
    private boolean showWifiCodeForPskAndWep = false;
    private boolean showWifiPhase2 = false;
    private boolean showPhase2ForEapPeap = false;

    // -> General: VPN
    private List<SelectItem> selectableVpnTypes;
    private List<SelectItem> selectableVpnCiscoCertTypes;
    private String vpnType;
    private String vpnName;
    private String vpnHost;
    private String vpnClientCert;
    private String vpnCaCert;
    private String vpnIpsecPsk;
    private String vpnUserPassword;
    private String vpnUsername;
    private String vpnCiscoCertType;
    private boolean showVpnCiscoClientCertType;
    private boolean showVpnClientCert;
    private boolean showVpnCaCert;
    private boolean showVpnUserPassword;
    private boolean showVpnUsername;
    private boolean showVpnIpsecPsk;

    //<editor-fold defaultstate="collapsed" desc="EAS">
    private void initEasDefault() {
        logger.debug("initEasDefault()");
        easDisplayName = null;
        easEmailAddress = "%_EMAILADDRESS_%";
        easUser = "%_USERNAME_%";
        easServerPassword = null;
        easDomain = null;
        easSyncLookback = null;
        easSyncInterval = null;
        easSenderName = "%_EMAILADDRESS_%";
        easServerAddress = null;
        easIdentityCertificate = null;
        easUseSsl = true;
        easUseTls = false;
        easIsDefault = false;
        easAcceptAllCertificates = false;
        easAllowEmailForwarding = false;
        easAllowHtmlEmail = false;
        easSyncCalendar = false;
        easSyncContacts = false;
        easSyncTasks = false;
        easSyncNotes = false;
        easIncomingAttachmentSize = null;
    }

    /**
     * Builds the EAS section from the form, stores it in the container and returns to the profile
     * page.
     */
    public void onSaveEas() {
        logger.debug("onSaveEas()");
        String sectionName = "exchangeAccount";
        // Container profiles store the account under a different section name. The rest of the
        // section has the same layout.
        if(isContainerProfile()){
            sectionName = "exchangeAccountKnox";
        }
        // Keeping the UUID of the section being edited lets addOrReplaceProfileSectionExtended
        // replace it in place. A new section gets a fresh random UUID instead.
        if (tmpProfileSectionExtended != null) {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, "1",
                    tmpProfileSectionExtended.getUuid(), easDisplayName));
        } else {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, "1",
                    UUID.randomUUID().toString(), easDisplayName));
        }
        String tmpEasServerHost = null;
        String tmpEasServerPathPrefix = null;
        if(easServerAddress.toLowerCase().startsWith("http://")){
            easServerAddress = easServerAddress.substring("http://".length());
        }
        else if(easServerAddress.toLowerCase().startsWith("https://")){
            easServerAddress = easServerAddress.substring("https://".length());
        }
        // Split "host/path" into the server host and an optional path prefix
        String[] split = easServerAddress.split("/", 2);
        tmpEasServerHost = split[0];
        if(split.length > 1){
            tmpEasServerPathPrefix = split[1];
        }
        tmpProfileSectionExtended.addParameter("displayName", easDisplayName);
        tmpProfileSectionExtended.addParameter("emailAddress", easEmailAddress);
        tmpProfileSectionExtended.addParameter("easUser", easUser);
        tmpProfileSectionExtended.addParameter("serverPassword", easServerPassword);
        tmpProfileSectionExtended.addParameter("easDomain", easDomain);
        tmpProfileSectionExtended.addParameter("syncLookback", easSyncLookback);
        tmpProfileSectionExtended.addParameter("syncInterval", easSyncInterval);
        tmpProfileSectionExtended.addParameter("senderName", easSenderName);
        tmpProfileSectionExtended.addParameter("serverAddress", tmpEasServerHost);
        if (tmpEasServerPathPrefix != null && !tmpEasServerPathPrefix.isEmpty()) {
            tmpProfileSectionExtended.addParameter("serverPathPrefix", tmpEasServerPathPrefix);
        }
        // Flags are stored as the strings "true" or "false".
        tmpProfileSectionExtended.addParameter("useSsl", String.valueOf(easUseSsl));
        tmpProfileSectionExtended.addParameter("useTls", String.valueOf(easUseTls));
        tmpProfileSectionExtended.addParameter("isDefault", String.valueOf(easIsDefault));
        tmpProfileSectionExtended.addParameter("acceptAllCertificates", String.valueOf(easAcceptAllCertificates));
        // Null, empty and " - - - " values are all left out, so no clientCertificate parameter is
        // written for them.
        if (easIdentityCertificate != null && !easIdentityCertificate.isEmpty() && !easIdentityCertificate.equals(" - - - ")) {
            tmpProfileSectionExtended.addParameter("clientCertificate", easIdentityCertificate);
        }
        tmpProfileSectionExtended.addParameter("allowEmailForwarding", String.valueOf(easAllowEmailForwarding));
        tmpProfileSectionExtended.addParameter("allowHtmlEmail", String.valueOf(easAllowHtmlEmail));
        // Bit mask of synced data: notes 8, tasks 4, contacts 2, calendar 1
        int pimSyncTmp = 0;
        if (easSyncNotes) {
            pimSyncTmp += Integer.parseInt("8");
        }
        if (easSyncTasks) {
            pimSyncTmp += Integer.parseInt("4");
        }
        if (easSyncContacts) {
            pimSyncTmp += Integer.parseInt("2");
        }
        if (easSyncCalendar) {
            pimSyncTmp += Integer.parseInt("1");
        }
        tmpProfileSectionExtended.addParameter("setDataSyncs", String.valueOf(pimSyncTmp));
        // The attachment size is only written when the field has text.
        if (easIncomingAttachmentSize != null && !easIncomingAttachmentSize.isEmpty()) {
            tmpProfileSectionExtended.addParameter("setIncomingAttachmentsSize", String.valueOf(easIncomingAttachmentSize));
        }

        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalEas"));
        tmpProfileSectionExtended.setDescription(easDisplayName);
        String ssl = "";
        if (easUseSsl) {
            ssl = ", SSL";
        }
        tmpProfileSectionExtended.setDetails(easServerAddress + ", " + easEmailAddress + ssl);

        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);
        // Clearing the edited section means the next save without a loaded section creates a new
        // one rather than overwriting this one.
        tmpProfileSectionExtended = null;
        currentPage = "/content/profiles/android/showProfile.xhtml";
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="WiFi">
    private void initWifiSelectables() {
        logger.debug("initWifiSelectables()");
        selectableWifiSecurityTypes = new ArrayList<>();
        selectableWifiSecurityTypes.add(new SelectItem("none", Utilities.getLocalizedMessage("general_none")));
        selectableWifiSecurityTypes.add(new SelectItem("wep", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_wep")));
        selectableWifiSecurityTypes.add(new SelectItem("psk", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_psk")));
        selectableWifiSecurityTypes.add(new SelectItem("eap-peap", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_eapPeap")
                + " [" + Utilities.getLocalizedMessage("general_label_android_safe2")
                + "] [" + Utilities.getLocalizedMessage("general_label_android_lg40")
                + "] [" + Utilities.getLocalizedMessage("general_label_android_sony5") + "]"));
        selectableWifiSecurityTypes.add(new SelectItem("eap-tls", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_eapTls")
                + " [" + Utilities.getLocalizedMessage("general_label_android_safe2") + "] ["
                + Utilities.getLocalizedMessage("general_label_android_lg40") + "] ["
                + Utilities.getLocalizedMessage("general_label_android_sony5") + "]"));
        selectableWifiSecurityTypes.add(new SelectItem("eap-ttls", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_eapTtls")
                + " [" + Utilities.getLocalizedMessage("general_label_android_safe2") + "] ["
                + Utilities.getLocalizedMessage("general_label_android_lg40") + "] ["
                + Utilities.getLocalizedMessage("general_label_android_sony5") + "]"));

        selectableWifiPhase2AuthType = new ArrayList<>();
        selectableWifiPhase2AuthType.add(new SelectItem("PAP", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_pap")));
        selectableWifiPhase2AuthType.add(new SelectItem("CHAP", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_chap")));
        selectableWifiPhase2AuthType.add(new SelectItem("MSCHAP", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_mschap")));
        selectableWifiPhase2AuthType.add(new SelectItem("MSCHAPV2", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_mschapv2")));

        // PEAP offers "none", which onSaveWifi turns into an absent phase2 parameter.
        selectableWifiPhase2EapPeapAuthType = new ArrayList<>();
        selectableWifiPhase2EapPeapAuthType.add(new SelectItem("none", Utilities.getLocalizedMessage("general_none")));
        selectableWifiPhase2EapPeapAuthType.add(new SelectItem("MSCHAPV2", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_mschapv2")));
    }

    private void initWifiDefault() {
        logger.debug("initWifiDefault()");
        wifiSSID = null;
        wifiPasswordEap = null;
        wifiAnonymousIdentity = null;
        wifiCaCertificate = null;
        wifiClientCertificate = null;
        wifiPhase2AuthType = null;
        wifiPrivateKeyForEapTls = null;
        wifiSecurityType = null;
        wifiUserIdentityForEap = null;
        // This replaces the "0" set by the field initializer, so after a reset the index is null.
        wifiWepKeyIndex = null;
        wifiPasswordForEap = null;
        wifiPassword = null;
        showWifiEap = false;
        showWifiCodeForPskAndWep = false;
        showWifiPhase2 = false;
        showPhase2ForEapPeap = false;
        wifiCaCertificates = null;
    }

    /**
     * Loads a Wi-Fi section into the form and makes it the section being edited. Parameters
     * missing from the section leave their fields unchanged, so reset with initWifiDefault first
     * for a clean form.
     */
    private void initWifiFromProfile(ProfileSectionExtended pse) {
        logger.debug("initWifiFromProfile()");
        tmpProfileSectionExtended = pse;
        if (tmpProfileSectionExtended.getParameter("ssid") != null) {
            wifiSSID = tmpProfileSectionExtended.getParameterValue("ssid");
        }
        if (tmpProfileSectionExtended.getParameter("security") != null) {
            wifiSecurityType = tmpProfileSectionExtended.getParameterValue("security");
        }
        // wifiSecurityType must be set at this point, either from the profile's "security"
        // parameter or from an earlier value, because every branch below dereferences it.
        if (wifiSecurityType.equals("psk")) {
            if (tmpProfileSectionExtended.getParameter("psk") != null) {
                wifiPassword = tmpProfileSectionExtended.getParameterValue("psk");
            }
            showWifiCodeForPskAndWep = true;
        } else if (wifiSecurityType.equals("wep")) {
            // WEP keys are always stored under "wepKey1", matching onSaveWifi. The key index is
            // not read back.
            if (tmpProfileSectionExtended.getParameter("wepKey1") != null) {
                wifiPassword = tmpProfileSectionExtended.getParameterValue("wepKey1");
            }
            showWifiCodeForPskAndWep = true;
        } else if (!wifiSecurityType.equals("none")) {
            showWifiEap = true;
            showWifiPhase2 = false;
            showPhase2ForEapPeap = false;

            if (tmpProfileSectionExtended.getParameter("userIdentity") != null) {
                wifiUserIdentityForEap = tmpProfileSectionExtended.getParameterValue("userIdentity");
            }
            if (tmpProfileSectionExtended.getParameter("anonymousIdentity") != null) {
                wifiAnonymousIdentity = tmpProfileSectionExtended.getParameterValue("anonymousIdentity");
            }
            if (tmpProfileSectionExtended.getParameter("clientCertification") != null) {
                wifiClientCertificate = tmpProfileSectionExtended.getParameterValue("clientCertification");
            }
            if (tmpProfileSectionExtended.getParameter("caCertificate") != null) {
                wifiCaCertificate = tmpProfileSectionExtended.getParameterValue("caCertificate");
            }
            if (wifiSecurityType.equals("eap-tls")) {
                if (tmpProfileSectionExtended.getParameter("privateKey") != null) {
                    wifiPasswordEap = tmpProfileSectionExtended.getParameterValue("privateKey");
                }
            } else if (wifiSecurityType.equals("eap-ttls")) {
                if (tmpProfileSectionExtended.getParameter("phase2") != null) {
                    wifiPhase2AuthType = tmpProfileSectionExtended.getParameterValue("phase2");
                }
                if (tmpProfileSectionExtended.getParameter("password") != null) {
                    wifiPasswordForEap = tmpProfileSectionExtended.getParameterValue("password");
                }
                showWifiPhase2 = true;
            } else if (wifiSecurityType.equals("eap-peap")) {
                if (tmpProfileSectionExtended.getParameter("phase2") != null) {
                    wifiPhase2AuthType = tmpProfileSectionExtended.getParameterValue("phase2");
                }
                if (tmpProfileSectionExtended.getParameter("password") != null) {
                    wifiPasswordForEap = tmpProfileSectionExtended.getParameterValue("password");
                }
                showPhase2ForEapPeap = true;
            } else if (tmpProfileSectionExtended.getParameter("password") != null) {
                wifiPasswordForEap = tmpProfileSectionExtended.getParameterValue("password");
            }
        }
    }

    /**
     * Builds the Wi-Fi section from the form. Only the parameters that belong to the chosen
     * security type are written.
     */
    public void onSaveWifi() {
        logger.debug("onSaveWifi()");
        if (tmpProfileSectionExtended != null) {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("wifi", "1",
                    tmpProfileSectionExtended.getUuid(), wifiSSID));
        } else {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("wifi", "1",
                    UUID.randomUUID().toString(), wifiSSID));
        }

        tmpProfileSectionExtended.addParameter("ssid", wifiSSID);
        tmpProfileSectionExtended.addParameter("security", wifiSecurityType);
        // The type strings compared here and below must match the values offered in
        // selectableWifiSecurityTypes.
        if (wifiSecurityType.equals("psk")) {
            tmpProfileSectionExtended.addParameter("psk", wifiPassword);
        } else if (wifiSecurityType.equals("wep")) {
            // The key id is always "0" and the key always goes to "wepKey1", whatever
            // wifiWepKeyIndex holds.
            tmpProfileSectionExtended.addParameter("wepKeyId", "0");
            tmpProfileSectionExtended.addParameter("wepKey1", wifiPassword);
        } else if (!wifiSecurityType.equals("none")) {
            tmpProfileSectionExtended.addParameter("userIdentity", wifiUserIdentityForEap);
            tmpProfileSectionExtended.addParameter("anonymousIdentity", wifiAnonymousIdentity);
            // Certificates that are null, empty or " - - - " are not written.
            if (wifiClientCertificate != null && !wifiClientCertificate.isEmpty() && !wifiClientCertificate.equals(" - - - ")) {
                tmpProfileSectionExtended.addParameter("clientCertification", wifiClientCertificate);
            }
            if (wifiCaCertificate != null && !wifiCaCertificate.isEmpty() && !wifiCaCertificate.equals(" - - - ")) {
                tmpProfileSectionExtended.addParameter("caCertificate", wifiCaCertificate);
            }
            if (wifiSecurityType.equals("eap-tls")) {
                tmpProfileSectionExtended.addParameter("privateKey", wifiPasswordForEap);
            } else if (wifiSecurityType.equals("eap-ttls")) {
                tmpProfileSectionExtended.addParameter("phase2", wifiPhase2AuthType);
                tmpProfileSectionExtended.addParameter("password", wifiPasswordForEap);
            } else if (wifiSecurityType.equals("eap-peap")) {
                // For EAP-PEAP, "none" means no phase2 parameter is written. wifiPhase2AuthType
                // must be non-null on this path.
                if (!wifiPhase2AuthType.equals("none")) {
                    tmpProfileSectionExtended.addParameter("phase2", wifiPhase2AuthType);
                }
                tmpProfileSectionExtended.addParameter("password", wifiPasswordForEap);
            } else {
                tmpProfileSectionExtended.addParameter("password", wifiPasswordForEap);
            }
        }
        // EAP types take the bare localized name, without the device tags that their select labels
        // carry. Other types reuse the select label. If no item matches, the details end with an
        // empty type.
        String securityType = "";
        for (SelectItem item : selectableWifiSecurityTypes) {
            if (item.getValue().equals(wifiSecurityType)) {
                if (item.getValue().equals("eap-peap")) {
                    securityType = Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_eapPeap");
                } else if (item.getValue().equals("eap-tls")) {
                    securityType = Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_eapTls");
                } else if (item.getValue().equals("eap-ttls")) {
                    securityType = Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_eapTtls");
                } else {
                    securityType = item.getLabel();
                }
                break;
            }
        }
        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalWifi"));
        tmpProfileSectionExtended.setDescription(wifiSSID);
        tmpProfileSectionExtended.setDetails(Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_securityType") + " " + securityType);
        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);
        tmpProfileSectionExtended = null;
        currentPage = "/content/profiles/android/showProfile.xhtml";
    }

    public void onChangeWifiSecurityType(ValueChangeEvent event) {
        logger.debug("onChangeWifiSecurityType()");
        String newValue = (String) event.getNewValue();
        // All panels are hidden first, so only the panels of the new type remain visible.
        showWifiEap = false;
        showWifiCodeForPskAndWep = false;
        showWifiPhase2 = false;
        showPhase2ForEapPeap = false;
        // Matching is by substring. "eap-ttls" shows phase 2, "eap-peap" shows the PEAP phase 2
        // choice, and "eap-tls" shows only the EAP fields. psk and wep show the shared code field.
        // The new value must be non-null.
        if (newValue.contains("eap")) {
            showWifiEap = true;
            if (newValue.contains("ttls")) {
                showWifiPhase2 = true;
            } else if (newValue.contains("eap-peap")) {
                showPhase2ForEapPeap = true;
            }
        } else if (!newValue.equals("none")) {
            showWifiCodeForPskAndWep = true;
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="VPN">
    private void initVpnSelectables() {
        logger.debug("initVpnSelectables()");
        selectableVpnTypes = new ArrayList<>();
        selectableVpnTypes.add(new SelectItem("l2tpIpsecPsk", Utilities.getLocalizedMessage("config_android_editConfiguration_vpn_value_ipsec_psk")));
        selectableVpnTypes.add(new SelectItem("l2tpIpsecCrt", Utilities.getLocalizedMessage("config_android_editConfiguration_vpn_value_ipsec_crt")));
        selectableVpnCiscoCertTypes = new ArrayList<>();
        selectableVpnCiscoCertTypes.add(new SelectItem("auto", Utilities.getLocalizedMessage("config_android_editConfiguration_vpn_cisco_certtype_value_auto")));
        selectableVpnCiscoCertTypes.add(new SelectItem("manual", Utilities.getLocalizedMessage("config_android_editConfiguration_vpn_cisco_certtype_value_manual")));
        selectableVpnCiscoCertTypes.add(new SelectItem("off", Utilities.getLocalizedMessage("config_android_editConfiguration_vpn_cisco_certtype_value_off")));
    }

    /**
     * Starts as an L2TP/IPsec PSK entry, so the user name, password and PSK fields are shown and
     * the certificate fields are hidden.
     */
    private void initVpnDefault() {
        logger.debug("initVpnDefault()");
        vpnClientCert = null;
        vpnHost = null;
        vpnName = null;
        vpnType = "l2tpIpsecPsk";
        vpnCiscoCertType = "auto";
        showVpnCiscoClientCertType = false;
        showVpnClientCert = false;
        showVpnCaCert = false;
        showVpnUserPassword = true;
        showVpnUsername = true;
        showVpnIpsecPsk = true;
        vpnUsername = null;
        vpnUserPassword = null;
        vpnIpsecPsk = null;
    }

    /**
     * Every parameter is read whatever the VPN type, and the type then decides which fields are
     * shown.
     */
    private void initVpnFromProfile(ProfileSectionExtended pse) {
        logger.debug("initVpnFromProfile()");
        tmpProfileSectionExtended = pse;
        vpnClientCert = tmpProfileSectionExtended.getParameterValue("userCertificate");
        vpnHost = tmpProfileSectionExtended.getParameterValue("serverName");
        vpnName = tmpProfileSectionExtended.getParameterValue("profileName");
        vpnType = tmpProfileSectionExtended.getParameterValue("vpnType");
        vpnCaCert = tmpProfileSectionExtended.getParameterValue("caCertificate");
        vpnUsername = tmpProfileSectionExtended.getParameterValue("userName");
        vpnUserPassword = tmpProfileSectionExtended.getParameterValue("userPassword");
        vpnIpsecPsk = tmpProfileSectionExtended.getParameterValue("ipsecPreSharedKey");
        // "Cisco" is not offered in selectableVpnTypes but is still recognized on load. Only the
        // client certificate flag is set here, shown just for "manual". All other flags keep their
        // previous values.
        if ("Cisco".equals(vpnType)) {
            vpnCiscoCertType = tmpProfileSectionExtended.getParameterValue("ciscoCertType");
            showVpnClientCert = "manual".equals(vpnCiscoCertType);
        } else if ("l2tpIpsecCrt".equals(vpnType)) {
            showVpnCiscoClientCertType = false;
            showVpnClientCert = true;
            showVpnCaCert = true;
            showVpnUserPassword = true;
            showVpnUsername = true;
            showVpnIpsecPsk = false;
        } else if ("l2tpIpsecPsk".equals(vpnType)) {
            showVpnCiscoClientCertType = false;
            showVpnUserPassword = true;
            showVpnIpsecPsk = true;
            showVpnUsername = true;
            showVpnClientCert = false;
            showVpnCaCert = false;
        }
    }

//</editor-fold>
}
