/*
 * Stateful EJB that reads and writes device groups through an extended persistence context, so
 * loaded entities stay managed across calls until destroy clears them. Reads run outside any
 * transaction because of the class-level NOT_SUPPORTED. Each write method opens its own
 * transaction with REQUIRES_NEW, and changes to managed entities are flushed when that transaction
 * commits. Lookups and compliance updates are scoped to a customer id. Save checks name uniqueness
 * through DeviceGroupList, and delete refuses groups that still hold devices or that
 * getListOfSSPCustomerReferences reports as in use.
 */
package com.dalvavio.mobilecontrol.server.devicegroup;

import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.TypedQuery;

/**
 * Main Business Logic for {@link DeviceGroup}
 *
 * @see DeviceGroup
 */
@Stateful
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({
        DebugMethodCallInterceptor.class,
        GatewayExceptionInterceptor.class
})
public class DeviceGroupGateway implements Serializable {

    private static final long serialVersionUID = 4287952337970103814L;

    // The extended context keeps entities managed between method calls of this stateful bean,
    // which is what lets the write methods change fields without calling merge.
    @PersistenceContext(type = PersistenceContextType.EXTENDED)
    private EntityManager em;

    @Inject
    private DeviceGroupList deviceGroupList;

    /**
     * Find {@link DeviceGroup} by id, restricted to the given customerId
     *
     * @param id the device group id
     * @param customerId the id of the customer owning the device group
     * @return found device group
     */
    public DeviceGroup find(Long id, Long customerId) {
        // The named query receives the id as param1 and the customer id as param2. getSingleResult
        // throws NoResultException when no group matches both values, so an id owned by another
        // customer yields an exception, not a group.
        TypedQuery<DeviceGroup> tq = em.createNamedQuery("DeviceGroup.get", DeviceGroup.class);
        tq.setParameter("param1", id);
        tq.setParameter("param2", customerId);

        return tq.getSingleResult();
    }

    public DeviceGroup getDeviceGroupByName(Long customerId, String name) {
        // The parameter order differs from find: param1 is the name and param2 is the customer id.
        TypedQuery<DeviceGroup> tq = em.createNamedQuery("DeviceGroup.selectByName", DeviceGroup.class);
        tq.setParameter("param1", name);
        tq.setParameter("param2", customerId);

        return tq.getSingleResult();
    }

