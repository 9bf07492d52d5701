/*
 * Persists an iOS profile as a ManagedObject subtype in table iosprofile, adding a profile type, a
 * required identifier and a one-to-one link to an MdmFile. The constructor stamps the managed
 * object type. The named queries read profiles back, limited to a customer. IosProfileListener
 * copies the profile's inserting or updating user onto the linked file at each persist and update,
 * so the file must be set before saving. IosProfileRevision snapshots the same three fields.
 */
package com.dalvavio.mobilecontrol.server.managedobject.iosprofile;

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
 * Discriminator value 1 marks rows of this subtype within the ManagedObject hierarchy; changing it
 * would leave rows already saved mapped to another subtype or to none.
 */
@Entity
@EntityListeners(value = {IosProfileListener.class,})
@DiscriminatorValue("1")
@Table(name = "iosprofile")
@NamedQueries(
        {
                // Except for NQ_GET_OWNED, each query filters through ManagedObjectCustomerRel, so
                // every customer related to a profile can find it. Parameter meanings differ per
                // query: NQ_GET_BY_NAME_VERSION binds name, version and customer ID as param1 to
                // param3, and NQ_SELECT_ALL_FOR_CUSTOMER_BY_TYPE takes a collection of
                // IosProfileType as param2.
                @NamedQuery(name = IosProfile.NQ_SELECT_ALL_FOR_CUSTOMER, query = "SELECT this From IosProfile this "
                        + "where this.managedObjectId in (Select rel.id.managedObjectId "
                        + "from ManagedObjectCustomerRel rel where rel.id.customerID=:param1) order by this.name"),

                @NamedQuery(name = IosProfile.NQ_SELECT_ALL_FOR_CUSTOMER_BY_TYPE, query = "SELECT this From IosProfile this "
                        + "where this.managedObjectId in (Select rel.id.managedObjectId "
                        + "from ManagedObjectCustomerRel rel where rel.id.customerID=:param1) and this."
                        + "iosProfileType in :param2 order by this.name"),

                @NamedQuery(name = IosProfile.NQ_GET, query = "SELECT this From IosProfile this where this.managedObjectId"
                        + "=:param1 and this.managedObjectId in (Select rel.id.managedObjectId from "
                        + "ManagedObjectCustomerRel rel "
                        + "where rel.id.customerID=:param2)"),

                @NamedQuery(name = IosProfile.NQ_GET_BY_PROFILE_ID, query = "SELECT this From IosProfile this where this.iosProfileIdentifier=:param1 " +
                        "and this.managedObjectId"
                        + " in (Select rel.id.managedObjectId from "
                        + "ManagedObjectCustomerRel rel "
                        + "where rel.id.customerID=:param2)"),

                @NamedQuery(name = IosProfile.NQ_GET_BY_NAME_VERSION, query = "SELECT this From IosProfile this where this.name=:param1 " +
                        "and this.version=:param2 " +
                        "and this.managedObjectId"
                        + " in (Select rel.id.managedObjectId from "
                        + "ManagedObjectCustomerRel rel "
                        + "where rel.id.customerID=:param3)"),

                @NamedQuery(name = IosProfile.NQ_GET_OWNED, query = "SELECT this From IosProfile this where this." +
                        "managedObjectId=:param1 and this." +
                        "customer.customerId=:param2"),
        })

public class IosProfile extends ManagedObject {


    private static final long serialVersionUID = -7072121985691770281L;
    public static final String NQ_SELECT_ALL_FOR_CUSTOMER = "IosProfile.select_all_for_customer";
    public static final String NQ_SELECT_ALL_FOR_CUSTOMER_BY_TYPE = "IosProfile.select_all_for_customer_by_type";
    public static final String NQ_GET = "IosProfile.get";
    public static final String NQ_GET_BY_PROFILE_ID = "IosProfile.get_by_profileId";
    public static final String NQ_GET_BY_NAME_VERSION = "IosProfile.get_by_name_version";
    // Unlike the other queries, NQ_GET_OWNED matches only when param2 is the ID of the profile's
    // own customer field, ignoring the relation table, so a profile that is only related to a
    // customer is not returned.
    public static final String NQ_GET_OWNED = "IosProfile.get_owned";

    // Stored by enum name rather than ordinal, so reordering IosProfileType does no harm, but
    // renaming a constant breaks rows already saved.
    @Basic
    @Column(name = "iosprofiletype", nullable = false)
    @Enumerated(EnumType.STRING)
    private IosProfileType iosProfileType;


    // Cascade covers persist, merge, detach and refresh but not remove: saving a new profile also
    // saves a new file, while deleting the profile leaves the file row in place.
    @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.DETACH, CascadeType.MERGE, CascadeType.REFRESH}, targetEntity = MdmFile.class)
    private MdmFile mdmFile;

    // Required and at most 255 characters, enforced both by bean validation and by the not-null
    // column.
    @Column(name = "iosprofileidentifier", nullable = false)
    @NotNull
    @Size(max = 255)
    private String iosProfileIdentifier;

    // Runs for new instances and for JPA loading alike, so each instance carries the iosProfile
    // managed object type.
    public IosProfile() {
        super();
        this.setManagedObjectType(ManagedObjectType.iosProfile);
    }

    public IosProfileType getIosProfileType() {
        return iosProfileType;
    }

    public void setIosProfileType(IosProfileType iosProfileType) {
        this.iosProfileType = iosProfileType;
    }

    public MdmFile getMdmFile() {
        return mdmFile;
    }

    public void setMdmFile(MdmFile mdmFile) {
        this.mdmFile = mdmFile;
    }

    public String getIosProfileIdentifier() {
        return iosProfileIdentifier;
    }

    public void setIosProfileIdentifier(String iosProfileIdentifier) {
        this.iosProfileIdentifier = iosProfileIdentifier;
    }

    @Override
    public String toString() {
        // Appends the base class text plus only the non-null own fields, and shows the file by its
        // ID alone rather than printing the whole MdmFile.
        StringBuilder builder = new StringBuilder();
        builder.append("IosProfile [");
        builder.append(super.toString());
        if (iosProfileType != null) {
            builder.append("iosProfileType=");
            builder.append(iosProfileType);
            builder.append(", ");
        }
        if (mdmFile != null) {
            builder.append("mdmFileId=");
            builder.append(mdmFile.getMdmFileId());
            builder.append(", ");
        }
        if (iosProfileIdentifier != null) {
            builder.append("iosProfileIdentifier=");
            builder.append(iosProfileIdentifier);
        }
        builder.append("]");
        return builder.toString();
    }

}
