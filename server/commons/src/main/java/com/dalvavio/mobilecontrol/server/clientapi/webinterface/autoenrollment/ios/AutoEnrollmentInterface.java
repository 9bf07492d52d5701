/*
 * Answers Apple automated enrollment requests per customer: a DEP request carrying an
 * Authorization header, a discovery-based enrollment keyed by a uuid, and a GET that checks such a
 * uuid request. Both POST handlers first make sure the customer's PKI exists and reject bodies
 * whose signature fails with 400. Only after that does the bean prepare a device and build the
 * enrollment response inside the synchronous retry handler. PKI preparation has its own loop: it
 * repeats general failures up to the optimistic lock retry limit but gives up at once on
 * certificate errors.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.autoenrollment.ios;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.exception.NotAuthorizedException;
import com.dalvavio.mobilecontrol.server.commons.exception.OptimisticLockExceptionUtilties;
import com.dalvavio.mobilecontrol.server.commons.exception.SynchronousRetryHandler;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.commons.servicestatus.httprequests.HttpRequestKeyPerformanceContributor;
import com.dalvavio.mobilecontrol.server.commons.servicestatus.httprequests.HttpRequestKeyPerformanceInterceptor;
import com.dalvavio.mobilecontrol.server.commons.servicestatus.httprequests.HttpRequestPerformanceEventType;

import java.io.Serializable;
import java.security.cert.CertificateException;
import java.util.Optional;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Request scoped and serializable; all endpoints sit under /auto-enrollment behind the debug and
 * performance interceptors.
 */
@RequestScoped
@Named("WebInterfaceIosAutoEnrollmentInterface")
@Path("/auto-enrollment")
@Interceptors( {DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class, HttpRequestKeyPerformanceInterceptor.class } )
public class AutoEnrollmentInterface implements Serializable {
    // Prefix for log messages; the customer id is appended to it.
    private static final String COULD_NOT_GET_CA_CERTIFICATE_FOR_CUSTOMER_WITH_ID = "could not get ca certificate for customer with id ";

    private static final long serialVersionUID = 4432643294260780095L;

    private static final Logger LOGGER = Logger.getLogger( AutoEnrollmentInterface.class );

    @Inject
    private AutoEnrollmentBean autoEnrollmentBean;

    // The customer id must be digits only. Order matters: a PKI failure returns 500 before the
    // body is checked, and a bad signature returns 400 before any device record is prepared.
    @POST
    @Path("/dep/{customerId: [0-9]*}")
    @HttpRequestKeyPerformanceContributor(eventType = HttpRequestPerformanceEventType.APPLE_DEP)
    public Response handleDepEnrollmentRequest(@PathParam("customerId") final Long customerId, @HeaderParam("Authorization") String authorization, byte[] data ) {
        LOGGER.debug( "handleDepEnrollmentRequest()" );

        try {
            prepareCustomerPkiIfNecessary(customerId);
        } catch (Exception e) {
            // The cause is not logged here, because prepareCustomerPkiIfNecessary already logs
            // both of the paths on which it throws.
            return Response.serverError().build();
        }

        if( !autoEnrollmentBean.validateSignature( data ) ) {
            return Response.status( HttpServletResponse.SC_BAD_REQUEST ).build();
        }

        // Device preparation and response creation form one unit, so if the handler runs it again,
        // both steps repeat. The optional arguments turn a NotAuthorizedException into a 401 with
        // a Basic challenge in realm SMCDEP, asking the device to send credentials, and give that
        // case its own log text.
        return SynchronousRetryHandler.processAndRetryInterfaceCall(
                () -> {
                    Device device = autoEnrollmentBean.prepareDeviceForDepEnrollment( customerId, authorization, data );
                    return autoEnrollmentBean.createResponseForAutoEnrollmentRequest( device.getDeviceId() );
                }, LOGGER, true, "could not handle ios dep enrollment request",
                Optional.of(NotAuthorizedException.class),
                Optional.of( Response.status( HttpServletResponse.SC_UNAUTHORIZED ).header( HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"SMCDEP\"" ).build() ),
                Optional.of("credentials missing or wrong of ios dep enrollment request"),
                Optional.empty() );
    }

