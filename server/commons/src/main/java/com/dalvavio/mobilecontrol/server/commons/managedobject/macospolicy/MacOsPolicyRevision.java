/*
 * Snapshot entity of a macOS policy, stored in table macospolicyrevision under discriminator "10".
 * The copying constructor takes the base fields through the superclass, then the policy's file
 * reference, identifier and type. Only the file has a setter, so identifier and type stay as
 * built, apart from JPA filling the fields on load. toString and getOsPlatform complete the
 * revision's view of the policy.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy;

import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * Revision of an macOS policy object.
 */
@Entity
@Table(name = "macospolicyrevision")
@DiscriminatorValue("10")
@NamedQueries({@NamedQuery(name = MacOsPolicyRevision.NQ_DELETE_BY_CUSTOMER_ID_LIST, query = "DELETE FROM MacOsPolicyRevision mo WHERE mo.customer.customerId IN :customerIdList")})
public class MacOsPolicyRevision extends ManagedObjectRevision {

    private static final long serialVersionUID = 1L;

    // Key of the bulk delete of every revision whose customer id is in the given list. Bulk JPQL
    // deletes run without entity callbacks or cascades.
    public static final String NQ_DELETE_BY_CUSTOMER_ID_LIST = "MacOsPolicyRevision.deleteByCustomerIdList";

    // Many-to-one because several revisions can point at the same MdmFile; the constructor copies
    // the policy's file reference, not the file.
    @ManyToOne(targetEntity = MdmFile.class)
    private MdmFile mdmFile;

    @Column(name = "macospolicyidentifier")
    private String macOsPolicyIdentifier;

    @Enumerated(EnumType.STRING)
    @Column(name = "macospolicytype")
    private MacOsPolicyType macOsPolicyType;

    // Empty constructor for JPA
    public MacOsPolicyRevision() {
    }

    // The policy must not be null. The file is shared by reference, so pointing the policy at
    // another file later leaves this revision unchanged, but edits to the same MdmFile entity show
    // through.
    public MacOsPolicyRevision(MacOsPolicy macOsPolicy) {
        super(macOsPolicy);
        this.mdmFile = macOsPolicy.getMdmFile();
        this.macOsPolicyIdentifier = macOsPolicy.getMacOsPolicyIdentifier();
        this.macOsPolicyType = macOsPolicy.getMacOsPolicyType();
    }

    public MdmFile getMdmFile() {
        return this.mdmFile;
    }

    public void setMdmFile(MdmFile mdmFile) {
        this.mdmFile = mdmFile;
    }

    public String getMacOsPolicyIdentifier() {
        return this.macOsPolicyIdentifier;
    }

    public MacOsPolicyType getMacOsPolicyType() {
        return this.macOsPolicyType;
    }

    // Prints the whole MdmFile through its own toString, while the policy prints only the file
    // id.
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("MacOsPolicyRevision [");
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
        // The platform is fixed for revisions of this type, as it is for the policy itself.
        return OsPlatform.macos;
    }

}
