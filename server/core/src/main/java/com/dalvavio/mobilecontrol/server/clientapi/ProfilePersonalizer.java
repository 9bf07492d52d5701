package com.dalvavio.mobilecontrol.server.clientapi;

import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * This class is used for personalizing profiles
 * sent to the client. This means it replaces some
 * placeholders with actual user data, but also filling in
 * device IDs or similar things.
 */
public final class ProfilePersonalizer {

    //personalize user props, e.g. username or email
    public static final String USER_PROP_PLACEHOLDER_EMAIL_ADDRESS = "%_EMAILADDRESS_%";
    public static final String USER_PROP_PLACEHOLDER_USERNAME = "%_USERNAME_%";

    //personalize device props
    private static final String PLACEHOLDER_DEVPROP_START = "%_DEVPROP(";
    private static final String PLACEHOLDER_DEVPROP_END = ")_%";

    //personalize customer props
    private static final String PLACEHOLDER_CUSTPROP_START = "%_CUSTPROP(";
    private static final String PLACEHOLDER_CUSTPROP_END = ")_%";

    //personalize with data to activate UserCertificates
    private static final String PLACEHOLDER_USER_CERT_P12 = "USERCERTP12DATA=";
    /**
     * The certificate data marker has no %_ delimiters, so it is replaced wherever this literal
     * text appears.
     */
    private static final String PLACEHOLDER_USER_CERT_P12_PASSWORD = "%_USERCERTP12PWD_%";

    //personalize the SCEP proxy URL
    public static final String PLACEHOLDER_SCEP_PROXY_URL = "%_SCEPPROXYURL_%";

    //personalize ca challenge
    public static final String PLACEHOLDER_CA_CHALLENGE = "%_CACHALLENGE_%";
    //legacy form of the ca challenge placeholder
    private static final String PLACEHOLDER_CA_CHALLENGE_LEGACY = "%_CACHALLENGE(";

    //personalize dalvavio secure email managed doc
    public static final String PLACEHOLDER_SME_MCM_USERNAME = "%_SME_MCM_USERNAME_%";
    public static final String PLACEHOLDER_SME_MCM_PASSWORD = "%_SME_MCM_PASSWORD_%";
    public static final String PLACEHOLDER_SME_MCM_URL = "%_SME_MCM_URL_%";

    //personalize SSE ActiveSync-Id
    public static final String PLACEHOLDER_ACTIVE_SYNC_ID_SSE = "%_ACTIVESYNCIDSSE_%";

    /**
     * Default Constructor, private because helper class does not need instances.
     */
    private ProfilePersonalizer() {
        //helper class needs no instances - declare to prevent default public constructor
    }

    /**
     * Replaces all the placeholders of the Strings within the profileFile with the username
     * or the email address.
     *
     * @param profile      the Profile which Placeholders should be replaced
     * @param username     username for %_USERNAME_% in the Profile
     * @param emailAddress emailaddress for %_EMAILADDRESS_% in the Profile
     * @throws MissingPlaceholderException if %_USERNAME_% or %_EMAILADDRESS_% is used in the account profile
     *                                     but the entity cannot provide this information
     */
    public static void replaceUserPropsPlaceholder(final StringBuilder profile, final String username, final String emailAddress)
            throws MissingPlaceholderException {
        // The email address is replaced first. If username then throws, the profile has already
        // been changed by the email replacement.
        replacePlaceholder(profile, USER_PROP_PLACEHOLDER_EMAIL_ADDRESS, emailAddress);
        replacePlaceholder(profile, USER_PROP_PLACEHOLDER_USERNAME, username);
    }

    /**
     * Replaces the challenge placeholder for scep certificates
     *
     * @param profile   input data
     * @param challenge the pregenerated challenge for renewing certificates
     * @throws MissingPlaceholderException if the placeholder is contained but no challenge is given
     */
    public static void replaceCaChallengePlaceholder(final StringBuilder profile, final String challenge)
            throws MissingPlaceholderException {
        replacePlaceholder(profile, PLACEHOLDER_CA_CHALLENGE, challenge);
    }

