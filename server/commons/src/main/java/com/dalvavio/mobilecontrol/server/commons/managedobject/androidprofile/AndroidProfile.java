/*
 * Persists an Android configuration profile as a subtype of the shared managed object, storing its
 * identifier, its type and a one-to-one link to the stored file that holds the configuration
 * content. Most named queries limit results to profiles whose managed object id appears in the
 * customer relation table for the given customer, so assigned profiles are found as well as owned
 * ones. The owned lookup instead matches the owning customer directly. The DAO picks queries by
 * these constant names, and the revision entity copies the three profile fields when a snapshot is
 * taken.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile;

import com.dalvavio.mobilecontrol.server.commons.managedobject.IsProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Value object for a Android profile
 * The configuration data of the profile is kept as MdmFile.
 */
@Entity
@EntityListeners(AndroidProfileListener.class)
@DiscriminatorValue(value = "2")
@Table(name = "androidprofile")
@NamedQueries({
        // LEFT JOIN FETCH loads the file together with each profile in one query, and still
        // returns profiles that have no file; results are sorted by name.
        @NamedQuery(name = AndroidProfile.NQ_SELECT_ALL_FOR_CUSTOMER,
                query = "SELECT this From AndroidProfile this"
                        + " LEFT JOIN FETCH this.mdmFile"
                        + " WHERE this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param1) order by this.name"),
        @NamedQuery(name = AndroidProfile.NQ_GET,
                query = "SELECT this From AndroidProfile this where this.managedObjectId=:param1 and this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param2)"),
        @NamedQuery(name = AndroidProfile.NQ_GET_OWNED, query = "SELECT this From AndroidProfile this where this.managedObjectId=:param1 and this.customer.customerId=:param2"),
        @NamedQuery(name = AndroidProfile.NQ_COUNT_PROFILES_BY_ID, query = "SELECT this From AndroidProfile this where this.androidProfileIdentifier=:param1 and this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param2)"),
        @NamedQuery(name = AndroidProfile.NQ_SELECT_PROFILES_BY_NAME_VERSION, query = "SELECT this From AndroidProfile this where this.name=:param1 and this.version=:param2 and this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param3)"),
        @NamedQuery(name = AndroidProfile.NQ_SELECT_ALL_FOR_CUSTOMER_BY_TYPE,
                query = "SELECT this From AndroidProfile this"
                        + " where this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel"
                        + " where rel.id.customerID=:param1) and this.androidProfileType in :param2 order by this.name")
})
public class AndroidProfile extends ManagedObject implements IsProfile {

    private static final long serialVersionUID = 4569181952633095328L;

    // Each constant is passed to em.createNamedQuery and must equal a name declared in
    // @NamedQueries. For NQ_GET, param1 is the managed object id and param2 the customer id. For
    // the name/version query, param1 is the name, param2 the version and param3 the customer id.
    public static final String NQ_SELECT_ALL_FOR_CUSTOMER = "AndroidProfile.select_all_for_customer";
    public static final String NQ_GET = "AndroidProfile.get";
    public static final String NQ_COUNT_PROFILES_BY_ID = "AndroidProfile.count_profiles_by_id";
    public static final String NQ_SELECT_PROFILES_BY_NAME_VERSION = "AndroidProfile.select_profiles_by_name_version";
    public static final String NQ_GET_PROFILES_BY_OS_AND_TYPE = "AndroidProfile.select_profiles_by_os_and_type";
    public static final String NQ_SELECT_ALL_FOR_CUSTOMER_BY_TYPE = "AndroidProfile.select_all_for_customer_by_type";
    // Compares customer.customerId itself, so a profile that is only assigned to the customer
    // through the relation table is not returned here.
    public static final String NQ_GET_OWNED = "AndroidProfile.get_owned";

    public static final String MANAGED_OBJECT_TYPE_ANDROIDPROFILE = "androidProfile";

    // REMOVE is not in the cascade set, so removing a profile leaves its file row in place.
    // PERSIST is in the set, so a new profile also persists a new, unsaved file attached to it.
    @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.DETACH, CascadeType.MERGE, CascadeType.REFRESH}, targetEntity = MdmFile.class)
    private MdmFile mdmFile;

    // Bean validation rejects a null value before insert, and the column forbids it too; at most
    // 255 characters.
    @Column(name = "androidprofileidentifier", nullable = false)
    @NotNull
    @Size(max = 255)
    private String androidProfileIdentifier;

    // Stored as the constant's name, so renaming a constant leaves existing rows unreadable, while
    // reordering the constants changes nothing.
    @Basic
    @Column(name = "androidprofiletype", nullable = false)
    @Enumerated(EnumType.STRING)
    private AndroidProfileType androidProfileType;

    public AndroidProfile() {
        super();
        // Set in the constructor so every instance, including those the JPA provider builds,
        // carries the androidProfile type without callers setting it.
        setManagedObjectType(ManagedObjectType.androidProfile);
    }

    @Override
    public MdmFile getMdmFile() {
        return mdmFile;
    }

    @Override
    public void setMdmFile(MdmFile mdmFile) {
        this.mdmFile = mdmFile;
    }

    public String getAndroidProfileIdentifier() {
        return androidProfileIdentifier;
    }

    public void setAndroidProfileIdentifier(String androidProfileIdentifier) {
        this.androidProfileIdentifier = androidProfileIdentifier;
    }

    public AndroidProfileType getAndroidProfileType() {
        return androidProfileType;
    }

    public void setAndroidProfileType(AndroidProfileType androidProfileType) {
        this.androidProfileType = androidProfileType;
    }


    // Appends only the fields that are not null, and shows the file by its id only. Example: type
    // DEVICE_CONFIGURATION, no file and identifier "abc" gives "AndroidProfile [" +
    // super.toString() + "androidProfileType=DEVICE_CONFIGURATION, androidProfileIdentifier=abc]".
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AndroidProfile [");
        builder.append(super.toString());

        if (this.androidProfileType != null) {
            builder.append("androidProfileType=");
            builder.append(androidProfileType);
            builder.append(", ");
        }

        if (this.mdmFile != null) {
            builder.append("mdmFileId=");
            builder.append(mdmFile.getMdmFileId());
            builder.append(", ");
        }

        if (this.androidProfileIdentifier != null) {
            builder.append("androidProfileIdentifier=");
            builder.append(androidProfileIdentifier);
        }

        builder.append("]");
        return builder.toString();
    }

    // Fixed for every instance, whatever its profile type.
    @Override
    public OsPlatform getOsPlatform() {
        return OsPlatform.android;
    }

}
