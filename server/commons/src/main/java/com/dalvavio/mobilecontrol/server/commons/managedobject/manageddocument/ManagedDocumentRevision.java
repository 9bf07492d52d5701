/*
 * Records a snapshot of a ManagedDocument in manageddocumentrevision. The base class copies the
 * common fields, and this class adds the category and the file reference. The DLP flags and device
 * groups are not part of a revision.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.manageddocument;

import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.Size;

@Entity
@Table(name = "manageddocumentrevision")
@DiscriminatorValue("5")
@NamedQueries(@NamedQuery(name = ManagedDocumentRevision.NQ_DELETE_BY_CUSTOMER_ID_LIST, query = "DELETE FROM ManagedDocumentRevision mo WHERE mo.customer.customerId IN :customerIdList"))
public class ManagedDocumentRevision extends ManagedObjectRevision {

    private static final long serialVersionUID = -2693264305978542415L;

    /**
     * name of the query that removes all revisions of all documents with customer id in the customerIdList parameter
     */
    public static final String NQ_DELETE_BY_CUSTOMER_ID_LIST = "ManagedDocumentRevision.deleteByCustomerIdList";

    @Column(name = "category", nullable = true)
    @Size(max = 255)
    private String category;

    /**
     * Many-to-one, so several revisions can point to one file, and no operation cascades to it.
     */
    @ManyToOne(targetEntity = MdmFile.class)
    private MdmFile mdmFile;

    /**
     * No-argument constructor required by JPA.
     */
    public ManagedDocumentRevision() {
    }

    /**
     * The file is taken by reference, so the revision points to the same file entity the document
     * held at that moment.
     */
    public ManagedDocumentRevision(final ManagedDocument document) {
        super(document);
        category = document.getCategory();
        mdmFile = document.getMdmFile();
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }


    public MdmFile getMdmFile() {
        return mdmFile;
    }

    public void setMdmFile(MdmFile mdmFile) {
        this.mdmFile = mdmFile;
    }

    /**
     * Prints the category only when it is non-null, and never prints the file.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ManagedDocumentRevision [");
        builder.append(super.toString());
        if (category != null) {
            builder.append("category=");
            builder.append(category);
        }

        builder.append("]");
        return builder.toString();
    }
}
