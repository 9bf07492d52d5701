/*
 * Receives SyncML device-management messages, as XML or WBXML, POSTed for a numeric device id, and
 * passes the raw body to a session-held EJB. Requests that fail on optimistic-lock conflicts are
 * retried, client-facing operation errors are forwarded as their own responses, and any other
 * failure becomes a server error. When the session ends, the bean is destroyed with it.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.OptimisticLockExceptionUtilties;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugRequestAndResponseInterceptor;

import java.io.Serializable;

import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

@SessionScoped
@Path("/winphone-mdm")
@Named("WinPhoneMdmInterface")
@Interceptors({
        DebugMethodCallInterceptor.class,
        DebugRequestAndResponseInterceptor.class
})
public class WinPhoneMdmInterface implements Serializable {

    private static final long serialVersionUID = 8634346133435442335L;

    /**
     * {@link Logger} for this class.
     */
    @Inject
    private Logger logger;

    // One bean per HTTP session; preDestroy releases it.
    @EJB
    private WinPhoneMdmBean mdmBean;

    @POST
    @Path("{deviceId: [0-9]*}")
    @Consumes({"application/vnd.syncml.dm+xml", "application/vnd.syncml.dm+wbxml"})
    @Produces({"application/vnd.syncml.dm+xml", "application/vnd.syncml.dm+wbxml"})
    public Response handleMessage(@PathParam("deviceId") Long deviceId, byte[] data, @Context HttpServletRequest request) {

        logger.debug("handleMessage() called for deviceId \"" + deviceId + "\"");

        Response response = null;
        int attempts = 0;
        boolean requestFinal = false;
        // The loop ends only once a response is fixed, whether by success, a forwarded error or a
        // final failure.
        while (!requestFinal) {
            attempts++;
            try {
                // The request's content type, one of the two consumed SyncML types, is handed on
                // with the raw body.
                response = mdmBean.handleMdmRequest(deviceId, data, request.getContentType());
                requestFinal = true;
            } catch (ClientApiOperationException e) {
                //just forward it to client
                logger.info("could not handle windows phone mdm request for device with id " + deviceId + ". Reason: "
                        + e.getMessage());
                // The exception carries a ready-made response, which is returned unchanged.
                response = e.getResponse();
                requestFinal = true;
            } catch (Exception e1) {
                // Attempts are counted before each call, so with a limit of 3 the fourth
                // conflicting failure is final: at most limit plus one calls. The empty retry
                // branch leaves requestFinal false.
                if (OptimisticLockExceptionUtilties.isOptimisticLockException(e1) && attempts <= OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES) {
                    // retry
                } else {
                    logger.error("could not handle windows phone request for device with id " + deviceId, e1);
                    response = Response.serverError().build();
                    requestFinal = true;
                }
            }
        }

        return response;
    }

    @PreDestroy
    private void preDestroy() {
        // Ties the bean's cleanup to the end of the session scope.
        mdmBean.destroy();
    }
}
