/*
 * Static helpers for device transitions, which are typed actions queued for one device. Constant
 * lists group transition states and the transition types each enrollment mode takes. Predicates
 * over tasks and transitions flag profiles an enrollment mode cannot take.
 * validateTransitionForCurrentEnrollmentMode checks a transition against the device's enrollment
 * mode. The determine*ErrorCode methods check creator permissions, OS platform and managed state,
 * mostly ending in determineManagedTransitionErrorCode, which feeds a bare transition to that
 * validator. The create* factories all build through createTransitionTemplate and add
 * type-specific string properties, and the remaining readers parse such properties back. No
 * mutable state is shared; every field is a final constant.
 */
package com.dalvavio.mobilecontrol.server.commons.transition;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerPropertyKeys;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DevicePropertyKeys;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfileRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundleTask;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

/**
 * Holds only static members, and the private constructor below blocks instances.
 */
public class TransitionUtils {
	
	/**
	 * States of a transition that has started and is not yet final. The lists below reuse these
	 * states: the next one adds STATE_TASKBUNDLE_INPROGRESS, and the open list adds new, delayed,
	 * retry and not-active states to that.
	 */
	public static final List<Integer> ACTIVE_TRANSITION_STATES = Collections.unmodifiableList(Arrays.asList(new Integer[]{TransitionState.STATE_STARTED, TransitionState.STATE_NOTIFIED, TransitionState.STATE_EXPORTED, TransitionState.STATE_RESULT_RECEIVED, TransitionState.STATE_WAITS_FOR_USER_INTERACTION, TransitionState.STATE_DEVICE_IS_LOCKED}));
	public static final List<Integer> ACTIVE_TRANSITION_STATES_WITH_TASKBUNDLE = Collections.unmodifiableList(Arrays.asList(new Integer[]{TransitionState.STATE_STARTED, TransitionState.STATE_NOTIFIED, TransitionState.STATE_EXPORTED, TransitionState.STATE_RESULT_RECEIVED, TransitionState.STATE_WAITS_FOR_USER_INTERACTION, TransitionState.STATE_DEVICE_IS_LOCKED, TransitionState.STATE_TASKBUNDLE_INPROGRESS}));
	public static final List<Integer> OPEN_TRANSITION_STATES = Collections.unmodifiableList(Arrays.asList(new Integer[]{TransitionState.STATE_NEW, TransitionState.STATE_STARTED, TransitionState.STATE_NOTIFIED, TransitionState.STATE_EXPORTED, TransitionState.STATE_RESULT_RECEIVED, TransitionState.STATE_WAITS_FOR_USER_INTERACTION, TransitionState.STATE_DEVICE_IS_LOCKED, TransitionState.STATE_DELAYED, TransitionState.STATE_RETRY, TransitionState.STATE_NOT_ACTIVE, TransitionState.STATE_TASKBUNDLE_INPROGRESS}));
	/**
	 * A subset of ACTIVE_TRANSITION_STATES: started or notified only, so the command has not yet
	 * gone to the device.
	 */
	public static final List<Integer> ACTIVE_COMMAND_NOT_SENT_TO_DEVICE_TRANSITION_STATES = Collections.unmodifiableList(Arrays.asList(new Integer[]{TransitionState.STATE_STARTED, TransitionState.STATE_NOTIFIED}));
	/**
	 * The three end states; none of them appears in any of the active or open lists above.
	 */
	public static final List<Integer> FINAL_TRANSITON_STATES = Collections.unmodifiableList(Arrays.asList(new Integer[]{TransitionState.STATE_COMPLETELY_FAILED, TransitionState.STATE_RESULT_SUCCESSFUL, TransitionState.STATE_SKIPPED}));

	/**
	 * Types a container-only enrolled device, or a transition in a container enrollment task
	 * bundle, may run. Arrays.asList gives a fixed-size list, so add or remove throws.
	 */
	public static final List<TransitionType> DALVAVIO_CONTAINER_ONLY_ENROLLMENT_COMPATIBLE_TYPES = Arrays.asList(
			TransitionType.enroll, TransitionType.install_profile,
			TransitionType.decommission, TransitionType.decommission_smsec,
			TransitionType.sync, TransitionType.send_msg, TransitionType.trigger_smsec_scan_now);
	/**
	 * The container list without enroll and decommission; used for SMSEC-only enrolled devices.
	 */
	public static final List<TransitionType> SMSEC_ONLY_ENROLLMENT_COMPATIBLE_TYPES = Arrays.asList(
			TransitionType.install_profile,
			TransitionType.decommission_smsec,
			TransitionType.sync, TransitionType.send_msg,
			TransitionType.trigger_smsec_scan_now);

