/*
 * Maps an app record to the app table as a managed object subtype with discriminator value 0, and
 * declares the named JPQL queries that the DAO runs through the constant names on this class. Most
 * select queries limit rows to one customer through a subquery on ManagedObjectCustomerRel. The
 * two bulk deletes filter on the app's own customer reference instead. Files and recommended
 * device groups are held through join tables and load lazily, and the operating system platform is
 * derived from the app type rather than stored.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.app;

import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

import java.util.Set;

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
 * Enthaelt die Daten einer App.
 */

@Entity
@EntityListeners(value = AppListener.class)
@DiscriminatorValue("0")
@Table(name = "app")
@NamedQueries(
        value = {
                @NamedQuery(name = App.NQ_SELECT_ALL_FOR_CUSTOMER,
                        query = "SELECT this " +
                                "From App this " +
                                "where this.managedObjectId in " +
                                "(Select rel.id.managedObjectId from ManagedObjectCustomerRel rel " +
                                "where rel.id.customerID=:param1) " +
                                "order by this.name"),
                @NamedQuery(name = App.NQ_GET,
                        query = "SELECT this " +
                                "From App this " +
                                "where this.managedObjectId=:param1 " +
                                "and this.managedObjectId in " +
                                "(Select rel.id.managedObjectId from ManagedObjectCustomerRel rel " +
                                "where rel.id.customerID=:param2)"),
                @NamedQuery(name = App.NQ_SELECT_ALL_FOR_CUSTOMER_BY_TYPE,
                        query = "SELECT this " +
                                "From App this " +
                                "where this.managedObjectId in " +
                                "(Select rel.id.managedObjectId from ManagedObjectCustomerRel rel " +
                                "where rel.id.customerID=:param1) " +
                                "and this.appType=:param2 " +
                                "order by this.name"),
                @NamedQuery(name = "App.select_id_name_customerid_by_customerid_and_apptypes",
                        query = "SELECT NEW com.dalvavio.mobilecontrol.server.commons.centralexport.ObjectIdNameCustomerIdDTO(" +
                                "this.managedObjectId, this.name, this.customer.customerId) " +
                                "From App this " +
                                "where this.managedObjectId in " +
                                "(Select rel.id.managedObjectId from ManagedObjectCustomerRel rel " +
                                "where rel.id.customerID=:param1) " +
                                "and this.appType in :param2"),
                @NamedQuery(name = "App.select_name_customerid_by_assignedcustomers_and_appnames_and_apptypes",
                        query = "SELECT NEW com.dalvavio.mobilecontrol.server.commons.centralexport.NameCheckDTO(" +
                                "this.name, this.customer.customerId) " +
                                "From App this " +
                                "where this.managedObjectId in " +
                                "(Select rel.id.managedObjectId from ManagedObjectCustomerRel rel " +
                                "where rel.id.customerID=:param1) " +
                                "and this.name in :param2 and this.appType in :param3"),
                @NamedQuery(name = App.NQ_SELECT_ALL_FOR_CUSTOMER_BY_TYPES,
                        query = "SELECT this " +
                                "From App this " +
                                "where this.managedObjectId in " +
                                "(Select rel.id.managedObjectId from ManagedObjectCustomerRel rel " +
                                "where rel.id.customerID=:param1) " +
                                "and this.appType in :param2 " +
                                "order by this.name"),
                @NamedQuery(name = App.NQ_SELECT_APPS_BY_NAME_VERSION,
                        query = "SELECT this " +
                                "From App this " +
                                "where this.name=:param1 and this.version=:param2 and this.managedObjectId in " +
                                "(Select rel.id.managedObjectId from ManagedObjectCustomerRel rel " +
                                "where rel.id.customerID=:param3)"),
                @NamedQuery(name = App.NQ_SELECT_APPS_BY_NAME_VERSION_TYPES,
                        query = "SELECT this " +
                                "From App this " +
                                "where this.name=:param1 and this.version=:param2 and this.managedObjectId in " +
                                "(Select rel.id.managedObjectId from ManagedObjectCustomerRel rel " +
                                "where rel.id.customerID=:param3) " +
                                "and this.appType in :param4"),
                @NamedQuery(name = App.NQ_SELECT_APP_CATEGROY_SUGGESTION,
                        query = "SELECT DISTINCT this.category " +
                                "FROM App this " +
                                "left join this.assignedCustomers assignedCustomer " +
                                "WHERE assignedCustomer.customerId = :customerId " +
                                "AND this.category IS NOT NULL " +
                                "AND this.category <> '' " +
                                "AND this.category LIKE :query"),

                @NamedQuery(name = App.NQ_SELECT_BY_PLATFORM_AND_CONTAINERONLY,
                        query = "SELECT mo " +
                                "FROM App mo " +
                                "WHERE mo.managedObjectId " +
                                "in (SELECT rel.id.managedObjectId FROM ManagedObjectCustomerRel rel " +
                                "WHERE rel.id.customerID=:param1) " +
                                "AND mo.appType IN (:param2) " +
                                "AND EXISTS (SELECT mop.managedObject.managedObjectId " +
                                "FROM ManagedObjectProperty mop " +
                                "WHERE mop.managedObject.managedObjectId = mo.managedObjectId AND mop.id.propertyKey='"
                                + "AndroidAppContainerOnlyInstall" + "')" +
                                "AND ('true' = (SELECT mop.value " +
                                "FROM ManagedObjectProperty mop " +
                                "WHERE mop.managedObject.managedObjectId = mo.managedObjectId AND mop.id" +
                                ".propertyKey='" + "AndroidAppContainerOnlyInstall" +
                                "') " +
                                " OR '1' = (SELECT mop.value " +
                                "FROM ManagedObjectProperty mop " +
                                "WHERE mop.managedObject.managedObjectId = mo.managedObjectId AND mop.id" +
                                ".propertyKey='" + "AndroidAppContainerOnlyInstall" +
                                "')" +
                                ")"),

                @NamedQuery(name = App.NQ_SELECT_BY_PLATFORM_AND_NOT_CONTAINERONLY,
                        query = "SELECT mo " +
                                "FROM App mo " +
                                "WHERE mo.managedObjectId " +
                                "in (SELECT rel.id.managedObjectId FROM ManagedObjectCustomerRel rel " +
                                "WHERE rel.id.customerID=:param1) " +
                                "AND mo.appType IN (:param2) " +
                                "AND (NOT EXISTS (SELECT mop.managedObject.managedObjectId " +
                                "FROM ManagedObjectProperty mop " +
                                "WHERE mop.managedObject.managedObjectId = mo.managedObjectId AND mop.id.propertyKey='"
                                + "AndroidAppContainerOnlyInstall" + "') " +
                                " OR " +
                                "(EXISTS (SELECT mop.managedObject.managedObjectId " +
                                "FROM ManagedObjectProperty mop WHERE mop.managedObject.managedObjectId = mo" +
                                ".managedObjectId " +
                                "AND mop.id.propertyKey='" + "AndroidAppContainerOnlyInstall" +
                                "') " +
                                "   AND 'false' = (SELECT mop.value " +
                                "FROM ManagedObjectProperty mop " +
                                "WHERE mop.managedObject.managedObjectId = mo.managedObjectId AND mop.id" +
                                ".propertyKey='" + "AndroidAppContainerOnlyInstall" +
                                "')" +
                                ")" +
                                "  OR " +
                                "(EXISTS (SELECT mop.managedObject.managedObjectId " +
                                "FROM ManagedObjectProperty mop WHERE mop.managedObject.managedObjectId = mo" +
                                ".managedObjectId " +
                                "AND mop.id.propertyKey='" + "AndroidAppContainerOnlyInstall" +
                                "') " +
                                "   AND '0' = (SELECT mop.value " +
                                "FROM ManagedObjectProperty mop " +
                                "WHERE mop.managedObject.managedObjectId = mo.managedObjectId " +
                                "AND mop.id.propertyKey='" + "AndroidAppContainerOnlyInstall" +
                                "')" +
                                ")" +
                                ")"),

                @NamedQuery(name = App.NQ_DELETE_APPS_BY_CUSTOMER_ID,
                        query = "DELETE " +
                                "FROM App mo " +
                                "WHERE mo.customer.customerId=:customerId"),

                @NamedQuery(name = App.NQ_SELECT_BY_TYPE_APP_AND_MANAGEDOBJECTPROPERTY_KEY_EQUAL_AND_VALUE_IN,
                        query = "SELECT prop.managedObject " +
                                "FROM ManagedObjectProperty prop " +
                                "LEFT JOIN prop.managedObject mo " +
                                "WHERE TYPE(mo) = App " +
                                "AND prop.id.propertyKey=:param1 " +
                                "AND prop.value IN :param2"),
                @NamedQuery(name = App.NQ_SELECT_ALL_FOR_CUSTOMER_BY_IDENTIFIER,
                        query = "SELECT this " +
                                "From App this " +
                                "where this.identifier=:param2 AND this.managedObjectId in " +
                                "(Select rel.id.managedObjectId from ManagedObjectCustomerRel rel " +
                                "where rel.id.customerID=:param1)"),
                @NamedQuery(name = App.NQ_DELETE_APPS_BY_CUSTOMER_ID_LIST,
                        query = "DELETE " +
                                "FROM App mo " +
                                "WHERE mo.customer.customerId IN :customerIdList")
        })
