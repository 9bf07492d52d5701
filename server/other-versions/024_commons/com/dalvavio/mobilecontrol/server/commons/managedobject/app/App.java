/*
 * Defines the App entity: a managed object of type app, stored in the app table with discriminator
 * value 0. It also holds the named JPQL queries used to find apps and to bulk-delete them. Most of
 * the selects keep results to one customer by requiring the app's managedObjectId to appear in
 * ManagedObjectCustomerRel for that customer id. The entity holds a file URL, app type, package
 * identifier, category and managed flag. It links MDM files and recommended device groups through
 * join tables. The OS platform is not stored; it is derived from the app type each time it is
 * requested.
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
 * App object
 */

@Entity
@EntityListeners({
    // JPA delivers lifecycle callbacks for App entities to AppListener.
    AppListener.class
})
@DiscriminatorValue("0")
@Table(name = "app")
@NamedQueries({
    // The customer-scoped lists are ordered by name. App.get returns a row only when the app
    // belongs to the customer in :param2, so an app id owned by another customer yields nothing.
    @NamedQuery(name = "App.select_all_for_customer", query = "SELECT this From App this where this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param1) order by this.name"),
    @NamedQuery(name = "App.get", query = "SELECT this From App this where this.managedObjectId=:param1 and this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param2)"),
    @NamedQuery(name = "App.select_all_for_customer_by_type", query = "SELECT this From App this where this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param1) and this.appType=:param2 order by this.name"),
    @NamedQuery(name = "App.select_all_for_customer_by_types", query = "SELECT this From App this where this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param1) and this.appType in :param2 order by this.name"),
    @NamedQuery(name = "App.select_profiles_by_name_version", query = "SELECT this From App this where this.name=:param1 and this.version=:param2 and this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param3)"),
    @NamedQuery(name = "App.select_profiles_by_name_version_types", query = "SELECT this From App this where this.name=:param1 and this.version=:param2 and this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param3) and this.appType in :param4"),
    @NamedQuery(name = App.NQ_SELECT_APP_CATEGROY_SUGGESTION, query = "SELECT DISTINCT this.category FROM App this left join this.assignedCustomers assignedCustomer WHERE assignedCustomer.customerId = :customerId AND this.category IS NOT NULL AND this.category <> '' AND this.category LIKE :query"),
    @NamedQuery(name = App.NQ_SELECT_BY_PLATFORM_AND_CONTAINERONLY,
            query = "SELECT mo FROM App mo "
                    + "WHERE mo.managedObjectId in (SELECT rel.id.managedObjectId FROM ManagedObjectCustomerRel rel WHERE rel.id.customerID=:param1) "
                    + "AND mo.appType IN (:param2) "
                    + "AND EXISTS (SELECT mop.managedObject.managedObjectId FROM ManagedObjectProperty mop WHERE mop.managedObject.managedObjectId = mo.managedObjectId AND mop.id.propertyKey='AndroidAppContainerOnlyInstall')"
                    + "AND ('true' = (SELECT mop.value FROM ManagedObjectProperty mop WHERE mop.managedObject.managedObjectId = mo.managedObjectId AND mop.id.propertyKey='AndroidAppContainerOnlyInstall') "
                    + " OR '1' = (SELECT mop.value FROM ManagedObjectProperty mop WHERE mop.managedObject.managedObjectId = mo.managedObjectId AND mop.id.propertyKey='AndroidAppContainerOnlyInstall'))"),
    @NamedQuery(name = App.NQ_SELECT_BY_PLATFORM_AND_NOT_CONTAINERONLY,
            query = "SELECT mo FROM App mo "
                    + "WHERE mo.managedObjectId in (SELECT rel.id.managedObjectId FROM ManagedObjectCustomerRel rel WHERE rel.id.customerID=:param1) "
                    + "AND mo.appType IN (:param2) "
                    + "AND (NOT EXISTS (SELECT mop.managedObject.managedObjectId FROM ManagedObjectProperty mop WHERE mop.managedObject.managedObjectId = mo.managedObjectId AND mop.id.propertyKey='AndroidAppContainerOnlyInstall')"
                    + " OR (EXISTS (SELECT mop.managedObject.managedObjectId FROM ManagedObjectProperty mop WHERE mop.managedObject.managedObjectId = mo.managedObjectId AND mop.id.propertyKey='AndroidAppContainerOnlyInstall') "
                    + "   AND 'false' = (SELECT mop.value FROM ManagedObjectProperty mop WHERE mop.managedObject.managedObjectId = mo.managedObjectId AND mop.id.propertyKey='AndroidAppContainerOnlyInstall'))"
                    + " OR (EXISTS (SELECT mop.managedObject.managedObjectId FROM ManagedObjectProperty mop WHERE mop.managedObject.managedObjectId = mo.managedObjectId AND mop.id.propertyKey='AndroidAppContainerOnlyInstall') "
                    + "   AND '0' = (SELECT mop.value FROM ManagedObjectProperty mop WHERE mop.managedObject.managedObjectId = mo.managedObjectId AND mop.id.propertyKey='AndroidAppContainerOnlyInstall')))"),
    @NamedQuery(name = App.NQ_DELETE_APPS_BY_CUSTOMER_ID, query = "DELETE FROM App mo WHERE mo.customer.customerId=:customerId"),
    @NamedQuery(name = App.NQ_DELETE_APPS_BY_CUSTOMER_ID_LIST, query = "DELETE FROM App mo WHERE mo.customer.customerId IN :customerIdList")
})
public class App extends ManagedObject {

