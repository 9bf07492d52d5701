/*
 * JPA entity stored in table centralimport, one row per central import, holding a generated id,
 * the owning customer and a progress state, plus whatever the AbstractCentralImportExport base
 * maps. Two named queries select or bulk-delete a customer's rows, each binding the customer id to
 * the parameter param1. Through HasId and HasOwner it exposes its id and customer to generic code
 * such as the DAO layer.
 */
package com.dalvavio.mobilecontrol.server.commons.centralexport;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.HasOwner;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;

import javax.persistence.AssociationOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * Entity to persist central import entries.
 */
@Entity
@Table(name = "centralimport")
@NamedQueries({
    @NamedQuery(name = CentralImport.NQ_SELECT_BY_CUSTOMER_ID,
        query = "SELECT ci FROM CentralImport ci WHERE ci.customer.customerId=:param1"),
    @NamedQuery(name = CentralImport.NQ_DELETE_BY_CUSTOMERID,
        query = "DELETE FROM CentralImport ci WHERE ci.customer.customerId=:param1")})
@AssociationOverride(
    name = "customerid",
    joinColumns = @JoinColumn(name = "customerid", nullable = false,
        foreignKey = @ForeignKey(name = "FK_centralimport_customer"))
)
public class CentralImport extends AbstractCentralImportExport implements HasId, HasOwner {

  private static final long serialVersionUID = 4162657517057122357L;

  // Keys for the named queries above; callers pass them to createNamedQuery, as CentralImportDAO
  // does, and must bind param1.
  public static final String NQ_SELECT_BY_CUSTOMER_ID = "CentralImport.select_by_customer_id";
  public static final String NQ_DELETE_BY_CUSTOMERID = "CentralImport.delete_by_customerid";

  // With IDENTITY generation the database assigns the id on insert, so a new entity has a null id
  // until it is persisted and flushed.
  @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "centralimportid")
  private Long centralImportEntryId;

  // Required both by bean validation and by the non-null join column, so an import cannot be saved
  // without its customer.
  @NotNull
  @OneToOne
  @JoinColumn(name = "customerid", nullable = false,
      foreignKey = @ForeignKey(name = "FK_centralimport_customer"))
  private Customer customer;


  // With no @Enumerated annotation JPA stores the enum ordinal by default, so reordering or
  // inserting constants in CentralImportProgressState changes the meaning of rows already stored.
  @NotNull
  @Column(name = "progress_state", nullable = false)
  private CentralImportProgressState progressState;


  public Long getCentralImportEntryId() {
    return centralImportEntryId;
  }

  public void setCentralImportEntryId(Long centralImportEntryId) {
    this.centralImportEntryId = centralImportEntryId;
  }

  @Override
  public Customer getCustomer() {
    return customer;
  }

  public void setCustomer(Customer customer) {
    this.customer = customer;
  }

  public CentralImportProgressState getProgressState() {
    return progressState;
  }

  public void setProgressState(CentralImportProgressState persistState) {
    this.progressState = persistState;
  }

  // Exposes the generated id as Object for HasId; CentralImportDAO.saveFinal uses it to re-read
  // the row.
  @Override
  public Object getId() {
    return getCentralImportEntryId();
  }
}
