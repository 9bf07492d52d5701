/*
 * Deletes revision data that is no longer used, with named queries run in a fixed order inside one
 * new transaction. It first removes revision properties, file relations, task bundle task property
 * revisions and task bundle task revisions, then deletes the unused revisions themselves. It logs
 * how many revisions the final query removed.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;

import java.util.concurrent.TimeUnit;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.jboss.ejb3.annotation.TransactionTimeout;
import org.jboss.logging.Logger;

@Stateless
@Interceptors(DebugMethodCallInterceptor.class)
public class RevisionCleaner {
    private static final org.jboss.logging.Logger LOGGER = Logger.getLogger(RevisionCleaner.class);

    @PersistenceContext
    EntityManager em;

    /**
     * REQUIRES_NEW gives the deletes their own transaction, committed apart from the caller, with
     * a two-hour timeout. A runtime exception from any query rolls back all five deletes.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @TransactionTimeout(value = 2, unit = TimeUnit.HOURS)
    public void cleanUpRevisions() {
        LOGGER.info("RevisionCleaner started");

        //revision properties from removed revisions
        em.createNamedQuery("ManagedObjectRevisionProperty.delete_managedobjectrevisionproperty_of_unused_revisions").executeUpdate();
        //rel to myMDM files
        em.createNamedQuery("ManagedObjectRevision.delete_mdmfilerel_of_unused_revisions").executeUpdate();
        //task bundle
        em.createNamedQuery("TaskBundleTaskPropertyRevision.delete_unused_taskbundletaskpropertyrevision").executeUpdate();
        // Rows tied to revisions are deleted before the revisions, so the last query runs only
        // once those dependents are gone.
        em.createNamedQuery("TaskBundleTaskRevision.delete_unused_taskbundlerevisions").executeUpdate();
        //remove the unused revisions themselves
        int deleteCount = em.createNamedQuery("ManagedObjectRevision.delete_unused_revisions").executeUpdate();

        // deleteCount covers only the revisions query, not the dependent rows deleted before it.
        LOGGER.info(String.format("RevisionCleaner finished deleting %s revisions", deleteCount));
    }
}
