/*
 * Reads Transition rows through the named queries declared on Transition and never writes. Each
 * method creates a typed query, binds the numbered parameter names to the places that query text
 * expects and returns the list or count. The class suspends any caller's transaction, so under JPA
 * rules the returned entities are detached once the call ends, and their lazy histories and
 * properties may not load afterwards.
 */
package com.dalvavio.mobilecontrol.server.transition;

import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

/**
 * Lists transitions by customer, device, age, state and executing node.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class })
public class TransitionList implements Serializable {

    private static final long serialVersionUID = 1L;

    // Final states: transitions in any other state are listed whatever their age.
    private static final List<Integer> FINAL_STATES = Arrays.asList(TransitionState.STATE_RESULT_SUCCESSFUL,
            TransitionState.STATE_COMPLETELY_FAILED);

    @PersistenceContext
    private EntityManager em;

    public List<Transition> list(Long customerId) {
        TypedQuery<Transition> tq = em.createNamedQuery(Transition.NQ_FIND_ALL_FOR_CUSTOMER, Transition.class);
        tq.setParameter("param1", customerId);
        return tq.getResultList();
    }

    /**
     * The customer's transitions scheduled since maxAge, and those of any age not yet in a final state.
     */
    public List<Transition> list(Date maxAge, Long customerId) {
        TypedQuery<Transition> tq = em.createNamedQuery(
                Transition.NQ_FIND_ALL_FOR_YOUNGER_THAN_GIVEN_DATE_OR_STATE_NOT_FINISHED, Transition.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", maxAge);
        // FINAL_STATES goes in the "not in" test, so a transition scheduled long before maxAge but
        // still in a non-final state is returned, while a successful one that old is not.
        tq.setParameter("param3", FINAL_STATES);
        return tq.getResultList();
    }

    // Overload resolution picks this method for two Long arguments, and the device id comes first
    // here, unlike the customer-only list above.
    public List<Transition> list(Long deviceId, Long customerId) {
        TypedQuery<Transition> tq = em.createNamedQuery(Transition.NQ_FIND_ALL_FOR_DEVICEID, Transition.class);
        tq.setParameter("param1", deviceId);
        tq.setParameter("param2", customerId);
        return tq.getResultList();
    }

    public List<Transition> list(Long deviceId, Long customerId, List<Integer> states) {
        TypedQuery<Transition> tq = em.createNamedQuery(Transition.NQ_FIND_ALL_FOR_DEVICE_WITH_STATUS, Transition.class);
        tq.setParameter("param1", deviceId);
        tq.setParameter("param2", customerId);
        tq.setParameter("param3", states);
        return tq.getResultList();
    }

    public int countTransitionsByDeviceAndStatusWhichAreNotPartOfATaskbundle(Device device, List<Integer> status) {
        TypedQuery<Long> tq = em.createNamedQuery(Transition.NQ_COUNT_BY_DEVICE_AND_STATUS_WHICH_ARE_NOT_PART_OF_TASKBUNDLE, Long.class);
        // A null device throws NullPointerException here, before the query runs.
        tq.setParameter("param1", device.getDeviceId());
        tq.setParameter("param2", status);
        // The count arrives as Long and is narrowed with intValue, so a count above 2147483647
        // would wrap.
        return tq.getSingleResult().intValue();
    }

    /**
     * Transitions in the given states whose executing node is none of the given nodes (or none at all).
     */
    public List<Transition> listWithoutGivenExecutors(List<String> executorNodes, List<Integer> status) {
        TypedQuery<Transition> tq = em.createNamedQuery(Transition.NQ_SELECT_ALL_WITHOUT_EXECUTOR, Transition.class);
        // The binding order is reversed from the method's arguments: the statuses are param1 and
        // the excluded nodes are param2.
        tq.setParameter("param1", status);
        tq.setParameter("param2", executorNodes);
        return tq.getResultList();
    }
}
