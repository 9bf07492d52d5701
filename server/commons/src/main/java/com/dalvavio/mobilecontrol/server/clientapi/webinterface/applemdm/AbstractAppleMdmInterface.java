package com.dalvavio.mobilecontrol.server.clientapi.webinterface.applemdm;

import com.dalvavio.mobilecontrol.server.commons.clientapi.backend.EnrollmentHandlingService;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.recaptcha.ReCaptcha;
import com.dalvavio.mobilecontrol.server.commons.recaptcha.ReCaptchaException;
import com.dalvavio.mobilecontrol.server.commons.recaptcha.ReCaptchaResponse;
import com.dalvavio.mobilecontrol.server.commons.tools.MessageUtils;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * This is the base for the Apple MDM setup flow: a token entry page, its form post, and direct
 * download of the mobileconfig. Subclasses supply the page texts, the logger and the OS platform.
 */
@SuppressWarnings("squid:S3752")
public abstract class AbstractAppleMdmInterface {
	public static final String PRAGMA = "pragma";
	public static final String NO_CACHE = "no-cache";
	/**
	 * Only tokens of 1 to 20 alphanumeric characters are echoed into the form on GET. Anything
	 * else gives an empty field.
	 */
	public static final int MAX_TOKEN_LENGTH = 20;

	/*
	 * <!DOCTYPE html>
	 * <html lang="§">
	 * <head>
	 * <meta http-equiv="X-UA-Compatible" content="IE=edge">
	 * <meta name="viewport" content="width=device-width, initial-scale=1">
	 * <meta http-equiv="Cache-control" content="no-cache">
	 * <meta http-equiv="pragma" content="no-cache">
	 * <link rel="shortcut icon" type="image/x-icon" href="/resources/favicon.ico">
	 * <script src="https://www.google.com/recaptcha/api.js" async defer></script>
	 * <title>
	 */
	public static final String SETUP_HTML_1 = "<!DOCTYPE html><html lang=\"§\"><head>"
			+ "<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">"
			+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
			+ "<meta http-equiv=\"Cache-control\" content=\"no-cache\">"
			+ "<meta http-equiv=\"pragma\" content=\"no-cache\">"
			+ "<link rel=\"shortcut icon\" type=\"image/x-icon\" href=\"/resources/favicon.ico\">"
			+ "<script src=\"https://www.google.com/recaptcha/api.js\" async defer></script>"
			+ "<title>";
	/*
	 * </title>
	 * <link type="text/css" rel="stylesheet" href="/resources/css/iossetup.css
	 */
	public static final String SETUP_HTML_2 = "</title><link type=\"text/css\" rel=\"stylesheet\" href=\"/resources/css/iossetup.css";
	/*
	 * "/>
	 * </head>
	 * <body>
	 */
	public static final String SETUP_HTML_3 = "\"/>"
			+ "</head><body>";
	/*
	 * <div class="error"><p>
	 */
	public static final String SETUP_HTML_ERROR_4 = "<div class=\"error\"><p>";
	/*
	 * </p></div>
	 */
	public static final String SETUP_HTML_ERROR_5 = "</p></div>";
	/*
	 * <div class="content">
	 * <form class="form" method="post" action="">
	 * <h4>
	 */
	public static final String SETUP_HTML_6 = "<div class=\"content\"><form class=\"form\" method=\"post\" action=\"\"><h4>";
	/*
	 * </h4>
	 */
	public static final String SETUP_HTML_7 = "</h4>";
	/*
	 * <div class="g-recaptcha" data-size="compact" data-sitekey="
	 */
	public static final String SETUP_HTML_8 = "<div class=\"g-recaptcha\" data-size=\"compact\" data-sitekey=\"";
	/*
	 * "></div>
	 */
	public static final String SETUP_HTML_9 = "\"></div>";

