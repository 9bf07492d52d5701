/*
 * Builds task-bundle transitions that run a stored task bundle on one or more devices. Each entry
 * point loads the latest revision of the bundle and calls createAndPersistTaskBundleTransition for
 * each target device. That method turns every task revision into either a child transition or a
 * managed object assigned straight to the device, then persists the bundle and hands it to the
 * state handler. Child tasks are built by private methods tagged with TaskCreationMethod, which
 * init collects into a map keyed by transition type, and createTaskFromTaskRevision calls them by
 * reflection. The batch entry points run asynchronously and report failures as logged ErrorEvents
 * instead of throwing.
 */
package com.dalvavio.mobilecontrol.server.commons.transitionwizard;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.exception.UnknownException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevisionService;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundleRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundleTaskRevision;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;
import com.dalvavio.mobilecontrol.server.commons.transition.taskbundle.TaskBundleTransition;
import com.dalvavio.mobilecontrol.server.commons.transition.taskbundle.TaskBundleTransitionTask;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.ejb.Asynchronous;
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

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Stateless bean that runs without a transaction by default; only the entry points annotated below
 * open or join one. The reflective dispatch map it fills at startup is the only state kept between
 * calls.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class TaskBundleWizard {
	private static final Logger LOGGER = Logger.getLogger(TaskBundleWizard.class);
	
	@PersistenceContext
	private EntityManager em;
	
	@Inject
	private ManagedObjectRevisionService revisionService;

	@Inject
	private Event<ErrorEvent> errorEvents;
	
	@Inject
	private MdmSystemConfiguration config;
	
	@Inject
	private TransitionStateHandler transitionStateHandler;
	
	@Inject
	private SystemProperties systemProperties;
	
	/**
	 * Maps each transition type to the creation method annotated for it. Filled once in init and
	 * only read afterwards.
	 */
	private Map<TransitionType, Method> taskCreationMethods;
	
	/**
	 * Scans this class's own declared methods, private ones included, and keys each annotated one
	 * by its declared type. A task type with no annotated method has no entry, and
	 * createTaskFromTaskRevision rejects it.
	 */
	@PostConstruct
	public void init() {
		taskCreationMethods = new EnumMap<>(TransitionType.class);
		for (Method m : TaskBundleWizard.class.getDeclaredMethods()) {
			TaskCreationMethod tmp = m.getAnnotation(TaskCreationMethod.class);
			if (tmp != null) {
				this.taskCreationMethods.put(tmp.type(), m);
			}
		}
	}
	
	/**
	 * Same as the overload below, with the managed-domain enrollment flag set to false.
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public TaskBundleTransition createTaskBundleTransitionForDevice(Long deviceId, Long managedObjectId, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) throws UnknownException {
		return createTaskBundleTransitionForDevice(deviceId, managedObjectId, scheduledDate, customerId, createdBy, transitionCreator, false);
	}

	/**
	 * Joins the caller's transaction, so the persisted transition commits or rolls back with it.
	 * Exceptions from creating the tasks, including SecurityException on a customer mismatch,
	 * reach the caller.
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public TaskBundleTransition createTaskBundleTransitionForDevice(Long deviceId, Long managedObjectId, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator, boolean isAfwManagedDomainEnrollment) throws UnknownException {
		TaskBundleRevision revision = loadTaskBundleRevision(managedObjectId);
		return createAndPersistTaskBundleTransition(deviceId, revision, scheduledDate, customerId, createdBy, transitionCreator, isAfwManagedDomainEnrollment);
	}
	
	/**
	 * Runs asynchronously in its own new transaction, so the caller gets no result or exception
	 * back. The revision is loaded once and shared by all devices. The first failure ends the
	 * loop, so later devices get no transition.
	 */
	@Asynchronous
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void createTaskBundleTransitionForDevices(List<Long> deviceIds, Long managedObjectId, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) {
		try {
			TaskBundleRevision revision = loadTaskBundleRevision(managedObjectId);
			
			for (Long deviceId : deviceIds) {
				// This overload takes a primitive long customerId, so a null customerId throws
				// NullPointerException during unboxing.
				createAndPersistTaskBundleTransition(deviceId, revision, scheduledDate, customerId, createdBy, transitionCreator);
			}
		} catch (UnknownException e) {
			// A random id ties the log line to the fired HIGH ErrorEvent. This branch covers task
			// creation failures; the next one reports JPA failures with the JPA category.
			String errid = UUID.randomUUID().toString();
			final String msg = "could not create transfer task bundle transitions for multiple devices";
			LOGGER.error("[id=" + errid + "] " + msg, e);
			errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.OTHER, errid));
		} catch (PersistenceException e) {
			String errid = UUID.randomUUID().toString();
			final String msg = "could not create transfer task bundle transitions for multiple devices";
			LOGGER.error("[id=" + errid + "] " + msg, e);
			errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.JPA, errid));
		}
	}

	/**
	 * Like the per-device batch, but it expands each device group into its devices. Only devices
	 * whose OS platform equals the bundle revision's platform get a transition. If the revision
	 * has no platform, nothing is created.
	 */
	@Asynchronous
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void createTaskBundleTransitionForDeviceGroups(List<Long> deviceGroupIds, Long managedObjectId, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) {
		try {
			TaskBundleRevision revision = loadTaskBundleRevision(managedObjectId);
			
			for (Long deviceGroupId : deviceGroupIds) {
				DeviceGroup deviceGroup = em.find(DeviceGroup.class, deviceGroupId);
				OsPlatform managedObjectPlatform = revision.getOsPlatform();
				for (Device device : deviceGroup.getDevices()) {
					// The null check comes first because a bundle without a platform matches no
					// device. Devices on other platforms are skipped silently.
					if (managedObjectPlatform != null && managedObjectPlatform.equals(device.getOs().getPlatform())) {
						createAndPersistTaskBundleTransition(device.getDeviceId(), revision, scheduledDate, customerId, createdBy, transitionCreator);
					}
				}
			}
		} catch (UnknownException e) {
			String errid = UUID.randomUUID().toString();
			final String msg = "could not create transfer task bundle transitions for multiple devices";
			LOGGER.error("[id=" + errid + "] " + msg, e);
			errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.OTHER, errid));
		} catch (PersistenceException e) {
			String errid = UUID.randomUUID().toString();
			final String msg = "could not create transfer task bundle transitions for multiple devices";
			LOGGER.error("[id=" + errid + "] " + msg, e);
			errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.JPA, errid));
		}
	}

	/**
	 * Asks the revision service for the newest revision of the managed object, then loads the
	 * task-bundle entity that has the same revision id.
	 */
	private TaskBundleRevision loadTaskBundleRevision(Long managedObjectId) {
		LOGGER.debug("loadTaskBundleRevision");
		ManagedObjectRevision managedObjectRevision = revisionService.getLastRevision(managedObjectId);
		return em.find(TaskBundleRevision.class, managedObjectRevision.getManagedObjectRevisionId());
	}

	/**
	 * Uses false for the AFW enrollment flag. The boxed customerId is unboxed to long when this
	 * overload is called.
	 */
	private TaskBundleTransition createAndPersistTaskBundleTransition(Long deviceId, TaskBundleRevision revision, Date scheduledDate, long customerId, String createdBy, TransitionCreator transitionCreator) throws UnknownException {
		return createAndPersistTaskBundleTransition(deviceId, revision, scheduledDate, customerId, createdBy, transitionCreator, false);
	}
	
	/**
	 * Builds one bundle transition for one device. The steps are: check ownership, fill in the
	 * header fields, reject unsupported platforms, turn each task revision into a child task or an
	 * assignment, then persist and pass the bundle to the state handler.
	 */
	private TaskBundleTransition createAndPersistTaskBundleTransition(Long deviceId, TaskBundleRevision revision, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator, boolean isAfwEnrollment) throws UnknownException {
		LOGGER.debug("createTaskBundleTranstion()");
		Customer customer = em.find(Customer.class, customerId);
			
		TaskBundleTransition transition;
		
		Device device = em.find(Device.class, deviceId);
		// The device's group must belong to the given customer; otherwise a SecurityException is
		// thrown before anything is persisted.
		if (!device.getDeviceGroup().getCustomer().getCustomerId().equals(customer.getCustomerId())) {
			throw new SecurityException("could not create task bundle transition for " + device + " with session " + customer);
		}
		transition = new TaskBundleTransition();
		transition.setDevice(device);
		transition.setCustomer(customer);
		transition.setInsertedBy(createdBy);
		transition.setScheduledDate(scheduledDate);
		transition.setTransitionType(TransitionType.taskbundle);
		transition.setManagedObjectRevision(revision);

		// name is built from the revision name and its version
		StringBuilder sb = new StringBuilder();
		sb.append(revision.getName());
		// Example: name "Setup" with version "2" gives "Setup (2)". A name already ending in "(2)"
		// stays as it is, and an empty version adds nothing.
		if (StringUtils.isNotEmpty(revision.getVersion()) && !StringUtils.endsWith(revision.getName(), ("(" + revision.getVersion() + ")"))) {
			sb.append(" (" + revision.getVersion() + ")");
		}
		transition.setName(sb.toString());
		transition.setTransitionCreator(transitionCreator);

		// The task list is set before the platform check below, so even the early failure path
		// persists a transition with an empty task list.
		transition.setTasks(new ArrayList<TaskBundleTransitionTask>());
		
		// Devices that are neither Android nor iOS get a bundle marked completely failed with
		// status -64 by "system". It is persisted and returned without creating tasks or calling
		// the state handler.
		if (!device.getOs().isAndroidPlatform() && !device.getOs().isIosPlatform()) {
			LOGGER.info("cancelling transition because " + device + " has wrong OsPlatform");
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, 
					-64, 
					"system");
			em.persist(transition);
			return transition;
		}

		boolean containsAfwPolicyTask = false;
		boolean containsEnrollmentTask = false;
		// Read once per bundle and passed to the enrollment-mode check of every task, so all tasks
		// are judged against the same bundle-level setting.
		boolean isTransitionIncludedInDalvavioContainerEnrollmentTaskBundle = BooleanParser.isValueTrue(revision.getPropertyValue("isDalvavioContainerEnrollment")); 
		// A single timestamp is shared by all tasks skipped below, so they carry the same
		// execution and scheduled dates.
		Date executionDate = new Date();
		for (TaskBundleTaskRevision revisionTask : revision.getTaskBundleTaskRevisions()) {
			// Runs in the revision's task order; a failure here throws UnknownException and aborts
			// the whole bundle.
			TaskCreationResult creationResult = createTaskFromTaskRevision(revisionTask, device, createdBy);
			
			// Results that carry a managed object are assigned to the device immediately and add
			// no task to the bundle. Only these results can raise the AFW policy flag.
			if (creationResult.getManagedObjectToAssign() != null) {
				DeviceUtils.assignManagedObjectToDevice(device, creationResult.getManagedObjectToAssign(), createdBy);
				
				containsAfwPolicyTask |= creationResult.isAfwPolicyAssigment();
			} else if (creationResult.getCreatedTask() != null) {
				TaskBundleTransitionTask task = creationResult.getCreatedTask();

				// The per-task continue-on-failure setting is copied to the child transition only
				// when the revision defines a non-empty value.
				if (StringUtils.isNotEmpty(revisionTask.getPropertyValue("continueTaskbundleOnFailure"))) {
					task.getAssociatedTransition().setProperty("continueTaskbundleOnFailure", revisionTask.getPropertyValue("continueTaskbundleOnFailure"));
				}
				// Every child transition gets the caller's AFW enrollment flag as text, which may
				// be overwritten for the first task further below.
				task.getAssociatedTransition().setProperty("isAfwEnrollment", BooleanParser.parseStringText(isAfwEnrollment));
				task.setPosition(revisionTask.getPosition());
				// Links the child transition back to its bundle task in both directions; the
				// position keeps the revision's ordering.
				task.getAssociatedTransition().setAssociatedTaskBundleTask(task);
				
				// Child transitions start inactive with status 0 and wait until the bundle
				// activates them.
				task.getAssociatedTransition().updateTransitionState(
						TransitionState.STATE_NOT_ACTIVE, 
						0, 
						createdBy);
				
				boolean isTransitionValidForEnrollmentMode = TransitionUtils.validateTransitionForCurrentEnrollmentMode(task.getAssociatedTransition(), device, 
						isTransitionIncludedInDalvavioContainerEnrollmentTaskBundle, createdBy);

				// Tasks that the device's enrollment mode cannot run are marked skipped with
				// status -115 and dated now, but are still added to the bundle so its task list
				// matches the revision.
				if(!isTransitionValidForEnrollmentMode) {
					task.getAssociatedTransition().setExecutionDate(executionDate);
					task.getAssociatedTransition().setScheduledDate(executionDate);
					LOGGER.info(MessageFormat.format("cancelling transition because {0} does not support the action due to its enrollment mode", device));
					task.getAssociatedTransition().updateTransitionState(
							TransitionState.STATE_SKIPPED, 
							-115, 
							"system");
				}
				
				transition.addTaskBundleTask(task);
				
				// Set only for results that carry a task, because the result constructor derives
				// the flag from an enroll transition.
				containsEnrollmentTask |= creationResult.isEnrollmentTask();
			}
		}
		
		// containsEnrollmentTask is only set when a task was added, so get(0) always has an
		// element here. It marks the first task added, which is not necessarily the enroll task.
		// Both AFW flags and the customer's managed Google accounts setting must all hold.
		if (containsAfwPolicyTask && containsEnrollmentTask && CustomerUtils.isAfwManagedGoogleAccountsConfigured(customer)) {
			transition.getTasks().get(0).getAssociatedTransition().setProperty("afwEmmManagedUserEnrollment", "1");
			transition.getTasks().get(0).getAssociatedTransition().setProperty("isAfwEnrollment", "1");
		}
		
		// The bundle itself becomes NEW with status 0 only after all its tasks are attached.
		transition.updateTransitionState(
				TransitionState.STATE_NEW, 
				0, 
				createdBy);
		
		if (!device.getOs().isAndroidPlatform() && !device.getOs().isIosPlatform()) {
			LOGGER.info("cancelling transition because " + device + " has wrong OsPlatform");
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, 
							-64, 
							"system");
		}
		em.persist(transition);
				
		// Called after persisting, so the handler works on a managed entity; this is reached only
		// on the supported-platform path.
		transitionStateHandler.handleTransitionState(transition);
		
		return transition;
	}

	/**
	 * Picks the creation method by the task revision's transition type and invokes it on this
	 * bean. The task's creator is always TransitionCreator.system, whatever creator the bundle
	 * has. Reflection problems and exceptions thrown inside the method, such as the AES exceptions
	 * of the send-message task, are all rethrown as UnknownException.
	 */
	protected TaskCreationResult createTaskFromTaskRevision(TaskBundleTaskRevision revisionTask, Device device, String createdBy) throws UnknownException {
		Method taskCreationMethod = taskCreationMethods.get(revisionTask.getTransitionType());
		if (taskCreationMethod == null) {
			LOGGER.fatal("could not find transition task bundle task creation method for " + revisionTask);
			throw new UnknownException("could not find transition task bundle task creation method for " + revisionTask);
		} else {
			try {
				// The four arguments must match the shared signature of every annotated method,
				// which is why some of them keep an unused revision parameter.
				Object obj = taskCreationMethod.invoke(this, revisionTask, device, createdBy, TransitionCreator.system);
				return (TaskCreationResult) obj;
			} catch (IllegalAccessException | IllegalArgumentException | ClassCastException e) {
				LOGGER.fatal("could not create transition task bundle task for " + revisionTask, e);
				throw new UnknownException("could not create transition task bundle task for " + revisionTask, e);
			} catch (InvocationTargetException e) {
				LOGGER.error("could not create transition task bundle task for " + revisionTask, e);
				throw new UnknownException("could not create transition task bundle task for " + revisionTask, e);
			}
		}
	}
	
	/**
	 * Wraps a wipe transition for the device; the task revision carries no settings for this type.
	 */
	@TaskCreationMethod(type=TransitionType.wipe)
	private TaskCreationResult createWipeTask(TaskBundleTaskRevision unused, Device device, String createdBy, TransitionCreator transitionCreator) {
		TaskBundleTransitionTask task = new TaskBundleTransitionTask();
		Transition associatedTransition = TransitionUtils.createWipeTransition(device, null, createdBy, transitionCreator);
		task.setAssociatedTransition(associatedTransition);
		return new TaskCreationResult(task);
	}
	
	/**
	 * Wraps an OS update transition; no settings are read from the revision.
	 */
	@TaskCreationMethod(type=TransitionType.schedule_os_update)
	private TaskCreationResult createOsUpdateTask(TaskBundleTaskRevision unused, Device device, String createdBy, TransitionCreator transitionCreator) {
		TaskBundleTransitionTask task = new TaskBundleTransitionTask();
		Transition associatedTransition = TransitionUtils.createOsUpdateTransition(device, null, createdBy, transitionCreator);
		task.setAssociatedTransition(associatedTransition);
		return new TaskCreationResult(task);
	}
	
	/**
	 * Wraps a decommission transition; no settings are read from the revision.
	 */
	@TaskCreationMethod(type=TransitionType.decommission)
	private TaskCreationResult createDecommissionTask(TaskBundleTaskRevision unused, Device device, String createdBy, TransitionCreator transitionCreator) {
		TaskBundleTransitionTask task = new TaskBundleTransitionTask();
		Transition associatedTransition = TransitionUtils.createDecommissionTransition(device, null, createdBy, transitionCreator);
		task.setAssociatedTransition(associatedTransition);
		return new TaskCreationResult(task);
	}
	
	/**
	 * Generates enrollment tokens until one is found that no existing transition has, then builds
	 * the enroll transition with it. Boolean.parseBoolean accepts only "true" in any letter case,
	 * so other truthy spellings do not set the container flag.
	 */
	@TaskCreationMethod(type=TransitionType.enroll)
	protected TaskCreationResult createEnrollTask(TaskBundleTaskRevision revisionTask, Device device, String createdBy, TransitionCreator transitionCreator) {
		TaskBundleTransitionTask task = new TaskBundleTransitionTask();
		String enrollmentToken = null;
		boolean alreadyExists = false;
		
		do {
			enrollmentToken = EnrollmentWizard.generateEnrollmentToken();
			// Each try runs one query. The loop stops only when the query returns no transition
			// for the token.
			alreadyExists = getTransitionsForEnrollmentToken(enrollmentToken).isEmpty() == false;
		} while(alreadyExists);

		Transition associatedTransition = TransitionUtils.createEnrollmentTransition(device, enrollmentToken, null, createdBy, transitionCreator, systemProperties.isCentralBackend());
		task.setAssociatedTransition(associatedTransition);

		if (Boolean.parseBoolean(revisionTask.getPropertyValue("isDalvavioContainerEnrollment"))) {
			associatedTransition.setProperty("isDalvavioContainerEnrollment", "1");
		}
		
		return new TaskCreationResult(task);
	}
	
	/**
	 * Copies the stored message into a send-message transition. If the bundle's owner differs from
	 * the device's customer, the message is decrypted with the owner's key and re-encrypted with
	 * the device customer's key.
	 */
	@TaskCreationMethod(type=TransitionType.send_msg)
	private TaskCreationResult createSendMessageTask(TaskBundleTaskRevision revisionTask, Device device, String createdBy, TransitionCreator transitionCreator) throws DecryptionException, EncryptionException {
		TaskBundleTransitionTask task = new TaskBundleTransitionTask();
		String message = revisionTask.getPropertyValue("sendMessageContent");

		if (!revisionTask.getTaskBundleRevision().getCustomer().getCustomerId().equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
			/* Re-encrypt the message for the destination device's customer: */
			byte[] decryptionKey = null;
			byte[] encryptionKey = null;
			try {
				decryptionKey = config.generateCustomerSpecificKey(revisionTask.getTaskBundleRevision().getCustomer().getCustomerId());
				encryptionKey = config.generateCustomerSpecificKey(device.getDeviceGroup().getCustomer().getCustomerId());
				
				// Both keys are derived per customer from the system configuration. Failure to
				// decrypt or encrypt throws, and the finally block still runs.
				byte[] plain = AES.decodeAndDecrypt(message, decryptionKey);
				message = AES.encryptAndEncode(plain, encryptionKey);
			} finally {
				// The finally block overwrites both key arrays with zeros, whether or not
				// encryption succeeded. A key is null only if its generation never ran.
				if (decryptionKey != null) {
					Arrays.fill(decryptionKey, (byte) 0);
				}
				if (encryptionKey != null) {
					Arrays.fill(encryptionKey, (byte) 0);
				}
			}
		}
		Transition associatedTransition = TransitionUtils.createSendMessageTransition(device, message, null, createdBy, transitionCreator);
		task.setAssociatedTransition(associatedTransition);
		return new TaskCreationResult(task);
	}

	/**
	 * Passes the app identifier and the container-app setting from the revision through as
	 * strings.
	 */
	@TaskCreationMethod(type=TransitionType.uninstall_app)
	private TaskCreationResult createUninstallAppTask(TaskBundleTaskRevision revisionTask, Device device, String createdBy, TransitionCreator transitionCreator) {
		TaskBundleTransitionTask task = new TaskBundleTransitionTask();
		String appId = revisionTask.getPropertyValue("appIdentifier");
		String isContainerApp = revisionTask.getPropertyValue("isContainerApp");
		Transition associatedTransition = TransitionUtils.createUninstallAppTransition(device, appId, isContainerApp, null, createdBy, transitionCreator);
		task.setAssociatedTransition(associatedTransition);
		return new TaskCreationResult(task);
	}
	
	/**
	 * Installs the newest revision of the referenced app, not the revision that existed when the
	 * bundle was saved.
	 */
	@TaskCreationMethod(type=TransitionType.install_app)
	private TaskCreationResult createInstallAppTask(TaskBundleTaskRevision revisionTask, Device device, String createdBy, TransitionCreator transitionCreator) {
		TaskBundleTransitionTask task = new TaskBundleTransitionTask();
		ManagedObjectRevision revision = revisionService.getLastRevision(revisionTask.getManagedObjectId());
		
		Transition associatedTransition = TransitionUtils.createInstallAppTransition(device, revision, false, null, createdBy, transitionCreator);
		task.setAssociatedTransition(associatedTransition);

		return new TaskCreationResult(task);
	}
	
	/**
	 * The uninstall-provisioning-profile setting is parsed with BooleanParser. A non-blank
	 * profileName from the revision replaces the name set by TransitionUtils.
	 */
	@TaskCreationMethod(type=TransitionType.uninstall_profile)
	private TaskCreationResult createUninstallProfileTask(TaskBundleTaskRevision revisionTask, Device device, String createdBy, TransitionCreator transitionCreator) {
		TaskBundleTransitionTask task = new TaskBundleTransitionTask();
		String profileId = revisionTask.getPropertyValue("profileIdentifier");
		boolean uninstallProvisioningProfile = BooleanParser.isValueTrue(revisionTask.getPropertyValue("uninstallProvisioningProfile"));
		Transition associatedTransition = TransitionUtils.createUninstallProfileTransition(device, profileId, uninstallProvisioningProfile, null, createdBy, transitionCreator);
		if (StringUtils.isNotBlank(revisionTask.getPropertyValue("profileName"))) {
			// set the correct name of the profile if it is set in the TaskBundleTaskRevision
			associatedTransition.setName(revisionTask.getPropertyValue("profileName"));
		}
		task.setAssociatedTransition(associatedTransition);
		return new TaskCreationResult(task);
	}
	
	/**
	 * Decides between assigning and installing by the type of the newest revision. AFW
	 * configuration profiles are returned for assignment with the AFW flag set. SMSEC and
	 * container Android profiles, and container iOS profiles, are returned for assignment without
	 * it. Every other profile falls through to an install transition.
	 */
	@TaskCreationMethod(type=TransitionType.install_profile)
	private TaskCreationResult createInstallProfileTask(TaskBundleTaskRevision revisionTask, Device device, String createdBy, TransitionCreator transitionCreator) {
		ManagedObjectRevision revision = revisionService.getLastRevision(revisionTask.getManagedObjectId());
		
		// The profile is loaded by the managed object id, and only its type decides the branch. An
		// Android or iOS profile of any other type continues to the install path below.
		if (ManagedObjectType.androidProfile.equals(revision.getManagedObjectType())) {
			AndroidProfile profile = em.find(AndroidProfile.class, revisionTask.getManagedObjectId());
			if (AndroidProfileType.ANDROID_FOR_WORK_CONFIGURATION.equals(profile.getAndroidProfileType())) {
				TaskCreationResult result = new TaskCreationResult(profile);
				result.setAfwPolicyAssigment(true);
				return result;
			} else if (AndroidProfileType.SMSEC_CONFIGURATION.equals(profile.getAndroidProfileType())
					|| AndroidProfileType.DALVAVIO_CONTAINER_CONFIGURATION.equals(profile.getAndroidProfileType())) {
				return new TaskCreationResult(profile);
			}
		} else if (ManagedObjectType.iosProfile.equals(revision.getManagedObjectType())) {
			IosProfile profile = em.find(IosProfile.class, revisionTask.getManagedObjectId());
			if (IosProfileType.dalvavioContainerConfiguration.equals(profile.getIosProfileType())) {
				return new TaskCreationResult(profile);
			}
		}

		// Reached for non-profile revisions and for profile types that are not assigned directly.
		TaskBundleTransitionTask task = new TaskBundleTransitionTask();
		
		Transition associatedTransition = TransitionUtils.createInstallProfileTransition(device, revision, null, createdBy, transitionCreator);
		task.setAssociatedTransition(associatedTransition);

		return new TaskCreationResult(task);
	}
	
	/**
	 * Wraps a container lock transition; no settings are read from the revision.
	 */
	@TaskCreationMethod(type=TransitionType.container_lock)
	private TaskCreationResult createContainerLockTask(TaskBundleTaskRevision unused, Device device, String createdBy, TransitionCreator transitionCreator) {
		TaskBundleTransitionTask task = new TaskBundleTransitionTask();
		Transition associatedTransition = TransitionUtils.createContainerLockTransition(device, null, createdBy, transitionCreator);
		task.setAssociatedTransition(associatedTransition);
		return new TaskCreationResult(task);
	}
	
	/**
	 * Uses the same unique-token loop as the enroll task before building the reconfigure
	 * transition, which also receives the central-backend setting.
	 */
	@TaskCreationMethod(type=TransitionType.reconfigure_smc_app)
	private TaskCreationResult createReconfigureSmcAppTask(TaskBundleTaskRevision unused, Device device, String createdBy, TransitionCreator transitionCreator) {
		TaskBundleTransitionTask task = new TaskBundleTransitionTask();
		String enrollmentToken = null;
		boolean alreadyExists = false;
		
		do {
			enrollmentToken = EnrollmentWizard.generateEnrollmentToken();
			alreadyExists = getTransitionsForEnrollmentToken(enrollmentToken).isEmpty() == false;
		} while(alreadyExists);

		Transition associatedTransition = TransitionUtils.createReconfigureSMCAppTransition(device, enrollmentToken, null, createdBy, transitionCreator, systemProperties.isCentralBackend());
		
		task.setAssociatedTransition(associatedTransition);
		return new TaskCreationResult(task);
	}
	
	/**
	 * Wraps a container unlock transition; no settings are read from the revision.
	 */
	@TaskCreationMethod(type=TransitionType.container_unlock)
	private TaskCreationResult createContainerUnlockTask(TaskBundleTaskRevision unused, Device device, String createdBy, TransitionCreator transitionCreator) {
		TaskBundleTransitionTask task = new TaskBundleTransitionTask();
		Transition associatedTransition = TransitionUtils.createContainerUnlockTransition(device, null, createdBy, transitionCreator);
		task.setAssociatedTransition(associatedTransition);
		return new TaskCreationResult(task);
	}
	
	/**
	 * Wraps a container remove-all-settings transition; no settings are read from the revision.
	 */
	@TaskCreationMethod(type=TransitionType.container_remove_all_settings)
	private TaskCreationResult createContainerRemoveAllSettingsTask(TaskBundleTaskRevision unused, Device device, String createdBy, TransitionCreator transitionCreator) {
		TaskBundleTransitionTask task = new TaskBundleTransitionTask();
		Transition associatedTransition = TransitionUtils.createContainerRemoveAllSettingsTransition(device, null, createdBy, transitionCreator);
		task.setAssociatedTransition(associatedTransition);
		return new TaskCreationResult(task);
	}
	
	/**
	 * Wraps a container reset-password transition; no settings are read from the revision.
	 */
	@TaskCreationMethod(type=TransitionType.container_reset_password)
	private TaskCreationResult createContainerResetPasswordTask(TaskBundleTaskRevision unused, Device device, String createdBy, TransitionCreator transitionCreator) {
		TaskBundleTransitionTask task = new TaskBundleTransitionTask();
		Transition associatedTransition = TransitionUtils.createContainerResetPasswordTransition(device, null, createdBy, transitionCreator);
		task.setAssociatedTransition(associatedTransition);
		return new TaskCreationResult(task);
	}
	
	/**
	 * Wraps a trigger-scan-now transition; no settings are read from the revision.
	 */
	@TaskCreationMethod(type=TransitionType.trigger_smsec_scan_now)
	private TaskCreationResult createTriggerSMSecScanTask(TaskBundleTaskRevision unused, Device device, String createdBy, TransitionCreator transitionCreator) {
		TaskBundleTransitionTask task = new TaskBundleTransitionTask();
		Transition associatedTransition = TransitionUtils.createTriggerSMSecScanNowTransition(device, null, createdBy, transitionCreator);
		task.setAssociatedTransition(associatedTransition);
		return new TaskCreationResult(task);
	}
	
	/**
	 * Runs the named query with the literal "enrollmentToken" as param1 and the token as param2.
	 * The token loops only check whether the result is empty.
	 */
	public List<Transition> getTransitionsForEnrollmentToken(String enrollmentToken) {
		TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectAllWithProps", Transition.class);
		tq.setParameter("param1", "enrollmentToken");
		tq.setParameter("param2", enrollmentToken);
		return tq.getResultList();
	}
	
	/**
	 * Runtime retention is needed so that getAnnotation in init can see the tag; without it the
	 * map would stay empty.
	 */
	@Inherited
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	@interface TaskCreationMethod {
		TransitionType type();
	}
	
	/**
	 * Carries the outcome of one task revision: either a task for the bundle or a managed object
	 * to assign to the device. The caller checks the object first.
	 */
	protected static class TaskCreationResult {
		private ManagedObject managedObjectToAssign;
		private TaskBundleTransitionTask createdTask;
		private boolean enrollmentTask;
		private boolean afwPolicyAssigment;
		
		public TaskCreationResult(TaskBundleTransitionTask createdTask) {
			this.createdTask = createdTask;
			// The enrollment flag is true only when the wrapped transition has type enroll. The
			// AFW flag is never set by either constructor, only through its setter.
			this.enrollmentTask = TransitionType.enroll.equals(createdTask.getAssociatedTransition().getTransitionType());
		}
		
		public TaskCreationResult(ManagedObject managedObjectToAssign) {
			this.managedObjectToAssign = managedObjectToAssign;
		}

		public ManagedObject getManagedObjectToAssign() {
			return managedObjectToAssign;
		}

		public void setManagedObjectToAssign(ManagedObject managedObjectToAssign) {
			this.managedObjectToAssign = managedObjectToAssign;
		}

		public TaskBundleTransitionTask getCreatedTask() {
			return createdTask;
		}

		public void setCreatedTask(TaskBundleTransitionTask createdTask) {
			this.createdTask = createdTask;
		}

		public boolean isEnrollmentTask() {
			return enrollmentTask;
		}

		public void setEnrollmentTask(boolean enrollmentTask) {
			this.enrollmentTask = enrollmentTask;
		}

		public boolean isAfwPolicyAssigment() {
			return afwPolicyAssigment;
		}

		public void setAfwPolicyAssigment(boolean afwPolicyAssigment) {
			this.afwPolicyAssigment = afwPolicyAssigment;
		}
	}

}