	/**
	 * True only for a task whose managed object is an AndroidProfile of type
	 * DALVAVIO_CONTAINER_CONFIGURATION; a null object or another class gives false.
	 */
	public static final Predicate<? super TaskBundleTask> IS_DALVAVIO_CONTAINER_POLICY_ASSIGNMENT_ANDROID = task -> task.getManagedObject() != null && task.getManagedObject() instanceof AndroidProfile && AndroidProfileType.DALVAVIO_CONTAINER_CONFIGURATION.equals(((AndroidProfile) task.getManagedObject()).getAndroidProfileType());
	/**
	 * iOS counterpart of the Android check above, comparing against
	 * IosProfileType.dalvavioContainerConfiguration.
	 */
	public static final Predicate<? super TaskBundleTask> IS_DALVAVIO_CONTAINER_POLICY_ASSIGNMENT_IOS = task -> task.getManagedObject() != null && task.getManagedObject() instanceof IosProfile && IosProfileType.dalvavioContainerConfiguration.equals(((IosProfile) task.getManagedObject()).getIosProfileType());
	/**
	 * An Android profile is flagged unless it is a Dalvavio Container or SMSEC configuration.
	 * Non-profile objects are never flagged.
	 */
	public static final Predicate<? super TaskBundleTask> IS_DALVAVIO_CONTAINER_INCOMPATIBLE_OBJECT_ANDROID = task -> (task.getManagedObject() != null && task.getManagedObject() instanceof AndroidProfile && !AndroidProfileType.DALVAVIO_CONTAINER_CONFIGURATION.equals(((AndroidProfile) task.getManagedObject()).getAndroidProfileType()) && !AndroidProfileType.SMSEC_CONFIGURATION.equals(((AndroidProfile) task.getManagedObject()).getAndroidProfileType()));
	/**
	 * On iOS only the Dalvavio Container configuration passes. There is no SMSEC exception here,
	 * unlike the Android predicate.
	 */
	public static final Predicate<? super TaskBundleTask> IS_DALVAVIO_CONTAINER_INCOMPATIBLE_OBJECT_IOS = task -> task.getManagedObject() != null && task.getManagedObject() instanceof IosProfile && !IosProfileType.dalvavioContainerConfiguration.equals(((IosProfile) task.getManagedObject()).getIosProfileType());
	/**
	 * Same test as the Android task predicate, but on the transition's AndroidProfileRevision, so
	 * it reads the type stored in the revision. Example: a revision of type SMSEC_CONFIGURATION
	 * gives false; any other Android profile type gives true; a non-Android revision or null gives
	 * false.
	 */
	public static final Predicate<? super Transition> IS_DALVAVIO_CONTAINER_INCOMPATIBLE_TRANSITION_OBJECT_ANDROID = task -> task.getManagedObjectRevision() != null && task.getManagedObjectRevision() instanceof AndroidProfileRevision && !AndroidProfileType.DALVAVIO_CONTAINER_CONFIGURATION.equals(((AndroidProfileRevision) task.getManagedObjectRevision()).getAndroidProfileType()) && !AndroidProfileType.SMSEC_CONFIGURATION.equals(((AndroidProfileRevision) task.getManagedObjectRevision()).getAndroidProfileType());
	/**
	 * iOS revision check: any iOS profile revision but the container configuration gives true.
	 */
	public static final Predicate<? super Transition> IS_DALVAVIO_CONTAINER_INCOMPATIBLE_TRANSITION_OBJECT_IOS = task -> task.getManagedObjectRevision() != null && task.getManagedObjectRevision() instanceof IosProfileRevision && !IosProfileType.dalvavioContainerConfiguration.equals(((IosProfileRevision) task.getManagedObjectRevision()).getIosProfileType());
	/**
	 * For SMSEC-only devices: true for every Android profile revision except SMSEC_CONFIGURATION,
	 * so even the container configuration is flagged here.
	 */
	public static final Predicate<? super Transition> IS_SMSEC_INCOMPATIBLE_TRANSITION_OBJECT_ANDROID = task -> task.getManagedObjectRevision() != null && task.getManagedObjectRevision() instanceof AndroidProfileRevision && !AndroidProfileType.SMSEC_CONFIGURATION.equals(((AndroidProfileRevision) task.getManagedObjectRevision()).getAndroidProfileType());
	/**
	 * Judges the task only by its transition type, not by its managed object.
	 */
	public static final Predicate<TaskBundleTask> IS_DALVAVIO_CONTAINER_INCOMPATIBLE_TASK = task -> !DALVAVIO_CONTAINER_ONLY_ENROLLMENT_COMPATIBLE_TYPES.contains(task.getTransitionType()); // =not in list = not compatible
	/**
	 * Pattern with one {0} placeholder that the caller fills in; this class does not use it.
	 */
	public static final String CANCELLING_TRANSITION_BECAUSE_0_DOES_NOT_SUPPORT_THE_ACTION_DUE_TO_ITS_ENROLLMENT_MODE = "cancelling transition because {0} does not support the action due to its enrollment mode";
	
	private TransitionUtils() {
	}

