/*
 * Stores one named app list for a single OS platform, owned by one customer and shared with
 * further customers through the join table appreputationcustomerrel. The list itself is kept as
 * Base64 text in a lazily loaded column, alongside its size and a required checksum, so it can be
 * compared without reading the list. Most named queries limit their results to reputations whose
 * id is linked to a given customer in the relation entity, not to the owning customer. Compliance
 * criteria point back to a reputation, and dropping one from the set deletes it.
 */
package com.dalvavio.mobilecontrol.server.commons.appreputation;

import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteria;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;
import com.dalvavio.mobilecontrol.server.commons.jpa.SmcName;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;

import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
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
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@Entity
@Table(name = "appreputation")
@NamedQueries({
        // Customer scoping is done with a subquery on AppReputationCustomerRel, so a customer sees
        // every reputation assigned to it, not only the ones it owns; this list is sorted by name.
        // Parameter numbering differs between queries: in NQ_GET param1 is the reputation id and
        // param2 the customer, while in NQ_FIND_BY_APPLISTCHECKSUM param1 is the customer.
        // NQ_LIST_BY_ASSIGNED_CUSTOMER joins the assignedCustomers collection instead, and
        // NQ_DELETE_BY_CUSTOMER_ID is a bulk delete keyed on the owning customer. The two queries
        // named by string literal return scalar columns, so each result row is an Object[] and not
        // an entity.
        @NamedQuery(name = AppReputation.NQ_FIND_ALL_FOR_CUSTOMER_AND_PLATFORM,
                query = "select this from AppReputation this where this.platform=:param2 and this.appReputationId in (" +
                        "Select rel.id.appReputationId from AppReputationCustomerRel rel where rel.id" +
                        ".customerID=:param1)" +
                        " ORDER BY this.name ASC"),
        @NamedQuery(name = AppReputation.NQ_GET,
                query = "SELECT this From AppReputation this where this.appReputationId=:param1 and this.appReputationId in (Select rel.id.appReputationId from AppReputationCustomerRel rel where rel.id.customerID=:param2)"),
        @NamedQuery(name = AppReputation.NQ_FIND_ALL_BY_NAME_AND_PLATFORM_AND_CUSTOMER,
                query = "SELECT this From AppReputation this where this.name=:param1 and this.platform=:param2 and " +
                        "this.appReputationId in (Select rel.id.appReputationId from AppReputationCustomerRel rel where rel.id.customerID=:param3)"),
        @NamedQuery(name = AppReputation.NQ_LIST_BY_ASSIGNED_CUSTOMER,
                query = "select this from AppReputation this left outer join this.assignedCustomers assignedCustomers where assignedCustomers.customerId=:param1"),
        @NamedQuery(name = AppReputation.NQ_FIND_BY_APPLISTCHECKSUM,
                query = "SELECT this From AppReputation this where this.applistChecksum=:param2 and this.appReputationId in (Select rel.id.appReputationId from AppReputationCustomerRel rel where rel.id.customerID=:param1)"),
        @NamedQuery(name = AppReputation.NQ_DELETE_BY_CUSTOMER_ID,
                query = "DELETE FROM AppReputation this WHERE this.customer.customerId=:customerId"),
        @NamedQuery(name = "AppReputation.select_id_name_customerid_by_customer_id_and_osplatform",
                query = "select this.appReputationId, this.name, this.customer.customerId from AppReputation this where this.platform=:param2"
                        + " and this.appReputationId in (Select rel.id.appReputationId from AppReputationCustomerRel rel where rel.id.customerID=:param1)"),
        @NamedQuery(name = "AppReputation.select_name_customerid_by_assigned_customer_and_osplatform_and_names",
                query = "select this.name, this.customer.customerId from AppReputation this where this.platform=:param2 and this.name in :param3"
                        + " and this.appReputationId in (Select rel.id.appReputationId from AppReputationCustomerRel rel where rel.id.customerID=:param1)")
})
public class AppReputation extends Base implements HasId
{
    private static final long serialVersionUID = 1534241689145554294L;

    // Each constant must match a name in @NamedQueries above; the two projection queries have no
    // constant and are looked up by their literal name.
    public final static String NQ_FIND_ALL_FOR_CUSTOMER_AND_PLATFORM = "AppReputation.find_all_for_customer_and_platform";
    public final static String NQ_GET = "AppReputation.get";
    public final static String NQ_FIND_ALL_BY_NAME_AND_PLATFORM_AND_CUSTOMER = "AppReputation" +
            ".find_all_for_name_and_platform_and_customer";
    public final static String NQ_LIST_BY_ASSIGNED_CUSTOMER = "AppReputation.listByAssignedCustomer";
    public final static String NQ_FIND_BY_APPLISTCHECKSUM = "AppReputation.find_by_applistchecksum";
    public final static String NQ_DELETE_BY_CUSTOMER_ID = "AppReputation.deleteByCustomerId";

    /**
     * maximum apps per app reputation
     */
    public final static long MAX_APPS_PER_APP_REPUTATION = 10000;

    // Filled in by the database identity column, so it stays null until the insert is flushed;
    // getId and toString both read this field.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "appreputationid")
    protected Long appReputationId;

    // Required, at most 255 characters, and also checked by the SmcName constraint; the name
    // lookup query matches it exactly together with platform and customer.
    @Column(name = "name", nullable = false)
    @SmcName
    @Size(max = 255)
    private String name;

    // Lazily loaded and nullable; when set, it holds the Base64-encoded app list JSON that
    // AppReputationUtils.loadAppReputationListJson decodes.
    // The list of a whole app group: a text column, longer than a plain string column.
    @Column(name = "applist", nullable = true, length = 1048576)
    @Basic(fetch = FetchType.LAZY)
    private String appList;

