/*
 * Builds one-line audit text for a device transition when it is inserted, updated or deleted, and
 * appends it to a builder the caller supplies. The header names the transition, the device it
 * applies to ("for"), the customer ("of"), and the acting user ("by"). Device and customer are
 * both read directly from the transition, so each must be set. Insert and update then pass the
 * builder, the caller's member set and this class's logger to the inherited entry helpers, while
 * delete writes only the header.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import com.dalvavio.mobilecontrol.server.transition.Transition;

import java.util.Set;

import org.jboss.logging.Logger;

@SuppressWarnings({"Duplicates"})
public class AuditTransition extends AuditStrings {
    // Passed to the inherited helpers on insert and update.
    private static Logger logger = Logger.getLogger(AuditTransition.class);

    private AuditTransition() {
    }

    // Example: "[Transition(ID=40, Name=X)] for [Device(ID=9, Name=Phone1)] of [Customer(ID=3,
    // Name=Main)] by [User(Name=admin)]:". The Name slot holds the transition type, not a separate
    // name field.
    public static void createInsertEntry(StringBuilder builder, Transition o, Set<String> transitionMember) {
        //create audit log entry
        builder.append("[");
        builder.append("Transition(");
        builder.append("ID=");
        builder.append(o.getTransitionId());
        builder.append(", ");
        builder.append("Name=");
        builder.append(o.getTransitionType());
        builder.append(")");
        builder.append("]");
        builder.append(" for ");
        builder.append("[");
        builder.append("Device(");
        builder.append("ID=");
        // getDevice() is called twice in a row, once for the ID and once for the name.
        builder.append(o.getDevice().getDeviceId());
        builder.append(", ");
        builder.append("Name=");
        builder.append(o.getDevice().getName());
        builder.append(")");
        builder.append("]");
        builder.append(" of ");
        builder.append("[");
        builder.append("Customer(");
        builder.append("ID=");
        builder.append(o.getCustomer().getCustomerId());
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
        insertEntryCreator(Transition.class, transitionMember, o, builder, logger);
    }

    public static void createUpdateEntry(StringBuilder logBuilder, Transition entity, Object[] currentState, Object[] previousState, String[] propertyNames, Set<String> transitionMember) {
        // A private buffer, so an update with no logged changes leaves logBuilder untouched.
        StringBuilder logEntry = new StringBuilder();
        logEntry.append("[");
        logEntry.append("Transition(");
        logEntry.append("ID=");
        logEntry.append(entity.getTransitionId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(entity.getTransitionType());
        logEntry.append(")");
        logEntry.append("]");
        logEntry.append(" for ");
        logEntry.append("[");
        logEntry.append("Device(");
        logEntry.append("ID=");
        logEntry.append(entity.getDevice().getDeviceId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(entity.getDevice().getName());
        logEntry.append(")");
        logEntry.append("]");
        logEntry.append(" of ");
        logEntry.append("[");
        logEntry.append("Customer(");
        logEntry.append("ID=");
        logEntry.append(entity.getCustomer().getCustomerId());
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
        // Baseline length. Anything the helper adds past this point marks the entry as a real
        // change.
        int prefixLength = logEntry.length();

        //add the information about the updated entity properties
        updateEntryCreator(transitionMember, null, null, entity, previousState, currentState, propertyNames, logEntry, logger);

        //update only if something has been changed
        if (logEntry.length() > prefixLength)
        {
            logBuilder.append(logEntry.toString());
        }
    }

    // Writes the same header as insert, without the trailing colon and with the last updating user
    // instead of the inserting one.
    public static void createDeleteEntry(StringBuilder builder, Transition o) {

        //create audit log entry
        builder.append("[");
        builder.append("Transition(");
        builder.append("ID=");
        builder.append(o.getTransitionId());
        builder.append(", ");
        builder.append("Name=");
        builder.append(o.getTransitionType());
        builder.append(")");
        builder.append("]");
        builder.append(" for ");
        builder.append("[");
        builder.append("Device(");
        builder.append("ID=");
        builder.append(o.getDevice().getDeviceId());
        builder.append(", ");
        builder.append("Name=");
        builder.append(o.getDevice().getName());
        builder.append(")");
        builder.append("]");
        builder.append(" of ");
        builder.append("[");
        builder.append("Customer(");
        builder.append("ID=");
        builder.append(o.getCustomer().getCustomerId());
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

    public static String getCustomerName(Transition entity) {
        // The explicit AuditStrings qualifier reaches the base-class method. Without it, the call
        // would bind to this overload and recurse endlessly.
        return AuditStrings.getCustomerName(entity);
    }
}
