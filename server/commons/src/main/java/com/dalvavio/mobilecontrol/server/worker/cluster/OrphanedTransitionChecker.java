/*
 * On the master node only, this bean periodically reassigns pending transitions to randomly chosen
 * active cluster nodes. init starts an interval timer, and timeout filters on that timer's info
 * before running the check. The master role and the list of active nodes both come from
 * ClusterNodeController, which refreshes them on its own schedule. The transition DAO is given the
 * active node names, a list of states, a cutoff time and a batch size. Every transition it returns
 * gets a new executor node and is saved on its own, so one failed save does not stop the others.
 */
package com.dalvavio.mobilecontrol.server.worker.cluster;

import com.dalvavio.mobilecontrol.server.commons.cluster.NodeInformation;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionDAO;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

@Startup
@Singleton
@DependsOn({"MdmSystemConfiguration", "ClusterNodeController", "MaintenanceTimerService"})
@Interceptors(DebugMethodCallInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class OrphanedTransitionChecker implements Serializable {
    private static final long serialVersionUID = 4547715709960163454L;
    private static final Logger LOGGER = Logger.getLogger(OrphanedTransitionChecker.class);
    private final static String ORPHANED_TRANSITION_CHECKER_TIMER = "OrphanedTransitionCheckerTimer";
    // Batch size passed to the DAO on each timer run.
    private final static int CUSTOMER_BATCH_AMOUNT = 100;
    // State filter passed to the DAO; only transitions in these states are looked up for
    // reassignment.
    private final static List<Integer> STATUS = Arrays.asList(new Integer[]{TransitionState.STATE_DELAYED, TransitionState.STATE_NEW, TransitionState.STATE_RETRY, TransitionState.STATE_NOTIFIED, TransitionState.STATE_EXPORTED, TransitionState.STATE_RESULT_RECEIVED, TransitionState.STATE_WAITS_FOR_USER_INTERACTION, TransitionState.STATE_WAITS_FOR_EXECUTION});

    @Resource
    TimerService timerService;

    @Inject
    TransitionDAO transitionDAO;

    @Inject
    MdmSystemConfiguration mdmConfig;

    @Inject
    ClusterNodeController clusterNodeController;

    @PostConstruct
    public void init(){
        // The first check runs 60000 ms after startup; the configured interval is in seconds and
        // is converted to milliseconds, so a value of 300 gives 300000 ms between runs.
        Long delayedtransitionCheck = 60000l;
        Long orphanedTransitionCheckInterval = mdmConfig.getClusterOrphanedTransitionCheckInterval() * 1000L;

        LOGGER.info("starting orphaned transition check in " + delayedtransitionCheck + "ms");
        // The false flag makes the timer non-persistent, so it is created anew on each start
        // instead of being kept across restarts.
        timerService.createIntervalTimer(delayedtransitionCheck, orphanedTransitionCheckInterval, new TimerConfig(ORPHANED_TRANSITION_CHECKER_TIMER, false));
    }

    @Timeout
    public void timeout(Timer timer) {
        // Only this checker's own timer, identified by its info string, triggers the check.
        if(ORPHANED_TRANSITION_CHECKER_TIMER.equals(timer.getInfo())) {
            LOGGER.debug("received " + timer.getInfo() + " timeout");
            checkOrphanedTransitions();
        }
    }

    private void checkOrphanedTransitions() {

        LOGGER.debug("checkOrphanedTransitions()");

        // only the master node should search and reassign orphaned transitions,
        // to not overload the cluster with this small task
        if (!this.clusterNodeController.isMasterNode()) {
            LOGGER.debug("skipping orphaned transitions check, because this is not the master node");
            return;
        }

        // fetch all still active nodes only to use their names
        Collection<NodeInformation> activeNodes = this.clusterNodeController.getAllActiveNodes();
        List<String> nodeNames = new ArrayList<>(activeNodes.size());
        for (NodeInformation ni : activeNodes) {
            nodeNames.add(ni.getNodeName());
        }

        LOGGER.debug("active nodes " + nodeNames);

        // The random pick further down needs at least one name, because nextInt(0) throws an
        // IllegalArgumentException.
        if (nodeNames.isEmpty()) {
            LOGGER.warn("could not find any active cluster nodes, cancel orphaned transition checker");
            return;
        }

        List<Transition> orphanedTransitions;
        try {
            // The cutoff is the current local time minus the configured number of minutes,
            // converted through the system time zone; for example, with 10 it is the instant ten
            // minutes ago.
            orphanedTransitions = this.transitionDAO.listWithoutGivenExecutors(nodeNames, STATUS,
                    Date.from(LocalDateTime.now().minusMinutes(mdmConfig.getClusterOrphanedTransitionCheckSinceDifference()).atZone(ZoneId.systemDefault()).toInstant()), CUSTOMER_BATCH_AMOUNT);
        } catch (PersistenceOperationException e) {
            LOGGER.error("could not check orphaned transitions", e);
            return;
        }
        if (!orphanedTransitions.isEmpty()) {
            LOGGER.info("found " + orphanedTransitions.size() + " orphaned transitions");

            // definitely not secure, but should be enough for this
            Random tmpRandom = new Random();

            for (Transition orphanedTransition : orphanedTransitions) {
                // Each transition independently gets a uniformly random active node, so with three
                // active nodes each one has a one-in-three chance.
                String newExecutor = nodeNames.get(tmpRandom.nextInt(nodeNames.size()));
                LOGGER.info("assign transition \"" + orphanedTransition + "\" to node " + newExecutor);
                orphanedTransition.setExecutorNode(newExecutor);

                // A database or concurrency failure is logged, and the loop goes on with the next
                // transition; the failed transition keeps the executor it had in the database.
                try {
                    this.transitionDAO.persistOrMerge(orphanedTransition, "system");
                } catch (PersistenceOperationException e) {
                    LOGGER.error(String.format("%s: %s", "could not save transition with id \"" + orphanedTransition.getTransitionId() + "\" - database error", e.getMessage()));
                    LOGGER.error("Stacktrace of caught error", e);
                } catch (ConcurrentModificationException e) {
                    LOGGER.error(String.format("%s: %s", "could not save transition with id \"" + orphanedTransition.getTransitionId() + "\" - concurrency issue", e.getMessage()));
                    LOGGER.debug("Stacktrace of caught error", e);
                }
            }

        }
    }
}
