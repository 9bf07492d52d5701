/*
 * Serves certificate enrollment requests for each device id over HTTP and passes the work to
 * SCEPBean. Both GET handlers first make sure the device's PKI exists by calling
 * createPkiIfNecessary, then perform the requested operation. The POST handler goes straight to
 * the operation. Each phase runs in a loop that repeats the bean call after a failure while the
 * attempt count is at most OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES; otherwise
 * it logs and answers with HTTP 500.
 */
package com.dalvavio.mobilecontrol.server.clientapi.scep;

import com.dalvavio.mobilecontrol.server.clientapi.OptimisticLockExceptionUtilties;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugRequestAndResponseInterceptor;

import java.security.cert.CertificateException;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

@RequestScoped
@Path("/scep")
@Named("SCEPInterface")
@Interceptors({ DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class })
public class SCEPInterface {

    @Inject
    private Logger logger;

    @Inject
    private SCEPBean scepBean;

    // Answers the CA certificate request in two phases, PKI setup and then handleGetCaCert, and
    // each phase keeps its own attempt counter.
    @SuppressWarnings("boxing")
    @GET
    @Path("/{deviceId: [0-9]*}/ca")
    public Response getCaCert(@PathParam(value = "deviceId") long deviceId) {
        this.logger.debug("getCaCert()");
        boolean pkiFinal = false;
        int pkiAttempts = 0;
        while (!pkiFinal) {
            pkiAttempts++;
            try {
                this.scepBean.createPkiIfNecessary(deviceId);
                pkiFinal = true;
            } catch (CertificateException e) {
                this.logger.error("could not get ca certificate for device id " + deviceId, e);
                return Response.serverError().build();
            } catch (Exception e) {
                // Any other setup exception is retried whatever its type. Because the check is <=,
                // with a limit of 3 the failures on attempts 1 to 3 retry and a fourth failure
                // returns 500, so setup runs at most four times.
                if (pkiAttempts <= OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES.intValue()) {
                    // // do nothing retry
                } else {
                    this.logger.error("could not get ca certificate for device id " + deviceId);
                    return Response.serverError().build();
                }
            }
        }
        // Second phase: it starts only after setup has succeeded, with a fresh attempt counter.
        Response response = null;
        int attempts = 0;
        boolean requestFinal = false;
        while (!requestFinal) {
            attempts++;
            try {
                response = scepBean.handleGetCaCert(deviceId);
                requestFinal = true;
            } catch (Exception e) {
                // Unlike the setup loop, this loop retries only optimistic lock exceptions; any
                // other failure becomes a 500 response at once. The continue repeats the loop
                // because requestFinal is still false.
                if (OptimisticLockExceptionUtilties.isOptimisticLockException(e) && attempts <= OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES.intValue()) {
                    continue;
                } else {
                    this.logger.error("could not get ca certificate for device id " + deviceId);
                    response = Response.serverError().build();
                    requestFinal = true;
                }
            }
        }
        return response;
    }

    // Dispatches on the operation query parameter after the same PKI setup as getCaCert, so setup
    // runs even when the operation turns out to be unknown.
    @SuppressWarnings("boxing")
    @GET
    @Path("/{deviceId: [0-9]*}")
    public Response handleGetRequest(@PathParam(value = "deviceId") long deviceId, @QueryParam("operation") String operation) {
        this.logger.debug("handleGetRequest()");
        boolean pkiFinal = false;
        int pkiAttempts = 0;
        while (!pkiFinal) {
            pkiAttempts++;
            try {
                this.scepBean.createPkiIfNecessary(deviceId);
                pkiFinal = true;
            } catch (CertificateException e) {
                this.logger.error("could not get ca certificate for device id " + deviceId, e);
                return Response.serverError().build();
            } catch (Exception e) {
                if (pkiAttempts <= OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES.intValue()) {
                    // // do nothing retry
                } else {
                    this.logger.error("could not get ca certificate for device id " + deviceId);
                    return Response.serverError().build();
                }
            }
        }
        int attempts = 0;
        boolean requestFinal = false;
        Response response = null;
        while (!requestFinal) {
            attempts++;
            try {
                // The comparisons are case-sensitive. A missing operation parameter arrives as
                // null, which matches neither name and falls through to 400.
                if ("GetCACert".equals(operation)) {
                    response = this.scepBean.handleGetCaCert(deviceId);
                } else if ("GetCACaps".equals(operation)) {
                    response = this.scepBean.handleGetCACapsOperation();
                } else {
                    // An unsupported operation yields a normal response rather than an exception,
                    // so it is never retried.
                    response = Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
                }
                requestFinal = true;
            } catch (Exception e) {
                if (OptimisticLockExceptionUtilties.isOptimisticLockException(e) && attempts <= OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES.intValue()) {
                    continue;
                } else {
                    this.logger.error("could not handle get request for device id " + deviceId + " and operation \"" + operation + "\"");
                    response = Response.serverError().build();
                    requestFinal = true;
                }
            }
        }
        return response;
    }

    // Handles the POST form of the protocol, with the raw request body as bytes. It does no PKI
    // setup and accepts only PKIOperation.
    @SuppressWarnings("boxing")
    @POST
    @Path("/{deviceId: [0-9]*}")
    public Response handlePostRequest(@PathParam(value = "deviceId") long deviceId, @QueryParam("operation") String operation, byte[] data) {
        this.logger.debug("handlePostRequest()");
        int attempts = 0;
        boolean requestFinal = false;
        Response response = null;
        while (!requestFinal) {
            attempts++;
            try {
                if ("PKIOperation".equals(operation)) {
                    response = this.scepBean.handlePKIOperation(deviceId, data);
                } else {
                    response = Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
                }
                requestFinal = true;
            } catch (Exception e) {
                // Same retry rule as the GET handlers: optimistic lock failures repeat the whole
                // bean call with the same data, up to the limit.
                if (OptimisticLockExceptionUtilties.isOptimisticLockException(e) && attempts <= OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES.intValue()) {
                    continue;
                } else {
                    this.logger.error("could not handle post request for device id " + deviceId + " and operation \"" + operation + "\"");
                    requestFinal = true;
                    response = Response.serverError().build();
                }
            }
        }
        return response;
    }
}
