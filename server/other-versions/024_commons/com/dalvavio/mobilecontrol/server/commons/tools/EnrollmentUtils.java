/*
 * Builds the HTTPS addresses, adb command, QR code and iOS configuration profile a device needs to
 * enroll with a customer's server, all rooted at the customer FQDN. The URL builders either
 * concatenate fixed context paths or fill the %_..._% markers of template constants with
 * replaceAll. getAppLink, getSmcLink and generateQrCode all go through generateEnrollmentUrl.
 * generateIosMdmBootstrapProfile reuses the SCEP and MDM URL builders. Every method is static and
 * keeps no state.
 */
package com.dalvavio.mobilecontrol.server.commons.tools;

import com.dalvavio.mobilecontrol.server.commons.clientapi.backend.SupportedEnrollmentType;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Mdm;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.RootCertificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Scep;
import com.dalvavio.mobilecontrol.server.tools.qrcode.QRCodeUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

public class EnrollmentUtils {
    
    private static final String HTTPS = "https://";
    public static final String ENROLLMENT_TOKEN_PLACEHOLDER = "%_ENROLLMENT_TOKEN_%";
    public static final String EMAIL_PARAM_PLACEHOLDER = "%_EMAIL_PARAM_%";
    public static final String URL_PARAM_PLACEHOLDER = "%_URL_PARAM_%";
    public static final String CUSTOMER_FQDN_PARAM_PLACEHOLDER = "%_CUSTOMER_FQDN_PARAM_%";
    public static final String CERTIFICATE_HASH_PARAM_PLACEHOLDER = "%_CERTHASH_PARAM_%";
    public static final String CLIENT_API_CONTEXT_PART = "/client-api/";
    public static final String ENROLLMENT_CONTEXT_PART = "/client-api/enroll/";
    public static final String MOBILECONFIG_CONTEXT_PART = "/client-api/enroll/mobileconfig/";
    public static final String IOSMDM_CONTEXT_PART = "/client-api/ios-mdm/";
    public static final String IOSMDMCHECKIN_CONTEXT_PART = "/client-api/ios-mdm-checkin/";
    public static final String SCEP_CONTEXT_PART = "/client-api/scep/";
     

    public static final String QR_CODE_CONTENT_TYPE = "image/png";
    /**
     * Template filled by generateEnrollmentUrl. The %_..._% markers contain no regex
     * metacharacters, so replaceAll matches them literally.
     */
    public static final String ENROLLMENT_CONTEXT_PATH = "/client-api/enroll/"+ENROLLMENT_TOKEN_PLACEHOLDER+"?email="+EMAIL_PARAM_PLACEHOLDER+"&url="+URL_PARAM_PLACEHOLDER;
        
    public static final String TOKEN_PARAMETER = "token";
    public static final String TRANSITION_PARAMETER = "tid";

    public static final String ENROLLMENT_CONFIG_REDIRECT_PATH = "/client-api/enroll/enrollment-config-redirect/%s/%s";
    public static final String ENROLLMENT_CONTEXT_PART_FOR_IOS_BY_TOKEN_SHORT = "/setup";
    public static final String ENROLLMENT_CONTEXT_PART_FOR_IOS_BY_TOKEN_LONG = "/client-api/ios-mdm/setup";
    public static final String WINDOWS_PPKG_URL = "/EnrollmentServer/ppkg/%s/%s";

    /**
     * The source text "\\&" yields the two characters "\&" before "url" in the command. The
     * certificate hash marker sits right after the url value and is later either filled or
     * removed.
     */
    public static final String ANDROID_IOT_ENROLLMENT_TEMPLATE = "adb shell am start -d \"smc://"+CUSTOMER_FQDN_PARAM_PLACEHOLDER+"/client-api/enroll/"+ENROLLMENT_TOKEN_PLACEHOLDER+"?email="+EMAIL_PARAM_PLACEHOLDER+"\\&url="+URL_PARAM_PLACEHOLDER+""+CERTIFICATE_HASH_PARAM_PLACEHOLDER+"\"";

