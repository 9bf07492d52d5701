/*
 * Serves the transition list for the REST layer. getList resolves the auth token to cached login
 * data and rejects the MTA customer with 404 before loading anything. It then loads that
 * customer's transitions and wraps each one in an RSTransitionResult. Persistence and concurrency
 * failures from the transition list become HTTP 500. The bean runs without a container
 * transaction.
 */
package com.dalvavio.mobilecontrol.server.rs.transition;

import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.rs.login.LoginBean;
import com.dalvavio.mobilecontrol.server.rs.login.LoginData;
import com.dalvavio.mobilecontrol.server.transition.TransitionList;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.WebApplicationException;

import org.jboss.logging.Logger;

/**
 * business logic of transition rs webservices
 *
 */
@Stateless
// TODO: check if we need default attribute CONCURRENT_WRITE
@TransactionAttribute( TransactionAttributeType.NOT_SUPPORTED )
@Interceptors(value = {DebugMethodCallInterceptor.class})
public class RSTransitionBean {
	@Inject
	private Logger          logger;
	@Inject
	private TransitionList  transitionList;
	@Inject
	private LoginBean       login;

	@PostConstruct
	private void init() {
		logger.debug("init()");
	}

	@PreDestroy
	private void destroy() {
		logger.debug("destroy()");
	}

	/***
	 * collects all transitions info
	 * 
	 * @return
	 *      expected http status codes:
	 *        200 (with result)
	 *        404 (request via MTA customer)  
	 */
	public List<RSTransitionResult> getList(String authToken) {
		LoginData loginData = login.retrieveLoginDataFromCache(authToken);
		logger.info(loginData + " get list of transitions");
		// The check comes before any database access, so a request made as the MTA customer never
		// reaches the transition list.
		verifyNotMtaCustomer(loginData.getCustomerId());
		// Both catch blocks throw, so whenever the loop below runs, tmpList has been assigned by
		// list().
		List<com.dalvavio.mobilecontrol.server.transition.Transition> tmpList = null;
		try {
			tmpList = transitionList.list(loginData.getCustomerId());
		}
		catch(PersistenceOperationException e) {
			logger.error("a database error occured while retrieving transition list"); 
			// The cause is kept inside the WebApplicationException, but the client only sees
			// status 500.
			throw new WebApplicationException(e, 500);
		}
		catch(ConcurrentModificationException e) {
			logger.error("a concurrency issue occured while retrieving transition list");
			throw new WebApplicationException(e, 500);
		}
		// The result is sized to the source list and keeps its order, one result per transition;
		// an empty source list gives an empty result.
		List<RSTransitionResult> result = new ArrayList<RSTransitionResult>(tmpList.size());
		for(com.dalvavio.mobilecontrol.server.transition.Transition transition : tmpList) {
			result.add(new RSTransitionResult(transition));
		}
		return result;
	}

	private void verifyNotMtaCustomer(Long customerId) {
		// The constant is the receiver of equals, so a null customerId compares as not equal and
		// passes without an exception.
		if(Customer.MTA_CUSTOMER_ID.equals(customerId)) {
			logger.error("device operations are not accessible through MTA customer (customer id: " + customerId + ")");
			throw new WebApplicationException(404);
		}
	}
}
