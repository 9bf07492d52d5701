/*
 * Formats audit-log text for a device property. Its header has four segments: the property key,
 * the device ID and name after " for ", the customer reached through device, group and customer,
 * and the acting user. Insert entries add member details for DeviceProperty after a colon. Update
 * entries are assembled in a local builder and handed on only when member output follows the
 * header. Delete entries carry the header alone.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import com.dalvavio.mobilecontrol.server.device.DeviceProperty;

import java.util.Set;

import org.jboss.logging.Logger;

public class AuditDeviceProperty extends AuditStrings {
	private static Logger logger = org.jboss.logging.Logger.getLogger(AuditDeviceProperty.class);

	private AuditDeviceProperty() {
	}

	/**
	 * Yields for example [DeviceProperty(Key=k)] for [Device(ID=7, Name=d)] of [Customer(ID=5,
	 * Name=c)] by [User(Name=u)]. getDevice() is called separately for each segment, so a null
	 * device fails at the first device lookup, after the key is already written.
	 */
	public static void createDeleteEntry(StringBuilder builder, DeviceProperty deviceProperty) {
		builder.append("[DeviceProperty(");
		builder.append("Key=");
		builder.append(deviceProperty.getPropertyKey());
		builder.append(")]");
		
		builder.append(" for ");
		builder.append("[Device(");
		builder.append("ID=");
		builder.append(deviceProperty.getDevice().getDeviceId()).append(", ");
		builder.append("Name=");
		builder.append(deviceProperty.getDevice().getName());
		builder.append(")]");
		
		builder.append(" of ");
		builder.append("[Customer(");
		builder.append("ID=");
		builder.append(deviceProperty.getDevice().getDeviceGroup().getCustomer().getCustomerId()).append(", ");
		builder.append("Name=");
		builder.append(getCustomerName(deviceProperty));
		builder.append(")]");
		
		builder.append(" by ");
		builder.append("[User(");
		builder.append("Name=");
		builder.append(deviceProperty.getUpdatedBy());
		builder.append(")]");
	}

	/**
	 * The user comes from getInsertedBy, not getUpdatedBy. insertEntryCreator then appends the
	 * members in devicePropertyMember after the colon.
	 */
	public static void createInsertEntry(StringBuilder builder, DeviceProperty deviceProperty,
			Set<String> devicePropertyMember) {
		builder.append("[DeviceProperty(");
		builder.append("Key=");
		builder.append(deviceProperty.getPropertyKey());
		builder.append(")]");
		
		builder.append(" for ");
		builder.append("[Device(");
		builder.append("ID=");
		builder.append(deviceProperty.getDevice().getDeviceId()).append(", ");
		builder.append("Name=");
		builder.append(deviceProperty.getDevice().getName());
		builder.append(")]");
		
		builder.append(" of ");
		builder.append("[Customer(");
		builder.append("ID=");
		builder.append(deviceProperty.getDevice().getDeviceGroup().getCustomer().getCustomerId()).append(", ");
		builder.append("Name=");
		builder.append(getCustomerName(deviceProperty));
		builder.append(")]");
		
		builder.append(" by ");
		builder.append("[User(");
		builder.append("Name=");
		builder.append(deviceProperty.getInsertedBy());
		builder.append(")]:");
		insertEntryCreator(DeviceProperty.class, devicePropertyMember, deviceProperty, builder, logger);
	}

	public static void createUpdateEntry(StringBuilder builder, DeviceProperty deviceProperty, Object[] currentState,
			Object[] previousState, String[] propertyNames, Set<String> devicePropertyMember) {
		// The header goes to a private builder so an update that yields no member lines adds
		// nothing to builder.
		StringBuilder localBuilder = new StringBuilder();
		localBuilder.append("[DeviceProperty(");
		localBuilder.append("Key=");
		localBuilder.append(deviceProperty.getPropertyKey());
		localBuilder.append(")]");
		
		localBuilder.append(" for ");
		localBuilder.append("[Device(");
		localBuilder.append("ID=");
		localBuilder.append(deviceProperty.getDevice().getDeviceId()).append(", ");
		localBuilder.append("Name=");
		localBuilder.append(deviceProperty.getDevice().getName());
		localBuilder.append(")]");
		
		localBuilder.append(" of ");
		localBuilder.append("[Customer(");
		localBuilder.append("ID=");
		localBuilder.append(deviceProperty.getDevice().getDeviceGroup().getCustomer().getCustomerId()).append(", ");
		localBuilder.append("Name=");
		localBuilder.append(getCustomerName(deviceProperty));
		localBuilder.append(")]");
		
		localBuilder.append(" by ");
		localBuilder.append("[User(");
		localBuilder.append("Name=");
		localBuilder.append(deviceProperty.getUpdatedBy());
		localBuilder.append(")]:");

		// The length is taken after the colon and before updateEntryCreator runs. Any growth means
		// at least one member line was written.
		int length = localBuilder.length();
		// previousState precedes currentState in this call, the opposite of the method signature.
		updateEntryCreator(devicePropertyMember, null, null, deviceProperty, previousState, currentState, propertyNames,
				localBuilder, logger);
		// With a 90-character header and no member output, the length stays at 90, the test fails,
		// and the caller's builder is unchanged.
		if (localBuilder.length() > length) {
			builder.append(localBuilder.toString());
		}
	}

	/**
	 * The same four-step chain as the ID lookups above, so a missing device, group or customer
	 * throws NullPointerException.
	 */
	public static String getCustomerName(DeviceProperty entity) {
		return entity.getDevice().getDeviceGroup().getCustomer().getName();
	}
}
