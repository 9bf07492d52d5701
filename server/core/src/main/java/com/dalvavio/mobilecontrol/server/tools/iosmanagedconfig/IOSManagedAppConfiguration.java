/*
 * Holds an iOS managed app configuration, a list of parameters plus an optional VPN UUID, and
 * converts it to and from JSON with Jackson. readFromBytes builds an instance from JSON bytes and
 * toJsonString writes the current state back, both through the getters and setters Jackson binds
 * as bean properties. Unknown JSON properties are skipped because of the class annotation, and
 * Jackson failures are rewrapped as the project's ParseException or UnknownException with the
 * cause kept.
 */
package com.dalvavio.mobilecontrol.server.tools.iosmanagedconfig;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.exception.UnknownException;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IOSManagedAppConfiguration {
	
    /**
     * Starts as an empty list so JSON without params yields no parameters; an explicit null from
     * JSON or setParams can still clear it, which toString allows for.
     */
    private List<IOSManagedAppConfigurationParam> params = new ArrayList<>();
    private String vpnUUID;

    public IOSManagedAppConfiguration() {
    }
    
    public static IOSManagedAppConfiguration readFromBytes(byte[] bytes) throws ParseException {
    	ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.readValue(bytes, IOSManagedAppConfiguration.class);
        } catch (Exception e) {
            throw new ParseException("could not read ios managed app configuration from json", e);
        }
    }
    
    public String toJsonString() throws UnknownException {
        ObjectMapper mapper = new ObjectMapper();
        StringWriter sw = new StringWriter();
        try {
            mapper.writeValue(sw, this);
        } catch (Exception e) {
            throw new UnknownException("could not write json string", e);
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
		// A null list drops the whole params section rather than printing an empty one.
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
