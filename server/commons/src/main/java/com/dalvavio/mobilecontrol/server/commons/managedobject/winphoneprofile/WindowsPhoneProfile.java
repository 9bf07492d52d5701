/*
 * Maps Windows Phone profiles to the winphoneprofile table as one subtype of ManagedObject, each
 * holding one MdmFile with the profile configuration. The named queries are run by name from
 * WindowsPhoneProfileDAO and others. They list a customer's profiles sorted by name with the file
 * fetched eagerly, and load one profile by id if the customer is assigned to it or owns it. They
 * also find a profile by name and version for uniqueness checks and bulk-delete by owning
 * customer. The constructor sets the type and getOsPlatform returns a fixed platform.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.winphoneprofile;

import com.dalvavio.mobilecontrol.server.commons.managedobject.IsProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * Discriminator "3" identifies phone profile rows in the ManagedObject hierarchy;
 * WindowsPhoneProfileRevision uses the same value in its own hierarchy.
 */
@Entity
@EntityListeners(WindowsPhoneProfileListener.class)
@DiscriminatorValue("3")
@Table(name = "winphoneprofile")
@NamedQueries({
        // param1 is the customer id; profiles assigned through ManagedObjectCustomerRel are
        // included even when another customer owns them, and LEFT JOIN FETCH keeps profiles that
        // have no file.
        @NamedQuery(
        name = WindowsPhoneProfile.NQ_SELECT_ALL_FOR_CUSTOMER,
        query = "SELECT this FROM WindowsPhoneProfile this " +
                "LEFT JOIN FETCH this.mdmFile WHERE "
                + "this.managedObjectId IN (SELECT rel.id.managedObjectId FROM ManagedObjectCustomerRel rel WHERE rel.id.customerID=:param1) ORDER BY this.name"),
        @NamedQuery(name = WindowsPhoneProfile.NQ_GET,
                query = "SELECT this From WindowsPhoneProfile this where this.managedObjectId=:param1 AND "
                        + "this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param2)"),
        @NamedQuery(name = WindowsPhoneProfile.NQ_GET_OWNED,
                query = "SELECT this From WindowsPhoneProfile this where this.managedObjectId=:param1 AND "
                        + "this.customer.customerId=:param2"),
        @NamedQuery(name = WindowsPhoneProfile.NQ_GET_BY_NAME_VERSION,
                query = "SELECT this From WindowsPhoneProfile this where this.name=:param1 AND this.version=:param2 AND "
                        + "this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param3)"),
        @NamedQuery(name = WindowsPhoneProfile.NQ_SELECT_ALL_CUSTOMERS_USING_PROPKEY_LIKE,
                query = "select distinct this.customer from CustomerProperty this where this.id.propertyKey like :param1 "
                        + "and this.value=:param2"),
        @NamedQuery(name = WindowsPhoneProfile.NQ_DELETE_MO_BY_CUSTOMER_ID_LIST,
                query = "DELETE FROM WindowsPhoneProfile mo WHERE mo.customer.customerId IN :customerIdList")})
public class WindowsPhoneProfile extends ManagedObject implements
                                                       IsProfile {

    private static final long serialVersionUID = 3260946130847591172L;

    public static final String NQ_SELECT_ALL_FOR_CUSTOMER = "WindowsPhoneProfile.select_all_for_customer";
    public static final String NQ_GET = "WindowsPhoneProfile.get";
    // Backs the uniqueness check: param1 name, param2 version, param3 customer, so two profiles
    // visible to one customer cannot share a name and version.
    public static final String NQ_GET_BY_NAME_VERSION =
            "WindowsPhoneProfile.get_by_name_version";
    public static final String NQ_GET_OWNED = "WindowsPhoneProfile.get_owned";

    // Despite the profile prefix, the query returns distinct Customer entities whose property key
    // matches the LIKE pattern param1 and whose value equals param2.
    public static final String NQ_SELECT_ALL_CUSTOMERS_USING_PROPKEY_LIKE =
            "WindowsPhoneProfile.select_all_customers_using_propkey_like";

    // Bulk JPQL delete by owner id; it runs in the database directly, so entity listeners and
    // cascades do not fire for removed profiles.
    public static final String NQ_DELETE_MO_BY_CUSTOMER_ID_LIST =
            "WindowsPhoneProfile.deleteByCustomerIdList";

    // REMOVE is not cascaded, so removing a profile keeps its MdmFile row, while persist and merge
    // of a profile carry over to a new or changed file.
    @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.DETACH,
            CascadeType.MERGE, CascadeType.REFRESH},
            targetEntity = MdmFile.class)
    private MdmFile mdmFile;

    public WindowsPhoneProfile() {
        setManagedObjectType(ManagedObjectType.winphoneProfile);
    }

    @Override
    public MdmFile getMdmFile() {
        return mdmFile;
    }

    @Override
    public void setMdmFile(MdmFile mdmFile) {
        this.mdmFile = mdmFile;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Prints only the file id, keeping the output short and skipping the file part entirely
        // when mdmFile is null.
        builder.append("WindowsPhoneProfile [");
        builder.append(super.toString());
        if (mdmFile != null) {
            builder.append("mdmFileId=");
            builder.append(mdmFile.getMdmFileId());
        }
        builder.append("]");
        return builder.toString();
    }

    @Override
    public OsPlatform getOsPlatform() {
        return OsPlatform.windowsphone;
    }

}