    public static final String ENROLLMENT_CONFIG_URL_AFW_ENROLLMENT_PARAM = "afw=1";

    public static String generateEnrollmentUrl(String customerFqdn, String enrollmentToken, String email, String certHash, boolean afwEnrollment) throws UnsupportedEncodingException {
        String enrollmentUrl = HTTPS+customerFqdn+ENROLLMENT_CONTEXT_PATH;

        // Null, empty and whitespace-only hashes leave the ch parameter out. Otherwise the marker
        // is appended and at once filled with the URL-encoded hash.
        if(org.apache.commons.lang3.StringUtils.isNotBlank(certHash)) {
            enrollmentUrl += "&ch="+CERTIFICATE_HASH_PARAM_PLACEHOLDER;
            enrollmentUrl = enrollmentUrl.replaceAll(CERTIFICATE_HASH_PARAM_PLACEHOLDER, URLEncoder.encode(certHash, StandardCharsets.UTF_8.name()));
        }
        // The token goes in as given, without URL encoding.
        enrollmentUrl = enrollmentUrl.replaceAll(ENROLLMENT_TOKEN_PLACEHOLDER, enrollmentToken);
        enrollmentUrl = enrollmentUrl.replaceAll(EMAIL_PARAM_PLACEHOLDER, URLEncoder.encode(email, StandardCharsets.UTF_8.name()));
        enrollmentUrl = enrollmentUrl.replaceAll(URL_PARAM_PLACEHOLDER, URLEncoder.encode(customerFqdn, StandardCharsets.UTF_8.name()));

        // The AFW flag always comes last, after the ch parameter when that is present.
        if (afwEnrollment) {
            enrollmentUrl += "&" + ENROLLMENT_CONFIG_URL_AFW_ENROLLMENT_PARAM;
        }
        return enrollmentUrl;
    }

    public static String generateEnrollmentUrlForAndroidIot(String customerFqdn, String enrollmentToken, String email, String certHash) throws UnsupportedEncodingException {
        String enrollmentUrl = ANDROID_IOT_ENROLLMENT_TEMPLATE;
        
        if(certHash != null && StringUtils.isNotBlank(certHash)) {
            // In the source, "\\\\&" is the string "\\&", which replaceAll reads as an escaped
            // backslash. The command therefore receives "\&ch=" followed by the encoded hash,
            // matching the "\&" before "url".
            String certHashPart = "\\\\&ch="+URLEncoder.encode(certHash, StandardCharsets.UTF_8.name());
            enrollmentUrl = enrollmentUrl.replaceAll(CERTIFICATE_HASH_PARAM_PLACEHOLDER, certHashPart);
        } else {
            // Without a hash the marker is simply removed, so the url value ends the quoted URI.
            enrollmentUrl = enrollmentUrl.replaceAll(CERTIFICATE_HASH_PARAM_PLACEHOLDER, "");
        }
        
        enrollmentUrl = enrollmentUrl.replaceAll(CUSTOMER_FQDN_PARAM_PLACEHOLDER, customerFqdn);
        enrollmentUrl = enrollmentUrl.replaceAll(ENROLLMENT_TOKEN_PLACEHOLDER, enrollmentToken);
        enrollmentUrl = enrollmentUrl.replaceAll(EMAIL_PARAM_PLACEHOLDER, URLEncoder.encode(email, StandardCharsets.UTF_8.name()));
        enrollmentUrl = enrollmentUrl.replaceAll(URL_PARAM_PLACEHOLDER, URLEncoder.encode(customerFqdn, StandardCharsets.UTF_8.name()));
        return enrollmentUrl;
    }

