/*
 * Formats audit-log text for an external user. Each entry method writes the user's ID and user
 * name, the owning customer's ID and name, and the acting user into a caller-supplied
 * StringBuilder. Inserts run the inherited member formatter twice, once per class, after the
 * colon. Updates make a single updateEntryCreator pass in a local builder, which is appended only
 * if it grew.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import com.dalvavio.mobilecontrol.server.core.user.User;
import com.dalvavio.mobilecontrol.server.core.user.external.ExternalUser;

import java.util.Set;

import org.jboss.logging.Logger;

public class AuditExternalUser extends AuditStrings {
	private static Logger logger = org.jboss.logging.Logger.getLogger(AuditExternalUser.class);

	private AuditExternalUser() {
	}

	/**
	 * The name segment uses getUserName, and the acting user comes from getUpdatedBy. There is no
	 * colon or member list.
	 */
	public static void createDeleteEntry(StringBuilder builder, ExternalUser externalUser) {
		builder.append("[ExternalUser(");
		builder.append("ID=");
		builder.append(externalUser.getUserId()).append(", ");
		builder.append("Name=");
		builder.append(externalUser.getUserName());
		builder.append(")]");
		
		builder.append(" of ");
		builder.append("[Customer(");
		builder.append("ID=");
		builder.append(externalUser.getCustomer().getCustomerId()).append(", ");
		builder.append("Name=");
		builder.append(getCustomerName(externalUser));
		builder.append(")]");
		
		builder.append(" by ");
		builder.append("[User(");
		builder.append("Name=");
		builder.append(externalUser.getUpdatedBy());
		builder.append(")]");
	}

	/**
	 * This is the only method in the class that reads getInsertedBy.
	 */
	public static void createInsertEntry(StringBuilder builder, ExternalUser externalUser,
			Set<String> externalUserMember) {
		builder.append("[ExternalUser(");
		builder.append("ID=");
		builder.append(externalUser.getUserId()).append(", ");
		builder.append("Name=");
		builder.append(externalUser.getUserName());
		builder.append(")]");
		
		builder.append(" of ");
		builder.append("[Customer(");
		builder.append("ID=");
		builder.append(externalUser.getCustomer().getCustomerId()).append(", ");
		builder.append("Name=");
		builder.append(getCustomerName(externalUser));
		builder.append(")]");
		
		builder.append(" by ");
		builder.append("[User(");
		builder.append("Name=");
		builder.append(externalUser.getInsertedBy());
		builder.append(")]:");
		// Two passes with the same member set and builder: first against ExternalUser.class, then
		// against User.class. Output from the User.class pass follows the ExternalUser output.
		insertEntryCreator(ExternalUser.class, externalUserMember, externalUser, builder, logger);
		insertEntryCreator(User.class, externalUserMember, externalUser, builder, logger);
	}

	public static void createUpdateEntry(StringBuilder builder, ExternalUser externalUser, Object[] currentState,
			Object[] previousState, String[] propertyNames, Set<String> externalUserMember) {
		// This builder stays local so the header alone is never committed when updateEntryCreator
		// adds nothing.
		StringBuilder localBuilder = new StringBuilder();
		localBuilder.append("[ExternalUser(");
		localBuilder.append("ID=");
		localBuilder.append(externalUser.getUserId()).append(", ");
		localBuilder.append("Name=");
		localBuilder.append(externalUser.getUserName());
		localBuilder.append(")]");
		
		localBuilder.append(" of ");
		localBuilder.append("[Customer(");
		localBuilder.append("ID=");
		localBuilder.append(externalUser.getCustomer().getCustomerId()).append(", ");
		localBuilder.append("Name=");
		localBuilder.append(getCustomerName(externalUser));
		localBuilder.append(")]");
		
		localBuilder.append(" by ");
		localBuilder.append("[User(");
		localBuilder.append("Name=");
		localBuilder.append(externalUser.getUpdatedBy());
		localBuilder.append(")]:");

		// This is the baseline length, so that any growth shows member output was written.
		int length = localBuilder.length();
		// The states are passed previous first, then current, which is the reverse of the
		// parameter list.
		updateEntryCreator(externalUserMember, null, null, externalUser, previousState, currentState, propertyNames,
				localBuilder, logger);
		// For example, a header of 80 characters that is still 80 after the call produces no entry
		// at all.
		if (localBuilder.length() > length) {
			builder.append(localBuilder.toString());
		}
	}

	public static String getCustomerName(ExternalUser entity) {
		// The explicit AuditStrings qualifier keeps this from calling itself, because an
		// unqualified call would pick this exact-type method.
		return AuditStrings.getCustomerName(entity);
	}
}
