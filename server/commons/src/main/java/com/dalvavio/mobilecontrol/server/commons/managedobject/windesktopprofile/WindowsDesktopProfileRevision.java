/*
 * Maps a stored snapshot of a Windows Desktop profile, sharing discriminator "6" with the profile
 * and adding only the settings file reference. The copy constructor hands the common fields to
 * ManagedObjectRevision and keeps the profile's current MdmFile. The single named query
 * bulk-deletes revisions owned by any customer in a list.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.windesktopprofile;

import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * Revision of an Windows Desktop Profile object.
 */
@Entity
@Table(name = "windesktopprofilerevision")
@DiscriminatorValue("6")
@NamedQueries({@NamedQuery(name = WindowsDesktopProfileRevision.NQ_DELETE_BY_CUSTOMER_ID_LIST, query = "DELETE FROM WindowsDesktopProfileRevision mo WHERE mo.customer.customerId IN :customerIdList")})
public class WindowsDesktopProfileRevision extends ManagedObjectRevision {

    private static final long serialVersionUID = 3410253723553332577L;

    public static final String NQ_DELETE_BY_CUSTOMER_ID_LIST = "WindowsDesktopProfileRevision.deleteByCustomerIdList";

    // Many-to-one, so several revisions can point at one file row. The constructor shares the
    // profile's file reference rather than copying the file.
    @ManyToOne(targetEntity = MdmFile.class)
    private MdmFile mdmFile;

    // Empty constructor for JPA
    public WindowsDesktopProfileRevision() {
    }

    public WindowsDesktopProfileRevision(WindowsDesktopProfile windowsDesktopProfile) {
        super(windowsDesktopProfile);
        this.mdmFile = windowsDesktopProfile.getMdmFile();
    }

    public MdmFile getMdmFile() {
        return this.mdmFile;
    }

    public void setMdmFile(MdmFile mdmFile) {
        this.mdmFile = mdmFile;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("WindowsDesktopProfileRevision [");
        builder.append(super.toString());
        if (mdmFile != null) {
            // Unlike the profile's toString, this prints the whole MdmFile through its own
            // toString rather than just its id.
            builder.append("mdmFile=");
            builder.append(mdmFile);
        }
        builder.append("]");
        return builder.toString();
    }


    @Override
    public OsPlatform getOsPlatform() {
        return OsPlatform.windowsdesktop;
    }

}
