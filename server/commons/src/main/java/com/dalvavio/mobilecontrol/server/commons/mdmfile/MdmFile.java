/*
 * Maps one stored file to the mdmfile table: its name, MIME type, size, checksum, a persistence
 * flag, an s3location string and a map of FileSegment rows keyed by segment index. It also
 * declares the named JPQL queries, keyed by the NQ_ constants. MdmFileDAO runs all of them except
 * NQ_SELECT_SEGMENT_DATA, so the query text and the names callers pass stay in one class. Segments
 * enter through addFileSegment, which links both sides of the association, and they are persisted
 * and removed together with the file through the cascade on fileSegments.
 */
package com.dalvavio.mobilecontrol.server.commons.mdmfile;

import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;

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
import javax.persistence.Transient;

import org.hibernate.annotations.BatchSize;

/**
 * Named query names share one namespace across the persistence unit, and each one here starts with
 * MdmFile. and is reached only through the NQ_ constants below. The App and AppRevision queries
 * join a collection of files, giving one row per linked file, while the other owners navigate a
 * single mdmFile association. The FileSegment and MdmFile deletes are bulk JPQL, so they skip the
 * cascade and orphan removal declared on fileSegments and do not update entities already loaded in
 * a persistence context.
 */
@Entity
@Table(name = "mdmfile")
@NamedQueries({
        // NQ_SELECT_ALL_IDS returns every file id, and each referencing query returns the ids that
        // one owner type points at. Removing all referenced ids from the full list therefore
        // leaves the files that no listed owner uses. For example, all ids {1,2,3} minus profile
        // ids {1} and app ids {3} leaves {2}. No query uses DISTINCT, so an id shared by two
        // owners comes back twice.
        @NamedQuery(name = MdmFile.NQ_SELECT_ALL_IDS,
                query = "Select this.mdmFileId from MdmFile this"),
        @NamedQuery(name = MdmFile.NQ_DELETE_GIVEN_IDS,
                query = "Delete from MdmFile this where this.mdmFileId in :param1"),

        // Android profile
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_ANDROIDPROFILE,
                query = "Select this.mdmFile.mdmFileId from AndroidProfile this"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_ANDROIDPROFILE_REV,
                query = "Select this.mdmFile.mdmFileId from AndroidProfileRevision this"),

         // Android iot policy
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_ANDROIDIOTPOLICY,
                query = "Select this.mdmFile.mdmFileId from AndroidIotPolicy this"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_ANDROIDIOTPOLICY_REV,
                query = "Select this.mdmFile.mdmFileId from AndroidIotPolicyRevision this"),

        // iOS profile
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_IOSPROFILE,
                query = "Select this.mdmFile.mdmFileId from IosProfile this"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_IOSPROFILE_REV,
                query = "Select this.mdmFile.mdmFileId from IosProfileRevision this"),

        // macOS policy
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_MACOSPOLICY,
                query = "Select this.mdmFile.mdmFileId from MacOsPolicy this"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_MACOSPOLICY_REV,
                query = "Select this.mdmFile.mdmFileId from MacOsPolicyRevision this"),

        // Windows Phone profile
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_WPPROFILE,
                query = "Select this.mdmFile.mdmFileId from WindowsPhoneProfile this"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_WPPROFILE_REV,
                query = "Select this.mdmFile.mdmFileId from WindowsPhoneProfileRevision this"),

        // Windows Desktop profile
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_WDPROFILE,
                query = "Select this.mdmFile.mdmFileId from WindowsDesktopProfile this"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_WDPROFILE_REV,
                query = "Select this.mdmFile.mdmFileId from WindowsDesktopProfileRevision this"),

        // Windows iot policy
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_WINDOWSIOTPOLICY,
                query = "Select this.mdmFile.mdmFileId from WindowsIotPolicy this"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_WINDOWSIOTPOLICY_REV,
                query = "Select this.mdmFile.mdmFileId from WindowsIotPolicyRevision this"),

        // Managed document
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_MANAGEDDOC,
                query = "Select this.mdmFile.mdmFileId from ManagedDocument this"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_MANAGEDDOC_REV,
                query = "Select this.mdmFile.mdmFileId from ManagedDocumentRevision this"),

        // App
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_APP,
                query = "SELECT f.mdmFileId from App a JOIN a.mdmFiles f"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_APP_REV,
                query = "SELECT f.mdmFileId from AppRevision a JOIN a.mdmFiles f"),

        @NamedQuery(name = MdmFile.NQ_SELECT_SEGMENT_DATA,
                query = "SELECT this.segment From FileSegment this where this.id.mdmFileId=:param1" +
                        " and this.id.segmentIndex=:param2"),
        @NamedQuery(name = MdmFile.NQ_DELETE_GIVEN_FILESEGMENTS_IDS,
                query = "DELETE FROM FileSegment fs where fs.id.mdmFileId in :param1"),
        @NamedQuery(name = MdmFile.NQ_DELETE_GIVEN_FILESEGMENTS_ID,
                query = "DELETE FROM FileSegment fs where fs.id.mdmFileId = :param1"),
        @NamedQuery(name = MdmFile.NQ_SELECT_S3LOCATIONS,
                query = "SELECT f.s3location FROM MdmFile f")
})


