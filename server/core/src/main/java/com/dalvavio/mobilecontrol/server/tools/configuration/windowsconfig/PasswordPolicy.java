/*
 * Turns a Windows Phone password policy, held as ten XML-mapped settings, into OMA-DM command
 * lists that set or delete device-lock nodes. toOmaDmCommands and toOmaDmRemoveCommands each read
 * the device's OmaDmServerId property and OS version. From the version they choose between the
 * legacy provider tree and the policy-manager tree, and they build each node path by joining a
 * root constant with a leaf constant. Each private builder wraps one node in a one-parameter
 * command of type Replace or Delete and reads the field values at the moment it is called, so the
 * settings must be set before the command lists are built. The setters, equals and hashCode work
 * only on the ten setting fields.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig;

import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management.OmaDmCommand;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management.OmaDmCommandParameter;
import com.dalvavio.mobilecontrol.server.device.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.simpleframework.xml.Element;

/**
 * Password policy payload for Windows Phone devices.
 * 
 * Devices with OS version 8.0 get their settings below
 * ./Vendor/MSFT/DeviceLock/Provider/<serverID>,
 * all others below
 * ./Vendor/MSFT/PolicyManager/My/DeviceLock
 */
public class PasswordPolicy extends Payload
{

    private static final long serialVersionUID = 7254913929602155529L;
    /**
     * Required elements must be present when the Simple XML serializer reads a policy; of these,
     * only devicePasswordEnabled gets a non-default starting value, and it gets it from the
     * constructor.
     */
    @Element(required=true)
    private boolean devicePasswordEnabled;
    @Element(required=true)
    private boolean allowSimpleDevicePassword;
    @Element(required=true)
    private int minDevicePasswordLength;
    @Element(required=true)
    private int alphanumericDevicePasswordRequired;
    @Element(required=true)
    private int devicePasswordExpiration;
    @Element(required=true)
    private int devicePasswordHistory;
    @Element(required=true)
    private int maxDevicePasswordFailedAttempts;
    @Element(required=true)
    private int maxInactivityTimeDeviceLock;
    /**
     * Optional: if the element is absent when read, the field keeps its Java default of 0, and
     * that 0 is still sent whenever the complexity command is built.
     */
    @Element(required=false)
    private int minDevicePasswordComplexCharacters;
    /**
     * Optional and read only by the idle-return builder, which runs for non-legacy devices alone;
     * when absent it stays false and is sent as 0.
     */
    @Element(required=false)
    private boolean allowIdleReturnWithoutPassword;

    // ./Vendor/MSFT/PolicyManager/My/DeviceLock
    // ./Vendor/MSFT/DeviceLock/Provider/<serverId>/
    private static final String FORMAT_INT = "int";

    /**
     * Root for devices whose version does not start with 8.0; leaf constants are appended
     * directly, giving for example
     * ./Vendor/MSFT/PolicyManager/My/DeviceLock/DevicePasswordEnabled.
     */
    private static final String PREFIX = "./Vendor/MSFT/PolicyManager/My/DeviceLock";

    /**
     * Ends in a slash, so appending a server id and then a leaf gives a full path; with id abc the
     * result is ./Vendor/MSFT/DeviceLock/Provider/abc/MinDevicePasswordLength.
     */
    private static final String LEGACY_WP80_PREFIX = "./Vendor/MSFT/DeviceLock/Provider/";

    /**
     * Each leaf starts with a slash because it is concatenated straight onto a root that ends
     * without one (PREFIX) or onto the server id (legacy).
     */
    private static final String DEVICE_PASSWORD_ENABLED = "/DevicePasswordEnabled";

    private static final String ALLOW_SIMPLE_DEVICE_PASSWORD = "/AllowSimpleDevicePassword";

    private static final String MIN_DEVICE_PASSWORD_LENGTH = "/MinDevicePasswordLength";

    private static final String ALPHANUMERIC_DEVICE_PASSWORD_REQUIRED = "/AlphanumericDevicePasswordRequired";

    private static final String DEVICE_PASSWORD_EXPIRATION = "/DevicePasswordExpiration";

    private static final String DEVICE_PASSWORD_HISTORY = "/DevicePasswordHistory";

