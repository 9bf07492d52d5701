/*
 * Formats audit entries for AppReputation records into a caller-owned StringBuilder. Unlike the
 * managed-object helpers, the header identifies the record by getAppReputationId and also shows
 * its platform, for example [AppReputation(ID=3, Name=Mail, Platform=…)] of [Customer(ID=2,
 * Name=Sales)] by [User(Name=admin)]. Insert entries pass through insertEntryCreator once, for
 * AppReputation only. Updates are staged in a scratch builder and appended only when
 * updateEntryCreator writes past the header.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;

import java.util.Set;

import org.jboss.logging.Logger;

public class AuditAppReputation extends AuditStrings {
    /**
     * Shared by all three entry builders and forwarded to the inherited helpers.
     */
    private static Logger logger = Logger.getLogger(AuditAppReputation.class);

    /**
     * Private because nothing here needs an instance.
     */
    private AuditAppReputation() {

    }

    /**
     * The delete entry is just the header with no trailing colon; it names the last updater.
     * getCustomer() must not return null, or a NullPointerException is thrown.
     */
    public static void createDeleteEntry(StringBuilder logEntry, AppReputation appReputation) {
        logEntry.append("[AppReputation(ID=");
        logEntry.append(appReputation.getAppReputationId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(appReputation.getName());
        logEntry.append(", ");
        logEntry.append("Platform=");
        logEntry.append(appReputation.getPlatform());
        logEntry.append(")]");

        logEntry.append(" of ");

        logEntry.append("[Customer(ID=");
        logEntry.append(appReputation.getCustomer().getCustomerId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(getCustomerName(appReputation));
        logEntry.append(")]");

        logEntry.append(" by ");

        logEntry.append("[User(Name=");
        logEntry.append(appReputation.getUpdatedBy());
        logEntry.append(")]");
    }

    /**
     * Platform is part of the header, so two reputations with the same name on different platforms
     * can still be told apart in the log.
     */
    public static void createInsertEntry(StringBuilder logEntry, AppReputation currentInstance, Set<String> currentInstanceLogProperties) {

        logEntry.append("[AppReputation(ID=");
        logEntry.append(currentInstance.getAppReputationId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(currentInstance.getName());
        logEntry.append(", ");
        logEntry.append("Platform=");
        logEntry.append(currentInstance.getPlatform());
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
        // The colon signals that property text follows; insert entries name getInsertedBy.
        logEntry.append(")]:");

        // There is a single call because AppReputation is not treated as a ManagedObject here, so
        // no second pass over ManagedObject properties is made.
        insertEntryCreator(AppReputation.class, currentInstanceLogProperties, currentInstance, logEntry, logger);
    }

    public static void createUpdateEntry(StringBuilder logEntry, AppReputation currentInstance, Object[] currentState, Object[] previousState, String[] propertyNames,
                                         Set<String> currentInstanceLogProperties) {

        // The scratch builder keeps the header out of logEntry until some change is known to
        // exist.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[AppReputation(ID=");
        stringBuilder.append(currentInstance.getAppReputationId());
        stringBuilder.append(", ");
        stringBuilder.append("Name=");
        stringBuilder.append(currentInstance.getName());
        stringBuilder.append(", ");
        stringBuilder.append("Platform=");
        stringBuilder.append(currentInstance.getPlatform());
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

        // This length is compared after the call; a larger value means change text was written.
        int length = stringBuilder.length();

        // Null is passed for the MDM file member set and configuration, which apply only to
        // Android profiles here.
        updateEntryCreator(currentInstanceLogProperties, null, null, currentInstance, previousState, currentState, propertyNames, stringBuilder, logger);

        // Example: a 100-character header that is still 100 characters afterwards means no change
        // was recorded, so nothing is logged.
        if (stringBuilder.length() > length) {
            logEntry.append(stringBuilder.toString());
        }

    }


    /**
     * Must stay qualified, because an unqualified call would resolve to this overload and loop
     * forever.
     */
    public static String getCustomerName(AppReputation entity) {
        return AuditStrings.getCustomerName(entity);
    }
}
