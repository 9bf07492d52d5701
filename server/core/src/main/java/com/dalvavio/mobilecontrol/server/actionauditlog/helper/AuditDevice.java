/*
 * Formats audit-log text for a device. Each entry method writes the device ID and name, then the
 * customer reached through the device group, then the acting user. Insert and update headers end
 * in a colon, and member details follow from the inherited creator methods. The update path keeps
 * its entry only if member details were actually added.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import com.dalvavio.mobilecontrol.server.device.Device;

import java.util.Set;

import org.jboss.logging.Logger;

public class AuditDevice extends AuditStrings {
	private static Logger logger = org.jboss.logging.Logger.getLogger(AuditDevice.class);

	private AuditDevice() {
	}

	/**
	 * The customer ID and name both come through getDeviceGroup().getCustomer(). A device without
	 * a group throws NullPointerException after the device part has already been written to
	 * builder.
	 */
	public static void createDeleteEntry(StringBuilder builder, Device device) {
		builder.append("[Device(");
		builder.append("ID=");
		builder.append(device.getDeviceId()).append(", ");
		builder.append("Name=");
		builder.append(device.getName());
		builder.append(")]");
		
		builder.append(" of ");
		builder.append("[Customer(");
		builder.append("ID=");
		builder.append(device.getDeviceGroup().getCustomer().getCustomerId()).append(", ");
		builder.append("Name=");
		builder.append(getCustomerName(device));
		builder.append(")]");
		
		builder.append(" by ");
		builder.append("[User(");
		builder.append("Name=");
		builder.append(device.getUpdatedBy());
		builder.append(")]");
	}

	/**
	 * After the colon, insertEntryCreator appends details for the members named in deviceMember,
	 * read from device as a Device.
	 */
	public static void createInsertEntry(StringBuilder builder, Device device, Set<String> deviceMember) {
		builder.append("[Device(");
		builder.append("ID=");
		builder.append(device.getDeviceId()).append(", ");
		builder.append("Name=");
		builder.append(device.getName());
		builder.append(")]");
		
		builder.append(" of ");
		builder.append("[Customer(");
		builder.append("ID=");
		builder.append(device.getDeviceGroup().getCustomer().getCustomerId()).append(", ");
		builder.append("Name=");
		builder.append(getCustomerName(device));
		builder.append(")]");
		
		builder.append(" by ");
		builder.append("[User(");
		builder.append("Name=");
		builder.append(device.getInsertedBy());
		builder.append(")]:");
		insertEntryCreator(Device.class, deviceMember, device, builder, logger);
	}

	public static void createUpdateEntry(StringBuilder builder, Device device, Object[] currentState,
			Object[] previousState, String[] propertyNames, Set<String> deviceMember) {
		// The entry is kept local so that a failing getter or an empty update leaves the caller's
		// builder untouched.
		StringBuilder localBuilder = new StringBuilder();
		localBuilder.append("[Device(");
		localBuilder.append("ID=");
		localBuilder.append(device.getDeviceId()).append(", ");
		localBuilder.append("Name=");
		localBuilder.append(device.getName());
		localBuilder.append(")]");
		
		localBuilder.append(" of ");
		localBuilder.append("[Customer(");
		localBuilder.append("ID=");
		localBuilder.append(device.getDeviceGroup().getCustomer().getCustomerId()).append(", ");
		localBuilder.append("Name=");
		localBuilder.append(getCustomerName(device));
		localBuilder.append(")]");
		
		localBuilder.append(" by ");
		localBuilder.append("[User(");
		localBuilder.append("Name=");
		localBuilder.append(device.getUpdatedBy());
		localBuilder.append(")]:");

		int length = localBuilder.length();
		updateEntryCreator(deviceMember, null, null, device, previousState, currentState, propertyNames, localBuilder,
				logger);
		// Only a longer builder is copied. For example, if the header is 70 characters and
		// updateEntryCreator adds nothing, the length stays at 70 and no entry is written.
		if (localBuilder.length() > length) {
			builder.append(localBuilder.toString());
		}
	}

	public static String getCustomerName(Device entity) {
		// This walks the chain itself rather than delegating to AuditStrings, so it has the same
		// null rules as the ID lookups above.
		return entity.getDeviceGroup().getCustomer().getName();
	}
}
