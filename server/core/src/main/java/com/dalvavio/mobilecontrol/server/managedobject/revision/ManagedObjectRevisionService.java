/*
 * Finds stored revisions of managed objects by object id, revision number and checksum.
 * getLastRevision loads the managed object to read its current revision number and checksum, then
 * hands them to getManagedObjectRevision. Both methods run in a REQUIRED transaction and are
 * wrapped by the debug and gateway exception interceptors.
 */
package com.dalvavio.mobilecontrol.server.managedobject.revision;

import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

/**
 * Looks up the stored revisions of managed objects.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@Interceptors({DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class})
public class ManagedObjectRevisionService {

    @PersistenceContext
    private EntityManager em;

    /**
     * @return the revision with the given object id, revision number and checksum
     */
    public ManagedObjectRevision getManagedObjectRevision(final Long managedObjectId, final Long revision, final String checksum) {
        final TypedQuery<ManagedObjectRevision> tq = em.createNamedQuery(ManagedObjectRevision.GET_BY_MANAGED_OBJECT_ID_REVISION_CHECKSUM,
            ManagedObjectRevision.class);
        tq.setParameter("param1", managedObjectId);
        tq.setParameter("param2", revision);
        tq.setParameter("param3", checksum);
        // getSingleResult throws NoResultException when no row matches and
        // NonUniqueResultException when several do, so this never returns null.
        return tq.getSingleResult();
    }

    /**
     * @return the revision matching the current revision number and checksum of the managed object
     */
    public ManagedObjectRevision getLastRevision(final Long managedObjectId) {
        // find returns null for an unknown id; a null id makes find throw IllegalArgumentException
        // instead.
        final ManagedObject managedObject = em.find(ManagedObject.class, managedObjectId);
        if (managedObject == null) {
            // Uses the same exception type as a missing revision row, so callers handle both
            // absent cases alike.
            throw new NoResultException("managed object " + managedObjectId + " does not exist");
        }
        // For an object at revision 7 with checksum c, this asks for the row with that object id,
        // 7 and c; if no such row is stored, NoResultException follows.
        return getManagedObjectRevision(managedObjectId, managedObject.getRevision(), managedObject.getChecksum());
    }
}
