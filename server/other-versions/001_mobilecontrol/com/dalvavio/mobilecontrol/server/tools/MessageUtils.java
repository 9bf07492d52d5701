/*
 * Looks up localized texts in the messages.core_messages resource bundle, chosen once per instance
 * by the constructor's locale. Unknown keys fall back to a visible marker, and numbered {n} slots
 * are filled with the given values.
 */
package com.dalvavio.mobilecontrol.server.tools;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Class for localizing strings.
 *
 *
 */
public class MessageUtils {

    private static final String MESSAGE_BUNDLE = "messages.core_messages";

    /**
     * Wrapped around a missing key; for example, key foo becomes " MISSING foo MISSING ".
     */
    private static final String MISSING_MESSAGE_MARKER = " MISSING ";

    private ResourceBundle bundle;

    public MessageUtils(Locale locale) {
        // getBundle falls back through parent locales and the default locale, and throws
        // MissingResourceException if no matching bundle exists at all.
        this.bundle = ResourceBundle.getBundle(MESSAGE_BUNDLE, locale);
    }

    public String getLocalizedMessage(String messageKey) {
        try {
            // getObject also searches parent bundles before giving up.
            return this.bundle.getObject(messageKey).toString();
        } catch (MissingResourceException e) {
            return new StringBuilder().append(MISSING_MESSAGE_MARKER).append(messageKey).append(MISSING_MESSAGE_MARKER).toString();
        }
    }

    public String getLocalizedMessage(String textKey, String[] values) {
        // Unknown keys still yield the marker text, and the slots are then filled in it.
        String message = getLocalizedMessage(textKey);
        for (int i = 0; i < values.length; ++i) {
            // Slots are filled in index order by literal replacement, so "{0} of {1}" with 3 and 5
            // gives "3 of 5"; a value that itself contains {1} is replaced again on the next pass.
            message = message.replace(new StringBuilder().append("{").append(i).append("}").toString(), values[i]);
        }
        return message;
    }
}
