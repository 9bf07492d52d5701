/*
 * Reads and deletes MdmFile rows through the named queries declared on MdmFile. Each list method
 * runs one query and returns a flat list: all file ids, the ids one owner type refers to, or the
 * s3location value of every row. The two delete methods each run in a new transaction and remove
 * FileSegment rows before the files they belong to. Each call passes through
 * DebugMethodCallInterceptor and then DaoExceptionInterceptor.
 */
package com.dalvavio.mobilecontrol.server.commons.mdmfile;

import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;

import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

/**
 * NOT_SUPPORTED at class level suspends any caller transaction for methods that declare no
 * attribute of their own; among the public methods, only listS3Locations does not declare one.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class})
public class MdmFileDAO extends AbstractDAO<MdmFile> {

    private static final Logger LOGGER = Logger.getLogger(MdmFileDAO.class);

    // SUPPORTS makes the query run inside the caller's transaction when there is one and without a
    // transaction otherwise. A call from within a transaction therefore sees that transaction's
    // pending changes, flushed before the query under the default flush mode.
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<Long> listAllIds() throws PersistenceOperationException {
        TypedQuery<Long> tqIdsUsedByAndroidProfiles = em.createNamedQuery(MdmFile.NQ_SELECT_ALL_IDS, Long.class);
        return tqIdsUsedByAndroidProfiles.getResultList();
    }

    // Each listIdsReferencedBy method has this shape: one named query, one id per owning row. An
    // id repeats when several owners of one type share a file, and the lists for different owner
    // types can overlap.
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<Long> listIdsReferencedByAndroidProfile() throws PersistenceOperationException {
        TypedQuery<Long> tqIdsUsedByAndroidProfiles = em.createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_ANDROIDPROFILE,
                Long.class);
        return tqIdsUsedByAndroidProfiles.getResultList();
    }

    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<Long> listIdsReferencedByAndroidProfileRevision() throws PersistenceOperationException {
        TypedQuery<Long> tqIdsUsedByAndroidProfiles = em.createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_ANDROIDPROFILE_REV,
                Long.class);
        return tqIdsUsedByAndroidProfiles.getResultList();
    }

    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<Long> listIdsReferencedByAndroidIotPolicy() throws PersistenceOperationException {
        TypedQuery<Long> tqIdsUsedByAndroidIotPolicy = em.createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_ANDROIDIOTPOLICY,
                Long.class);
        return tqIdsUsedByAndroidIotPolicy.getResultList();
    }

    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<Long> listIdsReferencedByAndroidIotPolicyRevision() throws PersistenceOperationException {
        TypedQuery<Long> tqIdsUsedByAndroidIotPolicy = em
                .createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_ANDROIDIOTPOLICY_REV, Long.class);
        return tqIdsUsedByAndroidIotPolicy.getResultList();
    }

    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<Long> listIdsReferencedByIosProfile() throws PersistenceOperationException {
        TypedQuery<Long> tqIdsUsedByAndroidProfiles = em.createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_IOSPROFILE,
                Long.class);
        return tqIdsUsedByAndroidProfiles.getResultList();
    }

    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<Long> listIdsReferencedByIosProfileRevision() throws PersistenceOperationException {
        TypedQuery<Long> tqIdsUsedByAndroidProfiles = em.createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_IOSPROFILE_REV,
                Long.class);
        return tqIdsUsedByAndroidProfiles.getResultList();
    }

    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<Long> listIdsReferencedByMacOsPolicy() throws PersistenceOperationException {
        TypedQuery<Long> tqIdsUsedByMacOsPolicies = em
                .createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_MACOSPOLICY, Long.class);
        return tqIdsUsedByMacOsPolicies.getResultList();
    }

    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<Long> listIdsReferencedByMacOsPolicyRevision() throws PersistenceOperationException {
        TypedQuery<Long> tqIdsUsedByMacOsPolicies = em
                .createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_MACOSPOLICY_REV, Long.class);
        return tqIdsUsedByMacOsPolicies.getResultList();
    }

    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<Long> listIdsReferencedByWinPhoneProfile() throws PersistenceOperationException {
        TypedQuery<Long> tqIdsUsedByAndroidProfiles = em.createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_WPPROFILE,
                Long.class);
        return tqIdsUsedByAndroidProfiles.getResultList();
    }

    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<Long> listIdsReferencedByWinPhoneProfileRevision() throws PersistenceOperationException {
        TypedQuery<Long> tqIdsUsedByAndroidProfiles = em.createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_WPPROFILE_REV,
                Long.class);
        return tqIdsUsedByAndroidProfiles.getResultList();
    }

    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<Long> listIdsReferencedByWinDesktopProfile() throws PersistenceOperationException {
        TypedQuery<Long> tqIdsUsedByAndroidProfiles = em.createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_WDPROFILE, Long.class);
        return tqIdsUsedByAndroidProfiles.getResultList();
    }

    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<Long> listIdsReferencedByWinDesktopProfileRevision() throws PersistenceOperationException {
        TypedQuery<Long> tqIdsUsedByAndroidProfiles = em.createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_WDPROFILE_REV,
                Long.class);
        return tqIdsUsedByAndroidProfiles.getResultList();
    }

    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<Long> listIdsReferencedByWindowsIotPolicy() throws PersistenceOperationException {
        TypedQuery<Long> tqIdsUsedByWindowsIotPolicies = em
                .createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_WINDOWSIOTPOLICY, Long.class);
        return tqIdsUsedByWindowsIotPolicies.getResultList();
    }

    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<Long> listIdsReferencedByWindowsIotPolicyRevision() throws PersistenceOperationException {
        TypedQuery<Long> tqIdsUsedByWindowsIotPolicies = em
                .createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_WINDOWSIOTPOLICY_REV, Long.class);
        return tqIdsUsedByWindowsIotPolicies.getResultList();
    }

    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<Long> listIdsReferencedByManagedDocument() throws PersistenceOperationException {
        TypedQuery<Long> tqIdsUsedByAndroidProfiles = em.createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_MANAGEDDOC,
                Long.class);
        return tqIdsUsedByAndroidProfiles.getResultList();
    }

    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<Long> listIdsReferencedByManagedDocumentRevision() throws PersistenceOperationException {
        TypedQuery<Long> tqIdsUsedByAndroidProfiles = em.createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_MANAGEDDOC_REV,
                Long.class);
        return tqIdsUsedByAndroidProfiles.getResultList();
    }

    // The query joins through a.mdmFiles, so an app linked to three files contributes three ids
    // and an app linked to none contributes nothing.
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<Long> listIdsReferencedByApp() throws PersistenceOperationException {
        TypedQuery<Long> tqIdsUsedByAndroidProfiles = em.createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_APP,
                Long.class);
        return tqIdsUsedByAndroidProfiles.getResultList();
    }

    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<Long> listIdsReferencedByAppRevision() throws PersistenceOperationException {
        TypedQuery<Long> tqIdsUsedByAndroidProfiles = em.createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_APP_REV,
                Long.class);
        return tqIdsUsedByAndroidProfiles.getResultList();
    }

    // Runs with any caller transaction suspended, under the class-level attribute, and returns one
    // entry per MdmFile row, including null entries for rows whose s3location column is empty.
    public List<String> listS3Locations() {
        return em.createNamedQuery(MdmFile.NQ_SELECT_S3LOCATIONS, String.class).getResultList();
    }

    /**
     * Deletes the file segments of the given mdm file and then the mdm file itself,
     * in a new transaction.
     *
     * @param mdmFileId id of the object to be deleted
     * @return the reference of the deleted mdm file
     * @throws PersistenceOperationException        if deleting of the referenced object failed
     * @throws ObjectNotFoundException              if the mdm file could not be found
     * @throws ConcurrentModificationException      if the mdm file was modified concurrently
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public MdmFile deleteMdmFileAndSegmentsById(Long mdmFileId) throws PersistenceOperationException,
            ObjectNotFoundException, ConcurrentModificationException {

        // Segments go first. The segment rows carry the join column to the file, and this bulk
        // delete does not cascade, so clearing them first means no segment row still points at the
        // file when the file is removed.
        Query deleteFileSegmentQuery = em.createNamedQuery(MdmFile.NQ_DELETE_GIVEN_FILESEGMENTS_ID);
        deleteFileSegmentQuery.setParameter("param1", mdmFileId);
        int result = deleteFileSegmentQuery.executeUpdate();
        // executeUpdate returns the number of rows removed. A file with 3 segments logs "3
        // filesegments deleted", and an id with no segments logs 0 rather than failing here.
        LOGGER.debug(result + " filesegments deleted");

        // mdmFile can be partially or complete not loaded
        MdmFile file = em.getReference(getType(), mdmFileId);
        // getReference above returns a proxy without running a select, so a missing row surfaces
        // as EntityNotFoundException only when the proxy is first initialised. The proxy goes to
        // the inherited delete with "system" as its second argument.
        super.delete(file, "system");
        // Under REQUIRES_NEW both deletes commit when this method returns, whatever the caller
        // does afterwards. The returned proxy's id is known without a load.
        return file;
    }

    // Both bulk deletes share one new transaction, so they commit or roll back together and
    // independently of the caller. Ids with no row simply match nothing, so a list mixing present
    // and absent ids deletes only the present ones and throws nothing for the rest.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteMdmFileAndSegmentsByIds(List<Long> mdmFileIds) throws PersistenceOperationException,
            ObjectNotFoundException, ConcurrentModificationException {

        Query deleteFileSegmentQuery = em.createNamedQuery(MdmFile.NQ_DELETE_GIVEN_FILESEGMENTS_IDS);
        deleteFileSegmentQuery.setParameter("param1", mdmFileIds);
        deleteFileSegmentQuery.executeUpdate();

        // This bulk delete on MdmFile bypasses the fileSegments cascade and orphan removal, which
        // is why the segment delete above has to run first. Instances of these files already
        // loaded elsewhere are not told of the removal.
        Query deleteFiles = em.createNamedQuery(MdmFile.NQ_DELETE_GIVEN_IDS);
        deleteFiles.setParameter("param1", mdmFileIds);
        deleteFiles.executeUpdate();
    }

    // Supplies the entity class to AbstractDAO and to the getReference call in
    // deleteMdmFileAndSegmentsById.
    @Override
    protected Class<MdmFile> getType() {
        return MdmFile.class;
    }

}
