/*
 * Turns pending device transitions into CommandJson commands that the client app picks up when it
 * polls, and builds standalone commands that activate or trigger further client apps. Each handler
 * carries a TransitionPreProcessMethod annotation naming the transition type and, for most
 * handlers, the allowed OS platforms. A typical handler builds the command through the inherited
 * createCommand helpers from the transition id, a numeric command code and a command name. It then
 * marks the transition STATE_EXPORTED with result 0 and actor "system", logs the device and
 * returns the command, while a null return means no command is sent. The MANDATORY transaction
 * attribute makes every call join a transaction the caller already holds, so the entity lookups
 * and state changes here run inside it.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status;

import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smc.status.DownloadLinkBuilder;

import com.dalvavio.mobilecontrol.server.clientapi.backend.ProfileTools;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.CommandConstants;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.CommandPreProcessor;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.status.TransitionPreProcessMethod;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.CommandJson;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.ManagementType;
import com.dalvavio.mobilecontrol.server.clientapi.CascadedNotRollbackedException;
import com.dalvavio.mobilecontrol.server.commons.exception.MissingPlaceholderValueException;
import com.dalvavio.mobilecontrol.server.commons.exception.PlaceholderFormatException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupException;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Prepare platform specific command in preparation for polling by client App
 *
 */

@Stateless
@TransactionAttribute( TransactionAttributeType.MANDATORY )
@Interceptors( { DebugMethodCallInterceptor.class } )
public class SmcCommandPreProcessor extends CommandPreProcessor {

    // Shared by every handler here and handed out through the getLogger override at the end of the
    // class.
    private static final Logger LOGGER = Logger.getLogger( SmcCommandPreProcessor.class );

    // Used only by the install-profile path, first to read the raw profile bytes of a revision and
    // then to fill in its device-specific placeholders.
    @Inject
    private ProfileTools profileTools;

    // Container-managed persistence context; because of the MANDATORY attribute its lookups run in
    // the caller's transaction.
    @PersistenceContext
    private EntityManager em;

    // Supplies the per-customer server URL for file-based app installs and the URL, id and title
    // of each vendor app, and is handed on to the base send-message handler.
    @Inject
    private MdmSystemConfiguration config;

    // Android-only lock; the command is built before the transition is marked exported, so an
    // exception while building leaves the state unchanged.
    @TransitionPreProcessMethod( type = TransitionType.lock, supportedOsPlatforms = { OsPlatform.android } )
    public CommandJson preProcessLockTransition( Transition transition, Device device ) {

        CommandJson command = createLockDeviceCommand( transition.getTransitionId() );
        transition.updateTransitionState( TransitionState.STATE_EXPORTED, 0, "system" );

        LOGGER.info( "created lock command for " + device );

        return command;
    }

    @TransitionPreProcessMethod( type = TransitionType.unlock, supportedOsPlatforms = { OsPlatform.android } )
    public CommandJson preProcessUnlockTransition( Transition transition, Device device ) {

        // The passcode is read from the transition's "unlockPasscode" property and passed on as
        // given, without any check here.
        String passcode = transition.getPropertyValue( "unlockPasscode" );
        CommandJson command = createUnlockDeviceCommand( transition.getTransitionId(), passcode );
        transition.updateTransitionState( TransitionState.STATE_EXPORTED, 0, "system" );

        LOGGER.info( "created unlock command for " + device );

        return command;
    }

    // No supportedOsPlatforms is given, so this handler is not limited to one platform. Devices
    // for which DeviceUtils.isWindowsMajorVersionOver10 is true get null straight away, and their
    // transition keeps its current state because updateTransitionState is never reached.
    @TransitionPreProcessMethod( type = TransitionType.locate)
    public CommandJson preProcessLocateTransition(final Transition ts, final Device device) {

        if (DeviceUtils.isWindowsMajorVersionOver10(device)) {
            return null;
        }

        final CommandJson cj = createCommand(ts.getTransitionId(), 1003L, "Locate");
        ts.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");

        LOGGER.info("created locate command for " + device );

        return cj;
    }

