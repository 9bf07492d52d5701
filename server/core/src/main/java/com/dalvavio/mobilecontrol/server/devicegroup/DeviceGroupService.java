/*
 * CDI dependent-scoped facade over DeviceGroupGateway and DeviceGroupList. It fills in the current
 * customer id, customer and user name from SessionInformation, so callers never pass a customer id
 * themselves. Results and exceptions come straight from the gateway, including NoResultException
 * on lookups. On destruction it ends the stateful gateway it holds.
 */
package com.dalvavio.mobilecontrol.server.devicegroup;

import javax.enterprise.inject.Default;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.ServiceExceptionInterceptor;

import java.io.Serializable;
import java.util.List;

import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * standalone service for {@link DeviceGroup}
 *
 * @see DeviceGroup
 *
 */
@Dependent
@Default
@DeviceGroupServiceQualifier
@Interceptors({
DebugMethodCallInterceptor.class,
ServiceExceptionInterceptor.class
})
public class DeviceGroupService implements Serializable {

	private static final long serialVersionUID = -69717504682104252L;

	@Inject
	private SessionInformation sessionInformation;

	// Each service instance gets its own stateful gateway, whose extended persistence context
	// lives until destroy.
	@EJB
	private DeviceGroupGateway deviceGroupGateway;

	@EJB
    private DeviceGroupList deviceGroupList;

	public DeviceGroupService() {
	}

	public List<DeviceGroup> listDeviceGroups() {
		return deviceGroupList.list(sessionInformation.getCustomerId());
	}

	public List<DeviceGroup> listDeviceGroupsByInstallProfileIdentifier(String identifier) {
		return deviceGroupGateway.getDeviceGroupsByInstalledProfileIdentifier(sessionInformation.getCustomerId(), identifier);
	}

	// Nothing is persisted here: the group is new, bound to the session's customer, and must be
	// passed to save.
	public DeviceGroup create() {
		DeviceGroup group = new DeviceGroup();
		group.setCustomer(sessionInformation.getCurrentCustomer());
		group.setAutoEnrollmentEnabled(false); // default setting for autoenrollment of devices
		return group;
	}

	public DeviceGroup get(Long id) {
		// Scoping by the session customer means an id from another customer raises
		// NoResultException instead of returning that group.
		return deviceGroupGateway.find(id, sessionInformation.getCustomerId());
	}

	public DeviceGroup getByName(String name) {
		return deviceGroupGateway.getDeviceGroupByName(sessionInformation.getCustomerId(), name);
	}

	public void delete(DeviceGroup deviceGroup) throws OperationFailedException {
		// The audit user comes from the session, whereas save takes the modifier from its caller.
		deviceGroupGateway.delete(deviceGroup, sessionInformation.getUserName());
	}

	public List<Customer> getListOfSSPCustomerReferences(final DeviceGroup deviceGroup) {
		return deviceGroupGateway.getListOfSSPCustomerReferences(deviceGroup);
	}

	public List<Customer> getListOfDepCustomerReferences(final DeviceGroup deviceGroup) {
		return deviceGroupGateway.getListOfDepCustomerReferences(deviceGroup);
	}

	public void save(DeviceGroup deviceGroup, String modifier) {
		deviceGroupGateway.save(deviceGroup, modifier);
	}

	public void changeEmployeeComplianceCriteriaSetForDeviceGroups(List<Long> deviceGroupIds, Long complianceCriteriaSetId) {
		// The session customer is passed on, so the gateway rejects criteria sets or groups owned
		// by other customers.
		deviceGroupGateway.changeEmployeeComplianceCriteraSet(deviceGroupIds, complianceCriteriaSetId, sessionInformation.getCustomerId());
	}

	public void changeCorporateComplianceCriteriaSetForDeviceGroups(List<Long> deviceGroupIds, Long complianceCriteriaSetId) {
		deviceGroupGateway.changeCorporateComplianceCriteraSet(deviceGroupIds, complianceCriteriaSetId, sessionInformation.getCustomerId());
	}

	// Calling the gateway's @Remove method removes that stateful bean together with this service.
	@PreDestroy
	public void destroy() {
		deviceGroupGateway.destroy();
	}

}
