/*
 * Creates task bundle transitions from the latest revision of a task bundle managed object, for
 * one device, a list of devices, or each device in given groups whose OS the bundle lists. Each
 * bundle gets one sub-transition per task revision, made by a private creator method picked by
 * transition type: init collects methods annotated with TaskCreationMethod, and
 * createAndPersistTaskBundleTransition invokes them by reflection. Sub-transitions start not
 * active and the bundle starts new, until TaskBundleObjectProcessor starts the first task. The
 * single-device call throws its errors; the asynchronous batch calls log them and fire error
 * events instead.
 */
package com.dalvavio.mobilecontrol.server.core.taskbundle;

import com.dalvavio.mobilecontrol.server.cluster.ClusterNodeController;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.enrollment.EnrollmentWizard;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.UnknownException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevisionService;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleRevision;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleTaskRevision;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.transition.TransitionUtils;
import com.dalvavio.mobilecontrol.server.transition.taskbundle.TaskBundleTransition;
import com.dalvavio.mobilecontrol.server.transition.taskbundle.TaskBundleTransitionTask;

import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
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

import org.jboss.logging.Logger;

/**
 * 
 *         This class handles the creation of task bundle transitions as well as
 *         the creation of all transitions related to a task bundle.
 * 
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class TaskBundleWizard implements Serializable {

    private static final long serialVersionUID = -480245737642337242L;

    /**
     * Map that contains all methods that create a transition bundle task from a
     * task revision
     */
    private Map<TransitionType, Method> taskCreationMethods;

    /**
     * Container-managed and bound to the current transaction, so every lookup and persist within
     * one call shares it.
     */
    @PersistenceContext
    private EntityManager em;

    @Inject
    private Logger                  logger;
    @Inject
    private ClusterNodeController   clusterNodeController;
    /**
     * Resolves a managed object id to its latest revision, both for the bundle itself and for
     * install tasks.
     */
    @Inject
    private ManagedObjectRevisionService revisionService;
    /**
     * Receives one report per failed batch call, carrying the same id that is logged.
     */
    @Inject
    private Event<ErrorEvent>       errorEvents;
    /**
     * Supplies the customer-specific keys and the AES init vector used to re-encrypt message
     * tasks.
     */
    @Inject
    private MdmSystemConfiguration  config;

    /**
     * Fills the type-to-method map once per bean instance, before any business method runs, so
     * createAndPersistTaskBundleTransition can find a creator by transition type.
     */
    @PostConstruct
    public void init() {
        taskCreationMethods = new HashMap< TransitionType, Method >();

        // collect all annotated task creation methods by their transition type
        for ( Method m : this.getClass().getDeclaredMethods()) {
            // getDeclaredMethods also returns this class's private methods, and the annotation is
            // visible at run time only because TaskCreationMethod has RUNTIME retention; methods
            // without it, such as init, are skipped.
            TaskCreationMethod tmp = m.getAnnotation( TaskCreationMethod.class );
            if ( tmp != null ) {
                // If two methods carried the same type, the one seen later would replace the
                // other, and getDeclaredMethods gives no fixed order; each of the thirteen
                // creators below uses a distinct type.
                taskCreationMethods.put( tmp.type(), m );
            }
        }
    }

    /**
     * Publicly accessible method to create a task bundle transition for a
     * device. This method can be called without an open transaction
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public TaskBundleTransition createTaskBundleTransitionForDevice(Long deviceId, Long managedObjectId, Date scheduledDate,
            Long customerId, String createdBy, TransitionCreator transitionCreator) throws UnknownException {
        // REQUIRED joins the caller's transaction or opens one, and every exception, including
        // SecurityException for a foreign device, reaches the caller. An unknown customer id makes
        // em.find return null, and the ownership check then fails with a NullPointerException.
        TaskBundleRevision revision = loadTaskBundleRevision(managedObjectId);
        Customer customer = em.find(Customer.class, customerId);

        return createAndPersistTaskBundleTransition(deviceId, revision, scheduledDate, customer, createdBy,
                transitionCreator);
    }

    /**
     * Creates many task bundle transitions, one for each given device.
     */
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void createTaskBundleTransitionForDevices(List<Long> deviceIds, Long managedObjectId, Date scheduledDate,
            Long customerId, String createdBy, TransitionCreator transitionCreator) {
        // The revision and customer are loaded once and shared by every device. Called through the
        // container, the method returns at once and handles all devices in one new transaction.
        TaskBundleRevision revision = loadTaskBundleRevision(managedObjectId);
        Customer customer = em.find(Customer.class, customerId);

        try {
            // The first failing device ends the loop, so later devices in the list get no
            // transition. SecurityException and NullPointerException are not caught here.
            for (Long deviceId : deviceIds) {
                createAndPersistTaskBundleTransition(deviceId, revision, scheduledDate, customer, createdBy, transitionCreator);
            }
        }
        catch (UnknownException e) {
            // The same errid is logged and placed in the event, so a log line can be matched to
            // its report; this branch files the failure under category OTHER.
            String errid = UUID.randomUUID().toString();
            String msg = "could not create transfer task bundle transitions for multiple devices";
            logger.error("[id=" + errid + "] " + msg, e);
            errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH, msg,
                    ErrorEvent.ErrorCategory.OTHER, errid));
        }
        catch (PersistenceException e) {
            // Same message as the branch above; only the category, JPA, differs.
            String errid = UUID.randomUUID().toString();
            String msg = "could not create transfer task bundle transitions for multiple devices";
            logger.error("[id=" + errid + "] " + msg, e);
            errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH, msg,
                    ErrorEvent.ErrorCategory.JPA, errid));
        }
    }

    /**
     * Creates many task bundle transitions, one for each device of the given
     * device groups whose OS is supported by the task bundle.
     */
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void createTaskBundleTransitionForDeviceGroups(List<Long> deviceGroupIds, Long managedObjectId, Date scheduledDate,
            Long customerId, String createdBy, TransitionCreator transitionCreator) {
        // Only devices whose OS the revision lists are included, unlike the list-of-devices
        // method, which builds a bundle for every id and leaves platform rejection to the -64
        // check.
        TaskBundleRevision revision = loadTaskBundleRevision(managedObjectId);
        Customer customer = em.find(Customer.class, customerId);

        try {
            for (Long deviceGroupId : deviceGroupIds) {
                // An unknown group id makes em.find return null, and the loop then fails with a
                // NullPointerException that is not caught.
                DeviceGroup deviceGroup = em.find(DeviceGroup.class, deviceGroupId);
                // The allowed OS ids are rebuilt for each group from the same revision. Only true
                // is stored, so a missing key is the only way a device is excluded. Example:
                // revision OS ids 3 and 5; a device with OS id 4 gets null and is skipped, while
                // OS id 5 passes.
                Map<Long, Boolean> osById = new HashMap<Long, Boolean>();
                for (Os os : revision.getOss()) {
                    osById.put(os.getOsId(), true);
                }

                for (Device device : deviceGroup.getDevices()) {
                    // The null test comes first because unboxing a missing entry would throw a
                    // NullPointerException.
                    if (osById.get(device.getOs().getOsId()) != null && osById.get(device.getOs().getOsId())) {
                        createAndPersistTaskBundleTransition(device.getDeviceId(), revision, scheduledDate, customer,
                                createdBy, transitionCreator);
                    }
                }
            }
        }
        catch (UnknownException e) {
            String errid = UUID.randomUUID().toString();
            String msg = "could not create transfer task bundle transitions for multiple devices";
            logger.error("[id=" + errid + "] " + msg, e);
            errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH, msg,
                    ErrorEvent.ErrorCategory.OTHER, errid));
        }
        catch (PersistenceException e) {
            String errid = UUID.randomUUID().toString();
            String msg = "could not create transfer task bundle transitions for multiple devices";
            logger.error("[id=" + errid + "] " + msg, e);
            errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH, msg,
                    ErrorEvent.ErrorCategory.JPA, errid));
        }
    }

    /**
     * Relies on the latest revision and its TaskBundleRevision sharing one id. If that id belongs
     * to no task bundle revision, em.find returns null and callers fail on first use.
     */
    private TaskBundleRevision loadTaskBundleRevision(Long managedObjectId) {
        logger.debug("loadTaskBundleRevision");
        ManagedObjectRevision managedObjectRevision = revisionService.getLastRevision(managedObjectId);

        TaskBundleRevision revision =
                em.find(TaskBundleRevision.class, managedObjectRevision.getManagedObjectRevisionId());

        return revision;
    }

    /**
     * Creates and persists a task bundle transition for a device.
     */
    private TaskBundleTransition createAndPersistTaskBundleTransition(Long deviceId, TaskBundleRevision revision,
            Date scheduledDate, Customer customer, String createdBy, TransitionCreator transitionCreator)
            throws UnknownException {
        logger.debug("createTaskBundleTranstion()");
        Device device = em.find(Device.class, deviceId);
        // A device id with no device gives null and a NullPointerException here; a device of
        // another customer raises SecurityException before anything is built.
        if (!device.getDeviceGroup().getCustomer().getCustomerId().equals(customer.getCustomerId())) {
            throw new SecurityException("could not create task bundle transition for " + device + " with session "
                    + customer);
        }

        // create and initialize the task bundle transition
        TaskBundleTransition transition = new TaskBundleTransition();
        transition.setDevice(device);
        transition.setCustomer(customer);
        transition.setInsertedBy(createdBy);
        transition.setScheduledDate(scheduledDate);
        transition.setTransitionType(TransitionType.taskbundle);
        transition.setManagedObjectRevision(revision);

        // Example: name "Setup" with version "2" gives "Setup (2)"; a name already ending in "(2)"
        // stays unchanged; a null or empty version adds nothing.
        StringBuilder sb = new StringBuilder();
        sb.append(revision.getName());
        if ((revision.getVersion() != null) && !revision.getVersion().isEmpty()
                && !revision.getName().endsWith("(" + revision.getVersion() + ")")) {
            sb.append(" (" + revision.getVersion() + ")");
        }
        transition.setName(sb.toString());
        transition.setTransitionCreator(transitionCreator);

        // select random executor node
        String executorNode = clusterNodeController.getRandomActiveNodeName();
        // One executor node is picked per bundle and passed to every sub-transition below.
        transition.setExecutorNode(executorNode);

        // create all transitions and add the tasks to the task bundle
        transition.setTasks(new ArrayList<TaskBundleTransitionTask>());
        // Tasks are built in the order the revision returns them, and each also receives its
        // revision's position below.
        for (TaskBundleTaskRevision revisionTask : revision.getTaskBundleTaskRevisions()) {
            Method taskCreationMethod = taskCreationMethods.get(revisionTask.getTransitionType());
            // A type with no creator aborts the whole bundle before anything is persisted; in a
            // batch it also ends the loop.
            if (taskCreationMethod == null) {
                logger.fatal("could not find transition task bundle task creation method for " + revisionTask);
                throw new UnknownException("could not find transition task bundle task creation method for "
                        + revisionTask);
            }

            // call task creation method
            TaskBundleTransitionTask task = null;
            try {
                // The arguments must match every creator's five parameters. Sub-transitions are
                // always marked as created by system, while createdBy still names the user.
                Object obj =
                        taskCreationMethod.invoke(this, revisionTask, device, executorNode, createdBy, TransitionCreator.system);
                // A null result means no task is needed, as when the install-profile creator
                // assigns a profile directly; that revision task is then left out of the bundle.
                if (obj == null) {
                    continue;
                }
                task = (TaskBundleTransitionTask) obj;
            }
            catch (IllegalAccessException | IllegalArgumentException | ClassCastException e) {
                // These mean the reflective call itself failed, for example because a creator's
                // parameters differ from the arguments above.
                logger.fatal("could not create transition task bundle task for " + revisionTask, e);
                throw new UnknownException("could not create transition task bundle task for " + revisionTask, e);
            }
            catch (InvocationTargetException e) {
                // Wraps an exception thrown inside the creator, such as DecryptionException or
                // EncryptionException from the send-message creator; the cause is kept.
                logger.error("could not create transition task bundle task for " + revisionTask, e);
                throw new UnknownException("could not create transition task bundle task for " + revisionTask, e);
            }
            task.setPosition(revisionTask.getPosition());

            // Links the sub-transition back to its task, so both directions are set before
            // persist.
            task.getAssociatedTransition().setAssociatedTaskBundleTask(task);
            // Sub-transitions stay not active; TaskBundleObjectProcessor sets the first one to
            // new, with a scheduled date of now, when the bundle itself runs.
            task.getAssociatedTransition().updateTransitionState( TransitionState.STATE_NOT_ACTIVE, 0, createdBy );

            // add task to task bundle
            transition.addTaskBundleTask(revisionTask.getPosition(), task);
        }

        // set the initial state of the task bundle transition
        transition.updateTransitionState( TransitionState.STATE_NEW, 0, createdBy );

        // if the device has an unsupported platform, cancel the transition immediately
        if (!device.getOs().isAndroidPlatform() && !device.getOs().isIosPlatform()) {
            // Only Android and iOS are accepted. The failed bundle is still persisted with its
            // tasks, and profiles already assigned directly by createInstallProfileTask stay
            // assigned.
            logger.info("cancelling transition because " + device + " has wrong OsPlatform");
            transition.updateTransitionState( TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
        }

        em.persist(transition);
        
        return transition;
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // ================
    // Task creation methods for internal transitions
    // ================
    /**
     * A method with this annotation is associated with a certain
     * TransitionType. The method can be used to create a
     * TaskBundleTransitionTask from a TaskBundleTaskRevision
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD})
    @interface TaskCreationMethod {
        // The transition type a method handles; init uses it as the map key.
        TransitionType type();
    }

    /**
     * Every creator takes (TaskBundleTaskRevision, Device, String, String, TransitionCreator) to
     * match the reflective call; creators that need no task properties ignore the first parameter.
     */
    @TaskCreationMethod(type = TransitionType.wipe)
    private TaskBundleTransitionTask createWipeTask(TaskBundleTaskRevision unused, Device device, String executorNode,
            String createdBy, TransitionCreator transitionCreator) {
        TaskBundleTransitionTask task = new TaskBundleTransitionTask();
        Transition associatedTransition = TransitionUtils.createWipeTransition(device, null, executorNode, createdBy, transitionCreator);
        task.setAssociatedTransition(associatedTransition);
        return task;
    }

    @TaskCreationMethod(type = TransitionType.decommission)
    private TaskBundleTransitionTask createDecommissionTask(TaskBundleTaskRevision unused, Device device,
            String executorNode, String createdBy, TransitionCreator transitionCreator) {
        TaskBundleTransitionTask task = new TaskBundleTransitionTask();
        Transition associatedTransition = TransitionUtils.createDecommissionTransition(device, null, executorNode,
                createdBy, transitionCreator);
        task.setAssociatedTransition(associatedTransition);
        return task;
    }

    /**
     * Windows Phone devices get a null token. For every other device a new token is drawn until no
     * stored transition carries it, with one query per attempt.
     */
    @TaskCreationMethod(type = TransitionType.enroll)
    private TaskBundleTransitionTask createEnrollTask(TaskBundleTaskRevision unused, Device device, String executorNode,
            String createdBy, TransitionCreator transitionCreator) {
        TaskBundleTransitionTask task = new TaskBundleTransitionTask();
        String enrollmentToken = null;
        if ( !device.getOs().isWinPhonePlatform() ) {
            // generate new enrollment token and check for uniqueness
            boolean alreadyExists = false;
            do {
                enrollmentToken = EnrollmentWizard.generateEnrollmentToken();
                alreadyExists = ! getTransitionsForEnrollmentToken( enrollmentToken ).isEmpty();
            } while ( alreadyExists );
        }

        Transition associatedTransition = TransitionUtils.createEnrollmentTransition(device, enrollmentToken, null,
                executorNode, createdBy, transitionCreator);
        task.setAssociatedTransition(associatedTransition);
        return task;
    }

    @TaskCreationMethod(type = TransitionType.send_msg)
    private TaskBundleTransitionTask createSendMessageTask(TaskBundleTaskRevision revisionTask, Device device,
            String executorNode, String createdBy, TransitionCreator transitionCreator) throws DecryptionException, EncryptionException {
        TaskBundleTransitionTask task = new TaskBundleTransitionTask();
        // The stored message is used as is when the revision's customer owns the device. Otherwise
        // it is decrypted with the revision customer's key and encrypted again with the device
        // customer's key.
        String message = revisionTask.getPropertyValue("sendMessageContent");
        // test if the task belongs to another Customer and needs to be reencrypted if required
        if( ! revisionTask.getTaskBundleRevision().getCustomer().getCustomerId().equals( device.getDeviceGroup().getCustomer().getCustomerId() ) ) {
            byte[] decryptionKey = null;
            byte[] encryptionKey = null;
            try {
                decryptionKey = config.generateCustomerSpecificKey( revisionTask.getTaskBundleRevision().getCustomer().getCustomerId() );
                encryptionKey = config.generateCustomerSpecificKey( device.getDeviceGroup().getCustomer().getCustomerId() );
                // The same init vector is used on both sides; only the key changes.
                byte[] plain = AES.decodeAndDecrypt( message, decryptionKey, config.getAesInitVector() );
                message = AES.encryptAndEncode( plain, encryptionKey, config.getAesInitVector() );
            } finally {
                // The finally block zeroes both keys even when decryption or encryption throws.
                if( decryptionKey != null )
                    Arrays.fill(decryptionKey, (byte)0 );
                if( encryptionKey != null )
                    Arrays.fill(encryptionKey, (byte)0 );
            }
        }
        Transition associatedTransition = TransitionUtils.createSendMessageTransition(device, message, null,
                executorNode, createdBy, transitionCreator);
        task.setAssociatedTransition(associatedTransition);
        return task;
    }

    @TaskCreationMethod(type = TransitionType.uninstall_app)
    private TaskBundleTransitionTask createUninstallAppTask(TaskBundleTaskRevision revisionTask, Device device,
            String executorNode, String createdBy, TransitionCreator transitionCreator) {
        TaskBundleTransitionTask task = new TaskBundleTransitionTask();
        // Both properties are passed on as raw strings; isContainerApp is not parsed here.
        String appId = revisionTask.getPropertyValue("appIdentifier");
        String isContainerApp = revisionTask.getPropertyValue("isContainerApp");
        Transition associatedTransition = TransitionUtils.createUninstallAppTransition(device, appId, isContainerApp, null,
                executorNode, createdBy, transitionCreator);
        task.setAssociatedTransition(associatedTransition);
        return task;
    }

    @TaskCreationMethod(type = TransitionType.install_app)
    private TaskBundleTransitionTask createInstallAppTask(TaskBundleTaskRevision revisionTask, Device device,
            String executorNode, String createdBy, TransitionCreator transitionCreator) {
        TaskBundleTransitionTask task = new TaskBundleTransitionTask();
        // Takes the latest revision of the referenced object at bundle creation time, not a
        // revision stored in the task.
        ManagedObjectRevision revision = revisionService.getLastRevision( revisionTask.getManagedObjectId() );
        Transition associatedTransition = TransitionUtils.createInstallAppTransition(device, revision,false, null, executorNode, createdBy, transitionCreator );
        task.setAssociatedTransition(associatedTransition);
        return task;
    }

    @TaskCreationMethod(type = TransitionType.uninstall_profile)
    private TaskBundleTransitionTask createUninstallProfileTask(TaskBundleTaskRevision revisionTask, Device device,
            String executorNode, String createdBy, TransitionCreator transitionCreator) {
        TaskBundleTransitionTask task = new TaskBundleTransitionTask();
        String profileId = revisionTask.getPropertyValue("profileIdentifier");
        // Converts the stored string to a boolean through BooleanParser.
        boolean uninstallProvisioningProfile = BooleanParser.isValueTrue( revisionTask.getPropertyValue("uninstallProvisioningProfile") );
        Transition associatedTransition = TransitionUtils.createUninstallProfileTransition(device, profileId, uninstallProvisioningProfile,
                null, executorNode, createdBy, transitionCreator);
        task.setAssociatedTransition(associatedTransition);
        return task;
    }

    /**
     * Returns null, meaning no task, when the latest revision is an Android profile of type
     * SMSEC_CONFIGURATION or DALVAVIO_CONTAINER_CONFIGURATION, or an iOS profile of type
     * dalvavioContainerConfiguration. In those cases the profile is assigned to the device right
     * away. Every other profile gets an install-profile transition.
     */
    @TaskCreationMethod(type = TransitionType.install_profile)
    private TaskBundleTransitionTask createInstallProfileTask(TaskBundleTaskRevision revisionTask, Device device,
            String executorNode, String createdBy, TransitionCreator transitionCreator) {
        TaskBundleTransitionTask task = null;

        ManagedObjectRevision revision = revisionService.getLastRevision( revisionTask.getManagedObjectId() );

        // configuration profiles are assigned to the device directly instead of creating an install task
        boolean createInstallProfileTask = true; 
        ManagedObject objectToAssign = null;
        if (ManagedObjectType.androidProfile.equals(revision.getManagedObjectType())) {
            // The profile entity is loaded by the managed object id, while its kind was read from
            // the latest revision.
            AndroidProfile profile = em.find( AndroidProfile.class, revisionTask.getManagedObjectId());

            if (AndroidProfileType.SMSEC_CONFIGURATION.equals(profile.getAndroidProfileType())) {
                createInstallProfileTask = false;
                objectToAssign = profile;
            }
            else if (AndroidProfileType.DALVAVIO_CONTAINER_CONFIGURATION.equals(profile.getAndroidProfileType())) {
                createInstallProfileTask = false;
                objectToAssign = profile;

                if( BooleanParser.isValueTrue( profile.getPropertyValue("DalvavioContainerSseConfigured") ) ) {
                }
                if( BooleanParser.isValueTrue( profile.getPropertyValue("DalvavioContainerSswConfigured") ) ) {
                }
            }
        }
        else
        if (ManagedObjectType.iosProfile.equals( revision.getManagedObjectType() )) {
            IosProfile profile = em.find( IosProfile.class, revisionTask.getManagedObjectId());

            // Every iOS profile is kept in objectToAssign, but it is used only for the container
            // configuration type.
            createInstallProfileTask = ! IosProfileType.dalvavioContainerConfiguration.equals(profile.getIosProfileType());
            objectToAssign = profile;
            if( BooleanParser.isValueTrue( profile.getPropertyValue("DalvavioContainerSseConfigured") ) ) {
            }
            if( BooleanParser.isValueTrue( profile.getPropertyValue("DalvavioContainerSswConfigured") ) ) {
            }
        }
        
        if ( createInstallProfileTask ) {
            task = new TaskBundleTransitionTask();
            Transition associatedTransition = TransitionUtils.createInstallProfileTransition(device, revision, null, executorNode, createdBy, transitionCreator );
            task.setAssociatedTransition(associatedTransition);
        }
        else {
            // The assignment happens during bundle creation, before the bundle is persisted, and
            // is not undone if the bundle is then marked failed.
            DeviceUtils.assignManagedObjectToDevice( device, objectToAssign, createdBy );
        }
        return task;
    }

    /**
     * Like the wipe creator, the container creators below differ only in the TransitionUtils
     * factory they call.
     */
    @TaskCreationMethod(type = TransitionType.container_lock)
    private TaskBundleTransitionTask createContainerLockTask(TaskBundleTaskRevision unused, Device device, String executorNode,
            String createdBy, TransitionCreator transitionCreator) {
        TaskBundleTransitionTask task = new TaskBundleTransitionTask();
        Transition associatedTransition = TransitionUtils.createContainerLockTransition(device, null, executorNode, createdBy,
                transitionCreator);
        task.setAssociatedTransition(associatedTransition);
        return task;
    }

    @TaskCreationMethod(type = TransitionType.container_unlock)
    private TaskBundleTransitionTask createContainerUnlockTask(TaskBundleTaskRevision unused, Device device,
            String executorNode, String createdBy, TransitionCreator transitionCreator) {
        TaskBundleTransitionTask task = new TaskBundleTransitionTask();
        Transition associatedTransition = TransitionUtils.createContainerUnlockTransition(device, null, executorNode, createdBy,
                transitionCreator);
        task.setAssociatedTransition(associatedTransition);
        return task;
    }

    @TaskCreationMethod(type = TransitionType.container_remove_all_settings)
    private TaskBundleTransitionTask createContainerRemoveAllSettingsTask(TaskBundleTaskRevision unused,
            Device device, String executorNode, String createdBy, TransitionCreator transitionCreator) {
        TaskBundleTransitionTask task = new TaskBundleTransitionTask();
        Transition associatedTransition = TransitionUtils.createContainerRemoveAllSettingsTransition(device, null, executorNode,
                createdBy, transitionCreator);
        task.setAssociatedTransition(associatedTransition);
        return task;
    }

    // create task to reset container password
    @TaskCreationMethod(type = TransitionType.container_reset_password)
    private TaskBundleTransitionTask createContainerResetPasswordTask(TaskBundleTaskRevision unused, Device device,
            String executorNode, String createdBy, TransitionCreator transitionCreator)
    {
        TaskBundleTransitionTask task = new TaskBundleTransitionTask();
        Transition associatedTransition = TransitionUtils.
                createContainerResetPasswordTransition(device, null, executorNode, createdBy, transitionCreator);
        task.setAssociatedTransition(associatedTransition);
        return task;
    }

    // create task to trigger an immediate scan on the SMSec app
    @TaskCreationMethod(type = TransitionType.trigger_smsec_scan_now)
    private TaskBundleTransitionTask createTriggerSMSecScanTask(TaskBundleTaskRevision unused, Device device,
            String executorNode, String createdBy, TransitionCreator transitionCreator)
    {
        TaskBundleTransitionTask task = new TaskBundleTransitionTask();
        Transition associatedTransition = TransitionUtils.
                createTriggerSMSecScanNowTransition(device, null, executorNode, createdBy, transitionCreator);
        task.setAssociatedTransition(associatedTransition);
        return task;
    }

    /**
     * Returns all transitions that carry the given enrollment token.
     */
    public List<Transition> getTransitionsForEnrollmentToken(String enrollmentToken) {
        // No transaction attribute is set here, so the class default applies to proxied calls.
        // createEnrollTask calls the method on this, so there it runs inside the bundle's
        // transaction.
        TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectAllWithProps", Transition.class );
        tq.setParameter( "param1", "enrollmentToken" );
        // A null token fails here with a NullPointerException; createEnrollTask only passes a
        // generated token.
        tq.setParameter( "param2", enrollmentToken.toString() );
        return tq.getResultList();
    }
    
}
