/*
 * Once a minute, on the cluster master node only, this bean looks for transitions in any of a
 * fixed set of states that the DAO reports as having no executor node. It hands each one to a
 * randomly chosen active cluster node. The DAO query gets a cutoff time and a batch size from the
 * system configuration. The first tick on which this node is master is skipped, and the check is
 * abandoned if no active nodes are found or the query fails.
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
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.Schedule;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * Bean-managed concurrency means the container adds no locking of its own, so the timer method's
 * own synchronized keyword is what keeps overlapping ticks from running the check twice at once.
 */
@Startup
@Singleton
@DependsOn({"MdmSystemConfiguration", "ClusterNodeController", "MaintenanceTimerService"})  
@Interceptors({DebugMethodCallInterceptor.class})
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class NotAssignedTransitionChecker implements Serializable {

    private static final long serialVersionUID = -7795374486277981014L;

    private static final Logger LOGGER = Logger.getLogger(NotAssignedTransitionChecker.class); 
    
    private static final String NOT_ASSIGNED_TRANSITION_CHECKER_TIMER = "NotAssignedTransitionCheckerTimer";

    // State filter handed to the DAO query, so only transitions in one of these states are
    // candidates for reassignment.
    private static final List<Integer> STATUS = Arrays.asList(TransitionState.STATE_DELAYED, TransitionState.STATE_NEW, TransitionState.STATE_RETRY, TransitionState.STATE_NOTIFIED, TransitionState.STATE_EXPORTED, TransitionState.STATE_RESULT_RECEIVED, TransitionState.STATE_WAITS_FOR_USER_INTERACTION, TransitionState.STATE_WAITS_FOR_EXECUTION);

    @Inject 
    TransitionDAO transitionDAO;    
    
    @Inject 
    MdmSystemConfiguration mdmConfig;

    @Inject 
    ClusterNodeController clusterNodeController;

    // Set to true in init so that the first tick reaching the check on the master node returns
    // early; that tick clears it and later ticks run the check.
    private boolean skipNonAssignedCheck;
    
    @PostConstruct
    public void init() {
        skipNonAssignedCheck = true;
    }
    
    // Fires every minute; being non-persistent, the timer does not outlive a server shutdown, so
    // missed ticks are not replayed on restart.
    @Schedule(minute = "*/1", hour = "*", persistent = false)
    public synchronized void notAssignedCheckTimeout() {
        // Returning here leaves the skip flag untouched, so the one skipped iteration is spent on
        // the first tick where this node is master, not on the first tick overall.
        if (!clusterNodeController.isMasterNode()) {
            LOGGER.debug("skipping not assigned transitions check, because this is not the master node");
            return;
        }

        if (skipNonAssignedCheck) {
            LOGGER.info("Skipping first iteration of NotAssignedTransitionCheckerTimer");
            skipNonAssignedCheck = false;
            return;
        }
        
        checkNotAssignedTransitions();
    }
    

    void checkNotAssignedTransitions() {
        LOGGER.debug("checkNotAssignedTransitions()");

        //check active jboss nodes
        List<String> nodeNames = getActiveNodes();
        LOGGER.debug("active nodes " + nodeNames) ;

        // Guards the random pick later, since Random.nextInt(0) throws an
        // IllegalArgumentException.
        if (nodeNames.isEmpty()) {
            LOGGER.warn("could not find any active cluster nodes, cancel not assigned transition checker");
            return;
        }

        List<Transition> orphanedTransitions;
        try {
            // The cutoff is local time minus the configured minutes, converted through the system
            // default zone; with a boundary of 5 and a local time of 10:00, the cutoff passed is
            // 09:55.
            orphanedTransitions = transitionDAO.listWithoutAnyExecutors(STATUS,
                    Date.from(LocalDateTime.now().minusMinutes(mdmConfig.getClusterNotAssignedTransitionCheckUntilBoundary()).atZone(ZoneId.systemDefault()).toInstant()),
                    mdmConfig.getClusterOrphanedTransitionCheckBatch());

        } catch (PersistenceOperationException e) {
            LOGGER.error("could not check orphaned transitions", e);
            return;
        }

        rebalanceToExistingNodes(NOT_ASSIGNED_TRANSITION_CHECKER_TIMER, nodeNames, orphanedTransitions);
    }
    

    // Does nothing for an empty list. Each save is tried on its own, so a failed transition is
    // logged and the loop goes on with the rest. The executor already set on a failed object is
    // not reverted.
    void rebalanceToExistingNodes(String nameForLog, List<String> nodeNames, List<Transition> orphanedTransitions) {
        if (!orphanedTransitions.isEmpty()) {
            LOGGER.info(nameForLog + " found " + orphanedTransitions.size() + " transitions");

            // assign orphaned transitions
            Random tmpRandom = new Random();
            for (Transition orphanedTransition : orphanedTransitions) {
                // nextInt(size) yields 0 to size-1, a valid index; with two nodes each has an even
                // chance, with no regard to current load.
                String newExecutor = nodeNames.get(tmpRandom.nextInt(nodeNames.size()));
                LOGGER.debug("assign transition \"" + orphanedTransition + "\" to node " + newExecutor);
                orphanedTransition.setExecutorNode(newExecutor);

                try {
                    transitionDAO.persistOrMerge(orphanedTransition, "system");
                } catch (PersistenceOperationException e) {
                    LOGGER.error(String.format("%s: %s", "could not save transition with id \"" + orphanedTransition.getTransitionId() + "\" - database error", e.getMessage()));
                    LOGGER.error("Stacktrace of caught error", e);
                } catch (ConcurrentModificationException e) {
                    LOGGER.error(String.format("%s: %s", "could not save transition with id \"" + orphanedTransition.getTransitionId() + "\" - concurrency issue", e.getMessage()));
                    // Concurrency conflicts log their stack trace only at debug level, while
                    // database errors log theirs at error level.
                    LOGGER.debug("Stacktrace of caught error", e);
                }
            }
        }
    }

    // Keeps the names in the order the controller's collection iterates; an empty collection gives
    // an empty list, which the caller treats as no active nodes.
    List<String> getActiveNodes() {
        Collection<NodeInformation> activeNodes = clusterNodeController.getAllActiveNodes();
        List<String> nodeNames = new ArrayList<>(activeNodes.size());
        for (NodeInformation ni: activeNodes) {
            nodeNames.add(ni.getNodeName());
        }
        return nodeNames;
    }

}
