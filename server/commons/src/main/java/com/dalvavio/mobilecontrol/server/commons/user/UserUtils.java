/*
 * Static helpers over user properties. They parse the stored time of the last password change,
 * keep a bounded comma-separated history of previous password hashes with the newest first, and
 * tell whether a user is an AFW-managed account. The two addPreviousPassword overloads, one for
 * User and one for MdmUser, share the same logic and must be changed together.
 */
package com.dalvavio.mobilecontrol.server.commons.user;

import com.dalvavio.mobilecontrol.server.commons.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.commons.user.internal.InternalUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

public class UserUtils
{
    private static final Logger   LOGGER = Logger.getLogger(UserUtils.class);


    private UserUtils()
    {
        // do nothing
    }

    /**
     * Reads the property as epoch milliseconds. It returns null when the value is missing, empty
     * or unparsable; for example, "abc" logs a warning and returns null.
     */
    public static Date getPwdLastChange(InternalUser internalUser)
    {
        String longDate = internalUser.getPropertyValue("pwd_last_change");
        if(longDate != null && longDate.length() != 0)
        {
            try
            {
                long tmp = Long.parseLong(longDate);
                return new Date(tmp);
            }
            catch(Exception e)
            {
                LOGGER.warn("could not get \"pwd_last_change\"  \"" + longDate + "\" of user: \"" + internalUser + "\"");
                return null;
            }
        }
        return null;
    }

    /**
     * For example, with a stored value of "h1,h2,", split gives [h1, h2] because trailing empty
     * strings are dropped. The new hash h0 is then put in front, and the result "h0,h1,h2," is
     * written back.
     */
    public static void addPreviousPassword(User user, String passwordHash) {
        List<String> previousPwds = new ArrayList<String>();
        String tmp = user.getPropertyValue("pwd_previous_passwords");
        if(tmp != null){
            String[] passwords = tmp.split(PREVIOUS_PASSWORD_DELIM);
            for (String password : passwords) {
                previousPwds.add(password);
            }
        }

        previousPwds.add(0, passwordHash);

        // Drops the oldest hashes from the end until at most ten remain.
        while(previousPwds.size() > MAX_NUMBER_OF_PREVIOUS_PASSWORDS){
            previousPwds.remove(previousPwds.size() - 1);
        }

        StringBuilder sb = new StringBuilder();

        // Every entry is followed by the delimiter, so the stored value always ends with a comma.
        for (String previousPwd : previousPwds) {
            sb.append(previousPwd);
            sb.append(PREVIOUS_PASSWORD_DELIM);
        }

        // set property
        user.setProperty("pwd_previous_passwords", sb.toString());
    }

    public static void addPreviousPassword(MdmUser user, String passwordHash) {
        List<String> previousPwds = new ArrayList<String>();
        String tmp = user.getPropertyValue("pwd_previous_passwords");
        if(tmp != null){
            String[] passwords = tmp.split(PREVIOUS_PASSWORD_DELIM);
            for (String password : passwords) {
                previousPwds.add(password);
            }
        }

        previousPwds.add(0, passwordHash);

        while(previousPwds.size() > MAX_NUMBER_OF_PREVIOUS_PASSWORDS){
            previousPwds.remove(previousPwds.size() - 1);
        }

        StringBuilder sb = new StringBuilder();

        for (String previousPwd : previousPwds) {
            sb.append(previousPwd);
            sb.append(PREVIOUS_PASSWORD_DELIM);
        }

        // set property
        user.setProperty("pwd_previous_passwords", sb.toString());
    }


    /**
     * Stored hashes must not contain a comma, or they would be split apart on the next read.
     */
    private static final String PREVIOUS_PASSWORD_DELIM = ",";

    private static final int MAX_NUMBER_OF_PREVIOUS_PASSWORDS = 10;

    /**
     * Both Google properties must be present and not whitespace-only; either one alone is not
     * enough.
     */
    public static boolean isAfwEmmManagedAccount(User user)
    {
        return StringUtils.isNotBlank(user.getPropertyValue(UserPropertyKeys.GOOGLE_USER_ID)) && StringUtils.isNotBlank(user.getPropertyValue(UserPropertyKeys.GOOGLE_USER_ACCOUNT_ID));
    }
}
