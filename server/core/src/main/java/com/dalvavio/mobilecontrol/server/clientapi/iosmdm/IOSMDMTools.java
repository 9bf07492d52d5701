/*
 * Builds the XML property-list commands that an iOS MDM server queues for a device, and reads the
 * plist answers the device sends back. Every command carries a CommandUUID whose high 64 bits are
 * the transition id and whose low 64 bits are a per-command constant from IOSMDMCommand, so one
 * value records both the transition and the command kind. Simple commands fill fixed XML templates
 * with String.format, while commands with optional or typed fields are assembled as dd-plist
 * NSDictionary trees and serialised. Parsed answers become InstalledProfile, InstalledAppInfoEntry
 * and InstalledApp objects that synchronizeInstalledProfiles and parseManagedAppsResult merge, and
 * request bodies are checked against the device's stored client certificate with Bouncy Castle
 * CMS. The class holds no data besides the logger and constant templates.
 */
package com.dalvavio.mobilecontrol.server.clientapi.iosmdm;

import com.dd.plist.NSArray;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppRevision;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppType;
import com.dalvavio.mobilecontrol.server.managedobject.revision.RevisionAction;
import com.dalvavio.mobilecontrol.server.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.airplay.IOSAirPlayDestination;
import com.dalvavio.mobilecontrol.server.tools.iosmanagedconfig.IOSManagedAppConfiguration;
import com.dalvavio.mobilecontrol.server.tools.iosmanagedconfig.IOSManagedAppConfigurationParam;
import com.dalvavio.mobilecontrol.server.tools.x509.CertTools;
import com.dalvavio.mobilecontrol.server.transition.Transition;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.jboss.logging.Logger;

public final class IOSMDMTools {

	private static Logger logger = Logger.getLogger(IOSMDMTools.class);

	/**
	 * Template for commands without parameters: the first %s takes the CommandUUID and the second
	 * the RequestType. Both go in unescaped, and every caller here passes a generated UUID and a
	 * fixed request name.
	 */
	private static final String SIMPLE_REQUEST_TEMPLATE_PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">" +
			"<plist version=\"1.0\">" +
				"<dict>" +
					"<key>CommandUUID</key>" +
					"<string>%s</string>" +
					"<key>Command</key>" +
					"<dict>" +
						"<key>RequestType</key>" +
						"<string>%s</string>" +
					"</dict>" +
				"</dict>" +
			"</plist>";

	/**
	 * Shared by RemoveProfile and RemoveApplication: the slots are CommandUUID, RequestType and
	 * Identifier, filled in that order, and the identifier is inserted as given, without XML
	 * escaping.
	 */
	private static final String REMOVE_OBJECT_COMMAND_PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">" +
			"<plist version=\"1.0\">" +
				"<dict>" +
					"<key>CommandUUID</key>" +
					"<string>%s</string>" +
					"<key>Command</key>" +
					"<dict>" +
						"<key>RequestType</key>" +
						"<string>%s</string>" +
						"<key>Identifier</key>" +
						"<string>%s</string>" +
					"</dict>" +
				"</dict>" +
			"</plist>";

	/**
	 * The request type is fixed here, so only two slots remain: the CommandUUID, then the UUID of
	 * the provisioning profile to delete.
	 */
	private static final String REMOVE_PROVISIONING_PROFILE_COMMAND_PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">" +
			"<plist version=\"1.0\">" +
				"<dict>" +
					"<key>CommandUUID</key>" +
					"<string>%s</string>" +
					"<key>Command</key>" +
					"<dict>" +
						"<key>RequestType</key>" +
						"<string>RemoveProvisioningProfile</string>" +
						"<key>UUID</key>" +
						"<string>%s</string>" +
					"</dict>" +
				"</dict>" +
			"</plist>";

	/**
	 * One slot for the CommandUUID; the query list is fixed, so asking the device for another
	 * field means adding a <string> entry to this array.
	 */
	private static final String REQUEST_DEVICE_INFORMATION_PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">" +
			"<plist version=\"1.0\">" +
				"<dict>" +
					"<key>CommandUUID</key>" +
					"<string>%s</string>" +
					"<key>Command</key>" +
					"<dict>" +
						"<key>RequestType</key>" +
						"<string>DeviceInformation</string>" +
						"<key>Queries</key>" +
						"<array>" +
							"<string>DeviceName</string>" +
							"<string>OSVersion</string>" +
							"<string>BuildVersion</string>" +
							"<string>ModelName</string>" +
							"<string>Model</string>" +
							"<string>ProductName</string>" +
							"<string>SerialNumber</string>" +
							"<string>DeviceCapacity</string>" +
							"<string>AvailableDeviceCapacity</string>" +
							"<string>IMEI</string>" +
							"<string>MEID</string>" +
							"<string>ModemFirmwareVersion</string>" +
							"<string>ICCID</string>" +
							"<string>BluetoothMAC</string>" +
							"<string>WiFiMAC</string>" +
							"<string>CurrentCarrierNetwork</string>" +
							"<string>SIMCarrierNetwork</string>" +
							"<string>CarrierSettingsVersion</string>" +
							"<string>PhoneNumber</string>" +
							"<string>DataRoamingEnabled</string>" +
							"<string>SIMMCC</string>" +
							"<string>SIMMNC</string>" +
							"<string>SubscriberMCC</string>" +
							"<string>SubscriberMNC</string>" +
							"<string>CurrentMCC</string>" +
							"<string>CurrentMNC</string>" +
							"<string>IsRoaming</string>" +
							"<string>CellularTechnology</string>" +
							"<string>BatteryLevel</string>" +
							"<string>SubscriberCarrierNetwork</string>" +
							"<string>VoiceRoamingEnabled</string>" +
							"<string>IsSupervised</string>" +
							"<string>IsDeviceLocatorServiceEnabled</string>" +
							"<string>IsDoNotDisturbInEffect</string>" +
							"<string>EthernetMACs</string>" +
							"<string>PersonalHotspotEnabled</string>" +
							"<string>EASDeviceIdentifier</string>" +
							"<string>IsActivationLockEnabled</string>" +
						"</array>" +
					"</dict>" +
				"</dict>" +
			"</plist>";

	/**
	 * The payload slot sits inside <data>, which in plist XML holds base64 text; String.format
	 * copies the argument as is, so the caller must pass the profile already base64-encoded.
	 */
	private static final String INSTALL_PROFILE_PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">" +
			"<plist version=\"1.0\">" +
				"<dict>" +
					"<key>CommandUUID</key>" +
					"<string>%s</string>" +
					"<key>Command</key>" +
					"<dict>" +
						"<key>RequestType</key>" +
						"<string>InstallProfile</string>" +
						"<key>Payload</key>" +
						"<data>" +
						"%s" +
						"</data>" +
					"</dict>" +
				"</dict>" +
			"</plist>";

	/**
	 * Same layout as INSTALL_PROFILE_PLIST under the key ProvisioningProfile; the second slot
	 * again needs base64 text.
	 */
	private static final String INSTALL_PROVISIONING_PROFILE_PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">" +
			"<plist version=\"1.0\">" +
				"<dict>" +
					"<key>CommandUUID</key>" +
					"<string>%s</string>" +
					"<key>Command</key>" +
					"<dict>" +
						"<key>RequestType</key>" +
						"<string>InstallProvisioningProfile</string>" +
						"<key>ProvisioningProfile</key>" +
						"<data>" +
						"%s" +
						"</data>" +
					"</dict>" +
				"</dict>" +
			"</plist>";

