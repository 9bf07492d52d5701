/*
 * Stateful EJB that stores, checks and copies task bundles: ordered lists of tasks, each pointing
 * at a managed object and a transition type. It works through an extended persistence context that
 * keeps entities managed between calls until destroy clears it. Writes go through save and
 * duplicate, each in its own new transaction. Both run the name/version/platform/customer
 * uniqueness check through loadEqualityList, stamp audit fields and the revision, and then hand
 * the bundle to ManagedObjectHandlerBean for a revision record. Updates and deletes are refused
 * while customers use the bundle as an SSP enrollment package or compliance criteria sets use it
 * as a transfer action, and the same two reference queries also serve TaskBundleService.
 */
package com.dalvavio.mobilecontrol.server.managedobject.taskbundle;

import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaAction;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectHasAssignedObjectsException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectPartOfTaskBundleException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.AbstractManagedObjectGateway;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectHandlerBean;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectProperty;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;

import java.io.IOException;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

/**
 * The class-level NOT_SUPPORTED setting makes find, validateUniqueness and the two reference
 * queries run without a transaction. Only save, duplicate, validateDeleteManagedObject and
 * loadEqualityList override it. The em and managedObjectHandlerBean fields set below are inherited
 * from the base gateway.
 */
@Stateful
@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class })
public class TaskBundleGateway extends AbstractManagedObjectGateway<TaskBundle> implements Serializable {

    private static final long serialVersionUID = 6749210013884082760L;

    @Inject
    private Logger logger;

    // With an extended context, entities loaded through this bean stay managed across its calls.
    // They are held until destroy clears them.
    @PersistenceContext(type = PersistenceContextType.EXTENDED)
    public void setEm(EntityManager em) {
        this.em = em;
    }

    @Inject
    public void setManagedObjectHandlerBean(ManagedObjectHandlerBean managedObjectHandlerBean) {
        this.managedObjectHandlerBean = managedObjectHandlerBean;
    }

    @Override
    public TaskBundle find(Long managedObjectId, Long customerId) {
        TypedQuery<TaskBundle> tq = em.createNamedQuery("TaskBundle.get", TaskBundle.class);
        tq.setParameter("param1", managedObjectId);
        tq.setParameter("param2", customerId);

        return tq.getSingleResult();
    }

    // Public entry for the base uniqueness check, which gets its matches from loadEqualityList
    // below. It runs under the class-level NOT_SUPPORTED setting, and save runs the same check
    // again inside its own transaction.
    public void validateUniqueness(TaskBundle taskBundle) {
        validateUniqueness(em, taskBundle, TaskBundle.class, "TaskBundle.select_profiles_by_name_version_platform");
    }

    @Override
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void save(TaskBundle taskBundle, String modifier) {
        validateUniqueness(em, taskBundle, TaskBundle.class, "TaskBundle.select_profiles_by_name_version_platform");

        // For an MTA owner, every customer the bundle is assigned to is also added to each task's
        // managed object, before the bundle itself is written.
        if (taskBundle.getCustomer().isMtaCustomer()) {
            // assign the managed objects of all tasks to the customers of the task bundle
            automaticallyAssignObjectToCustomers(taskBundle, modifier);
        }

        if (taskBundle.getManagedObjectId() == null) {
            logger.info("save new " + taskBundle);

            taskBundle.setInsertedBy(modifier);
            taskBundle.setRevision(0L);

            em.persist(taskBundle);

            // The persist revision is recorded only after em.persist has registered the new
            // bundle.
            managedObjectHandlerBean.createPersistRevision(taskBundle);
        } else {
            logger.info("update " + taskBundle);

            // The update rules throw before any audit field or the revision is touched, so a
            // refused update leaves the instance as it was.
            validateUpdateTaskBundle(taskBundle);

            taskBundle.setUpdatedBy(modifier);
            taskBundle.setUpdateDate(new Date());
            taskBundle.setRevision(taskBundle.getRevision() + 1);

            managedObjectHandlerBean.createUpdateRevision(taskBundle);
        }
    }

