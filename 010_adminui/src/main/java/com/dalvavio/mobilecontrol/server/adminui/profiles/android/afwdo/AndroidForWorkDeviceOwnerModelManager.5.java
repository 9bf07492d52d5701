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
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Named;
import org.jboss.logging.Logger;

/**
 * View scope keeps the form state across requests within one page view. This is also why the bean
 * must be Serializable.
 */
@ViewScoped
@Named("androidForWorkDeviceOwnerModelManager")
public class AndroidForWorkDeviceOwnerModelManager extends AndroidProfileBaseBean implements Serializable {

    private final static Logger LOGGER = Logger.getLogger(AndroidProfileModelManager.class);

    protected SmcProfileContainer smcProfileContainer;

    /**
     * Section currently being edited. Null means the next save creates a new section.
     */
    protected ProfileSectionExtended tmpProfileSectionExtended;

    //Passcode section
    protected boolean codeConfigured;

    protected String passwordType;
    protected List<SelectItem> selectablePasswordType;

    protected String passwordPolicyMinLength;

    protected List<SelectItem> selectablePasswordPolicyMinLength;

    protected String passwordPolicyMaxInactivity;

    protected List<SelectItem> selectablePasswordPolicyMaxInactivitiy;

    protected String passwordPolicyExpirationTimeInDay;

    protected String passwordPolicyMinLetters;

    protected List<SelectItem> selectablePasswordPolicyMinLetters;

    protected String passwordPolicyMinLowerCase;

    protected List<SelectItem> selectablePasswordPolicyMinLowerCase;

    protected String passwordPolicyMinNonLetter;

    protected List<SelectItem> selectablePasswordPolicyMinNonLetter;

    protected String passwordPolicyMinNumeric;

    protected List<SelectItem> selectablePasswordPolicyMinNumeric;

    protected String passwordPolicyMinSymbol;

    protected List<SelectItem> selectablePasswordPolicyMinSymbol;

    protected String passwordPolicyMinUpperCase;

    protected List<SelectItem> selectablePasswordPolicyMinUpperCase;

    protected String passwordPolicyMinHistoryLength;

    protected List<SelectItem> selectablePasswordPolicyMinHistoryLength;

    protected String passwordPolicyMaxFailedAttempts;

    protected List<SelectItem> selectablePasswordPolicyMaxFailedAttempts;

    protected boolean showCodeLength;

    protected boolean showCodeComplex;

