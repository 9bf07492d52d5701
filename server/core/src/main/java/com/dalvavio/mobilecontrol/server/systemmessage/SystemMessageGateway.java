/*
 * Finds, saves and deletes system messages through a stateful bean whose extended persistence
 * context keeps loaded entities managed across calls. Reads run without a transaction, while each
 * write method starts its own new transaction and commits separately from the caller's. Both save
 * methods and the sync route each message through store, which records the modifier as inserter or
 * updater before persisting or merging. The context is cleared only when the bean is removed
 * through destroy.
 */
package com.dalvavio.mobilecontrol.server.systemmessage;

import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;

import java.io.Serializable;
import java.util.List;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.TypedQuery;

@Stateful
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class})
public class SystemMessageGateway implements Serializable {

    private static final long serialVersionUID = 5508473926141839014L;

    @PersistenceContext(type = PersistenceContextType.EXTENDED)
    private EntityManager em;

    public SystemMessage find(final Long systemMessageId) {
        // An unknown id throws NoResultException instead of returning null, so callers never
        // receive null.
        final SystemMessage result = em.find(SystemMessage.class, systemMessageId);
        if (result == null) {
            throw new NoResultException("could not select the system message. It does not exist");
        }
        return result;
    }

    // A new message (no id) is inserted, a known one merged.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void save(final SystemMessage systemMessage, final String modifier) {
        store(systemMessage, modifier);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void save(final List<SystemMessage> systemMessages, final String modifier) {
        // One new transaction covers the whole list, so a runtime failure on any message rolls
        // back all of them.
        for (final SystemMessage systemMessage : systemMessages) {
            store(systemMessage, modifier);
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void delete(final SystemMessage systemMessage, final String modifier) throws OperationFailedException {
        // A message without an id was never persisted, so there is nothing to look up.
        if (systemMessage.getSystemmessageId() == null) {
            throw new OperationFailedException("could not delete the system message. It has not been saved");
        }
        final SystemMessage stored = em.find(SystemMessage.class, systemMessage.getSystemmessageId());
        // A message that is already gone is skipped without an error.
        if (stored != null) {
            stored.setUpdatedBy(modifier);
            em.remove(stored);
        }
    }

    /**
     * Deletes the messages with the given ids, then saves the given messages, in one transaction.
     * Ids of no message are skipped.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void syncSystemMessages(final List<SystemMessage> systemMessages, final List<Long> systemMessageIdsToRemove,
        final String modifier) throws OperationFailedException {
        // A null or empty id list skips the delete query entirely.
        if (systemMessageIdsToRemove != null && !systemMessageIdsToRemove.isEmpty()) {
            final TypedQuery<SystemMessage> tq = em.createNamedQuery(SystemMessage.NQ_SELECT_BY_IDS, SystemMessage.class);
            tq.setParameter("param1", systemMessageIdsToRemove);
            for (final SystemMessage systemMessage : tq.getResultList()) {
                systemMessage.setUpdatedBy(modifier);
                em.remove(systemMessage);
            }
        }
        // Unlike the id list, this list must not be null.
        for (final SystemMessage systemMessage : systemMessages) {
            store(systemMessage, modifier);
        }
    }

    private void store(final SystemMessage systemMessage, final String modifier) {
        // A null id selects insert. merge returns a managed copy that is discarded, so the passed
        // object itself stays detached.
        if (systemMessage.getSystemmessageId() == null) {
            systemMessage.setInsertedBy(modifier);
            em.persist(systemMessage);
        } else {
            systemMessage.setUpdatedBy(modifier);
            em.merge(systemMessage);
        }
    }

    @Remove
    public void destroy() {
        // Detaches every entity held by the extended context, and any unflushed changes are
        // dropped.
        em.clear();
    }
}
