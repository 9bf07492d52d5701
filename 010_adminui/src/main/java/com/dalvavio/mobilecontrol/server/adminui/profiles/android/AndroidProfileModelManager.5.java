package com.dalvavio.mobilecontrol.server.adminui.profiles.android;

import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.ProfileSectionExtended;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.SmcProfileContainer;
import java.io.Serializable;
import java.util.UUID;
import javax.faces.view.ViewScoped;
import javax.inject.Named;

@Named( "androidProfileModelManager" )
@ViewScoped
public class AndroidProfileModelManager extends AndroidProfileBaseBean implements Serializable{
    private SmcProfileContainer smcProfileContainer;

    private ProfileSectionExtended tmpProfileSectionExtended;
    private boolean codeConfigured;

    private String passwordType;
    private String passwordPolicyMinLength;
    private String passwordPolicyMaxInactivity;
    private String passwordPolicyExpirationTimeInDay;
    private String passwordPolicyMinLetters;
    private String passwordPolicyMinLowerCase;
    private String passwordPolicyMinNonLetter;
    private String passwordPolicyMinNumeric;
    private String passwordPolicyMinSymbol;
    private String passwordPolicyMinUpperCase;
    private String passwordPolicyMinHistoryLength;
    private String passwordPolicyMaxFailedAttempts;
    private boolean showCodeLength;
    private boolean showCodeComplex;

    public void onSaveCode() {

        logger.debug("onSaveCode()");

        String sectionName = "passwordPolicy";
        String description = "SMC Password Policy";

        // Container profiles store the policy under the Knox section name and description.
        if (isContainerProfile()) {
            sectionName = "passwordPolicyKnox";
            description = "SMC Knox Password Policy";
        }

        if(tmpProfileSectionExtended != null) {
            // Keeps the existing section's UUID but builds a fresh section, so parameters from an
            // earlier save are not carried over.
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, "1", tmpProfileSectionExtended.getUuid(), description));
        }
        else {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, "1", UUID.randomUUID().toString(), description));
        }

        tmpProfileSectionExtended.addParameter("complexity", passwordType);

        // Policy parameters are only stored for code types other than "2"
        if (!passwordType.equals("2")) {
            if (passwordPolicyExpirationTimeInDay != null) {
                tmpProfileSectionExtended.addParameter("expirationTimeout", passwordPolicyExpirationTimeInDay);
            }
            if (passwordPolicyMinHistoryLength != null) {
                tmpProfileSectionExtended.addParameter("historyLength", passwordPolicyMinHistoryLength);
            }
            if (passwordPolicyMaxInactivity != null) {
                tmpProfileSectionExtended.addParameter("maximumTimeToLock", passwordPolicyMaxInactivity);
            }
            if (passwordPolicyMinLength != null) {
                tmpProfileSectionExtended.addParameter("minimumLength", passwordPolicyMinLength);
            }
            if (passwordPolicyMinLetters != null) {
                tmpProfileSectionExtended.addParameter("minimumLetters", passwordPolicyMinLetters);
            }
            if (passwordPolicyMinLowerCase != null) {
                tmpProfileSectionExtended.addParameter("minimumLowerCase", passwordPolicyMinLowerCase);
            }
            if (passwordPolicyMinNonLetter != null) {
                tmpProfileSectionExtended.addParameter("minimumNonLetter", passwordPolicyMinNonLetter);
            }
            if (passwordPolicyMinNumeric != null) {
                tmpProfileSectionExtended.addParameter("minimumNumeric", passwordPolicyMinNumeric);
            }
            if (passwordPolicyMinSymbol != null) {
                tmpProfileSectionExtended.addParameter("minimumSymbols", passwordPolicyMinSymbol);
            }
            if (passwordPolicyMinUpperCase != null) {
                tmpProfileSectionExtended.addParameter("minimumUpperCase", passwordPolicyMinUpperCase);
            }
            if (passwordPolicyMaxFailedAttempts != null){
                tmpProfileSectionExtended.addParameter("deviceWipeThreshold", passwordPolicyMaxFailedAttempts);
            }
        } else {
            initCodeDefault();
        }

        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalCode"));
        // The failed-attempts value is listed only when a minimum length is set and the value is
        // not "0". For example, length "6" with attempts "0" shows only ", <length label> 6".
        tmpProfileSectionExtended.setDetails(
                Utilities.getLocalizedMessage("config_android_editConfiguration_code_type") + " " + getPasswordDetailType(passwordType) +
                        ((passwordPolicyMinLength != null) ? ", "+ Utilities.getLocalizedMessage("config_android_editConfiguration_code_minimumPasscodeLength") +" " + passwordPolicyMinLength : "") +
                        ((passwordPolicyMinLength != null) && (passwordPolicyMaxFailedAttempts != null) && (!passwordPolicyMaxFailedAttempts.equals("0")) ? ", "+ Utilities.getLocalizedMessage("config_android_editConfiguration_code_passwordPolicyMaxFailedAttempts")+ " " + passwordPolicyMaxFailedAttempts : ""));
        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);
        // Set only after the section is stored in the container.
        codeConfigured = true;
        // Cleared after storing, so the next edit starts from a new section instead of mutating
        // the stored one.
        tmpProfileSectionExtended = null;
        currentPage = "/content/profiles/android/showProfile.xhtml";
    }

    /**
     * Type "4" shows both the length and complexity fields, and type "2" shows neither. Any other
     * value, including null, shows only the length field.
     */
    public String onChangeCodeType() {
        logger.debug("onChangeCodeType()");

        showCodeLength = false;
        showCodeComplex = false;

        if ("4".equals(passwordType)) {
            showCodeLength = true;
            showCodeComplex = true;
        } else if (!"2".equals(passwordType)) {
            showCodeLength = true;

        }

        // A null outcome keeps JSF on the current view.
        return null;
    }
}
