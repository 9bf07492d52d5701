/*
 * Static helpers that read and write a customer's settings, which are held as string properties on
 * Customer, and turn them into typed values and config objects. Encrypted values such as the SCEP
 * challenge passwords, the LDAP lookup password, the truststore password and the token payloads
 * are decoded with AES, using a per-customer key that is either passed in or derived from
 * MdmSystemConfiguration for the call. The certificate helpers share one CA keystore property:
 * createPkiIfNecessary builds the CA and RA keystores, and each create...IfNecessary method loads
 * the CA store, adds one key pair under its alias and writes the store back. SSP provisioning
 * configs live under numbered key prefixes that are read upward until the first gap, and
 * setSSPProvisioningConfig rewrites them and removes higher leftovers. Licence and feature checks
 * choose between cloud feature flags and the on-premise advanced licence by a boolean argument.
 */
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
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.tools.IntegerParser;
import com.dalvavio.mobilecontrol.server.commons.tools.KeyStoreUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.SecureRandomStringUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.CertTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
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
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jboss.logging.Logger;

/**
 * Holds only static methods over a Customer's properties; the private constructor blocks
 * instantiation, and no state is kept between calls apart from the logger.
 */
public final class CustomerUtils {

    /**
     * Used by the methods that swallow decryption, parsing or encryption failures and log them
     * instead of throwing.
     */
    private static final Logger LOGGER = Logger.getLogger(CustomerUtils.class);

    private CustomerUtils() {
    }