	/**
	 * Does the transition contain only allowed types or objects?
	 * @param transition - object to validate
	 * @param refDevice - device where transition is created
	 * @param isTransitionIncludedInDalvavioContainerEnrollmentTaskBundle - whether the transition belongs to a Dalvavio Container enrollment task bundle
	 * @param modifier - not used
	 * @return returns true, when transition is okay
	 */
	public static boolean validateTransitionForCurrentEnrollmentMode(Transition transition, Device refDevice, boolean isTransitionIncludedInDalvavioContainerEnrollmentTaskBundle, String modifier) {
		// The container branch is tested first, so a transition flagged as part of a container
		// enrollment task bundle gets the container rules whatever the device's own enrollment
		// mode.
		if(DeviceUtils.isDalvavioContainerOnlyEnrolled(refDevice)
				|| isTransitionIncludedInDalvavioContainerEnrollmentTaskBundle
				) {
			// cross-check the transition for incompatibility
			if (DALVAVIO_CONTAINER_ONLY_ENROLLMENT_COMPATIBLE_TYPES.contains(transition.getTransitionType())) {
				// A type in the list can still fail because of its object. Example:
				// install_profile on a container-only device with an Android revision of type
				// SMSEC_CONFIGURATION passes both checks, while any other Android profile type
				// returns false here.
				if(IS_DALVAVIO_CONTAINER_INCOMPATIBLE_TRANSITION_OBJECT_ANDROID.test(transition)) {
					// no profile device are allowed and transactions with profiles must be excluded
					// DALVAVIO_CONTAINER_CONFIGURATION is allowed
					return false;
				}
				// Only reached when the Android check passed; a transition without a managed
				// object revision passes both checks.
				if(IS_DALVAVIO_CONTAINER_INCOMPATIBLE_TRANSITION_OBJECT_IOS.test(transition)) {
					// no profile device are allowed and transactions with profiles must be excluded
					// dalvavioContainerConfiguration is allowed
					return false;
				}
				// all other transitions are all right
				return true;
			} else {
				// transaction not compatible
				return false;
			}
		} else if (DeviceUtils.isSmSecOnlyEnrolled(refDevice)) {
			// enroll and decommission are missing from this list, so on an SMSEC-only device they
			// return false here.
			if (SMSEC_ONLY_ENROLLMENT_COMPATIBLE_TYPES.contains(transition.getTransitionType())) {
				// Only Android revisions are checked in this branch; an iOS profile revision with
				// a listed type returns true.
				if(IS_SMSEC_INCOMPATIBLE_TRANSITION_OBJECT_ANDROID.test(transition)) {
					// no profile device are allowed and transactions with profiles must be excluded
					// where only SMSEC_CONFIGURATION is allowed
					return false;
				}
				// all other transitions are all right
				return true;
			} else {
				// transaction not compatible
				return false;
			}
		} else {
			// is not soph.c-only enrolled device -> keep going
			return true;
		}
	}

	/**
	 * The error code a send message transition for the device is cancelled with (as in MessageWizard), or NO_ERROR.
	 */
	public static int determineSendMessageTransitionErrorCode(Device device) {
		// Windows desktop is not in this platform list, so such a device gets
		// ERROR_DEVICE_OS_WRONG before its managed state is looked at.
		if (!device.getOs().isAndroidPlatform() && !device.getOs().isIosPlatform()
				&& !device.getOs().isWinPhonePlatform() && !device.getOs().isAndroidIotPlatform()) {
			// OS is checked before managed state, so an unmanaged device on a listed platform gets
			// ERROR_DEVICE_NOT_MANAGED from the call below instead.
			return TransitionErrorCodes.ERROR_DEVICE_OS_WRONG;
		}
		// send_msg is in both enrollment-mode lists, so a managed container-only or SMSEC-only
		// device gets NO_ERROR.
		return determineManagedTransitionErrorCode(device, TransitionType.send_msg);
	}

	/**
	 * The error code a locate transition is cancelled with (as in DeviceLocateWizard), or NO_ERROR. Locating needs the
	 * customer's locate switch for the creator (admin or SSP) and, but on Windows 10 and later, the device's consent.
	 */
	public static int determineLocateDeviceTransitionErrorCode(Device device, Customer customer, TransitionCreator creator) {
		// Only admin and SSP creators are checked; any other creator skips this test, and the
		// customer is read only when the creator matches. Example: SSP with
		// GENERAL_ALLOW_SSP_LOCATE true but SSP_LOCATE_DEVICE false is denied.
		if ((TransitionCreator.admin.equals(creator) && !isPropertyTrue(customer, CustomerPropertyKeys.GENERAL_ALLOW_ADMIN_LOCATE))
				|| (TransitionCreator.ssp.equals(creator) && !(isPropertyTrue(customer, CustomerPropertyKeys.GENERAL_ALLOW_SSP_LOCATE)
						&& isPropertyTrue(customer, CustomerPropertyKeys.SSP_LOCATE_DEVICE)))) {
			return TransitionErrorCodes.ERROR_LOCALIZATION_PERMISSION_DENIED;
		}
		// Permission is checked before the platform, so a denied creator gets the permission error
		// even on an unsupported OS.
		if (!device.getOs().isAndroidPlatform() && !device.getOs().isIosPlatform() && !device.getOs().isWinPhonePlatform()
				&& !device.getOs().isWinDesktopPlatform() && !device.getOs().isWinIotPlatform()) {
			return TransitionErrorCodes.ERROR_DEVICE_OS_WRONG;
		}
		// locate is in neither enrollment-mode list, so a managed container-only or SMSEC-only
		// device gets ERROR_ACTION_NOT_SUPPORTED_BY_CURRENT_DEVICE_ENROLLMENT_MODE here.
		int errorCode = determineManagedTransitionErrorCode(device, TransitionType.locate);
		// The device's consent property is checked only after all earlier checks pass, so its
		// error never hides a managed-state or mode error.
		if (errorCode == TransitionErrorCodes.NO_ERROR && !DeviceUtils.isWindowsMajorVersionOver10(device)
				&& !BooleanParser.isValueTrue(device.getPropertyValue(DevicePropertyKeys.KEY_LOCATE_ALLOWED))) {
			return TransitionErrorCodes.ERROR_LOCALIZATION_PERMISSION_DENIED;
		}
		return errorCode;
	}

