/*
 * Resolves a session token to cached login data, fetches the compliance criteria sets of that
 * login's customer, and converts each one to an RSComplianceCriteriaSetResult for the REST layer.
 * getList is the only business method; init and destroy only log lifecycle events. Because of
 * NOT_SUPPORTED, the bean's methods run with no container transaction, and any caller transaction
 * is suspended. Persistence and concurrency failures are logged and rethrown as EJBException with
 * the original cause attached.
 */
package com.dalvavio.mobilecontrol.server.rs.compliance;

import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSetList;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.rs.login.LoginBean;
import com.dalvavio.mobilecontrol.server.rs.login.LoginData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.EJBException;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class RSComplianceCriteriaSetBean {
	@Inject
	private Logger logger;
	@Inject
	private ComplianceCriteriaSetList complianceList;
	@Inject
	private LoginBean login;

	@PostConstruct
	private void init() {
		this.logger.debug("init()");
	}

	@PreDestroy
	private void destroy() {
		this.logger.debug("destroy()");
	}

	/**
	 * The result keeps the order of the list returned by complianceList. A customer with no sets
	 * yields an empty list, not an error.
	 */
	public List<RSComplianceCriteriaSetResult> getList(String authToken) {
		LoginData loginData = this.login.retrieveLoginDataFromCache(authToken);
		this.logger.info(loginData + " get list of transitions");

		List<com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSet> tmpList;
		// On a database or concurrency failure the call fails with an EJBException carrying the
		// cause, so it is not mistaken for a customer with no sets.
		try {
			// Only the customer id taken from the session is passed, so the request itself cannot
			// choose which customer's sets are listed.
			tmpList = this.complianceList.list(loginData.getCustomerId());
		} catch (PersistenceOperationException e) {
			this.logger.error("a database error occured while retrieving compliance criteria set list");
			throw new EJBException("a database error occured while retrieving compliance criteria set list", e);
		} catch (ConcurrentModificationException e) {
			this.logger.error("a concurrency issue occured while retrieving compliance criteria set list");
			throw new EJBException("a concurrency issue occured while retrieving compliance criteria set list", e);
		}

		// Sized to the source list up front, because each source entry becomes exactly one result
		// entry.
		List<RSComplianceCriteriaSetResult> result = new ArrayList<>(tmpList.size());
		Iterator<com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSet> iterator = tmpList.iterator();

		while(iterator.hasNext()) {
			com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSet cc = iterator.next();
			result.add(new RSComplianceCriteriaSetResult(cc));
		}

		return result;
	}
}
