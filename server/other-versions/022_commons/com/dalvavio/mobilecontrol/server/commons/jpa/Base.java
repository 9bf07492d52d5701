/*
 * Mapped superclass that gives persisted entities a version counter for optimistic locking plus
 * insert and update audit columns. JPA lifecycle callbacks fill them: prePersistBase stamps the
 * insert date and resets the counter before the first insert, and preUpdateBase stamps the update
 * date before each update unless a subclass turns that off. The insert date and inserting user are
 * not updatable, so only the values present at the first insert are stored.
 */
package com.dalvavio.mobilecontrol.server.commons.jpa;

import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.Version;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Basisklasse für Persistenzobjekte die updatefähig sind. Die Insertdate- und Insertedby-Felder sind nicht
 * updatefähig
 */
@MappedSuperclass
public abstract class Base implements Serializable {

   private static final long serialVersionUID = 8306088042294307046L;

   public static final String UPDATED_BY_SYSTEM = "system";

   /**
    * The provider increments tan on each update and compares it, so writing a stale copy fails
    * with an optimistic lock exception.
    */
   @Version
   @Column(name = "tan")
   protected long tan;

   @Temporal(TemporalType.TIMESTAMP)
   @Column(name = "updatedate")
   protected Date updateDate;

   /**
    * prePersistBase sets this before the insert, so callers need not fill it for new entities.
    */
   @Temporal(TemporalType.TIMESTAMP)
   @Column(name = "insertdate", updatable = false)
   @NotNull
   protected Date insertDate;

   /**
    * Defaults to "---" so the NotNull rule holds when no user is set before persisting.
    */
   @Column(name = "insertedby", nullable = true, length = 128, updatable = false)
   @NotNull
   @Size(max = 128)
   protected String insertedBy = "---";

   @Column(name = "updatedby", nullable = true, length = 128)
   @Size(max = 128)
   protected String updatedBy;

   /**
    * Methode die im PreUpdatestatus der Basisklasse ausgeführt wird<br/>
    * Bei Überschreiben dieser Methode kann die automatische Setzung des UpdateFeldes auf das aktuelle Datum geändert
    * werden. Rückgabe false -> kein Datum setzen ( Manuelles Datum )
    */
   @Transient
   protected boolean isSetUpdateDateInPreUpdatePhase() {
      // Subclasses that set updateDate themselves override this to return false, and preUpdateBase
      // then leaves the date as set.
      return true;
   }

   @PreUpdate
   public void preUpdateBase() {
      if (isSetUpdateDateInPreUpdatePhase()) {
         this.updateDate = new Date();
      }
   }

   @PrePersist
   public void prePersistBase() {
      // insertDate is overwritten here on every persist, so a value set by the caller beforehand
      // is not kept; tan starts at 0 for the version check.
      this.insertDate = new Date();
      this.tan = 0;
   }

   /**
    * getter for tan
    */
   public long getTan() {
      return tan;
   }

   /**
    * setter for tan
    */
   public void setTan(final long tan) {
      this.tan = tan;
   }

   /**
    * getter for updateDate
    */
   public Date getUpdateDate() {
      return updateDate;
   }

   /**
    * setter for updateDate
    */
   public void setUpdateDate(final Date updateDate) {
      this.updateDate = updateDate;
   }

   /**
    * getter for insertDate
    */
   public Date getInsertDate() {
      return insertDate;
   }

   /**
    * setter for insertdate
    */
   public void setInsertDate(final Date insertDate) {
      this.insertDate = insertDate;
   }

   /**
    * getter for insertedby
    */
   public String getInsertedBy() {
      return insertedBy;
   }

   /**
    * setter for insertedby
    */
   public void setInsertedBy(final String insertedby) {
      this.insertedBy = insertedby;
   }

   /**
    * getter for updatedby
    */
   public String getUpdatedBy() {
      return updatedBy;
   }

   /**
    * setter for updatedby
    */
   public void setUpdatedBy(final String updatedby) {
      this.updatedBy = updatedby;
   }

   @Override
   public String toString() {
      // Null dates and user names are left out; the user names are passed through the tools
      // StringUtils helper before being appended.
      StringBuilder builder = new StringBuilder();
      builder.append("Base [tan=");
      builder.append(tan);
      if (this.updateDate != null) {
         builder.append(", ");
         builder.append("updateDate=");
         builder.append(this.updateDate);
      }
      if (this.insertDate != null) {
         builder.append(", ");
         builder.append("insertDate=");
         builder.append(this.insertDate);
      }
      if (this.updatedBy != null) {
         builder.append(", ");
         builder.append("updatedby=");
         builder.append(StringUtils.obfuscate(updatedBy));
      }
      if (this.insertedBy != null) {
         builder.append(", ");
         builder.append("insertedby=");
         builder.append(StringUtils.obfuscate(this.insertedBy));
      }
      builder.append("]");
      return builder.toString();
   }

}
