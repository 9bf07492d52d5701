package com.dalvavio.mobilecontrol.server.adminui.profiles.android.afwdo;
import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.server.adminui.profiles.android.AndroidProfileBaseBean;
import com.dalvavio.mobilecontrol.server.adminui.profiles.android.AndroidProfileModelManager;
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
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * View-scoped editor state for the EAS, WiFi and VPN sections of an Android device-owner profile.
 * tmpProfileSectionExtended holds the section being edited; null means the next save creates a new
 * section.
 */
@Named ("androidForWorkDeviceOwnerModelManager")
@ViewScoped
public class AndroidForWorkDeviceOwnerModelManager extends AndroidProfileBaseBean implements Serializable
{

    private final static Logger LOGGER = Logger.getLogger(AndroidProfileModelManager.class);


    // Receives every saved section through addOrReplaceProfileSectionExtended.
    protected SmcProfileContainer smcProfileContainer;

    //SectionExtended for editing
    protected ProfileSectionExtended tmpProfileSectionExtended;


    /********* EAS ********************************/
    protected boolean easConfigured;

    protected String easDisplayName;
    protected String easEmailAddress;
    protected String easUser;
    protected String easServerPassword;
    protected String easDomain;
    protected String easSyncLookback;
    protected String easSenderName;
    protected String easServerAddress;

    protected String easIdentityCertificate;

    protected boolean easUseSsl;
    protected boolean easUseTls;
    protected boolean easAcceptAllCertificates;


    protected List<SelectItem> selectableEasSyncLookBacks;


    /********** WIFI *******************************/
    //general
    protected String wifiSSID;
    protected String wifiPasswordEap;
    protected String wifiAnonymousIdentity;

    //certificates
    protected String wifiCaCertificate;
    protected String wifiClientCertificate;

    protected String wifiPhase2AuthType;
    protected String wifiPrivateKeyForEapTls;
    protected String wifiSecurityType;
    protected String wifiUserIdentityForEap;
    protected String wifiWepKeyIndex = "0";
    protected String wifiPasswordForEap;
    protected String wifiPassword;

    //only UI
    protected boolean showWifiEap = false;
    protected boolean showWifiCodeForPskAndWep = false;
    protected boolean showWifiPhase2 = false;

    protected boolean showPhase2ForEapPeap = false;


    /** List with CA certificates */
    protected List<SelectItem> wifiCaCertificates;

    protected List<SelectItem> selectableWifiSecurityTypes;
    protected List<SelectItem> selectableWifiPhase2AuthType;
    protected List<SelectItem> selectableWifiPhase2EapPeapAuthType;


    /************* VPN ***************************/
    protected List<SelectItem> selectableVpnTypes;

    protected String vpnType;
    protected String vpnName;
    protected String vpnHost;


    protected String vpnClientCert;

    protected String vpnIpsecPsk;
    protected String vpnUserPassword;

    protected String vpnUsername;

    protected boolean showVpnCiscoClientCertType;
    protected boolean showVpnClientCert;
    protected boolean showVpnCaCert;
    protected boolean showVpnUserPassword;
    protected boolean showVpnUsername;
    protected boolean showVpnIpsecPsk;





    //*********************************************
    //**************** EAS ************************
    //*********************************************