public class MdmFile extends Base implements HasId {

    private static final long serialVersionUID = -4276417208732854340L;

    // Each constant must equal a name attribute in @NamedQueries above, because createNamedQuery
    // throws IllegalArgumentException at run time for an undeclared name.
    public static final String NQ_SELECT_ALL_IDS = "MdmFile.selectAllIds";
    public static final String NQ_DELETE_GIVEN_IDS = "MdmFile.deleteGivenIds";
    public static final String NQ_DELETE_GIVEN_FILESEGMENTS_IDS = "MdmFile.deleteGivenFileSegmentsIds";
    public static final String NQ_DELETE_GIVEN_FILESEGMENTS_ID = "MdmFile.deleteGivenFileSegmentsId";
    public static final String NQ_SELECT_IDS_FROM_APP = "MdmFile.selectIdsFromApp";
    public static final String NQ_SELECT_IDS_FROM_APP_REV = "MdmFile.selectIdsFromAppRev";
    public static final String NQ_SELECT_IDS_FROM_ANDROIDPROFILE = "MdmFile.selectIdsFromAndroidProfile";
    public static final String NQ_SELECT_IDS_FROM_ANDROIDPROFILE_REV = "MdmFile.selectIdsFromAndroidProfileRev";
    public static final String NQ_SELECT_IDS_FROM_ANDROIDIOTPOLICY = "MdmFile.selectIdsFromAndroidIotPolicy";
    public static final String NQ_SELECT_IDS_FROM_ANDROIDIOTPOLICY_REV = "MdmFile.selectIdsFromAndroidIotPolicyRev";
    public static final String NQ_SELECT_IDS_FROM_IOSPROFILE = "MdmFile.selectIdsFromIosProfile";
    public static final String NQ_SELECT_IDS_FROM_IOSPROFILE_REV = "MdmFile.selectIdsFromIosProfileRev";
    public static final String NQ_SELECT_IDS_FROM_MACOSPOLICY = "MdmFile.selectIdsFromMacOsPolicy";
    public static final String NQ_SELECT_IDS_FROM_MACOSPOLICY_REV = "MdmFile.selectIdsFromMacOsPolicyRev";
    public static final String NQ_SELECT_IDS_FROM_WPPROFILE = "MdmFile.selectIdsFromWPProfile";
    public static final String NQ_SELECT_IDS_FROM_WPPROFILE_REV = "MdmFile.selectIdsFromWPProfileRev";
    public static final String NQ_SELECT_IDS_FROM_WDPROFILE = "MdmFile.selectIdsFromWDProfile";
    public static final String NQ_SELECT_IDS_FROM_WDPROFILE_REV = "MdmFile.selectIdsFromWDProfileRev";
    public static final String NQ_SELECT_IDS_FROM_WINDOWSIOTPOLICY = "MdmFile.selectIdsFromWindowsIotPolicy";
    public static final String NQ_SELECT_IDS_FROM_WINDOWSIOTPOLICY_REV = "MdmFile.selectIdsFromWindowsIotPolicyRev";
    public static final String NQ_SELECT_IDS_FROM_MANAGEDDOC = "MdmFile.selectIdsFromManagedDocProfile";
    public static final String NQ_SELECT_IDS_FROM_MANAGEDDOC_REV = "MdmFile.selectIdsFromManagedDocProfileRev";
    // Selects one segment by both parts of the FileSegment composite id, mdmFileId and
    // segmentIndex, so it yields at most one value.
    public static final String NQ_SELECT_SEGMENT_DATA = "MdmFile.selectSegmentData";
    public static final String NQ_SELECT_S3LOCATIONS = "MdmFile.selectS3locations";
    public static final String S3_LOCATION_NONE ="none";
    public static final int S3_FILE_SEGMENT_KEY =0;

