/*
 * Stores a snapshot of an AndroidProfile's identifier, type and file reference in the
 * androidprofilerevision table, next to the common state kept by ManagedObjectRevision. The
 * copying constructor builds a snapshot from a live profile, and the no-argument constructor is
 * the one JPA uses when loading rows.
 */
package com.dalvavio.mobilecontrol.server.managedobject.androidprofile;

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

@Entity
@Table(name = "androidprofilerevision")
@DiscriminatorValue("2")
public class AndroidProfileRevision extends ManagedObjectRevision {

    private static final long serialVersionUID = 785682738308103806L;

    /**
     * ManyToOne because several revisions can point at the same file; there is no cascade, so
     * saving a revision never persists or merges the file itself.
     */
    @ManyToOne(targetEntity = MdmFile.class)
    private MdmFile mdmFile;

    @Column(name = "androidprofileidentifier", nullable = false)
    @Size(max = 255)
    private String androidProfileIdentifier;

    @Basic
    @Column(name = "androidprofiletype", nullable = false)
    @Enumerated(EnumType.STRING)
    private AndroidProfileType androidProfileType;

    public AndroidProfileRevision() {
        super();
    }

    /**
     * Passes the profile to the base revision constructor, then copies the three profile-specific
     * fields. The MdmFile is shared by reference, so the snapshot and the live profile point at
     * the same file entity.
     */
    public AndroidProfileRevision(AndroidProfile androidProfile) {
        super(androidProfile);
        androidProfileIdentifier = androidProfile.getAndroidProfileIdentifier();
        androidProfileType = androidProfile.getAndroidProfileType();
        mdmFile = androidProfile.getMdmFile();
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
        // Unlike AndroidProfile.toString, this appends the full MdmFile text rather than only its
        // id.
        StringBuilder builder = new StringBuilder();
        builder.append("AndroidProfileRevision [");
        builder.append(super.toString());

        if (mdmFile != null) {
            builder.append("mdmFile=");
            builder.append(mdmFile);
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
