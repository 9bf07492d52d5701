/*
 * Formats audit-log text for an internal user. Each entry method writes the user's ID and login
 * name, the owning customer, and the acting user into a caller-supplied StringBuilder. Inserts
 * append member details in two passes, first for InternalUser and then for User. Updates build the
 * header separately and append it only when updateEntryCreator extends it. Deletes write only the
 * header.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import com.dalvavio.mobilecontrol.server.core.user.User;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUser;

import java.util.Set;

import org.jboss.logging.Logger;

public class AuditInternalUser extends AuditStrings {
	private static Logger logger = org.jboss.logging.Logger.getLogger(AuditInternalUser.class);

	private AuditInternalUser() {
	}

	/**
	 * Yields for example [InternalUser(ID=9, Name=l)] of [Customer(ID=5, Name=c)] by
	 * [User(Name=u)]. The name shown is getLoginName. A null customer throws after the user part
	 * is already in builder.
	 */
	public static void createDeleteEntry(StringBuilder builder, InternalUser internalUser) {
		builder.append("[InternalUser(");
		builder.append("ID=");
		builder.append(internalUser.getUserId()).append(", ");
		builder.append("Name=");
		builder.append(internalUser.getLoginName());
		builder.append(")]");
		
		builder.append(" of ");
		builder.append("[Customer(");
		builder.append("ID=");
		builder.append(internalUser.getCustomer().getCustomerId()).append(", ");
		builder.append("Name=");
		builder.append(getCustomerName(internalUser));
		builder.append(")]");
		
		builder.append(" by ");
		builder.append("[User(");
		builder.append("Name=");
		builder.append(internalUser.getUpdatedBy());
		builder.append(")]");
	}

	/**
	 * The acting user is getInsertedBy, and the header ends in a colon before the member passes.
	 */
	public static void createInsertEntry(StringBuilder builder, InternalUser internalUser,
			Set<String> internalUserMember) {
		builder.append("[InternalUser(");
		builder.append("ID=");
		builder.append(internalUser.getUserId()).append(", ");
		builder.append("Name=");
		builder.append(internalUser.getLoginName());
		builder.append(")]");
		
		builder.append(" of ");
		builder.append("[Customer(");
		builder.append("ID=");
		builder.append(internalUser.getCustomer().getCustomerId()).append(", ");
		builder.append("Name=");
		builder.append(getCustomerName(internalUser));
		builder.append(")]");
		
		builder.append(" by ");
		builder.append("[User(");
		builder.append("Name=");
		builder.append(internalUser.getInsertedBy());
		builder.append(")]:");
		
		// Both passes share internalUserMember and builder. The InternalUser.class pass runs
		// first, so its output precedes that of the User.class pass.
		insertEntryCreator(InternalUser.class, internalUserMember, internalUser, builder, logger);
		insertEntryCreator(User.class, internalUserMember, internalUser, builder, logger);
	}

	public static void createUpdateEntry(StringBuilder builder, InternalUser internalUser, Object[] currentState,
			Object[] previousState, String[] propertyNames, Set<String> internalUserMember) {
		// Writing to a separate builder means an exception while building the header leaves the
		// caller's builder as it was.
		StringBuilder localBuilder = new StringBuilder();
		localBuilder.append("[InternalUser(");
		localBuilder.append("ID=");
		localBuilder.append(internalUser.getUserId()).append(", ");
		localBuilder.append("Name=");
		localBuilder.append(internalUser.getLoginName());
		localBuilder.append(")]");
		
		localBuilder.append(" of ");
		localBuilder.append("[Customer(");
		localBuilder.append("ID=");
		localBuilder.append(internalUser.getCustomer().getCustomerId()).append(", ");
		localBuilder.append("Name=");
		localBuilder.append(getCustomerName(internalUser));
		localBuilder.append(")]");
		
		localBuilder.append(" by ");
		localBuilder.append("[User(");
		localBuilder.append("Name=");
		localBuilder.append(internalUser.getUpdatedBy());
		localBuilder.append(")]:");

		// This marks where the header ends so the check below can tell whether any member line
		// followed.
		int length = localBuilder.length();
		// Argument order is previousState then currentState, the reverse of how this method
		// receives them.
		updateEntryCreator(internalUserMember, null, null, internalUser, previousState, currentState, propertyNames,
				localBuilder, logger);
		// For example, a header of 75 characters that remains 75 is discarded instead of being
		// logged as an empty update.
		if (localBuilder.length() > length) {
			builder.append(localBuilder.toString());
		}
	}

	public static String getCustomerName(InternalUser entity) {
		// Delegates through the AuditStrings qualifier, because an unqualified call here would
		// resolve to this same method and recurse.
		return AuditStrings.getCustomerName(entity);
	}
}
