/*
 * Writes audit text for a customer record on insert, update or delete, appending to a
 * StringBuilder the caller supplies. The header names the customer by ID and name, then the acting
 * user. Insert and update then hand off to the inherited creators with the member set. Update
 * keeps its local buffer only when something was appended after the header.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import com.dalvavio.mobilecontrol.server.customer.Customer;

import java.util.Set;

import org.jboss.logging.Logger;

public class AuditCustomer extends AuditStrings
{
    private static Logger logger = Logger.getLogger( AuditCustomer.class );

    private AuditCustomer()
    {
    }

    /**
     * Delete names updatedBy as the actor and adds nothing after the header.
     */
    public static void createDeleteEntry( StringBuilder logEntry, Customer customer )
    {
        logEntry.append( "[Customer(ID=" );
        logEntry.append( customer.getCustomerId() );
        logEntry.append( ", " );
        logEntry.append( "Name=" );
        logEntry.append( customer.getName() );
        logEntry.append( ")]" );
        logEntry.append( " by " );
        logEntry.append( "[User(Name=" );
        logEntry.append( customer.getUpdatedBy() );
        logEntry.append( ")]" );
    }

    public static void createInsertEntry( StringBuilder logEntry, Customer customer, Set<String> customerMember )
    {
        logEntry.append( "[Customer(ID=" );
        logEntry.append( customer.getCustomerId() );
        logEntry.append( ", " );
        logEntry.append( "Name=" );
        logEntry.append( customer.getName() );
        logEntry.append( ")]" );
        logEntry.append( " by " );
        logEntry.append( "[User(Name=" );
        logEntry.append( customer.getInsertedBy() );
        logEntry.append( ")]" );

        insertEntryCreator( Customer.class, customerMember, customer, logEntry, logger );
    }

    public static void createUpdateEntry( StringBuilder builder, Customer customer, Object[] currentState, Object[] previousState, String[] propertyNames,
            Set<String> customerMember )
    {
        StringBuilder logEntry = new StringBuilder();

        logEntry.append( "[Customer(ID=" );
        logEntry.append( customer.getCustomerId() );
        logEntry.append( ", " );
        logEntry.append( "Name=" );
        logEntry.append( customer.getName() );
        logEntry.append( ")]" );
        logEntry.append( " by " );
        logEntry.append( "[User(Name=" );
        logEntry.append( customer.getUpdatedBy() );
        logEntry.append( ")]" );

        // Example: a 50-character header with no recorded change leaves the length at 50, so
        // nothing is copied into builder.
        int prefixLength = logEntry.length();

        updateEntryCreator( customerMember, null, null, customer, previousState, currentState, propertyNames, logEntry, logger );

        if ( logEntry.length() > prefixLength )
        {
            builder.append( logEntry.toString() );
        }
    }

    /**
     * Returns null for every input; each header above already writes the customer's name directly
     * from getName.
     */
    public static String getCustomerName( Customer entity )
    {
        return null;
    }
}
