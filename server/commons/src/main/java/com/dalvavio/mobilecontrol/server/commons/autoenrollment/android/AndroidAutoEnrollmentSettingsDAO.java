package com.dalvavio.mobilecontrol.server.commons.autoenrollment.android;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundle;

import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;

/**
 * DAO for {@link AndroidAutoEnrollmentSettings}.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class })
public class AndroidAutoEnrollmentSettingsDAO extends AbstractDAO<AndroidAutoEnrollmentSettings> {

    @Override
    protected Class<AndroidAutoEnrollmentSettings> getType() {
        return AndroidAutoEnrollmentSettings.class;
    }

    /**
     * @return the settings that enroll with the task bundle, for devices with or without Android for Work
     */
    public List<AndroidAutoEnrollmentSettings> listByTaskBundleReferences(final TaskBundle taskBundle) {
        return em.createNamedQuery(AndroidAutoEnrollmentSettings.NQ_LIST_BY_TASK_BUNDLE, AndroidAutoEnrollmentSettings.class)
                .setParameter(PARAM_1, taskBundle).getResultList();
    }

    /**
     * @return the settings of the customer that enroll with the task bundle
     */
    public List<AndroidAutoEnrollmentSettings> listByCustomerAndTaskBundle(final Customer customer, final TaskBundle taskBundle) {
        return em.createNamedQuery(AndroidAutoEnrollmentSettings.NQ_LIST_BY_CUSTOMER_AND_TASK_BUNDLE,
                AndroidAutoEnrollmentSettings.class).setParameter(PARAM_1, taskBundle).setParameter(PARAM_2, customer)
                .getResultList();
    }

    /**
     * Deletes the auto enrollment settings of a customer.
     *
     * @param customerId the customer id
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteByCustomerId(final Long customerId) {
        em.createNamedQuery(AndroidAutoEnrollmentSettings.NQ_DELETE_BY_CUSTOMER_ID).setParameter(CUSTOMER_ID, customerId)
                .executeUpdate();
    }
}
