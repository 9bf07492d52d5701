package com.dalvavio.mobilecontrol.server.customer;

import com.dalvavio.mobilecontrol.server.customer.sgnconfig.SgnServerConfiguration;
import com.dalvavio.mobilecontrol.server.customer.sspconfig.SSPProvisioningConfig;
import com.dalvavio.mobilecontrol.server.customer.sspconfig.SspPreselectedOwnership;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.IntegerParser;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jboss.logging.Logger;

/**
 * Static helpers that read and write a customer's string properties. Absent and empty values are
 * mostly treated alike and turned into typed values or defaults.
 */
public final class CustomerUtils {

	private static final Logger logger = Logger.getLogger(CustomerUtils.class);

	private CustomerUtils() {
		// helper c'tor
	}

	/**
	 * Read the property "serverLicense.advanced.licenseValidUntil" from the customer.
	 *
	 * @param customer is the customer instance to read the property from.
	 * @return null or a Date object indicating the advanced license end date.
	 */
	public static Date getAdvancedLicenseValidUntil(final Customer customer) {
		// get advanced license
		final String advancedLicenseValidUntilString = customer.getPropertyValue(
				"serverLicense.advanced.licenseValidUntil");

		if ((advancedLicenseValidUntilString != null) && (advancedLicenseValidUntilString.length() > 0)) {
			// advanced license defined
			try {
				// The property holds milliseconds since the epoch. For example, "0" gives 1
				// January 1970 UTC.
				final long advancedLicenseValidUntilTime = Long.parseLong(advancedLicenseValidUntilString);
				return new Date(advancedLicenseValidUntilTime);
			} catch (final NumberFormatException e) {
				// A malformed value is logged and falls through to null. That is the same result
				// as an absent property, and the log message reports it as unlimited validity.
				logger.error(
						"could not parse advanced license validity \"" + advancedLicenseValidUntilString +
								"\", validity will be unlimited",
						e
				);
			}
		}

		return null; // no license valid date found
	}

	/**
	 * Only null falls back to defaultValue. An empty stored string is returned as is.
	 */
	public static String getPropertyValueOrDefault(Customer customer, final String propKey, final String defaultValue) {
		String value = customer.getPropertyValue(propKey);
		if (value == null) {
			value = defaultValue;
		}
		return value;
	}

	/**
	 * Returns null both when "scep.challengePwd" is absent and when decryption fails, so callers
	 * cannot tell the two apart.
	 */
	public static String getSCEPPassword(Customer customer, final byte[] encryptionKey, final byte[] initVector) {

		final String encryptedSCEPPassword = customer.getPropertyValue("scep.challengePwd");
		if (encryptedSCEPPassword != null) {
			try {
				final byte[] scepClearText = AES.decodeAndDecrypt(encryptedSCEPPassword, encryptionKey, initVector);
				// new String(byte[]) decodes with the platform default charset.
				return new String(scepClearText);
			} catch (final DecryptionException e) {
				logger.error("could not decrypt SCEP Challengepassword password.", e);
			}
		}

		return null;
	}

	/**
	 * Returns the password policy max failed logins, which specifies how many failed logins are allowed.
	 *
	 * @return null or the maximum failed logins value as Integer.
	 */
	public static Integer getPasswordPolicyMaxFailedLogins(Customer customer) {

		final String propertyValue = customer.getPropertyValue("pwdpolicy.maxFailedLogins");

		// An absent or empty value yields null. Any other value is handed to IntegerParser
		// unchecked.
		if ((propertyValue != null) && !propertyValue.isEmpty()) {
			return IntegerParser.parseInt(propertyValue);
		}
		return null;
	}

