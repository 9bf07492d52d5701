/*
 * Abstract base for one Windows configuration payload that turns its settings into OMA DM commands
 * for a device, both to apply them and to remove them. Subclasses implement the two conversions
 * for this package's Device. The overloads that take the commons Device first resolve it to that
 * type through a DeviceGateway looked up with CDI, then delegate to those conversions. Besides the
 * XML-mapped UUID and result, it carries plain descriptive metadata.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig;

import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management.OmaDmCommand;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceGateway;

import java.io.Serializable;
import java.util.List;

import javax.enterprise.inject.spi.CDI;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public abstract class Payload implements Serializable
{
    private static final long serialVersionUID = 7604683746405340455L;

    /**
     * Required in the Simple XML mapping, so reading a payload that lacks this attribute fails;
     * Restrictions fills it with a random UUID in its constructor.
     */
    @Attribute(required = true)
    protected String payloadUUID;

    @Element( name = "result", required = false )
    protected Result result;

    private String configName;
    private String description;
    private String details;
    private WindowsConfigType type;

    /**
     * Implementations may branch on details of the device, as Restrictions does on the OS version
     * string.
     */
    public abstract List<OmaDmCommand> toOmaDmCommands( Device device );
    public abstract List<OmaDmCommand> toOmaDmRemoveCommands( Device device );

    /**
     * The commands for the newer generation's device: the same device row, read as this generation's device.
     */
    public List<OmaDmCommand> toOmaDmCommands( final com.dalvavio.mobilecontrol.server.commons.device.Device device )
    {
        return toOmaDmCommands( asDevice( device ) );
    }

    /**
     * Same gateway lookup as the apply overload, then the subclass's removal commands.
     */
    public List<OmaDmCommand> toOmaDmRemoveCommands( final com.dalvavio.mobilecontrol.server.commons.device.Device device )
    {
        return toOmaDmRemoveCommands( asDevice( device ) );
    }

    private static Device asDevice( final com.dalvavio.mobilecontrol.server.commons.device.Device device )
    {
        // Needs an active CDI container. The lookup pairs the device id with the customer id
        // reached through the device group, so the device group and its customer must be non-null.
        return CDI.current().select( DeviceGateway.class ).get()
                .find( device.getDeviceId(), device.getDeviceGroup().getCustomer().getCustomerId() );
    }

    public String getPayloadUUID()
    {
        return payloadUUID;
    }

    public void setPayloadUUID( final String payloadUUID )
    {
        this.payloadUUID = payloadUUID;
    }

    public Result getResult()
    {
        return result;
    }

    public void setResult( final Result result )
    {
        this.result = result;
    }

    public String getConfigName()
    {
        return configName;
    }

    public void setConfigName( final String configName )
    {
        this.configName = configName;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription( final String description )
    {
        this.description = description;
    }

    public String getDetails()
    {
        return details;
    }

    public void setDetails( final String details )
    {
        this.details = details;
    }

    public WindowsConfigType getType()
    {
        return type;
    }

    public void setType( final WindowsConfigType type )
    {
        this.type = type;
    }
}
