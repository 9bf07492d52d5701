/*
 * Turns a pending device transition into the Command the client receives, with one public handler
 * per transition type, each tagged with TransitionPreProcessMethod naming that type and, for most,
 * the android platform. Each handler builds its command through the private factories, which all
 * end in createCommand, then moves the transition to STATE_EXPORTED and logs; the sync handler
 * instead marks the transition successful and returns no command. The install-profile handler also
 * loads, rewrites and personalizes the profile XML, and the send-message handler decrypts the
 * stored text with a customer-specific key. The handlers share only injected services and run
 * inside the caller's transaction.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v2.status;

import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.clientapi.CascadedNotRollbackedException;
import com.dalvavio.mobilecontrol.server.clientapi.FillPlaceholdersException;
import com.dalvavio.mobilecontrol.server.clientapi.MissingPlaceholderException;
import com.dalvavio.mobilecontrol.server.clientapi.ProfileTools;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.Command;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupException;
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
 * With MANDATORY transactions, every public handler must be called inside an existing transaction;
 * without one the container throws instead of starting one, so the em lookups here belong to the
 * caller's transaction.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.MANDATORY)
@Interceptors(DebugMethodCallInterceptor.class)
public class StatusCommandPreProcessor implements Serializable
{
    private static final long     serialVersionUID = -5708244671062039960L;

    @Inject
    private Logger                logger;

    /**
     * Provides the stored profile bytes and fills placeholders in them for a given device and
     * transition.
     */
    @Inject
    private ProfileTools          profileTools;

    /**
     * Used only to find profile and app revisions by their revision id.
     */
    @PersistenceContext
    private EntityManager         em;

    /**
     * Supplies the servlet URL for profile settings, the customer key and init vector for message
     * decryption, and the server URL for download links.
     */
    @Inject
    private MdmSystemConfiguration config;

    /**
     * Builds a lock command with no parameters; the device argument serves here only for the log
     * line.
     */
    @TransitionPreProcessMethod(type = TransitionType.lock, supportedOsPlatforms = OsPlatform.android)
    public Command preProcessLockTransition(Transition transition, Device device)
    {
        Command command = createLockDeviceCommand(transition.getTransitionId(), device);
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system"); //$NON-NLS-1$
        logger.info("created lock command for " + device); //$NON-NLS-1$

        return command;
    }

    @TransitionPreProcessMethod(type = TransitionType.unlock, supportedOsPlatforms = OsPlatform.android)
    public Command preProcessUnlockTransition(Transition transition, Device device)
    {
        // The passcode comes straight from the transition property and is not checked here, so a
        // missing property yields a password parameter whose value is null.
        String passcode = transition.getPropertyValue("unlockPasscode"); //$NON-NLS-1$
        Command command = createUnlockDeviceCommand(transition.getTransitionId(), passcode);
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system"); //$NON-NLS-1$
        logger.info("created unlock command for " + device); //$NON-NLS-1$

        return command;
    }

    /**
     * Unlike most handlers, its annotation names no platform, and the command carries only a name
     * and identifiers, no parameters.
     */
    @TransitionPreProcessMethod(type = TransitionType.locate)
    public Command preProcessLocateTransition(Transition transition, Device device)
    {
        Command command = createCommand(transition.getTransitionId(), 1003L, "Locate"); //$NON-NLS-1$
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system"); //$NON-NLS-1$
        logger.info("created locate command for " + device); //$NON-NLS-1$

        return command;
    }

    @TransitionPreProcessMethod(type = TransitionType.decommission, supportedOsPlatforms = OsPlatform.android)
    public Command preProcessDecommissionTransition(Transition transition, Device device)
    {
        Command command = createCommand(transition.getTransitionId(), 1004L, "Decommission"); //$NON-NLS-1$
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system"); //$NON-NLS-1$
        logger.info("created decommission command for " + device); //$NON-NLS-1$

        return command;
    }

    @TransitionPreProcessMethod(type = TransitionType.wipe, supportedOsPlatforms = OsPlatform.android)
    public Command preProcessWipeTransition(Transition transition, Device device)
    {
        // Differs from the locate and decommission handlers only in the command constant and the
        // command name HardReset.
        Command command = createCommand(transition.getTransitionId(), 1005L, "HardReset"); //$NON-NLS-1$
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system"); //$NON-NLS-1$
        logger.info("created wipe command for " + device); //$NON-NLS-1$

        return command;
    }
    
    /**
     * Loads the profile revision, injects server-side settings when the profile has a smencPolicy
     * section, then personalizes the XML for this device and wraps it as the command payload. The
     * first try block covers loading and parsing, the second covers personalization; only missing
     * placeholders and LDAP failures also mark the transition as completely failed before the
     * exception is thrown.
     */
    @TransitionPreProcessMethod(type = TransitionType.install_profile, supportedOsPlatforms = OsPlatform.android)
    public Command preProcessInstallProfileTransition(Transition transition, Device device) throws CascadedNotRollbackedException
    {
        Command command = null;
        ManagedObjectRevision revisionObject = transition.getManagedObjectRevision();
        AndroidProfileRevision profileRevision = null;
        byte[] profileData = null;
        
        try
        {
            // The revision is looked up by the id of the transition's managed object revision; a
            // PersistenceException from here lands in the first catch.
            profileRevision = em.find(AndroidProfileRevision.class, revisionObject.getManagedObjectRevisionId());
            profileData = profileTools.getProfileData(profileRevision);
            
            // if the profile contains smenc policies, fill the appropriate profile values with proper values.
            Serializer serializer = new Persister();
            // Parses the raw bytes with the Simple XML Persister; the same serializer instance
            // writes the profile back below, so reading and writing use one mapping.
            SMCProfile smcProfile = serializer.read(SMCProfile.class, new ByteArrayInputStream(profileData));            
            // Global smenc Settings aka smencPolicy
            ProfileSection smencSection = null;
            // Only the first section whose type is smencPolicy receives parameters; later sections
            // of that type are left as they are. A section with a null type throws here and is
            // reported as a parse failure.
            for (ProfileSection section : smcProfile.getProfileSections())
            {
             if (section.getType().equals("smencPolicy")) //$NON-NLS-1$
             {
                 smencSection = section;
                 break;
             }
            }
            
            if (smencSection != null)
            {
                // The servlet URL is derived from the customer's core.ServerFqdn property, reached
                // through the device's group.
                String servletUrl = config.getCoreSmeServletUrl(device.getDeviceGroup().getCustomer().getPropertyValue("core.ServerFqdn"));
                
                // get or create an internal uuid for the device
                String internalDeviceUUID = device.getPropertyValue("Internal Device UUID"); //$NON-NLS-1$
                // The UUID is created once per device and stored as a server property, so later
                // profile installs reuse the same value as smc.auth.token.
                if(internalDeviceUUID == null || internalDeviceUUID.isEmpty()) {
                    internalDeviceUUID = UUID.randomUUID().toString();
                    device.setProperty("Internal Device UUID", internalDeviceUUID, DevicePropertyType.server); //$NON-NLS-1$
                }
                
                // The servlet URL and the device UUID are added alongside the device id as decimal
                // text, the parsed profile's own name and a timestamp.
                smencSection.addParameter("smc.url", servletUrl);
               
               smencSection.addParameter("smc.auth.token", internalDeviceUUID);
               smencSection.addParameter("smc.device.id", String.valueOf(device.getDeviceId()));
               smencSection.addParameter("smc.profile.name", smcProfile.getName());
               // The timestamp is taken at processing time, so each run yields a different profile
               // even for the same revision.
               smencSection.addParameter("smc.profile.timestamp", String.valueOf(System.currentTimeMillis()));
                // serialize to byte
               ByteArrayOutputStream out = new ByteArrayOutputStream();
               // Writing back replaces profileData, so personalization below works on the
               // rewritten XML rather than on the stored bytes.
               serializer.write(smcProfile, out);
               profileData = out.toByteArray();
               
               // flag the transition as carrying SME settings
               transition.setProperty("profileContainsSMESettings", "1");
           }
        }
        catch (PersistenceException pEx)
        {
            String error = "could not load android profile revision with id " //$NON-NLS-1$
                    + revisionObject.getManagedObjectRevisionId();
            logger.error(error, pEx);
            throw new CascadedNotRollbackedException(error, pEx);
        }
        catch (IOException ioEx)
        {
            String error = "could not read profile data from " + profileRevision; //$NON-NLS-1$
            logger.error(error, ioEx);
            throw new CascadedNotRollbackedException(error, ioEx);
        } 
        catch (Exception pEx)
        {
            // Catch order matters: PersistenceException and IOException are handled first, and any
            // other exception, including runtime errors from parsing or from null profile data, is
            // reported as a parse failure.
            String error = "could not parse profile data from " + profileRevision; //$NON-NLS-1$
            logger.error(error, pEx);
            throw new CascadedNotRollbackedException(error, pEx);
        }
            
        try
        {
            // Decodes the profile as UTF-8 for personalizeData, which edits the builder in place,
            // then encodes the result back to UTF-8 bytes before packaging.
            StringBuilder profile = new StringBuilder(new String(profileData, "UTF-8")); //$NON-NLS-1$
            profileTools.personalizeData(profile, device, transition);
            profileData = profile.toString().getBytes("UTF-8"); //$NON-NLS-1$
            
            command = createInstallProfileCommand(transition.getTransitionId(), profileData);
        }
        catch (UnsupportedEncodingException uee)
        {
            String error = "could not create utf-8 string from profile data"; //$NON-NLS-1$
            logger.fatal(error, uee);
            throw new CascadedNotRollbackedException(error, uee);
        }
        catch (FillPlaceholdersException fpe)
        {
            String error = "could not personalize profile, a placeholder is in wrong format"; //$NON-NLS-1$
            logger.error(error, fpe);
            throw new CascadedNotRollbackedException(error, fpe);
        }
        catch (MissingPlaceholderException mpe)
        {
            String error = "could not personalize profile, a placeholder value is missing"; //$NON-NLS-1$
            logger.error(error, mpe);
            // A missing placeholder value also sets STATE_COMPLETELY_FAILED with code -42 before
            // throwing, whereas a wrongly formatted placeholder or an encoding error leaves the
            // state unchanged.
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -42, "system"); //$NON-NLS-1$
            throw new CascadedNotRollbackedException(error, mpe);
        }
        catch (LdapLookupException lle)
        {
            String error = "could not look up user details for " + device; //$NON-NLS-1$
            logger.error(error, lle);
            // An LDAP lookup failure sets STATE_COMPLETELY_FAILED with code -34 before rethrowing.
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -34, "system"); //$NON-NLS-1$
            throw new CascadedNotRollbackedException(error, lle);
        }
        // Reached only when every step above succeeded, so the transition is exported only
        // together with a complete command.
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system"); //$NON-NLS-1$
        logger.info("created install profile command for " + device); //$NON-NLS-1$

        return command;
    }
    
    @TransitionPreProcessMethod(type = TransitionType.uninstall_profile, supportedOsPlatforms = OsPlatform.android)
    public Command preProcessUninstallProfileTransition(Transition transition, Device device)
    {
        // The profile to remove is named by the profileUuid transition property and sent as the
        // uuid parameter.
        String profileUuid = transition.getPropertyValue("profileUuid"); //$NON-NLS-1$
        Command command = createCommandWithSingleCommandParameter(transition.getTransitionId(), 1007L, "removeConfigProfile", "uuid", profileUuid); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system"); //$NON-NLS-1$
        logger.info("created uninstall profile command for " + device); //$NON-NLS-1$
        
        return command;
    }

    @TransitionPreProcessMethod(type = TransitionType.send_msg)
    public Command preProcessSendMessageTransition(Transition transition, Device device) throws CascadedNotRollbackedException
    {
        // The title is a single space rather than empty; only the text parameter carries content.
        String title = " "; //$NON-NLS-1$
        String message = transition.getPropertyValue("sendMessageContent"); //$NON-NLS-1$
        
        // The key is derived per customer through the device's group, and the finally block zeroes
        // it whether decryption succeeds or throws.
        byte[] decryptionKey = config.generateCustomerSpecificKey(device.getDeviceGroup().getCustomer().getCustomerId());
        try
        {
            // The stored property is decoded and decrypted with the customer key and the
            // configured init vector, then the plaintext bytes are Base64-encoded again, so the
            // device receives Base64 of the decrypted message rather than the ciphertext.
            byte[] decodedAndDecryptedMessage = AES.decodeAndDecrypt(message, decryptionKey, config.getAesInitVector());
            message = Base64.encodeBase64String(decodedAndDecryptedMessage);
        }
        catch (DecryptionException e)
        {
            String error = "could not decrypt message from " + transition + " for " + device;  //$NON-NLS-1$//$NON-NLS-2$
            logger.error(error, e);
            throw new CascadedNotRollbackedException(error, e);
        }
        finally
        {
            Arrays.fill(decryptionKey, (byte) 0);
        }
        
        Command command = createShowMessageDeviceCommand(transition.getTransitionId(), title, message, device);
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system"); //$NON-NLS-1$
        logger.info("created send message command for " + device); //$NON-NLS-1$
        
        return command;
    }

    /**
     * No command is built: the transition goes straight to STATE_RESULT_SUCCESSFUL and the handler
     * returns null, so the caller must accept a null command for this type.
     */
    @TransitionPreProcessMethod(type = TransitionType.sync, supportedOsPlatforms = OsPlatform.android)
    public Command preProcessSyncTransition(Transition transition, Device device)
    {
        // send no command to the device, mark the transition as executed

        transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system"); //$NON-NLS-1$
        logger.info("created sync command for " + device); //$NON-NLS-1$

        return null;
    }
    
    /**
     * True when BooleanParser reads the revision's AndroidAppContainerOnlyInstall property as
     * true; the result becomes the isContainerApp parameter of either install command.
     */
    private boolean isContainerOnlyApp(AppRevision rev)
    {
        return BooleanParser.isValueTrue(rev.getPropertyValue("AndroidAppContainerOnlyInstall")); //$NON-NLS-1$
    }

    @TransitionPreProcessMethod(type = TransitionType.install_app, supportedOsPlatforms = OsPlatform.android)
    public Command preProcessInstallAppTransition(Transition transition, Device device) throws CascadedNotRollbackedException
    {
        Command command = null;
        AppRevision revisionObject = null;
        boolean isContainerOnlyApp = false;

        try
        {
            // Loads the app revision by the transition's revision id; only a PersistenceException
            // from this block is converted into CascadedNotRollbackedException.
            revisionObject = em.find(AppRevision.class, transition.getManagedObjectRevision()
                    .getManagedObjectRevisionId());

            // check whether the app may only be installed into the container
            isContainerOnlyApp = isContainerOnlyApp(revisionObject);
        }
        catch (PersistenceException pEx)
        {
            String error = "could not load app revision with id " //$NON-NLS-1$
                    + transition.getManagedObjectRevision().getManagedObjectRevisionId();
            logger.error(error, pEx);
            throw new CascadedNotRollbackedException(error, pEx);
        }

        // A non-empty file URL takes precedence and yields an OpenUrl command for that URL;
        // otherwise the device is sent an installPackage command pointing at this server's
        // transition download link.
        if (revisionObject.getFileUrl() != null && !revisionObject.getFileUrl().isEmpty())
        {
            // there is a direct download url available, offer that url instead of
            // downloading from us.
            command = createInstallAppFromUrlCommand(transition.getTransitionId(), revisionObject, isContainerOnlyApp);
        }
        else
        {
            String appIdentifier = revisionObject.getIdentifier();
            // The customer's server URL becomes the host part of the download link built in
            // createInstallAppFromFileCommand.
            String customerFqdn = config.getCustomerizedServerUrl(transition.getCustomer());
            command = createInstallAppFromFileCommand(customerFqdn, transition.getTransitionId(), device.getDeviceId(),
                    appIdentifier, isContainerOnlyApp);
        }

        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system"); //$NON-NLS-1$
        logger.info("created install app command for " + device); //$NON-NLS-1$

        return command;
    }
    
    @TransitionPreProcessMethod(type = TransitionType.uninstall_app, supportedOsPlatforms = OsPlatform.android)
    public Command preProcessUninstallAppTransition(Transition transition, Device device)
    {
        // the app identifier names the package to remove
        String appIdentifier = transition.getPropertyValue("appIdentifier"); //$NON-NLS-1$
        // The package name travels under the sisFile key; the container flag is appended after it,
        // so the parameter order is sisFile, then isContainerApp.
        Command command = createCommandWithSingleCommandParameter(transition.getTransitionId(), 1012L, "removePackage", "sisFile", appIdentifier); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        
        boolean isContainerApp = BooleanParser.isValueTrue(transition.getPropertyValue("isContainerApp")); //$NON-NLS-1$
        
        // The flag is sent as the text true or false produced by String.valueOf.
        Command.CommandParameter commandParam = new Command.CommandParameter("isContainerApp", String.valueOf(isContainerApp)); //$NON-NLS-1$
        command.getCommandParameters().add(commandParam);
        
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system"); //$NON-NLS-1$
        logger.info("created uninstall app command for " + device); //$NON-NLS-1$
        
        return command;
    }

    @TransitionPreProcessMethod(type = TransitionType.reset_app_protection_password, supportedOsPlatforms = OsPlatform.android)
    public Command preProcessResetAppProtectionPasswordTransition(Transition transition, Device device)
    {
        Command command = createCommand(transition.getTransitionId(), 1013L, "resetAppProtectionPassword"); //$NON-NLS-1$
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system"); //$NON-NLS-1$
        logger.info("created reset app protection password command for " + device); //$NON-NLS-1$
        
        return command;
    }
    
    @TransitionPreProcessMethod(type = TransitionType.container_lock, supportedOsPlatforms = OsPlatform.android)
    public Command preProcessContainerLockTransition(Transition transition, Device device)
    {
        Command command = createCommand(transition.getTransitionId(), 1014L, "containerLock"); //$NON-NLS-1$
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system"); //$NON-NLS-1$
        logger.info("created container lock command for " + device); //$NON-NLS-1$
        
        return command;
    }
    
    @TransitionPreProcessMethod(type = TransitionType.container_unlock, supportedOsPlatforms = OsPlatform.android)
    public Command preProcessContainerUnlockTransition(Transition transition, Device device)
    {
        Command command = createCommand(transition.getTransitionId(), 1015L, "containerUnlock"); //$NON-NLS-1$
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system"); //$NON-NLS-1$
        logger.info("created container unlock command for " + device); //$NON-NLS-1$
        
        return command;
    }
    
    @TransitionPreProcessMethod(type = TransitionType.container_reset_password, supportedOsPlatforms = OsPlatform.android)
    public Command preProcessContainerResetPasswordTransition(Transition transition, Device device)
    {
        Command command = createCommand(transition.getTransitionId(), 1016L, "containerResetPassword"); //$NON-NLS-1$
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system"); //$NON-NLS-1$
        logger.info("created container reset password command for " + device); //$NON-NLS-1$
        
        return command;
    }
    
    @TransitionPreProcessMethod(type = TransitionType.container_remove_all_settings, supportedOsPlatforms = OsPlatform.android)
    public Command preProcessContainerRemoveAllSettingsTransition(Transition transition, Device device)
    {
        Command command = createCommand(transition.getTransitionId(), 1017L, "containerRemoveAllSettings"); //$NON-NLS-1$
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system"); //$NON-NLS-1$
        logger.info("created container remove all settings command for " + device); //$NON-NLS-1$
        
        return command;
    }
    
    /**
     * Only the command name and constant identify a lock; the device argument is not read.
     */
    private Command createLockDeviceCommand(Long transitionId, Device device)
    {
        Command command = createCommand(transitionId, 1000L, "LockDevice"); //$NON-NLS-1$

        return command;
    }
    
    /**
     * Parameters are set in the order title, then text.
     */
    private Command createShowMessageDeviceCommand(Long transitionId, String title, String message, Device device)
    {
        Command command = createCommand(transitionId, 1008L, "ShowMsgBox"); //$NON-NLS-1$
        Command.CommandParameter titleParam = new Command.CommandParameter("title", title); //$NON-NLS-1$
        Command.CommandParameter messageParam = new Command.CommandParameter("text", message); //$NON-NLS-1$
        
        List<Command.CommandParameter> commandParameterList = new ArrayList<Command.CommandParameter>();
        commandParameterList.add(titleParam);
        commandParameterList.add(messageParam);
        command.setCommandParameters(commandParameterList);
        
        return command;
    }
    
    /**
     * The unlock is sent as androidSetPassword with the new password and a fixed requiresEntry
     * value of 1.
     */
    private Command createUnlockDeviceCommand(Long transitionId, String passcode)
    {
        Command command = createCommand(transitionId, 1001L, "androidSetPassword"); //$NON-NLS-1$
        Command.CommandParameter passcodeParam = new Command.CommandParameter("password", passcode); //$NON-NLS-1$
        Command.CommandParameter requiresEntryParam = new Command.CommandParameter("requiresEntry", "1"); //$NON-NLS-1$ //$NON-NLS-2$
        
        List<Command.CommandParameter> commandParameterList = new ArrayList<Command.CommandParameter>();
        commandParameterList.add(passcodeParam);
        commandParameterList.add(requiresEntryParam);
        command.setCommandParameters(commandParameterList);
        
        return command;
    }
    
    /**
     * The parameters, in order, are the revision's file URL, its name as title, type install and
     * the container flag.
     */
    private Command createInstallAppFromUrlCommand(Long transitionId, AppRevision appRevision, boolean isContainerApp)
    {
        Command command = createCommand(transitionId, 1010L, "OpenUrl"); //$NON-NLS-1$
        Command.CommandParameter urlParam = new Command.CommandParameter("url", appRevision.getFileUrl()); //$NON-NLS-1$
        Command.CommandParameter titleParam = new Command.CommandParameter("title", appRevision.getName()); //$NON-NLS-1$
        Command.CommandParameter typeParam = new Command.CommandParameter("type", "install"); //$NON-NLS-1$ //$NON-NLS-2$
        Command.CommandParameter isContainerAppParam = new Command.CommandParameter("isContainerApp", //$NON-NLS-1$
                String.valueOf(isContainerApp));
        
        List<Command.CommandParameter> commandParameterList = new ArrayList<Command.CommandParameter>();
        commandParameterList.add(urlParam);
        commandParameterList.add(titleParam);
        commandParameterList.add(typeParam);
        commandParameterList.add(isContainerAppParam);
        command.setCommandParameters(commandParameterList);
        
        return command;
    }
    
    /**
     * The profile XML bytes go into the command payload rather than into parameters.
     */
    private Command createInstallProfileCommand(Long transitionId, byte[] commandPayload) throws UnsupportedEncodingException
    {
        Command command = createCommand(transitionId, 1006L, "applyConfigProfile"); //$NON-NLS-1$
        command.setCommandPayLoad(commandPayload);
        
        return command;
    }
    
    private Command createInstallAppFromFileCommand(String customerFqdn, Long transitionId, Long deviceId, String identifier, boolean isContainerApp)
    {
        Command command = createCommand(transitionId, 1011L, "installPackage"); //$NON-NLS-1$
        Command.CommandParameter identifierParam = new Command.CommandParameter("appIdentifier", identifier); //$NON-NLS-1$
        Command.CommandParameter isContainerAppParam = new Command.CommandParameter("isContainerApp", String.valueOf(isContainerApp)); //$NON-NLS-1$
        // For transition 5 and device 9 the link has the path /client-api/download/transition/5
        // and the query deviceId=9 on the given host.
        Command.CommandParameter urlParam = new Command.CommandParameter("url", DownloadLinkBuilder.createLinkToDownloadTransitionData(customerFqdn, transitionId, deviceId)); //$NON-NLS-1$
        
        List<Command.CommandParameter> commandParameterList = new ArrayList<Command.CommandParameter>();
        commandParameterList.add(identifierParam);
        commandParameterList.add(isContainerAppParam);
        commandParameterList.add(urlParam);
        command.setCommandParameters(commandParameterList);
        
        return command;
    }
    
    /**
     * Shared by the uninstall handlers; builds a fresh parameter list holding one key-value pair.
     */
    private Command createCommandWithSingleCommandParameter(Long transitionId, Long commandConstant, 
            String commandName, String parameterKey, String parameterValue)
    {
        Command command = createCommand(transitionId, commandConstant, commandName);
        Command.CommandParameter commandParam = new Command.CommandParameter(parameterKey, parameterValue);
        
        List<Command.CommandParameter> commandParameterList = new ArrayList<Command.CommandParameter>();
        commandParameterList.add(commandParam);
        command.setCommandParameters(commandParameterList);
        
        return command;
    }
    
    /**
     * Every command in this class is created here, with the command name, a UUID and the
     * transition id as decimal reference text.
     */
    private Command createCommand(Long transitionId, Long commandConstant, String commandName)
    {
        // The transition id fills the high 64 bits and the command constant the low 64 bits, so
        // the same pair always yields the same UUID; transition 7 with constant 10 gives
        // 00000000-0000-0007-0000-00000000000a. A null transitionId throws NullPointerException on
        // unboxing.
        String commandUUID = new UUID(transitionId, commandConstant).toString();
        Command command = new Command();
        command.setCommand(commandName);
        command.setCommandUuid(commandUUID);
        command.setReferenceId(transitionId.toString());
        return command;
    }
}