    /**
     * @param customer
     * @param propKey
     * @param defaultValue
     * @return property or default value
     */
    public static String getPropertyValueOrDefault(final Customer customer, final String propKey, final String defaultValue) {
        // A stored value, even an empty string, wins over the default; only an absent property,
        // reported as null, falls back to defaultValue.
        String value = customer.getPropertyValue(propKey);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Get the value of the SCEP Challenge Password
     * @param customer
     * @return the password
     */
    public static String getSCEPPassword(final Customer customer, final byte[] key) {
        // The stored value is encoded AES ciphertext; the key must be the same customer key used
        // when it was stored, or decryption fails and null is returned.
        String encryptedValue = customer.getPropertyValue("scep.challengePwd");

        if (encryptedValue != null) {
            try {
                return new String(AES.decodeAndDecrypt(encryptedValue, key), StandardCharsets.UTF_8);
            } catch (DecryptionException ex) {
                LOGGER.error("could not decrypt SCEP Challengepassword password.", ex);
            }
        }

        // Null covers both an absent property and a failed decryption, so callers cannot tell the
        // two apart from the result alone.
        return null;
    }

    /**
     * Get the value of the SCEP Challenge Password for Duo.
     * @param customer
     * @return the password
     */
    public static String getDuoSCEPPassword(final Customer customer, final byte[] key) {
        // Same flow as getSCEPPassword but reads its own key, so the two challenge passwords are
        // independent properties that may differ.
        String encryptedValue = customer.getPropertyValue("duo.scep.challengePwd");

        if (encryptedValue != null) {
            try {
                return new String(AES.decodeAndDecrypt(encryptedValue, key), StandardCharsets.UTF_8);
            } catch (DecryptionException ex) {
                LOGGER.error("could not decrypt Duo SCEP Challengepassword password.", ex);
            }
        }

        return null;
    }

    /**
     * Gets the maximum failed logins configuration.
     * If the value is not found, null is returned.
     *
     * @param customer
     * @return
     */
    public static Integer getPasswordPolicyMaxFailedLogins(final Customer customer) {
        // Blank covers null, empty and whitespace-only text, all reported as null meaning not
        // configured; any other text goes to IntegerParser, whose handling of non-numeric input
        // decides the outcome.
        String tmp = customer.getPropertyValue("pwdpolicy.maxFailedLogins");
        if (StringUtils.isBlank(tmp)) {
            return null;
        } else {
            return IntegerParser.parseInt(tmp);
        }
    }

    /**
     * Get the date when the vpp was uploaded
     * @param customer
     * @return the date
     */
    public static Date getAppleVppSTokenUploadDate(final Customer customer) {
        // The upload date is stored as epoch milliseconds in text form, so "1500" becomes a Date
        // 1.5 seconds after the epoch; an empty or absent value yields null.
        String asString = customer.getPropertyValue("apple.vpp.stoken.uploaddate");

        if (asString != null && asString.length() > 0) {
            try {
                long tmp = Long.parseLong(asString);
                return new Date(tmp);
            } catch (NumberFormatException ex) {
                // Non-numeric text is logged together with the stored value and then treated like
                // an absent date.
                LOGGER.error("could not parse VPP uploaded sToken \"" + asString + "\"", ex);
            }
        }
        return null;
    }

    /**
     * Method to remove the LDAP server config
     * @param customer
     */
    public static void removeLdapServerConfig(final Customer customer) {
        // Deletes the same fourteen keys that setLdapServerConfig removes when it is given null;
        // the two lists have to cover the same LDAP keys.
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
     * Method to get ldapServerConfig
     * @param customer
     * @return
     */
    public static LdapServerConfig getLdapServerConfig(final Customer customer, final byte[] key) {
        String tmp;
        // Stays null when no display name is stored, which is how callers learn that no LDAP
        // server is configured.
        LdapServerConfig ldapServerConfig = null;

        // The display name alone decides whether an LDAP config exists; the other keys are read
        // only after it has been found.
        final String propertyValue = customer.getPropertyValue("ldap.DisplayName");
        if (propertyValue != null) {
            try {
                ldapServerConfig = new LdapServerConfig();

                ldapServerConfig.setDisplayName(propertyValue);
                ldapServerConfig.setPrimaryUrl(customer.getPropertyValue("ldap.Url.Primary"));
                ldapServerConfig.setBackupUrl(customer.getPropertyValue("ldap.Url.Backup"));
                ldapServerConfig.setLookupSearchBase(customer.getPropertyValue("ldap.Lookup.SearchBase"));
                ldapServerConfig.setLookupUser(customer.getPropertyValue("ldap.Lookup.User"));
                ldapServerConfig.setSspLoginGroup(customer.getPropertyValue("ldap.Ssp.LoginGroup"));
                ldapServerConfig.setAlternativeGUID(customer.getPropertyValue("ldap.AlternativeGuid"));
                ldapServerConfig.setAlternativeLoginField(customer.getPropertyValue("ldap.AlternativeLoginField"));

                // The lookup password is decrypted with the caller's key; a failure here is caught
                // below, and the object is still returned with the fields that were set before
                // this step.
                ldapServerConfig.setLookupPassword(new String(AES.decodeAndDecrypt(customer.getPropertyValue("ldap.Lookup.Password"), key), StandardCharsets.UTF_8));

                // A blank type maps to LdapServerType.Unknown; non-blank text goes through
                // valueOf, which throws IllegalArgumentException for any text that is not an exact
                // constant name, and that exception is also caught below.
                tmp = customer.getPropertyValue("ldap.Type");
                if (StringUtils.isNotBlank(tmp)) {
                    ldapServerConfig.setType(LdapServerType.valueOf(customer.getPropertyValue("ldap.Type")));
                } else {
                    ldapServerConfig.setType(LdapServerType.Unknown);
                }

                // The four field-name mappings are set only when stored, so an absent key leaves
                // whatever value a new LdapServerConfig starts with.
                final String fieldValue = customer.getPropertyValue("ldap.Field.EmailAddress");
                if (fieldValue != null) {
                    ldapServerConfig.setFieldEmailAddress(fieldValue);
                }

                final String fieldUsernameValue = customer.getPropertyValue("ldap.Field.Username");
                if (fieldUsernameValue != null) {
                    ldapServerConfig.setFieldUsername(fieldUsernameValue);
                }

                final String fieldFirstnameValue = customer.getPropertyValue("ldap.Field.Firstname");
                if (fieldFirstnameValue != null) {
                    ldapServerConfig.setFieldFirstName(fieldFirstnameValue);
                }

                final String fieldLastnameValue = customer.getPropertyValue("ldap.Field.Lastname");
                if (fieldLastnameValue != null) {
                    ldapServerConfig.setFieldLastName(fieldLastnameValue);
                }

            } catch (Exception ex) {
                // Any exception is logged at warn level and not rethrown; the method then returns
                // the object as far as it was filled, not null.
                LOGGER.warn("could not parse ldap server config", ex);
            }
        }
        return ldapServerConfig;
    }

    /**
     * Method to set ldapServerConfig
     * @param customer
     * @param ldapServerConfig
     * @throws EncryptionException
     */
    public static void setLdapServerConfig(final Customer customer, final LdapServerConfig ldapServerConfig, final byte[] key) throws EncryptionException {
        // Null means remove the whole LDAP configuration; this branch deletes the same keys as
        // removeLdapServerConfig.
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
            // The required fields are written unconditionally; getType() must be non-null, and its
            // text is later read back with LdapServerType.valueOf in getLdapServerConfig, so it
            // has to be a constant name.
            customer.setProperty("ldap.DisplayName", ldapServerConfig.getDisplayName());
            customer.setProperty("ldap.Type", ldapServerConfig.getType().toString());
            customer.setProperty("ldap.Url.Primary", ldapServerConfig.getPrimaryUrl());
            customer.setProperty("ldap.Url.Backup", ldapServerConfig.getBackupUrl());
            customer.setProperty("ldap.Lookup.User", ldapServerConfig.getLookupUser());
            // Only the lookup password is stored encrypted, with the key that getLdapServerConfig
            // must later receive; an EncryptionException propagates after the properties above
            // have already been written.
            customer.setProperty("ldap.Lookup.Password", AES.encryptAndEncode(ldapServerConfig.getLookupPassword().getBytes(StandardCharsets.UTF_8), key));
            customer.setProperty("ldap.Lookup.SearchBase", ldapServerConfig.getLookupSearchBase());
            customer.setProperty("ldap.AlternativeGuid", ldapServerConfig.getAlternativeGUID());
            customer.setProperty("ldap.AlternativeLoginField", ldapServerConfig.getAlternativeLoginField());
            customer.setProperty("ldap.Ssp.LoginGroup", ldapServerConfig.getSspLoginGroup());
            // The four optional field mappings are written only when non-null, so a null field
            // keeps any value already stored under that key instead of deleting it.
            if (ldapServerConfig.getFieldEmailAddress() != null) {
                customer.setProperty("ldap.Field.EmailAddress", ldapServerConfig.getFieldEmailAddress());
            }
            if (ldapServerConfig.getFieldUsername() != null) {
                customer.setProperty("ldap.Field.Username", ldapServerConfig.getFieldUsername());
            }
            if (ldapServerConfig.getFieldFirstName() != null) {
                customer.setProperty("ldap.Field.Firstname", ldapServerConfig.getFieldFirstName());
            }
            if (ldapServerConfig.getFieldLastName() != null) {
                customer.setProperty("ldap.Field.Lastname", ldapServerConfig.getFieldLastName());
            }
        }

    }

    /**
     * Method to check whether a EAS-Proxy is configured for a particular customer.
     * <p>
     * Following checks will be performed to verify if EAS-Proxy is used in any way:
     * <ul>
     *     <li>EAS exchange URL is configured</li>
     *     <li>MTA certificate data is given</li>
     *     <li>customer reap certificate exists</li>
     * </ul>
     *
     * @param customer
     * @param mdmSystemConfig
     * @return true, if a EAS Proxy configuration exist
     */
    public static boolean isEasProxy(final Customer customer, final String firstDataMta, final MdmSystemConfiguration mdmSystemConfig) {
        boolean status = false;
        final String easExchangeUrl = mdmSystemConfig.getEasExchangeUrl();
        final String firstDataCur = customer.getPropertyValue("reap.cert.b64data.0");

        // The three sources are tested in order and the first non-blank one decides; with all
        // three blank or null the result is false. The MTA certificate data comes from the caller,
        // the customer's own data from its reap.cert.b64data.0 property.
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
     * Method to check whether a NAC Configuration is configured for a particular customer.
     * <p>
     * Following checks will be performed to verify if a NAC configuration exists:
     * <ul>
     *     <li>NAC configuration is enabled</li>
     *     <li>MTA NAC Ex- connector is configured</li>
     * </ul>
     *
     * @param customer
     * @param mdmSystemConfig
     * @return true, if a NAC configuration exist
     */
    public static boolean isNac(final Customer customer, final MdmSystemConfiguration mdmSystemConfig) {
        final String nacType = customer.getPropertyValue("nac.type");
        // The NAC type must equal one of six exact, case-sensitive identifiers; null or any other
        // text counts as not configured, e.g. "Custom" does not match "custom".
        boolean nacAvailable = StringUtils.equalsAny(nacType, "cisco_ise", "dalvavio_utm", "custom",
                        "checkpoint", "webservice", "central_wireless_integration");
        // The system-wide MTA flag is OR-ed in, so NAC counts as present when either the customer
        // type or the system configuration reports it.
        nacAvailable |= mdmSystemConfig.getNacMtaConfigured();

        return nacAvailable;
    }

    /**
     * Method to check whether the advanced Dalvavio Container email license is available for this customer.
     *
     * @param customer
     * @return true/false
     */
    public static boolean isDalvavioContainerEmailAvailable(final Customer customer, final boolean isSmcInCloud) {
        // In the cloud each container feature has its own flag read through BooleanParser; on
        // premise every container feature depends on the single advanced licence.
        if (isSmcInCloud) {
            return BooleanParser.isValueTrue(customer.getPropertyValue("cloud.feature.f_mob_container_email"));
        } else {
            return customer.getAdvancedLicenseNullSafe();
        }
    }

    /**
     * Method to check whether the advanced Dalvavio Container docs license is available for this customer.
     *
     * @param customer
     * @return true/false
     */
    public static boolean isDalvavioContainerDocsAvailable(final Customer customer, final boolean isSmcInCloud) {
        // Same pattern as the email check, keyed on the docs feature flag in the cloud.
        if (isSmcInCloud) {
            return BooleanParser.isValueTrue(customer.getPropertyValue("cloud.feature.f_mob_container_docs"));
        } else {
            return customer.getAdvancedLicenseNullSafe();
        }
    }

    /**
     * Method to check whether the advanced Dalvavio Container browser license is available for this customer.
     *
     * @param customer
     * @return true/false
     */
    public static boolean isDalvavioContainerBrowserAvailable(final Customer customer, final boolean isSmcInCloud) {
        // Same pattern, keyed on the browser feature flag in the cloud.
        if (isSmcInCloud) {
            return BooleanParser.isValueTrue(customer.getPropertyValue("cloud.feature.f_mob_container_browser"));
        } else {
            return customer.getAdvancedLicenseNullSafe();
        }
    }

    /**
     * Method to check whether the advanced Dalvavio Container MCM is available for this customer.
     *
     * @param customer
     * @return true/false
     */
    public static boolean isDalvavioContainerMcmAvailable(final Customer customer, final boolean isSmcInCloud) {
        // Same pattern, keyed on the MCM feature flag in the cloud.
        if (isSmcInCloud) {
            return BooleanParser.isValueTrue(customer.getPropertyValue("cloud.feature.f_mob_container_mcm"));
        } else {
            return customer.getAdvancedLicenseNullSafe();
        }
    }

    /**
     * Method to check whether all Dalvavio Container features are available for this customer.
     *
     * @param customer
     * @return true/false
     */
    public static boolean isDalvavioContainerAvailable(final Customer customer, final boolean isSmcInCloud) {

        // All four checks must pass. On premise they all return the same advanced-licence value,
        // so this reduces to that licence; in the cloud each of the four flags must be true, and
        // evaluation stops at the first false one.
        return isDalvavioContainerEmailAvailable(customer, isSmcInCloud) && isDalvavioContainerDocsAvailable(customer, isSmcInCloud)
                        && isDalvavioContainerBrowserAvailable(customer, isSmcInCloud) && isDalvavioContainerMcmAvailable(customer, isSmcInCloud);
    }

    /**
     * Method to check whether the advanced SMSec license is available for this customer.
     *
     * @param customer
     * @return true/false
     */
    public static boolean isSmSecAvailable(final Customer customer, final boolean isSmcInCloud) {
        // SMSec has its own cloud flag but, on premise, shares the advanced licence with the
        // container features.
        if (isSmcInCloud) {
            return BooleanParser.isValueTrue(customer.getPropertyValue("cloud.feature.f_smsec"));
        } else {
            return customer.getAdvancedLicenseNullSafe();
        }
    }

    /**
     * Method to check whether only SMSec is available for this customer.
     *
     * @param customer
     * @param isCentralMode
     * @return isSmSecOnly
     */
    public static boolean isSmSecOnly(final Customer customer, final boolean isCentralMode) {
        // On-premise, isSmcAvailable is always true, so this and isDalvavioContainerOnly can only be
        // true in the cloud.
        return !isSmcAvailable(customer, isCentralMode) && isSmSecAvailable(customer, isCentralMode);
    }

    /**
     * Method to check whether only Dalvavio Container is available for this customer.
     *
     * @param customer
     * @param isCentralMode
     * @return true/false
     */
    public static boolean isDalvavioContainerOnly(final Customer customer, final boolean isCentralMode) {
        // Example in the cloud: f_mob false and all four container flags true gives true; f_mob
        // true gives false whatever the container flags say.
        return !isSmcAvailable(customer, isCentralMode) && isDalvavioContainerAvailable(customer, isCentralMode);
    }

    /**
     * Method to check whether a SMC is available for this customer.
     *
     * @param customer
     * @param isSmcInCloud
     * @return true/false
     */
    public static boolean isSmcAvailable(final Customer customer, final boolean isSmcInCloud) {
        // Only the cloud consults the f_mob flag; with the argument false the method returns true
        // without reading any property.
        if (isSmcInCloud) {
            return BooleanParser.isValueTrue(customer.getPropertyValue("cloud.feature.f_mob"));
        } else {
            return true;
        }
    }

    /**
     * Sets all SSP actions to true.
     *
     * @param customer
     */
    public static void setDefaultSspActions(final Customer customer) {
        // Writes "1" to fourteen SSP action keys, overwriting any stored value, so every action
        // becomes enabled whatever was configured before.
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
     * Returns the {@link SSPProvisioningConfig} that matches any of the given groups the best.
     * @param groups
     * @param customer
     * @return the best matching config
     * @throws ParseException
     */
    public static SSPProvisioningConfig getSSPProvisioningConfigForGroups(final Collection<String> groups, final Customer customer) throws ParseException {
        // Empty or null groups are only logged; the loop below still runs and, with no group to
        // match, ends by returning the priority-0 default.
        if (CollectionUtils.isEmpty(groups)) {
            LOGGER.debug("lookup of matching ssp provisioning config impossible because user has no groups, default config will be used");
        }
        SSPProvisioningConfig matchingConfig = null;
        SSPProvisioningConfig defaultConfig = null;

        // getSSPProvisioningConfig returns a non-empty list, because it adds a generated default
        // when none is stored; the list is sorted again here and the first match in that order
        // wins.
        List<SSPProvisioningConfig> configs = getSSPProvisioningConfig(customer);
        Collections.sort(configs);

        for (SSPProvisioningConfig config : configs) {
            // The priority-0 entry is the fallback and never takes part in group matching; if
            // several such entries were loaded, the last one in sorted order would be kept.
            if (config.getPriority() == 0) {
                defaultConfig = config;
                continue;
            }

            if (groups != null) {
                for (String group : groups) {
                    // The config group name is lower-cased and stripped of all leading and
                    // trailing asterisks; removing any asterisk turns the test into a
                    // case-insensitive substring match, otherwise it is a case-insensitive exact
                    // match.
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

                    // Examples: "*sales*" becomes "sales" and matches user group "EU-Sales-Team";
                    // "sales" without asterisks matches "SALES" but not "EU-Sales"; a lone "*"
                    // becomes the empty string, which every group contains, so it matches any user
                    // with at least one group. Asterisks in the middle stay literal.
                    boolean match = (wildcardFound && group.toLowerCase().contains(configGroupName));
                    match |= !wildcardFound && group.equalsIgnoreCase(configGroupName);

                    if (match) {
                        matchingConfig = config;
                        // This break leaves only the group loop; the check after it stops the
                        // config loop, so the first matching config in sorted order wins.
                        break;
                    }
                }
            }

            if (matchingConfig != null) {
                break;
            }
        }

        // With no group match the default is returned; if the list holds no priority-0 entry, the
        // result is null.
        if (matchingConfig == null) {
            matchingConfig = defaultConfig;
        }

        return matchingConfig;
    }

    /**
     * Reads all SSPProvisioningConfig elements of the customer and returns them as a list.
     * @param customer
     * @return
     */
    public static List<SSPProvisioningConfig> getSSPProvisioningConfig(final Customer customer) {
        List<SSPProvisioningConfig> sspProvisioningConfigs = new ArrayList<>();

        // Indices are probed upward from 0 and the loop stops at the first index without an
        // android.enabled key, so configs after a gap are never read: with ssp.00, ssp.01 and
        // ssp.03 stored, only the first two are loaded.
        int priority = 0;
        String testPropertyValue;

        // read properties if available
        do {
            // Indices are zero-padded to two digits, e.g. priority 5 gives "ssp.05"; from 100 on
            // the prefix simply grows to three digits.
            String keyPrefix = "ssp." + String.format("%02d", priority);

            // check for existence
            testPropertyValue = CustomerUtils.getPropertyValueOrDefault(customer, keyPrefix + ".android.enabled", null);
            // The android.enabled key is the existence marker for a whole config block; if ssp.00
            // lacks it, the loop ends at once even when ssp.01 exists, and the generated default
            // is used.
            if (testPropertyValue != null) {
                SSPProvisioningConfig config = new SSPProvisioningConfig();
                config.setPriority(priority);
                // Priority 0 is the default config: its group and display names are fixed to "*"
                // and "Default", and any names stored for it are ignored.
                if (priority == 0) {
                    // default config
                    config.setGroupName("*");
                    config.setDisplayName("Default");
                } else {
                    config.setGroupName(getPropertyValueOrDefault(customer, keyPrefix + ".groupname", ""));
                    config.setDisplayName(getPropertyValueOrDefault(customer, keyPrefix + ".displayname", ""));
                }
                setAndroidTaskBundleAndDeviceGroupIds(customer, keyPrefix, config);
                setIosTaskBundleAndDeviceGroupIds(customer, keyPrefix, config);
                setMacOsTaskBundleAndDeviceGroupIds(customer, keyPrefix, config);
                setWinPhoneProfileAndDeviceGroupIds(customer, keyPrefix, config);
                setWinDesktopProfileAndDeviceGroupIds(customer, keyPrefix, config);
                setAgreementAndPostInstallText(customer, keyPrefix, config);

                // Group names are resolved last because they are looked up by the device group ids
                // that the platform readers above have just set.
                setDeviceGroupNames(customer, config);

                sspProvisioningConfigs.add(config);
            }

            priority++;
        } while (testPropertyValue != null);

        // if no config is set, add a default config
        if (sspProvisioningConfigs.isEmpty()) {
            // With no stored config a default is built from the first device group the customer
            // returns; the customer must have at least one device group, otherwise
            // iterator().next() throws NoSuchElementException.
            DeviceGroup defaultGroup = customer.getDeviceGroups().iterator().next();
            SSPProvisioningConfig config = createDefaultSspProvisioningConfig(defaultGroup);
            sspProvisioningConfigs.add(config);
        }

        // Sorted with SSPProvisioningConfig's own ordering, the same ordering
        // getSSPProvisioningConfigForGroups relies on when it picks the first match.
        Collections.sort(sspProvisioningConfigs);

        return sspProvisioningConfigs;
    }

    /**
     * Reads one platform block under the given prefix: the enabled flag through BooleanParser, and
     * each id through NumberUtils.toLong, which turns an absent or non-numeric value into -1, e.g.
     * "12a" gives -1 and "12" gives 12.
     */
    protected static void setAndroidTaskBundleAndDeviceGroupIds(final Customer customer, final String keyPrefix, final SSPProvisioningConfig config) {
        String tmp = getPropertyValueOrDefault(customer, keyPrefix + ".android.enabled", "");
        config.setAndroidEnabled(BooleanParser.isValueTrue(tmp));

        tmp = getPropertyValueOrDefault(customer, keyPrefix + ".android.taskbundleid.corporate", null);
        config.setAndroidTaskBundleIdCorporate(NumberUtils.toLong(tmp, -1L));

        tmp = getPropertyValueOrDefault(customer, keyPrefix + ".android.taskbundleid.personal", null);
        config.setAndroidTaskBundleIdPersonal(NumberUtils.toLong(tmp, -1L));

        tmp = getPropertyValueOrDefault(customer, keyPrefix + ".android.devicegroupid", null);
        config.setAndroidDeviceGroupId(NumberUtils.toLong(tmp, -1L));

    }

    /**
     * Same scheme as the Android reader for the ios keys: absent or unparsable ids become -1.
     */
    protected static void setIosTaskBundleAndDeviceGroupIds(final Customer customer, final String keyPrefix, final SSPProvisioningConfig config) {
        String tmp = getPropertyValueOrDefault(customer, keyPrefix + ".ios.enabled", "");
        config.setIosEnabled(BooleanParser.isValueTrue(tmp));

        tmp = getPropertyValueOrDefault(customer, keyPrefix + ".ios.taskbundleid.corporate", null);
        config.setIosTaskBundleIdCorporate(NumberUtils.toLong(tmp, -1L));

        tmp = getPropertyValueOrDefault(customer, keyPrefix + ".ios.taskbundleid.personal", null);
        config.setIosTaskBundleIdPersonal(NumberUtils.toLong(tmp, -1L));

        tmp = getPropertyValueOrDefault(customer, keyPrefix + ".ios.devicegroupid", null);
        config.setIosDeviceGroupId(NumberUtils.toLong(tmp, -1L));
    }

    /**
     * Same scheme for the macos keys, with the same -1 fallback.
     */
    protected static void setMacOsTaskBundleAndDeviceGroupIds(final Customer customer, final String keyPrefix, final SSPProvisioningConfig config) {
        String tmp = getPropertyValueOrDefault(customer, keyPrefix + ".macos.enabled", "");
        config.setMacOsEnabled(BooleanParser.isValueTrue(tmp));

        tmp = getPropertyValueOrDefault(customer, keyPrefix + ".macos.taskbundleid.corporate", null);
        config.setMacOsTaskBundleIdCorporate(NumberUtils.toLong(tmp, -1L));

        tmp = getPropertyValueOrDefault(customer, keyPrefix + ".macos.taskbundleid.personal", null);
        config.setMacOsTaskBundleIdPersonal(NumberUtils.toLong(tmp, -1L));

        tmp = getPropertyValueOrDefault(customer, keyPrefix + ".macos.devicegroupid", null);
        config.setMacOsDeviceGroupId(NumberUtils.toLong(tmp, -1L));
    }

    /**
     * The winphone block stores profile ids instead of task bundle ids, under profileid.corporate
     * and profileid.personal; absent or unparsable values still become -1.
     */
    protected static void setWinPhoneProfileAndDeviceGroupIds(final Customer customer, final String keyPrefix, final SSPProvisioningConfig config) {
        String tmp = getPropertyValueOrDefault(customer, keyPrefix + ".winphone.enabled", "");
        config.setWinPhoneEnabled(BooleanParser.isValueTrue(tmp));

        tmp = getPropertyValueOrDefault(customer, keyPrefix + ".winphone.profileid.corporate", null);
        config.setWinPhoneProfileIdCorporate(NumberUtils.toLong(tmp, -1L));

        tmp = getPropertyValueOrDefault(customer, keyPrefix + ".winphone.profileid.personal", null);
        config.setWinPhoneProfileIdPersonal(NumberUtils.toLong(tmp, -1L));

        tmp = getPropertyValueOrDefault(customer, keyPrefix + ".winphone.devicegroupid", null);
        config.setWinPhoneDeviceGroupId(NumberUtils.toLong(tmp, -1L));
    }

    /**
     * The windesktop block uses task bundle ids again, read with the same -1 fallback.
     */
    protected static void setWinDesktopProfileAndDeviceGroupIds(final Customer customer, final String keyPrefix, final SSPProvisioningConfig config) {
        String tmp = getPropertyValueOrDefault(customer, keyPrefix + ".windesktop.enabled", "");
        config.setWinDesktopEnabled(BooleanParser.isValueTrue(tmp));

        tmp = getPropertyValueOrDefault(customer, keyPrefix + ".windesktop.taskbundleid.corporate", null);
        config.setWinDesktopTaskBundleIdCorporate(NumberUtils.toLong(tmp, -1L));

        tmp = getPropertyValueOrDefault(customer, keyPrefix + ".windesktop.taskbundleid.personal", null);
        config.setWinDesktopTaskBundleIdPersonal(NumberUtils.toLong(tmp, -1L));

        tmp = getPropertyValueOrDefault(customer, keyPrefix + ".windesktop.devicegroupid", null);
        config.setWinDesktopDeviceGroupId(NumberUtils.toLong(tmp, -1L));
    }

    /**
     * Only the two enabled flags are read here; this method loads no agreement or message text.
     */
    protected static void setAgreementAndPostInstallText(Customer customer, String keyPrefix, SSPProvisioningConfig config) {
        String tmp = getPropertyValueOrDefault(customer, keyPrefix + ".agreementtext.enabled", "");
        config.setEnableAgreement(BooleanParser.isValueTrue(tmp));

        tmp = getPropertyValueOrDefault(customer, keyPrefix + ".postinstallmessage.enabled", "");
        config.setEnablePostInstallText(BooleanParser.isValueTrue(tmp));
    }

    /**
     * Compares every device group with each platform's stored id and copies the group's name on a
     * match; an id left at -1 gets a name only if some group carries that id, and if ids repeat,
     * the last matching group wins.
     */
    protected static void setDeviceGroupNames(Customer customer, SSPProvisioningConfig config) {
        for (DeviceGroup group : customer.getDeviceGroups()) {
            if (group.getDeviceGroupId().equals(config.getAndroidDeviceGroupId())) {
                config.setAndroidDeviceGroupName(group.getName());
            }
            if (group.getDeviceGroupId().equals(config.getIosDeviceGroupId())) {
                config.setIosDeviceGroupName(group.getName());
            }
            if (group.getDeviceGroupId().equals(config.getMacOsDeviceGroupId())) {
                config.setMacOsDeviceGroupName(group.getName());
            }
            if (group.getDeviceGroupId().equals(config.getWinPhoneDeviceGroupId())) {
                config.setWinPhoneDeviceGroupName(group.getName());
            }
            if (group.getDeviceGroupId().equals(config.getWinDesktopDeviceGroupId())) {
                config.setWinDesktopDeviceGroupName(group.getName());
            }
        }
    }

    /**
     * Creates a default SSP config element - should always have priority 0.
     *
     * @param defaultGroup
     * @return
     */
    public static SSPProvisioningConfig createDefaultSspProvisioningConfig(final DeviceGroup defaultGroup) {
        // Builds the fallback used when nothing is stored: priority 0, group "*", every platform
        // disabled, all task bundle and profile ids -1, and every platform pointed at the given
        // group's id and name.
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
        config.setMacOsDeviceGroupId(defaultGroup.getDeviceGroupId());
        config.setMacOsDeviceGroupName(defaultGroup.getName());
        config.setMacOsEnabled(false);
        config.setMacOsTaskBundleIdCorporate(-1L);
        config.setMacOsTaskBundleIdPersonal(-1L);
        config.setWinPhoneDeviceGroupId(defaultGroup.getDeviceGroupId());
        config.setWinPhoneDeviceGroupName(defaultGroup.getName());
        config.setWinPhoneEnabled(false);
        config.setWinPhoneProfileIdCorporate(-1L);
        config.setWinPhoneProfileIdPersonal(-1L);
        config.setWinDesktopDeviceGroupId(defaultGroup.getDeviceGroupId());
        config.setWinDesktopDeviceGroupName(defaultGroup.getName());
        config.setWinDesktopEnabled(false);
        config.setWinDesktopTaskBundleIdCorporate(-1L);
        config.setWinDesktopTaskBundleIdPersonal(-1L);
        config.setEnableAgreement(false);
        config.setEnablePostInstallText(false);

        return config;
    }

    /**
     * Sets the list of {@link SSPProvisioningConfig} as properties to the customer instance.
     * Removes any previous properties for ssp provisioning.
     * @param customer
     * @param sspProvisioningConfigs list of the configs. Priority 0 for the default config.
     */
    public static void setSSPProvisioningConfig(final Customer customer, final List<SSPProvisioningConfig> sspProvisioningConfigs) {
        // Sorts the caller's list in place, writes each config under its own priority prefix and
        // tracks the highest priority seen, which bounds the cleanup after the loop.
        int highestPriority = 0;
        Collections.sort(sspProvisioningConfigs);

        for (SSPProvisioningConfig config : sspProvisioningConfigs) {
            if (highestPriority < config.getPriority()) {
                highestPriority = config.getPriority();
            }
            String keyPrefix = "ssp." + String.format("%02d", config.getPriority());
            // Priority 0 also gets its group and display names written, although
            // getSSPProvisioningConfig replaces them with "*" and "Default" when reading.
            customer.setProperty(keyPrefix + ".groupname", config.getGroupName());
            customer.setProperty(keyPrefix + ".displayname", config.getDisplayName());
            // Booleans are written through BooleanParser.parseStringNumber and ids as decimal
            // text, so an id of -1 is stored as "-1" and reads back as -1.
            customer.setProperty(keyPrefix + ".android.enabled", BooleanParser.parseStringNumber(config.isAndroidEnabled()));
            customer.setProperty(keyPrefix + ".android.taskbundleid.corporate", String.valueOf(config.getAndroidTaskBundleIdCorporate()));
            customer.setProperty(keyPrefix + ".android.taskbundleid.personal", String.valueOf(config.getAndroidTaskBundleIdPersonal()));
            customer.setProperty(keyPrefix + ".android.devicegroupid", String.valueOf(config.getAndroidDeviceGroupId()));
            customer.setProperty(keyPrefix + ".ios.enabled", BooleanParser.parseStringNumber(config.isIosEnabled()));
            customer.setProperty(keyPrefix + ".ios.taskbundleid.corporate", String.valueOf(config.getIosTaskBundleIdCorporate()));
            customer.setProperty(keyPrefix + ".ios.taskbundleid.personal", String.valueOf(config.getIosTaskBundleIdPersonal()));
            customer.setProperty(keyPrefix + ".ios.devicegroupid", String.valueOf(config.getIosDeviceGroupId()));
            customer.setProperty(keyPrefix + ".macos.enabled", BooleanParser.parseStringNumber(config.isMacOsEnabled()));
            customer.setProperty(keyPrefix + ".macos.taskbundleid.corporate", String.valueOf(config.getMacOsTaskBundleIdCorporate()));
            customer.setProperty(keyPrefix + ".macos.taskbundleid.personal", String.valueOf(config.getMacOsTaskBundleIdPersonal()));
            customer.setProperty(keyPrefix + ".macos.devicegroupid", String.valueOf(config.getMacOsDeviceGroupId()));
            customer.setProperty(keyPrefix + ".winphone.enabled", BooleanParser.parseStringNumber(config.isWinPhoneEnabled()));
            customer.setProperty(keyPrefix + ".winphone.profileid.corporate", String.valueOf(config.getWinPhoneProfileIdCorporate()));
            customer.setProperty(keyPrefix + ".winphone.profileid.personal", String.valueOf(config.getWinPhoneProfileIdPersonal()));
            customer.setProperty(keyPrefix + ".winphone.devicegroupid", String.valueOf(config.getWinPhoneDeviceGroupId()));
            customer.setProperty(keyPrefix + ".windesktop.enabled", BooleanParser.parseStringNumber(config.isWinDesktopEnabled()));
            customer.setProperty(keyPrefix + ".windesktop.taskbundleid.corporate", String.valueOf(config.getWinDesktopTaskBundleIdCorporate()));
            customer.setProperty(keyPrefix + ".windesktop.taskbundleid.personal", String.valueOf(config.getWinDesktopTaskBundleIdPersonal()));
            customer.setProperty(keyPrefix + ".windesktop.devicegroupid", String.valueOf(config.getWinDesktopDeviceGroupId()));
            customer.setProperty(keyPrefix + ".agreementtext.enabled", BooleanParser.parseStringNumber(config.isEnableAgreement()));
            customer.setProperty(keyPrefix + ".postinstallmessage.enabled", BooleanParser.parseStringNumber(config.isEnablePostInstallText()));
        }

        // delete all other configs which are now no longer existent
        highestPriority++;
        String testPropValue;
        // Cleanup starts one above the highest written priority and deletes blocks until it
        // reaches an index without android.enabled. Example: stored 0 to 4, new list 0 to 2, so 3
        // and 4 are deleted and the loop stops at 5. Indices at or below the highest written one
        // are not touched.
        do {
            String keyPrefix = "ssp." + String.format("%02d", highestPriority);
            testPropValue = customer.getPropertyValue(keyPrefix + ".android.enabled");
            if (testPropValue != null) {
                // delete all properties of that config
                customer.deleteProperty(keyPrefix + ".groupname");
                customer.deleteProperty(keyPrefix + ".displayname");
                customer.deleteProperty(keyPrefix + ".android.enabled");
                customer.deleteProperty(keyPrefix + ".android.taskbundleid.corporate");
                customer.deleteProperty(keyPrefix + ".android.taskbundleid.personal");
                customer.deleteProperty(keyPrefix + ".android.devicegroupid");
                // The two afw.enforcement keys are removed here even though no method in this
                // class reads or writes them.
                customer.deleteProperty(keyPrefix + ".android.afw.enforcement.corporate");
                customer.deleteProperty(keyPrefix + ".android.afw.enforcement.personal");
                customer.deleteProperty(keyPrefix + ".ios.enabled");
                customer.deleteProperty(keyPrefix + ".ios.taskbundleid.corporate");
                customer.deleteProperty(keyPrefix + ".ios.taskbundleid.personal");
                customer.deleteProperty(keyPrefix + ".ios.devicegroupid");
                customer.deleteProperty(keyPrefix + ".macos.enabled");
                customer.deleteProperty(keyPrefix + ".macos.taskbundleid.corporate");
                customer.deleteProperty(keyPrefix + ".macos.taskbundleid.personal");
                customer.deleteProperty(keyPrefix + ".macos.devicegroupid");
                customer.deleteProperty(keyPrefix + ".winphone.enabled");
                customer.deleteProperty(keyPrefix + ".winphone.profileid.corporate");
                customer.deleteProperty(keyPrefix + ".winphone.profileid.personal");
                customer.deleteProperty(keyPrefix + ".winphone.devicegroupid");
                customer.deleteProperty(keyPrefix + ".windesktop.enabled");
                customer.deleteProperty(keyPrefix + ".windesktop.taskbundleid.corporate");
                customer.deleteProperty(keyPrefix + ".windesktop.taskbundleid.personal");
                customer.deleteProperty(keyPrefix + ".windesktop.devicegroupid");
                customer.deleteProperty(keyPrefix + ".agreementtext.enabled");
                customer.deleteProperty(keyPrefix + ".postinstallmessage.enabled");
            }
            highestPriority++;
        } while (testPropValue != null);
    }

    /**
     * Method to check if Android platform is active.
     * @param customer
     */
    public static boolean isPlatformAndroidActive(final Customer customer) {
        // Each platform check reads its own PLATFORM_..._ENABLED flag through BooleanParser; an
        // absent property is passed on as null.
        return BooleanParser.isValueTrue(customer.getPropertyValue("PLATFORM_ANDROID_ENABLED"));
    }

    /**
     * Method to check if iOS platform is active.
     * @param customer
     */
    public static boolean isPlatformIosActive(final Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("PLATFORM_IOS_ENABLED"));
    }

    /**
     * Method to check if WindowsPhone platform is active.
     * @param customer
     */
    public static boolean isPlatformWindowsPhoneActive(final Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("PLATFORM_WINDOWSPHONE_ENABLED"));
    }

    /**
     * Method to check if WindowsDesktop platform is active.
     * @param customer
     */
    public static boolean isPlatformWindowsDesktopActive(final Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("PLATFORM_WINDOWSDESKTOP_ENABLED"));
    }

