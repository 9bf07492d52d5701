package com.dalvavio.mobilecontrol.server.clientapi.backend.winphonemdm.management;

import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management.WindowsEditionMapping;

import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Item;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Results;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.SyncML;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jboss.logging.Logger;

/**
 * This class handles the device information received from a windows phone/ windows mobile device
 */
public class DeviceInformationHandler implements Serializable {
	private static final long serialVersionUID = 1874814360176628399L;

	private static final Logger logger = Logger.getLogger(DeviceInformationHandler.class);
	
	private static final String PREFIX_POLICY_MANAGER_DEVICE = "./Vendor/MSFT/PolicyManager/Device";
	
	// normal SyncML nodes
	public final static String NODE_DEV_INFO_LANG = "./DevInfo/Lang";
	public final static String NODE_DEV_INFO_DEV_ID = "./DevInfo/DevId";

	public final static String NODE_DEV_DETAIL_EXT_MICROSOFT_DEVICE_NAME = "./DevDetail/Ext/Microsoft/DeviceName";
	public final static String NODE_DEV_DETAIL_EXT_MICROSOFT_COMMERCIALIZATION_OPERATOR = 
			"./DevDetail/Ext/Microsoft/CommercializationOperator";
	public final static String NODE_DEV_DETAIL_EXT_MICROSOFT_LOCAL_TIME = "./DevDetail/Ext/Microsoft/LocalTime";
	public final static String NODE_DEV_DETAIL_EXT_MICROSOFT_MOBILE_ID = "./DevDetail/Ext/Microsoft/MobileID";
	public final static String NODE_DEV_DETAIL_EXT_WLANMAC_ADDRESS = "./DevDetail/Ext/WLANMACAddress";

	public final static String NODE_DEV_DETAIL_SW_V = "./DevDetail/SwV";
	public final static String NODE_DEV_DETAIL_OEM = "./DevDetail/OEM";
	public final static String NODE_DEV_DETAIL_DEV_TYP = "./DevDetail/DevTyp";

	private final static String NODE_DEVICE_LOCK_DEVICEVALUE_DEVICE_PASSWORD_ENABLED = 
			"./Vendor/MSFT/DeviceLock/DeviceValue/DevicePasswordEnabled";
	
	private final static String NODE_POLICY_MANAGER_DEVICE_DEVICELOCK_DEVICE_PASSWORD_ENABLED = 
			"./Vendor/MSFT/PolicyManager/Device/DeviceLock/DevicePasswordEnabled";
	
	private final static String NODE_REGISTRY_DEVICE_ENCRYPTION_ENABLED = 
			"./Vendor/MSFT/Registry/HKLM/Software/Microsoft/DeviceEncryption/Enabled";
	
	private final static String NODE_POLICY_MANAGER_DEVICE_SECURITY_REQUIRE_ENCRYPTION = 
			"./Vendor/MSFT/PolicyManager/Device/Security/RequireDeviceEncryption";
	
	// contains the ActiveSync ID, formatted with the OMA DM server id
	public final static String NODE_FMT_DM_CLIENT_EXCHANGEID = 
			"./Vendor/MSFT/DMClient/Provider/%s/ExchangeID";
	
	public final static String NODE_FMT_DM_CLIENT_PUSH_PFN = 
			"./Vendor/MSFT/DMClient/Provider/%s/Push/PFN";
	
	public final static String NODE_FMT_DM_CLIENT_PUSH_STATUS = 
			"./Vendor/MSFT/DMClient/Provider/%s/Push/Status";
	
	public final static String NODE_FMT_DM_CLIENT_PUSH_CHANNEL_URI = 
			"./Vendor/MSFT/DMClient/Provider/%s/Push/ChannelURI";
	
	private final static String DEVICE_ID_PREFIX = "urn:uuid:";

	private final static String APP_RESTRICTION_PROPERTY_KEY = "Policy/ApplicationManagement/ApplicationRestrictions";

	private final static String APP_RESTRICTION_URI = 
			"./Vendor/MSFT/PolicyManager/Device/ApplicationManagement/ApplicationRestrictions";

	
	// device status for windows desktop
	/**
	 * path for network interfaces
	 */
	final static String NODE_DEVICE_STATUS_NETWORKIDENTIFIERS = "./Vendor/MSFT/DeviceStatus/NetworkIdentifiers";
	