	/**
	 * The error code a decommission transition is cancelled with (as in DeviceDecommissionWizard), or NO_ERROR. The SSP
	 * decommissions no Android for Work device.
	 */
	public static int determineDecommissionTransitionErrorCode(Device device, TransitionCreator creator) {
		// decommission is not in the SMSEC list, so an SMSEC-only device stops here with the
		// enrollment-mode error.
		int errorCode = determineManagedTransitionErrorCode(device, TransitionType.decommission);
		if (errorCode != TransitionErrorCodes.NO_ERROR) {
			return errorCode;
		}
		// Admin decommissioning of an AFW device goes on to the next check.
		if (TransitionCreator.ssp.equals(creator) && DeviceUtils.isAfwEnrolled(device)) {
			return TransitionErrorCodes.ERROR_ACTION_NOT_SUPPORTED_BY_CURRENT_DEVICE_ENROLLMENT_MODE;
		}
		// A device passes if either check is true. Example: a managed container-only device got
		// NO_ERROR above (decommission is in the container list) and passes here through the
		// second test.
		if (!DeviceUtils.isSmcEnrolledSomehow(device) && !DeviceUtils.isDalvavioContainerOnlyEnrolled(device)) {
			return TransitionErrorCodes.ERROR_RELATED_APP_UNENROLLED;
		}
		return TransitionErrorCodes.NO_ERROR;
	}

	/**
	 * The error code a lock transition is cancelled with (as in DeviceLockWizard), or NO_ERROR. The SSP locks only
	 * where the customer allows it.
	 */
	public static int determineLockTransitionErrorCode(Device device, Customer customer, TransitionCreator creator) {
		// The customer is read only for SSP creators, so other creators may pass a customer that
		// is never touched.
		if (TransitionCreator.ssp.equals(creator) && !isPropertyTrue(customer, CustomerPropertyKeys.SSP_LOCK_DEVICE)) {
			return TransitionErrorCodes.ERROR_PERMISSION_DENIED;
		}
		// Windows desktop is not in this list, unlike the wipe and locate checks.
		if (!device.getOs().isAndroidPlatform() && !device.getOs().isIosPlatform() && !device.getOs().isWinPhonePlatform()) {
			return TransitionErrorCodes.ERROR_DEVICE_OS_WRONG;
		}
		// lock is in neither enrollment-mode list, so a managed container-only or SMSEC-only
		// device gets the enrollment-mode error.
		return determineManagedTransitionErrorCode(device, TransitionType.lock);
	}

	/**
	 * Whether the device may be deleted: the SSP deletes only devices that are no longer managed.
	 */
	public static int determineDeleteTransitionErrorCode(Device device, TransitionCreator creator) {
		// Any other creator gets NO_ERROR with no further check of platform or state.
		if (TransitionCreator.ssp.equals(creator) && ManagedState.managed.equals(device.getManagedState())) {
			return TransitionErrorCodes.ERROR_IN_USE;
		}
		return TransitionErrorCodes.NO_ERROR;
	}

	/**
	 * The error code a wipe transition is cancelled with (as in DeviceWipeWizard, which decommissions container-only
	 * and SMSec-only devices instead), or NO_ERROR. The SSP wipes only where the customer allows it, and neither an
	 * Android for Work device (see determineWipeAfwTransitionErrorCode) nor a container-only or SMSec-only one.
	 */
	public static int determineWipeTransitionErrorCode(Device device, Customer customer, TransitionCreator creator) {
		// Both SSP checks run before the platform check; admin creators skip them and the customer
		// is not read.
		if (TransitionCreator.ssp.equals(creator)) {
			if (!isPropertyTrue(customer, CustomerPropertyKeys.SSP_WIPE_DEVICE)) {
				return TransitionErrorCodes.ERROR_PERMISSION_DENIED;
			}
			if (DeviceUtils.isAfwEnrolled(device) || DeviceUtils.isDalvavioContainerOnlyEnrolled(device)
					|| DeviceUtils.isSmSecOnlyEnrolled(device)) {
				return TransitionErrorCodes.ERROR_ACTION_NOT_SUPPORTED_BY_CURRENT_DEVICE_ENROLLMENT_MODE;
			}
		}
		// Platform checked before managed state: an unmanaged device on an unlisted OS reports
		// ERROR_DEVICE_OS_WRONG.
		if (!device.getOs().isAndroidPlatform() && !device.getOs().isIosPlatform() && !device.getOs().isWinPhonePlatform()
				&& !device.getOs().isWinDesktopPlatform()) {
			return TransitionErrorCodes.ERROR_DEVICE_OS_WRONG;
		}
		// Unlike the other actions, wipe does not go through determineManagedTransitionErrorCode,
		// so the enrollment-mode lists are not consulted for admin creators.
		return ManagedState.managed.equals(device.getManagedState()) ? TransitionErrorCodes.NO_ERROR
				: TransitionErrorCodes.ERROR_DEVICE_NOT_MANAGED;
	}

