/*
 * Maps one row of the sspgroup table. Each row links a group configuration to a user group, given
 * either as an internal group entity or as an external group's DN string. The configuration link
 * is a non-null column, while both group columns are nullable. SspGroupConfiguration holds the
 * other side of the link in its eagerly loaded, cascading set. The two named queries bulk delete
 * all groups of one customer or of several customers.
 */
package com.dalvavio.mobilecontrol.server.commons.sspgroupconfig;

import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;
import com.dalvavio.mobilecontrol.server.commons.user.internal.InternalUserGroup;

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
 * A user group (internal, or external by its directory DN) that a {@link SspGroupConfiguration} applies to.
 */
@Entity
@Table(name = "sspgroup")
@NamedQueries({
        // The IN subquery reads the customers' configuration ids, so these deletes must run before
        // the configurations are removed. As bulk deletes, they skip orphan removal and cascades
        // and leave already loaded SspGroup instances unchanged in memory.
        @NamedQuery(name = SspGroup.NQ_DELETE_BY_CUSTOMER_ID, query =
                "DELETE FROM SspGroup this WHERE this.sspGroupConfiguration.sspGroupConfigurationId IN (SELECT"
                + " config.sspGroupConfigurationId FROM SspGroupConfiguration config WHERE config.customer.customerId=:customerId)"),
        @NamedQuery(name = SspGroup.NQ_DELETE_ALL_BY_CUSTOMER_ID_LIST, query =
                "DELETE FROM SspGroup this WHERE this.sspGroupConfiguration.sspGroupConfigurationId IN (SELECT"
                + " config.sspGroupConfigurationId FROM SspGroupConfiguration config WHERE config.customer.customerId IN :idList)"),
})
public class SspGroup extends Base implements HasId<Long> {

    private static final long serialVersionUID = -2815360743924617153L;
    public static final String NQ_DELETE_BY_CUSTOMER_ID = "SspGroup.NQ_DELETE_BY_CUSTOMER_ID";
    public static final String NQ_DELETE_ALL_BY_CUSTOMER_ID_LIST = "SspGroup.NQ_DELETE_ALL_BY_CUSTOMER_ID_LIST";

    // Assigned by an identity column on insert; null before that.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "sspgroupid")
    private Long sspGroupId;

    // Owning side of the relation that SspGroupConfiguration.sspGroups declares with mappedBy.
    // Only this field writes the join column, so adding a group to that set alone does not link it
    // in the database.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "sspgroupconfigurationid", nullable = false)
    private SspGroupConfiguration sspGroupConfiguration;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "internalusergroupid")
    private InternalUserGroup internalUserGroup;

    // Stored exactly as given; no format check of the DN happens here.
    @Column(name = "externalusergroupdn")
    private String externalUserGroupDn;

    @Override
    public Long getId() {
        return sspGroupId;
    }

    public SspGroupConfiguration getSspGroupConfiguration() {
        return sspGroupConfiguration;
    }

    // Call this when adding a group, because the foreign key is taken from this field and not from
    // the configuration's set.
    public void setSspGroupConfiguration(final SspGroupConfiguration sspGroupConfiguration) {
        this.sspGroupConfiguration = sspGroupConfiguration;
    }

    public InternalUserGroup getInternalUserGroup() {
        return internalUserGroup;
    }

    public void setInternalUserGroup(final InternalUserGroup internalUserGroup) {
        this.internalUserGroup = internalUserGroup;
    }

    public String getExternalUserGroupDn() {
        return externalUserGroupDn;
    }

    public void setExternalUserGroupDn(final String externalUserGroupDn) {
        this.externalUserGroupDn = externalUserGroupDn;
    }
}
