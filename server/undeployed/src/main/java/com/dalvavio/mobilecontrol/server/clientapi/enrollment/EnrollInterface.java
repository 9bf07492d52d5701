/*
 * Exposes enrollment REST endpoints and hands each one to a bean method. The enroll, mobile config
 * and check-in handlers pass their bean call as a Callable to call. call repeats the bean call on
 * optimistic lock conflicts, returns the response carried by a ClientApiOperationException, and
 * turns any other failure into 500. The supported-apis handler calls EnrollmentBeanV2 directly, so
 * it gets no retry or error mapping.
 */
package com.dalvavio.mobilecontrol.server.clientapi.enrollment;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.OptimisticLockExceptionUtilties;
import com.dalvavio.mobilecontrol.server.clientapi.app.v1.enrollment.EnrollmentBean;
import com.dalvavio.mobilecontrol.server.clientapi.app.v1.enrollment.EnrollmentCheckInRequest;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.enrollment.EnrollmentBeanV2;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugRequestAndResponseInterceptor;

import java.util.concurrent.Callable;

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
 * Enrollment entry points under /enroll, answered by the v1 EnrollmentBean (supported APIs by
 * EnrollmentBeanV2).
 */
@RequestScoped
@Named("EnrollInterface")
@Path("/enroll")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class EnrollInterface {

    @Inject
    private Logger logger;

    @Inject
    private EnrollmentBean enrollmentBean;

    @Inject
    private EnrollmentBeanV2 enrollmentBeanV2;

    @GET
    @Path("/{enrollmentToken}")
    public Response enroll(@PathParam("enrollmentToken") String enrollmentToken, @QueryParam("email") String email) {
        logger.debug("enroll()");
        // email is null when the query parameter is absent, and it is passed on unchanged.
        return call(() -> enrollmentBean.processEnroll(enrollmentToken, email), "could not handle enroll request");
    }

    @GET
    @Path("/mobileconfig/{transitionId: [0-9]*}")
    public Response getMobileConfig(@PathParam("transitionId") Long transitionId) {
        logger.debug("getMobileConfig()");
        return call(() -> enrollmentBean.processGetMobileConfig(transitionId), "could not handle getMobileConfig request");
    }

    @GET
    @Path("/{enrollmentToken}/supported-apis")
    public Response getSupportedEnrollmentApis(@PathParam("enrollmentToken") String enrollmentToken) {
        // Exceptions from this call are not caught here, unlike the handlers that go through call.
        return enrollmentBeanV2.getSupportedApis(enrollmentToken);
    }

    @POST
    @Path("/{enrollmentToken}/checkin/{migrateDevice}")
    @Consumes("application/json")
    @Produces("application/vnd.dalvavio-v1+json")
    public Response autoEnrollCheckIn(EnrollmentCheckInRequest request, @PathParam("enrollmentToken") String enrollmentToken,
            @PathParam("migrateDevice") Long deviceId) {
        logger.debug("autoEnrollCheckIn()");
        // The migrateDevice segment is bound to deviceId. A segment that is not a number cannot
        // convert to Long, and JAX-RS answers that with 404 before this method runs.
        return call(() -> enrollmentBean.processAutoEnrollCheckIn(request, deviceId), "could not handle autoEnrollCheckIn request");
    }

    @POST
    @Path("/{enrollmentToken}/checkin")
    @Consumes("application/json")
    @Produces("application/vnd.dalvavio-v1+json")
    public Response checkInEnrollment(EnrollmentCheckInRequest request, @PathParam("enrollmentToken") String enrollmentToken) {
        logger.debug("checkInEnrollment()");
        return call(() -> enrollmentBean.processCheckInEnrollment(request), "could not handle checkInEnrollment request");
    }

    // Retries on optimistic lock failures as the other interfaces do; other failures answer 500.
    private Response call(Callable<Response> request, String errorMessage) {
        int tryCount = 0;
        while (true) {
            // tryCount is raised before each call. If MAX_OPTIMISTIC_LOCK_RETRIES were 3, failures
            // at tryCount 1 to 3 pass the limit check and retry, and a 4th failure (4 > 3) answers
            // 500, so there are at most 4 calls.
            tryCount++;
            try {
                return request.call();
            } catch (ClientApiOperationException ex) {
                logger.debug("received client api operation exception from enrollment bean", ex);
                return ex.getResponse();
            } catch (Exception ex) {
                // Only an optimistic lock conflict within the limit falls through to loop again.
                // Any other exception, or a conflict past the limit, is logged and answered with
                // 500.
                if (!OptimisticLockExceptionUtilties.isOptimisticLockException(ex) || tryCount > OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES) {
                    logger.error(errorMessage, ex);
                    return Response.serverError().build();
                }
            }
        }
    }
}
