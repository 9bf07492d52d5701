/*
 * Answers GET /mdminfo by passing the authorization header and the optional ise_api_version query
 * parameter to CiscoISEMdmInfoBean, then returning its Response. Debug logging of headers,
 * parameters and path happens only when debug is enabled, with the authorization value masked. Any
 * exception becomes an empty 500 response.
 */
package com.dalvavio.mobilecontrol.server.ciscoise.mdminfo;

import com.dalvavio.mobilecontrol.server.ciscoise.CiscoISEMdmInfoBean;

import java.util.Enumeration;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

@RequestScoped
@Named("Mdminfo")
@Path("/mdminfo")
public class MDMInfo {

    /**
     * This is the query parameter name for the requested API version. When the client omits it,
     * the bean receives null.
     */
    public static final String API_VERSION_PARAMETER = "ise_api_version";

    @Inject
    private Logger logger;

    @Context
    private HttpServletRequest request;

    @Inject
    private CiscoISEMdmInfoBean ciscoISEMdmInfoBean;

    @GET
    @Path("/")
    public Response getMdmInfo(@HeaderParam("authorization") String auth) {
        logger.debug("getDeviceByAttributeFilter()");
        if (logger.isDebugEnabled()) {
            logRequest();
        }

        Response response = null;
        try {
            // version is read inside the try, so an exception while reading it also yields the 500
            // response.
            String version = null;

            version = request.getParameter(API_VERSION_PARAMETER);

            response = ciscoISEMdmInfoBean.getMdmInfo(auth, version);
        } catch (Exception e) {
            logger.error("could not handle get request", e);
            response = Response.serverError().build();
        }

        return response;

    }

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
            // The case-insensitive comparison masks every spelling of the authorization header.
            // All other headers are logged in full.
            if ("authorization".equalsIgnoreCase(headerName)) {
                logger.debug(headerName + ": ****");
            } else {
                logger.debug(headerName + ": " + request.getHeader(headerName));
            }
        }

    }

    /**
     * Each parameter is written with only its first value, so ise_api_version appears here
     * unmasked if the client sent it.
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
