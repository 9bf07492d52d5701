/*
 * Deletes and looks up FailedLogin entities through a stateful session bean that keeps one
 * extended persistence context for its whole life. Lookups run without a transaction, while delete
 * opens a fresh one and hands the entity to remove, which turns JPA failures into the server's own
 * checked exceptions. Calling destroy ends the bean and empties the context.
 */
package com.dalvavio.mobilecontrol.server.mdmuser.failedlogin;

import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.io.Serializable;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.OptimisticLockException;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.PersistenceException;
import javax.persistence.TransactionRequiredException;

import org.jboss.logging.Logger;

@Stateful
@TransactionAttribute(value=TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class FailedLoginGateway implements Serializable {

	private static final long serialVersionUID = -3847091912735195840L;

	/**
	 * Extended, so entities returned by find stay managed across calls until destroy clears them;
	 * em.remove depends on that, since it rejects a detached instance.
	 */
	@PersistenceContext(type = PersistenceContextType.EXTENDED)
	private EntityManager em;

	@Inject
	private Logger logger;

	private void remove(final FailedLogin failedLogin) throws PersistenceOperationException,
			ConcurrentModificationException {
		try {
			em.remove(failedLogin);
		} catch (TransactionRequiredException tre) {
			// Reached when em.remove runs without an active transaction, as happens if remove is
			// called outside delete's REQUIRES_NEW transaction.
			logger.error("Remove failed - " + tre.getMessage());
			throw new PersistenceOperationException(
					"could not delete failedLogin with info " + failedLogin.getInfo() + ". There is no valid transaction for this operation", tre);
		} catch (IllegalArgumentException iae) {
			// JPA throws this for an instance that is not managed, such as one detached by a
			// clear, so it is reported as a concurrent modification.
			logger.error("Remove failed - " + iae.getMessage());
			throw new ConcurrentModificationException(
					"could not delete failedLogin with info " + failedLogin.getInfo() + ". It has been updated or deleted by an other transaction",
					iae);
		} catch (OptimisticLockException ole) {
			// OptimisticLockException extends PersistenceException, so it must be caught before
			// the general handler below or it would be reported as a database error.
			logger.error("Remove failed - " + ole.getMessage());
			throw new ConcurrentModificationException(
					"could not delete failedLogin with info " + failedLogin.getInfo() + ". It has been updated or deleted by an other transaction",
					ole);
		} catch (PersistenceException pe) {
			logger.error("Remove failed - " + pe.getMessage());
			throw new PersistenceOperationException("could not delete failedLogin with info " + failedLogin.getInfo()
					+ ". There is something wrong with the database", pe);
	} catch (Exception e) {
		logger.error("Remove failed - " + e.getMessage());
		throw new PersistenceOperationException("could not merge failedLogin with info " + failedLogin.getInfo() + ". Unknown error", e);
		}
	}

	/**
	 * Ends the stateful bean once this returns; clearing detaches every entity it handed out.
	 */
	@Remove
	public void destroy() {
		em.clear();
	}

	public FailedLogin find(String id) {
		return em.find(FailedLogin.class, id);
	}

	/**
	 * Overrides the class-wide NOT_SUPPORTED so the removal commits in its own transaction, apart
	 * from any transaction of the caller.
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void delete(FailedLogin failedLogin) throws PersistenceOperationException, ConcurrentModificationException {
		// A null argument is a silent no-op rather than an error.
		if (failedLogin != null) {
			remove(failedLogin);
		}
	}

}
