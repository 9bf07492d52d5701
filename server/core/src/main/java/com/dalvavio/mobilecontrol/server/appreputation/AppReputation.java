/*
 * Maps a named app list for one OS platform to the appreputation table. Each list is owned by one
 * customer and can be shared with more customers through the appreputationcustomerrel join table.
 * The named queries scope their results to a customer by checking that relation table, not the
 * owning customer column. applistChecksum is recomputed from appList whenever the entity is
 * inserted or updated. Compliance criteria point to an app reputation, and removing a criterion
 * from the complianceCriteria list deletes it.
 */
package com.dalvavio.mobilecontrol.server.appreputation;

import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteria;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.jpa.Base;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@Entity
@Table(name = "appreputation")
@NamedQueries({
        @NamedQuery(name = AppReputation.NQ_FIND_ALL_FOR_CUSTOMER_AND_PLATFORM,
                    query = "select this from AppReputation this where this.platform=:param2 and this.appReputationId in (Select rel.id.appReputationId from AppReputationCustomerRel rel where rel.id.customerID=:param1) ORDER BY this.name ASC"),
        @NamedQuery(name = AppReputation.NQ_GET, query = "SELECT this From AppReputation this where this.appReputationId=:param1 and this.appReputationId in (Select rel.id.appReputationId from AppReputationCustomerRel rel where rel.id.customerID=:param2)"),
        @NamedQuery(name = AppReputation.NQ_FIND_ALL_BY_NAME_AND_PLATFORM_AND_CUSTOMER,
                query = "SELECT this From AppReputation this where this.name=:param1 and this.platform=:param2 and this.appReputationId in (Select rel.id.appReputationId from AppReputationCustomerRel rel where rel.id.customerID=:param3)"),
        @NamedQuery(name = AppReputation.NQ_LIST_BY_ASSIGNED_CUSTOMER,
        query = "select this from AppReputation this left outer join this.assignedCustomers assignedCustomers where assignedCustomers.customerId=:param1")
})
public class AppReputation extends Base {

    private static final long serialVersionUID = 1534241689145554294L;
    // Parameters: param1 is the customer id and param2 the platform. Only reputations linked to
    // that customer through AppReputationCustomerRel are returned, sorted by name ascending.
    public static final String NQ_FIND_ALL_FOR_CUSTOMER_AND_PLATFORM = "AppReputation.find_all_for_customer_and_platform";
    // Parameter order differs from the other lookups: param1 is the app reputation id and param2
    // the customer id. An id not linked to that customer yields no result.
    public static final String NQ_GET = "AppReputation.get";
    // Parameters: param1 is the name, param2 the platform and param3 the customer id. Several rows
    // can match, because the name column has no unique constraint in this mapping.
    public static final String NQ_FIND_ALL_BY_NAME_AND_PLATFORM_AND_CUSTOMER = "AppReputation.find_all_for_name_and_platform_and_customer";
    // Takes only param1, a customer id, and matches through the assignedCustomers mapping. The
    // outer join is filtered on the joined customer, so a reputation with no assigned customer
    // never matches.
    public static final String NQ_LIST_BY_ASSIGNED_CUSTOMER = "AppReputation.listByAssignedCustomer";

    /**
     * number of apps stored for an app reputation.
     */
    public static final long MAX_APPS_PER_APP_REPUTATION = 50000;


    // Assigned by the database on insert, and the relation queries compare against it, so it is
    // null until persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "appreputationid")
    protected Long appReputationId;

    @Column(name = "name", nullable = false)
    @Size(max = 255)
    @NotNull
    private String name;


    // Nullable and requested lazily. AppReputationUtils reads it as Base64 text whose decoded
    // bytes are the JSON app list.
    // The list of a whole app group: a text column, longer than a plain string column.
    @Column(name = "applist", nullable = true, length = 1048576)
    @Basic(fetch = FetchType.LAZY)
    private String appList;

    // The newer generation's column of the same table: the SHA-256 checksum (lowercase hex) of the app list,
    // by which AppReputation.find_by_applistchecksum finds an app group.
    @Column(name = "applistchecksum", nullable = false)
    private String applistChecksum;

    @Enumerated(EnumType.STRING)
    @NotNull
    @Column(name = "platform", nullable = false)
    private OsPlatform platform;

    // updatable=false means the owning customer is written only on insert. Calling setCustomer
    // later changes the object but not the stored column.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "customerid", nullable = false, insertable = true, updatable = false)
    protected Customer customer;


    // Uses the same join table as the AppReputationCustomerRel entity, so links written through
    // either mapping are seen by the other and by the named queries once reloaded.
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "appreputationcustomerrel", joinColumns = {
            @JoinColumn(name = "appreputationid", referencedColumnName = "appreputationid") },
            inverseJoinColumns = {
                    @JoinColumn(name = "customerid", referencedColumnName = "customerid") })
    protected List<Customer> assignedCustomers;


    // The foreign key lives on ComplianceCriteria (mappedBy). With orphanRemoval, a criterion
    // removed from this list is deleted when the change is flushed.
    @OneToMany(mappedBy = "appReputation", fetch=FetchType.LAZY, orphanRemoval = true)
    private List<ComplianceCriteria> complianceCriteria;

    // Non-null column, so size must be set before persisting; nothing here derives it from
    // appList.
    @Column(name = "size", nullable = false)
    private Long size;


    public Long getAppReputationId() {
        return appReputationId;
    }

    public void setAppReputationId(Long appReputationId) {
        this.appReputationId = appReputationId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppList() {
        return appList;
    }

    public void setAppList(String appList) {
        this.appList = appList;
    }

    // JPA calls this before every insert and update. A null appList is hashed as the empty string,
    // so the non-null checksum column is always filled, and a null list and an empty list get the
    // same checksum. There is no setter, so this callback is the only place the checksum is
    // written.
    @PrePersist
    @PreUpdate
    void updateApplistChecksum() {
        applistChecksum = DigestUtils.sha256Hex(appList == null ? "" : appList);
    }

    public OsPlatform getPlatform() {
        return platform;
    }

    public void setPlatform(OsPlatform platform) {
        this.platform = platform;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public List<Customer> getAssignedCustomers() {
        return assignedCustomers;
    }

    public void setAssignedCustomers(List<Customer> assignedCustomers) {
        this.assignedCustomers = assignedCustomers;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }


    public List<ComplianceCriteria> getComplianceCriteria() {
        return complianceCriteria;
    }

    public void setComplianceCriteria(List<ComplianceCriteria> complianceCriteria) {
        this.complianceCriteria = complianceCriteria;
    }

    // Null fields are skipped, except tan, which is always printed, even as "tan=null". tan,
    // updateDate and insertDate are inherited from Base.
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AppReputation [");
        if (appReputationId != null) {
            builder.append("appReputationId=");
            builder.append(appReputationId);
            builder.append(", ");
        }
        if (name != null) {
            builder.append("name=");
            builder.append(name);
            builder.append(", ");
        }
        if (platform != null) {
            builder.append("platform=");
            builder.append(platform);
            builder.append(", ");
        }
        if (name != null) {
            builder.append("name=");
            builder.append(name);
            builder.append(", ");
        }
        if (size != null) {
            builder.append("size=");
            builder.append(size);
            builder.append(", ");
        }
        builder.append("tan=");
        builder.append(tan);
        builder.append(", ");
        if (updateDate != null) {
            builder.append("updateDate=");
            builder.append(updateDate);
            builder.append(", ");
        }
        if (insertDate != null) {
            builder.append(", insertDate=");
            builder.append(insertDate);
        }
        builder.append("]");
        return builder.toString();
    }



}
