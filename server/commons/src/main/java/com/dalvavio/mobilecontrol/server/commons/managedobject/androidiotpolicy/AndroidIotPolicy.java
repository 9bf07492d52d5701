/*
 * JPA entity for an Android IoT policy, a ManagedObject subtype with its own table and
 * discriminator "8". It adds a required policy identifier and a one-to-one link to the MdmFile
 * holding the policy content. Its named queries reach policies either through
 * ManagedObjectCustomerRel assignment rows or through the owning customer. AndroidIotPolicyDAO
 * picks these queries by name, and AndroidIotPolicyListener is attached as the entity listener.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.androidiotpolicy;

import com.dalvavio.mobilecontrol.server.commons.managedobject.IsProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@Entity
@EntityListeners(AndroidIotPolicyListener.class)
@DiscriminatorValue("8")
@Table(name="androidiotpolicy")
@NamedQueries({
		// param1 is a customer id. The query returns every policy assigned to that customer,
		// ordered by name. LEFT JOIN FETCH loads the file in the same query and still returns
		// policies that have no file. NQ_GET needs both the id and an assignment. NQ_GET_OWNED
		// checks only the owning customer. The name/version query matches policies with that name
		// and version among those assigned to customer param3.
		@NamedQuery(name = AndroidIotPolicy.NQ_SELECT_ALL_FOR_CUSTOMER, query = "SELECT this " +
																				"From AndroidIotPolicy this " +
																				"LEFT JOIN FETCH this.mdmFile " +
																				"WHERE this.managedObjectId in "+
																				"(Select rel.id.managedObjectId " +
																				"from ManagedObjectCustomerRel rel " +
																				"where rel.id.customerID=:param1) order by this.name"),

		@NamedQuery(name = AndroidIotPolicy.NQ_GET, query = "SELECT this " +
															"From AndroidIotPolicy this " +
															"where this.managedObjectId=:param1 " +
															"and this.managedObjectId in "+
															"(Select rel.id.managedObjectId " +
															"from ManagedObjectCustomerRel rel " +
															"where rel.id.customerID=:param2)"),
		
		@NamedQuery(name = AndroidIotPolicy.NQ_GET_OWNED, query = "SELECT this " +
																  "From AndroidIotPolicy this " +
																  "where this.managedObjectId=:param1 " +
																  "and this.customer.customerId=:param2"),

		@NamedQuery(name = AndroidIotPolicy.NQ_SELECT_POLICIES_BY_NAME_VERSION, query = "SELECT this "+
												"From AndroidIotPolicy this "+
												"where this.name=:param1 " +
												"and this.version=:param2 " +
												"and this.managedObjectId in "+
												"(Select rel.id.managedObjectId "+
												"from ManagedObjectCustomerRel rel "+
												"where rel.id.customerID=:param3)")

})
public class AndroidIotPolicy extends ManagedObject implements IsProfile {

	private static final long serialVersionUID = 4569181952633095328L;
	public static final String NQ_SELECT_ALL_FOR_CUSTOMER = "AndroidIotPolicy.select_all_for_customer";
	public static final String NQ_GET = "AndroidIotPolicy.get";
	public static final String NQ_SELECT_POLICIES_BY_NAME_VERSION = "AndroidIotPolicy.select_policies_by_name_version";
	public static final String NQ_GET_OWNED = "AndroidIotPolicy.get_owned";
	public static final String MANAGED_OBJECT_TYPE_ANDROIDIOTPOLICY = "androidIotPolicy";

	// REMOVE is not cascaded, so removing a policy through JPA leaves its file in place. PERSIST
	// is cascaded, so persisting a new policy also persists a new MdmFile set on it, as duplicate
	// relies on.
	@OneToOne ( cascade={CascadeType.PERSIST, CascadeType.DETACH, CascadeType.MERGE, CascadeType.REFRESH}, targetEntity = com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile.class )
	private MdmFile mdmFile;

	// Required at both the database and validation level, so it must be set before persisting;
	// duplicate fills it with a random UUID.
	@Column (name = "androidiotpolicyidentifier",nullable = false)
	@NotNull
	@Size(max = 255)
	private String androidIotPolicyIdentifier;
	
	public AndroidIotPolicy() {

		super();
		// Every new instance carries the androidIotPolicy type without the caller setting it.
		this.setManagedObjectType(ManagedObjectType.androidIotPolicy);
	}

	@Override
	public MdmFile getMdmFile() {
		return mdmFile;
	}

	@Override
	public void setMdmFile(MdmFile mdmFile) {
		this.mdmFile = mdmFile;
	}

	public String getAndroidIotPolicyIdentifier() {
		return androidIotPolicyIdentifier;
	}

	public void setAndroidIotPolicyIdentifier(String androidIotPolicyIdentifier){
		this.androidIotPolicyIdentifier = androidIotPolicyIdentifier;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Appends only the file's id, not the file itself. The ", " separator is added only when a
		// file exists. For example, file id 5 and identifier abc give an ending of "mdmFileId=5,
		// androidIotPolicyIdentifier=abc]".
		StringBuilder builder = new StringBuilder ();
		builder.append("AndroidIotPolicy [");
		builder.append(super.toString());
		if ( mdmFile != null ) {
			builder.append("mdmFileId=").append(mdmFile.getMdmFileId()).append(", ");
		}
		if ( androidIotPolicyIdentifier != null ) {
			builder.append("androidIotPolicyIdentifier=").append(androidIotPolicyIdentifier);
		}

		builder.append("]");
		return builder.toString();
	}

	@Override
	public OsPlatform getOsPlatform() {
		// The platform is fixed for this type and does not depend on any field.
		return OsPlatform.androidiot;
	}
}
