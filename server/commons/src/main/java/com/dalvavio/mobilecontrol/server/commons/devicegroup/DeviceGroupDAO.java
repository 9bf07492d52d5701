package com.dalvavio.mobilecontrol.server.commons.devicegroup;

import com.dalvavio.mobilecontrol.server.commons.centralexport.ObjectIdNameDTO;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;

import java.util.Collections;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityNotFoundException;
import javax.persistence.TypedQuery;

/**
 * Manages DeviceGroup entities
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors( { DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class })
public class DeviceGroupDAO extends AbstractDAO<DeviceGroup> {

	// The class default is NOT_SUPPORTED, so methods without their own attribute run outside a
	// transaction. Reads of lazy data and all writes declare REQUIRED or REQUIRES_NEW. With
	// withCustomerProperties, size() loads the customer's properties while the transaction is
	// open, so callers can read them afterwards.
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public DeviceGroup find(final Long id,
	                        final Long customerId,
	                        final boolean withCustomerProperties,
	                        final Object... collectionsToFetch) throws PersistenceOperationException,
	                                                                        ObjectNotFoundException {
		final DeviceGroup entity = getByIdWithOwnerCheck(id, customerId, collectionsToFetch);

		if (withCustomerProperties) {
			entity.getCustomer().getCustomerProperties().size();
		}
		return entity;
	}

	public DeviceGroup getDeviceGroupByName(final Long customerId,
	                                        final String name) throws PersistenceOperationException,
	                                                                  ObjectNotFoundException {

		// Parameter order is the reverse of the other queries: name first, then customer.
		final TypedQuery<DeviceGroup> tq = this.em.createNamedQuery(DeviceGroup.NQ_SELECT_BY_NAME, DeviceGroup.class);
		tq.setParameter("param1", name);
		tq.setParameter("param2", customerId);

		return getByTypedQuery(tq);

	}

	/**
	 * Persist the {@link DeviceGroup} in the Provided parameter. If the device group is not persisted jet,
	 * then a new device group is created and persisted. If the given device group is managed, so the device group is
	 * attached to an {@link EntityManager} so that an existing entry will be stored.
	 * 
	 * @param deviceGroup The device group to persist
	 * @param modifier The name of current user
	 * @return the given entity
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public DeviceGroup save(final DeviceGroup deviceGroup, final String modifier) throws PersistenceOperationException,
	                                                                                     NonUniqueException,
	                                                                                     ConcurrentModificationException,
	                                                                                     ObjectNotFoundException {
		DeviceGroup result = null;
		// The lookup runs before the branch because both the insert and the update check use its
		// result.
		final List<DeviceGroup> checkResult = loadDeviceGroupByNameAndCustomer(deviceGroup);
		// A null id means a new group, so any existing group with this name and customer is a
		// clash.
		if (deviceGroup.getDeviceGroupId() == null) {
			if (checkResult != null && !checkResult.isEmpty()) {
				throw new NonUniqueException("a device group with name \"" + deviceGroup.getName()
				                             + "\" already exists for this customer");
			} else {
				setInsertInfo(deviceGroup, modifier);
				em.persist(deviceGroup);

				result = deviceGroup;
			}
		} else {
			// fail if the name would be not unique
			for (final DeviceGroup deviceGroupToCompare : checkResult) {
				// On update the group's own row matches its name, so only a hit with a different
				// id is a clash. Saving under an unchanged name passes. The database constraint on
				// customerid and name still applies as well.
				if (!deviceGroupToCompare.getDeviceGroupId().equals(deviceGroup.getDeviceGroupId())) {
					throw new NonUniqueException("a device group with name \"" + deviceGroup.getName()
					                             + "\" already exists");
				}
			}

			// update
			result = mergeWithUpdateInfoAndExceptionHandling(deviceGroup, modifier);
		}

		return result;
	}

	/**
	 * same as {@link #save(DeviceGroup, String)} but calls flush and returns the Id of the saved DeviceGroup
	 * 
	 * @param deviceGroup The device group to persist
	 * @param modifier The name of current user
	 * @return the id of the given entity
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public Long saveAndGetId(final DeviceGroup deviceGroup, final String modifier) {
		// The flush writes pending SQL now, so the id read next is the generated one for a new
		// group.
		save(deviceGroup, modifier);
		em.flush();
		return deviceGroup.getDeviceGroupId();
	}

	/**
	 * this function is called from new transaction, so each delete stands alone. That means, each delete is committed
	 * and won't be reverted due to problems in the outer transaction
	 * 
	 * @param deviceGroup
	 * @param modifier
	 * @throws OperationFailedException
	 * @throws PersistenceOperationException
	 * @throws ConcurrentModificationException
	 * @throws ObjectNotFoundException
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void delete(final DeviceGroup deviceGroup, final String modifier) throws OperationFailedException,
	                                                                                PersistenceOperationException,
	                                                                                ConcurrentModificationException,
	                                                                                ObjectNotFoundException {
		// The group is reloaded by id so the checks see the stored state, not the caller's copy.
		// The order is: devices, then SSP references, then record the modifier, then remove.
		// REQUIRES_NEW commits this delete on its own.
		final DeviceGroup deviceGroupToBeDeleted = getById(deviceGroup.getDeviceGroupId());

		if (!deviceGroupToBeDeleted.getDevices().isEmpty()) {
			throw new OperationFailedException("could not delete devicegroup " + "\"" + deviceGroupToBeDeleted + "\""
			                                   + ", group has devices");
		}
		// Customers whose SSP property points at this group block the delete.
		List<Customer> sspReferences = getListOfSSPCustomerReferences(deviceGroupToBeDeleted);
		if (!sspReferences.isEmpty()) {
			throw new PersistenceOperationException("could not delete " + deviceGroupToBeDeleted + " because "
			                                        + sspReferences.size()
			                                        + " customers are using it as ssp device group");
		}

		setUpdateInfoAndMerge(deviceGroupToBeDeleted, modifier);
		em.remove(deviceGroupToBeDeleted);

	}

	// Runs in its own transaction. The new set must belong to customerId. Ids with no group are
	// skipped. A group of another customer throws java.lang.SecurityException, a runtime
	// exception, so the container rolls back and groups already changed earlier in the list are
	// not saved. Changes go through managed references and are written at commit without a merge.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void changeEmployeeComplianceCriteraSet(final List<Long> deviceGroupIds,
	                                               final Long complianceCriteriaSetId,
	                                               final Long customerId) throws PersistenceOperationException,
	                                                                             SecurityException {

		// check if complianceCriteraSetId is from this customer
		final ComplianceCriteriaSet tmpComplianceCriteriaSet = em.getReference(ComplianceCriteriaSet.class,
		                                                                       complianceCriteriaSetId);
		if (!tmpComplianceCriteriaSet.getCustomer().getCustomerId().equals(customerId)) {
			throw new SecurityException("cannot load complianceCriteriaSet for foreign customer id");
		}

		for (final Long deviceGroupId : deviceGroupIds) {

			DeviceGroup tmpDeviceGroup = null;

			try {
				tmpDeviceGroup = em.find(DeviceGroup.class, deviceGroupId);
			} catch (final EntityNotFoundException e) {
				// if the device group does not exist the cancel this iteration, so we
				// ignore this entry in deviceGroupIds list
				continue;
			}
			if (tmpDeviceGroup == null) {
				continue;
			}

			if (tmpDeviceGroup.getCustomer().getCustomerId().equals(customerId)) {
				tmpDeviceGroup.setEmployeeComplianceCriteriaSet(tmpComplianceCriteriaSet);
			} else {
				throw new SecurityException("cannot change devicegroup for foreign customer id");
			}
		}

	}

	// Same rules as the employee variant, applied to the corporate set.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void changeCorporateComplianceCriteraSet(final List<Long> deviceGroupIds,
	                                                final Long complianceCriteriaSetId,
	                                                final Long customerId) throws SecurityException,
	                                                                              PersistenceOperationException {

		// check if complianceCriteraSetId is from this customer
		final ComplianceCriteriaSet tmpComplianceCriteriaSet = em.getReference(ComplianceCriteriaSet.class,
		                                                                       complianceCriteriaSetId);
		if (!tmpComplianceCriteriaSet.getCustomer().getCustomerId().equals(customerId)) {
			throw new SecurityException("cannot load complianceCriteriaSet for foreing customer id");
		}

		for (final Long deviceGroupId : deviceGroupIds) {

			DeviceGroup tmpDeviceGroup = null;

			try {
				tmpDeviceGroup = em.find(DeviceGroup.class, deviceGroupId);
			} catch (final EntityNotFoundException e) {
				// if the device group does not exist the cancel this iteration, so we
				// ignore this entry in deviceGroupIds list
				continue;
			}
			if (tmpDeviceGroup == null) {
				continue;
			}

			if (tmpDeviceGroup.getCustomer().getCustomerId().equals(customerId)) {
				tmpDeviceGroup.setCorporateComplianceCriteriaSet(tmpComplianceCriteriaSet);
			} else {
				throw new SecurityException("cannot change devicegroup for foreing customer id");
			}
		}

	}

	/**
	 * Check if the given {@link DeviceGroup} is used in a TaskBundle for local SSP. To check this, we look for
	 * customer properties, which contains a string with a specific partial value,
	 * 
	 * @param dg
	 * @return List of Customers which are using this DeviceGroup
	 * @throws PersistenceOperationException
	 */
	public List<Customer> getListOfSSPCustomerReferences(DeviceGroup dg) throws PersistenceOperationException {
		// An unsaved group, with a null id, cannot be referenced, so no query runs.
		List<Customer> sspCustomerList = null;
		if (dg.getDeviceGroupId() == null) {
			return Collections.emptyList();
		}
		// check if this group is used as SSP directly, which means we have a property somewhere that has the
		// desired value
		final TypedQuery<Customer> tqCustomer = em.createNamedQuery("TaskBundle.selectAllCustomersUsingPropKeyLike",
		                                                            Customer.class);
		// % matches any middle segment of the key. The value is compared as text, e.g. group 42
		// matches a key "ssp.x.devicegroupid" with the value "42".
		tqCustomer.setParameter("param1", "ssp.%.devicegroupid");
		tqCustomer.setParameter("param2", String.valueOf(dg.getDeviceGroupId()));
		sspCustomerList = tqCustomer.getResultList();
		return sspCustomerList;
	}

	/**
	 * Check if the given {@link DeviceGroup} is used in an AppleDepProfile.
	 * 
	 * @param dg
	 * @return List of Customers which are using this DeviceGroup
	 * @throws PersistenceOperationException
	 */
	public List<Customer> getListOfDepCustomerReferences(DeviceGroup dg) throws PersistenceOperationException {
		// Same null-id short cut as the SSP check.
		if (dg.getDeviceGroupId() == null) {
			return Collections.emptyList();
		}

		final TypedQuery<Customer> tqCustomer = em.createNamedQuery("AppleDepProfile.selectAllByDevicegroup",
		                                                            Customer.class);
		tqCustomer.setParameter("deviceGroupId", dg.getDeviceGroupId());
		return tqCustomer.getResultList();
	}

	public List<DeviceGroup> list(Long customerId) throws PersistenceOperationException {
		final TypedQuery<DeviceGroup> tq = em.createNamedQuery(DeviceGroup.NQ_SELECT_ALL, DeviceGroup.class);
		tq.setParameter("param1", customerId);
		return tq.getResultList();
	}

	// COUNT yields a Number; intValue narrows it, so a count above Integer.MAX_VALUE would wrap.
	public int countDeviceGroups(long customerId) throws PersistenceOperationException {
		final TypedQuery<Number> tq = em.createNamedQuery(DeviceGroup.NQ_COUNT, Number.class);
		tq.setParameter("param1", customerId);

		return tq.getSingleResult().intValue();
	}

	// Called from save as a plain internal call, so this attribute is not applied there and the
	// query runs in save's transaction. The group's customer must be set, or the customer-id
	// lookup throws.
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public List<DeviceGroup> loadDeviceGroupByNameAndCustomer(final DeviceGroup deviceGroup) throws PersistenceOperationException {
		List<DeviceGroup> checkResult;
		final TypedQuery<DeviceGroup> tq = em.createNamedQuery(DeviceGroup.NQ_SELECT_BY_NAME, DeviceGroup.class);
		tq.setParameter("param1", deviceGroup.getName());
		tq.setParameter("param2", deviceGroup.getCustomer().getCustomerId());
		checkResult = tq.getResultList();
		return checkResult;
	}

	@Override
	protected Class<DeviceGroup> getType() {

		return DeviceGroup.class;
	}

	/**
	 * Deletes the device groups of a customer with one bulk delete.
	 *
	 * @param customerId the customer id
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public void deleteByCustomerId(final Long customerId) {
		em.createNamedQuery(DeviceGroup.NQ_DELETE_BY_CUSTOMER_ID).setParameter(CUSTOMER_ID, customerId).executeUpdate();
	}

    /**
     * Id and name of the device groups of the customer.
     */
    public List<ObjectIdNameDTO> listIdNameByCustomerId(Long customerId) {
        TypedQuery<ObjectIdNameDTO> tq = em.createQuery("select new com.dalvavio.mobilecontrol.server.commons.centralexport.ObjectIdNameDTO(dg.deviceGroupId, dg.name)"
                + " from DeviceGroup dg where dg.customer.customerId=:param1 order by dg.name", ObjectIdNameDTO.class);
        tq.setParameter("param1", customerId);
        return tq.getResultList();
    }

    /**
     * Ids of the device groups of the customer whose auto enrollment is (or is not) enabled.
     */
    public List<Long> listDeviceGroupIdsByCustomerIdAndAutoEnrollmentEnabled(Long customerId, boolean autoEnrollmentEnabled) {
        TypedQuery<Long> tq = em.createQuery("select dg.deviceGroupId from DeviceGroup dg"
                + " where dg.customer.customerId=:param1 and dg.autoEnrollmentEnabled=:param2", Long.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", autoEnrollmentEnabled);
        return tq.getResultList();
    }

    /**
     * Names of the customer's device groups that are among the given names.
     */
    public List<String> listNameByCustomerAndDeviceGroupNames(Long customerId, List<String> names) {
        if (names == null || names.isEmpty()) {
            return Collections.emptyList();
        }
        TypedQuery<String> tq = em.createQuery("select dg.name from DeviceGroup dg"
                + " where dg.customer.customerId=:param1 and dg.name in :param2", String.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", names);
        return tq.getResultList();
    }
}
