package com.dalvavio.mobilecontrol.server.customer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.ServerToken;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.sgnconfig.SgnServerConfiguration;
import com.dalvavio.mobilecontrol.server.customer.sspconfig.SSPProvisioningConfig;
import com.dalvavio.mobilecontrol.server.customer.sspconfig.SspPreselectedOwnership;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.ldap.LdapServerConfig;
import com.dalvavio.mobilecontrol.server.ldap.LdapServerType;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.IntegerParser;
import com.dalvavio.mobilecontrol.server.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.tools.x509.CertTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;

/**
 * This class contains static helper functions for working with customers
 */
public final class CustomerUtils {

  /**
   * Logger for this class.
   */
  private static final Logger logger = Logger.getLogger(CustomerUtils.class);

  /**
   * Static methods only.
   */
  private CustomerUtils() {
  }

  /**
   * Gets the value of the given property or the given default value, if the property value is
   * {@code null}.
   *
   * @param customer     The configuration to read the property value from
   * @param propKey      The key of the property to read the value for
   * @param defaultValue The default value to be returned, if the property's value is {@code null}.
   * @return value of the property or the default value, if the property value is {@code null}.
   */
  public static String getPropertyValueOrDefault(Customer customer, String propKey,
      String defaultValue) {
    // An empty string is returned as stored; only null falls back to the default.
    String value = customer.getPropertyValue(propKey);
    if (value == null) {
      return defaultValue;
    } else {
      return value;
    }
  }

  /**
   * Reads the clear text SCEP challenge password.
   *
   * @param customer      The customer configuration to read the SCEP password from
   * @param decryptionKey The customer specific key to decrypt the password
   * @param aesInitVector The initialization key used to encrypt the password
   * @return the clear-text SCEP challenge password, or {@code null} if it is not set or could not
   * be decrypted
   */
  public static String getSCEPPassword(Customer customer, byte[] decryptionKey,
      byte[] aesInitVector) {
    String encryptedValue = customer.getPropertyValue("scep.challengePwd");
    if (encryptedValue != null) {
      try {
        // Decoded with the platform default charset. A missing value and a failed decryption both
        // return null.
        return new String(AES.decodeAndDecrypt(encryptedValue, decryptionKey, aesInitVector));
      } catch (DecryptionException e) {
        logger.error("could not decrypt SCEP Challengepassword password.", e);
      }
    }
    return null;
  }

  /**
   * Returns the maximum number of failed logins which is allowed before the account gets locked.
   *
   * @param customer The customer to read the limit for.
   * @return null, if the limit is not set, the allowed number of failed logins otherwise.
   */
  public static Integer getPasswordPolicyMaxFailedLogins(Customer customer) {
    // Empty counts as unset; parsing of any other text is left to IntegerParser.
    String tmp = customer.getPropertyValue("pwdpolicy.maxFailedLogins");
    if (tmp != null && !tmp.isEmpty()) {
      return IntegerParser.parseInt(tmp);
    }
    return null;
  }

  /**
   * Returns the date when the apple vpp sToken was uploaded.
   *
   * @param customer The customer configuration to read the value from
   * @return The date when the apple vpp sToken was uploaded.
   */
  public static Date getAppleVppSTokenUploadDate(Customer customer) {
    // Stored as epoch milliseconds, e.g. "1000" is one second after the epoch. Text that is not a
    // long is logged and gives null.
    String asString = customer.getPropertyValue("apple.vpp.stoken.uploaddate");
    if (asString != null && asString.length() > 0) {
      try {
        long tmp = Long.parseLong(asString);
        return new Date(tmp);
      } catch (NumberFormatException e) {
        logger.error("could not parse VPP uploaded sToken \"" + asString + "\"", e);
      }
    }
    return null;
  }

  /**
   * Removes all LDAP configuration from the customer configuration.
   *
   * @param customer The customer to remove configuration from.
   */
  public static void removeLdapServerConfig(Customer customer) {
    // Must cover the same keys that setLdapServerConfig writes and deletes, so both lists have to
    // change together.
    customer.deleteProperty("ldap.AlternativeGuid");
    customer.deleteProperty("ldap.AlternativeLoginField");
    customer.deleteProperty("ldap.DisplayName");
    customer.deleteProperty("ldap.Field.EmailAddress");
    customer.deleteProperty("ldap.Field.Firstname");
    customer.deleteProperty("ldap.Field.Lastname");
    customer.deleteProperty("ldap.Field.Username");
    customer.deleteProperty("ldap.Lookup.Password");
    customer.deleteProperty("ldap.Lookup.SearchBase");
    customer.deleteProperty("ldap.Lookup.User");
    customer.deleteProperty("ldap.Ssp.LoginGroup");
    customer.deleteProperty("ldap.Type");
    customer.deleteProperty("ldap.Url.Backup");
    customer.deleteProperty("ldap.Url.Primary");
  }

  /**
   * Returns an ldap configuration object from the customer configuration.
   *
   * @param customer       The customer configuration to read the settings from
   * @param decryptionKey  The key to decrypt the lookup password with
   * @param aesInitVector  The init vector for the aes algorithm
   * @return A {@link LdapServerConfig} parsed from the customer configuration, or {@code null} if
   * no LDAP server is configured
   */
  public static LdapServerConfig getLdapServerConfig(final Customer customer,
      final byte[] decryptionKey, final byte[] aesInitVector) {
    LdapServerConfig ldapServerConfig = null;
    final String propertyValue = customer.getPropertyValue("ldap.DisplayName");

    // The presence of ldap.DisplayName alone decides whether an LDAP configuration exists.
    if (propertyValue != null) {
      try {
        ldapServerConfig = new LdapServerConfig();
        ldapServerConfig.setDisplayName(propertyValue);
        ldapServerConfig
            .setPrimaryUrl(customer.getPropertyValue("ldap.Url.Primary"));
        ldapServerConfig.setBackupUrl(customer.getPropertyValue("ldap.Url.Backup"));
        ldapServerConfig.setLookupSearchBase(
            customer.getPropertyValue("ldap.Lookup.SearchBase"));
        ldapServerConfig
            .setLookupUser(customer.getPropertyValue("ldap.Lookup.User"));
        ldapServerConfig
            .setSspLoginGroup(customer.getPropertyValue("ldap.Ssp.LoginGroup"));
        ldapServerConfig
            .setAlternativeGUID(customer.getPropertyValue("ldap.AlternativeGuid"));
        ldapServerConfig.setAlternativeLoginField(
            customer.getPropertyValue("ldap.AlternativeLoginField"));

        // Decoded as UTF-8 to match the getBytesUtf8 encoding in setLdapServerConfig. A missing or
        // undecryptable password is only logged, so the fields below are still set.
        final String storedPassword = customer.getPropertyValue("ldap.Lookup.Password");
        if (storedPassword != null) {
          try {
            ldapServerConfig.setLookupPassword(new String(AES
                .decodeAndDecrypt(storedPassword, decryptionKey, aesInitVector), "UTF-8"));
          } catch (DecryptionException e) {
            logger.warn("could not decrypt ldap lookup password", e);
          }
        }

        final String tmp = customer.getPropertyValue("ldap.Type");
        if (tmp == null || tmp.isEmpty()) {
          ldapServerConfig.setType(LdapServerType.Unknown);
        } else {
          // valueOf needs the exact enum constant name; any other text throws and is caught below.
          // A missing or empty value maps to Unknown.
          ldapServerConfig.setType(
              LdapServerType.valueOf(customer.getPropertyValue("ldap.Type")));
        }

        // Field mappings are only overridden when stored, so LdapServerConfig keeps its own values
        // for the missing ones.
        String fieldValue = null;
        fieldValue = customer.getPropertyValue("ldap.Field.EmailAddress");
        if (fieldValue != null) {
          ldapServerConfig.setFieldEmailAddress(fieldValue);
        }

        fieldValue = customer.getPropertyValue("ldap.Field.Username");
        if (fieldValue != null) {
          ldapServerConfig.setFieldUsername(fieldValue);
        }

        fieldValue = customer.getPropertyValue("ldap.Field.Firstname");
        if (fieldValue != null) {
          ldapServerConfig.setFieldFirstName(fieldValue);
        }

        fieldValue = customer.getPropertyValue("ldap.Field.Lastname");
        if (fieldValue != null) {
          ldapServerConfig.setFieldLastName(fieldValue);
        }
      } catch (Exception e) {
        // The object created above is still returned, holding whatever was set before the failure.
        // Null is returned only when ldap.DisplayName is missing.
        logger.warn("could not parse ldap server config", e);
      }
    }

    return ldapServerConfig;
  }