    // For each task that has a managed object, loads that object through em.find and appends the
    // bundle's assigned customers it still lacks. Customers are matched by id. Example: the bundle
    // is assigned to customers 1, 2 and 3 and the object to 2; customers 1 and 3 are appended,
    // updatedBy and updateDate are set, the object's revision goes up by one, and an update
    // revision is recorded. An object that already holds all of them gets no changes and no
    // revision.
    private void automaticallyAssignObjectToCustomers(TaskBundle taskBundle, String modifier) {
        logger.debug("automaticallyAssignObjectToCustomers()");

        List<Customer> taskbundleAssignedCustomers = taskBundle.getAssignedCustomers();

        for (TaskBundleTask task : taskBundle.getTaskBundleTasks()) {
            if (task.getManagedObject() != null) {
                ManagedObject mo = em.find(ManagedObject.class, task.getManagedObject().getManagedObjectId());

                // Ids are compared rather than Customer instances, so separate instances of the
                // same customer count as already assigned.
                List<Long> moAssignedCustomerIds = new ArrayList<Long>();
                for (Customer customer : mo.getAssignedCustomers()) {
                    moAssignedCustomerIds.add(customer.getCustomerId());
                }

                // collect the customers not yet assigned to the managed object
                List<Customer> customersToAssign = new ArrayList<Customer>();
                for (Customer customer : taskbundleAssignedCustomers) {
                    if (!moAssignedCustomerIds.contains(customer.getCustomerId())) {
                        customersToAssign.add(customer);
                    }
                }

                if (!customersToAssign.isEmpty()) {
                    logger.debug("assign " + customersToAssign.size() + " customers to " + mo);

                    mo.getAssignedCustomers().addAll(customersToAssign);
                    mo.setUpdatedBy(modifier);
                    mo.setUpdateDate(new Date());
                    mo.setRevision(mo.getRevision() + 1);

                    managedObjectHandlerBean.createUpdateRevision(mo);
                }
            }
        }
    }

    // Update rules, checked in this order. If any customer uses the bundle as an SSP package, the
    // task at position 0 must be an enroll transition. If any compliance criteria set uses it,
    // usableAsComplianceAction must be true. For an MTA owner, every referencing customer must
    // still be among the bundle's assigned customers. The first broken rule throws
    // PersistenceOperationException.
    private void validateUpdateTaskBundle(TaskBundle taskBundle) throws PersistenceOperationException {
        logger.debug("validateUpdateTaskBundle()");

        List<Long> sspRefCustomerIds = new ArrayList<Long>();
        List<Customer> references = getListOfSSPCustomerReferences(taskBundle);
        for (Customer c : references) {
            sspRefCustomerIds.add(c.getCustomerId());
        }
        if (!sspRefCustomerIds.isEmpty()) {
            // check if first task is enrollment task

            for (TaskBundleTask task : taskBundle.getTaskBundleTasks()) {

                // Only a task at position 0 is tested; a bundle with no task at position 0 passes
                // this check.
                if (task.getPosition().equals(0) && !task.getTransitionType().equals(TransitionType.enroll)) {
                    throw new PersistenceOperationException(
                            "could not update "
                                    + taskBundle
                                    + ", because at least one customer use this task bundle as "
                                    + "ssp enrollment package and first task is not an enrollment task");
                }
            }
        }

        List<ComplianceCriteriaSet> complianceCriteriaSets = getListOfComplianceCriteriaSetReferences(taskBundle);
        List<Long> complianceRefCustomerIds = new ArrayList<Long>();
        for (ComplianceCriteriaSet complianceSet : complianceCriteriaSets) {
            // Each set adds its owning customer's id, so a customer with two sets appears twice;
            // removeAll below removes every copy.
            complianceRefCustomerIds.add(complianceSet.getCustomer().getCustomerId());

        }

        // The flag is unboxed here, so it must be non-null whenever compliance references exist.
        if (!complianceRefCustomerIds.isEmpty() && !taskBundle.getUsableAsComplianceAction()) {
            throw new PersistenceOperationException(
                    "could not update "
                            + taskBundle
                            + ", because at least one customer use this task bundle as "
                            + "compliance action, but this taskbundle is not marked as compliance action");
        }

        if (taskBundle.getCustomer().isMtaCustomer()) {
            // owning customer is an mta customer

            List<Long> assignedCustomerIds = new ArrayList<Long>();
            List<Customer> assignedCustomerReferences = taskBundle.getAssignedCustomers();
            for (Customer c : assignedCustomerReferences) {
                assignedCustomerIds.add(c.getCustomerId());
            }

            // remove all assigned customer from reference customer ids
            sspRefCustomerIds.removeAll(assignedCustomerIds);
            if (!sspRefCustomerIds.isEmpty()) {
                throw new PersistenceOperationException("could not update " + taskBundle
                        + ", because at least one unassigned customer use this task bundle as ssp enrollment package");
            }

            complianceRefCustomerIds.removeAll(assignedCustomerIds);
            if (!complianceRefCustomerIds.isEmpty()) {
                throw new PersistenceOperationException("could not update " + taskBundle
                        + ", because at least one unassigned customer use this task bundle as compliance action");
            }
        }
    }

