/*
 * Drives timer-triggered processing of Transition records that belong to this server node. The
 * state-0 timer starts new, delayed or retried transitions up to a free-slot limit. The other
 * timers each query one waiting state with a cutoff date built from a configured timeout, and hand
 * every match to timeout handling. Both paths pick the processor to call by scanning this class's
 * fields for an ObjectProcessorType annotation that matches the transition type, so the injected
 * processor fields work as a type-to-processor table. Failures are logged and published as
 * ErrorEvent instances instead of reaching the timer caller.
 */
package com.dalvavio.mobilecontrol.server.worker.scheduler;

import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.worker.objectprocessor.AbstractObjectProcessor;
import com.dalvavio.mobilecontrol.server.worker.objectprocessor.ActivationLockBypassObjectProcessor;
import com.dalvavio.mobilecontrol.server.worker.objectprocessor.AirPlayWizardObjectProcessor;
import com.dalvavio.mobilecontrol.server.worker.objectprocessor.AppInstallObjectProcessor;
import com.dalvavio.mobilecontrol.server.worker.objectprocessor.AppUninstallObjectProcessor;
import com.dalvavio.mobilecontrol.server.worker.objectprocessor.ContainerLockObjectProcessor;
import com.dalvavio.mobilecontrol.server.worker.objectprocessor.ContainerRemoveAllSettingsObjectProcessor;
import com.dalvavio.mobilecontrol.server.worker.objectprocessor.ContainerResetPasswordObjectProcessor;
import com.dalvavio.mobilecontrol.server.worker.objectprocessor.ContainerUnlockObjectProcessor;
import com.dalvavio.mobilecontrol.server.worker.objectprocessor.DeviceDecommisonObjectProcessor;
import com.dalvavio.mobilecontrol.server.worker.objectprocessor.DeviceLocateObjectProcessor;
import com.dalvavio.mobilecontrol.server.worker.objectprocessor.DeviceLockObjectProcessor;
import com.dalvavio.mobilecontrol.server.worker.objectprocessor.DeviceWipeObjectProcessor;
import com.dalvavio.mobilecontrol.server.worker.objectprocessor.DisableLostModeObjectProcessor;
import com.dalvavio.mobilecontrol.server.worker.objectprocessor.EnableLostModeObjectProcessor;
import com.dalvavio.mobilecontrol.server.worker.objectprocessor.EnrollmentObjectProcessor;
import com.dalvavio.mobilecontrol.server.worker.objectprocessor.InstallProfileObjectProcessor;
import com.dalvavio.mobilecontrol.server.worker.objectprocessor.MessageObjectProcessor;
import com.dalvavio.mobilecontrol.server.worker.objectprocessor.ProfileUninstallObjectProcessor;
import com.dalvavio.mobilecontrol.server.worker.objectprocessor.ReconfigureSmcAppObjectProcessor;
import com.dalvavio.mobilecontrol.server.worker.objectprocessor.RemoveLockCodeObjectProcessor;
import com.dalvavio.mobilecontrol.server.worker.objectprocessor.ResetAppProtectionPasswordObjectProcessor;
import com.dalvavio.mobilecontrol.server.worker.objectprocessor.SMSecDecommissionObjectProcessor;
import com.dalvavio.mobilecontrol.server.worker.objectprocessor.ScheduleOsUpdateObjectProcessor;
import com.dalvavio.mobilecontrol.server.worker.objectprocessor.ScreamObjectProcessor;
import com.dalvavio.mobilecontrol.server.worker.objectprocessor.SynchronizationObjectProcessor;
import com.dalvavio.mobilecontrol.server.worker.objectprocessor.TaskBundleObjectProcessor;
import com.dalvavio.mobilecontrol.server.worker.objectprocessor.TriggerSmsecScanNowObjectProcessor;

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