  /**
   * Takes the settings from the given LDAP server config object and sets them into the customer
   * config.
   *
   * @param customer             The customer configuration to set the LDAP settings into
   * @param ldapSettings         The LDAP server settings to get the values from, or {@code null}
   *                             to remove all LDAP settings
   * @param encryptionKey        The key to encrypt the lookup password with
   * @param aesInitVector        The init vector for the aes algorithm
   * @throws EncryptionException if the lookup password can not be encrypted with the given
   *                             arguments
   */
  public static void setLdapServerConfig(final Customer customer,
      final LdapServerConfig ldapSettings, final byte[] encryptionKey, final byte[] aesInitVector)
      throws EncryptionException {

    // Deletes the same keys as removeLdapServerConfig; keep both lists in step.
    if (ldapSettings == null) {
      // remove all LDAP settings
      customer.deleteProperty("ldap.DisplayName");
      customer.deleteProperty("ldap.Type");
      customer.deleteProperty("ldap.Url.Primary");
      customer.deleteProperty("ldap.Url.Backup");

      customer.deleteProperty("ldap.Lookup.User");
      customer.deleteProperty("ldap.Lookup.Password");
      customer.deleteProperty("ldap.Lookup.SearchBase");

      customer.deleteProperty("ldap.AlternativeGuid");
      customer.deleteProperty("ldap.AlternativeLoginField");
      customer.deleteProperty("ldap.Ssp.LoginGroup");

      customer.deleteProperty("ldap.Field.EmailAddress");
      customer.deleteProperty("ldap.Field.Username");
      customer.deleteProperty("ldap.Field.Firstname");
      customer.deleteProperty("ldap.Field.Lastname");
    } else {
      // mandatory LDAP settings
      customer.setProperty("ldap.DisplayName", ldapSettings.getDisplayName());
      // getType() must not return null here, since its toString() is stored.
      customer.setProperty("ldap.Type", ldapSettings.getType().toString());
      customer.setProperty("ldap.Url.Primary", ldapSettings.getPrimaryUrl());
      customer.setProperty("ldap.Url.Backup", ldapSettings.getBackupUrl());

      customer.setProperty("ldap.Lookup.User", ldapSettings.getLookupUser());
      // The lookup password is encrypted after the properties above are already written. If
      // encryption throws, those properties stay changed on the customer.
      customer.setProperty("ldap.Lookup.Password", AES
          .encryptAndEncode(StringUtils.getBytesUtf8(ldapSettings.getLookupPassword()),
              encryptionKey, aesInitVector));
      customer.setProperty("ldap.Lookup.SearchBase",
          ldapSettings.getLookupSearchBase());

      customer.setProperty("ldap.AlternativeGuid",
          ldapSettings.getAlternativeGUID());
      customer.setProperty("ldap.AlternativeLoginField",
          ldapSettings.getAlternativeLoginField());
      customer.setProperty("ldap.Ssp.LoginGroup", ldapSettings.getSspLoginGroup());

      // optional LDAP settings, only written if set
      if (ldapSettings.getFieldEmailAddress() != null) {
        // A null optional field deletes any value stored earlier, so getLdapServerConfig falls
        // back to the LdapServerConfig default for it.
        String propKey = "ldap.Field.EmailAddress";
        customer.setProperty(propKey, ldapSettings.getFieldEmailAddress());
      } else {
        customer.deleteProperty("ldap.Field.EmailAddress");
      }

      if (ldapSettings.getFieldUsername() != null) {
        String propKey = "ldap.Field.Username";
        customer.setProperty(propKey, ldapSettings.getFieldUsername());
      } else {
        customer.deleteProperty("ldap.Field.Username");
      }

      if (ldapSettings.getFieldFirstName() != null) {
        String propKey = "ldap.Field.Firstname";
        customer.setProperty(propKey, ldapSettings.getFieldFirstName());
      } else {
        customer.deleteProperty("ldap.Field.Firstname");
      }

      if (ldapSettings.getFieldLastName() != null) {
        String propKey = "ldap.Field.Lastname";
        customer.setProperty(propKey, ldapSettings.getFieldLastName());
      } else {
        customer.deleteProperty("ldap.Field.Lastname");
      }
    }
  }

  /**
   * Checks if a nac of the type EAS Proxy is available for the given customer.
   *
   * @param customer    The customer configuration to check the NAC for
   * @param fpFirstMta   First MTA finger print derived from app registrations. Can be null
   * @param serverConfig The general mdm system configuration
   * @return {@code true} if a EAS Proxy can be found, {@code false} otherwise.
   */
  public static boolean isEasProxy(final Customer customer, final String fpFirstMta,
      final MdmSystemConfiguration serverConfig) {
    boolean status = false;
    final String easExchangeUrl = serverConfig.getEasExchangeUrl();
    final String firstFingerprintCur = customer
        .getPropertyValue("reap.cert.fingerprint.0");

    // Any one of the three sources is enough, and an empty string counts as not set. Only
    // fingerprint index 0 is checked.
    if (easExchangeUrl != null && !easExchangeUrl.isEmpty()) {
      status = true;
    } else {
      // check MTA fingerprint
      if (fpFirstMta != null && !fpFirstMta.isEmpty()) {
        status = true;
      } else {
        // MTA is not available, check if a fingerprint from the customer config is available
        if (firstFingerprintCur != null && !firstFingerprintCur.isEmpty()) {
          status = true;
        }
      }
    }
    return status;
  }

