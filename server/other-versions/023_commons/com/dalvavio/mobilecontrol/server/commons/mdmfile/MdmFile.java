/*
 * Maps a stored file's metadata to the mdmfile table and owns its content as FileSegment rows kept
 * in a map keyed by segment index. Fields record whether the file is kept in the database and an
 * optional S3 location. Named queries list every file id or only the ids that some kind of owner
 * still references, which includes profiles, policies, managed documents, apps and the revision of
 * each. Other named queries delete files or their segments by id, read one segment's bytes, or
 * find files by S3 location.
 */
package com.dalvavio.mobilecontrol.server.commons.mdmfile;

import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;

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

@Entity
@Table(name = "mdmfile")
@NamedQueries(
    {
        // Each query's name is a constant below, and each binds named parameter param1 (and param2
        // for segment data). The app queries JOIN a collection, while the others follow a single
        // mdmFile reference, which as a JPQL path is an inner join, so owners without a file add
        // nothing. The bulk DELETE queries skip cascade and orphan removal and leave entities
        // already loaded untouched.
        @NamedQuery(name = MdmFile.NQ_SELECT_ALL_IDS,
            query = "Select this.mdmFileId from MdmFile this"),
        @NamedQuery(name = MdmFile.NQ_DELETE_GIVEN_IDS,
            query = "Delete from MdmFile this where this.mdmFileId in :param1"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_ANDROIDPROFILE,
            query = "Select this.mdmFile.mdmFileId from AndroidProfile this"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_ANDROIDPROFILE_REV,
            query = "Select this.mdmFile.mdmFileId from AndroidProfileRevision this"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_ANDROIDIOTPOLICY,
                query = "Select this.mdmFile.mdmFileId from AndroidIotPolicy this"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_ANDROIDIOTPOLICY_REV,
                query = "Select this.mdmFile.mdmFileId from AndroidIotPolicyRevision this"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_IOSPROFILE,
            query = "Select this.mdmFile.mdmFileId from IosProfile this"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_IOSPROFILE_REV,
            query = "Select this.mdmFile.mdmFileId from IosProfileRevision this"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_WPPROFILE,
            query = "Select this.mdmFile.mdmFileId from WindowsPhoneProfile this"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_WPPROFILE_REV,
            query = "Select this.mdmFile.mdmFileId from WindowsPhoneProfileRevision this"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_WDPROFILE,
            query = "Select this.mdmFile.mdmFileId from WindowsDesktopProfile this"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_WDPROFILE_REV,
            query = "Select this.mdmFile.mdmFileId from WindowsDesktopProfileRevision this"),
      @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_WINDOWSIOTPOLICY,
          query = "Select this.mdmFile.mdmFileId from WindowsIotPolicy this"),
      @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_WINDOWSIOTPOLICY_REV,
          query = "Select this.mdmFile.mdmFileId from WindowsIotPolicyRevision this"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_MANAGEDDOC,
            query = "Select this.mdmFile.mdmFileId from ManagedDocument this"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_MANAGEDDOC_REV,
            query = "Select this.mdmFile.mdmFileId from ManagedDocumentRevision this"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_APP,
            query = "SELECT f.mdmFileId from App a JOIN a.mdmFiles f"),
        @NamedQuery(name = MdmFile.NQ_SELECT_IDS_FROM_APP_REV,
            query = "SELECT f.mdmFileId from AppRevision a JOIN a.mdmFiles f"),
        @NamedQuery(name = MdmFile.NQ_SELECT_SEGMENT_DATA,
            query = "SELECT this.segment From FileSegment this where this.id.mdmFileId=:param1 and this.id.segmentIndex=:param2"),
        @NamedQuery(name = MdmFile.NQ_DELETE_GIVEN_FILESEGMENTS_IDS,
            query = "DELETE FROM FileSegment fs where fs.id.mdmFileId in :param1"),
        @NamedQuery(name = MdmFile.NQ_DELETE_GIVEN_FILESEGMENTS_ID,
                query = "DELETE FROM FileSegment fs where fs.id.mdmFileId = :param1"),
        @NamedQuery(name = MdmFile.NQ_SELECT_BY_S3LOCATION,
            query = "SELECT f FROM MdmFile f WHERE f.s3location = :param1"),
        @NamedQuery(name = MdmFile.NQ_SELECT_BY_S3LOCATIONS,
            query = "SELECT f FROM MdmFile f WHERE f.s3location IN :param1")})
public class MdmFile extends Base implements HasId {

  private static final long serialVersionUID = -4276417208732854340L;
  // These names must match the name attributes in the NamedQuery annotations exactly; the DAO
  // passes them to createNamedQuery, and a mismatch fails only when the query is created.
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
  public static final String NQ_SELECT_IDS_FROM_WPPROFILE = "MdmFile.selectIdsFromWPProfile";
  public static final String NQ_SELECT_IDS_FROM_WPPROFILE_REV = "MdmFile.selectIdsFromWPProfileRev";
  public static final String NQ_SELECT_IDS_FROM_WDPROFILE = "MdmFile.selectIdsFromWDProfile";
  public static final String NQ_SELECT_IDS_FROM_WDPROFILE_REV = "MdmFile.selectIdsFromWDProfileRev";
    public static final String NQ_SELECT_IDS_FROM_WINDOWSIOTPOLICY = "MdmFile.selectIdsFromWindowsIotPolicy";
    public static final String NQ_SELECT_IDS_FROM_WINDOWSIOTPOLICY_REV = "MdmFile.selectIdsFromWindowsIotPolicyRev";
  public static final String NQ_SELECT_IDS_FROM_MANAGEDDOC = "MdmFile.selectIdsFromManagedDocProfile";
  public static final String NQ_SELECT_IDS_FROM_MANAGEDDOC_REV = "MdmFile.selectIdsFromManagedDocProfileRev";

