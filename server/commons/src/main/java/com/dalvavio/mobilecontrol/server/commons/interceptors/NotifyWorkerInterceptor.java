/*
 * Gathers, over one Hibernate transaction, new transitions and changed devices that a worker
 * should hear about. After the transaction commits, it sends one message per entry through a CDI
 * Messaging bean. onSave, onDelete and onFlushDirty fill three collections held on the instance,
 * and afterTransactionCompletion consumes and clears them. Before sending, the getId() values of
 * devices saved or deleted in the same transaction are removed from the set of ids to report.
 */
package com.dalvavio.mobilecontrol.server.commons.interceptors;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.messaging.Messaging;
import com.dalvavio.mobilecontrol.server.commons.messaging.TransitionMessage;
import com.dalvavio.mobilecontrol.server.commons.messaging.UpdateEndpointMessage;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Status;
import javax.transaction.TransactionSynchronizationRegistry;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.EmptyInterceptor;
import org.hibernate.Transaction;
import org.hibernate.resource.transaction.spi.TransactionStatus;
import org.hibernate.type.Type;
import org.jboss.logging.Logger;

/**
 * Collects new transitions and updated devices during a transaction, then sends worker messages
 * for them after commit. Collected entries are cleared when each transaction completes.
 */
public class NotifyWorkerInterceptor extends EmptyInterceptor {

    private static final Logger LOGGER = Logger.getLogger(NotifyWorkerInterceptor.class);

    private static final long serialVersionUID = -1553969053133300620L;

    /**
     * List of transitions to notify the worker not automatically started from itself.
     */
    private List<Transition> transitionsToNotify = new ArrayList<>();

    /**
     * Set of endpoints to notify the worker about changes.
     */
    private Set<Long> endpointsToNotify = new HashSet<>();

    /**
     * List of endpoints to ignore in the current transaction.
     */
    private List<Device> endpointsToIgnore = new ArrayList<>();

    /**
     * Returns false because the entity state is never modified here.
     */
    @Override
    public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
       // A saved device is recorded for exclusion from the update messages rather than reported.
       if (entity instanceof Device) {
        endpointsToIgnore.add((Device)entity);
       }
       if (entity instanceof Transition) {
           handleOnSaveTransition((Transition) entity);
       }
       return false;
    }

    @Override
    public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        if (entity instanceof Device) {
            endpointsToIgnore.add((Device)entity);
        }
    }

    /**
     * Dirty devices are the only source of update messages; because the ids go into a set, each is
     * stored once however often the device is flushed.
     */
    @Override
    public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState,
            String[] propertyNames, Type[] types) {
        if (entity instanceof Device) {
            handleOnSaveEndpoints((Device) entity);
        }
        return false;
    }

    @Override
    public void afterTransactionCompletion(Transaction tx) {
        // The exclusion runs before the emptiness check, so if it empties the set and no
        // transitions are queued, no Messaging lookup happens.
        for (Device endpoint : endpointsToIgnore) {
            endpointsToNotify.remove(endpoint.getId());
        }
        // When Hibernate hands in a transaction, its status decides; when none is handed in, the
        // JTA registry is asked. A rollback or any other status skips sending.
        if ((!transitionsToNotify.isEmpty() || !endpointsToNotify.isEmpty())
                && (tx != null ? TransactionStatus.COMMITTED.equals(tx.getStatus()) : isJtaTransactionCommitted())) {
            try {
                InitialContext initialContext = new InitialContext();
                // The Messaging bean is fetched through the JNDI-bound BeanManager on each
                // completion that has something to send.
                BeanManager beanManager = (BeanManager) initialContext.lookup("java:comp/BeanManager");

                Set<Bean<?>> beans = beanManager.getBeans(Messaging.class);
                Bean<?> bean = beanManager.resolve(beans);
                CreationalContext<?> creationalContext = beanManager.createCreationalContext(bean);
                Messaging messagingService = (Messaging) beanManager.getReference(
                        bean,
                        Messaging.class,
                        creationalContext);

                // Failures of single messages are caught inside the send helpers, so one failed
                // message does not stop the rest.
                for (Transition transition : transitionsToNotify) {
                    sendTransitionMessage(transition.getTransitionId(), messagingService);
                }
                transitionsToNotify.clear();
                for (Long endpointId : endpointsToNotify) {
                    sendEndpointMessage(endpointId, messagingService);
                }
                endpointsToNotify.clear();
            } catch (Exception e) {
                LOGGER.error("Could not lookup system properties", e);
            }
        }
        // Cleared in every case, so entries queued in a rolled-back transaction, or left over
        // after a failed lookup, are dropped unsent instead of carrying over to the next
        // transaction on this instance.
        transitionsToNotify.clear();
        endpointsToNotify.clear();
        endpointsToIgnore.clear();
    }

    /**
     * Under JTA Hibernate hands the interceptor no transaction: the completing JTA transaction tells its status.
     */
    private boolean isJtaTransactionCommitted() {
        try {
            TransactionSynchronizationRegistry registry = (TransactionSynchronizationRegistry) new InitialContext()
                    .lookup("java:comp/TransactionSynchronizationRegistry");
            // Only STATUS_COMMITTED counts; a lookup failure is logged and treated as not
            // committed, so nothing is sent.
            return registry.getTransactionStatus() == Status.STATUS_COMMITTED;
        } catch (NamingException e) {
            LOGGER.error("Could not lookup transaction synchronization registry", e);
            return false;
        }
    }

    private void handleOnSaveTransition(Transition transition) {
        // A transition is queued only when it has no id yet and no executor node set; one with an
        // executor node is not announced.
        if (transition.getId() == null && StringUtils.isEmpty(transition.getExecutorNode())) {
            transitionsToNotify.add(transition);
        }
    }

    private void handleOnSaveEndpoints(Device entity) {
        // A device without an id is not queued; the value queued is getDeviceId(), not the entity
        // id that was checked.
        if (entity.getId() != null) {
            endpointsToNotify.add(entity.getDeviceId());
        }
    }

    private void sendTransitionMessage(Long transitionId, Messaging messagingService) {
        // Send failures are logged at error level with the exception message only; the stack trace
        // goes to debug.
        TransitionMessage transitionMessage = TransitionMessage.buildTransitionMessage(transitionId);
        try {
            messagingService.sendTransitionMessage(transitionMessage);
            LOGGER.debug("send " + transitionMessage + " to worker");
        } catch (Exception e) {
            LOGGER.error(String.format("%s: %s", "could not send " + transitionMessage + " to worker", e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
        }
    }

    private void sendEndpointMessage(Long deviceId, Messaging messagingService) {
        UpdateEndpointMessage updateEndpointMessage = UpdateEndpointMessage.buildUpdateEndpointMessage(deviceId);
        try {
            messagingService.sendUpdateEndpointMessage(updateEndpointMessage);
            LOGGER.debug("send " + updateEndpointMessage + " to worker");
        } catch (Exception e) {
            LOGGER.error(String.format("%s: %s", "could not send " + updateEndpointMessage + " to worker",
                    e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
        }
    }
}
