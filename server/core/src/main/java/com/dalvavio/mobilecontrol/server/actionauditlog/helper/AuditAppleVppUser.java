/*
 * Writes audit text for AppleVppUser inserts, updates and deletes into a caller-owned
 * StringBuilder. The record is identified by the display name of its linked user, giving a header
 * like [AppleVppUser(Username=…)] of [Customer(ID=2, Name=Sales)] by [User(Name=admin)]. Inserts
 * add properties through one insertEntryCreator call for AppleVppUser. Updates stage the header
 * and keep it only when updateEntryCreator appends text after it.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import com.dalvavio.mobilecontrol.server.core.applevpp.AppleVppUser;

import java.util.Set;

import org.jboss.logging.Logger;

public class AuditAppleVppUser extends AuditStrings {
    /**
     * Handed to each inherited helper call so that their messages are logged under this class.
     */
    private static Logger logger = Logger.getLogger(AuditAppleVppUser.class);

    /**
     * Private because the class has only static members.
     */
    private AuditAppleVppUser() {

    }

    /**
     * Both getUser() and getCustomer() are dereferenced, so either one being null throws a
     * NullPointerException. The header names getInsertedBy and ends with a colon.
     */
    public static void createInsertEntry(StringBuilder logEntry, AppleVppUser entity, Set<String> currentInstanceLogProperties) {

        logEntry.append("[AppleVppUser(Username=");
        logEntry.append(entity.getUser().getDisplayName());
        logEntry.append(")]");

        logEntry.append(" of ");

        logEntry.append("[Customer(ID=");
        logEntry.append(entity.getCustomer().getCustomerId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(getCustomerName(entity));
        logEntry.append(")]");

        logEntry.append(" by ");

        logEntry.append("[User(Name=");
        logEntry.append(entity.getInsertedBy());
        logEntry.append(")]:");

        // One pass over AppleVppUser properties; no ManagedObject pass is made.
        insertEntryCreator(AppleVppUser.class, currentInstanceLogProperties, entity, logEntry, logger);
    }

    public static void createUpdateEntry(StringBuilder logEntry, AppleVppUser currentInstance, Object[] currentState, Object[] previousState, String[] propertyNames,
                                         Set<String> currentInstanceLogProperties) {

        // The header is staged so that an update without logged changes adds nothing to logEntry.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[AppleVppUser(Username=");
        stringBuilder.append(currentInstance.getUser().getDisplayName());
        stringBuilder.append(")]");

        stringBuilder.append(" of ");

        stringBuilder.append("[Customer(ID=");
        stringBuilder.append(currentInstance.getCustomer().getCustomerId());
        stringBuilder.append(", ");
        stringBuilder.append("Name=");
        stringBuilder.append(getCustomerName(currentInstance));
        stringBuilder.append(")]");

        stringBuilder.append(" by ");

        stringBuilder.append("[User(Name=");
        stringBuilder.append(currentInstance.getUpdatedBy());
        stringBuilder.append(")]:");

        // Records the header length for the growth check below.
        int length = stringBuilder.length();

        // Null is passed for the MDM file member set and configuration, which VPP users do not
        // carry.
        updateEntryCreator(currentInstanceLogProperties, null, null, currentInstance, previousState, currentState, propertyNames, stringBuilder, logger);

        // Example: a header of 95 characters that grows to 140 means change text was written, so
        // the whole 140 characters are appended.
        if (stringBuilder.length() > length) {
            logEntry.append(stringBuilder.toString());
        }
    }

    /**
     * The delete entry has the header only, without a colon, naming the last updater; it needs a
     * non-null user and customer.
     */
    public static void createDeleteEntry(StringBuilder logEntry, AppleVppUser entity) {

        logEntry.append("[AppleVppUser(Username=");
        logEntry.append(entity.getUser().getDisplayName());
        logEntry.append(")]");

        logEntry.append(" of ");

        logEntry.append("[Customer(ID=");
        logEntry.append(entity.getCustomer().getCustomerId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(getCustomerName(entity));
        logEntry.append(")]");

        logEntry.append(" by ");

        logEntry.append("[User(Name=");
        logEntry.append(entity.getUpdatedBy());
        logEntry.append(")]");

    }

    /**
     * The AuditStrings qualifier prevents the call from resolving back to this overload.
     */
    public static String getCustomerName(AppleVppUser entity) {
        return AuditStrings.getCustomerName(entity);
    }
}
