package com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile;

import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.Size;

/**
 * This class is used for persisting revisions of ios profile objects.
 */
@Entity
@Table(name="iosprofilerevision")
@DiscriminatorValue("1")
@NamedQueries(@NamedQuery(name= IosProfileRevision.NQ_DELETE_BY_CUSTOMER_ID_LIST, query="DELETE FROM IosProfileRevision mo WHERE mo.customer.customerId IN :customerIdList"))
public class IosProfileRevision extends ManagedObjectRevision {

	/** generated serial. */
	private static final long serialVersionUID = -3645033068086272027L;

    /**
     * NQ to delete objects by customers id list
     */
    public static final String NQ_DELETE_BY_CUSTOMER_ID_LIST = "IosProfileRevision.deleteByCustomerIdList";

    /**
	 * The mdm file containing the profile content
	 */
	@ManyToOne(targetEntity=MdmFile.class)
	private MdmFile mdmFile;

	/**
	 * The identifier of the profile
	 */
	@Column(name="iosprofileidentifier", nullable=false)
	@Size(max = 255)
	private String iosProfileIdentifier;

	/**
	 * The type of the iOS profile
	 */
	@Basic
	@Column(name="iosprofiletype", nullable=false)
	@Enumerated(EnumType.STRING)
	private IosProfileType iosProfileType;
	
	/**
	 * no args constructor
	 */
	public IosProfileRevision() {
		// The no-arg constructor is needed by JPA.
		super();
	}
	
	/**
	 * Instantiates a new ios profile Revision
	 * and copy all values from the ios profile
	 * 
	 * @param iosProfile
	 *           the profile to copy from
	 */
	public IosProfileRevision(IosProfile iosProfile){
		// Snapshot of the profile at revision time. The identifier and type are copied, while
		// mdmFile points at the same MdmFile entity.
		super(iosProfile);
		this.iosProfileIdentifier = iosProfile.getIosProfileIdentifier();
		this.iosProfileType = iosProfile.getIosProfileType();
		this.mdmFile = iosProfile.getMdmFile();
	}

	
	/**
	 * ManyToOne: several revisions, and the live profile, can reference one MdmFile row.
	 */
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

	public IosProfileType getIosProfileType() {
		return iosProfileType;
	}

	public void setIosProfileType(IosProfileType iosProfileType) {
		this.iosProfileType = iosProfileType;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("IosProfileRevision [");
		builder.append(super.toString());
		// Fields are null-checked. The order differs from IosProfile's toString, with the type
		// printed last here.
		if (mdmFile != null) {
			builder.append("mdmFileId=");
			builder.append(mdmFile.getMdmFileId());
			builder.append(", ");
		}
		if (iosProfileIdentifier != null) {
			builder.append("iosProfileIdentifier=");
			builder.append(iosProfileIdentifier);	
			builder.append(", ");
		}
		if (iosProfileType != null) {
			builder.append("iosProfileType=");
			builder.append(iosProfileType);
		}
		builder.append("]");
		return builder.toString();
	}

	/* (non-Javadoc)
	 * @see com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision#getOsPlatform()
	 */
	@Override
	public OsPlatform getOsPlatform() {
		// The platform is ios for every revision, whatever the profile type.
		return OsPlatform.ios;
	}
}
