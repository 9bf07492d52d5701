package com.dalvavio.mobilecontrol.server.commons.tools;

import com.dalvavio.mobilecontrol.server.commons.clientapi.backend.SupportedEnrollmentType;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Mdm;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.RootCertificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Scep;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsMdm;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsMobileConfig;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsRootCertificate;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsScep;
import com.dalvavio.mobilecontrol.server.tools.qrcode.QRCodeUtils;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class to generate enrollment relevant URLs and profiles.
 */
public class EnrollmentUtils {
    private static final String HTTPS = "https://";
    public static final String ENROLLMENT_TOKEN_PLACEHOLDER = "%_ENROLLMENT_TOKEN_%";
    public static final String EMAIL_PARAM_PLACEHOLDER = "%_EMAIL_PARAM_%";
    public static final String URL_PARAM_PLACEHOLDER = "%_URL_PARAM_%";
    public static final String CUSTOMER_FQDN_PARAM_PLACEHOLDER = "%_CUSTOMER_FQDN_PARAM_%";
    public static final String CERTIFICATE_HASH_PARAM_PLACEHOLDER = "%_CERTHASH_PARAM_%";
    public static final String CLIENT_API_CONTEXT_PART = "/client-api/";
    public static final String ENROLLMENT_CONTEXT_PART = CLIENT_API_CONTEXT_PART + "enroll/";
    public static final String MOBILECONFIG_CONTEXT_PART = CLIENT_API_CONTEXT_PART + "enroll/mobileconfig/";
    public static final String IOSMDM_CONTEXT_PART = CLIENT_API_CONTEXT_PART + "ios-mdm/";
    public static final String MACOSMDM_CONTEXT_PART = CLIENT_API_CONTEXT_PART + "macos-mdm/";
    public static final String IOSMDMCHECKIN_CONTEXT_PART = CLIENT_API_CONTEXT_PART + "ios-mdm-checkin/";
    public static final String MACOSMDMCHECKIN_CONTEXT_PART = CLIENT_API_CONTEXT_PART + "macos-mdm-checkin/";
    public static final String SCEP_CONTEXT_PART = CLIENT_API_CONTEXT_PART + "scep/";
    public static final String QR_CODE_CONTENT_TYPE = "image/png";
    /**
     * The placeholders are regex-free text, so replaceAll matches them literally.
     */
    public static final String ENROLLMENT_CONTEXT_PATH = ENROLLMENT_CONTEXT_PART + ENROLLMENT_TOKEN_PLACEHOLDER + "?email="
            + EMAIL_PARAM_PLACEHOLDER + "&url=" + URL_PARAM_PLACEHOLDER;
    public static final String TOKEN_PARAMETER = "token";
    public static final String TRANSITION_PARAMETER = "tid";
    /**
     * The two %s are filled in order with the encoded token and then the transition ID.
     */
    public static final String ENROLLMENT_CONFIG_REDIRECT_PATH =
            ENROLLMENT_CONTEXT_PART + "enrollment-config-redirect/" + "%s/%s";
    public static final String ENROLLMENT_CONTEXT_PART_FOR_IOS_BY_TOKEN_SHORT = "/setup";
    public static final String ENROLLMENT_CONTEXT_PART_FOR_IOS_BY_TOKEN_LONG = IOSMDM_CONTEXT_PART + "setup";
    public static final String ENROLLMENT_CONTEXT_PART_FOR_MACOS_BY_TOKEN_SHORT = MACOSMDM_CONTEXT_PART + "setup";
    public static final String ENROLLMENT_CONTEXT_PART_FOR_MACOS_BY_TOKEN_LONG = MACOSMDM_CONTEXT_PART + "setup";
    public static final String ENROLLMENT_DOWNLOAD_CONTEXT_PART_FOR_MACOS_BY_TOKEN =
            MACOSMDM_CONTEXT_PART + "mobileconfig/" + "%s";
    public static final String WINDOWS_PPKG_URL = "/EnrollmentServer/ppkg/%s/%s";
    public static final String ANDROID_IOT_ENROLLMENT_TEMPLATE = "adb shell am start -d \"smc://"
            + CUSTOMER_FQDN_PARAM_PLACEHOLDER + "/client-api/enroll/"
            + ENROLLMENT_TOKEN_PLACEHOLDER + "?email=" + EMAIL_PARAM_PLACEHOLDER
            + "\\&url=" + URL_PARAM_PLACEHOLDER + CERTIFICATE_HASH_PARAM_PLACEHOLDER + "\"";

