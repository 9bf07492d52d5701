package com.dalvavio.mobilecontrol.server.commons.managedobject;

import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectPropertyPK;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

/**
 * Property for an managed object. The property has an key and an value.
 */
@Entity
@Table(name = "managedobjectproperty")
@NamedQueries(
        {
                // Key and value are both lower-cased, so the match ignores case on both sides. The
                // result is limited to one managedObjectType (param3) and one customer (param4).
                // It selects per property row, so it returns at most one object per matching row.
                @NamedQuery(name = ManagedObjectProperty.NQ_GET_MANAGED_OBJECT_BY_NAME_AND_VALUE,
                        query = "select this.managedObject from ManagedObjectProperty this "
                                + "where lower(this.id.propertyKey)=lower(:param1) "
                                + "and lower(this.value)=lower(:param2) "
                                + "and this.managedObject.managedObjectType=:param3 "
                                + "and this.managedObject.customer.customerId=:param4"),
                @NamedQuery(name = ManagedObjectProperty.NQ_COUNT_MANAGED_OBJECT_BY_PROPERTY_NAME_AND_VALUE,
                        query = "select COUNT(distinct this.managedObject) from ManagedObjectProperty this "
                                + "where this.id.propertyKey in :param1 "
                                + "and lower(this.value)=lower(:param2) "
                                + "and this.managedObject.managedObjectType in :param3"),
                @NamedQuery(name = ManagedObjectProperty.NQ_COUNT_MANAGED_OBJECT_LIKE_PROPERTY_NAME_AND_VALUE,
                        query = "select COUNT(distinct this.managedObject) from ManagedObjectProperty this "
                                + "where this.id.propertyKey in :param1 "
                                + "and this.value like :param2 "
                                + "and this.managedObject.managedObjectType in :param3"),
                @NamedQuery(name = ManagedObjectProperty.NQ_SELECT_MANAGED_OBJECTS_BY_PROPERTY_NAME_AND_VALUE,
                        query = "select distinct this.managedObject from ManagedObjectProperty this "
                                + "where this.id.propertyKey in :param1 "
                                + "and lower(this.value)=lower(:param2) "
                                + "and this.managedObject.managedObjectType in :param3"),
                @NamedQuery(name = ManagedObjectProperty.NQ_SELECT_MANAGED_OBJECTS_LIKE_PROPERTY_NAME_AND_VALUE,
                        query = "select distinct this.managedObject from ManagedObjectProperty this "
                                + "where this.id.propertyKey in :param1 "
                                + "and this.value like :param2 "
                                + "and this.managedObject.managedObjectType in :param3"),

                // select managed object properties by assigned customers and property key
                @NamedQuery(name = ManagedObjectProperty.NQ_SELECT_BY_ASSIGNEDCUSTOMERS_AND_PROPERTY_KEY,
                        query = "SELECT DISTINCT prop FROM ManagedObjectProperty prop " +
                                "LEFT JOIN prop.managedObject.assignedCustomers ac " +
                                "WHERE ac.customerId=:param1 " +
                                "AND prop.id.propertyKey=:param2"),

                // delete managed object properties by customer id
                @NamedQuery(name = ManagedObjectProperty.NQ_DELETE_BY_CUSTOMER_ID,
                        query = "DELETE FROM ManagedObjectProperty mop WHERE mop.id.managedObjectId in " +
                                "(SELECT mo.managedObjectId FROM ManagedObject mo " +
                                "WHERE mo.customer.customerId=:customerId)" ),

                /**
                 * Named query to delete properties for a customer that match a property key
                 */
                @NamedQuery(name = ManagedObjectProperty.NQ_DELETE_BY_CUSTOMER_AND_PROPERTYKEY,
                        query = "DELETE FROM ManagedObjectProperty mop WHERE mop.id.managedObjectId in (SELECT mo.managedObjectId FROM ManagedObject mo WHERE mo.customer.customerId=:customerId) and mop.id.propertyKey=:param1" ),

                // Named query to delete ManagedObjectProperty by customer id list
                @NamedQuery(name = ManagedObjectProperty.NQ_DELETE_BY_CUSTOMER_ID_LIST,
                        query = "DELETE FROM ManagedObjectProperty mop WHERE mop.id.managedObjectId in " +
                                "(SELECT mo.managedObjectId FROM ManagedObject mo " +
                                "WHERE mo.customer.customerId IN :customerIdList)" )

        }
)
public class ManagedObjectProperty extends Base
{

    // Changing this value makes previously serialized instances unreadable.
    private static final long serialVersionUID = 5550069192477255017L;

