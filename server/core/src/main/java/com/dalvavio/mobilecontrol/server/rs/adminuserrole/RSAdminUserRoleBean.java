/*
 * Looks up the roles of the customer tied to a session and returns them as result objects that can
 * be serialized. The session token is resolved to cached login data, whose customer id drives the
 * role query; each role is then wrapped in an RSAdminUserRoleResult. The bean is stateless and
 * does not support transactions, so the role query runs without a container transaction.
 * Persistence and concurrency failures from the query are rethrown as EJBException.
 */
package com.dalvavio.mobilecontrol.server.rs.adminuserrole;

import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.mdmuser.role.MdmRole;
import com.dalvavio.mobilecontrol.server.mdmuser.role.MdmRoleList;
import com.dalvavio.mobilecontrol.server.rs.login.LoginBean;
import com.dalvavio.mobilecontrol.server.rs.login.LoginData;

import java.util.ArrayList;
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
public class RSAdminUserRoleBean {

	@Inject
	private Logger logger;

	@Inject
	private MdmRoleList mdmRoleList;

	@Inject
	private LoginBean login;

	@PostConstruct
	private void init() {
		logger.debug("init()");
	}

	@PreDestroy
	private void destroy() {
		logger.debug("destroy()");
	}

	public List<RSAdminUserRoleResult> getList(String authToken) {
		// The customer id comes from the cached login, not from the request, so callers can only
		// list roles of their own customer.
		LoginData loginData = login.retrieveLoginDataFromCache(authToken);

		logger.info(loginData
				+ " get list of transitions");

		List<MdmRole> tmpList;
		try {
			tmpList = mdmRoleList.list(loginData.getCustomerId());
		} catch (PersistenceOperationException e) {
			// Both failure kinds are logged with their cause and reported to the caller, so a
			// failed lookup is not mistaken for a customer with no roles.
			logger.error("a database error occured while retrieving adminuser role list", e);
			throw new EJBException("a database error occured while retrieving adminuser role list", e);
		} catch (ConcurrentModificationException e) {
			logger.error("a concurrency issue occured while retrieving adminuser role list", e);
			throw new EJBException("a concurrency issue occured while retrieving adminuser role list", e);
		}

		// The list is sized from the role list, and the loop keeps its order with one result per
		// role. An empty role list gives an empty result, not an error.
		List<RSAdminUserRoleResult> result = new ArrayList<RSAdminUserRoleResult>(
				tmpList.size());

		for (MdmRole role : tmpList) {
			result.add(new RSAdminUserRoleResult(role));
		}

		return result;
	}

}
