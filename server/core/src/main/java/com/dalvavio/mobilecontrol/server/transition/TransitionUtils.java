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
 * This class provides static methods for different jobs:
 * creation of transitions,  
 * informations about transitions (active transitions, transition states)
 */
public class TransitionUtils {

  /**
   * List of all transiton-states which means that the device is working and 
   * waiting for a result from the device or the server.
   */
  public final static List<Integer> ACTIVE_TRANSITION_STATES =  
      Collections.unmodifiableList(
          Arrays.asList(
              TransitionState.STATE_STARTED,
              TransitionState.STATE_NOTIFIED,
              TransitionState.STATE_EXPORTED,
              TransitionState.STATE_RESULT_RECEIVED,
              TransitionState.STATE_WAITS_FOR_USER_INTERACTION,
              TransitionState.STATE_DEVICE_IS_LOCKED));
          
  /**
   * List of all transiton-states which means that the device is working 
   * and waiting for a result from the device or the server including the state
   * for TASKBUNDLE_INPROGRESS.
   */
  public final static List<Integer> ACTIVE_TRANSITION_STATES_WITH_TASKBUNDLE =  
      Collections.unmodifiableList(
          Arrays.asList(
              TransitionState.STATE_STARTED,
              TransitionState.STATE_NOTIFIED,
              TransitionState.STATE_EXPORTED,
              TransitionState.STATE_RESULT_RECEIVED,
              TransitionState.STATE_WAITS_FOR_USER_INTERACTION,
              TransitionState.STATE_DEVICE_IS_LOCKED, 
              TransitionState.STATE_TASKBUNDLE_INPROGRESS));
  
  /**
   * List of all transiton-states of transitions that are not finished yet.
   */
  public final static List<Integer> OPEN_TRANSITION_STATES = 
      Collections.unmodifiableList(
          Arrays.asList( 
              TransitionState.STATE_NEW,
              TransitionState.STATE_SESSION_REQUESTED,
              TransitionState.STATE_STARTED,
              TransitionState.STATE_NOTIFIED,
              TransitionState.STATE_EXPORTED,
              TransitionState.STATE_RESULT_RECEIVED,
              TransitionState.STATE_WAITS_FOR_USER_INTERACTION,
              TransitionState.STATE_DEVICE_IS_LOCKED, 
              TransitionState.STATE_DELAYED,
              TransitionState.STATE_RETRY,
              TransitionState.STATE_NOT_ACTIVE,
              TransitionState.STATE_TASKBUNDLE_INPROGRESS ));
  
  /**
   * List of all transiton-states which means that the device has not received
   * the transition jet and server is waiting for this.
   */
  public final static List<Integer> ACTIVE_COMMAND_NOT_SENT_TO_DEVICE_TRANSITION_STATES = 
      Collections.unmodifiableList(
          Arrays.asList(
              TransitionState.STATE_STARTED,
              TransitionState.STATE_NOTIFIED));

  /**
   * List of all transiton-states which cannot be changed anymore.
   */
  public final static List<Integer> FINAL_TRANSITON_STATES =
      Collections.unmodifiableList(
        Arrays.asList(
            TransitionState.STATE_COMPLETELY_FAILED,
            TransitionState.STATE_RESULT_SUCCESSFUL));

  /**
   * Holds only static members; the private constructor prevents instances.
   */
  private TransitionUtils() {
    super();
  }

  /**
   * Creates a transition object with the given parameter. Sets the 
   * transition-type to install_profile and adds the given profile.
   * <br />
   * Name of the created transitions is: NAME (VERSION).
   * @param device device for which the transition is created.
   * @param profile profile to add.
   * @param scheduledDate date for start of create transition.
   * @param executorNode node for create transition.
   * @param createdBy created-by value.
   * @param transitionCreator transition-creator.
   * @return created transition object.
   */
  public static Transition createInstallProfileTransition(
      Device device, ManagedObjectRevision profile,
      Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator) {
    
    // The name is "NAME (VERSION)". For example, name "Wifi" with version "2" gives "Wifi (2)". A
    // null or empty version leaves just "Wifi". A null name is appended as the text "null".
    StringBuilder sb = new StringBuilder();
    sb.append(profile.getName());
    if (profile.getVersion() != null && !profile.getVersion().isEmpty()) {
      sb.append(new StringBuilder(" (").append(profile.getVersion()).append(")").toString());
    }
    
    Transition t = createTransitionTemplate(device, sb.toString(), scheduledDate, executorNode, 
        createdBy, TransitionType.install_profile, transitionCreator);
    // Links the exact revision whose name and version label the transition.
    t.setManagedObjectRevision(profile);
    return t;
  }

