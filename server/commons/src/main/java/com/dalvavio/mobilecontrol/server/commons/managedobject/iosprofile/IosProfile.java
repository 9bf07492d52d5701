package com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile;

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
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.EntityListeners;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * The Class IosProfile.
 */
@SuppressWarnings("cdi-ambiguous-dependency")
@Entity
@EntityListeners(IosProfileListener.class)
@DiscriminatorValue("1")
@Table(name = "iosprofile")
@NamedQueries({
        // Every customer-scoped query here matches through ManagedObjectCustomerRel, so a profile
        // shared with several customers is found by any of them. NQ_GET_OWNED instead checks the
        // owning customer. Only the full list fetch-joins mdmFile. The bulk DELETE runs as JPQL,
        // so entity listeners and cascades do not fire for the removed rows.
        @NamedQuery(name = IosProfile.NQ_SELECT_ALL_FOR_CUSTOMER, query = "SELECT this From IosProfile this"
                + " LEFT JOIN FETCH this.mdmFile"
                + " where this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel"
                + " where rel.id.customerID=:param1)"
                + " order by this.name"),
        @NamedQuery(name = IosProfile.NQ_SELECT_ALL_FOR_CUSTOMER_BY_TYPE, query = "SELECT this From IosProfile this"
                + " where this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel"
                + " where rel.id.customerID=:param1)"
                + " and this.iosProfileType in :param2"
                + " order by this.name"),
        @NamedQuery(name = IosProfile.NQ_GET, query = "SELECT this From IosProfile this where this.managedObjectId=:param1"
                + " and this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel"
                + " where rel.id.customerID=:param2)"),
        @NamedQuery(name = IosProfile.NQ_GET_BY_PROFILE_ID, query = "SELECT this From IosProfile this"
                + " where this.iosProfileIdentifier=:param1"
                + " and this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel"
                + " where rel.id.customerID=:param2)"),
        @NamedQuery(name = IosProfile.NQ_GET_BY_NAME_VERSION, query = "SELECT this From IosProfile this where this.name=:param1 and this.version=:param2 "
                + "and this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param3)"),
        @NamedQuery(name = IosProfile.NQ_GET_OWNED, query = "SELECT this From IosProfile this where this.managedObjectId=:param1"
                + " and this.customer.customerId=:param2"),
        @NamedQuery(name = IosProfile.NQ_SELECT_BY_ASSIGNEDCUSTOMERS_AND_PROPERTY_NOT_EXISTS,
                query = "SELECT DISTINCT this FROM IosProfile this LEFT JOIN  this.assignedCustomers ac WHERE ac.customerId=:param1 AND NOT EXISTS " +
                        "(SELECT prop.id.propertyKey FROM ManagedObjectProperty prop WHERE prop.id.managedObjectId=this.managedObjectId AND prop.id.propertyKey=:param2)"),
        @NamedQuery(name = IosProfile.NQ_DELETE_MO_BY_CUSTOMER_ID_LIST,
                query = "DELETE FROM IosProfile mo WHERE mo.customer.customerId IN :customerIdList")
})
public class IosProfile extends ManagedObject implements IsProfile {

    /**
     * generated serial.
     */
    private static final long serialVersionUID = -7072121985691770281L;

    /**
     * List all iosprofiles for a given customer.
     */
    public static final String NQ_SELECT_ALL_FOR_CUSTOMER = "IosProfile.select_all_for_customer";

    // param2 is a collection of IosProfileType matched with IN. Unlike the full list, mdmFile is
    // not fetch-joined here.
    public static final String NQ_SELECT_ALL_FOR_CUSTOMER_BY_TYPE = "IosProfile.select_all_for_customer_by_type";

    /**
     * Check if an iosprofile exists, which belongs to the currently active
     * customer.
     */
    public static final String NQ_GET = "IosProfile.get";

    // Matches on PayloadIdentifier within the customer's related profiles. The DAO uses it to
    // reject a second new profile with the same identifier.
    public static final String NQ_GET_BY_PROFILE_ID = "IosProfile.get_by_profileId";