	/**
	 * path for encryption compliance status
	 */
	final static String NODE_DEVICE_STATUS_ENCRYPTION = "./Vendor/MSFT/DeviceStatus/Compliance/EncryptionCompliance";
	
	/**
	 * path for Windows OS edition
	 */
	final static String NODE_WINDOWS_LICENSING_EDITION = "./Vendor/MSFT/WindowsLicensing/Edition";
	
	/*
	 * windows defender specific paths
	 */
	final static String NODE_DEFENDER_HEALTH_COMPUTERSTATE = "./Vendor/MSFT/Defender/Health/ComputerState";
	final static String NODE_DEFENDER_HEALTH_DEFENDERENABLED = "./Vendor/MSFT/Defender/Health/DefenderEnabled";
	final static String NODE_DEFENDER_HEALTH_SIGNATUREOUTOFDATE = "./Vendor/MSFT/Defender/Health/SignatureOutOfDate";
	
	/**
	 * mapping from NODE_ paths to corresponding property keys
	 */
	private Map<String, String> nodePropertyMapping;

	/**
	 * 
	 * @param message
	 * @param device
	 */
	public void updateDevicePropertiesFromResponse(SyncML message, Device device) {
		// create the node - device property mapping at first request		
		if (nodePropertyMapping == null) {
			// The mapping is built only once, from the device of the first call. Its platform
			// branch and OmaDmServerId stay fixed for every later call on this instance.
			createNodePropertyMapping(device);
		}

		// the network interfaces are only available as an aggregation of items:
		// MAC address, IPv4, IPv6 and type are delivered as separate items
		Map<String, NetworkInterface> networkInterfaces = new HashMap<>();

		List<Results> results = message.getSyncBody().getResultList();
		// Items are applied in response order, so a later item for the same property key
		// overwrites an earlier one.
		for (Results result : results) {
			// <Item> <Source><LocURI>./Vendor/MSFT/DeviceStatus/NetworkIdentifiers/001122334455/Type</LocURI></Source>
			
			List<Item> items = result.getItems();
			for (Item item : items) {
				String node = item.getSource().getLocURI();
				
				if (node.startsWith(NODE_DEVICE_STATUS_NETWORKIDENTIFIERS)) {
					String mac = extractMacAddressFromLocUri(node);
					// A path that ends at NetworkIdentifiers, or only starts with that name,
					// yields no MAC and is dropped.
					if (mac == null) {
						continue;
					}
					
					NetworkInterface nic = networkInterfaces.get(mac);
					if (nic == null) {
						nic = new NetworkInterface();
						nic.macAddress = mac;
						networkInterfaces.put(mac, nic);
					}
					
					// The interface is registered before the data check, so a MAC seen only on
					// items without data still appears, with null fields.
					if (item.getData() == null) {
						continue;
					}
					String nodeValue = item.getData().getContent();
					if (nodeValue == null) {
						continue;
					}
					
					if (node.endsWith("/IPAddressV4")) {
						nic.ipV4 = nodeValue;
					} else if (node.endsWith("/IPAddressV6")) {
						nic.ipV6 = nodeValue;
					} else if (node.endsWith("/Type")) {
						// nodeValue must be 1 (LAN) or 2 (WIFI)
						nic.type = nodeValue;
					}
					
					// Network identifier items never go through the node mapping below.
					continue;
				}
				
				if (item.getData() == null) {
					continue;
				}
				String nodeValue = item.getData().getContent();
				boolean skipOriginalProperty = false;

				// The lookup is an exact, case-sensitive match on the full LocURI.
				String propertyKey = nodePropertyMapping.get(node);

				if (propertyKey == null) {
					// nodes not in the mapping are only stored if they are
					// policy manager device nodes

					if (node.startsWith(PREFIX_POLICY_MANAGER_DEVICE)) {
						// Unmapped policy manager nodes are stored with the shortened path itself
						// as property key.
						propertyKey = shortenPolicyManagerDeviceNode(node);
						if (propertyKey == null) {
							continue;
						}

					} else {
						continue;
					}
				} else {

					if (propertyKey.equals(APP_RESTRICTION_PROPERTY_KEY)) {
						// the application restriction info is not stored as a property
						continue;
					}

					if (nodeValue == null && (propertyKey.equals("UDID") || propertyKey.equals("MAC address")
							|| propertyKey.equals("ActiveSync ID"))) {
						continue;
					}

					// Any value other than "0", including null, is stored as "0". Both
					// password-enabled nodes map to this key, so when both arrive the later item
					// wins.
					if (propertyKey.equals("PasscodePresent")) {
						// In the database we store the inverted value, i.e. if
						// device reports a 0 it will write "Passcode present:
						// 1" to DB
						if ("0".equals(nodeValue)) {
							nodeValue = "1";
						} else {
							nodeValue = "0";
						}
					}

					if (propertyKey.equals("UDID")) {
						// normalize device ID
						// eventually strip the "urn:uuid:" prefix
						String normalizedDeviceId = normalizeDeviceId(nodeValue);

						// the normalized ID is stored both as "UDID" and as
						// "serial number"
						device.setProperty("UDID", normalizedDeviceId, DevicePropertyType.device);
						device.setProperty("serial number", normalizedDeviceId, DevicePropertyType.device);

						skipOriginalProperty = true;

						logger.info("setting device UDID to " + "\"" + normalizedDeviceId + "\" " + device);
						logger.debug("result for cmdId=\"" + result.getCmdRef() + "\" found, setting "
								+ "result value=\"" + normalizedDeviceId + "\" for item locUri=\"" + node
								+ "\" assigned to mapped property " + "\"" + "UDID" + "\"");
						logger.debug("result for cmdId=\"" + result.getCmdRef() + "\" found, setting "
								+ "result value=\"" + normalizedDeviceId + "\" for item locUri=\"" + node
								+ "\" assigned to mapped property " + "\"" + "serial number" + "\"");
					} else if (propertyKey.equals("MAC address")) {

						// the "MAC address" is stored as "Wi-Fi MAC address"
						// with all non alpha numeric characters removed

						String wifiMac = nodeValue.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
						device.setProperty("Wi-Fi MAC address", wifiMac, DevicePropertyType.device);

						skipOriginalProperty = true;

						logger.info("setting device Wi-Fi MAC address to " + "\"" + wifiMac + "\" " + device);
						logger.debug("result for cmdId=\"" + result.getCmdRef() + "\" found, setting "
								+ "result value=\"" + wifiMac + "\" for item locUri=\"" + node
								+ "\" assigned to mapped property " + "\"" + propertyKey + "\"");
					} else if (propertyKey.equals("OS Edition")) {
						// map the value to a friendly name
						nodeValue = WindowsEditionMapping.getFriendlyName(nodeValue);
					} else if (propertyKey.equals("Defender computer state")) {
						nodeValue = mapDefenderComputerState(nodeValue);
					} else if (propertyKey.equals("ActiveSync ID")) {
						// A 40-character ID also stores its first 32 characters as "ActiveSync ID
						// shortened", and the full ID is still stored below because the skip flag
						// stays false. IDs of 32 characters or fewer leave the shortened property
						// untouched.
						if (nodeValue.length() > 32) {
							// additionally store the first 32 characters
							// as shortened ActiveSync ID
							String shortenedId = nodeValue.substring(0, 32);
							device.setProperty("ActiveSync ID shortened", shortenedId, DevicePropertyType.device);
						}
					}
				}

				// UDID and MAC address already set their own properties above and must not also be
				// stored under their mapped key.
				if (!skipOriginalProperty) {
					device.setProperty(propertyKey, nodeValue, DevicePropertyType.device);

					logger.debug("result for cmdId=\"" + result.getCmdRef() + "\" found, setting " + "result value=\""
							+ nodeValue + "\" for item locUri=\"" + node + "\" assigned to mapped property " + "\""
							+ propertyKey + "\"");
				}
			}
		}

		// now set the aggregated MAC addresses, IPs
		if (device.getOs().isWinDesktopPlatform()) {
			// Interfaces collected on other platforms are discarded without being stored.
			StringBuilder lanMacAddressProp = new StringBuilder();
			StringBuilder wifiMacAddressProp = new StringBuilder();
			StringBuilder ipV4Prop = new StringBuilder();
			StringBuilder ipV6Prop = new StringBuilder();

			// HashMap iteration order is unspecified, so the comma-separated lists may come out in
			// a different order for the same interfaces.
			for (Map.Entry<String, NetworkInterface> nic : networkInterfaces.entrySet()) {
				if (nic.getValue().ipV4 != null && !nic.getValue().ipV4.isEmpty()) {
					if (ipV4Prop.length() > 0) {
						ipV4Prop.append(", ");
					}
					ipV4Prop.append(nic.getValue().ipV4);
				}
				
				if (nic.getValue().ipV6 != null && !nic.getValue().ipV6.isEmpty()) {
					if (ipV6Prop.length() > 0) {
						ipV6Prop.append(", ");
					}
					ipV6Prop.append(nic.getValue().ipV6);
				}

				// Interfaces whose type is missing or not "1" or "2" still contribute their IPs
				// but no MAC address.
				if ("1".equals(nic.getValue().type) && nic.getValue().macAddress != null
						&& !nic.getValue().macAddress.isEmpty()) {
					if (lanMacAddressProp.length() > 0) {
						lanMacAddressProp.append(", ");
					}
					lanMacAddressProp.append(nic.getValue().macAddress);
				}

				if ("2".equals(nic.getValue().type) && nic.getValue().macAddress != null
						&& !nic.getValue().macAddress.isEmpty()) {
					if (wifiMacAddressProp.length() > 0) {
						wifiMacAddressProp.append(", ");
					}
					wifiMacAddressProp.append(nic.getValue().macAddress);
				}
			}
			
			// All four properties are written even when their lists are empty, so a response
			// without matching interfaces sets them to empty strings.
			device.setProperty("LAN MAC address", lanMacAddressProp.toString(), DevicePropertyType.device);
			// On desktop this overwrites any "Wi-Fi MAC address" set from the WLANMACAddress item
			// in the loop above, because this block runs after all items. Moving it before the
			// loop would reverse which value wins.
			device.setProperty("Wi-Fi MAC address", wifiMacAddressProp.toString(), DevicePropertyType.device);
			device.setProperty("IPv4 address", ipV4Prop.toString(), DevicePropertyType.device);
			device.setProperty("IPv6 address", ipV6Prop.toString(), DevicePropertyType.device);
		}

		logger.info("successfully updated device information of " + device);
	}