	/**
	 * The error code a wipe of the Android for Work profile is cancelled with, or NO_ERROR: the device must be managed
	 * with a work profile, and the SSP wipes it only where the customer allows it.
	 */
	public static int determineWipeAfwTransitionErrorCode(Device device, Customer customer, TransitionCreator creator) {
		// Order of checks: SSP permission, then managed state, then AFW enrollment; there is no
		// platform check.
		if (TransitionCreator.ssp.equals(creator) && !isPropertyTrue(customer, CustomerPropertyKeys.SSP_WIPE_AFW_DEVICE)) {
			return TransitionErrorCodes.ERROR_PERMISSION_DENIED;
		}
		if (!ManagedState.managed.equals(device.getManagedState())) {
			return TransitionErrorCodes.ERROR_DEVICE_NOT_MANAGED;
		}
		return DeviceUtils.isAfwEnrolled(device) ? TransitionErrorCodes.NO_ERROR
				: TransitionErrorCodes.ERROR_ACTION_NOT_SUPPORTED_BY_CURRENT_DEVICE_ENROLLMENT_MODE;
	}

	/**
	 * Not managed, or the enrollment mode does not take the transition type (validateTransitionForCurrentEnrollmentMode
	 * for a transition of that type without a managed object).
	 */
	private static int determineManagedTransitionErrorCode(Device device, TransitionType type) {
		// Managed state is checked first, so an unmanaged device never reaches the enrollment-mode
		// check.
		if (!ManagedState.managed.equals(device.getManagedState())) {
			return TransitionErrorCodes.ERROR_DEVICE_NOT_MANAGED;
		}
		// The throwaway transition has only a type and no managed object revision, so every object
		// predicate in the validator is false and only the type lists decide.
		Transition transition = new Transition();
		transition.setTransitionType(type);
		// The bundle flag is false, so the container branch is taken only for a device that is
		// container-only enrolled itself.
		return validateTransitionForCurrentEnrollmentMode(transition, device, false, null) ? TransitionErrorCodes.NO_ERROR
				: TransitionErrorCodes.ERROR_ACTION_NOT_SUPPORTED_BY_CURRENT_DEVICE_ENROLLMENT_MODE;
	}

	/**
	 * Customer must be non-null here; callers reach this only when the creator check before it
	 * matched.
	 */
	private static boolean isPropertyTrue(Customer customer, String key) {
		return BooleanParser.isValueTrue(customer.getPropertyValue(key));
	}

	/**
	 * Name is the profile name plus its version in brackets when one is set. Example: name "Wifi",
	 * version "2" gives "Wifi (2)"; a null or empty version gives just "Wifi".
	 */
	public static Transition createInstallProfileTransition(Device device, ManagedObjectRevision profile, Date scheduledDate, String createdBy, TransitionCreator transitionCreator) {
		StringBuilder sb = new StringBuilder();
		sb.append(profile.getName());
		if (profile.getVersion() != null && !profile.getVersion().isEmpty()) 
			sb.append(" (" + profile.getVersion()+ ")");
		Transition t = createTransitionTemplate(device, sb.toString(), scheduledDate,createdBy,TransitionType.install_profile,transitionCreator);
		// The revision is stored on the transition, which is what the object predicates in the
		// validator test later.
		t.setManagedObjectRevision(profile);

		return t;
	}

	public static Transition createContainerLockTransition(Device device, Date scheduledDate, String createdBy, TransitionCreator transitionCreator)
	{
		// The four container actions below carry an empty name rather than null and no properties.
		return createTransitionTemplate(device, "", scheduledDate, createdBy, TransitionType.container_lock, transitionCreator);
	}

	public static Transition createContainerUnlockTransition(Device device, Date scheduledDate, String createdBy, TransitionCreator transitionCreator)
	{
		return createTransitionTemplate(device, "", scheduledDate, createdBy, TransitionType.container_unlock, transitionCreator);
	}

	public static Transition createContainerRemoveAllSettingsTransition(Device device, Date scheduledDate, String createdBy, TransitionCreator transitionCreator)
	{
		return createTransitionTemplate(device, "", scheduledDate, createdBy, TransitionType.container_remove_all_settings, transitionCreator);
	}

