/*
 * Applies the current session's customer and MTA rights to admin-user operations, then delegates
 * them to MdmUserGateway and MdmUserList. Each guarded method throws SecurityException when the
 * session may not act on another customer's users. The modifier name passed to writes is always
 * the session user name.
 */
package com.dalvavio.mobilecontrol.server.mdmuser;

import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.ServiceExceptionInterceptor;

import java.io.Serializable;
import java.util.List;

import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

@Dependent
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class MdmUserService implements Serializable {

	private static final long serialVersionUID = -3909913069104523482L;

	@Inject
	private SessionInformation sessionInformation;
	
	@EJB
	private MdmUserGateway mdmUserGateway;
	
	@EJB
	private MdmUserList mdmUserList;
	
	public List<MdmUser> list() {
		return mdmUserList.list(sessionInformation.getCustomerId());
	}

	public List<MdmUser> list(long customerId) {
		// Listing another customer's admins is allowed only while an MTA works in its own MTA
		// account.
		if(!sessionInformation.isMtaWorkingInMtaAccount()){
			throw new SecurityException("cannot list admin users of customer as non MTA");
		}
		return mdmUserList.list(customerId);
	}

	public MdmUser get(Long mdmUserId) {
		MdmUser tmp = mdmUserGateway.find(mdmUserId);
		
		// The user is loaded before the check, so an unknown id raises NoResultException even for
		// sessions that would not be allowed to see it.
		if (!(tmp.getCustomer().getCustomerId().equals(sessionInformation.getCustomerId()))
				&& !sessionInformation.isMtaAccount()) {
			throw new SecurityException("non mta cannot query any user");
		}
		
		return tmp;
	}
	public MdmUser getByGuid(String guid) {
		// The GUID lookup is always limited to the session's customer.
		return mdmUserGateway.findByCustomerIdAndGuid(sessionInformation.getCustomerId(), guid);
	}
	public MdmUser getMtaUser(Long mdmUserId) {
		if (sessionInformation.isMtaAccount()) {
			return mdmUserGateway.find(mdmUserId);
		}
		throw new SecurityException("non mta cannot query mta user");
	}

	public MdmUser create() {
		MdmUser mdmUser = new MdmUser();
		
		// The new user is only bound to the current customer, not stored; save must be called to
		// persist it.
		mdmUser.setCustomer(sessionInformation.getCurrentCustomer());
		return mdmUser;
	}
	
	public void delete(MdmUser mdmUser) {
		// Same rule as get: own customer, or any customer for an MTA account.
		if (!(mdmUser.getCustomer().getCustomerId().equals(sessionInformation.getCustomerId()))
				&& !sessionInformation.isMtaAccount()) {
			throw new SecurityException("non mta cannot delete any user");
		}
		mdmUserGateway.delete(mdmUser, sessionInformation.getUserName());
	}
	
	public void save(MdmUser mdmUser) {
		if (!(mdmUser.getCustomer().getCustomerId().equals(sessionInformation.getCustomerId()))
				&& !sessionInformation.isMtaAccount()) {
			throw new SecurityException("non mta cannot save any user");
		}
		mdmUserGateway.save(mdmUser, sessionInformation.getUserName());
	}
	// Password reset and the LDAP check carry no session check and accept customer and user names
	// directly.
	public boolean sendResetPasswordMailForUserAndCustomerName(String customerName, String user) {
		return mdmUserGateway.sendResetPasswordMailForUserAndCustomerName(customerName, user);
	}
	public boolean isLdapAdmin(String userName, String customerName) {
		return mdmUserGateway.isLdapAdmin(userName, customerName);
	}

	// Calls the gateway's @Remove method, so the stateful gateway and its extended context end
	// with this bean.
	@PreDestroy
	public void destroy() {
		mdmUserGateway.destroy();
	}
}
