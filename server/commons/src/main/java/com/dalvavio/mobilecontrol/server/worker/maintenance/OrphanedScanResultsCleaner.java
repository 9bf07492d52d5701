package com.dalvavio.mobilecontrol.server.worker.maintenance;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;

import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.collections4.ListUtils;
import org.jboss.logging.Logger;

/**
 * Deletes the scan results (with their details) that no device refers to any more. A device drops
 * its old result by orphan removal only when it is replaced through the entity, so bulk deletes
 * leave rows behind.
 */
@Stateless
@Interceptors(DebugMethodCallInterceptor.class)
public class OrphanedScanResultsCleaner {

    private static final Logger LOGGER = Logger.getLogger(OrphanedScanResultsCleaner.class);

    private static final int PARTITION_SIZE = 1000;

    @PersistenceContext
    private EntityManager em;

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void cleanUpScanResults() {
        List<Long> orphanedIds = em.createQuery(
                "select r.scanResultId from ScanResult r where not exists (select d.deviceId from Device d where d.scanResult = r)", Long.class)
                .getResultList();
        // ids are selected first, so the deletes need no correlated subquery
        for (List<Long> ids : ListUtils.partition(orphanedIds, PARTITION_SIZE)) {
            em.createQuery("delete from ScanDetail sd where sd.scanResult.scanResultId in :ids").setParameter("ids", ids).executeUpdate();
            em.createQuery("delete from ScanResult r where r.scanResultId in :ids").setParameter("ids", ids).executeUpdate();
        }
        LOGGER.info("removed " + orphanedIds.size() + " orphaned scan results");
    }
}
