/*
 * Carries per-device settings for ActiveSync mail and calendar: license, account and device
 * identifiers, and several string or enum options, mapped to and from JSON with Jackson. On
 * reading, keys that match no declared property go through the any-setter into the other map. On
 * writing, the any-getter puts those entries back as top-level keys, so extra string settings
 * survive a round trip. Null fields are left out of the output. Nested enums list the values
 * allowed for the viewer, sharing and notification options.
 */
package com.dalvavio.mobilecontrol.server.commons.sophoscontainer.sse;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonRootName(value = "sse")
public class SseConfiguration
{

	@JsonProperty(value="license", required = true)
	protected String license;
	
	@JsonProperty(value="activeSyncId", required = true)
	protected String activeSyncId;
	
	@JsonProperty(value="userEmail", required = true)
	protected String userEmail;
	
	@JsonProperty(value="deviceSerialNumber", required = true)
	protected String deviceSerialNumber;
	
	@JsonProperty(value="activeSyncUser", required = true)
	protected String activeSyncUser;
	
	@JsonProperty(value="activeSyncServer", required = true)
	protected String activeSyncServer;
	
	/**
	 * The Java field and its accessors say supportContactEmail, but the JSON key is
	 * "recipientCertificateEmail"; search by the key when tracing stored documents.
	 */
	@JsonProperty(value="recipientCertificateEmail", required = true)
	protected String supportContactEmail;
	
	@JsonProperty(value="activeSyncDomain", required = false)
	protected String  activeSyncDomain;
	
	@JsonProperty(value="eventLocationDetection", required = false)
	protected String eventLocationDetection;
	
	@JsonProperty(value="eventTitleDetection", required = false)
	protected String eventTitleDetection;

	/**
	 * Kept as a string rather than a number, so no range or unit check happens here.
	 */
	@JsonProperty(value="maximumEmailSize", required = false)
	private String maximumEmailSize;

	@JsonProperty(value="exportContactsToDevice", required = false)
	protected String exportContactsToDevice;
	
	@JsonProperty(value="denyCopyCut", required = false)
	protected String denyCopyCut;

	@JsonProperty(value="showNewEmailInNotificationCenter", required = false)
	protected ShowEmailNotificationOptions showNewEmailInNotificationCenter;
	
	@JsonProperty(value="openInViewer", required = false)
	protected OpenInViewerState openInViewer;

	
	/**
	 * Starts as an empty HashMap so that set() can add entries during deserialization without a
	 * null check.
	 */
	protected Map<String, String> other = new HashMap<>();


	public static enum OpenInViewerState {
		NONE, ALL
	};


	public static enum AllowSharingState {
		WITH_ALL_APPS, CONTAINER_APPS_ONLY
	};


	public static enum ShowEmailNotificationOptions {
		DEACTIVATED, SENDER, SENDER_SUBJECT, SENDER_SUBJECT_PREVIEW, NUMBER_OF_UNREAD_EMAILS_ONLY
	};


	/**
	 * Stores every argument as given, including the other map reference; if other is null, later
	 * set() calls throw NullPointerException and any() returns null.
	 */
	public SseConfiguration(String license, String activeSyncId, String userEmail, String deviceSerialNumber, String activeSyncUser, String activeSyncServer,
			String supportContactEmail, String activeSyncDomain, String eventLocationDetection, String eventTitleDetection, String maximumEmailSize, String exportContactsToDevice,
			String denyCopyCut, ShowEmailNotificationOptions showNewEmailInNotificationCenter, OpenInViewerState openInViewer, Map<String, String> other)
	{
		super();
		this.license = license;
		this.activeSyncId = activeSyncId;
		this.userEmail = userEmail;
		this.deviceSerialNumber = deviceSerialNumber;
		this.activeSyncUser = activeSyncUser;
		this.activeSyncServer = activeSyncServer;
		this.supportContactEmail = supportContactEmail;
		this.activeSyncDomain = activeSyncDomain;
		this.eventLocationDetection = eventLocationDetection;
		this.eventTitleDetection = eventTitleDetection;
		this.maximumEmailSize = maximumEmailSize;
		this.exportContactsToDevice = exportContactsToDevice;
		this.denyCopyCut = denyCopyCut;
		this.showNewEmailInNotificationCenter = showNewEmailInNotificationCenter;
		this.openInViewer = openInViewer;
		this.other = other;
	}


