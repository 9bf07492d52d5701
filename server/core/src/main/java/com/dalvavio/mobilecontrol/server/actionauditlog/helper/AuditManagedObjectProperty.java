/*
 * Writes audit log text for properties attached to a managed object, covering insert, update and
 * delete. A property carries only a key, so each header identifies it by that key and then by its
 * owning managed object's ID and name, the object's customer and the acting user. All customer
 * data is reached through getManagedObject(), so every entry requires the owning object and its
 * customer to be non-null. Insert adds one inherited creator pass for the property class. Update
 * runs the inherited diff into a private builder and forwards the text only when the diff added
 * something.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectProperty;

import java.util.Set;

import org.jboss.logging.Logger;

/**
 * Static helper built on AuditStrings for its entry creators and customer-name lookup.
 */
public class AuditManagedObjectProperty extends AuditStrings {

    /**
     * Supplied to every inherited creator call made from this class.
     */
    private static Logger logger = Logger.getLogger(AuditManagedObjectProperty.class);

    /**
     * Private constructor; the class is not instantiated.
     */
    private AuditManagedObjectProperty() {
    }

    /**
     * create insert entry
     *
     * @param logEntry
     *            log entry string
     * @param managedObjectProperty
     *            managed object property
     * @param managedObjectPropertyMember
     *            list of table fields
     */
    public static void createInsertEntry(final StringBuilder logEntry,
            final ManagedObjectProperty managedObjectProperty, final Set<String> managedObjectPropertyMember) {
        // The property is identified only by key, with no ID field, so the owning object that
        // follows is what makes the key unambiguous in the log.
        logEntry.append("[ManagedObjectProperty(Key=");
        logEntry.append(managedObjectProperty.getPropertyKey());
        logEntry.append(")]");
        logEntry.append(" of ");
        logEntry.append("[ManagedObject(ID=");
        // Throws NullPointerException if the property has no managed object; nothing after this
        // point is written then.
        logEntry.append(managedObjectProperty.getManagedObject().getManagedObjectId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(managedObjectProperty.getManagedObject().getName());
        logEntry.append(")]");
        logEntry.append(" of ");
        logEntry.append("[Customer(ID=");
        // The customer comes from the owning object, not from the property; with key color, object
        // 12 named Tablet and customer 3 named North the header reads
        // [ManagedObjectProperty(Key=color)] of [ManagedObject(ID=12, Name=Tablet)] of
        // [Customer(ID=3, Name=North)] by ...
        logEntry.append(managedObjectProperty.getManagedObject().getCustomer().getCustomerId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(getCustomerName(managedObjectProperty));
        logEntry.append(")]");
        logEntry.append(" by ");
        logEntry.append("[User(Name=");
        logEntry.append(managedObjectProperty.getInsertedBy());
        // The colon marks where the creator's output begins.
        logEntry.append(")]:");
        // One pass with ManagedObjectProperty.class; unlike the managed document helper, there is
        // no second pass for ManagedObject.class.
        insertEntryCreator(ManagedObjectProperty.class, managedObjectPropertyMember, managedObjectProperty, logEntry,
                logger);
    }

    /**
     * create update entry
     *
     * @param builder
     *            log entry string
     * @param managedObjectProperty
     *            managed object property
     * @param currentState
     *            list of current state object
     * @param previousState
     *            list of previous state object
     * @param propertyNames
     *            list of properties
     * @param managedObjectPropertyMember
     *            list of table fields
     */
    public static void createUpdateEntry(final StringBuilder builder,
            final ManagedObjectProperty managedObjectProperty, final Object[] currentState,
            final Object[] previousState, final String[] propertyNames, Set<String> managedObjectPropertyMember) {
        // Isolated buffer, so a header with no changes after it never reaches builder.
        final StringBuilder logEntry = new StringBuilder();
        logEntry.append("[ManagedObjectProperty(Key=");
        logEntry.append(managedObjectProperty.getPropertyKey());
        logEntry.append(")]");
        logEntry.append(" of ");
        logEntry.append("[ManagedObject(ID=");
        logEntry.append(managedObjectProperty.getManagedObject().getManagedObjectId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(managedObjectProperty.getManagedObject().getName());
        logEntry.append(")]");
        logEntry.append(" of ");
        logEntry.append("[Customer(ID=");
        logEntry.append(managedObjectProperty.getManagedObject().getCustomer().getCustomerId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(getCustomerName(managedObjectProperty));
        logEntry.append(")]");
        logEntry.append(" by ");
        logEntry.append("[User(Name=");
        logEntry.append(managedObjectProperty.getUpdatedBy());
        logEntry.append(")]:");
        // End-of-header offset used to tell whether the diff produced text.
        int length = logEntry.length();

        // Null file-member set and null configuration; state arrays are handed through with
        // previous before current.
        updateEntryCreator(managedObjectPropertyMember, null, null, managedObjectProperty, previousState, currentState,
                propertyNames, logEntry, logger);

        // Appends only when the length grew, for example from 110 to 140 characters; an equal
        // length means nothing to report.
        if (logEntry.length() > length) {
            builder.append(logEntry.toString());
        }
    }

    /**
     * create delete entry
     *
     * @param logEntry
     *            log entry string
     * @param managedObjectProperty
     *            managed object property
     */
    public static void createDeleteEntry(final StringBuilder logEntry,
            final ManagedObjectProperty managedObjectProperty) {
        logEntry.append("[ManagedObjectProperty(Key=");
        logEntry.append(managedObjectProperty.getPropertyKey());
        logEntry.append(")]");
        logEntry.append(" of ");
        logEntry.append("[ManagedObject(ID=");
        logEntry.append(managedObjectProperty.getManagedObject().getManagedObjectId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(managedObjectProperty.getManagedObject().getName());
        logEntry.append(")]");
        logEntry.append(" of ");
        logEntry.append("[Customer(ID=");
        logEntry.append(managedObjectProperty.getManagedObject().getCustomer().getCustomerId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(getCustomerName(managedObjectProperty));
        logEntry.append(")]");
        logEntry.append(" by ");
        logEntry.append("[User(Name=");
        // A delete records updatedBy as the acting user; a null value is written as the text null.
        logEntry.append(managedObjectProperty.getUpdatedBy());
        logEntry.append(")]");
    }

    /**
     * get customer name
     */
    public static String getCustomerName(ManagedObjectProperty entity) {
        // Passes the owning managed object, not the property, to the AuditStrings overload; the
        // create methods have already dereferenced getManagedObject() before calling this, so a
        // missing object fails earlier.
        return AuditStrings.getCustomerName(entity.getManagedObject());
    }

}
