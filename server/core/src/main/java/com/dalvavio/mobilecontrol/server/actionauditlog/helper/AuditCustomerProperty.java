/*
 * Formats audit-log text for a customer property. Each entry method writes a bracketed header into
 * a StringBuilder supplied by the caller. The header names the property key, the owning customer's
 * ID and name, and the acting user. Insert and update entries end the header with a colon. They
 * then pass the member details to the inherited insertEntryCreator or updateEntryCreator, along
 * with this class's logger. Delete entries stop after the header.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import com.dalvavio.mobilecontrol.server.customer.CustomerProperty;

import java.util.Set;

import org.jboss.logging.Logger;

public class AuditCustomerProperty extends AuditStrings {
	private static Logger logger = org.jboss.logging.Logger.getLogger(AuditCustomerProperty.class);

	/**
	 * Private because every member is static, so there is nothing to instantiate.
	 */
	private AuditCustomerProperty() {
	}

	/**
	 * Yields for example [CustomerProperty(Key=k)] of [Customer(ID=5, Name=c)] by [User(Name=u)],
	 * with no colon and no member details. The acting user is read from getUpdatedBy, and a null
	 * value is appended as the text null.
	 */
	public static void createDeleteEntry(StringBuilder builder, CustomerProperty customerProperty) {
		builder.append("[CustomerProperty(");
		builder.append("Key=");
		builder.append(customerProperty.getPropertyKey());
		builder.append(")]");
		
		builder.append(" of ");
		
		builder.append("[Customer(");
		builder.append("ID=");
		builder.append(customerProperty.getCustomer().getCustomerId()).append(", ");
		builder.append("Name=");
		builder.append(getCustomerName(customerProperty));
		builder.append(")]");
		
		builder.append(" by ");
		
		builder.append("[User(");
		builder.append("Name=");
		builder.append(customerProperty.getUpdatedBy());
		builder.append(")]");
	}

	public static void createInsertEntry(StringBuilder builder, CustomerProperty customerProperty,
			Set<String> customerPropertyMember) {
		builder.append("[CustomerProperty(");
		builder.append("Key=");
		builder.append(customerProperty.getPropertyKey());
		builder.append(")]");
		
		builder.append(" of ");
		
		builder.append("[Customer(");
		builder.append("ID=");
		builder.append(customerProperty.getCustomer().getCustomerId()).append(", ");
		builder.append("Name=");
		builder.append(getCustomerName(customerProperty));
		builder.append(")]");
		
		builder.append(" by ");
		
		builder.append("[User(");
		builder.append("Name=");
		// Insert entries name getInsertedBy, while delete and update entries name getUpdatedBy.
		builder.append(customerProperty.getInsertedBy());
		builder.append(")]:");
		insertEntryCreator(CustomerProperty.class, customerPropertyMember, customerProperty, builder, logger);
	}

	public static void createUpdateEntry(StringBuilder builder, CustomerProperty customerProperty,
			Object[] currentState, Object[] previousState, String[] propertyNames, Set<String> customerPropertyMember) {
		// The entry is built apart from builder so that a header with nothing after it never
		// reaches the caller.
		StringBuilder localBuilder = new StringBuilder();
		localBuilder.append("[CustomerProperty(");
		localBuilder.append("Key=");
		localBuilder.append(customerProperty.getPropertyKey());
		localBuilder.append(")]");
		
		localBuilder.append(" of ");
		
		localBuilder.append("[Customer(");
		localBuilder.append("ID=");
		localBuilder.append(customerProperty.getCustomer().getCustomerId()).append(", ");
		localBuilder.append("Name=");
		localBuilder.append(getCustomerName(customerProperty));
		localBuilder.append(")]");
		
		localBuilder.append(" by ");
		
		localBuilder.append("[User(");
		localBuilder.append("Name=");
		localBuilder.append(customerProperty.getUpdatedBy());
		localBuilder.append(")]:");

		// The header length is recorded so that growth past it shows whether updateEntryCreator
		// wrote any member lines.
		int length = localBuilder.length();
		// previousState is passed before currentState, the reverse of this method's parameter
		// order.
		updateEntryCreator(customerPropertyMember, null, null, customerProperty, previousState, currentState,
				propertyNames, localBuilder, logger);
		if (localBuilder.length() > length) {
			builder.append(localBuilder.toString());
		}
	}

	public static String getCustomerName(CustomerProperty entity) {
		// The class qualifier is needed, because an unqualified call here would resolve to this
		// same method and recurse.
		return AuditStrings.getCustomerName(entity);
	}
}
