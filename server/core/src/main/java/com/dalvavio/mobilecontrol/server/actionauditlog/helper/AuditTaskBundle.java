/*
 * Builds one-line audit log text for a task bundle that is being inserted, updated or deleted, and
 * writes it into a StringBuilder the caller passes in. Each method first writes a bracketed header
 * that names the bundle, its customer and the acting user. For insert and update, the builder is
 * then passed to the inherited insertEntryCreator or updateEntryCreator helper, together with the
 * caller's member set and this class's logger. Every method calls getCustomer() on the bundle, so
 * a bundle without a customer causes a NullPointerException.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;

import java.util.Set;

import org.jboss.logging.Logger;

@SuppressWarnings({"Duplicates"})
public class AuditTaskBundle extends AuditStrings {
    // Passed to the inherited helpers on each insert and update.
    private static Logger logger = Logger.getLogger(AuditTaskBundle.class);

    private AuditTaskBundle() {
    }

    // Writes a header such as "[TaskBundle(ID=7, Name=Daily)] of [Customer(ID=3, Name=Main)] by
    // [User(Name=admin)]:" straight into builder. The colon at the end introduces the property
    // details that the helper appends next, and a null getter value appears as the text "null".
    public static void createInsertEntry(StringBuilder builder, TaskBundle o, Set<String> taskbundleMember) {
        //create audit log entry
        builder.append("[");
        builder.append("TaskBundle(");
        builder.append("ID=");
        builder.append(o.getManagedObjectId());
        builder.append(", ");
        builder.append("Name=");
        builder.append(o.getName());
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
        insertEntryCreator(TaskBundle.class, taskbundleMember, o, builder, logger);
        // This second pass uses ManagedObject.class with the same member set, so the helper also
        // handles that class and not just TaskBundle.
        insertEntryCreator(ManagedObject.class, taskbundleMember, o, builder, logger);
    }

    public static void createUpdateEntry(StringBuilder logBuilder, TaskBundle entity, Object[] currentState, Object[] previousState, String[] propertyNames, Set<String> taskbundleMember) {
        // The entry is built in a separate buffer so it can be dropped whole when nothing changed.
        // Writing into logBuilder directly would leave a bare header there.
        StringBuilder logEntry = new StringBuilder();
        logEntry.append("[");
        logEntry.append("TaskBundle(");
        logEntry.append("ID=");
        logEntry.append(entity.getManagedObjectId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(entity.getName());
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
        // Header length, measured before the helper runs. Only text added beyond this point counts
        // as a change.
        int prefixLength = logEntry.length();

        //add the information about the updated entity properties
        updateEntryCreator(taskbundleMember, null, null, entity, previousState, currentState, propertyNames, logEntry, logger);

        //update only if something has been changed
        if (logEntry.length() > prefixLength)
        {
            logBuilder.append(logEntry.toString());
        }
    }

    // Uses the same header as insert, but names the last updating user and has no closing colon,
    // because no property details follow.
    public static void createDeleteEntry(StringBuilder builder, TaskBundle o) {

        //create audit log entry
        builder.append("[");
        builder.append("TaskBundle(");
        builder.append("ID=");
        builder.append(o.getManagedObjectId());
        builder.append(", ");
        builder.append("Name=");
        builder.append(o.getName());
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

    public static String getCustomerName(TaskBundle entity) {
        // The AuditStrings qualifier selects the base-class method. An unqualified call would
        // resolve to this same overload and recurse until the stack overflows.
        return AuditStrings.getCustomerName(entity);
    }
}
