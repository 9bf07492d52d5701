/*
 * Reassigns transitions whose executor node is no longer active in the cluster. An interval timer
 * created at startup calls checkOrphanedTransitions, which proceeds only on the node that
 * ClusterNodeController's cached view marks as master. The check collects the active node names
 * and asks TransitionList for transitions in the listed states whose executor is not among them.
 * It then reloads each one, gives it a randomly chosen active node and saves it, calling
 * transitionGateway.clean once afterwards. The dependency on ClusterNodeController makes that bean
 * start first, so its master and active-node data are loaded before the timer is set up.
 */
package com.dalvavio.mobilecontrol.server.cluster;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionGateway;
import com.dalvavio.mobilecontrol.server.transition.TransitionList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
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
@DependsOn(value = {"ClusterNodeController"})
@Interceptors(value = { DebugMethodCallInterceptor.class })
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class OrphanedTransitionChecker implements Serializable {

    private static final long serialVersionUID = 4547715709960163454L;

    // Used as the timer's info value; timeout compares against it, so only this timer triggers the
    // check.
    private static final String ORPHANED_TRANSITION_CHECKER_TIMER = "OrphanedTransitionCheckerTimer";

    @Inject
    Logger logger;

    @Resource
    TimerService timerService;

    @EJB
    TransitionList transitionList;

    @EJB
    TransitionGateway transitionGateway;

    @Inject
    MdmSystemConfiguration mdmConfig;

    @Inject
    ClusterNodeController clusterNodeController;

    @PostConstruct
    public void init() {
        // The first check comes after 60 s. The interval is the configured seconds times 1000, so
        // a setting of 300 gives 300000 ms.
        Long delayedtransitionCheck = 1000 * 60l;
        Long orphanedTransitionCheckInterval = mdmConfig.getClusterOrphanedTransitionCheckInterval() * 1000l;
        logger.info("starting orphaned transition check in " + delayedtransitionCheck + "ms");
        // The false flag makes the timer non-persistent, so it is not kept across restarts and is
        // created anew by each init.
        timerService.createIntervalTimer(delayedtransitionCheck, orphanedTransitionCheckInterval, new TimerConfig(
                ORPHANED_TRANSITION_CHECKER_TIMER, false));
    }

    @Timeout
    public void timeout(Timer timer) {
        if (ORPHANED_TRANSITION_CHECKER_TIMER.equals(timer.getInfo())) {
            logger.debug("received " + timer.getInfo() + " timeout");
            checkOrphanedTransitions();
        }
    }

    private void checkOrphanedTransitions() {
        logger.debug("checkOrphanedTransitions()");
        // The timer fires on every node, but only the node whose cached master name matches its
        // own goes on to reassign transitions.
        if (!clusterNodeController.isMasterNode()) {
            logger.debug("skipping orphaned transitions check, because this is not the master node");
            return;
        }

        // This is the snapshot from the controller's last reload, so it can be up to a minute old.
        Collection<NodeInformation> activeNodes = clusterNodeController.getAllActiveNodes();
        List<String> nodeNames = new ArrayList<String>(activeNodes.size());
        for (NodeInformation ni : activeNodes) {
            nodeNames.add(ni.getNodeName());
        }
        logger.debug("active nodes " + nodeNames);
        // Returning here also keeps the random pick below from calling nextInt(0).
        if (nodeNames.isEmpty()) {
            logger.warn("could not find any active cluster nodes, cancel orphaned transition checker");
            return;
        }

        // transition states that are checked for orphaned executors
        List<Integer> status = new ArrayList<>();
        status.add(Integer.valueOf(-1));
        status.add(Integer.valueOf(0));
        status.add(Integer.valueOf(1));
        status.add(Integer.valueOf(6));
        status.add(Integer.valueOf(7));
        status.add(Integer.valueOf(8));
        status.add(Integer.valueOf(11));

        List<Transition> orphanedTransitions;
        try {
            // A failure while listing aborts this run only; the next timer tick tries again.
            orphanedTransitions = transitionList.listWithoutGivenExecutors(nodeNames, status);
        } catch (PersistenceOperationException | ConcurrentModificationException ex) {
            logger.error("could not check orphaned transitions", ex);
            return;
        }
        if (!orphanedTransitions.isEmpty()) {
            logger.info("found " + orphanedTransitions.size() + " orphaned transitions");
            Random tmpRandom = new Random();
            
            for (Transition orphanedTransition : orphanedTransitions) {
                
                // Each transition gets its own random pick, so a batch spreads across nodes. With
                // three active nodes, each has a one-in-three chance per transition.
                String newExecutor = nodeNames.get(tmpRandom.nextInt(nodeNames.size()));
                // get transition from db so we assign the node to the latest version
                Transition refreshed = null;
                try {
                    // Lookup failures skip only the affected transition, so the rest of the batch
                    // is still reassigned.
                    refreshed = transitionGateway.find(orphanedTransition.getTransitionId(), orphanedTransition.getCustomer().getCustomerId());
                } catch (ObjectNotFoundException ex) {
                    logger.error("could not find transition with id \"" + orphanedTransition.getTransitionId() + "\"", ex);
                    continue;
                } catch (PersistenceOperationException ex) {
                    logger.error("could not find transition with id \"" + orphanedTransition.getTransitionId() + "\" - database error", ex);
                    continue;
                } catch (ConcurrentModificationException ex) {
                    logger.error("could not find transition with id \"" + orphanedTransition.getTransitionId() + "\" - concurrency issue", ex);
                    continue;
                } catch (NonUniqueException ex) {
                    logger.error("could not find transition with id \"" + orphanedTransition.getTransitionId() + "\" - conflicting multiple results", ex);
                    continue;
                }


                logger.info("assign transition \"" + refreshed + "\" to node " + newExecutor);
                // refreshed is non-null here because every failed lookup above continues the loop.
                refreshed.setExecutorNode(newExecutor);
                try {
                    // Save failures are logged and the loop moves on to the next transition.
                    transitionGateway.save(refreshed, "system");
                } catch (PersistenceOperationException ex) {
                    logger.error("could not save transition with id \"" + refreshed.getTransitionId() + "\" - database error", ex);
                } catch (ConcurrentModificationException ex) {
                    logger.error("could not save transition with id \"" + refreshed.getTransitionId() + "\" - concurrency issue", ex);
                } catch (NonUniqueException ex) {
                    logger.error("could not save transition with id \"" + refreshed.getTransitionId() + "\" - conflicting multiple results", ex);
                }

                
            }

            // Called once per run, after all reassignments, and only when orphaned transitions
            // were found.
            transitionGateway.clean();
        }
    }

}
