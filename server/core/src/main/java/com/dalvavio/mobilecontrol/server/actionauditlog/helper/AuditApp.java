/*
 * Writes the audit text for App inserts, updates and deletes into a caller-supplied StringBuilder.
 * The header has the form [App(ID=…, Name=…)] of [Customer(ID=…, Name=…)] by [User(Name=…)].
 * Insert entries then add property text through insertEntryCreator, first for App and then for
 * ManagedObject. Update entries are kept only if updateEntryCreator writes past the header. Unlike
 * AndroidProfile, no MDM file text is handled here.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.app.App;

import java.util.Set;

import org.jboss.logging.Logger;

public class AuditApp extends AuditStrings {
    /**
     * Handed to the inherited helpers so that their messages are attributed to this class.
     */
    private static Logger logger = Logger.getLogger(AuditApp.class);

    /**
     * Private because the class has only static members.
     */
    private AuditApp() {

    }

    /**
     * Names getInsertedBy as the acting user and ends the header with a colon, after which the
     * property text is appended.
     */
    public static void createInsertEntry(StringBuilder logEntry, App currentInstance, Set<String> currentInstanceLogProperties) {

        logEntry.append("[App(ID=");
        logEntry.append(currentInstance.getManagedObjectId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(currentInstance.getName());
        logEntry.append(")]");

        logEntry.append(" of ");

        logEntry.append("[Customer(ID=");
        logEntry.append(currentInstance.getCustomer().getCustomerId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(getCustomerName(currentInstance));
        logEntry.append(")]");

        logEntry.append(" by ");

        logEntry.append("[User(Name=");
        logEntry.append(currentInstance.getInsertedBy());
        logEntry.append(")]:");

        // App-level properties come first and inherited ManagedObject properties second, each
        // drawn from the same currentInstanceLogProperties set.
        insertEntryCreator(App.class, currentInstanceLogProperties, currentInstance, logEntry, logger);
        insertEntryCreator(ManagedObject.class, currentInstanceLogProperties, currentInstance, logEntry, logger);
    }

    public static void createUpdateEntry(StringBuilder logEntry, App currentInstance, Object[] currentState, Object[] previousState, String[] propertyNames,
                                         Set<String> currentInstanceLogProperties) {

        // The header is staged here so it never reaches logEntry on its own.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[App(ID=");
        stringBuilder.append(currentInstance.getManagedObjectId());
        stringBuilder.append(", ");
        stringBuilder.append("Name=");
        stringBuilder.append(currentInstance.getName());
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

        // Header length, used afterwards to detect whether any change text was added.
        int length = stringBuilder.length();

        // The two null arguments take the MDM file member set and configuration, which apps do not
        // supply.
        updateEntryCreator(currentInstanceLogProperties, null, null, currentInstance, previousState, currentState, propertyNames, stringBuilder, logger);

        // An update that produces no change text, where the length is unchanged, leaves logEntry
        // untouched.
        if (stringBuilder.length() > length) {
            logEntry.append(stringBuilder.toString());
        }
    }

    /**
     * The delete entry has the same header but no colon and no property list. The acting user
     * comes from getUpdatedBy, and a null customer throws a NullPointerException.
     */
    public static void createDeleteEntry(StringBuilder logEntry, App entity) {

        logEntry.append("[App(ID=");
        logEntry.append(entity.getManagedObjectId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(entity.getName());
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
     * Qualified call: without AuditStrings the call would bind to this overload and recurse.
     */
    public static String getCustomerName(App entity) {
        return AuditStrings.getCustomerName(entity);
    }
}