    public static final String ENROLLMENT_CONFIG_URL_AFW_PROFILE_OWNER_ENROLLMENT_PARAM = "afw=1";
    public static final String ENROLLMENT_CONFIG_URL_AFW_DEVICE_OWNER_ENROLLMENT_PARAM = "afw=2";

    private EnrollmentUtils() {
        // hidden
    }

    /**
     * Generate the enrollment URL, which points to the enrollment configuration, from the given customerFqdn and
     * enrollmentToken.
     *
     * @param customerFqdn customer FQDN
     * @param enrollmentToken enrollment token
     * @param email enrollment target e-mail address
     * @param certHash the server certificate hash, may be blank
     * @param enrollmentType the devices enrollment type
     *
     * @return URL to enroll a device
     *
     * @throws UnsupportedEncodingException if UTF-8 is not supported.
     */
    public static String generateEnrollmentUrl( final String customerFqdn, final String enrollmentToken, final String email, final String certHash, final SupportedEnrollmentType enrollmentType) throws UnsupportedEncodingException{
        String enrollmentUrl = HTTPS + customerFqdn + ENROLLMENT_CONTEXT_PATH;

        // A null, empty or whitespace-only hash leaves the ch parameter out entirely. Callers that
        // want to skip the hash pass null.
        if( StringUtils.isNotBlank(certHash) ){
            // The ch parameter is appended before the other placeholders are filled, so it sits
            // after url and before any afw parameter.
            enrollmentUrl += "&ch=" + CERTIFICATE_HASH_PARAM_PLACEHOLDER;

            // url-encode the parameter
            enrollmentUrl = enrollmentUrl.replaceAll(CERTIFICATE_HASH_PARAM_PLACEHOLDER,
                    URLEncoder.encode(certHash, StandardCharsets.UTF_8.name()));
        }

        // The token goes in unencoded and as a regex replacement string, so a '$' or '\' in it
        // would be read as a group reference or escape rather than copied. The URL-encoded email
        // and FQDN cannot contain either character, because the encoder's output never does.
        enrollmentUrl = enrollmentUrl.replaceAll(ENROLLMENT_TOKEN_PLACEHOLDER, enrollmentToken);
        // Form encoding is used, so a space becomes '+' and '@' becomes %40. A null email makes
        // the encoder throw a NullPointerException.
        enrollmentUrl = enrollmentUrl.replaceAll(EMAIL_PARAM_PLACEHOLDER, URLEncoder.encode(email, StandardCharsets.UTF_8.name()));
        enrollmentUrl = enrollmentUrl.replaceAll(URL_PARAM_PLACEHOLDER, URLEncoder.encode(customerFqdn, StandardCharsets.UTF_8.name()));

        // add enrollment type afw parameter
        if (SupportedEnrollmentType.AFW_PROFILE_OWNER.equals(enrollmentType)) {
            // The base path already carries a query string, so the afw parameter is joined with
            // '&'. FULL and DALVAVIO_CONTAINER add nothing.
            enrollmentUrl += "&" + ENROLLMENT_CONFIG_URL_AFW_PROFILE_OWNER_ENROLLMENT_PARAM;
        } else if (SupportedEnrollmentType.AFW_DEVICE_OWNER.equals(enrollmentType)) {
            enrollmentUrl += "&" + ENROLLMENT_CONFIG_URL_AFW_DEVICE_OWNER_ENROLLMENT_PARAM;
        }

        return enrollmentUrl;
    }