    /**
     * List the customer's device groups holding a managed device with an installed profile of the given identifier.
     */
    public List<DeviceGroup> getDeviceGroupsByInstalledProfileIdentifier(Long customerId, String identifier) {
        // distinct is needed because a group whose devices carry the same profile several times
        // would otherwise appear once per matching profile row.
        TypedQuery<DeviceGroup> tq = em.createQuery("select distinct g from InstalledProfile p join p.device d join d.deviceGroup g"
                + " where p.identifier=:identifier and d.managedState=:managedState and g.customer.customerId=:customerId"
                + " order by g.name asc", DeviceGroup.class);
        tq.setParameter("identifier", identifier);
        // Devices in any state other than managed are ignored, so a group holding the profile only
        // on such devices is not listed.
        tq.setParameter("managedState", ManagedState.managed);
        tq.setParameter("customerId", customerId);
        return tq.getResultList();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void save(DeviceGroup p_deviceGroup, String p_user) {
        // The matches are loaded once, before the branch, and both the insert and the update case
        // check them.
        List<DeviceGroup> checkResult = deviceGroupList.loadDeviceGroupByNameAndCustomer(p_deviceGroup);

        // A null id marks a new group, so any existing group with that name is a conflict.
        if (p_deviceGroup.getDeviceGroupId() == null) {
            if (checkResult != null && !checkResult.isEmpty()) {
                throw new NonUniqueException("a device group with name " + "\"" + p_deviceGroup.getName() + "\" already exists for this customer");
            }
            p_deviceGroup.setInsertedBy(p_user);
            // The insert is written when this method's REQUIRES_NEW transaction commits.
            em.persist(p_deviceGroup);
        } else {
            // For an existing group, a match with its own id is allowed, so saving it unchanged
            // does not fail. For example, renaming group 7 to "Sales" while group 9 is already
            // named "Sales" throws.
            for (DeviceGroup c : checkResult) {
                if (!c.getDeviceGroupId().equals(p_deviceGroup.getDeviceGroupId())) {
                    throw new NonUniqueException("a device group with name " + "\"" + p_deviceGroup.getName() + "\" already exists");
                }
            }
            // Only the audit field is set here; the group's state reaches the database on commit
            // because the group is expected to be managed by the extended context.
            p_deviceGroup.setUpdatedBy(p_user);
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void delete(DeviceGroup p_deviceGroup, String p_user) throws OperationFailedException {
        // refresh reloads the group from the database so the device check below sees current
        // membership; JPA refresh throws IllegalArgumentException if the group is not managed by
        // this context.
        em.refresh(p_deviceGroup);

        if (p_deviceGroup.getDevices().isEmpty()) {
            // The SSP reference check runs only after the group is known to be empty, and before
            // anything is removed.
            final List<Customer> sspReferences = getListOfSSPCustomerReferences(p_deviceGroup);
            if (!sspReferences.isEmpty()) {
                throw new PersistenceOperationException("could not delete " + p_deviceGroup + " because " + sspReferences.size() + " customers are using it as ssp device group");
            }
            p_deviceGroup.setUpdatedBy(p_user);
            em.remove(p_deviceGroup);
        } else {
            // OperationFailedException is checked and declared, unlike the
            // PersistenceOperationException used for SSP references.
            throw new OperationFailedException("could not delete devicegroup \"" + p_deviceGroup + "\", group has devices");
        }
    }

    @Remove
    public void destroy() {
        // The container calls this @Remove method last; clearing detaches every entity the
        // extended context still holds.
        em.clear();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void changeEmployeeComplianceCriteraSet(List<Long> deviceGroupIds, Long complianceCriteriaSetId, Long customerId) {
        ComplianceCriteriaSet tmpComplianceCriteriaSet = null;
        // getReference may return an unloaded proxy. The getCustomer call below loads it, and an
        // unknown id raises EntityNotFoundException at that point.
        tmpComplianceCriteriaSet = em.getReference(ComplianceCriteriaSet.class, complianceCriteriaSetId);
        // Ownership of the criteria set is checked before any group is touched.
        if (!tmpComplianceCriteriaSet.getCustomer().getCustomerId().equals(customerId)) {
            throw new SecurityException("cannot load complianceCriteriaSet for foreign customer id");
        }
        for (Long deviceGroupId : deviceGroupIds) {
            DeviceGroup tmpDeviceGroup = null;
            // Unknown ids are skipped rather than failing the call. For example, ids [3, 99] with
            // no group 99 update only group 3.
            try {
                tmpDeviceGroup = em.find(DeviceGroup.class, deviceGroupId);
            } catch (EntityNotFoundException e) {
                continue;
            }
            if (tmpDeviceGroup == null) {
                continue;
            }
            // A group of another customer aborts the whole call at that point in the loop.
            if (!tmpDeviceGroup.getCustomer().getCustomerId().equals(customerId)) {
                throw new SecurityException("cannot change devicegroup for foreign customer id");
            }
            // The group is managed, so the new criteria set is written when the transaction
            // commits.
            tmpDeviceGroup.setEmployeeComplianceCriteriaSet(tmpComplianceCriteriaSet);
        }
    }

    // Works like changeEmployeeComplianceCriteraSet, with the same ownership checks and skipping
    // of missing ids, but sets the corporate criteria set.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void changeCorporateComplianceCriteraSet(List<Long> deviceGroupIds, Long complianceCriteriaSetId, Long customerId) {
        ComplianceCriteriaSet tmpComplianceCriteriaSet = null;
        tmpComplianceCriteriaSet = em.getReference(ComplianceCriteriaSet.class, complianceCriteriaSetId);
        if (!tmpComplianceCriteriaSet.getCustomer().getCustomerId().equals(customerId)) {
            throw new SecurityException("cannot load complianceCriteriaSet for foreing customer id");
        }
        for (Long deviceGroupId : deviceGroupIds) {
            DeviceGroup tmpDeviceGroup = null;
            try {
                tmpDeviceGroup = em.find(DeviceGroup.class, deviceGroupId);
            } catch (EntityNotFoundException e) {
                continue;
            }
            if (tmpDeviceGroup == null) {
                continue;
            }
            if (!tmpDeviceGroup.getCustomer().getCustomerId().equals(customerId)) {
                throw new SecurityException("cannot change devicegroup for foreing customer id");
            }
            tmpDeviceGroup.setCorporateComplianceCriteriaSet(tmpComplianceCriteriaSet);
        }
    }

    // An unsaved group has no id, so nothing can reference it yet and no query is run.
    public List<Customer> getListOfSSPCustomerReferences(final DeviceGroup dg) {
        if (dg.getDeviceGroupId() == null) {
            return Collections.emptyList();
        }
        // check and collect all taskbundle props referencing the deviceGroup
        // TaskBundle#selectAllCustomersUsingPropKeyLike
        TypedQuery<Customer> tqCustomer = em.createNamedQuery("TaskBundle.selectAllCustomersUsingPropKeyLike", Customer.class);
        // The % wildcard matches any segment between "ssp." and ".devicegroupid", and the group id
        // is compared as its decimal string, for example "42".
        tqCustomer.setParameter("param1", "ssp.%.devicegroupid");
        tqCustomer.setParameter("param2", String.valueOf(dg.getDeviceGroupId()));

        return tqCustomer.getResultList();
    }

    // Same pattern as the SSP lookup, but the query takes the id as a Long under a named
    // parameter.
    public List<Customer> getListOfDepCustomerReferences(final DeviceGroup dg) {
        if (dg.getDeviceGroupId() == null) {
            return Collections.emptyList();
        }
        // check and collect all customers with dep profiles referencing the deviceGroup
        // AppleDepProfile#selectAllByDevicegroup
        TypedQuery<Customer> tqCustomer = em.createNamedQuery("AppleDepProfile.selectAllByDevicegroup", Customer.class);
        tqCustomer.setParameter("deviceGroupId", dg.getDeviceGroupId());

        return tqCustomer.getResultList();
    }

}