    // Overridden only to attach this annotation and its platform list of android, androidiot and
    // ios; the command and any state change come entirely from the base class.
    @Override
    @TransitionPreProcessMethod(type = TransitionType.decommission, supportedOsPlatforms = { OsPlatform.android, OsPlatform.androidiot, OsPlatform.ios })
    public CommandJson preProcessDecommissionTransition(Transition ts, Device device) {
        return super.preProcessDecommissionTransition(ts, device);
    }

    // Android-only wipe, sent as command code 1005 named "HardReset", with the usual export step.
    @TransitionPreProcessMethod(type = TransitionType.wipe, supportedOsPlatforms = { OsPlatform.android })
    public CommandJson preProcessWipeTransition(Transition ts, Device device) {

        final CommandJson cj = createCommand(ts.getTransitionId(), 1005L, "HardReset");
        ts.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");

        LOGGER.info("created wipe command for " + device );

        return cj;
    }

    // Loads the profile revision, personalizes its bytes for this device and transition, and wraps
    // the result in an applyConfigProfile command. Failures are rethrown as
    // CascadedNotRollbackedException; some of them mark the transition completely failed first.
    @TransitionPreProcessMethod(type = TransitionType.install_profile, supportedOsPlatforms = { OsPlatform.android })
    public CommandJson preProcessInstallProfileTransition(final Transition ts, final Device device) throws
            CascadedNotRollbackedException {

        // For such devices the transition is marked completely failed with code -111 and null is
        // returned, so no exception reaches the caller and no command is sent.
        if (DeviceUtils.isAfwEnrolled(device)) {
            ts.updateTransitionState(
                    TransitionState.STATE_COMPLETELY_FAILED,
                    -111,
                    "system");

            LOGGER.error("cancel install profile transition because " + device + " is Android for Work-enrolled but install profile transition was triggered.");

            return null;
        }
        // Only the id of this revision is used: the matching AndroidProfileRevision entity is
        // loaded by that id below.
        final ManagedObjectRevision mor = ts.getManagedObjectRevision();

        AndroidProfileRevision androidProfileRevision = null;
        byte[] profileData = null;
        // Catch order matters. PersistenceException is unchecked, so it must come before the
        // generic Exception clause, as must IOException, or the code will not compile. The last
        // clause also catches unchecked failures from getProfileData, and the message then shows
        // whatever androidProfileRevision held at that point.
        try {
            androidProfileRevision = em.find( AndroidProfileRevision.class, mor.getManagedObjectRevisionId() );

            // If em.find finds nothing, the null revision is passed straight into getProfileData.
            profileData = profileTools.getProfileData( androidProfileRevision );
        } catch ( PersistenceException e ) {
            final String error = "could not load android profile revision with id " + mor.getManagedObjectRevisionId();
            throw new CascadedNotRollbackedException( error, e );
        } catch ( IOException e ) {
            final String error = "could not read profile data from " + androidProfileRevision;
            throw new CascadedNotRollbackedException( error, e );
        } catch ( Exception e ) {
            final String error = "could not parse profile data from " + androidProfileRevision;
            throw new CascadedNotRollbackedException( error, e );
        }

        CommandJson cj;
        try {
            // The bytes are decoded as UTF-8 so that personalizeData can replace placeholders in
            // the StringBuilder in place; the edited text is then encoded back to UTF-8 for the
            // payload.
            final StringBuilder sb = new StringBuilder( new String( profileData, StandardCharsets.UTF_8 ) );

            this.profileTools.personalizeData( sb, device, ts );
            profileData = sb.toString().getBytes( StandardCharsets.UTF_8 );

            cj = createInstallProfileCommand( ts.getTransitionId(), profileData );
        } catch ( UnsupportedEncodingException e ) {
            final String error = "could not create utf-8 string from profile data";
            throw new CascadedNotRollbackedException( error, e );
        } catch ( PlaceholderFormatException e ) {
            final String error = "could not personalize profile, a placeholder is in wrong format";
            throw new CascadedNotRollbackedException( error, e );
        } catch ( MissingPlaceholderValueException e ) {
            // A missing placeholder value marks the transition completely failed with code -42
            // before the exception is raised.
            ts.updateTransitionState(
                    TransitionState.STATE_COMPLETELY_FAILED,
                    -42,
                    "system");
            final String error = "could not personalize profile, a placeholder value is missing";
            throw new CascadedNotRollbackedException( error, e );
        } catch ( LdapLookupException e ) {
            final String error = "could not look up user details for " + device;
            ts.updateTransitionState(
                    TransitionState.STATE_COMPLETELY_FAILED,
                    -34,
                    "system");
            throw new CascadedNotRollbackedException( error, e );
        }

        // Reached only when loading, personalizing and building the command all succeeded.
        ts.updateTransitionState( TransitionState.STATE_EXPORTED, 0, "system" );

        LOGGER.info( "created install profile command for " + device );

        return cj;
    }