    /**
     * Named query names
     */
    public static final String NQ_GET_MANAGED_OBJECT_BY_NAME_AND_VALUE =
            "ManagedObjectProperty.GetManagedObjectByNameAndValue";
    // param1 and param3 are collections. COUNT(distinct) counts an object once even if several of
    // its keys match.
    public static final String NQ_COUNT_MANAGED_OBJECT_BY_PROPERTY_NAME_AND_VALUE =
            "ManagedObjectProperty.CountManagedObjectByPropertyNameAndValue";
    public static final String NQ_SELECT_MANAGED_OBJECTS_BY_PROPERTY_NAME_AND_VALUE =
            "ManagedObjectProperty.SelectManagedObjectsByPropertyNameAndValue";
    // The value has no lower() here, unlike the equality query, so case is not folded by the
    // query. Callers must put any % or _ wildcards into param2 themselves.
    public static final String NQ_COUNT_MANAGED_OBJECT_LIKE_PROPERTY_NAME_AND_VALUE =
            "ManagedObjectProperty.CountManagedObjectLikePropertyNameAndValue";
    public static final String NQ_SELECT_MANAGED_OBJECTS_LIKE_PROPERTY_NAME_AND_VALUE =
            "ManagedObjectProperty.SelectManagedObjectsLikePropertyNameAndValue";
    // The WHERE on ac.customerId drops rows whose object has no assigned customers, so the LEFT
    // JOIN returns the same rows as an inner join would. DISTINCT removes duplicates produced by
    // the join.
    public static final String NQ_SELECT_BY_ASSIGNEDCUSTOMERS_AND_PROPERTY_KEY =
            "ManagedObjectProperty.select_by_assignedcustomers_and_property_key";
    // A bulk JPQL delete bypasses the @PreRemove hook below. It also does not update entities
    // already loaded in the persistence context.
    public static final String NQ_DELETE_BY_CUSTOMER_ID =
            "ManagedObjectProperty.DeleteByCustomerId";

    
    // The key must match exactly; unlike the lookup queries, it is not lower-cased.
    public static final String NQ_DELETE_BY_CUSTOMER_AND_PROPERTYKEY =
            "ManagedObjectProperty.DeleteByCustomerAndPropertyKey";

    /**
     * Constant to delete ManagedObjectProperty by customer id list.
     */
    public static final String NQ_DELETE_BY_CUSTOMER_ID_LIST =
        "ManagedObjectProperty.DeleteByCustomerIdList";

    /**
     * Composite primary key for the managed object property: managed object id and
     * property key
      */
    @EmbeddedId
    private ManagedObjectPropertyPK id;

    /**
     * Value if the property
     */
    @Column(name = "value")
    private String value;

    /**
     * Managed object this the property belongs to
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "managedobjectid", updatable = false)
    @MapsId("managedObjectId") //maps id to PK of ManyToOne property
    private ManagedObject managedObject;

    /**
     * Default constructor.
     */
    public ManagedObjectProperty()
    {
    }


    /**
     * Gets the id of this property, this is an composition of the id of the
     * managed object and the property key
     *
     * @return PK of this property
     */
    public ManagedObjectPropertyPK getId()
    {
        return id;
    }

    /**
     * Sets the id of this property, this is an composition of the id of the
     * managed object and the property key
     *
     * @param newId the new id for the managed object property
     */
    public void setId(final ManagedObjectPropertyPK newId)
    {
        id = newId;
    }

    /**
     * Gets the value of the property
     *
     * @return value of the property, will be null if the property was not set
     */
    public String getValue()
    {
        return value;
    }

    /**
     * Sets the value for this property
     *
     * @param val new value for the property
     */
    public void setValue(final String val)
    {
        value = val;
    }

    /**
     * Gets the unique name of this property.
     *
     * @return property key
     */
    public String getPropertyKey()
    {
        // A property whose id was never set has no key.
        if (id == null)
        {
            return null;
        }
        return id.getPropertyKey();
    }

    /**
     * Sets the unique name of this property.
     *
     * @param newName property key
     */
    public void setPropertyKey(final String newName)
    {
        // Creates the composite key lazily. Its managedObjectId part is filled through @MapsId
        // from managedObject, not here.
        if (id == null)
        {
            id = new ManagedObjectPropertyPK();
        }
        id.setPropertyKey(newName);
    }

    /**
     * @return the managedObject
     */
    public ManagedObject getManagedObject()
    {
        return managedObject;
    }

    /**
     * @param managedObject the managedObject to set
     */
    public void setManagedObject(final ManagedObject managedObject)
    {
        // Must be set before persist, update or remove, because the lifecycle hooks read updatedBy
        // and insertedBy from it and would throw on null. @MapsId also takes the key's
        // managedObjectId from it.
        this.managedObject = managedObject;
    }

    /**
     * Pre-update hook for updating the Base-information about who updated this
     * object.
     */
    @PreRemove
    @PreUpdate
    public void preUpdateManagedObjectProperty()
    {
        // get the user id from the managed object
        if (managedObject.getUpdatedBy() != null)
            updatedBy = managedObject.getUpdatedBy();
        else
            updatedBy = managedObject.getInsertedBy();
    }

    /**
     * Pre-persist hook for updating the Base-information about who created this
     * object.
     */
    @PrePersist
    public void prePersistManagedObjectProperty()
    {
        // get the user id from the managed object
        if (managedObject.getUpdatedBy() != null)
            insertedBy = managedObject.getUpdatedBy();
        else
            insertedBy = managedObject.getInsertedBy();
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("ManagedObjectProperty [");
        // managedObject is never printed, and null fields are omitted. An empty property prints
        // "ManagedObjectProperty []". With a value "x" and no id it prints "ManagedObjectProperty
        // [value=x, ]", keeping the trailing separator.
        if (id != null)
        {
            builder.append("id=");
            builder.append(id);
            builder.append(", ");
        }
        if (value != null)
        {
            builder.append("value=");
            builder.append(value);
            builder.append(", ");
        }
        builder.append("]");
        return builder.toString();
    }
}
