/*
 * Formats audit text for a compliance violation action on insert, update or delete, and appends it
 * to StringBuilders the caller owns. The action is described through its parent chain: its own
 * key, the parent criterion's key, that criterion's set and platform, and the set's customer, then
 * the acting user. Insert and update hand the entity and member set to the inherited creators for
 * property detail. Update writes into a private buffer and copies it out only when detail was
 * appended. Every path walks getComplianceCriteria().getComplianceCriteriaSet().getCustomer(), so
 * a null link anywhere throws NullPointerException.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import com.dalvavio.mobilecontrol.server.compliance.ComplianceViolationAction;

import java.util.Set;

import org.jboss.logging.Logger;

public class AuditComplianceViolationAction extends AuditStrings
{
    private static Logger logger = Logger.getLogger( AuditComplianceViolationAction.class );

    private AuditComplianceViolationAction()
    {
    }

    /**
     * Example: action A under criterion K in set S on platform P, for customer 7 named C and
     * inserted by U, begins [ComplianceViolationAction(Key=A)] of [ComplianceCriteria(Key=K)] of
     * [ComplianceCriteriaSet(Name=S)] for [Platform=P] of [Customer(ID=7, Name=C)] by
     * [User(Name=U)]: before insertEntryCreator adds its part.
     */
    public static void createInsertEntry( StringBuilder logEntry, ComplianceViolationAction entity, Set<String> complianceViolationActionMember )
    {
        logEntry.append( "[ComplianceViolationAction(Key=" );
        logEntry.append( entity.getActionKey() );
        logEntry.append( ")]" );

        logEntry.append( " of " );
        logEntry.append( "[ComplianceCriteria(Key=" );
        logEntry.append( entity.getComplianceCriteria().getCriteriaKey() );
        logEntry.append( ")]" );

        logEntry.append( " of " );
        logEntry.append( "[ComplianceCriteriaSet(Name=" );
        logEntry.append( entity.getComplianceCriteria().getComplianceCriteriaSet().getName() );
        logEntry.append( ")]" );

        logEntry.append( " for " );
        logEntry.append( "[" );
        logEntry.append( "Platform=" );
        // The platform comes from the parent criterion, not from the action itself; a null value
        // is appended as the text null.
        logEntry.append( entity.getComplianceCriteria().getPlatform() );
        logEntry.append( "]" );

        logEntry.append( " of " );
        logEntry.append( "[Customer(ID=" );
        logEntry.append( entity.getComplianceCriteria().getComplianceCriteriaSet().getCustomer().getCustomerId() );
        logEntry.append( ", " );
        logEntry.append( "Name=" );
        logEntry.append( getCustomerName( entity ) );
        logEntry.append( ")]" );
        logEntry.append( " by " );
        logEntry.append( "[User(Name=" );
        logEntry.append( entity.getInsertedBy() );
        logEntry.append( ")]:" );

        insertEntryCreator( ComplianceViolationAction.class, complianceViolationActionMember, entity, logEntry, logger );
    }

    public static void createUpdateEntry( StringBuilder builder, ComplianceViolationAction entity, Object[] currentState, Object[] previousState,
            String[] propertyNames, Set<String> complianceViolationActionMember )
    {
        // The local buffer keeps the header out of builder until the length check below shows that
        // updateEntryCreator added something.
        StringBuilder logEntry = new StringBuilder();

        logEntry.append( "[ComplianceViolationAction(Key=" );
        logEntry.append( entity.getActionKey() );
        logEntry.append( ")]" );

        logEntry.append( " of " );
        logEntry.append( "[ComplianceCriteria(Key=" );
        logEntry.append( entity.getComplianceCriteria().getCriteriaKey() );
        logEntry.append( ")]" );

        logEntry.append( " of " );
        logEntry.append( "[ComplianceCriteriaSet(Name=" );
        logEntry.append( entity.getComplianceCriteria().getComplianceCriteriaSet().getName() );
        logEntry.append( ")]" );

        logEntry.append( " for " );
        logEntry.append( "[" );
        logEntry.append( "Platform=" );
        logEntry.append( entity.getComplianceCriteria().getPlatform() );
        logEntry.append( "]" );

        logEntry.append( " of " );
        logEntry.append( "[Customer(ID=" );
        logEntry.append( entity.getComplianceCriteria().getComplianceCriteriaSet().getCustomer().getCustomerId() );
        logEntry.append( ", " );
        logEntry.append( "Name=" );
        logEntry.append( getCustomerName( entity ) );
        logEntry.append( ")]" );
        logEntry.append( " by " );
        logEntry.append( "[User(Name=" );
        logEntry.append( entity.getUpdatedBy() );
        logEntry.append( ")]:" );

        int prefixLength = logEntry.length();

        updateEntryCreator( complianceViolationActionMember, null, null, entity, previousState, currentState, propertyNames, logEntry, logger );

        // The test is strictly greater than: equal length means only the header exists, so an
        // update with no recorded change produces no audit text at all.
        if ( logEntry.length() > prefixLength )
        {
            builder.append( logEntry.toString() );
        }
    }

    /**
     * Delete emits the header alone, names updatedBy as the actor and ends without the colon used
     * when details follow.
     */
    public static void createDeleteEntry( StringBuilder logEntry, ComplianceViolationAction entity )
    {
        logEntry.append( "[ComplianceViolationAction(Key=" );
        logEntry.append( entity.getActionKey() );
        logEntry.append( ")]" );

        logEntry.append( " of " );
        logEntry.append( "[ComplianceCriteria(Key=" );
        logEntry.append( entity.getComplianceCriteria().getCriteriaKey() );
        logEntry.append( ")]" );

        logEntry.append( " of " );
        logEntry.append( "[ComplianceCriteriaSet(Name=" );
        logEntry.append( entity.getComplianceCriteria().getComplianceCriteriaSet().getName() );
        logEntry.append( ")]" );

        logEntry.append( " for " );
        logEntry.append( "[" );
        logEntry.append( "Platform=" );
        logEntry.append( entity.getComplianceCriteria().getPlatform() );
        logEntry.append( "]" );

        logEntry.append( " of " );
        logEntry.append( "[Customer(ID=" );
        logEntry.append( entity.getComplianceCriteria().getComplianceCriteriaSet().getCustomer().getCustomerId() );
        logEntry.append( ", " );
        logEntry.append( "Name=" );
        logEntry.append( getCustomerName( entity ) );
        logEntry.append( ")]" );
        logEntry.append( " by " );
        logEntry.append( "[User(Name=" );
        logEntry.append( entity.getUpdatedBy() );
        logEntry.append( ")]" );
    }

    /**
     * Reads the name through the same three-step chain used for the customer ID in the headers
     * above.
     */
    public static String getCustomerName( ComplianceViolationAction entity )
    {
        return entity.getComplianceCriteria().getComplianceCriteriaSet().getCustomer().getName();
    }
}