    @TransitionPreProcessMethod(type = TransitionType.uninstall_profile, supportedOsPlatforms = { OsPlatform.android })
    public CommandJson preProcessUninstallProfileTransition(final Transition ts, final Device device) {

        // The uuid comes from the transition's "profileUuid" property and becomes the single
        // "uuid" parameter of command code 1007.
        final String profileUuid = ts.getPropertyValue("profileUuid");

        final CommandJson cj = createCommandWithSingleCommandParameter(
                ts.getTransitionId(),
                1007L,
                "removeConfigProfile",
                "uuid",
                profileUuid);
        ts.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");

        LOGGER.info("created uninstall profile command for " + device );

        return cj;
    }

    // Not limited to any platform; delegates to the base class and supplies the system
    // configuration it needs.
    @TransitionPreProcessMethod(type = TransitionType.send_msg)
    public CommandJson preProcessSendMessageTransition(final Transition ts, final Device device) throws
            CascadedNotRollbackedException {

        return super.preProcessSendMessageTransition(ts, device, config);
    }

    // Never returns a command. An iOS device whose management type is not DALVAVIO_CONTAINER_ONLY
    // gets null and an unchanged transition. Every other device allowed by the annotation has its
    // transition set straight to STATE_RESULT_SUCCESSFUL, so no export step happens. For example,
    // an iOS device with that container-only type is reported synchronized at once.
    @TransitionPreProcessMethod(type = TransitionType.sync, supportedOsPlatforms = { OsPlatform.android, OsPlatform.androidiot, OsPlatform.ios})
    public CommandJson preProcessSyncTransition(Transition ts, Device device) {

        if (device.getOs().isIosPlatform()
            && ! ManagementType.DALVAVIO_CONTAINER_ONLY.equals(device.getManagementType())) {
            // for the moment: we do not have a real sync for iOS devices
            return null;
        }

        ts.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
        LOGGER.info("synchronized successfully: " + device);
        return null;
    }

    // True only when BooleanParser.isValueTrue accepts the revision's
    // "AndroidAppContainerOnlyInstall" property.
    private boolean isContainerOnlyApp(AppRevision rev) {
        return BooleanParser.isValueTrue(rev.getPropertyValue("AndroidAppContainerOnlyInstall"));
    }

