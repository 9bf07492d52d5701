/*
 * Finds MDM files that nothing refers to and deletes them. It loads every file id and removes each
 * id returned by the eighteen reference queries, which cover profiles, IoT and macOS policies,
 * managed documents and apps along with their revisions. Each remaining file is then deleted
 * together with its segments, followed by its S3 object when the deleted file has an S3 location.
 * cleanUpMdmFiles only delegates to the private method, so one call runs a full pass.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFileDAO;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.s3.S3ObjectDAO;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Deletes every MDM file that is not referenced by any profile, IoT or macOS policy, managed
 * document or app, or by any of their revisions.
 */
@Stateless
@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class MDMFileCleaner {
    private static final Logger LOGGER = Logger.getLogger(MDMFileCleaner.class);

    @Inject
    private MdmFileDAO mdmFileDAO;
    
    @Inject
    private S3ObjectDAO s3ObjectDAO;
    
    /***
     * cleans up unused SMC files including segments.
     */
    public void cleanUpMdmFiles() {
        // clean up MDM files of SMC
        cleanUpSmcMdmFiles();

    }

    
    private void cleanUpSmcMdmFiles() {
        LOGGER.info("mdm file cleaner started");

        List<Long> mdmFileIds = mdmFileDAO.listAllIds();
        LOGGER.info("found " + mdmFileIds.size() + " mdm files on server");
  
        // Ids referenced from several places collapse into one entry, and removeAll below checks
        // each file id against this set.
        Set<Long> doNotDeleteIds = new HashSet<>();
        doNotDeleteIds.addAll(mdmFileDAO.listIdsReferencedByAndroidProfile());
        doNotDeleteIds.addAll(mdmFileDAO.listIdsReferencedByAndroidProfileRevision());
        doNotDeleteIds.addAll(mdmFileDAO.listIdsReferencedByIosProfile());
        doNotDeleteIds.addAll(mdmFileDAO.listIdsReferencedByIosProfileRevision());
        doNotDeleteIds.addAll(mdmFileDAO.listIdsReferencedByMacOsPolicy());
        doNotDeleteIds.addAll(mdmFileDAO.listIdsReferencedByMacOsPolicyRevision());
        doNotDeleteIds.addAll(mdmFileDAO.listIdsReferencedByWinPhoneProfile());
        doNotDeleteIds.addAll(mdmFileDAO.listIdsReferencedByWinPhoneProfileRevision());
        doNotDeleteIds.addAll(mdmFileDAO.listIdsReferencedByWinDesktopProfile());
        doNotDeleteIds.addAll(mdmFileDAO.listIdsReferencedByWinDesktopProfileRevision());
        doNotDeleteIds.addAll(mdmFileDAO.listIdsReferencedByManagedDocument());
        doNotDeleteIds.addAll(mdmFileDAO.listIdsReferencedByManagedDocumentRevision());
        doNotDeleteIds.addAll(mdmFileDAO.listIdsReferencedByApp());
        doNotDeleteIds.addAll(mdmFileDAO.listIdsReferencedByAppRevision());
        doNotDeleteIds.addAll(mdmFileDAO.listIdsReferencedByAndroidIotPolicy());
        doNotDeleteIds.addAll(mdmFileDAO.listIdsReferencedByAndroidIotPolicyRevision());
        doNotDeleteIds.addAll(mdmFileDAO.listIdsReferencedByWindowsIotPolicy());
        doNotDeleteIds.addAll(mdmFileDAO.listIdsReferencedByWindowsIotPolicyRevision());

        // Only ids returned by one of the queries above survive this step. Every other file id is
        // deleted in the loop, so a new kind of file reference needs its own query added to the
        // set.
        mdmFileIds.removeAll(doNotDeleteIds);

        LOGGER.info("found " + mdmFileIds.size() + " unused mdm files");
        for (Long mdmFileId : mdmFileIds) {
            // Each deletion has its own try block, so a failure on one file is logged and the loop
            // continues with the next id.
            try {
                MdmFile deleted = mdmFileDAO.deleteMdmFileAndSegmentsById(mdmFileId);
                // The S3 object is removed only after the database delete has returned the file. A
                // null result or an empty location skips the S3 call.
                if(deleted != null && StringUtils.isNotEmpty(deleted.getS3location())) {
                    s3ObjectDAO.deleteS3ObjectByS3Location(deleted.getS3location());
                }
            } catch (Exception e) {
                LOGGER.warn("Unable to delete MdmFile and/or Segments", e);
            }
        }

        LOGGER.info("mdm file cleaner finished");
    }

}
