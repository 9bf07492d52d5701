/*
 * Maps an Android profile to the androidprofile table as a ManagedObject subtype that points at
 * one MdmFile and carries a required identifier and a profile type. The named queries scope reads
 * by customer, mostly through ManagedObjectCustomerRel rows, and the NQ_ constants hold query
 * names for them. AndroidProfileListener runs before insert and update to copy the auditing user
 * onto the linked file, and AndroidProfileRevision copies the same three fields into a snapshot.
 */
package com.dalvavio.mobilecontrol.server.managedobject.androidprofile;

import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;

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
 * Discriminator value "2" marks this subtype's rows within the ManagedObject hierarchy.
 * "AndroidProfile.get" matches a customer through a ManagedObjectCustomerRel row, while
 * "AndroidProfile.get_owned" matches the customer stored on the entity itself, so a profile
 * related to a customer but not owned by it is returned by the first query and not by the second.
 */
@Entity
@EntityListeners(AndroidProfileListener.class)
@DiscriminatorValue("2")
@Table(name = "androidprofile")
@NamedQueries({ @NamedQuery(name = "AndroidProfile.select_all_for_customer",
        query = "SELECT this From AndroidProfile this where this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param1) order by this.name"),

        @NamedQuery(name = "AndroidProfile.get",
                query = "SELECT this From AndroidProfile this where this.managedObjectId=:param1 and this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param2)"),

        @NamedQuery(name = "AndroidProfile.get_owned",
                query = "SELECT this From AndroidProfile this where this.managedObjectId=:param1 and this.customer.customerId=:param2"),

        @NamedQuery(name = "AndroidProfile.count_profiles_by_id",
                query = "SELECT this From AndroidProfile this where this.androidProfileIdentifier=:param1 and this.managedObjectId in "
                + "(Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param2)"),

        @NamedQuery(name = "AndroidProfile.select_profiles_by_name_version",
                query = "SELECT this From AndroidProfile this where this.name=:param1 and this.version=:param2 and this.managedObjectId in "
                + "(Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param3)")

})
public class AndroidProfile extends ManagedObject {

    private static final long serialVersionUID = 4569181952633095328L;

    public static final String NQ_SELECT_ALL_FOR_CUSTOMER = "AndroidProfile.select_all_for_customer";
    public static final String NQ_GET = "AndroidProfile.get";
    public static final String NQ_COUNT_PROFILES_BY_ID = "AndroidProfile.count_profiles_by_id";
    public static final String NQ_SELECT_PROFILES_BY_NAME_VERSION = "AndroidProfile.select_profiles_by_name_version";
    public static final String NQ_GET_PROFILES_BY_OS_AND_TYPE = "AndroidProfile.select_profiles_by_os_and_type";
    public static final String NQ_GET_OWNED = "AndroidProfile.get_owned";

    public static final String MANAGED_OBJECT_TYPE_ANDROIDPROFILE = "androidProfile";

    // The cascade list has no REMOVE, so deleting a profile leaves its MdmFile row in place, while
    // persist, merge, detach and refresh on the profile carry over to the file.
    @OneToOne (cascade =  { CascadeType.PERSIST, CascadeType.DETACH, CascadeType.MERGE, CascadeType.REFRESH}, targetEntity = MdmFile.class)
    private MdmFile mdmFile;

    // Bean Validation rejects a null value or one longer than 255 characters, and the column is
    // NOT NULL as well.
    @Column(name = "androidprofileidentifier", nullable = false)
    @NotNull
    @Size(max = 255)
    private String androidProfileIdentifier;

    // Stored as the enum constant's name, so renaming an AndroidProfileType constant would no
    // longer match existing rows, while reordering the constants is harmless.
    @Basic
    @Column(name = "androidprofiletype", nullable = false)
    @Enumerated(EnumType.STRING)
    private AndroidProfileType androidProfileType;

    // Tags every new instance with the androidProfile managed object type before any other field
    // is set.
    public AndroidProfile() {
        setManagedObjectType(ManagedObjectType.androidProfile);
    }

    public MdmFile getMdmFile() {
        return mdmFile;
    }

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

    @Override
    public String toString() {
        // Only non-null fields are appended after the base text, and the file appears by its id
        // alone; with identifier "p1", file id 7 and no type, the tail is "mdmFileId=7,
        // androidProfileIdentifier=p1]", while a null identifier after a set file leaves the text
        // ending in ", ]".
        StringBuilder builder = new StringBuilder();
        builder.append("AndroidProfile [");
        builder.append(super.toString());

        if (androidProfileType != null) {
            builder.append("androidProfileType=");
            builder.append(androidProfileType);
            builder.append(", ");
        }

        if (mdmFile != null) {
            builder.append("mdmFileId=");
            builder.append(mdmFile.getMdmFileId());
            builder.append(", ");
        }

        if (androidProfileIdentifier != null) {
            builder.append("androidProfileIdentifier=");
            builder.append(androidProfileIdentifier);
        }

        builder.append("]");
        return builder.toString();
    }

}
