package com.dalvavio.mobilecontrol.server.adminui.util;

import com.dalvavio.mobilecontrol.server.adminui.comparators.SelectItemComparator;
import com.dalvavio.mobilecontrol.server.adminui.converters.AndroidProfileTypeToString;
import com.dalvavio.mobilecontrol.server.adminui.converters.IosProfileTypeToString;
import com.dalvavio.mobilecontrol.server.adminui.converters.TimestampToStringConverter;
import com.dalvavio.mobilecontrol.server.adminui.profiles.ios.IosProfileUtils;
import com.dalvavio.mobilecontrol.server.commons.afw.ApprovedAfwApp;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.commons.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.locale.SupportedLocale;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidiotpolicy.AndroidIotPolicy;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windesktopprofile.WindowsDesktopProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windowsiotpolicy.WindowsIotPolicy;
import com.dalvavio.mobilecontrol.server.commons.managedobject.winphoneprofile.WindowsPhoneProfile;
import com.dalvavio.mobilecontrol.server.commons.os.Os;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.os.OsUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.tools.WindowsPhoneTools;
import com.dalvavio.mobilecontrol.server.session.service.afw.ApprovedAfwAppService;
import com.dalvavio.mobilecontrol.server.session.service.device.DeviceService;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.androidiotpolicy.AndroidIotPolicyService;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.androidprofile.AndroidProfileService;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.app.AppService;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.iosprofile.IosProfileService;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.windesktopprofile.WindowsDesktopProfileService;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.windowsiotpolicy.WindowsIotPolicyService;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.winphoneprofile.WinPhoneProfileService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIInput;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;

import org.jboss.logging.Logger;
import org.owasp.html.HtmlChangeListener;
import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.PolicyFactory;
import org.owasp.html.Sanitizers;
import org.primefaces.component.tabview.TabView;
import org.primefaces.event.TabChangeEvent;

/**
 * Static helpers for the JSF admin pages. Most methods need a current FacesContext with a view
 * root.
 */
public class Utilities {

    private static final Logger LOGGER = Logger.getLogger(Utilities.class);

    private static final String MESSAGE_BUNDLE = "com.dalvavio.mobilecontrol.server.adminui.messages.messages";


    /**
     * this string is added to a text key to get a message if the key is not found
     */
    private static final String MISSING_MESSAGE_MARKER = " MISSING ";

    private static final String SMC_ENC_APP_IDENTIFIER = "com.dalvavio.mobile.encryption";

    private static final String IOS_SMC_APP_IDENTIFIER = "com.dalvavio.mobilecontrol.mdmclient";

    /**
     * The pattern yields only digits, dashes and an underscore, so the formatted text has no
     * spaces or colons.
     */
    public static final String EXPORT_AND_REPORT_DATE_FORMAT = "yyyy-MM-dd_HH-mm-ss";

    private static final int MAX_LENGTH_ABBREVIATE = 100;

    private static final boolean APPEND_ELLIPSED_ABBREVIATE = true;

    /**
     * The number of characters shown on each side of an unallowed keyword in input hints.
     */
    private static final int SUBSTING_BEFORE_KEYWORD = 15;

    private static final int SUBSTING_AFTER_KEYWORD = 15;

    /**
     * <p>This html policy is used to sanitize html content.</p>
     * <p>It tolerates the tags of BLOCKS, FORMATTING, LINKS, STYLES and TABLES, plus some additional
     * elements and attributes (font, span, img).</p>
     */
    public static final PolicyFactory PRETTY_POLICY = Sanitizers.BLOCKS
            .and(Sanitizers.FORMATTING)
            .and(Sanitizers.LINKS)
            .and(Sanitizers.STYLES)
            .and(Sanitizers.TABLES)
            .and(new HtmlPolicyBuilder()
                    .allowElements("font")
                    .allowAttributes("color", "face", "size").globally()
                    .allowElements("span")
                    .allowAttributes("style").globally()
                    .allowElements("img")
                    .allowAttributes("alt", "height", "src", "width").globally()
                    .allowWithoutAttributes("font", "span")
                    .toFactory());

    /**
     * Use this policy to only allow bold, italic, underline and strikethrough with no attributes on these
     * elements.
     */
    public static final PolicyFactory STRICT_POLICY = Sanitizers.FORMATTING;

    /**
     * Strings that are never allowed in input, independent of the policy used.
     */
    public static final List<String> CUSTOM_UNALLOWED = Collections.unmodifiableList(Arrays.asList(
            "<!--",
            "</label>"));

    /**
     * Not meant to be instantiated; all members are static.
     */
    private Utilities() {
    }


    /**
     * Validates html string via the {@link #PRETTY_POLICY}.
     *
     * @param message the html string
     * @return true if the message is blank or nothing would be discarded, false otherwise
     */
    public static boolean validatePrettyInput(String message) {
        // Blank input is accepted without running the sanitizer.
        if (StringUtils.isBlank(message)) {
            return true;
        }
        List<String> discarded = findDiscarded(message, PRETTY_POLICY);
        return discarded.isEmpty();
    }


    /**
     * Returns a list with all tags and attributes which are discarded from the message with the given policy.
     *
     * @param message the message
     * @param policy  the policy
     * @return a list with all tags and attributes which are discarded from the message with the given policy
     */
    public static List<String> findDiscarded(String message, PolicyFactory policy) {
        List<String> discarded = new ArrayList<>();
        // The sanitized output is thrown away. sanitize runs only to trigger the listener
        // callbacks, and the context is null to match the Void type.
        policy.sanitize(message, new HtmlChangeListener<Void>() {

            @Override
            public void discardedTag(Void context, String elementName) {
                // Each discarded occurrence is recorded, so a tag used three times appears three
                // times.
                discarded.add(elementName);
            }

            @Override
            public void discardedAttributes(Void context, String tagName, String... attributeNames) {
                // Only attribute names are kept, without their tag, so "style" on any element is
                // reported as "style".
                discarded.addAll(Arrays.asList(attributeNames));
            }
        }, null);

        // The custom strings are checked against the raw input with a case-sensitive contains,
        // whatever the policy allows.
        for (String unallowed : CUSTOM_UNALLOWED) {
            if (message.contains(unallowed)) {
                discarded.add(unallowed);
            }
        }

        return discarded;
    }

    /**
     * <p>Validates an html string via {@link #PRETTY_POLICY} and returns a hint to the invalid strings.</p>
     * <p>This method is used for content of pretty editors</p>
     *
     * @param message the message string
     * @return {@code null} if message is valid, or a list of hints for invalid string.
     */
    public static List<String> validatePrettyInputWithHints(String message) {
        return validateInputWithHints(message, PRETTY_POLICY);
    }


    /**
     * <p>Validates an html string via {@link #STRICT_POLICY} and returns a hint to the invalid strings.</p>
     * <p>This method is used for simple inputs, which may not contain any kind of html tags</p>
     *
     * @param message the message string
     * @return {@code null} if message is valid, or a list of hints for invalid string.
     */
    public static List<String> validateInputWithHints(String message) {
        return validateInputWithHints(message, STRICT_POLICY);
    }