    /**
     * Generate a special enrollment URL for Android iot devices from the given customerFqdn and enrollmentToken.
     *
     * @param customerFqdn customer FQDN
     * @param enrollmentToken enrollment token
     * @param email enrollment target e-mail address
     * @param certHash the server certificate hash, may be blank
     *
     * @return URL to enroll an Android iot device
     *
     * @throws UnsupportedEncodingException if UTF-8 is not supported.
     */
    public static String generateEnrollmentUrlForAndroidIot( final String customerFqdn, final String enrollmentToken, final String email, final String certHash) throws UnsupportedEncodingException{
        String enrollmentUrl = ANDROID_IOT_ENROLLMENT_TEMPLATE;

        if( certHash != null && StringUtils.isNotBlank(certHash)){
            // the doubled backslash is consumed by the regex replacement, leaving "\&" for the shell command
            String certHashPart = "\\\\&ch=" + URLEncoder.encode(certHash, StandardCharsets.UTF_8.name());

            enrollmentUrl = enrollmentUrl.replaceAll(CERTIFICATE_HASH_PARAM_PLACEHOLDER, certHashPart);
        }else{
            // With no hash, the placeholder must still be removed, or its literal text would stay
            // in the command.
            enrollmentUrl = enrollmentUrl.replaceAll(CERTIFICATE_HASH_PARAM_PLACEHOLDER, "");
        }

        // The FQDN is used twice: raw as the host, and URL-encoded as the url parameter.
        enrollmentUrl = enrollmentUrl.replaceAll(CUSTOMER_FQDN_PARAM_PLACEHOLDER, customerFqdn);
        enrollmentUrl = enrollmentUrl.replaceAll(ENROLLMENT_TOKEN_PLACEHOLDER, enrollmentToken);
        enrollmentUrl = enrollmentUrl.replaceAll(EMAIL_PARAM_PLACEHOLDER, URLEncoder.encode(email, StandardCharsets.UTF_8.name()));
        enrollmentUrl = enrollmentUrl.replaceAll(URL_PARAM_PLACEHOLDER, URLEncoder.encode(customerFqdn, StandardCharsets.UTF_8.name()));

        return enrollmentUrl;
    }

    /**
     * Generate the enrollment URL from the given customerFqdn and enrollmentToken.
     *
     * @param customerFqdn        customer FQDN
     * @param enrollmentToken iOS MDM enrollment token
     *
     * @return URL to enroll an iOS device
     */
    public static String generateEnrollmentUrlForIosByToken( final String customerFqdn, final String enrollmentToken) {
        // The token is appended as it is, with no encoding.
        return HTTPS + customerFqdn + ENROLLMENT_CONTEXT_PART_FOR_IOS_BY_TOKEN_LONG + "/" + enrollmentToken;
    }

    /**
     * Generate the short setup URL from the given customerFqdn to be shown on the enrollment screen.
     *
     * @param customerFqdn customer FQDN
     *
     * @return URL to be shown on the enrollment screen
     */
    public static String generateEnrollmentUrlForIosByToken( final String customerFqdn) {
        // This short path sits at the host root, not under /client-api/.
        return HTTPS + customerFqdn + ENROLLMENT_CONTEXT_PART_FOR_IOS_BY_TOKEN_SHORT;
    }

    /**
     * Generate the setup URL for macOS.
     *
     * @param customerFqdn customer FQDN
     *
     * @return URL to be shown on the enrollment screen
     */
    public static String generateEnrollmentUrlForMacOsByToken( final String customerFqdn) {
        return HTTPS + customerFqdn + ENROLLMENT_CONTEXT_PART_FOR_MACOS_BY_TOKEN_SHORT;
    }

