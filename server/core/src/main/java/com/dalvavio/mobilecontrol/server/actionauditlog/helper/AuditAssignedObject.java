package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import com.dalvavio.mobilecontrol.server.assignedobject.ActiveAssignedObject;
import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;

import java.util.Set;

import org.jboss.logging.Logger;

/**
 * Static helpers that render one AssignedObject change as "[AssignedObject(...)] for [Device(...)]
 * of [Customer(...)] by [User(...)]". Inserts and updates are followed by property details.
 */
public class AuditAssignedObject extends AuditStrings
{
    private static Logger logger = Logger.getLogger( AuditAssignedObject.class );

    /**
     * Not instantiable; every member is static.
     */
    private AuditAssignedObject()
    {
    }

    /**
     * Appends straight to the caller's builder, so the header is written even if
     * insertEntryCreator adds nothing. The device must be non-null, but assigned may be null.
     */
    public static void createInsertEntry( StringBuilder logEntry, AssignedObject entity, Set<String> assignedObjectMember )
    {
        // if assigned object is active assigned object, entity.assigned is null and customer is never set in entity.assigned
        String objectName = null;
        objectName = ( entity.getAssigned() != null ? entity.getAssigned().getName() : null );
        // The fallback also runs when assigned exists but has a null name, not only when assigned
        // itself is null.
        if ( objectName == null )
        {
            objectName = getNameFromFirstActiveObject( entity );
        }

        logEntry.append( "[AssignedObject(ID=" );
        logEntry.append( entity.getAssignedObjectId() );
        logEntry.append( ", " );
        logEntry.append( "Name=" );
        logEntry.append( objectName );
        logEntry.append( ")]" );

        logEntry.append( " for " );
        logEntry.append( "[Device(ID=" );
        logEntry.append( entity.getDevice().getDeviceId() );
        logEntry.append( ", " );
        logEntry.append( "Name=" );
        logEntry.append( entity.getDevice().getName() );
        logEntry.append( ")]" );

        logEntry.append( " of " );
        logEntry.append( "[Customer(ID=" );
        Long customerId = null;
        // if assigned object is active assigned object, entity.assigned is null and customer is never set in entity.assigned
        String customerName = null;
        customerId = ( entity.getAssigned() != null && entity.getAssigned().getCustomer() != null ? entity.getAssigned().getCustomer().getCustomerId() : null );
        customerName = ( entity.getAssigned() != null && entity.getAssigned().getCustomer() != null ? entity.getAssigned().getCustomer().getName() : null );

        // The fallback replaces ID and name together, so both come from the same first active
        // object. If no active object has a non-null active, both print as "null".
        if ( customerId == null )
        {
            customerId = getCustomerIdFromFirstActiveObject( entity );
            customerName = getCustomerNameFromFirstActiveObject( entity );
        }

        logEntry.append( customerId );
        logEntry.append( ", " );
        logEntry.append( "Name=" );
        logEntry.append( customerName );
        logEntry.append( ")]" );

        logEntry.append( " by " );
        logEntry.append( "[User(Name=" );
        logEntry.append( entity.getInsertedBy() );
        logEntry.append( ")]:" );

        insertEntryCreator( AssignedObject.class, assignedObjectMember, entity, logEntry, logger );
    }

    public static void createUpdateEntry( StringBuilder builder, AssignedObject entity, Object[] currentState, Object[] previousState, String[] propertyNames,
            Set<String> assignedObjectMember )
    {
        // if assigned object is active assigned object, entity.assigned is null and customer is never set in entity.assigned
        String objectName = null;
        objectName = ( entity.getAssigned() != null ? entity.getAssigned().getName() : null );
        if ( objectName == null )
        {
            objectName = getNameFromFirstActiveObject( entity );
        }

        // Built in a separate builder so that the caller's builder gets nothing unless a property
        // line is added.
        StringBuilder logEntry = new StringBuilder();

        logEntry.append( "[AssignedObject(ID=" );
        logEntry.append( entity.getAssignedObjectId() );
        logEntry.append( ", " );
        logEntry.append( "Name=" );
        logEntry.append( objectName );
        logEntry.append( ")]" );

        logEntry.append( " for " );
        logEntry.append( "[Device(ID=" );
        logEntry.append( entity.getDevice().getDeviceId() );
        logEntry.append( ", " );
        logEntry.append( "Name=" );
        logEntry.append( entity.getDevice().getName() );
        logEntry.append( ")]" );

        logEntry.append( " of " );
        logEntry.append( "[Customer(ID=" );
        Long customerId = null;
        // if assigned object is active assigned object, entity.assigned is null and customer is never set in entity.assigned
        String customerName = null;
        customerId = ( entity.getAssigned() != null && entity.getAssigned().getCustomer() != null ? entity.getAssigned().getCustomer().getCustomerId() : null );
        customerName = ( entity.getAssigned() != null && entity.getAssigned().getCustomer() != null ? entity.getAssigned().getCustomer().getName() : null );
        if ( customerId == null )
        {
            customerId = getCustomerIdFromFirstActiveObject( entity );
            customerName = getCustomerNameFromFirstActiveObject( entity );
        }
        logEntry.append( customerId );
        logEntry.append( ", " );
        logEntry.append( "Name=" );
        logEntry.append( customerName );
        logEntry.append( ")]" );

        logEntry.append( " by " );
        logEntry.append( "[User(Name=" );
        logEntry.append( entity.getUpdatedBy() );
        logEntry.append( ")]:" );

        // Length of the header alone. It is compared after updateEntryCreator to tell whether any
        // audited property was written.
        int prefixLength = logEntry.length();

        updateEntryCreator( assignedObjectMember, null, null, entity, previousState, currentState, propertyNames, logEntry, logger );

        // An update that changes no property in assignedObjectMember leaves no entry at all.
        if ( logEntry.length() > prefixLength )
        {
            builder.append( logEntry.toString() );
        }
    }

