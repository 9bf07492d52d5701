package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystem;

import java.util.Set;

import org.jboss.logging.Logger;

/**
 * Builds the audit text for MdmSystem parameters. Entries carry only the parameter key and the
 * user, e.g. "[MdmSystem(Key=k)] by [User(Name=admin)]:", with no customer part.
 */
public class AuditMdmSystem extends AuditStrings {

    private static Logger logger = Logger.getLogger(AuditMdmSystem.class);

    private AuditMdmSystem() {
    }

    /**
     * create insert entry
     *
     * @param logEntry
     *            log entry string
     * @param mdmSystem
     *            MDM system
     * @param mdmSystemMember
     *            list of table fields
     */
    public static void createInsertEntry(final StringBuilder logEntry, final MdmSystem mdmSystem,
            final Set<String> mdmSystemMember) {
        logEntry.append("[MdmSystem(Key=");
        logEntry.append(mdmSystem.getParamKey());
        logEntry.append(")]");
        logEntry.append(" by ");
        logEntry.append("[User(Name=");
        logEntry.append(mdmSystem.getInsertedBy());
        logEntry.append(")]:");
        insertEntryCreator(MdmSystem.class, mdmSystemMember, mdmSystem, logEntry, logger);
    }

    /**
     * create update entry
     *
     * @param builder
     *            log entry string
     * @param mdmSystem
     *            MDM system
     * @param currentState
     *            list of current state object
     * @param previousState
     *            list of previous state object
     * @param propertyNames
     *            list of properties
     * @param mdmSystemMember
     *            list of table fields
     */
    public static void createUpdateEntry(final StringBuilder builder, final MdmSystem mdmSystem,
            final Object[] currentState, final Object[] previousState, final String[] propertyNames,
            final Set<String> mdmSystemMember) {
        final StringBuilder logEntry = new StringBuilder();
        logEntry.append("[MdmSystem(Key=");
        logEntry.append(mdmSystem.getParamKey());
        logEntry.append(")]");
        logEntry.append(" by ");
        logEntry.append("[User(Name=");
        logEntry.append(mdmSystem.getUpdatedBy());
        logEntry.append(")]:");
        // Header length, compared below to detect appended changes.
        int length = logEntry.length();

        updateEntryCreator(mdmSystemMember, null, null, mdmSystem, previousState, currentState, propertyNames,
                logEntry, logger);

        // A header-only result means no change was logged, and the caller's builder stays as it
        // was.
        if (logEntry.length() > length) {
            builder.append(logEntry.toString());
        }
    }

    /**
     * create delete entry
     *
     * @param logEntry
     *            log entry string
     * @param mdmSystem
     *            MDM system
     */
    public static void createDeleteEntry(final StringBuilder logEntry, final MdmSystem mdmSystem) {
        logEntry.append("[MdmSystem(Key=");
        logEntry.append(mdmSystem.getParamKey());
        logEntry.append(")]");
        logEntry.append(" by ");
        logEntry.append("[User(Name=");
        // For a delete, the acting user is read from getUpdatedBy.
        logEntry.append(mdmSystem.getUpdatedBy());
        logEntry.append(")]");
    }

    /**
     * get customer name; system parameters belong to no customer
     */
    public static String getCustomerName(MdmSystem entity) {
        // Always null, so any caller must cope with a null name.
        return null;
    }

}
