/*
 * Builds one-line audit text for a compliance criterion that is inserted, updated or deleted, and
 * appends it to a StringBuilder the caller owns. Each method writes the same header: the criterion
 * key, its criteria set, its platform, the owning customer and the acting user. Insert and update
 * then pass the entity and a member-name set to the inherited creators. Update builds in a private
 * buffer and hands it on only when the creator added text, so an unchanged update leaves the
 * caller's builder as it was.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteria;

import java.util.Set;

import org.jboss.logging.Logger;

public class AuditComplianceCriteria extends AuditStrings
{
    private static Logger logger = Logger.getLogger( AuditComplianceCriteria.class );

    /**
     * Cannot be instantiated; every member is static.
     */
    private AuditComplianceCriteria()
    {
    }

    /**
     * Delete writes the header alone, with no trailing colon, and names the entity's updatedBy
     * value as the actor. Example: key K in set S on platform P, for customer 7 named C and last
     * updated by U, gives [ComplianceCriteria(Key=K)] of [ComplianceCriteriaSet(Name=S)] for
     * [Platform=P] of [Customer(ID=7, Name=C)] by [User(Name=U)].
     */
    public static void createDeleteEntry( StringBuilder logEntry, ComplianceCriteria complianceCriteria )
    {
        logEntry.append( "[ComplianceCriteria(Key=" );
        logEntry.append( complianceCriteria.getCriteriaKey() );
        logEntry.append( ")]" );

        logEntry.append( " of " );
        logEntry.append( "[ComplianceCriteriaSet(Name=" );
        logEntry.append( complianceCriteria.getComplianceCriteriaSet().getName() );
        logEntry.append( ")]" );

        logEntry.append( " for " );
        logEntry.append( "[" );
        logEntry.append( "Platform=" );
        // StringBuilder.append writes a null value such as a missing platform as the literal text
        // null, so the field still appears in the header.
        logEntry.append( complianceCriteria.getPlatform() );
        logEntry.append( "]" );

        logEntry.append( " of " );
        logEntry.append( "[Customer(ID=" );
        logEntry.append( complianceCriteria.getComplianceCriteriaSet().getCustomer().getCustomerId() );
        logEntry.append( ", " );
        logEntry.append( "Name=" );
        logEntry.append( getCustomerName( complianceCriteria ) );
        logEntry.append( ")]" );
        logEntry.append( " by " );
        logEntry.append( "[User(Name=" );
        logEntry.append( complianceCriteria.getUpdatedBy() );
        logEntry.append( ")]" );
    }

    /**
     * Unlike delete, this header ends with a colon and uses insertedBy as the actor.
     * insertEntryCreator then appends to the same builder, given the entity and
     * complianceCriteriaMember.
     */
    public static void createInsertEntry( StringBuilder logEntry, ComplianceCriteria complianceCriteria, Set<String> complianceCriteriaMember )
    {
        logEntry.append( "[ComplianceCriteria(Key=" );
        logEntry.append( complianceCriteria.getCriteriaKey());
        logEntry.append( ")]" );

        logEntry.append( " of " );
        logEntry.append( "[ComplianceCriteriaSet(Name=" );
        logEntry.append( complianceCriteria.getComplianceCriteriaSet().getName() );
        logEntry.append( ")]" );

        logEntry.append( " for " );
        logEntry.append( "[" );
        logEntry.append( "Platform=" );
        logEntry.append( complianceCriteria.getPlatform() );
        logEntry.append( "]" );

        logEntry.append( " of " );
        logEntry.append( "[Customer(ID=" );
        logEntry.append( complianceCriteria.getComplianceCriteriaSet().getCustomer().getCustomerId() );
        logEntry.append( ", " );
        logEntry.append( "Name=" );
        logEntry.append( getCustomerName( complianceCriteria ) );
        logEntry.append( ")]" );
        logEntry.append( " by " );
        logEntry.append( "[User(Name=" );
        logEntry.append( complianceCriteria.getInsertedBy() );
        logEntry.append( ")]:" );

        insertEntryCreator( ComplianceCriteria.class, complianceCriteriaMember, complianceCriteria, logEntry, logger );
    }

    public static void createUpdateEntry( StringBuilder builder, ComplianceCriteria complianceCriteria, Object[] currentState, Object[] previousState,
            String[] propertyNames, Set<String> complianceCriteriaMember )
    {
        // The header goes into a local buffer, not the caller's builder, so it can be dropped when
        // no property difference is recorded.
        StringBuilder logEntry = new StringBuilder();

        logEntry.append( "[ComplianceCriteria(Key=" );
        logEntry.append( complianceCriteria.getCriteriaKey() );
        logEntry.append( ")]" );

        logEntry.append( " of " );
        logEntry.append( "[ComplianceCriteriaSet(Name=" );
        logEntry.append( complianceCriteria.getComplianceCriteriaSet().getName() );
        logEntry.append( ")]" );

        logEntry.append( " for " );
        logEntry.append( "[" );
        logEntry.append( "Platform=" );
        logEntry.append( complianceCriteria.getPlatform() );
        logEntry.append( "]" );

        logEntry.append( " of " );
        logEntry.append( "[Customer(ID=" );
        logEntry.append( complianceCriteria.getComplianceCriteriaSet().getCustomer().getCustomerId() );
        logEntry.append( ", " );
        logEntry.append( "Name=" );
        logEntry.append( getCustomerName( complianceCriteria ) );
        logEntry.append( ")]" );
        logEntry.append( " by " );
        logEntry.append( "[User(Name=" );
        logEntry.append( complianceCriteria.getUpdatedBy() );
        logEntry.append( ")]:" );

        // Example: if the header is 120 characters and updateEntryCreator adds nothing for the
        // member set, the length stays 120, the test below fails and builder is left untouched.
        int prefixLength = logEntry.length();

        updateEntryCreator( complianceCriteriaMember, null, null, complianceCriteria, previousState, currentState, propertyNames, logEntry, logger );

        if ( logEntry.length() > prefixLength )
        {
            builder.append( logEntry.toString() );
        }
    }

    /**
     * Walks the same chain as the ID lookups above, so a null criteria set or customer throws
     * NullPointerException here too.
     */
    public static String getCustomerName( ComplianceCriteria entity )
    {
        return entity.getComplianceCriteriaSet().getCustomer().getName();
    }
}
