/*
 * Gives access to cloud users by forwarding each call to the cloud user DAO. Reads pass the
 * session's current customer id, and writes pass the logged-in user name. Both values are read
 * from the injected session information at call time, not cached.
 */
package com.dalvavio.mobilecontrol.server.session.service.user.cloud;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.user.cloud.CloudUser;
import com.dalvavio.mobilecontrol.server.commons.user.cloud.CloudUserDAO;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import java.io.Serializable;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * Cloud users of the session's current customer.
 */
@Dependent
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class CloudUserService implements Serializable {

    // Fixed version, so serialized instances of this Serializable bean keep one identifier.
    private static final long serialVersionUID = 1L;

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private CloudUserDAO cloudUserDAO;

    // The customer id is read at each call, so a change of current customer in the session changes
    // the result.
    public List<CloudUser> list() throws PersistenceOperationException {
        return cloudUserDAO.list(sessionInformation.getCurrentCustomerId());
    }

    // The id is checked against the current customer by the DAO. The varargs are passed on
    // unchanged, so an empty call fetches no extra collections.
    public CloudUser get(Long userId, Object... collectionsToFetch) {
        return cloudUserDAO.getByIdWithOwnerCheck(userId, sessionInformation.getCurrentCustomerId(), collectionsToFetch);
    }

    // Unlike the reads, no customer id is passed. The logged-in user name goes along with the
    // entity, and whether it is persisted or merged is left to the DAO.
    public CloudUser save(CloudUser user) {
        return cloudUserDAO.persistOrMerge(user, sessionInformation.getLoggedInUserName());
    }

    // Like save, this passes only the logged-in user name alongside the entity.
    public void delete(CloudUser user) {
        cloudUserDAO.delete(user, sessionInformation.getLoggedInUserName());
    }
}
