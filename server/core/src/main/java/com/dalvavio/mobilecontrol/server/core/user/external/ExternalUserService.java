/*
 * Exposes external-user lookups and saves for the current session, adding the session's customer
 * id or name and user name to each gateway or list call. Being @Dependent, it lives and is
 * destroyed with the bean it is injected into, and at that point the gateway is cleaned up.
 */
package com.dalvavio.mobilecontrol.server.core.user.external;

import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupResult;

import java.io.Serializable;
import java.util.List;

import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

@Dependent
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class ExternalUserService implements Serializable {

    private static final long serialVersionUID = -4023769089097054889L;

    @Inject
    private SessionInformation sessionInformation;

    @EJB
    private ExternalUserList externalUserList;

    @EJB
    private ExternalUserGateway externalUserGateway;

    public List<ExternalUser> list() {
        return externalUserList.list(sessionInformation.getCustomerId());
    }

    public ExternalUser find(final Long userId) {
        return externalUserGateway.find(userId, sessionInformation.getCustomerId());
    }

    public ExternalUser find(final String guid) {
        return externalUserGateway.findByGuid(guid, sessionInformation.getCustomerId());
    }

    // Looks up the current user by session user name and customer name rather than by id.
    public ExternalUser findCurrent() {
        return externalUserGateway.findByName(sessionInformation.getUserName(), sessionInformation.getCustomerName());
    }

    // Unlike the other methods, this one takes the customer id as an argument. The passed user
    // only supplies its id, and the stored copy found for that customer is what gets updated.
    public void updateExternalUserFromLdap(ExternalUser externalUser, LdapLookupResult result, long customerId) {
        final long id = externalUser.getUserId();

        externalUserGateway.updateExternalUserFromLdap(externalUserGateway.find(id, customerId), result);
    }

    public void save(ExternalUser externalUser) {
        externalUserGateway.save(externalUser, sessionInformation.getUserName());
    }

    /**
     * Cleans up the external user gateway.
     */
    @PreDestroy
    public void destroy() {
        externalUserGateway.destroy();
    }

    public void saveAndDeleteOld(ExternalUser toBeSaved, ExternalUser toBeDeleted) {
        // The gateway receives the entry to delete before the entry to save, the reverse of this
        // method's parameter order.
        externalUserGateway.saveAndDeleteOld(toBeDeleted, toBeSaved, sessionInformation.getUserName());

    }
}