  public static final String NQ_SELECT_BY_S3LOCATION = "MdmFile.selectByS3location";
  public static final String NQ_SELECT_BY_S3LOCATIONS = "MdmFile.selectByS3locations";
  public static final String NQ_SELECT_SEGMENT_DATA = "MdmFile.selectSegmentData";
  public static final String S3_LOCATION_NONE = "none";

  public static final int S3_FILE_SEGMENT_KEY = 0;
  
  // With IDENTITY the database assigns the key on insert, so it is null on a new instance until it
  // is persisted, which getId and toString must tolerate.
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name="mdmfileid")
  private Long              mdmFileId;

  @Column(name = "mimetype")
  private String            mimeType;

  // fileName, size and checksum are non-nullable columns, so all three must be set before
  // persisting; checksum is limited to 65 characters.
  @Column(name = "filename", nullable = false)
  private String            fileName;

  @Column(name = "size", nullable = false)
  private Long              size;

  @Column(name = "checksum", nullable = false, length = 65)
  private String            checksum;
  
  // A Boolean wrapper on a non-nullable column: it starts null and must be set explicitly, since
  // Java gives it no false default.
  @Column(name = "rdbmspersistence", nullable = false)
  private Boolean rdbmsPersistence;
  
  @Column(name = "s3location")
  private String s3location;
  
  // FileSegment.mdmFile is the owning side, so the segment's back-reference, not this map, decides
  // the foreign key. CascadeType.ALL persists and removes segments with the file, and
  // orphanRemoval deletes a segment dropped from the map. Map keys come from the segmentindex
  // column. BatchSize lets Hibernate load the segment maps of up to 20 files in one query. The
  // field stays null until something is added, set or loaded.
  @OneToMany(mappedBy = "mdmFile", fetch = FetchType.LAZY, orphanRemoval = true,
      cascade = CascadeType.ALL)
  @MapKeyColumn(name="segmentindex")
  @BatchSize(size=20)
  private Map<Integer, FileSegment> fileSegments;

  // Keeps both sides of the relation consistent and keys the map by the segment's own index, so
  // map key and segmentindex column agree. The segment's id must already be set or getId() throws
  // NullPointerException. Example: adding segments with indices 0, 1 and 2 gives keys {0, 1, 2};
  // adding another with index 1 replaces the earlier one, which orphanRemoval then deletes on
  // flush.
  public void addFileSegment(FileSegment fileSegment) {
    // The map is created here on first use because a new instance starts with a null field.
    if (fileSegments == null) {
      fileSegments = new HashMap<Integer, FileSegment>();
    }
    // The back-reference must be set, because the mapping is owned by the segment side and a
    // segment without it would not be linked to this file.
    fileSegment.setMdmFile(this);
    fileSegments.put(fileSegment.getId().getSegmentIndex(), fileSegment);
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

  // Returns the live map itself, or null if nothing was ever added, set or loaded; on a managed
  // entity, touching it may trigger the lazy load.
  public Map<Integer, FileSegment> getFileSegments() {
    return fileSegments;
  }
  
  // Unlike addFileSegment, this does not set each segment's mdmFile back-reference, so the caller
  // must do so.
  public void setFilesegments(Map<Integer, FileSegment> fileSegments) {
    this.fileSegments = fileSegments;
  }

  public String getChecksum() {
    return checksum;
  }

  public void setChecksum(String checksum) {
    this.checksum = checksum;
  }

  // Prints only non-null metadata fields and never touches fileSegments or s3location, so logging
  // an entity does not start a lazy load. Example: id 5, file name "a.txt" and every other field
  // null give "MdmFile [mdmFileId=5, fileName=a.txt, ]", with the trailing separator left in place
  // because checksum is absent.
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("MdmFile [");
    if (mdmFileId != null) {
      builder.append("mdmFileId=").append(mdmFileId).append(", ");
    }
    if (mimeType != null) {
      builder.append("mimeType=").append(mimeType).append(", ");
    }
    if (fileName != null) {
      builder.append("fileName=").append(fileName).append(", ");
    }
    if (size != null) {
      builder.append("size=").append(size).append(", ");
    }
    if (checksum != null) {
      builder.append("checksum=").append(checksum);
    }
    builder.append("]");
    return builder.toString();
  }

  public Boolean getRdbmsPersistence() {
    return rdbmsPersistence;
  }

  public void setRdbmsPersistence(Boolean rdbmsPersistence) {
    this.rdbmsPersistence = rdbmsPersistence;
  }

  public String getS3location() {
    return s3location;
  }

  public void setS3location(String s3location) {
    this.s3location = s3location;
  }

  // Marked Transient so JPA does not map it as a second property; it returns the boxed generated
  // key, null before insert.
  @Override
  @Transient
  public Object getId() {
    return mdmFileId;
  }

}