  /**
   * Checks if a NAC Solution is available for the given customer.
   *
   * @param customer    The customer configuration to check the NAC for
   * @param serverConfig The general mdm system configuration
   * @return {@code true} if a NAC is available, {@code false} otherwise.
   */
  public static boolean isNac(final Customer customer, final MdmSystemConfiguration serverConfig) {
    boolean nacAvailable = false;

    // check nac type
    final String nacType = customer.getPropertyValue("nac.type");
    // nac.type must equal one of these lowercase names exactly. Any other value, including null,
    // falls through to the MTA flag.
    if ("cisco_ise".equals(nacType)
        || "dalvavio_utm".equals(nacType)
        || "custom".equals(nacType)
        || "checkpoint".equals(nacType)
        || "webservice".equals(nacType)) {
      nacAvailable = true;
    }
    // check MTA
    else if (serverConfig.getNacMtaConfigured()) {
      nacAvailable = true;
    }

    return nacAvailable;
  }

  /**
   * Checks if the Self Service Wizard is available for the given customer.
   *
   * @param customer    The customer configuration to check the SSW for
   * @return {@code true} if the Self Service Wizard is available, {@code false} otherwise.
   */
  public static boolean isSsw(final Customer customer) {
    return customer.getAdvancedLicense();
  }

  /**
   * Returns the first matching SSPProvisioningConfig object
   * for the given Collection of names or - if no SSPProvisioningConfig
   * object matches - the default SSPProvisioningConfig.
   *
   * @param groups
   *            A Collection of group names, prefereably the groups the
   *            authenticated user is part of
   * @return the first matching SSPProvisioningConfig
   * @throws ParseException
   *             if particularly the ssp provisioning configs could not be
   *             read.
   */
  public static SSPProvisioningConfig getSSPProvisioningConfigForGroups(
      final Collection<String> groups, final Customer customer) throws ParseException {
    // Null or empty groups are only logged; the search still runs and can then return only the
    // priority 0 config.
    if (groups == null || groups.isEmpty()) {
      logger.warn("lookup of matching ssp provisioning config impossible because ldap user has no "
          + "groups, default config will be used");
    }

    SSPProvisioningConfig matchingConfig = null;
    SSPProvisioningConfig defaultConfig = null;

    final List<SSPProvisioningConfig> configs = getSSPProvisioningConfig(customer);
    Collections.reverse(configs);
    // The list comes back sorted and is reversed here, so the config that sorts last is tried
    // first and the first group match ends the search. The priority 0 config is never matched
    // against groups; it is only kept as the fallback.
    for (final SSPProvisioningConfig config : configs) {
      if (config.getPriority() == 0) {
        defaultConfig = config;
      } else if (groups != null) {
        for (final String group : groups) {
          // Check for wildcards
          String configGroupName = config.getGroupName().toLowerCase();
          boolean wildcardFound = false;

          // Leading and trailing '*' turn the rule into a case-insensitive substring match;
          // without them the whole name must match, ignoring case. Example: "*sales*" becomes
          // "sales" and matches "EU-Sales-Team", while "sales" matches only "Sales" in any case. A
          // name made only of asterisks strips to "" and then matches every group.
          while (configGroupName.startsWith("*")) {
            configGroupName = configGroupName.substring(1);
            wildcardFound = true;
          }
          while (configGroupName.endsWith("*")) {
            configGroupName = configGroupName.substring(0, configGroupName.length() - 1);
            wildcardFound = true;
          }

          if ((wildcardFound && group.toLowerCase().contains(configGroupName))
              || (!wildcardFound && group.equalsIgnoreCase(configGroupName))) {
            matchingConfig = config;
            break;
          }
        }
        if (matchingConfig != null) {
          break;
        }
      }
    }

    // getSSPProvisioningConfig always yields a priority 0 entry, so this fallback is set whenever
    // that call returns normally.
    if (matchingConfig == null) {
      matchingConfig = defaultConfig;
    }

    return matchingConfig;
  }

