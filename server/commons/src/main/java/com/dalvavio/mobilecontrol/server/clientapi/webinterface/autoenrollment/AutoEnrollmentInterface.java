/*
 * Exposes two POST endpoints that take a raw request body for a customer and turn it into an
 * enrolled device and a response. Both follow the same order: first make sure the customer's PKI
 * exists, then reject bodies whose signature fails validation, and only then prepare the device
 * and build the response inside the synchronous retry handler. The request-scoped bean does all of
 * this work, and this class only maps the outcomes to HTTP statuses.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.autoenrollment;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.exception.NotAuthorizedException;
import com.dalvavio.mobilecontrol.server.commons.exception.OptimisticLockExceptionUtilties;
import com.dalvavio.mobilecontrol.server.commons.exception.SynchronousRetryHandler;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugRequestAndResponseInterceptor;

import java.io.Serializable;
import java.security.cert.CertificateException;
import java.util.Optional;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Encapsulates all REST functionalities for auto enrollment.
 */
@RequestScoped
@Named("WebInterfaceAutoEnrollmentInterface")
@Path("/auto-enrollment")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class AutoEnrollmentInterface implements Serializable {
    // Prefix for log messages, with the customer id appended, for example "...customer with id
    // 42".
    private static final String COULD_NOT_GET_CA_CERTIFICATE_FOR_CUSTOMER_WITH_ID = "could not get ca certificate for customer with id ";
    private static final long serialVersionUID = 4432643294260780095L;
    private static final Logger LOGGER = Logger.getLogger(AutoEnrollmentInterface.class);

    @Inject
    private AutoEnrollmentBean autoEnrollmentBean;

    // The path pattern admits only digits for the customer id; the Authorization header is handed
    // to the bean as is for DEP credential checks.
    @POST
    @Path("/dep/{customerId: [0-9]*}")
    public javax.ws.rs.core.Response handleDepEnrollmentRequest(
            @PathParam("customerId") final Long customerId,
            @HeaderParam("Authorization") final String authorization,
            final byte[] data) {
        LOGGER.debug("handleDepEnrollmentRequest()");
        try {
            // Any failure here, including the rethrown CertificateException, becomes a bare 500
            // response; the exception detail is not sent to the client.
            prepareCustomerPkiIfNecessary(customerId);
        } catch (Exception e) {
            return javax.ws.rs.core.Response.serverError().build();
        }

        // The signature is checked on the raw body before any device is prepared, so a bad body
        // yields 400 and causes no device changes.
        if (!autoEnrollmentBean.validateSignature(data)) {
            return javax.ws.rs.core.Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
        }

        // A NotAuthorizedException from the lambda is turned into a 401 with a Basic challenge and
        // logged with the given message, instead of being handled as a general failure.
        return SynchronousRetryHandler.processAndRetryInterfaceCall(
                () -> {
                    final Device device
                            = autoEnrollmentBean.prepareDeviceForDepEnrollment(customerId,
                            authorization, data);

                    // The response is built only from the id of the device just prepared.
                    return autoEnrollmentBean.createResponseForAutoEnrollmentRequest(device.getDeviceId());
                }, LOGGER, true, "could not handle ios dep enrollment request",
                Optional.of(NotAuthorizedException.class),
                Optional.of(javax.ws.rs.core.Response.status(HttpServletResponse.SC_UNAUTHORIZED).header("WWW-Authenticate", "Basic realm=\"SMCDEP\"").build()),
                Optional.of("credentials missing or wrong of ios dep enrollment request"), Optional.empty()
        );
    }

    // Same sequence as the DEP endpoint, but the device is identified by the uuid path segment, no
    // Authorization header is read and there is no 401 mapping.
    @POST
    @Path("/{customerId: [0-9]*}/{uuid}")
    public javax.ws.rs.core.Response handleAutoEnrollmentRequest(
            @PathParam("uuid") final String uuid,
            @PathParam("customerId") final Long customerId,
            final byte[] data) {
        LOGGER.debug("handleAutoEnrollmentRequest()");
        try {
            prepareCustomerPkiIfNecessary(customerId);
        } catch (Exception e) {
            return javax.ws.rs.core.Response.serverError().build();
        }

        if (!autoEnrollmentBean.validateSignature(data)) {
            return javax.ws.rs.core.Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
        }

        return SynchronousRetryHandler.processAndRetryInterfaceCall(
                () -> {
                    final Device device = autoEnrollmentBean.prepareDeviceForAutoEnrollment(customerId, uuid, data);

                    return autoEnrollmentBean.createResponseForAutoEnrollmentRequest(device.getDeviceId());
                }, LOGGER, true, "could not handle ios auto enrollment request"
        );
    }

    // Retries only non-certificate failures, which are treated as possible optimistic-lock
    // conflicts; the loop ends on the first successful call.
    public void prepareCustomerPkiIfNecessary(final Long customerId) throws CertificateException {
        boolean pkiFinal = false;
        int pkiAttempts = 0;

        while (!pkiFinal) {
            pkiAttempts++;
            try {
                autoEnrollmentBean.createPkiIfNecessary(customerId);
                pkiFinal = true;
            } catch (CertificateException e) {
                // Certificate problems are not retried: they are logged with the customer id and
                // rethrown on the first attempt.
                LOGGER.error(String.format("%s: %s", COULD_NOT_GET_CA_CERTIFICATE_FOR_CUSTOMER_WITH_ID + customerId, e.getMessage()));
                LOGGER.debug("Stacktrace of caught error", e);
                throw e;
            } catch (Exception e) {
                // Attempts are counted before the call, so with a limit of 3 the fourth failing
                // call is logged and rethrown. That allows at most limit+1 calls, with no delay
                // between them.
                if (pkiAttempts > OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES) {
                    OptimisticLockExceptionUtilties.logPotentialOptimisticLockException(LOGGER, e, COULD_NOT_GET_CA_CERTIFICATE_FOR_CUSTOMER_WITH_ID + customerId);
                    throw e;
                }
            }
        }
    }
}
