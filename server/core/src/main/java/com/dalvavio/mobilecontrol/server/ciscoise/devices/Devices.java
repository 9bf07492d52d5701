/*
 * Serves GET lookups under /devices, delegating each one to CiscoISEDevicesBean with the
 * authorization header and returning the bean's Response. Three routes take paging and filter
 * values from path segments. The root route instead reads paging, filter, querycriteria and value
 * from query parameters named by the class constants. Every handler logs its name, dumps request
 * details only when debug is enabled, and converts any exception into an empty 500 response. The
 * request-scoped class uses its injected servlet request both for that logging and for the root
 * route's query parameter reads.
 */
package com.dalvavio.mobilecontrol.server.ciscoise.devices;

import com.dalvavio.mobilecontrol.server.ciscoise.CiscoISEDevicesBean;

import java.util.Enumeration;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

@RequestScoped
@Named("CiscoIseDevices")
@Path("/devices")
public class Devices {

    /**
     * These are the query parameter names read by getDevices. An absent parameter reaches the bean
     * as null, and paging stays a string there rather than being parsed to an int.
     */
    public static final String REQUEST_PARAMETER_PAGING = "paging";
    public static final String REQUEST_PARAMETER_QUERY_CRITERIA = "querycriteria";
    public static final String REQUEST_PARAMETER_CRIERIA_VALUE = "value";
    public static final String REQUEST_PARAMETER_FILTER = "filter";

    @Inject
    private Logger logger;

    @Context
    private HttpServletRequest request;

    @Inject
    private CiscoISEDevicesBean ciscoISEBean;

    /**
     * This method is reached by a path with four segments after /devices whose second segment is
     * literally compliance. For example, /devices/2/compliance/true/all binds paging 2, compliance
     * true and attributeFilter "all".
     */
    @GET
    @Path("/{paging}/compliance/{compliance}/{attributefilter}")
    public Response getDevicesByCompliance(@PathParam("paging") int paging, @PathParam("compliance") boolean compliance, @PathParam("attributefilter") String attributeFilter, @HeaderParam("authorization") String auth) {
        logger.debug("getDevicesByCompliance()");
        if (logger.isDebugEnabled()) {
            logRequest();
        }

        Response response = null;
        try {
            response = ciscoISEBean.getDevicesByCompliance(auth, paging, compliance, attributeFilter);
        } catch (Exception e) {
            logger.error("could not handle get request", e);
            response = Response.serverError().build();
        }

        return response;

    }

    /**
     * Same shape as the compliance route, except the MAC address is taken verbatim from its path
     * segment and passed on as a string.
     */
    @GET
    @Path("/{paging}/macaddress/{macaddress}/{attributefilter}")
    public Response getDeviceByMacaddress(@PathParam("paging") int paging, @PathParam("macaddress") String macaddress, @PathParam("attributefilter") String attributeFilter, @HeaderParam("authorization") String auth) {
        logger.debug("getDeviceByMacaddress()");
        if (logger.isDebugEnabled()) {
            logRequest();
        }

        Response response = null;
        try {
            response = ciscoISEBean.getDeviceByMacaddress(auth, paging, macaddress, attributeFilter);
        } catch (Exception e) {
            logger.error("could not handle get request", e);
            response = Response.serverError().build();
        }

        return response;

    }

    /**
     * This route has only two segments after /devices, so it does not collide with the
     * four-segment routes above. For example, /devices/1/x binds paging 1 and attributeFilter "x".
     */
    @GET
    @Path("/{paging}/{attributefilter}")
    public Response getDevicesByAttributeFilter(@PathParam("paging") int paging, @PathParam("attributefilter") String attributeFilter, @HeaderParam("authorization") String auth) {
        logger.debug("getDevicesByAttributeFilter()");
        if (logger.isDebugEnabled()) {
            logRequest();
        }

        Response response = null;
        try {
            response = ciscoISEBean.getDevicesByAttributeFilter(auth, paging, attributeFilter);
        } catch (Exception e) {
            logger.error("could not handle get request", e);
            response = Response.serverError().build();
        }

        return response;

    }

    /**
     * On the root route everything except the authorization header comes from the query string.
     * For example, /devices?paging=3&filter=f passes paging "3", filter "f", and null for both
     * querycriteria and value.
     */
    @GET
    @Path("/")
    public Response getDevices(@HeaderParam("authorization") String auth) {

        logger.debug("getDevicesByAttributeFilter()");
        if (logger.isDebugEnabled()) {
            logRequest();
        }

        Response response = null;
        // The parameter reads sit inside the try, so a failure while reading them also becomes a
        // 500.
        try {
            String queryCriteria = request.getParameter(REQUEST_PARAMETER_QUERY_CRITERIA);
            String critieriaValue = request.getParameter(REQUEST_PARAMETER_CRIERIA_VALUE);
            String filter = request.getParameter(REQUEST_PARAMETER_FILTER);
            String paging = request.getParameter(REQUEST_PARAMETER_PAGING);

            response = ciscoISEBean.getDevices(auth, paging, filter, queryCriteria, critieriaValue);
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
            // The match is case-insensitive, so the authorization value is masked whatever its
            // spelling. Every other header is logged with its first value.
            if ("authorization".equalsIgnoreCase(headerName)) {
                logger.debug(headerName + ": ****");
            } else {
                logger.debug(headerName + ": " + request.getHeader(headerName));
            }
        }

    }

    /**
     * Only the first value of each parameter is logged, and no parameter is masked.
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
