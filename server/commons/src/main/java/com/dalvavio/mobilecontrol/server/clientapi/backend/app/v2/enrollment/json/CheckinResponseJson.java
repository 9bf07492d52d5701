/*
 * Models a check-in response body as JSON that Jackson reads and writes through the annotated
 * private fields, using snake_case keys such as "device_id". Core fields (API versions, server
 * version, device id, platform, url) are written even when null. The server type, SCEP block and
 * five app-info entries are left out of output whenever they are null. SCEP settings nest a
 * SCEPSubject. All three classes skip unknown properties on input, so extra keys in received JSON
 * do not cause errors.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.enrollment.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.enrollment.ServerType;

import java.util.Arrays;

/**
 * With ignoreUnknown, keys in the input that match no field are dropped rather than making
 * deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckinResponseJson
{
	/**
	 * Has no NON_NULL rule, so an unset array is written as "supported_api_versions": null rather
	 * than left out.
	 */
	@JsonProperty("supported_api_versions")
	private String[] supportedApiVersions;

	@JsonProperty("server_version")
	private String serverVersion;

	@JsonProperty("device_id")
	private String deviceId;

	@JsonProperty("platform")
	private String platform;

	@JsonProperty("url")
	private String url;

	/**
	 * NON_NULL here and on the fields below drops the key from output when the value is null, so a
	 * response without SCEP or app entries carries no such keys.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty(value = "server_type", required = false)
	private ServerType serverType;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty("scep")
	private SCEP scep;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty(value = "smc", required = false)
	private AppInfoJson smcApp;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty(value = "smsec", required = false)
	private AppInfoJson smsecApp;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty(value = "sse", required = false)
	private AppInfoJson sseApp;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty(value = "ssw", required = false)
	private AppInfoJson sswApp;

	/**
	 * The JSON key is "3rd", which is not a valid Java identifier, so it maps onto thirdApp.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty(value = "3rd", required = false)
	private AppInfoJson thirdApp;

	@Override
	public String toString()
	{
		// Appends only non-null fields, each as name=value, so unset fields do not appear at all.
		final StringBuilder builder = new StringBuilder();
		builder.append("CheckinResponseJson [");
		if ( supportedApiVersions != null )
		{
			builder.append("supportedApiVersions=");
			// Arrays.toString prints the elements, e.g. ["2","3"] gives "supportedApiVersions=[2,
			// 3], ", where appending the array directly would print only its type and hash.
			builder.append(Arrays.toString(supportedApiVersions));
			builder.append(", ");
		}
		if ( serverVersion != null )
		{
			builder.append("serverVersion=");
			builder.append(serverVersion);
			builder.append(", ");
		}
		if ( deviceId != null )
		{
			builder.append("deviceId=");
			builder.append(deviceId);
			builder.append(", ");
		}
		if ( platform != null )
		{
			builder.append("platform=");
			builder.append(platform);
			builder.append(", ");
		}
		if ( url != null )
		{
			builder.append("url=");
			builder.append(url);
			builder.append(", ");
		}
		if ( serverType != null )
		{
			builder.append("serverType=");
			builder.append(serverType);
			builder.append(", ");
		}
		if ( scep != null )
		{
			builder.append("scep=");
			// Uses SCEP's own toString; no override is defined in this class.
			builder.append(scep);
			builder.append(", ");
		}
		if ( smcApp != null )
		{
			builder.append("smcApp=");
			builder.append(smcApp);
			builder.append(", ");
		}
		if ( smsecApp != null )
		{
			builder.append("smsecApp=");
			builder.append(smsecApp);
			builder.append(", ");
		}
		if ( sseApp != null )
		{
			builder.append("sseApp=");
			builder.append(sseApp);
			builder.append(", ");
		}
		if ( sswApp != null )
		{
			builder.append("sswApp=");
			builder.append(sswApp);
			builder.append(", ");
		}
		// thirdApp is appended last and is the only field without a following ", " separator.
		if ( thirdApp != null )
		{
			builder.append("thirdApp=");
			builder.append(thirdApp);
		}
		builder.append("]");
		return builder.toString();
	}

	public SCEP getScep()
	{
		return scep;
	}

	public void setScep(SCEP scep)
	{
		this.scep = scep;
	}

	/**
	 * Returns the stored array itself, so changes the caller makes to its elements show up in this
	 * object.
	 */
	public String[] getSupportedApiVersions()
	{
		return supportedApiVersions;
	}

	public void setSupportedApiVersions(String[] supportedApiVersions)
	{
		this.supportedApiVersions = supportedApiVersions;
	}

	public String getServerVersion()
	{
		return serverVersion;
	}

	public void setServerVersion(String serverVersion)
	{
		this.serverVersion = serverVersion;
	}

	public String getDeviceId()
	{
		return deviceId;
	}

	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}

	public String getUrl()
	{
		return url;
	}

	public ServerType getServerType()
	{
		return serverType;
	}

	public void setServerType(ServerType serverType)
	{
		this.serverType = serverType;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public AppInfoJson getSmcApp()
	{
		return smcApp;
	}

	public void setSmcApp(AppInfoJson smcApp)
	{
		this.smcApp = smcApp;
	}

	public String getPlatform()
	{
		return platform;
	}

	public void setPlatform(String platform)
	{
		this.platform = platform;
	}

	public AppInfoJson getSmsecApp()
	{
		return smsecApp;
	}

	public void setSmsecApp(AppInfoJson smsecApp)
	{
		this.smsecApp = smsecApp;
	}

	public AppInfoJson getSseApp()
	{
		return sseApp;
	}

	public void setSseApp(AppInfoJson sseApp)
	{
		this.sseApp = sseApp;
	}

	public AppInfoJson getSswApp()
	{
		return sswApp;
	}

	public void setSswApp(AppInfoJson sswApp)
	{
		this.sswApp = sswApp;
	}

	public AppInfoJson getThirdApp()
	{
		return thirdApp;
	}

	public void setThirdApp(AppInfoJson thirdApp)
	{
		this.thirdApp = thirdApp;
	}

	/**
	 * Holds the SCEP settings nested under "scep". Its "url" key maps to scepUrl, separate from
	 * the outer response's url.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class SCEP
	{
		@JsonProperty("challenge")
		private String challenge;

		@JsonProperty("key_type")
		private String keyType;

		/**
		 * Integer rather than int, so a missing "key_usage" stays null instead of becoming 0.
		 */
		@JsonProperty("key_usage")
		private Integer keyUsage;

		/**
		 * Integer for the same reason: an absent "key_size" reads as null, not 0.
		 */
		@JsonProperty("key_size")
		private Integer keySize;

		@JsonProperty("subject")
		private SCEPSubject subject;

		@JsonProperty("url")
		private String scepUrl;

		public String getChallenge()
		{
			return challenge;
		}

		public void setChallenge(String challenge)
		{
			this.challenge = challenge;
		}

		public String getKeyType()
		{
			return keyType;
		}

		public void setKeyType(String keyType)
		{
			this.keyType = keyType;
		}

		public Integer getKeyUsage()
		{
			return keyUsage;
		}

		public void setKeyUsage(Integer keyUsage)
		{
			this.keyUsage = keyUsage;
		}

		public Integer getKeySize()
		{
			return keySize;
		}

		public void setKeySize(Integer keySize)
		{
			this.keySize = keySize;
		}

		public SCEPSubject getSubject()
		{
			return subject;
		}

		public void setSubject(SCEPSubject subject)
		{
			this.subject = subject;
		}

		public String getScepUrl()
		{
			return scepUrl;
		}

		public void setScepUrl(String scepUrl)
		{
			this.scepUrl = scepUrl;
		}
	}

	/**
	 * Subject fields for the SCEP block. It also ignores unknown keys, so only organization and
	 * common name are read.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class SCEPSubject
	{
		@JsonProperty("organization")
		private String organization;

		/**
		 * The JSON key is the all-lowercase "commonname", not snake_case like the other keys.
		 */
		@JsonProperty("commonname")
		private String commonName;

		public String getOrganization()
		{
			return organization;
		}

		public void setOrganization(String organization)
		{
			this.organization = organization;
		}

		public String getCommonName()
		{
			return commonName;
		}

		public void setCommonName(String commonName)
		{
			this.commonName = commonName;
		}
	}

}
