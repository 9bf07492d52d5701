/*
 * Static helpers for password bookkeeping kept in user properties. They read the last password
 * change time and keep a newest-first, comma-separated history of previous password hashes capped
 * at ten entries. The two addPreviousPassword overloads run the same steps, one for User and one
 * for MdmUser.
 */
package com.dalvavio.mobilecontrol.server.core.user;

import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jboss.logging.Logger;

public class UserUtils {
    private static final Logger logger = Logger.getLogger(UserUtils.class);

    private UserUtils() {
    }

    /**
     * The property holds epoch milliseconds as a decimal string. A missing, empty or unparsable
     * value yields null, and only the unparsable case logs a warning.
     */
    public static Date getPwdLastChange(InternalUser internalUser) {
        String longDate = internalUser.getPropertyValue("pwd_last_change");
        if (longDate == null || longDate.length() == 0) {
            return null;
        }

        try {
            long tmp;
            tmp = Long.parseLong(longDate);
            return new Date(tmp);
        } catch (Exception e) {
            logger.warn("could not get \"pwd_last_change\"  \"" + longDate + "\" of user: \"" + internalUser + "\"");
            return null;
        }
    }

    private static final String PREVIOUS_PASSWORD_DELIM   = ",";
    private static final int    MAX_NUMBER_OF_PREVIOUS_PASSWORDS = 10;

    public static void addPreviousPassword(User user, String passwordHash) {

        List<String> prevPwds = new ArrayList<String>();

        String tmp = user.getPropertyValue("pwd_previous_passwords");

        if (tmp != null) {
            // Every stored value ends with a comma, and split drops the trailing empty piece, so
            // "h1,h2," reads back as [h1, h2].
            final String[] passwords = tmp.split(PREVIOUS_PASSWORD_DELIM);
            for (final String password : passwords) {
                prevPwds.add(password);
            }
        }

        // The new hash goes first. If the list now holds eleven entries, the loop below removes
        // the last, oldest one.
        prevPwds.add(0, passwordHash);

        while (prevPwds.size() > MAX_NUMBER_OF_PREVIOUS_PASSWORDS) {
            prevPwds.remove(prevPwds.size() - 1);
        }

        StringBuilder sb = new StringBuilder();
        // Writing a comma after each hash gives "h0,h1,h2," for three entries, and split drops
        // that trailing delimiter again on the next read.
        for (String string : prevPwds) {
            sb.append(string);
            sb.append(PREVIOUS_PASSWORD_DELIM);
        }
        user.setProperty("pwd_previous_passwords", sb.toString());
    }

    public static void addPreviousPassword(MdmUser mdmUser, String passwordHash) {

        List<String> prevPwds = new ArrayList<String>();

        String tmp = mdmUser.getPropertyValue("pwd_previous_passwords");

        if (tmp != null) {
            final String[] passwords = tmp.split(PREVIOUS_PASSWORD_DELIM);
            for (final String password : passwords) {
                prevPwds.add(password);
            }
        }

        prevPwds.add(0, passwordHash);

        while (prevPwds.size() > MAX_NUMBER_OF_PREVIOUS_PASSWORDS) {
            prevPwds.remove(prevPwds.size() - 1);
        }

        StringBuilder sb = new StringBuilder();
        for (String string : prevPwds) {
            sb.append(string);
            sb.append(PREVIOUS_PASSWORD_DELIM);
        }

        mdmUser.setProperty("pwd_previous_passwords", sb.toString());

    }

}
