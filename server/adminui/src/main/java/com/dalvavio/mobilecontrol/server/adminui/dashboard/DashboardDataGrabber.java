/*
 * Supplies dashboard figures, with each method running one named JPA query through the injected
 * entity manager and returning either one aggregate Number or a list of entities. The methods
 * share no state other than the container-managed entity manager, so they can be called in any
 * order. The two list methods yield elements that the per-item count methods take as input: Os
 * entries for countByOs and DeviceGroup entries for countByDeviceGroup. Arguments are bound to
 * named parameters param1 to paramN, and each position must match what its named query expects.
 */
package com.dalvavio.mobilecontrol.server.adminui.dashboard;

import com.dalvavio.mobilecontrol.server.device.ComplianceViolationSeverity;
import com.dalvavio.mobilecontrol.server.device.SSPState;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class})
public class DashboardDataGrabber {
    @PersistenceContext
    private EntityManager em;

    // The result is typed as Number, so callers do not depend on the exact numeric class the
    // provider returns for a count. getSingleResult throws if the query yields no row or more than
    // one.
    public Number countDevices(final Long customerId) {
        final TypedQuery<Number> tq = em.createNamedQuery("Device.count", Number.class);
        tq.setParameter("param1", customerId);
        return tq.getSingleResult();
    }

    public Number countDevicesByManagedState(final Long customerId, final Boolean managed) {
        // managed must not be null, because unboxing a null Boolean throws NullPointerException.
        // The flag picks one of two separate named queries and is never bound as a parameter.
        if (managed) {
            final TypedQuery<Number> tq = em.createNamedQuery("Device.countOfManaged", Number.class);
            tq.setParameter("param1", customerId);
            return tq.getSingleResult();
        } else {
            final TypedQuery<Number> tq = em.createNamedQuery("Device.countOfNotManaged", Number.class);
            tq.setParameter("param1", customerId);
            return tq.getSingleResult();
        }
    }

    public Number countDevicesByCompliantState(final Long customerId, final Boolean state) {
        final TypedQuery<Number> tq = em.createNamedQuery("Device.countByCompliantState", Number.class);
        tq.setParameter("param1", customerId);
        // The flag is bound as a query parameter, unlike the managed variants, which switch
        // between queries.
        tq.setParameter("param2", state);
        return tq.getSingleResult();
    }

    public Number countDevicesByPlatform(final Long customerId, final OsPlatform platform) {
        final TypedQuery<Number> tq = em.createNamedQuery("Device.countByPlatform", Number.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", platform);
        return tq.getSingleResult();
    }

    public Number countDevicesByPlatformAndManagedState(final Long customerId, final OsPlatform platform, final Boolean managed) {
        // The same unboxing rule applies here: a null managed throws before any query runs.
        if (managed) {
            TypedQuery<Number> tq = em.createNamedQuery("Device.countByPlatformAndManaged", Number.class);
            tq.setParameter("param1", customerId);
            tq.setParameter("param2", platform);
            return tq.getSingleResult();
        } else {
            TypedQuery<Number> tq = em.createNamedQuery("Device.countByPlatformAndNotManaged", Number.class);
            tq.setParameter("param1", customerId);
            tq.setParameter("param2", platform);
            return tq.getSingleResult();
        }
    }

    public Number countDevicesByPlatformAndCompliantState(final Long customerId, final OsPlatform platform, final Boolean state) {
        final TypedQuery<Number> tq = em.createNamedQuery("Device.countByPlatformAndCompliantState", Number.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", platform);
        tq.setParameter("param3", state);
        return tq.getSingleResult();
    }

    // This lookup takes no customer id, so the list is the same for every customer.
    public List<Os> osByPlatform(final OsPlatform platform) {
        final TypedQuery<Os> tq = em.createNamedQuery("Os.selectAllForPlatform", Os.class);
        tq.setParameter("param1", platform);
        return tq.getResultList();
    }

    public Number countByOs(final Long customerId, final Os os) {
        final TypedQuery<Number> osTq = em.createNamedQuery("Device.countByOs", Number.class);
        osTq.setParameter("param1", customerId);
        // Only the Os id is bound, not the entity itself, so os must be non-null.
        osTq.setParameter("param2", os.getOsId());
        return osTq.getSingleResult();
    }

    public List<DeviceGroup> deviceGroupsOfCustomer(final Long customerId) {
        final TypedQuery<DeviceGroup> tq = em.createNamedQuery("DeviceGroup.selectAll", DeviceGroup.class);
        tq.setParameter("param1", customerId);
        return tq.getResultList();
    }

    public Number countByDeviceGroup(final DeviceGroup deviceGroup) {
        final TypedQuery<Number> groupTq = em.createNamedQuery("Device.countByGroup", Number.class);
        // Only the group id is bound, and no customer filter is applied. The group's own customer
        // scoping comes from the group having been loaded through deviceGroupsOfCustomer.
        groupTq.setParameter("param1", deviceGroup.getDeviceGroupId());
        return groupTq.getSingleResult();
    }

    // The parameter order differs from the other methods: the property name and value come first,
    // and customerId is bound third.
    public Number countDevicesByProperty(String prop, String value, Long customerId) {
        final TypedQuery<Number> tq = em.createNamedQuery("Device.countByPropertyAndCustomerId", Number.class);
        tq.setParameter("param1", prop);
        tq.setParameter("param2", value);
        tq.setParameter("param3", customerId);
        return tq.getSingleResult();
    }

    public Number countDevicesBySspState(final SSPState sspState, final Long customerId) {
        // Named query names are matched exactly, including case. The SSP state comes first here
        // and the customer id second.
        final TypedQuery<Number> sspTq = em.createNamedQuery("device.selectBySspStateAndCustomerId", Number.class);
        sspTq.setParameter("param1", sspState);
        sspTq.setParameter("param2", customerId);
        return sspTq.getSingleResult();
    }

    public Number countDevicesByComplianceViolationSeverity(final ComplianceViolationSeverity complianceViolationSeverity, final Long customerId) {
        // As with the SSP count, the severity is bound first and the customer id second.
        final TypedQuery<Number> sspTq = em.createNamedQuery("Device.countByComplianceViolationSeverity", Number.class);
        sspTq.setParameter("param1", complianceViolationSeverity);
        sspTq.setParameter("param2", customerId);
        return sspTq.getSingleResult();
    }
}