    // Stored as the enum constant's name, so renaming an OsPlatform constant leaves existing rows
    // unreadable as that platform.
    @NotNull
    @Enumerated(EnumType.STRING)
    @Column(name = "platform", nullable = false)
    private OsPlatform platform;

    // The owning customer is loaded eagerly and marked updatable=false, so setCustomer on an
    // already stored entity has no effect on the database row.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "customerid", nullable = false, insertable = true, updatable = false, foreignKey =
    @ForeignKey(name = "FK_APPREPUTATION_CUSTOMER"))
    protected Customer customer;

    // Loaded lazily; reading it outside an open persistence context fails on first access. Rows
    // here are the links the customer-scoped queries above test against.
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "appreputationcustomerrel",
            joinColumns = @JoinColumn(name = "appreputationid", referencedColumnName = "appreputationid"),
            inverseJoinColumns = @JoinColumn(name = "customerid", referencedColumnName = "customerid"))
    protected Set<Customer> assignedCustomers;

    // The foreign key lives on ComplianceCriteria.appReputation; no cascade is declared, but
    // orphanRemoval deletes a criterion once it is removed from this set.
    @OneToMany(mappedBy = "appReputation", fetch = FetchType.LAZY, orphanRemoval = true)
    private Set<ComplianceCriteria> complianceCriteria;

    /**
     * Size of the <code>applist</code>
     */
    @Column(name = "size", nullable = false)
    private Long size;

    // Required and at most 255 characters; NQ_FIND_BY_APPLISTCHECKSUM matches on it within one
    // customer, so two reputations with identical lists yield the same value and both are found.
    @Column(name = "applistchecksum", nullable = false)
    @NotNull
    @Size(max = 255)
    private String applistChecksum;

    /**
     * @return the appReputationId
     */
    public Long getAppReputationId()
    {
        return this.appReputationId;
    }

    /**
     * @param appReputationId the appReputationId to set
     */
    public void setAppReputationId(Long appReputationId)
    {
        this.appReputationId = appReputationId;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return the appList as Base64 encoded <code>AppReputationListJson</code>
     */
    public String getAppList()
    {
        return this.appList;
    }

    /**
     * @param appList the appList to set as Base64 encoded <code>AppReputationListJson</code>
     */
    public void setAppList(String appList)
    {
        this.appList = appList;
    }

    /**
     * @return the platform
     */
    public OsPlatform getPlatform()
    {
        return this.platform;
    }

    /**
     * @param platform the platform to set
     */
    public void setPlatform(OsPlatform platform)
    {
        this.platform = platform;
    }

    /**
     * @return the customer
     */
    public Customer getCustomer()
    {
        return this.customer;
    }

    /**
     * @param customer the customer to set
     */
    public void setCustomer(Customer customer)
    {
        this.customer = customer;
    }

    /**
     * @return the assignedCustomers
     */
    public Set<Customer> getAssignedCustomers()
    {
        return this.assignedCustomers;
    }

    /**
     * @param assignedCustomers the assignedCustomers to set
     */
    public void setAssignedCustomers(Set<Customer> assignedCustomers)
    {
        this.assignedCustomers = assignedCustomers;
    }

    /**
     * @return the size
     */
    public Long getSize()
    {
        return this.size;
    }

    /**
     * @param size the size to set
     */
    public void setSize(Long size)
    {
        this.size = size;
    }

    /**
     * @return the complianceCriteria
     */
    public Set<ComplianceCriteria> getComplianceCriteria()
    {
        return this.complianceCriteria;
    }

    /**
     * @param complianceCriteria the complianceCriteria to set
     */
    public void setComplianceCriteria(Set<ComplianceCriteria> complianceCriteria)
    {
        this.complianceCriteria = complianceCriteria;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Fields that are null are skipped, so a new unsaved entity prints without an id. The app
        // list, customers and compliance criteria are never read here, so logging does not touch
        // those lazy fields.
        StringBuilder builder = new StringBuilder();
        builder.append("AppReputation [");
        if (this.appReputationId != null)
        {
            builder.append("appReputationId=");
            builder.append(this.appReputationId);
            builder.append(", ");
        }
        if (this.name != null)
        {
            builder.append("name=");
            builder.append(StringUtils.obfuscate(this.name));
            builder.append(", ");
        }
        if (this.platform != null)
        {
            builder.append("platform=");
            builder.append(this.platform);
            builder.append(", ");
        }
        if (this.size != null)
        {
            builder.append("size=");
            builder.append(this.size);
            builder.append(", ");
        }
        // tan, updateDate and insertDate are inherited from Base; tan is appended even when it is
        // null, printing "tan=null".
        builder.append("tan=");
        builder.append(this.tan);
        builder.append(", ");
        if (this.updateDate != null)
        {
            builder.append("updateDate=");
            builder.append(this.updateDate);
            builder.append(", ");
        }
        if (this.insertDate != null)
        {
            builder.append("insertDate=");
            builder.append(this.insertDate);
        }
        if (this.applistChecksum != null)
        {
            builder.append("applistChecksum=");
            builder.append(this.applistChecksum);
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * @return the applistChecksum
     */
    public String getApplistChecksum()
    {
        return this.applistChecksum;
    }

    /**
     * @param applistChecksum the applistChecksum to set
     */
    public void setApplistChecksum(String applistChecksum)
    {
        this.applistChecksum = applistChecksum;
    }

    // HasId access point: returns the same boxed Long as getAppReputationId, typed as Object, and
    // null before the first insert.
    @Override
    public Object getId()
    {
        return getAppReputationId();
    }

}
