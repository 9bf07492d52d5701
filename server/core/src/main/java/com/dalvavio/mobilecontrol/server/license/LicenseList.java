package com.dalvavio.mobilecontrol.server.license;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystem;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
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
 * The licence usage: every user with devices takes one licence, every device without a user one.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
@Interceptors({DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class})
public class LicenseList implements Serializable {

    private static final long serialVersionUID = -3914125960227440632L;

    // Marker of an automatic trial licence in the stored licence comment.
    private static final String SMC_TRIAL_CUSTOMER = "CU=AUTOMATIC TRIAL";

    @PersistenceContext
    private EntityManager em;

    /**
     * @return true if the stored licence is a trial, or if there is no licence comment at all
     */
    public boolean isTrial() {
        final TypedQuery<MdmSystem> tq = em.createNamedQuery(MdmSystem.NQ_GET_BY_NAME, MdmSystem.class);
        tq.setParameter("param1", MdmSystemConfiguration.CORE_LICENSE_LICCOMMENT);
        final List<MdmSystem> comments = tq.getResultList();
        if (comments.isEmpty() || comments.get(0).getValue() == null) {
            return true;
        }
        return comments.get(0).getValue().contains(SMC_TRIAL_CUSTOMER);
    }

    /**
     * @return the licences used by the customer: its distinct users with devices plus its devices
     *         without a user
     */
    public int countUsedLicenses(final Long customerId) {
        return count("Device.count", "param1", customerId) - count("Device.countAssignedToUser", "customerId", customerId)
            + count("Device.countDistinctUsers", "customerId", customerId);
    }

    /**
     * @return the licences used by all customers together
     */
    public int countUsedLicenses() {
        return count("Device.countAll", null, null) - count("Device.countAssignedToUserAll", null, null)
            + count("Device.countDistinctUsersAll", null, null);
    }

    private int count(final String queryName, final String parameter, final Long customerId) {
        final TypedQuery<Number> tq = em.createNamedQuery(queryName, Number.class);
        if (parameter != null) {
            tq.setParameter(parameter, customerId);
        }
        return tq.getSingleResult().intValue();
    }
}
