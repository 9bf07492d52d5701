package com.dalvavio.mobilecontrol.server.enrollment;

import com.dalvavio.mobilecontrol.server.tools.MessageUtils;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Mdm;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.RootCertificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Scep;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Utilities to generate enrollment urls
 */
public class EnrollmentUtils {

  private static final String HTTPS = "https://";

  public static final String ENROLLMENT_TOKEN_PLACEHOLDER = "%_ENROLLMENT_TOKEN_%";
  public static final String EMAIL_PARAM_PLACEHOLDER = "%_EMAIL_PARAM_%";
  public static final String URL_PARAM_PLACEHOLDER = "%_URL_PARAM_%";
  public static final String CERTIFICATE_HASH_PARAM_PLACEHOLDER = "%_CERTHASH_PARAM_%";
  public static final String CLIENT_API_CONTEXT_PART = "/client-api/";
  public static final String ENROLLMENT_CONTEXT_PART = CLIENT_API_CONTEXT_PART + "enroll/";
  public static final String MOBILECONFIG_CONTEXT_PART = "/client-api/enroll/mobileconfig/";
  public static final String IOSMDM_CONTEXT_PART = "/client-api/ios-mdm/";
  public static final String IOSMDMCHECKIN_CONTEXT_PART = "/client-api/ios-mdm-checkin/";
  public static final String SCEP_CONTEXT_PART = "/client-api/scep/";
  /**
   * Expands to "/client-api/enroll/%_ENROLLMENT_TOKEN_%?email=%_EMAIL_PARAM_%&url=%_URL_PARAM_%".
   * The placeholders are replaced later in generateEnrollmentUrl.
   */
  public static final String ENROLLMENT_CONTEXT_PATH = ENROLLMENT_CONTEXT_PART + ENROLLMENT_TOKEN_PLACEHOLDER + "?" +
                                                         "email=" + EMAIL_PARAM_PLACEHOLDER + "&" +
                                                         "url=" + URL_PARAM_PLACEHOLDER;
  public static final String TOKEN_PARAMETER = "token";
  public static final String TRANSITION_PARAMETER = "tid";
  /**
   * The two %s are filled in order: first the URL-encoded token, then the transition id.
   */
  public static final String ENROLLMENT_CONFIG_REDIRECT_PATH = "/enrollmentConfigRedirect.xhtml?token=%s&tid=%s";
  public static final String ENROLLMENT_CONTEXT_PART_FOR_IOS_BY_TOKEN = "/setup";


  /**
   * Generate an enrollment url
   * @param customerFqdn
   *          the FQDN of the customer's server
   * @param enrollmentToken
   *          the device's enrollment token
   * @param email
   *          the email address of the device
   * @param certHash
   *          hash of the server's SSL certificate, may be null or empty
   *
   * @return the enrollment URL
   */
  public static String generateEnrollmentUrl(String customerFqdn, String enrollmentToken,
      String email, String certHash) throws UnsupportedEncodingException {


    // build enrollment url
    String enrollmentUrl = HTTPS + customerFqdn + ENROLLMENT_CONTEXT_PATH;

    // The ch parameter is appended after url= only for a non-null, non-empty hash. Its placeholder
    // is replaced at once, before the others.
    if (certHash != null && !certHash.isEmpty()) {
      enrollmentUrl += "&ch=" + CERTIFICATE_HASH_PARAM_PLACEHOLDER;
      enrollmentUrl = enrollmentUrl.replaceAll(CERTIFICATE_HASH_PARAM_PLACEHOLDER,
          URLEncoder.encode(certHash, "UTF-8"));
    }

    // replaceAll treats its replacement as a pattern replacement, so the token, which is inserted
    // without encoding, must not contain '$' or '\'. The encoded values below never contain them.
    enrollmentUrl = enrollmentUrl.replaceAll(ENROLLMENT_TOKEN_PLACEHOLDER, enrollmentToken);
    // Encoding turns a space into '+' and '@' into "%40", so "a b@c" becomes "a+b%40c". A null
    // email throws NullPointerException here.
    enrollmentUrl = enrollmentUrl.replaceAll(EMAIL_PARAM_PLACEHOLDER, URLEncoder.encode(email, "UTF-8"));
    enrollmentUrl = enrollmentUrl.replaceAll(URL_PARAM_PLACEHOLDER, URLEncoder.encode(customerFqdn, "UTF-8"));
    return enrollmentUrl;
  }

  /**
   * Generates an enrollment url for iOS devices by enrollmentToken
   * @param customerFqdn
   *          the FQDN of the customer's server
   * @param enrollmentToken
   *          the device's enrollment token
   * @return the enrollment URL
   */
  public static String generateEnrollmentUrlForIosByToken(String customerFqdn, String enrollmentToken) {
    String enrollmentUrl = HTTPS + customerFqdn + ENROLLMENT_CONTEXT_PART_FOR_IOS_BY_TOKEN;
    // The token is appended without encoding, so it must already be URL-safe.
    enrollmentUrl += "?" + TOKEN_PARAMETER + "=" + enrollmentToken;
    return enrollmentUrl;
  }

  /**
   * Generates an enrollment url for iOS devices without token
   * @param customerFqdn
   *          the FQDN of the customer's server
   * @return the enrollment URL
   */
  public static String generateEnrollmentUrlForIosByToken(String customerFqdn) {
    return HTTPS + customerFqdn + ENROLLMENT_CONTEXT_PART_FOR_IOS_BY_TOKEN;
  }