    /**
     * Generate the enrollment download URL for macOS.
     *
     * @param customerFqdn        customer FQDN
     * @param enrollmentToken macOS MDM enrollment token
     *
     * @return URL to download the macOS enrollment profile
     */
    public static String generateEnrollmentDownloadUrlForMacOsByToken( final String customerFqdn, final String enrollmentToken) throws UnsupportedEncodingException {
        // The FQDN is concatenated before formatting, so a '%' in it would be taken as a format
        // specifier. The token is URL-encoded here.
        String downloadEnrollmentBaseUrl = HTTPS + customerFqdn + ENROLLMENT_DOWNLOAD_CONTEXT_PART_FOR_MACOS_BY_TOKEN;
        return String.format(downloadEnrollmentBaseUrl, URLEncoder.encode(enrollmentToken, StandardCharsets.UTF_8.name()));
    }

    /**
     * Generate the enrollment URL for macOS.
     *
     * @param customerFqdn        customer FQDN
     * @param enrollmentToken macOS MDM enrollment token
     *
     * @return URL to enroll an macOS device
     */
    public static String generateEnrollmentUrlForMacOsByToken( final String customerFqdn, final String enrollmentToken) {
        // The token is appended as it is, with no encoding.
        return HTTPS + customerFqdn + ENROLLMENT_CONTEXT_PART_FOR_MACOS_BY_TOKEN_SHORT + "/" + enrollmentToken;
    }

    /**
     * Generate the enrollment URL for macOS.
     *
     * @param customerFqdn        customer FQDN
     *
     * @return URL to enroll an macOS device
     */
    public static String generateEnrollmentUrlForMacOs( final String customerFqdn) {
        return HTTPS + customerFqdn + ENROLLMENT_CONTEXT_PART_FOR_MACOS_BY_TOKEN_SHORT;
    }

    /**
     * Generate configuration url from the given customerFqdn and enrollmentToken.
     *
     * @param customerFqdn customer FQDN
     * @param enrollmentToken enrollment token
     * @param transitionId the transition ID
     * @param enrollmentType the devices enrollment type
     *
     * @return URL to configure a device
     *
     * @throws UnsupportedEncodingException if UTF-8 is not supported.
     */
    public static String generateConfigurationUrl( final String customerFqdn, final String enrollmentToken, final Long transitionId, final SupportedEnrollmentType enrollmentType) throws UnsupportedEncodingException{
        // The FQDN is concatenated before String.format runs, so a '%' in it would be taken as a
        // format specifier.
        String configUrl = HTTPS + customerFqdn + ENROLLMENT_CONFIG_REDIRECT_PATH;

        // append enrollment type parameter
        if (SupportedEnrollmentType.AFW_PROFILE_OWNER.equals(enrollmentType)) {
            // The redirect path has no query yet, so the afw parameter starts it with '?'. That
            // parameter holds no '%', so it does not disturb the format below.
            configUrl += "?" + ENROLLMENT_CONFIG_URL_AFW_PROFILE_OWNER_ENROLLMENT_PARAM;
        } else if (SupportedEnrollmentType.AFW_DEVICE_OWNER.equals(enrollmentType)) {
            configUrl += "?" + ENROLLMENT_CONFIG_URL_AFW_DEVICE_OWNER_ENROLLMENT_PARAM;
        }

        return String.format(configUrl, URLEncoder.encode(enrollmentToken, StandardCharsets.UTF_8.name()), String.valueOf(transitionId));
    }

    /**
     * Generates the download URL for the mobileconfig file
     *
     * @param customerFqdn The FQDN
     * @param transitionId The ID of the current transition
     *
     * @return The download URL
     */
    public static String generateMobileConfigUrl( final String customerFqdn, final Long transitionId){
        // String concatenation writes a null transition ID as "null".
        return HTTPS + customerFqdn + MOBILECONFIG_CONTEXT_PART + transitionId;
    }

    /**
     * Generates the Client API URL
     *
     * @param customerFqdn The FQDN
     * @param deviceId The device ID
     *
     * @return The API base URL
     */
    public static String generateClientApiUrl(final String customerFqdn, final Long deviceId){
        // String concatenation writes a null device ID as "null". The same holds for the other
        // per-device URL builders below.
        return HTTPS + customerFqdn + CLIENT_API_CONTEXT_PART + deviceId;
    }

