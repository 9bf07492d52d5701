/*
 * Processes the transitions assigned to this cluster node, called by timer beans such as
 * SchedulerQueryTimerState8. handleQueryTimer0 starts due transitions in the new, delayed or retry
 * state, up to a per-node limit of active ones. The other handleQueryTimer methods find
 * transitions that have stayed in one state past a configured number of minutes and send each to
 * timeout handling. Either way, each transition is sent to the injected processor whose field
 * carries an ObjectProcessorType matching its type, found by reflection. Failures are logged and
 * fired as ErrorEvent. Everything runs without a container transaction.
 */
package com.dalvavio.mobilecontrol.server.scheduler;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.core.activationlockbypass.ActivationLockBypassObjectProcessor;
import com.dalvavio.mobilecontrol.server.core.airplay.AirPlayWizardObjectProcessor;
import com.dalvavio.mobilecontrol.server.core.appinstall.AppInstallObjectProcessor;
import com.dalvavio.mobilecontrol.server.core.appuninstall.AppUninstallObjectProcessor;
import com.dalvavio.mobilecontrol.server.core.container.ContainerLockObjectProcessor;
import com.dalvavio.mobilecontrol.server.core.container.ContainerRemoveAllSettingsObjectProcessor;
import com.dalvavio.mobilecontrol.server.core.container.ContainerResetPasswordObjectProcessor;
import com.dalvavio.mobilecontrol.server.core.container.ContainerUnlockObjectProcessor;
import com.dalvavio.mobilecontrol.server.core.decommission.DeviceDecommisonObjectProcessor;
import com.dalvavio.mobilecontrol.server.core.decommission.SMSecDecommissionObjectProcessor;
import com.dalvavio.mobilecontrol.server.core.devicelocate.DeviceLocateObjectProcessor;
import com.dalvavio.mobilecontrol.server.core.devicelock.DeviceLockObjectProcessor;
import com.dalvavio.mobilecontrol.server.core.devicewipe.DeviceWipeObjectProcessor;
import com.dalvavio.mobilecontrol.server.core.installprofile.InstallProfileObjectProcessor;
import com.dalvavio.mobilecontrol.server.core.profileuninstall.ProfileUninstallObjectProcessor;
import com.dalvavio.mobilecontrol.server.core.removelockcode.RemoveLockCodeObjectProcessor;
import com.dalvavio.mobilecontrol.server.core.resetappprotection.ResetAppProtectionPasswordObjectProcessor;
import com.dalvavio.mobilecontrol.server.core.taskbundle.TaskBundleObjectProcessor;
import com.dalvavio.mobilecontrol.server.core.triggersmsecscannow.TriggerSmsecScanNowObjectProcessor;
import com.dalvavio.mobilecontrol.server.enrollment.EnrollmentObjectProcessor;
import com.dalvavio.mobilecontrol.server.enrollment.ReconfigureSmcAppObjectProcessor;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.message.MessageObjectProcessor;
import com.dalvavio.mobilecontrol.server.sync.SynchronizationObjectProcessor;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;

import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.ejb.DependsOn;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@DependsOn({ "MdmSystemConfiguration" })
@Interceptors(DebugMethodCallInterceptor.class)
public class SchedulerWorker implements Serializable {

	private static final long serialVersionUID = 3824379408627367127L;

	// These are the states a transition must be in to be started by handleQueryTimer0, and
	// handleTransitionStateToBeStarted checks the same three; the lists are public and shared as
	// query parameters, so they are made unmodifiable.
	public static final List<Integer> STATE_FOR_QUERY_0 = Collections.unmodifiableList(Arrays.asList(TransitionState.STATE_NEW, TransitionState.STATE_DELAYED, TransitionState.STATE_RETRY));

	// Each single-state list is the state that the handleQueryTimer method with the same number
	// scans for overdue transitions.
	public static final List<Integer> STATE_FOR_QUERY_6 = Collections.unmodifiableList(Arrays.asList(TransitionState.STATE_NOTIFIED));

	public static final List<Integer> STATE_FOR_QUERY_7 = Collections.unmodifiableList(Arrays.asList(TransitionState.STATE_EXPORTED));

	public static final List<Integer> STATE_FOR_QUERY_8 = Collections.unmodifiableList(Arrays.asList(TransitionState.STATE_RESULT_RECEIVED));

	public static final List<Integer> STATE_FOR_QUERY_11 = Collections.unmodifiableList(Arrays.asList(TransitionState.STATE_WAITS_FOR_USER_INTERACTION));

