package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

import com.dd.plist.NSArray;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

import java.util.Date;
import java.util.UUID;

/**
 * A payload whose keys are kept in its dictionary as read: the accessors of a subclass read and write single keys,
 * given as a path such as "IPSec/RemoteAddress" into nested dictionaries. Keys no accessor names are written back
 * unchanged.
 */
public abstract class KeyedPayload extends Payload {

	private NSDictionary keys = new NSDictionary();

	protected KeyedPayload() {
		setPayloadType(getSupportedPayloadType());
		setPayloadVersion(1);
		String uuid = UUID.randomUUID().toString().toUpperCase();
		setPayloadUUID(uuid);
		setPayloadIdentifier(uuid.replaceAll("-", "."));
	}

	@Override
	protected void initFromDict(NSDictionary dict) throws Exception {
		keys = dict;
	}

	@Override
	protected NSDictionary toDict() {
		NSDictionary dict = new NSDictionary();
		dict.putAll(keys);
		appendBasicPropsToDict(dict);
		return dict;
	}

	/** The value at the path (a number stands for an array index), or null if it or anything on the way is missing. */
	protected NSObject value(String path) {
		NSObject value = keys;
		for (String key : path.split("/")) {
			if (value instanceof NSArray && key.matches("\\d+")) {
				int index = Integer.parseInt(key);
				value = index < ((NSArray) value).count() ? ((NSArray) value).objectAtIndex(index) : null;
				continue;
			}
			if (!(value instanceof NSDictionary)) {
				return null;
			}
			value = ((NSDictionary) value).objectForKey(key);
		}
		return value;
	}

	/** Sets the value at the path, creating the dictionaries on the way; null removes the key. */
	protected void put(String path, Object value) {
		String[] parts = path.split("/");
		NSDictionary dict = keys;
		for (int i = 0; i < parts.length - 1; i++) {
			NSObject next = dict.objectForKey(parts[i]);
			if (!(next instanceof NSDictionary)) {
				next = new NSDictionary();
				dict.put(parts[i], next);
			}
			dict = (NSDictionary) next;
		}
		if (value == null) {
			dict.remove(parts[parts.length - 1]);
		} else {
			dict.put(parts[parts.length - 1], value instanceof NSObject ? (NSObject) value : NSObject.fromJavaObject(value));
		}
	}

	protected String string(String path) {
		NSObject value = value(path);
		return value == null ? null : value.toString();
	}

	protected Boolean bool(String path) {
		NSObject value = value(path);
		return value instanceof NSNumber ? ((NSNumber) value).boolValue() : null;
	}

	protected Integer integer(String path) {
		NSObject value = value(path);
		return value instanceof NSNumber ? ((NSNumber) value).intValue() : null;
	}

	protected String[] strings(String path) {
		return Restrictions.strings(value(path));
	}

	protected Date date(String path) {
		NSObject value = value(path);
		return value instanceof NSDate ? ((NSDate) value).getDate() : null;
	}

	protected NSArray array(String path) {
		NSObject value = value(path);
		return value instanceof NSArray ? (NSArray) value : null;
	}
}
