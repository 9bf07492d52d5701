/*
 * Holds an iOS managed app configuration, a list of parameters plus a VPN UUID, and converts it to
 * and from JSON with Jackson. readFromBytes builds an instance from JSON bytes, and toJsonString
 * writes one back through the getters. Each wraps any failure in an unchecked JsonException.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.app;

import com.dalvavio.mobilecontrol.server.tools.iosmanagedconfig.IOSManagedAppConfigurationParam;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.json.JsonException;

/**
 * Unknown JSON keys are skipped rather than rejected, so input that carries extra fields still
 * reads.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class IOSManagedAppConfiguration {
	/**
	 * Starts empty, so a new instance serializes params as an empty list; setParams can still
	 * store null, which toString checks for.
	 */
	private List<IOSManagedAppConfigurationParam> params = new ArrayList<IOSManagedAppConfigurationParam>();
	private String vpnUUID;
	
	public static IOSManagedAppConfiguration readFromBytes(byte[] bytes) {
		ObjectMapper mapper= new ObjectMapper();
		try {
			return mapper.readValue(bytes, IOSManagedAppConfiguration.class);
		} catch (Exception e) {
			throw new JsonException("could not read ios managed app configuration from json", e);
		}
	}

	public String toJsonString() {
		ObjectMapper mapper= new ObjectMapper();
		StringWriter sw = new StringWriter();
		try {
			mapper.writeValue(sw, this);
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
        if (params != null) {
            builder.append("params=[");
            // Each parameter is followed by "; ", including the last one.
            for(IOSManagedAppConfigurationParam param: params) {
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