public class App extends ManagedObject {
    // Lists every app linked to the customer in param1 through ManagedObjectCustomerRel, ordered
    // by name.
    public static final String NQ_SELECT_ALL_FOR_CUSTOMER = "App.select_all_for_customer";
    // param1 is the customer and param2 the identifier, matched exactly; results have no defined
    // order, and several apps may share one identifier.
    public static final String NQ_SELECT_ALL_FOR_CUSTOMER_BY_IDENTIFIER =
            "App.select_all_for_customer_by_identifier";
    // Like the list-all query but limited to the single app type in param2, still ordered by name.
    public static final String NQ_SELECT_ALL_FOR_CUSTOMER_BY_TYPE = "App.select_all_for_customer_by_type";
    // Takes a collection of app types in param2, so the file and link apps of one platform come
    // back in one ordered list.
    public static final String NQ_SELECT_ALL_FOR_CUSTOMER_BY_TYPES = "App.select_all_for_customer_by_types";
    // Returns the app with id param1 only if it is linked to customer param2, so a valid id that
    // belongs to another customer yields no row.
    public static final String NQ_GET = "App.get";
    // Matches name param1 and version param2 for customer param3, across all app types.
    public static final String NQ_SELECT_APPS_BY_NAME_VERSION = "App.select_profiles_by_name_version";
    // Same as the name and version query, plus a collection of app types in param4; the DAO's
    // duplicate check passes the file and link types of one platform here.
    public static final String NQ_SELECT_APPS_BY_NAME_VERSION_TYPES =
            "App.select_profiles_by_name_version_types";
    // Returns distinct, non-null, non-empty categories of apps joined to :customerId through
    // assignedCustomers that match the LIKE pattern :query; the DAO appends a percent sign, so
    // "Off" becomes "Off%" and finds "Office".
    public static final String NQ_SELECT_APP_CATEGROY_SUGGESTION =
            "App.select_app_category_suggestion";
    // Selects apps of customer param1 with a type in param2 whose AndroidAppContainerOnlyInstall
    // property exists and holds 'true' or '1'.
    public static final String NQ_SELECT_BY_PLATFORM_AND_CONTAINERONLY =
            "App.select_by_platform_and_containeronly";
    // Counterpart of the container-only query: the property is missing, or it holds 'false' or
    // '0'. An app whose property holds any other text, such as 'yes', appears in neither result.
    public static final String NQ_SELECT_BY_PLATFORM_AND_NOT_CONTAINERONLY =
            "App.select_by_os_id_and_not_containeronly";
    // A JPQL bulk delete keyed on the owning customer rather than the relation table; bulk
    // operations skip entity lifecycle callbacks, including the attached listener, and leave
    // already loaded entities in memory unchanged.
    public static final String NQ_DELETE_APPS_BY_CUSTOMER_ID = "App.deleteByCustomerId";
    // Finds App-typed managed objects whose property named param1 has a value in param2; there is
    // no customer condition, so the result spans all customers.
    public static final String NQ_SELECT_BY_TYPE_APP_AND_MANAGEDOBJECTPROPERTY_KEY_EQUAL_AND_VALUE_IN =
            "App.select_by_type_app_and_managedobjectproperty_key_equal_and_value_in";
    // Bulk variant of the customer delete that takes a collection of customer ids in
    // :customerIdList.
    public static final String NQ_DELETE_APPS_BY_CUSTOMER_ID_LIST = "App.deleteByCustomerIdList";

