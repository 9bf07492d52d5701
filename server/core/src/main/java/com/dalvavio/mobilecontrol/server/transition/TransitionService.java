/*
 * Dependent-scoped service that ties transition reads and deletions to the current session,
 * passing the session's customer id to restrict lookups and its user name as the modifier stored
 * on changed entities. Reads go to the gateway or the list bean, deletions to the gateway.
 */
package com.dalvavio.mobilecontrol.server.transition;

import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.ServiceExceptionInterceptor;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * the service class to load transitions
 *
 */
@Dependent
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class TransitionService implements Serializable {
    private static final long serialVersionUID = 3939411170951499237L;
    @Inject
    private SessionInformation sessionInformation;
    @EJB
    private TransitionGateway transitionGateway;
    @EJB
    private TransitionList transitionList;

    public TransitionService() {
    }

    public Transition get(Long id) {
        // Throws from the gateway's single-result query when no transition matches this id
        // together with the session's customer id.
        return this.transitionGateway.find(id, this.sessionInformation.getCustomerId());
    }

    public void delete(Transition transition) {
        this.transitionGateway.delete(transition, this.sessionInformation.getUserName());
    }

    public void deleteTransitions(List<Long> transitionIds) {
        // Each id is looked up first with the session's customer id and the result discarded; a
        // lookup that finds nothing throws, so no deletion starts unless every id matched.
        Long customerId = this.sessionInformation.getCustomerId();
        for (Long transitionId : transitionIds) {
            this.transitionGateway.find(transitionId, customerId);
        }
        this.transitionGateway.deleteTransitions(transitionIds, this.sessionInformation.getUserName());
    }

    public List<Transition> list() {
        return this.transitionList.list(this.sessionInformation.getCustomerId());
    }

    public List<Transition> list(Date date) {
        return this.transitionList.list(date, this.sessionInformation.getCustomerId());
    }

    public List<Transition> list(Long deviceId) {
        return this.transitionList.list(deviceId, this.sessionInformation.getCustomerId());
    }

    @PreDestroy
    public void destroy() {
        // Removes the stateful gateway bean when this service is destroyed, which also clears its
        // cached entities.
        this.transitionGateway.destroy();
    }
}