    private static List<String> validateInputWithHints(String message, PolicyFactory pf) {
        // A null message yields null, the same result as valid input.
        if (message == null) {
            return null;
        }
        List<String> discarded = findDiscarded(message, pf);

        if (discarded.isEmpty()) {
            return null;
        }

        List<String> hints = new ArrayList<>();

        // Both the text and the discarded names are lowercased, so a name reported by the
        // sanitizer still matches input such as "<IMG". A discarded name that does not occur
        // literally produces no hint. In that case the result can be an empty list rather than
        // null.
        String lowerCaseMessage = message.toLowerCase();
        for (String keyword : discarded) {
            keyword = keyword.toLowerCase();
            if (lowerCaseMessage.contains(keyword)) {
                String[] beforeAndAfterKeyword = lowerCaseMessage.split(keyword, -1);

                StringBuilder hint = new StringBuilder();
                String leadingText = String.format(Utilities.getLocalizedMessage("input_contains_unallowed_keyword"), keyword);
                hint.append(leadingText);

                // Each occurrence adds a snippet with up to SUBSTING_BEFORE_KEYWORD characters
                // before it and SUBSTING_AFTER_KEYWORD characters after it. With a 40-character
                // lead-in, only its last 15 characters are shown.
                for (int i = 0; i < beforeAndAfterKeyword.length - 1; i++) {

                    String textBefore = beforeAndAfterKeyword[i];
                    int indexBefore = textBefore.length() < SUBSTING_BEFORE_KEYWORD ? textBefore.length() :
                            SUBSTING_BEFORE_KEYWORD;
                    textBefore = textBefore.substring(textBefore.length() - indexBefore);

                    String textAfter = beforeAndAfterKeyword[i + 1];
                    int indexAfter = textAfter.length() < SUBSTING_AFTER_KEYWORD ? textAfter.length() :
                            SUBSTING_AFTER_KEYWORD;
                    textAfter = textAfter.substring(0, indexAfter);

                    hint.append(" ")
                            .append(Utilities.getLocalizedMessage("input_contains_unallowed_keyword_with_text_location"))
                            .append(" ...")
                            .append(textBefore)
                            .append(keyword)
                            .append(textAfter)
                            .append("...");
                }
                hints.add(hint.toString());
            }
        }

        return hints;
    }


    /**
     * Adds a global message to the xhtml layout template listener.
     *
     * @param textKey the key for the text resource
     * @param level   severity level
     */
    public static void addGlobalMessageToContext(String textKey, FacesMessage.Severity level) {

        FacesContext context = FacesContext.getCurrentInstance();
        String summary = getLocalizedMessage(textKey);

        // get the list of global messages from the session (or create it there if necessary)
        Map<String, Object> sessionMap = context.getExternalContext().getSessionMap();

        // The layout template reads this session entry. It is created on first use and outlives
        // the request. Keying by textKey means a second message with the same key replaces the
        // first instead of adding to it.
        Map<String, FacesMessage> messages = (Map<String, FacesMessage>) sessionMap.get("GLOBAL_MESSAGE_LISTENER");

        if (messages == null) {
            messages = new HashMap<>();
            sessionMap.put("GLOBAL_MESSAGE_LISTENER", messages);
        }

        FacesMessage msg = new FacesMessage();
        msg.setSummary(summary);
        msg.setDetail(summary);
        msg.setSeverity(level);

        // finally put the message to the messages map (with the textKey as the unique key for easy replacement)
        messages.put(textKey, msg);
    }

    /**
     * Adds a global message to the xhtml layout template listener. This methods interpolates the values in message.
     *
     * @param textKey the key for the text resource
     * @param values  the interpolated values
     * @param level   severity level
     */
    public static void addGlobalMessageToContext(String textKey, String[] values, FacesMessage.Severity level) {

        FacesContext context = FacesContext.getCurrentInstance();
        String summary = getLocalizedMessage(textKey);

        // "{i}" placeholders are replaced literally, not through MessageFormat. With the text
        // "Device {0}" and the values ["X1"], the result is "Device X1". values and its elements
        // must not be null. Placeholders without a matching value stay in the text.
        for (int i = 0; i < values.length; i++) {
            summary = summary.replace("{" + i + "}", values[i]);
        }

        // get the list of global messages from the session (or create it there if necessary)
        Map<String, Object> sessionMap = context.getExternalContext().getSessionMap();

        Map<String, FacesMessage> messages = (Map<String, FacesMessage>) sessionMap.get("GLOBAL_MESSAGE_LISTENER");

        if (messages == null) {
            messages = new HashMap<>();
            sessionMap.put("GLOBAL_MESSAGE_LISTENER", messages);
        }

        FacesMessage msg = new FacesMessage();
        msg.setSummary(summary);
        msg.setDetail(summary);
        msg.setSeverity(level);

        // finally put the message to the messages map (with the textKey as the unique key for easy replacement)
        messages.put(textKey, msg);
    }

    /**
     * Form with a detail key: the message shows the text of textKey as summary and detail, as
     * addErrorToComponent does.
     */
    public static void addGlobalMessageToContext(String textKey, String detailKey, FacesMessage.Severity level) {
        addGlobalMessageToContext(textKey, level);
    }

    public static void addGlobalMessageToContext(String textKey, String detailKey, String[] values,
            FacesMessage.Severity level) {
        addGlobalMessageToContext(textKey, values, level);
    }

    /**
     * Returns the string of the given message key according to the locale of the FacesContext.
     */
    public static String getLocalizedMessage(String messageKey) {
        // Without a FacesContext or view root there is no locale, and null is returned.
        FacesContext context = FacesContext.getCurrentInstance();
        if (context == null || context.getViewRoot() == null) {
            return null;
        }
        Locale locale = context.getViewRoot().getLocale();
        ResourceBundle bundle = ResourceBundle.getBundle(MESSAGE_BUNDLE, locale);
        try {
            return bundle.getObject(messageKey).toString();
        }
        catch (MissingResourceException e) {
            // A missing key is returned wrapped in MISSING_MESSAGE_MARKER on both sides, so absent
            // texts stay visible in the UI instead of failing the page.
            return Utilities.MISSING_MESSAGE_MARKER + messageKey + Utilities.MISSING_MESSAGE_MARKER;
        }
    }


    /**
     * Returns the string of the given message key according to the locale of the FacesContext.
     * This methods does a String.replace() with all values in annotated in the message.
     */
    public static String getLocalizedMessage(String textKey, String[] values) {
        String message = getLocalizedMessage(textKey);

        // Same literal "{i}" replacement as for global messages. values must not be null.
        for (int i = 0; i < values.length; i++) {
            message = message.replace("{" + i + "}", values[i]);
        }
        return message;
    }


    public static List<SelectItem> generateAppReputationSelectItems(List<AppReputation> appReps) {
        List<SelectItem> selectableAppReps = new ArrayList<>(appReps.size());
        // The first entry has a null value, so "no reputation" can be chosen.
        selectableAppReps.add(new SelectItem(null, "---"));
        for (AppReputation appRep : appReps) {
            selectableAppReps.add(new SelectItem(appRep.getAppReputationId(), appRep.getName()));
        }

        return selectableAppReps;
    }

    public static List<SelectItem> generateOsSelectItems(Set<Os> oss) {

        // The list is filled in OsUtils.sort order; generateOsSelectItemsDesc uses
        // OsUtils.sortDesc.
        Collection<Os> ossSorted = OsUtils.sort(oss);
        List<SelectItem> selectableOss = new ArrayList<>(oss.size());
        for (Os os : ossSorted) {
            String label = getOsVersionLabel(os);
            selectableOss.add(new SelectItem(os.getOsId(), label));
        }

        return selectableOss;
    }

    public static List<SelectItem> generateOsSelectItemsDesc(Set<Os> oss) {

        Collection<Os> ossSorted = OsUtils.sortDesc(oss);
        List<SelectItem> selectableOss = new ArrayList<>(oss.size());
        for (Os os : ossSorted) {
            String label = getOsVersionLabel(os);
            selectableOss.add(new SelectItem(os.getOsId(), label));
        }

        return selectableOss;
    }

    /**
     * The item value is the version string, not the OS id, and the input order is kept.
     */
    public static List<SelectItem> generateOsVersionSelectItems(List<com.dalvavio.mobilecontrol.server.os.Os> oss) {

        List<SelectItem> selectableOss = new ArrayList<>(oss.size());
        for (com.dalvavio.mobilecontrol.server.os.Os os : oss) {
            String label = getOsVersionLabel(os);
            selectableOss.add(new SelectItem(os.getVersion(), label));
        }

        return selectableOss;
    }


