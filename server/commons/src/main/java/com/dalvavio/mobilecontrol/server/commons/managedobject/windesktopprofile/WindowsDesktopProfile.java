/*
 * Maps the Windows Desktop profile, a managed object whose settings live in a single MdmFile,
 * stored in the windesktopprofile table under discriminator "6". The constructor fixes the managed
 * object type, and getOsPlatform always reports windowsdesktop. The named queries let the DAO look
 * profiles up by customer assignment, by ownership or by name and version, and delete them in bulk
 * per customer list.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.windesktopprofile;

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
 * The listener class attached here receives the JPA lifecycle callbacks for every profile of this
 * type.
 */
@Entity
@EntityListeners(WindowsDesktopProfileListener.class)
@DiscriminatorValue("6")
@Table(name = "windesktopprofile")
@NamedQueries({@NamedQuery(name = WindowsDesktopProfile.NQ_SELECT_ALL_FOR_CUSTOMER, query = "SELECT this FROM WindowsDesktopProfile this "
        + "LEFT JOIN FETCH this.mdmFile "
        + "WHERE this.managedObjectId in (SELECT rel.id.managedObjectId FROM ManagedObjectCustomerRel rel WHERE rel.id.customerID=:param1) "
        + "ORDER BY this.name"),
        @NamedQuery(name = WindowsDesktopProfile.NQ_GET, query = "SELECT this From WindowsDesktopProfile this where this.managedObjectId=:param1 and "
                + "this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param2)"),
        @NamedQuery(name = WindowsDesktopProfile.NQ_GET_OWNED, query = "SELECT this From WindowsDesktopProfile this where this.managedObjectId=:param1 and this.customer.customerId=:param2"),
        @NamedQuery(name = WindowsDesktopProfile.NQ_GET_BY_NAME_VERSION, query = "SELECT this From WindowsDesktopProfile this where this.name=:param1 and this.version=:param2 and "
                + "this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param3)"),
        @NamedQuery(name = WindowsDesktopProfile.NQ_SELECT_ALL_CUSTOMERS_USING_PROPKEY_LIKE, query = "select distinct this.customer from CustomerProperty this where this.id.propertyKey like :param1 and this.value=:param2"),
        @NamedQuery(name = WindowsDesktopProfile.NQ_DELETE_MO_BY_CUSTOMER_ID_LIST, query = "DELETE FROM WindowsDesktopProfile mo WHERE mo.customer.customerId IN :customerIdList")})
public class WindowsDesktopProfile extends ManagedObject implements IsProfile {

    private static final long serialVersionUID = -6009824653973197244L;

    // Lists every profile assigned to customer param1 through ManagedObjectCustomerRel, fetching
    // the file in the same query and ordering by name.
    public static final String NQ_SELECT_ALL_FOR_CUSTOMER = "WindowsDesktopProfile.select_all_for_customer";
    // NQ_GET matches profiles assigned to customer param2, while NQ_GET_OWNED matches only those
    // whose owning customer is param2.
    public static final String NQ_GET = "WindowsDesktopProfile.get";
    // Used for uniqueness checks: name param1 and version param2 among the profiles assigned to
    // customer param3.
    public static final String NQ_GET_BY_NAME_VERSION = "WindowsDesktopProfile.get_by_name_version";
    public static final String NQ_GET_OWNED = "WindowsDesktopProfile.get_owned";
    // Queries CustomerProperty, not profiles, returning distinct customers that have a key
    // matching the LIKE pattern param1 with the exact value param2.
    public static final String NQ_SELECT_ALL_CUSTOMERS_USING_PROPKEY_LIKE = "WindowsDesktopProfile.select_all_customers_using_propkey_like";
    public static final String NQ_DELETE_MO_BY_CUSTOMER_ID_LIST = "WindowsDesktopProfile.deleteByCustomerIdList";

    // Persist, merge, detach and refresh cascade to the file, but removal does not, so deleting a
    // profile through JPA leaves its MdmFile row.
    @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.DETACH, CascadeType.MERGE, CascadeType.REFRESH},
            targetEntity = MdmFile.class)
    private MdmFile mdmFile;

    // Setting the type here means every new instance, including those JPA loads, reports
    // windesktopProfile before any field is filled.
    public WindowsDesktopProfile() {
        super();
        this.setManagedObjectType(ManagedObjectType.windesktopProfile);
    }

    @Override
    public MdmFile getMdmFile() {
        return this.mdmFile;
    }

    @Override
    public void setMdmFile(MdmFile mdmFile) {
        this.mdmFile = mdmFile;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("WindowsDesktopProfile [");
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
        return OsPlatform.windowsdesktop;
    }
}
