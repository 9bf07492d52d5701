/*
 * Holds the editing state behind an admin form for a general Android container configuration: a
 * working copy of the configuration, the option lists for its combo boxes, and dialog state for
 * three editable lists (geo, time and wifi fencing). The constructor passes the given
 * configuration through setConfig, which rebuilds it into a new object with new lists and derives
 * the password complexity index, then fills the option lists and sets the configured flag. Each
 * fencing list follows the same cycle: add or edit opens a dialog on a current item, apply or
 * cancel closes it, and delete removes by index. Edit binds the current item to the list element
 * itself, so dialog changes land in the list directly; this is why apply appends only new items
 * and cancel restores saved values. Geo radii are kept in meters and shown in kilometers or
 * imperial units, and times are kept in 24-hour form and shown in 12-hour form with AM/PM flags
 * when enFormat is set.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.android.sophoscontainer;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.sophoscontainer.AppConfigurationGeneral;
import com.dalvavio.mobilecontrol.server.sophoscontainer.android.AppConfigurationGeneralAndroid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;

import org.jboss.logging.Logger;

public class GeneralConfigContainer {

    /**
     * Per-instance JBoss logger, used for the debug traces in the time and wifi handlers and for
     * the error when the map redirect fails.
     */
    private final Logger logger = Logger.getLogger(GeneralConfigContainer.class);

    /**
     * Map link template; onShowLocation replaces %s with latitude and longitude joined by a comma,
     * e.g. 48.1 and 11.5 give ?q=48.1,11.5.
     */
    public static final String GOOGLE_MAPS_URL = "http://www.google.com/maps?q=%s";

    /**
     * Working copy that all handlers edit; it is null when the constructor got null, until
     * initDefault or setConfig with a non-null value replaces it.
     */
    private AppConfigurationGeneralAndroid config;

    /**
     * Set by the constructor only when a non-null configuration was copied; initDefault leaves it
     * unchanged.
     */
    private boolean configured;

    // general
    private boolean passwordEnable;
    /**
     * Index into selectablePwdComplexity (0 none, 1 and 2 PIN, 3 to 6 passwords), derived from the
     * password rules in setConfig.
     */
    private Integer pwdComplexity;

    /**
     * Built by initSelectables, so this stays null when the constructor got a null configuration.
     */
    private List<SelectItem> selectablePwdComplexity;

    /**
     * Offline limits offered in minutes and as a count; in both lists, -1 is the option for no
     * limit.
     */
    private List<SelectItem> selectableOfflineAccessMaxNoSyncMinutes;
    private List<SelectItem> selectableOfflineAccessMaxNoSyncNumber;

    // geo fencing config
    private boolean geoFencingItemDialog;
    /**
     * Item bound to the geo dialog; while editing, it is the list element itself, with its radius
     * converted to display units.
     */
    private AppConfigurationGeneral.GeoFencingData geoFencingItem;
    /**
     * True after add and false after edit; it decides whether apply appends the item and whether
     * cancel restores the radius.
     */
    private boolean newGeoFencingItem;
    /**
     * Radius in meters saved by onEditGeoFencingItem, so cancel can undo the display-unit
     * conversion.
     */
    private double geoFencingItemRadius;

    // time fencing config
    private boolean timeFencingItemDialog;
    /**
     * Item bound to the time dialog; while editing, it is the list element itself.
     */
    private AppConfigurationGeneral.TimeFencingData timeFencingItem;
    /**
     * True after add and false after edit; it decides whether apply appends the item and whether
     * cancel restores the saved times.
     */
    private boolean newTimeFencingItem;
    /**
     * Begin and end times as stored before onEditTimeFencingItem converted them; cancel restores
     * them.
     */
    private String timeFencingItemBeginTime;
    private String timeFencingItemEndTime;

    /**
     * Day options whose values are lowercase English day names, for the item's day-of-week list of
     * strings.
     */
    private List<SelectItem> selectableDaysOfWeek;

    // wifi fencing config
    private boolean wifiNetworkItemDialog;
    /**
     * Item bound to the wifi dialog; while editing, it is the element of the company network list
     * itself.
     */
    private AppConfigurationGeneral.WifiFencingNetwork wifiNetworkItem;
    private boolean newWifiNetworkItem;

    /**
     * Selects the 12-hour input pattern and the 12/24-hour conversions in the time handlers.
     */
    private boolean enFormat;

    /**
     * AM/PM flags for the begin and end fields in 12-hour mode: edit sets them from the stored
     * hour, apply reads and clears them, and cancel clears them.
     */
    private boolean pmBegin;
    private boolean pmEnd;

    /**
     * Chooses imperial units instead of kilometers for the radius shown in the geo dialog; edit
     * and apply both convert with it, so it must not change between them.
     */
    private boolean imperialUnits;

    /**
     * Constructor
     */
    GeneralConfigContainer(final AppConfigurationGeneralAndroid appConfig) {
        // setConfig clears config and copies only a non-null argument, so the null check below
        // tells whether anything was copied.
        setConfig(appConfig);

        if (this.config != null) {
            // prepare structures
            initSelectables();

            this.configured = true;
        }
    }

    /**
     * Preparation of combo box data.
     */
    void initSelectables() {
        /// general

        this.selectablePwdComplexity = new ArrayList<>();
        // Option values are the pwdComplexity indices that setConfig derives: 0 is none, 1 and 2
        // are PINs of 4 and 6 digits, and 3 to 6 are passwords of 4, 6, 8 and 10 characters.
        this.selectablePwdComplexity.add(new SelectItem(0, Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexityNone")));
        this.selectablePwdComplexity.add(new SelectItem(1, Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity4DigitPin")));
        this.selectablePwdComplexity.add(new SelectItem(2, Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity6DigitPin")));
        this.selectablePwdComplexity.add(new SelectItem(3, Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity4CharPassword")));
        this.selectablePwdComplexity.add(new SelectItem(4, Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity6CharPassword")));
        this.selectablePwdComplexity.add(new SelectItem(5, Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity8CharPassword")));
        this.selectablePwdComplexity.add(new SelectItem(6, Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity10CharPassword")));

        this.selectableOfflineAccessMaxNoSyncMinutes = new ArrayList<>();
        // Values are minutes: 0 has the each-time label, 1440 is one day, 10080 is one week (7 ×
        // 1440), and -1 is labelled no control.
        this.selectableOfflineAccessMaxNoSyncMinutes.add(new SelectItem(0, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_smcConfig_eachTime")));
        this.selectableOfflineAccessMaxNoSyncMinutes.add(new SelectItem(60, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_smcMaxNoSyncMinutes_oneHour")));
        this.selectableOfflineAccessMaxNoSyncMinutes.add(new SelectItem(180, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_smcMaxNoSyncMinutes_threeHours")));
        this.selectableOfflineAccessMaxNoSyncMinutes.add(new SelectItem(360, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_smcMaxNoSyncMinutes_sixHours")));
        this.selectableOfflineAccessMaxNoSyncMinutes.add(new SelectItem(720, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_smcMaxNoSyncMinutes_twelveHours")));
        this.selectableOfflineAccessMaxNoSyncMinutes.add(new SelectItem(1440, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_smcMaxNoSyncMinutes_oneDay")));
        this.selectableOfflineAccessMaxNoSyncMinutes.add(new SelectItem(4320, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_smcMaxNoSyncMinutes_threeDays")));
        this.selectableOfflineAccessMaxNoSyncMinutes.add(new SelectItem(10080, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_smcMaxNoSyncMinutes_oneWeek")));
        this.selectableOfflineAccessMaxNoSyncMinutes.add(new SelectItem(-1, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_smcMaxNoSyncMinutes_noControl")));

        this.selectableOfflineAccessMaxNoSyncNumber = new ArrayList<>();
        // Counts are shown as their own digits; -1 is labelled unlimited.
        this.selectableOfflineAccessMaxNoSyncNumber.add(new SelectItem(0, "0"));
        this.selectableOfflineAccessMaxNoSyncNumber.add(new SelectItem(1, "1"));
        this.selectableOfflineAccessMaxNoSyncNumber.add(new SelectItem(3, "3"));
        this.selectableOfflineAccessMaxNoSyncNumber.add(new SelectItem(5, "5"));
        this.selectableOfflineAccessMaxNoSyncNumber.add(new SelectItem(10, "10"));
        this.selectableOfflineAccessMaxNoSyncNumber.add(new SelectItem(20, "20"));
        this.selectableOfflineAccessMaxNoSyncNumber.add(new SelectItem(-1, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_smcMaxNoSyncNumber_unlimited")));

        // time fencing
        this.selectableDaysOfWeek = new ArrayList<>();
        // Values are fixed lowercase names, independent of the localized labels, so they do not
        // change with the UI language.
        this.selectableDaysOfWeek.add(new SelectItem("monday", Utilities.getLocalizedMessage("general_dayOfWeek_monday")));
        this.selectableDaysOfWeek.add(new SelectItem("tuesday", Utilities.getLocalizedMessage("general_dayOfWeek_tuesday")));
        this.selectableDaysOfWeek.add(new SelectItem("wednesday", Utilities.getLocalizedMessage("general_dayOfWeek_wednesday")));
        this.selectableDaysOfWeek.add(new SelectItem("thursday", Utilities.getLocalizedMessage("general_dayOfWeek_thursday")));
        this.selectableDaysOfWeek.add(new SelectItem("friday", Utilities.getLocalizedMessage("general_dayOfWeek_friday")));
        this.selectableDaysOfWeek.add(new SelectItem("saturday", Utilities.getLocalizedMessage("general_dayOfWeek_saturday")));
        this.selectableDaysOfWeek.add(new SelectItem("sunday", Utilities.getLocalizedMessage("general_dayOfWeek_sunday")));

    }

    /**
     * Builds a fresh configuration with defaults instead of copying one: password on with
     * complexity 1 (4-digit PIN), matching the default rules, jailbreak or root not allowed, empty
     * fencing lists, and wifi fencing not required. It neither builds the option lists nor sets
     * configured.
     */
    void initDefault() {
        this.config = new AppConfigurationGeneralAndroid();
        this.passwordEnable = true;
        this.pwdComplexity = 1;
        this.config.setPasswordRules(generatePasswordRulesDefault());
        this.config.setJailbreakOrRoot(new AppConfigurationGeneral.JailbreakOrRoot(false));
        // Argument order as in setConfig: maxNoSyncMinutes 60 and maxNoSyncNumber 10, both values
        // offered in the option lists.
        this.config.setOfflineAccessRules(new AppConfigurationGeneral.OfflineAccessRules(60, 10));
        this.config.setGeoFencing(new ArrayList<AppConfigurationGeneral.GeoFencingData>());
        this.geoFencingItem = new AppConfigurationGeneral.GeoFencingData();
        this.geoFencingItemDialog = false;
        this.config.setTimeFencing(new ArrayList<AppConfigurationGeneral.TimeFencingData>());
        this.timeFencingItem = new AppConfigurationGeneral.TimeFencingData();
        this.timeFencingItemDialog = false;
        this.config.setWifiFencing(new AppConfigurationGeneral.WifiFencingData(false, new ArrayList<AppConfigurationGeneral.WifiFencingNetwork>()));
        this.wifiNetworkItem = new AppConfigurationGeneral.WifiFencingNetwork();
        this.wifiNetworkItemDialog = false;
    }

    /**
     * Generate default password rules data.
     * @return default password rules data
     */
    AppConfigurationGeneral.PasswordRules generatePasswordRulesDefault() {
        // Argument order as read in setConfig: PIN, minimum length 4, grace period 5, 5 failed
        // logins until lock, age 60, fingerprint allowed; setConfig would derive complexity 1 from
        // a PIN of length 4.
        return new AppConfigurationGeneral.PasswordRules(true, 4, 5, 5, 60, true);
    }

    /** GEO-FENCING */
    public void onAddGeoFencingItem() {
        // Starts from an empty item; the new flag makes apply append it and makes cancel skip the
        // radius restore.
        this.geoFencingItem = new AppConfigurationGeneral.GeoFencingData();
        this.newGeoFencingItem = true;
        this.geoFencingItemDialog = true;
    }

    /**
     * Converts the dialog radius back to meters and rounds up: kilometers are divided by 0.001 and
     * imperial units by 0.000625 (a factor of 1600), so 2 imperial units give about 3200 meters.
     */
    public void onApplyGeoFencingItem() {
        if (this.imperialUnits) {
            // convert from imperial units to meter
            this.geoFencingItem.setRadius(Math.ceil(this.geoFencingItem.getRadius() / 0.000625d));
        } else {
            // convert from km to meter
            this.geoFencingItem.setRadius(Math.ceil(this.geoFencingItem.getRadius() / 0.001d));
        }
        // An edited item is already the list element, so only a new one is appended.
        if (this.newGeoFencingItem) {
            this.config.getGeoFencing().add(this.geoFencingItem);
        }
        this.geoFencingItem = new AppConfigurationGeneral.GeoFencingData();
        this.geoFencingItemDialog = false;
    }

    /**
     * For an edited item, which is the list element itself, puts back the radius in meters saved
     * at edit time so the display-unit value does not stay in the list; a new item is simply
     * dropped.
     */
    public void onCancelGeoFencingItem() {
        if (!this.newGeoFencingItem) {
            this.geoFencingItem.setRadius(this.geoFencingItemRadius);
        }
        this.geoFencingItem = new AppConfigurationGeneral.GeoFencingData();
        this.geoFencingItemDialog = false;
    }

    /**
     * Binds the dialog to the list element itself rather than a copy.
     */
    public void onEditGeoFencingItem(int index) {
        this.newGeoFencingItem = false;
        this.geoFencingItem = config.getGeoFencing().get(index);
        // Saves the meter radius before it is converted in place, for cancel.
        this.geoFencingItemRadius = this.geoFencingItem.getRadius();
        // The displayed value rounds up to a whole unit: 2500 meters shows as 3 kilometers (2.5
        // rounded up) or as 2 imperial units (1.5625 rounded up), and apply converts that whole
        // value back.
        if (this.imperialUnits) {
            // convert meter to imperial units
            this.geoFencingItem.setRadius(Math.ceil(this.geoFencingItem.getRadius() * 0.000625d));
        } else {
            // convert meter to km
            this.geoFencingItem.setRadius(Math.ceil(this.geoFencingItem.getRadius() * 0.001d));
        }
        this.geoFencingItemDialog = true;
    }

    /**
     * Looks the element up by index and then removes it by object; List.remove(Object) takes out
     * the first element equal to it.
     */
    public void onDeleteGeoFencingItem(int index) {
        this.geoFencingItem = config.getGeoFencing().get(index);
        this.config.getGeoFencing().remove(this.geoFencingItem);
        this.geoFencingItem = new AppConfigurationGeneral.GeoFencingData();
    }

    /**
     * Redirects the browser to the map for the item passed in, not the dialog item; on a failed
     * redirect it adds a global error message and logs the URL.
     */
    public void onShowLocation(AppConfigurationGeneral.GeoFencingData geoFencingItem) {
        // Declared outside the try so the catch can log the URL that was being used.
        String locationUrlToGMaps = null;
        try {
            locationUrlToGMaps = String.format(GOOGLE_MAPS_URL, geoFencingItem.getLatitude() + "," + geoFencingItem.getLongitude());
            FacesContext.getCurrentInstance().getExternalContext().redirect(locationUrlToGMaps);
        } catch (IOException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("redirect to google-maps failed with URL " + locationUrlToGMaps, e);
        }
    }

    /** TIME-FENCING */
    public void onAddTimeFencingItem() {
        logger.debug("onAddTimeFencingItem()");

        // Gives the new item an empty, non-null day-of-week list; the new flag makes apply append
        // it.
        this.timeFencingItem = new AppConfigurationGeneral.TimeFencingData();
        this.timeFencingItem.setDayOfWeek(new ArrayList<String>());
        this.newTimeFencingItem = true;
        this.timeFencingItemDialog = true;
    }

    /**
     * Validates both times against the pattern for the current format. Both checks run, so both
     * fields can be flagged at once; on any failure the error is attached to the field, and the
     * method returns with the dialog open and nothing stored.
     */
    public void onApplyTimeFencingItem() {
        logger.debug("onApplyTimeFencingItem()");

        boolean valid = true;

        // 24-hour form with a one- or two-digit hour: 7:05, 07:05 and 23:59 pass, while 24:00 and
        // 7:5 fail.
        String pattern = "^(?:\\d|[01]\\d|2[0-3]):[0-5]\\d$"; //0:00 - 23:59
        if (this.enFormat) {
            // 12-hour form; matches() must cover the whole input, so 1:00 and 12:59 pass and 13:00
            // and 0:30 fail even without an end anchor.
            pattern = "^(0?[1-9]|1[012])(:[0-5]\\d)"; //1:00 - 12:59
        }
        if (!matches(pattern, this.timeFencingItem.getBeginTime())) {
            Utilities.addErrorToComponent("androidProfileFormV3:timeFencingItemBeginTime", "config_general_dalvavioContainer_dalvavioContainerGeneral_timeFencing_timeInvalid",
                "config_general_dalvavioContainer_dalvavioContainerGeneral_timeFencing_timeInvalid", FacesMessage.SEVERITY_ERROR);
            valid = false;
        }
        if (!matches(pattern, this.timeFencingItem.getEndTime())) {
            Utilities.addErrorToComponent("androidProfileFormV3:timeFencingItemEndTime", "config_general_dalvavioContainer_dalvavioContainerGeneral_timeFencing_timeInvalid",
                "config_general_dalvavioContainer_dalvavioContainerGeneral_timeFencing_timeInvalid", FacesMessage.SEVERITY_ERROR);
            valid = false;
        }

        if (!valid) {
            return;
        }

        // In 12-hour mode, converts each time to 24-hour form using its PM flag, then clears the
        // flag for the next dialog; e.g. 3:30 with PM becomes 15:30, and 12:10 without PM becomes
        // 00:10.
        if (this.enFormat) {
            this.timeFencingItem.setBeginTime(this.parseTime(this.timeFencingItem.getBeginTime(), false, this.pmBegin, null));
            this.pmBegin = false;
            this.timeFencingItem.setEndTime(this.parseTime(this.timeFencingItem.getEndTime(), false, this.pmEnd, null));
            this.pmEnd = false;
        }

        // An edited item is the list element itself, already updated in place, so only a new one
        // is appended.
        if (this.newTimeFencingItem) {
            this.config.getTimeFencing().add(this.timeFencingItem);
        }
        this.timeFencingItem = new AppConfigurationGeneral.TimeFencingData();
        this.timeFencingItemDialog = false;
    }

    public void onCancelTimeFencingItem() {
        logger.debug("onCancelTimeFencingItem()");

        // For an edited item, puts back the times as stored before the 12-hour conversion; other
        // fields changed through the bound element are not restored.
        if (!this.newTimeFencingItem) {
            this.timeFencingItem.setBeginTime(this.timeFencingItemBeginTime);
            this.timeFencingItem.setEndTime(this.timeFencingItemEndTime);
        }
        // PM flags are cleared in both cases, so the next dialog starts from AM.
        this.pmBegin = false;
        this.pmEnd = false;

        this.timeFencingItem = new AppConfigurationGeneral.TimeFencingData();
        this.timeFencingItemDialog = false;
    }

    public void onEditTimeFencingItem(int index) {
        logger.debug("onEditTimeFencingItem()");

        this.newTimeFencingItem = false;
        // Binds the dialog to the list element itself and saves its stored times for cancel.
        this.timeFencingItem = config.getTimeFencing().get(index);
        this.timeFencingItemBeginTime = this.timeFencingItem.getBeginTime();
        this.timeFencingItemEndTime = this.timeFencingItem.getEndTime();
        // In 12-hour mode, converts the stored times in place and sets pmBegin and pmEnd from
        // their hours; e.g. 18:45 shows as 06:45 with PM set.
        if (isEnFormat()) {
            this.timeFencingItem.setBeginTime(parseTime(this.timeFencingItem.getBeginTime(), isEnFormat(), null, true));
            this.timeFencingItem.setEndTime(parseTime(this.timeFencingItem.getEndTime(), isEnFormat(), null, false));
        }
        this.timeFencingItemDialog = true;
    }

    public void onDeleteTimeFencingItem(int index) {
        logger.debug("onDeleteTimeFencingItem()");

        // Looks the element up by index and removes it by object, which takes out the first
        // element equal to it.
        this.timeFencingItem = config.getTimeFencing().get(index);
        this.config.getTimeFencing().remove(this.timeFencingItem);
        this.timeFencingItem = new AppConfigurationGeneral.TimeFencingData();
    }

    /**
     * Compiles the pattern on each call; Matcher.matches() requires the whole input to match.
     */
    private boolean matches(String regex, CharSequence input) {
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(input);  // get a matcher object
        return m.matches();
    }

    /**
     * Converts between 24-hour and 12-hour text by the hour before the colon, keeping the minutes.
     * With toEnFormat false it needs a non-null isPm; with toEnFormat true it needs a non-null
     * isBegin, returns the 12-hour form, and stores whether the time is PM in pmBegin or pmEnd.
     * The Boolean not used by the chosen direction may be null.
     */
    private String parseTime(String timeString, boolean toEnFormat, Boolean isPm, Boolean isBegin) {
        String[] timeParts = timeString.split(":");
        String returnTime = timeParts[0];
        boolean tmpPm;
        // 12-hour to 24-hour direction.
        if (!toEnFormat) {
            if (isPm) {
                // single digit hours are accepted by the input pattern, so pad them for the lookup
                switch (timeParts[0].length() == 1 ? "0" + timeParts[0] : timeParts[0]) {
                    // PM hours 1 to 11 map to 13 to 23; 12 PM falls to the default and stays 12.
                    case "01":
                        returnTime = "13";
                        break;
                    case "02":
                        returnTime = "14";
                        break;
                    case "03":
                        returnTime = "15";
                        break;
                    case "04":
                        returnTime = "16";
                        break;
                    case "05":
                        returnTime = "17";
                        break;
                    case "06":
                        returnTime = "18";
                        break;
                    case "07":
                        returnTime = "19";
                        break;
                    case "08":
                        returnTime = "20";
                        break;
                    case "09":
                        returnTime = "21";
                        break;
                    case "10":
                        returnTime = "22";
                        break;
                    case "11":
                        returnTime = "23";
                        break;
                    default:
                        returnTime = timeParts[0];
                        break;
                }
                returnTime = returnTime + ":" + timeParts[1];
            } else {
                // 12 AM is midnight, so its hour becomes 00; any other AM time is returned exactly
                // as entered, e.g. 7:05 stays 7:05 without padding.
                if ("12".equals(timeParts[0])) {
                    returnTime = "00:" + timeParts[1];
                } else {
                    returnTime = timeString;
                }
            }
        } else {
            // 24-hour to 12-hour direction; the switch sees the hour unpadded, so one-digit hours
            // such as 7, and hours 01 to 11, fall to the default and keep their text as AM.
            switch (timeParts[0]) {
                // Midnight shows as 12 AM and noon as 12 PM.
                case "00":
                    returnTime = "12";
                    tmpPm = false;
                    break;
                case "12":
                    returnTime = "12";
                    tmpPm = true;
                    break;
                case "13":
                    returnTime = "01";
                    tmpPm = true;
                    break;
                case "14":
                    returnTime = "02";
                    tmpPm = true;
                    break;
                case "15":
                    returnTime = "03";
                    tmpPm = true;
                    break;
                case "16":
                    returnTime = "04";
                    tmpPm = true;
                    break;
                case "17":
                    returnTime = "05";
                    tmpPm = true;
                    break;
                case "18":
                    returnTime = "06";
                    tmpPm = true;
                    break;
                case "19":
                    returnTime = "07";
                    tmpPm = true;
                    break;
                case "20":
                    returnTime = "08";
                    tmpPm = true;
                    break;
                case "21":
                    returnTime = "09";
                    tmpPm = true;
                    break;
                case "22":
                    returnTime = "10";
                    tmpPm = true;
                    break;
                case "23":
                    returnTime = "11";
                    tmpPm = true;
                    break;
                default:
                    returnTime = timeParts[0];
                    tmpPm = false;
                    break;
            }
            // isBegin picks which dialog flag receives the result.
            if (isBegin) {
                this.pmBegin = tmpPm;
            } else {
                this.pmEnd = tmpPm;
            }
            returnTime = returnTime + ":" + timeParts[1];
        }
        return returnTime;
    }

    /** WIFI-FENCING */
    public void onAddWifiNetworkItem() {
        logger.debug("onAddWifiNetworkItem()");

        // Starts from an empty network marked as new, so apply appends it.
        this.wifiNetworkItem = new AppConfigurationGeneral.WifiFencingNetwork();
        this.newWifiNetworkItem = true;
        this.wifiNetworkItemDialog = true;
    }

    public void onApplyWifiNetworkItem() {
        logger.debug("onApplyWifiNetworkItem()");

        // An edited network is the list element itself, so only a new one is appended.
        if (this.newWifiNetworkItem) {
            this.config.getWifiFencing().getCompanyNetworks().add(wifiNetworkItem);
        }
        this.wifiNetworkItem = new AppConfigurationGeneral.WifiFencingNetwork();
        this.wifiNetworkItemDialog = false;
    }

    public void onCancelWifiNetworkItem() {
        logger.debug("onCancelWifiNetworkItem()");

        // Unlike the geo and time handlers, nothing is restored here: changes already written into
        // an edited element stay.
        this.wifiNetworkItem = new AppConfigurationGeneral.WifiFencingNetwork();
        this.wifiNetworkItemDialog = false;
    }

    public void onEditWifiNetworkItem(int index) {
        logger.debug("onEditWifiNetworkItem()");

        this.newWifiNetworkItem = false;
        // Binds the dialog to the network element itself, not a copy.
        this.wifiNetworkItem = config.getWifiFencing().getCompanyNetworks().get(index);
        this.wifiNetworkItemDialog = true;
    }

    public void onDeleteWifiNetworkItem(int index) {
        logger.debug("onDeleteWifiNetworkItem()");

        // Looks the element up by index and removes it by object, which takes out the first
        // element equal to it.
        this.wifiNetworkItem = config.getWifiFencing().getCompanyNetworks().get(index);
        this.config.getWifiFencing().getCompanyNetworks().remove(this.wifiNetworkItem);
        this.wifiNetworkItem = new AppConfigurationGeneral.WifiFencingNetwork();
    }

    /** Getters / setters */
    public AppConfigurationGeneralAndroid getConfig() {
        // Returns the working copy built by setConfig or initDefault, not the object passed to the
        // constructor.
        return config;
    }

    public void setConfig(AppConfigurationGeneralAndroid generalConfig) {
        // Cleared first, so a null argument leaves no previous configuration behind.
        this.config = null;
        if (generalConfig != null) {
            // copy the given configuration into a new AppConfigurationGeneralAndroid
            this.config = new AppConfigurationGeneralAndroid();

            // Offline rules and the jailbreak or root setting are copied into new objects; the
            // source must have both, since they are read without a null check.
            this.config.setOfflineAccessRules(new AppConfigurationGeneral.OfflineAccessRules(generalConfig.getOfflineAccessRules().getMaxNoSyncMinutes(), generalConfig.getOfflineAccessRules().getMaxNoSyncNumber()));
            this.config.setJailbreakOrRoot(new AppConfigurationGeneral.JailbreakOrRoot(generalConfig.getJailbreakOrRoot().getAllowed()));

            // With password rules, copies them and enables the password; without them, disables
            // the password but still stores default rules with complexity 1, so the working copy
            // always has rules.
            if (generalConfig.getPasswordRules() != null) {
                this.config.setPasswordRules(new AppConfigurationGeneral.PasswordRules(generalConfig.getPasswordRules().getPin(), generalConfig.getPasswordRules().getMinimumLength(), generalConfig.getPasswordRules().getGracePeriod(), generalConfig.getPasswordRules().getFailedLoginsUntilLock(), generalConfig.getPasswordRules().getAge(), generalConfig.getPasswordRules().getAllowFingerprint()));
                this.passwordEnable = true;
                // set password complexity to fit selected pin and minimumLength settings
                if (!this.config.getPasswordRules().getPin()) { // Password
                    // A password minimum length maps to its option index: 0, 4, 6, 8 and 10 give
                    // 0, 3, 4, 5 and 6, and any other length, e.g. 7, gives 5.
                    switch (this.config.getPasswordRules().getMinimumLength()) {
                        case 0:
                            this.pwdComplexity = 0;
                            break;
                        case 4:
                            this.pwdComplexity = 3;
                            break;
                        case 6:
                            this.pwdComplexity = 4;
                            break;
                        case 8:
                            this.pwdComplexity = 5;
                            break;
                        case 10:
                            this.pwdComplexity = 6;
                            break;
                        default:
                            this.pwdComplexity = 5;
                            break;
                    }
                } else { // Pin
                    // A PIN length of 6 gives index 2; 4 and any other length give index 1.
                    switch (this.config.getPasswordRules().getMinimumLength()) {
                        case 4:
                            this.pwdComplexity = 1;
                            break;
                        case 6:
                            this.pwdComplexity = 2;
                            break;
                        default:
                            this.pwdComplexity = 1;
                            break;
                    }
                }
            } else {
                this.passwordEnable = false;
                this.pwdComplexity = 1;
                this.config.setPasswordRules(generatePasswordRulesDefault());
            }

            // Each fencing list is a new ArrayList holding the same element objects as the source,
            // so adding to or removing from it does not touch the source lists, but in-place edits
            // of elements show in both; a null source list becomes empty.
            if (generalConfig.getGeoFencing() == null) {
                this.config.setGeoFencing(new ArrayList<AppConfigurationGeneral.GeoFencingData>());
            } else {
                this.config.setGeoFencing(new ArrayList<AppConfigurationGeneral.GeoFencingData>());
                this.config.getGeoFencing().addAll(generalConfig.getGeoFencing());
            }
            // The current dialog items are reset to empty ones whenever a configuration is loaded.
            this.geoFencingItem = new AppConfigurationGeneral.GeoFencingData();

            if (generalConfig.getTimeFencing() == null) {
                this.config.setTimeFencing(new ArrayList<AppConfigurationGeneral.TimeFencingData>());
            } else {
                this.config.setTimeFencing(new ArrayList<AppConfigurationGeneral.TimeFencingData>());
                this.config.getTimeFencing().addAll(generalConfig.getTimeFencing());
            }
            this.timeFencingItem = new AppConfigurationGeneral.TimeFencingData();

            if (generalConfig.getWifiFencing() == null) {
                this.config.setWifiFencing(new AppConfigurationGeneral.WifiFencingData(false, new ArrayList<AppConfigurationGeneral.WifiFencingNetwork>()));
            } else {
                // Keeps the source's required flag; a null wifi block becomes not required with no
                // networks.
                this.config.setWifiFencing(new AppConfigurationGeneral.WifiFencingData(generalConfig.getWifiFencing().getRequired(), new ArrayList<AppConfigurationGeneral.WifiFencingNetwork>()));
                this.config.getWifiFencing().getCompanyNetworks().addAll(generalConfig.getWifiFencing().getCompanyNetworks());
            }
            this.wifiNetworkItem = new AppConfigurationGeneral.WifiFencingNetwork();
        }
    }

    /**
     * True only when the constructor copied a non-null configuration, or when it is set directly.
     */
    public boolean isConfigured() {
        return this.configured;
    }

    public void setConfigured(boolean configured) {
        this.configured = configured;
    }

    public boolean isPasswordEnable() {
        return passwordEnable;
    }

    public void setPasswordEnable(boolean passwordEnable) {
        this.passwordEnable = passwordEnable;
    }

    public Integer getPwdComplexity() {
        return pwdComplexity;
    }

    /**
     * This class derives the index only in setConfig and never writes it back into the password
     * rules.
     */
    public void setPwdComplexity(Integer pwdComplexity) {
        this.pwdComplexity = pwdComplexity;
    }

    public List<SelectItem> getSelectablePwdComplexity() {
        return selectablePwdComplexity;
    }

    public void setSelectablePwdComplexity(List<SelectItem> selectablePwdComplexity) {
        this.selectablePwdComplexity = selectablePwdComplexity;
    }

    public List<SelectItem> getSelectableOfflineAccessMaxNoSyncMinutes() {
        return selectableOfflineAccessMaxNoSyncMinutes;
    }

    public void setSelectableOfflineAccessMaxNoSyncMinutes(List<SelectItem> selectableOfflineAccessMaxNoSyncMinutes) {
        this.selectableOfflineAccessMaxNoSyncMinutes = selectableOfflineAccessMaxNoSyncMinutes;
    }

    public List<SelectItem> getSelectableOfflineAccessMaxNoSyncNumber() {
        return selectableOfflineAccessMaxNoSyncNumber;
    }

    public void setSelectableOfflineAccessMaxNoSyncNumber(List<SelectItem> selectableOfflineAccessMaxNoSyncNumber) {
        this.selectableOfflineAccessMaxNoSyncNumber = selectableOfflineAccessMaxNoSyncNumber;
    }

    public boolean isGeoFencingItemDialog() {
        return geoFencingItemDialog;
    }

    public void setGeoFencingItemDialog(boolean geoFencingItemDialog) {
        this.geoFencingItemDialog = geoFencingItemDialog;
    }

    public AppConfigurationGeneral.GeoFencingData getGeoFencingItem() {
        return geoFencingItem;
    }

    public void setGeoFencingItem(AppConfigurationGeneral.GeoFencingData geoFencingItem) {
        this.geoFencingItem = geoFencingItem;
    }

    public boolean isNewGeoFencingItem() {
        return newGeoFencingItem;
    }

    public void setNewGeoFencingItem(boolean newGeoFencingItem) {
        this.newGeoFencingItem = newGeoFencingItem;
    }

    public boolean isTimeFencingItemDialog() {
        return timeFencingItemDialog;
    }

    public void setTimeFencingItemDialog(boolean timeFencingItemDialog) {
        this.timeFencingItemDialog = timeFencingItemDialog;
    }

    public AppConfigurationGeneral.TimeFencingData getTimeFencingItem() {
        return timeFencingItem;
    }

    public void setTimeFencingItem(AppConfigurationGeneral.TimeFencingData timeFencingItem) {
        this.timeFencingItem = timeFencingItem;
    }

    public boolean isNewTimeFencingItem() {
        return newTimeFencingItem;
    }

    public void setNewTimeFencingItem(boolean newTimeFencingItem) {
        this.newTimeFencingItem = newTimeFencingItem;
    }

    public List<SelectItem> getSelectableDaysOfWeek() {
        return selectableDaysOfWeek;
    }

    public void setSelectableDaysOfWeek(List<SelectItem> selectableDaysOfWeek) {
        this.selectableDaysOfWeek = selectableDaysOfWeek;
    }

    public boolean isWifiNetworkItemDialog() {
        return wifiNetworkItemDialog;
    }

    public void setWifiNetworkItemDialog(boolean wifiNetworkItemDialog) {
        this.wifiNetworkItemDialog = wifiNetworkItemDialog;
    }

    public AppConfigurationGeneral.WifiFencingNetwork getWifiNetworkItem() {
        return wifiNetworkItem;
    }

    public void setWifiNetworkItem(AppConfigurationGeneral.WifiFencingNetwork wifiNetworkItem) {
        this.wifiNetworkItem = wifiNetworkItem;
    }

    public boolean isNewWifiNetworkItem() {
        return newWifiNetworkItem;
    }

    public void setNewWifiNetworkItem(boolean newWifiNetworkItem) {
        this.newWifiNetworkItem = newWifiNetworkItem;
    }

    public boolean isEnFormat() {
        return enFormat;
    }

    /**
     * Time apply uses this to choose both the validation pattern and whether to convert; edit uses
     * it to decide whether to convert to 12-hour form.
     */
    public void setEnFormat(boolean enFormat) {
        this.enFormat = enFormat;
    }

    public boolean isPmBegin() {
        return pmBegin;
    }

    /**
     * Set by the form's AM/PM choice for the begin time and by edit from the stored hour; apply
     * reads it and then clears it.
     */
    public void setPmBegin(boolean pmBegin) {
        this.pmBegin = pmBegin;
    }

    public boolean isPmEnd() {
        return pmEnd;
    }

    public void setPmEnd(boolean pmEnd) {
        this.pmEnd = pmEnd;
    }

    public boolean isImperialUnits() {
        return imperialUnits;
    }

    /**
     * Both edit and apply of geo items convert with this flag.
     */
    public void setImperialUnits(boolean imperialUnits) {
        this.imperialUnits = imperialUnits;
    }
}