  /**
   * Creates a container-lock transition for the given device.
   * @param device device which gets the cointainer-lock command.
   * @param scheduledDate date for start of create transition.
   * @param executorNode node for create transition.
   * @param createdBy created-by value.
   * @param transitionCreator transition-creator.
   * @return created transition object.
   */
  public static Transition createContainerLockTransition(Device device, Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator) {
    // Container commands use an empty name, while the device-level commands further down pass
    // null. Code reading the name must handle both.
    return createTransitionTemplate(device, "", scheduledDate, executorNode, createdBy, TransitionType.container_lock, transitionCreator);
  }

  /**
   * Creates a container-unlock transition for the given device.
   * @param device device which gets the cointainer-unlock command.
   * @param scheduledDate date for start of create transition.
   * @param executorNode node for create transition.
   * @param createdBy created-by value.
   * @param transitionCreator transition-creator.
   * @return created transition object.
   */
  public static Transition createContainerUnlockTransition(Device device, Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator) {
    // Empty name, as for container lock.
    return createTransitionTemplate(device, "", scheduledDate, executorNode, createdBy, TransitionType.container_unlock, transitionCreator);
  }

  /**
   * Creates a container-remove-all-settings transition for the given device.
   * @param device device which gets the cointainer-remove-all-settings command.
   * @param scheduledDate date for start of create transition.
   * @param executorNode node for create transition.
   * @param createdBy created-by value.
   * @param transitionCreator transition-creator.
   * @return created transition object.
   */
  public static Transition createContainerRemoveAllSettingsTransition(Device device, Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator) {
    // Empty name, as for container lock.
    return createTransitionTemplate(device, "", scheduledDate, executorNode, createdBy, TransitionType.container_remove_all_settings, transitionCreator);
  }

  /**
   * Creates a container-reset-password transition for the given device.
   * @param device device which gets the cointainer-reset-password command.
   * @param scheduledDate date for start of create transition.
   * @param executorNode node for create transition.
   * @param createdBy created-by value.
   * @param transitionCreator transition-creator.
   * @return created transition object.
   */
  public static Transition createContainerResetPasswordTransition(Device device, Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator) {
    // Empty name, as for container lock.
    return createTransitionTemplate(device, "", scheduledDate, executorNode, createdBy, TransitionType.container_reset_password, transitionCreator);
  }

  /**
   * Creates a install-app transition object with the given parameter.
   * <br />
   * Name of the created transitions is: NAME (VERSION).
   * @param device device for which the transition is created.
   * @param app  managed object revision for application to install.
   * @param sendManagedSettingsOnly Indicates if only the managed settings of the app should be send or the app too. 
   * If TRUE, the sendManagedSettingsOnly property is set to 1.
   * @param scheduledDate date for start of create transition.
   * @param executorNode node for create transition.
   * @param createdBy created-by value.
   * @param transitionCreator transition-creator.
   * @return created transition object.
   */
  public static Transition createInstallAppTransition(Device device, ManagedObjectRevision app, 
    boolean sendManagedSettingsOnly, Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator) {
    
    // Same naming rule as the install-profile transition: "NAME (VERSION)", or just NAME when the
    // version is null or empty.
    StringBuilder sb = new StringBuilder();
    sb.append(app.getName());
    if (app.getVersion() != null && !app.getVersion().isEmpty()) {
      sb.append(new StringBuilder(" (").append(app.getVersion()).append(")").toString());
    }
    
    Transition t = createTransitionTemplate(device, sb.toString(), scheduledDate, executorNode, 
        createdBy, TransitionType.install_app, transitionCreator);
    t.setManagedObjectRevision(app);
    
    // Set the sendManagedSettingsOnly property
    if (sendManagedSettingsOnly) {
      // Stored as the string "1". When the flag is false no property is written, so this method
      // produces either "1" or no key at all, never a false value.
      t.setProperty(TransitionPropertyKeys.APP_INSTALL_SEND_MANAGED_SETTINGS_ONLY, "1");
    }
    
    return t;
  }