	// These states count as holding one of this node's active slots in handleQueryTimer0;
	// transitions that are new, delayed or waiting to retry do not.
	public static final List<Integer> STATES_FOR_MAX_ACTIVE = Collections.unmodifiableList(Arrays.asList(TransitionState.STATE_STARTED, TransitionState.STATE_NOTIFIED, TransitionState.STATE_EXPORTED));

	@Inject
	private Logger logger;

	@Inject
	private MdmSystemConfiguration config;

	@Inject
	private Event<ErrorEvent> errorEvents;

	// Each processor field is tagged with ObjectProcessorType so getObjectProcessor can select it
	// by transition type. A type with no tagged field gets no processor. If two fields carried the
	// same type, which one is used would depend on reflection order.
	@ObjectProcessorType(transitionType = TransitionType.enroll)
	@Inject
	private EnrollmentObjectProcessor enrollmentObjectProcessor;

	@ObjectProcessorType(transitionType = TransitionType.sync)
	@Inject
	private SynchronizationObjectProcessor synchronizationObjectProcessor;

	@ObjectProcessorType(transitionType = TransitionType.send_msg)
	@Inject
	private MessageObjectProcessor messageObjectProcessor;

	@ObjectProcessorType(transitionType = TransitionType.lock)
	@Inject
	private DeviceLockObjectProcessor deviceLockObjectProcessor;

	@ObjectProcessorType(transitionType = TransitionType.unlock)
	@Inject
	private RemoveLockCodeObjectProcessor removeLockCodeObjectProcessor;

	@ObjectProcessorType(transitionType = TransitionType.install_profile)
	@Inject
	private InstallProfileObjectProcessor installProfileObjectProcessor;

	@ObjectProcessorType(transitionType = TransitionType.uninstall_profile)
	@Inject
	private ProfileUninstallObjectProcessor profileUninstallObjectProcessor;

	@ObjectProcessorType(transitionType = TransitionType.install_app)
	@Inject
	private AppInstallObjectProcessor appInstallObjectProcessor;

	@ObjectProcessorType(transitionType = TransitionType.uninstall_app)
	@Inject
	private AppUninstallObjectProcessor appUninstallObjectProcessor;

	@ObjectProcessorType(transitionType = TransitionType.decommission)
	@Inject
	private DeviceDecommisonObjectProcessor deviceDecommissionObjectProcessor;

	@ObjectProcessorType(transitionType = TransitionType.wipe)
	@Inject
	private DeviceWipeObjectProcessor deviceWipeObjectProcessor;

	@ObjectProcessorType(transitionType = TransitionType.locate)
	@Inject
	private DeviceLocateObjectProcessor deviceLocateObjectProcessor;

	@ObjectProcessorType(transitionType = TransitionType.taskbundle)
	@Inject
	private TaskBundleObjectProcessor taskBundleObjectProcessor;

	@ObjectProcessorType(transitionType = TransitionType.airplay)
	@Inject
	private AirPlayWizardObjectProcessor airPlayWizardObjectProcessor;

	@ObjectProcessorType(transitionType = TransitionType.reset_app_protection_password)
	@Inject
	private ResetAppProtectionPasswordObjectProcessor resetAppProtectionPasswordObjectProcessor;

	@ObjectProcessorType(transitionType = TransitionType.container_lock)
	@Inject
	private ContainerLockObjectProcessor containerLockObjectProcessor;

	@ObjectProcessorType(transitionType = TransitionType.container_unlock)
	@Inject
	private ContainerUnlockObjectProcessor containerUnlockObjectProcessor;

	@ObjectProcessorType(transitionType = TransitionType.container_remove_all_settings)
	@Inject
	private ContainerRemoveAllSettingsObjectProcessor containerRemoveAllSettingsObjectProcessor;

	@ObjectProcessorType(transitionType = TransitionType.container_reset_password)
	@Inject
	private ContainerResetPasswordObjectProcessor containerResetPasswordObjectProcessor;

	@ObjectProcessorType(transitionType = TransitionType.reconfigure_smc_app)
	@Inject
	private ReconfigureSmcAppObjectProcessor reconfigureSmcAppObjectProcessor;

	@ObjectProcessorType(transitionType = TransitionType.activation_lock_bypass)
	@Inject
	private ActivationLockBypassObjectProcessor activationLockBypassObjectProcessor;

