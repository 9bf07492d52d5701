package com.dalvavio.mobilecontrol.server.commons.tools.airplay;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.exception.ParseException;

/**
 * An AirPlay destination an iOS device is asked to mirror its screen to: name and MAC address of the receiver and
 * the password it needs.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IOSAirPlayDestination {

    private String deviceName;

    private String macAddress;

    private String password;

    /**
     * Reads a destination from its JSON bytes.
     */
    public static IOSAirPlayDestination readFromBytes(byte[] content) throws ParseException {
        try {
            return new ObjectMapper().readValue(content, IOSAirPlayDestination.class);
        } catch (Exception e) {
            throw new ParseException("could not read airplay destination from json", e);
        }
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        // the password is left out
        return "IOSAirPlayDestination [deviceName=" + deviceName + ", macAddress=" + macAddress + "]";
    }
}
