/*
 * Persists one snapshot of a managed object: its name, description, version, customer, revision
 * number, checksum and key/value properties, copied from a live ManagedObject by the copying
 * constructor. Properties sit in a map of ManagedObjectRevisionProperty entities keyed by property
 * key. setProperty creates or updates an entry and links it back to this revision, and the cascade
 * mapping stores and removes the entries together with the revision. The named queries find
 * revisions by object id, revision number and checksum, or by customer or by object. Others purge
 * revisions that are not the newest for their object and are not referenced by a Transition or an
 * ActiveAssignedObject.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.revision;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectProperty;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.OsAdapter;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.tools.PropertyValidator;

import java.util.HashMap;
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
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * JOINED inheritance keeps the shared columns in managedobjectrevision and each subtype's extra
 * columns in its own table keyed by the same id; the integer discriminator column records the
 * concrete type of each row.
 */
@Entity
@Table(name = "managedobjectrevision")
@DiscriminatorColumn(name = "discriminator", discriminatorType = DiscriminatorType.INTEGER)
@Inheritance(strategy = InheritanceType.JOINED)
@NamedQueries({
   // Parameters are named param1, param2 and param3, except in the customer delete, which binds
   // customerId. Here all three values together pick one revision, for example object 7, revision
   // 3 and the checksum stored for it.
   @NamedQuery(name = ManagedObjectRevision.GET_BY_MANAGED_OBJECT_ID_REVISION_CHECKSUM, query = "select this from ManagedObjectRevision this where this.managedObjectId=:param1 and this.revision=:param2 and this.checksum=:param3"),
   @NamedQuery(name = ManagedObjectRevision.NQ_LIST_BY_CUSTOMER, query = "select this from ManagedObjectRevision this where this.customer.customerId=:param1"),
   @NamedQuery(name = ManagedObjectRevision.NQ_LIST_BY_MANAGED_OBJECT_ID_ORDER_BY_REV_DESC, query = "select this from ManagedObjectRevision this where this.managedObjectId=:param1 order by this.revision desc"),
   @NamedQuery(name = ManagedObjectRevision.NQ_LIST_WITHOUT_MANAGED_OBJECT, query = "select this from ManagedObjectRevision this where this.managedObjectId not in (Select mo.managedObjectId from ManagedObject mo)"),
   @NamedQuery(name = ManagedObjectRevision.NQ_DELTE_GIVEN_IDS, query = "DELETE FROM ManagedObjectRevision r where r.managedObjectRevisionId in :param1"),
   @NamedQuery(name = ManagedObjectRevision.NQ_DELTE_BY_CUSTOMER_ID, query = "DELETE FROM ManagedObjectRevision mor WHERE mor.customer.customerId=:customerId"),
   @NamedQuery(name = ManagedObjectRevision.NQ_LIST_UNUSED_REVISION_IDS, query = "SELECT revToDelete.managedObjectRevisionId FROM ManagedObjectRevision revToDelete WHERE revToDelete.revision <> (SELECT MAX(revMax.revision) FROM ManagedObjectRevision revMax WHERE revMax.managedObjectId=revToDelete.managedObjectId) AND NOT EXISTS (SELECT t.managedObjectRevision.managedObjectRevisionId FROM Transition t WHERE revToDelete.managedObjectRevisionId=t.managedObjectRevision.managedObjectRevisionId) AND NOT EXISTS (SELECT aao.active.managedObjectRevisionId FROM ActiveAssignedObject aao WHERE revToDelete.managedObjectRevisionId=aao.active.managedObjectRevisionId) AND revToDelete.managedObjectId IN (SELECT mo.managedObjectId FROM ManagedObject mo) OR NOT EXISTS (SELECT t.managedObjectRevision.managedObjectRevisionId FROM Transition t WHERE revToDelete.managedObjectRevisionId=t.managedObjectRevision.managedObjectRevisionId) AND NOT EXISTS (SELECT aao.active.managedObjectRevisionId FROM ActiveAssignedObject aao WHERE revToDelete.managedObjectRevisionId=aao.active.managedObjectRevisionId) AND (revToDelete.managedObjectId NOT IN (SELECT mo.managedObjectId FROM ManagedObject mo)    OR revToDelete.managedObjectId IS NULL)"),
   @NamedQuery(name = ManagedObjectRevision.NQ_DELETE_UNUSED_REVISIONS, query = "DELETE FROM ManagedObjectRevision revToDelete WHERE revToDelete.revision <> (SELECT MAX(revMax.revision) FROM ManagedObjectRevision revMax WHERE revMax.managedObjectId=revToDelete.managedObjectId) AND NOT EXISTS (SELECT t.managedObjectRevision.managedObjectRevisionId FROM Transition t WHERE revToDelete.managedObjectRevisionId=t.managedObjectRevision.managedObjectRevisionId) AND NOT EXISTS (SELECT aao.active.managedObjectRevisionId FROM ActiveAssignedObject aao WHERE revToDelete.managedObjectRevisionId=aao.active.managedObjectRevisionId) AND revToDelete.managedObjectId IN (SELECT mo.managedObjectId FROM ManagedObject mo) OR NOT EXISTS (SELECT t.managedObjectRevision.managedObjectRevisionId FROM Transition t WHERE revToDelete.managedObjectRevisionId=t.managedObjectRevision.managedObjectRevisionId) AND NOT EXISTS (SELECT aao.active.managedObjectRevisionId FROM ActiveAssignedObject aao WHERE revToDelete.managedObjectRevisionId=aao.active.managedObjectRevisionId) AND (revToDelete.managedObjectId NOT IN (SELECT mo.managedObjectId FROM ManagedObject mo)    OR revToDelete.managedObjectId IS NULL)")
})
// The revision's customer and OS join tables, which this persistence unit does not map: the revision cleaner clears them first
@NamedNativeQueries({
   // Both bind a collection of revision ids to param1.
   @NamedNativeQuery(name = ManagedObjectRevision.NQ_DELETE_CUSTOMERREL_BY_REVISIONIDS, query = "DELETE FROM managedobjectrevisioncustomerrel WHERE managedobjectrevisionid IN (:param1)"),
   @NamedNativeQuery(name = ManagedObjectRevision.NQ_DELETE_OSREL_BY_REVISIONIDS, query = "DELETE FROM managedobjectrevisionosrel WHERE managedobjectrevisionid IN (:param1)")
})
public class ManagedObjectRevision extends Base implements OsAdapter {
   private static final long serialVersionUID = 8112280456675450323L;

