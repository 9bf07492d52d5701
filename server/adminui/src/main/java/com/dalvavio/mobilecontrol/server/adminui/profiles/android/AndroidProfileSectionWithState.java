/*
 * Wraps one Android ProfileSection for display in the admin UI and turns its raw type string and
 * numeric result code into localized labels when it is built. Each lookup builds a constant name
 * from a prefix plus the type or code and reads that public static field by reflection. The
 * field's value is used as a message key for Utilities.getLocalizedMessage. If no constant exists,
 * the failure is logged and a readable "unknown ..." text is used instead. The section's
 * parameters are wrapped once into AndroidProfileSectionParameter objects.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.android;

import com.dalvavio.mobilecontrol.android.profile.Parameter;
import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jboss.logging.Logger;

public class AndroidProfileSectionWithState {

    private static final Logger logger = Logger.getLogger(AndroidProfileSectionWithState.class);

    /**
     * Type constants are found by name as this prefix plus the upper-cased section type, so adding
     * a type means adding a field named to match. Several types share one message key, so for
     * example restrictions and restrictionsKnox get the same label.
     */
    public static final String MSG_KEY_TYPE_PREFIX = "MSG_KEY_TYPE_";
    public static final String MSG_KEY_TYPE_APPPROTECTION = "config_android_editConfiguration_generalAppProtection";
    public static final String MSG_KEY_TYPE_WIFI = "config_android_editConfiguration_generalWifi";
    public static final String MSG_KEY_TYPE_RESTRICTIONS = "config_android_editConfiguration_generalRestrictions";
    public static final String MSG_KEY_TYPE_RESTRICTIONSKNOX = "config_android_editConfiguration_generalRestrictions";
    public static final String MSG_KEY_TYPE_PASSWORDPOLICY = "config_android_editConfiguration_generalCode";
    public static final String MSG_KEY_TYPE_PASSWORDPOLICYKNOX = "config_android_editConfiguration_generalCode";
    public static final String MSG_KEY_TYPE_EXCHANGEACCOUNT = "config_android_editConfiguration_generalEas";
    public static final String MSG_KEY_TYPE_EXCHANGEACCOUNTKNOX = "config_android_editConfiguration_generalEas";
    public static final String MSG_KEY_TYPE_VPN = "config_android_editConfiguration_generalVpn";
    public static final String MSG_KEY_TYPE_CERTIFICATE = "config_android_editConfiguration_generalCertificate";
    public static final String MSG_KEY_TYPE_APPLICATIONCONTROL = "config_android_editConfiguration_generalAppControl";
    public static final String MSG_KEY_TYPE_SMSECSCANNERPOLICY = "config_android_editConfiguration_generalSmsecScannerPolicy";
    public static final String MSG_KEY_TYPE_SMSECWEBFILTERING = "config_android_editConfiguration_generalSmsecWebfiltering";

    public static final String MSG_KEY_TYPE_SCANNERPOLICY = "config_android_editConfiguration_generalSmsecScannerPolicy";
    public static final String MSG_KEY_TYPE_WEBFILTERINGPOLICY = "config_android_editConfiguration_generalSmsecWebfiltering";
    public static final String MSG_KEY_TYPE_SMENCPOLICY = "config_appleiphone_configurationGeneral_mobileEncryption";
    public static final String MSG_KEY_TYPE_PREMIUMRESTRICTIONS = "config_android_editConfiguration_generalPremiumRestrictions";

    public static final String MSG_KEY_TYPE_SCEP = "config_appleiphone_configurationGeneral_scep";
    public static final String MSG_KEY_TYPE_APN = "config_appleiphone_configurationGeneral_apn";
    
    public static final String MSG_KEY_TYPE_KIOSKMODE = "config_android_editConfiguration_generalKioskMode";
    
    /**
     * Status constants are found as this prefix plus the decimal result code, so only codes 0 to
     * 10 have a key here.
     */
    public static final String MSG_KEY_STATUS_PREFIX = "MSG_KEY_STATUS_";
    public static final String MSG_KEY_STATUS_0 = "config_android_result_ok";
    public static final String MSG_KEY_STATUS_1 = "config_android_result_notSupported";
    public static final String MSG_KEY_STATUS_2 = "config_android_result_notFound";
    public static final String MSG_KEY_STATUS_3 = "config_android_result_ignored";
    public static final String MSG_KEY_STATUS_4 = "config_android_result_incomplete";
    public static final String MSG_KEY_STATUS_5 = "config_android_result_failed";
    public static final String MSG_KEY_STATUS_6 = "config_android_result_invalidArgs";
    public static final String MSG_KEY_STATUS_7 = "config_android_result_denied";
    public static final String MSG_KEY_STATUS_8 = "config_android_result_unknown";
    public static final String MSG_KEY_STATUS_9 = "config_android_result_missing";
    public static final String MSG_KEY_STATUS_10 = "config_android_result_keystoreNotReady";
    
    private ProfileSection section;
    private String type;
    /**
     * Holds the localized status label, not the numeric code; type likewise holds the localized
     * label, not the raw type.
     */
    private String status;
    private List<AndroidProfileSectionParameter> params;

    /**
     * Labels and parameter wrappers are computed only here, so later calls to setSection do not
     * refresh type, status or params. The section and its result must be non-null.
     */
    public AndroidProfileSectionWithState(ProfileSection section) {
        this.section = section;
        this.type = getLocalizedType(section.getType());
        this.status = getLocalizedStatus(section.getResult().getCode());
        this.params = new ArrayList<AndroidProfileSectionParameter>();

        // The parameter list follows the iteration order of the section's parameter map's values.
        for (Parameter param : section.getParameters().values()) {
            this.params.add(new AndroidProfileSectionParameter(param));
        }
    }

    /**
     * For example, code 3 reads MSG_KEY_STATUS_3 and localizes "config_android_result_ignored".
     * Code 11 or a negative code has no such field, so the NoSuchFieldException is logged and
     * "unknown status 11" is returned.
     */
    public static String getLocalizedStatus(int status) {
        String localizedType = "unknown status " + status;
        try {
            // The fields are static, so the object passed to get is ignored.
            String messageKey = (String) AndroidProfileSectionWithState.class.getField(MSG_KEY_STATUS_PREFIX + status).get(AndroidProfileSectionWithState.class);
            localizedType = Utilities.getLocalizedMessage(messageKey);
        } catch (Exception e) {
            logger.error("could not find message key for status " + status, e);
        }
        return localizedType;
    }
    
    public String getLocalizedType(String type) {

        String localizedType = "unknown type " + type;
        try {
            // For example, "wifi" becomes MSG_KEY_TYPE_WIFI. A null type throws inside the try, so
            // it is logged and yields "unknown type null".
            String messageKey = (String) AndroidProfileSectionWithState.class.getField(MSG_KEY_TYPE_PREFIX + type.toUpperCase()).get(AndroidProfileSectionWithState.class);
            localizedType = Utilities.getLocalizedMessage(messageKey);
        } catch (Exception e) {
            logger.error("could not find message key for type " + type, e);
        }
        return localizedType;
    }

    /**
     * check, if it makes sense to display the name of the section in the admin ui
     */
    public boolean isNameAvailable() {
        // This compares the raw section type, case-sensitively, so "passwordPolicyKnox" or
        // "PasswordPolicy" still return true.
        if (Arrays.asList(new String[] {"passwordPolicy", "restrictions"}).contains(section.getType())) {
            return false;
        }
        
        return true;
    }
    
    public ProfileSection getSection() {
        return section;
    }

    /**
     * Replaces only the wrapped section; the stored labels and params still describe the section
     * given to the constructor, while getName follows the new one.
     */
    public void setSection(ProfileSection section) {
        this.section = section;
    }

    public String getType() {
        return type;
    }

    /**
     * Overwrites the display label only; it is not re-localized and does not change the section.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<AndroidProfileSectionParameter> getParams() {
        return params;
    }

    public void setParams(List<AndroidProfileSectionParameter> params) {
        this.params = params;
    }

    public String getName() {
        return section.getName();
    }
}
