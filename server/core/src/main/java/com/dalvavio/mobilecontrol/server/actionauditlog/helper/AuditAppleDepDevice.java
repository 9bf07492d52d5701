/*
 * Produces audit text for AppleDepDevice inserts, updates and deletes in a caller-supplied
 * StringBuilder. Devices are identified only by serial number, giving a header like
 * [AppleDepDevice(SerialNumber=…)] of [Customer(ID=2, Name=Sales)] by [User(Name=admin)]. Inserts
 * append properties through one insertEntryCreator call for AppleDepDevice. Updates stage the
 * header in a scratch builder and keep it only when updateEntryCreator adds text after it.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import com.dalvavio.mobilecontrol.server.appledep.entity.AppleDepDevice;

import java.util.Set;

import org.jboss.logging.Logger;

public class AuditAppleDepDevice extends AuditStrings {
    /**
     * Passed into the inherited helpers so that their messages carry this class's category.
     */
    private static Logger logger = Logger.getLogger(AuditAppleDepDevice.class);

    /**
     * Private because the class offers static methods only.
     */
    private AuditAppleDepDevice() {

    }

    /**
     * The header ends with a colon and names getInsertedBy; the property text from
     * insertEntryCreator follows directly.
     */
    public static void createInsertEntry(StringBuilder logEntry, AppleDepDevice entity, Set<String> currentInstanceLogProperties) {

        logEntry.append("[AppleDepDevice(SerialNumber=");
        logEntry.append(entity.getSerialNumber());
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


        // There is a single pass over AppleDepDevice properties, with no ManagedObject pass.
        insertEntryCreator(AppleDepDevice.class, currentInstanceLogProperties, entity, logEntry, logger);
    }

    public static void createUpdateEntry(StringBuilder logEntry, AppleDepDevice currentInstance, Object[] currentState, Object[] previousState, String[] propertyNames,
                                         Set<String> currentInstanceLogProperties) {

        // The header is staged here so that an update without changes leaves logEntry as it was.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[AppleDepDevice(SerialNumber=");
        stringBuilder.append(currentInstance.getSerialNumber());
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

        // Remembers where the header ends, to test afterwards whether change text was written.
        int length = stringBuilder.length();

        // The MDM file member set and configuration are passed as null because device entries
        // carry no MDM file.
        updateEntryCreator(currentInstanceLogProperties, null, null, currentInstance, previousState, currentState, propertyNames, stringBuilder, logger);

        // Only a builder that grew past the header length is copied into logEntry.
        if (stringBuilder.length() > length) {
            logEntry.append(stringBuilder.toString());
        }
    }

    /**
     * The delete entry has the header only, without a colon. The user shown is getUpdatedBy, and a
     * device without a customer throws a NullPointerException.
     */
    public static void createDeleteEntry(StringBuilder logEntry, AppleDepDevice entity) {

        logEntry.append("[AppleDepDevice(SerialNumber=");
        logEntry.append(entity.getSerialNumber());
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
     * The class qualifier avoids resolving to this same overload, which would recurse.
     */
    public static String getCustomerName(AppleDepDevice entity) {
        return AuditStrings.getCustomerName(entity);
    }
}
