/*
 * Maps one key/value property row that belongs to a ManagedObject. Its primary key combines the
 * owner's id, taken from the managedObject relation through @MapsId, with the property key.
 * Lifecycle callbacks copy the owner's current modifier into this row's audit columns. For this to
 * work, the owning object's insertedBy or updatedBy must already be set when the property is
 * persisted, updated or removed. The named queries find or count owning managed objects by
 * property key and value.
 */
package com.dalvavio.mobilecontrol.server.managedobject;

import com.dalvavio.mobilecontrol.server.jpa.Base;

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
 * This entity represents a property of an managed object. For example an
 * provisioning property.
 * 
 * @see ManagedObject
 */
@Entity
@Table(name = "managedobjectproperty")
@NamedQueries({
		// Compares both key and value case-insensitively with lower(), and also restricts the
		// owner's type (param3) and owning customer (param4). It returns the owning ManagedObject,
		// not the property.
		@NamedQuery(name = ManagedObjectProperty.NQ_GET_BY_NAME_AND_VALUE, query = "select this.managedObject from ManagedObjectProperty this where lower(this.id.propertyKey)=lower(:param1) and lower(this.value)=lower(:param2) and this.managedObject.managedObjectType=:param3 and this.managedObject.customer.customerId=:param4"),
		@NamedQuery(name = ManagedObjectProperty.NQ_COUNT_MANAGED_OBJECT_BY_PROPERTY_NAME_AND_VALUE, query = "select COUNT(distinct this.managedObject) from ManagedObjectProperty this where this.id.propertyKey in :param1 and lower(this.value)=lower(:param2) and this.managedObject.managedObjectType in :param3"),
		@NamedQuery(name = ManagedObjectProperty.NQ_SELECT_MANAGED_OBJECTS_BY_PROPERTY_NAME_AND_VALUE, query = "select distinct this.managedObject from ManagedObjectProperty this where this.id.propertyKey in :param1 and lower(this.value)=lower(:param2) and this.managedObject.managedObjectType in :param3"),
		@NamedQuery(name = ManagedObjectProperty.NQ_COUNT_MANAGED_OBJECT_LIKE_PROPERTY_NAME_AND_VALUE, query = "select COUNT(distinct this.managedObject) from ManagedObjectProperty this where this.id.propertyKey in :param1 and this.value like :param2 and this.managedObject.managedObjectType in :param3"),
		@NamedQuery(name = "ManagedObjectProperty.SelectManagedObjectsLikePropertyNameAndValue", query = "select distinct this.managedObject from ManagedObjectProperty this where this.id.propertyKey in :param1 and this.value like :param2 and this.managedObject.managedObjectType in :param3")
})
public class ManagedObjectProperty extends Base {

	/**
	 * Serial version uid.
	 */
	private static final long serialVersionUID = 5550069192477255017L;

	public static final String NQ_GET_BY_NAME_AND_VALUE = "ManagedObjectProperty.GetByNameAndValue";
	public static final String NQ_COUNT_MANAGED_OBJECT_BY_PROPERTY_NAME_AND_VALUE = "ManagedObjectProperty.CountManagedObjectByPropertyNameAndValue";
	public static final String NQ_SELECT_MANAGED_OBJECTS_BY_PROPERTY_NAME_AND_VALUE = "ManagedObjectProperty.SelectManagedObjectsByPropertyNameAndValue";
	public static final String NQ_COUNT_MANAGED_OBJECT_LIKE_PROPERTY_NAME_AND_VALUE = "ManagedObjectProperty.CountManagedObjectLikePropertyNameAndValue";

	// Composite key. Its managedObjectId part is filled from the managedObject relation through
	// @MapsId, and its propertyKey part comes from setPropertyKey.
	@EmbeddedId
	private ManagedObjectPropertyPK id;

	@Column(name = "value")
	private String value;

	// @MapsId shares the owner's id column with the embedded key, and updatable = false means a
	// property cannot be moved to another managed object.
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "managedobjectid", updatable = false)
	@MapsId(value = "managedObjectId")
	private ManagedObject managedObject;

	public ManagedObjectProperty() {
		super();
	}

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

	// Returns null until a key has been set, instead of failing on the missing embedded id.
	public String getPropertyKey() {
		if (this.id == null) {
			return null;
		}
		return this.id.getPropertyKey();
	}

	// Creates the embedded id on first use, so a new property needs only this call and
	// setManagedObject to form a complete key.
	public void setPropertyKey(String propertyKey) {
		if (this.id == null) {
			this.id = new ManagedObjectPropertyPK();
		}
		this.id.setPropertyKey(propertyKey);
	}

	public ManagedObject getManagedObject() {
		return managedObject;
	}

	public void setManagedObject(ManagedObject managedObject) {
		this.managedObject = managedObject;
	}

	// Runs before update and before remove. It takes the owner's updatedBy, or falls back to
	// insertedBy when the owner was never updated. For example, owner insertedBy "u1" with
	// updatedBy null gives this row updatedBy "u1". Base.preUpdateBase also runs on update and
	// stamps updateDate, because this class does not override it.
	@PreRemove
	@PreUpdate
	public void preUpdateManagedObjectProperty() {
		if (this.managedObject.getUpdatedBy() != null) {
			this.updatedBy = this.managedObject.getUpdatedBy();
		} else {
			this.updatedBy = this.managedObject.getInsertedBy();
		}
	}

	// On insert, a property added to an already-updated owner records the owner's latest modifier.
	// For example, owner updatedBy "u2" gives insertedBy "u2". Base.prePersistBase still sets
	// insertDate and tan.
	@PrePersist
	public void prePersistManagedObjectProperty() {
		if (this.managedObject.getUpdatedBy() != null) {
			this.insertedBy = this.managedObject.getUpdatedBy();
		} else {
			this.insertedBy = this.managedObject.getInsertedBy();
		}
	}

	// Leaves out managedObject, so printing a property never prints or loads its owner.
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("ManagedObjectProperty [");
		if (id != null) {
			builder.append("id=");
			builder.append(this.id);
			builder.append(", ");
		}
		if (value != null) {
			builder.append("value=");
			builder.append(this.value);
			builder.append(", ");
		}
		builder.append("]");
		return builder.toString();
	}

}
