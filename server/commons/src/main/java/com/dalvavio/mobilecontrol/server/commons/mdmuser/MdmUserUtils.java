package com.dalvavio.mobilecontrol.server.commons.mdmuser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jboss.logging.Logger;

public class MdmUserUtils {
  private static final Logger LOGGER = Logger.getLogger(MdmUserUtils.class);
  private static final String PREVIOUS_PASSWORD_DELIM = ",";
  private static final int MAX_NUMBER_OF_PREVIOUS_PASSWORDS = 10;


  private MdmUserUtils() {
  }


  /**
   * Keeps a newest-first list of at most 10 hashes in "pwd_previous_passwords", joined with a
   * trailing delimiter. With 10 stored, the new hash goes to index 0 and the oldest, now at index
   * 10, is dropped.
   */
  public static void addPreviousPassword(MdmUser user, String passwordHash) {
    List<String> previousPwds = new ArrayList<>();


    String tmp = user.getPropertyValue("pwd_previous_passwords");
    if (tmp != null) {
      // existing list found. Split and add
      String[] passwords = tmp.split(PREVIOUS_PASSWORD_DELIM);
      for (String password : passwords) {
        previousPwds.add(password);
      }
    }
    // add the new hash to the top...
    previousPwds.add(0, passwordHash);
    // just keep the most recent MAX_NUMBER_OF_PREVIOUS_PASSWORDS...
    while (previousPwds.size() > MAX_NUMBER_OF_PREVIOUS_PASSWORDS) {
      previousPwds.remove(previousPwds.size() - 1);
    }
    // Writes "h1,h2," for two hashes. Each entry gets a delimiter after it, including the last.
    StringBuilder sb = new StringBuilder();
    for (String previousPwd : previousPwds) {
      sb.append(previousPwd);
      sb.append(PREVIOUS_PASSWORD_DELIM);
    }
    user.setProperty("pwd_previous_passwords", sb.toString());
  }


  /**
   * The property holds epoch milliseconds. Returns null when the value is missing, empty or not a
   * valid long; an invalid value is also logged.
   */
  public static Date getPwdLastChange(MdmUser user) {
    // a missing or empty value means the password was never changed
    String longDate = user.getPropertyValue("pwd_last_change");
    if ((longDate != null) && (longDate.length() != 0)) {
      try {
        long tmp = Long.parseLong(longDate);
        return new Date(tmp);
      } catch (Exception e) {
        LOGGER.warn("could not get \"pwd_last_change\"  \"" + longDate + "\" of user: \"" + user + "\"");
      }
    }
    return null;
  }

/**
 * This method will calculate the amount of real admin users (that means not external within another MDM)
 *
 * @param users to check for external (guid set)
 * @return amount of not external MDM as long
 */
  public static long countNonExternalAdminUsers(List<MdmUser> users) {
    long numberOfNonExternalUsers = 0;
    for (MdmUser mdmUser : users) {
      if (mdmUser.getGuid() == null || mdmUser.getGuid().isEmpty()) {
        numberOfNonExternalUsers++;
      }

    }

    return numberOfNonExternalUsers;
  }
}