	/**
	 * Fragments 10 to 16 are joined in this order by formatSetupHtml. Between them go the CSS
	 * class, the escaped token, the placeholder, the button label, the description and the
	 * noscript text.
	 */
	public static final String SETUP_HTML_10 = "<input id=\"tokenInput\" class=\"";
	public static final String SETUP_HTML_11 = "\" autocomplete=\"off\" type=\"text\" name=\"tokenInput\" value=\"";
	public static final String SETUP_HTML_12 = "\" placeholder=\"";
	public static final String SETUP_HTML_13 = "\"><button class=\"button\" type=\"submit\" onclick=\"this.form.submit(); this.disabled=true;\">";
	public static final String SETUP_HTML_14 = "</button><p>";
	public static final String SETUP_HTML_15 = "</p></form></div><div class=\"noscript\"><noscript>";
	public static final String SETUP_HTML_16 = "</noscript></div></body></html>";

	// DO NOT CHANGE THIS VALUE!!!
	public static final String CONTENT_TYPE = "text/html;charset=UTF8";

	@Inject
	protected MdmSystemConfiguration mdmSystemConfiguration;

	@Inject
	protected ReCaptcha reCaptcha;

	@Inject
	protected EnrollmentHandlingService enrollmentHandlingService;

	/**
	 * Handles an MDM request sent by a device through Apple's MDM
	 * framework using the HTTP PUT method of HTTP/S.
	 *
	 * @param deviceId            internal device id (retrieved as a path parameter
	 *                            in the URL which was called)
	 * @param signature           signature for this PUT call
	 * @param binaryPayload       body of the PUT message (contains the data which
	 *                            have to be verified/unpacked)
	 * @param requestedWithHeader the HTTP request
	 * @return Response this returns the data to be sent by the client
	 */
	public abstract Response handlePutMdmRequest(
			Long deviceId, String signature, byte[] binaryPayload, HttpServletRequest requestedWithHeader);

	/**
	 * Handles a checkin sent by a device through Apple's MDM
	 * framework using the HTTP PUT method of HTTP/S.
	 *
	 * @param deviceId      the device id is used to verify the signature of the device
	 * @param signature     used to verify the device's authenticity
	 * @param binaryPayload encoded payload
	 */
	public abstract Response handlePutIosMdmCheckin(Long deviceId,
											String signature,
											byte[] binaryPayload);


	/**
	 * This method is called when the user enters the setup page with a token in the url
	 * This will then return the setup page with the prefilled token; the form is posted to handlePostSetup() to generate the configuration response
	 *
	 * @param requestContext used to get the best language to localize
	 * @param enrollmentToken the token passed within the URL
	 * @return Response Object which contains the status code and the return entity
	 */
	public Response handleGetSetupWithToken(HttpServletRequest requestContext, String enrollmentToken) {
		Locale requestLocale = requestContext.getLocale();
		MessageUtils messageUtils = new MessageUtils(requestLocale.toLanguageTag());
		CacheControl cacheControl = new CacheControl();
		cacheControl.setNoCache(true);

		// Null fails isNotEmpty. For example, "AB12" is prefilled, while "AB-12" or a 21-character
		// token leaves the field empty. isAlphanumeric accepts any Unicode letter or digit.
		if (StringUtils.isNotEmpty(enrollmentToken) && enrollmentToken.length() <= MAX_TOKEN_LENGTH && StringUtils.isAlphanumeric(enrollmentToken)) {
			return prepareResponse()
					.entity(this.formatSetupHtml(messageUtils, false, enrollmentToken, null))
					.header(PRAGMA, NO_CACHE)
					.cacheControl(cacheControl)
					.build();
		} else {
			// No error key is passed, so a rejected token is silently dropped rather than
			// reported.
			return prepareResponse()
					.entity(this.formatSetupHtml(messageUtils, false, "", null))
					.header(PRAGMA, NO_CACHE)
					.cacheControl(cacheControl)
					.build();

		}
	}

	/**
	 * This method is called when the user enters the setup page
	 * This will then return the setup page without a prefilled token; the form is posted to handlePostSetup() to generate the configuration response
	 *
	 * @param requestContext used to get the best language to localize
	 * @return Response Object which contains the status code and the return entity
	 */
	public Response handleGetSetup(HttpServletRequest requestContext) {
		// An empty token fails the check above, so the page always renders with an empty field.
		return this.handleGetSetupWithToken(requestContext, "");
	}

