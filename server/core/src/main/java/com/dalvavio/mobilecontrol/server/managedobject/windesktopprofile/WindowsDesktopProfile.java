/*
 * Maps a Windows desktop profile to the windesktopprofile table as a ManagedObject subtype; its
 * only extra data is its MdmFile. The named queries find profiles for a customer in two ways:
 * through ManagedObjectCustomerRel rows, or through the owning customer. They also give the file
 * cleaner the file ids that profiles and revisions still hold.
 */
package com.dalvavio.mobilecontrol.server.managedobject.windesktopprofile;

import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * A Windows desktop profile. Discriminator "6" marks this subtype within the ManagedObject
 * hierarchy; WindowsDesktopProfileRevision uses the same value in the revision hierarchy.
 */
@Entity
@EntityListeners(WindowsDesktopProfileListener.class)
@DiscriminatorValue("6")
@Table(name = "windesktopprofile")
@NamedQueries({
// Each query binds its values as param1, param2 and so on, in the order they appear in the JPQL.
@NamedQuery(name = WindowsDesktopProfile.NQ_SELECT_ALL_FOR_CUSTOMER, query = "SELECT this From WindowsDesktopProfile this " +
 		"where this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param1) " +
 		"order by this.name"),
 
@NamedQuery(name = WindowsDesktopProfile.NQ_GET, query = "SELECT this From WindowsDesktopProfile this " +
 		"where this.managedObjectId=:param1 and this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel " +
 		"where rel.id.customerID=:param2)"),

 @NamedQuery(name = WindowsDesktopProfile.NQ_GET_BY_NAME_VERSION, query = "SELECT this From WindowsDesktopProfile this " +
 		"where this.name=:param1 and this.version=:param2 and this.managedObjectId in " +
 		"(Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param3)"),
 		
 		@NamedQuery(name = WindowsDesktopProfile.NQ_GET_OWNED, query = "SELECT this From WindowsDesktopProfile this " +
 		"where this.managedObjectId=:param1 and this.customer.customerId=:param2"),
@NamedQuery(name = "WindowsDesktopProfile.select_all_customers_using_propkey_like", query = "select distinct this.customer from CustomerProperty this where this.id.propertyKey like :param1 and this.value=:param2"),
// The files still used by Windows desktop profiles and their revisions (read by the file cleaner).
@NamedQuery(name = "MdmFile.selectIdsFromWDProfile", query = "Select this.mdmFile.mdmFileId from WindowsDesktopProfile this"),
@NamedQuery(name = "MdmFile.selectIdsFromWDProfileRev", query = "Select this.mdmFile.mdmFileId from WindowsDesktopProfileRevision this")
})
public class WindowsDesktopProfile extends ManagedObject {

	private static final long serialVersionUID = -4280753961237748820L;

	// Returns the profiles linked to customer param1 by a ManagedObjectCustomerRel row, sorted by
	// name.
	public static final String NQ_SELECT_ALL_FOR_CUSTOMER = "WindowsDesktopProfile.select_all_for_customer";

	// Finds one profile by id (param1) only if a ManagedObjectCustomerRel row links it to customer
	// param2, so another customer's profile yields no result.
	public static final String NQ_GET = "WindowsDesktopProfile.get";

	// Looks up by name (param1) and version (param2) among the profiles linked to customer param3.
	public static final String NQ_GET_BY_NAME_VERSION = "WindowsDesktopProfile.get_by_name_version";
	
	// Unlike the queries above, this matches on the profile's own customer field, so a profile
	// that is only linked to customer param2 is not found.
	public static final String NQ_GET_OWNED = "WindowsDesktopProfile.get_owned";	

    // REMOVE is not cascaded, so deleting a profile leaves its MdmFile row in place.
    @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.DETACH, CascadeType.MERGE, CascadeType.REFRESH },
      targetEntity = MdmFile.class)
	private MdmFile mdmFile;
	
    // A profile created in code carries its type before it is first saved.
    public WindowsDesktopProfile() {
    		super();
    		setManagedObjectType(ManagedObjectType.windesktopProfile);
    }

	public MdmFile getMdmFile() {
		return mdmFile;
	}

	public void setMdmFile(MdmFile mdmFile) {
		this.mdmFile = mdmFile;
	}

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("WindowsDesktopProfile [");
        builder.append(super.toString());
        // A profile without a file prints no file id instead of failing.
        if (mdmFile != null)
        {
            builder.append("mdmFileId=");
            builder.append(this.mdmFile.getMdmFileId());
        }
        builder.append("]");
        return builder.toString();
    }	

}
