/*
 * A startup singleton whose timer fires every 30 seconds drives the app-installation transitions
 * assigned to this server node. Each run loads install_app transitions in status 11 and reads each
 * one's poll count and last poll time from its properties. The count sets a back-off interval;
 * once it has passed, an iOS MDM push goes out through APNSConnectionManager so the device reports
 * its progress. The push outcome either advances the poll properties or fails the transition with
 * a result code. The transition is then handed to TransitionStateHandler.
 */
package com.dalvavio.mobilecontrol.server.worker.appinstall;

import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.worker.apns.APNSConnectionManager;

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

/*******************************************************************************************************
 * Timed ejb task which polls the mdm client for current app installation state
 */
@Singleton
@Startup
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@DependsOn("MdmSystemConfiguration")
@Interceptors(DebugMethodCallInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class AppInstallationStateChecker implements Serializable {
   private static final long serialVersionUID = 2499292502920321007L;

   private final static Logger LOGGER = Logger.getLogger(AppInstallationStateChecker.class);

   /**
    * Upper bound on counted polls per transition; successful and connection-failed pushes both
    * raise the count.
    */
   private static final int MAX_POLL_ATTEMPTS = 30;

   @PersistenceContext
   private EntityManager em;

   @Inject
   private Event<ErrorEvent> errorEvent;

   @Inject
   private MdmSystemConfiguration config;

   @Inject
   private APNSConnectionManager apnsConnectionManager;

   @Inject
   private TransitionStateHandler transitionStateHandler;

   /*********************************************************************************************************
    * Periodically check the app install state and send a push if necessary. The transition fails after
    * MAX_POLL_ATTEMPTS polls. The interval between polls is 30s for the first 10 polls, 3min for the
    * next 10, then 1h for the rest.
    */
   @Schedule(minute = "*", second = "0,30", hour = "*", persistent = false)
   @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
   private void doWork() {
      // The timer is not persistent, so firings missed while the server is down are not replayed.
      // Each firing runs in a new transaction, overriding the class-level NOT_SUPPORTED. With
      // container concurrency and no @Lock, the singleton's default write lock keeps runs from
      // overlapping.
      Calendar cal = Calendar.getInstance();
      // "%tT" formats the time as 24-hour hours:minutes:seconds for the log line.
      String formatTemplate = "%tT";
      String formattedTime = String.format(formatTemplate, cal.getTime());
      LOGGER.debug("running app install state checker for " + formattedTime);

      List<Transition> transitions = null;
      try {
         // Selects only transitions whose executer matches this node's name; status 11 is passed
         // as a one-element list.
         TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectByExecuterAndTypeAndStatus",
                                                         Transition.class);
         tq.setParameter("param1", config.getJbossNodeName());
         tq.setParameter("param2", TransitionType.install_app);
         tq.setParameter("param3", Arrays.asList(11));
         transitions = tq.getResultList();
      } catch (Exception e) {
         String errid = UUID.randomUUID().toString();
         String msg = "could not get list of all transitions which are in app installation status";
         LOGGER.error("[id=" + errid + "] " + msg, e);
         ErrorEvent event = new ErrorEvent(e, new Date(), null, null, null, ErrorEvent.Severity.HIGH,
                                           msg, ErrorEvent.ErrorCategory.JPA, errid);
         errorEvent.fire(event);
         return;
      }

      for (Transition t : transitions) {
         boolean needsPush = false;

         // Skipped transitions are not passed to the state handler at the end of the loop.
         if (t.getPropertyValue("appInstallLastPollAttemptTimestamp") == null ||
             t.getPropertyValue("appInstallPollCount") == null ||
             t.getPropertyValue("appIdentifier") == null) {
            // Fail-safe: the settings are missing, skip this transition
            continue;
         }

         // A non-numeric value throws NumberFormatException, which is not caught here and ends the
         // run for all remaining transitions.
         Long lastPollAttemptTimestamp = Long.valueOf(t.getPropertyValue(
               "appInstallLastPollAttemptTimestamp"));
         Integer pollCount = Integer.valueOf(t.getPropertyValue("appInstallPollCount"));

         // At a count of 30 or more, the transition fails with code -66 and goes to the state
         // handler at once.
         if (pollCount >= MAX_POLL_ATTEMPTS) {
            t.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -66, "system");
            transitionStateHandler.handleTransitionState(t);
            continue;
         }

         long now = System.currentTimeMillis();

         // Counts 0–9 wait 30 s, 10–19 wait 180 s and 20–29 wait one hour. Example: count 12 with
         // the last poll 100 s ago gives 100000 < 180000, so no push this run. Because the timer
         // ticks every 30 s, the real gap is the interval rounded up to the next tick.
         if (pollCount < 10) {
            needsPush |= (now - lastPollAttemptTimestamp >= 30000);
         } else if (pollCount < 20) {
            needsPush |= (now - lastPollAttemptTimestamp >= 180000);
         } else { // < MAX_POLL_ATTEMPTS
            needsPush |= (now - lastPollAttemptTimestamp >= 3600000);
         }

         if (needsPush) {
            LOGGER.info("sending push notification to device " + t.getDevice()
                        + " to check app installation progress (pollCount=" + pollCount + ")");
            APNSConnectionManager.TriggerResult result =
                  apnsConnectionManager.sendIosMDMPushNotification(t.getDevice(), false);

            switch (result) {
               // Only a successful push moves the last poll time forward, which starts the next
               // back-off window.
               case successful:
                  t.setProperty("appInstallLastPollAttemptTimestamp",
                                String.valueOf(now));
                  t.setProperty("appInstallPollCount",
                                String.valueOf(++pollCount));
                  break;
               // Nothing changes, so the same transition is tried again on the next tick.
               case lastApnsNotLongEnoughAgo:
                  // do nothing
                  break;
               // Device and certificate problems fail the transition at once, whatever its count,
               // each with its own code.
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
               // A connection failure spends one poll but keeps the old timestamp, so the next
               // tick retries at once. At count 29 it fails with -59 instead of reaching 30.
               case connectionFailed:
                  if (pollCount >= MAX_POLL_ATTEMPTS -1) {
                     t.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -59, "system");
                  } else {
                     t.setProperty("appInstallPollCount",
                                   String.valueOf(++pollCount));
                  }
                  break;
               // Reached only for TriggerResult values not listed above; the transition is failed
               // rather than left polling.
               default:
                  LOGGER.fatal("TriggerResult not handled " + result.name()
                               + ", transition state unknown, PLEASE CHECK.");
                  t.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
                  break;
            }
         }

         // Every transition that passed the property check reaches here, whether or not a push was
         // sent or anything changed.
         transitionStateHandler.handleTransitionState(t);
      } // for
   }
}
