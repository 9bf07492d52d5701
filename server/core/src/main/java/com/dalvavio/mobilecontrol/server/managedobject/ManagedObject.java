/*
 * Maps the managedobject table as the root of a JOINED inheritance tree, where subtype rows are
 * told apart by an integer discriminator column. It extends Base for the version, audit-user and
 * timestamp columns, but turns off Base's automatic update timestamp. It owns a map of
 * ManagedObjectProperty rows, keyed by property key, which is cascaded and orphan-removed along
 * with it. It also links to oss, assigned customers, assigned objects and task bundles through
 * lazy relations. ChecksumCalculatorInterceptor reads and writes the checksum here, and sets
 * insertedBy or updatedBy depending on whether managedObjectId is still null.
 */
package com.dalvavio.mobilecontrol.server.managedobject;

import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.jpa.Base;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.os.Os;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * This base entity provides all attributes which should be have by an managed
 * object.
 */
@Entity
@Table(name = "managedobject")
@DiscriminatorColumn(name = "discriminator", discriminatorType = DiscriminatorType.INTEGER)
@Inheritance(strategy = InheritanceType.JOINED)
@NamedQueries({
		// Every query takes named parameters param1, param2 and so on. This first one reads only
		// the tan column (the Base @Version counter) for the given id, so a caller can compare
		// versions without loading the entity.
		@NamedQuery(name = ManagedObject.NQ_GET_ENTITY_VERSION, query = "select this.tan from ManagedObject this where this.managedObjectId=:param1"),
		@NamedQuery(name = ManagedObject.NQ_LIST_OWNED, query = "select this from ManagedObject this where this.customer.customerId=:param1"),
		@NamedQuery(name = ManagedObject.NQ_LIST_OWNED_BY_TYPE_AND_OS, query = "select this from ManagedObject this left outer join this.oss oss where this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param1) and this.managedObjectType=:param2 and oss.osId=:param3"),
		@NamedQuery(name = ManagedObject.NQ_LIST_BY_ASSIGNED_CUSTOMER, query = "select this from ManagedObject this left outer join this.assignedCustomers assignedCustomers where assignedCustomers.customerId=:param1"),
        @NamedQuery(name = ManagedObject.NQ_LIST_BY_OS, query = "select this from ManagedObject this left outer join this.oss oss where oss.osId=:param1"),
        @NamedQuery(name = ManagedObject.NQ_LIST_WHERE_REVISION_AMOUNT_GREATER_THAN, query = "select this from ManagedObject this where :param1 < (Select count(rev.managedObjectRevisionId) from ManagedObjectRevision rev where rev.managedObjectId=this.managedObjectId) "),
        @NamedQuery(name = "ManagedObject.listManagedObjectIdsWhereRevisionAmountGreaterThan", query = "select this.managedObjectId from ManagedObject this where :param1 < (Select count(rev.managedObjectRevisionId) from ManagedObjectRevision rev where rev.managedObjectId=this.managedObjectId)")
})
public class ManagedObject extends Base {

	// These names must match the name attributes in @NamedQueries above, because callers look
	// queries up by these strings.
	public static final String NQ_GET_ENTITY_VERSION = "ManagedObject.getEntityVersion";
	public static final String NQ_LIST_OWNED = "ManagedObject.listOwned";
	// This query filters through ManagedObjectCustomerRel on param1 rather than on the owning
	// customer column, and also requires type param2 and an os with id param3.
	public static final String NQ_LIST_OWNED_BY_TYPE_AND_OS = "ManagedObject.listByTypeAndOs";
	// The WHERE clause on the joined column drops rows with no match, so objects with no assigned
	// customers never appear in this result.
	public static final String NQ_LIST_BY_ASSIGNED_CUSTOMER = "ManagedObject.listByAssignedCustomer";
	public static final String NQ_LIST_BY_OS = "ManagedObject.listByOs";
    // Returns objects with more than param1 ManagedObjectRevision rows. For example, param1 = 2
    // keeps an object with 3 revisions and drops one with 2.
    public static final String NQ_LIST_WHERE_REVISION_AMOUNT_GREATER_THAN = "ManagedObject.listWhereRevisionAmountGreaterThan";
    