    /** Whether the given point in time (milliseconds since the epoch) has passed. */
    public static boolean isDateExpired(long time) {
        return time < System.currentTimeMillis();
    }

    /** The NAC types a customer can choose; the central wireless integration exists only in the cloud. */
    public static List<SelectItem> generateNacTypeSelectItems(boolean isSmcInCloud) {
        List<SelectItem> items = new ArrayList<>(7);
        items.add(new SelectItem("none", getLocalizedMessage("user_settings_nac_type_none")));
        items.add(new SelectItem("dalvavio_utm", getLocalizedMessage("user_settings_nac_type_sohpos_utm")));
        items.add(new SelectItem("cisco_ise", getLocalizedMessage("user_settings_nac_type_cisco_ise")));
        items.add(new SelectItem("checkpoint", getLocalizedMessage("user_settings_nac_type_checkpoint")));
        items.add(new SelectItem("webservice", getLocalizedMessage("user_settings_nac_type_werbservice")));
        items.add(new SelectItem("custom", getLocalizedMessage("user_settings_nac_type_custom")));
        if (isSmcInCloud) {
            items.add(new SelectItem("central_wireless_integration",
                    getLocalizedMessage("user_settings_nac_type_central_wireless_integration")));
        }
        return items;
    }

    /** The character sets a SCEP challenge may use; each value is a regular-expression class. */
    public static List<SelectItem> generateScepChallengeCharacterItems() {
        List<SelectItem> items = new ArrayList<>(4);
        items.add(new SelectItem("[0-9A-Z]", getLocalizedMessage("user_settings_scep_challengeCharacters_all_upper_case")));
        items.add(new SelectItem("[0-9A-Za-z]", getLocalizedMessage("user_settings_scep_challengeCharacters_all")));
        items.add(new SelectItem("[0-9A-F]", getLocalizedMessage("user_settings_scep_challengeCharacters_hex_upper_case")));
        items.add(new SelectItem("[0-9A-Fa-f]", getLocalizedMessage("user_settings_scep_challengeCharacters_hex")));
        return items;
    }

    /** The languages of the customer's emails, sorted by label. */
    public static List<SelectItem> generateEmailConfigurationLanguageSelectItems() {
        String prefix = "user_settings_email_configuration_default_language_";
        List<SelectItem> items = new ArrayList<>(7);
        items.add(new SelectItem("en", getLocalizedMessage(prefix + "englishuk")));
        items.add(new SelectItem("de", getLocalizedMessage(prefix + "german")));
        items.add(new SelectItem("fr", getLocalizedMessage(prefix + "french")));
        items.add(new SelectItem("it", getLocalizedMessage(prefix + "italian")));
        items.add(new SelectItem("ja", getLocalizedMessage(prefix + "japanese")));
        items.add(new SelectItem("zh", getLocalizedMessage(prefix + "simplifiedchinese")));
        items.add(new SelectItem("es", getLocalizedMessage(prefix + "spanish")));
        Collections.sort(items, new SelectItemComparator());
        return items;
    }

    /** The lowest event severity that is mailed to the admins: high, high and medium, or all. */
    public static List<SelectItem> generateEmailConfigurationEventSeveritySelectItems() {
        String prefix = "user_settings_email_configuration_event_severity_";
        List<SelectItem> items = new ArrayList<>(3);
        items.add(new SelectItem("HIGH", getLocalizedMessage(prefix + "high")));
        items.add(new SelectItem("HIGH_MEDIUM", getLocalizedMessage(prefix + "high_medium")));
        items.add(new SelectItem("HIGH_MEDIUM_LOW", getLocalizedMessage(prefix + "high_medium_low")));
        return items;
    }

    /** One item for each message key: the key is the value, its text the label. */
    public static List<SelectItem> generateLocalizedSelectItems(String... messageKeys) {
        List<SelectItem> items = new ArrayList<>(messageKeys.length);
        for (String messageKey : messageKeys) {
            items.add(new SelectItem(messageKey, getLocalizedMessage(messageKey)));
        }
        return items;
    }

    /** Where the Android client is installed from: the Play Store or an APK the customer hosts. */
    public static List<SelectItem> generateClientAndroidInstallationSourcesSelectItems() {
        List<SelectItem> items = new ArrayList<>(2);
        items.add(new SelectItem("playstore", getLocalizedMessage("user_settings_android_clientSourcePlaystore")));
        items.add(new SelectItem("hosted", getLocalizedMessage("user_settings_android_clientSourceHostedApk")));
        return items;
    }

    /** The Android client's sync intervals, in minutes. */
    public static List<SelectItem> generateClientAndroidSyncIntervalSelectItems() {
        List<SelectItem> items = new ArrayList<>(8);
        items.add(new SelectItem("15", getLocalizedMessage("general_interval_15minutes")));
        items.add(new SelectItem("30", getLocalizedMessage("general_interval_30minutes")));
        items.add(new SelectItem("60", getLocalizedMessage("general_interval_1hour")));
        items.add(new SelectItem("120", getLocalizedMessage("general_interval_2hours")));
        items.add(new SelectItem("240", getLocalizedMessage("general_interval_4hours")));
        items.add(new SelectItem("480", getLocalizedMessage("general_interval_8hours")));
        items.add(new SelectItem("720", getLocalizedMessage("general_interval_12hours")));
        items.add(new SelectItem("1440", getLocalizedMessage("general_interval_24hours")));
        return items;
    }

    /** The Android management modes: Android Enterprise, or device administrator. */
    public static List<SelectItem> generateAndroidManagementModeSelectItems() {
        List<SelectItem> items = new ArrayList<>(2);
        items.add(new SelectItem("enterprise", getLocalizedMessage("user_settings_android_management_mode_enterprise")));
        items.add(new SelectItem("deviceAdmin", getLocalizedMessage("user_settings_android_management_mode_deviceAdmin")));
        return items;
    }

    /**
     * For the older Os entities, which the OS lists already hand over sorted by version: the items
     * keep that order.
     */
    public static List<SelectItem> generateOsSelectItems(List<com.dalvavio.mobilecontrol.server.os.Os> oss) {
        List<SelectItem> selectableOss = new ArrayList<>(oss.size());
        for (com.dalvavio.mobilecontrol.server.os.Os os : oss) {
            selectableOss.add(new SelectItem(os.getOsId(), getOsVersionLabel(os)));
        }
        return selectableOss;
    }

    /** The label of an older Os entity, built as for the commons Os of the same platform and version. */
    public static String getOsVersionLabel(com.dalvavio.mobilecontrol.server.os.Os os) {
        Os same = new Os();
        same.setPlatform(OsPlatform.valueOf(os.getPlatform().name()));
        same.setVersion(os.getVersion());
        return getOsVersionLabel(same);
    }

    public static String getOsVersionLabel(Os os) {

        String msgKeyShortSuffix = "_short";

        String msgKey;
        if (os.isAndroidPlatform()) {
            msgKey = "platform_android";
        }
        else if (os.isIosPlatform()) {
            msgKey = "platform_ios";
        }
        else if (os.isWinPhonePlatform() && os.getVersion().startsWith("8.")) {
            msgKey = "platform_windowsphone_8";
        }
        else if (os.isWinPhonePlatform()) {
            msgKey = "platform_windowsphone";
        }
        else if (os.isWinDesktopPlatform()) {
            msgKey = "platform_windowsdesktop";
        }
        else if (os.isWinIotPlatform()) {
            msgKey = "platform_windows_iot";
        }
        else if (os.isAndroidIotPlatform()) {
            msgKey = "platform_android_iot";
        }
        else {
            msgKey = "platform_android";
        }

        String msg;
        // The default OS gets the plain platform label. Every other OS gets the "_short" label
        // followed by a space and its version, for example the short iOS label then " x.y".
        if (os.isDefaultOs()) {
            msg = getLocalizedMessage(msgKey);
        }
        else {
            msg = getLocalizedMessage(msgKey + msgKeyShortSuffix) + " " + os.getVersion();
        }
        return msg;
    }