  /**
   * Creates a uninstall-app transition object with the given parameter.
   * @param device device for which the transition is created.
   * @param appIdentifier App identifier is the bundle identifier of the 
   * application. (e.g. com.example.app)
   * @param isContainerApp Flag if the app is a container app or not. 
   * @param scheduledDate date for start of create transition.
   * @param executorNode node for create transition.
   * @param createdBy created-by value.
   * @param transitionCreator transition-creator.
   * @return created transition object.
   */
  public static Transition createUninstallAppTransition(Device device,
      String appIdentifier, String isContainerApp, Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator) {
    // The app identifier serves both as the transition name and as the APP_IDENTIFIER property.
    Transition t = createTransitionTemplate(device, appIdentifier, scheduledDate, executorNode, 
        createdBy, TransitionType.uninstall_app, transitionCreator);
    t.setProperty(TransitionPropertyKeys.APP_IDENTIFIER, appIdentifier);
    // isContainerApp arrives as a string and is stored exactly as passed, without parsing or a
    // null check.
    t.setProperty(TransitionPropertyKeys.APP_IS_CONTAINER_APP, isContainerApp);
    
    return t;
  }

  /**
   * Creates transition to uninstall profile on the given device.
   * @param device device for which the transition is created.
   * @param profileId profile id to uninstall.
   * @param uninstallProvisiongProfile indicates if the provisioning profile should removed too.
   * @param scheduledDate date for start of create transition.
   * @param executorNode node for create transition.
   * @param createdBy created-by value.
   * @param transitionCreator transition-creator.
   * @return created transition object.
   */
  public static Transition createUninstallProfileTransition(Device device,
      String profileId, boolean uninstallProvisiongProfile, Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator) { 
    // profileId is used three times: as the name, and under both PROFILE_UUID and
    // PROFILE_IDENTIFIER. Code reading either key gets the same value.
    Transition t = createTransitionTemplate(device, profileId, scheduledDate, executorNode, 
        createdBy, TransitionType.uninstall_profile, transitionCreator);
    t.setProperty(TransitionPropertyKeys.PROFILE_UUID, profileId);
    t.setProperty(TransitionPropertyKeys.PROFILE_IDENTIFIER, profileId);
    // The flag is stored as the string returned by BooleanParser.parseStringNumber. Unlike the
    // install-app flag, a property is written for both true and false.
    t.setProperty(TransitionPropertyKeys.UNINSTALL_PROVISIONG_PROFILE, BooleanParser.parseStringNumber(uninstallProvisiongProfile));
    return t;
  }
	

	/**
	 * Creates a transition to lock the given device. Sets the phone-number 
	 * and lock-message.
	 * @param device device to lock.
   * @param lockMsg lock message to display on lock screen.
   * @param phonenumber phone-number to show on lock screen.
	 * @param scheduledDate date for start of create transition.
	 * @param executorNode node for create transition.
	 * @param createdBy created-by value.
   * @param transitionCreator transition-creator.
	 * @return created transition object.
	 */
	public static Transition createLockTransition(Device device, String lockMsg, String phonenumber, Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator) {	  
		// Device commands pass a null name; the transition type alone identifies the action.
		Transition t = createTransitionTemplate(device, null, scheduledDate, executorNode, 
		    createdBy, TransitionType.lock, transitionCreator);
  	// Both properties are set even when null or empty. Unlock, by contrast, omits an empty
  	// passcode.
  	t.setProperty(TransitionPropertyKeys.LOCK_SCREEN_MESSAGE, lockMsg);
  	t.setProperty(TransitionPropertyKeys.LOCK_SCREEN_PHONENUMBER, phonenumber);  	
  	return t;
	}
	
