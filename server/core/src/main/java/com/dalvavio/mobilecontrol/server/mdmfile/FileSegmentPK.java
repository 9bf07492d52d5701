/*
 * Composite primary key of a FileSegment: the pair of owning file id and segment index.
 * FileSegment.setSegmentIndex creates this key on demand and sets the index, while the file id
 * comes from the FileSegment's mdmFile relation through @MapsId("mdmFileId"). equals and hashCode
 * compare both fields by value, with null handled, so keys built separately for the same pair
 * match.
 */
package com.dalvavio.mobilecontrol.server.mdmfile;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class FileSegmentPK implements Serializable {

    private static final long serialVersionUID = -8327627913145497042L;

    /**
     * Zero-based position of the segment within its file; MdmFileUtilities counts 0, 1, 2, ... as
     * it reads.
     */
    @Column(name="segmentindex", nullable=false)
    private Integer segmentIndex;
    
    @Column(name="mdmfileid")
    private Long mdmFileId;

    public Integer getSegmentIndex() {
        return segmentIndex;
    }

    public void setSegmentIndex(Integer segmentIndex) {
        this.segmentIndex = segmentIndex;
    }

    public Long getMdmFileId() {
        return mdmFileId;
    }

    public void setMdmFileId(Long mdmFileId) {
        this.mdmFileId = mdmFileId;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null field counts as 0, so a key whose file id is not yet assigned still hashes: file
        // id null, index 2 gives 31*(31*1+0)+2 = 963.
        result = prime * result + ((mdmFileId == null) ? 0 : mdmFileId.hashCode());
        result = prime * result + ((segmentIndex == null) ? 0 : segmentIndex.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FileSegmentPK other = (FileSegmentPK) obj;
        if (mdmFileId == null) {
            if (other.mdmFileId != null)
                return false;
        } else if (!mdmFileId.equals(other.mdmFileId))
            return false;
        if (segmentIndex == null) {
            if (other.segmentIndex != null)
                return false;
        } else if (!segmentIndex.equals(other.segmentIndex))
            return false;
        return true;
    }
}
