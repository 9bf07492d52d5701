package com.dalvavio.mobilecontrol.server.clientapi.app.v3.smc.status;

import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.clientapi.CascadedNotRollbackedException;
import com.dalvavio.mobilecontrol.server.clientapi.FillPlaceholdersException;
import com.dalvavio.mobilecontrol.server.clientapi.MissingPlaceholderException;
import com.dalvavio.mobilecontrol.server.clientapi.ProfileTools;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.CommandConstants;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.CommandPreProcessor;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.TransitionPreProcessMethod;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.CommandJson;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupException;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileRevision;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppRevision;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * EJB to pre process the content of transitions for created commands.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.MANDATORY)
@Interceptors(DebugMethodCallInterceptor.class)
public class SmcCommandPreProcessor extends CommandPreProcessor implements
		Serializable {

	private static final long serialVersionUID = 7377833900143617739L;
	@Inject
	private Logger logger;
	@Inject
	private ProfileTools profileTools;
	/**
	 * Entity lookups join the caller's transaction. The bean is declared MANDATORY, so calling it
	 * without an active transaction fails under the EJB rules.
	 */
	@PersistenceContext
	private EntityManager em;
	@Inject
	private MdmSystemConfiguration config;

	/**
	 * pre process the content of a transition for creating lock command
	 * 
	 * @param transition the Transition
	 * @param device the Device
	 * @return the command json object
	 */
	@TransitionPreProcessMethod(type = TransitionType.lock, supportedOsPlatforms = OsPlatform.android)
	public CommandJson preProcessLockTransition(Transition transition, Device device) {
		CommandJson command = createLockDeviceCommand(transition.getTransitionId(), device);
		// Every handler that builds a command moves its transition to state 7 with code 0 only
		// after the command object exists. If building throws, the state is left unchanged.
		transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
		logger.info("created lock command for " + device);
		return command;
	}

	/**
	 * pre process the content of a transition for creating unlock command
	 * 
	 * @param transition the Transition
	 * @param device the Device
	 * @return the command json object
	 */
	@TransitionPreProcessMethod(type = TransitionType.unlock, supportedOsPlatforms = OsPlatform.android)
	public CommandJson preProcessUnlockTransition(Transition transition, Device device) {
		String passcode = transition.getPropertyValue("unlockPasscode");
		CommandJson command = createUnlockDeviceCommand(transition.getTransitionId(), passcode);
		transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
		logger.info("created unlock command for " + device);
		return command;
	}

	/**
	 * pre process the content of a transition for creating locate command
	 * 
	 * @param transition the Transition
	 * @param device the Device
	 * @return the command json object
	 */
	@TransitionPreProcessMethod(type = TransitionType.locate)
	public CommandJson preProcessLocateTransition(Transition transition, Device device) {
		// Unlike most handlers here, the annotation names no platform restriction.
		CommandJson command = createCommand(transition.getTransitionId(),
											CommandConstants.COMMAND_LOCATE,
											"Locate");
		transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
		logger.info("created locate command for " + device);
		return command;
	}

	/**
	 * pre process the content of a transition for creating decommission command
	 * 
	 * @param transition the Transition
	 * @param device the Device
	 * @return the command json object
	 */
	@Override
	@TransitionPreProcessMethod(type = TransitionType.decommission, supportedOsPlatforms = OsPlatform.android)
	public CommandJson preProcessDecommissionTransition(Transition transition, Device device) {
		// The override only attaches the handler annotation; the command is built entirely by the
		// base class.
		return super.preProcessDecommissionTransition(transition, device);
	}

	/**
	 * pre process the content of a transition for creating wipe command
	 * 
	 * @param transition the Transition
	 * @param device the Device
	 * @return the command json object
	 */
	@TransitionPreProcessMethod(type = TransitionType.wipe, supportedOsPlatforms = OsPlatform.android)
	public CommandJson preProcessWipeTransition(Transition transition, Device device) {
		CommandJson command = createCommand(transition.getTransitionId(),
											CommandConstants.COMMAND_WIPE,
											"HardReset");
		transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
		logger.info("created wipe command for " + device);
		return command;
	}

	/**
	 * pre process the content of a transition for creating install profile command
	 * 
	 * @param transition the Transition
	 * @param device the Device
	 * @return the command json object
	 */
	@TransitionPreProcessMethod(type = TransitionType.install_profile, supportedOsPlatforms = OsPlatform.android)
	public CommandJson preProcessInstallProfileTransition(Transition transition,
			Device device) throws CascadedNotRollbackedException {
		CommandJson command = null;
		ManagedObjectRevision revisionObject = transition.getManagedObjectRevision();
		AndroidProfileRevision profileRevision = null;
		byte[] profileData = null;
		try {
			profileRevision = em.find(AndroidProfileRevision.class,
									  revisionObject.getManagedObjectRevisionId());
			profileData = profileTools.getProfileData(profileRevision);
			Serializer serializer = new Persister();
			SMCProfile smcProfile = serializer.read(SMCProfile.class,
													new ByteArrayInputStream(profileData));

			// set values for smc sme
			ProfileSection smencSection = null;
			// Only the first section of type "smencPolicy" receives the SME parameters; any later
			// ones are left as they are. With no such section the profile bytes pass through
			// unchanged into personalization.
			for (ProfileSection section : smcProfile.getProfileSections()) {
				if (section.getType().equals("smencPolicy")) {
					smencSection = section;
					break;
				}
			}

			if (smencSection != null) {
				// we have sme settings
				String servletUrl = config.getCoreSmeServletUrl(
						device.getDeviceGroup().getCustomer()
								.getPropertyValue("core.ServerFqdn"));

				// read or create a "internalDeviceUUID" uuid property
				String internalDeviceUUID = device
						.getPropertyValue("Internal Device UUID");
				// The token is created only when the property is missing or empty and is then
				// stored on the device. Later profile installs for the same device reuse the same
				// token instead of issuing a new one.
				if (internalDeviceUUID == null || internalDeviceUUID.isEmpty()) {
					// no uuid yet, create and store a new one
					internalDeviceUUID = UUID.randomUUID().toString();
					device.setProperty("Internal Device UUID",
									   internalDeviceUUID,
									   DevicePropertyType.server);
				}

				// add the sme parameters
				smencSection.addParameter("smc.url", servletUrl);
				smencSection.addParameter("smc.auth.token", internalDeviceUUID);
				smencSection.addParameter("smc.device.id", String.valueOf(device
						.getDeviceId()));
				smencSection.addParameter("smc.profile.name", smcProfile.getName());
				// The timestamp is taken at build time, so each install of the same profile
				// carries a different value.
				smencSection.addParameter("smc.profile.timestamp",
										  String.valueOf(System.currentTimeMillis()));

				// write the profile
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				serializer.write(smcProfile,
								 out);
				profileData = out.toByteArray();

				// This property is only ever set to "1" and only when SME settings were added.
				// Nothing here clears it for profiles without them.
				transition.setProperty("profileContainsSMESettings", "1");
			}
		}
		catch (PersistenceException e) {
			String error = "could not load android profile revision with id " + revisionObject
					.getManagedObjectRevisionId();
			logger.error(error, e);
			throw new CascadedNotRollbackedException(error, e);
		}
		catch (IOException e) {
			String error = "could not read profile data from " + profileRevision;
			logger.error(error, e);
			throw new CascadedNotRollbackedException(error, e);
		}
		catch (Exception e) {
			String error = "could not parse profile data from " + profileRevision;
			logger.error(error, e);
			throw new CascadedNotRollbackedException(error, e);
		}
		try {
			// The profile is turned into text only so placeholders can be filled. It is decoded
			// and re-encoded as UTF-8, so the stored profile bytes must be UTF-8. Personalization
			// runs after the SME parameters are inserted, so it covers the whole serialized
			// profile, injected values included.
			StringBuilder profile = new StringBuilder(new String(profileData, "UTF-8"));
			profileTools.personalizeData(profile,
										 device,
										 transition);
			profileData = profile.toString().getBytes("UTF-8");
			command = createInstallProfileCommand(transition.getTransitionId(), profileData);
		}
		catch (UnsupportedEncodingException e) {
			String error = "could not create utf-8 string from profile data";
			logger.fatal(error, e);
			throw new CascadedNotRollbackedException(error, e);
		}
		catch (FillPlaceholdersException e) {
			String error = "could not personalize profile, a placeholder is in wrong format";
			logger.error(error, e);
			throw new CascadedNotRollbackedException(error, e);
		}
		catch (MissingPlaceholderException e) {
			// This is the only placeholder failure that records an error state on the transition
			// before throwing; a malformed placeholder does not.
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -42, "system");
			String error = "could not personalize profile, a placeholder value is missing";
			logger.error(error, e);
			throw new CascadedNotRollbackedException(error, e);
		}
		catch (LdapLookupException e) {
			String error = "could not look up user details for " + device;
			logger.error(error, e);
			// The transition is moved to an error state before the exception is thrown, matching
			// the missing-placeholder case with a different code.
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
											-34,
											"system");
			throw new CascadedNotRollbackedException(error, e);
		}
		transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
		logger.info("created install profile command for " + device);
		return command;
	}

	/**
	 * pre process the content of a transition for creating uninstall profile command
	 * 
	 * @param transition the Transition
	 * @param device the Device
	 * @return the command json object
	 */
	@TransitionPreProcessMethod(type = TransitionType.uninstall_profile, supportedOsPlatforms = OsPlatform.android)
	public CommandJson preProcessUninstallProfileTransition(Transition transition,
			Device device) {
		String profileUuid = transition.getPropertyValue("profileUuid");
		CommandJson command = createCommandWithSingleCommandParameter(transition
				.getTransitionId(), CommandConstants.COMMAND_UNINSTALL_PROFILE, "removeConfigProfile", "uuid",
																	  profileUuid);
		transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
		logger.info("created uninstall profile command for " + device);
		return command;
	}

	/**
	 * The annotation names no platform restriction. The title is a single space rather than empty.
	 */
	@TransitionPreProcessMethod(type = TransitionType.send_msg)
	public CommandJson preProcessSendMessageTransition(Transition transition,
			Device device) throws CascadedNotRollbackedException {
		String title = " "; // the title is not set -> sending a blank title here
		String message = transition.getPropertyValue("sendMessageContent");
		byte[] decryptionKey = config.generateCustomerSpecificKey(device.getDeviceGroup()
				.getCustomer().getCustomerId());
		try {
			// The stored message is encrypted with a key specific to the customer. The device
			// receives the decrypted bytes re-encoded as Base64, not the stored ciphertext.
			byte[] decodedAndDecryptedMessage = AES.decodeAndDecrypt(message,
																	 decryptionKey,
																	 config.getAesInitVector());
			message = Base64.encodeBase64String(decodedAndDecryptedMessage);
		}
		catch (DecryptionException e) {
			String error = "could not decrypt message from " + transition + " for " + device;
			logger.error(error, e);
			throw new CascadedNotRollbackedException(error, e);
		}
		finally {
			// clear the key
			Arrays.fill(decryptionKey,
						(byte) 0);
		}
		CommandJson command = createShowMessageDeviceCommand(transition.getTransitionId(),
															 title,
															 message,
															 device);
		transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
		logger.info("created send message command for " + device);
		return command;
	}

	/**
	 * pre process the content of a transition for a sync
	 * 
	 * @param transition the Transition
	 * @param device the Device
	 * @return always null, no command is created
	 */
	@TransitionPreProcessMethod(type = TransitionType.sync, supportedOsPlatforms = OsPlatform.android)
	public CommandJson preProcessSyncTransition(Transition transition, Device device) {
		// No command is built for a sync. The transition goes straight to state 100 instead of 7,
		// and callers must accept the null return.
		transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
		logger.info("created sync command for " + device);
		// no command for this transition, return null here
		return null;
	}

	private boolean isContainerOnlyApp(AppRevision rev) {
		return BooleanParser.isValueTrue(rev
				.getPropertyValue("AndroidAppContainerOnlyInstall"));
	}

	/**
	 * pre process the content of a transition for creating install app command
	 * 
	 * @param transition the Transition
	 * @param device the Device
	 * @return the command json object
	 */
	@TransitionPreProcessMethod(type = TransitionType.install_app, supportedOsPlatforms = OsPlatform.android)
	public CommandJson preProcessInstallAppTransition(Transition transition, Device device)
			throws CascadedNotRollbackedException {
		CommandJson command = null;
		AppRevision revisionObject = null;
		boolean isContainerOnlyApp = false;
		try {
			revisionObject = em.find(AppRevision.class, transition.getManagedObjectRevision()
					.getManagedObjectRevisionId());
			// The container-only flag is read inside the try, so a persistence failure while
			// reading it is reported as a failure to load the revision.
			isContainerOnlyApp = isContainerOnlyApp(revisionObject);
		}
		catch (PersistenceException e) {
			String error = "could not load app revision with id " + transition
					.getManagedObjectRevision().getManagedObjectRevisionId();
			logger.error(error, e);
			throw new CascadedNotRollbackedException(error, e);
		}


		// A non-empty file URL makes the device open that URL. Otherwise the device is sent a
		// server download link built from the customer URL, the transition id and the device id.
		if (revisionObject.getFileUrl() != null && !revisionObject.getFileUrl().isEmpty()) {
			command = createInstallAppFromUrlCommand(transition.getTransitionId(),
													 revisionObject,
													 isContainerOnlyApp);
		}
		else {
			String appIdentifier = revisionObject.getIdentifier();

			String customerFqdn = config.getCustomerizedServerUrl(transition.getCustomer());
			command = createInstallAppFromFileCommand(customerFqdn,
													  transition
															.getTransitionId(),
													  device.getDeviceId(),
													  appIdentifier,
													  isContainerOnlyApp);
		}
		transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
		logger.info("created install app command for " + device);
		return command;
	}

	/**
	 * pre process the content of a transition for creating uninstall app command
	 * 
	 * @param transition the Transition
	 * @param device the Device
	 * @return the command json object
	 */
	@TransitionPreProcessMethod(type = TransitionType.uninstall_app, supportedOsPlatforms = OsPlatform.android)
	public CommandJson preProcessUninstallAppTransition(Transition transition, Device device) {
		String appIdentifier = transition.getPropertyValue("appIdentifier");
		CommandJson command = createCommandWithSingleCommandParameter(transition.getTransitionId(),
																	  CommandConstants.COMMAND_UNINSTALL_APP, "removePackage",
																	  "sisFile",
																	  appIdentifier);
		// append container app command parameter
		boolean isContainerApp = BooleanParser.isValueTrue(transition
				.getPropertyValue("isContainerApp"));
		CommandJson.CommandParameter commandParam = new CommandJson.CommandParameter("isContainerApp", String
				.valueOf(isContainerApp));
		command.getCommandParameters().add(commandParam);

		transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
		logger.info("created uninstall app command for " + device);
		return command;
	}

	/**
	 * pre process the content of a transition for creating reset app protection command
	 *
	 * @param transition the Transition
	 * @param device the Device
	 * @return the command json object
	 */
	@TransitionPreProcessMethod(type = TransitionType.reset_app_protection_password, supportedOsPlatforms = OsPlatform.android)
	public CommandJson preProcessResetAppProtectionPasswordTransition(Transition transition, Device device) {
		CommandJson command = createCommand(transition.getTransitionId(), CommandConstants.COMMAND_RESET_APP_PROTECTION_PASSWORD, "resetAppProtectionPassword");
		transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
		logger.info("created reset app protection password command for " + device);
		return command;
	}

	/**
	 * pre process the content of a transition for creating container lock
	 * command
	 * 
	 * @param transition
	 *            the Transition
	 * @param device
	 *            the Device
	 * @return the command json object
	 */
	@TransitionPreProcessMethod(type = TransitionType.container_lock, supportedOsPlatforms = OsPlatform.android)
	public CommandJson preProcessContainerLockTransition(Transition transition, Device device) {
		CommandJson command = createCommand(transition.getTransitionId(), CommandConstants.COMMAND_CONTAINER_LOCK, "containerLock");
		transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
		logger.info("created container lock command for " + device);
		return command;
	}

	/**
	 * pre process the content of a transition for creating container unlock
	 * command
	 * 
	 * @param transition
	 *            the Transition
	 * @param device
	 *            the Device
	 * @return the command json object
	 */
	@TransitionPreProcessMethod(type = TransitionType.container_unlock, supportedOsPlatforms = OsPlatform.android)
	public CommandJson preProcessContainerUnlockTransition(Transition transition, Device device) {
		CommandJson command = createCommand(transition.getTransitionId(), CommandConstants.COMMAND_CONTAINER_UNLOCK, "containerUnlock");
		transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
		logger.info("created container unlock command for " + device);
		return command;
	}

	/**
	 * pre process the content of a transition for creating container reset
	 * password command
	 * 
	 * @param transition
	 *            the Transition
	 * @param device
	 *            the Device
	 * @return the command json object
	 */
	@TransitionPreProcessMethod(type = TransitionType.container_reset_password, supportedOsPlatforms = OsPlatform.android)
	public CommandJson preProcessContainerResetPasswordTransition(Transition transition, Device device) {
		CommandJson command = createCommand(transition.getTransitionId(), CommandConstants.COMMAND_CONTAINER_RESET_PASSWORD,
				"containerResetPassword");
		transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
		logger.info("created container reset password command for " + device);
		return command;
	}

	/**
	 * pre process the content of a transition for creating container remove all
	 * settings command
	 * 
	 * @param transition
	 *            the Transition
	 * @param device
	 *            the Device
	 * @return the command json object
	 */
	@TransitionPreProcessMethod(type = TransitionType.container_remove_all_settings, supportedOsPlatforms = OsPlatform.android)
	public CommandJson preProcessContainerRemoveAllSettingsTransition(Transition transition, Device device) {
		CommandJson command = createCommand(transition.getTransitionId(), CommandConstants.COMMAND_CONTAINER_REMOVE_ALL_SETTINGS,
				"containerRemoveAllSettings");
		transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
		logger.info("created container remove all settings command for " + device);
		return command;
	}

	
	/**
	 * Create list of commands for the activation of the dalvavioApps
	 * 
	 * @param device for which the commands should be pre process
	 * @return the prepare activation commands
	 */
	public List<CommandJson> preProcessActivateDalvavioAppCommands(Device device) {
		List<CommandJson> dalvavioCommands = new ArrayList<CommandJson>();
		CommandJson command = null;
		boolean smsecCmdGenerated = false;
		boolean sswCmdGenerated = false;
		boolean sseCmdGenerated = false;
		for (AssignedObject ao : device.getAssignedObjects()) {
			// check all assigned objects for their content
			// we have to generate this command only once, when it is needed
			if (!smsecCmdGenerated && DeviceUtils.isSmSecActivationNeeded(device) &&
					ao.getAssigned() != null &&
					ManagedObjectUtils.containsSmsecConfiguration(ao.getAssigned())) {
				// SMSec activation always uses the Android configuration, whatever the device
				// platform.
				command = createActivateDalvavioAppCommand(CommandConstants.COMMAND_REFERENCE_ID_SMSEC,
															config.getAndroidSmsecUrl(),
															config.getAndroidSmsecId(),
															config.getAndroidSmsecTitle(),
															false,
															"activate");
				dalvavioCommands.add(command);
				logger.info("created activate SMSec command for " + device);
				smsecCmdGenerated = true;
			}

			// check if it contains ssw settings
			if (!sswCmdGenerated && DeviceUtils.isSswActivationNeeded(device) &&
					ao.getAssigned() != null &&
					ManagedObjectUtils.containsDalvavioContainerSswConfig(ao.getAssigned())) {

				// check for platform specifics
				if (device.getOs().isAndroidPlatform()) {
					command = createActivateDalvavioAppCommand(CommandConstants.COMMAND_REFERENCE_ID_SSW,
																config.getAndroidSswUrl(),
																config.getAndroidSswId(),
																config.getAndroidSswTitle(),
																false,
																"activate");
				}
				else if (device.getOs().isIosPlatform()) {
					command = createActivateDalvavioAppCommand(CommandConstants.COMMAND_REFERENCE_ID_SSW,
																config.getIosSswUrl(),
																config.getIosSswId(),
																config.getIosSswTitle(),
																false,
																"activate");
				}

				// The list holds at most one command per app, in the order the matching
				// configurations are found across the assigned objects.
				dalvavioCommands.add(command);
				logger.info("created activate SSW command for " + device);
				sswCmdGenerated = true;
			}

			// add the sse settings if is needed
			if (!sseCmdGenerated && DeviceUtils.isSseActivationNeeded(device) &&
					ao.getAssigned() != null &&
					ManagedObjectUtils.containsDalvavioContainerSseConfig(ao.getAssigned())) {

				// check for platform specifics
				if (device.getOs().isAndroidPlatform()) {
					command = createActivateDalvavioAppCommand(CommandConstants.COMMAND_REFERENCE_ID_SSE,
																config.getAndroidSseUrl(),
																config.getAndroidSseId(),
																config.getAndroidSseTitle(),
																false,
																"activate");
				}
				else if (device.getOs().isIosPlatform()) {
					command = createActivateDalvavioAppCommand(CommandConstants.COMMAND_REFERENCE_ID_SSE,
																config.getIosSseUrl(),
																config.getIosSseId(),
																config.getIosSseTitle(),
																false,
																"activate");
				}

				dalvavioCommands.add(command);
				logger.info("created activate SSE command for " + device);
				sseCmdGenerated = true;
			}
		}
		return dalvavioCommands;
	}

	/**
	 * Create list of commands for updating the dalvavioApps
	 * 
	 * @param device for which the commands should be pre process
	 * @return the prepare trigger commands
	 */
	public List<CommandJson> preProcessTriggerDalvavioAppCommands(Device device) {
		List<CommandJson> dalvavioCommands = new ArrayList<CommandJson>();
		CommandJson command = null;
		// SSE is checked before SSW, so when both are needed the SSE trigger comes first. When
		// neither is needed the list is empty. Both triggers use the Android app ids.
		if (DeviceUtils.isSseTriggerNeeded(device)) {
			command = createTriggerDalvavioAppCommand(CommandConstants.COMMAND_REFERENCE_ID_SSE,
													config.getAndroidSseId());
			dalvavioCommands.add(command);
			logger.info("created trigger SSE command for " + device);
		}
		if (DeviceUtils.isSswTriggerNeeded(device)) {
			command = createTriggerDalvavioAppCommand(CommandConstants.COMMAND_REFERENCE_ID_SSW,
													config.getAndroidSswId());
			dalvavioCommands.add(command);
			logger.info("created trigger SSW command for " + device);

		}
		return dalvavioCommands;
	}


	/**
	 * create command to lock device
	 * 
	 * @param transitionId the id of the corresponding Transition
	 * @return the transitions command json object
	 */
	private CommandJson createLockDeviceCommand(Long transitionId, Device device) {
		return createCommand(transitionId, CommandConstants.COMMAND_LOCK, "LockDevice");
	}

	/** create command to show a message to user
	 *
	 * @param transitionId the id of the corresponding Transition
	 * @return the transitions command json object
	 */
	private CommandJson createShowMessageDeviceCommand(Long transitionId, String title, String message, Device device) {
		CommandJson command = createCommand(transitionId, CommandConstants.COMMAND_SEND_MSG, "ShowMsgBox");
		CommandJson.CommandParameter titleParam = new CommandJson.CommandParameter(
				"title", title);
		CommandJson.CommandParameter messageParam = new CommandJson.CommandParameter(
				"text", message);
		List<CommandJson.CommandParameter> commandParameterList = new ArrayList<CommandJson.CommandParameter>();
		commandParameterList.add(titleParam);
		commandParameterList.add(messageParam);

		// This replaces any parameter list the base command had with exactly title and text, in
		// that order.
		command.setCommandParameters(commandParameterList);
		return command;

	}

	/**
	 * create command for activating a dalvavio app
	 * 
	 * @param identifier for the command execution
	 * @param url from where the app should be downloaded
	 * @param appIdentifier the identifier of the controlled app that will be use
	 * @param title an optional title of the application
	 * @param askUserForInstall flag that indicates if the user should asked for the app install
	 * @param type an optional type for the command
	 * @return the command for the activation process of the dalvavio app
	 */
	private CommandJson createActivateDalvavioAppCommand(Long identifier,
														String url,
														String appIdentifier,
														String title,
														boolean askUserForInstall,
														String type)
	{
		// The identifier passed here takes the place of the transition id and is a fixed reference
		// constant, not a transition.
		CommandJson command = createCommand(identifier, CommandConstants.COMMAND_ACTIVATE_DALVAVIO_APP, "activateDalvavioApp");

		List<CommandJson.CommandParameter> commandParameterList = new ArrayList<CommandJson.
				CommandParameter>();
		// The parameters are added in a fixed order: url, appIdentifier, title, askUserForInstall,
		// type.
		commandParameterList.add(new CommandJson.CommandParameter("url", url));
		commandParameterList.add(new CommandJson.CommandParameter(
							"appIdentifier", appIdentifier));
		commandParameterList.add(new CommandJson.CommandParameter("title",
				title));
		commandParameterList.add(new CommandJson.CommandParameter(
						   "askUserForInstall",
				BooleanParser.parseStringText(askUserForInstall)));
		commandParameterList.add(new CommandJson.CommandParameter("type",
				type));
		command.setCommandParameters(commandParameterList);

		return command;
	}


	/**
	 * create a trigger command for a dalvavio app
	 * 
	 * @param identifier for the command execution
	 * @param appIdentifier the identifier of the controlled app
	 * @return the trigger command for the dalvavio app
	 */
	private CommandJson createTriggerDalvavioAppCommand(Long identifier,
													   String appIdentifier) {
		CommandJson command = createCommand(identifier,
											CommandConstants.COMMAND_TRIGGER_DALVAVIO_APP,
											"triggerDalvavioApp");
		List<CommandJson.CommandParameter> commandParameterList = new ArrayList<CommandJson
				.CommandParameter>();
		commandParameterList.add(new CommandJson.CommandParameter("appIdentifier",
																   appIdentifier));
		command.setCommandParameters(commandParameterList);
		return command;
	}

	/** create command to unlock device with passcode set
	 *
	 * @param transitionId the id of the corresponding Transition
	 * @param passcode the passcode to unlock the device
	 * @return the transitions command json object
	 */

	private CommandJson createUnlockDeviceCommand(Long transitionId, String passcode) {
		// Unlock is carried out as a password-set command with "requiresEntry" set to "1". The
		// passcode comes straight from the transition property.
		CommandJson command = createCommand(transitionId, CommandConstants.COMMAND_UNLOCK, "androidSetPassword");
		CommandJson.CommandParameter passcodeParam = new CommandJson.CommandParameter(
				"password", passcode);
		CommandJson.CommandParameter requiresEntryParam = new CommandJson.CommandParameter(
				"requiresEntry", "1");
		List<CommandJson.CommandParameter> commandParameterList = new ArrayList<CommandJson
				.CommandParameter>();
		commandParameterList.add(passcodeParam);
		commandParameterList.add(requiresEntryParam);
		command.setCommandParameters(commandParameterList);

		return command;
	}

	/**
	 * creates command for sisfile install by url
	 *
	 * @param transitionId the id of the corresponding Transition
	 * @param appRevision the AppRevision
	 * @return the command json object to send to the smc client
	 */
	private CommandJson createInstallAppFromUrlCommand(Long transitionId, AppRevision
			appRevision, boolean isContainerApp) {
		CommandJson command = createCommand(transitionId, CommandConstants.COMMAND_INSTALL_APP_FROM_URL, "OpenUrl");
		CommandJson.CommandParameter urlParam = new CommandJson.CommandParameter(
				"url", appRevision.getFileUrl());
		CommandJson.CommandParameter titleParam = new CommandJson.CommandParameter(
				"title", appRevision.getName());
		CommandJson.CommandParameter typeParam = new CommandJson.CommandParameter(
				"type", "install");
		// Sent as "true" or "false". The value comes from the container-only property of the app
		// revision.
		CommandJson.CommandParameter isContainerAppParam = new CommandJson.CommandParameter(
				"isContainerApp", String.valueOf(isContainerApp));
		List<CommandJson.CommandParameter> commandParameterList = new ArrayList<CommandJson
				.CommandParameter>();
		commandParameterList.add(urlParam);
		commandParameterList.add(titleParam);
		commandParameterList.add(typeParam);
		commandParameterList.add(isContainerAppParam);
		command.setCommandParameters(commandParameterList);

		return command;
	}

	/** create command to install profile
	 *
	 * @param commandPayload the payload of the command
	 * @return the transitions command json object
	 * @throws UnsupportedEncodingException
	 */
	private CommandJson createInstallProfileCommand(Long transitionId, byte[] commandPayload)
			throws UnsupportedEncodingException {
		CommandJson command = createCommand(transitionId, CommandConstants.COMMAND_INSTALL_PROFILE, "applyConfigProfile");
		// The payload is the personalized UTF-8 profile bytes, set as they are, with no command
		// parameters.
		command.setCommandPayLoad(commandPayload);

		return command;
	}

	/**
	 * creates command to install a sis file with a link where to download the file
	 * @param customerFqdn the customer FQDN
	 * @param transitionId the id of the transition
	 * @param deviceId the id of the device
	 * @param identifier the identifier of the app
	 * @param isContainerApp flag that indicates if it is a container app
	 * @return the installation command of the application
	 */
	private CommandJson createInstallAppFromFileCommand(String customerFqdn,
			Long transitionId, Long deviceId, String identifier,
			boolean isContainerApp) {
		CommandJson command = createCommand(transitionId, CommandConstants.COMMAND_INSTALL_APP_FROM_FILE, "installPackage");
		CommandJson.CommandParameter identifierParam = new CommandJson.CommandParameter(
				"appIdentifier", identifier);
		CommandJson.CommandParameter isContainerAppParam = new CommandJson.CommandParameter(
				"isContainerApp", String.valueOf(isContainerApp));
		// The device downloads the package from the server through this link, which is keyed by
		// transition and device.
		CommandJson.CommandParameter urlParam = new CommandJson.CommandParameter(
				"url",
				DownloadLinkBuilder.createLinkToDownloadTransitionData(customerFqdn,
						transitionId, deviceId));

		List<CommandJson.CommandParameter> commandParameterList = new ArrayList<CommandJson
				.CommandParameter>();
		commandParameterList.add(identifierParam);
		commandParameterList.add(isContainerAppParam);
		commandParameterList.add(urlParam);
		command.setCommandParameters(commandParameterList);

		return command;
	}

	/**
	 * Overrides the base class accessor so it returns this bean's injected logger.
	 */
	@Override
	public Logger getLogger() {
		return logger;
	}

}