	/**
   * Creates a transition to unlock the given device. 
   * @param device device to unlock.
   * @param unlockPasscode code to use for unlock.
   * @param scheduledDate date for start of create transition.
   * @param executorNode node for create transition.
   * @param createdBy created-by value.
   * @param transitionCreator transition-creator.
   * @return created transition object.
   */
	public static Transition createUnlockTransition(Device device, String unlockPasscode, Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator) {
		Transition t = createTransitionTemplate(device, null, scheduledDate, executorNode, 
		    createdBy, TransitionType.unlock, transitionCreator);
		// A null or empty passcode leaves the key unset instead of storing an empty value.
		if (unlockPasscode != null && !unlockPasscode.isEmpty()) {
      t.setProperty(TransitionPropertyKeys.UNLOCK_PASSCODE, unlockPasscode);  	
		}
		return t;
	}
	
	/**
	 * Creates a transition to wipe/erase the given device. 
	 * @param device device for wipe.
	 * @param scheduledDate date for start of create transition.
	 * @param executorNode node for create transition.
	 * @param createdBy created-by value.
   * @param transitionCreator transition-creator.
	 * @return created transition object.
	 */
	public static Transition createWipeTransition(Device device, Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator) {
	  return createTransitionTemplate(device, null, scheduledDate, executorNode, 
	      createdBy, TransitionType.wipe, transitionCreator);
	}
	
	/**
	 * Creates a transition to decommission the given device. 
	 * @param device device to decommission.
	 * @param scheduledDate date for start of create transition.
	 * @param executorNode node for create transition.
	 * @param createdBy created-by value.
   * @param transitionCreator transition-creator.
	 * @return created transition object.
	 */
	public static Transition createDecommissionTransition(Device device, Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator) {
    return createTransitionTemplate(device, null, scheduledDate, executorNode, 
        createdBy, TransitionType.decommission, transitionCreator);
	}
	
  /**
   * Creates a trigger smart security scan now transition for the given device.
   * @param device device to trigger scan for.
   * @param scheduledDate date for start of create transition.
   * @param executorNode node for create transition.
   * @param createdBy created-by value.
   * @param transitionCreator transition-creator.
   * @return created transition object.
   */
   public static Transition createTriggerSMSecScanNowTransition(Device device, Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator) {
     return createTransitionTemplate(device, null, scheduledDate, executorNode, 
       createdBy, TransitionType.trigger_smsec_scan_now, transitionCreator);
   }
	
		/**
		 * Creates a transition for decommissioning a secondary app.
		 * @param device device to decomission app on.
		 * @param scheduledDate date for start of create transition.
		 * @param executorNode node for create transition.
		 * @param createdBy created-by value.
	   * @param transitionCreator transition-creator.
	   * @param transitionType transition-type to set.
		 * @return created transition object. 
		 */
		public static Transition createDecommissionSecondaryAppTransition(Device device, Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator,
		    TransitionType transitionType) {
      // The type comes from the caller and is not checked. This builds a bare transition of any
      // type, with no properties.
      return createTransitionTemplate(device, null, scheduledDate, executorNode,   
        createdBy, transitionType, transitionCreator);
		}
	
	/**
	 * Creates a transition to enroll the given device. 
	 * @param device device to enroll.
	 * @param enrollmentToken enrollmentToken to enroll.
	 * @param scheduledDate date for start of create transition.
	 * @param executorNode node for create transition.
	 * @param createdBy created-by value.
   * @param transitionCreator transition-creator.
	 * @return created transition object.
	 */
	public static Transition createEnrollmentTransition(Device device, String enrollmentToken, Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator) {
		// The enrollment and reconfigure transitions carry the same two properties under the same
		// keys.
		Transition t = createTransitionTemplate(device, null, scheduledDate, executorNode,  
		    createdBy, TransitionType.enroll, transitionCreator);
		// The email is read from the device when the transition is created, not when it executes.
		t.setProperty(TransitionPropertyKeys.ENROLLMENT_EMAIL, device.getEmail());
		t.setProperty(TransitionPropertyKeys.ENROLLMENT_TOKEN, enrollmentToken);
    return t;
	}
	
