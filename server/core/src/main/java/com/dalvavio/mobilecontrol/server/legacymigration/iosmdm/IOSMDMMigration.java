/*
 * Receives iOS device PUT bodies on two paths, one for MDM commands and one for check-ins, and
 * reads the UDID from the property-list body. The redirect cache is consulted first: a cached
 * redirect URL answers 302 with that Location. Otherwise the UDID must map to a legacy-enrolled
 * device id, or the answer is 401. A known device's request goes to IOSMDMBean or
 * IOSMDMCheckInBean with the signature header, retrying once on an optimistic lock failure. Each
 * base path delegates to its {var} variant, and the GET endpoints only report that the endpoint is
 * running.
 */
package com.dalvavio.mobilecontrol.server.legacymigration.iosmdm;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationNoRollbackException;
import com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMBean;
import com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMCheckInBean;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.legacymigration.OptimisticLockExceptionUtilties;

import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.jboss.logging.Logger;

/**
 * Servlet handling iOS HandleRequest protocol data
 */
@Path("/")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class IOSMDMMigration {

    // Header whose value is read from each PUT and passed unchanged to the beans; it is null when
    // the device sends no such header.
    public static final String MDM_SIGNATURE_HEADER = "mdm-signature";

    @Inject
    Logger logger;

    @Inject
    IOSMDMRedirectCache redirectCache;

    @Inject
    private IOSMDMCheckInBean checkInBean;

    @Inject
    private IOSMDMBean mdmBean;

    /*-***************************
     * Servlet Methods
     ***************************-*/

    @GET
    @Path("IOSMDMServlet")
    public Response doGet(@Context UriInfo uriInfo) {

        logger.debug("doGet()");

        return doGetVariable(uriInfo);
    }

    @GET
    @Path("IOSMDMServlet/{var:.*}")
    public Response doGetVariable(@Context UriInfo uriInfo) {
        logger.debug("doGetVariable()");
        // GET handlers ignore the URI and just confirm the endpoint answers.
        return Response.ok("Legacy migration IOSMDMServlet running").build();
    }

    @PUT
    @Path("IOSMDMServlet")
    public Response doPut(byte[] data,
                          @Context HttpServletRequest request) {

        logger.debug("doPut()");

        // The bare path and the {var} path share one implementation, so both answer identically.
        return doPutVariable(data, request);

    }

    @PUT
    @Path("IOSMDMServlet/{var:.*}")
    public Response doPutVariable(byte[] data,
                                  @Context HttpServletRequest request) {

        logger.debug("doPutVariable()");

        //Reading request data
        //Checking if a UDID exists (<Key>UDID</Key>)
        //Searching if the UDID exists in the redirect rules

        String udid = getUdidFromRequestData(data);

        // Null covers both a body that is not a parsable dictionary and a dictionary without a
        // UDID key; either answers 400 before any cache access.
        if (udid == null) {

            logger.info("could not find device udid in request");
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        String redirectUrl = null;

        // The cache throws IllegalStateException when it could not load its data from the
        // database; that becomes a 500.
        try {
            redirectUrl = redirectCache.getMdmRedirectUrl(udid);
        } catch (IllegalStateException e) {
            logger.error("could not handle do put operation", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        // A redirect rule takes precedence: the device id is looked up only when no redirect is
        // cached for this UDID.
        if (redirectUrl == null) {

            Long deviceId = null;
            try {
                deviceId = redirectCache.getDeviceIdFromUdid(udid);
            } catch (IllegalStateException e) {
                logger.error("could not handle do put operation", e);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
            }
            // Only UDIDs registered as legacy-enrolled devices have a device id, so any other
            // device is rejected with 401.
            if (deviceId == null) {
                logger.info("mdm request failed. Could not find a device id for device with udid \"" + udid + "\"");

                return Response.status(Response.Status.UNAUTHORIZED).build();
            } else {

                Response response = null;
                int attempts = 0;
                boolean requestFinal = false;

                // Read once before the loop, so a retry sends the same signature.
                String signature = request.getHeader(MDM_SIGNATURE_HEADER);

                // attempts counts calls. With MAX_OPTIMISTIC_LOCK_RETRIES = 1, a first lock
                // failure (attempts 1 ≤ 1) loops again, while a second (attempts 2) falls through
                // to a 500, so the bean is called at most twice.
                while (!requestFinal) {
                    attempts++;

                    try {
                        response = mdmBean.handleMdmRequest(deviceId, signature, data);
                        requestFinal = true;
                    } catch (ClientApiOperationException e) {
                        logger.info("could not handle ios mdm put request for device with id " + deviceId + ". Reason: " + e.getMessage());
                        response = e.getResponse();
                        requestFinal = true;
                    } catch (ClientApiOperationNoRollbackException e) {
                        logger.info("could not handle ios mdm put request for device with id " + deviceId + ". Reason: " + e.getMessage());
                        response = e.getResponse();
                        requestFinal = true;
                    } catch (Exception e) {
                        // The check walks the whole cause chain, so a lock failure wrapped in
                        // another exception still triggers the retry.
                        if (OptimisticLockExceptionUtilties.isOptimisticLockException(e) && attempts <= OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES) {
                            continue;
                        }
                        logger.error("could not handle ios mdm put request for device with id " + deviceId, e);
                        response = Response.serverError().build();
                        requestFinal = true;
                    }
                }

                return response;
            }

        } else {

            // The device is sent on to the URL from its redirect rule and is not handled locally.
            return Response.status(Response.Status.FOUND).header("Location", redirectUrl).build();
        }
    }


    @GET
    @Path("IOSMDMCheckinServlet")
    public Response doGetCheckIn(@Context UriInfo uriInfo) {

        logger.debug("doGetCheckIn()");

        return doGetCheckInVariable(uriInfo);
    }

    @GET
    @Path("IOSMDMCheckinServlet/{var:.*}")
    public Response doGetCheckInVariable(@Context UriInfo uriInfo) {
        logger.debug("doGetCheckInVariable()");
        return Response.ok("Legacy migration IOSMDMCheckinServlet running").build();
    }

    @PUT
    @Path("IOSMDMCheckinServlet")
    public Response doPutCheckIn(byte[] data,
                                 @Context HttpServletRequest request) {

        logger.debug("doPutCheckIn()");

        return doPutCheckInVariable(data, request);
    }

    @PUT
    @Path("IOSMDMCheckinServlet/{var:.*}")
    public Response doPutCheckInVariable(byte[] data,
                                         @Context HttpServletRequest request) {

        logger.debug("doPutCheckInVariable()");

        //Reading request data
        //Checking if a UDID exists (<Key>UDID</Key>)
        //Searching if the UDID exists in the redirect rules

        String udid = getUdidFromRequestData(data);

        if (udid == null) {

            logger.info("could not find device udid in request");
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        String redirectUrl = null;

        try {
            // Check-ins use the separate check-in redirect map, whose targets the cache derives
            // from the MDM rule targets.
            redirectUrl = redirectCache.getCheckinRedirectUrl(udid);
        } catch (IllegalStateException e) {
            logger.error("could not handle do check in operation", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        if (redirectUrl == null) {

            Long deviceId = null;
            try {
                deviceId = redirectCache.getDeviceIdFromUdid(udid);
            } catch (IllegalStateException e) {
                logger.error("could not handle do check in operation", e);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
            }

            if (deviceId == null) {

                logger.info("checkin request failed. Could not find a device id for device with udid \"" + udid + "\"");

                return Response.status(Response.Status.UNAUTHORIZED).build();

            } else {

                Response response = null;
                int attempts = 0;
                boolean requestFinal = false;

                String signature = request.getHeader(MDM_SIGNATURE_HEADER);

                // Same retry bound as the MDM path. Only ClientApiOperationException supplies its
                // own response here; everything else goes through the generic branch.
                while (!requestFinal) {
                    attempts++;
                    try {
                        response = checkInBean.processCheckIn(deviceId, data, signature);
                        requestFinal = true;
                    } catch (ClientApiOperationException e) {
                        // Logged at debug level here, whereas the MDM path logs such failures at
                        // info.
                        logger.debug("could not process ios mdm check in for device with id " + deviceId, e);
                        response = e.getResponse();
                        requestFinal = true;
                    } catch (Exception e) {
                        if (OptimisticLockExceptionUtilties.isOptimisticLockException(e) && attempts <= OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES) {
                            continue;
                        }
                        logger.error("could not process ios mdm check in for device with id " + deviceId, e);
                        response = Response.serverError().build();
                        requestFinal = true;
                    }
                }

                return response;
            }

        } else {

            return Response.status(Response.Status.FOUND).header("Location", redirectUrl).build();
        }
    }

    /**
     * Parses a Plist from request data and extracts the UDID Key value (if exists)
     * or null (if not exists)
     *
     * @return the udid or null
     */
    String getUdidFromRequestData(byte[] data) {

        try {

            NSDictionary dict = null;

            // The parser detects the plist format from the bytes; if the root is not a dictionary,
            // the cast below throws and the catch returns null.
            NSObject content = PropertyListParser.parse(data);

            dict = (NSDictionary) content;

            NSObject object = dict.get("UDID");
            if (object == null) {

                return null;

            } else {

                // The value's string form is used as is, with no check that the entry is a string.
                return object.toString();
            }
        } catch (Exception e) {

            // Only a short message is logged at error level, with the exception itself at debug;
            // callers turn the null into a 400.
            logger.error("could not parse received ios mdm data to plist");
            logger.debug(e);
            return null;
        }
    }

}