    /**
     * Generates the iOS MDM Client API URL
     *
     * @param customerFqdn The FQDN
     * @param deviceId The device ID
     *
     * @return The API base URL
     */
    public static String generateIosMdmApiUrl( final String customerFqdn, final Long deviceId){
        return HTTPS + customerFqdn + IOSMDM_CONTEXT_PART + deviceId;
    }

    /**
     * Generates the macOS MDM Client API URL
     *
     * @param customerFqdn The FQDN
     * @param deviceId The device ID
     *
     * @return The API base URL
     */
    public static String generateMacOsMdmApiUrl( final String customerFqdn, final Long deviceId){
        return HTTPS + customerFqdn + MACOSMDM_CONTEXT_PART + deviceId;
    }

    /**
     * Generates the iOS MDM Checkin Client API URL
     *
     * @param customerFqdn The FQDN
     * @param deviceId The device ID
     *
     * @return The API base URL
     */
    public static String generateIosMdmCheckinApiUrl( final String customerFqdn, final Long deviceId){
        return HTTPS + customerFqdn + IOSMDMCHECKIN_CONTEXT_PART + deviceId;
    }

    /**
     * Generates the macOS MDM Checkin Client API URL
     *
     * @param customerFqdn The FQDN
     * @param deviceId The device ID
     *
     * @return The API base URL
     */
    public static String generateMacOsMdmCheckinApiUrl( final String customerFqdn, final Long deviceId){
        return HTTPS + customerFqdn + MACOSMDMCHECKIN_CONTEXT_PART + deviceId;
    }

    /**
     * Generates the SCEP Client API URL
     *
     * @param customerFqdn The FQDN
     * @param deviceId The device ID
     *
     * @return The API base URL
     */
    public static String generateScepUrl( final String customerFqdn, final Long deviceId){
        return HTTPS + customerFqdn + SCEP_CONTEXT_PART + deviceId;
    }

    /**
     * Generates an iOS MDM mobile config file.
     *
     * @param customerFqdn The FQDN
     * @param device The device
     * @param apnsTopic The APNS topic
     * @param scepChallenge The SCEP challenge
     * @param publicCertB64 The Base64 string of the public CA certificate to be deployed to devices
     * @param websiteCaCertB64 The Base64 string of the website CAs to be trusted by the device
     *
     * @return The plist representation of the profile
     */
    public static String generateIosMdmBootstrapProfile(final String customerFqdn, final Device device, final String apnsTopic, final String scepChallenge, final String publicCertB64, final String websiteCaCertB64) throws IOException {
        final MobileConfig config = new MobileConfig();
        config.setPayloadIdentifier("com.mdm");
        config.setPayloadDisplayName("Dalvavio Mobile");
        config.setPayloadDescription("This profile enables your company to manage your mobile device with Dalvavio Mobile.");
        config.setPayloadOrganization(customerFqdn);
        config.setPayloadVersion(1);

        final Scep scep = new Scep();
        scep.setKeyType("RSA");
        scep.setKeySize(2048);
        scep.setKeyUsage(5);
        scep.setChallenge(scepChallenge);
        scep.setUrl(EnrollmentUtils.generateScepUrl(customerFqdn, device.getDeviceId()));
        // The certificate subject carries the same device ID that is used in the SCEP, check-in
        // and server URLs.
        scep.setSubject("CN=com.apple.mdm.agent." + device.getDeviceId() + ",OU=Dalvavio Mobile,O=Dalvavio Ltd.");

        config.setScep(scep);
        final Mdm mdm = new Mdm();
        mdm.setAccessRights(8191);
        mdm.setCheckInUrl(EnrollmentUtils.generateIosMdmCheckinApiUrl(customerFqdn, device.getDeviceId()));
        mdm.setServerUrl(EnrollmentUtils.generateIosMdmApiUrl(customerFqdn, device.getDeviceId()));
        mdm.setTopic(apnsTopic);
        // This links the MDM payload's identity to the SCEP payload above, so both must come from
        // the same Scep instance.
        mdm.setIdentityCertificateUuid(scep.getPayloadUUID());
        mdm.setCheckOutWhenRemoved(true);
        mdm.setSignMessage(true);
        config.setMdm(mdm);

        // Message lookup is fixed to US English, so the certificate name does not follow the
        // device or user locale.
        final MessageUtils messageUtils = new MessageUtils(Locale.US.toLanguageTag());
        RootCertificate cert = new RootCertificate();
        cert.setPayloadContent(publicCertB64);
        cert.setConfigName(messageUtils.getLocalizedMessage("general_rootCertificate"));
        cert.setDescription("");
        cert.setDetails("");
        // The two root certificates share a display name and are told apart only by their file
        // names, "customerca" and "websitessl".
        cert.setPayloadCertificateFileName("customerca");
        config.addRootCertificate(cert);

        // Only null or "" skips the website CA. A whitespace-only string would still produce a
        // second certificate entry.
        if (StringUtils.isNotEmpty(websiteCaCertB64)) {
            cert = new RootCertificate();
            cert.setPayloadContent(websiteCaCertB64);
            cert.setConfigName(messageUtils.getLocalizedMessage("general_rootCertificate"));
            cert.setDescription("");
            cert.setDetails("");
            cert.setPayloadCertificateFileName("websitessl");
            config.addRootCertificate(cert);
        }

        return config.toPlist();
    }