  /**
   * Creates a transition to reconfigure the given smc app.
   * 
   * @param device
   *            device to reconfigure app on
   * @param enrollmentToken
   *            enrollmentToken for config
   * @param scheduledDate date for start of create transition.
   * @param executorNode node for create transition.
   * @param createdBy created-by value.
   * @param transitionCreator transition-creator.
   * @return created transition object.
   */
   public static Transition createReconfigureSMCAppTransition(Device device, String enrollmentToken, Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator) {
    Transition t = createTransitionTemplate(device, null, scheduledDate, executorNode, 
        createdBy, TransitionType.reconfigure_smc_app, transitionCreator);
    t.setProperty(TransitionPropertyKeys.ENROLLMENT_EMAIL, device.getEmail());
    // The token is stored as given; a null token is passed straight to setProperty.
    t.setProperty(TransitionPropertyKeys.ENROLLMENT_TOKEN, enrollmentToken);
    return t;
  }
	
	/**
	 * Creates a transition to synchronize the given device.
	 * @param device device to sync.
	 * @param scheduledDate date for start of create transition.
	 * @param executorNode node for create transition.
	 * @param createdBy created-by value.
   * @param transitionCreator transition-creator.
	 * @return created transition object.
	 */
	public static Transition createSyncTransition(Device device, Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator) {
	  return createTransitionTemplate(device, null, scheduledDate, executorNode, 
	      createdBy, TransitionType.sync, transitionCreator);
	}
	
	/**
	 * Creates a transition which allows the device to determine its current
	 * position.
	 * @param device device which is to be located.
   * @param scheduledDate date for start of create transition.
   * @param executorNode node for create transition.
   * @param createdBy created-by value.
   * @param transitionCreator transition-creator.
	 * @return created transition object.
	 */
	public static Transition createLocateTransition(Device device, Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator) {
	  return createTransitionTemplate(device, null, scheduledDate, executorNode, 
        createdBy, TransitionType.locate, transitionCreator);
	  
	}
	
	/**
	 * Creates a transition to send message to device.
	 * @param device device to which the message should be send.
   * @param encryptedMessage encrypted message to send.
   * @param scheduledDate date for start of create transition.
   * @param executorNode node for create transition.
   * @param createdBy created-by value.
   * @param transitionCreator transition-creator.
   * @return created transition object.
	 */
	public static Transition createSendMessageTransition(Device device, String encryptedMessage, Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator) {
    Transition t = createTransitionTemplate(device, null, scheduledDate, executorNode, 
        createdBy, TransitionType.send_msg, transitionCreator); 
    // The message is stored as given. Per the parameter, callers pass it already encrypted; this
    // method does no encryption itself.
    t.setProperty(TransitionPropertyKeys.SEND_MESSAGE_CONTENT, encryptedMessage);
    return t;
	}

  /**
   * Creates a transition to send airplay request to device.
   * @param device device to which the request should be send
   * @param airplayDestinationJson (formatted in JSON) containing the airplayable destinations.
   * @param scheduledDate date for start of create transition.
   * @param executorNode node for create transition.
   * @param createdBy created-by value.
   * @param transitionCreator transition-creator.
   * @return created transition object.
   */
   public static Transition createRequestAirPlayTransition(Device device, String airplayDestinationJson, Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator) {
      Transition t = createTransitionTemplate(device, null, scheduledDate, executorNode, 
          createdBy, TransitionType.airplay, transitionCreator); 
      // The JSON text is stored as a plain string and is not parsed or validated here.
      t.setProperty(TransitionPropertyKeys.AIRPLAY_DESTINATION, airplayDestinationJson);
      return t;
   }
   
  /**
   * Creates a transition to reset the app protection password for the device.
   * @param device device to reset password for.
   * @param scheduledDate date for start of create transition.
   * @param executorNode node for create transition.
   * @param createdBy created-by value.
   * @param transitionCreator transition-creator.
   * @return created transition object.
   */
   public static Transition createResetAppProtectionPasswordTransition(Device device, Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator) {
     return createTransitionTemplate(device, null, scheduledDate, executorNode, 
         createdBy, TransitionType.reset_app_protection_password, transitionCreator);
   }
	