/**
 * Stateless bean whose business methods run with no container transaction (NOT_SUPPORTED), so any
 * transactional work happens inside the processors it calls. It declares a dependency on the
 * MdmSystemConfiguration bean, whose values it reads on every timer run.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@DependsOn("MdmSystemConfiguration")
@Interceptors(DebugMethodCallInterceptor.class)
public class SchedulerWorker {
	private static final Logger LOGGER = Logger
			.getLogger(SchedulerWorker.class);

	/**
	 * States the start timer selects. They must match the three states accepted by
	 * handleTransitionStateToBeStarted; any other selected transition is only logged as fatal and
	 * skipped.
	 */
	public static final List<Integer> STATE_FOR_QUERY_0 = Collections
			.unmodifiableList(Arrays.asList(TransitionState.STATE_NEW, TransitionState.STATE_DELAYED, TransitionState.STATE_RETRY));
	/**
	 * One-element state lists, each passed as the state parameter by its timeout timer. They are
	 * wrapped unmodifiable because they are public and shared.
	 */
	public static final List<Integer> STATE_FOR_QUERY_6 = Collections
			.unmodifiableList(Arrays.asList(TransitionState.STATE_NOTIFIED));
	public static final List<Integer> STATE_FOR_QUERY_7 = Collections
			.unmodifiableList(Arrays.asList(TransitionState.STATE_EXPORTED));
	public static final List<Integer> STATE_FOR_QUERY_8 = Collections
			.unmodifiableList(Arrays.asList(TransitionState.STATE_RESULT_RECEIVED));
	public static final List<Integer> STATE_FOR_QUERY_11 = Collections
			.unmodifiableList(Arrays.asList(TransitionState.STATE_WAITS_FOR_USER_INTERACTION));
	public static final List<Integer> STATE_FOR_QUERY_13 = Collections
			.unmodifiableList(Arrays.asList(TransitionState.STATE_WAITS_FOR_EXECUTION));
	/**
	 * States counted as taking an execution slot on this node. handleQueryTimer0 subtracts their
	 * count from the configured maximum to size its batch.
	 */
	public static final List<Integer> STATES_FOR_MAX_ACTIVE = Collections
			.unmodifiableList(Arrays.asList(TransitionState.STATE_STARTED, TransitionState.STATE_NOTIFIED, TransitionState.STATE_EXPORTED));

	/**
	 * Supplies the node name that scopes every query, plus the active-transition limit and the
	 * per-state timeouts, in minutes, that the timers read.
	 */
	@Inject
	private MdmSystemConfiguration config;

	/**
	 * Channel on which every caught failure in this bean is published as a HIGH severity,
	 * JPA-category ErrorEvent with a fresh random UUID.
	 */
	@Inject
	private Event<ErrorEvent> errorEvents;

	/**
	 * Each processor field below is reachable only through its ObjectProcessorType annotation in
	 * getObjectProcessor. Supporting a new transition type needs a new injected field with that
	 * annotation. Two fields with the same type would make the choice depend on reflection field
	 * order.
	 */
	@Inject
	@ObjectProcessorType(transitionType = TransitionType.enroll)
	private EnrollmentObjectProcessor enrollmentObjectProcessor;

	@Inject
	@ObjectProcessorType(transitionType = TransitionType.sync)
	private SynchronizationObjectProcessor synchronizationObjectProcessor;

	@Inject
	@ObjectProcessorType(transitionType = TransitionType.send_msg)
	private MessageObjectProcessor messageObjectProcessor;

	@Inject
	@ObjectProcessorType(transitionType = TransitionType.lock)
	private DeviceLockObjectProcessor deviceLockObjectProcessor;

	@Inject
	@ObjectProcessorType(transitionType = TransitionType.unlock)
	private RemoveLockCodeObjectProcessor removeLockCodeObjectProcessor;

	@Inject
	@ObjectProcessorType(transitionType = TransitionType.install_profile)
	private InstallProfileObjectProcessor installProfileObjectProcessor;

	@Inject
	@ObjectProcessorType(transitionType = TransitionType.uninstall_profile)
	private ProfileUninstallObjectProcessor profileUninstallObjectProcessor;

	@Inject
	@ObjectProcessorType(transitionType = TransitionType.install_app)
	private AppInstallObjectProcessor appInstallObjectProcessor;

	@Inject
	@ObjectProcessorType(transitionType = TransitionType.uninstall_app)
	private AppUninstallObjectProcessor appUninstallObjectProcessor;

	@Inject
	@ObjectProcessorType(transitionType = TransitionType.decommission)
	private DeviceDecommisonObjectProcessor deviceDecommissionObjectProcessor;

	@Inject
	@ObjectProcessorType(transitionType = TransitionType.wipe)
	private DeviceWipeObjectProcessor deviceWipeObjectProcessor;

	@Inject
	@ObjectProcessorType(transitionType = TransitionType.locate)
	private DeviceLocateObjectProcessor deviceLocateObjectProcessor;

	@Inject
	@ObjectProcessorType(transitionType = TransitionType.taskbundle)
	private TaskBundleObjectProcessor taskBundleObjectProcessor;

	@Inject
	@ObjectProcessorType(transitionType = TransitionType.airplay)
	private AirPlayWizardObjectProcessor airPlayWizardObjectProcessor;

	@Inject
	@ObjectProcessorType(transitionType = TransitionType.reset_app_protection_password)
	private ResetAppProtectionPasswordObjectProcessor resetAppProtectionPasswordObjectProcessor;

	@Inject
	@ObjectProcessorType(transitionType = TransitionType.container_lock)
	private ContainerLockObjectProcessor containerLockObjectProcessor;

	@Inject
	@ObjectProcessorType(transitionType = TransitionType.container_unlock)
	private ContainerUnlockObjectProcessor containerUnlockObjectProcessor;

	@Inject
	@ObjectProcessorType(transitionType = TransitionType.container_remove_all_settings)
	private ContainerRemoveAllSettingsObjectProcessor containerRemoveAllSettingsObjectProcessor;

	@Inject
	@ObjectProcessorType(transitionType = TransitionType.container_reset_password)
	private ContainerResetPasswordObjectProcessor containerResetPasswordObjectProcessor;

	@Inject
	@ObjectProcessorType(transitionType = TransitionType.reconfigure_smc_app)
	private ReconfigureSmcAppObjectProcessor reconfigureSmcAppObjectProcessor;

	@Inject
	@ObjectProcessorType(transitionType = TransitionType.activation_lock_bypass)
	private ActivationLockBypassObjectProcessor activationLockBypassObjectProcessor;

	@Inject
	@ObjectProcessorType(transitionType = TransitionType.decommission_smsec)
	private SMSecDecommissionObjectProcessor smSecDecommissionObjectProcessor;

	@Inject
	@ObjectProcessorType(transitionType = TransitionType.trigger_smsec_scan_now)
	private TriggerSmsecScanNowObjectProcessor triggerSmsecScanNowObjectProcessor;

	@Inject
	@ObjectProcessorType(transitionType = TransitionType.schedule_os_update)
	private ScheduleOsUpdateObjectProcessor scheduleOsUpdateObjectProcessor;

	@Inject
	@ObjectProcessorType(transitionType = TransitionType.enable_lost_mode)
	private EnableLostModeObjectProcessor enableLostModeObjectProcessor;

	@Inject
	@ObjectProcessorType(transitionType = TransitionType.disable_lost_mode)
	private DisableLostModeObjectProcessor disableLostModeObjectProcessor;

	@Inject
	@ObjectProcessorType(transitionType = TransitionType.scream)
	private ScreamObjectProcessor screamObjectProcessor;

	@PersistenceContext
	private EntityManager em;

	/**
	 * Starts this node's pending transitions without letting its active count go past the
	 * configured maximum, in batches of at most 1000.
	 */
	public void handleQueryTimer0() {
		try {
			// Counts this node's transitions in the started, notified or exported states.
			TypedQuery<Number> tqActive = em
					.createNamedQuery("Transition.countByExecuterAndStatus",
							Number.class);
			tqActive.setParameter("param1", config.getJbossNodeName());
			tqActive.setParameter("param2", STATES_FOR_MAX_ACTIVE);
			int activeTransitionCount = tqActive.getSingleResult()
					.intValue();

			// The query gets the new, delayed and retry states, this node's name and the current
			// time as its three parameters.
			TypedQuery<Transition> tq = em
					.createNamedQuery(
							"Transition.select_all_by_status_executor_scheduled_date",
							Transition.class);
			tq.setParameter("param1", STATE_FOR_QUERY_0);
			tq.setParameter("param2", config.getJbossNodeName());
			tq.setParameter("param3", new Date());
			// Example: a maximum of 50 with 20 active gives min(1000, 30) = 30 rows. A maximum of
			// 5000 with 100 active is capped at 1000. A maximum of 10 with 12 active gives -2.
			int openSlots = (int) Math.min(1000,
					config.getCoreMaxActiveTransitionCount()
							- activeTransitionCount);
			// JPA rejects a negative max-results value with IllegalArgumentException, so a node
			// already over its limit is clamped to 0.
			tq.setMaxResults(openSlots > 0 ? openSlots : 0);
			List<Transition> transitions = tq.getResultList();
			// The try wraps the whole loop. An exception other than PersistenceException from one
			// transition therefore ends this run for every later transition in the list. Those
			// remain for a later run only if the query still selects them.
			for (Transition t : transitions) {
				handleTransitionStateToBeStarted(t);
			}
		} catch (Exception e) {
			LOGGER.error("could not handle query state 0", e);
			errorEvents.fire(new ErrorEvent(e, new Date(), null, null, null,
					ErrorEvent.Severity.HIGH, "could not handle query state 0",
					ErrorEvent.ErrorCategory.JPA, UUID.randomUUID().toString()));
		}
	}

	/**
	 * Times out transitions that have stayed in the notified state past the configured notified
	 * timeout.
	 */
	public void handleQueryTimer6() {
		// The cutoff is now minus the timeout in minutes; for example, 30 minutes subtracts 1000 *
		// 60 * 30 = 1,800,000 ms. The 1000L literal makes the product long, so large minute values
		// don't overflow int.
		Date date = new Date(System.currentTimeMillis() - 1000L * 60
				* config.getCoreNotifiedTimeout());
		try {
			// Unlike the start timer, no batch limit applies here: every matching row is loaded
			// and handled in this run.
			List<Transition> transitions = getTransitionsForTimer(
					STATE_FOR_QUERY_6, date);
			for (Transition t : transitions) {
				handleTransitionStateTimedOut(t);
			}
		} catch (Exception e) {
			LOGGER.error("could not handle query state 6", e);
			errorEvents.fire(new ErrorEvent(e, new Date(), null, null, null,
					ErrorEvent.Severity.HIGH, "could not handle query state 6",
					ErrorEvent.ErrorCategory.JPA, UUID.randomUUID().toString()));
		}
	}

	/**
	 * Same pattern as the notified timer, for the exported state and the exported timeout.
	 */
	public void handleQueryTimer7() {
		Date date = new Date(System.currentTimeMillis() - 1000L * 60
				* config.getCoreExportedTimeout());
		try {
			List<Transition> transitions = getTransitionsForTimer(
					STATE_FOR_QUERY_7, date);
			for (Transition t : transitions) {
				handleTransitionStateTimedOut(t);
			}
		} catch (Exception e) {
			LOGGER.error("could not handle query state 7", e);
			errorEvents.fire(new ErrorEvent(e, new Date(), null, null, null,
					ErrorEvent.Severity.HIGH, "could not handle query state 7",
					ErrorEvent.ErrorCategory.JPA, UUID.randomUUID().toString()));
		}
	}

	/**
	 * Same pattern for transitions in the result-received state, using the result-received
	 * timeout.
	 */
	public void handleQueryTimer8() {
		Date date = new Date(System.currentTimeMillis() - 1000L * 60
				* config.getCoreResultReceivedTimeout());
		try {
			List<Transition> transitions = getTransitionsForTimer(
					STATE_FOR_QUERY_8, date);
			for (Transition t : transitions) {
				handleTransitionStateTimedOut(t);
			}
		} catch (Exception e) {
			LOGGER.error("could not handle query state 8", e);
			errorEvents.fire(new ErrorEvent(e, new Date(), null, null, null,
					ErrorEvent.Severity.HIGH, "could not handle query state 8",
					ErrorEvent.ErrorCategory.JPA, UUID.randomUUID().toString()));
		}
	}

	/**
	 * Same pattern for transitions waiting for user interaction, using that state's own timeout.
	 */
	public void handleQueryTimer11() {
		Date date = new Date(System.currentTimeMillis() - 1000L * 60
				* config.getCoreWaitsForUserInteractionTimeout());
		try {
			List<Transition> transitions = getTransitionsForTimer(
					STATE_FOR_QUERY_11, date);
			for (Transition t : transitions) {
				handleTransitionStateTimedOut(t);
			}
		} catch (Exception e) {
			LOGGER.error("could not handle query state 11", e);
			errorEvents.fire(new ErrorEvent(e, new Date(), null, null, null,
					ErrorEvent.Severity.HIGH, "could not handle query state 11",
					ErrorEvent.ErrorCategory.JPA, UUID.randomUUID().toString()));
		}
	}

	/**
	 * Same pattern for transitions waiting for execution, using that state's own timeout.
	 */
	public void handleQueryTimer13() {
		Date date = new Date(System.currentTimeMillis() - 1000L * 60
				* config.getCoreWaitsForExecutionTimeout());
		try {
			List<Transition> transitions = getTransitionsForTimer(
					STATE_FOR_QUERY_13, date);
			for (Transition t : transitions) {
				handleTransitionStateTimedOut(t);
			}
		} catch (Exception e) {
			LOGGER.error("could not handle query state 13", e);
			errorEvents.fire(new ErrorEvent(e, new Date(), null, null, null,
					ErrorEvent.Severity.HIGH, "could not handle query state 13",
					ErrorEvent.ErrorCategory.JPA, UUID.randomUUID().toString()));
		}
	}

	/**
	 * @param transitionStates
	 * @param date
	 * @return list of {@code Transition}
	 * 
	 *         requirement: {@link SchedulerWorker#handleQueryTimer6()
	 *         SchedulerWorker#handleQueryTimer6},
	 *         {@link SchedulerWorker#handleQueryTimer7()
	 *         SchedulerWorker#handleQueryTimer7},
	 *         {@link SchedulerWorker#handleQueryTimer8()
	 *         SchedulerWorker#handleQueryTimer8},
	 *         {@link SchedulerWorker#handleQueryTimer11()
	 *         SchedulerWorker#handleQueryTimer11} and
	 *         {@link SchedulerWorker#handleQueryTimer13()
	 *         SchedulerWorker#handleQueryTimer13}
	 */
	private List<Transition> getTransitionsForTimer(
			List<Integer> transitionStates, Date date) {
		// Shared by the five timeout timers, which differ only in the state list and the cutoff
		// date. The node name keeps each node to its own transitions.
		TypedQuery<Transition> tq = em
				.createNamedQuery(
						"Transition.select_all_by_status_executor_update_date",
						Transition.class);
		tq.setParameter("param1", transitionStates);
		tq.setParameter("param2", config.getJbossNodeName());
		tq.setParameter("param3", date);
		return tq.getResultList();
	}

	/**
	 * Sends one transition to the processor registered for its type, but only while the passed
	 * entity's status is still new, delayed or retry.
	 */
	public void handleTransitionStateToBeStarted(Transition transition) {
		if (Integer.valueOf(TransitionState.STATE_NEW).equals(transition.getStatus())
				|| Integer.valueOf(TransitionState.STATE_DELAYED).equals(transition.getStatus())
				|| Integer.valueOf(TransitionState.STATE_RETRY).equals(transition.getStatus())) {
			try {
				AbstractObjectProcessor op = getObjectProcessor(transition
						.getTransitionType());
				// Only PersistenceException is caught here; other exceptions propagate to the
				// caller, which for the start timer ends the rest of its batch.
				op.handleTransition(transition);
			} catch (PersistenceException e) {
				LOGGER.error("could not process " + transition);
				errorEvents.fire(new ErrorEvent(e, new Date(), null, null, null,
						ErrorEvent.Severity.HIGH, "could not process " + transition,
						ErrorEvent.ErrorCategory.JPA, UUID.randomUUID().toString()));
			}
		} else {
			// Any other state is logged at fatal level, and the transition is passed to no
			// processor.
			LOGGER.fatal("could not handle state for " + transition);
		}
	}

	/**
	 * Asks the processor for the transition's type to handle a timeout, passing only the
	 * transition id rather than the entity.
	 */
	public void handleTransitionStateTimedOut(Transition t) {
		try {
			AbstractObjectProcessor op = getObjectProcessor(t
					.getTransitionType());
			op.handleTransitionTimeout(t.getTransitionId());
		} catch (PersistenceException e) {
			LOGGER.error("could not process " + t);
			errorEvents.fire(new ErrorEvent(e, new Date(), null, null, null,
					ErrorEvent.Severity.HIGH, "could not process " + t,
					ErrorEvent.ErrorCategory.JPA, UUID.randomUUID().toString()));
		}
	}

	/**
	 * Gets an instance of the object processor for a given transition type. The
	 * object processor fields in the worker must be annotated with
	 * {@link SchedulerWorker.ObjectProcessorType} with the appropriate
	 * {@link TransitionType}.
	 * 
	 * @param transitionType
	 * @return appropriate object processor or null if no appropriate object
	 *         processor is found
	 */
	private AbstractObjectProcessor getObjectProcessor(
			TransitionType transitionType) {
		// Fields are scanned on every call with no caching. Each check only reads annotations, so
		// the cost grows with the number of declared fields.
		Field[] fields = SchedulerWorker.class.getDeclaredFields();
		for (Field f : fields) {
			// Fields without the annotation, such as the logger, the configuration and the entity
			// manager, are skipped.
			SchedulerWorker.ObjectProcessorType objectProcessor = f
					.getAnnotation(ObjectProcessorType.class);
			if (objectProcessor != null
					&& objectProcessor.transitionType().equals(transitionType)) {
				try {
					// Reading a private field through reflection works here without setAccessible
					// because the calling code is in the declaring class. The result is the
					// processor instance injected into that field.
					return (AbstractObjectProcessor) f.get(this);
				} catch (IllegalArgumentException | IllegalAccessException e) {
					// The failure is logged with its stack trace at debug level, and the scan
					// moves on to later fields. If none succeeds, null is returned.
					LOGGER.error(String
							.format("%s: %s",
									"could not get object processor for transitionType: "
											+ transitionType, e.getMessage()));
					LOGGER.debug("Stacktrace of caught error", e);
				}
			}
		}
		// Reached when no annotated field carries the requested transition type.
		return null;
	}

	/**
	 * Field annotation to mark a field as <code>ObjectProcessor</code>.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface ObjectProcessorType {
		/**
		 * Runtime retention is what lets getAnnotation see this at run time. The value is the
		 * transition type that the annotated processor field handles.
		 */
		TransitionType transitionType();
	}

}