	@ObjectProcessorType(transitionType = TransitionType.decommission_smsec)
	@Inject
	private SMSecDecommissionObjectProcessor smSecDecommissionObjectProcessor;

	@ObjectProcessorType(transitionType = TransitionType.trigger_smsec_scan_now)
	@Inject
	private TriggerSmsecScanNowObjectProcessor triggerSmsecScanNowObjectProcessor;

	@PersistenceContext
	private EntityManager em;

	// Counts this node's transitions in the started, notified or exported states, then fetches
	// start-ready transitions for this node with the current time as the date parameter. It
	// fetches only as many as there are free slots and starts each one in turn.
	public void handleQueryTimer0() {
		try {
			TypedQuery<Number> tqActive = em.createNamedQuery("Transition.countByExecuterAndStatus", Number.class);
			tqActive.setParameter("param1", config.getJbossNodeName());
			tqActive.setParameter("param2", STATES_FOR_MAX_ACTIVE);
			// Reading the count as Number accepts whichever numeric type the query returns;
			// intValue narrows it.
			int activeTransitionCount = tqActive.getSingleResult().intValue();
			TypedQuery<Transition> tq = em.createNamedQuery("Transition.select_all_by_status_executor_scheduled_date",
			        Transition.class);
			tq.setParameter("param1", STATE_FOR_QUERY_0);
			tq.setParameter("param2", config.getJbossNodeName());
			tq.setParameter("param3", new Date());
			// only start as many transitions as there are free slots left
			int openSlots = config.getCoreMaxActiveTransitionCount() - activeTransitionCount;
			tq.setMaxResults(openSlots > 0 ? openSlots : 0);
			List<Transition> transitions = tq.getResultList();
			for (Transition t : transitions) {
				handleTransitionStateToBeStarted(t);
			}
		} catch (Exception e) {
			logger.error("could not handle query state 0", e);
			errorEvents.fire(new ErrorEvent(e, new Date(), null, null, null, ErrorEvent.Severity.HIGH,
			        "could not handle query state 0", ErrorEvent.ErrorCategory.JPA, UUID.randomUUID().toString()));
		}
	}

	// Hands each notified transition of this node that the named query selects against the cutoff
	// to handleTransitionStateTimedOut.
	public void handleQueryTimer6() {
		// The cutoff is now minus the configured timeout in minutes; the long literal keeps the
		// product from overflowing int, so a timeout of 30 puts the cutoff 1,800,000 ms back.
		Date date = new Date(System.currentTimeMillis() - 60000L * config.getCoreNotifiedTimeout());
		try {
			List<Transition> transitions = getTransitionsForTimer(STATE_FOR_QUERY_6, date);
			for (Transition t : transitions) {
				handleTransitionStateTimedOut(t);
			}
		} catch (Exception e) {
			logger.error("could not handle query state 6", e);
			errorEvents.fire(new ErrorEvent(e, new Date(), null, null, null, ErrorEvent.Severity.HIGH,
			        "could not handle query state 6", ErrorEvent.ErrorCategory.JPA, UUID.randomUUID().toString()));
		}
	}

	// Follows the same flow as handleQueryTimer6, for the exported state and with its own
	// configured timeout.
	public void handleQueryTimer7() {
		Date date = new Date(System.currentTimeMillis() - 60000L * config.getCoreExportedTimeout());
		try {
			List<Transition> transitions = getTransitionsForTimer(STATE_FOR_QUERY_7, date);
			for (Transition t : transitions) {
				handleTransitionStateTimedOut(t);
			}
		} catch (Exception e) {
			logger.error("could not handle query state 7", e);
			errorEvents.fire(new ErrorEvent(e, new Date(), null, null, null, ErrorEvent.Severity.HIGH,
			        "could not handle query state 7", ErrorEvent.ErrorCategory.JPA, UUID.randomUUID().toString()));
		}
	}

	// Follows the same flow for the result-received state; SchedulerQueryTimerState8 calls it on
	// each timer expiry while the legacy-level flag is set.
	public void handleQueryTimer8() {
		Date date = new Date(System.currentTimeMillis() - 60000L * config.getCoreResultReceivedTimeout());
		try {
			List<Transition> transitions = getTransitionsForTimer(STATE_FOR_QUERY_8, date);
			for (Transition t : transitions) {
				handleTransitionStateTimedOut(t);
			}
		} catch (Exception e) {
			logger.error("could not handle query state 8", e);
			errorEvents.fire(new ErrorEvent(e, new Date(), null, null, null, ErrorEvent.Severity.HIGH,
			        "could not handle query state 8", ErrorEvent.ErrorCategory.JPA, UUID.randomUUID().toString()));
		}
	}

