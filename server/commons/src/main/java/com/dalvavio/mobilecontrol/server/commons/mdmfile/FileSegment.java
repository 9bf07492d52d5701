package com.dalvavio.mobilecontrol.server.commons.mdmfile;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.Table;

/**
 * Each MdmFile is composed by several FileSegments.
 * Therefore each MdmFile can hold much bigger files
 * in a database based application.
 * The maximum size of a file segment content is determined by
 * {@link #MAX_SEGMENT_SIZE} and is currently 512KB.
 */
@Entity
@Table(name = "filesegment")
public class FileSegment implements Serializable {

    private static final long serialVersionUID = -5448401061366504916L;
    
    /**
     * The maximum size of a chunk of byte or blob.
     * <p>
     * It is set to 512KB, currently, but can be more or less.
     */
    public static final int MAX_SEGMENT_SIZE = 512 * 1024;  

    @EmbeddedId
    private FileSegmentPK id;
    
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Column(name = "segment")
    private byte[] segment;
    
    @Column(name = "segmentsize")
    private Long segmentSize;
    
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "mdmfileid", insertable = true, updatable = false)
    @MapsId(value= "mdmFileId")
    private MdmFile mdmFile;
    
    public FileSegmentPK getId() {
        return id;
    }

    public void setId(FileSegmentPK id) {
        this.id = id;
    }

    public void setSegmentIndex(Integer segmentIndex) {
        if (this.id == null) {
            this.id = new FileSegmentPK();
        }
        this.id.setSegmentIndex(segmentIndex);
    }
    
    public byte[] getSegment() {
        return segment;
    }

    public void setSegment(byte[] segment) {
        this.segment = segment;
    }

    public Long getSegmentSize() {
        return segmentSize;
    }

    public void setSegmentSize(Long segmentSize) {
        this.segmentSize = segmentSize;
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
        builder.append("FileSegment [");
        if (id != null) {
            builder.append("id=");
            builder.append(id);
            builder.append(", ");
        }
        if (segment != null) {
            builder.append("segmentsize=" + segment.length);
        }
        if (segmentSize != null) {
            builder.append("segmentSize=");
            builder.append(segmentSize);
            builder.append(", ");
        }
        if (mdmFile != null) {
            builder.append("mdmFile=");
            builder.append(mdmFile.getMdmFileId() + "[" + mdmFile.getFileName() + "]");
        }
        builder.append("]");
        return builder.toString();
    }
}
