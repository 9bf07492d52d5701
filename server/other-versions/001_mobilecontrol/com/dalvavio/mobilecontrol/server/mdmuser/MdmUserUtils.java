package com.dalvavio.mobilecontrol.server.mdmuser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jboss.logging.Logger;

/**
 * This class contains several static methods which are related to mdmuser.
 */
public class MdmUserUtils {

    private static final Logger logger = Logger.getLogger(MdmUserUtils.class);

    /**
     * Only static methods; no instances are created.
     */
    private MdmUserUtils() {
    }

    private static final String PREVIOUS_PASSWORD_DELIM = ",";

    private static final int MAX_NUMBER_OF_PREVIOUS_PASSWORDS = 10;

    /**
     * <p>
     * Adds a password to the previous password field of a mdmUser.
     * </p>
     * 
     * The previous password field can have several passwords. The newest password
     * is at the beginning and the oldest password is at the end of field.<br>
     * The number of passwords is limited, so the oldest passwords are
     * removed.
     * 
     * @param mdmUser
     *            is the user you want to add a previous password to the previous
     *            password field
     * @param previousPassword the string you want to add to the field (if null it
     *                         adds a null as part of the password list --> so
     *                         check the string before)
     */
    public static void addPreviousPassword(MdmUser mdmUser, String previousPassword) {
        List<String> previousPwds = new ArrayList<>();
        String storedPasswords = mdmUser.getPropertyValue(MdmUserPropertyKeys.PWD_PREVIOUS_PASSWORDS);

        if (storedPasswords != null) {
            // String.split drops the trailing empty piece left by the final comma, so "b,a," reads
            // back as [b, a].
            String[] passwords = storedPasswords.split(PREVIOUS_PASSWORD_DELIM);
            for (String password : passwords) {
                previousPwds.add(password);
            }
        }

        // Newest first. Once more than 10 entries exist, the oldest are cut from the end, so
        // adding an 11th drops the last one.
        previousPwds.add(0, previousPassword);
        while (previousPwds.size() > MAX_NUMBER_OF_PREVIOUS_PASSWORDS) {
            previousPwds.remove(previousPwds.size() - 1);
        }

        StringBuilder sb = new StringBuilder();
        for (String string : previousPwds) {
            // Every entry, including the last, is followed by a comma, so adding "c" to "b,a,"
            // stores "c,b,a,". A null password is written as the text "null".
            sb.append(string).append(PREVIOUS_PASSWORD_DELIM);
        }

        mdmUser.setProperty(MdmUserPropertyKeys.PWD_PREVIOUS_PASSWORDS, sb.toString());
    }


    /**
     * <p>
     * Returns the date of the last password change of a mdmUser.
     * </p>
     * 
     * The date is stored as long value (milliseconds) in a string.
     * 
     * If no date is stored for the mdmUser argument or the stored value is not
     * a long, it will return null.
     * 
     * @param mdmUser
     *            is the user for which you want the date of the last password change
     * @return the date of the last password change or null if there is no valid date entry. 
     */
    public static Date getPwdLastChange(MdmUser mdmUser) {
        String longDate = mdmUser.getPropertyValue(MdmUserPropertyKeys.PWD_LAST_CHANGE);

        // An empty value is treated like a missing one.
        if (longDate == null || longDate.length() == 0) {
            // if no date is given, return a null pointer
            return null;
        }

        try {
            // The value is in epoch milliseconds; "1000" gives one second after the epoch.
            return new Date(Long.parseLong(longDate));
        } catch (Exception e) {
            // is not a long string so we have it ignore it, log a warning and return a null pointer
            logger.warn("could not get \"" + MdmUserPropertyKeys.PWD_LAST_CHANGE + "\" " + " \"" + longDate + "\" of user: \"" + mdmUser + "\"");
            return null;
        }
    }
}
