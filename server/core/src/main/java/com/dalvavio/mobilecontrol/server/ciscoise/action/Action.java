/*
 * Exposes three POST endpoints under /action. Each one hands the authorization header and the raw
 * request body to CiscoISEActionBean and returns that bean's Response unchanged. Every endpoint
 * follows the same sequence: log its own name, dump headers, parameters and path only when debug
 * is enabled, call the bean, and turn any exception into an empty HTTP 500. The class is request
 * scoped, so the injected servlet request field refers to the call that instance is handling.
 */
package com.dalvavio.mobilecontrol.server.ciscoise.action;

import com.dalvavio.mobilecontrol.server.ciscoise.CiscoISEActionBean;

import java.util.Enumeration;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

@RequestScoped
@Named("Action")
@Path("/action")
public class Action {

    @Inject
    private Logger logger;

    @Context
    private HttpServletRequest request;

    @Inject
    private CiscoISEActionBean ciscoISEActionBean;

    @POST
    @Path("/pin_lock")
    public Response actionPinLock(@HeaderParam("authorization") String auth, byte[] data) {
        logger.debug("actionPinLock()");
        // The guard skips enumerating headers and parameters when debug output is off, because
        // logRequest builds its log strings eagerly.
        if (logger.isDebugEnabled()) {
            logRequest();
        }

        Response response = null;
        // Catching Exception covers runtime failures in the bean as well as checked ones. The
        // failure is logged with its stack trace and replaced by an empty 500, so the caller never
        // sees the exception text.
        try {
            response = ciscoISEActionBean.actionPinLock(auth, data);
        } catch (Exception e) {
            logger.error("could not handle post request", e);
            response = Response.serverError().build();
        }

        return response;

    }

    /**
     * The corporate_wipe path is routed to the bean's actionDecomission. The body bytes are passed
     * on without being parsed here.
     */
    @POST
    @Path("/corporate_wipe")
    public Response actionDecomission(@HeaderParam("authorization") String auth, byte[] data) {
        logger.debug("actionDecomission()");
        if (logger.isDebugEnabled()) {
            logRequest();
        }

        Response response = null;
        try {
            response = ciscoISEActionBean.actionDecomission(auth, data);
        } catch (Exception e) {
            logger.error("could not handle post request", e);
            response = Response.serverError().build();
        }

        return response;

    }

    /**
     * The full_wipe path is routed to actionWipe and otherwise matches the other two endpoints
     * step for step.
     */
    @POST
    @Path("/full_wipe")
    public Response actionWipe(@HeaderParam("authorization") String auth, byte[] data) {
        logger.debug("actionWipe()");
        if (logger.isDebugEnabled()) {
            logRequest();
        }

        Response response = null;
        try {
            response = ciscoISEActionBean.actionWipe(auth, data);
        } catch (Exception e) {
            logger.error("could not handle post request", e);
            response = Response.serverError().build();
        }

        return response;

    }

    /**
     * Logs headers first, then parameters, then the path info, all read from the injected request
     * field.
     */
    void logRequest() {
        logHttpHeaders(request);
        logParameters(request);
        logger.debug("requested path is \"" + request.getPathInfo() + "\"");
    }

    /**
     * writes all http header variables to the log, hiding the authorization value
     */
    void logHttpHeaders(HttpServletRequest request){
        Enumeration<String> enumeration = request.getHeaderNames();
        String headerName = null;

        logger.debug("Http header: ");

        while (enumeration.hasMoreElements()) {
            headerName = enumeration.nextElement();
            // The match is case-insensitive, so "Authorization" or "AUTHORIZATION" is masked too.
            // Every other header is written in clear, and getHeader yields only the first value of
            // a repeated header.
            if ("authorization".equalsIgnoreCase(headerName)) {
                logger.debug(headerName + ": ****");
            } else {
                logger.debug(headerName + ": " + request.getHeader(headerName));
            }
        }
    }

    /**
     * Parameters are logged without masking, and getParameter returns only the first value of a
     * name that is given more than once.
     */
    void logParameters(HttpServletRequest request){
        Enumeration<String> enumeration = request.getParameterNames();
        String paramName = null;

        logger.debug("Http Params: ");

        while (enumeration.hasMoreElements()) {
            paramName = enumeration.nextElement();
            logger.debug(paramName + ": " + request.getParameter(paramName));
        }
    }
}