	/**
	 * This method is called when the user posts the enrollment token
	 * The method checks the token against devices and returns Response Object which contains the status code and the return entity
	 * If there is a problem with the token or reCaptcha an error will be displayed in place of the mobileconfig
	 *
	 * @param requestContext used to get the best language to localise
	 * @param tokenInput     the token given by the user as post form parameter
	 * @param reCaptchaField the reCaptcha field contents as post form parameter
	 * @return Response Object which contains the status code and the return entity
	 */
	public Response handlePostSetup(HttpServletRequest requestContext, String tokenInput, String reCaptchaField) {

		Locale requestLocale = requestContext.getLocale();
		MessageUtils messageUtils = new MessageUtils(requestLocale.toLanguageTag());
		CacheControl cacheControl = new CacheControl();
		cacheControl.setNoCache(true);

		// verify recaptcha if it is not switched off
		if (!verifyRecaptchaResponse(reCaptchaField)) {
			// On a reCaptcha failure the posted token is not echoed back; the field is left empty.
			return prepareResponse()
					.entity(this.formatSetupHtml(messageUtils, false, "", "general_captcha_invalid"))
					.header(PRAGMA, NO_CACHE)
					.cacheControl(cacheControl)
					.build();
		}
		// reCaptcha is verified
		EnrollmentHandlingService.MobileConfigResultDTO configResultDTO = enrollmentHandlingService.getMobileConfig(tokenInput, this.getOsPlatform());
		// A null or blank error message counts as success. The DTO decides which token to show and
		// whether to outline the field.
		if (StringUtils.isNotBlank(configResultDTO.getErrorMsg())) {
			return prepareResponse()
					.entity(this.formatSetupHtml(messageUtils, configResultDTO.isOutlineInput(), configResultDTO.getToken(), configResultDTO.getErrorMsg()))
					.header(PRAGMA, NO_CACHE)
					.cacheControl(cacheControl)
					.build();
		} else {
			return Response.ok(configResultDTO.getEntity(), "application/x-apple-aspen-config")
					.header("Content-Disposition", "filename=config.mobileconfig")
					.build();
		}
	}

	/**
	 * The path token is ignored, and only the posted token is used.
	 */
	public Response handlePostSetupWithPathParam(HttpServletRequest requestContext,
										  String tokenInput,
										  String reCaptchaField,
										  String pathToken) {
		// the token from the path is not used, only the posted token
		return handlePostSetup(requestContext, tokenInput, reCaptchaField);
	}

	/**
	 * This method returns the mobileconfig directly for the given token
	 *
	 * @param requestContext used to get the best language to localise
	 * @param enrollmentToken the token of the enrollment containing the profile
	 * @return Response Object which contains the status code and the return entity
	 */
	public Response handleGetMobileConfig(HttpServletRequest requestContext, String enrollmentToken) {
		// There is no reCaptcha check here; the token goes straight to the enrollment service.
		Locale requestLocale = requestContext.getLocale();
		MessageUtils messageUtils = new MessageUtils(requestLocale.toLanguageTag());
		EnrollmentHandlingService.MobileConfigResultDTO configResultDTO = enrollmentHandlingService.getMobileConfig(enrollmentToken, this.getOsPlatform());
		if (StringUtils.isNotBlank(configResultDTO.getErrorMsg())) {
			CacheControl cacheControl = new CacheControl();
			cacheControl.setNoCache(true);
			return prepareResponse()
			.entity(this.formatSetupHtml(messageUtils, configResultDTO.isOutlineInput(), configResultDTO.getToken(), configResultDTO.getErrorMsg()))
			.header(PRAGMA, NO_CACHE)
			.cacheControl(cacheControl)
			.build();
		} else {
			return Response.ok(configResultDTO.getEntity(), "application/x-apple-aspen-config")
					.header("Content-Disposition", "filename=config.mobileconfig")
					.build();
		}
	}

