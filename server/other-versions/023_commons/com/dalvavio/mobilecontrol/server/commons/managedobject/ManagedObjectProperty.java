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
 * In this table the properties of a managed object accessible by key are stored.
 *
 */
@Entity
@Table(name = "managedobjectproperty")
@NamedQueries({//selects a single managed object which has a property with given name and value
// Here both key and value match ignoring case, and results are limited to one type and one
// customer. The count and select queries below compare keys exactly, match values ignoring case
// only in the "by" variants and not in the "like" ones, and do not filter by customer. distinct
// makes an object with several matching keys count once.
@NamedQuery(name = ManagedObjectProperty.NQ_GET_MANAGED_OBJECT_BY_NAME_AND_VALUE,
            query = "select this.managedObject from ManagedObjectProperty this where lower(this.id.propertyKey)=lower(:param1) and lower(this.value)=lower(:param2) "
            + "and this.managedObject.managedObjectType=:param3 "
            + "and this.managedObject.customer.customerId=:param4"),

//counts the managed objects which have a property with given name and value
@NamedQuery(name = ManagedObjectProperty.NQ_COUNT_MANAGED_OBJECT_BY_PROPERTY_NAME_AND_VALUE,
            query = "select COUNT(distinct this.managedObject) from ManagedObjectProperty this where "
            + "this.id.propertyKey in :param1 and lower(this.value)=lower(:param2) "
            + "and this.managedObject.managedObjectType in :param3"),

//counts the managed objects which have a property with given name and a value like the given pattern
@NamedQuery(name = ManagedObjectProperty.NQ_COUNT_MANAGED_OBJECT_LIKE_PROPERTY_NAME_AND_VALUE,
            query = "select COUNT(distinct this.managedObject) from ManagedObjectProperty this where "
            + "this.id.propertyKey in :param1 and this.value like :param2 "
            + "and this.managedObject.managedObjectType in :param3"),

//selects the managed objects which have a property with given name and value
@NamedQuery(name = ManagedObjectProperty.NQ_SELECT_MANAGED_OBJECTS_BY_PROPERTY_NAME_AND_VALUE,
            query = "select distinct this.managedObject from ManagedObjectProperty this where "
                    + "this.id.propertyKey in :param1 and lower(this.value)=lower(:param2)"
                    + " and this.managedObject.managedObjectType in :param3"),

//selects the managed objects which have a property with given name and a value like the given pattern
@NamedQuery(name = ManagedObjectProperty.NQ_SELECT_MANAGED_OBJECTS_LIKE_PROPERTY_NAME_AND_VALUE,
            query = "select distinct this.managedObject from ManagedObjectProperty this where "
                    + "this.id.propertyKey in :param1 and this.value like :param2"
                    + " and this.managedObject.managedObjectType in :param3"),

//deletes all properties for given customer
@NamedQuery(name = ManagedObjectProperty.NQ_DELETE_BY_CUSTOMER_ID,
            query = "DELETE FROM ManagedObjectProperty mop "
            + "WHERE mop.id.managedObjectId in (SELECT mo.managedObjectId FROM ManagedObject mo WHERE mo.customer.customerId=:customerId)"),

//deletes a key for all managedobjects of a given customer
@NamedQuery(name = ManagedObjectProperty.NQ_DELETE_BY_CUSTOMER_AND_PROPERTYKEY,
            query = "DELETE FROM ManagedObjectProperty mop "
            + "WHERE mop.id.managedObjectId in (SELECT mo.managedObjectId FROM ManagedObject mo WHERE mo.customer.customerId=:customerId) "
            + "and mop.id.propertyKey=:param1")
})
public class ManagedObjectProperty extends Base {
    
    // Keep this fixed so that serialized instances stay readable.
    private static final long serialVersionUID = 5550069192477255017L;

    /**
     * Name of the Named Query to get the ManagedObject by the name of one of its properties
     */
    public final static String NQ_GET_MANAGED_OBJECT_BY_NAME_AND_VALUE = "ManagedObjectProperty.GetManagedObjectByNameAndValue";
                    
    /**
     * Name of the Named Query to count the ManagedObjects whose property has a given value
     */
    public final static String NQ_COUNT_MANAGED_OBJECT_BY_PROPERTY_NAME_AND_VALUE = "ManagedObjectProperty.CountManagedObjectByPropertyNameAndValue";

