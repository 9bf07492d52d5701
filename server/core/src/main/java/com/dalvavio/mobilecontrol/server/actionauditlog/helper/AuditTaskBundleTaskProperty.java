/*
 * Builds one-line audit text for a single property of a task-bundle task when it is inserted,
 * updated or deleted, and appends it to a caller-supplied builder. The header has four bracketed
 * parts: the property (its key shown as ID), the task it belongs to ("for"), the customer ("of"),
 * and the acting user ("by"). The customer is found by walking from property to task to bundle to
 * customer, so each of those links must be set. After the header, insert and update hand over to
 * the inherited helpers, while delete writes nothing more.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleTaskProperty;

import java.util.Set;

import org.jboss.logging.Logger;

@SuppressWarnings({"Duplicates"})
public class AuditTaskBundleTaskProperty extends AuditStrings {
    // Passed to the inherited helpers on each insert and update call.
    private static Logger logger = Logger.getLogger(AuditTaskBundleTaskProperty.class);

    private AuditTaskBundleTaskProperty() {
    }

    // Example: "[TaskBundleTaskProperty(ID=timeout)] for [TaskBundleTask(ID=12, Type=X)] of
    // [Customer(ID=3, Name=Main)] by [User(Name=admin)]". It ends without a colon because no
    // property details follow a delete.
    public static void createDeleteEntry(StringBuilder builder, TaskBundleTaskProperty o) {
        //create audit log entry
        builder.append("[");
        builder.append("TaskBundleTaskProperty(");
        builder.append("ID=");
        // The property key, not a numeric identifier, fills the ID slot.
        builder.append(o.getPropertyKey());
        builder.append(")");
        builder.append("]");

        builder.append(" for ");
        builder.append("[");
        builder.append("TaskBundleTask(");
        builder.append("ID=");
        builder.append(o.getTaskBundleTask().getTaskBundleTaskId());
        builder.append(", ");
        builder.append("Type=");
        builder.append(o.getTaskBundleTask().getTransitionType());
        builder.append(")");
        builder.append("]");

        builder.append(" of ");
        builder.append("[");
        builder.append("Customer(");
        builder.append("ID=");
        // Three getters in a row, so a missing task, bundle or customer throws a
        // NullPointerException before anything further is appended.
        builder.append(o.getTaskBundleTask().getTaskBundle().getCustomer().getCustomerId());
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

    // Writes the same four-part header as delete, but names the inserting user and ends with a
    // colon before the helper appends the property details.
    public static void createInsertEntry(StringBuilder builder, TaskBundleTaskProperty o, Set<String> taskBundleTaskPropertyMember) {
        //create audit log entry
        builder.append("[");
        builder.append("TaskBundleTaskProperty(");
        builder.append("ID=");
        builder.append(o.getPropertyKey());
        builder.append(")");
        builder.append("]");

        builder.append(" for ");
        builder.append("[");
        builder.append("TaskBundleTask(");
        builder.append("ID=");
        builder.append(o.getTaskBundleTask().getTaskBundleTaskId());
        builder.append(", ");
        builder.append("Type=");
        builder.append(o.getTaskBundleTask().getTransitionType());
        builder.append(")");
        builder.append("]");

        builder.append(" of ");
        builder.append("[");
        builder.append("Customer(");
        builder.append("ID=");
        builder.append(o.getTaskBundleTask().getTaskBundle().getCustomer().getCustomerId());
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
        insertEntryCreator(TaskBundleTaskProperty.class, taskBundleTaskPropertyMember, o, builder, logger);
    }

    public static void createUpdateEntry(StringBuilder logBuilder, TaskBundleTaskProperty entity, Object[] currentState, Object[] previousState, String[] propertyNames, Set<String> taskBundleTaskPropertyMember) {
        // Built separately so the entry can be dropped when no tracked member changed.
        StringBuilder logEntry = new StringBuilder();
        logEntry.append("[");
        logEntry.append("TaskBundleTaskProperty(");
        logEntry.append("ID=");
        logEntry.append(entity.getPropertyKey());
        logEntry.append(")");
        logEntry.append("]");

        logEntry.append(" for ");
        logEntry.append("[");
        logEntry.append("TaskBundleTask(");
        logEntry.append("ID=");
        logEntry.append(entity.getTaskBundleTask().getTaskBundleTaskId());
        logEntry.append(", ");
        logEntry.append("Type=");
        logEntry.append(entity.getTaskBundleTask().getTransitionType());
        logEntry.append(")");
        logEntry.append("]");

        logEntry.append(" of ");
        logEntry.append("[");
        logEntry.append("Customer(");
        logEntry.append("ID=");
        logEntry.append(entity.getTaskBundleTask().getTaskBundle().getCustomer().getCustomerId());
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
        // Used as the baseline: the entry is kept only if the helper makes the buffer longer than
        // this.
        int prefixLength = logEntry.length();

        //add the information about the updated entity properties
        updateEntryCreator(taskBundleTaskPropertyMember, null, null, entity, previousState, currentState, propertyNames, logEntry, logger);

        //update only if something has been changed
        if (logEntry.length() > prefixLength)
        {
            logBuilder.append(logEntry.toString());
        }
    }

    // Walks the same property, task, bundle, customer chain as the header, so it has the same
    // requirement that each link be set.
    public static String getCustomerName(TaskBundleTaskProperty object) {
        return object.getTaskBundleTask().getTaskBundle().getCustomer().getName();
    }
}