    // Chooses between two install commands. If the app revision has a file URL, the device is told
    // to open it. Otherwise it gets an installPackage command whose URL points to this server's
    // download link for the transition.
    @TransitionPreProcessMethod( type = TransitionType.install_app, supportedOsPlatforms = { OsPlatform.android } )
    public CommandJson preProcessInstallAppTransition( final Transition ts, final Device device ) throws
            CascadedNotRollbackedException {
        AppRevision rev = null;
        //Container only app
        boolean containerOnly = false;

        try {
            // The entity is loaded by the transition's revision id; the container-only flag is
            // read inside the same try so that a persistence failure in either step is reported as
            // a load failure.
            rev = em.find( AppRevision.class, ts.getManagedObjectRevision().getManagedObjectRevisionId() );

            //Container only app
            containerOnly = isContainerOnlyApp(rev);

        } catch ( PersistenceException e ) {
            final String error = "could not load app revision with id " + ts.getManagedObjectRevision().getManagedObjectRevisionId();
            throw new CascadedNotRollbackedException( error, e );
        }

        CommandJson cj;

        // StringUtils.isNotEmpty treats both null and "" as empty, so a revision whose file URL is
        // "" also takes the download-link branch.
        if ( StringUtils.isNotEmpty( rev.getFileUrl() ) ) {
            cj = createInstallAppFromUrlCommand( ts.getTransitionId(), rev, containerOnly );
        } else {
            final String appIdentifier = rev.getIdentifier();
            // The server URL is resolved for the transition's customer, so the download link is
            // built for that customer's server.
            final String customerFqdn = config.getCustomerizedServerUrl(ts.getCustomer());

            cj = createInstallAppFromFileCommand(
                    customerFqdn,
                    ts.getTransitionId(),
                    device.getDeviceId(),
                    appIdentifier,
                    containerOnly);
        }

        ts.updateTransitionState( TransitionState.STATE_EXPORTED, 0, "system" );

        LOGGER.info( "created install app command for " + device );

        return cj;
    }

    @TransitionPreProcessMethod(type = TransitionType.uninstall_app, supportedOsPlatforms = { OsPlatform.android })
    public CommandJson preProcessUninstallAppTransition(final Transition ts, final Device device) {

        // The app identifier from the "appIdentifier" property becomes the "sisFile" parameter of
        // command code 1012.
        final String appIdentifier = ts.getPropertyValue("appIdentifier");

        final CommandJson cj = createCommandWithSingleCommandParameter(
                ts.getTransitionId(),
                1012L,
                "removePackage",
                "sisFile",
                appIdentifier);

        // String.valueOf turns the parsed flag into "true" or "false". The parameter is added
        // after "sisFile", so the command carries sisFile first and isContainerApp second.
        final boolean isContainerApp = BooleanParser.isValueTrue(ts.getPropertyValue("isContainerApp"));
        final CommandJson.CommandParameter commandParam = new CommandJson.CommandParameter("isContainerApp", String.valueOf(isContainerApp));
        cj.getCommandParameters().add(commandParam);

        ts.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
        LOGGER.info("created uninstall app command for " + device );

        return cj;
    }

    // Android only; command code 1013 with no parameters, followed by the usual export step.
    @TransitionPreProcessMethod(type = TransitionType.reset_app_protection_password , supportedOsPlatforms = { OsPlatform.android })
    public CommandJson preProcessResetAppProtectionPasswordTransition(final Transition ts, final Device device) {

        final CommandJson cj = createCommand(ts.getTransitionId(), 1013L, "resetAppProtectionPassword");
        ts.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");

        LOGGER.info("created reset app protection password command for " + device);

        return cj;
    }

    // Android-only container lock, command code 1014, with no parameters.
    @TransitionPreProcessMethod(type = TransitionType.container_lock , supportedOsPlatforms = { OsPlatform.android })
    public CommandJson preProcessKnoxContainerLockTransition(final Transition ts, final Device device) {

        final CommandJson cj = createCommand(ts.getTransitionId(), 1014L, "containerLock");
        ts.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");

        LOGGER.info("created container lock command for " + device);

        return cj;
    }