    /**
     * Name of the Named Query to select the ManagedObjects whose property has a given value
     */
    public final static String NQ_SELECT_MANAGED_OBJECTS_BY_PROPERTY_NAME_AND_VALUE = "ManagedObjectProperty.SelectManagedObjectsByPropertyNameAndValue"; 
    
    /**
     * Name of the Named Query to count the ManagedObjects whose property value is like a given pattern
     */
    public final static String NQ_COUNT_MANAGED_OBJECT_LIKE_PROPERTY_NAME_AND_VALUE = "ManagedObjectProperty.CountManagedObjectLikePropertyNameAndValue";
    
    /**
     * Name of the Named Query to select the ManagedObjects whose property value is like a given pattern
     */
    public final static String NQ_SELECT_MANAGED_OBJECTS_LIKE_PROPERTY_NAME_AND_VALUE = "ManagedObjectProperty.SelectManagedObjectsLikePropertyNameAndValue"; 

    
    /**
     * Name of the Named Query to delete all properties for a given customer
     */
    public final static String NQ_DELETE_BY_CUSTOMER_ID = "ManagedObjectProperty.DeleteByCustomerId";
    // Both delete queries are bulk JPQL deletes that run straight in the database. @PreRemove is
    // not called for them, and properties already loaded stay in the persistence context.
    public final static String NQ_DELETE_BY_CUSTOMER_AND_PROPERTYKEY = "ManagedObjectProperty.DeleteByCustomerAndPropertyKey";
    
    // The key is made of the property key and the owning object's id, so one object holds at most
    // one value per key.
    @EmbeddedId
    private ManagedObjectPropertyPK id;

    @Column(name = "value")
    private String value;

    // @MapsId fills managedObjectId in the key from this association, so it must be set before
    // persisting. updatable=false keeps a stored property from being moved to another object.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "managedobjectid", updatable = false)
    @MapsId("managedObjectId")
    private ManagedObject managedObject;

    public ManagedObjectPropertyPK getId() {
        return id;
    }

    public void setId(ManagedObjectPropertyPK id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @return the propertyKey
     */
    public String getPropertyKey() {
        // Returns null until a key has been set.
        if (id == null) {
            return null;
        }
        return id.getPropertyKey();
    }

    /**
     * @param propertyKey the propertyKey to set
     */
    public void setPropertyKey(String propertyKey) {
        // Creates the id on first use. Its managedObjectId is filled later from managedObject
        // through @MapsId.
        if (id == null) {
            id = new ManagedObjectPropertyPK();
        }
        id.setPropertyKey(propertyKey);
    }
    
    public ManagedObject getManagedObject() {
        return managedObject;
    }

    public void setManagedObject(ManagedObject managedObject) {
        this.managedObject = managedObject;
    }

    /**
     * If a ManagedObjectProperty is going to be updated or removed, the user which made 
     * the changes of the ManagedObject should have the changes also for the 
     * ManagedObjectProperty.
     */
    @PreRemove
    @PreUpdate
    public void preUpdateManagedObjectProperty(){
        // managedObject must be set, or this callback throws and the update or remove fails. The
        // object's last updater is preferred, with its creator as the fallback.
        if(managedObject.getUpdatedBy() != null)
            updatedBy = managedObject.getUpdatedBy();
        else
            updatedBy = managedObject.getInsertedBy();
    }

    /**
     * If a ManagedObjectProperty is going to be persisted, the user which last changed 
     * the ManagedObject, or else the one which created it, is taken as its creator.
     */
    @PrePersist
    public void prePersistManagedObjectProperty(){
        // Uses the same fallback as the update callback: the last updater, or else the creator.
        if(managedObject.getUpdatedBy() != null)
            insertedBy = managedObject.getUpdatedBy();
        else
            insertedBy = managedObject.getInsertedBy();
    }

    // managedObject is left out, and null fields are skipped. Each printed field keeps its
    // separator, giving for example "ManagedObjectProperty [value=x, ]".
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ManagedObjectProperty [");
        if (id != null) {
            builder.append("id=");
            builder.append(id);
            builder.append(", ");
        }
        if (value != null) {
            builder.append("value=");
            builder.append(value);
            builder.append(", ");
        }
        builder.append("]");
        return builder.toString();
    }    
}