	public static Date getAppleVppSTokenUploadDate(Customer customer) {
		String uploadSTokenDateString = customer.getPropertyValue(
				"apple.vpp.stoken.uploaddate");

		if ((uploadSTokenDateString != null) && (uploadSTokenDateString.length() > 0)) {
			try {
				// Stored as epoch milliseconds, like the advanced license date. An unparsable
				// value is logged and gives null.
				final long handShakeDate = Long.parseLong(uploadSTokenDateString);
				return new Date(handShakeDate);
			} catch (final NumberFormatException e) {
				logger.error(
						"could not parse VPP uploaded sToken \"" + uploadSTokenDateString + "\"",
						e
				);
			}
		}
		return null;

	}

	/**
	 * Deletes exactly the "ldap." keys listed below. Any other ldap key stays.
	 */
	public static void removeLdapServerConfig(Customer customer) {
		customer.deleteProperty("ldap.AlternativeGuid");
		customer.deleteProperty("ldap.AlternativeLoginField");
		customer.deleteProperty("ldap.DisplayName");
		customer.deleteProperty("ldap.Field.EmailAddress");
		customer.deleteProperty("ldap.Field.Firstname");
		customer.deleteProperty("ldap.Field.Lastname");
		customer.deleteProperty("ldap.Field.Phonenumber");
		customer.deleteProperty("ldap.Field.Username");
		customer.deleteProperty("ldap.Lookup.Password");
		customer.deleteProperty("ldap.Lookup.SearchBase");
		customer.deleteProperty("ldap.Lookup.User");
		customer.deleteProperty("ldap.Ssp.LoginGroup");
		customer.deleteProperty("ldap.Ssp.LoginNameTemplate");
		customer.deleteProperty("ldap.Type");
		customer.deleteProperty("ldap.Url.Backup");
		customer.deleteProperty("ldap.Url.Primary");

	}

	/**
	 * Same as the customer's advanced-license flag.
	 */
	public static boolean isSsw(Customer customer) {

		return customer.getAdvancedLicense();

	}

	/**
	 * Picks the provisioning config for a user's groups. Null or empty groups only log a warning,
	 * and the priority-0 default is then returned.
	 */
	public static SSPProvisioningConfig getSSPProvisioningConfigForGroups(Collection<String> groups, Customer customer) throws ParseException {
		if ((groups == null) || groups.isEmpty()) {
			logger.warn(
					"lookup of matching ssp provisioning config impossible because ldap user has no groups, default " +
							"config will be used");
		}

		SSPProvisioningConfig matchingConfig = null;
		SSPProvisioningConfig defaultConfig = null;

		List<SSPProvisioningConfig> configs = getSSPProvisioningConfig(customer);
		// getSSPProvisioningConfig builds and sorts a new list. Reversing it walks the configs in
		// reverse natural order, and the first match in that order wins.
		Collections.reverse(configs);
		for (SSPProvisioningConfig config : configs) {
			// Priority 0 is the catch-all default. It never takes part in pattern matching and is
			// only the fallback.
			if (config.getPriority() == 0) {
				defaultConfig = config;
				continue;
			}
			if (groups == null) {
				// no groups to match against, only the default config applies
				continue;
			}
			for (String group : groups) {
				// Leading and trailing '*' are stripped. Any '*' makes the test a case-insensitive
				// substring match; otherwise the whole name must match, ignoring case. For
				// example, "*sales*" matches "EU-Sales-Team", while "sales" matches only "Sales".
				// A bare "*" leaves an empty string, which every group contains.
				String configGroupName = config.getGroupName().toLowerCase();
				boolean wildcardFound = false;
				while (configGroupName.startsWith("*")) {
					configGroupName = configGroupName.substring(1);
					wildcardFound = true;
				}
				while (configGroupName.endsWith("*")) {
					configGroupName = configGroupName.substring(0, configGroupName.length() - 1);
					wildcardFound = true;
				}

				if ((wildcardFound && group.toLowerCase().contains(configGroupName)) || (!wildcardFound &&
						group.equalsIgnoreCase(configGroupName))) {
					matchingConfig = config;
					break;
				}
			}

			if (matchingConfig != null) {
				break;
			}
		}

		// getSSPProvisioningConfig always returns a priority-0 entry, so this fallback is set.
		if (matchingConfig == null) {
			matchingConfig = defaultConfig;
		}

		return matchingConfig;
	}