    private static final long serialVersionUID = -5871789457708137678L;
    public static final String MANAGED_OBJECT_TYPE_APP = "App";
    public static final String CATEGORY_RECOMMENDED = "Recommended";
    public static final String CATEGORY_REQUIRED = "Required";

    // Files of the app, held through join table appmdmfilerel. Persist, merge, detach and refresh
    // cascade, but remove does not, so deleting an app through JPA leaves its files in place. The
    // set loads lazily, so reading it after the persistence context has closed can fail.
    @OneToMany(cascade = {CascadeType.PERSIST, CascadeType.DETACH, CascadeType.MERGE, CascadeType.REFRESH},
            targetEntity = MdmFile.class,
            fetch = FetchType.LAZY)
    @JoinTable(name = "appmdmfilerel", joinColumns = {@JoinColumn(name = "managedobjectid",
            referencedColumnName = "managedobjectid")},

            inverseJoinColumns = {@JoinColumn(name = "mdmfileid",
                    referencedColumnName = "mdmfileid")})
    protected Set<MdmFile> mdmFiles;

    // Optional, and validated to at most 500 characters.
    @Column(name = "fileurl", nullable = true)
    @Size(max = 500)
    private String fileUrl;

    // Stored by name, as in the rest of the schema.
    @Basic
    @Column(name = "apptype", nullable = false)
    @Enumerated(EnumType.STRING)
    private AppType appType;

