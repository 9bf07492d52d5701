package com.dalvavio.mobilecontrol.server.commons.tools;

import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Mdm;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.RootCertificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Scep;
import com.dalvavio.mobilecontrol.server.tools.qrcode.QRCodeUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class EnrollmentUtils
{
    private static final String HTTPS = "https://";
    /**
     * These placeholder tokens are swapped in with String.replaceAll, so they act as regular
     * expressions; they contain only percent signs, underscores and letters, which match
     * themselves.
     */
    public static final String ENROLLMENT_TOKEN_PLACEHOLDER = "%_ENROLLMENT_TOKEN_%";
    public static final String EMAIL_PARAM_PLACEHOLDER = "%_EMAIL_PARAM_%";
    public static final String URL_PARAM_PLACEHOLDER = "%_URL_PARAM_%";
    public static final String CUSTOMER_FQDN_PARAM_PLACEHOLDER = "%_CUSTOMER_FQDN_PARAM_%";
    public static final String CERTIFICATE_HASH_PARAM_PLACEHOLDER = "%_CERTHASH_PARAM_%";
    public static final String CLIENT_API_CONTEXT_PART = "/client-api/";
    public static final String ENROLLMENT_CONTEXT_PART = CLIENT_API_CONTEXT_PART + "enroll/";
    public static final String MOBILECONFIG_CONTEXT_PART = CLIENT_API_CONTEXT_PART + "enroll/mobileconfig/";
    public static final String IOSMDM_CONTEXT_PART = CLIENT_API_CONTEXT_PART + "ios-mdm/";
    public static final String IOSMDMCHECKIN_CONTEXT_PART = CLIENT_API_CONTEXT_PART + "ios-mdm-checkin/";
    public static final String SCEP_CONTEXT_PART = CLIENT_API_CONTEXT_PART + "scep/";
    public static final String QR_CODE_CONTENT_TYPE = "image/png";
    /**
     * Template used by generateEnrollmentUrl; the certificate hash parameter is not part of it and
     * is appended only when a hash is given.
     */
    public static final String ENROLLMENT_CONTEXT_PATH = ENROLLMENT_CONTEXT_PART + ENROLLMENT_TOKEN_PLACEHOLDER + "?email="
                + EMAIL_PARAM_PLACEHOLDER
                + "&url=" + URL_PARAM_PLACEHOLDER;
    public static final String TOKEN_PARAMETER = "token";
    public static final String TRANSITION_PARAMETER = "tid";
    /**
     * String.format fills the two %s slots with the URL-encoded token first and then the
     * transition id.
     */
    public static final String ENROLLMENT_CONFIG_REDIRECT_PATH = CLIENT_API_CONTEXT_PART + "enroll/enrollment-config-redirect/%s/%s";

    public static final String ENROLLMENT_CONTEXT_PART_FOR_IOS_BY_TOKEN_SHORT = "/setup";
    public static final String ENROLLMENT_CONTEXT_PART_FOR_IOS_BY_TOKEN_LONG = CLIENT_API_CONTEXT_PART + "ios-mdm/setup";

    /**
     * String.format fills the slots with the transition id first and then the uuid.
     */
    public static final String WINDOWS_IOT_PPKG_URL = "/EnrollmentServer/ppkg/%s/%s";

    /**
     * Each & in the query appears with a backslash in front of it in the produced command. The
     * hash placeholder sits right after the url value, so the optional ch parameter becomes the
     * last query item inside the quotes.
     */
    public static final String ANDROID_IOT_ENROLLMENT_TEMPLATE = "adb shell am start -d \"smc://" + CUSTOMER_FQDN_PARAM_PLACEHOLDER + "/client-api/enroll/" + ENROLLMENT_TOKEN_PLACEHOLDER + "?email="
            + EMAIL_PARAM_PLACEHOLDER + "\\&url="
            + URL_PARAM_PLACEHOLDER + CERTIFICATE_HASH_PARAM_PLACEHOLDER
            + "\"";

    public static String generateEnrollmentUrl( String customerFqdn, String enrollmentToken, String email, String certHash ) throws UnsupportedEncodingException
    {
        // Example: https://<server>/client-api/enroll/<enrollment token>?email=<email>&url=<url>
        String enrollmentUrl = HTTPS
                + customerFqdn
                + EnrollmentUtils.ENROLLMENT_CONTEXT_PATH;

        if (certHash != null && !certHash.isEmpty())
        {
            // The placeholder is appended and filled right away, so a null or empty hash leaves no
            // ch parameter at all.
            enrollmentUrl += "&ch=%_CERTHASH_PARAM_%";
            enrollmentUrl = enrollmentUrl.replaceAll( CERTIFICATE_HASH_PARAM_PLACEHOLDER, URLEncoder.encode( certHash, StandardCharsets.UTF_8.name() ) );
        }

        enrollmentUrl = enrollmentUrl.replaceAll( ENROLLMENT_TOKEN_PLACEHOLDER, enrollmentToken );
        // URLEncoder output contains no backslash or dollar sign, so replaceAll inserts these
        // encoded values verbatim.
        enrollmentUrl = enrollmentUrl.replaceAll( EMAIL_PARAM_PLACEHOLDER, URLEncoder.encode(        email,          StandardCharsets.UTF_8.name() ) );
        enrollmentUrl = enrollmentUrl.replaceAll( URL_PARAM_PLACEHOLDER,   URLEncoder.encode( customerFqdn,         StandardCharsets.UTF_8.name() ) );

        return enrollmentUrl;
    }

    public static String generateEnrollmentUrlForAndroidIot( String customerFqdn, String enrollmentToken, String email, String certHash ) throws UnsupportedEncodingException
    {
        // Example:
        // adb shell am start -d "smc://<server>/client-api/enroll/<enrollment token>?email=<email>\&url=<url>\&ch=<cert hash>"
        String enrollmentUrl = ANDROID_IOT_ENROLLMENT_TEMPLATE;

        if (certHash != null && StringUtils.isNotBlank(certHash))
        {
            // The Java literal holds two backslashes and replaceAll turns them into one, so the
            // command gets \&ch=<hash>, escaped like the \&url= before it.
            String certHashPart = "\\\\&ch=" + URLEncoder.encode( certHash, StandardCharsets.UTF_8.name() );

            enrollmentUrl = enrollmentUrl.replaceAll( CERTIFICATE_HASH_PARAM_PLACEHOLDER, certHashPart );
        }
        else
        {
            // Without a hash that passes the check, the placeholder is removed and the URI ends
            // with the url value.
            enrollmentUrl = enrollmentUrl.replaceAll( CERTIFICATE_HASH_PARAM_PLACEHOLDER, "" );
        }

        // The FQDN is inserted raw as the URI host; two lines below it is also URL-encoded as the
        // url parameter.
        enrollmentUrl = enrollmentUrl.replaceAll( CUSTOMER_FQDN_PARAM_PLACEHOLDER,   customerFqdn );
        enrollmentUrl = enrollmentUrl.replaceAll( ENROLLMENT_TOKEN_PLACEHOLDER,    enrollmentToken );
        enrollmentUrl = enrollmentUrl.replaceAll( EMAIL_PARAM_PLACEHOLDER,                  URLEncoder.encode(        email,  StandardCharsets.UTF_8.name() ) );
        enrollmentUrl = enrollmentUrl.replaceAll( URL_PARAM_PLACEHOLDER,                    URLEncoder.encode( customerFqdn,  StandardCharsets.UTF_8.name() ) );

        return enrollmentUrl;
    }

    public static String generateEnrollmentUrlForIosByToken (final String customerFqdn, final String enrollmentToken)
    {
        final StringBuilder builder = new StringBuilder ();
        builder.append (HTTPS)
               .append (customerFqdn)
               .append (ENROLLMENT_CONTEXT_PART_FOR_IOS_BY_TOKEN_LONG)
               .append ("/")
               .append (enrollmentToken);

        return builder.toString ();
    }

    public static String generateEnrollmentUrlForIosByToken (final String customerFqdn)
    {
        return HTTPS + customerFqdn + ENROLLMENT_CONTEXT_PART_FOR_IOS_BY_TOKEN_SHORT;
    }

    /**
     * The FQDN is concatenated into the format string before formatting; the encoded token and the
     * transition id then fill the two %s slots. A null transition id is written as the text null
     * by String.valueOf.
     */
    public static String generateConfigurationUrl(final String customerFqdn, final String enrollmentToken, final Long transitionId) throws UnsupportedEncodingException {
        final String url = HTTPS
                + customerFqdn
                + ENROLLMENT_CONFIG_REDIRECT_PATH;
        return String.format(url, URLEncoder.encode(enrollmentToken, StandardCharsets.UTF_8.name()), String.valueOf(transitionId));
    }

    /**
     * This and the following device URL builders differ only in their path constant; string
     * concatenation writes a null id as the text null.
     */
    public static String generateMobileConfigUrl(final String customerFqdn, final Long transitionId) {
        return HTTPS + customerFqdn + MOBILECONFIG_CONTEXT_PART + transitionId;
    }

    public static String generateClientApiUrl(final String customerFqdn, final Long deviceId) {
        return HTTPS + customerFqdn + CLIENT_API_CONTEXT_PART + deviceId;
    }

    public static String generateIosMdmApiUrl(final String customerFqdn, final Long deviceId) {
        return HTTPS + customerFqdn + IOSMDM_CONTEXT_PART + deviceId;
    }

    public static String generateIosMdmCheckinApiUrl(final String customerFqdn, final Long deviceId) {
        return HTTPS + customerFqdn + IOSMDMCHECKIN_CONTEXT_PART + deviceId;
    }

    public static String generateScepUrl(final String customerFqdn, final Long deviceId) {
        return HTTPS + customerFqdn + SCEP_CONTEXT_PART + deviceId;
    }

    /**
     * Builds the iOS bootstrap mobileconfig from a SCEP payload for the device identity key and an
     * MDM payload whose check-in and server URLs are the per-device endpoints. It adds one or two
     * root certificate payloads and serializes the whole profile with toPlist.
     */
    public static String generateIosMdmBootstrapProfile(final String customerFqdn, final Long deviceId, final String apnsTopic,
                                          final String scepChallenge, final String publicCertB64, final String websiteCaCertB64) throws IOException {
        final MobileConfig mc = new MobileConfig();
        mc.setPayloadIdentifier("com.mdm");
        mc.setPayloadDisplayName("Dalvavio Mobile Control");
        mc.setPayloadDescription("This profile enables your company to manage your mobile device with Dalvavio Mobile Control.");
        mc.setPayloadOrganization(customerFqdn);
        mc.setPayloadVersion(1);

        final Scep scep = new Scep();
        scep.setKeyType("RSA");
        scep.setKeySize(2048);
        scep.setKeyUsage(5);
        scep.setChallenge(scepChallenge);
        // The SCEP URL uses the same device id as the MDM URLs below.
        scep.setUrl(generateScepUrl(customerFqdn, deviceId));
        // The common name embeds the device id, so each device requests its own identity
        // certificate.
        scep.setSubject("CN=com.apple.mdm.agent." + deviceId + ",OU=Dalvavio Mobile Control,O=Dalvavio Ltd.");
        mc.setScep(scep);

        final Mdm mdm = new Mdm();
        mdm.setAccessRights(8191);
        mdm.setCheckInUrl(generateIosMdmCheckinApiUrl(customerFqdn, deviceId));
        mdm.setServerUrl(generateIosMdmApiUrl(customerFqdn, deviceId));
        mdm.setTopic(apnsTopic);
        // Links the MDM payload to the SCEP identity through the UUID read from the already built
        // SCEP payload.
        mdm.setIdentityCertificateUuid(scep.getPayloadUUID());
        mdm.setCheckOutWhenRemoved(true);
        mdm.setSignMessage(true);
        mc.setMdm(mdm);

        // Certificate names are looked up with the US locale tag, whatever the device language is.
        final MessageUtils msgUtils = new MessageUtils(Locale.US.toLanguageTag());
        final RootCertificate customerca = new RootCertificate();
        customerca.setPayloadContent(publicCertB64);
        customerca.setConfigName(msgUtils.getLocalizedMessage("general_rootCertificate"));
        customerca.setDescription("");
        customerca.setDetails("");
        customerca.setPayloadCertificateFileName("customerca");
        mc.addRootCertificate(customerca);

        // The website CA is added only when a non-empty Base64 value is supplied; the customer CA
        // above is always added.
        if(websiteCaCertB64 != null && !"".equals(websiteCaCertB64)) {
            final RootCertificate websitessl = new RootCertificate();
            websitessl.setPayloadContent(websiteCaCertB64);
            websitessl.setConfigName(msgUtils.getLocalizedMessage("general_rootCertificate"));
            websitessl.setDescription("");
            websitessl.setDetails("");
            websitessl.setPayloadCertificateFileName("websitessl");
            mc.addRootCertificate(websitessl);
        }

        return mc.toPlist();
    }

    /**
     * Encodes the same URL that getAppLink returns into a PNG QR code; when skipHashInQrCode is
     * set, null is passed so the URL carries no ch parameter.
     */
    public static byte[] generateQrCode( String customerFqdn, String enrollmentToken, String email, String serverSslCertHashed, boolean skipHashInQrCode ) throws UnsupportedEncodingException
    {
        String qrCodeUrl = "";

        if (skipHashInQrCode)
        {
            qrCodeUrl = generateEnrollmentUrl( customerFqdn, enrollmentToken, email, null );
        }
        else
        {
            qrCodeUrl = generateEnrollmentUrl( customerFqdn, enrollmentToken, email, serverSslCertHashed );
        }

        return QRCodeUtils.createPNGQRCode( qrCodeUrl, 210, 210, 0 );
    }

    /**
     * Returns the HTTPS enrollment URL, with or without the certificate hash depending on the
     * flag.
     */
    public static String getAppLink( String customerFqdn, String enrollmentToken, String deviceEmail, String serverSslCertHashed, boolean skipHashInQrCode ) throws UnsupportedEncodingException
    {
        if (skipHashInQrCode)
        {
            return generateEnrollmentUrl( customerFqdn, enrollmentToken, deviceEmail, null );
        }
        else
        {
            return generateEnrollmentUrl( customerFqdn, enrollmentToken, deviceEmail, serverSslCertHashed );
        }
    }

    public static String getSmcLink( String customerFqdn, String enrollmentToken, String deviceEmail, String serverSslCertHashed, boolean skipHashInQrCode ) throws UnsupportedEncodingException
    {
        return getAppLink( customerFqdn, enrollmentToken, deviceEmail, serverSslCertHashed, skipHashInQrCode ).replaceFirst( "https", "smc" );
    }

    public static String generateWindowsIotPpkgFileUrl(final String customerFqdn, final Long transitionId, String uuid) {
        final String url = HTTPS + customerFqdn + WINDOWS_IOT_PPKG_URL;
        return String.format(url, String.valueOf(transitionId), uuid);
    }
}
