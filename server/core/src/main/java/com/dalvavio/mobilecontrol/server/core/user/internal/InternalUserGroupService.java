/*
 * Thin CDI service that adds the current session's customer id or user name to each group call and
 * forwards it to InternalUserGroupGateway or InternalUserGroupList. Callers therefore pass only
 * the group or its id.
 */
package com.dalvavio.mobilecontrol.server.core.user.internal;

import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.ServiceExceptionInterceptor;

import java.io.Serializable;
import java.util.List;

import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

@Dependent
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class InternalUserGroupService implements Serializable {

    private static final long serialVersionUID = -8409368589467483821L;

    @Inject
    private SessionInformation sessionInformation;

    // A stateful bean injected with @EJB gives each service instance its own gateway, and so its
    // own extended persistence context.
    @EJB
    private InternalUserGroupGateway sspGroupGateway;

    @EJB
    private InternalUserGroupList sspGroupList;

    public InternalUserGroupService() {
        // Empty
    }

    public List<InternalUserGroup> list() {
        return sspGroupList.list(sessionInformation.getCustomerId());
    }

    public void delete(final InternalUserGroup sspGroup) {
        sspGroupGateway.delete(sspGroup, sessionInformation.getUserName());
    }

    public void save(final InternalUserGroup sspGroup) {
        sspGroupGateway.save(sspGroup, sessionInformation.getUserName());
    }

    // The new group is only built in memory and tied to the session's current customer; nothing is
    // stored until save is called.
    public InternalUserGroup create() {
        InternalUserGroup group = new InternalUserGroup();
        group.setCustomer(sessionInformation.getCurrentCustomer());
        return group;
    }

    public InternalUserGroup get(final Long id) {
        return sspGroupGateway.find(id, sessionInformation.getCustomerId());
    }

    // Returns the stored group with the same name if one exists, otherwise the given group after
    // it has been persisted.
    public InternalUserGroup getOrCreateSSPGroupByName(final InternalUserGroup sspGroup) {
        return sspGroupGateway.getOrCreateSSPGroupByName(sspGroup, sessionInformation.getUserName());
    }

    // The gateway's destroy is a @Remove method, so the stateful gateway ends together with this
    // dependent bean.
    @PreDestroy
    public void destroy() {
        sspGroupGateway.destroy();
    }

}
