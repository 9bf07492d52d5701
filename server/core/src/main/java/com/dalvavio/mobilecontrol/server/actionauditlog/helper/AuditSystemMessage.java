package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.systemmessage.SystemMessage;

import java.util.Set;

import org.jboss.logging.Logger;

/**
 * Every audit helper repeats the same append layout, so the IDE duplicate-code warning is turned
 * off here rather than the code being shared.
 */
@SuppressWarnings("Duplicates")
public class AuditSystemMessage extends AuditStrings {
    /**
     * This logger is passed to the shared entry creators, so their messages are attributed to this
     * class.
     */
    private static Logger logger = Logger.getLogger(AuditSystemMessage.class);

    /**
     * The class has only static members, and the private constructor stops any other class from
     * creating an instance.
     */
    private AuditSystemMessage() {
    }

    /**
     *
     * @param logEntry as StringBuilder to which the deletion for the given entity should be added
     * @param o the SystemMessage entity to be deleted
    */
    public static void createDeleteEntry(StringBuilder logEntry, SystemMessage o) {
        //create audit log entry
        logEntry.append("[");
        // A delete entry has no property list, so it ends with "]" instead of "]:". Unlike the
        // other helpers, this entry has no " of [Customer(...)]" segment.
        logEntry.append("SystemMessage(");
        logEntry.append("ID=");
        logEntry.append(o.getSystemmessageId());
        logEntry.append(", ");
        logEntry.append("Subject=");
        logEntry.append(o.getSubject());
        logEntry.append(", ");
        logEntry.append("Severity=");
        logEntry.append(o.getSeverity());
        logEntry.append(", ");
        logEntry.append("VisibleForUsers=");
        logEntry.append(o.getVisibleForUsers());
        logEntry.append(", ");
        logEntry.append("VisibleForAdmins=");
        logEntry.append(o.getVisibleForAdmins());
        logEntry.append(", ");
        logEntry.append("StartDate=");
        logEntry.append(o.getStartDate());
        logEntry.append(", ");
        logEntry.append("EndDate=");
        logEntry.append(o.getEndDate());
        logEntry.append(")");
        logEntry.append("]");
        logEntry.append(" by ");
        logEntry.append("[");
        logEntry.append("User(");
        logEntry.append("Name=");
        // The actor is whatever getUpdatedBy holds when the delete is logged. A null value is
        // appended as the text "null".
        logEntry.append(o.getUpdatedBy());
        logEntry.append(")");
        logEntry.append("]");
    }

    /**
     *
     * @param logEntry as StringBuilder to which the insertion for the given entity should be added
     * @param o the SystemMessage entity to be inserted
     * @param systemMessageMember for the SystemMessage entity class.
     */
    public static void createInsertEntry(StringBuilder logEntry, SystemMessage o, Set<String> systemMessageMember) {
        //create audit log entry
        logEntry.append("[");
        logEntry.append("SystemMessage(");
        logEntry.append("ID=");
        logEntry.append(o.getSystemmessageId());
        logEntry.append(", ");
        logEntry.append("Subject=");
        logEntry.append(o.getSubject());
        logEntry.append(", ");
        logEntry.append("Severity=");
        logEntry.append(o.getSeverity());
        logEntry.append(", ");
        logEntry.append("VisibleForUsers=");
        logEntry.append(o.getVisibleForUsers());
        logEntry.append(", ");
        logEntry.append("VisibleForAdmins=");
        logEntry.append(o.getVisibleForAdmins());
        logEntry.append(", ");
        logEntry.append("StartDate=");
        logEntry.append(o.getStartDate());
        logEntry.append(", ");
        logEntry.append("EndDate=");
        logEntry.append(o.getEndDate());
        logEntry.append(")");
        logEntry.append("]");
        logEntry.append(" by ");
        logEntry.append("[");
        logEntry.append("User(");
        logEntry.append("Name=");
        logEntry.append(o.getInsertedBy());
        logEntry.append(")");
        // The trailing colon separates the header from the property list that insertEntryCreator
        // appends next.
        logEntry.append("]:");

        //add the information about the inserted entity properties
		insertEntryCreator(SystemMessage.class, systemMessageMember, o, logEntry, logger);
    }

    /**
     *
     * @param logBuilder as String builder to which the changes for the given entity should be added
     * @param entity the SystemMessage entity to be updated
     * @param currentState the current state of the entity that will be persisted soon after
     * @param previousState the state of the entity that has been persistet before
     * @param propertyNames of the current entity object
     * @param entityMember for the SystemMessage entity class.
     */
    public static void createUpdateEntry(StringBuilder logBuilder, SystemMessage entity, Object[] currentState, Object[] previousState, String[] propertyNames, Set<String> entityMember) {
        // The entry is built in its own buffer, so an update that logs no changes leaves the
        // caller's logBuilder untouched.
        StringBuilder logEntry = new StringBuilder();
        logEntry.append("[");
        logEntry.append("SystemMessage(");
        logEntry.append("ID=");
        logEntry.append(entity.getSystemmessageId());
        logEntry.append(", ");
        logEntry.append("Subject=");
        logEntry.append(entity.getSubject());
        logEntry.append(", ");
        logEntry.append("Severity=");
        logEntry.append(entity.getSeverity());
        logEntry.append(", ");
        logEntry.append("VisibleForUsers=");
        logEntry.append(entity.getVisibleForUsers());
        logEntry.append(", ");
        logEntry.append("VisibleForAdmins=");
        logEntry.append(entity.getVisibleForAdmins());
        logEntry.append(", ");
        logEntry.append("StartDate=");
        logEntry.append(entity.getStartDate());
        logEntry.append(", ");
        logEntry.append("EndDate=");
        logEntry.append(entity.getEndDate());
        logEntry.append(")");
        logEntry.append("]");
        logEntry.append(" by ");
        logEntry.append("[");
        logEntry.append("User(");
        logEntry.append("Name=");
        logEntry.append(entity.getUpdatedBy());
        logEntry.append(")");
        logEntry.append("]:");
        // This is the header length before any changes are added. For example, if the header is
        // 120 chars and is still 120 after updateEntryCreator, no change was written and nothing
        // is appended.
        int prefixLength = logEntry.length();

        //add the information about the updated entity properties
        updateEntryCreator(entityMember, null, null, entity, previousState, currentState, propertyNames, logEntry, logger);

        //update only if something has been changed
        if (logEntry.length() > prefixLength)
        {
            // This is reached only when updateEntryCreator has grown the entry past its header.
            logBuilder.append(logEntry.toString());
        }
    }

    /**
     *
     * @param entity as SystemMessage
     * @return always null
     */
    public static String getCustomerName(SystemMessage entity) {
        // This always returns null. If a caller appends the result to a StringBuilder, the text
        // reads "null".
        return null;
    }
}
