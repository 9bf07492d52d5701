/*
 * Exposes the version-two enrollment REST endpoints under /enroll. Token-based check-ins and
 * secondary-app enrollment go to EnrollmentBeanV2, while auto-configured devices, identified by a
 * customer id and a header credential, go to AutoConfiguredEnrollmentBeanV2. Most handlers pass
 * their bean call as a lambda to SynchronousRetryHandler.processAndRetryInterfaceCall with true
 * and an error message, and return its Response. Two handlers skip that wrapper: secondary-app
 * enrollment converts ClientApiOperationException itself, and the auto-configured supported-APIs
 * lookup returns the bean's Response directly.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.enrollment;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.enrollment.EnrollmentBeanV2;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.enrollment.autoconfigured.AutoConfiguredCheckinRequestJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.enrollment.autoconfigured.AutoConfiguredEnrollmentBeanV2;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.enrollment.json.CheckinPutRequestJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.enrollment.json.CheckinRequestJson;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
import com.dalvavio.mobilecontrol.server.commons.exception.SynchronousRetryHandler;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ObscureToLog;
import com.dalvavio.mobilecontrol.server.commons.thirdpartyenrollment.ThirdPartyType;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

@RequestScoped
@Named("EnrollmentV2Interface")
@Path("/enroll")
@Produces("application/vnd.dalvavio-v2+json")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class EnrollmentV2Interface {
    private static final Logger LOGGER = Logger.getLogger(EnrollmentV2Interface.class);

    @Inject
    private EnrollmentBeanV2 enrollmentBeanV2;

    @Inject
    private AutoConfiguredEnrollmentBeanV2 autoConfiguredEnrollmentBeanV2;

    @POST
    @Path("/{enrollmentToken}/checkin")
    @Consumes({"application/json"})
    public Response checkInEnrollment(
            final CheckinRequestJson request,
            @PathParam("enrollmentToken") final String enrollmentToken
    ) {
        return SynchronousRetryHandler.processAndRetryInterfaceCall(
                () -> enrollmentBeanV2.processCheckInEnrollment(request),
                LOGGER,
                true,
                "could not handle v2 checkin request"
        );
    }

    // PUT on the same check-in path as the POST above. Unlike the POST, it forwards the enrollment
    // token to the bean together with the body.
    @PUT
    @Path("/{enrollmentToken}/checkin")
    @Consumes({"application/json"})
    public Response putEnrollmentTask(
            final CheckinPutRequestJson request,
            @PathParam("enrollmentToken") final String enrollmentToken
    ) {
        return SynchronousRetryHandler.processAndRetryInterfaceCall(
                () -> enrollmentBeanV2.putEnrollmentTask(request, enrollmentToken),
                LOGGER,
                true,
                "could not handle v2 put enrollment task request"
        );
    }

    // The segment named migrateDevice reaches the bean as the device id. This route differs from
    // its v1 counterpart only in body type and produced media type.
    @POST
    @Path("/{enrollmentToken}/checkin/{migrateDevice}")
    @Consumes({"application/json"})
    public Response autoEnrollCheckIn(
            final CheckinRequestJson request,
            @PathParam("enrollmentToken") final String enrollmentToken,
            @PathParam("migrateDevice") final Long deviceId
    ) {
        return SynchronousRetryHandler.processAndRetryInterfaceCall(
                () -> enrollmentBeanV2.processAutoEnrollCheckIn(request, deviceId),
                LOGGER,
                true,
                "could not handle v2 auto enroll checkin request"
        );
    }

    // There is no token in the path: the device is addressed by its numeric id. The Base64 text of
    // the mdm-signature header and the raw body bytes go to the bean unchanged. With no @Consumes,
    // any request content type is accepted.
    @POST
    @Path("/checkin/{deviceId: [0-9]*}")
    public Response enrollSecondaryApp(
            @HeaderParam("mdm-signature") final String signatureBase64,
            final byte[] data,
            @PathParam("deviceId") final Long deviceId
    ) {
        try {
            return enrollmentBeanV2.enrollSecondaryApp(deviceId, signatureBase64, data);
        } catch (ClientApiOperationException e) {
            ExceptionConstants.handleKnownException(LOGGER, e, "could not enroll secondary app");
            return e.getResponse();
        }
    }

    @GET
    @Path("/auto-configured/{customerId: [0-9]*}/supported-apis")
    public Response getSupportedEnrollmentApis(
            @PathParam("customerId") Long customerId,
            @ObscureToLog @HeaderParam("X-Configuration-Token") String configurationToken
    ) {
        return autoConfiguredEnrollmentBeanV2.getSupportedApis(customerId, configurationToken);
    }

    // Overloads checkInEnrollment by parameter types, and JAX-RS tells the two apart by path. This
    // one takes the customer id and the X-Configuration-Token header instead of an enrollment
    // token.
    @POST
    @Path("/auto-configured/{customerId: [0-9]*}/checkin")
    @Consumes({"application/json"})
    public Response checkInEnrollment(
            final AutoConfiguredCheckinRequestJson request,
            @PathParam("customerId") Long customerId,
            @ObscureToLog @HeaderParam("X-Configuration-Token") String configurationToken
    ) {
        // Fixes the third-party type to GENERIC_SMSEC. The Chrome route below calls a separate
        // bean method rather than passing a different type here.
        return SynchronousRetryHandler.processAndRetryInterfaceCall(
                () -> autoConfiguredEnrollmentBeanV2.processCheckIn(request,
                        customerId, configurationToken, ThirdPartyType.GENERIC_SMSEC),
                LOGGER,
                true,
                "could not handle v2 checkin request for auto configured device"
        );
    }

    @POST
    @Path("/auto-configured/chrome-third-party/{customerId: [0-9]*}/checkin")
    @Consumes({"application/json"})
    public Response checkInChromeThirdPartyEnrollment(
            final AutoConfiguredCheckinRequestJson request,
            @PathParam("customerId") Long customerId,
            @ObscureToLog @HeaderParam("X-Configuration-Token") String configurationToken
    ) {
        return SynchronousRetryHandler.processAndRetryInterfaceCall(
                () -> autoConfiguredEnrollmentBeanV2.processCheckInGSuite(request, customerId, configurationToken),
                LOGGER,
                true,
                "could not handle v2 checkin request for auto configured device (GSuite)"
        );
    }

    // Unlike the other auto-configured routes, the customer id here is an unrestricted String
    // segment. The credential comes from the standard Authorization header rather than
    // X-Configuration-Token.
    @POST
    @Path("/auto-configured/mtd-device/{centralCustomerId}/checkin")
    @Consumes({"application/json"})
    public Response checkInMtdEnrollment(
            final AutoConfiguredCheckinRequestJson request,
            @PathParam("centralCustomerId") String centralCustomerId,
            @ObscureToLog @HeaderParam("Authorization") String authToken
    ) {
        return SynchronousRetryHandler.processAndRetryInterfaceCall(
                () -> autoConfiguredEnrollmentBeanV2.processMtdCheckIn(request, centralCustomerId, authToken),
                LOGGER,
                true,
                "could not handle v2 checkin request for mtd auto configured device"
        );
    }

}