	/**
	 * Finds the SSP related custom properties of this customer and generates a list of SSP
	 * provisioning configurations. There is always at least one entry in this list which is the
	 * default provisioning configuration. If there are no properties found then the first defined
	 * device group of the customer will be used as default destination group.
	 *
	 * @return the list of provisioning configurations found for this customer.
	 * @throws ParseException if a numeric property value can't be parsed.
	 */
	public static List<SSPProvisioningConfig> getSSPProvisioningConfig(Customer customer) throws ParseException {

		final List<SSPProvisioningConfig> sspProvisioningConfigs = new ArrayList<SSPProvisioningConfig>();
		String testPropertyValue;
		int priority = -1;

		// Priorities are read one after another from 00. Reading stops at the first priority whose
		// ".android.enabled" key is absent, so a gap hides every later entry.
		do {
			priority++;
			// Zero-padded to two digits. For example, priority 7 gives "ssp.07", and 100 gives
			// "ssp.100".
			final String keyPrefix = "ssp." + String.format("%02d", priority);

			testPropertyValue = getPropertyValueOrDefault(customer, keyPrefix + ".android.enabled", null);
			// In a do-while, continue jumps to the loop condition, which is now false. So this
			// ends the loop rather than skipping one priority.
			if (testPropertyValue == null) {
				// property not found
				continue;
			}

			final SSPProvisioningConfig config = new SSPProvisioningConfig();
			config.setPriority(priority);

			// Priority 0 ignores any stored groupname and displayname and is always the "*" /
			// "Default" entry.
			if (priority == 0) {
				// default config with priority 0
				config.setGroupName("*");
				config.setDisplayName("Default");
			} else {
				config.setGroupName(
						getPropertyValueOrDefault(customer, keyPrefix + ".groupname", ""));
				config.setDisplayName(
						getPropertyValueOrDefault(customer, keyPrefix + ".displayname", ""));
			}

			try {
				String propertyValue = getPropertyValueOrDefault(customer, keyPrefix + ".android.enabled", "");
				config.setAndroidEnabled(BooleanParser.isValueTrue(propertyValue));

				// A missing task bundle, profile or device group id becomes -1. A present but
				// non-numeric id throws NumberFormatException, which becomes the ParseException
				// below and discards the whole list.
				propertyValue = getPropertyValueOrDefault(customer, keyPrefix + ".android.taskbundleid", null);
				if (propertyValue != null) {
					config.setAndroidTaskBundleId(Long.parseLong(propertyValue));
				} else {
					config.setAndroidTaskBundleId(-1L);
				}

				long androidDeviceGroupID = -1;
				propertyValue = getPropertyValueOrDefault(customer, keyPrefix + ".android.devicegroupid", null);
				if (propertyValue != null) {
					androidDeviceGroupID = Long.parseLong(propertyValue);
				}
				config.setAndroidDeviceGroupId(androidDeviceGroupID);

				propertyValue = getPropertyValueOrDefault(customer, keyPrefix + ".ios.enabled", "");
				config.setIosEnabled(BooleanParser.isValueTrue(propertyValue));

				propertyValue = getPropertyValueOrDefault(customer, keyPrefix + ".ios.taskbundleid", null);
				if (propertyValue != null) {
					config.setIosTaskBundleId(Long.parseLong(propertyValue));
				} else {
					config.setIosTaskBundleId(-1L);
				}

				long iOSDeviceGroupID = -1;
				propertyValue = getPropertyValueOrDefault(customer, keyPrefix + ".ios.devicegroupid", null);
				if (propertyValue != null) {
					iOSDeviceGroupID = Long.parseLong(propertyValue);
				}
				config.setIosDeviceGroupId(iOSDeviceGroupID);

				propertyValue = getPropertyValueOrDefault(customer, keyPrefix + ".winphone.enabled", "");
				config.setWinPhoneEnabled(BooleanParser.isValueTrue(propertyValue));

				propertyValue = getPropertyValueOrDefault(customer, keyPrefix + ".winphone.profileid", null);
				if (propertyValue != null) {
					config.setWinPhoneProfileId(Long.parseLong(propertyValue));
				} else {
					config.setWinPhoneProfileId(-1L);
				}

				long winPhoneDeviceGroupID = -1;
				propertyValue = getPropertyValueOrDefault(customer, keyPrefix + ".winphone.devicegroupid", null);
				if (propertyValue != null) {
					winPhoneDeviceGroupID = Long.parseLong(propertyValue);
				}
				config.setWinPhoneDeviceGroupId(winPhoneDeviceGroupID);

				propertyValue = getPropertyValueOrDefault(customer, keyPrefix + ".agreementtext.enabled", "");
				config.setEnableAgreement(BooleanParser.isValueTrue(propertyValue));

				propertyValue = getPropertyValueOrDefault(customer, keyPrefix + ".postinstallmessage.enabled", "");
				config.setEnablePostInstallText(BooleanParser.isValueTrue(propertyValue));

				// Resolves each stored device group id to its name. An id matching no device
				// group, including -1, keeps the id but leaves that name not set here.
				for (DeviceGroup devGroup : customer.getDeviceGroups()) {
					if (devGroup.getDeviceGroupId() == androidDeviceGroupID) {
						config.setAndroidDeviceGroupId(devGroup.getDeviceGroupId());
						config.setAndroidDeviceGroupName(devGroup.getName());
					}
					if (devGroup.getDeviceGroupId() == iOSDeviceGroupID) {
						config.setIosDeviceGroupId(devGroup.getDeviceGroupId());
						config.setIosDeviceGroupName(devGroup.getName());
					}
					if (devGroup.getDeviceGroupId() == winPhoneDeviceGroupID) {
						config.setWinPhoneDeviceGroupId(devGroup.getDeviceGroupId());
						config.setWinPhoneDeviceGroupName(devGroup.getName());
					}
				}

				sspProvisioningConfigs.add(config);

			} catch (final NumberFormatException e) {
				throw new ParseException("could not parse customer properties:", e);
			}


		} while (testPropertyValue != null);

		// Reached only when ssp.00 is absent. customer.getDeviceGroups() must not be empty here,
		// or get(0) throws.
		if (sspProvisioningConfigs.isEmpty()) {
			// add a default provisioning configuration
			// use the first device group available
			final DeviceGroup devGroup = customer.getDeviceGroups().get(0);
			final SSPProvisioningConfig config = new SSPProvisioningConfig();
			config.setGroupName("*");
			config.setDisplayName("Default");
			config.setPriority(0);
			config.setAndroidDeviceGroupId(devGroup.getDeviceGroupId());
			config.setAndroidDeviceGroupName(devGroup.getName());
			config.setAndroidEnabled(false);
			config.setAndroidTaskBundleId(-1L);
			config.setIosDeviceGroupId(devGroup.getDeviceGroupId());
			config.setIosDeviceGroupName(devGroup.getName());
			config.setIosEnabled(false);
			config.setIosTaskBundleId(-1L);
			config.setWinPhoneDeviceGroupId(devGroup.getDeviceGroupId());
			config.setWinPhoneDeviceGroupName(devGroup.getName());
			config.setWinPhoneEnabled(false);
			config.setWinPhoneProfileId(-1L);
			config.setEnableAgreement(false);
			config.setEnablePostInstallText(false);
			sspProvisioningConfigs.add(config);
		}

		// Sorted by SSPProvisioningConfig's natural ordering.
		Collections.sort(sspProvisioningConfigs);

		return sspProvisioningConfigs;
	}

