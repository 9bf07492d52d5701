package com.dalvavio.mobilecontrol.server.commons.managedobject.windowsiotpolicy;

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
 * Revision of an Windows IoT policy object.
 */
@Entity
@Table(name = "windowsiotpolicyrevision")
@DiscriminatorValue("9")
@NamedQueries({@NamedQuery(name = WindowsIotPolicyRevision.NQ_DELETE_BY_CUSTOMER_ID_LIST, query = "DELETE FROM WindowsIotPolicyRevision mo WHERE mo.customer.customerId IN :customerIdList")})
public class WindowsIotPolicyRevision extends ManagedObjectRevision {

    private static final long serialVersionUID = 1L;

    public static final String NQ_DELETE_BY_CUSTOMER_ID_LIST = "WindowsIotPolicyRevision.deleteByCustomerIdList";

    // Many-to-one because several revisions can point at the same MdmFile; the constructor copies
    // the policy's file reference, not the file.
    @ManyToOne(targetEntity = MdmFile.class)
    private MdmFile mdmFile;

    // Empty constructor for JPA
    public WindowsIotPolicyRevision() {
    }

    public WindowsIotPolicyRevision(WindowsIotPolicy windowsIotPolicy) {
        super(windowsIotPolicy);
        this.mdmFile = windowsIotPolicy.getMdmFile();
    }

    public MdmFile getMdmFile() {
        return this.mdmFile;
    }

    public void setMdmFile(MdmFile mdmFile) {
        this.mdmFile = mdmFile;
    }

    // Prints the whole MdmFile through its own toString, while the policy prints only the file
    // id.
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("WindowsIotPolicyRevision [");
        builder.append(super.toString());
        if (mdmFile != null) {
            builder.append("mdmFile=");
            builder.append(mdmFile);
        }
        builder.append("]");
        return builder.toString();
    }


    @Override
    public OsPlatform getOsPlatform() {
        return OsPlatform.windowsiot;
    }

}