    // Android-only container unlock, command code 1015, with no parameters.
    @TransitionPreProcessMethod(type = TransitionType.container_unlock , supportedOsPlatforms = { OsPlatform.android })
    public CommandJson preProcessKnoxContainerUnlockTransition(final Transition ts, final Device device) {

        final CommandJson cj = createCommand(ts.getTransitionId(), 1015L, "containerUnlock");
        ts.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");

        LOGGER.info("created container unlock command for " + device);

        return cj;
    }

    // Android-only container password reset, command code 1016, with no parameters.
    @TransitionPreProcessMethod(type = TransitionType.container_reset_password , supportedOsPlatforms = { OsPlatform.android })
    public CommandJson preProcessKnoxContainerResetPasswordTransition(final Transition ts, final Device device) {

        final CommandJson cj = createCommand(ts.getTransitionId(), 1016L, "containerResetPassword");
        ts.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");

        LOGGER.info("created container reset password command for " + device);

        return cj;
    }

    // Android-only removal of all container settings, command code 1017, with no parameters.
    @TransitionPreProcessMethod(type = TransitionType.container_remove_all_settings , supportedOsPlatforms = { OsPlatform.android })
    public CommandJson preProcessKnoxContainerRemoveAllSettingsTransition(final Transition ts, final Device device) {

        final CommandJson cj = createCommand(ts.getTransitionId(), 1017L, "containerRemoveAllSettings");
        ts.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");

        LOGGER.info("created container remove all settings command for " + device);

        return cj;
    }


    // create vendor specific commands

    public List<CommandJson> preProcessActivateDalvavioAppCommands(final Device device) {

        // Not tied to a transition: the constant reference ids from CommandConstants take the
        // place of the transition id. Each of the SMSec, SSW and SSE commands is created at most
        // once, for the first assigned object that meets its condition, and the three flags stop
        // repeats. List order follows the order of the assigned objects. For example, if the first
        // object only holds configuration relevant to SSE and the second holds an SMSec payload,
        // the result is [SSE, SMSec].
        final List<CommandJson> commands = new ArrayList<>();
        CommandJson command = null;

        boolean smsecCmdGenerated = false;
        boolean sswCmdGenerated = false;
        boolean sseCmdGenerated = false;

        // goes through all MORS that were assigned to the device
        for (final AssignedObject assignedObject : device.getAssignedObjects()) {

            // Objects whose getAssigned() is null are skipped before any ManagedObjectUtils check
            // looks at them.
            if (!smsecCmdGenerated && DeviceUtils.isSmSecActivationNeeded(device)
                && assignedObject.getAssigned() != null
                && ManagedObjectUtils.containsSmsecSpecificPayload(assignedObject.getAssigned())) {

                // The fifth argument repeats the containsSmsecSpecificPayload check that the
                // condition above has just passed on the same object.
                command = createActivateDalvavioAppCommand(CommandConstants.COMMAND_REFERENCE_ID_SMSEC,
                        config.getAndroidSmsecUrl(),
                        config.getAndroidSmsecId(),
                        config.getAndroidSmsecTitle(),
                        ManagedObjectUtils.containsSmsecSpecificPayload(assignedObject.getAssigned()),
                            "activate");

                commands.add(command);

                LOGGER.info("created activate SMSec command for " + device );

                smsecCmdGenerated = true;
            }

            // The condition checks for container configuration relevant to SSW, while the flag
            // passed below uses the separate containsSswSpecificPayload check, so that flag can be
            // false here.
            if (!sswCmdGenerated && DeviceUtils.isSswActivationNeeded(device)
                    && assignedObject.getAssigned() != null
                    && ManagedObjectUtils.containsDalvavioContainerConfigRelevantToSsw(assignedObject.getAssigned())) {

                // The device's OS decides whether the Android or the iOS SSW URL, id and title are
                // used.
                if (device.getOs().isAndroidPlatform()) {
                    command = createActivateDalvavioAppCommand(CommandConstants.COMMAND_REFERENCE_ID_SSW,
                            config.getAndroidSswUrl(),
                            config.getAndroidSswId(),
                            config.getAndroidSswTitle(),
                            ManagedObjectUtils.containsSswSpecificPayload(assignedObject.getAssigned()),
                            "activate");
                } else if (device.getOs().isIosPlatform()) {
                    command = createActivateDalvavioAppCommand(CommandConstants.COMMAND_REFERENCE_ID_SSW,
                            config.getIosSswUrl(),
                            config.getIosSswId(),
                            config.getIosSswTitle(),
                            ManagedObjectUtils.containsSswSpecificPayload(assignedObject.getAssigned()),
                            "activate");
                }

                commands.add(command);

                LOGGER.info("created activate SSW command for " + device);

                sswCmdGenerated = true;
            }

            // Same pattern as SSW: the condition uses the SSE-relevant configuration check, and
            // the flag below uses containsSseSpecificPayload.
            if (!sseCmdGenerated && DeviceUtils.isSseActivationNeeded(device)
                    && assignedObject.getAssigned() != null
                    && ManagedObjectUtils.containsDalvavioContainerConfigRelevantToSse(assignedObject.getAssigned())) {

                // The device's OS decides whether the Android or the iOS SSE URL, id and title are
                // used.
                if (device.getOs().isAndroidPlatform()) {
                    command = createActivateDalvavioAppCommand(CommandConstants.COMMAND_REFERENCE_ID_SSE,
                            config.getAndroidSseUrl(),
                            config.getAndroidSseId(),
                            config.getAndroidSseTitle(),
                            ManagedObjectUtils.containsSseSpecificPayload(assignedObject.getAssigned()),
                            "activate");
                } else if (device.getOs().isIosPlatform()) {
                    command = createActivateDalvavioAppCommand(CommandConstants.COMMAND_REFERENCE_ID_SSE,
                            config.getIosSseUrl(),
                            config.getIosSseId(),
                            config.getIosSseTitle(),
                            ManagedObjectUtils.containsSseSpecificPayload(assignedObject.getAssigned()),
                            "activate");
                }

                commands.add(command);

                LOGGER.info("created activate SSE command for " + device);

                sseCmdGenerated = true;
            }
        }

        // The list is empty when no assigned object meets any condition or the device has no
        // assigned objects.
        return commands;
    }

