package com.dalvavio.mobilecontrol.server.commons.customer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.ServerToken;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.VppSToken;
import com.dalvavio.mobilecontrol.server.customer.sgnconfig.SgnServerConfiguration;
import com.dalvavio.mobilecontrol.server.commons.customer.sspconfig.SSPProvisioningConfig;
import com.dalvavio.mobilecontrol.server.customer.sspconfig.SspPreselectedOwnership;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.events.EventType;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.commons.ldap.LdapServerConfig;
import com.dalvavio.mobilecontrol.server.ldap.LdapServerType;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.teamviewer.TeamViewerAccessTokenResponse;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.tools.IntegerParser;
import com.dalvavio.mobilecontrol.server.commons.tools.SecureRandomStringUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.CertTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jboss.logging.Logger;

/**
 * Commonly used class for Customer. This class contains static methods which
 * can be used by other classes.
 *
 */
public final class CustomerUtils {

    private static final Logger LOGGER = Logger
            .getLogger(CustomerUtils.class);

    /**
     * The class holds only static helpers and is not instantiated.
     */
    private CustomerUtils() {
    }

    /**
     * Only null is replaced. An empty or blank stored value is returned as is.
     */
    public static String getPropertyValueOrDefault(Customer customer, String propKey,
            String defaultValue) {
        String value = customer.getPropertyValue(propKey);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Reads the SCEP challenge password from the properties. If the password is
     * encrypted it will be decrypted.
     *
     * @param customer the customer object to retrieve the SCEP password from
     * @param aesKey   the AES key
     * @return challenge password or null if it could not be read or decrypted
     */
    public static String getSCEPPassword(Customer customer, byte[] aesKey) {
        String encryptedValue = customer.getPropertyValue("scep.challengePwd");
        // An absent value and a decryption failure both give null, so callers cannot tell them
        // apart.
        if (encryptedValue != null) {
            try {
                return new String(AES.decodeAndDecrypt(encryptedValue, aesKey), StandardCharsets.UTF_8);
            } catch (DecryptionException e) {
                LOGGER.error("could not decrypt SCEP Challengepassword password.",
                        e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Reads the Duo SCEP challenge password from the properties. If the password is
     * encrypted it will be decrypted.
     *
     * @param customer the customer object to retrieve the Duo SCEP password from
     * @param aesKey   the AES key
     * @return challenge password or null if it could not be read or decrypted
     */
    public static String getDuoSCEPPassword(Customer customer, byte[] aesKey) {
        String encryptedValue = customer.getPropertyValue("duo.scep.challengePwd");
        // As with the SCEP password, an absent value and a decryption failure both give null.
        if (encryptedValue != null) {
            try {
                return new String(AES.decodeAndDecrypt(encryptedValue, aesKey), StandardCharsets.UTF_8);
            } catch (DecryptionException e) {
                LOGGER.error("could not decrypt Duo SCEP Challengepassword password.",
                        e);
                return null;
            }
        } else {
            return null;
        }
    }

    public static Integer getPasswordPolicyMaxFailedLogins(Customer customer) {
        String tmp = customer.getPropertyValue("pwdpolicy.maxFailedLogins");
        // Blank text gives null; any other text is handed to IntegerParser.
        if (StringUtils.isBlank(tmp)) {
            return null;
        }
        return IntegerParser.parseInt(tmp);
    }

    public static Date getAppleVppSTokenUploadDate(Customer customer) {
        String asString = customer.getPropertyValue("apple.vpp.stoken.uploaddate");
        // The value is epoch milliseconds. Empty text gives null, and unparseable text gives null
        // with an error log.
        if (asString != null && asString.length() > 0) {
            try {
                long tmp = Long.parseLong(asString);
                return new Date(tmp);
            } catch (NumberFormatException e) {
                LOGGER.error("could not parse VPP uploaded sToken \"" + asString + "\"", e);
            }
        }
        return null;
    }

    public static void removeLdapServerConfig(Customer customer) {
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

    public static LdapServerConfig getLdapServerConfig(Customer customer, byte[] key) {
        LdapServerConfig ldapServerConfig = null;
        // The display name alone decides whether a config exists. Without it null is returned,
        // even if other ldap properties are set.
        String propertyValue = customer.getPropertyValue("ldap.DisplayName");
        if (propertyValue != null) {
            try {
                ldapServerConfig = new LdapServerConfig();
                ldapServerConfig.setDisplayName(propertyValue);

                // load various fields:
                ldapServerConfig.setPrimaryUrl(customer.getPropertyValue("ldap.Url.Primary"));
                ldapServerConfig.setBackupUrl(customer.getPropertyValue("ldap.Url.Backup"));
                ldapServerConfig.setLookupSearchBase(customer.getPropertyValue("ldap.Lookup.SearchBase"));
                ldapServerConfig.setLookupUser(customer.getPropertyValue("ldap.Lookup.User"));
                ldapServerConfig.setSspLoginGroup(customer.getPropertyValue("ldap.Ssp.LoginGroup"));
                ldapServerConfig.setAlternativeGUID(customer.getPropertyValue("ldap.AlternativeGuid"));
                ldapServerConfig.setAlternativeLoginField(customer.getPropertyValue("ldap.AlternativeLoginField"));

                // load and decrypt the password:
                String storedPassword = customer.getPropertyValue("ldap.Lookup.Password");
                if (storedPassword != null) {
                    try {
                        ldapServerConfig.setLookupPassword(new String(AES.decodeAndDecrypt(
                                storedPassword, key), StandardCharsets.UTF_8));
                    } catch (DecryptionException e) {
                        LOGGER.warn("could not decrypt ldap lookup password", e);
                    }
                }

                String tmp = customer.getPropertyValue("ldap.Type");
                if (StringUtils.isNotBlank(tmp)) {
                    // valueOf needs the exact constant name, and setLdapServerConfig stores
                    // getType().toString(), so the two must agree. Any other text throws
                    // IllegalArgumentException.
                    ldapServerConfig.setType(LdapServerType.valueOf(customer.getPropertyValue("ldap.Type")));
                } else {
                    ldapServerConfig.setType(LdapServerType.Unknown);
                }

                String fieldValue = customer.getPropertyValue("ldap.Field.EmailAddress");
                // Fields are only set when stored, so LdapServerConfig keeps its own values for
                // missing ones.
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
                // Any other failure, such as an unknown type name, is only logged. The partly
                // filled object is still returned, not null.
                LOGGER.warn("could not parse ldap server config", e);
            }
        }

        return ldapServerConfig;
    }

    public static void setLdapServerConfig(Customer customer,
            LdapServerConfig ldapServerConfig, byte[] key) throws EncryptionException {
        // A null config removes the same keys as removeLdapServerConfig.
        if (ldapServerConfig == null) {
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
            customer.setProperty("ldap.DisplayName",
                    ldapServerConfig.getDisplayName());
            customer.setProperty("ldap.Type", ldapServerConfig.getType()
                    .toString());
            customer.setProperty("ldap.Url.Primary",
                    ldapServerConfig.getPrimaryUrl());
            customer.setProperty("ldap.Url.Backup",
                    ldapServerConfig.getBackupUrl());
            customer.setProperty("ldap.Lookup.User",
                    ldapServerConfig.getLookupUser());
            // If encryption throws here, the properties above are already overwritten while the
            // old password remains stored.
            customer.setProperty(
                    "ldap.Lookup.Password",
                    AES.encryptAndEncode(com.dalvavio.mobilecontrol.server.commons.tools.StringUtils
                            .getBytesUtf8(ldapServerConfig.getLookupPassword()), key));
            customer.setProperty("ldap.Lookup.SearchBase",
                    ldapServerConfig.getLookupSearchBase());
            customer.setProperty("ldap.AlternativeGuid",
                    ldapServerConfig.getAlternativeGUID());
            customer.setProperty("ldap.AlternativeLoginField",
                    ldapServerConfig.getAlternativeLoginField());
            customer.setProperty("ldap.Ssp.LoginGroup",
                    ldapServerConfig.getSspLoginGroup());

            String propKey = "ldap.Field.EmailAddress";
            // A null field deletes any previously stored value.
            if (ldapServerConfig.getFieldEmailAddress() != null) {
                customer.setProperty(propKey,
                        ldapServerConfig.getFieldEmailAddress());
            } else {
                customer.deleteProperty(propKey);
            }

            propKey = "ldap.Field.Username";
            if (ldapServerConfig.getFieldUsername() != null) {
                customer.setProperty(propKey,
                        ldapServerConfig.getFieldUsername());
            } else {
                customer.deleteProperty(propKey);
            }

            propKey = "ldap.Field.Firstname";
            if (ldapServerConfig.getFieldFirstName() != null) {
                customer.setProperty(propKey,
                        ldapServerConfig.getFieldFirstName());
            } else {
                customer.deleteProperty(propKey);
            }

            propKey = "ldap.Field.Lastname";
            if (ldapServerConfig.getFieldLastName() != null) {
                customer.setProperty(propKey,
                        ldapServerConfig.getFieldLastName());
            } else {
                customer.deleteProperty(propKey);
            }
        }
    }

    /**
     * Returns true if an EAS proxy is configured, either by the EAS exchange URL of the system
     * configuration, the given MTA data or the first REAP certificate of the customer.
     *
     * @param customer  the customer
     * @param firstDataMta  the attribute which is checked for configuration of module Exchange MTM
     * @param mdmSystemConfig   the mdmSystemConfig
     * @return  returns true if any of them is available
     */
    public static boolean isEasProxy(Customer customer, String firstDataMta, MdmSystemConfiguration mdmSystemConfig) {
        boolean status = false;
        String easExchangeUrl = mdmSystemConfig.getEasExchangeUrl();
        String firstDataCur = customer.getPropertyValue("reap.cert.b64data.0");
        // Any one of the three sources is enough. Only the first REAP certificate, at index 0, is
        // looked at.
        if (StringUtils.isNotBlank(easExchangeUrl)) {
            status = true;
        } else if (StringUtils.isNotBlank(firstDataMta)) {
            status = true;
        } else if (StringUtils.isNotBlank(firstDataCur)) {
            status = true;
        }
        return status;
    }

    /**
     * Returns true if a supported NAC type is configured for the customer or the NAC MTA is configured.
     *
     * @param customer        the customer
     * @param mdmSystemConfig the mdmSystemConfig
     * @return returns true if NAC is available
     */
    public static boolean isNac(Customer customer, MdmSystemConfiguration mdmSystemConfig) {
        String nacType = customer.getPropertyValue("nac.type");
        // The type is compared case-sensitively. A null or unknown type gives false unless the NAC
        // MTA is configured.
        boolean nacAvailable = StringUtils.equalsAny(nacType, new CharSequence[]{"cisco_ise", "dalvavio_utm", "custom",
                "checkpoint", "webservice"});
        nacAvailable |= mdmSystemConfig.getNacMtaConfigured();
        return nacAvailable;
    }

    /**
     * Returns true, if the feature "cloud.feature.f_mob_container_email" is available for this customer.
     *
     * @param customer     the customer
     * @param isSmcInCloud true, if this SMC instance is running in the cloud
     * @return true, if feature is available
     */
    public static boolean isDalvavioContainerEmailAvailable(Customer customer, boolean isSmcInCloud) {
        // In the cloud each feature has its own flag, while on premises all features follow the
        // advanced license.
        if (isSmcInCloud) {
            return BooleanParser.isValueTrue(customer.getPropertyValue("cloud.feature.f_mob_container_email"));
        }
        return customer.getAdvancedLicense();
    }

    /**
     * Returns true, if the feature "cloud.feature.f_mob_container_docs" is available for this customer.
     *
     * @param customer     the customer
     * @param isSmcInCloud true, if this SMC instance is running in the cloud
     * @return true, if feature is available
     */
    public static boolean isDalvavioContainerDocsAvailable(Customer customer, boolean isSmcInCloud) {
        if (isSmcInCloud) {
            return BooleanParser.isValueTrue(customer.getPropertyValue("cloud.feature.f_mob_container_docs"));
        }
        return customer.getAdvancedLicense();
    }

    /**
     * Returns true, if the feature "cloud.feature.f_mob_container_browser" is available for this customer.
     *
     * @param customer     the customer
     * @param isSmcInCloud true, if this SMC instance is running in the cloud
     * @return true, if feature is available
     */
    public static boolean isDalvavioContainerBrowserAvailable(Customer customer, boolean isSmcInCloud) {
        if (isSmcInCloud) {
            return BooleanParser.isValueTrue(customer.getPropertyValue("cloud.feature.f_mob_container_browser"));
        }
        return customer.getAdvancedLicense();
    }

    /**
     * Returns true, if the feature "cloud.feature.f_mob_container_mcm" is available for this customer.
     *
     * @param customer     the customer
     * @param isSmcInCloud true, if this SMC instance is running in the cloud
     * @return true, if feature is available
     */
    public static boolean isDalvavioContainerMcmAvailable(Customer customer, boolean isSmcInCloud) {
        if (isSmcInCloud) {
            return BooleanParser.isValueTrue(customer.getPropertyValue("cloud.feature.f_mob_container_mcm"));
        }
        return customer.getAdvancedLicense();
    }

    public static boolean isDalvavioContainerAvailable(Customer customer, boolean isSmcInCloud) {
        // All four container features must be available; a single missing one makes this false.
        return isDalvavioContainerEmailAvailable(customer, isSmcInCloud) &&
                isDalvavioContainerDocsAvailable(customer, isSmcInCloud) &&
                isDalvavioContainerBrowserAvailable(customer, isSmcInCloud) &&
                isDalvavioContainerMcmAvailable(customer, isSmcInCloud);
    }

    /**
     * The customer's Android management mode, the customer property "android.management.mode": "enterprise"
     * (Android Enterprise policies only) or "deviceAdmin" (no Android Enterprise policies). Unset, neither holds.
     */
    public static boolean isAndroidManagementModeEnterprise(Customer customer) {
        return "enterprise".equals(customer.getPropertyValue("android.management.mode"));
    }

    public static boolean isAndroidManagementModeDeviceAdmin(Customer customer) {
        return "deviceAdmin".equals(customer.getPropertyValue("android.management.mode"));
    }

    public static boolean isSmSecAvailable(Customer customer, boolean isSmcInCloud) {
        if (isSmcInCloud) {
            return BooleanParser.isValueTrue(customer.getPropertyValue("cloud.feature.f_smsec"));
        }
        return customer.getAdvancedLicense();
    }

    public static boolean isSmSecOnly(Customer customer, boolean isCentralMode) {
        // The flag is passed on as isSmcInCloud. On premises isSmcAvailable is always true, so
        // this always returns false there.
        return !isSmcAvailable(customer, isCentralMode) && isSmSecAvailable(customer, isCentralMode);
    }

    public static boolean isDalvavioContainerOnly(Customer customer, boolean isCentralMode) {
        // As with isSmSecOnly, this is always false on premises, because isSmcAvailable returns
        // true there.
        return !isSmcAvailable(customer, isCentralMode) && isDalvavioContainerAvailable(customer, isCentralMode);
    }

    public static boolean isSmcAvailable(Customer customer, boolean isSmcInCloud) {
        if (isSmcInCloud) {
            return BooleanParser.isValueTrue(customer.getPropertyValue("cloud.feature.f_mob"));
        }
        return true;
    }

    public static void setDefaultSspActions(Customer customer) {
        // Each action is set to "1", overwriting any value stored before.
        customer.setProperty("ssp.syncdevice", "1");
        customer.setProperty("ssp.lockdevice", "1");
        customer.setProperty("ssp.unLockdevice", "1");
        customer.setProperty("ssp.wipedevice", "1");
        customer.setProperty("ssp.locatedevice", "1");
        customer.setProperty("ssp.reconfiguredevice", "1");
        customer.setProperty("ssp.showviolations", "1");
        customer.setProperty("ssp.decommissiondevice", "1");
        customer.setProperty("ssp.deletedevice", "1");
        customer.setProperty("ssp.resetAppProtectionPwd", "1");
        customer.setProperty("ssp.resetSMEPwd", "1");
        customer.setProperty("ssp.reconfigureSmcApp", "1");
        customer.setProperty("ssp.showInstallAppInstruction", "1");
        customer.setProperty("ssp.wipeAfwdevice", "1");
    }

    /**
     * Returns the SSP provisioning configuration that matches one of the user's groups.<br>
     * The configs are checked in order of their priority number; the first config whose group name matches one of
     * the user's groups is returned. Group names are compared case insensitively; a leading or trailing '*' in the
     * config's group name matches any group containing the rest of the name.<br>
     * The config with priority 0 is the default config and is returned if no other config matches.
     *
     * @param groups   the user's groups
     * @param customer the customer object from the database
     * @return Ssp provisioning config matching the user's groups.
     * @throws ParseException error in customer properties
     */
    public static SSPProvisioningConfig getSSPProvisioningConfigForGroups(Collection<String> groups,
            Customer customer) throws ParseException {

        // This only logs. With no groups the loop finds no match and the default config is
        // returned.
        if (groups == null || groups.isEmpty()) {
            LOGGER.debug("lookup of matching ssp provisioning config impossible "
                    + "because user has no groups, " + "default config will be used");
        }

        SSPProvisioningConfig matchingConfig = null;
        SSPProvisioningConfig defaultConfig = null;

        List<SSPProvisioningConfig> configs = getSSPProvisioningConfig(customer);
        // Sorting puts lower priority numbers first, so the loop returns the matching config with
        // the lowest number. When priorities 1 and 2 both match, priority 1 wins.
        Collections.sort(configs);

        for (SSPProvisioningConfig config : configs) {
            // Priority 0 is never matched against groups. It is only kept as the fallback returned
            // when nothing else matches.
            if (config.getPriority() == 0) {
                defaultConfig = config;
                continue;
            }
            if (groups != null) {
                for (String group : groups) {
                    String configGroupName = config.getGroupName().toLowerCase();
                    boolean wildcardFound = false;
                    // Every leading and trailing '*' is stripped, so "**hr**" behaves like "*hr*".
                    // A '*' in the middle is kept and compared literally.
                    while (configGroupName.startsWith("*")) {
                        configGroupName = configGroupName.substring(1);
                        wildcardFound = true;
                    }
                    while (configGroupName.endsWith("*")) {
                        configGroupName = configGroupName.substring(0, configGroupName.length() - 1);
                        wildcardFound = true;
                    }
                    // A config name that had '*' at either end matches any group containing the
                    // rest of the name. Otherwise the whole name must match, ignoring case.
                    // Example: "*sales" matches "EMEA-Sales", while "sales" matches only "Sales"
                    // or "SALES". A name made only of '*' strips to "" and matches every group.
                    if (wildcardFound && group.toLowerCase().contains(configGroupName)
                            || (!wildcardFound && group.equalsIgnoreCase(configGroupName))) {
                        matchingConfig = config;
                        break;
                    }
                }
            }

            // The configs are sorted by priority, so the first match ends the loop.
            if (matchingConfig != null) {
                break;
            }
        }
        // getSSPProvisioningConfig either reads configs contiguously from 00 or returns a
        // generated priority 0 default. So a default is present here and null is not returned for
        // configs read that way.
        if (matchingConfig == null) {
            matchingConfig = defaultConfig;
        }
        return matchingConfig;
    }

    /**
     * Returns a list of all SSP provisioning configurations saved in this customer.
     *
     * @param customer the customer object from the database
     * @return list of all defined SSP provisioning configuration
     * @throws ParseException error in customer properties
     */
    public static List<SSPProvisioningConfig> getSSPProvisioningConfig(Customer customer) throws ParseException {

        List<SSPProvisioningConfig> sspProvisioningConfigs = new ArrayList<>();
        int priority = 0;
        String testPropertyValue;

        // The loop probes "ssp.NN.android.enabled" for NN = 00, 01, 02 and so on, and stops at the
        // first missing one, so a gap hides every higher priority. Example: with 00, 01 and 03
        // stored, only 00 and 01 are read.
        do {
            // "%02d" pads to two digits, so 3 gives "ssp.03". From 100 on the key has three
            // digits, for example "ssp.100". setSSPProvisioningConfig builds keys with the same
            // format, and the two must stay in step.
            String keyPrefix = "ssp." + String.format("%02d", priority);

            // if the value "ssp.03.android.enabled" exists, a
            // configuration with the priority "03" is configured.
            testPropertyValue = getPropertyValueOrDefault(customer, keyPrefix + ".android.enabled", null);

            // If configuration exists, process the data
            if (testPropertyValue != null) {
                SSPProvisioningConfig config = new SSPProvisioningConfig();
                config.setPriority(priority);

                // First entry is the default config
                if (priority == 0) {
                    // Priority 0 always gets the catch-all group name and the display name
                    // "Default", whatever is stored under "ssp.00.groupname".
                    config.setGroupName("*");
                    config.setDisplayName("Default");
                } else {
                    // Missing group or display names become "". In
                    // getSSPProvisioningConfigForGroups an empty name matches only a group whose
                    // name is empty.
                    config.setGroupName(getPropertyValueOrDefault(customer, keyPrefix + ".groupname", ""));
                    config.setDisplayName(getPropertyValueOrDefault(customer, keyPrefix + ".displayname", ""));
                }

                try {
                    String tmp = getPropertyValueOrDefault(customer, keyPrefix + ".android.enabled", "");
                    config.setAndroidEnabled(BooleanParser.isValueTrue(tmp));

                    // An absent id is stored as -1. A present but non-numeric id makes
                    // Long.parseLong throw, which ends the whole read with a ParseException.
                    tmp = getPropertyValueOrDefault(customer, keyPrefix + ".android.taskbundleid.corporate", null);
                    if (tmp != null) {
                        config.setAndroidTaskBundleIdCorporate(Long.parseLong(tmp));
                    } else {
                        config.setAndroidTaskBundleIdCorporate(-1L);
                    }

                    tmp = getPropertyValueOrDefault(customer, keyPrefix + ".android.taskbundleid.personal", null);
                    if (tmp != null) {
                        config.setAndroidTaskBundleIdPersonal(Long.parseLong(tmp));
                    } else {
                        config.setAndroidTaskBundleIdPersonal(-1L);
                    }

                    tmp = getPropertyValueOrDefault(customer, keyPrefix + ".android.devicegroupid", null);
                    long androidDeviceGroupID = -1L;
                    if (tmp != null) {
                        androidDeviceGroupID = Long.parseLong(tmp);
                    }
                    config.setAndroidDeviceGroupId(androidDeviceGroupID);

                    tmp = getPropertyValueOrDefault(customer, keyPrefix + ".ios.enabled", "");
                    config.setIosEnabled(BooleanParser.isValueTrue(tmp));

                    tmp = getPropertyValueOrDefault(customer, keyPrefix + ".ios.taskbundleid.corporate", null);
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
                    long iOSDeviceGroupID = -1L;
                    if (tmp != null) {
                        iOSDeviceGroupID = Long.parseLong(tmp);
                    }
                    config.setIosDeviceGroupId(iOSDeviceGroupID);

                    tmp = getPropertyValueOrDefault(customer, keyPrefix + ".winphone.enabled", "");
                    config.setWinPhoneEnabled(BooleanParser.isValueTrue(tmp));

                    tmp = getPropertyValueOrDefault(customer, keyPrefix + ".winphone.profileid.corporate", null);
                    if (tmp != null) {
                        config.setWinPhoneProfileIdCorporate(Long.parseLong(tmp));
                    } else {
                        config.setWinPhoneProfileIdCorporate(-1L);
                    }

                    tmp = getPropertyValueOrDefault(customer, keyPrefix + ".winphone.profileid.personal", null);
                    if (tmp != null) {
                        config.setWinPhoneProfileIdPersonal(Long.parseLong(tmp));
                    } else {
                        config.setWinPhoneProfileIdPersonal(-1L);
                    }

                    tmp = getPropertyValueOrDefault(customer, keyPrefix + ".winphone.devicegroupid", null);
                    long winPhoneDeviceGroupID = -1L;
                    if (tmp != null) {
                        winPhoneDeviceGroupID = Long.parseLong(tmp);
                    }
                    config.setWinPhoneDeviceGroupId(winPhoneDeviceGroupID);

                    tmp = getPropertyValueOrDefault(customer, keyPrefix + ".windesktop.enabled", "");
                    config.setWinDesktopEnabled(BooleanParser.isValueTrue(tmp));

                    tmp = getPropertyValueOrDefault(customer,
                            keyPrefix + ".windesktop.profileid.corporate", null);
                    if (tmp != null) {
                        config.setWinDesktopProfileIdCorporate(Long.parseLong(tmp));
                    } else {
                        config.setWinDesktopProfileIdCorporate(-1L);
                    }

                    tmp = getPropertyValueOrDefault(customer,
                            keyPrefix + ".windesktop.profileid.personal", null);
                    if (tmp != null) {
                        config.setWinDesktopProfileIdPersonal(Long.parseLong(tmp));
                    } else {
                        config.setWinDesktopProfileIdPersonal(-1L);
                    }

                    tmp = getPropertyValueOrDefault(customer,
                            keyPrefix + ".windesktop.devicegroupid", null);
                    long winDesktopDeviceGroupID = -1L;
                    if (tmp != null) {
                        winDesktopDeviceGroupID = Long.parseLong(tmp);
                    }
                    config.setWinDesktopDeviceGroupId(winDesktopDeviceGroupID);

                    tmp = getPropertyValueOrDefault(customer, keyPrefix + ".agreementtext.enabled", "");
                    config.setEnableAgreement(BooleanParser.isValueTrue(tmp));

                    tmp = getPropertyValueOrDefault(customer, keyPrefix + ".postinstallmessage.enabled", "");
                    config.setEnablePostInstallText(BooleanParser.isValueTrue(tmp));

                    // retrieve the device group names:
                    for (DeviceGroup group : customer.getDeviceGroups()) {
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
            // With no stored configs, a default bound to the customer's first device group is
            // generated. At least one device group is required, since next() on an empty
            // collection throws NoSuchElementException. The generated config is not written back
            // to the properties.
            DeviceGroup defaultGroup = customer.getDeviceGroups().iterator().next();
            SSPProvisioningConfig config = createDefaultSspProvisioningConfig(defaultGroup);
            sspProvisioningConfigs.add(config);
        }

        Collections.sort(sspProvisioningConfigs);
        return sspProvisioningConfigs;
    }

    /**
     * Creates a default SSP provisioning config with all platforms disabled and all task bundle and profile ids
     * set to -1.
     *
     * @param defaultGroup The device group that will be assigned by default.
     * @return The newly generated default config
     */
    public static SSPProvisioningConfig createDefaultSspProvisioningConfig(DeviceGroup defaultGroup) {
        SSPProvisioningConfig config = new SSPProvisioningConfig();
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
        return config;
    }

    /**
     * Creates/overwrites the ssp provisioning configuration properties.
     *
     * @param customer                the customer object
     * @param sspProvisioningConfigs  the Ssp provisioning config list
     */
    public static void setSSPProvisioningConfig(Customer customer,
            List<SSPProvisioningConfig> sspProvisioningConfigs) {
        int highestPriority = 0;
        // This sorts the caller's list in place.
        Collections.sort(sspProvisioningConfigs);
        // create or overwrite all properties given in sspProvisioningConfigs
        for (SSPProvisioningConfig config : sspProvisioningConfigs) {
            // highestPriority starts at 0, so for an empty list the cleanup below starts at
            // priority 1.
            if (highestPriority < config.getPriority()) {
                highestPriority = config.getPriority();
            }
            // Only priorities present in the list are written. A priority missing from the list
            // but below the highest one keeps its old properties. Example: writing 00 and 02 over
            // stored 00 to 02 leaves the old 01 in place.
            String keyPrefix = "ssp." + String.format("%02d", config.getPriority());
            customer.setProperty(keyPrefix + ".groupname", config.getGroupName());
            customer.setProperty(keyPrefix + ".displayname", config.getDisplayName());

            // Booleans are written with BooleanParser.parseStringNumber and read back with
            // BooleanParser.isValueTrue in getSSPProvisioningConfig.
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
        // clear all fields with priority higher than the highest priority in sspProvisioningConfigs
        int priority = ++highestPriority;
        String testPropValue;
        do {
            // Deletion runs upward from one above the highest written priority until the first
            // priority without an "android.enabled" key. Example: with 00 to 04 stored and a new
            // list of 00 to 02, 03 and 04 are deleted and the probe at 05 ends the loop.
            String keyPrefix = "ssp." + String.format("%02d", priority);

            // deleting every value of the ssp config with this priority;
            // if ssp.03.android.enabled is null, there must be no entry with priority 03
            testPropValue = customer.getPropertyValue(keyPrefix + ".android.enabled");

            if (testPropValue != null) {
                customer.deleteProperty(keyPrefix + ".groupname");
                customer.deleteProperty(keyPrefix + ".displayname");

                customer.deleteProperty(keyPrefix + ".android.enabled");
                customer.deleteProperty(keyPrefix + ".android.taskbundleid.corporate");
                customer.deleteProperty(keyPrefix + ".android.taskbundleid.personal");
                customer.deleteProperty(keyPrefix + ".android.devicegroupid");
                // The "afw.enforcement" keys are only deleted here; this method never writes them.
                customer.deleteProperty(keyPrefix + ".android.afw.enforcement.corporate");
                customer.deleteProperty(keyPrefix + ".android.afw.enforcement.personal");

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
            priority++;
        } while (testPropValue != null);
    }

    /**
     * @return True, if platform Android is generally activated.
     */
    public static boolean isPlatformAndroidActive(Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("PLATFORM_ANDROID_ENABLED"));
    }

    /**
     * @return True, if platform iOS is generally activated.
     */
    public static boolean isPlatformIosActive(Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("PLATFORM_IOS_ENABLED"));
    }

    /**
     * @return True, if platform Windows Phone is generally activated.
     */
    public static boolean isPlatformWindowsPhoneActive(Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("PLATFORM_WINDOWSPHONE_ENABLED"));
    }

    /**
     * @return True, if platform Windows Desktop is generally activated.
     */
    public static boolean isPlatformWindowsDesktopActive(Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("PLATFORM_WINDOWSDESKTOP_ENABLED"));
    }

    /**
     * @return True, if platform Android Iot is generally activated.
     */
    public static boolean isPlatformAndroidIotActive(Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("PLATFORM_ANDROIDIOT_ENABLED"));
    }

    /**
     * @return True, if platform Windows Iot is generally activated.
     */
    public static boolean isPlatformWindowsIotActive(Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("PLATFORM_WINDOWSIOT_ENABLED"));
    }

    /**
     * Returns the user management mode of the customer, "none" if it is not set.
     */
    public static String getUserManagementMode(Customer customer) {
        // A blank value, not just null, gives "none".
        if (StringUtils.isBlank(customer.getPropertyValue("general.usermanagement.mode"))) {
            return "none";
        } else {
            return customer.getPropertyValue("general.usermanagement.mode");
        }
    }

    /**
     * Returns <code>true</code> if a Apple Push Notification Service (APNS)
     * certificate is installed for the customer.
     *
     * @return <code>true</code> if a APNS certificate is installed for the customer.
     */
    public static boolean isApnsCertificateInstalled(Customer customer) {
        boolean installed = false;
        // Any non-empty value counts as installed, even whitespace; its content is not checked.
        if (customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE") != null) {
            if (!customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE")
                    .isEmpty()) {
                installed = true;
            }
        }
        return installed;
    }

    /**
     * Creates the SMC system PKI for a customer if necessary.
     *
     * @param config   the mdm system configuration
     * @return <code>true</code>, if a new pki was created, <code>false</code> otherwise
     * @throws CertificateException thrown if the pki could not be created
     */
    public static boolean createPkiIfNecessary(Customer customer, MdmSystemConfiguration config)
            throws CertificateException {
        boolean created = false;
        // Only the RA keystore is checked. If it is blank, both the CA and the RA keystore are
        // generated, and any CA keystore already stored in "X509_CA_PKCS12" is replaced.
        String check = customer.getPropertyValue("X509_RA_PKCS12");
        if (StringUtils.isBlank(check)) {
            LOGGER.info("creating new PKI for " + customer);

            byte[] key = config.generateCustomerSpecificKey(customer.getCustomerId());
            // The keystore password is the Base64 text of the customer specific key.
            // loadCustomerCAKeystore and the certificate methods derive it the same way, so
            // changing the derivation in one place breaks loading of stores written by the other.
            char[] keyStorePwd = Base64.encodeBase64String(key).toCharArray();

            try {
                String customerUrl = config.getCustomerizedServerUrl(
                        customer.getPropertyValue("core.ServerFqdn"));
                String issuer;
                String subject;

                // create the CA keystore:
                issuer = "CN=" + customerUrl + ", OU=Dalvavio Mobile Control CA" + ", O=Dalvavio Ltd.";
                subject = "CN=" + customerUrl + ", OU=Dalvavio Mobile Control CA" + ", O=Dalvavio Ltd.";

                KeyStore caKeyStore = CertTools.createCertificationAuthority(issuer, subject,
                        config.getCorePkiCACertValidityDays(), keyStorePwd);
                ByteArrayOutputStream keyStoreOut = new ByteArrayOutputStream();
                caKeyStore.store(keyStoreOut, keyStorePwd);
                // The CA property is written before the RA keystore is built. If RA creation
                // fails, the RA property stays blank and the next call generates both keystores
                // again.
                customer.setProperty("X509_CA_PKCS12", Base64.encodeBase64String(keyStoreOut.toByteArray()));

                // create the RA keystore:
                subject = "CN=" + customerUrl + ", OU=Dalvavio Mobile Control RA" + ", O=Dalvavio Ltd.";

                KeyStore raKeyStore = CertTools.createRegistrationAuthority(subject,
                        config.getCorePkiRACertValidityDays(), caKeyStore, keyStorePwd);
                keyStoreOut = new ByteArrayOutputStream();
                raKeyStore.store(keyStoreOut, keyStorePwd);
                customer.setProperty("X509_RA_PKCS12", Base64.encodeBase64String(keyStoreOut.toByteArray()));

                created = true;
            } catch (Exception e) {
                throw new CertificateException("could not create customer pki", e);
            } finally {
                Arrays.fill(key, (byte) 0);
                Arrays.fill(keyStorePwd, '\0');
            }
        }

        return created;
    }

    /**
     * Loads the customer CA keystore from the customer properties.
     *
     * @param customer    the customer
     * @param customerKey the customer specific encryption key
     * @return the customer CA keystore or <code>null</code> if no CA keystore is present
     * @throws GeneralSecurityException thrown if the keystore could not be loaded or is invalid
     */
    public static KeyStore loadCustomerCAKeystore(Customer customer, byte[] customerKey)
            throws GeneralSecurityException {
        String customerCaKeyStoreB64 = customer.getPropertyValue("X509_CA_PKCS12");
        if (StringUtils.isBlank(customerCaKeyStoreB64)) {
            return null;
        }

        KeyStore caKeyStore = null;
        char[] keyStorePwd = Base64.encodeBase64String(customerKey).toCharArray();
        try {
            caKeyStore = KeyStore.getInstance("PKCS12");
            // A wrong key or corrupt data makes load throw IOException, which is reported as
            // GeneralSecurityException. A null return means only that no CA keystore is stored.
            caKeyStore.load(new ByteArrayInputStream(Base64.decodeBase64(customerCaKeyStoreB64)), keyStorePwd);
            return caKeyStore;
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        } finally {
            // Only the derived password is wiped. customerKey belongs to the caller and is left
            // intact.
            if (keyStorePwd != null) {
                Arrays.fill(keyStorePwd, 'x');
            }
        }
    }

    /**
     * Creates the SGN certificate for a customer if required.
     *
     * @param customer the customer
     * @param config   the mdm system configuration
     * @return <code>true</code>, if a new sgn certificate was created, <code>false</code> otherwise
     * @throws GeneralSecurityException thrown if the certificate could not be created
     */
    public static boolean createSGNCertificateIfNecessary(Customer customer, MdmSystemConfiguration config)
            throws GeneralSecurityException {
        boolean created = false;
        byte[] customerKey = null;
        char[] keyStorePwd = null;
        ByteArrayOutputStream keyStoreOut = null;

        try {
            // Creating the PKI first means loadCustomerCAKeystore below finds a stored CA keystore
            // instead of returning null.
            createPkiIfNecessary(customer, config);

            customerKey = config.generateCustomerSpecificKey(customer.getCustomerId());
            KeyStore caKeystore = loadCustomerCAKeystore(customer, customerKey);
            // The alias check means repeated calls add the key pair only once. The whole keystore,
            // including the new entry, then replaces "X509_CA_PKCS12".
            if (!caKeystore.containsAlias("smc_sgn")) {
                keyStorePwd = Base64.encodeBase64String(customerKey).toCharArray();
                // The CN joins the customer id and the insert time in milliseconds: id 42 inserted
                // at 1000 ms gives "CN=42-1000". A null insert date throws here and is reported as
                // GeneralSecurityException.
                String cn = "CN=" + customer.getCustomerId() + "-" + customer.getInsertDate()
                        .getTime();

                // replace special characters:
                String customerName = normalizeCustomerNameForCertificateUsage(customer.getName());

                String issuer = cn + ", OU=SMC SGN, O=" + customerName;
                String subject = cn + ", OU=SMC SGN, O=" + customerName;

                caKeystore = CertTools.createNewKeyPair(caKeystore, "smc_sgn", issuer, subject,
                        config.getCorePkiCACertValidityDays(), keyStorePwd);

                keyStoreOut = new ByteArrayOutputStream();
                caKeystore.store(keyStoreOut, keyStorePwd);
                customer.setProperty("X509_CA_PKCS12",
                        Base64.encodeBase64String(keyStoreOut.toByteArray()));

                created = true;
            }
        } catch (Exception e) {
            // Every failure, including unchecked ones and those from createPkiIfNecessary,
            // surfaces as GeneralSecurityException.
            throw new GeneralSecurityException("could not create sgn certificate", e);
        } finally {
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
     * Creates the signature certificate for a customer if required and stores it in the customer CA keystore.
     * The customer PKI is created first if necessary.<br>
     * The CN of the certificate is the hex encoded SHA-256 hash of "customer ID-timestamp(customer insert date)".
     * The issuer has "OU=SMC" and the customerized server url as O, the subject has "OU=SMC" and the normalized
     * customer name as O.
     *
     * @param customer the customer object
     * @param config   the mdm system configuration
     * @return <code>true</code>, if a new signature certificate was created, <code>false</code> otherwise
     * @throws GeneralSecurityException thrown if the certificate could not be created
     */
    public static boolean createSignatureCertificateIfNecessary(Customer customer, MdmSystemConfiguration config)
            throws GeneralSecurityException {
        boolean created = false;
        byte[] customerKey = null;
        char[] keyStorePwd = null;
        ByteArrayOutputStream keyStoreOut = null;

        try {
            createPkiIfNecessary(customer, config);

            customerKey = config.generateCustomerSpecificKey(customer.getCustomerId());
            KeyStore caKeystore = loadCustomerCAKeystore(customer, customerKey);
            if (!caKeystore.containsAlias("smc_signature")) {
                keyStorePwd = Base64.encodeBase64String(customerKey).toCharArray();
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                // This uses the same "id-insertTime" text as the other certificates, but hashed.
                // SHA-256 yields 32 bytes, which become 64 hex characters in the CN.
                String customerCN = customer.getCustomerId() + "-" + customer.getInsertDate().getTime();
                byte[] hash = md.digest(org.apache.commons.codec.binary.StringUtils.getBytesUtf8(customerCN));
                String cn = "CN=" + Hex.encodeHexString(hash);

                // replace special characters:
                String customerName = normalizeCustomerNameForCertificateUsage(customer.getName());

                // Unlike the SGN and DEP certificates, issuer and subject differ here. The issuer
                // O is the customerized server url, while the subject O is the normalized customer
                // name.
                String issuer = cn + ", OU=SMC" + ", O=" + config.getCustomerizedServerUrl(customer);
                String subject = cn + ", OU=SMC, O=" + customerName;

                caKeystore = CertTools.createNewKeyPair(caKeystore, "smc_signature", issuer,
                        subject, config.getCorePkiCACertValidityDays(), keyStorePwd);
                keyStoreOut = new ByteArrayOutputStream();
                caKeystore.store(keyStoreOut, keyStorePwd);
                customer.setProperty("X509_CA_PKCS12", Base64.encodeBase64String(keyStoreOut.toByteArray()));
                created = true;
            }
        } catch (Exception e) {
            throw new GeneralSecurityException("could not create signature certificate", e);
        } finally {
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
     * Returns the SGN certificate for a customer.
     *
     * @param customer    the customer
     * @param customerKey the customer specific encryption key
     * @return the customer SGN certificate or <code>null</code> the SGN certificate is not present
     * @throws GeneralSecurityException thrown if the certificate could not be loaded or is invalid
     */
    public static X509Certificate getCustomerSGNCertificate(Customer customer, byte[] customerKey)
            throws GeneralSecurityException {
        KeyStore caKeyStore = loadCustomerCAKeystore(customer, customerKey);
        if (caKeyStore == null) {
            return null;
        }
        // KeyStore.getCertificate returns null for a missing alias, so a CA keystore without
        // "smc_sgn" also yields null.
        return (X509Certificate) caKeyStore.getCertificate("smc_sgn");
    }

    /**
     * Returns the signature certificate for a customer.
     *
     * @param customer    the customer
     * @param customerKey the customer specific encryption key
     * @return the customer signature certificate or <code>null</code> the signature certificate is not present
     * @throws GeneralSecurityException thrown if the certificate could not be loaded or is invalid
     */
    public static X509Certificate getCustomerSignatureCertificate(Customer customer, byte[] customerKey)
            throws GeneralSecurityException {
        KeyStore caKeyStore = loadCustomerCAKeystore(customer, customerKey);
        if (caKeyStore == null) {
            return null;
        }
        return (X509Certificate) caKeyStore.getCertificate("smc_signature");
    }

    /**
     * Creates the Apple DEP certificate for a customer if required.
     *
     * @param customer the customer
     * @param config   the mdm system configuration
     * @return <code>true</code>, if a new Apple DEP certificate was created, <code>false</code> otherwise
     * @throws GeneralSecurityException thrown if the certificate could not be created
     */
    public static boolean createAppleDEPCertificateIfNecessary(Customer customer, MdmSystemConfiguration config)
            throws GeneralSecurityException {
        boolean created = false;
        byte[] customerKey = null;
        char[] keyStorePwd = null;
        ByteArrayOutputStream keyStoreOut = null;

        try {
            createPkiIfNecessary(customer, config);

            customerKey = config.generateCustomerSpecificKey(customer.getCustomerId());
            KeyStore caKeystore = loadCustomerCAKeystore(customer, customerKey);
            if (!caKeystore.containsAlias("smc_apple_dep")) {
                keyStorePwd = Base64.encodeBase64String(customerKey).toCharArray();
                String cn = "CN=" + customer.getCustomerId() + "-" + customer.getInsertDate().getTime();

                // replace special characters:
                String customerName = normalizeCustomerNameForCertificateUsage(customer.getName());

                String issuer = cn + ", OU=SMC APPLE DEP, O=" + customerName;
                String subject = cn + ", OU=SMC APPLE DEP, O=" + customerName;

                caKeystore = CertTools.createNewKeyPair(caKeystore, "smc_apple_dep", issuer, subject,
                        config.getCorePkiCACertValidityDays(), keyStorePwd);

                keyStoreOut = new ByteArrayOutputStream();
                caKeystore.store(keyStoreOut, keyStorePwd);
                customer.setProperty("X509_CA_PKCS12", Base64.encodeBase64String(keyStoreOut.toByteArray()));

                created = true;
            }
        } catch (Exception e) {
            throw new GeneralSecurityException("could not create apple DEP certificate", e);
        } finally {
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
     * Returns the Apple DEP certificate for a customer.
     *
     * @param customer    the customer
     * @param customerKey the customer specific encryption key
     * @return the customer Apple DEP certificate or <code>null</code> the Apple DEP certificate is not present
     * @throws GeneralSecurityException thrown if the certificate could not be loaded or is invalid
     */
    public static X509Certificate getCustomerAppleDEPCertificate(Customer customer, byte[] customerKey)
            throws GeneralSecurityException {
        KeyStore caKeyStore = loadCustomerCAKeystore(customer, customerKey);
        if (caKeyStore == null) {
            return null;
        }
        return (X509Certificate) caKeyStore.getCertificate("smc_apple_dep");
    }

    /**
     * Returns the CA certificate for a customer.
     *
     * @param customer    the customer
     * @param customerKey the customer specific encryption key
     * @return the customer CA certificate or <code>null</code> the CA certificate is not present
     * @throws GeneralSecurityException thrown if the certificate could not be loaded or is invalid
     */
    public static X509Certificate getCustomerCaCertificate(Customer customer, byte[] customerKey)
            throws GeneralSecurityException {
        KeyStore caKeyStore = loadCustomerCAKeystore(customer, customerKey);
        if (caKeyStore == null) {
            return null;
        }
        // As with the other getters, a keystore without the "smc_ca" alias yields null rather than
        // an exception.
        return (X509Certificate) caKeyStore.getCertificate("smc_ca");
    }

    /**
     * Returns whether any container, including Android for Work and Knox, is available for the customer
     */
    public static boolean isAnyContainerAvailable(Customer customer, boolean isSmcInCloud) {
        // Any one source is enough, unlike the container check above, which needs all four
        // features.
        return isDalvavioContainerAvailable(customer, isSmcInCloud) || isAfwConfigured(customer)
                || isKnoxLicenseAvailable(customer);
    }

    public static boolean isKnoxLicenseAvailable(Customer customer) {
        return StringUtils.isNotBlank(customer.getPropertyValue("samsung.knox.licenseKey"));
    }

    public static boolean isActivationLockBypassActivated(Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("native.ios.activationLockBypassEnabled"));
    }

    public static SspPreselectedOwnership getSspDeviceOwnershipPreselect(Customer customer) {
        String tmpValue = customer.getPropertyValue("ssp.deviceOwnershipPreselect");
        // Only null or "" mean no preselect. Any other text must be an exact constant name, or
        // valueOf throws IllegalArgumentException.
        if (tmpValue == null || tmpValue.isEmpty()) {
            return SspPreselectedOwnership.NO_PRESELECT;
        } else {
            return SspPreselectedOwnership.valueOf(customer.getPropertyValue("ssp.deviceOwnershipPreselect"));
        }
    }

    public static SgnServerConfiguration readSgnServerConfiguration(Customer customer) {
        String url = customer.getPropertyValue("sgn.serverUrl");
        // A blank url gives null. Only the url is copied into the configuration.
        if (StringUtils.isBlank(url)) {
            // no SGN server configured
            return null;
        }

        SgnServerConfiguration config = new SgnServerConfiguration();
        config.setSgnServerUrl(url);
        return config;
    }

    /**
     * Checks if DEP ServerToken is configured for customer
     *
     * @return boolean status
     */
    public static boolean isDEPtokenExists(Customer customer) {
        boolean exists = false;
        // As with the APNS check, a non-empty value counts as present, even whitespace.
        if (customer.getPropertyValue("apple.dep.serverToken") != null) {
            if (!customer.getPropertyValue("apple.dep.serverToken")
                    .isEmpty()) {
                exists = true;
            }
        }
        return exists;
    }

    /**
     * Checks if the DEP ServerToken is expired
     *
     * @return boolean status
     */
    public static boolean isDEPtokenExpired(Customer customer, MdmSystemConfiguration config) {
        String serverTokenString = "";
        ObjectMapper mapper = new ObjectMapper();
        byte[] decryptionKey = null;
        try {
            serverTokenString = customer.getPropertyValue("apple.dep.serverToken");
            // A missing or blank token counts as not expired.
            if (StringUtils.isNotBlank(serverTokenString)) {
                decryptionKey = config.generateCustomerSpecificKey(customer.getCustomerId());
                serverTokenString = new String(AES.decodeAndDecrypt(serverTokenString, decryptionKey),
                        StandardCharsets.UTF_8);
                ServerToken serverToken = mapper.readValue(serverTokenString, ServerToken.class);

                // The expiry text must be an ISO date-time with an offset or zone. Any decryption,
                // JSON or parse failure is logged, and the token then counts as not expired.
                Date appleDepServerExpiryDate = Date.from(
                        ZonedDateTime.parse(serverToken.getAccessTokenExpiry()).toInstant());

                Calendar tmpSystemTime = Calendar.getInstance();
                tmpSystemTime.setTimeInMillis(System.currentTimeMillis());
                // HOUR_OF_DAY is set after HOUR, so the value ends at local midnight of the same
                // day in the default time zone. The token time below gets the same truncation.
                tmpSystemTime.set(Calendar.HOUR, 0);
                tmpSystemTime.set(Calendar.HOUR_OF_DAY, 0);
                tmpSystemTime.set(Calendar.MINUTE, 0);
                tmpSystemTime.set(Calendar.SECOND, 0);
                tmpSystemTime.set(Calendar.MILLISECOND, 0);

                Calendar tmpDepTokenTime = Calendar.getInstance();
                tmpDepTokenTime.setTimeInMillis(appleDepServerExpiryDate.getTime());
                tmpDepTokenTime.set(Calendar.HOUR, 0);
                tmpDepTokenTime.set(Calendar.HOUR_OF_DAY, 0);
                tmpDepTokenTime.set(Calendar.MINUTE, 0);
                tmpDepTokenTime.set(Calendar.SECOND, 0);
                tmpDepTokenTime.set(Calendar.MILLISECOND, 0);

                // Whole days are compared, so a token whose expiry falls anywhere on today still
                // counts as valid. It counts as expired from the next local day on.
                return tmpDepTokenTime.before(tmpSystemTime);
            }
        } catch (Exception e) {
            LOGGER.error(e);
        } finally {
            if (decryptionKey != null) {
                Arrays.fill(decryptionKey, (byte) 0);
                decryptionKey = null;
            }
            serverTokenString = null;
        }
        return false;
    }

    /**
     * Retrieves the ssl truststore password of the customer.
     *
     * @param customer             customer for which the sslTruststore password is requested
     * @param mdmSystemConfiguration mdm system configuration singleton containing the customer specific key
     * @return the decrypted truststore password, empty string {@code ""} if no password is set,
     * {@code null} if decryption failed
     */
    public static String getSSLTrustStorePassword(Customer customer,
            MdmSystemConfiguration mdmSystemConfiguration) {
        String value = customer.getPropertyValue("config.SSLTrustStorePassword");
        // "" means no password was set, and null means decryption failed. getSSLTrustStoreKeyStore
        // treats both the same, as no password.
        if (StringUtils.isBlank(value)) {
            return "";
        }
        byte[] key = null;
        try {
            key = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());
            return new String(AES.decodeAndDecrypt(value, key), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.fatal("could not decrypt config value for parameter \"config.SSLTrustStorePassword\"", e);
            return null;
        } finally {
            if (key != null) {
                Arrays.fill(key, (byte) 0);
            }
        }
    }

    /**
     * Get the ssl truststore of the customer
     *
     * @param customer             customer for which the sslTruststore is requested
     * @param mdmSystemConfiguration mdm system configuration singleton containing the customer specific key
     * @return the customer ssl truststore
     */
    public static KeyStore getSSLTrustStoreKeyStore(Customer customer, MdmSystemConfiguration mdmSystemConfiguration)
            throws Exception {
        InputStream trustStoreIn = null;

        String coreSslTrustStorePassword = null;
        String coreSslTrustStore = customer.getPropertyValue("config.SSLTrustStore");
        // A customer without an id keeps the truststore password in plain text, matching what
        // createNewCustomerSSLTrustStore writes. Otherwise the password is stored encrypted.
        if (customer.getCustomerId() == null) {
            coreSslTrustStorePassword = customer.getPropertyValue("config.SSLTrustStorePassword");
        } else {
            coreSslTrustStorePassword = getSSLTrustStorePassword(customer, mdmSystemConfiguration);
        }

        try {
            KeyStore sslTrustStore = null;
            if (StringUtils.isNotBlank(coreSslTrustStore)) {
                try {
                    trustStoreIn = new ByteArrayInputStream(Base64.decodeBase64(coreSslTrustStore));

                    /*
                        Newer truststores are in PKCS12 format, older ones are stored in
                        Java KeyStore format; the JKS format is tried if PKCS12 fails.
                     */
                    sslTrustStore = KeyStore.getInstance("pkcs12");
                    // An empty or undecryptable password falls back to a fixed default password
                    // for the PKCS12 attempt.
                    if (StringUtils.isNotEmpty(coreSslTrustStorePassword)) {
                        sslTrustStore.load(trustStoreIn, coreSslTrustStorePassword.toCharArray());
                    } else {
                        sslTrustStore.load(trustStoreIn, "changeit".toCharArray());
                    }

                    trustStoreIn.close();

                    return sslTrustStore;
                } catch (IOException e) {
                    // A PKCS12 load throws IOException on a wrong format or password. The JKS
                    // retry needs a fresh stream because the first one was already read.
                    trustStoreIn = new ByteArrayInputStream(Base64.decodeBase64(coreSslTrustStore));

                    sslTrustStore = KeyStore.getInstance("jks");
                    if (StringUtils.isNotEmpty(coreSslTrustStorePassword)) {
                        sslTrustStore.load(trustStoreIn, coreSslTrustStorePassword.toCharArray());
                    } else {
                        // With a null password, a JKS store loads without its integrity check.
                        sslTrustStore.load(trustStoreIn, null);
                    }

                    trustStoreIn.close();

                    return sslTrustStore;
                }
            } else {
                //If there is no sslTruststore a new one will be created for the customer
                createNewCustomerSSLTrustStore(customer, mdmSystemConfiguration);

                // If the password property is still missing, for example because encryption failed
                // in setSslTruststorePassword, null is returned.
                if (customer.getProperty("config.SSLTrustStorePassword") != null) {
                    sslTrustStore = CustomerUtils.getSSLTrustStoreKeyStore(customer, mdmSystemConfiguration);
                    return sslTrustStore;
                }
            }

        } catch (Exception e) {
            throw e;
        } finally {
            IOUtils.closeQuietly(trustStoreIn);
        }

        return null;
    }

    /**
     * Creates a PKCS12 truststore
     */
    public static void createNewCustomerSSLTrustStore(Customer customer, MdmSystemConfiguration mdmSystemConfiguration)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // Each truststore gets a fresh random 32 character password, and only its stored form is
        // kept.
        String trustStorePassword = SecureRandomStringUtils.randomAlphanumeric(32);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        KeyStore sslTrustStore = KeyStore.getInstance("PKCS12");
        // load with a null stream initializes an empty keystore, so the stored result holds no
        // certificates.
        sslTrustStore.load(null, trustStorePassword.toCharArray());
        sslTrustStore.store(baos, trustStorePassword.toCharArray());

        setSslTruststore(customer, Base64.encodeBase64String(baos.toByteArray()));

        if (customer.getCustomerId() == null) {
            customer.setProperty("config.SSLTrustStorePassword", trustStorePassword);
        } else {
            setSslTruststorePassword(customer, trustStorePassword, mdmSystemConfiguration);
        }
    }

    /**
     * Sets the ssl truststore into the customer property.
     */
    public static void setSslTruststore(Customer customer, String encoded) {
        customer.setProperty("config.SSLTrustStore", encoded);
    }

    /**
     * Sets the given ssl truststore password into the customer property.
     *
     * @param customer customer the sslTruststore will be set
     * @param password        password to set (in plain text)
     * @param mdmSystemConfiguration mdm system configuration singleton containing the customer specific key
     */
    public static void setSslTruststorePassword(Customer customer, String password,
            MdmSystemConfiguration mdmSystemConfiguration) {
        String encrypted = null;
        byte[] aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());
        try {
            encrypted = AES.encryptAndEncode(password.getBytes(StandardCharsets.UTF_8), aesKey);
        } catch (EncryptionException e) {
            LOGGER.error(String.format("%s: %s", "could not encrypt message for customer " + customer.getCustomerId(),
                    e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
            // On failure nothing is written, so any earlier "config.SSLTrustStorePassword" value
            // stays in place.
            return;
        } finally {
            if (aesKey != null) {
                Arrays.fill(aesKey, (byte) 0);
                aesKey = null;
            }
        }

        customer.setProperty("config.SSLTrustStorePassword", encrypted);
    }

    public static boolean isAfwConfigured(Customer customer) {
        return StringUtils.isNotBlank(customer.getPropertyValue("android.afw.enterpriseId"));
    }

    public static boolean isAfwManagedGoogleAccountsConfigured(Customer customer) {
        return isAfwConfigured(customer) && "Managed Google Accounts"
                .equals(customer.getPropertyValue("android.afw.enrollmentType"));
    }

    public static boolean isAfwManagedGoogleDomainConfigured(Customer customer) {
        // Domain mode is identified by a blank enrollment type, so it and the managed accounts
        // mode exclude each other.
        return isAfwConfigured(customer) && StringUtils.isBlank(customer.getPropertyValue("android.afw.enrollmentType"))
                && StringUtils.isNotBlank(customer.getPropertyValue("android.afw.domain"));
    }

    public static Long getCustomerPropertyValueAsLong(Customer customer, String propertyName) {
        String stringValue = customer.getPropertyValue(propertyName);

        // Missing or non-numeric values give 0, never null.
        return NumberUtils.toLong(stringValue, 0L);
    }

    public static boolean isUserManagementModeNone(String usermanagementmode) {
        // Anything other than the three known modes, including null and "none", counts as none.
        // isNotUserManagementModeNone is its exact negation.
        return !"internal".equals(usermanagementmode)
                && !"external".equals(usermanagementmode)
                && !"cloud".equals(usermanagementmode);
    }

    public static boolean isNotUserManagementModeNone(String usermanagementmode) {
        return "internal".equals(usermanagementmode)
                || "external".equals(usermanagementmode)
                || "cloud".equals(usermanagementmode);
    }

    /**
     * Checks if the given event caused by a customer is able to lock device/user accounts
     *
     * @param customer  Customer which will be checked
     * @param eventData EventData describing the event
     * @return true if the event is relevant and false if not
     */
    public static boolean isEventRelevant(Customer customer, EventData eventData) {
        return CustomerUtils.isEventRelevant(customer, eventData.getType());
    }

    /**
     * Checks if the given event caused by a customer is able to lock device/user accounts
     *
     * @param customer  Customer which will be checked
     * @param eventType the type of the event
     * @return true if the event is relevant and false if not
     */
    public static boolean isEventRelevant(Customer customer, EventType eventType) {
        boolean status = true;
        // A lock flag set to true makes only its matching event type irrelevant; every other event
        // type stays relevant.
        if (EventType.CUSTOMER_APNS_EXPIRED.equals(eventType)
                && BooleanParser.isValueTrue(customer.getPropertyValue("event.lock.customerApnsExpired"))) {
            status = false;
        } else if (EventType.CUSTOMER_NO_APNS_CERTIFICATE.equals(eventType)
                && BooleanParser.isValueTrue(customer.getPropertyValue("event.lock.noCustomerApns"))) {
            status = false;
        } else if (EventType.CUSTOMER_APNS_REVOKED.equals(eventType)
                && BooleanParser.isValueTrue(customer.getPropertyValue("event.lock.customerApnsRevoked"))) {
            status = false;
        }
        // A disabled customer makes every event irrelevant, whatever the flags say.
        status &= !customer.getDisabled();
        return status;
    }

    /**
     * Checks if VPP SToken is expired
     *
     * @return boolean status
     */
    public static boolean isVppTokenExpired(Customer customer, MdmSystemConfiguration config) {
        String tmpVPPSToken = customer.getPropertyValue("apple.vpp.stoken");
        byte[] decryptionKey = config.generateCustomerSpecificKey(customer.getCustomerId());

        if (com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.isNotBlank(tmpVPPSToken)) {
            try {

                tmpVPPSToken = new String(AES.decodeAndDecrypt(
                        tmpVPPSToken, decryptionKey), StandardCharsets.UTF_8);
            } catch (DecryptionException e) {
                LOGGER.error(String.format("%s: %s",
                        "could not decrypt decryptionKey for customer " + customer.getCustomerId(), e.getMessage()));
                LOGGER.debug("Stacktrace of caught error", e);
                // A token that cannot be decrypted counts as not expired.
                return false;
            } finally {
                if (decryptionKey != null) {
                    Arrays.fill(decryptionKey, (byte) 0);
                }
            }

            VppSToken tmp;
            try {
                tmp = VppSToken.fromJsonStringB64(tmpVPPSToken);
            } catch (IOException e) {
                // Like a token that cannot be decrypted, an unreadable token counts as not expired.
                LOGGER.error("could not read vpp token for customer " + customer.getCustomerId(), e);
                return false;
            }

            Calendar tmpSystemTime = Calendar.getInstance();
            tmpSystemTime.setTimeInMillis(System.currentTimeMillis());
            tmpSystemTime.set(Calendar.HOUR, 0);
            tmpSystemTime.set(Calendar.HOUR_OF_DAY, 0);
            tmpSystemTime.set(Calendar.MINUTE, 0);
            tmpSystemTime.set(Calendar.SECOND, 0);
            tmpSystemTime.set(Calendar.MILLISECOND, 0);

            Calendar tmpLicenseTime = Calendar.getInstance();
            tmpLicenseTime.setTimeInMillis(tmp.getExpiryDate().getTime());
            tmpLicenseTime.set(Calendar.HOUR, 0);
            tmpLicenseTime.set(Calendar.HOUR_OF_DAY, 0);
            tmpLicenseTime.set(Calendar.MINUTE, 0);
            tmpLicenseTime.set(Calendar.SECOND, 0);
            tmpLicenseTime.set(Calendar.MILLISECOND, 0);

            // This uses the same whole-day comparison as isDEPtokenExpired, so a licence expiring
            // today is not yet expired.
            return tmpLicenseTime.before(tmpSystemTime);
        } else {
            return false;
        }
    }

    /**
     * Takes a customer name and replaces all characters which are special in a
     * SSL certificate
     *
     * @param customerName the customer name to clean up
     * @return the cleaned customer name with "clean" characters
     */
    public static String normalizeCustomerNameForCertificateUsage(String customerName) {
        // These characters are special in distinguished name strings. Each one becomes a space,
        // and only the ends are trimmed: "Smith, Jones" gives "Smith  Jones". A null name throws
        // NullPointerException at trim().
        String[] searchList = {",", ";", "+", "=", "<", ">", "\"", "#"};
        String[] replacementList = new String[searchList.length];
        for (int i = 0; i < replacementList.length; i++) {
            replacementList[i] = " ";
        }
        return StringUtils.replaceEach(customerName, searchList, replacementList).trim();
    }

    /**
     * Whether a VPP token is stored for the customer.
     */
    public static boolean isVPPtokenExists(Customer customer) {
        return StringUtils.isNotEmpty(customer.getPropertyValue("apple.vpp.stoken"));
    }

    /**
     * Whether the macOS platform is enabled for the customer.
     */
    public static boolean isPlatformMacOsActiv(Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("PLATFORM_MACOS_ENABLED"));
    }

    /**
     * Export is not allowed once AFW, a DEP token or a VPP token is configured for the customer.
     */
    public static boolean isExportAllowed(Customer customer) {
        return !isAfwConfigured(customer) && !isDEPtokenExists(customer) && !isVPPtokenExists(customer);
    }

    /**
     * Stores the TeamViewer client secret encrypted with the customer key as "teamViewer.clientSecret".
     */
    public static void setTeamViewerClientSecret(Customer customer, MdmSystemConfiguration config, String clientSecret)
            throws EncryptionException {
        byte[] key = config.generateCustomerSpecificKey(customer.getCustomerId());
        try {
            customer.setProperty("teamViewer.clientSecret", AES.encryptAndEncode(clientSecret.getBytes(StandardCharsets.UTF_8), key));
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * The decrypted TeamViewer client secret, or null when none is stored or it cannot be decrypted.
     */
    public static char[] getTeamViewerClientSecret(Customer customer, MdmSystemConfiguration config) {
        String clientSecret = decryptTeamViewerProperty(customer, config, "teamViewer.clientSecret");
        return clientSecret == null ? null : clientSecret.toCharArray();
    }

    /**
     * Stores the TeamViewer token response as JSON, encrypted with the customer key, as "teamViewer.accessTokenJson".
     */
    public static void setTeamViewerAccessTokenJson(Customer customer, MdmSystemConfiguration config, ObjectMapper mapper,
            TeamViewerAccessTokenResponse tokenResponse) throws EncryptionException {
        byte[] key = config.generateCustomerSpecificKey(customer.getCustomerId());
        try {
            customer.setProperty("teamViewer.accessTokenJson", AES.encryptAndEncode(mapper.writeValueAsBytes(tokenResponse), key));
        } catch (IOException e) {
            throw new UncheckedIOException("could not serialize TeamViewer token response of " + customer, e);
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * The stored TeamViewer token response, or null when none is stored or it cannot be decrypted or read.
     */
    public static TeamViewerAccessTokenResponse getTeamViewerAccessTokenResponse(Customer customer, MdmSystemConfiguration config,
            ObjectMapper mapper) {
        String json = decryptTeamViewerProperty(customer, config, "teamViewer.accessTokenJson");
        if (json == null) {
            return null;
        }
        try {
            return mapper.readValue(json, TeamViewerAccessTokenResponse.class);
        } catch (IOException e) {
            LOGGER.error("could not read TeamViewer token response of " + customer, e);
            return null;
        }
    }

    private static String decryptTeamViewerProperty(Customer customer, MdmSystemConfiguration config, String propertyKey) {
        String encryptedValue = customer.getPropertyValue(propertyKey);
        if (StringUtils.isBlank(encryptedValue)) {
            return null;
        }
        byte[] key = config.generateCustomerSpecificKey(customer.getCustomerId());
        try {
            return new String(AES.decodeAndDecrypt(encryptedValue, key), StandardCharsets.UTF_8);
        } catch (DecryptionException e) {
            LOGGER.error("could not decrypt " + propertyKey + " of " + customer, e);
            return null;
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

}