	private static final long serialVersionUID = -5871789457708137678L;
	public static final String NQ_SELECT_ALL_FOR_CUSTOMER = "App.select_all_for_customer";
	public static final String NQ_SELECT_ALL_FOR_CUSTOMER_BY_TYPE = "App.select_all_for_customer_by_type";
	// Concatenation gives App.select_all_for_customer_by_types, which must stay equal to the
	// literal name used in the annotation.
	public static final String NQ_SELECT_ALL_FOR_CUSTOMER_BY_TYPES = NQ_SELECT_ALL_FOR_CUSTOMER + "_by_types";
	public static final String NQ_GET = "App.get";
	public static final String NQ_SELECT_APPS_BY_NAME_VERSION = "App.select_profiles_by_name_version";
	// Concatenation gives App.select_profiles_by_name_version_types, which must match the
	// annotation's literal name.
	public static final String NQ_SELECT_APPS_BY_NAME_VERSION_TYPES = NQ_SELECT_APPS_BY_NAME_VERSION + "_types";
	// The query joins the apps assigned to :customerId and returns distinct categories that are
	// neither null nor empty and match :query with LIKE, so the caller supplies any % wildcards.
	public static final String NQ_SELECT_APP_CATEGROY_SUGGESTION = "App.select_app_category_suggestion";
	// An app counts as container-only when its AndroidAppContainerOnlyInstall property exists with
	// the value 'true' or '1'; :param2 is a collection of app types.
	public static final String NQ_SELECT_BY_PLATFORM_AND_CONTAINERONLY = "App.select_by_platform_and_containeronly";
	// This query takes apps with no such property, or with the value 'false' or '0'. A stored
	// value outside those four, such as 'yes', puts the app in neither this list nor the
	// container-only one.
	public static final String NQ_SELECT_BY_PLATFORM_AND_NOT_CONTAINERONLY = "App.select_by_os_id_and_not_containeronly";
    // This is a bulk delete on the app's customer column, so AppListener callbacks and
    // relationship cascades do not run for the deleted apps.
    public static final String NQ_DELETE_APPS_BY_CUSTOMER_ID = "App.deleteByCustomerId";
    public static final String NQ_DELETE_APPS_BY_CUSTOMER_ID_LIST = "App.deleteByCustomerIdList";

