/*
 * Stores a snapshot of an IosProfile as a row in table iosprofilerevision. The copying constructor
 * takes the base fields through ManagedObjectRevision and then the identifier, the type and the
 * file reference; the no-argument constructor serves JPA loading. The file is referenced, not
 * copied, so the live profile and its revisions can all point to the same MdmFile row.
 */
package com.dalvavio.mobilecontrol.server.managedobject.iosprofile;

import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.Size;

/**
 * Value 1 within the revision hierarchy, matching the value IosProfile uses among managed objects.
 */
@Entity
@Table(name = "iosprofilerevision")
@DiscriminatorValue("1")
public class IosProfileRevision extends ManagedObjectRevision {

    private static final long serialVersionUID = -3645033068086272027L;

    /**
     * Many-to-one because several revisions may share one file; with no cascade, the revision
     * neither saves nor removes it.
     */
    @ManyToOne(targetEntity = MdmFile.class)
    private MdmFile mdmFile;

    @Column(name = "iosprofileidentifier", nullable = false)
    @Size(max = 255)
    private String iosProfileIdentifier;


    @Basic
    @Column(name = "iosprofiletype", nullable = false)
    @Enumerated(EnumType.STRING)
    private IosProfileType iosProfileType;

    public IosProfileRevision() {
        super();
    }

    /**
     * Expects a non-null profile. Its fields are read as they stand at call time, so later edits
     * to the profile do not change this revision's identifier or type.
     */
    public IosProfileRevision(IosProfile mo) {
        super(mo);
        this.iosProfileIdentifier = mo.getIosProfileIdentifier();
        this.iosProfileType = mo.getIosProfileType();
        this.mdmFile = mo.getMdmFile();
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

    public IosProfileType getIosProfileType() {
        return iosProfileType;
    }

    public void setIosProfileType(IosProfileType iosProfileType) {
        this.iosProfileType = iosProfileType;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("IosProfileRevision [");
        builder.append(super.toString());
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

}
