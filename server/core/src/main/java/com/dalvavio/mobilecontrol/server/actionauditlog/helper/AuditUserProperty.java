/*
 * Builds one-line audit text for a per-user property when it is inserted, updated or deleted, and
 * appends it to a caller-supplied builder. The header names the property key, the user who owns
 * the property, that user's customer, and finally the user who made the change. The customer is
 * reached through the owning user, so both getUser() and its getCustomer() must be non-null.
 * Insert and update then pass the builder to the inherited helpers, and delete ends after the
 * header.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import com.dalvavio.mobilecontrol.server.core.user.UserProperty;

import java.util.Set;

import org.jboss.logging.Logger;

@SuppressWarnings({"Duplicates"})
public class AuditUserProperty extends AuditStrings {
    // Passed to the inherited helpers on each insert and update.
    private static Logger logger = Logger.getLogger(AuditUserProperty.class);

    private AuditUserProperty() {
    }

    // Example: "[UserProperty(Key=lang)] for [User(Name=Anna)] of [Customer(ID=3, Name=Main)] by
    // [User(Name=admin)]:". The two User parts are different people: the first is the owner's
    // display name and the second is the inserting user.
    public static void createInsertEntry(StringBuilder builder, UserProperty o, Set<String> userPropertyMember) {

        //create audit log entry
        builder.append("[");
        builder.append("UserProperty(");
        builder.append("Key=");
        builder.append(o.getPropertyKey());
        builder.append(")");
        builder.append("]");
        builder.append(" for ");
        builder.append("[");
        builder.append("User(");
        builder.append("Name=");
        builder.append(o.getUser().getDisplayName());
        builder.append(")");
        builder.append("]");
        builder.append(" of ");
        builder.append("[");
        builder.append("Customer(");
        builder.append("ID=");
        builder.append(o.getUser().getCustomer().getCustomerId());
        builder.append(", ");
        builder.append("Name=");
        builder.append(getCustomerName(o));
        builder.append(")");
        builder.append("]");
        builder.append(" by ");
        builder.append("[");
        builder.append("User(");
        builder.append("Name=");
        builder.append(o.getInsertedBy());
        builder.append(")");
        builder.append("]:");

        //add the information about the inserted entity properties
        insertEntryCreator(UserProperty.class, userPropertyMember, o, builder, logger);
    }

    public static void createUpdateEntry(StringBuilder logBuilder, UserProperty entity, Object[] currentState, Object[] previousState, String[] propertyNames, Set<String> userPropertyMember) {
        // Collected apart from logBuilder so a no-change update adds nothing.
        StringBuilder logEntry = new StringBuilder();
        logEntry.append("[");
        logEntry.append("UserProperty(");
        logEntry.append("Key=");
        logEntry.append(entity.getPropertyKey());
        logEntry.append(")");
        logEntry.append("]");
        logEntry.append(" for ");
        logEntry.append("[");
        logEntry.append("User(");
        logEntry.append("Name=");
        logEntry.append(entity.getUser().getDisplayName());
        logEntry.append(")");
        logEntry.append("]");
        logEntry.append(" of ");
        logEntry.append("[");
        logEntry.append("Customer(");
        logEntry.append("ID=");
        logEntry.append(entity.getUser().getCustomer().getCustomerId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(getCustomerName(entity));
        logEntry.append(")");
        logEntry.append("]");
        logEntry.append(" by ");
        logEntry.append("[");
        logEntry.append("User(");
        logEntry.append("Name=");
        logEntry.append(entity.getUpdatedBy());
        logEntry.append(")");
        logEntry.append("]:");
        // The entry survives only if the helper grows the buffer beyond this length.
        int prefixLength = logEntry.length();

        //add the information about the updated entity properties
        updateEntryCreator(userPropertyMember, null, null, entity, previousState, currentState, propertyNames, logEntry, logger);

        //update only if something has been changed
        if (logEntry.length() > prefixLength)
        {
            logBuilder.append(logEntry.toString());
        }
    }

    // Uses the same header as insert, but with the last updating user and no trailing colon,
    // because delete adds no property details.
    public static void createDeleteEntry(StringBuilder builder, UserProperty o) {

        //create audit log entry
        builder.append("[");
        builder.append("UserProperty(");
        builder.append("Key=");
        builder.append(o.getPropertyKey());
        builder.append(")");
        builder.append("]");
        builder.append(" for ");
        builder.append("[");
        builder.append("User(");
        builder.append("Name=");
        builder.append(o.getUser().getDisplayName());
        builder.append(")");
        builder.append("]");
        builder.append(" of ");
        builder.append("[");
        builder.append("Customer(");
        builder.append("ID=");
        builder.append(o.getUser().getCustomer().getCustomerId());
        builder.append(", ");
        builder.append("Name=");
        builder.append(getCustomerName(o));
        builder.append(")");
        builder.append("]");
        builder.append(" by ");
        builder.append("[");
        builder.append("User(");
        builder.append("Name=");
        builder.append(o.getUpdatedBy());
        builder.append(")");
        builder.append("]");
    }

    public static String getCustomerName(UserProperty object) {
        // Reads the name through the owning user, matching the customer ID written in the header.
        return object.getUser().getCustomer().getName();
    }
}
