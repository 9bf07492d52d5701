/*
 * Stateless EJB that stores and deletes ThirdPartyEnrollmentConfiguration entities and runs their
 * named queries. By default methods run with no transaction, suspending any caller's transaction,
 * while each writing method asks for one with REQUIRED. The generic delete is blocked in favour of
 * deleteThirdPartyEnrollmentConfiguration. Customer-wide cleanup is split into two bulk deletes:
 * first packages, then configurations.
 */
package com.dalvavio.mobilecontrol.server.commons.thirdpartyenrollment;

import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ModifierParamater;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;

import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

/**
 * DAO for storing ThirdPartyEnrollmentConfiguration objects.
 *
 */

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors( { DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class })
public class ThirdPartyEnrollmentConfigurationDAO extends AbstractDAO<ThirdPartyEnrollmentConfiguration> {

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO#getType()
	 */
	@Override
	protected Class<ThirdPartyEnrollmentConfiguration> getType() {
		return ThirdPartyEnrollmentConfiguration.class;
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public ThirdPartyEnrollmentConfiguration persistOrMerge(final ThirdPartyEnrollmentConfiguration entity, final String modifier)
	        throws PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException {

		ThirdPartyEnrollmentConfiguration tpecOut;

		// A null id means the entity was never inserted, so it gets insert info and is persisted,
		// and the same instance is returned. Any other id takes the update path; there the caller
		// should keep the returned object rather than the argument.
		if (entity.getId() == null) {
			setInsertInfo(entity, modifier);
			em.persist(entity);
			tpecOut = entity;
		} else {
			tpecOut = mergeWithUpdateInfoAndExceptionHandling(entity, modifier);
		}
		return tpecOut;
	}

	/**
	 * Deletes a ThirdPartyEnrollmentConfiguration.
	 *
	 * @param thirdPartyEnrollmentConfiguration
	 *            the {@link ThirdPartyEnrollmentConfiguration}
	 * @param modifier
	 *            the modifier
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public void deleteThirdPartyEnrollmentConfiguration(final ThirdPartyEnrollmentConfiguration thirdPartyEnrollmentConfiguration,
	                                                    @ModifierParamater final String modifier) {
		// Only the argument's id is used. The stored entity is fetched again, the modifier's
		// update info is applied through setUpdateInfoAndMerge, and that result is what em.remove
		// receives, so changes made on the passed object are ignored. Removal cascades to the
		// packages through the CascadeType.ALL mapping.
		ThirdPartyEnrollmentConfiguration tpecFromDatabase = getById(thirdPartyEnrollmentConfiguration.getId());
		em.remove(setUpdateInfoAndMerge(tpecFromDatabase, modifier));
	}

	/**
	 * Unsupported! Use {@link #deleteThirdPartyEnrollmentConfiguration(ThirdPartyEnrollmentConfiguration, String)} instead.
	 *
	 * @throws UnsupportedOperationException
	 */
	@Override
	public void delete(final HasId entityWithId, @ModifierParamater final String modifier) {
		// Always throws, so generic code that calls delete on this DAO fails for these entities.
		throw new UnsupportedOperationException(
		        "delete method for ThirdPartyEnrollmentConfiguration entities is unsupported, use deleteThirdPartyEnrollmentConfiguration instead");
	}

	/**
	 * List all thirdPartyEnrollmentConfigurations for a customer defined by the customer ID.
	 *
	 * @param customerId
	 *            customer id
	 * @return list or empty list with all configurations. never null.
	 */
	public List<ThirdPartyEnrollmentConfiguration> list(final Long customerId) {
		TypedQuery<ThirdPartyEnrollmentConfiguration> tq = em.createNamedQuery(ThirdPartyEnrollmentConfiguration.NQ_LIST_ALL_FOR_CUSTOMER,
		        ThirdPartyEnrollmentConfiguration.class);
		// getResultList gives an empty list, not null, when the customer has no configurations.
		tq.setParameter("customerId", customerId);
		return tq.getResultList();
	}

	/**
	 * Deletes ThirdPartyEnrollmentPackage for a customer
	 *
	 * @param customerId
	 *            the customer id
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public void deleteThirdPartyEnrollmentPackagesByCustomerId(final Long customerId) {
		// Bulk-deletes the packages of every configuration the customer owns. Package instances
		// already loaded stay in memory, because bulk deletes bypass the persistence context. Run
		// it before deleteByCustomerId, since each package row holds a non-null reference to its
		// configuration.
		Query query = em.createNamedQuery(ThirdPartyEnrollmentPackage.NQ_DELETE_BY_CUSTOMER_ID);
		query.setParameter("customerId", customerId);
		query.executeUpdate();
	}

	/**
	 * Deletes ThirdPartyEnrollmentConfigurations for a customer
	 *
	 * @param customerId
	 *            the customer id
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public void deleteByCustomerId(final Long customerId) {
		Query query =
		        em.createNamedQuery(ThirdPartyEnrollmentConfiguration.NQ_DELETE_BY_CUSTOMER_ID);
		query.setParameter("customerId", customerId);
		query.executeUpdate();
	}
}