    /**
     * Adds a FacesMessage to the given UIInput component.
     *
     * @param componentId the component id
     * @param textKey     the key for the text resource
     * @param detailKey   the key for the detail text resource
     * @param level       severity level
     */
    public static void addErrorToComponent(String componentId, String textKey, String detailKey, FacesMessage.Severity level) {
        String summary = getLocalizedMessage(textKey);
        FacesContext fc = FacesContext.getCurrentInstance();
        // The id is resolved from the view root and must name a UIInput. Otherwise the cast
        // throws, or a missing component causes a NullPointerException below.
        UIInput uii = (UIInput) fc.getViewRoot().findComponent(componentId);
        uii.setValid(false);

        FacesMessage msg = new FacesMessage();
        msg.setSummary(summary);
        msg.setDetail(summary);
        msg.setSeverity(level);

        fc.addMessage(uii.getClientId(), msg);
    }

    public static void addErrorToComponent(String componentId, String textKey, FacesMessage.Severity level) {
        addErrorToComponent(componentId, textKey, textKey, level);
    }

    /**
     * Removes a FacesMessage (error) from the given UIInput component.
     *
     * @param componentId the component id
     */
    public static void removeErrorFromComponent(String componentId) {
        FacesContext fc = FacesContext.getCurrentInstance();
        UIInput uii = (UIInput) fc.getViewRoot().findComponent(componentId);
        // Clearing the local value flag and the submitted value makes the next render show the
        // model value rather than the rejected submission.
        uii.setValid(true);
        uii.setLocalValueSet(false);
        uii.setSubmittedValue(null);
    }

    /**
     * Sets a value to a UIInput component.
     *
     * @param componentId the component id
     * @param value       the value
     */
    public static void setValueToComponent(String componentId, String value) {
        FacesContext fc = FacesContext.getCurrentInstance();
        UIInput uii = (UIInput) fc.getViewRoot().findComponent(componentId);
        // Unlike the error helpers, a missing component is silently ignored here.
        if (uii != null) {
            uii.setValid(true);
            uii.setLocalValueSet(true);
            uii.setSubmittedValue(value);
            uii.setValue(value);
        }
    }

