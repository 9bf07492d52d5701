/*
 * Carries one app's settings inside a check-in response as a Jackson-mapped bean with three
 * optional nested configurations. Unknown incoming keys are ignored. Each nested object is left
 * out of the serialized JSON when it is null, so a response holds only the sections a given app
 * needs.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v2.enrollment.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.SamsungSafeConfiguration;

import javax.xml.bind.annotation.XmlAttribute;

@JsonIgnoreProperties(ignoreUnknown=true)
public class AppInfoJson {

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty("gcm")
	private GCMConfiguration gcmConfiguration;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty("ios_mdm_agent")
	private IOSMDMAgent iosMdmAgent;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty("knox")
	private SamsungSafeConfiguration samsungSafeConfiguration;

	public AppInfoJson() {
	}

	/**
	 * Lists only the non-null sections, in field order. For example, with only
	 * samsungSafeConfiguration set, the result is "AppInfoJson [samsungSafeConfiguration=...]",
	 * with that object's own text inside.
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("AppInfoJson [");
		if (gcmConfiguration != null) {
			builder.append("gcmConfiguration=");
			builder.append(gcmConfiguration);
			builder.append(", ");
		}
		if (iosMdmAgent != null) {
			builder.append("iosMdmAgent=");
			builder.append(iosMdmAgent);
			builder.append(", ");
		}
		if (samsungSafeConfiguration != null) {
			builder.append("samsungSafeConfiguration=");
			builder.append(samsungSafeConfiguration);
		}
		builder.append("]");
		return builder.toString();
	}

	public GCMConfiguration getGcmConfiguration() {
		return gcmConfiguration;
	}

	public void setGcmConfiguration(final GCMConfiguration gcmConfiguration) {
		this.gcmConfiguration = gcmConfiguration;
	}

	public IOSMDMAgent getIosMdmAgent() {
		return iosMdmAgent;
	}

	public void setIosMdmAgent(final IOSMDMAgent iosMdmAgent) {
		this.iosMdmAgent = iosMdmAgent;
	}

	public SamsungSafeConfiguration getSamsungSafeConfiguration() {
		return samsungSafeConfiguration;
	}

	public void setSamsungSafeConfiguration(final SamsungSafeConfiguration samsungSafeConfiguration) {
		this.samsungSafeConfiguration = samsungSafeConfiguration;
	}

	/**
	 * Holds a single URL. The XmlAttribute name matches the JSON key, so the value keeps the name
	 * "url" in both the XML and the JSON mapping.
	 */
	@JsonIgnoreProperties(ignoreUnknown=true)
	public static class IOSMDMAgent {
		
		@XmlAttribute(name="url")
		@JsonProperty("url")
		private String url;

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}
	
	/**
	 * Holds the sender id, read and written as "sender_id" both as a JSON property and as an XML
	 * attribute.
	 */
	@JsonIgnoreProperties(ignoreUnknown=true)
	public static class GCMConfiguration {
		
		@XmlAttribute(name = "sender_id")
		@JsonProperty("sender_id")
		private String senderId;

		public String getSenderId() {
			return senderId;
		}

		public void setSenderId(String senderId) {
			this.senderId = senderId;
		}
	}
}