    public static final String MANAGED_OBJECT_TYPE_APP = "App";

    // Category is free text of up to 255 characters, so these are simply values it may hold.
    public static final String CATEGORY_RECOMMENDED = "Recommended";
    public static final String CATEGORY_REQUIRED = "Required";

	// Every App starts with its managed object type set to app, so the type does not depend on
	// callers setting it.
	public App() {
		setManagedObjectType(ManagedObjectType.app);
	}	
	
	// Persist, detach, merge and refresh cascade to the linked files, but remove does not, so
	// removing an App through the entity manager leaves its MdmFile rows in place. The files load
	// lazily.
	@OneToMany(cascade = { CascadeType.PERSIST, CascadeType.DETACH, CascadeType.MERGE, CascadeType.REFRESH }, targetEntity = MdmFile.class, fetch = FetchType.LAZY)
	@JoinTable(name = "appmdmfilerel", joinColumns = { @JoinColumn(name = "managedobjectid", referencedColumnName = "managedobjectid") }, inverseJoinColumns = {
			@JoinColumn(name = "mdmfileid", referencedColumnName = "mdmfileid") })
	protected Set<MdmFile> mdmFiles;
	
	public Set<MdmFile> getMdmFiles() {
		return mdmFiles;
	}

	public void setMdmFiles(Set<MdmFile> mdmFiles) {
		this.mdmFiles = mdmFiles;
	}

	/**
	 * A url to a custom app.
	 */
	@Column(name = "fileurl", nullable = true)
    @Size(max=500)
	private String fileUrl;
	
	// This is a display form of the URL. A URL longer than 100 characters is cut to its first 100
	// and " ..." is appended: a 150-character URL becomes 104 characters. A URL of exactly 100
	// characters, or null, is returned unchanged.
	public String getFileUrlLengthLimited() {
	    if (this.fileUrl != null && this.fileUrl.length() > 100) {
    	        return this.fileUrl.substring(0, 100) + " ...";
    	} else {
    	    return this.fileUrl;
    	}
	}
	
	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

    // The column is non-null, and getOsPlatform derives the platform from this value.
    @Basic
    @Column(name = "apptype", nullable = false)
	private AppType appType;

	public AppType getAppType() {
		return appType;
	}

	public void setAppType(AppType appType) {
		this.appType = appType;
	}
	
	/**
	 * The package name of the app.
	 */
	@Column(name = "identifier", nullable = true)
    @Size(max=255)
	private String identifier;
	
	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	@Column(name = "category", nullable = true)
    @Size(max=255)
	private String category;
	
	// The default of false lets a new App meet the non-null column even when the flag is never
	// set.
	@Column(name = "managed", nullable = false)
	private Boolean managed = false;

    // No cascade is declared, so saving an App does not save new device groups; the
    // appdevicegrouprel table holds only the app-group pairs.
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "appdevicegrouprel", joinColumns = { @JoinColumn(name = "managedobjectid", referencedColumnName = "managedobjectid") }, inverseJoinColumns = {
            @JoinColumn(name = "devicegroupid", referencedColumnName = "devicegroupid") })
    protected Set<DeviceGroup> assignedRecommendedDeviceGroups;

    public Set<DeviceGroup> getAssignedRecommendedDeviceGroups() {
        return assignedRecommendedDeviceGroups;
    }

    public void setAssignedRecommendedDeviceGroups(Set<DeviceGroup> assignedRecommendedDeviceGroups) {
        this.assignedRecommendedDeviceGroups = assignedRecommendedDeviceGroups;
    }

    // Null fields are skipped, and the two relationship sets are left out, so building the string
    // does not touch the lazy collections. The superclass text is appended directly after "App [",
    // with no separator.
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
	
	// The platform is recomputed from appType on every call, so changing the app type changes the
	// platform reported.
	@Override
	public OsPlatform getOsPlatform() {
	    return ManagedObjectUtils.getOsPlatformByAppType(appType);
	}
}
