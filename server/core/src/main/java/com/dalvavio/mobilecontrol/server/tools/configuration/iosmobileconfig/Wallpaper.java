package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

import java.util.UUID;

/**
 * The wallpaper of an iOS configuration. Like the extended configuration it is no profile payload
 * for the device: the iOS MDM code takes it out of the profile and sends it in the Settings command
 * (item "Wallpaper", with the image and where it goes: 1 lock screen, 2 home screen, 3 both).
 */
public class Wallpaper extends Payload {

	public static final String PAYLOAD_TYPE = "com.dalvavio.wallpaper";

	protected static final String KEY_IMAGE = "image";
	protected static final String KEY_WHERE = "where";

	private NSData image;
	private NSNumber where; // Integer

	@Override
	protected void initFromDict(NSDictionary dict) throws Exception {
		image = (NSData) dict.objectForKey(KEY_IMAGE);
		where = (NSNumber) dict.objectForKey(KEY_WHERE);
	}

	@Override
	protected String getSupportedPayloadType() {
		return PAYLOAD_TYPE;
	}

	@Override
	protected NSDictionary toDict() {
		NSDictionary dict = new NSDictionary();
		appendBasicPropsToDict(dict);
		if (image != null) {
			dict.put(KEY_IMAGE, image);
		}
		if (where != null) {
			dict.put(KEY_WHERE, where);
		}
		return dict;
	}

	public Wallpaper() {
		setPayloadType(PAYLOAD_TYPE);
		setPayloadVersion(1);
		setPayloadDescription("Wallpaper");
		setPayloadOrganization("");
		setPayloadDisplayName("Wallpaper");
		String uuid = UUID.randomUUID().toString().toUpperCase();
		setPayloadUUID(uuid);
		setPayloadIdentifier(uuid.replaceAll("-", "."));
	}

	public NSData getImage() {
		return image;
	}

	public int getWhere() {
		return where != null ? where.intValue() : 3;
	}
}
