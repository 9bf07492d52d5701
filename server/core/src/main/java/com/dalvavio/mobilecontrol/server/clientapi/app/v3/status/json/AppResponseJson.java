package com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Abstract base class for app response POJO classes.
 */
public abstract class AppResponseJson {

	/** The commands issued by the server */
	@JsonProperty(value = "commands", required = true)
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	protected List<CommandJson> commands;

	/** The features of the app on this device as sent by the server. */
	@JsonProperty(value ="features", required = true)
	protected List<String> features;
    
    /** The device specific informations sent from the server to the app. */
    @JsonProperty(value = "server_device_information", required = false)
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
    protected ServerDeviceInformationJson serverDeviceInformation;


	/**
	 * Null fields are left out of the text instead of being printed as null.
	 */
	@Override
	public String toString() {
		return "AppResponseJson [" + (commands != null ? "commands=" + commands
				+ ", " : "") + (features != null ? "features=" + features + ", " : "")
				+ (serverDeviceInformation != null ? "serverDeviceInformation=" + serverDeviceInformation : "")
				+ "]";
	}

	/**
	 * Because of NON_NULL, a null list leaves commands out of the serialized response even though
	 * it is marked required; an empty list is still written as [].
	 */
	public List<CommandJson> getCommands() {
		return commands;
	}

	public void setCommands(List<CommandJson> commands) {
		this.commands = commands;
	}

	/**
	 * Unlike commands, features has no NON_NULL rule, so a null list is written as "features":
	 * null.
	 */
	public List<String> getFeatures() {
        return features;
    }

	public void setFeatures(List<String> features) {
        this.features = features;
    }

	public ServerDeviceInformationJson getServerDeviceInformation() {
		return serverDeviceInformation;
	}

	public void setServerDeviceInformation(ServerDeviceInformationJson serverDeviceInformation) {
		this.serverDeviceInformation = serverDeviceInformation;
	}
}
