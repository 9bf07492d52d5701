package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfile;

import java.util.Set;

import org.jboss.logging.Logger;

/**
 * Builds the audit text for IosProfile changes, using the same header layout as the other Audit
 * helpers.
 */
public class AuditIosProfile extends AuditStrings {

    private static Logger logger = Logger.getLogger(AuditIosProfile.class);

    private AuditIosProfile() {
    }

    /**
     * create insert entry
     *
     * @param logEntry
     *            log entry string
     * @param iosProfile
     *            ios profile
     * @param iosProfileMember
     *            list of table fields
     * @param mdmFileMember
     *            list of table fields for mdm file
     * @param config
     *            MDM system configuration
     */
    public static void createInsertEntry(final StringBuilder logEntry, final IosProfile iosProfile,
            final Set<String> iosProfileMember, final Set<String> mdmFileMember, final MdmSystemConfiguration config) {
        // The header ends with ":" so the listed fields follow it. getCustomer() must be non-null.
        logEntry.append("[IosProfile(ID=");
        logEntry.append(iosProfile.getManagedObjectId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(iosProfile.getName());
        logEntry.append(")]");
        logEntry.append(" of ");
        logEntry.append("[Customer(ID=");
        logEntry.append(iosProfile.getCustomer().getCustomerId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(getCustomerName(iosProfile));
        logEntry.append(")]");
        logEntry.append(" by ");
        logEntry.append("[User(Name=");
        logEntry.append(iosProfile.getInsertedBy());
        logEntry.append(")]:");
        // Two passes with the same member set, first IosProfile.class and then
        // ManagedObject.class. The fields of each class are listed in that order.
        insertEntryCreator(IosProfile.class, iosProfileMember, iosProfile, logEntry, logger);
        insertEntryCreator(ManagedObject.class, iosProfileMember, iosProfile, logEntry, logger);
        // The MDM file part comes last, after the plain fields. It uses the configuration passed
        // in by the caller.
        decryptAndLogMdmFile(logEntry, iosProfile, mdmFileMember, config, logger);
    }

    /**
     * create update entry
     *
     * @param builder
     *            log entry string
     * @param entity
     *            ios profile
     * @param currentState
     *            list of current state object
     * @param previousState
     *            list of previous state object
     * @param propertyNames
     *            list of properties
     * @param iosProfileMember
     *            list of table fields
     * @param mdmFileMember
     *            list of table fields for mdm file
     * @param config
     *            MDM system configuration
     */
    public static void createUpdateEntry(final StringBuilder builder, final IosProfile entity,
            final Object[] currentState, final Object[] previousState, final String[] propertyNames,
            Set<String> iosProfileMember, Set<String> mdmFileMember, final MdmSystemConfiguration config) {
        // Kept apart from the caller's builder until at least one change has been appended.
        final StringBuilder logEntry = new StringBuilder();
        logEntry.append("[IosProfile(ID=");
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
        logEntry.append(")]:");
        final int length = logEntry.length();

        // Only this helper passes mdmFileMember and config here. The others pass null for both.
        updateEntryCreator(iosProfileMember, mdmFileMember, config, entity, previousState, currentState, propertyNames,
                logEntry, logger);

        // If only the header is there, nothing was logged and the caller's builder is left
        // untouched.
        if (logEntry.length() > length) {
            builder.append(logEntry.toString());
        }
    }

    /**
     * create delete entry
     *
     * @param logEntry
     *            log entry string
     * @param iosProfile
     *            ios profile
     */
    public static void createDeleteEntry(final StringBuilder logEntry, final IosProfile iosProfile) {
        logEntry.append("[IosProfile(ID=");
        logEntry.append(iosProfile.getManagedObjectId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(iosProfile.getName());
        logEntry.append(")]");
        logEntry.append(" of ");
        logEntry.append("[Customer(ID=");
        logEntry.append(iosProfile.getCustomer().getCustomerId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(getCustomerName(iosProfile));
        logEntry.append(")]");
        logEntry.append(" by ");
        logEntry.append("[User(Name=");
        // For a delete, the acting user is read from getUpdatedBy.
        logEntry.append(iosProfile.getUpdatedBy());
        logEntry.append(")]");
    }

    /**
     * get customer name
     */
    public static String getCustomerName(IosProfile entity) {
        // Must stay qualified. Unqualified, the call would resolve to this overload and recurse.
        return AuditStrings.getCustomerName(entity);
    }
}
