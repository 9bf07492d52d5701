package com.dalvavio.mobilecontrol.server.mdmuser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jboss.logging.Logger;

public class MdmUserUtils {
	private static final Logger logger = Logger.getLogger(MdmUserUtils.class);

	/** Delimiter for previous passwords. */
	private static final String PREVIOUS_PASSWORD_DELIM = ",";
	/** Max. number of passwords (including current) to be stored. */
	private static final int MAX_NUMBER_OF_PREVIOUS_PASSWORDS = 10;

	// #########################################################
	private MdmUserUtils() {

	}
	// #########################################################

	/**
	 * Adds the password to the MdmUser.
	 * This method is for keeping track of previous passwords.
	 *
	 * @param user - the user object to update
	 *
	 * @param passwordHash - the password hash
	 */
	public static void addPreviousPassword(final MdmUser user, final String passwordHash){

		List<String> previousPwds = new ArrayList<String>();

		String tmp = user.getPropertyValue("pwd_previous_passwords");

		if(tmp != null){
			String[] passwords = tmp.split(PREVIOUS_PASSWORD_DELIM);

			for (final String password : passwords) {
				previousPwds.add(password);
			}
		}

		// add to first position of list
		previousPwds.add(0, passwordHash);

		// remove passwords if max number is reached
		while(previousPwds.size() > MAX_NUMBER_OF_PREVIOUS_PASSWORDS){
			previousPwds.remove(previousPwds.size()-1);
		}

		final StringBuilder sb = new StringBuilder();

		for (final String string : previousPwds) {
			sb.append(string);
			sb.append(PREVIOUS_PASSWORD_DELIM);
		}

		user.setProperty("pwd_previous_passwords", sb.toString());
	}

	/**
	 * Returns the last password change of the user. If unknown or not supported return null.
	 * @param user the user to inspect
	 * @return date or null
	 */
	public static Date getPwdLastChange(final MdmUser user){
		final String longDate = user.getPropertyValue("pwd_last_change");

		if(longDate == null || longDate.length() == 0){
			return null;
		}
		try{
			final long tmp = Long.parseLong(longDate);
			return new Date(tmp);
		}catch (final Exception e) {
			logger.warn("could not get \"pwd_last_change\"  \""+longDate+"\" of user: \""+user+"\"");
			return null;
		}
	}

	/**
	 * Counts the non external users.
	 *
	 * @param list - list of {@link MdmUser}
	 * @return number (0 - N)
	 */
	public static long countNonExternalAdminUsers(final List<MdmUser> list){
		long numberOfNonExternalUsers = 0;

		for (final MdmUser mdmUser : list) {
			if (mdmUser.getGuid() != null && !mdmUser.getGuid().isEmpty()) { // skip ldap admins
				continue;
			}else{
				numberOfNonExternalUsers++;
			}
		}

		return numberOfNonExternalUsers;
	}
}