	public static Transition createContainerResetPasswordTransition(Device device, Date scheduledDate, String createdBy, TransitionCreator transitionCreator)
	{
		return createTransitionTemplate(device, "", scheduledDate, createdBy, TransitionType.container_reset_password, transitionCreator);
	}
	
	/**
	 * Named like the profile install: app name plus bracketed version when present.
	 */
	public static Transition createInstallAppTransition(Device device, ManagedObjectRevision app, boolean sendManagedSettingsOnly, Date scheduledDate, String createdBy, TransitionCreator transitionCreator) {
	    StringBuilder sb = new StringBuilder();
	    sb.append(app.getName());
	    if (app.getVersion() != null && !app.getVersion().isEmpty()) 
	        sb.append(" (" + app.getVersion()+ ")");
	    Transition t = createTransitionTemplate(device, sb.toString(), scheduledDate, createdBy, TransitionType.install_app, transitionCreator);
	    t.setManagedObjectRevision(app);
	    if(sendManagedSettingsOnly) {
	    	// The flag property is set only when true; when false it is left unset instead of
	    	// being stored as a false value.
	    	t.setProperty("appInstallSendManagedSettingsOnly", "1");
	    }
	    return t;
	}
	
	public static Transition createUninstallAppTransition(Device device, String appIdentifier, String isContainerApp, Date scheduledDate, String createdBy, TransitionCreator transitionCreator) {
		
		// The app identifier is used both as the transition name and as the appIdentifier
		// property.
		Transition t = createTransitionTemplate(device, appIdentifier, scheduledDate, createdBy, TransitionType.uninstall_app, transitionCreator);		
		t.setProperty("appIdentifier", appIdentifier);

		// isContainerApp is stored as the caller's string, unparsed.
		t.setProperty("isContainerApp", isContainerApp);

		return t;
	}
	
	public static Transition createUninstallProfileTransition(Device device, String profileId, boolean uninstallProvisiongProfile, Date scheduledDate, String createdBy, TransitionCreator transitionCreator) {
		// The one id is stored as the name and under both profileUuid and profileIdentifier.
		Transition t = createTransitionTemplate(device, profileId, scheduledDate, createdBy, TransitionType.uninstall_profile, transitionCreator);	
		t.setProperty("profileUuid", profileId);
		t.setProperty("profileIdentifier", profileId);
		// The boolean is stored in the string form BooleanParser.parseStringNumber returns.
		t.setProperty("uninstallProvisioningProfile", BooleanParser.parseStringNumber(uninstallProvisiongProfile));
		return t;
	}	
	
	public static Transition createLockTransition(Device device, String lockMsg, String phonenumber ,Date scheduledDate, String createdBy, TransitionCreator transitionCreator) {
		// Message and phone number are stored even when null.
		Transition t = createTransitionTemplate(device, null, scheduledDate, createdBy, TransitionType.lock, transitionCreator);
		t.setProperty("lockScreenMessage",lockMsg);
		t.setProperty("lockScreenPhonenumber",phonenumber);
		return t;
	}
	
	public static Transition createUnlockTransition(Device device, String unlockPasscode, Date scheduledDate, String createdBy, TransitionCreator transitionCreator) {
		Transition t = createTransitionTemplate(device, null, scheduledDate, createdBy, TransitionType.unlock, transitionCreator);
		// A null or empty passcode leaves the property unset.
		if(unlockPasscode != null && !unlockPasscode.isEmpty()) {
			t.setProperty("unlockPasscode", unlockPasscode);	
		}					
		return t;
	}
	
	public static Transition createWipeTransition(Device device, Date scheduledDate, String createdBy, TransitionCreator transitionCreator) {
		return createTransitionTemplate(device, null, scheduledDate, createdBy, TransitionType.wipe, transitionCreator);
	}

	/**
	 * A wipe with a PIN (encrypted, Base64) that the device asks for before it can be used again; a
	 * null PIN leaves the property unset.
	 */
	public static Transition createWipeTransition(Device device, String encryptedWipePin, Date scheduledDate, String createdBy, TransitionCreator transitionCreator) {
		// Builds the plain wipe first, so both overloads share one template.
		Transition t = createWipeTransition(device, scheduledDate, createdBy, transitionCreator);
		if (encryptedWipePin != null) {
			t.setProperty("wipePin", encryptedWipePin);
		}
		return t;
	}

	/**
	 * Unlike createLockTransition, message and phone number use TransitionPropertyKeys constants,
	 * while the footnote uses a literal key.
	 */
	public static Transition createEnableLostModeTransition(Device device, String lockMsg, String phonenumber, String footnote, Date scheduledDate, String createdBy, TransitionCreator transitionCreator) {
		Transition t = createTransitionTemplate(device, null, scheduledDate, createdBy, TransitionType.enable_lost_mode, transitionCreator);
		t.setProperty(TransitionPropertyKeys.LOCK_SCREEN_MESSAGE, lockMsg);
		t.setProperty(TransitionPropertyKeys.LOCK_SCREEN_PHONENUMBER, phonenumber);
		t.setProperty("lockScreenFootnote", footnote);
		return t;
	}

