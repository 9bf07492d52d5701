/*
 * Stores a snapshot of a document at one revision, adding its category and file reference to the
 * generic revision fields. It uses its own table, joined to managedobjectrevision and tagged with
 * discriminator value 5.
 */
package com.dalvavio.mobilecontrol.server.managedobject.manageddocument;

import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.Size;

@Entity
@Table(name = "manageddocumentrevision")
@DiscriminatorValue("5")
public class ManagedDocumentRevision extends ManagedObjectRevision {
    private static final long serialVersionUID = -2693264305978542415L;

    @Column(name = "category", nullable = true)
    @Size(max = 255)
    private String category;

    /**
     * Many-to-one, so several revisions can point at the same MdmFile row; a snapshot shares the
     * document's file instead of copying it.
     */
    @ManyToOne(targetEntity = MdmFile.class)
    private MdmFile mdmFile;

    public ManagedDocumentRevision() {
        super();
    }

    /**
     * Beyond the base fields, only the category and file are captured; the document's dlp flags
     * and device groups are not kept in the revision.
     */
    public ManagedDocumentRevision(final ManagedDocument document) {
        super(document);
        category = document.getCategory();
        mdmFile = document.getMdmFile();
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(final String category) {
        this.category = category;
    }

    public MdmFile getMdmFile() {
        return mdmFile;
    }

    public void setMdmFile(final MdmFile mdmFile) {
        this.mdmFile = mdmFile;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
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
