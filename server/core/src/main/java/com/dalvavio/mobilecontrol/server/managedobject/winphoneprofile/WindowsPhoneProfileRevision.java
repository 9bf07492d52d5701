/*
 * A revision snapshot of a WindowsPhoneProfile, stored in winphoneprofilerevision under
 * discriminator "3". The base constructor copies the common managed object fields, and this class
 * adds a reference to the profile's current MdmFile. Because it holds a reference and not a copy,
 * later changes to that file show in every revision that points to it.
 */
package com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile;

import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "winphoneprofilerevision")
@DiscriminatorValue("3")
public class WindowsPhoneProfileRevision extends ManagedObjectRevision {

    private static final long serialVersionUID = 635968359588159026L;

    /**
     * Many-to-one because several revisions can point to the same file. There is no cascade, so
     * the file must already be persisted when the revision is saved.
     */
    @ManyToOne(targetEntity = MdmFile.class)
    private MdmFile mdmFile;

    public WindowsPhoneProfileRevision() {
        super();
    }

    public WindowsPhoneProfileRevision(WindowsPhoneProfile profile) {
        // The common fields are copied by the base constructor before the file reference is taken.
        super(profile);
        this.mdmFile = profile.getMdmFile();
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
        builder.append("WindowsPhoneProfileRevision [");
        builder.append(super.toString());
        // The file is printed through its own toString, not by id as the profile does.
        if (mdmFile != null) {
            builder.append("mdmFile=");
            builder.append(mdmFile);
        }
        builder.append("]");
        return builder.toString();
    }

}
