/*
 * Exposes app reputation operations for the current session: listing, lookup, saving, deleting and
 * building new entries, plus counting and collecting the profiles that refer to an entry. Reads go
 * through AppReputationList or AppReputationGateway. The session supplies the customer id, the
 * current customer and the user name. Nothing is stored by create; an entry it builds exists only
 * in memory until save is called.
 */
package com.dalvavio.mobilecontrol.server.appreputation;

import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.AppReputationIsAssignedToComplianceCriteriaSetException;
import com.dalvavio.mobilecontrol.server.exception.AppReputationIsAssignedToProfileException;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

@Dependent
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class })
public class AppReputationService implements Serializable
{

	private static final long serialVersionUID = -433327076490332736L;

	// Provides the customer scope and user name for calls that do not take them as arguments.
	@Inject
	private SessionInformation sessionInformation;
	
	@EJB
	private AppReputationGateway appReputationGateway;
	
	@EJB
	private AppReputationList appReputationList;
	
	public AppReputationService()
	{
		
	}
	
	public List<AppReputation> listByPlatform(OsPlatform osPlatform)
	{
		// Results are restricted to the session's customer id as well as to the given platform.
		return appReputationList.list(sessionInformation.getCustomerId(), osPlatform);		
	}
	
	public AppReputation get(Long appReputationId)
	{
		return appReputationGateway.find(appReputationId);
	}
	
	public void save(AppReputation appRep, String modifier) 
			throws ConcurrentModificationException, PersistenceOperationException,
			NoSuchAlgorithmException, NonUniqueException
	{
		appReputationGateway.save(appRep, modifier);
	}
	
	public void delete(AppReputation appReputation) throws AppReputationIsAssignedToProfileException,
															AppReputationIsAssignedToComplianceCriteriaSetException
	{
		// Unlike save, the modifier recorded here is always the session's user name, not one
		// passed in by the caller.
		appReputationGateway.delete(appReputation, sessionInformation.getUserName());
	}
	
	public AppReputation create(OsPlatform platform)
	{
		// The new entry is owned by the session's current customer, is assigned to that same
		// customer only and starts with size 0; pass it to save to store it.
		final AppReputation ar = new AppReputation();
		ar.setCustomer(sessionInformation.getCurrentCustomer());
		final List<Customer> assignedCustomers = new ArrayList<>();
		assignedCustomers.add(sessionInformation.getCurrentCustomer());
		ar.setAssignedCustomers(assignedCustomers);
		ar.setPlatform(platform);
		ar.setSize(0L);
		return ar;
	}
	
	public int countProfileReferences(AppReputation appReputation)
	{
		// Returns the ordinary profile references plus the references that come from iOS network
		// usage rules.
		return appReputationGateway.countProfileReferences(appReputation)
   			+ appReputationGateway.countProfileReferencesForIosNetworkUsageRules(appReputation);
	}

	public List<ManagedObject> selectProfileReferences(AppReputation appReputation)
	{
		final List<ManagedObject> tmpList = appReputationGateway.selectProfileReferences(appReputation);
		// Appends the iOS network usage rule references to the list the gateway returned, so that
		// list must accept additions.
		tmpList.addAll(appReputationGateway.selectProfileReferencesForIosNetworkUsageRules(appReputation));
		return tmpList;
	}

	@PreDestroy
	public void destroy()
	{
		appReputationGateway.destroy();
	}

}