	/**
	 * Format the setup page for entering the enrollment token
	 *
	 * @param msgUtils used to localise the page
	 * @param outlineInput mark the input of a token with red color showing it is wrong
	 * @param token token to put in the token value field
	 * @param errorMessageKey error message to display above the token input field
	 * @return the rendered site
	 */
	public String formatSetupHtml(MessageUtils msgUtils, boolean outlineInput, String token, String errorMessageKey) {
		// using StringBuilder because HTML is long and we have to do many string concatenations...
		StringBuilder sb = new StringBuilder();
		// The "§" in fragment 1 is the html lang attribute. For example, "de-DE" gives
		// lang="de-DE".
		sb.append(SETUP_HTML_1.replace("§", msgUtils.getLocale().toLanguageTag()));
		sb.append(msgUtils.getLocalizedMessage("enroll_ios_by_token_title"));
		sb.append(SETUP_HTML_2);
		// Fragment 2 ends inside the href value and fragment 3 closes that quote, so the two must
		// stay adjacent.
		sb.append(SETUP_HTML_3);
		// error display?
		if (StringUtils.isNotBlank(errorMessageKey)) {
			sb.append(SETUP_HTML_ERROR_4);
			sb.append(msgUtils.getLocalizedMessage(errorMessageKey));
			sb.append(SETUP_HTML_ERROR_5);
		}
		sb.append(SETUP_HTML_6);
		sb.append(getSetupPageTokenCaption(msgUtils));
		sb.append(SETUP_HTML_7);
		// The widget is left out exactly when verifyRecaptchaResponse accepts everything, so the
		// page and the check stay consistent.
		if (!mdmSystemConfiguration.getCoreReCaptchaDisabled()) {
			sb.append(SETUP_HTML_8);
			sb.append(mdmSystemConfiguration.getCoreReCaptchaSiteKey());
			sb.append(SETUP_HTML_9);
		}
		sb.append(SETUP_HTML_10);
		// The class attribute becomes "outline token" or "token".
		if (outlineInput) {
			sb.append("outline token");
		} else {
			sb.append("token");
		}
		sb.append(SETUP_HTML_11);
		// The token comes from the request or the DTO and lands inside a quoted value attribute,
		// so it is escaped. The localized messages are appended unescaped.
		sb.append(StringEscapeUtils.escapeHtml4(token));
		sb.append(SETUP_HTML_12);
		sb.append(msgUtils.getLocalizedMessage("enroll_ios_by_token_token"));
		sb.append(SETUP_HTML_13);
		sb.append(msgUtils.getLocalizedMessage("enroll_ios_by_token_button"));
		sb.append(SETUP_HTML_14);
		sb.append(getSetupPageTokenDescription(msgUtils));
		sb.append(SETUP_HTML_15);
		sb.append(msgUtils.getLocalizedMessage("enroll_ios_by_token_javascript_required"));
		sb.append(SETUP_HTML_16);
		return sb.toString();
	}

	/**
	 * Verify a reCaptcha response. If reCaptcha is disabled it simply returns true.
	 *
	 * @param reCaptchaField the reCaptcha response to check
	 * @return result of the check: true if verification was successful
	 */
	public boolean verifyRecaptchaResponse(String reCaptchaField) {
		// When reCaptcha is disabled, any field value is accepted, including null.
		if (mdmSystemConfiguration.getCoreReCaptchaDisabled()) {
			return true;
		}
		// A verification error is logged and treated as a failed captcha, which shows the captcha
		// error page.
		try {
			ReCaptchaResponse captchaResp = reCaptcha.verify(reCaptchaField);
			return captchaResp.isSuccess();
		} catch (ReCaptchaException e) {
			getLogger().warn("could not verify reCAPTCHA", e);
			return false;
		}
	}

    /**
     * Error pages also use status 200. CONTENT_TYPE must keep its exact value, as its own comment
     * demands.
     */
    public Response.ResponseBuilder prepareResponse() {
        return Response.ok()
                .encoding(StandardCharsets.UTF_8.name())
                .type(AbstractAppleMdmInterface.CONTENT_TYPE);
    }

    /**
     * Each subclass supplies the heading text above the token field.
     */
    protected abstract String getSetupPageTokenCaption(MessageUtils msgUtils);

    /**
     * Each subclass supplies the text shown below the submit button.
     */
    protected abstract String getSetupPageTokenDescription(MessageUtils msgUtils);

    protected abstract org.jboss.logging.Logger getLogger();

    /**
     * The platform is passed to getMobileConfig so the profile matches the device type.
     */
    protected abstract OsPlatform getOsPlatform();
}
