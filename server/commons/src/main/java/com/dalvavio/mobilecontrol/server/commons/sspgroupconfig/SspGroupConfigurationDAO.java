package com.dalvavio.mobilecontrol.server.commons.sspgroupconfig;

import com.dalvavio.mobilecontrol.server.commons.centralexport.ObjectIdNameDTO;
import javax.persistence.TypedQuery;
import java.util.Collections;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;

import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;

/**
 * DAO for {@link SspGroupConfiguration}s and their groups and enrollment configurations.
 * The bulk deletes by customer bypass the cascades: delete the groups and the enrollment
 * configurations before the configurations.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class })
public class SspGroupConfigurationDAO extends AbstractDAO<SspGroupConfiguration> {

    @Override
    protected Class<SspGroupConfiguration> getType() {
        return SspGroupConfiguration.class;
    }

    /**
     * Deletes the {@link SspGroup}s of all configurations of a customer.
     *
     * @param customerId the customer id
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteSspGroupsByCustomerId(final Long customerId) {
        em.createNamedQuery(SspGroup.NQ_DELETE_BY_CUSTOMER_ID).setParameter(CUSTOMER_ID, customerId).executeUpdate();
    }

    /**
     * Deletes the {@link SspEnrollmentConfiguration}s of all configurations of a customer.
     *
     * @param customerId the customer id
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteSspEnrollmentConfigurationConfigurationsByCustomerId(final Long customerId) {
        em.createNamedQuery(SspEnrollmentConfiguration.NQ_DELETE_BY_CUSTOMER_ID).setParameter(CUSTOMER_ID, customerId)
                .executeUpdate();
    }

    /**
     * Deletes the {@link SspGroupConfiguration}s of a customer.
     *
     * @param customerId the customer id
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteByCustomerId(final Long customerId) {
        em.createNamedQuery(SspGroupConfiguration.NQ_DELETE_BY_CUSTOMER_ID).setParameter(CUSTOMER_ID, customerId)
                .executeUpdate();
    }

    /**
     * Saves a configuration built by a central import: a new one (no id) is persisted, an existing one merged, its
     * groups with it. The import builds the groups without back-reference, so they are pointed at the configuration
     * first.
     *
     * @param configuration the imported configuration
     * @param modifier the modifier
     * @return the persisted or merged configuration
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public SspGroupConfiguration saveForCentralImport(final SspGroupConfiguration configuration, final String modifier)
            throws PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException {
        if (configuration.getSspGroups() != null) {
            for (SspGroup group : configuration.getSspGroups()) {
                group.setSspGroupConfiguration(configuration);
                if (group.getId() == null) {
                    group.setInsertedBy(modifier);
                }
            }
        }
        return persistOrMerge(configuration, modifier);
    }

    /**
     * The configurations of a customer, the highest priority first.
     *
     * @param customerId the customer id
     * @return the configurations
     */
    public List<SspGroupConfiguration> list(final Long customerId) {
        return em.createQuery("SELECT c FROM SspGroupConfiguration c WHERE c.customer.customerId=:customerId"
                + " ORDER BY c.priority DESC", SspGroupConfiguration.class).setParameter(CUSTOMER_ID, customerId)
                .getResultList();
    }

    /**
     * Deletes a configuration with its groups and enrollment configurations.
     *
     * @param configuration the configuration
     * @param modifier the modifier
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteSspGroupConfiguration(final SspGroupConfiguration configuration, final String modifier)
            throws PersistenceOperationException, ConcurrentModificationException {
        em.createQuery("DELETE FROM SspEnrollmentConfiguration e WHERE e.sspGroupConfiguration.sspGroupConfigurationId=:id")
                .setParameter("id", configuration.getId()).executeUpdate();
        delete(configuration, modifier);
    }

    /**
     * Merges the configurations in one transaction.
     *
     * @param configurations the configurations
     * @param modifier the modifier
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void merge(final List<SspGroupConfiguration> configurations, final String modifier)
            throws PersistenceOperationException, ConcurrentModificationException {
        for (SspGroupConfiguration configuration : configurations) {
            persistOrMerge(configuration, modifier);
        }
    }

    /**
     * Id and name of the SSP group configurations of the customer.
     */
    public List<ObjectIdNameDTO> listIdAndNameByCustomerId(Long customerId) {
        TypedQuery<ObjectIdNameDTO> tq = em.createQuery("select new com.dalvavio.mobilecontrol.server.commons.centralexport.ObjectIdNameDTO(c.sspGroupConfigurationId, c.name)"
                + " from SspGroupConfiguration c where c.customer.customerId=:param1 order by c.priority", ObjectIdNameDTO.class);
        tq.setParameter("param1", customerId);
        return tq.getResultList();
    }
}
