/*
 * A JPA entity holding a snapshot of a managed object's name, description, version, owner,
 * revision, checksum, type, assigned customers, OS list and properties. The copying constructor
 * fills it from a live ManagedObject and rebuilds the properties as ManagedObjectRevisionProperty
 * children owned by this revision. The named queries look revisions up by object, revision and
 * checksum, list them by owner or assigned customer, and list all revisions of one object newest
 * first. Others find revisions whose object no longer exists and bulk-delete by id.
 * managedObjectId is a plain column rather than a relation, which is what lets the orphan queries
 * match revisions whose object is gone.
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
        // Binds param1 to the object id, param2 to the revision number and param3 to the checksum;
        // all three must match.
        @NamedQuery(name = ManagedObjectRevision.GET_BY_MANAGED_OBJECT_ID_REVISION_CHECKSUM, query = "select this " + "from ManagedObjectRevision this "
                + "where this.managedObjectId=:param1 " + "and this.revision=:param2 " + "and this.checksum=:param3"),
        @NamedQuery(name = ManagedObjectRevision.NQ_LIST_BY_ASSIGNED_CUSTOMER, query = "select this from ManagedObjectRevision this "
                + "left outer join this.assignedCustomers assignedCustomers " + "where assignedCustomers.customerId=:param1"),
        @NamedQuery(name = ManagedObjectRevision.NQ_LIST_BY_CUSTOMER, query = "select this " + "from ManagedObjectRevision this "
                + "where this.customer.customerId=:param1"),
        @NamedQuery(name = ManagedObjectRevision.NQ_LIST_BY_MANAGED_OBJECT_ID_ORDER_BY_REV_DESC, query = "select this from ManagedObjectRevision this "
                + "where this.managedObjectId=:param1 " + "order by this.revision desc"),
        @NamedQuery(name = ManagedObjectRevision.NQ_LIST_REVISION_IDS_BY_MANAGED_OBJECT_ID_ORDER_BY_REV_DESC, query = "select this.managedObjectRevisionId "
                + "from ManagedObjectRevision this " + "where this.managedObjectId=:param1 " + "order by this.revision desc"),

        // Unused revisions (=revisions without a managed object)
        @NamedQuery(name = ManagedObjectRevision.NQ_LIST_WITHOUT_MANAGED_OBJECT, query = "select this from ManagedObjectRevision this "
                + "where this.managedObjectId not in (Select mo.managedObjectId from ManagedObject mo)"),
        @NamedQuery(name = ManagedObjectRevision.NQ_LIST_REVISION_IDS_WITHOUT_MANAGED_OBJECT, query = "select this.managedObjectRevisionId "
                + "from ManagedObjectRevision this "
                + "where this.managedObjectId IS NULL OR this.managedObjectId not in (Select mo.managedObjectId from ManagedObject mo)"),
        @NamedQuery(name = ManagedObjectRevision.NQ_DELTE_GIVEN_IDS, query = "DELETE FROM ManagedObjectRevision r "
                + "where r.managedObjectRevisionId in :param1")
})
public class ManagedObjectRevision extends Base {

    private static final long serialVersionUID = 8112280456675450323L;

    // Callers pass these constants to createNamedQuery so the names match the ones the annotations
    // above register.
    public static final String GET_BY_MANAGED_OBJECT_ID_REVISION_CHECKSUM = "ManagedObjectRevision.GET_BY_MANAGED_OBJECT_ID_REVISION_CHECKSUM";
    public static final String NQ_LIST_BY_ASSIGNED_CUSTOMER = "ManagedObjectRevision.NQ_LIST_BY_ASSIGNED_CUSTOMER";
    public static final String NQ_LIST_BY_CUSTOMER = "ManagedObjectRevision.NQ_LIST_BY_CUSTOMER";
    public static final String NQ_LIST_BY_MANAGED_OBJECT_ID_ORDER_BY_REV_DESC = "ManagedObjectRevision.NQ_LIST_BY_MANAGED_OBJECT_ID_ORDER_BY_REV_DESC";
    public static final String NQ_LIST_REVISION_IDS_BY_MANAGED_OBJECT_ID_ORDER_BY_REV_DESC = "ManagedObjectRevision.NQ_LIST_REVISION_IDS_BY_MANAGED_OBJECT_ID_ORDER_BY_REV_DESC";

    public static final String NQ_LIST_WITHOUT_MANAGED_OBJECT = "ManagedObjectRevision.NQ_LIST_WITHOUT_MANAGED_OBJECT";
    public static final String NQ_LIST_REVISION_IDS_WITHOUT_MANAGED_OBJECT = "ManagedObjectRevision.NQ_LIST_REVISION_IDS_WITHOUT_MANAGED_OBJECT";
    public static final String NQ_DELTE_GIVEN_IDS = "ManagedObjectRevision.deleteGivenIds";

    // The database assigns the id on insert, so it stays null until the entity is persisted and
    // flushed; toString skips it while null.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "managedobjectrevisionid")
    protected Long managedObjectRevisionId;

    // Bean Validation rejects a null or longer-than-255 name at persist, so the source object must
    // carry a name when it is copied.
    @Column(name = "name", nullable = false)
    @Size(max = 255)
    @NotNull
    protected String name;

    // Description allows up to 4000 characters and, like name, must not be null when the revision
    // is written.
    @Column(name = "description", nullable = false, length = 4000)
    @Size(max = 4000)
    @NotNull
    protected String description;

    @Column(name = "version", nullable = false)
    @Size(max = 255)
    @NotNull
    protected String version;

    // Loaded eagerly and marked not updatable, so the owning customer is fixed once the row is
    // inserted.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "customerid", nullable = false, insertable = true, updatable = false)
    protected Customer customer;

    // Copied from the object; the document gateway sets 0 on insert and adds 1 on each update
    // before the snapshot is taken.
    @Column(name = "revision", nullable = false)
    protected Long revision;

    @Column(name = "checksum", nullable = false)
    @Size(max = 255)
    @NotNull
    protected String checksum;

    // A plain nullable column with no foreign-key mapping, so a revision row can outlive its
    // managed object.
    @Column(name = "managedobjectid")
    protected Long managedObjectId;

    // Stored by enum constant name, so renaming a ManagedObjectType constant would stop existing
    // rows from mapping.
    @Basic
    @Column(name = "managedobjecttype", nullable = false)
    @Enumerated(EnumType.STRING)
    protected ManagedObjectType managedObjectType;

    // Join table managedobjectrevisioncustomerrel links revisions to the customers they are
    // assigned to.
    @ManyToMany
    @JoinTable(name = "managedobjectrevisioncustomerrel", joinColumns = { @JoinColumn(name = "managedObjectRevisionId", referencedColumnName = "managedObjectRevisionId") }, inverseJoinColumns = { @JoinColumn(name = "customerid", referencedColumnName = "customerid") })
    protected List<Customer> assignedCustomers;

    @ManyToMany(fetch = FetchType.LAZY, targetEntity = Os.class)
    @JoinTable(name = "managedobjectrevisionosrel", joinColumns = { @JoinColumn(name = "managedObjectRevisionId", referencedColumnName = "managedObjectRevisionId") }, inverseJoinColumns = { @JoinColumn(name = "osid", referencedColumnName = "osid") })
    protected List<Os> oss;

    // The constructor never sets this non-null column, so whoever creates the revision must set
    // the action before it is persisted.
    @Basic
    @Column(name = "revisionaction", nullable = false)
    @Enumerated(EnumType.STRING)
    protected RevisionAction revisionAction;

    // Properties are child rows keyed by their propertykey column. Cascade ALL saves them with the
    // revision, and orphan removal deletes a row whose entry leaves the map.
    @OneToMany(fetch = FetchType.LAZY, orphanRemoval = true, cascade = CascadeType.ALL, mappedBy = "managedObjectRevision")
    @MapKeyColumn(name = "propertykey")
    protected Map<String, ManagedObjectRevisionProperty> managedRevisionProperties;

    /**
     * <p>Constructor for ManagedObjectRevision.</p>
     */
    public ManagedObjectRevision() {

    }

    /**
     * <p>Constructor for ManagedObjectRevision.</p>
     *
     * @param object a {@link com.dalvavio.mobilecontrol.server.managedobject.ManagedObject} object.
     */
    public ManagedObjectRevision(final ManagedObject object) {
        this.name = object.getName();
        this.description = object.getDescription();
        this.version = object.getVersion();
        this.customer = object.getCustomer();
        this.managedObjectId = object.getManagedObjectId();
        // Both lists are copied into new ArrayLists, so later changes to the object's lists do not
        // alter the snapshot. The copy throws NullPointerException if either source list is null.
        this.assignedCustomers = new ArrayList<Customer>(object.getAssignedCustomers());
        this.oss = new ArrayList<Os>(object.getOss());
        this.revision = object.getRevision();
        this.checksum = object.getChecksum();
        this.managedObjectType = object.getManagedObjectType();

        // With no source properties the map stays null; setProperty and getPropertyValue both
        // handle a null map.
        if (object.getManagedObjectProperties() != null) {
            this.managedRevisionProperties = new HashMap<String, ManagedObjectRevisionProperty>(object.getManagedObjectProperties().size());
            for (ManagedObjectProperty prop : object.getManagedObjectProperties().values()) {
                // Entries are keyed by each property's own key, not by the source map's key; if
                // two properties share a key, the later one overwrites the earlier value through
                // setProperty.
                this.setProperty(prop.getPropertyKey(), prop.getValue());
            }
        }
    }

    /**
     * <p>setProperty.</p>
     *
     * @param propKey a {@link java.lang.String} object.
     * @param propValue a {@link java.lang.String} object.
     */
    @Transient
    public void setProperty(final String propKey, final String propValue) {
        // Created on first use, for revisions built without properties or loaded with none.
        if (this.managedRevisionProperties == null) {
            this.managedRevisionProperties = new HashMap<String, ManagedObjectRevisionProperty>();
        }
        ManagedObjectRevisionProperty prop = this.managedRevisionProperties.get(propKey);
        // An existing key is updated in place, keeping the same child entity; replacing it would,
        // through orphan removal, delete the old row and insert a new one.
        if (prop != null) {
            prop.setValue(propValue);
        } else {
            prop = new ManagedObjectRevisionProperty();
            // The back reference sets the owning side of the mappedBy relation; without it the
            // child row would not be linked to this revision.
            prop.setManagedObjectRevision(this);
            prop.setValue(propValue);
            prop.setPropertyKey(propKey);
            this.managedRevisionProperties.put(propKey, prop);
        }
    }

    /**
     * <p>getPropertyValue.</p>
     *
     * @param propKey a {@link java.lang.String} object.
     * @return a {@link java.lang.String} object.
     */
    @Transient
    public String getPropertyValue(final String propKey) {
        // Returns null when there is no map, when the key is absent, or when the stored value is
        // itself null, so callers cannot tell these cases apart.
        if (this.managedRevisionProperties == null) {
            return null;
        }
        final ManagedObjectRevisionProperty prop = this.managedRevisionProperties.get(propKey);
        if (prop == null) {
            return null;
        }
        return prop.getValue();
    }

    /**
     * <p>Getter for the field <code>managedObjectRevisionId</code>.</p>
     *
     * @return a {@link java.lang.Long} object.
     */
    public Long getManagedObjectRevisionId() {
        return managedObjectRevisionId;
    }

    /**
     * <p>Setter for the field <code>managedObjectRevisionId</code>.</p>
     *
     * @param managedObjectRevisionId a {@link java.lang.Long} object.
     */
    public void setManagedObjectRevisionId(final Long managedObjectRevisionId) {
        this.managedObjectRevisionId = managedObjectRevisionId;
    }

    /**
     * <p>Getter for the field <code>name</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getName() {
        return name;
    }

    /**
     * <p>Setter for the field <code>name</code>.</p>
     *
     * @param name a {@link java.lang.String} object.
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * <p>Getter for the field <code>description</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getDescription() {
        return description;
    }

    /**
     * <p>Setter for the field <code>description</code>.</p>
     *
     * @param description a {@link java.lang.String} object.
     */
    public void setDescription(final String description) {
        this.description = description;
    }

    /**
     * <p>Getter for the field <code>version</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getVersion() {
        return version;
    }

    /**
     * <p>Setter for the field <code>version</code>.</p>
     *
     * @param version a {@link java.lang.String} object.
     */
    public void setVersion(final String version) {
        this.version = version;
    }

    /**
     * <p>Getter for the field <code>customer</code>.</p>
     *
     * @return a {@link com.dalvavio.mobilecontrol.server.customer.Customer} object.
     */
    public Customer getCustomer() {
        return customer;
    }

    /**
     * <p>Setter for the field <code>customer</code>.</p>
     *
     * @param customer a {@link com.dalvavio.mobilecontrol.server.customer.Customer} object.
     */
    public void setCustomer(final Customer customer) {
        this.customer = customer;
    }

    /**
     * <p>Getter for the field <code>revision</code>.</p>
     *
     * @return a {@link java.lang.Long} object.
     */
    public Long getRevision() {
        return revision;
    }

    /**
     * <p>Setter for the field <code>revision</code>.</p>
     *
     * @param revision a {@link java.lang.Long} object.
     */
    public void setRevision(final Long revision) {
        this.revision = revision;
    }

    /**
     * <p>Getter for the field <code>assignedCustomers</code>.</p>
     *
     * @return a {@link java.util.List} object.
     */
    public List<Customer> getAssignedCustomers() {
        return assignedCustomers;
    }

    /**
     * <p>Setter for the field <code>assignedCustomers</code>.</p>
     *
     * @param assignedCustomers a {@link java.util.List} object.
     */
    public void setAssignedCustomers(final List<Customer> assignedCustomers) {
        this.assignedCustomers = assignedCustomers;
    }

    /**
     * <p>Getter for the field <code>oss</code>.</p>
     *
     * @return a {@link java.util.List} object.
     */
    public List<Os> getOss() {
        return oss;
    }

    /**
     * <p>Setter for the field <code>oss</code>.</p>
     *
     * @param oss a {@link java.util.List} object.
     */
    public void setOss(final List<Os> oss) {
        this.oss = oss;
    }

    /**
     * <p>Getter for the field <code>revisionAction</code>.</p>
     *
     * @return a {@link com.dalvavio.mobilecontrol.server.managedobject.revision.RevisionAction} object.
     */
    public RevisionAction getRevisionAction() {
        return revisionAction;
    }

    /**
     * <p>Setter for the field <code>revisionAction</code>.</p>
     *
     * @param revisionAction a {@link com.dalvavio.mobilecontrol.server.managedobject.revision.RevisionAction} object.
     */
    public void setRevisionAction(final RevisionAction revisionAction) {
        this.revisionAction = revisionAction;
    }

    /**
     * <p>Getter for the field <code>managedRevisionProperties</code>.</p>
     *
     * @return a {@link java.util.Map} object.
     */
    public Map<String, ManagedObjectRevisionProperty> getManagedRevisionProperties() {
        // Returns the live map, so changes through it take effect on the entity, including orphan
        // removal of dropped entries.
        return managedRevisionProperties;
    }

    /**
     * <p>Setter for the field <code>managedRevisionProperties</code>.</p>
     *
     * @param managedRevisionProperties a {@link java.util.Map} object.
     */
    public void setManagedRevisionProperties(final Map<String, ManagedObjectRevisionProperty> managedRevisionProperties) {
        this.managedRevisionProperties = managedRevisionProperties;
    }

    /**
     * <p>Getter for the field <code>checksum</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getChecksum() {
        return checksum;
    }

    /**
     * <p>Setter for the field <code>checksum</code>.</p>
     *
     * @param checksum a {@link java.lang.String} object.
     */
    public void setChecksum(final String checksum) {
        this.checksum = checksum;
    }

    /**
     * <p>Getter for the field <code>managedObjectId</code>.</p>
     *
     * @return a {@link java.lang.Long} object.
     */
    public Long getManagedObjectId() {
        return managedObjectId;
    }

    /**
     * <p>Setter for the field <code>managedObjectId</code>.</p>
     *
     * @param managedObjectId a {@link java.lang.Long} object.
     */
    public void setManagedObjectId(final Long managedObjectId) {
        this.managedObjectId = managedObjectId;
    }

    /**
     * <p>Getter for the field <code>managedObjectType</code>.</p>
     *
     * @return a {@link com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType} object.
     */
    public ManagedObjectType getManagedObjectType() {
        return managedObjectType;
    }

    /**
     * <p>Setter for the field <code>managedObjectType</code>.</p>
     *
     * @param managedObjectType a {@link com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType} object.
     */
    public void setManagedObjectType(final ManagedObjectType managedObjectType) {
        this.managedObjectType = managedObjectType;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Only non-null scalar fields are appended; the owner is shown by its id alone, and the
        // collection relations are never read, so this method does not load the lazy lists.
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
        if (description != null) {
            builder.append("description=");
            builder.append(description);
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
        // Only the last field has no trailing separator. Example: with only id 5 and name "A" set,
        // the result is "ManagedObjectRevision [managedObjectRevisionId=5, name=A, ]".
        if (revisionAction != null) {
            builder.append("revisionAction=");
            builder.append(revisionAction);
        }
        builder.append("]");
        return builder.toString();
    }

}