	/**
	 * Updates all customer properties related to SSP with the given list of provisioning configs. In
	 * case that there is a discrepancy in the size of the current set of properties and of the given
	 * list of configs then the changes are applied and the excess properties deleted.
	 *
	 * @param customer the customer to change the SSP property set for.
	 * @param sspProvisioningConfigs the provisioning configs to apply.
	 */
	public static void setSSPProvisioningConfig(Customer customer, List<SSPProvisioningConfig> sspProvisioningConfigs) {
		int maxPriority = 0;

		// Sorts the caller's list in place.
		Collections.sort(sspProvisioningConfigs);

		for (SSPProvisioningConfig config : sspProvisioningConfigs) {

			if (maxPriority < config.getPriority()) {
				maxPriority = config.getPriority();
			}

			// Each config is written under its own priority. Readers stop at the first missing
			// priority, so the given priorities need to run 0, 1, 2 ... without gaps for all of
			// them to be read back.
			final String keyPrefix = "ssp." + String.format("%02d", config.getPriority());

			customer.setProperty(keyPrefix + ".groupname", config.getGroupName());
			customer.setProperty(keyPrefix + ".displayname", config.getDisplayName());

			customer.setProperty(keyPrefix + ".android.enabled", BooleanParser.parseStringNumber(config.isAndroidEnabled()));
			customer.setProperty(keyPrefix + ".android.taskbundleid", String.valueOf(config.getAndroidTaskBundleId()));
			customer.setProperty(keyPrefix + ".android.devicegroupid", String.valueOf(config.getAndroidDeviceGroupId()));

			customer.setProperty(keyPrefix + ".ios.enabled", BooleanParser.parseStringNumber(config.isIosEnabled()));
			customer.setProperty(keyPrefix + ".ios.taskbundleid", String.valueOf(config.getIosTaskBundleId()));
			customer.setProperty(keyPrefix + ".ios.devicegroupid", String.valueOf(config.getIosDeviceGroupId()));

			customer.setProperty(keyPrefix + ".winphone.enabled", BooleanParser.parseStringNumber(config.isWinPhoneEnabled()));
			customer.setProperty(keyPrefix + ".winphone.profileid", String.valueOf(config.getWinPhoneProfileId()));
			customer.setProperty(keyPrefix + ".winphone.devicegroupid", String.valueOf(config.getWinPhoneDeviceGroupId()));

			customer.setProperty(keyPrefix + ".agreementtext.enabled", BooleanParser.parseStringNumber(config.isEnableAgreement()));
			customer.setProperty(keyPrefix + ".postinstallmessage.enabled", BooleanParser.parseStringNumber(config.isEnablePostInstallText()));
		}

		// if there are more ssp properties with higher priority then delete them
		maxPriority++;
		String testPropValue;

		// Deletes the blocks above the highest written priority, one after another, up to the
		// first priority without ".android.enabled". For example, writing configs 0-2 over stored
		// 0-4 deletes ssp.03 and ssp.04, then stops at ssp.05. An empty list starts at ssp.01 and
		// leaves ssp.00 untouched.
		do {

			final String keyPrefix = "ssp." + String.format("%02d", maxPriority);
			testPropValue = customer.getPropertyValue(keyPrefix + ".android.enabled");
			// As when reading, continue goes to the now-false condition and ends the loop.
			if (testPropValue == null) {
				// property not found
				continue;
			}

			customer.deleteProperty(keyPrefix + ".groupname");
			customer.deleteProperty(keyPrefix + ".displayname");

			customer.deleteProperty(keyPrefix + ".android.enabled");
			customer.deleteProperty(keyPrefix + ".android.taskbundleid");
			customer.deleteProperty(keyPrefix + ".android.devicegroupid");

			customer.deleteProperty(keyPrefix + ".ios.enabled");
			customer.deleteProperty(keyPrefix + ".ios.taskbundleid");
			customer.deleteProperty(keyPrefix + ".ios.devicegroupid");

			customer.deleteProperty(keyPrefix + ".winphone.enabled");
			customer.deleteProperty(keyPrefix + ".winphone.profileid");
			customer.deleteProperty(keyPrefix + ".winphone.devicegroupid");

			customer.deleteProperty(keyPrefix + ".agreementtext.enabled");
			customer.deleteProperty(keyPrefix + ".postinstallmessage.enabled");

			maxPriority++;

		} while (testPropValue != null);

	}