    /**
     * Method to check if AndroidIoT platform is active.
     * @param customer
     */
    public static boolean isPlatformAndroidIotActive(final Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("PLATFORM_ANDROIDIOT_ENABLED"));
    }

    /**
     * Method to check if WindowsIot platform is active.
     * @param customer
     */
    public static boolean isPlatformWindowsIotActive(final Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("PLATFORM_WINDOWSIOT_ENABLED"));
    }
    
    /**
     * Method to check if macOS platform is active.
     * @param customer
     */
    public static boolean isPlatformMacOsActiv(final Customer customer) {
        // The macOS check follows the same pattern with its own flag.
        return BooleanParser.isValueTrue(customer.getPropertyValue("PLATFORM_MACOS_ENABLED"));
    }

    /**
     * Method to get the mode of user-management configured for a customer.
     * <p>
     * If no mode is configured, <i>none</i> will be returned, otherwise the configured value.
     *
     * @param customer
     * @return usermanagement mode
     */
    public static String getUserManagementMode(final Customer customer) {
        // Blank covers null, empty and whitespace-only text, reported as "none"; any other text is
        // returned unchanged, without checking it against the known modes.
        if (StringUtils.isBlank(customer.getPropertyValue("general.usermanagement.mode"))) {
            return "none";
        }

        return customer.getPropertyValue("general.usermanagement.mode");
    }

    /**
     * Method to check if APNS certificate is installed.
     *
     * @param customer
     * @return true, if certificate has been installed
     */
    public static boolean isApnsCertificateInstalled(final Customer customer) {
        boolean installed = false;

        // Only presence is tested: any non-empty stored keystore text counts as installed, without
        // opening or validating it.
        if (StringUtils.isNotEmpty(customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE"))) {
            installed = true;
        }

        return installed;
    }

    /**
     * Create the PKI for a customer if there is no ca and ra certificate.
     * @param customer to create the certificates for
     * @param config
     * @return true if a new pki was created and saved to the customer
     * @throws CertificateException
     */
    public static boolean createPkiIfNecessary(final Customer customer, final MdmSystemConfiguration config) throws CertificateException {
        boolean created = false;
        // The RA keystore property marks an existing PKI; it is written last below, so a failure
        // before that point leaves it blank and a later call builds both keystores again.
        String check = customer.getPropertyValue("X509_RA_PKCS12");
        if (StringUtils.isBlank(check)) {
            LOGGER.info("creating new PKI for " + customer);
            // Both keystores are protected by the Base64 text of the customer-specific key;
            // loadCustomerCAKeystore derives its password the same way, so the two derivations
            // must stay in step.
            byte[] key = config.generateCustomerSpecificKey(customer.getCustomerId());
            char[] keyStorePwd = Base64.encodeBase64String(key).toCharArray();

            try (ByteArrayOutputStream caKeyStoreOut = new ByteArrayOutputStream();
                            ByteArrayOutputStream raKeyStoreOut = new ByteArrayOutputStream()) {

                String customerUrl = config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));

                // create CA
                String issuer = "CN=" + customerUrl + ", OU=Dalvavio Mobile CA, O=Dalvavio Ltd.";
                String subject = "CN=" + customerUrl + ", OU=Dalvavio Mobile CA, O=Dalvavio Ltd.";

                // The CA is self-issued, with issuer and subject both built from the customerised
                // server URL; its validity in days comes from the system configuration.
                KeyStore caKeyStore = CertTools.createCertificationAuthority(issuer, subject, config.getCorePkiCACertValidityDays(), keyStorePwd);
                caKeyStore.store(caKeyStoreOut, keyStorePwd);
                customer.setProperty("X509_CA_PKCS12", Base64.encodeBase64String(caKeyStoreOut.toByteArray()));

                // create RA
                subject = "CN=" + customerUrl + ", OU=Dalvavio Mobile RA, O=Dalvavio Ltd.";
                // The RA is created from the CA keystore just built, so the CA step must run
                // first; its subject differs from the CA's only in the OU.
                KeyStore raKeyStore = CertTools.createRegistrationAuthority(subject, config.getCorePkiRACertValidityDays(), caKeyStore, keyStorePwd);
                raKeyStore.store(raKeyStoreOut, keyStorePwd);
                customer.setProperty("X509_RA_PKCS12", Base64.encodeBase64String(raKeyStoreOut.toByteArray()));
                created = true;
            } catch (Exception ex) {
                // Any failure, including keystore I/O, is wrapped in a CertificateException; by
                // then the CA property may already have been written.
                throw new CertificateException("could not create customer pki", ex);
            } finally {
                // The derived key and the password characters are overwritten on every exit path
                // so they do not linger in memory after the call.
                Arrays.fill(key, (byte) 0x0);
                Arrays.fill(keyStorePwd, (char) 0x0);
            }
        }

        return created;
    }

    /**
     * Loads the customer CA certificate store.
     * @param customer
     * @param customerKey
     * @return the certificate store or null if there is no CA keystore
     * @throws GeneralSecurityException
     */
    public static KeyStore loadCustomerCAKeystore(final Customer customer, final byte[] customerKey) throws GeneralSecurityException {
        // Returns null when no CA keystore is stored, which the certificate getters below turn
        // into a null result.
        String customerCaKeyStoreB64 = customer.getPropertyValue("X509_CA_PKCS12");
        if (StringUtils.isBlank(customerCaKeyStoreB64)) {
            return null;
        }

        KeyStore caKeyStore = null;
        // The password is the Base64 text of the customer key, matching how the PKI and the
        // create...IfNecessary methods stored the keystore; the caller keeps ownership of
        // customerKey and this method does not clear it.
        char[] keyStorePwd = Base64.encodeBase64String(customerKey).toCharArray();
        try (InputStream in = new ByteArrayInputStream(Base64.decodeBase64(customerCaKeyStoreB64))) {
            caKeyStore = KeyStore.getInstance("PKCS12");
            caKeyStore.load(in, keyStorePwd);
        } catch (IOException ex) {
            // KeyStore.load reports a wrong password or damaged data as IOException; it is
            // rethrown here as GeneralSecurityException so callers handle a single exception type.
            throw new GeneralSecurityException(ex);
        } finally {
            if (keyStorePwd != null) {
                Arrays.fill(keyStorePwd, 'x');
            }
        }

        return caKeyStore;
    }

    /**
     * Create the customer specific SGN certificate and add it to the CA keystore if it does not exists.
     * @param customer
     * @param config
     * @return true if a new certificate was created.
     * @throws GeneralSecurityException
     */
    public static boolean createSGNCertificateIfNecessary(final Customer customer, final MdmSystemConfiguration config) throws GeneralSecurityException {
        boolean created = false;
        byte[] customerKey = null;
        char[] keyStorePwd = null;

        try (ByteArrayOutputStream keyStoreOut = new ByteArrayOutputStream()) {
            // Ensures the CA and RA keystores exist before the CA store is loaded, so a fresh
            // customer gets a whole PKI plus the SGN key pair in one call.
            createPkiIfNecessary(customer, config);

            customerKey = config.generateCustomerSpecificKey(customer.getCustomerId());
            KeyStore caKeystore = loadCustomerCAKeystore(customer, customerKey);

            // The alias smc_sgn marks an existing SGN key pair; when it is present, nothing is
            // written and false is returned.
            if (!caKeystore.containsAlias("smc_sgn")) {
                keyStorePwd = Base64.encodeBase64String(customerKey).toCharArray();

                // prepare issuer and subject
                String cn = "CN=" + customer.getCustomerId() + "-" + customer.getInsertDate().getTime();
                // The CN joins the customer id and the insert date in epoch milliseconds, e.g. id
                // 42 and 1234 ms give "CN=42-1234"; the organisation is the customer name with
                // characters that carry meaning in distinguished names replaced.
                String customerName = CustomerUtils.normalizeCustomerNameForCertificateUsage(customer.getName());
                String issuer = cn + ", OU=SMC SGN, O=" + customerName;
                String subject = cn + ", OU=SMC SGN, O=" + customerName;

                // create key pair and save certificate store
                caKeystore = CertTools.createNewKeyPair(caKeystore, "smc_sgn", issuer, subject, config.getCorePkiCACertValidityDays(), keyStorePwd);
                // The keystore returned by CertTools is stored under the same password and
                // replaces the CA property, so the new alias persists with the customer.
                caKeystore.store(keyStoreOut, keyStorePwd);
                customer.setProperty("X509_CA_PKCS12", Base64.encodeBase64String(keyStoreOut.toByteArray()));
                created = true;
            }
        } catch (Exception ex) {
            // Every failure, including a failed PKI creation or a CA store that could not be
            // loaded, surfaces as GeneralSecurityException with the cause attached.
            throw new GeneralSecurityException("could not create sgn certificate", ex);
        } finally {
            // The derived key and password are cleared on all paths; keyStorePwd stays null when
            // the alias already existed.
            if (customerKey != null) {
                Arrays.fill(customerKey, (byte) 0x0);
            }
            if (keyStorePwd != null) {
                Arrays.fill(keyStorePwd, 'x');
            }
        }

        return created;
    }

    /**
     * Create a request signature certificate signed by the customers CA
     *
     * @param customer
     * @param config
     * @return true if a new signature certificate was created.
     * @throws GeneralSecurityException
     */
    public static boolean createSignatureCertificateIfNecessary(Customer customer, MdmSystemConfiguration config) throws GeneralSecurityException {
        boolean created = false;
        byte[] customerKey = null;
        char[] keyStorePwd = null;

        try (ByteArrayOutputStream keyStoreOut = new ByteArrayOutputStream()) {
            createPkiIfNecessary(customer, config);

            customerKey = config.generateCustomerSpecificKey(customer.getCustomerId());
            KeyStore caKeystore = loadCustomerCAKeystore(customer, customerKey);

            // Same flow as the SGN certificate, under the alias smc_signature.
            if (!caKeystore.containsAlias("smc_signature")) {
                keyStorePwd = Base64.encodeBase64String(customerKey).toCharArray();

                // prepare issuer and subject
                String cn = "CN=" + DigestUtils.sha256Hex(customer.getCustomerId() + "-" + customer.getInsertDate().getTime());
                // Unlike the SGN certificate, the CN is the 64-character SHA-256 hex digest of
                // "id-insertMillis", and the issuer's organisation is the customerised server URL
                // while the subject's is the normalised customer name.
                String customerName = CustomerUtils.normalizeCustomerNameForCertificateUsage(customer.getName());
                String issuer = cn + ", OU=SMC, O=" + config.getCustomerizedServerUrl(customer);
                String subject = cn + ", OU=SMC, O=" + customerName;

                // create key pair and save certificate store
                caKeystore = CertTools.createNewKeyPair(caKeystore, "smc_signature", issuer, subject, config.getCorePkiCACertValidityDays(), keyStorePwd);
                caKeystore.store(keyStoreOut, keyStorePwd);
                customer.setProperty("X509_CA_PKCS12", Base64.encodeBase64String(keyStoreOut.toByteArray()));
                created = true;
            }
        } catch (Exception ex) {
            throw new GeneralSecurityException("could not create signature certificate", ex);
        } finally {
            if (customerKey != null) {
                Arrays.fill(customerKey, (byte) 0x0);
            }
            if (keyStorePwd != null) {
                Arrays.fill(keyStorePwd, 'x');
            }
        }

        return created;
    }

    /**
     * Loads the CA keystore with the caller's key and returns the entry under smc_sgn; the result
     * is null when no CA keystore is stored or, as KeyStore.getCertificate does, when the alias is
     * absent.
     */
    public static X509Certificate getCustomerSGNCertificate(Customer customer, byte[] customerKey) throws GeneralSecurityException {
        KeyStore caKeyStore = loadCustomerCAKeystore(customer, customerKey);
        if (caKeyStore == null) {
            return null;
        }

        return (X509Certificate) caKeyStore.getCertificate("smc_sgn");
    }

    /**
     * Same as the SGN getter, for the alias smc_signature.
     */
    public static X509Certificate getCustomerSignatureCertificate(Customer customer, byte[] customerKey) throws GeneralSecurityException {
        KeyStore caKeyStore = loadCustomerCAKeystore(customer, customerKey);
        if (caKeyStore == null) {
            return null;
        }

        return (X509Certificate) caKeyStore.getCertificate("smc_signature");
    }

    /**
     * Creates a new key pair and signs a certificate signed by the CA keystore of the customer
     * @param customer
     * @param config
     * @return true if a new certificate was created
     * @throws GeneralSecurityException
     */
    public static boolean createAppleDEPCertificateIfNecessary(Customer customer, MdmSystemConfiguration config) throws GeneralSecurityException {
        boolean created = false;
        byte[] customerKey = null;
        char[] keyStorePwd = null;
        try (ByteArrayOutputStream keyStoreOut = new ByteArrayOutputStream()) {
            createPkiIfNecessary(customer, config);

            customerKey = config.generateCustomerSpecificKey(customer.getCustomerId());
            KeyStore caKeystore = loadCustomerCAKeystore(customer, customerKey);

            // Same flow again, under the alias smc_apple_dep, with the CN built as for the SGN
            // certificate and its own OU.
            if (!caKeystore.containsAlias("smc_apple_dep")) {
                keyStorePwd = Base64.encodeBase64String(customerKey).toCharArray();

                // prepare issuer and subject
                String cn = "CN=" + customer.getCustomerId() + "-" + customer.getInsertDate().getTime();
                String customerName = CustomerUtils.normalizeCustomerNameForCertificateUsage(customer.getName());
                String issuer = cn + ", OU=SMC APPLE DEP, O=" + customerName;
                String subject = cn + ", OU=SMC APPLE DEP, O=" + customerName;

                // create key pair and save certificate store
                caKeystore = CertTools.createNewKeyPair(caKeystore, "smc_apple_dep", issuer, subject, config.getCorePkiCACertValidityDays(), keyStorePwd);
                caKeystore.store(keyStoreOut, keyStorePwd);
                customer.setProperty("X509_CA_PKCS12", Base64.encodeBase64String(keyStoreOut.toByteArray()));
                created = true;
            }
        } catch (Exception ex) {
            throw new GeneralSecurityException("could not create apple DEP certificate", ex);
        } finally {
            if (customerKey != null) {
                Arrays.fill(customerKey, (byte) 0x0);
            }
            if (keyStorePwd != null) {
                Arrays.fill(keyStorePwd, 'x');
            }
        }

        return created;
    }

    /**
     * Null when either the CA keystore or the smc_apple_dep entry is missing.
     */
    public static X509Certificate getCustomerAppleDEPCertificate(Customer customer, byte[] customerKey) throws GeneralSecurityException {
        KeyStore caKeyStore = loadCustomerCAKeystore(customer, customerKey);
        if (caKeyStore == null) {
            return null;
        }
        return (X509Certificate) caKeyStore.getCertificate("smc_apple_dep");
    }

    /**
     * Returns the entry under smc_ca, or null when no CA keystore is stored or the alias is
     * absent.
     */
    public static X509Certificate getCustomerCaCertificate(Customer customer, byte[] customerKey) throws GeneralSecurityException {
        KeyStore caKeyStore = loadCustomerCAKeystore(customer, customerKey);
        if (caKeyStore == null) {
            return null;
        }
        return (X509Certificate) caKeyStore.getCertificate("smc_ca");
    }

    /**
     * Method to check if any container is available for this customer.
     *
     * @param customer
     * @param isSmcInCloud
     * @return true/false
     */
    public static boolean isAnyContainerAvailable(final Customer customer, final boolean isSmcInCloud) {
        // Evaluated in order with short-circuiting: the four container features, then an afw
        // enterprise id, then a licence key; the first true result ends the evaluation.
        return isDalvavioContainerAvailable(customer, isSmcInCloud) || isAfwConfigured(customer) || isKnoxLicenseAvailable(customer);
    }

    /**
     * Check if samsung knox license is available
     *
     * @param customer
     * @return true/false
     */
    public static boolean isKnoxLicenseAvailable(final Customer customer) {
        // Any non-blank licence key counts; its content is not validated.
        return StringUtils.isNotBlank(customer.getPropertyValue("samsung.knox.licenseKey"));
    }

    /**
     * Check if activation lock bypass is activated.
     *
     * @param customer
     * @return true/false
     */
    public static boolean isActivationLockBypassActivated(final Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("native.ios.activationLockBypassEnabled"));
    }

    /**
     * Returns the preselect ownership for the device ownership selection in ssp.
     * @param customer
     * @return
     */
    public static SspPreselectedOwnership getSspDeviceOwnershipPreselect(final Customer customer) {
        // A non-empty value must be the exact name of an SspPreselectedOwnership constant,
        // otherwise valueOf throws IllegalArgumentException; an empty or absent value gives
        // NO_PRESELECT.
        String tmpValue = customer.getPropertyValue("ssp.deviceOwnershipPreselect");
        if (StringUtils.isNotEmpty(tmpValue)) {
            return SspPreselectedOwnership.valueOf(customer.getPropertyValue("ssp.deviceOwnershipPreselect"));
        }
        return SspPreselectedOwnership.NO_PRESELECT;
    }

    /**
     * Reads the sgn configuration of the customer.
     *
     * @return the knox sgn configuration values or null if none is defined
     */
    public static SgnServerConfiguration readSgnServerConfiguration(final Customer customer) {

        // Only the server URL is carried over; a blank URL means no SGN configuration and yields
        // null.
        String url = customer.getPropertyValue("sgn.serverUrl");
        if (StringUtils.isBlank(url)) {
            return null;
        }

        SgnServerConfiguration config = new SgnServerConfiguration();
        config.setSgnServerUrl(url);
        return config;
    }

    /**
     * Method to check whether a apple DEP token exists for this customer.
     *
     * @param customer
     * @return true/false
     */
    public static boolean isDEPtokenExists(final Customer customer) {
        boolean exists = false;
        // Uses isNotEmpty, so a whitespace-only token counts as existing here, whereas
        // isDEPtokenExpired treats it as blank and returns false.
        if (StringUtils.isNotEmpty(customer.getPropertyValue("apple.dep.serverToken"))) {
            exists = true;
        }
        return exists;
    }

    /**
     * Method to check if a DEP token is expired of the customer.
     *
     * @param customer
     * @param config
     * @return true, if token is expired
     */
    public static boolean isDEPtokenExpired(final Customer customer, final MdmSystemConfiguration config) {
        String serverTokenString = "";
        ObjectMapper mapper = new ObjectMapper();
        byte[] decryptionKey = null;
        try {
            serverTokenString = customer.getPropertyValue("apple.dep.serverToken");
            // A blank token is reported as not expired; whether a token exists at all is answered
            // by isDEPtokenExists.
            if (!StringUtils.isNotBlank(serverTokenString)) {
                return false;
            }

            decryptionKey = config.generateCustomerSpecificKey(customer.getCustomerId());
            // The token is stored encrypted under the derived customer key and decrypts to JSON,
            // whose accessTokenExpiry must be a date-time with offset or zone that
            // ZonedDateTime.parse accepts.
            serverTokenString = new String(AES.decodeAndDecrypt(serverTokenString, decryptionKey), StandardCharsets.UTF_8);

            ServerToken serverToken = mapper.readValue(serverTokenString, ServerToken.class);
            Date appleDepServerExpiryDate = Date.from(ZonedDateTime.parse(serverToken.getAccessTokenExpiry()).toInstant());

            // Both times are truncated to midnight in the JVM's default time zone, so only
            // calendar days are compared: an expiry at 23:00 yesterday counts as expired, one at
            // 01:00 today does not, since equal days are not before each other.
            Calendar tmpSystemTime = Calendar.getInstance();
            tmpSystemTime.setTimeInMillis(System.currentTimeMillis());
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

            return tmpDepTokenTime.before(tmpSystemTime);
        } catch (Exception e) {
            // Decryption, JSON or date parsing failures are logged and end in false, the same
            // answer as for a valid, unexpired token.
            LOGGER.error(e);
        } finally {
            // The derived key is cleared on every path, including the early return for a blank
            // token, where it is still null.
            if (decryptionKey != null) {
                Arrays.fill(decryptionKey, (byte) 0x0);
                decryptionKey = null;
            }
            serverTokenString = null;
        }
        return false;
    }

    /**
     * Method to get SSL truststore password.
     *
     * @param customer
     * @param mdmSystemConfiguration
     * @return password
     */
    public static String getSSLTrustStorePassword(final Customer customer, final MdmSystemConfiguration mdmSystemConfiguration) {
        byte[] key = null;

        // Three outcomes: a blank stored value gives "", successful decryption gives the password,
        // and a failure gives null after a fatal log; getSSLTrustStoreKeyStore treats the first
        // and last alike.
        String value = customer.getPropertyValue("config.SSLTrustStorePassword");
        if (StringUtils.isBlank(value)) {
            return "";
        }

        try {
            key = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());
            return new String(AES.decodeAndDecrypt(value, key), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            LOGGER.fatal("could not decrypt config value for parameter \"config.SSLTrustStorePassword\"", ex);
            return null;
        } finally {
            if (key != null) {
                Arrays.fill(key, (byte) 0x0);
            }
        }
    }

    /**
     * Loads the customer's SSL truststore from its property, first creating and storing an empty
     * one when none exists, and returns it with expired certificates removed.
     */
    public static KeyStore getSSLTrustStoreKeyStore(final Customer customer, final MdmSystemConfiguration mdmSystemConfiguration) throws Exception {
        KeyStore sslTrustStore;
        InputStream trustStoreIn = null;
        String coreSslTrustStorePassword = null;

        String coreSslTrustStore = customer.getPropertyValue("config.SSLTrustStore");

        // Customers without an id keep the truststore password in plain text, otherwise the stored
        // value is decrypted; createNewCustomerSSLTrustStore writes it by the same rule.
        if (customer.getCustomerId() == null) {
            coreSslTrustStorePassword = customer.getPropertyValue("config.SSLTrustStorePassword");
        } else {
            coreSslTrustStorePassword = getSSLTrustStorePassword(customer, mdmSystemConfiguration);
        }
        try {
            if (StringUtils.isNotBlank(coreSslTrustStore)) {
                try {
                    // The stored truststore is Base64 text; PKCS12 is tried first, with the stored
                    // password or, when there is none, "changeit".
                    trustStoreIn = new ByteArrayInputStream(Base64.decodeBase64(coreSslTrustStore));
                    sslTrustStore = KeyStore.getInstance("pkcs12");
                    if (StringUtils.isNotEmpty(coreSslTrustStorePassword)) {
                        sslTrustStore.load(trustStoreIn, coreSslTrustStorePassword.toCharArray());
                    } else {
                        // default password
                        sslTrustStore.load(trustStoreIn, "changeit".toCharArray());
                    }
                    trustStoreIn.close();
                } catch (IOException ioex) {
                    // not readable as PKCS12, retry as JKS
                    trustStoreIn = new ByteArrayInputStream(Base64.decodeBase64(coreSslTrustStore));
                    // An IOException, raised for a wrong password or data that is not PKCS12,
                    // leads to a second attempt as JKS from a fresh stream over the same bytes;
                    // without a password the JKS store is loaded with null.
                    sslTrustStore = KeyStore.getInstance("jks");
                    if (StringUtils.isNotEmpty(coreSslTrustStorePassword)) {
                        sslTrustStore.load(trustStoreIn, coreSslTrustStorePassword.toCharArray());
                    } else {
                        // no password
                        sslTrustStore.load(trustStoreIn, null);
                    }
                    trustStoreIn.close();
                }
            } else {
                // create a new SSL truststore for the customer
                createNewCustomerSSLTrustStore(customer, mdmSystemConfiguration);

                // After creating the store, a still-missing password property ends the call with
                // null; otherwise the method calls itself once, now finding the stored truststore
                // and taking the load path above.
                if (customer.getProperty("config.SSLTrustStorePassword") == null) {
                    return null;
                }
                sslTrustStore = getSSLTrustStoreKeyStore(customer, mdmSystemConfiguration);
            }

            // Expired certificates are removed from the in-memory keystore before it is returned;
            // the stored property is not rewritten here.
            KeyStoreUtils.removeExpiredCertificates(sslTrustStore);

            return sslTrustStore;
        } catch (Exception ex) {
            // Exceptions are rethrown unchanged; the finally block still closes whichever stream
            // was opened last.
            throw ex;
        } finally {
            IOUtils.closeQuietly(trustStoreIn);
        }
    }

    /**
     * Creates an empty truststore and writes it and its password to the customer, replacing any
     * existing values; getSSLTrustStoreKeyStore calls it when no truststore is stored.
     */
    public static void createNewCustomerSSLTrustStore(final Customer customer, final MdmSystemConfiguration mdmSystemConfiguration)
                    throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

        // A fresh 32-character alphanumeric password protects an empty PKCS12 keystore, which is
        // serialised and stored as Base64 text.
        final String trustStorePassword = SecureRandomStringUtils.randomAlphanumeric(32);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        KeyStore sslTrustStore = KeyStore.getInstance("PKCS12");
        sslTrustStore.load(null, trustStorePassword.toCharArray());
        sslTrustStore.store(baos, trustStorePassword.toCharArray());

        setSslTruststore(customer, Base64.encodeBase64String(baos.toByteArray()));

        // The password is stored in plain text for a customer without an id and encrypted
        // otherwise, matching the branch getSSLTrustStoreKeyStore uses to read it.
        if (customer.getCustomerId() == null) {
            customer.setProperty("config.SSLTrustStorePassword", trustStorePassword);
        } else {
            setSslTruststorePassword(customer, trustStorePassword, mdmSystemConfiguration);
        }
    }

    /**
     * Save truststore to customer.
     *
     * @param customer
     * @param encoded
     */
    public static void setSslTruststore(final Customer customer, final String encoded) {
        // Expects Base64 text of a keystore, the form getSSLTrustStoreKeyStore decodes.
        customer.setProperty("config.SSLTrustStore", encoded);
    }

    /**
     * Set SSL truststore password.
     *
     * @param customer
     * @param password
     * @param mdmSystemConfiguration
     */
    public static void setSslTruststorePassword(final Customer customer, final String password, final MdmSystemConfiguration mdmSystemConfiguration) {
        String encrypted = null;
        // Encrypts with the derived customer key; on EncryptionException the failure is logged and
        // the property keeps its previous value.
        byte[] aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());
        try {
            encrypted = AES.encryptAndEncode(password.getBytes(StandardCharsets.UTF_8), aesKey);
        } catch (EncryptionException ex) {
            LOGGER.error(String.format("%s: %s", "could not encrypt message for customer " + customer.getCustomerId(), ex.getMessage()));
            LOGGER.debug("Stacktrace of caught error", ex);
            return;
        } finally {
            // The key is cleared in finally, so it is wiped both after success and after the early
            // return.
            if (aesKey != null) {
                Arrays.fill(aesKey, (byte) 0x0);
                aesKey = null;
            }
        }

        customer.setProperty("config.SSLTrustStorePassword", encrypted);
    }

    /**
     * Method to check whether a AFW enterprise is registered for the customer.
     *
     * @param customer
     * @return
     */
    public static boolean isAfwConfigured(final Customer customer) {
        // Any non-blank enterprise id counts as configured; this check also gates the two
        // enrollment-type checks below.
        return StringUtils.isNotBlank(customer.getPropertyValue("android.afw.enterpriseId"));
    }
    
    /**
     *
     * Method to check whether a Android for Work is configured in a "Managed Google Accounts" environment
     */

    public static boolean isAfwManagedGoogleAccountsConfigured(final Customer customer) {
        // The enrollment type must equal this exact text, case included, on top of a configured
        // enterprise id.
        return isAfwConfigured(customer) && "Managed Google Accounts".equals(customer.getPropertyValue("android.afw.enrollmentType"));
    }
    
    /**
     *
     * Method to check whether a Android for Work is configured in a "Managed Google Domain" environment
     */

    public static boolean isAfwManagedGoogleDomainConfigured(final Customer customer) {
        // Requires a blank enrollment type and a non-blank domain, so no customer satisfies both
        // this and the accounts check at the same time.
        return isAfwConfigured(customer) 
                        && StringUtils.isBlank(customer.getPropertyValue("android.afw.enrollmentType"))
                        && StringUtils.isNotBlank(customer.getPropertyValue("android.afw.domain"));
    }
    
    /**
     * Get a property of type long.
     * Does not do validation. If value is not found, 0 is returned.
     *
     * @param customer
     * @param propertyName
     * @return
     */
    public static Long getCustomerPropertyValueAsLong(final Customer customer, final String propertyName) {
        // Absent or unparsable text gives 0 through NumberUtils.toLong, e.g. "7" gives 7 and "7.5"
        // gives 0; the primitive result is boxed, so the return value is never null.
        String stringValue = customer.getPropertyValue(propertyName);

        return NumberUtils.toLong(stringValue, 0L);
    }

    /**
     * Looks for a property indicating if the user management is "none".
     * @param usermanagementmode
     * @return true if usermanagementmode is none, else false
     */
    public static boolean isUserManagementModeNone(String usermanagementmode) {
        // Only the exact, case-sensitive strings internal, external and cloud count as a real
        // mode; null, "none", "Internal" or any other text makes this true.
        // isNotUserManagementModeNone is its exact negation.
        return !"internal".equals(usermanagementmode) && !"external".equals(usermanagementmode)
                        && !"cloud".equals(usermanagementmode);
    }

    /**
     * Looks for a property indicating if the user management is "none".
     * @param usermanagementmode
     * @return true if usermanagementmode is not none, else false
     */
    public static boolean isNotUserManagementModeNone(String usermanagementmode) {
        return "internal".equals(usermanagementmode) || "external".equals(usermanagementmode)
                        || "cloud".equals(usermanagementmode);
    }

    /**
     * Method to check if an event is relevant or not. An event can be filtered by event.lock parameter.
     *
     * @param customer
     * @param eventData
     * @return true if event is relevant, else false
     */
    public static boolean isEventRelevant(final Customer customer, final EventData eventData) {
        // Delegates on the event's type; eventData must not be null, since its type is read
        // directly.
        return isEventRelevant(customer, eventData.getType());
    }

    /**
     * Method to check if an event is relevant or not. An event can be filtered by event.lock parameter.
     *
     * @param customer
     * @param eventType
     * @return true if event is relevant, else false
     */
    public static boolean isEventRelevant(final Customer customer, final EventType eventType) {
        // Starts as relevant; only three APNS-related event types have a lock property that can
        // suppress them, and every other type passes this stage unchanged.
        boolean status = true;

        if (EventType.CUSTOMER_APNS_EXPIRED.equals(eventType)) {
            if (BooleanParser.isValueTrue(customer.getPropertyValue("event.lock.customerApnsExpired"))) {
                status = false;
            }
        } else if (EventType.CUSTOMER_NO_APNS_CERTIFICATE.equals(eventType)) {
            if (BooleanParser.isValueTrue(customer.getPropertyValue("event.lock.noCustomerApns"))) {
                status = false;
            }
        } else if (EventType.CUSTOMER_APNS_REVOKED.equals(eventType)) {
            if (BooleanParser.isValueTrue(customer.getPropertyValue("event.lock.customerApnsRevoked"))) {
                status = false;
            }
        }

        // A disabled customer makes every event irrelevant, whatever its type or lock settings.
        status &= !customer.getDisabled();

        return status;
    }

    /**
     * Method to check whether a VPP token exists for this customer.
     *
     * @param customer
     * @return
     */
    public static boolean isVPPtokenExists(final Customer customer) {
        boolean exists = false;
        // Like the DEP check, presence only: any non-empty text counts, even whitespace.
        if (StringUtils.isNotEmpty(customer.getPropertyValue("apple.vpp.stoken"))) {
            exists = true;
        }
        return exists;
    }

    /**
     * Method to check if a VPP token is expired.
     *
     * @param customer
     * @param config
     * @return true, if expired
     */
    public static boolean isVppTokenExpired(final Customer customer, final MdmSystemConfiguration config) {
        String tmpVPPSToken = customer.getPropertyValue("apple.vpp.stoken");
        byte[] decryptionKey = config.generateCustomerSpecificKey(customer.getCustomerId());

        // A blank token is reported as not expired.
        if (StringUtils.isNotBlank(tmpVPPSToken)) {
            try {
                // Decryption failure is logged and answered with false, the same result as an
                // unexpired token.
                tmpVPPSToken = new String(AES.decodeAndDecrypt(tmpVPPSToken, decryptionKey), StandardCharsets.UTF_8);
            } catch (DecryptionException ex) {
                LOGGER.error(String.format("%s: %s", "could not decrypt decryptionKey for customer " + customer.getCustomerId(), ex.getMessage()));
                LOGGER.debug("Stacktrace of caught error", ex);
                return false;
            } finally {
                if (decryptionKey != null) {
                    Arrays.fill(decryptionKey, (byte) 0x0);
                }
            }

            // The decrypted text goes to VppSToken.fromJsonStringB64, and its expiry date is
            // compared by calendar day exactly as in isDEPtokenExpired: expired only when the
            // expiry day lies before today in the default time zone.
            VppSToken tmp = VppSToken.fromJsonStringB64(tmpVPPSToken);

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

            return tmpLicenseTime.before(tmpSystemTime);
        }

        return false;
    }

    /**
     * Method to normalize customer name for certificate usage.
     * <p>
     * The normalization will replace certain characters with a space and trim the resulting customer name.
     * <p>
     * The following characters will be replaced: <i>, ; + = &lt; &gt; " #</i>.
     *
     * @param customerName
     * @return normalized customer name
     */
    public static String normalizeCustomerNameForCertificateUsage(String customerName) {
        // Each of the eight characters is replaced by a single space, then only the ends are
        // trimmed: "North, South" becomes "North  South" with two spaces, and "#Team#" becomes
        // "Team".
        String[] searchList = { ",", ";", "+", "=", "<", ">", "\"", "#" };
        String[] replacementList = new String[searchList.length];
        // The replacement array is filled to the same length as the search list, since replaceEach
        // pairs the two arrays by index.
        for (int i = 0; i < replacementList.length; i++) {
            replacementList[i] = " ";
        }

        return StringUtils.replaceEach(customerName, searchList, replacementList).trim();
    }

    /**
     * Method to check if a customer export is allowed.
     *
     * @param customer
     * @return true, if customer allows export
     */
    public static boolean isExportAllowed(final Customer customer) {
        // Export for customer is not allowed if AFW, a DEP token or a VPP token is configured
        if (!isAfwConfigured(customer) && !isDEPtokenExists(customer) && !isVPPtokenExists(customer)) {
            return true;
        }

        return false;
    }
}
