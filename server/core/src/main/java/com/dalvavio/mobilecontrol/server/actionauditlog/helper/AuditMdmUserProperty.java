/*
 * Creates audit log entries for properties of MDM users on insert, update and delete. The header
 * gives the property key, the customer of the owning user and the acting user, with no segment for
 * the user itself. Customer data is read through getMdmUser().getCustomer(), so both must be
 * non-null. Insert calls the inherited insert creator. Update writes into a private builder and
 * forwards the text only when the inherited diff added something past the header.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import com.dalvavio.mobilecontrol.server.mdmuser.MdmUserProperty;

import java.util.Set;

import org.jboss.logging.Logger;

/**
 * Static helper; the entry creators come from AuditStrings.
 */
public class AuditMdmUserProperty extends AuditStrings {

    /**
     * Logger given to each inherited creator call.
     */
    private static Logger logger = Logger.getLogger(AuditMdmUserProperty.class);

    /**
     * Not instantiable; callers use the static methods.
     */
    private AuditMdmUserProperty() {
    }

    /**
     * create insert entry
     *
     * @param logEntry
     *            log entry string
     * @param mdmUserProperty
     *            MDM User Property
     * @param mdmUserPropertyMember
     *            list of table fields
     */
    public static void createInsertEntry(final StringBuilder logEntry, final MdmUserProperty mdmUserProperty,
            final Set<String> mdmUserPropertyMember) {
        // With key locale, customer 3 named North and user admin the header is
        // [MdmUserProperty(Key=locale)] of [Customer(ID=3, Name=North)] by [User(Name=admin)]:
        // with no MdmUser segment between key and customer.
        logEntry.append("[MdmUserProperty(Key=");
        logEntry.append(mdmUserProperty.getPropertyKey());
        logEntry.append(")]");
        logEntry.append(" of ");
        logEntry.append("[Customer(ID=");
        // Customer is reached through the owning user; a null user or customer throws
        // NullPointerException after the key segment is written.
        logEntry.append(mdmUserProperty.getMdmUser().getCustomer().getCustomerId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(getCustomerName(mdmUserProperty));
        logEntry.append(")]");
        logEntry.append(" by ");
        logEntry.append("[User(Name=");
        logEntry.append(mdmUserProperty.getInsertedBy());
        logEntry.append(")]:");
        // Single pass for MdmUserProperty.class appends after the colon.
        insertEntryCreator(MdmUserProperty.class, mdmUserPropertyMember, mdmUserProperty, logEntry, logger);
    }

    /**
     * create update entry
     *
     * @param builder
     *            log entry string
     * @param mdmUserProperty
     *            MDM user property
     * @param currentState
     *            list of current state object
     * @param previousState
     *            list of previous state object
     * @param propertyNames
     *            list of properties
     * @param mdmUserPropertyMember
     *            list of table fields
     */
    public static void createUpdateEntry(final StringBuilder builder, final MdmUserProperty mdmUserProperty,
            final Object[] currentState, final Object[] previousState, final String[] propertyNames,
            final Set<String> mdmUserPropertyMember) {
        // Private buffer, so a property with no reported change leaves builder unchanged.
        final StringBuilder logEntry = new StringBuilder();
        logEntry.append("[MdmUserProperty(Key=");
        logEntry.append(mdmUserProperty.getPropertyKey());
        logEntry.append(")]");
        logEntry.append(" of ");
        logEntry.append("[Customer(ID=");
        logEntry.append(mdmUserProperty.getMdmUser().getCustomer().getCustomerId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(getCustomerName(mdmUserProperty));
        logEntry.append(")]");
        logEntry.append(" by ");
        logEntry.append("[User(Name=");
        logEntry.append(mdmUserProperty.getUpdatedBy());
        logEntry.append(")]:");
        // Header length saved for the growth check below.
        final int length = logEntry.length();

        // Nulls fill the file-member and configuration slots; the state arrays are passed as
        // given, previous first.
        updateEntryCreator(mdmUserPropertyMember, null, null, mdmUserProperty, previousState, currentState,
                propertyNames, logEntry, logger);

        // Forwarded only if the diff appended text, for example when the length goes from 70 to
        // 95.
        if (logEntry.length() > length) {
            builder.append(logEntry.toString());
        }
    }

    /**
     * create delete entry
     *
     * @param logEntry
     *            log entry string
     * @param mdmUserProperty
     *            MDM user property
     */
    public static void createDeleteEntry(final StringBuilder logEntry, final MdmUserProperty mdmUserProperty) {
        logEntry.append("[MdmUserProperty(Key=");
        logEntry.append(mdmUserProperty.getPropertyKey());
        logEntry.append(")]");
        logEntry.append(" of ");
        logEntry.append("[Customer(ID=");
        logEntry.append(mdmUserProperty.getMdmUser().getCustomer().getCustomerId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(getCustomerName(mdmUserProperty));
        logEntry.append(")]");
        logEntry.append(" by ");
        logEntry.append("[User(Name=");
        // Acting user for a delete comes from updatedBy.
        logEntry.append(mdmUserProperty.getUpdatedBy());
        logEntry.append(")]");
    }

    /**
     * get customer name
     */
    public static String getCustomerName(MdmUserProperty entity) {
        // Reads the name straight from the owning user's customer instead of going through an
        // AuditStrings overload; this needs the same non-null user and customer as the ID segment.
        return entity.getMdmUser().getCustomer().getName();
    }

}