	/**
	 * Used by Jackson; leaves every field null except other, which stays an empty map.
	 */
	public SseConfiguration()
	{

	}


	public String getLicense()
	{
		return license;
	}


	public void setLicense(String license)
	{
		this.license = license;
	}


	public String getUserEmail()
	{
		return userEmail;
	}


	public void setUserEmail(String userEmail)
	{
		this.userEmail = userEmail;
	}


	public String getDeviceSerialNumber()
	{
		return deviceSerialNumber;
	}


	public void setDeviceSerialNumber(String deviceSerialNumber)
	{
		this.deviceSerialNumber = deviceSerialNumber;
	}


	public String getActiveSyncUser()
	{
		return activeSyncUser;
	}


	public void setActiveSyncUser(String activeSyncUser)
	{
		this.activeSyncUser = activeSyncUser;
	}


	public String getActiveSyncServer()
	{
		return activeSyncServer;
	}


	public void setActiveSyncServer(String activeSyncServer)
	{
		this.activeSyncServer = activeSyncServer;
	}


	public String getSupportContactEmail()
	{
		return supportContactEmail;
	}


	public void setSupportContactEmail(String supportContactEmail)
	{
		this.supportContactEmail = supportContactEmail;
	}


	public String getActiveSyncDomain()
	{
		return activeSyncDomain;
	}


	public void setActiveSyncDomain(String activeSyncDomain)
	{
		this.activeSyncDomain = activeSyncDomain;
	}


	public String getEventLocationDetection()
	{
		return eventLocationDetection;
	}


	public void setEventLocationDetection(String eventLocationDetection)
	{
		this.eventLocationDetection = eventLocationDetection;
	}


	public String getEventTitleDetection()
	{
		return eventTitleDetection;
	}


	public void setEventTitleDetection(String eventTitleDetection)
	{
		this.eventTitleDetection = eventTitleDetection;
	}




	public OpenInViewerState getOpenInViewer()
	{
		return openInViewer;
	}


	public void setOpenInViewer(OpenInViewerState openInViewer)
	{
		this.openInViewer = openInViewer;
	}


	public String getActiveSyncId()
	{
		return activeSyncId;
	}


	public void setActiveSyncId(String activeSyncId)
	{
		this.activeSyncId = activeSyncId;
	}


	public ShowEmailNotificationOptions getShowNewEmailInNotificationCenter()
	{
		return showNewEmailInNotificationCenter;
	}


	public void setShowNewEmailInNotificationCenter(ShowEmailNotificationOptions showNewEmailInNotificationCenter)
	{
		this.showNewEmailInNotificationCenter = showNewEmailInNotificationCenter;
	}


	/**
	 * Jackson writes each entry of this map as its own top-level key beside the declared
	 * properties; the live map is returned, not a copy.
	 */
	@JsonAnyGetter
	public Map<String, String> any()
	{
		return other;
	}


	/**
	 * Jackson calls this once per unmatched key; a key that appears again overwrites the earlier
	 * value.
	 */
	@JsonAnySetter
	public void set(String name, String value)
	{
		other.put(name, value);
	}


	/**
	 * Replaces the map reference instead of merging, so later set() calls write into the caller's
	 * map.
	 */
	public void setAll(Map<String, String> other)
	{
		this.other = other;
	}

	/**
	 * Returns the raw string exactly as it was stored.
	 */
	public String getMaximumEmailSize() { return maximumEmailSize; }

	public void setMaximumEmailSize(String maximumEmailSize) { this.maximumEmailSize = maximumEmailSize; }

	public String getDenyCopyCut()
	{
		return denyCopyCut;
	}


	/**
	 * Like the other string options, the value is stored unchecked.
	 */
	public void setDenyCopyCut(String denyCopyCut) { this.denyCopyCut = denyCopyCut; }

	public String getExportContactsToDevice() { return exportContactsToDevice; }

	/**
	 * A null value leaves the key out of the next serialization.
	 */
	public void setExportContactsToDevice(String exportContactsToDevice) { this.exportContactsToDevice = exportContactsToDevice; }
}