	/**
	 * @param deviceId
	 * @return the lower case device ID, without "urn:uuid:" prefix and non-hex characters if the prefix was present
	 */
	private String normalizeDeviceId(String deviceId) {
		String result = deviceId;
		
		// For example, "urn:uuid:1A2B-3C4D" becomes "1a2b3c4d". An ID without the prefix is only
		// lowercased and keeps its dashes and other characters.
		if (result.startsWith(DEVICE_ID_PREFIX)) {
			// strip the "urn:uuid:"
			result = result.substring(DEVICE_ID_PREFIX.length());
			
			// remove all non-hex characters
			result = result.replaceAll("[^0-9A-Fa-f]", "");
		}
		
		return result.toLowerCase();
	}

	/**
	 * create a mapping for DeviceInformation attributes to Device.propertyKey
	 * attributes
	 */
	private void createNodePropertyMapping(Device device) {
		
		Map<String, String> map = new HashMap<String, String>();
		
		map.put(NODE_DEV_INFO_DEV_ID, "UDID");
		map.put(NODE_DEV_INFO_LANG, "Device language");
		map.put(NODE_DEV_DETAIL_DEV_TYP, "Model number");
		map.put(NODE_DEV_DETAIL_OEM, "OEM");
		map.put(NODE_DEV_DETAIL_EXT_WLANMAC_ADDRESS, "MAC address");
		map.put(NODE_DEV_DETAIL_EXT_MICROSOFT_MOBILE_ID, "Mobile device id");
		map.put(NODE_DEV_DETAIL_EXT_MICROSOFT_LOCAL_TIME, "Client local time");
		map.put(NODE_DEV_DETAIL_EXT_MICROSOFT_COMMERCIALIZATION_OPERATOR, "Mobile operator name");
		map.put(NODE_DEV_DETAIL_EXT_MICROSOFT_DEVICE_NAME, "User specified device name");
		map.put(NODE_DEVICE_LOCK_DEVICEVALUE_DEVICE_PASSWORD_ENABLED, "PasscodePresent");
		// Two nodes share this key, so the stored value depends on the order of items in the
		// response.
		map.put(NODE_POLICY_MANAGER_DEVICE_DEVICELOCK_DEVICE_PASSWORD_ENABLED, "PasscodePresent");
		
		if (device.getOs().isWinPhonePlatform()) {
			map.put(NODE_DEV_DETAIL_SW_V, "WinPhoneVersion");
			// Same shared-key rule as for PasscodePresent: the later item in the response wins.
			map.put(NODE_REGISTRY_DEVICE_ENCRYPTION_ENABLED, "Device encryption status");
			map.put(NODE_POLICY_MANAGER_DEVICE_SECURITY_REQUIRE_ENCRYPTION, "Device encryption status");
		} else if (device.getOs().isWinDesktopPlatform()) {
			map.put(NODE_DEV_DETAIL_SW_V, "WinDesktopVersion");
			map.put(NODE_DEVICE_STATUS_ENCRYPTION, "Device encryption status");
		} 
		
		String providerId = device.getPropertyValue("OmaDmServerId");
		String dynamicNode = String.format(NODE_FMT_DM_CLIENT_EXCHANGEID, providerId);
		map.put(dynamicNode, "ActiveSync ID");
		
		map.put(String.format(NODE_FMT_DM_CLIENT_PUSH_PFN, providerId), "Push PFN");
		map.put(String.format(NODE_FMT_DM_CLIENT_PUSH_STATUS, providerId), "Push status");
		map.put(String.format(NODE_FMT_DM_CLIENT_PUSH_CHANNEL_URI, providerId), "Push channel URI");
		map.put(String.format(APP_RESTRICTION_URI, providerId), APP_RESTRICTION_PROPERTY_KEY);

		// general windows information
		map.put(NODE_WINDOWS_LICENSING_EDITION, "OS Edition");

		// windows defender specific
		map.put(NODE_DEFENDER_HEALTH_COMPUTERSTATE, "Defender computer state");
		map.put(NODE_DEFENDER_HEALTH_DEFENDERENABLED, "Defender enabled");
		map.put(NODE_DEFENDER_HEALTH_SIGNATUREOUTOFDATE, "Defender signature out of date");

		nodePropertyMapping = map;
	}

