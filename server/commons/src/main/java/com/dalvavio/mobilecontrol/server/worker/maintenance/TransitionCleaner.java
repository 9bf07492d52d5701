/*
 * Removes old transitions in one pass: it computes a cutoff instant from the configured grace
 * period, runs a named query for transitions in the final states whose execution date lies before
 * that cutoff, and hands the loaded list to TransitionDAO in fixed-size chunks. The bean runs
 * without a container transaction, so no single transaction spans the query and the deletes.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionDAO;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;

import java.util.Calendar;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.commons.collections4.ListUtils;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class TransitionCleaner {

    @Inject
    private MdmSystemConfiguration config;
    @Inject
    private TransitionDAO transitionDAO;
    @PersistenceContext
    private EntityManager em;

    /**
     * Deletes transitions in a final state whose execution date lies before the
     * configured grace period, in partitions of the configured size.
     */
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public void cleanUpTransitions() {
        Long gracePeriodInDays = config.getCoreMaintenanceGracePeriodTransitionCleanUp();
        Calendar calendarGracePeriod = Calendar.getInstance();
        calendarGracePeriod.setTimeInMillis(System.currentTimeMillis());
        // The cutoff is now minus the grace period, at the same time of day; a grace period of 30
        // gives a cutoff 30 days back. A null config value throws on intValue().
        calendarGracePeriod.add(Calendar.DAY_OF_MONTH, -gracePeriodInDays.intValue());
        final TypedQuery<Transition> tqTransition = em.createNamedQuery(
            "Transition.selectFinalStateNotPartOfTaskBundleExecutionDateBeforeGivenDate", Transition.class);
        // param1 limits the query to the final states and param2 to execution dates before the
        // cutoff.
        tqTransition.setParameter("param1", TransitionUtils.FINAL_TRANSITON_STATES);
        tqTransition.setParameter("param2", calendarGracePeriod.getTime());
        // The whole result list is loaded first and then split. With 2500 rows and a partition
        // size of 1000 this gives chunks of 1000, 1000 and 500, and each chunk is deleted by its
        // own DAO call. ListUtils.partition rejects a size below 1.
        ListUtils
            .partition(tqTransition.getResultList(), config.getCoreMaintenanceTransitionCleanerPartitionSize())
            .forEach(p -> transitionDAO.deleteWithoutFurtherActions(p, "system"));
    }
}
