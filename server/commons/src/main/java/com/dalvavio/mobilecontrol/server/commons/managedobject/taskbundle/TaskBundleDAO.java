package com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle;

import com.dalvavio.mobilecontrol.server.commons.centralexport.NameCheckDTO;
import com.dalvavio.mobilecontrol.server.commons.centralexport.ObjectIdNameCustomerIdDTO;
import com.dalvavio.mobilecontrol.server.commons.centralexport.ObjectIdNameDTO;
import java.util.Collections;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSetDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectHasAssignedObjectsException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectPartOfTaskBundleException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.AbstractManagedObjectDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectProperty;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject_;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

/**
 * DAO object for task bundles.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class})
public class TaskBundleDAO extends AbstractManagedObjectDAO<TaskBundle> {
    
    private static final Logger LOGGER_SUB = Logger.getLogger(TaskBundleDAO.class);
    
	@Inject
    private ComplianceCriteriaSetDAO complianceCriteriaSetDAO;

    @Inject
    private CustomerDAO customerDAO;

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;
    
    // The bundle-specific reference checks run first, then the inherited checks. Any single
    // reference of either kind blocks the delete.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void validateDeleteManagedObject(final TaskBundle taskBundle) throws PersistenceOperationException,
        ManagedObjectPartOfTaskBundleException, ManagedObjectHasAssignedObjectsException {
    	// check for ssp TaskBundle references. if a TaskBundle is used in a ssp configuration, it must not be removed
        final Long sspReferences = customerDAO.countBySspReferencedTaskBundle(taskBundle);
        // One ssp reference is enough to refuse. The count only goes into the message.
        if (sspReferences > 0) {
            final String message = "could not delete " + taskBundle + " because " + sspReferences
                + " customers are using it as ssp bundle";
            throw new PersistenceOperationException(message);
        }
        
    	// check for compliance references. if a TaskBundle is referenced as compliance action in a compliance configuration, it must not be removed
        final Long complianceReferences = complianceCriteriaSetDAO.countByReferencedTaskBundle(taskBundle);
        if (complianceReferences > 0) {
            final String message = "could not delete " + taskBundle + " because " + complianceReferences
                + " compliance criteria sets are using it as action bundle";
            throw new PersistenceOperationException(message);
        }
        
        // Reached only when no customer and no compliance criteria set refers to the bundle.
        super.validateDeleteManagedObject(taskBundle);
    }
    
    /**
     * Duplicates the {@link TaskBundle} with the given id and persist it as a new task bundle. Also duplicates all task bundle
     * tasks and their properties of this task bundle. The task bundle copy has the same name as the original task bundle plus
     * the prefix "Copy of ". 
     * 
     * @param originalTakBundleId - the id of the task bundle to be duplicated
     * @param customerId - the id of the customer who will be the new owner of the duplicate
     * @param modifier - who created the duplicate
     * @return the duplicated task bundle
     * @throws NoSuchAlgorithmException 
     * @throws IOException 
     * @throws EncryptionException 
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public TaskBundle duplicate(final Long originalTakBundleId, final Long customerId, final String modifier) throws NoSuchAlgorithmException, IOException, EncryptionException {
    	// Get original TaskBundle
        final TaskBundle original = getByManagedObjectIdAndCustomerIdInAssignedCustomers(
            originalTakBundleId, customerId, false, false, ManagedObject_.managedObjectProperties);
        
        // getReference gives a proxy without loading the row. The customer must exist by flush,
        // and the isMtaCustomer call below loads it.
        final Customer customer = em.getReference(Customer.class, customerId);
        
        // Copy TaskBundle
        final TaskBundle duplicate = new TaskBundle();
        // For example, "Wifi setup" becomes "Copy of Wifi setup". Duplicating the same bundle
        // again for the same customer produces the same name, so the uniqueness check below would
        // find the first copy.
        duplicate.setName("Copy of " + original.getName());
        duplicate.setCustomer(customer);
        duplicate.setDescription(original.getDescription());
        duplicate.setManagedObjectType(original.getManagedObjectType());
        duplicate.setVersion(original.getVersion());
        duplicate.setUsableAsComplianceAction(original.getUsableAsComplianceAction());
        duplicate.setInsertedBy(modifier);
        duplicate.setPlatform(original.getPlatform());
        // copy ManagedObjectProperties
        if (original.getManagedObjectProperties() != null) {
            for (Map.Entry<String, ManagedObjectProperty> prop : original.getManagedObjectProperties().entrySet()) {
                duplicate.setProperty(prop.getKey(), prop.getValue().getValue());
            }
        }

        // Checked before any task is copied, so a name/version/platform clash for the new owner
        // stops the copy before further work.
        validateUniqueness(duplicate, TaskBundle.NQ_SELECT_TASKBUNDLES_BY_NAME_VERSION_PLATFORM);

        // Copy TaskBundleTasks
        if (original.getTaskBundleTasks() != null) {
            for (TaskBundleTask originalTask : original.getTaskBundleTasks()) {
                TaskBundleTask duplicateTask = new TaskBundleTask();
                // The task's managed object is shared with the original, not copied.
                duplicateTask.setManagedObject(originalTask.getManagedObject());
                duplicateTask.setName(originalTask.getName());
                // Copying position keeps the original order, because addTaskBundleTask does not
                // assign one.
                duplicateTask.setPosition(originalTask.getPosition());
                duplicateTask.setTransitionType(originalTask.getTransitionType());
                duplicateTask.setInsertedBy(modifier);

                // copy TaskBundleTaskProperties
                if (originalTask.getTaskBundleTaskProperties() != null) {
                    for (Map.Entry<String, TaskBundleTaskProperty> entry : originalTask.getTaskBundleTaskProperties()
                        .entrySet()) {
                        // special case for send message action: if message content is stored encrypted, make sure not
                        // to copy the unencrypted property but the encrypted message content
                        if ("sendMessageContent".equals(entry.getKey())
                            && original.getCustomer().isMtaCustomer() && !duplicate.getCustomer().isMtaCustomer()) {
                            try {
                                String messageContent = ManagedObjectUtils.getSendMsgContent(original, originalTask,
                                    mdmSystemConfiguration);
                                ManagedObjectUtils.setSendMsgContent(messageContent, duplicate, duplicateTask,
                                    mdmSystemConfiguration, modifier);
                            } catch (DecryptionException e) {
                                // Both read and write failures surface as EncryptionException, the
                                // checked type duplicate declares. The cause is kept.
                                throw new EncryptionException("could not decrypt send message content", e);
                            } catch (EncryptionException e) {
                                throw new EncryptionException("could not encrpt send message content", e);
                            }

                        } else {
                            // all other properties: just copy
                            duplicateTask.setProperty(entry.getKey(), entry.getValue().getValue(), modifier);
                        }
                    }
                }
                // This sets the task's bundle reference, so the cascade on taskBundleTasks
                // persists the copied tasks together with the bundle at em.persist.
                duplicate.addTaskBundleTask(duplicateTask);
            }
        }
        
        // assign the duplicate to the customer reference obtained from this EntityManager (the managed instance)
        Set<Customer> customers = new HashSet<>();
        customers.add(customer);
        duplicate.setAssignedCustomers(customers);

        // A copy starts its own revision count at 0.
        duplicate.setRevision(0L);
        // Set after every other field of the copy is filled in, and before persist, so the stored
        // row carries it.
        duplicate.setChecksum(ManagedObjectUtils.calculateObjectChecksum(duplicate));
        em.persist(duplicate);

        // Recorded with the modifier, whereas save calls the overload without one.
        managedObjectHandlerBean.createPersistRevision(duplicate, modifier);

        return duplicate;
    }

	/**
	 * Method loads all TaskBundles of the customer with the same name, version and platform
	 * @param em EntityManager
	 * @param managedObject ManagedObject
	 * @param clazz Class
	 * @param namedQuery named query (not used, the name/version/platform query is always used)
	 * @return list of the found managedobjects
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.MANDATORY)
	protected List<TaskBundle> loadEqualityList(final EntityManager em, final TaskBundle managedObject, final Class<TaskBundle> clazz, final String namedQuery) {
        // MANDATORY: this must run inside a caller's transaction. The namedQuery argument is
        // ignored. Scoping uses the owning customer's id against the assigned-customer relation.
        final TypedQuery<TaskBundle> checkQuery = em.createNamedQuery(TaskBundle.NQ_SELECT_TASKBUNDLES_BY_NAME_VERSION_PLATFORM, TaskBundle.class);
        checkQuery.setParameter("param1", managedObject.getName());
        checkQuery.setParameter("param2", managedObject.getVersion());
        checkQuery.setParameter("param3", managedObject.getPlatform());
        checkQuery.setParameter("param4", managedObject.getCustomer().getCustomerId());

		return checkQuery.getResultList();
	}

	/**
	 * Searches the list of all TaskBundles for the customer with the given id and the given platform
	 *
	 * @return a list with all TaskBundles.
	 */
    public List<TaskBundle> list(final Long customerId, final OsPlatform platform) throws PersistenceOperationException {
        // Runs without a transaction under the class-level NOT_SUPPORTED, so the lazy task lists
        // of the returned bundles are not loaded here. listWithTaskBundleTasks covers that case.
        final TypedQuery<TaskBundle> tq = em.createNamedQuery(TaskBundle.NQ_SELECT_ALL_FOR_CUSTOMER_BY_PLATFORM, TaskBundle.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", platform);
        
        return tq.getResultList();
    }
    
    /**
     * Searches all TaskBundles for a customer and fetches their corresponding {@link TaskBundleTask}s. If a
     * TaskBundle has no TaskBundleTask, that TaskBundle will be in the result list, but has an empty list of
     * TaskBundleTasks.
     * 
     * @param customerId the id of the customer for which the TaskBundles are loaded.
     * @param platform the platform of the task bundles.
     * @return a list with all {@link TaskBundle}s (+ loaded TaskBundleTasks) which belongs to the given customer and
     *         platform. An empty list will be returned, if no {@link TaskBundle} is available.
     * @throws PersistenceOperationException
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public List<TaskBundle> listWithTaskBundleTasks(final Long customerId, final OsPlatform platform) throws PersistenceOperationException {
        final TypedQuery<TaskBundle> tq = em.createNamedQuery(TaskBundle.NQ_SELECT_ALL_FOR_CUSTOMER_BY_PLATFORM, TaskBundle.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", platform);

        List<TaskBundle> resultList = tq.getResultList();
        // in order to load the lazy relation to the task bundle tasks call the size-method for each result entry.
        // Otherwise the taskbundles have no tasks (empty lists)
        for(TaskBundle taskBundle : resultList){
            // With @BatchSize(20) on the relation, this loop loads tasks for up to 20 bundles per
            // query rather than one query per bundle.
            taskBundle.getTaskBundleTasks().size();
        }
        
        return resultList;
    }
    
    /**
     * Searches the list of all TaskBundles for the customer with the given id, filtered by the parameters given
     *
     * @return a list with all matching TaskBundles.
     */
    public List<TaskBundle> listForCompliance(final Long customerId, final OsPlatform platform, final Boolean usableAsComplianceAction)
        throws PersistenceOperationException {
        final TypedQuery<TaskBundle> tq = em.createNamedQuery(TaskBundle.NQ_SELECT_ALL_FOR_CUSTOMER_BY_PLATFORM_FOR_COMPLIANCE, TaskBundle.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", platform);
        // A null flag matches no bundle, since "= null" is never true in JPQL and the column is
        // non-null.
        tq.setParameter("param3", usableAsComplianceAction);

        return tq.getResultList();
    }
    
    @Override
    protected void validateUpdateManagedObject(final TaskBundle taskBundle) throws PersistenceOperationException {
    	LOGGER_SUB.debug("validateUpdateTaskBundle()");
    	
    	// list all customers that use this taskbundle
        final List<Long> sspRefCustomerIds = new ArrayList<Long>();
        // The ids are kept because the isMtaCustomer check further down reuses them.
        for (Customer c : customerDAO.listBySspReferencedTaskBundle(taskBundle)) {
            sspRefCustomerIds.add(c.getCustomerId());
        }

        if (sspRefCustomerIds.isEmpty()) {
            // no customer uses this TaskBundle as ssp config. no problem, just update
        } else {
        	// at least one customer uses this taskbundle, but is it used as enrollment taskbundle or just any later taskbundle?
            boolean correctEnrollmentTaskBundle = true;

            List<TaskBundleTask> tasks = taskBundle.getTaskBundleTasks();
            for (TaskBundleTask task : tasks) {
                // The check runs on the in-memory tasks being saved. Only the task at position 0
                // must use TransitionType.enroll. If no task has position 0, including an empty
                // list, the bundle passes.
                if (task.getPosition().equals(0)) {
                    if (!task.getTransitionType().equals(TransitionType.enroll)) {
                        correctEnrollmentTaskBundle = false;
                        break;
                    }
                }
            }

            if (!correctEnrollmentTaskBundle) {
            	// if the taskbundle processed is used as a enrollment taskbundle but it does not contain the enrollment task anymore: throw exception
                throw new PersistenceOperationException(
                    "could not update "
                        + taskBundle
                        + ", because at least one customer use this task bundle as ssp enrollment package and first task is not an enrollment task");
            }
        }
        
		final List<ComplianceCriteriaSet> compliances = complianceCriteriaSetDAO.listByReferencedTaskBundle(taskBundle);
        final List<Long> complianceRefCustomerIds = new ArrayList<>();
        for (ComplianceCriteriaSet complianceSet : compliances) {
            complianceRefCustomerIds.add(complianceSet.getCustomer().getCustomerId());
        }
        
        // A bundle referenced by any compliance criteria set must keep its compliance flag set.
        if (!complianceRefCustomerIds.isEmpty() && !taskBundle.getUsableAsComplianceAction()) {
            throw new PersistenceOperationException("could not update "
                + taskBundle
                + ", because at least one customer use this task bundle as compliance action, but this taskbundle is not "
                + "marked as compliance action");
        }
        
        // For isMtaCustomer owners, every customer referencing the bundle must also be assigned to
        // it. For example, ssp references [5, 7] with assigned [5] leave [7], so the update is
        // refused.
        if (taskBundle.getCustomer().isMtaCustomer()) {
        	// check if each referenced customer is assigned to the taskbundle
        	
            final List<Long> assignedCustomerIds = new ArrayList<>();
            for (Customer c : taskBundle.getAssignedCustomers()) {
                assignedCustomerIds.add(c.getCustomerId());
            }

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
    
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public TaskBundle save(final TaskBundle taskBundle, final String modifier) throws PersistenceOperationException,
        NonUniqueException, ConcurrentModificationException, ObjectNotFoundException {
        
        final TaskBundle mergedTaskBundle;
        // Runs for both new and existing bundles, before anything is written.
        validateUniqueness(taskBundle, TaskBundle.NQ_SELECT_TASKBUNDLES_BY_NAME_VERSION_PLATFORM);
        
        // Runs before the new/update split, so task objects are assigned to the bundle's customers
        // also on first save. It also runs before validateUpdateManagedObject.
        if (taskBundle.getCustomer().isMtaCustomer()) {
            automaticallyAssignObjectToCustomers(taskBundle, modifier);
        }
        
        // A null id means the bundle was never persisted.
        if (taskBundle.getManagedObjectId() == null) {
            LOGGER_SUB.info("save new " + taskBundle);
            
            setInsertInfo(taskBundle, modifier);
            em.persist(taskBundle);
            managedObjectHandlerBean.createPersistRevision(taskBundle);
            
            mergedTaskBundle = taskBundle;
        } else {
            LOGGER_SUB.info("update " + taskBundle);
            // Only updates are validated; a bundle being inserted cannot yet be referenced by ssp
            // or compliance settings.
            validateUpdateManagedObject(taskBundle);
            // The merged instance is the managed one. Callers must use the returned bundle, not
            // the argument.
            mergedTaskBundle = setUpdateInfoAndMerge(taskBundle, modifier);
            
            managedObjectHandlerBean.createUpdateRevision(mergedTaskBundle);
        }
        
        return mergedTaskBundle;
    }
    
    /**
     * Automatically assign all task related objects to the customers assigned to the given taskbundle.<br>
     * E.g. assign Wifi profiles to the customers using the taskbundle to configure a device.
     * 
     * @param taskBundle, the task bundle whose task related objects should be assigned.
     * @param modifier, the name or login of the user causing the assignment.
     */
    private void automaticallyAssignObjectToCustomers(final TaskBundle taskBundle, final String modifier) {
        LOGGER_SUB.debug("automaticallyAssignObjectToCustomers()");

        final Set<Customer> taskbundleAssignedCustomers = taskBundle.getAssignedCustomers();
        
        // Tasks without a managed object are skipped.
        for (TaskBundleTask task : taskBundle.getTaskBundleTasks()) {
            if (task.getManagedObject() != null) {
                // get the actual managed object for the task bundle task
                final ManagedObject mo = em.find(ManagedObject.class, task.getManagedObject().getManagedObjectId());
                // Customers are compared by id, not by instance, since the bundle's customers and
                // the object's customers may be different objects for the same row.
                final List<Long> moAssignedCustomerIds = new ArrayList<>();
                for (Customer customer : mo.getAssignedCustomers()) {
                    moAssignedCustomerIds.add(customer.getCustomerId());
                }
            
                // collect all customers of the taskbundle that are not assigned to the managed object of the task
                final List<Customer> customersToAssign = new ArrayList<>();
                for (Customer customer : taskbundleAssignedCustomers) {
                    if (!moAssignedCustomerIds.contains(customer.getCustomerId())) {
                        customersToAssign.add(customer);
                    }
                }
                
                if (!customersToAssign.isEmpty()) {
                    LOGGER_SUB.debug("assign " + customersToAssign.size() + " customers to " + mo);
                    
                    mo.getAssignedCustomers().addAll(customersToAssign);
                    // The revision rises by one per object, however many customers are added. For
                    // example, adding 3 customers still bumps revision 4 to 5.
                    mo.setRevision(mo.getRevision() + 1L);
                    mo.setUpdatedBy(modifier);
                    mo.setUpdateDate(new Date());
                    
                    managedObjectHandlerBean.createUpdateRevision(mo);
                }
            }
        }
    }

    /**
     * Checks if a task bundle id for android for work
     * @param customerId customer which has access to the task bundle
     * @param taskBundleId id of the task bundle
     * @return true if a task bundle id for android for work
     */
    public boolean isAfwTaskBundle(final Long customerId, final Long taskBundleId) {
        TaskBundle tb;
        boolean isEnrollmentTask = false;
        boolean isAfwProfile = false;
        
        try {
            // A bundle that is missing, or not assigned to the customer, counts as not Afw.
            tb = getByManagedObjectIdAndCustomerIdInAssignedCustomers(taskBundleId, customerId, false, false, TaskBundle_.taskBundleTasks);
        } catch (NoResultException e) {
            LOGGER_SUB.debug("Stacktrace of caught error", e);
            return false;
        }

        // Both kinds of task may appear anywhere in the list. Because of the else-if, a task with
        // TransitionType.enroll counts only as the enrollment task, even when its object is an
        // Android for Work profile. For example, [enroll, Afw profile] gives true, while a lone
        // Afw profile gives false.
        for (TaskBundleTask task : tb.getTaskBundleTasks()) {
            if (TransitionType.enroll.equals(task.getTransitionType())) {
                isEnrollmentTask = true;
            } else if ((task.getManagedObject() instanceof AndroidProfile)
                    && AndroidProfileType.ANDROID_FOR_WORK_CONFIGURATION
                            .equals(((AndroidProfile) task.getManagedObject()).getAndroidProfileType())) {
                isAfwProfile = true;
            }
        }

        return isEnrollmentTask && isAfwProfile;
    }

    @Override
    protected Class<TaskBundle> getType() {
        return TaskBundle.class;
    }

    @Override
    protected String getSingleObjectQuery() {
        return TaskBundle.NQ_GET;
    }

    @Override
    protected String getListQuery() {
        return TaskBundle.NQ_SELECT_ALL_FOR_CUSTOMER;
    }

    @Override
    protected ManagedObjectType getManagedObjectType() {
        return ManagedObjectType.taskbundle;
    }

    // This is the same query that save and duplicate pass explicitly and that loadEqualityList
    // always uses.
    @Override
    protected String getQueryForUniquenessValidation() {
        return TaskBundle.NQ_SELECT_TASKBUNDLES_BY_NAME_VERSION_PLATFORM;
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteTaskBundleTaskPropertyRevisionsByCustomerId(long customerId) {
        executeDeleteByCustomerId(TaskBundleTaskPropertyRevision.NQ_DELETE_BY_CUSTOMER_ID, customerId);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteTaskBundleTaskRevisionsByCustomerId(long customerId) {
        executeDeleteByCustomerId(TaskBundleTaskRevision.NQ_DELETE_BY_CUSTOMER_ID, customerId);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteTaskBundleTaskPropertiesByCustomerId(long customerId) {
        executeDeleteByCustomerId("TaskBundleTaskProperty.DeleteByCustomerId", customerId);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteTaskBundleTasksByCustomerId(long customerId) {
        executeDeleteByCustomerId(TaskBundleTask.NQ_DELETE_BY_CUSTOMER_ID, customerId);
    }

    // Runs a named bulk delete whose only parameter is "customerId".
    private void executeDeleteByCustomerId(String namedQuery, long customerId) {
        Query q = em.createNamedQuery(namedQuery);
        q.setParameter("customerId", customerId);
        q.executeUpdate();
    }

    /**
     * Id, name and owning customer of the task bundles of the platform assigned to the customer.
     */
    public List<ObjectIdNameCustomerIdDTO> listIdNameCustomerIdByAssignedCustomerAndOsPlatform(Long customerId, OsPlatform platform) {
        TypedQuery<ObjectIdNameCustomerIdDTO> tq = em.createQuery("select new com.dalvavio.mobilecontrol.server.commons.centralexport.ObjectIdNameCustomerIdDTO(tb.managedObjectId, tb.name,"
                + " tb.customer.customerId) from TaskBundle tb join tb.assignedCustomers ac where ac.customerId=:param1 and tb.platform=:param2",
                ObjectIdNameCustomerIdDTO.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", platform);
        return tq.getResultList();
    }

    /**
     * Id of each of the given task bundles of the MTA customer and name of each object its tasks refer to that is not assigned to the
     * customer.
     */
    public List<ObjectIdNameDTO> listTaskBundleIdAndProfileNameByTaskBundleTaskWhereTaskBundleIsMtaObjectAndNotReferencedProfileAssigned(
            Long customerId, OsPlatform platform, List<Long> taskBundleIds) {
        if (taskBundleIds == null || taskBundleIds.isEmpty()) {
            return Collections.emptyList();
        }
        TypedQuery<ObjectIdNameDTO> tq = em.createQuery("select new com.dalvavio.mobilecontrol.server.commons.centralexport.ObjectIdNameDTO(tb.managedObjectId, mo.name)"
                + " from TaskBundleTask t join t.taskBundle tb join t.managedObject mo"
                + " where tb.managedObjectId in :param1 and tb.platform=:param2 and tb.customer.customerId=:param3"
                + " and mo.managedObjectId not in (select m.managedObjectId from ManagedObject m join m.assignedCustomers ac"
                + " where ac.customerId=:param4)", ObjectIdNameDTO.class);
        tq.setParameter("param1", taskBundleIds);
        tq.setParameter("param2", platform);
        tq.setParameter("param3", Customer.MTA_CUSTOMER_ID);
        tq.setParameter("param4", customerId);
        return tq.getResultList();
    }

    /**
     * Name and owning customer of the task bundles of the platform assigned to the customer whose name is among the given names.
     */
    public List<NameCheckDTO> listNameAndCustomerIdByAssignedCustomerAndNamesAndPlatform(Long customerId, List<String> names,
                                                                                         OsPlatform platform) {
        if (names == null || names.isEmpty()) {
            return Collections.emptyList();
        }
        TypedQuery<NameCheckDTO> tq = em.createQuery("select new com.dalvavio.mobilecontrol.server.commons.centralexport.NameCheckDTO(tb.name, tb.customer.customerId)"
                + " from TaskBundle tb join tb.assignedCustomers ac where ac.customerId=:param1 and tb.name in :param2 and tb.platform=:param3",
                NameCheckDTO.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", names);
        tq.setParameter("param3", platform);
        return tq.getResultList();
    }
}
