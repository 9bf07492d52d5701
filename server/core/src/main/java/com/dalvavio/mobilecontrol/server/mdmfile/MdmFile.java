/*
 * Persistent record of one stored file's metadata (name, MIME type, plain size, checksum), whose
 * content lives in FileSegment rows held in a map keyed by segment index. addFileSegment links
 * each segment back to this file before storing it in the map, and the cascade on that map carries
 * persist and removal down to the segments. The named queries read the ids of all files, the ids
 * referenced by profiles, managed documents, apps and their revisions, and a single segment's
 * bytes, and bulk-delete files and their segments by id.
 */
package com.dalvavio.mobilecontrol.server.mdmfile;

import com.dalvavio.mobilecontrol.server.jpa.Base;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MapKeyColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * The IN queries bind a collection of ids to param1. The app queries join the mdmFiles collection
 * because an App or AppRevision holds several files, while the other owners reference one file
 * through mdmFile. Bulk JPQL deletes skip cascade and orphan removal, so segments of deleted ids
 * are removed only through NQ_DELETE_GIVEN_FILESEGMENTS_IDS.
 */
@Entity
@Table (name = "mdmfile")
@NamedQueries(value = {
        @NamedQuery(name = MdmFile.NQ_SELECT_ALL_IDS,
                query = "Select this.mdmFileId from MdmFile this" ),
        @NamedQuery(name = MdmFile.NQ_DELETE_GIVEN_IDS, 
                query = "Delete from MdmFile this where this.mdmFileId in :param1"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_ANDROIDPROFILE,
                query = "Select this.mdmFile.mdmFileId from AndroidProfile this"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_ANDROIDPROFILE_REV,
                query = "Select this.mdmFile.mdmFileId from AndroidProfileRevision this"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_IOSPROFILE,
                query = "Select this.mdmFile.mdmFileId from IosProfile this"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_IOSPROFILE_REV,
                query = "Select this.mdmFile.mdmFileId from IosProfileRevision this"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_WPPROFILE,
                query = "Select this.mdmFile.mdmFileId from WindowsPhoneProfile this"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_WPPROFILE_REV,
                query = "Select this.mdmFile.mdmFileId from WindowsPhoneProfileRevision this"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_MANAGEDDOC,
                query = "Select this.mdmFile.mdmFileId from ManagedDocument this"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_MANAGEDDOC_REV,
                query = "Select this.mdmFile.mdmFileId from ManagedDocumentRevision this"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_APP,
                query = "SELECT f.mdmFileId from App a JOIN a.mdmFiles f"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_APP_REV,
                query = "SELECT f.mdmFileId from AppRevision a JOIN a.mdmFiles f"),
        @NamedQuery(name = MdmFile.NQ_SELECT_SEGMENT_DATA, 
                query = "SELECT this.segment From FileSegment this "
                        + "where this.id.mdmFileId=:param1 and this.id.segmentIndex=:param2"),
        @NamedQuery(name = MdmFile.NQ_DELETE_GIVEN_FILESEGMENTS_IDS, 
                query = "DELETE FROM FileSegment fs where fs.id.mdmFileId in :param1")
                
})
public class MdmFile extends Base {
    
    private static final long serialVersionUID = -4276417208732854340L;
    
