/*
 * Serves the list of operating systems for the REST layer. It resolves the caller's login data
 * from the auth token, runs the named query Os.NQ_SELECT_ALL_OS and wraps each row in an
 * RSOsResult.
 */
package com.dalvavio.mobilecontrol.server.rs.os;

import com.dalvavio.mobilecontrol.server.commons.os.Os;
import com.dalvavio.mobilecontrol.server.rs.login.LoginBean;
import com.dalvavio.mobilecontrol.server.rs.login.LoginData;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

/**
 * backend bean for the os rest service
 */
@Stateless
public class RSOsBean {
	private static final Logger LOGGER = Logger.getLogger(RSOsBean.class);

	@Inject
	private LoginBean login;
	@PersistenceContext
	private EntityManager em;

	/**
	 * All known operating systems, ordered by name.
	 */
	public List<RSOsResult> getList(String authToken) {
		// The login data is only written to the log; the query is not filtered by customer.
		final LoginData loginData = login.retrieveLoginDataFromCache(authToken);
		LOGGER.info(loginData + " get list of os");

		final TypedQuery<Os> tq = em.createNamedQuery(Os.NQ_SELECT_ALL_OS, Os.class);
		final List<RSOsResult> result = new ArrayList<>();
		// When the query finds no rows, the method returns an empty list, not null.
		for (Os os : tq.getResultList()) {
			result.add(new RSOsResult(os));
		}
		return result;
	}
}