	// Follows the same flow for transitions waiting for user interaction, with the cutoff taken
	// from that state's timeout.
	public void handleQueryTimer11() {
		Date date = new Date(System.currentTimeMillis() - 60000L * config.getCoreWaitsForUserInteractionTimeout());
		try {
			List<Transition> transitions = getTransitionsForTimer(STATE_FOR_QUERY_11, date);
			for (Transition t : transitions) {
				handleTransitionStateTimedOut(t);
			}
		} catch (Exception e) {
			logger.error("could not handle query state 11", e);
			errorEvents.fire(new ErrorEvent(e, new Date(), null, null, null, ErrorEvent.Severity.HIGH,
			        "could not handle query state 11", ErrorEvent.ErrorCategory.JPA, UUID.randomUUID().toString()));
		}
	}

	// Runs the query shared by the timeout scans, filtered by the given states, this node's name
	// as executor and the cutoff date. Unlike handleQueryTimer0 it sets no row limit, so every
	// match is returned in one list.
	private List<Transition> getTransitionsForTimer(List<Integer> transitionStates, Date date) {
		TypedQuery<Transition> tq = em.createNamedQuery("Transition.select_all_by_status_executor_update_date",
		        Transition.class);
		tq.setParameter("param1", transitionStates);
		tq.setParameter("param2", config.getJbossNodeName());
		tq.setParameter("param3", date);
		return tq.getResultList();
	}

	// The method is public, so it checks the status again: a transition in any other state is
	// logged as fatal and not started, whoever the caller is.
	public void handleTransitionStateToBeStarted(Transition t) {
		if (!Integer.valueOf(TransitionState.STATE_NEW).equals(t.getStatus()) && !Integer.valueOf(TransitionState.STATE_DELAYED).equals(t.getStatus())
		        && !Integer.valueOf(TransitionState.STATE_RETRY).equals(t.getStatus())) {
			logger.fatal("could not handle state for " + t);
		} else {
			try {
				ObjectProcessor op = getObjectProcessor(t.getTransitionType());
				// The processor gets only the id, so it works from that id rather than from the
				// entity fetched by the scan.
				op.handleTransition(t.getTransitionId());
			} catch (PersistenceException e) {
				logger.error("could not process " + t);
				errorEvents
				        .fire(new ErrorEvent(e, new Date(), null, null, null, ErrorEvent.Severity.HIGH,
				                "could not process " + t, ErrorEvent.ErrorCategory.JPA, UUID.randomUUID().toString()));
			}
		}
	}

	// There is no status check here, unlike the start path; the timer queries have already
	// selected transitions by state.
	public void handleTransitionStateTimedOut(Transition t) {
		try {
			ObjectProcessor op = getObjectProcessor(t.getTransitionType());
			op.handleTransitionTimeout(t.getTransitionId());
		} catch (PersistenceException e) {
			logger.error("could not process " + t);
			errorEvents.fire(new ErrorEvent(e, new Date(), null, null, null, ErrorEvent.Severity.HIGH,
			        "could not process " + t, ErrorEvent.ErrorCategory.JPA, UUID.randomUUID().toString()));
		}
	}

	// Scans the declared fields on every call and returns the value, on this instance, of the
	// first field whose ObjectProcessorType matches, which is the injected processor.
	// getDeclaredFields returns fields in no defined order. Private fields can be read without
	// setAccessible because the caller is the declaring class. An access error is logged and the
	// scan goes on, and if nothing matches the result is null.
	private ObjectProcessor getObjectProcessor(TransitionType transitionType) {
		Field[] fields = SchedulerWorker.class.getDeclaredFields();
		for (Field f : fields) {
			ObjectProcessorType objectProcessor = f.getAnnotation(ObjectProcessorType.class);
			if (objectProcessor != null && objectProcessor.transitionType().equals(transitionType)) {
				try {
					return (ObjectProcessor) f.get(this);
				} catch (IllegalArgumentException | IllegalAccessException e) {
					logger.error(e);
				}
			}
		}
		return null;
	}

	// Runtime retention is needed for getAnnotation to see the tag at run time, and the field
	// target limits it to fields.
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface ObjectProcessorType {

		public TransitionType transitionType();

	}

}
