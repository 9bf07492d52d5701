/*
 * Deletes stored MDM files that no profile, policy, managed document or app references, including
 * references held by their revisions. It first lists all file ids, then gathers the ids referenced
 * by each of the eighteen referencing queries into one set. The referenced ids are removed from
 * the full list, and whatever remains is deleted together with its segments in batches of 1000.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFileDAO;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.collections4.ListUtils;
import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class MDMFileCleaner {

    private static final Logger LOGGER = Logger.getLogger(MDMFileCleaner.class);

    @Inject
    private MdmFileDAO mdmFileDAO;

    /**
     * Public entry point, which delegates to the only cleanup routine.
     */
    public void cleanUpMdmFiles() {
        cleanUpSmcMdmFiles();
    }

    private void cleanUpSmcMdmFiles() {
        LOGGER.info("mdm file cleaner started");
        // removeAll below changes this list in place, so after that call it holds only the ids to
        // delete.
        final List<Long> mdmFileIds = mdmFileDAO.listAllIds();
        LOGGER.info("found " + mdmFileIds.size() + " mdm files on server");
        // Ids referenced by several types collapse in the set, and the removeAll on the list then
        // runs a cheap contains check per id.
        final Set<Long> doNotDeleteIds = new HashSet<>();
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

        // Remove referenced files from list
        mdmFileIds.removeAll(doNotDeleteIds);
        LOGGER.info("found " + mdmFileIds.size() + " unused mdm files");
        if (!mdmFileIds.isEmpty()) {
            // ListUtils.partition yields consecutive views, so 2500 ids become batches of 1000,
            // 1000 and 500. A failed batch is logged and the later batches are still attempted.
            for (final List<Long> mdmFileIdsPartition : ListUtils.partition(mdmFileIds, 1000)) {
                try {
                    mdmFileDAO.deleteMdmFileAndSegmentsByIds(mdmFileIdsPartition);
                } catch (final Exception e) {
                    LOGGER.warn("Unable to delete MdmFile and/or Segments", e);
                }
            }
        }
        LOGGER.info("mdm file cleaner finished");
    }
}