  /**
   * Generate the url of the enrollment configuration redirect page.
   * @param customerFqdn
   *          the FQDN of the customer's server
   * @param enrollmentToken
   *          the device's enrollment token
   * @param transitionId
   *          the id of the enrollment transition in question
   *
   * @return the configuration URL
   */
  public static String generateConfigurationUrl(String customerFqdn, String enrollmentToken, Long transitionId) throws UnsupportedEncodingException {
    // build enrollment url redirect url
    String url = HTTPS + customerFqdn + ENROLLMENT_CONFIG_REDIRECT_PATH;
    // customerFqdn is part of the format string, so it must not contain '%'. A null transitionId
    // is rendered as "null".
    return String.format(url, URLEncoder.encode(enrollmentToken, "UTF-8"), String.valueOf(transitionId));
  }

  /**
   * Generate the general url for mobileconfig downloads
   * @param customerFqdn the Servers FQDN
   * @param transitionId the id of the enrollment transition
   * @return the url to mobileconfig download for iOS
   */
  public static String generateMobileConfigUrl(String customerFqdn, Long transitionId) {
    // Plain concatenation, so a null transitionId yields a path ending in "null".
    return HTTPS + customerFqdn + MOBILECONFIG_CONTEXT_PART + transitionId;
  }

  /**
   * Generate the general url for client-api calls
   */
  public static String generateClientApiUrl(String customerFqdn, Long deviceId) {
    return HTTPS + customerFqdn + CLIENT_API_CONTEXT_PART + deviceId;

  }

  public static String generateIosMdmApiUrl(String customerFqdn, Long deviceId) {
    return HTTPS + customerFqdn + IOSMDM_CONTEXT_PART + deviceId;
  }

  public static String generateIosMdmCheckinApiUrl(String customerFqdn, Long deviceId) {
    return HTTPS + customerFqdn + IOSMDMCHECKIN_CONTEXT_PART + deviceId;
  }

  public static String generateScepUrl(String customerFqdn, Long deviceId) {
    return HTTPS + customerFqdn + SCEP_CONTEXT_PART + deviceId;
  }

  public static String generateIosMdmBootstrapProfile(String customerFqdn,
                                                      Long deviceId,
                                                      String apnsTopic,
                                                      String scepChallenge,
                                                      String publicCertB64,
                                                      String websiteCaCertB64) throws IOException {
    MobileConfig mobileConfig = new MobileConfig();
    mobileConfig.setPayloadIdentifier("com.mdm");
    mobileConfig.setPayloadDisplayName("Dalvavio Mobile Control");
    mobileConfig.setPayloadDescription("This profile enables your company to manage your mobile device with Dalvavio Mobile Control.");
    mobileConfig.setPayloadOrganization(customerFqdn);
    mobileConfig.setPayloadVersion(1);

    Scep scep = new Scep();
    scep.setKeyType("RSA");
    scep.setKeySize(2048);
    scep.setKeyUsage(5);
    scep.setChallenge(scepChallenge);
    // The SCEP endpoint is per device and uses the same deviceId as the MDM URLs and the
    // certificate subject.
    scep.setUrl(generateScepUrl(customerFqdn, deviceId));
    scep.setSubject("CN=com.apple.mdm.agent." + deviceId + ",OU=Dalvavio Mobile Control,O=Dalvavio Ltd.");
    mobileConfig.setScep(scep);

    Mdm mdm = new Mdm();
    mdm.setAccessRights(8191);
    mdm.setCheckInUrl(generateIosMdmCheckinApiUrl(customerFqdn, deviceId));
    mdm.setServerUrl(generateIosMdmApiUrl(customerFqdn, deviceId));
    mdm.setTopic(apnsTopic);
    // Ties the MDM identity to the SCEP payload through its UUID, so both payloads must be placed
    // in the same profile.
    mdm.setIdentityCertificateUuid(scep.getPayloadUUID());
    mdm.setCheckOutWhenRemoved(true);
    mdm.setSignMessage(true);
    mobileConfig.setMdm(mdm);

    // localized texts are always taken from the US locale
    MessageUtils messageUtils = new MessageUtils(Locale.US);

    // 1st root certificate is the customer's CA
    RootCertificate rootCertificate = new RootCertificate();
    rootCertificate.setPayloadContent(publicCertB64);
    // Both root certificates get the same US-locale display name. They are distinguished only by
    // their file names.
    rootCertificate.setConfigName(messageUtils.getLocalizedMessage("general_rootCertificate"));
    rootCertificate.setDescription("");
    rootCertificate.setDetails("");
    rootCertificate.setPayloadCertificateFileName("customerca");
    // The customer CA is always added, even when publicCertB64 is null or empty.
    mobileConfig.addRootCertificate(rootCertificate);

    // 2nd root certificate is that of the SSL website certificate
    if (websiteCaCertB64 != null && ! websiteCaCertB64.isEmpty()) {
      RootCertificate sslCertificate = new RootCertificate();
      sslCertificate.setPayloadContent(websiteCaCertB64);
      sslCertificate.setConfigName(messageUtils.getLocalizedMessage("general_rootCertificate"));
      sslCertificate.setDescription("");
      sslCertificate.setDetails("");
      sslCertificate.setPayloadCertificateFileName("websitessl");
      mobileConfig.addRootCertificate(sslCertificate);
    }

    return mobileConfig.toPlist();
  }
}