	/**
	 * After the CommandUUID come two fragment slots, filled with LOCK_DEVICE_MSG and then
	 * LOCK_DEVICE_PHONENUMBER; an empty string in a slot leaves that key out of the command
	 * entirely.
	 */
	private static final String LOCK_DEVICE_PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">" +
			"<plist version=\"1.0\">" +
				"<dict>" +
					"<key>CommandUUID</key>" +
					"<string>%s</string>" +
					"<key>Command</key>" +
					"<dict>" +
						"<key>RequestType</key>" +
						"<string>DeviceLock</string>" +
						"%s" +
						"%s" +
					"</dict>" +
				"</dict>" +
			"</plist>";

	/**
	 * Key/value fragment spliced into LOCK_DEVICE_PLIST; its %s receives the lock message after
	 * escapeXml.
	 */
	private static final String LOCK_DEVICE_MSG = "<key>Message</key>" +
			"<string>%s</string>";

	/**
	 * Phone-number counterpart of LOCK_DEVICE_MSG, also filled with escaped text.
	 */
	private static final String LOCK_DEVICE_PHONENUMBER = "<key>PhoneNumber</key>" +
			"<string>%s</string>";

	/**
	 * UnlockToken is a <data> element, so the unlockToken string passed to
	 * createClearPasscodeCommand must already be base64 text.
	 */
	private static final String CLEAR_PASSCODE_PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">" +
			"<plist version=\"1.0\">" +
				"<dict>" +
					"<key>CommandUUID</key>" +
					"<string>%s</string>" +
					"<key>Command</key>" +
					"<dict>" +
						"<key>RequestType</key>" +
						"<string>ClearPasscode</string>" +
						"<key>UnlockToken</key>" +
						"<data>%s</data>" +
					"</dict>" +
				"</dict>" +
			"</plist>";

	/**
	 * The three slots after the CommandUUID take whole plist elements, PLIST_TRUE or PLIST_FALSE,
	 * in the fixed order DataRoaming, VoiceRoaming, PersonalHotspot; all three settings are always
	 * sent together.
	 */
	private static final String EXTENDED_SETTINGS_PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">" +
			"<plist version=\"1.0\">" +
				"<dict>" +
					"<key>CommandUUID</key>" +
					"<string>%s</string>" +
					"<key>Command</key>" +
					"<dict>" +
						"<key>RequestType</key>" +
						"<string>Settings</string>" +
						"<key>Settings</key>" +
						"<array>" +
							"<dict>" +
								"<key>Item</key>" +
								"<string>DataRoaming</string>" +
								"<key>Enabled</key>" +
								"%s" +
							"</dict>" +
							"<dict>" +
								"<key>Item</key>" +
								"<string>VoiceRoaming</string>" +
								"<key>Enabled</key>" +
								"%s" +
							"</dict>" +
							"<dict>" +
								"<key>Item</key>" +
								"<string>PersonalHotspot</string>" +
								"<key>Enabled</key>" +
								"%s" +
							"</dict>" +
						"</array>" +
					"</dict>" +
				"</dict>" +
			"</plist>";

	/**
	 * Only a CommandUUID slot: ActivationLockAllowedWhileSupervised is hard-coded to <true/>, so
	 * this command can only turn the option on.
	 */
	private static final String ACTIVATION_LOCK_PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">" +
			"<plist version=\"1.0\">" +
				"<dict>" +
					"<key>CommandUUID</key>" +
					"<string>%s</string>" +
					"<key>Command</key>" +
					"<dict>" +
						"<key>RequestType</key>" +
						"<string>Settings</string>" +
						"<key>Settings</key>" +
						"<array>" +
							"<dict>" +
								"<key>Item</key>" +
								"<string>MDMOptions</string>" +
								"<key>MDMOptions</key>" +
								"<dict>" +
									"<key>ActivationLockAllowedWhileSupervised</key>" +
									"<true/>" +
								"</dict>" +
							"</dict>" +
						"</array>" +
					"</dict>" +
				"</dict>" +
			"</plist>";

	/**
	 * Complete plist boolean elements rather than the words true/false, because each replaces a
	 * whole value element in EXTENDED_SETTINGS_PLIST.
	 */
	private static final String PLIST_TRUE = "<true/>";
	private static final String PLIST_FALSE = "<false/>";

	/**
	 * ManagementFlags bit mask: 1 (remove the app when the MDM profile is removed) plus 4 (prevent
	 * backup of app data) gives 5, sent by every install command here.
	 */
	private static final int INSTALL_APP_FLAGS_PREVENT_BACKUP_REMOVE_WITH_PROFILE = 1 + 4;

	/**
	 * Keys and values shared by the two Settings builders; PARAM_ITEM_VALUE_APPCONFIGURATION marks
	 * the item that carries an app's managed configuration.
	 */
	private static final String PARAM_ITEM = "Item";
	private static final String PARAM_ITEM_VALUE_APPCONFIGURATION = "ApplicationConfiguration";
	private static final String PARAM_CONFIGURATION = "Configuration";
	/**
	 * Same key in the install command built by createInstallSmcAppCommand and in the managed
	 * configuration built by createSmcAppRevision.
	 */
	private static final String SMC_APP_CONFIG_PARAM_ENROLLMENT_URL = "enrollmentUrl";

	/**
	 * Used with matches(), so the whole string must fit: an optional leading F, M, N or P, four
	 * letters or digits captured as "simplified", up to two capitals, an optional slash and up to
	 * two more capitals. Example: "MGL12B/A" splits into M, "GL12", "B", "/" and "A", so the
	 * result is "GL12".
	 */
	private static final Pattern MODEL_PATTERN_WITH_SOURCE_LETTER = Pattern.compile("[FMNP]?(?<simplified>[A-Z0-9]{4})[A-Z]{0,2}[/]{0,1}[A-Z]{0,2}?");
	/**
	 * Same shape without the leading letter, used when checkStringOnSourceLetter returns false;
	 * "GL12B/A" yields "GL12", and a bare four-character name such as "NABC" yields itself.
	 */
	private static final Pattern MODEL_PATTERN_WITHOUT_SOURCE_LETTER = Pattern.compile("(?<simplified>[A-Z0-9]{4})[A-Z]{0,2}[/]{0,1}[A-Z]{0,2}?");

	/**
	 * Bundle identifier given to the AppRevision built by createSmcAppRevision.
	 */
	public static final String SMC_MDM_CLIENT_IDENTIFIER = "com.dalvavio.mobilecontrol.mdmclient";
	/**
	 * App whose managed configuration createRemoveSswManagedSettingsPlist clears.
	 */
	public static final String SMC_ENC_APP_IDENTIFIER = "com.dalvavio.mobile.encryption";

	/**
	 * Private so the class, whose methods are all static, is never instantiated.
	 */
	private IOSMDMTools() {

	}

	/**
	 * Delegates to createRequestInstalledAppsCommand, so the first request is an
	 * InstalledApplicationList query whose UUID carries REQUEST_INSTALLED_APPS_ID.
	 */
	public static String getFirstIosDeviceInfoRequestCommand(Long transitionId) {
		return createRequestInstalledAppsCommand(transitionId);
	}

	public static String createRemoveProfileCommand(Long transitionId, String profileIdentifier) {
		// new UUID(high, low) puts the transition id in the high 64 bits and the command constant
		// in the low 64 bits; transition 42 renders as "00000000-0000-002a-" followed by the
		// constant. A null transitionId fails with NullPointerException on unboxing, as in every
		// builder of this shape.
		String commandUUID = new UUID(transitionId, IOSMDMCommand.REMOVE_PROFILE_ID).toString();
		return String.format(REMOVE_OBJECT_COMMAND_PLIST, commandUUID, "RemoveProfile", profileIdentifier);
	}