  /**
   * Returns all SSPProvisioningConfig objects found in the customer
   * configuration.
   *
   * @return the parsed SSPProvisioningConfig objects.
   * @throws ParseException
   *             if particularly the ssp provisioning configs could not be
   *             read.
   */
  public static List<SSPProvisioningConfig> getSSPProvisioningConfig(final Customer customer)
      throws ParseException {
    final List<SSPProvisioningConfig> sspProvisioningConfigs = new ArrayList<>();

    int priority = 0;
    String testPropertyValue = null;

    // Slots are read as "ssp.00", "ssp.01" and so on ("%02d" pads to two digits; priority 100
    // gives "ssp.100"). A slot exists only if its ".android.enabled" key is set, and the scan
    // stops at the first missing slot. A gap therefore hides every later slot, and a missing
    // "ssp.00" hides all of them.
    do {
      final String keyPrefix = "ssp." + String.format("%02d", priority);
      testPropertyValue = getPropertyValueOrDefault(customer, keyPrefix + ".android.enabled", null);

      if (testPropertyValue != null) {

        final SSPProvisioningConfig config = new SSPProvisioningConfig();
        config.setPriority(priority);

        // Slot 0 is always the catch-all default; any stored groupname or displayname for it is
        // ignored.
        if (priority == 0) {
          config.setGroupName("*");
          config.setDisplayName("Default");
        } else {
          config.setGroupName(getPropertyValueOrDefault(customer, keyPrefix + ".groupname", ""));
          config.setDisplayName(getPropertyValueOrDefault(customer, keyPrefix + ".displayname",
              ""));
        }

        // A non-numeric id in any slot aborts the whole read with ParseException instead of
        // skipping that slot.
        try {

          // Android
          String tmp = getPropertyValueOrDefault(customer, keyPrefix + ".android.enabled", "");
          config.setAndroidEnabled(BooleanParser.isValueTrue(tmp));

          // -1 marks an id that is not set. setSSPProvisioningConfig writes it back as "-1", so it
          // round-trips.
          tmp = getPropertyValueOrDefault(customer, keyPrefix + ".android.taskbundleid.corporate",
              null);
          if (tmp != null) {
            config.setAndroidTaskBundleIdCorporate(Long.parseLong(tmp));
          } else {
            config.setAndroidTaskBundleIdCorporate(-1L);
          }
          tmp = getPropertyValueOrDefault(customer, keyPrefix + ".android.taskbundleid.personal",
              null);
          if (tmp != null) {
            config.setAndroidTaskBundleIdPersonal(Long.parseLong(tmp));
          } else {
            config.setAndroidTaskBundleIdPersonal(-1L);
          }
          tmp = getPropertyValueOrDefault(customer, keyPrefix + ".android.devicegroupid", null);
          long androidDeviceGroupID = -1;
          if (tmp != null) {
            androidDeviceGroupID = Long.parseLong(tmp);
          }
          config.setAndroidDeviceGroupId(androidDeviceGroupID);

          // iOS
          tmp = getPropertyValueOrDefault(customer, keyPrefix + ".ios.enabled", "");
          config.setIosEnabled(BooleanParser.isValueTrue(tmp));

          tmp = getPropertyValueOrDefault(customer, keyPrefix + ".ios.taskbundleid.corporate",
              null);
          if (tmp != null) {
            config.setIosTaskBundleIdCorporate(Long.parseLong(tmp));
          } else {
            config.setIosTaskBundleIdCorporate(-1L);
          }
          tmp = getPropertyValueOrDefault(customer, keyPrefix + ".ios.taskbundleid.personal", null);
          if (tmp != null) {
            config.setIosTaskBundleIdPersonal(Long.parseLong(tmp));
          } else {
            config.setIosTaskBundleIdPersonal(-1L);
          }
          tmp = getPropertyValueOrDefault(customer, keyPrefix + ".ios.devicegroupid", null);
          long iOSDeviceGroupID = -1;
          if (tmp != null) {
            iOSDeviceGroupID = Long.parseLong(tmp);
          }
          config.setIosDeviceGroupId(iOSDeviceGroupID);

          // Windows Mobile
          tmp = getPropertyValueOrDefault(customer, keyPrefix + ".winphone.enabled", "");
          config.setWinPhoneEnabled(BooleanParser.isValueTrue(tmp));

          tmp = getPropertyValueOrDefault(customer, keyPrefix + ".winphone.profileid.corporate",
              null);
          if (tmp != null) {
            config.setWinPhoneProfileIdCorporate(Long.parseLong(tmp));
          } else {
            config.setWinPhoneProfileIdCorporate(-1L);
          }
          tmp = getPropertyValueOrDefault(customer, keyPrefix + ".winphone.profileid.personal",
              null);
          if (tmp != null) {
            config.setWinPhoneProfileIdPersonal(Long.parseLong(tmp));
          } else {
            config.setWinPhoneProfileIdPersonal(-1L);
          }
          tmp = getPropertyValueOrDefault(customer, keyPrefix + ".winphone.devicegroupid", null);
          long winPhoneDeviceGroupID = -1;
          if (tmp != null) {
            winPhoneDeviceGroupID = Long.parseLong(tmp);
          }
          config.setWinPhoneDeviceGroupId(winPhoneDeviceGroupID);

          // Windows Desktop
          tmp = getPropertyValueOrDefault(customer, keyPrefix + ".windesktop.enabled", "");
          config.setWinDesktopEnabled(BooleanParser.isValueTrue(tmp));

          tmp = getPropertyValueOrDefault(customer, keyPrefix + ".windesktop.profileid.corporate",
              null);
          if (tmp != null) {
            config.setWinDesktopProfileIdCorporate(Long.parseLong(tmp));
          } else {
            config.setWinDesktopProfileIdCorporate(-1L);
          }
          tmp = getPropertyValueOrDefault(customer, keyPrefix + ".windesktop.profileid.personal",
              null);
          if (tmp != null) {
            config.setWinDesktopProfileIdPersonal(Long.parseLong(tmp));
          } else {
            config.setWinDesktopProfileIdPersonal(-1L);
          }
          tmp = getPropertyValueOrDefault(customer, keyPrefix + ".windesktop.devicegroupid", null);
          long winDesktopDeviceGroupID = -1;
          if (tmp != null) {
            winDesktopDeviceGroupID = Long.parseLong(tmp);
          }
          config.setWinDesktopDeviceGroupId(winDesktopDeviceGroupID);

          // Agreement text
          tmp = getPropertyValueOrDefault(customer, keyPrefix + ".agreementtext.enabled", "");
          config.setEnableAgreement(BooleanParser.isValueTrue(tmp));

          // Post Install message
          tmp = getPropertyValueOrDefault(customer, keyPrefix + ".postinstallmessage.enabled", "");
          config.setEnablePostInstallText(BooleanParser.isValueTrue(tmp));

          // add missing device group names
          for (final DeviceGroup group : customer.getDeviceGroups()) {
            // Fills in names for the configured device group ids. An id with no matching group,
            // including -1, leaves that name unset. Setting the id again only repeats the value
            // already held.
            if (group.getDeviceGroupId() == androidDeviceGroupID) {
              config.setAndroidDeviceGroupId(group.getDeviceGroupId());
              config.setAndroidDeviceGroupName(group.getName());
            }
            if (group.getDeviceGroupId() == iOSDeviceGroupID) {
              config.setIosDeviceGroupId(group.getDeviceGroupId());
              config.setIosDeviceGroupName(group.getName());
            }
            if (group.getDeviceGroupId() == winPhoneDeviceGroupID) {
              config.setWinPhoneDeviceGroupId(group.getDeviceGroupId());
              config.setWinPhoneDeviceGroupName(group.getName());
            }
            if (group.getDeviceGroupId() == winDesktopDeviceGroupID) {
              config.setWinDesktopDeviceGroupId(group.getDeviceGroupId());
              config.setWinDesktopDeviceGroupName(group.getName());
            }
          }

          sspProvisioningConfigs.add(config);
        } catch (NumberFormatException e) {
          throw new ParseException("could not parse customer properties:", e);
        }
      }

      priority++;
    } while (testPropertyValue != null);

    if (sspProvisioningConfigs.isEmpty()) {
      // no ssp provisioning config available, create default config
      final DeviceGroup defaultGroup = customer.getDeviceGroups().get(0);

      // Fallback when no slot is stored: a disabled default at priority 0 whose device groups all
      // point at the customer's first device group, so the customer needs at least one device
      // group here. This config is not written back to the customer.
      final SSPProvisioningConfig config = new SSPProvisioningConfig();
      config.setGroupName("*");
      config.setDisplayName("Default");
      config.setPriority(0);

      config.setAndroidDeviceGroupId(defaultGroup.getDeviceGroupId());
      config.setAndroidDeviceGroupName(defaultGroup.getName());
      config.setAndroidEnabled(false);
      config.setAndroidTaskBundleIdCorporate(-1L);
      config.setAndroidTaskBundleIdPersonal(-1L);

      config.setIosDeviceGroupId(defaultGroup.getDeviceGroupId());
      config.setIosDeviceGroupName(defaultGroup.getName());
      config.setIosEnabled(false);
      config.setIosTaskBundleIdCorporate(-1L);
      config.setIosTaskBundleIdPersonal(-1L);

      config.setWinPhoneDeviceGroupId(defaultGroup.getDeviceGroupId());
      config.setWinPhoneDeviceGroupName(defaultGroup.getName());
      config.setWinPhoneEnabled(false);
      config.setWinPhoneProfileIdCorporate(-1L);
      config.setWinPhoneProfileIdPersonal(-1L);

      config.setWinDesktopDeviceGroupId(defaultGroup.getDeviceGroupId());
      config.setWinDesktopDeviceGroupName(defaultGroup.getName());
      config.setWinDesktopEnabled(false);
      config.setWinDesktopProfileIdCorporate(-1L);
      config.setWinDesktopProfileIdPersonal(-1L);

      config.setEnableAgreement(false);
      config.setEnablePostInstallText(false);

      sspProvisioningConfigs.add(config);
    }
    // The order comes from SSPProvisioningConfig's natural ordering, which
    // getSSPProvisioningConfigForGroups relies on.
    Collections.sort(sspProvisioningConfigs);

    return sspProvisioningConfigs;
  }

