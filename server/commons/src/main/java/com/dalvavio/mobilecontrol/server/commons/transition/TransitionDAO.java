package com.dalvavio.mobilecontrol.server.commons.transition;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;
import com.dalvavio.mobilecontrol.server.commons.transition.taskbundle.TaskBundleTransitionTask;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityGraph;
import javax.persistence.PersistenceException;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

/**
 * Data access object for Transition
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class })
public class TransitionDAO extends AbstractDAO<Transition> {

    // Passed to TransitionUtils when the next delayed transition is started, and used for the
    // debug output when a count query fails below.
    private static final Logger LOGGER_SUB = Logger.getLogger(TransitionDAO.class);

    // Final states for archiving: successful, completely failed and skipped. The age-limited list
    // returns transitions in any other state whatever their age. Arrays.asList gives a fixed-size
    // list, so it cannot be extended at runtime.
    public static final List<Integer> STATES_FOR_ARCHIVE = Arrays.asList(TransitionState.STATE_RESULT_SUCCESSFUL, TransitionState.STATE_COMPLETELY_FAILED,
            TransitionState.STATE_SKIPPED);

    /**
     * Deletes the given transition. After delete is done, run next transition if available.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void delete(Transition transition, String modifier) throws PersistenceOperationException, ConcurrentModificationException,
            ObjectNotFoundException {

        TaskBundleTransitionTask associatedTaskBundleTask = transition.getAssociatedTaskBundleTask();

        // A task of a task bundle is refused here. PersistenceException is unchecked, so it is not
        // among the declared exceptions and the caller sees a runtime failure.
        if (associatedTaskBundleTask != null) {
            throw new PersistenceException("could not delete " + transition + " because it is associated with a task bundle transition");
        }

        // Reloaded by id so that the removal acts on an instance of this transaction's persistence
        // context. The argument may be detached or belong to another context.
        Transition transitionToBeDeleted = getById(transition.getTransitionId());

        // The modifier is recorded by merging first, and the merged, managed instance is the one
        // removed, because remove on a detached entity fails. The next delayed transition is
        // started only after the removal, within the same transaction.
        em.remove(setUpdateInfoAndMerge(transitionToBeDeleted, modifier));

        // Start following transition for this device if available
        TransitionUtils.startNextDelayedTransition(transition.getDevice(), em, LOGGER_SUB);
    }

    // Deletes each id in list order and silently skips ids that no longer exist. delete() is a
    // plain call on this instance, not through the container, so its REQUIRES_NEW does not apply.
    // All deletions share this method's one transaction, and the first exception (e.g. for a task
    // bundle task) stops the loop. A null list throws NullPointerException.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteTransitions(List<Long> transitionIds, String modifier) throws PersistenceOperationException, ConcurrentModificationException,
            ObjectNotFoundException {

        for (Long transitionId : transitionIds) {
            final Transition tmpTransition = em.find(Transition.class, transitionId);
            if (tmpTransition != null) {
                delete(tmpTransition, modifier);
            }
        }
    }

    // Deletes the given transitions in one new transaction. Unlike delete, no following delayed
    // transition is started. Transitions that are already gone are skipped.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteWithoutFurtherActions(List<Transition> transitions, String modifier) {
        for (Transition transition : transitions) {
            final Transition toBeDeleted = em.find(Transition.class, transition.getTransitionId());
            if (toBeDeleted != null) {
                em.remove(setUpdateInfoAndMerge(toBeDeleted, modifier));
            }
        }
    }

    /**
     * List all transitions of current customer
     * @return all transitions of the current customer
     * @throws PersistenceOperationException if retrieve operation fails
     */
    public List<Transition> list(Long customerId) throws PersistenceOperationException {
        TypedQuery<Transition> tq = em.createNamedQuery("Transition.find_all_for_customer", Transition.class);
        tq.setParameter("param1", customerId);
        return tq.getResultList();
    }

    /**
     * List all transitions of current customer younger than the given date.<br/>
     * In addition this returns all transitions which do not have a final state. Otherwise we will never archive them.
     * @param maxAge
     * @return transitions of the current customer younger than the given one.
     * @throws PersistenceOperationException if retrieve operation fails
     */
    public List<Transition> list(Date maxAge, Long customerId) throws PersistenceOperationException {
        // param3 takes the archive states, so the result holds transitions younger than maxAge
        // plus every transition not yet in one of those states.
        TypedQuery<Transition> tq = em.createNamedQuery("Transition.find_all_younger_than_given_date_or_state_not_finished", Transition.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", maxAge);
        tq.setParameter("param3", STATES_FOR_ARCHIVE);
        return tq.getResultList();
    }

    /**
     * List all not notified transitions for the executor nodes
     * @param executorNodes a list of node names for all transition executor nodes
     * @return transitions to be notified by the current node
     * @throws PersistenceOperationException if retrieve transitions fails
     */
    public List<Transition> listWithoutGivenExecutors(List<String> executorNodes, List<Integer> status, Date since, int limit)
            throws PersistenceOperationException {
        // param1 is the state list, param2 the executor node names and param3 the date (not
        // updated since then). setMaxResults rejects a negative limit with
        // IllegalArgumentException.
        TypedQuery<Transition> tq = em.createNamedQuery("Transition.select_all_without_given_executors_before", Transition.class);

        tq.setParameter("param1", status);
        tq.setParameter("param2", executorNodes);
        tq.setParameter("param3", since);

        // limit number of transitions
        return tq.setMaxResults(limit).getResultList();
    }

    /**
     * List transitions in the given states that no executor node has taken, inserted before until
     */
    public List<Transition> listWithoutAnyExecutors(List<Integer> states, Date until, int maxResults) throws PersistenceOperationException {
        TypedQuery<Transition> tq = em.createQuery("select this from Transition this where this.status in :param1 "
                + "and this.executorNode is null and this.insertDate < :param2 order by this.insertDate", Transition.class);
        tq.setParameter("param1", states);
        tq.setParameter("param2", until);
        return tq.setMaxResults(maxResults).getResultList();
    }

    /**
     * The transition with the given id of the given device, if its status is one of states; in the caller's
     * transaction, so that the caller can go on changing it
     */
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public Optional<Transition> getByTransitionIdDeviceIdAndStates(Long transitionId, Long deviceId, List<Integer> states) {
        TypedQuery<Transition> tq = em.createQuery("select this from Transition this where this.transitionId=:param1 "
                + "and this.device.deviceId=:param2 and this.status in :param3", Transition.class);
        tq.setParameter("param1", transitionId);
        tq.setParameter("param2", deviceId);
        tq.setParameter("param3", states);
        return tq.getResultList().stream().findFirst();
    }

    /**
     * List all transitions of current customer for the given device
     * @param deviceId
     * @return all transitions on current clients for current device
     * @throws PersistenceOperationException if retrieve operation fails
     */
    public List<Transition> list(Long deviceId, Long customerId) throws PersistenceOperationException {
        TypedQuery<Transition> tq = em.createNamedQuery("Transition.find_all_for_deviceId", Transition.class);
        tq.setParameter("param1", deviceId);
        tq.setParameter("param2", customerId);
        return tq.getResultList();
    }

    // Same query as list(deviceId, customerId), but transitionProperties is fetched together with
    // the transitions. This bean runs without a transaction by default, so use this variant when
    // the properties are read after the call.
    public List<Transition> listByDeviceIdWithTransitionProperties(Long deviceId, Long customerId) throws PersistenceOperationException {
        TypedQuery<Transition> tq = em.createNamedQuery("Transition.find_all_for_deviceId", Transition.class);
        tq.setParameter("param1", deviceId);
        tq.setParameter("param2", customerId);

        EntityGraph<Transition> graph = em.createEntityGraph(getType());
        graph.addAttributeNodes(Transition_.transitionProperties);
        // As a load graph it adds only transitionProperties. Attributes not named keep the fetch
        // type of their mapping.
        tq.setHint("javax.persistence.loadgraph", graph);

        return tq.getResultList();
    }

    /**
     * List all transitions of customer for device which match the given status list
     * @param deviceId
     * @param customerId
     * @param states list of states to be returned
     * @return all filtered transitions on current client for current device
     * @throws PersistenceOperationException
     */
    public List<Transition> list(Long deviceId, Long customerId, List<Integer> states) throws PersistenceOperationException {
        TypedQuery<Transition> tq = em.createNamedQuery("Transition.find_all_for_device_with_status", Transition.class);
        tq.setParameter("param1", deviceId);
        tq.setParameter("param2", customerId);
        tq.setParameter("param3", states);

        return tq.getResultList();
    }

    /**
     * Return a sorted list of wanted transitiontype objects. Sorted by scheduled date.
     * @param deviceId
     * @param customerId
     * @param transitionType
     * @param maxResults
     * @return
     */
    public List<Transition> listByTypeSortedByScheduledDate(Long deviceId, Long customerId, TransitionType transitionType, int maxResults) {
        TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectByDeviceAndType", Transition.class);
        tq.setParameter("param1", deviceId);
        tq.setParameter("param2", customerId);
        tq.setParameter("param3", transitionType);

        // maxResults caps the list. getLatestTransition passes 1 and takes the first row as the
        // latest, so it relies on the ordering of the named query.
        return tq.setMaxResults(maxResults).getResultList();
    }

    /**
     * Gets latest deployed transition of committed type for device
     * @param transitionType
     * @param loadProperties - if true, ensures that the associated properties of the transition will be loaded too
     * @return latest transition of the given type, or null if there is none
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Transition getLatestTransition(Long deviceId, Long customerId, TransitionType transitionType, boolean loadProperties) {

        Transition result = null;
        List<Transition> list = listByTypeSortedByScheduledDate(deviceId, customerId, transitionType, 1);
        if (!list.isEmpty()) {
            result = list.get(0);
            // REQUIRED keeps a persistence context open here, so size() loads the property
            // collection before the entity leaves the transaction. Without loadProperties the
            // collection is left as mapped.
            if (loadProperties) {
                // ensures, that data is loaded
                result.getTransitionProperties().size();
            }
        }
        return result;
    }

    // Unlike the class default this needs a transaction. The five values are bound by name exactly
    // as given.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public List<Transition> listByTwoPropertiesAndCustomerName(String customerName, String propKey1, String propValue1, String propKey2, String propValue2)
            throws PersistenceOperationException {
        TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectByTwoPropertiesAndCustomerName", Transition.class);
        tq.setParameter("customerName", customerName);
        tq.setParameter("propKey1", propKey1);
        tq.setParameter("propValue1", propValue1);
        tq.setParameter("propKey2", propKey2);
        tq.setParameter("propValue2", propValue2);

        return tq.getResultList();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public List<Transition> listByTwoProperties(String propKey1, String propValue1, String propKey2, String propValue2) throws PersistenceOperationException {
        TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectByTwoProperties", Transition.class);
        tq.setParameter("propKey1", propKey1);
        tq.setParameter("propValue1", propValue1);
        tq.setParameter("propKey2", propKey2);
        tq.setParameter("propValue2", propValue2);

        return tq.getResultList();
    }



    /**
     * Counts the transitions of the given device which are in the list of states for this transition. This counts only the transitions which are not part of a
     * taskbundle. To expand the filter you have to rewrite the query "Transition.countByDeviceAndStatusWhichAreNotPartOfTaskbundle"
     * @param device that owns transitions
     * @param status states that you want to count
     * @return number of transitions
     * @throws PersistenceOperationException
     */
    public int countTransitionsByDeviceAndStatusWhichAreNotPartOfATaskbundle(Device device, List<Integer> status) throws PersistenceOperationException {
        // Read as Number to accept whatever numeric type the count yields. intValue() narrows to
        // int, so counts above Integer.MAX_VALUE do not survive. A null device throws
        // NullPointerException.
        TypedQuery<Number> tq = em.createNamedQuery("Transition.countByDeviceAndStatusWhichAreNotPartOfTaskbundle", Number.class);
        tq.setParameter("param1", device.getDeviceId());
        tq.setParameter("param2", status);
        return tq.getSingleResult().intValue();
    }

    // Entity class for AbstractDAO and for the entity graph built in
    // listByDeviceIdWithTransitionProperties.
    @Override
    protected Class<Transition> getType() {
        return Transition.class;
    }

    // -----------------------------------------------------------------------------------------
    // TASKBUNDLETRANSITION METHODS
    // -----------------------------------------------------------------------------------------
    /**
     * List all taskbundletransitiontasks by a given taskbundletransitionid
     * @param transitionId
     * @return
     * @throws PersistenceOperationException
     */
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<TaskBundleTransitionTask> listTaskBundleTransitionTasksByTransitionId(Long transitionId) throws PersistenceOperationException {
        // SUPPORTS joins the caller's transaction if there is one and otherwise runs without.
        TypedQuery<TaskBundleTransitionTask> tq = em.createNamedQuery("Transition.select_taskbundletransitiontasks_by_taskbundletransitionid",
                TaskBundleTransitionTask.class);
        tq.setParameter("param1", transitionId);
        return tq.getResultList();
    }

    /*
     * Returns the number of not final task bundle transition tasks found for the given transition.
     * See also TransitionUtils#FINAL_TRANSITON_STATES.
     */
    public long countNotFinalTaskBundleTransitionTasksByTransitionId(Long transitionId) throws PersistenceOperationException {
        // Any exception from the query is logged at debug level and passed on to the caller, so
        // that a failed count is not taken for a bundle with no unfinished tasks.
        long count = 0;
        try {
            TypedQuery<Long> tq = em.createNamedQuery("Transition.count_taskbundletransitiontasks_by_taskbundletransitionid", Long.class);
            tq.setParameter("param1", transitionId);
            tq.setParameter("statusList", TransitionUtils.FINAL_TRANSITON_STATES);
            count = tq.getSingleResult();

        } catch (Exception e) {
            LOGGER_SUB.debug(e);
            throw e;
        }
        return count;
    }

    /**
     * Returns the first task bundle transition task for the given transition by not final status.
     * See also TransitionUtils#FINAL_TRANSITON_STATES.
     */
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public TaskBundleTransitionTask getFirstNotFinalTaskBundleTransitionTaskByTransitionId(Long transitionId)
            throws PersistenceOperationException, ObjectNotFoundException {
        TypedQuery<TaskBundleTransitionTask> tq = em.createNamedQuery("Transition.select_first_taskbundletransitiontask_by_taskbundletransitionid",
                TaskBundleTransitionTask.class);
        tq.setParameter("param1", transitionId);
        tq.setParameter("statusList", TransitionUtils.FINAL_TRANSITON_STATES);

        // getSingleResult throws NoResultException when every task is in a final state, and
        // NonUniqueResultException if the query yields more than one row.
        return tq.getSingleResult();
    }
}
