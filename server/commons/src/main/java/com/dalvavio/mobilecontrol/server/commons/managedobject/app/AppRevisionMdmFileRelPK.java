/*
 * Embeddable two-column key that identifies a row by a revision id and a file id together.
 * Equality and hashing compare both fields by value, and a null field matches only another null,
 * which is what JPA relies on when it looks up or caches entities by key.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.app;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Composite key of table <i>apprevisionmdmfilerel</i>: app revision and file.
 */
@Embeddable
public class AppRevisionMdmFileRelPK implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "managedobjectrevisionid")
    private Long managedObjectRevisionId;

    @Column(name = "mdmfileid")
    private Long mdmFileId;

    public Long getManagedObjectRevisionId() {
        return managedObjectRevisionId;
    }

    public void setManagedObjectRevisionId(Long managedObjectRevisionId) {
        this.managedObjectRevisionId = managedObjectRevisionId;
    }

    public Long getMdmFileId() {
        return mdmFileId;
    }

    public void setMdmFileId(Long mdmFileId) {
        this.mdmFileId = mdmFileId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AppRevisionMdmFileRelPK)) {
            return false;
        }
        AppRevisionMdmFileRelPK other = (AppRevisionMdmFileRelPK) o;
        // For example, two separately built keys with revision 5 and file 7 are equal. A key with
        // file 7 and a null revision equals only another key whose revision is also null.
        return Objects.equals(managedObjectRevisionId, other.managedObjectRevisionId) && Objects.equals(mdmFileId, other.mdmFileId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(managedObjectRevisionId, mdmFileId);
    }
}
