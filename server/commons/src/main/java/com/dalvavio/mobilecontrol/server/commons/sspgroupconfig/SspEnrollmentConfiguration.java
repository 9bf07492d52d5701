/*
 * Persists the enrollment settings of one SSP group configuration: a required link to that
 * configuration and two optional text templates, which load eagerly with the entity. The class has
 * only read accessors. Its two named queries remove every row of one customer, or of a list of
 * customers, and find those rows by selecting the customers' group configuration ids in a
 * subquery.
 */
package com.dalvavio.mobilecontrol.server.commons.sspgroupconfig;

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
 * Enrollment settings of a {@link SspGroupConfiguration}, with the text templates shown after the
 * installation and as terms of use.
 */
@Entity
@Table(name = "sspenrollmentconfiguration")
@NamedQueries({
        // JPQL bulk deletes skip cascades and do not update entities already loaded. Run them
        // while the owning group configurations still exist, because the subquery finds rows
        // through those configurations; deleting the configurations first would leave these rows
        // unmatched.
        @NamedQuery(name = SspEnrollmentConfiguration.NQ_DELETE_BY_CUSTOMER_ID, query =
                "DELETE FROM SspEnrollmentConfiguration this WHERE this.sspGroupConfiguration.sspGroupConfigurationId IN (SELECT"
                + " config.sspGroupConfigurationId FROM SspGroupConfiguration config WHERE config.customer.customerId=:customerId)"),
        @NamedQuery(name = SspEnrollmentConfiguration.NQ_DELETE_ALL_BY_CUSTOMER_ID_LIST, query =
                "DELETE FROM SspEnrollmentConfiguration this WHERE this.sspGroupConfiguration.sspGroupConfigurationId IN (SELECT"
                + " config.sspGroupConfigurationId FROM SspGroupConfiguration config WHERE config.customer.customerId IN :idList)"),
})
public class SspEnrollmentConfiguration extends Base implements HasId<Long> {

    private static final long serialVersionUID = 6650892187425216483L;
    public static final String NQ_DELETE_BY_CUSTOMER_ID = "SspEnrollmentConfiguration.NQ_DELETE_BY_CUSTOMER_ID";
    public static final String NQ_DELETE_ALL_BY_CUSTOMER_ID_LIST = "SspEnrollmentConfiguration.NQ_DELETE_ALL_BY_CUSTOMER_ID_LIST";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "sspenrollmentconfigurationid")
    private Long sspEnrollmentConfigurationId;

    // Lazy, so this configuration is loaded only when first accessed. That access needs an open
    // persistence context.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "sspgroupconfigurationid", nullable = false)
    private SspGroupConfiguration sspGroupConfiguration;

    // The join column is nullable, so an enrollment configuration may have no post-install text or
    // terms of use.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "postinstalltextid")
    private SspTextTemplate postInstallText;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "termsofuseid")
    private SspTextTemplate termsOfUse;

    // Returns the generated primary key, which is null before the entity is persisted.
    @Override
    public Long getId() {
        return sspEnrollmentConfigurationId;
    }

    public SspGroupConfiguration getSspGroupConfiguration() {
        return sspGroupConfiguration;
    }

    public SspTextTemplate getPostInstallText() {
        return postInstallText;
    }

    public SspTextTemplate getTermsOfUse() {
        return termsOfUse;
    }
}