    /**
     * Filter for managed objects with distinct name and version belonging to the supported customers
     */
    public static final String NQ_GET_BY_NAME_VERSION = "IosProfile.get_by_name_version";

    /**
     * Checks if selected iosProfile is owned by customerId
     */
    public static final String NQ_GET_OWNED = "IosProfile.get_owned";

    /**
     * deletes all managed objects for the given customer id list
     */
    public static final String NQ_DELETE_MO_BY_CUSTOMER_ID_LIST = "IosProfile.deleteByCustomerIdList";

    /**
     * Selects the iosprofiles assigned to a customer which do not have a property with a specific key
     */
    public static final String NQ_SELECT_BY_ASSIGNEDCUSTOMERS_AND_PROPERTY_NOT_EXISTS = "IosProfile.select_by_assignedcustomers_and_property_not_exists";
    /**
     * The type of the iOS profile
     */
    @Basic
    @Column(name = "iosprofiletype", nullable = false)
    @Enumerated(EnumType.STRING)
    private IosProfileType iosProfileType;

    /**
     * The mdm file containing the profile content
     */
    @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.DETACH, CascadeType.MERGE, CascadeType.REFRESH}, targetEntity = MdmFile.class)
    private MdmFile mdmFile;

    /**
     * The identifier of the profile
     */
    @Column(name = "iosprofileidentifier", nullable = false)
    @NotNull
    @Size(max = 255)
    private String iosProfileIdentifier;

    /**
     * Instantiates a new ios profile.
     */
    public IosProfile() {
        // The no-arg constructor fixes the managed object type to iosProfile. The duplicate path
        // still copies the original's type over it.
        super();
        setManagedObjectType(ManagedObjectType.iosProfile);
    }

    /**
     * Gets the type.
     * 
     * @return the type
     */
    public IosProfileType getIosProfileType() {
        return iosProfileType;
    }

    /**
     * Sets the type.
     * 
     * @param iosProfileType
     *            the new type
     */
    public void setIosProfileType(final IosProfileType iosProfileType) {
        this.iosProfileType = iosProfileType;
    }

    /**
     * Gets the mdm file.
     * 
     * @return the mdmFile
     */
    public MdmFile getMdmFile() {
        return mdmFile;
    }

    /**
     * Sets the mdm file.
     * 
     * @param mdmFile
     *            the mdmFile to set
     */
    public void setMdmFile(final MdmFile mdmFile) {
        // Persist and merge cascade to the file, but removal does not, so the MdmFile outlives the
        // profile. Revisions may reference the same MdmFile row.
        this.mdmFile = mdmFile;
    }

    /**
     * Value in plist / mobileconfig with Key='PayloadIdentifier'
     * 
     * @return the iosProfileIdentifier
     */
    public String getIosProfileIdentifier() {
        return iosProfileIdentifier;
    }

    /**
     * Value in plist / mobileconfig with Key='PayloadIdentifier'
     * 
     * @param iosProfileIdentifier
     *            the iosProfileIdentifier to set
     */
    public void setIosProfileIdentifier(final String iosProfileIdentifier) {
        // Column is non-null and limited to 255 characters. New profiles must not reuse an
        // identifier already visible to the same customer.
        this.iosProfileIdentifier = iosProfileIdentifier;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("IosProfile [");
        builder.append(super.toString());
        // Each field is null-checked because toString may run on a partly filled instance, such as
        // a new duplicate before its file is set.
        if (iosProfileType != null) {
            builder.append("iosProfileType=");
            builder.append(iosProfileType);
            builder.append(", ");
        }
        if (mdmFile != null) {
            builder.append("mdmFileId=");
            // Only the file id is logged, never the file content.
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

    /*
     * (non-Javadoc)
     * 
     * @see com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject#
     * getOsPlatform()
     */
    @Override
    public OsPlatform getOsPlatform() {
        // The platform is ios for every IosProfileType.
        return OsPlatform.ios;
    }
}