    public static String generateEnrollmentUrlForIosByToken(String customerFqdn, String enrollmentToken) {
        return new StringBuilder().append(HTTPS).append(customerFqdn).append(ENROLLMENT_CONTEXT_PART_FOR_IOS_BY_TOKEN_LONG).append("/").append(enrollmentToken).toString();
    }
    public static String generateEnrollmentUrlForIosByToken(String customerFqdn) {
        return new StringBuilder().append(HTTPS).append(customerFqdn).append(ENROLLMENT_CONTEXT_PART_FOR_IOS_BY_TOKEN_SHORT).toString();
    }

    public static String generateConfigurationUrl(String customerFqdn, String enrollmentToken, Long transitionId, boolean enrollAfw) throws UnsupportedEncodingException {
        String url = HTTPS + customerFqdn + ENROLLMENT_CONFIG_REDIRECT_PATH;
        if (enrollAfw) {
            url += "?" + ENROLLMENT_CONFIG_URL_AFW_ENROLLMENT_PARAM;
        }
        return String.format(url, URLEncoder.encode(enrollmentToken, StandardCharsets.UTF_8.name()), String.valueOf(transitionId));
    }

    /**
     * This builder and the four below append the id as its decimal string; a null id appears as
     * "null".
     */
    public static String generateMobileConfigUrl(String customerFqdn, Long transitionId) {
        return HTTPS+customerFqdn+MOBILECONFIG_CONTEXT_PART+transitionId;
    }

    public static String generateClientApiUrl(String customerFqdn, Long deviceId) {
        return HTTPS+customerFqdn+CLIENT_API_CONTEXT_PART+deviceId;
    }

    public static String generateIosMdmApiUrl(String customerFqdn, Long deviceId) {
        return HTTPS+customerFqdn+IOSMDM_CONTEXT_PART+deviceId;
    }

    public static String generateIosMdmCheckinApiUrl(String customerFqdn, Long deviceId) {
        return HTTPS+customerFqdn+IOSMDMCHECKIN_CONTEXT_PART+deviceId;
    }

    public static String generateScepUrl(String customerFqdn, Long deviceId) {
        return HTTPS+customerFqdn+SCEP_CONTEXT_PART+deviceId;
    }

    /**
     * Assembles one SCEP payload, one MDM payload and one or two root certificates, then
     * serializes them as a plist string. The SCEP payload must exist first, because the MDM
     * payload names its UUID as the identity certificate. Both payloads point at per-device URLs
     * derived from deviceId.
     */
    public static String generateIosMdmBootstrapProfile(String customerFqdn, Long deviceId, String apnsTopic, String scepChallenge, String publicCertB64, String websiteCaCertB64 ) throws IOException {

        MobileConfig config = new MobileConfig();
        config.setPayloadIdentifier("com.mdm");

        config.setPayloadDisplayName("Dalvavio Mobile Control");
        config.setPayloadDescription("This profile enables your company to manage your mobile device with Dalvavio Mobile Control.");
        config.setPayloadOrganization(customerFqdn);
        config.setPayloadVersion(1);

        Scep scep = new Scep();
        scep.setKeyType("RSA");
        scep.setKeySize(2048);
        scep.setKeyUsage(0x05);
        scep.setChallenge(scepChallenge);
        scep.setUrl(generateScepUrl(customerFqdn, deviceId));
        // The common name embeds the device id; for example, deviceId 7 gives
        // "CN=com.apple.mdm.agent.7".
        scep.setSubject("CN=com.apple.mdm.agent."+deviceId+",OU=Dalvavio Mobile Control,O=Dalvavio Ltd.");

        config.setScep(scep);

        // 8191: every access-right flag below 8192
        Mdm mdm = new Mdm();
        mdm.setAccessRights(8191);
        mdm.setCheckInUrl(EnrollmentUtils.generateIosMdmCheckinApiUrl(customerFqdn, deviceId));
        mdm.setServerUrl(EnrollmentUtils.generateIosMdmApiUrl(customerFqdn, deviceId));
        mdm.setTopic(apnsTopic);
        mdm.setIdentityCertificateUuid(scep.getPayloadUUID());
        mdm.setCheckOutWhenRemoved(true);
        mdm.setSignMessage(true);

        config.setMdm(mdm);

        // Locale.US.toLanguageTag() is "en-US", so the certificate names always come from the US
        // English messages.
        MessageUtils messageUtils = new MessageUtils(Locale.US.toLanguageTag());

        RootCertificate cert = new RootCertificate();
        cert.setPayloadContent(publicCertB64);
        cert.setConfigName(messageUtils.getLocalizedMessage("general_rootCertificate"));
        cert.setDescription("");
        cert.setDetails("");
        cert.setPayloadCertificateFileName("customerca");
        // The customer CA certificate is always added, under the file name "customerca"; a null or
        // empty website certificate below adds nothing.
        config.addRootCertificate(cert);

        // the website CA certificate is optional
        if (websiteCaCertB64 != null && !websiteCaCertB64.isEmpty()) {
            RootCertificate ssl = new RootCertificate();
            ssl.setPayloadContent(websiteCaCertB64);
            ssl.setConfigName(messageUtils.getLocalizedMessage("general_rootCertificate"));
            ssl.setDescription("");
            ssl.setDetails("");
            ssl.setPayloadCertificateFileName("websitessl");
            config.addRootCertificate(ssl);
        }

        return config.toPlist();
    }

