/*
 * Persists a customer's SSP group configuration: its name, its priority and the set of groups it
 * applies to. The groups load eagerly and follow every entity operation of the configuration. A
 * group removed from the managed set is deleted as an orphan. The two named queries delete all
 * configurations of one customer, or of a list of customer ids, in one statement each.
 */
package com.dalvavio.mobilecontrol.server.commons.sspgroupconfig;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.HasOwner;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;

import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Self-service portal settings of a customer for the users of the groups in {@link #sspGroups}.
 * Bulk deletes skip the cascade: delete the groups and enrollment configurations first.
 */
@Entity
@Table(name = "sspgroupconfiguration")
@NamedQueries({
        // The SspGroup and SspEnrollmentConfiguration delete queries find their rows through these
        // configurations. Running these queries first would leave those children without a match
        // and still referencing deleted rows.
        @NamedQuery(name = SspGroupConfiguration.NQ_DELETE_BY_CUSTOMER_ID, query =
                "DELETE FROM SspGroupConfiguration this WHERE this.customer.customerId=:customerId"),
        @NamedQuery(name = SspGroupConfiguration.NQ_DELETE_ALL_BY_CUSTOMER_ID_LIST, query =
                "DELETE FROM SspGroupConfiguration this WHERE this.customer.customerId IN :idList"),
})
public class SspGroupConfiguration extends Base implements HasId<Long>, HasOwner {

    private static final long serialVersionUID = 4419263150713870126L;
    public static final String NQ_DELETE_BY_CUSTOMER_ID = "SspGroupConfiguration.NQ_DELETE_BY_CUSTOMER_ID";
    public static final String NQ_DELETE_ALL_BY_CUSTOMER_ID_LIST = "SspGroupConfiguration.NQ_DELETE_ALL_BY_CUSTOMER_ID_LIST";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "sspgroupconfigurationid")
    private Long sspGroupConfigurationId;

    // The column is not updatable, so a customer changed later through setCustomer is never
    // written to the database.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "customerid", nullable = false, updatable = false)
    private Customer customer;

    // Inverse side of the relation; each SspGroup's own sspGroupConfiguration field decides which
    // configuration it belongs to.
    @OneToMany(mappedBy = "sspGroupConfiguration", fetch = FetchType.EAGER, orphanRemoval = true, cascade = CascadeType.ALL)
    private Set<SspGroup> sspGroups;

    @Column(name = "name")
    private String name;

    /** The order in which the configurations apply: the highest first; 0 is the default configuration, last. */
    @Column(name = "priority")
    private Integer priority;

    // Returns the same generated key as getSspGroupConfigurationId; it is null until the entity is
    // persisted.
    @Override
    public Long getId() {
        return sspGroupConfigurationId;
    }

    public Long getSspGroupConfigurationId() {
        return sspGroupConfigurationId;
    }

    @Override
    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(final Customer customer) {
        this.customer = customer;
    }

    public Set<SspGroup> getSspGroups() {
        return sspGroups;
    }

    // Stores the caller's set itself. With orphan removal, groups dropped from the managed set are
    // deleted when the persistence context flushes.
    public void setSspGroups(final Set<SspGroup> sspGroups) {
        this.sspGroups = sspGroups;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(final Integer priority) {
        this.priority = priority;
    }
}
