package com.dalvavio.mobilecontrol.server.clientapi.app.v3.status;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.assignedobject.ActiveAssignedObject;
import com.dalvavio.mobilecontrol.server.assignedobject.ActiveAssignedObjectError;
import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.cdi.ServerInformation;
import com.dalvavio.mobilecontrol.server.clientapi.CascadedNotRollbackedException;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.FillPlaceholdersException;
import com.dalvavio.mobilecontrol.server.clientapi.MissingPlaceholderException;
import com.dalvavio.mobilecontrol.server.clientapi.ProfileTools;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.AppBean;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.CommandConstants;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.CommandPreProcessor;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.AppDataJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.CommandJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.PushInformationAndroidJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.PushInformationIosJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.PushInformationWindowsPhoneJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.StatusRequestJson;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.device.SMEState;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupException;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileRevision;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileRevision;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevisionService;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WindowsPhoneProfileRevision;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.transition.TransitionUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.StringUtils;
import org.apache.poi.util.IOUtils;
import org.jboss.logging.Logger;

/*
 * This bean is responsible for creating the response as well as responding to POST requests
 * to the /status endpoint.
 *
 */
public abstract class StatusBean extends AppBean {

    @Inject
    protected ManagedObjectRevisionService managedObjectRevisionService;
    @Inject
    protected MdmSystemConfiguration config;
    @Inject
    protected Logger loggerStatus;
    @Inject
    private ProfileTools profileTools;
    @Inject
    protected ServerInformation serverInformation;

    /**
     * This field is not injected and must be set through its setter before commands are created.
     * Otherwise createCommand and the reflective preprocessor calls have no target.
     */
    protected CommandPreProcessor commandPreProcessor;

    /**
     * This field is not injected and must be set through its setter before a transition can reach
     * a final state in these methods.
     */
    protected TransitionStateHandler transitionStateHandler;


    /**
     * Handle one POST request that is received via the /status endpoint<br>
     *
     * This method must be implemented in the subclass
     *
     * @param customerId
     * @param requestBody
     * @param requestBodyBinary
     * @return responseEntity
     * @throws ClientApiOperationException
     */
    public abstract Response handlePostStatusRequest( Long customerId, String requestBody, byte[] requestBodyBinary )
            throws ClientApiOperationException;

    /**
     * Handle one POST request for the server information<br>
     *
     * This method must be implemented in the subclass
     *
     * @param customerId
     * @param requestBody
     * @param requestBodyBinary
     * @return responseEntity
     * @throws ClientApiOperationException
     */
    public abstract Response handlePostServerInformationRequest( Long customerId, String requestBody, byte[] requestBodyBinary )
            throws ClientApiOperationException;

    /**
     * createFeatureList creates a list of features supported by
     * actual server acc. Customer details
     *
     * @param device
     * @return List
     */
    public abstract List< String> createFeatureList( Device device );