    // Returns zero, one or two trigger commands from two independent checks: SSE is checked first,
    // then SSW. Each command carries the Android app id from the configuration as its
    // appIdentifier.
    public List<CommandJson> preProcessTriggerDalvavioAppCommands(final Device device) {

        final List<CommandJson> commands = new ArrayList<>();

        if (DeviceUtils.isSseTriggerNeeded(device)) {
            final CommandJson command = createTriggerDalvavioAppCommand(
                    CommandConstants.COMMAND_REFERENCE_ID_SSE,
                    config.getAndroidSseId());

            commands.add(command);

            LOGGER.info("created trigger SSE command for " + device );
        }

        if (DeviceUtils.isSswTriggerNeeded(device)) {
            final CommandJson command = createTriggerDalvavioAppCommand(
                    CommandConstants.COMMAND_REFERENCE_ID_SSW,
                    config.getAndroidSswId());

            commands.add(command);

            LOGGER.info("created trigger SSW command for " + device );
        }

        return commands;
    }

    // Lock command, code 1000, with no parameters.
    private CommandJson createLockDeviceCommand( final Long transitionId ) {
        return createCommand( transitionId, 1000L, "LockDevice" );
    }

    // Command code 1026; the identifier given becomes the command's id. The parameter list is
    // replaced by a new one holding only "appIdentifier".
    private CommandJson createTriggerDalvavioAppCommand( final Long identifier, final String appIdentifier) {
        CommandJson command = createCommand( identifier, 1026L, "triggerDalvavioApp" );

        List<CommandJson.CommandParameter> commandParameterList = new ArrayList<>();

        final CommandJson.CommandParameter appIdentifierParam = new CommandJson.CommandParameter("appIdentifier", appIdentifier);
        commandParameterList.add(appIdentifierParam);

        command.setCommandParameters(commandParameterList);

        return command;
    }

