/*
 * Builds the text of audit log entries for internal user groups when a group is inserted, updated
 * or deleted. Each method writes a bracketed header naming the group, its customer and the acting
 * user. The insert and update paths then pass the entity and its member-field set to the inherited
 * AuditStrings creators, which append further detail. Insert and delete write straight into the
 * caller's builder. Update writes into its own builder and passes the text on only when the
 * creator added something after the header.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserGroup;

import java.util.Set;

import org.jboss.logging.Logger;

/**
 * Holds only static methods; extending AuditStrings lets them call insertEntryCreator and
 * updateEntryCreator without a class prefix.
 */
public class AuditInternalUserGroup extends AuditStrings {

    /**
     * Passed as the logger argument to every inherited entry-creator call in this class.
     */
    private static Logger logger = Logger.getLogger(AuditInternalUserGroup.class);

    /**
     * Private, so callers use only the static methods and never create an instance.
     */
    private AuditInternalUserGroup() {
    }

    /**
     * create delete entry
     *
     * @param logEntry
     *            log entry string
     * @param internalUserGroup
     *            internal user group
     */
    public static void createDeleteEntry(final StringBuilder logEntry, final InternalUserGroup internalUserGroup) {
        // Appends to the caller's builder with no separator first, so any prefix must already be
        // there; with ID 7, name Sales, customer 3 named North and user admin the text is
        // [InternalUserGroup(ID=7, Name=Sales)] of [Customer(ID=3, Name=North)] by
        // [User(Name=admin)].
        logEntry.append("[InternalUserGroup(ID=");
        logEntry.append(internalUserGroup.getInternalUserGroupId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(internalUserGroup.getName());
        logEntry.append(")]");
        logEntry.append(" of ");
        logEntry.append("[Customer(ID=");
        // The customer must be non-null; otherwise a NullPointerException is thrown here and the
        // builder keeps the partial header already written.
        logEntry.append(internalUserGroup.getCustomer().getCustomerId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(getCustomerName(internalUserGroup));
        logEntry.append(")]");
        logEntry.append(" by ");
        logEntry.append("[User(Name=");
        // A delete names the updatedBy value as the acting user; StringBuilder writes a null value
        // as the text null.
        logEntry.append(internalUserGroup.getUpdatedBy());
        logEntry.append(")]");
    }

    /**
     * create insert entry
     *
     * @param logEntry
     *            log entry string
     * @param internalUserGroup
     *            internal user group
     * @param internalUserGroupMember
     *            list of table fields
     */
    public static void createInsertEntry(final StringBuilder logEntry, final InternalUserGroup internalUserGroup,
            final Set<String> internalUserGroupMember) {
        logEntry.append("[InternalUserGroup(ID=");
        logEntry.append(internalUserGroup.getInternalUserGroupId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(internalUserGroup.getName());
        logEntry.append(")]");
        logEntry.append(" of ");
        logEntry.append("[Customer(ID=");
        logEntry.append(internalUserGroup.getCustomer().getCustomerId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(getCustomerName(internalUserGroup));
        logEntry.append(")]");
        logEntry.append(" by ");
        logEntry.append("[User(Name=");
        logEntry.append(internalUserGroup.getInsertedBy());
        // Unlike the delete header this one ends in a colon, because the creator's output follows
        // directly after it.
        logEntry.append(")]:");
        // Receives the entity class, the member-field set and the same builder, and appends its
        // output after the colon.
        insertEntryCreator(InternalUserGroup.class, internalUserGroupMember, internalUserGroup, logEntry, logger);
    }

    /**
     * Creates entry for log file.
     *
     * @param builder
     *            log entry string
     * @param internalUserGroup
     *            InternalUserGroup entity that should be logged.
     * @param currentState
     *            Status of the entity that will be persisted.
     * @param previousState
     *            Old object status that was before changes were made
     * @param propertyNames
     *            Name of the properties.
     * @param internalUserGroupMember
     *            list of table fields
     */
    public static void createUpdateEntry(final StringBuilder builder, final InternalUserGroup internalUserGroup,
            final Object[] currentState, final Object[] previousState, final String[] propertyNames,
            Set<String> internalUserGroupMember) {
        // A separate builder means the header can be dropped when nothing is reported, leaving the
        // caller's builder untouched.
        final StringBuilder logEntry = new StringBuilder();
        logEntry.append("[InternalUserGroup(ID=");
        logEntry.append(internalUserGroup.getInternalUserGroupId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(internalUserGroup.getName());
        logEntry.append(")]");
        logEntry.append(" of ");
        logEntry.append("[Customer(ID=");
        logEntry.append(internalUserGroup.getCustomer().getCustomerId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(getCustomerName(internalUserGroup));
        logEntry.append(")]");
        logEntry.append(" by ");
        logEntry.append("[User(Name=");
        logEntry.append(internalUserGroup.getUpdatedBy());
        logEntry.append(")]:");
        // Marks where the header ends; for example, a header of 80 characters that is still 80
        // characters after the call means no change text was added.
        int length = logEntry.length();

        // The two null arguments fill the slots the IosProfile helper uses for its file-member set
        // and system configuration; the state arrays and property names pass through unchanged,
        // previous before current.
        updateEntryCreator(internalUserGroupMember, null, null, internalUserGroup, previousState, currentState,
                propertyNames, logEntry, logger);

        // Only a header followed by change text reaches builder; a bare header is discarded.
        if (logEntry.length() > length) {
            builder.append(logEntry.toString());
        }
    }

    /**
     * get customer name
     */
    public static String getCustomerName(InternalUserGroup entity) {
        // The AuditStrings prefix matters: an unqualified call would resolve to this more specific
        // overload and recurse forever.
        return AuditStrings.getCustomerName(entity);
    }

}