  /**
   * Writes the given list of SSPProvisioningConfigs to the customer
   * configuration and removes stale configs with a higher priority.
   *
   * @param sspProvisioningConfigs
   *            the list of config objects to be written to the customer
   *            config
   */
  public static void setSSPProvisioningConfig(final Customer customer,
      final List<SSPProvisioningConfig> sspProvisioningConfigs) {
    // Starting at 0 means an empty list leaves slot "ssp.00" untouched and only clears slots from
    // "ssp.01" on.
    int highestPriority = 0;
    // Sorts the caller's list in place.
    Collections.sort(sspProvisioningConfigs);
    for (final SSPProvisioningConfig config : sspProvisioningConfigs) {
      if (highestPriority < config.getPriority()) {
        highestPriority = config.getPriority();
      }
      final String keyPrefix = "ssp." + String.format("%02d", config.getPriority());

      // Slot 0's group and display names are written too, but reading ignores them.
      customer.setProperty(keyPrefix + ".groupname", config.getGroupName());
      customer.setProperty(keyPrefix + ".displayname", config.getDisplayName());

      customer.setProperty(keyPrefix + ".android.enabled",
          BooleanParser.parseStringNumber(config.isAndroidEnabled()));
      customer.setProperty(keyPrefix + ".android.taskbundleid.corporate",
          String.valueOf(config.getAndroidTaskBundleIdCorporate()));
      customer.setProperty(keyPrefix + ".android.taskbundleid.personal",
          String.valueOf(config.getAndroidTaskBundleIdPersonal()));
      customer.setProperty(keyPrefix + ".android.devicegroupid",
          String.valueOf(config.getAndroidDeviceGroupId()));

      customer.setProperty(keyPrefix + ".ios.enabled",
          BooleanParser.parseStringNumber(config.isIosEnabled()));
      customer.setProperty(keyPrefix + ".ios.taskbundleid.corporate",
          String.valueOf(config.getIosTaskBundleIdCorporate()));
      customer.setProperty(keyPrefix + ".ios.taskbundleid.personal",
          String.valueOf(config.getIosTaskBundleIdPersonal()));
      customer.setProperty(keyPrefix + ".ios.devicegroupid",
          String.valueOf(config.getIosDeviceGroupId()));

      customer.setProperty(keyPrefix + ".winphone.enabled",
          BooleanParser.parseStringNumber(config.isWinPhoneEnabled()));
      customer.setProperty(keyPrefix + ".winphone.profileid.corporate",
          String.valueOf(config.getWinPhoneProfileIdCorporate()));
      customer.setProperty(keyPrefix + ".winphone.profileid.personal",
          String.valueOf(config.getWinPhoneProfileIdPersonal()));
      customer.setProperty(keyPrefix + ".winphone.devicegroupid",
          String.valueOf(config.getWinPhoneDeviceGroupId()));

      customer.setProperty(keyPrefix + ".windesktop.enabled",
          BooleanParser.parseStringNumber(config.isWinDesktopEnabled()));
      customer.setProperty(keyPrefix + ".windesktop.profileid.corporate",
          String.valueOf(config.getWinDesktopProfileIdCorporate()));
      customer.setProperty(keyPrefix + ".windesktop.profileid.personal",
          String.valueOf(config.getWinDesktopProfileIdPersonal()));
      customer.setProperty(keyPrefix + ".windesktop.devicegroupid",
          String.valueOf(config.getWinDesktopDeviceGroupId()));

      customer.setProperty(keyPrefix + ".agreementtext.enabled",
          BooleanParser.parseStringNumber(config.isEnableAgreement()));
      customer.setProperty(keyPrefix + ".postinstallmessage.enabled",
          BooleanParser.parseStringNumber(config.isEnablePostInstallText()));

    }

    // Clears stale slots above the highest one just written, up to the first slot without
    // ".android.enabled". Example: stored slots 00 to 04 and a new list with 00 to 02 delete 03
    // and 04, and the scan stops at 05. Priorities should run from 0 without gaps, because
    // getSSPProvisioningConfig stops reading at the first missing slot.
    highestPriority++;

    String testPropValue = null;

    do {
      final String keyPrefix = "ssp." + String.format("%02d", highestPriority);

      testPropValue = customer.getPropertyValue(keyPrefix + ".android.enabled");

      if (testPropValue != null) {

        customer.deleteProperty(keyPrefix + ".groupname");
        customer.deleteProperty(keyPrefix + ".displayname");

        customer.deleteProperty(keyPrefix + ".android.enabled");
        customer.deleteProperty(keyPrefix + ".android.taskbundleid.corporate");
        customer.deleteProperty(keyPrefix + ".android.taskbundleid.personal");
        customer.deleteProperty(keyPrefix + ".android.devicegroupid");

        customer.deleteProperty(keyPrefix + ".ios.enabled");
        customer.deleteProperty(keyPrefix + ".ios.taskbundleid.corporate");
        customer.deleteProperty(keyPrefix + ".ios.taskbundleid.personal");
        customer.deleteProperty(keyPrefix + ".ios.devicegroupid");

        customer.deleteProperty(keyPrefix + ".winphone.enabled");
        customer.deleteProperty(keyPrefix + ".winphone.profileid.corporate");
        customer.deleteProperty(keyPrefix + ".winphone.profileid.personal");
        customer.deleteProperty(keyPrefix + ".winphone.devicegroupid");

        customer.deleteProperty(keyPrefix + ".windesktop.enabled");
        customer.deleteProperty(keyPrefix + ".windesktop.profileid.corporate");
        customer.deleteProperty(keyPrefix + ".windesktop.profileid.personal");
        customer.deleteProperty(keyPrefix + ".windesktop.devicegroupid");

        customer.deleteProperty(keyPrefix + ".agreementtext.enabled");
        customer.deleteProperty(keyPrefix + ".postinstallmessage.enabled");

      }

      highestPriority++;
    } while (testPropValue != null);
  }

  /**
   * Checks if Android platform support is globally enabled for a given customer
   * 
   * @param customer
   *          Customer which should be checked
   * @return true if enabled, false in error case
   */
  public static boolean isPlatformAndroidActive(final Customer customer) {

    return BooleanParser.isValueTrue(
        customer.getPropertyValue("PLATFORM_ANDROID_ENABLED"));
  }

  /**
   * Checks if IOS platform support is globally enabled for a given customer
   * 
   * @param customer
   *          Customer which should be checked
   * @return true if enabled, false in error case
   */
  public static boolean isPlatformIosActive(final Customer customer) {
    return BooleanParser.isValueTrue(
        customer.getPropertyValue("PLATFORM_IOS_ENABLED"));
  }

  /**
   * Checks if Windows Phone platform support is globally enabled for a given customer
   * 
   * @param customer
   *          Customer which should be checked
   * @return true if enabled, false in error case
   */
  public static boolean isPlatformWindowsPhoneActive(final Customer customer) {
    return BooleanParser.isValueTrue(
        customer.getPropertyValue("PLATFORM_WINDOWSPHONE_ENABLED"));
  }

  /**
   * Checks if Windows Desktop platform support is globally enabled for a given customer
   * 
   * @param customer
   *          Customer which should be checked
   * @return true if enabled, false in error case
   */
  public static boolean isPlatformWindowsDesktopActive(final Customer customer) {
    return BooleanParser.isValueTrue(
        customer.getPropertyValue("PLATFORM_WINDOWSDESKTOP_ENABLED"));
  }