    private static final String MAX_DEVICE_PASSWORD_FAILED_ATTEMPTS = "/MaxDevicePasswordFailedAttempts";

    private static final String MAX_INACTIVITY_TIME_DEVICE_LOCK = "/MaxInactivityTimeDeviceLock";

    private static final String MIN_DEVICE_PASSWORD_COMPLEX_CHARACTERS = "/MinDevicePasswordComplexCharacters";

    private static final String ALLOW_IDLE_RETURN_WITHOUT_PASSWORD = "/AllowIdleReturnWithoutPassword";

    public PasswordPolicy()
    {
        // Each new instance gets a fresh random UUID, upper-cased, as its payload id.
        String uuid = UUID.randomUUID().toString().toUpperCase();
        setPayloadUUID( uuid );

        // This is the only setting that starts away from the Java field default; every other
        // setting starts at 0 or false.
        devicePasswordEnabled = true;
    }

    @Override
    public List<OmaDmCommand> toOmaDmCommands( final Device device )
    {
        // The server id is used only to build legacy node paths; non-legacy devices receive it as
        // an argument, but their builders ignore it.
        final String providerID = device.getPropertyValue( "OmaDmServerId" );

        // Any version string beginning with 8.0 selects the legacy tree; versions such as 8.1 or
        // 10.0 select PREFIX.
        final boolean legacyWp80Commands = device.getOs().getVersion().startsWith( "8.0" );

        final List<OmaDmCommand> commands = new ArrayList<OmaDmCommand>();

        // The alphanumeric setting is always sent first and on every device, even when the other
        // settings are skipped.
        commands.add( getAlphanumericDevicePasswordRequiredCommand( providerID, legacyWp80Commands ) );

        if( !legacyWp80Commands )
        {
            // Idle return has no legacy node, so it is added only for non-legacy devices and
            // always under PREFIX.
            commands.add( getAllowIdleReturnWithoutPasswordCommand() );
        }

        // When the alphanumeric value is 2 the list ends here: a non-legacy device gets two
        // commands and a legacy one gets one. Any other value, including 0, adds the eight
        // remaining settings, giving ten commands for non-legacy devices and nine for legacy ones.
        if ( alphanumericDevicePasswordRequired != 2 )
        {
            commands.add( getDevicePasswordEnabledCommand( providerID, legacyWp80Commands ) );
            commands.add( getAllowSimpleDevicePasswordCommand( providerID, legacyWp80Commands ) );
            commands.add( getMinDevicePasswordLengthCommand( providerID, legacyWp80Commands ) );
            commands.add( getDevicePasswordExpirationCommand( providerID, legacyWp80Commands ) );
            commands.add( getDevicePasswordHistoryCommand( providerID, legacyWp80Commands ) );
            commands.add( getMaxDevicePasswordFailedAttemptsCommand( providerID, legacyWp80Commands ) );
            commands.add( getMaxInactivityTimeDeviceLockCommand( providerID, legacyWp80Commands ) );
            commands.add( getMinDevicePasswordComplexCharactersCommand( providerID, legacyWp80Commands ) );
        }

        return commands;
    }

