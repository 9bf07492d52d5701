/*
 * Serves the macOS device-management endpoints under the macos-mdm path: device command and
 * check-in uploads, the enrollment setup pages, profile download and package file downloads.
 * Command and check-in bodies go to the injected MDM and check-in beans through the synchronous
 * retry handler. The setup and profile endpoints only log and then delegate to the shared Apple
 * MDM base class. The protected overrides at the end supply that base class with the
 * macOS-specific logger, localized token texts and OS platform.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.applemdm.macos;

import com.dalvavio.mobilecontrol.server.clientapi.backend.applemdm.macos.MacOsMdmBean;
import com.dalvavio.mobilecontrol.server.clientapi.backend.applemdm.macos.MacOsMdmCheckInBean;
import com.dalvavio.mobilecontrol.server.clientapi.backend.applemdm.macos.PkgFileProviderBean;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.applemdm.AbstractAppleMdmInterface;
import com.dalvavio.mobilecontrol.server.commons.exception.SynchronousRetryHandler;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.servicestatus.httprequests.HttpRequestKeyPerformanceContributor;
import com.dalvavio.mobilecontrol.server.commons.servicestatus.httprequests.HttpRequestKeyPerformanceInterceptor;
import com.dalvavio.mobilecontrol.server.commons.servicestatus.httprequests.HttpRequestPerformanceEventType;
import com.dalvavio.mobilecontrol.server.commons.tools.MessageUtils;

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

import org.jboss.logging.Logger;

/**
 * Request scoped, so each HTTP request gets its own instance with freshly injected beans. Every
 * endpoint passes through the debug call interceptor, the request/response interceptor and the key
 * performance interceptor.
 */
@RequestScoped
@Path("/")
@Named("MacOsMdmInterface")
@Interceptors( {DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class, HttpRequestKeyPerformanceInterceptor.class } )
public class MacOsMdmInterface extends AbstractAppleMdmInterface {
    private static final Logger LOGGER = Logger.getLogger( MacOsMdmInterface.class );

    // Processes device check-in messages for the check-in endpoint.
    @Inject
    protected MacOsMdmCheckInBean checkInBean;

    // Processes signed MDM command traffic for the macos-mdm PUT endpoint.
    @Inject
    protected MacOsMdmBean mdmBean;

    // Builds the package download response for install transitions.
    @Inject
    protected PkgFileProviderBean pkgFileProviderBean;

    // Receives a device's raw MDM body with its mdm-signature header. The path pattern limits the
    // device id to digits, and the request is counted as a MACOS_MDM performance event. The
    // servlet request is accepted but not passed on to the bean.
    @Override
    @PUT
    @Path("macos-mdm/{deviceId: [0-9]*}")
    @HttpRequestKeyPerformanceContributor(eventType = HttpRequestPerformanceEventType.MACOS_MDM)
    public Response handlePutMdmRequest(@PathParam("deviceId") Long deviceId, @HeaderParam("mdm-signature") String signature, byte[] data,
            @Context HttpServletRequest request) {
        LOGGER.debug("handlePutMdmRequest()");

        // The bean call is handed over as a lambda, so the retry handler controls when and how
        // often it runs and builds the response. The text naming the device id goes with the
        // logger for failures.
        return SynchronousRetryHandler.processAndRetryInterfaceCall(
                () -> mdmBean.handleMdmRequest(deviceId, signature, data), LOGGER,
                true, "could not process macOS mdm request for device with id " + deviceId );
    }

    // Check-in counterpart of the MDM PUT, with the same signature header and digits-only device
    // id. Note that the bean takes the data before the signature here.
    @Override
    @PUT
    @Path("macos-mdm-checkin/{deviceId: [0-9]*}")
    @HttpRequestKeyPerformanceContributor(eventType = HttpRequestPerformanceEventType.MACOS_MDM)
    public Response handlePutIosMdmCheckin(@PathParam("deviceId") Long deviceId, @HeaderParam("mdm-signature") String signature, byte[] data) {
        LOGGER.debug("handlePutIosMdmCheckin()");

        return SynchronousRetryHandler.processAndRetryInterfaceCall(
                () -> checkInBean.processCheckIn(deviceId, data, signature), LOGGER,
                true, "could not process macOS mdm check in for device with id " + deviceId );
    }