	public static String createRemoveProvisioningProfileCommand(Long transitionId, String profileIdentifier) {
		String commandUUID = new UUID(transitionId, IOSMDMCommand.REMOVE_PROVISIONING_PROFILE_ID).toString();
		return String.format(REMOVE_PROVISIONING_PROFILE_COMMAND_PLIST, commandUUID, profileIdentifier);
	}

	public static String createRemoveAppCommand(Long transitionId, String appIdentifier) {
		// Same template as RemoveProfile; only the request type and the command constant differ,
		// and the identifier here is the app's bundle identifier.
		String commandUUID = new UUID(transitionId, IOSMDMCommand.REMOVE_APP_ID).toString();
		return String.format(REMOVE_OBJECT_COMMAND_PLIST, commandUUID, "RemoveApplication", appIdentifier);
	}

	public static String createRequestDeviceInformationCommand(Long transitionId) {
		String commandUUID = new UUID(transitionId, IOSMDMCommand.REQUEST_DEVICE_INFO_ID).toString();
		return String.format(REQUEST_DEVICE_INFORMATION_PLIST, commandUUID);
	}

	public static String createEraseDeviceCommand(Long transitionId) {
		String commandUUID = new UUID(transitionId, IOSMDMCommand.WIPE_DEVICE_ID).toString();
		// Uses the parameterless template, so the erase command carries no extra keys.
		return String.format(SIMPLE_REQUEST_TEMPLATE_PLIST, commandUUID, "EraseDevice");
	}

	public static String createRequestSecurityInformationCommand(Long transitionId) {
		String commandUUID = new UUID(transitionId, IOSMDMCommand.REQUEST_SECURITY_INFO_ID).toString();
		return String.format(SIMPLE_REQUEST_TEMPLATE_PLIST, commandUUID, "SecurityInfo");
	}

	public static String createRequestInstalledAppsCommand(Long transitionId) {
		String commandUUID = new UUID(transitionId, IOSMDMCommand.REQUEST_INSTALLED_APPS_ID).toString();
		return String.format(SIMPLE_REQUEST_TEMPLATE_PLIST, commandUUID, "InstalledApplicationList");
	}

	public static String createRequestManagedAppsCommand(Long transitionId) {
		String commandUUID = new UUID(transitionId, IOSMDMCommand.REQUEST_MANAGED_APPS_LIST_ID).toString();
		return String.format(SIMPLE_REQUEST_TEMPLATE_PLIST, commandUUID, "ManagedApplicationList");
	}

	public static String createRequestProfilesCommand(Long transitionId) {
		String commandUUID = new UUID(transitionId, IOSMDMCommand.REQUEST_INSTALLED_PROFILES_ID).toString();
		return String.format(SIMPLE_REQUEST_TEMPLATE_PLIST, commandUUID, "ProfileList");
	}

	public static String createAllowActivationLockCommand(Long transitionId) {
		String commandUUID = new UUID(transitionId, IOSMDMCommand.ALLOW_ACTIVATION_LOCK_ID).toString();
		return String.format(ACTIVATION_LOCK_PLIST, commandUUID);
	}

	public static String createRequestActivationLockBypassCodeCommand(Long transitionId) {
		String commandUUID = new UUID(transitionId, IOSMDMCommand.REQUEST_ACTIVATION_LOCK_BYPASS_CODE_ID).toString();
		return String.format(SIMPLE_REQUEST_TEMPLATE_PLIST, commandUUID, "ActivationLockBypassCode");
	}

	public static String createRequestProvisioningProfilesCommand(Long transitionId) {
		String commandUUID = new UUID(transitionId, IOSMDMCommand.REQUEST_INSTALLED_PROVISIONING_PROFILES_ID).toString();
		return String.format(SIMPLE_REQUEST_TEMPLATE_PLIST, commandUUID, "ProvisioningProfileList");
	}

	public static String createRequestCertificatesCommand(Long transitionId) {
		String commandUUID = new UUID(transitionId, IOSMDMCommand.REQUEST_INSTALLED_CERTIFICATES_ID).toString();
		return String.format(SIMPLE_REQUEST_TEMPLATE_PLIST, commandUUID, "CertificateList");
	}

	public static String createRequestRestrictionsCommand(Long transitionId) {
		String commandUUID = new UUID(transitionId, IOSMDMCommand.REQUEST_RESTRICTIONS_ID).toString();
		return String.format(SIMPLE_REQUEST_TEMPLATE_PLIST, commandUUID, "Restrictions");
	}

	/**
	 * Message and phone number are each optional: null or empty leaves the slot as "" so the key
	 * is omitted, otherwise the text is XML-escaped and wrapped in its key/string fragment.
	 */
	public static String createLockDeviceCommand(Long transitionId, String lockMsg, String phonenumber) {
		String commandUUID = new UUID(transitionId, IOSMDMCommand.LOCK_DEVICE_ID).toString();

		String tmpMsg = "";
		if(lockMsg!=null && !lockMsg.isEmpty()){
			tmpMsg = String.format(LOCK_DEVICE_MSG, escapeXml(lockMsg));
		}

		String tmpPhonenumber = "";
		if(phonenumber!=null && !phonenumber.isEmpty()){
			tmpPhonenumber = String.format(LOCK_DEVICE_PHONENUMBER, escapeXml(phonenumber));
		}

		return String.format(LOCK_DEVICE_PLIST, commandUUID, tmpMsg, tmpPhonenumber);
	}