   // Each constant must equal the name in the matching annotation above, because callers pass the
   // constant to createNamedQuery.
   public static final String GET_BY_MANAGED_OBJECT_ID_REVISION_CHECKSUM = "ManagedObjectRevision.GET_BY_MANAGED_OBJECT_ID_REVISION_CHECKSUM";
   public static final String NQ_LIST_BY_CUSTOMER = "ManagedObjectRevision.NQ_LIST_BY_CUSTOMER";
   public static final String NQ_LIST_BY_MANAGED_OBJECT_ID_ORDER_BY_REV_DESC = "ManagedObjectRevision.NQ_LIST_BY_MANAGED_OBJECT_ID_ORDER_BY_REV_DESC";
   // Rows whose managedObjectId is null are not returned, because null NOT IN (...) is unknown in
   // SQL rather than true.
   public static final String NQ_LIST_WITHOUT_MANAGED_OBJECT = "ManagedObjectRevision.NQ_LIST_WITHOUT_MANAGED_OBJECT";

   // Bulk JPQL deletes bypass the cascade and orphanRemoval mapping of managedRevisionProperties,
   // so property rows need their own delete. That delete runs first, because the property queries
   // find their rows through these revisions.
   public static final String NQ_DELTE_GIVEN_IDS = "ManagedObjectRevision.deleteGivenIds";
   public static final String NQ_DELTE_BY_CUSTOMER_ID = "ManagedObjectRevision.deleteByCustomerId";

   // JPQL binds AND before OR, so a row is deleted when it matches either of two branches. The
   // first branch is a row that is not its object's highest revision, has no Transition and no
   // ActiveAssignedObject referencing it, and whose object still exists. The second branch is an
   // unreferenced row whose object is gone or whose managedObjectId is null. Example: object 7
   // with revisions 1, 2 and 3 loses 1 and 2 if they are unreferenced and keeps 3; once object 7
   // is deleted, 3 goes as well. A null managedObjectId makes the MAX comparison unknown, so only
   // the second branch can match such rows.
   public static final String NQ_DELETE_UNUSED_REVISIONS = "ManagedObjectRevision.delete_unused_revisions"; // purge
   /** The ids of the revisions that NQ_DELETE_UNUSED_REVISIONS deletes. */
   public static final String NQ_LIST_UNUSED_REVISION_IDS = "ManagedObjectRevision.list_unused_revision_ids";
   public static final String NQ_DELETE_CUSTOMERREL_BY_REVISIONIDS = "ManagedObjectRevision.delete_customerrel_by_revisionids";
   public static final String NQ_DELETE_OSREL_BY_REVISIONIDS = "ManagedObjectRevision.delete_osrel_by_revisionids";

   // Assigned by the database on insert, so it is null on a new instance until the row is written.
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