    /**
     * Replaces the sceProxyUrl placeholder for certificate enrollment with a preissued
     * SCEP challenge
     *
     * @param profile      input data
     * @param scepProxyUrl URL of the scep proxy
     * @throws MissingPlaceholderException if the placeholder is contained but no URL is given
     */
    public static void replaceScepProxyUrlPlaceholder(final StringBuilder profile, final String scepProxyUrl)
            throws MissingPlaceholderException {
        replacePlaceholder(profile, PLACEHOLDER_SCEP_PROXY_URL, scepProxyUrl);
    }

    /**
     * Replaces the user certificate placeholder for scep certificates
     *
     * @param profile             input data
     * @param clientP12CertBinary the client certificate of the certificates.
     * @param password            the password of the certificates
     * @throws MissingPlaceholderException if a placeholder is contained but no value is given for it
     */
    public static void replaceUserCertificatePlaceholder(final StringBuilder profile, final byte[] clientP12CertBinary,
                                                         final String password)
            throws MissingPlaceholderException {
        // The binary is inserted as Base64 text.
        replacePlaceholder(profile, PLACEHOLDER_USER_CERT_P12, Base64.encodeBase64String(clientP12CertBinary));
        replacePlaceholder(profile, PLACEHOLDER_USER_CERT_P12_PASSWORD, password);
    }

