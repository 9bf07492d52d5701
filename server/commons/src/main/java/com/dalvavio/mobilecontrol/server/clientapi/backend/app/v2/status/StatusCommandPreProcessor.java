/*
 * Turns device transitions such as lock, unlock, locate, wipe, profile and app install or removal,
 * message sending and container actions into Command objects for the device client. Each annotated
 * method takes a Transition and its Device, builds a Command through private factory helpers that
 * all end in createCommand, then sets the transition's state as the "system" actor and logs.
 * Profile installs load the revision through JPA and fill placeholders through ProfileTools, and
 * messages are decrypted with a per-customer key from MdmSystemConfiguration. Failures are
 * rethrown as CascadedNotRollbackedException, in two cases after first marking the transition
 * completely failed.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.status;

import com.dalvavio.mobilecontrol.server.clientapi.app.v2.status.DownloadLinkBuilder;

import com.dalvavio.mobilecontrol.server.clientapi.backend.ProfileTools;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.Command;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.clientapi.CascadedNotRollbackedException;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.commons.exception.MissingPlaceholderValueException;
import com.dalvavio.mobilecontrol.server.commons.exception.PlaceholderFormatException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupException;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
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
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * MANDATORY means the EJB container rejects any call made without an active transaction, so the
 * state changes written here always join the caller's transaction.
 */
@Stateless
@TransactionAttribute(value = TransactionAttributeType.MANDATORY)
@Interceptors(DebugMethodCallInterceptor.class)
public class StatusCommandPreProcessor {
    private static final Logger LOGGER =
            Logger.getLogger(StatusCommandPreProcessor.class);

    /**
     * Supplies the raw profile bytes of a revision and resolves placeholders in them against the
     * device and transition.
     */
    @Inject
    private ProfileTools profileTools;

    /**
     * Used only to load AndroidProfileRevision and AppRevision entities by the id of the
     * transition's managed object revision.
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * Provides the per-customer decryption key for messages and the customer-specific server URL
     * for app download links.
     */
    @Inject
    private MdmSystemConfiguration config;

    /**
     * Every handler follows the same order: build the command first, then move the transition to a
     * new state, so a failure while building leaves the state untouched.
     */
    @TransitionPreProcessMethod(type = TransitionType.lock, supportedOsPlatforms = {OsPlatform.android})
    public Command preProcessLockTransition(final Transition transition, final Device device) {
        final Command command = createLockDeviceCommand(transition.getTransitionId());
        // Exported with result code 0; the returned command is what carries the action to the
        // device.
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
        LOGGER.info("created lock command for " + device);
        return command;
    }

    @TransitionPreProcessMethod(type = TransitionType.unlock, supportedOsPlatforms = {OsPlatform.android})
    public Command preProcessUnlockTransition(final Transition transition, final Device device) {
        // The passcode is read from the transition property as it is stored and passed to the
        // device without any change.
        final String passcode = transition.getPropertyValue("unlockPasscode");
        final Command command = createUnlockDeviceCommand(transition.getTransitionId(), passcode);
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
        LOGGER.info("created unlock command for " + device);
        return command;
    }

    @TransitionPreProcessMethod(type = TransitionType.locate)
    public Command preProcessLocateTransition(final Transition transition, final Device device) {
        // Locate has no parameters, so the bare command from createCommand is enough.
        final Command command = createCommand(transition.getTransitionId(), 1003L, "Locate");
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
        LOGGER.info("created locate command for " + device);
        return command;
    }

    @TransitionPreProcessMethod(type = TransitionType.decommission, supportedOsPlatforms = {OsPlatform.android})
    public Command preProcessDecommissionTransition(final Transition transition, final Device device) {

        // Like the other parameterless actions, only the transition id, the constant and the
        // command name differ from handler to handler.
        final Command command = createCommand(transition.getTransitionId(), 1004L, "Decommission");
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
        LOGGER.info("created decommission command for " + device);
        return command;
    }

    @TransitionPreProcessMethod(type = TransitionType.wipe, supportedOsPlatforms = {OsPlatform.android})
    public Command preProcessWipeTransition(final Transition transition, final Device device) {

        // A wipe transition is sent to the device under the command name "HardReset".
        final Command command = createCommand(transition.getTransitionId(), 1005L, "HardReset");
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
        LOGGER.info("created wipe command for " + device);
        return command;
    }

