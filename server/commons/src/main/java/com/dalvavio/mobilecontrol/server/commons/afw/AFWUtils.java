package com.dalvavio.mobilecontrol.server.commons.afw;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerPropertyKeys;
import com.dalvavio.mobilecontrol.server.commons.locale.SupportedLocale;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectPropertyKeys;
import com.dalvavio.mobilecontrol.server.commons.tools.MessageUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.google.api.services.androidenterprise.model.AppRestrictionsSchema;
import com.google.api.services.androidenterprise.model.LocalizedText;
import com.google.api.services.androidenterprise.model.ManagedConfiguration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for Android for Work: throttling of the Google synchronizations, the encrypted app restrictions of
 * approved apps, localized store texts and the names and addresses of managed Google accounts.
 */
public final class AFWUtils {

    /** Least time between two synchronizations of approved apps or of the play store layout. */
    static final long MIN_MILLIS_BETWEEN_SYNCHRONIZATIONS = TimeUnit.MINUTES.toMillis(15);

    /** Characters Google accepts in the name part of an account address. */
    private static final Pattern EMAIL_NAME = Pattern.compile("[A-Za-z0-9._'-]+");

    /** Characters Google rejects in first and last names. */
    private static final Pattern NAME_FORBIDDEN_CHARS = Pattern.compile("[<>=\"\\\\/]");

    private AFWUtils() {
    }

    public static boolean isLastApprovedAppSyncLongEnoughAgo(Customer customer) {
        return isLongEnoughAgo(customer.getPropertyValue(CustomerPropertyKeys.ANDROID_FOR_WORK_LAST_APPROVED_APP_SYNCHRONIZATION));
    }

    public static boolean isLastUpdatePlayStoreLongEnoughAgo(Customer customer) {
        return isLongEnoughAgo(customer.getPropertyValue(CustomerPropertyKeys.ANDROID_FOR_WORK_LAST_PLAYSTORE_UPDATE));
    }

    // The timestamp is stored in epoch millis; none or an unreadable one counts as long enough ago.
    private static boolean isLongEnoughAgo(String lastMillis) {
        if (StringUtils.isBlank(lastMillis) || !StringUtils.isNumeric(lastMillis.trim())) {
            return true;
        }
        return System.currentTimeMillis() - Long.parseLong(lastMillis.trim()) >= MIN_MILLIS_BETWEEN_SYNCHRONIZATIONS;
    }

    public static ManagedConfiguration getAppRestrictionsConfiguration(ApprovedAfwApp app, byte[] key) throws IOException {
        return decryptJson(app.getPropertyValue(ManagedObjectPropertyKeys.ANDROID_FOR_WORK_APP_RESTRICTIONS_CONFIG), key,
                ManagedConfiguration.class);
    }

    public static AppRestrictionsSchema getAppRestrictionsSchema(ApprovedAfwApp app, byte[] key) throws IOException {
        return decryptJson(app.getPropertyValue(ManagedObjectPropertyKeys.ANDROID_FOR_WORK_APP_RESTRICTIONS_SCHEMA), key,
                AppRestrictionsSchema.class);
    }

    /**
     * Stores the configuration as JSON, encrypted with the customer key, in the app property the connection manager
     * sends to Google.
     */
    public static void setAppRestrictionsConfiguration(ApprovedAfwApp app, ManagedConfiguration configuration, byte[] key)
            throws IOException {
        try {
            app.setProperty(ManagedObjectPropertyKeys.ANDROID_FOR_WORK_APP_RESTRICTIONS_CONFIG, AES.encryptAndEncode(
                    AbstractAndroidForWorkConnectionManager.JSON_FACTORY.toString(configuration).getBytes(StandardCharsets.UTF_8), key));
        } catch (EncryptionException e) {
            throw new IOException("could not encrypt app restrictions of " + app, e);
        }
    }

    // Null when nothing is stored.
    private static <T> T decryptJson(String encrypted, byte[] key, Class<T> type) throws IOException {
        if (StringUtils.isBlank(encrypted)) {
            return null;
        }
        try {
            String json = new String(AES.decodeAndDecrypt(encrypted, key), StandardCharsets.UTF_8);
            return AbstractAndroidForWorkConnectionManager.JSON_FACTORY.createJsonParser(json).parse(type);
        } catch (DecryptionException e) {
            throw new IOException("could not decrypt stored " + type.getSimpleName(), e);
        }
    }

    /**
     * The message of languageKey in every supported locale, e.g. for the names of store pages.
     */
    public static List<LocalizedText> getLocalizedText(String languageKey) {
        List<LocalizedText> texts = new ArrayList<>();
        for (SupportedLocale supportedLocale : SupportedLocale.values()) {
            String locale = SupportedLocale.asString(supportedLocale);
            texts.add(new LocalizedText().setLocale(locale).setText(new MessageUtils(locale).getLocalizedMessage(languageKey)));
        }
        return texts;
    }

    public static boolean isEmailInDomain(String domain, String email) {
        return StringUtils.isNotBlank(domain) && email != null && StringUtils.endsWithIgnoreCase(email.trim(), "@" + domain.trim());
    }

    /**
     * The part before the "@" (the whole input without one); empty when it holds characters Google does not accept.
     */
    public static String getNameOfEmail(String email) {
        String name = StringUtils.substringBefore(StringUtils.trimToEmpty(email), "@");
        return EMAIL_NAME.matcher(name).matches() ? name : "";
    }

    public static boolean isNameValid(String name) {
        return StringUtils.isNotBlank(name) && !NAME_FORBIDDEN_CHARS.matcher(name).find();
    }
}