	// Integer discriminator values, one per subtype name, kept as strings because
	// @DiscriminatorValue takes a String even when the column is INTEGER.
	public static final String MANAGED_OBJECT_DISCRIMINATOR_VALUE_APP = "0";
	public static final String MANAGED_OBJECT_DISCRIMINATOR_VALUE_IOSPROFILE = "1";
	public static final String MANAGED_OBJECT_DISCRIMINATOR_VALUE_ANDROIDPROFILE = "2";
	public static final String MANAGED_OBJECT_DISCRIMINATOR_VALUE_WINPHONEPROFILE = "3";
	public static final String MANAGED_OBJECT_DISCRIMINATOR_VALUE_TASKBUNDLE = "4";
	public static final String MANAGED_OBJECT_DISCRIMINATOR_VALUE_MANAGED_DOCUMENT = "5";
	
	/**
	 * Serial version uid.
	 */
	private static final long serialVersionUID = 1545239964892633193L;

	/**
	 * Primary key (surrogate) of the managed object entity.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "managedobjectid")
	protected Long managedObjectId;

	/**
	 * The owner of the managed object, this value can not be changed during the
	 * lifecycle of this object.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "customerid", nullable = false, insertable = true, updatable = false)
	protected Customer customer;

	/**
	 * The name of the managed object.
	 */
	@Column(name = "name", nullable = false)
	@NotNull
	@Size(max = 255)
	protected String name;

	// Required free text of at most 4000 characters. An empty string passes validation, but null
	// does not.
	@Column(name = "description", nullable = false, length = 4000)
	@Size(max = 4000)
	@NotNull
	protected String description;

	/**
	 * The version of the managed object.
	 */
	@Column(name = "version")
	@NotNull
	@Size(max = 255)
	protected String version;

	/**
	 * The type of this managed object.
	 */
	@Basic
	@Column(name = "managedobjecttype")
	@Enumerated(EnumType.STRING)
	protected ManagedObjectType managedObjectType;

	/**
	 * This revision will be changed every time if content of the managedObject
	 * will be changed.
	 */
	@Column(name = "revision", nullable = false)
	protected Long revision;

	/**
	 * Checksum of the managed object's content, used to detect whether it has
	 * changed.
	 */
	@Column(name = "checksum", nullable = false, length = 65)
	@NotNull
	@Size(max = 65)
	protected String checksum;

	/**
	 * The list of all oss to which this managed object is linked.
	 */
	@ManyToMany(fetch = FetchType.LAZY, targetEntity = Os.class)
	@JoinTable(name = "managedobjectosrel", joinColumns = @JoinColumn(name = "managedobjectid", referencedColumnName = "managedobjectid"), inverseJoinColumns = @JoinColumn(name = "osid", referencedColumnName = "osid"))
	@OrderBy(value = "version ASC")
	protected List<Os> oss;