	/**
	 * Returns whether the Android platform is enabled for this customer.
	 *
	 * @return true if the Android platform property is set to a true value.
	 */
	public static boolean isPlatformAndroidActive(Customer customer) {
		return BooleanParser.isValueTrue(customer.getPropertyValue("PLATFORM_ANDROID_ENABLED"));
	}

	/**
	 * Returns whether the iOS platform is enabled for this customer.
	 *
	 * @return true if the iOS platform property is set to a true value.
	 */
	public static boolean isPlatformIosActive(Customer customer) {
		return BooleanParser.isValueTrue(customer.getPropertyValue("PLATFORM_IOS_ENABLED"));
	}

	/**
	 * Returns whether the Windows Phone platform is enabled for this customer.
	 *
	 * @return true if the Windows Phone platform property is set to a true value.
	 */
	public static boolean isPlatformWindowsPhoneActive(Customer customer) {
		return BooleanParser.isValueTrue(customer.getPropertyValue("PLATFORM_WINDOWSPHONE_ENABLED"));
	}

	public static String getUserManagementMode(Customer customer) {
		// A null or empty mode falls back to "none".
		if (customer.getPropertyValue("general.usermanagement.mode") != null &&
				!customer.getPropertyValue("general.usermanagement.mode").isEmpty()) {
			return customer.getPropertyValue("general.usermanagement.mode");
		} else {
			return "none";
		}
	}