    /**
     * On 8.0 devices the whole provider node is deleted, on all others each
     * policy node is deleted on its own.
     */
    @Override
    public List<OmaDmCommand> toOmaDmRemoveCommands( Device device )
    {
        // Same device inputs and version test as toOmaDmCommands, so removal targets the same tree
        // the settings were written to, as long as the device's reported version has not changed
        // in between.
        final String providerID = device.getPropertyValue( "OmaDmServerId" );
        boolean legacyWp80Commands = device.getOs().getVersion().startsWith( "8.0" );

        final List<OmaDmCommand> commands = new ArrayList<OmaDmCommand>();

        if( legacyWp80Commands )
        {
            // No leaf is appended, so the delete targets the provider node itself; with id abc
            // that is ./Vendor/MSFT/DeviceLock/Provider/abc.
            commands.add( getDeleteCommand( LEGACY_WP80_PREFIX + providerID ) );
        }
        else
        {
            // All ten policy nodes are deleted, including the eight that toOmaDmCommands skips
            // when the alphanumeric value is 2, so the removal list does not depend on the current
            // settings.
            commands.add( getDeleteCommand( PREFIX + ALLOW_IDLE_RETURN_WITHOUT_PASSWORD ) );
            commands.add( getDeleteCommand( PREFIX + ALLOW_SIMPLE_DEVICE_PASSWORD ) );
            commands.add( getDeleteCommand( PREFIX + ALPHANUMERIC_DEVICE_PASSWORD_REQUIRED ) );
            commands.add( getDeleteCommand( PREFIX + DEVICE_PASSWORD_ENABLED ) );
            commands.add( getDeleteCommand( PREFIX + DEVICE_PASSWORD_EXPIRATION ) );
            commands.add( getDeleteCommand( PREFIX + DEVICE_PASSWORD_HISTORY ) );
            commands.add( getDeleteCommand( PREFIX + MAX_DEVICE_PASSWORD_FAILED_ATTEMPTS ) );
            commands.add( getDeleteCommand( PREFIX + MAX_INACTIVITY_TIME_DEVICE_LOCK ) );
            commands.add( getDeleteCommand( PREFIX + MIN_DEVICE_PASSWORD_COMPLEX_CHARACTERS ) );
            commands.add( getDeleteCommand( PREFIX + MIN_DEVICE_PASSWORD_LENGTH ) );
        }

        return commands;
    }

    /**
     * Delete commands carry only a node and a type; no format or value is set, unlike the Replace
     * builders below.
     */
    private OmaDmCommand getDeleteCommand( final String node )
    {
        final OmaDmCommand cmd = new OmaDmCommand();

        final OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];

        params[0] = new OmaDmCommandParameter();
        params[0].setNode( node );
        params[0].setType( "Delete" );

        cmd.setParameter( params );

