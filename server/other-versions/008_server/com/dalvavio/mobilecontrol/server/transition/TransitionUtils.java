/*
 * Builds unsaved Transition objects that describe commands to be scheduled for a device, and holds
 * lists of transition status codes used to select transitions by state. Every factory method
 * delegates to createTransitionTemplate, which fills the fields shared by all transitions, and
 * then adds a display name and type-specific properties where needed. None of the factories touch
 * the database; persisting the result is left to the caller. startNextDelayedTransition is the
 * only method that uses an EntityManager: it moves the first delayed transition of a device
 * forward to the current time and relies on the caller's transaction to write that change.
 */
package com.dalvavio.mobilecontrol.server.transition;

import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

/**
 * utility methods for dealing with transitions
 */
public class TransitionUtils {
    /**
     * These codes are all contained in OPEN_TRANSITION_STATES. Wrapping in unmodifiableList makes
     * any add, remove or set throw UnsupportedOperationException, so the shared static lists
     * cannot be altered by callers.
     */
    public static final List<Integer> ACTIVE_TRANSITION_STATES = Collections.unmodifiableList(Arrays.asList(new Integer[]{2, 6,
            7, 8, 11, 107}));

    /**
     * Same codes as ACTIVE_TRANSITION_STATES plus 10.
     */
    public static final List<Integer> ACTIVE_TRANSITION_STATES_WITH_TASKBUNDLE = Collections.unmodifiableList(Arrays.asList(new Integer[]{2, 6,
            7, 8, 11, 107, 10}));

    /**
     * Contains every active code plus 0, 106, -1, 1, 12 and 10, where -1 is the delayed status
     * queried in startNextDelayedTransition.
     */
    public static final List<Integer> OPEN_TRANSITION_STATES = Collections.unmodifiableList(Arrays.asList(new Integer[]{0, 106, 2,
            6, 7, 8, 11,
            107, -1, 1, 12, 10}));

    /**
     * A two-element subset of ACTIVE_TRANSITION_STATES.
     */
    public static final List<Integer> ACTIVE_COMMAND_NOT_SENT_TO_DEVICE_TRANSITION_STATES = Collections.unmodifiableList(Arrays.asList(new Integer[] {2,
            6}));

    /**
     * Shares no code with OPEN_TRANSITION_STATES, so a transition cannot match both lists.
     */
    public static final List<Integer> FINAL_TRANSITON_STATES = Collections.unmodifiableList(Arrays.asList(new Integer[]{-3, 100}));


    private TransitionUtils() {
       // prevent instantiation
    }


    /**
     * The name combines the profile name and its version, so a profile named "VPN" with version
     * "2.1" becomes "VPN (2.1)", while a null or empty version leaves just "VPN".
     */
    public static Transition createInstallProfileTransition(final Device device, final ManagedObjectRevision profile, Date scheduledDate,
            final String executorNode, final String createdBy, TransitionCreator transitionCreator) {
        // create transition object and set it's properties
        final StringBuilder sb = new StringBuilder();
        sb.append(profile.getName());
        if (profile.getVersion() != null && !profile.getVersion().isEmpty()) {
            sb.append(" (" + profile.getVersion() + ")");
        }
        Transition t = createTransitionTemplate(device, sb.toString(), scheduledDate, executorNode, createdBy, TransitionType.install_profile,
                transitionCreator);
        // The profile revision is attached after the template so the transition carries the object
        // to install, not only its name.
        t.setManagedObjectRevision(profile);
        return t;
    }

    public static Transition createContainerLockTransition(Device device, Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator) {
        // The container transitions get an empty string as name, whereas lock, wipe and the other
        // simple commands pass null.
        return createTransitionTemplate(device, "", scheduledDate, executorNode, createdBy, TransitionType.container_lock, transitionCreator);
    }

    public static Transition createContainerUnlockTransition(Device device, Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator) {
        return createTransitionTemplate(device, "", scheduledDate, executorNode, createdBy, TransitionType.container_unlock, transitionCreator);
    }

    public static Transition createContainerRemoveAllSettingsTransition(Device device, Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator) {
        return createTransitionTemplate(device, "", scheduledDate, executorNode, createdBy, TransitionType.container_remove_all_settings, transitionCreator);
    }

    public static Transition createContainerResetPasswordTransition(Device device, Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator) {
        return createTransitionTemplate(device, "", scheduledDate, executorNode, createdBy, TransitionType.container_reset_password, transitionCreator);
    }

