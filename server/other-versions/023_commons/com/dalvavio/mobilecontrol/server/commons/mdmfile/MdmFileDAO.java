/*
 * Stateless EJB that runs MdmFile's named queries through the inherited entity manager, passing
 * each call through the two declared interceptors. The class default NOT_SUPPORTED runs methods
 * outside any transaction. The id-listing methods use SUPPORTS and so join a caller's transaction
 * if there is one. Deletion uses REQUIRES_NEW, which suspends the caller's transaction and commits
 * segments and file removal on its own. The listing methods return raw id lists, one for all files
 * and one per kind of referencing owner.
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

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class})
public class MdmFileDAO extends AbstractDAO<MdmFile> {

  private static final Logger LOGGER   = Logger.getLogger(MdmFileDAO.class);

  // Returns the id of every stored file, referenced or not.
  @TransactionAttribute(TransactionAttributeType.SUPPORTS)
  public List<Long> listAllIds() throws PersistenceOperationException {
    TypedQuery<Long> tqIdsUsedByAndroidProfiles =
        em.createNamedQuery(MdmFile.NQ_SELECT_ALL_IDS, Long.class);
    return tqIdsUsedByAndroidProfiles.getResultList();
  }
  
  // Returns one id per referencing row, so a file shared by two profiles appears twice, and the
  // list is not de-duplicated; profiles with no file are dropped by the path's inner join.
  @TransactionAttribute(TransactionAttributeType.SUPPORTS)
  public List<Long> listIdsReferencedByAndroidProfile() throws PersistenceOperationException {
    TypedQuery<Long> tqIdsUsedByAndroidProfiles =
        em.createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_ANDROIDPROFILE, Long.class);
    return tqIdsUsedByAndroidProfiles.getResultList();
  }

  @TransactionAttribute(TransactionAttributeType.SUPPORTS)
  public List<Long> listIdsReferencedByAndroidProfileRevision() throws PersistenceOperationException {
    TypedQuery<Long> tqIdsUsedByAndroidProfiles =
        em.createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_ANDROIDPROFILE_REV, Long.class);
    return tqIdsUsedByAndroidProfiles.getResultList();
  }

    // Same pattern as the profile methods, with Android IoT policy rows as the owners; the
    // revision variant below reads the revision rows.
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<Long> listIdsReferencedByAndroidIotPolicy() throws PersistenceOperationException {
        TypedQuery<Long> tqIdsUsedByAndroidIotPolicy =
                em.createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_ANDROIDIOTPOLICY, Long.class);
        return tqIdsUsedByAndroidIotPolicy.getResultList();
    }

    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<Long> listIdsReferencedByAndroidIotPolicyRevision() throws PersistenceOperationException {
        TypedQuery<Long> tqIdsUsedByAndroidIotPolicy =
                em.createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_ANDROIDIOTPOLICY_REV, Long.class);
        return tqIdsUsedByAndroidIotPolicy.getResultList();
    }
  
  @TransactionAttribute(TransactionAttributeType.SUPPORTS)
  public List<Long> listIdsReferencedByIosProfile() throws PersistenceOperationException {
    TypedQuery<Long> tqIdsUsedByAndroidProfiles =
        em.createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_IOSPROFILE, Long.class);
    return tqIdsUsedByAndroidProfiles.getResultList();
  }

  @TransactionAttribute(TransactionAttributeType.SUPPORTS)
  public List<Long> listIdsReferencedByIosProfileRevision() throws PersistenceOperationException {
    TypedQuery<Long> tqIdsUsedByAndroidProfiles =
        em.createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_IOSPROFILE_REV, Long.class);
    return tqIdsUsedByAndroidProfiles.getResultList();
  }

  // The same kind of lookup for Windows Phone profiles; the WP query names refer to
  // WindowsPhoneProfile entities.
  @TransactionAttribute(TransactionAttributeType.SUPPORTS)
  public List<Long> listIdsReferencedByWinPhoneProfile() throws PersistenceOperationException {
    TypedQuery<Long> tqIdsUsedByAndroidProfiles =
        em.createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_WPPROFILE, Long.class);
    return tqIdsUsedByAndroidProfiles.getResultList();
  }

  @TransactionAttribute(TransactionAttributeType.SUPPORTS)
  public List<Long> listIdsReferencedByWinPhoneProfileRevision() throws PersistenceOperationException {
    TypedQuery<Long> tqIdsUsedByAndroidProfiles =
        em.createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_WPPROFILE_REV, Long.class);
    return tqIdsUsedByAndroidProfiles.getResultList();
  }
  
  @TransactionAttribute(TransactionAttributeType.SUPPORTS)
  public List<Long> listIdsReferencedByWinDesktopProfile() throws PersistenceOperationException {
    TypedQuery<Long> tqIdsUsedByAndroidProfiles =
        em.createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_WDPROFILE, Long.class);
    return tqIdsUsedByAndroidProfiles.getResultList();
  }

  @TransactionAttribute(TransactionAttributeType.SUPPORTS)
  public List<Long> listIdsReferencedByWinDesktopProfileRevision() throws PersistenceOperationException {
    TypedQuery<Long> tqIdsUsedByAndroidProfiles =
        em.createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_WDPROFILE_REV, Long.class);
    return tqIdsUsedByAndroidProfiles.getResultList();
  }

  // Reads Windows IoT policy rows; duplicates and null references behave as in the profile
  // listings.
  @TransactionAttribute(TransactionAttributeType.SUPPORTS)
  public List<Long> listIdsReferencedByWindowsIotPolicy() throws PersistenceOperationException {
    TypedQuery<Long> tqIdsUsedByWindowsIotPolicies =
        em.createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_WINDOWSIOTPOLICY, Long.class);
    return tqIdsUsedByWindowsIotPolicies.getResultList();
  }

  @TransactionAttribute(TransactionAttributeType.SUPPORTS)
  public List<Long> listIdsReferencedByWindowsIotPolicyRevision() throws PersistenceOperationException {
    TypedQuery<Long> tqIdsUsedByWindowsIotPolicies =
        em.createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_WINDOWSIOTPOLICY_REV, Long.class);
    return tqIdsUsedByWindowsIotPolicies.getResultList();
  }
  
  // Returns ids from managed documents; the revision variant below reads ManagedDocumentRevision
  // separately, so callers needing both call both.
  @TransactionAttribute(TransactionAttributeType.SUPPORTS)
  public List<Long> listIdsReferencedByManagedDocument() throws PersistenceOperationException {
    TypedQuery<Long> tqIdsUsedByAndroidProfiles =
        em.createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_MANAGEDDOC, Long.class);
    return tqIdsUsedByAndroidProfiles.getResultList();
  }

  @TransactionAttribute(TransactionAttributeType.SUPPORTS)
  public List<Long> listIdsReferencedByManagedDocumentRevision() throws PersistenceOperationException {
    TypedQuery<Long> tqIdsUsedByAndroidProfiles =
        em.createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_MANAGEDDOC_REV, Long.class);
    return tqIdsUsedByAndroidProfiles.getResultList();
  }

  // The JOIN over a.mdmFiles yields one id per (app, file) pair, so an app with three files
  // contributes three ids, and a file in two apps appears twice.
  @TransactionAttribute(TransactionAttributeType.SUPPORTS)
  public List<Long> listIdsReferencedByApp() throws PersistenceOperationException {
    TypedQuery<Long> tqIdsUsedByAndroidProfiles =
        em.createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_APP, Long.class);
    return tqIdsUsedByAndroidProfiles.getResultList();
  }

  // The revision counterpart of the app lookup, joining each AppRevision's mdmFiles collection.
  @TransactionAttribute(TransactionAttributeType.SUPPORTS)
  public List<Long> listIdsReferencedByAppRevision() throws PersistenceOperationException {
    TypedQuery<Long> tqIdsUsedByAndroidProfiles =
        em.createNamedQuery(MdmFile.NQ_SELECT_IDS_FROM_APP_REV, Long.class);
    return tqIdsUsedByAndroidProfiles.getResultList();
  }
  
  // Leaves the single-result handling to the inherited getByTypedQuery; this method is declared to
  // throw ObjectNotFoundException.
  public MdmFile getByS3Location(String s3Location) throws PersistenceOperationException, ObjectNotFoundException {
    TypedQuery<MdmFile> tq = em.createNamedQuery(MdmFile.NQ_SELECT_BY_S3LOCATION,
        getType());
    tq.setParameter("param1", s3Location);
    return getByTypedQuery(tq);    
  }
  
  // Binds the whole list to param1 as a collection-valued parameter, so one query matches any of
  // the locations; results come back in no guaranteed order.
  public List<MdmFile> listByS3Locations(List<String> s3Location) throws PersistenceOperationException {
    TypedQuery<MdmFile> tq = em.createNamedQuery(MdmFile.NQ_SELECT_BY_S3LOCATIONS,
        getType());
    tq.setParameter("param1", s3Location);
    return tq.getResultList();    
  }

  // Segments are removed first, because each segment row carries this file's id in its key and
  // points at the file. A bulk DELETE is needed because cascade and orphan removal only act when
  // entities are removed through the entity manager. Example: a file stored in 3 segments logs "3
  // filesegments deleted" before the file itself is removed.
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public MdmFile deleteMdmFileAndSegmentsById(Long mdmFileId) throws PersistenceOperationException,
      ObjectNotFoundException, ConcurrentModificationException {
    Query deleteFileSegmentQuery = em.createNamedQuery(MdmFile.NQ_DELETE_GIVEN_FILESEGMENTS_ID);
    deleteFileSegmentQuery.setParameter("param1", mdmFileId);
    int result = deleteFileSegmentQuery.executeUpdate();
    LOGGER.debug(result + " filesegments deleted");
    // getReference returns a proxy without reading the row; the returned object may still be
    // unloaded, so reading its fields later can fail once the row is gone.
    MdmFile file = em.getReference(getType(), mdmFileId);
    super.delete(file, "system");
    
    return file;
  }

  // Supplies the entity class for typed named queries and for getReference.
  @Override
  protected Class<MdmFile> getType() {
    return MdmFile.class;
  }

}
