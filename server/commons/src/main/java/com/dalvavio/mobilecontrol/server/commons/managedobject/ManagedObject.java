/*
 * JPA entity at the root of all managed objects, stored in the managedobject table with joined
 * inheritance, where subtypes are told apart by an integer discriminator column. Each object has
 * one owning customer, a set of customers it is assigned to through the managedobjectcustomerrel
 * table, and task bundles. It also has a keyed map of ManagedObjectProperty rows, which
 * setProperty, getPropertyValue and removeProperty manage. Before a save,
 * ChecksumCalculatorInterceptor compares a freshly computed checksum with the stored one and skips
 * the save if they match. Otherwise it records the modifier as insertedBy or updatedBy, depending
 * on whether managedObjectId is still null.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject;

import com.dalvavio.mobilecontrol.server.commons.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.HasOwner;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasName;
import com.dalvavio.mobilecontrol.server.commons.jpa.SmcName;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.tools.PropertyValidator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.hibernate.annotations.BatchSize;

@Entity
@Table(name = "managedobject")
@DiscriminatorColumn(name = "discriminator", discriminatorType = DiscriminatorType.INTEGER)
@Inheritance(strategy = InheritanceType.JOINED)
@NamedQueries({
        // The names-and-values query uses two independent EXISTS subqueries, so an object matches
        // only if it has both key/value pairs (param1/param2 and param3/param4), in either order,
        // and also has type param5 and owner param6. The assigned-customer query filters on the
        // joined customer id, so only objects whose assigned set contains param1 are returned.
        @NamedQuery(name = ManagedObject.NQ_GET_ENTITY_VERSION, query = "select this.tan from ManagedObject this where this.managedObjectId=:param1"),
        @NamedQuery(name = ManagedObject.NQ_LIST_OWNED, query = "select this from ManagedObject this where this.customer.customerId=:param1"),
        @NamedQuery(name = ManagedObject.NQ_LIST_BY_ASSIGNED_CUSTOMER, query = "select this from ManagedObject this left outer join this.assignedCustomers assignedCustomers where assignedCustomers.customerId=:param1"),
        @NamedQuery(name = ManagedObject.NQ_DELETE_BY_CUSTOMER_ID, query = "DELETE FROM ManagedObject mo WHERE mo.customer.customerId=:customerId"),
        @NamedQuery(name = ManagedObject.NQ_GET_MANAGED_OBJECT_BY_NAMES_AND_VALUES, query = "SELECT mo from ManagedObject mo WHERE EXISTS (SELECT p.id.managedObjectId FROM ManagedObjectProperty p WHERE p.id.managedObjectId = mo.managedObjectId AND p.id.propertyKey = :param1 AND p.value = :param2) AND EXISTS (SELECT p.id.managedObjectId FROM ManagedObjectProperty p WHERE p.id.managedObjectId = mo.managedObjectId AND p.id.propertyKey = :param3 AND p.value = :param4) AND mo.managedObjectType=:param5 AND mo.customer.customerId=:param6")
})
public class ManagedObject extends Base implements HasId, HasName, HasOwner, OsAdapter {

    /* named queries */
    public static final String NQ_GET_ENTITY_VERSION = "ManagedObject.getEntityVersion";
    public static final String NQ_LIST_OWNED = "ManagedObject.listOwned";
    public static final String NQ_LIST_BY_ASSIGNED_CUSTOMER = "ManagedObject.listByAssignedCustomer";
    public static final String NQ_DELETE_BY_CUSTOMER_ID = "ManagedObject.deleteByCustomerId";

    // This query is registered under a "ManagedObjectProperty." name, unlike the others, so
    // callers must use this constant rather than build the name from the class name.
    public static final String NQ_GET_MANAGED_OBJECT_BY_NAMES_AND_VALUES = "ManagedObjectProperty.GetManagedObjectByNamesAndValues";

    /* discriminator values */
    public static final String MANAGED_OBJECT_DISCRIMINATOR_VALUE_APP = "0";
    // Each code is written to the integer discriminator column and identifies one kind of managed
    // object, so a code must not be reused or changed once rows carry it.
    public static final String MANAGED_OBJECT_DISCRIMINATOR_VALUE_IOSPROFILE = "1";
    public static final String MANAGED_OBJECT_DISCRIMINATOR_VALUE_ANDROIDPROFILE = "2";
    public static final String MANAGED_OBJECT_DISCRIMINATOR_VALUE_WINPHONEPROFILE = "3";
    public static final String MANAGED_OBJECT_DISCRIMINATOR_VALUE_TASKBUNDLE = "4";
    public static final String MANAGED_OBJECT_DISCRIMINATOR_VALUE_MANAGED_DOCUMENT = "5";
    public static final String MANAGED_OBJECT_DISCRIMINATOR_VALUE_WINDESKTOPPROFILE = "6";
    public static final String MANAGED_OBJECT_DISCRIMINATOR_VALUE_AFWAPPROVEDAPP = "7";
    public static final String MANAGED_OBJECT_DISCRIMINATOR_VALUE_ANDROIDIOTPOLICY = "8";
    public static final String MANAGED_OBJECT_DISCRIMINATOR_VALUE_WINDOWSIOTPOLICY = "9";

    private static final long serialVersionUID = 1545239964892633193L;

    // The database generates this ID on insert, so it stays null until the object is first saved;
    // the checksum interceptor relies on that null to choose insertedBy over updatedBy.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "managedobjectid")
    protected Long managedObjectId;

    // The owner is loaded eagerly and is not updatable, so assigning a different customer to an
    // already stored object is not written to the database.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "customerid", nullable = false, insertable = true, updatable = false)
    protected Customer customer;

    @Column(name = "name", nullable = false)
    @SmcName
    @Size(max = 255)
    protected String name;

    // Description and version are @NotNull, so callers must set them, even to an empty string,
    // before validation passes.
    @Column(name = "description", nullable = false, length = 4000)
    @Size(max = 4000)
    @NotNull
    protected String description;

    @Column(name = "version")
    @NotNull
    @Size(max = 255)
    protected String version;

    @Basic
    @Column(name = "managedobjecttype")
    @Enumerated(EnumType.STRING)
    protected ManagedObjectType managedObjectType;

    @Column(name = "revision", nullable = false)
    protected Long revision;

    // The checksum holds the value from ManagedObjectUtils.calculateObjectChecksum; if it is
    // unchanged, the interceptor returns null instead of proceeding with the save.
    @Column(name = "checksum", nullable = false, length = 65)
    @NotNull
    @Size(max = 65)
    protected String checksum;

    // This uses the same join table that ManagedObjectCustomerRel maps as an entity. The batch
    // size lets the lazy sets of up to 20 loaded objects be fetched in one query.
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "managedobjectcustomerrel",
               joinColumns = @JoinColumn(name = "managedobjectid", referencedColumnName = "managedobjectid"),
               inverseJoinColumns = @JoinColumn(name = "customerid", referencedColumnName = "customerid"))
    @BatchSize(size = 20)
    protected Set<Customer> assignedCustomers;

    // The property side owns the relation through its managedObject field, so every entry must
    // point back to this object. Cascade ALL with orphan removal means that dropping an entry from
    // the map deletes its row on flush.
    @OneToMany(fetch = FetchType.LAZY, orphanRemoval = true, cascade = CascadeType.ALL, mappedBy = "managedObject")
    @MapKeyColumn(name = "propertykey")
    @BatchSize(size = 20)
    protected Map<String, ManagedObjectProperty> managedObjectProperties;

    // Without orphan removal, taking an AssignedObject out of this set does not delete it.
    @OneToMany(mappedBy = "assigned", fetch = FetchType.LAZY, orphanRemoval = false)
    protected Set<AssignedObject> assignedObjects;

    // This object's ID goes in managedobjectid and the bundle's ID in taskbundleid; both reference
    // managedobject rows, because task bundles are managed objects too.
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "taskbundletask",
               joinColumns = @JoinColumn(name = "managedobjectid", referencedColumnName = "managedobjectid"),
               inverseJoinColumns = @JoinColumn(name = "taskbundleid", referencedColumnName = "managedobjectid"))
    @BatchSize(size = 20)
    protected List<TaskBundle> taskBundles;

    // Every managed object answers false to this Base hook, and @Transient keeps the method out of
    // the mapping.
    @Override
    @Transient
    protected boolean isSetUpdateDateInPreUpdatePhase() {
        return false;
    }

    /**
     * Sets the value of the {@link ManagedObjectProperty} with the given key in {@link #managedObjectProperties},
     * creating and adding the property if it does not exist yet.
     *
     * @param propKey
     *         the key of the property
     * @param propValue
     *         the value of the property
     */
    @Transient
    public void setProperty(String propKey, String propValue) {

        // The key and value are checked against ManagedObjectPropertyKeys before the map is
        // touched.
        PropertyValidator.validate(ManagedObjectPropertyKeys.class, propKey, propValue);

        // The map is created on first use for objects built in memory; loaded entities already
        // have one from the persistence provider.
        if (managedObjectProperties == null) {
            managedObjectProperties = new HashMap<>();
        }

        ManagedObjectProperty prop = managedObjectProperties.get(propKey);

        // An existing entry is updated in place so its row is updated rather than replaced; for
        // example, setProperty("k","a") followed by setProperty("k","b") leaves one entry with
        // value "b".
        if (prop != null) {
            prop.setValue(propValue);
        } else {
            // A new property gets its back-reference, key and value set here, because the property
            // side owns the relation and a missing managedObject would leave the row unlinked.
            prop = new ManagedObjectProperty();
            prop.setManagedObject(this);
            prop.setValue(propValue);
            prop.setPropertyKey(propKey);
            managedObjectProperties.put(propKey, prop);
        }
    }

    /**
     * Returns the value of properties with the given propKey, or null if none exists.
     *
     * @param propKey
     *         the key of the property
     */
    @Transient
    public String getPropertyValue(String propKey) {

        // A missing map, a missing key and a stored null value all give null, so callers cannot
        // tell these cases apart.
        if (managedObjectProperties == null) {
            return null;
        }

        ManagedObjectProperty prop = managedObjectProperties.get(propKey);

        if (prop == null) {
            return null;
        }

        return prop.getValue();
    }

    /**
     * Removes a {@link ManagedObjectProperty} with the given key from the map of {@link #managedObjectProperties}.
     *
     * @param propKey
     *         the key of the property
     */
    @Transient
    public void removeProperty(String propKey) {
        // This does nothing when the map was never created; otherwise orphan removal deletes the
        // removed property's row at flush.
        if (managedObjectProperties != null) {
            managedObjectProperties.remove(propKey);
        }
    }

    public Long getManagedObjectId() {
        return this.managedObjectId;
    }

    public void setManagedObjectId(Long managedObjectId) {
        this.managedObjectId = managedObjectId;
    }

    @Override
    public Customer getCustomer() {
        return this.customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return this.version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Set<Customer> getAssignedCustomers() {
        return this.assignedCustomers;
    }

    public void setAssignedCustomers(Set<Customer> assignedCustomers) {
        this.assignedCustomers = assignedCustomers;
    }

    public Map<String, ManagedObjectProperty> getManagedObjectProperties() {
        return this.managedObjectProperties;
    }

    public void setManagedObjectProperties(Map<String, ManagedObjectProperty> managedProperties) {
        this.managedObjectProperties = managedProperties;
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
        return checksum;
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

    public Set<AssignedObject> getAssignedObjects() {
        return this.assignedObjects;
    }

    public void setAssignedObjects(Set<AssignedObject> assignedObjects) {
        this.assignedObjects = assignedObjects;
    }

    public List<TaskBundle> getTaskBundles() {
        return taskBundles;
    }

    public void setTaskBundles(List<TaskBundle> taskBundles) {
        this.taskBundles = taskBundles;
    }

    // Only non-null scalar fields are shown and no lazy collection is touched, so logging does not
    // load them. For example, ID 5 and name "x" give "ManagedObject [managedObjectId=5, name=x,
    // ]", keeping the trailing separator.
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ManagedObject [");
        if (managedObjectId != null) {
            builder.append("managedObjectId=");
            builder.append(managedObjectId);
            builder.append(", ");
        }
        if (customer != null) {
            builder.append("customer=");
            builder.append(customer);
            builder.append(", ");
        }
        if (name != null) {
            builder.append("name=");
            builder.append(name);
            builder.append(", ");
        }
        if (version != null) {
            builder.append("version=");
            builder.append(version);
            builder.append(", ");
        }
        if (managedObjectType != null) {
            builder.append("managedObjectType=");
            builder.append(managedObjectType);
            builder.append(", ");
        }
        if (revision != null) {
            builder.append("revision=");
            builder.append(revision);
            builder.append(", ");
        }
        if (checksum != null) {
            builder.append("checksum=");
            builder.append(checksum);
        }
        builder.append("]");
        return builder.toString();
    }

    // This exposes the generated ID through HasId, so it is null before the first insert.
    @Override
    @Transient
    public Object getId() {
        return getManagedObjectId();
    }

    // The base type reports no OS platform.
    @Override
    public OsPlatform getOsPlatform() {
        return null;
    }
}