    // Command code 1001 named "androidSetPassword", carrying "password" and then "requiresEntry"
    // set to "1". A new list replaces whatever parameters createCommand set.
    private CommandJson createUnlockDeviceCommand( final Long transitionId, final String passcode ) {
        CommandJson command
                        = createCommand( transitionId, 1001L, "androidSetPassword" );

        final CommandJson.CommandParameter passcodeParam = new CommandJson.CommandParameter( "password", passcode );
        final CommandJson.CommandParameter requiresEntryParam = new CommandJson.CommandParameter( "requiresEntry", "1" );

        List<CommandJson.CommandParameter> commandParameterList = new ArrayList<>();
        commandParameterList.add( passcodeParam );
        commandParameterList.add( requiresEntryParam );

        command.setCommandParameters( commandParameterList );

        return command;
    }

    // Command code 1010 named "OpenUrl", with parameters in the order url, title, type "install"
    // and isContainerApp, all taken from the app revision and the flag given.
    private CommandJson createInstallAppFromUrlCommand( final Long transitionId, final AppRevision appRevision, boolean isContainerApp ) {
        CommandJson command
                        = createCommand( transitionId, 1010L, "OpenUrl" );

        final CommandJson.CommandParameter urlParam = new CommandJson.CommandParameter( "url", appRevision.getFileUrl() );
        final CommandJson.CommandParameter titleParam = new CommandJson.CommandParameter( "title", appRevision.getName() );
        final CommandJson.CommandParameter typeParam = new CommandJson.CommandParameter( "type", "install" );
        final CommandJson.CommandParameter isContainerAppParam = new CommandJson.CommandParameter( "isContainerApp", String.valueOf(isContainerApp));

        List<CommandJson.CommandParameter> commandParameterList = new ArrayList<>();
        commandParameterList.add( urlParam );
        commandParameterList.add( titleParam );
        commandParameterList.add( typeParam );
        commandParameterList.add(isContainerAppParam);

        command.setCommandParameters( commandParameterList );

        return command;
    }

    // Command code 1006; the personalized profile bytes become the payload and no parameters are
    // set here.
    private CommandJson createInstallProfileCommand( final Long transitionId, final byte[] commandPayload ) throws
            UnsupportedEncodingException {
        CommandJson command = createCommand( transitionId, 1006L, "applyConfigProfile" );
        command.setCommandPayLoad( commandPayload );

        return command;
    }

    // Command code 1011 named "installPackage", with parameters in the order appIdentifier,
    // isContainerApp and url. The URL comes from DownloadLinkBuilder, built from the customer
    // server URL, the transition id and the device id.
    private CommandJson createInstallAppFromFileCommand(
            final String customerFqdn,
            final Long transitionId,
            final Long deviceId,
            final String identifier,
            final boolean isContainerApp) {
        final CommandJson command = createCommand(transitionId, 1011L, "installPackage");

        final CommandJson.CommandParameter identifierParam = new CommandJson.CommandParameter("appIdentifier", identifier);
        final CommandJson.CommandParameter isContainerAppParam = new CommandJson.CommandParameter("isContainerApp", String.valueOf(isContainerApp));
        final CommandJson.CommandParameter urlParam = new CommandJson.CommandParameter("url",
                        DownloadLinkBuilder.createLinkToDownloadTransitionData(customerFqdn, transitionId, deviceId));

        List<CommandJson.CommandParameter> commandParameterList = new ArrayList<>();
        commandParameterList.add( identifierParam );
        commandParameterList.add(isContainerAppParam);
        commandParameterList.add( urlParam );
        command.setCommandParameters( commandParameterList );

        return command;
    }

    // Hands this class's logger to the base class contract.
    @Override
    public Logger getLogger() {
        return LOGGER;
    }
}
