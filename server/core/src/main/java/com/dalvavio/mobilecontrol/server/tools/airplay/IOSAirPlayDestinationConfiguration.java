/*
 * Holds a list of AirPlay destination entries and converts it to and from JSON with Jackson:
 * readFromBytes parses a byte array into a new instance, and toJsonString writes the current one
 * back. Each method turns any failure into its own checked exception, ParseException or
 * UnknownException, and keeps the cause. The params list is the only state and maps to the JSON
 * property of the same name.
 */
package com.dalvavio.mobilecontrol.server.tools.airplay;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.exception.UnknownException;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Unknown JSON keys are skipped rather than failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IOSAirPlayDestinationConfiguration {
  List<IOSAirPlayDestination> params = new ArrayList<IOSAirPlayDestination>();

  public static IOSAirPlayDestinationConfiguration readFromBytes (byte[] jsonData) throws ParseException {
    ObjectMapper om = new ObjectMapper();
    try {
      return om.readValue(jsonData, IOSAirPlayDestinationConfiguration.class);
    } catch (Exception e) {
      throw new ParseException("could not read ios managed app configuration from json", e);
    }
  }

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

  public List<IOSAirPlayDestination> getParams () {
    return params;
  }

  public void setParams (List<IOSAirPlayDestination> params) {
    this.params = params;
  }

  @Override
  public String toString () {
    StringBuilder builder = new StringBuilder();
    builder.append("IOSManagedAppConfiguration [");
    // A null list, which setParams allows, leaves the params section out of the text.
    if (params != null) {
      builder.append("params=[");
      for (IOSAirPlayDestination param : params) {
        builder.append(param);
        builder.append("; ");
      }
      builder.append("];");
    }
    builder.append("]");
    return builder.toString();
  }
}
