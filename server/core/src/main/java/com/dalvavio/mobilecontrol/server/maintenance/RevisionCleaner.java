/*
 * Deletes stored object revisions that are no longer needed, in batches of a fixed size. The
 * configured number of newest revisions per managed object is kept; older ones and revisions with
 * no managed object are deleted unless a transition or an active assigned object still refers to
 * them. Each batch is deleted through the container-managed business object, so it runs in its own
 * transaction. The class itself runs without a transaction.
 */
package com.dalvavio.mobilecontrol.server.maintenance;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class RevisionCleaner implements Serializable {

    private static final long serialVersionUID = 5425335165754644878L;

    /**
     * how many revisions are deleted together in one transaction
     */
    protected static final int AMOUNT_OF_REVISIONS_TO_DELETE_AT_ONCE = 100;

    @Inject
    MdmSystemConfiguration config;

    @Inject
    Logger logger;

    @PersistenceContext
    EntityManager em;

	@Resource
	SessionContext sc;

    /**
     * Points to this bean's own container proxy. deleteRevisions must be called through it so that
     * its REQUIRES_NEW attribute applies. A plain this-call would skip the container and run
     * without a transaction.
     */
    RevisionCleaner transactionalInstance;

    @PostConstruct
    public void init(){
	    // The business object can only be obtained once the session context has been injected, so
	    // this is done in PostConstruct and not in a field initializer.
	    transactionalInstance = sc.getBusinessObject(RevisionCleaner.class);
    }

    /**
     * deletes old and orphaned revisions that are neither used by a
     * transition nor by an active assigned object.
     */
    public void cleanUpRevisions() {
        // Holds the ids still waiting to be deleted. The batch helper may replace it with a new
        // list, so it is reassigned after every add.
        List<Long> revisionsToDelete = new ArrayList<Long>();

        Integer amountOfRevisionsToKeep = Integer.valueOf(config.getCoreMaintenanceAmountOfRevisionsToKeep());

        // A value below 1 deletes nothing and only logs an error. This means at least the newest
        // revision of each object always survives.
        if (amountOfRevisionsToKeep.intValue() >= 1) {

            // =====================================================
            // list all revision ids that are related to transitions
            // =====================================================
            TypedQuery<Long> tqTransitionRelatedRevisionIds = em.createNamedQuery("Transition.listRevisionIdsWhereRevisionIsNotNull", Long.class);

            // Both id lists are loaded once, before the loops start. Every candidate is checked
            // against them, and a revision found in either list is never deleted.
            List<Long> transitionRelatedRevisionIds = tqTransitionRelatedRevisionIds.getResultList();

            // ====================================================
            // list all revision ids that are related to activeness
            // ====================================================
            TypedQuery<Long> tqActiveAssignedObjectRelatedRevisionIds = em.createNamedQuery("ActiveAssignedObject.NQ_LIST_REVISION_IDS_WHERE_ACTIVE_IS_NOT_NULL", Long.class);

            List<Long> activeAssignedObjectRelatedRevisionIds = tqActiveAssignedObjectRelatedRevisionIds.getResultList();

            // ===================================================
            // get all managed objects which have more
            // than [amountOfRevisionsToKeep] revisions
            // ===================================================
            TypedQuery<Long> tqManagedObjectIds = em.createNamedQuery("ManagedObject.listManagedObjectIdsWhereRevisionAmountGreaterThan", Long.class);
            tqManagedObjectIds.setParameter("param1", Long.valueOf(amountOfRevisionsToKeep));
            List<Long> managedObjectIds = tqManagedObjectIds.getResultList();
            for (Long managedObjectId : managedObjectIds) {

                logger.debug("checking managed object for revisions to delete: " + managedObjectId + " skipping first " + amountOfRevisionsToKeep + " revisions");

                // =============================================================
                // list the revisions newest first, skipping the ones to keep,
                // and delete those not related to a transition or an active
                // assigned object
                // =============================================================
                TypedQuery<Long> tqManagedObjectRevision = em.createNamedQuery("ManagedObjectRevision.NQ_LIST_REVISION_IDS_BY_MANAGED_OBJECT_ID_ORDER_BY_REV_DESC", Long.class);
                tqManagedObjectRevision.setParameter("param1", managedObjectId);
                // Skips the first N rows of the ordered result. For example, with 3 to keep and an
                // object with 5 revisions, rows 0 to 2 are skipped and only the last 2 become
                // candidates.
                tqManagedObjectRevision.setFirstResult(amountOfRevisionsToKeep.intValue());
                List<Long> managedObjectRevisionList = tqManagedObjectRevision.getResultList();
                for (Long rev : managedObjectRevisionList) {
                    if (activeAssignedObjectRelatedRevisionIds.contains(rev)) {
                        logger.debug("skipping revision, cause of assigned object: " + rev);
                        continue;
                    }

                    if (transitionRelatedRevisionIds.contains(rev)) {
                        logger.debug("skipping revision, cause of transition, which uses this revision " + rev);
                        continue;
                    }

                    revisionsToDelete.add(rev);
                    // The result must be assigned back. After a batch is flushed, the helper
                    // returns a new empty list, and adding to the old, already deleted list would
                    // delete those ids a second time.
                    revisionsToDelete = deleteBunchOfRevisionsIfNeeded(revisionsToDelete);

                }

            }

            // ====================
            // orphaned revisions
            // ====================
            TypedQuery<Long> tqRevisionsWithoutManagedObject = em.createNamedQuery("ManagedObjectRevision.NQ_LIST_REVISION_IDS_WITHOUT_MANAGED_OBJECT", Long.class);
            // These revisions belong to no managed object. They get the same two usage checks, but
            // no keep count applies to them.
            List<Long> revisionsWithoutManagedObject = tqRevisionsWithoutManagedObject.getResultList();

            logger.debug("found " + revisionsWithoutManagedObject.size() + " revisions without managed object");
            for (Long rev : revisionsWithoutManagedObject) {
                boolean stillUsed = false;
                if (activeAssignedObjectRelatedRevisionIds.contains(rev)) {
                    logger.debug("skipping revision, cause of assigned object: " + rev);
                    stillUsed = true;
                }
                if (!stillUsed) {
                    if (transitionRelatedRevisionIds.contains(rev)) {
                        logger.debug("skipping revision, cause of transition, which uses this " + rev);
                        stillUsed = true;
                    }
                }
                if (!stillUsed) {
                    revisionsToDelete.add(rev);
                    revisionsToDelete = deleteBunchOfRevisionsIfNeeded(revisionsToDelete);
                }
            }

            // Deletes the rest, which is always fewer than the batch size. If the list is empty,
            // only the log line is written.
            transactionalInstance.deleteRevisions(revisionsToDelete);

        } else {
            logger.error("the amount of revisions to keep has to be at least 1.");
        }
    }

    /**
     * deletes the revisions in one TX if the treshold is reached
     *
     * @param revisionsToDelete the collected revisions
     * @return the given list, or a new empty list after deleting
     */
    public List<Long> deleteBunchOfRevisionsIfNeeded(List<Long> revisionsToDelete) {
        // Called after each single add, so the list never grows past the threshold. With 100, the
        // 100th id triggers one transaction for the ids collected so far.
        List<Long> returner = revisionsToDelete;
        if (revisionsToDelete.size() >= AMOUNT_OF_REVISIONS_TO_DELETE_AT_ONCE) {
            transactionalInstance.deleteRevisions(revisionsToDelete);
            returner = new ArrayList<Long>();
        }
        return returner;
    }

    /**
     * Each call commits in a separate new transaction. If a later batch fails, batches that were
     * already committed stay deleted.
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void deleteRevisions(List<Long> revisions) {
        for (Long rev : revisions) {
            logger.debug("removing unused revision " + rev);

            // If find returns null, for example because the revision is already gone, that id is
            // skipped instead of failing the batch.
            ManagedObjectRevision deleteMe = em.find(ManagedObjectRevision.class, rev);
            if (deleteMe != null) {
                em.remove(deleteMe);
            }
        }
        logger.info("deleted a bunch of " + revisions.size() + " revisions");
    }
}
