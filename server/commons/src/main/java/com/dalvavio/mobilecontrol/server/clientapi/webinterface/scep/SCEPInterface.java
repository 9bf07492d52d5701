/*
 * Maps SCEP HTTP requests under /scep/{deviceId} to SCEPBean. Both GET methods first run
 * createPkiIfNecessary through processAndRetryVoidCall. If that step yields a Response, it is
 * returned as is; otherwise the requested operation runs through processAndRetryInterfaceCall. The
 * operation query parameter selects GetCACert or GetCACaps on GET and PKIOperation on POST, and
 * any other value gives 400.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.scep;

import com.dalvavio.mobilecontrol.server.clientapi.scep.SCEPBean;
import com.dalvavio.mobilecontrol.server.commons.exception.SynchronousRetryHandler;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugRequestAndResponseInterceptor;

import java.util.Optional;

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
@Named("WebInterfaceSCEPInterface")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class SCEPInterface {

    private static final Logger LOGGER = Logger.getLogger(SCEPInterface.class);

    @Inject
    private SCEPBean scepBean;

    @GET
    @Path("/{deviceId: [0-9]*}/ca")
    public Response getCaCert(@PathParam("deviceId") long deviceId) {
        LOGGER.debug("getCaCert()");

        // A present Optional carries the response to send and ends the request here, and only an
        // empty one lets the certificate lookup below run.
        Optional<Response> pkiCreationResponse = SynchronousRetryHandler.processAndRetryVoidCall(
                () -> scepBean.createPkiIfNecessary(deviceId),
                LOGGER,
                "could not get ca certificate for device id " + deviceId);
        // orElseGet defers the lambda, so handleGetCaCert runs only when the PKI step produced no
        // response.
        return pkiCreationResponse.orElseGet(() -> SynchronousRetryHandler.processAndRetryInterfaceCall(
                () -> scepBean.handleGetCaCert(deviceId),
                LOGGER,
                false,
                "could not get ca certificate for device id " + deviceId));
    }

    // For operation GetCACert this gives the same result as getCaCert, and it also serves
    // GetCACaps, which takes no device id.
    @GET
    @Path("/{deviceId: [0-9]*}")
    public Response handleGetRequest(@PathParam("deviceId") long deviceId,
                                     @QueryParam("operation") String operation) {

        LOGGER.debug("handleGetRequest()");

        Optional<Response> pkiCreationResponse = SynchronousRetryHandler.processAndRetryVoidCall(
                () -> scepBean.createPkiIfNecessary(deviceId),
                LOGGER,
                "could not get ca certificate for device id " + deviceId);
        return pkiCreationResponse.orElseGet(() -> SynchronousRetryHandler.processAndRetryInterfaceCall(
                () -> {
                    // equals is called on the literal, so a missing operation parameter (null)
                    // falls through to 400, and matching is case sensitive.
                    if ("GetCACert".equals(operation)) {
                        return scepBean.handleGetCaCert(deviceId);
                    } else if ("GetCACaps".equals(operation)) {
                        return scepBean.handleGetCACapsOperation();
                    } else {
                        // The PKI creation step has already run at this point. For example,
                        // ?operation=getcacert still triggers createPkiIfNecessary and then
                        // returns 400.
                        return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
                    }
                },
                LOGGER,
                false,
                "could not handle get request for device id " + deviceId + " and operation \"" + operation + "\""));
    }

    // The raw SCEP message body is read as bytes. Unlike the GET methods, this one does not run
    // createPkiIfNecessary first.
    @POST
    @Path("/{deviceId: [0-9]*}")
    public Response handlePostRequest(@PathParam("deviceId") long deviceId,
                                      @QueryParam("operation") String operation,
                                      byte[] data) {

        LOGGER.debug("handlePostRequest()");

        return SynchronousRetryHandler.processAndRetryInterfaceCall(
                () -> {
                    if ("PKIOperation".equals(operation)) {
                        return scepBean.handlePKIOperation(deviceId, data);
                    } else {
                        return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
                    }
                },
                LOGGER,
                false,
                "could not handle post request for device id " + deviceId + " and operation \"" + operation + "\"");
    }
}