        return cmd;
    }

    /**
     * Takes no provider or legacy arguments because its only caller invokes it for non-legacy
     * devices alone.
     */
    private OmaDmCommand getAllowIdleReturnWithoutPasswordCommand()
    {
        final OmaDmCommand omaDmCmd = new OmaDmCommand();
        String prefix = PasswordPolicy.PREFIX;

        final OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];

        params[0] = new OmaDmCommandParameter();
        params[0].setNode( prefix + ALLOW_IDLE_RETURN_WITHOUT_PASSWORD );
        params[0].setFormat( FORMAT_INT );
        params[0].setType( "Replace" );

        // true maps to 1 and false to 0, the plain sense, unlike the device-password-enabled node
        // further down.
        if( allowIdleReturnWithoutPassword )
        {
            params[0].setValue( "1" );
        }
        else
        {
            params[0].setValue( "0" );
        }

        omaDmCmd.setParameter( params );

        return omaDmCmd;
    }

    /**
     * This and the int builders below share one pattern: start from PREFIX, switch to the provider
     * path for legacy devices, and send the field as a decimal string in a Replace of format int.
     * No range check is made, so a zero or negative value goes to the device unchanged.
     */
    private OmaDmCommand getMinDevicePasswordComplexCharactersCommand( String providerID, boolean legacyWp80Commands )
    {
        final OmaDmCommand omaDmCmd = new OmaDmCommand();
        String prefix = PasswordPolicy.PREFIX;

        if( legacyWp80Commands )
            prefix = LEGACY_WP80_PREFIX + providerID;

        final OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];

        params[0] = new OmaDmCommandParameter();
        params[0].setNode( prefix + MIN_DEVICE_PASSWORD_COMPLEX_CHARACTERS );
        params[0].setFormat( FORMAT_INT );
        params[0].setType( "Replace" );
        params[0].setValue( String.valueOf( minDevicePasswordComplexCharacters ) );

        omaDmCmd.setParameter( params );

        return omaDmCmd;
    }

    /**
     * Sends maxInactivityTimeDeviceLock with the shared prefix rule; it is only built when the
     * alphanumeric value is not 2.
     */
    private OmaDmCommand getMaxInactivityTimeDeviceLockCommand( String providerID, boolean legacyWp80Commands )
    {
        final OmaDmCommand omaDmCmd = new OmaDmCommand();
        String prefix = PasswordPolicy.PREFIX;

        if( legacyWp80Commands )
            prefix = LEGACY_WP80_PREFIX + providerID;

        final OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];

        params[0] = new OmaDmCommandParameter();
        params[0].setNode( prefix + MAX_INACTIVITY_TIME_DEVICE_LOCK );
        params[0].setFormat( FORMAT_INT );
        params[0].setType( "Replace" );
        params[0].setValue( String.valueOf( maxInactivityTimeDeviceLock ) );

        omaDmCmd.setParameter( params );

        return omaDmCmd;
    }

    /**
     * Sends maxDevicePasswordFailedAttempts with the shared prefix rule; as with its siblings, the
     * int is written as is, for example 10 becomes "10".
     */
    private OmaDmCommand getMaxDevicePasswordFailedAttemptsCommand( String providerID, boolean legacyWp80Commands )
    {
        final OmaDmCommand omaDmCmd = new OmaDmCommand();
        String prefix = PasswordPolicy.PREFIX;

        if( legacyWp80Commands )
            prefix = LEGACY_WP80_PREFIX + providerID;

        final OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];

        params[0] = new OmaDmCommandParameter();
        params[0].setNode( prefix + MAX_DEVICE_PASSWORD_FAILED_ATTEMPTS );
        params[0].setFormat( FORMAT_INT );
        params[0].setType( "Replace" );
        params[0].setValue( String.valueOf( maxDevicePasswordFailedAttempts ) );

        omaDmCmd.setParameter( params );

        return omaDmCmd;
    }

    /**
     * Sends devicePasswordHistory with the shared prefix rule; a policy that never set it sends
     * "0".
     */
    private OmaDmCommand getDevicePasswordHistoryCommand( String providerID, boolean legacyWp80Commands )
    {
        final OmaDmCommand omaDmCmd = new OmaDmCommand();
        String prefix = PasswordPolicy.PREFIX;

        if( legacyWp80Commands )
            prefix = LEGACY_WP80_PREFIX + providerID;

        final OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];

        params[0] = new OmaDmCommandParameter();
        params[0].setNode( prefix + DEVICE_PASSWORD_HISTORY );
        params[0].setFormat( FORMAT_INT );
        params[0].setType( "Replace" );
        params[0].setValue( String.valueOf( devicePasswordHistory ) );

        omaDmCmd.setParameter( params );

        return omaDmCmd;
    }

    /**
     * Sends devicePasswordExpiration with the shared prefix rule; it is only built when the
     * alphanumeric value is not 2.
     */
    private OmaDmCommand getDevicePasswordExpirationCommand( String providerID, boolean legacyWp80Commands )
    {
        final OmaDmCommand omaDmCmd = new OmaDmCommand();
        String prefix = PasswordPolicy.PREFIX;

        if( legacyWp80Commands )
            prefix = LEGACY_WP80_PREFIX + providerID;

        final OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];

        params[0] = new OmaDmCommandParameter();
        params[0].setNode( prefix + DEVICE_PASSWORD_EXPIRATION );
        params[0].setFormat( FORMAT_INT );
        params[0].setType( "Replace" );
        params[0].setValue( String.valueOf( devicePasswordExpiration ) );

        omaDmCmd.setParameter( params );

        return omaDmCmd;
    }

    /**
     * Unlike its siblings, it is called for every device and before the value-2 check in
     * toOmaDmCommands, so its value reaches the device in every case.
     */
    private OmaDmCommand getAlphanumericDevicePasswordRequiredCommand(
            String providerID,
            boolean legacyWp80Commands )
    {
        final OmaDmCommand omaDmCmd = new OmaDmCommand();
        String prefix = PasswordPolicy.PREFIX;

        if( legacyWp80Commands )
            prefix = LEGACY_WP80_PREFIX + providerID;

        final OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];

        params[0] = new OmaDmCommandParameter();
        params[0].setNode( prefix + ALPHANUMERIC_DEVICE_PASSWORD_REQUIRED );
        params[0].setFormat( FORMAT_INT );
        params[0].setType( "Replace" );
        params[0].setValue( String.valueOf( alphanumericDevicePasswordRequired ) );

        omaDmCmd.setParameter( params );

        return omaDmCmd;
    }

    /**
     * Sends minDevicePasswordLength with the shared prefix rule; for a legacy device with id abc
     * and length 6, the node is ./Vendor/MSFT/DeviceLock/Provider/abc/MinDevicePasswordLength and
     * the value is "6".
     */
    private OmaDmCommand getMinDevicePasswordLengthCommand( String providerID, boolean legacyWp80Commands )
    {
        final OmaDmCommand omaDmCmd = new OmaDmCommand();

        String prefix = PasswordPolicy.PREFIX;

        if( legacyWp80Commands )
            prefix = LEGACY_WP80_PREFIX + providerID;

        final OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];

        params[0] = new OmaDmCommandParameter();
        params[0].setNode( prefix + MIN_DEVICE_PASSWORD_LENGTH );
        params[0].setFormat( FORMAT_INT );
        params[0].setType( "Replace" );
        params[0].setValue( String.valueOf( minDevicePasswordLength ) );

        omaDmCmd.setParameter( params );

        return omaDmCmd;
    }

    /**
     * Boolean setting sent as 1 for true and 0 for false, using the same prefix rule as the int
     * builders; PREFIX here is the same constant the other builders qualify with the class name.
     */
    private OmaDmCommand getAllowSimpleDevicePasswordCommand( String providerID, boolean legacyWp80Commands )
    {
        final OmaDmCommand omaDmCmd = new OmaDmCommand();
        String prefix = PREFIX;

        if( legacyWp80Commands )
            prefix = LEGACY_WP80_PREFIX + providerID;

        final OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];

        params[0] = new OmaDmCommandParameter();
        params[0].setNode( prefix + ALLOW_SIMPLE_DEVICE_PASSWORD );
        params[0].setFormat( FORMAT_INT );
        params[0].setType( "Replace" );

        if( allowSimpleDevicePassword )
        {
            params[0].setValue( "1" );
        }
        else
        {
            params[0].setValue( "0" );
        }

        omaDmCmd.setParameter( params );

        return omaDmCmd;
    }

    /**
     * Only sent when the alphanumeric value is not 2; with the constructor default of true, the
     * value written is 0.
     */
    private OmaDmCommand getDevicePasswordEnabledCommand( String providerID, boolean legacyWp80Commands )
    {
        final OmaDmCommand omaDmCmd = new OmaDmCommand();

        String prefix = PasswordPolicy.PREFIX;

        if( legacyWp80Commands )
            prefix = LEGACY_WP80_PREFIX + providerID;

        final OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];

        params[0] = new OmaDmCommandParameter();
        params[0].setNode( prefix + DEVICE_PASSWORD_ENABLED );
        params[0].setFormat( FORMAT_INT );
        params[0].setType( "Replace" );

        // this node takes 0 for an enabled password and 1 for a disabled one
        if( devicePasswordEnabled )
        {
            params[0].setValue( "0" );
        }
        else
        {
            params[0].setValue( "1" );
        }

        omaDmCmd.setParameter( params );

        return omaDmCmd;
    }

    public boolean isDevicePasswordEnabled()
    {
        return devicePasswordEnabled;
    }

    /**
     * Changes only the value written later; because the node is inverted, true is sent to the
     * device as 0.
     */
    public void setDevicePasswordEnabled( boolean devicePasswordEnabled )
    {
        this.devicePasswordEnabled = devicePasswordEnabled;
    }

    public boolean isAllowSimpleDevicePassword()
    {
        return allowSimpleDevicePassword;
    }

    public void setAllowSimpleDevicePassword( boolean allowSimpleDevicePassword )
    {
        this.allowSimpleDevicePassword = allowSimpleDevicePassword;
    }

    public int getMinDevicePasswordLength()
    {
        return minDevicePasswordLength;
    }

    public void setMinDevicePasswordLength( int minDevicePasswordLength )
    {
        this.minDevicePasswordLength = minDevicePasswordLength;
    }

    public int getAlphanumericDevicePasswordRequired()
    {
        return alphanumericDevicePasswordRequired;
    }

    /**
     * No validation here: storing 2 makes toOmaDmCommands skip eight of its commands, while any
     * other value keeps them.
     */
    public void setAlphanumericDevicePasswordRequired( int alphanumericDevicePasswordRequired )
    {
        this.alphanumericDevicePasswordRequired = alphanumericDevicePasswordRequired;
    }

    public int getDevicePasswordExpiration()
    {
        return devicePasswordExpiration;
    }

    public void setDevicePasswordExpiration( int devicePasswordExpiration )
    {
        this.devicePasswordExpiration = devicePasswordExpiration;
    }

    public int getDevicePasswordHistory()
    {
        return devicePasswordHistory;
    }

    public void setDevicePasswordHistory( int devicePasswordHistory )
    {
        this.devicePasswordHistory = devicePasswordHistory;
    }

    public int getMaxDevicePasswordFailedAttempts()
    {
        return maxDevicePasswordFailedAttempts;
    }

    public void setMaxDevicePasswordFailedAttempts( int maxDevicePasswordFailedAttempts )
    {
        this.maxDevicePasswordFailedAttempts = maxDevicePasswordFailedAttempts;
    }

    public int getMaxInactivityTimeDeviceLock()
    {
        return maxInactivityTimeDeviceLock;
    }

    public void setMaxInactivityTimeDeviceLock( int maxInactivityTimeDeviceLock )
    {
        this.maxInactivityTimeDeviceLock = maxInactivityTimeDeviceLock;
    }

    public int getMinDevicePasswordComplexCharacters()
    {
        return minDevicePasswordComplexCharacters;
    }

    /**
     * Optional element; left at 0, it still produces a command that sends 0.
     */
    public void setMinDevicePasswordComplexCharacters( int minDevicePasswordComplexCharacters )
    {
        this.minDevicePasswordComplexCharacters = minDevicePasswordComplexCharacters;
    }

    public boolean isAllowIdleReturnWithoutPassword()
    {
        return allowIdleReturnWithoutPassword;
    }

    /**
     * Affects only non-legacy devices; legacy command lists never read this value.
     */
    public void setAllowIdleReturnWithoutPassword( boolean allowIdleReturnWithoutPassword )
    {
        this.allowIdleReturnWithoutPassword = allowIdleReturnWithoutPassword;
    }

    /**
     * Combines the same ten fields that equals compares, so equal policies always hash alike.
     * Booleans contribute 1231 or 1237, as Boolean.hashCode does, and int overflow simply wraps,
     * which does no harm for hashing.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( allowIdleReturnWithoutPassword ? 1231 : 1237 );
        result = prime * result + ( allowSimpleDevicePassword ? 1231 : 1237 );
        result = prime * result + alphanumericDevicePasswordRequired;
        result = prime * result + ( devicePasswordEnabled ? 1231 : 1237 );
        result = prime * result + devicePasswordExpiration;
        result = prime * result + devicePasswordHistory;
        result = prime * result + maxDevicePasswordFailedAttempts;
        result = prime * result + maxInactivityTimeDeviceLock;
        result = prime * result + minDevicePasswordComplexCharacters;
        result = prime * result + minDevicePasswordLength;
        return result;
    }

    /**
     * Compares only the ten settings declared here and nothing from Payload, so two policies with
     * different payload UUIDs but identical settings are equal. The getClass test means an
     * instance of a subclass is never equal to a plain PasswordPolicy.
     */
    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
            return true;

        if( obj == null )
            return false;

        if( getClass() != obj.getClass() )
            return false;

        final PasswordPolicy other = (PasswordPolicy) obj;

        if( allowIdleReturnWithoutPassword != other.allowIdleReturnWithoutPassword )
            return false;

        if( allowSimpleDevicePassword != other.allowSimpleDevicePassword )
            return false;

        if( alphanumericDevicePasswordRequired != other.alphanumericDevicePasswordRequired )
            return false;

        if( devicePasswordEnabled != other.devicePasswordEnabled )
            return false;

        if( devicePasswordExpiration != other.devicePasswordExpiration )
            return false;

        if( devicePasswordHistory != other.devicePasswordHistory )
            return false;

        if( maxDevicePasswordFailedAttempts != other.maxDevicePasswordFailedAttempts )
            return false;

        if( maxInactivityTimeDeviceLock != other.maxInactivityTimeDeviceLock )
            return false;

        if( minDevicePasswordComplexCharacters != other.minDevicePasswordComplexCharacters )
            return false;

        if( minDevicePasswordLength != other.minDevicePasswordLength )
            return false;

        return true;
    }

}