    /**
     * Generates an macOS MDM mobile config file.
     *
     * @param customerFqdn The FQDN
     * @param device The device
     * @param apnsTopic The APNS topic
     * @param scepChallenge The SCEP challenge
     * @param publicCertB64 The Base64 string of the public CA certificate to be deployed to devices
     * @param websiteCaCertB64 The Base64 string of the website CAs to be trusted by the device
     *
     * @return The plist representation of the profile
     */
    public static String generateMacOsMdmBootstrapProfile(final String customerFqdn, final Device device, final String apnsTopic, final String scepChallenge, final String publicCertB64, final String websiteCaCertB64) throws IOException {
        final MacOsMobileConfig config = new MacOsMobileConfig();
        config.setPayloadIdentifier("com.mdm");
        config.setPayloadDisplayName("Dalvavio Mobile");
        config.setPayloadDescription("This profile enables your company to manage your device with Dalvavio Mobile.");
        config.setPayloadOrganization(customerFqdn);
        config.setPayloadVersion(1);

        final MacOsScep scep = new MacOsScep();
        scep.setKeyType("RSA");
        scep.setKeySize(2048);
        scep.setChallenge(scepChallenge);
        scep.setUrl(EnrollmentUtils.generateScepUrl(customerFqdn, device.getDeviceId()));
        scep.setSubject("CN=com.apple.mdm.agent." + device.getDeviceId() + ",OU=Dalvavio Mobile,O=Dalvavio Ltd.");

        config.setScep(scep);
        final MacOsMdm mdm = new MacOsMdm();
        mdm.setAccessRights(8191);
        mdm.setCheckInUrl(EnrollmentUtils.generateMacOsMdmCheckinApiUrl(customerFqdn, device.getDeviceId()));
        mdm.setServerUrl(EnrollmentUtils.generateMacOsMdmApiUrl(customerFqdn, device.getDeviceId()));
        mdm.setTopic(apnsTopic);
        mdm.setIdentityCertificateUuid(scep.getPayloadUUID());
        mdm.setCheckOutWhenRemoved(true);
        mdm.setSignMessage(true);
        // This capability is set only in the macOS profile. The macOS SCEP payload also sets no
        // key usage, unlike the iOS one.
        mdm.setServerCapabilities(new String[]{"com.apple.mdm.per-user-connections"});
        config.setMdm(mdm);

        final MessageUtils messageUtils = new MessageUtils(Locale.US.toLanguageTag());
        MacOsRootCertificate cert = new MacOsRootCertificate();
        cert.setPayloadContent(publicCertB64);
        cert.setConfigName(messageUtils.getLocalizedMessage("general_rootCertificate"));
        cert.setDescription("");
        cert.setDetails("");
        cert.setPayloadCertificateFileName("customerca");
        config.addRootCertificate(cert);

        // Same rule as the iOS profile: null or "" skips the website CA.
        if (StringUtils.isNotEmpty(websiteCaCertB64)) {
            cert = new MacOsRootCertificate();
            cert.setPayloadContent(websiteCaCertB64);
            cert.setConfigName(messageUtils.getLocalizedMessage("general_rootCertificate"));
            cert.setDescription("");
            cert.setDetails("");
            cert.setPayloadCertificateFileName("websitessl");
            config.addRootCertificate(cert);
        }

        return config.toPlist();
    }