   // Fetched with the revision and written on insert only (updatable = false), so changing the
   // customer of a stored revision does not change the database.
   @ManyToOne(fetch = FetchType.EAGER)
   @JoinColumn(name = "customerid", nullable = false, insertable = true, updatable = false)
   protected Customer customer;

   // Copied from ManagedObject.getRevision(); the purge queries keep the highest value for each
   // managedObjectId.
   @Column(name = "revision", nullable = false)
   protected Long revision;

   @Column(name = "checksum", nullable = false)
   @Size(max = 255)
   @NotNull
   protected String checksum;

   // A plain id rather than a relation, so a revision row outlives the deletion of its
   // ManagedObject; the column may also be null, and the purge queries handle both cases.
   @Column(name = "managedobjectid")
   protected Long managedObjectId;

   // Stored as the enum constant's name.
   @Basic
   @Column(name = "managedobjecttype", nullable = false)
   @Enumerated(EnumType.STRING)
   protected ManagedObjectType managedObjectType;

   // This field has no @Enumerated; the autoApply RevisionActionConverter maps it to its String
   // column. The copying constructor leaves it null, but the column is non-null, so it must be
   // assigned before persisting.
   @Basic
   @Column(name = "revisionaction", nullable = false)
   protected RevisionAction revisionAction;

   // The property side owns the link (mappedBy), and entries are keyed by the propertykey column.
   // Cascade ALL stores and deletes entries with the revision, and removing an entry from the map
   // deletes its row at flush.
   @OneToMany(fetch = FetchType.LAZY, orphanRemoval = true, cascade = CascadeType.ALL, mappedBy = "managedObjectRevision")
   @MapKeyColumn(name = "propertykey")
   protected Map<String, ManagedObjectRevisionProperty> managedRevisionProperties;

   // No-argument constructor that JPA needs; every field, including the property map, starts null.
   public ManagedObjectRevision() {

   }

   // The object must not be null; managedObjectRevisionId and revisionAction are not copied and
   // stay null.
   public ManagedObjectRevision(final ManagedObject object) {

      name = object.getName();
      description = object.getDescription();
      version = object.getVersion();
      customer = object.getCustomer();
      managedObjectId = object.getManagedObjectId();
      revision = object.getRevision();
      checksum = object.getChecksum();

      managedObjectType = object.getManagedObjectType();

      // create the revision properties according to the properties of the current object
      if (object.getManagedObjectProperties() != null) {
         // Sized to the source map, and each entry goes through setProperty so that it is
         // validated and linked back to this revision. If the source has no property map, this map
         // stays null until the first setProperty.
         this.managedRevisionProperties = new HashMap<>(object.getManagedObjectProperties().size());

         for (final ManagedObjectProperty prop : object.getManagedObjectProperties().values()) {
            setProperty(prop.getPropertyKey(), prop.getValue());
         }
      }

   }

   /**
    * Set the property value. Creates a revision property for the key if none exists yet.
    *
    * @param propKey
    * @param propValue
    */
   @Transient
   public void setProperty(final String propKey, final String propValue) {

      // Runs before any change to the map.
      PropertyValidator.validate(null, propKey, propValue);

      if (managedRevisionProperties == null) {
         managedRevisionProperties = new HashMap<>();
      }

      // get the revison property if existing
      ManagedObjectRevisionProperty prop = managedRevisionProperties.get(propKey);
      
      // A repeated key overwrites the existing entry's value, so there is one property per key;
      // setProperty(k, a) followed by setProperty(k, b) leaves a single entry with value b.
      if (prop != null) {
         // we have already such a property -> set the value.
         prop.setValue(propValue);
      } else {
         // add a new revision property for this key
         prop = new ManagedObjectRevisionProperty();
         // The back-reference is the owning side of the mapping, and @MapsId reads it on persist
         // to fill the revision-id half of the property's key.
         prop.setManagedObjectRevision(this);

         prop.setValue(propValue);
         // Fills the key half of the embedded id, so the map key and the property's key stay
         // equal.
         prop.setPropertyKey(propKey);

         managedRevisionProperties.put(propKey, prop);
      }

   }

   // Returns null when there is no map, when the key is absent, or when the stored value is null;
   // callers cannot tell these cases apart.
   @Transient
   public String getPropertyValue(final String propKey) {

      String result = null;

      if (managedRevisionProperties == null) {
         return result;
      }

      final ManagedObjectRevisionProperty prop = managedRevisionProperties.get(propKey);

      if (prop == null) {
         return result;
      }
      result = prop.getValue();

      return result;
   }

   /**
    * @return the managedObjectRevisionId
    */
   public Long getManagedObjectRevisionId() {
      return managedObjectRevisionId;
   }