  /**
   * Creates a transition to bypass the activation lock of the device.
   * @param device device to bypass activation lock for.
   * @param scheduledDate date for start of create transition.
   * @param executorNode node for create transition.
   * @param createdBy created-by value.
   * @param transitionCreator transition-creator.
   * @return created transition object.
   */
	public static Transition createActivationLockBypassTransition(Device device, Date scheduledDate, String executorNode, String createdBy, TransitionCreator transitionCreator) {
      return createTransitionTemplate(device, null, scheduledDate, executorNode, createdBy, TransitionType.activation_lock_bypass, transitionCreator);
	}
	
  /**
   * Creates a transition for the installation and activation of a secondary app.
   * @param device device the transition should be created for.
   * @param scheduledDate date for start of create transition.
   * @param executorNode node for create transition.
   * @param createdBy created-by value.
   * @param transitionCreator transition-creator.
   * @param transitionType transition-type to set.
   * @return created transition object.
   */
  public static Transition createInstallAndActivateSecondaryAppTransition(Device device, Date scheduledDate, String executorNode,
      String createdBy, TransitionCreator transitionCreator, TransitionType transitionType) {
    // Same as the decommission secondary-app factory: a bare transition whose type the caller
    // chooses.
    return createTransitionTemplate(device, null, scheduledDate, executorNode, createdBy, transitionType,
        transitionCreator);
  }

  /**
   * Creates a "template" of a transition object with the given parameters.
   * @param device device to set to transition.
   * @param name name to set for transition.
   * @param scheduledDate date for start to set for transition.
   * @param executorNode node of transition.
   * @param createdBy created-by value.
   * @param type transition-type to set for transition.
   * @param transitionCreator transition-creator.
   * @return created transition object.
   */
  private static Transition createTransitionTemplate(Device device, String name,
      Date scheduledDate, String executorNode, String createdBy, TransitionType type, TransitionCreator transitionCreator) {
    // Every factory above ends up here. The transition is built but not persisted; callers must
    // persist it.
    Transition transition = new Transition();
    transition.setDevice(device);
    // The customer is taken from the device's group, so the device, its group and the group's
    // customer must all be reachable. A null device or group throws here.
    transition.setCustomer(device.getDeviceGroup().getCustomer());
    transition.setScheduledDate(scheduledDate);
    transition.setExecutorNode(executorNode);
    // createdBy becomes insertedBy. The history and property callbacks fall back to this value
    // while updatedBy is still null.
    transition.setInsertedBy(createdBy);
    transition.setTransitionType(type);
    transition.setName(name);
    transition.setTransitionCreator(transitionCreator);
    return transition;
  }
  
  /**
   * Starts next transition for the given device with state "delayed".
   * @param device device to start transition for.
   * @param em EntityManager.
   * @param logger logger to use.
   */
  public static void startNextDelayedTransition(Device device, EntityManager em, Logger logger) {
    // Only the first delayed transition is brought forward. Its scheduled date is set to now, but
    // its status stays STATE_DELAYED. Which one counts as first depends on the ordering of the
    // named query.
    logger.debug("startNextDelayedTransition()");
    // search for delayed transition for current device
    TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectByDeviceAndStatus", Transition.class);
    tq.setParameter("param1", device.getDeviceId());
    // The status parameter is a list, so the query filters by a set of states; here the set holds
    // only the delayed state.
    tq.setParameter("param2", Arrays.asList(TransitionState.STATE_DELAYED));
    List<Transition> delayedTransitions = tq.getResultList();
    // With no delayed transitions for the device, nothing changes.
    if (!delayedTransitions.isEmpty()) {
      // execute the first delayed transition immediately
      logger.info("starting delayed " + delayedTransitions.get(0) + " now");
      // Nothing is saved explicitly. The new date reaches the database only if the result is a
      // managed entity and the surrounding persistence context flushes.
      delayedTransitions.get(0).setScheduledDate(new Date());
    }
  }
}