    /**
     * Generate the enrollment QR code from the transitions fields.
     *
     * @param customerFqdn customer FQDN
     * @param enrollmentToken enrollment token
     * @param email enrollment target e-mail address
     * @param serverSslCertHashed the server certificate hash
     * @param skipHashInQrCode logical value indicating whether the certificate hash is left out of the URL
     * @param enrollmentType the devices enrollment type
     *
     * @return the enrollment QR code
     *
     * @throws UnsupportedEncodingException if UTF-8 is not supported.
     */
    public static byte[] generateQrCode(final String customerFqdn, final String enrollmentToken, final String email, final String serverSslCertHashed, final boolean skipHashInQrCode, final SupportedEnrollmentType enrollmentType) throws UnsupportedEncodingException{
        String qrCodeUrl = "";

        if (skipHashInQrCode) {
            // Passing null as the hash makes generateEnrollmentUrl leave out the ch parameter.
            qrCodeUrl = generateEnrollmentUrl(customerFqdn, enrollmentToken, email, null, enrollmentType);
        } else {
            qrCodeUrl = generateEnrollmentUrl(customerFqdn, enrollmentToken, email, serverSslCertHashed, enrollmentType);
        }
        // Returns PNG bytes, matching QR_CODE_CONTENT_TYPE.
        return QRCodeUtils.createPNGQRCode(qrCodeUrl, 210, 210, 0 );
    }

    /**
     * Generate the enrollment URL for clicking in the browser from the transitions fields.
     *
     * @param customerFqdn customer FQDN
     * @param enrollmentToken enrollment token
     * @param deviceEmail enrollment target e-mail address
     * @param serverSslCertHashed the server certificate hash
     * @param skipHashInQrCode logical value indicating whether the certificate hash is left out of the URL
     * @param enrollmentType the devices enrollment type
     *
     * @return the enrollment app link
     *
     * @throws UnsupportedEncodingException if UTF-8 is not supported.
     */
    public static String getAppLink(final String customerFqdn, final String enrollmentToken, final String deviceEmail, final String serverSslCertHashed, final boolean skipHashInQrCode, final SupportedEnrollmentType enrollmentType) throws UnsupportedEncodingException{
        // This builds the same URL as the QR code, so scanning and clicking lead to the same
        // address.
        if (skipHashInQrCode) {
            return EnrollmentUtils.generateEnrollmentUrl(customerFqdn, enrollmentToken, deviceEmail, null, enrollmentType);
        } else {
            return EnrollmentUtils.generateEnrollmentUrl(customerFqdn, enrollmentToken, deviceEmail, serverSslCertHashed, enrollmentType);
        }
    }

    /**
     * Generate the enrollment URL with the smc scheme from the transitions fields.
     *
     * @param customerFqdn customer FQDN
     * @param enrollmentToken enrollment token
     * @param deviceEmail enrollment target e-mail address
     * @param serverSslCertHashed the server certificate hash
     * @param skipHashInQrCode logical value indicating whether the certificate hash is left out of the URL
     * @param enrollmentType the devices enrollment type
     *
     * @return the enrollment smc link
     *
     * @throws UnsupportedEncodingException if UTF-8 is not supported.
     */
    public static String getSmcLink(final String customerFqdn, final String enrollmentToken, final String deviceEmail, final String serverSslCertHashed, final boolean skipHashInQrCode, final SupportedEnrollmentType enrollmentType) throws UnsupportedEncodingException{
        return getAppLink(customerFqdn, enrollmentToken, deviceEmail, serverSslCertHashed, skipHashInQrCode, enrollmentType).replaceFirst("https", "smc");
    }