	// escapes user text that is inserted into a plist <string> element
	private static String escapeXml(String text) {
		// The & is replaced first; otherwise the & inside the entities added for < and > would be
		// escaped again, turning "a<b" into "a&amp;lt;b" instead of "a&lt;b". Quotes are left
		// alone, which is valid inside element text.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Built as an NSDictionary instead of a template, so dd-plist escapes the strings. Each
	 * destination field is added only when non-null and non-empty, so any subset of
	 * DestinationDeviceID, DestinationName and Password may be sent; the destination itself must
	 * not be null.
	 */
	public static String createRequestAirPlayCommand(Long transitionId, IOSAirPlayDestination destination) {
		String commandUUID = new UUID(transitionId, IOSMDMCommand.REQUEST_AIRPLAY_ID).toString();
		NSDictionary rootDict = new NSDictionary();
		rootDict.put("CommandUUID", commandUUID);
		NSDictionary commandDict = new NSDictionary();
		commandDict.put("RequestType", "RequestMirroring");
		if (destination.getMacAddress() != null && !destination.getMacAddress().isEmpty()) {
			commandDict.put("DestinationDeviceID", NSObject.fromJavaObject(destination.getMacAddress()));
		}
		if (destination.getDeviceName() != null && !destination.getDeviceName().isEmpty()) {
			commandDict.put("DestinationName", NSObject.fromJavaObject(destination.getDeviceName()));
		}
		if (destination.getPassword() != null && !destination.getPassword().isEmpty()) {
			commandDict.put("Password", NSObject.fromJavaObject(destination.getPassword()));
		}
		rootDict.put("Command", commandDict);
		return rootDict.toXMLPropertyList();
	}

	public static String createClearPasscodeCommand(Long transitionId, String unlockToken) {
		String commandUUID = new UUID(transitionId, IOSMDMCommand.CLEAR_PASSCODE_ID).toString();
		return String.format(CLEAR_PASSCODE_PLIST, commandUUID, unlockToken);
	}

	public static String createInstallProfileCommand(Long transitionId, String profile) {
		String commandUUID = new UUID(transitionId, IOSMDMCommand.INSTALL_PROFILE_ID).toString();
		return String.format(INSTALL_PROFILE_PLIST, commandUUID, profile);
	}

	public static String createInstallProvisioningProfileCommand(Long transitionId, String profile) {
		String commandUUID = new UUID(transitionId, IOSMDMCommand.INSTALL_PROVISIONING_PROFILE_ID).toString();
		return String.format(INSTALL_PROVISIONING_PROFILE_PLIST, commandUUID, profile);
	}

	public static String createExtendedSettingsCommand(Long transitionId, boolean enableDataRoaming, boolean enableVoiceRoaming, boolean enablePersonalHotspot) {
		String commandUUID = new UUID(transitionId, IOSMDMCommand.MANAGED_SETTINGS_EXTENDED_CONFIG_ID).toString();

		// Each boolean becomes a plist element for its fixed slot; (true, false, true) sends
		// DataRoaming <true/>, VoiceRoaming <false/>, PersonalHotspot <true/>.
		String dataRoaming = (enableDataRoaming)?PLIST_TRUE:PLIST_FALSE;
		String voiceRoaming = (enableVoiceRoaming)?PLIST_TRUE:PLIST_FALSE;
		String personalHotsport = (enablePersonalHotspot)?PLIST_TRUE:PLIST_FALSE;

		return String.format(EXTENDED_SETTINGS_PLIST, commandUUID, dataRoaming, voiceRoaming, personalHotsport);
	}

	public static String createRemoveSswManagedSettingsPlist() {
		// The high bits are 0 because no transition is involved, so every call returns the same
		// CommandUUID built from MIGRATE_LEGACY_SSW_MANAGED_SETTINGS_ID.
		UUID commandUUID = new UUID(0L, IOSMDMCommand.MIGRATE_LEGACY_SSW_MANAGED_SETTINGS_ID);
		return createRemoveSettingsCommandForAppSettings(SMC_ENC_APP_IDENTIFIER, commandUUID.toString());
	}

	public static String createSettingsCommandForAppSettings(Long transitionId, String appIdentifier, IOSManagedAppConfiguration managedAppConfig) {
		// Builds the UUID here and forwards to the private overload, which takes its arguments in
		// a different order: configuration, identifier, UUID string.
		UUID commandUUID = new UUID(transitionId, IOSMDMCommand.MANAGED_SETTINGS_FOR_APP_ID);
		return createSettingsCommandForAppSettings(managedAppConfig, appIdentifier, commandUUID.toString());
	}

	/**
	 * Store-based install: the app is named by its iTunesStoreID. ChangeManagementState=Managed is
	 * added only when changeManagementState is true, and an Options dictionary with PurchaseMethod
	 * 1 only when useAppAssignmentVpp is true; otherwise both keys are absent.
	 */
	public static String createInstallAppCommand(Long transitionId, Long appStoreId, boolean useAppAssignmentVpp, boolean changeManagementState) {
		String commandUUID = new UUID(transitionId, IOSMDMCommand.INSTALL_APP_ID).toString();
		NSDictionary rootDict = new NSDictionary();
		rootDict.put("CommandUUID", commandUUID);
		NSDictionary commandDict = new NSDictionary();
		commandDict.put("RequestType", "InstallApplication");
		commandDict.put("iTunesStoreID", NSObject.fromJavaObject(appStoreId));
		// The (long) cast widens the flag value 5 before dd-plist wraps it as an NSNumber.
		commandDict.put("ManagementFlags", NSObject.fromJavaObject((long) INSTALL_APP_FLAGS_PREVENT_BACKUP_REMOVE_WITH_PROFILE));
		if (changeManagementState) {
			commandDict.put("ChangeManagementState", "Managed");
		}
		if (useAppAssignmentVpp) {
			NSDictionary optionsDict = new NSDictionary();
			// PurchaseMethod 1 selects app assignment through VPP.
			optionsDict.put("PurchaseMethod", NSObject.fromJavaObject(1L));
			commandDict.put("Options", optionsDict);
		}
		rootDict.put("Command", commandDict);
		return rootDict.toXMLPropertyList();
	}

	/**
	 * Install command for the client app: the UUID's high bits are 0 because it is tied to no
	 * transition, and a Configuration dictionary carries the enrollmentUrl. Unlike
	 * createInstallAppCommand it never sends ChangeManagementState or Options.
	 */
	public static String createInstallSmcAppCommand(Integer smcAppAppStoreId, String checkInConfigUrl) {
		String commandUUID = new UUID(0L, IOSMDMCommand.INSTALL_SMC_APP_ID).toString();
		NSDictionary rootDict = new NSDictionary();
		rootDict.put("CommandUUID", commandUUID);
		NSDictionary commandDict = new NSDictionary();
		commandDict.put("RequestType", "InstallApplication");
		commandDict.put("iTunesStoreID", NSObject.fromJavaObject(smcAppAppStoreId));
		commandDict.put("ManagementFlags", NSObject.fromJavaObject((long) INSTALL_APP_FLAGS_PREVENT_BACKUP_REMOVE_WITH_PROFILE));

		NSDictionary configDict = new NSDictionary();
		configDict.put(SMC_APP_CONFIG_PARAM_ENROLLMENT_URL, checkInConfigUrl);

		commandDict.put("Configuration", configDict);

		rootDict.put("Command", commandDict);
		return rootDict.toXMLPropertyList();
	}

	/**
	 * Manifest-based overload, identical to the store-id version except that ManifestURL replaces
	 * iTunesStoreID. Both overloads use INSTALL_APP_ID, so the UUID alone does not tell which one
	 * was sent.
	 */
	public static String createInstallAppCommand(Long transitionId, String ipaManifestUrl, boolean useAppAssignmentVpp, boolean changeManagementState) {
		String commandUUID = new UUID(transitionId, IOSMDMCommand.INSTALL_APP_ID).toString();
		NSDictionary rootDict = new NSDictionary();
		rootDict.put("CommandUUID", commandUUID);
		NSDictionary commandDict = new NSDictionary();
		commandDict.put("RequestType", "InstallApplication");
		commandDict.put("ManifestURL", NSObject.fromJavaObject(ipaManifestUrl));
		commandDict.put("ManagementFlags", NSObject.fromJavaObject((long) INSTALL_APP_FLAGS_PREVENT_BACKUP_REMOVE_WITH_PROFILE));
		if (changeManagementState) {
			commandDict.put("ChangeManagementState", "Managed");
		}
		if (useAppAssignmentVpp) {
			NSDictionary optionsDict = new NSDictionary();
			optionsDict.put("PurchaseMethod", NSObject.fromJavaObject(1L));
			commandDict.put("Options", optionsDict);
		}
		rootDict.put("Command", commandDict);
		return rootDict.toXMLPropertyList();
	}

	/**
	 * Sends one Settings command with a two-slot array: slot 0 is the ApplicationConfiguration
	 * item with the typed key/values, slot 1 the ApplicationAttributes item with VPNUUID. Both
	 * slots are filled before serialising, and managedAppConfig must not be null.
	 */
	private static String createSettingsCommandForAppSettings(IOSManagedAppConfiguration managedAppConfig, String appIdentifier, String commandUUID) {
		NSDictionary rootDict = new NSDictionary();
		rootDict.put("CommandUUID", commandUUID);
		NSDictionary commandDict = new NSDictionary();
		commandDict.put("RequestType", "Settings");
		NSArray settings = new NSArray(2);

		NSDictionary settingsDict = new NSDictionary();
		settingsDict.put(PARAM_ITEM, PARAM_ITEM_VALUE_APPCONFIGURATION);
		settingsDict.put("Identifier", appIdentifier);
		NSDictionary appAttributes = new NSDictionary();
		// Each param value is stored as text and converted by its declared type: bool uses
		// Boolean.parseBoolean, so anything other than "true" (ignoring case) gives false; integer
		// and real use parseInt and parseDouble, whose NumberFormatException is not caught here
		// and reaches the caller. Other types stay strings, and a repeated key keeps its last
		// value.
		if (managedAppConfig.getParams() != null && !managedAppConfig.getParams().isEmpty()) {
			for (IOSManagedAppConfigurationParam param : managedAppConfig.getParams()) {
				switch (param.getType()) {
				case bool:
					appAttributes.put(param.getParamKey(), Boolean.parseBoolean(param.getParamValue()));
					break;
				case integer:
					appAttributes.put(param.getParamKey(), Integer.parseInt(param.getParamValue()));
					break;
				case real:
					appAttributes.put(param.getParamKey(), Double.parseDouble(param.getParamValue()));
					break;
				default:
					appAttributes.put(param.getParamKey(), param.getParamValue());
					break;
				}
			}
		}
		// Put after the loop, so it overwrites a param with the same key and is present even when
		// there are no params.
		appAttributes.put("Managed by SMC", true);

		NSDictionary applicationAttributesDict = new NSDictionary();
		applicationAttributesDict.put(PARAM_ITEM, "ApplicationAttributes");
		applicationAttributesDict.put("Identifier", appIdentifier);
		NSDictionary attributesDict = new NSDictionary();
		// A missing VPN UUID is sent as an empty string instead of leaving the key out.
		attributesDict.put("VPNUUID", (managedAppConfig.getVpnUUID() != null) ? managedAppConfig.getVpnUUID() : "");

		applicationAttributesDict.put("Attributes", attributesDict);

		settingsDict.put(PARAM_CONFIGURATION, appAttributes);

		settings.setValue(0, settingsDict);

		settings.setValue(1, applicationAttributesDict);
		commandDict.put("Settings", settings);
		rootDict.put("Command", commandDict);
		return rootDict.toXMLPropertyList();
	}

	/**
	 * One-slot Settings command: an ApplicationConfiguration item naming the app but carrying no
	 * Configuration key, unlike slot 0 of createSettingsCommandForAppSettings.
	 */
	private static String createRemoveSettingsCommandForAppSettings(String appIdentifier, String commandUUID) {
		NSDictionary rootDict = new NSDictionary();
		rootDict.put("CommandUUID", commandUUID);
		NSDictionary commandDict = new NSDictionary();
		commandDict.put("RequestType", "Settings");
		NSArray settings = new NSArray(1);

		NSDictionary settingsDict = new NSDictionary();
		settingsDict.put(PARAM_ITEM, PARAM_ITEM_VALUE_APPCONFIGURATION);
		settingsDict.put("Identifier", appIdentifier);

		settings.setValue(0, settingsDict);

		commandDict.put("Settings", settings);
		rootDict.put("Command", commandDict);
		return rootDict.toXMLPropertyList();
	}

    /**
     * Verifies if data has been signed with the client certificate that belongs to the given device. Throws ClientApiOperationException if verification
     * failed.
     *
     * @throws ClientApiOperationException
     */
	public static void verifyCertificateFingerprint(Device device, byte[] data, String signature) throws ClientApiOperationException {
		logger.debug("verifyCertificateFingerprint()");
		// The client certificate is read as base64 from this device property; a missing or empty
		// value gives 401. After that, a certificate that fails to decode, lacks a public key or
		// yields no verifier gives 500, a digest mismatch 401, any other CMS error 400, and a
		// store in which no signer verifies 401.
		String clientCertB64 = device.getPropertyValue("Client iOS MDM certificate");

		if (clientCertB64 == null || clientCertB64.isEmpty()) {
			logger.info("could not find iOS MDM client certificate for " + device);
			throw new ClientApiOperationException("could not find iOS MDM client certificate for " + device, Response.status(Response.Status.UNAUTHORIZED).build());
		}

		X509Certificate clientCert = null;
		try {
			clientCert = (X509Certificate) CertTools.getCertFromByteArray(Base64.decodeBase64(clientCertB64));
		} catch (Exception e) {
			logger.error("could not create client certificate from base 64 data for " + device, e);
			throw new ClientApiOperationException("could not create client certificate from base 64 data for " + device, Response.serverError().build());
		}

		if (clientCert.getPublicKey() == null) {
			logger.error("public key is null for " + clientCert + " of " + device);
			throw new ClientApiOperationException("public key is null for " + clientCert + " of " + device, Response.serverError().build());
		}

		SignerInformationVerifier verifier = null;
		try {
			JcaSimpleSignerInfoVerifierBuilder builder = new JcaSimpleSignerInfoVerifierBuilder();
			// The verifier is built from the public key alone, so a signer passes only if its
			// signature verifies under the key of the device's stored certificate.
			verifier = builder.build(clientCert.getPublicKey());
		} catch (Exception e) {
			logger.error("could not build signer verifier for " + device, e);
			throw new ClientApiOperationException("could not build signer verifier for " + device, Response.serverError().build());
		}

		boolean verified = false;
		try {
			CMSProcessableByteArray content = new CMSProcessableByteArray(data);

			// Detached signature: data is the signed content and the decoded signature string
			// holds the CMS structure. If data differs from what was signed, verify throws
			// CMSSignerDigestMismatchException, which the first catch clause turns into 401.
			CMSSignedData signedData = new CMSSignedData(content, Base64.decodeBase64(signature));

			SignerInformationStore signers = signedData.getSignerInfos();

			Collection<SignerInformation> signerList = signers.getSigners();
			// The first signer that verifies ends the loop; a signer whose signature does not
			// check out returns false and the loop moves on, and an empty store leaves verified
			// false.
			for (SignerInformation signer : signerList) {
				if (signer.verify(verifier) == true) {
					verified = true;
					break;
				}
			}
		} catch (CMSSignerDigestMismatchException e) {
			// This clause precedes the general Exception clause, which would otherwise absorb a
			// digest mismatch as 400.
			logger.error("could not verify mdm signature for " + device, e);
			throw new ClientApiOperationException("Digest mismatch for " + device, Response.status(Response.Status.UNAUTHORIZED).build());
		} catch (Exception e) {
			logger.error("could not verify mdm signature for " + device, e);
			throw new ClientApiOperationException("could not verify mdm signature for " + device, Response.status(Response.Status.BAD_REQUEST).build());
		}

		if (!verified) {
			throw new ClientApiOperationException("received data is not signed with the correct client certificate", Response.status(Response.Status.UNAUTHORIZED).build());
		}
	}

	/**
	 * A missing ProfileList, a non-dictionary entry or any later failure is wrapped into a
	 * ParseException, so the caller gets either the full list or nothing. String.valueOf on an
	 * absent key yields the text "null", so a profile without PayloadIdentifier gets the
	 * identifier "null".
	 */
	public static List<InstalledProfile> parseInstalledProfileListResult(NSDictionary dict) throws ParseException {
		logger.debug("parseInstalledProfileListResult()");
		List<InstalledProfile> receivedProfiles = new ArrayList<InstalledProfile>();
		try {
			NSArray installedProfilesList = (NSArray) dict.get("ProfileList");
			InstalledProfile profile;
			for (NSObject obj : installedProfilesList.getArray()) {
				NSDictionary profileDict = (NSDictionary) obj;

				//  DESCRIPTION
				NSObject descriptionObject = profileDict.get("PayloadDescription");
				// Only the description defaults to "" when absent; the other strings fall back to
				// "null".
				String description = "";
				if(descriptionObject != null){
					description = String.valueOf(descriptionObject);
				}

				String identifier = String.valueOf(profileDict.get("PayloadIdentifier"));
				String uuid = String.valueOf(profileDict.get("PayloadUUID"));
				String name = String.valueOf(profileDict.get("PayloadDisplayName"));
				NSNumber nsManaged = (NSNumber) profileDict.get("IsManaged");
				NSNumber nsEncrypted = (NSNumber) profileDict.get("IsEncrypted");
				NSNumber nsHasRemovalPasscode = (NSNumber) profileDict.get("HasRemovalPasscode");
				// Missing boolean flags count as false.
				boolean managed = (nsManaged == null) ? false : nsManaged.boolValue();
				boolean encrypted = (nsEncrypted == null) ? false : nsEncrypted.boolValue();
				boolean hasRemovalPasscode = (nsHasRemovalPasscode == null) ? false : nsHasRemovalPasscode.boolValue();

				profile = new InstalledProfile();
				profile.setProvisioningProfile(false);
				profile.setDescription(description);
				profile.setIdentifier(identifier);
				profile.setUuid(uuid);
				profile.setEncrypted(encrypted);
				profile.setHasRemovalPasscode(hasRemovalPasscode);
				profile.setIsManaged(managed);

				// Splits a trailing "(version)" off the display name, assuming one separator
				// character before "(". Example: "Wi-Fi Settings (3)" has ')' at 17 and '(' at 15,
				// giving version "3" and name substring(0, 14) = "Wi-Fi Settings". An empty name,
				// or a ')' with no '(' after index 0, makes charAt or substring throw, which ends
				// in a ParseException.
				int counter = name.length() - 1;
				if (name.charAt(counter) == ')') {
					for (; counter > 0 && name.charAt(counter) != '('; counter--) {
						// empty
					}
					if (counter < 0) {
						throw new ParseException("could not parse installed profile list result");
					}
					profile.setVersion(name.substring(counter + 1, name.length() - 1));
					profile.setName(name.substring(0, counter - 1));
				} else {
					// no version available
					profile.setName(name);
					profile.setVersion("");
				}

				receivedProfiles.add(profile);
			}
		} catch (Exception e) {
			throw new ParseException("could not parse installed profile list result", e);
		}
		return receivedProfiles;
	}

	/**
	 * Same wrapping as parseInstalledProfileListResult, reading ProvisioningProfileList;
	 * identifier, description and version stay unset. A missing ExpiryDate fails on getDate() and
	 * turns the whole call into a ParseException.
	 */
	public static List<InstalledProfile> parseInstalledProvisioningProfileListResult(NSDictionary dict) throws ParseException {
		logger.debug("parseInstalledProfileListResult()");
		List<InstalledProfile> receivedProfiles = new ArrayList<InstalledProfile>();
		try {
			NSArray installedprovisioningProfilesList = (NSArray) dict.get("ProvisioningProfileList");
			InstalledProfile profile;
			for (NSObject obj : installedprovisioningProfilesList.getArray()) {
				NSDictionary provisioningProfileDict = (NSDictionary) obj;

				NSDate expiryDate = (NSDate) provisioningProfileDict.get("ExpiryDate");
				String uuid = String.valueOf(provisioningProfileDict.get("UUID"));
				String name = String.valueOf(provisioningProfileDict.get("Name"));

				profile = new InstalledProfile();
				profile.setProvisioningProfile(true);
				profile.setName(name);
				profile.setUuid(uuid);
				profile.setExpiryDate(expiryDate.getDate());

				receivedProfiles.add(profile);
			}
		} catch (Exception e) {
			throw new ParseException("could not parse installed profile list result", e);
		}
		return receivedProfiles;
	}

	/**
	 * Two passes over device.getInstalledProfiles(). First, each received profile is matched by
	 * UUID and provisioning flag; a match gets name, description, identifier, managed flag and
	 * version refreshed (not encryption, removal passcode or expiry), and an unmatched one is
	 * attached to the device. Second, profiles of the kind given by synchronizeProvisioningProfile
	 * whose UUID is absent from receivedProfiles are removed; the other kind is left alone, and a
	 * null flag removes nothing.
	 */
	public static void synchronizeInstalledProfiles(Device device, List<InstalledProfile> receivedProfiles, Boolean synchronizeProvisioningProfile) {
		logger.debug("synchronizeInstalledProfiles()");
		for (InstalledProfile receivedProfile : receivedProfiles) {
			boolean found = false;
			for (InstalledProfile profile : device.getInstalledProfiles()) {
				if (receivedProfile.getUuid().equals(profile.getUuid()) && receivedProfile.getProvisioningProfile().equals(profile.getProvisioningProfile())) {
					found = true;
					profile.setName(receivedProfile.getName());
					profile.setDescription(receivedProfile.getDescription());
					profile.setIdentifier(receivedProfile.getIdentifier());
					profile.setIsManaged(receivedProfile.getIsManaged());
					profile.setVersion(receivedProfile.getVersion());
					break;
				}
			}
			if (!found) {
				receivedProfile.setDevice(device);
				device.getInstalledProfiles().add(receivedProfile);
			}
		}

		// remove invalid profiles
		List<InstalledProfile> profiledToRemove = new ArrayList<InstalledProfile>();
		for (InstalledProfile profile : device.getInstalledProfiles()) {
			if (profile.getProvisioningProfile().equals(synchronizeProvisioningProfile)) {
				boolean found = false;
				for (InstalledProfile receivedProfile : receivedProfiles) {
					if (receivedProfile.getUuid().equals(profile.getUuid())) {
						found = true;
						break;
					}
				}
				if (!found) {
					// not contained
					profiledToRemove.add(profile);
				}
			}
		}
		// Removal is deferred to this call because removing from the collection inside the loop
		// above would break its own iteration.
		device.getInstalledProfiles().removeAll(profiledToRemove);
	}

	/**
	 * Merges the inventory from parseInstalledAppListResult with the ManagedApplicationList
	 * dictionary, which is keyed by bundle identifier. Every inventory entry yields an
	 * InstalledApp, with status and flags only when the app is also managed; managed apps missing
	 * from the inventory are added with size 0, version "?" and the identifier as name. A later
	 * inventory entry with the same identifier replaces an earlier one, and any missing key or
	 * wrong type, such as absent ManagementFlags, ends in ParseException.
	 */
	public static Map<String, InstalledApp> parseManagedAppsResult(NSDictionary dict, List<InstalledAppInfoEntry> installedAppInfos) throws ParseException {
		logger.debug("parseManagedAppsResult()");
		Map<String, InstalledApp> installedApps = new HashMap<String, InstalledApp>();
		try {
			String appStatus;
			NSDictionary managedAppsResult = (NSDictionary) dict.get("ManagedApplicationList");

			// parse inventory data first
			for (InstalledAppInfoEntry info : installedAppInfos) {
				InstalledApp installedApp = new InstalledApp();
				installedApp.setAppSize(info.getBundleSize());
				installedApp.setDataSize(info.getDynamicSize());
				installedApp.setName(info.getAppName());
				installedApp.setIdentifier(info.getIdentifier());
				installedApp.setVersion(info.getAppVersion());
				if (managedAppsResult.containsKey(info.getIdentifier())) {
					NSDictionary managedAppInfo = (NSDictionary) managedAppsResult.get(info.getIdentifier());
					appStatus = String.valueOf(managedAppInfo.get("Status"));
					Integer mngtFlags = ((NSNumber) managedAppInfo.get("ManagementFlags")).intValue();
					installedApp.setManagementFlags(mngtFlags);
					installedApp.setStatus(appStatus);
					// Checked before the KByte conversion, so the limit is 20480 bytes: a managed
					// app whose bundle is 12000 bytes is reported as "Installing" rather than
					// "Managed".
					if ("Managed".equals(appStatus) && installedApp.getAppSize() < 20480L) {
						installedApp.setStatus("Installing");
					}
				}
				// Integer division truncates: 1536 bytes become 1 KByte, and anything under 1024
				// becomes 0.
				installedApp.setAppSize(installedApp.getAppSize() / 1024); //change to KByte
				installedApp.setDataSize(installedApp.getDataSize() / 1024);
				installedApps.put(info.getIdentifier(), installedApp);
			}

			for (Map.Entry<String, NSObject> entry : managedAppsResult.entrySet()) {
				// Identifiers already taken from the inventory are skipped, so their entries are
				// not overwritten.
				if (!installedApps.keySet().contains(entry.getKey())) {
					InstalledApp installedApp = new InstalledApp();
					installedApp.setAppSize(0L);
					installedApp.setDataSize(0L);
					installedApp.setName(entry.getKey());
					installedApp.setIdentifier(entry.getKey());
					installedApp.setVersion("?");
					NSDictionary managedAppInfo = (NSDictionary) entry.getValue();
					appStatus = String.valueOf(managedAppInfo.get("Status"));
					Integer mngtFlags = ((NSNumber) managedAppInfo.get("ManagementFlags")).intValue();
					installedApp.setManagementFlags(mngtFlags);
					installedApp.setStatus(appStatus);
					installedApps.put(entry.getKey(), installedApp);
				}
			}
		} catch (Exception e) {
			throw new ParseException("could not parse managed apps result", e);
		}
		return installedApps;
	}

	/**
	 * Each entry gets defaults rather than failing: absent sizes become 0, and an absent or empty
	 * version, name or identifier becomes "?". Only a missing InstalledApplicationList, a
	 * non-dictionary entry or a size value of the wrong type turns the call into a ParseException.
	 */
	public static List<InstalledAppInfoEntry> parseInstalledAppListResult(NSDictionary dict) throws ParseException {
		logger.debug("parseInstalledAppListResult()");
		List<InstalledAppInfoEntry> installedApps = new ArrayList<InstalledAppInfoEntry>();
		try {
			NSArray installedApplicationList = (NSArray) dict.get("InstalledApplicationList");
			for (NSObject obj : installedApplicationList.getArray()) {
				NSDictionary appDict = (NSDictionary) obj;
				NSNumber nsBundleSize = (NSNumber) appDict.get("BundleSize");
				NSNumber nsDynamicSize = (NSNumber) appDict.get("DynamicSize");
				NSObject nsVersion = appDict.get("ShortVersion");
				NSObject nsIdentifier = appDict.get("Identifier");
				NSObject nsAppName = appDict.get("Name");
				Long bundleSize = (nsBundleSize == null) ? 0 : nsBundleSize.longValue();
				Long dynamicSize = (nsDynamicSize == null) ? 0 : nsDynamicSize.longValue();
				String version = (nsVersion == null || nsVersion.toString().isEmpty()) ? "?" : nsVersion.toString();
				String name = (nsAppName == null || nsAppName.toString().isEmpty()) ? "?" : nsAppName.toString();
				String identifier = (nsIdentifier == null || nsIdentifier.toString().isEmpty()) ? "?" : nsIdentifier.toString();

				// Remove un-encodable symbols (4 byte in UTF-8) from the app name
				name = StringUtils.removeFourByteUTF8Characters(name);

				// Checked after stripping, so a name made up only of removed characters or
				// whitespace still ends up as "?".
				if (name.trim().isEmpty()) {
					name = "?";
				}

				InstalledAppInfoEntry appInfo = new InstalledAppInfoEntry(identifier, name, version, bundleSize, dynamicSize);
				installedApps.add(appInfo);
			}
		} catch (Exception e) {
			throw new ParseException("could not parse installed app list result", e);
		}
		return installedApps;
	}

	/**
	 * Renders each error as "[code][domain]description " with a trailing space, e.g.
	 * "[1][Domain]Text ". Absent fields print as "null". Any failure, including a missing
	 * ErrorChain, is only logged, and whatever was built up to that point is returned, possibly
	 * "".
	 */
	public static String readErrorChain(NSDictionary dict) {
		logger.debug("readErrorChain()");
		StringBuilder sb = new StringBuilder();
		try {
			NSArray errorChainList = (NSArray) dict.get("ErrorChain");
			for (NSObject obj : errorChainList.getArray()) {
				NSDictionary errorChain = (NSDictionary) obj;
				sb.append("[");
				sb.append(String.valueOf(errorChain.get("ErrorCode")));
				sb.append("]");
				sb.append("[");
				sb.append(String.valueOf(errorChain.get("ErrorDomain")));
				sb.append("]");
				sb.append(String.valueOf(errorChain.get("USEnglishDescription")));
				sb.append(" ");
			}
		} catch (Exception e) {
			logger.error("could not read error chain", e);
		}
		return sb.toString();
	}

	/**
	 * Adds a command result (as json string) to the specified transition
	 * @param transition
	 * @param result
	 */
	public static void addCommandResult(Transition transition, IOSMDMCommandResult result) {
		// Read-modify-write of the iosMDMCommandResults property: the stored JSON array is parsed,
		// or a new list started when the property is null or empty, the result is appended, and
		// the whole list is written back. Any failure is logged and swallowed, and a failure
		// before setProperty leaves the property unchanged.
		logger.debug("addCommandResult()");
		try {
			ObjectMapper om = new ObjectMapper();
			List<IOSMDMCommandResult> results = null;
			String resultsJson = transition.getPropertyValue("iosMDMCommandResults");
			if (resultsJson != null && !resultsJson.isEmpty()) {
				results = om.readValue(resultsJson, om.getTypeFactory().constructCollectionType(List.class, IOSMDMCommandResult.class));
			} else {
				results = new ArrayList<IOSMDMCommandResult>();
			}
			results.add(result);
			resultsJson = om.writeValueAsString(results);
			transition.setProperty("iosMDMCommandResults", resultsJson);
		} catch (Exception e) {
			logger.error("could not add command result to" + transition, e);
		}
	}


	/**
	 * Strips a model name down to its four-character core. If checkStringOnSourceLetter reports a
	 * leading F, M, N or P, the first pattern is tried and a non-matching name is returned
	 * unchanged; otherwise the second pattern is tried. Examples: "MABCDE" gives "ABCD", "NABC"
	 * (length 4, so no source letter) gives "NABC", and "X1" matches neither and is returned as
	 * is. A null name fails with NullPointerException.
	 */
	public static String getModelFromModelName(String modelName) {
		Matcher matcher;


		matcher = MODEL_PATTERN_WITH_SOURCE_LETTER.matcher(modelName);
		boolean letterFound = checkStringOnSourceLetter(modelName);
		if (letterFound) {      // check model name
			if (matcher.matches()) {
				return matcher.group("simplified");
			} else {
				return modelName;
			}
		} else {
			// use second pattern
			matcher = MODEL_PATTERN_WITHOUT_SOURCE_LETTER.matcher(modelName);
			if (matcher.matches()) {
				return matcher.group("simplified");
			}
		}

		return modelName;
	}

	/**
	 * This returns null whenever the link is not a URL, has no "/id" in its path, or the text
	 * after the last "/id" is not a plain long. For example, path "/us/app/x/id123456789" gives
	 * 123456789. A trailing "/" gives null. The query string is ignored
	 * because only getPath() is read.
	 */
	public static Long extractAppStoreIdFromLink(String link) {
		// Long.parseLong also accepts a sign, so a path ending in "/id-5" yields -5 and one ending
		// in "/id+5" yields 5.
		logger.debug("extractAppStoreIdFromLink()");
		Long id = null;

		URL url = null;

		try {
			url = new URL(link);
		} catch (MalformedURLException e) {
			logger.warn("could not create URL object from link \"" + link + "\"");
			return null;
		}

		int begin = url.getPath().lastIndexOf("/id");
		if (begin < 0) {
			logger.warn("could not find \"/id\" in link \"" + link + "\"");
			return null;
		}

		String tmp = url.getPath().substring(begin + "/id".length());

		try {
			id = Long.parseLong(tmp);
		} catch (NumberFormatException e) {
			logger.warn("could not convert id=\"" + tmp + "\" to Long (link \"" + link + "\"");
			return null;
		}

		return id;
	}

	/**
	 * Returns the ErrorCode of the first dictionary in ErrorChain and skips non-dictionary
	 * entries. A missing chain, or a first dictionary without a numeric ErrorCode, is wrapped in
	 * ParseException; a chain with no dictionary falls through to the second ParseException.
	 */
	public static int extractErrorCodeFromResult(NSDictionary dict) throws ParseException {
		try {
			NSArray nsErrorChain = (NSArray)dict.get("ErrorChain");

			for (NSObject nsObject : nsErrorChain.getArray()) {
				if (nsObject instanceof NSDictionary) {
					NSDictionary nsError = (NSDictionary) nsObject;
					NSNumber nsErrorCode = (NSNumber)nsError.get("ErrorCode");

					return nsErrorCode.intValue();
				}
			}
		}
		catch (Exception e) {
			throw new ParseException("could not extract error code from ios mdm command result", e);
		}

		throw new ParseException("could not extract error code from ios mdm command result, could not find error code element");
	}

	/**
	 * The value's toString() is returned whatever its plist type; an absent key gives null.
	 */
	public static String extractRejectionReasonFromResult(NSDictionary dict) {
		if (dict.containsKey("RejectionReason")) {
			NSObject obj = dict.get("RejectionReason");

			return obj.toString();
		}

		return null;
	}

	/**
	 * Walks every dictionary in Settings and every dictionary in each item's ErrorChain, returning
	 * the first USEnglishDescription found. null means either no Settings key or no description
	 * anywhere; a Settings value or ErrorChain of the wrong type ends in ParseException.
	 */
	public static String extractErrorMessageFromManagedSettingsForAppResult(NSDictionary resultDict) throws ParseException {
		try {
			NSObject settingsCommandObj = resultDict.get("Settings");

			if (settingsCommandObj == null) {
				return null;	// not an appConfig error
			}

			NSArray settingsCommand = (NSArray) settingsCommandObj;

			for (NSObject element : settingsCommand.getArray()) {
				if (element instanceof NSDictionary) {
					NSDictionary dict = (NSDictionary) element;

					NSObject errorChainObj = dict.get("ErrorChain");

					if (errorChainObj != null) {
						NSArray errorChainArray = (NSArray) errorChainObj;

						for (NSObject obj : errorChainArray.getArray()) {
							if (obj instanceof NSDictionary) {
								NSDictionary errorChain = (NSDictionary) obj;
								NSObject errorMsgObj = errorChain.get("USEnglishDescription");

								if (errorMsgObj != null) {
									return errorMsgObj.toString();
								}
							}
						}
					}
				}
			}

			return null;
		}
		catch (Exception e) {
			throw new ParseException("could not extract error message from ios mdm command result", e);
		}
	}

	/**
	 * Builds an AppRevision in memory (revision 0, created action, inserted by "system") for the
	 * MDM client app: required, managed, an iosLink to the configured iOS client URL, owned by and
	 * assigned to the device's customer, with the enrollment URL as its only managed-configuration
	 * param. A device without a device group fails with NullPointerException at once; a null
	 * customer fails later at getCustomerId, inside the try, so it is logged and rethrown.
	 */
	public static AppRevision createSmcAppRevision(Device device, String enrollmentConfigUrl, MdmSystemConfiguration mdmSystemConfig) throws Exception {
		AppRevision appRevision = new AppRevision();
		appRevision.setCategory("Required");
		appRevision.setManaged(true);
		appRevision.setIdentifier(SMC_MDM_CLIENT_IDENTIFIER);

		appRevision.setFileUrl(mdmSystemConfig.getIosClientUrl());
		appRevision.setAppType(AppType.iosLink);
		appRevision.setCustomer(device.getDeviceGroup().getCustomer());
		appRevision.setInsertDate(new Date());
		appRevision.setInsertedBy("system");
		appRevision.setName("Dalvavio Mobile Control MDM Client");
		appRevision.setDescription("");
		appRevision.setVersion("AppStore");
		appRevision.setRevisionAction(RevisionAction.created);
		ArrayList<Customer> assignedCustomers = new ArrayList<Customer>();
		assignedCustomers.add(device.getDeviceGroup().getCustomer());
		appRevision.setAssignedCustomers(assignedCustomers);
		appRevision.setOss(new ArrayList<>());
		appRevision.setRevision(0l);
		appRevision.setChecksum("");
		appRevision.setManagedObjectType(ManagedObjectType.app);

		// set config parameters
		IOSManagedAppConfiguration tmpManagedAppConfig = new IOSManagedAppConfiguration();

		IOSManagedAppConfigurationParam param = new IOSManagedAppConfigurationParam(IOSManagedAppConfigurationParam.ParamType.string, SMC_APP_CONFIG_PARAM_ENROLLMENT_URL, enrollmentConfigUrl);
		tmpManagedAppConfig.getParams().add(param);
		byte[] decryptionKey = null;
		try {
			decryptionKey = mdmSystemConfig.generateCustomerSpecificKey(appRevision.getCustomer().getCustomerId());
			// The configuration JSON is UTF-8 encoded and encrypted with the key derived from the
			// customer id and the system's AES init vector; the result is stored under
			// iOSManagedAppConfiguration. Any failure is logged and rethrown unchanged.
			appRevision.setProperty("iOSManagedAppConfiguration", AES.encryptAndEncode(tmpManagedAppConfig.toJsonString().getBytes("UTF-8"), decryptionKey, mdmSystemConfig.getAesInitVector()));
		}
		catch (Exception e) {
			logger.error("could not load decrypt key for app: " + appRevision.getName(), e);
			throw e;
		}
		finally {
			if (decryptionKey != null) {
				// The finally block zeroes the key bytes on success and on failure, so the derived
				// key does not stay readable in the heap after the call.
				Arrays.fill(decryptionKey, (byte)0);
				decryptionKey = null;
			}
		}

		return appRevision;
	}

	/**
	 * Returns true only for a name that starts with F, M, N or P and is not exactly four
	 * characters long: "MGL12B/A" and "FX" give true, "MABC" and "" give false. A null name throws
	 * NullPointerException.
	 */
	public static boolean checkStringOnSourceLetter(String modelName) {
		// check for a leading source letter
		boolean foundLetter = false;

		if (modelName.startsWith("F") || modelName.startsWith("M") || modelName.startsWith("N") || modelName.startsWith("P")) {
			// a name of exactly four characters has no source letter
			if(modelName.length() != 4) {
				foundLetter = true;
			}
		}
		return foundLetter;
	}
}
