/*
 * Formats audit text for AppleDepProfile changes into a StringBuilder provided by the caller. The
 * header identifies the profile by getProfileId alone, followed by the customer ID and name and
 * the acting user. Inserts add properties through one insertEntryCreator call for AppleDepProfile.
 * Updates build the header separately and append it to logEntry only if updateEntryCreator writes
 * something after it.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import com.dalvavio.mobilecontrol.server.appledep.entity.AppleDepProfile;

import java.util.Set;

import org.jboss.logging.Logger;

public class AuditAppleDepProfile extends AuditStrings {
    /**
     * Forwarded to the inherited helpers so that their messages are logged under this class.
     */
    private static Logger logger = Logger.getLogger(AuditAppleDepProfile.class);

    /**
     * Private because every method is static.
     */
    private AuditAppleDepProfile() {

    }

    /**
     * Example header: [AppleDepProfile(ID=P1)] of [Customer(ID=2, Name=Sales)] by
     * [User(Name=admin)]:, with property text following the colon.
     */
    public static void createInsertEntry(StringBuilder logEntry, AppleDepProfile entity, Set<String> currentInstanceLogProperties) {

        logEntry.append("[AppleDepProfile(ID=");
        logEntry.append(entity.getProfileId());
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

        // One pass over AppleDepProfile properties; no ManagedObject properties are added.
        insertEntryCreator(AppleDepProfile.class, currentInstanceLogProperties, entity, logEntry, logger);
    }

    public static void createUpdateEntry(StringBuilder logEntry, AppleDepProfile currentInstance, Object[] currentState, Object[] previousState, String[] propertyNames,
                                         Set<String> currentInstanceLogProperties) {

        // The scratch builder lets the header be dropped when the update records no change.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[AppleDepProfile(ID=");
        stringBuilder.append(currentInstance.getProfileId());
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

        // Header length, compared after updateEntryCreator runs.
        int length = stringBuilder.length();

        // The null arguments stand for the MDM file member set and configuration, which are not
        // used for DEP profiles.
        updateEntryCreator(currentInstanceLogProperties, null, null, currentInstance, previousState, currentState, propertyNames, stringBuilder, logger);

        // An unchanged length means no change text was written, so logEntry gets nothing for this
        // update.
        if (stringBuilder.length() > length) {
            logEntry.append(stringBuilder.toString());
        }
    }

    /**
     * The delete entry has the header only, without a colon, naming getUpdatedBy; a null customer
     * throws a NullPointerException.
     */
    public static void createDeleteEntry(StringBuilder logEntry, AppleDepProfile entity) {

        logEntry.append("[AppleDepProfile(ID=");
        logEntry.append(entity.getProfileId());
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
     * Kept qualified, since an unqualified call would bind to this overload and recurse.
     */
    public static String getCustomerName(AppleDepProfile entity) {
        return AuditStrings.getCustomerName(entity);
    }
}