    @TransitionPreProcessMethod(type = TransitionType.install_profile, supportedOsPlatforms = {OsPlatform.android})
    public Command preProcessInstallProfileTransition(final Transition transition, final Device device) throws CascadedNotRollbackedException {

        Command command = null;
        // Only the revision id is used from this object; the full AndroidProfileRevision is loaded
        // again through the entity manager.
        final ManagedObjectRevision revisionObject = transition.getManagedObjectRevision();

        AndroidProfileRevision profileRevision = null;
        byte[] profileData = null;

        // Load errors are split by type: a JPA failure reports the revision id, an IOException
        // reports a failed read, and any other exception while fetching the data is reported as a
        // parse failure.
        try {

            // If find itself throws, profileRevision is still null, but that case is caught by the
            // PersistenceException branch, which does not print the revision.
            profileRevision = em.find(AndroidProfileRevision.class,
                                            revisionObject.getManagedObjectRevisionId());

            profileData = profileTools.getProfileData(profileRevision);

        } catch (final PersistenceException e) {
            final String error = "could not load android profile revision with id " +
                    revisionObject.getManagedObjectRevisionId();

            throw new CascadedNotRollbackedException(error, e);
        } catch (final IOException e) {
            final String error = "could not read profile data from " + profileRevision;
            throw new CascadedNotRollbackedException(error, e);
        } catch (final Exception e) {
            final String error = "could not parse profile data from " + profileRevision;
            throw new CascadedNotRollbackedException(error, e);
        }

        // The payload is decoded as UTF-8 into a mutable buffer so that personalizeData can
        // replace placeholders in place, and is then encoded back to UTF-8 bytes.
        try {

            // create output buffer
            final StringBuilder profile = new StringBuilder(
                                                    new String(profileData, StandardCharsets.UTF_8));

            // resolve placeholders
            profileTools.personalizeData(profile, device, transition);

            // create command and set payload
            profileData = profile.toString().getBytes(StandardCharsets.UTF_8);
            // The personalized bytes, not the stored profile, become the command payload.
            command = createInstallProfileCommand(transition.getTransitionId(), profileData);

        } catch (final UnsupportedEncodingException e) {
            final String error = "could not create utf-8 string from profile data";
            throw new CascadedNotRollbackedException(error, e);
        } catch (final PlaceholderFormatException e) {
            // A badly formatted placeholder is rethrown without changing the transition state,
            // unlike the two cases below.
            final String error = "could not personalize profile, a placeholder is in wrong format";
            throw new CascadedNotRollbackedException(error, e);
        } catch (MissingPlaceholderValueException e) {
            final String error = "could not personalize profile, a placeholder value is missing";
            // A missing placeholder value ends the transition as completely failed, with code -42,
            // before the exception is rethrown.
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                                             -42,
                                             "system");
            throw new CascadedNotRollbackedException(error, e);
        } catch (LdapLookupException e) {
            final String error = "could not look up user details for " + device;
            // A failed LDAP lookup of user details likewise ends the transition as completely
            // failed, but with code -34.
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                                             -34,
                                             "system");
            throw new CascadedNotRollbackedException(error, e);
        }

        // This point is reached only when loading and personalizing both succeeded.
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
        LOGGER.info("created install profile command for " + device);
        return command;
    }

    @TransitionPreProcessMethod(type = TransitionType.uninstall_profile, supportedOsPlatforms = {OsPlatform.android})
    public Command preProcessUninstallProfileTransition(final Transition transition, final Device device) {
        final String profileUuid = transition.getPropertyValue("profileUuid");
        final Command command = createCommandWithSingleCommandParameter(transition.getTransitionId(),
                1007L, "removeConfigProfile", "uuid", profileUuid);
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
        LOGGER.info("created uninstall profile command for " + device);
        return command;
    }

    @TransitionPreProcessMethod(type = TransitionType.send_msg)
    public Command preProcessSendMessageTransition(final Transition transition, final Device device) throws CascadedNotRollbackedException {
        // The title is a single space rather than an empty string.
        final String title = " ";
        // The stored property holds an encoded, encrypted message; it is replaced by a Base64
        // string of the decrypted bytes before being sent.
        String message = transition.getPropertyValue("sendMessageContent");

        // decrypt message
        final byte[] decryptionKey = config.generateCustomerSpecificKey(device.getDeviceGroup().getCustomer().getCustomerId());

        try {

            // decodeAndDecrypt decodes the stored text and decrypts it with the customer key; the
            // plaintext bytes are then Base64-encoded again for the "text" parameter.
            byte[] decodedAndDecryptedMessage = AES.decodeAndDecrypt(message, decryptionKey);
            message = Base64.encodeBase64String(decodedAndDecryptedMessage);

        } catch (DecryptionException e) {
            final String error = "could not decrypt message from " + transition + " for " + device;
            throw new CascadedNotRollbackedException(error, e);
        } finally {
            // The finally block clears the key bytes whether or not decryption succeeded, so the
            // derived key does not stay in memory after this method.
            Arrays.fill(decryptionKey, (byte) 0);
        }

        final Command command = createShowMessageDeviceCommand(transition.getTransitionId(), title, message);
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
        LOGGER.info("created send message command for " + device);
        return command;
    }

    @TransitionPreProcessMethod(type = TransitionType.sync, supportedOsPlatforms = {OsPlatform.android})
    public Command preProcessSyncTransition(final Transition transition, final Device device) {
        // Sync produces no command: the transition goes straight to successful result and null is
        // returned to the caller.
        transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
        LOGGER.info("created sync command for " + device);
        return null;
    }

    /**
     * Reads the "AndroidAppContainerOnlyInstall" property of the revision and treats it as true
     * only if BooleanParser accepts its value as true.
     */
    private boolean isContainerOnlyApp(final AppRevision rev){
        final String containerOnlyApp = rev.getPropertyValue("AndroidAppContainerOnlyInstall");
        return BooleanParser.isValueTrue(containerOnlyApp);
    }

    /**
     * The install path is chosen by the revision: a non-empty file URL leads to an OpenUrl command
     * pointing at that URL, otherwise an installPackage command points at a download link on the
     * customer's own server.
     */
    @TransitionPreProcessMethod(type = TransitionType.install_app, supportedOsPlatforms = {OsPlatform.android})
    public Command preProcessInstallAppTransition(final Transition transition, final Device device) throws CascadedNotRollbackedException {
        Command command = null;
        AppRevision revisionObject = null;
        boolean isContainerOnlyApp = false;

        try {
            // The container flag is read in the same try block, so a PersistenceException raised
            // while reading it is reported as a failure to load the revision.
            revisionObject = em.find(AppRevision.class,
                    transition.getManagedObjectRevision().getManagedObjectRevisionId());
            isContainerOnlyApp = isContainerOnlyApp(revisionObject);
        } catch (final PersistenceException e) {
            final String error = "could not load app revision with id " +
                    transition.getManagedObjectRevision().getManagedObjectRevisionId();

            throw new CascadedNotRollbackedException(error, e);
        }

        // StringUtils.isNotEmpty is false for both null and "", so either case falls through to
        // the file-based install.
        if (StringUtils.isNotEmpty(revisionObject.getFileUrl())) {
            command = createInstallAppFromUrlCommand(transition.getTransitionId(), revisionObject, isContainerOnlyApp);
        } else {
            final String appIdentifier = revisionObject.getIdentifier();
            // The customer's server URL becomes the base of the download link built in
            // createInstallAppFromFileCommand.
            final String customerFqdn = config.getCustomerizedServerUrl(transition.getCustomer());
            command = createInstallAppFromFileCommand(
                    customerFqdn, transition.getTransitionId(), device.getDeviceId(), appIdentifier, isContainerOnlyApp);
        }

        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
        LOGGER.info("created install app command for " + device);
        return command;
    }

    @TransitionPreProcessMethod(type = TransitionType.uninstall_app, supportedOsPlatforms = {OsPlatform.android})
    public Command preProcessUninstallAppTransition(final Transition transition, final Device device) {
        final String appIdentifier = transition.getPropertyValue("appIdentifier");
        // The app identifier is sent under the parameter key "sisFile".
        final Command command = createCommandWithSingleCommandParameter(transition.getTransitionId(), 1012L, "removePackage", "sisFile", appIdentifier);
        // The flag is normalised through BooleanParser and then sent as the string "true" or
        // "false".
        final boolean isContainerApp = BooleanParser.isValueTrue(transition.getPropertyValue("isContainerApp"));
        final Command.CommandParameter commandParam = new Command.CommandParameter("isContainerApp", String.valueOf(isContainerApp));
        // Appends a second parameter after the "sisFile" one, giving the command two parameters.
        command.getCommandParameters().add(commandParam);
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
        LOGGER.info("created uninstall app command for " + device);
        return command;
    }

    @TransitionPreProcessMethod(type = TransitionType.reset_app_protection_password, supportedOsPlatforms = {OsPlatform.android})
    public Command preProcessResetAppProtectionPasswordTransition(final Transition transition, final Device device) {

        // The remaining container and password handlers differ only in command constant and name;
        // none of them carries parameters.
        final Command command = createCommand(transition.getTransitionId(), 1013L, "resetAppProtectionPassword");
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
        LOGGER.info("created reset app protection password command for " + device);
        return command;
    }

    @TransitionPreProcessMethod(type = TransitionType.container_lock, supportedOsPlatforms = {OsPlatform.android})
    public Command preProcessContainerLockTransition(final Transition transition, final Device device) {
        final Command command = createCommand(transition.getTransitionId(), 1014L, "containerLock");
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
        LOGGER.info("created container lock command for " + device);
        return command;
    }

    @TransitionPreProcessMethod(type = TransitionType.container_unlock, supportedOsPlatforms = {OsPlatform.android})
    public Command preProcessContainerUnlockTransition(final Transition transition, final Device device) {
        final Command command = createCommand(transition.getTransitionId(), 1015L, "containerUnlock");
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
        LOGGER.info("created container unlock command for " + device);
        return command;
    }

    @TransitionPreProcessMethod(type = TransitionType.container_reset_password, supportedOsPlatforms = {OsPlatform.android})
    public Command preProcessContainerResetPasswordTransition(final Transition transition, final Device device) {
        final Command command = createCommand(transition.getTransitionId(), 1016L, "containerResetPassword");
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
        LOGGER.info("created container reset password command for " + device);
        return command;
    }

    @TransitionPreProcessMethod(type = TransitionType.container_remove_all_settings, supportedOsPlatforms = {OsPlatform.android})
    public Command preProcessContainerRemoveAllSettingsTransition(final Transition transition, final Device device) {
        final Command command = createCommand(transition.getTransitionId(), 1017L, "containerRemoveAllSettings");
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
        LOGGER.info("created container remove all settings command for " + device);
        return command;
    }

    /**
     * Lock is the parameterless command with constant 1000 and name "LockDevice".
     */
    private Command createLockDeviceCommand (final Long transitionId) {
        return createCommand(transitionId, 1000L, "LockDevice");
    }

    /**
     * Replaces any parameter list on the command with exactly two entries: "title" followed by
     * "text".
     */
    private Command createShowMessageDeviceCommand (final Long transitionId, final String title, final String message) {
        final Command command = createCommand(transitionId, 1008L, "ShowMsgBox");

        final Command.CommandParameter titleParam = new Command.CommandParameter("title", title);
        final Command.CommandParameter messageParam = new Command.CommandParameter("text", message);
        final List<Command.CommandParameter> commandParameterList = new ArrayList<>();
        commandParameterList.add(titleParam);
        commandParameterList.add(messageParam);
        command.setCommandParameters(commandParameterList);

        return command;
    }

    /**
     * Unlock is sent as "androidSetPassword" with the given password and "requiresEntry" set to
     * "1".
     */
    private Command createUnlockDeviceCommand (final Long transitionId, final String passcode) {
        final Command command = createCommand(transitionId, 1001L, "androidSetPassword");
        final Command.CommandParameter passcodeParam = new Command.CommandParameter("password", passcode);
        final Command.CommandParameter requiresEntryParam = new Command.CommandParameter("requiresEntry", "1");
        final List<Command.CommandParameter> commandParameterList = new ArrayList<>();
        commandParameterList.add(passcodeParam);
        commandParameterList.add(requiresEntryParam);
        command.setCommandParameters(commandParameterList);
        return command;
    }

    /**
     * The URL and title come straight from the app revision, "type" is always "install" and the
     * container flag is passed as "true" or "false".
     */
    private Command createInstallAppFromUrlCommand (final Long transitionId, final AppRevision appRevision, final boolean isContainerApp) {
        final Command command = createCommand(transitionId, 1010L, "OpenUrl");

        final Command.CommandParameter urlParam = new Command.CommandParameter("url", appRevision.getFileUrl());
        final Command.CommandParameter titleParam = new Command.CommandParameter("title", appRevision.getName());
        final Command.CommandParameter typeParam = new Command.CommandParameter("type", "install");
        final Command.CommandParameter isContainerAppParam = new Command.CommandParameter("isContainerApp", String.valueOf(isContainerApp));
        final List<Command.CommandParameter> commandParameterList = new ArrayList<>();
        commandParameterList.add(urlParam);
        commandParameterList.add(titleParam);
        commandParameterList.add(typeParam);
        commandParameterList.add(isContainerAppParam);
        command.setCommandParameters(commandParameterList);
        return command;
    }

    /**
     * The payload is attached as raw bytes; this command has no parameter list.
     */
    private Command createInstallProfileCommand (final Long transitionId, final byte[] commandPayload) throws UnsupportedEncodingException {
        final Command command = createCommand(transitionId, 1006L, "applyConfigProfile");
        command.setCommandPayLoad(commandPayload);
        return command;
    }

    /**
     * The download URL is built from the customer server URL, the transition id and the device id,
     * so the link belongs to this transition and device.
     */
    private Command createInstallAppFromFileCommand (final String customerFqdn,
                                                     final Long transitionId,
                                                     final Long deviceId,
                                                     final String identifier,
                                                     final boolean isContainerApp) {
        final Command command = createCommand(transitionId, 1011L, "installPackage");

        final Command.CommandParameter identifierParam = new Command.CommandParameter("appIdentifier", identifier);
        final Command.CommandParameter isContainerAppParam = new Command.CommandParameter("isContainerApp", String.valueOf(isContainerApp));
        // Unlike the URL install, this command carries no app title; the device gets the
        // identifier, the container flag and the link.
        final Command.CommandParameter urlParam = new Command.CommandParameter("url",
                DownloadLinkBuilder.createLinkToDownloadTransitionData(customerFqdn, transitionId, deviceId));

        final List<Command.CommandParameter> commandParameterList = new ArrayList<>();
        commandParameterList.add(identifierParam);
        commandParameterList.add(isContainerAppParam);
        commandParameterList.add(urlParam);
        command.setCommandParameters(commandParameterList);
        return command;
    }

    /**
     * Builds a command whose parameter list holds exactly one key and value pair; callers such as
     * the app uninstall handler may add more afterwards.
     */
    private Command createCommandWithSingleCommandParameter (final Long transitionId, final Long commandConstant, final String commandName, final String parameterKey, final String parameterValue) {

        final Command command = createCommand(transitionId, commandConstant, commandName);

        final Command.CommandParameter commandParam = new Command.CommandParameter(parameterKey, parameterValue);
        final List<Command.CommandParameter> commandParameterList = new ArrayList<>();
        commandParameterList.add(commandParam);
        command.setCommandParameters(commandParameterList);

        return command;
    }

    /**
     * The command UUID is built from the transition id as the high 64 bits and the command
     * constant as the low 64 bits, so the same transition and command type always give the same
     * UUID.
     */
    private Command createCommand(final Long transitionId, final Long commandConstant, final String commandName) {

        // Example: transitionId 5 and constant 1000 give "00000000-0000-0005-0000-0000000003e8"; a
        // null transitionId throws a NullPointerException here when it is unboxed.
        final String commandUUID = new UUID(transitionId, commandConstant).toString();
        Command command = new Command();
        command.setCommand(commandName);
        command.setCommandUuid(commandUUID);
        // The transition id is also stored as the reference id, in decimal form.
        command.setReferenceId(transitionId.toString());
        return command;
    }
}