	/**
	 * This method converts a policy manager device node to a "shortened" node
	 * by replacing the prefix "./Vendor/MSFT/PolicyManager/Device" with "Policy",
	 * e.g. "./Vendor/MSFT/PolicyManager/Device/DeviceLock/DevicePasswordEnabled"
	 * becomes "Policy/DeviceLock/DevicePasswordEnabled".
	 * 
	 * @param node
	 * @return
	 */
	private String shortenPolicyManagerDeviceNode(String node) {
		String ret = node;
		
		// String.replace substitutes every occurrence of the prefix, not only the leading one.
		ret = ret.replace(PREFIX_POLICY_MANAGER_DEVICE, "Policy");

		return ret;
	}

	protected String mapDefenderComputerState(String value) {
		if (value == null) {
			return null;
		}
		
		// Only the listed values get names. Any other value, such as "3", is returned unchanged,
		// and null stays null.
		switch (value) {
		case "0": return "Clean";
		case "1": return "Pending full scan";
		case "2": return "Pending reboot";
		case "4": return "Pending manual steps";
		case "8": return "Pending offline scan";
		case "16": return "Pending critical failure";
		default:
			return value;
		}
	}
	
	/**
	 * Returns the MAC address part of the given locUri or null if {@code locUri} is null, empty or
	 * does not contain the mac address. The assumption is made that the mac address is a subnode of
	 * NODE_DEVICE_STATUS_NETWORKIDENTIFIERS
	 * @param locUri
	 * @return
	 */
	protected String extractMacAddressFromLocUri(String locUri) {
		if ((locUri == null) || locUri.isEmpty()) {
			return null;
		}
		
		// Only the first occurrence counts.
		int pos = locUri.indexOf("/NetworkIdentifiers/");
		if (pos == -1) {
			return null;
		}
		
		// For example, ".../NetworkIdentifiers/001122334455/Type" gives "001122334455". With no
		// further slash, the whole remainder is returned.
		String suffix = locUri.substring(pos + "/NetworkIdentifiers/".length(), locUri.length());
		if (suffix.isEmpty()) {
			return null;
		}
		
		pos = suffix.indexOf("/");
		if (pos == -1) {
			return suffix;
		}
		
		return suffix.substring(0, pos);
	}
	
	/**
	 * helper class for collecting network interface properties
	 */
	private class NetworkInterface {
		/**
		 * MAC address of interface (path part of locUri) 
		 */
		String macAddress;
		
		String ipV4;
		String ipV6;
		
		/**
		 * 1 = LAN, 2 = WIFI
		 */
		String type;
	}
}
