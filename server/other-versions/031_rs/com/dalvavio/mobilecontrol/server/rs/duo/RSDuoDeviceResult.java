/*
 * Builds a flat device summary for JSON or XML output from a Device: its id, managed state,
 * compliance flag and platform name as text, plus a serial number and, for Android, an Android id.
 * valueOf is the reverse path. It parses JSON back into this class through the shared object
 * mapper and turns any read failure into an HTTP 400.
 */
package com.dalvavio.mobilecontrol.server.rs.duo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;

import java.io.IOException;

import javax.ws.rs.WebApplicationException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.logging.Logger;

@XmlRootElement
@JsonIgnoreProperties ( ignoreUnknown = true )
public class RSDuoDeviceResult
{
    @JsonIgnore
    private static final Logger LOGGER = Logger.getLogger(RSDuoDeviceResult.class);

    @XmlElement(required = true, nillable = false)
    protected Long deviceId;
    @XmlElement(required = true, nillable = false)
    protected String platform;
    @XmlElement(required = true, nillable = false)
    protected String managedState;
    @XmlElement(required = true, nillable = false)
    protected String compliant;
    @XmlElement(required = true, nillable = false)
    protected String serialNumber;
    // Stays null for devices that are not Android, because only the Android branch of the
    // constructor sets it.
    @XmlElement(required = true, nillable = false)
    protected String androidId;


    /**
     * build object from given device
     *
     * @param device device to build the result
     */
    public RSDuoDeviceResult(Device device)
    {
        this.deviceId = device.getDeviceId();
        this.managedState = device.getManagedState().toString();
        this.compliant = String.valueOf(device.getCompliant());
        this.platform = device.getOs().getPlatform().name();
        if (device.getOs().isAndroidPlatform())
        {
            // On Android the build serial number wins. The general serial number is used only when
            // the build value is null.
            String buildSerialNumber = DeviceUtils.getBuildSerialNumber(device);
            this.serialNumber = buildSerialNumber != null ? buildSerialNumber : DeviceUtils.getSerialNumber(device);
            this.androidId = device.getPropertyValue("Android_Id");
        }
        else
        {
            // Devices that are not Android always use the general serial number, and androidId is
            // left unset.
            this.serialNumber = DeviceUtils.getSerialNumber(device);
        }
    }

    /**
     * empty constructor
     */
    public RSDuoDeviceResult()
    {
    }

    /**
     * Transforms string representation to object of {@link RSDuoDeviceResult}
     *
     * @param s string representation of a {@link RSDuoDeviceResult} object
     * @return built {@link RSDuoDeviceResult}
     */
    public static RSDuoDeviceResult valueOf(String s)
    {
        try
        {
            // Unknown JSON fields are skipped because of the class-level ignoreUnknown setting, so
            // extra properties do not make this fail.
            return JSONTools.OBJECT_MAPPER.readValue(s, RSDuoDeviceResult.class);
        }
        catch (IOException e)
        {
            LOGGER.error("could not read rs duodevice", e);
            // The cause is only logged, so the caller just sees a 400 Bad Request.
            throw new WebApplicationException(400);
        }
    }
}