    protected void initEasSelectables()
    {
        LOGGER.debug("initEasSelectables()");
        selectableEasSyncLookBacks = new ArrayList<>();
        // The stored syncLookback value is the item value "1" to "5", from one day up to one
        // month, not the label.
        selectableEasSyncLookBacks.add( new SelectItem("1", Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_eas_periodSyncEmails_settings_oneDay")));
        selectableEasSyncLookBacks.add(new SelectItem("2", Utilities.getLocalizedMessage("config_android_editConfiguration_eas_periodSyncEmails_settings_threeDays")));
        selectableEasSyncLookBacks.add(new SelectItem("3", Utilities.getLocalizedMessage("config_android_editConfiguration_eas_periodSyncEmails_settings_oneWeek")));
        selectableEasSyncLookBacks.add(new SelectItem("4", Utilities.getLocalizedMessage("config_android_editConfiguration_eas_periodSyncEmails_settings_twoWeeks")));
        selectableEasSyncLookBacks.add(new SelectItem("5", Utilities.getLocalizedMessage("config_android_editConfiguration_eas_periodSyncEmails_settings_oneMonths")));
    }


    // Only parameters present in the section replace the current field values. useSsl, useTls and
    // acceptAllCertificates become false when missing, because Boolean.parseBoolean returns false
    // for null or any text other than "true".
    protected void initEasFromProfile(ProfileSectionExtended pse)
    {
        LOGGER.debug("initEasFromProfile()");
        tmpProfileSectionExtended = pse;

        String tmpEasServerHost = null;
        //Init elements from section


        if (tmpProfileSectionExtended.getParameter("displayName") != null)
        {
            easDisplayName = tmpProfileSectionExtended.getParameterValue("displayName");
        }

        if (tmpProfileSectionExtended.getParameter("emailAddress") != null)
        {
            easEmailAddress = tmpProfileSectionExtended.getParameterValue("emailAddress");
        }

        if (tmpProfileSectionExtended.getParameter("easUser") != null)
        {
            easUser = tmpProfileSectionExtended.getParameterValue("easUser");
        }

        if (tmpProfileSectionExtended.getParameter("easDomain") != null)
        {
            easDomain = tmpProfileSectionExtended.getParameterValue("easDomain");
        }

        if (tmpProfileSectionExtended.getParameter("syncLookback") != null)
        {
            easSyncLookback = tmpProfileSectionExtended.getParameterValue("syncLookback");
        }

        if (tmpProfileSectionExtended.getParameter("senderName") != null)
        {
            easSenderName = tmpProfileSectionExtended.getParameterValue("senderName");
        }


        String tmpEasServerPathPrefix = tmpProfileSectionExtended.getParameterValue("serverPathPrefix");


        if (tmpProfileSectionExtended.getParameter("serverAddress") != null)
        {
            tmpEasServerHost = tmpProfileSectionExtended.getParameterValue("serverAddress");
        }


        easIdentityCertificate =  tmpProfileSectionExtended.getParameterValue("clientCertificate");

        easUseSsl = Boolean.parseBoolean(tmpProfileSectionExtended.getParameterValue("useSsl"));
        easUseTls = Boolean.parseBoolean(tmpProfileSectionExtended.getParameterValue("useTls"));
        easAcceptAllCertificates = Boolean.parseBoolean(tmpProfileSectionExtended.getParameterValue("acceptAllCertificates"));



        //Join host and path prefix into the displayed server address
        if (tmpEasServerPathPrefix != null)
        {
            easServerAddress = tmpEasServerHost + "/" + tmpEasServerPathPrefix;
        } else
        {
            easServerAddress = tmpEasServerHost;
        }


    }

    //When EAS is not in profile
    void initEasDefault()
    {
        //general
        LOGGER.debug("initEasDefault()");
        easDisplayName = null;
        // The %_..._% tokens are stored as literal text; this class does not replace them.
        easEmailAddress = "%_EMAILADDRESS_%";
        easUser = "%_USERNAME_%";
        easServerPassword = null;
        easDomain = null;
        easSyncLookback = null;
        easSenderName = "%_EMAILADDRESS_%";

        //Server
        easServerAddress = null;

        easIdentityCertificate = null;
        // New EAS accounts start with SSL on, and with TLS and accept-all-certificates off.
        easUseSsl = true;
        easUseTls = false;
        easAcceptAllCertificates = false;
    }


    /**
     * Save button for EAS
     */
    public void onSaveEas()
    {
        LOGGER.debug("onSaveEas()");
        String sectionName = "exchangeAccount";


        // The section is rebuilt from scratch on every save, so any parameter not added again
        // below is dropped. Reusing the edited section's uuid ties the rebuilt section to the one
        // it replaces; a new section gets a random uuid.
        if (tmpProfileSectionExtended != null)
        {
            //Changing existing
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, "1", tmpProfileSectionExtended.getUuid(), easDisplayName));
        } else
        {
            //creating new
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, "1", UUID.randomUUID().toString(), easDisplayName));
        }

        //Cut http, prefix
        String tmpEasServerPathPrefix = null;
        // easServerAddress must be non-null here. The scheme check ignores case, and the stripped
        // value is written back into the field, so the form then shows the address without the
        // scheme.
        if (easServerAddress.toLowerCase().startsWith("http://"))
        {
            easServerAddress = easServerAddress.substring("http://".length());
        } else if (easServerAddress.toLowerCase().startsWith("https://"))
        {
            easServerAddress = easServerAddress.substring("https://".length());
        }

        // The limit of 2 splits only at the first slash. For example, "host/a/b" gives host "host"
        // and prefix "a/b", and "host/" gives an empty prefix, which the blank check below leaves
        // out.
        String[] split = easServerAddress.split("/", 2);

        String tmpEasServerHost = split[0];
        if (split.length > 1)
        {
            tmpEasServerPathPrefix = split[1];
        }


        tmpProfileSectionExtended.addParameter("displayName", easDisplayName);

        tmpProfileSectionExtended.addParameter("emailAddress", easEmailAddress);

        tmpProfileSectionExtended.addParameter("easUser", easUser);

        tmpProfileSectionExtended.addParameter("easDomain", easDomain);

        tmpProfileSectionExtended.addParameter("syncLookback", easSyncLookback);

        tmpProfileSectionExtended.addParameter("senderName", easSenderName);

        //server
        tmpProfileSectionExtended.addParameter("serverAddress", tmpEasServerHost);

        if (StringUtils.isNotBlank(tmpEasServerPathPrefix))
        {
            tmpProfileSectionExtended.addParameter("serverPathPrefix", tmpEasServerPathPrefix);
        }

        tmpProfileSectionExtended.addParameter("useSsl", String.valueOf(easUseSsl));
        tmpProfileSectionExtended.addParameter("useTls", String.valueOf(easUseTls));
        tmpProfileSectionExtended.addParameter("acceptAllCertificates", String.valueOf(easAcceptAllCertificates));

        // " - - - " is the "no certificate selected" entry, so it is treated like an empty value
        // and the parameter is left out.
        if (StringUtils.isNotBlank(easIdentityCertificate) && !easIdentityCertificate.equals(" - - - "))
        {
            tmpProfileSectionExtended.addParameter("clientCertificate", easIdentityCertificate);
        }

        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalEas"));
        tmpProfileSectionExtended.setDescription(easDisplayName);
        String ssl = "";
        if (easUseSsl)
        {
            ssl = ", SSL";
        }
        // The summary uses the scheme-less address with its path, e.g. "host/path, user@domain,
        // SSL". The SSL suffix appears only when easUseSsl is set.
        tmpProfileSectionExtended.setDetails(easServerAddress + ", " + easEmailAddress + ssl);
        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);
        easConfigured = true;
        // Clearing the edited section makes the next EAS edit without a loaded section create a
        // new one instead of overwriting this one.
        tmpProfileSectionExtended = null;
        currentPage = "/content/profiles/android/afwdo/showAndroidForWorkProfile.xhtml";
    }





    //*********************************************
    //**************** WIFI ************************
    //*********************************************
    private void initWifiSelectables()
    {
        LOGGER.debug("initWifiSelectables()");

       selectableWifiSecurityTypes = new ArrayList<>();
        selectableWifiSecurityTypes.add(new SelectItem("none", Utilities.getLocalizedMessage("general_none")));
        selectableWifiSecurityTypes.add(new SelectItem("wep", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_wep")));

        selectableWifiSecurityTypes.add(new SelectItem("psk", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_psk")));
        selectableWifiSecurityTypes.add(new SelectItem("eap-peap", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_eapPeap")));
        selectableWifiSecurityTypes.add(new SelectItem("eap-tls", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_eapTls")));
        selectableWifiSecurityTypes.add(new SelectItem("eap-ttls", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_eapTtls")));


        //Phase 2 Authentication
        selectableWifiPhase2AuthType = new ArrayList<>();
        selectableWifiPhase2AuthType.add(new SelectItem("PAP", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_pap")));
        selectableWifiPhase2AuthType.add(new SelectItem("CHAP", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_chap")));
        selectableWifiPhase2AuthType.add(new SelectItem("MSCHAP", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_mschap")));
        selectableWifiPhase2AuthType.add(new SelectItem("MSCHAPV2", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_mschapv2")));

        selectableWifiPhase2EapPeapAuthType = new ArrayList<>();
        selectableWifiPhase2EapPeapAuthType.add(new SelectItem("none", Utilities.getLocalizedMessage("general_none")));
        selectableWifiPhase2EapPeapAuthType.add(new SelectItem("MSCHAPV2", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_mschapv2")));
    }



    // Unlike the field initialiser, the WEP key index is reset to null here. Saving does not read
    // it.
    private void initWifiDefault()
    {
        LOGGER.debug("initWifiDefault()");
         wifiSSID = null;
        wifiPasswordEap = null;
        wifiAnonymousIdentity = null;

        //certificates
        wifiCaCertificate = null;
        wifiClientCertificate = null;

       wifiPhase2AuthType = null;
        wifiPrivateKeyForEapTls = null;
        wifiSecurityType = null;
        wifiUserIdentityForEap = null;
        wifiWepKeyIndex = null;
        wifiPasswordForEap = null;
        wifiPassword = null;

        //only UI
        showWifiEap = false;
        showWifiCodeForPskAndWep = false;
        showWifiPhase2 = false;

        showPhase2ForEapPeap = false;

        // Ca certificates
        wifiCaCertificates = null;
    }






    // Fields are overwritten only when their parameter exists, so values already in the bean stay
    // otherwise. wifiSecurityType must be non-null by the first comparison below. The show flags
    // set here mirror onChangeWifiSecurityType.
    private void initWifiFromProfile(ProfileSectionExtended pse)
    {
        LOGGER.debug("initWifiFromProfile()");
        tmpProfileSectionExtended = pse;

        if (tmpProfileSectionExtended.getParameter("ssid") != null)
        {
            wifiSSID = tmpProfileSectionExtended.getParameterValue("ssid");
        }

        if (tmpProfileSectionExtended.getParameter("security") != null)
        {
            wifiSecurityType = tmpProfileSectionExtended.getParameterValue("security");
        }

        if (wifiSecurityType.equals("psk"))
        {
            if (tmpProfileSectionExtended.getParameter("psk") != null)
            {
                wifiPassword = tmpProfileSectionExtended.getParameterValue("psk");
            }
            showWifiCodeForPskAndWep = true;
        } else if (wifiSecurityType.equals("wep"))
        {

            if (tmpProfileSectionExtended.getParameter("wepKey1") != null)
            {
                wifiPassword = tmpProfileSectionExtended.getParameterValue("wepKey1");
            }
            showWifiCodeForPskAndWep = true;
        } else if (!wifiSecurityType.equals("none"))
        {
            // Any type other than psk, wep and none is treated as EAP. The last branch covers EAP
            // types other than tls, ttls and peap, which load only the password.
            showWifiEap = true;
            showWifiPhase2 = false;
            showPhase2ForEapPeap = false;

            if (tmpProfileSectionExtended.getParameter("userIdentity") != null)
            {
                wifiUserIdentityForEap = tmpProfileSectionExtended.getParameterValue("userIdentity");
            }

            if (tmpProfileSectionExtended.getParameter("anonymousIdentity") != null)
            {
                wifiAnonymousIdentity = tmpProfileSectionExtended.getParameterValue("anonymousIdentity");
            }

            if (tmpProfileSectionExtended.getParameter("clientCertification") != null)
            {
                wifiClientCertificate= tmpProfileSectionExtended.getParameterValue("clientCertification");
            }


            if (tmpProfileSectionExtended.getParameter("caCertificate") != null)
            {
                wifiCaCertificate = tmpProfileSectionExtended.getParameterValue("caCertificate");
            }

            if (wifiSecurityType.equals("eap-tls"))
            {
                if (tmpProfileSectionExtended.getParameter("privateKey") != null)
                {
                    wifiPasswordEap =tmpProfileSectionExtended.getParameterValue("privateKey");
                }
            } else if (wifiSecurityType.equals("eap-ttls"))
            {
                if (tmpProfileSectionExtended.getParameter("phase2") != null)
                {
                    wifiPhase2AuthType =tmpProfileSectionExtended.getParameterValue("phase2");
                }

                if (tmpProfileSectionExtended.getParameter("password") != null)
                {
                    wifiPasswordForEap =tmpProfileSectionExtended.getParameterValue("password");
                }

                showWifiPhase2 = true;
            } else if (wifiSecurityType.equals("eap-peap"))
            {
                if (tmpProfileSectionExtended.getParameter("phase2") != null)
                {
                    wifiPhase2AuthType =tmpProfileSectionExtended.getParameterValue("phase2");
                }
                if (tmpProfileSectionExtended.getParameter("password") != null)
                {
                    wifiPasswordForEap =tmpProfileSectionExtended.getParameterValue("password");
                }

                showPhase2ForEapPeap = true;

            } else
            {
                if (tmpProfileSectionExtended.getParameter("password") != null)
                {
                    wifiPasswordForEap =tmpProfileSectionExtended.getParameterValue("password");
                }
            }
        }
    }


    /**
     * Save button for WiFi
     */
    public void onSaveWifi()
    {
        LOGGER.debug("onSaveWifi()");
        if (tmpProfileSectionExtended != null)
        {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("wifi", "1", tmpProfileSectionExtended.getUuid(), wifiSSID));
        } else
        {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("wifi", "1", UUID.randomUUID().toString(), wifiSSID));
        }

        tmpProfileSectionExtended.addParameter("ssid", wifiSSID);
        tmpProfileSectionExtended.addParameter("security", wifiSecurityType);

        if (wifiSecurityType.equals("psk"))
        {
            tmpProfileSectionExtended.addParameter("psk", wifiPassword);
        } else if (wifiSecurityType.equals("wep"))
        {
            // WEP is always written with key index "0" and the key under wepKey1, whatever
            // wifiWepKeyIndex holds.
            tmpProfileSectionExtended.addParameter("wepKeyId", "0");
            tmpProfileSectionExtended.addParameter("wepKey1", wifiPassword);
        } else if (!wifiSecurityType.equals("none"))
        {
            tmpProfileSectionExtended.addParameter("userIdentity", wifiUserIdentityForEap);
            tmpProfileSectionExtended.addParameter("anonymousIdentity", wifiAnonymousIdentity);

            // EAP types need a client certificate. Without one the method returns before anything
            // is stored and the page does not change. tmpProfileSectionExtended already holds the
            // rebuilt section with the same uuid, so a retry still targets the original section.
            if (StringUtils.isNotEmpty(wifiClientCertificate) && !" - - - ".equals(wifiClientCertificate))
            {
                tmpProfileSectionExtended.addParameter("clientCertification", wifiClientCertificate);
            } else
            {
                return;
            }

            if (StringUtils.isNotEmpty(wifiCaCertificate) && !" - - - ".equals(wifiCaCertificate))
            {
                tmpProfileSectionExtended.addParameter("caCertificate", wifiCaCertificate);
            }

            if (wifiSecurityType.equals("eap-tls"))
            {
                //eap-tls (sets privateKey)
                tmpProfileSectionExtended.addParameter("privateKey", wifiPasswordForEap);

            } else if (wifiSecurityType.equals("eap-ttls"))
            {
                //eap-ttls (sets password)
                tmpProfileSectionExtended.addParameter("phase2", wifiPhase2AuthType);
                tmpProfileSectionExtended.addParameter("password", wifiPasswordForEap);
            } else if (wifiSecurityType.equals("eap-peap"))
            {
                //eap-peap(sets phase2. If none: not set)
                if(!"none".equals(wifiPhase2AuthType)){
                    tmpProfileSectionExtended.addParameter("phase2", wifiPhase2AuthType);
                }
                tmpProfileSectionExtended.addParameter("password", wifiPasswordForEap);
            } else
            {
                tmpProfileSectionExtended.addParameter("password", wifiPasswordForEap);
            }
        }

        String securityType = "";
        // selectableWifiSecurityTypes must be initialised before saving. If no entry matches
        // wifiSecurityType, the details show only the prefix with an empty type.
        for (SelectItem item : selectableWifiSecurityTypes)
        {
            if (item.getValue().equals(wifiSecurityType))
            {
                if (item.getValue().equals("eap-peap"))
                {
                    securityType = Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_eapPeap");
                } else if (item.getValue().equals("eap-tls"))
                {
                    securityType = Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_eapTls");
                } else if (item.getValue().equals("eap-ttls"))
                {
                    securityType = Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_eapTtls");
                } else
                {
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
        currentPage = "/content/profiles/android/afwdo/showAndroidForWorkProfile.xhtml";
    }


    // Every flag is reset first so that switching types never leaves fields from the previous type
    // visible. The checks use substrings: "eap-ttls" matches "ttls" and shows phase 2, while
    // "eap-tls" shows only the shared EAP fields. newValue must be non-null.
    public void onChangeWifiSecurityType(ValueChangeEvent valueChangeEvent)
    {
        LOGGER.debug("onChangeWifiSecurityType()");
        String newValue = (String) valueChangeEvent.getNewValue();
        showWifiEap = false;
        showWifiCodeForPskAndWep = false;
        showWifiPhase2 = false;
        showPhase2ForEapPeap = false;
        if (newValue.contains("eap"))
        {
            showWifiEap = true;

            if (newValue.contains("ttls"))
            {
                showWifiPhase2 = true;
            }else if(newValue.contains("eap-peap")){
                showPhase2ForEapPeap = true;
            }
        } else if (!"none".equals(newValue))
        {
            // Any non-EAP value other than "none" (wep, psk) shows the shared key field.
            showWifiCodeForPskAndWep = true;
        }
    }


    //*********************************************
    //**************** VPN ************************
    //*********************************************
    private void initVpnSelectables()
    {
        LOGGER.debug("initVpnSelectables()");
        selectableVpnTypes = new ArrayList<>();
        // Item values are the stored VPN type keys, and initVpnDefault preselects "l2tpIpsecPsk".
        selectableVpnTypes.add(new SelectItem("l2tpIpsecPsk", Utilities.getLocalizedMessage("config_android_editConfiguration_vpn_value_ipsec_psk")));
        selectableVpnTypes.add(new SelectItem("l2tpIpsecCrt", Utilities.getLocalizedMessage("config_android_editConfiguration_vpn_value_ipsec_crt")));
    }

    private void initVpnDefault()
    {
        LOGGER.debug("initVpnDefault()");
         vpnClientCert = null;
        vpnHost = null;
        vpnName = null;

        //default selected
        vpnType = "l2tpIpsecPsk";

        //UI
        showVpnCiscoClientCertType = false;
        showVpnClientCert = false;
        showVpnCaCert = false;

        showVpnUserPassword = true;
        showVpnUsername = true;
        showVpnIpsecPsk = true;

        vpnUsername = null;
        vpnUserPassword = null;
        //preshared key
        vpnIpsecPsk = null;

    }


}