   /**
    * @param managedObjectRevisionId
    *           the managedObjectRevisionId to set
    */
   public void setManagedObjectRevisionId(final Long managedObjectRevisionId) {
      this.managedObjectRevisionId = managedObjectRevisionId;
   }

   /**
    * @return the name
    */
   public String getName() {
      return name;
   }

   /**
    * @param name
    *           the name to set
    */
   public void setName(final String name) {
      this.name = name;
   }

   /**
    * @return the description
    */
   public String getDescription() {
      return description;
   }

   /**
    * @param description
    *           the description to set
    */
   public void setDescription(final String description) {
      this.description = description;
   }

   /**
    * @return the version
    */
   public String getVersion() {
      return version;
   }

   /**
    * @param version
    *           the version to set
    */
   public void setVersion(final String version) {
      this.version = version;
   }

   /**
    * @return the customer
    */
   public Customer getCustomer() {
      return customer;
   }

   /**
    * @param customer
    *           the customer to set
    */
   public void setCustomer(final Customer customer) {
      this.customer = customer;
   }

   /**
    * @return the revision
    */
   public Long getRevision() {
      return revision;
   }

   /**
    * @param revision
    *           the revision to set
    */
   public void setRevision(final Long revision) {
      this.revision = revision;
   }

   /**
    * @return the revisionAction
    */
   public RevisionAction getRevisionAction() {
      return revisionAction;
   }

   /**
    * @param revisionAction
    *           the revisionAction to set
    */
   public void setRevisionAction(final RevisionAction revisionAction) {
      this.revisionAction = revisionAction;
   }

   /**
    * @return the managedRevisionProperties
    */
   public Map<String, ManagedObjectRevisionProperty> getManagedRevisionProperties() {
      // Returns the field itself, so changes to the map are flushed like any other change to the
      // entity.
      return managedRevisionProperties;
   }

   /**
    * @param managedRevisionProperties
    *           the managedRevisionProperties to set
    */
   public void setManagedRevisionProperties(final Map<String, ManagedObjectRevisionProperty> managedRevisionProperties) {
      // Entries in the new map need managedObjectRevision set to this revision, as setProperty
      // does, because the property side owns the link.
      this.managedRevisionProperties = managedRevisionProperties;
   }

   /**
    * @return the checksum
    */
   public String getChecksum() {
      return checksum;
   }

   /**
    * @param checksum
    *           the checksum to set
    */
   public void setChecksum(final String checksum) {
      this.checksum = checksum;
   }

   /**
    * @return the managedObjectId
    */
   public Long getManagedObjectId() {
      return managedObjectId;
   }

   /**
    * @param managedObjectId
    *           the managedObjectId to set
    */
   public void setManagedObjectId(final Long managedObjectId) {
      this.managedObjectId = managedObjectId;
   }

   /**
    * @return the managedObjectType
    */
   public ManagedObjectType getManagedObjectType() {
      return managedObjectType;
   }

   /**
    * @param managedObjectType
    *           the managedObjectType to set
    */
   public void setManagedObjectType(final ManagedObjectType managedObjectType) {
      this.managedObjectType = managedObjectType;
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      // Null fields are skipped and the property map is never read. Each printed field except
      // revisionAction is followed by ", ", so a revision with only name set prints
      // "ManagedObjectRevision [name=x, ]".
      final StringBuilder builder = new StringBuilder();
      builder.append("ManagedObjectRevision [");
      if (this.managedObjectRevisionId != null) {
         builder.append("managedObjectRevisionId=");
         builder.append(this.managedObjectRevisionId);
         builder.append(", ");
      }
      if (this.name != null) {
         builder.append("name=");
         builder.append(this.name);
         builder.append(", ");
      }
      if (this.description != null) {
         builder.append("description=");
         builder.append(this.description);
         builder.append(", ");
      }
      if (this.version != null) {
         builder.append("version=");
         builder.append(this.version);
         builder.append(", ");
      }
      if (this.customer != null) {
         builder.append("customerId=");
         // Only the id is printed, not the customer's own toString.
         builder.append(this.customer.getCustomerId());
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
         builder.append(", ");
      }
      if (this.managedObjectId != null) {
         builder.append("managedObjectId=");
         builder.append(this.managedObjectId);
         builder.append(", ");
      }
      if (this.managedObjectType != null) {
         builder.append("managedObjectType=");
         builder.append(this.managedObjectType);
         builder.append(", ");
      }
      if (this.revisionAction != null) {
         builder.append("revisionAction=");
         builder.append(this.revisionAction);
      }
      builder.append("]");
      return builder.toString();
   }

   @Override
   public OsPlatform getOsPlatform() {
      return null;
   }

}
