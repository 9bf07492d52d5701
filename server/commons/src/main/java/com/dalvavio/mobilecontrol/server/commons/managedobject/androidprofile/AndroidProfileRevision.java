/*
 * Snapshot entity that records an Android profile's identifier, type and file reference at the
 * moment a revision is made. The file link is many-to-one, so several revisions can point at the
 * same stored file, unlike the profile's one-to-one link. It has no cascade, so the referenced
 * file must already be persisted.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile;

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
import javax.persistence.Table;
import javax.validation.constraints.Size;

/**
 * AndroidProfileRevision Value Object
 * This is a snapshot of {@link AndroidProfile}
 */
@Entity
@Table(name = "androidprofilerevision")
@DiscriminatorValue(value = "2")
public class AndroidProfileRevision extends ManagedObjectRevision {

    private static final long serialVersionUID = 785682738308103806L;

    @ManyToOne(targetEntity = MdmFile.class)
    private MdmFile mdmFile;

    @Column(name = "androidprofileidentifier", nullable = false)
    @Size(max = 255)
    private String androidProfileIdentifier;

    @Basic
    @Column(name = "androidprofiletype", nullable = false)
    @Enumerated(EnumType.STRING)
    private AndroidProfileType androidProfileType;

    /**
     * No-argument constructor for the JPA provider.
     */
    public AndroidProfileRevision() {
    }

    /**
     * Copies the file reference, not the file's content, so the snapshot shares the stored file
     * with the profile at that moment.
     */
    public AndroidProfileRevision(final AndroidProfile profile) {
        super(profile);

        this.androidProfileIdentifier = profile.getAndroidProfileIdentifier();
        this.androidProfileType = profile.getAndroidProfileType();
        this.mdmFile = profile.getMdmFile();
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

    /**
     * Prints the file id and identifier when present; unlike the profile's toString, the type is
     * not included.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AndroidProfileRevision [");
        builder.append(super.toString());

        if (this.mdmFile != null) {
            builder.append("mdmFileId=");
            builder.append(mdmFile.getMdmFileId());
            builder.append(", ");
        }

        if (this.androidProfileIdentifier != null) {
            builder.append("androidProfileIdentifier=");
            builder.append(androidProfileIdentifier);
        }

        builder.append("]");
        return builder.toString();
    }

    @Override
    public OsPlatform getOsPlatform() {
        return OsPlatform.android;
    }
}
