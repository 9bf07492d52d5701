/*
 * Maps a table row that ties an event to the customer owning it, exposing only the generated id
 * and that customer. Its named queries delete events by customer in bulk.
 */
package com.dalvavio.mobilecontrol.server.commons.privacyevent;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.HasOwner;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;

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
import javax.persistence.Table;

/**
 * A privacy relevant event recorded for a customer.
 */
@Entity
@Table(name = "privacyevent")
@NamedQueries({
        // Bulk JPQL deletes run directly in the database and skip entity lifecycle callbacks and
        // instances already loaded. The second query expects a collection of customer ids for IN.
        @NamedQuery(name = PrivacyEvent.NQ_DELETE_BY_CUSTOMER_ID, query =
                "DELETE FROM PrivacyEvent this WHERE this.customer.customerId=:customerId"),
        @NamedQuery(name = PrivacyEvent.NQ_DELETE_ALL_BY_CUSTOMER_ID_LIST, query =
                "DELETE FROM PrivacyEvent this WHERE this.customer.customerId IN :idList"),
})
public class PrivacyEvent extends Base implements HasId<Long>, HasOwner {

    private static final long serialVersionUID = 2290567016418320875L;
    public static final String NQ_DELETE_BY_CUSTOMER_ID = "PrivacyEvent.delete_by_customer_id";
    public static final String NQ_DELETE_ALL_BY_CUSTOMER_ID_LIST = "PrivacyEvent.delete_all_by_customer_id_list";

    // Assigned by the database identity column on insert, so it is null until the entity is
    // persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "privacyeventid")
    private Long privacyEventId;

    // Every event needs a customer, and the join column cannot change once inserted. Eager
    // fetching loads the customer with each event, so getCustomer works after the entity is
    // detached.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "customerid", nullable = false, updatable = false)
    private Customer customer;

    @Override
    public Long getId() {
        return privacyEventId;
    }

    @Override
    public Customer getCustomer() {
        return customer;
    }
}