    // Returns customers with a property whose key matches the pattern "ssp.%.taskbundleid.%" and
    // whose value equals the bundle id as text. An unsaved bundle has no id, so it yields an empty
    // list without querying. Used by update and delete validation and by the service.
    public List<Customer> getListOfSSPCustomerReferences(TaskBundle taskBundle) {
        if (taskBundle.getManagedObjectId() == null) {
            return Collections.emptyList();
        }

        TypedQuery<Customer> tqCustomer = em.createNamedQuery("TaskBundle.selectAllCustomersUsingPropKeyLike",
                Customer.class);
        tqCustomer.setParameter("param1", "ssp.%.taskbundleid.%");
        tqCustomer.setParameter("param2", String.valueOf(taskBundle.getManagedObjectId()));

        return tqCustomer.getResultList();
    }

    // Returns compliance criteria sets whose action is transfer_taskbundle and whose value equals
    // the bundle id as text. An unsaved bundle yields an empty list without querying.
    public List<ComplianceCriteriaSet> getListOfComplianceCriteriaSetReferences(TaskBundle taskBundle) {
        if (taskBundle.getManagedObjectId() == null) {
            return Collections.emptyList();
        }

        TypedQuery<ComplianceCriteriaSet> tqCompliance = em.createNamedQuery(
                "ComplianceCriteriaSet.selectAllUsingByActionAndValue", ComplianceCriteriaSet.class);
        tqCompliance.setParameter("param1", ComplianceCriteriaAction.transfer_taskbundle);
        tqCompliance.setParameter("param2", String.valueOf(taskBundle.getManagedObjectId()));

        return tqCompliance.getResultList();
    }

    @Override
    @TransactionAttribute(value = TransactionAttributeType.REQUIRED)
    public void validateDeleteManagedObject(TaskBundle taskBundle) throws PersistenceOperationException,
            ManagedObjectPartOfTaskBundleException, ManagedObjectHasAssignedObjectsException {
        // Check if there are customers with ssp package referencing this task bundle
        List<Customer> sspReferences = getListOfSSPCustomerReferences(taskBundle);
        if (!sspReferences.isEmpty()) {
            throw new PersistenceOperationException("could not delete " + taskBundle + " because "
                    + sspReferences.size() + " customers are using it as ssp bundle");
        }

        // Check if there are compliance criteria sets referencing this task bundle
        List<ComplianceCriteriaSet> complianceReferences = getListOfComplianceCriteriaSetReferences(taskBundle);
        if (!complianceReferences.isEmpty()) {
            throw new PersistenceOperationException("could not delete " + taskBundle + " because "
                    + complianceReferences.size() + " compliance criteria sets are using it as action bundle");
        }

        super.validateDeleteManagedObject(taskBundle);
    }