	/**
	 * Returns true if a iOS Push certificate has been installed for this customer.
	 *
	 * no check of certificate validity or
	 * relation to private key
	 *
	 * @return true if a push keystore can be found for the customer.
	 */
	public static boolean isApnsCertificateInstalled(Customer customer) {
		boolean apnsCertificateInstalled = false;
		if (customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE") != null &&
				!customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE").isEmpty()) {
			apnsCertificateInstalled = true;
		}
		return apnsCertificateInstalled;
	}

	/**
	 * checks if a knox license was uploaded
	 *
	 * @return true if a knox license was found
	 */
	public static boolean isKnoxLicenseAvailable(Customer customer) {

		if (customer.getPropertyValue("samsung.knox.licenseKey") != null &&
				!customer.getPropertyValue("samsung.knox.licenseKey").isEmpty()) {
			return true;
		}

		return false;
	}

	public static boolean isActivationLockBypassActivated(Customer customer) {
		return BooleanParser.isValueTrue(customer.getPropertyValue("native.ios.activationLockBypassEnabled"));
	}

	public static SspPreselectedOwnership getSspDeviceOwnershipPreselect(Customer customer) {
		final String ownershipPreselect = customer.getPropertyValue("ssp.deviceOwnershipPreselect");
		if (ownershipPreselect == null || ownershipPreselect.isEmpty()) {
			return SspPreselectedOwnership.NO_PRESELECT;
		} else {
			// Enum.valueOf needs the exact constant name, case included. Any other non-empty value
			// throws IllegalArgumentException.
			return SspPreselectedOwnership.valueOf(customer.getPropertyValue("ssp.deviceOwnershipPreselect"));
		}
	}

	/**
	 * Returns null when no server URL is stored. Otherwise the URL is passed through unchecked.
	 */
	public static SgnServerConfiguration readSgnServerConfiguration(Customer customer) {
		final String sgnServerUrl = customer.getPropertyValue("sgn.serverUrl");
		if (sgnServerUrl != null && !sgnServerUrl.isEmpty()) {
			final SgnServerConfiguration config = new SgnServerConfiguration();
			config.setSgnServerUrl(sgnServerUrl);
			return config;
		} else {
			return null;
		}
	}
}
