/*
 * Serves the iOS MDM HTTP endpoints: device PUTs for MDM commands and check-ins go to backend
 * beans, IPA manifest and file downloads are delegated to a provider bean, and a token-driven
 * setup page is built as raw HTML. The setup flow runs in two steps. A GET renders the token form.
 * A POST validates the token, resolves exactly one active enrollment transition for an iOS device,
 * makes sure a PKI exists for it, then returns the generated mobileconfig response. Every setup
 * failure re-renders the same form with a localized error, always with status 200, and all page
 * text is localized from the request's locale through MessageUtils.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.iosmdm;

import com.dalvavio.mobilecontrol.server.clientapi.backend.iosmdm.IOSMDMBean;
import com.dalvavio.mobilecontrol.server.clientapi.backend.iosmdm.IOSMDMCheckInBean;
import com.dalvavio.mobilecontrol.server.clientapi.backend.iosmdm.IPAFileProviderBean;
import com.dalvavio.mobilecontrol.server.commons.clientapi.backend.EnrollmentHandlingService;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.exception.SynchronousRetryHandler;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.commons.tools.MessageUtils;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.EnrollmentWizard;

import java.security.cert.CertificateException;
import java.util.List;
import java.util.Locale;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;
import javax.servlet.http.HttpServletRequest;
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

@RequestScoped
@Path("/")
@Named("IosMdmInterface")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class IosMdmInterface
{
    // Upper bound on token length, shared by the GET prefill check and the POST validation; a
    // token of 21 characters is rejected by both.
    private static final int MAX_TOKEN_LENGTH = 20;

    private static final String COULD_NOT_HANDLE_IOS_MDM_PUT_REQUEST_FOR_DEVICE_WITH_ID =
            "could not handle ios mdm put request for device with id ";
    // Message key for server-side failures (ambiguous lookup, PKI or mobileconfig errors), as
    // opposed to the invalid-token key used when the token itself does not lead to a usable
    // transition.
    private static final String ENROLL_IOS_BY_TOKEN_ERROR = "enroll_ios_by_token_error";
    private static final String ENROLL_IOS_BY_TOKEN_TOKEN_INVALID = "enroll_ios_by_token_token_invalid";

    // The SETUP_HTML fragments are concatenated strictly in numeric order by formatSetupHtml, with
    // localized text or attribute values placed between them. SETUP_HTML_2 ends inside the
    // stylesheet href attribute and SETUP_HTML_3 closes that quote, so the two must stay adjacent.
    private static final String SETUP_HTML_1 = "<!DOCTYPE html><html><head>"
            + "<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
            + "<link rel=\"shortcut icon\" type=\"image/x-icon\" href=\"/resources/favicon.ico\">"
            + "<title>";
    private static final String SETUP_HTML_2 = "</title>"
            + "<link type=\"text/css\" rel=\"stylesheet\" href=\"/resources/css/iossetup.css";
    private static final String SETUP_HTML_3 = "\"/></head><body>";
    // Fragments 4 and 5 wrap the error paragraph and are emitted only when an error is to be
    // displayed.
    private static final String SETUP_HTML_ERROR_4 = "<div class=\"error\"><p>";
    private static final String SETUP_HTML_ERROR_5 = "</p></div>";
    private static final String SETUP_HTML_6 = "<div class=\"content\">" 
            + "<form class=\"form\" method=\"post\" action=\"\">"
            + "<h4>";
    private static final String SETUP_HTML_7 = "</h4>" 
            + "<input id=\"tokenInput\" class=\"";
    private static final String SETUP_HTML_8 = "\" autocomplete=\"off\" type=\"text\" name=\"tokenInput\" value=\"";
    private static final String SETUP_HTML_9 = "\" placeholder=\"";
    private static final String SETUP_HTML_10 = "\">"
            + "<button class=\"button\" type=\"submit\" onclick=\"this.form.submit(); this.disabled=true;\">";
    private static final String SETUP_HTML_11 = "</button>"
            + "<p>";
    private static final String SETUP_HTML_12 = "</p>"
            + "</form>"
            + "</div>"
            + "<div class=\"noscript\">"
            + "<noscript>";
    private static final String SETUP_HTML_13 = "</noscript>"
            + "</div>"
            + "</body></html>";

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

    // Receives the raw MDM payload and its signature header for a numeric device id. The work is
    // handed to SynchronousRetryHandler as a lambda together with a failure message that carries
    // the device id.
    @PUT
    @Path("ios-mdm/{deviceId: [0-9]*}")
    public Response putIosMdm(@PathParam("deviceId") final Long deviceId,
            @HeaderParam("mdm-signature") final String signature, final byte[] data,
            @Context final HttpServletRequest request)
    {
        LOGGER.debug("putIosMdm()");

        return SynchronousRetryHandler.processAndRetryInterfaceCall(
                () -> mdmBean.handleMdmRequest(deviceId, signature, data), LOGGER, true,
                COULD_NOT_HANDLE_IOS_MDM_PUT_REQUEST_FOR_DEVICE_WITH_ID + deviceId);
    }

    // Same handling pattern as putIosMdm, but the payload goes to the check-in bean, which takes
    // the data before the signature.
    @PUT
    @Path("ios-mdm-checkin/{deviceId: [0-9]*}")
    public Response putIosMdmCheckin(@PathParam("deviceId") final Long deviceId,
            @HeaderParam("mdm-signature") final String signature,
            final byte[] data)
    {
        LOGGER.debug("putIosMdmCheckin()");

        return SynchronousRetryHandler
                .processAndRetryInterfaceCall(
                        () -> checkInBean.processCheckIn(deviceId, data, signature), LOGGER, true,
                        "could not process ios mdm check in for device with id " + deviceId);
    }

    // A ClientApiOperationException carries its own Response, so the caller gets that response
    // after the error is logged instead of an unhandled exception.
    @GET
    @Path("ios-mdm/ipa-manifest/{transitionId: [0-9]*}")
    public Response getIpaManfifest(@PathParam("transitionId") final Long transitionId)
    {
        LOGGER.debug("getIpaManfifest()");
        try
        {
            return ipaFileProviderBean.getIpaManifest(transitionId);
        }
        catch (final ClientApiOperationException e)
        {
            LOGGER.error("could not handle get ipa manifest request", e);
            return e.getResponse();
        }
    }

    @GET
    @Path("ios-mdm/ipa-file/{transitionId: [0-9]*}")
    public Response getIpaFile(@PathParam("transitionId") final Long transitionId)
    {
        LOGGER.debug("getIpaFile()");
        try
        {
            return ipaFileProviderBean.getIpaFile(transitionId);
        }
        catch (final ClientApiOperationException e)
        {
            LOGGER.error("could not handle get ipa file request", e);
            return e.getResponse();
        }
    }

    // Builds the complete setup page. outlineInput switches the input's CSS class to "outline
    // token" instead of "token". When displayError is set, errorMsg is a message key and is
    // localized before insertion. The token is written verbatim into the input's value attribute
    // so the user sees what they entered. Callers pass null for errorMsg only together with
    // displayError false, so that key is never looked up.
    String formatSetupHtml(final MessageUtils msgUtils, final boolean outlineInput,
            final boolean displayError, final String token, final String errorMsg)
    {
        final StringBuilder sb = new StringBuilder();

        sb.append(SETUP_HTML_1);
        sb.append(msgUtils.getLocalizedMessage("enroll_ios_by_token_title"));
        sb.append(SETUP_HTML_2);
        sb.append(SETUP_HTML_3);

        if (displayError)
        {
            sb.append(SETUP_HTML_ERROR_4);
            sb.append(msgUtils.getLocalizedMessage(errorMsg));
            sb.append(SETUP_HTML_ERROR_5);
        }

        sb.append(SETUP_HTML_6);
        sb.append(msgUtils.getLocalizedMessage("enroll_ios_by_token_caption"));
        sb.append(SETUP_HTML_7);
        if (outlineInput)
        {
            sb.append("outline token");
        }
        else
        {
            sb.append("token");
        }
        sb.append(SETUP_HTML_8);
        sb.append(token);
        sb.append(SETUP_HTML_9);
        sb.append(msgUtils.getLocalizedMessage("enroll_ios_by_token_token"));
        sb.append(SETUP_HTML_10);
        sb.append(msgUtils.getLocalizedMessage("enroll_ios_by_token_button"));
        sb.append(SETUP_HTML_11);
        sb.append(msgUtils.getLocalizedMessage("enroll_ios_by_token_description"));
        sb.append(SETUP_HTML_12);
        sb.append(msgUtils.getLocalizedMessage("enroll_ios_by_token_javascript_required"));
        sb.append(SETUP_HTML_13);

        return sb.toString();
    }

    @GET
    @Path("ios-mdm/setup/{enrollmentToken}")
    public Response getSetupWithToken(@Context final HttpServletRequest requestContext,
                                      @PathParam("enrollmentToken") final String enrollmentToken)
    {

        // The request locale is turned into a language tag so every text fragment on the page
        // comes out in the client's language.
        final Locale requestLocale = requestContext.getLocale();
        final MessageUtils messageUtils = new MessageUtils(requestLocale.toLanguageTag());

        // The path token is only used to prefill the form when it is non-empty, at most
        // MAX_TOKEN_LENGTH characters and purely alphanumeric. For example "abc-123" fails because
        // of the hyphen and the page shows an empty field instead. Neither branch shows an error.
        if (StringUtils.isNotEmpty(enrollmentToken) &&
                enrollmentToken.length() <= MAX_TOKEN_LENGTH &&
                StringUtils.isAlphanumeric(enrollmentToken))
        {
            return Response.ok().entity(formatSetupHtml(messageUtils, false,
                    false, enrollmentToken, null)).build();
        }
        else
        {
            return Response.ok().entity(formatSetupHtml(messageUtils, false, false,
                    "", null)).build();
        }
    }

    // Reuses the token variant with an empty token, which always falls into the empty-field
    // branch.
    @GET
    @Path("ios-mdm/setup")
    public Response getSetup(@Context final HttpServletRequest requestContext)
    {
        return getSetupWithToken(requestContext, "");
    }



    // Validates the submitted token and either returns the mobileconfig or re-renders the form.
    // Validation happens in this order: blank, then format, then lookup, then transition checks. A
    // blank submission only outlines the input without an error text. A malformed token is
    // reported as invalid and the field is cleared.
    @POST
    @Path("ios-mdm/setup")
    public Response postSetup(@Context final HttpServletRequest requestContext,
            @FormParam("tokenInput") final String token)
    {

        final Locale requestLocale = requestContext.getLocale();
        final MessageUtils messageUtils = new MessageUtils(requestLocale.toLanguageTag());

        if (StringUtils.isBlank(token))
        {
            return Response.ok().entity(formatSetupHtml(messageUtils, true, false,
                    "", null)).build();
        }
        if (token.length() > MAX_TOKEN_LENGTH || !StringUtils.isAlphanumeric(token))
        {
            return Response.ok().entity(formatSetupHtml(messageUtils, false, true,
                    "", ENROLL_IOS_BY_TOKEN_TOKEN_INVALID)).build();
        }

        final List<Transition> transitions = enrollmentWizard.getTransitionsForEnrollmentToken(
                token);

        // Zero matches is treated as a wrong token. More than one match is treated as a
        // server-side error and rejected, because the target transition would be ambiguous.
        if (transitions.isEmpty())
        {
            LOGGER.debug("could not find transition for enrollment token \""
                    + token + "\"");
            return Response.ok().entity(formatSetupHtml(messageUtils, false, true,
                    token, ENROLL_IOS_BY_TOKEN_TOKEN_INVALID)).build();
        }
        else if (transitions.size() > 1)
        {
            LOGGER.warn("found " + transitions.size()
                    + " transitions for enrollment token \""
                    + token + "\", rejecting request");
            return Response.ok().entity(formatSetupHtml(messageUtils, false, true,
                    token, ENROLL_IOS_BY_TOKEN_ERROR)).build();
        }
        else if (TransitionType.enroll != transitions.get(0).getTransitionType())
        {
            LOGGER.warn("could not enroll iOS device because "
                    + transitions.get(0)
                    + " is not an enrollment transition");
            return Response.ok().entity(formatSetupHtml(messageUtils, false, true,
                    token, ENROLL_IOS_BY_TOKEN_TOKEN_INVALID)).build();
        }
        else if (!transitions.get(0).getDevice().getOs().isIosPlatform())
        {
            LOGGER.info("could not process get mobileconfig, because "
                    + transitions.get(0) + " does not belong to an iOS device");
            return Response.ok().entity(formatSetupHtml(messageUtils, false, true,
                    token, ENROLL_IOS_BY_TOKEN_TOKEN_INVALID)).build();
        }
        else if (!TransitionUtils.ACTIVE_TRANSITION_STATES.contains(transitions.get(0).getStatus()))
        {
            LOGGER.info("could not process get mobileconfig, because "
                    + transitions.get(0) + " is not active");
            return Response.ok().entity(formatSetupHtml(messageUtils, false, true,
                    token, ENROLL_IOS_BY_TOKEN_TOKEN_INVALID)).build();
        }
        else
        {
            // Tries createPkiIfNecessary up to three times. A CertificateException aborts at once
            // with the error page. Any other exception is swallowed and the loop repeats until
            // pkiAttempts exceeds 2. Trace: failures on attempts 1 and 2 loop again, and a failure
            // on attempt 3 makes pkiAttempts 3 and returns the error page. A success on any
            // attempt sets pkiFinal and leaves the loop.
            boolean pkiFinal = false;
            int pkiAttempts = 0;
            while (!pkiFinal)
            {
                pkiAttempts++;
                // if the pki does not exist, this will create it
                try
                {
                    enrollmentHandlingService.createPkiIfNecessary(transitions.get(0).getTransitionId());
                    pkiFinal = true;
                }
                catch (final CertificateException e)
                {
                    LOGGER.error("could not get ca certificate for transition with id "
                                    + transitions.get(0).getTransitionId(), e);
                    return Response.ok().entity(formatSetupHtml(messageUtils, false, true,
                            token, ENROLL_IOS_BY_TOKEN_ERROR)).build();
                }
                catch (final Exception e)
                {
                    if (pkiAttempts > 2)
                    {
                        LOGGER.error("could not get ca certificate for transition with id "
                                        + transitions.get(0).getTransitionId(), e);
                        return Response.ok().entity(formatSetupHtml(messageUtils, false, true,
                                token, ENROLL_IOS_BY_TOKEN_ERROR)).build();
                    }
                }
            }

            // The PKI step must have succeeded before this point, since the mobileconfig is
            // generated for the same transition id.
            try
            {
                final Response resp = enrollmentHandlingService.processGetMobileConfig(
                                transitions.get(0).getTransitionId());
                // Only a 200 response is passed straight to the client, as the mobileconfig
                // download. Any other status is logged and replaced by the setup page with the
                // generic error.
                if (resp.getStatus() == 200)
                {
                    return resp;
                }
                else
                {
                    LOGGER.error("could not generate mobileconfig, status is " + resp.getStatus());
                    return Response.ok().entity(formatSetupHtml(messageUtils, false, true,
                            token, ENROLL_IOS_BY_TOKEN_ERROR)).build();
                }

            }
            catch (final ClientApiOperationException e)
            {
                LOGGER.error("could not generate mobileconfig", e);
                return Response.ok().entity(formatSetupHtml(messageUtils, false, true,
                        token, ENROLL_IOS_BY_TOKEN_ERROR)).build();
            }
        }
    }

    // Accepts posts to the token-in-path URL, which the form targets via its empty action
    // attribute when the page was opened with a token. The request is delegated to postSetup with
    // the posted tokenInput value, so the form field is what gets validated.
    @POST
    @Path("ios-mdm/setup/{enrollmentToken}")
    public Response postSetupWithPathParam(@Context final HttpServletRequest requestContext,
            @FormParam("tokenInput") final String token,
            @PathParam("enrollmentToken") final String enrollmentToken) {
        return postSetup(requestContext, token);
    }
}
