/*
 * Runs read-only named queries on device groups for one customer. Every query binds the customer
 * id: the first two bind it as param1, and the name lookup binds it as param2. Calls run without a
 * transaction because of NOT_SUPPORTED, and the container-managed EntityManager serves each query.
 */
package com.dalvavio.mobilecontrol.server.devicegroup;

import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;

import java.io.Serializable;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

/**
 * Stateless gateway for search operations on device groups.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class})
public class DeviceGroupList implements Serializable {

    private static final long serialVersionUID = 1945067305738192646L;

    @PersistenceContext
    private EntityManager em;

    public List<DeviceGroup> list(final Long customerId) {
        final TypedQuery<DeviceGroup> tq = em.createNamedQuery(DeviceGroup.NQ_SELECT_ALL, DeviceGroup.class);
        tq.setParameter("param1", customerId);
        return tq.getResultList();
    }

    // Returns how many groups the given customer has, from a named count query.
    public int countDeviceGroups(final Long customerId) {
        final TypedQuery<Number> tq = em.createNamedQuery(DeviceGroup.NQ_COUNT, Number.class);
        tq.setParameter("param1", customerId);
        // The count arrives as a Number, typically a Long, and intValue narrows it. A count above
        // Integer.MAX_VALUE would wrap.
        return tq.getSingleResult().intValue();
    }

    // The groups of the given group's customer with its name.
    public List<DeviceGroup> loadDeviceGroupByNameAndCustomer(final DeviceGroup deviceGroup) {
        final TypedQuery<DeviceGroup> tq = em.createNamedQuery(DeviceGroup.NQ_SELECT_BY_NAME, DeviceGroup.class);
        tq.setParameter("param1", deviceGroup.getName());
        // The group must carry a customer, otherwise this throws NullPointerException. A list is
        // returned, so several matches or none are possible.
        tq.setParameter("param2", deviceGroup.getCustomer().getCustomerId());
        return tq.getResultList();
    }
}