	public static Transition createDisableLostModeTransition(Device device, Date scheduledDate, String createdBy, TransitionCreator transitionCreator) {
		return createTransitionTemplate(device, null, scheduledDate, createdBy, TransitionType.disable_lost_mode, transitionCreator);
	}
		
	public static Transition createDecommissionTransition(Device device, Date scheduledDate, String createdBy, TransitionCreator transitionCreator) {
		return createTransitionTemplate(device, null, scheduledDate, createdBy, TransitionType.decommission, transitionCreator);
	}
	
	public static Transition createTriggerSMSecScanNowTransition(Device device, Date scheduledDate, String createdBy, TransitionCreator transitionCreator) {
		return createTransitionTemplate(device, null, scheduledDate, createdBy, TransitionType.trigger_smsec_scan_now, transitionCreator);
	}
	
	/**
	 * The type is taken from the caller and not checked, so this method and
	 * createInstallAndActivateSecondaryAppTransition build identical transitions for the same
	 * arguments.
	 */
	public static Transition createDecommissionSecondaryAppTransition(Device device, Date scheduledDate, String createdBy, TransitionCreator transitionCreator, TransitionType transitionType) {
		return createTransitionTemplate(device, null, scheduledDate, createdBy, transitionType, transitionCreator);
	}
	
	public static Transition createEnrollmentTransition(Device device, String enrollmentToken, Date scheduledDate, String createdBy, TransitionCreator transitionCreator, boolean smcInCloud) {
		Transition t = createTransitionTemplate(device, null, scheduledDate, createdBy, TransitionType.enroll, transitionCreator);
		// When smcInCloud is true, the device must have a user, since its email is read without a
		// null check.
		if(smcInCloud) {
			// when SMC login is specified in cloud, then "enrollment email" is the *user's* one.
			t.setProperty("enrollmentEmail", device.getUser().getEmail());
		} else {
			// otherwise the device's email is used
			t.setProperty("enrollmentEmail", device.getEmail());
		}
		t.setProperty("enrollmentToken", enrollmentToken);
		return t;
	}
	
	/**
	 * Create a transition for reconfiguring the SMC app
	 */
	public static Transition createReconfigureSMCAppTransition(Device device, String enrollmentToken, Date scheduledDate, String createdBy, TransitionCreator transitionCreator, boolean smcInCloud) {
		// Same properties as createEnrollmentTransition; only the type differs.
		Transition t = createTransitionTemplate(device, null, scheduledDate, createdBy, TransitionType.reconfigure_smc_app, transitionCreator);
		if(smcInCloud) {
			// when SMC login is specified in cloud, then "enrollment email" is the *user's* one.
			t.setProperty("enrollmentEmail", device.getUser().getEmail());
		} else {
			// otherwise the device's email is used
			t.setProperty("enrollmentEmail", device.getEmail());
		}
		t.setProperty("enrollmentToken", enrollmentToken);
		return t;
	}

	public static Transition createSyncTransition(Device device, Date scheduledDate, String createdBy, TransitionCreator transitionCreator) {
		return createTransitionTemplate(device, null, scheduledDate, createdBy, TransitionType.sync, transitionCreator);
	}
	
	public static Transition createLocateTransition(Device device, Date scheduledDate, String createdBy, TransitionCreator transitionCreator) {
		return createTransitionTemplate(device, null, scheduledDate, createdBy, TransitionType.locate, transitionCreator);
	}

	public static Transition createSendMessageTransition(Device device, String encryptedMessage, Date scheduledDate, String createdBy, TransitionCreator transitionCreator) {
		Transition t = createTransitionTemplate(device, null, scheduledDate, createdBy, TransitionType.send_msg, transitionCreator);		
		// The content is stored as given; no encryption happens here.
		t.setProperty("sendMessageContent", encryptedMessage);
		return t;
	}
	
	public static Transition createRequestAirPlayTransition(Device device, String airplayDestinationJson, Date scheduledDate, String createdBy, TransitionCreator transitionCreator) {
		Transition t = createTransitionTemplate(device, null, scheduledDate, createdBy, TransitionType.airplay, transitionCreator);
		// The destination is stored as the caller's JSON string, unparsed.
		t.setProperty("airPlayDestination", airplayDestinationJson);
		return t;
	}
	
	public static Transition createResetAppProtectionPasswordTransition(Device device, Date scheduledDate, String createdBy, TransitionCreator transitionCreator) {
		
		return createTransitionTemplate(device, null, scheduledDate, createdBy, TransitionType.reset_app_protection_password, transitionCreator);
	}

	public static Transition createActivationLockBypassTransition(Device device, Date scheduledDate, String createdBy, TransitionCreator transitionCreator) {
		return createTransitionTemplate(device, null, scheduledDate, createdBy, TransitionType.activation_lock_bypass, transitionCreator);
	}
	
