/*
 * Stores a point-in-time snapshot of a managed object: its name, description, version, owning
 * customer, revision number and checksum. It also keeps the object's type, assigned customers,
 * operating systems and key-value properties, plus the action that produced it. The copy
 * constructor pulls all of these from a live ManagedObject except the action. It rebuilds each
 * property through setProperty, so every entry points back to this revision. Subclass snapshots
 * add their own tables through joined inheritance and are told apart by the integer discriminator
 * column. The named queries look revisions up by object, customer or checksum, and find or
 * bulk-delete revisions whose object is gone.
 */
package com.dalvavio.mobilecontrol.server.managedobject.revision;

import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.jpa.Base;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectProperty;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;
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
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@Entity
@Table(name = "managedobjectrevision")
@DiscriminatorColumn(name = "discriminator", discriminatorType = DiscriminatorType.INTEGER)
@Inheritance(strategy = InheritanceType.JOINED)
@NamedQueries({

        // The checksum query needs all three values to match: param1 object id, param2 revision
        // number and param3 checksum. The same revision number with a different checksum therefore
        // yields no row.
        @NamedQuery(name = ManagedObjectRevision.GET_BY_MANAGED_OBJECT_ID_REVISION_CHECKSUM, query = "select this from ManagedObjectRevision this "
                + "where this.managedObjectId=:param1 and this.revision=:param2 and this.checksum=:param3"),
        @NamedQuery(name = ManagedObjectRevision.NQ_LIST_BY_ASSIGNED_CUSTOMER, query = "select this from ManagedObjectRevision this left outer join this.assignedCustomers assignedCustomers where assignedCustomers.customerId=:param1"),
        @NamedQuery(name = ManagedObjectRevision.NQ_LIST_BY_CUSTOMER, query = "select this from ManagedObjectRevision this where this.customer.customerId=:param1"),
        @NamedQuery(name = ManagedObjectRevision.NQ_LIST_BY_MANAGED_OBJECT_ID_ORDER_BY_REV_DESC, query = "select this from ManagedObjectRevision this where this.managedObjectId=:param1 order by this.revision desc"),
        @NamedQuery(name = ManagedObjectRevision.NQ_LIST_WITHOUT_MANAGED_OBJECT, query = "select this from ManagedObjectRevision this "
                + "where this.managedObjectId not in (Select mo.managedObjectId from ManagedObject mo)"),
        @NamedQuery(name = ManagedObjectRevision.NQ_DELTE_GIVEN_IDS, query = "DELETE FROM ManagedObjectRevision r where r.managedObjectRevisionId in :param1") })
public class ManagedObjectRevision extends Base {

    private static final long serialVersionUID = 8112280456675450323L;

    public static final String GET_BY_MANAGED_OBJECT_ID_REVISION_CHECKSUM = "ManagedObjectRevision.GET_BY_MANAGED_OBJECT_ID_REVISION_CHECKSUM";
    // Matches revisions whose assigned customers include the id in param1, unlike
    // NQ_LIST_BY_CUSTOMER, which matches only the owning customer.
    public static final String NQ_LIST_BY_ASSIGNED_CUSTOMER = "ManagedObjectRevision.NQ_LIST_BY_ASSIGNED_CUSTOMER";
    public static final String NQ_LIST_BY_CUSTOMER = "ManagedObjectRevision.NQ_LIST_BY_CUSTOMER";
    // Full history of one object in param1, with the highest revision number first.
    public static final String NQ_LIST_BY_MANAGED_OBJECT_ID_ORDER_BY_REV_DESC = "ManagedObjectRevision.NQ_LIST_BY_MANAGED_OBJECT_ID_ORDER_BY_REV_DESC";
    // Finds revisions whose managedObjectId is not found among existing managed objects; rows with
    // a null managedObjectId are not returned, since NOT IN evaluates to unknown for null.
    public static final String NQ_LIST_WITHOUT_MANAGED_OBJECT = "ManagedObjectRevision.NQ_LIST_WITHOUT_MANAGED_OBJECT";
    // Bulk delete by the collection of revision ids in param1. As a bulk JPQL statement it
    // bypasses the cascade and orphanRemoval on the property map. It also does not update revision
    // entities already loaded in the persistence context.
    public static final String NQ_DELTE_GIVEN_IDS = "ManagedObjectRevision.deleteGivenIds";