    @Override
    @Remove
    public void destroy() {
        em.clear();
    }

    @Override
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public TaskBundle duplicate(TaskBundle original, Long customerId, String modifier)
            throws NoSuchAlgorithmException, IOException, EncryptionException {
        // getReference supplies the owner without necessarily loading the customer row.
        Customer customer = em.getReference(Customer.class, customerId);
        TaskBundle duplicate = new TaskBundle();
        duplicate.setName("Copy of " + original.getName());
        duplicate.setCustomer(customer);
        duplicate.setDescription(original.getDescription());
        duplicate.setManagedObjectType(original.getManagedObjectType());
        duplicate.setVersion(original.getVersion());
        duplicate.setUsableAsComplianceAction(original.getUsableAsComplianceAction());
        duplicate.setInsertedBy(modifier);

        for (Os os : original.getOss()) {
            duplicate.addOs(os);
        }

        if (original.getManagedObjectProperties() != null) {
            for (Map.Entry<String, ManagedObjectProperty> prop : original.getManagedObjectProperties().entrySet()) {
                duplicate.setProperty(prop.getKey(), prop.getValue().getValue());
            }
        }

        // Must come after the name, customer and Os entries are set, because loadEqualityList
        // reads them. A clashing copy is rejected before any task is built, and the original must
        // have at least one Os.
        validateUniqueness(em, duplicate, TaskBundle.class, "TaskBundle.select_profiles_by_name_version_platform");

        if (original.getTaskBundleTasks() != null) {
            for (TaskBundleTask originalTask : original.getTaskBundleTasks()) {
                TaskBundleTask duplicateTask = new TaskBundleTask();

                duplicateTask.setManagedObject(originalTask.getManagedObject());
                duplicateTask.setName(originalTask.getName());
                duplicateTask.setPosition(originalTask.getPosition());
                duplicateTask.setTransitionType(originalTask.getTransitionType());
                duplicateTask.setInsertedBy(modifier);

                if (originalTask.getTaskBundleTaskProperties() != null) {
                    for (Map.Entry<String, TaskBundleTaskProperty> entry : originalTask.getTaskBundleTaskProperties()
                            .entrySet()) {
                        duplicateTask.setProperty(entry.getKey(), entry.getValue().getValue(), modifier);
                    }
                }

                duplicate.addTaskBundleTask(duplicateTask);
            }
        }

        List<Customer> customers = new ArrayList<Customer>();
        customers.add(customer);

        duplicate.setAssignedCustomers(customers);

        duplicate.setRevision(0L);
        // The checksum is computed before persist, so the stored row carries it from the start.
        duplicate.setChecksum(ManagedObjectUtils.calculateObjectChecksum(duplicate));

        em.persist(duplicate);

        managedObjectHandlerBean.createPersistRevision(duplicate, modifier);

        return duplicate;
    }

    @Override
    @TransactionAttribute(value = TransactionAttributeType.MANDATORY)
    protected List<TaskBundle> loadEqualityList(EntityManager em, TaskBundle managedObject, Class<TaskBundle> clazz,
            String namedQuery) {
        TypedQuery<TaskBundle> checkQuery = em.createNamedQuery("TaskBundle.select_profiles_by_name_version_platform",
                TaskBundle.class);

        checkQuery.setParameter("param1", managedObject.getName());
        checkQuery.setParameter("param2", managedObject.getVersion());
        checkQuery.setParameter("param3", managedObject.getOss().get(0).getPlatform());
        checkQuery.setParameter("param4", managedObject.getCustomer().getCustomerId());

        return checkQuery.getResultList();
    }
}