	/**
	 * The assigned customer is not the owner of the managed object, but he got
	 * permissions to use it, for example an apps.
	 */
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "managedobjectcustomerrel", joinColumns = @JoinColumn(name = "managedobjectid", referencedColumnName = "managedobjectid"), inverseJoinColumns = @JoinColumn(name = "customerid", referencedColumnName = "customerid"))
	protected List<Customer> assignedCustomers;

	/**
	 * The additional properties of this managed object, keyed by property key.
	 */
	@OneToMany(fetch = FetchType.EAGER, orphanRemoval = true, cascade = CascadeType.ALL, mappedBy = "managedObject")
	@MapKeyColumn(name = "propertykey")
	protected Map<String, ManagedObjectProperty> managedProperties;

	/**
	 * List or relationship to this managed object.
	 */
	@OneToMany(mappedBy = "assigned", fetch = FetchType.LAZY, orphanRemoval = false)
	protected List<AssignedObject> assignedObjects;

	/**
	 * List of all taskbundles where this managed object is in it.
	 */
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "taskbundletask", joinColumns = @JoinColumn(name = "managedobjectid", referencedColumnName = "managedobjectid"), inverseJoinColumns = @JoinColumn(name = "taskbundleid", referencedColumnName = "managedobjectid"))
	protected List<TaskBundle> taskBundles;

	// Leaves every relation null until it is set or loaded. The helper methods below create the
	// map or list on first use.
	public ManagedObject() {
		super();
	}

	// Returning false makes Base.preUpdateBase skip stamping updateDate, so updateDate changes
	// only through setUpdateDate.
	@Override
	@Transient
	protected boolean isSetUpdateDateInPreUpdatePhase() {

		return false;
	}

	// Reusing an existing entry changes its value in place instead of replacing it. Otherwise
	// orphanRemoval would delete the old row and insert a new one. For example,
	// setProperty("a","1") and then setProperty("a","2") leaves one entry whose value is "2".
	@Transient
	public void setProperty(String propKey, String propValue) {
		if (this.managedProperties == null) {
			this.managedProperties = new HashMap<String, ManagedObjectProperty>();
		}

		ManagedObjectProperty prop = this.managedProperties.get(propKey);
		if (prop != null) {
			prop.setValue(propValue);
		} else {
			// The property owns the relation (mappedBy) and derives its id from it (@MapsId). The
			// back-reference must therefore be set here, or the row would have no managedobjectid.
			prop = new ManagedObjectProperty();
			prop.setManagedObject(this);
			prop.setValue(propValue);
			prop.setPropertyKey(propKey);
			this.managedProperties.put(propKey, prop);
		}
	}

	// Returns null both when the key is absent and when the stored value itself is null, so
	// callers cannot tell these two cases apart.
	@Transient
	public String getPropertyValue(String propKey) {
		if (this.managedProperties == null) {
			return null;
		}
		final ManagedObjectProperty prop = this.managedProperties.get(propKey);
		if (prop == null) {
			return null;
		}

		return prop.getValue();
	}

	// Because the map has orphanRemoval, removing an entry deletes its row when the owner is
	// flushed. With a null map this does nothing.
	@Transient
	public void removeProperty(String propKey) {
		if (this.managedProperties != null)

			this.managedProperties.remove(propKey);
	}

	// Creates the list on first use. No duplicate check is made, so adding the same Os twice
	// stores it twice.
	public void addOs(Os os) {
		if (this.oss == null) {
			this.oss = new ArrayList<Os>();
		}

		this.oss.add(os);
	}

	public Long getManagedObjectId() {
		return this.managedObjectId;
	}

	public void setManagedObjectId(Long managedObjectId) {
		this.managedObjectId = managedObjectId;
	}


	// The join column is updatable = false, so changing the owner through this setter after insert
	// is not written to the database.
	public Customer getCustomer() {
		return this.customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return this.version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<Os> getOss() {
		return this.oss;
	}

	public void setOss(List<Os> oss) {
		this.oss = oss;
	}

	public List<Customer> getAssignedCustomers() {
		return this.assignedCustomers;
	}

	public void setAssignedCustomers(List<Customer> assignedCustomers) {
		this.assignedCustomers = assignedCustomers;
	}

	// Returns the live mapped collection, not a copy. Entries added or removed here are cascaded
	// on save just like those made through setProperty.
	public Map<String, ManagedObjectProperty> getManagedObjectProperties() {
		return this.managedProperties;
	}

	public void setManagedObjectProperties(Map<String, ManagedObjectProperty> managedProperties) {
		this.managedProperties = managedProperties;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getRevision() {
		return this.revision;
	}

	public void setRevision(Long revision) {
		this.revision = revision;
	}

	public String getChecksum() {
		return this.checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public ManagedObjectType getManagedObjectType() {
		return this.managedObjectType;
	}

	public void setManagedObjectType(ManagedObjectType managedObjectType) {
		this.managedObjectType = managedObjectType;
	}

	public List<AssignedObject> getAssignedObjects() {
		return this.assignedObjects;
	}

	public void setAssignedObjects(List<AssignedObject> assignedObjects) {
		this.assignedObjects = assignedObjects;
	}

	public List<TaskBundle> getTaskBundles() {
		return taskBundles;
	}

	public void setTaskBundles(List<TaskBundle> taskBundles) {
		this.taskBundles = taskBundles;
	}

	// Prints only non-null scalar fields and leaves out every collection, so logging never touches
	// lazy relations. When checksum is null, a trailing separator remains. For example, with only
	// name "x" set, the output is "ManagedObject [name=x, ]".
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("ManagedObject [");
		if (this.managedObjectId != null) {
			builder.append("managedObjectId=");
			builder.append(this.managedObjectId);
			builder.append(", ");
		}
		if (this.customer != null) {
			builder.append("customer=");
			builder.append(this.customer);
			builder.append(", ");
		}
		if (this.name != null) {
			builder.append("name=");
			builder.append(this.name);
			builder.append(", ");
		}
		if (this.version != null) {
			builder.append("version=");
			builder.append(this.version);
			builder.append(", ");
		}
		if (this.managedObjectType != null) {
			builder.append("managedObjectType=");
			builder.append(this.managedObjectType);
			builder.append(", ");
		}
		if (this.revision != null) {
			builder.append("revision=");
			builder.append(this.revision);
			builder.append(", ");
		}

		if (this.checksum != null) {
			builder.append("checksum=");
			builder.append(this.checksum);
		}
		builder.append("]");
		return builder.toString();
	}

}
