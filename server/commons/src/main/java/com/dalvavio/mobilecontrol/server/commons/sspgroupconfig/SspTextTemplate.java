/*
 * Stores a text template owned by one customer, with a name, a type and a large text body. The
 * owning customer is fixed once the row is inserted. Two named bulk deletes remove the templates
 * of one customer or of a list of customers. The two lazy lists are the inverse side of the
 * enrollment configurations' postInstallText and termsOfUse references, so they are read from here
 * but never written.
 */
package com.dalvavio.mobilecontrol.server.commons.sspgroupconfig;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.HasOwner;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A text of a customer that {@link SspEnrollmentConfiguration}s show after the installation or as terms of use.
 * The usage lists are lazy: fetch them with the entity where they are read.
 */
@Entity
@Table(name = "ssptexttemplate")
@NamedQueries({
        // These bulk JPQL deletes skip cascades and leave entities already loaded in the
        // persistence context unchanged.
        @NamedQuery(name = SspTextTemplate.NQ_DELETE_BY_CUSTOMER_ID, query =
                "DELETE FROM SspTextTemplate this WHERE this.customer.customerId=:customerId"),
        @NamedQuery(name = SspTextTemplate.NQ_DELETE_ALL_BY_CUSTOMER_ID_LIST, query =
                "DELETE FROM SspTextTemplate this WHERE this.customer.customerId IN :idList"),
})
public class SspTextTemplate extends Base implements HasId<Long>, HasOwner {

    private static final long serialVersionUID = -7364118529032754980L;
    // The annotations above use these constants as query names, so passing them to
    // createNamedQuery reaches exactly those queries.
    public static final String NQ_DELETE_BY_CUSTOMER_ID = "SspTextTemplate.NQ_DELETE_BY_CUSTOMER_ID";
    public static final String NQ_DELETE_ALL_BY_CUSTOMER_ID_LIST = "SspTextTemplate.NQ_DELETE_ALL_BY_CUSTOMER_ID_LIST";

    // The database assigns the id on insert, so getId returns null until the template is
    // persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ssptexttemplateid")
    private Long sspTextTemplateId;

    // The customer is loaded with every template. Because updatable is false, a customer changed
    // later is ignored on update.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "customerid", nullable = false, updatable = false)
    private Customer customer;

    @Column(name = "name")
    private String name;

    // Stored by constant name, so renaming a SspTextTemplateType constant orphans existing rows,
    // while reordering constants does not.
    @Enumerated(EnumType.STRING)
    @Column(name = "ssptexttemplatetype", nullable = false)
    private SspTextTemplateType sspTextTemplateType;

    @Lob
    @Column(name = "text")
    private String text;

    // Changes made to these lists are not persisted, because the enrollment configuration side
    // owns the relation.
    @OneToMany(mappedBy = "postInstallText", fetch = FetchType.LAZY)
    private List<SspEnrollmentConfiguration> postInstallTextUsage;

    @OneToMany(mappedBy = "termsOfUse", fetch = FetchType.LAZY)
    private List<SspEnrollmentConfiguration> termsOfUseUsage;

    @Override
    public Long getId() {
        return sspTextTemplateId;
    }

    @Override
    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(final Customer customer) {
        this.customer = customer;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public SspTextTemplateType getSspTextTemplateType() {
        return sspTextTemplateType;
    }

    public void setSspTextTemplateType(final SspTextTemplateType sspTextTemplateType) {
        this.sspTextTemplateType = sspTextTemplateType;
    }

    public String getText() {
        return text;
    }

    public void setText(final String text) {
        this.text = text;
    }

    public List<SspEnrollmentConfiguration> getPostInstallTextUsage() {
        return postInstallTextUsage;
    }

    public List<SspEnrollmentConfiguration> getTermsOfUseUsage() {
        return termsOfUseUsage;
    }
}