    // Optional and at most 255 characters; listAllUniqueApps in the DAO skips apps where it is
    // null or empty, and listByCustomerAndIdentifier matches it exactly.
    @Column(name = "identifier", nullable = true)
    @Size(max = 255)
    private String identifier;

    // Free text; the category suggestion query reads the distinct non-empty values of this column.
    @Column(name = "category", nullable = true)
    @Size(max = 255)
    private String category;

    // Starts at false, so a new app fills the non-null column without an explicit value.
    @Column(name = "managed", nullable = false)
    private Boolean managed = false;

    // Device groups the app is recommended to, held through appdevicegrouprel and loaded lazily.
    // Groups of several customers can be in this set; the DAO's saveGroupAssigment adds or removes
    // only the groups of the customer it is given.
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "appdevicegrouprel", joinColumns = {@JoinColumn(name = "managedobjectid",
            referencedColumnName = "managedobjectid")},

            inverseJoinColumns = {@JoinColumn(name = "devicegroupid",
                    referencedColumnName = "devicegroupid")})
    protected Set<DeviceGroup> assignedRecommendedDeviceGroups;


    // Sets the managed object type when the object is built, so a new App carries the app type
    // without the caller setting it.
    public App() {
        super();
        setManagedObjectType(ManagedObjectType.app);
    }

    public Set<MdmFile> getMdmFiles() {
        return this.mdmFiles;
    }

    public void setMdmFiles(Set<MdmFile> mdmFiles) {
        this.mdmFiles = mdmFiles;
    }

    // Display variant that shortens long URLs: a 150-character URL becomes its first 100
    // characters plus " ...", 104 characters in all. URLs of 100 characters or fewer, and null,
    // are returned unchanged.
    public String getFileUrlLengthLimited() {
        if (fileUrl != null) {
            if (fileUrl.length() > 100) {
                return fileUrl.substring(0, 100) + " ...";
            }
        }
        return fileUrl;
    }

    /**
     * @return the fileUrl
     */
    public String getFileUrl() {
        return fileUrl;
    }

    /**
     * @param fileUrl the fileUrl to set
     */
    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    /**
     * @return the appType
     */
    public AppType getAppType() {
        return appType;
    }

    /**
     * @param appType the appType to set
     */
    public void setAppType(AppType appType) {
        this.appType = appType;
    }

    /**
     * @return the identifier
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * @param identifier the identifier to set
     */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }


    public Set<DeviceGroup> getAssignedRecommendedDeviceGroups() {
        return assignedRecommendedDeviceGroups;
    }


    public void setAssignedRecommendedDeviceGroups(Set<DeviceGroup> assignedRecommendedDeviceGroups) {
        this.assignedRecommendedDeviceGroups = assignedRecommendedDeviceGroups;
    }


    // Appends only the non-null fields, each followed by ", " except managed, so a null managed
    // leaves the text ending in ", ]". The field list follows the superclass output with no
    // separator.
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("App [");
        builder.append(super.toString());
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
        if (category != null) {
            builder.append("category=");
            builder.append(category);
            builder.append(", ");
        }
        if (managed != null) {
            builder.append("managed=");
            builder.append(managed);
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

    public void setManaged(Boolean managed) {
        this.managed = managed;
    }

    // Derives the platform from the app type through ManagedObjectUtils on every call, so it
    // changes whenever the app type changes.
    @Override
    public OsPlatform getOsPlatform() {
        return ManagedObjectUtils.getOsPlatformByAppType(appType);
    }

}