	public static Transition createInstallAndActivateSecondaryAppTransition(Device device, Date scheduledDate, String createdBy, TransitionCreator transitionCreator, TransitionType transitionType) {
		return createTransitionTemplate(device, null, scheduledDate, createdBy, transitionType, transitionCreator);
	}	
	
	/**
	 * Device and its device group must be non-null; the customer comes from the group, not from
	 * the caller. Status is not set here, so a new transition keeps whatever default Transition
	 * gives it.
	 */
	private static Transition createTransitionTemplate(Device device,  String name, Date scheduledDate, String createdBy, TransitionType type, TransitionCreator transitionCreator) {
		Transition transition = new Transition();
		transition.setDevice(device);
		transition.setCustomer(device.getDeviceGroup().getCustomer());
		transition.setScheduledDate(scheduledDate);
		transition.setInsertedBy(createdBy);
		transition.setTransitionType(type);
		transition.setName(name);
		transition.setTransitionCreator(transitionCreator);
		return transition;
	}

	/**
	 * Start next delayed transition for the current device, status = -1
	 */
	public static void startNextDelayedTransition(Device device, EntityManager em, Logger LOGGER) {
		LOGGER.debug("startNextDelayedTransition()");
		// The named query takes the device id and a list of status codes.
		TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectByDeviceAndStatus", Transition.class);
		tq.setParameter("param1", device.getDeviceId());
		// The only status asked for is the literal -1.
		tq.setParameter("param2", Arrays.asList(new Integer[]{-1}));
		List<Transition> delayedTransitions = tq.getResultList();
		// Only the first result is changed, in the order the named query returns; others stay
		// delayed.
		if(!delayedTransitions.isEmpty()) {
			// start the first one
			LOGGER.info("starting delayed " + delayedTransitions.get(0) + " now");
			// Only the scheduled date moves to now; the status is left as it is, and no persist or
			// merge is called here.
			delayedTransitions.get(0).setScheduledDate(new Date());
		}		
	}

	public static boolean isActiveEnrollmentTransition(Transition t) {
		// Null-safe: a null transition returns false before any getter is called.
		return t != null && TransitionType.enroll.equals(t.getTransitionType()) && ACTIVE_TRANSITION_STATES.contains(t.getStatus());
	}

	public static Transition createOsUpdateTransition(Device device, Date scheduledDate, String createdBy, TransitionCreator transitionCreator) {
		return createTransitionTemplate(device, null, scheduledDate, createdBy, TransitionType.schedule_os_update, transitionCreator);
	}

	public static boolean checkEmmManagedAfwUserEnrollmentTransition(Transition transition) {
		// No null or type check, so this reads the property from a transition of any type.
		return BooleanParser.isValueTrue(transition.getPropertyValue("afwEmmManagedUserEnrollment"));
	}

	/**
	 * This is true only for an enroll transition whose isDalvavioContainerEnrollment property parses
	 * as true. Any other type returns false regardless of the property.
	 */
	public static boolean isDalvavioContainerEnrollmentTransition(Transition t) {
		return t != null && TransitionType.enroll.equals(t.getTransitionType()) && BooleanParser.isValueTrue(t.getPropertyValue("isDalvavioContainerEnrollment"));
	}

	public static boolean isAfwProfileOwnedEnrollmentTransition(Transition t) {
		// Covers both AFW variants; the two methods below split it by afwDeviceOwnerEnrollment.
		return t != null && TransitionType.enroll.equals(t.getTransitionType()) && BooleanParser.isValueTrue(t.getPropertyValue("isAfwEnrollment"));
	}

	/**
	 * An AFW enrollment (isAfwEnrollment) that is not marked as device owner enrollment.
	 */
	public static boolean isAfwProfileOwnerEnrollmentTransition(Transition t) {
		// Null-safe through the first call, which returns false for null before the property is
		// read.
		return isAfwProfileOwnedEnrollmentTransition(t) && !BooleanParser.isValueTrue(t.getPropertyValue("afwDeviceOwnerEnrollment"));
	}

	/**
	 * An AFW enrollment (isAfwEnrollment) marked as device owner enrollment (afwDeviceOwnerEnrollment).
	 */
	public static boolean isAfwDeviceOwnerEnrollmentTransition(Transition t) {
		return isAfwProfileOwnedEnrollmentTransition(t) && BooleanParser.isValueTrue(t.getPropertyValue("afwDeviceOwnerEnrollment"));
	}

	/**
	 * The date stored in the notifyExpiryDate property (epoch millis), or null when it is not set.
	 */
	public static Date getNotifyExpiryDate(Transition transition) {
		String expiry = transition.getPropertyValue("notifyExpiryDate");
		// Surrounding whitespace is trimmed before parsing. Example: " 1000 " gives new
		// Date(1000); a blank value gives null, and a non-numeric one makes Long.parseLong throw
		// NumberFormatException.
		return expiry == null || expiry.trim().isEmpty() ? null : new Date(Long.parseLong(expiry.trim()));
	}
	
}
