/*
 * Deletes the managed object revisions that a named query reports as unused, working through their
 * ids in batches of 25. cleanUpRevisions runs without a transaction, fetches the ids, and hands
 * each batch to one of two delete methods through the container's business-object proxy, so each
 * batch gets a new transaction of its own. On a central backend a batch is removed with a fixed
 * sequence of native SQL deletes; otherwise it is removed with a sequence of named queries, each
 * timed and logged by performAndLogDeletion. A batch that throws is logged and skipped, and the
 * loop goes on to the next batch.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance;

import com.google.common.collect.Lists;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class RevisionCleaner {

    /**
     * Each native statement binds the whole batch to the :idses parameter in an IN clause.
     */
    static final String NATQ_DELETE_MANAGEDOBJECTREVISIONPROPERTY = "DELETE FROM managedobjectrevisionproperty WHERE managedobjectrevisionid IN (:idses)";
    static final String NATQ_DELETE_APPREVISIONMDMFILEREL = "DELETE FROM apprevisionmdmfilerel WHERE managedobjectrevisionid IN (:idses)";
    /**
     * Uses a correlated subquery to find, for each property row, the task bundle revision that
     * owns its task, and deletes the row when that revision id is in the batch.
     */
    static final String NATQ_DELETE_TASKBUNDLETASKPROPERTYREVISION = "DELETE FROM taskbundletaskpropertyrevision WHERE (SELECT taskbundle1_.managedobjectrevisionid FROM taskbundlerevision taskbundle1_ INNER JOIN managedobjectrevision taskbundle1_1_ ON taskbundle1_.managedobjectrevisionid=taskbundle1_1_.managedobjectrevisionid CROSS JOIN taskbundletaskrevision taskbundle2_ WHERE taskbundletaskpropertyrevision.taskbundletaskid=taskbundle2_.taskbundletaskrevisionid AND taskbundle1_.managedobjectrevisionid=taskbundle2_.taskbundlerevisionid) IN (:idses)";
    static final String NATQ_DELETE_TASKBUNDLETASKREVISION = "DELETE FROM taskbundletaskrevision WHERE taskbundlerevisionid IN (:idses)";
    static final String NATQ_DELETE_WINDOWSIOTREVISIONPROPERTY = "DELETE FROM windowsiotpolicyrevision WHERE managedobjectrevisionid IN (:idses)";
    static final String NATQ_DELETE_ANDROIDSIOTREVISIONPROPERTY = "DELETE FROM androidiotpolicyrevision WHERE managedobjectrevisionid IN (:idses)";
    static final String NATQ_DELETE_WINDOWSDESKTOPPROFILEREVISION = "DELETE FROM windesktopprofilerevision WHERE managedobjectrevisionid IN (:idses)";
    static final String NATQ_DELETE_MANAGEDDOCUMENTREVISION = "DELETE FROM manageddocumentrevision WHERE managedobjectrevisionid IN (:idses)";
    static final String NATQ_DELETE_TASKBUNDLEREVISION = "DELETE FROM taskbundlerevision WHERE managedobjectrevisionid IN (:idses)";
    static final String NATQ_DELETE_WINPHONEPROFILEREVISION = "DELETE FROM winphoneprofilerevision WHERE managedobjectrevisionid IN (:idses)";
    static final String NATQ_DELETE_ANDROIDPROFILEREVISION = "DELETE FROM androidprofilerevision WHERE managedobjectrevisionid IN (:idses)";
    static final String NATQ_DELETE_MACOSPOLICYREVISION = "DELETE FROM macospolicyrevision WHERE managedobjectrevisionid IN (:idses)";
    static final String NATQ_DELETE_IOSPOLICYREVISION = "DELETE FROM iosprofilerevision WHERE managedobjectrevisionid IN (:idses)";
    static final String NATQ_DELETE_APPREVISION = "DELETE FROM apprevision WHERE managedobjectrevisionid IN (:idses)";
    static final String NATQ_DELETE_APPROVEDAFWAPPREVISION = "DELETE FROM approvedafwapprevision WHERE managedobjectrevisionid IN (:idses)";
    static final String NATQ_DELETE_MANAGEDOBJECTREVISION = "DELETE FROM managedobjectrevision WHERE managedobjectrevisionid IN (:idses)";

    /**
     * The order is significant: dependent revision tables are emptied first and
     * managedobjectrevision comes last, so no delete removes a revision row while other tables
     * still refer to it. The task property rows go before taskbundletaskrevision because the
     * subquery that selects them joins through that table.
     */
    public static final List<String> deleteRevisionQueriesSequence = Collections.unmodifiableList(Arrays
            .asList(NATQ_DELETE_MANAGEDOBJECTREVISIONPROPERTY, NATQ_DELETE_APPREVISIONMDMFILEREL,
                    NATQ_DELETE_TASKBUNDLETASKPROPERTYREVISION,
                    NATQ_DELETE_TASKBUNDLETASKREVISION, NATQ_DELETE_WINDOWSIOTREVISIONPROPERTY, NATQ_DELETE_ANDROIDSIOTREVISIONPROPERTY, NATQ_DELETE_WINDOWSDESKTOPPROFILEREVISION,
                    NATQ_DELETE_MANAGEDDOCUMENTREVISION, NATQ_DELETE_TASKBUNDLEREVISION, NATQ_DELETE_WINPHONEPROFILEREVISION, NATQ_DELETE_ANDROIDPROFILEREVISION, NATQ_DELETE_MACOSPOLICYREVISION,
                    NATQ_DELETE_IOSPOLICYREVISION, NATQ_DELETE_APPREVISION, NATQ_DELETE_APPROVEDAFWAPPREVISION, NATQ_DELETE_MANAGEDOBJECTREVISION));

    private static final Logger LOGGER = Logger.getLogger(RevisionCleaner.class);

    /**
     * For example, 60 unused ids are split into batches of 25, 25 and 10, which also keeps each IN
     * list short.
     */
    private static final int BATCH_SIZE = 25;

    @PersistenceContext
    EntityManager em;

    @Resource
    SessionContext sc;

    @Inject
    SystemProperties systemProperties;

    /**
     * Deletes unused managed object revisions in batches, each batch in its own transaction.
     */
    public void cleanUpRevisions() {

        LOGGER.info("RevisionCleaner started");

        // The call must go through this proxy and not through this, because only calls through the
        // container apply the REQUIRES_NEW attribute on the delete methods.
        RevisionCleaner self = this.sc.getBusinessObject(RevisionCleaner.class);

        List<Long> revisionIdsToDelete = this.em
                .createNamedQuery("ManagedObjectRevision.list_unused_revision_ids", Long.class).getResultList();

        LOGGER.info("Found " + revisionIdsToDelete.size() + " ManagedObjectsRevision(s) to delete");
        // If the query returns no ids, partition yields no batches and nothing is deleted.
        for (List<Long> idBatch : Lists.partition(revisionIdsToDelete, BATCH_SIZE)) {
            try {
                // The backend flag is read again for each batch.
                if (this.systemProperties.isCentralBackend()) {
                    self.deleteBatchWithNativeQueries(idBatch);
                } else {
                    self.deleteBatchWithNamedQueries(idBatch);
                }
            } catch (Exception e) {
                LOGGER.error(e.getMessage());
                LOGGER.debug(e);
            }
        }
        LOGGER.info("RevisionCleaner completed");
    }

    /**
     * Every statement in the sequence runs in one new transaction, so a batch is committed or
     * rolled back as a whole.
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void deleteBatchWithNativeQueries(List<Long> idBatch) {
        for (String currentQuery : deleteRevisionQueriesSequence) {
            Query query = this.em.createNativeQuery(currentQuery);
            // The List is bound as a collection, so the provider expands it into the IN list.
            query.setParameter("idses", idBatch);
            int executeUpdate = query.executeUpdate();
            // executeUpdate returns the number of rows this statement removed.
            LOGGER.debug("Delteted rows: " + executeUpdate);
        }
    }

    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void deleteBatchWithNamedQueries(List<Long> idBatch) {
        performAndLogDeletion("ManagedObjectRevisionProperty.delete_managedobjectrevisionproperty_by_revisionids",
                idBatch, "managed object revision properties");

        performAndLogDeletion("ManagedObjectRevision.delete_mdmfilerel_by_revisionids",
                idBatch, "app revision mdm file relations");

        performAndLogDeletion(
                "TaskBundleTaskPropertyRevision.delete_taskbundletaskpropertyrevisions_by_revisionids",
                idBatch, "taskbundle task property revision");

        performAndLogDeletion("TaskBundleTaskRevision.delete_taskbundlerevisions_by_revisionids",
                idBatch, "taskbundle task revisions");

        // Customer and OS relations of the revisions are removed before the revisions themselves
        // are deleted.
        performAndLogDeletion("ManagedObjectRevision.delete_customerrel_by_revisionids", idBatch,
                "revision customer relations");

        performAndLogDeletion("ManagedObjectRevision.delete_osrel_by_revisionids", idBatch,
                "revision os relations");

        performAndLogDeletion("ManagedObjectRevision.deleteGivenIds", idBatch,
                "revisions");
    }

    /**
     * Called directly on this from deleteBatchWithNamedQueries, so it uses that batch's
     * transaction. Each named query must declare a parameter named param1.
     */
    public void performAndLogDeletion(String namedQuery,
                                      List<Long> idBatch, String nameForLog) {
        long past = System.currentTimeMillis();
        // deleted is the row count that executeUpdate reports for this query.
        int deleted = this.em.createNamedQuery(namedQuery).setParameter("param1", idBatch).executeUpdate();
        // The duration is wall-clock milliseconds around the single executeUpdate. For example, 12
        // rows deleted in 40 ms logs "Deletion of 12 revisions took 40ms".
        long duration = System.currentTimeMillis() - past;
        StringBuilder sb = new StringBuilder();
        sb.append("Deletion of ");
        sb.append(deleted);
        sb.append(' ');
        sb.append(nameForLog);
        sb.append(" took ");
        sb.append(duration);
        sb.append("ms");

        LOGGER.info(sb.toString());
    }
}