  /**
   * Whether SMC is available to the customer: in the cloud only with the customer's mobile
   * feature, elsewhere always.
   */
  public static boolean isSmcAvailable(final Customer customer, final boolean isSmcInCloud) {
    if (isSmcInCloud) {
      return BooleanParser.isValueTrue(customer.getPropertyValue("cloud.feature.f_mob"));
    }
    return true;
  }

  /**
   * Returns which user management mode is set.
   * 
   * @param customer
   *          Customer which should be checked
   * @return The configured user management mode, or "none" if it is not set.
   */
  public static String getUserManagementMode(final Customer customer) {
    // Both null and empty map to "none".
    if (customer.getPropertyValue(
        "general.usermanagement.mode") == null
        || customer
            .getPropertyValue("general.usermanagement.mode")
                .isEmpty()) {
      return "none";
    } else {
      return customer.getPropertyValue(
          "general.usermanagement.mode");
    }
  }

  /**
   * Checks if an APNS certificate is configured for the given customer.
   * 
   * @param customer
   *          The customer that's configuration should be checked.
   * @return {@code true} if an APNS certificate exists, {@code false} if not.
   */
  public static boolean isApnsCertificateInstalled(final Customer customer) {
    boolean installed = false;
    // Only checks that the keystore property is non-empty; the keystore is not opened here.
    if (customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE") != null
        && !customer.
        getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE").
        isEmpty()) {
      installed = true;
    }
    return installed;
  }

  /**
   * Creates a full PKI (root CA and registration authority - RA) for a given
   * customer. If PKI already exists nothing is done.
   *
   * !! Use carefully - If called, properties are added to customer data. This
   * has to be persisted by the caller !!
   * 
   * @param customer
   *          The customer to create or check for PKI
   * @return true if a new PKI was created and properties added. false if a PKI
   *         already existed.
   * @throws CertificateException
   *           if there is an error creating the pki.
   */
  public static boolean createPkiIfNecessary(
      final Customer customer,
      final MdmSystemConfiguration config)
  throws CertificateException {

    boolean created = false;

    // check for existing registration authority
    final String check = customer.getPropertyValue(
        "X509_RA_PKCS12");

    // Only the RA keystore is checked. If it is missing, both CA and RA are generated again and
    // any stored X509_CA_PKCS12 is replaced, together with entries added to it later such as
    // "smc_sgn" or "smc_apple_dep".
    if (check == null || check.isEmpty()) {

      // create new PKI

      logger.info("creating new PKI for " + customer);

      final byte[] key = config.generateCustomerSpecificKey(customer
          .getCustomerId());
      // The keystore password is the Base64 text of the customer-specific key.
      // loadCustomerCAKeystore derives it the same way, so the keystores open only with the key
      // generated for the same customer id.
      final char[] keyStorePwd = Base64.encodeBase64String(key).toCharArray();

      try {

        // create root certificate
        final String customerUrl = config.getCustomerizedServerUrl(customer
            .getPropertyValue("core.ServerFqdn"));

        // Issuer and subject DN are identical, as for a root certificate.
        final String issuerDn = "CN=" + customerUrl
            + ", OU=Example MDM CA, O=Example Corp.";
        String subjectDn = "CN=" + customerUrl
            + ", OU=Example MDM CA, O=Example Corp.";

        final KeyStore caKeyStore = CertTools
            .createCertificationAuthority(
                issuerDn,
                subjectDn,
                config.getCorePkiCACertValidityDays(),
                keyStorePwd);

        // store the root CA in customer props
        ByteArrayOutputStream keyStoreOut = new ByteArrayOutputStream();
        caKeyStore.store(keyStoreOut, keyStorePwd);

        // X509_CA_PKCS12 is set before the RA is made. If RA creation then fails, the CA stays set
        // on the customer, X509_RA_PKCS12 stays unset, and the next call generates both again.
        customer
            .setProperty("X509_CA_PKCS12", Base64
                .encodeBase64String(keyStoreOut.toByteArray()));

        // create registration authority which issues device certificates
        // create new subject dn for reg. auth.
        subjectDn = "CN=" + customerUrl
            + ", OU=Example MDM RA, O=Example Corp.";

        // The RA is created from the CA keystore made just above, so the CA must be created first.
        final KeyStore raKeyStore = CertTools
            .createRegistrationAuthority(
                subjectDn,
                config.getCorePkiRACertValidityDays(),
                caKeyStore,
                keyStorePwd);

        // store the registration auth. in customer props
        keyStoreOut = new ByteArrayOutputStream();
        raKeyStore.store(keyStoreOut, keyStorePwd);

        customer.setProperty("X509_RA_PKCS12", Base64
            .encodeBase64String(keyStoreOut.toByteArray()));

        created = true;

      } catch (Exception e) {
        // Any failure, checked or unchecked, surfaces as CertificateException.
        throw new CertificateException("could not create customer pki", e);
      } finally {

        // Key and password are wiped whether or not creation succeeded.
        if (key != null) {
          Arrays.fill(key, (byte) 0);
        }
        if (keyStorePwd != null) {
          Arrays.fill(keyStorePwd, (char) 0);
        }
      }

    }

    return created;

  }

  /**
   * Loads the customer ca key store.
   * 
   * @param customer
   *          The customer config to read the customer key store from.
   * @param decryptionKey
   *          The key used to decrypt the customer specific password.
   * @return The decrypted customer ca key store or {@code null}, if no customer
   *         key store was found in the customer configuration.
   * @throws GeneralSecurityException
   *           If the decryption fails.
   */
  public static KeyStore loadCustomerCAKeystore(
      final Customer customer,
      final byte[] decryptionKey)
  throws GeneralSecurityException {

    final String customerCaKeyStoreB64 = customer
        .getPropertyValue("X509_CA_PKCS12");

    // A missing or empty X509_CA_PKCS12 gives null, not an exception.
    if (customerCaKeyStoreB64 != null && !customerCaKeyStoreB64.isEmpty()) {

      KeyStore caKeyStore = null;
      char[] keyStorePwd = null;

      // load CA keystore with sgn cert
      keyStorePwd = Base64.encodeBase64String(decryptionKey).toCharArray();
      try {
        caKeyStore = KeyStore.getInstance("PKCS12");
        caKeyStore.load(new ByteArrayInputStream(Base64
            .decodeBase64(customerCaKeyStoreB64)), keyStorePwd);
      } catch (IOException e) {
        throw new GeneralSecurityException(e);
      } finally {
        if (keyStorePwd != null) {
          Arrays.fill(keyStorePwd, 'x');
        }
      }
      return caKeyStore;
    } else {
      return null;
    }

  }

