/*
 * Exposes the version-one enrollment REST endpoints under /enroll and turns path, query and JSON
 * body input into calls on EnrollmentBean, except the supported-APIs lookup, which goes to
 * EnrollmentBeanV2. Most handlers pass their bean call as a lambda to
 * SynchronousRetryHandler.processAndRetryInterfaceCall, along with the logger, a flag and an error
 * message, and return the Response it yields. The config redirect instead builds its own 303
 * response and maps its two caught exceptions to responses itself.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.enrollment;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v1.enrollment.EnrollmentBean;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v1.enrollment.EnrollmentCheckInRequest;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.enrollment.EnrollmentBeanV2;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
import com.dalvavio.mobilecontrol.server.commons.exception.SynchronousRetryHandler;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugRequestAndResponseInterceptor;

import java.net.URI;
import java.net.URISyntaxException;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Shares the /enroll root with EnrollmentV2Interface. Where both classes declare the same POST
 * path, JAX-RS picks the method whose produced v1 or v2 media type fits the request's Accept
 * header.
 */
@RequestScoped
@Named("WebInterfaceEnrollInterface")
@Path("/enroll")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class EnrollInterface {

    private static final Logger LOGGER = Logger.getLogger(EnrollInterface.class);

    @Inject
    private EnrollmentBean enrollmentBean;

    @Inject
    private EnrollmentBeanV2 enrollmentBeanV2;

    @GET
    @Path("/{enrollmentToken}")
    public Response enroll(
            @PathParam("enrollmentToken") final String enrollmentToken,
            @QueryParam("email") final String email,
            @QueryParam("url") final String url
    ) {
        LOGGER.debug("enroll()");
        // This is the only call in the class that passes false as the third argument; every other
        // wrapped call passes true.
        return SynchronousRetryHandler.processAndRetryInterfaceCall(
                () -> enrollmentBean.processEnroll(enrollmentToken, email),
                LOGGER,
                false,
                "could not handle enroll request"
        );
    }

    // The digit-only template keeps non-numeric segments such as abc off this route before the
    // Long conversion.
    @GET
    @Path("/mobileconfig/{transitionId: [0-9]*}")
    public Response getMobileConfig(
            @PathParam("transitionId") final Long transitionId
    ) {
        LOGGER.debug("getMobileConfig()");
        return SynchronousRetryHandler.processAndRetryInterfaceCall(
                () -> enrollmentBean.processGetMobileConfig(transitionId),
                LOGGER,
                true,
                "could not handle getMobileConfig request"
        );
    }

    @GET
    @Path("/{enrollmentToken}/supported-apis")
    public Response getSupportedEnrollmentApis(
            @PathParam("enrollmentToken") final String enrollmentToken
    ) {
        // Not wrapped in the retry handler and not debug-logged; the v2 bean's Response is
        // returned as is.
        return enrollmentBeanV2.getSupportedApis(enrollmentToken);
    }

    // The path segment named migrateDevice is bound to deviceId, and that id is what reaches the
    // bean alongside the body.
    @POST
    @Path("/{enrollmentToken}/checkin/{migrateDevice}")
    @Consumes("application/json")
    @Produces("application/vnd.dalvavio-v1+json")
    public Response autoEnrollCheckIn(
            final EnrollmentCheckInRequest request,
            @PathParam("enrollmentToken") final String enrollmentToken,
            @PathParam("migrateDevice") final Long deviceId
    ) {
        LOGGER.debug("autoEnrollCheckIn()");
        return SynchronousRetryHandler.processAndRetryInterfaceCall(
                () -> enrollmentBean.processAutoEnrollCheckIn(request, deviceId),
                LOGGER,
                true,
                "could not handle autoEnrollCheckIn request"
        );
    }

    @POST
    @Path("/{enrollmentToken}/checkin")
    @Consumes("application/json")
    @Produces("application/vnd.dalvavio-v1+json")
    public Response checkInEnrollment(
            final EnrollmentCheckInRequest request,
            @PathParam("enrollmentToken") final String enrollmentToken
    ) {
        LOGGER.debug("checkInEnrollment()");
        return SynchronousRetryHandler.processAndRetryInterfaceCall(
                () -> enrollmentBean.processCheckInEnrollment(request),
                LOGGER,
                true,
                "could not handle checkInEnrollment request"
        );
    }

    @GET
    @Path("/enrollment-config-redirect/{enrollmentToken}/{transitionId}")
    public Response redirectEnrollmentConfig(
            @PathParam("enrollmentToken") final String enrollmentToken,
            @PathParam("transitionId") final Long transitionId
    ) {
        // Starts as null, but each of the three outcomes below assigns it before the return.
        Response response = null;
        try {
            // Answers 303 See Other with the bean's URL string as the Location. For example,
            // /enroll/enrollment-config-redirect/tok/7 calls getConfigRedirectUrl(7, "tok"), so
            // the transition id comes first.
            response = Response
                    .seeOther(new URI(enrollmentBean.getConfigRedirectUrl(transitionId, enrollmentToken)))
                    .build();
        } catch (final URISyntaxException e) {
            // A malformed URL string becomes a bodiless 500; the error log gets only the message,
            // and the stack trace is logged at debug level.
            LOGGER.error(String.format("%s: %s", "redirect failed, invalid uri", e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
            response = Response.serverError().build();
        } catch (final ClientApiOperationException e) {
            // A known client API failure carries its own Response, which is returned in place of a
            // 500. Exceptions of other types are not caught here and propagate.
            ExceptionConstants.handleKnownException(LOGGER, e, "redirect failed");
            response = e.getResponse();
        }
        return response;
    }
}
