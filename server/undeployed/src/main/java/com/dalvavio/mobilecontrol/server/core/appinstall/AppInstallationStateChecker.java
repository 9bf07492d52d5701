/*
 * A startup singleton whose timer fires twice a minute. On each tick it loads the install-app
 * transitions in status 11 whose executer is this node. For each one that carries poll
 * bookkeeping, it sends an iOS MDM push so the device reports its installation progress. The poll
 * count and the last-attempt timestamp live as string properties on the transition, and the
 * interval backs off from 30 seconds to 3 minutes to 60 minutes. After 30 polls the transition
 * fails with code -66, and each push failure result maps to its own failure code. Each tick runs
 * in a new transaction, so property and state changes commit when the tick ends.
 */
package com.dalvavio.mobilecontrol.server.core.appinstall;

import com.dalvavio.mobilecontrol.server.apns.APNSConnectionManager;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.Schedule;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

@Singleton
@Startup
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@DependsOn("MdmSystemConfiguration")
@Interceptors(DebugMethodCallInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class AppInstallationStateChecker implements Serializable {
    private static final long serialVersionUID = 2499292502920321007L;

    /**
     * Gaps of at least 30 seconds for polls 0 to 9, 3 minutes for 10 to 19, and 60 minutes for 20
     * to 29 add up to about 5 + 30 + 600 minutes, so a transition is polled for roughly ten and a
     * half hours before it fails.
     */
    private static final int MAX_POLL_ATTEMPTS = 30;

    @Inject
    private Logger logger;

    @PersistenceContext
    private EntityManager em;

    @Inject
    private Event<ErrorEvent> errorEvent;

    @Inject
    private MdmSystemConfiguration config;

    @Inject
    private APNSConnectionManager apnsConnectionManager;

    /**
     * Fires at seconds 0 and 30 of every minute. Because the timer is non-persistent, it is not
     * stored, and ticks missed while the server is down are not replayed.
     */
    @Schedule(minute = "*", second = "0,30", hour = "*", persistent = false)
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    private void doWork() {
        Calendar cal = Calendar.getInstance();
        String formatTemplate = "%tT";
        String formattedTime = String.format(formatTemplate, cal.getTime());
        logger.debug("running app install state checker for " + formattedTime);

        List<Transition> transitions = null;

        try {

            // The parameters are this node's name, the install_app type, and a status list holding
            // only 11.
            TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectByExecuterAndTypeAndStatus", Transition.class);

            tq.setParameter("param1", config.getJbossNodeName());
            tq.setParameter("param2", TransitionType.install_app);
            // status 11: waiting for the app installation to finish
            tq.setParameter("param3", Arrays.asList(new Integer[]{11}));

            transitions = tq.getResultList();
        } catch (Exception e) {
            String errid = UUID.randomUUID().toString();
            String msg = "could not get list of all transitions which are in app installation status";
            logger.error("[id=" + errid + "] " + msg, e);
            ErrorEvent event = new ErrorEvent(e, new Date(), null, null, null, ErrorEvent.Severity.HIGH, msg,
                    ErrorEvent.ErrorCategory.JPA, errid);
            errorEvent.fire(event);
            return;
        }

        for (Transition t : transitions) {
            boolean triggerNeeded = false;

            // A transition missing any of the three properties is skipped on every tick and is
            // never pushed or failed here. appIdentifier is only checked for presence.
            if (t.getPropertyValue("appInstallLastPollAttemptTimestamp") != null
                    && t.getPropertyValue("appInstallPollCount") != null
                    && t.getPropertyValue("appIdentifier") != null) {
                // A non-numeric stored value throws NumberFormatException, which is not caught and
                // ends the tick.
                Long lastPollAttemptTimestamp = Long.valueOf(t
                        .getPropertyValue("appInstallLastPollAttemptTimestamp"));
                Integer pollCount = Integer.valueOf(t.getPropertyValue("appInstallPollCount"));

                // The limit is checked before the interval. So the tick after the 30th successful
                // push fails the transition without sending another one.
                if (pollCount >= MAX_POLL_ATTEMPTS) {
                    t.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -66, "system");
                } else {
                    long now = System.currentTimeMillis();

                    // triggerNeeded starts false, so each branch simply assigns it. For example,
                    // at pollCount 12 with the last push 150000 ms ago, 150000 < 180000 means no
                    // push; once 180000 ms have passed, a later tick sends one.
                    if (pollCount < 10) {
                        // first 10 polls in 30 seconds interval
                        triggerNeeded |= now - lastPollAttemptTimestamp >= 30000L;
                    } else if (pollCount < 20) {
                        // next 10 polls in 3 minutes interval
                        triggerNeeded |= now - lastPollAttemptTimestamp >= 180000L;
                    } else {
                        // remaining polls in 60 minutes interval
                        triggerNeeded |= now - lastPollAttemptTimestamp >= 3600000L;
                    }

                    if (triggerNeeded) {
                        logger.info("sending push notification to device " + t.getDevice()
                                + " to check app installation progress (pollCount=" + pollCount + ")");
                        APNSConnectionManager.TriggerResult result = apnsConnectionManager.sendIosMDMPushNotification(t.getDevice(), false);

                        switch (result) {
                            // Only a successful push records the time, which was taken before
                            // sending, and increments the count. These two values drive the next
                            // interval choice.
                            case successful:
                                // everything fine
                                t.setProperty("appInstallLastPollAttemptTimestamp", String.valueOf(now));
                                t.setProperty("appInstallPollCount", String.valueOf(++pollCount));
                                break;

                            // Nothing changes here, so the same interval test passes again and the
                            // next tick 30 seconds later retries.
                            case lastApnsNotLongEnoughAgo:
                                // last push was sent too recently, try again later
                                break;

                            // Each push failure result ends polling by marking the transition
                            // completely failed with its own code.
                            case noApnsDeviceData:
                                t.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -43, "system");
                                break;

                            case noApnsCert:
                                t.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -56, "system");
                                break;

                            case apnsCertExpired:
                                t.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -57, "system");
                                break;

                            case apnsCertRevoked:
                                t.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -58, "system");
                                break;

                            case connectionFailed:
                                t.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -59, "system");
                                break;

                            // Catches any result not listed above and fails the transition with
                            // code -27.
                            default:
                                logger.fatal("TriggerResult not handled " + result.name()
                                        + ", transition state unknown, PLEASE CHECK.");
                                t.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
                                break;
                        }
                    }
                }
            }
        }
    }
}