    // Assigned by the database on insert, so it is null on a new instance until the row has been
    // inserted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "managedobjectrevisionid")
    protected Long managedObjectRevisionId;

    @Column(name = "name", nullable = false)
    @Size(max = 255)
    @NotNull
    protected String name;

    @Column(name = "description", nullable = false, length = 4000)
    @Size(max = 4000)
    @NotNull
    protected String description;

    @Column(name = "version", nullable = false)
    @Size(max = 255)
    @NotNull
    protected String version;

    // Owning customer, loaded eagerly; with updatable=false, a later setCustomer is not written to
    // a row that already exists.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "customerid", nullable = false, insertable = true, updatable = false)
    protected Customer customer;

    @Column(name = "revision", nullable = false)
    protected Long revision;

    @Column(name = "checksum", nullable = false)
    @Size(max = 255)
    @NotNull
    protected String checksum;

    // A plain id column, not a JPA relation, so removing the managed object does not touch its
    // revisions, and NQ_LIST_WITHOUT_MANAGED_OBJECT can then find them.
    @Column(name = "managedobjectid")
    protected Long managedObjectId;

    // Stored by enum constant name, so renaming a ManagedObjectType constant leaves existing rows
    // unreadable.
    @Basic
    @Column(name = "managedobjecttype", nullable = false)
    @Enumerated(EnumType.STRING)
    protected ManagedObjectType managedObjectType;

    // Customers the object was shared with at snapshot time, kept in a separate join table from
    // the live object's assignment.
    @ManyToMany
    @JoinTable(name = "managedobjectrevisioncustomerrel", joinColumns = { @JoinColumn(name = "managedObjectRevisionId", referencedColumnName = "managedObjectRevisionId") }, inverseJoinColumns = { @JoinColumn(name = "customerid", referencedColumnName = "customerid") })
    protected List<Customer> assignedCustomers;

    // Operating systems of the snapshot, loaded only when first accessed.
    @ManyToMany(fetch = FetchType.LAZY, targetEntity = Os.class)
    @JoinTable(name = "managedobjectrevisionosrel", joinColumns = { @JoinColumn(name = "managedObjectRevisionId", referencedColumnName = "managedObjectRevisionId") }, inverseJoinColumns = { @JoinColumn(name = "osid", referencedColumnName = "osid") })
    protected List<Os> oss;

    // Also stored by name and declared non-null; the copy constructor does not set it, so callers
    // set it before the row is inserted.
    @Basic
    @Column(name = "revisionaction", nullable = false)
    @Enumerated(EnumType.STRING)
    protected RevisionAction revisionAction;

    // Inverse side: each ManagedObjectRevisionProperty holds the foreign key through its
    // managedObjectRevision field, and the map key is read from the propertykey column. With
    // cascade ALL and orphanRemoval, removing an entry from the map deletes its row.
    @OneToMany(fetch = FetchType.LAZY, orphanRemoval = true, cascade = CascadeType.ALL, mappedBy = "managedObjectRevision")
    @MapKeyColumn(name = "propertykey")
    protected Map<String, ManagedObjectRevisionProperty> managedRevisionProperties;

    // No-argument constructor needed by JPA; it leaves every field null, including the property
    // map.
    public ManagedObjectRevision() {

    }

    // Referenced entities such as Customer and Os are shared, but both lists are fresh ArrayList
    // copies, so later changes on the object's lists do not alter the snapshot.
    // getAssignedCustomers and getOss must not return null here, or the ArrayList copy constructor
    // throws NullPointerException.
    public ManagedObjectRevision(final ManagedObject object) {

        name = object.getName();
        description = object.getDescription();
        version = object.getVersion();
        customer = object.getCustomer();
        managedObjectId = object.getManagedObjectId();
        assignedCustomers = new ArrayList<>(object.getAssignedCustomers());
        oss = new ArrayList<>(object.getOss());
        revision = object.getRevision();
        checksum = object.getChecksum();
        managedObjectType = object.getManagedObjectType();
        // When the object has no property map, this map stays null and getPropertyValue returns
        // null for any key.
        if (object.getManagedObjectProperties() != null) {
            // Sized from the source map's count so the copy loop does not need to grow it.
            managedRevisionProperties = new HashMap<>(object.getManagedObjectProperties().size());

            // Keys come from each property's own getPropertyKey, not from the source map's keys;
            // if two properties carry the same key, the later one overwrites the value set by the
            // first.
            for (final ManagedObjectProperty prop : object.getManagedObjectProperties().values()) {
                setProperty(prop.getPropertyKey(), prop.getValue());
            }
        }
    }

