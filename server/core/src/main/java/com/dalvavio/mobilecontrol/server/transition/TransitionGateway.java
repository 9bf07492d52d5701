/*
 * Stateful session bean that stores, loads and removes Transition entities through an extended
 * persistence context that lives as long as the bean, so loaded entities stay managed between
 * calls. Methods run without a transaction by default, while save, delete and deleteTransitions
 * each start a new one so their changes are flushed on commit. find clears the context before
 * querying, and destroy or clean empty it.
 */
package com.dalvavio.mobilecontrol.server.transition;

import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;

import java.io.Serializable;
import java.util.List;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.PersistenceException;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

/**
 * the session bean to persist data
 *
 */

@Stateful
@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class })
public class TransitionGateway implements Serializable {

	private static final long	serialVersionUID	= 5218506195353531812L;

	@Inject
	private Logger				logger;

	//extended persistance context since we do not use transactions to have an cache for our entities
	@PersistenceContext(type = PersistenceContextType.EXTENDED)
	private EntityManager		em;

	/**
	 * persist new entity or mark existing one as updated
	 *
	 * @param transition
	 * @param modifier
	 */
	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public void save(Transition transition, String modifier) {
		// A null id marks an entity not yet stored, so it is persisted; otherwise only the
		// modifier is set, which reaches the database only if this context manages the entity, as
		// no merge is called.
		if (transition.getTransitionId() == null) {
			transition.setInsertedBy(modifier);
			this.em.persist(transition);
		} else {
			transition.setUpdatedBy(modifier);
		}
	}

	public Transition find(Long transitionId, Long customerId) {
		// Clearing first makes the query read current rows instead of cached entities, but
		// detaches every entity loaded earlier.
		this.em.clear();
		TypedQuery<Transition> tq = this.em.createNamedQuery("Transition.find", Transition.class);
		tq.setParameter("param1", transitionId);
		tq.setParameter("param2", customerId);

		// Throws NoResultException when nothing matches both ids.
		return tq.getSingleResult();
	}

	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public void delete(Transition transition, String modifier) {
		// Reloads the entity's state from the database; the entity must be managed by this context
		// or the refresh fails.
		this.em.refresh(transition);

		transition.setUpdatedBy(modifier);

		if (transition.getAssociatedTaskBundleTask() != null) {
			throw new PersistenceException("could not delete " + transition + " because it is associated with a task bundle transition");
		}

		this.em.remove(transition);

		// The same entity manager is passed on, so starting the device's next delayed transition
		// happens in this transaction.
		TransitionUtils.startNextDelayedTransition(transition.getDevice(), this.em, this.logger);
	}

	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public void deleteTransitions(List<Long> transitionIds, String modifier) {
		for (Long transitionId : transitionIds) {
			Transition tmpTransition = this.em.find(Transition.class, transitionId);
			// A plain call on this instance, so delete's own transaction attribute is not applied:
			// all deletions share this method's transaction and one failure undoes the rest; an
			// unknown id yields null, which refresh rejects.
			this.delete(tmpTransition, modifier);
		}
	}

	@Remove
	public void destroy() {
		this.em.clear();
	}

	public void clean() {
		this.em.clear();
	}
}
