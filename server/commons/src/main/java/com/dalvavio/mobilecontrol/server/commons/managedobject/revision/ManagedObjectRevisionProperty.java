/*
 * Holds one key/value property of a ManagedObjectRevision, identified by the pair of revision id
 * and property key. The owning revision creates these in setProperty and stores them by cascade,
 * and @MapsId copies the revision's id into the key on persist. Lifecycle callbacks copy the audit
 * user from the owning revision. The named queries bulk-delete property rows by customer, by the
 * unused-revision rule, or by a list of revision ids.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.revision;

import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevisionPropertyPK;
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
 * These deletes find their rows through ManagedObjectRevision, so they must run before the
 * matching revision deletes, since once the revisions are gone the subqueries match nothing. The
 * unused-revisions query repeats the revision purge condition word for word, so both must be
 * changed together.
 */
@NamedQueries({
   @NamedQuery(name = ManagedObjectRevisionProperty.NQ_DELETE_BY_CUSTOMER_ID, query = "DELETE FROM ManagedObjectRevisionProperty morp WHERE morp.id.managedObjectRevisionId IN(SELECT mor.managedObjectRevisionId FROM ManagedObjectRevision mor WHERE mor.customer.customerId=:customerId)"),
   @NamedQuery(name = ManagedObjectRevisionProperty.NQ_DELETE_MANAGEDOBJECTREVISIONPROPERTY_OF_UNUSED_REVISIONS, query = "DELETE FROM ManagedObjectRevisionProperty mopToDelete WHERE mopToDelete.id.managedObjectRevisionId IN (SELECT revToDelete.managedObjectRevisionId FROM ManagedObjectRevision revToDelete WHERE revToDelete.revision <> (SELECT MAX(revMax.revision) FROM ManagedObjectRevision revMax WHERE revMax.managedObjectId=revToDelete.managedObjectId) AND NOT EXISTS (SELECT t.managedObjectRevision.managedObjectRevisionId FROM Transition t WHERE revToDelete.managedObjectRevisionId=t.managedObjectRevision.managedObjectRevisionId) AND NOT EXISTS (SELECT aao.active.managedObjectRevisionId FROM ActiveAssignedObject aao WHERE revToDelete.managedObjectRevisionId=aao.active.managedObjectRevisionId) AND revToDelete.managedObjectId IN (SELECT mo.managedObjectId FROM ManagedObject mo) OR NOT EXISTS (SELECT t.managedObjectRevision.managedObjectRevisionId FROM Transition t WHERE revToDelete.managedObjectRevisionId=t.managedObjectRevision.managedObjectRevisionId) AND NOT EXISTS (SELECT aao.active.managedObjectRevisionId FROM ActiveAssignedObject aao WHERE revToDelete.managedObjectRevisionId=aao.active.managedObjectRevisionId) AND (revToDelete.managedObjectId NOT IN (SELECT mo.managedObjectId FROM ManagedObject mo)    OR revToDelete.managedObjectId IS NULL))"),
   @NamedQuery(name = ManagedObjectRevisionProperty.NQ_DELETE_MANAGEDOBJECTREVISIONPROPERTY_BY_REVISIONIDS, query = "DELETE FROM ManagedObjectRevisionProperty mopToDelete WHERE mopToDelete.id.managedObjectRevisionId IN :param1")
})
@Entity
@Table(name = "managedobjectrevisionproperty")
public class ManagedObjectRevisionProperty extends Base {
   private static final long serialVersionUID = 5550069192477255017L;

   public static final String NQ_DELETE_BY_CUSTOMER_ID = "ManagedObjectRevisionProperty.DeleteByCustomerId";
   public static final String NQ_DELETE_MANAGEDOBJECTREVISIONPROPERTY_OF_UNUSED_REVISIONS = "ManagedObjectRevisionProperty.delete_managedobjectrevisionproperty_of_unused_revisions";
   public static final String NQ_DELETE_MANAGEDOBJECTREVISIONPROPERTY_BY_REVISIONIDS = "ManagedObjectRevisionProperty.delete_managedobjectrevisionproperty_by_revisionids";

   // Composite key of revision id and property key; @MapsId fills the revision-id part from
   // managedObjectRevision, and setPropertyKey fills the key part.
   @EmbeddedId
   private ManagedObjectRevisionPropertyPK id;

   @Column(name = "value")
   private String value;

   // Fetched with the property and not updatable, so a stored property cannot be moved to another
   // revision.
   @ManyToOne(fetch = FetchType.EAGER)
   @JoinColumn(name = "managedobjectrevisionid", updatable = false)
   @MapsId(value = "managedObjectRevisionId")
   private ManagedObjectRevision managedObjectRevision;

   /**
    * @return the id
    */
   public ManagedObjectRevisionPropertyPK getId() {
      return id;
   }

   /**
    * @param id
    *           the id to set
    */
   public void setId(final ManagedObjectRevisionPropertyPK id) {
      this.id = id;
   }

   /**
    * @return the value
    */
   public String getValue() {
      return value;
   }

   /**
    * @param value
    *           the value to set
    */
   public void setValue(final String value) {
      this.value = value;
   }

   public String getPropertyKey() {
      // Null until setPropertyKey has created the embedded id.
      if (id == null) {
         return null;
      }
      return id.getPropertyKey();
   }

   public void setPropertyKey(final String propertyKey) {
      // Creates the id on first use, so the key can be set before the revision id is known.
      if (id == null) {
         id = new ManagedObjectRevisionPropertyPK();
      }
      id.setPropertyKey(propertyKey);
   }

   /**
    * @return the managedObjectRevision
    */
   public ManagedObjectRevision getManagedObjectRevision() {
      return managedObjectRevision;
   }

   /**
    * @param managedObjectRevision
    *           the managedObjectRevision to set
    */
   public void setManagedObjectRevision(final ManagedObjectRevision managedObjectRevision) {
      this.managedObjectRevision = managedObjectRevision;
   }

   @PreRemove
   @PreUpdate
   public void preUpdateManagedObjectRevisionProperty() {
      // The owning revision must be set, or this throws. The callback takes the revision's last
      // updater, or its inserter if it was never updated: a revision inserted by user U and not
      // yet updated stamps U into updatedBy. It also runs before removal.
      if (managedObjectRevision.getUpdatedBy() != null) {
         this.updatedBy = managedObjectRevision.getUpdatedBy();
      } else {
         this.updatedBy = managedObjectRevision.getInsertedBy();
      }
   }

   @PrePersist
   public void prePersistManagedObjectRevisionProperty() {
      // Makes the same choice for insertedBy when the property is first stored, so a property
      // added to an updated revision carries the updater, not the original inserter.
      if (managedObjectRevision.getUpdatedBy() != null) {
         this.insertedBy = managedObjectRevision.getUpdatedBy();
      } else {
         this.insertedBy = managedObjectRevision.getInsertedBy();
      }
   }

   /* (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      final StringBuilder builder = new StringBuilder();
      builder.append("ManagedObjectRevisionProperty [");
      if (this.id != null) {
         builder.append("id=");
         builder.append(this.id);
         builder.append(", ");
      }
      if (this.value != null) {
         builder.append("value=");
         builder.append(this.value);
         builder.append(", ");
      }
      builder.append("]");
      return builder.toString();
   }

}
