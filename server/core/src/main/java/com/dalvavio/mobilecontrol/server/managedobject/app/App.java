/*
 * Maps an app entry to the app table as a ManagedObject subtype, with a lazily loaded list of
 * MdmFiles, an optional download URL, a required app type, optional identifier and category, a
 * managed flag and a recommended status tied to a set of device groups. Named queries find apps
 * assigned to a customer through ManagedObjectCustomerRel, optionally narrowed by one type, by a
 * collection of types, or by name and version. AppListener stamps the auditing user onto every
 * linked file before insert and update.
 */
package com.dalvavio.mobilecontrol.server.managedobject.app;

import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;

import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.Size;

/**
 * Discriminator value "0" marks this subtype's rows within the ManagedObject hierarchy. In the
 * "_types" queries the type parameter is a collection bound to IN, so passing types [X, Y] returns
 * apps of either type, while the single-type query takes one AppType value; the select_all queries
 * order results by name.
 */
@Entity
@EntityListeners(AppListener.class)
@DiscriminatorValue("0")
@Table(name = "app")
@NamedQueries({ @NamedQuery(name = "App.select_all_for_customer",
        query = "SELECT this From App this where this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param1) order by this.name"),

        @NamedQuery(name = "App.get",
                query = "SELECT this From App this where this.managedObjectId=:param1 and this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param2)"),

        @NamedQuery(name = "App.select_all_for_customer_by_type",
                query = "SELECT this From App this where this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param1) and this.appType=:param2 order by this.name"),

        @NamedQuery(name = "App.select_all_for_customer_by_types",
                query =
                    "SELECT this From App this where this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel "
                    + "where rel.id.customerID=:param1) and this.appType in :param2 order by this.name"),

        @NamedQuery(name = "App.select_profiles_by_name_version",
                query = "SELECT this From App this where this.name=:param1 and this.version=:param2 and this.managedObjectId in "
                + "(Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param3)"),

        @NamedQuery(name = "App.select_profiles_by_name_version_types",
                query = "SELECT this From App this where this.name=:param1 and this.version=:param2 and this.managedObjectId in "
                + "(Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param3) "
                + "and this.appType in :param4"),

        // Each distinct, non-empty category of the apps assigned to the customer that matches the
        // LIKE pattern :query.
        @NamedQuery(name = "App.select_app_category_suggestion",
                query = "SELECT DISTINCT this.category FROM App this left join this.assignedCustomers assignedCustomer "
                + "WHERE assignedCustomer.customerId = :customerId AND this.category IS NOT NULL "
                + "AND this.category <> '' AND this.category LIKE :query")

})
public class App extends ManagedObject {

    private static final long serialVersionUID = -5871789457708137678L;

    // The two NAME_VERSION constants map to query names spelled with "profiles", not "apps".
    public static final String NQ_SELECT_ALL_FOR_CUSTOMER = "App.select_all_for_customer";
    public static final String NQ_SELECT_ALL_FOR_CUSTOMER_BY_TYPE = "App.select_all_for_customer_by_type";
    public static final String NQ_SELECT_ALL_FOR_CUSTOMER_BY_TYPES = "App.select_all_for_customer_by_types";
    public static final String NQ_GET = "App.get";
    public static final String NQ_SELECT_APPS_BY_NAME_VERSION = "App.select_profiles_by_name_version";
    public static final String NQ_SELECT_APPS_BY_NAME_VERSION_TYPES = "App.select_profiles_by_name_version_types";

    public static final String MANAGED_OBJECT_TYPE_APP = "App";

    // Files are linked through the appmdmfilerel join table rather than a column on the file; the
    // cascade list has no REMOVE, so deleting an app leaves its files in place. The list is loaded
    // lazily, on first access.
    @OneToMany(cascade = { CascadeType.PERSIST, CascadeType.DETACH, CascadeType.MERGE, CascadeType.REFRESH},
            targetEntity = MdmFile.class, fetch = FetchType.LAZY)
    @JoinTable(name = "appmdmfilerel",
               joinColumns = @JoinColumn(name = "managedobjectid", referencedColumnName = "managedobjectid"),
               inverseJoinColumns = @JoinColumn(name = "mdmfileid", referencedColumnName = "mdmfileid"))
    protected List<MdmFile> mdmFiles;