    /**
     * Naming follows the same rule as createInstallProfileTransition: app name, then the version
     * in parentheses only when it is non-empty.
     */
    public static Transition createInstallAppTransition(final Device device, final ManagedObjectRevision app, boolean sendManagedSettingsOnly, Date scheduledDate,
            final String executorNode, final String createdBy, TransitionCreator transitionCreator) {
        // create transition object and set it's properties
        final StringBuilder sb = new StringBuilder();
        sb.append(app.getName());
        if (app.getVersion() != null && !app.getVersion().isEmpty()) {
            sb.append(" (" + app.getVersion() + ")");
        }
        Transition t = createTransitionTemplate(device, sb.toString(), scheduledDate, executorNode, createdBy, TransitionType.install_app, transitionCreator);
        t.setManagedObjectRevision(app);
        // The flag is stored as "1" only when true; false leaves the property absent instead of
        // writing another value.
        if (sendManagedSettingsOnly) {
            t.setProperty("appInstallSendManagedSettingsOnly", "1");
        }
        return t;
    }

    public static  Transition createUninstallAppTransition(final Device device, final String appIdentifier, final String isContainerApp,
            Date scheduledDate, final String executorNode, final String createdBy, TransitionCreator transitionCreator) {
        // The app identifier serves both as the transition name and as a property, and
        // isContainerApp is stored as given, without conversion.
        final Transition t = createTransitionTemplate(device, appIdentifier, scheduledDate, executorNode, createdBy, TransitionType.uninstall_app, transitionCreator);
        t.setProperty("appIdentifier", appIdentifier);
        t.setProperty("isContainerApp", isContainerApp);
        return t;
    }

    public static Transition createUninstallProfileTransition(final Device device, final String profileId,
            final boolean uninstallProvisiongProfile, final Date scheduledDate, final String executorNode, final String createdBy,
            TransitionCreator transitionCreator) {
        final Transition t = createTransitionTemplate(device, profileId, scheduledDate, executorNode, createdBy, TransitionType.uninstall_profile, transitionCreator);
        // The same profile id is written under two property keys, and the boolean flag is
        // converted to a string by BooleanParser before storing.
        t.setProperty("profileUuid", profileId);
        t.setProperty("profileIdentifier", profileId);
        t.setProperty("uninstallProvisioningProfile", BooleanParser.parseStringNumber(uninstallProvisiongProfile));
        return t;
    }

    public static Transition createLockTransition(Device device, String lockMsg, String phonenumber, Date scheduledDate, String executorNode, String createdBy,
            TransitionCreator transitionCreator) {
        // The message and phone number are stored as given, including null values.
        final Transition t = createTransitionTemplate(device, null, scheduledDate, executorNode, createdBy, TransitionType.lock, transitionCreator);
        t.setProperty("lockScreenMessage", lockMsg);
        t.setProperty("lockScreenPhonenumber", phonenumber);
        return t;
    }

    public static Transition createUnlockTransition(Device device, String unlockPasscode, Date scheduledDate,
            String executorNode, String createdBy, TransitionCreator transitionCreator) {
        final Transition t = createTransitionTemplate(device, null, scheduledDate, executorNode, createdBy, TransitionType.unlock, transitionCreator);
        // A null or empty passcode adds no property at all, so the transition then carries no
        // passcode.
        if (unlockPasscode != null && !unlockPasscode.isEmpty()) {
            t.setProperty("unlockPasscode", unlockPasscode);
        }
        return t;
    }

    public static Transition createWipeTransition(Device device, Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator) {
        return createTransitionTemplate(device, null, scheduledDate, executorNode, createdBy, TransitionType.wipe, transitionCreator);
    }

    public static Transition createDecommissionTransition(Device device, Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitictionCreator) {
        return createTransitionTemplate(device, null, scheduledDate, executorNode, createdBy, TransitionType.decommission, transitictionCreator);
    }

    public static Transition createTriggerSMSecScanNowTransition(Device device, Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitictionCreator) {
        return createTransitionTemplate(device, null, scheduledDate, executorNode, createdBy, TransitionType.trigger_smsec_scan_now, transitictionCreator);
    }

    /**
     * Unlike the fixed-type factories, this one and createInstallAndActivateSecondaryAppTransition
     * take the transition type from the caller.
     */
    public static Transition createDecommissionSecondaryAppTransition(Device device, Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator, TransitionType transitionType) {
        return createTransitionTemplate(device, null, scheduledDate, executorNode, createdBy, transitionType, transitionCreator);
    }