    // Creates the map on first use, then updates an existing entry in place or adds a new one. For
    // example, setProperty("a","1") followed by setProperty("a","2") leaves one entry, with value
    // 2.
    @Transient
    public void setProperty(final String propKey, final String propValue) {

        if (managedRevisionProperties == null) {
            managedRevisionProperties = new HashMap<>();
        }

        ManagedObjectRevisionProperty prop = managedRevisionProperties.get(propKey);

        if (prop != null) {
            prop.setValue(propValue);
        } else {
            prop = new ManagedObjectRevisionProperty();
            // The back-reference is what sets the property's foreign key, since the map is mapped
            // by that field; without it the inserted property row would have no owning revision.
            prop.setManagedObjectRevision(this);
            prop.setValue(propValue);
            prop.setPropertyKey(propKey);
            managedRevisionProperties.put(propKey, prop);
        }
    }

    @Transient
    public String getPropertyValue(final String propKey) {

        if (managedRevisionProperties == null) {
            return null;
        }

        final ManagedObjectRevisionProperty prop = managedRevisionProperties.get(propKey);
        if (prop == null) {
            return null;
        }

        return prop.getValue();
    }

    public Long getManagedObjectRevisionId() {
        return managedObjectRevisionId;
    }

    public void setManagedObjectRevisionId(final Long managedObjectRevisionId) {
        this.managedObjectRevisionId = managedObjectRevisionId;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(final Customer customer) {
        this.customer = customer;
    }

    public Long getRevision() {
        return revision;
    }

    public void setRevision(final Long revision) {
        this.revision = revision;
    }

    public List<Customer> getAssignedCustomers() {
        return assignedCustomers;
    }

    public void setAssignedCustomers(final List<Customer> assignedCustomers) {
        this.assignedCustomers = assignedCustomers;
    }

    public List<Os> getOss() {
        return oss;
    }

    public void setOss(final List<Os> oss) {
        this.oss = oss;
    }

    public RevisionAction getRevisionAction() {
        return revisionAction;
    }

    public void setRevisionAction(final RevisionAction revisionAction) {
        this.revisionAction = revisionAction;
    }

    // Returns the map itself; changes to it on a managed entity reach the property rows through
    // the cascade.
    public Map<String, ManagedObjectRevisionProperty> getManagedRevisionProperties() {
        return this.managedRevisionProperties;
    }

    public void setManagedRevisionProperties(final Map<String, ManagedObjectRevisionProperty> managedRevisionProperties) {
        this.managedRevisionProperties = managedRevisionProperties;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(final String checksum) {
        this.checksum = checksum;
    }

    public Long getManagedObjectId() {
        return managedObjectId;
    }

    public void setManagedObjectId(final Long managedObjectId) {
        this.managedObjectId = managedObjectId;
    }

    public ManagedObjectType getManagedObjectType() {
        return managedObjectType;
    }

    public void setManagedObjectType(final ManagedObjectType managedObjectType) {
        this.managedObjectType = managedObjectType;
    }

    @Override
    public String toString() {
        // Appends only non-null fields. The customer is shown by its id, and description, the
        // lists and the properties are left out, so printing does not load lazy collections.
        final StringBuilder builder = new StringBuilder();
        builder.append("ManagedObjectRevision [");
        if (managedObjectRevisionId != null) {
            builder.append("managedObjectRevisionId=");
            builder.append(managedObjectRevisionId);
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
        if (customer != null) {
            builder.append("customerId=");
            builder.append(customer.getCustomerId());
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
            builder.append(", ");
        }
        if (managedObjectId != null) {
            builder.append("managedObjectId=");
            builder.append(managedObjectId);
            builder.append(", ");
        }
        if (managedObjectType != null) {
            builder.append("managedObjectType=");
            builder.append(managedObjectType);
            builder.append(", ");
        }
        if (revisionAction != null) {
            builder.append("revisionAction=");
            builder.append(revisionAction);
        }
        builder.append("]");
        return builder.toString();
    }
}