    // Optional, up to 255 characters; both the column and the validation accept null.
    @Column(name = "fileurl", nullable = true)
    @Size(max = 255)
    private String fileUrl;

    // Stored by constant name and required by the column, so an App must have its type set before
    // it is written.
    @Basic
    @Column(name = "apptype", nullable = false)
    @Enumerated(EnumType.STRING)
    private AppType appType;

    /**
     * App identifier.
     */
    @Column(name = "identifier", nullable = true)
    @Size(max = 255)
    private String identifier;

    // Optional; the category suggestion query above skips null and empty values of this field.
    @Column(name = "category", nullable = true)
    @Size(max = 255)
    private String category;

    // Whether the app is installed as a managed app.
    @Column(name = "managed", nullable = false)
    private Boolean managed = false;

    // Nullable and stored by constant name, so recommended_managed is written as exactly that
    // text.
    @Basic
    @Column(name = "recommendedstatus", nullable = true)
    @Enumerated(EnumType.STRING)
    private AppRecommendedStatus recommendedStatus;

    // devicegroups where the recommended status is set
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "appdevicegrouprel",
               joinColumns = { @JoinColumn(name = "managedobjectid", referencedColumnName = "managedobjectid")},
               inverseJoinColumns = { @JoinColumn(name = "devicegroupid", referencedColumnName = "devicegroupid")})
    protected List<DeviceGroup> assignedRecommendedDeviceGroups;

    // Tags every new instance with the app managed object type.
    public App() {
        setManagedObjectType(ManagedObjectType.app);
    }

    public List<MdmFile> getMdmFiles() {
        return mdmFiles;
    }

    public void setMdmFiles(List<MdmFile> mdmFiles) {
        this.mdmFiles = mdmFiles;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public AppType getAppType() {
        return appType;
    }

    public void setAppType(AppType appType) {
        this.appType = appType;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public AppRecommendedStatus getRecommendedStatus() {
        return recommendedStatus;
    }

    public void setRecommendedStatus(AppRecommendedStatus recommendedStatus) {
        this.recommendedStatus = recommendedStatus;
    }

    public List<DeviceGroup> getAssignedRecommendedDeviceGroups() {
        return assignedRecommendedDeviceGroups;
    }

    // The join rows in appdevicegrouprel follow this list; the relation has no cascade, so each
    // DeviceGroup in it must already be persisted when the app is flushed.
    public void setAssignedRecommendedDeviceGroups(List<DeviceGroup> assignedRecommendedDeviceGroups) {
        this.assignedRecommendedDeviceGroups = assignedRecommendedDeviceGroups;
    }

    @Override
    public String toString() {
        // Appends the base text, then only non-null fields; the file list is shown by its size,
        // and calling size() on the lazy list loads it. With only identifier "a.b" set, the tail
        // reads "identifier=a.b, ]".
        StringBuilder builder = new StringBuilder();
        builder.append("App [");
        builder.append(super.toString());

        if (mdmFiles != null) {
            builder.append("mdmFilesSize=");
            builder.append(mdmFiles.size());
            builder.append(", ");
        }

        if (fileUrl != null) {
            builder.append("fileUrl=");
            builder.append(fileUrl);
            builder.append(", ");
        }

        if (appType != null) {
            builder.append("appType=");
            builder.append(appType);
            builder.append(", ");
        }

        if (identifier != null) {
            builder.append("identifier=");
            builder.append(identifier);
            builder.append(", ");
        }

        if (recommendedStatus != null) {
            builder.append("recommendedStatus=");
            builder.append(recommendedStatus);
        }

        builder.append("]");
        return builder.toString();
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Boolean getManaged() {
        return managed;
    }

    // The field starts as false so a new App satisfies the NOT NULL column; passing null here
    // would leave nothing valid to write.
    public void setManaged(Boolean managed) {
        this.managed = managed;
    }
}
