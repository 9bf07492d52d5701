/*
 * Persists one row per central export job in table centralexport, tying each job to a required
 * customer and a required progress state. The finish time and export payload are set through
 * setters inherited from AbstractCentralImportExport. CentralExportDAO reads and bulk-deletes rows
 * through the two named queries below. In saveFinal it reloads a row by getId, marks it FINISHED
 * and stores the export data.
 */
package com.dalvavio.mobilecontrol.server.commons.centralexport;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.HasOwner;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;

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
 * Status entry for central export jobs. 
 */
@Entity
@Table(name = "centralexport")
@NamedQueries({
    // Both queries match on the customer association's customerId and expect the value bound as
    // "param1". The delete is a bulk JPQL statement, so it skips entity callbacks and does not
    // update instances already loaded in a persistence context.
    @NamedQuery(name = CentralExport.NQ_SELECT_BY_CUSTOMER_ID, query = "SELECT ce FROM CentralExport ce WHERE ce.customer.customerId=:param1"),
    @NamedQuery(name = CentralExport.NQ_DELETE_BY_CUSTOMER_ID, query = "DELETE FROM CentralExport ce WHERE ce.customer.customerId=:param1")
})
public class CentralExport extends AbstractCentralImportExport
        implements HasId, HasOwner {

    private static final long serialVersionUID = -4621588110327511730L;

    public static final String NQ_SELECT_BY_CUSTOMER_ID = "CentralExport.select_by_customer_id";
    public static final String NQ_DELETE_BY_CUSTOMER_ID = "CentralExport.delete_by_customer_id";

    public static final String MTA_NAME_CONFLICT_SUFFIX = "(mta)";

    // IDENTITY generation leaves the id null until the database insert has run.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "centralexportid")
    private Long centralExportEntryId;

    @NotNull
    @OneToOne
    @JoinColumn(name = "customerid", nullable = false, foreignKey = @ForeignKey(name = "FK_centralexport_customer"))
    private Customer customer;

    // No @Enumerated is given, so unless a converter applies, JPA stores this enum by ordinal, and
    // reordering CentralExportProgressState constants would change what stored rows mean.
    @NotNull
    @Column(name = "progress_state", nullable = false)
    private CentralExportProgressState progressState;

    public void setCentralExportEntryId(Long centralExportEntryId) {
        this.centralExportEntryId = centralExportEntryId;
    }

    public Long getCentralExportEntryId() {
        return centralExportEntryId;
    }

    @Override
    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public CentralExportProgressState getProgressState() {
        return progressState;
    }

    public void setProgressState(CentralExportProgressState progressState) {
        this.progressState = progressState;
    }

    // Satisfies HasId with the generated key, so it returns null for an entity not yet persisted.
    @Override
    public Object getId() {
        return this.getCentralExportEntryId();
    }
}
