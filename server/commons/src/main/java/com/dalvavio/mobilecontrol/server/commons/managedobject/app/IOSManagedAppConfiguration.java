/*
 * iOS managed app configuration, holding a list of parameters and a VPN UUID, which Jackson maps
 * to and from JSON. readFromBytes parses bytes with the shared JSONTools mapper and ignores
 * unknown properties. toJsonString writes the object back out. Any failure either way, such as
 * malformed JSON or a write error, is wrapped in an unchecked javax.json JsonException with the
 * original as its cause, so callers need no checked-exception handling.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.app;

import com.dalvavio.mobilecontrol.server.tools.iosmanagedconfig.IOSManagedAppConfigurationParam;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.json.JsonException;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IOSManagedAppConfiguration {

  /**
   * Starts as an empty list, so JSON without a "params" key leaves it empty. An explicit null in
   * the JSON or setParams(null) can still make it null.
   */
  private List<IOSManagedAppConfigurationParam> params = new ArrayList<IOSManagedAppConfigurationParam>();

  private String vpnUUID;

  public static IOSManagedAppConfiguration readFromBytes(byte[] bytes) {
    try {
      return JSONTools.OBJECT_MAPPER.readValue(bytes, IOSManagedAppConfiguration.class);
    } catch (Exception e) {
      throw new JsonException("could not read ios managed app configuration from json", e);
    }
  }

  public String toJsonString() {

    StringWriter sw = new StringWriter();

    try {
      JSONTools.OBJECT_MAPPER.writeValue(sw, this);
    } catch (Exception e) {
      throw new JsonException("could not write json string", e);
    }

    return sw.toString();
  }

  public List<IOSManagedAppConfigurationParam> getParams() {
    return params;
  }

  public void setParams(List<IOSManagedAppConfigurationParam> params) {
    this.params = params;
  }

  public String getVpnUUID() {
    return vpnUUID;
  }

  public void setVpnUUID(String vpnUUID) {
    this.vpnUUID = vpnUUID;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("IOSManagedAppConfiguration [");
    // A null params list is skipped rather than iterated, and the vpnUUID part is left out when it
    // is null.
    if (params != null) {
      builder.append("params=[");
      for (IOSManagedAppConfigurationParam param : params) {
        builder.append(param);
        builder.append("; ");
      }
      builder.append("];");
    }
    if (vpnUUID != null) {
      builder.append("vpnUUID=");
      builder.append(vpnUUID);
    }
    builder.append("]");
    return builder.toString();
  }
}
