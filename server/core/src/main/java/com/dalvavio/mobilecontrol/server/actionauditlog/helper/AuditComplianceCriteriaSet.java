/*
 * Produces audit text for a compliance criteria set on insert, update or delete, written into
 * StringBuilders the caller supplies. The header names the set by ID and name, then its customer
 * and the acting user. Insert and update pass the entity and member set to the inherited creators.
 * Update copies its local buffer to the caller only when those creators added text after the
 * header.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSet;

import java.util.Set;

import org.jboss.logging.Logger;

public class AuditComplianceCriteriaSet extends AuditStrings
{
    private static Logger logger = Logger.getLogger( AuditComplianceCriteriaSet.class );

    /**
     * Private constructor; the class is used only through its static methods.
     */
    private AuditComplianceCriteriaSet()
    {
    }

    /**
     * Delete uses updatedBy as the actor and ends without a colon, since nothing is appended after
     * it. A null customer throws NullPointerException at the ID lookup.
     */
    public static void createDeleteEntry( StringBuilder logEntry, ComplianceCriteriaSet complianceCriteriaSet )
    {
        logEntry.append( "[ComplianceCriteriaSet(ID=" );
        logEntry.append( complianceCriteriaSet.getComplianceCriteriaSetId());
        logEntry.append( ", " );
        logEntry.append( "Name=" );
        logEntry.append( complianceCriteriaSet.getName());
        logEntry.append( ")]" );

        logEntry.append( " of " );
        logEntry.append( "[Customer(ID=" );
        logEntry.append( complianceCriteriaSet.getCustomer().getCustomerId() );
        logEntry.append( ", " );
        logEntry.append( "Name=" );
        logEntry.append( getCustomerName( complianceCriteriaSet ) );
        logEntry.append( ")]" );
        logEntry.append( " by " );
        logEntry.append( "[User(Name=" );
        logEntry.append( complianceCriteriaSet.getUpdatedBy() );
        logEntry.append( ")]" );
    }

    /**
     * Here insertedBy names the actor, and the colon marks where insertEntryCreator's output
     * begins in the same builder.
     */
    public static void createInsertEntry( StringBuilder logEntry, ComplianceCriteriaSet complianceCriteriaSet, Set<String> complianceCriteriaSetMember )
    {
        logEntry.append( "[ComplianceCriteriaSet(ID=" );
        logEntry.append( complianceCriteriaSet.getComplianceCriteriaSetId());
        logEntry.append( ", " );
        logEntry.append( "Name=" );
        logEntry.append( complianceCriteriaSet.getName());
        logEntry.append( ")]" );

        logEntry.append( " of " );
        logEntry.append( "[Customer(ID=" );
        logEntry.append( complianceCriteriaSet.getCustomer().getCustomerId() );
        logEntry.append( ", " );
        logEntry.append( "Name=" );
        logEntry.append( getCustomerName( complianceCriteriaSet ) );
        logEntry.append( ")]" );
        logEntry.append( " by " );
        logEntry.append( "[User(Name=" );
        logEntry.append( complianceCriteriaSet.getInsertedBy() );
        logEntry.append( ")]:" );

        insertEntryCreator( ComplianceCriteriaSet.class, complianceCriteriaSetMember, complianceCriteriaSet, logEntry, logger );
    }

    public static void createUpdateEntry( StringBuilder builder, ComplianceCriteriaSet complianceCriteriaSet, Object[] currentState, Object[] previousState,
            String[] propertyNames, Set<String> complianceCriteriaSetMember )
    {
        StringBuilder logEntry = new StringBuilder();

        logEntry.append( "[ComplianceCriteriaSet(ID=" );
        logEntry.append( complianceCriteriaSet.getComplianceCriteriaSetId());
        logEntry.append( ", " );
        logEntry.append( "Name=" );
        logEntry.append( complianceCriteriaSet.getName());
        logEntry.append( ")]" );

        logEntry.append( " of " );
        logEntry.append( "[Customer(ID=" );
        logEntry.append( complianceCriteriaSet.getCustomer().getCustomerId() );
        logEntry.append( ", " );
        logEntry.append( "Name=" );
        logEntry.append( getCustomerName( complianceCriteriaSet ) );
        logEntry.append( ")]" );
        logEntry.append( " by " );
        logEntry.append( "[User(Name=" );
        logEntry.append( complianceCriteriaSet.getUpdatedBy() );
        logEntry.append( ")]:" );

        // Recorded so the comparison below can tell whether updateEntryCreator wrote anything. If
        // no change is recorded, the whole header, user included, is discarded.
        int prefixLength = logEntry.length();

        updateEntryCreator( complianceCriteriaSetMember, null, null, complianceCriteriaSet, previousState, currentState, propertyNames, logEntry, logger );

        if ( logEntry.length() > prefixLength )
        {
            builder.append( logEntry.toString() );
        }
    }

    /**
     * The AuditStrings qualifier matters here. An unqualified getCustomerName(entity) would
     * resolve to this exact-match overload and recurse until StackOverflowError.
     */
    public static String getCustomerName( ComplianceCriteriaSet entity )
    {
        return AuditStrings.getCustomerName( entity );
    }
}