    // The database assigns this key on insert, so it stays null on a new instance. With IDENTITY,
    // Hibernate runs the insert at persist time rather than at flush so that it can read the key
    // back.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "mdmfileid")
    private Long mdmFileId;

    @Column(name = "mimetype")
    private String mimeType;

    // fileName, size and checksum are NOT NULL columns, so each must be set before the entity is
    // first written; checksum also holds at most 65 characters.
    @Column(name = "filename", nullable = false)
    private String fileName;

    @Column(name = "size", nullable = false)
    private Long size;

    @Column(name = "checksum", nullable = false, length = 65)
    private String checksum;

    // com.dalvavio.mobilecontrol.server.mdmfile.MdmFile shares the table without this column and keeps its segments in
    // the database, so its rows take the default.
    @Column(name = "rdbmspersistence", nullable = false, columnDefinition = "bit default 1")
    private Boolean rdbmsPersistence;

    // Nullable column; MdmFileDAO.listS3Locations reads it for every row, nulls included.
    @Column(name = "s3location")
    private String s3location;

    // FileSegment owns the join column through its mdmFile field, and the map key is read from its
    // segmentindex column. CascadeType.ALL persists and removes segments with the file, and
    // orphanRemoval deletes a segment whose entry leaves the map. When one uninitialised map is
    // touched, BatchSize lets Hibernate load the segment maps of up to 20 MdmFile instances in the
    // same context with one query.
    @OneToMany(mappedBy = "mdmFile", fetch = FetchType.LAZY, orphanRemoval = true, cascade = CascadeType.ALL)
    @MapKeyColumn(name = "segmentindex")
    @BatchSize(size = 20)
    private Map<Integer, FileSegment> fileSegments;

    // Needs a segment whose getId() is non-null, or the put below throws NullPointerException. The
    // map is created lazily because a new instance starts with a null field, while a loaded entity
    // gets its map from Hibernate.
    public void addFileSegment(FileSegment fileSegment) {
        if (fileSegments == null) {
            fileSegments = new HashMap<Integer, FileSegment>();
        }
        // Because the mapping is mappedBy, only this back-reference decides which file the segment
        // row is written for; putting the segment in the map alone would not set it.
        fileSegment.setMdmFile(this);
        // A second segment with the same index replaces the first in the map. For indexes 0, 0 and
        // 1 the map ends with two entries, and with orphanRemoval the displaced segment is deleted
        // on flush if it was already persisted.
        fileSegments.put((fileSegment.getId().getSegmentIndex()), fileSegment);
    }

    public Long getMdmFileId() {
        return mdmFileId;
    }

    public void setMdmFileId(Long mdmFileId) {
        this.mdmFileId = mdmFileId;
    }

    /**
     * @return Mimetype of file
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * Set MIME type for mdm file.
     *
     * @param mimeType The MIME-Type
     */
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

    // Null on a new instance until addFileSegment or setFilesegments runs. On a loaded entity the
    // first access to the map's contents triggers the lazy load, which needs an open persistence
    // context.
    public Map<Integer, FileSegment> getFileSegments() {
        return fileSegments;
    }

    // Unlike addFileSegment, this does not set the back-reference on each segment, so the caller
    // must set mdmFile on every FileSegment in the map.
    public void setFilesegments(Map<Integer, FileSegment> fileSegments) {
        this.fileSegments = fileSegments;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    @Override
    public String toString() {
        // Fields that are null are left out. With id 7, mimeType text/plain, size 1024 and
        // checksum abc, and no file name, the result is "MdmFile [mdmFileId=7,
        // mimeType=text/plain, size=1024, checksum=abc]".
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
            builder.append(StringUtils.obfuscate(fileName));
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

    public Boolean getRdbmsPersistence() {
        return rdbmsPersistence;
    }

    // Set this before persisting. The mapping writes the column on every insert, so a null here
    // reaches the NOT NULL column instead of its default; the default applies only to inserts that
    // leave the column out.
    public void setRdbmsPersistence(Boolean rdbmsPersistence) {
        this.rdbmsPersistence = rdbmsPersistence;
    }

    public String getS3location() {
        return s3location;
    }

    public void setS3location(String s3location) {
        this.s3location = s3location;
    }

    // Returns the same generated key as getMdmFileId to satisfy HasId, so it is null before the
    // insert.
    @Override
    @Transient
    public Object getId() {
        return mdmFileId;
    }

}