    /**
     * A delete entry has no property details and no trailing colon, and the acting user is read
     * from updatedBy.
     */
    public static void createDeleteEntry( StringBuilder logEntry, AssignedObject entity )
    {
        // if assigned object is active assigned object, entity.assigned is null and customer is never set in entity.assigned
        String objectName = null;
        objectName = ( entity.getAssigned() != null ? entity.getAssigned().getName() : null );
        if ( objectName == null )
        {
            objectName = getNameFromFirstActiveObject( entity );
        }

        logEntry.append( "[AssignedObject(ID=" );
        logEntry.append( entity.getAssignedObjectId() );
        logEntry.append( ", " );
        logEntry.append( "Name=" );
        logEntry.append( objectName );
        logEntry.append( ")]" );

        logEntry.append( " for " );
        logEntry.append( "[Device(ID=" );
        logEntry.append( entity.getDevice().getDeviceId() );
        logEntry.append( ", " );
        logEntry.append( "Name=" );
        logEntry.append( entity.getDevice().getName() );
        logEntry.append( ")]" );

        logEntry.append( " of " );
        logEntry.append( "[Customer(ID=" );
        Long customerId = null;
        // if assigned object is active assigned object, entity.assigned is null and customer is never set in entity.assigned
        String customerName = null;
        customerId = ( entity.getAssigned() != null && entity.getAssigned().getCustomer() != null ? entity.getAssigned().getCustomer().getCustomerId() : null );
        customerName = ( entity.getAssigned() != null && entity.getAssigned().getCustomer() != null ? entity.getAssigned().getCustomer().getName() : null );
        if ( customerId == null )
        {
            customerId = getCustomerIdFromFirstActiveObject( entity );
            customerName = getCustomerNameFromFirstActiveObject( entity );
        }
        logEntry.append( customerId );
        logEntry.append( ", " );
        logEntry.append( "Name=" );
        logEntry.append( customerName );
        logEntry.append( ")]" );

        logEntry.append( " by " );
        logEntry.append( "[User(Name=" );
        logEntry.append( entity.getUpdatedBy() );
        logEntry.append( ")]" );
    }

    /**
     * Method to get object name from first active assigned object member.
     * This is helpful when assigned is null and activeAssignedObjects
     * is filled with ActiveAssignedObject instances.
     *
     * @param entity the assigned object
     * @return String or null
     */
    private static String getNameFromFirstActiveObject( AssignedObject entity )
    {
        // try to get object name from first active object
        if ( entity.getActiveAssignedObjects() != null )
        {
            // Takes the first value, in the map's iteration order, whose active is set. Returns
            // null when the map is null, empty or holds no such value.
            for ( ActiveAssignedObject aao : entity.getActiveAssignedObjects().values() )
            {
                if ( aao.getActive() != null )
                    return aao.getActive().getName();
            }
        }

        return null;
    }

    /**
     * Method to get customer name from first active assigned object member.
     * This is helpful when assigned is null and activeAssignedObjects
     * is filled with ActiveAssignedObject instances.
     *
     * @param entity the assigned object
     * @return String or null
     */
    private static String getCustomerNameFromFirstActiveObject( AssignedObject entity )
    {
        // try to get customer name from first active object
        if ( entity.getActiveAssignedObjects() != null )
        {
            // Must pick the same element as getCustomerIdFromFirstActiveObject so that the logged
            // ID and name match. The chosen active object's customer must be non-null.
            for ( ActiveAssignedObject aao : entity.getActiveAssignedObjects().values() )
            {
                if ( aao.getActive() != null )
                    return aao.getActive().getCustomer().getName();
            }
        }

        return null;
    }

    /**
     * Method to get customer id from first active assigned object member.
     * This is helpful when assigned is null and activeAssignedObjects
     * is filled with ActiveAssignedObject instances.
     *
     * @param entity the assigned object
     * @return Long or null
     */
    private static Long getCustomerIdFromFirstActiveObject( AssignedObject entity )
    {
        // try to get customer id from first active object
        if ( entity.getActiveAssignedObjects() != null )
        {
            // Uses the same selection rule as the two helpers above. The customer of the chosen
            // active object must be non-null.
            for ( ActiveAssignedObject aao : entity.getActiveAssignedObjects().values() )
            {
                if ( aao.getActive() != null )
                    return aao.getActive().getCustomer().getCustomerId();
            }
        }

        return null;
    }

    /**
     * Resolves the customer through the device's device group, not through assigned or the active
     * objects, so it need not match the customer written into the entries.
     */
    public static String getCustomerName( AssignedObject entity )
    {
        return entity.getDevice().getDeviceGroup().getCustomer().getName();
    }
}
