/*
 * Builds task-bundle transitions, in which one parent transition per device holds one child
 * transition for each task in the latest revision of a task-bundle managed object. The public
 * entry points resolve that revision and the customer, then share one routine. That routine checks
 * device ownership, creates the parent, and builds each child by reflectively calling a private
 * creation method chosen by the task's transition type. It then persists the parent and passes it
 * to the state handler. The dispatch map is filled once after injection, so init must run before
 * any creation method.
 */
package com.dalvavio.mobilecontrol.server.commons.transitionwizard;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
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
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;
import com.dalvavio.mobilecontrol.server.commons.transition.taskbundle.TaskBundleTransition;
import com.dalvavio.mobilecontrol.server.commons.transition.taskbundle.TaskBundleTransitionTask;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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
 * The class default of NOT_SUPPORTED applies to any method without its own attribute, such as the
 * public enrollment-token lookup; the creation entry points override it with REQUIRED or
 * REQUIRES_NEW.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class TaskBundleWizard {

    /**
     * Marks private methods that init registers as task creators. RUNTIME retention is needed so
     * that getAnnotation can see the mark through reflection. Every marked method must accept a
     * TaskBundleTaskRevision, a Device, a String and a TransitionCreator in that order, because
     * the dispatcher passes exactly those four arguments.
     */
    @Target(value = {ElementType.METHOD})
    @Retention(value = RetentionPolicy.RUNTIME)
    @interface TaskCreationMethod {

        // Key under which init stores the method. If two methods declare the same type, the one
        // visited later by getDeclaredMethods replaces the earlier one.
        TransitionType type();
    }

    /**
     * logger for this class
     */
    private static final Logger LOGGER = Logger.getLogger(TaskBundleWizard.class);

    @PersistenceContext
    private EntityManager           em;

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
     * Dispatch table from transition type to creation method. It is written only in init and read
     * for every task of every bundle.
     */
    private Map<TransitionType, Method> taskCreationMethods;

    /**
     * Runs after injection and before any business call. getDeclaredMethods also returns private
     * methods, which is why the private creators are found; inherited methods are not scanned.
     */
    @PostConstruct
    public void init() {
        // An EnumMap keeps entries in enum order and rejects null keys.
        taskCreationMethods = new EnumMap<TransitionType, Method>(TransitionType.class);
        for (Method m : getClass().getDeclaredMethods()) {
            TaskCreationMethod tmp = m.getAnnotation(TaskCreationMethod.class);
            if (tmp != null) {
                taskCreationMethods.put(tmp.type(), m);
            }
        }
    }

    /**
     * Same as the seven-argument form with isAfwEnrollment false. REQUIRED joins the caller's
     * transaction, so the persisted transition commits or rolls back with the caller's work, and
     * exceptions reach the caller.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public TaskBundleTransition createTaskBundleTransitionForDevice(Long deviceId, Long managedObjectId,
                                                                    Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) throws UnknownException {
        return createTaskBundleTransitionForDevice(deviceId, managedObjectId, scheduledDate, customerId, createdBy, transitionCreator, false);
    }

    /**
     * Resolves the latest task-bundle revision and the customer, then creates and persists a
     * single transition, which it returns to the caller. The AFW flag is copied as text onto every
     * child transition of the bundle.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public TaskBundleTransition createTaskBundleTransitionForDevice(Long deviceId, Long managedObjectId,
                                                                    Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator, boolean isAfwEnrollment) throws UnknownException {
        TaskBundleRevision revision = loadTaskBundleRevision(managedObjectId);

        Customer customer = em.find(Customer.class, customerId);

        return createAndPersistTaskBundleTransition(deviceId, revision, scheduledDate, customer, createdBy, transitionCreator, isAfwEnrollment);
    }

    /**
     * Runs on a container thread in its own transaction and returns nothing, so failures are
     * reported through the log and an ErrorEvent instead of being thrown. Devices are handled in
     * list order. The first failure ends the loop, and no later device in the list is processed.
     * Only UnknownException and PersistenceException are handled here; other runtime exceptions,
     * such as the SecurityException from the ownership check, leave the method.
     */
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void createTaskBundleTransitionForDevices(List<Long> deviceIds, Long managedObjectId, Date scheduledDate,
                                                     Long customerId, String createdBy, TransitionCreator transitionCreator) {
        try {
            TaskBundleRevision revision = loadTaskBundleRevision(managedObjectId);

            Customer customer = em.find(Customer.class, customerId);

            for (Long deviceId : deviceIds) {
                createAndPersistTaskBundleTransition(deviceId, revision, scheduledDate, customer, createdBy, transitionCreator);
            }
        } catch (UnknownException e) {
            // A random id is written both to the log line and to the fired event, so that the two
            // records of one failure can be matched.
            String errid = UUID.randomUUID().toString();
            String msg = "could not create transfer task bundle transitions for multiple devices";
            LOGGER.error("[id=" + errid + "] " + msg, e);
            errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH, msg,
                    ErrorEvent.ErrorCategory.OTHER, errid));
        } catch (PersistenceException e) {
            String errid = UUID.randomUUID().toString();
            String msg = "could not create transfer task bundle transitions for multiple devices";
            LOGGER.error("[id=" + errid + "] " + msg, e);
            errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH, msg,
                    ErrorEvent.ErrorCategory.JPA, errid));
        }
    }

    /**
     * Expands each group into its devices and creates a transition only where the device's OS
     * platform equals the revision's platform. For example, with an Android revision and a group
     * of two Android devices and one iOS device, two transitions are created. If the revision has
     * no platform, no device matches and nothing is created.
     */
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void createTaskBundleTransitionForDeviceGroups(List<Long> deviceGroupIds, Long managedObjectId,
                                                          Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) {
        try {
            TaskBundleRevision revision = loadTaskBundleRevision(managedObjectId);

            Customer customer = em.find(Customer.class, customerId);

            for (Long deviceGroupId : deviceGroupIds) {
                DeviceGroup deviceGroup = em.find(DeviceGroup.class, deviceGroupId);
                // Read once per group; it is the same value for every group.
                OsPlatform managedObjectPlatform = revision.getOsPlatform();
                for (Device device : deviceGroup.getDevices()) {
                    if (managedObjectPlatform != null && managedObjectPlatform.equals(device.getOs().getPlatform())) {
                        createAndPersistTaskBundleTransition(device.getDeviceId(), revision, scheduledDate, customer,
                                createdBy, transitionCreator);
                    }
                }
            }
        } catch (UnknownException e) {
            String errid = UUID.randomUUID().toString();
            String msg = "could not create transfer task bundle transitions for multiple devices";
            LOGGER.error("[id=" + errid + "] " + msg, e);
            errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH, msg,
                    ErrorEvent.ErrorCategory.OTHER, errid));
        } catch (PersistenceException e) {
            String errid = UUID.randomUUID().toString();
            String msg = "could not create transfer task bundle transitions for multiple devices";
            LOGGER.error("[id=" + errid + "] " + msg, e);
            errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH, msg,
                    ErrorEvent.ErrorCategory.JPA, errid));
        }
    }

    /**
     * Takes the latest revision of the managed object and loads it again as a TaskBundleRevision
     * under the same id, which gives access to the task list and the bundle-specific fields.
     */
    private TaskBundleRevision loadTaskBundleRevision(Long managedObjectId) {
        LOGGER.debug("loadTaskBundleRevision");
        ManagedObjectRevision managedObjectRevision = revisionService.getLastRevision(managedObjectId);

        return em.find(TaskBundleRevision.class, managedObjectRevision
                .getManagedObjectRevisionId());
    }

    /**
     * Used by the batch methods, which never set the AFW flag.
     */
    private TaskBundleTransition createAndPersistTaskBundleTransition(Long deviceId, TaskBundleRevision revision,
                                                                      Date scheduledDate, Customer customer, String createdBy, TransitionCreator transitionCreator) throws UnknownException {
        return createAndPersistTaskBundleTransition(deviceId, revision, scheduledDate, customer, createdBy, transitionCreator, false);
    }

    /**
     * Core builder shared by all entry points. It creates the parent, adds one child per revision
     * task, sets the states, persists the result and hands it to the state handler. Any failure in
     * building a child throws before persist, so no part of the bundle for that device is stored.
     */
    private TaskBundleTransition createAndPersistTaskBundleTransition(Long deviceId, TaskBundleRevision revision,
                                                                      Date scheduledDate, Customer customer, String createdBy, TransitionCreator transitionCreator, boolean isAfwEnrollment)
            throws UnknownException {
        LOGGER.debug("createTaskBundleTranstion()");

        Device device = em.find(Device.class, deviceId);

        // Check that the device belongs to the customer
        if (!device.getDeviceGroup().getCustomer().getCustomerId().equals(customer.getCustomerId())) {
            throw new SecurityException("could not create task bundle transition for " + device + " with session "
                    + customer);
        }

        TaskBundleTransition transition = new TaskBundleTransition();
        transition.setDevice(device);
        transition.setCustomer(customer);
        transition.setInsertedBy(createdBy);
        transition.setScheduledDate(scheduledDate);
        transition.setTransitionType(TransitionType.taskbundle);
        transition.setManagedObjectRevision(revision);
        // The version is appended only when it is present and the name does not already end with
        // it. For example, name "Setup" with version "2" gives "Setup (2)", and name "Setup (2)"
        // with version "2" stays "Setup (2)". A null or empty version leaves the name unchanged.
        StringBuilder sb = new StringBuilder();
        sb.append(revision.getName());
        if(revision.getVersion() != null && !revision.getVersion().isEmpty() && !revision.getName().endsWith("(" + revision.getVersion() + ")")){
            sb.append(" (" + revision.getVersion() + ")");
        }
        transition.setName(sb.toString());
        transition.setTransitionCreator(transitionCreator);

        transition.setTasks(new ArrayList<TaskBundleTransitionTask>());

        // Revision tasks are processed in the order the revision returns them; the stored
        // position, not the loop order, decides where each child is placed.
        for (TaskBundleTaskRevision revisionTask : revision.getTaskBundleTaskRevisions()) {
            Method taskCreationMethod = taskCreationMethods.get(revisionTask.getTransitionType());

            // A task type with no registered creator aborts the whole bundle for this device
            // rather than skipping the task.
            if (taskCreationMethod == null) {
                LOGGER.fatal("could not find transition task bundle task creation method for " + revisionTask);
                throw new UnknownException("could not find transition task bundle task creation method for "
                        + revisionTask);
            }

            TaskBundleTransitionTask task = null;
            try {

                // Children are always created with TransitionCreator.system, whatever creator the
                // bundle itself was given; createdBy is passed through unchanged.
                Object obj = taskCreationMethod.invoke(this, revisionTask, device, createdBy, TransitionCreator.system);

                // A task creation method may not create a TransitionTask.
                if (obj == null) {
                    // install_profile returns null when it assigns the profile directly, so that
                    // task produces no child and gets no position in the bundle.
                    continue;
                }
                task = (TaskBundleTransitionTask) obj;
            } catch (IllegalAccessException | IllegalArgumentException | ClassCastException e) {
                LOGGER.fatal("could not create transition task bundle task for " + revisionTask, e);
                throw new UnknownException("could not create transition task bundle task for " + revisionTask, e);
            } catch (InvocationTargetException e) {
                LOGGER.error("could not create transition task bundle task for " + revisionTask, e);
                throw new UnknownException("could not create transition task bundle task for " + revisionTask, e);
            }

            // The flag is copied only when the revision task carries a non-empty value. Otherwise
            // the child transition keeps whatever default it has.
            if (StringUtils.isNotEmpty(revisionTask.getPropertyValue("continueTaskbundleOnFailure"))) {
                task.getAssociatedTransition().setProperty("continueTaskbundleOnFailure",
                        revisionTask.getPropertyValue("continueTaskbundleOnFailure"));
            }

            task.getAssociatedTransition().setProperty("isAfwEnrollment", BooleanParser.parseStringText(isAfwEnrollment));

            // The back-link from child transition to bundle task and the revision's position are
            // set before the child is added at that same position.
            task.setPosition(revisionTask.getPosition());
            task.getAssociatedTransition().setAssociatedTaskBundleTask(task);
            task.getAssociatedTransition().updateTransitionState(12, 0, createdBy);
            transition.addTaskBundleTask(revisionTask.getPosition(), task);
        }

        // The parent state is set only after every child is attached.
        transition.updateTransitionState(0, 0, createdBy);

        // Devices that are neither Android nor iOS still get a persisted bundle. Its state is
        // overwritten, as "system", with the codes passed here, replacing the state set just
        // above.
        if (!(device.getOs().isAndroidPlatform() || device.getOs().isIosPlatform())) {
            LOGGER.info("cancelling transition because " + device + " has wrong OsPlatform");
            transition.updateTransitionState(-3, -64, "system");
        }
        em.persist(transition);

        // Called after persist, so the handler receives a managed entity.
        transitionStateHandler.handleTransitionState(transition);

        return transition;
    }

    /**
     * Builds no child from the revision task's own data. It only wraps the wipe transition built
     * for the device, and the same pattern holds for decommission and the container and scan
     * creators below.
     */
    @TaskCreationMethod(type = TransitionType.wipe)
    private TaskBundleTransitionTask createWipeTask(TaskBundleTaskRevision unused, Device device, String createdBy,
                                                    TransitionCreator transitionCreator) {
        TaskBundleTransitionTask task = new TaskBundleTransitionTask();

        Transition associatedTransition = TransitionUtils.createWipeTransition(device, null, createdBy,
                transitionCreator);

        task.setAssociatedTransition(associatedTransition);

        return task;
    }

    @TaskCreationMethod(type = TransitionType.decommission)
    private TaskBundleTransitionTask createDecommissionTask(TaskBundleTaskRevision unused, Device device,
                                                            String createdBy, TransitionCreator transitionCreator) {
        TaskBundleTransitionTask task = new TaskBundleTransitionTask();

        Transition associatedTransition = TransitionUtils.createDecommissionTransition(device, null, createdBy,
                transitionCreator);

        task.setAssociatedTransition(associatedTransition);

        return task;
    }

    /**
     * For platforms other than Windows Phone, it draws new tokens until none is already stored as
     * the enrollmentToken property of an existing transition, with one query per attempt. Windows
     * Phone devices get a null token. The central-backend system setting is passed on to the
     * enrollment transition.
     */
    @TaskCreationMethod(type = TransitionType.enroll)
    private TaskBundleTransitionTask createEnrollTask(TaskBundleTaskRevision unused, Device device, String createdBy,
                                                      TransitionCreator transitionCreator) {
        TaskBundleTransitionTask task = new TaskBundleTransitionTask();
        String enrollmentToken = null;
        if (!device.getOs().isWinPhonePlatform()) {
            boolean alreadyExists = false;
            do {
                enrollmentToken = EnrollmentWizard.generateEnrollmentToken();
                alreadyExists = !getTransitionsForEnrollmentToken(enrollmentToken).isEmpty();
            } while (alreadyExists);
        }

        Transition associatedTransition = TransitionUtils.createEnrollmentTransition(device, enrollmentToken, null,
                createdBy, transitionCreator, systemProperties.isCentralBackend());

        task.setAssociatedTransition(associatedTransition);

        return task;
    }

    /**
     * The message is kept encrypted under a key specific to the customer that owns the bundle.
     * When the device belongs to a different customer, the text is decrypted with the bundle
     * owner's key and encrypted again with the device customer's key; when both ids match, the
     * stored text is passed on unchanged.
     */
    @TaskCreationMethod(type = TransitionType.send_msg)
    private TaskBundleTransitionTask createSendMessageTask(TaskBundleTaskRevision revisionTask, Device device,
                                                           String createdBy, TransitionCreator transitionCreator) throws DecryptionException, EncryptionException {
        TaskBundleTransitionTask task = new TaskBundleTransitionTask();

        String message = revisionTask.getPropertyValue("sendMessageContent");
        if (!revisionTask.getTaskBundleRevision().getCustomer().getCustomerId().equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
            byte[] decryptionKey = null;
            byte[] encryptionKey = null;
            try {
                decryptionKey = config.generateCustomerSpecificKey(revisionTask.getTaskBundleRevision().getCustomer().getCustomerId());
                encryptionKey = config.generateCustomerSpecificKey(device.getDeviceGroup().getCustomer().getCustomerId());
                byte[] plain = AES.decodeAndDecrypt(message, decryptionKey);
                message = AES.encryptAndEncode(plain, encryptionKey);
            } finally {
                if (decryptionKey != null) {
                    Arrays.fill(decryptionKey, (byte) 0);
                }
                if (encryptionKey != null) {
                    Arrays.fill(encryptionKey, (byte) 0);
                }
            }
        }

        Transition associatedTransition = TransitionUtils.createSendMessageTransition(device, message, null, createdBy,
                transitionCreator);

        task.setAssociatedTransition(associatedTransition);

        return task;
    }

    /**
     * The app identifier and the container flag are passed on as the raw property strings, without
     * parsing.
     */
    @TaskCreationMethod(type = TransitionType.uninstall_app)
    private TaskBundleTransitionTask createUninstallAppTask(TaskBundleTaskRevision revisionTask, Device device,
                                                            String createdBy, TransitionCreator transitionCreator) {
        TaskBundleTransitionTask task = new TaskBundleTransitionTask();

        String appId = revisionTask.getPropertyValue("appIdentifier");
        String isContainerApp = revisionTask.getPropertyValue("isContainerApp");

        Transition associatedTransition = TransitionUtils.createUninstallAppTransition(device, appId, isContainerApp,
                null, createdBy, transitionCreator);

        task.setAssociatedTransition(associatedTransition);

        return task;
    }

    /**
     * Uses the latest revision of the referenced app at the time the bundle transition is created,
     * not a revision fixed when the bundle was saved.
     */
    @TaskCreationMethod(type = TransitionType.install_app)
    private TaskBundleTransitionTask createInstallAppTask(TaskBundleTaskRevision revisionTask, Device device,
                                                          String createdBy, TransitionCreator transitionCreator) {
        TaskBundleTransitionTask task = new TaskBundleTransitionTask();

        ManagedObjectRevision revision = revisionService.getLastRevision(revisionTask.getManagedObjectId());

        Transition associatedTransition = TransitionUtils.createInstallAppTransition(device, revision, false, null,
                createdBy, transitionCreator);

        task.setAssociatedTransition(associatedTransition);

        return task;
    }

    /**
     * uninstallProvisioningProfile is true only when BooleanParser accepts the property text as
     * true. A non-blank profileName replaces the transition's name.
     */
    @TaskCreationMethod(type = TransitionType.uninstall_profile)
    private TaskBundleTransitionTask createUninstallProfileTask(TaskBundleTaskRevision revisionTask, Device device,
                                                                String createdBy, TransitionCreator transitionCreator) {
        TaskBundleTransitionTask task = new TaskBundleTransitionTask();

        String profileId = revisionTask.getPropertyValue("profileIdentifier");
        boolean uninstallProvisioningProfile = BooleanParser
                .isValueTrue(revisionTask.getPropertyValue("uninstallProvisioningProfile"));

        Transition associatedTransition = TransitionUtils.createUninstallProfileTransition(device, profileId,
                uninstallProvisioningProfile, null, createdBy, transitionCreator);

        if (StringUtils.isNotBlank(revisionTask.getPropertyValue("profileName"))) {
            associatedTransition.setName(revisionTask.getPropertyValue("profileName"));
        }

        task.setAssociatedTransition(associatedTransition);

        return task;
    }

    /**
     * Decides between a normal install transition and a direct assignment to the device. Android
     * profiles of the three listed types, and iOS profiles of the container configuration type,
     * are assigned through DeviceUtils, and the method returns null so that the caller skips the
     * task. All other profiles, including other managed object types, get an install transition
     * built from the latest revision.
     */
    @TaskCreationMethod(type = TransitionType.install_profile)
    private TaskBundleTransitionTask createInstallProfileTask(TaskBundleTaskRevision revisionTask, Device device,
                                                              String createdBy, TransitionCreator transitionCreator) {
        TaskBundleTransitionTask task = null;

        ManagedObjectRevision revision = revisionService.getLastRevision(revisionTask.getManagedObjectId());
        boolean createInstallProfileTask = true;
        ManagedObject objectToAssign = null;

        if (ManagedObjectType.androidProfile.equals(revision.getManagedObjectType())) {
            AndroidProfile profile = em.find(AndroidProfile.class, revisionTask.getManagedObjectId());

            if (AndroidProfileType.SMSEC_CONFIGURATION.equals(profile.getAndroidProfileType())
                    || AndroidProfileType.DALVAVIO_CONTAINER_CONFIGURATION.equals(profile.getAndroidProfileType())
                    || AndroidProfileType.ANDROID_FOR_WORK_CONFIGURATION.equals(profile.getAndroidProfileType())) {
                createInstallProfileTask = false;
                objectToAssign = profile;
            }
        } else if (ManagedObjectType.iosProfile.equals(revision.getManagedObjectType())) {
            IosProfile profile = em.find(IosProfile.class, revisionTask.getManagedObjectId());
            // For iOS, only the container configuration type switches to direct assignment; every
            // other iOS profile still produces a transition.
            createInstallProfileTask = !IosProfileType.dalvavioContainerConfiguration.equals(profile.getIosProfileType());
            objectToAssign = profile;
        }

        if (createInstallProfileTask) {
            task = new TaskBundleTransitionTask();
            Transition associatedTransition = TransitionUtils.createInstallProfileTransition(device, revision, null,
                    createdBy, transitionCreator);
            task.setAssociatedTransition(associatedTransition);
        } else {
            DeviceUtils.assignManagedObjectToDevice(device, objectToAssign, createdBy);
        }

        return task;
    }

    /**
     * Wraps a container lock transition for the device.
     */
    @TaskCreationMethod(type = TransitionType.container_lock)
    private TaskBundleTransitionTask createContainerLockTask(TaskBundleTaskRevision unused, Device device,
                                                             String createdBy, TransitionCreator transitionCreator) {
        TaskBundleTransitionTask task = new TaskBundleTransitionTask();

        Transition associatedTransition = TransitionUtils.createContainerLockTransition(device, null, createdBy,
                transitionCreator);

        task.setAssociatedTransition(associatedTransition);

        return task;
    }

    /**
     * Wraps a container unlock transition for the device.
     */
    @TaskCreationMethod(type = TransitionType.container_unlock)
    private TaskBundleTransitionTask createContainerUnlockTask(TaskBundleTaskRevision unused, Device device,
                                                               String createdBy, TransitionCreator transitionCreator) {
        TaskBundleTransitionTask task = new TaskBundleTransitionTask();

        Transition associatedTransition = TransitionUtils.createContainerUnlockTransition(device, null, createdBy,
                transitionCreator);

        task.setAssociatedTransition(associatedTransition);

        return task;
    }

    /**
     * Wraps a transition that removes all container settings on the device.
     */
    @TaskCreationMethod(type = TransitionType.container_remove_all_settings)
    private TaskBundleTransitionTask createContainerRemoveAllSettingsTask(TaskBundleTaskRevision unused, Device device,
                                                                          String createdBy, TransitionCreator transitionCreator) {
        TaskBundleTransitionTask task = new TaskBundleTransitionTask();

        Transition associatedTransition = TransitionUtils.createContainerRemoveAllSettingsTransition(device, null,
                createdBy, transitionCreator);

        task.setAssociatedTransition(associatedTransition);

        return task;
    }

    /**
     * Wraps a container password reset transition for the device.
     */
    @TaskCreationMethod(type = TransitionType.container_reset_password)
    private TaskBundleTransitionTask createContainerResetPasswordTask(TaskBundleTaskRevision unused, Device device,
                                                                      String createdBy, TransitionCreator transitionCreator) {
        TaskBundleTransitionTask task = new TaskBundleTransitionTask();

        Transition associatedTransition = TransitionUtils.createContainerResetPasswordTransition(device, null,
                createdBy, transitionCreator);

        task.setAssociatedTransition(associatedTransition);

        return task;
    }

    /**
     * Wraps a transition that starts an immediate SMSec scan on the device.
     */
    @TaskCreationMethod(type = TransitionType.trigger_smsec_scan_now)
    private TaskBundleTransitionTask createTriggerSMSecScanTask(TaskBundleTaskRevision unused, Device device,
                                                                String createdBy, TransitionCreator transitionCreator) {
        TaskBundleTransitionTask task = new TaskBundleTransitionTask();

        Transition associatedTransition = TransitionUtils.createTriggerSMSecScanNowTransition(device, null, createdBy,
                transitionCreator);

        task.setAssociatedTransition(associatedTransition);

        return task;
    }

    /**
     * Returns every transition whose enrollmentToken property equals the given value, using a
     * named query that takes the property name and value as parameters. createEnrollTask treats a
     * non-empty result as a token collision. That call is a plain Java call on this instance, so
     * it uses the caller's entity manager context and does not go through the container's
     * interceptors.
     */
    public List<Transition> getTransitionsForEnrollmentToken(String enrollmentToken) {
        TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectAllWithProps", Transition.class);
        tq.setParameter("param1", "enrollmentToken");
        tq.setParameter("param2", enrollmentToken);
        return tq.getResultList();
    }
}