    /**
     * Returns the windows ppkg file URL.
     *
     * @param customerFqdn The FQDN
     * @param transitionId The ID of the current transition
     * @param uuid The requests UUID
     *
     * @return The download URL
     */
    public static String generateWindowsPpkgFileUrl( final String customerFqdn, final Long transitionId, final String uuid) {
        // The first %s receives the transition ID, with null written as "null", and the second the
        // UUID, unencoded. A '%' in the FQDN would break the format.
        String windowsPpkgUrl = HTTPS + customerFqdn + WINDOWS_PPKG_URL;
        return String.format(windowsPpkgUrl, String.valueOf(transitionId), uuid);
    }

    /**
     * Returns true if the Dalvavio Container enrollment type is included in the given supported enrollment types. False
     * otherwise.
     *
     * @param supportedEnrollmentTypes the supported enrollment types
     *
     * @return true if the Dalvavio Container enrollment type is included in the given supported enrollment types. False
     * otherwise
     */
    public static boolean isDalvavioContainerEnrollmentSupported( final String[] supportedEnrollmentTypes) {
        boolean status = false;
        if( supportedEnrollmentTypes != null){
            // A null array yields false. Null elements simply fail to match, because equals is
            // called on the transfer name.
            status = Arrays.stream(supportedEnrollmentTypes)
                    .anyMatch(type -> SupportedEnrollmentType.DALVAVIO_CONTAINER.transferName().equals(type));
        }

        return status;
    }

    /**
     * Returns true if the AFW Device Owner enrollment type is included in the given supported enrollment types.
     * False otherwise.
     *
     * @param supportedEnrollmentTypes the supported enrollment types
     *
     * @return true if the AFW Device Owner enrollment type is included in the given supported enrollment types. False
     * otherwise.
     */
    public static boolean isAfwDeviceOwnerEnrollmentSupported( final String[] supportedEnrollmentTypes) {
        boolean status = false;
        if( supportedEnrollmentTypes != null){
            // Same rule as the container check: a null array or null elements give false.
            status = Arrays.stream(supportedEnrollmentTypes)
                    .anyMatch(type -> SupportedEnrollmentType.AFW_DEVICE_OWNER.transferName().equals(type));
        }

        return status;
    }

    /**
     * return the enrollment type for a given transition
     * @param transition the transition, that enrollment type is going to be returned
     * @return the enrollment type
     */
    public static String getEnrollmentType( final Transition transition) {
        // This returns the transfer name of the enum chosen by getEnrollmentTypeEnum, so both
        // methods always agree.
        return getEnrollmentTypeEnum(transition).transferName();
    }

    /**
     * return the enrollment type for a given transition as an enum value
     * @param transition the transition, that enrollment type is going to be returned
     * @return the enrollment type as an enum
     */
    public static SupportedEnrollmentType getEnrollmentTypeEnum( final Transition transition) {
        // The checks run in a fixed order that sets precedence: a transition matching several
        // types gets the first match. Anything else is FULL.
        if( TransitionUtils.isDalvavioContainerEnrollmentTransition(transition) ){
            return SupportedEnrollmentType.DALVAVIO_CONTAINER;
        }

        if( TransitionUtils.isAfwProfileOwnerEnrollmentTransition(transition) ){
            return SupportedEnrollmentType.AFW_PROFILE_OWNER;
        }

        if( TransitionUtils.isAfwDeviceOwnerEnrollmentTransition(transition) ){
            return SupportedEnrollmentType.AFW_DEVICE_OWNER;
        }

        return SupportedEnrollmentType.FULL;
    }
}