    // Setup page reached through a link that already carries the enrollment token. This method and
    // the other setup overrides only log and defer to the base class, so that the macOS paths bind
    // to the shared logic.
    @Override
    @GET
    @Path("macos-mdm/setup/{enrollmentToken}")
    public Response handleGetSetupWithToken(@Context HttpServletRequest requestContext, @PathParam("enrollmentToken") String enrollmentToken) {
        LOGGER.debug("handleGetSetupWithToken()");
        return super.handleGetSetupWithToken(requestContext, enrollmentToken);
    }

    @Override
    @GET
    @Path("macos-mdm/setup")
    public Response handleGetSetup(@Context HttpServletRequest requestContext) {
        LOGGER.debug("handleGetSetup()");
        return super.handleGetSetup(requestContext);
    }

    // Form post of the setup page: the token typed into the tokenInput field and the reCAPTCHA
    // answer are handed to the base class unchanged.
    @Override
    @POST
    @Path("macos-mdm/setup")
    public Response handlePostSetup(@Context HttpServletRequest requestContext, @FormParam("tokenInput") String token, @FormParam("g-recaptcha-response") String recaptchaResponse) {
        LOGGER.debug("handlePostSetup()");
        return super.handlePostSetup(requestContext, token, recaptchaResponse);
    }

    @Override
    @POST
    @Path("macos-mdm/setup/{enrollmentToken}")
    public Response handlePostSetupWithPathParam(@Context HttpServletRequest requestContext, @FormParam("tokenInput") String token, @FormParam("g-recaptcha-response") String recaptchaResponse, @PathParam("enrollmentToken") String enrollmentToken) {
        LOGGER.debug("handlePostSetupWithPathParam()");
        return super.handlePostSetupWithPathParam(requestContext, token, recaptchaResponse, enrollmentToken);
    }

    // Returns the enrollment profile for a token, built by the base class.
    @Override
    @GET
    @Path("macos-mdm/mobileconfig/{enrollmentToken}")
    public Response handleGetMobileConfig(@Context HttpServletRequest requestContext, @PathParam("enrollmentToken") String enrollmentToken) {
        LOGGER.debug("handleGetMobileConfig()");
        return super.handleGetMobileConfig(requestContext, enrollmentToken);
    }

    /**
     * Get the macos package file for the requested transition
     * @param transitionId for which the pkg is being requested
     * @return the pkg file for the requested transition
     */
    @GET
    @Path("macos-mdm/installPkg/{deviceId: [0-9]*}/{transitionId: [0-9]*}/{checksum}")
    @HttpRequestKeyPerformanceContributor(eventType = HttpRequestPerformanceEventType.CLIENT_API_DOWNLOADS)
    public Response handleGetPkgFileForTransition(@PathParam("deviceId") Long deviceId, @PathParam("transitionId") Long transitionId, @PathParam("checksum") String checksum) {
        // Unlike the MDM endpoints, this call is not wrapped in the retry handler and is counted
        // as a client download. The provider takes transition id, device id and checksum in that
        // order, which is not the path order.
        LOGGER.debug("handleGetPkgFileForTransition()");
        return pkgFileProviderBean.getPkgFile(transitionId, deviceId, checksum);
    }

    // Gives the base class this class's logger, so shared messages are logged under the macOS
    // category.
    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    // Caption and description for the token field on the setup page are looked up by
    // macOS-specific message keys.
    @Override
    protected String getSetupPageTokenCaption(MessageUtils msgUtils) {
        return msgUtils.getLocalizedMessage( "enroll_macos_by_token_caption" );
    }

    @Override
    protected String getSetupPageTokenDescription(MessageUtils msgUtils) {
        return msgUtils.getLocalizedMessage( "enroll_macos_by_token_description" );
    }

    // Marks enrollments through this interface as macOS for the base class.
    @Override
    protected OsPlatform getOsPlatform() {
        return OsPlatform.macos;
    }
}
