/*
 * Produces audit log text for managed documents on insert, update and delete. Every entry starts
 * with a header that names the document by managed-object ID and name, then its customer, then the
 * acting user. Insert appends output from two inherited creator passes, one for the document class
 * and one for the ManagedObject class. Update builds into a private builder and copies the result
 * out only when the inherited diff step added text past the header. Delete writes the header
 * alone.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.manageddocument.ManagedDocument;

import java.util.Set;

import org.jboss.logging.Logger;

/**
 * Static-only helper; its creators and the customer-name lookup come from AuditStrings.
 */
public class AuditManagedDocument extends AuditStrings {

    /**
     * Logger shared by all calls in this class and handed to each inherited creator.
     */
    private static Logger logger = Logger.getLogger(AuditManagedDocument.class);

    /**
     * Blocks instantiation; all access goes through the static methods.
     */
    private AuditManagedDocument() {
    }

    /**
     * create insert entry
     *
     * @param logEntry
     *            log entry string
     * @param managedDocuemnt
     *            managed document
     * @param managedDocumentMember
     *            list of table fields
     */
    public static void createInsertEntry(final StringBuilder logEntry, final ManagedDocument managedDocuemnt,
            final Set<String> managedDocumentMember) {
        // With ID 12, name Manual, customer 3 named North and inserting user admin the header
        // becomes [ManagedDocument(ID=12, Name=Manual)] of [Customer(ID=3, Name=North)] by
        // [User(Name=admin)]: followed by field output.
        logEntry.append("[ManagedDocument(ID=");
        logEntry.append(managedDocuemnt.getManagedObjectId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(managedDocuemnt.getName());
        logEntry.append(")]");
        logEntry.append(" of ");
        logEntry.append("[Customer(ID=");
        // Requires a customer on the document; a null one throws NullPointerException here,
        // leaving half a header in logEntry.
        logEntry.append(managedDocuemnt.getCustomer().getCustomerId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(getCustomerName(managedDocuemnt));
        logEntry.append(")]");
        logEntry.append(" by ");
        logEntry.append("[User(Name=");
        logEntry.append(managedDocuemnt.getInsertedBy());
        // The trailing colon separates the header from the field output appended next.
        logEntry.append(")]:");
        // First pass uses ManagedDocument.class with the member set.
        insertEntryCreator(ManagedDocument.class, managedDocumentMember, managedDocuemnt, logEntry, logger);
        // Second pass with ManagedObject.class and the same set appends after the first, so
        // document-level output comes before managed-object output.
        insertEntryCreator(ManagedObject.class, managedDocumentMember, managedDocuemnt, logEntry, logger);
    }

    /**
     * create update entry
     *
     * @param builder
     *            log entry string
     * @param managedDocuemnt
     *            managed document
     * @param currentState
     *            list of current state object
     * @param previousState
     *            list of previous state object
     * @param propertyNames
     *            list of properties
     * @param managedDocumentMember
     *            list of table fields
     */
    public static void createUpdateEntry(final StringBuilder builder, final ManagedDocument managedDocuemnt,
            final Object[] currentState, final Object[] previousState, final String[] propertyNames,
            Set<String> managedDocumentMember) {
        // Working buffer kept apart from builder so an update with nothing to report adds nothing
        // to it.
        final StringBuilder logEntry = new StringBuilder();
        logEntry.append("[ManagedDocument(ID=");
        logEntry.append(managedDocuemnt.getManagedObjectId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(managedDocuemnt.getName());
        logEntry.append(")]");
        logEntry.append(" of ");
        logEntry.append("[Customer(ID=");
        logEntry.append(managedDocuemnt.getCustomer().getCustomerId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(getCustomerName(managedDocuemnt));
        logEntry.append(")]");
        logEntry.append(" by ");
        logEntry.append("[User(Name=");
        logEntry.append(managedDocuemnt.getUpdatedBy());
        logEntry.append(")]:");
        // Header length before the diff; the comparison below relies on it.
        final int length = logEntry.length();

        // Null file-member set and null configuration, unlike the IosProfile helper, which
        // supplies both.
        updateEntryCreator(managedDocumentMember, null, null, managedDocuemnt, previousState, currentState,
                propertyNames, logEntry, logger);

        // If the length is unchanged, for example 75 before and 75 after, the whole entry is
        // dropped.
        if (logEntry.length() > length) {
            builder.append(logEntry.toString());
        }
    }

    /**
     * create delete entry
     *
     * @param logEntry
     *            log entry string
     * @param managedDocuemnt
     *            managed document
     */
    public static void createDeleteEntry(final StringBuilder logEntry, final ManagedDocument managedDocuemnt) {
        logEntry.append("[ManagedDocument(ID=");
        logEntry.append(managedDocuemnt.getManagedObjectId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(managedDocuemnt.getName());
        logEntry.append(")]");
        logEntry.append(" of ");
        logEntry.append("[Customer(ID=");
        logEntry.append(managedDocuemnt.getCustomer().getCustomerId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(getCustomerName(managedDocuemnt));
        logEntry.append(")]");
        logEntry.append(" by ");
        logEntry.append("[User(Name=");
        // Delete credits the updatedBy value, not insertedBy.
        logEntry.append(managedDocuemnt.getUpdatedBy());
        logEntry.append(")]");
    }

    /**
     * get customer name
     */
    public static String getCustomerName(ManagedDocument entity) {
        // Qualified call, because an unqualified one would bind to this ManagedDocument overload
        // again and recurse.
        return AuditStrings.getCustomerName(entity);
    }

}