    /**
     * handlePostStatusRequestForAndroid is responsible for handling a status POST request
     * that is received from an android device
     *
     * @param device
     * @param statusRequestJson
     * @param transitionType
     * 		if set, the active transition of this type is completed once the device reports
     * 		that it is fully managed
     * @throws ClientApiOperationException
     */
    public void handlePostStatusRequestForAndroid( Device device,
            StatusRequestJson< ? extends AppDataJson< ? extends PushInformationAndroidJson>> statusRequestJson,
            TransitionType transitionType, String propertyPrefix, boolean activeSyncEnabled )
            throws ClientApiOperationException {

        // The registration ID is only overwritten when the device sends one. A missing value keeps
        // the previously stored ID.
        if( statusRequestJson.getAppData().getPushInformation() != null
                && statusRequestJson.getAppData().getPushInformation().getRegistrationId() != null ) {
            device.setProperty( propertyPrefix + "GCM Registration ID",
                    statusRequestJson.getAppData().getPushInformation().getRegistrationId(),
                    DevicePropertyType.device );
        }

        if( statusRequestJson.getAppData().getPushInformation() != null
                && statusRequestJson.getAppData().getPushInformation().getRegistrationStatus() != null ) {
            device.setProperty( propertyPrefix + "GCM Registration Status",
                    statusRequestJson.getAppData().getPushInformation().getRegistrationStatus(),
                    DevicePropertyType.device );
        }

        // Baidu push information
        if( statusRequestJson.getAppData().getPushInformation() != null ) {

            PushInformationAndroidJson inf = statusRequestJson.getAppData().getPushInformation();

            // The three Baidu values are stored only when all three are present. Otherwise all
            // three are removed, so the device never keeps a partial set. If push information is
            // absent altogether, nothing is stored or removed.
            if(    ( inf.getBaiduChannelId()!= null && inf.getBaiduUserId()!=null && inf.getBaiduRegistrationStatus()!=null ) ) {
                if( inf.getBaiduChannelId() != null ) {
                    device.setProperty( propertyPrefix + "Baidu Push Channel ID",
                            statusRequestJson.getAppData().getPushInformation().getBaiduChannelId(),
                            DevicePropertyType.device );
                }

                if( inf.getBaiduUserId() != null ) {
                    device.setProperty( propertyPrefix + "Baidu User ID",
                            statusRequestJson.getAppData().getPushInformation().getBaiduUserId(),
                            DevicePropertyType.device );
                }

                if( inf.getBaiduRegistrationStatus() != null ) {
                    device.setProperty( propertyPrefix + "Baidu Push Registration Status",
                            statusRequestJson.getAppData().getPushInformation().getBaiduRegistrationStatus(),
                            DevicePropertyType.device );
                }
            } else {
                // This runs when push information is sent but at least one Baidu value is missing.
                // Any value that was sent is dropped together with the others.
                device.removeProperty( propertyPrefix + "Baidu Push Channel ID" );
                device.removeProperty( propertyPrefix + "Baidu User ID" );
                device.removeProperty( propertyPrefix + "Baidu Push Registration Status" );
            }
        }

        if( statusRequestJson.getAppData().getAppInformation() != null ) {
            AppDataJson.AppInformationJson appInfoJson = statusRequestJson.getAppData().getAppInformation();

            // When app information is present, all four flags are overwritten together.
            device.setProperty(
                    propertyPrefix + "usageAccessActive",
                    BooleanParser.parseStringNumber( appInfoJson.isUsageAccessActive() ),
                    DevicePropertyType.device );

            device.setProperty(
                    propertyPrefix + "usageAccessRelevant",
                    BooleanParser.parseStringNumber( appInfoJson.isUsageAccessRelevant() ),
                    DevicePropertyType.device );

            device.setProperty(
                    propertyPrefix + "ignoreBatteryOptimizationActive",
                    BooleanParser.parseStringNumber( appInfoJson.isIgnoreBatteryOptimizationActive() ),
                    DevicePropertyType.device );

            device.setProperty(propertyPrefix + "ignoreBatteryOptimizationRelevant",
                    BooleanParser.parseStringNumber( appInfoJson.isIgnoreBatteryOptimizationRelevant() ),
                    DevicePropertyType.device );
        }

        // remove unmanaged reason if device is fully managed
        if( statusRequestJson.getAppData().isDeviceFullyManaged() ) {
            // When the device is fully managed, any stored reason is removed. When it is not fully
            // managed and sends no reasons, the stored reason is kept unchanged.
            if( device.getPropertyValue( propertyPrefix + "unmanaged_reason" ) != null ) {
                device.removeProperty(
                        propertyPrefix + "unmanaged_reason" );
            }
        } 

        // if device is not full managed, but reasons are provided, set corresponding property on device
        else if( !statusRequestJson.getAppData().isDeviceFullyManaged() &&
                statusRequestJson.getAppData().getUnmanagedReasons() != null ) {

            // The reasons are joined with commas, e.g. ["a", "b"] becomes "a,b". An empty list
            // stores an empty string rather than removing the property.
            StringBuilder sb = new StringBuilder();
            for( String reason : statusRequestJson.getAppData().getUnmanagedReasons() ) {
                sb.append( reason );
                sb.append( "," );
            }
            // This drops the trailing comma. The length check keeps deleteCharAt from failing on
            // an empty list.
            if( sb.length() > 0 ) {
                sb.deleteCharAt( sb.length() - 1 );
            }
            device.setProperty(
                    propertyPrefix + "unmanaged_reason",
                    sb.toString(),
                    DevicePropertyType.device );
        }

        Transition transition;
        // complete the active transition once the device reports that it is fully managed
        if( transitionType != null ) {
            transition = super.findActiveTransition( device, transitionType );

            if( transition != null && statusRequestJson.getAppData().isDeviceFullyManaged() ) {
                // The state is updated before handleTransitionState is called, so the handler sees
                // the new state. This happens only while the device reports that it is fully
                // managed.
                transition.updateTransitionState( TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system" );

                // clear the ActiveSync ID if it was reset on the device
                if( activeSyncEnabled && DeviceUtils.isActiveSyncIdReset( device ) ) {
                    // The ID is blanked as a custom property, and only when ActiveSync is enabled
                    // for this call.
                    device.setProperty( "ActiveSync ID", "", DevicePropertyType.custom );
                }
                transitionStateHandler.handleTransitionState( transition );
            }
        }
    }

    /**
     * handlePostStatusRequestForIos is responsible for handling a status POST request
     * that is received from an iOS device
     *
     * @param device
     * @param statusRequestJson
     * @throws ClientApiOperationException
     */
    public void handlePostStatusRequestForIos( Device device,
            StatusRequestJson< ? extends AppDataJson< ? extends PushInformationIosJson>> statusRequestJson,
            String propertyPrefix )
            throws ClientApiOperationException {
        // The token is only overwritten when one is sent and is never removed here.
        if( statusRequestJson.getAppData().getPushInformation() != null
                && statusRequestJson.getAppData().getPushInformation().getDeviceToken() != null ) {
            device.setProperty( propertyPrefix + "APNS Device Token",
                    statusRequestJson.getAppData().getPushInformation().getDeviceToken(),
                    DevicePropertyType.device );
        }
    }

    /**
     * handlePostStatusRequestForWindowsPhone is responsible for handling a status POST request
     * that is received from a Windows Phone device
     *
     * @param device
     * @param statusRequestJson
     * @throws ClientApiOperationException
     */
    public void handlePostStatusRequestForWindowsPhone( Device device,
            StatusRequestJson< ? extends AppDataJson< ? extends PushInformationWindowsPhoneJson>> statusRequestJson,
            String propertyPrefix )
            throws ClientApiOperationException {
        // The URI is only overwritten when a host is sent and is never removed here.
        if( statusRequestJson.getAppData().getPushInformation() != null
                && statusRequestJson.getAppData().getPushInformation().getHost() != null ) {
            device.setProperty( propertyPrefix + "MPNS Device URI",
                    statusRequestJson.getAppData().getPushInformation().getHost(),
                    DevicePropertyType.device );
        }
    }

    /**
     * getAssignedObjectKey() describes the assigned object key which needs be replaced in the implementation
     * according to the aims of the app version
     *
     */ 
    public abstract String getAssignedObjectKey();

    /**
     * checkIfAssignmentShouldBeRemoved needs to be implemented to describe the conditions where a release
     * should be removed, i.e. is removed even when the assigned object is still correctly assigned
     * to the device.
     *
     * @param assignedObject
     * @return assignmentShouldBeRemoved
     */
    public abstract boolean checkIfAssignmentShouldBeRemoved( AssignedObject assignedObject );

    /**
     * checkIfManagedObjectIsRelevantForApp needs to be implemented to describe the conditions where a
     * managed object is relevant for the app.
     *
     * @param managedObject
     * @return objectIsRelevantForApp
     */
    public abstract boolean checkIfManagedObjectIsRelevantForApp( ManagedObject managedObject );

    /**
     * Find out which assigned config profiles on this device need to be refreshed.
     * Check that all managed objects that are assigned are correctly applied, deliver an apply command in case that this
     * is not the case. Deliver a remove command in the case the assignment should be removed or is assigned to the holding group
     * of the customer.
     *
     * @param device
     * @return list of commands that need to be sent to the device in order to align the assignments
     */
    public List< CommandJson> syncConfigProfiles( Device device ) {

        CommandJson command = null;
        List< CommandJson> commandList = new ArrayList<CommandJson>();

        // check assignments and compare them to active assignments that were already applied
        for( AssignedObject assignment : device.getAssignedObjects() ) {


            // in the case of assignments to the holding group and active assignments exist
            if( assignment.getAssigned() == null && assignment.getActiveAssignedObjects().get( getAssignedObjectKey() ) != null
                    ) {
                // A failure here is only logged by generateRemoveAppConfigAndHandleError. The
                // error state below is still reset to NO_ERROR, even when no remove command was
                // added.
                generateRemoveAppConfigAndHandleError( device, commandList, assignment );
                ActiveAssignedObject oldAo = assignment.getActiveAssignedObjects().get( getAssignedObjectKey() );
                if (oldAo != null) {
                    oldAo.setError( ActiveAssignedObjectError.NO_ERROR );
                }
            } 
            // in the case of assignments to the holding group without active assignments, there is nothing to do
            else if( assignment.getAssigned() == null ) {
                continue;
            }
            // generate one remove command if checkIfAssignmentShouldBeRemoved returns true
            // and reset the error state
            else if( checkIfAssignmentShouldBeRemoved( assignment ) ) {
                // This removes the configuration even though the object is still assigned. The
                // active entry may be null if nothing was ever applied, hence the null check.
                generateRemoveAppConfigAndHandleError( device, commandList, assignment );
                ActiveAssignedObject oldAo = assignment.getActiveAssignedObjects().get( getAssignedObjectKey() );
                if (oldAo != null) {
                    oldAo.setError( ActiveAssignedObjectError.NO_ERROR );
                }
            } 
            // for the case that the checksum of the currently assigned checksum and the currently applied checksum
            // don't match, deliver one update command
            else if( checkIfManagedObjectIsRelevantForApp( assignment.getAssigned() ) ) {

                ActiveAssignedObject activeAssignedObject = assignment
                        .getActiveAssignedObjects().get( getAssignedObjectKey() );

                // if there is no active revision, or it differs from the current assignment,
                // send over a command to set the new managed object
                if( activeAssignedObject == null || activeAssignedObject.getActive() == null ||
                        !activeAssignedObject.getActive().getChecksum().equals( assignment.getAssigned().getChecksum() ) ) {

                    // The last revision of the managed object is sent, not the assigned object
                    // itself. Only the checksum of the assigned object decides whether an apply is
                    // needed.
                    ManagedObjectRevision toApply =
                            managedObjectRevisionService.getLastRevision( assignment.getAssigned().getManagedObjectId() );

                    try {
                        loggerStatus.debug( "Generating apply command for " + toApply );
                        command = generateApplyConfigCommandJson( toApply, device );

                        // The main key is cleared before the revision is recorded under the " -
                        // currently applying" key. Until the main key again holds a revision whose
                        // checksum matches, every sync sees no active revision and sends the apply
                        // command again.
                        assignment.setActiveRevision( getAssignedObjectKey(), null,
                                ActiveAssignedObjectError.NO_ERROR );

                        // The revision being sent is kept under a separate key, so the main key
                        // never claims a revision the device has not confirmed.
                        assignment.setActiveRevision( getAssignedObjectKey() + " - currently applying", toApply,
                                ActiveAssignedObjectError.NO_ERROR );
                        commandList.add( command );
                    } catch( Exception e ) {
                        // On failure, no command is added and the active revision is left as it
                        // was. Only an error code is recorded.
                        ActiveAssignedObject oldAo = assignment.getActiveAssignedObjects().get( getAssignedObjectKey() );
                        // If there is no active entry yet, one is created with a null revision so
                        // that the error has somewhere to be stored.
                        if (oldAo == null) {
                            assignment.setActiveRevision( getAssignedObjectKey(), null );
                            oldAo = assignment.getActiveAssignedObjects().get( getAssignedObjectKey() );
                        }

                        // These exception types reach this point because personalizeProfile logs
                        // and rethrows them. Anything else, such as an IllegalArgumentException
                        // for an unknown revision type, is recorded as UNKNOWN.
                        if(e instanceof FillPlaceholdersException) {
                            oldAo.setError( ActiveAssignedObjectError.FILL_PLACEHOLDERS );
                        }
                        else if(e instanceof MissingPlaceholderException) {
                            oldAo.setError( ActiveAssignedObjectError.MISSING_PLACEHOLDER );
                        }
                        else if(e instanceof LdapLookupException) {
                            oldAo.setError( ActiveAssignedObjectError.LDAP_LOOKUP );
                        }
                        else {
                            oldAo.setError( ActiveAssignedObjectError.UNKNOWN );
                        }

                        loggerStatus.error( "could not generate command to apply managed object revision " + toApply,
                                e );
                    }
                }
            }

        }

        return commandList;
    }

    /**
     * Generate a remove command and add it to the command list;
     * errors are logged
     *
     */
    public void generateRemoveAppConfigAndHandleError( Device device, List< CommandJson> commandList,
            AssignedObject assignedObject ) {
        try {

            // A failure is only logged and leaves commandList unchanged, so callers cannot tell
            // from the return that a remove command is missing.
            CommandJson command = generateRemoveAppConfigCommandJson( assignedObject, device );
            commandList.add( command );

        } catch( Exception e ) {
            loggerStatus.error( "could not generate command to remove managed object revision for " + assignedObject,
                    e );
        }
    }

    /**
     * Load profile data for managed object revision. Each profile revision references
     * an mdm file which holds the payload.
     *
     * @param toApply
     * @return byte array
     * @throws IOException
     */
    public byte[] loadConfigProfile( ManagedObjectRevision toApply ) throws IOException {

        loggerStatus.debug( "Loading config profile out of " + toApply );

        byte[] returner = null;

        // The profile type is chosen by the runtime class. Any other revision type is rejected
        // with IllegalArgumentException, not IOException.
        if( toApply instanceof AndroidProfileRevision ) {
            loggerStatus.debug( "Type is AndroidProfileRevision" );
            // The customer of the revision selects the decryption key, so a revision must have a
            // customer.
            returner = loadConfigProfile( ( ( AndroidProfileRevision ) toApply ).getMdmFile(),
                    toApply.getCustomer().getCustomerId() );
        }
        else if( toApply instanceof IosProfileRevision ) {
            loggerStatus.debug( "Type is IosProfileRevision" );
            returner = loadConfigProfile( ( ( IosProfileRevision ) toApply ).getMdmFile(),
                    toApply.getCustomer().getCustomerId() );
        }else if( toApply instanceof WindowsPhoneProfileRevision ) {
            loggerStatus.debug( "Type is WindowsPhoneProfileRevision" );
            returner = loadConfigProfile( ( ( WindowsPhoneProfileRevision ) toApply ).getMdmFile(),
                    toApply.getCustomer().getCustomerId() );
        }
        else {
            throw new IllegalArgumentException( "not a valid managed object type, " + toApply );
        }

        return returner;
    }

    /**
     * loadConfigProfile does the actual decryption of the profile data that is stored in the given mdm file,
     * using a customer specific key.
     * 
     * @param mdmFile
     * @param customerId 
     * @return byte array
     * @throws IOException
     */
    public byte[] loadConfigProfile( MdmFile mdmFile, Long customerId ) throws IOException {

        loggerStatus.debug( "Loading config out of mdmfile " + mdmFile + " (customerId: " + customerId + ")" );

        MdmFileInputStream in = null;
        // The key starts as an empty array rather than null. The wipe in the finally block then
        // always has an array to fill, even when key generation throws.
        byte[] decryptionKey = new byte[ 0];
        try {
            decryptionKey = config.generateCustomerSpecificKey( customerId );
            in = new MdmFileInputStream( mdmFile,
                    decryptionKey,
                    config.getAesInitVector() );

            return IOUtils.toByteArray( in );

        } finally {
            // wipe the key from memory
            Arrays.fill( decryptionKey, ( byte ) 0 );
            IOUtils.closeQuietly( in );
        }
    }

    /**
     * Customize the payload that was loaded for the transmission to the app.
     * This method needs to be implemented to make sure that 
     * the correct payload is delivered.
     *
     * @param managedObjectRevision
     * @return payload
     * @throws Exception
     */
    public abstract byte[] customizePayloadForApp( ManagedObjectRevision managedObjectRevision ) throws Exception;

    /**
     * Generate an apply command for the given managed object revision for the given device.
     *
     * @param toApply
     * @param device
     * @return commandJson
     * @throws Exception
     */
    public CommandJson generateApplyConfigCommandJson( ManagedObjectRevision toApply, Device device ) throws Exception {

        // The command is tied to the revision ID, while the remove command is tied to the assigned
        // object ID. Both use the command name "applyAppConfig" and differ only in the numeric
        // argument and the payload.
        CommandJson command = commandPreProcessor.createCommand( toApply.getManagedObjectRevisionId(), CommandConstants.COMMAND_APPLY_APP_CONFIG, 
                "applyAppConfig" );

        loggerStatus.debug( "Loading payload..." );
        // The payload is customized before personalization, so placeholders present in the
        // customized payload are also replaced.
        byte[] profileData = customizePayloadForApp( toApply );

        // in case that placeholders are included in the payload (depending on platform), replace
        // these placeholders with personal data
        profileData = personalizeProfile( profileData, device, toApply );

        command.setCommandPayLoad( profileData );

        loggerStatus.debug( "Generated apply command for " + command );

        return command;
    }

    /**
     * Generate a remove command for the given assigned object for the given device.
     * The remove command delivers an empty JSON object as payload.
     *
     * @param assignedObject
     * @param device
     * @return commandJson
     * @throws Exception
     */
    public CommandJson generateRemoveAppConfigCommandJson( AssignedObject assignedObject, Device device ) throws Exception {

        CommandJson command = commandPreProcessor.createCommand( assignedObject.getAssignedObjectId(), CommandConstants.COMMAND_REMOVE_APP_CONFIG,
                "applyAppConfig" );

        // The remove payload is the two UTF-8 bytes of "{}".
        command.setCommandPayLoad(  StringUtils.getBytesUtf8("{}") );
 
        loggerStatus.debug( "Generated apply command for " + command );

        return command;
    }

    /**
     * Parse the profile for placeholders ("${ }") and replace them with personal data
     * from the device.
     *
     * @param profileData as byte array
     * @param device
     * @param toApply
     * @return byte array
     * @throws Exception
     */
    public byte[] personalizeProfile( byte[] profileData, Device device, ManagedObjectRevision toApply ) throws Exception {

        byte[] personalizedProfile = profileData;

        try {

            // The payload is decoded and re-encoded as UTF-8 even when it contains no
            // placeholders. Byte sequences that are not valid UTF-8 are replaced during decoding
            // and do not come back unchanged.
            StringBuilder profileStringBuilder = new StringBuilder( new String( profileData, "UTF-8" ) );
            profileTools.personalizeData( profileStringBuilder, device, toApply );

            personalizedProfile = profileStringBuilder.toString().getBytes( "UTF-8" );

        } catch( UnsupportedEncodingException uee ) {
            String error = "could not create utf-8 string from profile data";
            this.getLogger().fatal( error, uee );
            throw uee;

        } catch( FillPlaceholdersException fpe ) {
            String error = "could not personalize profile, a placeholder is in wrong format";
            this.getLogger().error( error, fpe );
            throw fpe;
        } catch( MissingPlaceholderException mpe ) {
            String error = "could not personalize profile, a placeholder value is missing";
            this.getLogger().error( error, mpe );
            throw mpe;
        } catch( LdapLookupException lle ) {
            String error = "could not look up user details for " + device;
            this.getLogger().error( error, lle );
            throw lle;
        }

        return personalizedProfile;
    }

    /**
     * Create the command list of commands that will be delivered to the client.
     *
     * This happens by going through all possible generators of commands, create a command with them
     * if necessary and add all existing commands depending on the current state of the device.
     *
     * @param device
     * @param propertyPrefix
     * @return list of commandJson
     * @throws ClientApiOperationException
     */
    public List< CommandJson> createCommandList( Device device, String propertyPrefix ) throws ClientApiOperationException {

        List< CommandJson> commandList = new ArrayList< CommandJson>();

        // if the gcm re-registration property is set, generate command to unregister from gcm on client side
        if( device.getOs().isAndroidPlatform()
                && BooleanParser.isValueTrue( device.getPropertyValue( propertyPrefix + "GCM Re-registration needed" ) ) ) {

            commandList = new ArrayList< CommandJson>();

            // A fixed UUID is built from the numbers 0 and 1018, giving
            // "00000000-0000-0000-0000-0000000003fa" on every call. Repeated unregister commands
            // therefore share one UUID.
            String commandUUID = new UUID( 0L, CommandConstants.COMMAND_GCM_UNREGISTER ).toString();

            CommandJson command = new CommandJson();
            command.setCommand( "gcmUnregister" );
            command.setCommandUuid( commandUUID );
            command.setReferenceId( "ignore-results" );

            commandList.add( command ); // add to the list

            // The flag is cleared as soon as the command has been queued. The command is produced
            // once per time the flag is set, whether or not the device acts on it.
            device.removeProperty( propertyPrefix + "GCM Re-registration needed" );
        }

        // iterate over map transitionsPreProcessors, check each entrys transition type if it is found inside the device otherwise skip
        // then call the method found for it
        if( transitonsPreProcessors != null &&
                transitonsPreProcessors.entrySet() != null &&
                !transitonsPreProcessors.isEmpty() ) {
            for( Map.Entry< TransitionType, Method> entry : transitonsPreProcessors.entrySet() ) {

                TransitionType transitionType = entry.getKey(); // get transitionType to process
                Method preProcessTransitionMethod = entry.getValue(); // get method to call

                // A preprocessor method only runs for the OS platforms it is accessible for. Only
                // transitions whose command has not yet been sent to the device are considered.
                if( isMethodAccessibleForOsPlatform( preProcessTransitionMethod, device.getOs().getPlatform() ) ) {

                    Transition transition = findActiveCommandNotSentToTheDeviceTransition( device, transitionType );

                    if( transition != null ) {

                        try {
                            // The method is invoked reflectively on commandPreProcessor with
                            // (transition, device). Exceptions thrown inside it arrive wrapped by
                            // reflection and are handled by the catch below.
                            Object resultObj = preProcessTransitionMethod.invoke( commandPreProcessor, transition, device );

                            // can be of type CommandJson or List< CommandJson>

                            if( resultObj != null ) {

                                if( resultObj instanceof CommandJson ) {// is command json
                                    commandList.add( CommandJson.class.cast( resultObj ) );
                                } else if( resultObj instanceof List ) {
                                    // Elements that are not CommandJson are skipped without a
                                    // message. An empty list adds nothing.
                                    List< ?> list = List.class.cast( resultObj );
                                    if( !list.isEmpty() ) {
                                        for( Object obj : list ) {
                                            if( obj instanceof CommandJson ) {
                                                commandList.add( CommandJson.class.cast( obj ) );
                                            }
                                        }
                                    }
                                } else {
                                    loggerStatus.error( "could not create command for " + device + ", preProcess method returned unexpected type" );
                                    // This throw is caught by the catch below. An unexpected
                                    // return type therefore ends in the same transition state
                                    // update as any other failure and does not leave the method.
                                    throw new CascadedNotRollbackedException( "could not create command for "
                                            + device + " with " + transition + " and transitiontype \"" + transitionType + "\", preProcess method returned unexpected type" );
                                }
                            }

                        } catch( Exception e ) {
                            loggerStatus.error( "could not create command for " + device + " with transitiontype " + transitionType, e );
                            // The status is compared as an object, so the update is skipped when
                            // the status already equals -3. Other transitions continue to be
                            // processed.
                            if( !transition.getStatus().equals( TransitionState.STATE_COMPLETELY_FAILED ) ) {
                                transition.updateTransitionState( TransitionState.STATE_COMPLETELY_FAILED, -27, "system" );
                            }
                        } finally {
                            // This runs after both success and failure. The handler is only called
                            // for transitions in a final state that have an associated task bundle
                            // task.
                            if( TransitionUtils.FINAL_TRANSITON_STATES.contains( transition.getStatus() ) && transition.getAssociatedTaskBundleTask() != null ) {
                                transitionStateHandler.handleTransitionState( transition );
                            }
                        }
                    }
                }
            }
        }

        // A mapper is created on each call, and only when debug logging is enabled, so there is no
        // cost otherwise.
        if( loggerStatus.isDebugEnabled() ) {
            if( !commandList.isEmpty() ) {
                final ObjectMapper jacksonMapper = new ObjectMapper();
                for( final CommandJson commandJson : commandList ) {
                    try {
                        loggerStatus.debug( jacksonMapper.writeValueAsString( commandJson ) );
                    } catch( final JsonProcessingException jpe ) {
                        loggerStatus.debug( "debugging command could not be processed", jpe );
                    }
                }
            } else {
                loggerStatus.debug( "no commands found to deliver to client side" );
            }
        }

        loggerStatus.info( "created command list for " + device );

        return commandList;
    }
    
    /**
     * Create container command list - lock/unlock and reset password commands for the dalvavio container
     * 
     * @param device
     * @return list of commandJson
     */
    public List< CommandJson > createDalvavioContainerCommandList( Device device ) {
        
        List< CommandJson > commandList = new ArrayList<>();
        
        boolean dalvavioContainerShouldBeLocked = getDalvavioContainerLockState( device );
        boolean dalvavioContainerIsCurrentlyLocked = isDalvavioContainerLocked( device );

        // Did something change?
        if( dalvavioContainerShouldBeLocked && !dalvavioContainerIsCurrentlyLocked ) {
            // Lock and unlock are mutually exclusive because each needs the current state to
            // differ from the target state. When both agree, no lock command is sent.
            CommandJson command = commandPreProcessor.createCommand( device.getDeviceId(),
                    CommandConstants.COMMAND_DALVAVIO_CONTAINER_LOCK, "containerLock" );
            
            this.getLogger().info( "created lock dalvavio container command for " + device );
            commandList.add( command );
        }
        
        if( !dalvavioContainerShouldBeLocked && dalvavioContainerIsCurrentlyLocked ) {
            CommandJson command = commandPreProcessor.createCommand( device.getDeviceId(), 
                    CommandConstants.COMMAND_DALVAVIO_CONTAINER_UNLOCK, "containerUnlock" );
            
            this.getLogger().info( "created unlock dalvavio container command for " + device );
            commandList.add( command );
        }
        
        // The reset property is not cleared here. The reset command is added on every call while
        // the property is true, and it can accompany a lock or unlock command.
        if( BooleanParser.isValueTrue( device.getPropertyValue( "SME reset" ) ) ) {
            CommandJson command = commandPreProcessor.createCommand( device.getDeviceId(), CommandConstants.COMMAND_DALVAVIO_CONTAINER_RESET_PASSWORD, 
                    "containerResetPassword" );
            
            this.getLogger().info( "created reset password for dalvavio container command for " + device );
            commandList.add( command );
        }
        
        return commandList;
    }
    
    /**
     * @param device
     * @return <b>true</b> if the Dalvavio Container is currently locked, otherwise <b>false</b>
     */
    public boolean isDalvavioContainerLocked( Device device ) {
        // A missing property counts as unlocked. Any value other than
        // "dalvavioContainer_lockState_UNLOCKED" counts as locked.
        boolean dalvavioContainerIsCurrentlyLocked = device.getPropertyValue( "dalvavioContainer_lockState" ) != null &&
                    !"dalvavioContainer_lockState_UNLOCKED".equals( 
                        device.getPropertyValue( "dalvavioContainer_lockState" ) );
        
        return dalvavioContainerIsCurrentlyLocked;
    }
    
    /**
     * Determines the Dalvavio Container Lock State for a dedicated device - the following rules are relevant:
     *  1. If the customer has no advanced licence or the SME state is denied => <b>lock</b>
     *  2. If no transitions interval is configured or 30 days are passed since it => <b>lock</b>
     *  3. On SMCaaS, if 30 days are passed since the customer's licence timeout (validUntil) => <b>lock</b>
     *  4. In all other cases => <b>unlock</b>
     * 
     * @param device
     * @return <b>true</b> if the Dalvavio Container should be locked, otherwise <b>false</b>
     */
    public boolean getDalvavioContainerLockState( Device device ) {
        // Determine whether SME is locked
        boolean dalvavioContainerShouldBeLocked = SMEState.DENIED_BY_ADMIN.equals( device.getSmeState() ) || 
                SMEState.DENIED_BY_COMPLIANCE.equals( device.getSmeState() );
        
        Customer customer = device.getDeviceGroup().getCustomer();
        
        // Any denied SME state, and any customer without an advanced license, leads to the else
        // branch and locks the container.
        if( !dalvavioContainerShouldBeLocked && customer.getAdvancedLicense() ) {
            // determine whether the transitions interval lies within the last 30 days
            Date today = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) ).getTime();
            final long ONE_DAY_MS = 86_400_000L;
            // This is 30 × 86,400,000 = 2,592,000,000 ms. That exceeds the int maximum of
            // 2,147,483,647, so the arithmetic must stay in long, which the 30L literal ensures.
            final long THIRTY_DAYS_MS = 30L * ONE_DAY_MS;

            // The interval is used as epoch milliseconds. With an interval at time T, the
            // container locks once the current time is strictly after T plus 30 days. A null
            // interval locks at once.
            Long transitionsInterval = this.config.getTransitionsInterval();
            if( transitionsInterval == null ) {
                dalvavioContainerShouldBeLocked = true;
            } else if( today.after( new Date( transitionsInterval + THIRTY_DAYS_MS ) ) ) {
                dalvavioContainerShouldBeLocked = true;
            }
            
            Long DaysAfterLicenceTimeOut = 30L;
            // On SMCaaS the container will be locked 30 days after license timeout        
            if( !dalvavioContainerShouldBeLocked ) {
                // The licence timeout rule only applies on SMCaaS. A customer without validUntil
                // is never locked by it.
                if( this.config.getCoreSMCaaS() ) {
                    
                    //Check for license timeout
                    if( customer.getValidUntil() != null && today.after( new Date( customer.getValidUntil().getTime() + DaysAfterLicenceTimeOut * ONE_DAY_MS ) ) ) {
                        dalvavioContainerShouldBeLocked = true;
                    }
                }
            }
            
        } else {
            dalvavioContainerShouldBeLocked = true;
        }
        
        return dalvavioContainerShouldBeLocked;
    }
    

    public CommandPreProcessor getCommandPreProcessor() {
        return commandPreProcessor;
    }

    public void setCommandPreProcessor( CommandPreProcessor commandPreProcessor ) {
        this.commandPreProcessor = commandPreProcessor;
    }

    public TransitionStateHandler getTransitionStateHandler() {
        return transitionStateHandler;
    }

    public void setTransitionStateHandler( TransitionStateHandler transitionStateHandler ) {
        this.transitionStateHandler = transitionStateHandler;
    }

}
