/*
 * Stores a snapshot of a Windows Phone profile as a row of winphoneprofilerevision, reusing the
 * base revision fields and adding the profile's MdmFile. The copy constructor takes the file from
 * the profile, so the revision refers to the same stored file.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.winphoneprofile;

import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@Entity
@Table(name = "winphoneprofilerevision")
@DiscriminatorValue("3")
@NamedQueries({
        @NamedQuery(name = WindowsPhoneProfileRevision.NQ_DELETE_BY_CUSTOMER_ID_LIST,
                query = "DELETE FROM WindowsPhoneProfileRevision mo WHERE mo.customer.customerId IN :customerIdList")})
public class WindowsPhoneProfileRevision extends
                                        ManagedObjectRevision {

    private static final long serialVersionUID = 635968359588159026L;

    public static final String NQ_DELETE_BY_CUSTOMER_ID_LIST = "WindowsPhoneProfileRevision.deleteByCustomerIdList";

    public WindowsPhoneProfileRevision() {
        super();
    }

    public WindowsPhoneProfileRevision(WindowsPhoneProfile profile) {
        super(profile);
        // Assigns the profile's MdmFile reference itself, not a copy of the file.
        mdmFile = profile.getMdmFile();
    }

    // ManyToOne without cascade: several revisions may point at one file, and persisting or
    // removing a revision does not act on the file.
    @ManyToOne(targetEntity = MdmFile.class)
    private MdmFile mdmFile;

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
        if (mdmFile != null) {
            builder.append("mdmFile=");
            // Unlike the profile, the whole MdmFile's toString output is appended, not just its
            // id.
            builder.append(mdmFile);
        }
        builder.append("]");
        return builder.toString();
    }

    @Override
    public OsPlatform getOsPlatform() {
        return OsPlatform.windowsphone;
    }

}
