/*
 * Backs an admin form that edits the general settings of an iOS app container configuration:
 * password rules, offline-access limits, jailbreak/root allowance, and lists of geo, time and
 * Wi-Fi fences. setConfig copies an incoming configuration into a fresh working object and derives
 * the password-complexity choice, and initSelectables fills the option lists the form shows. Each
 * fence list is edited through a dialog run by add, edit, apply, cancel and delete handlers, which
 * share one working item, a new-item flag and a dialog-visible flag per list. Edit handlers may
 * convert the stored item in place to display units or a 12-hour clock. Apply or cancel then
 * converts it back or restores the saved original.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.ios.sophoscontainer;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.sophoscontainer.AppConfigurationGeneral;
import com.dalvavio.mobilecontrol.server.sophoscontainer.ios.AppConfigurationGeneralIos;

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
    private final Logger logger = Logger.getLogger(GeneralConfigContainer.class);
    /**
     * The %s placeholder receives "latitude,longitude" in onShowLocation.
     */
    public static final String GOOGLE_MAPS_URL = "http://www.google.com/maps?q=%s";

    /**
     * Working copy built by setConfig or initDefault; it stays null when the constructor got null,
     * and every dialog handler below dereferences it.
     */
    private AppConfigurationGeneralIos config;

    /**
     * Set to true by the constructor only when a non-null configuration was given, or through the
     * setter; initDefault leaves it unchanged.
     */
    private boolean configured;
    private boolean passwordEnable;
    /**
     * Value of the chosen entry in selectablePwdComplexity, 0 to 6, derived in setConfig from the
     * PIN flag and minimum length.
     */
    private Integer pwdComplexity;

    private List<SelectItem> selectablePwdComplexity;

    private List<SelectItem> selectableOfflineAccessMaxNoSyncMinutes;
    private List<SelectItem> selectableOfflineAccessMaxNoSyncNumber;

    private boolean geoFencingItemDialog;
    /**
     * The item the geo dialog edits: a fresh object for add, or the live list element for edit, so
     * form input lands directly in the list.
     */
    private AppConfigurationGeneral.GeoFencingData geoFencingItem;
    private boolean newGeoFencingItem;
    /**
     * Radius in metres saved by onEditGeoFencingItem so cancel can undo the display-unit
     * conversion made in place.
     */
    private double geoFencingItemRadius;

    private boolean timeFencingItemDialog;
    private AppConfigurationGeneral.TimeFencingData timeFencingItem;
    private boolean newTimeFencingItem;
    /**
     * Original 24-hour begin and end strings saved on edit and restored by cancel.
     */
    private String timeFencingItemBeginTime;
    private String timeFencingItemEndTime;
    private List<SelectItem> selectableDaysOfWeek;

    private boolean wifiNetworkItemDialog;
    private AppConfigurationGeneral.WifiFencingNetwork wifiNetworkItem;
    private boolean newWifiNetworkItem;

    /**
     * When true, time fields are entered as 12-hour clock values, with separate PM flags pmBegin
     * and pmEnd.
     */
    private boolean enFormat;
    private boolean pmBegin;
    private boolean pmEnd;
    /**
     * Selects miles instead of kilometres for the radius shown in the geo dialog; stored radii are
     * in metres either way.
     */
    private boolean imperialUnits;

    /**
     * Option lists are filled only for a non-null configuration, so with null they stay null and
     * configured stays false.
     */
    GeneralConfigContainer(AppConfigurationGeneralIos appConfig) {
        setConfig(appConfig);

        if (config != null) {
            initSelectables();
            configured = true;
        }
    }

    /**
     * Item values are what the form submits: complexity indices 0 to 6, minutes, counts and
     * lowercase day names; labels come from localized message keys.
     */
    void initSelectables() {
        selectablePwdComplexity = new ArrayList<>();
        selectablePwdComplexity.add(new SelectItem(0, Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexityNone")));
        selectablePwdComplexity.add(new SelectItem(1, Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity4DigitPin")));
        selectablePwdComplexity.add(new SelectItem(2, Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity6DigitPin")));
        selectablePwdComplexity.add(new SelectItem(3, Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity4CharPassword")));
        selectablePwdComplexity.add(new SelectItem(4, Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity6CharPassword")));
        selectablePwdComplexity.add(new SelectItem(5, Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity8CharPassword")));
        selectablePwdComplexity.add(new SelectItem(6, Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity10CharPassword")));

        selectableOfflineAccessMaxNoSyncMinutes = new ArrayList<>();
        // 0 carries the eachTime label; the other values are minutes, e.g. 1440 is one day and
        // 10080 is one week (7 × 1440).
        selectableOfflineAccessMaxNoSyncMinutes.add(new SelectItem(0, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_smcConfig_eachTime")));
        selectableOfflineAccessMaxNoSyncMinutes.add(new SelectItem(60, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_smcMaxNoSyncMinutes_oneHour")));
        selectableOfflineAccessMaxNoSyncMinutes.add(new SelectItem(180, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_smcMaxNoSyncMinutes_threeHours")));
        selectableOfflineAccessMaxNoSyncMinutes.add(new SelectItem(360, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_smcMaxNoSyncMinutes_sixHours")));
        selectableOfflineAccessMaxNoSyncMinutes.add(new SelectItem(720, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_smcMaxNoSyncMinutes_twelveHours")));
        selectableOfflineAccessMaxNoSyncMinutes.add(new SelectItem(1440, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_smcMaxNoSyncMinutes_oneDay")));
        selectableOfflineAccessMaxNoSyncMinutes.add(new SelectItem(4320, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_smcMaxNoSyncMinutes_threeDays")));
        selectableOfflineAccessMaxNoSyncMinutes.add(new SelectItem(10080, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_smcMaxNoSyncMinutes_oneWeek")));
        // -1 carries the noControl label and comes after the largest value.
        selectableOfflineAccessMaxNoSyncMinutes.add(new SelectItem(-1, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_smcMaxNoSyncMinutes_noControl")));

        selectableOfflineAccessMaxNoSyncNumber = new ArrayList<>();
        selectableOfflineAccessMaxNoSyncNumber.add(new SelectItem(0, "0"));
        selectableOfflineAccessMaxNoSyncNumber.add(new SelectItem(1, "1"));
        selectableOfflineAccessMaxNoSyncNumber.add(new SelectItem(3, "3"));
        selectableOfflineAccessMaxNoSyncNumber.add(new SelectItem(5, "5"));
        selectableOfflineAccessMaxNoSyncNumber.add(new SelectItem(10, "10"));
        selectableOfflineAccessMaxNoSyncNumber.add(new SelectItem(20, "20"));
        // -1 carries the unlimited label.
        selectableOfflineAccessMaxNoSyncNumber.add(new SelectItem(-1, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_smcMaxNoSyncNumber_unlimited")));

        selectableDaysOfWeek = new ArrayList<>();
        // Day values are lowercase English names, so what the form submits does not depend on the
        // display language.
        selectableDaysOfWeek.add(new SelectItem("monday", Utilities.getLocalizedMessage("general_dayOfWeek_monday")));
        selectableDaysOfWeek.add(new SelectItem("tuesday", Utilities.getLocalizedMessage("general_dayOfWeek_tuesday")));
        selectableDaysOfWeek.add(new SelectItem("wednesday", Utilities.getLocalizedMessage("general_dayOfWeek_wednesday")));
        selectableDaysOfWeek.add(new SelectItem("thursday", Utilities.getLocalizedMessage("general_dayOfWeek_thursday")));
        selectableDaysOfWeek.add(new SelectItem("friday", Utilities.getLocalizedMessage("general_dayOfWeek_friday")));
        selectableDaysOfWeek.add(new SelectItem("saturday", Utilities.getLocalizedMessage("general_dayOfWeek_saturday")));
        selectableDaysOfWeek.add(new SelectItem("sunday", Utilities.getLocalizedMessage("general_dayOfWeek_sunday")));
    }

    /**
     * Replaces any config with defaults without touching configured or the option lists. The
     * password starts enabled with complexity 1, matching the PIN of length 4 from
     * generatePasswordRulesDefault.
     */
    void initDefault() {
        this.config = new AppConfigurationGeneralIos();

        this.passwordEnable = true;
        this.pwdComplexity = 1;
        this.config.setPasswordRules(generatePasswordRulesDefault());

        this.config.setJailbreakOrRoot(new AppConfigurationGeneral.JailbreakOrRoot(false));
        // 60 minutes without sync and a count of 10, both values present in the option lists.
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
     * Arguments in the order setConfig reads them: PIN on, minimum length 4, grace period 5, 5
     * failed logins until lock, age 60, fingerprint allowed.
     */
    AppConfigurationGeneral.PasswordRules generatePasswordRulesDefault() {
        return new AppConfigurationGeneral.PasswordRules(true, 4, 5, 5, 60, true);
    }

    /**
     * Opens the dialog on an empty item; apply appends it because the new flag is set.
     */
    public void onAddGeoFencingItem() {
        this.geoFencingItem = new AppConfigurationGeneral.GeoFencingData();
        this.newGeoFencingItem = true;
        this.geoFencingItemDialog = true;
    }

    /**
     * Converts the dialog radius back to metres and rounds up: kilometres are divided by 0.001,
     * and miles by 0.000625 (1 mile taken as 1600 m). For example, 2 km gives 2000 and 1.5 miles
     * gives 2400. An edited item is already the list element, so only new items are appended.
     */
    public void onApplyGeoFencingItem() {
        if (imperialUnits == true) {
            this.geoFencingItem.setRadius(Math.ceil(this.geoFencingItem.getRadius() / 0.000625));
        } else {
            this.geoFencingItem.setRadius(Math.ceil(this.geoFencingItem.getRadius() / 0.001));
        }

        if (this.newGeoFencingItem == true) {
            this.config.getGeoFencing().add(this.geoFencingItem);
        }

        // Dropping the reference stops later dialog input from reaching the list element.
        this.geoFencingItem = new AppConfigurationGeneral.GeoFencingData();
        this.geoFencingItemDialog = false;
    }

    /**
     * An edited item was converted to display units in place, so its saved metre radius is put
     * back; a new item is simply discarded.
     */
    public void onCancelGeoFencingItem() {
        if (this.newGeoFencingItem == false) {
            this.geoFencingItem.setRadius(this.geoFencingItemRadius);
        }
        this.geoFencingItem = new AppConfigurationGeneral.GeoFencingData();
        this.geoFencingItemDialog = false;
    }

    /**
     * The dialog shows the stored element itself, so the metre radius is saved first and then
     * overwritten with the display value, rounded up. For example, 2500 m becomes 2.5 and then 3
     * km, or 1.5625 and then 2 miles. An index outside the list throws IndexOutOfBoundsException.
     */
    public void onEditGeoFencingItem(int index) {
        this.newGeoFencingItem = false;
        this.geoFencingItem = this.config.getGeoFencing().get(index);
        this.geoFencingItemRadius = this.geoFencingItem.getRadius();

        if (imperialUnits == true) {
            //transform to approximated miles
            this.geoFencingItem.setRadius(Math.ceil(this.geoFencingItem.getRadius() * 0.000625));
        } else {
            //transform to kilometers
            this.geoFencingItem.setRadius(Math.ceil(this.geoFencingItem.getRadius() * 0.001));
        }

        this.geoFencingItemDialog = true;
    }

    /**
     * Looks the item up by index, then removes it by object, which removes the first element equal
     * to it; the working item is reset afterwards.
     */
    public void onDeleteGeoFencingItem(int index) {
        this.geoFencingItem = this.config.getGeoFencing().get(index);
        this.config.getGeoFencing().remove(this.geoFencingItem);
        this.geoFencingItem = new AppConfigurationGeneral.GeoFencingData();
    }

    /**
     * Redirects the browser to a Google Maps search for the item's coordinates; for example,
     * latitude 48.1 and longitude 11.5 give the query 48.1,11.5. If the redirect throws, the
     * current page stays, a global error message is added and the URL is logged.
     */
    public void onShowLocation(AppConfigurationGeneral.GeoFencingData geoFencingItem) {
        String locationUrlToGMaps = null;
        locationUrlToGMaps = String.format(GOOGLE_MAPS_URL, geoFencingItem.getLatitude() + "," + geoFencingItem.getLongitude());

        try {
            FacesContext.getCurrentInstance().getExternalContext().redirect(locationUrlToGMaps);
        } catch (IOException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("redirect to google-maps failed with URL " + locationUrlToGMaps, e);
        }
    }

    /*******************************************************************************************************************
     * Time Fencing UI Item functions
     ******************************************************************************************************************/

    public void onAddTimeFencingItem() {
        // The day list starts empty rather than null, so the day selector has a list to fill.
        logger.debug("onAddTimeFencingItem()");
        this.timeFencingItem = new AppConfigurationGeneral.TimeFencingData();
        this.timeFencingItem.setDayOfWeek(new ArrayList<>());
        this.newTimeFencingItem = true;
        this.timeFencingItemDialog = true;
    }

    /**
     * Validates both times, converts 12-hour input back to 24-hour, then stores the item. With any
     * error it returns early, leaving the dialog open and the item unconverted.
     */
    public void onApplyTimeFencingItem() {
        logger.debug("onApplyTimeFencingItem()");
        boolean valid = true;
        // 24-hour pattern: hour 0 to 23 with an optional leading zero, then two-digit minutes;
        // 9:05 and 23:59 match, 24:00 does not.
        String pattern ="^(?:\\d|[01]\\d|2[0-3]):[0-5]\\d$";

        if(enFormat == true){
            // 12-hour pattern: hour 1 to 12 with an optional leading zero. matches() requires the
            // whole input to fit, so 12:30 passes while 13:30 and 0:30 fail.
            pattern = "^(0?[1-9]|1[012])(:[0-5]\\d)";
        }

        //Validate the time format
        if (!this.matches(pattern, this.timeFencingItem.getBeginTime())) {
            // The error is attached to the begin-time input's client id so it shows at that field;
            // both fields are checked before returning, so both errors can appear at once.
            Utilities.addErrorToComponent("iosProfileFormV3:timeFencingItemBeginTime", "config_general_dalvavioContainer_dalvavioContainerGeneral_timeFencing_timeInvalid", "config_general_dalvavioContainer_dalvavioContainerGeneral_timeFencing_timeInvalid", FacesMessage.SEVERITY_ERROR);
            valid = false;
        }

        if (!this.matches(pattern, this.timeFencingItem.getEndTime())) {
            Utilities.addErrorToComponent("iosProfileFormV3:timeFencingItemEndTime", "config_general_dalvavioContainer_dalvavioContainerGeneral_timeFencing_timeInvalid", "config_general_dalvavioContainer_dalvavioContainerGeneral_timeFencing_timeInvalid", FacesMessage.SEVERITY_ERROR);
            valid = false;
        }

        if(valid == false){
            return;
        }
        
        // PM flags come from the form and each is cleared after use, so the next dialog starts at
        // AM. For example, begin 3:45 with pmBegin set gives 15:45.
        if(this.enFormat == true){
            this.timeFencingItem.setBeginTime(parseTime(this.timeFencingItem.getBeginTime(), false, pmBegin, null));
            this.pmBegin = false;
            this.timeFencingItem.setEndTime(parseTime(this.timeFencingItem.getEndTime(), false, pmEnd, null));
            this.pmEnd = false;
        }
        
        if (this.newTimeFencingItem == true) {
            this.config.getTimeFencing().add(this.timeFencingItem);
        }
        this.timeFencingItem = new AppConfigurationGeneral.TimeFencingData();
        this.timeFencingItemDialog = false;
    }

    /**
     * Compiles the pattern on every call; a null input makes Pattern.matcher throw
     * NullPointerException.
     */
    private boolean matches( String regex, CharSequence input ) {
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(input);
        return m.matches();
    }

    /**
     * Restores the 24-hour strings saved by edit, since edit may have rewritten the live element
     * into 12-hour form; the PM flags are cleared in either case.
     */
    public void onCancelTimeFencingItem() {
        logger.debug("onCancelTimeFencingItem()");
        if (this.newTimeFencingItem == false) {
            this.timeFencingItem.setBeginTime(this.timeFencingItemBeginTime);
            this.timeFencingItem.setEndTime(this.timeFencingItemEndTime);
        }
        this.pmBegin = false;
        this.pmEnd = false;
        this.timeFencingItem = new AppConfigurationGeneral.TimeFencingData();
        this.timeFencingItemDialog = false;
    }

    /**
     * Saves the original strings, then in 12-hour mode rewrites the stored element for display;
     * parseTime sets pmBegin or pmEnd according to the isBegin argument.
     */
    public void onEditTimeFencingItem(int index) {
        logger.debug("onEditTimeFencingItem()");
        this.newTimeFencingItem = false;
        this.timeFencingItem = this.config.getTimeFencing().get(index);
        this.timeFencingItemBeginTime = this.timeFencingItem.getBeginTime();
        this.timeFencingItemEndTime = this.timeFencingItem.getEndTime();
        
        if(this.isEnFormat() == true){
            this.timeFencingItem.setBeginTime(parseTime(this.timeFencingItem.getBeginTime(), this.isEnFormat(), null, true));
            this.timeFencingItem.setEndTime(parseTime(this.timeFencingItem.getEndTime(), this.isEnFormat(), null, false));
        }

        this.timeFencingItemDialog = true;
    }
    
    public void onDeleteTimeFencingItem(int index) {
        logger.debug("onDeleteTimeFencingItem()");
        // Same lookup-then-remove-by-object sequence as the geo delete.
        this.timeFencingItem = this.config.getTimeFencing().get(index);
        this.config.getTimeFencing().remove(this.timeFencingItem);
        this.timeFencingItem = new AppConfigurationGeneral.TimeFencingData();
    }
    
    /**
     * Converts one H:MM string between the two clocks. With toEnFormat it maps a 24-hour hour to
     * 12-hour and records AM or PM in pmBegin or pmEnd, so isBegin must be non-null. Otherwise it
     * uses isPm, which must then be non-null, to map back. Only the hour changes; the minutes are
     * taken from after the colon.
     */
    private String parseTime(String timeString, boolean toEnFormat, Boolean isPm, Boolean isBegin){
        String[] timeParts = timeString.split(":");
        String returnTime = timeParts[0];
        
        if(toEnFormat == true){
            boolean tmpPm = false;
            // Hour strings are matched exactly: 00 becomes 12 AM, 12 stays 12 PM, and 13 to 23
            // drop by 12 as PM, e.g. 18:30 gives 06:30 with PM. Any other hour, including 01 to 11
            // and unpadded ones such as 9, is kept as AM.
            switch(timeParts[0]){
                case "00":
                    returnTime = "12";
                    tmpPm =  false;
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
            }
            
            // Sends the flag to the begin or end PM field the form shows.
            if(isBegin == true){
                this.pmBegin = tmpPm;
            }else{
                this.pmEnd = tmpPm;
            }

            returnTime = returnTime + ":" +timeParts[1];
                    
        }else{
            // 12-hour to 24-hour: with PM set, 01 to 11 gain 12 and 12 stays 12, e.g. 7:15 PM
            // gives 19:15.
            if(isPm == true){
                // single-digit hours are accepted by the input pattern, so pad them before mapping
                switch(timeParts[0].length() == 1 ? "0" + timeParts[0] : timeParts[0]) {
                    case "12":
                        returnTime = timeParts[0];
                        break;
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
                    // Keeps the hour as given.
                    default:
                        returnTime = timeParts[0];
                }
            returnTime = returnTime + ":" +timeParts[1];
            }else if("12".equals(timeParts[0]) ){
                returnTime = "00:" + timeParts[1];
            }else{
                // Other AM times are returned unchanged, keeping an unpadded hour as typed, e.g.
                // 9:05.
                returnTime = timeString;
            }
            
        }
        
        return returnTime;
    }
    
    /*******************************************************************************************************************
     * Wifi Network UI Item functions
     ******************************************************************************************************************/

    public void onAddWifiNetworkItem() {
        // Opens the dialog on an empty network; apply appends it because the new flag is set.
        logger.debug("onAddWifiNetworkItem()");
        this.wifiNetworkItem = new AppConfigurationGeneral.WifiFencingNetwork();
        this.newWifiNetworkItem = true;
        this.wifiNetworkItemDialog = true;
    }

    /**
     * Only new entries are appended, since an edited entry is the list element itself.
     */
    public void onApplyWifiNetworkItem() {
        logger.debug("onApplyWifiNetworkItem()");
        if (this.newWifiNetworkItem == true) {
            this.config.getWifiFencing().getCompanyNetworks().add(this.wifiNetworkItem);
        }
        this.wifiNetworkItem = new AppConfigurationGeneral.WifiFencingNetwork();
        this.wifiNetworkItemDialog = false;
    }

    /**
     * Only the working reference is replaced; input already typed into an edited element stays in
     * the list, because edit binds that element directly.
     */
    public void onCancelWifiNetworkItem() {
        logger.debug("onCancelWifiNetworkItem()");
        this.wifiNetworkItem = new AppConfigurationGeneral.WifiFencingNetwork();
        this.wifiNetworkItemDialog = false;
    }

    /**
     * Binds the dialog to the stored network object itself; no copy is saved.
     */
    public void onEditWifiNetworkItem(int index) {
        logger.debug("onEditWifiNetworkItem()");
        this.newWifiNetworkItem = false;
        this.wifiNetworkItem = this.config.getWifiFencing().getCompanyNetworks().get(index);
        this.wifiNetworkItemDialog = true;
    }

    public void onDeleteWifiNetworkItem(int index) {
        logger.debug("onDeleteWifiNetworkItem()");
        // Same lookup-then-remove-by-object sequence as the geo delete.
        this.wifiNetworkItem = this.config.getWifiFencing().getCompanyNetworks().get(index);
        this.config.getWifiFencing().getCompanyNetworks().remove(this.wifiNetworkItem);
        this.wifiNetworkItem = new AppConfigurationGeneral.WifiFencingNetwork();
    }

    /*******************************************************************************************************************
     * Getters and Setters
     ******************************************************************************************************************/
    public AppConfigurationGeneralIos getConfig() {
        return config;
    }

    /**
     * Rebuilds config from the argument instead of keeping the argument. Offline access rules and
     * the jailbreak setting are read without null checks, so both must be present. Fence lists are
     * new ArrayLists filled by addAll, so adding or removing entries leaves the argument's lists
     * unchanged, but the entries are the same objects.
     */
    public void setConfig(AppConfigurationGeneralIos generalConfig) {
        // Reset first so that a null argument leaves config null rather than the previous value.
        this.config = null;
        if (generalConfig != null) {
            this.config = new AppConfigurationGeneralIos();

            //Offline access rules
            this.config.setOfflineAccessRules(new AppConfigurationGeneral.OfflineAccessRules(
                    generalConfig.getOfflineAccessRules().getMaxNoSyncMinutes()
                    , generalConfig.getOfflineAccessRules().getMaxNoSyncNumber()));
            this.config.setJailbreakOrRoot(new AppConfigurationGeneral.JailbreakOrRoot(generalConfig.getJailbreakOrRoot().getAllowed()));

            //Password Rules
            if (generalConfig.getPasswordRules() != null) {
                this.config.setPasswordRules(new AppConfigurationGeneral.PasswordRules(generalConfig.getPasswordRules().getPin(), generalConfig.getPasswordRules().getMinimumLength(), generalConfig.getPasswordRules().getGracePeriod(), generalConfig.getPasswordRules().getFailedLoginsUntilLock(), generalConfig.getPasswordRules().getAge(), generalConfig.getPasswordRules().getAllowFingerprint()));
                this.passwordEnable = true;
                // Maps the rules to a selectable index. A password of length 0, 4, 6, 8 or 10
                // gives 0, 3, 4, 5 or 6, and any other length gives 5. A PIN of length 6 gives 2,
                // and any other length gives 1. Example: PIN off with length 8 gives 5.
                if(!this.config.getPasswordRules().getPin()){
                    switch(this.config.getPasswordRules().getMinimumLength()) {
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
                    }
                } else{
                    switch(this.config.getPasswordRules().getMinimumLength()) {
                        case 4:
                            this.pwdComplexity = 1;
                            break;
                        case 6:
                            this.pwdComplexity = 2;
                            break;
                        default:
                            this.pwdComplexity = 1;
                    }
                }
            } else {
                // Missing rules mean the password is disabled, but defaults are still stored so
                // that enabling it in the form has values to show.
                this.passwordEnable = false;
                this.pwdComplexity = 1;
                this.config.setPasswordRules(generatePasswordRulesDefault());
            }

            //Geo Fencing
            if (generalConfig.getGeoFencing() == null) {
                // A missing list becomes empty so the add handler can append to it.
                this.config.setGeoFencing(new ArrayList<AppConfigurationGeneral.GeoFencingData>());
            } else {
                this.config.setGeoFencing(new ArrayList<AppConfigurationGeneral.GeoFencingData>());
                this.config.getGeoFencing().addAll(generalConfig.getGeoFencing());
            }
            this.geoFencingItem = new AppConfigurationGeneral.GeoFencingData();

            //Time Fencing
            if (generalConfig.getTimeFencing() == null) {
                this.config.setTimeFencing(new ArrayList<AppConfigurationGeneral.TimeFencingData>());
            } else {
                this.config.setTimeFencing(new ArrayList<AppConfigurationGeneral.TimeFencingData>());
                this.config.getTimeFencing().addAll(generalConfig.getTimeFencing());
            }
            this.timeFencingItem = new AppConfigurationGeneral.TimeFencingData();

            //Wifi Fencing
            if (generalConfig.getWifiFencing() == null) {
                // Missing Wi-Fi fencing becomes not required with no networks.
                this.config.setWifiFencing(new AppConfigurationGeneral.WifiFencingData(false, new ArrayList<AppConfigurationGeneral.WifiFencingNetwork>()));
            } else {
                // The required flag is copied; the argument's company network list must be
                // non-null for addAll.
                this.config.setWifiFencing(new AppConfigurationGeneral.WifiFencingData(generalConfig.getWifiFencing().getRequired(), new ArrayList<AppConfigurationGeneral.WifiFencingNetwork>()));
                this.config.getWifiFencing().getCompanyNetworks().addAll(generalConfig.getWifiFencing().getCompanyNetworks());
            }
            this.wifiNetworkItem = new AppConfigurationGeneral.WifiFencingNetwork();
        }
    }

    public boolean isConfigured() {
        return configured;
    }

    /**
     * Only changes the flag; config and the option lists are left as they are.
     */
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
     * Only the selected index is stored; nothing in this class writes it back into config's
     * password rules.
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
     * Read by the time edit, apply and cancel handlers; switching it between edit and apply makes
     * apply validate against the other pattern.
     */
    public void setEnFormat(boolean enFormat) {
        this.enFormat = enFormat;
    }  

    public boolean isPmBegin() {
        return pmBegin;
    }

    /**
     * Bound to the PM choice for the begin time; parseTime overwrites it on edit, and apply and
     * cancel clear it.
     */
    public void setPmBegin(boolean pmBegin) {
        this.pmBegin = pmBegin;
    }

    public boolean isPmEnd() {
        return pmEnd;
    }

    /**
     * Counterpart of pmBegin for the end time.
     */
    public void setPmEnd(boolean pmEnd) {
        this.pmEnd = pmEnd;
    }

    public boolean isImperialUnits() {
        return imperialUnits;
    }

    /**
     * Read separately by the geo edit and apply handlers, so both must see the same value for the
     * radius to return to its metre value.
     */
    public void setImperialUnits(boolean imperialUnits) {
        this.imperialUnits = imperialUnits;
    }

}
