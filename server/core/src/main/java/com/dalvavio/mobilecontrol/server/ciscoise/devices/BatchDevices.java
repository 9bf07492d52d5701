/*
 * Offers two POST endpoints under /batchdevices. Each passes a page number and attribute filter
 * from the path, the authorization header and the raw body to CiscoISEBatchDevicesBean, and
 * returns whatever Response the bean builds. Both follow one sequence: debug-log the method name,
 * dump the request's headers, parameters and path only when debug is on, call the bean, and map
 * any exception to an empty 500. Because the class is request scoped, the injected request field
 * belongs to the call in progress.
 */
package com.dalvavio.mobilecontrol.server.ciscoise.devices;

import com.dalvavio.mobilecontrol.server.ciscoise.CiscoISEBatchDevicesBean;

import java.util.Enumeration;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

@RequestScoped
@Named("BatchDevices")
@Path("/batchdevices")
public class BatchDevices {

    @Inject
    private Logger logger;

    @Context
    private HttpServletRequest request;

    @Inject
    private CiscoISEBatchDevicesBean ciscoISEBatchDevicesBean;

    /**
     * The paging segment is bound to an int, so a non-numeric value fails parameter conversion
     * before this method runs. The body is handed to the bean as unparsed bytes.
     */
    @POST
    @Path("/{paging}/compliance/{attributefilter}")
    public Response getDevicesByCompliance(@PathParam("paging") int paging, @PathParam("attributefilter") String attributeFilter, @HeaderParam("authorization") String auth, byte[] data) {
        logger.debug("getDevicesByCompliance()");
        if (logger.isDebugEnabled()) {
            logRequest();
        }

        Response response = null;
        // Catching Exception also covers runtime failures in the bean, so none of them propagate
        // to the JAX-RS layer. The client gets an empty 500 instead.
        try {
            response = ciscoISEBatchDevicesBean.getDevicesByCompliance(auth, paging, attributeFilter, data);
        } catch (Exception e) {
            logger.error("could not handle post request", e);
            response = Response.serverError().build();
        }

        return response;

    }

    /**
     * This route differs from the compliance one only in the literal macaddress segment and in the
     * bean method it calls.
     */
    @POST
    @Path("/{paging}/macaddress/{attributefilter}")
    public Response getDevicesByMacaddresses(@PathParam("paging") int paging, @PathParam("attributefilter") String attributeFilter, @HeaderParam("authorization") String auth, byte[] data) {
        logger.debug("getDevicesByMacaddresses()");
        if (logger.isDebugEnabled()) {
            logRequest();
        }

        Response response = null;
        try {
            response = ciscoISEBatchDevicesBean.getDevicesByMacaddresses(auth, paging, attributeFilter, data);
        } catch (Exception e) {
            logger.error("could not handle post request", e);
            response = Response.serverError().build();
        }

        return response;

    }

    /**
     * Only the header dump masks anything. Parameters and the path info are written as received.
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
            // The match is case-insensitive, so any spelling of the authorization header is
            // masked. All other headers appear in full, with only the first value of a repeated
            // header shown.
            if ("authorization".equalsIgnoreCase(headerName)) {
                logger.debug(headerName + ": ****");
            } else {
                logger.debug(headerName + ": " + request.getHeader(headerName));
            }
        }

    }

    /**
     * Each parameter name is logged with only its first value, unmasked.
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