  /**
   * Creates customer-specific SGN certificate and stores it in "X509_CA_PKCS12".
   * 
   * ALIAS must not be changed, it's fix: "smc_sgn"
   * 
   * !! Use carefully - If certificate already exists in store nothing is done.
   * If called, properties are added to customer data. This has to be persisted
   * by the caller !!
   * 
   * @param customer
   *            the customer that should own the certificate.
   * @return true if a new SGN certificate was created and properties added.
   *         false if the certificate already existed.
   * @throws GeneralSecurityException
   *            if the certificate could not be created.
   */
  public static boolean createSGNCertificateIfNecessary(
      final Customer customer,
      final MdmSystemConfiguration config)
  throws GeneralSecurityException {

    boolean created = false;
    byte[] customerKey = null;
    char[] keyStorePwd = null;

    ByteArrayOutputStream keyStoreOut = null;

    // createPkiIfNecessary runs first so that X509_CA_PKCS12 is normally present. If the PKI is
    // created here, those properties are also left on the customer for the caller to persist.
    try {

      // ensure the keystore exists with root certificate etc.
      createPkiIfNecessary(customer, config);

      // get customer key
      customerKey = config.generateCustomerSpecificKey(customer
          .getCustomerId());
      KeyStore caKeystore = loadCustomerCAKeystore(customer, customerKey);

      // create certificate for sgn connection

      // ALIAS must not be changed, it's fix: "smc_sgn"
      if (!caKeystore.containsAlias("smc_sgn")) {
        keyStorePwd = Base64.encodeBase64String(customerKey)
            .toCharArray();

        // The CN joins the customer id and the insert time in milliseconds, e.g. id 42 and
        // 1700000000000 give "CN=42-1700000000000". Issuer and subject are the same.
        final String cn = "CN=" + customer.getCustomerId() + "-"
            + customer.getInsertDate().getTime();
        final String issuerDn = cn + ", OU=SMC SGN, O="
            + customer.getName();
        final String subjectDn = cn + ", OU=SMC SGN, O="
            + customer.getName();

        // The new entry is added to the CA keystore, which is then stored back whole into
        // X509_CA_PKCS12. getCustomerSGNCertificate reads the same alias.
        caKeystore = CertTools
            .createNewKeyPair(
                caKeystore,
                "smc_sgn",
                issuerDn,
                subjectDn,
                config.getCorePkiCACertValidityDays(),
                keyStorePwd);

        // store CA keystore
        keyStoreOut = new ByteArrayOutputStream();
        caKeystore.store(keyStoreOut, keyStorePwd);

        customer
            .setProperty("X509_CA_PKCS12", Base64
                .encodeBase64String(keyStoreOut.toByteArray()));

        created = true;

      }

    } catch (Exception e) {
      // All failures, including those from createPkiIfNecessary, are wrapped in
      // GeneralSecurityException.
      throw new GeneralSecurityException("could not create sgn certificate", e);
    } finally {
      // clear pwd and key
      if (customerKey != null) {
        // The customer key is generated inside this method, so it is wiped here;
        // loadCustomerCAKeystore leaves it untouched.
        Arrays.fill(customerKey, (byte) 0);
      }
      if (keyStorePwd != null) {
        Arrays.fill(keyStorePwd, 'x');
      }

      IOUtils.closeQuietly(keyStoreOut);
    }

    return created;

  }

  /**
   * Gets the customer SGN certificate from "X509_CA_PKCS12"
   * 
   * @param customer
   *          that the certificate belongs to.
   * @param customerKey
   *          that was used to encrypt the certificate
   * @return {@link X509Certificate} or {@code null} if the certificate or the
   *         key store does not exist.
   * @throws GeneralSecurityException
   *           if there is a problem with the certs or key or keystore
   */
  public static X509Certificate getCustomerSGNCertificate(
      final Customer customer,
      final byte[] customerKey)
  throws GeneralSecurityException {

    final KeyStore caKeyStore = CustomerUtils.loadCustomerCAKeystore(
        customer,
        customerKey);

    if (null == caKeyStore) {
      return null;
    } else {
      // getCertificate returns null when the alias is absent, so a keystore without "smc_sgn" also
      // yields null.
      return (X509Certificate) caKeyStore.getCertificate("smc_sgn");
    }
  }

  /**
   * Creates customer-specific APPLE DEP certificate and stores it in
   * "X509_CA_PKCS12".
   * 
   * ALIAS must not be changed, it's fix: "smc_apple_dep"
   * 
   * !! Use carefully - If certificate already exists in store nothing is done.
   * If called, properties are added to customer data. This has to be persisted
   * by the caller !!
   * 
   * @param customer
   *            the customer that should own the certificate.
   * 
   * @return {@code true} if a new DEP certificate was created and properties
   *         added. {@code false} if the certificate already existed.
   * @throws GeneralSecurityException
   *            if the certificate could not be created.
   */
  public static boolean createAppleDEPCertificateIfNecessary(
      final Customer customer,
      final MdmSystemConfiguration config)
  throws GeneralSecurityException {

    // Same steps as createSGNCertificateIfNecessary, with alias "smc_apple_dep" and OU "SMC APPLE
    // DEP". getCustomerAppleDEPCertificate reads this alias.
    boolean created = false;
    byte[] customerKey = null;
    char[] keyStorePwd = null;
    ByteArrayOutputStream keyStoreOut = null;

    try {

      // ensure the keystore exists with root certificate etc.
      createPkiIfNecessary(customer, config);

      // get customer key
      customerKey = config.generateCustomerSpecificKey(customer
          .getCustomerId());
      KeyStore caKeystore = loadCustomerCAKeystore(customer, customerKey);

      // create certificate for dep backend

      // ALIAS must not be changed, it's fix: "smc_apple_dep"
      if (!caKeystore.containsAlias("smc_apple_dep")) {
        keyStorePwd = Base64.encodeBase64String(customerKey)
            .toCharArray();

        final String cn = "CN=" + customer.getCustomerId() + "-"
            + customer.getInsertDate().getTime();
        final String issuerDn = cn + ", OU=SMC APPLE DEP, O="
            + customer.getName();
        final String subjectDn = cn + ", OU=SMC APPLE DEP, O="
            + customer.getName();

        caKeystore = CertTools
            .createNewKeyPair(
                caKeystore,
                "smc_apple_dep",
                issuerDn,
                subjectDn,
                config.getCorePkiCACertValidityDays(),
                keyStorePwd);

        // store CA keystore
        keyStoreOut = new ByteArrayOutputStream();
        caKeystore.store(keyStoreOut, keyStorePwd);

        customer
            .setProperty("X509_CA_PKCS12", Base64
                .encodeBase64String(keyStoreOut.toByteArray()));

        created = true;

      }
    } catch (Exception e) {
      throw new GeneralSecurityException(
          "could not create apple DEP certificate",
          e);
    } finally {
      // clear pwd and key
      if (customerKey != null) {
        Arrays.fill(customerKey, (byte) 0);
      }
      if (keyStorePwd != null) {
        Arrays.fill(keyStorePwd, 'x');
      }
      IOUtils.closeQuietly(keyStoreOut);
    }

    return created;

  }

