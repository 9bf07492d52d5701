/*
 * Serves three version 3 user POST endpoints under a device id path: authUser, userInformation and
 * authUserSecret. Each forwards the id, the mdm-signature header and the raw body to the matching
 * UserBean method. All three share one loop, which retries the bean call on an optimistic lock
 * exception and otherwise returns either the response carried by a client API exception or a bare
 * 500. The two client API exception types are treated the same and differ only in the debug
 * message logged.
 */
package com.dalvavio.mobilecontrol.server.clientapi.user;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationNoRollbackException;
import com.dalvavio.mobilecontrol.server.clientapi.OptimisticLockExceptionUtilties;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.user.UserBean;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.ObscureToLog;

import java.io.Serializable;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

@Named("UserV3Interface")
@RequestScoped
@Interceptors({ DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class })
@Path("/")
public class UserV3Interface implements Serializable {

    private static final long serialVersionUID = -6374524784866470336L;

    // Debug messages shared by all three endpoints, one for each client API exception type the
    // bean may throw.
    private static final String RECEIVED_CLIENT_API_OPERATION_EXEPTION_FROM_USER_BEAN =
            "received client api operation exeption from user bean";

    private static final String RECEIVED_CLIENT_API_OPERATION_NO_ROLLBACK_EXEPTION_FROM_USER_BEAN =
            "received client api operation no rollback exeption from user bean";

    @Inject
    private Logger logger;

    @Inject
    private UserBean userBean;

    @POST
    @Path("{deviceId: [0-9]*}/authUser")
    @Produces("application/vnd.dalvavio-v3+json")
    public Response authenticateUser(@PathParam("deviceId") Long deviceId,
                                     @HeaderParam("mdm-signature") String signature, @ObscureToLog byte[] data) {
        Response response = null;

        // The request is retried when it fails with an optimistic lock exception,
        // up to MAX_OPTIMISTIC_LOCK_RETRIES times.

        boolean requestFinal = false;
        int attempts = 0;

        // With a retry limit of 2, lock failures are retried when attempts is 1 and 2. A third
        // lock failure has attempts at 3 and ends as a 500, so the bean runs at most three times.
        while (!requestFinal) {
            attempts++;

            try {
                response = userBean.authenticateUser(deviceId, signature, data);
                requestFinal = true;
            } catch (ClientApiOperationException e) {
                logger.debug(RECEIVED_CLIENT_API_OPERATION_EXEPTION_FROM_USER_BEAN, e);
                response = e.getResponse();
                requestFinal = true;
            } catch (ClientApiOperationNoRollbackException e) {
                logger.debug(RECEIVED_CLIENT_API_OPERATION_NO_ROLLBACK_EXEPTION_FROM_USER_BEAN, e);
                response = e.getResponse();
                requestFinal = true;
            } catch (Exception e) {
                // A retry reruns the whole bean call straight away. Any other exception, or a lock
                // failure past the limit, is logged with the device id and answered with a bare
                // 500.
                if (OptimisticLockExceptionUtilties.isOptimisticLockException(e)
                        && attempts <= OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES.intValue()) {
                    // try again
                    continue;
                }

                logger.error("could not handle authenticateUser request for device with id " + deviceId, e);

                response = Response.serverError().build();

                requestFinal = true;
            }
        }
        // Every path that ends the loop assigns response first, so the initial null comes back
        // only if the bean itself returned null.
        return response;
    }

    // Same retry and error mapping as authenticateUser, differing only in the UserBean method
    // called and the error log text.
    @POST
    @Path("{deviceId: [0-9]*}/userInformation")
    @Produces("application/vnd.dalvavio-v3+json")
    public Response getUserInformation(@PathParam("deviceId") Long deviceId,
                                       @HeaderParam("mdm-signature") String signature, byte[] data) {
        Response response = null;

        // The request is retried when it fails with an optimistic lock exception,
        // up to MAX_OPTIMISTIC_LOCK_RETRIES times.

        boolean requestFinal = false;
        int attempts = 0;

        while (!requestFinal) {
            attempts++;

            try {
                response = userBean.getUserInformation(deviceId, signature, data);
                requestFinal = true;
            } catch (ClientApiOperationException e) {
                logger.debug(RECEIVED_CLIENT_API_OPERATION_EXEPTION_FROM_USER_BEAN, e);
                response = e.getResponse();
                requestFinal = true;
            } catch (ClientApiOperationNoRollbackException e) {
                logger.debug(RECEIVED_CLIENT_API_OPERATION_NO_ROLLBACK_EXEPTION_FROM_USER_BEAN, e);
                response = e.getResponse();
                requestFinal = true;
            } catch (Exception e) {
                if (OptimisticLockExceptionUtilties.isOptimisticLockException(e)
                        && attempts <= OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES.intValue()) {
                    // try again
                    continue;
                }

                logger.error("could not handle getUserInformation request for device with id " + deviceId, e);

                response = Response.serverError().build();

                requestFinal = true;
            }
        }
        return response;
    }

    // Same loop again, calling getAuthUserSecret. Unlike authUser, its body carries no
    // ObscureToLog marking.
    @POST
    @Path("{deviceId: [0-9]*}/authUserSecret")
    @Produces("application/vnd.dalvavio-v3+json")
    public Response getAuthUserSecret(@PathParam("deviceId") Long deviceId,
                                      @HeaderParam("mdm-signature") String signature, byte[] data) {
        Response response = null;

        // The request is retried when it fails with an optimistic lock exception,
        // up to MAX_OPTIMISTIC_LOCK_RETRIES times.

        boolean requestFinal = false;
        int attempts = 0;

        while (!requestFinal) {
            attempts++;

            try {
                response = userBean.getAuthUserSecret(deviceId, signature, data);
                requestFinal = true;
            } catch (ClientApiOperationException e) {
                logger.debug(RECEIVED_CLIENT_API_OPERATION_EXEPTION_FROM_USER_BEAN, e);
                response = e.getResponse();
                requestFinal = true;
            } catch (ClientApiOperationNoRollbackException e) {
                logger.debug(RECEIVED_CLIENT_API_OPERATION_NO_ROLLBACK_EXEPTION_FROM_USER_BEAN, e);
                response = e.getResponse();
                requestFinal = true;
            } catch (Exception e) {
                // A lock failure within the limit skips the rest of this handler, so nothing is
                // logged for retried attempts; only the final failure is logged.
                if (OptimisticLockExceptionUtilties.isOptimisticLockException(e)
                        && attempts <= OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES.intValue()) {
                    // try again
                    continue;
                }

                logger.error("could not handle getAuthUserSecret request for device with id " + deviceId, e);

                response = Response.serverError().build();

                requestFinal = true;
            }
        }
        return response;
    }

}
