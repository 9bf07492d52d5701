/*
 * Connects the current session to Android for Work user operations by passing calls to the
 * injected connection manager. Each method reads the customer id from the session information at
 * call time and sends it to the manager with the caller's arguments. Any IOException from the
 * manager becomes an AFWOperationFailedException, with the original exception kept as its cause.
 * Debug logging and the two interceptors wrap every call.
 */
package com.dalvavio.mobilecontrol.server.session.service.afw;

import com.google.api.services.admin.directory.model.User;
import com.dalvavio.mobilecontrol.server.commons.afw.AFWOperationFailedException;
import com.dalvavio.mobilecontrol.server.commons.afw.AndroidForWorkConnectionManager;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import java.io.IOException;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * 
 *   Service for Android for Work (AFW)
 *
 */
@RequestScoped
@Interceptors({ DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class })
public class AndroidForWorkService {

    private static final Logger LOGGER = Logger.getLogger(AndroidForWorkService.class);

    @Inject
    protected AndroidForWorkConnectionManager afwManager;

    @Inject
    protected SessionInformation sessionInfo;

    /**
     * 
     * 
     * Creates a new AFW user.
     * 
     * @param firstName
     * @param lastName
     * @param email
     * @param password
     * @param userName
     * @param userEmailAddress
     * 
     * @return newly created {@link com.google.api.services.admin.directory.model.User user} 
     * @throws AFWOperationFailedException
     */
    public User createAfwUser(String firstName, String lastName, String email, byte[] password, String userName, String userEmailAddress)
            throws AFWOperationFailedException {
        LOGGER.debug("createAfwUser()");
        try {
            // The customer id is read on every call rather than cached, so the user is created for
            // whichever customer the session has selected when the call is made.
            return afwManager.createAfwUser(sessionInfo.getCurrentCustomerId(), firstName, lastName, email, password, userName, userEmailAddress);
        } catch (IOException e) {
            // Only IOException is translated here; any other exception from the manager passes to
            // the caller unchanged.
            throw new AFWOperationFailedException("could not create AFW user", e);
        }
    }

    /**
     * queries AFW user by email
     * 
     * @param email
     * @return {@link User}
     * @throws AFWOperationFailedException
     */
    public User queryAfwUserByEmail(String email) throws AFWOperationFailedException {
        LOGGER.debug("queryAfwUserByEmail()");
        try {
            return afwManager.queryAfwUserByEmail(sessionInfo.getCurrentCustomerId(), email);
        } catch (IOException e) {
            throw new AFWOperationFailedException("could not get afw user with email \"" + email + "\"", e);
        }
    }
}