    public static Transition createEnrollmentTransition(Device device, String enrollmentToken, Date scheduledDate,
            String executorNode, String createdBy, TransitionCreator transitionCreator) {
        final Transition t = createTransitionTemplate(device, null, scheduledDate, executorNode, createdBy, TransitionType.enroll, transitionCreator);
        // The email is read from the device when the transition is built, so a later change on the
        // device is not reflected here.
        t.setProperty("enrollmentEmail", device.getEmail());
        t.setProperty("enrollmentToken", enrollmentToken);
        return t;
    }

    public static Transition createReconfigureSMCAppTransition(Device device, String enrollmentToken,
            Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator) {
        final Transition t = createTransitionTemplate(device, null, scheduledDate, executorNode, createdBy, TransitionType.reconfigure_smc_app, transitionCreator);
        // Carries the same email and token properties as an enrollment transition but with its own
        // type.
        t.setProperty("enrollmentEmail", device.getEmail());
        t.setProperty("enrollmentToken", enrollmentToken);
        return t;
    }

    public static Transition createSyncTransition(Device device, Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator) {
        return createTransitionTemplate(device, null, scheduledDate, executorNode, createdBy, TransitionType.sync, transitionCreator);
    }

    public static Transition createLocateTransition(Device device, Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator) {
        return createTransitionTemplate(device, null, scheduledDate, executorNode, createdBy, TransitionType.locate, transitionCreator);
    }

    public static Transition createSendMessageTransition(Device device, String encryptedMessage, Date scheduledDate,
            String executorNode, String createdBy, TransitionCreator transitionCreator) {
        final Transition t = createTransitionTemplate(device, null, scheduledDate, executorNode, createdBy, TransitionType.send_msg, transitionCreator);
        // The message text is stored exactly as passed in.
        t.setProperty("sendMessageContent", encryptedMessage);
        return t;
    }

    public static Transition createRequestAirPlayTransition(Device device, String airplayDestinationJson,
            Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator) {
        final Transition t = createTransitionTemplate(device, null, scheduledDate, executorNode, createdBy, TransitionType.airplay, transitionCreator);
        // The destination string is stored as passed in; nothing here parses it.
        t.setProperty("airPlayDestination", airplayDestinationJson);
        return t;
    }

    public static Transition createResetAppProtectionPasswordTransition(Device device, Date ScheduldDate,
            String executorNode, String createdBy, TransitionCreator transitionCreator) {
        return createTransitionTemplate(device, null, ScheduldDate, executorNode, createdBy, TransitionType.reset_app_protection_password, transitionCreator);
    }

    public static Transition createActivationLockBypassTransition(Device device, Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator){
        return createTransitionTemplate(device, null, scheduledDate, executorNode, createdBy, TransitionType.activation_lock_bypass, transitionCreator);
    }

    public static Transition createInstallAndActivateSecondaryAppTransition(Device device, Date date, String executorNode, String createdBy, TransitionCreator transitionCreator, TransitionType transitionType){
        return createTransitionTemplate(device, null, date, executorNode, createdBy, transitionType, transitionCreator);
    }

    /**
     * Shared by every factory: the customer is taken from the device's group, so device and its
     * group must be non-null or a NullPointerException is thrown here. The returned transition has
     * no status or id set here.
     */
    private static Transition createTransitionTemplate(final Device device, final String name, final Date scheduledDate, final String executorNode,
            final String createdBy, TransitionType type, TransitionCreator transitionCreator) {
        Transition transition = new Transition();
        transition.setDevice(device);
        transition.setCustomer(device.getDeviceGroup().getCustomer());
        transition.setScheduledDate(scheduledDate);
        transition.setExecutorNode(executorNode);
        transition.setInsertedBy(createdBy);
        transition.setTransitionType(type);
        transition.setName(name);
        transition.setTransitionCreator(transitionCreator);

        return transition;
    }

    public static void startNextDelayedTransition(Device device, EntityManager em, Logger logger) {
        logger.debug("startNextDelayedTransition()");
        final TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectByDeviceAndStatus",
            Transition.class);
        // The named query filters by device id and a list of status codes, which here holds only
        // the delayed code.
        tq.setParameter("param1", device.getDeviceId());
        // status -1: delayed
        tq.setParameter("param2", Arrays.asList(new Integer[]{-1}));

        final List<Transition> delayedTransitions = tq.getResultList();
        // With no delayed transition nothing changes; otherwise only the first result in query
        // order is touched and any others keep waiting.
        if (!delayedTransitions.isEmpty()) {
            logger.info("starting delayed " + delayedTransitions.get(0) + " now");
            // The query result is managed by the given EntityManager, so setting the scheduled
            // date to now is written when the caller's transaction commits.
            delayedTransitions.get(0).setScheduledDate(new Date());
        }
    }
}
