/*
 * Builds one-line audit text for a task inside a task bundle when it is inserted, updated or
 * deleted, and appends it to a builder the caller passes in. The header names the task by ID and
 * transition type, then the customer, then the acting user. The customer is reached through the
 * owning bundle, so both getTaskBundle() and its getCustomer() must be non-null. Insert and update
 * then pass the builder to the inherited entry helpers, and delete stops after the header.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleTask;

import java.util.Set;

import org.jboss.logging.Logger;

@SuppressWarnings({"Duplicates"})
public class AuditTaskBundleTask extends AuditStrings {
	// Passed to the inherited helpers so their calls are attributed to this class.
	private static Logger logger = Logger.getLogger(AuditTaskBundleTask.class);

    private AuditTaskBundleTask() {
    }

    // Example output: "[TaskBundleTask(ID=12, Type=X)] of [Customer(ID=3, Name=Main)] by
    // [User(Name=admin)]:". The inserting user is named here, while update and delete name the
    // last updater.
    public static void createInsertEntry(StringBuilder builder, TaskBundleTask o, Set<String> taskbundleTaskMember) {
        //create audit log entry
        builder.append("[");
        builder.append("TaskBundleTask(");
        builder.append("ID=");
        builder.append(o.getTaskBundleTaskId());
        builder.append(", ");
        builder.append("Type=");
        builder.append(o.getTransitionType());
        builder.append(")");
        builder.append("]");
        builder.append(" of ");
        builder.append("[");
        builder.append("Customer(");
        builder.append("ID=");
        builder.append(o.getTaskBundle().getCustomer().getCustomerId());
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
        insertEntryCreator(TaskBundleTask.class, taskbundleTaskMember, o, builder, logger);
    }

    public static void createUpdateEntry(StringBuilder logBuilder, TaskBundleTask entity, Object[] currentState, Object[] previousState, String[] propertyNames, Set<String> taskbundleTaskMember) {
        // Kept apart from logBuilder so an update that changes none of the listed members adds
        // nothing at all.
        StringBuilder logEntry = new StringBuilder();
        logEntry.append("[");
        logEntry.append("TaskBundleTask(");
        logEntry.append("ID=");
        logEntry.append(entity.getTaskBundleTaskId());
        logEntry.append(", ");
        logEntry.append("Type=");
        logEntry.append(entity.getTransitionType());
        logEntry.append(")");
        logEntry.append("]");
        logEntry.append(" of ");
        logEntry.append("[");
        logEntry.append("Customer(");
        logEntry.append("ID=");
        logEntry.append(entity.getTaskBundle().getCustomer().getCustomerId());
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
        // If the helper appends nothing, the length stays equal to this value and the entry is
        // discarded.
        int prefixLength = logEntry.length();

        //add the information about the updated entity properties
        updateEntryCreator(taskbundleTaskMember, null, null, entity, previousState, currentState, propertyNames, logEntry, logger);

        //update only if something has been changed
        if (logEntry.length() > prefixLength)
        {
            logBuilder.append(logEntry.toString());
        }
    }

    // No trailing colon here, because a delete carries no property details after the header.
    public static void createDeleteEntry(StringBuilder builder, TaskBundleTask o) {

        //create audit log entry
        builder.append("[");
        builder.append("TaskBundleTask(");
        builder.append("ID=");
        builder.append(o.getTaskBundleTaskId());
        builder.append(", ");
        builder.append("Type=");
        builder.append(o.getTransitionType());
        builder.append(")");
        builder.append("]");
        builder.append(" of ");
        builder.append("[");
        builder.append("Customer(");
        builder.append("ID=");
        builder.append(o.getTaskBundle().getCustomer().getCustomerId());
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

    // Follows task, then bundle, then customer, and throws a NullPointerException if any link in
    // that chain is missing.
    public static String getCustomerName(TaskBundleTask object) {
        return object.getTaskBundle().getCustomer().getName();
    }
}