    /**
     * Option values are the strings stored as profile parameters, so they must match what
     * initCodeFromProfile() reads back. A "0" value labelled "--" is the empty choice where one is
     * offered.
     */
    protected void initCodeSelectables() {
        LOGGER.debug("initCodeSelectables()");

        selectablePasswordType = new ArrayList<SelectItem>();
        // List order is display order and differs from the numeric codes. Code "2" is the value
        // the rest of this bean treats as requiring no further settings.
        selectablePasswordType.add(new SelectItem("2", Utilities.getLocalizedMessage("config_android_editConfiguration_code_typeAny")));
        selectablePasswordType.add(new SelectItem("3", Utilities.getLocalizedMessage("config_android_editConfiguration_code_typeAlphabetic")));
        selectablePasswordType.add(new SelectItem("1", Utilities.getLocalizedMessage("config_android_editConfiguration_code_typePin")));
        selectablePasswordType.add(new SelectItem("0", Utilities.getLocalizedMessage("config_android_editConfiguration_code_typeAlphanumeric")));
        selectablePasswordType.add(new SelectItem("4", Utilities.getLocalizedMessage("config_android_editConfiguration_code_typeComplex")));

        selectablePasswordPolicyMinLength = new ArrayList<SelectItem>();
        for (int i = 4; i <= 16; i++) {
            selectablePasswordPolicyMinLength.add(new SelectItem(String.valueOf(i), String.valueOf(i)));
        }

        // Values are in seconds, matching the labels: "60" is 1 minute, "3600" is 1 hour.
        selectablePasswordPolicyMaxInactivitiy = new ArrayList<SelectItem>();
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("0", "--"));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("15", Utilities.getLocalizedMessage("general_interval_15seconds")));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("30", Utilities.getLocalizedMessage("general_interval_30seconds")));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("60", Utilities.getLocalizedMessage("general_interval_1minute")));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("120", Utilities.getLocalizedMessage("general_interval_2minutes")));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("180", Utilities.getLocalizedMessage("general_interval_3minutes")));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("240", Utilities.getLocalizedMessage("general_interval_4minutes")));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("300", Utilities.getLocalizedMessage("general_interval_5minutes")));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("600", Utilities.getLocalizedMessage("general_interval_10minutes")));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("900", Utilities.getLocalizedMessage("general_interval_15minutes")));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("1800", Utilities.getLocalizedMessage("general_interval_30minutes")));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("3600", Utilities.getLocalizedMessage("general_interval_1hour")));

        // Offers "0" ("--") or 4 to 10. There are no 1 to 3 choices.
        selectablePasswordPolicyMaxFailedAttempts = new ArrayList<SelectItem>();
        selectablePasswordPolicyMaxFailedAttempts.add(new SelectItem("0", "--"));
        for (int i = 4; i <= 10; i++) {
            selectablePasswordPolicyMaxFailedAttempts.add(new SelectItem(String.valueOf(i), String.valueOf(i)));
        }

        // Minimum letters has no "0" entry and offers 1 to 10. History length offers 0 to 10.
        selectablePasswordPolicyMinLetters = new ArrayList<SelectItem>();
        selectablePasswordPolicyMinHistoryLength = new ArrayList<SelectItem>();

        selectablePasswordPolicyMinHistoryLength.add(new SelectItem("0", "--"));

        for (int i = 1; i <= 10; i++) {
            selectablePasswordPolicyMinLetters.add(new SelectItem(String.valueOf(i), String.valueOf(i)));
            selectablePasswordPolicyMinHistoryLength.add(new SelectItem(String.valueOf(i), String.valueOf(i)));
        }

        selectablePasswordPolicyMinLowerCase = new ArrayList<SelectItem>();
        selectablePasswordPolicyMinLowerCase.add(new SelectItem("0", "--"));
        selectablePasswordPolicyMinUpperCase = new ArrayList<SelectItem>();
        selectablePasswordPolicyMinUpperCase.add(new SelectItem("0", "--"));
        selectablePasswordPolicyMinNonLetter = new ArrayList<SelectItem>();
        selectablePasswordPolicyMinNonLetter.add(new SelectItem("0", "--"));
        // Numeric and symbol lists have no "0"/"--" entry, so they offer only 1 to 5. Lower case,
        // upper case and non-letter offer 0 to 5.
        selectablePasswordPolicyMinNumeric = new ArrayList<SelectItem>();
        selectablePasswordPolicyMinSymbol = new ArrayList<SelectItem>();

        for (int i = 1; i <= 5; i++) {
            // One SelectItem instance is shared by all five lists, so changing an item in one list
            // changes it in the others.
            SelectItem newItem = new SelectItem(String.valueOf(i), String.valueOf(i));
            selectablePasswordPolicyMinLowerCase.add(newItem);
            selectablePasswordPolicyMinUpperCase.add(newItem);
            selectablePasswordPolicyMinNonLetter.add(newItem);
            selectablePasswordPolicyMinNumeric.add(newItem);
            selectablePasswordPolicyMinSymbol.add(newItem);
        }
    }

    /**
     * Only keys present in the section are copied. Fields whose key is absent keep their current
     * values, and the show flags are only ever set to true here. Callers wanting a clean form must
     * reset first, for example with initCodeDefault().
     */
    protected void initCodeFromProfile(ProfileSectionExtended pse) {
        LOGGER.debug("initCodeFromProfile()");
        
        // Kept so onSaveCode() can reuse this section's UUID.
        tmpProfileSectionExtended = pse;

        // Same visibility rule as onChangeCodeType(): "4" shows length and complexity, "2" shows
        // neither, any other type shows length only.
        if (pse.getParameter("complexity") != null) {
            passwordType = pse.getParameterValue("complexity");
            if ("4".equals(passwordType)) {
                showCodeLength = true;
                showCodeComplex = true;
            } else if (!"2".equals(passwordType)) {
                showCodeLength = true;
            }
        }

        if (pse.getParameter("expirationTimeout") != null) {
            passwordPolicyExpirationTimeInDay = pse.getParameterValue("expirationTimeout");
        }

        if (pse.getParameter("historyLength") != null) {
            passwordPolicyMinHistoryLength = pse.getParameterValue("historyLength");
        }

        if (pse.getParameter("maximumTimeToLock") != null) {
            passwordPolicyMaxInactivity = pse.getParameterValue("maximumTimeToLock");
        }

        if (pse.getParameter("minimumLength") != null) {
            passwordPolicyMinLength = pse.getParameterValue("minimumLength");
        }

        if (pse.getParameter("minimumLetters") != null) {
            passwordPolicyMinLetters = pse.getParameterValue("minimumLetters");
        }

        if (pse.getParameter("minimumLowerCase") != null) {
            passwordPolicyMinLowerCase = pse.getParameterValue("minimumLowerCase");
        }

        if (pse.getParameter("minimumNonLetter") != null) {
            passwordPolicyMinNonLetter = pse.getParameterValue("minimumNonLetter");
        }

        if (pse.getParameter("minimumNumeric") != null) {
            passwordPolicyMinNumeric = pse.getParameterValue("minimumNumeric");
        }

        if (pse.getParameter("minimumSymbols") != null) {
            passwordPolicyMinSymbol = pse.getParameterValue("minimumSymbols");
        }

        if (pse.getParameter("minimumUpperCase") != null) {
            passwordPolicyMinUpperCase = pse.getParameterValue("minimumUpperCase");
        }

        if (pse.getParameter("deviceWipeThreshold") != null) {
            passwordPolicyMaxFailedAttempts = pse.getParameterValue("deviceWipeThreshold");
        }
    }

    /**
     * Resets the form to type "2" with both optional panels hidden and every policy field unset.
     */
    protected void initCodeDefault() {
        LOGGER.debug("initCodeDefault()");
        passwordType = "2";
        showCodeLength = false;
        showCodeComplex = false;
        passwordPolicyMinLength = null;
        passwordPolicyMaxInactivity = null;
        passwordPolicyExpirationTimeInDay = null;
        passwordPolicyMinLetters = null;
        passwordPolicyMinLowerCase = null;
        passwordPolicyMinNonLetter = null;
        passwordPolicyMinNumeric = null;
        passwordPolicyMinSymbol = null;
        passwordPolicyMinUpperCase = null;
        passwordPolicyMinHistoryLength = null;
        passwordPolicyMaxFailedAttempts = null;
    }

    public void onSaveCode() {
        LOGGER.debug("onSaveCode()");

        // The section name and "1" are passed unchanged into every saved section, and its UUID is
        // the only value carried over from a loaded section.
        String sectionName = "passwordPolicy";
        String name = "SMC Password Policy";

        if (tmpProfileSectionExtended != null) {
            // A fresh section is built on every save, keeping the loaded section's UUID.
            // Parameters cleared or hidden in the form are therefore dropped rather than carried
            // over from the loaded section.
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, "1", tmpProfileSectionExtended.getUuid(), name));
        } else {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, "1", UUID.randomUUID().toString(), name));
        }

        tmpProfileSectionExtended.addParameter("complexity", passwordType);

        // Only type "2" stores nothing but "complexity". Any other type writes every field that is
        // non-null, even fields whose panel is hidden.
        if (!"2".equals(passwordType)) {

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

            if (passwordPolicyMaxFailedAttempts != null) {
                tmpProfileSectionExtended.addParameter("deviceWipeThreshold", passwordPolicyMaxFailedAttempts);
            }

        } else {
            // If no password is required, we must not add additional details
            initCodeDefault();
        }

        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalCode"));
        // The failed-attempts part appears only when a minimum length is also set and the attempts
        // value is not "0" ("--"). Example: minimum length "6" and attempts "5" give "<type label>
        // <type>, <length label> 6, <attempts label> 5". With attempts "0" the text stops after
        // the length.
        tmpProfileSectionExtended.setDetails(
                Utilities.getLocalizedMessage("config_android_editConfiguration_code_type") + " " + getPasswordDetailType(passwordType) +
                        (passwordPolicyMinLength != null ? ", " + Utilities.getLocalizedMessage("config_android_editConfiguration_code_minimumPasscodeLength") + " " + passwordPolicyMinLength : "") +
                        (passwordPolicyMinLength != null && passwordPolicyMaxFailedAttempts != null && !"0".equals(passwordPolicyMaxFailedAttempts) ? ", " + Utilities.getLocalizedMessage("config_android_editConfiguration_code_passwordPolicyMaxFailedAttempts") + " " + passwordPolicyMaxFailedAttempts : "")

        );

        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);

        // Set only after the section has been put into the container.
        codeConfigured = true;

        // Cleared so that a later save without a loaded section gets a new random UUID instead of
        // reusing this one.
        tmpProfileSectionExtended = null;

        // After saving, the UI returns to the profile overview page.
        currentPage = "/content/profiles/android/afwdo/showAndroidForWorkProfile.xhtml";

    }

    /**
     * Returning null keeps JSF on the current view, so only the panel visibility changes.
     */
    public String onChangeCodeType() {
        LOGGER.debug("onChangeCodeType()");
        showCodeLength = false;
        showCodeComplex = false;

        if ("4".equals(passwordType)) {
            showCodeLength = true;
            showCodeComplex = true;
        } else if (!"2".equals(passwordType)) {
            showCodeLength = true;
        }

        return null;
    }
}
