/*
 * Deletes stored transitions whose execution date is older than a configured number of days. The
 * cutoff is computed from the current time and passed, together with the set of final transition
 * states, to a named JPA query. Each entity the query returns is removed through the injected
 * entity manager. The class-level NOT_SUPPORTED setting is overridden on the cleanup method by
 * REQUIRES_NEW, so the removals run in a transaction of their own.
 */
package com.dalvavio.mobilecontrol.server.maintenance;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

/**
 * Tool for clearing old transitions.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class TransitionCleaner implements Serializable {

    private static final long serialVersionUID = -5760881049487729088L;

    @Inject
    private MdmSystemConfiguration config;
    
    @Inject
    private Logger logger;
    
	@PersistenceContext
	private EntityManager em;

    
    /**
     * Clear the transitions. This method deletes final transitions being older than the
     * configured grace period (configuration param: coreMaintenanceGracePeriodTransitionCleanUp).
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void cleanUpTransitions() {
        
        // The grace period in days; a null value fails when it is unboxed below, and intValue()
        // truncates it to an int.
        Long gracePeriodInDays = config.getCoreMaintenanceGracePeriodTransitionCleanUp();
        
        Calendar calendarGracePeriod = Calendar.getInstance();
        calendarGracePeriod.setTimeInMillis(System.currentTimeMillis());
        // Moves back whole calendar days and keeps the time of day: with 30 configured, the cutoff
        // is the current instant 30 days earlier, and a negative setting would put the cutoff in
        // the future.
        calendarGracePeriod.add(Calendar.DATE, -gracePeriodInDays.intValue());

		TypedQuery<Transition> tqTransition = em.createNamedQuery("Transition.selectFinalStateNotPartOfTaskBundleExecutionDateBeforeGivenDate", Transition.class);

		tqTransition.setParameter("param1", TransitionUtils.FINAL_TRANSITON_STATES);
		tqTransition.setParameter("param2", calendarGracePeriod.getTime());

		List<Transition> transitionList = tqTransition.getResultList();

		// All removals share the REQUIRES_NEW transaction, so they commit together when the method
		// returns, and a runtime exception rolls every one of them back.
		for (Transition tr : transitionList) {
			logger.debug("removing outdated "+tr);
			em.remove(tr);
		}
    }
}
