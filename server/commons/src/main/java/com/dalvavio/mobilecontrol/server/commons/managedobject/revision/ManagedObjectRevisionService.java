/*
 * Looks up stored revisions of a managed object by object id, revision number and checksum. The
 * bean runs outside transactions by default, and both lookups join an existing transaction or
 * start one. getLastRevision reads the object's current revision and checksum, then passes them to
 * the exact lookup.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.revision;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class })
public class ManagedObjectRevisionService {

   @PersistenceContext
   private EntityManager em;

   @TransactionAttribute(TransactionAttributeType.REQUIRED)
   public ManagedObjectRevision getManagedObjectRevision(final Long managedObjectId, final Long revision, final String checksum) {
      final TypedQuery<ManagedObjectRevision> tq = em.createNamedQuery(ManagedObjectRevision.GET_BY_MANAGED_OBJECT_ID_REVISION_CHECKSUM,
         ManagedObjectRevision.class);
      tq.setParameter("param1", managedObjectId);
      tq.setParameter("param2", revision);
      tq.setParameter("param3", checksum);
      // Throws NoResultException when no row matches and NonUniqueResultException when several
      // rows match.
      return tq.getSingleResult();
   }

   /**
    * Returns the revision matching the current revision and checksum of the managed object.
    */
   @TransactionAttribute(TransactionAttributeType.REQUIRED)
   public ManagedObjectRevision getLastRevision(final Long managedObjectId) {

      // The id must name an existing ManagedObject, because find returns null otherwise.
      final ManagedObject managedObject = em.find(ManagedObject.class, managedObjectId);

      // A direct call on this, not through the container, so the interceptors and transaction
      // attribute of getManagedObjectRevision are not applied a second time.
      return getManagedObjectRevision(managedObjectId, managedObject.getRevision(), managedObject.getChecksum());
   }

}
