package com.dalvavio.mobilecontrol.server.clientapi.webinterface.iosmdm;

import com.dalvavio.mobilecontrol.server.clientapi.backend.iosmdm.IOSMDMBean;
import com.dalvavio.mobilecontrol.server.clientapi.backend.iosmdm.IOSMDMCheckInBean;
import com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IPAFileProviderBean;
import com.dalvavio.mobilecontrol.server.commons.clientapi.backend.EnrollmentHandlingService;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.exception.SynchronousRetryHandler;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.recaptcha.ReCaptcha;
import com.dalvavio.mobilecontrol.server.commons.recaptcha.ReCaptchaException;
import com.dalvavio.mobilecontrol.server.commons.recaptcha.ReCaptchaResponse;
import com.dalvavio.mobilecontrol.server.commons.tools.MessageUtils;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.EnrollmentWizard;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Locale;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * REST interface to handle iOS MDM client communication.
 */
@RequestScoped
@Path("/")
@Named("WebInterfaceIosMdmInterface")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class IosMdmInterface {

    // Shared by the GET prefill check and the POST validation, so both accept the same token
    // shape.
    private static final int MAX_TOKEN_LENGTH = 20;
    private static final String COULD_NOT_HANDLE_IOS_MDM_PUT_REQUEST_FOR_DEVICE_WITH_ID =
            "could not handle ios mdm put request for device with id ";
    private static final String ENROLL_IOS_BY_TOKEN_ERROR = "enroll_ios_by_token_error";
    private static final String ENROLL_IOS_BY_TOKEN_TOKEN_INVALID = "enroll_ios_by_token_token_invalid";
    private static final String ENROLL_IOS_BY_TOKEN_CAPTCHA_INVALID = "general_captcha_invalid";
    private static final String SETUP_HTML_1 = "<!DOCTYPE html><html><head>" +
            "<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
            "<link rel=\"shortcut icon\" type=\"image/x-icon\" href=\"/resources/favicon.ico\">" +
            "<script src=\"https://www.google.com/recaptcha/api.js\" async defer></script>" +
            "<title>";
    // The stylesheet link attribute opened here is closed by SETUP_HTML_3. The two fragments must
    // be appended back to back.
    private static final String SETUP_HTML_2 = "</title><link type=\"text/css\" rel=\"stylesheet\" href=\"/resources/css/" +
            "iossetup.css";
    private static final String SETUP_HTML_3 = "\"/></head><body>";
    private static final String SETUP_HTML_ERROR_4 = "<div class=\"error\"><p>";
    private static final String SETUP_HTML_ERROR_5= "</p></div>";
    private static final String SETUP_HTML_6 = "<div class=\"content\">" +
            "<form class=\"form\" method=\"post\" action=\"\"><h4>";
    private static final String SETUP_HTML_7 = "</h4>";
    // SETUP_HTML_8 through SETUP_HTML_13 each leave an attribute open that the next appended value
    // or fragment closes. Their append order in formatSetupHtml must be kept.
    private static final String SETUP_HTML_8 = "<div class=\"g-recaptcha\" data-size=\"compact\" data-sitekey=\"";
    private static final String SETUP_HTML_9 = "\"></div>";
    private static final String SETUP_HTML_10 = "<input id=\"tokenInput\" class=\"";
    private static final String SETUP_HTML_11 = "\" autocomplete=\"off\" type=\"text\" name=\"tokenInput\" value=\"";
    private static final String SETUP_HTML_12 = "\" placeholder=\"";
    private static final String SETUP_HTML_13 = "\">" +
            "<button class=\"button\" type=\"submit\" onclick=\"this.form.submit(); this.disabled=true;\">";
    private static final String SETUP_HTML_14 = "</button><p>";
    private static final String SETUP_HTML_15 = "</p></form></div>" +
            "<div class=\"noscript\"><noscript>";
    private static final String SETUP_HTML_16 = "</noscript></div></body></html>";

    private static final String CONTENT_TYPE = "text/html;charset=UTF8";

    /**
     * Logger.
     */
    private static final Logger LOGGER = Logger.getLogger(IosMdmInterface.class);

    @Inject
    private IOSMDMCheckInBean checkInBean;

    @Inject
    private IOSMDMBean mdmBean;

    @Inject
    private IPAFileProviderBean ipaFileProviderBean;

    @Inject
    private EnrollmentHandlingService enrollmentHandlingService;

    @Inject
    private EnrollmentWizard enrollmentWizard;

    @Inject
    private ReCaptcha reCaptcha;

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    /**
     * Processes PUT request, which contains MDM command request or response data.
     * @param deviceId MDM device id
     * @param signatureHeader Signature header
     * @param data Raw/encrypted request data
     * @param request HTTP request
     * @return HTTP response
     */
    @PUT
    @Path("ios-mdm/{deviceId: [0-9]*}")
    public Response putIosMdm(@PathParam("deviceId") Long deviceId,
                              @HeaderParam("mdm-signature") String signatureHeader,
                              byte[] data,
                              @Context HttpServletRequest request) {
        LOGGER.debug("putIosMdm()");
        // The device id is appended to the failure message so retries and errors can be traced to
        // a device.
        return SynchronousRetryHandler.processAndRetryInterfaceCall(() -> mdmBean.handleMdmRequest(deviceId,
                signatureHeader, data), LOGGER, true, COULD_NOT_HANDLE_IOS_MDM_PUT_REQUEST_FOR_DEVICE_WITH_ID +
                deviceId);
    }

    /**
     * Processes PUT request, which contains MDM check in request.
     * @param OSMDMDeviceID MDM device id
     * @param Signature Signature header
     * @param body Raw/encrypted request data
     * @return HTTP response
     */
    @PUT
    @Path("ios-mdm-checkin/{deviceId: [0-9]*}")
    public Response putIosMdmCheckin(@PathParam("deviceId") Long OSMDMDeviceID,
                                     @HeaderParam("mdm-signature") String Signature,
                                     byte[] body) {
        LOGGER.debug("putIosMdmCheckin()");
        // Runs through the same retry handler as putIosMdm; the device id is added to the failure
        // message.
        return SynchronousRetryHandler.processAndRetryInterfaceCall(() -> checkInBean.processCheckIn(OSMDMDeviceID, body,
                Signature), LOGGER, true, "could not process ios mdm check in for device with id " + OSMDMDeviceID);
    }

    /**
     * Processes GET request, which results in .plist file with such information for that the end user can download
     * and install a distribution iOS archive.
     * @param transitionId Transition id
     * @return HTTP response
     */
    @GET
    @Path("ios-mdm/ipa-manifest/{transitionId: [0-9]*}")
    public Response getIpaManfifest(@PathParam("transitionId") Long transitionId) {
        LOGGER.debug("getIpaManfifest()");
        try {
            // A ClientApiOperationException carries its own response, which is returned as-is
            // after logging.
            return ipaFileProviderBean.getIpaManifest(transitionId);
        } catch (ClientApiOperationException e) {
            LOGGER.error("could not handle get ipa manifest request", e);
            return e.getResponse();
        }
    }

    /**
     * Processes GET request, which results in an iOS archive to be downloaded.
     * @param transitionId Transition id
     * @return HTTP response
     */
    @GET
    @Path("ios-mdm/ipa-file/{transitionId: [0-9]*}")
    public Response getIpaFile(@PathParam("transitionId") Long transitionId) {
        LOGGER.debug("getIpaFile()");
        try {
            return ipaFileProviderBean.getIpaFile(transitionId);
        } catch (ClientApiOperationException e) {
            LOGGER.error("could not handle get ipa file request", e);
            return e.getResponse();
        }
    }

    /**
     * Formats the Setup page.
     * @param msgUtils Message utils
     * @param splitLayout If true, the token input field will be outlined
     * @param printError If true, the error section will be displayed
     * @param token The enrollment token or an empty String (for saving the token value on error)
     * @param errorMsg An error message or null (only when printError is true)
     * @return A Html site as String
     */
    String formatSetupHtml(MessageUtils msgUtils, boolean splitLayout, boolean printError, String token,
                           String errorMsg) {
        StringBuilder sb = new StringBuilder();
        sb.append(SETUP_HTML_1);
        sb.append(msgUtils.getLocalizedMessage("enroll_ios_by_token_title"));
        sb.append(SETUP_HTML_2);
        sb.append(SETUP_HTML_3);
        if (printError) {
            // error section
            sb.append(SETUP_HTML_ERROR_4);
            // errorMsg is a message key, not display text. It must be non-null whenever printError
            // is true.
            sb.append(msgUtils.getLocalizedMessage(errorMsg));
            sb.append(SETUP_HTML_ERROR_5);
        }
        sb.append(SETUP_HTML_6);
        sb.append(msgUtils.getLocalizedMessage("enroll_ios_by_token_caption"));
        sb.append(SETUP_HTML_7);
        // The widget is rendered under the same configuration flag that postSetup checks. If the
        // two conditions diverge, the form either cannot pass verification or shows an unchecked
        // captcha.
        if (!mdmSystemConfiguration.getCoreReCaptchaDisabled()) {
            sb.append(SETUP_HTML_8);
            sb.append(mdmSystemConfiguration.getCoreReCaptchaSiteKey());
            sb.append(SETUP_HTML_9);
        }
        // configure input color scheme
        sb.append(SETUP_HTML_10);
        // With splitLayout the input gets the extra "outline" class. Only the blank-token POST
        // case sets it.
        if (splitLayout) {
            sb.append("outline token");
        } else {
            sb.append("token");
        }
        sb.append(SETUP_HTML_11);
        // The token lands inside a double-quoted value attribute without escaping. Callers only
        // pass an empty string or a token that passed the length and alphanumeric check.
        sb.append(token);
        sb.append(SETUP_HTML_12);
        sb.append(msgUtils.getLocalizedMessage("enroll_ios_by_token_token"));
        sb.append(SETUP_HTML_13);
        sb.append(msgUtils.getLocalizedMessage("enroll_ios_by_token_button"));
        sb.append(SETUP_HTML_14);
        sb.append(msgUtils.getLocalizedMessage("enroll_ios_by_token_description"));
        sb.append(SETUP_HTML_15);
        sb.append(msgUtils.getLocalizedMessage("enroll_ios_by_token_javascript_required"));
        sb.append(SETUP_HTML_16);
        return sb.toString();
    }

    /**
     * Processes GET request, which results in a web page displayed, asking for an enrollment token.
     *  If the given enrollment token is well-formed, it is prefilled in the input field.
     *
     * @param requestContext The servlet request context, encapuslating request and response
     * @param enrollmentToken The enrollment token
     * @return A Html site as Response
     */
    @GET
    @Path("ios-mdm/setup/{enrollmentToken}")
    public Response getSetupWithToken(@Context HttpServletRequest requestContext,
                                      @PathParam("enrollmentToken") String enrollmentToken) {
        Locale requestLocale = requestContext.getLocale();
        // Page texts follow the browser locale, passed as a language tag such as "en-US".
        MessageUtils messageUtils = new MessageUtils(requestLocale.toLanguageTag());

        // The token is prefilled only when it has 1 to MAX_TOKEN_LENGTH characters and is
        // alphanumeric. Any other value is dropped silently and the empty form is shown with
        // status 200.
        if (StringUtils.isNotEmpty(enrollmentToken)
                && enrollmentToken.length() <= MAX_TOKEN_LENGTH
                && StringUtils.isAlphanumeric(enrollmentToken)) {
            return prepareResponse()
                    .entity(formatSetupHtml(messageUtils, false, false, enrollmentToken, null))
                    .build();
        }
        return prepareResponse()
                .entity(formatSetupHtml(messageUtils, false, false, "", null))
                .build();
    }

    /**
      * Processes GET request, which results in a web page displayed, asking for an enrollment token.
      *
      * @param requestContext The servlet request context, encapuslating request and response
      * @return A Html site as Response
      */
    @GET
    @Path("ios-mdm/setup")
    public Response getSetup(@Context HttpServletRequest requestContext) {
        // The empty string fails the isNotEmpty check, so this always renders the empty form.
        return getSetupWithToken(requestContext, "");
    }


    /**
     * Processes POST request, which validates a captcha as well a given enrollment token.
     * If the enrollment token is valid, the mobileconfig response is returned.
     * Otherwise, an error page with a related error message will be displayed.
     *
     * @param requestContext The servlet request context, encapuslating request and response
     * @param token      The enrollment token
     * @param reCaptchaResponse  The g-recaptcha-response hidden field as part of POST request
     * @return A Html site as Response
     */
    @POST
    @Path("ios-mdm/setup")
    public Response postSetup(@Context HttpServletRequest requestContext,
                              @FormParam("tokenInput") String token,
                              @FormParam("g-recaptcha-response") String reCaptchaResponse
    ) {
        Locale requestLocale = requestContext.getLocale();
        MessageUtils messageUtils = new MessageUtils(requestLocale.toLanguageTag());
        // The captcha is verified before the token is looked at. When it fails, no transition
        // lookup happens and the token input is cleared.
        if (!mdmSystemConfiguration.getCoreReCaptchaDisabled()) {
            try {
                ReCaptchaResponse resp = reCaptcha.verify(reCaptchaResponse);
                if (!resp.isSuccess()) {
                    return prepareResponse().entity(formatSetupHtml(messageUtils, false, true, "",
                            ENROLL_IOS_BY_TOKEN_CAPTCHA_INVALID)).build();
                }
            } catch (ReCaptchaException e) {
                // A verification failure shows the same captcha message as a rejected captcha, so
                // the user is told to retry either way.
                LOGGER.warn("could not verify reCAPTCHA", e);
                return prepareResponse().entity(formatSetupHtml(messageUtils, false, true, "",
                        ENROLL_IOS_BY_TOKEN_CAPTCHA_INVALID)).build();
            }
        }
        // A blank token, null included, redisplays the form with the outlined input and no error
        // section.
        if (StringUtils.isBlank(token)) {
            return prepareResponse().entity(formatSetupHtml(messageUtils, true, false, "", null)).build();
        }
        if (token.length() <= MAX_TOKEN_LENGTH && StringUtils.isAlphanumeric(token)) {
            final List<Transition> transitions = enrollmentWizard.getTransitionsForEnrollmentToken(token);
            if (transitions.isEmpty()) {
                LOGGER.debug("could not find transition for enrollment token");
                return prepareResponse().entity(formatSetupHtml(messageUtils, false, true, token,
                        ENROLL_IOS_BY_TOKEN_TOKEN_INVALID)).build();
            }
            // An ambiguous token is rejected rather than resolved by picking one transition. After
            // this check and the empty check, get(0) is the only transition.
            if (transitions.size() > 1) {
                LOGGER.warn("found " + transitions.size() + " transitions for enrollment token, rejecting request");
                return prepareResponse().entity(formatSetupHtml(messageUtils, false, true, token,
                        ENROLL_IOS_BY_TOKEN_ERROR)).build();
            }

            // A token may belong to a non-enrollment transition. Such tokens, non-iOS devices and
            // inactive transitions all show the same "token invalid" message.
            if (TransitionType.enroll != transitions.get(0).getTransitionType()) {
                LOGGER.warn("could not enroll iOS device because " + transitions.get(0) + " is not an enrollment "
                    + "transition");
                return prepareResponse().entity(formatSetupHtml(messageUtils, false, true, token,
                        ENROLL_IOS_BY_TOKEN_TOKEN_INVALID)).build();
            }

            if (!transitions.get(0).getDevice().getOs().isIosPlatform()) {
                LOGGER.info("could not process get mobileconfig, because " + transitions.get(0) + " does not belong "
                        + "to an iOS device");
                return prepareResponse().entity(formatSetupHtml(messageUtils, false, true, token,
                        ENROLL_IOS_BY_TOKEN_TOKEN_INVALID)).build();
            }

            // Only statuses in TransitionUtils.ACTIVE_TRANSITION_STATES may continue to PKI
            // creation and mobileconfig generation.
            if (!TransitionUtils.ACTIVE_TRANSITION_STATES.contains(transitions.get(0).getStatus())) {
                LOGGER.info("could not process get mobileconfig, because " + transitions.get(0) + " is not active");
                return prepareResponse().entity(formatSetupHtml(messageUtils, false, true, token,
                        ENROLL_IOS_BY_TOKEN_TOKEN_INVALID)).build();
            }

            // up to three attempts; certificate errors fail immediately
            int pkiCreationAttemps = 0;
            boolean pkiCreated = false;
            while (!pkiCreated) {
                pkiCreationAttemps++;
                // The CertificateException handler must stay ahead of the generic Exception
                // handler; in the reverse order Java rejects it as unreachable.
                try {
                    enrollmentHandlingService.createPkiIfNecessary(transitions.get(0).getTransitionId());
                    pkiCreated = true;
                } catch (CertificateException e) {
                    LOGGER.error("could not get ca certificate for transition with id " +
                            transitions.get(0).getTransitionId(), e);
                    return prepareResponse().entity(formatSetupHtml(messageUtils, false, true, token,
                            ENROLL_IOS_BY_TOKEN_ERROR)).build();
                } catch (Exception e) {
                    // Worked example: the first and second generic failures leave the counter at 1
                    // and 2, so the loop retries. The third failure makes it 3, which is above 2,
                    // so the error page is returned. Only CertificateException skips the remaining
                    // attempts.
                    if (pkiCreationAttemps > 2) {
                        LOGGER.error("could not get ca certificate for transition with id " +
                                transitions.get(0).getTransitionId(), e);
                        return prepareResponse().entity(formatSetupHtml(messageUtils, false, true, token,
                                ENROLL_IOS_BY_TOKEN_ERROR)).build();
                    }
                }
            }

            try {
                final Response resp = enrollmentHandlingService.processGetMobileConfig(transitions.get(0)
                        .getTransitionId());
                // Only a 200 response is passed through unchanged. Any other status is replaced by
                // the setup page with a generic error, so the browser never receives the failed
                // response itself.
                if (resp.getStatus() == HttpServletResponse.SC_OK) {
                    return resp;
                }
                LOGGER.error("could not generate mobileconfig, status is " + resp.getStatus());
                return prepareResponse().entity(formatSetupHtml(messageUtils, false, true, token,
                        ENROLL_IOS_BY_TOKEN_ERROR)).build();
            } catch (ClientApiOperationException e) {
                LOGGER.error("could not generate mobileconfig", e);
                return prepareResponse().entity(formatSetupHtml(messageUtils, false, true, token,
                        ENROLL_IOS_BY_TOKEN_ERROR)).build();
            }
        }
        // Reached when the token is longer than MAX_TOKEN_LENGTH or contains non-alphanumeric
        // characters. The submitted value is not echoed back; the input is reset to empty.
        return prepareResponse().entity(formatSetupHtml(messageUtils, false, true, "", 
                ENROLL_IOS_BY_TOKEN_TOKEN_INVALID)).build();
    }

    /**
     * Processes POST request, which validates a captcha as well a given enrollment token.
     * If the enrollment token is valid, the mobileconfig response is returned.
     * Otherwise, an error page with a related error message will be displayed.
     *
     * @param requestContext The servlet request context, encapuslating request and response
     * @param token      The enrollment token
     * @param reCaptchaResponse  The g-recaptcha-response hidden field as part of POST request
     * @param enrollmentToken The enrollment token
     * @return A Html site as Response
     */
    @POST
    @Path("ios-mdm/setup/{enrollmentToken}")
    public Response postSetupWithPathParam(@Context HttpServletRequest requestContext,
                                             @FormParam("tokenInput") String token,
                                             @FormParam("g-recaptcha-response") String reCaptchaResponse,
                                             @PathParam("enrollmentToken") String enrollmentToken) {
        // Pass the call to the delegate
        return postSetup(requestContext, token, reCaptchaResponse);
    }

    /**
     * Prepare a response.
     *
     * @return A Response object with UTF8 encoding
     */
    Response.ResponseBuilder prepareResponse() {
        // Every page built here has status 200, error pages included. A failed captcha, a bad
        // token or a PKI failure is shown only through the error section of the HTML.
        return Response.ok().encoding(StandardCharsets.UTF_8.name()).type(CONTENT_TYPE);
    }
}