    // Same sequence as the DEP endpoint, except the device is found by customer and uuid instead
    // of the Authorization header, and no special 401 mapping is given.
    @POST
    @Path("/{customerId: [0-9]*}/{uuid}")
    @HttpRequestKeyPerformanceContributor(eventType = HttpRequestPerformanceEventType.APPLE_DEP)
    public Response handleAutoEnrollmentRequest( @PathParam("uuid") String uuid, @PathParam("customerId") final Long customerId, byte[] data ) {
        LOGGER.debug( "handleAutoEnrollmentRequest()" );

        try {
            prepareCustomerPkiIfNecessary(customerId);
        } catch (Exception e) {
            return Response.serverError().build();
        }

        if( !autoEnrollmentBean.validateSignature( data ) ) {
            return Response.status( HttpServletResponse.SC_BAD_REQUEST ).build();
        }

        return SynchronousRetryHandler.processAndRetryInterfaceCall(
                () -> {
                    Device device = autoEnrollmentBean.prepareDeviceForAutoEnrollment( customerId, uuid, data );
                    return autoEnrollmentBean.createResponseForAutoEnrollmentRequest( device.getDeviceId() );
                }, LOGGER, true, "could not handle ios auto enrollment request");
    }

    // Calls createPkiIfNecessary until it returns. A CertificateException is logged and rethrown
    // at once. Any other exception is swallowed and the call is repeated until the attempt count
    // exceeds MAX_OPTIMISTIC_LOCK_RETRIES. With a limit of 3, for example, the fourth failure is
    // logged as a possible optimistic lock conflict and rethrown, and unchecked ones escape
    // despite the throws clause.
    public void prepareCustomerPkiIfNecessary(Long customerId) throws CertificateException
    {
        boolean pkiFinal = false;
        int pkiAttempts = 0;

        while (!pkiFinal)
        {
            // Counted before the call, so the first try is attempt 1.
            pkiAttempts++;

            try {
                autoEnrollmentBean.createPkiIfNecessary( customerId );
                pkiFinal = true;
            } catch (CertificateException e) {
                LOGGER.error( String.format("%s: %s", COULD_NOT_GET_CA_CERTIFICATE_FOR_CUSTOMER_WITH_ID + customerId, e.getMessage()));
                LOGGER.debug( "Stacktrace of caught error", e );
                throw e;
            } catch (Exception e) {
                if (pkiAttempts > OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES){
                    OptimisticLockExceptionUtilties.logPotentialOptimisticLockException( LOGGER, e, COULD_NOT_GET_CA_CERTIFICATE_FOR_CUSTOMER_WITH_ID + customerId );
                    throw e;
                }
            }
        }
    }

    /**
     * Verifies whether an auto enrollment request with uuid and customer id exists and matches.
     *
     * @param uuid uuid of the verification request
     * @param customerId customer id
     * @return <code>200 OK</code> if auto enrollment request has been verified, <code>400 BAD REQUEST</code> otherwise
     */
    @GET
    @Path("/{customerId: [0-9]*}/{uuid}")
    @HttpRequestKeyPerformanceContributor(eventType = HttpRequestPerformanceEventType.APPLE_DEP)
    public Response handleAutoEnrollmentVerificationRequest(@PathParam("uuid") String uuid,
                                                            @PathParam("customerId") Long customerId) {
        // The bean does the matching of customer and uuid; any false result gives 400, and there
        // is no separate not-found status.
        if( autoEnrollmentBean.verifyAutoEnrollmentDiscoveryRequest( customerId, uuid ) ) {
            return Response.ok().build();
        } else {
            return Response.status( HttpServletResponse.SC_BAD_REQUEST ).build();
        }
    }
}
