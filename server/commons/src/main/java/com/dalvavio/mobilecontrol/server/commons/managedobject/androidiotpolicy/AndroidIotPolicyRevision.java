/*
 * JPA entity for one saved revision of an Android IoT policy, stored in its own table under the
 * same discriminator "8" as the policy. The copy constructor snapshots the policy's identifier and
 * file reference on top of what ManagedObjectRevision copies.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.androidiotpolicy;

import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
* The persistent class for the androidiotpolicyrevision database table.
* 
*/
@Entity
@Table(name = "androidiotpolicyrevision")
@DiscriminatorValue("8")
public class AndroidIotPolicyRevision extends ManagedObjectRevision {
	private static final long serialVersionUID = 785682738308103806L;

	/**
	 * No-argument constructor, as JPA requires for loading entities.
	 */
	public AndroidIotPolicyRevision() {
		super();
	}

	@Column(name = "androidiotpolicyidentifier", nullable = false)
	@NotNull
	@Size(max = 255)
	private String androidIotPolicyIdentifier;

	/**
	 * Many-to-one because the copy constructor shares the policy's MdmFile reference instead of
	 * copying it, so several revisions can point at one file.
	 */
	@ManyToOne(targetEntity = com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile.class)
	private MdmFile mdmFile;

	public AndroidIotPolicyRevision(AndroidIotPolicy policy) {
		super(policy);
		androidIotPolicyIdentifier = policy.getAndroidIotPolicyIdentifier();
		// Keeps a reference to the same file object rather than making a copy of it.
		mdmFile = policy.getMdmFile();
	}

	public MdmFile getMdmFile() {
		return mdmFile;
	}

	public void setMdmFile(MdmFile mdmFile) {
		this.mdmFile = mdmFile;
	}


	public String getAndroidIotPolicyIdentifier() {
		return androidIotPolicyIdentifier;
	}


	public void setAndroidIotPolicyIdentifier(String androidIotPolicyIdentifier) {
		this.androidIotPolicyIdentifier = androidIotPolicyIdentifier;
	}

	@Override
	public String toString() {
		// Same layout as AndroidIotPolicy.toString: the file id and identifier are appended only
		// when present.
		StringBuilder builder = new StringBuilder();
		builder.append("AndroidProfile [");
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
		return OsPlatform.androidiot;
	}
}
