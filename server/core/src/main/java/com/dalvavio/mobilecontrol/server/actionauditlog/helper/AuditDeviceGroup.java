/*
 * Formats audit-log text for a device group. Each entry method writes the group's ID and name,
 * then its customer, then the acting user into a caller-supplied StringBuilder. Inserts add member
 * details for DeviceGroup after the colon. Updates build their entry separately and append it only
 * when updateEntryCreator extends it past the header. Deletes write the header alone.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;

import java.util.Set;

import org.jboss.logging.Logger;

public class AuditDeviceGroup extends AuditStrings {
	private static Logger logger = org.jboss.logging.Logger.getLogger(AuditDeviceGroup.class);

	private AuditDeviceGroup() {
	}

	/**
	 * Produces for example [DeviceGroup(ID=3, Name=g)] of [Customer(ID=5, Name=c)] by
	 * [User(Name=u)]. Because it writes straight into builder, an exception midway leaves a
	 * partial entry there.
	 */
	public static void createDeleteEntry(StringBuilder builder, DeviceGroup deviceGroup) {
		builder.append("[DeviceGroup(");
		builder.append("ID=");
		builder.append(deviceGroup.getDeviceGroupId()).append(", ");
		builder.append("Name=");
		builder.append(deviceGroup.getName());
		builder.append(")]");
		
		builder.append(" of ");
		builder.append("[Customer(");
		builder.append("ID=");
		builder.append(deviceGroup.getCustomer().getCustomerId()).append(", ");
		builder.append("Name=");
		builder.append(getCustomerName(deviceGroup));
		builder.append(")]");
		
		builder.append(" by ");
		builder.append("[User(");
		builder.append("Name=");
		builder.append(deviceGroup.getUpdatedBy());
		builder.append(")]");
	}

	/**
	 * The user segment reads getInsertedBy. The trailing colon separates the header from the
	 * member list that insertEntryCreator appends.
	 */
	public static void createInsertEntry(StringBuilder builder, DeviceGroup deviceGroup,
			Set<String> deviceGroupMember) {
		builder.append("[DeviceGroup(");
		builder.append("ID=");
		builder.append(deviceGroup.getDeviceGroupId()).append(", ");
		builder.append("Name=");
		builder.append(deviceGroup.getName());
		builder.append(")]");
		
		builder.append(" of ");
		builder.append("[Customer(");
		builder.append("ID=");
		builder.append(deviceGroup.getCustomer().getCustomerId()).append(", ");
		builder.append("Name=");
		builder.append(getCustomerName(deviceGroup));
		builder.append(")]");
		
		builder.append(" by ");
		builder.append("[User(");
		builder.append("Name=");
		builder.append(deviceGroup.getInsertedBy());
		builder.append(")]:");
		insertEntryCreator(DeviceGroup.class, deviceGroupMember, deviceGroup, builder, logger);
	}

	/**
	 * The parameters give currentState first, but the creator call below takes previousState
	 * first. Keep that order if the arguments change.
	 */
	public static void createUpdateEntry(StringBuilder builder, DeviceGroup deviceGroup, Object[] currentState,
			Object[] previousState, String[] propertyNames, Set<String> deviceGroupMember) {
		StringBuilder localBuilder = new StringBuilder();
		
		localBuilder.append("[DeviceGroup(");
		localBuilder.append("ID=");
		localBuilder.append(deviceGroup.getDeviceGroupId()).append(", ");
		localBuilder.append("Name=");
		localBuilder.append(deviceGroup.getName());
		localBuilder.append(")]");
		
		localBuilder.append(" of ");
		localBuilder.append("[Customer(");
		localBuilder.append("ID=");
		localBuilder.append(deviceGroup.getCustomer().getCustomerId()).append(", ");
		localBuilder.append("Name=");
		localBuilder.append(getCustomerName(deviceGroup));
		localBuilder.append(")]");
		
		localBuilder.append(" by ");
		localBuilder.append("[User(");
		localBuilder.append("Name=");
		localBuilder.append(deviceGroup.getUpdatedBy());
		localBuilder.append(")]:");

		// This is the header length before any member output, which serves as the baseline for the
		// check below.
		int length = localBuilder.length();
		// The two null arguments are passed as they stand for every entity type shown here.
		updateEntryCreator(deviceGroupMember, null, null, deviceGroup, previousState, currentState, propertyNames,
				localBuilder, logger);
		if (localBuilder.length() > length) {
			builder.append(localBuilder.toString());
		}
	}

	/**
	 * This is qualified with AuditStrings on purpose, because the unqualified name inside this
	 * class resolves to this method.
	 */
	public static String getCustomerName(DeviceGroup entity) {
		return AuditStrings.getCustomerName(entity);
	}
}
