/*
 * Finds MdmFile rows that no profile, profile revision, managed document or app refers to and
 * deletes them together with their file segments in one new transaction. It loads every id, then
 * subtracts the union of the ids returned by twelve named "in use" queries. Next, it bulk-deletes
 * the segments of the ids that remain, and finally it removes each remaining MdmFile entity.
 */
package com.dalvavio.mobilecontrol.server.maintenance;

import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

/**
 * Deletes all unused files from the MdmFiles table.
 */

@Stateless
@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class MDMFileCleaner implements Serializable {

	private static final long serialVersionUID = -6508076861748346428L;

	@Inject Logger logger;
	@PersistenceContext EntityManager em;

	// REQUIRES_NEW overrides the class-level NOT_SUPPORTED, so the reads, the bulk delete and the
	// entity removals commit or roll back together.
	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public void cleanUpMdmFiles() {
		logger.info("mdm file cleaner started");

		// get all mdm file ids in the db
		TypedQuery<Long> tqSelectAllIds = em.createNamedQuery("MdmFile.selectAllIds", Long.class);
		List<Long> mdmFileIds = tqSelectAllIds.getResultList();
		logger.info("found " + mdmFileIds.size() + " mdm files on server");

		// remove all used file ids from list of all mdm file ids
		Set<Long> doNotDeleteIds = new HashSet<Long>();
		
		TypedQuery<Long> tqIdsUsedByAndroidProfiles = em.createNamedQuery("MdmFile.selectIdsFromAndroidProfile", Long.class);
		doNotDeleteIds.addAll(tqIdsUsedByAndroidProfiles.getResultList());
		
		TypedQuery<Long> tqIdsUsedByAndroidProfileRevs = em.createNamedQuery("MdmFile.selectIdsFromAndroidProfileRev", Long.class);
		doNotDeleteIds.addAll(tqIdsUsedByAndroidProfileRevs.getResultList());
		
		TypedQuery<Long> tqIdsUsedByIosProfiles = em.createNamedQuery("MdmFile.selectIdsFromIosProfile", Long.class);
		doNotDeleteIds.addAll(tqIdsUsedByIosProfiles.getResultList());
		
		TypedQuery<Long> tqIdsUsedByIosProfileRevs = em.createNamedQuery("MdmFile.selectIdsFromIosProfileRev", Long.class);
		doNotDeleteIds.addAll(tqIdsUsedByIosProfileRevs.getResultList());
		
		TypedQuery<Long> tqIdsUsedByWinPhoneProfiles = em.createNamedQuery("MdmFile.selectIdsFromWPProfile", Long.class);
		doNotDeleteIds.addAll(tqIdsUsedByWinPhoneProfiles.getResultList());
		
		TypedQuery<Long> tqIdsUsedByWinPhoneProfileRevs = em.createNamedQuery("MdmFile.selectIdsFromWPProfileRev", Long.class);
		doNotDeleteIds.addAll(tqIdsUsedByWinPhoneProfileRevs.getResultList());
		
		TypedQuery<Long> tqIdsUsedByWinDesktopProfiles = em.createNamedQuery("MdmFile.selectIdsFromWDProfile", Long.class);
		doNotDeleteIds.addAll(tqIdsUsedByWinDesktopProfiles.getResultList());
		
		TypedQuery<Long> tqIdsUsedByWinDesktopProfileRevs = em.createNamedQuery("MdmFile.selectIdsFromWDProfileRev", Long.class);
		doNotDeleteIds.addAll(tqIdsUsedByWinDesktopProfileRevs.getResultList());

		TypedQuery<Long> tqIdsUsedByManagedDocuments = em.createNamedQuery("MdmFile.selectIdsFromManagedDocProfile", Long.class);
		doNotDeleteIds.addAll(tqIdsUsedByManagedDocuments.getResultList());

		TypedQuery<Long> tqIdsUsedByManagedDocumentRevs = em.createNamedQuery("MdmFile.selectIdsFromManagedDocProfileRev", Long.class);
		doNotDeleteIds.addAll(tqIdsUsedByManagedDocumentRevs.getResultList());
		
		TypedQuery<Long> tqIdsUsedByApps = em.createNamedQuery("MdmFile.selectIdsFromApp", Long.class);
		doNotDeleteIds.addAll(tqIdsUsedByApps.getResultList());
		
		TypedQuery<Long> tqIdsUsedByAppRevs = em.createNamedQuery("MdmFile.selectIdsFromAppRev", Long.class);
		doNotDeleteIds.addAll(tqIdsUsedByAppRevs.getResultList());

		// removeAll drops every list entry contained in the set; for ids 1, 2, 3, 4 with 2 and 4
		// in use, 1 and 3 remain to be deleted.
		mdmFileIds.removeAll(doNotDeleteIds);
		logger.info("found " + mdmFileIds.size() + " unused mdm files");

		// delete all FileSegments with the remaining file ids
		if(!mdmFileIds.isEmpty()) {
			Query deleteFileSegmentQuery = em.createNamedQuery("MdmFile.deleteGivenFileSegmentsIds");
			deleteFileSegmentQuery.setParameter("param1", mdmFileIds);
			// The count is of segment rows removed, not of files.
			int result = deleteFileSegmentQuery.executeUpdate();
			logger.info(result + " filesegments deleted");
		}
		
		// Delete mdm files with remaining file ids one by one
		for(Long fileId : mdmFileIds) {
			// getReference may return an uninitialized proxy, so the file's contents need not be
			// loaded just to delete it.
			MdmFile file = em.getReference(MdmFile.class, fileId);
			em.remove(file);
		}
		
		logger.info("mdm file cleaner finished");
	}
}