    // These strings are the names the queries above are registered under and must match the name
    // attributes there.
    public static final String NQ_SELECT_ALL_IDS = "MdmFile.selectAllIds";
    public static final String NQ_DELETE_GIVEN_IDS = "MdmFile.deleteGivenIds";
    public static final String NQ_DELETE_GIVEN_FILESEGMENTS_IDS = "MdmFile.deleteGivenFileSegmentsIds";
    public static final String NQ_SELECT_IDS_FROM_APP = "MdmFile.selectIdsFromApp";
    public static final String NQ_SELECT_IDS_FROM_APP_REV = "MdmFile.selectIdsFromAppRev";
    public static final String NQ_SELECT_IDS_FROM_ANDROIDPROFILE = "MdmFile.selectIdsFromAndroidProfile";
    public static final String NQ_SELECT_IDS_FROM_ANDROIDPROFILE_REV = "MdmFile.selectIdsFromAndroidProfileRev";
    public static final String NQ_SELECT_IDS_FROM_IOSPROFILE = "MdmFile.selectIdsFromIosProfile";
    public static final String NQ_SELECT_IDS_FROM_IOSPROFILE_REV = "MdmFile.selectIdsFromIosProfileRev";
    public static final String NQ_SELECT_IDS_FROM_WPPROFILE = "MdmFile.selectIdsFromWPProfile";
    public static final String NQ_SELECT_IDS_FROM_WPPROFILE_REV = "MdmFile.selectIdsFromWPProfileRev";
    public static final String NQ_SELECT_IDS_FROM_MANAGEDDOC = "MdmFile.selectIdsFromManagedDocProfile";
    public static final String NQ_SELECT_IDS_FROM_MANAGEDDOC_REV = "MdmFile.selectIdsFromManagedDocProfileRev";
    // Reads just the byte column of one segment, identified by file id (param1) and segment index
    // (param2), without loading the segment map.
    public static final String NQ_SELECT_SEGMENT_DATA = "MdmFile.selectSegmentData";
    
    // Assigned by the database on insert, so it stays null until the entity is persisted; segment
    // keys take their mdmFileId from it.
    @Id
    @GeneratedValue(strategy=GenerationType.IDENTITY)
    @Column(name="mdmfileid")
    private Long mdmFileId;
    
    @Column(name = "mimetype")
    private String mimeType;
    
    // fileName, size and checksum are all non-nullable, so each must be set before persisting.
    @Column(name = "filename", nullable=false)
    private String fileName;
    
    // Count of unencrypted bytes: MdmFileUtilities sums the read counts, so two chunks of 524288
    // and 100 bytes give 524388, whatever the encrypted segment lengths are.
    @Column(name="size", nullable=false)
    private Long size;
    
    @Column(name = "checksum", nullable=false, length=65)
    private String checksum;
    
    // FileSegment.mdmFile owns the foreign key. With orphanRemoval, taking an entry out of this
    // map deletes that segment row.
    @OneToMany(mappedBy = "mdmFile", fetch=FetchType.LAZY, orphanRemoval=true, cascade = CascadeType.ALL)
    @MapKeyColumn(name="segmentindex")
    private Map<Integer, FileSegment> fileSegments;

    // Requires the segment's key to exist already (FileSegment.setSegmentIndex creates it), since
    // getId() is dereferenced. Setting the back-reference first gives the owning side its file. A
    // second segment with the same index replaces the first in the map.
    public void addFileSegment(FileSegment fileSegment) {
        if (this.fileSegments == null) {
            fileSegments = new HashMap<Integer, FileSegment>();
        }
        fileSegment.setMdmFile(this);
        this.fileSegments.put(fileSegment.getId().getSegmentIndex(), fileSegment);
    }
    
    public Long getMdmFileId() {
        return mdmFileId;
    }

    public void setMdmFileId(Long mdmFileId) {
        this.mdmFileId = mdmFileId;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    // Returns the live map, not a copy; it is null if no segment was ever added and none was
    // loaded.
    public Map<Integer, FileSegment> getFileSegments() {
        return fileSegments;
    }
    
    // Replaces the whole map and, unlike addFileSegment, does not set each segment's
    // back-reference to this file.
    public void setFilesegments(Map<Integer, FileSegment> fileSegments) {
        this.fileSegments = fileSegments;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String fileHash) {
        this.checksum = fileHash;
    }
    
    // Leaves out fileSegments, so printing never touches the lazily loaded map; null fields are
    // skipped.
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("MdmFile [");
        if (mdmFileId != null) {
            builder.append("mdmFileId=");
            builder.append(mdmFileId);
            builder.append(", ");
        }
        if (mimeType != null) {
            builder.append("mimeType=");
            builder.append(mimeType);
            builder.append(", ");
        }
        if (fileName != null) {
            builder.append("fileName=");
            builder.append(fileName);
            builder.append(", ");
        }
        if (size != null) {
            builder.append("size=");
            builder.append(size);
            builder.append(", ");
        }
        if (checksum != null) {
            builder.append("checksum=");
            builder.append(checksum);
        }
        builder.append("]");
        return builder.toString();
    }
}
