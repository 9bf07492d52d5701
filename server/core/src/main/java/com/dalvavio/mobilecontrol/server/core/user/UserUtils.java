/*
 * Static helpers that read and write password-related user properties. One reads an internal
 * user's last password change time. The others keep a bounded, newest-first history of previous
 * passwords for a User or an MdmUser. Both history methods read the comma-joined property, prepend
 * the new entry, trim the list to ten entries and write the joined string back with setProperty.
 */
package com.dalvavio.mobilecontrol.server.core.user;

import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserPropertyKeys;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jboss.logging.Logger;

public class UserUtils {

    private static final Logger logger = Logger.getLogger(UserUtils.class);

    private static final String PREVIOUS_PASSWORD_DELIM = ",";
    private static final int MAX_NUMBER_OF_PREVIOUS_PASSWORDS = 10;

    private UserUtils() {
    /*
     * intentionally empty - no instantiation
     */
    }

    /**
     * Returns null when the property is missing, empty or not a decimal long. A parse failure is
     * logged as a warning instead of being thrown.
     */
    public static Date getPwdLastChange(InternalUser internalUser) {
        final String longDate = internalUser.getPropertyValue(InternalUserPropertyKeys.PWD_LAST_CHANGE);
        if (longDate == null || longDate.length() == 0) {
            return null;
        }
        try {
            // The stored text is read as milliseconds since the epoch, which is what Date(long)
            // expects.
            final long tmp = Long.parseLong(longDate);
            return new Date(tmp);
        } catch (Exception e) {
            logger.warn("could not get \"pwd_last_change\"  \"" + longDate + "\" of user: \"" + internalUser + "\"");
            return null;
        }
    }

    /**
     * Keeps at most ten entries, newest first. Example: stored "b,a," plus c gives "c,b,a,". With
     * ten entries stored, the oldest is dropped. Entries must not contain a comma, because the
     * list is split on it when read back.
     */
    public static void addPreviousPassword(User user, final String password) {
        final List<String> passwords = new ArrayList<>();
        final String tmp = user.getPropertyValue(InternalUserPropertyKeys.PWD_PREVIOUS_PASSWORDS);
        if (tmp != null) {
            // split discards the trailing empty string left by the final delimiter, so no empty
            // entry is read back.
            for (final String p : tmp.split(PREVIOUS_PASSWORD_DELIM)) {
                passwords.add(p);
            }
        }
        passwords.add(0, password);
        // Removes from the tail, so the oldest passwords go first.
        while (passwords.size() > MAX_NUMBER_OF_PREVIOUS_PASSWORDS) {
            passwords.remove(passwords.size() - 1);
        }

        // Every entry, including the last one, is followed by a comma.
        final StringBuilder sb = new StringBuilder();
        for (final String string : passwords) {
            sb.append(string);
            sb.append(PREVIOUS_PASSWORD_DELIM);
        }
        user.setProperty(InternalUserPropertyKeys.PWD_PREVIOUS_PASSWORDS, sb.toString());
    }

    /**
     * Same steps as the User overload, applied to the MdmUser's properties.
     */
    public static void addPreviousPassword(MdmUser mdmUser, final String password) {
        final List<String> passwords = new ArrayList<>();
        final String tmp = mdmUser.getPropertyValue(InternalUserPropertyKeys.PWD_PREVIOUS_PASSWORDS);
        if (tmp != null) {
            for (final String p : tmp.split(PREVIOUS_PASSWORD_DELIM)) {
                passwords.add(p);
            }
        }
        passwords.add(0, password);
        while (passwords.size() > MAX_NUMBER_OF_PREVIOUS_PASSWORDS) {
            passwords.remove(passwords.size() - 1);
        }

        final StringBuilder sb = new StringBuilder();
        for (final String string : passwords) {
            sb.append(string);
            sb.append(PREVIOUS_PASSWORD_DELIM);
        }
        mdmUser.setProperty(InternalUserPropertyKeys.PWD_PREVIOUS_PASSWORDS, sb.toString());
    }

}