  /**
   * Gets the customer Apple DEP certificate from "X509_CA_PKCS12".
   * 
   * @param customer
   *          that the certificate belongs to.
   * @param customerKey
   *          that was used to encrypt the certificate.
   * @return the {@link X509Certificate} or {@code null} if customer
   *         has no DEP cert.
   * @throws GeneralSecurityException
   *           if there is a problem with the certs or key or keystore
   */
  public static X509Certificate getCustomerAppleDEPCertificate(
      final Customer customer,
      final byte[] customerKey)
  throws GeneralSecurityException {

    final KeyStore caKeyStore = CustomerUtils.loadCustomerCAKeystore(
        customer,
        customerKey);
    if (null == caKeyStore) {
      return null;
    } else {
      // A keystore without "smc_apple_dep" also yields null.
      return (X509Certificate) caKeyStore.getCertificate("smc_apple_dep");
    }
  }

  /**
   * Gets the customer CA certificate from "X509_CA_PKCS12"
   * 
   * @param customer
   *          that the certificate belongs to.
   * @param customerKey
   *          that was used to encrypt the certificate.
   * @return the {@link X509Certificate} or {@code null} if a customer cert is
   *         not yet available.
   * @throws GeneralSecurityException
   *           if there is a problem with the certs or key or keystore.
   */
  public static X509Certificate getCustomerCaCertificate(
      final Customer customer,
      final byte[] customerKey)
  throws GeneralSecurityException {

    KeyStore caKeyStore = null;

    caKeyStore = CustomerUtils.loadCustomerCAKeystore(customer, customerKey);

    if (null == caKeyStore) {
      return null;
    } else {

      // Nothing in this class writes "smc_ca"; if that alias is absent, null is returned.
      return (X509Certificate) caKeyStore.getCertificate("smc_ca");
    }
  }

  /**
   * Checks whether Samsung Knox license for this customer is available
   * 
   * @param customer
   *          Customer to be checked
   * @return true/false if available
   */
  public static boolean isKnoxLicenseAvailable(final Customer customer) {
    final String knoxMode = customer
        .getPropertyValue("samsung.knox.licenseKey");

    // Only the presence of a non-empty key is checked.
    return knoxMode != null && !knoxMode.isEmpty();

  }

  /**
   * Get status of activation lock by-pass for iOS
   * 
   * @param customer
   *          of the system that is to be configured
   * @return <code>true</code> if activation lock by-pass is enabled.
   */
  public static boolean isActivationLockBypassActivated(
      final Customer customer) {
    return BooleanParser.isValueTrue(customer
        .getPropertyValue("native.ios.activationLockBypassEnabled"));
  }

  /**
   * Get Device Ownership Preselection in System Configuration for SSP Login
   * 
   * @return the preselected ownership, or NO_PRESELECT if none is set
   */
  public static SspPreselectedOwnership getSspDeviceOwnershipPreselect(
      final Customer customer) {
    final String tmpValue = customer
        .getPropertyValue("ssp.deviceOwnershipPreselect");
    if (tmpValue == null
        || tmpValue.isEmpty()) {
      return SspPreselectedOwnership.NO_PRESELECT;
    } else {
      // valueOf needs the exact enum constant name; other text throws IllegalArgumentException to
      // the caller.
      return SspPreselectedOwnership.valueOf(
          customer.getPropertyValue("ssp.deviceOwnershipPreselect"));
    }
  }

  /**
   * Read the sgn server configuration from the customer config.
   * 
   * @param customer The customer to get the config from.
   * @return the configuration of this SGN server.
   */
  public static SgnServerConfiguration readSgnServerConfiguration(Customer customer) {
    final String url = customer
        .getPropertyValue("sgn.serverUrl");

    // Returns null when sgn.serverUrl is missing or empty.
    if (url != null
        && !url.isEmpty()) {
      final SgnServerConfiguration config = new SgnServerConfiguration();

      config.setSgnServerUrl(url);
      return config;
    }

    return null;
  }

  /**
   * Checks if an DEP token exists for a given customer.
   * 
   * @param customer
   *          the customer to check
   * @return {@code true} if a DEP token fount, {@code false} if not.
   */
  public static boolean isDEPtokenExists(final Customer customer) {
    boolean exists = false;
    if (customer.getPropertyValue("apple.dep.serverToken") != null
        && !customer.getPropertyValue("apple.dep.serverToken").isEmpty()) {
      exists = true;
    }
    return exists;
  }

  /**
   * Checks if an DEP token of a given customer is expired.
   * 
   * @param customer
   *          the customer to check
   * @param serverConfig
   *          the mdm system config
   * @return {@code true} if a DEP token is expired, {@code false} if not.
   */
  public static boolean isDEPtokenExpired(final Customer customer,
      final MdmSystemConfiguration serverConfig) {
    String serverTokenString = "";
    final ObjectMapper mapper = new ObjectMapper();
    byte[] decryptionKey = null;

    try {
      // A missing or empty token counts as not expired.
      serverTokenString = customer.getPropertyValue("apple.dep.serverToken");
      if (serverTokenString == null
          || serverTokenString.isEmpty()) {
        return false;
      }
      // decrypt token
      decryptionKey = serverConfig.generateCustomerSpecificKey(customer.getCustomerId());
      // do decryption
      serverTokenString = new String(AES.decodeAndDecrypt(serverTokenString, decryptionKey,
          serverConfig.getAesInitVector()), "UTF-8");

      // The decrypted token is JSON mapped onto ServerToken. Its access token expiry must be text
      // that ZonedDateTime.parse accepts, including an offset or zone.
      final ServerToken serverToken = mapper.readValue(serverTokenString, ServerToken.class);

      // parse expiry date
      final Date appleDepServerExpiryDate = Date.from(ZonedDateTime.parse(
          serverToken.getAccessTokenExpiry()).toInstant());

      // create calendar instances to compare the dates without hours, minutes,
      // seconds and
      // milliseconds.

      final Calendar tmpSystemTime = Calendar.getInstance();
      tmpSystemTime.setTimeInMillis(System.currentTimeMillis());
      tmpSystemTime.set(Calendar.HOUR, 0);
      tmpSystemTime.set(Calendar.HOUR_OF_DAY, 0);
      tmpSystemTime.set(Calendar.MINUTE, 0);
      tmpSystemTime.set(Calendar.SECOND, 0);
      tmpSystemTime.set(Calendar.MILLISECOND, 0);

      final Calendar tmpDepTokenTime = Calendar.getInstance();
      tmpDepTokenTime.setTimeInMillis(appleDepServerExpiryDate.getTime());
      tmpDepTokenTime.set(Calendar.HOUR, 0);
      tmpDepTokenTime.set(Calendar.HOUR_OF_DAY, 0);
      tmpDepTokenTime.set(Calendar.MINUTE, 0);
      tmpDepTokenTime.set(Calendar.SECOND, 0);
      tmpDepTokenTime.set(Calendar.MILLISECOND, 0);

      // Compared as whole days: on the expiry date itself this returns false, and true from the
      // next calendar day in the JVM's default time zone.
      return tmpDepTokenTime.before(tmpSystemTime);
    } catch (Exception e) {
      // Any failure, such as a decryption or parse error, is logged and reported as not expired.
      logger.error(e);
      return false;
    } finally {
      if (decryptionKey != null) {
        // The derived key is wiped on every path once it has been generated.
        Arrays.fill(decryptionKey, (byte) 0);
        decryptionKey = null;
      }
      serverTokenString = null;
    }

  }
}
