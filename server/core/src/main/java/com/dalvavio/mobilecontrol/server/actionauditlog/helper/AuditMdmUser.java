/*
 * Composes audit log entries for MDM users on insert, update and delete. The header names the user
 * by user ID and login name, then the user's customer, then the acting user. Insert hands the user
 * and its member-field set to the inherited insert creator. Update runs the inherited diff into a
 * separate buffer and copies it into the caller's builder only if text was added after the header.
 * Delete writes the header without a colon or details.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import com.dalvavio.mobilecontrol.server.mdmuser.MdmUser;

import java.util.Set;

import org.jboss.logging.Logger;

/**
 * Static-only subclass of AuditStrings, which provides the entry creators.
 */
public class AuditMdmUser extends AuditStrings {

    /**
     * Passed through to the inherited creators on each call.
     */
    private static Logger logger = Logger.getLogger(AuditMdmUser.class);

    /**
     * Prevents instances; use the static methods.
     */
    private AuditMdmUser() {
    }

    /**
     * create insert entry
     *
     * @param logEntry
     *            log entry string
     * @param mdmUser
     *            MDM user
     * @param mdmUserMember
     *            list of table fields
     */
    public static void createInsertEntry(final StringBuilder logEntry, final MdmUser mdmUser,
            final Set<String> mdmUserMember) {
        // The user is named by userId and loginName; for ID 4, login jdoe, customer 3 named North
        // and inserting user admin the header is [MdmUser(ID=4, Name=jdoe)] of [Customer(ID=3,
        // Name=North)] by [User(Name=admin)]:
        logEntry.append("[MdmUser(ID=");
        logEntry.append(mdmUser.getUserId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(mdmUser.getLoginName());
        logEntry.append(")]");
        logEntry.append(" of ");
        logEntry.append("[Customer(ID=");
        // A user without a customer throws NullPointerException here, after part of the header has
        // already been appended.
        logEntry.append(mdmUser.getCustomer().getCustomerId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(getCustomerName(mdmUser));
        logEntry.append(")]");
        logEntry.append(" by ");
        logEntry.append("[User(Name=");
        logEntry.append(mdmUser.getInsertedBy());
        logEntry.append(")]:");
        // Single inherited pass for MdmUser.class appends after the colon.
        insertEntryCreator(MdmUser.class, mdmUserMember, mdmUser, logEntry, logger);
    }

    /**
     * create update entry
     *
     * @param builder
     *            log entry string
     * @param mdmUser
     *            MDM user
     * @param currentState
     *            list of current state object
     * @param previousState
     *            list of previous state object
     * @param propertyNames
     *            list of properties
     * @param mdmUserMember
     *            list of table fields
     */
    public static void createUpdateEntry(final StringBuilder builder, final MdmUser mdmUser,
            final Object[] currentState, final Object[] previousState, final String[] propertyNames,
            final Set<String> mdmUserMember) {
        // Separate buffer, so an unchanged user leaves builder as it was.
        final StringBuilder logEntry = new StringBuilder();
        logEntry.append("[MdmUser(ID=");
        logEntry.append(mdmUser.getUserId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(mdmUser.getLoginName());
        logEntry.append(")]");
        logEntry.append(" of ");
        logEntry.append("[Customer(ID=");
        logEntry.append(mdmUser.getCustomer().getCustomerId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(getCustomerName(mdmUser));
        logEntry.append(")]");
        logEntry.append(" by ");
        logEntry.append("[User(Name=");
        logEntry.append(mdmUser.getUpdatedBy());
        logEntry.append(")]:");
        // Length of the header alone, compared after the diff.
        final int length = logEntry.length();

        // No file-member set or configuration is passed for users.
        updateEntryCreator(mdmUserMember, null, null, mdmUser, previousState, currentState, propertyNames, logEntry,
                logger);

        // Only a longer buffer, meaning the diff wrote something, is copied out.
        if (logEntry.length() > length) {
            builder.append(logEntry.toString());
        }
    }

    /**
     * create delete entry
     *
     * @param logEntry
     *            log entry string
     * @param mdmUser
     *            MDM user
     */
    public static void createDeleteEntry(final StringBuilder logEntry, final MdmUser mdmUser) {
        logEntry.append("[MdmUser(ID=");
        logEntry.append(mdmUser.getUserId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(mdmUser.getLoginName());
        logEntry.append(")]");
        logEntry.append(" of ");
        logEntry.append("[Customer(ID=");
        logEntry.append(mdmUser.getCustomer().getCustomerId());
        logEntry.append(", ");
        logEntry.append("Name=");
        logEntry.append(getCustomerName(mdmUser));
        logEntry.append(")]");
        logEntry.append(" by ");
        logEntry.append("[User(Name=");
        // Delete takes the acting user from updatedBy.
        logEntry.append(mdmUser.getUpdatedBy());
        logEntry.append(")]");
    }

    /**
     * get customer name
     */
    public static String getCustomerName(MdmUser entity) {
        // Prefix required; without it the call would resolve to this MdmUser overload and recurse.
        return AuditStrings.getCustomerName(entity);
    }

}