    /**
     * The URL is identical to the one getAppLink returns for the same arguments; skipHashInQrCode
     * drops the ch parameter by passing a null hash.
     */
    public static byte[] generateQrCode(String customerFqdn, String enrollmentToken, String email, String serverSslCertHashed, boolean skipHashInQrCode, boolean afwEnrollment) throws UnsupportedEncodingException {
        String qrCodeUrl = "";
      if (skipHashInQrCode) {
        qrCodeUrl = generateEnrollmentUrl(customerFqdn, enrollmentToken, email, null, afwEnrollment);
      } else {
        qrCodeUrl = generateEnrollmentUrl(customerFqdn, enrollmentToken, email, serverSslCertHashed, afwEnrollment);
      }
        return QRCodeUtils.createPNGQRCode(qrCodeUrl, 210, 210, 0);
    }

    public static String getAppLink(String customerFqdn, String enrollmentToken, String deviceEmail, String serverSslCertHashed, boolean skipHashInQrCode, boolean afwEnrollment) throws UnsupportedEncodingException {
        if (skipHashInQrCode) {
            return generateEnrollmentUrl(customerFqdn, enrollmentToken, deviceEmail, null, afwEnrollment);
        } else {
            return generateEnrollmentUrl(customerFqdn, enrollmentToken, deviceEmail, serverSslCertHashed, afwEnrollment);
        }
    }

    public static String getSmcLink(String customerFqdn, String enrollmentToken, String deviceEmail, String serverSslCertHashed, boolean skipHashInQrCode, boolean afwEnrollment) throws UnsupportedEncodingException {
        return getAppLink(customerFqdn, enrollmentToken, deviceEmail, serverSslCertHashed, skipHashInQrCode, afwEnrollment).replaceFirst("https", "smc");
    }

    public static String generateWindowsPpkgFileUrl(String customerFqdn, Long transitionId, String uuid) {
        String url = HTTPS + customerFqdn + WINDOWS_PPKG_URL;
        return String.format(url, String.valueOf(transitionId), uuid);
    }
    
    /**
     * A null array yields false. equals is called on the constant's transfer name, so null entries
     * simply do not match.
     */
    public static boolean isDalvavioContainerEnrollmentSupported(String[] supportedEnrollmentTypes) {
        boolean status = false;
        if(supportedEnrollmentTypes != null) {
            status = Arrays.stream(supportedEnrollmentTypes).
                    anyMatch(type -> SupportedEnrollmentType.DALVAVIO_CONTAINER.transferName().equals(type));
        }
        return status;
    }
}