    /**
     * Replaces properties of the device
     *
     * @param profile  input data
     * @param device   entity providing device properties
     * @param escXML   {@code true} to escape &amp;, &lt; and &gt; in the inserted values
     * @throws MissingPlaceholderException if a value for a given placeholder in the profile
     *                                     cannot be provided by the given device entity
     * @throws FillPlaceholdersException   if a placeholder is malformed, i.e. its end tag is missing
     *                                     or it contains no property name
     */
    public static void replaceDevicePropsPlaceholder(final StringBuilder profile, final Device device,
                                                     final boolean escXML)
            throws MissingPlaceholderException, FillPlaceholdersException {
        // iterate over all placeholders
        int searchStartPos = 0;
        // The map is keyed by the full placeholder text, so a repeated placeholder is looked up
        // once. All positions are scanned before any value is inserted, so inserted text is never
        // parsed as a placeholder.
        Map<String, String> propToValueMap = new HashMap<>();
        while (true) {
            // Each round takes the next start tag at or after searchStartPos and the first end tag
            // after it. When either is absent the loop stops, so a start tag with no end tag
            // anywhere after it is left unchanged without an error.
            final int startPos = profile.indexOf(PLACEHOLDER_DEVPROP_START, searchStartPos);
            final int endPos = profile.indexOf(PLACEHOLDER_DEVPROP_END, startPos);
            if (startPos == -1 || endPos == -1) {
                break;
            }
            final int nextStartPos = profile.indexOf(PLACEHOLDER_DEVPROP_START, startPos + 1);
            // A second start before this end means this placeholder lacks its own end tag. For
            // example, "%_DEVPROP(a %_DEVPROP(b)_%" is rejected. A found nextStartPos is always at
            // least 1, so > 0 means found.
            if (nextStartPos > 0 && nextStartPos < endPos) {
                throw new FillPlaceholdersException("input is malformed, an end tag (\")_%\") is missing");
            }
            final int placeholderNameEndPos = endPos;
            // Scanning resumes at the end tag. The end tag cannot hold a start tag, so no
            // placeholder is skipped.
            searchStartPos = placeholderNameEndPos;
            // The start tag is 10 characters long. For "%_DEVPROP(name)_%" at position 0, the name
            // spans 10 to 14, and the end tag starts at 14.
            final int placeholderNameStartPos = startPos + PLACEHOLDER_DEVPROP_START.length();

            // For "%_DEVPROP()_%", the name start and the end tag coincide.
            if (placeholderNameEndPos == placeholderNameStartPos) {
                //there is no custom name defined, so throw an exception, because a placeholder
                //without content does'nt make sense and cannot be provided
                throw new FillPlaceholdersException("input is malformed, no property name is given inside placeholder");
            }

            final String devicePropertiesKey = profile.substring(placeholderNameStartPos, placeholderNameEndPos);
            if (escXML) {
                // An unknown property gives null, and escapeXml keeps it null. The replacement
                // below then throws MissingPlaceholderException because the placeholder is
                // present.
                propToValueMap.put(PLACEHOLDER_DEVPROP_START + devicePropertiesKey + PLACEHOLDER_DEVPROP_END, escapeXml(device.getPropertyValue(devicePropertiesKey)));
            } else {
                propToValueMap.put(PLACEHOLDER_DEVPROP_START + devicePropertiesKey + PLACEHOLDER_DEVPROP_END, device.getPropertyValue(devicePropertiesKey));
            }
        }

        // HashMap order is unspecified. If one value is missing, the placeholders replaced before
        // it stay replaced.
        for (Map.Entry<String, String> entry : propToValueMap.entrySet()) {
            replacePlaceholder(profile, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Replaces the PLACEHOLDER_ACTIVE_SYNC_ID_SSE. This Placeholder
     * should be replaced with the activeSyncIdSSE
     *
     * @param profile        input data
     * @param activeSyncIdSSE activeSyncIdSSE
     * @throws MissingPlaceholderException if the placeholder is contained but no value is given
     * @throws FillPlaceholdersException   declared for callers
     */
    public static void replaceSSEActiveSyncIdPlaceholder(final StringBuilder profile, final String activeSyncIdSSE) throws MissingPlaceholderException, FillPlaceholdersException {
        replacePlaceholder(profile, PLACEHOLDER_ACTIVE_SYNC_ID_SSE, activeSyncIdSSE);
    }

    /**
     * Replaces the following placeholders within the admin provided config for the dalvavio secure email managed doc:
     * PLACEHOLDER_SME_MCM_URL
     * PLACEHOLDER_SME_MCM_USERNAME
     * PLACEHOLDER_SME_MCM_PASSWORD
     *
     * @param profile   input data
     * @param serverUrl server url given, replaces the placeholder
     * @param username  username given, replaces the placeholder
     * @param password  password given, replaces the placeholder
     * @throws MissingPlaceholderException if a placeholder is contained in given profile but there is no information given
     * @throws FillPlaceholdersException   declared for callers
     */
    public static void replaceSMEManagedDocPlaceholders(final StringBuilder profile, final String serverUrl, final String username, final String password)
            throws MissingPlaceholderException, FillPlaceholdersException {
        // Each call throws independently, so a missing username leaves the URL already
        // substituted.
        replacePlaceholder(profile, PLACEHOLDER_SME_MCM_URL, serverUrl);
        replacePlaceholder(profile, PLACEHOLDER_SME_MCM_USERNAME, username);
        replacePlaceholder(profile, PLACEHOLDER_SME_MCM_PASSWORD, password);
    }

    /**
     * replaces well defined placeholders with entities of the {@link Customer}. The
     * unchangeable part of the placeholder declares, from which entity the value should
     * be received. The content of a placeholder names the entities attribute.
     * In this case, this is a {@link Customer}.<br>
     * <br>
     * Examples for {@code CUSTPROP} placeholders would be:<br>
     * <br>
     * %_CUSTPROP(customer.name)_%      replaced by {@link Customer#getPropertyValue(String)} with input customer.name
     *
     * @param profile the profile containing the placeholders
     * @param customer the entity, providing all data needed
     * @param escXml {@code true} to escape &amp;, &lt; and &gt; in the inserted values.
     *               {@code false} will disable that and no escaping will be done.
     * @throws MissingPlaceholderException when a value is missing for the {@code CUSTPROP} placeholder
     * @throws FillPlaceholdersException when there is something wrong inside the placeholder syntax
     *
     * @see Customer#getPropertyValue(String)
     */
    public static void replaceCustomerPropsPlaceholder(final StringBuilder profile, final Customer customer,
                                                       final boolean escXml)
            throws MissingPlaceholderException, FillPlaceholdersException {

        int searchStartPos = 0;
        Map<String, String> propToValueMap = new HashMap<>();
        while (true) {
            // This is the same scan as for device properties, with the 11-character start tag
            // "%_CUSTPROP(". For example, "%_CUSTPROP(customer.name)_%" yields the name
            // "customer.name".
            final int startPos = profile.indexOf(PLACEHOLDER_CUSTPROP_START, searchStartPos);
            final int endPos = profile.indexOf(PLACEHOLDER_CUSTPROP_END, startPos);
            if (startPos == -1 || endPos == -1) {
                break;
            }
            final int nextStartPos = profile.indexOf(PLACEHOLDER_CUSTPROP_START, startPos + 1);
            if (nextStartPos > 0 && nextStartPos < endPos) {
                throw new FillPlaceholdersException("input is malformed, an end tag (\")_%\") is missing");
            }
            final int placeholderNameEndPos = endPos;

            searchStartPos = placeholderNameEndPos;
            final int placeholderNameStartPos = startPos + PLACEHOLDER_CUSTPROP_START.length();

            // For "%_CUSTPROP()_%", the name is empty.
            if (placeholderNameEndPos == placeholderNameStartPos) {
                //there is no custom name defined, the placeholder has no identifier, thus no content,
                //so we cannot proceed
                throw new FillPlaceholdersException("input is malformed, no property name is given inside placeholder");
            }

            final String customerPropertyName = profile.substring(placeholderNameStartPos, placeholderNameEndPos);

            if (escXml) {
                // A null property value stays null after escaping and makes the replacement throw
                // MissingPlaceholderException.
                propToValueMap.put(PLACEHOLDER_CUSTPROP_START + customerPropertyName + PLACEHOLDER_CUSTPROP_END, escapeXml(customer.getPropertyValue(customerPropertyName)));
            } else {
                propToValueMap.put(PLACEHOLDER_CUSTPROP_START + customerPropertyName + PLACEHOLDER_CUSTPROP_END, customer.getPropertyValue(customerPropertyName));
            }
        }

        for (Map.Entry<String, String> entry : propToValueMap.entrySet()) {
            replacePlaceholder(profile, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Check, whether the user property placeholders are contained
     * in the given input data.
     *
     * @param profile the profile to check for the placeholders
     * @return {@code true} if the input data contains the placeholders, {@code false} if the input data do not contain any of the placeholders.
     */
    public static boolean containsUserPropsPlaceholder(final StringBuilder profile) {
        // Either placeholder alone is enough to return true.
        return profile.indexOf(USER_PROP_PLACEHOLDER_EMAIL_ADDRESS) != -1 ||
                profile.indexOf(USER_PROP_PLACEHOLDER_USERNAME) != -1;
    }

    /**
     * Check, whether the ca challenge placeholders is contained
     * in the given input data.
     *
     * @param profile the profile to be checked against.
     * @return {@code true} if the input data contains the placeholders, {@code false} if the input data do not contain any of the placeholders.
     */
    public static boolean containsCaChallengePlaceholder(final StringBuilder profile) {
        return profile.indexOf(PLACEHOLDER_CA_CHALLENGE) != -1;
    }

    /**
     * Check, whether the Scep proxy url placeholders is contained
     * in the given input data.
     *
     * @param profile the profile to be checked against.
     * @return {@code true} if the input data contains the placeholders, {@code false} if the input data do not contain any of the placeholders.
     */
    public static boolean containsScepProxyUrlPlaceholder(final StringBuilder profile) {
        return profile.indexOf(PLACEHOLDER_SCEP_PROXY_URL) != -1;
    }

    /**
     * Check, whether the legacy ca challenge placeholder is contained
     * in the given input data.
     *
     * @param profile the profile to be checked against.
     * @return {@code true} if the input data contains the placeholders, {@code false} if the input data do not contain any of the placeholders.
     */
    public static boolean containsLegacyCaChallengePlaceholder(final StringBuilder profile) {
        // The legacy prefix is only detected here. None of these replace methods substitutes it.
        return profile.indexOf(PLACEHOLDER_CA_CHALLENGE_LEGACY) != -1;
    }

    /**
     * Check, whether the device property placeholders is contained
     * in the given input data.
     *
     * @param profile the profile to be checked against.
     * @return {@code true} if the input data contains the placeholders, {@code false} if the input data do not contain any of the placeholders.
     */
    public static boolean containsDevicePropsPlaceholder(final StringBuilder profile) {
        return profile.indexOf(PLACEHOLDER_DEVPROP_START) != -1;
    }

    /**
     * Check, whether the sme managed doc placeholders are all contained
     * in the given input data.
     *
     * @param profile the profile to be checked against.
     * @return {@code true} if the input data contains all of the placeholders, {@code false} otherwise.
     */
    public static boolean containsSMEManagedDocPlaceholders(final StringBuilder profile) {
        // Unlike the other checks, all three placeholders must be present. A profile with only two
        // returns false, although replaceSMEManagedDocPlaceholders would still replace those two.
        return profile.indexOf(PLACEHOLDER_SME_MCM_USERNAME) != -1 &&
                profile.indexOf(PLACEHOLDER_SME_MCM_PASSWORD) != -1 &&
                profile.indexOf(PLACEHOLDER_SME_MCM_URL) != -1;
    }

    /**
     * Check, whether the customer property placeholders is contained
     * in the given input data.
     *
     * @param profile the profile to be checked against.
     * @return {@code true} if the input data contains the placeholders, {@code false} if the input data do not contain any of the placeholders.
     */
    public static boolean containsCustomerPropsPlaceholder(final StringBuilder profile) {
        return profile.indexOf(PLACEHOLDER_CUSTPROP_START) != -1;
    }

    /**
     * Check, whether the user certificate placeholder is contained
     * in the given input data.
     *
     * @param profile the profile to be checked against.
     * @return {@code true} if the input data contains the placeholders, {@code false} if the input data do not contain any of the placeholders.
     */
    public static boolean containsUserCertificatePlaceholder(final StringBuilder profile) {
        return profile.indexOf(PLACEHOLDER_USER_CERT_P12) != -1;
    }

    /**
     * Check, whether the ActiveSyncId Config placeholder is contained
     * in the given input data.
     *
     * @param profile the profile to be checked against.
     * @return {@code true} if the input data contains the placeholders, {@code false} if the input data do not contain any of the placeholders.
     */
    public static boolean containsSSEActiveSyncIdPlaceholder(final StringBuilder profile) {
        return profile.indexOf(PLACEHOLDER_ACTIVE_SYNC_ID_SSE) != -1;
    }

    /**
     * Replaces all provided placeholders with the provided values.
     *
     * @param buffer            the buffer to be checked for placeholders
     * @param placeholder       the placeholder to be replaced
     * @param valueToReplaceIn   the value if the placeholders
     * @throws MissingPlaceholderException if the placeholder is found and no value is given to replace it
     */
    private static void replacePlaceholder(final StringBuilder buffer, final String placeholder, final String valueToReplaceIn)
            throws MissingPlaceholderException {
        // A null or empty value is accepted when the placeholder does not occur. It throws only
        // when there is something to replace.
        if (buffer.indexOf(placeholder) != -1 && (valueToReplaceIn == null || valueToReplaceIn.isEmpty())) {
            throw new MissingPlaceholderException("could not replace placeholder \"" + placeholder + "\", " +
                    "because no value is given");
        }
        int fromIndex = buffer.indexOf(placeholder);
        while (fromIndex != -1) {
            // Every occurrence is replaced. For "u=%_USERNAME_%;v=%_USERNAME_%" with "bob", the
            // first replacement is at 2, and the next search starts at 5.
            buffer.replace(fromIndex, fromIndex + placeholder.length(), valueToReplaceIn);
            // Searching past the inserted value means a value that itself contains the placeholder
            // is not replaced again, which would otherwise loop forever.
            fromIndex = buffer.indexOf(placeholder, fromIndex + valueToReplaceIn.length());
        }
    }

    /**
     * escapes xml special chars inside a string.
     *
     * @param value String to search in and change the xml data
     * @return String with escaped characters
     */
    private static String escapeXml(final String value) {
        // Null is passed through so that the caller's missing-value check still fires.
        if (value == null) {
            return null;
        }
        // The & is escaped first. Otherwise the & in the "&lt;" and "&gt;" produced below would be
        // escaped again to "&amp;lt;".
        String valueToEscape = value.replaceAll("&", "&amp;");
        valueToEscape = valueToEscape.replaceAll("<", "&lt;");
        valueToEscape = valueToEscape.replaceAll(">", "&gt;");
        return valueToEscape;
    }
}
