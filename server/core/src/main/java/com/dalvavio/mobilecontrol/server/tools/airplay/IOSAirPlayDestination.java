/*
 * Holds a device name, MAC address and password, and converts them to and from JSON with Jackson.
 * readFromBytes builds an instance from a byte array, and toJsonString writes the current fields
 * back out as a string. Both methods wrap any failure in the project's own exception types.
 */
package com.dalvavio.mobilecontrol.server.tools.airplay;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.exception.UnknownException;

import java.io.StringWriter;

/**
 * An AirPlay destination an iOS device can be asked to mirror to: its name, its MAC address and its password.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IOSAirPlayDestination {
  private String deviceName;
  private String macAddress;
  private String password;

  /**
   * Creates a fresh ObjectMapper on each call. Any exception while reading, such as malformed
   * JSON, becomes a ParseException that keeps the original as its cause.
   */
  public static IOSAirPlayDestination readFromBytes (byte[] jsonData) throws ParseException {
    ObjectMapper om = new ObjectMapper();
    try {
      return om.readValue(jsonData, IOSAirPlayDestination.class);
    } catch (Exception e) {
      throw new ParseException("could not read ios airplay destination from json", e);
    }
  }

  /**
   * The output includes the password, because Jackson serializes all three public getters;
   * toString below leaves the password out.
   */
  public String toJsonString () throws UnknownException {
    ObjectMapper om = new ObjectMapper();
    StringWriter jsonWriter = new StringWriter();
    try {
      om.writeValue(jsonWriter, this);
    } catch (Exception e) {
      throw new UnknownException("could not write json string", e);
    }
    return jsonWriter.toString();
  }

  public String getDeviceName () {
    return deviceName;
  }

  public void setDeviceName (String deviceName) {
    this.deviceName = deviceName;
  }

  public String getMacAddress () {
    return macAddress;
  }

  public void setMacAddress (String macAddress) {
    this.macAddress = macAddress;
  }

  public String getPassword () {
    return password;
  }

  public void setPassword (String password) {
    this.password = password;
  }

  @Override
  public String toString () {
    return "IOSAirPlayDestination [deviceName=" + deviceName + ", macAddress=" + macAddress + "]";
  }
}
