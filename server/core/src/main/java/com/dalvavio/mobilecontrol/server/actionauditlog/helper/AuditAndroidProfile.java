/*
 * Builds the readable audit text for AndroidProfile insert, update and delete events by appending
 * to a StringBuilder that the caller owns. Each entry starts with a header naming the profile, its
 * customer and the acting user, such as [AndroidProfile(ID=7, Name=Kiosk)] of [Customer(ID=2,
 * Name=Sales)] by [User(Name=admin)]. Insert entries then add property text through the inherited
 * insertEntryCreator, first for AndroidProfile and then for ManagedObject, and finish with
 * decryptAndLogMdmFile. Update entries are built in a scratch builder and reach logEntry only if
 * updateEntryCreator appended something after the header. All members are static and share only
 * the class logger.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;

import java.util.Set;

import org.jboss.logging.Logger;

public class AuditAndroidProfile extends AuditStrings {
    /**
     * Passed to every inherited helper call, so messages from those helpers are logged under this
     * class.
     */
    private static Logger logger = Logger.getLogger(AuditAndroidProfile.class);

    /**
     * Private because every member is static, so the class is never meant to be instantiated.
     */
    private AuditAndroidProfile() {

    }

    /**
     * Delete entries carry only the header, with no trailing colon and no property text, and name
     * the user from getUpdatedBy. getCustomer() is dereferenced directly, so a profile without a
     * customer raises a NullPointerException.
     */
    public static void createDeleteEntry(StringBuilder logEntry, AndroidProfile entity) {

        logEntry.append("[AndroidProfile(ID=");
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

    public static void createInsertEntry(StringBuilder logEntry, AndroidProfile currentInstance, Set<String> currentInstanceLogProperties,
                                         Set<String> mdmFileMember, MdmSystemConfiguration mdmSystemConf) {

        logEntry.append("[AndroidProfile(ID=");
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
        // The colon ends the header because property text follows it. Insert entries name
        // getInsertedBy, while update and delete entries use getUpdatedBy.
        logEntry.append(")]:");

        // These three calls append in a fixed order: AndroidProfile properties, then ManagedObject
        // properties, then the MDM file text. Reordering them changes the layout of the logged
        // entry.
        insertEntryCreator(AndroidProfile.class, currentInstanceLogProperties, currentInstance, logEntry, logger);
        insertEntryCreator(ManagedObject.class, currentInstanceLogProperties, currentInstance, logEntry, logger);
        decryptAndLogMdmFile(logEntry, currentInstance, mdmFileMember, mdmSystemConf, logger);
    }

    public static void createUpdateEntry(StringBuilder logEntry, AndroidProfile currentInstance, Object[] currentState, Object[] previousState, String[] propertyNames,
                                         Set<String> currentInstanceLogProperties, Set<String> mdmFileMember,
                                         final MdmSystemConfiguration mdmSystemConf) {

        // The header goes into a scratch builder rather than logEntry, so it can be discarded when
        // no change is recorded.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[AndroidProfile(ID=");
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

        // Marks where the header ends, so the check below can tell whether updateEntryCreator
        // wrote anything.
        int length = stringBuilder.length();

        // This is the only helper in this set that passes mdmFileMember and mdmSystemConf here;
        // the others pass null for both.
        updateEntryCreator(currentInstanceLogProperties, mdmFileMember, mdmSystemConf, currentInstance, previousState, currentState, propertyNames, stringBuilder, logger);

        // Example: if the header is 90 characters long and the builder is still 90 after the call,
        // nothing is appended, so an update with no logged changes adds no text to logEntry.
        if (stringBuilder.length() > length) {
            logEntry.append(stringBuilder.toString());
        }
    }

    /**
     * The AuditStrings qualifier is needed because an unqualified getCustomerName(entity) would
     * resolve to this more specific overload and call itself without end.
     */
    public static String getCustomerName(AndroidProfile entity) {
        return AuditStrings.getCustomerName(entity);
    }

}