    /**
     * Adds a FacesMessage to the given UIInput component.
     *
     * @param componentId the component id
     * @param textKey     the key for the text resource
     * @param detailKey   the key for the detail text resource
     * @param values      the interpolated values
     * @param level       severity level
     */
    public static void addErrorToComponent(String componentId, String textKey, String detailKey, String[] values,
            FacesMessage.Severity level) {
        String summary = getLocalizedMessage(textKey);
        FacesContext fc = FacesContext.getCurrentInstance();
        UIInput uii = (UIInput) fc.getViewRoot().findComponent(componentId);
        uii.setValid(false);

        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                summary = summary.replace("{" + i + "}", values[i]);
            }
        }

        FacesMessage msg = new FacesMessage();
        msg.setSummary(summary);
        msg.setDetail(summary);
        msg.setSeverity(level);

        fc.addMessage(uii.getClientId(), msg);
    }


    /**
     * Redirects to the given page below the /admin context path.
     *
     * @param page redirect target page
     */
    public static void navigateToPage(String page) {
        ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();

        try {
            // the target page is prefixed with the /admin context path
            ec.redirect("/admin" + page + "?faces-redirect=true");
        }
        catch (IOException e) {
            addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            LOGGER.error("could not redirect: ", e);
        }
    }


    /**
     * Redirects to the given page below the /admin context path without appending the faces-redirect parameter.
     *
     * @param page redirect target page
     */
    public static void navigateToPageNoRedirect(String page) {
        ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();

        try {
            // the target page is prefixed with the /admin context path
            ec.redirect("/admin" + page);
        }
        catch (IOException e) {
            addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            LOGGER.error("could not redirect: ", e);
        }
    }


    /**
     * Gets the index of the active tab.
     *
     * @param event TabChangeEvent which contains the client Id of the TabView
     * @return the index of the active tab
     */
    public static int getActiveTabIndex(TabChangeEvent event) {
        FacesContext context = FacesContext.getCurrentInstance();
        Map<String, String> params = context.getExternalContext().getRequestParameterMap();
        TabView tabView = (TabView) event.getComponent();
        // The active index arrives as the request parameter "<clientId>_tabindex". If it is
        // missing or not numeric, parseInt throws NumberFormatException.
        String activeIndexValue = params.get(tabView.getClientId(context) + "_tabindex");

        return Integer.parseInt(activeIndexValue);
    }


    /**
     * Makes one string containing only allowed separators.
     *
     * @param list URL list
     * @return same list as entered before but only with \n
     */
    public static String cleanUrlList(String list) {

        String clean = list;
        // Carriage returns are removed first so Windows line ends become "\n". Collapsing ";\n"
        // before splitting on separators keeps a semicolon at a line end from producing an empty
        // line. Example: "a.com;\r\nb.com,c.com" becomes "a.com\nb.com\nc.com". list must not be
        // null.
        clean = clean.replaceAll("\r", "");
        clean = clean.replaceAll("\r\n", "\n");
        clean = clean.replaceAll(";\n", "\n");
        clean = clean.replaceAll("[,;]", "\n");

        return clean;
    }

    public static boolean isIosSmcApp(String identifier) {
        // The constant is the receiver, so a null identifier simply gives false.
        return IOS_SMC_APP_IDENTIFIER.equals(identifier);
    }

    public static boolean isSmcEncApp(String identifier) {
        return SMC_ENC_APP_IDENTIFIER.equals(identifier);
    }


    /**
     * Loads the list of all approved app entries for AFW and create a list of them
     * containing the name of the entries and their product id.
     *
     * @param appService instance of ApprovedAfwAppService session bean.
     * @return list of select items containing the name of the entries and their product id
     */
    public static List<SelectItem> getListOfAfwApprovedApps(ApprovedAfwAppService appService) {

        List<SelectItem> selectItems = new ArrayList<>();
        List<ApprovedAfwApp> afwApps = appService.list();

        afwApps.forEach(app -> selectItems.add(new SelectItem(app.getManagedObjectId(), app.getName() + " (" +
                StringUtils.substringAfter(app.getProductId(), ":") + ")")));

        return selectItems;
    }

    /**
     * Loads all android profiles (except AFW configurations) and creates a select items list with
     * their names and types.
     *
     * @param profileService instance of AndroidProfileService session bean.
     * @return list of select items containing all android profile (except AFW configurations).
     */
    public static List<SelectItem> getListOfAndroidProfilesWithoutAfw(AndroidProfileService profileService) {

        List<SelectItem> selectItems = new ArrayList<>();
        List<AndroidProfile> allProfiles = profileService.list();
        //remove AFW configurations
        List<AndroidProfile> nonAfw = allProfiles.stream().filter(profile -> !AndroidProfileType
                .ANDROID_FOR_WORK_CONFIGURATION.equals(profile.getAndroidProfileType())).collect(Collectors.toList());

        AndroidProfileTypeToString aptts = new AndroidProfileTypeToString();
        nonAfw.forEach(profile -> selectItems
                .add(new SelectItem(profile.getManagedObjectId(), profile.getName() + " (" + aptts
                        .getAsString(null, null, profile.getAndroidProfileType()) + ")")));
        return selectItems;
    }


    /**
     * Loads all android profiles and create a list containing the AFW configurations (and their names).
     *
     * @param profileService instance of AndroidProfileService session bean.
     * @return list of select items containing only the AFW configurations.
     */
    public static List<SelectItem> getListOfAndroidAfwPolicies(AndroidProfileService profileService) {

        List<SelectItem> selectItems = new ArrayList<>();
        List<AndroidProfile> allProfiles = profileService.list();
        //keep AFW configurations
        List<AndroidProfile> afw = allProfiles.stream().filter(profile -> AndroidProfileType
                .ANDROID_FOR_WORK_CONFIGURATION.equals(profile.getAndroidProfileType())).collect(Collectors.toList());
        afw.forEach(profile -> selectItems.add(new SelectItem(profile.getManagedObjectId(), profile.getName())));
        return selectItems;
    }


    /**
     * Loads all iOS profiles and creates a select items list with their names and types.
     *
     * @param profileService instance of IosProfileService session bean.
     * @return list of select items containing all iOS profiles.
     */
    public static List<SelectItem> getListOfIosProfiles(IosProfileService profileService) {
        List<SelectItem> selectItems = new ArrayList<>();
        List<IosProfile> allProfiles = profileService.list();
        IosProfileTypeToString iptts = new IosProfileTypeToString();
        allProfiles.forEach(profile -> selectItems
                .add(new SelectItem(profile.getManagedObjectId(), profile.getName() + " (" + iptts
                        .getAsString(null, null, profile.getIosProfileType()) + ")")));
        return selectItems;
    }


    /**
     * Loads the list of all Android IoT policies and create a list of them containing their names
     *
     * @param policyService instance of AndroidIotPolicyService session bean.
     * @return list of select items containing the name of the entries.
     */
    public static List<SelectItem> getListOfAndroidIotPolicies(AndroidIotPolicyService policyService) {

        List<SelectItem> selectItems = new ArrayList<>();
        List<AndroidIotPolicy> policies = policyService.list();
        policies.forEach(policy -> selectItems.add(new SelectItem(policy.getManagedObjectId(), policy.getName())));
        return selectItems;
    }


    /**
     * Loads the list of all Windows desktop profiles and create a list of them containing their names
     *
     * @param profileService instance of WindowsDesktopProfileService session bean.
     * @return list of select items containing the name of the entries.
     */
    public static List<SelectItem> getListOfWindowsDesktopProfiles(WindowsDesktopProfileService profileService) {

        List<SelectItem> selectItems = new ArrayList<>();
        List<WindowsDesktopProfile> profiles = profileService.list();
        profiles.forEach(profile -> selectItems.add(new SelectItem(profile.getManagedObjectId(), profile.getName())));
        return selectItems;
    }


    /**
     * Loads the list of all Windows IoT policies and create a list of them containing their names
     *
     * @param policyService instance of WindowsIotPolicyService session bean.
     * @return list of select items containing the name of the entries.
     */
    public static List<SelectItem> getListOfWindowsIotPolicies(WindowsIotPolicyService policyService) {

        List<SelectItem> selectItems = new ArrayList<>();
        List<WindowsIotPolicy> policies = policyService.list();
        policies.forEach(policy -> selectItems.add(new SelectItem(policy.getManagedObjectId(), policy.getName())));
        return selectItems;
    }


    /**
     * Loads the list of all Windows phone profiles and create a list of them containing their names
     *
     * @param profileService instance of WinPhoneProfileService session bean.
     * @return list of select items containing the name of the entries.
     */
    public static List<SelectItem> getListOfWindowsPhoneProfiles(WinPhoneProfileService profileService) {

        List<SelectItem> selectItems = new ArrayList<>();
        List<WindowsPhoneProfile> profiles = profileService.list();
        profiles.forEach(profile -> selectItems.add(new SelectItem(profile.getManagedObjectId(), profile.getName())));
        return selectItems;
    }


    /**
     * Loads the list of available App files and App links and builds a single list sorted by App-Name
     * and shown as [App-Name] ([Identifier]).
     *
     * @param applicationService instance of AppService session bean.
     * @param platform           defines the platform, which the App should used for (@see:OsPlatform)
     * @return a list of available Apps as SelectItems, sorted by App-Name and shown as [App-Name] ([Identifier])
     */
    public static List<SelectItem> getListOfInstallableApps(AppService applicationService, OsPlatform platform) {

        LOGGER.debug("getListOfUniqueInstallableApps()");

        List<SelectItem> selectItems = new ArrayList<>();

        AppType fileType = null;
        AppType linkType = null;

        if (OsPlatform.android.equals(platform)) {
            fileType = AppType.androidFile;
            linkType = AppType.androidLink;
        }
        else if (OsPlatform.ios.equals(platform)) {
            fileType = AppType.iosFile;
            linkType = AppType.iosLink;
        }

        List<App> tmpAppFiles;

        // Files and links are loaded independently, so one failing lookup still lists the other
        // type. Each failure adds its own global error message. Here, unlike in
        // getListOfUniqueApps, a file and a link with the same identifier both appear.
        try {
            tmpAppFiles = applicationService.listByType(fileType);
        }
        catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            LOGGER.error("database error while loading appList", e);
            tmpAppFiles = new ArrayList<>();
        }

        List<App> tmpAppLinks;

        try {
            tmpAppLinks = applicationService.listByType(linkType);
        }
        catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            LOGGER.error("database error while loading appList", e);
            tmpAppLinks = new ArrayList<>();
        }


        // The label is "name (identifier)". The value is the managed object id.
        tmpAppFiles.forEach(app -> selectItems
                .add(new SelectItem(app.getManagedObjectId(), app.getName() + " (" + app.getIdentifier() + ")")));
        tmpAppLinks.forEach(app -> selectItems
                .add(new SelectItem(app.getManagedObjectId(), app.getName() + " (" + app.getIdentifier() + ")")));
        Collections.sort(selectItems, new SelectItemComparator());

        return selectItems;
    }


    /**
     * Loads the list of all installed Apps and the list of available Apps. As the resulting list will contain identifiers twice -
     * once if the app is available and once if the app is installed - this method removes duplicate identifiers.
     *
     * @param deviceService                         instance of DeviceService session bean.
     * @param applicationService                    instance of AppService session bean.
     * @param platform                              defines the platform, which the App should used for (@see:OsPlatform)
     * @param mapIdentifierToName                   the ids and names of all apps are written into this map
     * @param mapIdentifierToFileUrl                map to hold the file url for each file identifier
     * @return a list of distinct {@link SelectItem} identifiers representing the Apps sorted by App-Name
     */
    public static List<SelectItem> getListOfUniqueApps(DeviceService deviceService, AppService applicationService,
            OsPlatform platform, Map<String, String> mapIdentifierToName, Map<String, String> mapIdentifierToFileUrl) {

        LOGGER.debug("getListOfUniqueApps()");

        List<SelectItem> selectItems = new ArrayList<>();
        Map<String, String> tmpMap = new HashMap<>();

        AppType fileType = null;
        AppType linkType = null;

        if (OsPlatform.android.equals(platform)) {
            fileType = AppType.androidFile;
            linkType = AppType.androidLink;
        }
        else if (OsPlatform.ios.equals(platform)) {
            fileType = AppType.iosFile;
            linkType = AppType.iosLink;
        }
        else if (OsPlatform.windowsphone.equals(platform)) {
            fileType = AppType.winphoneFile;
            linkType = AppType.winphoneLink;
        }
        List<InstalledApp> tmpInstalledApp = deviceService.listInstalledAppsByPlatform(platform);

        List<App> tmpAppFiles;

        try {
            tmpAppFiles = applicationService.listByType(fileType);
        }
        catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            LOGGER.error("database error while loading appList", e);
            tmpAppFiles = new ArrayList<>();
        }

        List<App> tmpAppLinks;

        try {
            tmpAppLinks = applicationService.listByType(linkType);
        }
        catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            LOGGER.error("database error while loading appList", e);
            tmpAppLinks = new ArrayList<>();
        }


        for (App appFile : tmpAppFiles) {
            if ((appFile.getIdentifier() == null) || appFile.getIdentifier().isEmpty()) {
                // Skip applications that do not have an identifier
                continue;
            }

            tmpMap.put(appFile.getIdentifier(), appFile.getName());
        }

        for (App appLink : tmpAppLinks) {
            // For Windows Phone, a link's getIdentifier is not used. The map key comes from the
            // file URL instead, so a link without a URL is skipped.
            if (OsPlatform.windowsphone.equals(platform)) {
                // Windows Phone links are identified by their file URL
                if (appLink.getFileUrl() == null) {
                    continue;
                }
                String identifier =
                        WindowsPhoneTools.extractWinPhoneIdentifierFromUrl(appLink.getFileUrl());
                tmpMap.put(identifier, appLink.getName());
                if ((mapIdentifierToFileUrl != null) && (appLink.getFileUrl() != null)) {
                    mapIdentifierToFileUrl.put(identifier, appLink.getFileUrl());
                }
            }
            else {
                // other platforms require an identifier
                if ((appLink.getIdentifier() == null) || appLink.getIdentifier().isEmpty()) {
                    continue;
                }
                else {
                    tmpMap.put(appLink.getIdentifier(), appLink.getName());
                    if ((mapIdentifierToFileUrl != null) && (appLink.getFileUrl() != null)) {
                        mapIdentifierToFileUrl.put(appLink.getIdentifier(), appLink.getFileUrl());
                    }
                }
            }
        }

        // Installed apps are merged last, so for an identifier that is both available and
        // installed, the installed app's name wins. Likewise a link's name replaces a file's name
        // for the same identifier.
        for (InstalledApp installedApp : tmpInstalledApp) {
            if ((installedApp.getIdentifier() == null) || installedApp.getIdentifier().isEmpty()) {
                // Skip applications that do not have an identifier
                continue;
            }

            tmpMap.put(installedApp.getIdentifier(), installedApp.getName());
        }

        // The HashMap has no iteration order, which is why the list is sorted below. Only the
        // label is abbreviated, to MAX_LENGTH_ABBREVIATE characters. The item value and
        // mapIdentifierToName keep the full identifier and name. mapIdentifierToName must not be
        // null, whereas mapIdentifierToFileUrl may be.
        for (Map.Entry<String, String> entry : tmpMap.entrySet()) {
            mapIdentifierToName.put(entry.getKey(), entry.getValue());
            selectItems.add(new SelectItem(entry.getKey(), abbreviate(entry.getValue() + " (" + entry.getKey() + ")")));
        }

        // The default apps are added before the sort so that they are ordered together with the
        // loaded apps.
        if (OsPlatform.ios.equals(platform)) {
            // Add default apps for single app mode setting.
            IosProfileUtils.addDefaultAppleAppsToSingleAppModeList(selectItems, mapIdentifierToName);
        }

        Collections.sort(selectItems, new SelectItemComparator());

        return selectItems;
    }

    /**
     * For the older services and entities (the profile editors): the same list as the form above, which the
     * older caller gets by the same rules, installed apps last.
     */
    public static List<SelectItem> getListOfUniqueApps(com.dalvavio.mobilecontrol.server.device.DeviceService deviceService,
            com.dalvavio.mobilecontrol.server.managedobject.app.AppService applicationService,
            com.dalvavio.mobilecontrol.server.os.OsPlatform platform, Map<String, String> mapIdentifierToName,
            Map<String, String> mapIdentifierToFileUrl) {
        String prefix = com.dalvavio.mobilecontrol.server.os.OsPlatform.windowsphone.equals(platform) ? "winphone"
                : platform.name();
        Map<String, String> tmpMap = new HashMap<>();
        for (String type : new String[] { prefix + "File", prefix + "Link" }) {
            List<com.dalvavio.mobilecontrol.server.managedobject.app.App> apps;
            try {
                apps = applicationService.listByType(com.dalvavio.mobilecontrol.server.managedobject.app.AppType.valueOf(type));
            }
            catch (Exception e) {
                Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                LOGGER.error("database error while loading appList", e);
                apps = new ArrayList<>();
            }
            for (com.dalvavio.mobilecontrol.server.managedobject.app.App app : apps) {
                String identifier = app.getIdentifier();
                if (type.equals("winphoneLink")) {
                    if (app.getFileUrl() == null) {
                        continue;
                    }
                    identifier = WindowsPhoneTools.extractWinPhoneIdentifierFromUrl(app.getFileUrl());
                }
                else if ((identifier == null) || identifier.isEmpty()) {
                    continue;
                }
                tmpMap.put(identifier, app.getName());
                if (type.endsWith("Link") && (mapIdentifierToFileUrl != null) && (app.getFileUrl() != null)) {
                    mapIdentifierToFileUrl.put(identifier, app.getFileUrl());
                }
            }
        }
        for (com.dalvavio.mobilecontrol.server.device.installedapp.InstalledApp installedApp : deviceService
                .listInstalledAppsByPlatform(platform)) {
            if ((installedApp.getIdentifier() != null) && !installedApp.getIdentifier().isEmpty()) {
                tmpMap.put(installedApp.getIdentifier(), installedApp.getName());
            }
        }
        List<SelectItem> selectItems = new ArrayList<>();
        for (Map.Entry<String, String> entry : tmpMap.entrySet()) {
            mapIdentifierToName.put(entry.getKey(), entry.getValue());
            selectItems.add(new SelectItem(entry.getKey(), abbreviate(entry.getValue() + " (" + entry.getKey() + ")")));
        }
        if (com.dalvavio.mobilecontrol.server.os.OsPlatform.ios.equals(platform)) {
            IosProfileUtils.addDefaultAppleAppsToSingleAppModeList(selectItems, mapIdentifierToName);
        }
        Collections.sort(selectItems, new SelectItemComparator());
        return selectItems;
    }


    /**
     * Abbreviates a String using ellipses. The restriction on the length of the
     * string is {@link Utilities#MAX_LENGTH_ABBREVIATE} characters.
     *
     * @param val String to be abbreviated
     * @return String The abbreviated string with ellipses if length is higher than MAX_LENGTH_ABBREVIATE
     */
    public static String abbreviate(String val) {
        return abbreviate(val, Utilities.MAX_LENGTH_ABBREVIATE);
    }


    /**
     * Abbreviates a String using ellipses. The restriction on the length of the
     * string is given {@code length} characters. Strings are left unchanged if {@code length} is 4 or less.
     *
     * @param val    String to be abbreviated
     * @param length the length of the string
     * @return String The abbreviated string with ellipses if it is longer than {@code length}
     */
    public static String abbreviate(String val, int length) {

        String str = val;
        if (str == null) {
            return null;
        }
        // A string at or under the limit comes back unchanged, so the ellipsis only ever marks a
        // real cut.
        if (str.length() <= length) {
            return str;
        }

        // Only limits above 4 are cut, which leaves room for the three dots plus at least two kept
        // characters. For a limit of 4 or less, a longer string is returned whole. For example,
        // abbreviate("abcdefghij", 8) gives "abcde...": 5 kept characters plus 3 dots make exactly
        // 8.
        if (length > 4) {
            str = str.substring(0, length - 3);
            if (APPEND_ELLIPSED_ABBREVIATE) {
                str += "...";
            }
        }
        return str;
    }


    /**
     * Returns a list of all installed profiles and installed provisioning profiles and all profiles, which can be
     * installed on a device.
     *
     * @param deviceService             instance of the DeviceService session bean.
     * @param androidProfileService     instance of the AndroidProfileService session bean.
     * @param iosProfileService         instance of the IosProfileService session bean.
     * @param platform                  defines the platform, which the profile should used for (@see:OsPlatform)
     * @param isIOSProvisioning         true if iOS provisioning profiles have to be loaded
     * @return all installed profiles and installed provisioning profiles and all profiles, which can be
     * installed on a device.
     */
    public static List<ProfileContainer> getListOfAllUniqueProfiles(DeviceService deviceService,
            AndroidProfileService androidProfileService, IosProfileService iosProfileService, OsPlatform platform,
            boolean isIOSProvisioning) {

        LOGGER.debug("getListOfAllUniqueProfiles()");

        List<ProfileContainer> selectItems = new ArrayList<>();
        Map<String, String> tmpMap = new HashMap<>();
        List<InstalledProfile> tmpInstalledProfiles = null;

        // The provisioning flag takes precedence over the platform. Platforms other than android
        // and ios load no installed profiles, so the list stays null and is skipped below. Without
        // the flag, platform must not be null, because switching on a null enum throws
        // NullPointerException.
        if (isIOSProvisioning) {
            tmpInstalledProfiles = deviceService.listInstalledProvisioningProfiles(isIOSProvisioning);
        }
        else {
            switch (platform) {
                case android:
                    tmpInstalledProfiles = deviceService.listInstalledProfilesByPlatform(platform);
                    break;
                case ios:
                    tmpInstalledProfiles = deviceService.listInstalledProvisioningProfiles(isIOSProvisioning);
                    break;
                default:
                    break;
            }
        }

        List<IosProfile> tmpIOSProfiles = new ArrayList<>();
        List<AndroidProfile> tmpAndroidProfiles = new ArrayList<>();

        try {
            if (OsPlatform.android.equals(platform)) {
                tmpAndroidProfiles = androidProfileService.listByType(Arrays
                        .asList(AndroidProfileType.DEVICE_CONFIGURATION, AndroidProfileType.CONTAINER_CONFIGURATION));
            }
            else if (OsPlatform.ios.equals(platform)) {

                List<IosProfileType> profileTypes = new ArrayList<>();
                if (isIOSProvisioning) {
                    profileTypes.add(IosProfileType.provisioning);
                }
                else {
                    profileTypes.add(IosProfileType.configuration);
                    profileTypes.add(IosProfileType.importedConfiguration);
                }
                tmpIOSProfiles = iosProfileService.listByType(profileTypes);
            }
        }
        catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            LOGGER.error("database error while loading appList", e);
            tmpIOSProfiles = new ArrayList<>();
            tmpAndroidProfiles = new ArrayList<>();
        }

        if (OsPlatform.android.equals(platform)) {
            for (AndroidProfile profile : tmpAndroidProfiles) {
                if ((profile.getAndroidProfileIdentifier() == null) || profile.getAndroidProfileIdentifier()
                        .isEmpty()) {
                    // Skip profiles that don't have an identifier
                    continue;
                }

                tmpMap.put(profile.getAndroidProfileIdentifier(), profile.getName());
            }
        }
        else if (OsPlatform.ios.equals(platform)) {
            for (IosProfile profile : tmpIOSProfiles) {
                if ((profile.getIosProfileIdentifier() == null) || profile.getIosProfileIdentifier().isEmpty()) {
                    // Skip profiles that don't have an identifier
                    continue;
                }

                tmpMap.put(profile.getIosProfileIdentifier(), profile.getName());
            }
        }

        if (tmpInstalledProfiles != null) {
            for (InstalledProfile installedProfile : tmpInstalledProfiles) {
                if ((installedProfile.getIdentifier() == null) || installedProfile.getIdentifier().isEmpty()) {
                    // Skip profiles that don't have an identifier
                    continue;
                }

                tmpMap.put(installedProfile.getIdentifier(), installedProfile.getName());
            }
        }

        // This list is not sorted, so its order follows HashMap iteration and can differ between
        // calls. When an identifier appears more than once, the installed profile's name overrides
        // the manageable profile's name.
        for (Map.Entry<String, String> entry : tmpMap.entrySet()) {
            selectItems.add(new ProfileContainer(entry.getValue(), entry.getKey()));
        }

        return selectItems;
    }


    /**
     * Filters a device by its last seen timestamp against a localized time gap filter text.
     *
     * @param value  the last seen {@link Timestamp} of the device, may be null
     * @param filter the localized gap filter text
     * @param locale
     * @return true if value and filter value have been matched, false if not.
     */
    public static boolean onFilterDeviceByLastSeen(Object value, Object filter, Locale locale) {
        String compare_few_minutes = "timestamp_gap_few_minutes";
        String compare_1_hour = "timestamp_gap_1_hour";
        String compare_12_hours = "timestamp_gap_12_hours";
        String compare_1_day = "timestamp_gap_1_day";
        String compare_3_days = "timestamp_gap_3_days";
        String compare_1_week = "timestamp_gap_1_week";
        String compare_1_month = "timestamp_gap_1_month";

        // The filter is compared with localized labels from the current FacesContext, so it must
        // be in the view's language. A null or blank filter matches every device.
        String filterText = (filter == null) ? null : filter.toString().trim();

        if (filterText == null || filterText.isEmpty()) {
            return true;
        }

        // a device without timestamp matches the "never" filter
        if (Utilities.getLocalizedMessage("timestamp_gap_never").equals(filterText) && value == null) {
            return true;
        }

        // without a timestamp no other gap can match
        if (value == null) {
            return false;
        }

        // A non-null value must be a Timestamp, otherwise this cast throws ClassCastException.
        Timestamp ts = (Timestamp) value;
        Long currentTs = System.currentTimeMillis();
        Long diff = currentTs - ts.getTime();

        // Compare filter values here
        if (diff < TimestampToStringConverter.GAP_1_HOUR && filterText
                .equals(Utilities.getLocalizedMessage(compare_few_minutes))) {
            return true;
        }

        if (diff > TimestampToStringConverter.GAP_1_HOUR && filterText
                .equals(Utilities.getLocalizedMessage(compare_1_hour))) {
            return true;
        }

        if (diff > TimestampToStringConverter.GAP_12_HOURS && filterText
                .equals(Utilities.getLocalizedMessage(compare_12_hours))) {
            return true;
        }

        if (diff > TimestampToStringConverter.GAP_1_DAY && filterText
                .equals(Utilities.getLocalizedMessage(compare_1_day))) {
            return true;
        }

        if (diff > TimestampToStringConverter.GAP_3_DAYS && filterText
                .equals(Utilities.getLocalizedMessage(compare_3_days))) {
            return true;
        }

        if (diff > TimestampToStringConverter.GAP_1_WEEK && filterText
                .equals(Utilities.getLocalizedMessage(compare_1_week))) {
            return true;
        }

        if (diff > TimestampToStringConverter.GAP_1_MONTH &&
                filterText.equals(Utilities.getLocalizedMessage(compare_1_month))) {
            return true;
        }

        return false;
    }

    /**
     * <p>Extracts the Apple App store id of an application from an App Store Link.</p>
     *
     * <p>Example:
     * https://itunes.apple.com/us/app/gmail-email-by-google/id292076014?ls=1&mt=8
     * leads to 292076014</p>
     *
     * @return the extracted Apple App Store id, or null if it could not be extracted
     */
    public static String extractAppStoreIdFromLink(String link) {

        URL url = null;
        try {
            url = new URL(link);
        }
        catch (MalformedURLException e) {
            LOGGER.warn("could not create URL object from link \"" + link + "\"");
            return null;
        }

        // The last "/id" in the path is used, and getPath excludes the query. For example,
        // "/us/app/some-name/id12345?mt=8" yields "12345".
        int begin = url.getPath().lastIndexOf("/id");

        if (begin < 0) {
            LOGGER.warn("could not find \"/id\" in link \"" + link + "\"");
            return null;
        }

        // Take the whole String behind the "/id"
        String tmp = url.getPath().substring(begin + "/id".length());

        Long id;

        try {
            // Parsing as Long rejects trailing path segments and values above
            // Long.MAX_VALUE, and drops leading zeros. For example, "id00123" yields "123".
            id = Long.parseLong(tmp);
        }
        catch (NumberFormatException e) {
            LOGGER.warn("could not convert id=\"" + tmp + "\" to Long (link \"" + link + "\"");
            return null;
        }

        LOGGER.debug("extracted AppStore id \"" + id + "\" from link \"" + link + "\"");

        return id.toString();
    }

    public static String getDeviceModelNameWithUnresolvedModel(Device device) {
        String returner;

        if (device.getModelName() != null && !device.getModelName().isEmpty()) {
            // best case - we have mapped the model to some readable name
            returner = device.getModelName();
        }
        else {
            // The raw model string is inserted as {0} into a platform-specific text. Unknown
            // platforms use the Android text.
            String unresolvedModel = device.getPropertyValue("ModelMapperModel");

            if (unresolvedModel != null && !unresolvedModel.isEmpty()) {
                // we weren't able to map the model name
                // return the platform specific devicemodel message and append the mapperModel
                String key = "inv_devices_model_android_unresolved";
                if (device.getOs().isAndroidPlatform()) {
                    key = "inv_devices_model_android_unresolved";
                }
                else if (device.getOs().isIosPlatform()) {
                    key = "inv_devices_model_ios_unresolved";
                }
                else if (device.getOs().isWinPhonePlatform()) {
                    key = "inv_devices_model_windowsphone_unresolved";
                }
                else if (device.getOs().isWinDesktopPlatform()) {
                    key = "inv_devices_model_windowsdesktop_unresolved";
                }
                else if (device.getOs().isWinIotPlatform()) {
                    key = "inv_devices_model_windowsiot_unresolved";
                }
                else if (device.getOs().isAndroidIotPlatform()) {
                    key = "inv_devices_model_androidiot_unresolved";
                }

                returner = Utilities.getLocalizedMessage(key, new String[] { unresolvedModel });
            }
            else {
                // we did not received any modelIdentifier that could be mapped..
                returner = getPlatformPlaceholderForUnsetModelName(device);
            }
        }

        return returner;
    }

    /**
     * For the older Device entity: its model name, else the platform's text for an unmapped model
     * identifier, else the platform's placeholder. The message keys carry the platform name.
     */
    public static String getDeviceModelNameWithUnresolvedModel(com.dalvavio.mobilecontrol.server.device.Device device) {
        if (device.getModelName() != null && !device.getModelName().isEmpty()) {
            return device.getModelName();
        }
        String platform = device.getOs().getPlatform().name();
        String unresolvedModel = device.getPropertyValue("ModelMapperModel");
        if (unresolvedModel != null && !unresolvedModel.isEmpty()) {
            return getLocalizedMessage("inv_devices_model_" + platform + "_unresolved", new String[] { unresolvedModel });
        }
        return getLocalizedMessage("inv_devices_model_" + platform + "_not_set");
    }

    /** For the older Device entity: its model name, else the platform's placeholder. */
    public static String getDeviceModelName(com.dalvavio.mobilecontrol.server.device.Device device) {
        if (device.getModelName() != null && !device.getModelName().isEmpty()) {
            return device.getModelName();
        }
        return getLocalizedMessage("inv_devices_model_" + device.getOs().getPlatform().name() + "_not_set");
    }

    public static String getDeviceModelName(Device device) {
        String returner;

        if (device.getModelName() != null && !device.getModelName().isEmpty()) {
            // we have a devicemodel
            returner = device.getModelName();
        }
        else {
            // we didn't receive any devicemodel..
            returner = getPlatformPlaceholderForUnsetModelName(device);
        }

        return returner;
    }

    public static String getPlatformPlaceholderForUnsetModelName(Device device) {
        // Unknown platforms keep the Android placeholder.
        String key = "inv_devices_model_android_not_set";

        if (device.getOs().isAndroidPlatform()) {
            key = "inv_devices_model_android_not_set";
        }
        else if (device.getOs().isIosPlatform()) {
            key = "inv_devices_model_ios_not_set";
        }
        else if (device.getOs().isWinPhonePlatform()) {
            key = "inv_devices_model_windowsphone_not_set";
        }
        else if (device.getOs().isWinDesktopPlatform()) {
            key = "inv_devices_model_windowsdesktop_not_set";
        }
        else if (device.getOs().isWinIotPlatform()) {
            key = "inv_devices_model_windowsiot_not_set";
        }
        else if (device.getOs().isAndroidIotPlatform()) {
            key = "inv_devices_model_androidiot_not_set";
        }

        return Utilities.getLocalizedMessage(key);
    }

    public static List<SelectItem> getLocalesAsSelectItems() {
        List<SelectItem> items = new ArrayList<>(SupportedLocale.values().length);
        for (SupportedLocale supportedLocale : SupportedLocale.values()) {
            // The value is the locale string and the label is its localized name. Sorting by label
            // follows the current UI language.
            items.add(new SelectItem(SupportedLocale.asString(supportedLocale), Utilities.getLocalizedMessage(supportedLocale.getMessage())));
        }
        Collections.sort(items, new SelectItemComparator());
        return items;
    }

    /**
     * Removes html tags/attributes from input according to {@link #PRETTY_POLICY}
     *
     * @param toEncode the input
     * @return cleaned inputs
     */
    public static String encodeForPrettyHtmlPolicy(final String toEncode) {
        return PRETTY_POLICY.sanitize(toEncode);
    }

    /**
     * Removes html tags/attributes from input according to {@link #STRICT_POLICY}
     *
     * @param toEncode the input
     * @return cleaned inputs
     */
    public static String encodeForStrictHtmlPolicy(final String toEncode) {
        return STRICT_POLICY.sanitize(toEncode);
    }

    /**
     * Returns the number of html tags/attributes discarded according to {@link #STRICT_POLICY}
     *
     * @param content the input
     * @return the number of discarded HTML tags/attributes according to {@link #STRICT_POLICY}
     */
    public static int countStrictPolicyDiscarded(String content) {
        // The count includes CUSTOM_UNALLOWED hits and counts each discarded attribute separately.
        // A tag with two rejected attributes counts 2.
        return Utilities.findDiscarded(content, STRICT_POLICY).size();
    }


    /**
     * This function invokes the converter {@link TimestampToStringConverter} for devices tables gap
     *
     * @param lastSeenDate the last seen {@link Timestamp} of the device
     * @return localized gap String of today.
     */
    public static String lastSeenStateFilter(final Date lastSeenDate) {
        final TimestampToStringConverter converter = new TimestampToStringConverter();
        // The converter is called without a context or component, so it can only depend on the
        // date.
        return converter.getAsString(null, null, lastSeenDate);
    }


    /**
     * Returns the given date, formated with the give pattern and the given locale.
     *
     * @param date   the date to format
     * @param pattern the pattern (see also {@link SimpleDateFormat} for more details)
     * @param currentLocale the local to format the date
     * @return the formated date as a string
     */
    public static String getLocalizedDate(Date date, String pattern, Locale currentLocale) {
        if (date == null) {
            return null;
        }
        // A new SimpleDateFormat is created per call because the class is not thread-safe and must
        // not be shared. A null date yields null.
        DateFormat df = new SimpleDateFormat(pattern, currentLocale);
        return df.format(date);
    }

    /**
     * Returns the given string with every char except ASCII letters and digits replaced by an underscore,
     * so that it can be used in xhtml ids with jsf.
     *
     * @param string any string
     * @return the given string with some escaped chars, which are not allowed for xhtml ids with jsf.
     */
    public static String escapeStringForXhtml(String string) {
        // Each character outside A-Z, a-z and 0-9 becomes "_". For example, "a.b-c 1" becomes
        // "a_b_c_1". Distinct inputs can collide, since "a.b" and "a-b" both give "a_b".
        return string.replaceAll("[^A-Za-z0-9]", "_");
    }
}
