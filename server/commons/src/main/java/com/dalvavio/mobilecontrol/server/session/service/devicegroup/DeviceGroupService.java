/*
 * Gives the session's user access to device groups through DeviceGroupDAO, passing the current
 * customer id from SessionInformation with lookups and compliance updates. create only builds an
 * unsaved group, which reaches the database through save. delete records the logged-in user name,
 * while save records whatever modifier the caller passes.
 */
package com.dalvavio.mobilecontrol.server.session.service.devicegroup;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroupDAO;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import java.io.Serializable;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

@Dependent
@Interceptors({ DebugMethodCallInterceptor.class,
		ServiceExceptionInterceptor.class })
public class DeviceGroupService implements Serializable {


	private static final long serialVersionUID = -69717504682104252L;

	@Inject
	private SessionInformation sessionInformation;
	
	@Inject
	private DeviceGroupDAO deviceGroupDAO;
	
	public List<DeviceGroup> listDeviceGroups() {
		return deviceGroupDAO.list(sessionInformation.getCurrentCustomerId());
	}
	
	// Returns a new, unpersisted group bound to the current customer with auto-enrollment off; the
	// caller must pass it to save to store it.
	public DeviceGroup create() {
		DeviceGroup result = new DeviceGroup();
		result.setCustomer(sessionInformation.getCurrentCustomer());
		result.setAutoEnrollmentEnabled(false);
		return result;
	}
	
	// The current customer's id goes to the DAO along with the group id, and collectionsToFetch is
	// handed on as given.
	public DeviceGroup get(Long id, boolean withCustomerProperties,
			Object... collectionsToFetch) {
		return deviceGroupDAO.find(id, sessionInformation.getCurrentCustomerId(),withCustomerProperties, collectionsToFetch);
	}
	
	public DeviceGroup getByName(String name) {
		return deviceGroupDAO.getDeviceGroupByName(sessionInformation.getCurrentCustomerId(), name);
	}
	
	public void delete(DeviceGroup deviceGroup) throws OperationFailedException {
		deviceGroupDAO.delete(deviceGroup, sessionInformation.getLoggedInUserName());
	}
	
	// Unlike the lookups above, these two reference queries pass only the group and add no
	// customer id from the session.
	public List<Customer> getListOfSSPCustomerReferences(DeviceGroup deviceGroup) {
		return deviceGroupDAO.getListOfSSPCustomerReferences(deviceGroup);
	}
	
	public List<Customer> getListOfDepCustomerReferences(DeviceGroup deviceGroup) {
		return deviceGroupDAO.getListOfDepCustomerReferences(deviceGroup);
	}
	
	public void save(DeviceGroup deviceGroup, final String modifier) {
		deviceGroupDAO.save(deviceGroup, modifier);
	}
	
	// Both compliance changes hand the whole list of group ids and a single criteria set id to the
	// DAO, together with the current customer id.
	public void changeEmployeeComplianceCriteriaSetForDeviceGroups(
			List<Long> deviceGroupIds, Long complianceCriteriaSetId) {
		deviceGroupDAO.changeEmployeeComplianceCriteraSet(deviceGroupIds,
				complianceCriteriaSetId, sessionInformation.getCurrentCustomerId());
		
	}
	
	public void changeCorporateComplianceCriteriaSetForDeviceGroups(
			List<Long> deviceGroupIds, Long complianceCriteriaSetId) {
		deviceGroupDAO.changeCorporateComplianceCriteraSet(deviceGroupIds,
				complianceCriteriaSetId, sessionInformation.getCurrentCustomerId());
	}

}
