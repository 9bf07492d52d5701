package com.dalvavio.mobilecontrol.server.commons.locale;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Enumeration for all supported Locales of console, console backend and help.
 */
public enum SupportedLocale {
    // per definition no country is given for English
    ENGLISH("en", "", "en-us", "user_settings_email_configuration_default_language_englishuk"),
    GERMAN("de", "", "de-de", "user_settings_email_configuration_default_language_german"),
    FRENSH("fr", "", "fr-fr", "user_settings_email_configuration_default_language_french"),
    ITALIAN("it", "", "it-it", "user_settings_email_configuration_default_language_italian"),
    JAPANESE("ja", "", "ja-jp", "user_settings_email_configuration_default_language_japanese"),
    CHINESE_SIMPLIFIED("zh", "", "zh-cn", "user_settings_email_configuration_default_language_simplifiedchinese"),
    /**
     * CHINESE_SIMPLIFIED and CHINESE_TRADITIONAL share the language "zh" and differ only by
     * country. A plain "zh" resolves to CHINESE_SIMPLIFIED because it is declared first.
     */
    CHINESE_TRADITIONAL("zh", "TW", "zh-tw", "user_settings_email_configuration_default_language_traditionalchinese"),
    SPANISH("es", "", "es-es", "user_settings_email_configuration_default_language_spanish"),
    /**
     * These entries carry a country, so asString yields "ko-KR" and "pt-BR". A bare "ko" or "pt"
     * still matches them by language.
     */
    KOREAN("ko", "KR", "ko-kr", "user_settings_email_configuration_default_language_korean"),
    PORTUGUESE_BRAZILIAN("pt", "BR", "pt-br", "user_settings_email_configuration_default_language_portuguesebrazilian");

    /**
     * Default locale is English.
     */
    public static final SupportedLocale DEFAULT = ENGLISH;

    private String language;
    private String country;
    private String helpToken;
    private String message;


    /**
     * Constructor for SupportedLocale.
     *
     * @param language the language
     * @param country  the country
     * @param helpLang the help language token
     * @param message  key for "displayname" property in message properties
     */
    SupportedLocale(final String language, final String country, final String helpLang, final String message) {
        this.language = language;
        this.country = country;
        this.helpToken = helpLang;
        this.message = message;
    }

    /**
     * Return the locale string describing this SupportedLocale.
     *
     * @param supportedLocale the SupportedLocale
     * @return a String localeString
     */
    public static String asString(final SupportedLocale supportedLocale) {
        // Appends the country only when it is non-blank. For example, CHINESE_TRADITIONAL gives
        // "zh-TW" and ENGLISH gives "en". A null argument throws NullPointerException.
        String fullLocale = supportedLocale.language;
        if (StringUtils.isNotBlank(supportedLocale.country)) {
            fullLocale += "-" + supportedLocale.country;
        }
        return fullLocale;
    }

    /**
     * Returns the corresponding Locale.
     *
     * @param localeAsString the Locale as String
     * @return the corresponding Locale
     */
    public static Locale fromString(final String localeAsString) {
        // Splits on "-": "zh-TW" becomes Locale("zh", "TW") and "en" becomes Locale("en", "").
        // With more than two parts, such as "a-b-c", the country is dropped because only length 2
        // is honoured. Null input throws.
        String[] languageAndCode = localeAsString.split("-");

        String country = (languageAndCode.length == 2) ? languageAndCode[1] : "";

        Locale locale;
        locale = new Locale(languageAndCode[0], country);

        return locale;
    }

    /**
     * Maps the current locale to a help group.
     *
     * @param currentLocale the current locale
     * @return the help token for the locale
     */
    public static String mapHelpLocale(final Locale currentLocale) {
        // An unmatched language falls back to DEFAULT, so this never returns null for a non-null
        // locale. For example, Locale("xx") gives "en-us".
        SupportedLocale supportedLocale = findByLanguageAndCountry(currentLocale.getLanguage(), currentLocale.getCountry());
        return supportedLocale.helpToken;
    }

    /**
     * Finds the most precise supported locale by given language and country.
     *
     * @param language the language shortcut
     * @param country the country shortcut
     * @return the most precise Supported Language or {@link #DEFAULT} if none is found
     */
    private static SupportedLocale findByLanguageAndCountry(final String language, final String country) {

        // first only match for language, filter list for country
        SupportedLocale supportedLocale = SupportedLocale.DEFAULT;
        // The label lets a language-and-country match leave both loops at once.
        loop:
        for (SupportedLocale supportedLanguage : SupportedLocale.values()) {
            // The first entry in declaration order whose language matches (ignoring case) becomes
            // the result, and it stays the result unless a country match refines it. Reordering
            // the constants changes which entry wins.
            if (supportedLanguage.language.equalsIgnoreCase(language)) {

                supportedLocale = supportedLanguage;
                // Looks for an entry with the same language and a non-blank country equal to the
                // given one, ignoring case. For example, ("zh", "tw") gives CHINESE_TRADITIONAL
                // and ("fr", "CA") stays FRENSH.
                for (SupportedLocale supportedCountry : SupportedLocale.values()) {
                    // find most precise match language/country
                    if (StringUtils.isNotBlank(supportedCountry.country)
                            && supportedCountry.country.equalsIgnoreCase(country)) {

                        // Both sides are enum languages, so the case of the caller's input has no
                        // effect here.
                        if (supportedLanguage.language.equals(supportedCountry.language)) {
                            supportedLocale = supportedCountry;
                            break loop;
                        }
                    }
                }
                // if match for language was found, but not for language/country return this
                break;
            }
        }

        return supportedLocale;
    }


    /**
     * Returns the given locale if supported by the system, else the default locale
     *
     * @param locale the locale string (e.g. <code>en-us</code>)
     * @return the given locale if supported by the system, else the default locale
     */
    public static String getDefaultIfNotSupported(final String locale) {

        // Null input is treated as DEFAULT, giving "en".
        String[] languageAndCode;
        if (locale == null) {
            languageAndCode = SupportedLocale.asString(SupportedLocale.DEFAULT).split("-");
        } else {
            languageAndCode = locale.split("-");
        }

        // The result is always the canonical asString form of a supported entry, not the input.
        // For example, "zh-tw" gives "zh-TW", "fr-ca" gives "fr", and "xx" gives "en".
        String country = (languageAndCode.length == 2) ? languageAndCode[1] : "";

        SupportedLocale supportedLocale = SupportedLocale.findByLanguageAndCountry(languageAndCode[0], country);
        return SupportedLocale.asString(supportedLocale);
    }

    /**
     * Getter for private field message.
     *
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Getter for private field language.
     *
     * @return the language
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Getter for private field country.
     *
     * @return the country
     */
    public String getCountry() {
        return country;
    }
}
