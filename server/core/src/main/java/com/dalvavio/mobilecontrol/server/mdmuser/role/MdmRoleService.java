/*
 * Request-scoped front for role data that takes the current customer from the session. list asks
 * MdmRoleList for that customer's roles, get looks a single role up by id through MdmRoleGateway,
 * and when the request scope ends destroy tells the gateway to release its state.
 */
package com.dalvavio.mobilecontrol.server.mdmuser.role;

import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.io.Serializable;
import java.util.List;

import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

@RequestScoped
@Interceptors(DebugMethodCallInterceptor.class)
public class MdmRoleService implements Serializable {

	private static final long serialVersionUID = -7970295028501485432L;

	@Inject
	private SessionInformation sessionInformation;

	@EJB
	private MdmRoleGateway mdmRoleGateway;

	@EJB
	private MdmRoleList mdmRoleList;

	/**
	 * @return the roles of the session's customer
	 * @throws PersistenceOperationException
	 * @throws ConcurrentModificationException
	 */
	public List<MdmRole> list() throws PersistenceOperationException, ConcurrentModificationException {
		// The customer id comes from SessionInformation, not from the caller, so only the session
		// customer's roles are listed.
		return mdmRoleList.list(sessionInformation.getCustomerId());
	}

	/**
	 * @param id
	 * @return the MdmRole with the given id
	 */
	public MdmRole get(Long id) {
		// Unlike list, no customer filter is applied here; the id alone picks the role.
		return mdmRoleGateway.find(id);
	}

	@PreDestroy
	public void destroy() {
		mdmRoleGateway.destroy();
	}

}
